package oz.mobile.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What CallGeneratorService tells the screens that listen to it. The service runs in the app's own
 * process, so the Stub is always found through queryLocalInterface and calls are direct.
 */
public interface CallGeneratorServiceListener extends IInterface {
	// Something in the service changed
	void handleUpdate() throws RemoteException;

	// The task with this ID was cancelled
	void cancelTask(int taskId) throws RemoteException;

	// A due task was handled
	void generatedCall() throws RemoteException;

	// Every task was cancelled
	void cancelAllTasks() throws RemoteException;

	public static abstract class Stub extends Binder implements CallGeneratorServiceListener {
		private static final String DESCRIPTOR = "oz.mobile.app.CallGeneratorServiceListener";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static CallGeneratorServiceListener asInterface( IBinder obj ) {
			return (obj == null) ? null : (CallGeneratorServiceListener) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
