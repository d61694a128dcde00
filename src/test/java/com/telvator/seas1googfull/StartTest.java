package com.telvator.seas1googfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    private final GameHost host = new GameHost();
    public final List<String> received = new ArrayList<String>();

    public void record(NSNotification n)
    {
        received.add(n.getName());
    }

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }

    @Test
    public void coldStartThenWarmStartAfterPauseAndResume() throws Exception
    {
        host.launch(() -> {
            NSNotificationCenter.defaultCenter().addObserver(this, "record", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "record", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
        });
        assertEquals(List.of("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE"), received);
        host.leaveAndReturn();
        assertTrue(received.toString(), received.contains("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED"));
    }
}
