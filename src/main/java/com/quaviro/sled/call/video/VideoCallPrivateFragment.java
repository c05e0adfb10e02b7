/*
 * Runs the caller's waiting screen for an outgoing private video call. It takes the shared session
 * from RealTimeChatSessionAbstract.currentRealTimeChatSession, logs it in on an io thread, sends
 * an invite chat message and starts a reply timeout. A local broadcast carries the callee's
 * answer. Agreement opens ChatVideoActivity and hands the session over unreleased. Rejection,
 * timeout, a user cancel, a remote end or a system call marks the invite failed and releases the
 * session. Each path may leave a prompt in finishPrompt, which is toasted through the application
 * once the view is destroyed.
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
import com.quaviro.sled.util.UITools;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class VideoCallPrivateFragment extends BaseFragment implements RealTimeChatSessionAbstract.IRealTimeChatSessionEventListener {

    protected int talkWithType;
    protected String talkWithId;
    protected String talkWithCompany;
    protected String talkWithName;
    protected RealTimeChatSessionAbstract realTimeChatSession;
    protected BroadcastReceiver callRepBroadcastReceiver;
    /**
     * Set only in onOtherAgree; finish() reads it to decide whether the session is released or
     * handed to ChatVideoActivity.
     */
    protected boolean isAgree = false;
    protected Runnable timeoutCheckRunnable;
    /**
     * Message toasted by onDestroyView through BaseApplication, so it still shows after this
     * fragment's view and activity are gone; null or empty shows nothing.
     */
    protected String finishPrompt = null;

    protected TextView closeView;
    protected TextView beginLaunchedTipView;
    protected ImageView selfPhotoView;
    protected TextView selfNameView;
    protected ImageView otherPhotoView;
    protected TextView otherNameView;

    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_private_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        closeView = findViewById(R.id.close_view);
        closeView.setText(UITools.getString("cancel"));
        beginLaunchedTipView = findViewById(R.id.begin_launched_tip_view);
        selfPhotoView = findViewById(R.id.self_photo_view);
        selfNameView = findViewById(R.id.self_name_view);
        selfNameView.setText(UITools.getString("self_text"));
        otherPhotoView = findViewById(R.id.other_photo_view);
        otherNameView = findViewById(R.id.other_name_view);
        // Overridable hook so subclasses can show a different launching text.
        setBeginLaunchedTipView();
    }

    protected void setBeginLaunchedTipView() {
        beginLaunchedTipView.setText(UITools.getString("video_conference_is_being_launched"));
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onBackPressedIntercept() {
        // Cancel runs before the base handling, so the cancel message and release happen even
        // though the base class decides the return value.
        cancel();
        return super.onBackPressedIntercept();
    }

    /**
     * A cancel message is sent only once the invite is out. If login is still running there is no
     * invite to cancel, and only the release and the prompt happen.
     */
    protected void cancel() {
        if (realTimeChatSession != null && realTimeChatSession.getInviteMsg() != null
                && !TextUtils.isEmpty(realTimeChatSession.getRoomId()))
            sendCancelMsg(realTimeChatSession.getRoomId());
        if (realTimeChatSession != null)
            realTimeChatSession.release();
        postCancelToast();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a shared session there is nothing to call, so the fragment shows a long toast
        // and closes before any setup runs.
        if(RealTimeChatSessionAbstract.currentRealTimeChatSession == null) {
            Toast.makeText(getContext(), "初始化异常：currentRealTimeChatSession require!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Order matters: initRealTimeChatSession fills the talkWith fields that setViews and the
        // invite message read.
        initRealTimeChatSession();
        setViews();
        sendInvite();
        registCallRepReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ChatCallWakeUp.getInstance().start(getActivity());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers the hosting activity with MainApp while attached; onDetach removes it again.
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
        // Stopping the receiver and the timeout here keeps a late reply or timer from acting on a
        // destroyed view.
        unregistCallRepReceiver();
        stopTimeoutCheck();
        ChatCallWakeUp.getInstance().stop();
        if(realTimeChatSession != null)
            realTimeChatSession.removeEventListener(this);
        if(!TextUtils.isEmpty(finishPrompt))
            BaseApplication.Instance.postToast(finishPrompt, Toast.LENGTH_LONG);
    }

    protected void registCallRepReceiver() {
        callRepBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This local isAgree shadows the field; the field changes only through
                // onOtherAgree.
                boolean isAgree = intent.getBooleanExtra("isAgree", false);
                String videoSessionId = intent.getStringExtra("videoSessionId");
                // Replies carry the room id, so answers for any other session are ignored.
                if(videoSessionId.equals(realTimeChatSession.getRoomId())) {
                    if (isAgree) {
                        onOtherAgree();
                    } else {
                        boolean isUserClick = intent.getBooleanExtra("isUserClick", false);
                        onOtherReject(isUserClick);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(ChatCallContract.ACTION_CHAT_CALL_REP);
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(callRepBroadcastReceiver, intentFilter);
    }

    protected void unregistCallRepReceiver() {
        if(callRepBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(callRepBroadcastReceiver);
        }
    }

    protected void initRealTimeChatSession() {
        // Copies the callee's company, type, id and name once, so later messages use these values
        // even if the session changes them.
        realTimeChatSession = RealTimeChatSessionAbstract.currentRealTimeChatSession;
        talkWithCompany = realTimeChatSession.getTalkWithCompany();
        talkWithType = realTimeChatSession.getTalkWithType();
        talkWithId = realTimeChatSession.getTalkWithId();
        talkWithName = realTimeChatSession.getTalkWithName();
        realTimeChatSession.setCurrentActivity(getActivity2());
        realTimeChatSession.addEventListener(this);
        // The type set here is what getType() returns when the invite and cancel messages are
        // built.
        realTimeChatSession.setType(15);
    }

    protected void setViews() {
        ModuleApiManager.getContactApi().setSelfAvatar(selfPhotoView);
        ModuleApiManager.getContactApi().setAvatar(otherPhotoView, talkWithType, talkWithId, talkWithName);
        otherNameView.setText(talkWithName);
    }

    protected void sendInvite() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> subscriber) throws Exception {
                try {
                    initRoom();
                    subscriber.onComplete();
                }catch (Throwable e) {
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
                    public void onNext(String value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Stores the formatted error as the prompt so onDestroyView can show it
                        // after finish closes the screen.
                        finishPrompt = CustomException.formatMessage(e, "创建会议失败！");
                        finish();
                    }

                    @Override
                    public void onComplete() {
                        // If the user left while login ran, no invite is sent and no timeout
                        // starts.
                        if (getActivity2().isFinishing())
                            return;
                        sendInviteMsg(realTimeChatSession.getVideoUserId(), realTimeChatSession.getRoomId());
                    }
                });
    }

    // Keeps retrying the login until the session reports it is logged in.
    protected void initRoom() throws Throwable {
        while (!realTimeChatSession.isLoggedIn())
            realTimeChatSession.login(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
    }

    protected void sendInviteMsg(Integer videoUserId, String roomId) {
        JsonObject content = new JsonObject();
        content.addProperty("cmd", 0);
        content.addProperty("videoSessionId", roomId);
        content.addProperty("videoUserId", videoUserId);
        // The brief goes both into the JSON payload and, below, onto the message model through
        // MsgUpdater.
        content.addProperty("brief", getInviteBrief());
        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId,
                talkWithName, talkWithType, realTimeChatSession.getType(), content.toString()).toDModel();
        msgEntity.setVisible(true);
        new MsgUpdater(msgEntity).setBrief(getInviteBrief());

        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);
        // Storing the invite on the session is what lets cancel() know an invite is out and lets
        // the failure paths mark it failed.
        realTimeChatSession.setInviteMsg(msgEntity);

        // The timeout starts only after the invite is sent, so the wait is measured from the
        // invite.
        startTimeoutCheck();
    }

    protected String getInviteBrief() {
        return "视频会议邀请";
    }

    protected void sendCancelMsg(String roomId) {
        JsonObject content = new JsonObject();
        content.addProperty("cmd", 10);
        content.addProperty("videoSessionId", roomId);
        // Always true here, so a cancel sent from this screen counts as a user click.
        content.addProperty("isUserClick", true);
        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId,
                talkWithName, talkWithType, realTimeChatSession.getType(), content.toString()).toDModel();
        // A cancel notice should not raise the receiver's unread count.
        msgEntity.setCountUnread(false);
        ChatCallHelper.setReceiveUsers(realTimeChatSession, msgEntity);

        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);
        // After the cancel goes out, the original invite message is marked failed as well.
        ChatCallHelper.updateMsgFailState(realTimeChatSession.getInviteMsg());
    }

    @Override
    protected void finish() {
        super.finish();
        ChatCallWakeUp.getInstance().stop();
        if(realTimeChatSession != null) {
            realTimeChatSession.removeEventListener(this);
            // On agreement the session lives on in ChatVideoActivity, so it is released only when
            // no one agreed.
            if(!isAgree)
                realTimeChatSession.release();
        }
    }

    protected void onTimeOut() {
        // Marks the invite failed, sets the cancel prompt and closes; the runnable fires on
        // uiHandler after CALL_TIMEOUT_TIME.
        ChatCallHelper.updateMsgFailState(realTimeChatSession.getInviteMsg());
        finishPrompt = UITools.getString("cancel_video_conference");
        finish();
    }

    protected void startTimeoutCheck() {
        // Clearing any earlier runnable first keeps at most one timeout pending.
        stopTimeoutCheck();
        timeoutCheckRunnable = new Runnable() {
            @Override
            public void run() {
                onTimeOut();
            }
        };
        // CALL_TIMEOUT_TIME is one minute without a reply.
        BaseApplication.uiHandler.postDelayed(timeoutCheckRunnable, ChatCallContract.CALL_TIMEOUT_TIME);
    }

    protected void stopTimeoutCheck() {
        if(timeoutCheckRunnable != null) {
            BaseApplication.uiHandler.removeCallbacks(timeoutCheckRunnable);
            timeoutCheckRunnable = null;
        }
    }

    protected void postCancelToast() {
        // Only stores the prompt; the toast appears when onDestroyView runs.
        finishPrompt = UITools.getString("cancel_video_conference");
    }

    protected void onOtherAgree() {
        // Must be set before finish() so finish does not release the session the video activity
        // will use.
        isAgree = true;
        Intent intent = new Intent(getContext(), ChatVideoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        // Called after finish so the screen change runs with no transition animation.
        getActivity2().overridePendingTransition(0,0);
    }

    protected void onOtherReject(boolean isUserClick) {
        ChatCallHelper.updateMsgFailState(realTimeChatSession.getInviteMsg());
        // Only the room owner ends the room on the server; otherwise the room is just left.
        if(realTimeChatSession.isOwner()) {
            RoomServiceApi.end(realTimeChatSession.getRoomId());
        }
        // A user-clicked reject shows the busy text; other rejects, such as onUserEnd, show the
        // cancel text.
        String rejectTextKey = isUserClick ? "the_other_is_busy_please_try_again_later" : "cancel_video_conference";
        Toast.makeText(getContext(), UITools.getString(rejectTextKey), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void receiveUserAgreeMsg(UserInfo userInfo) {

    }

    @Override
    public void onEnterRoom() {

    }

    @Override
    public void onUserAtRoomMessage(UserInfo userInfo, boolean bEnter) {

    }

    @Override
    public void onUserStateChanged(UserInfo userInfo, UserInfo.State state, UserInfo.State nextState) {

    }

    @Override
    public void onOutRoom(UserInfo userInfo) {

    }

    @Override
    public void onUserEnd(UserInfo userInfo) {
        // A remote end is handled as a reject that was not a user click, so it shows the cancel
        // text.
        onOtherReject(false);
        if(realTimeChatSession != null)
            realTimeChatSession.release();
    }

    @Override
    public void onUserEndWhenOfflineTimeout(UserInfo userInfo) {

    }

    @Override
    public void onSpeakOpenChanged(UserInfo userInfo, boolean isSpeakOpen) {

    }

    @Override
    public void onCameraOpenChanged(UserInfo userInfo, boolean isCameraOpen) {

    }

    @Override
    public void onSystemCallIn() {
        // An incoming system call cancels the invite like the cancel button, then closes this
        // screen.
        cancel();
        finish();
    }
}
