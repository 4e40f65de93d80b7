/*
 * Holds a flat copy of a scheduled task's details behind the TaskDetailsAPI interface, whose
 * methods all declare RemoteException. The ScheduleTask constructor flattens a task into
 * primitives and strings: the execute date becomes milliseconds from Date.getTime(), and the task
 * type becomes its enum ordinal. GenerateTask reverses this for any TaskDetailsAPI, rebuilding a
 * Date and looking the type up by ordinal in ScheduleTask.Type.values(). Each accessor only reads
 * or writes its own field, so there is no other shared state and no required call order.
 */
package oz.mobile.app;

import android.os.RemoteException;

import java.util.Date;

public class RemoteTask extends TaskDetailsAPI.Stub
{
	/*=============================================================================================
	 * CLASS FIELDS VARIABLES
	 * ============================================================================================
	 */
	private int mID = 0;
	private String mContactName = null;
	private String mPhoneNumber = null;
	/**
	 * Holds the ordinal of ScheduleTask.Type, not the enum itself. Left at the int default 0, it
	 * maps back to CALL in GenerateTask.
	 */
	private int mTaskType;
	private boolean mNudge = false;
	/**
	 * Execute time in milliseconds since the epoch, as produced by Date.getTime() and turned back
	 * into a date with new Date(long).
	 */
	private long mDate = 0;
	/**
	 * Starts true, so a task built with the no-argument constructor counts as active until it is
	 * set otherwise.
	 */
	private boolean mActive = true;
	private boolean mVibrate = false;
	private boolean mFlash = false;
	private String mRingtoneURI = null;
	private long mConversations = 0;
	private String mContactImageURI = null;
	private boolean mRepeatEveryDay = false;
	private boolean mNudging = false;
	private boolean mMarkAsSent = false;
	private boolean mMarkAsRead = false;
	private String mSMSText = null;
	
	/*=============================================================================================
	 * CONSTURCTOR
	 * ============================================================================================
	 */
	public RemoteTask()
	{
	}

	/**
	 * Copies the task field by field. getExecuteDate().getTime() throws NullPointerException if
	 * the source task has no date.
	 */
	public RemoteTask(ScheduleTask task) throws RemoteException
	{
		setActive(task.isActive());
		setContactImage(task.getContactImageURI());
		setContactName(task.getContactName());
		setConversations(task.getConversations());
		setDate(task.getExecuteDate().getTime());
		setFlash(task.getFlash());
		setID(task.getID());
		setPhoneNumber(task.getPhoneNumber());
		setRingtone(task.getRingtone());
		setVibrate(task.getVibrate());
		// Stores the ordinal, so SMS becomes 2. Reordering the Type constants changes what stored
		// numbers mean.
		setType(task.getType().ordinal());
		setNudge(task.isNudge());
		setRepeatEveryDay(task.isRepeatedEveryDay());
		setNudging(task.isNudging());
	}
	
	/*=============================================================================================
	 * PUBLIC METHODS
	 * ============================================================================================
	 */
	@Override
	public void setID(int id) throws RemoteException
	{
		mID = id;
	}
	
	@Override
	public int getID() throws RemoteException
	{
		return mID;
	}
	
	@Override
	public void setType(int task_type) throws RemoteException
	{
		mTaskType = task_type;
	}
	
	@Override
	public int getType() throws RemoteException
	{
		return mTaskType;
	}
	
	@Override
	public void setContactName(String contact_name) throws RemoteException
	{
		mContactName = contact_name;
	}
	
	@Override
	public String getContactName() throws RemoteException
	{
		return mContactName;
	}
	
	@Override
	public void setPhoneNumber(String phone_number) throws RemoteException
	{
		mPhoneNumber = phone_number;
	}
	
	@Override
	public String getPhoneNumber() throws RemoteException
	{
		return mPhoneNumber;
	}
	
	@Override
	public void setDate(long date) throws RemoteException
	{
		mDate = date;
	}
	
	@Override
	public long getDate() throws RemoteException
	{
		return mDate;
	}
	
	/**
	 * Builds a fresh ScheduleTask from any TaskDetailsAPI. Callers must handle a null result,
	 * which is returned when any getter throws RemoteException; the partly filled task is then
	 * dropped.
	 */
	public static ScheduleTask GenerateTask(TaskDetailsAPI task)
	{
		ScheduleTask new_task = new ScheduleTask();
		
		try 
		{
			new_task.setExecuteDate(new Date(task.getDate()));
			new_task.setContactName(task.getContactName());
			new_task.setID(task.getID());
			new_task.setPhoneNumber(task.getPhoneNumber());
			// Indexes values() by the stored ordinal, so 2 gives SMS. A number outside 0 to 2
			// throws ArrayIndexOutOfBoundsException, which the RemoteException catch below does
			// not handle.
			new_task.setTaskType(ScheduleTask.Type.values()[task.getType()]);
			new_task.setActive(task.getActive());
			new_task.setContactImage(task.getContactImage());
			new_task.setConversations(task.getConversations());
			new_task.setNudge(task.isNudge());
			new_task.setFlash(task.isFlash());
			new_task.setRingtone(task.getRingtone());
			new_task.setVibrate(task.getVibrate());
			new_task.setRepeatEveryDay(task.isRepeatedEveryDay());
			new_task.setNudging(task.isNudging());
		} 
		catch (RemoteException e) 
		{
			new_task = null;
		}
		// Returns either a task with every copied field set or null, never one filled only up to
		// the failing call.
		return new_task;
	}

	@Override
	public void setNudge(boolean nudge) throws RemoteException 
	{
		mNudge = nudge;
	}

	@Override
	public boolean isNudge() throws RemoteException 
	{
		return mNudge;
	}

	@Override
	public void setActive(boolean active) throws RemoteException 
	{
		mActive = active;
	}

	@Override
	public boolean getActive() throws RemoteException 
	{
		return mActive;
	}

	@Override
	public void setVibrate(boolean vibrate) throws RemoteException 
	{
		mVibrate = vibrate;
	}

	@Override
	public boolean getVibrate() throws RemoteException 
	{
		return mVibrate;
	}

	@Override
	public void setFlash(boolean flash) throws RemoteException 
	{
		mFlash = flash;
	}

	@Override
	public boolean isFlash() throws RemoteException 
	{
		return mFlash;
	}

	@Override
	public void setRingtone(String ringtoneURI) throws RemoteException 
	{
		mRingtoneURI = ringtoneURI;
	}

	@Override
	public String getRingtone() throws RemoteException 
	{
		return mRingtoneURI;
	}

	@Override
	public void setConversations(long conversations) throws RemoteException 
	{
		mConversations = conversations;
	}

	@Override
	public long getConversations() throws RemoteException 
	{
		return mConversations;
	}

	@Override
	public void setContactImage(String contactImageURI)	throws RemoteException 
	{
		mContactImageURI = contactImageURI;
	}

	@Override
	public String getContactImage()	throws RemoteException 
	{
		return mContactImageURI;
	}

	@Override
	public void setRepeatEveryDay(boolean Repeat) throws RemoteException 
	{
		mRepeatEveryDay = Repeat;
	}

	@Override
	public boolean isRepeatedEveryDay() throws RemoteException 
	{
		return mRepeatEveryDay;
	}

	@Override
	public void setNudging(boolean value) throws RemoteException
	{
		mNudging = value;
	}

	@Override
	public boolean isNudging() throws RemoteException 
	{
		return mNudging;
	}

	@Override
	public void setAsRead(boolean value) throws RemoteException 
	{
		mMarkAsRead = value;
	}

	@Override
	public boolean isSetAsRead() throws RemoteException 
	{
		return mMarkAsRead;
	}

	@Override
	public void setAsSent(boolean value) throws RemoteException 
	{
		mMarkAsSent = value;
	}

	@Override
	public boolean isSetAsSent() throws RemoteException 
	{
		return mMarkAsSent;
	}

	@Override
	public void setSMSText(String smsText) throws RemoteException 
	{
		mSMSText = smsText;
	}

	@Override
	public String getSMSText() throws RemoteException 
	{
		return mSMSText;
	}

}
