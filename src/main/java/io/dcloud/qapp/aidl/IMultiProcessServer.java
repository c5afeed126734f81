/*
 * Defines the Binder interface in the other direction: a caller sends a request Bundle plus an
 * IMultiProcessClient callback and gets a Bundle back. The Proxy and the Stub mirror each other's
 * parcel layout. The request carries the interface token, a presence flag, the request Bundle and
 * then the callback's binder. The reply carries an exception marker, a presence flag and the
 * result Bundle. Because the callback crosses the process boundary as a binder, the implementation
 * can later call onServerSendData2Client on it to push data back.
 */
package io.dcloud.qapp.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiProcessServer extends IInterface{

    abstract class Stub extends Binder implements IMultiProcessServer  {

        private static class Proxy implements IMultiProcessServer {
            private IBinder remote;
            Proxy(IBinder remote){
                this.remote = remote;
            }
            @Override
            public IBinder asBinder() {
                return remote;
            }
            public String getInterfaceDescriptor(){
                return DESCRIPTOR;
            }
            @Override
            public Bundle onClientSendData2Server(Bundle req,
            io.dcloud.qapp.aidl.IMultiProcessClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle _result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(req!=null){
                        data.writeInt(1);
                        req.writeToParcel(data,0);
                    } else{
                        data.writeInt(0);
                    }
                    // Only the callback's binder is written. A null callback goes out as a null
                    // binder and arrives as null, because asInterface returns null for a null
                    // binder.
                    data.writeStrongBinder((client!=null)?(client.asBinder()):null);
                    remote.transact(TRANSACTION_onClientSendData2Server,data,reply,0);
                    reply.readException();
                    // A flag of 0 means the implementation returned null; a flag of 1 means a
                    // Bundle follows in the reply.
                    if((0!=reply.readInt())){
                        _result=android.os.Bundle.CREATOR.createFromParcel(reply);
                    } else{
                        _result=null;
                    }
                } finally{
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }

        private static final String DESCRIPTOR="io.dcloud.qapp.aidl.IMultiProcessServer";
        /**
         * Holds the same value as the client interface's transaction code; each Stub checks only
         * its own descriptor in onTransact.
         */
        static final int TRANSACTION_onClientSendData2Server=IBinder.FIRST_CALL_TRANSACTION;
        public Stub(){
            attachInterface(this,DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and returns the local Stub itself when it lives in this
         * process. Otherwise it returns a Proxy that forwards each call through transact.
         */
        public static io.dcloud.qapp.aidl.IMultiProcessServer asInterface(IBinder iBinder){
            if(iBinder==null){
                return null;
            }
            IInterface iInterface=iBinder.queryLocalInterface(DESCRIPTOR);
            if(iInterface!=null&&(iInterface instanceof IMultiProcessServer)){
                return (IMultiProcessServer)iInterface;
            } else{
                return new IMultiProcessServer.Stub.Proxy(iBinder);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data,
        Parcel reply, int flags) throws RemoteException {
            switch(code){
            case TRANSACTION_onClientSendData2Server: {
                data.enforceInterface(DESCRIPTOR);
                android.os.Bundle _arg0;
                if((0!=data.readInt())){
                    _arg0=android.os.Bundle.CREATOR.createFromParcel(data);
                } else{
                    _arg0=null;
                }
                io.dcloud.qapp.aidl.IMultiProcessClient _arg1;
                // Turns the received binder back into a callable client: a Proxy when the client
                // lives in another process, or the original object when it is local.
                _arg1=IMultiProcessClient.Stub.asInterface(data.readStrongBinder());
                Bundle _result=this.onClientSendData2Server(_arg0,_arg1);
                reply.writeNoException();
                if(_result!=null){
                    reply.writeInt(1);
                    // The PARCELABLE_WRITE_RETURN_VALUE flag marks the Bundle as a return value
                    // while it is written into the reply.
                    _result.writeToParcel(reply,android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else{
                    reply.writeInt(0);
                }
                return true;
            }
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes other than the two handled above fall through to Binder's default handling.
            return super.onTransact(code,data,reply,flags);
        }
    }

    Bundle onClientSendData2Server(Bundle req, IMultiProcessClient client) throws RemoteException;
}
