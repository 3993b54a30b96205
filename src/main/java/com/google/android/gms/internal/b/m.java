/*
 * a() sends the stored Bundle, the ac callback and the inherited field a to the owner's r.a; b()
 * passes null to the callback's a method.
 */
package com.google.android.gms.internal.b;

import android.os.Bundle;
import android.os.RemoteException;

final class m
        extends ao.a
{

    private final ao e;
    private final Bundle c;
    private final ac d;

    m(ao owner, Bundle bundle, ac callback)
    {
        owner.super();
        this.e = owner;
        this.c = bundle;
        this.d = callback;
    }

    @Override
    final void a() throws RemoteException
    {
        e.r.a(c, d, a);
    }

    @Override
    protected final void b()
    {
        d.a(null);
    }
}
