/*
 * Binder interface through which a client passes its push callback and a PushParam to the server,
 * and switches the server's debug output. The Proxy packs each call into a parcel with the
 * interface token, the arguments and a transaction code. Stub.onTransact reads them back in the
 * same order and calls the local implementation. asInterface returns the local object when the
 * binder lives in this process and a Proxy otherwise. A static default implementation, set at most
 * once, takes the call when transact reports the code as unhandled.
 */
package com.cv.media.lib.push;

/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
public interface IPushServer extends android.os.IInterface
{
  /** Default implementation for IPushServer. */
  public static class Default implements IPushServer
  {
    /**
     * Does nothing and returns no binder, so it is only useful when registered through
     * setDefaultImpl as the fallback for unhandled calls.
     */
    @Override public void connect(IPushClient client, PushParam param) throws android.os.RemoteException
    {
    }
    @Override public void setDebug(boolean debug) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IPushServer
  {
    /**
     * The Proxy writes this as the interface token and onTransact checks it with enforceInterface,
     * so both sides must carry the same string.
     */
    private static final java.lang.String DESCRIPTOR = "com.cv.media.lib.push.IPushServer";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.cv.media.lib.push.IPushServer interface,
     * generating a proxy if needed.
     */
    public static com.cv.media.lib.push.IPushServer asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // queryLocalInterface finds the Stub only when it was attached in this process, so
      // same-process callers skip parceling. PushTest's remote() wrapper has no local interface
      // and so forces the Proxy path.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.cv.media.lib.push.IPushServer))) {
        return ((com.cv.media.lib.push.IPushServer)iin);
      }
      return new com.cv.media.lib.push.IPushServer.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_connect:
        {
          data.enforceInterface(descriptor);
          IPushClient _arg0;
          // A null binder sent by the Proxy comes back here as a null client.
          _arg0 = com.cv.media.lib.push.IPushClient.Stub.asInterface(data.readStrongBinder());
          PushParam _arg1;
          // The leading int is the null marker written by the Proxy: 1 means a PushParam follows
          // and 0 means param was null.
          if ((0!=data.readInt())) {
            _arg1 = PushParam.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          this.connect(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setDebug:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          // Booleans travel as ints, and any non-zero value reads as true.
          _arg0 = (0!=data.readInt());
          this.setDebug(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Binder's own handler returns false for codes it does not know, which is what lets the
          // Proxy fall back to the default implementation.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.cv.media.lib.push.IPushServer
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
      @Override public void connect(IPushClient client, PushParam param) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the client's binder is sent; the receiving side rebuilds an IPushClient around it
          // with asInterface.
          _data.writeStrongBinder((((client!=null))?(client.asBinder()):(null)));
          if ((param!=null)) {
            _data.writeInt(1);
            param.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // A false status means the remote side did not handle the code; the default
          // implementation, if one was registered, then gets the call and no reply is read.
          boolean _status = mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().connect(client, param);
            return;
          }
          // Rethrows on this side an exception the server wrote in place of writeNoException.
          _reply.readException();
        }
        finally {
          // Both parcels are recycled on every path, including the early return through the
          // default implementation and a thrown RemoteException.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setDebug(boolean debug) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((debug)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setDebug, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setDebug(debug);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * One slot shared by every Proxy in the process; setDefaultImpl fills it.
       */
      public static com.cv.media.lib.push.IPushServer sDefaultImpl;
    }
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION and must match the cases in onTransact on both
     * ends; reordering them changes which method an existing caller reaches.
     */
    static final int TRANSACTION_connect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_setDebug = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    public static boolean setDefaultImpl(com.cv.media.lib.push.IPushServer impl) {
      // A second non-null registration throws, while a null one is ignored and returns false
      // without filling the slot.
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.cv.media.lib.push.IPushServer getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void connect(IPushClient client, PushParam param) throws android.os.RemoteException;
  public void setDebug(boolean debug) throws android.os.RemoteException;
}
