/*
 * Declares a binder interface with two calls, vmStateChanged and reGetAccessToken, together with
 * its transport classes. Stub receives transactions and dispatches them to a local implementation,
 * Proxy packs arguments into a Parcel and sends them through a remote IBinder, and Default does
 * nothing. Both sides must agree on the descriptor string, the transaction codes and the argument
 * order, with HwCloudParam written by its own writeToParcel.
 */
package com.huawei.ahdp.session;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IVmCallback extends IInterface
{
  public abstract void reGetAccessToken()
    throws RemoteException;

  public abstract void vmStateChanged(HwCloudParam param, int value1, int value2, int value3)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IVmCallback
  {
    private static final String DESCRIPTOR = "com.huawei.ahdp.session.IVmCallback";
    static final int TRANSACTION_reGetAccessToken = 2;
    static final int TRANSACTION_vmStateChanged = 1;

    public Stub()
    {
      attachInterface(this, "com.huawei.ahdp.session.IVmCallback");
    }

    /**
     * Returns the local object when the binder lives in the same process, so no parceling happens;
     * otherwise wraps the binder in a Proxy. A null binder gives null.
     */
    public static IVmCallback asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface("com.huawei.ahdp.session.IVmCallback");
      if ((localInterface != null) && ((localInterface instanceof IVmCallback)))
        return (IVmCallback)localInterface;

      return new Proxy(binder);
    }

    public static IVmCallback getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }

    /**
     * Only the first non-null implementation is kept; later calls return false and leave it
     * unchanged.
     */
    public static boolean setDefaultImpl(IVmCallback impl)
    {
      if ((Proxy.sDefaultImpl == null) && (impl != null))
      {
        Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Unknown codes go to Binder's own handling. The vmStateChanged case has no statements and
     * falls out of the switch into the code after it, which reads the flag int, the optional
     * HwCloudParam and three ints in the order Proxy.vmStateChanged writes them.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // interface descriptor query
      case IBinder.INTERFACE_TRANSACTION:
        reply.writeString("com.huawei.ahdp.session.IVmCallback");
        return true;
      case TRANSACTION_reGetAccessToken:
        data.enforceInterface("com.huawei.ahdp.session.IVmCallback");
        reGetAccessToken();
        reply.writeNoException();
        return true;
      case TRANSACTION_vmStateChanged:
      }
      data.enforceInterface("com.huawei.ahdp.session.IVmCallback");
      HwCloudParam param;
      // A 0 flag means the caller passed null, so no HwCloudParam data follows in the Parcel.
      if (data.readInt() != 0)
        param = HwCloudParam.CREATOR.createFromParcel(data);
      else
        param = null;
      // Java evaluates arguments left to right, so the three readInt calls map to value1, value2
      // and value3 in write order.
      vmStateChanged(param, data.readInt(), data.readInt(), data.readInt());
      reply.writeNoException();
      return true;
    }

    private static class Proxy
      implements IVmCallback
    {
      public static IVmCallback sDefaultImpl;
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return "com.huawei.ahdp.session.IVmCallback";
      }

      public void reGetAccessToken()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.huawei.ahdp.session.IVmCallback");
          // A false result from transact means the call was not handled; only then, and only if a
          // default implementation is set, the call runs locally instead. Otherwise readException
          // rethrows any exception the remote side recorded.
          if ((!this.mRemote.transact(TRANSACTION_reGetAccessToken, data, reply, 0)) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().reGetAccessToken();
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void vmStateChanged(HwCloudParam param, int value1, int value2, int value3)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.huawei.ahdp.session.IVmCallback");
          // Writes 1 followed by the parcel body, or just 0 for null, matching the flag check in
          // Stub.onTransact.
          if (param != null)
          {
            data.writeInt(1);
            param.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeInt(value1);
          data.writeInt(value2);
          data.writeInt(value3);
          if ((!this.mRemote.transact(TRANSACTION_vmStateChanged, data, reply, 0)) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().vmStateChanged(param, value1, value2, value3);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          // Both Parcels came from Parcel.obtain and are recycled on every path, including the
          // early return and any exception.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }

  /**
   * No-op implementation whose asBinder returns null; it can serve as the fallback registered
   * through setDefaultImpl.
   */
  public static class Default
    implements IVmCallback
  {
    public IBinder asBinder()
    {
      return null;
    }

    public void reGetAccessToken()
      throws RemoteException
    {
    }

    public void vmStateChanged(HwCloudParam param, int value1, int value2, int value3)
      throws RemoteException
    {
    }
  }
}
