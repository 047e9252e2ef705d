/*
 * Defines the Binder callback contract through which one side pushes messages and connection state
 * to another; PushService calls it and Pusher.PushClient implements it. Proxy writes the interface
 * token and the arguments into a Parcel and sends each call as a one-way transaction, so the
 * caller never waits for or reads a reply. Stub.onTransact checks the token, reads the arguments
 * back in the same order and calls the local implementation. A static fallback implementation,
 * which can be set only once, receives calls whose transact reports them as not handled.
 */
package com.cv.media.lib.push;

/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
public interface IPushClient extends android.os.IInterface
{
  /** Default implementation for IPushClient. */
  public static class Default implements IPushClient
  {
    /**
     * Fallback with empty methods, so calls routed to it are simply dropped.
     */
    @Override public void recvMsg(long code, java.lang.String payload) throws android.os.RemoteException
    {
    }
    @Override public void stateChange(ClientState state) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // Returns null, so this object has no Binder of its own to pass to another process.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IPushClient
  {
    private static final java.lang.String DESCRIPTOR = "com.cv.media.lib.push.IPushClient";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR, so queryLocalInterface on its binder in the same
      // process returns it directly instead of a proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.cv.media.lib.push.IPushClient interface,
     * generating a proxy if needed.
     */
    public static com.cv.media.lib.push.IPushClient asInterface(android.os.IBinder obj)
    {
      // A null binder gives null rather than a proxy wrapping nothing.
      if ((obj==null)) {
        return null;
      }
      // A binder that lives in this process and implements the interface is returned as is. Any
      // other binder is wrapped in a Proxy that marshals each call.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.cv.media.lib.push.IPushClient))) {
        return ((com.cv.media.lib.push.IPushClient)iin);
      }
      return new com.cv.media.lib.push.IPushClient.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // The code picks the method, so the TRANSACTION constants must be the same on the sending
      // and the receiving side.
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          // Answers an interface query with the descriptor, so the caller can check which
          // interface this binder speaks.
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_recvMsg:
        {
          // Rejects a parcel whose leading token is not DESCRIPTOR before any argument is read.
          data.enforceInterface(descriptor);
          long _arg0;
          // Reads must follow Proxy.recvMsg's write order, long then string, or the values come
          // out shifted.
          _arg0 = data.readLong();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.recvMsg(_arg0, _arg1);
          // Nothing is written to reply because the call was sent one-way.
          return true;
        }
        case TRANSACTION_stateChange:
        {
          data.enforceInterface(descriptor);
          ClientState _arg0;
          // Proxy writes 1 before a present state and 0 for null. For example, stateChange(null)
          // sends 0, and the stub passes null on.
          if ((0!=data.readInt())) {
            _arg0 = ClientState.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.stateChange(_arg0);
          return true;
        }
        default:
        {
          // Unknown codes fall through to the default Binder handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.cv.media.lib.push.IPushClient
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void recvMsg(long code, java.lang.String payload) throws android.os.RemoteException
      {
        // The Parcel comes from a pool and is recycled in finally, even when transact throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(code);
          _data.writeString(payload);
          // FLAG_ONEWAY returns without waiting for the other side, so no reply Parcel is needed.
          boolean _status = mRemote.transact(Stub.TRANSACTION_recvMsg, _data, null, android.os.IBinder.FLAG_ONEWAY);
          // A false result means the transaction was not handled, and the call is retried on the
          // fallback if one is set.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().recvMsg(code, payload);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void stateChange(ClientState state) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((state!=null)) {
            _data.writeInt(1);
            state.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_stateChange, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stateChange(state);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      /**
       * One static fallback is shared by every Proxy in the process.
       */
      public static com.cv.media.lib.push.IPushClient sDefaultImpl;
    }
    /**
     * Method codes start at FIRST_CALL_TRANSACTION: recvMsg is +0 and stateChange is +1.
     */
    static final int TRANSACTION_recvMsg = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_stateChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    /**
     * Any second call throws IllegalStateException once a fallback is set, even with null. Null on
     * the first call returns false and leaves it unset.
     */
    public static boolean setDefaultImpl(com.cv.media.lib.push.IPushClient impl) {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.cv.media.lib.push.IPushClient getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void recvMsg(long code, java.lang.String payload) throws android.os.RemoteException;
  public void stateChange(ClientState state) throws android.os.RemoteException;
}
