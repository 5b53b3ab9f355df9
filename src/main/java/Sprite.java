/**
 * Holds one map character's position, facing, animation and movement state, and advances and draws
 * it once per frame. load or init place it; update handles chase and wait logic, then
 * stepAnimation picks a frame group from animState and direction, moves posX/posY toward a
 * tile-aligned target, and calls updateMode for wandering or waypoint patrol. Requests made
 * through setAnimState and setFacing take effect only when the sprite stands on its target, so a
 * step is never cut mid-tile. render queues the frame, shadow, overlay and badge to RenderUtil at
 * depth posY + 30, and release tells an attached ScriptInterpreter that a wait, chase, action or
 * overlay has finished.
 */
public class Sprite {

	/**
	 * Multiplier for behaviour mode 1's speed divisor: 1 * 8 gives 8, so each move is a tileWidth
	 * over 8 pixels.
	 */
	private static final byte DEFAULT_MODE = 1;
	/**
	 * 静止状态
	 */
	public static final byte STATE_IDLE    = -1;
	/**
	 * 行动状态
	 */
	public static final byte STATE_MOVING  = -2;


	public static final byte KEY_NONE = 0;

	/**
	 * Same value as the right-arrow code that onKey accepts.
	 */
	public static final byte KEY_RIGHT = -4;

	/**
	 * Animation group indices, used as the second index of GameData.spriteFrames[spriteId]; idle
	 * groups are 0 to 2 and walk groups 3 to 5, and each side group serves both left and right,
	 * with right drawn mirrored.
	 */
	public static final byte ANIM_IDLE_DOWN = 0;

	public static final byte ANIM_IDLE_UP = 1;

	public static final byte ANIM_IDLE_SIDE = 2;

	/**
	 * 从上向下走,下面
	 */
	public static final byte ANIM_WALK_DOWN = 3;

	public static final byte ANIM_WALK_UP = 4;

	public static final byte ANIM_WALK_SIDE = 5;

	public static final byte ANIM_6 = 6;

	public static final byte ANIM_7 = 7;

	public static final byte ANIM_8 = 8;

	public static final byte ANIM_9 = 9;

	public static final byte ANIM_10 = 10;

	public static final byte ANIM_11 = 11;

	public static final byte ANIM_12 = 12;

	public static final byte ANIM_13 = 13;

	/**
	 * As an animState, shows the idle frame for the current direction while bobOffsets shifts
	 * offsetY each tick, then returns to idle and releases the owner.
	 */
	public static final byte ANIM_SPECIAL = 14;

	public static final byte ANIM_15 = 15;




	public static final byte SUBSTATE_0 = 0;

	public static final byte SUBSTATE_1 = 1;

	public static final byte SUBSTATE_2 = 2;

	public static final byte SUBSTATE_3 = 3;

	public static final byte SUBSTATE_4 = 4;

	public static final byte SUBSTATE_5 = 5;

	public static final byte SUBSTATE_6 = 6;

	/**
	 * Opposite directions differ by 2, so (d + 2) % 4 reverses one, as startWait does; these
	 * values also index DIRECTION_NAMES.
	 */
	public static final byte DIR_UP    = 0;

	public static final byte DIR_RIGHT = 1;

	public static final byte DIR_DOWN  = 2;

	public static final byte DIR_LEFT  = 3;

	/**
	 * 生成序号
	 */
	int index;

	/**
	 * 精灵数据索引
	 */
	short spriteCode;


	boolean visible = true;
	GameEngine stage;
	int posX;
	int posY;
	/**
	 * Copied into speedDivisor at each tile boundary; setSpeedLevel sets it from speedTable.
	 */
	int baseSpeed;
	/**
	 * Each move is MapView.tileWidth / speedDivisor pixels, e.g. a 16-pixel tile with divisor 4
	 * moves 4 pixels.
	 */
	int speedDivisor;
	int stepPixels; //每帧移动的像素数
	/**
	 * 动画延迟计数
	 */
	int stepCounter;


	/**
	 * drawOverlay centres the overlay on half this width.
	 */
	short frameWidth = 16;
	short frameHeight = 16;
	/**
	 * 当前朝向，0代表上，1代表右，2代表下，3代表左
	 */
	int direction;
	/**
	 * Becomes direction, which selects the animation group, at the next tile boundary.
	 */
	int queuedDirection; //下一步的朝向
	/**
	 * Becomes facing, which sets the direction of travel, at the next tile boundary.
	 */
	int turnDirection;

	int pendingTicks;
	/**
	 * Set by markTurnPending; a walking sprite that reaches its tile with this set stops to idle,
	 * and any key press clears it.
	 */
	boolean turnPending;
	/**
	 * The sprite is at rest on its tile when posX == targetX and posY == targetY + 1, so targetY
	 * sits one pixel above the foot position.
	 */
	int targetX;
	int targetY;
	boolean atTarget;
	/**
	 * Direction of travel; dirDx and dirDy are derived from it.
	 */
	int facing;

	int accumX;
	int accumY;
	byte keyDirection;

	// 移动与动画：通过模式与状态调度不同行为
	byte animState;
	/**
	 * Requested state, copied into animState only when the sprite stands on its target.
	 */
	byte nextAnimState;
	int frameCounter;
	int[][] frameTable;
	/**
	 * Column 0 of the current frame row, used by render to pick the image part.
	 */
	byte frameIndex;
	/**
	 * Ticks per movement period; position changes only on the tick where stepCounter is 0.
	 */
	int frameDelay;

	/**
	 * 0 does nothing, 1 wanders at random, 2 patrols waypoints.
	 */
	byte behaviourMode;
	int lastSpriteId = -1;
	/**
	 * Walk frames counted before frameCounter wraps.
	 */
	byte framesPerCycle;
	/**
	 * -1 when no image named after the sprite was found; render then draws nothing.
	 */
	short imageIndex;
	boolean canActivate;

	int spriteId;
	boolean shadowEnabled;
	byte offsetX;
	byte offsetY;
	/**
	 * Ticks left on the current frame, reloaded from column 2 of the frame row when it reaches 0.
	 */
	byte stepTimer = 0;


	short[][] waypoints;

	boolean chasing;
	int chaseX;
	int chaseY;
	boolean moved;

	boolean waiting;
	int waitTicks;
	boolean hasPendingAction;
	byte flipFlag;


	/**
	 * In mode 1, counts animation cycles left before the next decision.
	 */
	byte retriesLeft;
	byte waypointIndex;

	byte animTimer;
	/**
	 * -1 means no overlay is playing.
	 */
	int overlayId = -1;
	int overlayFrame;

	/**
	 * Script to notify through release when the current command finishes.
	 */
	ScriptInterpreter owner;
	short ownerSlot;


	/**
	 * 0 shows no badge; otherwise badgeFrames[badgeIndex - 1] is drawn.
	 */
	byte badgeIndex;

	/**
	 * Per-tick vertical offsets for ANIM_SPECIAL; their count sets how many ticks it lasts.
	 */
	static byte[] bobOffsets = {};


	static byte  RETRY_COUNT = 3;

	/** 速度与节奏表 */
	static byte[] speedTable = {};
	static byte[] delayTable = {};

	/** 方向名称表 */
	public static final String[] DIRECTION_NAMES = { "", "right", "down", "left" };


	byte bobIndex;
	static final int UNIT = 1;


	public Sprite(GameEngine stage,int index) {
		// The byte cast wraps values above 127, e.g. 200 is stored as -56, and this value is
		// compared with GameEngine.heroShow.
		this.index = (byte) index;
		this.stage = stage;
	}

	/**
	 * 从脚本数据初始化精灵
	 */
	public void load(short[] data) {
		spriteName = ScriptInterpreter.stringOf(data[0]);
		visible = ScriptInterpreter.boolOf(data[1]);
		behaviourMode = (byte) ScriptInterpreter.intOf(data[2]);
		canActivate = ScriptInterpreter.boolOf(data[3]);
		shadowEnabled = ScriptInterpreter.boolOf(data[4]);
		// reset must run after spriteCode is set, since loadSpriteData reads it.
		spriteCode = data[5];
		reset();
	}

	/**
	 * 重置状态
	 */
	public void reset() {
		// Both states are set to idle so no state change is left pending.
		animState = STATE_IDLE;
		nextAnimState = animState;
		frameCounter = 0;
		framesPerCycle = 8;
		stepTimer = 0;
		stepCounter = 0;
		waypointIndex = 0;
		waypoints = null;
		speedDivisor = 4;
		baseSpeed = 4;
		frameDelay = 1;


		// Reloads position and facing from the sprite data, so a reset also puts the sprite back
		// at its start.
		loadSpriteData();
		// Sprite 33 that can be activated starts in group 7, applied at the first tile check.
		if (spriteId == 33 && canActivate) {
			setAnimState(7);
		}
		if(spriteId == 0 ){
			if(GameEngine.hasTick){
			}
		}
	}


	private void loadSpriteData() {
		short[] data = ScriptInterpreter.shortArrayOf(spriteCode);

		this.spriteId = (byte) data[0];

		// 部分精灵共用其他精灵的图片
		int spriteId = this.spriteId;
		if(this.spriteId == 35){
			spriteId = 28;
		}
		if(this.spriteId == 32){
			spriteId = 31;
		}
		if(this.spriteId == 10){
			spriteId = 4;
		}
		if(this.spriteId == 9){
			spriteId = 8;
		}

		// For example id 35 looks up "s28".
		imageIndex = GameEngine.findNameIndex("s"+spriteId);
		if(imageIndex == -1){
			System.out.println("not find the Sprite`s imageIndex!!");
		}

		posX = data[1];
		// Worked example: data[2] = 100 and data[4] = 32 give posY = 84.
		posY = data[2] - data[4] + 16;
		facing = turnDirection = data[5];
		queuedDirection = direction = facing;

		// Starting with the target equal to the position makes the first stepAnimation see a tile
		// boundary.
		syncTarget();
	}

	/**
	 * Restarts the frame counter for sprites 35, 36, 37 and 42, and for 35 also limits a walk
	 * cycle to one frame.
	 */
	private void applySpecialFrames() {
		//具体状态的分别应用
		switch (this.spriteId) {
			case 35:
				frameCounter = 0;
				framesPerCycle = 1;
				break;
			case 42:
				frameCounter = 0;
				break;
			case 36:
				frameCounter = 0;
				break;
			case 37:
				frameCounter = 0;
				break;

		}
	}




	/**
	 * 同步目标位置
	 */
	public void syncTarget() {
		targetX = posX;
		targetY = posY - 1;
	}


	public void onKey(int keyCode) {
		// Keys are ignored while chasing, waiting, running a queued action, or before
		// ScriptLoader.ready.
		if ((chasing) || (hasPendingAction) || (waiting) || (!ScriptLoader.ready)) {
			return;
		}
		// Each direction has two codes, e.g. -1 or 116 for up; only keyDirection and a walk
		// request are stored, and stepAnimation turns them into a facing through chooseTurn at the
		// next tile boundary, for the hero only.
		switch (keyCode)
		{
			case -1:
			case 116:
				setAnimState(STATE_MOVING);
				keyDirection = DIR_UP;
				clearTurnPending();
				break;
			case -3:
			case 102:
				setAnimState(STATE_MOVING);
				keyDirection = DIR_LEFT;
				clearTurnPending();
				break;
			case -4:
			case 104:
				setAnimState(STATE_MOVING);
				keyDirection = DIR_RIGHT;
				clearTurnPending();
				break;
			case -2:
			case 98:
				setAnimState(STATE_MOVING);
				keyDirection = DIR_DOWN;
				clearTurnPending();
		}
	}





	/**
	 * 清除回身等待状态
	 */
	public void clearTurnPending() {
		turnPending = false;
		// While idle, the idle animation restarts from its first frame.
		if (animState == STATE_IDLE) {
			frameCounter = 0;
		}
	}

	/**
	 * 标记回身等待状态
	 */
	public void markTurnPending() {
		if (!ScriptLoader.ready) {
			return;
		}
		turnPending = true;
	}

	/**
	 * 查询动画帧参数
	 */
	private byte lookupFrame(byte state, byte idx) {

		// Frame rows hold column 0 frame, 1 flip, 2 duration, 3 and 4 x offset for normal and
		// mirrored, 5 y offset; a sprite with no table reads 0 for every column.
		if(GameData.spriteFrames[spriteId] == null){
			return 0;
		}

		if(GameData.spriteFrames[spriteId][state] == null){ //该状态无数据时改用第0组
			// The fallback wraps frameCounter by the row count, e.g. counter 5 with 4 rows reads
			// row 1.
			return GameData.spriteFrames[spriteId][0][this.frameCounter % GameData.spriteFrames[spriteId][0].length][idx];
		}
		// Here frameCounter is used unwrapped, so callers must keep it below the group's row
		// count.
		return GameData.spriteFrames[spriteId][state][this.frameCounter][idx];
	}

	/**
	 * 根据状态与朝向解析动画帧与翻转
	 */
	private void loadAnimFrame(byte state, boolean reverse) {
		frameIndex = lookupFrame(state, (byte) 0);
		if((spriteId == 31 || spriteId ==32) && (direction == 0 ||  direction == 2)){
			// 这两种精灵朝上或朝下时保持原有翻转
		}else {
			// Mirrored drawing XORs the flip bit, so right shows the left frames flipped.
			flipFlag = (byte) (reverse ? lookupFrame(state, (byte) 1) ^ 1 : lookupFrame(state, (byte) 1));
		}
		offsetX = (byte) (0 - lookupFrame(state, (byte) (reverse ? 4 : 3)));
		offsetY = (byte) (0 - lookupFrame(state, (byte) 5));
		// The duration is loaded only after the previous one runs out, so each frame holds for its
		// own tick count.
		if (stepTimer <= 0) {
			stepTimer = lookupFrame(state, (byte) 2);
		}
	}

	/**
	 * 每帧更新
	 */
	public void update() {
		if (waiting) {
			// A wait ends when waitTicks has reached 0 and the sprite stands on its tile.
			if (waitTicks == 0 && posX == targetX && posY == targetY + 1) {
				setAnimState(STATE_IDLE);
				waiting = false;
				turnDirection = direction;
				release();
			}
		} else if (chasing) {
			// The chase fixes x before y and re-picks a direction every tick; it ends only when
			// the position equals the chase point exactly.
			if (posX < chaseX) {
				setFacing(DIR_RIGHT);
			} else if (posX > chaseX) {
				setFacing(DIR_LEFT);
			} else if (posY < chaseY) {
				setFacing(DIR_DOWN);
			} else if (posY > chaseY) {
				setFacing(DIR_UP);
			} else {
				setAnimState(STATE_IDLE);
				chasing = false;
				release();
			}
		}
		stepAnimation();
	}

	public void stepAnimation() {
		pendingTicks = 0;

		accumX = 0;
		accumY = 0;

		atTarget = posX == targetX && posY == targetY + 1;
		if (atTarget) {
			// A pending stop ends a key-driven walk at the tile just reached.
			if ((animState == STATE_MOVING) && (turnPending) && (!chasing) && (!waiting)) {
				setAnimState(STATE_IDLE);
				turnPending = false;
				frameCounter = 0;
			}
			// Applying a new state restarts its group at row 0 with a fresh duration.
			if (animState != nextAnimState) {
				animState = nextAnimState;
				stepTimer = 0;
				frameCounter = 0;
			}
			if ((ScriptLoader.ready) && (animState == STATE_MOVING) && (index == GameEngine.heroShow)) {
				setFacing(chooseTurn(keyDirection));
			}

			// facing and direction change only here, at a tile boundary.
			facing = turnDirection;
			direction = queuedDirection;
			speedDivisor = baseSpeed;
		}

		// Integer division, e.g. 16 / 8 = 2 pixels per move.
		stepPixels = MapView.tileWidth / speedDivisor;

		switch (animState)
		{
			case STATE_IDLE:
				switch (direction)
				{
					case DIR_UP:
						loadAnimFrame(ANIM_IDLE_UP, false);
						break;
					case DIR_RIGHT:
						loadAnimFrame(ANIM_IDLE_SIDE, true);
						break;
					case DIR_DOWN:
						loadAnimFrame(ANIM_IDLE_DOWN, false);
						break;
					case DIR_LEFT:
						loadAnimFrame(ANIM_IDLE_SIDE, false);
				}
				turnPending = false;
				stepTimer -= 1;
				if (stepTimer <= 0) {
					frameCounter += 1;
				}
				// Idle wraps at the row count of group 0, e.g. with 4 rows the counter goes 0 to 3
				// and back to 0.
				if (frameCounter == (GameData.spriteFrames[spriteId] == null?0:GameData.spriteFrames[spriteId][0].length)) {
					frameCounter = 0;
					stepTimer = 0;
				}
				break;
			case STATE_MOVING:
				switch (direction)
				{
					case DIR_UP:
						loadAnimFrame(ANIM_WALK_UP, false);
						break;
					case DIR_RIGHT:
						loadAnimFrame(ANIM_WALK_SIDE, true);
						break;
					case DIR_DOWN:
						loadAnimFrame(ANIM_WALK_DOWN, false);
						break;
					case DIR_LEFT:
						loadAnimFrame(ANIM_WALK_SIDE, false);
				}

				// Unit vector of facing, e.g. DIR_LEFT gives (-1, 0).
				dirDx = (facing == DIR_RIGHT) ? 1 : (facing == DIR_LEFT) ? -1 : 0;
				dirDy = (facing == DIR_DOWN) ? 1 : (facing == DIR_UP) ? -1 : 0;
				// Claims the next tile once per boundary; waitTicks drops here, so startWait's
				// count is in tiles, not frames.
				if (atTarget) {
					tryMove(dirDx * MapView.tileWidth, dirDy * MapView.tileWidth);
					if (waitTicks > 0) {
						waitTicks -= 1;
					}
				}
				// moved keeps the result of the last tryMove; with frameDelay 2 the sprite moves
				// on every other tick.
				if ((moved) && (stepCounter == 0)) {
					posX += dirDx * stepPixels;
					posY += dirDy * stepPixels;
				}
				stepCounter += 1;
				if (stepCounter >= frameDelay) {
					stepCounter = 0;
					stepTimer -= 1;
					if (stepTimer <= 0) {
						frameCounter += 1;
					}
					// Walking wraps at framesPerCycle rather than at the group's row count.
					if (frameCounter == framesPerCycle) {
						frameCounter = 0;
						stepTimer = 0;
					}
				}
				break;
			case ANIM_SPECIAL:
				// Held at 0 so only the first idle frame shows while bobbing.
				frameCounter = 0;
				switch (direction)
				{
					case DIR_UP:
						loadAnimFrame(ANIM_IDLE_UP, false);
						break;
					case DIR_RIGHT:
						loadAnimFrame(ANIM_IDLE_SIDE, true);
						break;
					case DIR_DOWN:
						loadAnimFrame(ANIM_IDLE_DOWN, false);
						break;
					case DIR_LEFT:
						loadAnimFrame(ANIM_IDLE_SIDE, false);
				}
				bobIndex = (byte) (bobIndex + 1);
				if (bobIndex >= bobOffsets.length) {
					bobIndex = 0;
					setAnimState(STATE_IDLE);
					release();
					hasPendingAction = false;
				}
				break;
			// Any other group, e.g. 7, loops, mirrored when facing right; each time it finishes, a
			// queued action is released.
			default:


				loadAnimFrame(animState, direction == DIR_RIGHT);
				frameCounter += 1;
				// Uses the group's row count, or group 0's when the group has no data.
				if (frameCounter >= (GameData.spriteFrames[spriteId] == null?0:GameData.spriteFrames[spriteId][GameData.spriteFrames[spriteId][animState] == null?0:animState].length)) {
					frameCounter = 0;
					if (hasPendingAction) {
						release();
						hasPendingAction = false;
					}
				}
		}

		accumX += posX;
		accumY += posY;

		// Behaviour runs after movement, so its requests apply at the next boundary.
		updateMode();
	}

	/**
	 * Kept as fields because ticks between tile boundaries reuse the vector set at the last
	 * boundary.
	 */
	int dirDx = 0;
	int dirDy = 0;

	/**
	 * 更新 AI
	 */
	void updateMode() {
		if (behaviourMode == 0) {
			return;
		}
		switch (behaviourMode)
		{
			// Decisions happen only at frameCounter 0; speed is forced to 8 each time, overriding
			// setSpeedLevel. A walking sprite keeps walking while retries remain; an idle one
			// waits RETRY_COUNT cycles before planNextMove, and a chosen walk lasts one more
			// cycle.
			case 1:
				if (frameCounter == 0) {
					speedDivisor = DEFAULT_MODE * 8;
					baseSpeed = DEFAULT_MODE * 8;
					frameDelay = 1;
					switch (animState)
					{
						case STATE_MOVING:
							if (retriesLeft > 0) {
								retriesLeft -= 1;
								setAnimState(STATE_MOVING);
							} else {
								setAnimState(STATE_IDLE);
								retriesLeft = RETRY_COUNT;
							}
							break;
						case STATE_IDLE:
							if (retriesLeft > 0) {
								retriesLeft -= 1;
							} else {
								planNextMove();
								retriesLeft = (nextAnimState == STATE_MOVING) ? (byte) 1 : RETRY_COUNT;
							}
					}
				}
				break;
			// Needs waypoints, which setWaypoints provides along with mode 2. Reaching a point
			// requests idle and advances the index modulo the count, e.g. index 2 of 3 wraps to 0.
			case 2:
				chaseX = waypoints[waypointIndex][0];
				chaseY = waypoints[waypointIndex][1];
				if (posX < chaseX) {
					setFacing(DIR_RIGHT);
				} else if (posX > chaseX) {
					setFacing(DIR_LEFT);
				} else if (posY < chaseY) {
					setFacing(DIR_DOWN);
				} else if (posY > chaseY) {
					setFacing(DIR_UP);
				} else {
					setAnimState(STATE_IDLE);
					this.waypointIndex = (byte)((this.waypointIndex + 1) % this.waypoints.length);
				}
				// Walking is requested again whenever the current state is not walking.
				if (animState != STATE_MOVING) {
					setAnimState(STATE_MOVING);
				}
		}
	}

	/**
	 * Picks a direction and a state through GameEngine.randomBelow, then cancels a walk whose next
	 * tile canEnter rejects.
	 */
	void planNextMove()
	{
		byte[] cases = {DIR_UP, DIR_RIGHT, DIR_DOWN, DIR_LEFT};
		byte[] changestate = {STATE_IDLE, STATE_MOVING};


		setFacing(cases[GameEngine.randomBelow(cases.length - 1)]);
		int dx = turnDirection == DIR_RIGHT ? 1 : turnDirection == DIR_LEFT ? -1 : 0;
		int dy = turnDirection == DIR_DOWN ? 1 : turnDirection == DIR_UP ? -1 : 0;

		// The next tile is measured from the target, not from the drawn position.
		int nextX = targetX + dx * MapView.tileWidth;
		int nextY = targetY + dy * MapView.tileHeight;

		setAnimState(changestate[GameEngine.randomBelow(changestate.length - 1)]);

		if ((nextAnimState == STATE_MOVING) && (!canEnter(nextX, nextY))) {
			setAnimState(STATE_IDLE);
		}
	}

	public void render() {
		// Sprite 33 is skipped while the map is hidden.
		if(MapView.mapHidden && spriteId == 33){
			return;
		}
		if ((!visible) || (imageIndex == -1)) {
			return;
		}

		if (shadowEnabled) {
			stage.drawShadow(this.posX + 0 + 8, this.posY - 4 - 4 + 4, 16, 8, 0, this.posY + 30);

		}

		// loadAnimFrame rewrites offsetY on each step, so this bob adds to a fresh value.
		if ((animState == ANIM_SPECIAL)) {
			offsetY += bobOffsets[bobIndex];
		}

		if(spriteId == 31 || spriteId == 32){
			drawSprite();
		}else{
			// Without part data the whole image is drawn, centred in 16 pixels when there are no
			// frames either; otherwise the parts for frameIndex are drawn directly or through the
			// sprite's layout.
			if(GameData.spriteParts[spriteId] == null){
				if(GameData.spriteFrames[spriteId] == null ){
					RenderUtil.addImage(imageIndex, this.posX + (16 - RenderUtil.getImage(imageIndex).getWidth() )/2 + 0, this.posY - 4 + 4, RenderUtil.ANCHOR_BOTTOM_LEFT, RenderUtil.FLIP_NONE, this.posY + 30);
				}else{
					RenderUtil.addImage(imageIndex, this.posX + (0) + offsetX +8, this.posY - 4 + offsetY - 4 +4 , RenderUtil.ANCHOR_BOTTOM_LEFT, RenderUtil.FLIP_NONE, this.posY + 30);
				}
			}else{
				if(GameData.spriteLayouts[spriteId] == null){
					RenderUtil.addImageBytes(imageIndex, this.posX + (0) + offsetX +8, this.posY - 4 + offsetY - 4 +4 , GameData.spriteParts[spriteId][frameIndex], RenderUtil.ANCHOR_BOTTOM_LEFT,  flipFlag == 0 ? RenderUtil.FLIP_NONE : RenderUtil.FLIP_HORIZONTAL, this.posY + 30);
				}else{
					int drawDepth = posY + 30;
					// One less depth keeps sprite 33 in front of a sprite on the same row.
					if(spriteId == 33){//保持该怪物处于前排否则会被近前的给完全遮挡住
						drawDepth -=1;
					}
					RenderUtil.drawFrame(imageIndex, GameData.spriteLayouts[spriteId] , GameData.spriteParts[spriteId], this.posX + (0) + offsetX +8, this.posY - 4 + offsetY - 4 +4 , frameIndex, flipFlag != 0, drawDepth);
				}
			}
		}


		drawOverlay(posX,posY-40, posY+30);
		drawBadge();

		if (GameEngine.hasTick && index == GameEngine.heroShow && ScriptLoader.ready) {
			// The indicator cycles frames 0 to 5, each for two frames, e.g. clock 7 gives (7 % 12)
			// / 2 = 3.
			drawEffect( posX + 8,posY - 4,(FrameClock.frameCounter % 12) / 2, posY);
		}

	}

	/**
	 * 绘制当前操控角色身上的指示动画
	 */
	void drawEffect(int px,int py,int frame,int depthY) {

		byte[][] sprs = {};

		int flipH = 0;
		byte frameIndex = sprs[frame][0];

		byte offsetX = (byte) (0 - sprs[frame][3]);
		byte offsetY = (byte) (0 - sprs[frame][4]);
		byte offsetY2 = (byte) (0 - sprs[frame][5]);

		RenderUtil.drawFrame((short) 113, new byte[][]{},  new byte[][]{}, px + (flipH == 0 ? offsetX : offsetY), py + offsetY2, frameIndex, flipH != 0, depthY + 30 +1);

	}

	/**
	 * Sprite 32 shares sprite 31's image with its frame indices shifted down by 5; here the image
	 * flips when flipFlag is not 1, the reverse of the rule in render.
	 */
	void drawSprite(){

		if(spriteId == 31){
			RenderUtil.drawFrame(imageIndex, new short[][]{}, new short[][]{}, this.posX + (0) + offsetX +8, this.posY - 4 + offsetY - 4 +4,  frameIndex, flipFlag != 1, this.posY + 30);
		}else{
			RenderUtil.drawFrame(imageIndex, new short[][]{}, new short[][]{}, this.posX + (0) + offsetX +8, this.posY - 4 + offsetY - 4 +4,  frameIndex -5, flipFlag != 1, this.posY + 30);
		}
	}


	/**
	 * Plays effect group 20, entry overlayId, once, 40 pixels above the sprite; at the end it
	 * clears overlayId and releases the owner.
	 */
	public void drawOverlay(int px,int py,int depth) {
		if (this.overlayId == -1) {
			return;
		}

		int dx = -1 * GameData.effectFrames[20][overlayId][overlayFrame][3];
		int dy = -1 * GameData.effectFrames[20][overlayId][overlayFrame][5];
		byte frame = GameData.effectFrames[20][overlayId][overlayFrame][0];

		if (this.animTimer <= 0) {
			this.animTimer = GameData.effectFrames[20][overlayId][overlayFrame][2];
		}

		RenderUtil.drawFrame((short) 76,  GameData.effectLayouts[20], GameData.effectParts[20], px + frameWidth/2  + dx + 2, py + dy  - 3, frame, false, depth);

		this.animTimer -= 1;
		if (this.animTimer <= 0) {
			// A frame advances only when its duration from column 2 runs out.
			this.overlayFrame += 1;
		}
		if (this.overlayFrame >= GameData.effectFrames[20][overlayId].length) {
			this.overlayFrame = 0;
			this.overlayId = -1;
			release();
		}
	}

	public void setOverlay(int id) {
		this.overlayId = id;
		this.overlayFrame = 0;
	}

	public int getTargetX() {
		return targetX;
	}

	public int getTargetFootY() {
		// Returns the foot row, which equals posY when the sprite is at rest.
		return targetY+1;
	}

	public void tryMove(int dx, int dy) {
		// On success the target moves first and posY follows over the next ticks; on failure moved
		// is cleared so the sprite stays put.
		if (canEnter(targetX + dx, targetY + dy)) {
			targetX += dx;
			targetY += dy;
			moved = true;
		} else {
			moved = false;
		}
	}

	public boolean canEnter(int px, int py) {

		MapView map = GameEngine.mapView;
		boolean passable = true;

		// Sprites 31 and 32 pass everywhere.
		if(spriteId == 31 || spriteId == 32){
			return true;
		}

		// A point is open only if the map allows standing there and no actor or object is found at
		// it.
		if((map.canStandAt(px, py) && stage.findActorAt(px,py) == -1) && map.findObjectAt(px,py) == -1){
			passable = true;
		}else{
			passable = false;
		}
		return passable;
	}

	/**
	 * 从指定位置沿一个方向搜索可通行距离
	 */
	int probeDistance(int px, int py, int dx, int dy) {
		// Checks one step only: returns 1 when it is open, otherwise Integer.MAX_VALUE.
		for (int i = 1; i <= 1; i++) {
			if (canEnter(px + dx * i, py + dy * i)) {
				return i;
			}
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * 从目标位置沿某一方向是否可通行
	 */
	boolean canSlide(int dx, int dy, int steps) {

		// Checks at most one step from the target; steps of 0 or less return true.
		for (int i = 1; i <= Math.min(steps, 1); i++) {
			if (!canEnter(this.targetX + dx * i, this.targetY + dy * i)) {
				return false;
			}
		}
		return true;
	}

	byte chooseTurn(byte key) {
		int dx = key == DIR_RIGHT ? 1 : key == DIR_LEFT ? -1 : 0;
		int dy = key == DIR_DOWN ? 1 : key == DIR_UP ? -1 : 0;
		int nx = targetX + dx * MapView.tileWidth;
		int ny = targetY + dy * MapView.tileHeight;

		// The key stands when the tile ahead is open or blocked by an actor, so sliding applies
		// only to terrain and objects.
		if (canEnter(nx, ny) || stage.findActorAt(nx, ny) != -1) {
			return key;
		}

		int chosen = key;
		switch (key)
		{
			case DIR_UP:
			case DIR_DOWN:
				// Worked case: up is blocked but the tile up-left is open, giving dLeft 1 and
				// dRight Integer.MAX_VALUE; if the tile directly left is also open, the sprite
				// turns left to slide round the corner.
				int dLeft = probeDistance(nx, ny, -MapView.tileWidth, 0);
				int dRight = probeDistance(nx, ny, MapView.tileWidth, 0);
				if (dLeft < dRight && canSlide(-MapView.tileWidth, 0, dLeft)) {
					chosen = DIR_LEFT;
				} else if (dLeft > dRight && dLeft <= 1 && canSlide(-MapView.tileWidth, 0, dLeft) && !canSlide(MapView.tileWidth, 0, dRight)) {
					chosen = DIR_LEFT;
				} else if (dRight < dLeft && canSlide(MapView.tileWidth, 0, dRight)) {
					chosen = DIR_RIGHT;
				} else if (dLeft < dRight && dRight <= 1 && canSlide(MapView.tileWidth, 0, dRight) && !canSlide(-MapView.tileWidth, 0, dLeft)) {
					chosen = DIR_RIGHT;
				} else {
					chosen = key;
				}
				break;
			case DIR_RIGHT:
			case DIR_LEFT:
				int dUp = probeDistance(nx, ny, 0, -MapView.tileWidth);
				int dDown = probeDistance(nx, ny, 0, MapView.tileWidth);
				if (dUp < dDown && canSlide(0, -MapView.tileWidth, dUp)) {
					chosen = DIR_UP;
				} else if (dUp > dDown && dUp <= 1 && canSlide(0, -MapView.tileWidth, dUp) && !canSlide(0, MapView.tileWidth, dDown)) {
					chosen = DIR_UP;
				} else if (dDown < dUp && canSlide(0, MapView.tileWidth, dDown)) {
					chosen = DIR_DOWN;
				} else if (dUp < dDown && dDown <= 1 && canSlide(0, MapView.tileWidth, dDown) && !canSlide(0, -MapView.tileWidth, dUp)) {
					chosen = DIR_DOWN;
				} else {
					chosen = key;
				}
				break;
			default:
				break;
		}
		return (byte) chosen;
	}

	public void attach(ScriptInterpreter t, short slot) {
		owner = t;
		ownerSlot = slot;
	}
	/**
	 * Clearing owner after notifying means each attached command completes at most once.
	 */
	public void release() {
		if (owner != null) // CMD_46's action runs with no script waiting on it
			owner.completeCommand(ownerSlot);
		owner = null;
	}
	/**
	 * update then steers toward the point each tick until the position matches.
	 */
	public void startChase(int tx, int ty) {
		chaseX = tx;
		chaseY = ty;
		setAnimState(STATE_MOVING);
		chasing = true;
	}


	public void setSpeedLevel(int level)
	{
		// Levels at or beyond the table are ignored; the new speed applies at the next tile
		// boundary.
		if (level >= speedTable.length) {
			return;
		}
		this.baseSpeed = speedTable[level];
	}

	public void setDelayLevel(int level)
	{
		if (level >= delayTable.length) {
			return;
		}
		this.frameDelay = delayTable[level];
	}

	/**
	 * Sets all four direction fields so no stale turn is left pending.
	 */
	public void init(int x, int y, int dir)
	{
		visible = true;
		posX = x;
		posY = y;
		facing = dir;
		queuedDirection = dir;
		turnDirection = dir;
		direction = dir;
		syncTarget();
	}


	public void hide()
	{
		visible = false;
		// Also releases the image through RenderUtil.
		RenderUtil.releaseImage(imageIndex);
	}

	public void setAnimState(int state)
	{
		nextAnimState = (byte)state;
	}

	String spriteName;

	public void setFacing(int dir)
	{
		turnDirection = dir;
		queuedDirection = dir;
	}

	public void startWait(boolean reverse, int ticks)
	{
		if (reverse) {
			// Reverses the walk, e.g. facing 1 (right) becomes 3 (left), while direction keeps the
			// displayed animation.
			turnDirection = ((facing + 2) % 4);
		}
		waitTicks = ticks;
		setAnimState(STATE_MOVING);
		waiting = true;
	}

	public void queueAction(int state)
	{
		// The stepAnimation branch for this state releases the owner and clears the flag when its
		// group ends.
		hasPendingAction = true;
		setAnimState(state);
	}

	void setSpriteId(int id)
	{
		spriteId = (byte)id;
		// Uses the same shared-image mapping as loadSpriteData.
		imageIndex = GameEngine.findNameIndex("s"+(id == 35 ? 28 : id == 32 ? 31 : id == 10 ? 4 : id == 9 ? 8 : spriteId));
	}

	void drawBadge()
	{
		if (badgeIndex == 0) {
			return;
		}
		byte[] badgeOffsets = {};
		RenderUtil.addImageBytes(207,  posX -3, posY - 32 + badgeOffsets[FrameClock.frameCounter % badgeOffsets.length], badgeFrames[(badgeIndex - 1)], RenderUtil.ANCHOR_BOTTOM_LEFT, RenderUtil.FLIP_NONE, posY + 30);
	}

	static byte[][] badgeFrames = {};

	public void setWaypoints(short[] points) {
		// Values are read as x, y pairs; an odd trailing value is dropped, e.g. 5 values make 2
		// points.
		behaviourMode = 2;
		waypoints = new short[points.length / 2][];
		for (int i = 0; i < waypoints.length; i++) {
			waypoints[i] = new short[2];
			waypoints[i][0] = points[(i * 2)];
			waypoints[i][1] = points[(1 + i * 2)];
		}
	}

	public static int parseDirection(String name)
	{
		// Direction names map to their index; any other text is parsed as a number.
		for (int i = 0; i < DIRECTION_NAMES.length; i++) {
			if (name.equals(DIRECTION_NAMES[i])) {
				return i;
			}
		}
		return ScriptInterpreter.parseInt(name);
	}

}
