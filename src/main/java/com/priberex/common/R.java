package com.priberex.common;

public final class R {
    public static final class attr {
        public static final int layoutManager = 0x7f010126;
        public static final int reverseLayout = 0x7f010128;
        public static final int spanCount = 0x7f010127;
        public static final int stackFromEnd = 0x7f010129;
    }
    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f09010d;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f09010e;
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f09010f;
    }
    public static final class id {
        public static final int item_touch_helper_previous_elevation = 0x7f0f0005;
    }
    public static final class string {
        public static final int app_edit_tag = 0x7f0802fa;
        public static final int app_name = 0x7f080076;
        public static final int copyright = 0x7f080308;
    }
    public static final class styleable {
        public static final int[] RecyclerView = {
            0x010100c4, 0x010100f1, 0x7f010126, 0x7f010127,
            0x7f010128, 0x7f010129
        };
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_stackFromEnd = 5;
    }
}
