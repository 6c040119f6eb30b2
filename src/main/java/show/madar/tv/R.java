package show.madar.tv;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int icon = 2131034193;
        public static int tv_banner = 2131034206;
    }
}
