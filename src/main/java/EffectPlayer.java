/*
 * Keeps one shared queue of short sprite animations, and each call to updateEffects advances every
 * entry by one tick, draws it and drops it once its frames run out. addEffect appends a record.
 * updateEffects maps the record's type to a sprite number and asks the owner for the image named
 * "eft" plus that number. It then reads the current frame row from GameData.effectFrames and sends
 * the draw either to RenderUtil or to one of the inline drawers below. The owner and the queue are
 * static, so an instance must have been constructed before updateEffects processes any entry.
 */
import java.util.Vector;

/**
 * The LAYER and EFFECT constants are plain byte codes, each equal to its numeric suffix.
 */
public final class EffectPlayer { public static final byte LAYER_0 = 0;
	public static final byte LAYER_1 = 1;
	public static final byte LAYER_2 = 2;
	public static final byte LAYER_3 = 3;
	public static final byte LAYER_4 = 4;
	public static final byte LAYER_5 = 5;
	public static final byte LAYER_6 = 6;

	/**
	 * Fifty-four consecutive codes, 0 to 53.
	 */
	public static final byte EFFECT_0 = 0;
	public static final byte EFFECT_1 = 1;
	public static final byte EFFECT_2 = 2;
	public static final byte EFFECT_3 = 3;
	public static final byte EFFECT_4 = 4;
	public static final byte EFFECT_5 = 5;
	public static final byte EFFECT_6 = 6;
	public static final byte EFFECT_7 = 7;
	public static final byte EFFECT_8 = 8;
	public static final byte EFFECT_9 = 9;
	public static final byte EFFECT_10 = 10;
	public static final byte EFFECT_11 = 11;
	public static final byte EFFECT_12 = 12;
	public static final byte EFFECT_13 = 13;
	public static final byte EFFECT_14 = 14;
	public static final byte EFFECT_15 = 15;
	public static final byte EFFECT_16 = 16;
	public static final byte EFFECT_17 = 17;
	public static final byte EFFECT_18 = 18;
	public static final byte EFFECT_19 = 19;
	public static final byte EFFECT_20 = 20;
	public static final byte EFFECT_21 = 21;
	public static final byte EFFECT_22 = 22;
	public static final byte EFFECT_23 = 23;
	public static final byte EFFECT_24 = 24;
	public static final byte EFFECT_25 = 25;
	public static final byte EFFECT_26 = 26;
	public static final byte EFFECT_27 = 27;
	public static final byte EFFECT_28 = 28;
	public static final byte EFFECT_29 = 29;
	public static final byte EFFECT_30 = 30;
	public static final byte EFFECT_31 = 31;
	public static final byte EFFECT_32 = 32;
	public static final byte EFFECT_33 = 33;
	public static final byte EFFECT_34 = 34;
	public static final byte EFFECT_35 = 35;
	public static final byte EFFECT_36 = 36;
	public static final byte EFFECT_37 = 37;
	public static final byte EFFECT_38 = 38;
	public static final byte EFFECT_39 = 39;
	public static final byte EFFECT_40 = 40;
	public static final byte EFFECT_41 = 41;
	public static final byte EFFECT_42 = 42;
	public static final byte EFFECT_43 = 43;
	public static final byte EFFECT_44 = 44;
	public static final byte EFFECT_45 = 45;
	public static final byte EFFECT_46 = 46;
	public static final byte EFFECT_47 = 47;
	public static final byte EFFECT_48 = 48;
	public static final byte EFFECT_49 = 49;
	public static final byte EFFECT_50 = 50;
	public static final byte EFFECT_51 = 51;
	public static final byte EFFECT_52 = 52;
	public static final byte EFFECT_53 = 53;

	/**
	 * Static, so every constructor call overwrites it and all instances share whichever owner was
	 * set last.
	 */
	static GameEngine owner;
	/**
	 * Raw Vector whose elements are the int[7] records built by addEffect; being static, it is one
	 * queue for the whole program.
	 */
	public static Vector effects = new Vector();
	/**
	 * Besides setting the shared owner, the constructor does nothing; the queue is not cleared, so
	 * entries added earlier survive a new instance.
	 */
	public EffectPlayer(GameEngine gs) {
		owner = gs;
	}

	/**
	 * Advances every queued effect by one tick and draws it. Each entry is an int[7] of x, y,
	 * frame index, type, direction, layer and ticks left on the current frame. Entries are
	 * removed in place, so the index only advances when the current entry is kept.
	 */
	public static void updateEffects() {
		int i = 0;
		while (i < effects.size()) {
			int[] effect = (int[])effects.elementAt(i);
			// The byte cast keeps only the low 8 bits of the stored type, so types must stay
			// between 0 and 127 to index effectFrames as intended.
			byte type = (byte)effect[3];
			byte spriteType = type;
			// some effect types share the image of a neighbouring type
			switch (type) {
				case 8: 
				case 9: {
					spriteType = 7;
					break;
				}
				case 12: {
					spriteType = 11;
					break;
				}
				case 16: {
					spriteType = 15;
					break;
				}
				case 18: {
					spriteType = 17;
					break;
				}
			}
			// The image name is built from the mapped sprite type, so type 9 looks up "eft7". A
			// result of -1 means no such image, and the entry is dropped before any frame data is
			// read.
			short effectIndex = owner.findNameIndex(new StringBuffer().append("eft").append(spriteType).toString());
			if (effectIndex == -1) {
				effects.removeElementAt(i);
				// No increment here, because removeElementAt shifts the next entry into index i.
				continue;
			}
			int layer = effect[5];
			// Types 4 and 14 ignore the layer passed to addEffect and always use 9000.
			if (type == 4 || type == 14) {
				layer = 9000;
			}
			// Each frame row in effectFrames holds sprite frame, flip, hold ticks, x offset,
			// mirrored x offset and y offset. Frame data is looked up with the unmapped type,
			// while the image uses the shared sprite type.
			byte frame = GameData.effectFrames[type][0][effect[2]][0];
			byte flip = GameData.effectFrames[type][0][effect[2]][1];
			// Only direction 1 toggles the flip bit (0 becomes 1, 1 becomes 0); other direction
			// values keep the table's flip.
			if (effect[4] == 1) {
				flip = (byte)(flip ^ 1);
			}
			// A new entry arrives with the counter at 0, so its first tick loads frame 0's hold
			// time; each later frame loads its own hold on the first tick after the index
			// advances. With a hold of 3 the counter goes 3, 2, 1, 0 over three draws, so the
			// frame shows for three ticks. A hold of 0 or less still shows the frame once.
			if (effect[6] <= 0) {
				effect[6] = GameData.effectFrames[type][0][effect[2]][2];
			}
			// Table offsets are negated, so a stored 10 shifts the draw position by -10.
			short offsetX = (byte)(GameData.effectFrames[type][0][effect[2]][3] * -1);
			// Direction 0 uses the column-3 offset and any non-zero direction uses this column-4
			// one. A direction of 2 therefore takes the mirrored offset without flipping the
			// image.
			short offsetXReverted = (byte)(GameData.effectFrames[type][0][effect[2]][4] * -1);
			short offsetY = (byte)(GameData.effectFrames[type][0][effect[2]][5] * -1);
			// The drawing path is chosen by which tables exist for the sprite. With no parts table,
			// the whole image is drawn. With a parts table but no layout table, a single rectangle
			// is drawn. With both, a layered frame is drawn, except that a few sprite types have
			// their own drawers with built-in frame data.
			if (GameData.effectParts[spriteType] == null) {
				RenderUtil.addImage(effectIndex, effect[0] + (effect[4] == 0 ? offsetX : offsetXReverted), effect[1] + offsetY, 36, flip, layer);
			} else if (GameData.effectLayouts[spriteType] == null) {
				if (spriteType == 23) {
					// Sprite 23 ignores effectParts and draws from drawEffectPair's own four
					// rectangles, so the frame value from the table must be 0 to 3.
					EffectPlayer.drawEffectPair(effectIndex, effect[0] + (effect[4] == 0 ? offsetX : offsetXReverted), effect[1] + offsetY, frame, 36, flip, layer);
				} else {
					// Here the frame value picks one row of the sprite's parts table, drawn as a
					// single rectangle.
					RenderUtil.addImageBytes(effectIndex, effect[0] + (effect[4] == 0 ? offsetX : offsetXReverted), effect[1] + offsetY, GameData.effectParts[spriteType][frame], 36, flip, layer);
				}
			} else if (spriteType == 22) {
				// Sprites 22, 19 and 50 still take their rectangles from effectParts but replace
				// the layout table with inline frames. Sprite 49 ignores both tables. Each of them
				// needs a non-null layout entry to reach this branch, even though it is not passed
				// on.
				EffectPlayer.drawEffectB(effectIndex, GameData.effectParts[spriteType], effect[0] + (effect[4] == 0 ? offsetX : offsetXReverted), effect[1] + offsetY, frame, flip != 0, layer);
			} else if (spriteType == 19) {
				EffectPlayer.drawEffectA(effectIndex, GameData.effectParts[spriteType], effect[0] + (effect[4] == 0 ? offsetX : offsetXReverted), effect[1] + offsetY, frame, flip != 0, layer);
			} else if (spriteType == 49) {
				EffectPlayer.drawEffectC(effectIndex, effect[0] + (effect[4] == 0 ? offsetX : offsetXReverted), effect[1] + offsetY, frame, flip != 0, layer);
			} else if (spriteType == 50) {
				EffectPlayer.drawEffectD(effectIndex, GameData.effectParts[spriteType], effect[0] + (effect[4] == 0 ? offsetX : offsetXReverted), effect[1] + offsetY, frame, flip != 0, layer);
			} else {
				RenderUtil.drawFrame(effectIndex, GameData.effectLayouts[spriteType], GameData.effectParts[spriteType], effect[0] + (effect[4] == 0 ? offsetX : offsetXReverted), effect[1] + offsetY, frame, flip != 0, layer);
			}
			// The decrement comes after the draw, so the frame just drawn counts toward its own
			// hold time.
			--effect[6];
			if (effect[6] <= 0) {
				effect[2]++;
			}
			// The frame count comes from the unmapped type, so types that share a sprite image can
			// still have different lengths. The entry is removed only after the last frame has
			// been held for its full time.
			if (effect[2] < GameData.effectFrames[type][0].length) {
				++i;
				continue;
			}
			effects.removeElementAt(i);
		}
	}

	/**
	 * Queues an effect that starts at frame 0 with its hold counter at 0. The layer argument is
	 * stored as the layer passed to the draw calls.
	 */
	public static void addEffect(int x, int y, int type, int dir, int layer) {
		// The type must have a row in GameData.effectFrames for updateEffects to read. If no image
		// named "eft" plus the mapped sprite type exists, the entry is dropped on its first update
		// without being drawn.
		effects.addElement(new int[]{x, y, 0, type, dir, layer, 0});
	}

	/**
	 * Layered draw for sprite 19, with frame data inline. Each frame is a flat run of five-value
	 * records passed on to drawFrame. The table is rebuilt on every call.
	 */
	public static void drawEffectA(short image, byte[][] rects, int x, int y, int frame, boolean flip, int layer) {
		// Six frame rows, 0 to 5, each a flat run of five-value records. The parts for every
		// record come from the rects argument, which updateEffects fills from
		// GameData.effectParts.
		short[][] frames = new short[][]{{14, 67, -3, 25, 1, 14, 39, -3, 53, 0, 15, 39, -23, 53, 0, 15, 39, -33, 53, 0, 15, 39, -43, 53, 0, 15, 39, -53, 53, 0, 15, 39, -63, 53, 0, 15, 39, -73, 53, 0, 15, 39, -83, 53, 0, 15, 39, -93, 53, 0, 15, 39, -103, 53, 0, 15, 39, -113, 53, 0, 15, 39, -123, 53, 0, 15, 39, -133, 53, 0, 15, 67, -133, 25, 1, 15, 67, -123, 25, 1, 15, 67, -113, 25, 1, 15, 67, -103, 25, 1, 15, 67, -93, 25, 1, 15, 67, -83, 25, 1, 15, 67, -73, 25, 1, 15, 67, -63, 25, 1, 15, 67, -53, 25, 1, 15, 67, -43, 25, 1, 15, 67, -33, 25, 1, 15, 67, -23, 25, 1, 0, 19, -2, 82, 0, 1, 39, 0, 52, 0, 2, 71, 0, 21, 0, 3, 99, -4, 6, 0, 22, 32, -140, 24, 0, 23, 26, -117, 18, 0, 23, 26, -94, 18, 0, 23, 26, -71, 18, 0, 23, 26, -48, 18, 0, 24, 29, -4, 20, 0, 10, 28, -135, 86, 1, 11, 0, -118, 117, 1, 12, 21, -110, 89, 1, 13, 106, -38, 10, 2, 10, 114, -84, 0, 0, 13, 17, -40, 99, 1, 13, 102, -56, 14, 0, 10, 73, -125, 41, 0, 10, 50, -114, 64, 0, 13, 37, -91, 79, 2, 11, 76, -84, 41, 1, 10, 90, -103, 24, 0, 10, 53, -56, 61, 0, 12, 71, -44, 39, 0, 12, 54, -31, 56, 0, 10, 43, -13, 71, 0, 10, 80, -13, 34, 1}, {14, 27, -3, 51, 0, 14, 55, -3, 23, 1, 15, 27, -23, 51, 0, 15, 27, -33, 51, 0, 15, 27, -43, 51, 0, 15, 27, -53, 51, 0, 15, 27, -63, 51, 0, 15, 27, -73, 51, 0, 15, 27, -83, 51, 0, 15, 27, -93, 51, 0, 15, 27, -103, 51, 0, 15, 27, -113, 51, 0, 15, 27, -123, 51, 0, 15, 27, -133, 51, 0, 15, 55, -133, 23, 1, 15, 55, -123, 23, 1, 15, 55, -113, 23, 1, 15, 55, -103, 23, 1, 15, 55, -93, 23, 1, 15, 55, -83, 23, 1, 15, 55, -73, 23, 1, 15, 55, -63, 23, 1, 15, 55, -53, 23, 1, 15, 55, -43, 23, 1, 15, 55, -33, 23, 1, 15, 55, -23, 23, 1, 16, 18, -132, 18, 0, 17, 17, -121, 17, 0, 18, 16, -107, 18, 0, 17, 17, -96, 17, 0, 18, 16, -82, 18, 0, 17, 17, -71, 17, 0, 18, 16, -57, 18, 0, 17, 17, -46, 17, 0, 21, 16, -14, 20, 0, 19, 22, -4, 26, 0, 4, 8, 0, 59, 0, 5, 56, 0, 14, 0, 6, 92, -4, 2, 0, 10, 57, -12, 43, 0, 10, 28, -16, 72, 1, 13, 6, -45, 96, 0, 10, 7, -73, 93, 1, 10, 89, -79, 11, 1, 13, 102, -58, 0, 0, 11, 96, -21, 7, 0, 12, 43, -37, 53, 0, 10, 45, -63, 55, 0, 11, 0, -87, 103, 1, 12, 11, -116, 85, 1, 13, 36, -100, 66, 0, 12, 66, -123, 30, 0, 11, 63, -92, 40, 1, 10, 42, -134, 58, 1}, {14, 29, -9, 58, 0, 14, 57, -9, 30, 1, 15, 29, -29, 58, 0, 15, 29, -39, 58, 0, 15, 29, -49, 58, 0, 15, 29, -59, 58, 0, 15, 29, -69, 58, 0, 15, 29, -79, 58, 0, 15, 29, -89, 58, 0, 15, 29, -99, 58, 0, 15, 29, -109, 58, 0, 15, 29, -119, 58, 0, 15, 29, -129, 58, 0, 15, 29, -139, 58, 0, 15, 57, -139, 30, 1, 15, 57, -129, 30, 1, 15, 57, -119, 30, 1, 15, 57, -109, 30, 1, 15, 57, -99, 30, 1, 15, 57, -89, 30, 1, 15, 57, -79, 30, 1, 15, 57, -69, 30, 1, 15, 57, -59, 30, 1, 15, 57, -49, 30, 1, 15, 57, -39, 30, 1, 15, 57, -29, 30, 1, 20, 23, -149, 24, 0, 17, 22, -138, 21, 0, 18, 21, -124, 22, 0, 17, 22, -113, 21, 0, 18, 21, -99, 22, 0, 17, 22, -88, 21, 0, 18, 21, -74, 22, 0, 17, 22, -63, 21, 0, 24, 21, -25, 23, 0, 7, 14, -7, 70, 0, 8, 51, -6, 28, 0, 9, 87, -8, 7, 0, 10, 4, -83, 105, 1, 12, 18, -103, 87, 1, 10, 109, -55, 0, 0, 13, 111, -33, 0, 0, 13, 0, -23, 111, 1, 10, 32, 0, 77, 1, 11, 104, -8, 8, 0, 10, 64, -4, 45, 0, 11, 46, -92, 66, 1, 11, 57, -64, 55, 1, 10, 72, -80, 37, 1, 12, 41, -39, 64, 0, 10, 62, -22, 47, 0, 10, 76, -109, 33, 0}, {14, 21, -17, 60, 0, 14, 49, -17, 32, 1, 15, 21, -37, 60, 0, 15, 21, -47, 60, 0, 15, 21, -57, 60, 0, 15, 21, -67, 60, 0, 15, 21, -77, 60, 0, 15, 21, -87, 60, 0, 15, 21, -97, 60, 0, 15, 21, -107, 60, 0, 15, 21, -117, 60, 0, 15, 21, -127, 60, 0, 15, 21, -137, 60, 0, 15, 21, -147, 60, 0, 15, 49, -147, 32, 1, 15, 49, -137, 32, 1, 15, 49, -127, 32, 1, 15, 49, -117, 32, 1, 15, 49, -107, 32, 1, 15, 49, -97, 32, 1, 15, 49, -87, 32, 1, 15, 49, -77, 32, 1, 15, 49, -67, 32, 1, 15, 49, -57, 32, 1, 15, 49, -47, 32, 1, 15, 49, -37, 32, 1, 0, 5, -16, 85, 0, 1, 25, -14, 55, 0, 2, 57, -14, 24, 0, 3, 85, -18, 9, 0, 16, 15, -167, 24, 0, 17, 14, -156, 23, 0, 18, 13, -142, 24, 0, 17, 14, -131, 23, 0, 17, 14, -106, 23, 0, 18, 13, -117, 24, 0, 21, 13, -74, 26, 0, 19, 19, -64, 32, 0, 10, 10, -75, 93, 0, 10, 5, -52, 98, 1, 10, 77, -54, 26, 1, 11, 45, -43, 61, 0, 12, 18, -42, 81, 0, 10, 62, -30, 41, 1, 13, 0, -23, 105, 3, 10, 21, -7, 82, 1, 12, 35, 0, 64, 0, 12, 76, -10, 23, 1, 13, 105, -12, 0, 0}, {14, 25, -17, 54, 0, 14, 46, -17, 33, 1, 15, 25, -37, 54, 0, 15, 25, -47, 54, 0, 15, 25, -57, 54, 0, 15, 25, -67, 54, 0, 15, 25, -77, 54, 0, 15, 25, -87, 54, 0, 15, 25, -97, 54, 0, 15, 25, -107, 54, 0, 15, 25, -117, 54, 0, 15, 25, -127, 54, 0, 15, 25, -137, 54, 0, 15, 25, -147, 54, 0, 15, 46, -147, 33, 1, 15, 46, -37, 33, 1, 15, 46, -47, 33, 1, 15, 46, -57, 33, 1, 15, 46, -67, 33, 1, 15, 46, -77, 33, 1, 15, 46, -87, 33, 1, 15, 46, -97, 33, 1, 15, 46, -107, 33, 1, 15, 46, -117, 33, 1, 15, 46, -127, 33, 1, 15, 46, -137, 33, 1, 4, 5, -14, 63, 0, 5, 53, -14, 18, 0, 6, 89, -18, 6, 0, 20, 15, -189, 24, 0, 17, 14, -178, 21, 0, 21, 13, -146, 24, 0, 19, 19, -136, 30, 0, 13, 0, -22, 103, 0, 12, 37, 0, 60, 0, 10, 19, -8, 82, 0, 10, 15, -22, 86, 0, 10, 8, -34, 93, 1, 12, 22, -29, 75, 0, 11, 43, -29, 61, 0, 11, 48, -12, 56, 0, 10, 60, -21, 41, 1, 10, 72, -32, 29, 1, 12, 77, -10, 20, 1, 13, 103, -12, 0, 0}, {25, 40, -4, 44, 0, 25, 40, -14, 44, 0, 25, 40, -24, 44, 0, 25, 40, -34, 44, 0, 25, 40, -44, 44, 0, 25, 40, -54, 44, 0, 25, 40, -64, 44, 0, 25, 40, -74, 44, 0, 25, 40, -84, 44, 0, 25, 40, -94, 44, 0, 25, 40, -104, 44, 0, 25, 40, -114, 44, 0, 25, 40, -124, 44, 0, 25, 40, -134, 44, 0, 25, 40, -144, 44, 0, 25, 40, -154, 44, 0, 25, 40, -164, 44, 0, 25, 40, -174, 44, 0, 25, 40, -184, 44, 0, 20, 12, -189, 17, 0, 17, 11, -178, 14, 0, 24, 10, -141, 16, 0, 7, 3, -1, 63, 0, 8, 40, 0, 21, 0, 9, 76, -2, 0, 0, 10, 65, -16, 26, 1, 13, 90, -10, 3, 0, 12, 35, -3, 52, 0, 10, 20, -10, 71, 1, 10, 0, -15, 91, 3}};
		RenderUtil.drawFrame(image, frames, rects, x, y, frame, flip, layer);
	}

	/**
	 * Layered draw for sprite 22, with five inline frame rows of five-value records and rectangles
	 * from GameData.effectParts. The table is built fresh on every call.
	 */
	public static void drawEffectB(short image, byte[][] rects, int x, int y, int frame, boolean flip, int layer) {
		short[][] frames = new short[][]{{10, 19, -41, 38, 0, 11, 68, -41, 22, 0, 14, 19, 0, 19, 0, 13, 0, 0, 87, 0, 13, 87, 0, 0, 1}, {2, 1, 0, 128, 0, 1, 0, -29, 131, 0, 5, 51, -47, 86, 0, 6, 63, -46, 73, 0, 3, 46, -49, 93, 0, 4, 69, -49, 69, 0, 7, 130, -23, 0, 0, 8, 114, -32, 1, 0, 9, 118, -2, 6, 0, 16, 68, -45, 18, 0, 15, 87, -75, 22, 0, 17, 88, -33, 21, 0, 18, 90, -28, 41, 0, 12, 125, -49, 1, 0}, {16, 0, -17, 17, 0, 15, 19, -47, 21, 0, 17, 20, -5, 20, 0, 18, 22, 0, 40, 0, 12, 57, -21, 0, 0}, {16, 17, -17, 0, 1, 12, 0, -21, 57, 1, 15, 21, -47, 19, 1, 17, 20, -5, 20, 1, 18, 40, 0, 22, 1}, {0, 0, 0, 0, 0}};
		RenderUtil.drawFrame(image, frames, rects, x, y, frame, flip, layer);
	}

	/**
	 * Draws the same rectangle twice, the second copy 130 units lower in the y argument. The
	 * frame selects one of four rectangles, so it must be 0 to 3.
	 */
	public static void drawEffectPair(int image, int x, int y, int frame, int anchor, byte flip, int layer) {
		// Four rows that sit edge to edge if read as x, y, width, height: each first value is the
		// previous first value plus its third (0+37=37, 37+35=72, 72+35=107).
		short[][] rects = new short[][]{{0, 0, 37, 143}, {37, 0, 35, 144}, {72, 0, 35, 144}, {107, 0, 32, 146}};
		RenderUtil.addImageShorts(image, x, y, rects[frame], anchor, flip, layer);
		// Same rectangle, anchor, flip and layer; only the y argument changes.
		RenderUtil.addImageShorts(image, x, y - 130, rects[frame], anchor, flip, layer);
	}

	/**
	 * Uses its own rectangle table instead of GameData.effectParts, so it does not depend on the
	 * loaded sprite data for sprite 49. Frame 2 places two 80-wide halves side by side.
	 */
	public static void drawEffectC(short image, int x, int y, int frame, boolean flip, int layer) {
		short[][] frames = new short[][]{{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 80, 0, 0, 0, 3, 0, 0, 80, 0}, {4, 0, 0, 0, 0}, {5, 0, 0, 0, 0}};
		// Six rectangles, one for each part index 0 to 5 that the frame rows above refer to. Frame
		// 2 uses both of the two 80-wide ones.
		short[][] rects = new short[][]{{0, 0, 160, 161}, {161, 2, 160, 159}, {322, 162, 80, 161}, {322, 0, 80, 161}, {0, 162, 160, 161}, {161, 162, 160, 161}};
		RenderUtil.drawFrame(image, frames, rects, x, y, frame, flip, layer);
	}

	/**
	 * Layered draw for sprite 50, with inline frames and rectangles taken from GameData.effectParts.
	 */
	public static void drawEffectD(short image, byte[][] rects, int x, int y, int frame, boolean flip, int layer) {
		// Five frame rows, 0 to 4, each a run of five-value records, rebuilt on every call before
		// being handed to drawFrame along with the passed-in rectangles.
		short[][] frames = new short[][]{{1, 0, -5, 186, 0, 0, 4, -1, 124, 0, 0, 66, 0, 62, 0, 0, 128, 0, 0, 0}, {2, 0, -2, 189, 0, 3, 3, 0, 128, 0, 3, 64, 0, 67, 0, 3, 125, 0, 6, 0, 2, 186, -2, 3, 1, 2, 187, -2, 2, 1, 2, 189, -2, 0, 3}, {5, 0, 0, 130, 0, 5, 61, 0, 69, 0, 5, 122, 0, 8, 0, 1, 183, -2, 4, 0, 1, 187, -2, 0, 1}, {4, 0, -1, 125, 0, 4, 64, 0, 61, 0, 4, 125, 0, 0, 0}, {6, 0, -2, 159, 0, 7, 36, 0, 119, 0, 6, 78, -2, 81, 0, 7, 116, 0, 39, 0, 6, 159, -1, 0, 0}};
		RenderUtil.drawFrame(image, frames, rects, x, y, frame, flip, layer);
	}
}
