/*
 * Checks HotspotScheduler's persistence and task timing on a HotspotService that is halted at its
 * licence check and destroyed after each test. Most tests change the service's own scheduler and
 * then build a second HotspotScheduler on the same service to read back what the first one saved.
 * The timing test writes the previous run time to the hotspotservice preferences and compares a
 * HotspotScanListTask's next time with the policy interval.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** How HotspotScheduler keeps its tasks: one item a type, saved to files/scheduler.data, recreated from it. */
@RunWith(RobolectricTestRunner.class)
public class HotspotSchedulerRulesTest {
    private static final long MINUTE = 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<HotspotService> controller;
    private HotspotService service;

    /** HotspotService as the app creates it, stopped by its licence check (its scheduler is set up before). */
    @Before
    public void createService() {
        controller = HotspotServiceStartTest.createUntilLicenceCheck();
        service = controller.get();
    }

    @After
    public void destroyService() {
        controller.destroy();
    }

    @Test
    public void itemsAreSavedAndRecreatedWithTheirParameters() {
        long later = System.currentTimeMillis() + 10 * MINUTE;
        // The url value holds colons and a comma yet comes back whole after recreation, so
        // parameter values survive the file format.
        service.getHotspotScheduler().addScheduleItem(new HotspotSchedulerItem("a.Login", later, "url", "http://x/?a=1,b=2"));
        service.getHotspotScheduler().addScheduleItem("a.Scan", later);

        HotspotScheduler recreated = new HotspotScheduler(service);
        assertEquals(2, recreated.allItems().size());
        // The item is found by type, since the test does not rely on the order of allItems after a
        // reload.
        HotspotSchedulerItem login = null;
        for (HotspotSchedulerItem item : recreated.allItems()) {
            if (item.getType().equals("a.Login")) {
                login = item;
            }
        }
        assertEquals(later, login.getScheduledTime());
        assertEquals("http://x/?a=1,b=2", login.getParameter("url"));
        assertTrue(recreated.scheduleItemExists("a.Scan"));
    }

    @Test
    public void anItemOfATypeStaysUntilRescheduledOrCancelled() {
        HotspotScheduler scheduler = service.getHotspotScheduler();
        long now = System.currentTimeMillis();
        // A second add of a type already scheduled is ignored and keeps the first time.
        // rescheduleItem changes the time and saves it, as a fresh scheduler shows.
        scheduler.addScheduleItem("a.Scan", now + MINUTE);
        scheduler.addScheduleItem("a.Scan", now + 2 * MINUTE);
        assertEquals(now + MINUTE, scheduler.allItems().get(0).getScheduledTime());

        scheduler.rescheduleItem("a.Scan", now + 3 * MINUTE);
        assertEquals(now + 3 * MINUTE, new HotspotScheduler(service).allItems().get(0).getScheduledTime());

        scheduler.addScheduleItem("a.Stats", now + MINUTE);
        // cancelScheduleItem saves the removal. cancelAllScheduleItemExcluding then removes every
        // type not listed, leaving only a.Stats.
        scheduler.cancelScheduleItem("a.Scan");
        assertFalse(new HotspotScheduler(service).scheduleItemExists("a.Scan"));

        scheduler.addScheduleItem("a.Scan", now + MINUTE);
        scheduler.cancelAllScheduleItemExcluding(new String[] {"a.Stats"});
        assertEquals(1, scheduler.allItems().size());
        assertTrue(scheduler.scheduleItemExists("a.Stats"));
    }

    @Test
    public void savingDropsPastItemsUnlessAskedToKeepThem() {
        HotspotScheduler scheduler = service.getHotspotScheduler();
        // Adding saves at once and keeps past items, so a.Past is in the file. saveSchedule then
        // drops items whose time has passed.
        scheduler.addScheduleItem("a.Past", System.currentTimeMillis() - MINUTE);
        scheduler.addScheduleItem("a.Future", System.currentTimeMillis() + MINUTE);
        assertTrue(new HotspotScheduler(service).scheduleItemExists("a.Past"));

        scheduler.saveSchedule();
        HotspotScheduler recreated = new HotspotScheduler(service);
        assertFalse(recreated.scheduleItemExists("a.Past"));
        assertTrue(recreated.scheduleItemExists("a.Future"));
    }

    @Test
    public void aDamagedScheduleFileIsDeletedAndTheScheduleStartsEmpty() throws Exception {
        File file = new File(app.getFilesDir(), "scheduler.data");
        FileWriter writer = new FileWriter(file);
        // A time field that cannot be parsed makes loading discard the whole file rather than keep
        // part of the schedule.
        writer.write("a.Scan:::111:::not-a-time:::111:::<null>\n");
        writer.close();

        assertTrue(new HotspotScheduler(service).allItems().isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void tasksAreScheduledFromTheLastRunWhileRecentElseFromTheNextRun() {
        HotspotScheduler scheduler = service.getHotspotScheduler();
        SharedPreferences prefs = app.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        // The policy gives the interval in seconds, and the multiply puts it in milliseconds like
        // the stored times.
        long interval = service.getHotspotPolicy().getValueInteger("scan-list-schedule-interval") * 1000L;
        // A last run 30 seconds ago is recent, so the next scan is the last run plus the interval.
        // A run ten and a half minutes back is not recent, so the task counts from the next
        // scheduler run, which setNextSchedulerRunTime places in the future.
        long lastRun = System.currentTimeMillis() - 30 * 1000;
        prefs.edit().putLong("HOTSPOTSCHEDULER_PREV_RUN_TIME", lastRun).commit();
        assertEquals(lastRun + interval, new HotspotScanListTask(service).getNextSchedulerItem().getScheduledTime());

        prefs.edit().putLong("HOTSPOTSCHEDULER_PREV_RUN_TIME", lastRun - 10 * MINUTE).commit();
        scheduler.setNextSchedulerRunTime();
        long nextRun = scheduler.getNextSchedulerRunTime();
        assertTrue(nextRun > System.currentTimeMillis());
        assertEquals(nextRun + interval, new HotspotScanListTask(service).getNextScheduleTime());
    }

    /** A task the scheduler starts on a new thread counts as running until it ends, so waits for it end too. */
    @Test
    public void aThreadedTaskIsNoLongerRunningOnceItEnds() throws Exception {
        // A minimal task of type a.Stats. executeWithThread runs it on a new thread that is
        // counted in the service's outstanding-thread counter.
        HotspotSchedulableTask task = new HotspotSchedulableTask(service) {
            @Override
            public String getType() {
                return "a.Stats";
            }
        };
        int outstanding = service.getOutstandingThreads().get();
        task.executeWithThread();
        // Polling until the counter is back at its earlier value waits for the thread to end. The
        // scheduler must then no longer list a.Stats as running.
        while (service.getOutstandingThreads().get() != outstanding) {
            Thread.sleep(10);
        }
        assertFalse(service.getHotspotScheduler().containsRunningTask("a.Stats"));
    }
}
