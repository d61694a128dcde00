package com.telvator.seas1googfull;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int spinner_ring = 2130837505;
    }

    public static final class id {
        public static final int menu_settings = 2131165184;
    }

    public static final class layout {
        public static final int small_progress_bar = 2130903040;
    }

    public static final class menu {
        public static final int activity_main = 2131099648;
    }

    public static final class string {
        public static final int android_test_canceled = 2130968617;
        public static final int android_test_item_unavailable = 2130968619;
        public static final int android_test_purchased = 2130968618;
        public static final int android_test_refunded = 2130968620;
        public static final int app_name = 2130968576;
        public static final int billing_not_supported_message = 2130968602;
        public static final int billing_not_supported_title = 2130968601;
        public static final int billing_purchase_completed_message = 2130968636;
        public static final int billing_purchase_failed_message = 2130968638;
        public static final int billing_purchase_restored_message = 2130968637;
        public static final int billing_validation_failed_message = 2130968625;
        public static final int billing_validation_failed_title = 2130968624;
        public static final int btn_back = 2130968629;
        public static final int btn_display_privacy = 2130968634;
        public static final int btn_display_support = 2130968633;
        public static final int btn_display_terms_of_use = 2130968635;
        public static final int btn_game_screen = 2130968589;
        public static final int btn_iap_begin_purchase = 2130968596;
        public static final int btn_iap_begin_unlock = 2130968621;
        public static final int btn_iap_clear_lock = 2130968623;
        public static final int btn_iap_edit_payload = 2130968600;
        public static final int btn_iap_get_info = 2130968595;
        public static final int btn_iap_report_unlock_success = 2130968622;
        public static final int btn_iap_restore_purchase = 2130968597;
        public static final int btn_in_app_purchase = 2130968591;
        public static final int btn_rate_game = 2130968585;
        public static final int btn_rate_in_game = 2130968631;
        public static final int btn_reset_isplash = 2130968582;
        public static final int btn_reset_rating = 2130968586;
        public static final int btn_show_branding = 2130968593;
        public static final int btn_show_more_games = 2130968587;
        public static final int btn_significant_event = 2130968630;
        public static final int btn_start_isplash = 2130968581;
        public static final int btn_test_android_purchase = 2130968626;
        public static final int buy = 2130968608;
        public static final int cannot_connect_message = 2130968604;
        public static final int cannot_connect_title = 2130968603;
        public static final int edit_payload = 2130968610;
        public static final int edit_payload_accept = 2130968612;
        public static final int edit_payload_clear = 2130968613;
        public static final int edit_payload_title = 2130968611;
        public static final int help_url = 2130968607;
        public static final int items_for_sale = 2130968614;
        public static final int items_you_own = 2130968615;
        public static final int learn_more = 2130968606;
        public static final int menu_settings = 2130968577;
        public static final int recent_transactions = 2130968616;
        public static final int restoring_transactions = 2130968605;
        public static final int select_item = 2130968609;
        public static final int title_activity_main = 2130968578;
        public static final int toggle_iap_locked = 2130968598;
        public static final int toggle_iap_unlocked = 2130968599;
        public static final int txt_ad_popup_caption = 2130968627;
        public static final int txt_branding = 2130968592;
        public static final int txt_game_screen_title = 2130968628;
        public static final int txt_iap_title = 2130968594;
        public static final int txt_in_app_purchase = 2130968590;
        public static final int txt_main_title = 2130968579;
        public static final int txt_more_games = 2130968584;
        public static final int txt_ratings = 2130968583;
        public static final int txt_screens = 2130968588;
        public static final int txt_splash = 2130968580;
        public static final int txt_support = 2130968632;
    }

    public static final class style {
        public static final int AppTheme = 2131034112;
    }
}
