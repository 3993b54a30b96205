/*
 * Callback that WeakHandler runs on the main thread for each delivered message.
 */
package ru.ralvivio.tourmap;

import android.os.Message;

interface MessageListener {
    void onMessage(Message msg);
}
