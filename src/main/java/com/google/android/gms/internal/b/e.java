/*
 * a() sends the one stored key and the inherited field b_3 to the owner's r.b; nothing else is
 * held.
 */
package com.google.android.gms.internal.b;

import android.os.RemoteException;

final class e
        extends ao.a
{

    private final ao d;
    private final String c;

    e(ao owner, String key)
    {
        owner.super();
        this.d = owner;
        this.c = key;
    }

    @Override
    final void a() throws RemoteException
    {
        d.r.b(c, b_3);
    }
}
