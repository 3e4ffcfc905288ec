package com.sysatra.feature.mosaic;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static int mosaic_album_empty = 2131822972;

        public static int mosaic_album_not_ready = 2131822973;

        public static int mosaic_cancel = 2131822974;

        public static int mosaic_close = 2131822975;

        public static int mosaic_degrade_full_unavailable = 2131822976;

        public static int mosaic_degrade_pool_below = 2131822977;

        public static int mosaic_entry_action = 2131822978;

        public static int mosaic_expand_album = 2131822979;

        public static int mosaic_expand_continue = 2131822980;

        public static int mosaic_expand_selection = 2131822981;

        public static int mosaic_expand_title = 2131822982;

        public static int mosaic_fallback_heart_banner = 2131822983;

        public static int mosaic_fallback_text_banner = 2131822984;

        public static int mosaic_glyph_apply = 2131822985;

        public static int mosaic_glyph_hint = 2131822986;

        public static int mosaic_glyph_limit = 2131822987;

        public static int mosaic_glyph_placeholder = 2131822988;

        public static int mosaic_got_it = 2131822989;

        public static int mosaic_loading = 2131822990;

        public static int mosaic_mode_curation = 2131822991;

        public static int mosaic_mode_full = 2131822992;

        public static int mosaic_need_nine_selected = 2131822993;

        public static int mosaic_preview_empty = 2131822994;

        public static int mosaic_replace = 2131822995;

        public static int mosaic_save = 2131822996;

        public static int mosaic_save_failed = 2131822997;

        public static int mosaic_saved = 2131822998;

        public static int mosaic_selection_unavailable = 2131822999;

        public static int mosaic_shape_heart = 2131823000;

        public static int mosaic_shape_text = 2131823001;

        public static int mosaic_share = 2131823002;

        public static int mosaic_share_chooser = 2131823003;

        public static int mosaic_sheet_title = 2131823004;
    }
}
