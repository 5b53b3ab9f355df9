/* 角色类：一切在场景中个命令、可用脚本命令的物体，都是一个角色，例如：NPC、宝箱等。*/
public class Actor {

    EffectLookup stage;

    int frameDelay;
    int stepCounter;

    /**
     * The index is narrowed to a byte before it is stored in the int field, so only values in
     * -128..127 survive unchanged.
     */
    public Actor(EffectLookup stage, int index) {
        this.index = (byte) index;
        this.stage = stage;
    }

    // 从数组中载入角色数据
    public void loadFromData(short[] values) {
        // Expects at least six entries in this order: name, visible flag, behavior, mirrored flag,
        // shadow flag and sprite code. reset() then derives the sprite, position and facing from
        // the sprite code.
        name = ScriptInterpreter.shortToString(values[0]);
        visible = ScriptInterpreter.toFlag(values[1]);
        behavior = (byte) ScriptInterpreter.toNumber(values[2]);
        mirrored = ScriptInterpreter.toFlag(values[3]);
        hasShadow = ScriptInterpreter.toFlag(values[4]);
        spriteCode = values[5];
        reset();
    }

    /**
     * Returns the actor to idle with default speed and timing, then reloads the sprite spec. Field
     * 0 is the sprite id, 1 is x, 2 and 4 give y, and 5 is the facing.
     */
    public void reset() {
        action = STATE_IDLE;
        nextAction = action;
        animFrame = 0;
        animLength = 8;
        holdCounter = 0;
        stepCounter = 0;
        waypointIndex = 0;
        waypoints = null;
        moveSpeed = 4;
        defaultSpeed = 4;
        frameDelay = 1;
        short[] spec = ScriptInterpreter.getSpriteData(spriteCode);
        this.spriteId = (byte) spec[0];
        // This local copy shadows the field, so the remapping below affects only the image lookup.
        // The field keeps the original id for the frame tables, drawing and collision checks.
        int spriteId = this.spriteId;
        if (this.spriteId == 35)
            spriteId = 28;
        if (this.spriteId == 32)
            spriteId = 31;
        if (this.spriteId == 10)
            spriteId = 4;
        if (this.spriteId == 9)
            spriteId = 8;
        imageIndex = EffectLookup.findItemId(spriteId + "");
        if (imageIndex == -1)
            System.out.println("not find the Sprite`s imageIndex!!");
        pixelX = spec[1];
        // The 16 offset shifts the sprite's anchor row. For example, spec[2]=100 and spec[4]=32
        // give pixelY=84.
        pixelY = spec[2] - spec[4] + 16;
        facing = startFacing = spec[5];
        baseDirection = direction = facing;
        // Syncing here makes the actor count as centered on its tile, so the first advance() can
        // apply queued actions.
        syncTile();
        if (this.spriteId == 33 && mirrored)
            setAction(7);
        if (this.spriteId == 0) {
            if (EffectLookup.debugMode) {
            }
        }
    }

    // 同步角色存放位置
    public void syncTile() {
        // The tile row is kept one pixel above pixelY; advance() and getTileY() add the 1 back
        // when comparing.
        tileX = pixelX;
        tileY = pixelY - 1;
    }

    // 主角处理传入的方向键盘执行命令
    public void onKey(int key) {
        // Input is dropped while a scripted move, hold or one-shot action is running, and until
        // scripts are ready.
        if (moving || pendingStop || holding)
            return;
        if (!ScriptLoader.ready)
            return;
        switch (key) {
            case KEY_RIGHT: // 右方向键
            case 54:        // 数字键6
                // setAction only queues the state. The direction is applied in advance() through
                // chooseTurn once the actor is centered on a tile.
                setAction(STATE_MOVING);
                inputDirection = DIR_RIGHT;
                clearTurn();
                break;
            case -3:        // 左方向键
            case 52:        // 数字键4
                setAction(STATE_MOVING);
                inputDirection = DIR_LEFT;
                clearTurn();
                break;
            case -2:        // 下方向键
            case 56:        // 数字键8
                setAction(STATE_MOVING);
                inputDirection = DIR_DOWN;
                clearTurn();
                break;
            case -1:        // 上方向键
            case 50:        // 数字键2
                setAction(STATE_MOVING);
                inputDirection = DIR_UP;
                clearTurn();
                break;
        }
    }

    /**
     * Cancels a pending turn. When already idle, it restarts the idle animation from its first
     * frame.
     */
    public void clearTurn() {
        turnPending = false;
        if (action == STATE_IDLE)
            animFrame = 0;
    }

    
    // 转动方向
    public void requestTurn() {
        if (!ScriptLoader.ready)
            return;
        // advance() acts on this flag only at a tile center, where it turns a walking player to
        // idle.
        turnPending = true;
    }
    /**
     * Reads spriteFrames[sprite][action][animFrame][field]. Fields are 0 image frame, 1 flip bit,
     * 2 hold ticks, 3 and 4 x offset (normal and reversed), and 5 y offset. A missing action falls
     * back to row 0, with animFrame taken modulo that row's length.
     */
    private byte lookupFrame(byte action, byte off) {
        if (GameData.spriteFrames[spriteId] == null)
            return 0;
        if (GameData.spriteFrames[spriteId][action] == null)
            return GameData.spriteFrames[spriteId][0][animFrame
                    % GameData.spriteFrames[spriteId][0].length][off];
        return GameData.spriteFrames[spriteId][action][animFrame][off];
    }

    private void setAnim(byte action, boolean reverse) {
        // Reversing XORs the flip bit and reads the x offset from field 4 instead of 3. For
        // example, flip bit 0 becomes 1 when reverse is true.
        imageFrame = lookupFrame(action, (byte) 0);
        // 精灵31、32朝上或朝下时保留原翻转标志
        if (spriteId != 31 && spriteId != 32
                || direction != DIR_UP && direction != DIR_DOWN)
            flipFlag = (byte) (reverse ? 1 ^ lookupFrame(action, (byte) 1)
                    : lookupFrame(action, (byte) 1));
        offsetX = (byte) (lookupFrame(action, reverse ? (byte) 4 : (byte) 3) * -1);
        offsetY = (byte) (lookupFrame(action, (byte) 5) * -1);
        // The hold count is reloaded only once it has run out, so each image frame is shown for
        // its own tick count before animFrame moves on.
        if (holdCounter <= 0)
            holdCounter = lookupFrame(action, (byte) 2);

    }

    public void update() {
        // Scripted states are checked before advance() runs. A hold ends only when its tile count
        // is used up and the actor stands exactly on its tile.
        if (holding) {
            if (holdFrames == 0 && pixelX == tileX
                    && pixelY == tileY + 1) {
                setAction(STATE_IDLE);
                holding = false;
                // Keeps the final walking direction as the idle facing.
                startFacing = direction;
                fireCallback();
            }
        } else if (moving) {
            // Steers along x first, then y, so a scripted move to a target follows an L-shaped
            // path.
            if (pixelX < targetX)
                setFacing(DIR_RIGHT);
            else if (pixelX > targetX)
                setFacing(DIR_LEFT);
            else if (pixelY < targetY)
                setFacing(DIR_DOWN);
            else if (pixelY > targetY)
                setFacing(DIR_UP);
            else {
                setAction(STATE_IDLE);
                moving = false;
                // The move ends by reporting completion to the interpreter that registered the
                // callback.
                fireCallback();
            }

        }
        advance();
    }

    public void advance() {

        // These are recomputed every tick. totalDx and totalDy end up equal to the current pixel
        // position.
        extraOffset = 0;
        totalDx = 0;
        totalDy = 0;
        // Action, direction and speed changes are applied only here, so an actor never turns or
        // changes speed between tiles.
        atTileCenter = pixelX == tileX && pixelY == tileY + 1;
        if (atTileCenter) {
            if (action == STATE_MOVING && turnPending && !moving
                    && !holding) {
                setAction(STATE_IDLE);
                turnPending = false;
                animFrame = 0;
            }
            if (action != nextAction) {
                action = nextAction;
                holdCounter = 0;
                animFrame = 0;
            }
            // Only the actor matching currentNpc follows keyboard input, and chooseTurn may
            // sidestep an obstacle.
            if (ScriptLoader.ready && action == STATE_MOVING
                    && index == EffectLookup.currentNpc)
                setFacing(chooseTurn(inputDirection));
            facing = startFacing;
            direction = baseDirection;
            moveSpeed = defaultSpeed;
        }
        // Integer division, so moveSpeed must not be 0. If tileWidth were 16, speed 4 gives
        // 4-pixel steps and 4 steps per tile, while speed 8 gives 2-pixel steps.
        stepSize = MapView.tileWidth / moveSpeed;
        switch (action) {
        case STATE_MOVING:
            switch (direction) {
            case DIR_UP:
                setAnim(ANIM_WALK_UP, false);
                break;

            case DIR_RIGHT:
                setAnim(ANIM_WALK_SIDE, true);
                break;

            case DIR_DOWN:
                setAnim(ANIM_WALK_DOWN, false);
                break;

            case DIR_LEFT:
                setAnim(ANIM_WALK_SIDE, false);
                break;
            }
            // Unit step from the facing: right is +1, left is -1, down is +1 and up is -1, and the
            // other axis is 0.
            stepX = facing != DIR_RIGHT ? facing != DIR_LEFT ? 0 : -1
                    : 1;
            stepY = facing != DIR_DOWN ? facing != DIR_UP ? 0 : -1
                    : 1;
            // The next tile is claimed at once by moving tileX and tileY, and the pixels catch up
            // over later ticks. When the tile is blocked, didMove stays false and the pixels do
            // not move.
            if (atTileCenter) {
                move(stepX * MapView.tileWidth, stepY
                        * MapView.tileWidth);
                // holdFrames counts tiles entered during a hold, not ticks.
                if (holdFrames > 0)
                    holdFrames--;
            }
            // Pixels move only on ticks where stepCounter is 0. With frameDelay 2, the actor moves
            // every other tick.
            if (didMove && stepCounter == 0) {
                pixelX += stepX * stepSize;
                pixelY += stepY * stepSize;
            }
            if (++stepCounter >= frameDelay) {
                stepCounter = 0;
                holdCounter--;
                if (holdCounter <= 0)
                    animFrame++;
                // The walk cycle wraps at animLength, which reset() sets to 8.
                if (animFrame == animLength) {
                    animFrame = 0;
                    holdCounter = 0;
                }
            }
            break;

        case STATE_IDLE:
            switch (direction) {
            case 0:
                setAnim(ANIM_IDLE_UP, false);
                break;

            case 1:
                setAnim(ANIM_IDLE_SIDE, true);
                break;

            case 2:
                setAnim(ANIM_IDLE_DOWN, false);
                break;

            case 3:
                setAnim(ANIM_IDLE_SIDE, false);
                break;
            }
            // An idle actor drops any pending turn, so a turn request made while idle is lost.
            turnPending = false;
            holdCounter--;
            if (holdCounter <= 0)
                animFrame++;
            // The idle loop wraps at the frame count of the sprite's first action row.
            if (animFrame == (GameData.spriteFrames[spriteId] == null ? 0
                    : GameData.spriteFrames[spriteId][0].length)) {
                animFrame = 0;
                holdCounter = 0;
            }

            break;

        case ACTION_PUSH:
            // Push holds frame 0 of the idle pose, while draw() adds bobTable offsets to its
            // height.
            animFrame = 0;
            switch (direction) {
            case 0:
                setAnim(ANIM_IDLE_UP, false);
                break;

            case 1:
                setAnim(ANIM_IDLE_SIDE, true);
                break;

            case 2:
                setAnim(ANIM_IDLE_DOWN, false);
                break;

            case 3:
                setAnim(ANIM_IDLE_SIDE, false);
                break;
            }
            bobIndex++;
            // When the bob table is used up, the actor returns to idle and reports completion.
            if (bobIndex >= bobTable.length) {
                bobIndex = 0;
                setAction(STATE_IDLE);
                fireCallback();
                pendingStop = false;
            }
            break;

        default:
            // Other actions use their own frame row, mirrored when facing right.
            setAnim(action, direction == DIR_RIGHT);
            if (++animFrame >= (GameData.spriteFrames[spriteId] == null ? 0
                    : GameData.spriteFrames[spriteId][GameData.spriteFrames[spriteId][action] == null ? 0 : action].length)) {
                animFrame = 0;
                // A one-shot action started by requestStop reports completion when its frames
                // wrap. Without pendingStop, the action loops.
                if (pendingStop) {
                    fireCallback();
                    pendingStop = false;
                }
            }
            break;
        }
        totalDx += pixelX;
        totalDy += pixelY;
        updateBehavior();
    }

    void updateBehavior() {
        if (behavior == 0)
            return;
        switch (behavior) {
        case 1:
            // Wander decisions are made only at the start of an animation cycle, and wandering
            // forces speed 8 and delay 1.
            if (animFrame == 0) {
                moveSpeed = 8;
                defaultSpeed = 8;
                frameDelay = 1;
                switch (action) {
                default:
                    break;

                case STATE_MOVING:
                    // A wandering walk lasts waitTimer more cycles, then the actor idles for
                    // WAIT_TIME cycles before replanning.
                    if (waitTimer > 0) {
                        waitTimer--;
                        setAction(STATE_MOVING);
                    } else {
                        setAction(STATE_IDLE);
                        waitTimer = WAIT_TIME;
                    }
                    break;

                case STATE_IDLE:
                    if (waitTimer > 0) {
                        waitTimer--;
                        break;
                    }
                    replan();
                    // After a replan that chose walking, the timer is 1; after one that chose
                    // idle, it is WAIT_TIME.
                    waitTimer = (byte) (nextAction == STATE_MOVING ? 1 : WAIT_TIME);
                    break;
                }
            }
            break;

        case 2:
            // Patrol needs setWaypoints first. The index wraps, so with 3 waypoints, index 2 goes
            // back to 0.
            targetX = waypoints[waypointIndex][0];
            targetY = waypoints[waypointIndex][1];
            if (pixelX < targetX)
                setFacing(DIR_RIGHT);
            else if (pixelX > targetX)
                setFacing(DIR_LEFT);
            else if (pixelY < targetY)
                setFacing(DIR_DOWN);
            else if (pixelY > targetY)
                setFacing(DIR_UP);
            else {
                setAction(STATE_IDLE);
                waypointIndex = (byte) ((waypointIndex + 1) % waypoints.length);
            }
            // This compares the current action, not the queued one. An idle queued on arrival
            // therefore stays only while the actor is still walking.
            if (action != STATE_MOVING)
                setAction(STATE_MOVING);
            break;
        }
    }

    void replan() {
        byte dirs[] = {};
        byte acts[] = {};
        // Picks a random facing, then tests the tile one step ahead of it. A chosen walk is
        // cancelled when that tile cannot be entered.
        setFacing(dirs[EffectLookup.randomBelow(dirs.length - 1)]);
        int dx = startFacing != DIR_RIGHT ? startFacing != DIR_LEFT ? 0 : -1
                : 1;
        int dy = startFacing != DIR_DOWN ? startFacing != DIR_UP ? 0 : -1
                : 1;
        int px = tileX + dx * MapView.tileWidth;
        int py = tileY + dy * MapView.tileHeight;
        setAction(acts[EffectLookup.randomBelow(acts.length - 1)]);
        if (nextAction == STATE_MOVING && !canEnter(px, py))
            setAction(STATE_IDLE);
    }

    public void draw() {
        // Hidden actors and actors without an image draw nothing.
        if (!visible || imageIndex == -1)
            return;
        if (hasShadow) {
            // The last argument of each draw call is a depth of pixelY+30, so actors lower on
            // screen are layered over higher ones.
            stage.drawCircle(pixelX + 0 + 8, pixelY - 4 - 4 + 4,
                    16, 8, 0,
                    pixelY + 30);

        }
        if (action == ACTION_PUSH)
            offsetY += bobTable[bobIndex];
        if (spriteId == 31 || spriteId == 32)
            drawBody();
        else if (GameData.spriteParts[spriteId] == null) {
            // There are three paths: a whole image when the sprite has no parts (centered within
            // 16 pixels when it also has no frames), a single part frame, or a layered frame.
            // Sprite 33 gets a depth one lower.
            if (GameData.spriteFrames[spriteId] == null)
                RenderUtil.drawImage(imageIndex, pixelX + (16 -
                        RenderUtil.getImage(imageIndex).getWidth()) / 2 + 0, pixelY - 4 + 4, 36, (byte) 0, pixelY + 30);
            else
                RenderUtil.drawImage(
                        imageIndex,
                        pixelX + 0 + offsetX + 8,
                        pixelY - 4 + offsetY - 4 + 4, 36, (byte) 0, pixelY + 30);
        } else if (GameData.spriteLayouts[spriteId] == null)
            RenderUtil.drawImageFrame(imageIndex, pixelX + 0 + offsetX + 8,
                    pixelY - 4 + offsetY - 4 + 4,
                    GameData.spriteParts[spriteId][imageFrame],
                    36, flipFlag != 0 ? (byte) 1 : 0
                    , pixelY + 30);
        else
            RenderUtil.drawLayeredImage(imageIndex, GameData.spriteLayouts
                    [spriteId], GameData.spriteParts[spriteId], pixelX + 0 + offsetX + 8,
                    pixelY - 4 + offsetY - 4 + 4, imageFrame,
                    flipFlag != 0, spriteId == 33 ? pixelY + 30 - 1 : pixelY + 30);
        // The action icon is drawn 40 pixels above the actor and advances its own timing during
        // drawing.
        drawEffectFrame(pixelX, pixelY - 40, pixelY + 30);
        // (animTick % 12) / 2 cycles through 0..5, each value lasting two ticks. For example, tick
        // 7 gives 3.
        if (EffectLookup.debugMode && index == EffectLookup.currentNpc
                && ScriptLoader.ready)
            drawEffect(pixelX + 8, pixelY - 4, ((GameState.animTick % 12) / 2), pixelY);
    }

    // 主角动作说明图
    void drawEffect(int x, int y, int effectid, int priority) {
        final byte effect[][] = {};
        byte txt = effect[effectid][0];
        int off = 0;
        byte flipX = (byte) (effect[effectid][3] * -1);
        byte flipY = (byte) (effect[effectid][4] * -1);
        byte flip = (byte) (effect[effectid][5] * -1);
        // off is always 0 here, so the x offset from column 3 is used and no mirroring is applied.
        RenderUtil.drawPartsLayers((short) 112, new byte[][]{}, new byte[][]{}, x + (off == 0 ? flipX : flipY), y + flip, txt, off != 0, priority + 30 + 1);
    }

    // 绘制精灵31、32
    void drawBody() {
        // Sprites 31 and 32 pass flipFlag != 1, so they draw mirrored when the flip bit is 0.
        if (spriteId == 31)
            RenderUtil.drawLayeredImage(imageIndex, new short[][]{}, 
            new short[][]{}, pixelX + 0 + offsetX + 8, pixelY - 4 + offsetY -4 + 4, imageFrame, flipFlag != 1, pixelY + 30);
        else
            RenderUtil.drawLayeredImage(imageIndex, new short[][]{new short[0], {}, {}, {}}, 
                    new short[][]{}, pixelX + 0 + offsetX + 8, pixelY - 4 + offsetY -4 + 4, imageFrame, flipFlag != 1, pixelY + 30);
    }
    /**
     * Used to center the action icon horizontally over the actor.
     */
    short spriteWidth = 16;
    short spriteHeight = 16;

    // 绘制动作说明图
    public void drawEffectFrame(int x, int y, int priority) {
        // Uses row 20 of the effect tables. Field 2 of each frame gives the ticks it is shown.
        // Timing advances per draw call, not per update.
        if (effectId == -1)
            return;
        int flipX = -1 * GameData.effectFrames[20][effectId][effectFrame][3];
        int flipY = -1 * GameData.effectFrames[20][effectId][effectFrame][5];
        byte imageId = GameData.effectFrames[20][effectId][effectFrame][0];
        if (effectDelay <= 0)
            effectDelay = GameData.effectFrames[20][effectId][effectFrame][2];
        RenderUtil.drawPartsLayers((short) 76, GameData.effectLayouts
                [20], GameData.effectParts[20], x + spriteWidth / 2 + flipX + 2, y
                + flipY - 3, imageId, false, priority);
        effectDelay--;
        if (effectDelay <= 0)
            effectFrame++;
        // After the last frame, the effect clears itself and reports completion, so a callback
        // must be registered before playEffect.
        if (effectFrame >= GameData.effectFrames[20][effectId].length) {
            effectFrame = 0;
            effectId = -1;
            fireCallback();
        }
    }
    public static final byte ANIM_IDLE_DOWN = 0;
    public static final byte ANIM_IDLE_UP = 1;
    public static final byte ANIM_IDLE_SIDE = 2;
    public static final byte ANIM_WALK_DOWN = 3;
    public static final byte ANIM_WALK_UP = 4;
    public static final byte ANIM_WALK_SIDE = 5;
    public static final byte ANIM_6 = 6;

    /**
     * Shows the actor at a position with all facing fields set to face. It leaves the action
     * untouched and syncs the tile so the actor counts as centered.
     */
    public void placeAt(int x, int y, int face) {
        visible = true;
        pixelX = x;
        pixelY = y;
        facing = face;
        baseDirection = face;
        startFacing = baseDirection;
        direction = baseDirection;
        syncTile();
    }




    /**
     * effectDelay is not reset here; drawEffectFrame reloads it only once it reaches 0 or below.
     */
    public void playEffect(int id) {
        effectId = id;
        effectFrame = 0;
    }





    public void hide() {
        visible = false;
        // Besides hiding the actor, this releases its image; showing it again would need an image
        // index looked up again.
        RenderUtil.releaseImage(imageIndex);
    }








    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        // Adds back the one-pixel offset kept by syncTile, so callers get the pixel row.
        return tileY + 1;
    }

    /**
     * The offsets are in pixels and are applied to the tile position only when canEnter allows it.
     */
    public void move(int dx, int dy) {
        if (canEnter(tileX + dx, tileY + dy)) {
            tileX += dx;
            tileY += dy;
            didMove = true;
        } else {
            didMove = false;
        }
    }

    public boolean canEnter(int px, int py) {
        // Sprites 31 and 32 ignore all collision. Other sprites need standable map ground with no
        // actor and no object at that point.
        MapView map = EffectLookup.screen;
        if (spriteId == 31 || spriteId == 32)
            return true;
        if (!map.canStandAt(px, py))
            return false;
        if (this.stage.findNpcAt(px, py) != -1)
            return false;
        if (map.findObjectAt(px, py) != -1)
            return false;
        return true;
    }

    // 沿给定方向探测可通行的格子距离
    int probeDistance(int originX, int originY, int stepX, int stepY) {
        // Returns the first passable distance, in steps of 1..MIN_STEP, or Integer.MAX_VALUE when
        // none is found. With MIN_STEP 1, only the adjacent tile is tested.
        for (int i = 1; i <= MIN_STEP; i++)
            if (canEnter(originX + stepX * i, originY + stepY * i))
                return i;

        return 0x7fffffff;
    }

    boolean isClearFor(int stepX, int stepY, int tiles) {
        // Tests at most MIN_STEP tiles from the actor's own tile, so a MAX_VALUE gap still checks
        // just one tile.
        for (int i = 1; i <= Math.min(tiles, MIN_STEP); i++)
            if (!canEnter(tileX + stepX * i, tileY + stepY * i))
                return false;

        return true;
    }

    /**
     * When the tile ahead is blocked by terrain or an object, this slides toward the side with the
     * nearer opening. For example, moving up with the blocked tile's left neighbour free gives
     * leftGap 1 < MAX_VALUE. If the actor's own left tile is clear, DIR_LEFT is returned.
     */
    byte chooseTurn(byte requested) {
        int stepX = requested != DIR_RIGHT ? requested != DIR_LEFT ? 0 : -1
                : 1;
        int stepY = requested != DIR_DOWN ? requested != DIR_UP ? 0 : -1
                : 1;
        int nextX = tileX + stepX * MapView.tileWidth;
        int nextY = tileY + stepY * MapView.tileHeight;
        if (canEnter(nextX, nextY))
            return requested;
        // An actor in the way keeps the requested direction; the step then fails in move() and the
        // actor stays put.
        if (stage.findNpcAt(nextX, nextY) != -1)
            return requested;
        switch (requested) {
        default:
            break;

        case DIR_UP:
        case DIR_DOWN:
            int leftGap = probeDistance(nextX, nextY, -MapView.tileWidth, 0);
            int rightGap = probeDistance(nextX, nextY, MapView.tileWidth, 0);
            if (leftGap < rightGap && isClearFor(-MapView.tileWidth, 0, leftGap)
                    || leftGap > rightGap && leftGap <= MIN_STEP
                    && isClearFor(-MapView.tileWidth, 0, leftGap)
                    && !isClearFor(MapView.tileWidth, 0, rightGap))
                return DIR_LEFT;
            if (rightGap < leftGap && isClearFor(MapView.tileWidth, 0, rightGap)
                    || leftGap < rightGap && rightGap <= MIN_STEP
                    && isClearFor(MapView.tileWidth, 0, rightGap)
                    && !isClearFor(-MapView.tileWidth, 0, leftGap))
                return DIR_RIGHT;
            break;

        case DIR_RIGHT:
        case DIR_LEFT:
            int upGap = probeDistance(nextX, nextY, 0, -MapView.tileWidth);
            int downGap = probeDistance(nextX, nextY, 0, MapView.tileWidth);
            if (upGap < downGap && isClearFor(0, -MapView.tileWidth, upGap)
                    || upGap > downGap && upGap <= MIN_STEP
                    && isClearFor(0, -MapView.tileWidth, upGap)
                    && !isClearFor(0, MapView.tileWidth, downGap))
                return DIR_UP;
            if (downGap < upGap && isClearFor(0, MapView.tileWidth, downGap)
                    || upGap < downGap && downGap <= MIN_STEP
                    && isClearFor(0, MapView.tileWidth, downGap)
                    && !isClearFor(0, -MapView.tileWidth, upGap))
                return DIR_DOWN;
            break;
        }
        return requested;
    }

    public void setCallback(ScriptInterpreter interpreter, short token) {
        // fireCallback dereferences owner and then clears it, so each registration reports
        // completion exactly once.
        owner = interpreter;
        callbackId = token;
    }

    public void fireCallback() {
        owner.completeCommand(callbackId);
        owner = null;
    }

    public void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
        setAction(STATE_MOVING);
        // update() steers toward the target every tick until both coordinates match.
        moving = true;
    }

    public void hold(boolean turnAway, int duration) {
        // Turns the facing around. For example, right (1) becomes (1+2)%4 = 3, which is left.
        if (turnAway)
            startFacing = (facing + 2) % 4;
        holdFrames = duration;
        setAction(STATE_MOVING);
        holding = true;
    }

    public void requestStop(int action) {
        // The action plays once. Completion is reported when its frames wrap in advance(), or when
        // the bob ends for push.
        pendingStop = true;
        setAction(action);
    }

    public void setSpeedIndex(int index) {
        // Indexes at or past the table end are ignored. The new speed takes effect at the next
        // tile center, where moveSpeed is reloaded.
        if (index >= speedTable.length)
            return;
        defaultSpeed = speedTable[index];
    }

    public void setDelayIndex(int index) {
        if (index >= delayTable.length)
            return;
        // Indexes at or past the table end are ignored.
        frameDelay = delayTable[index];
    }

    void setSpriteId(int id) {
        // Unlike reset(), this does no remapping of the image id.
        spriteId = (byte) id;
        imageIndex = EffectLookup.findItemId(spriteId + "");
    }

    void setWaypoints(short[] coords) {
        behavior = 2;
        // Coordinates come in x,y pairs, and an odd trailing value is dropped. For example,
        // {10,20,30,40} becomes the two points (10,20) and (30,40).
        waypoints = new short[coords.length / 2][2];
        for (int i = 0; i < waypoints.length; i++) {
            waypoints[i][0] = coords[i * 2];
            waypoints[i][1] = coords[1 + i * 2];
        }
    }

    // 方向名转为方向值，不是方向名时按数字解析
    public static int parseDirection(String s) {
        // A name match returns its array index, so "right" gives 1, "down" gives 2 and "left"
        // gives 3, matching the DIR constants. Anything else is parsed as a number.
        for (int i = 0; i < DIR_NAMES.length; i++) {
            if (s.equals(DIR_NAMES[i]))
                return i;
        }
        return ScriptInterpreter.stringToNumber(s);
    }

    public void setFacing(int startF) {
        // Only stages the facing; advance() copies it into facing and direction at the next tile
        // center.
        startFacing = startF;
        baseDirection = startFacing;
    }

    public void setAction(int a) {
        // Queued only; advance() switches to it at the next tile center and restarts the
        // animation.
        nextAction = (byte) a;
    }

    /**
     * These flags mark a scripted move, a scripted hold, the last tile claim succeeding, and a
     * one-shot action waiting to report completion.
     */
    boolean moving;
    boolean holding;
    boolean didMove;
    boolean pendingStop;
    boolean mirrored;
    boolean visible = true;
    boolean turnPending;
    boolean atTileCenter;
    boolean hasShadow;
    /**
     * The current state and the queued state; the queued one is applied only at tile centers.
     */
    byte action;
    byte nextAction;
    int index;
    /**
     * Ticks left before animFrame advances, reloaded from frame field 2.
     */
    byte holdCounter;
    byte flipFlag;
    short callbackId;
    short spriteCode;
    int spriteId;
    short[][] waypoints;
    String name;
    int[][] frameTable;
    byte reserved;

    byte imageFrame;
    short imageIndex;
    /**
     * The bob offsets for push, and the per-index speed divisors and frame delays chosen by
     * scripts.
     */
    static byte[] bobTable = {};
    static byte[] speedTable = {};
    static byte[] delayTable = {};
    int targetX;
    int targetY;
    byte waitTimer;
    static byte WAIT_TIME = 3;
    byte waypointIndex;
    byte effectDelay;
    ScriptInterpreter owner;
    /**
     * The index in this array matches the DIR constant values.
     */
    public static final String[] DIR_NAMES = {"", "right", "down",
            "left"};
    public static final byte DIR_NONE = 0;
    public static final byte KEY_RIGHT = -4;
    int pixelX;
    int pixelY;
    int facing;
    int startFacing;
    int tileX;
    int tileY;
    int stepSize;
    int animFrame;
    byte animLength;
    int stepX = 0;
    int stepY = 0;
    int effectId = -1;
    int effectFrame;
    int effectIndex = -1;
    byte bobIndex;
    byte offsetX;
    byte offsetY;
    int extraOffset;
    int direction;
    int baseDirection;
    int moveSpeed;
    int defaultSpeed;
    int totalDx;
    int totalDy;
    byte behavior;
    byte inputDirection;
    int holdFrames;
    /**
     * The movement states are negative so they never collide with frame table action rows, which
     * start at 0.
     */
    public static final byte STATE_MOVING = -2;
    public static final byte STATE_IDLE = -1;
    public static final byte ACTION_UP = 0;
    public static final byte ACTION_RIGHT = 1;
    public static final byte ACTION_DOWN = 2;
    public static final byte ACTION_LEFT = 3;
    public static final byte ACTION_ATTACK = 4;
    public static final byte ACTION_HURT = 5;
    public static final byte ACTION_JUMP = 6;
    public static final byte ACTION_DIE = 7;
    public static final byte ACTION_SPIN = 8;
    public static final byte ACTION_SLEEP = 9;
    public static final byte ACTION_SHOOT = 10;
    public static final byte ACTION_CAST = 11;
    public static final byte ACTION_BLOCK = 12;
    public static final byte ACTION_GUARD = 13;
    public static final byte ACTION_PUSH = 14;
    public static final byte ACTION_PULL = 15;
    /**
     * Caps how far chooseTurn probes sideways for an opening.
     */
    static final int MIN_STEP = 1;
    public static final byte DIR_UP = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 3;
    private static final byte BEHAVIOR_WANDER = 1;


}
