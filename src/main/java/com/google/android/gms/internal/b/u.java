/*
 * Reaches its ao through wrapper.this$0; a() runs the Activity through
 * com.google.android.gms.a.b.a and sends it with the inherited field b_3 to r.e.
 */
package com.google.android.gms.internal.b;

import android.app.Activity;
import android.os.RemoteException;

final class u
  extends ao.a
{

  private final ao.b d;
  private final Activity c;

  u(ao.b wrapper, Activity activity)
  {
    wrapper.this$0.super();
    this.d = wrapper;
    this.c = activity;
  }

  @Override
  final void a()
    throws RemoteException
  {
    d.this$0.r.e(com.google.android.gms.a.b.a(c), b_3);
  }
}
