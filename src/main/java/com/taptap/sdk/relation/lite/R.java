package com.taptap.sdk.relation.lite;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int anim_landscape_slide_enter = 2130771980;
        public static int anim_landscape_slide_exit = 2130771981;
        public static int anim_portrait_fade_in = 2130771982;
        public static int anim_portrait_fade_out = 2130771983;
        public static int anim_portrait_slide_enter_bottom_top = 2130771984;
        public static int anim_portrait_slide_enter_left_right = 2130771985;
        public static int anim_portrait_slide_enter_right_left = 2130771986;
        public static int anim_portrait_slide_enter_top_bottom = 2130771987;
        public static int anim_portrait_slide_exit_bottom_top = 2130771988;
        public static int anim_portrait_slide_exit_left_right = 2130771989;
        public static int anim_portrait_slide_exit_right_left = 2130771990;
        public static int anim_portrait_slide_exit_top_bottom = 2130771991;

        private anim() {
        }
    }

    public static final class attr {
        public static int cornerRadius = 2130903206;

        private attr() {
        }
    }

    public static final class color {
        public static int tap_sdk_messenger_icon_background = 2131034336;
        public static int tap_sdk_messenger_popup_window_background = 2131034337;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_checkbox = 2131165363;
        public static int bg_checkbox_checked = 2131165364;
        public static int bg_checkbox_unchecked = 2131165365;
        public static int bg_follow_button_followed = 2131165366;
        public static int bg_follow_button_unfollowed = 2131165367;
        public static int bg_input_action_button_landscape = 2131165369;
        public static int bg_input_action_button_portrait = 2131165370;
        public static int bg_input_edit_gray_landscape = 2131165371;
        public static int bg_input_edit_gray_portrait = 2131165372;
        public static int bg_input_edit_white_landscape = 2131165373;
        public static int bg_landscape_dialog = 2131165374;
        public static int bg_messenger_close = 2131165376;
        public static int bg_profile_portrait = 2131165377;
        public static int bg_send_button = 2131165378;
        public static int bg_user_profile_info = 2131165382;
        public static int bg_user_profile_tips = 2131165383;
        public static int com_taptap_sdk_unfollow_dialog_background = 2131165396;
        public static int com_taptap_sdk_unfollow_dialog_cancal_bg = 2131165397;
        public static int com_taptap_sdk_unfollow_dialog_confirm = 2131165398;
        public static int empty_tips_icon = 2131165412;
        public static int game_controller_icon_blue = 2131165414;
        public static int ic_chat = 2131165421;
        public static int ic_followed = 2131165423;
        public static int ic_game = 2131165424;
        public static int ic_game_time = 2131165425;
        public static int inout_emoji_icon = 2131165438;
        public static int input_add_widget_icon = 2131165439;
        public static int messenger_close_icon = 2131165444;
        public static int messenger_close_icon_gray = 2131165445;
        public static int messenger_edit_close_icon = 2131165446;
        public static int messenger_search_icon = 2131165447;
        public static int online_dot = 2131165460;
        public static int profile_achievement_icon = 2131165461;
        public static int profile_achievement_icon_platinum = 2131165462;
        public static int relation_close_icon_gray = 2131165528;
        public static int user_profile_tips_arrow = 2131165570;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_cancel = 2131296358;
        public static int btn_confirm = 2131296360;
        public static int empty_tips_content = 2131296428;
        public static int empty_tips_go_tap_button = 2131296429;
        public static int empty_tips_icon = 2131296430;
        public static int empty_tips_title = 2131296431;
        public static int info_section = 2131296475;
        public static int landscape_dialog_container = 2131296518;
        public static int landscape_invite_list_avatar = 2131296519;
        public static int landscape_invite_list_check = 2131296520;
        public static int landscape_invite_list_game_icon = 2131296521;
        public static int landscape_invite_list_game_status_container = 2131296522;
        public static int landscape_invite_list_game_status_text = 2131296523;
        public static int landscape_invite_list_name = 2131296524;
        public static int landscape_invite_list_online_icon = 2131296525;
        public static int landscape_lite_invite_list_close = 2131296526;
        public static int landscape_lite_invite_list_empty_container = 2131296527;
        public static int landscape_lite_invite_list_rv = 2131296528;
        public static int landscape_lite_invite_list_search = 2131296529;
        public static int landscape_lite_invite_list_title = 2131296530;
        public static int landscape_lite_invite_send_button = 2131296531;
        public static int landscape_lite_invite_send_container = 2131296532;
        public static int landscape_lite_invite_send_edit = 2131296533;
        public static int landscape_lite_invite_send_rv = 2131296534;
        public static int landscape_lite_invite_send_text = 2131296535;
        public static int landscape_send_list_avatar = 2131296536;
        public static int portrait_apply_list_title = 2131296595;
        public static int portrait_friends_list_close_icon = 2131296596;
        public static int portrait_invite_list_avatar = 2131296597;
        public static int portrait_invite_list_check = 2131296598;
        public static int portrait_invite_list_empty_container = 2131296599;
        public static int portrait_invite_list_game_icon = 2131296600;
        public static int portrait_invite_list_game_status_container = 2131296601;
        public static int portrait_invite_list_game_status_text = 2131296602;
        public static int portrait_invite_list_name = 2131296603;
        public static int portrait_invite_list_online_icon = 2131296604;
        public static int portrait_invite_list_rv = 2131296605;
        public static int portrait_invite_search_widget = 2131296606;
        public static int portrait_invite_send_button = 2131296607;
        public static int portrait_invite_send_container = 2131296608;
        public static int portrait_invite_send_edit = 2131296609;
        public static int portrait_invite_send_rv = 2131296610;
        public static int portrait_invite_send_text = 2131296611;
        public static int portrait_messenger_fragment_container = 2131296612;
        public static int portrait_send_list_avatar = 2131296613;
        public static int profile_close = 2131296618;
        public static int profile_follow_button = 2131296619;
        public static int profile_invite_container = 2131296621;
        public static int profile_unfollow_button = 2131296624;
        public static int profile_unfollow_container = 2131296625;
        public static int profile_user_action_container = 2131296626;
        public static int profile_user_avatar = 2131296627;
        public static int profile_user_info_achievement_container = 2131296628;
        public static int profile_user_info_achievement_icon = 2131296629;
        public static int profile_user_info_achievement_text = 2131296630;
        public static int profile_user_info_divider = 2131296631;
        public static int profile_user_info_game_duration = 2131296632;
        public static int profile_user_name = 2131296633;
        public static int search_cancel = 2131296679;
        public static int search_edit = 2131296681;
        public static int search_edit_clear_icon = 2131296682;
        public static int title = 2131296774;
        public static int user_profile_tips_arrow = 2131296856;
        public static int user_profile_tips_confirm = 2131296857;
        public static int user_profile_tips_container = 2131296858;
        public static int user_profile_tips_text = 2131296859;

        private id() {
        }
    }

    public static final class layout {
        public static int com_taptap_sdk_friends_unfollow_dialog = 2131492895;
        public static int relation_lite_activity_landscape_dialog = 2131492959;
        public static int relation_lite_activity_portrait_relation = 2131492960;
        public static int relation_lite_fragment_landscape_invite_list = 2131492961;
        public static int relation_lite_fragment_portrait_invite = 2131492962;
        public static int relation_lite_fragment_user_profile_landscape = 2131492963;
        public static int relation_lite_fragment_user_profile_portrait = 2131492964;
        public static int relation_lite_item_landscape_invite_list = 2131492965;
        public static int relation_lite_item_landscape_send_list = 2131492966;
        public static int relation_lite_item_portrait_invite_list = 2131492967;
        public static int relation_lite_item_portrait_send_list = 2131492968;
        public static int relation_lite_layout_widget_search = 2131492969;
        public static int relation_lite_view_empty_tips = 2131492970;

        private layout() {
        }
    }

    public static final class string {
        public static int cancel = 2131755046;
        public static int go_taptap_tips_text = 2131755056;
        public static int go_to_settings = 2131755057;
        public static int invite_message_default_text = 2131755061;
        public static int ok = 2131755065;
        public static int permission_denied = 2131755066;
        public static int save_failed = 2131755143;
        public static int save_success = 2131755144;
        public static int storage_permission_message = 2131755147;
        public static int storage_permission_permanently_denied = 2131755148;
        public static int storage_permission_rationale = 2131755149;
        public static int storage_permission_title = 2131755150;

        private string() {
        }
    }

    public static final class style {
        public static int Animation = 2131820547;
        public static int FullscreenLiteDialogTheme = 2131820727;
        public static int LandscapeMessengerActivityTheme = 2131820728;
        public static int PortraitMessengerLiteActivityTheme = 2131820748;
        public static int activityNoAnim = 2131820936;
        public static int activitySlideAnim = 2131820937;
        public static int fragmentTransitionAnim = 2131820948;

        private style() {
        }
    }

    public static final class styleable {
        public static int RoundedImageView_borderColor;
        public static int RoundedImageView_borderWidth = 1;
        public static int RoundedImageView_bottomLeftRadius = 2;
        public static int RoundedImageView_bottomRightRadius = 3;
        public static int RoundedImageView_cornerRadius = 4;
        public static int RoundedImageView_topLeftRadius = 5;
        public static int RoundedImageView_topRightRadius = 6;
        public static int[] RoundedImageView = new int[]{2130903116, 2130903119, 2130903121, 2130903122, 2130903206, 2130903624, 2130903625};

        private styleable() {
        }
    }
}
