/*
 * Shows a message in a modal alert whose only OK button just closes it, as no click listener is
 * attached.
 */
package com.rallarex.cibo.pourmybear.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class Utility {

    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
