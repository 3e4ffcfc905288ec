package com.sysatra.feature.common;

public final class R {
    private R() {}

    public static final class string {
        public static int cancel = 0x7f1105da;
        public static int library_feature_guide_not_now = 0x7f110761;
        public static int common_cancel = 2131821640;
        public static int common_confirm = 2131821641;
        public static int common_ok = 2131821657;
        public static int common_retry = 2131821659;
        public static int library_access_photo_location = 2131822131;
        public static int library_analysis_incomplete_results = 2131822132;
        public static int library_capability_analyzing_photos = 2131822133;
        public static int library_capability_available_now = 2131822134;
        public static int library_capability_background_compact = 2131822135;
        public static int library_capability_background_only = 2131822136;
        public static int library_capability_banner_counts = 2131822137;
        public static int library_capability_banner_counts_compact = 2131822138;
        public static int library_capability_banner_incremental = 2131822139;
        public static int library_capability_banner_paused = 2131822140;
        public static int library_capability_banner_paused_compact = 2131822141;
        public static int library_capability_banner_resume_tail = 2131822142;
        public static int library_capability_banner_status = 2131822143;
        public static int library_capability_basic_organizing_complete = 2131822144;
        public static int library_capability_basic_organizing_hint = 2131822145;
        public static int library_capability_basic_organizing_lock = 2131822146;
        public static int library_capability_basic_organizing_progress = 2131822147;
        public static int library_capability_basic_organizing_title = 2131822148;
        public static int library_capability_checking = 2131822149;
        public static int library_capability_cities_matched = 2131822150;
        public static int library_capability_cities_matched_partial = 2131822151;
        public static int library_capability_cities_progress = 2131822152;
        public static int library_capability_cities_purpose = 2131822153;
        public static int library_capability_classification = 2131822154;
        public static int library_capability_content_progress = 2131822155;
        public static int library_capability_content_purpose = 2131822156;
        public static int library_capability_details = 2131822157;
        public static int library_capability_feature_choice_next = 2131822158;
        public static int library_capability_feature_choice_prompt = 2131822159;
        public static int library_capability_finalizing = 2131822160;
        public static int library_capability_geocode_throttled = 2131822161;
        public static int library_capability_matching_cities = 2131822162;
        public static int library_capability_partial_hint = 2131822163;
        public static int library_capability_paused = 2131822164;
        public static int library_capability_people = 2131822165;
        public static int library_capability_people_checked = 2131822166;
        public static int library_capability_people_progress = 2131822167;
        public static int library_capability_people_purpose = 2131822168;
        public static int library_capability_people_short = 2131822169;
        public static int library_capability_place_inference = 2131822170;
        public static int library_capability_places = 2131822171;
        public static int library_capability_places_compact = 2131822172;
        public static int library_capability_places_finalizing = 2131822173;
        public static int library_capability_preparing_people_model = 2131822174;
        public static int library_capability_preparing_search_model = 2131822175;
        public static int library_capability_reading_locations = 2131822176;
        public static int library_capability_reading_progress = 2131822177;
        public static int library_capability_reading_purpose = 2131822178;
        public static int library_capability_ready = 2131822179;
        public static int library_capability_resolving_cities = 2131822180;
        public static int library_capability_search_index = 2131822181;
        public static int library_capability_semantic = 2131822182;
        public static int library_capability_semantic_analyzed = 2131822183;
        public static int library_capability_semantic_progress = 2131822184;
        public static int library_capability_semantic_purpose = 2131822185;
        public static int library_capability_similar_photos = 2131822186;
        public static int library_capability_task_complete = 2131822187;
        public static int library_capability_timeline_photos_count = 2131822188;
        public static int library_capability_turbo_classification_count = 2131822189;
        public static int library_capability_turbo_location_count = 2131822190;
        public static int library_capability_unnamed_places_review = 2131822191;
        public static int library_capability_unrecognized = 2131822192;
        public static int library_capability_waiting = 2131822193;
        public static int library_capability_waiting_dependency = 2131822194;
        public static int library_capability_waiting_for_search = 2131822195;
        public static int library_capability_waiting_model_load = 2131822196;
        public static int library_capability_waiting_resume = 2131822197;
        public static int library_capability_working = 2131822198;
        public static int library_feature_guide_close = 2131822199;
        public static int library_feature_guide_matches = 2131822200;
        public static int library_feature_guide_person_example = 2131822201;
        public static int library_feature_guide_photos_title = 2131822202;
        public static int library_feature_guide_prepare_people = 2131822203;
        public static int library_feature_guide_prepare_photos = 2131822204;
        public static int library_feature_guide_preview = 2131822205;
        public static int library_feature_guide_search_query = 2131822206;
        public static int library_model_ready_with_size = 2131822257;
        public static int library_organizing_result_duplicates = 2131822258;
        public static int library_organizing_result_memoir = 2131822259;
        public static int library_organizing_result_people = 2131822260;
        public static int library_organizing_result_search = 2131822261;
        public static int library_organizing_result_wishlist = 2131822262;
        public static int library_organizing_result_wishlist_matched = 2131822263;
        public static int library_organizing_results_body = 2131822264;
        public static int library_organizing_results_open = 2131822265;
        public static int library_organizing_results_ready_count = 2131822266;
        public static int library_organizing_results_title = 2131822267;
        public static int library_organizing_results_viewed = 2131822268;
        public static int library_organizing_results_waiting = 2131822269;
        public static int library_scan_banner_priority_primary = 2131822274;
        public static int library_scan_banner_priority_secondary = 2131822275;
        public static int library_scan_cities_remaining = 2131822276;
        public static int library_scan_continue_background = 2131822277;
        public static int library_scan_continue_background_body = 2131822278;
        public static int library_scan_status_feature_section = 2131822304;
        public static int library_scan_status_place_section = 2131822307;
        public static int library_scenes_auto_off = 2131822319;
        public static int library_scenes_auto_on = 2131822320;
        public static int library_scenes_automatic_settings = 2131822321;
        public static int library_scenes_disable_people = 2131822322;
        public static int library_scenes_disable_photos = 2131822323;
        public static int library_scenes_enable_people = 2131822324;
        public static int library_scenes_enable_photos = 2131822325;
        public static int library_scenes_hint = 2131822326;
        public static int library_scenes_not_now = 2131822327;
        public static int library_scenes_offer_next = 2131822328;
        public static int library_scenes_people = 2131822329;
        public static int library_scenes_photo = 2131822330;
        public static int library_scenes_priority_setting = 2131822331;
        public static int library_scenes_search_status = 2131822332;
        public static int library_scenes_skip_initial = 2131822333;
        public static int library_scenes_start_next = 2131822334;
        public static int library_search_auto_analysis_off = 2131822335;
        public static int model_resource_corrupt = 2131822964;
        public static int model_resource_downloading = 2131822965;
        public static int model_resource_preparing = 2131822966;
        public static int model_resource_retry = 2131822967;
        public static int model_resource_space = 2131822968;
        public static int model_resource_unavailable = 2131822969;
        public static int model_resource_untrusted = 2131822970;
        public static int model_resource_waiting_to_retry = 2131822971;
        public static int photo_grid_cd_selected = 2131823197;
        public static int photo_grid_cd_unselected = 2131823198;
        public static int photo_grid_deselect_all = 2131823199;
        public static int photo_grid_select_all = 2131823200;
        public static int photo_grid_selection_empty_hint = 2131823201;
        public static int scan_banner_analyzing = 2131823431;
        public static int scan_banner_pause = 2131823432;
        public static int scan_banner_resume = 2131823433;
        public static int scan_banner_tap_resume = 2131823434;

        private string() {}
    }

    public static final class plurals {
        public static int photo_grid_select_all_count = 2131689477;
        public static int photo_grid_selection_title = 2131689478;
        public static int photo_grid_selection_title_all = 2131689479;

        private plurals() {}
    }

    public static final class raw {
        public static int digicert_ee_dv_g2 = 2131755008;

        private raw() {}
    }

}
