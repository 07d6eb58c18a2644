/*
 * Defines the callback interface that a remote service uses to send status codes and result item
 * lists back into this process over Binder. CallBackStub is the receiving side: onTransact turns
 * transaction 1 into onStatus and transaction 2 into onItems. CallBackProxy is the sending side
 * and packs the same arguments under the same codes and interface token, so both classes must keep
 * codes and argument order in step. asInterface hands back the local object when the binder lives
 * in this process and wraps a binder from another process in a proxy.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface RemoteCallBack extends IInterface
{
  void onStatus(int type) throws RemoteException;
  void onItems(List<ResultItem> items) throws RemoteException;
  public static abstract class CallBackStub extends Binder
    implements RemoteCallBack
  {
    public CallBackStub()
    {
      // Pairing this object with the descriptor lets queryLocalInterface on this same binder
      // return it, so asInterface in this process skips the proxy.
      attachInterface(this, "com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack");
    }
    
    public static RemoteCallBack asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack");
      if ((iin != null) && ((iin instanceof RemoteCallBack))) {
        return (RemoteCallBack)iin;
      }
      // A null query result means the binder comes from another process, so each call must become
      // a transaction through the proxy.
      return new CallBackProxy(obj);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      case 1: 
        // The caller's interface token is checked before any argument is read, so a parcel meant
        // for another interface fails here instead of being read as the wrong fields.
        data.enforceInterface("com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack");
        int _arg0 = data.readInt();
        onStatus(_arg0);
        return true;
      case 2: 
    	  data.enforceInterface("com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack");
          // Reads back the length-prefixed list that the proxy's writeTypedList wrote, rebuilding
          // each element through ResultItem.CREATOR.
          java.util.List<ResultItem> _arg0_2 = data.createTypedArrayList(ResultItem.CREATOR);
          onItems(_arg0_2);
          return true;
        case INTERFACE_TRANSACTION: 
        reply.writeString("com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack");
        return true;
      }
      // Codes other than 1, 2 and INTERFACE_TRANSACTION go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
    
    private static class CallBackProxy
      implements RemoteCallBack
    {
      private IBinder remote;
      
      CallBackProxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      public void onStatus(int type)
        throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack");
          _data.writeInt(type);
          // FLAG_ONEWAY: transact returns without waiting and no reply parcel is used.
          this.remote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }
      public void onItems(List<ResultItem> items)
    	        throws RemoteException
    	      {
    	        android.os.Parcel _data = android.os.Parcel.obtain();
    	        try
    	        {
    	          _data.writeInterfaceToken("com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack");
    	          // A null list is written as length -1 and arrives as null on the receiving side.
    	          _data.writeTypedList(items);
    	          this.remote.transact(2, _data, null, IBinder.FLAG_ONEWAY);
    	        }
    	        finally
    	        {
    	          // Recycling in finally returns the parcel to the pool even when transact throws.
    	          _data.recycle();
    	        }
    	      }
    } 
  }
}
