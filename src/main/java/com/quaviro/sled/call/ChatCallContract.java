/*
 * Call-related constants: a 60-second call timeout (60 * 1000 = 60000 ms) and broadcast action
 * names for inviting users, forcing mute or listen-only, changing speak and camera permission, and
 * restarting the call activity, each prefixed with the app package name.
 */
package com.quaviro.sled.call;

import com.quaviro.sled.AppGlobal;

public class ChatCallContract {

	/* 呼叫某人超时时间*/
	public static final long CALL_TIMEOUT_TIME = 60 * 1000;

	/* 呼叫其他人广播 */
	public static final String ACTION_CHAT_INVITE_OTHER_USERS = AppGlobal.packageName + ".action.ACTION_CHAT_INVITE_OTHER_USERS";

	/**
	 * Action name for ACTION_CHAT_CALL_REP broadcasts; like the others, its package-name prefix is
	 * read once, when this class initialises, so later changes to that value are not reflected.
	 */
	public static final String ACTION_CHAT_CALL_REP = AppGlobal.packageName + ".action.ACTION_CHAT_CALL_REP";

	/* 强制某人静音广播 */
	public static final String ACTION_CHAT_FORCE_MUTE_SOMEONE = AppGlobal.packageName + ".action.ACTION_CHAT_FORCE_MUTE_SOMEONE";

	/* 强制某人你只能听，不能说广播 */
	public static final String ACTION_CHAT_FORCE_JUST_LOOK_SOMEONE = AppGlobal.packageName + ".action.ACTION_CHAT_FORCE_JUST_LOOK_SOMEONE";

	/* 改变允许某人说话广播 */
	public static final String ACTION_CHAT_CHANGE_SPEAK_OPEN = AppGlobal.packageName + ".action.ACTION_CHAT_CHANGE_SPEAK_OPEN";

	/* 改变允许某人打开摄像头广播 */
	public static final String ACTION_CHAT_CHANGE_CAMERA_OPEN = AppGlobal.packageName + ".action.ACTION_CHAT_CHANGE_CAMERA_OPEN";

	/* 重启通话activity广播 */
	public static final String ACTION_RESTART_CALL_ACTIVITY = AppGlobal.packageName + ".action.ACTION_RESTART_CALL_ACTIVITY";

}
