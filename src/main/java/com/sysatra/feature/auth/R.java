package com.sysatra.feature.auth;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }
        public static int auth_lifetime_32gb = 0x7f1105d2;

        public static int auth_account_has_family = 2131821462;
        public static int auth_bind_and_login = 2131821463;
        public static int auth_bind_phone_title = 2131821464;
        public static int auth_cancel = 2131821465;
        public static int auth_code_label = 2131821466;
        public static int auth_code_sent_to = 2131821467;
        public static int auth_done = 2131821468;
        public static int auth_error_invalid_sms = 2131821469;
        public static int auth_error_operation_failed = 2131821470;
        public static int auth_error_request_failed = 2131821471;
        public static int auth_error_wechat_already_bound = 2131821472;
        public static int auth_error_wechat_auth_failed = 2131821473;
        public static int auth_error_wechat_cancelled = 2131821474;
        public static int auth_error_wechat_not_configured = 2131821475;
        public static int auth_error_wechat_not_installed = 2131821476;
        public static int auth_error_wechat_server_unconfigured = 2131821477;
        public static int auth_error_wechat_session_expired = 2131821478;
        public static int auth_existing_account = 2131821479;
        public static int auth_found_account = 2131821480;
        public static int auth_from_wechat = 2131821481;
        public static int auth_get_code = 2131821482;
        public static int auth_invalid_phone = 2131821483;
        public static int auth_legal_and = 2131821484;
        public static int auth_legal_prefix = 2131821485;
        public static int auth_legal_privacy = 2131821486;
        public static int auth_legal_terms = 2131821487;
        public static int auth_local_ai_badge = 2131821488;
        public static int auth_logging_in = 2131821489;
        public static int auth_login_failed = 2131821490;
        public static int auth_merge_question = 2131821491;
        public static int auth_new_account_independent = 2131821492;
        public static int auth_phone_label = 2131821493;
        public static int auth_phone_login = 2131821494;
        public static int auth_phone_placeholder = 2131821495;
        public static int auth_privacy_continue = 2131821496;
        public static int auth_privacy_intro = 2131821497;
        public static int auth_privacy_promise1_body = 2131821498;
        public static int auth_privacy_promise1_title = 2131821499;
        public static int auth_privacy_promise2_body = 2131821500;
        public static int auth_privacy_promise2_title = 2131821501;
        public static int auth_privacy_promise3_body = 2131821502;
        public static int auth_privacy_promise3_title = 2131821503;
        public static int auth_privacy_title = 2131821504;
        public static int auth_resend_code = 2131821505;
        public static int auth_resend_code_again = 2131821506;
        public static int auth_resend_countdown = 2131821507;
        public static int auth_retry = 2131821508;
        public static int auth_send_failed = 2131821509;
        public static int auth_sending = 2131821510;
        public static int auth_skip_bind_new = 2131821511;
        public static int auth_tagline = 2131821512;
        public static int auth_unregistered_hint = 2131821513;
        public static int auth_wechat_authorizing = 2131821514;
        public static int auth_wechat_bind_phone_hint = 2131821515;
        public static int auth_wechat_binding = 2131821516;
        public static int auth_wechat_login = 2131821517;
        public static int auth_wechat_login_failed = 2131821518;
        public static int auth_wechat_mark = 2131821519;
        public static int auth_wechat_user_fallback = 2131821520;
    }
}
