/*
 * Drives shake-to-call through a simulated accelerometer and checks when a shake schedules or
 * starts a fake call, and how the shake settings reach the service. armShake registers an
 * accelerometer, starts the service, points Settings.CallGeneratorServieAPI at the service's
 * endpoint and adds a SHAKE task for "Shaker", so each test begins with shake armed. Tests feed
 * bursts of samples through shake, then inspect the task list, started activities, toast and
 * vibrator. Settings is static state shared across tests, so tests set the fields they rely on
 * before shaking.
 */
package oz.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 14: shake to call, and the shake settings. */
public class ShakeTest extends AppTest {
    private SensorManager sensors;
    private Sensor accelerometer;
    private CallGeneratorService service;

    @Before
    public void armShake() throws Exception {
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before startService so it already exists when the service starts.
        shadowOf(sensors).addSensor(accelerometer);
        service = startService();
        Settings.CallGeneratorServieAPI = (CallGeneratorServiceAPI) get(service, "mServiceAPIEndpoint");
        // The SHAKE schedule's ordinal serves as the task id; callScheduled and cancelTask look
        // the task up by that same ordinal.
        ScheduleTask shake = task(CallSetupActivity.FixedSchedule.SHAKE.ordinal(), "Shaker", "1", System.currentTimeMillis());
        Settings.CallGeneratorServieAPI.addTask(new RemoteTask(shake));
    }

    /** Accelerometer samples that swing by the given force, the given milliseconds apart. */
    private void shake(int samples, float force, long pause) throws Exception {
        for (int i = 0; i < samples; i++) {
            // Alternating force and 0 on the x axis makes each later sample differ from the one
            // before by the full force, e.g. shake(4, 20, 0) sends 20, 0, 20, 0.
            float x = (i % 2 == 0) ? force : 0;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] { x, 0, 0 }).build());
            if (pause > 0) {
                // The pause is a real sleep, so the gaps the detector sees are real elapsed time.
                Thread.sleep(pause);
            }
        }
    }

    private boolean callScheduled() throws Exception {
        return Settings.CallGeneratorServieAPI.isTaskExists(CallSetupActivity.FixedSchedule.SHAKE.ordinal());
    }

    @Test
    public void shakeSchedulesCallAfterDelayWithNoteAndVibration() throws Exception {
        Settings.ShakeDelayBeforeCall = 3;
        Settings.ShakeOnScreenNotify = true;
        Settings.ShakeVibrate = true;
        // Taken before shaking, so the measured delay also covers the shake itself: six samples 10
        // ms apart add about 60 ms, keeping a 3 s delay inside 3000 to 4000 ms.
        long before = System.currentTimeMillis();
        shake(6, 20, 10);
        assertTrue(callScheduled());
        ScheduleTask due = ((UserTaskManager) get(service, "mTaskManager")).getFirstTask();
        long delay = due.getExecuteDate().getTime() - before;
        assertTrue(delay >= 3000 && delay < 4000);
        assertEquals(Settings.ShakeDetectedMessage, ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void shakeWithoutDelayRingsAtOnce() throws Exception {
        Settings.ShakeDelayBeforeCall = 0;
        shake(6, 20, 0);
        // Gives the immediate call time to start before the started-activity queue is read.
        Thread.sleep(400);
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(IncommingCallActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("Shaker", ((ScheduleTask) ring.getSerializableExtra("task")).getContactName());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void noCallWhileScreenOffFakeCallShowsOrShakeIsOff() throws Exception {
        // A nonzero delay makes a detected shake appear as a scheduled task rather than an
        // immediate ring.
        Settings.ShakeDelayBeforeCall = 5;
        // Three blocking cases in turn: screen not interactive, the incoming-call screen on top,
        // and the shake task cancelled.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        shake(6, 20, 0);
        assertFalse(callScheduled());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        setTopActivity(IncommingCallActivity.class);
        shake(6, 20, 0);
        assertFalse(callScheduled());

        setTopActivity(MainMenuActivity.class);
        Settings.CallGeneratorServieAPI.cancelTask(CallSetupActivity.FixedSchedule.SHAKE.ordinal());
        // Cancelling the SHAKE task is expected to unregister the service's sensor listener, so
        // the last burst reaches nobody.
        assertFalse(shadowOf(sensors).hasListener(service));
        shake(6, 20, 0);
        assertFalse(callScheduled());
    }

    @Test
    public void detectorNeedsSixQuickStrongChangesWithinTheWindow() throws Exception {
        Settings.ShakeDelayBeforeCall = 5;
        shake(6, 20, 250);
        assertFalse("too slow", callScheduled());
        // A single 0 sample puts the next burst's first change at its full force: 0 then 12 is a
        // change of 12.
        shake(1, 0, 0);
        // Changes of 12 stay under the force threshold here, while 20 passes it.
        shake(6, 12, 0);
        assertFalse("too weak", callScheduled());
        shake(5, 20, 0);
        // The 250 ms gap lets the five quick changes age out before the sixth arrives.
        Thread.sleep(250);
        shake(1, 0, 0);
        assertFalse("too few", callScheduled());
        // 150 ms gaps pass the per-sample limit that 250 ms broke, but six samples span about 750
        // ms, too long for the whole window.
        shake(6, 20, 150);
        assertFalse("too long in all", callScheduled());
        Thread.sleep(250);
        // After the wait, 20 then 20, 0, 20, 0, 20, 0 gives five quick changes of 20 that complete
        // the shake.
        shake(1, 20, 0);
        shake(6, 20, 0);
        assertTrue(callScheduled());
    }

    @Test
    public void shakeThresholdFollowsSensitivity() throws Exception {
        // Pairs of sensitivity and expected minimum force: higher sensitivity lowers the force
        // needed, 1 to 28, 50 to 16, 99 to 8.
        int[][] expected = { { 1, 28 }, { 50, 16 }, { 99, 8 } };
        for (int[] pair : expected) {
            Settings.ShakeSensitivity = pair[0];
            // SaveSettings is expected to update the service, whose mShakeMinForce is read back.
            Settings.SaveSettings();
            assertEquals(pair[1], get(service, "mShakeMinForce"));
        }
    }

    @Test
    public void shakeSettingsAreSavedAndPushedToTheService() throws Exception {
        ConfigShakeActivity config = Robolectric.buildActivity(ConfigShakeActivity.class).setup().get();
        SeekBar delay = (SeekBar) config.findViewById(R.id.seekBarDelayBeforeCall);
        delay.setProgress(7);
        // setProgress does not call onStopTrackingTouch, so the listener is invoked directly, as a
        // finger release would.
        shadowOf(delay).getOnSeekBarChangeListener().onStopTrackingTouch(delay);
        assertEquals("7 " + app.getString(R.string.shake_config_progress_units_val),
                ((TextView) config.findViewById(R.id.textViewDelayBeforeCallInfo)).getText().toString());
        // After the clicks on the labels, vibrate is expected on and on-screen notify off.
        config.findViewById(R.id.textViewShakeVibrate).performClick();
        config.findViewById(R.id.textViewShakeOSNInfo).performClick();
        SeekBar sensitivity = (SeekBar) config.findViewById(R.id.seekBarShakeSensitivity);
        sensitivity.setProgress(99);
        shadowOf(sensitivity).getOnSeekBarChangeListener().onStopTrackingTouch(sensitivity);

        assertTrue(((CheckBox) config.findViewById(R.id.checkBoxShakeVibrate)).isChecked());
        // Reloads Settings from the app, so the asserts check saved values rather than fields only
        // set in memory.
        Settings.Init(app);
        assertEquals(7, Settings.ShakeDelayBeforeCall);
        assertTrue(Settings.ShakeVibrate);
        assertFalse(Settings.ShakeOnScreenNotify);
        assertEquals(99, Settings.ShakeSensitivity);
        assertEquals(8, get(service, "mShakeMinForce"));
        assertNotNull(config);
    }
}
