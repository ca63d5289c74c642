package com.jaltatix.pakl;

public final class R {
    private R() {}

    public static final class bool {
        public static int light_status_bar = 2130968581;

        private bool() {}
    }

    public static final class color {
        public static int attention = 2131034141;

        public static int attention_soft = 2131034142;

        public static int bg = 2131034147;

        public static int brand = 2131034148;

        public static int brand_ink = 2131034149;

        public static int brand_strong = 2131034150;

        public static int ink = 2131034171;

        public static int ink_2 = 2131034172;

        public static int kraft = 2131034173;

        public static int kraftDeep = 2131034174;

        public static int kraftSoft = 2131034175;

        public static int line = 2131034176;

        public static int muted = 2131034189;

        public static int on_attention = 2131034192;

        public static int on_attention_soft = 2131034193;

        public static int on_brand = 2131034194;

        public static int on_ready = 2131034195;

        public static int on_ready_soft = 2131034196;

        public static int on_transit_soft = 2131034197;

        public static int paper = 2131034198;

        public static int pickup = 2131034199;

        public static int ready = 2131034208;

        public static int ready_soft = 2131034209;

        public static int surface = 2131034216;

        public static int surface_2 = 2131034217;

        public static int transit_soft = 2131034226;

        public static int widget_bg = 2131034227;

        public static int widget_row = 2131034228;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 2131165277;

        public static int ic_refresh = 2131165278;

        public static int ic_stat_parcel = 2131165279;

        public static int pin_bg = 2131165293;

        public static int row_bg = 2131165294;

        public static int tile_app_quiet = 2131165296;

        public static int tile_app_ready = 2131165297;

        public static int tile_app_transit = 2131165298;

        public static int tile_idle = 2131165299;

        public static int tile_pickup = 2131165300;

        public static int tile_pickup_sm = 2131165301;

        public static int tile_transit = 2131165302;

        public static int tile_transit_sm = 2131165303;

        public static int when_bg = 2131165306;

        public static int widget_bg = 2131165307;

        private drawable() {}
    }

    public static final class font {
        public static int geist = 2131230720;

        public static int geist_medium = 2131230721;

        public static int geist_mono_medium = 2131230722;

        public static int geist_regular = 2131230723;

        public static int geist_semibold = 2131230724;

        private font() {}
    }

    public static final class id {
        public static int btnBattery = 2131296321;

        public static int btnListener = 2131296322;

        public static int btnNotifPerm = 2131296323;

        public static int btnOpen = 2131296324;

        public static int btnRefresh = 2131296325;

        public static int btnSaveToken = 2131296326;

        public static int detail = 2131296339;

        public static int lWaiting = 2131296359;

        public static int label = 2131296360;

        public static int more = 2131296367;

        public static int nTransit = 2131296369;

        public static int nWaiting = 2131296370;

        public static int okBattery = 2131296378;

        public static int okConnected = 2131296379;

        public static int okListener = 2131296380;

        public static int okNotif = 2131296381;

        public static int pin = 2131296384;

        public static int place = 2131296385;

        public static int root = 2131296392;

        public static int rows = 2131296393;

        public static int statusLine = 2131296419;

        public static int swDismiss = 2131296422;

        public static int tileWaiting = 2131296441;

        public static int tokenInput = 2131296446;

        public static int tokenRow = 2131296447;

        public static int version = 2131296454;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        public static int widget_counts = 2131492906;

        public static int widget_counts_slim = 2131492907;

        public static int widget_pakl = 2131492908;

        public static int widget_row = 2131492909;

        public static int widget_waiting = 2131492910;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;

        public static int listener_label = 2131623972;

        public static int widget_counts_desc = 2131623975;

        public static int widget_counts_label = 2131623976;

        public static int widget_desc = 2131623977;

        public static int widget_label = 2131623978;

        public static int widget_waiting_desc = 2131623979;

        public static int widget_waiting_label = 2131623980;

        private string() {}
    }

    public static final class style {
        public static int Check = 2131689633;

        public static int Primary = 2131689644;

        public static int Row = 2131689645;

        public static int RowButton = 2131689646;

        public static int RowText = 2131689647;

        public static int Secondary = 2131689665;

        public static int Section = 2131689666;

        public static int Theme_Pakl = 2131689745;

        public static int Tile = 2131689755;

        public static int TileLabel = 2131689756;

        public static int TileNum = 2131689757;

        private style() {}
    }

    public static final class xml {
        public static int pakl_counts_info = 2131820544;

        public static int pakl_waiting_info = 2131820545;

        public static int pakl_widget_info = 2131820546;

        private xml() {}
    }
}
