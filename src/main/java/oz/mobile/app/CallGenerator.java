/*
 * Launches the IncommingCallActivity screen with a contact name, number, nudge flag and task. It
 * does so only when neither that screen nor CallActivity is the top activity, more than four
 * seconds have passed since the last launch, and the phone is idle. If the first two checks pass,
 * any shake notification or toast is hidden even when a real call then blocks the launch. One
 * instance is created lazily and keeps its Context and the time of its last launch.
 */
package oz.mobile.app;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.List;

import oz.mobile.common.DayTime;

public class CallGenerator {
	private static final int MIN_TIME_BETWEEN_CALLS = 4; // min seconds between calls
	private static final String TAG = "CallGenerator";
	private static CallGenerator mInstance = null;
	private Context mContext;
	private int mLastCallTime = 0;
	NotificationManager mNotificationManager = null;
	private Toast mToastGeneral = null;
	
	private CallGenerator(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}		
	
	/**
	 * The outer null check avoids locking once the instance exists, and init re-checks under the
	 * lock so only one instance is built. The Context from the first caller is kept for every
	 * later call.
	 */
	public static CallGenerator getInstance(Context context) {
		if (mInstance == null) {
			init(context);
		}
		return mInstance;
	}
	
	private static synchronized void init(Context context) {
		if (mInstance == null) {
			mInstance = new CallGenerator(context);
		}		
	}	
	
	private boolean isDuringFakeCall() {
		boolean retVal = false;
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top running task is checked. A missing task or activity is caught and treated
		// as no fake call.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		try {
			String className = taskInfo.get(0).topActivity.getClassName();
			if (className.equals(CallActivity.class.getName()) ||
				className.equals(IncommingCallActivity.class.getName())) {
				retVal = true;
			}
		}
		catch (NullPointerException | IndexOutOfBoundsException e) {
		}
		
		return retVal;
	}	
		
	
	// Hide any notification that was shown before.
	private void hideOnScreenInformation() {
		mNotificationManager.cancel(Constants.NOTIFICATION_ID_SHAKE_DETECTED);
		if (mToastGeneral != null) {
			mToastGeneral.cancel();
			mToastGeneral = null;
		}
	}
	
	private boolean isDuringRealCall() {
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE ? false : true);		
	}

	public void generateCall(String contactName, String phoneNumber, boolean sourceIsShake, ScheduleTask task) {
		long timePassedFromLastCall = DayTime.CalculateTimeDiff(DayTime.GetCurrentDayTimeInSeconds(), mLastCallTime);
		// The gap must be more than MIN_TIME_BETWEEN_CALLS, so a difference of exactly 4 is still
		// rejected.
		if ((isDuringFakeCall() == false) && (timePassedFromLastCall > MIN_TIME_BETWEEN_CALLS)) {
			hideOnScreenInformation();
			
			if (isDuringRealCall() == false) {
				Intent callIntent = new Intent(mContext, IncommingCallActivity.class);
				Bundle params = new Bundle();
				// For a shake source, nudge is false and task.isNudge() is never evaluated.
				// CALL_SOURCE is true for any source other than a shake.
				boolean nudge = sourceIsShake == true ? false : task.isNudge();
				params.putString(CallParameters.CONTACT_NAME, contactName);
				params.putString(CallParameters.PHONE_NUMBER, phoneNumber);
				params.putBoolean(CallParameters.NUDGE, nudge);
				params.putBoolean(CallParameters.CALL_SOURCE, sourceIsShake == true ? false : true);
				callIntent.putExtra(CallParameters.TASK, task);
				callIntent.putExtras(params);
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    mContext.getApplicationContext().startActivity(callIntent);
			    
				// Updated only after a launch, so a call that was blocked by an active phone call
				// does not restart the gap.
				mLastCallTime = DayTime.GetCurrentDayTimeInSeconds();
			}					
		}
	}	
}
