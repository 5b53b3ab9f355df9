/*
 * Stand-in for the SMS billing service, which cannot be had here: it always answers unpaid.
 * Nothing in the game sets paid; only a test may, to try the paid path.
 */
public final class SmsBilling {
	public static boolean paid;

	public static boolean pay(int id) {
		return paid;
	}
}
