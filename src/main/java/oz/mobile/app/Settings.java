package oz.mobile.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import oz.mobile.common.AudioPlayer;
import oz.mobile.common.Languages;

public class Settings {
	
	// --------------- DECLARATIONS ---------------
	
	private final static String TAG = "Settings";
	
	/**
	 * Set by Init; loadPreferences and the language refresh use it to reach preferences and
	 * resources.
	 */
	public static Context AppContext = null;
	
	/**
	 * Stays null until assigned elsewhere; SaveSettings skips the service update while it is null.
	 */
	public static CallGeneratorServiceAPI CallGeneratorServieAPI = null;
	
	/**
	 * This initial value matches the default used when the counter key is absent.
	 */
	private static int LatestTaskID = 1000;
	
	// Shake options
	public static int ShakeDelayBeforeCall = 0;
	public static boolean ShakeOnScreenNotify = false;
	public static boolean ShakeVibrate = false;
	public static boolean CallNotification = false;
	public static int ShakeSensitivity = 0;
		
	// Incoming screen options
	public static boolean AutoIncomingScreen = false;
	
	public static int IncomingScreenType = 0;
	
	public static int CallScreenType = 0;
	
	// Log caller info
	public static boolean LogCall = false;
	
	// Interface language
	public static String UILanguage = null;
	
	// Is this first launch of the app?
	public static boolean AppFirstLaunch = false;
	
	// Translations
	public static String LNG_IncomingCall = null;
	public static String LNG_VoiceCall = null;
	public static String LNG_Hold = null;
	public static String LNG_AddCall = null;
	public static String LNG_Keypad = null;
	public static String LNG_EndCall = null;
	public static String LNG_Speaker = null;
	public static String LNG_Mute = null;
	public static String LNG_Bluetooth = null;
	public static String LNG_RejectCall = null;
	public static String LNG_AnswerCall = null;
	public static String LNG_TextCall = null;
	public static String LNG_IgnoreCall = null;
	public static String LNG_CellphoneProvider = null;
	
	// Strings
	public static String ShakeDetectedMessage = null;
	
	// Shared preferences of the whole application
	public static SharedPreferences Preferences = null;
	
	// Shared preferences of user defined screen text
	public static SharedPreferences ScreenLanguagePreferences = null;
	
	// Shared preferences of tasks
	public static SharedPreferences TasksPreferences = null;
	
	// Stores the names of the conversations that are seen in the spinner
	public static List<String> ConversationNamesList = null;
	
	// Stores the full path of the custom conversations
	public static List<String> CustomConversationsList = null;
	
	// Stores the resource IDs of the built-in conversations
	public static final int[] SoundList = 
	{
		R.raw.answer_me,
		R.raw.baby_crying,
		R.raw.breaking_plates,
		R.raw.dong_halo,
		R.raw.fart,
		R.raw.hitler_01,
		R.raw.kadafi_01,
		R.raw.nasrallah_01,
		R.raw.ovadia_yosef_01,
		R.raw.phone_ring,
		R.raw.terrorist,
		R.raw.wasssup,
		R.raw.dial_up,
		R.raw.invalid_number,
		R.raw.static_tone,
		R.raw.won_israely_lotory,
	};
	
	// Stores the tasks in a list
	public static List<ScheduleTask> mTasks = null;
	
	//---------------PUBLIC ROUTINES---------------
	
	public static boolean Init(Context context)
	{
		// This is never set to false, so Init always returns true.
		boolean result = true;
		
		// Save the application context
		AppContext = context;
		
		AudioPlayer.getInstance(AppContext);
		
		// loadPreferences does nothing while AppContext is null, so the context must be stored
		// before this call.
		loadPreferences();
		
		return result;
	}
	
	// Load the locally saved preferences
	public static void loadPreferences()
	{
		// Without a context nothing is loaded, and every field keeps its previous value.
		if(AppContext != null)
		{
			// Retrieve the shared preferences
			Preferences = PreferenceManager.getDefaultSharedPreferences(AppContext);
			
			// Load shake options from shared preferences
			ShakeDelayBeforeCall = Preferences.getInt(PREF_SHAKE_DELAY_BEFORE_CALL, 0);
			// The defaults used when a key is absent differ from the field initialisers: notify
			// true, sensitivity 49, incoming screen type 1.
			ShakeOnScreenNotify = Preferences.getBoolean(PREF_SHAKE_ON_SCREEN_NOTIFY, true);
			ShakeVibrate = Preferences.getBoolean(PREF_SHAKE_VIBRATE, false);
			CallNotification = Preferences.getBoolean(PREF_SHOW_CALL_NOTIFICATION, false);
			ShakeSensitivity = Preferences.getInt(PREF_SHAKE_SENSITIVITY, 49);
			
			// Load incoming screen options from shared preferences
			AutoIncomingScreen = Preferences.getBoolean(PREF_AUTO_INCOMING_SCREEN, false);
			IncomingScreenType = Preferences.getInt(PREF_INCOMING_SCREEN_TYPE, 1);
			CallScreenType = Preferences.getInt(PREF_CALL_SCREEN_TYPE, 0);
			
			// Check whether this is the first launch of the app
			AppFirstLaunch = Preferences.getBoolean(PREF_FIRST_APP_LAUNCH, true);
			
			// Should log call info?
			LogCall = Preferences.getBoolean(PREF_LOG_CALL_INFO, true);
			
			// Load the interface language from shared preferences
			UILanguage = Preferences.getString(PREF_UI_LANGUAGE, Languages.LANGUAGE_ENGLISH);
			
			// Get the latest Task ID
			LatestTaskID = Preferences.getInt(PREF_TASK_INFO_NEW_TASK_ID, 1000);
			
			// Refresh the language according to the language param:
			RefreshInterfaceLanguage();
			
			// Load the 'Shake' message, according to the application language when it was launched
			ShakeDetectedMessage = AppContext.getString(R.string.shake_detected);
			
			// Load user defined screen text
			ScreenLanguagePreferences = AppContext.getSharedPreferences(SHARED_PREF_SCREEN_LNG, 0);
			
			// Load the screens texts
			LNG_IncomingCall = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_INCOMING_CALL, 
					AppContext.getString(R.string.screen_language_incoming_call));
			// Texts the user has not customised default to resource strings. Those are read after
			// RefreshInterfaceLanguage above, so they come out in the chosen UI language; the
			// language must be loaded and applied before this block.
			LNG_VoiceCall = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_VOICE_CALL, 
					AppContext.getString(R.string.screen_language_voice_call));
			LNG_Hold = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_HOLD, 
					AppContext.getString(R.string.screen_language_hold));
			LNG_AddCall = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_ADD_CALL, 
					AppContext.getString(R.string.screen_language_add_call));
			LNG_Keypad = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_KEYPAD, 
					AppContext.getString(R.string.screen_language_keypad));
			LNG_EndCall = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_END_CALL,
					AppContext.getString(R.string.screen_language_end_call));
			LNG_Speaker = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_SPEAKER, 
					AppContext.getString(R.string.screen_language_speaker));
			LNG_Mute = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_MUTE, 
					AppContext.getString(R.string.screen_language_mute));
			LNG_Bluetooth = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_BLUETOOTH, 
					AppContext.getString(R.string.screen_language_bluetooth));
			LNG_RejectCall = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_REJECT_CALL, 
					AppContext.getString(R.string.screen_language_reject_call));
			LNG_AnswerCall = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_ANSWER_CALL, 
					AppContext.getString(R.string.screen_language_answer_call));
			LNG_TextCall = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_TEXT_CALL, 
					AppContext.getString(R.string.screen_language_text_call));
			LNG_IgnoreCall = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_IGNORE_CALL, 
					AppContext.getString(R.string.screen_language_ignore_call));
			LNG_CellphoneProvider = ScreenLanguagePreferences.getString(PREF_SCREEN_LNG_CELLPHONE_PROVIDER, 
					AppContext.getString(R.string.screen_language_mobile_operator));
			
			// Load the list of tasks from shared preferences
			LoadTasks();
			
			// Load the conversation names
			LoadCustomConversations();
		}
	}
	
	// Save the values to the local preferences
	public static void savePreferences()
	{
		if(Preferences == null)
		{
			// Load preferences in order to obtain them
			loadPreferences();
		}
		
		// Create the preferences editor
		SharedPreferences.Editor editor = Preferences.edit();
		
		// Store shake options in shared preferences
		editor.putInt(PREF_SHAKE_DELAY_BEFORE_CALL, ShakeDelayBeforeCall);
		editor.putBoolean(PREF_SHAKE_ON_SCREEN_NOTIFY, ShakeOnScreenNotify);
		editor.putBoolean(PREF_SHAKE_VIBRATE, ShakeVibrate);
		editor.putBoolean(PREF_SHOW_CALL_NOTIFICATION, CallNotification);
		editor.putInt(PREF_SHAKE_SENSITIVITY, ShakeSensitivity);
		
		// Store incoming screen options in shared preferences
		editor.putBoolean(PREF_AUTO_INCOMING_SCREEN, AutoIncomingScreen);
		editor.putInt(PREF_INCOMING_SCREEN_TYPE, IncomingScreenType);
		editor.putInt(PREF_CALL_SCREEN_TYPE, CallScreenType);
		
		// Store if this is still the first launch of the app
		editor.putBoolean(PREF_FIRST_APP_LAUNCH, AppFirstLaunch);
		
		// Store log call info
		editor.putBoolean(PREF_LOG_CALL_INFO, LogCall);
		
		// Store the interface language in shared preferences
		editor.putString(PREF_UI_LANGUAGE, UILanguage);
		
		// Store the latest task ID
		editor.putInt(PREF_TASK_INFO_NEW_TASK_ID, LatestTaskID);
		
		// The main file and the screen text file are committed separately, so one can succeed
		// while the other fails.
		editor.commit();
		
		// Store user defined screen text
		
		// Create the preferences editor
		editor = ScreenLanguagePreferences.edit();
				
		// Store the changed texts
		editor.putString(PREF_SCREEN_LNG_INCOMING_CALL, LNG_IncomingCall);
		editor.putString(PREF_SCREEN_LNG_VOICE_CALL, LNG_VoiceCall);
		editor.putString(PREF_SCREEN_LNG_HOLD, LNG_Hold);
		editor.putString(PREF_SCREEN_LNG_ADD_CALL, LNG_AddCall);
		editor.putString(PREF_SCREEN_LNG_KEYPAD, LNG_Keypad);
		editor.putString(PREF_SCREEN_LNG_END_CALL, LNG_EndCall);
		editor.putString(PREF_SCREEN_LNG_SPEAKER, LNG_Speaker);
		editor.putString(PREF_SCREEN_LNG_MUTE, LNG_Mute);
		editor.putString(PREF_SCREEN_LNG_BLUETOOTH, LNG_Bluetooth);
		editor.putString(PREF_SCREEN_LNG_REJECT_CALL, LNG_RejectCall);
		editor.putString(PREF_SCREEN_LNG_ANSWER_CALL, LNG_AnswerCall);
		editor.putString(PREF_SCREEN_LNG_TEXT_CALL, LNG_TextCall);
		editor.putString(PREF_SCREEN_LNG_IGNORE_CALL, LNG_IgnoreCall);
		editor.putString(PREF_SCREEN_LNG_CELLPHONE_PROVIDER, LNG_CellphoneProvider);
		
		editor.commit();
		
		// Save the shared preference list of tasks
		SaveTasks(TasksPreferences);
	}
	
	// Load shared preferences that contain the list of tasks
	private static void LoadTasks()
	{
		// Set the shared preference list of tasks in the 'Settings' class
		TasksPreferences = AppContext.getSharedPreferences(SHARED_PREF_TASKS, 0);
		
		// Get an instance of the shared preferences
		SharedPreferences preferences = TasksPreferences;
		
		// The list is rebuilt from scratch on every load. Only indices that have the five core
		// keys (type, date, nudge, ID, active) are loaded; a missing name or phone number is kept
		// as null. A skipped index leaves no gap in mTasks, and the next SaveTasks renumbers from 0.
		mTasks = new ArrayList<ScheduleTask>();
		
		// Retrieve the size of the tasks list
		int numberOfTasks = preferences.getInt(PREF_TASK_NUMBER_OF_TASKS, 0);
		
		// Go over the tasks list
		for(int taskIndex = 0; taskIndex < numberOfTasks; taskIndex++)
		{
			// Make sure all the fields are in shared preferences
			if(preferences.contains(PREF_TASK_TYPE + taskIndex) &&
					preferences.contains(PREF_TASK_DATE + taskIndex) &&
					preferences.contains(PREF_TASK_NUDGE + taskIndex) &&
					preferences.contains(PREF_TASK_ID + taskIndex) &&
					preferences.contains(PREF_TASK_ACTIVE + taskIndex))
			{	
				// Create a new task
				ScheduleTask task = new ScheduleTask();
				
				// Set the task properties
				task.setContactName(preferences.getString(PREF_TASK_CONTACT_NAME + taskIndex, null));
				task.setPhoneNumber(preferences.getString(PREF_TASK_PHONE_NUMBER + taskIndex, null));
				// Task type is stored as its enum ordinal, so reordering or inserting constants in
				// ScheduleTask.Type changes the meaning of saved tasks. An ordinal past the end of
				// values() throws ArrayIndexOutOfBoundsException.
				task.setTaskType(ScheduleTask.Type.values()[preferences.getInt(PREF_TASK_TYPE + taskIndex, 0)]);
				task.setExecuteDate(new Date(preferences.getLong(PREF_TASK_DATE + taskIndex, 0)));
				task.setNudge(preferences.getBoolean(PREF_TASK_NUDGE + taskIndex, false));
				task.setID(preferences.getInt(PREF_TASK_ID + taskIndex, 0));
				task.setActive(preferences.getBoolean(PREF_TASK_ACTIVE + taskIndex, true));
				// The keys from here on are not part of the contains() check, so when they are
				// absent the given defaults apply.
				task.setVibrate(preferences.getBoolean(PREF_TASK_VIBRATE + taskIndex, false));
				task.setFlash(preferences.getBoolean(PREF_TASK_FLASH + taskIndex, false));
				task.setRingtone(preferences.getString(PREF_TASK_RINGTONE + taskIndex, null));
				task.setConversations(preferences.getLong(PREF_TASK_CONVERSATION + taskIndex, 0));
				task.setContactImage(preferences.getString(PREF_TASK_CONTACT_IMAGE + taskIndex, null));
				task.setRepeatEveryDay(preferences.getBoolean(PREF_TASK_DAILY + taskIndex, false));
				task.setAsRead(preferences.getBoolean(PREF_TASK_SET_AS_READ + taskIndex, false));
				task.setAsSent(preferences.getBoolean(PREF_TASK_SET_AS_SENT + taskIndex, false));
				task.setSMSText(preferences.getString(PREF_TASK_SMS + taskIndex, null));
				
				// Add the task to the tasks list
				mTasks.add(task);
			}
		}
	}
	
	// Save the tasks list in the given shared preferences
	public static void SaveTasks(SharedPreferences preferences)
	{
		// Create a shared preferences editor and clear all the previous entries
		SharedPreferences.Editor editor = preferences.edit();
		// Clearing wipes the whole tasks file first, so it holds exactly indices 0..size-1. For
		// example, shrinking from 5 tasks to 3 removes every "_3" and "_4" key. The task ID
		// counter lives in the main preferences file and is not touched here.
		editor.clear();
		
		// Store the new task array
		for(int i = 0; i < mTasks.size(); i++)
		{
			// The key suffix is the list position, not the task ID: "task_id_2" holds the ID of
			// the third task in the list.
			ScheduleTask task = mTasks.get(i);
			
			editor.putString(PREF_TASK_CONTACT_NAME + i, task.getContactName());
			editor.putString(PREF_TASK_PHONE_NUMBER + i, task.getPhoneNumber());
			// Saved as an ordinal, to match the values() lookup in LoadTasks; keep both in step
			// when the enum changes.
			editor.putInt(PREF_TASK_TYPE + i, task.getType().ordinal());
			// getExecuteDate() must be non-null here because getTime() is called on it.
			editor.putLong(PREF_TASK_DATE + i, task.getExecuteDate().getTime());
			editor.putBoolean(PREF_TASK_NUDGE + i, task.isNudge());
			editor.putInt(PREF_TASK_ID + i, task.getID());
			editor.putBoolean(PREF_TASK_ACTIVE + i, task.isActive());
			editor.putBoolean(PREF_TASK_VIBRATE + i, task.getVibrate());
			editor.putBoolean(PREF_TASK_FLASH + i, task.getFlash());
			editor.putBoolean(PREF_TASK_DAILY + i, task.isRepeatedEveryDay());
			editor.putString(PREF_TASK_RINGTONE + i, task.getRingtone());
			editor.putLong(PREF_TASK_CONVERSATION + i, task.getConversations());
			editor.putString(PREF_TASK_CONTACT_IMAGE + i, task.getContactImageURI());
			editor.putBoolean(PREF_TASK_SET_AS_READ + i, task.isSetAsRead());
			editor.putBoolean(PREF_TASK_SET_AS_SENT + i, task.isSetAsSent());
			editor.putString(PREF_TASK_SMS + i, task.getSMSText());
		}
		
		// Save how many task entries there are
		editor.putInt(PREF_TASK_NUMBER_OF_TASKS, mTasks.size());
		
		// Commit the changes
		editor.commit();
	}
	
	// Save the given list of tasks
	public static void SetTasks(List<ScheduleTask> tasks)
	{
		// The caller's list is kept by reference, not copied. Later changes to it show up in
		// mTasks but are stored only on the next save.
		mTasks = tasks;
		
		SaveTasks(TasksPreferences);
	}
	
	public static List<ScheduleTask> getTasks()
	{
		// Returns the live list; changes made through it are persisted by the next SaveTasks.
		return mTasks;
	}
	
	public static void SetInterfaceLanguage(String language)
	{
		UILanguage = language;
		
		RefreshInterfaceLanguage();
	}
	
	// Returns the path directory of the conversations
	public static File GetConversationDirFile()
	{
		File rootDir = null;
		
		// The result is null when external storage is not mounted; callers must handle that.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == true)
	    {
	    	rootDir = Settings.AppContext.getExternalFilesDir(null);
	    }
		
		return rootDir;
	}
	
	// Refresh the user-defined conversations
	public static void LoadCustomConversations()
	{
		File rootDir = GetConversationDirFile();
		
		int numOfCustomConversations = 0;
		
		// The names list is cleared and reused, so anything holding the same list object sees the
		// new contents.
		if(ConversationNamesList != null)
		{
			ConversationNamesList.clear();
		}
		else
		{
			ConversationNamesList = new ArrayList<String>();
		}
		
		// Insert the built-in conversations
		for(int i = 0; i < SoundList.length; i++)
		{
			// Entry i of R.array.conversation_sounds names SoundList[i], so the two must stay in
			// the same order. The array needs at least SoundList.length entries, or the lookup
			// throws.
			ConversationNamesList.add(AppContext.getResources().getStringArray(R.array.conversation_sounds)[i]);
		}
		
		// Custom entries are appended after the built-in names in the same order as their paths.
		// Name index n, where n >= SoundList.length, therefore maps to CustomConversationsList[n -
		// SoundList.length]. This list is replaced rather than cleared, so older references keep
		// the previous paths.
		CustomConversationsList = new ArrayList<String>();
				
		if(rootDir != null)
		{
			// Get an array of the files in the root directory
			File[] customConversations = rootDir.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					// This matches anywhere in the name, not only at the end. "a.mp3.bak" is
					// accepted and becomes "a.mp3" after the four-character strip below.
					if(pathname.getName().contains(".3gp") ||
							pathname.getName().contains(".3ga") ||
							pathname.getName().contains(".mp3"))
					{
						return true;
					}
					
					return false;
				}
			});
			
			for(File file:customConversations)
			{
				// At most MAX_NUM_OF_CUSTOM_CONVERSATIONS (32) files are taken, in whatever order
				// listFiles returned them. Directories are skipped even if their names match.
				if(numOfCustomConversations < MAX_NUM_OF_CUSTOM_CONVERSATIONS && file.isFile())
				{
					String name = file.getName();
					
					// A name of four characters or fewer, such as ".mp3", would leave an empty
					// display name, so it is skipped.
					if(name.length() > 4)
					{
						// Drops the last four characters, assumed to be the extension: "ring.mp3"
						// becomes "ring".
						name = name.substring(0, name.length() - 4);
						
						CustomConversationsList.add(file.getAbsolutePath());
						
						// Add the name of the conversation to the list (the name remains without the path)
						Settings.ConversationNamesList.add("*" + name);
						
						numOfCustomConversations++;
					}
				}
			}
		}
	}
	
	// Find a task according to its ID
	public static ScheduleTask FindTaskByID(int ID)
	{
		ScheduleTask resultTask = null;
		
		for(ScheduleTask task:mTasks)
		{
			if(task.getID() == ID)
			{
				resultTask = task;
				
				break;
			}
		}
		
		return resultTask;
	}
	
	// Return the latest task ID
	public synchronized static int GetPreviousTaskID()
	{
		// This is the ID most recently returned by GetNewTaskID: with LatestTaskID at 1005 it
		// returns 1004.
		return (LatestTaskID - 1);
	}

	// Returns a new task ID
	public synchronized static int GetNewTaskID()
	{
		// Post-increment hands out the current value, then advances. On a fresh install the first
		// ID is 1000. The counter is persisted only by savePreferences, so IDs handed out before a
		// save can repeat after a reload.
		return LatestTaskID++;
	}
	
	// Restores the screen language to default
	public static void RestoreScreenLanguageToDefault()
	{		
		// Create the preferences editor
		SharedPreferences.Editor editor = ScreenLanguagePreferences.edit();
				
		// With the keys removed, the next load falls back to the resource strings of the current
		// UI locale.
		editor.clear();
				
		editor.commit();
		
		// Load the default values
		loadPreferences();
	}
	
	// Restores the shared preferences to default
	public static void RestoreToDefault()
	{
		// Create the preferences editor
		SharedPreferences.Editor editor = Preferences.edit();
		
		// Only the main preferences and the screen texts are cleared; the tasks file is kept, so
		// the task ID counter stored in this file is written back to go on past the kept IDs.
		editor.clear();
		editor.putInt(PREF_TASK_INFO_NEW_TASK_ID, LatestTaskID);
		
		editor.commit();
		
		// Restore the screen language
		RestoreScreenLanguageToDefault();
		
		// Load the default screen texts
		loadPreferences();
	}
	
	// Save the settings both locally and via IPC to the Service
	public static void SaveSettings()
	{
		//Save it locally
		savePreferences();
		
		// Save it in the Service
		try
		{
			// Save the modified preferences to the Service
    		sServiceSettings.setShakeDelayBeforeCall(ShakeDelayBeforeCall);
    		sServiceSettings.setOnScreenNotificationAfterShake(ShakeOnScreenNotify);
    		sServiceSettings.setVibrateAfterShake(ShakeVibrate);
    		sServiceSettings.setShakeSensitivity(ShakeSensitivity);
    		// This carries the message in the current UI language, as last loaded by
    		// RefreshInterfaceLanguage.
    		sServiceSettings.setShakeDetectedMessage(ShakeDetectedMessage);
    		
    		// The service copy is updated only while the API reference is set. Otherwise the
    		// values stay in the local stub until a later SaveSettings. A RemoteException leaves
    		// the local save already made in place.
    		if(CallGeneratorServieAPI != null)
    		{
    			CallGeneratorServieAPI.updateSettings(sServiceSettings);
    		}
    	}
		catch(RemoteException ex)
    	{
    		
    	}
	}
	
	// Refresh the language of the UI
	public static void RefreshInterfaceLanguage()
	{
		if(UILanguage == null)
		{
			// A missing language falls back to "en", which is written out on the next
			// savePreferences.
			UILanguage = Languages.LANGUAGE_ENGLISH;
		}
		
		// Locale.setDefault changes the default for the whole process, not just this class's
		// resources.
		Locale newLocale = new Locale(UILanguage);
		
		Locale.setDefault(newLocale);
		
		Configuration newConfig = new Configuration();
		
		newConfig.locale = newLocale;
		
		if(AppContext != null && AppContext.getResources() != null)
		{
			// Strings fetched after this call use the new locale, which is why the shake message
			// is reloaded here.
			AppContext.getResources().updateConfiguration(newConfig, AppContext.getResources().getDisplayMetrics());
			
			// Load the 'Shake' message, according to the application language when it was launched
			ShakeDetectedMessage = AppContext.getString(R.string.shake_detected);
		}
	}
	
	//---------------KEYS---------------
	
	// Shared preferences file name
	final private static String SHARED_PREF_TASKS = "tasks_pref";
	final private static String SHARED_PREF_SCREEN_LNG = "screen_lng_pref";
	
	// General preferences
	final private static String PREF_FIRST_APP_LAUNCH = "app_first_launch";
	final private static String PREF_UI_LANGUAGE = "ui_language";
	
	// Shake preferences
	final private static String PREF_SHAKE_DELAY_BEFORE_CALL = "shake_delay_before_call";
	final private static String PREF_SHAKE_ON_SCREEN_NOTIFY = "shake_on_screen_notify";
	final private static String PREF_SHAKE_VIBRATE = "shake_vibrate";
	final private static String PREF_SHOW_CALL_NOTIFICATION = "call_notification";
	final private static String PREF_SHAKE_SENSITIVITY = "shake_sensitivity";
	
	// Incoming/Call screen preferences
	final private static String PREF_AUTO_INCOMING_SCREEN = "auto_incoming_screen";
	final private static String PREF_INCOMING_SCREEN_TYPE = "incoming_screen_type";
	final private static String PREF_CALL_SCREEN_TYPE = "call_screen_type";
	
	// Tasks preferences
	final private static String PREF_TASK_INFO_NEW_TASK_ID = "task_info_task_id";
	final private static String PREF_TASK_NUMBER_OF_TASKS = "task_list_size";
	
	// Task preference prefix names
	final private static String PREF_TASK_CONTACT_NAME = "contact_name_";
	final private static String PREF_TASK_PHONE_NUMBER = "phone_number_";
	final private static String PREF_TASK_TYPE = "task_type_";
	final private static String PREF_TASK_DATE = "task_date_";
	final private static String PREF_TASK_NUDGE = "task_nudge_";
	final private static String PREF_TASK_ID = "task_id_";
	final private static String PREF_TASK_ACTIVE = "task_active_";
	final private static String PREF_TASK_VIBRATE = "task_vibrate_";
	final private static String PREF_TASK_FLASH = "task_flash_";
	final private static String PREF_TASK_DAILY = "task_daily_";
	final private static String PREF_TASK_RINGTONE = "task_ringtone_";
	final private static String PREF_TASK_CONVERSATION = "task_conversation_";
	final private static String PREF_TASK_CONTACT_IMAGE = "task_contact_image_";
	final private static String PREF_TASK_SET_AS_READ = "task_set_as_read_";
	final private static String PREF_TASK_SET_AS_SENT = "task_set_as_sent_";
	final private static String PREF_TASK_SMS = "task_set_sms_";
	
	// Log call info
	final private static String PREF_LOG_CALL_INFO = "log_call_info";
	
	// Screen text preferences
	final private static String PREF_SCREEN_LNG_INCOMING_CALL = "sc_lng_incoming_call";
	final private static String PREF_SCREEN_LNG_VOICE_CALL = "sc_lng_voice_call";
	final private static String PREF_SCREEN_LNG_HOLD = "sc_lng_hold";
	final private static String PREF_SCREEN_LNG_ADD_CALL = "sc_lng_add_call";
	final private static String PREF_SCREEN_LNG_KEYPAD = "sc_lng_keypad";
	final private static String PREF_SCREEN_LNG_END_CALL = "sc_lng_end_call";
	final private static String PREF_SCREEN_LNG_SPEAKER = "sc_lng_speaker";
	final private static String PREF_SCREEN_LNG_MUTE = "sc_lng_mute";
	final private static String PREF_SCREEN_LNG_BLUETOOTH = "sc_lng_bluetooth";
	final private static String PREF_SCREEN_LNG_REJECT_CALL = "sc_lng_reject_call";
	final private static String PREF_SCREEN_LNG_ANSWER_CALL = "sc_lng_answer_call";
	final private static String PREF_SCREEN_LNG_TEXT_CALL = "sc_lng_text_call";
	final private static String PREF_SCREEN_LNG_IGNORE_CALL = "sc_lng_ignore_call";
	final private static String PREF_SCREEN_LNG_CELLPHONE_PROVIDER = "sc_lng_cellphone_provider";
	
	// The directory that stores the conversation files
	final public static String CONVERSATION_DIR = "conversation";
	
	// The maximum number of custom conversations that a user may use
	final public static int MAX_NUM_OF_CUSTOM_CONVERSATIONS = 32;
	
	// Stub that implements the AIDL interface for activity-service communication
	private static SettingsAPI.Stub sServiceSettings = new SettingsAPI.Stub()
	{
		// These hold only what SaveSettings last pushed; before that they keep these initial
		// values. mNotificationAfterShake is never set by SaveSettings.
		private int mShakeDelayBeforeCall = 0;
		private boolean mOnScreenNotificationAfterShake = false;
		private boolean mVibrateAfterShake = false;
		private boolean mNotificationAfterShake = false;
		private int mShakeSensitivity = 0;
		private String mShakeDetectedMessage = null;
		
	    public void setShakeDelayBeforeCall(int delay) throws RemoteException
	    {
	    	mShakeDelayBeforeCall = delay;
	    }
	    
	    public int getShakeDelayBeforeCall() throws RemoteException
	    {
	    	return mShakeDelayBeforeCall;
	    }
	    
	    public void setOnScreenNotificationAfterShake(boolean show)
	    {
	    	mOnScreenNotificationAfterShake = show;
	    }
	    
	    public boolean getOnScreenNotificationAfterShake()
	    {
	    	return mOnScreenNotificationAfterShake;
	    }
	    
	    public void setVibrateAfterShake(boolean vibrate)
	    {
	    	mVibrateAfterShake = vibrate;
	    }
	    
	    public boolean getVibrateAfterShake()
	    {
	    	return mVibrateAfterShake;
	    }
	    
	    public void setNotificationAfterShake(boolean show) throws RemoteException
	    {
	    	mNotificationAfterShake = show;
	    }
	    
	    public boolean getNotificationAfterShake() throws RemoteException
	    {
	    	return mNotificationAfterShake;
	    }
	    
	    public void setShakeSensitivity(int value) throws RemoteException
	    {
	    	mShakeSensitivity = value;
	    }
	    
	    public int getShakeSensitivity() throws RemoteException
	    {
	    	return mShakeSensitivity;
	    }
	    
	    public void setShakeDetectedMessage(String msg) throws RemoteException
	    {
	    	mShakeDetectedMessage = msg;
	    }
	    
	    public String getShakeDetectedMessage() throws RemoteException
	    {
	    	return mShakeDetectedMessage;
	    }
	};
}
