/*
 * Sets the enter and exit animations for the next activity change. Android applies them only when
 * called right after startActivity or finish. Each call ignores any exception.
 */
package ru.ralvivio.tourmap;

import android.annotation.TargetApi;
import android.os.Build;
import android.app.Activity;

@TargetApi(Build.VERSION_CODES.ECLAIR)
class TransitionHelper {

    static void fadeTransition(Activity activity) {
        try {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception ex) {}
    }

    static void slideLeftTransition(Activity activity) {
        try {
            // Sliding left pairs slide_in_left with slide_out_right; sliding right mirrors this.
            activity.overridePendingTransition(R.xml.slide_in_left, R.xml.slide_out_right);
        } catch (Exception ex) {}
    }

    static void slideRightTransition(Activity activity) {
        try {
            activity.overridePendingTransition(R.xml.slide_in_right, R.xml.slide_out_left);
        } catch (Exception ex) {}
    }
}
