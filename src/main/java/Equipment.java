/**
 * Holds one piece of equipment for a GameEngine owner. The constructor stores only the owner, so
 * every other field stays null or 0 until something else sets it. Hero.recalc adds atk, def, matk
 * and mdef of each worn piece to the wearer's attack, defense, speed and luck, in that order.
 */
public final class Equipment
{
	GameEngine owner;
	String name;
	byte kind;
	byte grade;
	short atk;
	short def;
	/**
	 * Hero.recalc adds this to the wearer's speed.
	 */
	short matk;
	short mdef;
	/**
	 * For the piece worn in slot 3, Hero matches index 0 against a talent row and applies each
	 * later entry as a talent id.
	 */
	short[] talents;
	short price;
	public static final byte CATEGORY_ZERO = 0;
	public static final byte CATEGORY_ONE = 1;
	public static final byte CATEGORY_THREE = 3;
	public static final byte CATEGORY_FOUR = 4;
	public static final byte CATEGORY_FIVE = 5;
	public static final byte CATEGORY_SIX = 6;
	public static final byte PROPERTY_ZERO = 0;
	public static final byte PROPERTY_ONE = 1;
	public static final byte PROPERTY_TWO = 2;
	public static final byte PROPERTY_THREE = 3;
	public static final byte PROPERTY_FOUR = 4;
	public static final byte PROPERTY_FIVE = 5;
	public static final byte PROPERTY_SIX = 6;
	public static final byte PROPERTY_SEVEN = 7;
	public static final byte PROPERTY_EIGHT = 8;
	public static final byte PROPERTY_NINE = 9;
	public static final byte PROPERTY_TEN = 10;
	public static final byte PROPERTY_ELEVEN = 11;
	public static final byte PROPERTY_TWELVE = 12;
	public static final byte PROPERTY_THIRTEEN = 13;
	public static final byte PROPERTY_FOURTEEN = 14;
	public static final byte PROPERTY_FIFTEEN = 15;
	public static final byte PROPERTY_SIXTEEN = 16;
	public static final byte PROPERTY_SEVENTEEN = 17;
	public static final byte PROPERTY_EIGHTEEN = 18;
	public static final byte PROPERTY_NINETEEN = 19;
	public static final byte PROPERTY_TWENTY = 20;
	public static final byte PROPERTY_TWENTY_ONE = 21;
	public static final byte PROPERTY_TWENTY_TWO = 22;

	public Equipment(GameEngine owner)
	{
		this.owner = owner;
	}
}
