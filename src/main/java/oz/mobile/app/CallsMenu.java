/*
 * Manages an Android screen section that lists scheduled fake-call tasks: it shows a new-call
 * button in the top view and one row per task in the middle view, and hands each task to the
 * call-generator service. `display` loads the task list from `Settings` and builds the rows.
 * Touch, long-click and toggle listeners then route to editing, deleting, scheduling or
 * cancelling. Each change goes to the remote service through `Settings.CallGeneratorServieAPI` and
 * is written back to `Settings`. Results from `CallSetupActivity` return through
 * `handleActivityResult`, which replaces or appends the task, rebuilds the rows and schedules it.
 */
package oz.mobile.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import oz.mobile.app.CallSetupActivity.FixedSchedule;
import oz.mobile.common.DayTime;

public class CallsMenu {
	public final static int REQUEST_CODE_ADD_CALL = 60;
	public final static int REQUEST_CODE_ADD_SMS = 70;
	private Activity mActivity = null;
	private View mTopView = null;
	private View mMidView = null;
	private View mBottomView = null;
	private boolean mVisible = false;
	private View mRelativeLayoutSetupNewCall = null;
	private Toast mToastScheduledCall = null;
	/**
	 * The task list comes from `Settings.getTasks` in `display` and stays null until then, so
	 * `onResume`, `scheduleActiveTasks` and the other list operations need `display` to have run
	 * first.
	 */
	private List<ScheduleTask> mTasks = null;
	/**
	 * Parallel to `mTasks`: `loadTasks` adds one entry per task in list order, so an index into
	 * `mTasks` also picks that task's row views here.
	 */
	private List<TaskView> mTaskViews = null;
	/**
	 * Shared by the touch listener and the long-click dialog. It is set when a long press opened
	 * the menu, so that the following ACTION_UP does not also open the editor.
	 */
	private boolean mIsLongClick=false;
	private View mLastFocusedView=null;
	
	/**
	 * Holds the two row parts that get the same background: the schedule area and the on/off
	 * toggle area.
	 */
	private class TaskView
	{
		private View mInfoView=null;
		private View mCallView=null;
		
		TaskView(View infoView,View callView)
		{
			setInfoView(infoView);
			setCallView(callView);
		}

		public View getInfoView() {
			return mInfoView;
		}

		public void setInfoView(View mInfoView) {
			this.mInfoView = mInfoView;
		}

		public View getCallView() {
			return mCallView;
		}

		public void setCallView(View callView) {
			this.mCallView = callView;
		}
	}
	
	public CallsMenu(Activity hostActivity, View topView, View midView,
			View bottomView) {
		super();
		this.mActivity = hostActivity;
		mTaskViews=new ArrayList<TaskView>();
		setTopView(topView);
		setMidView(midView);
		setBottomView(bottomView);
		setVisible(false);
	}

	private void loadGUI() {
		registerEvents();
	}

	private void registerEvents() {
		// The button opens `CallSetupActivity` with no task, which is the path for creating a new
		// call.
		mRelativeLayoutSetupNewCall
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setupNewCall(null);
					}
				});
	}

	@SuppressLint("InflateParams")
	public void display() {
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout parent = (LinearLayout) getTopView();

		setVisible(true);

		View custom = inflater.inflate(R.layout.schedule_call_upper_buttons,null);
		parent.addView(custom);
		mRelativeLayoutSetupNewCall = custom;

		mTasks=Settings.getTasks();
		loadTasks();
		
		loadGUI();
	}
	
	/**
	 * Makes sure the list holds one task for each of SHAKE, CALL_IN_20_SECONDS and
	 * CALL_IN_60_SECONDS, keyed by the enum ordinal as ID. Missing ones are appended at the end.
	 * Because each is looked up first, repeated calls from `loadTasks` add no duplicates.
	 */
	private void addPredefinedTasks()
	{
		ScheduleTask shakeTask=findTaskByID(CallSetupActivity.FixedSchedule.SHAKE.ordinal());
		ScheduleTask twentySecondsTask=findTaskByID(CallSetupActivity.FixedSchedule.CALL_IN_20_SECONDS.ordinal());
		ScheduleTask sixtySecondsTask=findTaskByID(CallSetupActivity.FixedSchedule.CALL_IN_60_SECONDS.ordinal());
		if(shakeTask==null)
		{
			shakeTask=new ScheduleTask();
			shakeTask.setID(CallSetupActivity.FixedSchedule.SHAKE.ordinal());
			mTasks.add(shakeTask);
		}
		if(twentySecondsTask==null)
		{
			twentySecondsTask=new ScheduleTask();
			twentySecondsTask.setID(CallSetupActivity.FixedSchedule.CALL_IN_20_SECONDS.ordinal());
			mTasks.add(twentySecondsTask);
		}
		if(sixtySecondsTask==null)
		{
			sixtySecondsTask=new ScheduleTask();
			sixtySecondsTask.setID(CallSetupActivity.FixedSchedule.CALL_IN_60_SECONDS.ordinal());
			mTasks.add(sixtySecondsTask);
		}
	}
	
	/**
	 * Sends every active task to the service again without a toast. Clock-time tasks whose date
	 * has passed are rolled forward by `scheduleATask`.
	 */
	public void scheduleActiveTasks()
	{
		for (ScheduleTask task : mTasks) {
			if(task.isActive())
			{
				scheduleATask(task,false);
			}
		}
	}

	@SuppressLint("InflateParams")
	private void loadTasks() {
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout parent = (LinearLayout) getMidView();
		parent.removeAllViews();
		mTaskViews.clear();
		addPredefinedTasks();
		for (ScheduleTask task : mTasks) 
		{
			View taskView = inflater.inflate(R.layout.call_task, null);
			// SHAKE has no meaningful execute date, so it is never expired. Every other
			// non-repeating task with a past date is switched off, e.g. a 20-second task fired
			// earlier.
			if(task.getID()!=CallSetupActivity.FixedSchedule.SHAKE.ordinal())
			{
				if(task.getExecuteDate().getTime()<System.currentTimeMillis() && 
					task.isRepeatedEveryDay()==false)
				{
					task.setActive(false);
				}
			}
			initTaskGUI(taskView,task);
			mTaskViews.add(
				new TaskView(taskView.findViewById(R.id.relativeLayoutScheduleCall)
				,taskView.findViewById(R.id.relativeLayoutCallToggle))
				);
			updateTaskDetails(taskView);
			parent.addView(taskView);
		}
		
		Settings.SaveSettings();
	}

	private void initTaskGUI(View taskView, ScheduleTask task) {
		// The tag goes on both the row root and the schedule area, so handlers given either view
		// can recover the task.
		taskView.setTag(task);
		taskView.findViewById(R.id.relativeLayoutScheduleCall).setTag(task);
		// IDs below the number of `FixedSchedule` values are the built-in tasks; only user tasks
		// at or above it get the edit/delete menu.
		if(task.getID()>=FixedSchedule.values().length)
		{
			taskView.findViewById(R.id.relativeLayoutScheduleCall).
				setOnLongClickListener(mTaskItemLongClick);
		}
		taskView.findViewById(R.id.relativeLayoutScheduleCall).
			setOnTouchListener(mRelativeLayoutScheduleCallOnTouchListener);
	}
	
	private OnTouchListener mRelativeLayoutScheduleCallOnTouchListener=
			new OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	if(event.getAction()==MotionEvent.ACTION_DOWN)
	        	{
	        		mLastFocusedView=v;
	        		mIsLongClick=false;
	        		setCallTaskBackground(v,true);
	        	}
	        	else if(event.getAction()==MotionEvent.ACTION_UP)
	        	{
	        		if(mIsLongClick==false)
	        		{
	        			editTask((ScheduleTask) v.getTag());
	        			mLastFocusedView=null;
	        			setCallTaskBackground(v,false);
	        		}
	        	}
	        	else if(event.getAction()==MotionEvent.ACTION_CANCEL)
	        	{
	        		if(mIsLongClick==false)
	        		{
	        			setCallTaskBackground(v,false);
	        			mLastFocusedView=null;
	        		}
	        	}
	        	
	            //return false so that the click event is also triggered
	            v.performClick();
	            return false;
	        }

	    };
	    
	/**
	 * Selecting paints only the schedule area. Clearing paints both row parts: default for
	 * built-in tasks, otherwise light or dark by the task's time of day. For example, 07:00 gets
	 * the light background and 22:00 gets the dark one.
	 */
	private void setCallTaskBackground(View v,boolean isSelected)
	{
		if(isSelected==true)
		{
			v.findViewById(R.id.relativeLayoutScheduleCall).
				setBackgroundResource(R.drawable.call_item_background_selected);
		}
		else
		{
			ScheduleTask task = (ScheduleTask) v.getTag();
			if(task!=null)
			{
				// Finds the row by the first task with this ID. This works only while `mTaskViews`
				// is built in the same order as `mTasks`.
				int location=mTasks.indexOf(findTaskByID(task.getID()));
				if(task.getID()<FixedSchedule.values().length)
				{
					mTaskViews.get(location).getInfoView().setBackgroundResource(R.drawable.call_item_background_default);
					mTaskViews.get(location).getCallView().setBackgroundResource(R.drawable.call_item_background_default);
				}
				// daytime tasks (between 6:00 and 18:00) get the light background
				else if((DayTime.GetDayOffset(task.getExecuteDate()) >= 21600000L && DayTime
						.GetDayOffset(task.getExecuteDate()) <= 64800000L))
				{
					mTaskViews.get(location).getInfoView().setBackgroundResource(R.drawable.call_item_background);
					mTaskViews.get(location).getCallView().setBackgroundResource(R.drawable.call_item_background);
				}
				else
				{
					mTaskViews.get(location).getInfoView().setBackgroundResource(R.drawable.call_item_background_dark);
					mTaskViews.get(location).getCallView().setBackgroundResource(R.drawable.call_item_background_dark);
				}
			}
		}
	}
	
	private OnLongClickListener mTaskItemLongClick = new OnLongClickListener() {

		// Offers Edit and Delete in that order, so dialog item 0 edits and item 1 deletes. The
		// pressed view is kept in `mLastFocusedView` because the dialog callbacks run later.
		public boolean onLongClick(View v) {
			List<String> items = new ArrayList<String>();
			mIsLongClick=true;
			mLastFocusedView=v;
			items.add(mActivity.getString(R.string.call_item_menu_edit));
			items.add(mActivity.getString(R.string.call_item_menu_delete));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,android.R.layout.select_dialog_item,items);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
 
            builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	switch (item) {
					case 0:
						editTask((ScheduleTask) mLastFocusedView.getTag());
						break;
					case 1:
						removeTask((ScheduleTask) mLastFocusedView.getTag());
						break;
					default:
						break;
					}
                }
            });
           AlertDialog dialog = builder.create();
           dialog.show();
           // Cancelling the dialog is the only path here that clears the highlight left by a long
           // press.
           dialog.setOnCancelListener(new OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				setCallTaskBackground(mLastFocusedView,false);
			}
		});
			return false;
		}
	};
	
	/**
	 * Rebuilds the rows so that tasks expired while the screen was away show as inactive.
	 */
	public void onResume()
	{
		loadTasks();
	}
	
	/**
	 * Tells the service to drop the task before removing it from the list. The rows are rebuilt
	 * even when the task is null.
	 */
	private void removeTask(ScheduleTask task) {
		
		if (task != null) {
			cancelATask(task);
			mTasks.remove(task);
		}
		loadTasks();
	}
	
	/**
	 * Only non-SMS tasks open the call editor. An SMS task is left unchanged.
	 */
	private void editTask(ScheduleTask task)
	{
		if(task.getType()!= ScheduleTask.Type.SMS)
		{
			setupNewCall(task);
		}
	}
	
	/**
	 * Fills one row from the task stored in its tag. Built-in tasks show a fixed label; user tasks
	 * show hour and zero-padded minutes, e.g. 9:05. It also wires the toggle and resets the
	 * background.
	 */
	private void updateTaskDetails(View taskView) {
		ScheduleTask task = (ScheduleTask) taskView.getTag();
		Calendar time = new GregorianCalendar();
		TextView textViewTime = (TextView) taskView
				.findViewById(R.id.textViewScheduleTime);
		TextView textViewCaller = (TextView) taskView
				.findViewById(R.id.textViewCallerName);
		TextView textViewPhoneNumber = (TextView) taskView
				.findViewById(R.id.textViewPhoneNumber);
		TextView textViewRepeat = (TextView) taskView
				.findViewById(R.id.textViewEveryDay);
		if(task.getID()<FixedSchedule.values().length)
		{
			switch (CallSetupActivity.FixedSchedule.values()[task.getID()]) 
			{
				case SHAKE:
					textViewTime.setText("Shake");
					break;
				case CALL_IN_20_SECONDS:
					textViewTime.setText("20sec");
					break;
				case CALL_IN_60_SECONDS:
					textViewTime.setText("60sec");
					break;
				default:
					break;
			}
		}
		else
		{
			time.setTime(task.getExecuteDate());
			int hours = time.get(Calendar.HOUR_OF_DAY);
			int minutes = time.get(Calendar.MINUTE);
			textViewTime.setText(hours + ":"
					+ String.format("%02d", minutes));
		}
		if (task.isRepeatedEveryDay() == true) {
			textViewRepeat.setVisibility(TextView.VISIBLE);
		} else {
			textViewRepeat.setVisibility(TextView.GONE);
		}
		// Caller line priority: the contact name with the number beneath it, then the number
		// alone, then a default name. The default is written into the task itself, so it is saved
		// with the next settings write.
		if (task.getContactName() != null
				&& task.getContactName().length() != 0) {
			textViewCaller.setText(task.getContactName());
			textViewPhoneNumber.setText(task.getPhoneNumber());
		} else {
			if (task.getPhoneNumber() != null && task.getPhoneNumber().length()>0) {
				textViewCaller.setText(task.getPhoneNumber());
			} else {
				task.setContactName(mActivity
						.getString(R.string.default_caller_name));
				textViewCaller.setText(task.getContactName());
			}
			textViewPhoneNumber.setText("");
		}

		((RelativeLayout) taskView.findViewById(R.id.relativeLayoutCallToggle))
				.setTag(task);
		((RelativeLayout) taskView.findViewById(R.id.relativeLayoutCallToggle))
		.setOnClickListener(mRelativeLayoutCallToggleOnCallListener);
		refreshCallToggleImage(
				(RelativeLayout) taskView
						.findViewById(R.id.relativeLayoutCallToggle),
				task);
		setCallTaskBackground(taskView,false);
	}
	
	private android.view.View.OnClickListener mRelativeLayoutCallToggleOnCallListener = new View.OnClickListener() {
		// Flips the task's active flag, then either schedules it with a confirmation toast or
		// cancels it with the service, and updates the phone icon.
		public void onClick(View v) 
		{
			ScheduleTask task = (ScheduleTask) v.getTag();
			if (task != null) {
				task.setActive(!task.isActive());
				
				if (task.isActive()==true) {
					scheduleATask(task,true);
				} else {
					cancelATask(task);
				}
				refreshCallToggleImage(v,task);
			}
		}
	};

	/**
	 * A failed remote call is only printed. The task list is stored in `Settings` either way.
	 */
	private void cancelATask(ScheduleTask task)
	{
		try {
			Settings.CallGeneratorServieAPI.cancelTask(task.getID());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Settings.SetTasks(mTasks);

	}
	
	private void showScheduleMessage(ScheduleTask task)
	{
		String remainingTime="";
		Date currentTime=new Date();
		Date executeTime=task.getExecuteDate();
		long remainingDelay=(executeTime.getTime()-currentTime.getTime())/1000;
		long hours=remainingDelay / 3600;
		long minutes=(remainingDelay-hours*3600) / 60;
		long seconds=(remainingDelay)%60;
		String notificationText;
		if(task.getID()==CallSetupActivity.FixedSchedule.SHAKE.ordinal())
		{
			notificationText=mActivity.getString(R.string.schedule_setting_call_on_shake);
		}
		else
		{
		if(remainingDelay<=60)
		{
			notificationText=mActivity.getString(R.string.schedule_call_approve_1_start)+" "+
					remainingDelay+" "+mActivity.getString(R.string.schedule_call_approve_1_end);
		}
		else
		{
			remainingTime=hours+" "+mActivity.getString(R.string.hours)+", "+minutes+" "+mActivity.getString(R.string.minutes)+", "+seconds+" "+mActivity.getString(R.string.seconds)+" ";
			notificationText=mActivity.getString(R.string.schedule_call_approve_2_start)+" "+remainingTime+
					mActivity.getString(R.string.schedule_call_approve_2_end);
		}
		}
		// The previous toast is cancelled first, so quick repeated toggles do not queue several
		// messages.
		if(mToastScheduledCall!=null)
		{
			mToastScheduledCall.cancel();
		}
		mToastScheduledCall = Toast.makeText(
				mActivity.getApplicationContext(),
				notificationText,
				Toast.LENGTH_LONG);
		if(mToastScheduledCall!=null)
		{
			mToastScheduledCall.show();
		}
	}
	
	/**
	 * Only removes a pending toast; task state is left as it is.
	 */
	public void onPause()
	{
		if(mToastScheduledCall!=null)
		{
			mToastScheduledCall.cancel();
		}
	}
	
	public void refresh()
	{
		if(mToastScheduledCall!=null)
		{
			mToastScheduledCall.cancel();
		}
	}
	
	/**
	 * Works out the run time, optionally confirms it with a toast, and then sends the task to the
	 * service. The 20- and 60-second tasks get an execute date relative to now. SHAKE keeps its
	 * date. NONE and user tasks are treated as clock times and rolled forward if already past.
	 */
	private void scheduleATask(ScheduleTask task, boolean showMessage)
	{
		try {
			boolean isOffsetTimer=false;
			if(task.getID()<FixedSchedule.values().length)
			{
				isOffsetTimer=true;
				switch (FixedSchedule.values()[task.getID()]) {
				case NONE:
					isOffsetTimer=false;
					break;
				case SHAKE:
					task.setID(CallSetupActivity.FixedSchedule.SHAKE.ordinal());
					break;
				case CALL_IN_20_SECONDS:
					task.setID(CallSetupActivity.FixedSchedule.CALL_IN_20_SECONDS.ordinal());
					Date time20sec=new Date(System.currentTimeMillis()+1000*20);
					task.setExecuteDate(time20sec);
					break;
				case CALL_IN_60_SECONDS:
					task.setID(CallSetupActivity.FixedSchedule.CALL_IN_60_SECONDS.ordinal());
					Date time60sec=new Date(System.currentTimeMillis()+1000*60);
					task.setExecuteDate(time60sec);
					break;
				default:
					break;
				}
			}
			if(isOffsetTimer==false)
			{
				// A clock-time task whose date has passed is moved to its time of day tomorrow, or
				// today when that time is still ahead: the start of today plus one day, less one if
				// needed, plus the old date's offset into its day. A 09:30 task rescheduled at 14:00
				// becomes 09:30 the next day; rescheduled at 08:00 it rings at 09:30 today.
				Date currentDate = new Date();
				if (task.getExecuteDate().getTime() < currentDate.getTime()) {
					//Add 1 day. 
					long StartOfDayTime = DayTime.GetStartOfDayTime(currentDate); 
					// Unless today's time is still ahead.
					if (StartOfDayTime + DayTime.GetDayOffset(task.getExecuteDate()) > currentDate.getTime())
						StartOfDayTime -= DayTime.GetNumberOfMsInDay();
					Date newRelativeTimeForTheTask = new Date(DayTime
							.GetNumberOfMsInDay()
							+ StartOfDayTime
							+ DayTime.GetDayOffset(task.getExecuteDate()));
					task.setExecuteDate(newRelativeTimeForTheTask);
				}	
			}
			if (showMessage == true) {
				showScheduleMessage(task);
			}
			// The service gets a `RemoteTask` built from the task after its date has been
			// adjusted, so the toast and the service see the same time.
			Settings.CallGeneratorServieAPI
					.addTask(new RemoteTask(task));
		} catch (RemoteException e) {
			e.printStackTrace();
		}catch (Exception e) {
		}
		
		Settings.SetTasks(mTasks);
	}
	
	/**
	 * Linear search by ID; returns the first match, or null when no task has that ID.
	 */
	private ScheduleTask findTaskByID(int ID)
	{
		ScheduleTask resultTask=null;
		for (ScheduleTask task : mTasks) 
		{
			if(task.getID()==ID)
			{
				resultTask=task;
				break;
			}
		}
		return resultTask;
	}
	
	/**
	 * Both request codes are handled the same way; other codes and non-OK results are ignored.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) 
		{
			case REQUEST_CODE_ADD_SMS:
			case REQUEST_CODE_ADD_CALL:
				if (resultCode == Activity.RESULT_OK) 
				{
					ScheduleTask task = (ScheduleTask) data.getSerializableExtra(CallSetupActivity.RETURN_VAL_TASK);
					ScheduleTask oldTask=findTaskByID(task.getID());
					if(oldTask!=null)
					{
						// An edited task takes the old task's position so its row does not move.
						// The old version is cancelled with the service before being replaced.
						int index=mTasks.indexOf(oldTask);
						cancelATask(oldTask);
						mTasks.remove(oldTask);
						mTasks.add(index, task);
					}
					else
					{
						mTasks.add(task);
					}
					// Rows are rebuilt before scheduling so the views match the changed list; a
					// RESULT_OK reply is expected to carry a RETURN_VAL_TASK extra.
					loadTasks();
					scheduleATask(task,true);
				}
				break;
			default:
		}
	}

	/**
	 * A null task means a new call. The editor is always started with `REQUEST_CODE_ADD_CALL`,
	 * which `handleActivityResult` accepts.
	 */
	private void setupNewCall(ScheduleTask task) {
		Intent intent = new Intent(mActivity, CallSetupActivity.class);
		intent.putExtra(CallSetupActivity.PARAM_TASK, task);
		mActivity.startActivityForResult(intent, REQUEST_CODE_ADD_CALL);
	}

	/**
	 * `v` must contain the `imageViewActivateCall` image; callers pass the row's toggle layout.
	 */
	private void refreshCallToggleImage(View v, ScheduleTask task) {
		ImageView imageView = (ImageView) v
				.findViewById(R.id.imageViewActivateCall);
		if (task.isActive() == true) {
			imageView.setBackgroundResource(R.drawable.phone_selected);
		} else {
			imageView.setBackgroundResource(R.drawable.phone_not_selected);
		}
	}

	public View getTopView() {
		return mTopView;
	}

	public void setTopView(View mTopView) {
		this.mTopView = mTopView;
	}

	public View getMidView() {
		return mMidView;
	}

	public void setMidView(View mMidView) {
		this.mMidView = mMidView;
	}

	public View getBottomView() {
		return mBottomView;
	}

	public void setBottomView(View mBottomView) {
		this.mBottomView = mBottomView;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean mVisible) {
		this.mVisible = mVisible;
	}

}
