/*
 * Drives every frame of the game. Each paint call counts down the timers, advances the world and
 * dispatches on the static state to one screen painter. It then draws the queued sprites in depth
 * order and any hint lines on top. Alongside this it holds the menu logic for selling, equipping
 * and spending skill points, which works on GameWorld's static lists through shared cursor fields
 * such as category, selectedIndex, scrollTop, listCursor and slotIndex. A skill screen needs
 * loadSkillTree before loadSkillLevels, as openSkillTree does, then raiseSkill or
 * resetSkillPoints, and finally applySkills.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FrameClock extends Canvas {
    /**
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
     */
    protected static final Font FONT = Font.getFont(0, 0, 8);
    /**
     * paintHints uses this height to centre each hint line vertically in its 21-pixel row.
     */
    public static int fontHeight = FONT.getHeight();
    /**
     * These are named values of state; paint's switch matches the same numbers as literals, for
     * example 24 for the status screen and 30 for items.
     */
    protected static final byte MODE_MENU = 2;
    protected static final byte MODE_SAVE = 5;
    protected static final byte MODE_LOAD = 6;
    protected static final byte MODE_CONFIRM = 11;
    protected static final byte MODE_STATUS = 24;
    protected static final byte MODE_ITEMS = 30;
    protected static final byte MODE_EQUIP = 31;
    protected static final byte MODE_SKILLS = 45;
    protected static final byte MODE_SYSTEM = 52;
    protected static final byte MODE_SELL = 59;
    /**
     * Starting at -4 makes the first frames paint a splash screen; previousState is where
     * paintSellQuantity returns when an entry cannot be sold.
     */
    static byte state = -4;
    static byte previousState = -4;
    public static int frameCount = 0;
    static byte keyLock;
    GameWorld world;
    StatusScreen statusScreen;
    Scenery scene = new Scenery();
    static byte blinkTimer = 0;
    byte menuIndex = 0;
    String caption;
    int pageSize = 9;
    /**
     * There are seven 16x16 source rectangles {x, y, w, h} along the top row, spaced 16 pixels
     * apart; every drawPanel call here passes them.
     */
    byte[][] panelTiles = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 0, 16, 16},
            {96, 0, 16, 16}};
    String[] hintLines;
    byte hintRows;
    short selectedIndex;
    short itemCount;
    byte category;
    byte slotIndex;
    byte listCursor;
    byte scrollTop;
    byte partyIndex;
    boolean confirmed;
    /**
     * This is the percentage applied to sale prices; paintSellQuantity lowers it to 50 while it
     * computes a price and sets it back to 100.
     */
    static int pricePercent = 100;
    byte quantity;
    public static byte messageFrame;
    public static String[] messageLines;
    public static boolean messageVisible;
    /**
     * Most screens add this offset to Screen.origin, and paintHints adds it to place its box.
     */
    public static int offsetX = 72;
    public static int offsetY = 18;
    static int drawnSpriteCount;
    short hintScroll;
    /**
     * This is the number of frames a hint stays still before it starts to scroll.
     */
    byte hintDelay = 20;
    Vector candidateIndices;
    Vector candidates;
    byte[][] skillTree;
    byte[][] skillLevels;
    byte pointsSpent;
    static boolean hintReset;
    boolean resumed = false;
    public static boolean interrupted = false;
    boolean pauseRequested = false;
    public static final int STEP = 1;

    // Sells the selected entry at half price once the quantity is confirmed.
    private void paintSellQuantity(int x, int y, int layer) {
        // The halved percentage must be in place before the price lines below read it.
        pricePercent = 50;
        byte owned = itemQuantity(selectedIndex);
        byte id = itemId((int) selectedIndex);
        byte kind = itemKind(selectedIndex);
        // Only category 0 can report 0 here, because itemQuantity always returns 1 for equipment.
        if (owned == 0) {
            return;
        }
        short price = 0;
        if (kind == 0) {
            // An item of type 6 cannot be sold, so the method puts the price back and returns to
            // the previous state without drawing the panel.
            if (GameWorld.items[id].type == 6) {
                pricePercent = 100;
                setState(previousState);
                return;
            }
            // Integer division truncates, so a price of 30 becomes 15 and a price of 1 becomes 0.
            price = (short) (GameWorld.items[id].price * pricePercent / 100);
            // A kind 0 entry counts as one unit, so confirming a quantity of 1 removes the whole
            // entry.
            owned = 1;
        } else if (kind == 1) {
            price = (short) (GameWorld.gear[id].cost * pricePercent / 100);
        }
        // With dx = 110 the 100-wide panel spans x+110 to x+210, and its centre x+160 is where
        // drawQuantityPanel centres its text.
        drawQuantityPanel(x, y, 110, 75, price, true, layer);
        if (confirmed) {
            // Math.max guarantees at least 1 gold per sale, so a truncated price of 0 with
            // quantity 3 still pays 1.
            GameWorld.gold += Math.max(1, price * quantity);
            if (quantity == owned) {
                // Removing the entry shortens the list, so clampSelection runs straight after it
                // to pull the cursor back into range.
                this.world.removeItem(selectedIndex, kind);
                clampSelection();
            } else if (quantity < owned) {
                this.world.reduceItem(quantity, kind, selectedIndex);
            }
            // State 35 paints the same shop list as 32, so the player lands back on the list.
            setState((byte) 35);
            // Clearing the flag stops the next frame from repeating the sale.
            confirmed = false;
        }
        pricePercent = 100;
    }

    /**
     * The panel is 100 wide and 60 tall, or 80 tall when halfPrice adds a banner row, and that row
     * pushes the rest down by 20 through dy. The total shown is unitPrice * quantity, so a unit
     * price of 15 at quantity 3 shows 45.
     */
    public void drawQuantityPanel(int x, int y, int dx, int dy, int unitPrice, boolean halfPrice, int layer) {
        drawPanel((short) 211, panelTiles, x + dx, y + dy, 100, 60 + (halfPrice ? 20 : 0), 16762219, layer, false);
        if (halfPrice) {
            Renderer.drawText((byte) 4, "\u534a\u4ef7\u51fa\u552e", x + 160, y + dy + 13, 33, 16777215, layer);
            dy += 20;
        }
        Renderer.drawImage(231, x + 160 - 3, y + dy + 5, 20, (byte) 0, layer);
        Renderer.drawImage(231, x + 160 - 3, y + dy + 28, 20, (byte) 2, layer);
        drawArrow(x + dx + 11, y + dy + 12, 3, layer);
        drawArrow(x + dx + 100 - 30, y + dy + 12, 1, layer);
        drawBox(1, x + dx + 11 + 25, y + dy + 5 + 6, 27, 16, 0, 10766395, layer);
        Renderer.drawText((byte) 4, new StringBuffer().append(quantity).append("").toString(), x + 160, y + dy + 19, 33, 16777215, layer);
        drawBox(1, x + 160 - 40, y + dy + 35, 77, 20, 0, 10766395, layer);
        Renderer.drawImage(160, x + 160 - 38, y + dy + 38, 20, (byte) 0, layer);
        Renderer.drawNumber(unitPrice * quantity, 229, 0, x + 160 - 11, y + dy + 49, 8, 7, 0, 3, layer);
    }

    /**
     * Runs after an entry is removed and recounts the current category. If the cursor now lies
     * past the end it moves up one; for example, after removing the last of 5 items, index 4
     * becomes 3. When fewer than three entries remain, the list also scrolls up one. Otherwise a
     * cursor near the end pushes scrollTop forward, but never beyond 2.
     */
    private void clampSelection() {
        itemCount = countItems(category);
        if (selectedIndex > itemCount - 1) {
            selectedIndex--;
            if (itemCount - 1 < 2) {
                scrollTop--;
            }
        } else if (selectedIndex <= itemCount - 1 && selectedIndex > scrollTop && selectedIndex - scrollTop + 2 > itemCount - 1) {
            scrollTop = (byte) Math.min(scrollTop + 1, 2);
        }
    }

    public int imageWidth(short image) {
        return Renderer.getImage(image).getWidth();
    }

    public int imageHeight(short image) {
        return Renderer.getImage(image).getHeight();
    }

    /**
     * Shows the message as an overlay on top of whatever state is active; paint calls paintMessage
     * while messageVisible is set.
     */
    public static void showMessage(String[] lines) {
        messageFrame = 0;
        messageLines = lines;
        messageVisible = true;
    }

    /**
     * Shows the message as its own state 26 instead of an overlay. messageVisible is not set, and
     * the state 26 case paints the message itself.
     */
    public static void showMessageScreen(String[] lines) {
        messageFrame = 0;
        messageLines = lines;
        setState((byte) 26);
    }

    // The message slides in, stops at frame 4, then slides out.
    public void paintMessage() {
        if (messageLines == null) {
            return;
        }
        int lineCount = messageLines.length;
        // Each line takes 20 pixels plus a 6-pixel margin, so 2 lines give a height of 46 and a
        // top at originY + 97.
        int height = 6 + 20 * lineCount;
        // These are horizontal offsets indexed by frame: frames 0–2 slide in from the right,
        // frames 3–11 sit still, and frames 12–15 slide off to the left.
        int[] slide = {160, 80, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, -40, -80, -160, -320};
        drawPanel((short) 211, panelTiles, Screen.originX + slide[Math.min(messageFrame, 15)], Screen.originY + 120 - height / 2, 320, height, 16762219, 9999, false);
        for (int i = 0; i < lineCount; i++) {
            Renderer.drawText((byte) 4, messageLines[i], Screen.originX + 160 + slide[Math.min(messageFrame, 15)], Screen.originY + 120 - height / 2 + 12 + i * 20, 33, 0, 9999);
        }
        // Frame 4 is a hold, because this method never advances from it. The slide-out starts only
        // after something outside sets the public messageFrame past 4.
        if (messageFrame < 4 || messageFrame > 4) {
            messageFrame++;
        }
        // At frame 15 the message is hidden. A message screen in state 26 then returns to battle
        // state 19 or field state 7.
        if (messageFrame >= 15) {
            messageFrame = 0;
            messageVisible = false;
            if (state == 26) {
                setState(GameWorld.inBattle ? (byte) 19 : (byte) 7);
            }
        }
    }

    protected void paint(Graphics graphics) {
        if (frameCount % 1000 == 0) {}
        // keyLock and blinkTimer each count down by one per frame and stop at 0.
        if (keyLock > 0) {
            keyLock--;
        }
        graphics.setFont(FONT);
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        frameCount++;
        if (messageVisible) {
            paintMessage();
        }
        // The world ticks every frame whatever the state, before the state's own painter runs.
        this.world.tick();
        // Negative states are the splash and loading screens shown before the title, which is
        // state 0.
        switch (state) {
            case -5:
                paintSplash(graphics, -5);
                break;
            case -4:
                paintSplash(graphics, -4);
                break;
            case -3:
                paintSplash(graphics, -3);
                break;
            case -2:
                paintLoading(graphics);
                break;
            case -1:
                paintSplash(graphics, -1);
                break;
            case 0:
                paintBackground(graphics, 0);
                paintTitle(graphics);
                break;
            case 1:
                paintBackground(graphics, 0);
                paintOptions(graphics);
                break;
            case 2:
                paintBackground(graphics, 0);
                paintMenu(graphics);
                break;
            case 3:
                paintInstructions(graphics, Screen.originX + offsetX, Screen.originY + offsetY);
                break;
            case 4:
                paintHelp(Screen.originX + offsetX, Screen.originY + offsetY);
                break;
            case 5:
                paintSaveSlots(Screen.originX + offsetX, Screen.originY + offsetY);
                break;
            case 6:
                paintLoadScreen(Screen.originX + offsetX, Screen.originY + offsetY);
                break;
            case 7:
                this.world.update();
                this.world.draw(graphics);
                // The pause screen takes over only after this frame's world has been updated and
                // drawn.
                if (pauseRequested) {
                    state = 9;
                }
                break;
            case 8:
                paintBackground(graphics, 0);
                paintHighScores(Screen.originX, Screen.originY);
                break;
            case 9:
                // The pause screen draws straight onto the full 320x240 Graphics, and its colour
                // changes every third frame; 0x10 | 1 is TOP | HCENTER.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                graphics.setColor(frameCount % 3 == 0 ? 16711680 : 16777215);
                graphics.drawString("\u6682 \u505c", 160, 120, 0x10 | 1);
                graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 160, 140, 0x10 | 1);
                // Clearing the request keeps state 7 from switching straight back to the pause
                // screen.
                pauseRequested = false;
                break;
            case 10:
                this.world.updateScenery();
                this.world.draw(graphics);
                paintNotice(Screen.originX, Screen.originY, 5000);
                break;
            case 11:
                this.world.updateScenery();
                this.world.draw(graphics);
                paintConfirm(Screen.originX, Screen.originY, 5000);
                break;
            case 12:
                paintRanking(Screen.originX + offsetX, Screen.originY + offsetY, 10);
                break;
            case 13:
                this.world.updateScenery();
                this.world.draw(graphics);
                paintBattleMenu(graphics);
                break;
            case 14:
                paintBattle(graphics);
                break;
            case 15:
                paintBattlePrelude(graphics);
                this.world.draw(graphics);
                break;
            case 16:
                paintBackground(graphics, 0);
                paintCredits();
                break;
            case 17:
                paintBackground(graphics, 0);
                paintSettings(Screen.originX, Screen.originY);
                break;
            case 18:
                paintBackground(graphics, 0);
                paintAbout(Screen.originX, Screen.originY);
                break;
            case 19:
                this.world.battle.update();
                this.world.battle.draw();
                break;
            case 20:
                paintWorldMap();
                break;
            case 21:
                this.world.battle.draw();
                paintNotice(Screen.originX, Screen.originY, 5000);
                break;
            case 22:
                this.world.battle.update();
                this.world.battle.draw();
                paintBattleResult();
                break;
            case 23:
                paintTransition();
                break;
            case 24:
            case 99:
                statusScreen.draw(graphics, Screen.originX + offsetX, Screen.originY + offsetY);
                break;
            case 25:
                paintRecords(Screen.originX + offsetX, Screen.originY + offsetY);
                break;
            case 26:
                {
                    if (GameWorld.inBattle) {
                        this.world.battle.draw();
                    } else {
                        this.world.draw(graphics);
                    }
                    paintMessage();
                    break;
                }
            case 28:
                paintEnding();
                break;
            case 29:
                paintInventory(Screen.originX + offsetX, Screen.originY + offsetY, 1);
                break;
            case 30:
                paintItems(Screen.originX + offsetX, Screen.originY + offsetY);
                break;
            case 31:
                paintEquipScreen(Screen.originX + offsetX, Screen.originY + offsetY, GameWorld.party[GameWorld.order[GameWorld.currentMember]]);
                break;
            case 32:
            case 35:
                paintShop(Screen.originX + offsetX, Screen.originY + offsetY, 0, 1);
                break;
            case 33:
                paintShop(Screen.originX + offsetX, Screen.originY + offsetY, 0, 1);
                paintBuyConfirm(Screen.originX, Screen.originY);
                break;
            case 34:
                paintEquipSlots(Screen.originX + offsetX, Screen.originY + offsetY, 1);
                break;
            case 36:
            case 38:
                paintMemberStatus(graphics, Screen.originX + offsetX, Screen.originY + offsetY, GameWorld.party[GameWorld.order[GameWorld.currentMember]]);
                break;
            case 40:
            case 41:
            case 42:
            case 43:
                paintSkillPanel(Screen.originX + offsetX, Screen.originY + offsetY, 1);
                break;
            case 44:
            case 45:
            case 46:
                paintSkillScreen(GameWorld.party[GameWorld.order[GameWorld.currentMember]], Screen.originX + offsetX, Screen.originY + offsetY, 1);
                break;
            case 47:
                paintMemberStats(Screen.originX + offsetX, Screen.originY + offsetY, GameWorld.party[GameWorld.order[GameWorld.currentMember]], 1);
                break;
            case 48:
            case 49:
            case 50:
                paintMemberDetail(graphics, Screen.originX + offsetX, Screen.originY + offsetY, GameWorld.party[GameWorld.order[GameWorld.currentMember]]);
                break;
            case 52:
                paintSystemMenu(Screen.originX + offsetX, Screen.originY + offsetY, 1);
                break;
            case 53:
                paintTradeList(Screen.originX + offsetX, Screen.originY + offsetY, 0, 10);
                break;
            case 54:
                paintTradeList(Screen.originX + offsetX, Screen.originY + offsetY, 0, 10);
                paintBuyQuantity(Screen.originX, Screen.originY, 10);
                break;
            case 55:
                paintTradeList(Screen.originX + offsetX, Screen.originY + offsetY, 1, 10);
                break;
            case 56:
                paintTradeList(Screen.originX + offsetX, Screen.originY + offsetY, 1, 10);
                paintForgeQuantity(Screen.originX, Screen.originY, 10);
                break;
            case 58:
                paintShop(Screen.originX + offsetX, Screen.originY + offsetY, 0, 1);
                paintSellQuantity(Screen.originX, Screen.originY, 10);
                break;
            case 59:
                paintSellMenu(Screen.originX + offsetX, Screen.originY + offsetY);
                break;
            case 115:
                paintOverlay(graphics, Screen.originX, Screen.originY);
                break;
            default:
                break;
        }
        // Every state's queued sprites are drawn after its painter in depth order, and hints go
        // last so they sit above them.
        flushSprites(graphics);
        paintHints(graphics);
    }

    /**
     * Records how many sprites were drawn, then empties the queue so the next frame starts with
     * none.
     */
    private void flushSprites(Graphics graphics) {
        sortSprites();
        drawnSpriteCount = Renderer.spriteCount;
        for (int i = 0; i < Renderer.spriteCount; i++) {
            Renderer.drawSprite(graphics, Renderer.spriteOrder[i]);
        }
        Renderer.spriteCount = 0;
    }

    // Insertion sort of the queued sprites by depth.
    private void sortSprites() {
        int start = 0;
        for (int j = 1; j < Renderer.spriteCount; j++) {
            // Only a sprite shallower than the one before it enters the shift loop, and equal
            // depths keep their queue order. For example, depths [5,9,3] shift to [5,9,9], then to
            // [5,5,9], and the 3 is placed at the front to give [3,5,9].
            if (Renderer.spriteDepth[Renderer.spriteOrder[j]] < Renderer.spriteDepth[Renderer.spriteOrder[j - 1]]) {
                int key = Renderer.spriteOrder[j];
                int i = j - 1;
                do {
                    Renderer.spriteOrder[i + 1] = Renderer.spriteOrder[i];
                } while (--i >= 0 && Renderer.spriteDepth[key] < Renderer.spriteDepth[Renderer.spriteOrder[i]]);
                Renderer.spriteOrder[i + 1] = key;
            }
        }
    }

    // Draws the queued hint lines, scrolling them when they exceed the visible rows.
    private void paintHints(Graphics graphics) {
        // hintLines is cleared at the end of every call, so the hints must be queued again each
        // frame to stay visible.
        if (hintLines == null) {
            return;
        }
        // A reset restarts the scroll and the delay; this method does not clear the flag.
        if (hintReset) {
            hintScroll = 0;
            hintDelay = 20;
        }
        int left = 8 + offsetX;
        int top = offsetY;
        // The top depends on the row count so the box keeps the same bottom edge: 166+20, 145+42
        // and 124+62 all end at about 186.
        switch (hintRows) {
            case 1:
                top += 166;
                break;
            case 2:
                top += 145;
                break;
            case 3:
                top += 124;
                break;
            default:
                break;
        }
        graphics.setClip(left, top, 160, hintRows == 3 ? 62 : hintRows == 2 ? 42 : 20);
        graphics.setColor(16777215);
        if (hintDelay > 0) {
            hintDelay--;
        }
        // Once the delay is over, the text scrolls one pixel per frame, but only when there are
        // more lines than rows. With 4 lines and 2 rows it wraps at 82 to -40, so the text comes
        // back in from below.
        if (hintLines.length > hintRows && hintDelay == 0 && ++hintScroll == hintLines.length * 21 - 2) {
            hintScroll = (short) (hintRows * -21 + 2);
        }
        for (int i = 0; i < hintLines.length; i++) {
            // Anchor 0x10 | 4 is TOP | LEFT, and each line sits 21 pixels below the previous one,
            // moved up by the scroll.
            graphics.drawString(hintLines[i], left, top + 10 - fontHeight / 2 + i * 21 - hintScroll, 0x10 | 4);
        }
        hintLines = null;
    }

    /**
     * Kind 0 counts inventory entries, kind 1 counts equipment entries, and any other kind gives
     * 0.
     */
    public short countItems(int kind) {
        short count = 0;
        if (kind == 0) {
            count = (short) GameWorld.inventory.size();
        } else if (kind == 1) {
            count = (short) GameWorld.equipment.size();
        }
        return (short) Math.max(count, 0);
    }

    /**
     * Entries are byte arrays holding the quantity at [0], the id at [1] and the kind at [2].
     * These lookups choose the list by the category field and ignore any argument.
     */
    private byte itemQuantity(int index) {
        byte value = 0;
        if (category == 0) {
            value = ((byte[]) GameWorld.inventory.elementAt(index))[0];
        } else if (category == 1) {
            value = 1;
        }
        return value;
    }

    private byte itemId(int index) {
        byte value = 0;
        if (category == 0) {
            value = ((byte[]) GameWorld.inventory.elementAt(index))[1];
        } else if (category == 1) {
            value = ((byte[]) GameWorld.equipment.elementAt(index))[1];
        }
        return value;
    }

    private byte itemKind(int index) {
        byte value = 0;
        if (category == 0) {
            value = ((byte[]) GameWorld.inventory.elementAt(index))[2];
        } else if (category == 1) {
            value = ((byte[]) GameWorld.equipment.elementAt(index))[2];
        }
        return value;
    }

    /**
     * Tab 0 always uses 2 columns; other tabs use 3 for gear in category 1 or 3, and 2 for all
     * other gear.
     */
    int columnCount(byte tab, byte gearId) {
        if (tab == 0) {
            return 2;
        }
        if (GameWorld.gear[gearId].category != 1) {
            if (GameWorld.gear[gearId].category != 3) {
                return 2;
            }
        }
        return 3;
    }

    // Cursor 0 takes off the item in the slot; any other cursor puts on the chosen candidate.
    private void equipSelected(PartyMember member) {
        // Each slot stores an item id at [0], with -1 meaning empty, and another byte at [1]. Both
        // go back to the bag when the item is taken off.
        if (listCursor == 0) {
            if (member.equipment[slotIndex][0] == -1) {
                return;
            }
            GameWorld.addItem(member.equipment[slotIndex][1], member.equipment[slotIndex][0], (byte) 0);
            // Slot 3 carries an extra bonus, which is moved from the old id to -1 before the slot
            // is emptied.
            if (slotIndex == 3) {
                GameWorld.updateSlotBonus(member, member.equipment[slotIndex][0], -1);
            }
            GameWorld.unequip(slotIndex, member.equipment);
        } else {
            // Row 0 of the list is the take-off row, so candidate n is shown at cursor n+1.
            byte[] entry = (byte[]) candidates.elementAt(listCursor - 1);
            int index = ((Integer) candidateIndices.elementAt(listCursor - 1)).intValue();
            // The item's level must not exceed the member's level; otherwise only a message is
            // shown.
            if (GameWorld.items[entry[1]].level <= member.level) {
                if (member.equipment[slotIndex][0] == -1) {
                    this.world.removeItem(index, (byte) 0);
                    candidateIndices.removeElementAt(listCursor - 1);
                    member.equipment[slotIndex][0] = entry[1];
                    member.equipment[slotIndex][1] = entry[0];
                    if (slotIndex == 3) {
                        GameWorld.updateSlotBonus(member, -1, member.equipment[slotIndex][0]);
                    }
                } else {
                    // The old item goes back to the bag, and its slot 3 bonus is swapped, before
                    // the new id is written. This order lets updateSlotBonus see both the old and
                    // the new id.
                    GameWorld.addItem(member.equipment[slotIndex][1], member.equipment[slotIndex][0], (byte) 0);
                    if (slotIndex == 3) {
                        GameWorld.updateSlotBonus(member, member.equipment[slotIndex][0], entry[1]);
                    }
                    member.equipment[slotIndex][0] = entry[1];
                    member.equipment[slotIndex][1] = entry[0];
                    this.world.removeItem(index, (byte) 0);
                    candidateIndices.removeElementAt(listCursor - 1);
                }
            } else {
                showMessage(new String[]{"\u7b49\u7ea7\u4e0d\u591f"});
            }
        }
        // Stats are recalculated after every path, including the one that fails the level check.
        member.recalculate();
    }

    /**
     * Works like clampSelection, but over the candidate list with a three-row window, and counts
     * the cursor from 1 because of the take-off row.
     */
    private void clampCandidate() {
        if (listCursor > candidates.size()) {
            listCursor--;
            if (candidates.size() < 3) {
                scrollTop--;
            }
        } else if (listCursor <= candidates.size() && listCursor > scrollTop && listCursor - scrollTop + 3 > candidates.size()) {
            scrollTop = (byte) Math.min(scrollTop + 1, 3);
        }
    }

    /**
     * Looks up the kinds allowed by the current member's job for the selected slot.
     */
    private byte[] allowedKinds() {
        byte job = GameWorld.party[GameWorld.order[GameWorld.currentMember]].job;
        return EquipRules.slotKinds[job][slotIndex];
    }

    /**
     * Builds two parallel vectors: the matching equipment entries, and their indices in
     * GameWorld.equipment. The index is what removeItem needs once a candidate is chosen.
     */
    private void collectCandidates(byte[] kinds) {
        candidates = new Vector();
        candidateIndices = new Vector();
        for (int i = 0; i < GameWorld.equipment.size(); i++) {
            byte[] entry = (byte[]) GameWorld.equipment.elementAt(i);
            if (contains(kinds, GameWorld.items[entry[1]].type)) {
                candidates.addElement(entry);
                candidateIndices.addElement(new Integer(i));
            }
        }
    }

    private boolean contains(byte[] values, byte value) {
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                return true;
            }
        }
        return false;
    }

    void clearCandidates() {
        candidates = null;
        candidateIndices = null;
    }

    void openSkillTree() {
        loadSkillTree();
        loadSkillLevels(GameWorld.party[GameWorld.order[GameWorld.currentMember]]);
    }

    /**
     * Category 0 has one row per job, indexed by member.job. Categories 1 and 2 have one row per
     * branch, and their ids follow sharedSkillId, so row 0 col 0 is 16 and row 4 col 3 is 35.
     */
    void loadSkillTree() {
        if (category == 0) {
            skillTree = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {12, 13, 14, 15}, {8, 9, 10, 11}};
        } else if (category == 1) {
            skillTree = new byte[][]{{16, 17, 18, 19}, {20, 21, 22, 23}, {24, 25, 26, 27}, {28, 29, 30, 31},
                    {32, 33, 34, 35}};
        } else if (category == 2) {
            skillTree = new byte[][]{{36, 37, 38, 39}, {40, 41, 42, 43}, {44, 45, 46, 47}, {48, 49, 50, 51},
                    {52, 53, 54, 55}};
        }
    }

    void clearSkillTree() {
        skillTree = null;
    }

    /**
     * Builds {current level, max level} for each skill in the selected row. Resetting pointsSpent
     * means a later reset refunds only the points spent since this load.
     */
    void loadSkillLevels(PartyMember member) {
        if (category == 0) {
            skillLevels = new byte[skillTree[member.job].length][2];
            for (int i = 0; i < skillTree[member.job].length; i++) {
                byte skill = skillTree[member.job][i];
                skillLevels[i][0] = learnedLevel(member, (int) skill);
                skillLevels[i][1] = GameWorld.skills[skill].maxLevel;
            }
        } else if (category == 1) {
            byte branch = GameWorld.skillBranch[partyIndex];
            skillLevels = new byte[skillTree[branch].length][2];
            for (int i = 0; i < skillTree[branch].length; i++) {
                byte skill = skillTree[branch][i];
                skillLevels[i][0] = sharedSkillLevel(skill);
                skillLevels[i][1] = GameWorld.skills[skill].maxLevel;
            }
        } else if (category == 2) {
            byte branch = GameWorld.spellBranch[partyIndex];
            skillLevels = new byte[skillTree[branch].length][2];
            for (int i = 0; i < skillTree[branch].length; i++) {
                byte skill = skillTree[branch][i];
                skillLevels[i][0] = sharedSkillLevel(skill);
                skillLevels[i][1] = GameWorld.skills[skill].maxLevel;
            }
        }
        pointsSpent = 0;
    }

    /**
     * Scans the member's {skill, level} pairs and keeps the last match; it returns 0 when the
     * skill is absent or member.skills is null.
     */
    byte learnedLevel(PartyMember member, int skill) {
        byte level = 0;
        for (int i = 0; member.skills != null && i < member.skills.length; i++) {
            if (member.skills[i][0] == skill) {
                level = member.skills[i][1];
            }
        }
        return level;
    }

    byte sharedSkillLevel(int skill) {
        byte level = 0;
        for (int row = 0; row < GameWorld.sharedSkillLevels.length; row++) {
            for (int col = 0; col < GameWorld.sharedSkillLevels[row].length; col++) {
                if (sharedSkillId(row, col) == skill) {
                    level = GameWorld.sharedSkillLevels[row][col];
                }
            }
        }
        return level;
    }

    /**
     * Maps a grid cell to its skill id; for example, row 1 col 2 gives 22.
     */
    byte sharedSkillId(int row, int col) {
        return (byte) (row * 4 + col + 16);
    }

    void clearSkillLevels() {
        skillLevels = null;
    }

    /**
     * The level is capped at its maximum, and each call moves one point from GameWorld.skillPoints
     * into pointsSpent.
     */
    void raiseSkill(byte row) {
        byte current = skillLevels[row][0];
        byte max = skillLevels[row][1];
        skillLevels[row][0] = (byte) Math.min(current + 1, max);
        pointsSpent++;
        GameWorld.skillPoints--;
    }

    /**
     * Refunds the points spent since the last load and rereads the stored levels, which throws
     * away any pending raises.
     */
    void resetSkillPoints() {
        GameWorld.skillPoints += pointsSpent;
        loadSkillLevels(GameWorld.party[GameWorld.order[GameWorld.currentMember]]);
    }

    /**
     * Does nothing unless points were spent. Active skills (mode 0) that are new to the member are
     * announced and granted. After that the member's skill list is replaced with the new selection
     * and the screen moves to state 41.
     */
    void applySkills(byte slot) {
        if (pointsSpent == 0) {
            return;
        }
        PartyMember member = GameWorld.party[GameWorld.order[slot]];
        // The difference between the new selection's active skills and those already learned sets
        // the size of the message array.
        int newCount = countActiveSkills(member) - countLearnedActive(member);
        if (newCount != 0) {
            String[] lines = new String[newCount];
            byte line = 0;
            byte[][] chosen = collectSkills(member);
            for (int i = 0; i < chosen.length; i++) {
                if (GameWorld.skills[chosen[i][0]].mode == 0 && isNewSkill(member, chosen[i][0])) {
                    // When GameWorld.awakened is set and the member is party 1, the granted skill
                    // is the one four ids further on, so chosen skill 2 grants skill 6.
                    int offset = GameWorld.awakened && GameWorld.order[slot] == 1 ? 4 : 0;
                    lines[line] = new StringBuffer().append(member.name).append("\u5b66\u4f1a\u4e86")
                            .append(GameWorld.skills[chosen[i][0] + offset].name).toString();
                    GameWorld.grantSkill(member, GameWorld.skills[chosen[i][0] + offset].id);
                    line++;
                }
            }
            showMessage(lines);
        }
        member.skills = collectSkills(member);
        member.recalculate();
        member.refreshSkills();
        setState((byte) 41);
    }

    byte countActiveSkills(PartyMember member) {
        byte[][] chosen = collectSkills(member);
        byte count = 0;
        for (int i = 0; i < chosen.length; i++) {
            if (GameWorld.skills[chosen[i][0]].mode == 0) {
                count++;
            }
        }
        return count;
    }

    byte countLearnedActive(PartyMember member) {
        byte count = 0;
        for (int i = 0; member.skills != null && i < member.skills.length; i++) {
            if (GameWorld.skills[member.skills[i][0]].mode == 0) {
                count++;
            }
        }
        return count;
    }

    // Builds {skill, level} pairs for every skill with at least one point.
    byte[][] collectSkills(PartyMember member) {
        byte[][] list = null;
        byte count = 0;
        for (int i = 0; i < skillLevels.length; i++) {
            if (skillLevels[i][0] > 0) {
                count++;
            }
        }
        byte[][] chosen = new byte[count][2];
        byte next = 0;
        for (int i = 0; i < skillLevels.length; i++) {
            if (skillLevels[i][0] > 0) {
                chosen[next][0] = skillTree[member.job][i];
                chosen[next][1] = skillLevels[i][0];
                next++;
            }
        }
        return chosen;
    }

    /**
     * Returns false as soon as the member already has the skill, and true when member.skills is
     * null.
     */
    boolean isNewSkill(PartyMember member, byte skill) {
        for (int i = 0; member.skills != null && i < member.skills.length; i++) {
            if (member.skills[i][0] == skill) {
                return false;
            }
        }
        return true;
    }
}
