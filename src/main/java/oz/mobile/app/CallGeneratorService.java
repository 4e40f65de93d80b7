/*
 * Runs a background service that schedules on-screen incoming calls and inserted SMS messages, and
 * starts a call when the device is shaken. Clients bind with an action equal to this class's name
 * and use the remote stub to add or cancel tasks, push shake settings and register listeners.
 * activate() must run before any stub method, because it builds the task manager, handler and
 * listener list; onBind and onStartCommand both call it. The shake task stays outside the task
 * manager: accelerometer readings go to onSensorChanged, and a detected shake adds a delayed copy
 * of that task. The manager hands due tasks to TaskHandler, which reports through
 * TaskHandlingReport to listeners and the wake lock.
 */
package oz.mobile.app;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallGeneratorService extends Service implements SensorEventListener {
	private UserTaskManager mTaskManager = null;
	private List<CallGeneratorServiceListener> mListeners = null;

	private SensorManager mSensorManager = null;
	private Sensor mAccelerationSensor = null;

	/**
	 * Start time in ms of the current run of strong readings; 0 means no run is in progress.
	 */
	private long mFirstDirectionChangeTime = 0;
	private int mDirectionChangeCount = 0;
	private long mLastDirectionChangeTime;
	/**
	 * Previous accelerometer reading; each new reading's force is the sum of its absolute per-axis
	 * differences from these values.
	 */
	private float lastX = 0;
	private float lastY = 0;
	private float lastZ = 0;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * When true, activate takes the wake lock and TaskHandled keeps it after each task instead of
	 * releasing it.
	 */
	private boolean mGenerateCallWhileScreenIsOff = false;
	/**
	 * Seconds since local midnight at which the last call screen was launched; 0 until the first
	 * launch.
	 */
	private int mLastCallTime = 0;
	private Toast mToastGeneral = null;
	NotificationManager mNotificationManager = null;
	/**
	 * Force threshold a reading must exceed to count toward a shake; calcShakeMinForce recomputes
	 * it from the sensitivity setting.
	 */
	private int mShakeMinForce = 16;

	private TaskHandlingReport mTaskHandlingReporter = null;
	private TaskHandler mTaskHandler = null;

	/**
	 * Template for shake-triggered calls; it is never added to the task manager itself, only
	 * copies of it are.
	 */
	private ScheduleTask mShakeTask = null;

	/**
	 * Only an intent whose action equals this class's name gets the stub and triggers activate;
	 * any other intent binds to null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		IBinder returnBinder = null;
		if (CallGeneratorService.class.getName().equals(intent.getAction())) {
			activate();
			returnBinder = mServiceAPIEndpoint;
		}
		return returnBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Posts a dismissable promotional notification whose tap opens a store page.
	 */
	private void displayNotification() {
		NotificationManager notificationManager;
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getGooglePlayURL("com.picmex.picme")));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		android.app.Notification.Builder notificationBuilder = new android.app.Notification.Builder(this)
				.setContentIntent(contentIntent)
				.setContentTitle("PicMe")
				.setContentText("Set your contact photo and ringtone at your friends' phones")
				.setTicker("Try our new app")
				.setOnlyAlertOnce(true)
				.setOngoing(false)
				.setSmallIcon(R.drawable.ic_picme_notify)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_picme_logo))
				.setAutoCancel(true);
		android.app.Notification notifyDetails = Notification.getNotification(notificationBuilder);

		// This id differs from NOTIFICATION_ID_SHAKE_DETECTED so the two notifications never replace
		// each other.
		notificationManager.notify(55555, notifyDetails);
	}

	private String getGooglePlayURL(String packageName) {
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}

	/**
	 * The promotion is shown once, guarded by a stored flag; any failure while reading or writing
	 * preferences is swallowed so activate still runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			PreferencesDatabase preferencesDB = new PreferencesDatabase(this, "picme");
			if(!preferencesDB.contains("tell_about_picme")) {
				displayNotification();
				preferencesDB.storeData("tell_about_picme", Boolean.TRUE);
			}
		} catch(Exception e) {
			//don't care
		}
		activate();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These methods run on binder threads, so every access to mListeners is synchronized on the
	 * list that activate created.
	 */
	private CallGeneratorServiceAPI.Stub mServiceAPIEndpoint = new CallGeneratorServiceAPI.Stub() {
		public void addListener(CallGeneratorServiceListener listener) throws RemoteException {
			synchronized (mListeners) {
				mListeners.add(listener);
			}
		}

		public void removeListener(CallGeneratorServiceListener listener) throws RemoteException {
			synchronized (mListeners) {
				mListeners.remove(listener);
			}
		}

		@Override
		public void addTask(TaskDetailsAPI taskParameters) throws RemoteException {
			// Shake parameters that are not nudging replace mShakeTask instead of entering the
			// manager, and sensors start only if that task is active.
			if (taskParameters.getID() == CallSetupActivity.FixedSchedule.SHAKE.ordinal() && !taskParameters.isNudging() ) {
				mShakeTask = RemoteTask.GenerateTask(taskParameters);
				if(mShakeTask.isActive())
					enableAllSensors();
			} else
				mTaskManager.addTask(RemoteTask.GenerateTask(taskParameters));
			// Takes the wake lock so the device stays awake until a task is handled; TaskHandled
			// releases it.
			keepServiceOn();
		}

		@Override
		public void updateSettings(SettingsAPI settings)
				throws RemoteException {

			// Settings fields are static, so these values are shared with every other reader of
			// Settings.
			Settings.ShakeDelayBeforeCall = settings
					.getShakeDelayBeforeCall();
			Settings.ShakeOnScreenNotify = settings
					.getOnScreenNotificationAfterShake();
			Settings.ShakeVibrate = settings.getVibrateAfterShake();
			Settings.ShakeSensitivity = settings.getShakeSensitivity();
			Settings.ShakeDetectedMessage = settings.getShakeDetectedMessage();
			// Recomputed before the sensors are switched, so the next reading uses the new
			// sensitivity.
			calcShakeMinForce();
			if (mShakeTask.isActive())
				enableAllSensors();
			else
				disableAllSensors();
		}

		@Override
		public void cancelTask(int id) throws RemoteException {
			if (id == CallSetupActivity.FixedSchedule.SHAKE.ordinal()) {
				mShakeTask.setActive(false);
				disableAllSensors();
			}
			mTaskManager.removeTask(id);
			// This id is the scheduled-call notification posted by showScheduleNotification.
			mNotificationManager.cancel(Constants.NOTIFICATION_ID_SHAKE_DETECTED);
			synchronized (mListeners) {
				try {
					// Iterates over a copy, so removing a failed listener lets the others still be
					// told.
					for (CallGeneratorServiceListener callGeneratorServiceListener : new ArrayList<CallGeneratorServiceListener>(mListeners)) {
						try {
							callGeneratorServiceListener.cancelTask(id);
						} catch (RemoteException e) {
							mListeners.remove(callGeneratorServiceListener);
						}
					}
				} catch (ConcurrentModificationException e) {
				}
			}
		}

		@Override
		public void clearAllListners() throws RemoteException {
			synchronized (mListeners) {
				mListeners.clear();
			}
		}

		@Override
		public void restoreDefaultSettings() throws RemoteException {
			cancelAllTasks();
			Settings.RestoreToDefault();
			calcShakeMinForce();
		}

		@Override
		public boolean isTaskExists(int id) throws RemoteException {
			return mTaskManager.getTask(id) != null;
		}

		@Override
		public void cancelAllTasks() throws RemoteException {
			// Clears only the manager; mShakeTask and the sensor registration are left as they
			// are.
			mTaskManager.removeAllTasks();
			synchronized (mListeners) {
				try {
					for (CallGeneratorServiceListener callGeneratorServiceListener : new ArrayList<CallGeneratorServiceListener>(mListeners)) {
						try {
							callGeneratorServiceListener.cancelAllTasks();
						} catch (RemoteException e) {
							mListeners.remove(callGeneratorServiceListener);
						}
					}
				} catch (ConcurrentModificationException e) {
				}
			}
		}
	};

	/**
	 * A shake needs at least 6 readings above the threshold, each under 200 ms after the previous
	 * one, all within 700 ms; calls must be more than 4 seconds apart.
	 */
	private static final int MIN_FORCE = 16;
	private static final int MIN_DIRECTION_CHANGE = 6;
	private static final int MAX_TOTAL_DURATION_OF_SHAKE = 700;
	private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 200;
	private static final int MIN_TIME_BETWEEN_CALLS = 4;

	private static final String TAG = "CallGeneratorService";

	public CallGeneratorService() {
		mShakeTask = new ScheduleTask();
		mShakeTask.setActive(false);
	}

	/**
	 * Uses seconds since midnight, so a smaller current value means midnight passed: last call at
	 * 86390 and now at 5 gives 10 + 5 = 15 seconds.
	 */
	private int getTimePassedFromLastCall() {
		int timePassed;
		int currentTime = getCurrentDayTimeInSeconds();
		if (mLastCallTime > currentTime)
			// Last call was on the previous day
			timePassed = (86400 - mLastCallTime)
					+ currentTime;
		else
			timePassed = currentTime - mLastCallTime;

		return timePassed;
	}

	/**
	 * The null check keeps a single partial wake lock; calling again while one is held does
	 * nothing.
	 */
	private void keepServiceOn() {
		if (mWakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
					"KeepServiceOn");
			mWakeLock.acquire();
		}
	}

	/**
	 * Set by the first activate(), so binding and starting set up once; onDestroy clears it so a
	 * service recreated in the same process sets up again.
	 */
	private static boolean IsActive = false;

	/**
	 * IsActive is static, so a second bind or start on a live service skips all setup and keeps
	 * the existing manager and listeners.
	 */
	private void activate() {
		if (!IsActive) {
			IsActive = true;
			Settings.Init(getApplicationContext());
			calcShakeMinForce();
			if (mGenerateCallWhileScreenIsOff)
				keepServiceOn();
			try {
				mNotificationManager = (NotificationManager) getApplicationContext()
						.getSystemService(NOTIFICATION_SERVICE);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			mTaskHandlingReporter = new TaskHandlingReport();
			mTaskHandler = new TaskHandler(mTaskHandlingReporter);
			mTaskManager = new UserTaskManager(mTaskHandler);
			// The saved shake task, found by the SHAKE ordinal, replaces the default template; the
			// loop then skips it by identity and schedules only the other active tasks.
			List<ScheduleTask> tasks = Settings.getTasks();

			if (tasks != null) {
				ScheduleTask shakeTask = Settings.FindTaskByID(CallSetupActivity.FixedSchedule.SHAKE
						.ordinal());
				if (shakeTask != null)
					mShakeTask = shakeTask;

				for (ScheduleTask scheduleTask : tasks) {
					if (scheduleTask.isActive() && scheduleTask != mShakeTask)
						mTaskManager.addTask(scheduleTask);
				}
			}

			if (mShakeTask.isActive()) {
				enableAllSensors();
			}

			// Created once per service object and kept across later activations.
			if (mListeners == null) {
				mListeners = new ArrayList<CallGeneratorServiceListener>();
			}
		}
	}

	/**
	 * The sensor manager and accelerometer are fetched lazily; readings arrive at the UI rate.
	 */
	private void enableAllSensors() {
		if (mSensorManager == null)
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (mAccelerationSensor == null)
			mAccelerationSensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, mAccelerationSensor,
				SensorManager.SENSOR_DELAY_UI);
	}

	private void disableAllSensors() {
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTaskManager != null)
			mTaskManager.close();
		// Unregisters before clearing IsActive, so a later activate on a new instance registers
		// from a clean state.
		disableAllSensors();
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		IsActive = false;

	}

	/**
	 * Returns 0 to 86399 in local time, for example 13:05:20 gives 46800 + 300 + 20 = 47120.
	 */
	private int getCurrentDayTimeInSeconds() {
		Time currentTime = new Time();
		currentTime.setToNow();

		int currentTimeInSeconds = 0;

		currentTimeInSeconds += currentTime.hour * 3600;
		currentTimeInSeconds += currentTime.minute * 60;
		currentTimeInSeconds += currentTime.second;
		return currentTimeInSeconds;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// A reading counts only when it exceeds mShakeMinForce; weaker readings neither count
			// nor reset the run.
			float force = Math.abs(x - lastX) + Math.abs(y - lastY)
					+ Math.abs(z - lastZ);
			lastX = x;
			lastY = y;
			lastZ = z;

			if (force > mShakeMinForce) {
				long currentTime = System.currentTimeMillis();
				// The first strong reading starts a run with a pause of 0, so it counts as the
				// first change.
				if (mFirstDirectionChangeTime == 0) {
					mFirstDirectionChangeTime = currentTime;
					mLastDirectionChangeTime = currentTime;
				}

				long pauseBetweenDirectionChange = 0;
				// Taking the absolute difference keeps the pause positive if the wall clock moves
				// backwards.
				if (currentTime > mLastDirectionChangeTime)
					pauseBetweenDirectionChange = currentTime - mLastDirectionChangeTime;
				else
					pauseBetweenDirectionChange = mLastDirectionChangeTime - currentTime;

				// Strong readings at 0, 100, 200, 300, 400 and 500 ms reach a count of 6 with a
				// total of 500 ms, which is a shake; a gap of 200 ms or more resets the run
				// instead.
				if (pauseBetweenDirectionChange < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {
					mLastDirectionChangeTime = currentTime;
					mDirectionChangeCount++;

					if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {

						long totalDuration = 0;
						if (currentTime > mFirstDirectionChangeTime)
							totalDuration = currentTime - mFirstDirectionChangeTime;
						else
							totalDuration = mFirstDirectionChangeTime - currentTime;

						if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {
							// Reset before scheduling, so the next shake needs six fresh readings.
							resetShakeParameters();
							if (mShakeTask.isActive() && !isDuringFakeCall()) {
								PowerManager powerManager = (PowerManager) getSystemService(
										Context.POWER_SERVICE);
								// A shake while the screen is off schedules nothing.
								if (powerManager.isScreenOn())
									generateCallAfterShake(Settings.ShakeDelayBeforeCall);
							}
						}
					}
				} else {
					resetShakeParameters();
				}
			}
		}
	}

	/**
	 * A positive delay first gives feedback (toast, vibration, notification); a zero delay
	 * schedules silently. The task is a copy whose execute date is now plus the delay, e.g. 5
	 * seconds gives now + 5000 ms.
	 */
	private void generateCallAfterShake(int timeInSeconds) {
		if (timeInSeconds > 0) {
			Context context = getApplicationContext();
			if (context != null) {
				if (Settings.ShakeOnScreenNotify) {

					mToastGeneral = Toast.makeText(context,
							Settings.ShakeDetectedMessage, Toast.LENGTH_SHORT);
					if (mToastGeneral != null)
						mToastGeneral.show();
				}
				if (Settings.ShakeVibrate) {
					Vibrator vibrator = (Vibrator) context.getSystemService(
							Context.VIBRATOR_SERVICE);
					if (vibrator != null) {
						vibrator.cancel();
						vibrator.vibrate(1000);
					}

				}
				showScheduleNotification(mShakeTask.getContactName(), timeInSeconds);
			}
		}
		ScheduleTask task = new ScheduleTask(mShakeTask);
		task.setExecuteDate(new Date(System.currentTimeMillis() + (timeInSeconds * 1000)));
		mTaskManager.addTask(task);
		keepServiceOn();
	}

	/**
	 * Clamps sensitivity to 1..99, then higher sensitivity lowers the threshold: 50 gives 8 + 8 =
	 * 16 and stays 16; 10 gives 14 + 8 = 22, which is over 16, so 22 * 1.25 truncates to 27; 99
	 * gives 0 + 8 = 8.
	 */
	private void calcShakeMinForce() {
		Settings.ShakeSensitivity = Math.min(99, Settings.ShakeSensitivity);
		Settings.ShakeSensitivity = Math.max(1, Settings.ShakeSensitivity);

		mShakeMinForce = (int) (MIN_FORCE * (1 - ((float) Settings.ShakeSensitivity) / 100.0f));

		mShakeMinForce += 8;
		if (mShakeMinForce > MIN_FORCE)
			mShakeMinForce *= 1.25f;
	}

	/**
	 * Builds "name, text, time" when a name is given, otherwise the backup text and time, with the
	 * time in 24-hour HH:mm:ss format, e.g. a 90 second delay at 10:00:00 shows 10:01:30.
	 */
	private String getNotificationContentText(String contactName,
	                                          int timeToTaskExectuionInSeconds) {
		StringBuilder ContentText = new StringBuilder(50);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
		Date calculatedTime = new Date(System.currentTimeMillis() + timeToTaskExectuionInSeconds * 1000);
		if (contactName != null && contactName.length() > 0) {
			ContentText.append(contactName);
			ContentText.append(" ");
			ContentText.append(getString(R.string.notification_content_text));
			ContentText.append(" ");
			ContentText.append(simpleDateFormat.format(calculatedTime));
		} else {
			ContentText
					.append(getString(R.string.notification_content_text_backup));
			ContentText.append(" ");
			ContentText.append(simpleDateFormat.format(calculatedTime));
		}
		return ContentText.toString();
	}

	/**
	 * Zeroing the last values means the next reading's force is measured against a zero vector.
	 */
	private void resetShakeParameters() {
		mFirstDirectionChangeTime = 0;
		mDirectionChangeCount = 0;
		mLastDirectionChangeTime = 0;
		lastX = 0;
		lastY = 0;
		lastZ = 0;
	}

	/**
	 * Checks the top activity of the most recent task; an empty list or any null along the way
	 * counts as not being in a call.
	 */
	private boolean isDuringFakeCall() {
		boolean bIsDuringFakeCall = false;
		List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(
				Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		try {
			String localClassName = runningTasks.get(0).topActivity
					.getClassName();
			if (localClassName.equals(CallActivity.class.getName())
					|| localClassName.equals(IncommingCallActivity.class.getName()))
				bIsDuringFakeCall = true;

		} catch (NullPointerException | IndexOutOfBoundsException e) {
		}

		return bIsDuringFakeCall;
	}

	/**
	 * Cancels the previous notification under the same id first, so only one scheduled-call
	 * notification shows at a time.
	 */
	private void showScheduleNotification(String contactName,
	                                      int timeToTaskExecutionInSeconds) {
		if (!Settings.CallNotification)
			return;

		mNotificationManager.cancel(Constants.NOTIFICATION_ID_SHAKE_DETECTED);
		android.app.Notification notification = new android.app.Notification(
				R.drawable.ic_stat_notify_general,
				getString(R.string.notification_tickertext),
				System.currentTimeMillis());
		notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

		notification.setLatestEventInfo(getApplicationContext(),
				getString(R.string.app_name),
				getNotificationContentText(contactName,
						timeToTaskExecutionInSeconds), null);

		mNotificationManager.notify(Constants.NOTIFICATION_ID_SHAKE_DETECTED, notification);

	}

	/**
	 * Called after each handled task, whether or not a call screen was launched.
	 */
	private class TaskHandlingReport implements ITaskHandlingReporter {

		@Override
		public void TaskHandled(ScheduleTask task) {
			if (mListeners != null) {
				synchronized (mListeners) {
					try {
						for (CallGeneratorServiceListener callGeneratorServiceListener : new ArrayList<CallGeneratorServiceListener>(mListeners)) {
							try {
								callGeneratorServiceListener.generatedCall();
							} catch (RemoteException e) {
								mListeners.remove(callGeneratorServiceListener);
							}
						}
					} catch (ConcurrentModificationException e) {
					}
				}
			}

			// release can throw if the lock is already released; the error is ignored and the
			// field cleared, so keepServiceOn takes a fresh lock next time.
			if (!mGenerateCallWhileScreenIsOff && mWakeLock != null) {
				try {
					mWakeLock.release();
				} catch (RuntimeException e) {
				}
				mWakeLock = null;
			}
		}
	}

	/**
	 * Maps task types to actions; any type other than the three listed does nothing and sends no
	 * report.
	 */
	private class TaskHandler implements ITaskHandler {
		private ITaskHandlingReporter mTaskHandlingReporter = null;

		public TaskHandler(ITaskHandlingReporter taskHandlingReporter) {
			setTaskHandlingReporter(taskHandlingReporter);
		}

		@Override
		public void HandleTask(ScheduleTask task) {
			switch (task.getType()) {
				case CALL: {
					generateCall(task);
					break;
				}
				case CALL_FROM_SHAKE: {
					generateCall(task);
					break;
				}
				case SMS: {
					sendFakeSMS(task);
					break;
				}
			}
		}

		public ITaskHandlingReporter getTaskHandlingReporter() {
			return mTaskHandlingReporter;
		}

		public void setTaskHandlingReporter(ITaskHandlingReporter mTaskHandlingReport) {
			this.mTaskHandlingReporter = mTaskHandlingReport;
		}

		/**
		 * The inserted message uses fixed address and body values rather than values taken from
		 * the task.
		 */
		private void sendFakeSMS(ScheduleTask task) {
			ContentValues values = new ContentValues();
			values.put("address", "0500000000");
			values.put("body", "the text of this message");
			values.put("date", System.currentTimeMillis());
			values.put("read", "false");

			getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
			// Reported as a call is, so the wake lock taken in addTask is released.
			mTaskHandlingReporter.TaskHandled(task);
		}

		/**
		 * A call launches only when no call screen is on top, more than 4 seconds have passed
		 * since the last one, and the phone is idle; otherwise the task is just reported.
		 */
		private void generateCall(ScheduleTask task) {
			String contactName = task.getContactName();
			String phoneNumber = task.getPhoneNumber();
			boolean nudge = false;
			boolean bGeneratedCallSource = task.getType() == ScheduleTask.Type.CALL_FROM_SHAKE;

			int timePassedFromLastCall = getTimePassedFromLastCall();

			if (!isDuringFakeCall()
					&& timePassedFromLastCall > MIN_TIME_BETWEEN_CALLS) {
				mNotificationManager.cancel(Constants.NOTIFICATION_ID_SHAKE_DETECTED);
				// Clear on screen notification
				if (mToastGeneral != null) {
					mToastGeneral.cancel();
					mToastGeneral = null;
				}
				TelephonyManager tm = (TelephonyManager) getSystemService(
						Context.TELEPHONY_SERVICE);
				if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

					Intent callintent = new Intent(getBaseContext(),
							IncommingCallActivity.class);
					Bundle extras = new Bundle();
					// Only non-shake tasks can nudge, and CALL_SOURCE is true for those same
					// scheduled tasks and false for shake calls.
					if (!bGeneratedCallSource && task.isNudge())
						nudge = true;
					extras.putString(CallParameters.CONTACT_NAME, contactName);
					extras.putString(CallParameters.PHONE_NUMBER, phoneNumber);
					extras.putBoolean(CallParameters.NUDGE, nudge);
					extras.putBoolean(CallParameters.CALL_SOURCE,
							bGeneratedCallSource ? false : true);
					callintent.putExtra(CallParameters.TASK, task);
					callintent.putExtras(extras);
					// Needed to start an activity from a service context.
					callintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplication().startActivity(callintent);
					// Updated only when a screen is actually launched, so skipped calls do not
					// reset the 4-second gap.
					mLastCallTime = getCurrentDayTimeInSeconds();
				}
			}
			// Reported even when no call was made, so listeners are told and the wake lock is
			// still released.
			mTaskHandlingReporter.TaskHandled(task);
		}
	}
}
