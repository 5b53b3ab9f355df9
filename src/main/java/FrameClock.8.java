/*
 * Dispatches key presses for a paged MIDP screen whose current page number is kept in the static
 * mode2. keyPressed first drops keys while lockCount or mode is positive, then lets a key close an
 * active message, and only after that switches on mode2. Each page branch moves its own cursor
 * field or calls setState to change page, and calls into GameEngine, Menu, ProgressStore, Renderer
 * and Input for game actions. Many cursors are static and are shared between pages, so their
 * values carry over from one page to the next. Pages entered through page 28 set nextState after
 * setState returns, so setState still sees the previous nextState.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Extends the MIDP Canvas so the platform delivers key codes to keyPressed; nearly every instance
 * field is a cursor or flag for one numbered page and is read and written by the matching branch
 * of that method.
 */
public final class FrameClock extends Canvas {

    /**
     * 显示字符串的小字体
     */
    protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final byte KEY_4 = 4;
    protected static final byte KEY_13 = '\r';
    protected static final byte KEY_16 = '\020';
    protected static final byte KEY_31 = '\037';
    protected static final byte KEY_32 = ' ';
    protected static final byte KEY_41 = ')';
    protected static final byte KEY_52 = '4';
    protected static final byte KEY_59 = ';';
    //页面编号
    static byte mode2 = -4;
    //设置页面返回时进入的页面
    static byte defaultState = -4;
    /**
     * Cursor shared by several pages: the main menu (0..6), the five-entry page 3 (0..4), pages 5
     * and 6 (0..pageCount-1), the shop (0..difficulty-1), page 25 and page 115 (index into
     * menuTitles); keyPressed never resets it when the page changes.
     */
    static int dialogStep = 0;
    /**
     * Any positive value makes keyPressed return at once, the same as a positive lockCount.
     */
    static byte mode;

    /**
     * Target of reset, useSkill, tryLearnSkill and the camera key handler; it is used without a
     * null check, so it must be assigned before the pages that use it get keys.
     */
    GameEngine gameData;
    /**
     * Handles purchases through needsPurchase and startPurchase, and takes every raw key while the
     * page is 99.
     */
    ProgressStore renderer;
    /**
     * Created with the canvas; used to set the volume, play music 0 and resume after page 9.
     */
    Menu gameLogic = new Menu();

    /**
     * Page chosen to follow page 28: MODE_MENU (7), 29, 30 or 3, depending on which branch opened
     * page 28.
     */
    byte nextState;

    /**
     * On pages 10 and 21 a false value lets the select code set pendingExit with no other
     * condition.
     */
    static boolean isReady;

    /**
     * Checked only when isReady is true: the select code then sets pendingExit only if this is
     * also true.
     */
    static boolean isSkippable;

    /**
     * Raised on pages 10 and 21 and never cleared in keyPressed.
     */
    static boolean pendingExit;

    /**
     * Its length (4) is the wrap bound for dialogStep on page 115, so the cursor cycles 0, 1, 2,
     * 3, 0.
     */
    String[] menuTitles = {"\u540D\u5251\u98CE\u6D41", "\u7BEE\u7403\u9AD8\u624B-\u5927\u704C\u7BEE", "\u6B66\u72B6\u5143\u82CF\u4E5E\u513F",
        "\u62f3\u738b2009-\u5357\u62f3\u5317\u817f"};
    /**
     * Set back to 0 each time the page-115 cursor moves.
     */
    byte scrollTimer;

    /**
     * Any positive count blocks all key handling in keyPressed.
     */
    static byte lockCount = 0;

    /**
     * Scroll position on page 11, clamped to 0..captions.length-1; set to -1 when page 11 is
     * closed with -7.
     */
    static int dialogLines;

    /**
     * Only its length is used here, as the upper bound for dialogLines; it must be non-null before
     * the scroll codes are pressed on page 11.
     */
    static String[] captions;

    /**
     * When false, -7 on page 11 does nothing, so only the select codes leave the page.
     */
    static boolean captionFlag;

    static byte PAD = 15;

    /**
     * Upper bound shared by pages 5, 6, 30 and 47: dialogStep or iconKind stops at pageCount-1 and
     * never wraps, e.g. pageCount 4 allows 0..3.
     */
    int pageCount;

    int itemSpacing = 9;

    String[] labels;

    byte colCount;

    /**
     * Remembers how page 30 was reached: true when it was opened from page 7 with code 117, false
     * when opened from entry 1 of page 3; leaving page 30 reads it to pick nextState.
     */
    boolean confirmed;

    /**
     * Page index inside pages 30 and 47; it is static, so it is set to 0 when page 47 is opened
     * from pages 44-46.
     */
    static byte iconKind;

    /**
     * Cursor over the seven entries of page 29 (0..6, wrapping), set to 0 when page 29 is opened
     * from page 7 with -6.
     */
    byte hpValue;

    /**
     * Cursor in the lists of pages 32, 35, 53 and 55, wrapping over 0..cellCount-1; page 58 also
     * passes it to ownedCount as the selected item.
     */
    short selectedIndex;

    /**
     * Length of the current list, taken from computeCost(bookMode); a value of 0 makes the select
     * and vertical codes return without doing anything.
     */
    short cellCount;

    /**
     * Tab index: on page 32 it picks the list shown (0..columnCount-1), on page 40 it picks
     * category 0, 1 or 2, and pages 45-47 read it to choose where to go back and which learn
     * routine runs.
     */
    byte bookMode;
    /**
     * Number of tabs; set to 2 before page 32 opens and to 3 before page 40 opens, and bookMode is
     * clamped to columnCount-1.
     */
    byte columnCount;
    /**
     * Choice between two buttons on page 33; any vertical code toggles it between 0 and 1, and it
     * is reset to 0 each time page 33 opens.
     */
    byte buttonIndex;

    /**
     * Row on page 36, wrapping over 0..3.
     */
    byte rowIndex2;
    /**
     * Cursor on page 38, from 0 up to items.size() inclusive, so a list of 3 items gives 4
     * positions.
     */
    byte listCursor;
    /**
     * Row of the cursor inside the visible window; it follows the cursor but stops at row 2 on
     * pages 32, 49 and 50 and at row 3 on page 38, so the list scrolls while the highlight stays
     * put.
     */
    byte viewRow;

    public static String[] bookNames = {"\u5192\u9669\u4E4B\u4E66", "\u9B54\u9053\u4E4B\u4E66", "\u6218\u58EB\u4E4B\u4E66",
        "\u8D24\u8005\u4E4B\u4E66", "\u7CBE\u795E\u4E4B\u4E66"};

    public static String[] pillNames = {"\u6CBB\u7597\u4E4B\u86CB", "\u8F85\u52A9\u4E4B\u86CB", "\u708E\u4E4B\u86CB", "\u98CE\u4E4B\u86CB",
        "\u51B0\u4E4B\u86CB"};

    /**
     * bookIndex is the slot in the two-column grid of pages 42 and 43; maxSlot is its last valid
     * value, set to countBooks()-1 or countPills()-1 before the grid opens.
     */
    byte maxSlot, bookIndex;
    /**
     * Row 0..3 (wrapping) on pages 44-46; it is the second index into buttonFrames and the
     * argument to decrementSlot.
     */
    byte focusRow;
    /**
     * Slot 0..2 on page 48 (wrapping), passed to equipSkill and unequipSkill together with
     * partyCursor.
     */
    byte equipSlot;
    /**
     * Cursor on page 49: entry 0 unequips, and entry n from 1 up to countPills() stands for
     * ownedBooks[n-1].
     */
    byte equipSlot2;

    /**
     * Cursor in candidates on page 50, kept within 0..candidates.size()-1 and set to 0 each time
     * page 50 opens.
     */
    byte count;
    /**
     * Set to true when entry 5 of page 29 opens page 12; keyPressed never clears it.
     */
    boolean active;
    /**
     * Party position on page 34, wrapping over 0..partyIndices.length-1.
     */
    byte rank;
    /**
     * Set by the select codes on pages 34, 54, 56 and 58; keyPressed never clears it.
     */
    boolean actionPending;

    /**
     * Built by buildRewardTable before page 53 opens and set to null when page 53 is left with -11
     * or -7.
     */
    byte[][] rewardTable;

    /**
     * Built by buildBonusTable before page 55 opens and set to null when page 55 is left with -11
     * or -7.
     */
    byte[][] bonusTable;

    /**
     * Static value set to 100 when the list of page 32 opens and to 200 before the shop opens page
     * 53 or 55.
     */
    static int animSpeed = 100;

    /**
     * Amount chosen on pages 54, 56 and 58; it starts at 1 and stays within 1..99, or within
     * 1..ownedCount on page 58, so it fits in a byte.
     */
    byte quantity;

    /**
     * Any value below 10 while messageActive is true makes the next key only set this to 10, and
     * that key goes no further.
     */
    public static byte messageStep;

    public static boolean messageActive;

    public static int lineHeight = 18;

    /**
     * Option list for page 38, filled by buildOptionList(getSlotLayout()) when page 38 opens from
     * page 36.
     */
    Vector items;

    /**
     * Table read as buttonFrames[row][focusRow] to get the skill passed to tryLearnSkill; the row
     * is the hero's classId on page 44, ownedEggs[bookIndex] on page 45 and ownedBooks[bookIndex]
     * on page 46.
     */
    byte[][] buttonFrames;
    /**
     * When 0, the back codes on pages 44-46 just return to the previous page and -6 shows a
     * message; when non-zero, both run the matching learn routine.
     */
    byte pendingCount;
    /**
     * Filled by collectBookSkills on page 49; page 50 only opens when it is not empty, and its
     * size bounds count.
     */
    Vector candidates;
    /**
     * Set for every key that gets past the lock and message checks, whatever the page; keyPressed
     * never clears it.
     */
    static boolean keyHandled;
    /**
     * Raised by codes -5, 103 and -6 on any page; keyPressed clears it only on page 9.
     */
    public static boolean actionPressed = false;
    boolean dirty = false;
    /**
     * Holds a page number, not a key: on page 9 any key copies it back into mode2.
     */
    byte lastKey;

    public static final int MODE_PLAY = 1;
    /**
     * Page 7 is the page where keys go to useSkill, and it is also the nextState used to return
     * there through page 28.
     */
    public static final int MODE_MENU = 7;

    //商城页面的选项数
    static byte difficulty = 3;


    /*按键处理:根据当前页面分发*/
    public void keyPressed(int keyCode) {
        /*锁定期间不响应按键*/
        if (lockCount > 0 || mode > 0) {
            // Returning here also skips the message check and leaves actionPressed and keyHandled
            // as they were.
            return;
        }
        /*隐藏信息*/
        if (messageActive && messageStep < 10) {
            // The key that closes a message is used up, e.g. messageStep 3 becomes 10 and the page
            // handler never sees the key.
            messageStep = 10;
            return;
        }
        // Set before the page switch, so the flag is raised even on pages that ignore these codes.
        if (keyCode == -5 || keyCode == 103 || keyCode == -6) {
            actionPressed = true;
        }
        // Reached for every key that passes the two checks above, including keys the page then
        // ignores.
        keyHandled = true;

        // Each case is a page number. Codes come in pairs that do the same thing (-1/116, -2/98,
        // -3/102, -4/104 and -5/103), and -6 is usually handled together with -5/103. Most
        // branches either move a cursor, wrapping or clamping it, or call setState.
        switch (mode2) {
            // Pages -5, -4 and -3 move on with any key, so start-up goes -5, -4, -3, -2, one key
            // press per step.
            case -5:
                setState((byte) -4);
                break;
            case -4:
                setState((byte) -3);
                // Resource 205 is loaded only on the step from page -4 to -3, after setState has
                // already changed the page.
                Renderer.load(205);
                break;
            case -3:
                setState((byte) -2);
                break;
            case -2:
                //是否开启声音
                switch (keyCode) {
                    // -7 sets the volume to 0 in both gameLogic and Menu.volume before music 0
                    // starts, so it starts silent; the select codes start it at the current
                    // volume. Both go to page -1, and any other key leaves page -2 open.
                    case -7:
                        this.gameLogic.setVolume(0);
                        Menu.volume = 0;
                        this.gameLogic.playMusic(0, -1);
                        setState((byte) -1);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        this.gameLogic.playMusic(0, -1);
                        setState((byte) -1);
                        break;
                    default:
                        break;
                }
                break;
            case 0:
                switch (keyCode) {
                    // Page 0 reacts only to -6, which opens the main menu on page 2.
                    case -6:
                        setState((byte) 2);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                //主菜单
                switch (keyCode) {
                    // Resource 164 is loaded before page 115 opens, so it is in place when that
                    // page is first handled.
                    case -7:
                        Renderer.load(164);
                        setState((byte) 115);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Main menu entry: 0 loads a save, 1 resets gameData and starts a new game
                        // on page 1, entries 2-5 open pages 4, 5, 6 and 17, and 6 quits through
                        // GameMIDlet.
                        switch (dialogStep) {
                            case 0:
                                loadGame();
                                break;
                            case 1:
                                this.gameData.reset();
                                setState((byte) 1);
                                // The flag is raised after setState(1), so setState still sees its
                                // previous value.
                                GameEngine.newGame = true;
                                break;
                            case 2:
                                setState((byte) 4);
                                break;
                            case 3:
                                setState((byte) 5);
                                break;
                            case 4:
                                setState((byte) 6);
                                break;
                            case 5:
                                setState((byte) 17);
                                break;
                            case 6:
                                GameMIDlet.instance.quit();
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case 104:
                        // Wraps over the seven entries: from 6 the cursor goes to 0, and on the
                        // next code from 0 to 6.
                        dialogStep = dialogStep == 6 ? 0 : dialogStep + 1;
                        break;
                    case -3:
                    case 102:
                        dialogStep = dialogStep == 0 ? 6 : dialogStep - 1;
                        break;
                    default:
                        break;
                }
                break;
            // Five-entry page moved by the vertical codes (dialogStep 0..4, wrapping); -11 and -7
            // go back to page 29.
            case 3:
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        switch (dialogStep) {
                            // Entries 0 and 1 both go through page 28 with nextState set
                            // afterwards: entry 0 leads to page 7, and entry 1 leads to page 30
                            // with confirmed false, so leaving page 30 comes back here.
                            case 0:
                                setState((byte) 28);
                                nextState = MODE_MENU;
                                break;
                            case 1:
                                confirmed = false;
                                setState((byte) 28);
                                nextState = 30;
                                break;
                            case 2:
                                setState((byte) 5);
                                break;
                            case 3:
                                setState((byte) 4);
                                break;
                            case 4:
                                setState((byte) 18);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 98:
                        dialogStep = dialogStep == 4 ? 0 : dialogStep + 1;
                        break;
                    case -1:
                    case 116:
                        dialogStep = dialogStep == 0 ? 4 : dialogStep - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                //音量设置
                switch (keyCode) {
                    // Leaves for defaultState, the page stored as the return target, so the same
                    // volume page can go back to more than one page.
                    case -11:
                    case -7:
                        setState(defaultState);
                        break;
                    case -4:
                    case 104:
                        // Each step of 20 is cast back to a byte and passed to setVolume at once,
                        // e.g. 40 becomes 60, and the cursor stays put at 100 or 0.
                        Menu.volume = (byte) (Menu.volume == 100 ? 100 : Menu.volume + 20);
                        this.gameLogic.setVolume(Menu.volume);
                        break;
                    case -3:
                    case 102:
                        Menu.volume = (byte) (Menu.volume == 0 ? 0 : Menu.volume - 20);
                        this.gameLogic.setVolume(Menu.volume);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
                switch (keyCode) {
                    case -7:
                        setState(defaultState);
                        break;
                    case -4:
                    case 104:
                        // Pages 5 and 6 page through without wrapping, e.g. pageCount 3 allows
                        // dialogStep 0, 1 and 2 only.
                        if (dialogStep < pageCount - 1) {
                            dialogStep++;
                        }
                        break;
                    case -3:
                    case 102:
                        if (dialogStep > 0) {
                            dialogStep--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // useSkill gets every key on page 7 first; the page's own codes act only while
                // Input.inputEnabled is true and the current actor's atTarget is true.
                this.gameData.useSkill(keyCode);
                if (Input.inputEnabled && GameEngine.actors[GameEngine.currentIndex].atTarget) {
                    switch (keyCode) {
                        case -7:
                            // Only when flag 106 is 1: difficulty becomes 6 before the shop opens,
                            // giving page 59 six entries instead of three.
                            if (Input.flags[106] == 1) {
                                difficulty = 6;
                                setState((byte) 59);
                            }
                            break;
                        case -6:
                            setState((byte) 28);
                            nextState = 29;
                            hpValue = 0;
                            break;
                        // Code 109 toggles invincibility when needsPurchase(3) is false: setting
                        // it calls clearActorFlag, clearing it calls restoreActorFlag. The inner
                        // breaks leave the switch, so the two-line message appears only when the
                        // purchase is still needed.
                        case 109:
                            if (Input.flags[106] == 1) {
                                if (!this.renderer.needsPurchase(3)) {
                                    if (GameEngine.invincible) {
                                        GameEngine.restoreActorFlag();
                                        GameEngine.invincible = false;
                                        break;
                                    }
                                    GameEngine.clearActorFlag();
                                    GameEngine.invincible = true;
                                    break;
                                }
                                setMessages(new String[]{"\u8BF7\u5148\u5728\u5546\u57CE\u8D2D\u4E70\u3010\u6240\u5411\u62AB\u9761\u3011", "0\u53F7\u952E\u5F00\u542F/\u53D6\u6D88"});
                            }
                            break;
                        // Code 117 opens page 30 through page 28 with confirmed true, so leaving
                        // page 30 returns to page 7.
                        case 117:
                            setState((byte) 28);
                            confirmed = true;
                            nextState = 30;
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Page 8 goes to page 18 on any key.
            case 8:
                setState((byte) 18);
                break;
            case 9:
                // Page 9 restores the page saved in lastKey, resumes gameLogic and clears
                // actionPressed, all on any key.
                mode2 = this.lastKey;
                this.gameLogic.resume();
                actionPressed = false;
                break;
            // Only -5/103 count here: pendingExit is raised when isReady is false, or when isReady
            // and isSkippable are both true; when ready but not skippable the key is ignored.
            case 10:
            case 21:
                switch (keyCode) {
                    case -5:
                    case 103:
                        if (!isReady) {
                            pendingExit = true;
                            break;
                        }
                        if (isSkippable) {
                            pendingExit = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (keyCode) {
                    case -7:
                        // -7 leaves only when captionFlag is true, and it also sets dialogLines to
                        // -1; the select codes leave without touching dialogLines.
                        if (captionFlag) {
                            setState((byte) 7);
                            dialogLines = -1;
                        }
                        break;
                    case -6:
                    case -5:
                    case 103:
                        setState((byte) 7);
                        break;
                    case -2:
                    case 98:
                        // Scrolling is clamped, e.g. with 5 captions dialogLines stops at 4 going
                        // down and at 0 going up.
                        dialogLines = Math.min(dialogLines + 1, captions.length - 1);
                        break;
                    case -1:
                    case 116:
                        dialogLines = Math.max(dialogLines - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                // Page 19 passes every key to the camera handler.
                this.gameData.camera.onKey(keyCode);
                break;
            case 24:
                //全灭后复活
                switch (keyCode) {
                    case -7:
                        setState((byte) 14);
                        break;
                    case -6:
                        // Reviving needs at least 12000, so exactly 12000 is enough and leaves 0;
                        // the message is queued before the money is taken away.
                        if (GameEngine.money >= 12000) {
                            setMessages(new String[]{"\u6D88\u801712000\u91D1\u590D\u6D3B", "\u8BF7\u5C3D\u5FEB\u4FDD\u5B58\u6E38\u620F\uFF01"});
                            GameEngine.money -= 12000;
                            for (int i = 0; i < this.gameData.camera.members.length; i++) {
                                // Each party member's ANIM_11 is overwritten with its ANIM_SPECIAL
                                // and its status set to 0 before page 19 opens.
                                this.gameData.camera.members[i].ANIM_11 = this.gameData.camera.members[i].ANIM_SPECIAL;
                                this.gameData.camera.members[i].setStatus((byte) 0);
                            }
                            setState((byte) 19);
                            break;
                        }
                        // Without enough money only a message appears, plus purchase 2 when flag
                        // 106 is 1; the page stays 24, so the player can try again.
                        setMessages(new String[]{"\u94B1\u4E0D\u591F\u4E86"});
                        if (Input.flags[106] == 1) {
                            this.renderer.startPurchase(2);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                // Here -2/98 lowers dialogStep and -1/116 raises it, the opposite of the other
                // pages, and no limit is applied in this handler.
                switch (keyCode) {
                    case -6:
                        setState((byte) 7);
                        break;
                    case -2:
                    case 98:
                        dialogStep--;
                        break;
                    case -1:
                    case 116:
                        dialogStep++;
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                // Any key with messageStep less than 10 while messageActive is true was already
                // used up above, so this jump from 4 to 10 only happens when messageActive is
                // false.
                if (messageStep == 4) {
                    messageStep = 10;
                }
                break;
            case 29:
                // Seven-entry menu driven by hpValue, wrapping over 0..6; -7 goes back to page 7
                // through page 28.
                switch (keyCode) {
                    case -7:
                        setState((byte) 28);
                        nextState = MODE_MENU;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Entry 0 opens party page 31, 1 the two-tab list page 32, 2 page 36, 3
                        // the three-tab page 40, 4 page 48, 5 page 12 with active raised, and 6
                        // page 3; entries 0, 2, 3 and 4 also reset partyCursor first.
                        switch (hpValue) {
                            case 0:
                                GameEngine.partyCursor = 0;
                                setState((byte) 31);
                                break;
                            case 1:
                                setState((byte) 32);
                                selectedIndex = 0;
                                viewRow = 0;
                                bookMode = 0;
                                columnCount = 2;
                                animSpeed = 100;
                                // Computed after bookMode is set to 0, so the list length matches
                                // the first tab.
                                cellCount = computeCost(bookMode);
                                break;
                            case 2:
                                GameEngine.partyCursor = 0;
                                setState((byte) 36);
                                break;
                            case 3:
                                GameEngine.partyCursor = 0;
                                bookMode = 0;
                                columnCount = 3;
                                setState((byte) 40);
                                break;
                            case 4:
                                GameEngine.partyCursor = 0;
                                setState((byte) 48);
                                selectedIndex = 0;
                                viewRow = 0;
                                break;
                            case 5:
                                setState((byte) 12);
                                active = true;
                                break;
                            case 6:
                                setState((byte) 3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 98:
                        // Wraps within 0..6, e.g. 6 goes to 0 and 0 goes back to 6.
                        hpValue = (byte) (hpValue == 6 ? 0 : hpValue + 1);
                        break;
                    case -1:
                    case 116:
                        hpValue = (byte) (hpValue == 0 ? 6 : hpValue - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 30:
                switch (keyCode) {
                    case -7:
                        // nextState is set before setState(28) here, unlike the other ways into
                        // page 28; confirmed true goes back to page 7 and false to page 3.
                        nextState = confirmed ? MODE_MENU : (byte) 3;
                        setState((byte) 28);
                        break;
                    case -4:
                    case 104:
                        // Page index without wrapping, between 0 and pageCount-1.
                        if (iconKind < pageCount - 1) {
                            iconKind++;
                        }
                        break;
                    case -3:
                    case 102:
                        if (iconKind > 0) {
                            iconKind--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                // Left and right cycle partyCursor over partyIndices; the vertical codes move
                // dialogStep within the range given by itemCountTier for the chosen member.
                switch (keyCode) {
                    case -7:
                        setState((byte) 29);
                        break;
                    case -4:
                    case 104:
                        GameEngine.partyCursor = (byte) ((GameEngine.partyCursor == GameEngine.partyIndices.length - 1) ? 0
                                : (GameEngine.partyCursor + 1));
                        break;
                    case -3:
                    case 102:
                        GameEngine.partyCursor = (byte) ((GameEngine.partyCursor == 0) ? GameEngine.partyIndices.length - 1
                                : (GameEngine.partyCursor - 1));
                        break;
                    case -2:
                    case 98:
                        // The tier is the highest value dialogStep may take, e.g. tier 2 allows 0,
                        // 1 and 2; with tier 0 the down codes leave dialogStep unchanged.
                        byte tier = itemCountTier(GameEngine.partyCursor);
                        if (tier != 0) {
                            dialogStep = (byte) Math.min(dialogStep + 1, tier);
                        }
                        break;
                    case -1:
                    case 116:
                        dialogStep = (byte) Math.max(dialogStep - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            // Four list pages share this handler, and the page number in mode2 decides where back
            // and select lead.
            case 32:
            case 35:
            case 53:
            case 55:
                switch (keyCode) {
                    case -11:
                    case -7:
                        // Leaving resets the tab and cursor so the next visit starts at the top;
                        // pages 53 and 55 also drop their tables.
                        bookMode = 0;
                        selectedIndex = 0;
                        viewRow = 0;
                        if (mode2 == 32) {
                            // Pages 32 and 53 go back to page 19 while GameEngine.inBattle is
                            // true, so they can be opened during battle.
                            setState(GameEngine.inBattle ? (byte) 19 : (byte) 29);
                            break;
                        }
                        if (mode2 == 55) {
                            setState((byte) 7);
                            bonusTable = null;
                            break;
                        }
                        if (mode2 == 53) {
                            setState(GameEngine.inBattle ? (byte) 19 : (byte) 7);
                            rewardTable = null;
                            break;
                        }
                        if (mode2 == 35) {
                            setState((byte) 7);
                        }
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // On page 32 only tab 0 can be selected, and any page with cellCount 0
                        // ignores the select codes.
                        if (mode2 == 32 && bookMode != 0) {
                            return;
                        }
                        if (cellCount == 0) {
                            return;
                        }
                        if (mode2 == 32) {
                            // Page 33 always opens with button 0 highlighted.
                            buttonIndex = 0;
                            setState((byte) 33);
                            break;
                        }
                        if (mode2 == 55) {
                            // Pages 54, 56 and 58 each open with a quantity of 1.
                            quantity = 1;
                            setState((byte) 56);
                            break;
                        }
                        if (mode2 == 53) {
                            quantity = 1;
                            setState((byte) 54);
                            break;
                        }
                        if (mode2 == 35) {
                            quantity = 1;
                            setState((byte) 58);
                        }
                        break;
                    case -4:
                    case 104:
                        // Only pages 32 and 35 have tabs; a tab change recomputes cellCount and
                        // moves the cursor back to the top.
                        if (mode2 == 55 || mode2 == 53) {
                            return;
                        }
                        // Clamped, not wrapped, e.g. with columnCount 2 bookMode stays at 1.
                        bookMode = (byte) Math.min(columnCount - 1, bookMode + 1);
                        cellCount = computeCost(bookMode);
                        selectedIndex = 0;
                        viewRow = 0;
                        break;
                    case -3:
                    case 102:
                        if (mode2 == 55 || mode2 == 53) {
                            return;
                        }
                        bookMode = (byte) (bookMode == 0 ? 0 : bookMode - 1);
                        cellCount = computeCost(bookMode);
                        selectedIndex = 0;
                        viewRow = 0;
                        break;
                    case -2:
                    case 98:
                        if (cellCount == 0) {
                            return;
                        }
                        //到底后回到第一项
                        if (selectedIndex == cellCount - 1) {
                            selectedIndex = 0;
                            viewRow = 0;
                            break;
                        }
                        // viewRow follows the cursor but stops at row 2 or at cellCount-1 for
                        // shorter lists, e.g. with 10 items going from index 4 on row 2 to index 5
                        // keeps row 2, so the list scrolls.
                        selectedIndex = (short) Math.min(cellCount - 1, selectedIndex + 1);
                        viewRow = (byte) Math.min(viewRow + 1,
                                Math.min(cellCount - 1, 2));
                        break;
                    case -1:
                    case 116:
                        if (cellCount == 0) {
                            return;
                        }
                        //到顶后跳到最后一项
                        if (selectedIndex == 0) {
                            // Wrapping to the last item puts viewRow on the lowest visible row,
                            // min(cellCount-1, 2), e.g. cellCount 2 gives selectedIndex 1 and
                            // viewRow 1.
                            selectedIndex = (short) (cellCount - 1);
                            viewRow = (byte) Math.min(cellCount - 1, 2);
                            break;
                        }
                        // selectedIndex is known to be non-zero here, so this simply lowers it by
                        // one.
                        selectedIndex = (short) (selectedIndex == 0 ? 0 : selectedIndex - 1);
                        viewRow = (byte) Math.max(viewRow - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 33:
                // Any vertical code toggles between the two buttons; button 0 runs handleAction,
                // while button 1 and -7 both return to page 32.
                switch (keyCode) {
                    case -7:
                        setState((byte) 32);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        switch (buttonIndex) {
                            case 0:
                                this.handleAction();
                                break;
                            case 1:
                                setState((byte) 32);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case -1:
                    case 98:
                    case 116:
                        buttonIndex = (byte) ((buttonIndex == 0) ? 1 : 0);
                        break;
                    default:
                        break;
                }
                break;
            case 34:
                // Chooses a party member through rank, wrapping over partyIndices; the select
                // codes only raise actionPending and keep the page open.
                switch (keyCode) {
                    case -7:
                        setState((byte) 32);
                        // Returning to page 32 recomputes cellCount for the current tab.
                        cellCount = computeCost(bookMode);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        actionPending = true;
                        break;
                    case -2:
                    case 98:
                        rank = (byte) ((rank == GameEngine.partyIndices.length - 1) ? 0 : rank + 1);
                        break;
                    case -1:
                    case 116:
                        rank = (byte) ((rank == 0) ? GameEngine.partyIndices.length - 1 : rank - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 36:
                // Left and right cycle partyCursor, and the vertical codes move rowIndex2 over
                // 0..3; leaving with -11 or -7 calls clearLists.
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 29);
                        clearLists();
                        break;
                    case -6:
                    case -5:
                    case 103:
                        setState((byte) 38);
                        // Page 38 opens with its option list built from getSlotLayout() and its
                        // cursor and window at the top.
                        buildOptionList(getSlotLayout());
                        listCursor = 0;
                        viewRow = 0;
                        break;
                    case -4:
                    case 104:
                        GameEngine.partyCursor = (byte) ((GameEngine.partyCursor == GameEngine.partyIndices.length - 1) ? 0 : (GameEngine.partyCursor + 1));
                        break;
                    case -3:
                    case 102:
                        GameEngine.partyCursor = (byte) ((GameEngine.partyCursor == 0) ? GameEngine.partyIndices.length - 1 : (GameEngine.partyCursor - 1));
                        break;
                    case -2:
                    case 98:
                        rowIndex2 = (byte) ((rowIndex2 == 3) ? 0 : rowIndex2 + 1);
                        break;
                    case -1:
                    case 116:
                        rowIndex2 = (byte) ((rowIndex2 == 0) ? 3 : rowIndex2 - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 38:
                switch (keyCode) {
                    case -7:
                        setState((byte) 36);
                        listCursor = 0;
                        viewRow = 0;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Equips onto the hero that partyCursor selects through partyIndices, then
                        // returns to page 36 with the cursor reset.
                        equipItem(GameEngine.heroes[GameEngine.partyIndices[GameEngine.partyCursor]]);
                        setState((byte) 36);
                        listCursor = 0;
                        viewRow = 0;
                        break;
                    case -2:
                    case 98:
                        if (!items.isEmpty()) {
                            // Down moves only when items is not empty; listCursor can reach
                            // items.size() and viewRow stops at min(items.size(), 3), while up is
                            // clamped at 0.
                            listCursor = (byte) Math.min(items.size(), listCursor + 1);
                            viewRow = (byte) Math.min(viewRow + 1,
                                    Math.min(items.size(), 3));
                        }
                        break;
                    case -1:
                    case 116:
                        listCursor = (byte) Math.max(0, listCursor - 1);
                        viewRow = (byte) Math.max(viewRow - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                // bookMode moves over 0..columnCount-1 without wrapping and picks the category;
                // leaving clears both the grid and the selection.
                switch (keyCode) {
                    case -11:
                    case -7:
                        bookMode = 0;
                        setState((byte) 29);
                        clearGrid();
                        clearSelection();
                        break;
                    case -6:
                    case -5:
                    case 103:
                        GameEngine.partyCursor = 0;
                        bookIndex = 0;
                        // Category 0 goes straight to page 41; categories 1 and 2 first need
                        // countBooks() or countPills() to be greater than 0, and otherwise show a
                        // message.
                        if (bookMode == 0) {
                            setState((byte) 41);
                            break;
                        }
                        if (bookMode == 1) {
                            if (countBooks() == 0) {
                                setMessages(new String[]{"\u6CA1\u6709\u9B54\u6CD5\u86CB"});
                                break;
                            }
                            // maxSlot is the last grid index, e.g. 5 entries give 0..4.
                            maxSlot = (byte) (countBooks() - 1);
                            setState((byte) 42);
                            break;
                        }
                        if (bookMode == 2) {
                            if (countPills() == 0) {
                                setMessages(new String[]{"\u6CA1\u6709\u6280\u80FD\u4E66"});
                            } else {
                                maxSlot = (byte) (countPills() - 1);
                                setState((byte) 43);
                            }
                        }
                        break;
                    case -4:
                    case 104:
                        bookMode = (byte) Math.min(columnCount - 1, bookMode + 1);
                        break;
                    case -3:
                    case 102:
                        bookMode = (byte) ((bookMode == 0) ? 0 : bookMode - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 41:
                // Left and right choose the party member; select calls refreshLayout before page
                // 44 opens with focusRow 0.
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 40);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // The layout is refreshed before the page changes, so page 44 opens with
                        // current data.
                        refreshLayout();
                        setState((byte) 44);
                        focusRow = 0;
                        break;
                    case -4:
                    case 104:
                        GameEngine.partyCursor = (byte) ((GameEngine.partyCursor == GameEngine.partyIndices.length - 1) ? 0
                                : (GameEngine.partyCursor + 1));
                        break;
                    case -3:
                    case 102:
                        GameEngine.partyCursor = (byte) ((GameEngine.partyCursor == 0) ? GameEngine.partyIndices.length - 1
                                : (GameEngine.partyCursor - 1));
                        break;
                    default:
                        break;
                }
                break;
            case 42:
            case 43:
                //两列网格中选择
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 40);
                        bookIndex = 0;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        refreshLayout();
                        setState(mode2 == 42 ? (byte) 45 : (byte) 46);
                        focusRow = 0;
                        break;
                    case -4:
                    case 104:
                        // Left and right step through every slot with wrapping, e.g. with maxSlot
                        // 4, slot 4 goes to 0.
                        bookIndex = (byte) ((bookIndex == maxSlot) ? 0 : bookIndex + 1);
                        break;
                    case -3:
                    case 102:
                        bookIndex = (byte) ((bookIndex == 0) ? maxSlot : bookIndex - 1);
                        break;
                    case -2:
                    case 98:
                        // Down jumps one row (two slots); past the end it returns to the top row
                        // of the same column, e.g. maxSlot 4 and bookIndex 3 gives 5 > 4, so
                        // bookIndex becomes 3 % 2 = 1.
                        bookIndex = (byte) ((bookIndex + 2 > maxSlot) ? bookIndex % 2 : bookIndex + 2);
                        break;
                    case -1:
                    case 116:
                        // Up from the top row goes to the last slot in the same column: maxSlot if
                        // its parity matches, else maxSlot-1. E.g. with maxSlot 4, 0 goes to 4 and
                        // 1 to 3; with maxSlot 3, 0 goes to 2.
                        bookIndex = (byte) ((bookIndex < 2) ? ((maxSlot % 2 == bookIndex) ? maxSlot : (maxSlot - 1))
                                : (bookIndex - 2));
                        break;
                    default:
                        break;
                }
                break;
            case 44:
                // Row 0..3 is chosen with the vertical codes, and 109 opens page 47 at its first
                // page; select looks up a skill for the hero's classId.
                switch (keyCode) {
                    case -11:
                    case -7:
                        // With nothing pending the back codes return to page 41; otherwise
                        // learnSkills runs for the selected member and the page stays open.
                        if (pendingCount == 0) {
                            setState((byte) 41);
                            return;
                        }
                        learnSkills(GameEngine.partyCursor);
                        break;
                    case -6:
                        if (pendingCount == 0) {
                            setMessages(new String[]{
                                "\u6CA1\u6709\u5206\u914D\u6280\u80FD\u70B9\uFF01"});
                            return;
                        }
                        learnSkills(GameEngine.partyCursor);
                        break;
                    case -5:
                    case 103:
                        // A value of 0 in GameEngine.exp blocks learning before buttonFrames is
                        // read.
                        if (GameEngine.exp == 0) {
                            setMessages(new String[]{
                                "\u6280\u80FD\u70B9\u4E0D\u8DB3\uFF01"});
                            break;
                        }
                        // The table row is the selected hero's classId, found through
                        // partyIndices[partyCursor].
                        byte b = buttonFrames[GameEngine.heroes[GameEngine.partyIndices[GameEngine.partyCursor]].classId][focusRow];
                        if (!this.gameData.tryLearnSkill(GameEngine.heroes[GameEngine.partyIndices[GameEngine.partyCursor]], b)) {
                            break;
                        }
                        // The slot is decremented only after tryLearnSkill reports success, so a
                        // refused attempt leaves it unchanged.
                        decrementSlot(focusRow);
                        break;
                    case -2:
                    case 98:
                        focusRow = (byte) ((focusRow == 3) ? 0 : focusRow + 1);
                        break;
                    case -1:
                    case 116:
                        focusRow = (byte) ((focusRow == 0) ? 3 : focusRow - 1);
                        break;
                    case 109:
                        setState((byte) 47);
                        iconKind = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 45:
            case 46:
                switch (keyCode) {
                    // Pages 45 and 46 handle the egg and book grids like page 44 does, but pick
                    // the learn routine and the way back from bookMode.
                    case -11:
                    case -7:
                        // With nothing pending, back returns to grid 42 when bookMode is 1 and to
                        // grid 43 otherwise; when something is pending, learnTierSkills runs for
                        // bookMode 1 and learnFixedSkills for bookMode 2.
                        if (pendingCount == 0) {
                            setState((byte) ((bookMode == 1) ? 42 : 43));
                            return;
                        }
                        if (bookMode == 1) {
                            learnTierSkills();
                            break;
                        }
                        if (bookMode == 2) {
                            learnFixedSkills();
                        }
                        break;
                    case -6:
                        if (pendingCount == 0) {
                            setMessages(new String[]{
                                "\u6CA1\u6709\u5206\u914D\u6280\u80FD\u70B9\uFF01"});
                            return;
                        }
                        if (bookMode == 1) {
                            learnTierSkills();
                            break;
                        }
                        if (bookMode == 2) {
                            learnFixedSkills();
                        }
                        break;
                    case -5:
                    case 103:
                        if (GameEngine.exp == 0) {
                            setMessages(new String[]{
                                "\u6280\u80FD\u70B9\u4E0D\u8DB3\uFF01"});
                            break;
                        }
                        int b2 = 0;
                        byte b;
                        // The table row comes from the slot chosen in the grid:
                        // ownedEggs[bookIndex] on page 45, ownedBooks[bookIndex] on page 46.
                        if (mode2 == 45) {
                            b = buttonFrames[GameEngine.ownedEggs[bookIndex]][focusRow];
                        } else {
                            b = buttonFrames[GameEngine.ownedBooks[bookIndex]][focusRow];
                        }
                        if (!this.gameData.tryLearnSkill(GameEngine.heroes[GameEngine.partyIndices[GameEngine.partyCursor]], b)) {
                            break;
                        }
                        decrementSlot(focusRow);
                        break;
                    case -2:
                    case 98:
                        focusRow = (byte) ((focusRow == 3) ? 0 : focusRow + 1);
                        break;
                    case -1:
                    case 116:
                        focusRow = (byte) ((focusRow == 0) ? 3 : focusRow - 1);
                        break;
                    case 109:
                        setState((byte) 47);
                        iconKind = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 47:
                // Back returns to page 44, 45 or 46 depending on bookMode; left and right change
                // iconKind within 0..pageCount-1.
                switch (keyCode) {
                    case -11:
                    case -7:
                        if (bookMode == 0) {
                            setState((byte) 44);
                            break;
                        }
                        if (bookMode == 1) {
                            setState((byte) 45);
                            break;
                        }
                        if (bookMode == 2) {
                            setState((byte) 46);
                        }
                        break;
                    case -4:
                    case 104:
                        if (iconKind < pageCount - 1) {
                            iconKind++;
                        }
                        break;
                    case -3:
                    case 102:
                        if (iconKind > 0) {
                            iconKind--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 48:
                // Switching hero with left or right resets selectedIndex and viewRow, and the
                // vertical codes cycle equipSlot over 0..2.
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Page 49 opens on entry 0, the unequip entry.
                        setState((byte) 49);
                        equipSlot2 = 0;
                        viewRow = 0;
                        break;
                    case -4:
                    case 104:
                        GameEngine.partyCursor = (byte) ((GameEngine.partyCursor == GameEngine.partyIndices.length - 1) ? 0
                                : (GameEngine.partyCursor + 1));
                        selectedIndex = 0;
                        viewRow = 0;
                        break;
                    case -3:
                    case 102:
                        GameEngine.partyCursor = (byte) ((GameEngine.partyCursor == 0) ? GameEngine.partyIndices.length - 1
                                : (GameEngine.partyCursor - 1));
                        selectedIndex = 0;
                        viewRow = 0;
                        break;
                    case -2:
                    case 98:
                        equipSlot = (byte) (equipSlot == 2 ? 0 : equipSlot + 1);
                        break;
                    case -1:
                    case 116:
                        equipSlot = (byte) (equipSlot == 0 ? 2 : equipSlot - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 49:
                switch (keyCode) {
                    case -7:
                        setState((byte) 48);
                        viewRow = 0;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        //第一项为卸下技能
                        if (equipSlot2 == 0) {
                            setState((byte) 48);
                            // Unequips the slot chosen on page 48 for the current party member,
                            // after the page is already set back to 48.
                            unequipSkill(GameEngine.partyCursor, equipSlot);
                            viewRow = 0;
                            break;
                        }
                        // Entry n stands for ownedBooks[n-1], and that value plus 5 is passed to
                        // collectBookSkills, which fills candidates.
                        collectBookSkills(GameEngine.ownedBooks[equipSlot2 - 1] + 5);
                        // With no candidates a message is shown and page 49 stays open, so page 50
                        // never opens on an empty list.
                        if (candidates.isEmpty()) {
                            setMessages(new String[]{"\u8be5\u6280\u80fd\u4e66\u65e0\u53ef\u88c5\u5907\u6280\u80fd"});
                            break;
                        }
                        setState((byte) 50);
                        count = 0;
                        viewRow = 0;
                        break;
                    case -2:
                    case 98:
                        // equipSlot2 runs from 0 to countPills() inclusive, one entry per item
                        // plus the unequip entry, and viewRow stops at min(2, countPills()).
                        if (countPills() > 0) {
                            equipSlot2 = (byte) Math.min(equipSlot2 + 1, countPills());
                            viewRow = (byte) Math.min(viewRow + 1, Math.min(2, countPills()));
                        }
                        break;
                    case -1:
                    case 116:
                        equipSlot2 = (byte) Math.max(0, equipSlot2 - 1);
                        viewRow = (byte) Math.max(0, viewRow - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 50:
                // Back returns to page 49 at its top; select equips the chosen candidate into
                // equipSlot and goes back to page 48.
                switch (keyCode) {
                    case -7:
                        setState((byte) 49);
                        equipSlot2 = 0;
                        viewRow = 0;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        equipSkill(GameEngine.partyCursor, equipSlot);
                        setState((byte) 48);
                        viewRow = 0;
                        break;
                    case -2:
                    case 98:
                        if (!candidates.isEmpty()) {
                            // count stops at the last candidate, and viewRow at row 2 or the last
                            // index if that is smaller.
                            count = (byte) Math.min(count + 1, candidates.size() - 1);
                            viewRow = (byte) Math.min(viewRow + 1, Math.min(candidates.size() - 1, 2));
                        }
                        break;
                    case -1:
                    case 116:
                        count = (byte) Math.max(0, count - 1);
                        viewRow = (byte) Math.max(0, viewRow - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 54:
            case 56:
            case 58:
                //选择数量
                switch (keyCode) {
                    // -7 on page 58 returns to list page 35; pages 54 and 56 go to defaultState.
                    case -7:
                        if (mode2 == 58) {
                            setState((byte) 35);
                            break;
                        }
                        setState(defaultState);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        actionPending = true;
                        break;
                    case -4:
                    case 104:
                        // On page 58 the amount wraps over 1..ownedCount(selectedIndex), e.g. with
                        // 3 owned, 3 goes to 1 going up and 1 goes to 3 going down; other pages
                        // clamp it to 1..99.
                        if (mode2 == 58) {
                            quantity = (byte) (quantity == ownedCount(selectedIndex) ? 1 : quantity + 1);
                            break;
                        }
                        quantity = (byte) Math.min(99, quantity + 1);
                        break;
                    case -3:
                    case 102:
                        if (mode2 == 58) {
                            quantity = (byte) (quantity == 1 ? (int) ownedCount(selectedIndex) : quantity - 1);
                            break;
                        }
                        quantity = (byte) Math.max(1, quantity - 1);
                        break;
                    case -2:
                    case 98:
                        // Lowers by 10 with a floor of 1 on all three pages, e.g. 7 goes to 1.
                        quantity = (byte) Math.max(1, quantity - 10);
                        break;
                    case -1:
                    case 116:
                        if (mode2 == 58) {
                            // Raises by 10, capped at the owned count on page 58 and at 99
                            // elsewhere, e.g. 95 goes to 99.
                            quantity = (byte) Math.min(ownedCount(selectedIndex), quantity + 10);
                            break;
                        }
                        quantity = (byte) Math.min(99, quantity + 10);
                        break;
                    default:
                        break;
                }
                break;
            case 59:
                //商城
                switch (keyCode) {
                    case -7:
                        // Back returns to page 19 during battle and to page 7 otherwise.
                        if (GameEngine.inBattle) {
                            setState((byte) 19);
                            break;
                        }
                        setState((byte) 7);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Entry 0 starts purchase 1 only if needsPurchase(1), and entry 3 likewise
                        // starts purchase 3. Entries 1 and 2 open lists 53 and 55 when flag 106 is
                        // 0 and start purchases 2 and 4 otherwise. Entries 4 and 5 always open
                        // those lists.
                        switch (dialogStep) {
                            case 0:
                                if (this.renderer.needsPurchase(1)) {
                                    this.renderer.startPurchase(1);
                                    return;
                                }
                                break;
                            case 1:
                                if (Input.flags[106] == 0) {
                                    animSpeed = 200;
                                    // animSpeed is set to 200 before the table is built and the
                                    // page changes; the list is ids 0 through 17.
                                    buildRewardTable(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
                                    setState((byte) 53);
                                    break;
                                }
                                this.renderer.startPurchase(2);
                                break;
                            case 2:
                                if (Input.flags[106] == 0) {
                                    animSpeed = 200;
                                    buildBonusTable(new byte[]{29, 30, 31, 32, 33});
                                    setState((byte) 55);
                                    break;
                                }
                                this.renderer.startPurchase(4);
                                break;
                            case 3:
                                if (this.renderer.needsPurchase(3)) {
                                    this.renderer.startPurchase(3);
                                }
                                break;
                            case 4:
                                animSpeed = 200;
                                buildRewardTable(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
                                setState((byte) 53);
                                break;
                            case 5:
                                animSpeed = 200;
                                buildBonusTable(new byte[]{29, 30, 31, 32, 33});
                                setState((byte) 55);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 98:
                        // Wraps over 0..difficulty-1, e.g. with difficulty 3, 2 goes to 0, so
                        // entries 3-5 can only be reached after page 7 sets difficulty to 6.
                        dialogStep = dialogStep == difficulty - 1 ? 0 : dialogStep + 1;
                        break;
                    case -1:
                    case 116:
                        dialogStep = dialogStep == 0 ? difficulty - 1 : dialogStep - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 99:
                // Page 99 passes every key to renderer.handleKey without any other handling.
                this.renderer.handleKey(keyCode);
                break;
            case 115:
                //更多游戏
                switch (keyCode) {
                    case -7:
                        // closeMoreGames runs before page 2 opens.
                        closeMoreGames();
                        setState((byte) 2);
                        break;
                    case -6:
                        // Passes the chosen index to openMoreGame and does not change page.
                        GameMIDlet.instance.openMoreGame(dialogStep);
                        break;
                    case -4:
                    case 104:
                        // Each move resets scrollTimer to 0, and the cursor wraps over the
                        // menuTitles length, e.g. 3 goes to 0.
                        scrollTimer = 0;
                        dialogStep = dialogStep == menuTitles.length - 1 ? 0 : dialogStep + 1;
                        break;
                    case -3:
                    case 102:
                        scrollTimer = 0;
                        dialogStep = dialogStep == 0 ? menuTitles.length - 1 : dialogStep - 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

}
