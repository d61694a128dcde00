/*
 * Routes named notifications to observer methods found by reflection, through one shared center
 * that initialize creates and destroy tears down. addObserver looks up a public method on the
 * observer that takes one NSNotification and stores it in a per-name list. dispatchNotification,
 * postNotification and Android messages sent to this Handler all end in handleNotification, which
 * finds the list for the notification's name and invokes each recorded method in turn. Until
 * initialize runs, and after destroy, defaultCenter returns null and dispatchNotification does
 * nothing.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class NSNotificationCenter extends Handler {

    public static final String BFG_NOTIFICATION_APP_PAUSE = "bfg_app_pause";
    public static final String BFG_NOTIFICATION_APP_RESUME = "bfg_app_resume";
    public static final String BFG_NOTIFICATION_APP_STOP = "bfg_app_stop";

    @Override
    public void handleMessage(Message msg) {
        // Messages sent to this Handler carry the notification in obj, and any other message is
        // dropped; delivery then runs on this Handler's looper thread.
        if( !(msg.obj instanceof NSNotification )) return;
        NSNotification notification = (NSNotification)msg.obj;
        handleNotification(notification);
    }
    
    /**
     * Maps each notification name to its observer list. A list is created on the first addObserver
     * for a name and stays in the map even after it becomes empty.
     */
    private HashMap<String, bfgObserverList> m_eventObservers;
    
    /**
     * Holds the observers for one name, with at most one record per observer object, compared by
     * identity.
     */
    private static class bfgObserverList {
        private Vector<bfgObserverRec> m_vctListeners;
        
        /**
         * One registration: the target object, the reflected method to call on it, and the sender
         * given at registration, which is used only for matching on removal.
         */
        private class bfgObserverRec {
            public Object m_observer;
            public Method m_selector;
            public Object m_sender;
            
            public bfgObserverRec(Object observer, Method selector, Object sender) {
                m_observer = observer;
                m_selector = selector;
                m_sender = sender;
            }
        }
        
        public bfgObserverList(String strEventName) {
            m_vctListeners = new Vector<bfgObserverRec>();
        }
        
        public void addObserver(Object observer, Method selector, Object sender) {
            bfgObserverRec rec;
            
            // See if the observer has already been added (only one time!):
            rec = findObserver(observer);
            // The lookup is by observer alone, so registering the same object again under this
            // name, even with a different method or sender, leaves the first record unchanged.
            if( rec == null ) {
                rec = new bfgObserverRec(observer, selector, sender);
                m_vctListeners.add(rec);
            }
        }
        
        /**
         * Returns how many observers remain after the call, whether or not anything was removed.
         */
        public int removeObserver(Object observer, Object sender) {
            bfgObserverRec rec;
            
            // See if the observer has already been added:
            rec = findObserver(observer);
            if( rec != null ) {
                // A null sender removes the observer whatever sender it registered with; otherwise
                // the recorded sender must be the very same object.
                if(sender == null || rec.m_sender == sender) {
                    m_vctListeners.remove(rec);
                }
            }
            return(m_vctListeners.size());
        }
        
        public void removeAllObservers() {
            m_vctListeners.clear();
        }
        
        /**
         * A linear scan by reference equality, so two equal but distinct observer objects get
         * separate records.
         */
        private bfgObserverRec findObserver(Object observer) {
            bfgObserverRec rec;

            for( int i=0; i<m_vctListeners.size(); i++ ) {
                rec = m_vctListeners.elementAt(i);
                if( rec.m_observer == observer ) {
                    return(rec);
                }
            }
            return(null);
        }
        
        /**
         * Observers are called in registration order. A failing observer is logged and the rest
         * are still notified. The observers are those at the start of the call, so one that
         * removes itself does not make the next one be skipped.
         */
        public void notifyObservers(NSNotification n) {
            Vector<bfgObserverRec> listeners = new Vector<bfgObserverRec>(m_vctListeners);
            for( int i=0; i<listeners.size(); i++ ) {
                bfgObserverRec rec = listeners.elementAt(i);
                try{
                    // Each method gets the notification as its only argument; an exception thrown
                    // inside an observer arrives wrapped in InvocationTargetException and is only
                    // printed.
                    rec.m_selector.invoke(rec.m_observer, n);
                } catch( IllegalAccessException eAccess ) {
                    eAccess.printStackTrace();
                } catch( IllegalArgumentException eArg ) {
                    eArg.printStackTrace();
                } catch( InvocationTargetException eTarget ) {
                    eTarget.printStackTrace();
                }
            }
        }
    }
    
    /**
     * The single shared center, null before initialize and after destroy.
     */
    private static NSNotificationCenter ms_defaultCenter;  
    
    /**
     * The implicit Handler super constructor binds this center to the looper of the thread that
     * runs initialize, so that thread needs a Looper.
     */
    private NSNotificationCenter() {
        m_eventObservers = new HashMap<String, bfgObserverList>();
    }
    
    public static void initialize() {
        // Calling initialize again while a center exists keeps the existing center and its
        // observers.
        if(ms_defaultCenter == null) {
            ms_defaultCenter = new NSNotificationCenter();
        }
    }
    
    public static void destroy() {
        if(ms_defaultCenter != null) {
            
            // The observer lists are emptied before the instance is dropped, so code still holding
            // the old center sees no registrations.
            ms_defaultCenter.clearAllObservers();
            ms_defaultCenter = null;
        }
    }

    private void clearAllObservers() {
        String strKey;
        Set<String> setKeys = m_eventObservers.keySet();
        Iterator<String> iterator = setKeys.iterator();
        while(iterator.hasNext()) {
            strKey = iterator.next();
            bfgObserverList lst = m_eventObservers.get(strKey);
            lst.removeAllObservers();
        }        
        m_eventObservers.clear();
    }
    
    public static void dispatchNotification(NSNotification notification) {
        // Silently does nothing when no center exists.
        if( ms_defaultCenter != null ) {
            ms_defaultCenter.handleNotification( notification );
        }
    }
    
    private void handleNotification(NSNotification notification) {
        
        String strName = notification.getName();
        // A notification with no name reaches nobody, and so does a name with no list.
        if(strName == null) {
            return;
        }
        
        bfgObserverList lst = m_eventObservers.get(strName);
        if(lst == null) return;
        lst.notifyObservers(notification);
        
    }
    
    public static NSNotificationCenter defaultCenter() {
        return(ms_defaultCenter);
    }
    
    public void postNotification(NSNotification notification, long delay) {
        // Delivers synchronously through handleNotification, so every observer has run before this
        // returns.
        handleNotification(notification);
    }
    
    public void addObserver(Object notificationObserver, 
            String notificationSelector,
            String notificationName, 
            Object notificationSender) {
        Method m=null;
        // The method looked up must be public, may be inherited, and must take exactly one
        // NSNotification parameter.
        Class[] classParams = { NSNotification.class };
        
        synchronized(m_eventObservers) {
            try {
                Class cls = notificationObserver.getClass();
                // getMethod throws NoSuchMethodException when no such method exists; the catch
                // below prints it and the observer is not registered. A null observer also fails
                // here.
                m = cls.getMethod(notificationSelector, classParams);
                if(m != null) {
                    bfgObserverList lst = m_eventObservers.get(notificationName);
                    if(lst == null) {
                        lst = new bfgObserverList(notificationName);
                    }
                    lst.addObserver(notificationObserver, m, notificationSender);
                    // Putting the list back does nothing new for an existing list and stores a
                    // newly created one.
                    m_eventObservers.put(notificationName, lst);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Removes the observer from the list of every name, with no sender check.
     */
    public void removeObserver(Object notificationObserver) {
        String strKey;
        Set<String> setKeys = m_eventObservers.keySet();
        Iterator<String> iterator = setKeys.iterator();
        while(iterator.hasNext()) {
            strKey = iterator.next();
            bfgObserverList lst = m_eventObservers.get(strKey);
            lst.removeObserver(notificationObserver, null);
        }
    }
    
    public void removeObserver(Object notificationObserver, String notificationName, Object notificationSender) {
        bfgObserverList lst = m_eventObservers.get(notificationName);
        // A name that was never registered has no list, and nothing to remove.
        if(lst != null) lst.removeObserver(notificationObserver, notificationSender);
    }
}
