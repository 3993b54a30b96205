/*
 * When a() runs, the Activity is converted by com.google.android.gms.a.b.a and sent with the tag,
 * the value and the inherited field a to the owner's r.a.
 */
package com.google.android.gms.internal.b;

import android.app.Activity;
import android.os.RemoteException;

final class d
  extends ao.a
{

  private final ao f;
  private final Activity c;
  private final String d;
  private final String e;

  d(ao owner, Activity activity, String tag, String value)
  {
    owner.super();
    this.f = owner;
    this.c = activity;
    this.d = tag;
    this.e = value;
  }

  @Override
  final void a()
    throws RemoteException
  {
    f.r.a(com.google.android.gms.a.b.a(c), d, e, a);
  }
}
