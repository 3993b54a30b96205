package com.google.android.gms.internal.b;

import android.os.Bundle;

/** Stand-in for the Play services callback that the queued calls in this package answer. */
public interface ac
{
    void a(Bundle result);
}
