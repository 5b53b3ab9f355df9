/*
 * Runs a turn-based battle between a party of heroes and a formation of enemies as a per-frame
 * state machine. loadUnits fills playerUnits from the global hero table and builds fresh enemies.
 * After that, updateState is called every frame to advance the byte state (0 intro, 1 choose next
 * actor, 5 status ticks, 2 command input, 3 enemy decision, 6 action animation, 8 item use, 10
 * results), while renderBattle draws the scene and the overlay for the same state and handleKey
 * feeds menu and target input. The acting unit is encoded in activeIndex, where values from
 * ENEMY_BASE up mean enemyUnits[activeIndex - ENEMY_BASE]. The static phase and the instance
 * stepIndex are sub-step counters shared by the animation routines, and tickCounter serves both as
 * a frame timer and, in target selection, as the highlighted unit index. loadUnits must run before
 * the first update or render, because those routines walk both unit arrays.
 */
import java.util.Vector;

public final class BattleScreen {
    /**
     * Static, so the engine passed to the most recent constructor is the one every instance uses.
     */
    static GameEngine game;
    /**
     * Screen helper captured at construction; its selectedIndex, viewRow and cellCount fields act
     * as the cursor for the item, skill and shop menus driven from handleKey.
     */
    FrameClock display;
    /**
     * Entries are the shared GameEngine.heros objects, so HP, MP, SP, experience and levels
     * changed here persist after the battle.
     */
    Hero[] playerUnits;
    /**
     * Built new for each battle by loadUnits, so enemy state does not carry over between fights.
     */
    Hero[] enemyUnits;
    /**
     * Holds the same object as a GameEngine.skillSet entry, not a copy, so an assignment through
     * it, such as the visible override in handleKey, changes that shared skill entry.
     */
    public Skill currentAction;
    private Item currentItem;
    /**
     * Reset to 0 by every setState call. In states 0 and 10 it counts frames or result steps; in
     * state 4 it is the index of the highlighted target, so callers assign it after calling
     * setState.
     */
    static int tickCounter = 0;
    /**
     * Targeting code taken from the selected skill's target or the selected item's mode.
     * buildTargetList reads 0, 1 and 7 as one unit on the actor's own side, 4 as one unit on the
     * other side, 5 as a pair on the other side, 3 as the living units of the actor's side, 6 as
     * the living units of the other side and 8 as every unit of both sides.
     */
    byte targetType;
    // Unit indexes at or above this value address the enemy side.
    static final byte ENEMY_BASE = 10;
    /**
     * Static sub-step counter for whatever the current state is doing: animateUnit, playItemUse,
     * tickStatus and the result routines each give its values their own meaning and reset it to 0
     * when handing over.
     */
    static int phase = 0;
    /**
     * Current battle state. setState keeps the prior value in previousState, so target selection
     * (state 4) knows whether it was opened from the command bar (2), the item list (7) or the
     * skill list (9), and cancel can return there.
     */
    byte state = 0;
    byte previousState = 0;
    /**
     * Outcome code written by updateResults: 1 after the victory sequence finishes, 0 or 2 on the
     * defeat path.
     */
    public static int resultType;
    public static short[] shortTable;
    /**
     * Gates the run command: when false, command slot 4 only shows a message and its icon is drawn
     * greyed. It also switches drawTargetStats to the three-segment enemy HP bar.
     */
    static boolean canEscape = true;
    /**
     * When true, a party wipe leads to the result state 10 instead of leaving the battle at once.
     */
    static boolean allowRetry = false;
    /**
     * When set, state 2 issues a basic attack on a random living enemy without waiting for input;
     * key 109 toggles it.
     */
    static boolean autoBattle;
    /**
     * Counts completed rounds: advanceTurn increments it once every living unit has acted, and
     * pickSkillSlot uses it to rotate enemy skills.
     */
    static int turnCount;
    /**
     * While true, updateState skips all state logic after animating units, and drawScene stops
     * after the background.
     */
    static boolean gameOver;
    /**
     * Set by the escape roll inside the element 7 animation; a success leaves the battle.
     */
    static boolean escaped = false;
    static byte pendingIndex = -1;
    protected static final byte ACT_NONE = -1;
    protected static final byte ACT_MOVE = 0;
    protected static final byte ACT_ATTACK = 1;
    protected static final byte ACT_SKILL = 2;
    protected static final byte ACT_ITEM = 3;
    protected static final byte ACT_GUARD = 4;
    protected static final byte ACT_DEFEND = 5;
    protected static final byte ACT_CHARGE = 6;
    protected static final byte ACT_WAIT = 7;
    protected static final byte ACT_HEAL = 8;
    protected static final byte ACT_CURSE = 9;
    protected static final byte ACT_RUN = 10;
    protected static final byte ACT_SUMMON = 11;
    protected static final byte ACT_FLEE = 12;
    /**
     * The ROW_Y_* values are stored into Hero.y and the ROW_X_* values into Hero.x. Throughout
     * this class Hero.y is passed as the horizontal screen coordinate and Hero.x as the vertical
     * one.
     */
    public static final short ROW_Y_A = 55;
    public static final short ROW_Y_B = 80;
    public static final short ROW_X_A = 110;
    public static final short ROW_X_B = 130;
    public static final short ROW_X_C = 160;
    /**
     * Units affected by currentAction. buildTargetList rebuilds it for each action, and
     * tryCounterAttack replaces it with the original attacker alone.
     */
    private Hero[] targets;
    /**
     * Set to true by endTurn once an actor's turn finishes.
     */
    boolean turnEnded;
    public static final byte FRAME_DELAY = 40;
    /**
     * Frame counter within the current action. applyHits compares it with the skill's hits
     * schedule and increments it once per call; it is reset to 0 when a new action, follow-up or
     * counter starts.
     */
    public int stepIndex;
    /**
     * Set once no follow-up or counter follows an action. While true, animateUnit walks phase
     * through the HP, MP and SP regeneration steps (10, 15, 20) and ends the turn at 30.
     */
    boolean pendingEnd;
    static final byte MAX_SPAN = 5;
    static final byte MIN_SPAN = 3;
    /**
     * This flag and counterActive are true while a follow-up strike or a counterattack is playing.
     * Each one blocks the other and a repeat of itself, so an exchange chains at most once.
     * counterActive also makes endTurn keep the countering unit's acted flag and sends
     * regeneration to targets[0].
     */
    boolean followUpActive;
    boolean counterActive;
    /**
     * Index into the target side's array for single and pair targeting; for pairs (type 5) the
     * values 0, 1 and 2 follow pairIndex's encoding. During a counter it holds the original
     * attacker's activeIndex-style code.
     */
    byte targetIndex;
    /**
     * Background image ids indexed by GameEngine.mapView.mapType.
     */
    public static final short[] backgroundImages = {0, 2, 4};
    /**
     * Per-age offsets for floating numbers and labels: row 0 shifts horizontally (all zero), and
     * row 1 rises by up to 12 pixels and then holds. The row length of 12 is also the lifetime in
     * frames used by drawFloatingText.
     */
    byte[][] floatOffsets = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, -3, -6, -8, -10, -11, -12, -12, -12, -12, -12, -12}};
    /**
     * Each element is an int[6] of value, display type, x, y, age and depth. addFloatingText adds
     * entries, and drawFloatingText removes them once their age runs past floatOffsets.
     */
    Vector floatTexts = new Vector();
    /**
     * Command bar slot from 0 to 5: attack, skill, item, shop, run, and a slot that depends on
     * event flag 106. It is clamped at both ends, not wrapped.
     */
    public static int menuCursor;
    /**
     * Ranges from 0 to playerUnits.length - 1 for heroes; ENEMY_BASE + i means enemyUnits[i].
     */
    byte activeIndex = 0;
    /**
     * Experience multiplier: handleRewards sets it to 2 when ProgressStore.isLocked(1) is false,
     * otherwise 1.
     */
    byte rewardMode = 1;
    /**
     * Gold multiplier applied in handleRewards.
     */
    byte rewardMultiplier = 1;
    /**
     * Paired with savedLevels: the party's levels are captured by snapshotLevels just before the
     * first level-up of a result sequence, so tallyLevelUps can count the levels gained. The array
     * has room for three heroes.
     */
    boolean levelsSaved;
    byte[] savedLevels = new byte[3];
    /**
     * Text for the result panel; null means the current result step has nothing to show, and the
     * next key press moves on.
     */
    String[] resultLines;
    /**
     * Incremented by drawResultMenu and capped at 3; handleKey resets it when a result step
     * advances.
     */
    int scrollFrame;
    /**
     * Battle-usable bag entries (byte[] starting with count and item id). itemIndexes holds, at
     * the same positions, each entry's index in GameEngine.bag, so applyItem can update the real
     * bag slot.
     */
    Vector itemEntries;
    Vector itemIndexes;
    /**
     * Script interpreter and command index registered by attachCallback and reported back by
     * detachCallback.
     */
    ScriptInterpreter callback;
    short callbackArg;

    /**
     * Stores the engine in the static field shared by all instances and takes FrameClock.instance
     * as the display helper.
     */
    public BattleScreen(GameEngine engine) {

        game = engine;
        display = FrameClock.instance;
    }

    /**
     * Drops the unit arrays and the current skill and item; loadUnits must run again before the
     * next update or render.
     */
    public void release() {
        playerUnits = null;
        enemyUnits = null;
        currentAction = null;
        currentItem = null;
    }


    /**
     * Sets up a new battle. Each heroIds value selects a GameEngine.heros entry. Each formation
     * row passes its first two bytes to Hero.setup, together with the name and type at the same
     * position in GameEngine.battlerNames and battlerTypes. It then places units, clears
     * per-action flags and resets auto-battle, escape, round count, step index and menu cursor
     * before flagging the engine as in battle.
     */
    public void loadUnits(byte[] heroIds, byte[][] formation) {

        playerUnits = new Hero[heroIds.length];

        for (int i = 0; i < heroIds.length; i++) {

            // Only ids 0 to 3 are copied; a larger id leaves that slot null.
            if (heroIds[i] <= 3) {

                playerUnits[i] = GameEngine.heros[heroIds[i]];

            }

        }

        enemyUnits = new Hero[formation.length];

        for (int i = 0; i < formation.length; i++) {

            enemyUnits[i] = new Hero(game);

            enemyUnits[i].setup(formation[i][0], formation[i][1], GameEngine.battlerNames[i], GameEngine.battlerTypes[i]);

        }


        game.showMapName = false;


        placeUnits();

        resetFlags();


        autoBattle = false;

        escaped = false;

        GameEngine.inBattle = true;

        turnCount = 0;

        stepIndex = 0;

        turnEnded = false;


        menuCursor = 0;


    }


    /**
     * Gives each side a fixed layout for one, two or three units and records it as the home
     * position that animations return to; other counts leave positions as they were. Example for
     * three heroes: horizontal positions screenW-80, screenW-55 and screenW-80, vertical 110, 130
     * and 160, so the middle hero stands 25 pixels out from the other two.
     */
    private void placeUnits() {

        switch (playerUnits.length) {

            case 1:
                playerUnits[0].y = MapView.screenW - 80;
                playerUnits[0].x = ROW_X_B;
                break;

            case 2:
                playerUnits[0].y = MapView.screenW - 80;
                playerUnits[0].x = ROW_X_A;
                playerUnits[1].y = MapView.screenW - 80;
                playerUnits[1].x = ROW_X_C;
                break;

            case 3:
                playerUnits[0].y = MapView.screenW - 80;
                playerUnits[0].x = ROW_X_A;
                playerUnits[1].y = MapView.screenW - 55;
                playerUnits[1].x = ROW_X_B;
                playerUnits[2].y = MapView.screenW - 80;
                playerUnits[2].x = ROW_X_C;
                break;

            default:
                break;
        }

        switch (enemyUnits.length) {

            case 1:
                enemyUnits[0].y = ROW_Y_B;
                enemyUnits[0].x = ROW_X_B;
                break;

            case 2:
                enemyUnits[0].y = ROW_Y_B;
                enemyUnits[0].x = ROW_X_A;
                enemyUnits[1].y = ROW_Y_B;
                enemyUnits[1].x = ROW_X_C;
                break;

            case 3:
                enemyUnits[0].y = ROW_Y_B;
                enemyUnits[0].x = ROW_X_A;
                enemyUnits[1].y = ROW_Y_A;
                enemyUnits[1].x = ROW_X_B;
                enemyUnits[2].y = ROW_Y_B;
                enemyUnits[2].x = ROW_X_C;
                break;

            default:
                break;
        }


        // Home positions are copied after the layout switch, so a returning unit goes back to its
        // layout slot; side flag, pose, damage bar and status are reset for the new battle.
        for (int i = 0; i < playerUnits.length; i++) {

            playerUnits[i].homeY = playerUnits[i].y;
            playerUnits[i].homeX = playerUnits[i].x;
            playerUnits[i].isEnemy = false;
            playerUnits[i].setPose((byte) 0);
            // Random starting frame, so the heroes' idle animations don't run in step.
            playerUnits[i].frame = GameEngine.randomBelow(7);
            playerUnits[i].damageBar = 0;
            playerUnits[i].acted = false;

            // Replaces the status table with a fresh 8x2 array of zeros.
            resetStatusArray(playerUnits[i]);

        }

        for (int i = 0; i < enemyUnits.length; i++) {

            enemyUnits[i].homeY = enemyUnits[i].y;
            enemyUnits[i].homeX = enemyUnits[i].x;
            enemyUnits[i].isEnemy = true;
            enemyUnits[i].setPose((byte) 0);
            enemyUnits[i].acted = false;

            resetStatusArray(enemyUnits[i]);

        }

        resetFlags();


    }


    /**
     * Clears the per-action results on every unit: critical flag, hit flag and per-hit damage
     * array. Called when a battle starts and by endTurn after each action.
     */
    private void resetFlags() {

        for (int i = 0; i < playerUnits.length; i++) {

            playerUnits[i].critical = false;
            playerUnits[i].hit = false;
            playerUnits[i].damages = null;

        }


        for (int i = 0; i < enemyUnits.length; i++) {

            enemyUnits[i].critical = false;
            enemyUnits[i].hit = false;
            enemyUnits[i].damages = null;

        }


    }


    /**
     * Also zeroes tickCounter, which doubles as the target cursor, so any cursor value has to be
     * assigned after this call.
     */
    public void setState(byte newState) {

        tickCounter = 0;
        previousState = state;
        state = newState;

    }


    /**
     * Looks up the skill in GameEngine.skillSet. Only the last assignment matters, so
     * currentAction ends up as the shared table entry, and targetType is taken from it.
     */
    void selectAction(int skillId) {

        currentAction = null;
        currentAction = new Skill(game);
        currentAction = GameEngine.skillSet[skillId];
        targetType = currentAction.target;

    }


    /**
     * Basic attack skill for a hero's job: 0, 15 or 10 for jobs 0, 2 and 3. Job 1 gets 5, or 10
     * once GameEngine.formChanged is set. Unknown jobs use 0.
     */
    private byte attackSkillOf(Hero unit) {
        switch (unit.job) {
            case 0:
                return 0;
            case 1:
                return (byte) (GameEngine.formChanged ? 10 : 5);
            case 2:
                return 15;
            case 3:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * Fills targets for the acting unit. Own side and other side are chosen by comparing
     * activeIndex with ENEMY_BASE. Single types read targetIndex, group types collect living units
     * in array order, and type 8 takes every unit of both sides, living or not. Other codes leave
     * targets null.
     */
    void buildTargetList(int targetType) {

        targets = null;

        switch (targetType) {
            case 1:
            case 7:
            // Types 0, 1 and 7 all take targetIndex on the actor's own side.
            case 0: {
                targets = new Hero[1];
                targets[0] = (activeIndex < ENEMY_BASE ? playerUnits[targetIndex] : enemyUnits[targetIndex]);
                break;
            }
            case 4: {
                targets = new Hero[1];
                targets[0] = (activeIndex < ENEMY_BASE ? enemyUnits[targetIndex] : playerUnits[targetIndex]);
                break;
            }
            // Every living unit on the other side. skipped counts the dead units passed so far, so
            // each output slot resumes after the last unit taken. Example: enemy HP 0, 5, 7 gives
            // two slots; slot 0 skips index 0 and takes 1, and slot 1 starts at 1+1 and takes 2.
            case 6: {
                targets = new Hero[countAlive(activeIndex < ENEMY_BASE ? enemyUnits : playerUnits)];
                byte skipped = 0;
                if (activeIndex < ENEMY_BASE) {
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped; j < enemyUnits.length; j++) {
                            if (enemyUnits[j].hp > 0) {
                                targets[i] = enemyUnits[j];
                                break;
                            } else {
                                skipped++;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped; j < playerUnits.length; j++) {
                            if (playerUnits[j].hp > 0) {
                                targets[i] = playerUnits[j];
                                break;
                            } else {
                                skipped++;
                            }
                        }
                    }
                }
                break;
            }
            // Two adjacent units on the other side. With one survivor, that unit is the only
            // target. With exactly two units and both alive, both are taken. Otherwise targetIndex
            // 0 or 1 selects units targetIndex and targetIndex+1, and 2 selects units 0 and 2,
            // matching pairIndex.
            case 5: {
                byte alive = countAlive(activeIndex < ENEMY_BASE ? enemyUnits : playerUnits);
                targets = new Hero[alive > 1 ? 2 : 1];
                if (alive == 1) {
                    // findAliveIndex(true, 0) searches enemyUnits from index 0, and the result is
                    // also stored in targetIndex.
                    targetIndex = findAliveIndex(true, 0);
                    targets[0] = (activeIndex < ENEMY_BASE ? enemyUnits[targetIndex] : playerUnits[targetIndex]);
                    break;
                } else if (alive == 2 && (activeIndex < ENEMY_BASE ? enemyUnits.length == 2 : playerUnits.length == 2)) {
                    targets[0] = (activeIndex < ENEMY_BASE ? enemyUnits[0] : playerUnits[0]);
                    targets[1] = (activeIndex < ENEMY_BASE ? enemyUnits[1] : playerUnits[1]);
                    break;
                }
                if (targetIndex == 0 || targetIndex == 1) {
                    targets[0] = (activeIndex < ENEMY_BASE ? enemyUnits[targetIndex] : playerUnits[targetIndex]);
                    targets[1] = (activeIndex < ENEMY_BASE ? enemyUnits[targetIndex + 1] : playerUnits[targetIndex + 1]);
                }
                if (targetIndex == 2) {
                    targets[0] = (activeIndex < ENEMY_BASE ? enemyUnits[0] : playerUnits[0]);
                    targets[1] = (activeIndex < ENEMY_BASE ? enemyUnits[2] : playerUnits[2]);
                }
                break;
            }
            // Every living unit on the actor's own side, using the same skip counting as type 6.
            case 3: {
                targets = new Hero[countAlive(activeIndex < ENEMY_BASE ? playerUnits : enemyUnits)];
                byte skipped = 0;
                if (activeIndex < ENEMY_BASE) {
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped; j < playerUnits.length; j++) {
                            if (playerUnits[j].hp > 0) {
                                targets[i] = playerUnits[j];
                                break;
                            } else {
                                skipped++;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped; j < enemyUnits.length; j++) {
                            if (enemyUnits[j].hp > 0) {
                                targets[i] = enemyUnits[j];
                                break;
                            } else {
                                skipped++;
                            }
                        }
                    }
                }
                break;
            }
            // Heroes first, then enemies, regardless of HP.
            case 8: {
                targets = new Hero[playerUnits.length + enemyUnits.length];
                for (int i = 0; i < playerUnits.length; i++) {
                    targets[i] = playerUnits[i];
                }
                for (int i = playerUnits.length; i < targets.length; i++) {
                    targets[i] = enemyUnits[i - playerUnits.length];
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Prepares each target for the action: allocates one damage slot per entry in
     * currentAction.hits, decides whether it is hit, and fills the damages. For kind 1, a living
     * target is missed when chanceRoll(5) succeeds unless its status slot 3 is active, and dead
     * targets are never hit. The attacker's critical flag is rerolled per target, so the last
     * target's roll is what applyHits uses. Other kinds hit any living target, and type 7 also
     * hits dead ones.
     */
    void initTargetStats(Hero attacker) {

        for (int i = 0; i < targets.length; i++) {

            targets[i].damages = new int[currentAction.hits.length];

            if (currentAction.kind != 1) {

                targets[i].hit = (targets[i].hp > 0 || targetType == 7);
                attacker.critical = false;

            } else {

                targets[i].hit = (!RenderUtil.chanceRoll(5) || targets[i].status[3][0] != 0) && targets[i].hp > 0;

                attacker.critical = RenderUtil.chanceRoll(attacker.critRate) && targets[i].hit;

            }

            computeDamage(attacker, targets[i], currentAction);

        }


    }


    /**
     * Computes one value per hit according to the skill kind. Kind 0 uses calcDamage with a floor
     * of 1, kinds 1 and 2 use calcSkillDamage with true, kind 3 uses calcSkillDamage with false,
     * kind 4 uses calcDamage unclamped (applyDelta later adds it to HP), and other kinds give 0.
     * Each hit of a multi-hit skill is computed separately.
     */
    private void computeDamage(Hero attacker, Hero target, Skill skill) {

        for (int i = 0; i < target.damages.length; i++) {

            switch (skill.kind) {

                case 0:
                    target.damages[i] = Math.max(GameEngine.calcDamage(attacker, target, skill), 1);
                    break;

                case 1:
                case 2:
                    target.damages[i] = GameEngine.calcSkillDamage(attacker, target, skill, true);
                    break;

                case 3:
                    target.damages[i] = GameEngine.calcSkillDamage(attacker, target, skill, false);
                    break;

                case 4:
                    target.damages[i] = GameEngine.calcDamage(attacker, target, skill);
                    break;

                default:
                    target.damages[i] = 0;
                    break;

            }

        }


    }


    /**
     * Calls setPose only when the pose changes, because the animation routines call this every
     * frame.
     */
    private void setUnitState(Hero unit, byte pose) {

        if (unit.pose != pose) {

            unit.setPose(pose);

        }


    }

    /**
     * Finishes the acting unit's turn: marks it as acted, returns to state 1 so the next actor is
     * picked, and clears step, phase, menu cursor and per-action flags. When a counterattack is
     * ending, the countering unit's acted flag is restored, so countering does not spend its own
     * turn; otherwise the unit's chain count is cleared. A message still below step 10 is pushed
     * to step 10.
     */
    private void endTurn(Hero unit) {

        // Captured before the flag is set, so the counter case can put it back.
        final boolean actedBefore = unit.acted;


        unit.acted = true;


        turnEnded = true;

        setState((byte) 1);

        stepIndex = 0;

        resetFlags();

        phase = 0;

        menuCursor = 0;

        if (!counterActive) {

            unit.chain = 0;

        } else {

            unit.acted = actedBefore;

        }


        counterActive = false;


        if (FrameClock.messageActive && FrameClock.messageStep < 10) {

            FrameClock.messageStep = 10;

        }


    }


    private void onHit(Hero unit, int amount) {


    }


    /**
     * True for the unit whose code equals activeIndex once the battle is past the intro; for codes
     * above ENEMY_BASE it always returns false.
     */
    boolean isSelected(int index) {

        if (state != 0 && activeIndex <= ENEMY_BASE) {


            if (activeIndex == index) {

                return true;

            } else {

                return false;

            }

        } else {

            return false;

        }


    }


    /**
     * True when no hero has HP above 0, including when the array is empty.
     */
    private boolean allPlayersDead() {

        for (int i = 0; i < playerUnits.length; i++) {

            if (playerUnits[i].hp > 0) {

                return false;

            }

        }


        return true;


    }


    /**
     * Same test for the enemy side.
     */
    private boolean allEnemiesDead() {

        for (int i = 0; i < enemyUnits.length; i++) {

            if (enemyUnits[i].hp > 0) {

                return false;

            }

        }


        return true;


    }


    /**
     * Reports whether the round is over: false while any living unit on either side has not acted,
     * with dead units ignored. Each true result also increments turnCount, so each call that
     * returns true counts one round.
     */
    private boolean advanceTurn() {


        for (int i = 0; i < playerUnits.length; i++) {

            if (!playerUnits[i].acted && (playerUnits[i].hp > 0)) {

                return false;

            }

        }


        for (int i = 0; i < enemyUnits.length; i++) {

            if (!enemyUnits[i].acted && (enemyUnits[i].hp > 0)) {

                return false;

            }

        }

        turnCount++;


        return true;


    }

    private void clearActed() {

        for (int i = 0; i < playerUnits.length; i++) {

            playerUnits[i].acted = false;

        }


        for (int i = 0; i < enemyUnits.length; i++) {

            enemyUnits[i].acted = false;

        }


    }


    /**
     * Chooses the living, not-yet-acted unit with the highest speed and returns its code. A unit
     * replaces the current best only when strictly faster, so ties go to the first one scanned,
     * and heroes are scanned before enemies. Example: heroes with speed 8 and 12 and an enemy with
     * 12 give hero 1. With no candidate it returns 0.
     */
    public byte pickNextUnit() {

        byte next = 0;
        int best = -1;


        for (int i = 0; i < playerUnits.length; i++) {

            if (!playerUnits[i].acted && (playerUnits[i].hp > 0)) {

                if (initiativeOf(playerUnits[i]) > best) {

                    best = initiativeOf(playerUnits[i]);

                    next = (byte) i;

                }

            }

        }


        for (int i = 0; i < enemyUnits.length; i++) {

            if (!enemyUnits[i].acted && (enemyUnits[i].hp > 0)) {

                if (initiativeOf(enemyUnits[i]) > best) {

                    best = initiativeOf(enemyUnits[i]);

                    next = (byte) (i + ENEMY_BASE);

                }

            }

        }

        // Resets the map view offset before the new actor starts.
        MapView.setOffset(0, 0);

        return next;

    }


    private int initiativeOf(Hero unit) {
        return unit.speed;
    }


    /**
     * Runs an enemy turn in one frame: choose a skill and target, build the target list, roll hits
     * and damage, then hand over to the animation state 6.
     */
    private void enemyAct() {

        byte enemy = (byte) (activeIndex - ENEMY_BASE);

        chooseSkill(enemyUnits[enemy]);

        buildTargetList(targetType);

        initTargetStats(enemyUnits[enemy]);

        phase = 0;

        setState((byte) 6);


    }


    /**
     * Picks a skill slot by the unit's AI pattern. When the slot exceeds the unit's skill list, it
     * falls back to slot 0 and prints the unit name and slot to the console.
     */
    private void chooseSkill(Hero unit) {

        byte slot = pickSkillSlot(unit.aiPattern, unit);


        if (slot > unit.skills.length - 1) {

            System.out.println(unit.name + " skillType: " + slot + "");

            slot = 0;

        }


        selectAction(unit.skills[slot]);

        targetIndex = nextTarget(targetType);


    }


    /**
     * Returns a skill slot for an AI pattern; patterns 1 to 4 are driven by turnCount. Pattern 1
     * uses slot 1 on rounds 1, 5, 9 and so on. Pattern 2 uses slot 1 when turnCount % 5 is 0 and
     * slot 2 when it is 4, and pattern 3 does the same with 0 and 3 modulo 6. Pattern 4 cycles
     * over 17 rounds: round 9 gives slot 1, round 12 slot 2 and round 16 slot 3. Other patterns
     * use slot 0.
     */
    byte pickSkillSlot(int pattern, Hero unit) {

        switch (pattern) {

            case 0:

                // Random slot from randomBelow(skills.length - 1).
                return (byte) GameEngine.randomBelow(unit.skills.length - 1);

            case 1:

                return (byte) ((turnCount % 4 == 1) ? 1 : 0);

            case 2:

                if (turnCount % 5 == 0) {

                    return 1;

                } else if (turnCount % 5 == 4) {

                    return 2;

                } else {

                    return 0;

                }

            case 3:

                if (turnCount % 6 == 0) {

                    return 1;

                } else if (turnCount % 6 == 3) {

                    return 2;

                } else {

                    return 0;

                }

            case 4:

                if (turnCount % 17 == 0 || turnCount % 17 == 9) {

                    return 1;

                } else if (turnCount % 17 == 4 || turnCount % 17 == 12) {

                    return 2;

                } else if (turnCount % 17 == 7 || turnCount % 17 == 16) {

                    return 3;

                } else {

                    return 0;

                }

        }


        return 0;

    }


    /**
     * Chooses targetIndex for an enemy actor. Type 1 draws random indexes until it lands on a
     * living unit of enemyUnits (the enemy's own side), and type 4 does the same on playerUnits,
     * so the loop only ends when that side has a living unit. Type 0 uses the actor's own index,
     * group types use 0, and other types leave 0.
     */
    private byte nextTarget(byte targetType) {

        byte target = 0;


        switch (targetType) {


            case 1:

                do {

                    target = (byte) GameEngine.randomBelow(enemyUnits.length - 1);

                } while (enemyUnits[target].hp <= 0);

                break;


            case 0:

                target = (byte) (activeIndex - ENEMY_BASE);

                break;


            case 3:

            case 6:

            case 8:

                target = 0;

                break;


            case 4:


                do {

                    target = (byte) GameEngine.randomBelow(playerUnits.length - 1);

                } while (playerUnits[target].hp <= 0);

                break;

        }


        return target;

    }


    /**
     * Number of units with HP above 0.
     */
    byte countAlive(Hero[] units) {

        byte alive = 0;


        for (int i = 0; i < units.length; i++) {

            if (units[i].hp > 0) {

                alive++;

            }

        }

        return alive;

    }


    private void animateUnit(Hero unit) {


        // Element 0 steps in front of the first target, with a different stop for job 1 heroes
        // after formChanged, and holds pose 5 while hits land.
        switch (currentAction.element) {

            case 0:

                if (phase == 0) {


                    // Against a target on the enemy side, the unit stops 50 pixels past it;
                    // against a hero, it stops 20 pixels short plus approachOffset. Example:
                    // sprite 2 attacking a hero at y 240 moves to 240 - 20 - 35 = 185.
                    unit.moveTo(targets[0].y + (targets[0].isEnemy ? 50 : -20 + approachOffset(unit.spriteId)), targets[0].x);

                    if (!unit.isEnemy && unit.job == 1 && GameEngine.formChanged) {

                        unit.moveTo(targets[0].y + 70, targets[0].x);

                    }


                    setUnitState(unit, (byte) 5);

                    // A missed kind-1 attack shows the target in pose 7.
                    if (currentAction.kind == 1 && !targets[0].hit) {

                        setUnitState(targets[0], (byte) 7);

                    }


                    applyHits(unit);

                    showMessage(currentAction.name);

                    break;

                }

                if (phase == 1) {


                    setUnitState(unit, (byte) 6);

                }


                break;


            case 1:

                if (phase == 0) {


                    // Element 1 stands 60 pixels from the first target; job 1 after formChanged,
                    // job 2 and several sprite ids are then given their own positions.
                    unit.moveTo(targets[0].y + (targets[0].isEnemy ? 60 : -60), targets[0].x);


                    if (GameEngine.formChanged && unit.job == 1) {

                        unit.moveTo(unit.y, 80);

                    }


                    if (unit.job == 2) {

                        unit.moveTo(targets[0].y, targets[0].x);

                    }


                    if (unit.isEnemy && unit.spriteId == 0) {

                        unit.moveTo(targets[0].y - 70, targets[0].x);

                    }


                    if (unit.spriteId == 5) {

                        unit.moveTo(targets[0].y - 100, targets[0].x);

                    }


                    if (unit.spriteId == 8 || unit.spriteId == 9 || unit.spriteId == 10 || unit.spriteId == 18) {

                        unit.moveTo(targets[0].y - 80, targets[0].x);

                    }


                    setUnitState(unit, (byte) 8);

                    applyHits(unit);

                    showMessage(currentAction.name);

                    break;

                }

                if (phase == 1) {


                    // Job 2 returns to pose 0 and skips ahead one phase.
                    setUnitState(unit, (unit.job == 2) ? (byte) 0 : (byte) 6);


                    if (unit.job == 2) {

                        phase++;

                    }

                }


                break;


            case 2:

                if (phase == 0) {

                    // Element 2 moves toward the middle of the screen (screenW / 2), with
                    // different positions for job 1 after formChanged and for job 2. Sprite ids 6
                    // and 16 approach the target instead.
                    unit.moveTo(MapView.screenW / 2, 130);


                    if (GameEngine.formChanged && unit.job == 1) {

                        unit.moveTo(MapView.screenW / 2, 50);

                    }


                    if (unit.job == 2) {

                        unit.moveTo(MapView.screenW / 2 + 20, 130);

                    }


                    if (unit.spriteId == 6 || unit.spriteId == 16) {

                        unit.moveTo(targets[0].y + (targets[0].isEnemy ? 70 : -20 + approachOffset(unit.spriteId)), targets[0].x);


                        if (unit.spriteId == 16) {

                            unit.moveTo(targets[0].y - 50, targets[0].x);

                        }

                    }


                    setUnitState(unit, (byte) 9);

                    applyHits(unit);

                    showMessage(currentAction.name);

                    break;

                }

                if (phase == 1) {


                    setUnitState(unit, (byte) 6);

                }

                break;


            case 3:

                // Element 3 splits the action: phase 0 approaches and shows the name, and phase 1
                // draws the skill effect on the targets and lands the hits.
                if (phase == 0) {

                    unit.moveTo(targets[0].y + (targets[0].isEnemy ? 70 : -20 + approachOffset(unit.spriteId)), targets[0].x);


                    if (unit.spriteId == 16) {

                        unit.moveTo(targets[0].y - 50, targets[0].x);

                    }


                    setUnitState(unit, (byte) 9);

                    showMessage(currentAction.name);

                } else if (phase == 1) {


                    if (currentAction.visible != 0) {

                        // The last argument tells drawSkills which side cast it: 1 for an enemy, 0
                        // for a hero.
                        game.drawSkills(currentAction.visible, targets, unit.isEnemy ? 1 : 0);

                    }


                    applyHits(unit);

                }

                if (phase == 2) {

                    setUnitState(unit, (byte) 6);

                }

                break;


            case 4:

                // Element 4 stays in place: phase 0 holds pose 12, and phase 1 plays the effect
                // and lands hits.
                if (phase == 0) {

                    setUnitState(unit, (byte) 12);

                    showMessage(currentAction.name);

                    break;

                }

                if (phase == 1) {

                    setUnitState(unit, (byte) 0);


                    if (currentAction.visible != 0) {

                        game.drawSkills(currentAction.visible, targets, unit.isEnemy ? 1 : 0);

                    }


                    applyHits(unit);

                    showMessage(currentAction.name);

                    break;

                }

                if (phase == 3) {

                }

                break;


            case 5:

            case 6:

                // Elements 5 and 6 cast from where the unit stands: element 5 draws its effect on
                // the targets, element 6 as a full-screen effect. Enemies keep their pose until
                // phase 3.
                if (phase == 0) {

                    setUnitState(unit, (byte) 12);

                    showMessage(currentAction.name);
                    break;

                }


                if (phase == 1) {

                    setUnitState(unit, (byte) 1);


                    if (currentAction.visible != 0) {

                        if (currentAction.element == 5) {

                            game.drawSkills(currentAction.visible, targets, unit.isEnemy ? 1 : 0);

                        } else {

                            game.drawScreenSkill(currentAction.visible, unit.isEnemy ? 1 : 0);

                        }

                    }


                    applyHits(unit);

                    showMessage(currentAction.name);
                    break;

                }


                if (phase >= 2) {

                    if (unit.isEnemy) {

                        if (phase == 3) {

                            setUnitState(unit, (byte) 0);

                        }

                        break;

                    }

                    setUnitState(unit, (byte) 0);

                }

                break;


            case 7:

                // Element 7 is the escape attempt. The roll happens once, on animation frame 1.
                // From frame 9 a success ends the battle through FrameClock state 14; a failure
                // shows a message and, once the animation finishes, puts the unit back home and
                // jumps to phase 3 so the normal ending runs.
                if (phase == 0) {

                    setUnitState(unit, (byte) 7);

                    showMessage(currentAction.name);

                    if (unit.frame == 1) {

                        escaped = RenderUtil.chanceRoll(unit.escapeRate);

                    }


                    if (unit.frame >= 9) {

                        if (escaped) {

                            unit.setPose((byte) 0);

                            onBattleEnd();

                            FrameClock.setState((byte) 14);

                            break;

                        }


                        if (unit.frame == 9) {

                            FrameClock.showMessage(new String[]{""});

                        }


                        if (unit.frame >= unit.frames.length - 1) {

                            unit.setPose((byte) 0);

                            unit.y = unit.homeY;

                            unit.x = unit.homeX;

                            phase = 3;

                        }

                    }

                }

                break;

            default:

                break;

        }


        // Common ending: phase 2 applies status effects, plus the skill's cure to targets[0],
        // once; after that phase climbs by one each frame.
        if (phase >= 2) {


            if (phase == 2) {

                applyStatusEffects(unit, targets);

                game.cureStatus(currentAction.cure, targets[0]);

            }


            phase++;

        }


        // At phase 8 a follow-up or counter can restart the action. Only when neither happens does
        // the turn move on to the regeneration steps, starting at phase 10.
        if (!pendingEnd) {

            if (phase >= 8) {

                if (!tryExtraAttack(unit)) {

                    if (!tryCounterAttack(unit, targets)) {

                        followUpActive = false;

                        pendingEnd = true;

                        phase = 10;

                    }

                }

            }

        }


        // Each regen helper either heals once and lets phase keep counting, or jumps straight to
        // its next step when there is nothing to restore. Example: with hpRegen 5 and maxHp 200,
        // phase 10 restores 10 HP, phases 11 to 14 pass, and phase 15 checks MP. During a counter
        // the regen goes to targets[0], the unit that started the exchange.
        if (pendingEnd) {

            if (phase == 10) {

                regenHp(counterActive ? targets[0] : unit, 15);

            }


            if (phase == 15) {

                regenMp(counterActive ? targets[0] : unit, 20);

            }


            if (phase == 20) {

                regenSp(counterActive ? targets[0] : unit, 30);

            }


            if (phase == 30) {

                pendingEnd = false;

                endTurn(unit);

            }

        }


    }


    /**
     * Extra gap, by sprite id, that keeps an attacker from overlapping the hero it steps up to;
     * animateUnit uses it only when the target is not on the enemy side. Unlisted ids use 0.
     */
    private byte approachOffset(byte spriteId) {

        int offset = 0;

        switch (spriteId) {

            case 0:

                offset = 0;
                break;


            case 2:

                offset = (-35);
                break;


            case 6:

                offset = (-40);
                break;


            case 15:
            case 10:

                offset = (-50);
                break;


            case 4:
            case 5:
            case 18:

                offset = (-30);
                break;


            case 8:
            case 9:
            case 16:
            case 7:
            case 13:

                offset = (-15);
                break;


            case 11:

                offset = (-20);
                break;


            case 1:
            case 3:
            case 12:
            case 17:
            case 14:

                offset = (-25);
                break;

            default:

                break;

        }


        return (byte) offset;

    }


    /**
     * Lands the hits scheduled in currentAction.hits, where each entry is the stepIndex at which
     * that hit takes effect. On that step every target takes its damage (for kind 4, the signed
     * change through applyDelta), and on the first hit only both sides gain SP. On the following
     * step the hit effect and the number are shown. stepIndex advances once per call.
     */
    private void applyHits(Hero attacker) {

        for (int hitIndex = 0; hitIndex < currentAction.hits.length; hitIndex++) {

            if (stepIndex == currentAction.hits[hitIndex]) {

                for (int t = 0; t < targets.length; t++) {


                    if (currentAction.kind == 4) {

                        // The last argument lets only the final hit trigger death handling.
                        applyDelta(targets[t], targets[t].damages[hitIndex], hitIndex == currentAction.hits.length - 1);

                    } else {

                        dealDamage(targets[t], targets[t].damages[hitIndex], attacker.critical, hitIndex == currentAction.hits.length - 1);


                        // Drain returns a percentage of each landed kind-1 hit to the attacker,
                        // capped at maxHp. Example: 40 damage with drainRate 25 heals 10.
                        if (targets[t].hit && currentAction.kind == 1 && attacker.drainRate != 0) {

                            final int drained = targets[t].damages[hitIndex] * attacker.drainRate / 100;

                            attacker.hp += drained;

                            attacker.hp = Math.min(attacker.hp, attacker.maxHp);


                            addFloatingText(Math.abs(drained), 5, attacker.y + 10, attacker.x, attacker.x);

                        }

                    }


                    if (hitIndex == 0) {

                        gainAttackRage(attacker, targets[t].hit);

                        gainDefendRage(targets[t]);

                    }

                }

            }


            if (stepIndex == currentAction.hits[hitIndex] + 1) {

                for (int t = 0; t < targets.length; t++) if (targets[t].hit) {


                    // Effects are skipped for kind 4 and for elements 1, 3, 5 and 6. Effect 30 is
                    // drawn in place; any other visible id is shown as effect 29, 30 pixels
                    // higher.
                    if (currentAction.kind != 4 && currentAction.visible != 0 && currentAction.element != 5 && currentAction.element != 6 && currentAction.element != 1 && currentAction.element != 3) {

                        EffectPlayer.addEffect(targets[t].y, targets[t].x - (currentAction.visible == 30 ? 0 : 30), currentAction.visible == 30 ? currentAction.visible : 29, targets[t].isEnemy ? 0 : 1, targets[t].x + 30 + 1);

                    }


                    // Number type 5 marks kind-4 changes without a status, 1 marks a critical
                    // kind-1 hit, and 0 marks everything else. Element 6 draws it at depth 160.
                    addFloatingText(Math.abs(targets[t].damages[hitIndex]), currentAction.kind == 4 && currentAction.status == null ? 5 : attacker.critical && currentAction.kind == 1 ? 1 : 0, targets[t].y, targets[t].x, currentAction.element != 6 ? targets[t].x : 160);

                }

            }

        }

        stepIndex++;

    }


    /**
     * A missed target gets the type-6 label (value 1, since zero values are dropped) and no
     * damage. A hit lowers HP, adds the HP actually lost to the red damage strip and flashes the
     * screen red on a critical kind-1 hit. Death only happens on the final hit, so earlier hits
     * may leave HP at or below 0 with the hurt pose.
     */
    private void dealDamage(Hero target, int amount, boolean critical, boolean lastHit) {

        if (!target.hit) {

            addFloatingText(1, 6, target.y, target.x, target.x);

            return;

        }

        target.hp -= amount;

        // min(hp + amount, amount) is the old HP when the hit overkills. Example: 15 HP left and
        // 40 damage adds 15 to the gauge, not 40.
        addGauge(target, Math.min(target.hp + amount, amount));


        if (critical && currentAction.kind == 1) {

            GameEngine.fillScreen(0xFF0000, 350);

        }


        if (target.hp <= 0 && lastHit) {

            // Death clamps HP to 0, wipes all status slots, knocks enemies aside by a random
            // offset and sets pose 4 once.
            target.hp = 0;

            target.status = new short[8][2];

            if (target.pose != 4) {

                if (target.isEnemy) {

                    target.moveTo(GameEngine.randomRange(10, 12), GameEngine.randomBelow(20) * (GameEngine.randomBelow(1) == 0 ? -1 : 1));

                }

                target.setPose((byte) 4);

            }

        } else {

            target.setPose((byte) 2);

        }


    }

    /**
     * A landed kind-1 hit gives the attacker 5 plus spBonus SP, capped at maxSp.
     */
    void gainAttackRage(Hero attacker, boolean hit) {

        if (currentAction.kind == 1 && hit) {

            attacker.sp += 5 + attacker.spBonus;

            attacker.sp = (short) Math.min(attacker.maxSp, attacker.sp);

        }


    }


    /**
     * A hit target gains 3 plus spBonus SP, unless the skill's element is 4.
     */
    void gainDefendRage(Hero target) {

        if (target.hit && currentAction.element != 4) {

            target.sp += 3 + target.spBonus;

            target.sp = (short) Math.min(target.maxSp, target.sp);

        }


    }


    /**
     * Adds a signed amount to HP for kind-4 skills: positive values heal up to maxHp, and negative
     * ones damage with the same final-hit death rule as dealDamage. The skill's cure runs on every
     * landed hit; missed targets are left alone.
     */
    private void applyDelta(Hero unit, int amount, boolean lastHit) {

        if (!unit.hit) {

            return;

        }


        unit.hp += amount;

        unit.hp = Math.min(unit.hp, unit.maxHp);

        game.cureStatus(currentAction.cure, unit);


        // Positive changes leave the pose unchanged.
        if (amount < 0) {

            if (unit.hp <= 0 && lastHit) {

                unit.hp = 0;

                unit.status = new short[8][2];

                if (unit.pose != 4) {

                    if (unit.isEnemy) {

                        unit.moveTo(GameEngine.randomRange(10, 12), GameEngine.randomBelow(20) * (GameEngine.randomBelow(1) == 0 ? -1 : 1));

                    }

                    unit.setPose((byte) 4);

                }

            } else {

                unit.setPose((byte) 2);

            }

        }


    }


    /**
     * Writes currentAction.status into each target that passes canApply. The skill's status array
     * is read as slot, chance, power and duration, and the target's status[slot] holds duration,
     * then power. For slot 2 the power is recomputed from the attacker as max((attack - defense /
     * 2) * (100 + attacker.status[4][1] + atkRate - physResist - status[5][1]) / 100, 1). Example:
     * attack 50, defense 20, no bonuses and physResist 10 gives 40 * 90 / 100 = 36.
     */
    private void applyStatusEffects(Hero attacker, Hero[] units) {

        for (int i = 0; i < units.length; i++) {

            if (canApply(units[i], currentAction)) {

                units[i].status[currentAction.status[0]][0] = currentAction.status[3];

                units[i].status[currentAction.status[0]][1] = currentAction.status[2];

                if (currentAction.status[0] == 2) {

                    int power = 100 + attacker.status[4][1] + attacker.atkRate;

                    int guard = units[i].physResist + units[i].status[5][1];

                    units[i].status[currentAction.status[0]][1] = (short) Math.max((attacker.attack - units[i].defense / 2) * (power - guard) / 100, 1);

                }

            }

        }


    }


    /**
     * A status lands only on a living target that was hit and whose slot is empty or holds power
     * no greater than the new power, and then only on a chance roll. Slot 2 subtracts poisonResist
     * and slot 3 subtracts stunResist from the chance; example: 60 with resist 20 rolls at 40.
     * Skills without a status never apply one.
     */
    private boolean canApply(Hero unit, Skill skill) {

        if (skill.status != null && unit.hit && (unit.status[currentAction.status[0]][0] == 0 || unit.status[currentAction.status[0]][1] <= currentAction.status[2]) && unit.hp > 0) {

            int chance = currentAction.status[1];

            switch (skill.status[0]) {

                case 2:

                    chance -= unit.poisonResist;

                    break;


                case 3:

                    chance -= unit.stunResist;

                    break;

                default:

                    break;

            }


            if (!RenderUtil.chanceRoll(chance)) {

                return false;

            }


            return true;

        }


        return false;

    }


    /**
     * Gives a kind-1 attacker a chance to strike again; the first target must still be alive and
     * hit and have no counterRate. The same targets are rerolled through initTargetStats, and the
     * animation restarts from phase 0, shown with label type 2. followUpActive keeps it to one
     * extra strike per action and rules out a counter afterward.
     */
    boolean tryExtraAttack(Hero attacker) {

        if (followUpActive || counterActive) {

            return false;

        }


        if (currentAction.kind != 1 || targets[0].hp <= 0 || !targets[0].hit) {

            return false;

        }


        if (attacker.followUpRate != 0 && RenderUtil.chanceRoll(attacker.followUpRate) && targets[0].counterRate <= 0) {

            followUpActive = true;

            initTargetStats(attacker);

            phase = 0;

            stepIndex = 0;

            addFloatingText(1, 2, attacker.y, attacker.x, attacker.x);

            return true;

        }


        return false;

    }

    /**
     * Lets the first defender answer a landed kind-1 attack with its basic attack on a counterRate
     * roll. The attacker's turn is ended first, then the state is switched back to 6 and
     * counterActive is set. That order matters: endTurn clears counterActive, and if the flag were
     * already set it would restore the attacker's acted flag.
     */
    boolean tryCounterAttack(Hero attacker, Hero[] defenders) {


        if (defenders != null && !followUpActive && !counterActive) {


            if (currentAction.kind != 1 || defenders[0].hp <= 0 || !defenders[0].hit) {

                return false;

            }


            if (defenders[0].counterRate != 0 && RenderUtil.chanceRoll(defenders[0].counterRate)) {

                endTurn(attacker);

                setState((byte) 6);

                counterActive = true;


                // Turns a hero attacker's enemy-array targetIndex into an activeIndex-style code,
                // so the swap below gives the defender a proper actor code. Example: a hero
                // hitting enemyUnits[1] makes the defender 11.
                if (activeIndex < ENEMY_BASE) {

                    targetIndex += ENEMY_BASE;

                }


                // The defender becomes the acting unit and the attacker its target.
                byte previousActive = activeIndex;

                activeIndex = targetIndex;

                targetIndex = previousActive;

                // Heroes counter with their job's basic attack, and enemies with their first
                // skill.
                selectAction(activeIndex < ENEMY_BASE ? attackSkillOf(playerUnits[activeIndex]) : enemyUnits[activeIndex - ENEMY_BASE].skills[0]);

                targets = new Hero[1];

                targets[0] = attacker;


                // Hit and damage are rolled with the defender as attacker against the single new
                // target.
                initTargetStats(defenders[0]);

                phase = 0;

                stepIndex = 0;


                addFloatingText(1, 3, defenders[0].y, defenders[0].x, defenders[0].x);

                return true;

            }

        }


        return false;


    }


    /**
     * For a living unit with nonzero hpRegen, restores that percentage of maxHp (at least 1) and
     * shows it; otherwise it jumps phase to nextPhase. Because the heal leaves phase alone, the
     * caller's counter moves past this step on the next frame.
     */
    private void regenHp(Hero unit, int nextPhase) {

        byte regen = unit.hpRegen;

        if (unit.hp > 0 && regen != 0) {

            short amount = (short) Math.max(1, regen * unit.maxHp / 100);

            unit.hp += amount;

            unit.hp = Math.min(unit.hp, unit.maxHp);


            addFloatingText(Math.abs(amount), 5, unit.y + 10, unit.x, unit.x);

        } else {

            phase = nextPhase;

        }


    }

    /**
     * Same as regenHp for MP, using mpRegen percent of maxMp.
     */
    private void regenMp(Hero unit, int nextPhase) {

        if (unit.hp > 0 && unit.mpRegen != 0) {

            short amount = (short) Math.max(1, unit.mpRegen * unit.maxMp / 100);

            unit.mp += amount;

            unit.mp = (short) Math.min(unit.mp, unit.maxMp);


            addFloatingText(Math.abs(amount), 5, unit.y + 10, unit.x, unit.x);

        } else {

            phase = nextPhase;

        }


    }

    /**
     * SP regenerates by the flat spRegen value, not a percentage.
     */
    private void regenSp(Hero unit, int nextPhase) {

        if (unit.hp > 0 && unit.spRegen != 0) {

            short amount = unit.spRegen;

            unit.sp += amount;

            unit.sp = (short) Math.min(unit.sp, unit.maxSp);


            addFloatingText(Math.abs(amount), 5, unit.y + 10, unit.x, unit.x);

        } else {

            phase = nextPhase;

        }


    }


    /**
     * Auto-battle attack: the basic attack on a random living enemy, with hits rolled at once and
     * no menu or cost payment.
     */
    private void playerAttack() {

        selectAction(attackSkillOf(playerUnits[activeIndex]));

        targetIndex = randomAliveEnemy();


        buildTargetList(targetType);

        initTargetStats(playerUnits[activeIndex]);

        setState((byte) 6);

        phase = 0;


    }


    /**
     * Draws random indexes until it hits a living enemy, so at least one enemy must be alive for
     * the loop to end.
     */
    private byte randomAliveEnemy() {

        byte enemy;


        do {

            enemy = (byte) GameEngine.randomBelow(enemyUnits.length - 1);

        } while (enemyUnits[enemy].hp <= 0);


        return enemy;


    }


    /**
     * Plays an item use frame by frame in state 8, with phase rising once per call. Phase 0 sets
     * pose 12, phase 9 draws the item effect on every target, phase 14 applies the main effect,
     * phase 18 the second effect of kind-2 items, and from 26 the cure runs and endTurn is called.
     * Kinds with nothing to do at a step jump phase forward; for example, kind 0 heals at 14, and
     * at 18 the default jumps to 25, so the same call reaches 26 and ends the turn.
     */
    private void playItemUse(Hero user) {


        if (phase == 0) {

            setUnitState(user, (byte) 12);

        }


        if (phase == 9) {

            setUnitState(user, (byte) 0);

            for (int i = 0; i < targets.length; i++) {

                EffectPlayer.addEffect(targets[i].y, targets[i].x, 26, 0, targets[i].x + 31);

            }


        }


        if (phase >= 14) {


            for (int i = 0; i < targets.length; i++) {


                if (phase == 14) {

                    switch (currentItem.kind) {

                        case 0: {

                            // Kind 0 restores HP through calcHeal, with the item's duration as
                            // third argument, capped at maxHp.
                            short amount = (short) game.calcHeal(currentItem.amount, targets[i].maxHp, currentItem.duration, targets[i].itemBonus);

                            addFloatingText(amount, 5, targets[i].y, targets[i].x, targets[i].x);

                            targets[i].hp += amount;

                            targets[i].hp = Math.min(targets[i].hp, targets[i].maxHp);

                            break;

                        }

                        case 1: {

                            short amount = (short) game.calcHeal(currentItem.amount, targets[i].maxMp, currentItem.duration, targets[i].itemBonus);

                            addFloatingText(amount, 5, targets[i].y, targets[i].x, targets[i].x);

                            targets[i].mp += amount;

                            targets[i].mp = (short) Math.min(targets[i].mp, targets[i].maxMp);

                            break;

                        }

                        case 2: {

                            // Kind 2 restores HP here and MP at phase 18.
                            short amount = (short) game.calcHeal(currentItem.amount, targets[i].maxHp, 0, targets[i].itemBonus);

                            addFloatingText(amount, 5, targets[i].y, targets[i].x, targets[i].x);

                            targets[i].hp += amount;

                            targets[i].hp = Math.min(targets[i].hp, targets[i].maxHp);

                            break;

                        }

                        case 4: {

                            short amount = (short) game.calcHeal(currentItem.amount, targets[i].maxHp, currentItem.duration, targets[i].itemBonus);

                            addFloatingText(amount, 5, targets[i].y, targets[i].x, targets[i].x);

                            // Kind 4 sets HP to the computed amount rather than adding to it.
                            targets[i].hp = amount;

                            targets[i].hp = Math.min(targets[i].hp, targets[i].maxHp);

                            break;

                        }

                        default:

                            // Kinds without an HP or MP effect skip ahead; the increment at the
                            // end turns 17 into 18.
                            phase = 17;

                            break;

                    }

                }


                if (phase == 18) {

                    switch (currentItem.kind) {

                        case 2: {

                            // The second part of a kind-2 item uses the item's duration value as
                            // the MP amount.
                            short amount = (short) game.calcHeal(currentItem.duration, targets[i].maxMp, 0, targets[i].itemBonus);

                            addFloatingText(amount, 5, targets[i].y, targets[i].x, targets[i].x);

                            targets[i].mp += amount;

                            targets[i].mp = (short) Math.min(targets[i].mp, targets[i].maxMp);

                            break;

                        }

                        default:

                            phase = 25;

                            break;

                    }

                }


            }


        }


        // The item was already consumed by applyItem in handleKey before state 8 began, so only
        // the cure and the turn end remain here.
        if (++phase >= 26) {

            game.cureStatus(currentItem.subType, targets[0]);


            endTurn(user);


        }


    }


    /**
     * Runs the acting unit's status at the start of its turn (state 5). Phases 0 to 14 handle slot
     * 2, with a message each frame and damage at phase 4. Phases 15 to 21 handle slot 3, showing a
     * message while it lasts. At 22 an active slot 3 costs the whole turn; otherwise the counters
     * in slots 4 to 6 tick down, and control passes to state 3 for enemies or 2 for heroes. A unit
     * with neither slot 2 nor slot 3 active passes straight through in one frame.
     */
    private void tickStatus(Hero unit) {

        if (phase < 15) {


            if (unit.status[2][0] == 0) {

                phase = 15;

            } else {

                showMessage(unit.name + "");


                if (phase == 1) {


                }


                if (phase == 4) {

                    applyDot(unit);

                }

            }


        }


        if (phase >= 15) {


            if (unit.status[3][0] > 0) {

                showMessage(unit.name + "");

            } else {

                phase = 22;

            }


        }


        if (phase >= 22) {


            if (unit.status[3][0] > 0) {

                unit.status[3][0]--;

                resetStatus(unit);

                // A unit with slot 3 active loses this turn after its counter is decremented.
                endTurn(unit);


                return;

            }


            if (unit.status[4][0] > 0) {

                unit.status[4][0]--;

            }


            if (unit.status[5][0] > 0) {

                unit.status[5][0]--;

            }


            if (unit.status[6][0] > 0) {

                unit.status[6][0]--;

            }


            resetStatus(unit);

            setState(unit.isEnemy ? (byte) 3 : (byte) 2);

            phase = 0;

        }


        phase++;

    }


    /**
     * Deals slot-2 damage of power * (4 - remaining) * 80 / 100 / 4, so it grows as the duration
     * runs down. Example: power 40 gives 8 with 3 turns left and 24 with 1 left. The duration
     * drops by one each time, and reaching 0 HP sets the death pose and ends the unit's turn.
     */
    private void applyDot(Hero unit) {

        final short damage = (short) (unit.status[2][1] * (4 - unit.status[2][0]) * 80 / 100 / 4);

        unit.hp -= damage;


        addFloatingText(damage, 0, unit.y, unit.x, unit.x);

        setUnitState(unit, (byte) 2);

        unit.status[2][0]--;

        if (unit.hp <= 0) {


            unit.moveTo(GameEngine.randomRange(10, 12), GameEngine.randomBelow(20) * (GameEngine.randomBelow(1) == 0 ? -1 : 1));

            setUnitState(unit, (byte) 4);

            unit.hp = 0;


            endTurn(unit);

        } else {

            setUnitState(unit, (byte) 2);

        }


    }

    /**
     * Clears the power value of every status slot whose duration has reached 0, so an expired
     * effect leaves no power behind for canApply to compare against.
     */
    void resetStatus(Hero unit) {

        for (int i = 0; i < unit.status.length; i++) {


            if (unit.status[i][0] == 0) {

                unit.status[i] = new short[2];

            }

        }


    }


    /**
     * Per-frame update. All units animate first, so sprites keep moving while gameOver or a script
     * wait pauses the battle logic. State 0 waits 10 frames. State 1 checks for the end of battle,
     * starts a new round when advanceTurn reports one, and sends the next actor to its status
     * step. States 6, 5, 3 and 8 run their handlers, and state 2 waits for input unless
     * auto-battle is on.
     */
    public void updateState() {

        game.updateShakeOffset();

        for (int i = 0; i < playerUnits.length; i++) {

            playerUnits[i].update();

        }


        for (int i = 0; i < enemyUnits.length; i++) {

            enemyUnits[i].update();

        }


        if (gameOver || ScriptInterpreter.pendingWait) {

            return;

        }


        switch (state) {

            case 0:

                if (++tickCounter >= 10) {

                    setState((byte) 1);

                }


                break;


            case 2:

                if (autoBattle) {

                    playerAttack();

                }


                break;


            case 1:

                if (allPlayersDead() || allEnemiesDead()) {


                    // A party wipe without allowRetry either calls purchases.startPurchase(5) when
                    // event flag 106 is 1 or leaves through FrameClock state 14; every other
                    // ending goes to the result state 10.
                    if (allPlayersDead() && !allowRetry) {

                        if (ScriptLoader.events[106] == 1) {


                            FrameClock.instance.purchases.startPurchase(5);

                        } else {

                            FrameClock.setState((byte) 14);

                        }

                    } else {

                        setState((byte) 10);

                        phase = 0;

                    }


                    phase = 0;

                    break;

                }


                // A finished round clears every acted flag before the next pick.
                if (advanceTurn()) {

                    clearActed();

                }


                activeIndex = pickNextUnit();

                setState((byte) 5);

                phase = 0;


                break;


            case 6:

                animateUnit(activeIndex < ENEMY_BASE ? playerUnits[activeIndex] : enemyUnits[activeIndex - ENEMY_BASE]);

                break;


            case 5:

                tickStatus(activeIndex < ENEMY_BASE ? playerUnits[activeIndex] : enemyUnits[activeIndex - ENEMY_BASE]);

                break;


            case 3:

                enemyAct();

                break;


            case 8:

                playItemUse(playerUnits[activeIndex]);

                break;

            default:

                break;

        }


    }


    /**
     * Draws the background for the map type, the animated scenery, the bottom panel image, the
     * blinking auto-battle label and the unit panels. mapType is set to 0 first, so
     * backgroundImages[0] and the cloud scenery are used.
     */
    private void drawScene() {


        GameEngine.mapView.mapType = 0;

        GameEngine.fillScreen(0, 10);

        RenderUtil.addImage(backgroundImages[GameEngine.mapView.mapType], MapView.scrollX, MapView.scrollY, 20, (byte) 0, 10);

        drawSceneryAnim();


        RenderUtil.addImage(13, MapView.scrollX, MapView.scrollY + MapView.screenHeight, 36, (byte) 0, 620);


        if (gameOver) {

            return;

        }


        // Visible on 3 frames out of every 6.
        if (autoBattle && FrameClock.frameCounter % 6 < 3) {

            RenderUtil.addOutlinedText((byte) 4, "", MapView.scrollX + 160, MapView.scrollY + 40, 33, 0, 0xFF0000, 9999);

        }


        drawUnits(MapView.scrollX, MapView.scrollY + MapView.screenHeight - 42);


    }


    private void drawSceneryAnim() {


        switch (GameEngine.mapView.mapType) {

            case 0:

                drawClouds(MapView.scrollX, MapView.scrollY, 10);

                break;

            case 1:

                drawTrees(MapView.scrollX, MapView.scrollY, 10);

                break;

            case 2:

                drawGround(MapView.scrollX, MapView.scrollY, 10);

                break;

            default:

                break;

        }


    }


    /**
     * Scenery is drawn on 2 frames out of every 4, so it flickers.
     */
    private void drawClouds(int x, int y, int zorder) {

        if (FrameClock.frameCounter % 4 < 2) {

            RenderUtil.addImageClipped(1, x + 18, y + 78, 0, 0, 46, 43, 20, (byte) 0, zorder);

            RenderUtil.addImageClipped(1, x + 278, y + 74, 46, 0, 40, 43, 20, (byte) 0, zorder);

            RenderUtil.addImageClipped(1, x + 195, y + 48, 0, 43, 51, 35, 20, (byte) 0, zorder);

            RenderUtil.addImageClipped(1, x + 64, y + 65, 51, 43, 30, 32, 20, (byte) 0, zorder);

        }

    }


    private void drawTrees(int x, int y, int zorder) {

        if (FrameClock.frameCounter % 4 < 2) {

            RenderUtil.addImage(3, x + 85, y + 0, 20, (byte) 0, zorder);

        }

    }


    private void drawGround(int x, int y, int zorder) {

        if (FrameClock.frameCounter % 4 < 2) {

            RenderUtil.addImageClipped(5, x + 18, y + 57, 0, 0, 26, 39, 20, (byte) 0, zorder);

        } else {

            RenderUtil.addImageClipped(5, x + 27, y + 68, 26, 11, 15, 28, 20, (byte) 0, zorder);

        }


        // The flame animates during the first 8 frames of every 32, cycling frames 0 to 3 at two
        // ticks each, and rests on frame 0 otherwise.
        byte flameFrame;

        if (FrameClock.frameCounter % 32 >= 8) {

            flameFrame = 0;

        } else {

            flameFrame = (byte) (FrameClock.frameCounter % 8 / 2);

        }


        RenderUtil.addImageClipped(6, x + 180, y + 80, flameFrame * 20, 0, 20, 32, 36, (byte) 0, zorder);


    }


    /**
     * Draws the hero panels along the bottom, 56 pixels apart, or the command bar in their place
     * while a command is awaited in state 2. Nothing is drawn in FrameClock state 21.
     */
    private void drawUnits(int x, int y) {


        if (FrameClock.currentState == 21) {

            return;

        }


        if (state == 2) {

            drawCommandBar(playerUnits[activeIndex], MapView.scrollX + 160 - 51, y);

        } else {

            final int left = 6 + FrameClock.centerX;

            final int top = 4;


            for (int i = 0; i < playerUnits.length; i++) {

                drawTypeIcon(x + left + 56 * i, y + top, playerUnits[i].job, 620);

                drawUnitPanel(x + left + 56 * i, y + top + 18, playerUnits[i], 620);

            }


        }


    }

    /**
     * Draws a job badge: a framed bar, then a 48x15 crop of the job's art whose source origin
     * comes from the two bytes chosen per job. Job 1 uses the job-3 art once formChanged is set;
     * unknown jobs draw only the frame.
     */
    private void drawTypeIcon(int x, int y, int type, int zorder) {

        display.drawRepeatedSprite(1, x, y, 50, 17, 0, 0xFB9819, zorder);


        if (GameEngine.formChanged && type == 1) {

            type = 3;

        }


        int imageId;
        byte[] size;


        switch (type) {

            case 0:

                imageId = 141;

                size = new byte[]{16, 35};

                break;

            case 1:

                imageId = 142;

                size = new byte[]{23, 35};

                break;

            case 2:

                imageId = 144;

                size = new byte[]{2, 29};

                break;

            case 3:

                imageId = 143;

                size = new byte[]{29, 37};

                break;

            default:

                System.out.println("");

                return;

        }


        RenderUtil.addImageClipped(imageId, x + 1, y + 1, size[0], size[1], 48, 15, 20, (byte) 0, zorder);


    }

    /**
     * Draws the three 50x5 frames for HP, MP and SP, then 48-pixel bars inside them. A nonzero
     * value shows at least 1 pixel; example: 5 MP of 300 computes 0 and is drawn as 1.
     */
    private void drawUnitPanel(int x, int y, Hero unit, int zorder) {


        RenderUtil.addFillRect((byte) 1, x, y, 50, 5, true, 20, 0x662215, zorder);

        RenderUtil.addFillRect((byte) 1, x + 1, y + 1, 48, 3, true, 20, 0x970810, zorder);

        RenderUtil.addFillRect((byte) 1, x, y + 6, 50, 5, true, 20, 0x662215, zorder);

        RenderUtil.addFillRect((byte) 1, x + 1, y + 1 + 6, 48, 3, true, 20, 0x17707F, zorder);

        RenderUtil.addFillRect((byte) 1, x, y + 12, 50, 5, true, 20, 0x662215, zorder);

        RenderUtil.addFillRect((byte) 1, x + 1, y + 1 + 12, 48, 3, true, 20, 0xAF790A, zorder);


        drawHpGauge(x + 1, y + 1, unit, 48, zorder);

        drawHpBar(x + 1, y + 1, unit, zorder);


        RenderUtil.addImageClipped(12, x + 1, y + 1 + 6, 0, 30, unit.mp == 0 ? 0 : Math.max(1, unit.mp * 48 / unit.maxMp), 3, 20, (byte) 0, zorder);

        RenderUtil.addImageClipped(12, x + 1, y + 1 + 12, 0, 33, unit.sp == 0 ? 0 : Math.max(1, unit.sp * 48 / unit.maxSp), 3, 20, (byte) 0, zorder);


    }

    /**
     * Lengthens the red damage strip by the lost HP in 48-pixel bar units, unless gaugeMode is 1.
     * Example: 50 damage on 200 maxHp adds 12.
     */
    void addGauge(Hero unit, int amount) {

        if (unit.gaugeMode == 1) {

            return;

        }


        unit.damageBar += amount * 48 / unit.maxHp;


    }

    /**
     * Draws the damage strip starting where the current HP bar ends and shrinks it by one pixel
     * every third frame, so recent damage fades out.
     */
    private void drawHpBar(int x, int y, Hero unit, int zorder) {

        RenderUtil.addFillRect((byte) 1, x + unit.hp * 48 / unit.maxHp, y, unit.damageBar, 3, true, 20, 0xFF0000, zorder);


        if (FrameClock.frameCounter % 3 == 0 && unit.damageBar > 0) {

            unit.damageBar--;

        }


    }


    /**
     * Draws each floating entry and ages it. Types 0 and 5 use the small digit font (5 with
     * palette 1), type 1 uses the larger critical digits, and types 2, 3 and 6 use one of three
     * 23-pixel label rows of image 11. Numbers are capped at 99999 and centered; example: 123 in
     * 16-pixel digits starts (48 + 2) / 2 = 25 pixels left of x.
     */
    private void drawFloatingText() {

        for (int i = 0; i < floatTexts.size(); i++) {

            int[] entry = (int[]) floatTexts.elementAt(i);


            switch (entry[1]) {

                case 0:
                case 5: {

                    int imageId = 16;
                    int digitWidth = 16;
                    int digitHeight = 21;

                    entry[0] = Math.min(99999, entry[0]);

                    byte digits = (byte) RenderUtil.digitCount(entry[0]);

                    RenderUtil.drawNumber(entry[0], imageId, entry[1] == 5 ? 1 : 0, entry[2] - (digitWidth * digits + (digits - 1)) / 2 + floatOffsets[0][entry[4]], entry[3] + floatOffsets[1][entry[4]], digitWidth, digitHeight, 1, 3, entry[5] + 32);

                    break;

                }

                case 1: {

                    int imageId = 17;
                    int digitWidth = 20;
                    int digitHeight = 27;

                    entry[0] = Math.min(99999, entry[0]);

                    byte digits = (byte) RenderUtil.digitCount(entry[0]);

                    RenderUtil.drawNumber(entry[0], imageId, 0, entry[2] - (digitWidth * digits + (digits - 1)) / 2 + floatOffsets[0][entry[4]], entry[3] + floatOffsets[1][entry[4]], digitWidth, digitHeight, 1, 3, entry[5] + 32);

                    break;

                }

                case 2: {

                    int imageId = 11;
                    int width = 44;

                    RenderUtil.addImageClipped(imageId, entry[2] - width / 2, entry[3] + floatOffsets[1][entry[4]], 0, 0, width, 23, 36, (byte) 0, entry[5] + 32);

                    break;

                }

                case 3: {

                    int imageId = 11;
                    int width = 44;

                    RenderUtil.addImageClipped(imageId, entry[2] - width / 2, entry[3] + floatOffsets[1][entry[4]], 0, 23, width, 23, 36, (byte) 0, entry[5] + 32);

                    break;

                }

                case 6: {

                    int imageId = 11;
                    int width = 44;

                    RenderUtil.addImageClipped(imageId, entry[2] - width / 2, entry[3] + floatOffsets[1][entry[4]], 0, 46, width, 23, 36, (byte) 0, entry[5] + 32);

                    break;

                }

                default:

                    break;

            }


            // Entries live for floatOffsets[0].length frames; the index steps back after a
            // removal, so the next entry isn't skipped.
            if (++entry[4] >= floatOffsets[0].length) {

                floatTexts.removeElementAt(i);

                i--;

            }

        }


    }

    /**
     * Queues a floating number or label. Zero values are dropped, which is why the label types are
     * passed 1.
     */
    private void addFloatingText(int value, int type, int x, int y, int zorder) {

        if (value == 0) {

            return;

        }


        floatTexts.addElement(new int[]{value, type, x, y, 0, zorder});


    }


    /**
     * Draws centered text near the top of the view, cycling through three colors every 10 frames;
     * nothing is drawn in FrameClock state 21.
     */
    public void showMessage(String text) {

        if (FrameClock.currentState == 21) {

            return;

        }


        final int[] colors = new int[]{0xFFFFFF, 0xFFF5A6, 0xFFC56B};

        int x = MapView.scrollX + FrameClock.SCREEN_WIDTH / 2;

        int y = MapView.scrollY + 17;


        RenderUtil.addText((byte) 4, text, x, y, 33, colors[FrameClock.frameCounter % 30 / 10], 9999);


    }


    private void showBattleStart() {

        if (gameOver) {

            return;

        }


        showMessage("\u6218\u6597\u5373\u5c06\u5f00\u59cb\uff01");


    }


    /**
     * Called while rendering state 2: with auto-battle on, this render path launches the attack;
     * otherwise it marks the active hero and shows its name.
     */
    private void showTurnInfo() {

        if (autoBattle) {

            playerAttack();

        } else {

            drawActiveMarker(playerUnits[activeIndex].y, playerUnits[activeIndex].x);

            showMessage(playerUnits[activeIndex].name + "");

        }


    }


    /**
     * Four-frame bobbing marker: frameCounter % 8 / 2 picks a frame, and the table entries are
     * negated into offsets, raising the marker 60 to 64 pixels.
     */
    public void drawActiveMarker(int x, int y) {

        int frameIndex = FrameClock.frameCounter % 8 / 2;

        byte[][] frames = {{0, 8, 60}, {0, 8, 62}, {0, 8, 64}, {0, 8, 62}};

        byte imageId = frames[frameIndex][0];

        byte offsetX = (byte) (frames[frameIndex][1] * -1);

        byte offsetY = (byte) (frames[frameIndex][2] * -1);

        RenderUtil.drawFrame((short) 10,
                new byte[][]{{0, 0, 0, 0, 0}},
                new byte[][]{{0, 0, 16, 16}}, x + offsetX, y + offsetY, imageId,
                false, 31);


    }


    /**
     * Six 17-pixel command icons. Slots 4 and 5 are redrawn from a source 34 pixels further right
     * when unavailable (no escape, or event flag 106 equal to 0). The cursor sits over menuCursor,
     * with the stats grid below and the hero art shown unless auto-battle is on.
     */
    private void drawCommandBar(Hero unit, int x, int y) {

        RenderUtil.addImageClipped(14, x, y - 8, 0, 0, 102, 17, 20, (byte) 0, 620);

        for (int i = 4; i < 6; i++) {

            RenderUtil.addImageClipped(14, x + i * 17, y - 8, 17 * i + (!canEscape && i == 4 || ScriptLoader.events[106] == 0 && i == 5 ? 34 : 0), 0, 17, 17, 20, (byte) 0, 620);

        }

        drawCursor(x + menuCursor * 17, y - 8, 620);

        drawStatsGrid(unit, x, y + 10, 620);


        if (!autoBattle) {

            drawTurnIcon(unit.job, MapView.scrollX, MapView.scrollY - 3, 620);

        }


    }

    /**
     * Shows HP, MP and SP as 94-pixel bars on rows 10 pixels apart, each with its current and
     * maximum value.
     */
    private void drawStatsGrid(Hero unit, int x, int y, int zorder) {

        for (int i = 0; i < 3; i++) {

            RenderUtil.addImageClipped(12, x, y + 10 * i, 0, i * 9, 102, 9, 20, (byte) 0, zorder);

            RenderUtil.addImageClipped(222, x + 51 - 3, y - 1 + 10 * i, 60, 0, 6, 7, 20, (byte) 0, zorder + 1);

        }


        drawHpGauge(x + 4, y + 3, unit, 94, zorder);


        RenderUtil.addImageClipped(12, x + 4, y + 3 + 10, 0, 30, unit.mp == 0 ? 0 : Math.max(1, unit.mp * 94 / unit.maxMp), 3, 20, (byte) 0, zorder);

        RenderUtil.addImageClipped(12, x + 4, y + 3 + 20, 0, 33, unit.sp == 0 ? 0 : Math.max(1, unit.sp * 94 / unit.maxSp), 3, 20, (byte) 0, zorder);


        RenderUtil.drawNumber(unit.hp, 222, 0, x + 43, y - 1 + 7, 6, 7, -1, 1, zorder);

        RenderUtil.drawNumber(unit.maxHp, 222, 0, x + 53, y - 1 + 7, 6, 7, -1, 3, zorder);


        RenderUtil.drawNumber(unit.mp, 222, 0, x + 43, y - 1 + 17, 6, 7, -1, 1, zorder);

        RenderUtil.drawNumber(unit.maxMp, 222, 0, x + 53, y - 1 + 17, 6, 7, -1, 3, zorder);


        RenderUtil.drawNumber(unit.sp, 222, 0, x + 43, y - 1 + 27, 6, 7, -1, 1, zorder);

        RenderUtil.drawNumber(unit.maxSp, 222, 0, x + 53, y - 1 + 27, 6, 7, -1, 3, zorder);


    }

    /**
     * Scales HP to barWidth with a minimum of 1 pixel while the unit is alive. Under a third of
     * maxHp, a plain fill replaces the bar image on every other pair of frames.
     */
    private void drawHpGauge(int x, int y, Hero unit, int barWidth, int zorder) {

        int width = unit.hp * barWidth / unit.maxHp;

        if (unit.hp > 0) {

            width = Math.max(1, width);

        }


        // Low health blinks.
        if (FrameClock.frameCounter % 4 >= 2 && unit.hp < unit.maxHp / 3) {

            RenderUtil.addFillRect((byte) 1, x, y, width, 3, true, 20, 0xFFB58F, zorder);

        } else {

            RenderUtil.addImageClipped(12, x, y, 0, 27, width, 2, 20, (byte) 0, zorder);

        }


    }

    /**
     * Large art for the job; job 1 shows the job-3 art once formChanged is set, and that art is
     * cropped rather than drawn whole.
     */
    private void drawTurnIcon(int type, int x, int y, int zorder) {

        if (GameEngine.formChanged && type == 1) {

            type = 3;

        }


        int offsetX;

        int imageId;

        if (type == 0) {

            offsetX = -16;

            imageId = 141;

        } else if (type == 1) {

            offsetX = -8;

            imageId = 142;

        } else if (type == 2) {

            offsetX = 0;

            imageId = 144;

        } else {

            offsetX = 0;

            imageId = 143;

        }


        if (type == 3) {

            RenderUtil.addImageClipped(imageId, x + offsetX, y + MapView.screenHeight, 9, 0, 70, 104, 36, (byte) 1, 620);

        } else {

            RenderUtil.addImage(imageId, x + offsetX, y + MapView.screenHeight, 36, type == 2 ? (byte) 0 : (byte) 1, 620);

        }


    }


    /**
     * Three-frame cursor animation with each frame held for 2 ticks; it stays on frame 0 while
     * game.battleUI.state is 4.
     */
    void drawCursor(int x, int y, int zorder) {

        final byte[] cursorFrames = new byte[]{0, 0, 1, 1, 2, 2};

        byte cursorFrame = cursorFrames[FrameClock.frameCounter % 6];


        if (game.battleUI.state == 4) {

            cursorFrame = 0;

        }


        RenderUtil.addImageClipped(15, x + 1, y + 1, cursorFrame * 15, 0, 15, 15, 20, (byte) 0, zorder);


    }


    /**
     * Draws the target choice during target selection, with tickCounter as the cursor. Hero slots
     * get a highlight box at the same 56-pixel spacing as the panels in drawUnits. For pair types
     * 2 and 5 the cursor follows pairIndex: 0 marks units 0 and 1, 1 marks 1 and 2, and 2 marks 0
     * and 2. When other than three units are alive, every living unit is marked.
     */
    private void drawTargetSelection(int x, int y, int targetType) {

        final int slotLeft = 6;

        final int barY = MapView.screenHeight - 42 - 2 + 4;


        drawActiveMarker(playerUnits[activeIndex].y, playerUnits[activeIndex].x);


        switch (targetType) {

            case 0:

                showMessage(playerUnits[activeIndex].name);

                drawTargetArrow(playerUnits[activeIndex].y - 30, playerUnits[activeIndex].x - 15, true);

                break;


            case 1:
            case 7:

                showMessage(playerUnits[tickCounter].name);

                drawTargetArrow(playerUnits[tickCounter].y - 30, playerUnits[tickCounter].x - 15, true);

                RenderUtil.addFillRect((byte) 1, x + (slotLeft + FrameClock.centerX) + 56 * tickCounter, y + barY, 50, 17, false, 20, 0x25FFFE, 620);

                break;


            case 2: {

                showMessage("");

                final int rowLeft = slotLeft + FrameClock.centerX;

                if (countAlive(activeIndex < ENEMY_BASE ? playerUnits : enemyUnits) != 3) {

                    for (int i = 0; i < playerUnits.length; i++) {

                        if (playerUnits[i].hp > 0) {

                            drawTargetArrow(playerUnits[i].y + 30, playerUnits[i].x - 15, false);

                            RenderUtil.addFillRect((byte) 1, x + rowLeft + 56 * i, y + barY, 50, 17, false, 20, 0x25FFFE, 620);

                        }

                    }

                    break;

                }

                if (tickCounter == 0 || tickCounter == 1) {

                    drawTargetArrow(playerUnits[tickCounter + 1].y - 30, playerUnits[tickCounter + 1].x - 15, true);

                    RenderUtil.addFillRect((byte) 1, x + rowLeft + 56 * (tickCounter + 1), y + barY, 50, 17, false, 20, 0x25FFFE, 620);

                    drawTargetArrow(playerUnits[tickCounter].y - 30, playerUnits[tickCounter].x - 15, true);

                    RenderUtil.addFillRect((byte) 1, x + rowLeft + 56 * tickCounter, y + barY, 50, 17, false, 20, 0x25FFFE, 620);

                }

                if (tickCounter == 2) {

                    drawTargetArrow(playerUnits[0].y - 30, playerUnits[0].x - 15, true);

                    RenderUtil.addFillRect((byte) 1, x + rowLeft, y + barY, 50, 17, false, 20, 0x25FFFE, 620);

                    drawTargetArrow(playerUnits[2].y - 30, playerUnits[2].x - 15, true);

                    RenderUtil.addFillRect((byte) 1, x + rowLeft + 112, y + barY, 50, 17, false, 20, 0x25FFFE, 620);

                }

                break;

            }


            case 3: {

                showMessage("");

                final int rowLeft = slotLeft + FrameClock.centerX;

                for (int i = 0; i < playerUnits.length; i++) {

                    if (playerUnits[i].hp > 0) {

                        drawTargetArrow(playerUnits[i].y - 30, playerUnits[i].x - 15, true);

                        RenderUtil.addFillRect((byte) 1, x + rowLeft + 56 * i, y + barY, 50, 17, false, 20, 0x25FFFE, 620);

                    }

                }

                break;

            }


            case 4:

                // A level above 99 is shown as "??".
                showMessage(enemyUnits[tickCounter].name + " " + (enemyUnits[tickCounter].level > 99 ? "??" : "" + enemyUnits[tickCounter].level) + "");

                drawTargetStats(enemyUnits[tickCounter]);

                drawTargetArrow(enemyUnits[tickCounter].y + 30, enemyUnits[tickCounter].x - 15, false);

                break;


            case 5:

                showMessage("");

                if (countAlive(activeIndex < ENEMY_BASE ? enemyUnits : playerUnits) != 3) {

                    for (int i = 0; i < enemyUnits.length; i++) {

                        if (enemyUnits[i].hp > 0) {

                            drawTargetStats(enemyUnits[i]);

                            drawTargetArrow(enemyUnits[i].y + 30, enemyUnits[i].x - 15, false);

                        }

                    }

                    break;

                }

                if (tickCounter == 0 || tickCounter == 1) {

                    drawTargetStats(enemyUnits[tickCounter + 1]);

                    drawTargetStats(enemyUnits[tickCounter]);

                    drawTargetArrow(enemyUnits[tickCounter + 1].y + 30, enemyUnits[tickCounter + 1].x - 15, false);

                    drawTargetArrow(enemyUnits[tickCounter].y + 30, enemyUnits[tickCounter].x - 15, false);

                }

                if (tickCounter == 2) {

                    drawTargetStats(enemyUnits[0]);

                    drawTargetStats(enemyUnits[2]);

                    drawTargetArrow(enemyUnits[0].y + 30, enemyUnits[0].x - 15, false);

                    drawTargetArrow(enemyUnits[2].y + 30, enemyUnits[2].x - 15, false);

                }

                break;


            case 6:

                showMessage("");

                for (int i = 0; i < enemyUnits.length; i++) {

                    if (enemyUnits[i].hp > 0) {

                        drawTargetStats(enemyUnits[i]);

                        drawTargetArrow(enemyUnits[i].y + 30, enemyUnits[i].x - 15, false);

                    }

                }

                break;


            case 8:

                showMessage("");

                for (int i = 0; i < enemyUnits.length; i++) {

                    if (enemyUnits[i].hp > 0) {

                        drawTargetArrow(enemyUnits[i].y + 30, enemyUnits[i].x - 15, false);

                    }

                }

                for (int i = 0; i < playerUnits.length; i++) {

                    if (playerUnits[i].hp > 0) {

                        drawTargetArrow(playerUnits[i].y - 30, playerUnits[i].x - 15, true);

                    }

                }

                break;

            default:

                break;

        }


    }


    /**
     * Shows name, HP bar and level above an enemy, shifted up or down by sprite id. With canEscape
     * the HP bar is a single 48-pixel bar; otherwise it is three stacked thirds drawn from
     * different rows of image 12. Example: 250 of 300 HP fills the middle row and draws (250 -
     * 200) * 48 / 100 = 24 pixels of the top row.
     */
    private void drawTargetStats(Hero unit) {


        int offset = unit.spriteId >= 11 && unit.spriteId <= 18 && unit.spriteId != 14 ? -20 : 0;

        if (unit.spriteId == 7 || unit.spriteId == 3 || unit.spriteId == 13) {

            offset = -10;

        }

        if (unit.spriteId == 5 || unit.spriteId == 1 || unit.spriteId == 10) {

            offset = 15;

        }


        int textX = unit.y + 5;

        int textY = unit.x - 60;


        RenderUtil.addOutlinedText((byte) 4, unit.name, textX, textY - FrameClock.fontHeight / 2 + offset, 33, 0, 0xFFFFFF, unit.x + 32);

        RenderUtil.addFillRect((byte) 1, unit.y - 23, unit.x - 59 + offset, 48, 3, true, 20, 0x970810, unit.x + 32);


        if (canEscape) {

            RenderUtil.addImageClipped(12, unit.y - 24, unit.x - 60 + offset, 0, 27, unit.hp == 0 ? 0 : Math.max(1, unit.hp * 48 / unit.maxHp), 4, 20, (byte) 0, unit.x + 32);

        } else {


            if (unit.hp < unit.maxHp / 3) {

                RenderUtil.addImageClipped(12, unit.y - 24, unit.x - 60 + offset, 0, 27, unit.hp <= 0 ? 0 : Math.max(1, unit.hp * 48 / (unit.maxHp / 3)), 3, 20, (byte) 0, unit.x + 32);

            }


            if (unit.hp >= unit.maxHp / 3 && unit.hp < unit.maxHp / 3 * 2) {

                RenderUtil.addImageClipped(12, unit.y - 24, unit.x - 60 + offset, 0, 27, 48, 3, 20, (byte) 0, unit.x + 32);

                RenderUtil.addImageClipped(12, unit.y - 24, unit.x - 60 + offset, 0, 33, (unit.hp - unit.maxHp / 3) * 48 / (unit.maxHp / 3 * 2 - unit.maxHp / 3), 3, 20, (byte) 0, unit.x + 32);

            }


            if (unit.hp >= unit.maxHp / 3 * 2) {

                RenderUtil.addImageClipped(12, unit.y - 24, unit.x - 60 + offset, 0, 33, 48, 3, 20, (byte) 0, unit.x + 32);

                RenderUtil.addImageClipped(12, unit.y - 24, unit.x - 60 + offset, 0, 36, (unit.hp - unit.maxHp / 3 * 2) * 48 / (unit.maxHp - unit.maxHp / 3 * 2), 3, 20, (byte) 0, unit.x + 32);

            }


        }


        RenderUtil.addImageClipped(222, unit.y - 2, unit.x - 48 + offset, 66, 0, 14, 7, 36, (byte) 0, unit.x + 32);

        RenderUtil.drawNumber(unit.level, 222, 0, unit.y + 12, unit.x - 48 + offset, 6, 7, 0, 3, unit.x + 32);


    }

    /**
     * The arrow bobs by 0, 1, 2, 1 pixels, and its depth follows the unit's vertical position so
     * it sorts with the sprites.
     */
    public void drawTargetArrow(int x, int y, boolean flipped) {

        final byte[] bounce = new byte[]{0, 1, 2, 1};

        RenderUtil.addImage(9, x - 12 + bounce[FrameClock.frameCounter % bounce.length], y + 6, 36, flipped ? (byte) 1 : (byte) 0, y + 30 + 16);


    }


    private void drawItemMenu(Hero unit, int x, int y, int zorder) {


        display.drawPartyScreen(x, y, 1, zorder);


    }


    /**
     * Shows up to three rows starting at selectedIndex - viewRow, so viewRow is the cursor's row
     * within the visible window. Prices are scaled by pricePercent; example: price 40 at 150 shows
     * 60.
     */
    public void drawItemList(int x, int y, int width, int rowHeight, int zorder) {


        if (itemEntries == null) {

            return;

        }


        final int first = display.selectedIndex - display.viewRow;

        final int end = Math.min(first + 3, itemEntries.size());


        for (int i = first; i < end; i++) {

            final byte[] entry = (byte[]) itemEntries.elementAt(i);

            byte count = entry[0];


            Item item = GameEngine.itemSet[entry[1]];

            short price = (short) (item.price * FrameClock.pricePercent / 100);


            display.drawSlot(x, y + (i - first) * rowHeight, width, item.name, price, count, i == display.selectedIndex, zorder);


        }


    }


    public void drawSelectedItem(int x, int y, int zorder) {


        if (itemEntries.isEmpty()) {

            return;

        }


        byte[] entry = (byte[]) itemEntries.elementAt(display.selectedIndex);

        display.loadItemLines(x, y, entry[0], entry[1], entry[2], zorder);

        display.colCount = 2;


    }


    private void drawSkillMenu(Hero unit, int x, int y, int zorder) {

        display.clearScreen();

        display.drawPairButtons(x, y + 2, zorder);

        display.drawIconButton(x + 6, y + 2, 4, zorder);

        display.drawFooterPanels(x, y + 35, zorder);

        drawSkillPanel(unit, x + 2, y + 37, zorder);

        display.drawSoftKeys(0, 1, false);

    }


    void drawSkillPanel(Hero unit, int x, int y, int zorder) {

        drawSkillList(unit, x, y, 4, 160, zorder);

        showSkillDescription(unit);

    }

    /**
     * Draws four 25-pixel row frames, highlights the row at viewRow, then draws the visible skill
     * names and a scroll bar sized to the whole list.
     */
    void drawSkillList(Hero unit, int x, int y, int maxRows, int panelWidth, int zorder) {

        for (int i = 0; i < maxRows; i++) {

            display.drawFramedBox(x, y + 25 * i, panelWidth, 22, zorder);

        }


        if (unit.skills != null) {

            display.drawButtonFrame(x, y + display.viewRow * 25, panelWidth, 24, zorder);

        }


        drawSkillRows(x, y, unit, panelWidth, display.viewRow, zorder);


        display.drawScrollBar(x + panelWidth + 3, y, display.selectedIndex, unit.skills == null ? 0 : unit.skills.length, 6, maxRows * 25 - 1, zorder);


    }

    private void drawSkillRows(int x, int y, Hero unit, int panelWidth, int selectedRow, int zorder) {

        if (unit.skills == null) {

            return;

        }


        final int first = display.selectedIndex - display.viewRow;

        final int end = Math.min(first + 4, unit.skills.length);


        for (int i = first; i < end; i++) {

            // Centers each name by assuming four characters of fontHeight width.
            int textX = x + 23 + (panelWidth - 23 - 4 * FrameClock.fontHeight) / 2;

            int textY = y + 2 + (20 - FrameClock.fontHeight) / 2 + 25 * (i - first);

            drawText(textX, textY, GameEngine.skillSet[unit.skills[i]].name, i - first == selectedRow, zorder);

        }


    }

    void drawText(int x, int y, String text, boolean selected, int zorder) {

        RenderUtil.addText((byte) 4, text, x, y, 20, selected ? 0xFFFFFF : 0x954B2F, zorder);


    }


    /**
     * Splits the selected skill's description into 8-character chunks for display.
     */
    private void showSkillDescription(Hero unit) {

        if (unit.skills == null) {

            return;

        }


        byte skillId = unit.skills[display.selectedIndex];

        display.labels = FrameClock.splitIntoChunks(GameEngine.skillDescription(GameEngine.skillSet[skillId]), 8);

        display.colCount = 2;

    }


    /**
     * Runs the result sequence in state 10, once per rendered frame. Defeat waits 10 frames, then
     * leaves through FrameClock state 14. Victory steps through tickCounter: 0 grants rewards, 1
     * to 49 each show one level-up, 51 shows talent points, and 52 sets resultType 1 and leaves.
     * handleKey advances tickCounter once the panel has slid in.
     */
    private void updateResults() {


        for (int i = 0; i < enemyUnits.length; i++) {

            resetStatusArray(enemyUnits[i]);

        }


        for (int i = 0; i < playerUnits.length; i++) {

            resetStatusArray(playerUnits[i]);

        }


        if (allPlayersDead()) {


            showMessage("");


            if (++tickCounter >= 10) {


                tickCounter = 0;


                if (isTeamWiped()) {

                    resultType = 0;

                } else {

                    resultType = 2;

                }


                onBattleEnd();


                FrameClock.setState((byte) 14);


            }

        } else {


            showMessage("");


            if (tickCounter == 0) {

                handleRewards();

            } else if (tickCounter >= 1 && tickCounter < 50) {

                levelUpPlayers();

            } else if (tickCounter == 51) {

                tallyLevelUps();

            }


        }


        if (tickCounter >= 52) {


            phase = 0;


            resultType = 1;


            onBattleEnd();

            FrameClock.setState((byte) 14);


        }


    }


    public void onBattleEnd() {


    }


    void resetStatusArray(Hero unit) {

        unit.status = new short[8][2];

    }


    boolean isTeamWiped() {

        for (int i = 0; i < playerUnits.length; i++) {

            if (playerUnits[i].hp > 0) {

                return false;

            }


        }


        return true;


    }


    /**
     * On the first frame (phase 0), adds gold times rewardMultiplier and gives enemy experience
     * times rewardMode to each living hero below Hero.maxLevel, then fills the summary lines;
     * later frames draw the panel.
     */
    private void handleRewards() {


        rewardMode = (byte) (!ProgressStore.isLocked(1) ? 2 : 1);


        if (phase == 0) {


            GameEngine.money += sumEnemyGold() * rewardMultiplier;


            for (int i = 0; i < playerUnits.length; i++) {

                if (playerUnits[i].hp > 0 && playerUnits[i].level < Hero.maxLevel) {

                    playerUnits[i].exp += sumEnemyExp() * rewardMode;

                }

            }


            resultLines = new String[]{"", "" + (sumEnemyExp() * rewardMode) + "", "" + (sumEnemyGold() * rewardMultiplier) + ""};


        } else {


            drawResultMenu();


        }


        phase++;


    }


    /**
     * Total enemy experience, or 0 when every hero is at Hero.maxLevel.
     */
    private int sumEnemyExp() {

        int maxedCount = 0;


        for (int i = 0; i < playerUnits.length; i++) {

            if (playerUnits[i].level == Hero.maxLevel) {

                maxedCount++;

            }

        }


        if (playerUnits.length == maxedCount) {

            return 0;

        }


        int total = 0;


        for (int i = 0; i < enemyUnits.length; i++) {

            total += enemyUnits[i].exp;

        }


        return total;

    }


    private int sumEnemyGold() {

        int total = 0;


        for (int i = 0; i < enemyUnits.length; i++) {

            total += enemyUnits[i].gold;

        }


        return total;

    }


    /**
     * Raises the first eligible hero by one level per step, subtracting nextExp and calling
     * applyLevel, so several levels take several key presses. When no hero is eligible, the step
     * ends the sequence: tickCounter jumps to 52, or to 51 when a level was gained, so talent
     * points get tallied.
     */
    private void levelUpPlayers() {

        if (phase == 0) {

            resultLines = null;


            for (int i = 0; i < playerUnits.length; i++) {


                if (playerUnits[i].exp >= playerUnits[i].nextExp && playerUnits[i].level < Hero.maxLevel) {


                    // Snapshots levels before the first change only.
                    snapshotLevels();


                    playerUnits[i].exp -= playerUnits[i].nextExp;


                    playerUnits[i].applyLevel(++playerUnits[i].level);


                    resultLines = new String[]{playerUnits[i].name + "" + playerUnits[i].level + ""};


                    if (playerUnits[i].level == Hero.maxLevel) {

                        resultLines = new String[]{playerUnits[i].name + "" + playerUnits[i].level + ""};

                    }


                    break;

                }


            }


        } else {


            if (resultLines == null) {


                tickCounter = 52;


                if (levelsSaved) {

                    tickCounter = 51;

                }


                phase = 0;


                return;


            }


            drawResultMenu();


        }


        phase++;


    }


    /**
     * Saves every hero's level once per result sequence; tallyLevelUps clears the flag.
     */
    void snapshotLevels() {

        if (!levelsSaved) {


            levelsSaved = true;


            for (int i = 0; i < playerUnits.length; i++) {

                savedLevels[i] = playerUnits[i].level;

            }


        }


    }


    /**
     * Awards one talent point for each even level passed since the snapshot. Example: a hero going
     * from 3 to 6 passes 4 and 6 and earns 2. With no points nothing is shown, and the next step
     * exits.
     */
    void tallyLevelUps() {

        int gained = 0;


        if (phase == 0) {

            resultLines = null;


            for (int i = 0; i < playerUnits.length; i++) {


                if (playerUnits[i].level != savedLevels[i]) {


                    for (int lvl = savedLevels[i] + 1; lvl <= playerUnits[i].level; lvl++) {

                        if (lvl % 2 == 0) {

                            gained++;

                        }

                    }


                }


            }


            if (gained > 0) {


                resultLines = new String[]{"" + gained + ""};


                GameEngine.talentPoints += gained;


            }


            levelsSaved = false;


        } else {


            if (resultLines == null) {


                tickCounter = 52;


                phase = 0;


                return;


            }


            drawResultMenu();


        }


        phase++;


    }


    /**
     * Draws the result panel, 168 pixels wide and 7 plus 20 pixels per line tall, centered;
     * example: three lines give height 67. It slides in from the right over phases 0 to 3, using a
     * half, a quarter and an eighth of the remaining width.
     */
    private void drawResultMenu() {

        if (resultLines == null) {

            return;

        }


        final int lineCount = resultLines.length;

        final int height = 7 + 20 * lineCount;


        final short left = (short) ((MapView.screenW - 168) / 2);

        final short top = (short) ((MapView.screenHeight - height) / 2);


        // Horizontal offsets that slide the panel in over the first frames.
        final int[] slide = new int[]{(MapView.screenW - left) / 2, (MapView.screenW - left) / 4, (MapView.screenW - left) / 8, 0};


        display.drawFrameBox((short) 211, display.spriteRects, MapView.scrollX + left + slide[Math.min(phase, 3)], MapView.scrollY + top, 168, height, 0xFFC56B, 9999, false);


        for (int i = 0; i < lineCount; i++) {

            RenderUtil.addText((byte) 4, resultLines[i], MapView.scrollX + left + 84 + slide[Math.min(phase, 3)], MapView.scrollY + top + 13 + i * 20, 33, 0, 9999);

        }


        if (++scrollFrame >= slide.length) {

            scrollFrame = slide.length - 1;

        }


    }

    /**
     * Draws the scene, floating text and units, except in the full-screen menu states 7, 9, 11 and
     * 12, then the overlay for the current state. Some battle logic runs here: showTurnInfo can
     * start an auto attack, and updateResults advances the result sequence.
     */
    public void renderBattle() {


        if (state != 7 && state != 9 && state != 11 && state != 12) {


            drawScene();

            drawFloatingText();


            for (int i = 0; i < enemyUnits.length; i++) {

                enemyUnits[i].draw();

            }


            for (int i = 0; i < playerUnits.length; i++) {

                playerUnits[i].draw();

            }


        }


        if (gameOver) {

            GameEngine.fillScreen(0, 1);

        }


        EffectPlayer.updateEffects();


        switch (state) {

            case 0:

                showBattleStart();

                break;


            case 2:

                showTurnInfo();

                break;


            case 4:

                // Target selection is drawn only when it was opened from the command bar, the item
                // list or the skill list.
                switch (previousState) {

                    case 2:
                    case 7:
                    case 9:

                        drawTargetSelection(MapView.scrollX, MapView.scrollY, targetType);

                        return;


                    default:

                        return;

                }


            case 7:

                drawItemMenu(playerUnits[activeIndex], MapView.scrollX + FrameClock.centerX, MapView.scrollY + FrameClock.centerY, 800);

                break;


            case 9:

                drawSkillMenu(playerUnits[activeIndex], MapView.scrollX + FrameClock.centerX, MapView.scrollY + FrameClock.centerY, 800);

                break;


            case 10:

                updateResults();

                break;


            case 11:

                display.drawShop(MapView.scrollX + FrameClock.centerX, MapView.scrollY + FrameClock.centerY, 0, 800);

                break;


            case 12:

                display.drawShop(MapView.scrollX + FrameClock.centerX, MapView.scrollY + FrameClock.centerY, 0, 800);

                display.buyItem(MapView.scrollX, MapView.scrollY, 810);

                break;

            default:

                break;

        }


    }


    /**
     * Initial cursor for target selection. Own-side types start on the acting hero, single-enemy
     * and all-enemy types on the first living enemy, and pair types on the pairIndex code of the
     * first two living enemies. Example: with enemies 1 and 2 alive it returns 1.
     */
    private int findAliveOrZero() {

        switch (targetType) {

            case 0:
            case 1:
            case 7:
            case 3:
            case 8:

                return activeIndex;


            case 4:

                return findAliveIndex(true, 0);


            case 6:

                return findAliveIndex(true, 0);


            case 2:

                return pairIndex(findAliveIndex(true, 0), findAliveIndex(true, findAliveIndex(true, 0) + 1));


            case 5:

                return pairIndex(findAliveIndex(true, 0), findAliveIndex(true, findAliveIndex(true, 0) + 1));


        }


        return 0;

    }


    /**
     * Index of the first living unit at or after startIndex on the chosen side; if there is none,
     * the search restarts on enemyUnits from 0.
     */
    private byte findAliveIndex(boolean isEnemy, int startIndex) {

        if (isEnemy) {

            for (int i = startIndex; i < enemyUnits.length; i++) {

                if (enemyUnits[i].hp > 0) {

                    return (byte) i;

                }

            }


        } else {

            for (int i = startIndex; i < playerUnits.length; i++) {

                if (playerUnits[i].hp > 0) {

                    return (byte) i;

                }

            }


        }


        return findAliveIndex(true, 0);

    }


    /**
     * Encodes a pair of unit indexes as 0 for (0,1), 1 for (1,2), 2 for (0,2) and 3 for anything
     * else.
     */
    private byte pairIndex(byte first, byte second) {

        if (first == 0 && second == 1) {

            return 0;

        }


        if (first == 1 && second == 2) {

            return 1;

        }


        if (first == 0 && second == 2) {

            return 2;

        }


        return 3;


    }


    /**
     * Rebuilds the battle item list from GameEngine.bag, keeping items whose icon is 2 or 3 and
     * recording each one's bag position. An empty or null bag leaves both lists empty.
     */
    void buildItemList() {

        itemEntries = new Vector();

        itemIndexes = new Vector();

        if (GameEngine.bag == null || GameEngine.bag.isEmpty()) {

            System.out.println("");

            return;

        }


        for (int i = 0; i < GameEngine.bag.size(); i++) {

            final byte[] entry = (byte[]) GameEngine.bag.elementAt(i);

            if (GameEngine.itemSet[entry[1]].icon == 2 || GameEngine.itemSet[entry[1]].icon == 3) {

                itemEntries.addElement(entry);

                itemIndexes.addElement(new Integer(i));

            }

        }


    }


    /**
     * Checks whether the cursor may move to index during target selection: types 1 and 2 need a
     * living hero, 4 and 5 need a living enemy, 7 accepts any hero, and types 0, 3, 6 and 8 never
     * move.
     */
    private boolean canTargetPlayer(byte targetType, int index) {


        switch (targetType) {

            case 1:
            case 2:

                if (index >= 0 && index <= playerUnits.length - 1) {

                    return playerUnits[index].hp > 0;

                }


                return false;


            case 4:
            case 5:

                if (index >= 0 && index <= enemyUnits.length - 1) {

                    return enemyUnits[index].hp > 0;

                }


                return false;


            case 0:
            case 3:
            case 8:
            case 6:

                return false;


            case 7:

                return index >= 0 && index <= playerUnits.length - 1;

        }


        return false;

    }


    /**
     * Checks the confirmed target: types 1 and 4 need a living unit, type 7 needs a dead hero, and
     * group or self types always pass.
     */
    private boolean canCastOn(byte targetType, int index) {

        switch (targetType) {

            case 1:

                if (index >= 0 && index <= playerUnits.length - 1) {

                    return playerUnits[index].hp > 0;

                }


                return false;


            case 4:

                if (index >= 0 && index <= enemyUnits.length - 1) {

                    return enemyUnits[index].hp > 0;

                }


                return false;


            case 7:

                if (index >= 0 && index <= playerUnits.length - 1) {

                    return playerUnits[index].hp <= 0;

                }


                return false;


            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:

                return true;

        }


        return false;


    }


    /**
     * Lets the engine refuse the selected item for a single hero (type 1) or for the whole party
     * (type 3); other types always pass.
     */
    private boolean canUseItem(byte targetType, int index) {

        final byte[] entry = (byte[]) itemEntries.elementAt(display.selectedIndex);

        final Item item = GameEngine.itemSet[entry[1]];


        if (targetType == 1) {


            if (!game.canUseItem((byte) index, item)) {

                return false;

            }


        } else if (targetType == 3 && !game.canUseOnParty(item)) {

            return false;

        }


        return true;


    }


    /**
     * Consumes one of the selected item: a stack above 1 is reduced, and a single item's slot is
     * removed from the bag.
     */
    private void applyItem() {

        final byte[] entry = (byte[]) itemEntries.elementAt(display.selectedIndex);


        final short bagIndex = ((Integer) itemIndexes.elementAt(display.selectedIndex)).shortValue();


        if (entry[0] > 1) {

            game.reduceBagItem(1, (byte) 1, bagIndex);

        } else if (entry[0] == 1) {


            game.removeBagSlot(bagIndex, (byte) 1);


            onItemUsed();


        }


    }


    private void onItemUsed() {


    }


    /**
     * Points currentItem at the shared item table entry and takes targetType from its mode.
     */
    public void selectItem(byte itemId) {

        currentItem = null;

        currentItem = new Item(game);

        currentItem = GameEngine.itemSet[itemId];


        targetType = currentItem.mode;

    }


    /**
     * Applies a percentage discount with a floor of 1; 0 percent returns the value unchanged.
     * Example: cost 30 at 20 gives 24, and cost 1 at 50 gives 1.
     */
    private short reducedCost(int value, int percent) {

        if (percent == 0) {

            return (short) value;

        }


        return (short) Math.max(1, value * (100 - percent) / 100);


    }


    /**
     * Routes a key code by state: -6, -5 and 103 confirm, -7 (and -11 where handled) cancel, and
     * the other codes move cursors or change amounts. Key 109 first turns auto-battle off in every
     * state; in state 2 it is then toggled, so there it always ends up on.
     */
    public void handleKey(int key) {

        if (key == 109) {

            autoBattle = false;

        }


        switch (state) {


            case 2:


                switch (key) {


                    case -7:

                        menuCursor = 0;

                        break;


                    case -6:
                    case -5:
                    case 103:


                        switch (menuCursor) {


                            case 0:

                                // Attack: the basic attack's visible value is set to 30, so
                                // applyHits draws effect 30 in place; then target selection opens
                                // with the cursor on a valid unit.
                                selectAction(attackSkillOf(playerUnits[activeIndex]));

                                currentAction.visible = 30;

                                setState((byte) 4);

                                tickCounter = findAliveOrZero();

                                break;


                            case 1:

                                display.selectedIndex = 0;

                                display.viewRow = 0;

                                display.bookMode = 0;

                                setState((byte) 9);

                                break;


                            case 2:

                                // Item menu at normal prices: the list is rebuilt and its size
                                // passed to the display, which the wrapping below relies on.
                                buildItemList();

                                display.cellCount = (short) itemEntries.size();

                                display.selectedIndex = 0;

                                display.viewRow = 0;

                                display.bookMode = 0;

                                FrameClock.pricePercent = 100;

                                setState((byte) 7);

                                break;


                            case 3:

                                // Shop with item ids 0 to 13 at 150 percent of price.
                                display.setItemStock(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13});

                                FrameClock.pricePercent = 150;

                                setState((byte) 11);

                                break;


                            case 4:

                                if (canEscape) {

                                    // Escape uses skill 63 and goes straight to the animation;
                                    // escaped is cleared, so the element 7 roll decides the
                                    // outcome.
                                    selectAction(63);

                                    setState((byte) 6);

                                    phase = 0;

                                    escaped = false;

                                    break;

                                }

                                FrameClock.showMessage(new String[]{""});

                                break;


                            case 5:

                                if (ScriptLoader.events[106] == 1) {

                                    FrameClock.instance.purchases.startPurchase(6);

                                    break;

                                }

                                FrameClock.showMessage(new String[]{"\u602a\u7269\u7b49\u7ea7\u8f83\u4f4e\uff0c\u65e0\u987b\u4f7f\u7528\uff01"});

                                break;

                            default:

                                break;

                        }


                        break;


                    case -4:
                    case 104:

                        menuCursor = (menuCursor == 5) ? 5 : menuCursor + 1;

                        break;


                    case -3:
                    case 102:

                        menuCursor = (menuCursor == 0) ? 0 : menuCursor - 1;

                        break;


                    case 109:

                        autoBattle = !autoBattle;

                        break;

                    default:

                        break;

                }


                break;


            case 4:


                switch (key) {


                    case -11:
                    case -7:

                        setState(previousState);

                        break;


                    case -6:
                    case -5:
                    case 103:


                        switch (previousState) {


                            case 2:
                            case 9:


                                // From the command bar or skill list, the confirmed target drives
                                // the hit rolls, and the skill cost is paid after the animation
                                // state is set.
                                if (canCastOn(targetType, tickCounter)) {

                                    targetIndex = (byte) tickCounter;

                                    buildTargetList(targetType);

                                    initTargetStats(playerUnits[activeIndex]);

                                    setState((byte) 6);

                                    phase = 0;

                                    game.payCost(playerUnits[activeIndex], currentAction);

                                    break;

                                }

                                FrameClock.showMessage(new String[]{""});

                                break;


                            case 7:


                                // From the item list the engine check comes first, and a refusal
                                // shows no message; the item is consumed before its animation
                                // (state 8) starts.
                                if (!canUseItem(targetType, tickCounter)) {

                                    return;

                                }


                                if (canCastOn(targetType, tickCounter)) {

                                    targetIndex = (byte) tickCounter;

                                    buildTargetList(targetType);

                                    phase = 0;

                                    applyItem();

                                    setState((byte) 8);

                                    break;

                                }

                                FrameClock.showMessage(new String[]{""});

                                break;

                            default:

                                break;

                        }


                        break;


                    case -2:
                    case 98:


                        // A move skips one unusable slot: if the next index fails, the one after
                        // is tried. Example: with hero 1 dead, moving down from 0 lands on 2.
                        if (canTargetPlayer(targetType, tickCounter + 1)) {

                            tickCounter++;

                            break;

                        }

                        if (canTargetPlayer(targetType, tickCounter + 2)) {

                            tickCounter += 2;

                        }


                        break;


                    case -1:
                    case 116:


                        if (canTargetPlayer(targetType, tickCounter - 1)) {

                            tickCounter--;

                            break;

                        }

                        if (canTargetPlayer(targetType, tickCounter - 2)) {

                            tickCounter -= 2;

                        }


                        break;

                    default:

                        break;

                }


                break;


            case 7:
            case 11:

                switch (key) {


                    case -11:
                    case -7:

                        if (state == 11) {

                            display.rewardTable = null;

                        }


                        setState((byte) 2);

                        break;


                    case -6:
                    case -5:
                    case 103:

                        if (display.cellCount == 0) {

                            return;

                        }


                        if (state == 7) {

                            selectItem(((byte[]) itemEntries.elementAt(display.selectedIndex))[1]);

                            setState((byte) 4);

                            break;

                        }


                        if (state == 11 && display.rewardTable[display.selectedIndex][0] != 0) {

                            display.quantity = 1;

                            setState((byte) 12);

                        }


                        break;


                    case -2:
                    case 98:

                        if (display.cellCount == 0) {

                            return;

                        }


                        // Wraps from the last entry to the first. viewRow stays within 0 to 2,
                        // matching the three rows drawItemList shows.
                        if (display.selectedIndex == display.cellCount - 1) {

                            display.selectedIndex = 0;

                            display.viewRow = 0;

                            break;

                        }


                        display.selectedIndex = (short) Math.min(display.cellCount - 1, display.selectedIndex + 1);

                        display.viewRow = (byte) Math.min(display.viewRow + 1, Math.min(display.cellCount - 1, 2));


                        break;


                    case -1:
                    case 116:

                        if (display.cellCount == 0) {

                            return;

                        }


                        // Wraps from the first entry to the last, with the window on its bottom
                        // row.
                        if (display.selectedIndex == 0) {

                            display.selectedIndex = (short) (display.cellCount - 1);

                            display.viewRow = (byte) Math.min(display.cellCount - 1, 2);

                            break;

                        }


                        display.selectedIndex = (short) ((display.selectedIndex == 0) ? 0 : display.selectedIndex - 1);

                        display.viewRow = (byte) Math.max(display.viewRow - 1, 0);


                        break;

                    default:

                        break;

                }


                break;


            case 9:


                switch (key) {


                    case -11:
                    case -7:

                        setState((byte) 2);

                        break;


                    case -6:
                    case -5:
                    case 103:

                        if (playerUnits[activeIndex].skills != null) {


                            Hero unit = playerUnits[activeIndex];


                            // When the skill can't be cast, the message reports the shortfall,
                            // checking SP before MP against costs reduced by rageReduce and
                            // mpReduce.
                            boolean castable = game.canCastSkill(unit, GameEngine.skillSet[unit.skills[display.selectedIndex]], true);


                            if (castable) {

                                selectAction(playerUnits[activeIndex].skills[display.selectedIndex]);

                                setState((byte) 4);

                                tickCounter = findAliveOrZero();

                            } else if (playerUnits[activeIndex].sp < reducedCost(GameEngine.skillSet[unit.skills[display.selectedIndex]].rageCost, playerUnits[activeIndex].rageReduce)) {

                                FrameClock.showMessage(new String[]{""});

                            } else if (playerUnits[activeIndex].mp < reducedCost(GameEngine.skillSet[unit.skills[display.selectedIndex]].mpCost, playerUnits[activeIndex].mpReduce)) {

                                FrameClock.showMessage(new String[]{""});

                            }


                        }


                        break;


                    case -2:
                    case 98:

                        if (playerUnits[activeIndex].skills != null) {

                            // Skill list moves clamp at both ends, and viewRow stays within 0 to 3
                            // for the four visible rows.
                            display.selectedIndex = (byte) Math.min(playerUnits[activeIndex].skills.length - 1, display.selectedIndex + 1);

                            display.viewRow = (byte) Math.min(display.viewRow + 1, Math.min(playerUnits[activeIndex].skills.length - 1, 3));

                        }


                        break;


                    case -1:
                    case 116:

                        if (playerUnits[activeIndex].skills != null) {

                            display.selectedIndex = (byte) (display.selectedIndex == 0 ? 0 : display.selectedIndex - 1);

                            display.viewRow = (byte) (display.viewRow == 0 ? 0 : display.viewRow - 1);

                        }


                        break;

                    default:

                        break;

                }


                break;


            case 10:


                // Result screens advance only after the panel has finished sliding in (phase 3 or
                // more).
                if (phase >= 3) {

                    tickCounter++;

                    phase = 0;

                    scrollFrame = 0;

                }


                break;


            case 12:


                switch (key) {


                    case -7:

                        setState((byte) 11);

                        break;


                    case -6:
                    case -5:
                    case 103:

                        display.actionPending = true;

                        break;


                    case -4:
                    case 104:

                        // Purchase quantity: one pair of keys steps by 1 and the other by 10, and
                        // the value is kept between 1 and 99.
                        display.quantity = (byte) Math.min(99, display.quantity + 1);

                        break;


                    case -3:
                    case 102:

                        display.quantity = (byte) Math.max(1, display.quantity - 1);

                        break;


                    case -2:
                    case 98:

                        display.quantity = (byte) Math.max(1, display.quantity - 10);

                        break;


                    case -1:
                    case 116:

                        display.quantity = (byte) Math.min(99, display.quantity + 10);

                        break;

                    default:

                        break;

                }


                break;

            default:

                break;

        }


    }


    /**
     * Registers the script command waiting on this battle; detachCallback must be called after
     * this.
     */
    public void attachCallback(ScriptInterpreter interpreter, short commandIndex) {

        this.callback = interpreter;

        this.callbackArg = commandIndex;

    }


    /**
     * Reports the stored command as complete to the interpreter and drops the reference.
     */
    public void detachCallback() {

        callback.completeCommand(callbackArg);

        callback = null;

    }


    /**
     * True when turnCount equals turn; both branches make the same comparison, so act does not
     * change the result.
     */
    public boolean sameTickAs(int turn, int act) {

        boolean active;

        if (act >= 10) {

            active = turnCount == turn;

        } else {

            active = turnCount == turn;

        }


        return active;

    }


}
