/** @file 스탯/속성 변경 보조 클래스. */
public final class Talent {

	/** 게임 엔진 참조. */
	GameEngine game;
	String name;
	byte reqLevel,
	prereq,
	maxLevel,
	skillId,
	mode;
	String effects,
	desc;

	/** ────── 슬롯 타입 ─────. */
	public static final byte TARGET_NONE = 0,
	TARGET_LEVEL = 1,
	TARGET_KIND = 1,
	TARGET_WIDTH = 2,
	TARGET_HEIGHT = 3,
	TARGET_LAYER_1 = 4,
	TARGET_LAYER_2 = 5,
	TARGET_LAYER_3 = 6,
	TARGET_OWNER = 7,

	/** ────── 스탯 슬롯 인덱스 ─────. */
	STAT_RATE_A = 0,
	/** 스탯 슬롯 1. */
	STAT_RATE_B = 1,
	/** 스탯 슬롯 2. */
	STAT_2 = 2,
	/** 스탯 슬롯 3. */
	STAT_3 = 3,
	/** 스탯 슬롯 4. */
	STAT_4 = 4,
	/** 스탯 슬롯 5. */
	STAT_5 = 5,
	/** 스탯 슬롯 6. */
	STAT_6 = 6,
	/** 스탯 슬롯 7. */
	STAT_7 = 7,
	/** 스탯 슬롯 8. */
	STAT_8 = 8,
	/** 스탯 슬롯 9. */
	STAT_9 = 9,
	/** 스탯 슬롯 10. */
	STAT_10 = 10,
	/** 스탯 슬롯 11. */
	STAT_11 = 11,
	/** 스탯 슬롯 12. */
	STAT_12 = 12,
	/** 스탯 슬롯 13. */
	STAT_13 = 13,
	/** 스탯 슬롯 14. */
	STAT_14 = 14,
	/** 스탯 슬롯 15. */
	STAT_15 = 15,
	/** 스탯 슬롯 16. */
	STAT_16 = 16,
	/** 스탯 슬롯 17. */
	STAT_17 = 17,
	/** 스탯 슬롯 18. */
	STAT_18 = 18,
	/** 스탯 슬롯 19. */
	STAT_19 = 19,
	/** 스탯 슬롯 20. */
	STAT_20 = 20,
	/** 스탯 슬롯 21. */
	STAT_21 = 21,
	/** 스탯 슬롯 22. */
	STAT_22 = 22;

	/** game 으로 초기화한다. @param engine 게임 엔진. */
	public Talent(GameEngine engine) {
		this.game = engine;
	}

	/** 스킬(Skill)의 지정 스탯 슬롯에 값을 직접 설정한다. @param data 대상. @param slot 슬롯. @param value 값. */
	public static void setSlotValue(Skill data, byte slot, short value) {
		// Slot 0 and slots above 7 match no case and leave data unchanged.
		switch (slot) {
		case STAT_RATE_B:
			data.power = value;
			break;
		case STAT_2:
			data.rageCost = value;
			break;
		case STAT_3:
			data.mpCost = value;
			break;
		case STAT_4:
			// Slots 4 to 6 write status[1] to [3]; index 0 is never written here.
			data.status[1] = value;
			break;
		case STAT_5:
			data.status[2] = value;
			break;
		case STAT_6:
			data.status[3] = value;
			break;
		case STAT_7:
			// The narrowing cast keeps only the low 8 bits of value, so 300 is stored as 44.
			data.element = (byte) value;
			break;
		}
	}

	/** 특정 스탯 슬롯에 value 증가를 적용한다 (슬롯 0, 1 은 백분율). @param target 대상. @param slot 슬롯. @param value 증가량. */
	public static void applyStatBonus(Hero target, byte slot, byte value) {
		// A slot outside 0 to 22 matches no case and changes nothing.
		switch (slot) {
		case STAT_RATE_A:
			// Slots 0 and 1 scale by value percent instead of adding: maxHp 200 with value 25
			// gains 50, and a negative value lowers it.
			target.maxHp += target.maxHp * value / 100;
			break;
		case STAT_RATE_B:
			target.maxMp += target.maxMp * value / 100;
			break;
		case STAT_2:
			// From slot 2 on, value is added as is, between -128 and 127 per call.
			target.maxSp += value;
			break;
		case STAT_3:
			target.atkRate += value;
			break;
		case STAT_4:
			target.spBonus += value;
			break;
		case STAT_5:
			target.critRate += value;
			break;
		case STAT_6:
			target.firePower += value;
			break;
		case STAT_7:
			target.waterPower += value;
			break;
		case STAT_8:
			target.earthPower += value;
			break;
		case STAT_9:
			target.magResist += value;
			break;
		case STAT_10:
			target.physResist += value;
			break;
		case STAT_11:
			target.poisonResist += value;
			break;
		case STAT_12:
			target.stunResist += value;
			break;
		case STAT_13:
			target.counterRate += value;
			break;
		case STAT_14:
			target.followUpRate += value;
			break;
		case STAT_15:
			target.hpRegen += value;
			break;
		case STAT_16:
			target.mpRegen += value;
			break;
		case STAT_17:
			target.spRegen += value;
			break;
		case STAT_18:
			target.drainRate += value;
			break;
		case STAT_19:
			target.itemBonus += value;
			break;
		case STAT_20:
			target.mpReduce += value;
			break;
		case STAT_21:
			target.rageReduce += value;
			break;
		case STAT_22:
			target.escapeRate += value;
			break;
		}
	}
}
