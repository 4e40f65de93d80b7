/*
 * Base for the Robolectric tests of the app. Before each test it aligns the shadow clock, mounts
 * external storage, clears static fields of the service, the audio player, the rating prompt and
 * the screens, then runs Settings.Init again. Subclasses start CallGeneratorService through
 * startService, which registers its binder for bindService and records the service so stopServices
 * destroys it after the test. Reflection helpers reach private and static fields. The other
 * helpers choose the top activity, read text views, run the main looper and build tasks.
 */
package oz.mobile.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import android.media.MediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import oz.mobile.common.AppRate;
import oz.mobile.common.AudioPlayer;

/**
 * What Android does for the app and a test must do under Robolectric: the device clock, the
 * service's creation and binding, the top activity, mounted storage, and the app's static state
 * reset between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    /**
     * Every service built by startService is kept here and destroyed in order after each test.
     */
    private final List<CallGeneratorService> services = new ArrayList<CallGeneratorService>();

    @Before
    public void setUpHost() throws Exception {
        // Sets the shadow SystemClock to wall-clock time so it agrees with
        // System.currentTimeMillis, which the tests use for task dates.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setStatic(CallGeneratorService.class, "IsActive", false);
        setStatic(AudioPlayer.class, "sInstance", null);
        // With both the flag and the default handler cleared, AppRate installs its crash handler
        // afresh in each test instead of chaining onto a handler from an earlier test.
        setStatic(AppRate.class, "sRecordingCrashes", false);
        Thread.setDefaultUncaughtExceptionHandler(null);
        IncommingCallActivity.IsRinging = false;
        FileExplore.SelectedFile = null;
        // The service API, the preferences and the conversation list are nulled before Init so
        // that no value from an earlier test is left in them.
        Settings.CallGeneratorServieAPI = null;
        Settings.Preferences = null;
        Settings.ConversationNamesList = null;
        Settings.Init(app);
        // MainMenuActivity is the default top activity, and tests that open a screen set their
        // own.
        setTopActivity(MainMenuActivity.class);
        // Every sound plays for a second, whatever its source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The MediaPlayer that AudioPlayer plays through now. */
    protected static MediaPlayer player() throws Exception {
        // Reads the private mMediaPlayer field of the current AudioPlayer. The tests call this
        // again after each new sound, because the player they get back changes between sounds.
        return (MediaPlayer) get(AudioPlayer.getInstance(null), "mMediaPlayer");
    }

    /** A service's timer must not ring into the next test. */
    @After
    public void stopServices() {
        for (CallGeneratorService service : services) {
            service.onDestroy();
        }
    }

    /**
     * Static fields only, since the target passed to set is null. getDeclaredField finds a field
     * declared in that class, private ones included, but not inherited ones.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object get(Object target, String name) throws Exception {
        // The lookup uses the runtime class of target, which is how the tests reach both private
        // service fields and the this$0 field of the service's API object.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Creates CallGeneratorService and hands its binder to bindService, as Android does. */
    protected CallGeneratorService startService() {
        Intent intent = new Intent(CallGeneratorService.class.getName());
        intent.setClass(app, CallGeneratorService.class);
        // Only create runs, so onCreate is called but onStartCommand is not.
        CallGeneratorService service = Robolectric.buildService(CallGeneratorService.class, intent).create().get();
        services.add(service);
        // Registering the binder makes a later bindService for this component connect to this same
        // service object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CallGeneratorService.class), service.onBind(intent));
        return service;
    }

    /** Makes getRunningTasks(1) name this activity as the top one. */
    protected void setTopActivity(Class<? extends Activity> top) {
        // Replaces any earlier task list, so the last call decides which activity is reported on
        // top.
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.topActivity = new ComponentName(app, top);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(info));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        // Runs whatever is queued on the main looper and due. The tests pair it with Thread.sleep
        // to let timer-posted work reach the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ScheduleTask task(int id, String name, String number, long date) {
        // The date becomes the execute time, and every other field keeps ScheduleTask's default.
        ScheduleTask task = new ScheduleTask(new java.util.Date(date));
        task.setID(id);
        task.setContactName(name);
        task.setPhoneNumber(number);
        return task;
    }
}
