package androidx.recyclerview;

/** Android library module resources. */
public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 2130903481;
        public static int fastScrollHorizontalThumbDrawable = 2130903482;
        public static int fastScrollHorizontalTrackDrawable = 2130903483;
        public static int fastScrollVerticalThumbDrawable = 2130903484;
        public static int fastScrollVerticalTrackDrawable = 2130903485;
        public static int layoutManager = 2130903629;
        public static int recyclerViewStyle = 2130903901;
        public static int reverseLayout = 2130903907;
        public static int spanCount = 2130903961;
        public static int stackFromEnd = 2130903967;
        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131099792;
        public static int fastscroll_margin = 2131099793;
        public static int fastscroll_minimum_range = 2131099794;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131099802;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131099803;
        public static int item_touch_helper_swipe_escape_velocity = 2131099804;
        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131230955;
        private id() {
        }
    }

    public static final class styleable {
        public static int[] RecyclerView =
                new int[] {
                        0x010100c4, 0x010100eb, 0x010100f1, 0x7f0301b9,
                        0x7f0301ba, 0x7f0301bb, 0x7f0301bc, 0x7f0301bd,
                        0x7f03024d, 0x7f030363, 0x7f030399, 0x7f03039f,
                };
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        private styleable() {
        }
    }
}
