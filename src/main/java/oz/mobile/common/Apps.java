/*
 * Reports device and OS identifiers read from the Build constants, and metadata about the running
 * app obtained through its PackageManager. Nearly all helpers are static and independent of one
 * another; only LogInstalledApps uses the Context kept by an instance. The app-metadata helpers
 * take the caller's Context and a fallback string, and return that fallback when the package
 * lookup or the file read fails.
 */
package oz.mobile.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Apps {

	private static final String TAG = "Apps";
	Context mContext;
	
	public Apps(Context context){
		mContext = context;
	}
	
	public void LogInstalledApps() {

		PackageManager pm = mContext.getPackageManager();
		// GET_META_DATA asks the PackageManager to include each app's meta-data bundle in the
		// returned ApplicationInfo entries.
		List<ApplicationInfo> packs = pm.getInstalledApplications(PackageManager.GET_META_DATA);
	    for (ApplicationInfo packageInfo : packs) {
	    }
	}
	
	public static String GetDeviceManufacture() {
	    String manufacturer = null;
	    try {
	        manufacturer = Build.MANUFACTURER;
	    } catch (Exception e) {
	    }
	    return manufacturer;
	}

	public static String GetDeviceName() {
	    String modelName = null;
	    try {
	        modelName = Build.MODEL;
	    } catch (Exception e) {
	    }
	    return modelName;
	}
	
	public static String GetAndroidCodeName() {
	    String codeName = Build.VERSION.CODENAME;
	    return codeName;
	}
	public static String GetAndroidReleaseVersion() {
	    String releaseVersion = Build.VERSION.RELEASE;
	    return releaseVersion;
	}
	
	public static String GetAndroidVersionCode() {
	    String versionCode = Integer.toString(Build.VERSION.SDK_INT);
	 
	    return versionCode;
	}
	
	public static int GetAndroidVersionCodeNumber() {
	    int versionCode = 0;
	    try {
	        versionCode = Build.VERSION.SDK_INT;
	    } catch (Exception e) {
	    }
	    return versionCode;
	}

	public static String GetAndroidOSVersion(){
		// Joins codename, release string and API level with underscores; for example codename REL,
		// release 9 and level 28 give REL_9_28.
		return GetAndroidCodeName() + "_" + GetAndroidReleaseVersion() + "_" + GetAndroidVersionCode();
	}
	
	public static String GetApplicationTimeStamp(Context context, String defaultString){
		String str;
		 try {
			// Looks up this app by its own package name; a NameNotFoundException here makes the
			// method return defaultString.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			// sourceDir is the path of the installed APK, opened as a zip archive so the stored
			// times of its entries can be read.
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			// The modification time of the classes.dex entry, in epoch milliseconds, is the
			// timestamp this method formats.
			long time = ze.getTime();
			Calendar currentTime = new GregorianCalendar();
			String month;
			// English month names keep the month word the same on every device locale, while the
			// Calendar fields still follow the default time zone.
			DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
			String[] nameOfMonths = symbols.getMonths();
			currentTime.setTimeInMillis(time);
			month = nameOfMonths[currentTime.get(Calendar.MONTH)];
			// Produces month, day, year, then hour:minute:second with no zero padding, so 9:07:03
			// in the afternoon appears as 21:7:3.
			str = month + " " + currentTime.get(Calendar.DAY_OF_MONTH) + " "
					+ currentTime.get(Calendar.YEAR) + " @ "
					+ currentTime.get(Calendar.HOUR_OF_DAY) + ":"
					+ currentTime.get(Calendar.MINUTE) + ":"
					+ currentTime.get(Calendar.SECOND);
			zf.close();
		} catch (IOException e) {
			str = defaultString;
		} catch (NameNotFoundException e) {
			str = defaultString;
		}

		return str;
	}
	
	public static String GetApplicationVersion(Context context, String defaultString) {
		String str;
		try {
			str = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			str = defaultString;
		}
		return str;
	}

	public static String GetApplicationName(Context context, String defaultString) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (final NameNotFoundException e) {
		}
		// getApplicationLabel returns a CharSequence, cast to String here; when the lookup above
		// failed, ai stays null and defaultString is returned instead.
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : (defaultString));
		return applicationName;
	}
	
}
