/*
 * Defines a cross-process account service interface and its Binder plumbing. Callers ask for
 * access tokens, user info and the user name by app id, and they check or refresh an AuthToken.
 * AccountProviderStub is the receiving side: it decodes each incoming Parcel by transaction code
 * and calls the implementation. AccountProviderProxy is the sending side: it writes the same
 * fields in the same order, transacts synchronously and reads the reply. asInterface picks between
 * a direct local object and a proxy, so both sides must agree on the descriptor, the codes and the
 * field order of every call.
 */
package com.torbedor.iReader.account;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AccountProvider extends IInterface {
    String getAccessToken(String appId) throws RemoteException;
    String getUserInfo(String appId) throws RemoteException;
    void setAutoRefresh(boolean value) throws RemoteException;
    /**
     * output is an in/out argument: its contents are sent with the call and, through the proxy,
     * are overwritten from the reply when the other side writes one back.
     */
    boolean refreshAuthToken(String appId, boolean noActivity, AuthToken output) throws RemoteException;
    String getUserName(String appId) throws RemoteException;
    boolean checkAuthToken(String appId, AuthToken output) throws RemoteException;
    
    /**
     * Subclasses implement the six methods, and the stub turns incoming transactions into calls on
     * them.
     */
    abstract static class AccountProviderStub extends Binder implements AccountProvider {
        /**
         * The proxy writes this as the interface token and enforceInterface checks it in the stub,
         * so the two must be identical for calls to be accepted.
         */
        private static final String DESCRIPTOR = "com.torbedor.iReader.account.IAccountProvider";
        /**
         * The codes run upward from FIRST_CALL_TRANSACTION and form the wire protocol; renumbering
         * one breaks any peer that still uses the old value.
         */
        static final int TRANSACTION_GET_ACCESS_TOKEN = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_GET_USER_INFO = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_SET_AUTO_REFRESH = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_REFRESH_AUTH_TOKEN = (IBinder.FIRST_CALL_TRANSACTION + 3);  
        static final int TRANSACTION_GET_USER_NAME = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_CHECK_AUTH_TOKEN = (IBinder.FIRST_CALL_TRANSACTION + 5);
        
        public AccountProviderStub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it when the
            // caller and the service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Returns null for a null binder, the object itself when the binder is local, and
         * otherwise a proxy that marshals each call.
         */
        public static AccountProvider asInterface(IBinder obj) {
            if ((obj == null))
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof AccountProvider)))
                return ((AccountProvider) iin);
            return new AccountProviderProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String _arg0;
            switch (code) {
            // Lets a remote caller ask which interface this binder implements.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            case TRANSACTION_GET_ACCESS_TOKEN: {
                data.enforceInterface(DESCRIPTOR);
                _arg0 = data.readString();
                String _result = this.getAccessToken(_arg0);
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            case TRANSACTION_GET_USER_INFO: {
                data.enforceInterface(DESCRIPTOR);
                _arg0 = data.readString();
                String info = this.getUserInfo(_arg0);
                reply.writeNoException();
                reply.writeString(info);
                return true;
            }
            case TRANSACTION_SET_AUTO_REFRESH: {
                data.enforceInterface(DESCRIPTOR);
                // Booleans travel as ints, and any nonzero value reads as true.
                boolean noActivity = (0 != data.readInt());
                this.setAutoRefresh(noActivity);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_REFRESH_AUTH_TOKEN: {
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read in the order the proxy's refreshAuthToken writes them: app
                // id, then noActivity, then the token flag.
                _arg0 = data.readString();
                boolean noActivity = (0 != data.readInt());
                AuthToken info;
                // A leading int flags whether an AuthToken follows; 0 means the implementation
                // receives null.
                if (0 != data.readInt()) {
                    info = AuthToken.CREATOR.createFromParcel(data);
                } else {
                    info = null;
                }
                boolean result = this.refreshAuthToken(_arg0, noActivity, info);
                reply.writeNoException();
                // The reply layout is the result int, then a presence int, then the token when
                // present; the proxy reads in exactly this order.
                reply.writeInt((result ? 1 : 0));
                if (info != null) {
                    reply.writeInt(1);
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the token as
                    // a value returned to the caller.
                    info.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_GET_USER_NAME: {
                data.enforceInterface(DESCRIPTOR);
                _arg0 = data.readString();
                String userName = this.getUserName(_arg0);
                reply.writeNoException();
                reply.writeString(userName);
                return true;
            }
            case TRANSACTION_CHECK_AUTH_TOKEN: {
                data.enforceInterface(DESCRIPTOR);
                _arg0 = data.readString();
                AuthToken info;
                if (0 != data.readInt()) {
                    info = AuthToken.CREATOR.createFromParcel(data);
                } else {
                    info = null;
                }
                // The same token object, possibly updated by the implementation, is what gets
                // written back.
                boolean result = this.checkAuthToken(_arg0, info);
                reply.writeNoException();
                reply.writeInt((result ? 1 : 0));
                if (info != null) {
                    reply.writeInt(1);
                    info.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side, used when the binder lives in another process; each method is a synchronous
         * round trip over remote.
         */
        private static class AccountProviderProxy implements AccountProvider {
            private IBinder remote;
            AccountProviderProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Not part of AccountProvider; returns the same token that the proxy writes.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getAccessToken(String appId) throws RemoteException {
                // Parcels come from the shared pool and are recycled in finally, so they return to
                // it even when transact or readException throws.
                Parcel _data = null;
                Parcel _reply = null;
                String _result;
                try {
                    _data = Parcel.obtain();
                    _reply = Parcel.obtain();
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    // Flags 0 makes this a blocking call that waits for the reply.
                    remote.transact(AccountProviderStub.TRANSACTION_GET_ACCESS_TOKEN, _data,
                            _reply, 0);
                    // Consumes the header written by writeNoException, or rethrows an exception
                    // the other side reported, before the result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getUserInfo(String appId) throws RemoteException {
                Parcel _data = null;
                Parcel _reply = null;
                String result;
                try {
                    _data = Parcel.obtain();
                    _reply = Parcel.obtain();
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    remote.transact(AccountProviderStub.TRANSACTION_GET_USER_INFO, _data,
                            _reply, 0);
                    _reply.readException();
                    result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public void setAutoRefresh(boolean noActivity) throws RemoteException {
                Parcel _data = null;
                Parcel _reply = null;
                try {
                    _data = Parcel.obtain();
                    _reply = Parcel.obtain();
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The value is encoded as 1 or 0 to match the nonzero test in onTransact.
                    _data.writeInt((noActivity ? 1 : 0));
                    remote.transact(AccountProviderStub.TRANSACTION_SET_AUTO_REFRESH, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean refreshAuthToken(String appId, boolean noActivity, AuthToken output)
                    throws RemoteException {
                Parcel _data = null;
                Parcel _reply = null;
                boolean _result;

                try {
                    _data = Parcel.obtain();
                    _reply = Parcel.obtain();
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeInt((noActivity ? 1 : 0));
                    // A token is sent after a presence int of 1; with null, only a 0 is sent.
                    if (output != null) {
                        _data.writeInt(1);
                        output.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(AccountProviderStub.TRANSACTION_REFRESH_AUTH_TOKEN, _data,
                            _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                    // When the reply carries a token, its fields are read into the caller's output
                    // object in place.
                    if (0 != _reply.readInt()) {
                        output.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getUserName(String appId) throws RemoteException {
                Parcel _data = null;
                Parcel _reply = null;
                String result;
                try {
                    _data = Parcel.obtain();
                    _reply = Parcel.obtain();
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    remote.transact(AccountProviderStub.TRANSACTION_GET_USER_NAME, _data,
                            _reply, 0);
                    _reply.readException();
                    result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public boolean checkAuthToken(String appId, AuthToken output) throws RemoteException {
                Parcel _data = null;
                Parcel _reply = null;
                boolean _result;
                try {
                    _data = Parcel.obtain();
                    _reply = Parcel.obtain();
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    // Uses the same presence-flag layout as refreshAuthToken, without the
                    // noActivity int.
                    if (output != null) {
                        _data.writeInt(1);
                        output.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(AccountProviderStub.TRANSACTION_CHECK_AUTH_TOKEN, _data,
                            _reply, 0);
                    _reply.readException();
                    // Reads in the stub's order: result, then presence flag, then token.
                    _result = (0 != _reply.readInt());
                    if (0 != _reply.readInt()) {
                        output.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }

    }
}
