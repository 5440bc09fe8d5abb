/*
 * Lets the print service pull the content of one job file from its owner over Binder. The owner
 * passes this adapter's binder through IHwPrintManager.print. The service's Proxy parcels the
 * FileInfo and a ParcelFileDescriptor as transaction 1. The Stub implementation on the other end
 * writes the file's bytes into that descriptor. Because a descriptor crossing Binder is
 * duplicated, the receiver holds its own handle to the same open file or pipe.
 */
package com.huawei.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Asked by the print service for the content of one file of a job, written into the descriptor it hands
 * over.
 */
public interface IHwPrintJobAdapter extends IInterface {
    void transferFileContent(FileInfo fileInfo, ParcelFileDescriptor destination) throws RemoteException;

    public abstract class Stub extends Binder implements IHwPrintJobAdapter {
        private static final String DESCRIPTOR = "com.huawei.print.IHwPrintJobAdapter";
        static final int TRANSACTION_transferFileContent = 1;

        private static class Proxy implements IHwPrintJobAdapter {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void transferFileContent(FileInfo fileInfo, ParcelFileDescriptor destination) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Both arguments must be non-null: each is written directly, without a null
                    // marker. onTransact reads exactly these two objects, in this order.
                    fileInfo.writeToParcel(data, 0);
                    // Flag 0 rather than PARCELABLE_WRITE_RETURN_VALUE, so the sender's descriptor
                    // is not closed by writing it.
                    destination.writeToParcel(data, 0);
                    // Two-way call: the service waits until transferFileContent has returned on
                    // the other side. readException then rethrows any exception written there.
                    this.mRemote.transact(TRANSACTION_transferFileContent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. A local object registered under DESCRIPTOR is returned directly, and
         * anything else is wrapped in a Proxy.
         */
        public static IHwPrintJobAdapter asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof IHwPrintJobAdapter) {
                return (IHwPrintJobAdapter) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_transferFileContent:
                    parcel.enforceInterface(DESCRIPTOR);
                    // FileInfo is read before the descriptor, the same order the Proxy wrote them.
                    // Java's left-to-right argument evaluation guarantees this.
                    transferFileContent(FileInfo.CREATOR.createFromParcel(parcel),
                            ParcelFileDescriptor.CREATOR.createFromParcel(parcel));
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, parcel, reply, flags);
            }
        }
    }
}
