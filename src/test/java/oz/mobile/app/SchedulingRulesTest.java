/*
 * Exercises the task scheduling, saving and date rules: the in-memory timer queue, task storage in
 * the "tasks_pref" preferences, the copy made through the service interface, and how past dates
 * are treated once the service and main menu are up. The timer tests rely on real wall-clock
 * sleeps with margins over each task's delay. The Settings tests write tasks with SetTasks,
 * sometimes damage the stored entries, and then reload with Init. The last test builds the main
 * menu over stored tasks and reads each row's task from its view tag.
 */
package oz.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import oz.mobile.common.DayTime;

/** The rules under the calls list: task order and timer, saving tasks, the service hand-over, dates. */
public class SchedulingRulesTest extends AppTest {

    /** A task manager whose handler records each task it is given. */
    private static UserTaskManager managerHandlingInto(final List<ScheduleTask> handled) {
        // The handler only appends to the list, so a test can count fired tasks after sleeping and
        // check which instance fired.
        return new UserTaskManager(new ITaskHandler() {
            public void HandleTask(ScheduleTask task) { handled.add(task); }
        });
    }

    @Test
    public void taskManagerKeepsOrderReplacesByIdAndRunsTheHead() throws Exception {
        List<ScheduleTask> handled = new ArrayList<ScheduleTask>();
        UserTaskManager manager = managerHandlingInto(handled);
        long now = System.currentTimeMillis();
        // Tasks are given times relative to now, so their order comes from their execute dates and
        // not from their ids.
        ScheduleTask late = task(1001, "late", null, now + 60000);
        manager.addTask(late);
        manager.addTask(task(1002, "early", null, now + 30000));
        // The task added second sits at the head because it is due 30 s from now, before the 60 s
        // one.
        assertEquals("early", manager.getFirstTask().getContactName());

        // Id 1002 is already queued, so this entry replaces the old one instead of adding a third.
        // Its time of now plus 150 ms moves it to the head.
        ScheduleTask replaced = task(1002, "soon", null, now + 150);
        manager.addTask(replaced);
        assertEquals(2, manager.getNumberOfTasks());
        assertSame(replaced, manager.getFirstTask());

        // Sleeping 500 ms leaves a margin over the 150 ms delay. The handler must have seen the
        // replacing task exactly once, and the fired task must have left the queue, so the 60 s
        // task is now the head.
        Thread.sleep(500);
        assertEquals(1, handled.size());
        assertSame(replaced, handled.get(0));
        assertSame(late, manager.getFirstTask());

        // Removing the last queued id leaves the queue empty, and the head then reads as null.
        manager.removeTask(1001);
        assertNull(manager.getFirstTask());
        manager.close();
    }

    @Test
    public void stopAfterATaskFiredCancelsTheNextOne() throws Exception {
        List<ScheduleTask> handled = new ArrayList<ScheduleTask>();
        UserTaskManager manager = managerHandlingInto(handled);
        long now = System.currentTimeMillis();
        // The tasks are due at 100 ms and 600 ms. The first sleep, 350 ms, lies between the two.
        manager.addTask(task(1001, "first", null, now + 100));
        manager.addTask(task(1002, "second", null, now + 600));
        Thread.sleep(350);
        assertEquals(1, handled.size());
        // After stop, a total of 950 ms passes, well beyond the second task's 600 ms, yet the
        // handler count stays at 1.
        manager.stop();
        Thread.sleep(600);
        assertEquals(1, handled.size());
    }

    @Test
    public void settingsSaveAndLoadTasks() {
        ScheduleTask call = task(1100, "Mom", "050", 123456789L);
        call.setTaskType(ScheduleTask.Type.CALL_FROM_SHAKE);
        // 1 shifted left by 40 is 1,099,511,627,776, beyond the int range, so this checks that
        // conversations survive storage as a long.
        call.setConversations(1L << 40);
        call.setRepeatEveryDay(true);
        // Saved first, at index 0. Removing its "task_date_0" entry below leaves it without a
        // date.
        ScheduleTask incomplete = task(1101, "Broken", "051", 1L);
        List<ScheduleTask> tasks = new ArrayList<ScheduleTask>();
        tasks.add(incomplete);
        tasks.add(call);
        Settings.SetTasks(tasks);
        app.getSharedPreferences("tasks_pref", 0).edit().remove("task_date_0").commit();

        // Reloading drops the entry that has no date and keeps only the complete call, now at list
        // position 0.
        Settings.Init(app);
        assertEquals(1, Settings.getTasks().size());
        ScheduleTask loaded = Settings.getTasks().get(0);
        assertEquals(1100, loaded.getID());
        assertEquals(ScheduleTask.Type.CALL_FROM_SHAKE, loaded.getType());
        assertEquals(123456789L, loaded.getExecuteDate().getTime());
        assertEquals(1L << 40, loaded.getConversations());
        assertTrue(loaded.isRepeatedEveryDay());

        // The kept call was stored at index 1, and its type was saved there as the number 1.
        SharedPreferences saved = app.getSharedPreferences("tasks_pref", 0);
        assertEquals(1, saved.getInt("task_type_1", -1));
    }

    @Test
    public void callsWithoutNameOrNumberAreKeptAtTheNextStart() {
        List<ScheduleTask> tasks = new ArrayList<ScheduleTask>();
        // One task has no phone number and the other has no contact name. Both are expected to
        // reload, in their saved order.
        tasks.add(task(1102, "Bob", null, 1L));
        tasks.add(task(1103, null, "052", 1L));
        Settings.SetTasks(tasks);

        Settings.Init(app);
        assertEquals(2, Settings.getTasks().size());
        assertEquals("Bob", Settings.getTasks().get(0).getContactName());
        assertEquals("052", Settings.getTasks().get(1).getPhoneNumber());
    }

    @Test
    public void restoreSettingsKeepsNewTaskIdsPastTheKeptCalls() {
        List<ScheduleTask> tasks = new ArrayList<ScheduleTask>();
        // The task takes a freshly issued id. After restoring defaults, the next id must be one
        // past it, so new calls cannot collide with the kept one.
        tasks.add(task(Settings.GetNewTaskID(), "Alice", "050", 1L));
        Settings.SetTasks(tasks);

        Settings.RestoreToDefault();
        assertEquals(tasks.get(0).getID() + 1, Settings.GetNewTaskID());
    }

    @Test
    public void remoteTaskCarriesATaskThroughTheService() throws Exception {
        // Every optional field is set to a value other than its default, so each getter on the
        // copy proves that its field crossed the interface.
        ScheduleTask task = task(1300, "Carol", "777", 999999L);
        task.setNudge(true);
        task.setVibrate(true);
        task.setFlash(true);
        task.setRingtone("content://ring/1");
        task.setContactImage("file:///img.png");
        task.setConversations(6);
        task.setRepeatEveryDay(true);
        task.setTaskType(ScheduleTask.Type.CALL_FROM_SHAKE);
        // The task is wrapped in a RemoteTask, exposed through TaskDetailsAPI.Stub.asInterface,
        // and rebuilt by GenerateTask from that interface.
        ScheduleTask copy = RemoteTask.GenerateTask(TaskDetailsAPI.Stub.asInterface(new RemoteTask(task)));
        assertEquals(1300, copy.getID());
        assertEquals("Carol", copy.getContactName());
        assertEquals("777", copy.getPhoneNumber());
        assertEquals(999999L, copy.getExecuteDate().getTime());
        assertEquals(ScheduleTask.Type.CALL_FROM_SHAKE, copy.getType());
        assertTrue(copy.isNudge() && copy.getVibrate() && copy.getFlash() && copy.isRepeatedEveryDay());
        assertEquals("content://ring/1", copy.getRingtone());
        assertEquals("file:///img.png", copy.getContactImageURI());
        assertEquals(6, copy.getConversations());
    }

    /**
     * Returns local midnight of the current day in milliseconds, by zeroing the hour, minute,
     * second and millisecond fields of the current Calendar.
     */
    private static long startOfToday() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    @Test
    public void pastDateRingsAtItsNextClockTimeAndPastOneShotShowsOff() throws Exception {
        // 9 hours 30 minutes is 570 minutes, and 570 × 60000 = 34,200,000 ms after midnight.
        long nineThirty = (9 * 60 + 30) * 60000L;
        long hour = 3600000L;
        // Both dates fall on the previous day. The first is yesterday at 9:30. The second is
        // yesterday at one hour past the current clock time.
        ScheduleTask yesterday = task(1400, "Alarm", "1", startOfToday() - DayTime.GetNumberOfMsInDay() + nineThirty);
        ScheduleTask laterToday = task(1402, "Later", "3", System.currentTimeMillis() - DayTime.GetNumberOfMsInDay() + hour);
        // Yesterday at one hour before the current clock time, so today's matching time has
        // already passed.
        ScheduleTask earlierToday = task(1403, "Earlier", "4", System.currentTimeMillis() - DayTime.GetNumberOfMsInDay() - hour);
        ScheduleTask dailyPast = task(1401, "Daily", "2", startOfToday() - DayTime.GetNumberOfMsInDay() + nineThirty);
        dailyPast.setRepeatEveryDay(true);
        List<ScheduleTask> tasks = new ArrayList<ScheduleTask>();
        tasks.add(yesterday);
        tasks.add(dailyPast);
        tasks.add(laterToday);
        tasks.add(earlierToday);
        Settings.SetTasks(tasks);
        // GetDayOffset gives the milliseconds since that day's midnight, so yesterday at 9:30
        // yields 34,200,000.
        assertEquals(nineThirty, DayTime.GetDayOffset(yesterday.getExecuteDate()));

        startService();
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.linearLayoutRoot);
        // Each row's tag holds its task. The past one-shot task in row 0 shows as switched off,
        // while the daily task in row 1 stays on.
        ScheduleTask shown = (ScheduleTask) rows.getChildAt(0).getTag();
        assertFalse(shown.isActive());
        assertTrue(((ScheduleTask) rows.getChildAt(1).getTag()).isActive());
        // The off state of row 0 is also written to storage, as "task_active_0" false.
        assertFalse(app.getSharedPreferences("tasks_pref", 0).getBoolean("task_active_0", true));

        // Switched on, a past date rings at its clock time today if that is still ahead, else tomorrow.
        rows.getChildAt(2).findViewById(R.id.relativeLayoutCallToggle).performClick();
        // Row 3's clock time was one hour before now. Today's slot has gone, so it moves to
        // tomorrow: now plus one day minus one hour.
        rows.getChildAt(3).findViewById(R.id.relativeLayoutCallToggle).performClick();
        ScheduleTask later = (ScheduleTask) rows.getChildAt(2).getTag();
        assertTrue(later.isActive());
        // A 2000 ms tolerance absorbs the time between the click and this reading of the clock.
        assertEquals(System.currentTimeMillis() + hour, later.getExecuteDate().getTime(), 2000);
        assertEquals(System.currentTimeMillis() + DayTime.GetNumberOfMsInDay() - hour,
                ((ScheduleTask) rows.getChildAt(3).getTag()).getExecuteDate().getTime(), 2000);
        // Switching the task on also registers id 1402 with the service through its API.
        assertTrue(Settings.CallGeneratorServieAPI.isTaskExists(1402));
    }
}
