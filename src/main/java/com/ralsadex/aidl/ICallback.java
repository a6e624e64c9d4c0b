/*
 * Defines a one-method Binder callback that carries a status string and a token string across
 * processes. Stub is the receiving side: an object subclasses it, and onTransact reads the two
 * strings in order and calls showResult. asInterface returns the local object when the binder
 * lives in the same process, otherwise it wraps the binder in Proxy, which writes the interface
 * token and both strings and blocks for the reply. Both sides must write and read the strings in
 * the same order.
 */
package com.ralsadex.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface
{
  void showResult(String status, String token) throws RemoteException;
  
  public static abstract class Stub extends Binder implements ICallback
  {
    private static final String DESCRIPTOR = "com.ralsadex.aidl.ICallback";
    /**
     * Shared by Proxy, which sends it, and onTransact, which matches it; FIRST_CALL_TRANSACTION is
     * the lowest code free for user-defined calls.
     */
    static final int TRANSACTION_showResult = IBinder.FIRST_CALL_TRANSACTION + 0;
    
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }
    
    public static ICallback asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      // A binder from this process returns the Stub itself, so calls skip parceling entirely.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof ICallback))) {
        return (ICallback)iin;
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
        case TRANSACTION_showResult:
          // Rejects a parcel whose interface token differs from DESCRIPTOR, so a mismatched caller
          // gets an exception instead of misread strings.
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          showResult(_arg0, _arg1);
          // Marks success in the reply; Proxy's readException on the other side would rethrow an
          // exception written here instead.
          reply.writeNoException();
          return true;
        case INTERFACE_TRANSACTION: 
          reply.writeString(DESCRIPTOR);
          return true;
        default: 
          return super.onTransact(code, data, reply, flags);
      }
    }
    
    private static class Proxy implements ICallback {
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

        public void showResult(String status, String token) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(status);
                _data.writeString(token);
                // Flags 0 makes this a blocking call that waits for the reply.
                this.mRemote.transact(TRANSACTION_showResult, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }
    }

  }
}
