package com.obrelin.imageslider;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020012;
    }
    public static final class id {
        public static final int action_settings=0x7f0c0044;
        public static final int imageView=0x7f0c0029;
        public static final int pager=0x7f0c003d;
		public static final int exitTutorial=0x7f0c003f;
		public static final int exitTutorialSection=0x7f0c003e;
    }
    public static final class layout {
        public static final int image_detail_fragment=0x7f03000b;
		public static final int userguide_layout=0x7f030013;
    }
    public static final class menu {
        public static final int main=0x7f0b0001;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int hello_world=0x7f070002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
