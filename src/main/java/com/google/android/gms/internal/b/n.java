/*
 * a() sends a type code, a name and three objects to the owner's r.a, each object first run
 * through com.google.android.gms.a.b.a.
 */
package com.google.android.gms.internal.b;

import android.os.RemoteException;

final class n
        extends ao.a
{

    private final ao h;
    private final int c;
    private final String d;
    private final Object e;
    private final Object f;
    private final Object g;

    n(ao owner, boolean flag, int type, String name, Object first, Object second, Object third)
    {
        owner.super(false);
        this.h = owner;
        // Only name and first come from the caller: c is always 5 and f and g always null,
        // whatever flag, type, second and third hold.
        c = 5;
        this.d = name;
        this.e = first;
        f = null;
        g = null;
    }

    @Override
    final void a() throws RemoteException
    {
        h.r.a(c, d, com.google.android.gms.a.b.a(e), com.google.android.gms.a.b.a(f), com.google.android.gms.a.b.a(g));
    }
}
