import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {

    static int screenW, screenHeight;

    static byte tileWidth, tileHeight;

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

    byte mapType;

    String mapName;

    String mapData;

    String layoutData;

    static int frameCount;

    short[] extraData;

    String[] options;

    byte mapLevel;

    short mapIndex;

    static byte[][] tileLayers;

    static short[][] tileAttrs;

    static String[][] tileNames;

    static int layerCount;

    static boolean dirty;

    static int cursorY, cursorX;

    static int selectedIndex = -1;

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

    short[][] tileInfo = {};

    static short[][] objects;

    short[][] markers;

    static boolean showLeftHint = false;

    static short[] leftHintPos = null;

    static byte leftHintType;

    static boolean showRightHint = false;

    static short[] rightHintPos = null;

    static byte rightHintType;

    public static byte scrollSpeed = 10;

    int centerX, centerY;

    static boolean hasPendingAction;

    ScriptInterpreter callback;

    short callbackId;

    Image buffer;

    int bufferWidth, bufferHeight;

    boolean firstDraw;

    int cachedCol, cachedRow, cachedRight, cachedBottom;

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
        System.gc();
    }

    public void loadConfig(short[] args) {
        mapType = (byte)ScriptInterpreter.choiceValues(args[0]);
        mapName = ScriptInterpreter.stringOf(args[1]);
        mapData = ScriptInterpreter.stringOf(args[2]);
        layoutData = ScriptInterpreter.stringOf(args[3]);
        mapIndex = (short)ScriptInterpreter.choiceValues(args[4]);
        mapLevel = (byte)ScriptInterpreter.choiceValues(args[5]);
        extraData = ScriptInterpreter.shortArrayOf(args[6]);
        if(ScriptInterpreter.stringOf(args[7]).equals("null")) options = null;
        else options = ScriptInterpreter.splitTokens(ScriptInterpreter.stringOf(args[7]), ",");
    }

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
            if(dirty) GameEngine.fillScreen(0, 20);
            if(showLeftHint) drawLeftHint(20);
            if(showRightHint) drawRightHint(20);
        }
    }

    private void drawCursor() {
        if(MapView.selectedIndex == -1) return;
        if(mapType != MapView.selectedIndex) return;
        RenderUtil.addImageClipped(158, cursorY + 1, cursorX, FrameClock.frameCounter % 6 / 2 * 17, 0, 17, 32, 36, (byte)0, cursorX + 31);
    }

    void drawByMode(final Graphics g) {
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
                RenderUtil.addImage(64, MapView.scrollX, MapView.scrollY, ANCHOR, (byte)0, 2000);
                break;
            }
        }
    }

    public void clearScreen(final Graphics g) {
        g.setColor(0);
        g.fillRect(MapView.scrollX, MapView.scrollY, 240, 320);
    }

    public void drawBorders() {
        drawObjects();
        int w1 = mapSize[0] * tileWidth;
        int h1 = mapSize[1] * tileHeight;
        int w2 = (MapView.screenW - w1) / 2;
        int h2 = (MapView.screenHeight - h1) / 2;
        if(w2 > 0) {
            RenderUtil.addFillRect((byte)1, MapView.scrollX, MapView.scrollY, w2, MapView.screenHeight, true, ANCHOR, 0, 1111);
            RenderUtil.addFillRect((byte)1, MapView.scrollX + w1 + w2, MapView.scrollY, w2, MapView.screenHeight, true, ANCHOR, 0, 1111);
        }
        if(h2 > 0) {
            RenderUtil.addFillRect((byte)1, MapView.scrollX, MapView.scrollY, MapView.screenW, h2, true, ANCHOR, 0, 1111);
            RenderUtil.addFillRect((byte)1, MapView.scrollX, MapView.scrollY + h1 + h2, MapView.screenW, h2, true, ANCHOR, 0, 1111);
        }
    }

    public void drawObjects() {
        if(MapView.dirty) return;
        if(MapView.objects == null) return;
        for(int i = 0; i < MapView.objects.length; i++) {
            short objId = MapView.objects[i][0];
            short objX = MapView.objects[i][1];
            short objY = MapView.objects[i][2];
            byte objFlag = (byte)MapView.objects[i][3];
            int idx = findObjectIndex(objId);
            if(idx != -1) {
                short offX = tileInfo[idx][2];
                short offY = tileInfo[idx][3];
                short spriteId = tileInfo[idx][1];
                short kind = tileInfo[idx][6];
                short frameId = objY;
                switch(kind) {
                    case -2: {
                        frameId = 21;
                        break;
                    }
                    case -1: {
                        frameId = 22;
                        break;
                    }
                    case 0: {
                        frameId = (short)(objY + 30);
                        break;
                    }
                    case 1: {
                        frameId = (short)2000;
                        break;
                    }
                    case 2: {
                        frameId = (short)(objY + 30 + 48);
                        break;
                    }
                }
                switch(idx) {
                    case 5: {
                        RenderUtil.addImage(spriteId, objX + offX, objY + offY, 36, (byte)objFlag, frameId);
                        RenderUtil.addImage(spriteId, objX + offX + 40, objY + offY, 36, (byte)1, frameId);
                        break;
                    }
                    case 8:
                    case 10: {
                        RenderUtil.addImage(spriteId, objX + offX, objY + offY, 36, (byte)1, frameId);
                        break;
                    }
                    default: {
                        RenderUtil.addImage(spriteId, objX + offX, objY + offY, 36, (byte)objFlag, frameId);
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
            int i1 = FrameClock.frameCounter % 3;
            switch(markerType) {
                case 0:
                case 2: {
                    RenderUtil.addImageClipped(157, markerX, markerY, i1 * 17, 0, 17, 16, 36, (markerType == 0) ? ((byte)0) : ((byte)2), (markerType == 0) ? (markerY + 30 - 8) : 30);
                    break;
                }
                case 1:
                case 3: {
                    RenderUtil.addImageClipped(156, markerX, markerY, i1 * 16, 0, 16, 17, 36, (markerType == 3) ? ((byte)0) : ((byte)1), 30);
                    break;
                }
            }
        }
    }

    void onResize() {
    }

    public void drawLeftHint(final int anchor) {
        if(leftHintPos == null) return;
        if(leftHintType == 0) {
            byte[][] hintTiles = {{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}};
            byte[][] hintOffsets = {{0, 0, 16, 16}, {16, 0, 16, 16}};
            int i1 = MapView.leftHintPos[0] - 34;
            int i2 = MapView.leftHintPos[1] + 34;
            FrameClock state = MapView.gameScreen.context;
            RenderUtil.drawFrame((short)150, hintTiles, hintOffsets, i1, i2, FrameClock.frameCounter % 4 / 2, false, anchor);
        } else {
            byte[][] hintTiles = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}};
            FrameClock state = MapView.gameScreen.context;
            int i1 = FrameClock.frameCounter % 4;
            byte[][] hintOffsets = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
            RenderUtil.addImageBytes(152, MapView.leftHintPos[0] - hintOffsets[i1][0], MapView.leftHintPos[1] - hintOffsets[i1][1], hintTiles[i1], 36, (byte)0, anchor);
        }
    }

    public void drawRightHint(final int anchor) {
        if(rightHintPos == null) return;
        if(rightHintType == 0) {
            byte[][] hintTiles = {{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}};
            byte[][] hintOffsets = {{0, 0, 16, 16}, {16, 0, 16, 16}};
            int i1 = MapView.rightHintPos[0] - 44;
            int i2 = MapView.rightHintPos[1] + 29;
            FrameClock state = MapView.gameScreen.context;
            RenderUtil.drawFrame((short)149, hintTiles, hintOffsets, i1, i2, FrameClock.frameCounter % 4 / 2, false, anchor);
        } else {
            byte[] hintTiles = {0, 1, 2, 3};
            FrameClock state = MapView.gameScreen.context;
            byte hintTile = hintTiles[FrameClock.frameCounter % 8 / 2];
            byte[][] hintOffsets = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
            RenderUtil.drawFrame((short)151, new byte[][] {{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 0, 0}, {3, 0, 0, 0, 0}}, new byte[][] {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}}, MapView.rightHintPos[0] - hintOffsets[hintTile][0], MapView.rightHintPos[1] - hintOffsets[hintTile][1], hintTile, false, anchor);
        }
    }

    public static void setOffset(final int x, final int y) {
        MapView.scrollX = x;
        MapView.scrollY = y;
    }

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
        if(MapView.hasPendingAction && isAtTarget(targetX, targetY)) {
            MapView.hasPendingAction = false;
            fireCallback();
        }
    }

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

    public void fireCallback() {
        if(callback != null) {
            callback.runCommandAt((int)callbackId);
            callback = null;
        }
    }

    public boolean handleTouch(final int x, final int y) {
        if(x < 0 || x > mapSize[0] * tileHeight - tileHeight || y < tileHeight - 1 || y > mapSize[1] * tileHeight) return false;
        // The topmost layer that has a tile here decides
        for(int layer = layerCount - 1; layer >= 0; layer--) {
            if((byte)getTile(x, y, layer) != -1) return isPassable(x, y, layer);
            if(layer == 0) return false;
        }
        return true;
    }

    public boolean isPassable(final int x, final int y, final int layer) {
        if((byte)getTile(x, y, layer) == -1) return false;
        return RenderUtil.hasFlag((short)tileAttrs[layer][getTileIndex((int)getTile(x, y, layer))], (byte)15);
    }

    public int getTileState(final int val) {
        if(val == -1) return 0;
        return RenderUtil.hasFlag((short)tileAttrs[1][getTileIndex(val)], (byte)14) ? 1 : 0;
    }

    // Tiles are stored column by column
    public static byte getTile(final int x, final int y, final int layer) {
        int index = x / tileWidth * mapSize[1] + y / tileHeight;
        if(index < 0 || index >= tileLayers[layer].length) return -1;
        return tileLayers[layer][index];
    }

    public static int getTileRotation(final int value) {
        return value >> 6 & 0x3;
    }

    public static int getTileVisible(final int value) {
        return value << 1 >> 7 & 0x1;
    }

    public static int getTileIndex(final int value) {
        return value & 0x3F;
    }

    static int toUnsigned(final byte b) {
        int i = b;
        if(b < 0) i += 256;
        return i;
    }

    public void applyState() {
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

    public static void drawAnimatedStrip(final int imageId, final int y, final int speed, final int anchor) {
        int width = RenderUtil.getImage(imageId).getWidth();
        int height = RenderUtil.getImage(imageId).getHeight();
        int i4 = MapView.screenW / width + 2;
        int i5;
        for(i5 = MapView.scrollX * speed * 10 / 1000; MapView.scrollX - i5 >= width; i5 += width) {}
        for(int i6 = 0; i6 < i4; i6++) {
            RenderUtil.addImageClipped(imageId, i5 + i6 * width, y, 0, 0, width, height, 20, (byte)0, anchor);
        }
    }

    int findObjectIndex(final int objId) {
        for(int i = 0; i < tileInfo.length; i++)
            if(tileInfo[i][0] == objId) return i;
        return -1;
    }

    public int findObjectAt(final int x, final int y) {
        if(objects == null) return -1;
        for(int i = 0; i < objects.length; i++) {
            int idx = findObjectIndex(objects[i][0]);
            if(idx != -1) {
                short w = tileInfo[idx][4];
                short h = tileInfo[idx][5];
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
        if(dirty) return;
        int firstIndex = scrollX / tileWidth * mapSize[1] + scrollY / tileHeight;
        int cols = screenW / tileWidth + 2;
        int rows = screenHeight / tileHeight + 2;
        for(int col = 0; col < cols; col++) {
            int colStart = firstIndex + col * mapSize[1];
            for(int i5 = colStart; i5 < colStart + rows; i5++) {
                if(i5 < tileLayers[1].length && i5 >= 0) {
                    int tileIdx = getTileIndex(tileLayers[1][i5]);
                    if(getTileState((int)tileLayers[1][i5]) != 0) {
                        int py = i5 / mapSize[1] * tileHeight;
                        int px = i5 % mapSize[1] * tileWidth;
                        int i8 = 0;
                        int i9;
                        if(i5 + 1 < tileLayers[1].length && getTileState((int)tileLayers[1][i5 + 1]) == 1) {
                            i9 = px + 30 + 48;
                        } else {
                            i9 = px + 30 + 32;
                        }
                        RenderUtil.addImageClipped(600 + tileIdx, py, px, 0, 0, tileWidth, tileHeight, 20, (byte)getTileRotation(tileLayers[1][i5]), i9);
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
        bufferWidth = screenW - screenW % MapView.tileWidth + MapView.tileWidth * 2;
        bufferHeight = screenHeight - screenHeight % MapView.tileHeight + MapView.tileHeight * 2;
        buffer = Image.createImage(bufferWidth, bufferHeight);
    }

    void drawBufferRegion(final Graphics g, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        g.setClip(destX, destY, width, height);
        g.drawImage(buffer, destX - srcX, destY - srcY, 20);
        g.setClip(0, 0, MapView.screenW, MapView.screenHeight);
    }

    void drawScrolledMap(final Graphics g, final int x, final int y) {
        Graphics graphics = buffer.getGraphics();
        int tileStartX = x / MapView.tileWidth;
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
            int i6;
            int i7;
            if(cachedCol < tileStartX) {
                i6 = cachedRight + 1;
                i7 = tileEndX;
            } else {
                i6 = tileStartX;
                i7 = cachedCol - 1;
            }
            drawTileRect(graphics, i6, tileStartY, i7, tileEndY);
            cachedCol = tileStartX;
            cachedRight = tileEndX;
        }
        if(cachedRow != tileStartY) {
            int i6;
            int i7;
            if(cachedRow < tileStartY) {
                i6 = cachedBottom + 1;
                i7 = tileEndY;
            } else {
                i6 = tileStartY;
                i7 = cachedRow - 1;
            }
            drawTileRect(graphics, tileStartX, i6, tileEndX, i7);
            cachedRow = tileStartY;
            cachedBottom = tileEndY;
        }
        // The buffer wraps around, so the view may need up to four pieces
        int i6 = x % bufferWidth;
        int i7 = y % bufferHeight;
        int i8 = (x + MapView.screenW) % bufferWidth;
        int i9 = (y + MapView.screenHeight) % bufferHeight;
        if(i8 > i6) {
            if(i9 > i7) {
                drawBufferRegion(g, i6, i7, MapView.screenW, MapView.screenHeight, 0, 0);
            } else {
                drawBufferRegion(g, i6, i7, MapView.screenW, MapView.screenHeight - i9, 0, 0);
                drawBufferRegion(g, i6, 0, MapView.screenW, i9, 0, MapView.screenHeight - i9);
            }
        } else if(i9 > i7) {
            drawBufferRegion(g, i6, i7, MapView.screenW - i8, MapView.screenHeight, 0, 0);
            drawBufferRegion(g, 0, i7, i8, MapView.screenHeight, MapView.screenW - i8, 0);
        } else {
            drawBufferRegion(g, i6, i7, MapView.screenW - i8, MapView.screenHeight - i9, 0, 0);
            drawBufferRegion(g, i6, 0, MapView.screenW - i8, i9, 0, MapView.screenHeight - i9);
            drawBufferRegion(g, 0, i7, i8, MapView.screenHeight - i9, MapView.screenW - i8, 0);
            drawBufferRegion(g, 0, 0, i8, i9, MapView.screenW - i8, MapView.screenHeight - i9);
        }
    }

    void drawTileRect(final Graphics g, final int startX, final int startY, final int endX, final int endY) {
        int yPixel = startY * MapView.tileHeight % bufferHeight;
        for(int ty = startY; ty <= endY; ty++) {
            int xPixel = startX * MapView.tileWidth % bufferWidth;
            for(int tx = startX; tx <= endX; tx++) {
                for(int layer = 0; layer < MapView.layerCount; layer++) {
                    byte tile = getTile(tx * MapView.tileWidth, ty * MapView.tileHeight, layer);
                    int tileId = getTileId(tile);
                    int rotation = getTileRotation(tile);
                    if((byte)tile != -1) {
                        g.setClip(xPixel, yPixel, MapView.tileWidth, MapView.tileHeight);
                        RenderUtil.drawImageRegion(g, 300 * (layer + 1) + tileId, xPixel, yPixel, 0, 0, MapView.tileWidth, MapView.tileHeight, 20, rotation);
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
