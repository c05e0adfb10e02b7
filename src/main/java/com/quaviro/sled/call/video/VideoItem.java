/*
 * Builds and updates one participant tile in the video grid: an inflated layout holding the
 * session's video surface, a name label and a mute marker. The two static factories create the
 * tile for the logged-in user or for another user, sync the speak state, set the name and
 * UserInfo, then run the first refresh. refreshView keeps the surface's visibility and binding in
 * step with the user's camera flag, and refreshSurfaceView swaps in a new surface and rebinds it.
 */
package com.quaviro.sled.call.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import b.com.linkstub.R;

import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UITools;

public class VideoItem {

    private Context context;
    private View videoLayout;
    private SurfaceView videoView;
    private TextView nameView;
    private View videoItemMuteView;
    private UserInfo userInfo;
    private RealTimeChatSessionAbstract realTimeChatSession;
    private ViewGroup surfaceLayout;
    /**
     * Copied from the UserInfo in setUserInfo, but can also be set on its own through setAcId.
     */
    private int acId;

    /**
     * Makes the first refreshView apply its branch unconditionally; afterwards a branch runs only
     * when the visibility differs from the camera state.
     */
    private boolean isFirstBindVideo = true;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        setAcId(userInfo.getAcUserId());
    }

    public int getAcId() {
        return acId;
    }

    public void setAcId(int acId) {
        this.acId = acId;
    }

    public View getItemLayout(){
        return videoLayout;
    }

    public SurfaceView getVideoView(){
        return videoView;
    }

    public TextView getNameView() {
        return nameView;
    }

    public View getVideoItemMuteView(){
        return videoItemMuteView;
    }

    public void refreshView(){
        // The mute marker follows the forced-mute flag, not the user's own speak switch.
        videoItemMuteView.setVisibility(isForceMute() ? View.VISIBLE : View.INVISIBLE);
        if(userInfo.isCameraOpen()){
            // When the camera turns on, camera control is enabled and the video bound before the
            // surface is shown; when it turns off, the surface is hidden first and then control
            // disabled and video unbound.
            if(isFirstBindVideo || videoView.getVisibility() != View.VISIBLE) {
                realTimeChatSession.setCameraControlEnable(userInfo, true);
                bindVideoView();
                videoView.setVisibility(View.VISIBLE);
            }
        }else{
            if(isFirstBindVideo || videoView.getVisibility() != View.INVISIBLE) {
                videoView.setVisibility(View.INVISIBLE);
                realTimeChatSession.setCameraControlEnable(userInfo, false);
                unbindVideoView();
            }
        }
        isFirstBindVideo = false;
    }

    public boolean isSpeakOpen(){
        return userInfo.isSpeakOpen();
    }

    public boolean isForceMute(){
        return userInfo.isForceMute();
    }

    /**
     * Removes the old surface, adds a fresh one from the session filling the layout, then binds
     * it: the logged-in user through bindSelfVideo, others through bindVideo, whatever their
     * camera flag.
     */
    public void refreshSurfaceView(){
        surfaceLayout.removeAllViews();
        SurfaceView surfaceView = realTimeChatSession.createVideoSurfaceView(context);
        surfaceLayout.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoView = surfaceView;
        if(!userInfo.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()))
            realTimeChatSession.bindVideo(getVideoView(), userInfo);
        else
            realTimeChatSession.bindSelfVideo(getVideoView());
    }

    /**
     * Binds through bindVideo only while the camera is open; for the logged-in user this is the
     * same call as for others.
     */
    public void bindVideoView(){
        if(userInfo.isCameraOpen())
            realTimeChatSession.bindVideo(getVideoView(), userInfo);

    }

    public void unbindVideoView(){

        realTimeChatSession.unbindVideo(getVideoView());
    }

    public VideoItem(Context context, RealTimeChatSessionAbstract realTimeChatSession) {
        this.context = context;
        this.realTimeChatSession = realTimeChatSession;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with no parent, so the caller must add getItemLayout() to its own container.
        videoLayout = layoutInflater.inflate(R.layout.chat_video_item_view, null);
        surfaceLayout = videoLayout.findViewById(R.id.surface_layout);
        ((TextView)videoLayout.findViewById(R.id.turn_off_the_camera_text_view)) .setText(UITools.getString("turn_off_the_camera"));
        videoView = realTimeChatSession.createVideoSurfaceView(context);
        surfaceLayout.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        nameView = videoLayout.findViewById(R.id.name_view);
        videoItemMuteView = videoLayout.findViewById(R.id.video_item_mute_view);
    }

    public static VideoItem createSelfVideoItem(Context context, RealTimeChatSessionAbstract realTimeChatSession){
        UserInfo selfUserInfo = realTimeChatSession.getUserInfoByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        VideoItem videoItem = new VideoItem(context, realTimeChatSession);
        // The speak state is synced to isSpeakRealEnable before the first refresh, which also
        // applies it to the local microphone.
        realTimeChatSession.setSpeakOpen(selfUserInfo, selfUserInfo.isSpeakRealEnable());
        videoItem.getNameView().setText(UITools.getString("self_text"));
        videoItem.setUserInfo(selfUserInfo);
        videoItem.refreshView();
        return videoItem;
    }

    public static VideoItem createOtherVideoItem(Context context, RealTimeChatSessionAbstract realTimeChatSession, UserInfo userInfo){
        VideoItem videoItem = new VideoItem(context, realTimeChatSession);
        // Same sequence as for the logged-in user, but the label is the user's display name.
        realTimeChatSession.setSpeakOpen(userInfo, userInfo.isSpeakRealEnable());
        videoItem.getNameView().setText(userInfo.getDisplayUserName());
        videoItem.setUserInfo(userInfo);
        videoItem.refreshView();
        return videoItem;
    }
}
