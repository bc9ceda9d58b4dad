/*
 * Holds the single loaded map scene. parseProperty reads text lines that name the map, its data
 * files, music, weather and enemy set, and its "dat" line must come before loadMap because every
 * resource path is built from it. loadMap then reads two tile layers and the object, overlay and
 * event tables. Each draw call renders either a scrolling message screen or the visible tiles,
 * then queues map objects, checks the player sprite against special objects and event tiles, moves
 * particles, and adds highlight and weather images. followCamera eases the shared static camera
 * toward a target and can fire a ScriptInterpreter callback on arrival.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class MapScene {
    /**
     * Set only by the constructor and used by loadMap to read the data tables, so a MapScene must
     * be constructed before any map is loaded.
     */
    private static GameMain loader;
    byte mapId;
    String mapName;
    private String dataName;
    static int bgmId;
    /**
     * Filled from the comma-separated "enemys" property, one parsed byte per entry; the value
     * "null" sets it to null.
     */
    byte[] enemyIds;
    String[] enemyNames;
    int enemyLevel;
    short battleBg;
    static int screenWidth;
    static int screenHeight;
    static byte tileWidth;
    static byte tileHeight;
    /**
     * [0] is the map width in tiles (columns) and [1] the height in tiles (rows), both from the
     * header of the last layer file read; layer bytes are stored column by column, so a tile's
     * index is column * mapSize[1] + row.
     */
    static int[] mapSize = new int[2];
    /**
     * One flag word per tile type and layer, indexed by the low 6 bits of a layer byte; isPassable
     * tests flag 15 of it.
     */
    private short[][] tileFlags = new short[2][];
    private String[][] tileNames = new String[2][];
    static int cameraX;
    static int cameraY;
    /**
     * Slot 0 is read from the "b" file and drawn above slot 1, which is read from the "a" file; a
     * byte of -1 marks an empty cell.
     */
    private static byte[][] mapLayers = new byte[2][];
    /**
     * Each row holds object id, x, bottom y and flip; the id is looked up in column 0 of
     * objectTable.
     */
    private static short[][] mapObjects;
    /**
     * Each row holds type, left x, bottom y, an unread column, state and touched flag; draw,
     * triggerAt and resetEvents all change state and touched in place.
     */
    private static short[][] events;
    private short[][] overlays;
    /**
     * Weather 2 adds a full-screen overlay image at the end of draw; other values add nothing.
     */
    private static byte weather = 0;
    /**
     * Counts odd frame ticks on map 66 while the player stays on the special objects; above 6,
     * draw moves the player to a fixed spawn.
     */
    static int hoverCount = 0;
    private boolean touchingTrigger;
    /**
     * Picks which frame sequence template 72 uses, offset by object index; it is re-rolled each
     * time that sequence reaches its last frame.
     */
    private int variant;
    public static boolean messageActive = false;
    public static byte messageState;
    public static String[] messageLines;
    /**
     * Advances by 1 per draw (3 while fast-forwarding), and the message text moves up by twice
     * this value, so text scrolls 2 pixels per frame.
     */
    private int messageScroll;
    /**
     * The largest step in pixels that followCamera moves the camera per axis per call.
     */
    public static byte scrollStep;
    /**
     * Offset of the follow target from the camera's left edge; loadMap sets it to half the screen
     * width, so the target stays horizontally centered.
     */
    private int cameraCenterX;
    /**
     * loadMap sets this to half the screen height plus 20, which places the target 20 pixels below
     * the vertical middle; with a 320 screen it is 180.
     */
    private int cameraCenterY;
    /**
     * While true, followCamera checks whether the camera has reached its goal and then fires the
     * stored callback once.
     */
    static boolean moveTargetActive;
    private ScriptInterpreter listener;
    private String callbackArg;
    static boolean particlesOn;
    /**
     * Each row holds x, y, three randomized values and a rise speed in column 4; draw lowers y by
     * that speed every frame.
     */
    static short[][] particles;
    /**
     * Index into GameMain.npcs of the actor to highlight, or -1 for none.
     */
    static byte selectedActor;
    static byte lastActor;
    static int lastX;
    static int lastY;
    static int lastIndex = -1;
    // Each row: template id, image id, draw offset x, draw offset y, hit width, hit height
    private short[][] objectTable = new short[][]{
        {0, 112, -8, 0, 16, 16},
        {1, 120, -8, 0, 32, 16},
        {2, 133, 0, 0, 0, 0},
        {3, 132, -27, 1, 32, 32},
        {4, 138, 0, 0, 76, 48},
        {5, 102, 0, 0, 64, 48},
        {6, 141, 0, 0, 0, 0},
        {7, 142, 0, 0, 0, 0},
        {8, 173, 0, 0, 28, 21},
        {9, 149, -49, 8, 16, 16},
        {10, 158, -28, 11, 16, 16},
        {11, 159, -26, 0, 16, 16},
        {12, 149, 0, 0, 0, 0},
        {13, 169, -25, 2, 32, 32},
        {14, 130, -19, 16, 160, 112},
        {15, 139, -16, 16, 128, 80},
        {16, 171, 0, 0, 0, 0},
        {17, 170, 0, 0, 0, 0},
        {18, 160, 3, 0, 16, 48},
        {19, 160, 0, 0, 48, 16},
        {20, 100, 0, 0, 64, 56},
        {21, 101, 0, 0, 16, 16},
        {22, 103, 0, 0, 16, 16},
        {23, 114, 0, 10, 96, 64},
        {24, 115, 0, 0, 48, 80},
        {25, 129, 0, 0, 32, 32},
        {26, 131, 0, -5, 0, 0},
        {27, 104, 0, 0, 48, 32},
        {28, 119, -26, 0, 16, 32},
        {29, 134, -10, 0, 48, 32},
        {30, 146, 1, 1, 32, 16},
        {31, 162, -5, -7, 0, 0},
        {32, 164, -2, -4, 0, 0},
        {33, 165, -2, 0, 16, 16},
        {34, 166, 2, -4, 48, 16},
        {35, 144, 0, 52, 48, 48},
        {36, 147, 0, 0, 32, 16},
        {37, 105, 0, 0, 48, 16},
        {38, 121, 0, 0, 16, 32},
        {39, 106, 0, 0, 48, 16},
        {40, 107, 0, 0, 58, 45},
        {41, 108, 0, 0, 58, 40},
        {42, 109, 0, 0, 0, 0},
        {43, 111, 0, 0, 0, 0},
        {44, 113, 0, 0, 0, 0},
        {45, 117, 0, 0, 48, 16},
        {46, 122, 0, 0, 16, 16},
        {47, 123, 0, 0, 0, 0},
        {48, 124, 0, 0, 0, 0},
        {49, 125, 0, 0, 32, 32},
        {50, 126, 0, 0, 32, 31},
        {51, 128, 0, 0, 0, 0},
        {52, 135, 0, 0, 16, 16},
        {53, 143, 0, 0, 48, 16},
        {54, 156, 0, 0, 32, 16},
        {55, 127, 0, 0, 16, 16},
        {56, 161, 0, 0, 16, 16},
        {57, 140, 0, 4, 0, 0},
        {58, 145, 0, 0, 16, 32},
        {59, 163, 0, 0, 0, 0},
        {60, 148, 0, 0, 38, 48},
        {61, 151, 0, 0, 45, 29},
        {62, 152, 0, 0, 32, 63},
        {63, 153, 0, 0, 32, 48},
        {64, 157, 0, 0, 26, 22},
        {65, 172, 0, 0, 31, 31},
        {66, 116, 0, 4, 0, 0},
        {67, 110, 0, 0, 0, 0},
        {68, 150, 0, 0, 32, 80},
        {69, 118, 0, 0, 48, 26},
        {70, 154, 0, 0, 48, 48},
        {71, 168, -3, 0, 74, 48},
        {72, 167, 0, 0, 0, 0},
        {73, 155, 0, 0, 0, 0},
        {74, 136, 0, 0, 0, 0},
        {75, 137, 0, 0, 0, 0}
    };

    /**
     * Replaces both layers with null slots rather than nulling the array, then asks the VM to
     * collect the old tile bytes before loadMap reads new ones.
     */
    public static void unloadMap() {
        mapLayers = new byte[2][];
        System.gc();
    }

    /**
     * The first token of the split line names the key and only the second token is read as its
     * value, so "enemys 3,5" gives enemyIds {3, 5}; lines with an unknown key change nothing.
     */
    public final void parseProperty(String line) {
        String[] parts;
        if ((parts = ScriptInterpreter.split(line, " "))[0].equals("id")) {
            this.mapId = (byte)ScriptInterpreter.parseValue(parts[1]);
            return;
        } else if (parts[0].equals("name")) {
            this.mapName = parts[1];
            return;
        } else if (parts[0].equals("dat")) {
            this.dataName = parts[1];
            return;
        } else if (parts[0].equals("weather")) {
            // weather gets the numeric value of the whole field, while enemyNames holds its
            // comma-separated pieces.
            weather = (byte)ScriptInterpreter.parseValue(parts[1]);
            parts = ScriptInterpreter.split(parts[1], ",");
            this.enemyNames = new String[parts.length];

            for(int i = 0; i < this.enemyNames.length; ++i) {
                this.enemyNames[i] = parts[i];
            }

        } else if (parts[0].equals("BGM")) {
            bgmId = ScriptInterpreter.parseValue(parts[1]);
        } else if (parts[0].equals("enemys")) {
            // The literal value "null" clears the enemy names as well as the enemy list.
            if (parts[1].equals("null")) {
                this.enemyIds = null;
                this.enemyNames = null;
            } else {
                parts = ScriptInterpreter.split(parts[1], ",");
                this.enemyIds = new byte[parts.length];

                for(int i = 0; i < this.enemyIds.length; ++i) {
                    this.enemyIds[i] = (byte)ScriptInterpreter.parseValue(parts[i]);
                }
            }
        } else if (parts[0].equals("battleBg")) {
            this.battleBg = (short)ScriptInterpreter.parseValue(parts[1]);
        } else if (parts[0].equals("openEffect")) {
            ScriptInterpreter.parseValue(parts[1]);
        } else if (parts[0].equals("closeEffect")) {
            ScriptInterpreter.parseValue(parts[1]);
        } else {
            if (parts[0].equals("enemyLevel")) {
                this.enemyLevel = ScriptInterpreter.parseValue(parts[1]);
            }

        }
    }

    /**
     * The screen is fixed at 240 by 320 pixels and the camera starts at the map origin.
     */
    public MapScene(GameMain main, int x, int y) {
        this.variant = 4;
        this.touchingTrigger = false;
        screenWidth = 240;
        screenHeight = 320;
        resetCamera(0, 0);
        loader = main;
    }

    /**
     * Puts the camera at the top-left corner of the map.
     */
    public static void resetCamera(int x, int y) {
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Order matters here: each loadMapLayers call overwrites mapSize and the tile size, so both
     * layer files must share dimensions and the "a" file's header is the one kept. Each tile
     * layer's image names are loaded into their own renderer set (1 and 2) right after the layer
     * is read. For map id 12 the event table path is "/data/sg12.bin"; object and overlay tables
     * come from "/data/<dat>.bin" and "/data/y_<dat>.bin".
     */
    public final void loadMap() {
        unloadMap();
        mapObjects = null;
        this.cameraCenterX = screenWidth / 2;
        this.cameraCenterY = screenHeight / 2 + 20;
        this.loadMapLayers("/map/" + this.dataName + "b.dat", 0);
        SceneRenderer.loadImageSet(this.tileNames[0], 1);
        this.loadMapLayers("/map/" + this.dataName + "a.dat", 1);
        SceneRenderer.loadImageSet(this.tileNames[1], 2);
        byte id = this.mapId;
        String eventPath = "/data/sg" + id + ".bin";
        events = null;
        events = loader.readShortTable(eventPath);
        // On map 103, the events are dropped at load when SceneLoader.eventFlags[15] is 1, and every
        // frame when SceneLoader.eventFlags[152] is 1.
        if (id == 103 && SceneLoader.eventFlags[15] == 1) {
            events = null;
        }

        loader.readShortTable("/data/ck" + this.mapId + ".bin");

        String name = this.dataName;
        mapObjects = null;
        this.overlays = null;
        mapObjects = loader.readShortTable("/data/" + name + ".bin");
        this.overlays = loader.readShortTable("/data/y_" + name + ".bin");
        String modelPath = "/data/md_" + this.dataName + ".bin";
        loader.readShortTable(modelPath);
    }

    /**
     * Tile layers are drawn straight to graphics, while objects, text and effects are queued on
     * SceneRenderer with a depth value used for ordering.
     */
    public final void draw(Graphics graphics) {
        if (mapLayers != null) {
            // While a message is active the map tiles are not drawn; a full-screen fill, an
            // optional image chosen by messageState and the scrolling text lines replace them.
            if (messageActive) {
                int imageId = 18;
                switch(messageState) {
                case 0:
                    imageId = 18;
                    break;
                case 1:
                    imageId = 19;
                    break;
                default:
                    break;
                }

                GameMain.fillScreen(0, 1998);
                if (messageState != -1) {
                    SceneRenderer.queueImage(imageId, cameraX, cameraY, 20, (byte)0, 2000);
                }

                if (messageLines != null) {
                    int scrollEnd;
                    if (messageState == -1) {
                        // Worked example for five lines: with messageState -1 the end is (110 +
                        // 340) / 2 = 225; otherwise it is (110 + 160) / 2 = 135, because the two
                        // framing rectangles leave less room for the text to travel.
                        scrollEnd = (messageLines.length * 22 + 320 + 20) / 2;
                    } else {
                        SceneRenderer.queueRect((byte)1, cameraX, cameraY + 320, 240, 17, true, 36, 0, 1999);
                        SceneRenderer.queueRect((byte)1, cameraX, cameraY, 240, 195, true, 20, 0, 1999);
                        scrollEnd = (messageLines.length * 22 + 320 - 180 + 20) / 2;
                    }

                    for(int line = 0; line < messageLines.length; ++line) {
                        if (!messageLines[line].equals("\u2026\u2026\u2026\u2026")) {
                            SceneRenderer.queueTextOutlined((byte)4, messageLines[line], cameraX + 120, cameraY + 320 + 20 + line * 19 - (this.messageScroll << 1), 33, 603304, 1367990, 1998);
                        }
                    }

                    // While GameCanvas.fastForward is set, the text scrolls three times as fast.
                    if (GameCanvas.fastForward) {
                        this.messageScroll += 3;
                    } else {
                        ++this.messageScroll;
                    }

                    // Once the scroll passes its end, the message closes, fast-forward is cleared,
                    // the first NPC's callback runs, and the canvas switches to state 7.
                    if (this.messageScroll > scrollEnd) {
                        GameCanvas.fastForward = false;
                        messageActive = false;
                        this.messageScroll = 0;
                        GameMain.npcs[0].runCallback();
                        GameCanvas.changeState((byte)7);
                    }

                    SceneRenderer.queueText((byte)4, "快进", cameraX, cameraY + 320, 36, 16777215, 2000);
                } else if (++this.messageScroll > 150) {
                    messageActive = false;
                    this.messageScroll = 0;
                    GameCanvas.changeState((byte)7);
                }
            } else {
                // Layers are stored column by column; each byte holds the tile index in the low 6 bits and the transform in the top 2 bits
                int firstTile = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
                int columns = screenWidth / tileWidth + 2;
                int rows = screenHeight / tileHeight + 2;

                for(int column = 0; column < columns; ++column) {
                    int columnStart = firstTile + column * mapSize[1];

                    for(int index = columnStart; index < columnStart + rows; ++index) {
                        // Layer 1 is drawn first as the ground; a -1 byte there is painted black,
                        // while layer 0 skips its -1 cells so the ground shows through.
                        if (index < mapLayers[1].length && index >= 0) {
                            int tile = mapLayers[1][index] & 63;
                            int tileX = index / mapSize[1] * tileWidth;
                            int tileY = index % mapSize[1] * tileHeight;
                            int shake = GameMain.shakeOffset();
                            if (mapLayers[1][index] == -1) {
                                graphics.setColor(0);
                                graphics.fillRect(tileX - cameraX, tileY - cameraY, tileWidth, tileHeight);
                            } else {
                                // Layer 1 tiles use image ids from 600 and layer 0 from 300. For
                                // the byte 0xC3 (-61), the tile is 3 and (-61 >> 6) & 3 gives
                                // transform 3; masking is needed because the shift keeps the sign.
                                // The shake offset moves only y.
                                SceneRenderer.drawImageRegion(graphics, tile + 600, tileX - cameraX, tileY - cameraY + shake, 0, 0, tileWidth, tileHeight, 20, mapLayers[1][index] >> 6 & 3);
                            }
                        }
                    }

                    for(int index = columnStart; index < columnStart + rows; ++index) {
                        if (index < mapLayers[0].length && index >= 0 && mapLayers[0][index] != -1) {
                            int tile = mapLayers[0][index] & 63;
                            int tileX = index / mapSize[1] * tileWidth;
                            int tileY = index % mapSize[1] * tileHeight;
                            int shake = GameMain.shakeOffset();
                            SceneRenderer.drawImageRegion(graphics, tile + 300, tileX - cameraX, tileY - cameraY + shake, 0, 0, tileWidth, tileHeight, 20, mapLayers[0][index] >> 6 & 3);
                        }
                    }
                }
            }
        }

        // Objects whose id has no template row are skipped; others sort by depth = bottom y + 22
        // unless a case sets a fixed depth.
        int frameTick = GameCanvas.frameTick;
        if (mapObjects != null) {
            for(int index = 0; index < mapObjects.length; ++index) {
                short objectId = mapObjects[index][0];
                short objectX = mapObjects[index][1];
                short objectY = mapObjects[index][2];
                byte flip = (byte)mapObjects[index][3];
                int template;
                if ((template = this.findTemplateIndex(objectId)) != -1) {
                    short offsetX = this.objectTable[template][2];
                    short offsetY = this.objectTable[template][3];
                    short imageId = this.objectTable[template][1];
                    short depth = (short)(objectY + 30 - 8);
                    byte[] frames;
                    // The switch is on the row index in objectTable, which equals the id because
                    // the table rows are in id order.
                    switch(template) {
                    case 7:
                        SceneRenderer.queueImage(imageId, objectX + offsetX, objectY + offsetY, 36, flip, 2000);
                        break;
                    // Templates 11, 14 and 15 also draw a second copy flipped (transform 1) and
                    // shifted right by 58, 99 or 81 pixels.
                    case 11:
                        SceneRenderer.queueImage(imageId, objectX + offsetX, objectY + offsetY, 36, flip, depth);
                        SceneRenderer.queueImage(imageId, objectX + 58 + offsetX, objectY + offsetY, 36, (byte)1, depth);
                        break;
                    case 14:
                        SceneRenderer.queueImage(imageId, objectX + offsetX, objectY + offsetY, 36, flip, depth);
                        SceneRenderer.queueImage(imageId, objectX + 99 + offsetX, objectY + offsetY, 36, (byte)1, depth);
                        break;
                    case 15:
                        SceneRenderer.queueImage(imageId, objectX + offsetX, objectY + offsetY, 36, flip, depth);
                        SceneRenderer.queueImage(imageId, objectX + 81 + offsetX, objectY + offsetY, 36, (byte)1, depth);
                        break;
                    case 16:
                    case 17:
                    case 59:
                        SceneRenderer.queueImage(imageId, objectX + offsetX, objectY + offsetY, 36, flip, depth + 20);
                        break;
                    case 57:
                        SceneRenderer.queueImage(imageId, objectX + offsetX, objectY + offsetY, 36, flip, 1997);
                        break;
                    case 66:
                        // Three 14-pixel-wide frames, each held 3 ticks; at frameTick 7 the frame
                        // is 7 % 9 / 3 = 2, so the source x is 28.
                        SceneRenderer.queueImageRegion(imageId, objectX + offsetX, objectY + offsetY, 14 * (GameCanvas.frameTick % 9 / 3), 0, 14, 22, 36, flip, depth + 14);
                        break;
                    case 67:
                        SceneRenderer.queueImage(imageId, objectX + offsetX, objectY + offsetY, 36, flip, 20);
                        break;
                    case 72:
                        // The sequence for this object depends on its index plus variant, so
                        // objects of this template animate out of step with each other.
                        if ((index + this.variant) % 3 == 0) {
                            frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 8, 8, 8, 9, 9, 0};
                        } else if ((index + this.variant) % 3 != 1 && (index + this.variant) % 3 == 2) {
                            frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 8, 8, 8, 9, 9, 0};
                        } else {
                            frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0};
                        }

                        int frame;
                        if ((frame = frameTick % frames.length) < frames.length) {
                            SceneRenderer.queueFrame(imageId, LookupTables.object72Frames, LookupTables.object72Clips, objectX + offsetX - LookupTables.object72Steps[frames[frame]][3], objectY + offsetY - LookupTables.object72Steps[frames[frame]][5], frames[frame], false, depth);
                        }

                        // The last frame picks a new variant for the next cycle
                        if (frame == 51) {
                            this.variant = GameMain.randomRange(1, 5);
                        }
                        break;
                    case 73:
                        // Even-indexed objects loop four frames, one per tick; odd ones hold each
                        // frame for two ticks, then stay hidden for two ticks where the entry is
                        // -1. Frames lie 27 pixels apart from x = 1, and each is 26 by 23.
                        if (index % 2 == 0) {
                            frames = new byte[]{0, 1, 2, 3};
                        } else {
                            frames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, -1, -1};
                        }

                        if (frames[frameTick % frames.length] != -1) {
                            SceneRenderer.queueImageRegion(imageId, objectX + offsetX, objectY + offsetY, 1 + frames[frameTick % frames.length] * 27, 1, 26, 23, 36, flip, depth);
                        }
                        break;
                    case 74:
                        // Template 74 steps down through three 15-pixel-high frames, each held 2
                        // ticks; template 75 steps across three 17-pixel-wide frames the same way.
                        SceneRenderer.queueImageRegion(imageId, objectX + offsetX, objectY + offsetY, 0, 15 * (GameCanvas.frameTick % 6 / 2), 22, 15, 36, flip, depth);
                        break;
                    case 75:
                        SceneRenderer.queueImageRegion(imageId, objectX + offsetX, objectY + offsetY, 17 * (GameCanvas.frameTick % 6 / 2), 0, 17, 16, 36, flip, depth);
                        break;
                    default:
                        SceneRenderer.queueImage(imageId, objectX + offsetX, objectY + offsetY, 36, flip, depth);
                    }
                }
            }
        }

        if (mapObjects != null) {
            // touchingTrigger holds last frame's result, so the count only grows after the player
            // has already been found on the objects.
            if (this.mapId == 66 && GameCanvas.frameTick % 2 == 1 && this.touchingTrigger) {
                ++hoverCount;
            }

            for(int index = 0; index < mapObjects.length; ++index) {
                int template;
                if ((template = this.findTemplateIndex(mapObjects[index][0])) == 63 || template == 64) {
                    // The four probes are the corners of a 16 by 16 box whose bottom-left is the
                    // sprite position, and hitObstacle returns -1 on a hit. The test therefore
                    // passes only when every corner lies on some object's cell, and it runs once
                    // for each object of template 63 or 64 on the map.
                    if (hitObstacle(GameMain.npcs[GameMain.spriteIndex].posX + 1, GameMain.npcs[GameMain.spriteIndex].posY - 1) == -1 && hitObstacle(GameMain.npcs[GameMain.spriteIndex].posX + 15, GameMain.npcs[GameMain.spriteIndex].posY - 15) == -1 && hitObstacle(GameMain.npcs[GameMain.spriteIndex].posX + 15, GameMain.npcs[GameMain.spriteIndex].posY - 1) == -1 && hitObstacle(GameMain.npcs[GameMain.spriteIndex].posX + 1, GameMain.npcs[GameMain.spriteIndex].posY - 15) == -1) {
                        GameMain.npcs[GameMain.spriteIndex].hasInput = true;
                        if (hoverCount > 6) {
                            GameMain.setSpawn(48, 416, 0, true);
                            GameMain.applySpawn();
                        }

                        this.touchingTrigger = true;
                    } else {
                        this.touchingTrigger = false;
                        // Leaving the objects resets the counter, so the player must stay on them
                        // for more than 6 odd ticks in a row to trigger the spawn.
                        hoverCount = 0;
                    }
                }
            }
        }

        // This check runs every frame, so once flag 152 is set, the events stay cleared until the
        // next loadMap.
        if (this.mapId == 103 && SceneLoader.eventFlags[152] == 1) {
            events = null;
        }

        if (events != null) {
            for(int index = 0; index < events.length; ++index) {
                short type = events[index][0];
                short state = events[index][4];
                short touched = events[index][5];
                switch(type) {
                case 0:
                    // A type-0 tile that is active and was stepped on is switched off, with a
                    // shake, once all four probes find no trigger. Calling triggerAt here can also
                    // mark other tiles touched or switch type-1 tiles off.
                    if (touched == 1 && state == 1 && triggerAt(GameMain.npcs[GameMain.spriteIndex].posX + 1, GameMain.npcs[GameMain.spriteIndex].posY - 1) == -1 && triggerAt(GameMain.npcs[GameMain.spriteIndex].posX + 15, GameMain.npcs[GameMain.spriteIndex].posY - 15) == -1 && triggerAt(GameMain.npcs[GameMain.spriteIndex].posX + 15, GameMain.npcs[GameMain.spriteIndex].posY - 1) == -1 && triggerAt(GameMain.npcs[GameMain.spriteIndex].posX - 15, GameMain.npcs[GameMain.spriteIndex].posY + 1) == -1) {
                        events[index][4] = 0;
                        GameMain.shakeTimer = 3;
                    }
                    break;
                case 2:
                    // A type-2 event in state 0 is resolved on the first frame in which no type-1
                    // event still has state 1; it then shows a message, moves to state 1 and
                    // shakes the screen for 5.
                    if (state == 0) {
                        int other = 0;

                        // Succeeds once no type-1 event is still active
                        while(true) {
                            boolean allCleared;
                            if (other < events.length) {
                                if (events[other][0] != 1 || events[other][4] != 1) {
                                    ++other;
                                    continue;
                                }

                                allCleared = false;
                            } else {
                                allCleared = true;
                            }

                            if (allCleared) {
                                GameCanvas.openMessage(new String[]{"成功！"});
                                events[index][4] = 1;
                                GameMain.shakeTimer = 5;
                                GameMain.npcs[GameMain.spriteIndex].hasInput = true;
                            }
                            break;
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }

        if (particlesOn) {
            for(int index = 0; index < particles.length; ++index) {
                // Particles rise by their own speed; once above y = 0 they respawn at a random x
                // up to 40 pixels below the camera's bottom edge, with fresh random values.
                particles[index][1] -= particles[index][4];
                if (particles[index][1] < 0) {
                    particles[index][0] = (short)GameMain.randomUpTo(screenWidth);
                    particles[index][1] = (short)(cameraY + screenHeight + GameMain.randomUpTo(40));
                    particles[index][2] = (short)GameMain.randomUpTo(2);
                    particles[index][3] = (short)GameMain.randomUpTo(3);
                    particles[index][4] = (short)GameMain.randomRange(2, 8);
                    particles[index][5] = (short)GameMain.randomUpTo(10);
                }
            }
        }

        if (selectedActor != -1) {
            Sprite actor = GameMain.npcs[selectedActor];
            int blink = GameCanvas.frameTick % 2;
            // The highlight is an 80 by 20 oval centered on the actor's x + 8, plus two stacked
            // rectangles; their colors alternate on even and odd frame ticks, and they use the
            // actor's y as depth.
            SceneRenderer.queueRoundShape((byte)2, actor.posX + 8 - 40, actor.posY - 10, 80, 20, 0, 360, true, 20, blink == 0 ? 7876608 : 16316616, actor.posY);
            SceneRenderer.queueRect((byte)1, actor.posX + 8 - 40, actor.posY, 80, 240, true, 36, blink == 0 ? 8929280 : 16306264, actor.posY);
            SceneRenderer.queueRect((byte)1, actor.posX - 40 + 8 + 2, actor.posY, 76, 240, true, 36, blink == 0 ? 7876608 : 16316616, actor.posY);
        }

        switch(weather) {
        case 2:
            SceneRenderer.queueImage(279, 0, 0, 20, (byte)0, 31);
        default:
        }
    }

    public final int clampCameraX(int x) {
        // Gives the camera x that would center the target, kept between 0 and the map width in
        // pixels minus the screen width. For a 30-column map of 16-pixel tiles (480 pixels), x =
        // 400 gives 400 - 120 = 280, which is clamped to 240. The upper bound is applied last, so
        // a map narrower than the screen gives a negative x.
        return (short)Math.min((short)Math.max((short)(x - this.cameraCenterX), 0), mapSize[0] * tileWidth - screenWidth);
    }

    public final int clampCameraY(int y) {
        // Same rule on the vertical axis, using the map height in pixels and cameraCenterY.
        return (short)Math.min((short)Math.max((short)(y - this.cameraCenterY), 0), mapSize[1] * tileHeight - screenHeight);
    }

    public final void followCamera(int targetX, int targetY) {
        // Moves at most scrollStep per call and snaps exactly once within reach. With the camera
        // at 0, center 120 and target x 300, the gap is 180, so the camera moves to 16; at a gap
        // of 10 it jumps straight to target - 120.
        if (Math.abs(targetX - cameraX - this.cameraCenterX) > scrollStep) {
            if (targetX - cameraX - this.cameraCenterX >= scrollStep) {
                cameraX += scrollStep;
            } else {
                cameraX -= scrollStep;
            }
        } else {
            cameraX = (short)(targetX - this.cameraCenterX);
        }

        cameraX = (short)Math.min(cameraX = (short)Math.max(cameraX, 0), mapSize[0] * tileWidth - screenWidth);
        if (Math.abs(targetY - cameraY - this.cameraCenterY) > scrollStep) {
            if (targetY - cameraY - this.cameraCenterY >= scrollStep) {
                cameraY += scrollStep;
            } else {
                cameraY -= scrollStep;
            }
        } else {
            cameraY = (short)(targetY - this.cameraCenterY);
        }

        cameraY = (short)Math.min(cameraY = (short)Math.max(cameraY, 0), mapSize[1] * tileHeight - screenHeight);
        // Arrival is tested against the clamped goal, so a target near a map edge still counts as
        // reached. The listener is cleared after it runs, so it fires only once.
        if (moveTargetActive) {
            short goalX = (short)Math.min((short)Math.max((short)(targetX - this.cameraCenterX), 0), mapSize[0] * tileWidth - screenWidth);
            short goalY = (short)Math.min((short)Math.max((short)(targetY - this.cameraCenterY), 0), mapSize[1] * tileHeight - screenHeight);
            if (Math.abs(cameraX - goalX) < 6 && Math.abs(cameraY - goalY) < 6) {
                moveTargetActive = false;
                if (this.listener != null) {
                    this.listener.step(this.callbackArg);
                    this.listener = null;
                    this.callbackArg = null;
                }

            }
        }
    }

    /**
     * The stored callback only fires from followCamera while moveTargetActive is true, which the
     * caller must set separately.
     */
    public final void setCallback(ScriptInterpreter interpreter, String argument) {
        this.listener = interpreter;
        this.callbackArg = argument;
    }

    /**
     * A point off the map is blocked. A -1 cell in layer 1 blocks, and a layer-1 tile must report
     * flag 15. A layer-0 tile, if present, must also report flag 15; with no layer data at all,
     * every point passes.
     */
    public final boolean isPassable(int x, int y) {
        if (mapLayers == null) {
            return true;
        } else if (x >= 0 && x < mapSize[0] * tileWidth && y >= 0 && y < mapSize[1] * tileHeight) {
            if (tileAt(x, y, 1) == -1) {
                return false;
            } else if (SceneRenderer.hasFlag(tileFlags[1][tileAt(x, y, 1) & 63], (byte)15)) {
                if (tileAt(x, y, 0) == -1) {
                    return true;
                } else {
                    return SceneRenderer.hasFlag(tileFlags[0][tileAt(x, y, 0) & 63], (byte)15);
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Uses the column-major index; an index outside the layer returns -1, the same value as an
     * empty cell. isPassable checks the map bounds first because truncating division would send
     * small negative x or y to column or row 0.
     */
    private static byte tileAt(int x, int y, int layer) {
        int index;
        return (index = x / tileWidth * mapSize[1] + y / tileHeight) >= 0 && index < mapLayers[layer].length ? mapLayers[layer][index] : -1;
    }

    /**
     * BattleController.bgImageIds maps battleBg to an image id, and ids 0 to 2 are fetched early;
     * other ids load nothing here.
     */
    public final void preloadBattleBg() {
        switch(BattleController.bgImageIds[this.battleBg]) {
        case 0:
            SceneRenderer.getImage(0);
            break;
        case 1:
            SceneRenderer.getImage(1);
            break;
        case 2:
            SceneRenderer.getImage(2);
        default:
        }

    }

    /**
     * Linear search on column 0; -1 means the id has no template, and every caller then skips the
     * object.
     */
    private int findTemplateIndex(int id) {
        for(int i = 0; i < this.objectTable.length; ++i) {
            if (this.objectTable[i][0] == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The hit box spans x from the object's x to x + width (end excluded), and y strictly between
     * bottom - height and bottom. Templates with a zero width or height never match, and the first
     * matching object in table order wins.
     */
    public final int findObjectAt(int x, int y) {
        if (mapObjects == null) {
            return -1;
        } else {
            for(int i = 0; i < mapObjects.length; ++i) {
                int template;
                if ((template = this.findTemplateIndex(mapObjects[i][0])) != -1) {
                    short width = this.objectTable[template][4];
                    short height = this.objectTable[template][5];
                    if (width != 0 && height != 0 && x >= mapObjects[i][1] && x < mapObjects[i][1] + width && y < mapObjects[i][2] && y > mapObjects[i][2] - height) {
                        return i;
                    }
                }
            }

            return -1;
        }
    }

    /**
     * File layout: unsigned column and row counts, signed tile width and height, columns * rows
     * layer bytes, a short count of tile types, then for each type a length-prefixed name in the
     * platform default charset and a short flag word. Errors are printed and loading stops, which
     * can leave the layer partly filled.
     */
    private void loadMapLayers(String path, int layer) {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            mapSize[0] = SceneRenderer.toUnsigned(in.readByte());
            mapSize[1] = SceneRenderer.toUnsigned(in.readByte());
            tileWidth = in.readByte();
            tileHeight = in.readByte();
            int size = mapSize[0] * mapSize[1];
            mapLayers[layer] = new byte[size];
            in.readFully(mapLayers[layer]);

            for(int i = 0; i < mapLayers[layer].length; ++i) {
                mapLayers[layer][i] = mapLayers[layer][i];
            }

            short count = in.readShort();
            this.tileNames[layer] = new String[count];
            this.tileFlags[layer] = new short[count];

            for(int i = 0; i < count; ++i) {
                byte nameLength;
                byte[] nameBytes = new byte[nameLength = in.readByte()];
                in.readFully(nameBytes);
                this.tileNames[layer][i] = new String(nameBytes);
                this.tileFlags[layer][i] = in.readShort();
            }

        } catch (Exception e) {
            System.out.println("map error:" + layer);
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Puts type-0 tiles back to active and untouched, type-1 tiles to active, and type-2 goals
     * back to waiting (state 0). events must already be loaded, because a null table throws here.
     */
    static void resetEvents() {
        for(int i = 0; i < events.length; ++i) {
            switch(events[i][0]) {
            case 0:
                events[i][4] = 1;
                events[i][5] = 0;
                break;
            case 1:
                events[i][4] = 1;
                break;
            case 2:
                events[i][4] = 0;
            default:
            }
        }

    }

    /**
     * A type-0 event that is still active marks itself touched and returns -2 - index, below the
     * not-found -1, so that one may step on it; an inactive one returns its index. An active
     * type-1 event is switched off with a shake, and the search goes on. A type-2 event
     * returns its index only while its state is 0. Any other type has a zero-size box and never
     * matches.
     */
    static byte triggerAt(int x, int y) {
        // With no events loaded, nothing can match.
        if (events == null) {
            return -1;
        } else {
            for(int i = 0; i < events.length; ++i) {
                short type = events[i][0];
                short left = events[i][1];
                short bottom = events[i][2];
                short state = events[i][4];
                // Types 0 and 1 use a 16 by 16 box and type 2 a 32 by 16 box, measured from left x
                // and upward from bottom y. With the existing return code, an active type-0 tile
                // at index 3 returns -5.
                int width = 0;
                int height = 0;
                switch(type) {
                case 0:
                case 1:
                    width = 16;
                    height = 16;
                    break;
                case 2:
                    width = 32;
                    height = 16;
                }

                // The y test is strict at both ends, so a point exactly on the bottom or top edge
                // misses.
                if (x >= left && x < left + width && y < bottom && y > bottom - height) {
                    switch(type) {
                    case 0:
                        if (state == 1) {
                            events[i][5] = 1;
                            return (byte)(-2 - i);
                        }

                        return (byte)i;
                    case 1:
                        if (state == 1) {
                            GameMain.shakeTimer = 3;
                            events[i][4] = 0;
                        }
                    default:
                        break;
                    case 2:
                        if (state == 0) {
                            return (byte)i;
                        }
                    }
                }
            }

            return -1;
        }
    }

    /**
     * Every object counts as a 16x16 cell here, whatever its template. With no objects, or in flight
     * mode, nothing is hit.
     */
    private static byte hitObstacle(int x, int y) {
        // The sense is reversed from the name: -1 means the point is on an object's cell and 0
        // means clear, as the corner checks in draw expect.
        if (mapObjects == null) {
            return 0;
        } else if (GameMain.flightMode) {
            return 0;
        } else {
            for(int i = 0; i < mapObjects.length; ++i) {
                short left = mapObjects[i][1];
                short bottom = mapObjects[i][2];
                if (x >= left && x < left + 16 && y < bottom && y > bottom - 16) {
                    return -1;
                }
            }

            return 0;
        }
    }

    /**
     * draw reads this array whenever particlesOn is set, so this must run first. All 15 particles
     * start at random on-screen positions with rise speeds from GameMain.randomRange(2, 8).
     */
    static void initParticles() {
        particles = new short[15][6];

        for(int i = 0; i < particles.length; ++i) {
            particles[i][0] = (short)GameMain.randomUpTo(screenWidth);
            particles[i][1] = (short)GameMain.randomUpTo(screenHeight);
            particles[i][2] = (short)GameMain.randomUpTo(2);
            particles[i][3] = (short)GameMain.randomUpTo(3);
            particles[i][4] = (short)GameMain.randomRange(2, 8);
            particles[i][5] = (short)GameMain.randomUpTo(10);
        }

    }

    static {
        // selectedActor and lastActor start at -1 so no actor is highlighted, and the camera
        // follows at up to 16 pixels per step.
        messageState = 0;
        scrollStep = 16;
        moveTargetActive = false;
        selectedActor = -1;
        lastActor = -1;
    }
}
