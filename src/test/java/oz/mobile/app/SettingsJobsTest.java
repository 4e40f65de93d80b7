/*
 * Drives the settings screens and related features through Robolectric: the log-calls flag, the
 * interface language switch and restart, the call-screen picture choosers and their automatic
 * chain, the editable screen texts, the about screen, the rate prompt and the service notice. Most
 * tests click views and then check two things: the static Settings fields and the
 * SharedPreferences entries behind them. Results between activities are passed by hand with
 * receiveResult, using the intent the caller started. installApk supplies a fake package file,
 * which the about and restore tests install before building AboutActivity. AppRate's counters live
 * in the "app_rate_prefs" preferences, which tests edit directly to reach each threshold.
 */
package oz.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import oz.mobile.common.AppRate;

/** Jobs 2 and 15 to 20 and 29: settings, screen choices, screen texts, about, the rate prompt, the notice. */
public class SettingsJobsTest extends AppTest {

    /**
     * The service is started first, then the main menu is built and its settings button clicked,
     * so each caller gets the menu already showing the settings tab.
     */
    private MainMenuActivity settingsTab() {
        startService();
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        main.findViewById(R.id.buttonSettings).performClick();
        return main;
    }


    /** The installed package holds the app's code as classes.dex, as Android's does; its time is the build time. */
    private void installApk(long buildTime) throws Exception {
        // Writes a temporary ZIP holding one empty "classes.dex" entry. The entry's timestamp
        // carries the wanted build time.
        File apk = File.createTempFile("app", ".apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        ZipEntry dex = new ZipEntry("classes.dex");
        dex.setTime(buildTime);
        zip.putNextEntry(dex);
        zip.closeEntry();
        zip.close();
        // Pointing the package's sourceDir at this file makes it the package that the app sees as
        // installed.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir =
                apk.getAbsolutePath();
    }

    /**
     * Reads a dialog's title through its Robolectric shadow, since AlertDialog offers no public
     * title getter.
     */
    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void logCallsRowAndBoxSaveTheFlag() {
        MainMenuActivity main = settingsTab();
        assertTrue(Settings.LogCall);
        // Clicking the row turns the default-on flag off and saves it under "log_call_info".
        // Clicking the checkbox then turns it back on.
        main.findViewById(R.id.relativeLayoutLogCall).performClick();
        assertFalse(Settings.LogCall);
        assertFalse(Settings.Preferences.getBoolean("log_call_info", true));
        main.findViewById(R.id.checkBoxLogCall).performClick();
        assertTrue(Settings.LogCall);
        assertTrue(Settings.Preferences.getBoolean("log_call_info", false));
    }

    @Test
    public void hebrewRestartsTheAppInHebrewAndTheCurrentLanguageChangesNothing() {
        MainMenuActivity main = settingsTab();
        main.findViewById(R.id.relativeLayoutUILanguage).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        SelectInterfaceLanguage english = Robolectric.buildActivity(SelectInterfaceLanguage.class, request).setup().get();
        // English is the current language here, so picking it changes nothing. The chooser
        // finishes with RESULT_CANCELED.
        english.findViewById(R.id.relativeLayoutEnglish).performClick();
        assertTrue(english.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(english).getResultCode());

        SelectInterfaceLanguage hebrew = Robolectric.buildActivity(SelectInterfaceLanguage.class, request).setup().get();
        hebrew.findViewById(R.id.relativeLayoutHebrew).performClick();
        // Hebrew returns RESULT_OK and has already saved the language code "iw" before the menu
        // hears back.
        assertEquals(Activity.RESULT_OK, shadowOf(hebrew).getResultCode());
        assertEquals("iw", Settings.Preferences.getString("ui_language", null));

        // The menu answers an OK result by finishing and starting a new MainMenuActivity. The
        // rebuilt menu must show its calls button in Hebrew.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), restart.getComponent().getClassName());
        MainMenuActivity restarted = Robolectric.buildActivity(MainMenuActivity.class, restart).setup().get();
        assertEquals("שיחות", text(restarted, R.id.buttonCalls));
    }

    @Test
    public void screenPicturesCycleAndOkSavesTheChoice() {
        ConfigCallScreenMenuActivity menu = Robolectric.buildActivity(ConfigCallScreenMenuActivity.class).setup().get();
        menu.findViewById(R.id.relativeLayoutIncomingCallScreen).performClick();
        Intent request = shadowOf(menu).getNextStartedActivityForResult().intent;
        ConfigCallScreenActivity config = Robolectric.buildActivity(ConfigCallScreenActivity.class, request).setup().get();
        ImageView sample = (ImageView) config.findViewById(R.id.imageViewScreenSample);
        // The incoming chooser opens on picture 1. Nine Next clicks wrap around to picture 0, so
        // the sequence cycles instead of stopping at an end.
        assertEquals(R.drawable.incoming_call_screen_1, shadowOf(sample.getDrawable()).getCreatedFromResId());
        for (int i = 0; i < 9; i++) {
            config.findViewById(R.id.buttonNext).performClick();
        }
        assertEquals(R.drawable.incoming_call_screen_0, shadowOf(sample.getDrawable()).getCreatedFromResId());
        // Two more steps go from picture 0 to picture 2. OK saves 2 as "incoming_screen_type".
        config.findViewById(R.id.buttonNext).performClick();
        config.findViewById(R.id.buttonNext).performClick();
        config.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(2, Settings.Preferences.getInt("incoming_screen_type", 0));

        menu.findViewById(R.id.relativeLayoutCallScreen).performClick();
        Intent callRequest = shadowOf(menu).getNextStartedActivityForResult().intent;
        ConfigCallScreenActivity callConfig = Robolectric.buildActivity(ConfigCallScreenActivity.class, callRequest).setup().get();
        // One Next click from the call chooser's first picture saves 1 as "call_screen_type". The
        // title names the call-screen category, not the incoming one.
        callConfig.findViewById(R.id.buttonNext).performClick();
        callConfig.findViewById(R.id.buttonOK).performClick();
        assertEquals(1, Settings.Preferences.getInt("call_screen_type", 0));
        assertEquals(app.getString(R.string.config_call_screen), text(callConfig, R.id.textViewCategoryTitle));
    }

    @Test
    public void autoModeRunsIncomingThenCallConfigThenCloses() {
        // The "auto_start_screen_config" extra makes the menu open the incoming-call chooser by
        // itself as soon as it is built.
        Intent auto = new Intent(app, ConfigCallScreenMenuActivity.class).putExtra("auto_start_screen_config", true);
        ActivityController<ConfigCallScreenMenuActivity> controller = Robolectric.buildActivity(ConfigCallScreenMenuActivity.class, auto).setup();
        Intent incoming = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(ConfigCallScreenActivity.SCREEN_TYPE_INCOMING_CALL, incoming.getIntExtra("screen_type", -1));
        // Turned while the incoming config shows: the chain goes on, and does not start again.
        ConfigCallScreenMenuActivity menu = controller.recreate().get();
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
        // Changing IncomingScreenType before the OK result comes in shows that the menu moves on
        // to the call chooser after the incoming one.
        Settings.IncomingScreenType = 3;
        shadowOf(menu).receiveResult(incoming, Activity.RESULT_OK, null);
        assertEquals(1, Settings.CallScreenType);
        Intent call = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(ConfigCallScreenActivity.SCREEN_TYPE_CALL, call.getIntExtra("screen_type", -1));
        assertFalse(menu.isFinishing());
        // Even a cancelled call chooser ends the chain, and the menu finishes.
        shadowOf(menu).receiveResult(call, Activity.RESULT_CANCELED, null);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void screenTextsAreSavedShownAndRestored() {
        ConfigScreenLanguageActivity texts = Robolectric.buildActivity(ConfigScreenLanguageActivity.class).setup().get();
        // The mute label starts from its default text "Mute". OK stores the edited text under
        // "sc_lng_mute" in "screen_lng_pref".
        assertEquals("Mute", ((EditText) texts.findViewById(R.id.editTextMute)).getText().toString());
        ((EditText) texts.findViewById(R.id.editTextMute)).setText("Silence");
        texts.findViewById(R.id.buttonOK).performClick();
        assertEquals("Silence", app.getSharedPreferences("screen_lng_pref", 0).getString("sc_lng_mute", null));

        Settings.CallScreenType = 0;
        // A CallActivity built for a task must show the saved text on its mute button, so the
        // stored text reaches the call screen.
        setTopActivity(CallActivity.class);
        ScheduleTask task = task(1000, "T", "1", System.currentTimeMillis());
        ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class,
                new Intent(app, CallActivity.class).putExtra("task", task)).setup();
        assertEquals("Silence", text(call.get(), R.id.textViewButtonMute));
        call.destroy();

        ConfigScreenLanguageActivity again = Robolectric.buildActivity(ConfigScreenLanguageActivity.class).setup().get();
        // The default button first asks for confirmation. Only the positive answer, once the main
        // looper has run, resets both the Settings field and the visible field to "Mute".
        again.findViewById(R.id.buttonDefault).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Mute", Settings.LNG_Mute);
        assertEquals("Mute", ((EditText) again.findViewById(R.id.editTextMute)).getText().toString());
    }

    @Test
    public void aboutShowsVersionAndOffersFeedbackRateAndRestore() throws Exception {
        Calendar built = new GregorianCalendar(2014, Calendar.MARCH, 5, 14, 7, 9);
        // The build time comes from the ZIP entry's time. ZIP stores times with two-second
        // resolution, so the entry set at second 9 reads back as 8 in the about text.
        installApk(built.getTimeInMillis());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String content = text(about, R.id.textViewAbout);
        assertTrue(content.contains("Call Me! 0.1.1\nMarch 5 2014 @ 14:7:8"));
        assertTrue(content.contains(app.getString(R.string.about_content)));

        about.findViewById(R.id.relativeLayoutFeedback).performClick();
        // Feedback wraps a mailto intent for the feedback address inside a chooser. The mail body
        // carries the version and device details.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + app.getString(R.string.about_feedback_email), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Version: 0.1.1"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device: "));

        about.findViewById(R.id.relativeLayoutRate).performClick();
        assertEquals("market://details?id=oz.mobile.app", shadowOf(about).getNextStartedActivity().getDataString());

        // With activity checking on, Robolectric finds no activity for these intents. Feedback and
        // rate then each fall back to showing their error toast.
        shadowOf(app).checkActivities(true);
        about.findViewById(R.id.relativeLayoutFeedback).performClick();
        assertEquals(app.getString(R.string.about_feedback_no_email_clients), ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.relativeLayoutRate).performClick();
        assertEquals(app.getString(R.string.about_rate_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreSettingsResetsEverySettingButKeepsTheCalls() throws Exception {
        // The about screen needs an installed package to build, so a package with the current time
        // is installed even though this test ignores the build time.
        installApk(System.currentTimeMillis());
        Settings.LogCall = false;
        Settings.IncomingScreenType = 4;
        Settings.UILanguage = "iw";
        Settings.LNG_Mute = "Silence";
        List<ScheduleTask> tasks = new ArrayList<ScheduleTask>();
        tasks.add(task(1000, "Kept", "1", System.currentTimeMillis()));
        // Every setting changed here is given a value other than its default and then saved, so
        // each assertion after the reload shows a real reset.
        Settings.mTasks = tasks;
        Settings.savePreferences();

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.relativeLayoutRestoreSettings).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Reloading from storage after the confirmed restore shows the defaults: logging on,
        // incoming screen 1, English and "Mute". The stored call is still there.
        Settings.Init(app);
        assertTrue(Settings.LogCall);
        assertEquals(1, Settings.IncomingScreenType);
        assertEquals("en", Settings.UILanguage);
        assertEquals("Mute", Settings.LNG_Mute);
        assertEquals("Kept", Settings.getTasks().get(0).getContactName());
    }

    @Test
    public void rateDialogShowsOnFourthLaunchADayAfterTheFirst() {
        startService();
        // Three launches within the first day only raise the stored launch count to 3.
        for (int launch = 1; launch <= 3; launch++) {
            Robolectric.buildActivity(MainMenuActivity.class).setup();
        }
        SharedPreferences rate = app.getSharedPreferences("app_rate_prefs", 0);
        assertEquals(3, rate.getLong("launch_count", 0));
        // The first-launch date is moved 25 hours back, 90,000,000 ms, just over a day. The fourth
        // launch then meets both thresholds and shows the rate dialog.
        rate.edit().putLong("first_launch_date", System.currentTimeMillis() - 25 * 3600000L).commit();
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.app_rate_title), title(dialog));
    }

    /**
     * Runs one AppRate launch that needs 1 day and 4 launches and is suppressed after a crash. It
     * returns the dialog shown, or null, after clearing earlier dialogs.
     */
    private AlertDialog launch(Activity activity) {
        ShadowAlertDialog.reset();
        new AppRate(activity).setMinDaysUntilPrompt(1).setMinLaunchesUntilPrompt(4).setShowIfAppHasCrashed(false).init();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateThresholdsCrashRuleAndAnswers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences rate = app.getSharedPreferences("app_rate_prefs", 0);
        long dayAgo = System.currentTimeMillis() - 25 * 3600000L;
        // Four launches reach the launch threshold, but all fall within the first day, so none
        // prompts.
        for (int i = 0; i < 4; i++) {
            assertNull("fourth launch within the first day", launch(activity));
        }
        rate.edit().putLong("launch_count", 2).putLong("first_launch_date", dayAgo).commit();
        // Count 2 plus this launch makes 3, one short of 4, even though a day has passed.
        assertNull("third launch after a day", launch(activity));

        AlertDialog later = launch(activity);
        // The neutral "later" answer resets the counter. The next launch shows nothing and leaves
        // the count at 1.
        later.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNull(launch(activity));
        assertEquals(1, rate.getLong("launch_count", 0));

        // Both thresholds are met again. The positive answer opens the store page and then stops
        // every later prompt.
        rate.edit().putLong("launch_count", 5).putLong("first_launch_date", dayAgo).commit();
        AlertDialog rateNow = launch(activity);
        rateNow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=oz.mobile.app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(launch(activity));

        // Clearing the preferences removes the earlier answer's state before the negative answer
        // is tested. That answer must also stop further prompts.
        rate.edit().clear().putLong("launch_count", 5).putLong("first_launch_date", dayAgo).commit();
        launch(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(launch(activity));

        rate.edit().clear().putLong("launch_count", 5).putLong("first_launch_date", dayAgo).commit();
        // The default uncaught-exception handler is called directly, as a crash would call it.
        // With crash showing turned off, the prompt then stays away even though both thresholds
        // are met.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        assertNull("after a crash", launch(activity));
    }

    @Test
    public void firstServiceStartPostsTheNoticeOnce() {
        Intent intent = new Intent(app, CallGeneratorService.class);
        // The service is created and started twice. Only the first start may post the notice, so
        // exactly one notification, id 55555, exists.
        Robolectric.buildService(CallGeneratorService.class, intent).create().startCommand(0, 1);
        Robolectric.buildService(CallGeneratorService.class, intent).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        assertNotNull(shadowOf(notifications).getNotification(55555));
    }
}
