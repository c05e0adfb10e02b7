/*
 * Runs the incoming video-call screen: it shows who is calling, waits for the user to accept or
 * reject, and closes itself on a ringing timeout, on an answer from this same account on another
 * device, or when the caller ends the call. onViewCreated reads the invite from the intent and
 * fills the views. If the call was already accepted it goes straight to agree(); otherwise it
 * starts the reply receiver, the timeout and the screen wake-up. Accepting requests microphone and
 * camera permissions, creates the session, logs in and enters the room off the main thread, then
 * sends the agree message and hands over to ChatVideoActivity. Every exit goes through finish(),
 * which releases the session unless the call was accepted, and onDestroyView undoes the rest and
 * shows finishPrompt.
 */
package com.quaviro.sled.call.video;

import android.Manifest;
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
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import b.com.linkstub.R;

import caht.rtc.MainApp;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.apns.APNSMessageProcessor;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.call.ChatCallContract;
import com.quaviro.sled.call.ChatCallHelper;
import com.quaviro.sled.call.ChatCallWakeUp;
import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.call.RealTimeChatSessionFactory;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.exception.NotInRoomException;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.VideoCallMessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.SerializeUtil;
import com.quaviro.sled.rx.DataResult2Exception;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.PermissionDetector;
import com.quaviro.sled.util.UITools;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class VideoCallReceiveFragment extends CMBaseFragment implements RealTimeChatSessionAbstract.IRealTimeChatSessionEventListener {

    protected ImageView photoView;
    protected TextView invitingJoinTipView;
    protected TextView nameView;
    protected ImageView agreeView;
    protected ImageView rejectView;
    protected TextView comeFromView;
    /**
     * When true, finish() keeps the session alive for ChatVideoActivity instead of releasing it;
     * any failure in agree() resets it to false.
     */
    protected boolean isAgree = false;
    protected DMessageModel inviteMsg;
    protected View loadingLayout;
    protected TextView loadingTextView;
    protected Runnable timeoutCheckRunnable;
    protected BroadcastReceiver callRepBroadcastReceiver;
    protected String videoSessionId;
    protected RealTimeChatSessionAbstract realTimeChatSession;
    protected List<UserInfo> groupUsers; //用于多人通讯
    /**
     * Set in onSubscribe and never cleared, so a non-null value makes later agree() calls return
     * early and login plus room entry run at most once per fragment.
     */
    protected Disposable agreeSubscription;
    /**
     * Shown as a long toast in onDestroyView when it is not empty; each exit path sets its own
     * text or leaves it null for no toast.
     */
    protected String finishPrompt = null;
    /**
     * Reset in onViewCreated and onDestroyView so that the first onResume after each view creation
     * asks for permissions exactly once.
     */
    protected boolean isFirstRequestPermissions = true;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_call_receive_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();

        ((TextView)findViewById(R.id.reject_call_text_view)).setText(UITools.getString("reject_call"));
        ((TextView)findViewById(R.id.agree_call_text_view)).setText(UITools.getString("agree_call"));

        photoView = findViewById(R.id.photo_view);
        nameView = findViewById(R.id.name_view);
        invitingJoinTipView = findViewById(R.id.inviting_join_tip_view);
        agreeView = findViewById(R.id.agree_view);
        rejectView = findViewById(R.id.reject_view);
        comeFromView = findViewById(R.id.come_from_view);
        loadingLayout = findViewById(R.id.loading_layout);
        loadingTextView = findViewById(R.id.loading_text_view);
        loadingTextView.setText(UITools.getString("loading"));

        setInvitingJoinTipView(); //设置邀请加入的提示
    }

    protected void setInvitingJoinTipView(){
        invitingJoinTipView.setText(UITools.getString("inviting_you_to_join_video_conference"));
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions(new Method.Action() {
                    @Override
                    public void invoke() {
                        agree();
                    }
                });
            }
        });
        rejectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reject();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // groupUsers arrives as a Base64 serialized list; if decoding or the cast fails the error
        // is only printed and groupUsers keeps its previous value, null for a new fragment.
        isFirstRequestPermissions = true;
        Intent intent = getIntent();
        String inviteMsgId = intent.getStringExtra("inviteMsgId");
        videoSessionId = intent.getStringExtra("videoSessionId");
        isAgree = intent.getBooleanExtra("isAgree", false);
        try {
            groupUsers = (List<UserInfo>)SerializeUtil.objectFromBase64(intent.getStringExtra("groupUsers"));
        } catch(Throwable err) {
            err.printStackTrace();
        }

        inviteMsg = DMessageModel.getById(inviteMsgId);
        setViews();
        if(isAgree){
            agree();
        }else {
            registCallRepReceiver();
            startTimeoutCheck();
            // The wake-up is started only on API 17 and above, while finish() and onDestroyView
            // stop it on every version.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                ChatCallWakeUp.getInstance().start(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isFirstRequestPermissions){
            isFirstRequestPermissions = false;
            // A null action means granting only creates the session; denying here still runs the
            // fail callback and so rejects the call before the user taps anything.
            requestPermissions(null);
        }
    }

    /**
     * Every request goes to requestPermissionsOnUiThread with a wrapper that first makes sure a
     * session exists and then runs the caller's action, so agree() finds realTimeChatSession set.
     */
    protected void requestPermissions(final Method.Action successAction,String... permissions){
        // Here the session is created once the permissions are granted. The first onResume
        // request and the accept button both go through here, and whichever comes first creates
        // it; a screen opened as already accepted creates it in agree().
        requestPermissionsOnUiThread(getActivity(), () -> {
            if(realTimeChatSession == null) {
                initRealTimeChatSession();
            }
            if ((null != successAction)) successAction.invoke();
        }, permissions);
    }

    /**
     * Defaults the request to RECORD_AUDIO and CAMERA, the two permissions the call needs.
     */
    protected void requestPermissions(final Method.Action successAction) {
        requestPermissions(successAction, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /**
     * Hops to the UI thread before building the PermissionDetector. Both a denial and the
     * open-settings path reject the call; an exception while setting up the request is only
     * printed, so no callback runs.
     */
    private void requestPermissionsOnUiThread(final FragmentActivity activity, final Method.Action successAction, final String... permissions) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new PermissionDetector(activity).setSuccessCallback(new Method.Action() {
                        @Override
                        public void invoke() {
                            if (null != successAction) {
                                successAction.invoke();
                            }
                        }
                    }).setFailCallback(new Method.Action() {
                        @Override
                        public void invoke() {
                            reject();
                        }
                    }).setOpenPermissionSettingCallback(new Method.Action() {
                        @Override
                        public void invoke() {
                            reject();
                        }
                    }).requestEach(permissions);
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            }
        });
    }

    protected String getUsersStringFromInviteMsg(){
        VideoCallMessageContent videoCallMessageContent = (VideoCallMessageContent)inviteMsg.getMessageContent();
        return videoCallMessageContent.getUsers();
    }

    /**
     * Builds the session from the invite's conversation fields and groupUsers, and registers this
     * fragment as its listener until finish() removes it. The type 15 set here is later read back
     * in sendAgreeMsg.
     */
    protected void initRealTimeChatSession(){
        realTimeChatSession = RealTimeChatSessionFactory.createRealTimeChatSession(getContext());
        realTimeChatSession.init(inviteMsg.getTalkWithCompany(),
                inviteMsg.getTalkWithType(),
                inviteMsg.getTalkWithId(),
                inviteMsg.getTalkWithName(), groupUsers);
        realTimeChatSession.setCurrentActivity(getActivity2());
        realTimeChatSession.setInviteMsg(inviteMsg);
        realTimeChatSession.addEventListener(this);
        realTimeChatSession.setType(15);

        // The logged-in user is looked up in the new session; its speak and camera defaults are
        // set before any VideoItem is created for it.
        UserInfo self = realTimeChatSession.getUserInfoByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        self.setSpeakOpen(realTimeChatSession.getTalkWithType() == 1); //非群组才默认打开麦克风和摄像头
        self.setCameraOpen(realTimeChatSession.getTalkWithType() == 1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers the host activity with MainApp for the life of this screen; onDestroyView
        // detaches the same activity.
        MainApp.attachCallSessionActivity(getActivity2());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isFirstRequestPermissions = true;
        // Teardown undoes onViewCreated: the reply receiver, the pending timeout and the wake-up
        // are stopped, and the message-center notification for the conversation is cancelled.
        unregistCallRepReceiver();
        MainApp.detachCallSessionActivity(getActivity2());
        stopTimeoutCheck();
        ChatCallWakeUp.getInstance().stop();
        ModuleApiManager.getMsgCenterApi().cancelMsgNtf(inviteMsg.getTalkWithId());
        if(!TextUtils.isEmpty(finishPrompt)){
            BaseApplication.Instance.postToast(finishPrompt, Toast.LENGTH_LONG);
        }
    }

    protected void registCallRepReceiver(){
        // Unregistering first means a repeated call never leaves two receivers on
        // ACTION_CHAT_CALL_REP.
        unregistCallRepReceiver();
        callRepBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String fromId = intent.getStringExtra("fromId");
                boolean isAgree = intent.getBooleanExtra("isAgree", false);

                // Only replies sent by this same account to this call count, meaning it answered
                // on another device. Replies from other users or for other calls are ignored here.
                if(fromId.equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())
                        && videoSessionId.equals(intent.getStringExtra("videoSessionId"))){
                    if(isAgree){
                        agreeOnOtherDevice();
                    }else{
                        rejectOnOtherDevice();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(ChatCallContract.ACTION_CHAT_CALL_REP);
        // The receiver is registered through LocalBroadcastManager on the application context, so
        // only broadcasts sent inside this app reach it.
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(callRepBroadcastReceiver, intentFilter);
    }

    protected void unregistCallRepReceiver(){
        if(callRepBroadcastReceiver != null){
            LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(callRepBroadcastReceiver);
            callRepBroadcastReceiver = null;
        }
    }

    protected void setViews(){
        ModuleApiManager.getContactApi().setAvatar(photoView, 1, inviteMsg.getFromId(), inviteMsg.getFromName());
        nameView.setText(inviteMsg.getFromName());
        // The "come from" text is the come_from__ format string filled with the app name.
        String comeFromText = String.format(UITools.getString("come_from__"), ATCompileUtil.getString("_app_name"));
        comeFromView.setText(comeFromText);
    }

    protected void agree(){
        // With no network the method only shows a toast and returns, so no state has changed and
        // the user can tap accept again.
        if(NetworkUtil.getNetworkState(BaseApplication.Instance) == NetworkUtil.NetworkState.UNABLE){
            BaseApplication.Instance.postToast(UITools.getString("network_exception_please_try_again_later"), Toast.LENGTH_LONG);
            return;
        }
        if(agreeSubscription != null)
            return;
        // Once accepted, the ringing timeout no longer applies while login and room entry run.
        stopTimeoutCheck();
        if(realTimeChatSession == null)
            initRealTimeChatSession();
        APNSMessageProcessor.getInstance(BaseApplication.Instance).cancelNotification(inviteMsg.getTalkWithId());
        loadingLayout.setVisibility(View.VISIBLE);
        // On an io thread, login is retried until it succeeds or the session is released, then the
        // room for videoSessionId is entered. The session or the error is delivered back on the
        // main thread.
        Observable.create(new ObservableOnSubscribe<RealTimeChatSessionAbstract>(){

            @Override
            public void subscribe(ObservableEmitter<RealTimeChatSessionAbstract> subscriber) throws Exception {
                try{
                    while (!realTimeChatSession.isReleased() && !realTimeChatSession.isLoggedIn()){ //当登录成功后 才能进入房间
                        realTimeChatSession.login(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                    }
                    realTimeChatSession.enterRoom(videoSessionId);

                    subscriber.onNext(realTimeChatSession);
                    subscriber.onComplete();

                }catch(Throwable err){
                    err.printStackTrace();
                    subscriber.onError(err);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<RealTimeChatSessionAbstract>() {

            @Override
            public void onSubscribe(Disposable d) {
                agreeSubscription = d;
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                // A DataResult2Exception with code 456 and a NotInRoomException both clear the
                // stored call-session info in MainApp; every error then closes the screen with a
                // formatted message and releases the session.
                if(e instanceof DataResult2Exception){
                    DataResult2Exception dataResult2Exception = (DataResult2Exception)e;
                    if(dataResult2Exception.getDataResult().getCode() == 456)
                        handleNotInRoom();
                }else if(e instanceof NotInRoomException){
                    handleNotInRoom();
                }
                finishPrompt = CustomException.formatMessage(e, "处理出错");
                isAgree = false;
                finish();
            }

            protected void handleNotInRoom(){
                MainApp.handleClearRtcSessionInfoOnEndCtr(inviteMsg, videoSessionId);
            }

            // The agree message carries this user's video id from the now-joined session, and only
            // after it is queued does the talking screen open.
            @Override
            public void onNext(RealTimeChatSessionAbstract session) {
                sendAgreeMsg(session.getVideoUserId());

                startTalkingActivity();

            }
        });
    }

    protected void startTalkingActivity() {
        // isAgree must be true before finish() runs, or finish() would release the session that
        // ChatVideoActivity is about to use.
        isAgree = true;
        Intent intent = new Intent(getContext(), ChatVideoActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        // Zero transition animations make the switch from this screen to the talking screen
        // immediate.
        getActivity2().overridePendingTransition(0, 0);
    }

    /**
     * Sends a JSON body with cmd 1, videoSessionId and videoUserId into the invite's conversation,
     * using the session type as the message type. It is not counted as unread.
     */
    protected void  sendAgreeMsg(Integer userAcId) {
        JsonObject content = new JsonObject();
        content.addProperty("cmd", 1);
        content.addProperty("videoSessionId", videoSessionId);
        content.addProperty("videoUserId", userAcId);
        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(inviteMsg.getTalkWithCompany(),
                inviteMsg.getTalkWithId(), inviteMsg.getTalkWithName(), inviteMsg.getTalkWithType(), realTimeChatSession.getType(), content.toString()).toDModel();
        msgEntity.setCountUnread(false);
        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);
    }

    /**
     * The user's own rejection: the system notification is cleared, the caller is told, and the
     * screen closes with the call_end prompt.
     */
    protected void reject(){
        APNSMessageProcessor.getInstance(BaseApplication.Instance).cancelNotification(inviteMsg.getTalkWithId());
        sendRejectMsg();
        finishPrompt = UITools.getString("call_end");
        finish();
    }

    /**
     * Besides sending the reject, the invite message is marked read and set to the failed state.
     */
    protected void sendRejectMsg(){
        ChatCallHelper.sendRejectMsg(inviteMsg);
        ChatCallHelper.updateMsgReaded(inviteMsg);
        ChatCallHelper.updateMsgFailState(inviteMsg);
    }

    @Override
    public boolean onBackPressedIntercept() {
        // Returns true for every back press.
        return true;
    }

    /**
     * Wake-up and listener removal happen on every exit; the session is released only when the
     * call was not accepted.
     */
    @Override
    protected void finish() {
        super.finish();
        ChatCallWakeUp.getInstance().stop();
        if(realTimeChatSession != null){
            realTimeChatSession.removeEventListener(this);
            if(!isAgree)
                realTimeChatSession.release();
        }
    }

    /**
     * Used when the call is ended from the other side, so no reject is sent; the invite is only
     * marked failed.
     */
    protected void cancelByOwner(){
        ChatCallHelper.updateMsgFailState(inviteMsg);
        finishPrompt = UITools.getString("cancel_video_conference");
        finish();
    }

    /**
     * Another device of this account accepted, so this one just marks the invite and closes
     * without sending anything.
     */
    protected void agreeOnOtherDevice(){
        ChatCallHelper.updateMsgAgreeOnOtherDeviceState(inviteMsg);
        finish();
    }

    protected void rejectOnOtherDevice(){
        ChatCallHelper.updateMsgFailState(inviteMsg);
        finish();
    }

    /**
     * Sends the timeout message for the invite and closes without a toast.
     */
    protected void onTimeout(){
        ChatCallHelper.sendVideoCallTimeoutMsg(inviteMsg);
        finish();
    }

    protected void startTimeoutCheck(){
        stopTimeoutCheck();
        // Elapsed time is measured against server time, and a negative value from clock skew is
        // clamped to 0 so the full timeout applies.
        long timeDistance = MessageService.getClient().getCurrentServerTime() - inviteMsg.getSendTime().getTime();
        if(timeDistance < 0) timeDistance = 0;
        timeoutCheckRunnable = new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        };
        //超过一分钟立即执行
        if(timeDistance > ChatCallContract.CALL_TIMEOUT_TIME){
            timeoutCheckRunnable.run();
        }else {
            BaseApplication.uiHandler.postDelayed(timeoutCheckRunnable, ChatCallContract.CALL_TIMEOUT_TIME - timeDistance);
        }
    }

    protected void stopTimeoutCheck(){
        if(timeoutCheckRunnable != null){
            BaseApplication.uiHandler.removeCallbacks(timeoutCheckRunnable);
            timeoutCheckRunnable = null;
        }
    }

    /**
     * Before acceptance the room and media events are ignored; only the ending events below close
     * this screen.
     */
    @Override
    public void onEnterRoom() {

    }

    @Override
    public void onUserAtRoomMessage(UserInfo userInfo, boolean isEnter) {

    }

    @Override
    public void onUserStateChanged(UserInfo userInfo, UserInfo.State from, UserInfo.State to) {

    }

    @Override
    public void onOutRoom(UserInfo userInfo) {
        // Cancels the screen when the user leaving the room is this logged-in user.
        if(ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(userInfo.getUserId()))
            cancelByOwner();
    }

    @Override
    public void onUserEnd(UserInfo userInfo) {
        // Cancels when the user who ended is the sender of the invite, that is the caller.
        if(inviteMsg.getFromId().equals(userInfo.getUserId()))
            cancelByOwner();
    }

    @Override
    public void onUserEndWhenOfflineTimeout(UserInfo userInfo) {
        // An offline timeout is handled exactly like the user ending the call.
        onUserEnd(userInfo);
    }

    @Override
    public void onSpeakOpenChanged(UserInfo userInfo, boolean isOpen) {

    }

    @Override
    public void onCameraOpenChanged(UserInfo userInfo, boolean isOpen) {

    }

    @Override
    public void onSystemCallIn() { //收到系统通话时，直接拒绝掉 以保证仅有一通通话
        // Unlike reject(), this neither cancels the notification nor sets a finish prompt.
        sendRejectMsg();
        finish();
    }

    @Override
    public void receiveUserAgreeMsg(UserInfo userInfo) {

    }
}
