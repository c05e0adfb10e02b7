// Stand-in for the host chat app's contact multi-selector: a check box per contact and a confirm
// button that hands the newly checked ones to the listener given with the intent.
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.UITools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Check boxes are tagged with the user id, the confirm button with "confirm". Users of the fixed
 * list are shown checked and cannot be changed; they are not handed on.
 */
public class ContactSelectorActivity extends Activity {
    private static final Map<String, IContactApi.OnMulitSelectedListener> listeners =
            Collections.synchronizedMap(new HashMap<String, IContactApi.OnMulitSelectedListener>());

    private final List<CheckBox> checkBoxes = new ArrayList<>();
    private String token;

    static Intent makeIntent(Activity activity, IContactApi.SelectorParamContext paramContext,
                             IContactApi.OnMulitSelectedListener listener) {
        // The listener cannot travel in the intent; it waits here under a token (same process).
        String token = UUID.randomUUID().toString();
        listeners.put(token, listener);
        return new Intent(activity, ContactSelectorActivity.class)
                .putExtra("token", token)
                .putExtra("params", paramContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        token = getIntent().getStringExtra("token");
        IContactApi.SelectorParamContext params = (IContactApi.SelectorParamContext) getIntent().getSerializableExtra("params");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(params.title);
        layout.addView(titleView);
        for (DUserModel user : ModuleApiManager.getContactApi().getContacts()) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(user.getName());
            checkBox.setTag(user.getUserId());
            if (params.userFixSelectedList.contains(user.getUserId())) {
                checkBox.setChecked(true);
                checkBox.setEnabled(false);
            }
            checkBoxes.add(checkBox);
            layout.addView(checkBox);
        }
        Button confirmButton = new Button(this);
        confirmButton.setText(UITools.getString("ok"));
        confirmButton.setTag("confirm");
        confirmButton.setOnClickListener(v -> confirm());
        layout.addView(confirmButton);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    private void confirm() {
        List<SelectorModel> selected = new ArrayList<>();
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isEnabled() && checkBox.isChecked()) {
                String userId = (String) checkBox.getTag();
                selected.add(new SelectorModel(userId, checkBox.getText().toString()));
            }
        }
        if (!listeners.get(token).onSelected(this, new IContactApi.MulitSelectedResultContext(selected))) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            listeners.remove(token);
        }
    }
}
