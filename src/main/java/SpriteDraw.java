/*
 * Queues 2D draw commands for a 176x204 view into a fixed table of parallel arrays and later
 * replays them onto a MIDP Graphics. It also loads and caches the images and packed .dat data that
 * those commands and other code use. Each queue method culls in world coordinates with isOnScreen,
 * fills the slot at writeIndex, then calls advanceQueue, which appends that slot to order and
 * wraps writeIndex at capacity. drawEntry reads a slot back, subtracts MapView.scrollX and
 * scrollY, and dispatches on kind. Image ids below TILE_PAGE_SIZE name lazily loaded entries of
 * imageNames, and larger ids name tiles in pages filled by loadTiles.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the program has one draw queue, one image cache and one data cache,
 * shared by every caller.
 */
public final class SpriteDraw {
	/**
	 * Number of tile images in one page of tileImages.
	 */
	public static final int TILE_PAGE_SIZE = 200;
	/**
	 * A name's position here is its image id for getImage and queueImage, and it loads from
	 * /images/<name>.png. Every index is below TILE_PAGE_SIZE, so drawImageRegion resolves these
	 * ids through getImage. releaseMidImages depends on positions 58 to 89 holding "eft1" through
	 * "eft_sword", so inserting or reordering names shifts which images it drops.
	 */
	public static final String[] imageNames = { "bbg2", "bomb", "bomb1", "bt_arrow1", "bt_arrow2", "bt_iscon", "bt_line", "bt_mainbox", "bt_menuword", "bt_mwsel", "bt_num1", "buff2", "buff3", "buff4", "buff5_0", "buff5_1", "buff6_0", "buff6_1", "c_chezi", "c_chilun", "c_chu1", "c_chu2", "c_chuan1", "c_chuang", "c_chuanhu", "c_dao", "c_daoju", "c_didong", "c_dunpai", "c_fangwu1", "c_fangwu2", "c_fangwu3", "c_fangzi1", "c_fangzi2", "c_fangzi3", "c_guopan1", "c_guopan2", "c_huantan", "c_huopeng", "c_jiangtai", "c_kuijia", "c_louti", "c_louti2", "c_lvguan", "c_pengquan", "c_qizhi", "c_shitou1", "c_shitou2", "c_shixiang1", "c_shu1", "c_shu2", "c_shuzhuangtai", "c_wangzuo", "c_yanchong", "c_yiji", "c_zhangpeng", "c_zhutai", "cp", "eft1", "eft10", "eft11", "eft13", "eft14", "eft17", "eft19", "eft2", "eft20", "eft22", "eft23", "eft24", "eft25", "eft26", "eft28", "eft3", "eft30", "eft37", "eft4", "eft41", "eft42", "eft46", "eft48", "eft5", "eft50", "eft51", "eft52", "eft6", "eft7", "eft_firefall", "eft_light", "eft_sword", "f0", "f1", "f10", "f11", "f12", "f13", "f14", "f15", "f16", "f17", "f18", "f3", "f4", "f5", "f8", "jb_fz_pink", "jb_fz_pur1", "mapMark", "money", "more_arrow", "opening", "r0", "r1", "r2", "r3", "s0", "s1", "s11", "s12", "s14", "s15", "s16", "s18", "s2", "s20", "s21", "s27", "s28", "s29", "s3", "s30", "s31", "s33", "s36", "s38", "s39", "s4", "s5", "s6", "s7", "sp", "spurtattack", "ui_arrow", "ui_bagTitle", "ui_bar1", "ui_dec", "ui_equIcon", "ui_expline", "ui_head", "ui_headSel", "ui_info", "ui_info1", "ui_infobg", "ui_levnum", "ui_line", "ui_linenum", "ui_menubg", "ui_mmsel", "ui_more", "ui_num", "ui_scroll", "ui_scrollHead", "ui_sel", "ui_subselection", "ui_updateTitle", "ui_upSel", "ui_valueTile", "ui_wing", "ui_word", "w_cloud", "s40", "ui_value", "s13", "s8", "s10", "s9" };
	/**
	 * Parallel to imageNames. A slot stays null until getImage first asks for it, and it returns
	 * to null after releaseImage.
	 */
	private static Image[] imageCache = new Image[SpriteDraw.imageNames.length];
	/**
	 * Three pages of tiles. A page is null until loadTiles fills it and again after
	 * releaseTilesExcept drops it, so getTileImage on an unloaded page fails.
	 */
	private static Image[][] tileImages = new Image[3][];
	public static final byte MODE_0 = 0;
	public static final byte MODE_1 = 1;
	public static final byte MODE_2 = 2;
	public static final byte MODE_3 = 3;
	/**
	 * Values stored in kind and dispatched in drawEntry. drawEntry has cases for kinds 0, 1, 2, 4
	 * and 5 only.
	 */
	public static final byte COMMAND_ROUND_RECT = 0;
	public static final byte COMMAND_RECT = 1;
	public static final byte COMMAND_ARC = 2;
	public static final byte COMMAND_3 = 3;
	public static final byte COMMAND_TEXT = 4;
	public static final byte COMMAND_IMAGE = 5;
	/**
	 * Number of slots in every entry column and in order. Change it only through setCapacity,
	 * which reallocates all the arrays together.
	 */
	public static int capacity = 220;
	/**
	 * Slot the next queue call writes. It runs 0..capacity-1 and wraps to 0, so once more than
	 * capacity entries are queued the oldest slots are overwritten.
	 */
	static int writeIndex = 0;
	/**
	 * Slot indices in the order they were queued, with orderCount entries valid. Because
	 * writeIndex wraps, the same slot number can appear more than once.
	 */
	public static short[] order = new short[capacity];
	/**
	 * advanceQueue increments it without wrapping, and within this class only setCapacity sets it
	 * back to zero.
	 */
	public static short orderCount = 0;
	/**
	 * Entry columns: one slot index addresses the same entry in every array below. A queue method
	 * writes only the columns it needs, so any column it skips keeps whatever the slot's previous
	 * entry left there.
	 */
	static short[] srcX = new short[SpriteDraw.capacity];
	static short[] srcY = new short[SpriteDraw.capacity];
	static short[] srcWidth = new short[SpriteDraw.capacity];
	static short[] srcHeight = new short[SpriteDraw.capacity];
	static short[] posX = new short[SpriteDraw.capacity];
	static short[] posY = new short[SpriteDraw.capacity];
	static short[] sizeW = new short[SpriteDraw.capacity];
	static short[] sizeH = new short[SpriteDraw.capacity];
	/**
	 * Besides arcs, drawEntry passes these two as the corner arc width and height of round
	 * rectangles.
	 */
	static short[] arcStart = new short[SpriteDraw.capacity];
	static short[] arcAngle = new short[SpriteDraw.capacity];
	static short[] drawLayer = new short[SpriteDraw.capacity];
	static short[] imageId = new short[SpriteDraw.capacity];
	/**
	 * Holds a Graphics anchor. The same value also selects the culling rule in isOnScreen and
	 * whether drawEntry treats y as a shape's bottom edge.
	 */
	static byte[] anchorFlags = new byte[SpriteDraw.capacity];
	/**
	 * Values 0 to 3, mapped to Sprite transforms in drawImageRegion.
	 */
	static byte[] flipMode = new byte[SpriteDraw.capacity];
	static boolean[] filled = new boolean[SpriteDraw.capacity];
	static int[] color = new int[SpriteDraw.capacity];
	/**
	 * drawEntry nulls a slot's text after drawing it, so the String is not held until the slot is
	 * reused.
	 */
	static String[] text = new String[SpriteDraw.capacity];
	static byte[] kind = new byte[SpriteDraw.capacity];
	public static final byte FLAG_15 = 15;
	public static final byte FLAG_14 = 14;
	public static final byte FLAG_13 = 13;
	public static final byte FLAG_12 = 12;
	public static final byte FLAG_11 = 11;
	public static final byte FLAG_10 = 10;
	public static final byte FLAG_9 = 9;
	public static final byte FLAG_8 = 8;
	public static final byte FLAG_7 = 7;
	public static final byte FLAG_6 = 6;
	public static final byte FLAG_5 = 5;
	public static final byte FLAG_4 = 4;
	public static final byte FLAG_3 = 3;
	public static final byte FLAG_2 = 2;
	public static final byte FLAG_1 = 1;
	public static final byte FLAG_0 = 0;
	public static final int INDEX_1 = 1;
	public static final int INDEX_3 = 3;
	public static final int INDEX_0 = 0;
	public static final int INDEX_2 = 2;
	/**
	 * Maps block names to their byte arrays. loadBuffDat fills it, getBuffData reads it, and
	 * removeBuffData drops entries.
	 */
	static Hashtable dataCache = new Hashtable();
	public static final short SHORT_0 = 0;
	public static final short SHORT_1 = 1;
	public static final short SHORT_2 = 2;
	public static final short SHORT_3 = 3;
	public static final short SHORT_4 = 4;
	public static final short SHORT_5 = 5;
	public static final short SHORT_6 = 6;
	public static final short SHORT_7 = 7;
	public static final short SHORT_8 = 8;
	public static final short SHORT_9 = 9;
	public static final short SHORT_10 = 10;
	public static final short SHORT_11 = 11;
	public static final short SHORT_12 = 12;
	public static final short SHORT_13 = 13;
	public static final short SHORT_14 = 14;
	public static final short SHORT_15 = 15;
	public static final short SHORT_16 = 16;
	public static final short SHORT_17 = 17;
	public static final short SHORT_18 = 18;
	public static final short SHORT_19 = 19;
	public static final short SHORT_20 = 20;
	public static final short SHORT_21 = 21;
	public static final short SHORT_22 = 22;
	public static final short SHORT_23 = 23;
	public static final short SHORT_24 = 24;
	public static final short SHORT_25 = 25;
	public static final short SHORT_26 = 26;
	public static final short SHORT_27 = 27;
	public static final short SHORT_28 = 28;
	public static final short SHORT_29 = 29;
	public static final short SHORT_30 = 30;
	public static final short SHORT_31 = 31;
	public static final short SHORT_32 = 32;
	public static final short SHORT_33 = 33;
	public static final short SHORT_34 = 34;
	public static final short SHORT_35 = 35;
	public static final short SHORT_36 = 36;
	public static final short SHORT_37 = 37;
	public static final short SHORT_38 = 38;
	public static final short SHORT_39 = 39;
	public static final short SHORT_40 = 40;
	public static final short SHORT_41 = 41;
	public static final short SHORT_42 = 42;
	public static final short SHORT_43 = 43;
	public static final short SHORT_44 = 44;
	public static final short SHORT_45 = 45;
	public static final short SHORT_46 = 46;
	public static final short SHORT_47 = 47;
	public static final short SHORT_48 = 48;
	public static final short SHORT_49 = 49;
	public static final short SHORT_50 = 50;
	public static final short SHORT_51 = 51;
	public static final short SHORT_52 = 52;
	public static final short SHORT_53 = 53;
	public static final short SHORT_54 = 54;
	public static final short SHORT_55 = 55;
	public static final short SHORT_56 = 56;
	public static final short SHORT_57 = 57;
	public static final short SHORT_58 = 58;
	public static final short SHORT_59 = 59;
	public static final short SHORT_60 = 60;
	public static final short SHORT_61 = 61;
	public static final short SHORT_62 = 62;
	public static final short SHORT_63 = 63;
	public static final short SHORT_64 = 64;
	public static final short SHORT_65 = 65;
	public static final short SHORT_66 = 66;
	public static final short SHORT_67 = 67;
	public static final short SHORT_68 = 68;
	public static final short SHORT_69 = 69;
	public static final short SHORT_70 = 70;
	public static final short SHORT_71 = 71;
	public static final short SHORT_72 = 72;
	public static final short SHORT_73 = 73;
	public static final short SHORT_74 = 74;
	public static final short SHORT_75 = 75;
	public static final short SHORT_76 = 76;
	public static final short SHORT_77 = 77;
	public static final short SHORT_78 = 78;
	public static final short SHORT_79 = 79;
	public static final short SHORT_80 = 80;
	public static final short SHORT_81 = 81;
	public static final short SHORT_82 = 82;
	public static final short SHORT_83 = 83;
	public static final short SHORT_84 = 84;
	public static final short SHORT_85 = 85;
	public static final short SHORT_86 = 86;
	public static final short SHORT_87 = 87;
	public static final short SHORT_88 = 88;
	public static final short SHORT_89 = 89;
	public static final short SHORT_90 = 90;
	public static final short SHORT_91 = 91;
	public static final short SHORT_92 = 92;
	public static final short SHORT_93 = 93;
	public static final short SHORT_94 = 94;
	public static final short SHORT_95 = 95;
	public static final short SHORT_96 = 96;
	public static final short SHORT_97 = 97;
	public static final short SHORT_98 = 98;
	public static final short SHORT_99 = 99;
	public static final short SHORT_100 = 100;
	public static final short SHORT_101 = 101;
	public static final short SHORT_102 = 102;
	public static final short SHORT_103 = 103;
	public static final short SHORT_104 = 104;
	public static final short SHORT_105 = 105;
	public static final short SHORT_106 = 106;
	public static final short SHORT_107 = 107;
	public static final short SHORT_108 = 108;
	public static final short SHORT_109 = 109;
	public static final short SHORT_110 = 110;
	public static final short SHORT_111 = 111;
	public static final short SHORT_112 = 112;
	public static final short SHORT_113 = 113;
	public static final short SHORT_114 = 114;
	public static final short SHORT_115 = 115;
	public static final short SHORT_116 = 116;
	public static final short SHORT_117 = 117;
	public static final short SHORT_118 = 118;
	public static final short SHORT_119 = 119;
	public static final short SHORT_120 = 120;
	public static final short SHORT_121 = 121;
	public static final short SHORT_122 = 122;
	public static final short SHORT_123 = 123;
	public static final short SHORT_124 = 124;
	public static final short SHORT_125 = 125;
	public static final short SHORT_126 = 126;
	public static final short SHORT_127 = 127;
	public static final short SHORT_128 = 128;
	public static final short SHORT_129 = 129;
	public static final short SHORT_130 = 130;
	public static final short SHORT_131 = 131;
	public static final short SHORT_132 = 132;
	public static final short SHORT_133 = 133;
	public static final short SHORT_134 = 134;
	public static final short SHORT_135 = 135;
	public static final short SHORT_136 = 136;
	public static final short SHORT_137 = 137;
	public static final short SHORT_138 = 138;
	public static final short SHORT_139 = 139;
	public static final short SHORT_140 = 140;
	public static final short SHORT_141 = 141;
	public static final short SHORT_142 = 142;
	public static final short SHORT_143 = 143;
	public static final short SHORT_144 = 144;
	public static final short SHORT_145 = 145;
	public static final short SHORT_146 = 146;
	public static final short SHORT_147 = 147;
	public static final short SHORT_148 = 148;
	public static final short SHORT_149 = 149;
	public static final short SHORT_150 = 150;
	public static final short SHORT_151 = 151;
	public static final short SHORT_152 = 152;
	public static final short SHORT_153 = 153;
	public static final short SHORT_154 = 154;
	public static final short SHORT_155 = 155;
	public static final short SHORT_156 = 156;
	public static final short SHORT_157 = 157;
	public static final short SHORT_158 = 158;
	public static final short SHORT_159 = 159;
	public static final short SHORT_160 = 160;
	public static final short SHORT_161 = 161;
	public static final short SHORT_162 = 162;
	public static final short SHORT_163 = 163;
	public static final short SHORT_164 = 164;
	public static final short SHORT_165 = 165;
	public static final short SHORT_166 = 166;
	public static final short SHORT_167 = 167;
	public static final short SHORT_168 = 168;
	public static final short SHORT_169 = 169;
	public static final short SHORT_170 = 170;
	public static final short SHORT_171 = 171;
	public static final short SHORT_172 = 172;
	public static final short SHORT_173 = 173;
	public static final short SHORT_174 = 174;
	public static final short SHORT_175 = 175;
	/**
	 * These equal the MIDP Graphics combinations TOP|LEFT (16|4), BOTTOM|LEFT (32|4) and
	 * BOTTOM|HCENTER (32|1).
	 */
	public static final int ANCHOR_TOP_LEFT = 20;
	public static final int ANCHOR_BOTTOM_LEFT = 36;
	public static final int ANCHOR_BOTTOM_HCENTER = 33;
	
	/**
	 * Queues every part of one group as a bottom-left-anchored sprite cut from imageId. regions
	 * supplies each part's source rectangle, and groups[groupIndex] supplies the part list.
	 */
	public static void queueGroup(final short imageId, final byte[][] groups, final byte[][] regions, final int baseX, final int baseY, final int groupIndex, final boolean flip, final int drawLayer) {
		final byte[] group = groups[groupIndex];
		// Each part takes five values: region index, x offset, y offset, x offset used when
		// flipped, and transform. A group whose length is not a multiple of five overruns on its
		// last part.
		for (int i = 0; i < group.length; i += 5) {
			// Flipping swaps in the alternate x offset and toggles bit 0 of the transform. That
			// turns 0 into 1 and 2 into 3 and back, so it adds or removes the horizontal mirror
			// that drawImageRegion maps mode 1 to.
			queueSprite(imageId, baseX + group[i + (flip ? 3 : 1)], baseY + group[i + 2], regions[group[i]], ANCHOR_BOTTOM_LEFT, flip ? ((byte)(group[i + 4] ^ 1)) : group[i + 4], drawLayer);
		}
	}

	/**
	 * Same as the byte version, with 16-bit part values so that offsets can pass 127.
	 */
	public static void queueGroup(final short imageId, final short[][] groups, final byte[][] regions, final int baseX, final int baseY, final int groupIndex, final boolean flip, final int drawLayer) {
		final short[] group = groups[groupIndex];
		for (int i = 0; i < group.length; i += 5) {
			queueSprite(imageId, baseX + group[i + (flip ? 3 : 1)], baseY + group[i + 2], regions[group[i]], ANCHOR_BOTTOM_LEFT, (byte) (flip ? group[i + 4] ^ 1 : group[i + 4]), drawLayer);
		}
	}

	/**
	 * Same again, with short source rectangles, which queueSprite copies without the unsigned
	 * conversion.
	 */
	public static void queueGroup(final short imageId, final short[][] groups, final short[][] regions, final int baseX, final int baseY, final int groupIndex, final boolean flip, final int drawLayer) {
		final short[] group = groups[groupIndex];
		for (int i = 0; i < group.length; i += 5) {
			queueSprite(imageId, baseX + group[i + (flip ? 3 : 1)], baseY + group[i + 2], regions[group[i]], ANCHOR_BOTTOM_LEFT, (byte) (flip ? group[i + 4] ^ 1 : group[i + 4]), drawLayer);
		}
	}

	/**
	 * Loads the image on first use and caches it. Queue methods that call this can therefore
	 * trigger file reads in the middle of a frame.
	 */
	public static Image getImage(final int index) {
		Image image = imageCache[index];
		if (image == null) {
			// When loadImage fails it returns null, so the slot stays empty and the next call
			// tries loading again.
			imageCache[index] = loadImage(imageNames[index]);
			image = imageCache[index];
		}
		return image;
	}

	/**
	 * Splits a tile id into page and position. Example: id 437 gives page 2, position 37, the 38th
	 * name passed to loadTiles for page 2.
	 */
	public static Image getTileImage(final int index, final int p1) {
		final int page = index / TILE_PAGE_SIZE;
		final int pageIndex = index % TILE_PAGE_SIZE;
		return tileImages[page][pageIndex];
	}

	public static Image createImage(final int width, final int height) {
		return Image.createImage(width, height);
	}

	/**
	 * Any failure, including a missing resource, is logged and turned into a null return instead
	 * of an exception.
	 */
	public static Image loadImage(final String name) {
		try {
			return Image.createImage("/images/" + name + ".png");
		} catch (Exception e) {
			System.out.println("imgName:" + name);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only drops the cache reference, and the next getImage for this index loads the file again.
	 */
	public static void releaseImage(final int index) {
		imageCache[index] = null;
	}

	/**
	 * Releases every cached image whose index is absent from indices. An empty array releases all
	 * of them, and values outside the cache range simply match nothing.
	 */
	public static void releaseImagesExcept(final int[] indices) {
		for (int index = 0; index < imageCache.length; ++index) {
			boolean release = true;
			for (int i = 0; i < indices.length; ++i) {
				if (indices[i] == index) {
					release = false;
					break;
				}
			}
			if (release) {
				releaseImage(index);
			}
		}
	}

	/**
	 * Same rule as releaseImagesExcept, but the indices name tile pages 0 to 2.
	 */
	public static void releaseTilesExcept(final int[] indices) {
		for (int page = 0; page < tileImages.length; ++page) {
			boolean release = true;
			for (int i = 0; i < indices.length; ++i) {
				if (indices[i] == page) {
					release = false;
					break;
				}
			}
			if (release) {
				tileImages[page] = null;
			}
		}
	}

	/**
	 * Index 74 is skipped, so "eft30" stays cached while the other "eft" entries are released.
	 */
	public static void releaseMidImages() {
		for (int i = 58; i <= 89; ++i) {
			if (i != 74) {
				releaseImage(i);
			}
		}
	}

	/**
	 * Text is not culled, so the entry is queued even when the position lies off screen.
	 */
	public static void queueText(final byte kind, final String text, final int x, final int y, final int alignment, final int color, final int drawLayer) {
		SpriteDraw.text[writeIndex] = text;
		SpriteDraw.kind[writeIndex] = kind;
		posX[writeIndex] = (short) x;
		posY[writeIndex] = (short) y;
		SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
		SpriteDraw.color[writeIndex] = color;
		SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
		advanceQueue();
	}

	/**
	 * Sizes are stored as short, so a width or height above 32767 wraps when cast.
	 */
	public static void queueShape(final byte kind, final int x, final int y, final int width, final int height, final int arcStart, final int arcAngle, final boolean fill, final int alignment, final int color, final int drawLayer) {
		if(isOnScreen(x, y, width, height, alignment)){
			SpriteDraw.kind[writeIndex] = kind;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			sizeW[writeIndex] = (short) width;
			sizeH[writeIndex] = (short) height;
			// For COMMAND_ROUND_RECT these two hold the corner arc width and height, not angles.
			SpriteDraw.arcStart[writeIndex] = (short) arcStart;
			SpriteDraw.arcAngle[writeIndex] = (short) arcAngle;
			SpriteDraw.filled[writeIndex] = fill;
			SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
			SpriteDraw.color[writeIndex] = color;
			SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
			advanceQueue();
		}
	}

	/**
	 * This overload leaves the slot's filled column untouched, so fill-or-outline comes from
	 * whatever the slot held before.
	 */
	public static void queueRect(final byte kind, final int x, final int y, final int width, final int height, final int alignment, final int color, final int drawLayer) {
		if(isOnScreen(x, y, width, height, alignment)){
			SpriteDraw.kind[writeIndex] = kind;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			sizeW[writeIndex] = (short) width;
			sizeH[writeIndex] = (short) height;
			SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
			SpriteDraw.color[writeIndex] = color;
			SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
			advanceQueue();
		}
	}

	/**
	 * Same as the other queueRect, except that the caller chooses fill or outline.
	 */
	public static void queueRect(final byte kind, final int x, final int y, final int width, final int height, final boolean filled, final int alignment, final int color, final int drawLayer) {
		if(isOnScreen(x, y, width, height, alignment)){
			SpriteDraw.kind[writeIndex] = kind;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			sizeW[writeIndex] = (short) width;
			sizeH[writeIndex] = (short) height;
			SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
			SpriteDraw.color[writeIndex] = color;
			SpriteDraw.filled[writeIndex] = filled;
			SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
			advanceQueue();
		}
	}

	/**
	 * Culls by the whole image's size. Calling getImage here loads the image if it is not cached
	 * yet.
	 */
	public static void queueImage(final int imageId, final int x, final int y, final int alignment, final byte transform, final int drawLayer) {
		if(isOnScreen(x, y, SpriteDraw.getImage(imageId).getWidth(), SpriteDraw.getImage(imageId).getHeight(), alignment)){
			SpriteDraw.imageId[writeIndex] = (short) imageId;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			// The source rectangle spans the entire image.
			srcX[writeIndex] = 0;
			srcY[writeIndex] = 0;
			srcWidth[writeIndex] = (short) SpriteDraw.getImage(imageId).getWidth();
			srcHeight[writeIndex] = (short) SpriteDraw.getImage(imageId).getHeight();
			SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
			flipMode[writeIndex] = transform;
			SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
			SpriteDraw.kind[writeIndex] = COMMAND_IMAGE;
			advanceQueue();
		}
	}

	/**
	 * Skips isOnScreen. It writes srcX but not srcY, srcWidth or srcHeight, so those come from the
	 * slot's earlier entry, and kind is whatever the caller passes.
	 */
	public static void queueIcon(final byte kind, final byte imageId, final int x, final int y, final int srcX, final int alignment, final byte transform, final int drawLayer) {
		SpriteDraw.imageId[writeIndex] = imageId;
		posX[writeIndex] = (short) x;
		posY[writeIndex] = (short) y;
		SpriteDraw.srcX[writeIndex] = (short) srcX;
		SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
		flipMode[writeIndex] = transform;
		SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
		SpriteDraw.kind[writeIndex] = kind;
		advanceQueue();
	}

	/**
	 * Culls by the source rectangle's size, which is also the drawn size because transforms are
	 * limited to mirror and 180-degree turns.
	 */
	public static void queueRegion(final int imageId, final int x, final int y, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int alignment, final byte transform, final int drawLayer) {
		if(isOnScreen(x, y, srcWidth, srcHeight, alignment)){
			SpriteDraw.imageId[writeIndex] = (short) imageId;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			SpriteDraw.srcX[writeIndex] = (short) srcX;
			SpriteDraw.srcY[writeIndex] = (short) srcY;
			SpriteDraw.srcWidth[writeIndex] = (short) srcWidth;
			SpriteDraw.srcHeight[writeIndex] = (short) srcHeight;
			SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
			flipMode[writeIndex] = transform;
			SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
			SpriteDraw.kind[writeIndex] = COMMAND_IMAGE;
			advanceQueue();
		}
	}

	/**
	 * Queues five text entries, four borders and one face, using five consecutive slots and five
	 * order positions.
	 */
	public static void queueOutlinedText(final byte kind, final String text, final int x, final int y, final int alignment, final int borderColor, final int fillColor, final int drawLayer) {
		SpriteDraw.text[writeIndex] = text;
		SpriteDraw.kind[writeIndex] = kind;
		// The border copies sit one pixel right, left, below and above the real position.
		posX[writeIndex] = (short) (x + 1);
		posY[writeIndex] = (short) y;
		SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
		SpriteDraw.color[writeIndex] = borderColor;
		SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
		advanceQueue();
		SpriteDraw.text[writeIndex] = text;
		SpriteDraw.kind[writeIndex] = kind;
		posX[writeIndex] = (short) (x - 1);
		posY[writeIndex] = (short) y;
		SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
		SpriteDraw.color[writeIndex] = borderColor;
		SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
		advanceQueue();
		SpriteDraw.text[writeIndex] = text;
		SpriteDraw.kind[writeIndex] = kind;
		posX[writeIndex] = (short) x;
		posY[writeIndex] = (short) (y + 1);
		SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
		SpriteDraw.color[writeIndex] = borderColor;
		SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
		advanceQueue();
		SpriteDraw.text[writeIndex] = text;
		SpriteDraw.kind[writeIndex] = kind;
		posX[writeIndex] = (short) x;
		posY[writeIndex] = (short) (y - 1);
		SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
		SpriteDraw.color[writeIndex] = borderColor;
		SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
		advanceQueue();
		// The face is queued last, so it lands on top of the border copies when entries are drawn
		// in queue order.
		SpriteDraw.text[writeIndex] = text;
		SpriteDraw.kind[writeIndex] = kind;
		posX[writeIndex] = (short) x;
		posY[writeIndex] = (short) y;
		SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
		SpriteDraw.color[writeIndex] = fillColor;
		SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
		advanceQueue();
	}

	/**
	 * region holds source x, y, width and height as bytes read unsigned, so each value ranges from
	 * 0 to 255.
	 */
	public static void queueSprite(final int imageId, final int x, final int y, final byte[] region, final int alignment, final byte transform, final int drawLayer) {
		if(isOnScreen(x, y, toUnsigned(region[2]), toUnsigned(region[3]), alignment)){
			SpriteDraw.imageId[writeIndex] = (short) imageId;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			// Example: a stored byte of -56 becomes source x 200.
			srcX[writeIndex] = (short) toUnsigned(region[0]);
			srcY[writeIndex] = (short) toUnsigned(region[1]);
			srcWidth[writeIndex] = (short) toUnsigned(region[2]);
			srcHeight[writeIndex] = (short) toUnsigned(region[3]);
			SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
			flipMode[writeIndex] = transform;
			SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
			SpriteDraw.kind[writeIndex] = COMMAND_IMAGE;
			advanceQueue();
		}
	}

	/**
	 * Same as the byte version, but region values are signed shorts copied as they are.
	 */
	public static void queueSprite(final int imageId, final int x, final int y, final short[] region, final int alignment, final byte transform, final int drawLayer) {
		if(isOnScreen(x, y, region[2], region[3], alignment)){
			SpriteDraw.imageId[writeIndex] = (short) imageId;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			srcX[writeIndex] = region[0];
			srcY[writeIndex] = region[1];
			srcWidth[writeIndex] = region[2];
			srcHeight[writeIndex] = region[3];
			SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
			flipMode[writeIndex] = transform;
			SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
			SpriteDraw.kind[writeIndex] = COMMAND_IMAGE;
			advanceQueue();
		}
	}

	/**
	 * Same again with int regions, which are cast to short when stored.
	 */
	public static void queueSprite(final int imageId, final int x, final int y, final int[] region, final int alignment, final byte transform, final int drawLayer) {
		if(isOnScreen(x, y, region[2], region[3], alignment)){
			SpriteDraw.imageId[writeIndex] = (short) imageId;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			srcX[writeIndex] = (short) region[0];
			srcY[writeIndex] = (short) region[1];
			srcWidth[writeIndex] = (short) region[2];
			srcHeight[writeIndex] = (short) region[3];
			SpriteDraw.anchorFlags[writeIndex] = (byte) alignment;
			flipMode[writeIndex] = transform;
			SpriteDraw.drawLayer[writeIndex] = (short) drawLayer;
			SpriteDraw.kind[writeIndex] = COMMAND_IMAGE;
			advanceQueue();
		}
	}

	/**
	 * Draws part of an image or tile with a flip mode translated to a Sprite transform. The source
	 * rectangle is trimmed to the image bounds before drawRegion.
	 */
	public static void drawImageRegion(final Graphics g, final int imageId, int destX, int destY, final int srcX, final int srcY, int width, int height, final int anchor, final int transform) {
		// Ids from 200 upward go to the tile pages and lower ids go to imageNames.
		final Image img = (imageId >= TILE_PAGE_SIZE) ? getTileImage(imageId, 0) : getImage(imageId);
		int transformMode = 0;
		// Flip mode 1 becomes TRANS_MIRROR (2), 2 becomes TRANS_MIRROR_ROT180 (1) and 3 becomes
		// TRANS_ROT180 (3). Any other value keeps 0, TRANS_NONE.
		switch (transform) {
			case 1:
				transformMode = 2;
				break;
			case 2:
				transformMode = 1;
				break;
			case 3:
				transformMode = 3;
				break;
		}
		// Empty or negative sizes and negative source origins draw nothing.
		if (width <= 0 || height <= 0) {
			return;
		}
		if (srcX < 0 || srcY < 0) {
			return;
		}
		// Example: an image 64 wide with srcX 60 and width 10 is trimmed to width 4.
		if (srcX + width > img.getWidth()) {
			width = img.getWidth() - srcX;
		}
		if (srcY + height > img.getHeight()) {
			height = img.getHeight() - srcY;
		}
		g.drawRegion(img, srcX, srcY, width, height, transformMode, destX, destY, anchor);
	}

	/**
	 * The clip is reset to the full view before drawing, which undoes any clip an earlier image or
	 * caller set.
	 */
	public static void drawText(final Graphics g, final String text, final int posX, final int posY, final int alignment, final int color) {
		g.setClip(0, 0, 176, 204);
		g.setColor(color);
		g.drawString(text, posX, posY, alignment);
	}

	/**
	 * Culls against the 176x204 view in world coordinates. Anchor 36 (Graphics.BOTTOM|LEFT) treats
	 * y as the bottom edge, anchor 20 (TOP|LEFT) as the top edge. Any other anchor returns false,
	 * so that entry is never queued. Example with anchor 20 and width 16: x - scrollX of -15 passes,
	 * -16 is culled.
	 */
	public static final boolean isOnScreen(final int x, final int y, final int width, final int height, final int alignment) {
		// Example for anchor 36 with height 30: a screen-space bottom of 1 passes and 0 is culled,
		// while 233 passes and 234 is culled because the top edge would sit below the view.
		switch (alignment) {
			case ANCHOR_BOTTOM_LEFT: {
				if (x - MapView.scrollX > -width && x - MapView.scrollX < 176 && y - MapView.scrollY > 0 && y - MapView.scrollY < 204 + height) {
					return true;
				}
				break;
			}
			
			case ANCHOR_TOP_LEFT: {
				if (x - MapView.scrollX > -width && x - MapView.scrollX < 176 && y - MapView.scrollY > -height && y - MapView.scrollY < 204) {
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Must run after a slot's columns are written, because it records the current writeIndex in
	 * order before advancing it.
	 */
	private static void advanceQueue() {
		// orderCount is not bounded here, so queueing more than capacity entries between resets
		// runs past the end of order.
		order[orderCount++] = (short) writeIndex;
		if (++writeIndex == capacity) {
			writeIndex = 0;
		}
	}
	
	/**
	 * Replays one slot in screen coordinates. q is a slot index, normally one read from order.
	 */
	public static void drawEntry(final Graphics g, final int q) {
		// Entries are stored in world coordinates, so the scroll offset is removed only at draw
		// time.
		final int x = posX[q] - MapView.scrollX;
		int y = posY[q] - MapView.scrollY;
		switch (kind[q]) {
			case COMMAND_ROUND_RECT:
				g.setClip(0, 0, 176, 204);
				// For any anchor other than 20, y is taken as the bottom edge. Example: y 100 with
				// height 20 draws from top 80.
				if (anchorFlags[q] != ANCHOR_TOP_LEFT) {
					y -= sizeH[q];
				}
				g.setColor(color[q]);
				if (filled[q]) {
					g.fillRoundRect(x, y, sizeW[q], sizeH[q], arcStart[q], arcAngle[q]);
				} else {
					g.drawRoundRect(x, y, sizeW[q], sizeH[q], arcStart[q], arcAngle[q]);
				}
				break;
			case COMMAND_RECT:
				g.setClip(0, 0, 176, 204);
				if (anchorFlags[q] != ANCHOR_TOP_LEFT) {
					y -= sizeH[q];
				}
				g.setColor(color[q]);
				if (filled[q]) {
					g.fillRect(x, y, sizeW[q], sizeH[q]);
				} else {
					g.drawRect(x, y, sizeW[q], sizeH[q]);
				}
				break;
				
			case COMMAND_ARC:
				g.setClip(0, 0, 176, 204);
				if (anchorFlags[q] != ANCHOR_TOP_LEFT) {
					y -= sizeH[q];
				}
				g.setColor(color[q]);
				if (filled[q]) {
					g.fillArc(x, y, sizeW[q], sizeH[q], arcStart[q], arcAngle[q]);
				} else {
					g.drawArc(x, y, sizeW[q], sizeH[q], arcStart[q], arcAngle[q]);
				}
				break;
				
			case COMMAND_TEXT:
				// For anchor 33 (BOTTOM|HCENTER) the text is pushed down by half of
				// FrameClock.lineHeight.
				drawText(g, text[q], x, y + ((anchorFlags[q] == ANCHOR_BOTTOM_HCENTER) ? (FrameClock.lineHeight / 2) : 0), anchorFlags[q], color[q]);
				// Releasing the String here means a text slot redrawn without being requeued has
				// nothing to draw.
				text[q] = null;
				break;
				
			case COMMAND_IMAGE:
				// Unlike the other cases, images do not reset the clip, so they draw under
				// whatever clip is current.
				drawImageRegion(g, imageId[q], x, y, srcX[q], srcY[q], srcWidth[q], srcHeight[q], anchorFlags[q], flipMode[q]);
				break;
		}
	}

	/**
	 * Example: value 6 is binary 110, so bit 1 gives true and bit 0 gives false.
	 */
	public static boolean testBit(final short value, final byte bit) {
		return ((value >> bit) & 1) == 1;
	}

	/**
	 * Replaces page pageIndex with one image per name from /tile/<name>.png. A name's position in
	 * names becomes its position in the page, so its tile id is pageIndex*200 plus that position.
	 */
	public static Image[] loadTiles(final String[] names, final int pageIndex) {
		tileImages[pageIndex] = null;
		// Clearing the old page first lets the old images be collected before the new ones load.
		tileImages[pageIndex] = new Image[names.length];
		for (int i = 0; i < names.length; ++i) {
			try {
				tileImages[pageIndex][i] = Image.createImage("/tile/" + names[i] + ".png");
			} catch (IOException e) {
				// A tile that fails to load leaves a null entry, and the rest of the page still
				// loads.
				e.printStackTrace();
			}
		}
		// The result is always null, and the loaded page is reached through getTileImage.
		return null;
	}

	/**
	 * Big-endian. Example: bytes 0, 0, 1, 0 give 256.
	 */
	public static final int readInt(final InputStream istream) throws Exception {
		return istream.read() << 24 | istream.read() << 16 | istream.read() << 8 | istream.read();
	}

	/**
	 * Big-endian, narrowed to short. Example: bytes 1, 2 give 258, and 255, 255 give -1.
	 */
	public static final short readShort(final InputStream istream) throws Exception {
		return (short) (istream.read() << 8 | istream.read());
	}

	/**
	 * Maps -128..-1 to 128..255. Example: -1 gives 255.
	 */
	public static int toUnsigned(final byte b) {
		int tb = b;
		if (tb < 0) {
			tb += 256;
		}
		return tb;
	}

	/**
	 * Inclusive comparison, so a threshold of 0 can still succeed when the draw is 0.
	 */
	public static boolean rollPercent(final int threshold) {
		return GameEngine.randomBelow(100) <= threshold;
	}


	// Square root scaled by 100, found by Newton iteration.
	public static final long sqrt(final long square) {
		// Non-positive input returns 0. Example: square 2 is scaled to 20000; from 10002 the
		// estimate falls 5001, 2502, and so on to 149, 141, then stops falling, and 141 is
		// returned. Starting from 10000 + square keeps the start above the root.
		if (square > 0L) {
			long scaled = square * 10000L;
			long lastResult = 10000L + square;
			long previous;
			do {
				previous = lastResult;
				lastResult = (scaled / lastResult + lastResult) / 2L;
			}
			while (lastResult < previous);
			// previous is the last estimate before the value stopped falling, and the final
			// lastResult is equal to it or larger.
			return previous;
		}
		return 0L;
	}

	/**
	 * Plain repeated multiplication: times 0 gives 1, and large results overflow int silently.
	 */
	static int power(final int n, final int times) {
		int p = 1;
		for (int pt = 0; pt < times; ++pt) {
			p *= n;
		}
		return p;
	}

	/**
	 * Digit d is cut from column d*charWidth of row rowIndex*charHeight. With align 1 the number is
	 * right-aligned: the last digit sits at posX and each earlier digit moves left by
	 * charWidth+charSpace. Otherwise the first digit sits at posX. Example: 305 with charWidth 8
	 * and charSpace 1, left-aligned, puts 3, 0, 5 at offsets 0, 9, 18 from source x 24, 0, 40.
	 */
	public static void drawNumber(final int num, final int imageId, final int rowIndex, final int posX, final int posY, final int charWidth, final int charHeight, final int charSpace, final int align, final int drawLayer) {
		if (align == 1) {
			// Draws the last digit here, then recurses on the rest one step to the left. Example:
			// 305 at posX 100 with charWidth 8 and charSpace 1 puts 5 at 100, 0 at 91 and 3 at 82.
			// An input of 0 draws one 0.
			queueRegion(imageId, posX, posY, num % 10 * charWidth, rowIndex * charHeight, charWidth, charHeight, ANCHOR_BOTTOM_LEFT, (byte) 0, drawLayer);
			if (num / 10 > 0) {
				drawNumber(num / 10, imageId, rowIndex, posX - charWidth - charSpace, posY, charWidth, charHeight, charSpace, 1, drawLayer);
			}
		} else {
			// The loop peels digits off from the highest place value down. For 305, placeValue
			// runs 2, 1, 0, giving 3, then 0 from the remainder 5, then 5, while l grows by
			// charWidth+charSpace each step.
			int quotient = num;
			int l = digitCount(quotient);
			int placeValue = l - 1;
			l = 0;
			while (placeValue >= 0) {
				queueRegion(imageId, posX + l, posY, quotient / power(10, placeValue) * charWidth, rowIndex * charHeight, charWidth, charHeight, ANCHOR_BOTTOM_LEFT, (byte) 0, drawLayer);
				quotient %= power(10, placeValue);
				--placeValue;
				l += charWidth + charSpace;
			}
		}
	}

	/**
	 * Counts digits by repeated division: 0 gives 1, 305 gives 3, and any negative input gives 1.
	 */
	static int digitCount(final int num) {
		int count = 1;
		for (int temp = num; temp / 10 > 0; temp /= 10) {
			++count;
		}
		return count;
	}

	// Each rectangle's y is its bottom edge.
	public static boolean rectsOverlap(final int x0, final int y0, final int w0, final int h0, final int x1, final int y1, final int w1, final int h1) {
		// Strict comparisons, so rectangles that only share an edge do not overlap: x0 equal to
		// x1+w1 fails. The vertical terms reduce to y0 - h0 < y1 and y1 - h1 < y0.
		return x0 < x1 + w1 && x1 < x0 + w0 && y0 - h0 < y1 - h1 + h1 && y1 - h1 < y0 - h0 + h0;
	}

	/**
	 * Replaces every column and order with empty arrays of the new size, which discards all queued
	 * entries. Any new column added to the table must also be reallocated here.
	 */
	public static void setCapacity(final int newCapacity) {
		capacity = newCapacity;
		writeIndex = 0;
		order = new short[capacity];
		orderCount = 0;
		SpriteDraw.srcX = new short[capacity];
		SpriteDraw.srcY = new short[capacity];
		SpriteDraw.srcWidth = new short[capacity];
		SpriteDraw.srcHeight = new short[capacity];
		SpriteDraw.posX = new short[capacity];
		SpriteDraw.posY = new short[capacity];
		SpriteDraw.sizeW = new short[capacity];
		SpriteDraw.sizeH = new short[capacity];
		SpriteDraw.arcStart = new short[capacity];
		SpriteDraw.arcAngle = new short[capacity];
		SpriteDraw.drawLayer = new short[capacity];
		SpriteDraw.imageId = new short[capacity];
		SpriteDraw.anchorFlags = new byte[capacity];
		SpriteDraw.flipMode = new byte[capacity];
		SpriteDraw.filled = new boolean[capacity];
		SpriteDraw.color = new int[capacity];
		SpriteDraw.text = new String[capacity];
		SpriteDraw.kind = new byte[capacity];
	}

	/**
	 * Returns the bytes of one named entry from a .dat archive, or null. Layout: a marker short,
	 * an entry count short, count names each as a length byte and UTF-8 bytes, count pairs of
	 * start and end ints, then the data.
	 */
	public static byte[] loadDatEntry(final String path, final String resName) {
		DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(path));
		int offset = 0;
		int length = 0;
		String[] names = null;
		int[] positions = null;
		int resNameIndex = -1;
		try {
			// The first two bytes must be 0 and 65 (the char 'A'), or the file is rejected.
			if ((char) readShort(is) != 'A') {
				System.out.println("map file format error");
				return null;
			}
			final int num = readShort(is);
			names = new String[num];
			for (int i = 0; i < names.length; ++i) {
				// Lengths come from one unsigned byte, so a name can be at most 255 bytes.
				final byte[] buff = new byte[is.read()];
				is.readFully(buff);
				names[i] = new String(buff, "UTF-8");
				// If a name occurs more than once, the last match wins.
				if (names[i].equals(resName)) {
					resNameIndex = i;
				}
			}
			if (resNameIndex == -1) {
				return null;
			}
			// Each end is turned into a length here. Example: start 40 and end 100 give length 60.
			positions = new int[num * 2];
			for (int j = 0; j < num; ++j) {
				positions[j * 2] = readInt(is);
				positions[j * 2 + 1] = readInt(is) - positions[j * 2];
			}
			offset = positions[resNameIndex * 2];
			length = positions[resNameIndex * 2 + 1];
			final byte[] data = new byte[length];
			// The skip starts right after the table, so starts are offsets into the data area, not
			// into the file.
			is.skipBytes(offset);
			is.readFully(data, 0, length);
			is.close();
			return data;
		} catch (Exception e) {
			// A bad file, truncated data or a missing resource all end up here as null, without
			// any log.
			return null;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The three loaders differ only in which archive they read.
	 */
	public static byte[] loadSceneDat(final String resName) {
		return SpriteDraw.loadDatEntry("/scene.dat", resName);
	}

	public static byte[] loadMapDat(final String resName) {
		return SpriteDraw.loadDatEntry("/map.dat", resName);
	}

	public static byte[] loadDeckDat(final String resName) {
		return SpriteDraw.loadDatEntry("/deck.dat", resName);
	}

	/**
	 * Afterwards getBuffData returns null for that key until loadBuffDat loads it again.
	 */
	public static void removeBuffData(final String key) {
		SpriteDraw.dataCache.remove(key);
	}

	/**
	 * Reads a whole archive with the same layout as loadDatEntry and caches every entry by name in
	 * dataCache.
	 */
	public static void loadBuffDat(final String path) {
		DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(path));
		String[] names = null;
		int[] positions = null;
		try {
			if ((char) readShort(is) != 'A') {
				System.out.println("<getBuffDat> file format error");
				return;
			}
			final int num = readShort(is);
			names = new String[num];
			for (int i = 0; i < num; ++i) {
				final byte[] buff = new byte[is.read()];
				is.readFully(buff);
				names[i] = new String(buff, "UTF-8");
			}
			positions = new int[num * 2];
			for (int j = 0; j < names.length; ++j) {
				positions[j * 2] = readInt(is);
				positions[j * 2 + 1] = readInt(is) - positions[j * 2];
			}
			// Only the lengths are used: blocks are read back to back in table order, so the data
			// must be stored contiguously and in that order.
			for (int j = 0; j < names.length; ++j) {
				final int blockSize = positions[j * 2 + 1];
				final byte[] block = new byte[blockSize];
				is.readFully(block, 0, blockSize);
				// A name repeated in the file, or one already cached, is overwritten by the latest
				// block.
				SpriteDraw.dataCache.put(new String(names[j]), block);
			}
			is.close();
		} catch (Exception e) {
			// On failure, blocks cached before the error stay in dataCache.
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns null for a key that was never loaded or has been removed.
	 */
	public static byte[] getBuffData(final String key) {
		return (byte[]) SpriteDraw.dataCache.get(key);
	}
}
