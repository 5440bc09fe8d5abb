/*
 * Defines a Binder interface for driving a remote VM session: launching and ending it, reading and
 * setting an instance-status flag and an update flag, listing running apps, registering callbacks
 * and force-killing the process. Stub is the service-side base class, and Proxy is the caller
 * side. Each Proxy method writes the token and its arguments in a fixed order, and Stub.onTransact
 * reads them back in that same order before calling the real method. The service then writes an
 * exception header followed by any result. A single static fallback, set through setDefaultImpl,
 * is used by Proxy whenever transact returns false.
 */
package com.huawei.ahdp.session;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.ahdp.wi.cs.App;

import java.util.List;

/**
 * Each method declares RemoteException, which binder calls raise when the transaction to the other
 * process fails.
 */
public interface IVmService extends IInterface {
    void forceKillProcess() throws RemoteException;

    List<App> getRunningAppList() throws RemoteException;

    boolean getSessionUpdateFlag() throws RemoteException;

    String getTestValue(int option) throws RemoteException;

    boolean getVmInstanceStatus() throws RemoteException;

    void registerCallback(IVmCallback iVmCallback) throws RemoteException;

    void setVmInstanceStatus(boolean state) throws RemoteException;

    void unregisterCallback(IVmCallback iVmCallback) throws RemoteException;

    /**
     * A null HwCloudParam is allowed; it crosses the process boundary as a presence flag of 0 and
     * arrives as null.
     */
    boolean vmLaunch(HwCloudParam hwCloudParam) throws RemoteException;

    void vmTerm() throws RemoteException;

    /**
     * Subclass Stub in the service process and hand it out as the IBinder; clients wrap that
     * IBinder with asInterface.
     */
    public abstract class Stub extends Binder implements IVmService {
        /**
         * Interface token that both sides must agree on; every Proxy call writes this string and
         * every onTransact case enforces it.
         */
        private static final String DESCRIPTOR = "com.huawei.ahdp.session.IVmService";
        /**
         * These codes are the wire identity of each method and are shared by Proxy and onTransact,
         * so both ends of a connection must use the same table.
         */
        static final int TRANSACTION_forceKillProcess = 9;
        static final int TRANSACTION_getRunningAppList = 7;
        static final int TRANSACTION_getSessionUpdateFlag = 8;
        static final int TRANSACTION_getTestValue = 10;
        static final int TRANSACTION_getVmInstanceStatus = 6;
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_setVmInstanceStatus = 5;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_vmLaunch = 3;
        static final int TRANSACTION_vmTerm = 4;

        /**
         * Runs in the client process and turns each interface call into one synchronous transact
         * on the remote binder.
         */
        private static class Proxy implements IVmService {
            /**
             * Static, so one fallback is shared by every Proxy in the process.
             */
            public static IVmService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.huawei.ahdp.session.IVmService";
            }

            @Override // com.huawei.ahdp.session.IVmService
            public void registerCallback(IVmCallback iVmCallback) throws RemoteException {
                // Both parcels come from the system pool and are recycled in finally, so they go
                // back even when readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.ahdp.session.IVmService");
                    // A null callback is sent as a null binder, and the service side then receives
                    // null from IVmCallback.Stub.asInterface.
                    data.writeStrongBinder(iVmCallback != null ? iVmCallback.asBinder() : null);
                    // transact returns false only when the code is not handled remotely; then, if
                    // a fallback is set, the call goes to it instead. Otherwise readException
                    // rethrows any exception the service wrote.
                    if (this.mRemote.transact(TRANSACTION_registerCallback, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().registerCallback(iVmCallback);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.huawei.ahdp.session.IVmService
            public void unregisterCallback(IVmCallback iVmCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.ahdp.session.IVmService");
                    data.writeStrongBinder(iVmCallback != null ? iVmCallback.asBinder() : null);
                    if (this.mRemote.transact(TRANSACTION_unregisterCallback, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().unregisterCallback(iVmCallback);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.huawei.ahdp.session.IVmService
            public boolean vmLaunch(HwCloudParam hwCloudParam) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.ahdp.session.IVmService");
                    // Presence flag first, then the object's fields; onTransact reads the int
                    // before deciding whether to call the creator.
                    if (hwCloudParam != null) {
                        data.writeInt(1);
                        hwCloudParam.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Fallback is checked before readException, so on that path the reply parcel
                    // is never read.
                    if (!this.mRemote.transact(TRANSACTION_vmLaunch, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().vmLaunch(hwCloudParam);
                    }
                    reply.readException();
                    // Booleans travel as ints, and any nonzero value reads as true.
                    if (reply.readInt() != 0) {
                        return true;
                    }
                    return false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.huawei.ahdp.session.IVmService
            public void vmTerm() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.ahdp.session.IVmService");
                    if (this.mRemote.transact(TRANSACTION_vmTerm, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().vmTerm();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.huawei.ahdp.session.IVmService
            public void setVmInstanceStatus(boolean state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.ahdp.session.IVmService");
                    // Encoded as 1 or 0, matching the readInt() != 0 check in onTransact.
                    data.writeInt(state ? 1 : 0);
                    if (this.mRemote.transact(TRANSACTION_setVmInstanceStatus, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().setVmInstanceStatus(state);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.huawei.ahdp.session.IVmService
            public boolean getVmInstanceStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.ahdp.session.IVmService");
                    boolean result = false;
                    // If transact succeeds, the result comes from the reply: 1 gives true, 0 gives
                    // false.
                    if (!this.mRemote.transact(TRANSACTION_getVmInstanceStatus, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getVmInstanceStatus();
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.huawei.ahdp.session.IVmService
            public List<App> getRunningAppList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.ahdp.session.IVmService");
                    if (!this.mRemote.transact(TRANSACTION_getRunningAppList, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getRunningAppList();
                    }
                    reply.readException();
                    // Reads a count followed by one App per entry through App.CREATOR, mirroring
                    // writeTypedList on the service side; a null list written there comes back as
                    // null.
                    return reply.createTypedArrayList(App.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.huawei.ahdp.session.IVmService
            public boolean getSessionUpdateFlag() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.huawei.ahdp.session.IVmService");
                    // Same fallback rule as the other calls, with the branches inverted: a handled
                    // transaction or a missing fallback reads the reply.
                    if (this.mRemote.transact(TRANSACTION_getSessionUpdateFlag, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            result = true;
                        }
                        return result;
                    }
                    return Stub.getDefaultImpl().getSessionUpdateFlag();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.huawei.ahdp.session.IVmService
            public void forceKillProcess() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.ahdp.session.IVmService");
                    if (this.mRemote.transact(TRANSACTION_forceKillProcess, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().forceKillProcess();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.huawei.ahdp.session.IVmService
            public String getTestValue(int option) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.ahdp.session.IVmService");
                    data.writeInt(option);
                    // option is sent as a plain int and passed unchanged to the service's
                    // getTestValue.
                    if (!this.mRemote.transact(TRANSACTION_getTestValue, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getTestValue(option);
                    }
                    reply.readException();
                    // Reads the single string the service wrote after the exception header; it may
                    // be null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registering this object under the token lets queryLocalInterface find it, so
            // same-process callers skip marshalling entirely.
            attachInterface(this, "com.huawei.ahdp.session.IVmService");
        }

        public static IVmService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Only the first non-null implementation is accepted; later calls, and any call with null,
         * return false and leave it unchanged.
         */
        public static boolean setDefaultImpl(IVmService iVmService) {
            if (Proxy.sDefaultImpl != null || iVmService == null) {
                return false;
            }
            Proxy.sDefaultImpl = iVmService;
            return true;
        }

        /**
         * Returns the local Stub when the binder lives in this process, and otherwise a new Proxy;
         * a null binder gives null.
         */
        public static IVmService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.huawei.ahdp.session.IVmService");
            // A local object that is not an IVmService is treated like a remote one and wrapped in
            // a Proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IVmService)) {
                return new Proxy(iBinder);
            }
            return (IVmService) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches one incoming call by its code. Each case checks the token, reads the
         * arguments in Proxy's write order, calls the method, then writes the exception header
         * followed by any result.
         */
        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is the binder interface-descriptor transaction
            if (code != IBinder.INTERFACE_TRANSACTION) {
                boolean state = false;
                switch (code) {
                    case TRANSACTION_registerCallback:
                        // enforceInterface throws if the caller wrote a different token, so the
                        // method is never reached for a mismatched interface.
                        data.enforceInterface("com.huawei.ahdp.session.IVmService");
                        registerCallback(IVmCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_unregisterCallback:
                        data.enforceInterface("com.huawei.ahdp.session.IVmService");
                        unregisterCallback(IVmCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_vmLaunch:
                        data.enforceInterface("com.huawei.ahdp.session.IVmService");
                        // Reads the presence flag that Proxy.vmLaunch wrote; only a nonzero flag
                        // makes the creator consume the parcel's HwCloudParam fields.
                        HwCloudParam param = data.readInt() != 0 ? HwCloudParam.CREATOR.createFromParcel(data) : null;
                        boolean vmLaunch = vmLaunch(param);
                        reply.writeNoException();
                        reply.writeInt(vmLaunch ? 1 : 0);
                        return true;
                    case TRANSACTION_vmTerm:
                        data.enforceInterface("com.huawei.ahdp.session.IVmService");
                        vmTerm();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_setVmInstanceStatus:
                        data.enforceInterface("com.huawei.ahdp.session.IVmService");
                        // Any nonzero int sets state to true; it otherwise keeps its initial
                        // false.
                        if (data.readInt() != 0) {
                            state = true;
                        }
                        setVmInstanceStatus(state);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_getVmInstanceStatus:
                        data.enforceInterface("com.huawei.ahdp.session.IVmService");
                        boolean vmInstanceStatus = getVmInstanceStatus();
                        reply.writeNoException();
                        reply.writeInt(vmInstanceStatus ? 1 : 0);
                        return true;
                    case TRANSACTION_getRunningAppList:
                        data.enforceInterface("com.huawei.ahdp.session.IVmService");
                        List<App> runningAppList = getRunningAppList();
                        reply.writeNoException();
                        // writeTypedList records the size first and then each App, in the layout
                        // that createTypedArrayList expects on the caller side.
                        reply.writeTypedList(runningAppList);
                        return true;
                    case TRANSACTION_getSessionUpdateFlag:
                        data.enforceInterface("com.huawei.ahdp.session.IVmService");
                        boolean sessionUpdateFlag = getSessionUpdateFlag();
                        reply.writeNoException();
                        reply.writeInt(sessionUpdateFlag ? 1 : 0);
                        return true;
                    case TRANSACTION_forceKillProcess:
                        data.enforceInterface("com.huawei.ahdp.session.IVmService");
                        forceKillProcess();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_getTestValue:
                        data.enforceInterface("com.huawei.ahdp.session.IVmService");
                        String testValue = getTestValue(data.readInt());
                        reply.writeNoException();
                        reply.writeString(testValue);
                        return true;
                    // Unknown codes go to Binder's own handling, which returns false for codes it
                    // does not recognise.
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // Answers the descriptor query with the token, letting a client confirm which
                // interface this binder implements.
                reply.writeString("com.huawei.ahdp.session.IVmService");
                return true;
            }
        }
    }

    /**
     * A stand-alone implementation that needs no service: each method does nothing and returns
     * false or null, and asBinder returns null.
     */
    public static class Default implements IVmService {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.huawei.ahdp.session.IVmService
        public void forceKillProcess() throws RemoteException {
        }

        @Override // com.huawei.ahdp.session.IVmService
        public List<App> getRunningAppList() throws RemoteException {
            return null;
        }

        @Override // com.huawei.ahdp.session.IVmService
        public boolean getSessionUpdateFlag() throws RemoteException {
            return false;
        }

        @Override // com.huawei.ahdp.session.IVmService
        public String getTestValue(int option) throws RemoteException {
            return null;
        }

        @Override // com.huawei.ahdp.session.IVmService
        public boolean getVmInstanceStatus() throws RemoteException {
            return false;
        }

        @Override // com.huawei.ahdp.session.IVmService
        public void registerCallback(IVmCallback iVmCallback) throws RemoteException {
        }

        @Override // com.huawei.ahdp.session.IVmService
        public void setVmInstanceStatus(boolean state) throws RemoteException {
        }

        @Override // com.huawei.ahdp.session.IVmService
        public void unregisterCallback(IVmCallback iVmCallback) throws RemoteException {
        }

        @Override // com.huawei.ahdp.session.IVmService
        public boolean vmLaunch(HwCloudParam hwCloudParam) throws RemoteException {
            return false;
        }

        @Override // com.huawei.ahdp.session.IVmService
        public void vmTerm() throws RemoteException {
        }
    }
}
