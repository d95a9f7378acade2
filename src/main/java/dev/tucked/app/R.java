package dev.tucked.app;

public final class R {

    private R() {
    }

    public static final class style {
        public static int Theme_ToteRecall = 0x7f0e010f;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_tucked = 0x7f070072;

        private drawable() {
        }
    }

    public static final class string {
        public static int api_url = 0x7f0f0000;

        private string() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100001;

        private xml() {
        }
    }
}
