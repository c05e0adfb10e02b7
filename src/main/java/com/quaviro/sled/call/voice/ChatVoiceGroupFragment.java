/*
 * Shows a group voice call as a four-column grid of member tiles, with an add tile first for the
 * room owner, and lets the owner invite, reinvite, remove and force-mute members. The session
 * object holds the member list, and each change to it is followed by usersNotifyDataSetChanged,
 * which rebuilds the filtered list the adapter reads. Owner actions call RoomServiceApi off the
 * main thread and, on success, send a chat message with a numeric cmd and then apply the same
 * change locally. Changes made by others arrive through two local broadcast receivers and through
 * the user-state callbacks, which also decide when the call must finish. The receivers are
 * registered in onViewCreated and released in onDestroy.
 */
package com.quaviro.sled.call.voice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.com.linkstub.R;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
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
import com.quaviro.sled.util.UnitConverter;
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
import java.util.Comparator;
import java.util.List;

/**
 * 群语音聊天
 */
public class ChatVoiceGroupFragment extends ChatVoiceFragment {

    /**
     * Grid of member tiles; its adapter is built in initUsersLayout, so this must be set by
     * initViews first.
     */
    protected RecyclerView usersLayout;
    /**
     * Tapping this starts the reinvite of members who are not calling or talking; only the owner
     * sees it.
     */
    protected View allReinviteLayout;
    protected RecyclerView.Adapter usersAdapter;
    /**
     * Filtered copy of the session's group users that the adapter reads from. It is rebuilt in
     * full by usersNotifyDataSetChanged, so edits made here directly are lost on the next refresh.
     */
    protected List<UserInfo> usersAdapterData = new ArrayList<>();
    /**
     * Null whenever it is not registered, so the unregister method can tell if there is anything
     * to release.
     */
    protected BroadcastReceiver inviteOtherUsersBroadcastReceiver;
    protected BroadcastReceiver forceMuteSomeOneBroadcastReceiver;

    @Override
    protected void initViews() {
        super.initViews();

        // The body is inflated without a parent; its size comes from the FrameLayout params added
        // below, not from the layout's root attributes.
        View bodyView = inflater.inflate(R.layout.chat_voice_group_body_layout, null);

        usersLayout = bodyView.findViewById(R.id.users_layout);
        allReinviteLayout = bodyView.findViewById(R.id.all_reinvite_layout);
        TextView allReinviteTextView = bodyView.findViewById(R.id.all_reinvite_text_view);

        allReinviteTextView.setText(UITools.getString("all_reinvite"));
        // INVISIBLE rather than GONE, so non-owners still keep the space this view takes up.
        allReinviteLayout.setVisibility(realTimeChatSession.isOwner() ? View.VISIBLE : View.INVISIBLE);

        int topMargin = UnitConverter.dip2px(24);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.topMargin = topMargin;
        // The 24dp top margin pushes the body down inside bodyLayout from the parent class.
        bodyLayout.addView(bodyView, lp);

        // Runs last because the adapter reads usersLayout and the owner flag, and it does the
        // first fill of the list.
        initUsersLayout();
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        allReinviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PluginCommonDialog2.Builder(getActivity2())
                        .setMessage(UITools.getString("whether_to_reinvite_meeting_members_who_are_not_online"))
                        .setPositiveButton(UITools.getString("ok"))
                        .setNegativeButton(UITools.getString("cancel"))
                        .setOnClickListener(new PluginCommonDialog2.OnButtonItemClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, View view, int which) {
                                dialog.dismiss();

                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Only the positive button reinvites; either button dismisses
                                    // the dialog first.
                                    reinviteNotOnlineUsers();
                                }

                            }
                        })
                        .create()
                        .show();

            }
        });
    }

    protected void initUsersLayout() {
        // For the owner, position 0 is the add tile and member data is shifted by one. For
        // example, an owner with three members gets four items, and position 2 shows
        // usersAdapterData index 1. For others, addViewPosition is -1, which no position matches,
        // so every item is a member tile.
        int dataStartIndex = realTimeChatSession.isOwner() ? 1 : 0;
        int addViewPosition = realTimeChatSession.isOwner() ? 0 : -1;

        GridLayoutManager usersLayoutLayoutManager;

        // Puts the logged-in user first before the first fill of the grid.
        sortUsers();
        usersLayoutLayoutManager = new GridLayoutManager(getContext(), 4);
        usersLayout.setLayoutManager(usersLayoutLayoutManager);

        usersAdapter = new RecyclerView.Adapter() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                switch (viewType) {
                    case 0:
                        // View type 0 is a member tile. The click reads the model bound at click
                        // time, so recycled tiles act on their current member.
                        VoiceItemView voiceItemView = new VoiceItemView(getContext());
                        viewHolder = new RecyclerView.ViewHolder(voiceItemView) {
                        };
                        voiceItemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UserInfo userInfo = voiceItemView.getModel();
                                onUserViewClick(userInfo);
                            }
                        });
                        break;
                    case 1:
                        // View type 1 is the owner's add tile; tapping it opens the contact
                        // selector.
                        View addView = inflater.inflate(R.layout.chat_voice_item_add_view, null);
                        viewHolder = new RecyclerView.ViewHolder(addView) {
                        };
                        addView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                chooseAddUser();
                            }
                        });
                        break;
                }
                // Views made in code or inflated without a parent have no layout params. Giving
                // them MATCH_PARENT width makes each tile fill its grid column.
                if (viewHolder.itemView.getLayoutParams() == null) {
                    viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                switch (holder.getItemViewType()) {
                    case 0:
                        // Subtracts dataStartIndex to skip the add tile; view type 1 needs no
                        // binding.
                        UserInfo userInfo = usersAdapterData.get(position - dataStartIndex);
                        VoiceItemView voiceItemView = (VoiceItemView) holder.itemView;
                        voiceItemView.setModel(userInfo, realTimeChatSession.isOwner());
                        break;
                }
            }

            @Override
            public int getItemCount() {
                // Adds one for the add tile when the viewer is the owner.
                return usersAdapterData.size() + dataStartIndex;
            }

            @Override
            public int getItemViewType(int position) {
                if (addViewPosition == position) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };

        usersLayout.setAdapter(usersAdapter);

        usersNotifyDataSetChanged();
    }

    protected void sortUsers() {
        realTimeChatSession.sortUsers(new Comparator<UserInfo>() {
            @Override
            public int compare(UserInfo o1, UserInfo o2) {
                // The comparator returns -1 when the first user is the logged-in one and 1 when
                // the second is. All other pairs compare equal, so the only ordering it asks for
                // is the logged-in user ahead of the rest.
                if (o1.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
                    return -1;
                }

                if (o2.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
                    return 1;
                }

                return 0;
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and released in onDestroy, so broadcasts are handled for the whole life
        // of the view.
        registInviteOtherUsersReceiver();
        registForceMuteSomeOneReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregistInviteOtherUsersReceiver();
        unregistForceMuteSomeOneReceiver();
    }

    protected void registInviteOtherUsersReceiver() {
        // Unregistering first means a second call replaces the receiver rather than adding another
        // one that would handle every broadcast twice.
        unregistInviteOtherUsersReceiver();
        inviteOtherUsersBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the "users" extra as a serializable ArrayList of UserInfo and merges it
                // into the session through addUsers.
                ArrayList<UserInfo> users = (ArrayList<UserInfo>) intent.getSerializableExtra("users");
                addUsers(users);
            }
        };

        IntentFilter intentFilter = new IntentFilter(ChatCallContract.ACTION_CHAT_INVITE_OTHER_USERS);
        // Registered on the application context's LocalBroadcastManager, which is the same
        // instance the unregister method uses.
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(inviteOtherUsersBroadcastReceiver, intentFilter);
    }

    protected void unregistInviteOtherUsersReceiver() {
        if (inviteOtherUsersBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(inviteOtherUsersBroadcastReceiver);
            inviteOtherUsersBroadcastReceiver = null;
        }
    }

    protected void registForceMuteSomeOneReceiver() {
        unregistForceMuteSomeOneReceiver();
        forceMuteSomeOneBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // isMute defaults to false when the extra is missing, which is treated as lifting
                // the mute.
                String userId = intent.getStringExtra("userId");
                boolean isMute = intent.getBooleanExtra("isMute", false);

                // Updates the session and the grid for any user first; the toast and the mute
                // button change only apply when the target is the logged-in user.
                forceMuteSomeOne(userId, isMute);

                if (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(userId)) {
                    if (isMute) {
                        // The toast names the sender of the invite message as the one who set or
                        // lifted the mute.
                        BaseApplication.Instance.postToast(UITools.getString("__set_you_mute", realTimeChatSession.getInviteMsg().getFromName()), Toast.LENGTH_LONG);
                    } else {
                        BaseApplication.Instance.postToast(UITools.getString("__canceled_your_mute", realTimeChatSession.getInviteMsg().getFromName()), Toast.LENGTH_LONG);
                    }
                    // 设置“自己”的静音/打开麦克风
                    setMuteViewState();
                }

            }
        };

        IntentFilter intentFilter = new IntentFilter(ChatCallContract.ACTION_CHAT_FORCE_MUTE_SOMEONE);
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(forceMuteSomeOneBroadcastReceiver, intentFilter);
    }

    protected void unregistForceMuteSomeOneReceiver() {
        if (forceMuteSomeOneBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(forceMuteSomeOneBroadcastReceiver);
            forceMuteSomeOneBroadcastReceiver = null;
        }
    }


    // *** *** 用户列表项，选择项处理逻辑 开始 *** *** //
    protected void onUserViewClick(UserInfo userInfo) {
        // Only the room owner gets a menu; taps from other members do nothing.
        if (!realTimeChatSession.isOwner()) {
            return;
        }

        // The two lists are kept in step, so the index the sheet reports picks the action added
        // with the same label. For example, tapping another member who is talking gives [mute or
        // unmute, remove], while an offline other member gives [remove, reinvite].
        List<String> menuItemList = new ArrayList<>();
        List<Method.Action> actionList = new ArrayList<>();

        // Muting is offered only for other members who are talking. The label follows the current
        // force-mute flag, and the action asks for the opposite state.
        if (!userInfo.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())
                && userInfo.getState() == UserInfo.State.TALKING) {
            menuItemList.add(UITools.getString(userInfo.isForceMute() ? "cancel_forbidden_speech" : "forbidden_speech"));
            actionList.add(new Method.Action() {
                @Override
                public void invoke() {
                    boolean isMute = !userInfo.isForceMute();
                    submitForceMute(userInfo, isMute);
                }
            });
        }


        // Any member except the logged-in user can be removed.
        if (!userInfo.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
            menuItemList.add(UITools.getString("remove_conference"));
            actionList.add(new Method.Action() {
                @Override
                public void invoke() {
                    submitOutRoom(userInfo);
                }
            });
        }

        // Reinvite is offered for any member who is neither calling nor talking, and this check
        // does not leave out the logged-in user.
        if (userInfo.getState() != UserInfo.State.CALLING && userInfo.getState() != UserInfo.State.TALKING) {
            menuItemList.add(UITools.getString("reinvite"));
            actionList.add(new Method.Action() {
                @Override
                public void invoke() {
                    List<UserInfo> userInfos = new ArrayList<>();
                    userInfos.add(userInfo);
                    submitAddUsers(userInfos, null, null);
                }
            });
        }

        // With no items, no sheet is shown. This happens when the owner taps their own tile while
        // calling or talking.
        if (menuItemList.isEmpty()) {
            return;
        }

        ActionSheet actionSheet = new ActionSheet(getContext());

        actionSheet.show(menuItemList.toArray(new String[0]), new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer index) {
                // Hides the sheet before the action runs, since the action may open a loading
                // dialog.
                actionSheet.hide();

                actionList.get(index).invoke();
            }
        }, true);
    }
    // *** *** 用户列表项，选择项处理逻辑 结束 *** *** //

    @Override
    protected void changeMute() {
        super.changeMute();

        // Refreshes the grid so the logged-in user's tile matches the mute state changed by the
        // parent class.
        usersNotifyDataSetChanged();
    }

    // *** *** 添加成员逻辑 开始 *** *** //
    protected void chooseAddUser() {

        // IDs of everyone in the session are passed as the selector's fixed selection.
        ArrayList<String> userFixSelectedList = new ArrayList<>();
        for (UserInfo userInfo : realTimeChatSession.getGroupUsers()) {
            userFixSelectedList.add(userInfo.getUserId());
        }

        IContactApi.SelectorParamContext selectorParamContext = new IContactApi.SelectorParamContext();
        selectorParamContext.setTitle(ATCompileUtil.getString("please_select"));
        selectorParamContext.setDataType(1);// 只选人
        selectorParamContext.setUserFixSelectedList(userFixSelectedList);
        selectorParamContext.setOnlySelfEnterpriseUser(true);

        IContactApi.OnMulitSelectedListener onMulitSelectedListener = new IContactApi.OnMulitSelectedListener() {
            @Override
            public boolean onSelected(Activity selectorActivity, IContactApi.MulitSelectedResultContext resultContext) {

                // Shown on the selector activity and not cancellable, so the user cannot leave
                // while the invite request is running.
                final ProgressDialog progressDialog = new ProgressDialog(selectorActivity);
                progressDialog.setMessage(UITools.getString("being_operation"));
                progressDialog.setCancelable(false);
                progressDialog.show();

                List<UserInfo> users = new ArrayList<>();

                for (SelectorModel selectorModel : resultContext.getUserList()) {
                    // Each picked contact becomes a new UserInfo built from only the contact's id
                    // and name.
                    UserInfo userInfo = new UserInfo(selectorModel.getId(), selectorModel.getName());
                    users.add(userInfo);
                }

                // On success, both the selector and the dialog close. On failure, only the dialog
                // closes, so the selector stays open for another try.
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

        Intent intent = null;
        // Talk-with type 2 opens the selector on the group's members; any other type opens it on
        // the organisation's members for the same talk-with id.
        if (realTimeChatSession.getTalkWithType() == 2) {
            intent = ModuleApiManager.getContactApi()
                    .makeContactGroupUserMulitSelectorIntent(getActivity(), realTimeChatSession.getTalkWithId(), selectorParamContext, onMulitSelectedListener);
        } else {
            intent = ModuleApiManager.getContactApi()
                    .makeContactOrganUserMulitSelectorIntent(getActivity(), realTimeChatSession.getTalkWithId(), selectorParamContext, onMulitSelectedListener);
        }

        // Request code 0 is used, and this class does not override onActivityResult; the result
        // comes back through the listener above.
        startActivityForResult(intent, 0);
    }

    protected void submitAddUsers(List<UserInfo> userInfos, final Method.Action successCallback, final Method.Action failCallback) {

        final PluginLoadingDialog loadingDialog = makeSubmitLoadingDialog();
        loadingDialog.show();

        // The request runs on the io scheduler and both callbacks run on the main thread, which
        // lets them touch dialogs and views.
        RoomServiceApi.invite(realTimeChatSession.getRoomId(), userInfos)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DataResult2<ServiceRoomInfo>>() {
                    @Override
                    public void accept(DataResult2<ServiceRoomInfo> serviceRoomInfoDataResult2) throws Exception {
                        loadingDialog.dismiss();

                        for (UserInfo userInfo : userInfos) {
                            // Invited users are marked CALLING before they are added, so their
                            // tiles first show as being called.
                            userInfo.setState(UserInfo.State.CALLING);
                        }

                        // Copied before addUsers, so this list holds only the members already in
                        // the session before the invite, not the ones just invited.
                        List<UserInfo> addedUserInfos = new ArrayList<>(realTimeChatSession.getGroupUsers());
                        addUsers(userInfos);

                        JsonArray users = new JsonArray();
                        for (UserInfo userInfo : userInfos) {
                            JsonObject user = new JsonObject();
                            user.addProperty("userId", userInfo.getUserId());
                            // Invited users are sent with their display name, while earlier
                            // members below are sent with their user name and their AC user id.
                            user.addProperty("userName", userInfo.getDisplayUserName());
                            users.add(user);
                        }
                        JsonArray addedUsers = new JsonArray();
                        for (UserInfo userInfo : addedUserInfos) {
                            // Only earlier members who are talking or offline go into addedUsers;
                            // members still calling are left out.
                            if (userInfo.getState() == UserInfo.State.TALKING || userInfo.getState() == UserInfo.State.OFFLINE) {
                                JsonObject user = new JsonObject();
                                user.addProperty("userId", userInfo.getUserId());
                                user.addProperty("userName", userInfo.getUserName());
                                user.addProperty("videoUserId", userInfo.getAcUserId());
                                addedUsers.add(user);
                            }
                        }

                        JsonObject content = new JsonObject();
                        // cmd 0 goes with a message of type 22 that carries the room id, the
                        // sender's video user id and both user lists as JSON strings.
                        content.addProperty("cmd", 0);
                        content.addProperty("videoSessionId", realTimeChatSession.getRoomId());
                        content.addProperty("videoUserId", realTimeChatSession.getVideoUserId());
                        content.addProperty("users", users.toString());
                        content.addProperty("addedUsers", addedUsers.toString());

                        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(realTimeChatSession.getTalkWithCompany(), realTimeChatSession.getTalkWithId(), realTimeChatSession.getTalkWithName(), realTimeChatSession.getTalkWithType(), 22, content.toString()).toDModel();
                        // The receivers are set on the message from the session before it is saved
                        // and sent.
                        ChatCallHelper.setReceiveUsers(realTimeChatSession, msgEntity);
                        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);

                        if (successCallback != null) {
                            successCallback.invoke();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // On failure, the message from the error is shown, or the generic
                        // handle_fail text if it has none. The session is left unchanged, and
                        // failCallback lets the caller clean up.
                        e.printStackTrace();

                        loadingDialog.dismiss();

                        String defaultExceptionString = UITools.getString("handle_fail");
                        Toast.makeText(getActivity2(), CustomException.formatMessage(e, defaultExceptionString), Toast.LENGTH_LONG).show();

                        if (failCallback != null) {
                            failCallback.invoke();
                        }
                    }
                });
    }
    // *** *** 添加成员逻辑 结束 *** *** //

    protected void addUsers(List<UserInfo> userInfos) {
        // Every change to the session members is followed by a refresh, because the grid reads
        // only the filtered copy.
        realTimeChatSession.addUsers(userInfos);
        usersNotifyDataSetChanged();
    }

    protected void removeUser(String userId) {
        // Refreshes only; the member must already have been taken out of the session by the
        // caller.
        usersNotifyDataSetChanged();

        // 结束该会话
        if (realTimeChatSession.getGroupUsers().size() <= 1) {
            finish();
        }
    }

    // *** *** 移除会议逻辑 开始 *** *** //
    protected void submitOutRoom(final UserInfo userInfo) {
        final PluginLoadingDialog loadingDialog = makeSubmitLoadingDialog();
        loadingDialog.show();

        RoomServiceApi.removeUser(realTimeChatSession.getRoomId(), userInfo.getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DataResult2>() {
                    @Override
                    public void accept(DataResult2 dataResult2) throws Exception {
                        loadingDialog.dismiss();

                        JsonArray users = new JsonArray();
                        JsonObject user = new JsonObject();
                        user.addProperty("userId", userInfo.getUserId());
                        user.addProperty("userName", userInfo.getDisplayUserName());
                        users.add(user);

                        JsonObject content = new JsonObject();
                        // cmd 5 sends the removal with the removed user's id and display name. The
                        // message is kept out of the unread count.
                        content.addProperty("cmd", 5);
                        content.addProperty("videoSessionId", realTimeChatSession.getRoomId());
                        content.addProperty("users", users.toString());

                        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(realTimeChatSession.getTalkWithCompany(), realTimeChatSession.getTalkWithId(), realTimeChatSession.getTalkWithName(), realTimeChatSession.getTalkWithType(), 22, content.toString()).toDModel();
                        msgEntity.setCountUnread(false);
                        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);

                        // The same local removal runs as when the server reports a user leaving
                        // the room.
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

    protected void outRoom(String userId) {
        realTimeChatSession.removeUser(userId);

        // 有可能移除了自己则离开会议
        if (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(userId)) {
            // Removing yourself ends the call for you right away, without the member-count check.
            Toast.makeText(getContext(), UITools.getString("you_have_been_removed_from_this_conference"), Toast.LENGTH_LONG).show();

            finish();
        } else {
            removeUser(userId);
        }
    }
    // *** *** 移除会议逻辑 结束 *** *** //

    // *** *** 禁言逻辑 开始 *** *** //
    protected void submitForceMute(final UserInfo userInfo, final boolean isMute) {
        // No loading dialog is shown here, unlike invite and remove; the menu item can be used
        // again before the reply comes back.
        RoomServiceApi.setSilent(realTimeChatSession.getRoomId(), userInfo.getUserId(), isMute)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DataResult2>() {
                    @Override
                    public void accept(DataResult2 dataResult2) throws Exception {

                        JsonArray users = new JsonArray();
                        JsonObject user = new JsonObject();
                        user.addProperty("userId", userInfo.getUserId());
                        user.addProperty("userName", userInfo.getDisplayUserName());
                        users.add(user);

                        JsonObject content = new JsonObject();
                        // cmd 3 means mute and cmd 6 means unmute; the target's own device handles
                        // it through the force-mute broadcast.
                        content.addProperty("cmd", isMute ? 3 : 6);
                        content.addProperty("videoSessionId", realTimeChatSession.getRoomId());
                        content.addProperty("users", users.toString());

                        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(realTimeChatSession.getTalkWithCompany(), realTimeChatSession.getTalkWithId(), realTimeChatSession.getTalkWithName(), realTimeChatSession.getTalkWithType(), 22, content.toString()).toDModel();
                        msgEntity.setCountUnread(false);
                        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);

                        // The local flag changes only after the server accepts it, so a failed
                        // request leaves the tile as it was.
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
     * Shared by the owner's own action and the broadcast receiver, so both update the session flag
     * and the grid the same way.
     */
    protected void forceMuteSomeOne(String userId, boolean isMute) {
        realTimeChatSession.setForceMute(userId, isMute);
        usersNotifyDataSetChanged();
    }
    // *** *** 禁言逻辑 结束 *** *** //

    @Override
    public void onUserStateChanged(UserInfo userInfo, UserInfo.State beforeState, UserInfo.State afterState) {
        super.onUserStateChanged(userInfo, beforeState, afterState);

        // Refreshes after the parent handles the change, so tiles show the new state.
        usersNotifyDataSetChanged();
    }

    @Override
    public void onOutRoom(UserInfo userInfo) {
        super.onOutRoom(userInfo);

        // A member leaving the room goes through the same path as the owner removing them,
        // including finish() when that member is the logged-in user.
        outRoom(userInfo.getUserId());
    }

    @Override
    public void onUserEnd(UserInfo userInfo) {
        super.onUserEnd(userInfo);

        // A normal hang-up uses the call_end prompt, while an offline timeout uses the network
        // error prompt.
        onUserEndWithPrompt(userInfo, UITools.getString("call_end"));
    }

    @Override
    public void onUserEndWhenOfflineTimeout(UserInfo userInfo) {
        super.onUserEndWhenOfflineTimeout(userInfo);

        onUserEndWithPrompt(userInfo, UITools.getString("network_exception_please_try_again_later"));
    }

    protected void onUserEndWithPrompt(UserInfo userInfo, String prompt) {
        // Refreshes the grid and may finish the call when one member or none is left.
        removeUser(userInfo.getUserId());
        // removeUser has already ended the call when one member or none is left.
        if (realTimeChatSession.isReleased())
            return;
        // 如果是主持人或自己结束的则结束会话
        if (realTimeChatSession.getInviteMsg().getFromId().equals(userInfo.getUserId())
                || ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(userInfo.getUserId())) {
            // The prompt is stored in finishPrompt before finish(). The call ends when the inviter
            // or the logged-in user is the one who ended.
            finishPrompt = prompt;
            finish();
            return;
        }

        // 没有可通话的用户则结束会话
        if (!realTimeChatSession.hasAbleUser()) {
            finishPrompt = prompt;
            finish();
        }
    }

    @Override
    public void onSpeakOpenChanged(UserInfo userInfo, boolean isOpen) {
        // Only refreshes the grid, so tiles pick up the new speaker state.
        usersNotifyDataSetChanged();
    }

    protected void usersNotifyDataSetChanged() {
        // Rebuilt from scratch each time, so the adapter always matches the session at the last
        // refresh.
        usersAdapterData.clear();
        for (UserInfo groupUser : realTimeChatSession.getGroupUsers()) {
            // User ids with this prefix stay in the session but get no tile.
            if (groupUser.getUserId().startsWith("agora_")) {
                continue;
            }
            usersAdapterData.add(groupUser);
        }

        // A full refresh redraws every tile, including the add tile at position 0.
        usersAdapter.notifyDataSetChanged();
    }

    protected void reinviteNotOnlineUsers() {
        List<UserInfo> userInfos = new ArrayList<>();

        for (UserInfo userInfo : realTimeChatSession.getGroupUsers()) {
            // Uses the same rule as the single-member reinvite menu item, here over the whole
            // group. Users in any state other than calling or talking are sent together in one
            // invite request.
            if (userInfo.getState() != UserInfo.State.CALLING && userInfo.getState() != UserInfo.State.TALKING) {
                userInfos.add(userInfo);
            }
        }

        submitAddUsers(userInfos, null, null);
    }
}
