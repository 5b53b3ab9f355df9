/*
 * Loads a layered tile map from a binary resource into static arrays and draws it through a
 * wrap-around off-screen image that is updated only where new tiles scroll into view. On each
 * paint, the visible window of that image is copied to the screen. Objects, flagged layer-1 tiles,
 * border bars and a cursor are then queued through RenderUtil with depth values. The expected
 * order is loadConfig, then setup, then repeated scrollTo and paint calls. scrollTo eases the view
 * toward a target, clamps it to the map and can complete a stored script command on arrival. Map,
 * scroll and hint state are static, so every instance shares one map.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Walk queries (canStandAt, isPassable, findObjectAt) read the same tile and object tables that
 * drawing uses.
 */
public final class MapView {

    static int screenW, screenHeight;

    static byte tileWidth, tileHeight;

    /**
     * Map size in tiles as {columns, rows}; parseMap overwrites it for each layer, so the last
     * layer's size is the one that counts.
     */
    static int[] mapSize = new int[2];

    static int scrollX, scrollY;

    static GameEngine gameScreen;

    public static final short ANCHOR_TOP_LEFT = 0x14;

    public static final short ITEM_OFFSET = 0x1e;

    public static final short MARKER_OFFSET = 0x1f;

    public static final short LAYER_TOP = 2000;

    public static final short LAYER_FRONT = 5000;

    public static final short LAYER_EFFECT = 9000;

    public static final short TILE_SPACING = 10;

    public static final short ANCHOR = 0x14;

    public static final short DELTA_MAX = 350;

    public static final short ICON_OFFSET = 40;

    public static final short LAYER_MIDDLE = 3000;

    /**
     * Compared with selectedType to decide whether the cursor shows, and used as an index into
     * BattleScreen.backgroundImages.
     */
    byte mapType;

    String mapName;

    String mapData;

    String layoutData;

    static int musicId;

    short[] enemyIds;

    String[] enemyNames;

    byte mapLevel;

    short mapIndex;

    /**
     * One column-major byte array per layer; in each byte the low 6 bits index that layer's name
     * and attribute tables and bits 6 to 7 hold the rotation.
     */
    static byte[][] tileLayers;

    /**
     * Per-layer attribute words, parallel to tileNames; isPassable tests flag 15 and getTileState
     * tests flag 14.
     */
    static short[][] tileAttrs;

    static String[][] tileNames;

    static int layerCount;

    static boolean mapHidden;

    static int cursorX, cursorY;

    /**
     * -1 means no selection, so drawCursor draws nothing.
     */
    static int selectedType = -1;

    public static boolean fullRedraw = false;

    public static byte drawMode;

    public static final byte LAYER_BACK = 0;

    public static final byte LAYER_ITEM = 1;

    public static final byte LAYER_OVERLAY = 2;

    public static final byte LAYER_SPECIAL = 3;

    public static final byte DIR_NONE = 0;

    public static final byte DIR_UP = 1;

    public static final byte DIR_DOWN = 2;

    public static final byte DIR_LEFT = 3;

    public static final byte DIR_RIGHT = 4;

    public static final byte STATE_IDLE = 5;

    public static final byte STATE_ACTIVE = 6;

    /**
     * Rows read as {id, spriteId, offsetX, offsetY, hitWidth, hitHeight, depthKind}; starts empty,
     * so findObjectIndex returns -1 until rows are assigned.
     */
    short[][] objectTypes = {};

    /**
     * Rows read as {typeId, x, y, flip}, with x and y marking the bottom-left corner.
     */
    static short[][] objects;

    /**
     * Rows read as {unused slot, x, y, markerType}; drawMarkers only reads columns 1 to 3.
     */
    short[][] markers;

    static boolean showLeftHint = false;

    static short[] leftHintPos = null;

    static byte leftHintType;

    static boolean showRightHint = false;

    static short[] rightHintPos = null;

    static byte rightHintType;

    public static byte scrollSpeed = 10;

    /**
     * The screen point where a scroll target ends up; setup places centerY 20 px below the middle
     * of the screen.
     */
    int centerX, centerY;

    /**
     * Must be set for scrollTo to fire the stored callback when the target is reached; scrollTo
     * clears it first.
     */
    static boolean hasPendingAction;

    ScriptInterpreter callback;

    short callbackId;

    Image buffer;

    int bufferWidth, bufferHeight;

    boolean firstDraw;

    /**
     * Inclusive tile range held in buffer: left column, top row, right column, bottom row.
     */
    int cachedCol, cachedRow, cachedRight, cachedBottom;

    /**
     * Screen size goes into static fields, so a new view resizes every user of MapView.
     */
    public MapView(GameEngine screen, final int width, final int height) {
        screenW = width;
        screenHeight = height;
        MapView.setOffset(0, 0);
        gameScreen = screen;
    }

    public void clearMapData() {
        tileLayers = null;
        tileAttrs = null;
        tileNames = null;
        // Only a hint to the VM; the old arrays are freed once nothing else refers to them.
        System.gc();
    }

    /**
     * Each arg is a handle resolved through ScriptInterpreter. In arg 7, the literal text "null"
     * means no enemy names; any other text is split on commas.
     */
    public void loadConfig(short[] args) {
        mapType = (byte)ScriptInterpreter.intOf(args[0]);
        mapName = ScriptInterpreter.stringOf(args[1]);
        mapData = ScriptInterpreter.stringOf(args[2]);
        layoutData = ScriptInterpreter.stringOf(args[3]);
        mapIndex = (short)ScriptInterpreter.intOf(args[4]);
        mapLevel = (byte)ScriptInterpreter.intOf(args[5]);
        enemyIds = ScriptInterpreter.shortArrayOf(args[6]);
        if(ScriptInterpreter.stringOf(args[7]).equals("null")) enemyNames = null;
        else enemyNames = ScriptInterpreter.splitTokens(ScriptInterpreter.stringOf(args[7]), ",");
    }

    /**
     * createBuffer runs before parsing and sets 16x16 tiles to size the buffer; parseMap then sets
     * the tile sizes from the file.
     */
    public void setup() {
        clearMapData();
        createBuffer();
        objects = null;
        centerX = screenW / 2;
        centerY = screenHeight / 2 + 0x14;
        loadMapLayers();
        loadObjects();
        onResize();
    }

    void loadObjects() {
        objects = null;
        objects = gameScreen.parseShortGrid(layoutData);
    }

    void loadMapLayers() {
        parseMap(mapData);
        for(int i = 0; i < layerCount; i++) {
            RenderUtil.loadImageGroup(tileNames[i], i + 1);
        }
    }

    /**
     * Format: an unsigned layer count, then for each layer the width and height in tiles
     * (unsigned), the tile width and height, width*height tile bytes, a short name count, and
     * then, for each name, a length byte, the name bytes and a short attribute. Name lengths are
     * signed bytes, so a name must be under 128 bytes. An IOException prints a message and leaves
     * the arrays partly filled.
     */
    public void parseMap(final String mapName) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(RenderUtil.loadMapData(mapName)));
        try {
            layerCount = toUnsigned(stream.readByte());
            tileLayers = new byte[layerCount][];
            tileAttrs = new short[layerCount][];
            tileNames = new String[layerCount][];
            for(int i = 0; i < layerCount; i++) {
                mapSize[0] = toUnsigned(stream.readByte());
                mapSize[1] = toUnsigned(stream.readByte());
                tileWidth = stream.readByte();
                tileHeight = stream.readByte();
                int tileCount = mapSize[0] * mapSize[1];
                tileLayers[i] = new byte[tileCount];
                stream.read(tileLayers[i]);
                short nameCount = stream.readShort();
                tileNames[i] = new String[nameCount];
                tileAttrs[i] = new short[nameCount];
                for(int nameIndex = 0; nameIndex < nameCount; nameIndex++) {
                    byte[] nameBytes = new byte[stream.readByte()];
                    stream.read(nameBytes);
                    tileNames[i][nameIndex] = new String(nameBytes);
                    tileAttrs[i][nameIndex] = stream.readShort();
                }
            }
            stream.close();
        }
        catch(IOException ex) {
            System.out.println("************* Read Map Error !!! ******************");
        }
    }

    /**
     * When fullRedraw is set, drawByMode takes the place of all map drawing, but the darkening and
     * hint overlays still run afterwards.
     */
    public void paint(final Graphics g) {
        if(tileLayers != null) {
            if(MapView.fullRedraw) {
                drawByMode(g);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenHeight);
                drawScrolledMap(g, MapView.scrollX, MapView.scrollY);
                drawTileLayer(g);
                drawBorders();
                drawCursor();
            }
            if(mapHidden) GameEngine.fillScreen(0, 20);
            if(showLeftHint) drawLeftHint(20);
            if(showRightHint) drawRightHint(20);
        }
    }

    private void drawCursor() {
        if(MapView.selectedType == -1) return;
        if(mapType != MapView.selectedType) return;
        // The frame index cycles 0, 1, 2, each held for two ticks, so the source x steps through
        // 0, 17 and 34 across 17x32 frames. The depth is cursorY+31.
        RenderUtil.addImageClipped(158, cursorX + 1, cursorY, FrameClock.frameCounter % 6 / 2 * 17, 0, 17, 32, RenderUtil.ANCHOR_BOTTOM_LEFT, RenderUtil.FLIP_NONE, cursorY + 31);
    }

    void drawByMode(final Graphics g) {
        // Modes other than 0, 1 and 2 draw nothing.
        switch(MapView.drawMode) {
            case 0: {
                gameScreen.drawItemInfo(g, MapView.scrollX, MapView.scrollY, 2000);
                break;
            }
            case 1: {
                gameScreen.drawDetail(g, MapView.scrollX, MapView.scrollY, 2000);
                break;
            }
            case 2: {
                GameEngine.fillScreen(0, 2000);
                RenderUtil.addImage(64, MapView.scrollX, MapView.scrollY, ANCHOR_TOP_LEFT, RenderUtil.FLIP_NONE, 2000);
                break;
            }
        }
    }

    public void clearScreen(final Graphics g) {
        g.setColor(0);
        // The fill is a fixed 240x320 at the scroll offset, whatever screenW and screenHeight are.
        g.fillRect(MapView.scrollX, MapView.scrollY, 240, 320);
    }

    /**
     * Black bars at depth 1111 cover the area outside a map that is smaller than the screen.
     * Example: screenW 240 and 10 columns of 16 px give mapW 160 and marginX 40, so bars are drawn
     * at scrollX and scrollX+200.
     */
    public void drawBorders() {
        drawObjects();
        int mapW = mapSize[0] * tileWidth;
        int mapH = mapSize[1] * tileHeight;
        int marginX = (MapView.screenW - mapW) / 2;
        int marginY = (MapView.screenHeight - mapH) / 2;
        if(marginX > 0) {
            RenderUtil.addFillRect(RenderUtil.COMMAND_RECT, MapView.scrollX, MapView.scrollY, marginX, MapView.screenHeight, true, ANCHOR_TOP_LEFT, 0, 1111);
            RenderUtil.addFillRect(RenderUtil.COMMAND_RECT, MapView.scrollX + mapW + marginX, MapView.scrollY, marginX, MapView.screenHeight, true, ANCHOR_TOP_LEFT, 0, 1111);
        }
        if(marginY > 0) {
            RenderUtil.addFillRect(RenderUtil.COMMAND_RECT, MapView.scrollX, MapView.scrollY, MapView.screenW, marginY, true, ANCHOR_TOP_LEFT, 0, 1111);
            RenderUtil.addFillRect(RenderUtil.COMMAND_RECT, MapView.scrollX, MapView.scrollY + mapH + marginY, MapView.screenW, marginY, true, ANCHOR_TOP_LEFT, 0, 1111);
        }
    }

    public void drawObjects() {
        if(MapView.mapHidden) return;
        if(MapView.objects == null) return;
        for(int i = 0; i < MapView.objects.length; i++) {
            short objId = MapView.objects[i][0];
            short objX = MapView.objects[i][1];
            short objY = MapView.objects[i][2];
            byte objFlip = (byte)MapView.objects[i][3];
            int idx = findObjectIndex(objId);
            if(idx != -1) {
                short offX = objectTypes[idx][2];
                short offY = objectTypes[idx][3];
                short spriteId = objectTypes[idx][1];
                short kind = objectTypes[idx][6];
                // Depth by kind: -2 gives 21, -1 gives 22, 0 gives y+30, 1 gives 2000, 2 gives
                // y+78; any other kind keeps plain y.
                short layer = objY;
                switch(kind) {
                    case -2: {
                        layer = 21;
                        break;
                    }
                    case -1: {
                        layer = 22;
                        break;
                    }
                    case 0: {
                        layer = (short)(objY + 30);
                        break;
                    }
                    case 1: {
                        layer = (short)2000;
                        break;
                    }
                    case 2: {
                        layer = (short)(objY + 30 + 48);
                        break;
                    }
                }
                // This switch is on the type's row position, not its id. Row 5 draws a mirrored
                // second copy 40 px to the right, and rows 8 and 10 always draw flipped
                // horizontally.
                switch(idx) {
                    case 5: {
                        RenderUtil.addImage(spriteId, objX + offX, objY + offY, RenderUtil.ANCHOR_BOTTOM_LEFT, objFlip, layer);
                        RenderUtil.addImage(spriteId, objX + offX + 40, objY + offY, RenderUtil.ANCHOR_BOTTOM_LEFT, RenderUtil.FLIP_HORIZONTAL, layer);
                        break;
                    }
                    case 8:
                    case 10: {
                        RenderUtil.addImage(spriteId, objX + offX, objY + offY, RenderUtil.ANCHOR_BOTTOM_LEFT, RenderUtil.FLIP_HORIZONTAL, layer);
                        break;
                    }
                    default: {
                        RenderUtil.addImage(spriteId, objX + offX, objY + offY, RenderUtil.ANCHOR_BOTTOM_LEFT, objFlip, layer);
                        break;
                    }
                }
            }
        }
    }

    void drawMarkers() {
        if(markers == null) return;
        for(int i = 0; i < markers.length; i++) {
            short markerX = markers[i][1];
            short markerY = markers[i][2];
            short markerType = markers[i][3];
            // Three frames, advancing one per tick.
            int frame = FrameClock.frameCounter % 3;
            switch(markerType) {
                case 0:
                case 2: {
                    // Type 2 is type 0 flipped vertically; only type 0 is depth-sorted (y+22), and
                    // type 2 sits at a fixed depth of 30.
                    RenderUtil.addImageClipped(157, markerX, markerY, frame * 17, 0, 17, 16, RenderUtil.ANCHOR_BOTTOM_LEFT, (markerType == 0) ? RenderUtil.FLIP_NONE : RenderUtil.FLIP_VERTICAL, (markerType == 0) ? (markerY + 30 - 8) : 30);
                    break;
                }
                case 1:
                case 3: {
                    // Types 1 and 3 share a 16x17 strip; type 1 is the horizontally flipped copy.
                    RenderUtil.addImageClipped(156, markerX, markerY, frame * 16, 0, 16, 17, RenderUtil.ANCHOR_BOTTOM_LEFT, (markerType == 3) ? RenderUtil.FLIP_NONE : RenderUtil.FLIP_HORIZONTAL, 30);
                    break;
                }
            }
        }
    }

    void onResize() {
    }

    public void drawLeftHint(final int layer) {
        if(leftHintPos == null) return;
        // Type 0 alternates between two 16 px frames every two ticks, drawn 34 px left of and 34
        // px below the hint position. Any other type cycles through four frames of image 152, one
        // per tick.
        if(leftHintType == 0) {
            byte[][] hintFrames = {{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}};
            byte[][] hintRegions = {{0, 0, 16, 16}, {16, 0, 16, 16}};
            int x = MapView.leftHintPos[0] - 34;
            int y = MapView.leftHintPos[1] + 34;
            RenderUtil.drawFrame((short)150, hintFrames, hintRegions, x, y, FrameClock.frameCounter % 4 / 2, false, layer);
        } else {
            byte[][] hintRegions = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}};
            int frame = FrameClock.frameCounter % 4;
            byte[][] hintOffsets = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
            RenderUtil.addImageBytes(152, MapView.leftHintPos[0] - hintOffsets[frame][0], MapView.leftHintPos[1] - hintOffsets[frame][1], hintRegions[frame], RenderUtil.ANCHOR_BOTTOM_LEFT, RenderUtil.FLIP_NONE, layer);
        }
    }

    public void drawRightHint(final int layer) {
        if(rightHintPos == null) return;
        // Type 0 alternates two frames of image 149 every two ticks, offset by -44 in x and +29 in
        // y. Any other type steps through four frames of image 151, each held for two ticks.
        if(rightHintType == 0) {
            byte[][] hintFrames = {{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}};
            byte[][] hintRegions = {{0, 0, 16, 16}, {16, 0, 16, 16}};
            int x = MapView.rightHintPos[0] - 44;
            int y = MapView.rightHintPos[1] + 29;
            RenderUtil.drawFrame((short)149, hintFrames, hintRegions, x, y, FrameClock.frameCounter % 4 / 2, false, layer);
        } else {
            byte[] frameSequence = {0, 1, 2, 3};
            byte frame = frameSequence[FrameClock.frameCounter % 8 / 2];
            byte[][] hintOffsets = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
            RenderUtil.drawFrame((short)151, new byte[][] {{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 0, 0}, {3, 0, 0, 0, 0}}, new byte[][] {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}}, MapView.rightHintPos[0] - hintOffsets[frame][0], MapView.rightHintPos[1] - hintOffsets[frame][1], frame, false, layer);
        }
    }

    public static void setOffset(final int x, final int y) {
        MapView.scrollX = x;
        MapView.scrollY = y;
    }

    /**
     * Returns the scroll x that puts x at centerX, clamped to 0 through mapW-screenW. Example:
     * screenW 240, centerX 120, mapW 480: x=100 gives 0 and x=500 gives 240. A map narrower than
     * the screen gives a negative centering offset, such as (160-240)/2 = -40.
     */
    public int clampX(final int x) {
        short s = (short)Math.max((short)(x - centerX), 0);
        int mapW = mapSize[0] * tileWidth;
        short s1;
        if(mapW >= screenW) {
            s1 = (short)Math.min(s, mapSize[0] * tileWidth - screenW);
        } else {
            s1 = (short)((mapW - screenW) / 2);
        }
        return s1;
    }

    /**
     * Same rule as clampX for the vertical axis, using centerY.
     */
    public int clampY(final int y) {
        short s = (short)Math.max((short)(y - centerY), 0);
        int mapH = mapSize[1] * tileHeight;
        short s1;
        if(mapH >= screenHeight) {
            s1 = (short)Math.min(s, mapSize[1] * tileHeight - screenHeight);
        } else {
            s1 = (short)((mapH - screenHeight) / 2);
        }
        return s1;
    }

    /**
     * Each call moves scroll by up to scrollSpeed per axis, then snaps when within range. Example:
     * speed 10, centerX 120, scrollX 0, targetX 300: the gap of 180 shrinks by 10 per call until
     * it is 10 or less, then scrollX jumps to 180. The result is then clamped the same way as
     * clampX and clampY.
     */
    public void scrollTo(final int targetX, final int targetY) {
        if(Math.abs(targetX - MapView.scrollX - centerX) > scrollSpeed) {
            if(targetX - MapView.scrollX - centerX >= scrollSpeed) {
                MapView.scrollX += scrollSpeed;
            } else {
                MapView.scrollX -= scrollSpeed;
            }
        } else {
            MapView.scrollX = (short)(targetX - centerX);
        }
        MapView.scrollX = (short)Math.max(MapView.scrollX, 0);
        int mapW = mapSize[0] * tileWidth;
        if(mapW >= screenW) {
            MapView.scrollX = (short)Math.min(MapView.scrollX, mapW - screenW);
        } else {
            MapView.scrollX = (mapW - screenW) / 2;
        }
        if(Math.abs(targetY - MapView.scrollY - centerY) > scrollSpeed) {
            if(targetY - MapView.scrollY - centerY >= scrollSpeed) {
                MapView.scrollY += scrollSpeed;
            } else {
                MapView.scrollY -= scrollSpeed;
            }
        } else {
            MapView.scrollY = (short)(targetY - centerY);
        }
        MapView.scrollY = (short)Math.max(MapView.scrollY, 0);
        int mapH = mapSize[1] * tileHeight;
        if(mapH >= screenHeight) {
            MapView.scrollY = (short)Math.min(MapView.scrollY, mapH - screenHeight);
        } else {
            MapView.scrollY = (mapH - screenHeight) / 2;
        }
        // The flag is cleared before the callback runs, so a callback that starts a new scroll and
        // sets the flag again keeps it.
        if(MapView.hasPendingAction && isAtTarget(targetX, targetY)) {
            MapView.hasPendingAction = false;
            fireCallback();
        }
    }

    /**
     * Repeats the clamping in scrollTo. The vertical test uses > where scrollTo uses >=, but when
     * mapH equals screenHeight both branches give 0, so the results agree.
     */
    public boolean isAtTarget(final int targetX, final int targetY) {
        short s = (short)Math.max((short)(targetX - centerX), 0);
        int mapW = mapSize[0] * tileWidth;
        int clampedX;
        if(mapW >= screenW) {
            clampedX = (short)Math.min(s, mapW - screenW);
        } else {
            clampedX = (short)(mapW - screenW) / 2;
        }
        short s1 = (short)Math.max((short)(targetY - centerY), 0);
        int mapH = mapSize[1] * tileHeight;
        int clampedY;
        if(mapH > screenHeight) {
            clampedY = (short)Math.min(s1, mapSize[1] * tileHeight - screenHeight);
        } else {
            clampedY = (mapH - screenHeight) / 2;
        }
        return MapView.scrollX == clampedX && MapView.scrollY == clampedY;
    }

    public void setCallback(final ScriptInterpreter script, final short cmdIndex) {
        callback = script;
        callbackId = cmdIndex;
    }

    /**
     * Delivers the stored command id once, then drops the script so later calls do nothing.
     */
    public void fireCallback() {
        if(callback != null) {
            callback.completeCommand(callbackId);
            callback = null;
        }
    }

    public boolean canStandAt(final int x, final int y) {
        // Points outside the map rectangle are blocked. With no layers at all the loop is skipped
        // and the method returns true.
        if(x < 0 || x > mapSize[0] * tileHeight - tileHeight || y < tileHeight - 1 || y > mapSize[1] * tileHeight) return false;
        // The topmost layer that has a tile here decides
        for(int layer = layerCount - 1; layer >= 0; layer--) {
            if(getTile(x, y, layer) != -1) return isPassable(x, y, layer);
            // An empty bottom layer means no ground, so the point is blocked.
            if(layer == 0) return false;
        }
        return true;
    }

    public boolean isPassable(final int x, final int y, final int layer) {
        if(getTile(x, y, layer) == -1) return false;
        // Looks up the tile's attribute in its own layer's table.
        return RenderUtil.hasFlag(tileAttrs[layer][getTileIndex(getTile(x, y, layer))], (byte)15);
    }

    public int getTileState(final int val) {
        if(val == -1) return 0;
        // Always reads layer 1's attribute table; an empty tile (-1) counts as state 0.
        return RenderUtil.hasFlag(tileAttrs[1][getTileIndex(val)], (byte)14) ? 1 : 0;
    }

    // Tiles are stored column by column
    public static byte getTile(final int x, final int y, final int layer) {
        // Example: 16 px tiles and 20 rows: x=40, y=70 gives column 2 and row 4, so the index is
        // 2*20+4 = 44. A stored byte of 0xFF reads as -1, the same value as out of range.
        int index = x / tileWidth * mapSize[1] + y / tileHeight;
        if(index < 0 || index >= tileLayers[layer].length) return -1;
        return tileLayers[layer][index];
    }

    public static int getTileRotation(final int value) {
        return value >> 6 & 0x3;
    }

    public static int getTileVisible(final int value) {
        // Shifting left by 1 and then right by 7 isolates bit 6; for example 0x40 gives 1.
        return value << 1 >> 7 & 0x1;
    }

    public static int getTileIndex(final int value) {
        return value & 0x3F;
    }

    static int toUnsigned(final byte b) {
        int i = b;
        // Example: byte -1 becomes 255, so map sizes up to 255 tiles read correctly.
        if(b < 0) i += 256;
        return i;
    }

    public void loadBattleBackground() {
        // Only the values 0, 2 and 4 request an image, using that same id; other values request
        // nothing.
        switch(BattleScreen.backgroundImages[mapType]) {
            case 0: {
                RenderUtil.getImage(0);
                break;
            }
            case 2: {
                RenderUtil.getImage(2);
                break;
            }
            case 4: {
                RenderUtil.getImage(4);
                break;
            }
        }
    }

    public static void drawAnimatedStrip(final int imageId, final int y, final int speed, final int layer) {
        int width = RenderUtil.getImage(imageId).getWidth();
        int height = RenderUtil.getImage(imageId).getHeight();
        int count = MapView.screenW / width + 2;
        int startX;
        // The strip starts at scrollX*speed/100, so speed is a percentage of the map's scroll
        // rate. It then steps forward whole image widths until it lies within one width of
        // scrollX. Example: scrollX 200, speed 50, width 64: the start goes 100, then 164. With
        // 240/64+2 = 5 copies the strip covers 164 to 484.
        for(startX = MapView.scrollX * speed * 10 / 1000; MapView.scrollX - startX >= width; startX += width) {}
        for(int i = 0; i < count; i++) {
            RenderUtil.addImageClipped(imageId, startX + i * width, y, 0, 0, width, height, ANCHOR_TOP_LEFT, RenderUtil.FLIP_NONE, layer);
        }
    }

    /**
     * Linear search on column 0; the first match wins and -1 means no such type.
     */
    int findObjectIndex(final int objId) {
        for(int i = 0; i < objectTypes.length; i++)
            if(objectTypes[i][0] == objId) return i;
        return -1;
    }

    public int findObjectAt(final int x, final int y) {
        if(objects == null) return -1;
        for(int i = 0; i < objects.length; i++) {
            int idx = findObjectIndex(objects[i][0]);
            if(idx != -1) {
                short w = objectTypes[idx][4];
                short h = objectTypes[idx][5];
                // The hit box is anchored bottom-left like the sprite: x in [x, x+w) and y in
                // (y-h, y). Types with zero width or height can't be hit. Example: an object at
                // (50,100) with w 20 and h 30 covers x 50 to 69 and y 71 to 99.
                if(w != 0 && h != 0 && x >= objects[i][1] && x < objects[i][1] + w && y < objects[i][2] && y > objects[i][2] - h) return i;
            }
        }
        return -1;
    }

    public static int getTileId(final int value) {
        return value & 0x3F;
    }

    public int getTileIdAt(final int x, final int y, final int layer) {
        return getTileId(getTile(x, y, layer));
    }

    public void drawTileLayer(final Graphics g) {
        if(mapHidden) return;
        // Walks the visible columns of layer 1 plus two extra columns and rows of margin. Only
        // tiles with flag 14 are queued as separate sprites so they can be depth-sorted with
        // objects.
        int firstIndex = scrollX / tileWidth * mapSize[1] + scrollY / tileHeight;
        int cols = screenW / tileWidth + 2;
        int rows = screenHeight / tileHeight + 2;
        for(int col = 0; col < cols; col++) {
            int colStart = firstIndex + col * mapSize[1];
            for(int index = colStart; index < colStart + rows; index++) {
                if(index < tileLayers[1].length && index >= 0) {
                    int tileIdx = getTileIndex(tileLayers[1][index]);
                    if(getTileState(tileLayers[1][index]) != 0) {
                        int px = index / mapSize[1] * tileHeight;
                        int py = index % mapSize[1] * tileWidth;
                        int layer;
                        // Index+1 is the tile below in the same column; when it is also flagged,
                        // this tile sorts 16 deeper (y+78 instead of y+62).
                        if(index + 1 < tileLayers[1].length && getTileState(tileLayers[1][index + 1]) == 1) {
                            layer = py + 30 + 48;
                        } else {
                            layer = py + 30 + 32;
                        }
                        // Sprite ids for these tiles start at 600 and are offset by the tile
                        // index.
                        RenderUtil.addImageClipped(600 + tileIdx, px, py, 0, 0, tileWidth, tileHeight, ANCHOR_TOP_LEFT, (byte)getTileRotation(tileLayers[1][index]), layer);
                    }
                }
            }
        }
    }

    void createBuffer() {
        buffer = null;
        firstDraw = true;
        MapView.tileWidth = 16;
        MapView.tileHeight = 16;
        // The screen size is rounded down to whole tiles, plus two tiles. Example: 240x320 gives
        // 272x352, which holds the 17 columns and 22 rows that drawScrolledMap keeps cached.
        bufferWidth = screenW - screenW % MapView.tileWidth + MapView.tileWidth * 2;
        bufferHeight = screenHeight - screenHeight % MapView.tileHeight + MapView.tileHeight * 2;
        buffer = Image.createImage(bufferWidth, bufferHeight);
    }

    void drawBufferRegion(final Graphics g, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        // The clip keeps only the source rectangle, which the offset draw places at the
        // destination; the clip is then reset to the full screen.
        g.setClip(destX, destY, width, height);
        g.drawImage(buffer, destX - srcX, destY - srcY, ANCHOR_TOP_LEFT);
        g.setClip(0, 0, MapView.screenW, MapView.screenHeight);
    }

    void drawScrolledMap(final Graphics g, final int x, final int y) {
        Graphics graphics = buffer.getGraphics();
        int tileStartX = x / MapView.tileWidth;
        // Tile end values are inclusive. Example: 240 px wide means columns start through
        // start+16, 17 columns or 272 px, exactly the buffer width.
        int tileEndX = tileStartX + MapView.screenW / MapView.tileWidth + 1;
        int tileStartY = y / MapView.tileHeight;
        int tileEndY = tileStartY + MapView.screenHeight / MapView.tileHeight + 1;
        if(firstDraw) {
            firstDraw = false;
            drawTileRect(graphics, tileStartX, tileStartY, tileEndX, tileEndY);
            cachedCol = tileStartX;
            cachedRow = tileStartY;
            cachedRight = tileEndX;
            cachedBottom = tileEndY;
        }
        // Only the newly exposed columns and rows are redrawn into the buffer
        if(cachedCol != tileStartX) {
            int from;
            int to;
            if(cachedCol < tileStartX) {
                // Each tile lives in the buffer at its pixel coordinate modulo the buffer size.
                // Moving right from column 0 to 1 redraws column 17 at pixel 17*16 % 272 = 0,
                // overwriting column 0, which has scrolled off.
                from = cachedRight + 1;
                to = tileEndX;
            } else {
                from = tileStartX;
                to = cachedCol - 1;
            }
            // The column strip uses the new row range; the row strip below then uses the new
            // column range.
            drawTileRect(graphics, from, tileStartY, to, tileEndY);
            cachedCol = tileStartX;
            cachedRight = tileEndX;
        }
        if(cachedRow != tileStartY) {
            int from;
            int to;
            if(cachedRow < tileStartY) {
                from = cachedBottom + 1;
                to = tileEndY;
            } else {
                from = tileStartY;
                to = cachedRow - 1;
            }
            drawTileRect(graphics, tileStartX, from, tileEndX, to);
            cachedRow = tileStartY;
            cachedBottom = tileEndY;
        }
        // The buffer wraps around, so the view may need up to four pieces
        int srcX = x % bufferWidth;
        int srcY = y % bufferHeight;
        // When endX is not greater than srcX the view crosses the buffer's right edge. Example:
        // x=100, 240 wide, buffer 272: srcX is 100 and endX is 68, so 172 px are copied from 100
        // and 68 px from 0 to screen x 172.
        int endX = (x + MapView.screenW) % bufferWidth;
        int endY = (y + MapView.screenHeight) % bufferHeight;
        if(endX > srcX) {
            if(endY > srcY) {
                drawBufferRegion(g, srcX, srcY, MapView.screenW, MapView.screenHeight, 0, 0);
            } else {
                drawBufferRegion(g, srcX, srcY, MapView.screenW, MapView.screenHeight - endY, 0, 0);
                drawBufferRegion(g, srcX, 0, MapView.screenW, endY, 0, MapView.screenHeight - endY);
            }
        } else if(endY > srcY) {
            drawBufferRegion(g, srcX, srcY, MapView.screenW - endX, MapView.screenHeight, 0, 0);
            drawBufferRegion(g, 0, srcY, endX, MapView.screenHeight, MapView.screenW - endX, 0);
        } else {
            // Both axes wrap, so the four corners of the buffer are copied into the four quadrants
            // of the screen.
            drawBufferRegion(g, srcX, srcY, MapView.screenW - endX, MapView.screenHeight - endY, 0, 0);
            drawBufferRegion(g, srcX, 0, MapView.screenW - endX, endY, 0, MapView.screenHeight - endY);
            drawBufferRegion(g, 0, srcY, endX, MapView.screenHeight - endY, MapView.screenW - endX, 0);
            drawBufferRegion(g, 0, 0, endX, endY, MapView.screenW - endX, MapView.screenHeight - endY);
        }
    }

    /**
     * The rectangle is inclusive on all sides. Destination pixels wrap by subtracting the buffer
     * size, matching the modulo mapping in drawScrolledMap.
     */
    void drawTileRect(final Graphics g, final int startX, final int startY, final int endX, final int endY) {
        int yPixel = startY * MapView.tileHeight % bufferHeight;
        for(int ty = startY; ty <= endY; ty++) {
            int xPixel = startX * MapView.tileWidth % bufferWidth;
            for(int tx = startX; tx <= endX; tx++) {
                // Layers are drawn bottom-up so higher layers cover lower ones; empty tiles on
                // upper layers leave the lower layer showing.
                for(int layer = 0; layer < MapView.layerCount; layer++) {
                    byte tile = getTile(tx * MapView.tileWidth, ty * MapView.tileHeight, layer);
                    int tileId = getTileId(tile);
                    int rotation = getTileRotation(tile);
                    if(tile != -1) {
                        // The per-tile clip keeps a tile image from spilling into neighbouring
                        // cells; the image id matches the group number loadMapLayers passes
                        // (layer+1).
                        g.setClip(xPixel, yPixel, MapView.tileWidth, MapView.tileHeight);
                        RenderUtil.drawImageRegion(g, RenderUtil.IMAGE_GROUP_SIZE * (layer + 1) + tileId, xPixel, yPixel, 0, 0, MapView.tileWidth, MapView.tileHeight, ANCHOR_TOP_LEFT, rotation);
                        g.setClip(0, 0, bufferWidth, bufferHeight);
                    } else if(layer == 0) {
                        g.setClip(xPixel, yPixel, MapView.tileWidth, MapView.tileHeight);
                        g.setColor(0);
                        g.fillRect(xPixel, yPixel, MapView.tileWidth, MapView.tileHeight);
                        g.setClip(0, 0, bufferWidth, bufferHeight);
                    }
                }
                xPixel += MapView.tileWidth;
                if(xPixel >= bufferWidth) xPixel -= bufferWidth;
            }
            yPixel += MapView.tileHeight;
            if(yPixel >= bufferHeight) yPixel -= bufferHeight;
        }
    }
}
