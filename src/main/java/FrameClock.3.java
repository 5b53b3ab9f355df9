/*
 * Draws the menu screens of a Canvas-based game: a paged text grid, a party overview of character
 * cards, a per-hero detail screen with a scrollable skill list, and a tabbed list screen. Each
 * screen method clears the screen and then stacks small helpers that place framed boxes, bars,
 * gauges and numbers through Renderer, passing a final layer argument all the way down. Static
 * fields (dialogStep, iconKind, gold, frameCounter, labels0/labels1) pick the page, scroll offset,
 * text and animation phase. Instance fields (cellCount, rowIndex, selectedIndex, columnCount,
 * bookMode) drive the list and tab views. Text is prepared first (splitIntoChunks, parseCellData)
 * into fields that the drawing code reads afterwards.
 */
import javax.microedition.lcdui.Canvas;

public final class FrameClock extends Canvas {

    public static int fontHeight = ((FrameClock) null).smallFont.getHeight();
    protected static final byte HEADER_GAP = 5;
    protected static final byte KEY_24 = 24;
    protected static final byte KEY_27 = 27;
    static int dialogStep = 0;
    public static int frameCounter = 0;
    static byte mode;
    GameEngine gameData;
    int pageCount;
    String[] splitChunks;
    static byte iconKind;
    static short gold;
    static String[] labels0;
    static char[] labels1;
    byte hpValue;
    short selectedIndex;
    short cellCount;
    byte bookMode;
    byte columnCount;
    byte rowIndex;
    byte flags;
    public static int lineHeight = 18;

    /**
     * Only directions 3 and 1 draw anything, and 1 uses transform value 1 instead of 0. For two of
     * every four frames the arrow is nudged one pixel outward: direction 3 moves by -1 and
     * direction 1 by +1. For example, frameCounter 5 gives 5 % 4 = 1, so it is nudged, while
     * frameCounter 6 gives 2, so it sits still.
     */
    public void drawArrowButton(int i, int j, int k, int l) {
        if (k == 3 || k == 1) {
            Renderer.drawRegion(208, i + (frameCounter % 4 < 2 ? k != 3 ? 1 : -1 : 0), j + 13, 0, 0, 16, 13, 36, (byte) (k == 3 ? 0 : 1), l);
        }
    }

    /**
     * Draws i filled rounded rectangles, each j1 pixels lower than the previous one. Every caller
     * here passes i = 1 and j1 = 0, which draws a single box of size l by i1 in color k1.
     */
    public void drawRepeatedSprite(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        for (int i2 = 0; i2 < i; i2++) {
            Renderer.drawRoundRect((byte) 0, j, k + j1 * i2, l, i1, 2, 2, true, 20, k1, l1);
        }

    }

    /**
     * Fills splitChunks with 8-character lines describing an equip (byte2 0) or an item (byte2 1).
     * An equip needs byte1 other than -1, and any other kind needs byte0 non-zero. If these fail,
     * or byte2 is not 0 or 1, splitChunks keeps its previous lines.
     */
    public void loadItemLines(int i, int j, byte byte0, byte byte1, byte byte2, int k) {
        if (byte2 == 0 || byte0 != 0) {
            if (byte2 != 0 || byte1 != -1) {
                switch (byte2) {
                case 0:
                    Object obj = null;
                    // Equips of type 6 show only their description. Other equips show their stats
                    // and item description joined with a comma.
                    if (GameEngine.equips[byte1].type == 6) {
                        splitChunks = splitIntoChunks(GameEngine.equips[byte1].description, 8);
                    } else {
                        splitChunks = splitIntoChunks(joinWithSeparator(GameEngine.equipStats(byte1), GameEngine.describeItem(GameEngine.equips[byte1].item), ','), 8);
                    }
                    return;

                case 1:
                    splitChunks = splitIntoChunks(GameEngine.describeItem(GameEngine.items[byte1]), 8);
                    return;
                }
            }
        }
    }

    /**
     * Uses ceiling division to get the chunk count, so the last chunk holds the remainder. For
     * example, 17 characters at width 8 give 2 + 1 = 3 chunks covering 0–8, 8–16 and 16–17. An
     * empty string gives an empty array.
     */
    public static String[] splitIntoChunks(String s, int i) {
        byte byte0 = (byte)(s.length() / i + (s.length() % i == 0 ? 0 : 1));
        String as[] = new String[byte0];
        for (int j = 0; j < byte0; j++) {
            as[j] = s.substring(j * i, Math.min(j * i + i, s.length()));
        }

        return as;
    }

    /**
     * Joins s and s1 with a comma and chunks the result as splitIntoChunks does. When s2 is
     * non-null it is appended whole as one extra last entry. For example, "ab" and "cd" at width 2
     * give "ab", ",c", "d" and then s2.
     */
    public static String[] splitWithSuffix(String s, String s1, String s2, int i) {
        String s3 = joinWithSeparator(s, s1, ',');
        byte byte0 = (byte)(s3.length() / i + (s3.length() % i == 0 ? 0 : 1));
        String as[] = new String[(s2 == null ? 0 : 1) + byte0];
        for (int j = 0; j < byte0; j++) {
            as[j] = s3.substring(j * i, Math.min(j * i + i, s3.length()));
        }

        if (s2 != null) {
            as[byte0] = s2;
        }
        return as;
    }

    /**
     * A null side counts as missing, so the separator only appears when both strings are present.
     * If both are null, the result is null.
     */
    public static String joinWithSeparator(String s, String s1, char c) {
        if (s != null) {
            return s1 != null ? new StringBuffer().append(s).append(c).append(s1).toString() : s;
        }
        if (s1 != null) {
            return s1;
        }
        return null;
    }

    /**
     * Draws a track of height j1 with a thumb for position k out of l positions. l1 is the step
     * per position in tenths of a pixel. The l == 1 check keeps the (l - 1) divisor from being
     * zero.
     */
    public void drawScrollBar(int i, int j, int k, int l, int i1, int j1, int k1) {
        int l1 = 0;
        if (l != 1) {
            l1 = j1 * 10 / (l - 1);
        }
        int i2 = 0;
        int j2;
        // The last position pins the thumb to the bottom (j1 - 14), or to the top when there is
        // only one position. Other positions are capped at j1 - 15. For example, j1 = 91 and l = 3
        // give l1 = 455 and a step of 45, so the offsets are 0, 45 and 77.
        if (k == l - 1) {
            j2 = j1 - 14;
            if (l == 1) {
                j2 = 0;
            }
        } else {
            j2 = Math.min(j1 - 15, (l1 / 10) * k);
        }
        Renderer.drawRoundRect((byte) 0, i, j, i1, j1, 2, 2, true, 20, 11224357, k1);
        Renderer.drawImage(230, i - 3, j + j2, 20, (byte) 0, k1);
    }

    /**
     * Shows the text of goldLines[gold] as a grid of single colored characters, paged by iconKind.
     */
    void drawItemPage(int i, int j) {
        clearScreen();
        drawPairButtons(i, j + 2, 1);
        drawVolumeControl(i + 2, j + 4, 7, 1);
        drawFramePanel(i, j + 32, 176, 148, 1);
        // The text is cut into 7-character pieces and then joined back, so the buffer ends up with
        // the full original string before SpriteTable.parse runs.
        String[] chunks = splitIntoChunks(GameData.goldLines[gold][1], 7);
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < chunks.length; k++) {
            buffer.append(chunks[k]);
        }

        parseCellData(SpriteTable.parse(buffer.toString()));
        int l = 7;
        int j1 = 8;
        // One page holds 7 × 8 = 56 cells, and the division adds one page, so 60 cells give 60 /
        // 56 + 1 = 2 pages.
        pageCount = labels0.length / (l * j1) + 1;
        // first cell of the current page (7 rows of 8 cells)
        int i2 = iconKind * l * j1;
        // Stops at the page end or at the last cell. Column (l2 % 8) sets x in steps of
        // fontHeight, and each row is 24 pixels lower. For example, page 1 starts at cell 56, and
        // cell 60 sits in column 4 of row 0.
        for (int l2 = i2; l2 < (iconKind + 1) * l * j1 && l2 < labels0.length; l2++) {
            Renderer.drawString((byte) 4, labels0[l2], i + 10 + (l2 % j1) * fontHeight, j + 37 + 10 - fontHeight / 2 + ((l2 - i2) / j1) * 24, 20, colorForCode(labels1[l2]), 1);
        }

        // The pager is given a 1-based page number, because iconKind counts from 0.
        drawPager(i, j + 208 - 20, iconKind + 1, pageCount, 1);
        drawPageArrows(-1, 1, false);
    }

    // Splits the text into single characters; "#X" switches the color code for the characters that follow.
    public static void parseCellData(String s) {
        // The first pass sizes the output arrays. Each '#' and the code after it produce no cell,
        // so the count drops by 2 per marker. For example, "ab#Bc" has length 5 and yields 3
        // cells: a and b with code 'A', and c with code 'B'.
        int i = s.length();
        int count = i;
        for (int j = 0; j < i; j++) {
            if (s.charAt(j) == '#') {
                count -= 2;
            }
        }

        labels0 = new String[count];
        labels1 = new char[count];
        int k = 0;
        // Characters before any marker use code 'A'.
        char c = 'A';
        for (int l = 0; l < i; l++) {
            char c1 = s.charAt(l);
            if (c1 == '#') {
                c = s.charAt(++l);
            } else {
                // Appending the empty string turns the single char into a String.
                labels0[k] = new StringBuffer().append(c1).append("").toString();
                labels1[k] = c;
                k++;
            }
        }

    }

    /**
     * Any code other than 'B' falls back to the same color as 'A' (0xFFFFFF). 'B' maps to
     * 0xC8FFFF.
     */
    public static int colorForCode(char c) {
        switch (c) {
        case 65: // 'A'
            return 16777215;

        case 66: // 'B'
            return 13172735;
        }
        return 16777215;
    }

    public void drawTitleBar(int i, int j, int k, int l) {
        Renderer.drawRegion(217, i - 36, j + 2, 0, 24, 43, 14, 20, (byte) 0, l);
        // Shifts the number right by 8 pixels for each digit short of three, so the digits line up
        // on the right. For example, k = 7 has one digit and moves 16 pixels right.
        Renderer.drawNumber(k, 229, 0, i + 9 + (3 - Renderer.digitCount(k)) * 8, j + 9 + 4, 8, 7, 0, 3, l);
    }

    /**
     * Draws seven labelled markers in a column 24 pixels apart and places image 226 over the row
     * chosen by hpValue. A bordered box to the right holds one character card per party member, 60
     * pixels apart.
     */
    private void drawDetailPanel(int i, int j, int k) {
        clearScreen();
        drawPairButtons(i, j + 2, k);
        byte abyte0[] = {
            0, 1, 2, 3, 4, 5, 6
        };
        for (int l = 0; l < abyte0.length; l++) {
            drawSelectionMarker(i + 1, j + 12 + 24 * l, l, k);
        }

        Renderer.drawImage(226, i + 1, j + 12 + 24 * hpValue, 20, (byte) 0, k);
        drawBorderedBox(i + 37, j + 4, 139, 185, 0, k);
        for (int i1 = 0; i1 < GameEngine.partyIndices.length; i1++) {
            drawCharacterCard(i + 41, j + 7 + i1 * 60, GameEngine.heroes[GameEngine.partyIndices[i1]], k);
        }

        drawPageArrows(0, 1, false);
    }

    void drawPairButtons(int i, int j, int k) {
        // Both halves use image 224, 88 pixels apart, and the right half is drawn with transform
        // value 1.
        Renderer.drawImage(224, i, j, 20, (byte) 0, k);
        Renderer.drawImage(224, i + 88, j, 20, (byte) 1, k);
    }

    public void drawSelectionMarker(int i, int j, int k, int l) {
        Renderer.drawImage(232, i, j, 20, (byte) 0, l);
        // Label k is taken from a vertical strip of 14-pixel-high labels on sheet 233.
        Renderer.drawRegion(233, i + 8, j + 5, 0, k * 14, 27, 14, 20, (byte) 0, l);
    }

    /**
     * A card is laid out as a header at the top left, a portrait and stat bars to its right, and
     * an experience gauge 51 pixels below the top.
     */
    void drawCharacterCard(int i, int j, Hero hero1, int k) {
        drawCharacterPortrait(i + 56, j + 1, hero1, k);
        drawStatBars(hero1, i + 57, j + 23, k);
        drawCharacterHeader(i, j, hero1, k);
        drawCharacterBadges(i, j + 51, hero1, k);
    }

    private void drawCharacterHeader(int i, int j, Hero hero1, int k) {
        Renderer.drawImage(215, i, j, 20, (byte) 0, k);
        drawHeadBox(i, j, hero1.status, k);
        drawLevelIcon(i + 35, j + 12, hero1.status, k);
    }

    void drawHeadBox(int i, int j, int k, int l) {
        // While GameEngine.active is set, status 1 is drawn with the art for status 3.
        if (k == 1 && GameEngine.active) {
            k = 3;
        }
        int i1 = 0;
        byte abyte1[] = null;
        byte abyte2[];
        // Each status selects its own image and source offset for a 41 × 40 region. An
        // unrecognized status prints a message and draws nothing.
        switch (k) {
        case 0: // '\0'
            i1 = 141;
            abyte2 = (new byte[] {
                21, 34
            });
            break;

        case 1: // '\001'
            i1 = 142;
            abyte2 = (new byte[] {
                23, 34
            });
            break;

        case 2: // '\002'
            i1 = 144;
            abyte2 = (new byte[] {
                15, 23
            });
            break;

        case 3: // '\003'
            i1 = 143;
            abyte2 = (new byte[] {
                35, 33
            });
            break;

        default:
            System.out.println("\u51FA\u9519\uFF0CdrawHeadBoxV\uFF08\uFF09-------");
            return;
        }
        Renderer.drawRegion(i1, i + 5, j + 5, abyte2[0], abyte2[1], 41, 40, 20, (byte) 0, l);
    }

    void drawLevelIcon(int i, int j, int k, int l) {
        if (k == 1 && GameEngine.active) {
            k = 3;
        }
        // The status picks a 12-pixel-wide column on sheet 228, so status 3 reads from x = 36.
        Renderer.drawRegion(228, i, j, k * 12, 0, 12, 31, 20, (byte) 0, l);
    }

    private void drawCharacterPortrait(int i, int j, Hero hero, int k) {
        // Draws two framed boxes 40 pixels apart, each an outer 36 × 20 shape with a 32 × 16 fill
        // inset by 2. A label goes in the left box, and portraitId is drawn as a number in the
        // right box.
        Renderer.drawRoundRect((byte) 0, i, j, 36, 20, 4, 4, true, 20, 16774566, k);
        Renderer.drawRoundRect((byte) 0, i + 2, j + 2, 32, 16, 2, 2, true, 20, 16759416, k);
        Renderer.drawRoundRect((byte) 0, i + 40, j, 36, 20, 4, 4, true, 20, 16774566, k);
        Renderer.drawRoundRect((byte) 0, i + 2 + 40, j + 2, 32, 16, 2, 2, true, 20, 16759416, k);
        Renderer.drawRegion(217, i + 3, j + 3, 0, 38, 30, 14, 20, (byte) 0, k);
        Renderer.drawNumber(hero.portraitId, 220, 0, i + 3 + 42 + 13, j + 3 + 1 + 13, 9, 13, 0, 1, k);
    }

    void drawStatBars(Hero hero, int i, int j, int k) {
        // Draws three rows 9 pixels apart, for HP, MP and SP in that order. The separator glyph is
        // drawn on layer k + 1 so that it lands above the row backdrop.
        for (int l = 0; l < 3; l++) {
            Renderer.drawRegion(221, i, j + 9 * l, 0, 18, 74, 8, 20, (byte) 0, k);
            Renderer.drawRegion(222, i + 34, (j - 2) + 9 * l, 60, 0, 6, 7, 20, (byte) 0, k + 1);
        }

        // Fill width is cur × 72 / max across a 72-pixel bar. For example, 50 of 200 gives 18
        // pixels. HP always shows at least 1 pixel, while MP and SP show none when they are 0.
        Renderer.drawRegion(221, i + 1, j + 1, 0, 0, Math.max(1, (hero.hpCur * 72) / hero.hpMax), 6, 20, (byte) 0, k);
        Renderer.drawRegion(221, i + 1, j + 1 + 9, 0, 6, hero.mpCur == 0 ? 0 : Math.max(1, (hero.mpCur * 72) / hero.mpMax), 6, 20, (byte) 0, k);
        Renderer.drawRegion(221, i + 1, j + 1 + 9 * 2, 0, 12, hero.spCur == 0 ? 0 : Math.max(1, (hero.spCur * 72) / hero.spMax), 6, 20, (byte) 0, k);
        // Current values sit left of the separator at i + 34 and maximum values sit right of it,
        // using different alignment arguments (1 and 3).
        Renderer.drawNumber(hero.hpCur, 222, 0, i + 30, j - 2 + 7, 6, 7, -1, 1, k);
        Renderer.drawNumber(hero.hpMax, 222, 0, i + 40, j - 2 + 7, 6, 7, -1, 3, k);
        Renderer.drawNumber(hero.mpCur, 222, 0, i + 30, j - 2 + 7 + 9, 6, 7, -1, 1, k);
        Renderer.drawNumber(hero.mpMax, 222, 0, i + 40, j - 2 + 7 + 9, 6, 7, -1, 3, k);
        Renderer.drawNumber(hero.spCur, 222, 0, i + 30, j - 2 + 7 + 9 * 2, 6, 7, -1, 1, k);
        Renderer.drawNumber(hero.spMax, 222, 0, i + 40, j - 2 + 7 + 9 * 2, 6, 7, -1, 3, k);
    }

    void drawCharacterBadges(int i, int j, Hero hero, int k) {
        drawGauge(i, j, hero.expCur, hero.expMax, k);
        Renderer.drawNumber(hero.expCur, 222, 0, i + 57, j - 2 + 7, 6, 7, -1, 1, k);
        Renderer.drawRegion(222, i + 62, j - 2, 60, 0, 6, 7, 20, (byte) 0, k + 1);
        Renderer.drawNumber(hero.expMax, 222, 0, i + 67, j - 2 + 7, 6, 7, -1, 3, k);
    }

    /**
     * The gauge is two 66-pixel halves, the second drawn with transform value 1, and its fill is
     * scaled to 130 pixels of value k out of l.
     */
    public void drawGauge(int i, int j, int k, int l, int i1) {
        Renderer.drawRegion(214, i, j, 0, 6, 66, 8, 20, (byte) 0, i1);
        Renderer.drawRegion(214, i + 66, j, 0, 6, 66, 8, 20, (byte) 1, i1);
        // The left half fills up to 65 pixels. Any non-zero value too small to reach one pixel
        // still shows 1 pixel.
        Renderer.drawRegion(214, i + 1, j + 1, 0, 0, k == 0 || k * 130 >= l ? Math.min((k * 130) / l, 65) : 1, 6, 20, (byte) 0, i1);
        // The right half only fills once k passes l / 2, and it shows the part beyond 65 pixels.
        // For example, k = 30 and l = 40 give 3900 / 40 = 97, so the left half shows 65 and the
        // right half 32.
        Renderer.drawRegion(214, i + 1 + 65, j + 1, 0, 0, k <= l / 2 ? 0 : Math.min((k * 130) / l, 130) - 65, 6, 20, (byte) 1, i1);
    }

    /**
     * Shows one hero: a summary card and four stat cells on top, and below them eight boxes
     * listing skills and talents that scroll by dialogStep.
     */
    private void drawDetailScreen(int i, int j, Hero hero) {
        clearScreen();
        drawPairButtons(i, j + 2, 1);
        drawVolumeControl(i + 6, j + 2, 0, 1);
        drawBorderedBox(i + 6, j + 25, 164, 70, 0, 1);
        drawSummaryCard(i + 10, j + 28, hero, 1);
        drawStarRow(i + 62, j + 31, 1);
        drawStatValues(i + 62, j + 31, hero, 1);
        // The darker box is drawn first, and the lighter one on top is shifted up one pixel, which
        // leaves a one-pixel dark line along the bottom.
        drawRepeatedSprite(1, i, j + 96, 176, 93, 0, 6890006, 1);
        drawRepeatedSprite(1, i, j + 96 - 1, 176, 93, 0, 16774566, 1);
        byte byte0 = countItems(GameEngine.selectedHero);
        for (int k = 0; k < 8; k++) {
            // The boxes form two columns 83 pixels apart and four rows 23 pixels apart.
            // drawItemIcons places its names on the same grid.
            drawFramedBox(i + 3 + (k % 2) * 83, j + 96 + (k / 2) * 23, 80, 22, 1);
        }

        drawItemIcons(hero, i + 3 + 40, j + 96 + 11, byte0, 1);
        // The scroll bar gets itemCountTier + 1 positions, and dialogStep is the current position.
        drawScrollBar((i + 176) - 9, j + 96, dialogStep, itemCountTier(GameEngine.selectedHero) + 1, 6, 91, 1);
        // The left and right arrows only appear when the party has more than one member.
        if (GameEngine.partyIndices.length > 1) {
            drawArrowButton(i + 2, j + 57, 3, 1);
            drawArrowButton((i + 176) - 18, j + 57, 1, 1);
        }
        drawPageArrows(-1, 1, false);
    }

    void drawSummaryCard(int i, int j, Hero hero, int k) {
        drawCharacterHeader(i, j, hero, k);
        drawStatBars(hero, i + 68, j + 35, k);
        Renderer.drawRegion(217, i, j + 50, 0, 38, 30, 14, 20, (byte) 0, k);
        Renderer.drawNumber(hero.portraitId, 220, 0, i + 40, j + 50 + 14, 9, 13, 0, 1, k);
    }

    private void drawStarRow(int i, int j, int k) {
        // Draws four cells 26 pixels apart, each a frame with icon l taken from an 11-pixel-wide
        // column of sheet 237.
        for (int l = 0; l < 4; l++) {
            Renderer.drawImage(238, i + 26 * l, j, 20, (byte) 0, k);
            Renderer.drawRegion(237, i + 3 + 26 * l, j + 4, 11 * l, 0, 11, 11, 20, (byte) 0, k);
        }

    }

    private void drawStatValues(int i, int j, Hero hero, int k) {
        // Values are capped at 999 and centered on the same 26-pixel spacing as the stat cells.
        Renderer.drawNumber(Math.min(hero.statA, 999), 229, 0, i + 17 + 0, j + 23, 8, 7, -1, 1, k);
        Renderer.drawNumber(Math.min(hero.statB, 999), 229, 0, i + 17 + 26, j + 23, 8, 7, -1, 1, k);
        Renderer.drawNumber(Math.min(hero.statC, 999), 229, 0, i + 17 + 52, j + 23, 8, 7, -1, 1, k);
        Renderer.drawNumber(Math.min(hero.statD, 999), 229, 0, i + 17 + 78, j + 23, 8, 7, -1, 1, k);
    }

    public void drawFramedBox(int i, int j, int k, int l, int i1) {
        drawBorderFrames(i, j, k, l, i1);
        // Places a 20 × 19 icon 22 pixels in from the box's right edge.
        Renderer.drawRegion(213, i + k - 22, j + 2, 0, 0, 20, 19, 20, (byte) 0, i1);
    }

    private void drawBorderFrames(int i, int j, int k, int l, int i1) {
        // Each layer is inset by 1 pixel but shrinks by only 1, so all layers share the same right
        // and bottom edges. The outline therefore shows along the top and left.
        drawRepeatedSprite(1, i, j, k, l, 0, 9784111, i1);
        drawRepeatedSprite(1, i + 1, j + 1, k - 1, l - 1, 0, 11692607, i1);
        drawRepeatedSprite(1, i + 2, j + 2, k - 2, l - 2, 0, 16762219, i1);
    }

    /**
     * Returns at once when the count k is 0. Skills are listed starting at dialogStep × 2, two per
     * row. Talents whose first slot is not -1 follow, and the talent loop stops once eight slots
     * are filled.
     */
    public void drawItemIcons(Hero hero, int i, int j, int k, int l) {
        if (k == 0) {
            return;
        }
        byte byte0 = 0;
        for (int i1 = dialogStep * 2; hero.skillIds != null && i1 < hero.skillIds.length; i1++) {
            Renderer.drawString((byte) 4, GameEngine.skills[hero.skillIds[i1]].name, i + (byte0 % 2) * 83, j + (byte0 / 2) * 23, 33, 9784111, l);
            byte0++;
        }

        for (int j1 = 0; j1 < hero.talentSlots.length; j1++) {
            if (byte0 > 7) {
                return;
            }
            if (hero.talentSlots[j1][0] != -1) {
                Renderer.drawString((byte) 4, GameEngine.talents[hero.talentSlots[j1][0]].name, i + (byte0 % 2) * 83, j + (byte0 / 2) * 23, 33, 9784111, l);
                byte0++;
            }
        }

    }

    /**
     * byte0 is a position in partyIndices, not a hero index. The result counts all skills plus
     * every talent slot whose first entry is not -1.
     */
    byte countItems(byte byte0) {
        Hero hero = GameEngine.heroes[GameEngine.partyIndices[byte0]];
        byte byte1 = (byte)(hero.skillIds == null ? 0 : hero.skillIds.length);
        for (int i = 0; i < hero.talentSlots.length; i++) {
            if (hero.talentSlots[i][0] != -1) {
                byte1++;
            }
        }

        return byte1;
    }

    /**
     * Gives 0 for up to 8 entries, 1 for 9–10 and 2 above that. Each tier adds one scroll
     * position, and each position moves the list down one row of two. For example, 10 entries give
     * tier 1, and dialogStep 1 then starts at skill 2.
     */
    byte itemCountTier(byte byte0) {
        byte byte1 = countItems(byte0);
        if (byte1 <= 8) {
            return 0;
        }
        if (byte1 <= 10) {
            return 1;
        }
        return 2;
    }

    public void drawSlots(int i, int j, int k, int l, int i1, int j1, int k1) {
        // The starting offset is -(tab count × width), so the row of tabs ends at i. For example,
        // four tabs of width 39 start at i - 156, i - 117, i - 78 and i - 39.
        int l1 = 0 - j1 * i1;
        for (int i2 = 0; i2 < j1; i2++) {
            // Only widths 39 and 41 draw anything. Each width uses its own sheet and label width
            // (25 or 36 pixels), and the tab at index bookMode gets a highlight fill.
            if (i1 == 39) {
                drawRepeatedSprite(1, i + l1 + i1 * i2, j, i1 - 3, 18, 0, 16774566, k1);
                if (bookMode == i2) {
                    drawRepeatedSprite(1, i + l1 + i1 * i2 + 2, j + 2, i1 - 7, 16, 0, 10766395, k1);
                }
                Renderer.drawRegion(210, i + l1 + i1 * i2 + 6, j + 3, k + i2 * 25, l, 25, 14, 20, (byte) 0, k1);
            }
            if (i1 == 41) {
                drawRepeatedSprite(1, i + l1 + i1 * i2, j, i1 - 1, 17, 0, 16774566, k1);
                if (bookMode == i2) {
                    drawRepeatedSprite(1, i + l1 + i1 * i2 + 1, j + 1, i1 - 3, 16, 0, 10766395, k1);
                }
                Renderer.drawRegion(235, i + l1 + i1 * i2 + 2, j + 2, k + i2 * 36, l, 36, 13, 20, (byte) 0, k1);
            }
        }

    }

    /**
     * k picks the list content: 0 uses this class's own list and 1 uses gameData.camera.
     */
    void drawPartyScreen(int i, int j, int k, int l) {
        clearScreen();
        drawPairButtons(i, j + 2, l);
        drawVolumeControl(i + 6, j + 2, 1, l);
        drawFooterPanels(i, j + 35, l);
        drawTabPanel(i + 2, j + 37, k, l);
        drawGoldBar(i + 88 - 36, j + 208 - 18, l);
        drawPageArrows(0, 1, false);
    }

    void drawFooterPanels(int i, int j, int k) {
        drawRepeatedSprite(1, i, j, 176, 103, 0, 16774566, k);
        // The tab row sits 18 pixels above the panel and ends at its right edge, with columnCount
        // tabs.
        drawSlots(i + 176, j - 18, 0, 0, 39, columnCount, k);
        drawFramePanel(i, j + 142 - 35, 176, 47, k);
    }

    void drawFramePanel(int i, int j, int k, int l, int i1) {
        int j1 = l / 21;
        // A shadow one pixel lower is drawn first. The layers after it are inset by 1, 2 and 3
        // pixels and shrink by twice the inset, so they stay centered.
        drawRepeatedSprite(1, i, j + 1, k, l, 0, 131329, i1);
        drawRepeatedSprite(1, i, j, k, l, 0, 4655912, i1);
        Renderer.drawRect((byte) 1, i + 1, j + 1, k - 2, l - 2, true, 20, 7942708, i1);
        drawRepeatedSprite(1, i + 2, j + 2, k - 4, l - 4, 0, 14858624, i1);
        drawRepeatedSprite(1, i + 3, j + 3, k - 6, l - 6, 0, 10766395, i1);
    }

    void drawTabPanel(int i, int j, int k, int l) {
        // Uses a content width of 164 pixels.
        int i1 = 82 * 2;
        drawTopBar(i, j, i1, l);
        drawListRows(i, j + 25, 3, i1, k, l);
        if (k == 0) {
            drawEntry(i + 7, j + 182, l);
        } else if (k == 1) {
            gameData.camera.drawEntryPanel(i + 7, j + 182, l);
        }
    }

    void drawTopBar(int i, int j, int k, int l) {
        drawHeaderStrip(i, j, k, l);
        // Three labels from sheet 217 are centered, at 12 pixels left of each anchor, at 1/6, 5/8
        // and 7/8 of the width. For a width of 164 the anchors are 27, 102 and 143.
        Renderer.drawRegion(217, (i + k / 6) - 12, j + 6, 46, 0, 25, 14, 20, (byte) 0, l);
        Renderer.drawRegion(217, (i + (k * 5) / 8) - 12, j + 6, 46, 14, 25, 14, 20, (byte) 0, l);
        Renderer.drawRegion(217, (i + (k * 7) / 8) - 12, j + 6, 46, 28, 25, 14, 20, (byte) 0, l);
    }

    void drawHeaderStrip(int i, int j, int k, int l) {
        drawBorderFrames(i, j, k, 24, l);
        // End caps are 17 × 22 pixels, and the right cap uses transform value 1. Each cap has a
        // 34-pixel underline beside it, 20 pixels below the top.
        Renderer.drawRegion(213, i + 2, j + 2, 0, 41, 17, 22, 20, (byte) 0, l);
        Renderer.drawRect((byte) 1, i + 2 + 17, j + 2 + 20, 34, 2, true, 20, 12811849, l);
        Renderer.drawRect((byte) 1, ((i + 2) + k) - 17 - 34, j + 2 + 20, 34, 2, true, 20, 12811849, l);
        Renderer.drawRegion(213, i + 2 + k - 17, j + 2, 0, 41, 17, 22, 20, (byte) 1, l);
    }

    /**
     * Draws k strips 25 pixels apart. The strip at rowIndex is highlighted only when cellCount is
     * non-zero. A scroll bar 2 pixels to the right tracks selectedIndex among cellCount and is k ×
     * 25 - 1 pixels tall.
     */
    void drawListRows(int i, int j, int k, int l, int i1, int j1) {
        for (int k1 = 0; k1 < k; k1++) {
            drawHeaderStrip(i, j + 25 * k1, l, j1);
        }

        if (cellCount != 0) {
            drawButtonFrame(i, j + rowIndex * 25, l, 24, j1);
        }
        drawScrollBar(i + l + 2, j, selectedIndex, cellCount, 6, k * 25 - 1, j1);
        // The content comes from drawItemList here when i1 is 0, or from gameData.camera when i1
        // is 1. Any other value draws no rows.
        if (i1 == 0) {
            drawItemList(i, j + 2, l, 25, j1);
        } else if (i1 == 1) {
            gameData.camera.drawItemList(i, j + 2, l, 25, j1);
        }
    }

    public void drawButtonFrame(int i, int j, int k, int l, int i1) {
        drawRepeatedSprite(1, i, j, k, l, 0, 16777215, i1);
        drawRepeatedSprite(1, i + 1, j + 1, k - 2, l - 2, 0, 6011604, i1);
        // The top band of 6 pixels gets a separate fill, with a 3-pixel line starting 3 pixels
        // below its top edge.
        drawRepeatedSprite(1, i + 1, j + 1, k - 2, 6, 0, 40118, i1);
        Renderer.drawRect((byte) 1, i + 1, j + 1 + 3, k - 2, 3, true, 20, 502748, i1);
        // Two 9 × 9 corner pieces come from sheet 213. One sits at the bottom left with transform
        // value 2, the other at the top right with transform value 1.
        Renderer.drawRegion(213, i + 2, (j + l) - 2, 0, 63, 9, 9, 36, (byte) 2, i1);
        Renderer.drawRegion(213, ((i + k) - 2) - 9, j + 2, 0, 63, 9, 9, 20, (byte) 1, i1);
    }
}
