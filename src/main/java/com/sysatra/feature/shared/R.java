package com.sysatra.feature.shared;

public final class R {
  private R() {
  }

  public static final class string {
        public static int common_cancel = 0x7f110448;
        public static int shared_list_header = 0x7f110bef;
        public static int shared_list_retry = 0x7f110bf0;
        public static int shared_original_request_maybe_later = 0x7f110bf4;
    public static int album_unseen_filter_subtitle = 2131820805;

    public static int shared_album_fallback_title = 2131823437;

    public static int shared_album_missing = 2131823438;

    public static int shared_back = 2131823439;

    public static int shared_detail_inbox = 2131823440;

    public static int shared_detail_invite = 2131823441;

    public static int shared_detail_leave = 2131823442;

    public static int shared_detail_members = 2131823443;

    public static int shared_detail_new_badge = 2131823444;

    public static int shared_detail_request_count = 2131823445;

    public static int shared_detail_settings = 2131823446;

    public static int shared_detail_view_all = 2131823447;

    public static int shared_family_print_body = 2131823448;

    public static int shared_family_print_cta = 2131823449;

    public static int shared_family_print_request = 2131823450;

    public static int shared_family_print_title = 2131823451;

    public static int shared_gate_body = 2131823452;

    public static int shared_gate_cta = 2131823453;

    public static int shared_gate_notice = 2131823454;

    public static int shared_gate_subtitle = 2131823455;

    public static int shared_gate_title = 2131823456;

    public static int shared_list_empty_body = 2131823457;

    public static int shared_list_empty_title = 2131823458;

    public static int shared_list_inbox_entry = 2131823459;

    public static int shared_list_meta = 2131823460;

    public static int shared_list_meta_unseen_suffix = 2131823461;

    public static int shared_list_section_mine = 2131823462;

    public static int shared_list_title = 2131823463;

    public static int shared_load_failed = 2131823464;

    public static int shared_media_load_rate_limited = 2131823465;

    public static int shared_more = 2131823466;

    public static int shared_new_photos_banner_title = 2131823467;

    public static int shared_new_photos_empty = 2131823468;

    public static int shared_new_photos_filter_meta = 2131823469;

    public static int shared_new_photos_filter_title = 2131823470;

    public static int shared_original_album_preview_multi = 2131823471;

    public static int shared_original_album_preview_person_line = 2131823472;

    public static int shared_original_album_preview_title = 2131823473;

    public static int shared_original_album_skip_downloaded = 2131823474;

    public static int shared_original_album_skip_inflight = 2131823475;

    public static int shared_original_album_skip_saved = 2131823476;

    public static int shared_original_downloading_toast = 2131823477;

    public static int shared_original_export_resume_toast = 2131823478;

    public static int shared_original_global_save_notice = 2131823479;

    public static int shared_original_inbox_cleanup = 2131823480;

    public static int shared_original_inbox_save_progress = 2131823481;

    public static int shared_original_inbox_status_cancelled_by_me = 2131823482;

    public static int shared_original_inbox_status_cancelled_by_other = 2131823483;

    public static int shared_original_inbox_status_expired_hint = 2131823484;

    public static int shared_original_inbox_status_expires_in = 2131823485;

    public static int shared_original_inbox_status_live_preparing = 2131823486;

    public static int shared_original_inbox_status_partial_approved_by_me = 2131823487;

    public static int shared_original_inbox_status_partial_declined = 2131823488;

    public static int shared_original_inbox_status_partial_unfulfillable = 2131823489;

    public static int shared_original_inbox_status_partial_unfulfillable_handled = 2131823490;

    public static int shared_original_inbox_status_pending_received = 2131823491;

    public static int shared_original_inbox_status_ready = 2131823492;

    public static int shared_original_inbox_status_rejected_by_me = 2131823493;

    public static int shared_original_inbox_status_rejected_by_photographer = 2131823494;

    public static int shared_original_inbox_status_revoked = 2131823495;

    public static int shared_original_inbox_status_saving = 2131823496;

    public static int shared_original_inbox_status_unfulfillable_handled_hint = 2131823497;

    public static int shared_original_inbox_status_unfulfillable_hint = 2131823498;

    public static int shared_original_inbox_status_uploading = 2131823499;

    public static int shared_original_inbox_status_uploading_handled = 2131823500;

    public static int shared_original_inbox_status_uploading_handled_partial = 2131823501;

    public static int shared_original_inbox_status_uploading_partial = 2131823502;

    public static int shared_original_inbox_title_received_album = 2131823503;

    public static int shared_original_inbox_title_received_batch = 2131823504;

    public static int shared_original_inbox_title_received_single = 2131823505;

    public static int shared_original_inbox_title_sent_album = 2131823506;

    public static int shared_original_inbox_title_sent_batch = 2131823507;

    public static int shared_original_inbox_title_sent_single = 2131823508;

    public static int shared_original_pending_label = 2131823509;

    public static int shared_original_reject_reason_busy = 2131823510;

    public static int shared_original_reject_reason_missing = 2131823511;

    public static int shared_original_reject_reason_privacy = 2131823512;

    public static int shared_original_reject_reason_title = 2131823513;

    public static int shared_original_request_action_approve = 2131823514;

    public static int shared_original_request_action_reject = 2131823515;

    public static int shared_original_request_body = 2131823516;

    public static int shared_original_request_cancel = 2131823517;

    public static int shared_original_request_cancelled_toast = 2131823518;

    public static int shared_original_request_confirm_body = 2131823519;

    public static int shared_original_request_confirm_body_multi = 2131823520;

    public static int shared_original_request_confirm_cta = 2131823521;

    public static int shared_original_request_confirm_title = 2131823522;

    public static int shared_original_request_cta = 2131823523;

    public static int shared_original_request_inbox_empty_pending = 2131823524;

    public static int shared_original_request_inbox_empty_responded = 2131823525;

    public static int shared_original_request_inbox_empty_sent = 2131823526;

    public static int shared_original_request_inbox_tab_pending = 2131823527;

    public static int shared_original_request_inbox_tab_responded = 2131823528;

    public static int shared_original_request_inbox_tab_sent = 2131823529;

    public static int shared_original_request_inbox_title = 2131823530;

    public static int shared_original_request_partial_confirm = 2131823531;

    public static int shared_original_request_partial_empty = 2131823532;

    public static int shared_original_request_partial_hint = 2131823533;

    public static int shared_original_request_partial_title = 2131823534;

    public static int shared_original_request_partial_unreadable_badge = 2131823535;

    public static int shared_original_request_partial_unreadable_hint = 2131823536;

    public static int shared_original_request_purpose_download = 2131823537;

    public static int shared_original_request_purpose_hint = 2131823538;

    public static int shared_original_request_purpose_hires = 2131823539;

    public static int shared_original_request_purpose_print = 2131823540;

    public static int shared_original_request_save_auto = 2131823541;

    public static int shared_original_request_save_manual = 2131823542;

    public static int shared_original_request_sent_toast = 2131823543;

    public static int shared_original_request_sent_toast_multi = 2131823544;

    public static int shared_original_request_sent_toast_partial = 2131823545;

    public static int shared_original_request_title_count = 2131823546;

    public static int shared_original_request_unfulfillable_sent = 2131823547;

    public static int shared_original_retry_cta = 2131823548;

    public static int shared_original_save_cache_only = 2131823549;

    public static int shared_original_save_consent_auto_save = 2131823550;

    public static int shared_original_save_consent_body = 2131823551;

    public static int shared_original_save_consent_cache_only = 2131823552;

    public static int shared_original_save_consent_nav = 2131823553;

    public static int shared_original_save_consent_once = 2131823554;

    public static int shared_original_save_consent_remember = 2131823555;

    public static int shared_original_save_consent_save = 2131823556;

    public static int shared_original_save_consent_title = 2131823557;

    public static int shared_original_save_failed = 2131823558;

    public static int shared_original_save_partial = 2131823559;

    public static int shared_original_save_rate_limited = 2131823560;

    public static int shared_original_save_rate_limited_partial = 2131823561;

    public static int shared_original_save_success = 2131823562;

    public static int shared_original_save_to_photos_label = 2131823563;

    public static int shared_original_saved_label = 2131823564;

    public static int shared_original_upload_failed_encrypt = 2131823565;

    public static int shared_original_upload_failed_missing_local = 2131823566;

    public static int shared_original_upload_failed_network = 2131823567;

    public static int shared_original_upload_retry = 2131823568;

    public static int shared_original_upload_retry_started = 2131823569;

    public static int shared_photo_status_expired = 2131823570;

    public static int shared_photo_status_ready = 2131823571;

    public static int shared_photo_status_requesting = 2131823572;

    public static int shared_photo_status_share_only = 2131823573;

    public static int shared_photo_status_unfulfillable = 2131823574;

    private string() {
    }
  }
}
