/*
 * Runs the caller's waiting screen for a group video call. It takes the shared current session,
 * shows the other group members in rows of three, logs the session in on an io thread, and then
 * sends an invite message and starts a timeout. Replies arrive as local broadcasts matched by room
 * id: the first agreement hands over to ChatVideoActivity, while declines are gathered until every
 * other member has declined. onViewCreated must run initRealTimeChatSession before setViews and
 * sendInvite, and onDestroyView undoes the receiver, the timeout, the wake-up helper and, unless
 * someone agreed, the session.
 */
package com.quaviro.sled.call.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import b.com.linkstub.R;

import caht.rtc.MainApp;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.call.ChatCallContract;
import com.quaviro.sled.call.ChatCallHelper;
import com.quaviro.sled.call.ChatCallWakeUp;
import com.quaviro.sled.call.MsgUpdater;
import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.service.RoomServiceApi;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.UITools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class VideoCallGroupFragment extends BaseFragment implements
        RealTimeChatSessionAbstract.IRealTimeChatSessionEventListener {

    /**
     * Shared session copied from RealTimeChatSessionAbstract.currentRealTimeChatSession; this
     * fragment listens to it and releases it on teardown unless the call was agreed.
     */
    protected RealTimeChatSessionAbstract realTimeChatSession;

    protected String talkWithCompany;
    protected int talkWithType;
    protected String talkWithId;
    protected String talkWithName;
    /**
     * Group members other than the logged-in user, filled by initRealTimeChatSession and read by
     * setViews and sendInviteMsg.
     */
    protected List<UserInfo> toUsers;

    protected TextView closeView;
    protected TextView beginLaunchedTipView;
    protected ImageView selfPhotoView;
    protected ViewGroup otherUsersLayout;


    /**
     * Pending timeout posted on BaseApplication.uiHandler, or null when none is pending.
     */
    protected Runnable timeoutCheckRunnable;
    /**
     * Set by onOtherAgree so that onDestroyView leaves the session to the video screen instead of
     * releasing it.
     */
    protected boolean isAgree = false;
    protected BroadcastReceiver callRepBroadcastReceiver;

    /**
     * Ids of members who declined or ended, each kept once, and compared with the group size in
     * onOtherReject.
     */
    protected List<String> rejectUserList = new ArrayList<>();

    /**
     * Text that onDestroyView posts as a long toast; it is set by cancel, timeout and invite
     * failure, and null or empty shows nothing.
     */
    protected String finishPrompt = null;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_group_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        closeView = findViewById(R.id.close_view);
        closeView.setText(UITools.getString("cancel"));

        beginLaunchedTipView = findViewById(R.id.begin_launched_tip_view);

        selfPhotoView = findViewById(R.id.self_photo_view);
        otherUsersLayout = findViewById(R.id.other_users_layout);

        TextView selfTextTextView = findViewById(R.id.self_text_text_view);
        selfTextTextView.setText(UITools.getString("self_text"));

        // Subclasses can override setBeginLaunchedTipView to show different launching text.
        setBeginLaunchedTipView();
    }

    protected void setBeginLaunchedTipView(){
        beginLaunchedTipView.setText(UITools.getString("video_conference_is_being_launched"));
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the back path, so onBackPressedIntercept runs cancel before
                // the screen closes.
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onBackPressedIntercept() {
        // Cancelling happens before the base class decides how the back press is handled.
        cancel();

        return super.onBackPressedIntercept();
    }

    protected void cancel(){
        // The cancel message needs a room id and an invite to cancel; the session is released even
        // when neither exists.
        if(realTimeChatSession != null && realTimeChatSession.getInviteMsg() != null
                && !TextUtils.isEmpty(realTimeChatSession.getRoomId())){
            sendCancelMsg(realTimeChatSession.getRoomId());
        }
        if(realTimeChatSession != null){
            realTimeChatSession.release();
        }
        postCancelToast();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a session prepared by whoever opened this screen nothing can run, so the screen
        // closes before any receiver or wake-up helper starts.
        if(RealTimeChatSessionAbstract.currentRealTimeChatSession == null){
            Toast.makeText(getContext(), "初始化异常：currentRealTimeChatSession require!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The order matters: initRealTimeChatSession fills toUsers and the talk-with fields that
        // setViews and sendInvite read.
        initRealTimeChatSession();
        setViews();
        sendInvite();
        registCallRepReceiver();
        // The wake-up helper starts only on API 17 and above; finish and onDestroyView stop it.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            ChatCallWakeUp.getInstance().start(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity is registered with MainApp while attached, and onDetach removes it
        // again.
        MainApp.attachCallSessionActivity(getActivity2());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainApp.detachCallSessionActivity(getActivity2());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregistCallRepReceiver();
        stopTimeoutCheck();
        ChatCallWakeUp.getInstance().stop();
        if(realTimeChatSession != null) {
            realTimeChatSession.removeEventListener(this);
            // After an agreement the video activity keeps using the session, so it is released
            // only when nobody agreed.
            if(!isAgree)
                realTimeChatSession.release();
        }
        // Posting through the application lets the prompt appear even though this screen is going
        // away.
        if(!TextUtils.isEmpty(finishPrompt)){
            BaseApplication.Instance.postToast(finishPrompt, Toast.LENGTH_LONG);
        }
    }

    protected void registCallRepReceiver(){
        // Dropping any earlier receiver means repeated calls leave just one registered.
        unregistCallRepReceiver();
        callRepBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String fromId = intent.getStringExtra("fromId");
                boolean isAgree = intent.getBooleanExtra("isAgree", false);
                String videoSessionId = intent.getStringExtra("videoSessionId");
                // Replies for other rooms are ignored, and the reply's own isAgree extra chooses
                // between agreeing and declining.
                if(videoSessionId.equals(realTimeChatSession.getRoomId())) {
                    if (isAgree)
                        onOtherAgree();
                    else
                        onOtherReject(fromId);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ChatCallContract.ACTION_CHAT_CALL_REP);
        // The receiver is registered on the application context's LocalBroadcastManager, so only
        // in-process ACTION_CHAT_CALL_REP broadcasts reach it.
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(callRepBroadcastReceiver, intentFilter);
    }

    protected void unregistCallRepReceiver(){
        if(callRepBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(callRepBroadcastReceiver);
            callRepBroadcastReceiver = null;
        }
    }

    protected void initRealTimeChatSession(){
        realTimeChatSession = RealTimeChatSessionAbstract.currentRealTimeChatSession;
        talkWithCompany = realTimeChatSession.getTalkWithCompany();
        talkWithType = realTimeChatSession.getTalkWithType();
        talkWithId = realTimeChatSession.getTalkWithId();
        talkWithName = realTimeChatSession.getTalkWithName();
        toUsers = new ArrayList<>();
        for(UserInfo user : realTimeChatSession.getGroupUsers()){
            // Matching the logged-in user's id leaves self out, so a four-member group gives three
            // entries in toUsers.
            if(ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(user.getUserId())){
                continue;
            }
            toUsers.add(user);
        }
        realTimeChatSession.setCurrentActivity(getActivity2());
        realTimeChatSession.addEventListener(this);
        // sendInviteMsg later reads this type back through getType.
        realTimeChatSession.setType(15);
    }

    /**
     * Fills one inflated row per three members. With five members, indexes 0, 1 and 2 fill row one
     * and reset itemView at index 2, then index 0 inflates row two and indexes 0 and 1 fill two of
     * its slots. Only filled slots are made visible, and the third slot of row two is left as the
     * layout defines it.
     */
    protected void setViews(){
        ModuleApiManager.getContactApi().setSelfAvatar(selfPhotoView);

        int[] ids = new int[]{R.id.user1_layout, R.id.user2_layout, R.id.user3_layout};
        int[] photoViewIds = new int[]{R.id.photo_view1, R.id.photo_view2, R.id.photo_view3};
        int[] nameViewIds = new int[]{R.id.name_view1, R.id.name_view2, R.id.name_view3};

        final int colCount = ids.length;
        View itemView = null;
        int len = toUsers.size();
        for(int i = 0; i < len; i ++){
            int index = i % colCount;
            if(index == 0 && itemView == null) {
                itemView = inflater.inflate(R.layout.group_call_users_item, null);
                otherUsersLayout.addView(itemView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            View userView = itemView.findViewById(ids[index]);
            ImageView photoView = userView.findViewById(photoViewIds[index]);
            TextView nameView = userView.findViewById(nameViewIds[index]);

            UserInfo user = toUsers.get(i);
            userView.setVisibility(View.VISIBLE);
            ModuleApiManager.getContactApi().setAvatar(photoView, 1, user.getUserId(), user.getUserName());
            nameView.setText(user.getUserName());
            if(index == colCount - 1){
                itemView = null;
            }
        }
    }

    protected void sendInvite(){
        // Login runs on an io thread; with no observeOn, the observer callbacks below also run on
        // that thread.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> subscriber) throws Exception {
                try {
                    // No item is emitted, only completion or an error, so onNext stays empty.
                    initRoom();
                    subscriber.onComplete();
                }catch (Throwable e){
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String roomId) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error is formatted with fallback text, and the prompt is shown when
                        // the view is destroyed.
                        finishPrompt = CustomException.formatMessage(e, "创建会议失败！");
                        finish();
                    }

                    @Override
                    public void onComplete() {
                        // The invite and the timeout are started only after initRoom returns
                        // without throwing, and only while the call was not cancelled meanwhile.
                        if(realTimeChatSession.isReleased())
                            return;
                        sendInviteMsg(realTimeChatSession.getVideoUserId(), realTimeChatSession.getRoomId());
                        startTimeoutCheck();
                    }
                });
    }

    protected void initRoom() throws Throwable {
        // Login is repeated until the session reports being logged in; an exception from login
        // propagates to the observer's onError in sendInvite.
        while (!realTimeChatSession.isLoggedIn()){
            realTimeChatSession.login(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        }
    }

    /**
     * Builds invite content with cmd 0, the room id, the video user id and the brief, plus a users
     * entry only when toUsers is not empty.
     */
    protected void sendInviteMsg(Integer videoUserId, String roomId){
        JsonObject content = new JsonObject();
        content.addProperty("cmd", 0);
        content.addProperty("videoSessionId", roomId);
        content.addProperty("videoUserId", videoUserId);
        content.addProperty("brief", getInviteBrief());
        if(!ArrayUtil.isEmpty(toUsers)) {
            JsonArray users = new JsonArray();
            for (UserInfo u : toUsers) {
                JsonObject user = new JsonObject();
                user.addProperty("userId", u.getUserId());
                user.addProperty("userName", u.getUserName());
                users.add(user);
            }
            // The array is stored as its JSON text, so the users property is a string rather than
            // a nested array.
            content.addProperty("users", users.toString());
        }
        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName,
                talkWithType, realTimeChatSession.getType(), content.toString()).toDModel();
        msgEntity.setVisible(true);
        new MsgUpdater(msgEntity).setBrief(getInviteBrief());
        ChatCallHelper.setReceiveUsers(realTimeChatSession, msgEntity);
        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);
        // Storing the invite lets timeout, decline and cancel mark it failed; cancel also sends a
        // cancel message only once an invite exists.
        realTimeChatSession.setInviteMsg(msgEntity);
    }

    protected String getInviteBrief(){
        return "视频会议邀请";
    }

    /**
     * Sends cmd 10 for the room with isUserClick set, not counted as unread, to the same receivers
     * as the invite, and then marks the invite failed.
     */
    protected void sendCancelMsg(String roomId){
        JsonObject content = new JsonObject();
        content.addProperty("cmd", 10);
        content.addProperty("videoSessionId", roomId);
        content.addProperty("isUserClick", true);
        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId,
                talkWithName, talkWithType, 15, content.toString()).toDModel();
        msgEntity.setCountUnread(false);
        ChatCallHelper.setReceiveUsers(realTimeChatSession, msgEntity);
        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);

        ChatCallHelper.updateMsgFailState(realTimeChatSession.getInviteMsg());
    }

    @Override
    protected void finish() {
        super.finish();
        // The wake-up helper stops as soon as the screen closes; onDestroyView stops it again.
        ChatCallWakeUp.getInstance().stop();
    }

    protected void onTimeout(){
        // Marks the invite failed and leaves the toast to onDestroyView through finishPrompt.
        ChatCallHelper.updateMsgFailState(realTimeChatSession.getInviteMsg());
        finishPrompt = UITools.getString("cancel_video_conference");
        finish();
    }

    protected void startTimeoutCheck(){
        // Replacing any earlier check keeps just one timeout pending.
        stopTimeoutCheck();
        timeoutCheckRunnable = new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        };
        // After CALL_TIMEOUT_TIME (60 s), the call ends with onTimeout unless someone agrees or everyone
        // declines first. onDestroyView clears the pending check.
        BaseApplication.uiHandler.postDelayed(timeoutCheckRunnable, ChatCallContract.CALL_TIMEOUT_TIME);
    }

    protected void stopTimeoutCheck(){
        if(timeoutCheckRunnable != null) {
            BaseApplication.uiHandler.removeCallbacks(timeoutCheckRunnable);
            timeoutCheckRunnable = null;
        }
    }

    protected void postCancelToast(){
        // Only the text is set here; onDestroyView shows it.
        finishPrompt = UITools.getString("cancel_video_conference");
    }

    protected void onOtherAgree(){
        // Set before finish so that the teardown in onDestroyView skips releasing the session.
        isAgree = true;
        Intent intent = new Intent(getContext(), ChatVideoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        // Zero transition animations together with FLAG_ACTIVITY_NO_ANIMATION swap to the video
        // screen without visible animation.
        getActivity2().overridePendingTransition(0, 0);
    }

    protected void onOtherReject(String fromId){
        // A repeated decline from the same member counts once; in a group of four the call ends on
        // the third distinct decline, because the threshold is four minus one.
        if(!rejectUserList.contains(fromId)){
            rejectUserList.add(fromId);
        }

        // every other participant has declined
        if(rejectUserList.size() >= realTimeChatSession.getGroupUsers().size() - 1) {
            ChatCallHelper.updateMsgFailState(realTimeChatSession.getInviteMsg());
            // Only the room owner ends the room on the server; others just close locally.
            if (realTimeChatSession.isOwner()) {
                RoomServiceApi.end(realTimeChatSession.getRoomId());
            }

            String message = UITools.getString("cancel_video_conference");
            // Shown immediately rather than through finishPrompt.
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onEnterRoom() {

    }

    @Override
    public void onUserAtRoomMessage(UserInfo userInfo, boolean bEnter) {

    }

    @Override
    public void onUserStateChanged(UserInfo userInfo, UserInfo.State beforeState, UserInfo.State afterState) {

    }

    @Override
    public void onOutRoom(UserInfo userInfo) {

    }

    @Override
    public void onUserEnd(UserInfo userInfo) {
        // A member ending the call counts the same as declining.
        onOtherReject(userInfo.getUserId());
    }

    @Override
    public void onUserEndWhenOfflineTimeout(UserInfo userInfo) {

    }

    @Override
    public void onSpeakOpenChanged(UserInfo userInfo, boolean isOpen) {

    }

    @Override
    public void onCameraOpenChanged(UserInfo userInfo, boolean isOpen) {

    }

    @Override
    public void receiveUserAgreeMsg(UserInfo userInfo) {
    }

    @Override
    public void onSystemCallIn() {
        // An incoming system call cancels the invite and closes this screen.
        cancel();
        finish();
    }
}
