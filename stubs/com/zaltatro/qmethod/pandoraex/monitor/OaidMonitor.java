package com.zaltatro.qmethod.pandoraex.monitor;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the host app's binder-call monitor: the calls go straight through.
 */
public class OaidMonitor {
    public static void writeParcelToken(Parcel parcel, String token) {
        parcel.writeInterfaceToken(token);
    }

    public static boolean binderTransact(IBinder binder, int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        return binder.transact(code, data, reply, flags);
    }

    public static void parcelRecycle(Parcel parcel) {
        parcel.recycle();
    }
}
