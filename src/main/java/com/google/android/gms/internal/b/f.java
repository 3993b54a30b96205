/*
 * a() forwards the stored key with the inherited field b_3 to the owner's r.c; no other state is
 * kept.
 */
package com.google.android.gms.internal.b;

import android.os.RemoteException;

final class f
        extends ao.a
{

    private final ao d;
    private final String c;

    f(ao owner, String key)
    {
        owner.super();
        this.d = owner;
        this.c = key;
    }

    @Override
    final void a() throws RemoteException
    {
        d.r.c(c, b_3);
    }
}
