package com.weldatec.boclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoClientTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private SharedPreferences sp;

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        sp = ctx.getSharedPreferences(EventsWorker.PREFS, Context.MODE_PRIVATE);
    }

    @Test
    public void startSchedulesThePollAndTheSwitchCancelsIt() throws Exception {
        sp.edit().putBoolean("enabled", true).apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WorkInfo.State.ENQUEUED, poll().getState());

        a.findViewById(R.id.enabled).performClick();
        assertEquals(WorkInfo.State.CANCELLED, poll().getState());
        assertFalse(sp.getBoolean("enabled", true));
    }

    private WorkInfo poll() throws Exception {
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("bo_passages_poll").get().get(0);
    }
}
