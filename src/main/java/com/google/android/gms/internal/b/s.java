/*
 * a() sends the stored Bundle together with the inherited field a to the owner's r.a; no callback
 * is involved.
 */
package com.google.android.gms.internal.b;

import android.os.Bundle;
import android.os.RemoteException;

final class s
        extends ao.a
{

    private final ao d;
    private final Bundle c;

    s(ao owner, Bundle bundle)
    {
        owner.super();
        this.d = owner;
        this.c = bundle;
    }

    @Override
    final void a() throws RemoteException
    {
        d.r.a(c, a);
    }
}
