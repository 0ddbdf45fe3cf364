/*
 * Part of the ad stand-ins (Google Mobile Ads, Facebook Audience Network): the plain placeholder
 * that their full-page ads show over the activity, the word "Ad" and a close control.
 */
package com.calvabex.stub;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FullPageAd {
    /** Shows the placeholder; onClosed runs when it is closed. */
    public static void show(Context activity, Runnable onClosed) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout page = new FrameLayout(activity);
        page.setBackgroundColor(Color.LTGRAY);
        TextView word = new TextView(activity);
        word.setText("Ad");
        word.setTextColor(Color.BLACK);
        page.addView(word, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        page.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        dialog.setContentView(page);
        dialog.setOnDismissListener(d -> onClosed.run());
        dialog.show();
    }
}
