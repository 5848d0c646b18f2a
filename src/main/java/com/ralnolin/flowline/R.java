package com.ralnolin.flowline;

public final class R {
    private R() {}

    public static final class string {
        public static int asset_statements = 2131623967;
        public static int app_name = 2131623966;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {}
    }
}
