/**
 * Holds a named item record tied to a GameEngine owner. The constructor sets only the owner,
 * so all other fields start at null or 0.
 */
public final class Item {
	GameEngine owner;
	String name;
	byte kind;
	byte mode;
	byte icon;
	short amount;
	short duration;
	byte subType;
	short price;
	public static final byte KIND_0 = 0;
	public static final byte KIND_1 = 1;
	public static final byte KIND_2 = 2;
	public static final byte KIND_3 = 3;
	public static final byte KIND_4 = 4;
	public static final byte KIND_5 = 5;
	public static final byte ALIGN_0 = 0;
	public static final byte ALIGN_1 = 1;
	public static final byte ALIGN_2 = 2;
	public static final byte ALIGN_3 = 3;
	public static final byte ALIGN_4 = 4;

	public Item(GameEngine gs) {
		owner = gs;
	}
}
