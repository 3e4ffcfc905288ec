package com.sysatra.feature.widget;

public final class R {
    private R() {}

    public static final class layout {
        public static int widget_feed_loading = 2131559636;
        public static int widget_feed_preview = 2131559637;

        private layout() {}
    }

    public static final class string {
        public static int widget_feed_configure_confirm = 2131824696;
        public static int widget_feed_configure_empty = 2131824697;
        public static int widget_feed_configure_subtitle = 2131824698;
        public static int widget_feed_configure_title = 2131824699;
        public static int widget_feed_description = 2131824700;
        public static int widget_feed_empty = 2131824701;
        public static int widget_feed_name = 2131824702;
        public static int widget_feed_page_newer = 2131824703;
        public static int widget_feed_page_older = 2131824704;

        private string() {}
    }

    public static final class style {
        public static int Theme_SysaTra_WidgetConfigure = 2131886422;

        private style() {}
    }

    public static final class xml {
        public static int sysatra_feed_widget_info = 2132017155;

        private xml() {}
    }
}
