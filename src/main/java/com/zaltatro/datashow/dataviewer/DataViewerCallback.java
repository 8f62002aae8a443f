/*
 * Defines the binder interface through which another process calls back into this one, with a stub
 * that decodes incoming calls and a proxy that encodes outgoing ones. asInterface turns an IBinder
 * into a DataViewerCallback: the local stub itself when it lives in this process, a proxy
 * otherwise. Each proxy method writes DESCRIPTOR and its arguments into a Parcel, sends it under a
 * fixed transaction code and rethrows any exception carried in the reply. On the receiving side
 * onTransact matches the code, checks the token, reads the arguments in the same order and calls
 * the method, so both sides must agree on codes, descriptor and layout.
 */
package com.zaltatro.datashow.dataviewer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zaltatro.qmethod.pandoraex.monitor.OaidMonitor;

import java.util.List;

/**
 * Every method is a synchronous call: the proxy passes flags 0 and waits for the reply, so the
 * caller's thread blocks until the implementation returns.
 */
public interface DataViewerCallback extends IInterface {
    /**
     * The list travels as a typed list of CollectedData parcelables and arrives as a new list
     * built with CollectedData.CREATOR.
     */
    void collectData(List<CollectedData> collectedData) throws RemoteException;

    void showMessage(String msg) throws RemoteException;

    void stopLoading() throws RemoteException;

    void updateVisibility() throws RemoteException;

    void enterViewMode() throws RemoteException;

    abstract class DataViewerCallbackStub extends Binder implements DataViewerCallback {
        public DataViewerCallbackStub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface hand
            // this object back to callers in the same process, skipping parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static DataViewerCallback asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            android.os.IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from this process yields the stub itself; a foreign binder yields null here
            // and is wrapped in a proxy below.
            if (((iin != null) && (iin instanceof DataViewerCallback))) {
                return ((DataViewerCallback) iin);
            }
            return new DataViewerCallbackProxy(binder);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without enforceInterface, since this
                // transaction carries no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_collectData: {
                    // enforceInterface throws when the parcel's leading token isn't DESCRIPTOR, so
                    // a mismatched caller fails before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    List<CollectedData> _arg0;
                    _arg0 = data.createTypedArrayList(CollectedData.CREATOR);
                    this.collectData(_arg0);
                    // Written only after the call returns, so the proxy's readException sees
                    // success; nothing else goes into the reply because every method returns void.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_showMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.showMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopLoading: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopLoading();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateVisibility: {
                    data.enforceInterface(DESCRIPTOR);
                    this.updateVisibility();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enterViewMode: {
                    data.enforceInterface(DESCRIPTOR);
                    this.enterViewMode();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than the five above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow method order; both sides must use the
         * same numbers, so renumbering breaks calls from a peer built with the old ones.
         */
        static final int TRANSACTION_collectData = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_showMessage = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_stopLoading = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_updateVisibility = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_enterViewMode = (IBinder.FIRST_CALL_TRANSACTION + 4);

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class DataViewerCallbackProxy implements DataViewerCallback {
            private IBinder remote;

            DataViewerCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this proxy, so passing the proxy through another
                // binder call sends the original reference.
                return remote;
            }

            @Override
            public void collectData(List<CollectedData> collectedData) throws RemoteException {
                // Both parcels come from the pool and go back in finally, even when the
                // transaction throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token has to come first because onTransact calls enforceInterface before
                    // reading the list; writing, sending and recycling go through OaidMonitor
                    // helpers instead of Parcel and IBinder directly.
                    OaidMonitor.writeParcelToken(_data, DESCRIPTOR);
                    // A null list is written as a null marker and comes back as null from
                    // createTypedArrayList on the stub side.
                    _data.writeTypedList(collectedData);
                    OaidMonitor.binderTransact(remote, DataViewerCallbackStub.TRANSACTION_collectData, _data, _reply, 0);
                    // Rethrows on this thread any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    OaidMonitor.parcelRecycle(_reply);
                    OaidMonitor.parcelRecycle(_data);
                }
            }

            @Override
            public void showMessage(String msg) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    OaidMonitor.writeParcelToken(_data, DESCRIPTOR);
                    // Read back with readString, so a null message arrives as null.
                    _data.writeString(msg);
                    OaidMonitor.binderTransact(remote, DataViewerCallbackStub.TRANSACTION_showMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    OaidMonitor.parcelRecycle(_reply);
                    OaidMonitor.parcelRecycle(_data);
                }
            }

            @Override
            public void stopLoading() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    OaidMonitor.writeParcelToken(_data, DESCRIPTOR);
                    // No arguments: the parcel holds only the token.
                    OaidMonitor.binderTransact(remote, DataViewerCallbackStub.TRANSACTION_stopLoading, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    OaidMonitor.parcelRecycle(_reply);
                    OaidMonitor.parcelRecycle(_data);
                }
            }

            @Override
            public void updateVisibility() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    OaidMonitor.writeParcelToken(_data, DESCRIPTOR);
                    OaidMonitor.binderTransact(remote, DataViewerCallbackStub.TRANSACTION_updateVisibility, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    OaidMonitor.parcelRecycle(_reply);
                    OaidMonitor.parcelRecycle(_data);
                }
            }

            @Override
            public void enterViewMode() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    OaidMonitor.writeParcelToken(_data, DESCRIPTOR);
                    OaidMonitor.binderTransact(remote, DataViewerCallbackStub.TRANSACTION_enterViewMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    OaidMonitor.parcelRecycle(_reply);
                    OaidMonitor.parcelRecycle(_data);
                }
            }

        }
    }

    /**
     * Shared by stub and proxy as the interface token; a peer using another string fails
     * enforceInterface on every call.
     */
    static final String DESCRIPTOR = "com.zaltatro.datashow.dataviewer.DataViewerCallback";
}
