package dev.pantry;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0f0000;
        public static int forma_autofill_service = 0x7f0f0001;
    }

    public static final class layout {
        private layout() {
        }

        public static int forma_autofill_item = 0x7f0b001d;
    }

    public static final class id {
        private id() {
        }

        public static int forma_autofill_label = 0x7f080057;
        public static int forma_autofill_detail = 0x7f080055;
        public static int forma_autofill_icon = 0x7f080056;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0d0005;
    }

}
