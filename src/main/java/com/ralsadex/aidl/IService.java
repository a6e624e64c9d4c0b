/*
 * Defines a binder interface through which a client registers and unregisters an ICallback with a
 * service, plus the Stub and Proxy that carry those two calls between processes. A caller gets an
 * IService from Stub.asInterface. In the same process that is the Stub itself, so calls are plain
 * method calls; otherwise each call goes through Proxy, which writes the interface token and the
 * callback's binder into a Parcel and transacts. On the receiving side Stub.onTransact checks the
 * token, turns the binder back into an ICallback and calls the implementation.
 */
package com.ralsadex.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the login service of another app. Its .aidl is not in this repo, so the descriptor
 * and the transaction codes follow ICallback's convention and AIDL's declaration order.
 */
public interface IService extends IInterface
{
  void registerCallback(ICallback cb) throws RemoteException;
  
  void unregisterCallback(ICallback cb) throws RemoteException;
  
  public static abstract class Stub extends Binder implements IService
  {
    /**
     * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
     * which throws for a parcel carrying any other descriptor.
     */
    private static final String DESCRIPTOR = "com.ralsadex.aidl.IService";
    /**
     * Register is FIRST_CALL_TRANSACTION + 0 and unregister is + 1. The other side must use the
     * same numbers, or a call reaches the wrong method or falls through to super.onTransact.
     */
    static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
    
    public Stub()
    {
      // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface returns it
      // to callers in the same process.
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * Returns null for null, the stub itself in the same process, otherwise a Proxy.
     */
    public static IService asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IService))) {
        return (IService)iin;
      }
      return new Proxy(obj);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      switch (code)
      {
        case TRANSACTION_registerCallback:
          data.enforceInterface(DESCRIPTOR);
          // A null binder becomes a null callback, because asInterface returns null for null.
          registerCallback(ICallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        case TRANSACTION_unregisterCallback:
          data.enforceInterface(DESCRIPTOR);
          unregisterCallback(ICallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        // Answers the platform's descriptor query with DESCRIPTOR and writes no exception header.
        case INTERFACE_TRANSACTION: 
          reply.writeString(DESCRIPTOR);
          return true;
        default: 
          return super.onTransact(code, data, reply, flags);
      }
    }
    
    private static class Proxy implements IService {
        private IBinder mRemote;

        Proxy(IBinder remote) {
            this.mRemote = remote;
        }

        public IBinder asBinder() {
            return this.mRemote;
        }

        public String getInterfaceDescriptor() {
            return DESCRIPTOR;
        }

        public void registerCallback(ICallback cb) throws RemoteException {
            transactCallback(TRANSACTION_registerCallback, cb);
        }

        public void unregisterCallback(ICallback cb) throws RemoteException {
            transactCallback(TRANSACTION_unregisterCallback, cb);
        }

        // Passes the callback as a binder, so the service can call showResult back on it.
        private void transactCallback(int code, ICallback cb) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                // A null callback is sent as a null binder, which the receiving onTransact turns
                // back into null.
                _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                this.mRemote.transact(code, _data, _reply, 0);
                // Rethrows on this thread an exception that the service wrote into the reply.
                _reply.readException();
            } finally {
                // Both parcels go back to the pool even when transact or readException throws.
                _reply.recycle();
                _data.recycle();
            }
        }
    }

  }
}
