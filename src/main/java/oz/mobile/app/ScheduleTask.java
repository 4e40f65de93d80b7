/*
 * Models one scheduled call or SMS task as a serializable, mutable bean that sorts by execution
 * time. The no-argument and Date constructors run init, which sets the type to CALL and the date
 * to now, before any given date is applied. The copy constructor instead copies every field from
 * another task and falls back to init only when given null. compareTo and toString both
 * dereference the execute date, so a task whose date was set to null cannot be sorted or printed.
 */
package oz.mobile.app;

import java.util.Date;

public class ScheduleTask extends SerializableC implements Comparable<ScheduleTask>
{
	/*==============================================================
	 * CONSTANTS
	 * =============================================================
	 */
	private static final long serialVersionUID = 1L;
	
	/*==============================================================
	 * VARIABLES
	 * =============================================================
	 */
	public static enum Type
	{
		/**
		 * Declaration order fixes the ordinals 0, 1 and 2 that RemoteTask passes as the type, so
		 * new constants belong at the end.
		 */
		CALL,
		CALL_FROM_SHAKE,
		SMS
	}
	
	private int mID = 0;
	private String mContactName = null;
	private String mPhoneNumber = null;
	private Type mTaskType;
	private boolean mNudge = false;
	/**
	 * Set on every constructor path, but it can still be null if copied from such a task or set
	 * with null.
	 */
	private Date mExecuteDate = null;
	/**
	 * Defaults to true, so new tasks start active.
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
	
	
	public ScheduleTask()
	{
		init();
	}
	
	public ScheduleTask(Date executeDate)
	{
		init();
		setExecuteDate(executeDate);
	}
	
	public ScheduleTask(ScheduleTask task)
	{
		if(task != null)
		{
			setActive(task.isActive());
			setContactImage(task.getContactImageURI());
			setContactName(task.getContactName());
			setConversations(task.getConversations());
			// Shares the same Date object rather than cloning it, so mutating the date through one
			// task also changes it in the other.
			setExecuteDate(task.getExecuteDate());
			setFlash(task.getFlash());
			setID(task.getID());
			setNudge(task.isNudge());
			setNudging(task.isNudging());
			setPhoneNumber(task.getPhoneNumber());
			setRepeatEveryDay(task.isRepeatedEveryDay());
			setRingtone(task.getRingtone());
			setTaskType(task.getType());
			setVibrate(task.getVibrate());
			setSMSText(task.getSMSText());
			setAsRead(task.isSetAsRead());
			setAsSent(task.isSetAsSent());
		}
		else
		{
			// A null source behaves like the no-argument constructor.
			init();
		}
	}
	
	/*==============================================================
	 * PRIVATE METHODS
	 * =============================================================
	 */
	private void init()
	{
		// init sets only the type and date defaults, CALL and the current time; the field
		// initializers cover everything else.
		setTaskType(Type.CALL);
		setExecuteDate(new Date());
	}
	
	/*==============================================================
	 * PUBLIC METHODS
	 * =============================================================
	 */
	public void setContactImage(String uri)
	{
		mContactImageURI = uri;
	}
	
	public String getContactImageURI()
	{
		return mContactImageURI;
	}
	
	public long getConversations()
	{
		return mConversations;
	}
	
	public void setConversations(long conversations)
	{
		mConversations = conversations;
	}
	
	public void setRingtone(String ringtone)
	{
		mRingtoneURI = ringtone;
	}
	
	public String getRingtone()
	{
		return mRingtoneURI;
	}
	
	public void setFlash(boolean flash)
	{
		mFlash = flash;
	}
	
	public boolean getFlash()
	{
		return mFlash;
	}
	
	public void setRepeatEveryDay(boolean repeat)
	{
		mRepeatEveryDay = repeat;
	}
	
	public boolean isRepeatedEveryDay()
	{
		return mRepeatEveryDay;
	}
	
	public void setVibrate(boolean vibrate)
	{
		mVibrate = vibrate;
	}
	
	public boolean getVibrate()
	{
		return mVibrate;
	}
	
	public void setID(int id)
	{
		mID = id;
	}
	
	public int getID()
	{
		return mID;
	}
	
	public void setActive(boolean active)
	{
		mActive = active;
	}
	
	public boolean isActive()
	{
		return mActive;
	}
	
	public void setContactName(String contactName)
	{
		mContactName = contactName;
	}
	
	public String getContactName()
	{
		return mContactName;
	}
	
	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber)
	{
		mPhoneNumber = phoneNumber;
	}
	
	public Type getType()
	{
		return mTaskType;
	}
	
	public void setTaskType(Type taskType)
	{
		mTaskType = taskType;
	}
	
	public boolean isNudge()
	{
		return mNudge;
	}
	
	public void setNudge(boolean nudge)
	{
		mNudge = nudge;
	}
	
	public Date getExecuteDate()
	{
		return mExecuteDate;
	}
	
	public void setExecuteDate(Date date)
	{
		mExecuteDate = date;
	}

	@Override
	public int compareTo(ScheduleTask another) 
	{
		// Sorts ascending by execute date, earliest first. Returns a negative number when this
		// task runs before the other, and throws NullPointerException if either date is null.
		return getExecuteDate().compareTo(another.getExecuteDate());
	}
	
	@Override
	public String toString()
	{
		// Prints the date as epoch milliseconds, for example date=0 for the epoch start, rather
		// than as a formatted date.
		String task = "ScheduleTask: id="+getID()+" task_type="+getType()+
					" contact_name="+getContactName()+" date="+getExecuteDate().getTime();
		
		return task;
	}

	public boolean isNudging() 
	{
		return mNudging;
	}

	public void setNudging(boolean value) 
	{
		mNudging = value;
	}

	public void setAsRead(boolean value) 
	{
		mMarkAsRead = value;
	}

	public boolean isSetAsRead() 
	{
		return mMarkAsRead;
	}

	public void setAsSent(boolean value) 
	{
		mMarkAsSent = value;
	}

	public boolean isSetAsSent() 
	{
		return mMarkAsSent;
	}

	public void setSMSText(String sms) 
	{
		mSMSText = sms;
	}

	public String getSMSText() 
	{
		return mSMSText;
	}

}
