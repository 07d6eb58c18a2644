/*
 * A Binder interface with two calls, getSDKVersion and doCommand, each taking an optional
 * ReportData. Stub is the service side: it decodes incoming transactions and calls the
 * implementation. asInterface gives callers the local object when the binder is in the same
 * process, and otherwise a RemoteProxy that writes the arguments into a Parcel and sends them.
 * Both sides must write and read fields in the same order: the interface token, the command for
 * doCommand, a 1 or 0 presence flag, then the ReportData if present. Default does nothing and
 * returns null or 0.
 */
package com.telsarix.enginesdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReportServiceInterface extends IInterface {

abstract class Stub extends Binder implements IReportServiceInterface {
    private static final String DESCRIPTOR = "com.telsarix.enginesdk.IReportServiceInterface";
    /**
     * Transaction codes shared by the proxy and onTransact; if they differ, a call is routed to
     * the wrong method.
     */
    static final int TRANSACTION_getSDKVersion = 1;
    static final int TRANSACTION_doCommand = 2;

    public Stub() {
        // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds
        // it without a transaction.
        this.attachInterface(this, DESCRIPTOR);
    }

    public static IReportServiceInterface asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
    
        // A non-null result means the caller is in the same process, and calls go straight to the
        // object.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if ((iin != null) && (iin instanceof IReportServiceInterface)) {
            return (IReportServiceInterface) iin;
        }

        return new RemoteProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    private static class RemoteProxy implements IReportServiceInterface {
        private IBinder remote;
        /**
         * Fallback used when transact returns false; it can be set only once, through
         * setDefaultImpl.
         */
        public static IReportServiceInterface defaultImpl;
    
        RemoteProxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public String getSDKVersion(ReportData data) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            String _result;
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                
                if (data != null) {
                    // The flag tells onTransact whether a ReportData follows, so a null argument
                    // arrives as null.
                    _data.writeInt(1);
                    data.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }

                boolean _status = this.remote.transact(Stub.TRANSACTION_getSDKVersion, _data, _reply, 0);
                if (!_status && Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().getSDKVersion(data);
                }
                // readException rethrows any exception the service wrote into the reply ahead of
                // the result.
                _reply.readException();
                _result = _reply.readString();
            } finally {
                // Both parcels are recycled on every path, including the early return to the
                // default implementation.
                _reply.recycle();
                _data.recycle();
            }
            return _result;
        }

        @Override
        public int doCommand(int command, ReportData data) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            int _result;
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                // The command is written before the presence flag, matching the read order in
                // onTransact.
                _data.writeInt(command);

                if(data != null) {
                    _data.writeInt(1);
                    data.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }

                boolean _status = this.remote.transact(Stub.TRANSACTION_doCommand, _data, _reply, 0);
                if (!_status && Stub.getDefaultImpl() != null) {
                    return Stub.getDefaultImpl().doCommand(command,data);
                }
                _reply.readException();
                _result = _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
            return _result;
        }
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String descriptor = DESCRIPTOR;
        
        switch (code) {
            // Answers the standard interface query with the descriptor.
            case INTERFACE_TRANSACTION:
                reply.writeString(descriptor);
                return true;
        
            case TRANSACTION_getSDKVersion: {
                // enforceInterface throws SecurityException when the parcel's token does not match
                // DESCRIPTOR.
                data.enforceInterface(descriptor);
                ReportData reportData = null;
                if ((0 != data.readInt())) {
                    reportData = ReportData.CREATOR.createFromParcel(data);
                }
                String _result = this.getSDKVersion(reportData);
                // writeNoException must come before the result, because the proxy calls
                // readException before reading the value.
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }

            case TRANSACTION_doCommand: {
                data.enforceInterface(descriptor);
                int command = data.readInt();
                
                ReportData reportData = null;
                if (0 != data.readInt()) {
                    reportData = ReportData.CREATOR.createFromParcel(data);
                }

                int _result = this.doCommand(command, reportData);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
        }

        // Unknown codes go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * Only the first non-null implementation is accepted; later calls return false and leave it
     * unchanged.
     */
    public static boolean setDefaultImpl(IReportServiceInterface obj) {
        if ((Stub.RemoteProxy.defaultImpl == null) && (obj != null)) {
            RemoteProxy.defaultImpl = obj;
            return true;
        }

        return false;
    }

    public static IReportServiceInterface getDefaultImpl() {
        return RemoteProxy.defaultImpl;
    }
}

String getSDKVersion(ReportData data) throws RemoteException;
int doCommand(int command, ReportData data) throws RemoteException;

class Default implements IReportServiceInterface {
    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public String getSDKVersion(ReportData data) {
        return null;
    }
    
    @Override
    public int doCommand(int command, ReportData data) {
        return 0;
    }
}
}
