package com.telvator.seas1googfull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgPackageManager;
import com.telvator.bfglib.bfgSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import promoserver.PromoServer;

/**
 * Plays Android's part for the program under Robolectric: launches MainActivity, points the
 * server setting at the promo server stand-in, runs the main looper, launches the activities and
 * services the program starts, and closes the activities it finishes and the services that stop
 * themselves. It records what happened.
 */
public class GameHost
{
    /**
     * Static, so one promo server serves every test in the JVM; DownloadTest also locks on it to
     * hold replies.
     */
    public static PromoServer server;

    public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
    public final List<String> events = new ArrayList<String>();
    public final List<String> notifications = new ArrayList<String>();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private Dialog lastDialog;
    private CharSequence lastToast;

    public MainActivity launch() throws Exception
    {
        return launch(null);
    }

    /** Starts the program as Android does, with external storage mounted; beforeResume runs after create. */
    public MainActivity launch(Runnable beforeResume) throws Exception
    {
        if (server == null)
        {
            server = new PromoServer(new File("target/promoserver"));
        }
        server.posts().clear();
        systemOut = System.out;
        // Every byte array written goes both into output and to the original stream, which close()
        // restores.
        System.setOut(new PrintStream(output, true)
        {
            @Override
            public void write(byte[] buf, int off, int len)
            {
                super.write(buf, off, len);
                systemOut.write(buf, off, len);
            }
        });
        // Set before create so the program finds external storage mounted from its first step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        bfgSettings.set("server_url", server.url());
        bfgSettings.set("data_url", server.url() + "/data");
        // Runs after those settings and before resume, as MoreGamesTest needs to register
        // observers in time.
        if (beforeResume != null)
        {
            beforeResume.run();
        }
        main.start().resume().visible();
        stack.add(main);
        event("started " + MainActivity.class.getSimpleName());
        settleStartup();
        return main.get();
    }

    public Activity top()
    {
        // Throws when the stack is empty.
        return stack.get(stack.size() - 1).get();
    }

    /** What the program printed since launch, UnitySendMessage lines included. */
    public String output()
    {
        return output.toString();
    }

    /** Runs the main looper and follows the activities and services it started or finished. */
    public void idle()
    {
        // Each started or finished activity can post more looper work, so this repeats until a
        // pass changes nothing.
        boolean changed = true;
        while (changed)
        {
            shadowOf(Looper.getMainLooper()).idle();
            changed = followActivities();
        }
        report();
    }

    /** Lets ms of the program's time pass in 20 ms steps, each also given to background threads. */
    public void pass(long ms) throws InterruptedException
    {
        for (long t = 0; t < ms; t += 20)
        {
            // The real sleep lets background threads run while idleFor moves the looper clock by
            // the same 20 ms. The loop rounds up: 30 ms runs two steps.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            idle();
        }
    }

    private void report()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reports each dialog once, and only while it is showing.
        if (dialog != null && dialog != lastDialog && dialog.isShowing())
        {
            lastDialog = dialog;
            event("dialog shown" + (dialog instanceof AlertDialog ? ": " + shadowOf((AlertDialog)dialog).getTitle() : ""));
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // Toasts are compared by text, so the same text twice in a row is reported once.
        if (toast != null && !toast.equals(lastToast))
        {
            lastToast = toast;
            event("toast \"" + toast + "\"");
        }
    }

    /** Lets time pass until the condition holds; fails after 15 s. */
    public void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Real time. The first check follows an idle, so a condition that already holds returns
        // without sleeping.
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            pass(20);
        }
    }

    @SuppressWarnings("unchecked")
    private boolean followActivities()
    {
        for (ServiceController<? extends Service> running : services)
        {
            if (shadowOf(running.get()).isStoppedBySelf())
            {
                // Returns right after removing, because continuing to iterate over the changed
                // list would throw ConcurrentModificationException. idle() calls again.
                services.remove(running);
                running.destroy();
                event("stopped " + running.get().getClass().getSimpleName());
                return true;
            }
        }
        if (stack.isEmpty())
            return false;
        Activity top = top();
        // The bottom activity is never popped, even when it is finishing.
        if (top.isFinishing() && stack.size() > 1)
        {
            ActivityController<? extends Activity> closing = stack.remove(stack.size() - 1);
            // Same order as Android: pause the closing activity, resume the one below, then stop
            // and destroy the closing one.
            closing.pause();
            stack.get(stack.size() - 1).resume();
            closing.stop().destroy();
            event("finished " + top.getClass().getSimpleName());
            return true;
        }
        // Only one service or activity is followed per call. Services are checked first.
        Intent service = shadowOf(top.getApplication()).getNextStartedService();
        if (service != null)
        {
            try
            {
                Class<? extends Service> cls = (Class<? extends Service>)Class.forName(service.getComponent().getClassName());
                // Started with flags 0 and start id 1, every time.
                services.add(Robolectric.buildService(cls, service).create().startCommand(0, 1));
                event("service " + cls.getSimpleName());
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            return true;
        }
        Intent intent = shadowOf(top).getNextStartedActivity();
        if (intent == null)
            return false;
        // Implicit intents, such as a market URL, are recorded but not launched.
        if (intent.getComponent() == null)
        {
            event("outside activity " + intent.getAction() + " " + intent.getData());
            return true;
        }
        try
        {
            Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // The current top is paused before the new activity is created and stopped only after
            // the new one is visible.
            stack.get(stack.size() - 1).pause();
            controller.create().start().resume().visible();
            stack.get(stack.size() - 1).stop();
            stack.add(controller);
            event("started " + cls.getSimpleName());
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
        return true;
    }

    /** The user leaves the app (pause and stop), then comes back (start and resume). */
    public void leaveAndReturn() throws Exception
    {
        ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
        controller.pause().stop();
        event("paused " + controller.get().getClass().getSimpleName());
        idle();
        controller.restart().resume();
        event("resumed " + controller.get().getClass().getSimpleName());
        settleStartup();
    }

    /** The first view of this class in the tree under root, depth first; null when there is none. */
    public static <T extends View> T find(View root, Class<T> cls)
    {
        if (cls.isInstance(root))
            return cls.cast(root);
        // For a root that is not a ViewGroup the loop runs zero times.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup)root).getChildCount(); i++)
        {
            T found = find(((ViewGroup)root).getChildAt(i), cls);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Records the names of these notifications as they are posted, in notifications. */
    public void observe(String... names)
    {
        for (String name : names)
            NSNotificationCenter.defaultCenter().addObserver(this, "record", name, null);
    }

    public void record(NSNotification notification)
    {
        notifications.add(notification.getName());
    }

    /** Closes every activity, top first, and clears the program's process-wide state. */
    public void close() throws Exception
    {
        // Startup requests finish before the activities they answer to are destroyed.
        settleStartup();
        while (!stack.isEmpty())
        {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        settle();
        // These statics outlive a test; clearing them makes the next launch build fresh instances.
        reset(MainActivity.class, "z_sharedInstance");
        reset(bfgPackageManager.class, "z_sharedInstance");
        MainActivity.bfgAdsIsActive = false;
        // Null when launch never ran, and then System.out was never replaced.
        if (systemOut != null)
        {
            System.setOut(systemOut);
        }
    }

    /** Waits (at most 15 s) for the startup request and the packages it queues, so each test starts from their result. */
    private void settleStartup() throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        // Settles at least once, then repeats while packages are queued. After 15 s it returns
        // without failing.
        do
        {
            settle();
        }
        while (!bfgPackageManager.sharedInstance().getpackages().isEmpty() && System.currentTimeMillis() < end);
    }

    /** Waits for the requests in flight and delivers their answers, so none reaches the next run. */
    private void settle() throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs this only after every task queued before it, so the latch opens
        // once they are done. A 15 s timeout is not reported.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(15, TimeUnit.SECONDS);
        // Delivers the finished tasks' results on the main looper.
        pass(20);
    }

    private void event(String text)
    {
        events.add(text);
        System.out.println("[host] " + text);
    }

    private static void reset(Class<?> cls, String field) throws Exception
    {
        Field f = cls.getDeclaredField(field);
        // Needed for a private field; set(null, null) works because the field is static.
        f.setAccessible(true);
        f.set(null, null);
    }
}
