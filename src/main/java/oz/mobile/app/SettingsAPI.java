/*
 * Lets callers read and change shake-detection settings (call delay, notification and vibration
 * switches, sensitivity and message) across processes, using the Android Binder Stub/Proxy
 * pattern. A caller turns an IBinder into a SettingsAPI through Stub.asInterface. In the same
 * process that yields the Stub object itself; otherwise it yields a Proxy. Each Proxy method
 * writes the interface token and its argument into a Parcel and sends them with a transaction
 * code. Stub.onTransact checks the token, reads the argument in the same order, calls the concrete
 * implementation, and writes the result after a no-exception marker. Proxy and Stub must agree on
 * the descriptor, the transaction codes and the field order, so changing one side alone breaks the
 * call.
 */
package oz.mobile.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SettingsAPI extends IInterface {
	// Set the delay after a shake movement has been detected and a call is issued
	void setShakeDelayBeforeCall(int delay) throws RemoteException;
	
	// get the delay after a shake movement has been detected and a call is issued
	int getShakeDelayBeforeCall() throws RemoteException;
	
	// Set the visibility of a on screen notification message after a shake movement has been detected
	void setOnScreenNotificationAfterShake(boolean show) throws RemoteException;
	
	// Get the visibility of a on screen notification message after a shake movement has been detected
	boolean getOnScreenNotificationAfterShake() throws RemoteException;
	
	// Set if we need to vibrate when a shake movement has been detected. 
	void setVibrateAfterShake(boolean vibrate) throws RemoteException;
	
	// Get if we need to vibrate when a shake movement has been detected. 
	boolean getVibrateAfterShake() throws RemoteException;
	
	// Set the visibility of a notification message after a shake movement has been detected
	void setNotificationAfterShake(boolean show) throws RemoteException;
	
	// Get the visibility of a notification message after a shake movement has been detected
	boolean getNotificationAfterShake() throws RemoteException;
	
	// Set the sensitivity for detecting the shake movement 
	void setShakeSensitivity(int value) throws RemoteException;
	
	// Get the sensitivity for detecting the shake movement 
	int getShakeSensitivity() throws RemoteException;
	
	// Set the message used when a shake movement has been detected 
	void setShakeDetectedMessage(String msg) throws RemoteException;
	
	// Get the message used when a shake movement has been detected
	String getShakeDetectedMessage() throws RemoteException;
	
	
	/**
	 * Server side: a concrete subclass implements the twelve settings methods and is handed out as
	 * an IBinder, and onTransact unpacks each incoming call onto those methods.
	 */
	public static abstract class Stub extends Binder implements SettingsAPI {
		/**
		 * Every Proxy call writes this token first, and enforceInterface checks it before
		 * dispatch; queryLocalInterface and INTERFACE_TRANSACTION also use it to identify the
		 * interface.
		 */
		private static final String DESCRIPTOR = "oz.mobile.app.SettingsAPI"; 
		
		/**
		 * One code per method, as consecutive offsets from FIRST_CALL_TRANSACTION; Proxy sends
		 * them and onTransact switches on them, so inserting a method in the middle shifts every
		 * later code and both sides must change together.
		 */
		static final int TRANSACTION_setShakeDelayBeforeCall = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getShakeDelayBeforeCall = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_setOnScreenNotificationAfterShake = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getOnScreenNotificationAfterShake = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setVibrateAfterShake = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getVibrateAfterShake = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_setNotificationAfterShake = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_getNotificationAfterShake = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_setShakeSensitivity = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_getShakeSensitivity = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_setShakeDetectedMessage = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_getShakeDetectedMessage = (IBinder.FIRST_CALL_TRANSACTION + 11);

		public Stub() {
			// Registers this object under DESCRIPTOR, so that asInterface, given this binder in
			// the same process, gets it back from queryLocalInterface and skips Parcel
			// marshalling.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns null for a null binder.
		 */
		public static SettingsAPI asInterface( IBinder obj ) {
			SettingsAPI ret = null;
			
			if (obj != null) {
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

				// A local object of the right type is used directly; for a binder from another
				// process queryLocalInterface gives null, and calls go through a Proxy.
				if ( (iin != null) && (iin instanceof SettingsAPI) ) {
				    ret = (SettingsAPI) iin;
				} else {
					ret = new Proxy(obj);
				}
			}
			
			return ret;
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		/**
		 * Every handled case checks the token, reads arguments in the order Proxy wrote them, and
		 * calls the implementation. It writes writeNoException before any return value, so Proxy's
		 * readException comes before its read of the result. Handled codes return true.
		 */
		@Override
		public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException {
			boolean ret = true;
			
			switch (code) { 
				// Answers the descriptor query with the interface name, without a token check.
				case INTERFACE_TRANSACTION:
					reply.writeString( DESCRIPTOR );
					break;
					
				case TRANSACTION_setShakeDelayBeforeCall: {
					data.enforceInterface( DESCRIPTOR );
					int delay = data.readInt();
					setShakeDelayBeforeCall(delay);
					reply.writeNoException();
					break;
				}
				
				case TRANSACTION_getShakeDelayBeforeCall: {
					data.enforceInterface( DESCRIPTOR );
					int result = getShakeDelayBeforeCall();
					reply.writeNoException();
					reply.writeInt(result);
					break;
				}

				case TRANSACTION_setOnScreenNotificationAfterShake: {
					data.enforceInterface( DESCRIPTOR );
					// Booleans travel as ints: Proxy sends 1 or 0, and any non-zero value here
					// reads as true.
					setOnScreenNotificationAfterShake(data.readInt() != 0);
					reply.writeNoException();
					break;
				}
				
				case TRANSACTION_getOnScreenNotificationAfterShake: {
					data.enforceInterface( DESCRIPTOR );
					boolean result = getOnScreenNotificationAfterShake();
					reply.writeNoException();
					// Encoded as 1 or 0 for Proxy's readInt() != 0.
					reply.writeInt( result ? 1 : 0 );
					break;
				}
				
				case TRANSACTION_setVibrateAfterShake: {
					data.enforceInterface( DESCRIPTOR );
					setVibrateAfterShake(data.readInt() != 0);
					reply.writeNoException();
					break;
				}
				
				case TRANSACTION_getVibrateAfterShake: {
					data.enforceInterface( DESCRIPTOR );
					boolean result = getVibrateAfterShake();
					reply.writeNoException();
					reply.writeInt( result ? 1 : 0 );
					break;
				}

				case TRANSACTION_setNotificationAfterShake: {
					data.enforceInterface( DESCRIPTOR );
					setNotificationAfterShake( data.readInt() != 0 );
					reply.writeNoException();
					break;
				}
				
				case TRANSACTION_getNotificationAfterShake: {
					data.enforceInterface( DESCRIPTOR );
					boolean result = getNotificationAfterShake();
					reply.writeNoException();
					reply.writeInt( result ? 1 : 0 );
					break;
				}

				case TRANSACTION_setShakeSensitivity: {
					data.enforceInterface( DESCRIPTOR );
					int sensitivity = data.readInt();
					setShakeSensitivity(sensitivity);
					reply.writeNoException();
					break;
				}
				
				case TRANSACTION_getShakeSensitivity: {
					data.enforceInterface( DESCRIPTOR );
					int result = getShakeSensitivity();
					reply.writeNoException();
					reply.writeInt(result);
					break;
				}

				case TRANSACTION_setShakeDetectedMessage: {
					data.enforceInterface( DESCRIPTOR );
					// A null msg written by Proxy reads back as null and is passed on to the
					// implementation unchanged.
					String msg = data.readString();
					setShakeDetectedMessage(msg);
					reply.writeNoException();
					break;
				}
				
				case TRANSACTION_getShakeDetectedMessage: {
					data.enforceInterface( DESCRIPTOR );
					String result = getShakeDetectedMessage();
					reply.writeNoException();
					reply.writeString(result);
					break;
				}

				default: {
					// Unknown codes go to Binder.onTransact, and its return value is passed back.
					ret = super.onTransact(code, data, reply, flags);
				}
			}
			
			return ret;
		}
		
		/**
		 * Client side: each method packs its call into a Parcel and sends it over mRemote, then
		 * reads the reply the Stub wrote.
		 */
		private static class Proxy implements SettingsAPI {
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				// Returns the remote binder, not this wrapper, so passing it on hands over the
				// real connection.
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			@Override
			public void setShakeDelayBeforeCall(int delay) throws RemoteException {
				// Parcels come from a shared pool and go back to it in the finally block, so they
				// are released even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(delay);
					// Flag 0 makes this a two-way call that waits for the reply.
					mRemote.transact( Stub.TRANSACTION_setShakeDelayBeforeCall, data, reply, 0 );
					// Rethrows an exception the Stub side recorded in place of writeNoException.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getShakeDelayBeforeCall() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				
				try {
					data.writeInterfaceToken( DESCRIPTOR );
					mRemote.transact( Stub.TRANSACTION_getShakeDelayBeforeCall, data, reply, 0);
					reply.readException();
					// Read only after readException, mirroring the writeNoException-then-writeInt
					// order in onTransact.
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				return result;
			}

			@Override
			public void setOnScreenNotificationAfterShake(boolean show) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(show ? 1 : 0);
					mRemote.transact( Stub.TRANSACTION_setOnScreenNotificationAfterShake, data, reply, 0 );
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
				
			@Override
			public boolean getOnScreenNotificationAfterShake() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result;
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact( Stub.TRANSACTION_getOnScreenNotificationAfterShake, data, reply, 0 );
					reply.readException();
					// Any non-zero int counts as true, matching the 1/0 encoding on the Stub side.
					result = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				return result;
			}

			@Override
			public void setVibrateAfterShake( boolean vibrate ) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(vibrate ? 1 : 0);
					mRemote.transact( Stub.TRANSACTION_setVibrateAfterShake, data, reply, 0 );
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public boolean getVibrateAfterShake() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result;
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact( Stub.TRANSACTION_getVibrateAfterShake, data, reply, 0 );
					reply.readException();
					result = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				return result;
			}

			@Override
			public void setNotificationAfterShake(boolean show) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(show ? 1 : 0);
					mRemote.transact( Stub.TRANSACTION_setNotificationAfterShake, data, reply, 0 );
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
				
			@Override
			public boolean getNotificationAfterShake() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result;
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact( Stub.TRANSACTION_getNotificationAfterShake, data, reply, 0 );
					reply.readException();
					result = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				return result;
			}
			
			@Override
			public void setShakeSensitivity(int value) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(value);
					mRemote.transact( Stub.TRANSACTION_setShakeSensitivity, data, reply, 0 );
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public int getShakeSensitivity() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				
				try {
					data.writeInterfaceToken( DESCRIPTOR );
					mRemote.transact( Stub.TRANSACTION_getShakeSensitivity, data, reply, 0);
					reply.readException();
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				return result;
			}
			
			@Override
			public void setShakeDetectedMessage( String msg ) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(msg);
					mRemote.transact( Stub.TRANSACTION_setShakeDetectedMessage, data, reply, 0 );
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public String getShakeDetectedMessage() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String result;
				
				try {
					data.writeInterfaceToken( DESCRIPTOR );
					mRemote.transact( Stub.TRANSACTION_getShakeDetectedMessage, data, reply, 0);
					reply.readException();
					// May be null when the implementation returned null.
					result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				return result;
			}
		}
	}
}
