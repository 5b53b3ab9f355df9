/**
 * Mutable per-skill settings that belong to a GameEngine. Each constant group below restarts
 * at 0, so values overlap between groups and must be compared only against the field they
 * describe.
 */
public class Skill {
	public static final byte kindIdle = 0;
	public static final byte kindMove = 1;
	public static final byte kindAttack = 2;
	public static final byte kindGuard = 3;
	public static final byte kindSkill = 4;
	public static final byte kindCast = 5;
	public static final byte kindFlee = 6;
	public static final byte kindDie = 7;
	public static final byte kindRespawn = 8;
	public static final byte stanceNeutral = 0;
	public static final byte stanceAggressive = 1;
	public static final byte stanceDefensive = 2;
	public static final byte stanceHold = 3;
	public static final byte stanceFollow = 4;
	public static final byte stanceRetreat = 5;
	public static final byte stancePatrol = 6;
	public static final byte stanceCustom = 7;
	public static final byte sizeSmall = 0;
	public static final byte sizeMedium = 1;
	public static final byte sizeLarge = 2;
	public static final byte sizeHuge = 3;
	public static final byte sizeBoss = 4;
	public static final byte modeOff = 0;
	public static final byte modeOn = 1;
	public static final byte modeAuto = 2;
	public static final byte modeManual = 3;
	public static final byte speedSlow = 0;
	public static final byte speedNormal = 1;
	public static final byte speedFast = 2;
	public static final byte speedTurbo = 3;
	byte priority;
	String name;
	GameEngine owner;
	byte kind;
	byte usage;
	byte element;
	byte visible;
	byte target;
	short[] status;
	byte[] hits;
	short power;
	int bonus;
	byte cure;
	short mpCost;
	short rageCost;

	/**
	 * Stores the owner as given. status and hits stay null until something assigns them.
	 */
	public Skill(GameEngine owner) {
		this.owner = owner;
	}
}
