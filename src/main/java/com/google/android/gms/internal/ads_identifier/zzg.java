/*
 * Client-side proxy that sends each zze call across an IBinder. Every call builds a request Parcel
 * headed by the descriptor token (U0) and passes it to X0, which transacts with a call code and
 * hands back the reply. The call then reads its result and recycles the reply. The codes used are
 * 1 for H, 2 for h5 and 6 for c.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzg
    implements zze, IInterface
{

    public final IBinder e;
    public final String f;

    public zzg(IBinder ibinder)
    {
        e = ibinder;
        f = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    /**
     * The interface token lets the receiving side check that the request matches its descriptor
     * before it reads any arguments.
     */
    public final Parcel U0()
    {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(f);
        return parcel;
    }

    /**
     * Takes ownership of the request, which the finally block recycles whatever happens, so
     * callers must not touch it afterwards. The returned reply belongs to the caller, who recycles
     * it; it is recycled here only when a RuntimeException escapes.
     */
    public final Parcel X0(int i, Parcel parcel)
        throws RemoteException
    {
        Parcel parcel1;
        parcel1 = Parcel.obtain();
        try
        {
            e.transact(i, parcel, parcel1, 0);
            // Rethrows any exception the remote side wrote into the reply, before the caller reads
            // results from it.
            parcel1.readException();
        }
        catch (RuntimeException runtimeexception)
        {
            parcel1.recycle();
            throw runtimeexception;
        }
        finally
        {
            parcel.recycle();
        }
        return parcel1;
    }

    public IBinder asBinder()
    {
        return e;
    }

    public final boolean h5(boolean flag)
        throws RemoteException
    {
        Parcel parcel = U0();
        zzc.a(parcel);
        parcel = X0(2, parcel);
        flag = parcel.readInt() != 0;
        parcel.recycle();
        return flag;
    }

    public final String H()
        throws RemoteException
    {
        Parcel parcel = X0(1, U0());
        String s = parcel.readString();
        parcel.recycle();
        return s;
    }

    public final boolean c()
        throws RemoteException
    {
        Parcel parcel = X0(6, U0());
        boolean flag = zzc.b(parcel);
        parcel.recycle();
        return flag;
    }
}
