package org.cynovik.sketched;

public final class R {
    public static final class array {
        public static final int planets_array=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int emboss_leather1=0x7f020000;
        public static final int emboss_leather1_small=0x7f020001;
        public static final int emboss_paper1=0x7f020002;
        public static final int emboss_paper1_small=0x7f020003;
        public static final int emboss_wood=0x7f020004;
        public static final int emboss_wood_small=0x7f020005;
        public static final int ic_menu_archive=0x7f020006;
        public static final int ic_menu_back=0x7f020007;
        public static final int ic_menu_camera=0x7f020008;
        public static final int ic_menu_forward=0x7f020009;
        public static final int ic_menu_help=0x7f02000a;
        public static final int ic_menu_refresh=0x7f02000b;
        public static final int ic_menu_revert=0x7f02000c;
        public static final int ic_menu_save=0x7f02000d;
        public static final int ic_menu_send=0x7f02000e;
        public static final int ic_menu_share=0x7f02000f;
        public static final int icon=0x7f020010;
        public static final int linus=0x7f020011;
        public static final int pencil_1_r=0x7f020012;
        public static final int pencil_2_r=0x7f020013;
        public static final int pencil_3_r=0x7f020014;
        public static final int pencil_4_r=0x7f020015;
    }
    public static final class id {
        public static final int backButton=0x7f080005;
        public static final int button1=0x7f080002;
        public static final int filter=0x7f080003;
        public static final int forwardButton=0x7f080004;
        public static final int options=0x7f080001;
        public static final int relativeLayout1=0x7f080000;
        public static final int share=0x7f08000d;
        public static final int capture=0x7f08000e;
        public static final int open=0x7f08000c;
        public static final int switchCamera=0x7f08000b;
        public static final int textView2=0x7f08000a;
        public static final int dummySurface=0x7f080009;
        public static final int textView1=0x7f080008;
        public static final int buttons=0x7f080007;
        public static final int content=0x7f080006;
        public static final int menu_about=0x7f08000f;
        public static final int menu_contact=0x7f080010;
        public static final int menu_share_photo=0x7f080011;
        public static final int menu_share=0x7f080012;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int sketched_menu=0x7f070000;
    }
    public static final class raw {
        public static final int credits=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
