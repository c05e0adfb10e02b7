package chat.rtc;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    public static final class attr {
        public static final int maxHeight=0x7f010000;
    }
    public static final class color {
        public static final int black=0x7f020000;
        public static final int contents_text=0x7f020001;
        public static final int light_blue=0x7f020002;
        public static final int transparent=0x7f020003;
        public static final int white=0x7f020004;
    }
    public static final class drawable {
        public static final int actionsheet_button1=0x7f030000;
        public static final int actionsheet_button1_normal=0x7f030001;
        public static final int actionsheet_button1_press=0x7f030002;
        public static final int actionsheet_button_bottom=0x7f030003;
        public static final int actionsheet_button_bottom_n=0x7f030004;
        public static final int actionsheet_button_bottom_p=0x7f030005;
        public static final int actionsheet_button_center=0x7f030006;
        public static final int actionsheet_button_center_n=0x7f030007;
        public static final int actionsheet_button_center_p=0x7f030008;
        public static final int actionsheet_button_single=0x7f030009;
        public static final int actionsheet_button_single_n=0x7f03000a;
        public static final int actionsheet_button_single_p=0x7f03000b;
        public static final int actionsheet_button_top=0x7f03000c;
        public static final int actionsheet_button_top_n=0x7f03000d;
        public static final int actionsheet_button_top_p=0x7f03000e;
        public static final int chat_video_bg=0x7f03000f;
        public static final int confirm_dialog_bg=0x7f030010;
        public static final int confirm_dialog_cancel_selector=0x7f030011;
        public static final int confirm_dialog_centre_selector=0x7f030012;
        public static final int confirm_dialog_edittext_bg=0x7f030013;
        public static final int confirm_dialog_ok_selector=0x7f030014;
        public static final int ic_agree=0x7f030015;
        public static final int ic_all_reinvite=0x7f030016;
        public static final int ic_change_camera_n=0x7f030017;
        public static final int ic_change_camera_p=0x7f030018;
        public static final int ic_change_camera_selector=0x7f030019;
        public static final int ic_change_display_n=0x7f03001a;
        public static final int ic_change_display_p=0x7f03001b;
        public static final int ic_change_display_selector=0x7f03001c;
        public static final int ic_change_mute_n=0x7f03001d;
        public static final int ic_change_mute_p=0x7f03001e;
        public static final int ic_change_mute_selector=0x7f03001f;
        public static final int ic_change_speak_n=0x7f030020;
        public static final int ic_change_speak_p=0x7f030021;
        public static final int ic_change_speak_selector=0x7f030022;
        public static final int ic_chat_float_scale_n=0x7f030023;
        public static final int ic_chat_float_scale_p=0x7f030024;
        public static final int ic_chat_float_scale_selector=0x7f030025;
        public static final int ic_chat_video_group_add=0x7f030026;
        public static final int ic_launcher=0x7f030027;
        public static final int ic_reject=0x7f030028;
        public static final int ic_video_item_mute=0x7f030029;
        public static final int ic_voice_item_mute=0x7f03002a;
        public static final int loading_animate=0x7f03002b;
        public static final int reinvite_button_bg=0x7f03002c;
        public static final int user_unable_state_bg=0x7f03002d;
        public static final int voice_error_tip_bg=0x7f03002e;
    }
    public static final class id {
        public static final int add_view=0x7f040000;
        public static final int agree_call_text_view=0x7f040001;
        public static final int agree_view=0x7f040002;
        public static final int all_reinvite_layout=0x7f040003;
        public static final int all_reinvite_text_view=0x7f040004;
        public static final int begin_launched_tip_view=0x7f040005;
        public static final int body_layout=0x7f040006;
        public static final int btn_cancel=0x7f040007;
        public static final int btn_centre=0x7f040008;
        public static final int btn_ok=0x7f040009;
        public static final int camera_unable_view=0x7f04000a;
        public static final int centre_view_confirm_dialog=0x7f04000b;
        public static final int change_camera_image_view=0x7f04000c;
        public static final int change_camera_text_view=0x7f04000d;
        public static final int change_camera_view=0x7f04000e;
        public static final int change_display_image_view=0x7f04000f;
        public static final int change_display_text_view=0x7f040010;
        public static final int change_display_view=0x7f040011;
        public static final int change_mute_image_view=0x7f040012;
        public static final int change_mute_text_view=0x7f040013;
        public static final int change_mute_view=0x7f040014;
        public static final int change_speak_image_view=0x7f040015;
        public static final int change_speak_text_view=0x7f040016;
        public static final int change_speak_view=0x7f040017;
        public static final int close_view=0x7f040018;
        public static final int come_from_view=0x7f040019;
        public static final int edit_text=0x7f04001a;
        public static final int error_tip_view=0x7f04001b;
        public static final int exit_view=0x7f04001c;
        public static final int float_video_view=0x7f04001d;
        public static final int float_voice_view=0x7f04001e;
        public static final int group_manager_layout=0x7f04001f;
        public static final int hang_up_layout=0x7f040020;
        public static final int inviting_join_tip_view=0x7f040021;
        public static final int large_layout=0x7f040022;
        public static final int large_mute_view=0x7f040023;
        public static final int large_name_view=0x7f040024;
        public static final int loading_layout=0x7f040025;
        public static final int loading_text_view=0x7f040026;
        public static final int mute_view=0x7f040027;
        public static final int name_view=0x7f040028;
        public static final int name_view1=0x7f040029;
        public static final int name_view2=0x7f04002a;
        public static final int name_view3=0x7f04002b;
        public static final int operate_layout=0x7f04002c;
        public static final int other_name_view=0x7f04002d;
        public static final int other_photo_view=0x7f04002e;
        public static final int other_surface_layout=0x7f04002f;
        public static final int other_users_layout=0x7f040030;
        public static final int photo_mask_view=0x7f040031;
        public static final int photo_view=0x7f040032;
        public static final int photo_view1=0x7f040033;
        public static final int photo_view2=0x7f040034;
        public static final int photo_view3=0x7f040035;
        public static final int reject_call_text_view=0x7f040036;
        public static final int reject_view=0x7f040037;
        public static final int self_name_view=0x7f040038;
        public static final int self_photo_view=0x7f040039;
        public static final int self_surface_layout=0x7f04003a;
        public static final int self_text_text_view=0x7f04003b;
        public static final int separator0_confirm_dialog2=0x7f04003c;
        public static final int small_layout=0x7f04003d;
        public static final int small_scroll_view=0x7f04003e;
        public static final int state_text_view=0x7f04003f;
        public static final int surface_layout=0x7f040040;
        public static final int text_view=0x7f040041;
        public static final int time_view=0x7f040042;
        public static final int title_name=0x7f040043;
        public static final int turn_off_the_camera_text_view=0x7f040044;
        public static final int user1_layout=0x7f040045;
        public static final int user2_layout=0x7f040046;
        public static final int user3_layout=0x7f040047;
        public static final int users_layout=0x7f040048;
        public static final int video_item_mute_view=0x7f040049;
        public static final int voice_text_view=0x7f04004a;
    }
    public static final class layout {
        public static final int alert_float_video_layout=0x7f050000;
        public static final int alert_float_voice_layout=0x7f050001;
        public static final int call_group_fragment=0x7f050002;
        public static final int call_private_fragment=0x7f050003;
        public static final int chat_video_fragment=0x7f050004;
        public static final int chat_video_group_body_layout=0x7f050005;
        public static final int chat_video_group_manage_add_item=0x7f050006;
        public static final int chat_video_group_manage_user_item=0x7f050007;
        public static final int chat_video_item_view=0x7f050008;
        public static final int chat_voice_fragment=0x7f050009;
        public static final int chat_voice_group_body_layout=0x7f05000a;
        public static final int chat_voice_item_add_view=0x7f05000b;
        public static final int chat_voice_item_view=0x7f05000c;
        public static final int chat_voice_private_body_layout=0x7f05000d;
        public static final int confirm_dialog2=0x7f05000e;
        public static final int group_call_users_item=0x7f05000f;
        public static final int plugin_loading_dialog=0x7f050010;
        public static final int video_call_receive_fragment=0x7f050011;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
    public static final class styleable {
        public static final int[] MaxHeightScrollView = {
            0x7f010000
        };
        public static final int MaxHeightScrollView_maxHeight = 0;
    }
}
