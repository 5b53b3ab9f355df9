/**
 * Holds per-item configuration fields bound to a GameEngine owner. The SHAPE and STATE
 * constants are plain byte codes, and SHAPE has no value 2. The constructor only records the
 * owner, so every other field keeps its Java default (null or 0) until it is set elsewhere.
 */
public final class ItemConfig {
	GameEngine owner;
	String label;
	byte variant;
	byte mode;
	short offsetX;
	short offsetY;
	short width;
	short height;
	short anchor;
	short[] data;
	short count;
	public static final byte SHAPE_0 = 0;
	public static final byte SHAPE_1 = 1;
	public static final byte SHAPE_3 = 3;
	public static final byte SHAPE_4 = 4;
	public static final byte SHAPE_5 = 5;
	public static final byte SHAPE_6 = 6;
	public static final byte STATE_0 = 0;
	public static final byte STATE_1 = 1;
	public static final byte STATE_2 = 2;
	public static final byte STATE_3 = 3;
	public static final byte STATE_4 = 4;
	public static final byte STATE_5 = 5;
	public static final byte STATE_6 = 6;
	public static final byte STATE_7 = 7;
	public static final byte STATE_8 = 8;
	public static final byte STATE_9 = 9;
	public static final byte STATE_10 = 10;
	public static final byte STATE_11 = 11;
	public static final byte STATE_12 = 12;
	public static final byte STATE_13 = 13;
	public static final byte STATE_14 = 14;
	public static final byte STATE_15 = 15;
	public static final byte STATE_16 = 16;
	public static final byte STATE_17 = 17;
	public static final byte STATE_18 = 18;
	public static final byte STATE_19 = 19;
	public static final byte STATE_20 = 20;
	public static final byte STATE_21 = 21;
	public static final byte STATE_22 = 22;

	public ItemConfig(GameEngine gs) {
		owner = gs;
	}
}
