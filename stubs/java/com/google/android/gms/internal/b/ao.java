/*
 * Declares shapes only: a field r of a nested Remote interface whose methods all declare
 * RemoteException, an abstract inner class a that records wall-clock and nanosecond time when
 * built, and a static b holding an ao.
 */
package com.google.android.gms.internal.b;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Stand-in for the Play services owner of the queued remote calls in this package: the remote
 * interface r, the queued call base class a and the wrapper b, with only what the calls use.
 */
public class ao
{
    Remote r;

    interface Remote
    {
        void a(String key, String value, ac callback) throws RemoteException;
        void a(Object wrapped, String key, String value, long time) throws RemoteException;
        void b(String name, long time) throws RemoteException;
        void c(String name, long time) throws RemoteException;
        void c(ac callback) throws RemoteException;
        void e(ac callback) throws RemoteException;
        void a(ac callback) throws RemoteException;
        void f(ac callback) throws RemoteException;
        void a(String key, String value, boolean flag, ac callback) throws RemoteException;
        void b(ac callback) throws RemoteException;
        void a(Bundle bundle, ac callback, long time) throws RemoteException;
        void a(int code, String name, Object first, Object second, Object third) throws RemoteException;
        void a(String name, ac callback) throws RemoteException;
        void a(String key, String value, Object wrapped, boolean flag, long time) throws RemoteException;
        void a(String key, String value, Bundle bundle, boolean first, boolean second, long time) throws RemoteException;
        void a(Bundle bundle, long time) throws RemoteException;
        void a(Object wrapped, Bundle bundle, long time) throws RemoteException;
        void e(Object wrapped, long time) throws RemoteException;
        void a(Object wrapped, long time) throws RemoteException;
        void b(Object wrapped, long time) throws RemoteException;
        void d(Object wrapped, long time) throws RemoteException;
        void c(Object wrapped, long time) throws RemoteException;
        void a(Object wrapped, ac callback, long time) throws RemoteException;
    }

    abstract class a
    {
        long a = System.currentTimeMillis();
        long b_3 = System.nanoTime();

        a() { }

        a(boolean flag) { }

        abstract void a() throws RemoteException;

        protected void b() { }
    }

    static class b
    {
        ao this$0;
    }
}
