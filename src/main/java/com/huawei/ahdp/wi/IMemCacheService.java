/*
 * Binder interface for reading and writing one CharSequence across processes. Stub is the server
 * side: a service subclasses it, and onTransact turns transaction codes 1 and 2 back into
 * getMessage and setMessage calls. asInterface hands callers in the same process the Stub itself,
 * and callers elsewhere a Proxy that packs each call into a Parcel. Both sides write a
 * CharSequence as an int flag followed by the text when the flag is 1, or nothing when it is 0, so
 * null survives the trip.
 */
package com.huawei.ahdp.wi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

/**
 * Binder contract of the main process's clipboard cache (MemCacheService); the session process
 * reads and writes the shared clipboard text through it.
 */
public interface IMemCacheService extends IInterface {
    CharSequence getMessage() throws RemoteException;

    void setMessage(CharSequence message) throws RemoteException;

    public abstract class Stub extends Binder implements IMemCacheService {
        /**
         * The proxy writes this as the interface token and the server checks it with
         * enforceInterface, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.huawei.ahdp.wi.IMemCacheService";
        /**
         * Codes shared by Proxy and onTransact, which must agree; 1 equals
         * IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_getMessage = 1;
        static final int TRANSACTION_setMessage = 2;

        private static class Proxy implements IMemCacheService {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public CharSequence getMessage() throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call blocking, so reply is filled by the time transact
                    // returns.
                    this.mRemote.transact(TRANSACTION_getMessage, data, reply, 0);
                    // Rethrows an exception the server wrote into the reply, before the flag is
                    // read.
                    reply.readException();
                    // A flag of 0 means the service returned null.
                    return reply.readInt() != 0 ? TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMessage(CharSequence message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (message != null) {
                        // Flag 1 tells onTransact that text follows; a null message sends only
                        // flag 0.
                        data.writeInt(1);
                        TextUtils.writeToParcel(message, data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_setMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it when the
            // binder is used in its own process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMemCacheService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof IMemCacheService) {
                return (IMemCacheService) queryLocalInterface;
            }
            // Reached for a binder from another process, whose calls then go through transact.
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getMessage:
                    parcel.enforceInterface(DESCRIPTOR);
                    // Written after writeNoException in the flag-then-text form that
                    // Proxy.getMessage reads back.
                    CharSequence message = getMessage();
                    reply.writeNoException();
                    if (message != null) {
                        reply.writeInt(1);
                        TextUtils.writeToParcel(message, reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_setMessage:
                    parcel.enforceInterface(DESCRIPTOR);
                    setMessage(parcel.readInt() != 0 ? TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel) : null);
                    reply.writeNoException();
                    return true;
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any other code is left to Binder's default handling.
                    return super.onTransact(code, parcel, reply, flags);
            }
        }
    }
}
