/*
 * Runs event scripts that move map actors, open dialogs and menus, and change shared game state.
 * Each instance turns an array of encoded command rows into a nested tree of Vectors. It waits for
 * a trigger parsed from its header, then moves the tree forward one step per call. Operands are
 * 16-bit codes whose top three bits select how the low 13 bits are read from the shared string,
 * int and short pools. Each leaf holds an index into the static labelTable. When a command
 * finishes, completeCommand follows that label path down the tree and marks the leaf and any
 * finished enclosing blocks done. Pools and labels are static, so the pools must be filled, and
 * header set, before loadCommands and finishParse; runPending or runCommands can run only after
 * both.
 */
import java.util.Vector;

public class ScriptInterpreter {

    static final byte FLAG_BYTE_0 = 0;
    static final byte FLAG_BYTE_1 = 1;
    static final byte FLAG_BYTE_2 = 2;
    static final byte FLAG_BYTE_3 = 3;
    static final byte FLAG_BYTE_9 = 9;
    /**
     * Block opcodes, matched against the first value of each data row while building the tree and
     * against node[2] while running it; each opening code pairs with its END code.
     */
    static final short OP_IF = (short) 255;
    static final short OP_END_IF = (short) 254;
    static final short OP_WHILE = (short) 253;
    static final short OP_END_WHILE = (short) 252;
    static final short OP_SEQUENCE = (short) 251;
    static final short OP_END_SEQUENCE = (short) 250;
    static final short OP_PARALLEL = (short) 239;
    static final short OP_END_PARALLEL = (short) 238;
    static final short OP_ELSE = (short) 237;
    static final short VALUE_0 = (short) 0;
    static final short VALUE_1 = (short) 1;
    static final short VALUE_2 = (short) 2;
    static final short VALUE_3 = (short) 3;
    static final short VALUE_4 = (short) 4;
    static final short VALUE_5 = (short) 5;
    static final short VALUE_6 = (short) 6;
    static final short VALUE_7 = (short) 7;
    /**
     * Shared operand pools indexed by the low 13 bits of an operand code; resetAll sets all three
     * to null.
     */
    static String[] stringPool;
    static int[]    intPool;
    static short[][] shortPool;
    /**
     * Values held in node[0] of each leaf: idle leaves may run, running ones wait for an external
     * completion, done ones are skipped.
     */
    static final byte STATE_IDLE = 0;
    static final byte STATE_RUNNING = 1;
    static final byte STATE_DONE = 2;
    /**
     * Label strings for every leaf built by any instance; a leaf keeps only its index here in
     * node[1], and the string is the path markDone walks.
     */
    static Vector labelTable = new Vector();
    /**
     * Stored as a decimal string in element 0 of each block Vector; markDone and runBlock parse it
     * back.
     */
    static final int BLOCK_PARALLEL = 0;
    static final int BLOCK_SEQUENTIAL = 1;
    /**
     * Root of the tree: element 0 block type, element 1 state ("0" running, "2" done), element 2
     * pointer to the current child, elements 3 onward the children.
     */
    private Vector commandList = new Vector();
    public String label;
    public int actorIndex;
    /**
     * Written only by CMD_9 from the first operand.
     */
    static int pauseTicks;
    /**
     * Operand codes read by finishParse: index 1 actor or event slot, index 2 trigger spec, index
     * 3 sprite flag.
     */
    short[] header;
    /**
     * Set by CMD_81; runPending then finishes and resets the script at the end of that pass.
     */
    boolean pendingJump = false;
    /**
     * Index into GameEngine.mapObjects of the actor frozen by a sprite trigger, or -1 when none is
     * held.
     */
    static byte pendingActor = -1;
    /**
     * Static snapshot of one actor's fields, filled by saveActor and written back by restoreActor.
     */
    static byte savedBehaviourMode = 0;
    static int savedFrameCounter = 0;
    static byte savedFrameIndex = 0;
    static byte savedAnimState;
    static byte savedNextAnimState;
    static int savedDirection;
    static int savedQueuedDirection;
    static int savedTurnDirection;
    static int savedFacing;
    public static final int NO_TARGET = -1;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ANY = 1;
    public static final int TYPE_SOLID = 2;
    public static final int TYPE_TRIGGER = 3;
    public static final int TYPE_AREA = 4;
    /**
     * Trigger kind set by parseTrigger: 0 area, 1 sprite, 2 immediate, 3 area probed ahead of the
     * hero, 4 expression, -1 never fires.
     */
    private int triggerType;
    /**
     * Map object indices that a sprite trigger tests, in order; the first visible match wins.
     */
    private int[] spriteIndices;
    /**
     * Area rectangle as four ints from the trigger spec, with the first value reduced by one.
     */
    private int[] areaBounds;
    private String expression;
    /**
     * True once checkTrigger fires; cleared when the tree finishes or by CMD_1 and CMD_81.
     */
    boolean triggered;
    /**
     * For area triggers, true until the hero has been seen outside the area once, so a script does
     * not fire on the spot where the hero already stands.
     */
    boolean firstAttempt = true;
    /**
     * For area triggers, true means entering the area also needs the action key; finishParse sets
     * it from header[3] after parseTrigger.
     */
    public boolean hasSprite;
    /**
     * CMD_n equals n; executeCommand switches on these against the opcode held in node[2].
     */
    static final short CMD_1 = (short) 1;
    static final short CMD_2 = (short) 2;
    static final short CMD_3 = (short) 3;
    static final short CMD_4 = (short) 4;
    static final short CMD_5 = (short) 5;
    static final short CMD_6 = (short) 6;
    static final short CMD_7 = (short) 7;
    static final short CMD_8 = (short) 8;
    static final short CMD_9 = (short) 9;
    static final short CMD_10 = (short) 10;
    static final short CMD_11 = (short) 11;
    static final short CMD_12 = (short) 12;
    static final short CMD_13 = (short) 13;
    static final short CMD_14 = (short) 14;
    static final short CMD_15 = (short) 15;
    static final short CMD_16 = (short) 16;
    static final short CMD_17 = (short) 17;
    static final short CMD_18 = (short) 18;
    static final short CMD_19 = (short) 19;
    static final short CMD_20 = (short) 20;
    static final short CMD_21 = (short) 21;
    static final short CMD_22 = (short) 22;
    static final short CMD_23 = (short) 23;
    static final short CMD_24 = (short) 24;
    static final short CMD_25 = (short) 25;
    static final short CMD_26 = (short) 26;
    static final short CMD_27 = (short) 27;
    static final short CMD_28 = (short) 28;
    static final short CMD_29 = (short) 29;
    static final short CMD_30 = (short) 30;
    static final short CMD_31 = (short) 31;
    static final short CMD_32 = (short) 32;
    static final short CMD_33 = (short) 33;
    static final short CMD_34 = (short) 34;
    static final short CMD_35 = (short) 35;
    static final short CMD_36 = (short) 36;
    static final short CMD_37 = (short) 37;
    static final short CMD_38 = (short) 38;
    static final short CMD_39 = (short) 39;
    static final short CMD_40 = (short) 40;
    static final short CMD_41 = (short) 41;
    static final short CMD_42 = (short) 42;
    static final short CMD_43 = (short) 43;
    static final short CMD_44 = (short) 44;
    static final short CMD_45 = (short) 45;
    static final short CMD_46 = (short) 46;
    static final short CMD_47 = (short) 47;
    static final short CMD_48 = (short) 48;
    static final short CMD_49 = (short) 49;
    static final short CMD_50 = (short) 50;
    static final short CMD_51 = (short) 51;
    static final short CMD_52 = (short) 52;
    static final short CMD_53 = (short) 53;
    static final short CMD_54 = (short) 54;
    static final short CMD_55 = (short) 55;
    static final short CMD_56 = (short) 56;
    static final short CMD_57 = (short) 57;
    static final short CMD_58 = (short) 58;
    static final short CMD_59 = (short) 59;
    static final short CMD_60 = (short) 60;
    static final short CMD_61 = (short) 61;
    static final short CMD_62 = (short) 62;
    static final short CMD_63 = (short) 63;
    static final short CMD_64 = (short) 64;
    static final short CMD_65 = (short) 65;
    static final short CMD_66 = (short) 66;
    static final short CMD_67 = (short) 67;
    static final short CMD_68 = (short) 68;
    static final short CMD_69 = (short) 69;
    static final short CMD_70 = (short) 70;
    static final short CMD_71 = (short) 71;
    static final short CMD_72 = (short) 72;
    static final short CMD_73 = (short) 73;
    static final short CMD_74 = (short) 74;
    static final short CMD_75 = (short) 75;
    static final short CMD_76 = (short) 76;
    static final short CMD_77 = (short) 77;
    static final short CMD_78 = (short) 78;
    static final short CMD_79 = (short) 79;
    static final short CMD_80 = (short) 80;
    static final short CMD_81 = (short) 81;
    static final short CMD_82 = (short) 82;
    static final short CMD_83 = (short) 83;
    static final short CMD_84 = (short) 84;
    static final short CMD_85 = (short) 85;
    static final short CMD_86 = (short) 86;
    static final short CMD_87 = (short) 87;
    static final short CMD_88 = (short) 88;
    static final short CMD_89 = (short) 89;
    static final short CMD_90 = (short) 90;
    static final short CMD_91 = (short) 91;
    static final short CMD_92 = (short) 92;
    static final short CMD_93 = (short) 93;
    static final short CMD_94 = (short) 94;
    static final short CMD_95 = (short) 95;
    static final short CMD_96 = (short) 96;
    static final short ALT_3 = (short) 3;
    static final short ALT_4 = (short) 4;
    static final short ALT_5 = (short) 5;
    static final short ALT_6 = (short) 6;
    static final short ALT_7 = (short) 7;
    static final short ALT_8 = (short) 8;
    /**
     * Hero script state, position and direction saved by CMD_75 and replayed by CMD_76.
     */
    static int savedScript;
    static int savedPosX;
    static int savedPosY;
    static int savedDir;
    /**
     * Transfer request recorded by setPending (CMD_2, CMD_76) and handed to GameEngine by
     * applyPendingArea when CMD_1 or CMD_81 runs.
     */
    static int pendingScript;
    static int pendingX;
    static int pendingY;
    static int pendingDir;
    static boolean hasPending;
    static boolean pendingFlip;
    /**
     * Set by markWaiting (CMD_22); CMD_1 clears it, and CMD_81 clears it and also releases the
     * battle UI.
     */
    static boolean pendingWait;
    /**
     * Output of stripParens, read by evaluateCondition right after the call; the static field is
     * why evaluateCondition is synchronized.
     */
    private static boolean negateFlag = false;
    /**
     * Output of stripCaretPrefix for evalArithmetic, kept apart from negateFlag so the two parsers
     * do not clobber each other.
     */
    private static boolean negateFlagHat = false;

    /**
     * Returns the code unchanged, so a row's opcode must be stored as the positive short, e.g. 255
     * for OP_IF; a stored -1 would not match.
     */
    int convertId(short id) {
        return id;
    }

    // 取低 8 位
    int unsignedValue(short v) {
        // For example, (short) -2 gives 254.
        return v & 0xFF;
    }

    /**
     * Resolves an operand code to an int by its kind: 0 parses the pooled string as a number or
     * variable name, 4 reads intPool, 5 returns the index itself and 6 its negation. Other kinds
     * give Integer.MAX_VALUE, the same marker parseIntOrVariable returns for unknown names.
     * Example: code 0xA00C has kind 5 and index 12, so it yields 12; as kind 6 (0xC00C) it would
     * yield -12.
     */
    static int intOf(short _arg) {
        int kind = kindOf(_arg);
        int idx  = argOf(_arg);
        switch (kind) {
            case 0:
                return parseIntOrVariable(stringPool[idx]);
            case 4:
                return intPool[idx];
            case 5:
                return idx;
            case 6:
                return -idx;
            default:
                return Integer.MAX_VALUE;
        }
    }

    /**
     * Kind 1 evaluates the pooled string as a condition and kind 7 is a literal where index 0
     * means true and any other index false; every other kind gives false.
     */
    static boolean boolOf(short _arg) {
        int kind = kindOf(_arg);
        int idx  = argOf(_arg);
        switch (kind) {
            case 1:
                return evaluateCondition(stringPool[idx]);
            case 7:
                return idx == 0;
            default:
                break;
        }
        return false;
    }

    /**
     * Index 8191 yields the literal text "null", which callers compare against (CMD_21,
     * parseTrigger), so it must not be read from the pool.
     */
    static String stringOf(short _arg) {
        // The kind bits are not checked: any other index reads the string pool and expands <int
        // ...> and <str ...> tags through evaluateTemplate.
        int idx = argOf(_arg);
        if (idx == 8191) {
            return "null";
        }
        return evaluateTemplate(stringPool[idx]);
    }

    /**
     * Returns the pooled array as stored, or null for index 8191; callers such as CMD_19, CMD_40
     * and CMD_82 read its elements directly.
     */
    static short[] shortArrayOf(short _arg) {
        int idx = argOf(_arg);
        if (idx == 8191) {
            return null;
        }
        return shortPool[idx];
    }

    /**
     * The shift is arithmetic, so a negative short sign-extends, but the mask keeps three bits:
     * (short) 0xA00C is -24564, and -24564 >> 13 is -3, whose low three bits give 5.
     */
    static int kindOf(short _arg) {
        return (_arg >> 13) & 7;
    }

    /**
     * Low 13 bits, range 0 to 8191; 8191 is kept as the null marker by stringOf and shortArrayOf.
     */
    static int argOf(short _arg) {
        return _arg & 8191;
    }

    /**
     * Clears the shared label table and pools. Labels stored in existing trees then point to
     * missing entries, so completeCommand on an old tree throws.
     */
    static void resetAll() {
        labelTable.removeAllElements();
        stringPool = null;
        intPool    = null;
        shortPool  = null;
    }

    public void loadCommands(short[][] data) {
        // Builds the whole script as one sequential block with an empty parent label, so top-level
        // labels are "|3", "|4" and so on, with no opening row because start is 0.
        this.commandList = buildCommandTree(data, 0, data.length, "", BLOCK_SEQUENTIAL);
    }

    public void finishParse() {
        for (int i = 0; i < this.header.length; i++) {
            short commandKind = this.header[i];
            int kind = kindOf(commandKind);
            int arg  = argOf(commandKind);
        }
        // header[1] picks this script's slot in ScriptLoader.events; a negative value means the
        // script has no slot and is never suspended by one.
        this.actorIndex = intOf(this.header[1]);
        parseTrigger(stringOf(this.header[2]));
        // Runs after parseTrigger, so this flag replaces the false that a sprite trigger sets
        // there.
        this.hasSprite = boolOf(this.header[3]);
        // Dropping the header makes a second finishParse call fail on header.length.
        this.header = null;
    }

    public void runPending() {
        // A nonzero event slot suspends the script entirely: no trigger check, no step.
        if (this.actorIndex >= 0 && ScriptLoader.events[this.actorIndex] != 0) {
            return;
        }
        // Triggers are only checked while idle; once triggered, later calls go straight to
        // stepping the tree.
        if (!this.triggered) {
            checkTrigger();
        }
        if (this.triggered) {
            runBlock(this.commandList);
            // Element 1 of the root becomes "2" only when markDone finishes the last top-level
            // child.
            if (parseInt((String) this.commandList.elementAt(1)) == 2) {
                restoreActor();
                this.triggered = false;
                // The tree is reset for the next run only while the slot is still zero; a script
                // that wrote a positive slot stays finished and is skipped afterwards.
                if (this.actorIndex < 0 || ScriptLoader.events[this.actorIndex] == 0) {
                    resetCommandTree(this.commandList);
                    // Re-enables trigger checks for all scripts, which checkTrigger refuses while
                    // ready is false.
                    ScriptLoader.ready = true;
                }
            }
        }
        // CMD_81 ends the run early: the tree is reset even though it did not reach its last row,
        // and the frozen actor is released.
        if (this.pendingJump) {
            if (this.actorIndex < 0 || ScriptLoader.events[this.actorIndex] == 0) {
                resetCommandTree(this.commandList);
            }
            ScriptLoader.ready = true;
            this.pendingJump = false;
            restoreActor();
        }
    }

    /**
     * Saves the actor's movement fields so restoreActor can put them back after the script runs.
     * The saved names do all match the source fields (savedDirection holds direction, and so on);
     * restoreActor writes each one back to the field it came from.
     */
    public static void saveActor(Sprite actor) {
        savedBehaviourMode = actor.behaviourMode;
        savedFrameCounter = actor.frameCounter;
        savedFrameIndex = actor.frameIndex;
        savedAnimState = actor.animState;
        savedNextAnimState = actor.nextAnimState;
        savedDirection = actor.direction;
        savedQueuedDirection = actor.queuedDirection;
        savedTurnDirection = actor.turnDirection;
        savedFacing = actor.facing;
        // prepareActor runs after the copy, so the snapshot holds the actor's state from before it
        // was frozen.
        prepareActor(actor);
    }

    /**
     * Stops an idle or moving actor and turns it to face the hero; actors in any other animation
     * only get behaviourMode cleared, so their direction is left alone.
     */
    public static void prepareActor(Sprite actor) {
        actor.behaviourMode = 0;
        // Example: if the hero's direction is 1, the actor's four direction fields become 1 ^ 2 =
        // 3.
        int faceDir = flipDir(GameEngine.mapObjects[GameEngine.heroShow].direction);
        if (actor.animState == Sprite.STATE_IDLE || actor.animState == Sprite.STATE_MOVING) {
            actor.animState = Sprite.STATE_IDLE;
            actor.nextAnimState = Sprite.STATE_IDLE;
            actor.frameIndex = 0;
            actor.frameCounter = 0;
            actor.turnDirection = faceDir;
            actor.facing = faceDir;
            actor.queuedDirection = faceDir;
            actor.direction = faceDir;
        }
    }

    /**
     * Flips bit 1 of the direction, pairing 0 with 2 and 1 with 3; 4 and above map to 6 and up.
     */
    static int flipDir(int dir) {
        return dir ^ 2;
    }

    /**
     * Puts back the state saved by saveActor, but the movement fields only when the actor's action
     * is still -1; an action set during the script is kept. pendingActor is static, so only one
     * frozen actor can be tracked at a time.
     */
    private void restoreActor() {
        if (pendingActor != -1) {
            Sprite actor = GameEngine.mapObjects[pendingActor];
            actor.behaviourMode = savedBehaviourMode;
            // The movement fields are restored only if the actor is in STATE_IDLE when the script
            // ends.
            if (actor.animState == Sprite.STATE_IDLE) {
                actor.animState = savedAnimState;
                actor.nextAnimState = savedNextAnimState;
                actor.frameCounter = savedFrameCounter;
                actor.frameIndex = savedFrameIndex;
                actor.direction = savedDirection;
                actor.queuedDirection = savedQueuedDirection;
                actor.turnDirection = savedTurnDirection;
                actor.facing = savedFacing;
            }
            pendingActor = -1;
        }
    }

    public void runCommands() {
        // Steps the tree without checking the trigger and without releasing the frozen actor or
        // setting ScriptLoader.ready; the caller decides when it runs.
        if (this.actorIndex >= 0 && ScriptLoader.events[this.actorIndex] != 0) {
            return;
        }
        runBlock(this.commandList);
        // Only the triggered flag is cleared on completion; the reset again depends on the slot
        // still being zero.
        if (parseInt((String) this.commandList.elementAt(1)) == 2) {
            this.triggered = false;
            if (this.actorIndex < 0 || ScriptLoader.events[this.actorIndex] == 0) {
                resetCommandTree(this.commandList);
            }
        }
    }

    private void parseTrigger(String spec) {
        // Uses the text after the first space, or the whole string if there is none, split on
        // commas; e.g. "t area,5,10,32,32" sets type 0 with bounds {4,10,32,32}.
        String type = spec.substring(spec.indexOf(' ') + 1, spec.length());
        String[] args = splitBy(type, ",");
        String triggerName = args[0];
        if (triggerName.equals("area")) {
            this.triggerType = 0;
            // The first bound is stored one less than written, e.g. 5 becomes 4.
            this.areaBounds = new int[]{parseInt(args[1]) - 1, parseInt(args[2]), parseInt(args[3]), parseInt(args[4])};
        } else if (triggerName.equals("nextArea")) {
            this.triggerType = 3;
            this.areaBounds = new int[]{parseInt(args[1]) - 1, parseInt(args[2]), parseInt(args[3]), parseInt(args[4])};
        } else if (triggerName.equals("sprite")) {
            // Every value after the name is a map object index, e.g. "sprite,3,7" gives {3,7}.
            this.spriteIndices = new int[args.length - 1];
            for (int i = 0; i < this.spriteIndices.length; i++) {
                this.spriteIndices[i] = parseInt(args[i + 1]);
            }
            this.triggerType = 1;
            this.hasSprite = false;
        } else if (triggerName.equals("null")) {
            // A "null" trigger fires on the first checkTrigger call while ScriptLoader.ready is
            // true.
            this.triggerType = 2;
        } else if (triggerName.equals("expression")) {
            this.triggerType = 4;
            // Only the first comma-separated piece is kept, so the expression itself cannot
            // contain commas.
            this.expression = args[1];
        } else {
            // Unknown trigger names get -1, which checkTrigger's default case ignores, so the
            // script never starts from here.
            this.triggerType = -1;
        }
    }

    private void checkTrigger() {
        // While another script is active ready is false, so no trigger can fire.
        if (!ScriptLoader.ready) {
            return;
        }
        int pointX = GameEngine.mapObjects[GameEngine.heroShow].targetX;
        int pointY = GameEngine.mapObjects[GameEngine.heroShow].targetY;
        // Triggers are only checked when the hero is at rest, with posX equal to targetX and posY
        // exactly one more than targetY.
        if (GameEngine.mapObjects[GameEngine.heroShow].posX != pointX || GameEngine.mapObjects[GameEngine.heroShow].posY != pointY + 1) {
            return;
        }
        // Sprite and nextArea triggers test a point in front of the hero: direction 0 adds (8,
        // -24), 1 adds (24, -8), 2 adds (8, 8) and 3 adds (-8, -8); other triggers test the hero's
        // point as is.
        if (this.triggerType == 1 || this.triggerType == 3) {
            switch (GameEngine.mapObjects[GameEngine.heroShow].direction) {
                case 0:
                    pointX += 8;
                    pointY -= 24;
                    break;
                case 1:
                    pointX += 24;
                    pointY -= 8;
                    break;
                case 2:
                    pointX += 8;
                    pointY += 8;
                    break;
                case 3:
                    pointX -= 8;
                    pointY -= 8;
                    break;
                default:
                    break;
            }
        }
        switch (this.triggerType) {
            case 0:
            case 3:
                // Until the hero has been outside the area once, no area trigger fires; standing
                // inside keeps firstAttempt true and returns.
                if (this.firstAttempt) {
                    if (!RenderUtil.rectsOverlap(pointX, pointY, 0, 0, this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3])) {
                        this.firstAttempt = false;
                        return;
                    }
                    return;
                } else if (RenderUtil.rectsOverlap(pointX, pointY, 0, 0, this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3])) {
                    // Without the sprite flag, entering the area fires at once and re-arms
                    // firstAttempt, so the hero must leave and come back to fire again; with the
                    // flag, the action key is needed and firstAttempt stays false.
                    if (!this.hasSprite) {
                        this.firstAttempt = true;
                        this.triggered = true;
                        return;
                    } else if (FrameClock.actionPressed) {
                        this.triggered = true;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                if (this.spriteIndices == null || !FrameClock.actionPressed) {
                    return;
                }
                for (int i = 0; i < this.spriteIndices.length; i++) {
                    // Sprite actors are hit-tested as 16x16 boxes, and only visible ones can
                    // trigger; the first match freezes that actor via saveActor.
                    if (GameEngine.mapObjects[this.spriteIndices[i]].visible && RenderUtil.rectsOverlap(pointX, pointY, 0, 0, GameEngine.mapObjects[this.spriteIndices[i]].posX, GameEngine.mapObjects[this.spriteIndices[i]].posY, 16, 16)) {
                        this.triggered = true;
                        pendingActor = (byte) this.spriteIndices[i];
                        saveActor(GameEngine.mapObjects[this.spriteIndices[i]]);
                        // Actors whose spriteId is 33 are also switched to animation state 7 after
                        // being frozen.
                        if (GameEngine.mapObjects[this.spriteIndices[i]].spriteId == 33) {
                            GameEngine.mapObjects[this.spriteIndices[i]].setAnimState(7);
                            return;
                        }
                        return;
                    }
                }
                return;
            case 2:
                // Fires on every check where ready is true and the hero is at rest, so the script
                // reruns each time it finishes and ready returns.
                this.triggered = true;
                return;
            case 4:
                // Uses the same grammar as if and while conditions but without stripSpaces, so
                // spaces stay in the operands and are trimmed later by parseIntOrVariable and
                // evalBooleanLiteral.
                if (evaluateCondition(this.expression)) {
                    this.triggered = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Removes only the space character; tabs and other whitespace stay. Used on if and while
     * conditions before evaluation.
     */
    private static String stripSpaces(String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ' ') {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Labels are appended and never reused until resetAll, so each built node gets a new index;
     * the cast to short keeps the index in node[1].
     */
    short addLabel(String s) {
        labelTable.addElement(s);
        return (short) (labelTable.size() - 1);
    }

    /**
     * Leaf layout: node[0] state, node[1] label index, node[2..] the original row, so the row's
     * opcode lands at node[2] and its operands start at node[3].
     */
    void addNode(Vector v, short sub, String label, short[] data) {
        short[] node = new short[data.length + 2];
        node[0] = sub;
        node[1] = addLabel(label);
        System.arraycopy(data, 0, node, 2, data.length);
        v.addElement(node);
    }

    /**
     * Example: rows [A, IF, B, ENDIF] at top level give [blockType "1", state "0", pointer "3", A
     * "|3", [ "1", "0", "3", IF "|4|3", B "|4|4", ENDIF "|4|5" ]], with the nested Vector at index
     * 4 of the root.
     */
    private Vector buildCommandTree(short[][] data, int start, int end, String parentLabel, int blockType) {
        int idx = 3;
        Vector v = new Vector();
        // The three header elements are strings and are parsed back with parseInt wherever they
        // are read.
        v.addElement(new StringBuffer().append("").append(blockType).toString());
        v.addElement("0");
        // Pointer starts at 3, the first child slot after the header.
        v.addElement("3");
        // Nested blocks repeat their opening row as child 3 so runBlock can see the IF or WHILE
        // row and read its condition.
        if (start > 0) {
            addNode(v, (short) 0, new StringBuffer().append(parentLabel).append("|").append(idx++).toString(), data[start - 1]);
        }
        // Child labels are the parent label plus "|" plus the child's index in this vector, so a
        // label such as "|5|4" is the path that markDone later walks.
        for (int i = start; i < end; i++) {
            // idx moves once per loop pass, so each label number equals the position the child
            // takes in v, including for a nested block.
            String childLabel = new StringBuffer().append(parentLabel).append("|").append(idx++).toString();
            switch (convertId(data[i][0])) {
                case OP_PARALLEL: {
                    // The recursive range ends one past the matching END row, so the END row
                    // becomes the last child of the nested block; the loop then continues after
                    // it.
                    int parallelEnd = findMatchingEnd(data, i, OP_PARALLEL, OP_END_PARALLEL);
                    v.addElement(buildCommandTree(data, i + 1, parallelEnd + 1, childLabel, BLOCK_PARALLEL));
                    i = parallelEnd;
                    break;
                }
                case OP_SEQUENCE: {
                    int sequenceEnd = findMatchingEnd(data, i, OP_SEQUENCE, OP_END_SEQUENCE);
                    v.addElement(buildCommandTree(data, i + 1, sequenceEnd + 1, childLabel, BLOCK_SEQUENTIAL));
                    i = sequenceEnd;
                    break;
                }
                case OP_WHILE: {
                    int loopEnd = findMatchingEnd(data, i, OP_WHILE, OP_END_WHILE);
                    v.addElement(buildCommandTree(data, i + 1, loopEnd + 1, childLabel, BLOCK_SEQUENTIAL));
                    i = loopEnd;
                    break;
                }
                case OP_IF: {
                    int ifEnd = findMatchingEnd(data, i, OP_IF, OP_END_IF);
                    v.addElement(buildCommandTree(data, i + 1, ifEnd + 1, childLabel, BLOCK_SEQUENTIAL));
                    i = ifEnd;
                    break;
                }
                default:
                    addNode(v, (short) 0, childLabel, data[i]);
                    break;
            }
        }
        return v;
    }

    /**
     * Finds the first ELSE leaf directly in this block; nested Vectors are skipped, so an ELSE
     * inside an inner if is never taken as this block's.
     */
    private int findEndMarker(Vector tree) {
        for (int i = 3; i < tree.size(); i++) {
            Object elem = tree.elementAt(i);
            if (!(elem instanceof Vector) && commandKind((short[]) elem) == OP_ELSE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts only rows of the given opening and END type, starting with depth 1 at start. Example:
     * [IF, X, IF, Y, ENDIF, ENDIF] from 0 gives depths 1, 1, 2, 2, 1, 0 and returns 5. Returns -1
     * if the block never closes.
     */
    private int findMatchingEnd(short[][] data, int start, short blockType, short endType) {
        int depth = 0;
        for (int i = start; i < data.length; i++) {
            int t = convertId(data[i][0]);
            if (t == blockType) {
                depth++;
            } else if (t == endType) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Accepts any label index from the shared table and always walks from this instance's root.
     */
    public void completeCommand(int labelIndex) {
        markDone(this.commandList, (String) labelTable.elementAt(labelIndex));
    }

    /**
     * Consumes one "|n" step of the label per level and returns 2 when the block at this level is
     * finished, 0 otherwise. An empty tree counts as finished.
     */
    private short markDone(Vector tree, String label) {
        if (tree.size() <= 0) {
            return 2;
        }
        // Example: for "|4|5", pipeIdx is 2 and selfIdx 4, and "|5" is passed down to the child at
        // index 4.
        int pipeIdx = label.indexOf('|', 1);
        if (pipeIdx == -1) pipeIdx = label.length();

        int blockType = parseInt((String) tree.elementAt(0));
        int selfIdx = parseInt(label.substring(1, pipeIdx));

        switch (blockType) {
            case BLOCK_PARALLEL: {
                // A parallel block is done only when every middle child is done; the labelled
                // child is marked first, the others are read as they stand.
                int allDone = 2;
                // Index 3 (the opening row) and the last index (the END row) are left out,
                // matching the children runBlock runs in parallel.
                for (int i = 4; i < tree.size() - 1; i++) {
                    Object elem = tree.elementAt(i);
                    if (elem instanceof Vector) {
                        Vector child = (Vector) elem;
                        if (i == selfIdx) {
                            if (markDone(child, label.substring(pipeIdx, label.length())) != 2)
                                allDone = 0;
                        } else {
                            if (parseInt((String) child.elementAt(1)) != 2)
                                allDone = 0;
                        }
                    } else {
                        short[] cmd = (short[]) elem;
                        if (i == selfIdx) cmd[0] = STATE_DONE;
                        if (cmd[0] != STATE_DONE) allDone = 0;
                    }
                }
                // A parallel block can return to "0" here if a child is still pending, since
                // allDone is recomputed from all children on each call.
                tree.setElementAt(new StringBuffer().append("").append(allDone).toString(), 1);
                return (short) allDone;
            }
            case BLOCK_SEQUENTIAL: {
                // Only the labelled child is touched; in sequential blocks the labelled child is
                // normally the one at the pointer.
                Object elem = tree.elementAt(selfIdx);
                if (elem instanceof Vector) {
                    if (markDone((Vector) elem, label.substring(pipeIdx, label.length())) != 2)
                        return 0;
                    // The pointer moves to the next child only after a nested child reports itself
                    // done.
                    int next = parseInt((String) tree.elementAt(2)) + 1;
                    tree.setElementAt(new StringBuffer().append("").append(next).toString(), 2);
                    // Finishing the last child, which in nested blocks is the END row, finishes
                    // the block; e.g. label "|4|5" marks ENDIF at index 5 of a 6-element block,
                    // which then reports 2 to the root.
                    if (selfIdx == tree.size() - 1) {
                        tree.setElementAt("2", 1);
                        return 2;
                    }
                    return 0;
                } else {
                    int next = parseInt((String) tree.elementAt(2)) + 1;
                    tree.setElementAt(new StringBuffer().append("").append(next).toString(), 2);
                    short[] cmd = (short[]) tree.elementAt(selfIdx);
                    cmd[0] = STATE_DONE;
                    if (selfIdx == tree.size() - 1) {
                        tree.setElementAt("2", 1);
                        return 2;
                    }
                    return 0;
                }
            }
            // Unknown block types count as finished.
            default:
                return 2;
        }
    }

	/**
	 * Performs one step of a block per call. Sequential blocks run only the child at the pointer;
	 * parallel blocks offer every middle child a step. Control rows are handled here, and other
	 * leaves go to executeCommand.
	 */
	private void runBlock(final Vector tree) {
        if (tree.size() <= 0) return;
        // A finished block does nothing, so calls after completion are harmless.
        if (parseInt((String) tree.elementAt(1)) == 2) return;

        int type = parseInt((String) tree.elementAt(0));

        switch (type) {
            case BLOCK_PARALLEL: // 并行块：逐个执行所有子项
                // Each call runs all middle children again; executeCommand skips leaves that are
                // running or done, so only new work starts.
                for (int i = 4; i < tree.size() - 1; i++) {
                    Object item = tree.elementAt(i);
                    if (item instanceof Vector) {
                        this.runBlock((Vector) item);      // 嵌套递归
                    } else {
                        this.executeCommand((short[]) item);
                    }
                }
                break;

            case BLOCK_SEQUENTIAL: { // 顺序块：只执行当前指针所指的子项

                int pointer = parseInt((String) tree.elementAt(2));
                Object item = tree.elementAt(pointer);

                if (item instanceof Vector) {
                    this.runBlock((Vector) item);
                } else {
                    short[] cmd = (short[]) item;
                    switch (this.commandKind(cmd)) {

                        case OP_PARALLEL:
                        case OP_SEQUENCE:
                            // 不执行命令，仅递进指针
                            tree.setElementAt(new StringBuffer().append("").append(pointer + 1).toString(), 2);
                            // Running again in the same call starts the first body command without
                            // waiting for another tick.
                            this.runBlock(tree);
                            break;

                        case OP_END_WHILE:   // while 块结束：指针回到开头
                            tree.setElementAt(new StringBuffer().append("").append(3).toString(), 2);
                            // The pointer lands on the WHILE row again, which re-evaluates the
                            // condition in the same call.
                            this.runBlock(tree);
                            break;

                        case OP_WHILE: { // while 块开始
                            // cmd[3] is the row's first operand; its low 13 bits index the
                            // condition text directly, without the kind check that boolOf makes.
                            String condition = this.identity(stringPool[argOf(cmd[3])]);
                            if (evaluateCondition(stripSpaces(condition))) {
                                // Resetting the whole loop block returns every body leaf to idle,
                                // so each pass runs the body from the start; the pointer then
                                // skips the WHILE row.
                                this.resetCommandTree(tree);
                                tree.setElementAt(new StringBuffer().append("").append(pointer + 1).toString(), 2);
                                this.runBlock(tree);
                            } else {
                                // A false loop condition jumps to the closing row and completes it
                                // directly, which marks this block done in the parent through
                                // markDone.
                                pointer = tree.size() - 1;
                                tree.setElementAt(new StringBuffer().append("").append(pointer).toString(), 2);
                                this.completeCommand(((short[]) tree.elementAt(pointer))[1]);
                            }
                            return;
                        }

                        case OP_IF: { // if-else 块
                            String condition = this.identity(stringPool[argOf(cmd[3])]);
                            // True goes to the first row after IF; false goes past the ELSE row,
                            // or, if there is none, finishes the block by completing the ENDIF
                            // row.
                            if (evaluateCondition(stripSpaces(condition))) {
                                tree.setElementAt(new StringBuffer().append("").append(pointer + 1).toString(), 2);
                            } else {
                                int endPos = this.findEndMarker(tree);
                                if (endPos == -1) {
                                    pointer = tree.size() - 1;
                                    tree.setElementAt(new StringBuffer().append("").append(pointer).toString(), 2);
                                    this.completeCommand(((short[]) tree.elementAt(pointer))[1]);
                                    return;
                                }
                                tree.setElementAt(new StringBuffer().append("").append(endPos + 1).toString(), 2);
                            }
                            // Runs the chosen first row in the same call.
                            this.runBlock(tree);
                            break;
                        }

                        case OP_END_IF:
                        case OP_END_SEQUENCE:
                        case OP_END_PARALLEL:     // 块结束：递进指针并标记完成
                            tree.setElementAt(new StringBuffer().append("").append(pointer + 1).toString(), 2);
                            // Completing the END row, which is the last child, marks the block
                            // done in its parent.
                            this.completeCommand(((short[]) item)[1]);
                            break;

                        case OP_ELSE: { // else 标记：跳到块末尾
                            // Reaching ELSE means the true branch has finished, so the else part
                            // is skipped by completing the END row.
                            pointer = tree.size() - 1;
                            tree.setElementAt(new StringBuffer().append("").append(pointer).toString(), 2);
                            this.completeCommand(((short[]) tree.elementAt(pointer))[1]);
                            break;
                        }

                        default: // 普通命令
                            // Any row not handled above, including control rows not listed here,
                            // goes to executeCommand and is dispatched by node[2].
                            this.executeCommand(cmd);
                            break;
                    }
                }
                break;   // case 1 结束
            }

            default:
                break;
        }
    }

    /**
     * Keeps each block's type, sets its state to "0" and pointer to "3", and returns every leaf to
     * idle. Only state changes; the structure and labels stay.
     */
    private void resetCommandTree(Vector tree) {
        for (int i = 0; i < tree.size(); i++) {
            Object o = tree.elementAt(i);
            switch (i) {
                case 0: break;                          // 类型标识保留
                case 1: tree.setElementAt("0", 1); break; // 已运行标记
                case 2: tree.setElementAt("3", 2); break; // 当前指针
                default:
                    if (o instanceof Vector) {
                        this.resetCommandTree((Vector) o); // 递归子树
                    } else {
                        ((short[]) o)[0] = STATE_IDLE;             // 叶子节点: 状态恢复为 0
                    }
                    break;
            }
        }
    }

private void executeCommand(short[] instruction) {
        // A leaf starts only once; running and done leaves are ignored, which lets parallel blocks
        // call this on every child each step.
        if (instruction[0] != STATE_IDLE) {
            return;
        }
        instruction[0] = STATE_RUNNING; // 标记为运行中

        // Dispatches on the row's opcode; operands start at instruction[3], and instruction[1] is
        // the label handed to anything that completes the command later.
        switch (instruction[2]) {

            /* 设置事件状态 */
            case CMD_1: {
                // A positive value stored into this script's event slot also clears triggered;
                // runPending then sees a nonzero slot and skips the script.
                int eventValue = intOf(instruction[3]);
                if (this.actorIndex >= 0) {
                    ScriptLoader.events[this.actorIndex] = (byte) eventValue;
                    if (eventValue > 0) {
                        this.triggered = false;
                    }
                }
                // Writing the slot also hands any pending transfer from CMD_2 or CMD_76 to
                // GameEngine and clears pendingWait.
                if (hasPending) {
                    applyPendingArea();
                }
                if (pendingWait) {
                    pendingWait = false;
                }
                break;
            }

            case CMD_2: {
                // Only records the transfer; it takes effect when CMD_1 or CMD_81 calls
                // applyPendingArea.
                int script = intOf(instruction[3]);
                int x = intOf(instruction[4]);
                int y = intOf(instruction[5]);
                int dir = intOf(instruction[6]);
                boolean flip = boolOf(instruction[7]);
                setPending(script, x, y, dir, flip);
                GameEngine.checkSkillState();
                break;
            }

            /* 物品增减 */
            case CMD_3: {
                // Any word other than "add" removes the items.
                boolean isAdd   = stringOf(instruction[3]).equals("add");
                int itemId   = intOf(instruction[4]);
                int itemCount   = intOf(instruction[5]);
                if (isAdd) {
                    GameEngine.giveItem(itemId, itemCount);
                } else {
                    GameEngine.takeItem(itemId, itemCount);
                }
                break;
            }

            /* 弹窗 */
            case CMD_4: {
                // Both number operands are cast to byte, so values outside -128 to 127 wrap.
                byte dialogType = (byte) intOf(instruction[3]);
                byte portrait1   = (byte) intOf(instruction[4]);
                String text1     = stringOf(instruction[5]);
                String text2     = stringOf(instruction[6]);
                FrameClock.startDialog(dialogType, portrait1, text1, text2, false, false);
                GameEngine.checkSkillState();
                break;
            }

            case CMD_5: {
                // Setting this to false stops checkTrigger for every script until it is set back
                // to true.
                ScriptLoader.ready = boolOf(instruction[3]);
                GameEngine.checkSkillState();
                break;
            }

            /* 变量赋值 */
            case CMD_6: {
                // Both operands are expanded as templates first; the target may be temp or
                // event[n], and the value is evaluated as arithmetic.
                String result = stringOf(instruction[3]);
                String expression = stringOf(instruction[4]);
                assignValue(result, expression);
                break;
            }

            case CMD_8: {
                int actorIdx    = intOf(instruction[3]);
                int targetX    = intOf(instruction[4]);
                int targetY    = intOf(instruction[5]);
                // The actor gets this interpreter and the label, then the command returns still
                // running until the actor completes it.
                GameEngine.mapObjects[actorIdx].attach(this, instruction[1]);
                GameEngine.mapObjects[actorIdx].startChase(targetX, targetY);
                return;
            }

            /* 赋值给变量(pauseTicks) */
            case CMD_9: {
                pauseTicks = intOf(instruction[3]);
                break;
            }

            /* 设置实体属性 */
            case CMD_10: {
                int actorIdx = intOf(instruction[3]);
                // Operand [4] is not read; position and direction come from [5] to [7].
                int x = intOf(instruction[5]);
                int y  = intOf(instruction[6]);
                int dir = intOf(instruction[7]);
                GameEngine.mapObjects[actorIdx].setAnimState(Sprite.STATE_IDLE);
                GameEngine.mapObjects[actorIdx].init(x, y, dir);
                break;
            }

            case CMD_11: {
                int actorIdx = intOf(instruction[3]);
                GameEngine.mapObjects[actorIdx].hide();
                break;
            }

            /* 移动实体 */
            case CMD_12: {
                int actorIdx    = intOf(instruction[3]);
                int speedLevel   = intOf(instruction[4]);
                GameEngine.mapObjects[actorIdx].setSpeedLevel(speedLevel);
                break;
            }

            /* 实体转向 */
            case CMD_13: {
                int actorIdx    = intOf(instruction[3]);
                int direction   = intOf(instruction[4]);
                // Only directions 0 to 7 set an overlay and wait for the actor; any other value
                // completes at once.
                if (direction >= 0 && direction <= 7) {
                    GameEngine.mapObjects[actorIdx].setOverlay(direction);
                    GameEngine.mapObjects[actorIdx].attach(this, instruction[1]);
                    return;
                }
                break;
            }

            case CMD_14: {
                int actorIdx    = intOf(instruction[3]);
                boolean reverse    = boolOf(instruction[4]);
                int ticks    = intOf(instruction[5]);
                // When the second flag is set, the player actor waits instead of the one given by
                // the first operand.
                int waiterIdx     = boolOf(instruction[6]) ? GameEngine.heroShow : actorIdx;
                // The waiting actor keeps the label, so the command completes when its wait ends.
                GameEngine.mapObjects[waiterIdx].startWait(reverse, ticks);
                GameEngine.mapObjects[waiterIdx].attach(this, instruction[1]);
                return;
            }

            case CMD_15:
                return;

            /* 脚本对话 */
            case CMD_16: {
                boolean fullScreen     = boolOf(instruction[3]);
                String caption   = stringOf(instruction[4]);
                String[] options     = splitBy(stringOf(instruction[5]), ",");
                GameEngine.showDialog(caption, options, fullScreen);
                GameEngine.checkSkillState();
                break;
            }

            /* 跳转到不同地图 */
            case CMD_17: {
                GameEngine.cameraFixed = false;
                String mapSpec = stringOf(instruction[3]);
                String[] mapArgs = splitBy(mapSpec, ",");
                // One value sets the player index; two values set a range and enable cameraFixed
                // instead.
                if (mapArgs.length == 1) {
                    GameEngine.heroShow = (byte) parseInt(mapArgs[0]);
                } else {
                    int startPos = parseInt(mapArgs[0]);
                    int endPos   = parseInt(mapArgs[1]);
                    GameEngine.scrollX = startPos;
                    GameEngine.scrollY   = endPos;
                    GameEngine.cameraFixed   = true;
                }
                // The map view keeps the label and completes the command later.
                GameEngine.mapView.setCallback(this, instruction[1]);
                MapView.hasPendingAction = true;
                GameEngine.checkSkillState();
                return;
            }

            case CMD_18:
                GameEngine.endGame();
                break;

            /* 重置小队成员 */
            case CMD_19: {
                // Members of the old party missing from the new list get their bookTalents reset
                // before the party is replaced; e.g. old {0,1,2} and new {0,2} resets hero 1 only.
                short[] memberIds = shortArrayOf(instruction[3]);
                for (int i = 0; i < GameEngine.partyIds.length; i++) {
                    int j = 0;
                    while (j < memberIds.length && GameEngine.partyIds[i] != memberIds[j]) {
                        j++;
                    }
                    if (j == memberIds.length) {
                        GameEngine.heros[GameEngine.partyIds[i]].bookTalents = new byte[][]{{-1, -1}, {-1, -1}, {-1, -1}};
                    }
                }
                // The new party is a byte copy of the list in the given order.
                GameEngine.partyIds = new byte[memberIds.length];
                for (int i = 0; i < memberIds.length; i++) {
                    GameEngine.partyIds[i] = (byte) memberIds[i];
                }
                break;
            }

            case CMD_20: {
                int type  = intOf(instruction[3]);
                int level   = intOf(instruction[4]);
                int kind = intOf(instruction[5]);
                GameEngine.addBattler(type, level, kind, stringOf(instruction[6]));
                break;
            }

            /* 打开菜单 */
            case CMD_21: {
                boolean noEscape  = boolOf(instruction[3]);
                boolean scripted       = boolOf(instruction[4]);
                String layerSpec     = stringOf(instruction[5]);
                // The literal "null" from operand index 8191 clears the rank list; otherwise each
                // comma-separated value is parsed, variables included.
                if (layerSpec.equals("null")) {
                    ScriptLoader.ranks = null;
                } else {
                    String[] rankStrs = splitBy(layerSpec, ",");
                    ScriptLoader.ranks = new int[rankStrs.length];
                    for (int i = 0; i < ScriptLoader.ranks.length; i++) {
                        ScriptLoader.ranks[i] = parseInt(rankStrs[i]);
                    }
                }
                GameEngine.beginBattle(noEscape, scripted);
                GameEngine.checkSkillState();
                break;
            }

            /* 脚本等待 */
            case CMD_22:
                // Sets pendingWait and a result type of 1, which battleResult and isWin read.
                markWaiting();
                break;

            case CMD_23: {
                FrameClock.taskIndex = (short) intOf(instruction[3]);
                break;
            }

            case CMD_25: {
                // Only the exact text "true" learns the skill; anything else does nothing.
                boolean isNew    = stringOf(instruction[3]).equals("true");
                int heroIdx     = intOf(instruction[4]);
                int skillId     = intOf(instruction[5]);
                if (isNew) {
                    GameEngine.learnSkill(GameEngine.heros[heroIdx], skillId);
                }
                break;
            }

            case CMD_26: {
                boolean isAdd   = stringOf(instruction[3]).equals("add");
                int itemId   = intOf(instruction[4]);
                // This operand is still evaluated, but add and remove always move one unit.
                int dummy       = intOf(instruction[5]);
                if (isAdd) {
                    GameEngine.addToWarehouse(itemId, 1);
                } else {
                    GameEngine.removeFromWarehouse(itemId, 1);
                }
                break;
            }

            case CMD_30: {
                boolean isAdd   = stringOf(instruction[3]).equals("add");
                int heroIdx     = intOf(instruction[4]);
                int exp         = intOf(instruction[5]);
                // Only "add" changes experience; any other word leaves it as is.
                if (isAdd) {
                    GameEngine.heros[heroIdx].exp += exp;
                }
                break;
            }

            /* 金币 */
            case CMD_31: {
                boolean isAdd   = stringOf(instruction[3]).equals("add");
                int amount    = intOf(instruction[4]);
                // Any word other than "add" subtracts the amount.
                GameEngine.addMoney(isAdd ? amount : -amount);
                break;
            }

            /* 特效 */
            case CMD_32: {
                int effectId = intOf(instruction[3]);
                // Position is shifted by half a tile, right in x and up in y; any nonzero
                // direction operand becomes 1.
                int x        = intOf(instruction[4]) + MapView.tileWidth / 2;
                int y        = intOf(instruction[5]) - MapView.tileWidth / 2;
                int direction = intOf(instruction[6]) == 0 ? 0 : 1;
                EffectPlayer.addEffect(x, y, effectId, direction, y + 40);
                break;
            }

            /* 随机数 */
            case CMD_35: {
                String varName = stringOf(instruction[3]);
                int min        = intOf(instruction[4]);
                int max        = intOf(instruction[5]);
                int result     = GameEngine.randomRange(min, max);
                // The random number is turned into text so assignValue can evaluate it as an
                // arithmetic expression.
                String resultStr = new StringBuffer().append(result).append("").toString();
                assignValue(varName, resultStr);
                break;
            }

            case CMD_36: {
                // An empty keep list is passed to releaseImagesExcept before the draw mode changes
                // and a full redraw is set.
                RenderUtil.releaseImagesExcept(new int[0]);
                MapView.drawMode = (byte) intOf(instruction[3]);
                MapView.fullRedraw = true;
                GameEngine.runtime.cloudFrame = 0;
                break;
            }

            /* 界面提示 */
            case CMD_37: {
                String popupText = stringOf(instruction[3]);
                // The text is split into chunks of 11 before being shown.
                FrameClock.showMessage(FrameClock.splitIntoChunks(popupText, 11));
                break;
            }

            case CMD_38: {
                int actorIdx   = intOf(instruction[3]);
                int direction  = intOf(instruction[4]);
                GameEngine.mapObjects[actorIdx].setFacing(direction);
                break;
            }

            case CMD_39: {
                int actorIdx   = intOf(instruction[3]);
                int spriteId      = intOf(instruction[4]);
                GameEngine.mapObjects[actorIdx].setSpriteId(spriteId);
                break;
            }

            case CMD_40: {
                short[] data = shortArrayOf(instruction[3]);
                // Each short is cast to byte, so values above 127 wrap to negative.
                byte[] b = new byte[data.length];
                for (int i = 0; i < data.length; i++) {
                    b[i] = (byte) data[i];
                }
                FrameClock.instance.setEquipStock(b);
                FrameClock.pricePercent = 100;
                // Sets the price to 100 percent before opening the screen, so a discount from
                // earlier does not carry over.
                FrameClock.setState((byte) 55);
                GameEngine.checkSkillState();
                break;
            }

            case CMD_41: {
                short[] data = shortArrayOf(instruction[3]);
                byte[] b = new byte[data.length];
                for (int i = 0; i < data.length; i++) {
                    b[i] = (byte) data[i];
                }
                FrameClock.instance.setItemStock(b);
                FrameClock.pricePercent = 100;
                FrameClock.setState((byte) 53);
                GameEngine.checkSkillState();
                break;
            }

            case CMD_42:
                FrameClock.resetShop();
                GameEngine.checkSkillState();
                break;

            case CMD_44:
                GameEngine.updateHeroes(GameEngine.partyIds);
                break;

            case CMD_45:
                FrameClock.setState((byte) 12);
                FrameClock.instance.saving = true;
                break;

            case CMD_46: {
                int actorIdx = intOf(instruction[3]);
                int state     = intOf(instruction[4]);
                GameEngine.mapObjects[actorIdx].queueAction(state);
                break;
            }

            /* 音乐：count 为 0 时释放 */
            case CMD_47: {
                int songId = intOf(instruction[3]);
                int count  = intOf(instruction[4]);
                MapView.musicId = (byte) songId;
                if (count == 0) {
                    MusicPlayer.release();
                } else {
                    MusicPlayer.play(MapView.musicId, count);
                }
                break;
            }

            case CMD_49:
                GameEngine.hintVisible = boolOf(instruction[3]);
                break;

            case CMD_50:
                GameEngine.hideMobs = boolOf(instruction[3]);
                break;

            /* 角色动作 */
            case CMD_51: {
                int actorIdx   = intOf(instruction[3]);
                byte motion   = (byte) intOf(instruction[4]);
                GameEngine.mapObjects[actorIdx].setAnimState(motion);
                break;
            }

            case CMD_52:
                GameEngine.cleanSign = !boolOf(instruction[3]);
                break;

            case CMD_53: {
                int delay  = intOf(instruction[3]);
                int colorIdx = intOf(instruction[4]);
                // The second operand must be 0 to 5, as it indexes a six-entry table of packed
                // values; anything else throws ArrayIndexOutOfBoundsException.
                GameEngine.startFlash(delay, (new int[]{16777215, 16711680, 255, 16776960, 65280, 0})[colorIdx]);
                break;
            }

            /* -1 表示不限 */
            case CMD_54: {
                int rawValue = intOf(instruction[3]);
                // Any other value, including 0, is used as is.
                GameEngine.shakeTime = rawValue == -1 ? 999999 : rawValue;
                break;
            }

            case CMD_55:
                BattleScreen.allowRetry = boolOf(instruction[3]);
                break;

            case CMD_56:
                GameEngine.updateHeroes(GameEngine.partyIds);
                break;

            case CMD_57: {
                int actorIdx = intOf(instruction[3]);
                GameEngine.mapObjects[actorIdx].setWaypoints(shortArrayOf(instruction[4]));
                break;
            }

            case CMD_58: {
                int actorIdx = intOf(instruction[3]);
                int value    = intOf(instruction[4]);
                // The value is cast to byte, so it wraps outside -128 to 127.
                GameEngine.mapObjects[actorIdx].badgeIndex = (byte) value;
                break;
            }

            case CMD_62: {
                String[] data = splitBy(stringOf(instruction[3]), ",");
                // "null" clears the selection; otherwise three comma-separated values give the
                // type and cursor position.
                if (data[0].equals("null")) {
                    MapView.selectedType = -1;
                } else {
                    MapView.selectedType = parseInt(data[0]);
                    MapView.cursorX       = parseInt(data[1]);
                    MapView.cursorY       = parseInt(data[2]);
                }
                break;
            }

            case CMD_63:
                return;

            case CMD_64:
                return;

            case CMD_67:
                MapView.mapHidden = boolOf(instruction[3]);
                break;

            /* 事件状态 */
            case CMD_74: {
                int actorIdx    = intOf(instruction[3]);
                int mode = intOf(instruction[4]);
                GameEngine.mapObjects[actorIdx].behaviourMode = (byte) mode;
                break;
            }

            /* 保存当前位置 */
            case CMD_75:
                // Snapshot of the hero's state for CMD_76; only the latest save is kept.
                savedScript   = GameEngine.scriptState;
                savedPosX   = GameEngine.mapObjects[GameEngine.heroShow].posX;
                savedPosY   = GameEngine.mapObjects[GameEngine.heroShow].posY;
                savedDir = GameEngine.mapObjects[GameEngine.heroShow].direction;
                break;

            /* 恢复保存的位置 */
            case CMD_76:
                // Replays the saved position through the same pending transfer as CMD_2, with flip
                // always true.
                setPending(savedScript, savedPosX, savedPosY, savedDir, true);
                GameEngine.checkSkillState();
                break;

            case CMD_80: {
                FrameClock.startDialog(0, 0, stringOf(instruction[3]), stringOf(instruction[4]), false, true);
                GameEngine.checkSkillState();
                break;
            }

            case CMD_81: {
                int next = intOf(instruction[3]);
                // When GameEngine.flipLable is set the slot keeps its value, but the script still
                // ends through pendingJump.
                if (this.actorIndex >= 0 && !GameEngine.flipLable) {
                    ScriptLoader.events[this.actorIndex] = (byte) next;
                }
                this.triggered = false;
                this.pendingJump = true;
                if (hasPending) {
                    applyPendingArea();
                }
                // Unlike CMD_1, a pending wait here also releases the battle UI and moves
                // FrameClock to state 14.
                if (pendingWait) {
                    pendingWait = false;
                    GameEngine.runtime.battleUI.release();
                    FrameClock.setState((byte) 14);
                }
                break;
            }

            case CMD_82: {
                short[] data = shortArrayOf(instruction[3]);
                MapView.leftHintType = (byte) data[0];
                MapView.leftHintPos  = new short[2];
                // Both hint positions are shifted by half a tile, like CMD_32, and stored as
                // shorts.
                MapView.leftHintPos[0] = (short) (data[1] + MapView.tileWidth / 2);
                MapView.leftHintPos[1] = (short) (data[2] - MapView.tileWidth / 2);
                MapView.showLeftHint = true;
                break;
            }

            case CMD_83:
                MapView.leftHintPos  = null;
                MapView.showLeftHint = false;
                break;

            case CMD_84: {
                short[] data = shortArrayOf(instruction[3]);
                MapView.rightHintType = (byte) data[0];
                MapView.rightHintPos  = new short[2];
                MapView.rightHintPos[0] = (short) (data[1] + MapView.tileWidth / 2);
                MapView.rightHintPos[1] = (short) (data[2] - MapView.tileWidth / 2);
                MapView.showRightHint = true;
                break;
            }

            case CMD_85:
                MapView.rightHintPos  = null;
                MapView.showRightHint = false;
                break;

            case CMD_86: {
                int actorIdx = intOf(instruction[3]);
                // Animation state 14 is set and the actor completes the command when it is done.
                GameEngine.mapObjects[actorIdx].setAnimState(14);
                GameEngine.mapObjects[actorIdx].attach(this, instruction[1]);
                return;
            }

            case CMD_87: {
                int eggId = intOf(instruction[3]);
                GameEngine.addPill(eggId);
                break;
            }

            case CMD_88: {
                int bookId = intOf(instruction[3]);
                GameEngine.addBook(bookId);
                break;
            }

            case CMD_89: {
                MapView.musicId = (byte) intOf(instruction[3]);
                break;
            }

            case CMD_90: {
                int pointId = intOf(instruction[3]);
                ProgressStore pt = FrameClock.instance.purchases;
                // The pointTest fetched into pt is not used; the check goes through the static
                // ProgressStore.isLocked.
                if (ProgressStore.isLocked(pointId)) {
                    // A purchase starts only for a point that isLocked reports as locked; unlocked
                    // points complete at once.
                    FrameClock.instance.purchases.startPurchase(pointId);
                }
                break;
            }

            case CMD_91:
                GameEngine.formChanged = false;
                GameEngine.revertForm();
                break;

            case CMD_92:
                GameEngine.formChanged = true;
                GameEngine.changeForm(false);
                break;

            case CMD_93:
                MapView.fullRedraw = false;
                GameEngine.runtime.resetClouds();
                break;

			case CMD_94:
                MapView.mapHidden = true;
                break;

            case CMD_95:
                MapView.mapHidden = false;
                break;

            /* 角色经验 */
            case CMD_96: {
                int expAmount = intOf(instruction[3]);
                GameEngine.addTalentPoints(expAmount);
                break;
            }
        }
        // Commands that return earlier (8, 13, 14, 17, 86) stay in state 1 until the actor or
        // screen they were handed to completes them through the label saved by attach or
        // setCallback. CMD_15, 63 and 64 return without completing, so they block a sequential
        // block at that point. Unknown opcodes fall through to here and simply complete.
        this.completeCommand(instruction[1]);
    }

    public static void clearPending() {
        // Only a moving hero is stopped; any other animation state is left alone.
        if (GameEngine.mapObjects[GameEngine.heroShow].animState == Sprite.STATE_MOVING) {
            GameEngine.mapObjects[GameEngine.heroShow].setAnimState(Sprite.STATE_IDLE);
            GameEngine.mapObjects[GameEngine.heroShow].frameCounter = 0;
        }
    }

    /**
     * Overwrites any earlier request; only one pending transfer exists at a time.
     */
    public static void setPending(int script, int x, int y, int dir, boolean flip) {
        pendingScript = script;
        pendingX = x;
        pendingY = y;
        pendingDir = dir;
        hasPending   = true;
        pendingFlip   = flip;
    }

    /**
     * hasPending stays true after this call.
     */
    public static void applyPendingArea() {
        GameEngine.setSpawn(pendingX, pendingY, pendingDir, pendingFlip);
        GameEngine.setPending(pendingScript);
    }

    public static void markWaiting() {
        pendingWait = true;
        // Result type 1 is what evalBooleanLiteral reports as isWin.
        BattleScreen.resultType = 1;
    }

    /**
     * Splits on the whole delimiter string, trims each piece, and drops empty pieces: "a, ,b\r,c"
     * with "," gives {"a","b","c"}. A carriage return just before a delimiter or at the end is
     * removed. Empty input gives an empty array.
     */
    public static String[] splitTokens(String text, String delim) {
        Vector tokens = new Vector();
        int start = 0;
        boolean done = false;
        while (!done) {
            int end = text.indexOf(delim, start);
            if (end == -1) {
                end = text.length();
                done = true;
            }
            int tokenEnd = end;
            if (end > 0 && text.charAt(end - 1) == '\r') {
                tokenEnd = end - 1;
            }
            String token = text.substring(start, tokenEnd).trim();
            if (!token.equals("")) {
                tokens.addElement(token);
            }
            start = end + 1;
        }
        String[] out = new String[tokens.size()];
        tokens.copyInto(out);
        return out;
    }

    /**
     * Returns the text before the first space, or the whole string when there is none.
     */
    private String firstWord(String s) {
        String result;
        if (s.indexOf(' ') != -1) {
            result = s.substring(0, s.indexOf(' '));
        } else {
            result = s.substring(0, s.length());
        }
        return result;
    }

    /**
     * Reads node[2], the opcode of the original row.
     */
    private int commandKind(short[] arr) {
        return convertId(arr[2]);
    }

    public static String[] splitBy(String text, String delim) {
        return splitTokens(text, delim);
    }

    /**
     * Also runs one step of the tree, so each call moves the script forward; returns true once the
     * root is done.
     */
    public boolean hasNoMoreCommands() {
        runBlock(this.commandList);
        if (parseInt((String) this.commandList.elementAt(1)) == 2) {
            return true;
        }
        return false;
    }

    public static int parseInt(String text) {
        // Accepts variable names and array references as well as numbers; unknown text yields
        // Integer.MAX_VALUE instead of throwing.
        return parseIntOrVariable(text);
    }

    public static short parseShort(String text) {
        // Plain numeric parse; a non-numeric string throws NumberFormatException.
        return Short.parseShort(text);
    }

    private String identity(String string) {
        return string;
    }

    /**
     * Returns the first & (AND) or @ (OR) at paren depth 0, skipping index 0, so "a&b@c" splits at
     * & and is read as a && (b || c).
     */
    private static int findTopLevelLogicOp(String expr) {
        int depth = 0;
        for (int i = 0; i < expr.length(); i++) {
            char ch = expr.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            }
            if (i > 0 && depth == 0 && (ch == '&' || ch == '@')) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits at the last of < = > ~ in the text, with ~ meaning not-equal; e.g. "event[2]~0"
     * compares ScriptLoader.events[2] with 0. Without an operator the text is a boolean word, and
     * a ! anywhere in it drops the first character and negates the result.
     */
    private static boolean evalComparison(String expr) {
        int opIndex = -1;
        for (int i = 0; i < expr.length(); i++) {
            char ch = expr.charAt(i);
            if (ch == '>' || ch == '<' || ch == '=' || ch == '~') {
                opIndex = i;
            }
        }
        if (opIndex == -1) {
            boolean hasNot = expr.indexOf('!') != -1;
            if (hasNot) {
                return !evalBooleanLiteral(expr.substring(1, expr.length()));
            }
            return evalBooleanLiteral(expr);
        }
        String leftStr  = expr.substring(0, opIndex);
        String rightStr = expr.substring(opIndex + 1, expr.length());
        boolean result = false;
        switch (expr.charAt(opIndex)) {
            case '<': result = parseIntOrVariable(leftStr) <  parseIntOrVariable(rightStr); break;
            case '=': result = parseIntOrVariable(leftStr) == parseIntOrVariable(rightStr); break;
            case '>': result = parseIntOrVariable(leftStr) >  parseIntOrVariable(rightStr); break;
            case '~': result = parseIntOrVariable(leftStr) != parseIntOrVariable(rightStr); break;
            default: break;
        }
        return result;
    }

    /**
     * Strips leading ! marks and one pair of outer parens. "(a)&(b)" comes back unchanged because
     * its first paren closes early. An odd count keeps the parens and sets negateFlag, e.g.
     * "!(x=1)" gives "(x=1)". An even count drops both marks and parens, e.g. "!!(x=1)" gives
     * "x=1".
     */
    private static String stripParens(String s, int from, int to) {
        String seg = s.substring(from, to);
        int depth = 0;
        negateFlag = false;
        int notCount = 0;
        int i = 0;
        while (i < seg.length() && seg.charAt(i) == '!' && i == notCount) {
            notCount++;
            i++;
        }
        if (seg.charAt(notCount) == '(') {
            depth++;
            i = notCount + 1;
            while (i < seg.length()) {
                char ch = seg.charAt(i);
                if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth--;
                }
                if (depth == 0 && i < seg.length() - 1) {
                    return seg;
                }
                i++;
            }
            negateFlag = notCount % 2 != 0;
            if (negateFlag) {
                return seg.substring(notCount, seg.length());
            }
            return seg.substring(notCount + 1, seg.length() - 1);
        }
        return seg;
    }

    /**
     * Both sides of & and @ are always evaluated, with no short-circuit.
     */
    public static synchronized boolean evaluateCondition(String expr) {
        String stripped = stripParens(expr, 0, expr.length());
        // Copied at once, because the recursive calls below overwrite the static flag.
        boolean negate = negateFlag;
        int logicPos = findTopLevelLogicOp(stripped);
        if (logicPos == -1) {
            boolean hasComplex = false;
            for (int i = 0; i < stripped.length(); i++) {
                char ch = stripped.charAt(i);
                if (ch == '&' || ch == '@' || ch == '(') {
                    hasComplex = true;
                    break;
                }
            }
            if (hasComplex) {
                // This path handles text that still starts with a paren, such as "(x=1)" kept by
                // an odd !; the recursive call strips the parens.
                return negate ? !evaluateCondition(stripped) : evaluateCondition(stripped);
            } else {
                return negate ? !evalComparison(stripped) : evalComparison(stripped);
            }
        } else {
            boolean leftVal  = evaluateCondition(stripped.substring(0, logicPos));
            char    op        = stripped.charAt(logicPos);
            boolean rightVal = evaluateCondition(stripped.substring(logicPos + 1, stripped.length()));
            boolean result = false;
            switch (op) {
                case '&': result = leftVal && rightVal; break;
                case '@': result = leftVal || rightVal; break;
                default: break;
            }
            return result;
        }
    }

    /**
     * Like stripParens, but ^ is unary minus and any number of carets sets the flag: "^(3+4)"
     * gives "(3+4)" with the flag set, and "^5" gives "5".
     */
    private static String stripCaretPrefix(String s, int from, int to) {
        String seg = s.substring(from, to);
        int depth = 0;
        negateFlagHat = false;
        int caretCount = 0;
        int i = 0;
        while (i < seg.length() && seg.charAt(i) == '^' && i == caretCount) {
            caretCount++;
            negateFlagHat = true;
            i++;
        }
        if (seg.charAt(caretCount) == '(') {
            depth++;
            i = caretCount + 1;
            while (i < seg.length()) {
                char ch = seg.charAt(i);
                if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth--;
                }
                if (depth == 0 && i < seg.length() - 1) {
                    return seg;
                }
                i++;
            }
            if (negateFlagHat) {
                return seg.substring(caretCount, seg.length());
            }
            return seg.substring(caretCount + 1, seg.length() - 1);
        }
        if (negateFlagHat) {
            return seg.substring(caretCount, seg.length());
        }
        return seg;
    }

    /**
     * Finds the first top-level + - * / or %, so the split is left to right and there is no
     * operator precedence.
     */
    private static int findArithOp(String s) {
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            }
            if (depth == 0 && (ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%')) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits at the first operator and evaluates each side on its own, so "2*3+4" is 2 * (3 + 4) =
     * 14 and "10-2-3" is 10 - (2 - 3) = 11. Negative numbers are written with ^. Integer division
     * by zero throws ArithmeticException.
     */
    private static synchronized int evalArithmetic(String expr) {
        int result = 0;
        String stripped = stripCaretPrefix(expr, 0, expr.length());
        boolean negate = negateFlagHat;
        int opPos = findArithOp(stripped);
        if (opPos == -1) {
            boolean hasComplex = false;
            for (int i = 0; i < stripped.length(); i++) {
                char ch = stripped.charAt(i);
                if (ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%' || ch == '^' || ch == '(') {
                    hasComplex = true;
                    break;
                }
            }
            if (hasComplex) {
                // A leading ^ before parens ends up here, e.g. "^(3+4)" evaluates "(3+4)" to 7 and
                // returns -7.
                return negate ? -evalArithmetic(stripped) : evalArithmetic(stripped);
            }
            return negate ? -parseIntOrVariable(stripped) : parseIntOrVariable(stripped);
        }
        int leftVal  = evalArithmetic(stripped.substring(0, opPos));
        char op      = stripped.charAt(opPos);
        int rightVal = evalArithmetic(stripped.substring(opPos + 1, stripped.length()));
        switch (op) {
            case '+': result = leftVal + rightVal; break;
            case '-': result = leftVal - rightVal; break;
            case '*': result = leftVal * rightVal; break;
            case '/': result = leftVal / rightVal; break;
            case '%': result = leftVal % rightVal; break;
            default: break;
        }
        return result;
    }

    /**
     * Recognises four words; anything else, including a name that parseIntOrVariable would read,
     * is false.
     */
    static boolean evalBooleanLiteral(String literal) {
        String word = literal.trim();
        if (word.equals("true")) return true;
        if (word.equals("false")) return false;
        if (word.equals("KEY_OK")) return FrameClock.actionPressed;
        if (word.equals("isWin")) return BattleScreen.resultType == 1;
        return false;
    }

    public static String errorString(String token) {
        // Every <str ...> tag expands to this fixed marker, whatever the token is.
        token.trim();
        return "!!!error string!!!";
    }

    /**
     * "event[12]" gives {"event", "12"}; text with no [ gives null. The ] is assumed to follow.
     */
    public static String[] splitArrayRef(String ref) {
        int bracketPos = ref.indexOf("[");
        if (bracketPos == -1) return null;
        String[] result = new String[2];
        result[0] = ref.substring(0, bracketPos);
        result[1] = ref.substring(bracketPos + 1, ref.indexOf("]"));
        return result;
    }

    private static int getArrayValue(String[] parts) {
        String arrayType  = parts[0];
        // The index goes through parseInt, so it may itself be a variable: "event[temp]" reads the
        // slot numbered by ScriptLoader.tempValue.
        int    arrayIdx   = parseInt(parts[1]);
        if (arrayType.equals("event")) {
            return ScriptLoader.events[arrayIdx];
        }
        if (arrayType.equals("level")) {
            return GameEngine.heros[arrayIdx].level;
        }
        if (arrayType.equals("point")) {
            // point[n] reads 0 while locked and 1 otherwise.
            if (ProgressStore.isLocked(arrayIdx))
                return 0;
            return 1;
        }
        System.out.println(new StringBuffer().append("get array value error !!!   ").append(arrayType).toString());
        return Integer.MAX_VALUE;
    }

    /**
     * Rows are short pairs; returns the second value of the first row whose first value equals id,
     * and 0 for a null table or no match.
     */
    public static int lookupById(Vector table, int id) {
        if (table == null) return 0;
        for (int i = 0; i < table.size(); i++) {
            short[] row = (short[]) table.elementAt(i);
            if (row[0] == id) {
                return row[1];
            }
        }
        return 0;
    }

    private void setArrayValue(String[] parts, int value) {
        String arrayType = parts[0];
        int    arrayIdx  = parseInt(parts[1]);
        if (arrayType.equals("event")) {
            // Only event slots are writable; the value is cast to byte, so 300 is stored as 44.
            ScriptLoader.events[arrayIdx] = (byte) value;
        } else {
            System.out.println(new StringBuffer().append("set array value error !!!    ").append(arrayType).toString());
        }
    }

    /**
     * Decimal text is parsed first; otherwise array references, temp, choice (any letter case),
     * battleResult and money are read. Any other name is printed and gives Integer.MAX_VALUE.
     */
    private static int parseIntOrVariable(String raw) {
        String trimmed = raw.trim();
        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            String[] parts = splitArrayRef(trimmed);
            if (parts != null) {
                return getArrayValue(parts);
            }
            if (trimmed.equals("temp")) {
                return ScriptLoader.tempValue;
            }
            if (trimmed.toLowerCase().equals("choice")) {
                return FrameClock.dialogLines;
            }
            if (trimmed.equals("battleResult")) {
                return BattleScreen.resultType;
            }
            if (trimmed.equals("money")) {
                return GameEngine.money;
            }
            System.out.println(new StringBuffer().append("get int value error !!!     ").append(raw).toString());
            return Integer.MAX_VALUE;
        }
    }

    /**
     * An array target receives val; temp gets the expression evaluated again; any other plain name
     * is ignored without a message.
     */
    private void assignValue(String target, String valueExpr) {
        String[] parts = splitArrayRef(target);
        int val = evalArithmetic(valueExpr);
        if (parts != null) {
            setArrayValue(parts, val);
        } else if (target.equals("temp")) {
            ScriptLoader.tempValue = evalArithmetic(valueExpr);
        }
    }

    /**
     * Copies text outside <...> and replaces each tag: "<int money>" with money at 250 turns
     * "Gold: <int money>" into "Gold: 250", <str ...> gives the fixed marker and other tag names
     * are dropped. A tag left open at the end is dropped too.
     */
    public static String evaluateTemplate(String template) {
        StringBuffer result = new StringBuffer();
        boolean outsideTag = true;
        StringBuffer tagContent = new StringBuffer();
        for (int i = 0; i < template.length(); i++) {
            char ch = template.charAt(i);
            if (ch == '<') {
                outsideTag = false;
            } else if (ch == '>') {
                outsideTag = true;
                String tagStr   = tagContent.toString();
                String[] tokens = splitBy(tagStr, " ");
                if (tokens[0].equals("int")) {
                    result.append(parseIntOrVariable(tokens[1]));
                } else if (tokens[0].equals("str")) {
                    result.append(errorString(tokens[1]));
                }
                tagContent = new StringBuffer();
            } else if (outsideTag) {
                result.append(ch);
            } else {
                tagContent.append(ch);
            }
        }
        return result.toString();
    }
}
