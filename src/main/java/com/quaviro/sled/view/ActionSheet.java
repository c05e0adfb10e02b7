/*
 * Builds a bottom-anchored dialog each time show is called: a vertical column of full-width 48 dp
 * buttons, one per item, with backgrounds chosen by position, and optionally a cancel button set
 * apart by an 8 dp margin. The dialog is kept in dlg, so hide acts on the one from the latest
 * show. Item taps only report their index and leave closing the sheet to the caller.
 */
package com.quaviro.sled.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import b.com.linkstub.R;

import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;

/**
 * A menu that slides up from the bottom: one button per item, and a cancel button below them.
 */
public class ActionSheet {
    protected Context context;
    /**
     * Null until the first show; hide checks for that before dismissing.
     */
    protected Dialog dlg;

    public ActionSheet(Context context) {
        this.context = context;
    }

    /**
     * A tap on an item hands its index to onItemClick; the sheet stays open until hide().
     */
    public void show(String[] items, final Method.Action1<Integer> onItemClick, boolean cancelable) {
        // Sizes are in dp scaled by density. For example, density 2.0 gives a 16 px margin, and
        // createButton makes each button 96 px tall.
        float density = context.getResources().getDisplayMetrics().density;
        int margin = (int) (8 * density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(margin, margin, margin, margin);

        // Backgrounds make the items draw as one block: single for one item, top and bottom for
        // the ends, center in between. For example, three items get top, center, bottom. An empty
        // array adds no item buttons.
        for (int i = 0; i < items.length; i++) {
            int bg;
            if (items.length == 1)
                bg = R.drawable.actionsheet_button_single;
            else if (i == 0)
                bg = R.drawable.actionsheet_button_top;
            else if (i == items.length - 1)
                bg = R.drawable.actionsheet_button_bottom;
            else
                bg = R.drawable.actionsheet_button_center;
            // Copied into a final local so each listener reports its own position and not the
            // loop's last value.
            final int index = i;
            TextView button = createButton(items[i], bg, density);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick.invoke(index);
                }
            });
            root.addView(button);
        }

        if (cancelable) {
            TextView cancel = createButton(UITools.getString("cancel"), R.drawable.actionsheet_button_single, density);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
            // The cast holds because createButton always sets LinearLayout.LayoutParams. The
            // margin is changed on that object before addView, so the layout uses it.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cancel.getLayoutParams();
            lp.topMargin = margin;
            root.addView(cancel);
        }

        dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(root);
        // The same flag controls the back key and taps outside. When it is false, only hide()
        // closes the sheet.
        dlg.setCancelable(cancelable);
        dlg.setCanceledOnTouchOutside(cancelable);
        Window window = dlg.getWindow();
        // The transparent window background and full-width bottom layout leave only the buttons'
        // own backgrounds visible, along the screen's lower edge.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlg.show();
    }

    protected TextView createButton(String text, int background, float density) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(17);
        button.setTextColor(Color.parseColor("#1A73E8"));
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(background);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
        return button;
    }

    public void hide() {
        if (dlg != null && dlg.isShowing())
            dlg.dismiss();
    }
}
