/*
 * Queues and draws 2D graphics for a MIDP lcdui game, and holds the asset and math helpers that
 * this drawing uses. Each add method first culls against the screen rectangle shifted by
 * MapView.scrollX and MapView.scrollY. It then writes one command into the parallel arrays at the
 * ring slot drawQueueIndex, and advanceDrawQueue appends that slot to drawOrder and moves the ring
 * on. Later, drawCommand reads a slot back, turns its world coordinates into screen coordinates
 * and calls drawImageRegion or the Graphics shape and text calls. Images come either from a lazily
 * filled per-name cache or from groups unpacked from /imgMapPackage.dat, and the same packed
 * format also serves scene, map and deck data.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the queue arrays, drawQueueIndex, drawOrderCount and both image
 * caches form one shared state for the whole program, and no method here takes a lock.
 */
public final class RenderUtil {
    /**
     * drawImageRegion reads image indices at or above this value from imageGroups instead of
     * imageCache. For example, index 605 means group 605 / 300 = 2 and slot 605 % 300 = 5.
     */
    public static final int IMAGE_GROUP_SIZE = 300; //每个图片组包含的图片数量。
    /**
     * loadImage loads each name from /images/<name>.png. A name's position in this array is the
     * value of its IMAGE_ constant, so inserting or reordering names shifts every later constant.
     */
    public static final String[] IMAGE_NAMES = new String[]{"bbg1", "bbg1e", "bbg2", "bbg2e", "bbg3", "bbg3_bf", "bbg3_ra", "bomb", "bomb1", "bt_arrow1", "bt_arrow2", "bt_iscon", "bt_line", "bt_mainbox", "bt_menuword", "bt_mwsel", "bt_num1", "bt_num2", "buff2", "buff3", "buff4", "buff5_0", "buff5_1", "buff6_0", "buff6_1", "c_chezi", "c_chilun", "c_chu1", "c_chu2", "c_chuan1", "c_chuang", "c_chuanhu", "c_dao", "c_daoju", "c_didong", "c_dunpai", "c_fangwu1", "c_fangwu2", "c_fangwu3", "c_fangzi1", "c_fangzi2", "c_fangzi3", "c_guopan1", "c_guopan2", "c_huantan", "c_huopeng", "c_jiangtai", "c_kuijia", "c_louti", "c_louti2", "c_lvguan", "c_pengquan", "c_qizhi", "c_shitou1", "c_shitou2", "c_shixiang1", "c_shu1", "c_shu2", "c_shuzhuangtai", "c_wangzuo", "c_yanchong", "c_yiji", "c_zhangpeng", "c_zhutai", "cg3", "charge_confirm", "cp", "eft1", "eft10", "eft11", "eft13", "eft14", "eft15", "eft17", "eft19", "eft2", "eft20", "eft22", "eft23", "eft24", "eft25", "eft26", "eft27", "eft28", "eft29", "eft3", "eft30", "eft31", "eft32", "eft33", "eft34", "eft35", "eft36", "eft37", "eft38", "eft39", "eft4", "eft40", "eft41", "eft42", "eft43", "eft44", "eft45", "eft46", "eft47", "eft48", "eft49", "eft5", "eft50", "eft51", "eft52", "eft53", "eft6", "eft7", "eft_firefall", "eft_light", "eft_sword", "ex1", "ex2", "ex3", "ex4", "f0", "f1", "f10", "f11", "f12", "f13", "f14", "f15", "f16", "f17", "f18", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "head1", "head2", "head3", "head4", "head5", "head6", "head7", "head8", "head9", "jb_fz_peachblow", "jb_fz_pink", "jb_fz_pur1", "jb_fz_pur2", "loading", "loading2", "loading3", "maparrow1", "maparrow2", "mapMark", "money", "more_arrow", "more_line", "more_word", "opening", "r0", "r1", "r2", "r3", "s0", "s1", "s11", "s12", "s13", "s14", "s15", "s16", "s17", "s18", "s19", "s2", "s20", "s21", "s22", "s23", "s24", "s25", "s26", "s27", "s28", "s29", "s3", "s30", "s31", "s33", "s34", "s36", "s38", "s39", "s4", "s5", "s6", "s7", "s8", "sp", "spurtattack", "tasktype", "ui_arrow", "ui_back", "ui_bagTitle", "ui_bar1", "ui_dec", "ui_equIcon", "ui_expline", "ui_head", "ui_headSel", "ui_info", "ui_info1", "ui_infobg", "ui_levnum", "ui_line", "ui_linenum", "ui_menubg", "ui_midmenu", "ui_mmsel", "ui_more", "ui_name", "ui_num", "ui_scroll", "ui_scrollHead", "ui_sel", "ui_selection", "ui_subselection", "ui_updateTitle", "ui_upSel", "ui_value", "ui_valueTile", "ui_wing", "ui_word", "w_cloud", "ui_openeft", "ui_key", "w_clouds", "ui_fade"};
    /**
     * The IMAGE_ constants are plain positions in IMAGE_NAMES and are passed as imageIndex to
     * getImage, addImage and the other image adders. All of them stay below IMAGE_GROUP_SIZE, so
     * drawImageRegion takes them from imageCache.
     */
    public static final short IMAGE_BBG1 = 0;         // 图片索引：bbg1
    public static final short IMAGE_BBG1E = 1;        // 图片索引：bbg1e
    public static final short IMAGE_BBG2 = 2;         // 图片索引：bbg2
    public static final short IMAGE_BBG2E = 3;        // 图片索引：bbg2e
    public static final short IMAGE_BBG3 = 4;         // 图片索引：bbg3
    public static final short IMAGE_BBG3_BF = 5;      // 图片索引：bbg3_bf
    public static final short IMAGE_BBG3_RA = 6;      // 图片索引：bbg3_ra
    public static final short IMAGE_BOMB = 7;         // 图片索引：bomb
    public static final short IMAGE_BOMB1 = 8;        // 图片索引：bomb1
    public static final short IMAGE_BT_ARROW1 = 9;    // 图片索引：bt_arrow1
    public static final short IMAGE_BT_ARROW2 = 10;   // 图片索引：bt_arrow2
    public static final short IMAGE_BT_ISCON = 11;    // 图片索引：bt_iscon
    public static final short IMAGE_BT_LINE = 12;     // 图片索引：bt_line
    public static final short IMAGE_BT_MAINBOX = 13;  // 图片索引：bt_mainbox
    public static final short IMAGE_BT_MENUWORD = 14; // 图片索引：bt_menuword
    public static final short IMAGE_BT_MWSEL = 15;    // 图片索引：bt_mwsel
    public static final short IMAGE_BT_NUM1 = 16;     // 图片索引：bt_num1
    public static final short IMAGE_BT_NUM2 = 17;     // 图片索引：bt_num2
    public static final short IMAGE_BUFF2 = 18;       // 图片索引：buff2
    public static final short IMAGE_BUFF3 = 19;       // 图片索引：buff3
    public static final short IMAGE_BUFF4 = 20;       // 图片索引：buff4
    public static final short IMAGE_BUFF5_0 = 21;     // 图片索引：buff5_0
    public static final short IMAGE_BUFF5_1 = 22;     // 图片索引：buff5_1
    public static final short IMAGE_BUFF6_0 = 23;     // 图片索引：buff6_0
    public static final short IMAGE_BUFF6_1 = 24;     // 图片索引：buff6_1
    public static final short IMAGE_C_CHEZI = 25;     // 图片索引：c_chezi
    public static final short IMAGE_C_CHILUN = 26;    // 图片索引：c_chilun
    public static final short IMAGE_C_CHU1 = 27;      // 图片索引：c_chu1
    public static final short IMAGE_C_CHU2 = 28;      // 图片索引：c_chu2
    public static final short IMAGE_C_CHUAN1 = 29;    // 图片索引：c_chuan1
    public static final short IMAGE_C_CHUANG = 30;    // 图片索引：c_chuang
    public static final short IMAGE_C_CHUANHU = 31;   // 图片索引：c_chuanhu
    public static final short IMAGE_C_DAO = 32;       // 图片索引：c_dao
    public static final short IMAGE_C_DAOJU = 33;     // 图片索引：c_daoju
    public static final short IMAGE_C_DIDONG = 34;    // 图片索引：c_didong
    public static final short IMAGE_C_DUNPAI = 35;    // 图片索引：c_dunpai
    public static final short IMAGE_C_FANGWU1 = 36;   // 图片索引：c_fangwu1
    public static final short IMAGE_C_FANGWU2 = 37;   // 图片索引：c_fangwu2
    public static final short IMAGE_C_FANGWU3 = 38;   // 图片索引：c_fangwu3
    public static final short IMAGE_C_FANGZI1 = 39;   // 图片索引：c_fangzi1
    public static final short IMAGE_C_FANGZI2 = 40;   // 图片索引：c_fangzi2
    public static final short IMAGE_C_FANGZI3 = 41;   // 图片索引：c_fangzi3
    public static final short IMAGE_C_GUOPAN1 = 42;   // 图片索引：c_guopan1
    public static final short IMAGE_C_GUOPAN2 = 43;   // 图片索引：c_guopan2
    public static final short IMAGE_C_HUANTAN = 44;   // 图片索引：c_huantan
    public static final short IMAGE_C_HUOPENG = 45;   // 图片索引：c_huopeng
    public static final short IMAGE_C_JIANGTAI = 46;  // 图片索引：c_jiangtai
    public static final short IMAGE_C_KUIJIA = 47;    // 图片索引：c_kuijia
    public static final short IMAGE_C_LOUTI = 48;     // 图片索引：c_louti
    public static final short IMAGE_C_LOUTI2 = 49;    // 图片索引：c_louti2
    public static final short IMAGE_C_LVGUAN = 50;    // 图片索引：c_lvguan
    public static final short IMAGE_C_PENGQUAN = 51;  // 图片索引：c_pengquan
    public static final short IMAGE_C_QIZHI = 52;     // 图片索引：c_qizhi
    public static final short IMAGE_C_SHITOU1 = 53;   // 图片索引：c_shitou1
    public static final short IMAGE_C_SHITOU2 = 54;   // 图片索引：c_shitou2
    public static final short IMAGE_C_SHIXIANG1 = 55; // 图片索引：c_shixiang1
    public static final short IMAGE_C_SHU1 = 56;      // 图片索引：c_shu1
    public static final short IMAGE_C_SHU2 = 57;      // 图片索引：c_shu2
    public static final short IMAGE_C_SHUZHUANGTAI = 58; // 图片索引：c_shuzhuangtai
    public static final short IMAGE_C_WANGZUO = 59;   // 图片索引：c_wangzuo
    public static final short IMAGE_C_YANCHONG = 60;  // 图片索引：c_yanchong
    public static final short IMAGE_C_YIJI = 61;      // 图片索引：c_yiji
    public static final short IMAGE_C_ZHANGPENG = 62; // 图片索引：c_zhangpeng
    public static final short IMAGE_C_ZHUTAI = 63;    // 图片索引：c_zhutai
    public static final short IMAGE_CG3 = 64;         // 图片索引：cg3
    public static final short IMAGE_CHARGE_CONFIRM = 65; // 图片索引：charge_confirm
    public static final short IMAGE_CP = 66;          // 图片索引：cp
    public static final short IMAGE_EFT1 = 67;        // 图片索引：eft1
    public static final short IMAGE_EFT10 = 68;       // 图片索引：eft10
    public static final short IMAGE_EFT11 = 69;       // 图片索引：eft11
    public static final short IMAGE_EFT13 = 70;       // 图片索引：eft13
    public static final short IMAGE_EFT14 = 71;       // 图片索引：eft14
    public static final short IMAGE_EFT15 = 72;       // 图片索引：eft15
    public static final short IMAGE_EFT17 = 73;       // 图片索引：eft17
    public static final short IMAGE_EFT19 = 74;       // 图片索引：eft19
    public static final short IMAGE_EFT2 = 75;        // 图片索引：eft2
    public static final short IMAGE_EFT20 = 76;       // 图片索引：eft20
    public static final short IMAGE_EFT22 = 77;       // 图片索引：eft22
    public static final short IMAGE_EFT23 = 78;       // 图片索引：eft23
    public static final short IMAGE_EFT24 = 79;       // 图片索引：eft24
    public static final short IMAGE_EFT25 = 80;       // 图片索引：eft25
    public static final short IMAGE_EFT26 = 81;       // 图片索引：eft26
    public static final short IMAGE_EFT27 = 82;       // 图片索引：eft27
    public static final short IMAGE_EFT28 = 83;       // 图片索引：eft28
    public static final short IMAGE_EFT29 = 84;       // 图片索引：eft29
    public static final short IMAGE_EFT3 = 85;        // 图片索引：eft3
    public static final short IMAGE_EFT30 = 86;       // 图片索引：eft30
    public static final short IMAGE_EFT31 = 87;       // 图片索引：eft31
    public static final short IMAGE_EFT32 = 88;       // 图片索引：eft32
    public static final short IMAGE_EFT33 = 89;       // 图片索引：eft33
    public static final short IMAGE_EFT34 = 90;       // 图片索引：eft34
    public static final short IMAGE_EFT35 = 91;       // 图片索引：eft35
    public static final short IMAGE_EFT36 = 92;       // 图片索引：eft36
    public static final short IMAGE_EFT37 = 93;       // 图片索引：eft37
    public static final short IMAGE_EFT38 = 94;       // 图片索引：eft38
    public static final short IMAGE_EFT39 = 95;       // 图片索引：eft39
    public static final short IMAGE_EFT4 = 96;        // 图片索引：eft4
    public static final short IMAGE_EFT40 = 97;       // 图片索引：eft40
    public static final short IMAGE_EFT41 = 98;       // 图片索引：eft41
    public static final short IMAGE_EFT42 = 99;       // 图片索引：eft42
    public static final short IMAGE_EFT43 = 100;      // 图片索引：eft43
    public static final short IMAGE_EFT44 = 101;      // 图片索引：eft44
    public static final short IMAGE_EFT45 = 102;      // 图片索引：eft45
    public static final short IMAGE_EFT46 = 103;      // 图片索引：eft46
    public static final short IMAGE_EFT47 = 104;      // 图片索引：eft47
    public static final short IMAGE_EFT48 = 105;      // 图片索引：eft48
    public static final short IMAGE_EFT49 = 106;      // 图片索引：eft49
    public static final short IMAGE_EFT5 = 107;       // 图片索引：eft5
    public static final short IMAGE_EFT50 = 108;      // 图片索引：eft50
    public static final short IMAGE_EFT51 = 109;      // 图片索引：eft51
    public static final short IMAGE_EFT52 = 110;      // 图片索引：eft52
    public static final short IMAGE_EFT53 = 111;      // 图片索引：eft53
    public static final short IMAGE_EFT6 = 112;       // 图片索引：eft6
    public static final short IMAGE_EFT7 = 113;       // 图片索引：eft7
    public static final short IMAGE_EFT_FIREFALL = 114; // 图片索引：eft_firefall
    public static final short IMAGE_EFT_LIGHT = 115;  // 图片索引：eft_light
    public static final short IMAGE_EFT_SWORD = 116;  // 图片索引：eft_sword
    public static final short IMAGE_EX1 = 117;        // 图片索引：ex1
    public static final short IMAGE_EX2 = 118;        // 图片索引：ex2
    public static final short IMAGE_EX3 = 119;        // 图片索引：ex3
    public static final short IMAGE_EX4 = 120;        // 图片索引：ex4
    public static final short IMAGE_F0 = 121;         // 图片索引：f0
    public static final short IMAGE_F1 = 122;         // 图片索引：f1
    public static final short IMAGE_F10 = 123;        // 图片索引：f10
    public static final short IMAGE_F11 = 124;        // 图片索引：f11
    public static final short IMAGE_F12 = 125;        // 图片索引：f12
    public static final short IMAGE_F13 = 126;        // 图片索引：f13
    public static final short IMAGE_F14 = 127;        // 图片索引：f14
    public static final short IMAGE_F15 = 128;        // 图片索引：f15
    public static final short IMAGE_F16 = 129;        // 图片索引：f16
    public static final short IMAGE_F17 = 130;        // 图片索引：f17
    public static final short IMAGE_F18 = 131;        // 图片索引：f18
    public static final short IMAGE_F2 = 132;         // 图片索引：f2
    public static final short IMAGE_F3 = 133;         // 图片索引：f3
    public static final short IMAGE_F4 = 134;         // 图片索引：f4
    public static final short IMAGE_F5 = 135;         // 图片索引：f5
    public static final short IMAGE_F6 = 136;         // 图片索引：f6
    public static final short IMAGE_F7 = 137;         // 图片索引：f7
    public static final short IMAGE_F8 = 138;         // 图片索引：f8
    public static final short IMAGE_F9 = 139;         // 图片索引：f9
    public static final short IMAGE_HEAD1 = 140;      // 图片索引：head1
    public static final short IMAGE_HEAD2 = 141;      // 图片索引：head2
    public static final short IMAGE_HEAD3 = 142;      // 图片索引：head3
    public static final short IMAGE_HEAD4 = 143;      // 图片索引：head4
    public static final short IMAGE_HEAD5 = 144;      // 图片索引：head5
    public static final short IMAGE_HEAD6 = 145;      // 图片索引：head6
    public static final short IMAGE_HEAD7 = 146;      // 图片索引：head7
    public static final short IMAGE_HEAD8 = 147;      // 图片索引：head8
    public static final short IMAGE_HEAD9 = 148;      // 图片索引：head9
    public static final short IMAGE_JB_FZ_PEACHBLOW = 149; // 图片索引：jb_fz_peachblow
    public static final short IMAGE_JB_FZ_PINK = 150; // 图片索引：jb_fz_pink
    public static final short IMAGE_JB_FZ_PUR1 = 151; // 图片索引：jb_fz_pur1
    public static final short IMAGE_JB_FZ_PUR2 = 152; // 图片索引：jb_fz_pur2
    public static final short IMAGE_LOADING = 153;    // 图片索引：loading
    public static final short IMAGE_LOADING2 = 154;   // 图片索引：loading2
    public static final short IMAGE_LOADING3 = 155;   // 图片索引：loading3
    public static final short IMAGE_MAPARROW1 = 156;  // 图片索引：maparrow1
    public static final short IMAGE_MAPARROW2 = 157;  // 图片索引：maparrow2
    public static final short IMAGE_MAPMARK = 158;    // 图片索引：mapMark
    public static final short IMAGE_MONEY = 159;      // 图片索引：money
    public static final short IMAGE_MORE_ARROW = 160; // 图片索引：more_arrow
    public static final short IMAGE_MORE_LINE = 161;  // 图片索引：more_line
    public static final short IMAGE_MORE_WORD = 162;  // 图片索引：more_word
    public static final short IMAGE_OPENING = 163;    // 图片索引：opening
    public static final short IMAGE_R0 = 164;         // 图片索引：r0
    public static final short IMAGE_R1 = 165;         // 图片索引：r1
    public static final short IMAGE_R2 = 166;         // 图片索引：r2
    public static final short IMAGE_R3 = 167;         // 图片索引：r3
    public static final short IMAGE_S0 = 168;         // 图片索引：s0
    public static final short IMAGE_S1 = 169;         // 图片索引：s1
    public static final short IMAGE_S11 = 170;        // 图片索引：s11
    public static final short IMAGE_S12 = 171;        // 图片索引：s12
    public static final short IMAGE_S13 = 172;        // 图片索引：s13
    public static final short IMAGE_S14 = 173;        // 图片索引：s14
    public static final short IMAGE_S15 = 174;        // 图片索引：s15
    public static final short IMAGE_S16 = 175;        // 图片索引：s16
    public static final short IMAGE_S17 = 176;        // 图片索引：s17
    public static final short IMAGE_S18 = 177;        // 图片索引：s18
    public static final short IMAGE_S19 = 178;        // 图片索引：s19
    public static final short IMAGE_S2 = 179;         // 图片索引：s2
    public static final short IMAGE_S20 = 180;        // 图片索引：s20
    public static final short IMAGE_S21 = 181;        // 图片索引：s21
    public static final short IMAGE_S22 = 182;        // 图片索引：s22
    public static final short IMAGE_S23 = 183;        // 图片索引：s23
    public static final short IMAGE_S24 = 184;        // 图片索引：s24
    public static final short IMAGE_S25 = 185;        // 图片索引：s25
    public static final short IMAGE_S26 = 186;        // 图片索引：s26
    public static final short IMAGE_S27 = 187;        // 图片索引：s27
    public static final short IMAGE_S28 = 188;        // 图片索引：s28
    public static final short IMAGE_S29 = 189;        // 图片索引：s29
    public static final short IMAGE_S3 = 190;         // 图片索引：s3
    public static final short IMAGE_S30 = 191;        // 图片索引：s30
    public static final short IMAGE_S31 = 192;        // 图片索引：s31
    public static final short IMAGE_S33 = 193;        // 图片索引：s33
    public static final short IMAGE_S34 = 194;        // 图片索引：s34
    public static final short IMAGE_S36 = 195;        // 图片索引：s36
    public static final short IMAGE_S38 = 196;        // 图片索引：s38
    public static final short IMAGE_S39 = 197;        // 图片索引：s39
    public static final short IMAGE_S4 = 198;         // 图片索引：s4
    public static final short IMAGE_S5 = 199;         // 图片索引：s5
    public static final short IMAGE_S6 = 200;         // 图片索引：s6
    public static final short IMAGE_S7 = 201;         // 图片索引：s7
    public static final short IMAGE_S8 = 202;         // 图片索引：s8
    public static final short IMAGE_SP = 203;         // 图片索引：sp
    public static final short IMAGE_SPURTATTACK = 204; // 图片索引：spurtattack
    public static final short IMAGE_TASKTYPE = 205;   // 图片索引：tasktype
    public static final short IMAGE_UI_ARROW = 206;   // 图片索引：ui_arrow
    public static final short IMAGE_UI_BACK = 207;    // 图片索引：ui_back
    public static final short IMAGE_UI_BAGTITLE = 208; // 图片索引：ui_bagTitle
    public static final short IMAGE_UI_BAR1 = 209;    // 图片索引：ui_bar1
    public static final short IMAGE_UI_DEC = 210;     // 图片索引：ui_dec
    public static final short IMAGE_UI_EQUICON = 211; // 图片索引：ui_equIcon
    public static final short IMAGE_UI_EXPLINE = 212; // 图片索引：ui_expline
    public static final short IMAGE_UI_HEAD = 213;    // 图片索引：ui_head
    public static final short IMAGE_UI_HEADSEL = 214; // 图片索引：ui_headSel
    public static final short IMAGE_UI_INFO = 215;    // 图片索引：ui_info
    public static final short IMAGE_UI_INFO1 = 216;   // 图片索引：ui_info1
    public static final short IMAGE_UI_INFOBG = 217;  // 图片索引：ui_infobg
    public static final short IMAGE_UI_LEVNUM = 218;  // 图片索引：ui_levnum
    public static final short IMAGE_UI_LINE = 219;    // 图片索引：ui_line
    public static final short IMAGE_UI_LINENUM = 220; // 图片索引：ui_linenum
    public static final short IMAGE_UI_MENUBG = 221;  // 图片索引：ui_menubg
    public static final short IMAGE_UI_MIDMENU = 222; // 图片索引：ui_midmenu
    public static final short IMAGE_UI_MMSEL = 223;   // 图片索引：ui_mmsel
    public static final short IMAGE_UI_MORE = 224;    // 图片索引：ui_more
    public static final short IMAGE_UI_NAME = 225;    // 图片索引：ui_name
    public static final short IMAGE_UI_NUM = 226;     // 图片索引：ui_num
    public static final short IMAGE_UI_SCROLL = 227;  // 图片索引：ui_scroll
    public static final short IMAGE_UI_SCROLLHEAD = 228; // 图片索引：ui_scrollHead
    public static final short IMAGE_UI_SEL = 229;     // 图片索引：ui_sel
    public static final short IMAGE_UI_SELECTION = 230; // 图片索引：ui_selection
    public static final short IMAGE_UI_SUBSELECTION = 231; // 图片索引：ui_subselection
    public static final short IMAGE_UI_UPDATETITLE = 232; // 图片索引：ui_updateTitle
    public static final short IMAGE_UI_UPSEL = 233;   // 图片索引：ui_upSel
    public static final short IMAGE_UI_VALUE = 234;   // 图片索引：ui_value
    public static final short IMAGE_UI_VALUETILE = 235; // 图片索引：ui_valueTile
    public static final short IMAGE_UI_WING = 236;    // 图片索引：ui_wing
    public static final short IMAGE_UI_WORD = 237;    // 图片索引：ui_word
    public static final short IMAGE_W_CLOUD = 238;    // 图片索引：w_cloud
    public static final short IMAGE_UI_OPENEFT = 239; // 图片索引：ui_openeft

    /**
     * isOnScreen accepts only the first two anchors. drawCommand uses ANCHOR_BOTTOM_HCENTER to
     * lower bottom-centred text by half the font height.
     */
    public static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT; //锚点类型：左上角。
    public static final int ANCHOR_BOTTOM_LEFT = Graphics.BOTTOM | Graphics.LEFT; //锚点类型：左下角。
    public static final int ANCHOR_BOTTOM_HCENTER = Graphics.BOTTOM | Graphics.HCENTER; //锚点类型：底部水平居中。

    /**
     * There is one slot per entry of IMAGE_NAMES. A slot is null until getImage first loads it,
     * and releaseImage sets it back to null, after which the next getImage reloads it from the
     * resource.
     */
    private static Image[] imageCache = new Image[IMAGE_NAMES.length]; // 已加载的图片缓存。
    /**
     * This holds three groups, so loadImageGroup and getImageFromGroup take group indices 0 to 2.
     * Each inner array is sized by the name list given to loadImageGroup, and releaseGroupsExcept
     * drops whole groups.
     */
    private static Image[][] imageGroups = new Image[3][]; //图片组缓存，包含多个图片数组，每组可单独释放。

    /**
     * These codes are stored per command in flipMode, and drawImageRegion maps them to Sprite
     * transform codes. drawFrame flips a module by XOR with 1, which swaps NONE with HORIZONTAL
     * and VERTICAL with BOTH. ROTATE_90 becomes 5, which drawImageRegion draws untransformed.
     */
    public static final byte FLIP_NONE = 0; //翻转模式：不翻转。
    public static final byte FLIP_HORIZONTAL = 1; //翻转模式：水平翻转。
    public static final byte FLIP_VERTICAL = 2; //翻转模式：垂直翻转。
    public static final byte FLIP_BOTH = 3; //翻转模式：水平和垂直翻转。
    public static final byte ROTATE_90 = 4; //翻转模式：顺时针旋转 90 度。

    /**
     * drawCommand switches on these codes. COMMAND_3 and any other value match no case, so such a
     * slot draws nothing. ROUND_RECT, RECT and ARC come from the caller's shapeType, while the
     * image adders set COMMAND_IMAGE themselves.
     */
    public static final byte COMMAND_ROUND_RECT = 0; // 绘制命令类型：绘制圆角矩形。
    public static final byte COMMAND_RECT = 1; // 绘制命令类型：绘制矩形。
    public static final byte COMMAND_ARC = 2; // 绘制命令类型：绘制弧形。
    public static final byte COMMAND_3 = 3; // 绘制命令类型 3，绘制时不处理。
    public static final byte COMMAND_TEXT = 4; // 绘制命令类型：绘制文本。
    public static final byte COMMAND_IMAGE = 5; // 绘制命令类型：绘制图片。

    /**
     * This is the length of the command ring and of every parallel array below. Slot i of each
     * array belongs to the same command.
     */
    public static final int QUEUE_SIZE = 800; // 绘制队列大小。
    /**
     * This is the next slot to fill. advanceDrawQueue wraps it from QUEUE_SIZE - 1 back to 0, so
     * after 800 commands a new command overwrites the oldest slot.
     */
    static int drawQueueIndex = 0; // 当前绘制队列索引。
    /**
     * This lists slot numbers in the order they were queued, filled from index 0 up to
     * drawOrderCount - 1. It has only QUEUE_SIZE entries, so queuing more than 800 commands
     * without drawOrderCount returning to 0 would index past its end.
     */
    public static int[] drawOrder = new int[QUEUE_SIZE]; // 绘制顺序数组。
    public static short drawOrderCount = 0; // 当前绘制顺序数量。
    /**
     * The four region arrays describe the source rectangle inside the image for COMMAND_IMAGE
     * slots, and drawImageRegion clamps that rectangle to the image size.
     */
    static short[] regionX = new short[QUEUE_SIZE]; // 存储每个绘制命令的图片区域 X 坐标。
    static short[] regionY = new short[QUEUE_SIZE]; // 存储每个绘制命令的图片区域 Y 坐标。
    static short[] regionW = new short[QUEUE_SIZE]; // 存储每个绘制命令的图片区域宽度。
    static short[] regionH = new short[QUEUE_SIZE]; // 存储每个绘制命令的图片区域高度。
    /**
     * posX and posY are world coordinates, and drawCommand subtracts the map scroll when drawing.
     */
    static short[] posX = new short[QUEUE_SIZE]; // 存储每个绘制命令的绘制位置 X 坐标。
    static short[] posY = new short[QUEUE_SIZE]; // 存储每个绘制命令的绘制位置 Y 坐标。
    /**
     * These hold the shape width and height. For anchors other than top-left, drawCommand treats
     * posY as the bottom edge and moves up by sizeH.
     */
    static short[] sizeW = new short[QUEUE_SIZE]; // 存储每个绘制命令的绘制宽度。
    static short[] sizeH = new short[QUEUE_SIZE]; // 存储每个绘制命令的绘制高度。
    /**
     * For COMMAND_ARC these are the start angle and arc angle in degrees. For COMMAND_ROUND_RECT,
     * drawCommand passes them as the corner arc width and height.
     */
    static short[] arcStartAngle = new short[QUEUE_SIZE]; // 存储每个绘制命令的弧形起始角度。
    static short[] arcSweepAngle = new short[QUEUE_SIZE]; // 存储每个绘制命令的弧形扫描角度。
    static short[] drawLayer = new short[QUEUE_SIZE]; // 存储每个绘制命令的绘制层级。
    static short[] imageIndex = new short[QUEUE_SIZE]; // 存储每个绘制命令的图片索引。
    static int[] anchorFlags = new int[QUEUE_SIZE]; // 存储每个绘制命令的锚点标志。
    static byte[] flipMode = new byte[QUEUE_SIZE]; // 存储每个绘制命令的翻转模式。
    /**
     * This chooses between fill and outline for rect, round rect and arc slots.
     */
    static boolean[] fillEnabled = new boolean[QUEUE_SIZE]; // 是否对绘制对象进行填充。
    static int[] colorValue = new int[QUEUE_SIZE]; // 存储每个绘制命令的颜色值。
    /**
     * drawCommand sets an entry back to null after drawing a text slot, so the slot does not keep
     * the string alive.
     */
    static String[] texts = new String[QUEUE_SIZE]; // 存储每个绘制命令的文本内容。
    static byte[] commandType = new byte[QUEUE_SIZE]; // 存储每个绘制命令的类型。

    public static final byte VALUE_15 = 15;
    public static final byte VALUE_14 = 14;
    public static final byte VALUE_13 = 13;
    public static final byte VALUE_12 = 12;
    public static final byte VALUE_11 = 11;
    public static final byte VALUE_10 = 10;
    public static final byte VALUE_9 = 9;
    public static final byte VALUE_8 = 8;
    public static final byte VALUE_7 = 7;
    public static final byte VALUE_6 = 6;
    public static final byte VALUE_5 = 5;
    public static final byte VALUE_4 = 4;
    public static final byte VALUE_3 = 3;
    public static final byte VALUE_2 = 2;
    public static final byte VALUE_1 = 1;
    public static final byte VALUE_0 = 0;

    public static final int MODE_1 = 1;
    public static final int MODE_3 = 3;
    public static final int MODE_0 = 0;
    public static final int MODE_2 = 2;

    //每个元素代表对应角度的正弦值（乘以 1000），步为 10 度，从 0 度到 90 度。
    public static final int[] coarseSineTable = new int[]{0, 174, 342, 500, 643, 766, 866, 940, 985, 1000};

    /**
     * The index is the angle in whole degrees from 0 to 90, and lookupSine folds every other angle
     * into that range. 65536 stands for 1.0, so the value 32767 at 30 degrees is one half.
     */
    private static final int[] sineTable = new int[]{0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772, 32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526, 65536}; //每个元素代表对应角度的正弦值（乘以 65536），步为 1 度，从 0 度到 90 度。

    //绘制帧
    public static void drawFrame(short imageId, byte[][] frameData, byte[][] regions, int x, int y, int frameIndex, boolean flip, int layer) {
        // Each module takes 5 entries: module id into regions, x offset, y offset, alternate x
        // offset used when flipped, and flip code. The frame length must be a multiple of 5.
        byte[] frame = frameData[frameIndex]; //获取当前帧的数据
        // This walks the frame five entries at a time. For example, the module {2, -10, 0, 4, 0}
        // with flip false queues region 2 at (x - 10, y) unflipped. With flip true it uses x + 4
        // and transform 0 ^ 1, which is FLIP_HORIZONTAL.
        for (int i = 0; i < frame.length; i += 5) {
            addImageBytes(
                    imageId, //图片ID
                    x + frame[i + (flip ? 3 : 1)], //X坐标=帧的X+模块的X偏移（翻转时取另一偏移）
                    y + frame[i + 2], //Y坐标=帧的Y+模块的Y偏移
                    regions[frame[i]], //模块的图片区域
                    ANCHOR_BOTTOM_LEFT, //锚点
                    (byte) (flip ? frame[i + 4] ^ 1 : frame[i + 4]), //翻转类型
                    layer); //图层
        }
    }

    //short数组的绘制帧
    public static void drawFrame(short imageId, short[][] frameData, byte[][] regions, int x, int y, int frameIndex, boolean flip, int layer) {
        // This uses the same layout as the byte version, but shorts let module ids and offsets go
        // beyond the byte range. The regions are still byte arrays and go through addImageBytes,
        // so their values are read as unsigned bytes.
        short[] frame = frameData[frameIndex]; //获取当前帧的数据
        for (int i = 0; i < frame.length; i += 5) {
            addImageBytes(
                    imageId, //图片ID
                    x + frame[i + (flip ? 3 : 1)], //X坐标=帧的X+模块的X偏移（翻转时取另一偏移）
                    y + frame[i + 2], //Y坐标=帧的Y+模块的Y偏移
                    regions[frame[i]], //模块的图片区域
                    ANCHOR_BOTTOM_LEFT, //锚点
                    (byte) (flip ? frame[i + 4] ^ 1 : frame[i + 4]), //翻转类型
                    layer); //图层
        }
    }

    /**
     * This takes short frames with short regions, so addImageShorts uses the region values as
     * signed shorts instead of reading them as unsigned bytes.
     */
    public static void drawFrame(short imageIndex, short[][] frameData, short[][] regions, int x, int y, int frameIndex, boolean flip, int layer) {
        short[] frame = frameData[frameIndex];
        for (int i = 0; i < frame.length; i += 5) {
            addImageShorts(imageIndex, x + frame[i + (flip ? 3 : 1)], y + frame[i + 2], regions[frame[i]], ANCHOR_BOTTOM_LEFT, (byte) (flip ? frame[i + 4] ^ 1 : frame[i + 4]), layer);
        }
    }

    /**
     * This loads and caches the image on first use. A failed load stores null, so each later call
     * tries loadImage again. The index must lie within IMAGE_NAMES, or the array access throws.
     */
    public static Image getImage(int imageIndex) {
        Image img = imageCache[imageIndex];
        if (img == null) {
            imageCache[imageIndex] = loadImage(IMAGE_NAMES[imageIndex]);
            img = imageCache[imageIndex];
        }

        return img;
    }

    /**
     * This splits the flat index into group and slot as described for IMAGE_GROUP_SIZE. The group
     * must have been filled by loadImageGroup and not released since, otherwise the code indexes a
     * null group array.
     */
    public static Image getImageFromGroup(int imageIndex, int requestType) {
        int group = imageIndex / IMAGE_GROUP_SIZE;
        int slot = imageIndex % IMAGE_GROUP_SIZE;
        return imageGroups[group][slot];
    }

    /**
     * This returns a new mutable image, which MIDP fills with white, for drawing off screen.
     */
    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /**
     * 加载图片资源的方法。
     *
     * @param imgName 图片文件的名称，不包括路径和扩展名。
     * @return Image 返回加载的 Image 对象，如果加载失败则返回 null。
     */
    public static Image loadImage(String imgName) {
        // Failures are only printed. The null result goes back to getImage, which caches it and
        // tries the load again on the next call.
        Image image = null;

        try {
            // 使用 Image.createImage 方法从指定路径加载图片。
            // 图片文件路径为 "/images/" + imgName + ".png"，
            // 这表示图片资源应放在项目的 /images/ 目录下，并以 .png 扩展名命名。
            image = Image.createImage("/images/" + imgName + ".png");
        } catch (Exception e) {
            // 如果出现异常，打印图片名称并捕获异常信息。
            System.out.println("imgName:" + imgName);
            e.printStackTrace();
        }

        // 返回加载的图片对象
        return image;
    }

    /**
     * This only drops the cached reference. The garbage collector frees the image once nothing
     * else holds it, and getImage reloads it on next use.
     */
    public static void releaseImage(int imageIndex) {
        imageCache[imageIndex] = null;
    }

    /**
     * This clears every cache slot whose index is not listed. An empty keep array releases all
     * images, and indices in the keep array that lie outside the cache are never matched.
     */
    public static void releaseImagesExcept(int[] keepImageIndices) {
        for (int i = 0; i < imageCache.length; i++) {
            boolean shouldRelease = true;
            for (int j = 0; j < keepImageIndices.length; j++) {
                if (keepImageIndices[j] == i) {
                    shouldRelease = false;
                    break;
                }
            }
            if (shouldRelease) {
                releaseImage(i);
            }
        }
    }


    /**
     * This applies the same rule to imageGroups: every group index absent from keepGroupIndices is
     * set to null, and listed indices outside 0 to 2 never match anything.
     */
    public static void releaseGroupsExcept(int[] keepGroupIndices) {
        for (int i = 0; i < imageGroups.length; i++) {
            boolean shouldRelease = true;
            for (int j = 0; j < keepGroupIndices.length; j++) {
                if (keepGroupIndices[j] == i) {
                    shouldRelease = false;
                    break;
                }
            }
            if (shouldRelease) {
                imageGroups[i] = null;
            }
        }
    }

    /**
     * This queues a text command without culling, unlike the shape and image adders. The string
     * stays in texts until drawCommand draws the slot and clears it.
     */
    public static void addText(byte commandType, String text, int posX, int posY, int anchorFlags, int colorValue, int drawLayer) {
        RenderUtil.texts[drawQueueIndex] = text;
        RenderUtil.commandType[drawQueueIndex] = commandType;
        RenderUtil.posX[drawQueueIndex] = (short) posX;
        RenderUtil.posY[drawQueueIndex] = (short) posY;
        RenderUtil.anchorFlags[drawQueueIndex] = anchorFlags;
        RenderUtil.colorValue[drawQueueIndex] = colorValue;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        advanceDrawQueue();
    }

    /**
     * This serves COMMAND_ARC and COMMAND_ROUND_RECT alike, and for a round rect the two angle
     * arguments carry the corner arc width and height. Shapes that fall outside the screen, or
     * that use an anchor isOnScreen does not handle, are dropped without taking a slot.
     */
    public static void addArcShape(byte shapeType, int x, int y, int width, int height, int arcStartAngle, int arcSweepAngle, boolean fillShape, int anchor, int colorValue, int drawLayer) {
        if (!isOnScreen(x, y, width, height, anchor)) {
            return;
        }

        commandType[drawQueueIndex] = shapeType;
        posX[drawQueueIndex] = (short) x;
        posY[drawQueueIndex] = (short) y;
        sizeW[drawQueueIndex] = (short) width;
        sizeH[drawQueueIndex] = (short) height;
        RenderUtil.arcStartAngle[drawQueueIndex] = (short) arcStartAngle;
        RenderUtil.arcSweepAngle[drawQueueIndex] = (short) arcSweepAngle;
        fillEnabled[drawQueueIndex] = fillShape;
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        RenderUtil.colorValue[drawQueueIndex] = colorValue;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        advanceDrawQueue();
    }

    /**
     * This queues a rectangle whose kind comes from shapeType. Width and height feed both the
     * culling check and the stored size.
     */
    public static void addRect(byte shapeType, int x, int y, int width, int height, int anchor, int colorValue, int drawLayer) {
        if (!isOnScreen(x, y, width, height, anchor)) {
            return;
        }
        commandType[drawQueueIndex] = shapeType;
        posX[drawQueueIndex] = (short) x;
        posY[drawQueueIndex] = (short) y;
        sizeW[drawQueueIndex] = (short) width;
        sizeH[drawQueueIndex] = (short) height;
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        RenderUtil.colorValue[drawQueueIndex] = colorValue;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        advanceDrawQueue();
    }

    /**
     * This works like addRect but also stores fillShape, so drawCommand picks fillRect or drawRect
     * from this call's flag.
     */
    public static void addFillRect(byte shapeType, int x, int y, int width, int height, boolean fillShape, int anchor, int colorValue, int drawLayer) {
        if (!isOnScreen(x, y, width, height, anchor)) {
            return;
        }
        commandType[drawQueueIndex] = shapeType;
        posX[drawQueueIndex] = (short) x;
        posY[drawQueueIndex] = (short) y;
        sizeW[drawQueueIndex] = (short) width;
        sizeH[drawQueueIndex] = (short) height;
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        RenderUtil.colorValue[drawQueueIndex] = colorValue;
        RenderUtil.fillEnabled[drawQueueIndex] = fillShape;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        advanceDrawQueue();
    }

    /**
     * This queues a whole image. The region starts at 0,0 and takes the image's width and height,
     * which also drive culling. getImage loads the image here if needed, so loading happens when
     * the command is queued, not when it is drawn.
     */
    public static void addImage(int imageIndex, int x, int y, int anchor, byte transform, int drawLayer) {
        if (!isOnScreen(x, y, getImage(imageIndex).getWidth(), getImage(imageIndex).getHeight(), anchor)) {
            return;
        }
        RenderUtil.imageIndex[drawQueueIndex] = (short) imageIndex;
        posX[drawQueueIndex] = (short) x;
        posY[drawQueueIndex] = (short) y;
        regionX[drawQueueIndex] = 0;
        regionY[drawQueueIndex] = 0;
        regionW[drawQueueIndex] = (short) getImage(imageIndex).getWidth();
        regionH[drawQueueIndex] = (short) getImage(imageIndex).getHeight();
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        flipMode[drawQueueIndex] = transform;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        commandType[drawQueueIndex] = COMMAND_IMAGE;
        advanceDrawQueue();
    }

    /**
     * This does no culling, and the command type and source x offset come from the caller.
     * imageStripIndex is a byte, so it can address image indices up to 127 only.
     */
    public static void addImageStrip(byte shapeType, byte imageStripIndex, int x, int y, int regionX, int anchor, byte transform, int drawLayer) {
        RenderUtil.imageIndex[drawQueueIndex] = (short) imageStripIndex;
        posX[drawQueueIndex] = (short) x;
        posY[drawQueueIndex] = (short) y;
        RenderUtil.regionX[drawQueueIndex] = (short) regionX;
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        flipMode[drawQueueIndex] = transform;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        commandType[drawQueueIndex] = shapeType;
        advanceDrawQueue();
    }

    /**
     * This queues part of an image. Culling uses the region size, since that is the area that
     * appears on screen. drawNumber calls this for each digit glyph.
     */
    public static void addImageClipped(int imageIndex, int x, int y, int regionX, int regionY, int regionW, int regionH, int anchor, byte transform, int drawLayer) {
        if (!isOnScreen(x, y, regionW, regionH, anchor)) {
            return;
        }
        RenderUtil.imageIndex[drawQueueIndex] = (short) imageIndex;
        posX[drawQueueIndex] = (short) x;
        posY[drawQueueIndex] = (short) y;
        RenderUtil.regionX[drawQueueIndex] = (short) regionX;
        RenderUtil.regionY[drawQueueIndex] = (short) regionY;
        RenderUtil.regionW[drawQueueIndex] = (short) regionW;
        RenderUtil.regionH[drawQueueIndex] = (short) regionH;
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        flipMode[drawQueueIndex] = transform;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        commandType[drawQueueIndex] = COMMAND_IMAGE;
        advanceDrawQueue();
    }

    /**
     * Queues five text entries. Four are in borderColor at offsets of one pixel left, right, up and
     * down, and the last is in fillColor at the exact position. This uses five queue slots.
     */
    public static void addOutlinedText(byte shapeType, String text, int x, int y, int anchor, int borderColor, int fillColor, int drawLayer) {
        texts[drawQueueIndex] = text;
        commandType[drawQueueIndex] = shapeType;
        // The right-hand border copy goes in first. The five entries differ only in position and
        // colour.
        posX[drawQueueIndex] = (short) (x + 1);
        posY[drawQueueIndex] = (short) y;
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        RenderUtil.colorValue[drawQueueIndex] = borderColor;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        advanceDrawQueue();
        texts[drawQueueIndex] = text;
        commandType[drawQueueIndex] = shapeType;
        posX[drawQueueIndex] = (short) (x - 1);
        posY[drawQueueIndex] = (short) y;
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        RenderUtil.colorValue[drawQueueIndex] = borderColor;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        advanceDrawQueue();
        texts[drawQueueIndex] = text;
        commandType[drawQueueIndex] = shapeType;
        posX[drawQueueIndex] = (short) x;
        posY[drawQueueIndex] = (short) (y + 1);
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        RenderUtil.colorValue[drawQueueIndex] = borderColor;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        advanceDrawQueue();
        texts[drawQueueIndex] = text;
        commandType[drawQueueIndex] = shapeType;
        posX[drawQueueIndex] = (short) x;
        posY[drawQueueIndex] = (short) (y - 1);
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        RenderUtil.colorValue[drawQueueIndex] = borderColor;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        advanceDrawQueue();
        texts[drawQueueIndex] = text;
        commandType[drawQueueIndex] = shapeType;
        posX[drawQueueIndex] = (short) x;
        posY[drawQueueIndex] = (short) y;
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        // The centre copy is queued last and takes fillColor, so it is drawn over the four
        // offset copies if the queue is drawn in order.
        RenderUtil.colorValue[drawQueueIndex] = fillColor;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        advanceDrawQueue();
    }


    /**
     * The region is four bytes: source x, source y, width and height. They are read as unsigned,
     * so a byte of -56 means 200.
     */
    public static void addImageBytes(
            int imageIndex, // 图片索引
            int x,         // 图片绘制的 X 坐标
            int y,         // 图片绘制的 Y 坐标
            byte[] region,      // 图片区域的详细信息数组
            int anchor,   // 文本和图片的锚点（例如，左上角或居中）
            byte transform,// 变换类型（例如，翻转或旋转模式）
            int drawLayer     // 绘制层数（用于排序）
    ) {
        // Culling and the stored region both use the unsigned values, so sizes up to 255 work.
        if (!isOnScreen(x, y, unsignedByte(region[2]), unsignedByte(region[3]), anchor)) {
            return;
        }
        RenderUtil.imageIndex[drawQueueIndex] = (short) imageIndex;
        posX[drawQueueIndex] = (short) x;
        posY[drawQueueIndex] = (short) y;
        RenderUtil.regionX[drawQueueIndex] = (short) unsignedByte(region[0]);
        RenderUtil.regionY[drawQueueIndex] = (short) unsignedByte(region[1]);
        RenderUtil.regionW[drawQueueIndex] = (short) unsignedByte(region[2]);
        RenderUtil.regionH[drawQueueIndex] = (short) unsignedByte(region[3]);
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        flipMode[drawQueueIndex] = transform;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        commandType[drawQueueIndex] = COMMAND_IMAGE;
        advanceDrawQueue();
    }

    /**
     * The region is four shorts in the same order as in addImageBytes. They are used as signed
     * values, so widths are limited to 32767.
     */
    public static void addImageShorts(int imageIndex, int x, int y, short[] region, int anchor, byte transform, int drawLayer) {
        if (!isOnScreen(x, y, region[2], region[3], anchor)) {
            return;
        }
        RenderUtil.imageIndex[drawQueueIndex] = (short) imageIndex;
        posX[drawQueueIndex] = (short) x;
        posY[drawQueueIndex] = (short) y;
        RenderUtil.regionX[drawQueueIndex] = region[0];
        RenderUtil.regionY[drawQueueIndex] = region[1];
        RenderUtil.regionW[drawQueueIndex] = region[2];
        RenderUtil.regionH[drawQueueIndex] = region[3];
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        flipMode[drawQueueIndex] = transform;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        commandType[drawQueueIndex] = COMMAND_IMAGE;
        advanceDrawQueue();
    }

    /**
     * The int region uses the same order. Each value is cast to short when stored, so values above
     * 32767 wrap, while culling sees the full int.
     */
    public static void addImageInts(int imageIndex, int x, int y, int[] region, int anchor, byte transform, int drawLayer) {
        if (!isOnScreen(x, y, region[2], region[3], anchor)) {
            return;
        }
        RenderUtil.imageIndex[drawQueueIndex] = (short) imageIndex;
        posX[drawQueueIndex] = (short) x;
        posY[drawQueueIndex] = (short) y;
        RenderUtil.regionX[drawQueueIndex] = (short) region[0];
        RenderUtil.regionY[drawQueueIndex] = (short) region[1];
        RenderUtil.regionW[drawQueueIndex] = (short) region[2];
        RenderUtil.regionH[drawQueueIndex] = (short) region[3];
        RenderUtil.anchorFlags[drawQueueIndex] = anchor;
        flipMode[drawQueueIndex] = transform;
        RenderUtil.drawLayer[drawQueueIndex] = (short) drawLayer;
        commandType[drawQueueIndex] = COMMAND_IMAGE;
        advanceDrawQueue();
    }

    /**
     * This draws one source rectangle of an image to the Graphics at screen position x, y. Region
     * sizes are cut down to fit the image, and a negative origin or a size of zero or less draws
     * nothing.
     */
    public static void drawImageRegion(
            Graphics graphics,          // 绘制的 Graphics 对象
            int imageIndex,                // 图片的索引
            int x,                             // 绘制的 X 坐标
            int y,                             // 绘制的 Y 坐标
            int regionX,                       // 图片区域的 X 坐标
            int regionY,                       // 图片区域的 Y 坐标
            int regionWidth,                   // 图片区域的宽度
            int regionHeight,                  // 图片区域的高度
            int anchor,                // 锚点方向
            int transform                       // 翻转模式
    ) {
        // Indices from IMAGE_GROUP_SIZE upward come from imageGroups and lower ones from
        // imageCache, so this path never reaches group 0.
        Image image = imageIndex >= IMAGE_GROUP_SIZE ?
                RenderUtil.getImageFromGroup(imageIndex, 0) :  // 从图片组中获取图片
                RenderUtil.getImage(imageIndex);                    // 获取图片

        // The FLIP_ codes map to lcdui Sprite transform numbers: 2 is TRANS_MIRROR, 1 is
        // TRANS_MIRROR_ROT180 (an upside-down image), 3 is TRANS_ROT180 and 5 is TRANS_ROT90.
        // Unknown codes, including 5 from a flipped ROTATE_90, stay at 0, which is TRANS_NONE.
        int transformType = 0;  // 变换类型初始化
        // 根据 transform 设置变换类型
        switch (transform) {
            case FLIP_HORIZONTAL:
                transformType = 2;  // 水平翻转
                break;
            case FLIP_VERTICAL:
                transformType = 1;  // 垂直翻转
                break;
            case FLIP_BOTH:
                transformType = 3;  // 旋转 180 度
                break;
            case ROTATE_90:
                transformType = 5;  // 顺时针旋转 90 度
                break;
            default:
                break;
        }
        // 检查有效性
        if (regionWidth <= 0 || regionHeight <= 0 || regionX < 0 || regionY < 0) {
            return;
        }
        // 处理区域超出图片边界的情况
        if (regionX + regionWidth > image.getWidth()) {
            regionWidth = image.getWidth() - regionX;
        }
        if (regionY + regionHeight > image.getHeight()) {
            regionHeight = image.getHeight() - regionY;
        }
        // 绘制图片区域
        graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transformType, x, y, anchor);
        // 底部锚点时，将 y 移到所绘区域的第一行
        if (anchor == ANCHOR_BOTTOM_LEFT || anchor == (Graphics.BOTTOM | Graphics.RIGHT)) {
            // Graphics places a bottom-anchored area above y. A height of 20 with y at 100 covers
            // rows 80 to 99, and y becomes 81, so a one-row strip anchored at its bottom on 81
            // lands on row 80, the first row of the area.
            y -= regionHeight - 1;
        }

        // 处理不同的变换类型
        switch (transform) {
            // Under FLIP_VERTICAL the first output row shows the region's last source row. The
            // extra one-row draw repaints that row with the same pixels, untransformed.
            case FLIP_VERTICAL:
                // 用区域的最后一行补绘一行像素
                graphics.drawRegion(image, regionX, regionY + regionHeight - 1, regionWidth, 1, 0, x, y, anchor);
                break;
            // Under a 180-degree rotation the first output row is the last source row reversed
            // left to right, and transform 2 (mirror) reproduces that row.
            case FLIP_BOTH:
                // 用镜像后的区域最后一行补绘一行像素
                graphics.drawRegion(image, regionX, regionY + regionHeight - 1, regionWidth, 1, 2, x, y, anchor);
                break;
            default:
                break;
        }
    }

    // 在游戏中绘制文本信息。
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        // 设置绘制裁剪区域（x, y, 宽度, 高度）
        graphics.setClip(0, 0, FrameClock.SCREEN_WIDTH, FrameClock.SCREEN_HEIGHT);

        // 设置绘制文本的颜色
        graphics.setColor(color);

        // 绘制文本
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Culls against a 320x240 screen offset by the map scroll. Only ANCHOR_TOP_LEFT and
     * ANCHOR_BOTTOM_LEFT are handled. Any other anchor returns false, so those commands are
     * silently dropped by every add* method that checks this.
     */
    public static final boolean isOnScreen(int x, int y, int width, int height, int anchor) {
        // Coordinates are world values shifted by the map scroll. With a top-left anchor, screen x
        // -10 and width 16 stay visible because -10 > -16, but width 10 is culled because -10 <=
        // -10. For ANCHOR_BOTTOM_LEFT, y is the bottom edge, so the shape is culled when that edge
        // is at or above the top of the screen, or when y - height is at or below the bottom.
        switch (anchor) {
            case ANCHOR_TOP_LEFT:
                if (x - MapView.scrollX <= -width || x - MapView.scrollX >= FrameClock.SCREEN_WIDTH || y - MapView.scrollY <= -height || y - MapView.scrollY >= FrameClock.SCREEN_HEIGHT) {
                    return false;
                }
                break;
            case ANCHOR_BOTTOM_LEFT:
                if (x - MapView.scrollX <= -width || x - MapView.scrollX >= FrameClock.SCREEN_WIDTH || y - MapView.scrollY <= 0 || y - MapView.scrollY >= FrameClock.SCREEN_HEIGHT + height) {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * This records the slot just filled in drawOrder, then advances the ring index and wraps it.
     * The slot must be fully written before this call, because the next add writes into the
     * following slot.
     */
    private static void advanceDrawQueue() {
        drawOrder[drawOrderCount++] = drawQueueIndex;
        if (++drawQueueIndex == QUEUE_SIZE) {
            drawQueueIndex = 0;
        }
    }

    /**
     * This draws one queued slot. It converts the stored world position to screen space by
     * subtracting the scroll, and drawing a slot does not remove it from the ring.
     */
    public static void drawCommand(Graphics graphics, int index) {
        // 计算绘制的屏幕坐标
        int x = posX[index] - MapView.scrollX;
        int y = posY[index] - MapView.scrollY;

        // 根据命令类型执行不同的绘制操作
        switch (commandType[index]) {
            case COMMAND_ROUND_RECT: // 绘制圆角矩形
                graphics.setClip(0, 0, FrameClock.SCREEN_WIDTH, FrameClock.SCREEN_HEIGHT);
                int y1 = y;
                // 根据锚点调整 y 坐标
                if (anchorFlags[index] != (Graphics.TOP | Graphics.LEFT)) {
                    y1 = y - sizeH[index];
                }
                // 设置颜色
                graphics.setColor(colorValue[index]);
                // 绘制圆角矩形或填充圆角矩形
                if (fillEnabled[index]) {
                    // Here the arc arrays carry the corner arc width and height, not angles.
                    graphics.fillRoundRect(x, y1, sizeW[index], sizeH[index], arcStartAngle[index], arcSweepAngle[index]);
                } else {
                    graphics.drawRoundRect(x, y1, sizeW[index], sizeH[index], arcStartAngle[index], arcSweepAngle[index]);
                }
                break;

            case COMMAND_RECT: // 绘制矩形
                graphics.setClip(0, 0, FrameClock.SCREEN_WIDTH, FrameClock.SCREEN_HEIGHT);
                y1 = y;
                // 根据锚点调整 y 坐标
                if (anchorFlags[index] != (Graphics.TOP | Graphics.LEFT)) {
                    y1 = y - sizeH[index];
                }
                // 设置颜色
                graphics.setColor(colorValue[index]);
                // 绘制矩形或填充矩形
                if (fillEnabled[index]) {
                    graphics.fillRect(x, y1, sizeW[index], sizeH[index]);
                } else {
                    graphics.drawRect(x, y1, sizeW[index], sizeH[index]);
                }
                break;

            case COMMAND_ARC: // 绘制弧形
                graphics.setClip(0, 0, FrameClock.SCREEN_WIDTH, FrameClock.SCREEN_HEIGHT);
                y1 = y;
                // 根据锚点调整 y 坐标
                if (anchorFlags[index] != (Graphics.TOP | Graphics.LEFT)) {
                    y1 = y - sizeH[index];
                }
                // 设置颜色
                graphics.setColor(colorValue[index]);
                // 绘制弧形或填充弧形
                if (fillEnabled[index]) {
                    // fillArc and drawArc take the start angle and arc angle in degrees,
                    // counter-clockwise from the three o'clock position.
                    graphics.fillArc(x, y1, sizeW[index], sizeH[index], arcStartAngle[index], arcSweepAngle[index]);
                } else {
                    graphics.drawArc(x, y1, sizeW[index], sizeH[index], arcStartAngle[index], arcSweepAngle[index]);
                }
                break;

            case COMMAND_TEXT: // 绘制文本
                // Bottom-centred text is lowered by half of FrameClock.fontHeight, while other
                // anchors draw at y unchanged. After drawing, the slot drops its string.
                drawText(graphics, texts[index], x, y + (anchorFlags[index] == ANCHOR_BOTTOM_HCENTER ? FrameClock.fontHeight / 2 : 0), anchorFlags[index], colorValue[index]);
                texts[index] = null;
                break;

            case COMMAND_IMAGE: // 绘制图像
                // Image slots pass the stored region and flipMode straight on, because culling
                // already happened when the slot was queued.
                drawImageRegion(graphics, imageIndex[index], x, y, regionX[index], regionY[index], regionW[index], regionH[index], anchorFlags[index], flipMode[index]);
                break;
        }
    }

    /**
     * This tests bit number flag of value. For example, value 10 (binary 1010) gives true for
     * flags 1 and 3 and false for flags 0 and 2.
     */
    public static boolean hasFlag(short value, byte flag) {
        // 将 `value` 向右移动 `flag` 位，
        // 然后与 1 进行按位与操作。
        // 这样，如果 `flag` 位的值为 1，表达式结果将为 1；
        // 否则为 0。

        // 将移位结果与 1 进行按位与操作，
        // 然后与 1 进行比较。
        // 如果结果为 1，说明标志位在值中是设置的。
        return (value >> flag & 1) == 1;
    }

    /**
     * This loads the named images from /imgMapPackage.dat into imageGroups[groupIndex], with slot
     * k holding imageNames[k]. The package holds the short 'A', then a short count, then count
     * names each prefixed by one length byte, then count pairs of int start and end offsets, then
     * the image bytes. The image bytes are read in one forward pass.
     */
    public static void loadImageGroup(String[] imageNames, int groupIndex) {
        // Load the map image package from /imgMapPackage.dat
        DataInputStream stream = new DataInputStream(RenderUtil.class.getResourceAsStream("/imgMapPackage.dat"));
        String[] packNames = null;
        short numImages = 0;

        // Load image names from the package
        try {
            // Verify that the file is a valid package format
            if ((char) readShort(stream) != 'A') {
                System.out.println("map file format error");
                return;
            }

            // Read the number of images in the package
            numImages = readShort(stream);
            // The count is a signed short, so the package holds at most 32767 names.
            packNames = new String[numImages];

            // Read the image names from the package
            for (int k = 0; k < packNames.length; k++) {
                // stream.read() yields 0 to 255, so each name is at most 255 bytes of UTF-8.
                byte[] nameBytes = new byte[stream.read()];
                stream.readFully(nameBytes);
                packNames[k] = new String(nameBytes, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Prepare the image group
        imageGroups[groupIndex] = null;
        imageGroups[groupIndex] = new Image[imageNames.length];

        // indexMapping[k] is the package position of imageNames[k], and sortedIndices holds the
        // same positions before it is sorted. A name absent from the package leaves both entries
        // at 0.
        int[] sortedIndices = new int[imageNames.length];
        int[] indexMapping = new int[imageNames.length];

        // Map image names to indices in the packNames array
        for (int k = 0; k < imageNames.length; k++) {
            for (int m = 0; m < packNames.length; m++) {
                if (imageNames[k].equals(packNames[m])) {
                    indexMapping[k] = m;
                    sortedIndices[k] = m;
                }
            }
        }

        // Sort the indices of the images to be loaded
        for (int k = 0; k < sortedIndices.length; k++) {
            // This ascending sort lets the entries be read in file order using only forward skips.
            // The XOR swap needs two distinct slots, which holds because m starts at k + 1.
            for (int m = k + 1; m < sortedIndices.length; m++) {
                if (sortedIndices[k] > sortedIndices[m]) {
                    // Swap values
                    sortedIndices[k] ^= sortedIndices[m];
                    sortedIndices[m] ^= sortedIndices[k];
                    sortedIndices[k] ^= sortedIndices[m];
                }
            }
        }

        // Load image data based on the sorted indices
        try {
            // Even entries are start offsets and odd entries are end offsets, both counted from
            // the first byte after this table.
            int[] offsets = new int[numImages << 1];
            for (int k = 0; k < offsets.length; k++) {
                offsets[k] = readInt(stream);
            }

            // preOffset is the position the stream has reached, measured from the start of the
            // image bytes.
            int preOffset = 0;
            for (int k = 0; k < sortedIndices.length; k++) {
                int startOffset = offsets[sortedIndices[k] << 1];
                int nextOffset = offsets[(sortedIndices[k] << 1) + 1];
                int length = nextOffset - startOffset;
                // This is the skip distance from the current position. For example, entries 1 at
                // 0..400 and 4 at 900..1300 read 400 bytes, set preOffset to 400, then skip 500
                // and read 400 more.
                int offset = startOffset - preOffset;

                byte[] imageData = new byte[length];

                stream.skipBytes(offset);
                stream.readFully(imageData, 0, length);

                // Assign the loaded image to the appropriate place in the image group
                for (int m = 0; m < indexMapping.length; m++) {
                    if (indexMapping[m] == sortedIndices[k]) {
                        imageGroups[groupIndex][m] = Image.createImage(imageData, 0, imageData.length);
                        break;
                    }
                }

                // After the read, the stream sits at this entry's end, and the next skip is
                // measured from there.
                preOffset = length + startOffset;
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This builds a big-endian int from four bytes, most significant first, so the bytes 00 00 01
     * 2C give 300.
     */
    public static final int readInt(InputStream stream) throws Exception {
        return stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read();
    }

    /**
     * This builds a big-endian short from two bytes, shifting the high byte up first. The bytes 00
     * 41 give 65, the character 'A' that the package readers check.
     */
    public static final short readShort(InputStream stream) throws Exception {
        short value = (short) stream.read();
        value <<= 8;
        value = (short) (value | stream.read());
        return value;
    }

    /**
     * This maps a signed byte to the range 0 to 255, so -1 becomes 255 and -56 becomes 200.
     */
    public static int unsignedByte(byte value) {
        return (value >= 0) ? value : (value + 0x100);
    }

    /**
     * The result is true when the roll is below percentage, so a larger percentage passes more
     * often.
     */
    public static boolean chanceRoll(int percentage) {
        int roll = GameEngine.randomBelow(100);
        return roll < percentage;
    }

    /**
     * This runs integer Newton iteration on x * 10000, so the result is the floor of 100 times the
     * square root of x. It starts above the root at 10000 + x, stops as soon as an estimate fails
     * to shrink, and returns the previous estimate; for x = 4 it ends at 200. Zero and negative x
     * return 0, and x * 10000 must fit in a long.
     */
    public static final long sqrt(long x) {
        long estimate = 10000L + x;
        long previous;
        if (x > 0L) {
            do {
                previous = estimate;
                estimate = (x * 10000L / estimate + estimate) / 2L;
            } while (estimate < previous);
            return previous;
        }
        return 0L;
    }

    /**
     * This multiplies repeatedly. An exponent of 0 or less returns 1, and 10 to the power 10
     * already exceeds int and wraps.
     */
    static int power(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;  // 返回计算后的结果
    }

    /**
     * When align is 1, digits are drawn right to left from x by recursion, with the last
     * digit at x. Otherwise they are drawn left to right starting at x. Each glyph is charWidth wide
     * in the strip, and charSpace is the extra gap.
     */
    public static void drawNumber(int number, int imageIndex, int rowIndex, int x, int y, int charWidth, int charHeight, int charSpace, int align, int drawLayer) {
        // On the right-aligned path, each call draws the lowest digit and recurses with number /
        // 10 one glyph step to the left. For example, 305 at x 100 with charWidth 8 and charSpace
        // 1 draws 5 at 100, 0 at 91 and 3 at 82. Zero draws a single 0.
        if (align == 1) {
            int digit = number % 10;
            // The glyph for digit d is in column d and row rowIndex of the strip. For
            // example, digit 7 with charWidth 8 is read from x = 56.
            int sourceX = digit * charWidth;
            int sourceY = rowIndex * charHeight;
            // Glyphs are anchored bottom-left, so y is the bottom of the digits, and
            // addImageClipped culls against that bottom edge.
            addImageClipped(imageIndex, x, y, sourceX, sourceY, charWidth, charHeight, Graphics.BOTTOM | Graphics.LEFT, FLIP_NONE, drawLayer);
            if (number / 10 > 0) {
                drawNumber(number / 10, imageIndex, rowIndex, x - charWidth - charSpace, y, charWidth, charHeight, charSpace, 1, drawLayer);
            }
        } else {
            // The left-aligned path takes digits from the most significant place using powers of
            // ten. For example, 305 gives 305 / 100 = 3, then 5 / 10 = 0, then 5 / 1 = 5.
            int quotient = number;
            int placeValue = digitCount(quotient) - 1;
            int drawPositionOffset = 0;
            while (placeValue >= 0) {
                int digitValue = quotient / power(10, placeValue);
                int sourceX = digitValue * charWidth;
                int sourceY = rowIndex * charHeight;
                addImageClipped(imageIndex, x + drawPositionOffset, y, sourceX, sourceY, charWidth, charHeight, Graphics.BOTTOM | Graphics.LEFT, FLIP_NONE, drawLayer);
                quotient %= power(10, placeValue);
                placeValue--;
                // Example: 305 with charWidth 8 and charSpace 1 puts the glyphs at x, x + 9 and x +
                // 18.
                drawPositionOffset += charWidth + charSpace;
            }
        }
    }

    /**
     * This counts decimal digits by dividing by ten, so 0 gives 1 and 305 gives 3. Negative input
     * gives 1, because the loop test is never above zero.
     */
    static int digitCount(int number) {
        int count = 1;  // 初始化计数器为1，因为任何数字至少有一位
        // 每次除以10后，计数器加1，直到剩下一位
        for (int rest = number; rest / 10 > 0; rest /= 10) {
            count++;
        }
        return count;  // 返回计算得到的位数
    }

    // 判断两个矩形是否发生碰撞
    public static boolean rectsOverlap(int rect1X, int rect1Y, int rect1Width, int rect1Height, int rect2X, int rect2Y, int rect2Width, int rect2Height) {
        // Both Y values are bottom edges, and the code turns them into top edges before the test.
        // The comparisons are strict, so rectangles that only share an edge, such as one at x 0
        // with width 10 and one at x 10, do not overlap.
        rect1Y -= rect1Height;
        rect2Y -= rect2Height;
        return rect1X < rect2X + rect2Width && rect2X < rect1X + rect1Width && rect1Y < rect2Y + rect2Height && rect2Y < rect1Y + rect1Height;
    }

    /**
     * This gives a coarse sine times 1000 from coarseSineTable, in 10-degree steps with the
     * remainder dropped. For example, 35 gives index 9 - 55 / 10 = 4, which is 643 (sin 40), and
     * 210 gives -500. The angle must be zero or more, because a negative remainder such as -30
     * gives index -3.
     */
    public static int sine(int angle) {
        if (180 - (angle % 360) >= 0) {
            return coarseSineTable[9 - Math.abs(90 - (angle % 360)) / 10];
        }
        return coarseSineTable[9 - Math.abs(270 - (angle % 360)) / 10] * -1;
    }

    /**
     * This gives a coarse cosine times 1000, chosen by quadrant: 60 gives 500, 120 gives -500, 240
     * gives -500 and 300 gives 500. As with sine, the angle must not be negative.
     */
    public static int cosine(int angle) {
        if (90 - (angle % 360) >= 0 || (angle % 360) - 270 >= 0) {
            if (90 - (angle % 360) >= 0) {
                return coarseSineTable[9 - (angle % 360) / 10];
            }
            return coarseSineTable[(angle % 360) % 90 / 10];
        }
        if (180 - (angle % 360) >= 0) {
            return coarseSineTable[((angle % 360) - 90) / 10] * -1;
        }
        return coarseSineTable[9 - (angle % 360) % 90 / 10] * -1;
    }

    /**
     * This gives sine in 1/65536 units with one-degree steps. Adding 3600 first keeps angles down
     * to -3600 non-negative, so -30 becomes 330 and returns -32767. The second quadrant mirrors
     * around 90, and the third and fourth quadrants negate: 120 gives sineTable[60] and 200 gives
     * -sineTable[20].
     */
    public static int lookupSine(int angle) {
        angle = (angle + 3600) % 360;
        if (angle <= 90) {
            return sineTable[angle];
        } else if (angle <= 180) {
            return sineTable[180 - angle];
        } else {
            return angle <= 270 ? -sineTable[angle - 180] : -sineTable[360 - angle];
        }
    }

    /**
     * This reads one named entry from a packed resource with the same layout as /imgMapPackage.dat
     * and returns its bytes. It returns null when the header is not 'A', when no name matches, or
     * when any read fails. A missing resource gives a null stream, which makes the first read
     * throw.
     */
    public static byte[] loadResourceEntry(String resourcePath, String entryName) {
        DataInputStream stream = new DataInputStream(RenderUtil.class.getResourceAsStream(resourcePath));
        String[] names = null;
        int[] offsetLengths = null;
        byte[] data = null;

        int entryIndex = -1;
        try {
            // The header check is the same as in loadImageGroup.
            char id = (char) readShort(stream);
            if (id != 'A') {
                System.out.println("map file format error");
                return null;
            }

            short count = readShort(stream);
            names = new String[count];

            // Every name is read even after a match, because the offset table follows the full
            // name list.
            for (int i = 0; i < names.length; i++) {
                byte[] entryNameBytes = new byte[stream.read()];
                stream.readFully(entryNameBytes);
                names[i] = new String(entryNameBytes, "UTF-8");
                // A later entry with the same name replaces an earlier match, so the last
                // duplicate wins.
                if (names[i].equals(entryName)) {
                    entryIndex = i;
                }
            }

            if (entryIndex == -1) {
                return null;
            }

            offsetLengths = new int[count * 2];
            for (int i = 0; i < count; i++) {
                offsetLengths[i * 2] = readInt(stream);
                // The odd slots hold the length, end minus start. The even slots keep the start
                // offset, counted from the end of the table.
                offsetLengths[i * 2 + 1] = readInt(stream) - offsetLengths[i * 2];
            }

            // After the table the stream sits at the first data byte, so the start offset is
            // exactly the distance to skip.
            int offset = offsetLengths[entryIndex * 2];
            int length = offsetLengths[entryIndex * 2 + 1];
            byte[] entryData = new byte[length];

            stream.skipBytes(offset);
            stream.readFully(entryData, 0, length);
            stream.close();

            data = entryData;

        } catch (Exception exception) {
            data = null;
        } finally {
            // The finally block also closes the stream and ignores any exception, so every path
            // closes it, including the early null returns.
            try {
                stream.close();
            } catch (Exception exception) {
            }
        }

        return data;
    }

    /**
     * This looks the entry up in /scene.dat and returns null if the entry is missing or cannot be
     * read.
     */
    public static byte[] loadSceneData(String sceneResourceName) {
        return loadResourceEntry("/scene.dat", sceneResourceName);
    }

    /**
     * This performs the same lookup against /map.dat.
     */
    public static byte[] loadMapData(String resourceIdentifier) {
        return loadResourceEntry("/map.dat", resourceIdentifier);
    }

    /**
     * This performs the same lookup against /deck.dat.
     */
    public static byte[] loadDeckData(String resourceName) {
        return loadResourceEntry("/deck.dat", resourceName);
    }
}
