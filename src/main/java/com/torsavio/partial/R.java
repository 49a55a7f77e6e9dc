package com.torsavio.partial;

/**
 * R class
 */
public final class R {
    private R() {

    }

    /**
     * raw resource
     */
    public static final class raw {
        private raw() {

        }

        /**
         * init
         */
        public static final int init = 0x7f0e0001;
    }

    /**
     * xml resource
     */
    public static final class xml {
        private xml() {

        }

        /**
         * device_filter.xml
         */
        public static final int device_filter = 0x7f120001;
    }

    /**
     * string resource
     */
    public static final class string {
        private string() {

        }

        /**
         * app name string
         */
        public static final int app_name = 0x7f0f003e;
    }
}
