/*
 * Builds and shows a cancelable message dialog with one OK button and a centered message,
 * dismissing the previous dialog first if it is still on screen. It returns the dialog so the
 * caller can pass it back as oldDialog next time.
 */
package ru.ralvivio.tourmap;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

class DialogHelper
{
    static AlertDialog showMessageDialog(Context context, AlertDialog oldDialog, int message)
    {
        AlertDialog dialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage(message);
        //noinspection ConstantConditions
        builder.setPositiveButton(R.string.btn_ok, null);

        if (oldDialog != null && oldDialog.isShowing())
            oldDialog.dismiss();
        else
            dialog = oldDialog;
        try
        {
            dialog = builder.create();
            //Center align the dialog's text
            dialog.show();
            // The message view exists only after show() has built the dialog's content, so this
            // lookup has to come after show(); exceptions from creating or showing are ignored.
            TextView messageView = dialog.findViewById(android.R.id.message);
            if (messageView != null)
                messageView.setGravity(Gravity.CENTER);
        }
        catch (Exception ex) { }

        return dialog;
    }
}
