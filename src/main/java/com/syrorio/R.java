package com.syrorio;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_refresh = 0x7f07005f;
        public static int ic_stat_syrorio = 0x7f070061;
        public static int rn_edit_text_material = 0x7f070073;
        public static int widget_bg = 0x7f070077;
        public static int widget_cell_bg = 0x7f070078;
        public static int widget_preview = 0x7f070079;

        private drawable() {}
    }

    public static final class id {
        public static int label0 = 0x7f08008b;
        public static int label1 = 0x7f08008c;
        public static int label2 = 0x7f08008d;
        public static int label3 = 0x7f08008e;
        public static int label4 = 0x7f08008f;
        public static int label5 = 0x7f080090;
        public static int refresh = 0x7f0800ac;
        public static int row0 = 0x7f0800ba;
        public static int row1 = 0x7f0800bb;
        public static int row2 = 0x7f0800bc;
        public static int slot0 = 0x7f0800d2;
        public static int slot1 = 0x7f0800d3;
        public static int slot2 = 0x7f0800d4;
        public static int slot3 = 0x7f0800d5;
        public static int slot4 = 0x7f0800d6;
        public static int slot5 = 0x7f0800d7;
        public static int updated = 0x7f0800ff;
        public static int value0 = 0x7f080102;
        public static int value1 = 0x7f080103;
        public static int value2 = 0x7f080104;
        public static int value3 = 0x7f080105;
        public static int value4 = 0x7f080106;
        public static int value5 = 0x7f080107;
        public static int widget_root = 0x7f080110;

        private id() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f090004;

        private integer() {}
    }

    public static final class layout {
        public static int widget_metrics = 0x7f0b0031;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001d;
        public static int react_native_dev_server_ip = 0x7f0d0054;
        public static int widget_description = 0x7f0d0065;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0007;

        private style() {}
    }

    public static final class xml {
        public static int metrics_widget_info = 0x7f100000;
        public static int update_paths = 0x7f100002;

        private xml() {}
    }
}
