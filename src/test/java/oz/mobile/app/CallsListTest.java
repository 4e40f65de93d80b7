/*
 * Drives the app through Robolectric. Each test starts the call service, builds the main menu and
 * then checks three things: the rows of the schedule list, the saved task preferences, and the
 * service's task set reached through the static handle in Settings. A setup screen is run by
 * taking the intent the main menu started for a result, building CallSetupActivity from it,
 * pressing OK and feeding the result back with receiveResult, so the list reacts as it would on a
 * device. Due calls are checked by adding tasks due about 100 ms ahead, sleeping 600 ms, then
 * reading the next activity the application started. The task, startService, idle, setTopActivity
 * and app helpers are inherited from AppTest.
 */
package oz.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 7 and 28: the calls list, scheduling, a due call ringing, restart after boot. */
public class CallsListTest extends AppTest {
    /**
     * Assigned by openApp from the base class's startService, so it holds the service instance
     * started for the current test.
     */
    private CallGeneratorService service;

    /**
     * The service is started before the main menu is built, so it already runs when the menu is
     * created and connects to it. The first test checks this through
     * Settings.CallGeneratorServieAPI. setup() takes the activity through create, start and
     * resume.
     */
    private MainMenuActivity openApp() {
        service = startService();
        return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    /**
     * The schedule rows sit under linearLayoutRoot. The first three are the fixed Shake, 20sec and
     * 60sec rows, and calls the user adds follow from index 3.
     */
    private static ViewGroup rows(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.linearLayoutRoot);
    }

    /**
     * Reads the visible text of one labelled view inside a row, so assertions compare plain
     * strings.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Dispatches a full down-then-up touch pair at point (1,1) with time 0 and no meta state. A
     * view that acts on touch events, not only on clicks, then sees a complete tap.
     */
    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Runs the CallSetupActivity that the main screen asked for, presses OK and hands the result back. */
    private ScheduleTask runSetup(MainMenuActivity main, String name, String number) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Building the setup from the request intent gives it the same extras the main menu sent,
        // including any task being edited.
        CallSetupActivity setup = Robolectric.buildActivity(CallSetupActivity.class, request).setup().get();
        ((EditText) setup.findViewById(R.id.editTextCallerName)).setText(name);
        ((EditText) setup.findViewById(R.id.editTextCallerPhoneNumber)).setText(number);
        // Pressing OK builds the result intent. The saved ScheduleTask is then read from its
        // "task" extra.
        setup.findViewById(R.id.buttonOK).performClick();
        Intent result = shadowOf(setup).getResultIntent();
        // The original request intent is passed back, so the main menu's result handler sees the
        // request code it used and adds or replaces the row.
        shadowOf(main).receiveResult(request, shadowOf(setup).getResultCode(), result);
        return (ScheduleTask) result.getSerializableExtra("task");
    }

    @Test
    public void openAppShowsFixedRowsAndBindsService() {
        MainMenuActivity main = openApp();
        ViewGroup rows = rows(main);
        // A fresh start has only the three fixed rows, and their time labels are words such as
        // Shake instead of clock times.
        assertEquals(3, rows.getChildCount());
        assertEquals("Shake", text(rows.getChildAt(0), R.id.textViewScheduleTime));
        assertEquals("20sec", text(rows.getChildAt(1), R.id.textViewScheduleTime));
        assertEquals("60sec", text(rows.getChildAt(2), R.id.textViewScheduleTime));
        assertNotNull(Settings.CallGeneratorServieAPI);
        // The main menu's start request is checked by its action, which must equal the service
        // class name.
        assertEquals(CallGeneratorService.class.getName(), shadowOf(app).getNextStartedService().getAction());
        assertNotNull(main.findViewById(R.id.adView));
    }

    @Test
    public void firstLaunchSetsScreensAndOffersConfiguration() {
        MainMenuActivity main = openApp();
        // The first launch writes both screen types, stores the incoming type under
        // incoming_screen_type and clears app_first_launch.
        assertEquals(9, Settings.IncomingScreenType);
        assertEquals(6, Settings.CallScreenType);
        assertFalse(Settings.Preferences.getBoolean("app_first_launch", true));
        assertEquals(9, Settings.Preferences.getInt("incoming_screen_type", 0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button on the first-launch dialog opens ConfigCallScreenMenuActivity with
        // auto_start_screen_config set. idle runs the posted work before the started activity is
        // read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigCallScreenMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("auto_start_screen_config", false));

        // After the reset, a second main menu must show no dialog, because the first-launch flag
        // is now false.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void addCallAddsRowSavesAndSchedules() throws Exception {
        MainMenuActivity main = openApp();
        ((ViewGroup) main.findViewById(R.id.linearLayoutUpRoot)).getChildAt(0).performClick();
        // The first child of linearLayoutUpRoot is the add control, and the setup it opens is for
        // a new call.
        ScheduleTask added = runSetup(main, "Mom", "0501234567");

        ViewGroup rows = rows(main);
        // The added call is appended after the fixed rows, so it is the last child.
        View row = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("Mom", text(row, R.id.textViewCallerName));
        assertEquals("0501234567", text(row, R.id.textViewPhoneNumber));
        Calendar time = Calendar.getInstance();
        time.setTime(added.getExecuteDate());
        // An added row shows its execute time as hour, colon and minutes padded to two digits,
        // e.g. 9:05. The test builds the same string from the task's date.
        assertEquals(time.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", time.get(Calendar.MINUTE)),
                text(row, R.id.textViewScheduleTime));
        assertTrue(Settings.CallGeneratorServieAPI.isTaskExists(added.getID()));
        // Tasks persist in tasks_pref with the list index as key suffix. The first added call is
        // index 3, after the three fixed rows.
        assertEquals("Mom", app.getSharedPreferences("tasks_pref", 0).getString("contact_name_3", null));
        // The toast begins with the second approval text, the one used for clock-time calls.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.schedule_call_approve_2_start)));
    }

    @Test
    public void editCallReplacesRowInPlace() throws Exception {
        MainMenuActivity main = openApp();
        ((ViewGroup) main.findViewById(R.id.linearLayoutUpRoot)).getChildAt(0).performClick();
        // A null number is allowed; only the name is needed to tell the rows apart.
        ScheduleTask first = runSetup(main, "Mom", null);
        ((ViewGroup) main.findViewById(R.id.linearLayoutUpRoot)).getChildAt(0).performClick();
        runSetup(main, "Dad", null);

        // Index 3 is the first added call (Mom) and index 4 is Dad. Tapping Mom's row must open
        // setup carrying that task.
        tap(rows(main).getChildAt(3).findViewById(R.id.relativeLayoutScheduleCall));
        // peek leaves the request queued, so the following runSetup can still take it.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(first.getID(), ((ScheduleTask) request.getSerializableExtra("task")).getID());
        ScheduleTask edited = runSetup(main, "Mother", "123");

        // Editing replaces the row in place: the count stays 5, the order stays Mother then Dad,
        // and the task keeps its ID in the service and in Settings.
        assertEquals(5, rows(main).getChildCount());
        assertEquals("Mother", text(rows(main).getChildAt(3), R.id.textViewCallerName));
        assertEquals("Dad", text(rows(main).getChildAt(4), R.id.textViewCallerName));
        assertEquals(first.getID(), edited.getID());
        assertTrue(Settings.CallGeneratorServieAPI.isTaskExists(edited.getID()));
        assertEquals("Mother", Settings.FindTaskByID(first.getID()).getContactName());
    }

    @Test
    public void fixedRowsOpenSetupWithTheirTitle() {
        MainMenuActivity main = openApp();
        // Fixed row 0 is the Shake row. Its setup shows the shake title and shake options and
        // hides the time-of-call section.
        tap(rows(main).getChildAt(0).findViewById(R.id.relativeLayoutScheduleCall));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        CallSetupActivity setup = Robolectric.buildActivity(CallSetupActivity.class, request).setup().get();
        assertEquals(app.getString(R.string.schedule_menu_title_shake_call_config),
                ((TextView) setup.findViewById(R.id.textViewCategoryContact)).getText().toString());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.relativeLayoutAdvanceShake).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.relativeLayoutScheduleTimeOfCall).getVisibility());
    }

    @Test
    public void deleteCallRemovesRowAndTask() throws Exception {
        MainMenuActivity main = openApp();
        ((ViewGroup) main.findViewById(R.id.linearLayoutUpRoot)).getChildAt(0).performClick();
        ScheduleTask added = runSetup(main, "Mom", null);

        // A long click on a fixed row returns false, so fixed rows offer no menu. Only the added
        // row at index 3 does.
        assertFalse(rows(main).getChildAt(1).findViewById(R.id.relativeLayoutScheduleCall).performLongClick());
        rows(main).getChildAt(3).findViewById(R.id.relativeLayoutScheduleCall).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the long-click menu deletes the call.
        shadowOf(menu).clickOnItem(1);

        assertEquals(3, rows(main).getChildCount());
        assertFalse(Settings.CallGeneratorServieAPI.isTaskExists(added.getID()));
        // task_list_size falls back to 3, which leaves only the fixed rows.
        assertEquals(3, app.getSharedPreferences("tasks_pref", 0).getInt("task_list_size", 0));
    }

    @Test
    public void toggleSwitchesCallOnAndOff() throws Exception {
        MainMenuActivity main = openApp();
        // Row 1 is the fixed 20sec row, and its tag holds that row's ScheduleTask.
        View row = rows(main).getChildAt(1);
        ScheduleTask task = (ScheduleTask) row.getTag();
        long before = System.currentTimeMillis();
        row.findViewById(R.id.relativeLayoutCallToggle).performClick();

        assertTrue(task.isActive());
        // The row at index 1 is task ID 2 in the service but is saved under key suffix 1 in the
        // preferences.
        assertTrue(Settings.CallGeneratorServieAPI.isTaskExists(2));
        // The delay, measured from just before the click, must be 20 s plus under 1 s of test
        // time, i.e. 20000 to 20999 ms.
        long delay = task.getExecuteDate().getTime() - before;
        assertTrue(delay >= 20000 && delay < 21000);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast may show either 19 or 20 seconds, so both are accepted.
        assertTrue(toast.matches(app.getString(R.string.schedule_call_approve_1_start) + " (19|20) "
                + app.getString(R.string.schedule_call_approve_1_end)));
        assertTrue(app.getSharedPreferences("tasks_pref", 0).getBoolean("task_active_1", false));

        // A second click turns the same call off. The task, the service entry and the saved flag
        // all go back.
        row.findViewById(R.id.relativeLayoutCallToggle).performClick();
        assertFalse(task.isActive());
        assertFalse(Settings.CallGeneratorServieAPI.isTaskExists(2));
        assertFalse(app.getSharedPreferences("tasks_pref", 0).getBoolean("task_active_1", true));
    }

    @Test
    public void dueCallOpensIncomingScreenAndTellsListeners() throws Exception {
        MainMenuActivity main = openApp();
        // Marks MainMenuActivity as the app's top activity for the foreground check the service
        // makes before ringing.
        setTopActivity(MainMenuActivity.class);
        final List<String> heard = new ArrayList<String>();
        // The listener records each generatedCall, so the test can count calls even when no screen
        // opens.
        Settings.CallGeneratorServieAPI.addListener(new CallGeneratorServiceListener.Stub() {
            public void handleUpdate() { }
            public void cancelTask(int taskId) { }
            public void generatedCall() { heard.add("call"); }
            public void cancelAllTasks() { }
        });
        // Task 1500 falls due in 100 ms, and the 600 ms sleep gives the service's timer time to
        // fire.
        ScheduleTask due = task(1500, "Boss", "555", System.currentTimeMillis() + 100);
        Settings.CallGeneratorServieAPI.addTask(new RemoteTask(due));
        Thread.sleep(600);

        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(IncommingCallActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("Boss", ((ScheduleTask) ring.getSerializableExtra("task")).getContactName());
        // The ringing intent carries the task and CALL_SOURCE set to true.
        assertTrue(ring.getBooleanExtra(CallParameters.CALL_SOURCE, false));
        assertEquals(1, heard.size());

        // Within 4 s of the last call nothing rings.
        Settings.CallGeneratorServieAPI.addTask(new RemoteTask(task(1501, "Again", null, System.currentTimeMillis() + 100)));
        Thread.sleep(600);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The second due call still reaches the listener, bringing the count to 2, although no
        // activity starts.
        assertEquals(2, heard.size());
    }

    @Test
    public void dueCallRingsWhenNoTaskOfTheAppIsListed() throws Exception {
        openApp();
        // An empty running-task list means no task of the app is listed. A call must still ring,
        // both when generated directly and from a due task.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
        CallGenerator.getInstance(app).generateCall("Boss", "555", true, null);
        assertEquals(IncommingCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Settings.CallGeneratorServieAPI.addTask(new RemoteTask(task(1500, "Boss", null, System.currentTimeMillis() + 100)));
        Thread.sleep(600);
        assertEquals(IncommingCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceRecreatedInTheSameProcessSetsUpAgain() throws Exception {
        // A first service instance is destroyed, then a new one starts in the same process.
        // Toggling the 20sec row must still register task 2 in the new instance.
        startService().onDestroy();
        MainMenuActivity main = openApp();
        rows(main).getChildAt(1).findViewById(R.id.relativeLayoutCallToggle).performClick();
        assertTrue(Settings.CallGeneratorServieAPI.isTaskExists(2));
    }

    @Test
    public void dueCallSkippedWhileFakeCallShows() throws Exception {
        startService();
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        // With CallActivity on top, a due task starts no activity.
        setTopActivity(CallActivity.class);
        Settings.CallGeneratorServieAPI.addTask(new RemoteTask(task(1500, "Boss", null, System.currentTimeMillis() + 100)));
        Thread.sleep(600);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootAndUpdateRestartServiceWithActiveTasks() throws Exception {
        List<ScheduleTask> saved = new ArrayList<ScheduleTask>();
        // The saved list holds a shake task with ID 1, an active task 1200 due in an hour and an
        // inactive task 1201.
        ScheduleTask shake = task(1, "Shaker", "1", System.currentTimeMillis());
        ScheduleTask daily = task(1200, "Daily", "2", System.currentTimeMillis() + 3600000);
        ScheduleTask off = task(1201, "Off", "3", System.currentTimeMillis() + 3600000);
        off.setActive(false);
        saved.add(shake);
        saved.add(daily);
        saved.add(off);
        Settings.SetTasks(saved);

        // Both boot and package replacement start the service, so two starts are queued and each
        // getNextStartedService call takes one.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        new PackageUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallGeneratorService.class.getName(), started.getComponent().getClassName());
        assertNotNull(shadowOf(app).getNextStartedService());

        // startCommand runs the start path. After it, only the active timed task 1200 is in the
        // service, the inactive 1201 and the shake task are not, and the service is registered as
        // a sensor listener.
        CallGeneratorService service = Robolectric.buildService(CallGeneratorService.class, started).create().startCommand(0, 1).get();
        CallGeneratorServiceAPI api = CallGeneratorServiceAPI.Stub.asInterface(service.onBind(started));
        assertTrue(api.isTaskExists(1200));
        assertFalse(api.isTaskExists(1201));
        assertFalse(api.isTaskExists(1));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).hasListener(service));
        // The service is destroyed by hand because this test built it outside openApp.
        service.onDestroy();
    }
}
