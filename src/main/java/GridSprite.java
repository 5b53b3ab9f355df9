/**
 * Represents one grid-bound sprite that walks tile by tile, animates from per-type frame tables
 * and draws itself at a depth taken from its y position. resetSprite loads type, position and
 * facing from a data row. After that, a per-frame driver calls updateMovement or step. step
 * commits a pending state only when the pixel position matches the reserved cell, reserves the
 * next cell through tryMoveBy, and slides x and y toward it in stepSize increments. Player keys,
 * scripted targets, waits, waypoints and random wandering act by setting facing and the pending
 * state, so their effect lands at tile boundaries. Scripted actions report completion through
 * fireCallback.
 */
public class GridSprite {
   /**
    * Negative codes are the built-in idle, moving and cancel states. Code 14 is the wobble handled
    * in step. Any other code plays the animation row with that index for this sprite's type.
    */
   public static final byte   STATE_NONE   = 0;
   public static final byte   STATE_IDLE   = -1;
   public static final byte   STATE_MOVING = -2;
   public static final byte   STATE_CANCEL = -4;
   /**
    * CODE_ values play two roles. They are row indices into a type's animation table (step picks
    * rows 0 to 5 by direction), and column indices inside one frame entry: 0 frame, 1 flip, 2
    * duration, 3 and 4 x offset, 5 y offset, as loadFrame reads them.
    */
   public static final byte   CODE_0       = 0;
   public static final byte   CODE_1       = 1;
   public static final byte   CODE_2       = 2;
   public static final byte   CODE_3       = 3;
   public static final byte   CODE_4       = 4;
   public static final byte   CODE_5       = 5;
   public static final byte   CODE_6       = 6;
   public static final byte   CODE_7       = 7;
   public static final byte   CODE_8       = 8;
   public static final byte   CODE_9       = 9;
   public static final byte   CODE_10      = 10;
   public static final byte   CODE_11      = 11;
   public static final byte   CODE_12      = 12;
   public static final byte   CODE_13      = 13;
   public static final byte   CODE_14      = 14;
   public static final byte   CODE_15      = 15;
   public static final byte   SUB_0        = 0;
   public static final byte   SUB_1        = 1;
   public static final byte   SUB_2        = 2;
   public static final byte   SUB_3        = 3;
   public static final byte   SUB_4        = 4;
   public static final byte   SUB_5        = 5;
   public static final byte   SUB_6        = 6;
   /**
    * Directions run clockwise from up, so adding 2 modulo 4 gives the opposite direction, which
    * startWait relies on.
    */
   public static final byte   DIR_UP       = 0;
   public static final byte   DIR_RIGHT    = 1;
   public static final byte   DIR_DOWN     = 2;
   public static final byte   DIR_LEFT     = 3;
   /**
    * ONE limits probeStep and canSlideBy to a single cell and links cellY to the pixel y used in
    * arrival checks.
    */
   static final int           ONE          = 1;

   /**
    * Indices line up with the DIR_ constants; directionFromName searches this table first.
    */
   public static final String[]  DIRECTION_NAMES = new String[] { "","right", "down", "left" };

   byte                       spriteFrame;
   short                      imageId;

   /**
    * Pixel position used for drawing; when the sprite is at rest it equals cellX and cellY + 1.
    */
   int                        x;
   int                        y;

   short                      width         = 16;

   short                      height        = 16;

   /**
    * state is what step plays now. pendingState is the requested state, copied into state only
    * while the sprite stands exactly on its cell, so a request made mid-tile waits until the tile
    * move ends.
    */
   byte                       state;

   byte                       pendingState;

   /**
    * animFrame indexes the current row. frameTime counts down the current frame's duration from
    * column 2. frameTick counts calls up to frameDelay in the moving state. frameLimit is where
    * the moving cycle wraps.
    */
   int                        animFrame;
   byte                       frameTime     = 0;
   byte                       frameLimit;
   int                        frameTick;

   byte                       wobbleIndex;
   /**
    * In state 14, draw adds wobbleTable[wobbleIndex] to offsetY, and step advances the index until
    * the table is exhausted.
    */
   static byte[]              wobbleTable   = new byte[] {};

   boolean                    visible       = true;
   boolean                    showBorder;
   boolean                    moving;
   byte                       flip;
   byte                       offsetX;
   byte                       offsetY;
   /**
    * Unit vector of the current tile move, derived in step from lastDirection.
    */
   int                        deltaX        = 0;

   int                        deltaY        = 0;
   /**
    * Pixel coordinate pairs visited in order by move mode 2, wrapping to the first after the last.
    */
   short[][]                  waypoints;
   boolean                    atTarget;
   /**
    * Counts animation cycles before random wandering reconsiders; cooldownMax is the value
    * restored after each stop.
    */
   byte                       cooldown;
   static byte                cooldownMax   = 3;
   byte                       waypointIndex;

   /**
    * -1 means no overlay effect is playing. Otherwise drawAnim plays effect animId, advancing
    * animStep whenever animTick runs out.
    */
   int                        animId        = -1;
   int                        animStep;
   byte                       animTick;

   /**
    * The cell the sprite is heading to or standing on. tryMoveBy advances it a whole tile before
    * the pixel position follows.
    */
   int                        cellX;
   int                        cellY;
   /**
    * facing is the requested heading and nextDirection mirrors it. At each arrival, step copies
    * facing into lastDirection (the move axis) and nextDirection into animDirection (the drawn
    * heading).
    */
   int                        facing;
   /**
    * Set by startWait: the sprite keeps walking until waitCount, decremented once per tile
    * arrival, reaches zero and the sprite is at rest.
    */
   boolean                    waiting;
   int                        waitCount;

   int                        accumX;
   int                        accumY;
   int                        moveCount;

   int[][]                    tileData;
   /**
    * paused is a stop request from setPending. moved records whether the last tryMoveBy reserved a
    * cell, and it gates pixel motion in step.
    */
   boolean                    paused;
   boolean                    moved;

   GameEngine                 stage;
   Callback                   callback;
   short                      callbackId;
   /**
    * Marks a one-shot action started by queueState. Keys are ignored while it is set, and step
    * clears it when the action's animation completes.
    */
   boolean                    queued;
   static byte[]              stepTable     = new byte[] {};
   static byte[]              delayTable    = new byte[] {};
   int                        type;
   byte                       keyDirection;
   int                        animDirection;
   /**
    * baseSteps is the number of pixel increments per tile for non-player sprites. moveSteps is the
    * count used for the current tile, and stepSize = tileWidth / moveSteps; for example, a tile
    * width of 16 with moveSteps 4 gives 4 pixels per increment.
    */
   int                        baseSteps;
   int                        moveSteps;
   int                        stepSize;
   /**
    * Number of step calls per pixel increment and per frame-time decrement in the moving state.
    */
   int                        frameDelay;
   private static final byte  DEFAULT_LEVEL = 1;
   int                        lastDirection;
   byte                       moveMode;

   String                     name;
   short                      key;
   int                        ownerType;
   int                        nextDirection;
   boolean                    active;
   byte                       mark;
   /**
    * Pixel target set by setTarget, or the current waypoint in mode 2.
    */
   private int                destX, destY;
   int                        lastIndex     = -1;

   /**
    * The type is cast to byte before being stored, and its comparison with GameEngine.OWNER_PLAYER
    * selects player-only behaviour in step and draw.
    */
   public GridSprite(GameEngine stage, int type) {
      this.ownerType = (byte) type;
      this.stage = stage;
   }

   /**
    * Each config entry is resolved through a Callback helper. key must be stored before
    * resetSprite runs, since resetSprite reads its data row through it.
    */
   public void configure(short[] config) {
      this.name = Callback.textAt(config[0]);
      this.visible = Callback.flagAt(config[1]);
      this.moveMode = (byte) Callback.byteAt(config[2]);
      this.active = Callback.flagAt(config[3]);
      this.showBorder = Callback.flagAt(config[4]);
      this.key = config[5];
      resetSprite();
   }

   /**
    * Returns to idle with no waypoints, 4 increments per tile and frame delay 1, then takes type,
    * position and facing from the data row for key.
    */
   public void resetSprite() {
      // state and pendingState start equal, so the first step has nothing to commit.
      this.state = -1;
      this.pendingState = state;
      this.animFrame = 0;
      this.frameLimit = (byte) 8;
      this.frameTime = (byte) 0;
      this.frameTick = 0;
      this.waypointIndex = (byte) 0;
      this.waypoints = null;
      this.moveSteps = ((byte) 4);
      this.baseSteps = ((byte) 4);
      this.frameDelay = (byte) 1;
      short[] bindata = Callback.rowAt(key);

      // The type selects the image. Types 19, 22 to 26 and 34 use fixed scene names, and the later
      // check gives type 17 its own. Any other type looks up its decimal number, so type 5 looks
      // up "5".
      type = (byte)  bindata[0];
      int typeid = type;
      switch (type) {
         case 22:
            this.imageId = GameEngine.findSceneIndex("");
            break;
         case 23:
            this.imageId = GameEngine.findSceneIndex("");
            break;
         case 24:
            this.imageId = GameEngine.findSceneIndex("");
            break;
         case 25:
            this.imageId = GameEngine.findSceneIndex("");
            break;
         case 26:
            this.imageId = GameEngine.findSceneIndex("");
            break;

         default:
            if (type == 19) {
               imageId = GameEngine.findSceneIndex("");
            } else if (type == 34) {
               this.imageId = GameEngine.findSceneIndex("");
            } else {
               this.imageId = GameEngine.findSceneIndex("" + typeid);
            }
            break;
      }

      if (this.type == 17) {
        this.imageId = GameEngine.findSceneIndex("");
      }
      // An imageId of -1 makes draw skip the sprite entirely.
      if (this.imageId == -1) {
			System.out.println("not find the Sprite`s imageIndex!!");
	  }

      // pos
      this.x = bindata[1];
      // Worked example: bindata[2] = 100 and bindata[4] = 32 give y = 84.
      this.y = bindata[2] - bindata[4] + 16;

      // 方向
      this.facing = bindata[5];
      // All four direction fields start equal, so the first step draws and moves along the stored
      // facing.
      this.lastDirection = facing;
      this.nextDirection = lastDirection;
      this.animDirection = nextDirection;
      // Placing the target cell under the current pixel position starts the sprite at rest, so
      // step can commit states at once.
      syncCell();

      // Active type-33 sprites request state 7, which the first step commits.
      if (type == 33 && active) {
         setPendingState(7);
      }

      if (this.type == 0) {
         if (stage.showHud) {
         }
      }
   }

   /**
    * cellY is kept one below y to match the arrival test y == cellY + ONE; for example, y = 84
    * gives cellY = 83.
    */
   public void syncCell() {
      this.cellX = this.x;
      this.cellY = this.y - 1;
   }


   /**
    * Keys are dropped while a scripted move, wait or queued action runs, and before the scene is
    * ready. An accepted key requests moving and stores its direction, which step turns into facing
    * at the next tile boundary through chooseTurn.
    */
   public void onKeyPress(int key) {
      if (moving || queued || waiting) {
         return;
      }

      if (!SceneLoader.ready) {
         return;
      }

      // Two codes map to each direction: -6 and 56 down, -5 and 54 right, -2 and 52 left, -1 and
      // 50 up; other keys change nothing.
      switch (key) {
         case -6:
         case 56:
            setPendingState(STATE_MOVING);
            keyDirection = 2;
            resetIdle();

            break;

         case -5:
         case 54:
            setPendingState(STATE_MOVING);
            keyDirection = 1;
            resetIdle();

            break;

         case -2:
         case 52:
            setPendingState(STATE_MOVING);
            keyDirection = 3;
            resetIdle();

            break;

         case -1:
         case 50:
            setPendingState(STATE_MOVING);
            keyDirection = 0;
            resetIdle();

            break;
      }
   }

   /**
    * Cancels a pending stop request. If the sprite is idle, the idle animation restarts from its
    * first frame.
    */
   public void resetIdle() {
      paused = false;

      if (state == STATE_IDLE) {
         this.animFrame = 0;
      }
   }

   /**
    * Asks a moving sprite to stop. step turns the request into idle only on arrival at a cell.
    */
   public void setPending() {
      if (!SceneLoader.ready) {
         return;
      }

      paused = true;
   }

   /**
    * Returns column subState of frame animFrame in row state. A type with no table yields 0. A
    * missing row falls back to row 0 with animFrame wrapped, so animFrame 5 on a 4-frame row 0
    * reads frame 1. An existing row is read without wrapping, so animFrame must stay below its
    * length.
    */
   private byte lookupFrame(byte state, byte subState) {
      if (GameConfigTable.animFrames[type] == null) {
         return 0;
      }

      return (GameConfigTable.animFrames[type][state] != null)
         ? GameConfigTable.animFrames[type][state][animFrame][subState]
         : GameConfigTable.animFrames[type][0][(animFrame
         % GameConfigTable.animFrames[type][0].length)][subState];
   }

   /**
    * Copies frame index, flip, offsets and, when due, duration from the current frame of row
    * frameCode. reverse flips the flip bit and takes the x offset from column 4 instead of 3,
    * which lets right-facing moves reuse side rows.
    */
   private void loadFrame(byte frameCode, boolean reverse) {
      this.spriteFrame = this.lookupFrame(frameCode, CODE_0);
      // types 31 and 32 keep their flip while facing up or down
      if ((type != 31 && type != 32) || (animDirection != 0 && animDirection != 2)) {
         this.flip =
            reverse ? (byte) (this.lookupFrame(frameCode, CODE_1) ^ ONE)
               : this.lookupFrame(frameCode, CODE_1);
      }
      // Offsets are stored negated, so a table value of 3 shifts drawing 3 pixels left or up.
      this.offsetX = (byte) (this.lookupFrame(frameCode,
            (reverse) ? CODE_4 : CODE_3) * -1);

      this.offsetY = (byte) (this.lookupFrame(frameCode, CODE_5) * -1);

      // The duration reloads only once the countdown is used up, so calling loadFrame on every
      // step does not restart the current frame.
      if (this.frameTime <= 0) {
         this.frameTime = (byte) this.lookupFrame(frameCode, CODE_2);
      }
   }

   /**
    * Drives scripted movement, then runs step. A wait ends once waitCount is 0 and the sprite is
    * at rest. A target move steers horizontally first, then vertically: from (0,0) to (32,16) it
    * walks right until x = 32, then down. On arrival it goes idle and fires the callback.
    */
   public void updateMovement() {
      if (waiting) {
         if (waitCount == 0 && x == cellX
            && y == (cellY + ONE)) {
            setPendingState(STATE_IDLE);
            waiting = false;
            facing = animDirection;
            fireCallback();
         }
      } else if (moving) {
         if (x < destX) {
            setFacing(DIR_RIGHT);
         } else if (x > destX) {
            setFacing(DIR_LEFT);
         } else if (y < destY) {
            setFacing(DIR_DOWN);
         } else if (y > destY) {
            setFacing(DIR_UP);
         } else {
            setPendingState(STATE_IDLE);
            moving = false;
            fireCallback();
         }
      }
      step();
   }

   public void step() {
      moveCount = 0;
      accumX = 0;
      accumY = 0;
      // Arrival means the pixel position has reached the reserved cell; state, directions and
      // speed change only then.
      this.atTarget = (x == cellX && y == (cellY
         + ONE));
      if (atTarget) {
         // A stop request is honoured only on arrival and only during free movement, so scripted
         // moves and waits are not cut short.
         if (state == STATE_MOVING && paused && !moving && !waiting) {
            setPendingState(STATE_IDLE);
            paused = false;
            animFrame = 0;
         }
         if (this.state != this.pendingState) {
            this.state = this.pendingState;
            this.frameTime = 0;
            this.animFrame = 0;
         }

         // For the player, the key direction passes through chooseTurn, which may sidestep a
         // blocked cell.
         if (SceneLoader.ready && state == STATE_MOVING && this.ownerType == GameEngine.OWNER_PLAYER) {
            setFacing(chooseTurn(keyDirection));
         }

         lastDirection = facing;
         animDirection = nextDirection;
         // Speed is reset for each tile: baseSteps, or 2 for the player once the scene is ready.
         moveSteps = baseSteps;

         if (SceneLoader.ready) {
            if (GameEngine.OWNER_PLAYER == this.ownerType) {
               this.moveSteps = 2;
            }
         }
      }
      // Integer division; for example, a tile width of 16 and moveSteps 2 give 8 pixels, so a tile
      // takes two increments.
      stepSize = (MapView.tileWidth / moveSteps);

      switch (state) {
         case STATE_MOVING:
            // Moving rows: 4 for up, 3 for down, and 5 for both sides, with right mirrored.
            switch (animDirection) {
               case DIR_UP:
                  this.loadFrame(CODE_4, false);

                  break;
               case DIR_RIGHT:
                  this.loadFrame(CODE_5, true);

                  break;

               case DIR_DOWN:
                  this.loadFrame(CODE_3, false);

                  break;

               case DIR_LEFT:
                  this.loadFrame(CODE_5, false);

                  break;
               default:
                  break;
            }

            // The vector comes from lastDirection, which changes only on arrival, so a tile move
            // keeps its axis even if facing changes mid-tile.
            deltaX = (lastDirection == DIR_RIGHT) ? 1
                     : (lastDirection == DIR_LEFT) ? -1 : 0;
            deltaY = (lastDirection == DIR_DOWN) ? 1
                     : (lastDirection == DIR_UP) ? -1 : 0;
            // On arrival, step reserves the cell one tile ahead. If it is blocked, moved stays
            // false and the sprite animates in place. Each arrival also counts one tile off a
            // wait.
            if (this.atTarget) {
               tryMoveBy(deltaX * MapView.tileWidth,
                  deltaY * MapView.tileWidth);

               if (waitCount > 0) {
                  this.waitCount--;
               }
            }

            // Pixels advance only when frameTick is 0, once every frameDelay calls. With
            // frameDelay 1, frameTick goes 0 to 1 and resets each call, so every call moves.
            if (this.moved && this.frameTick == 0) {
               this.x += deltaX * stepSize;
               this.y += deltaY * stepSize;
            }

            this.frameTick++;

            // A frame advances when its frameTime runs out; the cycle wraps at frameLimit, which
            // is 8 after a reset.
            if (this.frameTick >= frameDelay) {
               this.frameTick = 0;
               this.frameTime--;
               if (this.frameTime <= 0) {
                  this.animFrame++;
               }
               if (this.animFrame == frameLimit) {
                  this.animFrame = 0;
                  this.frameTime = 0;
               }
            }
            break;
         case STATE_IDLE:
            // Idle rows: 1 for up, 0 for down, and 2 for both sides, with right mirrored.
            switch (animDirection) {
               case DIR_UP:
                  this.loadFrame(CODE_1, false);

                  break;
               case DIR_RIGHT:
                  this.loadFrame(CODE_2, true);

                  break;
               case DIR_DOWN:
                  this.loadFrame(CODE_0, false);

                  break;
               case DIR_LEFT:
                  this.loadFrame(CODE_2, false);

                  break;
               default:
                  break;
            }

            // A sprite standing idle has nothing to stop, so any stop request is discarded.
            this.paused = false;
            this.frameTime--;
            if (this.frameTime <= 0) {
               this.animFrame++;
            }
            // The idle cycle wraps at the length of row 0.
            if ((this.animFrame == ((GameConfigTable.animFrames[type] == null) ? 0
               : GameConfigTable.animFrames[type][CODE_0].length))) {
               this.animFrame = 0;
               this.frameTime = 0;
            }
            break;
         // Holds frame 0 of the idle row while wobbleIndex walks the wobble table. Past its end,
         // the sprite returns to idle, fires the callback and clears queued.
         case 14:
            this.animFrame = 0;
            switch (animDirection) {
               case DIR_UP:
                  this.loadFrame(CODE_1, false);

                  break;
               case DIR_RIGHT:
                  this.loadFrame(CODE_2, true);

                  break;
               case DIR_DOWN:
                  this.loadFrame(CODE_0, false);

                  break;

               case DIR_LEFT:
                  this.loadFrame(CODE_2, false);

                  break;
               default:
                  break;
            }

            wobbleIndex++;
            if ((wobbleIndex >= wobbleTable.length)) {
               this.wobbleIndex = 0;
               setPendingState(STATE_IDLE);
               fireCallback();
               this.queued = false;
            }
            break;
         default:
            // Other states play their own row, or row 0 when it is absent, one frame per step,
            // mirrored when facing right. At the row's end the animation restarts and a queued
            // action completes through the callback. The state stays until another is committed.
            this.loadFrame(this.state,
               (this.animDirection == DIR_RIGHT));
            this.animFrame++;
            if ((this.animFrame >= ((GameConfigTable.animFrames[type] == null) ? 0
               : GameConfigTable.animFrames[type][GameConfigTable.animFrames[type][this.state] == null ? 0 : this.state].length))) {
               this.animFrame = 0;
               if (this.queued) {
                  this.fireCallback();
                  this.queued = false;
               }
            }
            break;
      }

      // Both were zeroed at the start of step, so they end up holding this tick's position.
      accumX += x;
      accumY += y;

      this.updateMode();
   }

   /**
    * Applies autonomous movement after every step: mode 1 wanders at random and mode 2 follows
    * waypoints. Mode 0 leaves control to keys and scripts.
    */
   void updateMode() {
      if (moveMode == 0) {
         return;
      }

      switch (moveMode) {
         case 1:
            // random wandering, decided at the start of each animation cycle
            if (this.animFrame == 0) {
               moveSteps = (8);
               baseSteps = (8);
               this.frameDelay = 1;

               // Worked example with cooldownMax 3: a moving cycle that starts with cooldown 0
               // requests idle and sets it to 3. Idle cycles then count 3, 2, 1, 0, and the next
               // idle cycle picks a random move. Choosing to move sets cooldown to 1, giving one
               // extra moving cycle before stopping.
               switch (this.state) {
                  case STATE_MOVING:
                     if (cooldown > 0) {
                        cooldown--;
                        this.setPendingState(STATE_MOVING);

                        return;
                     }
                     setPendingState(STATE_IDLE);
                     cooldown = cooldownMax;

                     return;
                  case STATE_IDLE:
                     if (cooldown > 0) {
                        cooldown--;

                        return;
                     }
                     tryRandomMove();
                     this.cooldown = (this.pendingState == STATE_MOVING)
                        ? (byte) 1 : cooldownMax;

                     return;
               }
            }
            break;

         case 2:
            // follow the waypoint list
            destX = this.waypoints[waypointIndex][0];
            destY = this.waypoints[waypointIndex][1];

            if (x < destX) {
               setFacing(DIR_RIGHT);
            } else if (x > destX) {
               setFacing(DIR_LEFT);
            } else if (y < destY) {
               setFacing(DIR_DOWN);
            } else if (y > destY) {
               setFacing(DIR_UP);
            } else {
               setPendingState(STATE_IDLE);
               // Reaching a waypoint advances the index with wraparound; with 3 waypoints, index 2
               // goes to 0.
               waypointIndex = (byte) ((waypointIndex + 1) % this.waypoints.length);
            }

            // While already moving, an arrival leaves idle pending, so step commits idle at the
            // boundary. On that idle step, this line requests moving again toward the next point.
            if (this.state != STATE_MOVING) {
               setPendingState(STATE_MOVING);
            }
            break;
      }
   }

   /**
    * Picks a random heading and a random state from local tables. It falls back to idle when
    * moving into the cell ahead would be blocked.
    */
   void tryRandomMove() {
      byte[] directions = new byte[] {};
      byte[] states     = new byte[] {};

      setFacing(directions[stage.randomInt(directions.length
         - ONE)]);

      // Computes the neighbouring cell one tile ahead in the new facing.
      int dx = (facing == 1) ? 1 : ((facing == 3) ? -1 : 0);
      int dy = (facing == 2) ? 1 : ((facing == 0) ? -1 : 0);
      int nextX = cellX + (dx * MapView.tileWidth);
      int nextY = cellY + (dy * MapView.tileHeight);
      setPendingState(states[stage.randomInt(states.length
         - ONE)]);

      if (pendingState == STATE_MOVING && !canMoveTo(nextX, nextY)) {
         setPendingState(STATE_IDLE);
      }
   }

   /**
    * Hidden or image-less sprites are skipped. Every layer uses a depth derived from y, so sprites
    * order by vertical position.
    */
   public void draw() {
      if (!visible || imageId == -1) {
         return;
      }

      if (showBorder) {
         stage.drawBorder(x + 0 + 8, y - 4 - 4 + 4, 16, 8, 0, y + 30);
      }

      if (state == 14) {
         this.offsetY += (byte) GridSprite.wobbleTable[wobbleIndex];
      }

      // Types 31 and 32 use the placeholder and type 17 the effect. Other types branch on which
      // tables exist. With no positions and no frames, the whole image is centred in the 16-pixel
      // cell, so a 24-pixel-wide image draws at x - 4. With frames only, offsets apply. With
      // positions but no image table, region fieldAn[spriteFrame] is drawn. With both, the full
      // frame set is used.
      if (type == 31 || type == 32) {
         drawPlaceholder();
      } else if (type == 17) {
         drawEffect(20);
      } else {
         byte[][] fieldAn = GameConfigTable.framePositions[type];

         if (fieldAn == null) {
            if (GameConfigTable.animFrames[type] == null) {
               int imgWidth = SpriteDraw.getImage(imageId).getWidth();

               SpriteDraw.drawSprite(
                  imageId,
                  x + (16 - imgWidth) / 2 + 0,
                  y - 4 + 4, 36,
                  (byte) 0, y + 30);
            } else {
               SpriteDraw.drawSprite(
                  imageId,
                  x + 0 + offsetX + 8,
                  y - 4 + offsetY - 4 + 4, 36,
                  (byte) 0, y + 30);
            }
         } else if (GameConfigTable.frameImages[type] == null) {
            SpriteDraw.drawSprite(
               imageId,
               x + 0 + offsetX + 8,
               y - 4 + offsetY - 4 + 4,
               fieldAn[spriteFrame],
               36, flip == 0 ? (byte) 0 : (byte) 1, y + 30);

         } else {
            int z = y + 30;
            // type 33 is drawn one layer lower
            if (type == 33) {
               z--;
            }

            SpriteDraw.drawSprite(
                    imageId,
                    GameConfigTable.frameImages[type],
                    fieldAn,
                    x + 0 + offsetX + 8,
                    y - 4 + offsetY - 4 + 4, spriteFrame, flip != 0, z);
         }
      }

      // The overlay effect is anchored 40 pixels above the sprite.
      drawAnim(x, y - 40, y + 30);

      if (!stage.showHud || (this.ownerType != GameEngine.OWNER_PLAYER) || !SceneLoader.ready) {
         return;
      }

      // (animFrame % 12) / 2 yields 0 to 5, each value held for two global frames.
      drawIndicator(x + 8, y - 4,
         (GameCore.animFrame % 12) / 2, y);
   }

   /**
    * Draws one indicator frame from data with negated offsets. Since mirror is 0, the left offset
    * is used. Depth is set 31 above the given z.
    */
   void drawIndicator(int x, int y, int frame, int z) {
      byte[][] data = new byte[][] {};

      byte   frameIndex = data[frame][0];
      int    mirror     = 0;
      byte   leftX      = (byte) (data[frame][3] * -1);
      byte   rightX     = (byte) (data[frame][4] * -1);
      byte   offY       = (byte) (data[frame][5] * -1);
      byte[][] imageName = new byte[][]{};
      byte[][] pos = new byte[][] {};

      SpriteDraw.drawSprite((short) 0x55, imageName, pos, x + ((mirror == 0) ? leftX : rightX), y + offY, frameIndex, mirror != 0, z + 30 + 1);
   }

   void drawPlaceholder() {}

   /**
    * (animFrame % 8) / 2 picks one of four entries, each held for two global frames. Per-frame
    * offsets are subtracted from the sprite's anchor.
    */
   void drawEffect(int depth) {
      byte[] frameTable = new byte[] {};
      int currentTime = GameCore.animFrame;

      byte frameIndex = frameTable[((currentTime % 8) / 2)];
      byte[][] offsets = new byte[][] {};
      byte[][] imageName = new byte[][] {};
      byte[][] pos = new byte[][] {};

      SpriteDraw.drawSprite(
              (short) 106,
              imageName,
              pos,
              x + 0 + offsetX + 8 - offsets[frameIndex][0],
              y - 4 + offsetY - 4 + 4 - offsets[frameIndex][1],
              frameIndex, false, depth);
   }

   /**
    * Plays effect animId from effect set 20. animStep advances when animTick runs out. At the end,
    * animId is cleared and the callback fires, so a caller that registered with setCallback learns
    * when the effect finishes. width / 2 centres it: a width of 16 adds 8.
    */
   public void drawAnim(int x, int y, int z) {
      if (animId == -1) {
         return;
      }

      int offsetX = GameConfigTable.effectFrames[20][animId][animStep][CODE_3]
         * -1;
      int offsetY = GameConfigTable.effectFrames[20][animId][animStep][CODE_5]
         * -1;
      byte frameIndex = (byte) GameConfigTable.effectFrames[20][animId][animStep][CODE_0];
      // The tick reloads only when used up, so each step's duration counts down across calls.
      if (animTick <= 0) {
         animTick = (byte) GameConfigTable.effectFrames[20][animId][animStep][CODE_2];
      }

      SpriteDraw.drawSprite((short) 0x42, GameConfigTable.effectImages[20],
         GameConfigTable.effectPositions[20], (x + width / 2 + offsetX) + 2,
         (y + offsetY) - 3, frameIndex, false, z);

      animTick--;

      if (animTick <= 0) {
         animStep++;
      }

      if (animStep >= GameConfigTable.effectFrames[20][animId].length) {
         animStep = 0;
         animId = -1;
         fireCallback();
      }
   }

   /**
    * Restarts from step 0; animTick keeps whatever count it had left.
    */
   public void setAnimation(int animId) {
      this.animId = animId;
      animStep = 0;
   }

   public int getCellX() {
      return cellX;
   }

   /**
    * At rest this equals y.
    */
   public int getCellBottom() {
      return cellY + ONE;
   }

   /**
    * Reserves the whole destination cell before any pixel moves; moved tells step whether to
    * advance pixels.
    */
   public void tryMoveBy(int deltaX, int deltaY) {
      if (canMoveTo((cellX + deltaX),
            (cellY + deltaY))) {
         cellX += deltaX;
         cellY += deltaY;
         moved = true;
      } else {
         moved = false;
      }
   }

   /**
    * Types 31 and 32 pass anywhere. Other types need a passable map cell, blockAt returning -1 and
    * findCardAt returning -1.
    */
   public boolean canMoveTo(int targetX, int targetY) {
      final MapView field = this.stage.viewport;

      return !((type != 31 && type != 32)
         && (!field.canMoveTo(targetX, targetY)
         || (stage.blockAt(targetX, targetY) != -1)
         || (field.findCardAt(targetX, targetY) != -1)));
   }

   /**
    * With ONE = 1 this checks one cell. It returns 1 if that cell is free, otherwise
    * Integer.MAX_VALUE, so comparisons treat a blocked side as infinitely far.
    */
   int probeStep(int startX, int startY, int deltaX, int deltaY) {
      for (int i = 1; i <= ONE; i++) {
         if (canMoveTo(startX + (i * deltaX),
               startY + (i * deltaY))) {
            return i;
         }
      }

      return Integer.MAX_VALUE;
   }

   /**
    * Checks min(maxSteps, 1) cells from the current cell, so even a maxSteps of Integer.MAX_VALUE
    * tests one cell.
    */
   boolean canSlideBy(int deltaX, int deltaY, int maxSteps) {
      for (int i = 1; i <= Math.min(maxSteps, ONE); i++) {
         if (!canMoveTo(cellX + (i * deltaX),
               cellY + (i * deltaY))) {
            return false;
         }
      }
      return true;
   }

   /**
    * Keeps the direction if the cell ahead is free or holds a block. Otherwise it probes the two
    * cells diagonally ahead. Example: heading up with the cell ahead blocked, up-left free,
    * up-right blocked and left free, leftStep 1 is less than rightStep, so it returns 3 (left). If
    * both diagonals are free, the steps tie and the direction is kept.
    */
   byte chooseTurn(byte direction) {
      int dx = (direction == 1) ? 1 : ((direction == 3) ? -1 : 0);
      int dy = (direction == 2) ? 1 : ((direction == 0) ? -1 : 0);
      int nextX = cellX + (dx * MapView.tileWidth);
      int nextY = cellY + (dy * MapView.tileHeight);

      if (canMoveTo(nextX, nextY) || stage.blockAt(nextX,nextY) != -1) {
         return direction;
      }

      // blocked ahead: slide sideways towards the nearer free cell
      switch (direction) {
         case 2:
         case 0: {
            int leftStep = probeStep(nextX, nextY,
                  -MapView.tileWidth, 0);
            int rightStep = probeStep(nextX, nextY,
                  MapView.tileWidth, 0);

            if (((leftStep < rightStep)
               && canSlideBy(-MapView.tileWidth, 0, leftStep))
               || ((leftStep > rightStep) && (leftStep <= ONE)
               && canSlideBy(-MapView.tileWidth, 0,
               leftStep)
               && !canSlideBy(MapView.tileWidth, 0, rightStep))) {
               return 3;
            }

            if (((rightStep < leftStep)
               && canSlideBy(MapView.tileWidth, 0, rightStep))
               || ((leftStep < rightStep) && (rightStep <= ONE)
               && canSlideBy(MapView.tileWidth, 0,
               rightStep)
               && !canSlideBy(-MapView.tileWidth, 0, leftStep))) {
               return 1;
            }
            break;
         }
         case 1:
         case 3: {
            int upStep = probeStep(nextX, nextY, 0,
                  -MapView.tileWidth);
            int downStep = probeStep(nextX, nextY, 0,
                  MapView.tileWidth);

            if (((upStep < downStep)
               && canSlideBy(0, -MapView.tileWidth, upStep))
               || ((upStep > downStep) && (upStep <= ONE)
               && canSlideBy(0, -MapView.tileWidth,
               upStep)
               && !canSlideBy(0, MapView.tileWidth, downStep))) {
               return 0;
            }

            if (((downStep < upStep)
               && canSlideBy(0, MapView.tileWidth, downStep))
               || ((upStep < downStep) && (downStep <= ONE)
               && canSlideBy(0, MapView.tileWidth,
               downStep)
               && !canSlideBy(0, -MapView.tileWidth, upStep))) {
               return 2;
            }
            break;
         }

         default:
            break;
      }

      return direction;
   }

   public void setCallback(Callback callback, short callbackId) {
      this.callback = callback;
      this.callbackId = callbackId;
   }

   /**
    * Notifies with the stored id, then drops the callback so later completions do not repeat it;
    * each action needs its own setCallback.
    */
   public void fireCallback() {
      this.callback.fire((int) this.callbackId);
      this.callback = null;
   }

   /**
    * updateMovement steers toward this pixel destination and fires the callback on arrival.
    */
   public void setTarget(int x, int y) {
      this.destX = x;
      this.destY = y;

      setPendingState(STATE_MOVING);

      moving = true;
   }

   /**
    * With flag set, facing turns opposite to the last move: 1 (right) becomes 3 (left). The sprite
    * walks in the moving state until updateMovement sees the count at 0 and the sprite at rest.
    */
   public void startWait(boolean flag, int count) {
      if (flag) {
         facing = (lastDirection + 2) % 4;
      }

      waitCount = count;

      setPendingState(STATE_MOVING);

      waiting = true;
   }

   /**
    * Plays state once as an action. step fires the callback at the row's end, or at the wobble's
    * end for 14, and keys are ignored meanwhile.
    */
   public void queueState(int state) {
      queued = true;

      this.setPendingState(state);
   }

   /**
    * An index at or past the table length leaves baseSteps unchanged. A new value takes effect at
    * the next arrival, when step copies it into moveSteps.
    */
   public void setStepBase(int index) {
      if (index >= stepTable.length) {
         return;
      }

      baseSteps = stepTable[index];
   }

   public void setDelayFromTable(int index) {
      if (index >= delayTable.length) {
         return;
      }

      this.frameDelay = delayTable[index];
   }

   /**
    * Reloads the image by decimal type name only, without the special cases in resetSprite.
    */
   void setType(int type) {
      this.type = (byte) type;
      this.imageId = GameEngine.findSceneIndex("" + this.type);
   }

   /**
    * Snaps the position and all direction fields. syncCell then puts the sprite at rest on the new
    * spot and replaces any reserved cell.
    */
   public void teleport(int x, int y, int direction) {
      visible = true;

      this.x = x;
      this.y = y;

      lastDirection = direction;
      nextDirection = direction;
      facing = direction;
      animDirection = direction;

      this.syncCell();
   }

   /**
    * Unlike disable, this also releases the image through SpriteDraw.
    */
   public void hide() {
      visible = false;
      SpriteDraw.releaseImage(imageId);
   }

   public void disable() {
      this.visible = false;
   }

   /**
    * Switches to mode 2. data holds flat x,y pairs; integer division drops an odd trailing value,
    * so 5 values give 2 waypoints.
    */
   void setWaypoints(short[] data) {
      moveMode = 2;
      this.waypoints = new short[data.length / 2][2];

      for (int i = 0; i < waypoints.length; i++) {
         this.waypoints[i][0] = data[i * 2];
         this.waypoints[i][1] = data[i * 2 + 1];
      }
   }

   /**
    * A name found in DIRECTION_NAMES yields its index; any other name is resolved by
    * Callback.indexOfName.
    */
   public static int directionFromName(String name) {
      for (int i = 0; i < DIRECTION_NAMES.length; i++) {
         if (name.equals(DIRECTION_NAMES[i])) {
            return i;
         }
      }

      return Callback.indexOfName(name);
   }

   /**
    * Updates the requested heading and the next drawn heading. step copies them into lastDirection
    * and animDirection at the next arrival.
    */
   public void setFacing(int index) {
      this.facing = index;
      nextDirection = facing;
   }

   /**
    * The value is truncated to a byte, and step commits it at the next arrival.
    */
   public void setPendingState(int index) {
      this.pendingState = (byte) index;
   }
}
