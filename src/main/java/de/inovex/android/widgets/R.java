package de.inovex.android.widgets;

public final class R {
    public static final class attr {
        public static final int animate_alpha = 0x7f0100ef;
        public static final int overscroll_animation_duration = 0x7f0100ee;
        public static final int overscroll_rotation = 0x7f0100ea;
        public static final int overscroll_translation = 0x7f0100eb;
        public static final int swipe_rotation = 0x7f0100ec;
        public static final int swipe_translation = 0x7f0100ed;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f0200c4;
        public static final int page_background = 0x7f020102;
    }
    public static final class string {
        public static final int app_name = 0x7f0c0032;
        public static final int hello = 0x7f0c00b0;
        public static final int page_text = 0x7f0c00b1;
    }
    public static final class styleable {
        public static final int[] ViewPager3D = { 0x7f0100ea, 0x7f0100eb, 0x7f0100ec, 0x7f0100ed, 0x7f0100ee, 0x7f0100ef };
        public static final int ViewPager3D_animate_alpha = 5;
        public static final int ViewPager3D_overscroll_animation_duration = 4;
        public static final int ViewPager3D_overscroll_rotation = 0;
        public static final int ViewPager3D_overscroll_translation = 1;
        public static final int ViewPager3D_swipe_rotation = 2;
        public static final int ViewPager3D_swipe_translation = 3;
    }
}
