/*
 * Runs the voice-call screen shared by group and private calls. It binds the mute, speaker,
 * hang-up and minimise controls to the session taken from the static current session at
 * construction. It also runs a call timer that shows elapsed time and writes it into the invite
 * message, and it listens to session events. Stopping the screen starts FloatVoiceWindowService,
 * and resuming or restarting stops it again. finish() ends the room if this user owns it, sends
 * the finish message, records the final duration, releases the session and closes.
 */
package com.quaviro.sled.call.voice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import b.com.linkstub.R;

import caht.rtc.MainApp;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.call.ChatCallHelper;
import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.call.TimerText;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.service.RoomServiceApi;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CheckedImageView;
import com.quaviro.sled.view.PluginCommonDialog2;
import com.quaviro.sled.view.PluginLoadingDialog;
import com.google.gson.JsonObject;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class ChatVoiceFragment extends CMBaseFragment implements RealTimeChatSessionAbstract.IRealTimeChatSessionEventListener{
    protected ViewGroup bodyLayout;

    protected View floatVoiceView;
    protected TextView largeNameView;
    protected TextView timeView;

    protected CheckedImageView changeMuteImageView;
    protected TextView changeMuteTextView;
    protected View changeMuteView;
    protected View hangUpLayout;
    protected CheckedImageView changeSpeakImageView;
    protected TextView changeSpeakTextView;
    protected View changeSpeakView;

    /**
     * Last elapsed value emitted by the call timer; finish() stores it as the call's final
     * duration.
     */
    protected long playDuration;

    protected RealTimeChatSessionAbstract realTimeChatSession;

    /**
     * Set in onSubscribe and disposed both when initTimer restarts the timer and in onDestroy.
     */
    protected Disposable timerSubscription;

    /**
     * Toast text shown by finish(); subclasses replace it just before calling finish() to say why
     * the call ended.
     */
    protected String finishPrompt = UITools.getString("call_end");

    /**
     * Binds to whatever session is current when the fragment is constructed, so it must be set
     * beforehand; most methods below call it directly and need it non-null.
     */
    public ChatVoiceFragment() {
        setRealTimeChatSession(RealTimeChatSessionAbstract.currentRealTimeChatSession);
    }

    public void setRealTimeChatSession(RealTimeChatSessionAbstract realTimeChatSession) {
        this.realTimeChatSession = realTimeChatSession;
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_voice_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();

        TextView rejectCallTextView = findViewById(R.id.reject_call_text_view);
        rejectCallTextView.setText(UITools.getString("reject_call"));

        floatVoiceView = findViewById(R.id.float_voice_view);
        largeNameView = findViewById(R.id.large_name_view);
        largeNameView.setText(UITools.getString("voice_meeting"));
        timeView = findViewById(R.id.time_view);
        bodyLayout = findViewById(R.id.body_layout);
        changeMuteView = findViewById(R.id.change_mute_view);
        changeMuteImageView = findViewById(R.id.change_mute_image_view);
        changeMuteTextView = findViewById(R.id.change_mute_text_view);
        changeMuteTextView.setText(UITools.getString("mic"));
        hangUpLayout = findViewById(R.id.hang_up_layout);
        changeSpeakView = findViewById(R.id.change_speak_view);
        changeSpeakImageView = findViewById(R.id.change_speak_image_view);
        changeSpeakTextView = findViewById(R.id.change_speak_text_view);
        changeSpeakTextView.setText(UITools.getString("speaker"));

    }

    @Override
    protected void initListeners() {
        super.initListeners();

        hangUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        floatVoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity2().moveTaskToBack(true);
            }
        });

        changeMuteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMute();
            }
        });

        // Redraws the speaker control from the session's actual mode.
        final Runnable setViewStateRunnable = new Runnable() {
            @Override
            public void run() {
                setAudioSpeakerModeViews(realTimeChatSession.isAudioSpeakerMode());
            }
        };

        // Run once so the speaker control matches the session before any click.
        setViewStateRunnable.run();
        changeSpeakView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image is checked only in receiver mode, so passing isChecked() draws the
                // toggled state at once; e.g. checked (receiver) passes true and draws speaker
                // mode.
                setAudioSpeakerModeViews(changeSpeakImageView.isChecked());
                realTimeChatSession.switchAudioPlayMode();

                // 500 ms later the control is redrawn from the session to correct the optimistic
                // state; removing first keeps only one pending refresh when taps come quickly.
                v.removeCallbacks(setViewStateRunnable);
                v.postDelayed(setViewStateRunnable, 500);
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and removed in onDestroyView, so session events reach this fragment only
        // while its view exists.
        realTimeChatSession.addEventListener(this);
        initTimer();

        // Opening the call marks the invite message read and sets its brief to the voice-meeting
        // label.
        ChatCallHelper.updateMsgReaded(realTimeChatSession.getInviteMsg());
        ChatCallHelper.updateMsgBrief(realTimeChatSession.getInviteMsg(), "[" + UITools.getString("voice_meeting") + "]");

        // Sets the mic state to its own current value, so setSelfSpeakOpen applies it again as the
        // screen opens.
        realTimeChatSession.setSelfSpeakOpen(realTimeChatSession.isSelfSpeakOpen());

        setMuteViewState();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Coming back to the screen removes the floating window that onStop started.
        stopFloatVoiceService();

        // A session released while the screen was hidden closes the screen.
        if(realTimeChatSession.isReleased()) {
            finish();
            return;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


        realTimeChatSession.removeEventListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(timerSubscription != null && !timerSubscription.isDisposed()) {
            timerSubscription.dispose();
        }
    }

    @Override
    protected void finish() {
        // Only the owner ends the room through RoomServiceApi.end; every participant still sends
        // the finish message and updates the invite message.
        if(realTimeChatSession.isOwner())
            RoomServiceApi.end(realTimeChatSession.getRoomId());

        ChatCallHelper.sendFinishMsg(realTimeChatSession);
        // Records playDuration and the timer text currently on screen as the call's final result.
        ChatCallHelper.updateMsgSuccessState(realTimeChatSession.getInviteMsg(), playDuration, timeView.getText().toString());
        BaseApplication.Instance.postToast(finishPrompt, Toast.LENGTH_LONG);

        // Once the activity is finishing, startFloatVoiceService returns early, so the onStop that
        // follows does not bring the floating window back.
        stopFloatVoiceService();
        if(realTimeChatSession != null)
            realTimeChatSession.release();

        super.finish();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers the hosting activity with MainApp and notifies the session; onDetach undoes
        // both.
        MainApp.attachCallSessionActivity(getActivity2());
        realTimeChatSession.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainApp.detachCallSessionActivity(getActivity2());
        realTimeChatSession.onDetach();
    }

    protected void changeMute() {
        // Finds this user's own entry in the session by the logged-in user id.
        UserInfo self = realTimeChatSession.getUserInfoByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        // A force-muted user cannot toggle the mic; the toast names the sender of the invite
        // message instead.
        if(self.isForceMute()) {
            BaseApplication.Instance.postToast(UITools.getString("__set_you_mute", realTimeChatSession.getInviteMsg().getFromName()), Toast.LENGTH_LONG);
            return;
        }

        realTimeChatSession.setSelfSpeakOpen(!realTimeChatSession.isSelfSpeakOpen());
        setMuteViewState();
    }

    /**
     * A checked image means muted: an open mic shows unchecked with the "mic" label, a closed mic
     * shows checked with "mute".
     */
    protected void setMuteViewState() {
        if(realTimeChatSession.isSelfSpeakOpen()){
            changeMuteImageView.setChecked(false);
            changeMuteTextView.setText(UITools.getString("mic"));
        } else {
            changeMuteImageView.setChecked(true);
            changeMuteTextView.setText(UITools.getString("mute"));
        }
    }

    /**
     * A checked image means receiver mode; speaker mode shows unchecked with the "speaker" label.
     */
    protected void setAudioSpeakerModeViews(boolean isSpeakerMode) {
        if(isSpeakerMode) {
            changeSpeakImageView.setChecked(false);
            changeSpeakTextView.setText(UITools.getString("speaker"));
        } else {
            changeSpeakImageView.setChecked(true);
            changeSpeakTextView.setText(UITools.getString("receiver"));
        }
    }

    /**
     * Session callbacks are left empty here; ChatVoicePrivateFragment overrides the user-end,
     * offline-timeout and state-change ones.
     */
    @Override
    public void onUserStateChanged(UserInfo userInfo, UserInfo.State beforeState, UserInfo.State afterState) {

    }

    @Override
    public void onEnterRoom() {

    }

    @Override
    public void onUserAtRoomMessage(UserInfo userInfo, boolean bEnter) {

    }

    @Override
    public void onOutRoom(UserInfo userInfo) {

    }

    @Override
    public void onUserEnd(UserInfo userInfo) {

    }

    @Override
    public void onUserEndWhenOfflineTimeout(UserInfo userInfo) {

    }

    /**
     * An incoming system call ends this call through the normal finish path.
     */
    @Override
    public void onSystemCallIn() {
        finish();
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

    protected void initTimer() {
        // Disposing first keeps a single running timer if initTimer is called again.
        if(timerSubscription != null && !timerSubscription.isDisposed()) {
            timerSubscription.dispose();
        }
        // The count starts from the duration already stored on the invite message, so a reopened
        // screen continues the count instead of starting at zero.
        TimerText.createTimerObservable(ChatCallHelper.getPlayDuration(realTimeChatSession.getInviteMsg()))
                .map(new Function<Pair<Long, String>, String>() {
                    @Override
                    public String apply(Pair<Long, String> timer) throws Exception {
                        Long time = timer.first;
                        String timeString = timer.second;
                        playDuration = time;
                        // The invite message is updated only when the duration is a multiple of 5
                        // (at 5, 10, 15 and so on), and finish() writes the exact final value.
                        if(playDuration % 5 == 0) {
                            ChatCallHelper.updateMsgPlayDuration(realTimeChatSession.getInviteMsg(), playDuration, timeString);
                        }

                        return timeString;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so initTimer and onDestroy can stop the timer.
                        timerSubscription = d;
                    }

                    @Override
                    public void onNext(String s) {
                        // Runs on the main thread because of observeOn, so the TextView can be set
                        // directly.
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

    @Override
    public boolean onBackPressedIntercept() {
        PluginCommonDialog2.Builder builder = new PluginCommonDialog2.Builder(getActivity2());
        builder.setMessage(UITools.getString("are_you_sure_to_end_this"))
                .setPositiveButton(UITools.getString("ok"))
                .setNegativeButton(UITools.getString("cancel"))
                .setOnClickListener(new PluginCommonDialog2.OnButtonItemClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, View view, int which) {
                        dialog.dismiss();
                        if(which == DialogInterface.BUTTON_POSITIVE)
                            finish();
                    }
                }).create().show();
        return true;
    }

    public void onRestart() {
        // 一些设备, 跳转到系统界面时, 最小化无法隐藏悬浮窗, 返回界面时主动隐藏
        stopFloatVoiceService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen, including through moveTaskToBack from the float button, shows the
        // floating voice window.
        startFloatVoiceService();
    }

    public void startFloatVoiceService() {
        // No floating window is started once the activity is closing.
        if(getActivity2().isFinishing())
            return;

        // Any running instance is stopped first, so the service starts afresh.
        stopFloatVoiceService();

        Intent intent = new Intent(getContext(), FloatVoiceWindowService.class);
        getContext().startService(intent);
    }

    public void stopFloatVoiceService() {
        try {
            //停止服务
            Intent intent = new Intent(getContext(), FloatVoiceWindowService.class);
            getContext().stopService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a JSON control message with cmd 9, the room id and the mic state, and sends it to the
     * talk-with target through the message center.
     */
    protected void sendSpeakEnableMsg(boolean isEnable) {
        JsonObject content = new JsonObject();
        content.addProperty("cmd", 9 );
        content.addProperty("videoSessionId", realTimeChatSession.getRoomId());
        content.addProperty("isOpen", isEnable);

        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(
                realTimeChatSession.getTalkWithCompany(), realTimeChatSession.getTalkWithId(), realTimeChatSession.getTalkWithName(),
                realTimeChatSession.getTalkWithType(), 22, content.toString())
                .toDModel();
        // Not counted as unread.
        msgEntity.setCountUnread(false);
        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);
    }

    /**
     * Builds, but does not show, a non-cancelable loading dialog with the being_operation text.
     */
    protected PluginLoadingDialog makeSubmitLoadingDialog() {
        return new PluginLoadingDialog(getContext())
                .setCancelable(false)
                .setLoadingText(UITools.getString("being_operation"));
    }
}
