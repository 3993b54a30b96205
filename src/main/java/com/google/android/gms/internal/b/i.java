/*
 * a() hands the stored ac callback to the owner's r.a, and b() passes null to that same callback's
 * a method.
 */
package com.google.android.gms.internal.b;

import android.os.RemoteException;

final class i
        extends ao.a
{

    private final ao d;
    private final ac c;

    i(ao owner, ac callback)
    {
        owner.super();
        this.d = owner;
        this.c = callback;
    }

    @Override
    final void a() throws RemoteException
    {
        d.r.a(c);
    }

    @Override
    protected final void b()
    {
        c.a(null);
    }
}
