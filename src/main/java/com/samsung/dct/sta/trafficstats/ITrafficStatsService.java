package com.samsung.dct.sta.trafficstats;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ITrafficStatsService extends IInterface {
    
    public List <NetworkStatsInfo> getTrafficInfo() throws RemoteException;
    
    /**
     * Server-side base class for a binder service. A subclass implements getTrafficInfo and the
     * framework routes incoming calls to it through onTransact.
     */
    public static abstract class Stub extends Binder implements ITrafficStatsService {
        private static final String DESCRIPTOR = "com.samsung.dct.sta.trafficstats.ITrafficStatsService";
        static final int TRANSACTION_getTrafficInfo = IBinder.FIRST_CALL_TRANSACTION;
        
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Returns the local object directly when the binder lives in this process. Otherwise it
         * wraps the binder in a Proxy that marshals calls across processes. Null input gives null.
         */
        public static ITrafficStatsService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof ITrafficStatsService) {
                return ((ITrafficStatsService) iInterface);
            }
            return new ITrafficStatsService.Stub.Proxy(obj);
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code){
                // Answers the framework's descriptor query, which the proxy side uses to confirm
                // which interface it has reached.
                case INTERFACE_TRANSACTION:{
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getTrafficInfo: {
                    // Rejects a call whose interface token does not match DESCRIPTOR, so the
                    // caller and service must agree on this exact string.
                    data.enforceInterface(DESCRIPTOR);
                    List <NetworkStatsInfo> result = this.getTrafficInfo();
                    // The order of the exception header and then the list must match the proxy's
                    // readException followed by createTypedArrayList.
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                default:{
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        
        private static class Proxy implements ITrafficStatsService{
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
            public List<NetworkStatsInfo> getTrafficInfo() throws RemoteException {
                List<NetworkStatsInfo> _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A flags value of 0 makes this a synchronous call that blocks until the
                    // remote side writes its reply.
                    mRemote.transact(Stub.TRANSACTION_getTrafficInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(NetworkStatsInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        
    }
    
}
