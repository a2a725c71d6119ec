package com.norsaza.notelynxpro;

public final class R {
    private R() {
    }
    public static final class color {
        private color() {
        }
        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f05027f;
        public static final int purple_500 = 0x7f050280;
        public static final int purple_700 = 0x7f050281;
        public static final int teal_200 = 0x7f05028e;
        public static final int teal_700 = 0x7f05028f;
        public static final int white = 0x7f050292;
    }
    public static final class dimen {
        private dimen() {
        }
        public static final int fab_margin = 0x7f060092;
    }
    public static final class drawable {
        private drawable() {
        }
        public static final int ic_add = 0x7f07009d;
        public static final int ic_add_sub = 0x7f07009e;
        public static final int ic_android = 0x7f07009f;
        public static final int ic_bold = 0x7f0700a1;
        public static final int ic_bookmark = 0x7f0700a2;
        public static final int ic_bracket = 0x7f0700a3;
        public static final int ic_bracket_left = 0x7f0700a4;
        public static final int ic_bullets = 0x7f0700a5;
        public static final int ic_center = 0x7f0700a6;
        public static final int ic_circle = 0x7f0700a7;
        public static final int ic_circle_s = 0x7f0700a8;
        public static final int ic_color = 0x7f0700ab;
        public static final int ic_copy = 0x7f0700ac;
        public static final int ic_cross_red = 0x7f0700ad;
        public static final int ic_cross_yellow = 0x7f0700ae;
        public static final int ic_current_black = 0x7f0700af;
        public static final int ic_current_blue = 0x7f0700b0;
        public static final int ic_current_clear = 0x7f0700b1;
        public static final int ic_current_white = 0x7f0700b2;
        public static final int ic_cut = 0x7f0700b3;
        public static final int ic_date = 0x7f0700b4;
        public static final int ic_doc = 0x7f0700b5;
        public static final int ic_down_arrow = 0x7f0700b6;
        public static final int ic_down_arrow_s = 0x7f0700b7;
        public static final int ic_dragdrop = 0x7f0700b8;
        public static final int ic_dragdrop2 = 0x7f0700b9;
        public static final int ic_edit = 0x7f0700ba;
        public static final int ic_edit_dark = 0x7f0700bb;
        public static final int ic_email = 0x7f0700bc;
        public static final int ic_fgcolor = 0x7f0700bd;
        public static final int ic_find = 0x7f0700be;
        public static final int ic_fontsize = 0x7f0700bf;
        public static final int ic_hline = 0x7f0700c0;
        public static final int ic_html = 0x7f0700c1;
        public static final int ic_hyperlink = 0x7f0700c2;
        public static final int ic_image = 0x7f0700c3;
        public static final int ic_import = 0x7f0700c4;
        public static final int ic_invisible = 0x7f0700c5;
        public static final int ic_italic = 0x7f0700c6;
        public static final int ic_menu = 0x7f0700cb;
        public static final int ic_mindmap = 0x7f0700cc;
        public static final int ic_next = 0x7f0700d1;
        public static final int ic_next_dark = 0x7f0700d2;
        public static final int ic_night = 0x7f0700d3;
        public static final int ic_plus_yellow = 0x7f0700d4;
        public static final int ic_previous = 0x7f0700d5;
        public static final int ic_previous_dark = 0x7f0700d6;
        public static final int ic_right_arrow = 0x7f0700d7;
        public static final int ic_right_arrow_s = 0x7f0700d8;
        public static final int ic_share = 0x7f0700da;
        public static final int ic_table = 0x7f0700db;
        public static final int ic_telephone = 0x7f0700dc;
        public static final int ic_tick = 0x7f0700dd;
        public static final int ic_title_background = 0x7f0700de;
        public static final int ic_tree_collapse = 0x7f0700df;
        public static final int ic_tree_expand = 0x7f0700e0;
        public static final int ic_underline = 0x7f0700e1;
        public static final int ic_up_arrow = 0x7f0700e2;
        public static final int ic_up_arrow_s = 0x7f0700e3;
        public static final int ic_web = 0x7f0700e4;
        public static final int icon = 0x7f0700e5;
    }
    public static final class id {
        private id() {
        }
        public static final int PopupListView = 0x7f080007;
        public static final int adViewMain = 0x7f080044;
        public static final int adViewNote = 0x7f080045;
        public static final int adViewTree = 0x7f080046;
        public static final int app_title = 0x7f080260;
        public static final int btn100 = 0x7f080063;
        public static final int btn125 = 0x7f080064;
        public static final int btn150 = 0x7f080065;
        public static final int btn200 = 0x7f080066;
        public static final int btn33 = 0x7f080067;
        public static final int btn50 = 0x7f080068;
        public static final int btn75 = 0x7f080069;
        public static final int btnCancel = 0x7f08006a;
        public static final int btnCancelEdit = 0x7f08006b;
        public static final int btnCopyAll = 0x7f08006c;
        public static final int btnDateCancel = 0x7f08006d;
        public static final int btnDateOK = 0x7f08006e;
        public static final int btnDisEdit = 0x7f08006f;
        public static final int btnDisNext = 0x7f080070;
        public static final int btnDisPrev = 0x7f080071;
        public static final int btnOk = 0x7f080072;
        public static final int btnPasteSelect = 0x7f080073;
        public static final int btnPurge = 0x7f080074;
        public static final int btnRecover = 0x7f080075;
        public static final int btnRepeatEdit = 0x7f080076;
        public static final int catalogLinearLayout = 0x7f080079;
        public static final int cbDeleteXML = 0x7f08007a;
        public static final int cbIndents = 0x7f08007b;
        public static final int cbLinkTypeIcons = 0x7f08007c;
        public static final int cbNumbering = 0x7f08007d;
        public static final int cbSubList = 0x7f08007e;
        public static final int cbSubmenus = 0x7f08007f;
        public static final int cbTime = 0x7f080080;
        public static final int checkBox1 = 0x7f080088;
        public static final int checkBoxCase = 0x7f080089;
        public static final int checkBoxText = 0x7f08008a;
        public static final int checkBoxTitle = 0x7f08008b;
        public static final int checkBoxWord = 0x7f08008c;
        public static final int dateListView = 0x7f0800a4;
        public static final int dateTitle = 0x7f0800a5;
        public static final int deleteLayout = 0x7f0800ab;
        public static final int diaplay_menu = 0x7f0800b3;
        public static final int displayListview = 0x7f0800ba;
        public static final int editBlack = 0x7f0800c5;
        public static final int editBlue = 0x7f0800c6;
        public static final int editBrown = 0x7f0800c7;
        public static final int editChosenColor = 0x7f0800c8;
        public static final int editCyan = 0x7f0800c9;
        public static final int editGreen = 0x7f0800ca;
        public static final int editGrey = 0x7f0800cb;
        public static final int editLayout = 0x7f0800cc;
        public static final int editMagenta = 0x7f0800cd;
        public static final int editOrange = 0x7f0800ce;
        public static final int editPink = 0x7f0800cf;
        public static final int editRed = 0x7f0800d0;
        public static final int editSeekBlue = 0x7f0800d1;
        public static final int editSeekGreen = 0x7f0800d2;
        public static final int editSeekRed = 0x7f0800d3;
        public static final int editValueB = 0x7f0800d4;
        public static final int editValueG = 0x7f0800d5;
        public static final int editValueR = 0x7f0800d6;
        public static final int editWhite = 0x7f0800d7;
        public static final int editYellow = 0x7f0800d8;
        public static final int edit_icon = 0x7f0800d9;
        public static final int edit_menu = 0x7f0800da;
        public static final int etList = 0x7f0800e2;
        public static final int etNote = 0x7f0800e3;
        public static final int etQEdit = 0x7f0800e4;
        public static final int etTitle = 0x7f0800e5;
        public static final int findLayout = 0x7f0800ee;
        public static final int findTextInput = 0x7f0800ef;
        public static final int hsvMindmap = 0x7f080107;
        public static final int hsvOutliner = 0x7f080108;
        public static final int htmlLayout = 0x7f080109;
        public static final int ibEdit = 0x7f08010a;
        public static final int ibLink = 0x7f08010b;
        public static final int icon = 0x7f08010c;
        public static final int image = 0x7f080112;
        public static final int ivCurrent = 0x7f080119;
        public static final int ivMainSelector = 0x7f08011a;
        public static final int ivMindLinkType = 0x7f08011b;
        public static final int ivTreeIcon = 0x7f08011c;
        public static final int ivTreeIndent = 0x7f08011d;
        public static final int ivTreeLinkType = 0x7f08011e;
        public static final int label = 0x7f080121;
        public static final int level = 0x7f080261;
        public static final int linearLayout2 = 0x7f08012a;
        public static final int linearLayout5 = 0x7f08012b;
        public static final int linearLayoutMain = 0x7f08012c;
        public static final int linearLayoutPL = 0x7f08012d;
        public static final int listview = 0x7f080130;
        public static final int llCatalogDialog = 0x7f080131;
        public static final int llDisp = 0x7f080132;
        public static final int llDisplay = 0x7f080133;
        public static final int llEdit = 0x7f080134;
        public static final int llEdit2 = 0x7f080135;
        public static final int llEditBTB = 0x7f080136;
        public static final int llListDialog = 0x7f080137;
        public static final int llListItem = 0x7f080138;
        public static final int llMM = 0x7f080139;
        public static final int llMain = 0x7f08013a;
        public static final int llMainRow = 0x7f08013b;
        public static final int llMindMap = 0x7f08013c;
        public static final int llMindMapLeft = 0x7f08013d;
        public static final int llMindMapRight = 0x7f08013e;
        public static final int llMindNode = 0x7f08013f;
        public static final int llMindRow = 0x7f080140;
        public static final int llMindText = 0x7f080141;
        public static final int llPasteDialog = 0x7f080142;
        public static final int llPasteRow = 0x7f080143;
        public static final int llQEditDialog = 0x7f080144;
        public static final int llTitleBar = 0x7f080145;
        public static final int llTree1 = 0x7f080146;
        public static final int llTreeIcon = 0x7f080147;
        public static final int llTreeIndent = 0x7f080148;
        public static final int llTreeItem = 0x7f080149;
        public static final int llTreeRow = 0x7f08014a;
        public static final int llZoomBar = 0x7f08014b;
        public static final int lvLinks = 0x7f08014c;
        public static final int lvTree = 0x7f08014d;
        public static final int mainListview = 0x7f08014f;
        public static final int main_menu = 0x7f080150;
        public static final int mmH2Line = 0x7f08016c;
        public static final int mmVLine = 0x7f08016d;
        public static final int next_level_button = 0x7f080262;
        public static final int noteFieldName = 0x7f080198;
        public static final int orphanListView = 0x7f08019e;
        public static final int orphanTitle = 0x7f08019f;
        public static final int pasteLinearLayout = 0x7f0801a9;
        public static final int popupTitle = 0x7f0801af;
        public static final int scrollView = 0x7f0801c7;
        public static final int searchListView = 0x7f0801c9;
        public static final int searchTitle = 0x7f0801ca;
        public static final int spacer = 0x7f0801f1;
        public static final int tableColumns = 0x7f080207;
        public static final int tableRows = 0x7f080208;
        public static final int textLayout = 0x7f080219;
        public static final int textNumbering = 0x7f08021a;
        public static final int textTabsize = 0x7f08021e;
        public static final int textView0 = 0x7f080220;
        public static final int textView1 = 0x7f080221;
        public static final int textView2 = 0x7f080222;
        public static final int treeListview = 0x7f08023b;
        public static final int tree_menu = 0x7f08023c;
        public static final int tvBody = 0x7f08023e;
        public static final int tvDateText = 0x7f08023f;
        public static final int tvMainBody = 0x7f080240;
        public static final int tvMainTitle = 0x7f080241;
        public static final int tvMindCategories = 0x7f080242;
        public static final int tvMindCount = 0x7f080243;
        public static final int tvMindTitle = 0x7f080244;
        public static final int tvPasteLabel = 0x7f080245;
        public static final int tvText = 0x7f080246;
        public static final int tvTreeBody = 0x7f080247;
        public static final int tvTreeCategories = 0x7f080248;
        public static final int tvTreeCount = 0x7f080249;
        public static final int tvTreeTitle = 0x7f08024a;
        public static final int vsvMindmap = 0x7f080257;
        public static final int webview = 0x7f080258;
        public static final int wvNote = 0x7f08025f;
    }
    public static final class layout {
        private layout() {
        }
        public static final int activity_main = 0x7f0c0089;
        public static final int catalog_dialog = 0x7f0c001f;
        public static final int colorpicker = 0x7f0c0020;
        public static final int date = 0x7f0c0022;
        public static final int delete = 0x7f0c0023;
        public static final int display = 0x7f0c0033;
        public static final int edit = 0x7f0c0034;
        public static final int find = 0x7f0c0035;
        public static final int found = 0x7f0c0036;
        public static final int gpt_list_dialog = 0x7f0c0037;
        public static final int help = 0x7f0c0038;
        public static final int html = 0x7f0c0039;
        public static final int list_name = 0x7f0c003a;
        public static final int list_row = 0x7f0c003b;
        public static final int main = 0x7f0c0041;
        public static final int mm_node = 0x7f0c0050;
        public static final int mm_node_left = 0x7f0c0051;
        public static final int opml = 0x7f0c0078;
        public static final int orphan_dialog = 0x7f0c0079;
        public static final int paste_link_dialog = 0x7f0c007a;
        public static final int paste_row = 0x7f0c007b;
        public static final int popup_menu = 0x7f0c007c;
        public static final int popup_row = 0x7f0c007d;
        public static final int quick_edit_dialog = 0x7f0c007e;
        public static final int quick_list_dialog = 0x7f0c007f;
        public static final int table = 0x7f0c0084;
        public static final int text = 0x7f0c0085;
        public static final int tree = 0x7f0c0086;
        public static final int tree_row = 0x7f0c0087;
        public static final int viewitem = 0x7f0c0088;
    }
    public static final class string {
        private string() {
        }
        public static final int app_name = 0x7f0f001c;
        public static final int banner_ad_unit_main = 0x7f0f001e;
        public static final int banner_ad_unit_note = 0x7f0f001f;
        public static final int banner_ad_unit_tree = 0x7f0f0020;
        public static final int title_activity_main = 0x7f0f00c5;
    }
    public static final class style {
        private style() {
        }
        public static final int CustomDialogThemeDark = 0x7f10011c;
        public static final int CustomDialogThemeLight = 0x7f10011d;
        public static final int Theme_NoteLynxApp = 0x7f100265;
        public static final int Theme_NoteLynxApp_ = 0x7f100266;
    }
    public static final class xml {
        private xml() {
        }
        public static final int backup_rules = 0x7f120000;
        public static final int data_extraction_rules = 0x7f120001;
    }
}
