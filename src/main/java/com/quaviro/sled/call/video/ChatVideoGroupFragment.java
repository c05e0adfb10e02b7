/*
 * Turns the one-to-one video call screen into a group call, with a member strip laid over the
 * video body that only the owner can open. The strip is a horizontal RecyclerView: its first tile
 * opens a contact selector, and the tiles after it mirror the session's group users. Tapping a
 * member tile opens an action menu. Invite, reinvite, mute, make everyone watch one user and
 * remove each call a RoomServiceApi endpoint off the main thread. On success the action sends a
 * chat message describing the change, then applies it to realTimeChatSession and the views. The
 * same changes made elsewhere arrive as local broadcasts (registered in onViewCreated, removed in
 * onDestroy), which feed the same apply methods.
 */
package com.quaviro.sled.call.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import b.com.linkstub.R;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.animate.AnimationUtil;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.call.ChatCallContract;
import com.quaviro.sled.call.ChatCallHelper;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.service.RoomServiceApi;
import com.quaviro.sled.call.service.ServiceRoomInfo;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.PluginCommonDialog2;
import com.quaviro.sled.view.PluginLoadingDialog;
import com.quaviro.sled.view.ProgressDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ChatVideoGroupFragment extends ChatVideoFragment {

    /**
     * Wrapper that holds both the member strip and the reinvite-all button. It starts INVISIBLE,
     * and only the owner's clicks on the large video tile animate it in or out.
     */
    protected View groupManagerLayout;
    protected RecyclerView groupUsersLayout;
    protected View allReinviteLayout;

    /**
     * Copied from the session when the view is created. onVideoItemClick reads it so the manager
     * strip is revealed only for the owner.
     */
    protected boolean isOwner;

    protected RecyclerView.Adapter groupUsersAdapter;
    /**
     * Filled only by usersNotifyDataSetChanged from the session's group users, minus ids that
     * start with "agora_". The adapter shows it after one leading add tile, and the add tile reads
     * it to preselect the current members in the contact selector.
     */
    protected List<UserInfo> groupUsersAdapterData = new ArrayList<>();

    /**
     * Each receiver field is null while unregistered. Every regist method unregisters the previous
     * instance first, so calling one twice never leaves two receivers listening for the same
     * action.
     */
    protected BroadcastReceiver inviteOtherUsersBroadcastReceiver;
    protected BroadcastReceiver forceMuteSomeOneBroadcastReceiver;
    protected BroadcastReceiver forceJustLookSomeOneBroadcastReceiver;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read before the base call, so the flag is already set while the base view setup runs.
        isOwner = realTimeChatSession.isOwner();
        return super.onCreateView2(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Inflated with no parent, so addView must be given explicit MATCH_PARENT params to make
        // the wrapper fill the body layout.
        groupManagerLayout = inflater.inflate(R.layout.chat_video_group_body_layout, null);
        groupManagerLayout.setVisibility(View.INVISIBLE);
        bodyLayout.addView(groupManagerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        groupUsersLayout = groupManagerLayout.findViewById(R.id.group_manager_layout);
        allReinviteLayout = groupManagerLayout.findViewById(R.id.all_reinvite_layout);
        TextView allReinviteTextView = groupManagerLayout.findViewById(R.id.all_reinvite_text_view);
        allReinviteTextView.setText(UITools.getString("all_reinvite"));

        // Runs after the base initViews and after groupUsersLayout is looked up, because the
        // adapter setup needs that RecyclerView.
        initGroupManageLayout();
    }

    /**
     * Lays the strip out horizontally and installs an adapter with two view types. Type 0 is the
     * single add tile at position 0, which launches the contact selector. Type 1 is a UserItemView
     * bound to groupUsersAdapterData shifted by one. The adapter keeps no data of its own:
     * usersNotifyDataSetChanged refills the list and notifies it.
     */
    protected void initGroupManageLayout(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        groupUsersLayout.setLayoutManager(linearLayoutManager);

        groupUsersLayout.setAdapter(groupUsersAdapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View itemView;
                if(viewType == 0){
                    itemView = inflater.inflate(R.layout.chat_video_group_manage_add_item, null);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ids of everyone already in the strip are passed as fixed selections,
                            // so the selector shows them as already chosen.
                            ArrayList<String> userFixSelectedList = new ArrayList<String>();
                            for(UserInfo userInfo : groupUsersAdapterData) {
                                userFixSelectedList.add(userInfo.getUserId());
                            }

                            IContactApi.SelectorParamContext selectorParamContext = new IContactApi.SelectorParamContext();
                            selectorParamContext.setTitle(ATCompileUtil.getString("please_select"));
                            selectorParamContext.setDataType(1);
                            selectorParamContext.setUserFixSelectedList(userFixSelectedList);
                            selectorParamContext.setOnlySelfEnterpriseUser(true);

                            IContactApi.OnMulitSelectedListener onMulitSelectedListener = new IContactApi.OnMulitSelectedListener() {

                                @Override
                                public boolean onSelected(final Activity selectorActivity, final IContactApi.MulitSelectedResultContext resultContext) {
                                    // The progress dialog is attached to the selector activity,
                                    // not this fragment's activity, because the selector stays in
                                    // front while the invite request runs. It is not cancelable,
                                    // so the user waits for the server result.
                                    final ProgressDialog progressDialog = new ProgressDialog(selectorActivity);
                                    progressDialog.setMessage(UITools.getString("being_operation"));
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();

                                    List<UserInfo> users = new ArrayList<UserInfo>();
                                    for(SelectorModel selectorModel : resultContext.getUserList()) {
                                        UserInfo userInfo = new UserInfo(selectorModel.getId(), selectorModel.getName());
                                        users.add(userInfo);
                                    }

                                    // On success the selector closes and its dialog is dismissed.
                                    // On failure only the dialog goes away, leaving the selector
                                    // open so the user can change the choice and retry.
                                    // submitAddUsers shows its own loading dialog and error toast
                                    // on top of this.
                                    submitAddUsers(users, new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            selectorActivity.finish();
                                            progressDialog.dismiss();
                                        }
                                    }, new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            progressDialog.dismiss();
                                        }
                                    });

                                    return true;
                                }
                            };

                            Intent intent;
                            // talk-with type 2: group chat
                            if(realTimeChatSession.getTalkWithType() == 2) {
                                intent = ModuleApiManager.getContactApi().makeContactGroupUserMulitSelectorIntent(getActivity2(), realTimeChatSession.getTalkWithId(), selectorParamContext, onMulitSelectedListener);
                            } else {
                                intent = ModuleApiManager.getContactApi().makeContactOrganUserMulitSelectorIntent(getActivity2(), realTimeChatSession.getTalkWithId(), selectorParamContext, onMulitSelectedListener);
                            }
                            // The selector reports its result through onMulitSelectedListener
                            // rather than through onActivityResult. Request code 0 is only what
                            // this call passes.
                            startActivityForResult(intent, 0);
                        }
                    });
                } else {
                    // Member tiles are built in code with no layout params from the parent, and
                    // the view type alone decides which kind is created.
                    itemView = new UserItemView(getContext());
                }
                return new RecyclerView.ViewHolder(itemView) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                int viewType = holder.getItemViewType();
                // Type 0 needs no binding because the add tile is static. For type 1 the data
                // index is position minus one: with three members there are four items, and
                // position 2 binds groupUsersAdapterData.get(1).
                if(viewType == 1) {
                    UserInfo userInfo = groupUsersAdapterData.get(position - 1);
                    UserItemView userItemView = (UserItemView) holder.itemView;
                    userItemView.setModel(userInfo);
                }
            }

            @Override
            public int getItemCount() {
                // The add tile is always counted, so an empty member list still shows one tile.
                return groupUsersAdapterData.size() + 1;
            }

            @Override
            public int getItemViewType(int position) {
                if(position == 0) {
                    return  0;
                }
                else
                    return 1;
            }
        });
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // The reinvite-all button asks for confirmation first. Only the positive button calls
        // reinviteNotOnlineUsers.
        allReinviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PluginCommonDialog2.Builder(getActivity2())
                        .setMessage(
                                UITools.getString("whether_to_reinvite_meeting_members_who_are_not_online"))
                        .setPositiveButton(UITools.getString("ok"))
                        .setNegativeButton(UITools.getString("cancel"))
                        .setOnClickListener(new PluginCommonDialog2.OnButtonItemClickListener() {
                            @Override public void onClick(DialogInterface dialog, View view, int which) {
                                dialog.dismiss();
                                // Any other button only dismisses the dialog.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    reinviteNotOnlineUsers();
                                }
                            }
                        }).create().show();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The receivers are registered only after the base view exists, because each one updates
        // views or session state when a broadcast arrives.
        registInviteOtherUsersReceiver();
        registForceMuteSomeOneReceiver();
        registForceJustLookSomeOneReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each unregister method checks its field for null, so this works even if a receiver was
        // never registered.
        unregistInviteOtherUsersReceiver();
        unregistForceMuteSomeOneReceiver();
        unregistForceJustLookSomeOneReceiver();
    }

    protected void registInviteOtherUsersReceiver() {
        unregistInviteOtherUsersReceiver();

        inviteOtherUsersBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is read as a serialized ArrayList of UserInfo and passed straight to
                // addUsers, which updates the session and rebuilds the strip.
                addUsers((ArrayList<UserInfo>) intent.getSerializableExtra("users"));
            }
        };
        IntentFilter intentFilter = new IntentFilter(ChatCallContract.ACTION_CHAT_INVITE_OTHER_USERS);
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(inviteOtherUsersBroadcastReceiver, intentFilter);
    }

    protected void unregistInviteOtherUsersReceiver() {
        if(inviteOtherUsersBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(inviteOtherUsersBroadcastReceiver);
            inviteOtherUsersBroadcastReceiver = null;
        }
    }

    protected void registForceMuteSomeOneReceiver() {
        unregistForceMuteSomeOneReceiver();

        forceMuteSomeOneBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String userId = intent.getStringExtra("userId");
                boolean isMute = intent.getBooleanExtra("isMute", false);
                // The session and views are updated for any target user. The toast and the mute
                // button refresh below happen only when the target is the local user.
                forceMuteSomeOne(userId, isMute);

                String selfUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                // The toast names the sender of the invite message as the one who muted or unmuted
                // you. setMuteViewState then brings the local mute control in line with the forced
                // state.
                if(selfUserId.equals(userId)) {
                    if (isMute)
                        BaseApplication.Instance.postToast(UITools.getString("__set_you_mute", realTimeChatSession.getInviteMsg().getFromName()),
                            Toast.LENGTH_LONG);
                    else
                        BaseApplication.Instance.postToast(UITools.getString("__canceled_your_mute", realTimeChatSession.getInviteMsg().getFromName()),
                            Toast.LENGTH_LONG);
                    setMuteViewState();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(ChatCallContract.ACTION_CHAT_FORCE_MUTE_SOMEONE);
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(forceMuteSomeOneBroadcastReceiver, intentFilter);
    }

    protected void unregistForceMuteSomeOneReceiver() {
        if(forceMuteSomeOneBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(forceMuteSomeOneBroadcastReceiver);
            forceMuteSomeOneBroadcastReceiver = null;
        }
    }

    protected void registForceJustLookSomeOneReceiver() {
        unregistForceJustLookSomeOneReceiver();

        forceJustLookSomeOneBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String userId = intent.getStringExtra("userId");
                boolean isJustLook = intent.getBooleanExtra("isJustLook", false);
                // The broadcast carries only an id, so the UserInfo is looked up in the session
                // before forceJustLookSomeOne uses its display name and id.
                UserInfo userInfo = realTimeChatSession.getUserInfoByUserId(userId);
                forceJustLookSomeOne(userInfo, isJustLook);
            }
        };
        IntentFilter intentFilter = new IntentFilter(ChatCallContract.ACTION_CHAT_FORCE_JUST_LOOK_SOMEONE);
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(forceJustLookSomeOneBroadcastReceiver, intentFilter);
    }

    protected void unregistForceJustLookSomeOneReceiver() {
        if(forceJustLookSomeOneBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(forceJustLookSomeOneBroadcastReceiver);
            forceJustLookSomeOneBroadcastReceiver = null;
        }
    }

    /**
     * Invites users to the room, then tells the chat about it. It shows a loading dialog, calls
     * RoomServiceApi.invite on the io scheduler, and handles the result on the main thread. Either
     * callback may be null: reinvite paths pass null for both. successCallback runs only after the
     * session is updated and the notice is queued. failCallback runs after the error toast.
     */
    protected void submitAddUsers(final List<UserInfo> userInfos, final Method.Action successCallback, final Method.Action failCallback) {
        final PluginLoadingDialog loadingDialog = makeSubmitLoadingDialog();
        loadingDialog.show();
        RoomServiceApi.invite(realTimeChatSession.getRoomId(), userInfos).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DataResult2<ServiceRoomInfo>>() {
            @Override
            public void accept(DataResult2<ServiceRoomInfo> serviceRoomInfoDataResult2) throws Exception {
                loadingDialog.dismiss();
                // Invitees are marked CALLING before they enter the session. The strip then shows
                // them as ringing, and the reinvite filters skip them until their state changes.
                for (UserInfo addUser : userInfos) {
                    addUser.setState(UserInfo.State.CALLING);
                }
                // The snapshot is taken before addUsers, so it holds only the members present
                // before this invite.
                List<UserInfo> addedUserInfos = new ArrayList<UserInfo>(realTimeChatSession.getGroupUsers());
                addUsers(userInfos);
                // 发送邀请新成员通知
                JsonArray users = new JsonArray();
                // users lists the new invitees by id and display name.
                for (UserInfo userInfo : userInfos) {
                    JsonObject user = new JsonObject();
                    user.addProperty("userId", userInfo.getUserId());
                    user.addProperty("userName", userInfo.getDisplayUserName());
                    users.add(user);
                }
                JsonArray addedUsers = new JsonArray();
                // addedUsers keeps only earlier members who are TALKING or OFFLINE, with their
                // acUserId sent as videoUserId. Example: with A TALKING, B CALLING and C OFFLINE,
                // inviting D gives users=[D] and addedUsers=[A, C].
                for (UserInfo userInfo : addedUserInfos) {
                    if (userInfo.getState() != UserInfo.State.TALKING
                            && userInfo.getState() != UserInfo.State.OFFLINE)
                        continue;
                    JsonObject user = new JsonObject();
                    user.addProperty("userId", userInfo.getUserId());
                    user.addProperty("userName", userInfo.getUserName());
                    user.addProperty("videoUserId", userInfo.getAcUserId());
                    addedUsers.add(user);
                }
                JsonObject content = new JsonObject();
                content.addProperty("cmd", 0);
                content.addProperty("videoSessionId", realTimeChatSession.getRoomId());
                content.addProperty("videoUserId", realTimeChatSession.getVideoUserId());
                // Both arrays are embedded as JSON strings inside content, not as nested arrays,
                // so a reader must parse them a second time.
                content.addProperty("users", users.toString());
                content.addProperty("addedUsers", addedUsers.toString());
                DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(realTimeChatSession.getTalkWithCompany(),
                        realTimeChatSession.getTalkWithId(),
                        realTimeChatSession.getTalkWithName(), realTimeChatSession.getTalkWithType(),
                        15, content.toString()).toDModel();
                // Unlike the mute, watch and remove notices, this one has its receivers set
                // explicitly from the session and keeps the default unread counting.
                ChatCallHelper.setReceiveUsers(realTimeChatSession, msgEntity);
                ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);

                if(successCallback != null)
                    successCallback.invoke();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                // Every failure path dismisses the loading dialog before toasting.
                // CustomException.formatMessage falls back to the "handle_fail" text.
                e.printStackTrace();
                loadingDialog.dismiss();
                String defaultExceptionString = UITools.getString("handle_fail");
                Toast.makeText(getActivity2(), CustomException.formatMessage(e, defaultExceptionString), Toast.LENGTH_LONG).show();

                if(failCallback != null)
                    failCallback.invoke();
            }
        });
    }

    @Override
    protected void onVideoItemClick(VideoItem videoItem) {
        // While everyone is made to watch one user, taps on any tile other than the large one are
        // refused with a toast naming that user, and the base click handling is skipped.
        if(videoItem != largeVideoItem && realTimeChatSession.getJustLookUserInfo() != null) {
            String format = UITools.getString("all_watch__", realTimeChatSession.getJustLookUserInfo().getDisplayUserName());
            BaseApplication.Instance.postToast(format, Toast.LENGTH_SHORT);
            return;
        }
        super.onVideoItemClick(videoItem);
        // Only the owner's clicks on the large tile move the manager strip, over 200 ms. Whether
        // it shows or hides follows isShowOperateLayout as it stands after the base handler has
        // run.
        if(videoItem == largeVideoItem && isOwner) {
            if(isShowOperateLayout)
                AnimationUtil.show(groupManagerLayout, 200, null);
            else
                AnimationUtil.hide(groupManagerLayout, 200, null);
        }
    }

    /**
     * The session is the source of truth. The strip is rebuilt from it instead of appending to the
     * adapter list directly.
     */
    protected void addUsers(List<UserInfo> userInfos) {
        realTimeChatSession.addUsers(userInfos);
        usersNotifyDataSetChanged();
    }

    @Override
    public void onUserEnd(UserInfo userInfo) {
        // Both end callbacks route through onUserEndWithPrompt and differ only in the prompt text
        // that will be shown when the call ends.
        onUserEndWithPrompt(userInfo, UITools.getString("call_end"));
    }

    @Override
    public void onUserEndWhenOfflineTimeout(UserInfo userInfo) {
        onUserEndWithPrompt(userInfo, UITools.getString("network_exception_please_try_again_later"));
    }

    /**
     * The inviter is the sender of the session's invite message. The prompt is stored in
     * finishPrompt just before finish() so the ending screen can show it.
     */
    protected void onUserEndWithPrompt(UserInfo userInfo, String prompt) {
        String inviterUserId = realTimeChatSession.getInviteMsg().getFromId();
        String selfUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        // The call ends when the inviter or the local user leaves. It also ends when no able user
        // remains, even if someone else left.
        if(inviterUserId.equals(userInfo.getUserId()) || selfUserId.equals(userInfo.getUserId())) {
            // 邀请人或自己退出
            finishPrompt = prompt;
            finish();
            return;
        }
        // 没有可用人员
        if(!realTimeChatSession.hasAbleUser()) {
            finishPrompt = prompt;
            finish();
        }
    }

    @Override
    public void onUserStateChanged(UserInfo userInfo, UserInfo.State beforeState, UserInfo.State afterState) {
        super.onUserStateChanged(userInfo, beforeState, afterState);
        // Runs after the base handling so the tiles' mask, state text and menu choices reflect the
        // new state.
        usersNotifyDataSetChanged();
    }

    @Override
    protected void resetLayout() {
        super.resetLayout();
        // Any base layout reset also rebuilds the strip, so forceJustLookSomeOne's resetLayout
        // call refreshes member tiles too.
        refreshGroupManageLayout();
    }

    protected void refreshGroupManageLayout() {
        usersNotifyDataSetChanged();
    }

    /**
     * Forces mute on or off for one member. There is no loading dialog, and failures only toast.
     * Local state changes only after the server accepts, via forceMuteSomeOne, which is the same
     * path the mute broadcast uses.
     */
    protected void submitForceMute(final UserInfo userInfo, final boolean isMute) {
        RoomServiceApi.setSilent(realTimeChatSession.getRoomId(), userInfo.getUserId(), isMute).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DataResult2>() {
            @Override
            public void accept(DataResult2 dataResult2) throws Exception {
                JsonArray users = new JsonArray();
                JsonObject user = new JsonObject();
                user.addProperty("userId", userInfo.getUserId());
                user.addProperty("userName", userInfo.getDisplayUserName());
                users.add(user);
                JsonObject content = new JsonObject();
                // cmd is 3 when muting and 6 when unmuting. Only the one target user is listed.
                content.addProperty("cmd", isMute ? 3 : 6);
                content.addProperty("videoSessionId", realTimeChatSession.getRoomId());
                content.addProperty("users", users.toString());
                DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(realTimeChatSession.getTalkWithCompany(),
                        realTimeChatSession.getTalkWithId(),
                        realTimeChatSession.getTalkWithName(), realTimeChatSession.getTalkWithType(),
                        15, content.toString()).toDModel();
                // Unlike the invite notice, this message is saved without counting toward unread,
                // and it sets no explicit receivers.
                msgEntity.setCountUnread(false);
                ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);

                forceMuteSomeOne(userInfo.getUserId(), isMute);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                e.printStackTrace();
                String defaultExceptionString = UITools.getString("handle_fail");
                Toast.makeText(getActivity2(), CustomException.formatMessage(e, defaultExceptionString), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shared by the local submit and the broadcast receiver. It updates the session flag, rebuilds
     * the strip so the member menu shows the right mute label, and redraws that user's video tile
     * if one exists.
     */
    protected void forceMuteSomeOne(String userId, boolean isMute) {
        realTimeChatSession.setForceMute(userId, isMute);
        refreshGroupManageLayout();
        VideoItem videoItem = findVideoItemById(userId);
        if(videoItem != null) {
            refreshVideoItemView(videoItem);
        }
    }

    protected void submitForceJustLook(final UserInfo userInfo, final boolean isJustLook) {
        // Turning watch mode off sends null as the user id to the server, not the user's id. cmd
        // below is 4 when setting and 7 when clearing.
        RoomServiceApi.setJustLookUser(realTimeChatSession.getRoomId(), isJustLook ? userInfo.getUserId() : null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DataResult2>() {
            @Override
            public void accept(DataResult2 dataResult2) throws Exception {
                JsonArray users = new JsonArray();
                JsonObject user = new JsonObject();
                user.addProperty("userId", userInfo.getUserId());
                // This notice uses getUserName, while the invite, mute and remove notices use
                // getDisplayUserName.
                user.addProperty("userName", userInfo.getUserName());
                users.add(user);
                JsonObject content = new JsonObject();
                content.addProperty("cmd", isJustLook ? 4 : 7);
                content.addProperty("videoSessionId", realTimeChatSession.getRoomId());
                content.addProperty("users", users.toString());
                DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(realTimeChatSession.getTalkWithCompany(),
                        realTimeChatSession.getTalkWithId(),
                        realTimeChatSession.getTalkWithName(), realTimeChatSession.getTalkWithType(),
                        15, content.toString()).toDModel();
                msgEntity.setCountUnread(false);
                ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);

                forceJustLookSomeOne(userInfo, isJustLook);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                e.printStackTrace();
                String defaultExceptionString = UITools.getString("handle_fail");
                Toast.makeText(getActivity2(), CustomException.formatMessage(e, defaultExceptionString), Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void forceJustLookSomeOne(UserInfo userInfo, boolean isJustLook) {
        // Clearing only drops the session's watched user and toasts. The large tile and layout
        // stay as they are.
        if(!isJustLook) {
            realTimeChatSession.setJustLookUser(null);
            String format = UITools.getString("__cancel_all_members_to_watch__",
                realTimeChatSession.getInviteMsg().getFromName(), userInfo.getDisplayUserName());
            BaseApplication.Instance.postToast(format, Toast.LENGTH_LONG);
        } else {
            realTimeChatSession.setJustLookUser(userInfo.getUserId());
            // Setting makes the watched user's tile the large one and resets the layout, which
            // also rebuilds the strip. The toast names the invite sender and the watched user.
            largeVideoItem = findVideoItemById(userInfo.getUserId());
            resetLayout();
            String format = UITools.getString("__set_all_members_to_watch__",
                realTimeChatSession.getInviteMsg().getFromName(), userInfo.getDisplayUserName());
            BaseApplication.Instance.postToast(format, Toast.LENGTH_LONG);
        }
    }

    /**
     * Removes one member from the room, with a loading dialog while the request runs. On success
     * it sends a cmd 5 notice that does not count as unread, then applies the removal locally
     * through outRoom.
     */
    protected void submitOutRoom(final UserInfo userInfo) {
        final PluginLoadingDialog loadingDialog = makeSubmitLoadingDialog();
        loadingDialog.show();
        RoomServiceApi.removeUser(realTimeChatSession.getRoomId(), userInfo.getUserId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DataResult2>() {
            @Override
            public void accept(DataResult2 dataResult2) throws Exception {
                loadingDialog.dismiss();

                JsonArray users = new JsonArray();
                JsonObject user = new JsonObject();
                user.addProperty("userId", userInfo.getUserId());
                user.addProperty("userName", userInfo.getDisplayUserName());
                users.add(user);
                JsonObject content = new JsonObject();
                content.addProperty("cmd", 5);
                content.addProperty("videoSessionId", realTimeChatSession.getRoomId());
                content.addProperty("users", users.toString());
                DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(realTimeChatSession.getTalkWithCompany(),
                        realTimeChatSession.getTalkWithId(),
                        realTimeChatSession.getTalkWithName(), realTimeChatSession.getTalkWithType(),
                        15, content.toString()).toDModel();
                msgEntity.setCountUnread(false);
                ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);

                outRoom(userInfo.getUserId());
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                e.printStackTrace();
                loadingDialog.dismiss();
                String defaultExceptionString = UITools.getString("handle_fail");
                Toast.makeText(getActivity2(), CustomException.formatMessage(e, defaultExceptionString), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Removes the user from the session and the video tiles. If the local user was removed, the
     * call ends with the removal prompt. Otherwise the strip is rebuilt.
     */
    protected void outRoom(String userId) {
        realTimeChatSession.removeUser(userId);
        removeVideoItem(userId);
        if (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(userId)) {
            finishPrompt = UITools.getString("you_have_been_removed_from_this_conference");
            finish();
        } else {
            usersNotifyDataSetChanged();
        }
        // Checked even after the self case. One member or fewer left ends the call: in a group of
        // two, removing the other leaves one, so finish() runs.
        if (realTimeChatSession.getGroupUsers().size() <= 1) {
            finish();
        }
    }

    protected boolean isJustLook(UserInfo userInfo) {
        // False when no one is being watched. Otherwise true only for the user whose id matches
        // the session's watched user.
        return realTimeChatSession.getJustLookUserInfo() != null
                && realTimeChatSession.getJustLookUserInfo().getUserId().equals(userInfo.getUserId());
    }

    @Override
    public void onOutRoom(UserInfo userInfo) {
        // Server-side removals reach outRoom after the base handling, the same path as a removal
        // made by the owner here.
        super.onOutRoom(userInfo);
        outRoom(userInfo.getUserId());
    }

    /**
     * Collects every group user whose state is neither CALLING nor TALKING and invites them again
     * with no callbacks. submitAddUsers then marks them CALLING.
     */
    protected void reinviteNotOnlineUsers() {
        List<UserInfo> userInfos = new ArrayList<UserInfo>();
        for (UserInfo userInfo : realTimeChatSession.getGroupUsers()) {
            if(userInfo.getState() != UserInfo.State.CALLING && userInfo.getState() != UserInfo.State.TALKING) {
                userInfos.add(userInfo);
            }
        }
        submitAddUsers(userInfos, null, null);
    }

    protected void usersNotifyDataSetChanged() {
        // The list is cleared and refilled from the session on every call, and the whole adapter
        // is notified. Example: session users [A, agora_x, B] give data [A, B] and an item count
        // of 3.
        groupUsersAdapterData.clear();
        for(UserInfo userInfo : realTimeChatSession.getGroupUsers()) {
            if(userInfo.getUserId().startsWith("agora_"))
                continue;
            groupUsersAdapterData.add(userInfo);
        }
        groupUsersAdapter.notifyDataSetChanged();
    }

    /**
     * One member tile in the manager strip. Clicking it opens a menu for the local user or for
     * another member. The fragment reveals the strip only for the owner (onVideoItemClick).
     */
    protected class UserItemView extends FrameLayout {

        /**
         * Set only by setModel from onBindViewHolder. The click handlers and refreshViews read it,
         * so they act on whichever member the tile was last bound to.
         */
        protected UserInfo userInfo;
        protected ImageView photoView;
        protected View photoMaskView;
        protected TextView stateTextView;
        protected TextView nameView;

        public UserItemView(@NonNull Context context) {
            super(context);
            initialize();
        }

        protected void initialize() {
            inflater.inflate(R.layout.chat_video_group_manage_user_item, this);
            photoView = findViewById(R.id.photo_view);
            photoMaskView = findViewById(R.id.photo_mask_view);
            stateTextView = findViewById(R.id.state_text_view);
            nameView = findViewById(R.id.name_view);

            // One click listener serves every binding. It compares the login user id with the
            // bound member at click time and picks the self menu or the other-member menu.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(userInfo.getUserId()))
                        onSelfClick();
                    else
                        onOtherClick();
                }
            });
        }

        public void setModel(UserInfo userInfo){
            this.userInfo = userInfo;
            ModuleApiManager.getContactApi().setAvatar(photoView, 1, userInfo.getUserId(), userInfo.getDisplayUserName());

            // The mask and state label are hidden only for TALKING members. Every other state
            // greys the photo and shows the state's text.
            photoMaskView.setVisibility(userInfo.getState() == UserInfo.State.TALKING ? View.INVISIBLE : View.VISIBLE);
            stateTextView.setVisibility(userInfo.getState() == UserInfo.State.TALKING ? View.INVISIBLE : View.VISIBLE);
            stateTextView.setText(userInfo.getState().getText());
            nameView.setText(userInfo.getDisplayUserName());
        }

        public UserInfo getModel() {
            return this.userInfo;
        }

        public void refreshViews() {
            setModel(this.userInfo);
        }

        protected void onSelfClick() {
            // The self menu has one entry: make everyone watch me, or cancel that if the local
            // user is already watched. Only index 0 does anything.
            String []menuItems = new String[] {isJustLook(userInfo) ? UITools.getString("cancel_all_members_to_watch__", UITools.getString("self_text")) : UITools.getString("all_watch_me")};
            final ActionSheet actionSheet = new ActionSheet(getContext());
            actionSheet.show(menuItems, new Method.Action1<Integer>() {
                @Override
                public void invoke(Integer index) {
                    actionSheet.hide();
                    if(index == 0) {
                        // The new value is the opposite of the current watch state, read when the
                        // item is tapped, so the entry toggles.
                        boolean isJustLook = !ChatVideoGroupFragment.this.isJustLook(userInfo);
                        submitForceJustLook(userInfo, isJustLook);
                    }
                }
            }, true);
        }

        protected void onOtherClick() {
            // Labels and actions are built as parallel lists, so the index the ActionSheet returns
            // selects the matching action. A TALKING member gets mute toggle, watch toggle and
            // remove. An OFFLINE member gets remove and reinvite. A CALLING member gets only
            // remove.
            List<String> menuTextList = new ArrayList<String>();
            final List<Method.Action> actionList = new ArrayList<Method.Action>();
            if(userInfo.getState() == UserInfo.State.TALKING) {
                menuTextList.add(UITools.getString(userInfo.isForceMute() ? "cancel_forbidden_speech" : "forbidden_speech"));
                actionList.add(new Method.Action() {
                    @Override
                    public void invoke() {
                        boolean isMute = !userInfo.isForceMute();
                        submitForceMute(userInfo, isMute);
                    }
                });
                // The cancel label is formatted with "ta", and the set label with no arguments.
                menuTextList.add(UITools.getString(isJustLook(userInfo) ? "cancel_all_members_to_watch__" : "all_watch_him",
                        isJustLook(userInfo) ? new Object[]{"ta"} : new Object[0]));
                actionList.add(new Method.Action() {
                    @Override
                    public void invoke() {
                        boolean isJustLook = !ChatVideoGroupFragment.this.isJustLook(userInfo);
                        submitForceJustLook(userInfo, isJustLook);
                    }
                });
            }
            menuTextList.add(UITools.getString("remove_conference"));
            actionList.add(new Method.Action() {
                @Override
                public void invoke() {
                    submitOutRoom(userInfo);
                }
            });
            // Reinvite appears for the same states that reinviteNotOnlineUsers picks: neither
            // CALLING nor TALKING.
            if(userInfo.getState() != UserInfo.State.CALLING && userInfo.getState() != UserInfo.State.TALKING) {
                menuTextList.add(UITools.getString("reinvite"));
                actionList.add(new Method.Action() {
                    @Override
                    public void invoke() {
                        List<UserInfo> userInfos = new ArrayList<UserInfo>();
                        userInfos.add(userInfo);
                        submitAddUsers(userInfos, null, null);
                    }
                });
            }
            final ActionSheet actionSheet = new ActionSheet(getContext());
            actionSheet.show(menuTextList.toArray(new String[0]), new Method.Action1<Integer>() {
                @Override
                public void invoke(Integer index) {
                    actionSheet.hide();
                    // The sheet is hidden before the action runs, and the index is used directly
                    // on actionList, matching the order the labels were added.
                    actionList.get(index).invoke();
                }
            }, true);
        }
    }
}
