/*
 * Central static hub of a tile-map role-playing game on Java ME. It holds the shared game state:
 * party, bag, warehouse, flags, map actors and wandering monsters. It also drives the per-frame
 * map loop, loads a map in stages, reads the binary data tables, and computes battle numbers,
 * costs and description strings. Each frame the caller runs update() and render(); during a map
 * change runPhase() is called repeatedly, doing one step per call, until the script package
 * reports done. Most state is static and reached through the runtime instance set by the
 * constructor, so an engine must be built, and initHeroes() run, before reset(), changeForm() or
 * loadActors() are used.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**游戏引擎
 *
 */
public final class GameEngine
{
	/**
	 * Frame clock captured in the constructor; used here for calendar reads, frame boxes,
	 * backgrounds and the skill tree and counts that talent checks consult.
	 */
	FrameClock context;
	BattleScreen battleUI;
	/**
	 * Single engine instance, assigned first thing in the constructor; static helpers such as
	 * loadActors and changeForm reach instance state through it.
	 */
	public static GameEngine runtime;
	public static Equipment[] equipSet;
	public static Item[] itemSet;
	static Skill[] skillSet;
	static Talent[] talentSet;
	static EffectPlayer effectSet;
	/**
	 * Actors of the current map, one Sprite per row of actor data; index heroShow is the
	 * player-controlled one. It is null between maps and when loadActors gets no data, and only
	 * updateActors, drawActors, heroKeyReleased and applySpawn check for that.
	 */
	static Sprite[] mapObjects;
	public static MapView mapView;
	static Random rand = new Random();
	/**
	 * Index into mapObjects of the actor the camera follows; reset sets it from partyIds[0] and
	 * runPhase step 10 sets it to 0.
	 */
	public static byte heroShow;
	/**
	 * Script id that runPhase step 20 loads when scriptPending is set; written by setPending and
	 * set to startScript by reset.
	 */
	static byte scriptState = 0;
	/**游戏结束标志*/
	public static boolean gameEndSign = false;
	public static int money;
	public static short talentPoints;
	/**背包中每格物品的最大数量*/
	static final byte MAX_BAG = 99;
	/**
	 * Bag entries are byte[3] of {count, item id, bag type}. Warehouse entries have the same
	 * shape, but the warehouse code adds and removes them one per piece and never reads the count.
	 */
	public static Vector bag = new Vector();
	public static Vector wareHouse = new Vector();
	public static Hero[] heros;
	/**最大同时作战人数*/
	public static final byte MAX_BATTLER = 3;
	public static final byte MAX_EVENT_ID = 19;
	/**
	 * Hero indexes of the current party, in order; its length picks the encounter size and is the
	 * divisor in averageLevel, so it must never be empty.
	 */
	public static byte[] partyIds = new byte[] { 0 };
	/**
	 * One row per enemy of the coming battle, {enemy id, level}, filled by pickBattlers or
	 * beginBattle together with battlerNames and battlerTypes at the same length.
	 */
	public static byte[][] battlerTips; 
	public static String[] battlerNames;
	public static byte[] battlerTypes;
	public static byte flight = 0;
	static boolean flipLable;
	/**清屏标志*/
	static boolean cleanSign = true;
	/**
	 * Talent level grid: applyEquipSkills maps talent id t to row (t - 16) / 4 and column (t - 16)
	 * % 4, so ids 16 to 55 fit its 10 by 4 cells.
	 */
	public static byte[][] skillLevels = new byte[10][4];
	/**
	 * Five slots holding owned pill and book ids, -1 meaning empty; addNewEob fills the first free
	 * slot and prereqMaxed and isMaxLevel read them by FrameClock.bookIndex.
	 */
	public static byte[] pillSlots = {-1, -1, -1, -1, -1};
	public static byte[] bookSlots = {-1, -1, -1, -1, -1};
	/**
	 * When set, every map entry runs changeForm(true) through applyForm, and canLearnTalent shifts
	 * the shown prerequisite name by 4 for a hero with job 1.
	 */
	public static boolean formChanged;
	public static int stateTime;
	public static final byte KIND_A = 0;
	public static final byte KIND_B = 1;
	public static final byte KIND_PILL = 3;
	public static final byte KIND_BOOK = 4;
	public static final byte STAGE_A = 0;
	public static final byte STAGE_B = 1;
	public static final byte STAGE_C = 2;
	/**
	 * Script state that reset() starts a new game with.
	 */
	static byte startScript = 84;
	public static int scrollX, scrollY;
	/**为真时镜头不跟随主角*/
	static boolean cameraFixed = false;
	/**
	 * Suppresses both updating and drawing of the wandering monsters in mobArr.
	 */
	static boolean hideMobs;
	boolean storyChat;
	/**
	 * Used as a set of string keys; the stored values are placeholders and only presence counts.
	 */
	static Hashtable flagSet = new Hashtable();
	/**
	 * Pending spawn point and facing for the hero; -1 means unset, and applySpawn acts only when
	 * all three are set. Nothing here clears them after use, only reset does.
	 */
	static short locateX = -1, locateY = -1, locateD = -1;
	static boolean locateFlip;
	/**
	 * Raised by setPending so that runPhase step 20 loads scriptState; step 20 and step 35 both
	 * clear it.
	 */
	static boolean scriptPending;
	static boolean hintVisible;
	/**
	 * Flash countdown set to twice the requested delay; tickFlash draws the overlay on odd counts
	 * only, so the screen blinks once per delay unit.
	 */
	static byte flashCount = 0;
	static int flashColor = 0;
	/**
	 * Remaining shake frames. Positive values count down in updateShakeOffset; a negative value is
	 * never decremented and gives no offset from shakeOffset, but the scroll clamp still runs each
	 * frame.
	 */
	static int shakeTime;
	static int shakeLevel = 2;//抖屏时摆动幅度
	/**
	 * Frame index into the per-frame offset table of drawMapNameBox; wraps to 0 when the box
	 * finishes.
	 */
	byte boxFrame;
	boolean showMapName;
	/**
	 * Step counter of runPhase. runPhase only increments it and never resets it, so a new load
	 * must start it again from outside.
	 */
	int loadStep = 0;
	/**
	 * Enemies queued by addBattler as byte[3] {type, level, kind}, with names in pendingNames at
	 * the same positions; beginBattle copies both and empties them.
	 */
	private static Vector pendingBattlers = new Vector();
	private static Vector pendingNames = new Vector();
	/**
	 * Wandering monsters, one row of 9 shorts laid out as the comment on loadMonsters lists; field
	 * 3 drives the state machine in updateMobs.
	 */
	short[][] mobArr;
	public static final int SCREEN_W = 12, SCREEN_H = 31, SCREEN_M = 4;
	public static final byte BAG_A = 0xa;
	public static final byte BAG_WAREHOUSE = 0x0;
	public static final byte BAG_ITEMS = 0x1;
	public static final byte BAG_D = 0x2;
	public static final byte BAG_E = 0x3;
	public static final byte BAG_F = 0x4;
	public static final byte BAG_G = 0x5;
	public static final byte BAG_H = 0x6;
	public static final byte BAG_I = 0x7;
	public static final byte BAG_J = 0x8;
	public static final byte MODE_A = 0;
	public static final byte MODE_B = 1;
	public static final byte MODE_C = 2;
	public static final byte MODE_D = 3;
	public static final byte MODE_E = 4;
	public static final byte LIST_A = 0;
	public static final byte LIST_B = 1;
	public static final byte LIST_C = 2;
	public static final byte LIST_D = 3;
	/**
	 * After the hero touches a monster while hasTick is set, walkFlag is raised and walkX counts 8
	 * updates before clearing it again.
	 */
	short walkX = 0;
	boolean walkFlag = false;
	/**
	 * Divides both the mana and the rage cost in canCastSkill and payCost, so it must stay
	 * non-zero.
	 */
	byte costDivisor = 1;
	/**
	 * Counts cloud updates; 0 means the clouds are not set up, so updateClouds calls initClouds
	 * first.
	 */
	int cloudFrame;
	public static short[][] cloudPos;
	public static byte[][] cloudSpeed;
	public static byte cloudCount = 8;
	int[] cloudRows;
	byte[][] cloudGfx;
	public static final byte EFF_1 = 1;
	public static final byte EFF_2 = 2;
	public static final byte EFF_3 = 3;
	public static final byte EFF_4 = 4;
	public static final byte EFF_5 = 5;
	public static final byte EFF_6 = 6;
	public static final byte EFF_7 = 7;
	public static final byte EFF_8 = 8;
	public static final byte EFF_9 = 9;
	public static final byte EFF_10 = 10;
	public static final byte EFF_11 = 11;
	public static final byte EFF_12 = 12;
	public static final byte EFF_13 = 13;
	public static final byte EFF_14 = 14;
	public static final byte EFF_15 = 15;
	public static final byte EFF_16 = 16;
	public static final byte EFF_17 = 17;
	public static final byte EFF_18 = 18;
	public static final byte EFF_19 = 19;
	public static final byte EFF_20 = 20;
	public static final byte EFF_21 = 21;
	public static final byte EFF_22 = 22;
	public static final byte EFF_23 = 23;
	public static final byte EFF_24 = 24;
	public static final byte EFF_25 = 25;
	public static final byte EFF_26 = 26;
	public static final byte EFF_27 = 27;
	public static final byte EFF_28 = 28;
	public static final byte EFF_29 = 29;
	public static final byte EFF_30 = 30;
	public static final byte EFF_31 = 31;
	public static final byte EFF_32 = 32;
	public static final byte EFF_33 = 33;
	public static final byte EFF_34 = 34;
	/**
	 * Shared timeline for the battle skill animations: frameIndex counts calls and frameLimit, set
	 * by the current case, ends the animation. spawnEffect, shakeAt and the glow, hit and burst
	 * helpers all key off frameIndex.
	 */
	byte frameLimit;
	byte frameIndex;
	short cloudX;
	short cloudY;
	/**
	 * Fifty sparks as {x, y, badge row}; the row comes from randomBelow(2), which gives 0 to 2 and
	 * so matches the three rows of badgeTable.
	 */
	short[][] sparkTable = new short[50][3];
	byte[][] badgeTable = {{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}};
	/**
	 * When set, startEncounter does nothing, and a monster overlapping actor 0 is put into state 4
	 * instead of starting a fight.
	 */
	static boolean hasTick;
	/**战斗中*/
	public static boolean inBattle;

    /**
     * Builds the map view sized to the screen, the battle screen and the effect player, each
     * handed this engine; runtime is assigned first, so it is already set while they are built.
     */
    public GameEngine()
    {
        runtime = this;
        context = FrameClock.instance;
        mapView = new MapView(this, FrameClock.SCREEN_WIDTH, FrameClock.SCREEN_HEIGHT);// 地图视点
        battleUI = new BattleScreen(this);// 战斗界面
        effectSet = new EffectPlayer(this);
     }

    /**
     * New-game reset of every progress field. heros must already exist, from initHeroes, because
     * each one is re-initialised with its own index. heroShow is taken from the new one-member
     * party, so it becomes 0.
     */
    public void reset()
    {
		locateX = -1;
		locateY = -1;
		locateD = -1;
		scriptState = startScript;
		gameEndSign = false;
		hideMobs = false;
		bag = new Vector();
		wareHouse = new Vector();
		pillSlots = new byte[] {-1, -1, -1, -1, -1};
		bookSlots = new byte[] {-1, -1, -1, -1, -1};
		skillLevels = new byte[10][4];
		formChanged = false;
		FrameClock.taskIndex = 0;
		ScriptLoader.events = new byte[300];
		money = 0;
		talentPoints = 0;
		partyIds = new byte[] {0};
		heroShow = partyIds[0];
		BattleScreen.escaped = false;
		GameData.records = new short[][] {};
		for (int i = 0; i < heros.length; i++)
		{
			heros[i].init((byte)i);
		}
		MapView.musicId = 0;
	}

	/**
	 * Raises each party member one level, capped at Hero.maxLevel, then fully heals. recalc() runs
	 * before hp and mp are set so they take the new maxima.
	 */
	public void levelUpParty()
	{
		for (int i = 0; i < partyIds.length; i++)
		{
			byte heroIdx = partyIds[i];
			heros[heroIdx].level++;
			heros[heroIdx].level = (byte)Math.min(heros[heroIdx].level, Hero.maxLevel);
			heros[heroIdx].recalc();
			heros[heroIdx].hp = heros[heroIdx].maxHp;
			heros[heroIdx].mp = heros[heroIdx].maxMp;
		}
		FrameClock.showMessage(new String[] { "" });
	}

	/**
	 * Advances the task index and switches the frame clock to state 7, the state in which
	 * drawOverlay shows its corner icons and monsters may trigger battles.
	 */
	public void openMenu()
	{
		FrameClock.taskIndex++;
		FrameClock.setState((byte)7);
	}

	/**
	 * Map rendering. If the map view asks for a full redraw, the method returns right after
	 * painting it, so actors, overlay, monsters, effects and the shake offset all wait for the
	 * next frame. With cleanSign off, only a black fill on layer 10 is queued.
	 */
	public void render(Graphics g)
	{
		if (cleanSign)
		{
			mapView.paint(g);
			if (MapView.fullRedraw)
			{
				return;
			}
			drawActors(g);
			drawOverlay(g, MapView.scrollX, MapView.scrollY);
			drawMobs();
			if (hintVisible)
			{
				FrameClock.paintHint();
			}
			EffectPlayer.updateEffects();
		}
		else
		{
			fillScreen(0, 10);
		}
		// Shake is applied last, after the scroll position for the frame has been settled.
		updateShakeOffset();
	}

	/**
	 * Per-frame logic: scripts advance only in frame clock mode 0, then monsters, then the camera,
	 * which also updates the actors.
	 */
	public void update()
	{
		if (FrameClock.mode == 0)
		{
			ScriptLoader.updatePackages();
		}
		updateMobs();
		updateCamera();
	}

	/**
	 * Actors are updated before the scroll is taken, so the camera follows the hero's new position
	 * in the same frame.
	 */
	public void updateCamera()
	{
		updateActors();
		if (!cameraFixed)
		{
			// Offset by half a tile, using tileWidth for both axes: with tileWidth 16 a hero at
			// (100, 200) centres the view on (108, 192).
			scrollX = mapObjects[heroShow].posX + MapView.tileWidth / 2;
			scrollY = mapObjects[heroShow].posY - MapView.tileWidth / 2;
		}
		mapView.scrollTo(scrollX, scrollY);
	}

	/**
	 * A fresh Calendar is fetched on every call, so the minute read here and the second read in
	 * getSecond come from separate instants.
	 */
	byte getMinute()
	{
		context.calendar = Calendar.getInstance();
		return (byte)context.calendar.get(Calendar.MINUTE);
	}

	byte getSecond()
	{
		context.calendar = Calendar.getInstance();
		return (byte)context.calendar.get(Calendar.SECOND);
	}

	public void updateActors()
	{
		if (mapObjects != null)
		{
			for (int i = 0; i < mapObjects.length; i++)
			{
				mapObjects[i].update();
			}
		}
	}

	public void drawActors(Graphics g)
	{
		if (mapObjects != null)
		{
			for (int i = 0; i < mapObjects.length; i++)
			{
				mapObjects[i].render();
			}
		}
	}

	/**
	 * Random encounter entry. It fills the battler arrays, asks the hero actor to settle its turn,
	 * resets the battle screen flags, switches to state 20 and loops the battle track (-1 repeat).
	 * The story flag is stored for the battle that follows.
	 */
	public void startEncounter(boolean isStoryChat)
	{
		if (hasTick)
			return;
		pickBattlers();
		mapObjects[heroShow].markTurnPending();
		BattleScreen.canEscape = true;
		BattleScreen.allowRetry = false;
		BattleScreen.menuCursor = -1;
		BattleScreen.escaped = false;
		FrameClock.setState((byte)20);
		MusicPlayer.play(MusicPlayer.trackBattle, -1);
		storyChat = isStoryChat;// 是否为剧情文本
	}

	/**
	 * Returns the index of the first actor, other than the hero, that can be activated and whose
	 * target tile is (x, y). Chasing actors are skipped unless their sprite id is 33. The result
	 * is -1 when no actor matches, when the map has only one actor or while scripts are not ready.
	 */
	public int findActorAt(int x, int y)
	{
		if (mapObjects.length > 1 && ScriptLoader.ready)
		{
			for (int i = 0; i < mapObjects.length; i++)
			{
				if (i != heroShow && mapObjects[i].canActivate
						&& (!mapObjects[i].chasing || mapObjects[i].spriteId == 33)
						&& x == mapObjects[i].targetX && y == mapObjects[i].targetY)
				{
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	public static void addFlag(String key)
	{
		flagSet.put(key, "");
	}

	public static void removeFlag(String key)
	{
		flagSet.remove(key);
	}

	/**
	 * Key release only asks the hero actor to finish its turn; it is ignored while no actors are
	 * loaded.
	 */
	public void heroKeyReleased(int keyCode)
	{
		if(mapObjects == null)
		{
			return;
		}
		mapObjects[heroShow].markTurnPending();
	}

	/**
	 * Passes the key to the hero actor; mapObjects must be loaded, since there is no null check
	 * here.
	 */
	public void heroKeyPressed(int keyCode)
	{
		mapObjects[heroShow].onKey(keyCode);
	}

	/**
	 * Moves the hero to the pending spawn point from setSpawn or startBattle. All four direction
	 * fields get the same value so they agree, and the target is then resynced to the new
	 * position.
	 */
	public void applySpawn()
	{
		if (mapObjects == null || locateX == -1 || locateY == -1 || locateD == -1)
			return;
		mapObjects[heroShow].posX = locateX;
		mapObjects[heroShow].posY = locateY;
		mapObjects[heroShow].direction = mapObjects[heroShow].queuedDirection = mapObjects[heroShow].turnDirection = mapObjects[heroShow].facing = locateD;
		mapObjects[heroShow].canActivate = locateFlip;
		mapObjects[heroShow].syncTarget();
	}

	public static void setSpawn(int mapX, int mapY, int dir, boolean flip)
	{
		locateX = (short)mapX;
		locateY = (short)mapY;
		locateD = (short)dir;
		locateFlip = flip;
	}

	/**
	 * Replaces the actor array with one Sprite per data row, each given its row index. With null
	 * data the array stays null and a message is printed.
	 */
	public static void loadActors(short[][] data)
	{
		mapObjects = null; // 释放以前的地图模型数组。
		if (data == null)
		{
			System.out.println("Load npc Data Fail");
			return;
		}
		mapObjects = new Sprite[data.length];
		for (int i = 0; i < mapObjects.length; i++)
		{
			mapObjects[i] = new Sprite(runtime, i);
			mapObjects[i].load(data[i]);
		}
	}

	/**
	 * Fills the battler arrays with pickCount random enemies from the current map's enemy list.
	 * Every enemy gets level 100 in column 1 and the map level as its type.
	 */
	void pickBattlers()
	{
		battlerTips = null;
		battlerNames = null;
		battlerTypes = null;
		int battlerNum = pickCount();
		battlerTips = new byte[battlerNum][2];
		battlerNames = new String[battlerNum];
		battlerTypes = new byte[battlerNum];
		for (int i = 0; i < battlerTips.length; i++)
		{
			// randomBelow is inclusive, so passing length - 1 covers every index: with 4 enemy ids
			// the pick is 0 to 3.
			byte bi = (byte)randomBelow(mapView.enemyIds.length - 1);
			battlerTips[i][0] = (byte)mapView.enemyIds[bi];
			battlerNames[i] = mapView.enemyNames[bi];
			battlerTypes[i] = mapView.mapLevel;
			battlerTips[i][1] = 100;
		}
	}

	/**
	 * A one-member party meets 1 or 2 enemies and any larger party meets 2 or 3, both bounds
	 * inclusive through randomRange.
	 */
	int pickCount()
	{
		int res;
		switch (partyIds.length)
		{
		case 1:
			res = randomRange(1, 2);
			break;
		default:
			res = randomRange(2, 3);
			break;
		}
		return res;
	}

	/**
	 * Switches to state 14 and marks scriptState for loading in runPhase step 20. The
	 * interpreter's pending flag is cleared so updateMobs resumes.
	 */
	public static void setPending(int pendingState)
	{
		FrameClock.setState((byte)14);
		scriptPending = true;
		scriptState = (byte)pendingState;
		ScriptInterpreter.hasPending = false;
	}

	/**
	 * Called once per frame. The count drops first and the overlay is queued only on odd values:
	 * startFlash(3, c) sets 6, and the overlay appears at 5, 3 and 1, giving three blinks.
	 */
	public void tickFlash()
	{
		if (flashCount != 0)
		{
			flashCount--;
			if (flashCount % 2 != 0)
			{
				RenderUtil.addFillRect((byte)1, MapView.scrollX, MapView.scrollY, MapView.screenW, MapView.screenHeight, true, 20,
						flashColor, 4999);
			}
		}
	}
	
	static void startFlash(int delay, int color)
	{
		flashCount = (byte)(delay * 2);
		flashColor = color;
	}

	/**
	 * Adds the alternating shake offset to the map scroll, then clamps it between -2 and the map
	 * height in pixels minus the screen height. Starting from shakeTime 4, the four frames give
	 * offsets -2, +2, -2 and then 0, because the count is checked after it drops.
	 */
	public void updateShakeOffset()
	{
		if (shakeTime == 0)
			return;
		if(shakeTime > 0)
		{
			shakeTime--;
		}
		MapView.scrollY += shakeOffset();
		MapView.scrollY = (short)Math.max(MapView.scrollY, -2);
		int maxY = MapView.mapSize[1] * MapView.tileHeight - MapView.screenHeight;
		MapView.scrollY = (short)Math.min(MapView.scrollY, maxY);
	}
	
	/**
	 * Sign alternates with the parity of shakeTime, so the view bobs by shakeLevel pixels each
	 * frame; at zero or below there is no offset.
	 */
	public static int shakeOffset()
	{
		if(shakeTime > 0)
		{
			return shakeTime % 2 == 0 ? shakeLevel: -shakeLevel;
		}
		else
		{
			return 0;
		}
	}
	
	static void showDialog(String name, String[] msgBody, boolean isLongMsg)
	{
		FrameClock.caption = name;
		FrameClock.captions = msgBody;
		FrameClock.dialogLines = 0;
		FrameClock.setState((byte)11);
		FrameClock.fullScreen = isLongMsg;
		FrameClock.isSkippable = false;
		if(FrameClock.isSkippable)
		{
			FrameClock.charsPerLine = 18;
			FrameClock.rowsPerPage = 6;
		}
		else
		{
			FrameClock.charsPerLine = 18;
			FrameClock.rowsPerPage = 2;
		}
	}

	/**
	 * Sets currentState to 25 directly, without going through FrameClock.setState, and restarts
	 * the text at step 0.
	 */
	public static void showMessage(String str)
	{
		FrameClock.dialogStep = 0;
		FrameClock.currentState = 25;
		FrameClock.dialogText = str;
	}

	/**
	 * Range is 0 to value inclusive, because of the modulus value + 1: randomBelow(12) yields 0 to
	 * 12.
	 */
	public static int randomBelow(int value)
	{
		return Math.abs(rand.nextInt()) % (value + 1);
	}

	/**
	 * Inclusive on both ends, with the bounds swapped when given in reverse: randomRange(4, 3) and
	 * randomRange(3, 4) both return 3 or 4.
	 */
	public static int randomRange(int min, int max)
	{
		if (min == max)
		{
			return min;
		}
		if (min > max)
		{
			int tmp = min;
			min = max;
			max = tmp;
		}
		return Math.abs(rand.nextInt()) % (max - min + 1) + min;

	}

	/**
	 * Draws the sliding map name box. yArr supplies a vertical offset for each frame, indexed by
	 * boxFrame. The width is 20 px per character plus 16, so a 4-character name gives 96 px, with
	 * the text centred at x + 50. After the last table entry the box is hidden and the index
	 * reset.
	 */
	void drawMapNameBox(int x, int y)
	{
		byte[] yArr = {-28, -21, -14, -7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -7, -14, -21, -28};
		byte msgLen = (byte)mapView.mapName.length();
		context.drawFrameBox((short)211, context.spriteRects, x + 2, y + 2 + yArr[boxFrame], msgLen * 20 + 16, 26,
				16762219, 9000, false);
		RenderUtil.addText((byte)4, mapView.mapName, x + 2 + (msgLen * 20 + 16) / 2, y + 4 + 10 + yArr[boxFrame], 33,
				0, 9000);

		if (++boxFrame >= yArr.length)
		{
			boxFrame = 0;
			showMapName = false;
		}
	}

	/**
	 * The map name box shows while showMapName is set. In state 7, once scripts are ready, the
	 * lower-left icon is always drawn and the lower-right one only when event 106 is 1.
	 */
	final void drawOverlay(Graphics g, int gameX, int gameY)
	{
		if (showMapName)
		{
			drawMapNameBox(gameX, gameY);
		}
		if (FrameClock.currentState == 7 && ScriptLoader.ready)
		{
			RenderUtil.addImageClipped(240, gameX + 2, gameY + MapView.screenHeight - 2, 0, 0, 29, 15, 36, (byte)0, 9000);
			if (ScriptLoader.events[106] == 1)
			{
				RenderUtil.addImageClipped(240, gameX + MapView.screenW - 31, gameY + MapView.screenHeight - 2, 29, 0, 29, 15, 36,
						(byte)0, 9000);
			}
		}
	}

	/**
	 * Drops everything tied to the current map: actors, all images and groups (the keep-lists are
	 * empty), battler rows, battle resources, map data, script packages and running effects.
	 */
	void clearWorld()
	{
		mapObjects = null;
		RenderUtil.releaseImagesExcept(new int[0]);
		RenderUtil.releaseGroupsExcept(new int[0]);
		battlerTips = null;
		battleUI.release();
		mapView.clearMapData();
		ScriptLoader.clearPackages();
		EffectPlayer.effects.removeAllElements();
	}

	/** 分阶段载入地图，全部完成时返回真 */
	public boolean runPhase()
	{
		// Only the listed steps do work, and every other value just advances the counter, so a
		// load takes about forty calls spread over frames. Steps 25 and 28 index mapObjects, so
		// the actors must be in place by then. Step 35 runs after the map view setup of step 30
		// because monster data is keyed by the map index.
		switch (loadStep)
		{
		case 1:
			clearWorld();
			System.gc();
			break;
		case 10:
			boxFrame = 0;
			showMapName = false;
			gameEndSign = false;
			MapView.setOffset(0, 0);
			flight = 0;
			cameraFixed = false;
			BattleScreen.allowRetry = false;
			MapView.scrollSpeed = 10;
			BattleScreen.canEscape = true;
			FrameClock.frameCounter = 0;
			heroShow = 0;
			flipLable = false;
			hideMobs = false;
			BattleScreen.escaped = false;
			cleanSign = true;
			MapView.mapHidden = false;
			System.gc();
			break;
		case 15:
			System.gc();
			break;
		// A failing script load is printed and loading carries on; the pending flag is cleared
		// either way.
		case 20://执行与脚本相对应的action
			if (scriptPending)
			{
				try
				{
					ScriptLoader.loadScript(scriptState);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
				scriptPending = false;
			}
			System.gc();
			break;
		// Runs on every map entry: recompute stats, clear statuses, re-apply the alternate form,
		// trim names, then place the hero at the pending spawn.
		case 25://每次进地图执行内容
			recalcHeroes();
			resetHeroes();
			applyForm();
			trimNames();
			applySpawn();
			System.gc();
			break;
		case 28:
			loadAllData();
			break;
		case 30:
			mapView.setup();
			MusicPlayer.play(MapView.musicId, -1);
			System.gc();
			break;
		case 35:
			loadMonsters();
			scriptPending = false;
			break;
		// The last step does not advance loadStep, so later calls keep polling the package state
		// until it is done.
		case 40:
			return ScriptLoader.isPackageDone();
		default:
			break;
		}
		loadStep++;
		return false;
	}

	/**
	 * Queues a filled ellipse centred on the given point, a shadow of w by h.
	 */
	public void drawShadow(int pcMapX, int pcMapY, int w, int h, int rgb, int layer)
	{
		RenderUtil.addArcShape((byte)2, pcMapX - w / 2, pcMapY - h / 2, w, h, 0, 360, true, 20, rgb, layer);
	}

	/**
	 * Fixed to three heroes, the size initHeroes allocates, whether or not they are in the party.
	 */
	void recalcHeroes()
	{
		for (int i = 0; i < 3; i++)
		{
			heros[i].recalc();
		}
	}

	/**
	 * Clears hero statuses and refreshes as many Hero slots as pillSlots has entries (five).
	 */
	void resetHeroes()
	{
		for (int i = 0; i < 3; i++)
		{
			heros[i].clearStatus();
		}
		for (int i = 0; i < pillSlots.length; i++)
		{
			Hero.refreshSlot(i);
		}
	}

	/**
	 * Re-applies the alternate form on map entry when formChanged is set. The true argument makes
	 * changeForm skip its stat recalculation.
	 */
	void applyForm()
	{
		if (formChanged)
		{
			changeForm(true);
		}
	}

	/**
	 * Cuts every equipment name of kind 1 to its first three characters, so those names must have
	 * at least three characters.
	 */
	void trimNames()
	{
		for (int i = 0; i < equipSet.length; i++)
		{
			if (equipSet[i].kind == 1)
			{
				equipSet[i].name = equipSet[i].name.substring(0, 3) + (formChanged ? "" : "");
			}
		}
	}

	/**
	 * For each of the three heroes, every book talent row whose id is not -1 takes its level from
	 * the clock's shared skill level for that id.
	 */
	void refreshSlotLevels()
	{
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < heros[i].bookTalents.length; j++)
			{
				if (heros[i].bookTalents[j][0] != -1)
				{
					byte type = heros[i].bookTalents[j][0];
					heros[i].bookTalents[j][1] = context.sharedSkillLevel(type);
				}
			}
		}
	}

	/**
	 * Stores the hero's current position, turn direction and activation flag as the spawn point,
	 * so the map entry after the battle puts the hero back there. It then swaps to the battle
	 * background, loads party and enemies, and resets turn, phase and battle state.
	 */
	public void startBattle()
	{
		setSpawn(mapObjects[heroShow].posX, mapObjects[heroShow].posY, mapObjects[heroShow].turnDirection,
				mapObjects[heroShow].canActivate);
		RenderUtil.releaseImagesExcept(new int[0]);
		mapView.loadBattleBackground();
		battleUI.loadUnits(partyIds, battlerTips);
		BattleScreen.turnCount = 0;
		BattleScreen.phase = 0;
		battleUI.setState((byte)-1);
	}

	/**
	 * Queues one scripted enemy; nothing is built until beginBattle runs.
	 */
	public static void addBattler(int type, int level, int kind, String name)
	{
		pendingBattlers.addElement(new byte[] { (byte)type, (byte)level, (byte)kind });
		pendingNames.addElement(new String(name));
	}

	/**
	 * Turns the queued enemies into the battler arrays in queue order and empties the queue.
	 * noEscape clears canEscape and scripted sets allowRetry. Unlike startEncounter, no music is
	 * started here.
	 */
	public static void beginBattle(boolean noEscape, boolean scripted)
	{
		byte count = (byte)pendingBattlers.size();
		battlerTips = new byte[count][2];
		battlerTypes = new byte[count];
		battlerNames = new String[count];
		for (int i = 0; i < count; i++)
		{
			byte[] entry = (byte[])pendingBattlers.elementAt(i);
			battlerTips[i][0] = entry[0];
			battlerTips[i][1] = entry[1];
			battlerTypes[i] = entry[2];
			battlerNames[i] = (String)pendingNames.elementAt(i);
		}
		pendingBattlers.removeAllElements();
		pendingNames.removeAllElements();
		BattleScreen.canEscape = !noEscape;
		BattleScreen.allowRetry = scripted;
		FrameClock.setState((byte)20);
	}

	/**
	 * Creates and initialises the three heroes; this must run before reset(), which re-initialises
	 * them through heros.length.
	 */
	public void initHeroes()
	{
		heros = new Hero[3];
		for (int i = 0; i < 3; i++)
		{
			heros[i] = new Hero(this);
			heros[i].init((byte)i);
		}
	}

	/**
	 * The rectangle spans 20 px above and 20 below the view, so shifts of the scroll within that
	 * margin stay covered.
	 */
	static void fillScreen(int color, int layer)
	{
		RenderUtil.addFillRect((byte)1, MapView.scrollX, MapView.scrollY - 20, MapView.screenW, MapView.screenHeight + 40, true, 20,
				color, layer);
	}

	void advancePhase()
	{
		BattleScreen.phase++;
	}

	/**
	 * Integer mean of the party levels, rounding down: levels 5, 6 and 8 give 19 / 3 = 6.
	 */
	short averageLevel()
	{
		short sum = 0;
		for (int i = 0; i < partyIds.length; i++)
		{
			sum += heros[partyIds[i]].level;
		}
		return (short)(sum / partyIds.length);
	}

	/**
	 * Linear search returning the first matching position, or -1.
	 */
	public static byte indexOf(byte value, byte[] data)
	{
		for (int i = 0; i < data.length; i++)
		{
			if (value == data[i])
			{
				return (byte)i;
			}
		}
		return -1;
	}

	/** 载入当前地图的怪物分布：0 x, 1 y, 2 方向, 3 状态, 4 步数, 5 帧, 6 追踪步数, 7 类型, 8 重生计时 */
	public void loadMonsters()
	{
		// Maps 53, 57 and 58 get no monsters while event 96 is 0; a map without monster data also
		// leaves mobArr null.
		mobArr = null;
		if (ScriptLoader.events[96] == 0 && (mapView.mapIndex == 53 || mapView.mapIndex == 57 || mapView.mapIndex == 58))
		{
			return;
		}
		short[][] data = parseShortGrid("" + mapView.mapIndex);
		if (data == null)
		{
			return;
		}
		mobArr = new short[data.length][9];
		for (int i = 0; i < mobArr.length; i++)
		{
			mobArr[i][7] = data[i][0];
			mobArr[i][0] = data[i][1];
			mobArr[i][1] = data[i][2];
			// Direction -1 marks a monster that waits in place (state 0) until the hero comes
			// near.
			if (data[i][3] == -1)
			{
				mobArr[i][2] = 0;
				mobArr[i][3] = 0;
			}
			else
			{
				mobArr[i][2] = data[i][3];
				// Remaps the stored direction to the one updateMobs uses: data 0 becomes 3, 1
				// becomes 0, 3 becomes 1, and 2 stays 2. In updateMobs, 0 moves +x, 1 moves -x, 2
				// moves +y and 3 moves -y.
				switch (mobArr[i][2])
				{
				case 0:
					mobArr[i][2] = 3;
					break;
				case 1:
					mobArr[i][2] = 0;
					break;
				case 3:
					mobArr[i][2] = 1;
					break;
				default:
					break;
				}
				// Patrol state with a random starting step from 0 to 12. For the positive
				// directions 0 and 2 the start is pushed along the path by 4 px per step:
				// direction 0 with step 5 starts 20 px further right.
				mobArr[i][3] = 1;
				mobArr[i][4] = (short)randomBelow(12);
				switch (mobArr[i][2])
				{
				case 0:
					mobArr[i][0] += mobArr[i][4] * 4;
					break;
				case 2:
					mobArr[i][1] += mobArr[i][4] * 4;
					break;
				default:
					break;
				}
			}
			// Random animation frame from 0 to 2, which updateMobs then cycles modulo 3.
			mobArr[i][5] = (short)randomBelow(2);
		}
	}

	/**
	 * One move toward the target as an integer fraction of the distance on each axis. From (0, 0)
	 * to (20, 5) over 10 steps this gives (2, 0). When both parts round to 0, (1, 1) is returned
	 * so the mover never stalls. steps must be non-zero.
	 */
	public static short[] stepToward(int fromX, int fromY, int toX, int toY, int steps)
	{
		short[] step = new short[2];
		step[0] = (short)((toX - fromX) / steps);
		step[1] = (short)((toY - fromY) / steps);
		if (step[0] == 0 && step[1] == 0)
		{
			step[0] = 1;
			step[1] = 1;
		}
		return step;
	}

	/**
	 * Monster state machine, run only while scripts are ready, monsters are shown and no script is
	 * pending. States: 0 waits, 1 patrols, 2 chases, 3 lasts one frame before 4, and 4 is hidden
	 * while a respawn counter runs. The hero reference point is the hero position shifted 8 px
	 * right and 8 px up.
	 */
	public void updateMobs()
	{
		if (mobArr == null)
		{
			return;
		}
		if (ScriptLoader.ready && !hideMobs && !ScriptInterpreter.hasPending)
		{
			int heroX = mapObjects[heroShow].posX + 8;
			int heroY = mapObjects[heroShow].posY - 8;
			if (walkFlag && ++walkX >= 8)
			{
				walkX = 0;
				walkFlag = false;
			}
			// With hasTick set, any visible monster whose 16-px box overlaps actor 0's box is put
			// into state 4 at once.
			for (int i = 0; i < mobArr.length; i++)
			{
				if (hasTick && mapObjects != null && mobArr[i][3] != 4
						&& RenderUtil.rectsOverlap(mapObjects[0].posX, mapObjects[0].posY - 16, 16, 16, mobArr[i][0] - 8,
								mobArr[i][1] - 8, 16, 16))
				{
					mobArr[i][3] = 4;
					walkFlag = true;
				}
			}
			for (int i = 0; i < mobArr.length; i++)
			{
				if (mobArr[i][3] == 4)
				{
					// A hidden monster spawns effect 17 at counts 288 and 293 and returns to
					// patrol state 1 at 300, even if it started out waiting.
					if (mobArr[i][8] == 288)
					{
						EffectPlayer.addEffect(mobArr[i][0], mobArr[i][1], 17, 0, mobArr[i][1] + 30);
					}
					if (mobArr[i][8] == 293)
					{
						EffectPlayer.addEffect(mobArr[i][0], mobArr[i][1], 17, 0, mobArr[i][1] + 30);
					}
					if (++mobArr[i][8] >= 300)
					{
						mobArr[i][3] = 1;
						mobArr[i][8] = 0;
					}
				}
				else
				{
					switch (mobArr[i][3])
					{
					case 0:
						if (Math.abs(mobArr[i][0] - heroX) < 31 && Math.abs(mobArr[i][1] - heroY) < 31)
						{
							mobArr[i][3] = 2;
							mobArr[i][6] = 10;
						}
						break;
					// Patrol moves 4 px per frame; after 13 moves the step resets and XOR 1
					// reverses the direction (0 and 1 swap, 2 and 3 swap). Coming within 31 px on
					// both axes starts a chase with divisor 10.
					case 1:
						{
							int dx = mobArr[i][2] == 0 ? 1 : mobArr[i][2] == 1 ? -1 : 0;
							int dy = mobArr[i][2] == 2 ? 1 : mobArr[i][2] == 3 ? -1 : 0;
							mobArr[i][0] += 4 * dx;
							mobArr[i][1] += 4 * dy;
							if (++mobArr[i][4] > 12)
							{
								mobArr[i][4] = 0;
								mobArr[i][2] ^= 1;
							}
							if (Math.abs(mobArr[i][0] - heroX) < 31 && Math.abs(mobArr[i][1] - heroY) < 31)
							{
								mobArr[i][3] = 2;
								mobArr[i][6] = 10;
							}
							break;
						}
					// Each frame the chase closes a shrinking fraction of the gap, 1/10 first and
					// then 1/9 and so on down to 1/1: a monster 30 px right of the hero first
					// moves 3 px left. Leaving the 31-px square drops it back to patrol.
					case 2:
						if (Math.abs(mobArr[i][0] - heroX) < 31 && Math.abs(mobArr[i][1] - heroY) < 31)
						{
							short[] step = stepToward(mobArr[i][0], mobArr[i][1], heroX, heroY, mobArr[i][6]);
							if (mobArr[i][6] > 1)
							{
								mobArr[i][6]--;
							}
							mobArr[i][0] += step[0];
							mobArr[i][1] += step[1];
							// A battle starts only when the monster is within 5 px, the clock is
							// in state 7, and the hero stands at its target, whose stored y is one
							// less than its position. Monster type 1 starts the encounter as story
							// text.
							if (Math.abs(mobArr[i][0] - heroX) < 5 && Math.abs(mobArr[i][1] - heroY) < 5
									&& FrameClock.currentState == 7
									&& mapObjects[heroShow].posX == mapObjects[heroShow].targetX
									&& mapObjects[heroShow].posY == mapObjects[heroShow].targetY + 1)
							{
								mobArr[i][3] = 3;
								startEncounter(mobArr[i][7] == 1);
							}
							break;
						}
						mobArr[i][3] = 1;
						break;
					case 3:
						mobArr[i][3] = 4;
						break;
					default:
						break;
					}
					if (++mobArr[i][5] >= 3)
					{
						mobArr[i][5] = 0;
					}
				}
			}
		}
	}

	/**
	 * Monsters are drawn only in mode 0 and outside states 13 to 15, skipping hidden ones in state
	 * 4. The image is 7 for type 0 and 8 otherwise, with a 20-px column per frame; y + 30 as the
	 * layer sorts them by depth.
	 */
	public void drawMobs()
	{
		if (FrameClock.currentState != 13 && FrameClock.currentState != 14 && FrameClock.currentState != 15 && FrameClock.mode == 0)
		{
			if (mobArr != null && !hideMobs && ScriptLoader.ready)
			{
				for (int i = 0; i < mobArr.length; i++)
				{
					if (mobArr[i][3] != 4)
					{
						drawShadow(mobArr[i][0], mobArr[i][1], 14, 6, 0, 30);
						RenderUtil.addImageClipped(mobArr[i][7] == 0 ? 7 : 8, mobArr[i][0] - 8, mobArr[i][1] - 4,
								20 * mobArr[i][5], 0, 20, 41, 36, (byte)0, mobArr[i][1] + 30);
					}
				}
			}
		}
	}

	/**
	 * Linear search in the image name table; -1 when the name is absent.
	 */
	public static short findNameIndex(String name)
	{
		for (int i = 0; i < RenderUtil.IMAGE_NAMES.length; i++)
		{
			if (name.equals(RenderUtil.IMAGE_NAMES[i]))
			{
				return (short)i;
			}
		}
		return -1;
	}


	/**
	 * The sprite tables are reallocated on each call, so the previous map's sprite data is
	 * dropped. Only sprite ids used by the current actors are read, once each, so ids must be
	 * below 40. All 4 hero, 19 fighter and 54 effect sets are always read. A missing file leaves a
	 * null entry, because the loaders return null.
	 */
	public void loadAllData()
	{
		GameData.spriteParts = new byte[40][][];
		GameData.spriteLayouts = new byte[40][][];
		GameData.spriteFrames = new byte[40][][][];
		for (int i = 0; i < mapObjects.length; i++)
		{
			if (GameData.spriteParts[mapObjects[i].spriteId] == null)
			{
				GameData.spriteParts[mapObjects[i].spriteId] = loadByteTable("/data/s" + mapObjects[i].spriteId + "_c.bin");
				GameData.spriteLayouts[mapObjects[i].spriteId] = loadByteRows("/data/s" + mapObjects[i].spriteId + "_f.bin");
				GameData.spriteFrames[mapObjects[i].spriteId] = loadByteCube("/data/s" + mapObjects[i].spriteId + "_m.bin");
			}
		}
		GameData.heroParts = new byte[4][][];
		GameData.heroLayouts = new byte[4][][];
		GameData.heroAdjust = new byte[4][][];
		for (int i = 0; i < 4; i++)
		{
			GameData.heroParts[i] = loadByteTable("/data/r" + i + "_c.bin");
			GameData.heroLayouts[i] = loadByteRows("/data/r" + i + "_f.bin");
		}
		for (int i = 0; i < GameData.heroAdjust.length; i++)
		{
			GameData.heroAdjust[i] = loadByteTable("/data/adjust" + i + ".bin");
		}
		GameData.fighterParts = new byte[19][][];
		GameData.fighterLayouts = new byte[19][][];
		GameData.fighterAdjust = new byte[19][][];
		for (int i = 0; i < 19; i++)
		{
			GameData.fighterParts[i] = loadByteTable("/data/f" + i + "_c.bin");
			GameData.fighterLayouts[i] = loadByteRows("/data/f" + i + "_f.bin");
		}
		for (int i = 0; i < GameData.fighterAdjust.length; i++)
		{
			GameData.fighterAdjust[i] = loadByteTable("/data/adjust_f" + i + ".bin");
		}
		GameData.effectParts = new byte[54][][];
		GameData.effectLayouts = new byte[54][][];
		GameData.effectFrames = new byte[54][][][];
		for (int i = 0; i < 54; i++)
		{
			GameData.effectParts[i] = loadByteTable("/data/e" + i + "_c.bin");
			GameData.effectLayouts[i] = loadByteRows("/data/e" + i + "_f.bin");
			GameData.effectFrames[i] = loadByteCube("/data/e" + i + "_m.bin");
		}
	}

	/**
	 * Equipment record format: a short count, then per record a short-length UTF-8 name, kind and
	 * grade bytes, four short stats, a short-length UTF-8 talent list, and a short price. A read
	 * error prints a message and leaves the remaining entries null.
	 */
	public void loadEquipment() // 装备
	{
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("equip.dat"));
		try
		{
			short count = dis.readShort();
			byte[] ba = null;
			equipSet = new Equipment[count];
			for (int i = 0; i < equipSet.length; i++)
			{
				equipSet[i] = new Equipment(this);
				ba = new byte[dis.readShort()];
				dis.readFully(ba);
				equipSet[i].name = new String(ba, "UTF-8");
				equipSet[i].kind = dis.readByte();
				equipSet[i].grade = dis.readByte();
				equipSet[i].atk = dis.readShort();
				equipSet[i].def = dis.readShort();
				equipSet[i].matk = dis.readShort();
				equipSet[i].mdef = dis.readShort();
				ba = new byte[dis.readShort()];
				dis.readFully(ba);
				String talent = new String(ba, "UTF-8");
				// The talent list text "null" means no talents; otherwise it is comma-separated
				// numbers. findHeroSlot uses entry 0 as a key and applyEquipSkills treats entries
				// from 1 on as talent ids.
				if (talent.equals("null"))
				{
					equipSet[i].talents = null;
				} else
				{
					String[] num = ScriptInterpreter.splitTokens(talent, ",");
					equipSet[i].talents = new short[num.length];
					for (int j = 0; j < num.length; j++)
					{
						equipSet[i].talents[j] = (short)ScriptInterpreter.parseInt(num[j]);
					}
				}
				equipSet[i].price = dis.readShort();
			}
			dis.close();
		} catch (Exception e)
		{
			System.out.println("equipment data error!");
		}
	}

	/**
	 * True only for ids 6, 13, 25 and 32.
	 */
	boolean isSpecialId(int id)
	{
		switch (id)
		{
		case 6:
		case 13:
		case 25:
		case 32:
			return true;
		}
		return false;
	}

	/**
	 * Item record format: a short-length UTF-8 name, then kind, mode and icon bytes, amount and
	 * duration shorts, a subtype byte and a short price.
	 */
	public void loadItems()
	{
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("item.dat"));
		try
		{
			short count = dis.readShort();
			byte[] ba = null;
			itemSet = new Item[count];
			for (int i = 0; i < itemSet.length; i++)
			{
				itemSet[i] = new Item(this);
				ba = new byte[dis.readShort()];
				dis.readFully(ba);
				itemSet[i].name = new String(ba, "UTF-8");
				itemSet[i].kind = dis.readByte();
				itemSet[i].mode = dis.readByte();
				itemSet[i].icon = dis.readByte();
				itemSet[i].amount = dis.readShort();
				itemSet[i].duration = dis.readShort();
				itemSet[i].subType = dis.readByte();
				itemSet[i].price = dis.readShort();
			}
			dis.close();
		} catch (Exception e)
		{
			System.out.println("item data error!");
		}
	}

	/**
	 * Fighter record format: a byte, a short-length UTF-8 skill list, then alternating byte and
	 * short fields into columns 1 to 9 of fighterInfo. Here the empty-list sentinel is upper-case
	 * "NULL".
	 */
	public void loadFighters()
	{
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("fighter.dat"));
		try
		{
			short count = dis.readShort();
			byte[] ba = null;
			GameData.fighterSkills = new byte[count][];
			GameData.fighterInfo = new short[count][10];
			for (int i = 0; i < count; i++)
			{
				GameData.fighterInfo[i][0] = dis.readByte();
				ba = new byte[dis.readShort()];
				dis.readFully(ba);
				String talent = new String(ba, "UTF-8");
				if (talent.equals("NULL"))
				{
					GameData.fighterSkills[i] = null;
				} else
				{
					String[] num = ScriptInterpreter.splitTokens(talent, ",");
					GameData.fighterSkills[i] = new byte[num.length];
					for (int j = 0; j < num.length; j++)
					{
						GameData.fighterSkills[i][j] = (byte)ScriptInterpreter.parseInt(num[j]);
					}
				}
				GameData.fighterInfo[i][1] = dis.readByte();
				GameData.fighterInfo[i][2] = dis.readShort();
				GameData.fighterInfo[i][3] = dis.readByte();
				GameData.fighterInfo[i][4] = dis.readByte();
				GameData.fighterInfo[i][5] = dis.readByte();
				GameData.fighterInfo[i][6] = dis.readByte();
				GameData.fighterInfo[i][7] = dis.readShort();
				GameData.fighterInfo[i][8] = dis.readByte();
				GameData.fighterInfo[i][9] = dis.readByte();
			}
			dis.close();
		} catch (Exception e)
		{
			System.out.println("fighter data error!");
		}
	}

	/**
	 * Each line of the task text is split on spaces and only tokens 1 and 2 are kept, so every
	 * line needs at least three tokens.
	 */
	public void loadTasks()
	{
		String[] task = ScriptInterpreter.splitTokens(ScriptLoader.readResource("/task.txt"), "\n");
		GameData.tasks = new String[task.length][2];
		for (int i = 0; i < GameData.tasks.length; i++)
		{
			String[] s = ScriptInterpreter.splitTokens(task[i], " ");
			GameData.tasks[i][0] = s[1];
			GameData.tasks[i][1] = s[2];
		}
	}

	//技能，魔法数据
	public void loadSkills()
	{
		// Skill record format: a name, five bytes (kind, usage, element, visibility, target),
		// comma lists for status and hits where "null" means none, then power (short), bonus
		// (int), cure (byte), mana cost (short) and rage cost (byte).
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("skill.dat"));
		try
		{
			short count = dis.readShort();
			byte[] ba = null;
			skillSet = new Skill[count];
			for (int i = 0; i < skillSet.length; i++)
			{
				skillSet[i] = new Skill(this);
				ba = new byte[dis.readShort()];
				dis.readFully(ba);
				skillSet[i].name = new String(ba, "UTF-8");
				skillSet[i].kind = dis.readByte();
				skillSet[i].usage = dis.readByte();
				skillSet[i].element = dis.readByte();
				skillSet[i].visible = dis.readByte();
				skillSet[i].target = dis.readByte();
				ba = new byte[dis.readShort()];
				dis.readFully(ba);
				String statusText = new String(ba, "UTF-8");
				if (statusText.equals("null"))
				{
					skillSet[i].status = null;
				} else
				{
					String[] num = ScriptInterpreter.splitTokens(statusText, ",");
					skillSet[i].status = new short[num.length];
					for (int j = 0; j < num.length; j++)
					{
						skillSet[i].status[j] = (short)ScriptInterpreter.parseInt(num[j]);
					}
				}
				ba = new byte[dis.readShort()];
				dis.readFully(ba);
				String hitsText = new String(ba, "UTF-8");
				if (hitsText.equals("null"))
				{
					skillSet[i].hits = null;
				} else
				{
					String[] num = ScriptInterpreter.splitTokens(hitsText, ",");
					skillSet[i].hits = new byte[num.length];
					for (int j = 0; j < num.length; j++)
					{
						skillSet[i].hits[j] = (byte)ScriptInterpreter.parseInt(num[j]);
					}
				}
				skillSet[i].power = dis.readShort();
				skillSet[i].bonus = dis.readInt();
				skillSet[i].cure = dis.readByte();
				skillSet[i].mpCost = dis.readShort();
				skillSet[i].rageCost = dis.readByte();
			}
			dis.close();
		} catch (Exception e)
		{
			System.out.println("skill data error!");
		}
	}

	/**
	 * Talent record format: a name, five bytes (required level, prerequisite id, max level, skill
	 * id, mode), then UTF-8 effect and description texts. describeTalent splits the effect text
	 * into blocks per level.
	 */
	public void loadTalents()
	{
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("talent.dat"));
		try
		{
			short count = dis.readShort();
			byte[] ba = null;
			talentSet = new Talent[count];
			for (int i = 0; i < talentSet.length; i++)
			{
				talentSet[i] = new Talent(this);
				ba = new byte[dis.readShort()];
				dis.readFully(ba);
				talentSet[i].name = new String(ba, "UTF-8");
				talentSet[i].reqLevel = dis.readByte();
				talentSet[i].prereq = dis.readByte();
				talentSet[i].maxLevel = dis.readByte();
				talentSet[i].skillId = dis.readByte();
				talentSet[i].mode = dis.readByte();
				ba = new byte[dis.readShort()];
				dis.readFully(ba);
				talentSet[i].effects = new String(ba, "UTF-8");
				ba = new byte[dis.readShort()];
				dis.readFully(ba);
				talentSet[i].desc = new String(ba, "UTF-8");
			}
			dis.close();
		} catch (Exception e)
		{
			System.out.println("talent data error!");
		}
	}

	/**
	 * Reads scene data as a short row count followed by rows, each a byte length and that many
	 * shorts. Row lengths are signed bytes, so a row may hold at most 127 values. On a read error
	 * the partly filled array is still returned.
	 */
	public short[][] parseShortGrid(String sname)
	{
		byte[] ba = RenderUtil.loadSceneData(sname);
		if(ba == null)
		{
			return null;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ba));
		short[][] td = null;
		try
		{
			short count = dis.readShort();
			td = new short[count][];
			for (int i = 0; i < count; i++)
			{
				byte a = dis.readByte();
				td[i] = new short[a];
				for (int j = 0; j < a; j++)
				{
					td[i][j] = dis.readShort();
				}
			}
			dis.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return td;
	}

	/**
	 * Same row format as parseShortGrid, but read from a class resource; returns null when the
	 * resource is absent.
	 */
	public short[][] loadShortGrid(String name)
	{
		InputStream is = getClass().getResourceAsStream(name);
		if(is == null)
		{
			return null;
		}
		DataInputStream dis = new DataInputStream(is);
		short[][] td = null;
		try
		{
			short count = dis.readShort();
			td = new short[count][];
			for (int i = 0; i < count; i++)
			{
				byte a = dis.readByte();
				td[i] = new short[a];
				for (int j = 0; j < a; j++)
				{
					td[i][j] = dis.readShort();
				}
			}
			dis.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return td;
	}

	/**
	 * Fixed 16 layer slots. Each record names its slot with a byte, then gives a row count and
	 * rows of 7 bytes. Slots no record names stay null, and slot numbers must be 0 to 15.
	 */
	public byte[][][] loadByteCube(String sname)
	{
		InputStream is = getClass().getResourceAsStream(sname);
		if(is == null)
		{
			return null;
		}
		DataInputStream dis = new DataInputStream(is);
		byte[][][] td = null;
		try
		{
			byte dl = dis.readByte(); // 读取 层数
			td = new byte[16][][];
			for (int i = 0; i < dl; i++)
			{
				byte a = dis.readByte();
				byte m = dis.readByte();
				td[a] = new byte[m][7];
				for (int k = 0; k < m; k++)
				{
					for (int j = 0; j < 7; j++)
					{
						td[a][k][j] = dis.readByte();
					}
				}
			}
			dis.close();
		} catch (Exception e)
		{
			System.out.println("not find file:" + sname);
			e.printStackTrace();
		}
		return td;
	}

	/**
	 * A short row count followed by exactly 4 bytes per row.
	 */
	public byte[][] loadByteTable(String sname)
	{
		InputStream is = getClass().getResourceAsStream(sname);
		if(is == null)
		{
			return null;
		}
		DataInputStream dis = new DataInputStream(is);
		byte[][] td = null;
		try
		{
			short m = dis.readShort();

			td = new byte[m][4];
			for (int i = 0; i < m; i++)
			{
				td[i][0] = dis.readByte();
				td[i][1] = dis.readByte();
				td[i][2] = dis.readByte();
				td[i][3] = dis.readByte();
			}
			dis.close();
		} catch (Exception e)
		{
			System.out.println("not find file:" + sname);
			e.printStackTrace();
		}
		return td;
	}

	/**
	 * A byte row count, then each row's entry count times 5 bytes: a count byte of 3 means 15
	 * bytes follow.
	 */
	public byte[][] loadByteRows(String sname)
	{
		InputStream is = getClass().getResourceAsStream(sname);
		if(is == null)
		{
			return null;
		}
		DataInputStream dis = new DataInputStream(is);
		byte[][] td = null;
		try
		{
			byte dl = dis.readByte(); // 读取 层数
			td = new byte[dl][];
			for (int i = 0; i < dl; i++)
			{
				int a = dis.readByte() * 5;
				td[i] = new byte[a];
				for (int k = 0; k < a; k++)
				{
					td[i][k] = dis.readByte();
				}
			}
			dis.close();
		} catch (Exception e)
		{
			System.out.println("not find file:" + sname);
			e.printStackTrace();
		}
		return td;
	}

	/**
	 * index is a position in partyIds, not a hero id. Kind 0 needs missing hp, kind 1 missing mp,
	 * and kind 2 either. Any other kind is always allowed. A refusal shows a message and returns
	 * false.
	 */
	public boolean canUseItem(byte index, Item item)
	{
		int full = 0;
		Hero hero = heros[partyIds[index]];
		switch (item.kind)
		{
		case 0:
			if (hero.hp == hero.maxHp)
			{
				full = 1;
			}
			break;
		case 1:
			if (hero.mp == hero.maxMp)
			{
				full = 2;
			}
			break;
		case 2:
			if (hero.hp == hero.maxHp && hero.mp == hero.maxMp)
			{
				full = 3;
			}
			break;
		default:
			break;
		}
		if (full == 0)
			return true;
		else
		{
			switch (full)
			{
			case 1:
				FrameClock.showMessage(new String[] { "生命已满" + "," + "无须再使用" });
				break;
			case 2:
				FrameClock.showMessage(new String[] { "魔法已满" + "," + "无须再使用" });
				break;
			case 3:
				FrameClock.showMessage(new String[] { "状态已满" + "," + "无须再使用" });
				break;
			default:
				break;
			}
			return false;
		}
	}

	/**
	 * True at the first party member who can use the item; the general message is shown only when
	 * every member refuses.
	 */
	public boolean canUseOnParty(Item item)
	{
		for (int i = 0; i < partyIds.length; i++)
		{
			if (canUseItem((byte)i, item))
			{
				return true;
			}
		}
		FrameClock.showMessage(new String[] { "所有主角状态已满,无须再使用" });
		return false;
	}

	/** usage: 0 不可用, 1 场景中使用, 2 战斗中使用, 3 任何时候 */
	public boolean canCastSkill(Hero hero, Skill skill, boolean combat)
	{
		// Costs are reduced by the hero's percentage and then divided by costDivisor before being
		// compared: mana cost 20 with a 25 percent reduction and divisor 1 needs 15 mp. The usage
		// check comes after both cost checks.
		if (skill.usage == 0)
			return false;
		if (hero.mp < reducedCost(skill.mpCost, hero.mpReduce) / costDivisor)
			return false;
		if (hero.sp < reducedCost(skill.rageCost, hero.rageReduce) / costDivisor)
			return false;
		if (skill.usage == 3)
			return true;
		if (combat)
		{
			return skill.usage == 2;//技能要求在战场使用
		} else
		{
			return skill.usage == 1;// 技能要求在游戏场景中使用
		}
	}

	/**
	 * Percentage reduction with a floor of 1 whenever any reduction applies. Cost 3 at 90 percent
	 * gives 0, raised to 1; even a cost of 0 becomes 1 once reduce is non-zero.
	 */
	private short reducedCost(int cost, int reduce)
	{
		if (reduce == 0)
			return (short)cost;
		return (short)(Math.max(1, cost * (100 - reduce) / 100));
	}

	/**
	 * Uses the same formula as canCastSkill, so a skill that passed the check deducts exactly what
	 * was checked. Afterwards hp stays at least 1 and mp and rage stay at least 0.
	 */
	void payCost(Hero hero, Skill skill)
	{
		hero.mp -= reducedCost(skill.mpCost, hero.mpReduce) / costDivisor;
		hero.sp -= reducedCost(skill.rageCost, hero.rageReduce) / costDivisor;
		hero.hp = Math.max(1, hero.hp);
		hero.mp = (short)Math.max(0, hero.mp);
		hero.sp = (short)Math.max(0, hero.sp);
	}

	/**
	 * Status slots are short[2], and clearing replaces a slot with a fresh zeroed pair. Kind 1
	 * also resets the pose and clears slots 2 to 6. Kind 7 clears 2 and 3 and clears 4 to 6 only
	 * when their value is negative, keeping positive effects.
	 */
	void cureStatus(byte kind, Hero hero)
	{
		switch (kind)
		{
		case 1:
			hero.setPose((byte)0);
			hero.status[2] = new short[2];
			hero.status[3] = new short[2];
			hero.status[4] = new short[2];
			hero.status[5] = new short[2];
			hero.status[6] = new short[2];
			break;
		case 2:
			hero.status[2] = new short[2];
			break;
		case 3:
			hero.status[3] = new short[2];
			break;
		case 7:
			hero.status[2] = new short[2];
			hero.status[3] = new short[2];
			if (hero.status[4][1] < 0)
				hero.status[4] = new short[2];
			if (hero.status[5][1] < 0)
				hero.status[5] = new short[2];
			if (hero.status[6][1] < 0)
				hero.status[6] = new short[2];
			break;
		default:
			break;
		}
	}

	/**
	 * Base a = 3(lv + 1) + 4(lv - 1)lv, scaled by 7/4 from level 4, 9/4 from 10 and 5/2 from 20,
	 * rounding down. Level 10: a = 33 + 360 = 393, and 393 * 9 / 4 = 884.
	 */
	public int expForLevel(int lv)
	{
		int res;
		int a = 3 * (lv + 1) + 4 * (lv - 1) * lv;
		if (lv >= 20)
		{
			res = a * 5 / 2;
		}
		else if (lv >= 10)
		{
			res = a * 9 / 4;
		}
		else if (lv >= 4)
		{
			res = a * 7 / 4;
		}
		else
		{
			res = a;
		}
		return res;
	}

	/**
	 * (bse * lv / 100 + imm) scaled by 100 + state percent: 50, 20, 10 and 20 give (10 + 10) * 120
	 * / 100 = 24.
	 */
	int calcHeal(int bse, int lv, int imm, int state)
	{
		return (bse * lv / 100 + imm) * (100 + state) / 100;
	}

	/**
	 * Returns 0 for a target not in battle.
	 */
	public static int calcDamage(Hero from, Hero target, Skill skill)
	{
		if (!target.inBattle)// 目标没处在战斗状态
			return 0;
		// A skill with status 0 equal to 2 returns a negative amount based on the attack against
		// half the defence. Attack 50, defence 40, power 110 and guard 10 give 30 * 100 / 100 * 80
		// / 100 = 24, returned as -24. It is at least 1 before negation.
		if (skill.status != null && skill.status[0] == 2)
		{
			int power = 100 + from.status[4][1] + from.atkRate;
			int guard = target.physResist + target.status[5][1];
			return -1 * Math.max((from.attack - target.defense / 2) * (power - guard) / 100 * 80 / 100, 1);
		}
		// Otherwise the damage is a share of the target's max hp split over the hits, plus the
		// bonus: 200 max hp, power 10, 2 hits and bonus 5 give 15. hits must be non-null and
		// non-empty.
		return target.maxHp * skill.power / skill.hits.length / 100 + skill.bonus;
	}

	/**
	 * Scales (attack minus half the defence) by power per hit, adds the bonus, then applies the
	 * attack-against-resist percent and the boost rate. Attack 60, defence 40, power 150 over 3
	 * hits, bonus 10, sp 120, sd 20, no boost: (20 * 50 / 100 + 10) * 100 / 100 = 30. The result
	 * is at least 1.
	 */
	public static int calcSkillDamage(Hero from, Hero target, Skill skill, boolean physical)
	{
		if (!target.inBattle)// 目标没处在战斗状态
			return 0;
		short atk = from.attack;
		int d = target.defense / 2;
		short sp = attackOf(from, skill);
		short sd = physical ? defenseOf(target) : magicDefenseOf(target);
		int p = skill.power / skill.hits.length;
		int s = skill.bonus;
		return Math.max(((atk - d) * p / 100 + s) * (sp - sd) / 100 * (from.boosted ? from.boostRate : 100) / 100, 1);
	}

	/**
	 * Physical resist plus the value of status slot 5; magicDefenseOf adds the same slot to magic
	 * resist.
	 */
	public static short defenseOf(Hero t)
	{
		return (short)(t.physResist + t.status[5][1]);
	}

	public static short magicDefenseOf(Hero t)
	{
		return (short)(t.magResist + t.status[5][1]);
	}

	/**
	 * Attack percent: 100, plus the slot 4 status value, the attack rate and any element power
	 * from skillPower.
	 */
	public static short attackOf(Hero from, Skill skill)
	{
		return (short)(100 + from.status[4][1] + from.atkRate + skillPower(from, skill));
	}

	/**
	 * Skill priorities 28 to 31 use firePower, 32 to 35 waterPower and 36 to 39 earthPower; any
	 * other priority adds nothing.
	 */
	public static short skillPower(Hero hero, Skill skill)
	{
		switch (skill.priority)
		{
		case 28:
		case 29:
		case 30:
		case 31:
			return hero.firePower;
		case 32:
		case 33:
		case 34:
		case 35:
			return hero.waterPower;
		case 36:
		case 37:
		case 38:
		case 39:
			return hero.earthPower;
		default:
			return 0;
		}
	}

	/**
	 * Appends the skill id to the hero's list unless it is already there, then announces it.
	 * canLearnSkill prevents duplicates, which removeSkill relies on when it sizes its result one
	 * shorter.
	 */
	public static void learnSkill(Hero hero, int skillId)
	{
		if (canLearnSkill(hero, skillId))
		{
			byte[] newSkills = null;
			if (hero.skills == null)
			{
				newSkills = new byte[1];
				newSkills[0] = (byte)skillId;
			} else
			{
				newSkills = new byte[hero.skills.length + 1];
				for (int i = 0; i < newSkills.length; i++)
				{
					if (i < hero.skills.length)
					{
						newSkills[i] = hero.skills[i];
					} else
					{
						newSkills[i] = (byte)skillId;
					}
				}
			}
			hero.skills = new byte[newSkills.length];
			for (int i = 0; i < newSkills.length; i++)
			{
				hero.skills[i] = newSkills[i];
			}
			FrameClock.showMessage(new String[] { hero.name + "" + skillSet[skillId].name });
		}
	}

	public static boolean canLearnSkill(Hero hero, int skillId)
	{
		if (hero.skills == null)
		{
			return true;
		}
		for (int i = 0; i < hero.skills.length; i++)
		{
			if (hero.skills[i] == skillId)
				return false;
		}
		return true;
	}

	//装备时调用
	public static void learnSkillByEquip(byte slot, byte techId)
	{
		// Learns techId for the first party member whose slot-3 equipment has slotId as its first
		// talent entry; nothing happens when no member matches.
		byte index = findHeroSlot(slot);
		if (index == -1)
			return;
		learnSkill(heros[partyIds[index]], techId);
	}

	/**
	 * Returns a party position, not a hero id, or -1. The equipped item must have a non-empty
	 * talent list, since entry 0 is read.
	 */
	public static byte findHeroSlot(byte equipId)
	{
		for (int i = 0; i < partyIds.length; i++)
		{
			Hero hero = heros[partyIds[i]];
			if (hero.equips[3][0] != -1 && (byte)equipSet[hero.equips[3][0]].talents[0] == equipId)
				return (byte)i;
		}
		return -1;
	}

	public static void applyEquipSkills(Hero hero, int oldEquip, int newEquip)
	{
		//取消旧装备所有技能
		if (oldEquip != -1)
		{
			// Entry 0 of the talent list is skipped here, as it is the key findHeroSlot matches.
			// Old equipment loses all its talent skills, whatever their levels.
			for (int i = 1; i < equipSet[oldEquip].talents.length; i++)
			{
				removeSkill(hero, talentSet[equipSet[oldEquip].talents[i]].skillId);
			}
		}
		//学习新装备所有开启的技能
		if (newEquip != -1)
		{
			for (int i = 1; i < equipSet[newEquip].talents.length; i++)
			{
				byte talentId = (byte)equipSet[newEquip].talents[i];
				// Only talents with a non-zero level in skillLevels are granted: talent 21 reads
				// row (21 - 16) / 4 = 1, column 5 % 4 = 1.
				if (skillLevels[(talentId - 16) / 4][(talentId - 16) % 4] == 0)
					continue;
				learnSkill(hero, talentSet[talentId].skillId);
			}
		}
		FrameClock.showMessage(new String[] { hero.name + " 更新了魔法蛋技能" });
	}

	/**
	 * Builds a list one shorter without the id. This relies on the id appearing once, which
	 * learnSkill guarantees; a hero's last skill leaves the list null.
	 */
	public static void removeSkill(Hero hero, int skillId)
	{
		if (hasSkill(hero, skillId))
		{
			if (hero.skills.length == 1)
			{
				hero.skills = null;
			} else
			{
				byte[] remaining = new byte[hero.skills.length - 1];
				byte count = 0;
				for (int i = 0; i < hero.skills.length; i++)
				{
					if (hero.skills[i] != skillId)
					{
						remaining[count] = hero.skills[i];
						count++;
					}
				}
				hero.skills = new byte[remaining.length];
				for (int i = 0; i < remaining.length; i++)
				{
					hero.skills[i] = remaining[i];
				}
			}
		}
	}

	public static boolean hasSkill(Hero hero, int skillId)
	{
		if (hero.skills == null)
		{
			return false;
		}
		for (int i = 0; i < hero.skills.length; i++)
		{
			if (hero.skills[i] == skillId)
				return true;
		}
		return false;
	}

	//ITEM
	public static boolean hasFreeSlot(byte type, byte id)
	{
		// For the bag, false means a stack of this id below MAX_BAG exists and the amount should
		// be merged into it. True means a new entry is needed. The warehouse always answers true.
		if (type == BAG_ITEMS)//普通物品
		{
			for (int i = 0; i < bag.size(); i++)
			{
				byte[] tmp = (byte[])bag.elementAt(i);
				if (tmp[1] == id && tmp[0] < MAX_BAG)
				{
					return false;
				}
			}
		} else
		{
			if (type == BAG_WAREHOUSE)
			{
				return true;
			}
			System.out.println("GameEngine.isNew()  bagType  error!!");
		}
		return true;
	}

	/**
	 * Zero or negative amounts are ignored for the bag but allowed for the warehouse, where
	 * addToWarehouse passes -1 per piece.
	 */
	public static void addItem(int num, byte id, byte type)
	{
		if (type != BAG_WAREHOUSE && num <= 0)
			return;
		if (hasFreeSlot(type, id))
		{
			insertItem(num, id, type);
		} else
		{
			stackItem(num, id, type);
		}
	}

	/**
	 * Fills the first non-full stack up to 99 and passes the overflow back through addItem, which
	 * ignores zero or less. A stack of 95 plus 10 becomes 99, and 6 more go on to another stack or
	 * a new entry.
	 */
	public static void stackItem(int num, byte id, byte type)
	{
		if (type == BAG_ITEMS)
		{
			for (int i = 0; i < bag.size(); i++)
			{
				byte[] tmp = (byte[])bag.elementAt(i);
				if (id == tmp[1] && tmp[0] != MAX_BAG)
				{
					num += tmp[0];
					bag.setElementAt(new byte[] { (byte)(num > MAX_BAG? MAX_BAG: num), id, type }, i);
					addItem(num - MAX_BAG, id, type);
					return;
				}
			}
		} else if (type == BAG_WAREHOUSE)
		{
			return;
		} else
		{
			System.out.println("GameEngine.addSameItem()  bagType  error!!");
		}
	}

	/**
	 * Splits into full stacks of 99 and a remainder: 250 becomes 99, 99 and 52.
	 */
	public static void insertItem(int num, byte id, byte type)
	{
		if (num > MAX_BAG)
		{
			addOneItem(id, type);
			insertItem(num - MAX_BAG, id, type);
			return;
		}
		addToBag(new byte[] { (byte)num, id, type }, type);
	}

	public static void addOneItem(byte id, byte type)
	{
		addToBag(new byte[] { MAX_BAG, id, type }, type);
	}

	/**
	 * @param slot slot[0]=数量, slot[1]=物品编号, slot[2]=背包类型
	 */
	public static void addToBag(byte[] slot, byte type)
	{
		// Bag types other than the warehouse and items are silently dropped.
		switch (type)
		{
		case BAG_WAREHOUSE:
			wareHouse.addElement(slot);
			break;
		case BAG_ITEMS:
			bag.addElement(slot);
			break;
		default:
			break;
		}
	}

	/**
	 * Bag removal walks the matching stacks in order, shrinking the first stack bigger than the
	 * remainder and deleting smaller ones. The index steps back after each deletion. Removing 110
	 * from stacks of 99 and 30 deletes the first and leaves 19.
	 */
	public static void removeItem(int num, byte id, byte type)
	{
		if (type == BAG_ITEMS)
		{
			for (int i = 0; i < bag.size(); i++)
			{
				byte[] tmp = (byte[])bag.elementAt(i);
				if (id != tmp[1])
				{
					continue;
				}
				if (tmp[0] > num)
				{
					bag.setElementAt(new byte[] { (byte)(tmp[0] - num), id, type }, i);
					return;
				}
				num -= tmp[0];
				bag.removeElementAt(i);
				i--;
				if (num == 0)
					return;
			}
		} else if (type == BAG_WAREHOUSE)//仓库
		{
			for (int i = 0; i < wareHouse.size(); i++)
			{
				byte[] tmp = (byte[])wareHouse.elementAt(i);
				if (id == tmp[1])
				{
					wareHouse.removeElementAt(i);
					return;
				}
			}
		}

		// The message is printed only when the bag lacked the full amount, or when no warehouse
		// entry matched.
		if (num != 0)
			System.out.println("removeItem() 不够删了  num = " + num + "" + id);
	}

	/**
	 * Writes a new array with the count lowered; an entry that reaches 0 stays in the bag until
	 * removeBagSlot deletes it.
	 */
	public void reduceBagItem(int num, byte type, short index)
	{
		if (type == BAG_ITEMS)
		{
			byte[] selectedSlot = (byte[])bag.elementAt(index);
			selectedSlot = new byte[] { (byte)(selectedSlot[0] - num), selectedSlot[1], type };
			bag.setElementAt(selectedSlot, index);
		}
	}

	public void removeBagSlot(int index, byte type)
	{
		if (type == BAG_ITEMS)
		{
			bag.removeElementAt(index);
		} else if (type == BAG_WAREHOUSE)
		{
			wareHouse.removeElementAt(index);
		}
	}

	public static void clearSlotRow(int slot, byte[][] data)
	{
		for (int i = 0; i < data[slot].length; i++)
		{
			data[slot][i] = -1;
		}
	}

	//EOB
	public static void tryAddNewEob(byte index, byte type)
	{
		// Ignores an id already in the matching slot list; otherwise adds it to the first free
		// slot.
		if (!isNewEob(type, index))
			return;
		addNewEob(index, type);
	}

	public static boolean isNewEob(byte type, byte index)
	{
		if (type == KIND_PILL)
		{
			for (int i = 0; i < pillSlots.length; i++)
			{
				if (pillSlots[i] == index)
				{
					return false;
				}
			}
		} else if (type == KIND_BOOK)
		{
			for (int i = 0; i < bookSlots.length; i++)
			{
				if (bookSlots[i] == index)
				{
					return false;
				}
			}
		} else
		{
			System.out.println("GameEngine.isNewEOB()  bagType  error!!");
		}
		return true;
	}

	public static void addNewEob(byte index, byte type)
	{
		// Full slot lists drop the id silently. A new pill also adds a warehouse entry for
		// equipment id index + equipSet.length - 5, so pill 2 with 60 equipment records adds id
		// 57.
		if (type == KIND_PILL)
		{
			for (int i = 0; i < pillSlots.length; i++)
			{
				if (pillSlots[i] == -1)
				{
					pillSlots[i] = index;
					addItem(1, (byte)(index + equipSet.length - 5), BAG_WAREHOUSE);
					return;
				}
			}
		} else if (type == KIND_BOOK)
		{
			for (int i = 0; i < bookSlots.length; i++)
			{
				if (bookSlots[i] == -1)
				{
					bookSlots[i] = index;
					return;
				}
			}
		} else
		{
			System.out.println("GameEngine.addNewEOB()  bagType  error!!");
		}
	}

	//Talent
	public boolean canLearnTalent(Hero target, byte talentId)
	{
		// Prerequisite id 100 means none. When the prerequisite is not maxed, its name is shown,
		// shifted by 4 for a job-1 hero in the alternate form, and learning is refused.
		if (talentSet[talentId].prereq != 100)
		{
			if (!prereqMaxed(target, talentSet[talentId].prereq))
			{
				int formOffset = target.job == 1 && formChanged ? 4 : 0;
				FrameClock.showMessage(new String[] { talentSet[talentSet[talentId].prereq + formOffset].name + "" });
				return false;
			}
			return checkRequirements(target, talentId);
		}
		return checkRequirements(target, talentId);
	}

	/**
	 * Checks the hero level first, then the talent's max level, showing the matching message on a
	 * refusal.
	 */
	boolean checkRequirements(Hero target, byte talentId)
	{
		if (!hasLevel(target, talentSet[talentId].reqLevel))
		{
			FrameClock.showMessage(new String[] {
					"主角等级不够!" });
			return false;
		}
		if (isMaxLevel(target, talentId))
		{
			FrameClock.showMessage(new String[] {
					"已达最高级别!" });
			return false;
		}
		return true;
	}

	/**
	 * The tree is picked by the clock's book mode: 0 the hero's job, 1 the selected pill slot,
	 * otherwise the selected book slot. At the first position holding the id, it is maxed when
	 * both counts at that position are equal; an id not in the tree is not maxed.
	 */
	boolean prereqMaxed(Hero target, byte id)
	{
		byte index;
		if (context.bookMode == 0)
		{
			index = target.job;
		} else if (context.bookMode == 1)
		{
			index = pillSlots[context.bookIndex];
		} else
		{
			index = bookSlots[context.bookIndex];
		}
		for (int i = 0; i < context.skillTree[index].length; i++)
		{
			if (context.skillTree[index][i] != id)
				continue;
			if (context.counts[i][0] == context.counts[i][1])
			{
				return true;
			}
			return false;
		}
		return false;
	}

	boolean hasLevel(Hero target, byte level)
	{
		if (target.level >= level)
			return true;
		else
			return false;
	}

	/**
	 * Same tree lookup and count comparison as prereqMaxed, applied to the talent itself.
	 */
	boolean isMaxLevel(Hero target, byte id)
	{
		byte index;
		if (context.bookMode == 0)
		{
			index = target.job;
		} else if (context.bookMode == 1)
		{
			index = pillSlots[context.bookIndex];
		} else
		{
			index = bookSlots[context.bookIndex];
		}
		for (int i = 0; i < context.skillTree[index].length; i++)
		{
			if (context.skillTree[index][i] != id)
				continue;
			if (context.counts[i][0] == context.counts[i][1])
			{
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * The grade followed by each positive stat, comma-joined: grade 2, atk 10, def 0 and matk 5
	 * give "2,10,5".
	 */
	public static String equipStats(int id)
	{
		String str = "";
		str += equipSet[id].grade + ",";
		if (equipSet[id].atk > 0)
			str += "" + equipSet[id].atk + ",";
		if (equipSet[id].def > 0)
			str += "" + equipSet[id].def + ",";
		if (equipSet[id].matk > 0)
			str += "" + equipSet[id].matk + ",";
		if (equipSet[id].mdef > 0)
			str += "" + equipSet[id].mdef + ",";
		str = str.substring(0, str.length() - 1);
		return str;
	}

	/**
	 * Text for one stat bonus by id 0 to 22; any other id gives an empty string.
	 */
	public static String talentDesc(int i, int value)
	{
		switch (i)
		{
		case 0:
			return "生命上限增加" + value + "";
		case 1:
			return "魔法上限增加" + value + "";
		case 2:
			return "怒气上限增加" + value + "";
		case 3:
			return "" + value + "%";
		case 4:
			return "" + value + "";
		case 5:
			return "" + value + "%";
		case 6:
			return "" + value + "%";
		case 7:
			return "" + value + "%";
		case 8:
			return "" + value + "%";
		case 9:
			return "所受魔法伤害减少" + value + "%";
		case 10:
			return "所受物理伤害减少" + value + "%";
		case 11:
			return "免疫中毒几率增加" + value + "%";
		case 12:
			return "" + value + "%";
		case 13:
			return "" + value + "%";
		case 14:
			return "" + value + "%";
		case 15:
			return "每回合回生命" + value + "%";
		case 16:
			return "" + value + "%";
		case 17:
			return "" + value + "";
		case 18:
			return "" + value + "%";
		case 19:
			return "药品使用增效" + value + "%";
		case 20:
			return "" + value + "%";
		case 21:
			return "" + value + "%";
		case 22:
			return "" + value + "%";
		default:
			return "";
		}
	}

	/**
	 * Reads (id, value) pairs and joins their texts with commas. Null input gives null; a list
	 * with no full pair leaves nothing to trim and fails on the substring.
	 */
	public static String describeStats(short[] type)
	{
		String str = "";
		if (type == null)
			return null;
		int loops = type.length / 2;
		for (int j = 0; j < loops; j++)
		{
			short id = type[j * 2];
			short value = type[j * 2 + 1];
			str += talentDesc(id, value) + ",";
		}
		str = str.substring(0, str.length() - 1);
		return str;
	}

	public static String describeItem(Item item)
	{
		return itemTypeText(item) + itemKindText(item) + itemDetail(item);
	}

	static String itemTypeText(Item item)
	{
		switch (item.mode)
		{
		case 1:
			return "";
		case 3:
			return "";
		default:
			return "";
		}
	}

	static String itemKindText(Item item)
	{
		switch (item.kind)
		{
		case 0:
		case 1:
		case 2:
			return "";
		case 3:
			return "" + equipKindText(item.subType) + "";
		case 4:
			return "";
		case 5:
			return "";
		default:
			return "";
		}
	}

	static String equipKindText(int kind)
	{
		switch (kind)
		{
		case 2:
			return "";
		case 3:
			return "";
		case 7:
			return "";
		default:
			return "";
		}
	}

	/**
	 * Kinds 0, 1 and 2 fall through into each other. Modes 1 and 3 return inside the first
	 * matching case, and any other mode reaches the closing amount line, as kind 4 does. Kind 5
	 * uses statText.
	 */
	static String itemDetail(Item item)
	{
		switch (item.kind)
		{
		case 0:
			if (item.mode == 1)
			{
				return item.amount + "" + item.duration + "";
			}
			if (item.mode == 3)
			{
				return item.amount + "";
			}
		case 1:
			if (item.mode == 1)
			{
				return item.amount + "" + item.duration + "";
			}
			if (item.mode == 3)
			{
				return item.amount + "";
			}
		case 2:
			if (item.mode == 1)
			{
				return item.amount + "" + item.duration + "";
			}
			if (item.mode == 3)
			{
				return item.amount + "" + item.duration + "";
			}
			break;
		case 4:
			break;
		case 5:
			return statText(item.amount) + "" + item.duration + "";
		default:
			return "";
		}
		return "" + item.amount + "";
	}

	static String statText(short type)
	{
		switch (type)
		{
		case 0:
			return "";
		case 1:
			return "";
		case 2:
			return "";
		case 3:
			return "";
		case 4:
			return "";
		default:
			return "";
		}
	}

	/**
	 * The effect text holds maxLevel equal blocks of (effect type, value) pairs, and level picks
	 * one block from 0. With 12 tokens over 3 levels, level 1 reads tokens 4 to 7 as two pairs.
	 * Mode 0 joins skill effect texts with commas; other modes concatenate stat texts without
	 * separators.
	 */
	public static String describeTalent(Talent item, int level)
	{
		String[] desc = ScriptInterpreter.splitTokens(item.effects, ",");
		int loops = desc.length / item.maxLevel;
		int pos = loops * level;
		String str = "";
		if (item.mode == 0)
		{
			ScriptInterpreter.splitTokens(item.effects, ",");
			byte skillId = item.skillId;
			for (int i = pos; i < pos + loops; i += 2)
			{
				str += talentEffectText(skillId, (byte)ScriptInterpreter.parseInt(desc[i]),
						(short)ScriptInterpreter.parseInt(desc[i + 1])) + ",";
			}
			return str.substring(0, str.length() - 1);
		}
		for (int i = pos; i < pos + loops; i += 2)
		{
			str += talentStatText((byte)ScriptInterpreter.parseInt(desc[i]), (byte)ScriptInterpreter.parseInt(desc[i + 1]));
		}
		return str;
	}

	/**
	 * Types 4 to 6 preview a skill with one of status entries 1 to 3 replaced by value. Type 7
	 * names an element followed by the skill's cure text. Type 1 prefixes the element name only
	 * for kind 4 skills.
	 */
	public static String talentEffectText(int skillIndex, byte effectType, short value)
	{
		switch (effectType)
		{
		case 1:
			if (skillSet[skillIndex].kind == 4)
			{
				return elementName(skillSet[skillIndex].element) + "" + value + "%";
			}
			return value + "%" + "";
		case 2:
			return "" + value + "";
		case 3:
			return "" + value + "";
		case 4:
			return skillEffectText(skillSet[skillIndex], 
					value, 
					skillSet[skillIndex].status[2], 
					skillSet[skillIndex].status[3]);
		case 5:
			return skillEffectText(skillSet[skillIndex], 
					skillSet[skillIndex].status[1], 
					value, 
					skillSet[skillIndex].status[3]);
		case 6:
			return skillEffectText(skillSet[skillIndex], 
					skillSet[skillIndex].status[1], 
					skillSet[skillIndex].status[2], 
					value);
		case 7:
			return elementName((byte)value) + cureText(skillIndex);
		default:
			return "";
		}
	}

	/**
	 * Cure codes: 1 revives with power percent hp, 2 cures poison, 7 removes every bad status.
	 */
	public static String cureText(int skillId)
	{
		switch (skillSet[skillId].cure)
		{
		case 1:
			return "复活,并恢复生命" + skillSet[skillId].power + "%";
		case 2:
			return "解除中毒状态";
		case 7:
			return "解除一切不良状态";
		default:
			return "";
		}
	}

	/**
	 * Chooses the text by the skill's status code, with arg1 to arg3 standing for status entries 1
	 * to 3. For codes 4 and 5, an arg1 of 100 leaves out its number.
	 */
	public static String skillEffectText(Skill skill, short arg1, short arg2, short arg3)
	{
		switch (skill.status[0])
		{
		case 2:
			return "敌人中毒每回合生命减少" + arg2 + "%" + "" + arg3 + "";
		case 3:
			return arg1 + "" + "" + arg3 + "";
		case 4:
			return (arg1 == 100? "": arg1 + "") 
					+ "" + (arg2 > 0? "": "") 
					+ Math.abs(arg2) + "%" + "" + arg3 + "";
		case 5:
			return (arg1 == 100? "": arg1 + "") 
					+ "" + (arg2 > 0? "": "") 
					+ Math.abs(arg2) + "%" + "" + arg3 + "";
		case 6:
			return "" + (arg2 > 0? "": "") 
					+ Math.abs(arg2) + "%" + "" + arg3 + "";
		default:
			return "";
		}
	}

	public static String rangeText(byte range)
	{
		switch (range)
		{
		case 2:
			return "";
		case 3:
			return "";
		case 4:
			return "";
		default:
			return "";
		}
	}

	/**
	 * 该天赋属性描述
	 * @param type
	 * @param value
	 * @return
	 */
	public static String talentStatText(byte type, byte value)
	{
		// Stat ids match talentDesc, but values are signed bytes here, so they must lie between
		// -128 and 127.
		switch (type)
		{
		case 0:
			return "生命上限提高" + value + "%";
		case 1:
			return "魔法上限提高" + value + "%";
		case 2:
			return "怒气上限提高" + value + "";
		case 3:
			return "" + value + "%";
		case 4:
			return "" + value + "";
		case 5:
			return "" + value + "%";
		case 6:
			return "" + value + "%";
		case 7:
			return "" + value + "%";
		case 8:
			return "" + value + "%";
		case 9:
			return "所受魔法伤害减少" + value + "%";
		case 10:
			return "所受物理伤害减少" + value + "%";
		case 11:
			return "免疫中毒几率+" + value + "%";
		case 12:
			return "" + value + "%";
		case 13:
			return "" + value + "%";
		case 14:
			return "" + value + "%";
		case 15:
			return "每回合回生命" + value + "%";
		case 16:
			return "" + value + "%";
		case 17:
			return "" + value + "";
		case 18:
			return "" + value + "%";
		case 19:
			return "" + value + "%";
		case 20:
			return "" + value + "";
		case 21:
			return value + "";
		case 22:
			return "" + value + "%";
		default:
			return "";
		}
	}

	/**
	 * 获取技能列表描述
	 * @param sk
	 * @return
	 */
	public static String skillDescription(Skill sk)
	{
		// Hidden skills (visible 0) have no description, and null is returned.
		if (sk.visible == 0)
			return null;
		return elementName(sk.element) + skillTypeText(sk) + skillCostText(sk);
	}

	static String elementName(byte type)
	{
		switch (type)
		{
		case 1:
			return "";
		case 2:
			return "";
		case 3:
			return "";
		case 4:
			return "";
		case 5:
			return "";
		case 6:
			return "";
		case 7:
			return "";
		default:
			return "";
		}
	}

	static String skillTypeText(Skill item)
	{
		// Kinds 2 and 3 show their power and any unlisted kind returns null. Kind 4 returns early
		// for cure 0, 1, 2 and 7. Kind 0, and kind 4 with another cure code, go on to the status
		// switch below, so status must be non-null there.
		switch (item.kind)
		{
		case 0:
			break;
		case 2:
		case 3:
			return item.power + "";
		case 4:
			if (item.cure == 1)
			{
				return "";
			}
			if (item.cure == 7)
			{
				return "解除不良状态";
			}
			if (item.cure == 2)
			{
				return "解除中毒状态";
			}
			if (item.cure == 0)
			{
				if (item.status == null)
				{
					return "" + item.power + "%";
				}
				switch (item.status[0])
				{
				case 4:
					return "" + (item.status[2] > 0? "": "") 
							+ Math.abs(item.status[2]) + "%";
				case 5:
					return "" + (item.status[2] > 0? "": "") 
							+ Math.abs(item.status[2]) + "%";
				case 6:
					return "" + (item.status[2] > 0? "": "") 
							+ Math.abs(item.status[2]) + "%";
				default:
					return "";
				}
			}
			break;
		default:
			return null;
		}
		switch (item.status[0])
		{
		case 2:
			return item.status[1] + "" + item.status[2] + "";
		default:
			return "";
		}
	}

	/**
	 * Shows the mana cost when it is non-zero, else the rage cost; empty when both are 0.
	 */
	static String skillCostText(Skill skill)
	{
		if (skill.mpCost == 0 && skill.rageCost == 0)
			return "";
		return "" + (skill.mpCost != 0? skill.mpCost + "": skill.rageCost + "");
	}

	//装备
	public void drawItemInfo(Graphics g, int x, int y, int id)
	{
		// Item info screen: background fill, drifting clouds on the item's layer id, then the
		// icon; drawDetail differs only in using a black background.
		context.fillBackground(g, 2585266);
		updateClouds(id);
		drawItemIcon(x, y, id);
	}

	/**
	 * All entries of the offset table are 0, so the icon stays at y + 130. The icon frame cycles 0
	 * to 2, changing every other frame.
	 */
	void drawItemIcon(int x, int y, int id)
	{
		byte[] yArr = {0, 0, 0, 0, 0, 0, 0};
		short[][] data = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
		short[][] data0 = {{0, 0, 32, 32}};
		int iconY = y + 130 + yArr[FrameClock.frameCounter % 28 / 4];
		RenderUtil.drawFrame((short)193, data, data0, x + 37, iconY, FrameClock.frameCounter % 6 / 2, false, id);
	}
	
	public void drawDetail(Graphics g, int x, int y, int id)
	{
		context.fillBackground(g, 0);// 清空屏幕并填充颜色
		updateClouds(id);
		drawItemIcon(x, y, id);
	}

	//随机取一个非负数
	public static int randomIndex(int max)
	{
		// The unsigned shift keeps the random value non-negative, so the result is 0 to max - 1;
		// max must be positive.
		return (rand.nextInt() >>> 1) % max;
	}

	/**
	 * Places each cloud in one of 8 screen-width columns plus jitter, at any height within the
	 * map's pixel height below the scroll. Speed is 3 or 4 px per frame and the sprite row is 0 or
	 * 1 of cloudGfx.
	 */
	public void initClouds()
	{
		cloudPos = new short[cloudCount][2];
		cloudSpeed = new byte[cloudCount][2];
		cloudRows = new int[cloudCount];
		for (int i = 0; i < cloudCount; i++)
		{
			cloudPos[i][0] = (short)(MapView.scrollX + MapView.screenW / 8 * randomIndex(8) + randomIndex(MapView.screenW / 8));
			cloudPos[i][1] = (short)(MapView.scrollY + randomIndex(MapView.mapSize[1] * MapView.tileHeight));
			cloudSpeed[i][0] = (byte)randomRange(3, 4);
			cloudSpeed[i][1] = 0;
			cloudRows[i] = randomIndex(2);
		}
		cloudGfx = new byte[][] {{0, 0, 64, 32}, {0, 32, 64, 32}};
	}

	/**
	 * Sets the clouds up on the first call after resetClouds, then moves each one left by its
	 * speed. A cloud more than 120 px left of the view respawns one screen width further right,
	 * with a new height, speed and row.
	 */
	public void updateClouds(int shapeId)
	{
		if (cloudFrame == 0)
		{
			initClouds();
		}
		for (int i = 0; i < cloudCount; i++)
		{
			cloudPos[i][0] -= cloudSpeed[i][0];
			RenderUtil.addImageBytes(241, cloudPos[i][0], cloudPos[i][1], cloudGfx[cloudRows[i]], 20, (byte)0, shapeId);
			if (cloudPos[i][0] < MapView.scrollX - 120)
			{
				cloudPos[i][0] = (short)(MapView.scrollX + MapView.screenW / 8 * randomIndex(8) + randomIndex(MapView.screenW / 8) + MapView.screenW);
				cloudPos[i][1] = (short)(MapView.scrollY + randomIndex(MapView.mapSize[1] * MapView.tileHeight));
				cloudSpeed[i][0] = (byte)randomRange(3, 4);
				cloudRows[i] = randomIndex(2);
			}
		}
		cloudFrame++;
	}

	/**
	 * Zeroing cloudFrame makes the next updateClouds rebuild the clouds from scratch.
	 */
	public void resetClouds()
	{
		cloudFrame = 0;
		clearClouds();
	}

	public void clearClouds()
	{
		cloudPos = null;
		cloudSpeed = null;
		cloudRows = null;
		cloudGfx = null;
	}

	//战斗画面技能特效，x == 1 时镜像到屏幕右侧
	public void drawScreenSkill(int state, int x)
	{
		// Each case sets frameLimit and schedules effects, fills and shakes at chosen frames of
		// frameIndex. Once frameLimit calls have passed, both counters reset and the battle phase
		// advances: state 2 advances on its 20th call. With x equal to 1 each horizontal offset is
		// measured from the right edge.
		switch (state)
		{
		case 2:
			frameLimit = 20;
			spawnEffect(1, x == 1 ? MapView.screenW - 80 : 80, 110, 13, 0, 141);
			spawnEffect(3, x == 1 ? MapView.screenW - 55 : 55, 130, 13, 0, 161);
			spawnEffect(5, x == 1 ? MapView.screenW - 80 : 80, 160, 13, 0, 191);
			spawnEffect(9, x == 1 ? MapView.screenW - 80 : 80, 110, 13, 0, 141);
			spawnEffect(11, x == 1 ? MapView.screenW - 55 : 55, 130, 13, 0, 161);
			spawnEffect(13, x == 1 ? MapView.screenW - 80 : 80, 160, 13, 0, 191);
			break;
		case 4:
			frameLimit = 40;
			if (frameIndex == 1 || frameIndex == 2)
			{
				drawGlowA(x == 1 ? MapView.screenW - 95 : 95, 130);
			}
			spawnEffect(3, x == 1 ? MapView.screenW - 95 : 95, 130, 22, 0, 161);
			if (frameIndex == 7 || frameIndex == 8)
			{
				drawGlow(x == 1 ? MapView.screenW - 110 : 110, 90);
			}
			if (frameIndex == 9 || frameIndex == 10)
			{
				drawGlow(x == 1 ? MapView.screenW - 90 : 90, 130);
				drawGlow(x == 1 ? MapView.screenW - 120 : 120, 70);
			}
			if (frameIndex == 11 || frameIndex == 12)
			{
				drawGlow(x == 1 ? MapView.screenW - 70 : 70, 100);
				drawGlow(x == 1 ? MapView.screenW - 110 : 110, 50);
			}
			if (frameIndex == 13 || frameIndex == 14)
			{
				drawGlow(x == 1 ? MapView.screenW - 90 : 90, 90);
			}
			spawnEffect(15, x == 1 ? MapView.screenW - 80 : 80, 110, 13, 0, 141);
			spawnEffect(13, x == 1 ? MapView.screenW - 55 : 55, 130, 13, 0, 161);
			spawnEffect(11, x == 1 ? MapView.screenW - 80 : 80, 160, 13, 0, 191);
			spawnEffect(23, x == 1 ? MapView.screenW - 80 - 15 : 95, 110, 13, 0, 141);
			spawnEffect(21, x == 1 ? MapView.screenW - 55 - 15 : 70, 130, 13, 0, 161);
			spawnEffect(19, x == 1 ? MapView.screenW - 80 - 15 : 95, 160, 13, 0, 191);
			spawnEffect(31, x == 1 ? MapView.screenW - 80 + 15 : 65, 110, 13, 0, 141);
			spawnEffect(29, x == 1 ? MapView.screenW - 55 + 15 : 40, 130, 13, 0, 161);
			spawnEffect(27, x == 1 ? MapView.screenW - 80 + 15 : 65, 160, 13, 0, 191);
			break;
		case 6:
			frameLimit = 36;
			fillScreen(frameIndex % 2 == 0 ? 0 : 16711680, 20);
			spawnEffect(1, x == 1 ? MapView.screenW - 80 : 80, 110, 11, 0, 141);
			spawnEffect(1, x == 1 ? MapView.screenW - 55 : 55, 130, 11, 0, 161);
			spawnEffect(1, x == 1 ? MapView.screenW - 80 : 80, 160, 11, 0, 191);
			spawnEffect(1, x == 1 ? MapView.screenW - 80 : 80, 110, 12, 0, 141);
			spawnEffect(1, x == 1 ? MapView.screenW - 55 : 55, 130, 12, 0, 161);
			spawnEffect(1, x == 1 ? MapView.screenW - 80 : 80, 160, 12, 0, 191);
			spawnEffect(9, x == 1 ? MapView.screenW - 80 : 80, 110, 12, 0, 141);
			spawnEffect(9, x == 1 ? MapView.screenW - 55 : 55, 130, 12, 0, 161);
			spawnEffect(9, x == 1 ? MapView.screenW - 80 : 80, 160, 12, 0, 191);
			break;
		case 8:
			frameLimit = 36;
			fillScreen(frameIndex % 2 == 0 ? 0 : 16711680, 20);
			spawnEffect(1, x == 1 ? MapView.screenW - 130 : 130, 120, 19, 0, 191);
			spawnEffect(1, x == 1 ? MapView.screenW - 45 : 45, 140, 19, 0, 161);
			spawnEffect(1, x == 1 ? MapView.screenW - 85 : 85, 170, 19, 0, 191);
			break;
		case 10:
			frameLimit = 40;
			fillScreen(0, 20);
			spawnEffect(1, 80, 110, 8, 0, 141);
			spawnEffect(3, 55, 130, 8, 0, 161);
			spawnEffect(5, 80, 160, 8, 0, 191);
			break;
		case 12:
			frameLimit = 60;
			if (frameIndex == 0)
			{
				spawnSparks();
			}
			else
			{
				fillScreen(0, 20);
				moveSparks();
			}
			spawnEffect(10, x == 1 ? MapView.screenW - 60 : 60, 202, 10, x, 233);
			spawnEffect(14, x == 1 ? MapView.screenW - 60 : 60, 102, 10, x, 271);
			spawnEffect(12, x == 1 ? MapView.screenW - 40 : 40, 240, 10, x, 271);
			spawnEffect(16, x == 1 ? MapView.screenW - 40 : 40, 140, 10, x, 271);
			spawnEffect(12, x == 1 ? MapView.screenW - 90 : 90, 170, 10, x, 201);
			spawnEffect(14, x == 1 ? MapView.screenW - 115 : 115, 210, 10, x, 241);
			spawnEffect(18, x == 1 ? MapView.screenW - 115 : 115, 110, 10, x, 241);
			spawnEffect(16, x == 1 ? MapView.screenW - 75 : 75, 210, 10, x, 241);
			spawnEffect(20, x == 1 ? MapView.screenW - 75 : 75, 110, 10, x, 241);
			spawnEffect(18, x == 1 ? MapView.screenW - 120 : 120, 178, 10, x, 209);
			spawnEffect(20, x == 1 ? MapView.screenW - 50 : 50, 178, 10, x, 209);
			spawnEffect(22, x == 1 ? MapView.screenW - 115 : 115, 228, 10, x, 259);
			spawnEffect(26, x == 1 ? MapView.screenW - 115 : 115, 128, 10, x, 259);
			spawnEffect(22, x == 1 ? MapView.screenW - 60 : 60, 202, 10, x, 233);
			spawnEffect(26, x == 1 ? MapView.screenW - 60 : 60, 102, 10, x, 233);
			spawnEffect(26, x == 1 ? MapView.screenW - 30 : 30, 190, 10, x, 271);
			spawnEffect(26, x == 1 ? MapView.screenW - 90 : 90, 220, 10, x, 251);
			spawnEffect(28, x == 1 ? MapView.screenW - 115 : 115, 210, 10, x, 241);
			spawnEffect(32, x == 1 ? MapView.screenW - 115 : 115, 110, 10, x, 241);
			spawnEffect(28, x == 1 ? MapView.screenW - 30 : 30, 185, 10, x, 271);
			spawnEffect(30, x == 1 ? MapView.screenW - 95 : 95, 120, 10, x, 151);
			spawnEffect(32, x == 1 ? MapView.screenW - 100 : 100, 178, 10, x, 209);
			spawnEffect(34, x == 1 ? MapView.screenW - 60 : 60, 178, 10, x, 271);
			spawnEffect(38, x == 1 ? MapView.screenW - 60 : 60, 78, 10, x, 271);
			spawnEffect(36, x == 1 ? MapView.screenW - 115 : 115, 228, 10, x, 259);
			spawnEffect(40, x == 1 ? MapView.screenW - 115 : 115, 128, 10, x, 259);
			shakeAt(13, 12);
			break;
		case 18:
			frameLimit = 40;
			fillScreen(0, 20);
			spawnEffect(17, x == 1 ? MapView.screenW - 40 : 75, 120, 33, 0, 30);
			spawnEffect(21, x == 1 ? MapView.screenW - 70 : 105, 155, 33, 0, 30);
			spawnEffect(23, x == 1 ? MapView.screenW - 55 : 90, 135, 33, 0, 30);
			spawnEffect(24, x == 1 ? MapView.screenW - 20 : 55, 160, 33, 0, 30);
			spawnEffect(26, x == 1 ? MapView.screenW - 60 : 95, 165, 33, 0, 30);
			spawnEffect(30, x == 1 ? MapView.screenW - 35 : 70, 75, 33, 0, 30);
			spawnEffect(31, x == 1 ? MapView.screenW - 50 : 85, 90, 33, 0, 30);
			spawnEffect(32, x == 1 ? MapView.screenW - 65 : 110, 125, 33, 0, 30);
			spawnEffect(33, x == 1 ? MapView.screenW - 38 : 73, 135, 33, 0, 30);
			spawnEffect(34, x == 1 ? MapView.screenW - 55 : 90, 148, 33, 0, 30);
			spawnEffect(35, x == 1 ? MapView.screenW - 25 : 60, 155, 33, 0, 30);
			break;
		case 27:
			frameLimit = 60;
			shakeAt(9, 50);
			fillScreen(0, 20);
			// Here the flip argument is the opposite of x, while the mirrored positions still
			// follow x.
			spawnEffect(2, (x == 1 ? MapView.screenW - 20 : 20) + 80, 105, 48, x == 1 ? 0 : 1, 151);
			spawnEffect(6, (x == 1 ? MapView.screenW - 70 : 70) + 80, 140, 48, x == 1 ? 0 : 1, 186);
			spawnEffect(10, (x == 1 ? MapView.screenW - 55 : 55) + 80, 120, 48, x == 1 ? 0 : 1, 166);
			spawnEffect(14, (x == 1 ? MapView.screenW - 20 : 20) + 80, 145, 48, x == 1 ? 0 : 1, 191);
			spawnEffect(18, (x == 1 ? MapView.screenW - 60 : 60) + 80, 150, 48, x == 1 ? 0 : 1, 196);
			spawnEffect(22, (x == 1 ? MapView.screenW - 35 : 35) + 80, 60, 48, x == 1 ? 0 : 1, 106);
			spawnEffect(26, (x == 1 ? MapView.screenW - 80 : 80) + 80, 75, 48, x == 1 ? 0 : 1, 121);
			spawnEffect(30, (x == 1 ? MapView.screenW - 90 : 90) + 80, 105, 48, x == 1 ? 0 : 1, 151);
			spawnEffect(34, (x == 1 ? MapView.screenW - 38 : 38) + 80, 120, 48, x == 1 ? 0 : 1, 166);
			spawnEffect(38, (x == 1 ? MapView.screenW - 75 : 75) + 80, 133, 48, x == 1 ? 0 : 1, 179);
			spawnEffect(42, (x == 1 ? MapView.screenW - 25 : 25) + 80, 140, 48, x == 1 ? 0 : 1, 186);
			break;
		case 28:
			frameLimit = 120;
			// The first 40 frames are covered in black on layer 619. Frame 39 starts an 85-frame
			// shake, and from then on the screen alternates black and red.
			if (frameIndex <= 39)
			{
				fillScreen(0, 619);
			}
			spawnEffect(1, MapView.screenW / 2, MapView.screenHeight / 2 - 33, 49, x, 619);
			if (frameIndex == 39)
			{
				shakeAt(frameIndex, 85);
			}
			if (frameIndex > 39)
			{
				fillScreen(frameIndex % 2 == 0 ? 0 : 16711680, 20);
			}
			spawnEffect(40, (x == 1 ? MapView.screenW - 30 : 30) + 30, 120, 51, x, 151);
			spawnEffect(48, (x == 1 ? MapView.screenW - 60 : 60) + 30, 155, 51, x, 186);
			spawnEffect(46, (x == 1 ? MapView.screenW - 45 : 45) + 30, 135, 51, x, 166);
			spawnEffect(64, (x == 1 ? MapView.screenW - 10 : 10) + 30, 145, 51, x, 191);
			spawnEffect(72, (x == 1 ? MapView.screenW - 50 : 50) + 30, 165, 51, x, 196);
			spawnEffect(80, (x == 1 ? MapView.screenW - 25 : 25) + 30, 75, 51, x, 106);
			spawnEffect(88, (x == 1 ? MapView.screenW - 70 : 70) + 30, 90, 51, x, 121);
			spawnEffect(96, (x == 1 ? MapView.screenW - 80 : 80) + 30, 120, 51, x, 151);
			spawnEffect(104, (x == 1 ? MapView.screenW - 28 : 28) + 30, 135, 51, x, 166);
			spawnEffect(112, (x == 1 ? MapView.screenW - 65 : 65) + 30, 148, 51, x, 179);
			break;
		case 30:
			frameLimit = 35;
			fillScreen(0, 20);
			spawnEffect(1, x == 1 ? MapView.screenW - 95 : 95, 80, 50, 0, 141);
			spawnEffect(1, x == 1 ? MapView.screenW - 95 : 95, 100, 50, 0, 161);
			spawnEffect(1, x == 1 ? MapView.screenW - 95 : 95, 130, 50, 0, 191);
			spawnEffect(11, x == 1 ? MapView.screenW - 95 : 95, 80, 50, 0, 141);
			spawnEffect(11, x == 1 ? MapView.screenW - 95 : 95, 100, 50, 0, 161);
			spawnEffect(11, x == 1 ? MapView.screenW - 95 : 95, 130, 50, 0, 191);
			spawnEffect(21, x == 1 ? MapView.screenW - 95 : 95, 80, 50, 0, 141);
			spawnEffect(21, x == 1 ? MapView.screenW - 95 : 95, 100, 50, 0, 161);
			spawnEffect(21, x == 1 ? MapView.screenW - 95 : 95, 130, 50, 0, 191);
			break;
		case 33:
			frameLimit = 20;
			if (frameIndex <= 6)
			{
				fillScreen(0, 20);
			}
			shakeAt(7, 10);
			spawnEffect(1, x == 1 ? MapView.screenW - 60 : 60, 45, 52, 0, 201);
			spawnEffect(5, x == 1 ? MapView.screenW - 60 : 60, 130, 53, 0, 201);
			break;
		case 34:
			frameLimit = 20;
			if (frameIndex < 19)
			{
				fillScreen(frameIndex % 2 == 0 ? 0 : 16711680, 20);
			}
			break;
		default:
			break;
		}
		if (++frameIndex >= frameLimit)
		{
			frameLimit = 0;
			frameIndex = 0;
			advancePhase();
		}
	}

	/**
	 * One shared timeline for all targets: effects are spawned for each hero, but frameIndex
	 * advances once per call. Positions come from each target's y field as the first coordinate
	 * and x as the second, with layers just above x + 30.
	 */
	public void drawSkills(int state, Hero heros[], int x)
	{
		for (int i = 0; i < heros.length; i++)
		{
			switch (state)
			{
			case 1:
				frameLimit = 20;
				spawnEffect(1, heros[i].y, heros[i].x, 13, 0, heros[i].x + 30 + 1);
				spawnEffect(9, heros[i].y, heros[i].x, 13, 0, heros[i].x + 30 + 1);
				break;
			case 3:
				frameLimit = 20;
				if (frameIndex == 1 || frameIndex == 2)
				{
					drawGlowA(heros[i].y, heros[i].x);
				}
				spawnEffect(3, heros[i].y, heros[i].x, 22, 0, heros[i].x + 30 + 1);
				if (frameIndex == 7 || frameIndex == 8)
				{
					drawGlow(heros[i].y + 50, heros[i].x - 40);
				}
				if (frameIndex == 9 || frameIndex == 10)
				{
					drawGlow(heros[i].y + 25, heros[i].x - 15);
				}
				spawnEffect(11, heros[i].y, heros[i].x, 13, 0, heros[i].x + 30 + 1);
				break;
			case 5:
				frameLimit = 36;
				fillScreen(frameIndex % 2 == 0 ? 0 : 16711680, 20);
				spawnEffect(1, heros[i].y, heros[i].x, 11, 0, heros[i].x + 30 + 1);
				spawnEffect(1, heros[i].y, heros[i].x, 12, 0, heros[i].x + 30 + 1);
				spawnEffect(9, heros[i].y, heros[i].x, 12, 0, heros[i].x + 30 + 1);
				break;
			case 7:
				frameLimit = 36;
				fillScreen(frameIndex % 2 == 0 ? 0 : 16711680, 20);
				spawnEffect(1, heros[i].y, heros[i].x + 10, 19, 0, heros[i].x + 30 + 1);
				break;
			case 9:
				frameLimit = 30;
				fillScreen(0, 20);
				spawnEffect(1, heros[i].y, heros[i].x, 7, 0, heros[i].x + 30 + 1);
				break;
			case 11:
				frameLimit = 29;
				fillScreen(0, 20);
				if (frameIndex == 1 || frameIndex == 2 || frameIndex == 6 || frameIndex == 7 || frameIndex == 11
						|| frameIndex == 12)
				{
					drawWave(heros[i].y + 60, 30, heros[i].x);
				}
				if (frameIndex == 3 || frameIndex == 4 || frameIndex == 8 || frameIndex == 9 || frameIndex == 13
						|| frameIndex == 14)
				{
					drawWave(heros[i].y + 30, heros[i].x / 2, heros[i].x);
				}
				spawnEffect(5, heros[i].y + (x == 0 ? 5 : -5) + 20, heros[i].x - 15, 9, 0,
						heros[i].x + 30 + 1);
				spawnEffect(10, heros[i].y + (x == 0 ? 5 : -5), heros[i].x + 10, 9, 0,
						heros[i].x + 30 + 1);
				spawnEffect(15, heros[i].y + (x == 0 ? 5 : -5) - 20, heros[i].x - 5, 9, 0,
						heros[i].x + 30 + 1);
				shakeAt(7, 5);
				shakeAt(12, 5);
				shakeAt(17, 5);
				break;
			case 13:
				frameLimit = 15;
				spawnEffect(1, heros[i].y, heros[i].x, 24, 0, heros[i].x + 30 + 1);
				break;
			case 14:
				frameLimit = 15;
				spawnEffect(1, heros[i].y, heros[i].x, 25, 0, heros[i].x + 30 + 1);
				break;
			case 15:
				frameLimit = 15;
				spawnEffect(1, heros[i].y, heros[i].x, 26, 0, heros[i].x + 30 + 1);
				break;
			case 17:
				frameLimit = 26;
				fillScreen(0, 20);
				spawnEffect(1, heros[i].y, heros[i].x, 33, 0, heros[i].x + 31);
				break;
			case 19:
				frameLimit = 32;
				fillScreen(0, 20);
				spawnEffect(1, heros[i].y - 15, heros[i].x - 30, 35, 0, heros[i].x + 30 + 1);
				spawnEffect(12, heros[i].y - 50, heros[i].x - 25, 2, 0, heros[i].x + 30 + 1);
				if (frameIndex == 12)
				{
					fillScreen(16777215, 20);
				}
				if (frameIndex == 22 || frameIndex == 23)
				{
					fillScreen(16711680, 20);
				}
				drawBurst(22, heros[i].y - 10, heros[i].x - 30);
				break;
			case 20:
				frameLimit = 15;
				spawnEffect(1, heros[i].y, heros[i].x, 26, 0, heros[i].x + 30 + 1);
				break;
			case 21:
				frameLimit = 15;
				spawnEffect(1, heros[i].y, heros[i].x - 90, 37, 0, heros[i].x + 30 + 1);
				spawnEffect(5, heros[i].y, heros[i].x, 38, 0, heros[i].x + 30 + 1);
				spawnEffect(5, heros[i].y, heros[i].x, 38, 1, heros[i].x + 30 + 1);
				break;
			case 22:
				frameLimit = 19;
				spawnEffect(1, heros[i].y - 5, heros[i].x - 12, 39, 0, heros[i].x + 31);
				spawnEffect(2, heros[i].y, heros[i].x, 39, 0, heros[i].x + 31);
				spawnEffect(3, heros[i].y + 5, heros[i].x + 12, 39, 0, heros[i].x + 31);
				spawnEffect(3, heros[i].y, heros[i].x - 15, 40, 1, heros[i].x + 30 + 1);
				spawnEffect(7, heros[i].y + 5, heros[i].x - 12, 39, 1, heros[i].x + 31);
				spawnEffect(8, heros[i].y, heros[i].x, 39, 1, heros[i].x + 31);
				spawnEffect(9, heros[i].y - 5, heros[i].x + 12, 39, 1, heros[i].x + 31);
				spawnEffect(9, heros[i].y, heros[i].x - 15, 40, 1, heros[i].x + 30 + 1);
				spawnEffect(14, heros[i].y, heros[i].x - 12, 39, 0, heros[i].x + 31);
				spawnEffect(14, heros[i].y, heros[i].x, 39, 0, heros[i].x + 31);
				spawnEffect(14, heros[i].y, heros[i].x + 12, 39, 0, heros[i].x + 31);
				spawnEffect(14, heros[i].y, heros[i].x - 12, 39, 1, heros[i].x + 31);
				spawnEffect(14, heros[i].y, heros[i].x, 39, 1, heros[i].x + 31);
				spawnEffect(14, heros[i].y, heros[i].x + 12, 39, 1, heros[i].x + 31);
				spawnEffect(14, heros[i].y, heros[i].x - 15, 40, 1, heros[i].x + 30 + 1);
				break;
			case 24:
				frameLimit = 50;
				spawnEffect(1, heros[i].y, heros[i].x - 30, 43, 0, heros[i].x + 31);
				spawnEffect(36, heros[i].y, heros[i].x - 30, 44, 0, heros[i].x + 31);
				break;
			case 25:
				frameLimit = 40;
				fillScreen(0, 20);
				drawHitA(1, heros[i].y, heros[i].x);
				if (frameIndex >= 1)
				{
					drawSlash(1, heros[i].y, heros[i].x + 8, heros[i].x);
				}
				spawnEffect(1, heros[i].y, heros[i].x + 10, 46, 0, heros[i].x + 31);
				spawnEffect(9, heros[i].y, heros[i].x + 8, 47, 0, heros[i].x + 31);
				spawnEffect(17, heros[i].y, heros[i].x + 8, 47, 1, heros[i].x + 31);
				break;
			case 26:
				frameLimit = 40;
				fillScreen(0, 20);
				spawnEffect(1, heros[i].y + 55, heros[i].x - 15, 48, 1, heros[i].x + 31);
				spawnEffect(5, heros[i].y + 55, heros[i].x - 15, 48, 1, heros[i].x + 31);
				spawnEffect(9, heros[i].y + 55, heros[i].x - 15, 48, 1, heros[i].x + 31);
				shakeAt(9, 5);
				shakeAt(13, 5);
				shakeAt(17, 5);
				break;
			case 29:
				frameLimit = 26;
				fillScreen(0, 20);
				spawnEffect(1, heros[i].y, heros[i].x, 30, 0, heros[i].x + 31);
				break;
			case 31:
				frameLimit = 65;
				shakeAt(1, 60);
				spawnEffect(1, heros[i].y + 70, heros[i].x, 51, 0, heros[i].x + 30 + 1);
				spawnEffect(15, heros[i].y + 40, heros[i].x, 51, 0, heros[i].x + 30 + 1);
				spawnEffect(29, heros[i].y + 12, heros[i].x - 23, 51, 0, heros[i].x + 30 + 1);
				spawnEffect(29, heros[i].y + 12, heros[i].x + 17, 51, 0, heros[i].x + 30 + 1);
				spawnEffect(29, heros[i].y - 25, heros[i].x - 23, 51, 0, heros[i].x + 30 + 1);
				spawnEffect(29, heros[i].y - 25, heros[i].x + 17, 51, 0, heros[i].x + 30 + 1);
				break;
			case 32:
				frameLimit = 90;
				shakeAt(1, 85);
				spawnEffect(0, heros[i].y - 20, heros[i].x - 10, 23, 0, heros[i].x + 30 + 1);
				spawnEffect(1, heros[i].y - 20, heros[i].x - 10, 51, 0, heros[i].x + 30 + 1);
				spawnEffect(14, heros[i].y + 10, heros[i].x - 5, 23, 0, heros[i].x + 30 + 1);
				spawnEffect(15, heros[i].y + 10, heros[i].x - 5, 51, 0, heros[i].x + 30 + 1);
				spawnEffect(28, heros[i].y - 3, heros[i].x + 2, 23, 0, heros[i].x + 30 + 1);
				spawnEffect(29, heros[i].y - 3, heros[i].x + 2, 51, 0, heros[i].x + 30 + 1);
				spawnEffect(42, heros[i].y - 20, heros[i].x - 10, 23, 0, heros[i].x + 30 + 1);
				spawnEffect(43, heros[i].y - 20, heros[i].x - 10, 51, 0, heros[i].x + 30 + 1);
				spawnEffect(56, heros[i].y + 10, heros[i].x - 5, 23, 0, heros[i].x + 30 + 1);
				spawnEffect(57, heros[i].y + 10, heros[i].x - 5, 51, 0, heros[i].x + 30 + 1);
				spawnEffect(70, heros[i].y - 3, heros[i].x + 2, 23, 0, heros[i].x + 30 + 1);
				spawnEffect(71, heros[i].y - 3, heros[i].x + 2, 51, 0, heros[i].x + 30 + 1);
				break;
			default:
				break;
			}
		}
		if (++frameIndex >= frameLimit)
		{
			frameLimit = 0;
			frameIndex = 0;
			advancePhase();
		}
	}

	/**
	 * Raises the slash 3 px during the first two frames from start.
	 */
	public void drawSlash(int start, int x, int y, int dir)
	{
		int count = 0;
		if (frameIndex < start + 2)
		{
			count = -3;
		}
		RenderUtil.drawFrame((short)117, new short[][] {}, new byte[][] {}, x - 22, y + count, 0, false, dir + 30 + 1);
	}

	/**
	 * Shows frame 0 for two frames from start and then frame 1, slightly shifted, for two more.
	 */
	public void drawHitA(int start, int x, int y)
	{
		if (frameIndex == start || frameIndex == start + 1)
		{
			drawEffectAt(x - 38, y - 61, 0, y + 30 + 1);
		}
		else if (frameIndex == start + 2 || frameIndex == start + 3)
		{
			drawEffectAt(x - 32, y - 61 + 3, 1, y + 30 + 1);
		}
	}

	public void drawEffectAt(int x, int y, int frame, int dir)
	{
		RenderUtil.drawFrame((short)116, new short[][] {}, new byte[][] {}, x, y, frame, false, dir);
	}

	/**
	 * Draws one burst graphic at three successive offsets, two frames each, starting at frame
	 * start.
	 */
	public void drawBurst(int start, int x, int y)
	{
		if (frameIndex == start || frameIndex == start + 1)
		{
			RenderUtil.drawFrame((short)92, new short[][] {}, new short[][] {}, x - 31, y + 24, 0, false, 191);
		}
		if (frameIndex == start + 2 || frameIndex == start + 3)
		{
			RenderUtil.drawFrame((short)92, new short[][] {}, new short[][] {}, x - 5, y + 25, 0, false, 191);
		}
		if (frameIndex == start + 4 || frameIndex == start + 5)
		{
			RenderUtil.drawFrame((short)92, new short[][] {{0, 0, 0, 0, 0}}, new short[][] {}, x + 3, y + 27, 0,
					false, 191);
		}
	}

	public void drawWave(int fromX, int fromY, int idx)
	{
		RenderUtil.addImageClipped(114, fromX, fromY, 0, 62, 52, 70, 36, (byte)0, idx + 30 + 1);
	}

	/**
	 * Scatters all fifty sparks across the current view.
	 */
	public void spawnSparks()
	{
		for (int i = 0; i < sparkTable.length; i++)
		{
			respawnSpark(i);
		}
	}

	public void respawnSpark(int idx)
	{
		sparkTable[idx][0] = (short)(MapView.scrollX + randomBelow(MapView.screenW));
		sparkTable[idx][1] = (short)(MapView.scrollY + randomBelow(MapView.screenHeight));
		sparkTable[idx][2] = (short)randomBelow(2);
	}

	/**
	 * Sparks drift 18 px right and 6 px down per frame. A spark past the right edge plus 10 or the
	 * bottom plus 20 respawns at a random point in view before it is drawn.
	 */
	public void moveSparks()
	{
		for (int i = 0; i < sparkTable.length; i++)
		{
			sparkTable[i][0] += 18;
			sparkTable[i][1] += 6;
			if (sparkTable[i][0] >= MapView.scrollX + MapView.screenW + 10
					|| sparkTable[i][1] >= MapView.scrollY + MapView.screenHeight + 20)
			{
				respawnSpark(i);
			}
			RenderUtil.addImageBytes(68, sparkTable[i][0], sparkTable[i][1], badgeTable[sparkTable[i][2]], 36, (byte)0, 600);
		}
	}

	public void drawGlowA(int x, int y)
	{
		RenderUtil.drawFrame((short)115, new short[][] {}, new byte[][] {}, x - 43, y, 0, false, 9999);
	}

	public void drawGlow(int x, int y)
	{
		RenderUtil.addImageClipped(78, x, y, 0, 0, 20, 21, 36, (byte)0, 9999);
	}

	/**
	 * Frames 54 and 55 draw two small image pieces, frames 56 to 63 draw pairs of growing white
	 * circles, and frames 64 to 69 cover the screen in white on layer 619.
	 */
	public void drawCloud(int frame, int x, int y)
	{
		if (frame == 54 || frame == 55)
		{
			RenderUtil.addImageClipped(84, x - 21, y + 22, 28, 0, 16, 16, 36, (byte)0, y + 31);
			RenderUtil.addImageClipped(84, x + 12, y + 32, 28, 0, 16, 16, 36, (byte)0, y + 31);
		}
		if (frame == 56 || frame == 57)
		{
			drawCircle(x - 28, y + 20, 35);
			drawCircle(x + 7, y + 13, 35);
		}
		if (frame == 58 || frame == 59)
		{
			drawCircle(x - 45, y + 43, 65);
			drawCircle(x - 8, y + 29, 65);
		}
		if (frame == 60 || frame == 61)
		{
			drawCircle(x - 59, y + 36, 128);
			drawCircle(x - 14, y + 22, 128);
		}
		if (frame == 62 || frame == 63)
		{
			drawCircle(x - 15 - 180, y + 80 - 240, 240);
			drawCircle(x - 71 - 180, y + 93 - 240, 240);
		}
		if (frame >= 64 && frame <= 69)
		{
			fillScreen(16777215, 619);
		}
	}

	public void drawCircle(int x, int y, int r)
	{
		RenderUtil.addArcShape((byte)2, x, y, r, r, 0, 360, true, 20, 16777215, 619);
	}

	/** 当前帧等于 frame 时生成一个特效 */
	void spawnEffect(int frame, int x, int y, int id, int flip, int layer)
	{
		// Must be called on every frame of the animation: an effect whose frame is skipped never
		// spawns.
		if (frameIndex == frame)
		{
			EffectPlayer.addEffect(x, y, id, flip, layer);
		}
	}

	/**
	 * Starts a shake of time frames only on the matching frame; the byte cast limits time to 127.
	 */
	void shakeAt(int frame, int time)
	{
		if (frameIndex == frame)
		{
			shakeTime = (byte)time;
		}
	}

	/**
	 * Moves the hero actor from animation state -2 to -1 and restarts its frame counter.
	 */
	public static void checkSkillState()
	{
		if (mapObjects[heroShow].animState == -2)
		{
			mapObjects[heroShow].setAnimState(-1);
			mapObjects[heroShow].frameCounter = 0;
		}
	}

	/**
	 * Switches to state 14, also used by setPending, with the end flag raised.
	 */
	public static void endGame()
	{
		FrameClock.setState((byte)14);
		gameEndSign = true;
	}

	/**
	 * Adds a signed amount with no lower bound on money, then shows its absolute value.
	 */
	public static void addMoney(int num)
	{
		money += num;
		FrameClock.showMessage(new String[] { ((num >= 0)? "": "")
				+ "" + Math.abs(num) + "" });
	}

	/**
	 * Adds one warehouse entry per piece; the message takes its name from equipSet, so type is an
	 * equipment id.
	 */
	public static void addToWarehouse(int type, int num)
	{
		for (int i = 0; i < num; i++)
		{
			addItem(-1, (byte)type, BAG_WAREHOUSE);
		}
		FrameClock.showMessage(new String[] { "" + equipSet[type].name + "" + num });
	}

	public static void removeFromWarehouse(int type, int num)
	{
		for (int i = 0; i < num; i++)
		{
			removeItem(-1, (byte)type, BAG_WAREHOUSE);
		}
		FrameClock.showMessage(new String[] { "" + equipSet[type].name + "" + num });
	}

	/**
	 * Counts warehouse entries of the id, one per piece, while hasBagItems sums the stack counts.
	 */
	public static boolean hasWarehouseItems(int type, int num)
	{
		int count = 0;
		for (int i = 0; i < wareHouse.size(); i++)
		{
			byte[] tmp = (byte[])wareHouse.elementAt(i);
			if (tmp[1] == type)
			{
				count++;
			}
		}
		return (count >= num);
	}

	public static void giveItem(int type, int num)
	{
		addItem(num, (byte)type, BAG_ITEMS);
		FrameClock.showMessage(new String[] { "" + itemSet[type].name + "" + num });
	}

	public static void takeItem(int type, int num)
	{
		removeItem(num, (byte)type, BAG_ITEMS);
		FrameClock.showMessage(new String[] { "" + itemSet[type].name + "" + num });
	}

	public static boolean hasBagItems(int type, int num)
	{
		int count = 0;
		for (int i = 0; i < bag.size(); i++)
		{
			byte[] tmp = (byte[])bag.elementAt(i);
			if (tmp[1] == type)
			{
				count += tmp[0];
			}
		}
		return (count >= num);
	}

	public static boolean hasMoney(int money_out)
	{
		return (money >= money_out);
	}

	public static void addTalentPoints(int points)
	{
		talentPoints += points;
		FrameClock.showMessage(new String[] { "" + points + "" });
	}

	public static boolean isInParty(int heroIdx)
	{
		for (int i = 0; i < partyIds.length; i++)
		{
			if (partyIds[i] == heroIdx)
				return (true);
		}
		return (false);
	}

	/**
	 * The message shows the pill name even when it was already owned or every slot was full.
	 */
	public static void addPill(int eobId)
	{
		tryAddNewEob((byte)eobId, KIND_PILL);
		FrameClock.showMessage(new String[] { "" + FrameClock.pillNames[eobId] });
	}

	public static void addBook(int eobId)
	{
		tryAddNewEob((byte)eobId, KIND_BOOK);
		FrameClock.showMessage(new String[] { "" + FrameClock.bookNames[eobId] });
	}

	/**
	 * Shifts hero 1's skill ids 6 to 9 up by 5. Ids already shifted to 11 to 14 fall outside that
	 * range, so repeated calls on map entry leave them alone. With newForm true it stops after the
	 * skills and name. Otherwise it trims names and recalculates, keeping hp and mp as the same
	 * share: 50 of 100 hp with a new max of 150 becomes 75.
	 */
	public static void changeForm(boolean newForm)
	{
		for (int i = 0; i < heros[1].skills.length; i++)
		{
			byte tech = heros[1].skills[i];
			if (tech < 6 || tech > 9)
			{
				continue;
			}
			heros[1].skills[i] = (byte)(tech + 5);
		}
		heros[1].name = "";
		if (newForm)
			return;
		runtime.trimNames();
		int oldHp = heros[1].hp;
		int oldMaxHp = heros[1].maxHp;
		short oldMp = heros[1].mp;
		short oldMaxMp = heros[1].maxMp;
		heros[1].recalc();
		heros[1].hp = heros[1].maxHp * oldHp / oldMaxHp;
		heros[1].mp = (short)(heros[1].maxMp * oldMp / oldMaxMp);
	}

	/**
	 * Reverses changeForm: ids 11 to 14 drop by 5, names are trimmed, and stats are recalculated
	 * with hp and mp kept in proportion. hero 1's skills must be non-null and the old maxima
	 * non-zero.
	 */
	public static void revertForm()
	{
		for (int i = 0; i < heros[1].skills.length; i++)
		{
			byte tech = heros[1].skills[i];
			if (tech < 6 + 5 || tech > 9 + 5)
			{
				continue;
			}
			heros[1].skills[i] = (byte)(tech - 5);
		}
		runtime.trimNames();
		heros[1].name = "";
		int oldHp = heros[1].hp;
		int oldMaxHp = heros[1].maxHp;
		short oldMp = heros[1].mp;
		short oldMaxMp = heros[1].maxMp;
		heros[1].recalc();
		heros[1].hp = heros[1].maxHp * oldHp / oldMaxHp;
		heros[1].mp = (short)(heros[1].maxMp * oldMp / oldMaxMp);
	}

	static void updateHeroes(byte[] party)
	{
		for (int i = 0; i < party.length; i++)
		{
			heros[party[i]].refresh();
		}
	}

	/**
	 * Restarts actor 0's frame counter only while hasTick is set; clearActorFlag does the same
	 * unconditionally.
	 */
	public static void clearBattleFlag()
	{
		if (!hasTick)
			return;
		mapObjects[0].frameCounter = 0;
	}

	public static void clearActorFlag()
	{
		mapObjects[0].frameCounter = 0;
	}
}
