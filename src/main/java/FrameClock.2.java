/*
 * Draws the canvas's non-gameplay screens on a 320x240 area: loading sequences, sound prompt, main
 * menu, promo carousel, exit and return notices, help, about and sound pages, and the fade and
 * battle-start transitions. It also holds shared helpers for framed boxes, soft-key labels and
 * paged or wrapped text. Most screens are meant to be called once per frame and share the static
 * counter dialogStep. They compare it with fixed thresholds to run one piece of staged work per
 * frame, such as freeing resources or loading data, and then call setState with the next state
 * number. frameCounter is read modulo small numbers to pick blink colours and animation frames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class FrameClock extends Canvas
{

    /**
     * Read once when the class is initialised; drawOptionBox uses it both as the row height and to
     * size the box.
     */
    public static int fontHeight = smallFont.getHeight();
    Menu gameLogic = new Menu();
    /**
     * Engine instance whose loaders, tick counters, camera and phase checks the staged screens
     * call in a fixed per-step order.
     */
    GameEngine gameData;
    /**
     * drawHelpScreen overwrites this with 7 and uses it as the number of lines per help page, so
     * the change persists after that screen.
     */
    int itemSpacing = 9;
    int pageCount;
    /**
     * Shared by every screen with a different meaning in each: a frame count in the staged
     * screens, the page index in paged text, and the selected entry in the promo and main menu. A
     * screen therefore counts from whatever value it holds when that screen is entered.
     */
    static int dialogStep = 0;
    public static int frameCounter = 0;
    byte menuCursor = 0;
    public static final int MODE_PLAY = 1;
    /**
     * Counts promo frames from 0 to 50 and also sets the red bar width to scrollTimer*2, so the
     * bar grows to at most 100 px.
     */
    byte scrollTimer;
    static byte mode;
    public static final int MODE_MENU = 7;
    /**
     * drawOptionBox passes this to drawWrappedText as the number of characters per line.
     */
    static byte linesPerPage;
    static byte lockCount = 0;
    String statusText;
    /**
     * Indexed by dialogStep in parallel with iconIds and storyTexts, so all three must hold the
     * same number of entries.
     */
    String menuTitles[] = {
        "\u540d\u5251\u98ce\u6d41", "\u7bee\u7403\u9ad8\u624b-\u5927\u704c\u7bee", "\u6b66\u72b6\u5143\u82cf\u4e5e\u513f", "\u62f3\u738b2009-\u5357\u62f3\u5317\u817f"
    };
    short iconIds[] = {
        118, 119, 120, 121
    };
    static byte counter3;
    static String caption;
    static String captions[];
    /**
     * Strip width for runFadeTransition; drawTransition doubles it to a 30 px tile.
     */
    static byte PAD = 15;
    protected static final byte KEY_11 = 11;
    protected static final byte KEY_45 = 45;
    protected static final byte KEY_2 = 2;
    /**
     * Progress of runFadeTransition; it is only reset to 0 when a fade finishes.
     */
    static byte fadeIndex;
    /**
     * Source rectangles {x, y, w, h} of 16x16 cells laid out in one row of image 211. Entries 2 to
     * 5 are used only by drawFrameLine.
     */
    byte spriteRects[][] = {
        {
            0, 0, 16, 16
        }, {
            16, 0, 16, 16
        }, {
            32, 0, 16, 16
        }, {
            48, 0, 16, 16
        }, {
            64, 0, 16, 16
        }, {
            80, 0, 16, 16
        }, {
            96, 0, 16, 16
        }
    };
    byte buttonSpacing;
    byte subIndex;
    byte itemHeight = 20;
    static int dialogLines;
    byte buttonFrames[][];
    protected static final byte KEY_27 = 27;
    public static int lineHeight = 18;

    /**
     * key selects one of three timed sequences. Each call draws one frame and pre-increments
     * dialogStep, so the thresholds count calls made since dialogStep was last set.
     */
    private void drawLoading(Graphics g, int key)
    {
        switch (key)
        {
        case -4:
            fillBackground(g, 0);
            // Entered at 0, the image shows on calls 1 to 19. On the 20th call it stops drawing
            // and hands over through keyPressed(48), which is the MIDP KEY_NUM0 code. The anchor
            // 1|2 is Graphics.HCENTER|VCENTER, so the image is centred on (160,120).
            if (++dialogStep < 20)
            {
                g.drawImage(Renderer.getImage(205), 160, 120, 1 | 2);
            } else
            {
                keyPressed(48);
            }
            break;

        case -3:
            if (++dialogStep < 30)
            {
                fillBackground(g, 0);
                g.drawImage(Renderer.getImage(66), 160, 120, 1 | 2);
            } else
            {
                keyPressed(48);
            }
            break;

        // Loading is spread over separate frames so the loading text is redrawn between the heavy
        // calls. The tests run before the increment below, so step n sees dialogStep equal to n.
        // Steps 3 to 7 load data in a fixed order with heroes created last, and step 10 sets up
        // the store, slot 0 and the SMS data. Other steps do no work.
        case -1:
/* loading code starts here */
            if (dialogStep == 1)
            {
            }
            if (dialogStep == 2)
            {
            }
            if (dialogStep == 3)
            {
                gameData.loadEquipment();
            }
            if (dialogStep == 4)
            {
                gameData.loadItems();
            }
            if (dialogStep == 5)
            {
                gameData.loadSkills();
            }
            if (dialogStep == 6)
            {
                gameData.loadTalents();
            }
            if (dialogStep == 7)
            {
                gameData.createHeroes();
                gameData.tickHeroes();
            }
            if (dialogStep == 8)
            {
            }
            if (dialogStep == 10)
            {
                initStore();
                loadSlot(0, false);
                loadSmsDb();
            }
/* loading code ends here */

            if (++dialogStep < 15)
            {
                fillBackground(g, 0);
                Renderer.drawText((byte) 4, "\u52a0\u8f7d\u4e2d", 160, 120, 0x20 | 1, 0xffffff, 10);
            } else
            {
                setState((byte) 2);
            }
            break;

        default:
            break;
        }
    }

    private void drawSoundPrompt(Graphics g)
    {
        fillBackground(g, 0);
        String str[] = {
            "\u8981\u6253\u5f00\u58f0\u97f3\u5417\uff1f"
        };
        // Placed at the camera position plus (160,120), the screen centre in world coordinates.
        Renderer.drawText((byte) 4, str[0], MapView.cameraX + 160, MapView.cameraY + 120, 0x20 | 1, 0xffffff, 50);
        drawCommandLabels("\u786e\u5b9a", "\u53d6\u6d88");
    }

    private void drawMainMenu(Graphics g)
    {
        // The origin is reset before drawing so the background at MapView.cameraX/cameraY lands at
        // the screen corner.
        MapView.setOrigin(0, 0);
        clearScreen();
        Renderer.drawImage(164, MapView.cameraX, MapView.cameraY, 20, (byte) 0, 0);
        // Image 232 is drawn twice at x 116 and 160 with flags 0 and 1, making two mirrored halves
        // of one button.
        Renderer.drawImage(232, 116, 221, 36, (byte) 0, 1);
        Renderer.drawImage(232, 160, 221, 36, (byte) 1, 1);
        // The table maps 0 to 6 onto themselves, so dialogStep must stay within 0..6 here or the
        // array lookup throws. Each step selects a 14 px wide slice.
        Renderer.drawImageRegion(225, 124, 215, 0, (new byte[] {
            0, 1, 2, 3, 4, 5, 6
        })[dialogStep] * 14, 72, 14, 36, (byte) 0, 10);
        drawSpinner();
    }

    private void drawSpinner()
    {
        // frameCounter % 8 holds frame 0 for five ticks and then shows 1, 2 and 3. For example,
        // frameCounter 13 gives 13 % 8 = 5, which is frame 1 at source x 19.
        Renderer.drawImageRegion(227, 264, 239, 0, (new byte[] {
            0, 0, 0, 0, 0, 1, 2, 3
        })[frameCounter % 8] * 19, 55, 19, 36, (byte) 0, 10);
    }

    private void loadImages()
    {
        // Loads the four carousel icons plus image 163, which drawPromo draws under the text.
        for (int i = 0; i < iconIds.length; i++)
        {
            Renderer.loadImage(iconIds[i]);
        }
        Renderer.loadImage(163);
    }

    /**
     * Shows a rotating carousel of entries selected by dialogStep: an icon, a title, its text
     * split into 8-character chunks on 20 px rows, and a timer bar. The entry advances by itself
     * every 51 frames.
     */
    public void drawPromo(Graphics g, int sx, int sy)
    {
        String str[];
        fillBackground(g, 0);
        Renderer.drawImage(iconIds[dialogStep], sx + 72, sy + 10, 20, (byte) 0, 1);
        Renderer.drawText((byte) 4, menuTitles[dialogStep], sx + 160, sy + 70, 0x10 | 1, 0xffffff, 1);
        str = splitIntoChunks(storyTexts[dialogStep], 8);
        for (int i = 0; i < str.length; i++)
        {
            Renderer.drawText((byte) 4, str[i], sx + 160, sy + 90 + i * 20, 0x10 | 1, 0xffffff, 1);
        }
        Renderer.drawImage(163, sx + 80, sy + 135, 20, (byte) 0, 1);
        Renderer.drawImage(162, sx + 107, sy + 174 + 15, 20, (byte) 0, 1);
        Renderer.fillRect((byte) 1, sx + 110, sy + 177 + 15, scrollTimer * 2, 3, true, 20, 0xff0000, 1);
        Renderer.drawText((byte) 4, ">>", sx + 320 - 20, sy + 185, 17, 0xffffff, 1);
        Renderer.drawText((byte) 4, "<<", sx + 20, sy + 185, 17, 0xffffff, 1);
        // scrollTimer runs from 0 to 50 while drawn. When the increment makes it 51, it resets and
        // the next entry is chosen. From the last index, 3, it wraps back to 0.
        if (++scrollTimer > 50)
        {
            scrollTimer = 0;
            dialogStep = dialogStep != menuTitles.length - 1 ? dialogStep + 1 : 0;
        }
        drawCommandLabels("\u514d\u8d39\u4e0b\u8f7d", "\u8fd4\u56de\u83dc\u5355");
    }

    /**
     * The 140x24 box starts at x 90, so its centre is 90 + 70 = 160, the middle of the screen. The
     * text is anchored at the box centre.
     */
    private void drawExitScreen(int rootX, int rootY)
    {
        clearScreen();
        int y1 = 108;
        int x1 = 90;
        drawFrameBox((short) 211, spriteRects, rootX + x1, rootY + y1, 140, 24, 0xffc56b, 1, false);
        Renderer.drawText((byte) 4, "\u6b63\u5728\u9000\u51fa\u6e38\u620f", rootX + x1 + 70, rootY + y1 + 12, 33, 0, 2);
        // Entered at 0, the application quits on the 11th call.
        if (++dialogStep > 10)
        {
            GameMIDlet.quitApp();
        }
    }

    private void drawThanks()
    {
        MapView.setOrigin(0, 0);
        clearScreen();
        String str[] = {
            "\u8f9b\u82e6\u4e86", "\u656c\u8bf7\u671f\u5f85\u4e0b\u4e00\u90e8", "\u611f\u8c22\u4f7f\u7528\uff01"
        };
        for (int i = 0; i < str.length; i++)
        {
            // The three lines sit at y 90, 110 and 130, centred at x 160.
            Renderer.drawText((byte) 4, str[i], 160, 90 + i * 20, 0x20 | 1, 0xffffff, 20);
        }
        // Entered at 0, this gives 30 frames before state 18.
        if (++dialogStep >= 30)
        {
            setState((byte) 18);
        }
    }

    private void drawReturnScreen(int rootX, int rootY)
    {
        clearScreen();
        int y1 = 108;
        int x1 = 90;
        drawFrameBox((short) 211, spriteRects, rootX + x1, rootY + y1, 140, 24, 0xffc56b, 1, false);
        Renderer.drawText((byte) 4, "\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", rootX + x1 + 70, rootY + y1 + 12, 33, 0, 2);
        // The test comes before the increment, so all images are released exactly once, on the
        // call that finds dialogStep at 1.
        if (dialogStep == 1)
        {
            Renderer.releaseImages(new int[0]);
        }
        if (++dialogStep > 10)
        {
            // After more than 10 calls it returns to state 2 and drops GameData.texts in the same
            // frame.
            setState((byte) 2);
            GameData.texts = null;
        }
    }

    /**
     * This overload paints the Graphics black. The no-argument clearScreen instead calls
     * GameEngine.showFloat(0, 0).
     */
    private void clearScreen(Graphics g)
    {
        fillBackground(g, 0);
    }

    private void startPlay(Graphics g)
    {
        // The state changes first; then lockCount is set to 3 and the engine's tick counter and
        // running flag are reset for the new session.
        setState((byte) 7);
        lockCount = 3;
        gameData.tickCount = 0;
        gameData.running = true;
    }

    private void drawGameOver(int rootX, int rootY)
    {
        clearScreen();
        int y1 = 108;
        int x1 = 120;
        // An 80 px box at x 120 is centred on 160, matching the text x.
        drawFrameBox((short) 211, spriteRects, rootX + x1, rootY + y1, 80, 24, 0xffc56b, 1, false);
        Renderer.drawText((byte) 4, "\u6e38\u620f\u5931\u8d25", rootX + 160, rootY + y1 + 12, 33, 0, 2);
        // The prompt is white when frameCounter % 3 is 0 and uses the other colour on the
        // remaining two of every three frames.
        Renderer.drawText((byte) 4, "\u6309\u4efb\u610f\u952e\u56de\u4e3b\u83dc\u5355", rootX + 160, rootY + 240 - 30, 33, frameCounter % 3 != 0 ? 12301493 : 0xffffff, 2);
    }

    private void drawStartScreen(Graphics g)
    {
        // Each frame asks the engine whether its phase is complete. When it is, state 13 is
        // entered and the camera is centred on the current actor. The actor's position is offset
        // by +8 in x and -8 in y, then clamped to the map.
        if (gameData.runPhase())
        {
            setState((byte) 13);
            MapView view = GameEngine.viewport;
            Sprite sprites[] = GameEngine.actors;
            MapView.cameraX = view.clampX(sprites[GameEngine.currentIndex].posX + 8);
            view = GameEngine.viewport;
            sprites = GameEngine.actors;
            MapView.cameraY = view.clampY(sprites[GameEngine.currentIndex].posY - 8);
        } else
        {
            MapView.setOrigin(0, 0);
            // On load tick 1 a random help text is picked and stored, but nothing is drawn from it
            // on that frame. Later ticks draw the stored text as 8-character lines from y 30.
            if (gameData.loadTick == 1)
            {
                String s = helpTexts[GameEngine.randomBelow(helpTexts.length - 1)];
                statusText = s;
            } else
            {
                String str[] = splitIntoChunks(statusText, 8);
                for (int i = 0; i < str.length; i++)
                {
                    Renderer.drawText((byte) 4, str[i], 160, 30 + i * 20, 0x20 | 1, 0xfff8a9, 3);
                }

            }
            Renderer.drawImage(66, 72, 180, 36, (byte) 0, 3);
            drawControls();
        }
    }

    private void drawControls()
    {
        Renderer.drawImage(154, 91, 210, 20, (byte) 0, 3);
        // frameCounter % 6 walks the frames 0,1,2,1,0,3, so the two mirrored arrows at x 77 and
        // 229 (flags 0 and 1) animate in step.
        byte flipOrder[] = {
            0, 1, 2, 1, 0, 3
        };
        Renderer.drawImageRegion(156, 77, 201, flipOrder[frameCounter % 6] * 14, 0, 14, 21, 20, (byte) 0, 3);
        Renderer.drawImageRegion(156, 229, 201, flipOrder[frameCounter % 6] * 14, 0, 14, 21, 20, (byte) 1, 3);
        // progress marker moves with the load tick (0..40)
        Renderer.drawImageRegion(155, 92 + gameData.loadTick * 120 / 40, 207, frameCounter % 3 * 17, 0, 17, 9, 20, (byte) 0, 3);
    }

    public static void drawWrappedText(String text, int x, int y, int color, int depth, int lineChars, int anchor)
    {
        int pos = 0;
        int line = 0;
        int textLen = text.length();
        int endIdx;
        do
        {
            endIdx = Math.min(pos + lineChars, textLen);
            String str2 = text.substring(pos, endIdx);
            Renderer.drawText((byte) 4, str2, x, y + line * 22, anchor, color, depth);
            pos = endIdx;
            line++;
        } while (endIdx < textLen);
    }

    /**
     * Sizes a box from fontHeight and centres it within 320x240 around the root point. It draws a
     * highlight bar behind the row at dialogLines and colours that row white. For example,
     * fontHeight 12 with 3 captions gives a box of 88x40 at root + (116, 100).
     */
    public void drawOptionBox(int rootX, int rootY, int anchor)
    {
        int boxW = 7 * fontHeight + 4;
        int boxH = captions.length * fontHeight + 4;
        int x1 = rootX + (320 - boxW) / 2;
        int y1 = rootY + (240 - boxH) / 2;
        drawFrameBox((short) 211, spriteRects, x1, y1, boxW, boxH, 0xffc56b, anchor, false);
        Renderer.fillRect((byte) 1, x1 + 2, y1 + 2 + dialogLines * fontHeight, boxW - 4, fontHeight, true, 20, 0xa4483b, anchor);
        for (int i = 0; i < captions.length; i++)
        {
            Renderer.drawText((byte) 4, captions[i], x1 + boxW / 2, y1 + 2 + fontHeight / 2 + i * fontHeight, 33, i != dialogLines ? 9784111 : 0xffffff, anchor);
        }
        // A caption equal to the literal text "null" means no caption, so caption itself must not
        // be null. Otherwise a bar is drawn at the bottom and the caption is wrapped at
        // linesPerPage characters, starting 54 px above the bottom edge.
        if (!caption.equals("null"))
        {
            drawBackground(rootX, rootY + 240, anchor);
            drawWrappedText(caption, rootX + 10, (rootY + 240) - 54 + fontHeight / 2, 0xffffff, anchor, linesPerPage, 36);
        }
    }

    /**
     * While dialogStep is 0 to 8, black squares of side 4*dialogStep grow from the centres of 30
     * px cells. The grid has 9 rows (240/30 + 1) and 11 columns (320/30 + 1). For example, step 5
     * gives 20 px squares spanning 5 to 25 within each cell, and at step 8 the 32 px squares cover
     * their cells. After that the screen is filled black and the next state is chosen from the
     * engine flags.
     */
    private void drawTransition(Graphics g)
    {
        if (dialogStep <= 8)
        {
            int tile = PAD * 2;
            for (int col = 0; col < 240 / tile + 1; col++)
            {
                for (int row = 0; row < 320 / tile + 1; row++)
                {
                    Renderer.fillRect((byte) 1, MapView.cameraX + row * tile + tile / 2 - dialogStep * 2, MapView.cameraY + col * tile + tile / 2 - dialogStep * 2, 4 * dialogStep, 4 * dialogStep, true, 20, 0, 9999);
                }

            }

        } else
        {
            Renderer.fillRect((byte) 1, MapView.cameraX, MapView.cameraY, 320, 240, true, 20, 0, 9999);
            if (GameEngine.endFlag)
            {
                setState((byte) 16);
            } else
            if (GameEngine.battlePending)
            {
                if (BattleScreen.allowRetry)
                {
                    GameEngine.restoreParty(GameEngine.partyIndices);
                    setState((byte) 23);
                } else
                if (gameData.camera.isReady())
                {
                    setState((byte) 8);
                } else
                {
                    setState((byte) 23);
                }
            } else
            {
                setState((byte) 1);
            }
        }
        dialogStep++;
    }

    /**
     * Staged battle setup where each step runs on its own frame, with the checks made before the
     * increment. Resources are released and garbage is collected at step 3, one frame before
     * loadFighters runs at step 4. From step 6 a waiting message is drawn. At step 7 the level is
     * prepared, the GameData tables are dropped and state 22 is entered.
     */
    private void drawBattleStart()
    {
        if (dialogStep == 1)
        {
            GameEngine.setScene(2, 0);
        }
        if (dialogStep == 3)
        {
            Renderer.releaseCache(new int[0]);
            Renderer.releaseImages(new int[0]);
            gameData.camera.reset();
            GameEngine.viewport.releaseResources();
            System.gc();
        }
        if (dialogStep == 4)
        {
            gameData.loadFighters();
            System.gc();
        }
        if (dialogStep == 5)
        {
        }
        if (dialogStep >= 6)
        {
            MapView.setOrigin(0, 0);
            GameEngine.showFloat(0, 9000);
            Renderer.drawText((byte) 4, "\u8bf7\u7a0d\u5019", MapView.cameraX + 160, MapView.cameraY + 240 - 50, 33, 0xffffff, 9000);
            Renderer.drawText((byte) 4, "0\u53f7\u952e\u81ea\u52a8\u6218\u6597", MapView.cameraX + 160, MapView.cameraY + 240 - 30, 33, 0xffffff, 9000);
            if (dialogStep == 7)
            {
                gameData.prepareLevel();
                GameData.byteTables = null;
                GameData.shortTables = null;
                setState((byte) 22);
            }
        }
        dialogStep++;
    }

    private void advanceAfterFade()
    {
        // runFadeTransition draws one fade frame per call and returns true only once it has
        // finished and reset itself.
        if (runFadeTransition())
        {
            setState((byte) 19);
            gameData.camera.setMode((byte) 0);
        }
    }

    /**
     * Staged return to the map. At step 1 caches are freed. At step 2 heroes tick and the camera
     * resets. At step 5 the pending battle is cleared and the camera is centred on the current
     * actor. At step 10 the viewport and map menu are set up.
     */
    private void drawLoadingProgress()
    {
        if (dialogStep == 1)
        {
            Renderer.releaseCache(new int[0]);
            Renderer.releaseImages(new int[0]);
            System.gc();
        }
        if (dialogStep == 2)
        {
            gameData.tickHeroes();
            gameData.camera.reset();
        }
        if (dialogStep == 5)
        {
            GameEngine.battlePending = false;
            MapView view = GameEngine.viewport;
            Sprite sprites[] = GameEngine.actors;
            MapView.cameraX = view.clampX(sprites[GameEngine.currentIndex].posX + 8);
            view = GameEngine.viewport;
            sprites = GameEngine.actors;
            MapView.cameraY = view.clampY(sprites[GameEngine.currentIndex].posY - 8);
        }
        if (dialogStep == 10)
        {
            GameEngine.viewport.setup();
            Menu.refresh(MapView.currentMap, -1);
            // revive every hero that has run out
            for (int i = 0; i < GameEngine.heroes.length; i++)
            {
                if (GameEngine.heroes[i].hp <= 0)
                {
                    GameEngine.heroes[i].hp = 1;
                }
            }

        }
        // The bar at the bottom grows 16 px per step, reaching the full 320 px at step 20. Step 21
        // switches to state 13.
        if (dialogStep <= 20)
        {
            Renderer.drawText((byte) 4, "\u52a0\u8f7d\u4e2d", MapView.cameraX + 160, MapView.cameraY + 120, 33, 0xffffff, 10);
            Renderer.fillRect((byte) 1, MapView.cameraX, MapView.cameraY + 240 - 30, 16 * dialogStep, 2, true, 36, 903181, 10);
        } else
        {
            setState((byte) 13);
        }
        dialogStep++;
    }

    /**
     * Sweeps 320/15 + 1 = 22 vertical strips of image 242 across the screen. It keeps drawing
     * while fadeIndex is at most 22 + 15/3 = 27, which makes 28 frames, then resets fadeIndex,
     * clears GameEngine.fadeActive and returns true.
     */
    static boolean runFadeTransition()
    {
        byte total = (byte) (320 / PAD + 1);
        int t = 3;
        if (fadeIndex <= total + PAD / t)
        {
            for (int i = 0; i < total; i++)
            {
                // Once the sweep reaches strip i, that strip slides right 3 px per frame while its
                // width shrinks from 12 by 3 px per frame, vanishing after four frames. For
                // example, fadeIndex 10 on strip 8 gives width 6 at x = 8*15 + 6 = 126. Strips not
                // yet reached are drawn whole.
                if (fadeIndex >= i)
                {
                    Renderer.drawImageRegion(242, MapView.cameraX + t * (fadeIndex - i) + i * PAD, MapView.cameraY, 0, 0, Math.max(0, 12 - (fadeIndex - i) * t), 240, 20, (byte) 0, 9999);
                } else
                {
                    Renderer.drawImage(242, MapView.cameraX + i * PAD, MapView.cameraY, 20, (byte) 0, 9999);
                }
            }

            fadeIndex++;
            return false;
        }
        fadeIndex = 0;
        GameEngine.fadeActive = false;
        return true;
    }

    private void fadeOutToMenu(Graphics g)
    {
        // When the fade ends, loadTick is reset so the start screen's random tip and progress
        // marker begin again from 0.
        if (runFadeTransition())
        {
            setState((byte) 15);
            gameData.loadTick = 0;
        }
    }

    public void drawPagedText(int x, int y, String causeText[], int linesPerPage, int color, int anchor)
    {
        // This is the ceiling of length / linesPerPage; for example, 15 lines at 7 per page gives
        // 14/7 + 1 = 3 pages. An empty array still yields 1 page, because -1/7 is 0 in Java.
        // linesPerPage must be non-zero.
        pageCount = (causeText.length - 1) / linesPerPage + 1;
        if (dialogStep >= pageCount || dialogStep < 0)
        {
            // Steps one page past either end wrap around: -1 becomes (-1 + 3) % 3 = 2, the last
            // page, and 3 becomes 0.
            dialogStep = (dialogStep + pageCount) % pageCount;
        }
        int index = dialogStep * linesPerPage;
        for (int i = 0; i < linesPerPage && index + i < causeText.length; i++)
        {
            Renderer.drawText((byte) 4, causeText[index + i], x, y + i * 19, 36, color, anchor);
        }
        // The arrows are shown only when a page exists in that direction, and blink red on two of
        // every three frames.
        if (dialogStep != 0)
        {
            Renderer.drawText((byte) 4, "<<", MapView.cameraX + 160 - 4, MapView.cameraY + 240 - 4, 40, frameCounter % 3 != 0 ? 0xff0000 : 0xffffff, anchor);
        }
        if (dialogStep != pageCount - 1)
        {
            Renderer.drawText((byte) 4, ">>", MapView.cameraX + 160 + 4, MapView.cameraY + 240 - 4, 36, frameCounter % 3 != 0 ? 0xff0000 : 0xffffff, anchor);
        }
    }

    private void drawAboutScreen(int rootX, int rootY)
    {
        clearScreen();
        drawPairButtons(rootX, rootY + 2, 1);
        Renderer.drawText((byte) 4, "\u5173\u4e8e", MapView.cameraX + 160, rootY + 10 + 16, 33, 0, 1);
        // The credits are paged 7 lines at a time, with dialogStep as the page index.
        drawPagedText(rootX + 18, rootY + 60, creditLines, 7, 0, 9000);
        drawSoftKeys(-1, 1, false);
    }

    private void drawHelpScreen(int rootX, int rootY)
    {
        clearScreen();
        drawPairButtons(rootX, rootY + 2, 1);
        itemSpacing = 7;
        // Repeats drawPagedText's page count and wrap inline so each line can take its own colour.
        pageCount = (storyLines.length - 1) / itemSpacing + 1;
        if (dialogStep >= pageCount || dialogStep < 0)
        {
            dialogStep = (dialogStep + pageCount) % pageCount;
        }
        int index = dialogStep * itemSpacing;
        Renderer.drawText((byte) 4, "\u5e2e\u52a9", MapView.cameraX + 160, rootY + 10 + 16, 33, 0, 1);
        for (int i = 0; i < itemSpacing && index + i < storyLines.length; i++)
        {
            int colours[] = {
                0, 0xffffff, 0x3dfafc
            };
            // dialogFlags holds one entry per help line. A value of 0, 1 or 2 picks 0, 0xffffff or
            // 0x3dfafc, so dialogFlags must be at least as long as storyLines.
            Renderer.drawText((byte) 4, storyLines[index + i], rootX + 18, rootY + 50 + 10 + i * 19, 36, colours[dialogFlags[i + dialogStep * itemSpacing]], 1);
        }

        if (dialogStep != 0)
        {
            Renderer.drawText((byte) 4, "<<", MapView.cameraX + 160 - 4, MapView.cameraY + 240 - 2, 40, frameCounter % 3 != 0 ? 0xff0000 : 0xffffff, 9100);
        }
        if (dialogStep != pageCount - 1)
        {
            Renderer.drawText((byte) 4, ">>", MapView.cameraX + 160 + 4, MapView.cameraY + 240 - 2, 36, frameCounter % 3 != 0 ? 0xff0000 : 0xffffff, 9100);
        }
        drawSoftKeys(-1, 1, false);
    }

    private void drawSoundSettings(int rootX, int rootY)
    {
        clearScreen();
        drawPairButtons(rootX, rootY + 2, 1);
        Renderer.drawText((byte) 4, "\u58f0\u97f3\u8bbe\u7f6e", MapView.cameraX + 160, rootY + 10 + 16, 33, 0, 1);
        Renderer.drawText((byte) 4, "\u97f3\u91cf", MapView.cameraX + 160 - 50, rootY + 4 + 90, 33, 0, 1);
        // Shows the volume as a number followed by "%", between the two arrows drawn below.
        Renderer.drawText((byte) 4, (new StringBuffer()).append(Menu.volume).append("%").toString(), MapView.cameraX + 160 + 35, rootY + 4 + 90, 33, 0, 1);
        drawArrow(MapView.cameraX + 160 + 25 - 35, rootY + 4 + 84, 3, 1);
        drawArrow(MapView.cameraX + 160 + 25 + 35, rootY + 4 + 84, 1, 1);
        drawSoftKeys(-1, 1, false);
    }

    public void fillBackground(Graphics g, int colour)
    {
        g.setColor(colour);
        // Always covers the full 320x240 at the Graphics origin, regardless of the camera.
        g.fillRect(0, 0, 320, 240);
    }

    public void clearScreen()
    {
        GameEngine.showFloat(0, 0);
    }

    public void drawBorderedBox(int x, int y, int w, int h, int colorSet, int depth)
    {
        // colorSet 0 or 1 picks a palette ordered from the outer to the inner rectangle.
        int buttonColors[][] = {
            {
                6890006, 10896135, 14858624
            }, {
                9784111, 11692607, 8335140
            }
        };
        // Three rectangles, each inset 1 px from the previous one, form a 3 px bevel.
        drawRect(1, x, y, w, h, 0, buttonColors[colorSet][0], depth);
        drawRect(1, x + 1, y + 1, w - 2, h - 2, 0, buttonColors[colorSet][1], depth);
        drawRect(1, x + 2, y + 2, w - 4, h - 4, 0, buttonColors[colorSet][2], depth);
    }

    public void drawSoftKeys(int i, int j, boolean centered)
    {
        // Two 39x16 label cells in image 209. i and j pick the cell shown on the left and right;
        // -1 hides that side.
        byte labelRects[][] = {
            {
                0, 0, 39, 16
            }, {
                39, 0, 39, 16
            }
        };
        // Row 0 places the labels near the bottom corners at y 238; row 1, chosen by centered,
        // places them at x 75 and 206 at y 220. Both are offset by the camera.
        int positions[][] = {
            {
                3, 238, 278, 238
            }, {
                75, 220, 206, 220
            }
        };
        if (i != -1)
        {
            Renderer.drawImageRect(209, MapView.cameraX + positions[centered ? 1 : 0][0], MapView.cameraY + positions[centered ? 1 : 0][1], labelRects[i], 36, (byte) 0, 9999);
        }
        if (j != -1)
        {
            Renderer.drawImageRect(209, MapView.cameraX + positions[centered ? 1 : 0][2], MapView.cameraY + positions[centered ? 1 : 0][3], labelRects[j], 36, (byte) 0, 9999);
        }
    }

    public void drawIconButton(int rootX, int rootY, int frame, int depth)
    {
        Renderer.drawImage(232, rootX, rootY, 20, (byte) 0, depth);
        Renderer.drawImage(232, rootX + 44, rootY, 20, (byte) 1, depth);
        // The two halves meet at x 44, so the 27 px slice starting at 44 - 13 spans 31 to 58,
        // centred on the seam. frame selects a 14 px tall row.
        Renderer.drawImageRegion(233, rootX + 44 - 13, rootY + 6, 0, frame * 14, 27, 14, 20, (byte) 0, depth);
    }

    // frameData: [0] corner, [1] horizontal edge, [6] vertical edge
    public void drawFrameBox(short imgID, byte frameData[][], int rootX, int rootY, int w, int h, int bgColor, int depth, boolean list)
    {
        // The background is inset 3 px so it stays inside the border tiles.
        Renderer.fillRect((byte) 1, rootX + 3, rootY + 3, w - 6, h - 6, true, 20, bgColor, depth);

        // Each edge gets w/tileW - 2 tiles, leaving room for the two corners, plus one more if the
        // size is not an exact multiple so no gap remains. For example, w 140 gives 8 - 2 + 1 = 7
        // tiles. h 24 gives 1 - 2 + 1 = 0, so no side tiles are drawn.
        byte rowCount = (byte) (w / frameData[0][2] - 2);
        byte colCount = (byte) (h / frameData[0][3] - 2);

        if (w % frameData[0][2] != 0)
        {
            rowCount++;
        }
        if (h % frameData[0][3] != 0)
        {
            colCount++;
        }

        for (int i = 0; i < rowCount; i++)
        {
            Renderer.drawImageRect(imgID, rootX + frameData[0][2] + i * frameData[0][2], rootY, frameData[1], 20, (byte) 0, depth);
            Renderer.drawImageRect(imgID, rootX + frameData[0][2] + i * frameData[0][2], (rootY + h) - frameData[0][3], frameData[1], 20, (byte) 2, depth);
        }

        for (int i = 0; i < colCount; i++)
        {
            Renderer.drawImageRect(imgID, rootX, rootY + frameData[0][3] + i * frameData[0][3], frameData[6], 20, (byte) 0, depth);
            Renderer.drawImageRect(imgID, (rootX + w) - frameData[0][2], rootY + frameData[0][3] + i * frameData[0][3], frameData[6], 20, (byte) 1, depth);
        }

        // The corners are drawn last with transforms 0 to 3, so they cover any edge tile that
        // overran into a corner.
        Renderer.drawImageRect(imgID, rootX, rootY, frameData[0], 20, (byte) 0, depth);
        Renderer.drawImageRect(imgID, (rootX + w) - frameData[0][2], rootY, frameData[0], 20, (byte) 1, depth);
        Renderer.drawImageRect(imgID, rootX, (rootY + h) - frameData[0][3], frameData[0], 20, (byte) 2, depth);
        Renderer.drawImageRect(imgID, (rootX + w) - frameData[0][2], (rootY + h) - frameData[0][3], frameData[0], 20, (byte) 3, depth);
    }

    /**
     * Draws a single line of 16 px tiles from image 211 with two end caps. A vertical line uses
     * cell 3 for the body and cell 2 for the caps. A horizontal line uses cell 5 for the body and
     * cell 4 for the caps, with the far cap drawn with transform 1 or 2.
     */
    public void drawFrameLine(int rootX, int rootY, int length, boolean vertical, int depth)
    {
        byte colCount = (byte) (length / spriteRects[0][2] - 2);
        if (vertical)
        {
            if (colCount % spriteRects[0][3] != 0)
            {
                colCount++;
            }
            for (int i = 0; i < colCount; i++)
            {
                Renderer.drawImageRect(211, rootX, rootY + spriteRects[0][3] + i * spriteRects[0][3], spriteRects[3], 20, (byte) 0, depth);
            }

            Renderer.drawImageRect(211, rootX, rootY, spriteRects[2], 20, (byte) 0, depth);
            Renderer.drawImageRect(211, rootX, (rootY + length) - spriteRects[0][3], spriteRects[2], 20, (byte) 2, depth);
        } else
        {
            byte rowCount = colCount;
            if (colCount % spriteRects[0][2] != 0)
            {
                rowCount++;
            }
            for (int i = 0; i < rowCount; i++)
            {
                Renderer.drawImageRect(211, rootX + spriteRects[0][2] + i * spriteRects[0][2], rootY, spriteRects[5], 20, (byte) 0, depth);
            }

            Renderer.drawImageRect(211, rootX, rootY, spriteRects[4], 20, (byte) 0, depth);
            Renderer.drawImageRect(211, (rootX + length) - spriteRects[0][2], rootY, spriteRects[4], 20, (byte) 1, depth);
        }
    }

}
