/*
 * Declares a binder interface of three remote calls, one returning a String and two returning
 * booleans, each able to throw RemoteException.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface zze extends IInterface
{
    String H() throws RemoteException;

    boolean c() throws RemoteException;

    boolean h5(boolean flag) throws RemoteException;
}
