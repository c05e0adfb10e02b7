/*
 * A Builder collects the message, button texts and one listener; create inflates confirm_dialog2
 * and binds them. text_view shows the message. btn_ok and btn_cancel show their texts and report
 * BUTTON_POSITIVE or BUTTON_NEGATIVE to the listener, together with the dialog and the tapped
 * view. Neither button closes the dialog itself, so the listener decides whether to dismiss.
 */
package com.quaviro.sled.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import b.com.linkstub.R;

/**
 * A confirm dialog with a message and an ok and a cancel button (layout confirm_dialog2).
 */
public class PluginCommonDialog2 extends Dialog {

    public PluginCommonDialog2(Context context) {
        super(context);
    }

    public interface OnButtonItemClickListener {
        /**
         * which is DialogInterface.BUTTON_POSITIVE for the ok button and BUTTON_NEGATIVE for cancel.
         */
        void onClick(DialogInterface dialog, View view, int which);
    }

    public static class Builder {
        protected Context context;
        protected String message;
        protected String positiveText;
        protected String negativeText;
        protected OnButtonItemClickListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeButton(String text) {
            this.negativeText = text;
            return this;
        }

        public Builder setOnClickListener(OnButtonItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The message and button texts are read here, at create time, so changing them afterwards
         * does not affect the returned dialog.
         */
        public PluginCommonDialog2 create() {
            final PluginCommonDialog2 dialog = new PluginCommonDialog2(context);
            // Android requires window features to be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.confirm_dialog2);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            ((TextView) dialog.findViewById(R.id.text_view)).setText(message);
            bindButton(dialog, R.id.btn_ok, positiveText, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, R.id.btn_cancel, negativeText, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        /**
         * which is fixed per button when it is bound. The listener field is read only at tap time,
         * so a listener set on the builder after create is the one called.
         */
        protected void bindButton(final PluginCommonDialog2 dialog, int id, String text, final int which) {
            TextView button = dialog.findViewById(id);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(dialog, v, which);
                }
            });
        }
    }
}
