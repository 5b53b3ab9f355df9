import java.util.Vector;

/** @file 이펙트 큐 관리. 큐에 쌓인 이펙트를 프레임마다 처리하여 화면에 그린다. */
public final class EffectQueue {

	/** 게임 엔진 참조. */
	static GameEngine game;
	public static final byte TYPE_A = 0,
	TYPE_B = 1,
	TYPE_C = 2,
	TYPE_D = 3,
	TYPE_E = 4,
	TYPE_F = 5,
	TYPE_G = 6,

	SUBTYPE_0 = 0,
	SUBTYPE_1 = 1,
	SUBTYPE_2 = 2,
	SUBTYPE_3 = 3,
	SUBTYPE_4 = 4,
	SUBTYPE_5 = 5,
	SUBTYPE_6 = 6,
	SUBTYPE_10 = 10,
	SUBTYPE_13 = 13,
	SUBTYPE_17 = 17,
	SUBTYPE_18 = 18,
	SUBTYPE_20 = 20,
	SUBTYPE_21 = 21,
	SUBTYPE_23 = 23,
	SUBTYPE_24 = 24,
	SUBTYPE_26 = 26,
	SUBTYPE_28 = 28,
	SUBTYPE_30 = 30,
	SUBTYPE_31 = 31,
	SUBTYPE_35 = 35,
	SUBTYPE_37 = 37,
	SUBTYPE_41 = 41,
	SUBTYPE_42 = 42,
	SUBTYPE_48 = 48,
	SUBTYPE_50 = 50,
	SUBTYPE_51 = 51,
	SUBTYPE_52 = 52;

	// 이펙트 대기열  <int[]>
	// [0]:x
	// [1]:y
	// [2]:프레임 인덱스
	// [3]:이펙트 타입
	// [4]:방향 (1 이면 좌우 반전)
	// [5]:그리기 인자 (타입 4, 30 은 9000)
	// [6]:현재 프레임의 남은 틱
	/** 큐에 쌓인 이펙트 목록. */
	public static Vector pending = new Vector();

	/** 끝난 이펙트의 스프라이트 ID 목록 (최대 10개). */
	static short[] freeSlots = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/** freeSlots 에 기록된 개수. */
	static byte freeCount = 0;
	// 제외 타입
	static byte[] skipIds = { 2, 7, 8, 9, 11, 12, 14, 15, 16, 19, 21, 22, 25, 27, 29, 32, 33, 34, 35, 36, 38, 39, 40,
			43, 44, 45, 46, 47, 49, 53, };

	/** 게임 엔진을 저장한다. @param engine 게임 엔진. */
	public EffectQueue(GameEngine engine) {
		game = engine;
	}

	/** 대기 중인 이펙트를 한 프레임씩 그린다. 리소스가 없거나 마지막 프레임을 지난 이펙트는 대기열에서 제거한다. */
	public static void processPending() {
		int dx = 0, dy = 0, sprIdx = 0, layer = 0, frameIndex = 0;
		for (int i = 0; i < pending.size(); i++) {
			int[] effectData = (int[]) pending.elementAt(i);
			dx = effectData[0];
			dy = effectData[1];
			frameIndex = effectData[2];
			byte subType = (byte) effectData[3];
			sprIdx = subType;
			byte resourceId = subType;
			// Subtype 18 borrows sprite "eft17" and the parts and layouts of 17, but keeps its own
			// frame table.
			switch (resourceId) {
			case 18: {
				resourceId = 17;
			}
				break;
			}
			byte sprite = resourceId;
			short spriteId = GameEngine.findSpriteId(new StringBuffer().append("eft").append(resourceId).toString());
			if (spriteId == -1) {
				pending.removeElementAt(i);
				i--;
				continue;
			}
			layer = effectData[5];
			// Types 4 and 30 always draw with 9000, whatever [5] holds.
			if (subType == 4 || subType == 30) {
				layer = 9000;
			}

			byte imgIdx = GameConfigTable.effectFrames[subType][0][frameIndex][0];
			// Facing 1 inverts the table's flip bit by XOR, so 0 becomes 1 and 1 becomes 0.
			byte flipX = (byte) (effectData[4] == 1 ? GameConfigTable.effectFrames[subType][0][frameIndex][1] ^ 1
					: GameConfigTable.effectFrames[subType][0][frameIndex][1]);
			// A new entry starts at 0 ticks, so its first draw loads the frame's duration from
			// column 2.
			if (effectData[6] <= 0) {
				effectData[6] = GameConfigTable.effectFrames[subType][0][frameIndex][2];
			}
			// 오프셋
			// effectFrames[][0][#][3] : [4] 가 0 일 때의 오프셋 x
			// effectFrames[][0][#][4] : [4] 가 0 이 아닐 때의 오프셋 x
			// effectFrames[][0][#][5] : 오프셋 y
			short ox1 = (byte) (GameConfigTable.effectFrames[subType][0][frameIndex][3] * -1);
			// Each table offset is negated and wrapped to a byte: 12 becomes -12, and -128 stays
			// -128.
			short ox2 = (byte) (GameConfigTable.effectFrames[subType][0][frameIndex][4] * -1);
			short oy = (byte) (GameConfigTable.effectFrames[subType][0][frameIndex][5] * -1);

			// Without parts the whole sprite is drawn; with parts but no layouts only part imgIdx;
			// with both a composite, except type 50, which uses the fixed layout in queueSpecial.
			if (GameConfigTable.effectParts[sprite] == null) {
				SpriteDraw.drawSprite(spriteId, dx + (effectData[4] == 0 ? ox1 : ox2),
						dy + oy, 36, flipX, layer);

			} else if (GameConfigTable.effectLayouts[sprite] == null) {
				SpriteDraw.drawSprite(spriteId, dx + (effectData[4] == 0 ? ox1 : ox2),
						dy + oy, GameConfigTable.effectParts[sprite][imgIdx], 36, flipX,
						layer);

			} else {
				if (subType == 50) {
					queueSpecial(spriteId, GameConfigTable.effectParts[sprite], dx + (effectData[4] == 0 ? ox1 : ox2), dy + oy, imgIdx, flipX != 0,
							layer);
				} else {
					SpriteDraw.drawComposite(spriteId, GameConfigTable.effectLayouts[sprite],
							GameConfigTable.effectParts[sprite], dx + (effectData[4] == 0 ? ox1 : ox2),
							dy + oy, imgIdx, flipX != 0, layer);
				}
			}

			// A frame lasting 3 ticks is drawn on three calls before [2] advances and the next
			// frame reloads its ticks.
			effectData[6]--;

			if (effectData[6] <= 0) {
				effectData[2]++;
			}
			// Past the last frame the entry is removed and i steps back so the entry that moved
			// into i is not skipped.
			if (effectData[2] >= GameConfigTable.effectFrames[subType][0].length) {
				pending.removeElementAt(i);
				// freeSlots holds 10 IDs and freeCount is not checked here, so clearSlots must run
				// before an eleventh record while slots are unlocked.
				if (!GameEngine.slotsLocked) {
					// 끝난 이펙트의 스프라이트 ID 기록
					freeSlots[freeCount] = spriteId;
					freeCount++;
				}
				i--;
			}

		} // end for();
	}

	/** freeSlots 를 초기화한다. */
	public static void clearSlots() {
		freeCount = 0;
		for (int i = 0; i < freeSlots.length; i++) {
			freeSlots[i] = -1;
		}
	}

	/** 제외 타입이 아니면 이펙트를 대기열에 추가한다. */
	public static void queue(int posX, int posY, int subType, int facing, int layer) {
		// Skipped subtypes are never queued; 18 is not among them.
		for (int i = 0; i < skipIds.length; i++) {
			if (skipIds[i] == subType) {
				return;
			}
		}
		// Frame index and tick counter start at 0; layer lands in [5], the draw argument.
		pending.addElement(new int[] { posX, posY, 0, subType, /* direction */facing, layer, 0 });
	}

	/** 타입 50 이펙트를 고정 레이아웃으로 그린다. */
	public static void queueSpecial(short spriteId, byte[][] parts, int dx, int dy, int frame, boolean flip, int layer) {

		// This table is allocated anew on every call.
		short[][] mixLayer = new short[][] {
				{ (short) 0x01, (short) 0x00, (short) 0xfffb, (short) 0xba, (short) 0x00, (short) 0x00, (short) 0x04,
						(short) 0xffff, (short) 0x7c, (short) 0x00, (short) 0x00, (short) 0x42, (short) 0x00,
						(short) 0x3e, (short) 0x00, (short) 0x00, (short) 0x80, (short) 0x00, (short) 0x00,
						(short) 0x00, },
				{ (short) 0x02, (short) 0x00, (short) 0xfffe, (short) 0xbd, (short) 0x00, (short) 0x03, (short) 0x03,
						(short) 0x0000, (short) 0x80, (short) 0x00, (short) 0x03, (short) 0x40, (short) 0x00,
						(short) 0x43, (short) 0x00, (short) 0x03, (short) 0x7d, (short) 0x00, (short) 0x06,
						(short) 0x00, (short) 0x02, (short) 0xba, (short) 0xfffe, (short) 0x03, (short) 0x01,
						(short) 0x02, (short) 0xbb, (short) 0xfffe, (short) 0x02, (short) 0x01, (short) 0x02,
						(short) 0xbd, (short) 0xfffe, (short) 0x00, (short) 0x03, },
				{ (short) 0x05, (short) 0x00, (short) 0x00, (short) 0x82, (short) 0x00, (short) 0x05, (short) 0x3d,
						(short) 0x00, (short) 0x45, (short) 0x00, (short) 0x05, (short) 0x7a, (short) 0x00,
						(short) 0x08, (short) 0x00, (short) 0x01, (short) 0xb7, (short) 0xfffe, (short) 0x04,
						(short) 0x00, (short) 0x01, (short) 0xbb, (short) 0xfffe, (short) 0x00, (short) 0x01, },
				{ (short) 0x04, (short) 0x00, (short) 0xffff, (short) 0x7d, (short) 0x00, (short) 0x04, (short) 0x40,
						(short) 0x00, (short) 0x3d, (short) 0x00, (short) 0x04, (short) 0x7d, (short) 0x00,
						(short) 0x00, (short) 0x00, },
				{ (short) 0x06, (short) 0x00, (short) 0xfffe, (short) 0x9f, (short) 0x00, (short) 0x07, (short) 0x24,
						(short) 0x00, (short) 0x77, (short) 0x00, (short) 0x06, (short) 0x4e, (short) 0xfffe,
						(short) 0x51, (short) 0x00, (short) 0x07, (short) 0x74, (short) 0x00, (short) 0x27,
						(short) 0x00, (short) 0x06, (short) 0x9f, (short) 0xffff, (short) 0x00, (short) 0x00, }

		};

		SpriteDraw.drawComposite(spriteId, mixLayer, parts, dx, dy, frame, flip, layer);
	}

}
