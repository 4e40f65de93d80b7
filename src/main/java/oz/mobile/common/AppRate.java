/*
 * Counts app launches in SharedPreferences and shows a three-button rate dialog once two minimums
 * are met: a number of launches, and a number of days since the first counted launch. Callers set
 * the minimums through the chained setters, then call init once per launch. "Rate" or "never"
 * stops all later prompts, while "later" clears the count and the first-launch date. When crashes
 * should block the prompt, init installs a process-wide uncaught-exception handler. That handler
 * stores a crash flag and then passes the exception on to the handler that was there before.
 */
package oz.mobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import oz.mobile.app.R;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days. The
 * launch count, the date of the first counted launch, a "never" answer and a recorded crash are
 * kept in SharedPreferences.
 */
public class AppRate {
	private static final String PREFS_NAME = "app_rate_prefs";
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String PREF_FIRST_LAUNCH_DATE = "first_launch_date";
	private static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";
	private static final String PREF_APP_HAS_CRASHED = "app_has_crashed";
	private static final long MS_IN_DAY = 24L * 60 * 60 * 1000;
	/**
	 * Static, so the crash handler is installed once per process however many AppRate objects call
	 * init, and the tests reset it through reflection.
	 */
	private static boolean sRecordingCrashes = false;

	private final Activity mActivity;
	private final SharedPreferences mPreferences;
	/**
	 * Both minimums default to zero, so without the setters the very first init already shows the
	 * dialog.
	 */
	private long mMinDaysUntilPrompt = 0;
	private long mMinLaunchesUntilPrompt = 0;
	private boolean mShowIfAppHasCrashed = true;

	public AppRate(Activity activity) {
		mActivity = activity;
		mPreferences = activity.getSharedPreferences(PREFS_NAME, 0);
	}

	public AppRate setMinDaysUntilPrompt(long days) {
		mMinDaysUntilPrompt = days;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long launches) {
		mMinLaunchesUntilPrompt = launches;
		return this;
	}

	public AppRate setShowIfAppHasCrashed(boolean show) {
		mShowIfAppHasCrashed = show;
		return this;
	}

	/**
	 * Counts this launch and shows the prompt when both minimums are met. Without
	 * setShowIfAppHasCrashed(true), an uncaught exception is recorded so the prompt never follows a
	 * crash.
	 */
	public void init() {
		if (!mShowIfAppHasCrashed) {
			recordCrashes();
		}
		// Once the user has chosen rate or never, or a crash has been recorded while crashes block
		// the prompt, neither the count nor the date changes again.
		if (mPreferences.getBoolean(PREF_DONT_SHOW_AGAIN, false)
				|| (!mShowIfAppHasCrashed && mPreferences.getBoolean(PREF_APP_HAS_CRASHED, false))) {
			return;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		// Example: after setMinLaunchesUntilPrompt(5), the fifth init stores 5 and so passes the
		// launch test.
		long launchCount = mPreferences.getLong(PREF_LAUNCH_COUNT, 0) + 1;
		editor.putLong(PREF_LAUNCH_COUNT, launchCount);
		long firstLaunchDate = mPreferences.getLong(PREF_FIRST_LAUNCH_DATE, 0);
		// Zero means unset, and the first counted launch fixes where the day window starts.
		// Example: a first launch at time T with a 3-day minimum allows the prompt from T +
		// 259200000 ms.
		if (firstLaunchDate == 0) {
			firstLaunchDate = System.currentTimeMillis();
			editor.putLong(PREF_FIRST_LAUNCH_DATE, firstLaunchDate);
		}
		// commit writes synchronously, so the stored count is in place before the dialog can
		// appear and before any button handler edits the same preferences.
		editor.commit();
		if (launchCount >= mMinLaunchesUntilPrompt
				&& System.currentTimeMillis() >= firstLaunchDate + mMinDaysUntilPrompt * MS_IN_DAY) {
			showRateDialog();
		}
	}

	private void recordCrashes() {
		if (sRecordingCrashes) {
			return;
		}
		sRecordingCrashes = true;
		// The earlier handler is kept and called after the flag is written, so whatever handled
		// uncaught exceptions before still runs; if there was none, only the flag is written.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// commit is synchronous, so the flag is stored before the earlier handler takes
				// over the crash.
				mPreferences.edit().putBoolean(PREF_APP_HAS_CRASHED, true).commit();
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}

	private void showRateDialog() {
		new AlertDialog.Builder(mActivity)
			.setTitle(mActivity.getString(R.string.app_rate_title))
			.setMessage(mActivity.getString(R.string.app_rate_message))
			.setPositiveButton(mActivity.getString(R.string.app_rate_rate), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Choosing rate stops later prompts even when no app can open the market link
					// and the exception is swallowed.
					mPreferences.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
					try {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + mActivity.getPackageName())));
					} catch (ActivityNotFoundException e) {
					}
				}
			})
			.setNeutralButton(mActivity.getString(R.string.app_rate_later), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The count and the day limit start again from now.
					mPreferences.edit().remove(PREF_LAUNCH_COUNT).remove(PREF_FIRST_LAUNCH_DATE).commit();
				}
			})
			.setNegativeButton(mActivity.getString(R.string.app_rate_never), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mPreferences.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
				}
			})
			.create().show();
	}
}
