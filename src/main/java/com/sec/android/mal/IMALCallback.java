package com.sec.android.mal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback through which the MAL Core Service reports status, data and errors to a client
 */
public interface IMALCallback extends IInterface
{

	/**
	 * Deliver one result of a profile
	 * @param what One of the CallbackConstants codes
	 * @param handle The handle returned by startProfile
	 * @param json The callback object encoded as JSON
	 */
    void onResult(int what, String handle, String json) throws RemoteException;

    /**
     * Local-side implementation of the IMALCallback.
     */
    public abstract static class Stub extends Binder implements IMALCallback {
        private static final String DESCRIPTOR = "com.sec.android.mal.IMALCallback";

        static final int TRANSACTION_onResult = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.sec.android.mal.IMALCallback interface,
         * generating a proxy if needed.
         */
        public static IMALCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMALCallback))) {
            	return ((IMALCallback) iin);
            }
            return new com.sec.android.mal.IMALCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }

                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int what = data.readInt();
                    String handle = data.readString();
                    String json = data.readString();
                    onResult(what, handle, json);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side marshaller, writing the fields in the order onTransact reads them.
         */
        private static class Proxy implements IMALCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onResult(int what, String handle, String json) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeString(handle);
                    _data.writeString(json);
                    mRemote.transact(Stub.TRANSACTION_onResult, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
