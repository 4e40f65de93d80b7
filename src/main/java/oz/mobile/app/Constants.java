package oz.mobile.app;

/**
 * All fields are compile-time constants, so their values are copied into the classes that read
 * them. Changing one means rebuilding those classes.
 */
public class Constants {
	
	public static final boolean DEBUG = false;

	
	/**
	 * Application Constants
	 */
	public static final String DEFAULT_APP_NAME = "Call Me!";
	public static final String DEFAULT_APP_VERSION = "0.1.1";
	public static final String DEFAULT_TIME_STAMP = "9/9/99";
	
	
	/**
	 * Notifications
	 */
	public static final int NOTIFICATION_ID_SHAKE_DETECTED = 1;
	
	
	/**
	 * Crash Handling
	 */
	public static final String CRASH_LOG_FILENAME = "crash.txt";
	public static final String CRASH_LOG_TMP_FILENAME = "crash_tmp.txt";
	
	
	/**
	 * Contact Image
	 */
	public static final String CONTACT_IMAGE_FILE_NAME = "contact_image.png";
	public static final String CONTACT_IMAGE_TMP_FILE_NAME = "contact_image_tmp.jpg";
	/**
	 * 96 * 1024 = 98304.
	 */
	public static final int MAX_CONTACT_IMAGE_SIZE = 96 * 1024;
	
	
	/**
	 * Rate Prompt Criteria
	 */
	// If true, a prompt will request that the user rate this app.
	public static final boolean RATING_PROMPT_TO_RATE_APP = true;
	public static final int RATING_LAUNCHES_UNTIL_PROMPT = 4; // Number of launches to show initial prompt.
	public static final int RATING_DAYS_UNTIL_PROMPT = 1; // Minimum number of days prior to initial prompt.
	
	
	/**
	 * Editions
	 */
	public static final boolean FREE_VERSION = true;
	
	
	/**
	 * Splash Screen
	 */
	public static final boolean SPLASH_SCREEN_ON = false;
	public static final boolean SPLASH_SCREEN_FULLSCREEN = false;
	public static final int SPLASH_SCREEN_DURATION = 2000;
	
}
