package io.github.garlanex.openbf2;

/** Resource ids used by the app. */
public final class R
{
    private R() {}

    public static final class string
    {
        private string() {}
        public static int app_name = 0x7f020000;
    }

    public static final class drawable
    {
        private drawable() {}
        public static int ic_launcher = 0x7f010000;
    }
}
