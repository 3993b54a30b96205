/*
 * Reaches its ao through wrapper.this$0; a() runs the Activity through
 * com.google.android.gms.a.b.a and sends it, the ac callback and inherited field b_3 to r.a.
 */
package com.google.android.gms.internal.b;

import android.app.Activity;
import android.os.RemoteException;

final class z
  extends ao.a
{

  private final ao.b e;
  private final Activity c;
  private final ac d;

  z(ao.b wrapper, Activity activity, ac callback)
  {
    wrapper.this$0.super();
    this.e = wrapper;
    this.c = activity;
    this.d = callback;
  }

  @Override
  final void a()
    throws RemoteException
  {
    e.this$0.r.a(com.google.android.gms.a.b.a(c), d, b_3);
  }
}
