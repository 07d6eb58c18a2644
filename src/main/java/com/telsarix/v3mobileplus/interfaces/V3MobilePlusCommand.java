/*
 * Defines the command interface that V3MobileClient calls on the bound service, with a stub that
 * decodes incoming transactions and a proxy that encodes outgoing ones. Each method has a fixed
 * transaction code (1 executeCommand, 2 registerCallback, 3 unregisterCallback, 4 syncBundle, 5
 * executeCommandWithExtra), and both sides must write and read arguments in the same order after
 * the same interface token. All five proxy calls pass flags 0, so each blocks for a reply, and an
 * exception that the service records in that reply is thrown again by readException.
 * V3MobileClient calls syncBundle and registerCallback on connect, then executeCommandWithExtra
 * and falls back to executeCommand when it returns null, and calls unregisterCallback on
 * disconnect.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface V3MobilePlusCommand extends IInterface
{
  /**
   * V3MobileClient compares the returned string with "0" or splits it on "|" and takes the second
   * field as a code, so "-1|103" gives 103.
   */
  String executeCommand(String authKey, int mode, String request_package_name, String token) throws RemoteException;
  
  boolean registerCallback(RemoteCallBack callback) throws RemoteException;
  
  boolean unregisterCallback(RemoteCallBack callback) throws RemoteException;
  
  void syncBundle(Bundle option) throws RemoteException;
  /**
   * Takes the same four arguments as executeCommand plus a version string, and travels under code
   * 5 instead of 1.
   */
  String executeCommandWithExtra(String authKey, int mode, String request_package_name, String token, String version) throws RemoteException;
  public static abstract class CommandStub extends Binder
    implements V3MobilePlusCommand
  {
    public static V3MobilePlusCommand asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand");
      if ((iin != null) && ((iin instanceof V3MobilePlusCommand))) {
        return (V3MobilePlusCommand)iin;
      }
      // A binder from another process is wrapped so that each method call becomes a transaction.
      return new CommandProxy(obj);
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      case 1: 
      {
        data.enforceInterface("com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand");
        // Arguments are read in the exact order the proxy wrote them: key, mode, package name,
        // token; changing either side's order assigns values to the wrong parameters.
        String _arg0 = data.readString();
        int _arg1 = data.readInt();
        String _arg2 = data.readString();
        String _arg3 = data.readString();
        String _result = executeCommand(_arg0, _arg1, _arg2, _arg3);
        // The no-exception header goes before the result so that the proxy's readException can
        // tell success from a reported error.
        reply.writeNoException();
        reply.writeString(_result);
        return true;
      }
      case 2: 
        data.enforceInterface("com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand");
        // The callback arrives as a raw binder; asInterface gives the local object in this process
        // or a CallBackProxy for another process, whose calls are one-way.
        RemoteCallBack _arg0_1 = RemoteCallBack.CallBackStub.asInterface(data.readStrongBinder());
        boolean _result_1 = registerCallback(_arg0_1);
        reply.writeNoException();
        // The boolean travels as an int, 1 or 0, and the proxy reads any nonzero value as true.
        reply.writeInt(_result_1 ? 1 : 0);
        return true;
      case 3: 
      {
        data.enforceInterface("com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand");
        RemoteCallBack _arg0_2 = RemoteCallBack.CallBackStub.asInterface(data.readStrongBinder());
        boolean _result_2 = unregisterCallback(_arg0_2);
        reply.writeNoException();
        reply.writeInt(_result_2 ? 1 : 0);
        return true;
      }
    	case 4:
    	{
   		data.enforceInterface("com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand");
   		Bundle bundle = null;
   		// The leading int is a presence flag: 0 means the bundle was null and nothing else
   		// follows.
   		if (data.readInt() != 0x00) {
   			bundle = Bundle.CREATOR.createFromParcel(data);
   		}
   		syncBundle(bundle);
   		reply.writeNoException();
   		if (bundle != null) {
   			reply.writeInt(1);
   			// The bundle is written back after syncBundle so that any changes the service made
   			// reach the caller; the flag marks it as a return value.
   			bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
   		} else {
   			reply.writeInt(0x00);
   		}
   		
   		return true;
    	}
    	case 5:
    	{
    		data.enforceInterface("com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand");
             String _arg0 = data.readString();
             int _arg1 = data.readInt();
             String _arg2 = data.readString();
             String _arg3 = data.readString();
             String _arg4 = data.readString();
             String _result_2 = executeCommandWithExtra(_arg0, _arg1, _arg2, _arg3,_arg4);
             reply.writeNoException();
             reply.writeString(_result_2);
             return true;
    	}
        // Answering with the descriptor lets a client ask which interface this binder implements.
        case INTERFACE_TRANSACTION: 
          reply.writeString("com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand");
          return true;
        }
      return super.onTransact(code, data, reply, flags);
    } 
    
    private static class CommandProxy
      implements V3MobilePlusCommand
    {
      private IBinder remote;
      
      CommandProxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      public String executeCommand(String authkey, int command_code, String request_package_name, String token)
        throws RemoteException
      {
        // One parcel carries the arguments and one receives the reply; both are recycled in
        // finally even if transact throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try
        {
          _data.writeInterfaceToken("com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand");
          _data.writeString(authkey);
          _data.writeInt(command_code);
          _data.writeString(request_package_name);
          _data.writeString(token);
          this.remote.transact(1, _data, _reply, 0);
          // Any exception recorded by the service is thrown here, before the result string is
          // read.
          _reply.readException();
          _result = _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      
      public String executeCommandWithExtra(String authkey, int command_code, String request_package_name, String token,String version)
              throws RemoteException
            {
              android.os.Parcel _data = android.os.Parcel.obtain();
              android.os.Parcel _reply = android.os.Parcel.obtain();
              String _result;
              try
              {
                _data.writeInterfaceToken("com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand");
                _data.writeString(authkey);
                _data.writeInt(command_code);
                _data.writeString(request_package_name);
                _data.writeString(token);
                // The version is appended after the four fields shared with executeCommand,
                // matching the read order in case 5.
                _data.writeString(version);
                this.remote.transact(5, _data, _reply, 0);
                _reply.readException();
                _result = _reply.readString();
              }
              finally
              {
                _reply.recycle();
                _data.recycle();
              }
              return _result;
            }
      
      
      public boolean registerCallback(RemoteCallBack cb)
        throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try
        {
          _data.writeInterfaceToken("com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand");
          // A null callback is sent as a null binder, which the stub's asInterface turns back into
          // null.
          _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
          this.remote.transact(2, _data, _reply, 0);
          _reply.readException();
          _result = 0 != _reply.readInt();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      
      public boolean unregisterCallback(RemoteCallBack cb)
        throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try
        {
          _data.writeInterfaceToken("com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand");
          _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
          this.remote.transact(3, _data, _reply, 0);
          _reply.readException();
          _result = 0 != _reply.readInt();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      
      public void syncBundle(Bundle option) throws RemoteException {
    	   android.os.Parcel _data = android.os.Parcel.obtain();
    	   android.os.Parcel _reply = android.os.Parcel.obtain();
    	   try {
    	    _data.writeInterfaceToken("com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand");
    	    // Writes flag 1 followed by the bundle, or flag 0 alone, matching what case 4 reads.
    	    if (option != null) {
    	     _data.writeInt(1);
    	     option.writeToParcel(_data, 0);
    	    } else {
    	     _data.writeInt(0x00);
    	    }
    	    this.remote.transact(4, _data, _reply, 0);
    	    _reply.readException();
    	    if (0x00 != _reply.readInt()) {
    	     // When the reply carries a bundle, its contents are read into the caller's own Bundle
    	     // object, so the caller sees what the service returned.
    	     option.readFromParcel(_reply);
    	    }
    	   } finally {
    	    _reply.recycle();
    	    _data.recycle();
    	   }
    	   
    	  }
    } 
  }
}
