/*
 * Defines a one-method Binder interface that lets one process push a Bundle to another and get an
 * int back, using the usual pair of a local Stub and a remote Proxy. A caller holding an IBinder
 * goes through Stub.asInterface, which returns either the in-process implementation or a Proxy.
 * The Proxy writes the call into a Parcel, and the receiving Stub's onTransact reads it back in
 * the same order before calling the implementation.
 */
package io.dcloud.qapp.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiProcessClient extends IInterface{
    
    abstract class Stub extends Binder implements IMultiProcessClient {

        private static class Proxy implements IMultiProcessClient {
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
            public int onServerSendData2Client(Bundle req) throws RemoteException {
                // Both parcels come from the shared pool and go back to it in the finally block,
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    // An int flag of 1 or 0 comes before the Bundle so that a null argument can be
                    // sent and restored as null; onTransact reads this flag first.
                    if(req!=null){
                        data.writeInt(1);
                        req.writeToParcel(data,0);
                    } else{
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onServerSendData2Client,data,reply,0);
                    // Rethrows here any exception the remote side wrote into the reply; the int
                    // result is read only when no exception was written.
                    reply.readException();
                    return reply.readInt();
                } finally{
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR="io.dcloud.qapp.aidl.IMultiProcessClient";

        static final int TRANSACTION_onServerSendData2Client=IBinder.FIRST_CALL_TRANSACTION;

        /**
         * Registering the descriptor lets queryLocalInterface find this object, so asInterface
         * skips the Proxy when caller and implementation share a process.
         */
        public Stub(){
            attachInterface(this,DESCRIPTOR);
        }

        public static IMultiProcessClient asInterface(IBinder iBinder){
            if(iBinder==null){
                return null;
            }
            IInterface iInterface=iBinder.queryLocalInterface(DESCRIPTOR);
            if(iInterface!=null&&(iInterface instanceof IMultiProcessClient)){
                return (IMultiProcessClient)iInterface;
            } else{
                return new Proxy(iBinder);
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
            case TRANSACTION_onServerSendData2Client: {
                // Rejects the call unless the parcel starts with the same descriptor token that
                // the Proxy wrote.
                data.enforceInterface(DESCRIPTOR);
                android.os.Bundle _arg0;
                if((0!=data.readInt())){
                    _arg0=android.os.Bundle.CREATOR.createFromParcel(data);
                } else{
                    _arg0=null;
                }
                int _result=this.onServerSendData2Client(_arg0);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            // Answers the framework's descriptor query with the same string that both sides use as
            // their interface token.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code,data,reply,flags);
        }
    }

    int onServerSendData2Client(Bundle req) throws RemoteException;
}
