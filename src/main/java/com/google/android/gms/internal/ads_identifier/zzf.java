/*
 * Turns an IBinder into a zze: if the binder's local interface for the given descriptor string
 * already implements zze it is returned as is, otherwise a zzg proxy wraps the binder.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class zzf extends Binder
    implements zze, IInterface
{
    public static zze U0(IBinder ibinder)
    {
        IInterface iinterface = ibinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (iinterface instanceof zze)
        {
            return (zze)iinterface;
        } else
        {
            return new zzg(ibinder);
        }
    }
}
