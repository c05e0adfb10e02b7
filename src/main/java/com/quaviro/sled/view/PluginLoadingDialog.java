/*
 * Shows a loading dialog with a transparent background, whose text and cancel behaviour are set
 * through chained setters; the Dialog is built once, on the first show, and reused for later
 * calls.
 */
package com.quaviro.sled.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import b.com.linkstub.R;

import com.quaviro.sled.util.UITools;

public class PluginLoadingDialog {
    protected Context context;
    protected Dialog dlg;
    protected String loadingText = UITools.getString("loading");
    protected boolean cancelable = true;

    public PluginLoadingDialog(Context context) {
        this.context = context;
    }

    /**
     * Builds the Dialog lazily on the first call, reading loadingText and cancelable at that
     * moment, so setter calls made after the first show don't change the dialog already built.
     */
    protected Dialog getDialog() {
        if (dlg == null) {
            dlg = new Dialog(context);
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlg.setCancelable(false);
            dlg.setContentView(R.layout.plugin_loading_dialog);
            dlg.setCanceledOnTouchOutside(cancelable);
            dlg.setCancelable(cancelable);

            TextView loadTextView = dlg.findViewById(R.id.loading_text_view);
            loadTextView.setText(loadingText);

        }
        return dlg;
    }

    public PluginLoadingDialog setLoadingText(String loadingText) {
        this.loadingText = loadingText;
        return this;
    }

    public PluginLoadingDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public PluginLoadingDialog show() {
        getDialog().show();
        return this;
    }

    public void dismiss() {
        // Does nothing if show was never called or the dialog is already hidden.
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }
}
