/*
 * Delivers updates about one tracked printer across processes. The client passes this callback to
 * IHwPrintManager.startTrackDevice. The service wraps the received binder in a Proxy and calls
 * onDeviceInfoChange with a reason code and the printer's HwPrinterInfo as transaction 1. The
 * client's Stub reads both back in onTransact. Writer and reader must keep the same descriptor,
 * transaction code and field order.
 */
package com.huawei.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of a tracked printer; the reasons are the TrackedDeviceInfoChange codes (2: its capabilities
 * are known, 3 to 9: tracking failed).
 */
public interface ITrackedDeviceInfoChange extends IInterface {
    void onDeviceInfoChange(int reason, HwPrinterInfo info) throws RemoteException;

    public abstract class Stub extends Binder implements ITrackedDeviceInfoChange {
        private static final String DESCRIPTOR = "com.huawei.print.ITrackedDeviceInfoChange";
        static final int TRANSACTION_onDeviceInfoChange = 1;

        private static class Proxy implements ITrackedDeviceInfoChange {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onDeviceInfoChange(int reason, HwPrinterInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(reason);
                    // info must be non-null, because it is written directly and the reader always
                    // expects a HwPrinterInfo.
                    info.writeToParcel(data, 0);
                    // Flags 0 make this two-way: the service waits until the client's
                    // onDeviceInfoChange returns, and readException rethrows any exception it
                    // reported.
                    this.mRemote.transact(TRANSACTION_onDeviceInfoChange, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally, so the parcels return to the pool even when transact
                    // throws RemoteException.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. An object from this process is returned as itself, so its calls skip
         * parceling. A remote binder is wrapped in a Proxy.
         */
        public static ITrackedDeviceInfoChange asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof ITrackedDeviceInfoChange) {
                return (ITrackedDeviceInfoChange) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onDeviceInfoChange:
                    parcel.enforceInterface(DESCRIPTOR);
                    // The reason is read before the printer, matching the Proxy's write order,
                    // because arguments are evaluated left to right.
                    onDeviceInfoChange(parcel.readInt(), HwPrinterInfo.CREATOR.createFromParcel(parcel));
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
