/*
 * Keeps the state of a live call or conference session: its room, its users and their states, the
 * current speaker and the registered listeners. Media, login and per-user controls are left to
 * subclasses. Each new session releases the previous current one and stores itself in a static
 * field, which release clears again. Room data from RoomServiceApi goes through bindServiceRoom
 * into groupUsers. Events arrive through addUsers, changeUserState and the on... handlers, which
 * start or cancel per-user calling and offline timers. Each listener notification is posted to
 * BaseApplication.uiHandler, whichever thread raised the event.
 */
package com.quaviro.sled.call;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.SurfaceView;

import caht.rtc.MainApp;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.call.exception.NotInRoomException;
import com.quaviro.sled.call.service.RoomServiceApi;
import com.quaviro.sled.call.service.ServiceRoomInfo;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.CopyOnWriteArrayListUtil;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import me.touko.core.utils.MainThreadPostUtils;

import rx.extension.RxHelper;

public abstract class RealTimeChatSessionAbstract {
    protected int type;
    /**
     * Filled in by bindServiceRoom; an empty or null value means the session is not in a room yet,
     * see isInRoom.
     */
    protected String roomId;
    //邀请的消息
    protected DMessageModel inviteMsg;
    //被邀请进来的会话id相关的信息 IM
    protected String talkWithCompany;
    protected int talkWithType;
    protected String talkWithId;
    protected String talkWithName;

    /**
     * All participants, including the logged-in user. A copy-on-write list, so loops here walk a
     * snapshot even while timers or other threads add or remove users.
     */
    protected CopyOnWriteArrayList<UserInfo> groupUsers = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write, so a listener that adds or removes listeners during a dispatch loop does not
     * disturb the loop in progress.
     */
    protected List<IRealTimeChatSessionEventListener> eventListeners = new CopyOnWriteArrayList<>();
    protected boolean isReleased = false;
    protected State state = State.CALLING;
    /**
     * One disposable per addUsers call, each for one batch calling timer; all are disposed in
     * release.
     */
    protected List<Disposable> callingTimeoutSubscriptionList = new ArrayList<>();

    /**
     * Maps each user id to the timer observer of the latest addUsers batch that included it; an
     * older timer that finds another observer here skips that user.
     */
    protected Map<String, Observer> callingTimeoutUserSubscriberMap = new ConcurrentHashMap<>();
    /**
     * At most one live offline timer per user id, replaced by addOfflineTimeoutObservable and
     * disposed in release.
     */
    protected Map<String, Disposable> offlineTimeoutSubscriptionMap = new HashMap<>();

    /**
     * The current speaker; null when nobody holds the role.
     */
    protected UserInfo justLookUserInfo;

    protected Activity currentActivity;
    /**
     * Assigned on the main thread inside the constructor's posted task, so it can still be null
     * when release runs; release checks for that.
     */
    protected PhoneStateListener phoneStateListener;

    /**
     * The session whose constructor ran last; set back to null only by that session's own release.
     */
    public static RealTimeChatSessionAbstract currentRealTimeChatSession;
    //注意，在当前Activity退出时请执行其会话的release
    public RealTimeChatSessionAbstract(){
        // Ends the previous session first, so it drops its timers and phone listener before this
        // one takes its place.
        if(currentRealTimeChatSession != null)
            currentRealTimeChatSession.release();
        // The phone listener is created and registered in a task posted to the main thread, not
        // inline in the constructor.
        MainThreadPostUtils.post(new Runnable() {
            @Override
            public void run() {
                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        super.onCallStateChanged(state, incomingNumber);
                        // CALL_STATE_OFFHOOK means a system phone call is dialing, active or on
                        // hold, and that is passed on to listeners as onSystemCallIn.
                        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            onSystemCallIn();
                        }
                    }
                };
                TelephonyManager telManager = (TelephonyManager) MainApp.Instance.getSystemService(Context.TELEPHONY_SERVICE);
                telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        });

        currentRealTimeChatSession = this;
    }

    /**
     * 释放会话：必要时清空会话信息，取消所有超时订阅并注销来电监听
     */
    public void release(){
        // The stored rejoin info is cleared only when there is an invite, a room id, and no one
        // besides self and the inviter is still calling or talking. The inviteMsg check comes
        // first, so hasOtherAbleUser never runs when inviteMsg is null.
        if(inviteMsg != null
                && !hasOtherAbleUser()
                && !TextUtils.isEmpty(roomId)){
            MainApp.handleClearRtcSessionInfoOnEndCtr(this.inviteMsg, this.roomId);
        }
        // Cancels the batch calling timers, so no user can still move to TIMED_OUT after release.
        for (Disposable subscription: callingTimeoutSubscriptionList){
            if(!subscription.isDisposed())
                subscription.dispose();
        }

        // Cancels pending offline timers, so no user can still be set to END after release.
        for (Disposable subscription: offlineTimeoutSubscriptionMap.values()){
            if(!subscription.isDisposed())
                subscription.dispose();
        }
        // Unregisters on the main thread, the same thread the constructor used to register the
        // listener.
        MainThreadPostUtils.post(new Runnable() {
            @Override
            public void run() {
                if(phoneStateListener == null)
                    return;
                TelephonyManager telManager = (TelephonyManager) MainApp.Instance.getSystemService(Context.TELEPHONY_SERVICE);
                telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        });
        isReleased = true;
        // The identity check keeps an older session's late release from clearing a newer session
        // that has already taken the static slot.
        if(currentRealTimeChatSession == this)
            currentRealTimeChatSession = null;
        ChatCallNotification.getInstance().cancel(MainApp.Instance);
    }

    /**
     * True from construction until release of the latest session, whatever its room or user
     * states.
     */
    public static boolean isCalling(){
        if(currentRealTimeChatSession != null)
            return true;
        return false;
    }

    /**
     * 初始化物理房间信息并绑定
     * @throws Throwable
     */
    public void initRoom() throws Throwable{
        //初始化物理服务器上的房间
        ServiceRoomInfo serviceRoomInfo = RoomServiceApi.init(getGroupUsers());
        //绑定信息
        bindServiceRoom(serviceRoomInfo);
    }

    /**
     * 进入物理服务房间，并校验当前用户是否仍在此房间中
     */
    public void enterRoom(String roomId) throws Throwable {
        // Fetches the server's copy of the room; its participant list decides whether the
        // logged-in user may enter.
        ServiceRoomInfo serviceRoomInfo = RoomServiceApi.getRoomInfo(roomId);
        //检查当前用户是否在此房间中，不在则提示已被移出
        boolean inRoom = false;
        for (ServiceRoomInfo.ServiceRoomUserInfo serviceRoomUserInfo: serviceRoomInfo.getParticipantsList()){
            if(ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(serviceRoomUserInfo.getUserId())){
                inRoom = true;
                break;
            }
        }
        // The check comes before bindServiceRoom, so a removed user gets NotInRoomException and
        // the local roomId and users stay untouched.
        if(!inRoom)
            throw new NotInRoomException(UITools.getString("you_have_been_removed_from_this_conference"));
        //绑定服务房间信息
        bindServiceRoom(serviceRoomInfo);
    }

    /**
     * Audible only when the user has the microphone on and is not force-muted; for example
     * speakOpen true with forceMute true gives false.
     */
    public boolean isSpeakOpen(UserInfo userInfo){
        return userInfo.isSpeakOpen() && !userInfo.isForceMute();
    }
    public boolean isSelfSpeakOpen(){
        // The logged-in user must already be in groupUsers; this lookup is not checked for null.
        UserInfo userInfo = getUserInfoByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        return isSpeakOpen(userInfo);
    }


    public abstract void setSelfSpeakOpen(boolean speakOpen);

    public abstract boolean isLoggedIn();

    public abstract void login(String userId) throws CustomException;

    public abstract void logout();

    public abstract Integer getVideoUserId();


    public abstract void onAttach(Context context);
    public abstract SurfaceView createVideoSurfaceView(Context applicationContext);
    public abstract void bindSelfVideo(SurfaceView videoView);
    public abstract void bindVideo(SurfaceView videoView, UserInfo userInfo);
    public abstract void unbindVideo(SurfaceView videoView);
    public abstract void onDetach();
    public abstract void bindUsersRelation();
    protected abstract String getUserIdByAcId(int acUserId);
    public abstract boolean isCameraControlEnable(UserInfo userInfo);
    public abstract boolean isSelfCameraControlEnable();
    public abstract void setSelfCameraControlEnable(boolean enable);
    public abstract void setCameraControlEnable(UserInfo userInfo, boolean isEnable);
    public abstract void switchAudioPlayMode();
    public abstract boolean isAudioSpeakerMode();
    public abstract void switchCamera();
    public abstract boolean isFrontCamera();

    /**
     * Reloads the room from the server and binds it. Failures are printed and swallowed, so
     * callers get no error and can only see the result in groupUsers.
     */
    public void refreshServiceRoom(){
        try {
            //获取房间数据
            RxHelper.getNextFirstResult(Observable.create(new ObservableOnSubscribe<List<UserInfo>>() {
                @Override
                public void subscribe(ObservableEmitter<List<UserInfo>> e) throws Exception {
                    try {
                        //刷新物理房间信息
                        ServiceRoomInfo serviceRoomInfo = RoomServiceApi.getRoomInfo(roomId);
                        //绑定信息
                        bindServiceRoom(serviceRoomInfo);

                        // Emits the live groupUsers list once binding has finished.
                        e.onNext(groupUsers);
                        e.onComplete();
                    }catch (Throwable ex){
                        ex.printStackTrace();
                        e.onError(ex);
                    }
                }
            }));
        }catch (Throwable ex){
            ex.printStackTrace();
        }
    }

    /**
     * Merges the server room into local state: takes its roomId, adds unknown participants and
     * refreshes media id and force-mute on every listed one. Local users not in the list are kept
     * as they are.
     */
    protected void bindServiceRoom(ServiceRoomInfo serviceRoomInfo) throws Throwable {
        roomId = serviceRoomInfo.getRoomId();
        for (ServiceRoomInfo.ServiceRoomUserInfo serviceRoomUserInfo: serviceRoomInfo.getParticipantsList()){
            UserInfo userInfo = getUserInfoByUserId(serviceRoomUserInfo.getUserId());
            if(userInfo == null){
                // New participants go through addUser, so they also get a calling timer and
                // bindUsersRelation runs.
                userInfo = new UserInfo(serviceRoomUserInfo.getUserId(), serviceRoomUserInfo.getUserName());
                addUser(userInfo);
            }

            // The server uid is a decimal string; for example "42" gives acUserId 42. A
            // non-numeric uid throws NumberFormatException, which leaves the bind half done.
            userInfo.setAcUserId(Integer.parseInt(serviceRoomUserInfo.getUid()));
            userInfo.setForceMute(serviceRoomUserInfo.isSilent());
        }
        // Becomes null when the server names no speaker or one missing from groupUsers.
        justLookUserInfo = getUserInfoByUserId(serviceRoomInfo.getSpeakerUserId());
    }

    public void sortUsers(Comparator comparator){
        CopyOnWriteArrayListUtil.sort(groupUsers, comparator);
    }
    /**
     * Moves the logged-in user to the front and treats all other pairs as equal.
     */
    public void sortUsers(){
        CopyOnWriteArrayListUtil.sort(groupUsers, new Comparator<UserInfo>() {
            @Override
            public int compare(UserInfo o1, UserInfo o2) {
                return compare(o1, o2, new Method.Func1<UserInfo, Boolean>() {
                    @Override
                    public Boolean invoke(UserInfo userInfo) {
                        return userInfo.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                    }
                });
            }

            protected int compare(UserInfo o1, UserInfo o2, Method.Func1<UserInfo, Boolean> func){
                // Example: o1 is self and o2 is not, so -1 and o1 comes first; swapped, 1; neither
                // or both, 0.
                if (func.invoke(o1) && !func.invoke(o2))
                    return -1;

                if (func.invoke(o2) && !func.invoke(o1))
                    return 1;

                return 0;
            }
        });
    }
    /**
     * 初始化会话信息并添加用户
     */
    public void init(String talkWithCompany, int talkWithType, String talkWithId, String talkWithName, List<UserInfo> users){
        this.talkWithCompany = talkWithCompany;
        this.talkWithType = talkWithType;
        this.talkWithId = talkWithId;
        this.talkWithName = talkWithName;
        addUsers(users);
    }

    /**
     * Users whose media id is not set yet are never matched.
     */
    public UserInfo getUserInfoByAcUserId(int acUserId){
        for(UserInfo item: groupUsers){
            if(item.getAcUserId() != null && item.getAcUserId().intValue() == acUserId)
                return item;
        }
        return null;
    }

    /**
     * Linear scan by user id; returns the first match or null.
     */
    public UserInfo getUserInfoByUserId(String userId){
        for(UserInfo item: groupUsers){
            if(item.getUserId().equals(userId))
                return item;
        }
        return null;
    }

    public void addUser(UserInfo user){
        List<UserInfo> users = new ArrayList<>();
        users.add(user);
        addUsers(users);
    }

    /**
     * Appends unknown users and, for known ones, passes on only the new state through
     * changeUserState. One timer then covers the whole batch.
     */
    public void addUsers(final List<UserInfo> users){
        for (UserInfo item: users){
            UserInfo existsUser = getUserInfoByUserId(item.getUserId());
            if(existsUser == null){
                groupUsers.add(item);
            } else {
                changeUserState(item.getUserId(), item.getState());
            }
        }

        // Runs after the list has changed so subclasses can map the new users to media ids.
        bindUsersRelation();

        //一分钟后如果用户仍在呼叫中，就标记为超时
        AtomicReference<Disposable> timeoutSubscription = new AtomicReference<>();
        Observer handleSubscriber;
        // RxJava calls onSubscribe before subscribe returns, so timeoutSubscription already holds
        // the disposable when it is added to the list.
        Observable.timer(ChatCallContract.CALL_TIMEOUT_TIME, TimeUnit.MILLISECONDS).subscribe(handleSubscriber = new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                timeoutSubscription.set(d);
            }

            @Override
            public void onNext(Long aLong) {
                for(UserInfo item: users){
                    UserInfo userInfo = item;
                    // Re-reads the live entry so the current state is checked; if the user was
                    // removed meanwhile, the batch copy is used.
                    item = getUserInfoByUserId(item.getUserId());
                    if(item == null)
                        item = userInfo;

                    Observer subscriber = callingTimeoutUserSubscriberMap.get(item.getUserId());
                    //用户已被后续的订阅者接管时，不进行最初的订阅者动作处理
                    if(subscriber == null || subscriber != this){
                        continue;
                    }

                    // Only users still ringing time out; users who answered, ended or went offline
                    // keep their state.
                    if(item.getState() == UserInfo.State.CALLING){
                        changeUserState(item.getUserId(), UserInfo.State.TIMED_OUT);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
        callingTimeoutSubscriptionList.add(timeoutSubscription.get());
        // Registered after subscribing, so this batch becomes the owner of each listed user's
        // timeout and replaces any earlier batch.
        for (UserInfo item: users){
            callingTimeoutUserSubscriberMap.put(item.getUserId(), handleSubscriber);
        }
    }

    public UserInfo removeUser(String userId){
        // The inviter can never be removed; the call returns null and changes nothing.
        if(inviteMsg != null && inviteMsg.getFromId().equals(userId))
            return null;

        UserInfo removedUser = null;
        // The iterator walks a snapshot, so removing from groupUsers inside the loop does not
        // break it.
        for (Iterator<UserInfo> iterator = groupUsers.iterator(); iterator.hasNext(); ) {
            UserInfo userInfo = iterator.next();
            if(userInfo.getUserId().equals(userId)){
                removedUser = userInfo;
                groupUsers.remove(userInfo);
                // Only online users have their microphone and camera turned off, through the
                // subclass setters.
                if(userInfo.isOnline()){
                    setSpeakOpen(userInfo, false);
                    setCameraControlEnable(userInfo, false);
                }
            }
        }
        //如果是主讲被移出，则释放主讲权限
        if(justLookUserInfo != null && justLookUserInfo.getUserId().equals(userId)){
            setJustLookUser(null);
        }
        // Null when no user had this id or the id belonged to the inviter.
        return removedUser;
    }

    /***
     * 被踢出会议室
     */
    public void onOutRoom(String userId){
        // Listeners hear about the removal only when a user was actually removed.
        final UserInfo removedUser = removeUser(userId);
        if(removedUser != null){
            BaseApplication.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    for(IRealTimeChatSessionEventListener l: eventListeners)
                        l.onOutRoom(removedUser);
                }
            });
        }
    }

    public boolean isOwner(){
        // Without an invite message this device started the call and created the room.
        return inviteMsg == null || inviteMsg.getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
    }

    /**
     * Guard for callers that must not run on a session that has already been released.
     */
    public void checkIsReleased() throws CustomException {
        if(isReleased())
            throw new CustomException("can not user when released!");
    }

    /**
     * Does nothing for unknown users or when the state is unchanged, so listeners never get an
     * event with equal before and after states.
     */
    public void changeUserState(String userId, UserInfo.State state){
        final UserInfo userInfo = getUserInfoByUserId(userId);
        if(userInfo == null)
            return;
        if(userInfo.getState() == state)
            return;

        final UserInfo.State beforeState = userInfo.getState();
        userInfo.setState(state);

        // Re-sorts on every real change so the logged-in user stays first.
        sortUsers();

        //如果是主讲用户退出通话，取消主讲
        if(justLookUserInfo != null && justLookUserInfo.getUserId().equals(userId) && state == UserInfo.State.END){
            setJustLookUser(null);
            // Only the owner clears the speaker on the server; the result and any error are
            // ignored.
            if(isOwner()){
                //更新服务器主讲人
                RoomServiceApi.setJustLookUser(roomId, null).subscribeOn(Schedulers.io())
                        .subscribe(new EmptyNextAction(), new EmptyThrowableAction());
            }
        }

        // OFFLINE starts the grace timer; any other state cancels it, so coming back online in
        // time keeps the user in the call.
        if(state == UserInfo.State.OFFLINE) {
            //超时后还不恢复在线，就认为已经断开了
            addOfflineTimeoutObservable(userId);
        } else {
            removeOfflineTimeoutObservable(userId);
        }

        BaseApplication.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(IRealTimeChatSessionEventListener l: eventListeners)
                    l.onUserStateChanged(userInfo, beforeState, state);
            }
        });
    }


    //失去网络连接后多少时间未恢复，则认为挂断，单位：秒
    protected int getOfflineTimeoutSeconds(){
        // Subclasses may override this; with the default of 10, an OFFLINE user is moved to END
        // ten seconds later unless their state changes first.
        return 10;
    }

    protected void addOfflineTimeoutObservable(final String userId){
        // Cancels any earlier timer for the same user, so a repeated OFFLINE restarts the full
        // wait.
        removeOfflineTimeoutObservable(userId);
        Disposable subscription = Observable.timer(getOfflineTimeoutSeconds(), TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                final UserInfo userInfo = getUserInfoByUserId(userId);
                // A user removed during the wait is ignored.
                if(userInfo == null)
                    return;

                //超时未恢复，就结束该用户的通话
                changeUserState(userId, UserInfo.State.END);
                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //通知监听者该用户因离线超时而结束
                        for(IRealTimeChatSessionEventListener l: eventListeners)
                            l.onUserEndWhenOfflineTimeout(userInfo);
                    }
                });
            }
        }, new Consumer<Throwable>() {
            // Timer errors are ignored.
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });
        offlineTimeoutSubscriptionMap.put(userId, subscription);
    }

    /**
     * Disposes the pending timer but leaves its entry in the map; the next
     * addOfflineTimeoutObservable overwrites it.
     */
    protected void removeOfflineTimeoutObservable(String userId){
        Disposable subscription = offlineTimeoutSubscriptionMap.get(userId);
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
    }

    /**
     * True when anyone other than the logged-in user is still ringing or talking; ended, timed-out
     * or offline users do not count.
     */
    public boolean hasAbleUser(){
        boolean hasTalkingUser = false;
        for(UserInfo item: groupUsers){
            if(!item.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())
                    && (item.getState() == UserInfo.State.CALLING
                    || item.getState() == UserInfo.State.TALKING
            )){
                hasTalkingUser = true;
                break;
            }
        }
        return hasTalkingUser;
    }
    /**
     * Like hasAbleUser but also skips the inviter. inviteMsg must not be null. Example: self, the
     * inviter TALKING and B TIMED_OUT gives false; with B CALLING it gives true.
     */
    public boolean hasOtherAbleUser(){
        boolean hasTalkingUser = false;
        for(UserInfo item: groupUsers){
            if(!item.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())
                    && !item.getUserId().equals(inviteMsg.getFromId())
                    && (item.getState() == UserInfo.State.CALLING
                    || item.getState() == UserInfo.State.TALKING
                    )){
                hasTalkingUser = true;
                break;
            }
        }
        return hasTalkingUser;
    }

    /**
     * An agree from an unknown user first triggers a room refresh, then the lookup is tried again
     * so a participant bound by the refresh can be found.
     */
    public void receiveUserAgreeMsg(String fromId, Integer acUserId){
        try {
            UserInfo userInfo = getUserInfoByUserId(fromId);
            if (userInfo == null){
                //本地还没有该用户时，从服务端刷新一下最新的房间信息
                refreshServiceRoom();
                userInfo = getUserInfoByUserId(fromId);
            }
            // Still unknown after the refresh: the agree is dropped with no event.
            if(userInfo == null)
                return;

            changeUserState(fromId, UserInfo.State.TALKING);

            final UserInfo finalUserInfo = userInfo;
            BaseApplication.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (IRealTimeChatSessionEventListener l: eventListeners)
                        l.receiveUserAgreeMsg(finalUserInfo);
                }
            });
        }catch (Throwable ex){
            // Any failure, including one from the refresh, is only printed.
            ex.printStackTrace();
        }
    }

    public void setAcUserId(UserInfo userInfo, Integer acId){
        userInfo.setAcUserId(acId);
    }

    /**
     * Unknown senders are ignored; otherwise the state becomes END, which also cancels any offline
     * timer and clears the speaker role if they held it.
     */
    public void onUserEnd(final String fromId){
        final UserInfo userInfo = getUserInfoByUserId(fromId);
        if(userInfo == null)
            return;

        changeUserState(fromId, UserInfo.State.END);

        // Within one posted task, each listener first gets onUserAtRoomMessage with false, then
        // onUserEnd.
        BaseApplication.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(IRealTimeChatSessionEventListener l: eventListeners)
                    l.onUserAtRoomMessage(userInfo, false);
                for(IRealTimeChatSessionEventListener l: eventListeners)
                    l.onUserEnd(userInfo);
            }
        });
    }

    /**
     * Applies the camera change through the subclass before telling listeners.
     */
    public void onCameraOpenChanged(String userId, boolean isOpen){
        final UserInfo userInfo = getUserInfoByUserId(userId);
        if(userInfo == null)
            return;

        setCameraControlEnable(userInfo, isOpen);

        BaseApplication.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(IRealTimeChatSessionEventListener l: eventListeners)
                    l.onCameraOpenChanged(userInfo, isOpen);
            }
        });
    }

    /**
     * Applies the microphone change through the subclass before telling listeners.
     */
    public void onSpeakOpenChanged(String userId, boolean isOpen){
        final UserInfo userInfo = getUserInfoByUserId(userId);
        if(userInfo == null)
            return;

        setSpeakOpen(userInfo, isOpen);

        BaseApplication.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(IRealTimeChatSessionEventListener l: eventListeners)
                    l.onSpeakOpenChanged(userInfo, isOpen);
            }
        });
    }
    public abstract void setSpeakOpen(UserInfo user, boolean isOpen);
    public abstract void setForceMute(String userId, boolean isMute);

    /**
     * Runs on the phone listener's thread and only forwards to listeners on the UI handler.
     */
    protected void onSystemCallIn(){
        BaseApplication.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(IRealTimeChatSessionEventListener l: eventListeners)
                    l.onSystemCallIn();
            }
        });
    }

    /**
     * Sets the logged-in user back to TALKING, which cancels their offline timer, then tells
     * listeners the room is entered again.
     */
    protected void onRecoverNetwork(){
        changeUserState(ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), UserInfo.State.TALKING);
        BaseApplication.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(IRealTimeChatSessionEventListener l: eventListeners)
                    l.onEnterRoom();
            }
        });
    }

    /**
     * Marks the logged-in user OFFLINE; if the network is not back within
     * getOfflineTimeoutSeconds, the same timer ends the user's own call.
     */
    protected void onLossNetwork(){
        changeUserState(ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), UserInfo.State.OFFLINE);
    }

    public boolean isInRoom(){
        return !TextUtils.isEmpty(roomId);
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public DMessageModel getInviteMsg() {
        return inviteMsg;
    }

    /**
     * The inviter, when already in groupUsers, is set to TALKING directly: no sort, no listener
     * event and no timer change. inviteMsg must not be null.
     */
    public void setInviteMsg(DMessageModel inviteMsg) {
        this.inviteMsg = inviteMsg;

        UserInfo inviteUser = getUserInfoByUserId(inviteMsg.getFromId());
        if(inviteUser != null){
            inviteUser.setState(UserInfo.State.TALKING);
        }
    }

    public String getTalkWithCompany() {
        return talkWithCompany;
    }

    public void setTalkWithCompany(String talkWithCompany) {
        this.talkWithCompany = talkWithCompany;
    }

    public int getTalkWithType() {
        return talkWithType;
    }

    public void setTalkWithType(int talkWithType) {
        this.talkWithType = talkWithType;
    }

    public String getTalkWithId() {
        return talkWithId;
    }

    public void setTalkWithId(String talkWithId) {
        this.talkWithId = talkWithId;
    }

    public String getTalkWithName() {
        return talkWithName;
    }

    public void setTalkWithName(String talkWithName) {
        this.talkWithName = talkWithName;
    }

    /**
     * Returns the live list, not a copy, so callers see later changes.
     */
    public List<UserInfo> getGroupUsers() {
        return groupUsers;
    }

    public void addEventListener(IRealTimeChatSessionEventListener l){
        eventListeners.add(l);
    }

    public void removeEventListener(IRealTimeChatSessionEventListener l){
        eventListeners.remove(l);
    }

    public boolean isReleased() {
        return isReleased;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Null or empty clears the speaker; an id missing from groupUsers leaves the current speaker
     * as it is.
     */
    public void setJustLookUser(String userId){
        if(TextUtils.isEmpty(userId)){
            justLookUserInfo = null;
        } else {
            UserInfo userInfo = getUserInfoByUserId(userId);
            if(userInfo != null)
                justLookUserInfo = userInfo;
        }
    }

    public UserInfo getJustLookUserInfo() {
        return justLookUserInfo;
    }

    public abstract int[] getRoomOnlineUsers();

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Session-wide phase, separate from each user's UserInfo.State; only the field default and
     * setState change it here.
     */
    public static enum State{
        CALLING,
        TALKING
    }

    /**
     * Each call made from this class runs on BaseApplication.uiHandler.
     */
    public static interface IRealTimeChatSessionEventListener{
        public void onSystemCallIn();
        public void onUserStateChanged(UserInfo user, UserInfo.State beforeState, UserInfo.State afterState);
        public void onUserEndWhenOfflineTimeout(UserInfo user);
        public void onEnterRoom();
        public void onCameraOpenChanged(UserInfo user, boolean isOpen);
        public void onSpeakOpenChanged(UserInfo user, boolean isOpen);
        public void receiveUserAgreeMsg(UserInfo user);
        public void onUserEnd(UserInfo user);
        public void onUserAtRoomMessage(UserInfo user, boolean isInRoom);
        public void onOutRoom(UserInfo user);
    }
}
