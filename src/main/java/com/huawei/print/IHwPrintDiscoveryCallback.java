/*
 * Carries printer discovery events between processes. The print service receives this callback's
 * binder through IHwPrintManager.startDiscovery and wraps it with Stub.asInterface. Each
 * onPrinterStatusChange call on the Proxy writes the change code and the printer into a parcel and
 * sends it as transaction 1. The receiving Stub reads them back in onTransact and calls its own
 * implementation. Both ends must agree on the descriptor, the code and the field order.
 */
package com.huawei.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Discovery callback of the print service: change 0 (Common.ACTION_PRINTER_FOUND) a printer was found, 1 it
 * was lost, 2 it changed, 3 connecting to it failed.
 */
public interface IHwPrintDiscoveryCallback extends IInterface {
    void onPrinterStatusChange(int change, HwPrinterInfo printer) throws RemoteException;

    /**
     * Implement onPrinterStatusChange in a subclass to receive events. The constructor registers
     * the object under DESCRIPTOR, so asInterface in the same process hands back the object
     * itself.
     */
    public abstract class Stub extends Binder implements IHwPrintDiscoveryCallback {
        private static final String DESCRIPTOR = "com.huawei.print.IHwPrintDiscoveryCallback";
        static final int TRANSACTION_onPrinterStatusChange = 1;

        private static class Proxy implements IHwPrintDiscoveryCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onPrinterStatusChange(int change, HwPrinterInfo printer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(change);
                    // printer must be non-null, because writeToParcel is called on it directly and
                    // no null marker is written. onTransact always reads a HwPrinterInfo here.
                    printer.writeToParcel(data, 0);
                    // Flags 0 make the call two-way: the caller blocks until the remote onTransact
                    // returns. readException then rethrows any exception the remote side wrote
                    // into the reply.
                    this.mRemote.transact(TRANSACTION_onPrinterStatusChange, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A same-process binder that registered DESCRIPTOR is returned
         * as itself, so calls skip parceling. Any other binder is wrapped in a Proxy.
         */
        public static IHwPrintDiscoveryCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof IHwPrintDiscoveryCallback) {
                return (IHwPrintDiscoveryCallback) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onPrinterStatusChange:
                    // Reads the token written by writeInterfaceToken and throws SecurityException
                    // if it names another interface.
                    parcel.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the int is read before the
                    // printer, matching the Proxy's write order.
                    onPrinterStatusChange(parcel.readInt(), HwPrinterInfo.CREATOR.createFromParcel(parcel));
                    reply.writeNoException();
                    return true;
                // Answered with the descriptor alone and no exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, parcel, reply, flags);
            }
        }
    }
}
