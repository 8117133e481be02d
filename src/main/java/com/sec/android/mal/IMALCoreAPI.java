/*
 * Defines the Binder contract of the MAL core service and its client and service plumbing, in the
 * standard Android stub/proxy pattern. A client gets a Proxy from Stub.asInterface. Each Proxy
 * method writes the interface token and its arguments into a Parcel, sends them under a numbered
 * transaction code, then reads back an exception marker and the result. In the service process,
 * Stub.onTransact matches the code, checks the token, reads the arguments in the same order, calls
 * the concrete method and writes the reply. Both sides read the Parcel by position, so the
 * descriptor, the transaction numbers and the argument order must match exactly.
 */
package com.sec.android.mal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The public API provided by the MAL Core Service
 */
public interface IMALCoreAPI extends IInterface
{ 

	/**
	 * Register an app as MAL client
	 * @param token The binder token identifying the registering client
	 * @return true once the call has been handled
	 */
    boolean register(IBinder token) throws RemoteException;
    
    /**
     * Unregister an app as MAL client
     * @param token The binder token identifying the client
	 * @return true once the call has been handled
     */
    boolean unregister(IBinder token) throws RemoteException;
    
    /**
     * Check if a registration is valid
     * @param token The binder token identifying the client
     * @return true if the registration is active, false otherwise
     */
    boolean isRegistered(IBinder token) throws RemoteException;
    
    /**
     * Start/Activate a qualification profile for a particular configuration
     * @param token The binder token identifying the caller
     * @param configFile The configuration file
     * @param profileName Target profile name 
     * @param outputPath Where the session writes its output
     * @return A unique handle for this request to refer to this profile. This handle is used to stop the profile
     */
    String startProfile(IBinder token, String configFile, String profileName, String outputPath, 
    		IMALCallback statusCallback, IMALCallback errorCallback, IMALCallback dataCallback) throws RemoteException;
    
    /**
     * Stop/Deactivate a qualification profile
     * @param token The binder token identifying the caller
     * @param handle The unique handle provided by the startProfile call
     * @return true once the call has been handled
     */
    boolean stopProfile(IBinder token, String handle) throws RemoteException;
    
    
    /**
     * Query the status of a profile
     * @param token The binder token identifying the caller
     * @param configFile The configuration file
     * @param profileName The profile name
     * @return the handle of the active profile, or null if it is not active
     */
    String isProfileActive(IBinder token, String configFile, String profileName) throws RemoteException;
    
    
    /**
     * Local-side implementation of the IMALCoreAPI.
     */
    public abstract static class Stub extends Binder implements IMALCoreAPI {
        /**
         * Interface token written first in every request and checked by enforceInterface; it is
         * also the key for queryLocalInterface, so changing it breaks any client built against the
         * current value.
         */
        private static final String DESCRIPTOR = "com.sec.android.mal.IMALCoreAPI";
 
        /**
         * Codes start at FIRST_CALL_TRANSACTION so they stay clear of framework codes such as
         * INTERFACE_TRANSACTION; the offsets 0 to 5 are each method's identity on the wire, so
         * renumbering breaks existing clients.
         */
        static final int TRANSACTION_register = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregister = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isRegistered = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_startProfile = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_stopProfile = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_isProfileActive = (IBinder.FIRST_CALL_TRANSACTION + 5);
    
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in
            // the same process returns it and calls skip Parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }
 
        /**
         * Cast an IBinder object into an com.sec.android.mal.IMALCoreAPI interface,
         * generating a proxy if needed.
         */
        public static IMALCoreAPI asInterface(IBinder obj) {
			// A null binder yields a null interface rather than a Proxy around nothing.
			if ((obj == null)) {
				return null;
			}
            // In the service's own process this returns the attached Stub; for a binder from
            // another process it returns null and a Proxy is built instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also covers a local object registered under this descriptor that
            // does not implement IMALCoreAPI; such an object falls through to a Proxy.
            if (((iin != null) && (iin instanceof IMALCoreAPI))) {
            	return ((IMALCoreAPI) iin);
            }
            return new com.sec.android.mal.IMALCoreAPI.Stub.Proxy(obj);
        }
 
        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so handing it out gives callers the object that receives
            // onTransact.
            return this;
        }
                
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Descriptor queries from the framework are answered without checking a token,
                // because none is sent with this code.
                case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
 
                case TRANSACTION_register: {
                    // enforceInterface consumes the token written by writeInterfaceToken and
                    // throws SecurityException on a mismatch, so the reads that follow start at
                    // the first real argument.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    boolean result = register(token);
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false; the Proxy reads any
                    // non-zero value as true.
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_unregister: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    boolean result = unregister(token);
                    reply.writeNoException();
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isRegistered: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    boolean result = isRegistered(token);
                    reply.writeNoException();
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_startProfile: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    String configFile = data.readString();
                    String profileName = data.readString();
                    String outputPath = data.readString();
                    // The three callback binders are read in status, error, data order, which must
                    // match the order of the Proxy's writes.
                    IMALCallback statusCallback = IMALCallback.Stub.asInterface(data.readStrongBinder());
                    IMALCallback errorCallback = IMALCallback.Stub.asInterface(data.readStrongBinder());
                    IMALCallback dataCallback = IMALCallback.Stub.asInterface(data.readStrongBinder());
                    String result = startProfile(token, configFile, profileName, outputPath, statusCallback, errorCallback, dataCallback);
                    reply.writeNoException();
                    // Parcel.writeString accepts null, so a null handle from startProfile reaches
                    // the caller as null.
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_stopProfile: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    String handle = data.readString();
                    boolean result = stopProfile(token, handle);
                    reply.writeNoException();
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isProfileActive: {
                	data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    String configFile = data.readString();
                    String profileName = data.readString();
                    String result = isProfileActive(token, configFile, profileName);
                    reply.writeNoException();
                    // A null result, meaning no active profile, travels unchanged through
                    // writeString and readString.
                    reply.writeString(result);
                    return true;
                }
            }
            // Unmatched codes go to Binder.onTransact, which handles framework-defined codes and
            // returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements IMALCoreAPI {
            private IBinder mRemote;
 
            Proxy(IBinder remote) {
                mRemote = remote;
            }
 
            @Override
            public IBinder asBinder() {
                // Returns the remote binder it wraps, so passing a Proxy on to another call sends
                // the original service binder.
                return mRemote;
            }
 
            public String getInterfaceDescriptor() {
                // Answered locally, without a transaction to the service.
                return DESCRIPTOR;
            }
 
            @Override
            public boolean register(IBinder token) throws RemoteException
            {
                // Parcels come from a shared pool; the finally block returns both even when
                // transact or readException throws, so none leak.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    // Flag 0 makes the call synchronous: this thread blocks until the service has
                    // filled the reply.
                    mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
                    // readException rethrows an exception the service wrote in place of
                    // writeNoException, so it must come before the result is read.
                    _reply.readException();
                    // Decodes the 1 or 0 written by onTransact.
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean unregister(IBinder token) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    mRemote.transact(Stub.TRANSACTION_unregister, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isRegistered(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    mRemote.transact(Stub.TRANSACTION_isRegistered, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            @Override
            public String startProfile(IBinder token, String configFile, String profileName, String outputPath,
            		IMALCallback statusCallback, IMALCallback errorCallback, IMALCallback dataCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    _data.writeString(configFile);
                    _data.writeString(profileName);
                    _data.writeString(outputPath);
                    // Null callbacks are sent as null binders instead of calling asBinder on null.
                    _data.writeStrongBinder(((statusCallback != null) ? (statusCallback.asBinder()) : (null)));
                    _data.writeStrongBinder(((errorCallback != null) ? (errorCallback.asBinder()) : (null)));
                    _data.writeStrongBinder(((dataCallback != null) ? (dataCallback.asBinder()) : (null)));
                    // The reply carries the handle string or null; startProfile gives null when it
                    // does not start a session.
                    mRemote.transact(Stub.TRANSACTION_startProfile, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean stopProfile(IBinder token, String handle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    // The handle must be passed back exactly as startProfile returned it, because
                    // the service looks it up as a map key.
                    _data.writeString(handle);
                    mRemote.transact(Stub.TRANSACTION_stopProfile, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            @Override
            public String isProfileActive(IBinder token, String configFile, String profileName) throws RemoteException {
            	// Same sequence as the other methods; only the local variable names differ.
            	Parcel data = Parcel.obtain();
            	Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(token);
                    data.writeString(configFile);
                    data.writeString(profileName);
                    mRemote.transact(Stub.TRANSACTION_isProfileActive, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();

                }
                return result;
            }
        }         
    }
}
