/**
 * Turns numeric stat codes into field updates. setStat writes a single field of a Skill.
 * applyEffect adds an amount to one stat of a Character. Codes 0 and 1 are percentage raises of
 * maxHp and maxMp, and codes 2 to 22 are flat additions. Instances hold a GameEngine and
 * descriptive fields that the static methods do not use.
 */
public final class StatEffects {
	GameEngine game;
	String name;
	byte reqLevel;
	byte prereq;
	byte maxLevel;
	byte skillId;
	byte mode;
	String effects;
	String desc;
	public static final byte effectNone = 0;
	public static final byte effectPrimary = 1;
	/**
	 * Has the same value, 1, as effectPrimary. setStat matches effectPrimary, so code 1 sets
	 * power.
	 */
	public static final byte effectSecondary = 1;
	public static final byte effectTertiary = 2;
	public static final byte effectQuaternary = 3;
	public static final byte effectQuinary = 4;
	public static final byte effectSenary = 5;
	public static final byte effectSeptenary = 6;
	public static final byte effectOctonary = 7;
	/**
	 * Reuses 0 and 1, the same values as effectNone and effectPrimary; only applyEffect reads them
	 * as percentage codes.
	 */
	public static final byte effectPercentA = 0;
	public static final byte effectPercentB = 1;
	public static final byte effectStat2 = 2;
	public static final byte effectStat3 = 3;
	public static final byte effectStat4 = 4;
	public static final byte effectStat5 = 5;
	public static final byte effectStat6 = 6;
	public static final byte effectStat7 = 7;
	public static final byte effectStat8 = 8;
	public static final byte effectStat9 = 9;
	public static final byte effectStat10 = 10;
	public static final byte effectStat11 = 11;
	public static final byte effectStat12 = 12;
	public static final byte effectStat13 = 13;
	public static final byte effectStat14 = 14;
	public static final byte effectStat15 = 15;
	public static final byte effectStat16 = 16;
	public static final byte effectStat17 = 17;
	public static final byte effectStat18 = 18;
	public static final byte effectStat19 = 19;
	public static final byte effectStat20 = 20;
	public static final byte effectStat21 = 21;
	public static final byte effectStat22 = 22;
	
	public StatEffects(GameEngine game) { 
		this.game = game; 
	}

	/**
	 * Maps a stat code onto a Skill field. Code 2 sets rageCost. Codes 4 to 6 write
	 * status[1..3], so status must have at least four entries. Unknown codes are ignored.
	 */
	public static void setStat(Skill config, byte stat, short value) {
		// Code 0 and codes above 7 change nothing. Code 7 narrows the value to a byte, so 300
		// becomes 44.
		switch (stat) {
		case effectPrimary:
			config.power = value;
			break;
		case effectTertiary:
			config.rageCost = value;
			break;
		case effectQuaternary:
			config.mpCost = value;
			break;
		case effectQuinary:
			config.status[1] = value;
			break;
		case effectSenary:
			config.status[2] = value;
			break;
		case effectSeptenary:
			config.status[3] = value;
			break;
		case effectOctonary:
			config.element = (byte) value;
			break;
		}
	}

	/**
	 * amount is a byte, so it ranges from -128 to 127, and a negative amount lowers the stat.
	 */
	public static void applyEffect(Character target, byte stat, byte amount) {
		switch (stat) {
		case effectStat2:
			target.attack += amount;
			break;
		case effectStat3:
			target.defense += amount;
			break;
		case effectStat4:
			target.magic += amount;
			break;
		case effectStat5:
			target.speed += amount;
			break;
		case effectStat6:
			target.accuracy += amount;
			break;
		case effectStat7:
			target.evasion += amount;
			break;
		case effectStat8:
			target.critChance += amount;
			break;
		case effectStat9:
			target.resistance += amount;
			break;
		case effectStat10:
			target.luck += amount;
			break;
		case effectStat11:
			target.charm += amount;
			break;
		case effectStat12:
			target.counter += amount;
			break;
		case effectStat13:
			target.regen += amount;
			break;
		case effectStat14:
			target.armor += amount;
			break;
		case effectStat15:
			target.spirit += amount;
			break;
		case effectStat16:
			target.focus += amount;
			break;
		case effectStat17:
			target.shield += amount;
			break;
		case effectStat18:
			target.vitality += amount;
			break;
		case effectStat19:
			target.wisdom += amount;
			break;
		case effectStat20:
			target.karma += amount;
			break;
		case effectStat21:
			target.fortune += amount;
			break;
		case effectStat22:
			target.haste += amount;
			break;
		case effectPercentA:
			// Integer percentage rounded toward zero: maxHp 150 with amount 10 gains 15, and 45
			// with 10 gains 4. Multiplying before dividing keeps small percentages from becoming
			// 0.
			target.maxHp += target.maxHp * amount / 100;
			break;
		case effectPercentB:
			// Uses the same rounding for maxMp.
			target.maxMp += target.maxMp * amount / 100;
			break;
		}
	}
}
