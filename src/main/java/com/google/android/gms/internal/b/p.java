/*
 * Stores a name, a value, an object and a flag; a() runs the object through
 * com.google.android.gms.a.b.a and sends all four, then the inherited field a, to the owner's r.a.
 */
package com.google.android.gms.internal.b;

import android.os.RemoteException;

final class p
        extends ao.a
{

    private final ao g;
    private final String c;
    private final String d;
    private final Object e;
    private final boolean f;

    p(ao owner, String name, String value, Object object, boolean flag)
    {
        owner.super();
        this.g = owner;
        this.c = name;
        this.d = value;
        this.e = object;
        this.f = flag;
    }

    @Override
    final void a() throws RemoteException
    {
        g.r.a(c, d, com.google.android.gms.a.b.a(e), f, a);
    }
}
