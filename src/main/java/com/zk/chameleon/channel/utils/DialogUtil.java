/*
 * Builds a plain, untitled progress dialog in code, with no layout resources.
 */
package com.zk.chameleon.channel.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogUtil {

    /**
     * A loading dialog: a spinner and the message.
     */
    public static Dialog createDialog(Context context, boolean cancelable, String message) {
        // A default LinearLayout is horizontal, so the spinner and the message sit side by side.
        LinearLayout layout = new LinearLayout(context);
        layout.addView(new ProgressBar(context));
        TextView textView = new TextView(context);
        textView.setText(message);
        layout.addView(textView);
        Dialog dialog = new Dialog(context);
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        // Returned unshown: the caller shows and dismisses it.
        return dialog;
    }
}
