package com.zenbetra.augmented_reality;

public final class R {

    public static final class id {
        public static final int linearLayout1 = 2131558856;
    }

    public static final class layout {
        public static final int main = 2130968624;
    }

    public static final class string {
        public static final int app_name = 2131230767;
    }

    public static final class drawable {
        public static final int buzz = 2130837560;
        public static final int icon = 2130837665;
        public static final int twitter = 2130837803;
        public static final int wikipedia = 2130837822;
    }
}
