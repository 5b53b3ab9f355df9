/**
 * Central static data store: fixed stat tables for stages, units and heroes, character names and
 * portrait frames, plus many sprite, map, item and script tables that start empty and are assigned
 * later. All fields are static, so every part of the game reads and writes the same arrays.
 * Non-final tables can be replaced or edited in place at runtime.
 */
public final class GameData {
	/**
	 * Sixteen rows of ten ints each. The field is not final, so both the array and its rows can
	 * change at runtime.
	 */
	static int[][] stageStats = {
			{ 72, 15, 30, 3, 8, 2, 1, 3, 2, 2 }, { 80, 15, 30, 3, 6, 2, 5, 3, 6, 3 },
			{ 80, 25, 30, 4, 2, 2, 16, 3, 0, 3 }, { 80, 55, 30, 7, 15, 1, 22, 4, -20, 3 },
			{ 660, 60, 70, 6, 15, 1, 28, 5, -30, 3 }, { -1710, 140, -50, 9, 15, 0, 25, 6, -40, 3 },
			{ 400, 0, 53, 0, 18, 0, 250, 0, 50, 0 }, { 2000, 0, 160, 0, 38, 0, 450, 0, 150, 0 },
			{ 4000, 0, 220, 0, 38, 0, 600, 0, 180, 0 }, { 16000, 0, 450, 0, 50, 0, 4000, 0, 600, 0 },
			{ 10000, 0, 500, 0, 62, 0, 2200, 0, 450, 0 }, { 24000, 0, 750, 0, 62, 0, 8000, 0, 550, 0 },
			{ 60000, 0, 1000, 0, 70, 0, 12200, 0, 800, 0 }, { 80000, 0, 1300, 0, 73, 0, 16000, 0, 1000, 0 },
			{ 75000, 0, 1600, 0, 73, 0, 20000, 0, 1200, 0 }, { 200000, 0, 1800, 0, 73, 0, 30000, 0, 1000, 0 } };

	/**
	 * Three rows of seven bytes. Final fixes only the reference; the elements can still be
	 * changed.
	 */
	static final byte[][] unitStats = { { 55, 20, 8, 4, 5, 1, 0 }, { 45, 35, 5, 3, 5, 1, 0 },
			{ 45, 25, 7, 3, 5, 2, 0 } };

	/**
	 * Three rows of eight shorts, as many rows as characterNames has entries.
	 */
	static short[][] heroStats = { { 150, 115, 28, 28, 19, 13, 50, 1 }, { 135, 150, 18, 19, 7, 15, 50, 1 },
			{ 160, 105, 14, 18, 23, 8, 50, 14 } };

	static final String[] characterNames = { "亚克", "艾琳", "罗迪" };

	/**
	 * Three entries of four single-element arrays. The entries differ only in their first array;
	 * the last three are the same in each.
	 */
	static final byte[][][] portraitFrames = new byte[][][] { { { 0 }, { 4 }, { 5 }, { 6 } },
			{ { 1 }, { 4 }, { 5 }, { 6 } }, { { 3 }, { 4 }, { 5 }, { 6 } } };

	static final byte defaultScale = 40;
	static byte[][][] spriteParts;
	static byte[][][] spriteLayouts;
	static byte[][][][] spriteFrames;
	// Walkers are drawn while a map loads, before loadAllData fills the tables.
	static { spriteParts = new byte[40][][]; spriteFrames = new byte[40][][][]; }
	static byte[][][] enemyTables;
	static byte[][][] effectTables;
	static byte[][][][] frameSequences;
	static byte[][][] layoutTables;
	static byte[][][] pathTables;
	static byte[][][] cellTables;
	static byte[][][] flagTables;
	static String[] labelNames;
	static byte[][] rowTable;
	static short[][] itemStats;
	static final byte baseValue = 54;
	static byte[][][] dropTables;
	static byte[][][] spawnTables;
	static byte[][][][] motionSequences;
	static String[][] hintNames;
	static byte[][][] heroParts;
	static byte[][][] heroLayouts;
	static byte[][][] heroAdjust;
	static byte[][][] fighterParts;
	static byte[][][] fighterLayouts;
	static byte[][][] fighterAdjust;
	static byte[][][][] effectFrames;
	static byte[][][] effectParts;
	static byte[][][] effectLayouts;
	static byte[][] fighterSkills;
	static short[][] fighterInfo;
	static String[][] tasks;
	/**
	 * Starts as an empty array rather than null, so its length can be read before anything
	 * replaces it.
	 */
	static short[][] records = {};
}
