/*
 * Reaches its ao through wrapper.this$0; a() converts the Activity with
 * com.google.android.gms.a.b.a and sends it, the Bundle and inherited field b_3 to that ao's r.a.
 */
package com.google.android.gms.internal.b;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;

final class t
  extends ao.a
{

  private final ao.b e;

  private final Activity c;
  private final Bundle d;

  t(ao.b wrapper, Activity activity, Bundle bundle)
  {
    wrapper.this$0.super();
    this.e = wrapper;
    this.c = activity;
    this.d = bundle;
  }

  @Override
  final void a()
    throws RemoteException
  {
    e.this$0.r.a(com.google.android.gms.a.b.a(c), d, b_3);
  }
}
