/*
 * Declares the getter and setter pairs that carry a scheduled task's fields to
 * CallGeneratorService, plus a Stub base class that implementations extend. The Stub registers
 * itself under its descriptor when it is constructed. asInterface then finds that same object
 * again from a binder through queryLocalInterface. Each call is therefore an ordinary Java call on
 * one object.
 */
package oz.mobile.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A task's fields as plain values, handed to CallGeneratorService. The service runs in the app's
 * own process, so the Stub is always found through queryLocalInterface and calls are direct.
 */
public interface TaskDetailsAPI extends IInterface {
	void setID(int id) throws RemoteException;
	int getID() throws RemoteException;
	void setType(int task_type) throws RemoteException;
	int getType() throws RemoteException;
	void setContactName(String contact_name) throws RemoteException;
	String getContactName() throws RemoteException;
	void setPhoneNumber(String phone_number) throws RemoteException;
	String getPhoneNumber() throws RemoteException;
	void setDate(long date) throws RemoteException;
	long getDate() throws RemoteException;
	void setNudge(boolean nudge) throws RemoteException;
	boolean isNudge() throws RemoteException;
	void setActive(boolean active) throws RemoteException;
	boolean getActive() throws RemoteException;
	void setVibrate(boolean vibrate) throws RemoteException;
	boolean getVibrate() throws RemoteException;
	void setFlash(boolean flash) throws RemoteException;
	boolean isFlash() throws RemoteException;
	void setRingtone(String ringtoneURI) throws RemoteException;
	String getRingtone() throws RemoteException;
	/**
	 * The tests use conversations as a bit mask, where each set bit marks one conversation that
	 * may be played.
	 */
	void setConversations(long conversations) throws RemoteException;
	long getConversations() throws RemoteException;
	void setContactImage(String contactImageURI) throws RemoteException;
	String getContactImage() throws RemoteException;
	void setRepeatEveryDay(boolean repeat) throws RemoteException;
	boolean isRepeatedEveryDay() throws RemoteException;
	void setNudging(boolean value) throws RemoteException;
	boolean isNudging() throws RemoteException;
	void setAsRead(boolean value) throws RemoteException;
	boolean isSetAsRead() throws RemoteException;
	void setAsSent(boolean value) throws RemoteException;
	boolean isSetAsSent() throws RemoteException;
	void setSMSText(String smsText) throws RemoteException;
	String getSMSText() throws RemoteException;

	/**
	 * Subclasses supply every getter and setter, and Stub only links the object to its binder
	 * identity.
	 */
	public static abstract class Stub extends Binder implements TaskDetailsAPI {
		private static final String DESCRIPTOR = "oz.mobile.app.TaskDetailsAPI";

		/**
		 * attachInterface ties this object to DESCRIPTOR, so queryLocalInterface on its binder
		 * returns the object itself.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, and also when the binder holds no local interface under
		 * this descriptor, because the cast result is then null rather than a proxy.
		 */
		public static TaskDetailsAPI asInterface( IBinder obj ) {
			return (obj == null) ? null : (TaskDetailsAPI) obj.queryLocalInterface(DESCRIPTOR);
		}

		/**
		 * The binder is this same object, so asBinder and asInterface lead back to one instance.
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
