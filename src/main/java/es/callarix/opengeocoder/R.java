package es.callarix.opengeocoder;

public final class R {
    public static final class string {
        public static final int app_name=0x7f08002f;
        public static final int hello=0x7f08016b;
    }
    public static final class layout {
        public static final int main=0x7f040030;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200a0;
    }
}
