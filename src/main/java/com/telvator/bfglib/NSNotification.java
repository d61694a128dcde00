/*
 * Holds a name and an optional payload; the static factory is the only place either field is set,
 * so a notification never changes after creation.
 */
package com.telvator.bfglib;

/**
 * A named notification with an optional payload, delivered by NSNotificationCenter.
 */
public class NSNotification
{
    private String name;
    private Object object;

    /**
     * A null name or payload is stored as given.
     */
    public static NSNotification notificationWithName(String name, Object object)
    {
        NSNotification notification = new NSNotification();
        notification.name = name;
        notification.object = object;
        return notification;
    }

    public String getName()
    {
        return name;
    }

    public Object getObject()
    {
        return object;
    }
}
