/*
 * Defines the print service's Binder interface together with its marshalling. A client wraps the
 * service binder with Stub.asInterface and calls the five methods on the Proxy, which sends each
 * one under its own transaction code from 1 to 5. The service's Stub subclass reads the arguments
 * back in onTransact and dispatches to its implementation. Callbacks and the job adapter travel as
 * binders, so the service later calls back into the client through those interfaces' own Proxy
 * classes. Every call is two-way: the client blocks until the service method returns.
 */
package com.huawei.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the print service (bound with action com.huawei.print.PRINT_MANAGER_SERVICE):
 * printer discovery, tracking of one printer and printing a job on it.
 */
public interface IHwPrintManager extends IInterface {
    void startDiscovery(IHwPrintDiscoveryCallback callback) throws RemoteException;

    void stopDiscovery(IHwPrintDiscoveryCallback callback) throws RemoteException;

    void startTrackDevice(HwPrinterInfo printer, long interval, ITrackedDeviceInfoChange callback) throws RemoteException;

    void stopTrackDevice(HwPrinterInfo printer, ITrackedDeviceInfoChange callback) throws RemoteException;

    void print(HwPrintJob job, HwPrinterInfo printer, IHwPrintJobAdapter adapter, IHwPrintJobChangeCallback callback)
            throws RemoteException;

    public abstract class Stub extends Binder implements IHwPrintManager {
        private static final String DESCRIPTOR = "com.huawei.print.IHwPrintManager";
        /**
         * The codes are the wire contract. Proxy and Stub must use the same numbers, or a call
         * lands on the wrong method or is refused.
         */
        static final int TRANSACTION_startDiscovery = 1;
        static final int TRANSACTION_stopDiscovery = 2;
        static final int TRANSACTION_startTrackDevice = 3;
        static final int TRANSACTION_stopTrackDevice = 4;
        static final int TRANSACTION_print = 5;

        private static class Proxy implements IHwPrintManager {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void startDiscovery(IHwPrintDiscoveryCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // A null callback is sent as a null binder. On the receiving side,
                // readStrongBinder gives null and asInterface turns it back into null.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_startDiscovery, data);
            }

            @Override
            public void stopDiscovery(IHwPrintDiscoveryCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_stopDiscovery, data);
            }

            @Override
            public void startTrackDevice(HwPrinterInfo printer, long interval, ITrackedDeviceInfoChange callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // printer must be non-null, because it is written directly. Its fields come before
                // the interval and the binder, which is the order onTransact reads them in.
                printer.writeToParcel(data, 0);
                data.writeLong(interval);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_startTrackDevice, data);
            }

            @Override
            public void stopTrackDevice(HwPrinterInfo printer, ITrackedDeviceInfoChange callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                printer.writeToParcel(data, 0);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_stopTrackDevice, data);
            }

            @Override
            public void print(HwPrintJob job, HwPrinterInfo printer, IHwPrintJobAdapter adapter,
                              IHwPrintJobChangeCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // Order on the wire: job, printer, adapter binder, callback binder. The print case
                // in onTransact reads the same sequence. job and printer must be non-null; the two
                // binders may be null.
                job.writeToParcel(data, 0);
                printer.writeToParcel(data, 0);
                data.writeStrongBinder(adapter != null ? adapter.asBinder() : null);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_print, data);
            }

            /**
             * Shared ending for all five calls: sends data with flags 0, waits, rethrows a remote
             * exception via readException, and recycles both parcels. It takes ownership of data,
             * so callers must not touch it afterwards.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    this.mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registers this object under DESCRIPTOR, which is what lets same-process asInterface
         * return it without a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. A local IHwPrintManager is returned directly, and anything else is
         * wrapped in a Proxy.
         */
        public static IHwPrintManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof IHwPrintManager) {
                return (IHwPrintManager) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_startDiscovery:
                    parcel.enforceInterface(DESCRIPTOR);
                    // asInterface returns the caller's own object if it lives in this process, and
                    // otherwise a Proxy that calls back over Binder.
                    startDiscovery(IHwPrintDiscoveryCallback.Stub.asInterface(parcel.readStrongBinder()));
                    // break rather than return, so all five calls share the writeNoException at
                    // the end.
                    break;
                case TRANSACTION_stopDiscovery:
                    parcel.enforceInterface(DESCRIPTOR);
                    stopDiscovery(IHwPrintDiscoveryCallback.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case TRANSACTION_startTrackDevice:
                    parcel.enforceInterface(DESCRIPTOR);
                    // Left-to-right argument evaluation reads the printer, then the long, then the
                    // binder, matching startTrackDevice in the Proxy.
                    startTrackDevice(HwPrinterInfo.CREATOR.createFromParcel(parcel), parcel.readLong(),
                            ITrackedDeviceInfoChange.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case TRANSACTION_stopTrackDevice:
                    parcel.enforceInterface(DESCRIPTOR);
                    stopTrackDevice(HwPrinterInfo.CREATOR.createFromParcel(parcel),
                            ITrackedDeviceInfoChange.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                case TRANSACTION_print:
                    parcel.enforceInterface(DESCRIPTOR);
                    // Reads job, printer, adapter and callback in the order the Proxy wrote them.
                    print(HwPrintJob.CREATOR.createFromParcel(parcel), HwPrinterInfo.CREATOR.createFromParcel(parcel),
                            IHwPrintJobAdapter.Stub.asInterface(parcel.readStrongBinder()),
                            IHwPrintJobChangeCallback.Stub.asInterface(parcel.readStrongBinder()));
                    break;
                // Returns before writeNoException, so this reply holds only the descriptor string.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, parcel, reply, flags);
            }
            // Reached only when the called method returned normally. It writes the header that the
            // Proxy's readException expects.
            reply.writeNoException();
            return true;
        }
    }
}
