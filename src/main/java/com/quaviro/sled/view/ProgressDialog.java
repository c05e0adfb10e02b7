/*
 * Builds its whole content in code: one white TextView with dp-scaled padding on a translucent
 * black rounded background. It sits inside a title-less dialog whose window background is
 * transparent, so only that rounded box shows.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.TextView;

/**
 * A plain message dialog shown while an operation runs.
 */
public class ProgressDialog extends Dialog {

    protected TextView messageView;

    public ProgressDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Padding is 20 dp in pixels and the corner radius is half of it. For example, density 3
        // gives 60 px padding and a 30 px radius.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        messageView = new TextView(activity);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(padding / 2);
        messageView.setBackground(bg);
        setContentView(messageView);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
