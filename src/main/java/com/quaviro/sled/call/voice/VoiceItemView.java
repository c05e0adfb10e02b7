/*
 * Shows one call participant as a tile with avatar, name, mute icon, grey mask and state text.
 * Each constructor inflates the same layout through initialize, and setModel fills the views from
 * a UserInfo. The view keeps the UserInfo it was given so getModel can return it.
 */
package com.quaviro.sled.call.voice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import b.com.linkstub.R;

import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.module.ModuleApiManager;

public class VoiceItemView extends FrameLayout {
    protected ImageView photoView;
    protected View muteView;
    protected TextView nameView;
    protected View photoMaskView;
    protected TextView stateTextView;

    protected UserInfo userInfo;

    public VoiceItemView(@NonNull Context context) {
        super(context);
        initialize();
    }

    public VoiceItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public VoiceItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    protected void initialize() {
        // Inflated without a root and then added, so the child gets FrameLayout's default
        // match-parent layout params.
        View view = inflate(getContext(), R.layout.chat_voice_item_view, null);
        addView(view);
        photoView = view.findViewById(R.id.photo_view);
        nameView = view.findViewById(R.id.name_view);
        muteView = view.findViewById(R.id.mute_view);
        photoMaskView = view.findViewById(R.id.photo_mask_view);
        stateTextView = view.findViewById(R.id.state_text_view);
    }

    public void setModel(UserInfo user, boolean isOwner) {
        this.userInfo = user;
        String userName = user.getDisplayUserName();
        if(user.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()))
            userName = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName();

        ModuleApiManager.getContactApi().setAvatar(photoView, 1, user.getUserId(), userName);
        nameView.setText(user.getDisplayUserName());
        // The mute icon appears only for a TALKING user who is force-muted.
        if(user.getState() == UserInfo.State.TALKING && user.isForceMute()) {
            muteView.setVisibility(VISIBLE);
        } else {
            muteView.setVisibility(INVISIBLE);
        }
        // Any state other than TALKING dims the photo and shows the state text.
        photoMaskView.setVisibility(user.getState() == UserInfo.State.TALKING ? INVISIBLE : VISIBLE);
        stateTextView.setVisibility(user.getState() == UserInfo.State.TALKING ? INVISIBLE : VISIBLE);
        // Non-owners never see the state text; the text is still set below.
        if(!isOwner)
            stateTextView.setVisibility(View.INVISIBLE);
        stateTextView.setText(user.getState().getText());
    }

    public UserInfo getModel() {
        return userInfo;
    }
}
