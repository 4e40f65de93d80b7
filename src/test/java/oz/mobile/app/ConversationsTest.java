/*
 * Tests the call setup screen's conversation sounds, recorder, file picker, contact import,
 * ringtone and contact picture with Robolectric, using native graphics so bitmaps are really
 * encoded and decoded. Dialogs are driven through ShadowAlertDialog's latest dialog. A child
 * activity is run by taking its started intent, building that activity and feeding a result back
 * with receiveResult. Chosen conversations are a long bitmask whose bit i matches entry i of
 * Settings.ConversationNamesList: 16 built-in names, then custom files shown with a leading star
 * and without their last extension. Two small content providers give fixed contact and media
 * answers.
 */
package oz.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import oz.mobile.common.BitmapUtils;

/** Jobs 21 to 27: conversations, recording, files, contacts, ringtone and the contact picture. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationsTest extends AppTest {

    /**
     * Builds a setup screen without an intent, so no task is passed in.
     */
    private CallSetupActivity setup() {
        return Robolectric.buildActivity(CallSetupActivity.class).setup().get();
    }

    /**
     * The directory where custom conversation files live and where new ones are saved.
     */
    private static File conversations() {
        return Settings.GetConversationDirFile();
    }

    /**
     * Creates empty files in the conversation directory. Tests do this before building the setup
     * screen or call LoadCustomConversations afterwards, so the name list includes them.
     */
    private static void customFiles(String... names) throws Exception {
        for (String name : names) {
            new File(conversations(), name).createNewFile();
        }
    }

    /**
     * The most recently shown dialog, which after each step is the one under test.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * idle runs the main looper, so work posted by the click is done before the next assertion.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }


    /**
     * Reads the private mResultTask field through AppTest's get, giving the task as edited so far
     * without pressing OK.
     */
    private static ScheduleTask task(Activity setup) throws Exception {
        return (ScheduleTask) get(setup, "mResultTask");
    }

    /**
     * Presses OK and reads the task from the result intent, so the value reflects what OK writes,
     * not the working copy.
     */
    private static ScheduleTask okTask(CallSetupActivity setup) {
        setup.findViewById(R.id.buttonOK).performClick();
        return (ScheduleTask) shadowOf(setup).getResultIntent().getSerializableExtra("task");
    }

    /** Scrolls to and ticks the given rows of the open conversation list, then presses a button. */
    private static AlertDialog tick(CallSetupActivity setup, int button, int... rows) {
        // Each call opens a new conversation dialog, whose ticks start from the currently stored
        // choice.
        setup.findViewById(R.id.relativeLayoutCategoryConversationContent).performClick();
        AlertDialog list = dialog();
        for (int row : rows) {
            // setSelection plus idle scrolls the row into view before clicking, so far rows such
            // as 31 can be ticked.
            list.getListView().setSelection(row);
            idle();
            shadowOf(list).clickOnItem(row);
        }
        press(list, button);
        return list;
    }

    /** Answers the name dialog that follows a recording or a picked file. */
    private static void nameIt(String name) {
        // The name dialog's view is the EditText itself, so its text is set directly.
        AlertDialog ask = dialog();
        ((EditText) shadowOf(ask).getView()).setText(name);
        press(ask, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Writes a blank ARGB bitmap of the given size to a temporary PNG, used as a picked, captured
     * or contact picture.
     */
    private static File png(int width, int height) throws Exception {
        File file = File.createTempFile("picture", ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void conversationListPreviewsAndStoresTheChoice() throws Exception {
        customFiles("mine.3ga");
        CallSetupActivity setup = setup();
        // A task without conversations shows the conversation_none text.
        assertEquals(app.getString(R.string.conversation_none), text(setup, R.id.textViewConversationInfo));
        setup.findViewById(R.id.relativeLayoutCategoryConversationContent).performClick();
        AlertDialog list = dialog();
        ListView items = list.getListView();
        // 17 entries: the 16 built-ins and the one custom file, shown as *mine.
        assertEquals(17, items.getCount());
        assertEquals("Answer me", items.getItemAtPosition(0).toString());
        assertEquals("*mine", items.getItemAtPosition(16).toString());
        // Ticking an entry plays a preview. OK stops the preview and stores bit 2, and since that
        // is one entry its name is shown.
        shadowOf(list).clickOnItem(2);
        assertTrue(player().isPlaying());
        press(list, AlertDialog.BUTTON_POSITIVE);
        assertFalse(player().isPlaying());
        assertEquals(1L << 2, task(setup).getConversations());
        assertEquals("Breaking plates", text(setup, R.id.textViewConversationInfo));

        // Ticking entry 16 adds its bit: (1<<2)|(1<<16) = 4 + 65536 = 65540. With more than one
        // bit set the info line shows the multiple-selection text.
        tick(setup, AlertDialog.BUTTON_POSITIVE, 16);
        assertEquals((1L << 2) | (1L << 16), task(setup).getConversations());
        assertEquals(app.getString(R.string.multiple_conversation_sounds_selected), text(setup, R.id.textViewConversationInfo));
        // The negative button drops the change made to entry 2, so the stored mask stays 65540.
        tick(setup, AlertDialog.BUTTON_NEGATIVE, 2);
        assertEquals((1L << 2) | (1L << 16), task(setup).getConversations());
    }

    @Test
    public void sixteenthCustomConversationGetsItsOwnBit() throws Exception {
        // Sixteen custom files fill entries 16 to 31. The last one needs bit 31, and 1L<<31 =
        // 2147483648 still fits the long mask.
        for (int i = 0; i < 16; i++) {
            customFiles(String.format("c%02d.3ga", i));
        }
        CallSetupActivity setup = setup();
        tick(setup, AlertDialog.BUTTON_POSITIVE, 31);
        assertEquals(1L << 31, task(setup).getConversations());
        assertEquals(Settings.ConversationNamesList.get(31), text(setup, R.id.textViewConversationInfo));
        setup.findViewById(R.id.relativeLayoutCategoryConversationContent).performClick();
        // Reopening the dialog rebuilds the temporary tick array from the stored mask, so only
        // index 31 is ticked.
        boolean[] ticked = (boolean[]) get(setup, "mConversationSoundsBoolArrayTemp");
        assertTrue(ticked[31]);
        assertFalse(ticked[30] || ticked[0]);
    }

    @Test
    public void deleteRemovesOnlyTickedCustomFiles() throws Exception {
        customFiles("keep.3ga", "drop.3ga");
        CallSetupActivity setup = setup();
        // The index is looked up instead of fixed, since the place of *drop depends on the other
        // custom names.
        int drop = Settings.ConversationNamesList.indexOf("*drop");

        // Neutral deletes. With nothing ticked it shows the custom_conversations2 error. With a
        // built-in entry (0) ticked next to drop, it shows the other error and deletes nothing.
        tick(setup, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.error_need_to_choose_custom_conversations2_msg),
                shadowOf(dialog()).getMessage().toString());
        tick(setup, AlertDialog.BUTTON_NEUTRAL, 0, drop);
        assertEquals(app.getString(R.string.error_need_to_choose_custom_conversations_msg),
                shadowOf(dialog()).getMessage().toString());
        assertTrue(new File(conversations(), "drop.3ga").exists());

        // With only custom entries ticked, their files are deleted and the list is reloaded, back
        // to 17 names.
        tick(setup, AlertDialog.BUTTON_NEUTRAL, drop);
        assertFalse(new File(conversations(), "drop.3ga").exists());
        assertTrue(new File(conversations(), "keep.3ga").exists());
        assertEquals(17, Settings.ConversationNamesList.size());
        assertFalse(Settings.ConversationNamesList.contains("*drop"));
    }

    @Test
    public void deleteKeepsTheOtherChoicesOnTheirEntries() throws Exception {
        customFiles("Alpha.3ga", "Bravo.3ga", "Charlie.3ga", "Delta.3ga");
        CallSetupActivity setup = setup();
        int delta = Settings.ConversationNamesList.indexOf("*Delta");
        // Delta is stored as the choice first, so it starts ticked in the delete dialog. Clicking
        // it there unticks it, and only Alpha and Charlie are deleted, leaving 16 + 2 = 18
        // entries.
        tick(setup, AlertDialog.BUTTON_POSITIVE, delta);
        tick(setup, AlertDialog.BUTTON_NEUTRAL, delta,
                Settings.ConversationNamesList.indexOf("*Alpha"), Settings.ConversationNamesList.indexOf("*Charlie"));
        assertEquals(18, Settings.ConversationNamesList.size());
        // Delta's index shifts down after the deletions, and the stored bit moves with it, so the
        // choice still names *Delta.
        assertEquals(1L << Settings.ConversationNamesList.indexOf("*Delta"), task(setup).getConversations());
        assertEquals("*Delta", text(setup, R.id.textViewConversationInfo));
    }

    @Test
    public void internalRecorderRecordsPlaysAndSavesAsNamedConversation() throws Exception {
        CallSetupActivity setup = setup();
        // Item 0 of the record menu is the app's own recorder. Item 1, used in a later test, is
        // the system record action.
        setup.findViewById(R.id.relativeLayoutCategoryConversationRecord).performClick();
        shadowOf(dialog()).clickOnItem(0);
        Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
        AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, request).setup().get();

        recorder.findViewById(R.id.buttonRecord).performClick();
        assertEquals(app.getString(R.string.audio_recorder_status_recording), text(recorder, R.id.textViewStatus));
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.buttonStopRecord).getVisibility());
        // onInfo with max duration reached ends recording as a stop does: the status is cleared
        // and the play/save row replaces the record row.
        recorder.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals("", text(recorder, R.id.textViewStatus));
        assertEquals(View.GONE, recorder.findViewById(R.id.buttonStopRecord).getVisibility());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.linearLayoutButtons2).getVisibility());
        assertEquals(View.GONE, recorder.findViewById(R.id.linearLayoutButtons1).getVisibility());

        recorder.findViewById(R.id.buttonPlay).performClick();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.buttonStopPlaying).getVisibility());
        recorder.findViewById(R.id.buttonStopPlaying).performClick();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.buttonPlay).getVisibility());

        // Cancel asks for confirmation, and the positive answer discards the take and shows the
        // record button again.
        recorder.findViewById(R.id.buttonCancel).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.buttonRecord).getVisibility());
        assertEquals(View.GONE, recorder.findViewById(R.id.linearLayoutButtons2).getVisibility());

        recorder.findViewById(R.id.buttonRecord).performClick();
        recorder.findViewById(R.id.buttonStopRecord).performClick();
        // Save finishes with RESULT_OK. The test then creates DEFAULT_FILE_NAME in external
        // storage itself before delivering the result.
        recorder.findViewById(R.id.buttonSave).performClick();
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

        File recording = new File(Environment.getExternalStorageDirectory(), AudioRecorderActivity.DEFAULT_FILE_NAME);
        recording.createNewFile();
        // The result makes setup ask for a name. The recording is stored as Hello.3ga in the
        // conversation directory, the source file is removed and a toast confirms it.
        shadowOf(setup).receiveResult(request, Activity.RESULT_OK, null);
        nameIt("Hello");
        assertTrue(new File(conversations(), "Hello.3ga").exists());
        assertFalse(recording.exists());
        assertEquals("Saved as: Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recorderExitAsksWhileRecordingAndStopsItsTimer() {
        // Exit while recording asks first. The positive answer finishes with RESULT_CANCELED.
        ActivityController<AudioRecorderActivity> controller = Robolectric.buildActivity(AudioRecorderActivity.class).setup();
        AudioRecorderActivity recorder = controller.get();
        recorder.findViewById(R.id.buttonRecord).performClick();
        recorder.findViewById(R.id.buttonExit).performClick();
        assertFalse(recorder.isFinishing());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        controller.pause().stop().destroy();
        // After destroy the timer has been cancelled, and a cancelled java.util.Timer throws
        // IllegalStateException on schedule.
        assertThrows(IllegalStateException.class, () -> recorder.mTimerUpdateDuration.schedule(new TimerTask() {
            public void run() { }
        }, 0));
    }

    @Test
    public void externalRecorderAndTheThirtyTwoFileLimit() throws Exception {
        CallSetupActivity setup = setup();
        setup.findViewById(R.id.relativeLayoutCategoryConversationRecord).performClick();
        shadowOf(dialog()).clickOnItem(1);
        Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
        // Item 1 sends the platform's RECORD_SOUND_ACTION.
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, request.getAction());

        // 32 custom files reach the limit. Recording then shows the too-many error, and adding
        // from a file starts no activity.
        for (int i = 0; i < 32; i++) {
            customFiles("f" + i + ".3ga");
        }
        Settings.LoadCustomConversations();
        ShadowAlertDialog.reset();
        setup.findViewById(R.id.relativeLayoutCategoryConversationRecord).performClick();
        assertEquals(app.getString(R.string.error_too_many_custom_conversations_msg_box_msg),
                shadowOf(dialog()).getMessage().toString());
        setup.findViewById(R.id.relativeLayoutCategoryConversationAddFromFile).performClick();
        assertNull(shadowOf(setup).getNextStartedActivityForResult());
    }

    @Test
    public void fileExplorerBrowsesGoesUpAndPicksAFileThatIsCopied() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File music = new File(root, "music");
        music.mkdirs();
        new File(music, "song.mp3").createNewFile();
        new File(music, "notes.txt").createNewFile();
        // Inside music only song.mp3 is expected. The text file and the dot-prefixed file are left
        // out.
        new File(music, ".hidden.mp3").createNewFile();

        CallSetupActivity setup = setup();
        setup.findViewById(R.id.relativeLayoutCategoryConversationAddFromFile).performClick();
        Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
        FileExplore explorer = Robolectric.buildActivity(FileExplore.class, request).setup().get();
        ListView top = dialog().getListView();
        int musicRow = -1;
        for (int i = 0; i < top.getCount(); i++) {
            if (top.getItemAtPosition(i).toString().equals("music")) {
                musicRow = i;
            }
        }
        int topCount = top.getCount();
        shadowOf(dialog()).clickOnItem(musicRow);
        ListView inside = dialog().getListView();
        assertEquals(2, inside.getCount());
        // Inside a folder, row 0 is the up entry and files follow it.
        assertEquals(app.getString(R.string.file_explore_up_folder), inside.getItemAtPosition(0).toString());
        assertEquals("song.mp3", inside.getItemAtPosition(1).toString());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(topCount, dialog().getListView().getCount());
        // Going up returns to the storage root. A slash is appended to both sides so a path with
        // or without a trailing slash compares equal.
        assertEquals(root.getAbsolutePath() + "/", get(explorer, "path").toString() + "/");

        shadowOf(dialog()).clickOnItem(musicRow);
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(explorer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        // The picked file is handed back through the static FileExplore.SelectedFile, which is why
        // receiveResult gets a null intent.
        assertEquals(new File(music, "song.mp3").getAbsolutePath(), FileExplore.SelectedFile.getAbsolutePath());

        shadowOf(setup).receiveResult(request, Activity.RESULT_OK, null);
        nameIt("Song");
        assertTrue(new File(conversations(), "Song.3ga").exists());
        // The file is copied, not moved, so the source stays in music.
        assertTrue(new File(music, "song.mp3").exists());
    }

    @Test
    public void fileExplorerWithoutStorageShowsAnEmptyDialog() throws Exception {
        File notAFolder = File.createTempFile("storage", ".txt");
        // The storage directory is set under a regular file, so it cannot exist. The explorer
        // still shows a dialog, but it has no list.
        ShadowEnvironment.setExternalStorageDirectory(new File(notAFolder, "sdcard").toPath());
        Robolectric.buildActivity(FileExplore.class).setup();
        assertTrue(dialog().isShowing());
        assertNull(dialog().getListView());
    }

    @Test
    public void cancelledNameKeepsAPickedFileAndDropsARecording() throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), "clip.3ga");
        clip.createNewFile();
        CallSetupActivity setup = setup();
        setup.findViewById(R.id.relativeLayoutCategoryConversationAddFromFile).performClick();
        // SelectedFile is set directly, skipping the explorer, to feed this file to the name
        // dialog.
        FileExplore.SelectedFile = clip;
        shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Cancelling the name leaves a picked file where it was.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(clip.exists());

        setup.findViewById(R.id.relativeLayoutCategoryConversationRecord).performClick();
        shadowOf(dialog()).clickOnItem(0);
        File recording = new File(Environment.getExternalStorageDirectory(), AudioRecorderActivity.DEFAULT_FILE_NAME);
        recording.createNewFile();
        shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Cancelling the name for a recording deletes the recording and saves nothing, so the
        // conversation directory stays empty.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(recording.exists());
        assertEquals(0, conversations().list().length);
    }

    @Test
    public void conversationNameFallsBackWhenEmptyTakenOrInvalid() throws Exception {
        CallSetupActivity setup = setup();
        String dir = conversations().getAbsolutePath();
        // A free, valid name is kept. Otherwise the result is Conversation followed by the lowest
        // free three-digit number. An empty name gives Conversation000. Once Hello.3ga and
        // Conversation000.3ga exist, Hello gives Conversation001, and a name with slashes gives
        // Conversation001 too.
        assertEquals("Hello", setup.getValidConversationName("Hello", dir));
        assertEquals("Conversation000", setup.getValidConversationName("", dir));
        customFiles("Hello.3ga", "Conversation000.3ga");
        assertEquals("Conversation001", setup.getValidConversationName("Hello", dir));
        assertEquals("Conversation001", setup.getValidConversationName("no/such/dir", dir));
    }

    @Test
    public void customConversationsAreFilteredAndCappedAtThirtyTwo() throws Exception {
        // Four of these entries are expected to pass the filter. They are shown without their last
        // extension, so e.mp3.bak appears as *e.mp3, while d.txt and the folder named folder.mp3
        // are not listed.
        customFiles("a.3gp", "b.3ga", "c.mp3", "d.txt", ".mp3", "e.mp3.bak");
        new File(conversations(), "folder.mp3").mkdirs();
        Settings.LoadCustomConversations();
        assertEquals(20, Settings.ConversationNamesList.size());
        assertTrue(Settings.ConversationNamesList.contains("*e.mp3"));
        assertFalse(Settings.ConversationNamesList.contains("*d"));
        assertEquals(4, Settings.CustomConversationsList.size());
        // Forty more files exceed the cap. The custom list stops at 32, giving 16 + 32 = 48 names.
        for (int i = 0; i < 40; i++) {
            customFiles("x" + i + ".3ga");
        }
        Settings.LoadCustomConversations();
        assertEquals(32, Settings.CustomConversationsList.size());
        assertEquals(16 + 32, Settings.ConversationNamesList.size());
    }

    /** The contacts app's provider, with one contact who has a photo and two numbers. */
    public static class Contacts extends ContentProvider {
        /**
         * Each test sets the PHOTO_URI string this contact returns, and null means the contact has
         * no photo.
         */
        static String photo;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A phone query returns two numbers only when the first selection argument is contact
            // id 7. Any other query returns the one contact row, Grandma.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
                if ("7".equals(args[0])) {
                    phones.addRow(new Object[] { "054-1111111" });
                    phones.addRow(new Object[] { "054-2222222" });
                }
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.PHOTO_URI });
            contact.addRow(new Object[] { "7", "Grandma", 1, "3", photo });
            return contact;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The media provider, which Android asks to scan the camera's output file. */
    public static class Media extends Contacts {
        /**
         * Answers the scan call by returning the file's own file URI under EXTRA_STREAM.
         */
        @Override
        public android.os.Bundle call(String method, String file, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
            return out;
        }
    }

    @Test
    public void importContactFillsNameFirstNumberAndPhoto() throws Exception {
        Contacts.photo = Uri.fromFile(png(200, 200)).toString();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        CallSetupActivity setup = setup();
        setup.findViewById(R.id.relativeLayoutImportContact).performClick();
        Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
        // Import opens the system pick action, and the result names contact 7.
        assertEquals(Intent.ACTION_PICK, request.getAction());
        Intent grandma = new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
        shadowOf(setup).receiveResult(request, Activity.RESULT_OK, grandma);

        assertEquals("Grandma", ((EditText) setup.findViewById(R.id.editTextCallerName)).getText().toString());
        // Of Grandma's two numbers, only the first is filled in.
        assertEquals("054-1111111", ((EditText) setup.findViewById(R.id.editTextCallerPhoneNumber)).getText().toString());
        // The photo is copied into the app's contact_image.png, and the task points to it by file
        // URI.
        assertEquals(Uri.fromFile(app.getFileStreamPath("contact_image.png")).toString(), task(setup).getContactImageURI());
        assertNotNull(BitmapFactory.decodeFile(app.getFileStreamPath("contact_image.png").getPath()));

        Contacts.photo = null;
        shadowOf(setup).receiveResult(request, Activity.RESULT_OK, grandma);
        // Importing again without a photo must leave the task on OK without that stored image.
        assertFalse(okTask(setup).getContactImageURI().contains("contact_image.png"));
    }

    @Test
    public void backToDefaultPictureStaysClearedOnOk() throws Exception {
        CallSetupActivity setup = setup();
        setup.findViewById(R.id.imageViewContactImage).performClick();
        // Item 1 picks from the gallery. With a picture set, item 0 goes back to the default
        // picture, and OK keeps it cleared.
        shadowOf(dialog()).clickOnItem(1);
        Intent gallery = shadowOf(setup).getNextStartedActivityForResult().intent;
        shadowOf(setup).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(20, 20))));
        setup.findViewById(R.id.imageViewContactImage).performClick();
        shadowOf(dialog()).clickOnItem(0);
        assertNull(okTask(setup).getContactImageURI());
    }

    @Test
    public void ringtonePickerOpensOnTheCurrentOneAndStoresThePick() throws Exception {
        CallSetupActivity setup = setup();
        setup.findViewById(R.id.relativeLayoutSelectRingtone).performClick();
        Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.getAction());
        // The picker opens on the default ringtone for a new task and, on the next opening, on the
        // previous pick.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                request.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        Uri picked = Uri.parse("content://media/internal/audio/media/12");
        shadowOf(setup).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), task(setup).getRingtone());
        // The info line shows the picked ringtone's title as RingtoneManager reports it.
        assertEquals(RingtoneManager.getRingtone(app, picked).getTitle(app), text(setup, R.id.textViewSelectRingtoneInfo));

        setup.findViewById(R.id.relativeLayoutSelectRingtone).performClick();
        assertEquals(picked, shadowOf(setup).getNextStartedActivityForResult().intent
                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    }

    @Test
    public void contactPictureFromGalleryAndCameraIsStoredWithinTheLimitThenEdited() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        CallSetupActivity setup = setup();
        setup.findViewById(R.id.imageViewContactImage).performClick();
        // With no picture the menu has 2 items. Once a picture is set it has 4, and item 2 in that
        // menu is the camera.
        assertEquals(2, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(1);
        Intent gallery = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        shadowOf(setup).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(1200, 900))));
        File stored = app.getFileStreamPath("contact_image.png");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored.getPath(), size);
        // A 1200x900 gallery picture is stored at width 150 and height 900*150/1200 = 112.5,
        // truncated to 112.
        assertEquals(150, size.outWidth);
        assertEquals(112, size.outHeight);
        assertEquals(Uri.fromFile(stored).toString(), task(setup).getContactImageURI());

        setup.findViewById(R.id.imageViewContactImage).performClick();
        assertEquals(4, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(2);
        Intent camera = shadowOf(setup).getNextStartedActivityForResult().intent;
        // The camera request names its output file through EXTRA_OUTPUT, and the test places a
        // 60x90 PNG there.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        png(60, 90).renameTo(shot);
        shadowOf(setup).receiveResult(camera, Activity.RESULT_OK, null);
        // The camera's file is removed after import, and the 60x90 shot keeps its width of 60.
        assertFalse(shot.exists());
        BitmapFactory.decodeFile(stored.getPath(), size);
        assertEquals(60, size.outWidth);

        setup.findViewById(R.id.imageViewContactImage).performClick();
        shadowOf(dialog()).clickOnItem(1);
        Intent edit = shadowOf(setup).getNextStartedActivityForResult().intent;
        // Item 1 in the four-item menu opens EditImageActivity. Rotating 60x90 clockwise gives
        // 90x60, and the vertical flip keeps that size.
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
        editor.findViewById(R.id.imageViewRotateClockwise).performClick();
        editor.findViewById(R.id.imageViewFlipVertical).performClick();
        editor.findViewById(R.id.textViewOK).performClick();
        // The editor finishes asynchronously here, so the test polls up to 100 times, 20 ms apart,
        // for about 2 s.
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        BitmapFactory.decodeFile(stored.getPath(), size);
        assertEquals(90, size.outWidth);
        assertEquals(60, size.outHeight);
        shadowOf(setup).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(stored.getPath(), task(setup).getContactImageURI());

        setup.findViewById(R.id.imageViewContactImage).performClick();
        shadowOf(dialog()).clickOnItem(0);
        // Item 0 goes back to the default picture and clears the URI at once.
        assertNull(task(setup).getContactImageURI());
    }

    @Test
    public void bitmapSizeLimitAndTransforms() throws Exception {
        Uri big = Uri.fromFile(png(1000, 400));
        // From 1000x400 with a 1 MiB limit and 300 as the size argument, a width of 250 is
        // expected, which is 1000 divided by 4.
        Bitmap wide = BitmapUtils.loadImageWithMaxSize(app, big, 1024 * 1024, 300, 1);
        assertEquals(250, wide.getWidth());
        Bitmap small = BitmapUtils.loadImageWithMaxSize(app, big, 10 * 1024, 2000, 1);
        assertTrue(small.getWidth() * small.getHeight() * 4 <= 10 * 1024);
        // Under 10 KiB the width is 62, i.e. 1000/16 rounded down, with height 25: 62*25*4 = 6200
        // bytes. Dividing by 8 would need 125*50*4 = 25000 bytes, which is over the limit.
        assertEquals(62, small.getWidth());
        // A file that cannot be opened gives null, not an exception.
        assertNull(BitmapUtils.loadImageWithMaxSize(app, Uri.parse("file:///no/such.png"), 1024, 100, 1));

        Bitmap source = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        source.setPixel(0, 0, 0xFFFF0000);
        // Rotate with 90 turns the 3x2 source into a 2x3 bitmap, with the red top-left pixel at
        // (0,2).
        Bitmap turned = BitmapUtils.Rotate(source, 90);
        assertEquals(2, turned.getWidth());
        assertEquals(0xFFFF0000, turned.getPixel(0, 2));
        // A horizontal flip moves the red pixel to the right end of row 0, and a vertical flip
        // moves it to the bottom of column 0.
        assertEquals(0xFFFF0000, BitmapUtils.FlipHorizontal(source).getPixel(2, 0));
        assertEquals(0xFFFF0000, BitmapUtils.FlipVertical(source).getPixel(0, 1));
    }

    @Test
    public void rotateRightTurnsThePictureClockwise() throws Exception {
        Bitmap picture = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        picture.setPixel(0, 0, 0xFFFF0000);
        // The editor opens the picture stored at contact_image.png, so a 3x2 bitmap with a red
        // top-left pixel is saved there first.
        BitmapUtils.saveToFile(picture, app.getFileStreamPath("contact_image.png").getPath());
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class).setup().get();
        editor.findViewById(R.id.imageViewRotateClockwise).performClick();
        // The clockwise button moves the red corner of the 3x2 picture to (1,0) of the 2x3 result
        // held in mBitmapImage.
        assertEquals(0xFFFF0000, ((Bitmap) get(editor, "mBitmapImage")).getPixel(1, 0));
    }
}
