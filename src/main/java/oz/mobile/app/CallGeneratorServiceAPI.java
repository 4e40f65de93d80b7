package oz.mobile.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * CallGeneratorService's endpoint for the screens. The service runs in the app's own process, so
 * the Stub is always found through queryLocalInterface and calls are direct.
 */
public interface CallGeneratorServiceAPI extends IInterface {
	void addListener(CallGeneratorServiceListener listener) throws RemoteException;

	void removeListener(CallGeneratorServiceListener listener) throws RemoteException;

	// Schedule a task, or keep it as the shake task
	void addTask(TaskDetailsAPI taskParameters) throws RemoteException;

	// Take the shake settings
	void updateSettings(SettingsAPI settings) throws RemoteException;

	void cancelTask(int id) throws RemoteException;

	void clearAllListners() throws RemoteException;

	void restoreDefaultSettings() throws RemoteException;

	boolean isTaskExists(int id) throws RemoteException;

	void cancelAllTasks() throws RemoteException;

	public static abstract class Stub extends Binder implements CallGeneratorServiceAPI {
		private static final String DESCRIPTOR = "oz.mobile.app.CallGeneratorServiceAPI";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static CallGeneratorServiceAPI asInterface( IBinder obj ) {
			return (obj == null) ? null : (CallGeneratorServiceAPI) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
