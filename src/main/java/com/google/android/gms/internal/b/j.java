/*
 * a() hands the stored ac callback to the owner's r.f, and b() passes null to that same callback's
 * a method.
 */
package com.google.android.gms.internal.b;

import android.os.RemoteException;

final class j
        extends ao.a
{

    private final ao d;
    private final ac c;

    j(ao owner, ac callback)
    {
        owner.super();
        this.d = owner;
        this.c = callback;
    }

    @Override
    final void a() throws RemoteException
    {
        d.r.f(c);
    }

    @Override
    protected final void b()
    {
        c.a(null);
    }
}
