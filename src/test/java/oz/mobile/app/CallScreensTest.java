/*
 * Runs the incoming-call screen and the in-call screen under Robolectric for every layout type,
 * checking what the user sees, what rings, vibrates or plays, and what reaches the call log. ring
 * and talk set the screen type in Settings, make the screen the top activity and start it with the
 * task in its intent. The checks read views, the shadow vibrator, AudioPlayer's MediaPlayer and
 * the inserts recorded for CallLog.Calls.CONTENT_URI. Decline and back are checked against the
 * service's task manager, reached through the outer instance of the API object held in Settings,
 * to see the nudge and the move to the next day.
 */
package oz.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import oz.mobile.common.AudioPlayer;
import oz.mobile.hal.CameraUtils;

/** Jobs 8 to 12: the incoming-call screen, answer, decline, the in-call screen and its buttons. */
public class CallScreensTest extends AppTest {

    /**
     * The incoming type is saved to preferences as well as set. setup takes the activity through
     * create, start and resume, and makes it visible.
     */
    private ActivityController<IncommingCallActivity> ring(int type, ScheduleTask task) {
        Settings.IncomingScreenType = type;
        Settings.savePreferences();
        setTopActivity(IncommingCallActivity.class);
        // The task travels as the PARAM_TASK extra, and setTopActivity makes the activity manager
        // report this screen on top before it starts.
        Intent intent = new Intent(app, IncommingCallActivity.class).putExtra(IncommingCallActivity.PARAM_TASK, task);
        return Robolectric.buildActivity(IncommingCallActivity.class, intent).setup();
    }

    private ActivityController<CallActivity> talk(int type, ScheduleTask task) {
        Settings.CallScreenType = type;
        setTopActivity(CallActivity.class);
        // The in-call screen gets its task from the extra named "task", the same extra the answer
        // test expects the incoming screen to fill.
        Intent intent = new Intent(app, CallActivity.class).putExtra("task", task);
        return Robolectric.buildActivity(CallActivity.class, intent).setup();
    }


    private static int imageOf(ImageView view) {
        // Returns the resource ID the shown drawable was created from, so an image swap can be
        // compared with R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private List<ContentValues> callLog() {
        // Keeps only the inserts into the call log, in the order they were made, as their
        // ContentValues.
        return shadowOf(app.getContentResolver()).getInsertStatements().stream()
                .filter(s -> s.getUri().equals(CallLog.Calls.CONTENT_URI))
                .map(ShadowContentResolver.InsertStatement::getContentValues)
                .collect(java.util.stream.Collectors.toList());
    }

    private static void touch(View v, int action, float x, float y) {
        // The event carries only its action and coordinates; the down time, event time and meta
        // state are all zero.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void everyIncomingTypeShowsCallerAndRings() throws Exception {
        startService();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A view that only that type's layout holds.
        int[] marks = { R.id.imageViewAnswer, R.id.imageViewAnswer, R.id.imageViewArrow1, R.id.imageViewPhoneSelect,
                R.id.imageViewArrow1, R.id.textViewText, R.id.linearLayoutAnswer, R.id.linearLayoutAnswer,
                R.id.linearLayoutAnswer, R.id.linearLayoutAnswer };
        // Types 0 to 9 each get their own ID, name and number, so type 3, for example, rings as
        // "Caller 3" with number 053. marks[type] must exist in that type's layout, so a wrong
        // layout fails the first assertion.
        for (int type = 0; type < 10; type++) {
            ScheduleTask task = task(1000 + type, "Caller " + type, "05" + type, System.currentTimeMillis());
            // Even types vibrate and odd ones don't, so the vibrator check covers both cases.
            task.setVibrate(type % 2 == 0);
            ActivityController<IncommingCallActivity> controller = ring(type, task);
            IncommingCallActivity screen = controller.get();
            assertNotNull(screen.findViewById(marks[type]));
            assertEquals("Caller " + type, text(screen, R.id.textViewContactName));
            assertEquals("05" + type, text(screen, R.id.textViewContactPhoneNumber));
            assertEquals(Settings.LNG_CellphoneProvider, text(screen, R.id.textViewCellphoneProvider));
            assertTrue(IncommingCallActivity.IsRinging);
            assertEquals(type % 2 == 0, shadowOf(vibrator).isVibrating());
            // The task sets no ringtone, so the player is expected to use the device's default
            // ringtone URI.
            assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                    shadowOf(player()).getDataSource());
            // Back and destroy must clear IsRinging. Otherwise the next type would start with it
            // already set, which ringingAndAnswerGuardsActOnce shows keeps the vibrator off.
            screen.onBackPressed();
            controller.destroy();
            assertFalse(IncommingCallActivity.IsRinging);
        }
    }

    @Test
    public void incomingScreenUsesTaskRingtoneFlashAndAnimations() throws Exception {
        startService();
        // With a null name and number, the screen is expected to show the default_caller_name
        // string.
        ScheduleTask task = task(1000, null, null, System.currentTimeMillis());
        task.setRingtone("content://media/internal/audio/media/7");
        task.setFlash(true);
        IncommingCallActivity screen = ring(1, task).get();
        assertEquals(app.getString(R.string.default_caller_name), text(screen, R.id.textViewContactName));
        assertEquals(DataSource.toDataSource(app, Uri.parse(task.getRingtone())), shadowOf(player()).getDataSource());
        // Polls up to 75 times, 20 ms apart (about 1.5 s), without running the looper, until the
        // camera flash reports on.
        boolean flashed = false;
        for (int i = 0; i < 75 && !flashed; i++) {
            Thread.sleep(20);
            flashed = CameraUtils.IsFlashOn();
        }
        assertTrue(flashed);
        // After another 250 ms and an idle, the contact image must be one of the ring animation
        // frames from phone_ring_1 to phone_ring_5.
        Thread.sleep(250);
        idle();
        int frame = imageOf((ImageView) screen.findViewById(R.id.imageViewContactImage));
        assertTrue(frame >= R.drawable.phone_ring_1 && frame <= R.drawable.phone_ring_5);
        screen.onBackPressed();
        // Back must also turn the flash off.
        assertFalse(CameraUtils.IsFlashOn());
    }

    @Test
    public void answerOpensCallScreenOnEveryKindOfButton() {
        startService();
        ScheduleTask task = task(1000, "Ann", "1", System.currentTimeMillis());

        // Type 5 answers on a plain click of the answer layout.
        IncommingCallActivity tap = ring(5, task).get();
        tap.findViewById(R.id.linearLayoutAnswer).performClick();
        assertTrue(tap.isFinishing());

        IncommingCallActivity slide = ring(0, task).get();
        View answer = slide.findViewById(R.id.imageViewAnswer);
        // Type 0 answers once the answer image is dragged 100 px to the right while still pressed,
        // and no UP event is sent.
        touch(answer, MotionEvent.ACTION_DOWN, 10, 10);
        touch(answer, MotionEvent.ACTION_MOVE, 110, 10);
        assertTrue(slide.isFinishing());

        IncommingCallActivity galaxy = ring(2, task).get();
        View answer2 = galaxy.findViewById(R.id.imageViewAnswer);
        // Type 2 answers on release 190 px to the right of the touch point.
        touch(answer2, MotionEvent.ACTION_DOWN, 10, 10);
        touch(answer2, MotionEvent.ACTION_UP, 200, 10);
        assertTrue(galaxy.isFinishing());

        IncommingCallActivity ics = ring(3, task).get();
        View phone = ics.findViewById(R.id.imageViewPhoneSelect);
        // Type 3 answers after the phone image is dragged 250 px to the right and released there.
        touch(phone, MotionEvent.ACTION_DOWN, 200, 200);
        touch(phone, MotionEvent.ACTION_MOVE, 450, 200);
        touch(phone, MotionEvent.ACTION_UP, 450, 200);
        assertTrue(ics.isFinishing());

        // Each of the four screens must have started CallActivity with the task in its "task"
        // extra, and answering must leave the call log empty.
        for (IncommingCallActivity screen : new IncommingCallActivity[] { tap, slide, galaxy, ics }) {
            Intent call = shadowOf(screen).getNextStartedActivity();
            assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
            assertEquals("Ann", ((ScheduleTask) call.getSerializableExtra("task")).getContactName());
        }
        assertTrue(callLog().isEmpty());
    }

    @Test
    public void declineLogsMissedCallNudgesAndSwitchesOneShotOff() throws Exception {
        startService();
        ScheduleTask task = task(1500, "Nudger", "052", System.currentTimeMillis());
        // The nudge flag set here is what the test expects to turn a decline into a rescheduled
        // call.
        task.setNudge(true);
        java.util.List<ScheduleTask> saved = new java.util.ArrayList<ScheduleTask>();
        saved.add(new ScheduleTask(task));
        // A copy goes into Settings, so the stored task and the task in the intent are separate
        // objects.
        Settings.SetTasks(saved);
        Settings.LogCall = true;

        IncommingCallActivity screen = ring(9, task).get();
        // Ringing alone already switches the one-shot task off, both in memory and in the
        // tasks_pref entry for index 0, before any button is pressed.
        assertFalse(Settings.FindTaskByID(1500).isActive());
        assertFalse(app.getSharedPreferences("tasks_pref", 0).getBoolean("task_active_0", true));
        // before is read just ahead of the decline, so the nudge delay is measured from that
        // moment.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.linearLayoutIgnore).performClick();
        assertTrue(screen.isFinishing());
        // Declining starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());

        List<ContentValues> log = callLog();
        assertEquals(1, log.size());
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) log.get(0).getAsInteger(CallLog.Calls.TYPE));
        assertEquals("052", log.get(0).getAsString(CallLog.Calls.NUMBER));

        // The declined task must be back in the service, rescheduled as a nudge.
        assertTrue(Settings.CallGeneratorServieAPI.isTaskExists(1500));
        CallGeneratorService service = startServiceOf();
        ScheduleTask nudge = ((UserTaskManager) get(service, "mTaskManager")).getTask(1500);
        long delay = nudge.getExecuteDate().getTime() - before;
        // Accepts 29 to 31 seconds from the decline, a second of slack on either side of the
        // 30-second delay this test expects.
        assertTrue(delay >= 29000 && delay <= 31000);
        assertTrue(nudge.isNudging() && nudge.isNudge());
        // The rescheduled copy is both nudge and nudging, while the task object the test built no
        // longer has its nudge flag set.
        assertFalse(task.isNudge());
    }

    private CallGeneratorService startServiceOf() throws Exception {
        // The API object in Settings belongs to the service, and its this$0 field holds the
        // enclosing CallGeneratorService.
        return (CallGeneratorService) get(Settings.CallGeneratorServieAPI, "this$0");
    }

    @Test
    public void backHomeAndTimeoutCloseAndDailyCallMovesToTomorrow() throws Exception {
        startService();
        Settings.LogCall = false;
        // Due a minute ago and repeating daily, so leaving the screen with back must move it to
        // the next day.
        ScheduleTask daily = task(1600, "Daily", "1", System.currentTimeMillis() - 60000);
        daily.setRepeatEveryDay(true);
        IncommingCallActivity back = ring(0, daily).get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertTrue(Settings.CallGeneratorServieAPI.isTaskExists(1600));
        ScheduleTask tomorrow = ((UserTaskManager) get(startServiceOf(), "mTaskManager")).getTask(1600);
        // More than 23 hours ahead of now shows a move to tomorrow rather than a short nudge.
        assertTrue(tomorrow.getExecuteDate().getTime() > System.currentTimeMillis() + 23 * 3600000L);

        IncommingCallActivity home = ring(6, task(1601, "H", "2", System.currentTimeMillis())).get();
        // Type 6 is closed by the Home key, sent straight to onKeyDown.
        home.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertTrue(home.isFinishing());

        // MAX_RING_DURATION is cut to 100 so the 400 ms sleep outlasts it. finally puts 30000 back
        // so later tests ring at full length.
        setStatic(IncommingCallActivity.class, "MAX_RING_DURATION", 100);
        try {
            IncommingCallActivity timeout = ring(7, task(1602, "T", "3", System.currentTimeMillis())).get();
            Thread.sleep(400);
            idle();
            assertTrue(timeout.isFinishing());
            assertFalse(IncommingCallActivity.IsRinging);
        } finally {
            setStatic(IncommingCallActivity.class, "MAX_RING_DURATION", 30000);
        }
        // LogCall is false here, so back, home and timeout must each leave the call log empty.
        assertTrue(callLog().isEmpty());
    }

    @Test
    public void ringingAndAnswerGuardsActOnce() throws Exception {
        startService();
        Settings.LogCall = true;
        ScheduleTask task = task(1000, "G", "1", System.currentTimeMillis());
        task.setVibrate(true);
        // With IsRinging already set, the new screen must not vibrate, even though the task asks
        // for it.
        IncommingCallActivity.IsRinging = true;
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        IncommingCallActivity screen = ring(8, task).get();
        assertFalse(shadowOf(vibrator).isVibrating());

        // Answer, decline, answer: only the first press starts a screen, and the later presses
        // neither start another nor log a missed call, even with LogCall on.
        screen.findViewById(R.id.linearLayoutAnswer).performClick();
        screen.findViewById(R.id.linearLayoutIgnore).performClick();
        screen.findViewById(R.id.linearLayoutAnswer).performClick();
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(callLog().isEmpty());
    }

    @Test
    public void everyCallTypeShowsCallerDurationAndPlaysConversation() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // One view per call type, 0 to 6, that the test expects to find in that type's layout.
        int[] marks = { R.id.linearLayoutTopScreen, R.id.linearLayoutButtonsRow2, R.id.LinearLayoutMain100,
                R.id.LinearLayoutMain100, R.id.relativeLayoutButtonsRow2, R.id.linearLayoutMute, R.id.relativeLayoutMute };
        MediaPlayer previous = null;
        for (int type = 0; type < 7; type++) {
            ScheduleTask task = task(1000, "Talker " + type, "0" + type, System.currentTimeMillis());
            // Only bit 3 of the conversation mask is set.
            task.setConversations(1L << 3);
            ActivityController<CallActivity> controller = talk(type, task);
            CallActivity call = controller.get();
            assertNotNull(call.findViewById(marks[type]));
            assertEquals("Talker " + type, text(call, R.id.textViewContactName));
            assertTrue(player().isPlaying());
            // The last call's player is let go once the next sound plays.
            assertTrue(previous == null || shadowOf(previous).getState() == ShadowMediaPlayer.State.END);
            previous = player();
            // While a call plays the ringer is silent, and destroying the screen must restore the
            // normal mode set above.
            assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
            // Sleeping 350 ms and then idling gives the duration display time to show some text.
            Thread.sleep(350);
            idle();
            assertTrue(text(call, R.id.textViewDuration).length() > 0);
            call.onBackPressed();
            controller.destroy();
            assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
            assertFalse(player().isPlaying());
        }
    }

    @Test
    public void muteSpeakerEndAndProximity() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        Settings.LogCall = true;
        ScheduleTask task = task(1000, "Talker", "054", System.currentTimeMillis());
        // Mask 1 sets only bit 0.
        task.setConversations(1);
        ActivityController<CallActivity> controller = talk(5, task);
        CallActivity call = controller.get();
        ImageView mute = (ImageView) call.findViewById(R.id.imageViewMute);
        ImageView speaker = (ImageView) call.findViewById(R.id.imageViewSpeaker);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // Each button toggles: the first click shows the active image, and the second shows the
        // plain one again.
        call.findViewById(R.id.linearLayoutMute).performClick();
        assertEquals(R.drawable.call_6_mute_active, imageOf(mute));
        call.findViewById(R.id.linearLayoutMute).performClick();
        assertEquals(R.drawable.call_6_mute, imageOf(mute));
        call.findViewById(R.id.linearLayoutSpeaker).performClick();
        assertEquals(R.drawable.call_6_speaker_active, imageOf(speaker));
        assertTrue(audio.isSpeakerphoneOn());
        // Turning the speaker on also moves AudioPlayer to the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, AudioPlayer.getInstance(app).getSoundOutputType());
        call.findViewById(R.id.linearLayoutSpeaker).performClick();
        assertEquals(R.drawable.call_6_speaker, imageOf(speaker));
        assertFalse(audio.isSpeakerphoneOn());

        // A proximity value of 0 hides the call layout and dims the window to 0.01 brightness, and
        // a value of 5 shows it again.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0 }).build());
        assertEquals(View.INVISIBLE, call.findViewById(R.id.relativeLayoutCall).getVisibility());
        assertEquals(0.01f, call.getWindow().getAttributes().screenBrightness, 0.0001f);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 5 }).build());
        assertEquals(View.VISIBLE, call.findViewById(R.id.relativeLayoutCall).getVisibility());

        call.findViewById(R.id.relativeLayoutEndCall).performClick();
        assertTrue(call.isFinishing());
        // The controller takes the finished screen through pause, stop and destroy before the log
        // is read. One incoming call with the task's number is expected.
        controller.pause().stop().destroy();
        List<ContentValues> log = callLog();
        assertEquals(1, log.size());
        assertEquals(CallLog.Calls.INCOMING_TYPE, (int) log.get(0).getAsInteger(CallLog.Calls.TYPE));
        assertEquals("054", log.get(0).getAsString(CallLog.Calls.NUMBER));
    }

    @Test
    public void conversationPickedIsOneOfTheMaskBitsAndCustomPlaysItsFile() throws Exception {
        // Three empty .3ga files in the conversation directory become custom conversations once
        // LoadCustomConversations runs.
        File dir = Settings.GetConversationDirFile();
        for (String name : new String[] { "a.3ga", "b.3ga", "c.3ga" }) {
            new File(dir, name).createNewFile();
        }
        Settings.LoadCustomConversations();
        // Custom conversations follow the built-in SoundList entries in the mask, so bit first is
        // custom entry 0 and bit first + 2 is entry 2. Example: with 4 built-ins, the mask is 16 |
        // 64 = 80.
        int first = Settings.SoundList.length;
        ScheduleTask task = task(1000, "T", "1", System.currentTimeMillis());
        task.setConversations((1L << first) | (1L << (first + 2)));
        ActivityController<CallActivity> controller = talk(0, task);
        CallActivity call = controller.get();
        // Twelve picks make it likely that a pick outside the two set bits would be caught, and
        // each pick must also end the previous player.
        for (int i = 0; i < 12; i++) {
            MediaPlayer previous = player();
            call.startPlayingConversation();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(previous).getState());
            DataSource played = shadowOf(player()).getDataSource();
            assertTrue(played.equals(DataSource.toDataSource(app, Uri.parse(Settings.CustomConversationsList.get(0))))
                    || played.equals(DataSource.toDataSource(app, Uri.parse(Settings.CustomConversationsList.get(2)))));
        }
        controller.destroy();
    }

    @Test
    public void placeholderCallNumberFallsBackToName() {
        // A null number and the default_phone_number string both log the name as the number. A
        // real number is kept, and with neither name nor number the number is an empty string.
        CallActivity.InsertPlaceholderCall(app, app.getContentResolver(), 0, "Name", null, 1);
        CallActivity.InsertPlaceholderCall(app, app.getContentResolver(), 0, "Name",
                app.getString(R.string.default_phone_number), 1);
        CallActivity.InsertPlaceholderCall(app, app.getContentResolver(), 0, "Name", "0500", 1);
        CallActivity.InsertPlaceholderCall(app, app.getContentResolver(), 0, null, null, 1);
        List<ContentValues> log = callLog();
        assertEquals("Name", log.get(0).getAsString(CallLog.Calls.NUMBER));
        assertEquals("Name", log.get(1).getAsString(CallLog.Calls.NUMBER));
        assertEquals("0500", log.get(2).getAsString(CallLog.Calls.NUMBER));
        assertEquals("", log.get(3).getAsString(CallLog.Calls.NUMBER));
    }
}
