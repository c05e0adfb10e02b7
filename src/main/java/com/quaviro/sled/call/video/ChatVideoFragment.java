/*
 * Runs the video-call screen for a real-time chat session. It keeps one VideoItem per participant
 * in videoItemList, shows one chosen item full-size in largeLayout, and puts the rest in
 * smallLayout as fixed-size tiles. Session events reach it through the listener interface and add
 * or remove items, update mute state or end the call. Local buttons toggle mic, speaker, camera
 * and camera facing, and camera changes are also sent as a chat message and a room-service call. A
 * timer shows elapsed time and periodically writes it back to the invite message. Stopping the
 * fragment starts a floating-window service for the large item's user, resume and restart stop it
 * again, and finish ends the room if this user owns it, records the result and releases the
 * session.
 */
package com.quaviro.sled.call.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import b.com.linkstub.R;

import caht.rtc.MainApp;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.animate.AnimationUtil;
import com.quaviro.sled.call.ChatCallContract;
import com.quaviro.sled.call.ChatCallHelper;
import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.call.TimerText;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.service.RoomServiceApi;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.CheckedImageView;
import com.quaviro.sled.view.PluginCommonDialog2;
import com.quaviro.sled.view.PluginLoadingDialog;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the session's event listener in onViewCreated and removed in onDestroyView, so
 * session callbacks only reach it while its views exist.
 */
public class ChatVideoFragment extends CMBaseFragment implements RealTimeChatSessionAbstract.IRealTimeChatSessionEventListener{

    /**
     * Delay in milliseconds for the self-reposting tick started in onViewCreated; each run
     * schedules the next one this far ahead.
     */
    private final int UPDATEVIDEOBITDELAYMILLIS = 200;

    protected TextView exitView;
    protected ViewGroup largeLayout;
    protected ViewGroup smallLayout;
    protected RealTimeChatSessionAbstract realTimeChatSession;
    /**
     * findVideoItemById returns the first item whose user id matches, and addOtherVideoItem skips
     * ids already present, so other participants appear at most once through that path.
     */
    protected List<VideoItem> videoItemList = new ArrayList<VideoItem>();
    protected TextView timeView;
    /**
     * Assigned inside initTimer at subscribe time; disposed when the timer is restarted and in
     * onDestroy.
     */
    protected DisposableObserver<String> timerSubscription;
    protected View operateLayout;
    protected TextView changeMuteTextView;
    protected CheckedImageView changeMuteImageView;
    protected View changeMuteView;
    protected TextView changeSpeakTextView;
    protected CheckedImageView changeSpeakImageView;
    protected View changeSpeakView;
    protected TextView changeDisplayTextView;
    protected CheckedImageView changeDisplayImageView;
    protected View changeDisplayView;

    protected TextView changeCameraTextView;
    protected CheckedImageView changeCameraImageView;
    protected View changeCameraView;
    /**
     * Whether operateLayout is currently shown; it starts false, so the first tap on the large
     * item shows the panel.
     */
    protected boolean isShowOperateLayout = false;

    /**
     * Item shown in largeLayout; null tells resetLayout to pick one again.
     */
    protected VideoItem largeVideoItem;
    protected View floatVideoView;
    protected BroadcastReceiver changeCameraOpenBroadcastReceiver;
    protected BroadcastReceiver headsetPlugChangedReceiver;
    protected TextView largeNameView;
    protected TextView largeMuteView;
    protected ViewGroup bodyLayout;
    /**
     * Text of the toast shown by finish; onUserEnd and onUserEndWhenOfflineTimeout replace it
     * before calling finish so the toast gives the reason.
     */
    protected String finishPrompt = UITools.getString("call_end");
    /**
     * Last elapsed count from the timer; finish passes it to updateMsgSuccessState along with the
     * displayed text.
     */
    protected long playDuration;

    public ChatVideoFragment(){
        // Binds to whatever session is current when the fragment is constructed;
        // setRealTimeChatSession can replace it before attach.
        setRealTimeChatSession(RealTimeChatSessionAbstract.currentRealTimeChatSession);
    }

    public void setRealTimeChatSession(RealTimeChatSessionAbstract realTimeChatSession) {
        this.realTimeChatSession = realTimeChatSession;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is registered with MainApp before the session sees the context, and
        // onDetach undoes both in the same order.
        MainApp.attachCallSessionActivity(getActivity2());
        realTimeChatSession.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainApp.detachCallSessionActivity(getActivity2());
        realTimeChatSession.onDetach();
    }

    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_video_fragment,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering before listing users means join events that arrive after this point are
        // delivered to this fragment.
        realTimeChatSession.addEventListener(this);
        // Only users already in the TALKING state get a tile now; others are added later by
        // onUserAtRoomMessage or receiveUserAgreeMsg.
        for (UserInfo userInfo : realTimeChatSession.getGroupUsers()) {
            if(userInfo.getState() == UserInfo.State.TALKING){
                addOtherVideoItem(userInfo);
            }
        }
        resetLayout();
        // The chain re-posts itself every 200 ms and ends only when the activity is null or
        // finishing.
        BaseApplication.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getActivity2() == null || getActivity2().isFinishing()){
                    return;
                }
                BaseApplication.uiHandler.postDelayed(this, UPDATEVIDEOBITDELAYMILLIS);
            }
        },UPDATEVIDEOBITDELAYMILLIS);
        initTimer();
        registChangeCameraOpenReceiver();
        registHeadsetPlugChangedReceiver();
        ChatCallHelper.updateMsgReaded(realTimeChatSession.getInviteMsg());
        ChatCallHelper.updateMsgBrief(realTimeChatSession.getInviteMsg(),"["+ UITools.getString("video_meeting")+"]");
        // Announces this user's current camera state to the conversation as soon as the screen is
        // up, using the self UserInfo from the session.
        sendCameraEnableMsg(realTimeChatSession.getUserInfoByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()).isCameraOpen());
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        stopFloatVideoService();
        // If the session was released while the screen was in the background, the screen closes on
        // resume instead of showing a dead call.
        if(realTimeChatSession.isReleased()){
            finish();
            return;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realTimeChatSession.removeEventListener(this);
        unregistChangeCameraOpenReceiver();
        unregistHeadsetPlugChangedReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(timerSubscription != null && !timerSubscription.isDisposed()){
            timerSubscription.dispose();
        }
    }

    /**
     * Order matters here: the floating window is stopped, the room is ended by its owner, the
     * finish message is sent, and the result is recorded from playDuration and timeView's current
     * text. Only after the toast and the receiver unregistration is the session released, and only
     * then does the base finish run.
     */
    @Override
    protected void finish() {
        stopFloatVideoService();
        // Only the room owner asks the room service to end the room; other participants just
        // leave.
        if(realTimeChatSession.isOwner()){
            RoomServiceApi.end(realTimeChatSession.getRoomId());
        }
        ChatCallHelper.sendFinishMsg(
                realTimeChatSession
        );
        ChatCallHelper.updateMsgSuccessState(
                realTimeChatSession.getInviteMsg(),
                playDuration, timeView.getText().toString()
        );
        BaseApplication.Instance.postToast(finishPrompt, Toast.LENGTH_LONG);
        unregistChangeCameraOpenReceiver();
        unregistHeadsetPlugChangedReceiver();
        if(realTimeChatSession != null){
            realTimeChatSession.release();
        }
        super.finish();
    }

    protected void registChangeCameraOpenReceiver() {
        // Unregistering first means a repeated call replaces the receiver instead of leaving an
        // earlier one registered.
        unregistChangeCameraOpenReceiver();
        changeCameraOpenBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's userId and isOpen (default false) are applied to the matching tile;
                // setCameraOpen ignores ids with no tile.
                String userId = intent.getStringExtra("userId");
                boolean isOpen = intent.getBooleanExtra("isOpen",false);
                setCameraOpen(userId,isOpen);
            }
        };
        IntentFilter intentFilter = new IntentFilter(ChatCallContract.ACTION_CHAT_CHANGE_CAMERA_OPEN);
        // Local broadcasts are bound to the application context, and the unregister method uses
        // the same instance.
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(changeCameraOpenBroadcastReceiver, intentFilter);
    }

    protected void unregistChangeCameraOpenReceiver() {
        if(changeCameraOpenBroadcastReceiver != null){
            LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(changeCameraOpenBroadcastReceiver);
            changeCameraOpenBroadcastReceiver = null;
        }
    }

    protected void registHeadsetPlugChangedReceiver() {
        unregistHeadsetPlugChangedReceiver();
        headsetPlugChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.hasExtra("state");
            }
        };
        // A system broadcast registered on the fragment's context, unlike the local camera
        // receiver, so unregistration must use getContext() as well.
        getContext().registerReceiver(headsetPlugChangedReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    protected void unregistHeadsetPlugChangedReceiver() {
        if(headsetPlugChangedReceiver != null){
            getContext().unregisterReceiver(headsetPlugChangedReceiver);
            headsetPlugChangedReceiver = null;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        floatVideoView = findViewById(R.id.float_video_view);
        largeNameView = findViewById(R.id.large_name_view);
        largeMuteView = findViewById(R.id.large_mute_view);
        largeMuteView.setText(UITools.getString("muted"));
        timeView = findViewById(R.id.time_view);
        exitView = findViewById(R.id.exit_view);
        exitView.setText(UITools.getString("exit_meeting"));
        largeLayout = findViewById(R.id.large_layout);
        smallLayout = findViewById(R.id.small_layout);
        operateLayout = findViewById(R.id.operate_layout);
        changeMuteView = findViewById(R.id.change_mute_view);
        changeMuteImageView = findViewById(R.id.change_mute_image_view);
        changeMuteTextView = findViewById(R.id.change_mute_text_view);
        changeMuteTextView.setText(UITools.getString("mic"));
        changeSpeakView = findViewById(R.id.change_speak_view);
        changeSpeakImageView = findViewById(R.id.change_speak_image_view);
        changeSpeakTextView = findViewById(R.id.change_speak_text_view);
        changeSpeakTextView.setText(UITools.getString("speaker"));
        changeDisplayView = findViewById(R.id.change_display_view);
        changeDisplayImageView = findViewById(R.id.change_display_image_view);
        changeDisplayTextView = findViewById(R.id.change_display_text_view);
        changeDisplayTextView.setText(UITools.getString("camera"));

        changeCameraView = findViewById(R.id.change_camera_view);
        changeCameraImageView = findViewById(R.id.change_camera_image_view);
        changeCameraTextView = findViewById(R.id.change_camera_text_view);
        changeCameraTextView.setText(UITools.getString("switch_camera"));
        bodyLayout = findViewById(R.id.body_layout);
        addSelfVideoItem();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Moving the task to the back stops the activity, and onStop then starts the floating
        // video window.
        floatVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity2().moveTaskToBack(true);
            }
        });
        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit goes through the back-press path instead of calling finish directly.
                onBackPressed();
            }
        });
        setMuteViewState();
        changeMuteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMuteViewClick();
            }
        });
        // Re-reads the real speaker mode from the session so the buttons match it.
        final Runnable setViewStateRunnable = new Runnable() {
            @Override
            public void run() {
                setAudioSpeakerModeViews(realTimeChatSession.isAudioSpeakerMode());
            }
        };
        setViewStateRunnable.run();
        changeSpeakView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Optimistic update: the checked state means receiver mode is shown, so passing it
                // flips the views. For example, in speaker mode the icon is unchecked, false is
                // passed, and the views switch to receiver.
                setAudioSpeakerModeViews(changeSpeakImageView.isChecked());
                realTimeChatSession.switchAudioPlayMode();
                // Cancelling any pending re-read means rapid taps produce a single re-sync 500 ms
                // after the last one.
                v.removeCallbacks(setViewStateRunnable);
                v.postDelayed(setViewStateRunnable, 500);
            }
        });
        // The icon state is inverted: checked means the self camera is disabled.
        changeDisplayImageView.setChecked(!realTimeChatSession.isSelfCameraControlEnable());
        changeDisplayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each branch updates the session, icon, label and own tile, sends the chat
                // message, and tells the room service on the io scheduler; its result and errors
                // go to EmptyNextAction and EmptyThrowableAction.
                if(realTimeChatSession.isSelfCameraControlEnable()){
                    realTimeChatSession.setSelfCameraControlEnable(false);
                    changeDisplayImageView.setChecked(true);
                    changeDisplayTextView.setText(UITools.getString("camera_close"));
                    sendCameraEnableMsg(false);
                    setCameraOpen(ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), false);
                    RoomServiceApi.setCameraOpen(realTimeChatSession.getRoomId(), ModuleApiManager.getAuthApi().getLoginInfo().getUserId(),false)
                            .subscribeOn(Schedulers.io())
                            .subscribe(new EmptyNextAction(), new EmptyThrowableAction() );
                }
                else{
                    realTimeChatSession.setSelfCameraControlEnable(true);
                    changeDisplayImageView.setChecked(false);
                    changeDisplayTextView.setText(UITools.getString("camera"));
                    sendCameraEnableMsg(true);
                    setCameraOpen(ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), true);
                    RoomServiceApi.setCameraOpen(realTimeChatSession.getRoomId(), ModuleApiManager.getAuthApi().getLoginInfo().getUserId(),true)
                            .subscribeOn(Schedulers.io())
                            .subscribe(new EmptyNextAction(), new EmptyThrowableAction() );
                }
            }
        });
        changeCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                realTimeChatSession.switchCamera();
                // After switching, the icon is checked when the session reports it is not using
                // the front camera.
                changeCameraImageView.setChecked(!realTimeChatSession.isFrontCamera());
            }
        });
    }

    /**
     * Inverted icon again: unchecked shows speaker mode, checked shows receiver mode.
     */
    protected void setAudioSpeakerModeViews(boolean isSpeakerMode){
        if(isSpeakerMode){
            changeSpeakImageView.setChecked(false);
            changeSpeakTextView.setText(UITools.getString("speaker"));
        }
        else{
            changeSpeakImageView.setChecked(true);
            changeSpeakTextView.setText(UITools.getString("receiver"));
        }
    }

    /**
     * Any previous timer is disposed first so only one updates timeView. The count starts from the
     * duration stored in the invite message, so the clock resumes instead of restarting.
     */
    protected void initTimer(){
        if(timerSubscription != null && !timerSubscription.isDisposed()){
            timerSubscription.dispose();
        }
        TimerText.createTimerObservable(ChatCallHelper.getPlayDuration(realTimeChatSession.getInviteMsg()))
                .map(new Function<Pair<Long, String>, String>() {
                    @Override
                    public String apply(Pair<Long, String> pair) throws Exception {
                        // The pair holds the elapsed count and its formatted text. Whenever the
                        // count is a multiple of 5 (0, 5, 10, …) it is saved to the invite
                        // message. This map step runs upstream of observeOn(mainThread), so only
                        // onNext's setText is guaranteed to run on the main thread.
                        Long time = pair.first;
                        String s = pair.second;
                        playDuration = time;
                        if(playDuration % 5 == 0){
                            ChatCallHelper.updateMsgPlayDuration(
                                    realTimeChatSession.getInviteMsg(),
                                    playDuration,
                                    s
                            );
                        }
                        return s;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timerSubscription = new DisposableObserver<String>() {

                    @Override
                    public void onNext(String s) {
                        timeView.setText(s);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Returns true to consume the back press and asks for confirmation; only the positive button
     * finishes, and any other button just dismisses the dialog.
     */
    public boolean onBackPressedIntercept() {
        new PluginCommonDialog2.Builder(getActivity2())
                .setMessage(UITools.getString("are_you_sure_to_end_this"))
                .setPositiveButton(UITools.getString("ok"))
                .setNegativeButton(UITools.getString("cancel"))
                .setOnClickListener(new PluginCommonDialog2.OnButtonItemClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, View v, int which) {
                        dialog.dismiss();
                        if(which == DialogInterface.BUTTON_POSITIVE){
                            finish();
                        }
                    }
                }).create().show();
        return true;
    }

    /**
     * Every item is unbound before the containers are cleared and rebound after all items are
     * re-added. The large item is kept if set; otherwise it is the just-look user, else for the
     * inviter the first item that is not self, else for an invitee the inviter's item, else self.
     * Example: this user invited, list is [self, A, B] and no just-look user, so A goes large and
     * self and B become tiles.
     */
    protected void resetLayout(){
        for (VideoItem item: videoItemList ) {
            item.unbindVideoView();
        }
        largeLayout.removeAllViews();
        smallLayout.removeAllViews();
        if(largeVideoItem == null && realTimeChatSession.getJustLookUserInfo() != null){
            largeVideoItem = findVideoItemById(realTimeChatSession.getJustLookUserInfo().getUserId());
        }
        if(largeVideoItem == null){
            if(realTimeChatSession.getInviteMsg().getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())){
                for (VideoItem item : videoItemList) {
                    if(!item.getUserInfo().getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())){
                        largeVideoItem = item;
                        break;
                    }
                }
            }
            else{
                for (VideoItem item : videoItemList) {
                    if(item.getUserInfo().getUserId().equals(realTimeChatSession.getInviteMsg().getFromId())){
                        largeVideoItem = item;
                        break;
                    }
                }
            }
        }
        if(largeVideoItem == null){
            largeVideoItem = findVideoItemById(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        }
        for (VideoItem item : videoItemList) {
            if(item == largeVideoItem){
                // The large item fills the container and has its surface z-order lowered so the
                // small tiles' surfaces draw over it; its own name label is hidden and copied to
                // largeNameView.
                largeLayout.addView(item.getItemLayout(),new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                item.getVideoView().setZOrderOnTop(false);
                item.getVideoView().setZOrderMediaOverlay(false);
                item.getNameView().setVisibility(View.INVISIBLE);
                largeNameView.setText(item.getNameView().getText());
            }
            else{
                addItemViewIntoSmallLayout(item);
            }
            // Refreshes every item, which also recomputes the large-view mute label each time.
            refreshVideoItemView(item);
        }
        for (VideoItem item: videoItemList ) {
            item.bindVideoView();
        }
    }

    /**
     * Tiles are 90×120 dp with 8 dp margins on all sides. Their surfaces are put on top as a media
     * overlay so they appear over the large video.
     */
    protected void addItemViewIntoSmallLayout(final VideoItem item) {
        DisplayMetrics dMetrics = new DisplayMetrics();
        getActivity2().getWindowManager().getDefaultDisplay().getMetrics(dMetrics);

        float item_width = UnitConverter.dip2px(90);
        float item_height = UnitConverter.dip2px(120);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)item_width, (int)item_height);
        int margin = UnitConverter.dip2px(8);
		lp.setMargins(margin, margin, margin, margin);
        smallLayout.addView(item.getItemLayout(), lp);
        item.getVideoView().setZOrderOnTop(true);
        item.getVideoView().setZOrderMediaOverlay(true);
        // talk type 1: one-to-one call, names are hidden
        if(realTimeChatSession.getTalkWithType() == 1){
            item.getNameView().setVisibility(View.INVISIBLE);
        }
        else{
            item.getNameView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear scan; null when no item has that user id.
     */
    protected VideoItem findVideoItemById(String userId){
        for (VideoItem item: videoItemList) {
            if(item.getUserInfo().getUserId().equals(userId)){
                return item;
            }
        }
        return null;
    }

    /**
     * Removes the item from the list and from whichever container holds it. If it was the large
     * item, largeVideoItem is cleared and resetLayout picks another. Returns null when the id is
     * unknown.
     */
    protected VideoItem removeVideoItem(String userId){
        VideoItem videoItem = findVideoItemById(userId);
        if(videoItem == null){
            return null;
        }
        videoItemList.remove(videoItem);
        final ViewGroup viewGroup = (ViewGroup) videoItem.getItemLayout().getParent();
        if(viewGroup != null){

            viewGroup.removeView(videoItem.getItemLayout());
        }
        if(largeVideoItem == videoItem){
            largeVideoItem = null;
            resetLayout();
        }
        return videoItem;
    }

    protected VideoItem removeVideoItem(UserInfo userInfo){
        return removeVideoItem(userInfo.getUserId());
    }

    /**
     * Unlike addOtherVideoItem, this does not look for an existing item first.
     */
    protected VideoItem addSelfVideoItem(){
        VideoItem videoItem = VideoItem.createSelfVideoItem(getContext(),realTimeChatSession);
        initVideoItem(videoItem);
        return videoItem;
    }

    /**
     * Returns null when the user already has a tile. A new tile goes straight into smallLayout so
     * it shows before the next resetLayout.
     */
    protected VideoItem addOtherVideoItem(final UserInfo userInfo){
        VideoItem videoItem = findVideoItemById(userInfo.getUserId());
        if(videoItem != null){
            return null;
        }
        videoItem = VideoItem.createOtherVideoItem(getContext(),realTimeChatSession,userInfo);
        initVideoItem(videoItem);
        addItemViewIntoSmallLayout(videoItem);

        return videoItem;
    }

    /**
     * The click handler captures this specific item, so taps route to onVideoItemClick with the
     * right tile.
     */
    protected void initVideoItem(final VideoItem videoItem){
        videoItemList.add(videoItem);
        videoItem.getItemLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVideoItemClick(videoItem);
            }
        });
    }

    /**
     * Tapping the large item toggles the operate panel with a 200 ms animation; tapping any other
     * item promotes it to large and rebuilds the layout.
     */
    protected void onVideoItemClick(VideoItem videoItem){
        if(videoItem == largeVideoItem){
            if(isShowOperateLayout){
                isShowOperateLayout = false;
                AnimationUtil.hide(operateLayout,200,null);
            }
            else{
                isShowOperateLayout = true;
                AnimationUtil.show(operateLayout,200,null);
            }
        }
        else{
            largeVideoItem = videoItem;
            resetLayout();
        }
    }

    protected void onMuteViewClick(){
        UserInfo self = realTimeChatSession.getUserInfoByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        // A force-muted user cannot unmute: a toast naming the inviter is shown and nothing
        // changes.
        if(self.isForceMute()){
            BaseApplication.Instance.postToast(UITools.getString("__set_you_mute", realTimeChatSession.getInviteMsg().getFromName()), Toast.LENGTH_LONG);
            return;
        }
        // Flips the session's mic state, mirrors it on the own tile, then redraws the button.
        boolean isSpeakOpen = !realTimeChatSession.isSelfSpeakOpen();
        realTimeChatSession.setSelfSpeakOpen(isSpeakOpen);
        setSpeakOpen(ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), isSpeakOpen);
        setMuteViewState();
    }

    /**
     * Checked icon means the mic is off.
     */
    protected void setMuteViewState(){
        if(realTimeChatSession.isSelfSpeakOpen()){
            changeMuteImageView.setChecked(false);
            changeMuteTextView.setText(UITools.getString("mic"));
        }
        else{
            changeMuteImageView.setChecked(true);
            changeMuteTextView.setText(UITools.getString("mute"));
        }
    }

    /**
     * Ids with no tile are ignored; otherwise the tile's UserInfo is updated and redrawn.
     */
    protected void setCameraOpen(String userId, boolean isOpen){
        VideoItem item = findVideoItemById(userId);
        if(item == null){
            return;
        }
        item.getUserInfo().setCameraOpen(isOpen);
        refreshVideoItemView(item);
    }

    protected void setSpeakOpen(String userId, boolean isOpen){
        VideoItem item = findVideoItemById(userId);
        if(item == null){
            return;
        }
        item.getUserInfo().setSpeakOpen(isOpen);
        refreshVideoItemView(item);
    }

    /**
     * After redrawing the given item, the large overlay is recomputed whichever item changed. The
     * large item's own badge is hidden and largeMuteView starts gone. It shows "muted" when the
     * large user is self with the mic off, and "forbidden" when the large user is force-muted,
     * which wins because it is checked last.
     */
    protected void refreshVideoItemView(VideoItem videoItem){
        videoItem.refreshView();
        if(largeVideoItem == null) return;
        largeVideoItem.getVideoItemMuteView().setVisibility(View.INVISIBLE);
        largeMuteView.setVisibility(View.GONE);
        if(ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(largeVideoItem.getUserInfo().getUserId())){
            if(!largeVideoItem.isSpeakOpen()){
                largeMuteView.setVisibility(View.VISIBLE);
                largeMuteView.setText(UITools.getString("muted"));
            }
        }
        if(largeVideoItem.isForceMute()){
            largeMuteView.setVisibility(View.VISIBLE);
            largeMuteView.setText(UITools.getString("it_is_forbidden"));
        }
    }

    /**
     * 发送摄像头开关状态的消息
     */
    protected void sendCameraEnableMsg(boolean isEnable){
        // The payload carries cmd, the room id under videoSessionId and the new state under
        // isOpen. It becomes the body of a message addressed to the session's talk-with target and
        // is saved and sent through the message center.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("cmd", 8);
        jsonObject.addProperty("videoSessionId", realTimeChatSession.getRoomId());
        jsonObject.addProperty("isOpen", isEnable);
        DMessageModel msg = LinkMessageClient.createMsgModelStatic(
                realTimeChatSession.getTalkWithCompany(),
                realTimeChatSession.getTalkWithId(),
                realTimeChatSession.getTalkWithName(),
                realTimeChatSession.getTalkWithType(),
                15,
                jsonObject.toString()
        ).toDModel();
        msg.setCountUnread(false);
        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msg);
    }

    /**
     * 发送麦克风开关状态的消息
     */
    protected void sendSpeakEnableMsg(boolean isEnable){
        // Same shape as the camera message, with a different cmd value.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("cmd", 9);
        jsonObject.addProperty("videoSessionId", realTimeChatSession.getRoomId());
        jsonObject.addProperty("isOpen", isEnable);
        DMessageModel msg = LinkMessageClient.createMsgModelStatic(
                realTimeChatSession.getTalkWithCompany(),
                realTimeChatSession.getTalkWithId(),
                realTimeChatSession.getTalkWithName(),
                realTimeChatSession.getTalkWithType(),
                15,
                jsonObject.toString()
        ).toDModel();
        msg.setCountUnread(false);
        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msg);
    }

    public void onRestart() {
        // Stops the floating window and rebuilds the layout so the video views are rebound to this
        // screen.
        stopFloatVideoService();
        resetLayout();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Whenever the fragment stops, the floating window takes over, unless
        // startFloatVideoService sees the activity finishing.
        startFloatVideoService();
    }

    public void startFloatVideoService(){
        // Skipped while finishing so closing the call leaves no floating window; any running one
        // is stopped first. resetLayout runs when no large item is set, and the large item's user
        // id tells the service whose video to show.
        if(getActivity2().isFinishing()){
            return;
        }
        stopFloatVideoService();
        if(largeVideoItem == null){
            resetLayout();
        }
        UserInfo conversationUser = largeVideoItem.getUserInfo();
        Intent intent = new Intent(getContext(), FloatVideoWindowService.class);
        intent.putExtra("userId", conversationUser.getUserId());
        getContext().startService(intent);
    }

    protected void stopFloatVideoService(){
        // Any Throwable is printed and swallowed, so callers such as finish and onFragmentResume
        // carry on.
        try {
            Intent intent = new Intent(getContext(), FloatVideoWindowService.class);
            getContext().stopService(intent);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onEnterRoom() {
        // Entering the room can change the just-look user and tiles, so the layout is rebuilt.
        resetLayout();
    }

    @Override
    public void onUserAtRoomMessage(UserInfo userInfo, boolean bEnter){
        // Null users are ignored. Joins add a tile (duplicates skipped) and leaves remove one, and
        // the layout is rebuilt either way.
        if(userInfo == null) return;
        if(bEnter){
            addOtherVideoItem(userInfo);
        }
        else{
            removeVideoItem(userInfo);
        }
        resetLayout();
    }

    @Override
    public void onUserStateChanged(UserInfo userInfo, UserInfo.State beforeState, UserInfo.State afterState) {
        // Only this user going OFFLINE shows the poor-network toast; other state changes are
        // ignored here.
        if(afterState == UserInfo.State.OFFLINE && ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(userInfo.getUserId())){
            BaseApplication.Instance.postToast(UITools.getString("the_network_is_poor_and_the_call_may_be_unstable"), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onOutRoom(UserInfo userInfo) {

    }

    @Override
    public void onUserEnd(UserInfo userInfo) {
        // Sets the reason before finish so the end-of-call toast says the other side ended it.
        finishPrompt = UITools.getString("the_other_is_to_end_the_call");
        finish();
    }

    @Override
    public void onUserEndWhenOfflineTimeout(UserInfo userInfo) {
        // Same pattern, with a network-error reason when the session gives up after an offline
        // timeout.
        finishPrompt = UITools.getString("network_exception_please_try_again_later");
        finish();
    }

    @Override
    public void onSpeakOpenChanged(UserInfo userInfo, boolean isOpen) {
        // Peer mic changes update that peer's tile and the large-view label.
        setSpeakOpen(userInfo.getUserId(), isOpen);
    }

    @Override
    public void onCameraOpenChanged(UserInfo userInfo, boolean isOpen) {

    }

    @Override
    public void onSystemCallIn() {
        // An incoming system phone call ends the video call.
        finish();
    }

    @Override
    public void receiveUserAgreeMsg(UserInfo userInfo){
        // Agreements without an acUserId add no tile; otherwise addOtherVideoItem adds one,
        // skipping users who already have a tile.
        if(userInfo.getAcUserId() == null){
            return;
        }
        addOtherVideoItem(userInfo);
    }

    protected PluginLoadingDialog makeSubmitLoadingDialog(){
        // Builds a loading dialog that cannot be cancelled, with the "being operation" text; the
        // caller shows it.
        return new PluginLoadingDialog(getContext())
                .setCancelable(false)
                .setLoadingText(UITools.getString("being_operation"));
    }
}
