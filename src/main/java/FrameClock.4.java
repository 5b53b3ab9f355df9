/*
 * Draws a game menu's item, equipment and skill-strengthening screens on a Canvas. It reads
 * inventory, party and equipment data from GameEngine statics and the gameData instance, and
 * paints through Renderer. Page methods such as drawHeroSkillPage, drawTabPage and drawDetail lay
 * out backgrounds and frames, then hand off to row, list and stat helpers. Those helpers all read
 * shared cursor fields: selectedIndex, scrollTop, listCursor, rowIndex2, bookIndex and bookMode.
 * mode2 picks the active sub-view or prompt, and frameCounter drives blinking. buildTitle fills
 * labels, and several methods set colCount as a side effect, so both reflect whichever of them ran
 * last.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class FrameClock extends Canvas {
    /* UI metrics */
    public static int fontHeight = FrameClock.smallFont.getHeight();

    public static int lineHeight = 18;
    protected static final byte HEADER_GAP = 5;

    /* Shared input and animation state */
    public static int frameCounter = 0;

    /* Menu layouts and text buffers */
    String[] labels;

    /* Bookshelf UI state */
    byte bookIndex;

    /**
     * Percentage factor in drawItemList: the shown value is scalePercent * animSpeed / 100, so at
     * the default 100 a value of 40 stays 40, and at 50 it becomes 20.
     */
    static int animSpeed = 100;

    /**
     * Holds byte[] entries; drawEquipList and drawHeroSkillPage read it through listCursor - 1,
     * because cursor position 0 is the extra unequip row.
     */
    Vector items;
    boolean dirty = false;

    protected static final byte KEY_24 = 24;

    protected static final byte KEY_27 = 27;

    /**
     * Sub-view selector compared against 36, 38, 40 to 46 by the draw methods; its initial value
     * -4 matches none of those branches.
     */
    static byte mode2 = -4;
    static byte subMode;
    GameEngine gameData;

    /**
     * Seven rectangles of 16x16 that step 16 pixels along x, passed as the rectangle table to
     * drawPanel when the two-button panel is drawn.
     */
    byte[][] spriteRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16},
            {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 0, 16, 16},
            {96, 0, 16, 16}};

    /**
     * Index into GameEngine.bag or GameEngine.warehouse, depending on bookMode, for the
     * highlighted inventory row.
     */
    short selectedIndex;

    byte colCount;
    /**
     * 0 selects the bag or hero tab, 1 the warehouse or bookSlots tab, 2 the pillSlots tab,
     * depending on the page being drawn.
     */
    byte bookMode;

    byte columnCount;

    byte buttonIndex;

    /**
     * Row in the equipment change list; 0 is the fixed "卸下装备" row, and any value n above 0 maps to
     * items.elementAt(n - 1).
     */
    byte listCursor;

    byte rowIndex2;
    /**
     * Position of the cursor inside the visible window, so the first visible row is the cursor
     * index minus scrollTop.
     */
    byte scrollTop;

    byte focusRow;

    public static String[] bookNames = {"冒险之书", "魔道之书", "战士之书", "贤者之书", "精神之书"};
    public static String[] pillNames = {"治疗之蛋", "辅助之蛋", "炎之蛋", "风之蛋", "冰之蛋"};
    /**
     * Shows at most three inventory rows, starting scrollTop rows above the cursor. For example,
     * selectedIndex 5 and scrollTop 2 give rows 3, 4 and 5, with the highlighted row third.
     * Math.min stops the window at the end of the list.
     */
    private void drawItemList(int x, int y, int width, int rowHeight, int state) {
        int firstRow = selectedIndex - scrollTop;
        int itemType;
        int itemValue;

        // Bag entries are byte[] whose element 0 becomes the right-hand number and element 1
        // indexes GameEngine.items.
        if (bookMode == 0 && !GameEngine.bag.isEmpty()) {
            int end = Math.min(firstRow + 3, GameEngine.bag.size());
            for (int index = firstRow; index < end; index++) {
                byte[] entry = (byte[]) GameEngine.bag.elementAt(index);
                itemType = entry[0];
                Item item = GameEngine.items[entry[1]];
                itemValue = (short) (item.scalePercent * animSpeed / 100);
                drawSlot(x, y + (index - firstRow) * rowHeight, width, item.name,
                        itemValue, itemType, index == selectedIndex, state);
            }
        }

        // Warehouse rows always show 1 on the right; entry element 1 indexes GameEngine.equips,
        // and condition is scaled by animSpeed the same way the bag rows scale scalePercent.
        if (bookMode == 1 && !GameEngine.warehouse.isEmpty()) {
            int end = Math.min(firstRow + 3, GameEngine.warehouse.size());
            for (int index = firstRow; index < end; index++) {
                byte[] entry = (byte[]) GameEngine.warehouse.elementAt(index);
                itemType = 1;
                Equipment equipment = GameEngine.equips[entry[1]];
                itemValue = (short) (equipment.condition * animSpeed / 100);
                drawSlot(x, y + (index - firstRow) * rowHeight, width, equipment.name, itemValue, itemType, index == selectedIndex, state);
            }
        }
    }

    /**
     * 绘制一行：名称和两个数值
     */
    public void drawSlot(int x, int y, int width, String name, int left,
                         int right, boolean inHandle, int state) {
        // 名字
        Renderer.drawString((byte) 4, name, x + width / 6 - 12, y + 10 + fontHeight / 2, 36,
                inHandle ? 0xffffff : 0x954B2F, state);

        // Centres each number on a column, at 5/8 and 7/8 of the width, by taking half of 8 pixels
        // per digit. For width 160 and a three-digit value, the left number starts at x + 100 - 12
        // = x + 88.
        Renderer.drawDigits(left, 229, 0, x + width * 5 / 8
                        - Renderer.digitCount(left) * 8 / 2, y + 7 + 6, 8, 7, 0, 3,
                state);
        Renderer.drawDigits(right, 229, 0, x + width * 7 / 8
                        - Renderer.digitCount(right) * 8 / 2, y + 7 + 6, 8, 7, 0, 3,
                state);

    }

    /**
     * 左下角介绍
     */
    void drawEntry(int x, int y, int state) {
        // Nothing is described when the active list is empty, which also keeps the elementAt calls
        // below within range.
        if (bookMode == 0 && GameEngine.bag.isEmpty())
            return;
        if (bookMode == 1 && GameEngine.warehouse.isEmpty())
            return;
        byte left = getCount(selectedIndex);
        byte type = getValueAt(selectedIndex);
        byte totalValue = getFlag(selectedIndex);
        // A count of 0 skips the description, so colCount keeps its earlier value.
        if (left == 0)
            return;
        if (bookMode == 1) {
            // For warehouse rows the first value passed on comes from the entry's own element 0,
            // replacing the getCount result.
            left = ((byte[]) GameEngine.warehouse.elementAt(selectedIndex))[0];
        }
        loadItemLines(x, y, left, type, totalValue, state);
        // Set only after a description was loaded; the early returns above leave colCount
        // unchanged.
        colCount = 2;
    }

    /**
     * 游戏币
     */
    void drawGoldBar(int x, int y, int state) {
        Renderer.drawImage(219, x, y, 20, (byte) 0, state);
        Renderer.drawImage(160, x - 6, y + 1,  20, (byte) 0, state);
        // 数量
        int left = 32 - 20;
        // Right-aligns the money in a five-digit field of 8-pixel digits. If digitCount gives 3
        // for 350, the offset is (5 - 3) * 8 = 16, so drawing starts at x + 12 + 16. Above 99999
        // no padding is added.
        int right = (GameEngine.money > 99999) ? (0) : (5 - Renderer
                .digitCount(GameEngine.money)) * 8;
        Renderer.drawDigits(GameEngine.money, 229, 0, x + left + right, y + 12, 8, 7, 0, 3, state);

    }

    void drawActionButtons(int x, int y)// 道具中2个按钮
    {
        int offsetX = 141, offsetY = 72;
        /* 底层 */
        drawPanel((short) 211, spriteRects, x + offsetX, y + offsetY,
                16 * 2 + 7, 16 * 3, 0xFFC56B, 1, false);
        /* 按钮 */
        for (int i = 0; i < 2; i++) {
            // Only the button at buttonIndex gets a highlight fill; buttons sit 17 pixels apart.
            if (i == buttonIndex) {
                drawRepeatedSprite(
                        1,
                        x + offsetX + 6,
                        y + offsetY + 7 + (i) * 17,
                        16 * 2 - 5, 16, 0, 0x5BBAD4, 1);
            }
            // The source region picks row i * 12 for each button and column 23 when it is
            // highlighted, 0 otherwise.
            Renderer.drawRegion(217, x + offsetX + 8, y + offsetY + 9 + i * 17,
                    (i == buttonIndex) ? 23 : 0, i * 12, 23, 12, 20, (byte) 0, 1);
        }
    }

    /**
     * 主角技能槽页面
     */
    private void drawHeroSkillPage(Graphics g, int gridX, int gridY, Hero hero) {
        // ===(1)背景
        clearScreen();
        drawPairButtons(gridX, gridY + 2, 1);
        // ===(2)人物头框（矩形）
        drawBorderedBox(gridX + 6, gridY + 2, 164, 70, 0,
                1);
        drawSummaryCard(gridX + 6 + 4, gridY + 2 + 3, hero, 1);

        drawStarRow(gridX + 62, gridY + 2 + 6, 1);
        // ===(3)技能槽
        drawRepeatedSprite(1, gridX, gridY + 70, 176,
                90 + 3, 0, 0x692216, 1);
        drawRepeatedSprite(1, gridX, gridY + 69, 176,
                90 + 3, 0, 0xFFF5A6, 1);
        // Eight boxes in two columns 83 pixels apart and four rows 23 pixels apart; for example i
        // = 5 lands at column 1, row 2.
        for (int i = 0; i < 4 * 2; i++) {
            drawFramedBox(gridX + 3 + i % 2 * 83, gridY + 70 + i
                    / 2 * 23, 80, 22, 1);
        }

        // ===(4)操作说明
        drawFramePanel(gridX, gridY + 163, 176,
                31 - 5, 1);
        drawSkillRows(gridX + 3, gridY + 70, hero, 1);

        // Mode 36 shows the hero's stats, details of the selected slot, and party switch arrows
        // when the party has more than one member.
        if (mode2 == 36) {
            // 属性值
            int x = gridX + 62, y = gridY + 2 + 6;
            drawStatValues(x, y, hero, 1);

            // 已选武功加成详情信息
            if (hero.skillSlots[rowIndex2] != null) {
                loadItemLines(
                        gridX + 10 + 3, gridY + 255 + 8,
                        hero.skillSlots[rowIndex2][1],
                        hero.skillSlots[rowIndex2][0], (byte) 0, 1);
                colCount = 1;
            }
            // 左右切换箭头
            if (GameEngine.partyIndices.length > 1) {
                drawArrowButton(gridX + 2, gridY + 37, 3, 1);
                drawArrowButton(
                        gridX + 176 - 18,
                        gridY + 37, 1, 1);
            }
        }

        // Mode 38 is the replacement list. The scrollbar counts items.size() + 1 so that the
        // unequip row at position 0 is included.
        if (mode2 == 38) { // 换武功
            drawEquipList(gridX + 86, gridY + 70, hero, 1);

            // draw scrollbar
            drawScrollBar(gridX + 176 - 3 - 6, gridY + 70, listCursor,
                    items.size() + 1, 6, 91, 1);

            // 武功简要信息
            if (listCursor == 0) {
                // An empty slot (-1) shows the plain stats; an equipped slot previews the stats
                // after removal.
                if (hero.skillSlots[rowIndex2][0] == -1) {
                    drawStatValues(gridX + 62, gridY + 2 + 6, hero,
                            1);
                } else {
                    // 属性对比图
                    drawStatBars(gridX + 62, gridY + 2 + 6, hero, 1);
                }
            } else {
                // Reads the same entry twice, once for the description and once for the stat
                // comparison.
                byte[] inhentry = (byte[]) items.elementAt(listCursor - 1);
                // 已选武功加成详情信息
                loadItemLines(gridX + 10 + 3, gridY + 255 + 8, inhentry[0],
                        inhentry[1], inhentry[2], 1);
                colCount = 1;

                // 属性变化详情
                if (rowIndex2 == 3) {
                    drawStatValues(gridX + 62, gridY + 2 + 6, hero,
                            1);
                } else {
                    drawStatCompare(gridX + 62, gridY + 2 + 6,
                            hero.skillSlots[rowIndex2],
                            (byte[]) items.elementAt(listCursor - 1), 1);
                }
            }
        }
        drawPageArrows(0, 1, false);
    }

    /**
     * 画条目（边框+武功名）
     */
    private void drawSkillRows(int x, int y, Hero s, int state) {
        // Rows are 23 pixels apart, and -1 in a slot's element 0 means nothing is equipped, shown
        // as "无".
        for (int i = 0; i < s.skillSlots.length; i++) {
            byte b = s.skillSlots[i][0];
            if (rowIndex2 == i) {
                drawButtonFrame(x, y + 23 * i, 80, 22, state);
            }
            String name = null;
            if (b == -1) {
                name = "无";
            } else {
                name = gameData.equips[b].name;
            }
            Renderer.drawString((byte) 4, name, x + 40, y + 11 + i * 23, 33,
                    (rowIndex2 == i) ? 0xffffff : 0x954B2F, state);
        }
    }

    /**
     * Draws the rows from listCursor - scrollTop up to the clamped end, inclusive, with index 0
     * drawn as the unequip label. Items whose requiredLevel is above the hero's level are drawn in
     * red no matter which row is selected.
     */
    private void drawEquipList(int x, int y, Hero s, int state) {
        int start = listCursor - scrollTop;
        int end = Math.min(start + 3, items.size());

        if (mode2 == 38)
            drawButtonFrame(x, y + 23 * scrollTop, 80, 22, state);

        for (int i = start; i <= end; i++) {
            if (i == 0) {
                Renderer.drawString((byte) 4, "卸下装备", x + 40, y + (i - start)
                        * 23 + 11, 33,
                        (mode2 == 38 && listCursor == i) ? 0xffffff : 0x954B2F,
                        state);
            } else {
                byte[] entry = (byte[]) items.elementAt(i - 1);
                // 名称
                Renderer.drawString((byte) 4, gameData.equips[entry[1]].name, x
                                + 40, y + (i - start) * 23 + 11, 33, gameData.equips[entry[1]].requiredLevel > s.level ? 0xff0000 : (mode2 == 38 && listCursor == i) ? 0xffffff
                        : 0x954B2F, state);
            }
        }
    }

    /**
     * Previews removing the equipped item: each stat is shown as the hero's value minus that
     * item's contribution. A down arrow is drawn only where the item's stat is non-zero.
     */
    private void drawStatBars(int x, int y, Hero s, int state) {
        if (s.skillSlots[rowIndex2][0] == -1)
            return;
        byte eq = s.skillSlots[rowIndex2][0];
        // 红绿阿拉伯数字
        drawArrow(x + 17, y + 3, gameData.equips[eq].attack == 0 ? 0 : -1, state);
        drawArrow(x + 17 + 26, y + 3, gameData.equips[eq].defense == 0 ? 0 : -1, state);
        drawArrow(x + 17 + 26 + 26, y + 3, gameData.equips[eq].speed == 0 ? 0 : -1, state);
        drawArrow(x + 17 + 26 + 26 + 26, y + 3, gameData.equips[eq].luck == 0 ? 0 : -1, state);

        drawNumber(x + 17, y + 23, s.attack, 0 - gameData.equips[eq].attack);
        drawNumber(x + 17 + 26, y + 23, s.defense, 0 - gameData.equips[eq].defense);
        drawNumber(x + 17 + 26 + 26, y + 23, s.speed, 0 - gameData.equips[eq].speed);
        drawNumber(x + 17 + 26 + 26 + 26, y + 23, s.luck, 0 - gameData.equips[eq].luck);
    }

    /**
     * Compares a candidate, inh[1], with the item in the slot, slot[0]. If the slot is empty (-1)
     * the old value counts as 0, so both sides of each ternary give the same number. Example: new
     * attack 12 over old attack 5 gives delta 7, an up arrow, and s.attack + 7. Items of type 6
     * draw no comparison.
     */
    private void drawStatCompare(int x, int y, byte[] slot, byte[] inh,
                                 int state) {
        byte type = gameData.equips[inh[1]].type;
        byte oldBook = slot[0];
        if (type == 6)
            return;

        Hero s = GameEngine.heroes[GameEngine.partyIndices[GameEngine.heroIndex]];

        int delta;
        // 攻击
        delta = gameData.equips[inh[1]].attack - (oldBook == -1 ? 0 : gameData.equips[oldBook].attack);
        drawArrow(x + 17, y + 3, (oldBook == -1) ? gameData.equips[inh[1]].attack : delta, state);
        drawNumber(x + 17, y + 23, s.attack, (oldBook == -1) ? gameData.equips[inh[1]].attack : delta);
        // 防御
        delta = gameData.equips[inh[1]].defense - (oldBook == -1 ? 0 : gameData.equips[oldBook].defense);
        drawArrow(x + 17 + 26, y + 3, (oldBook == -1) ? gameData.equips[inh[1]].defense : delta, state);
        drawNumber(x + 17 + 26, y + 23, s.defense, (oldBook == -1) ? gameData.equips[inh[1]].defense : delta);

        delta = gameData.equips[inh[1]].speed - (oldBook == -1 ? 0 : gameData.equips[oldBook].speed);
        drawArrow(x + 17 + 26 + 26, y + 3, (oldBook == -1) ? gameData.equips[inh[1]].speed : delta, state);
        drawNumber(x + 17 + 26 + 26, y + 23, s.speed, (oldBook == -1) ? gameData.equips[inh[1]].speed : delta);

        delta = gameData.equips[inh[1]].luck - (oldBook == -1 ? 0 : gameData.equips[oldBook].luck);
        drawArrow(x + 17 + 26 + 26 + 26, y + 3, (oldBook == -1) ? gameData.equips[inh[1]].luck : delta, state);
        drawNumber(x + 17 + 26 + 26 + 26, y + 23, s.luck, (oldBook == -1) ? gameData.equips[inh[1]].luck : delta);
    }

    /**
     * Zero draws nothing; a negative value uses source x 21 and a positive value source x 16 from
     * the same sheet.
     */
    private void drawArrow(int x, int y, int i, int state) {
        if (i == 0)
            return;
        Renderer
                .drawRegion(208, x, y, i < 0 ? 21 : 16, 0, 5, 12, 20, (byte) 0, state);
    }

    /**
     * Shows the sum capped at 999, with a style argument of 2 when it rises, 1 when it falls and 0
     * when unchanged. For example, i = 995 and dif = 10 display 999 with style 2.
     */
    private void drawNumber(int x, int y, int i, int dif) {
        Renderer.drawDigits(
                Math.min((i + dif), 999),
                229,
                (dif > 0) ? 2 : (dif < 0) ? 1 : 0,
                x, y, 8, 7, -1, 1, 5);
    }

    /**
     * Counts filled entries, treating -1 as an empty slot; drawTabLabel and the cursor check rely
     * on this count.
     */
    byte countBooks() {
        byte cnt = 0;
        for (int b = 0; b < gameData.bookSlots.length; b++) {
            if (gameData.bookSlots[b] != -1)
                cnt++;
        }
        return cnt;
    }

    byte countPills() {
        byte cnt = 0;
        for (int p = 0; p < gameData.pillSlots.length; p++) {
            if (gameData.pillSlots[p] != -1)
                cnt++;
        }
        return cnt;
    }

    void drawTabPage(int x, int y, int state) {
        clearScreen();
        drawPairButtons(x, y + 2, 1);
        drawVolumeControl(x + 4, y + 6, 3, 1);
        drawFrame(x, y + 53, 176, 80, 1);
        drawSlots(x + 176, y + 53 - 17, 0, 0, 41, columnCount, 1);
        // The tab cursor blinks, visible for two of every four frames; its x steps 41 pixels per
        // bookMode, the same spacing passed to drawSlots.
        if (mode2 == 40 && (frameCounter % 4 < 2)) {
            Renderer.drawImage(236, x + 53 + 41 * bookMode, y + 37, 20, (byte) 0, 1);
        }
        drawTabContents(x, y + 53, 1);
        drawFramePanel(x, y + 142, 176, 47, 1);
        buildTitle();
        drawPageArrows(0, 1, false);
    }

    void drawFrame(int x, int y, int width, int height, int state) {
        drawRepeatedSprite(1, x, y, width, height, 0, 0xFFF5A6, state);

        // Only tab 0 gets the decorated border; other tabs keep the plain fill.
        if (bookMode != 0) {
            return;
        }
        // The same corner region is drawn four times with a different transform byte, top edges
        // anchored at y + 1 and bottom edges at y + height - 1.
        if (mode2 != 44 && mode2 != 45 && mode2 != 46) {
            /* 上 */
            Renderer.drawBar((byte) 1, x + 17, y + 1, width - (17 * 2), 2,
                    true, 20, 0xD7A769, state);
            Renderer.drawRegion(213, x, y + 1, 0, 17 + 2, 17, 22, 20, (byte) 0, state);
            Renderer.drawRegion(213, x + width - 17,
                    y + 1, 0, 17 + 2, 17, 22, 20, (byte) 1, state);
            /* 下 */
            Renderer.drawBar((byte) 1, x + 17, y + height - 1, width
                    - (17 * 2), 2, true, 36, 0xD7A769, state);
            Renderer.drawRegion(213, x, y + height - 1, 0,
                    17 + 2, 17, 22, 36, (byte) 2, state);
            Renderer.drawRegion(213, x + width - 17, y
                    + height - 1, 0, 17 + 2, 17, 22, 36, (byte) 3,
                    state);
        }

    }


    /**
     * Tab 0 shows three portrait frames 57 pixels apart with a portrait for each party member. The
     * other tabs show six boxes in two columns 86 apart and rows 25 apart; b = 3, for example,
     * sits at x + 89, y + 28.
     */
    void drawTabContents(int x, int y, int state) {
        /* ===(3)武功 */
        if (bookMode == 0) {
            // 边框
            for (int i = 0; i < 3; i++) {
                Renderer.drawImage(215, x + 6 + i * 57, y + 16, 20,
                        (byte) 0, state);
            }
            // 头像
            for (int i = 0; i < GameEngine.partyIndices.length; i++) {
                drawHeadBox(x + 6 + i * 57, y + 16, gameData.heroes[GameEngine.partyIndices[i]].portraitId, state);
            }

            // In mode 40 the tab cursor blinks instead of the portrait corners.
            if (mode2 != 40)
                drawCorners(x + 6 + 57 * GameEngine.heroIndex, y + 16, state);
        } else {
            // 方框 & 文字
            for (int b = 0; b < 6; b++) {
                drawFramedBox(
                        x + 3 + b % 2 * 86,
                        y + 3 + b / 2 * 25,
                        84, 22, state);
                drawTabLabel(b, x + 3 + b % 2 * 86,
                        y + 3 + b / 2 * 25,
                        84, 22, state + 1);
            }

            // 光标
            if (mode2 != 40) {
                // The box cursor is drawn only when the active tab has at least one filled slot.
                if ((bookMode == 1 && countBooks() != 0)
                        || (bookMode == 2 && countPills() != 0)) {
                    drawButtonFrame(
                            x + 3 + bookIndex % 2 * 86,
                            y + 3 + bookIndex / 2 * 25,
                            84, 22, state);
                }
            }
        }
    }

    void drawCorners(int x, int y, int state) {
        // Skips half the frames, so the four corner marks blink.
        if (frameCounter % 4 < 2)
            return;
        int displayWidth = (51), displayHeight = (50);
        // 四角的闪烁标记
        Renderer.drawImage(216, x - 2, y - 2, 20, (byte) 3, state);
        Renderer.drawImage(216, x + displayWidth - 16 + 2, y - 2, 20, (byte) 2, state);
        Renderer.drawImage(216, x - 2, y + displayHeight + 2, 36, (byte) 1, state);
        Renderer.drawImage(216, x + displayWidth - 16 + 2, y + displayHeight + 2, 36, (byte) 0, state);
    }

    void drawTabLabel(int i, int x, int y, int width, int height, int state) {
        // 魔法蛋
        if (bookMode == 1 && i < countBooks()
                && gameData.bookSlots[i] != -1) {
            Renderer.drawString((byte) 4, pillNames[gameData.bookSlots[i]],
                    x + width / 2, y + height / 2, 33, 0, state);
        }
        // 技能书
        else if (bookMode == 2
                && i < countPills() && gameData.pillSlots[i] != -1) {
            Renderer.drawString((byte) 4, bookNames[gameData.pillSlots[i]],
                    x + width / 2, y + height / 2, 33, 0, state);
        }
    }

    void buildTitle() {
        String key = "";
        // Picks a prompt by mode2, and for mode 40 also by bookMode; any other value leaves the
        // empty string.
        if (mode2 == 40) {
            switch (bookMode) {
                case 0:
                    key = "强化主角技能";
                    break;
                case 1:
                    key = "强化魔法蛋技能";
                    break;
                case 2:
                    key = "强化技能书技能";
                    break;
            }

        } else if (mode2 == 41) {
            key = "请选择需要强化的主角!";
        } else if (mode2 == 42) {
            key = "请选择需要强化的魔法蛋!";
        } else if (mode2 == 43) {
            key = "请选择需要强化的技能书!";
        }

        // 换行
        labels = splitIntoChunks(key, 8);
        colCount = 2;
    }

    void drawDetail(Hero hero, int x, int y, int state) {
        clearScreen();
        // ===(2)按钮
        drawPairButtons(x, y + 2, 1);
        // ===(3)标签
        drawTabButtons(x + 4, y + 6, bookMode, 1);

        drawTitleBar(x + 44, y + 30, GameEngine.exp, 1);

        drawHeader(x + 88, y + 25, 84, 22, bookMode, 1);
        // ===(4)技能框
        drawFrame(x, y + 47, 176, 90 + 3, 1);
        // ===(5)技能详情
        for (int i = 0; i < 4; i++) {
            // The focused row of the four gets the button frame, and the others get a plain box.
            if (i == focusRow) {
                drawButtonFrame(x + 1, y + 48 + (i) * 23, 80, 22, 1);
            } else {
                drawFramedBox(x + 1, y + 48 + (i) * 23, 80, 22, 1);
            }

            drawSkillName(x + 1 + 40, y + 48 + 11 + (i) * 23, hero, i, 1);

            drawBorderedBox(x + 84, y + 48
                    + i * 23, 84 + 5, 18 + 4, 1, 1);
            drawCounts(x + 84 + 4, y + 48 + 20 + i * 23, i, 1);
        }

        drawFramePanel(x, y + 142, 176, 28 * 2 - 9, 1);
        buildTooltip(hero);
        // Positioned relative to MapView's camera so it stays at a fixed place on screen.
        Renderer.drawImage(218, MapView.cameraX + 160 - 45,
                MapView.cameraY + 240 - lineHeight - 13, 20, (byte) 0, 1);
        // 上翻页键
        drawPageArrows(0, 1, false);
    }

    /**
     * The third parameter works as a tab index: it selects source x 36 * state, so state 2 draws
     * from x 72.
     */
    void drawTabButtons(int x, int y, int state, int clip) {
        Renderer.drawImage(232, x, y, 20, (byte) 0, clip);
        Renderer.drawImage(232, x + 21, y, 20, (byte) 1, clip);
        Renderer.drawRegion(234, x + 32 - 18, y + 6, 36 * state, 0, 36, 13, 20, (byte) 0, clip);
    }

    void drawHeader(int x, int y, int width, int height, int state,
                    int clip) {
        // 方框为底
        drawRepeatedSprite(1, x, y, width, height, 0, 0xFFF5A6, clip);
        drawRepeatedSprite(1, x + 2, y + 2, width - 4, height - 2, 0, 0xFFBA78, clip);
        String str = "";
        // 主角名
        if (state == 0) {
            str = GameEngine.heroes[GameEngine.partyIndices[GameEngine.heroIndex]].name;
        }
        // 灵蛋、秘籍
        else {
            str = state == 1 ? pillNames[gameData.bookSlots[bookIndex]]
                    : bookNames[gameData.pillSlots[bookIndex]];
        }

        Renderer.drawString((byte) 4, str, x + width / 2, y + 12, 33, 0, clip);
    }

}
