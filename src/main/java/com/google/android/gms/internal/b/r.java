package com.google.android.gms.internal.b;

import android.os.Bundle;
import android.os.RemoteException;

final class r
        extends ao.a
{

    private final ao i;
    private final Long c;
    private final String d;
    private final String e;
    private final Bundle f;
    private final boolean g;
    private final boolean h;

    r(ao owner, Long timestamp, String name, String value, Bundle bundle, boolean flagA, boolean flagB)
    {
        owner.super();
        this.i = owner;
        c = timestamp;
        this.d = name;
        this.e = value;
        this.f = bundle;
        this.g = flagA;
        this.h = flagB;
    }

    @Override
    final void a() throws RemoteException
    {
        Long timestamp = c;
        long timeMs = timestamp == null ? a : timestamp.longValue();

        i.r.a(d, e, f, g, h, timeMs);
    }
}
