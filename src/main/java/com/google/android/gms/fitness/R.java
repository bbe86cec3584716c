package com.google.android.gms.fitness;

public final class R {

    public static final class style {
        public static final int Theme_IAPTheme = 2131689494;
    }

    public static final class attr {
        public static final int adSize = 2130771968;
        public static final int adSizes = 2130771969;
        public static final int adUnitId = 2130771970;
        public static final int ambientEnabled = 2130772005;
        public static final int cameraBearing = 2130771990;
        public static final int cameraTargetLat = 2130771991;
        public static final int cameraTargetLng = 2130771992;
        public static final int cameraTilt = 2130771993;
        public static final int cameraZoom = 2130771994;
        public static final int circleCrop = 2130771988;
        public static final int imageAspectRatio = 2130771987;
        public static final int imageAspectRatioAdjust = 2130771986;
        public static final int liteMode = 2130771995;
        public static final int mapType = 2130771989;
        public static final int uiCompass = 2130771996;
        public static final int uiMapToolbar = 2130772004;
        public static final int uiRotateGestures = 2130771997;
        public static final int uiScrollGestures = 2130771998;
        public static final int uiTiltGestures = 2130771999;
        public static final int uiZoomControls = 2130772000;
        public static final int uiZoomGestures = 2130772001;
        public static final int useViewLifecycle = 2130772002;
        public static final int zOrderOnTop = 2130772003;
    }

    public static final class id {
        public static final int adjust_height = 2131558411;
        public static final int adjust_width = 2131558412;
        public static final int hybrid = 2131558414;
        public static final int none = 2131558413;
        public static final int normal = 2131558415;
        public static final int satellite = 2131558416;
        public static final int terrain = 2131558417;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131427347;
        public static final int common_signin_btn_dark_text_default = 2131427348;
        public static final int common_signin_btn_dark_text_disabled = 2131427349;
        public static final int common_signin_btn_dark_text_focused = 2131427350;
        public static final int common_signin_btn_dark_text_pressed = 2131427351;
        public static final int common_signin_btn_default_background = 2131427352;
        public static final int common_signin_btn_light_text_default = 2131427353;
        public static final int common_signin_btn_light_text_disabled = 2131427354;
        public static final int common_signin_btn_light_text_focused = 2131427355;
        public static final int common_signin_btn_light_text_pressed = 2131427356;
        public static final int common_signin_btn_text_dark = 2131427383;
        public static final int common_signin_btn_text_light = 2131427384;
    }

    public static final class string {
        public static final int accept = 2131230896;
        public static final int auth_google_play_services_client_facebook_display_name = 2131230910;
        public static final int auth_google_play_services_client_google_display_name = 2131230911;
        public static final int common_android_wear_notification_needs_update_text = 2131230736;
        public static final int common_android_wear_update_text = 2131230737;
        public static final int common_android_wear_update_title = 2131230738;
        public static final int common_google_play_services_api_unavailable_text = 2131230739;
        public static final int common_google_play_services_enable_button = 2131230740;
        public static final int common_google_play_services_enable_text = 2131230741;
        public static final int common_google_play_services_enable_title = 2131230742;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131230743;
        public static final int common_google_play_services_install_button = 2131230744;
        public static final int common_google_play_services_install_text_phone = 2131230745;
        public static final int common_google_play_services_install_text_tablet = 2131230746;
        public static final int common_google_play_services_install_title = 2131230747;
        public static final int common_google_play_services_invalid_account_text = 2131230748;
        public static final int common_google_play_services_invalid_account_title = 2131230749;
        public static final int common_google_play_services_needs_enabling_title = 2131230750;
        public static final int common_google_play_services_network_error_text = 2131230751;
        public static final int common_google_play_services_network_error_title = 2131230752;
        public static final int common_google_play_services_notification_needs_update_title = 2131230753;
        public static final int common_google_play_services_notification_ticker = 2131230754;
        public static final int common_google_play_services_sign_in_failed_text = 2131230755;
        public static final int common_google_play_services_sign_in_failed_title = 2131230756;
        public static final int common_google_play_services_unknown_issue = 2131230757;
        public static final int common_google_play_services_unsupported_text = 2131230758;
        public static final int common_google_play_services_unsupported_title = 2131230759;
        public static final int common_google_play_services_update_button = 2131230760;
        public static final int common_google_play_services_update_text = 2131230761;
        public static final int common_google_play_services_update_title = 2131230762;
        public static final int common_google_play_services_updating_text = 2131230763;
        public static final int common_google_play_services_updating_title = 2131230764;
        public static final int common_open_on_phone = 2131230765;
        public static final int common_signin_button_text = 2131230935;
        public static final int common_signin_button_text_long = 2131230936;
        public static final int create_calendar_message = 2131230940;
        public static final int create_calendar_title = 2131230941;
        public static final int decline = 2131230942;
        public static final int store_picture_message = 2131231171;
        public static final int store_picture_title = 2131231172;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = {R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.liteMode, R.attr.uiCompass, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop, R.attr.uiMapToolbar, R.attr.ambientEnabled};
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131623939;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837595;
        public static final int common_ic_googleplayservices = 2130837596;
        public static final int common_signin_btn_icon_dark = 2130837597;
        public static final int common_signin_btn_icon_disabled_dark = 2130837598;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837599;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837600;
        public static final int common_signin_btn_icon_disabled_light = 2130837601;
        public static final int common_signin_btn_icon_focus_dark = 2130837602;
        public static final int common_signin_btn_icon_focus_light = 2130837603;
        public static final int common_signin_btn_icon_light = 2130837604;
        public static final int common_signin_btn_icon_normal_dark = 2130837605;
        public static final int common_signin_btn_icon_normal_light = 2130837606;
        public static final int common_signin_btn_icon_pressed_dark = 2130837607;
        public static final int common_signin_btn_icon_pressed_light = 2130837608;
        public static final int common_signin_btn_text_dark = 2130837609;
        public static final int common_signin_btn_text_disabled_dark = 2130837610;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837611;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837612;
        public static final int common_signin_btn_text_disabled_light = 2130837613;
        public static final int common_signin_btn_text_focus_dark = 2130837614;
        public static final int common_signin_btn_text_focus_light = 2130837615;
        public static final int common_signin_btn_text_light = 2130837616;
        public static final int common_signin_btn_text_normal_dark = 2130837617;
        public static final int common_signin_btn_text_normal_light = 2130837618;
        public static final int common_signin_btn_text_pressed_dark = 2130837619;
        public static final int common_signin_btn_text_pressed_light = 2130837620;
        public static final int powered_by_google_dark = 2130837740;
        public static final int powered_by_google_light = 2130837741;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131165186;
    }
}
