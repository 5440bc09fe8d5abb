/*
 * Reports a submitted job's status back to whoever started it. The callback's binder reaches the
 * print service through IHwPrintManager.print, where asInterface turns it into a Proxy. Each
 * onStatus call then parcels the status int and the HwPrintJob as transaction 1. The Stub on the
 * receiving side reads them back in onTransact and calls its own onStatus.
 */
package com.huawei.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Status of a submitted job, with the android.print.PrintJobInfo state values.
 */
public interface IHwPrintJobChangeCallback extends IInterface {
    void onStatus(int status, HwPrintJob job) throws RemoteException;

    public abstract class Stub extends Binder implements IHwPrintJobChangeCallback {
        private static final String DESCRIPTOR = "com.huawei.print.IHwPrintJobChangeCallback";
        static final int TRANSACTION_onStatus = 1;

        private static class Proxy implements IHwPrintJobChangeCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onStatus(int status, HwPrintJob job) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    // job must be non-null, because it is written directly with no null marker.
                    job.writeToParcel(data, 0);
                    // Two-way with flags 0: the sender blocks until the receiver's onStatus
                    // returns, and readException rethrows any exception it reported.
                    this.mRemote.transact(TRANSACTION_onStatus, data, reply, 0);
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
         * Null gives null. A same-process object is returned as itself and skips parceling. A
         * remote binder is wrapped in a Proxy.
         */
        public static IHwPrintJobChangeCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof IHwPrintJobChangeCallback) {
                return (IHwPrintJobChangeCallback) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onStatus:
                    parcel.enforceInterface(DESCRIPTOR);
                    // The status int is read before the job, matching the write order. Arguments
                    // are evaluated left to right.
                    onStatus(parcel.readInt(), HwPrintJob.CREATOR.createFromParcel(parcel));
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
