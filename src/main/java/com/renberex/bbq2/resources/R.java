package com.renberex.bbq2.resources;

public final class R {
    public static final class xml {
        public static final int file_paths = 2131492865;

        private xml() {}
    }

    private R() {}
}
