/*
 * Holds one stage's map: it parses "key value" stage settings, loads two tile layers from /map/
 * files and several short-grid tables from /data/ files, and every frame draws either the tiles or
 * a scrolling text dialog before updating and drawing objects, blockers, switch rows and overlays.
 * The order of calls matters: parseProperty must set dataKey and stageId before enterStage, which
 * clears old data and then loads layers, sprite, checkpoint, event and map tables that paint and
 * updateStage read. The camera, map size, tile size and most data tables are static, so every
 * instance and the static helpers share them. Tile arrays are column-major: index = x / tileWidth
 * * mapSize[1] + y / tileHeight.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StageMap
{

	/**
	 * Static, yet the constructor assigns them through this, so the newest StageMap sets the
	 * screen size seen by every instance and by the static helpers drawTiledBg and initSprites.
	 */
	static int screenWidth, screenHeight;
	/**
	 * drawDialog subtracts scrollY from the scroll limit when dialogState is -1.
	 */
	int scrollX, scrollY;

	/**
	 * Map size in tiles: [0] is the column count along x and [1] the row count along y, each read
	 * by loadTiles as an unsigned byte (0..255). Both layers write the same array, so the header
	 * of the layer loaded last is kept.
	 */
	static int mapSize[] = new int[2];
	/**
	 * drawOverlay draws an extra full-screen sprite when weather is 2. tileWidth and tileHeight
	 * are pixel sizes read as signed bytes; tileAt, drawTiles and the bounds checks divide or
	 * multiply by them.
	 */
	static byte weather = 0, tileWidth, tileHeight;
	static short monsters[][];
	byte exitZones[][] =
	{
		{
			0, 0, 13, 20
		},
		{
			13, 0, 16, 20
		},
		{
			0, 20, 14, 20
		},
		{
			14, 20, 15, 20
		}
	};
	static boolean initialized = false;

	/**
	 * Shifts which wind sequence each type 72 object plays: drawSprites selects by (i + gx) % 3
	 * and sets gx again with GameWorld.randomRange(1, 5) each time a sequence reaches its last
	 * frame.
	 */
	int gx = 4;

	int frameRects[][] =
	{
		{
			0, 0, 14, 23
		},
		{
			14, 0, 19, 31
		},
		{
			33, 0, 22, 38
		},
		{
			55, 0, 29, 46
		}
	};

	int spriteOffsets[][] =
	{
		{
			0, 0
		},
		{
			5, 4
		},
		{
			8, 7
		},
		{
			14, 12
		}
	};

	/**
	 * While true, paint calls drawDialog in place of drawTiles; drawDialog sets it back to false
	 * once the scroll passes its limit.
	 */
	public static boolean dialogShown = false;
	/**
	 * 0 selects frame sprite 18 and 1 selects 19; any other value keeps 18, and -1 also skips the
	 * frame sprite, skips the panels and uses the scrollY-based limit.
	 */
	public static byte dialogState;

	byte[][] layoutRects =
	{
		{
			0, 0, 17, 17
		},
		{
			17, 0, 17, 17
		},
		{
			34, 0, 17, 17
		},
		{
			0, 17, 17, 17
		},
		{
			17, 17, 17, 17
		},
		{
			34, 17, 17, 17
		}
	};

	public static final byte MODE_A = 0;
	public static final byte MODE_B = 1;
	public static final byte MODE_C = 2;
	/**
	 * Largest number of pixels the camera moves on each axis during one moveCamera call.
	 */
	public static byte moveStep = 16;
	/**
	 * Screen position at which the followed point should sit; enterStage sets them to half the
	 * screen width and half the height plus 20, so a 240x320 screen gives 120 and 180.
	 */
	int cameraOffsetX, cameraOffsetY;

	/**
	 * When true, updateStage calls moveSprites, which reads spriteSlots, so initSprites has to run
	 * before this is set.
	 */
	static boolean spriteActive;

	// 地图数据及其偏移量
	static byte mapLayers[][] = new byte[2][];
	/**
	 * Per layer, one value for each tile property index; canWalk indexes it with the low 6 bits of
	 * a tile byte and passes the value to Painter.isPassable.
	 */
	short tileEvents[][] = new short[2][];
	/**
	 * Per layer, the property names read by loadTiles and handed to Painter.setLayerNames.
	 */
	String mapNames[][] = new String[2][];

	public static final short SPRITE_SIZE_A = 20;
	public static final short SPRITE_SIZE_B = 30;
	/**
	 * drawDialog places the fade at this depth minus 2, the panels at minus 1 and the frame sprite
	 * at this value, so these three depths stay distinct.
	 */
	public static final short LAYER_DEPTH_FRONT = 2000;
	public static final short STATE_DONE = 5000;
	public static final short LAYER_DEPTH_BACK = 9000;
	public static final short PLAYER_INDEX = 10;
	public static final short SPRITE_SIZE_C = 20;
	public static final short DIALOG_WIDTH = 350;
	/**
	 * Raw rows from loadEvents; enterStage sets it to null.
	 */
	public static short pathData[][];

	/**
	 * 参数
	 */
	byte stageId;
	/**
	 * stageName, dataKey and the fields below are filled by parseProperty; dataKey builds the /map
	 * and /data file names used by enterStage.
	 */
	String stageName;
	String dataKey;
	static int bgmId;
	byte enemyIds[];
	String enemyNames[];
	int enemyLevel;
	short battleBg;
	int openEffect, closeEffect;
	
	/**
	 * Static and assigned by the constructor, so every instance calls the most recently supplied
	 * GameWorld.
	 */
	static GameWorld game;
	private byte[][] dialogRects =
	{
		{
			0, 0, 44, 51
		},
		{
			44, 0, 13, 14
		},
		{
			44, 14, 18, 21
		},
	};
	/**
	 * 每行：精灵id、图像id、x偏移、y偏移、宽、高
	 */
	final short spriteTable[][] =
	{
		{
			0, 112, -8, 0, 16, 16
		},
		{
			1, 120, -8, 0, 32, 16
		},
		{
			2, 133, 0, 0, 0, 0
		},
		{
			3, 132, -27, 1, 32, 32
		},
		{
			4, 138, 0, 0, 76, 48
		},
		{
			5, 102, 0, 0, 64, 48
		},
		{
			6, 141, 0, 0, 0, 0
		},
		{
			7, 142, 0, 0, 0, 0
		},
		{
			8, 173, 0, 0, 28, 21
		},
		{
			9, 149, -49, 8, 16, 16
		},
		{
			10, 158, -28, 11, 16, 16
		},
		{
			11, 159, -26, 0, 16, 16
		},
		{
			12, 149, 0, 0, 0, 0
		},
		{
			13, 169, -25, 2, 32, 32
		},
		{
			14, 130, -19, 16, 160, 112
		},
		{
			15, 139, -16, 16, 128, 80
		},
		{
			16, 171, 0, 0, 0, 0
		},
		{
			17, 170, 0, 0, 0, 0
		},
		{
			18, 160, 3, 0, 16, 48
		},
		{
			19, 160, 0, 0, 48, 16
		},
		{
			20, 100, 0, 0, 64, 56
		},
		{
			21, 101, 0, 0, 16, 16
		},
		{
			22, 103, 0, 0, 16, 16
		},
		{
			23, 114, 0, 10, 96, 64
		},
		{
			24, 115, 0, 0, 48, 80
		},
		{
			25, 129, 0, 0, 32, 32
		},
		{
			26, 131, 0, -5, 0, 0
		},
		{
			27,104,0,0,48,32
		},
		{
			28,119,-26,0,16,32
		},
		{
			29,134,-10,0,48,32
		},
		{
			30,146,1,1,32,16
		},
		{
			31,162,-5,-7,0,0
		},
		{
			32,164,-2,-4,0,0
		},
		{
			33,165,-2,0,16,16
		},
		{
			34,166,2,-4,48,16
		},
		{
			35,144,0,52,48,48
		},
		{
			36,147,0,0,32,16
		},
		{
			37,105,0,0,48,16
		},
		{
			38,121,0,0,16,32
		},
		{
			39,106,0,0,48,16
		},
		{
			40,107,0,0,58,45
		},
		{
			41,108,0,0,58,40
		},
		{
			42,109,0,0,0,0
		},
		{
			43,111,0,0,0,0
		},
		{
			44,113,0,0,0,0
		},
		{
			45,117,0,0,48,16
		},
		{
			46,122,0,0,16,16
		},
		{
			47,123,0,0,0,0
		},
		{
			48,124,0,0,0,0
		},
		{
			49,125,0,0,32,32
		},
		{
			50,126,0,0,32,31
		},
		{
			51,128,0,0,0,0
		},
		{
			52,135,0,0,16,16
		},
		{
			53,143,0,0,48,16
		},
		{
			54,156,0,0,32,16
		},
		{
			55,127,0,0,16,16
		},
		{
			56,161,0,0,16,16
		},
		{
			57,140,0,4,0,0
		},
		{
			58,145,0,0,16,32
		},
		{
			59,163,0,0,0,0
		},
		{
			60,148,0,0,38,48
		},
		{
			61,151,0,0,45,29
		},
		{
			62,152,0,0,32,63
		},
		{
			63,153,0,0,32,48
		},
		{
			64,157,0,0,26,22
		},
		{
			65,172,0,0,31,31
		},
		{
			66,116,0,4,0,0
		},
		{
			67,110,0,0,0,0
		},
		{
			68,150,0,0,32,80
		},
		{
			69,118,0,0,48,26
		},
		{
			70,154,0,0,48,48
		},
		{
			71,168,-3,0,74,48
		},
		{	
			72,167,0,0,0,0
		},
		{	
			73,155,0,0,0,0
		},
		{	
			74,136,0,0,0,0
		},
		{	
			75,137,0,0,0,0
		}
	};
	/**
	 * Object rows: [0] sprite id looked up in spriteTable, [1] x and [2] y of the bottom-left
	 * corner, [3] layer byte passed to Painter. loadEventData and loadEvents fill it; drawSprites,
	 * findEventAt, updateBlockers and checkBlocked read it.
	 */
	static short events[][];
	/**
	 * Top-left of the view in map pixels; moveCamera keeps each value between 0 and the map size
	 * minus the screen size, while setCamera applies no limit.
	 */
	static int cameraX, cameraY;

	// 地图常量
	public static final byte FACE_DOWN = 0;
	public static final byte FACE_UP = 1;
	public static final byte FACE_LEFT = 2;
	public static final byte FACE_RIGHT = 3;
	public static final byte FACE_NONE = 4;
	public static final byte KIND_A = 0;
	public static final byte KIND_B = 1;
	public static final byte KIND_C = 2;
	public static final byte KIND_D = 3;
	public static final byte KIND_E = 4;
	public static final byte KIND_F = 5;
	public static final byte KIND_G = 6;
	public static final byte PATH_A = 0;
	public static final byte PATH_B = 1;
	public static final byte PATH_C = 2;
	public static final byte PATH_D = 3;
	public static final byte PATH_E = 4;
	public static final byte PATH_F = 5;
	public static final byte FLAG_B = 1;
	public static final byte FLAG_A = 0;
	public static final byte FLAG_C = 2;
	public static final byte ANIM_A = 0;
	public static final byte ANIM_B = 1;
	public static final byte ANIM_C = 2;
	public static final byte ANIM_D = 3;
	public static final byte ANIM_E = 4;
	public static final byte ANIM_F = 5;
	public static final byte ANIM_G = 6;
	public static final byte EVT_A = 0;
	public static final byte EVT_B = 1;
	public static final byte EVT_C = 2;
	public static final byte EVT_D = 3;
	public static final byte EVT_E = 4;
	/**
	 * Switch rows loaded from /data/sg{stageId}.bin: [0] type (0, 1 or 2), [1] x, [2] y, [4] flag,
	 * [5] a second flag that type 0 rows use. checkEvents, findInteractable, resetEvents and
	 * noActiveTriggers read and change the flags in place.
	 */
	static short bgSprites[][];
	static short checkpointData[][];
	/**
	 * Set by updateBlockers while all four probe points of the active character fall inside object
	 * boxes; it lets waitCounter grow on stage 66.
	 */
	boolean triggered;
	boolean arrived;
	/**
	 * Set by loadScene from stageId and read by updateSpecial, which uses columns 2, 3 and 4.
	 */
	static short specialSprites[][];
	/**
	 * Rows loaded from /data/y_{dataKey}.bin and read by drawWeather.
	 */
	short weatherSprites[][];
	/**
	 * Fifteen rows once initSprites has run: [0] x, [1] y, [4] the upward speed per frame, and
	 * [2], [3], [5] random values drawn again whenever a row respawns.
	 */
	static short spriteSlots[][];
	static int waitCounter = 0;
	short shakeOffset = 0;
	/**
	 * 参数
	 */
	public static String[] dialogLines;
	/**
	 * Label passed to callbackTarget.executeFrom when fireCallback runs.
	 */
	String callbackArg;
	EventScript callbackTarget;
	/**
	 * Index into GameWorld.npcs of the character that drawEnemyBar draws around; -1 turns the bar
	 * off.
	 */
	static byte enemyIndex = -1;
	/**
	 * Index into GameWorld.npcs for drawPanel; -1 makes it return at once.
	 */
	static byte npcIndex = -1;
	static int spawnX;
	static int spawnY;
	static int lastWeather = -1;
	/**
	 * Rows from /data/md_{dataKey}.bin: [0] type, [1] x, [2] y, [3] a byte value, [4] flag;
	 * drawAnimations and findNpcAt read them.
	 */
	static short mapData[][];

	/**
	 * 把地图绘制信息清空
	 */
	public void clearTileCache()
	{
		// Only the tile bytes are dropped; tileEvents and mapNames stay until loadTiles overwrites
		// them. System.gc asks the VM to reclaim the old arrays before the next map is loaded.
		mapLayers = new byte[2][];
		System.gc();
	}

	/**
	 * 解析一行 "键 值" 形式的关卡参数
	 */
	public void parseProperty(String line)
	{
		// parts[0] is the key and parts[1] the value; keys not matched below are ignored. For
		// example "BGM 3" sets bgmId to 3, and "enemys 2,5" sets enemyIds to {2, 5}.
		String[] parts = EventScript.split(line, " ");
		if (parts[0].equals("id"))
		{
			stageId = (byte) EventScript.toInt(parts[1]);
		}
		else if (parts[0].equals("name"))
		{
			stageName = parts[1];
		}
		else if (parts[0].equals("dat"))
		{
			dataKey = parts[1];
		}
		else
		{
			if (parts[0].equals("weather"))
			{
				// The same value is read as a number and also split on commas into enemyNames.
				weather = (byte) EventScript.toInt(parts[1]);
				String[] values = EventScript.split(parts[1], ",");
				enemyNames = new String[values.length];
				for (int i = 0; i < enemyNames.length; i++)
				{
					enemyNames[i] = values[i];
				}
				return;
			}
			if (parts[0].equals("BGM"))
			{
				bgmId = EventScript.toInt(parts[1]);
			}
			else if (parts[0].equals("enemys"))
			{
				if (!parts[1].equals("null"))
				{
					String[] values = EventScript.split(parts[1], ",");
					enemyIds = new byte[values.length];
					for (int i = 0; i < enemyIds.length; i++)
					{
						enemyIds[i] = (byte) EventScript.toInt(values[i]);
					}
					return;
				}
				// A value of "null" clears both enemyIds and enemyNames.
				enemyIds = null;
				enemyNames = null;
			}
			else if (parts[0].equals("battleBg"))
			{
				battleBg = (short) EventScript.toInt(parts[1]);
			}
			else if (parts[0].equals("openEffect"))
			{
				openEffect = EventScript.toInt(parts[1]);
			}
			else if (parts[0].equals("closeEffect"))
			{
				closeEffect = EventScript.toInt(parts[1]);
			}
			else if (parts[0].equals("enemyLevel"))
			{
				enemyLevel = EventScript.toInt(parts[1]);
			}
		}
	}

	/**
	 * Resets the camera to 0,0 before storing game; the width and height go to the static fields
	 * shared by all instances.
	 */
	public StageMap(GameWorld game, int width, int height)
	{
		this.screenWidth = width;
		this.screenHeight = height;
		setCamera(0, 0);
		this.game=game;
	}

	/**
	 * Stores the position without clamping; moveCamera is the path that keeps the camera inside
	 * the map.
	 */
	public static void setCamera(int x, int y)
	{
		cameraX = x;
		cameraY = y;
	}

	/**
	 * For each object row it finds the spriteTable row with the same id, skips ids not in the
	 * table, and draws at the row position plus the table's x and y offsets, anchored bottom-left.
	 * Most sprites sort by depth y + 22, so for y = 100 the depth is 122; some rows use a fixed
	 * depth, an extra copy or an animated frame.
	 */
	public void drawSprites()
	{
		short posX, posY, offsetX, offsetY, type, index;
		byte layer;
		int spriteIndex;
		int tick = GameCanvas.animTick2;
		// 绘制本地精灵资源
		if (events == null)
		{
			return;
		}

		for (int i = 0; i < events.length; i++)
		{
			index = events[i][0];
			posX = events[i][1];
			posY = events[i][2];
			layer = (byte) events[i][3];
			spriteIndex = findSpriteIndex(index);
			if (spriteIndex == -1)
			{
				continue;
			}
			offsetX = spriteTable[spriteIndex][2];
			offsetY = spriteTable[spriteIndex][3];
			type = spriteTable[spriteIndex][1];
			// SPRITE_SIZE_B - 8 is 22, so objects lower on the map get a larger depth value.
			int playerLayer = (short) (posY + SPRITE_SIZE_B - 8);
			// The cases are table row indices; in spriteTable every row's id equals its index, so
			// they also match the event's sprite id.
			switch (spriteIndex)
			{
				case 7:
					Painter.drawSprite(type, posX + offsetX, posY + offsetY, Graphics.BOTTOM | Graphics.LEFT, layer,
							LAYER_DEPTH_FRONT);
					break;
				// Rows 11, 14 and 15 draw a second copy 58, 99 or 81 pixels to the right, with
				// layer argument 1 in place of the row's layer byte.
				case 11:
					Painter.drawSprite(type, posX + offsetX, posY + offsetY, Graphics.BOTTOM | Graphics.LEFT, layer,
							playerLayer);
					Painter.drawSprite(type, posX + 58 + offsetX, posY + offsetY, Graphics.BOTTOM | Graphics.LEFT, (byte) 1,
							playerLayer);
					break;
				case 14:
					Painter.drawSprite(type, posX + offsetX, posY + offsetY, Graphics.BOTTOM | Graphics.LEFT, layer,
							playerLayer);
					Painter.drawSprite(type, posX + 99 + offsetX, posY + offsetY, Graphics.BOTTOM | Graphics.LEFT, (byte) 1,
							playerLayer);
					break;
				case 15:
					Painter.drawSprite(type, posX + offsetX, posY + offsetY, Graphics.BOTTOM | Graphics.LEFT, layer,
							playerLayer);
					Painter.drawSprite(type, posX + 81 + offsetX, posY + offsetY, Graphics.BOTTOM | Graphics.LEFT, (byte) 1,
							playerLayer);
					break;
				// Drawn 20 deeper than the default depth for the same y.
				case 16:
				case 17:
				case 59:
					Painter.drawSprite(type, posX + offsetX, posY + offsetY, Graphics.BOTTOM | Graphics.LEFT, layer,
							playerLayer + 20);
					break;
				case 57:
					Painter.drawSprite(type, posX + offsetX, posY + offsetY, Graphics.BOTTOM | Graphics.LEFT, layer,
							LAYER_DEPTH_FRONT-3);
					break;
				case 66:
					// animTick2 % 9 / 3 gives 0, 1 or 2, each held for 3 ticks, and selects a
					// 14x22 frame at source x 0, 14 or 28; tick 7 gives 7 / 3 = 2 and x = 28.
					Painter.drawSprite(type, posX + offsetX, posY + offsetY, 14 * (GameCanvas.animTick2 % 9 / 3), 0, 14, 22, Graphics.BOTTOM | Graphics.LEFT, layer, playerLayer + 14);
					break;
				case 67:
					Painter.drawSprite(type, posX + offsetX, posY + offsetY, Graphics.BOTTOM | Graphics.LEFT, layer, 20);
					break;
				case 72:
					// Each entry is a frame index into AnimData.FRAME_OFFSETS, shown for one tick;
					// columns 3 and 5 of that frame are subtracted from the draw position. All
					// four arrays have 52 entries.
					byte[] wind1={0,0,0,0,0,1,1,1,1,1,0,0,0,0,0,2,2,2,2,2
							,3,3,3,4,4,4,5,5,5,5
							,5,7,7,7,7,7,5,5,5,5
							,5,6,6,6,6,6,8,8,8,9
							,9,0};
					byte[] wind2={0,0,0,0,0,1,1,1,1,1,0,0,0,0,0,2,2,2,2,2,0,0,0,0,0,1,1,1,1,1,0,0,0,0,0,2,2,2,2,2,0,0,0,0,0,1,1,1,1,1,0,0};
					byte[] wind3={0,0,0,0,0,1,1,1,1,1,0,0,0,0,0,2,2,2,2,2
							,3,3,3,4,4,4,5,5,5,5
							,5,7,7,7,7,7,5,5,5,5
							,5,6,6,6,6,6,8,8,8,9
							,9,0};
					byte[] wind4={0,0,0,0,0,1,1,1,1,1,0,0,0,0,0,2,2,2,2,2,0,0,0,0,0,1,1,1,1,1,0,0,0,0,0,2,2,2,2,2,0,0,0,0,0,1,1,1,1,1,0,0};
					byte[] ws;
					if ((i+gx)%3==0)
						ws=wind1;
					else if ((i+gx)%3==1)
						ws=wind2;
					else if ((i+gx)%3==2)
						ws=wind3;
					else
						ws=wind4;
					// n runs from 0 to 51 because every sequence has 52 entries.
					int n=tick%ws.length;
					if (n<ws.length)
					Painter.drawSprite(type, AnimData.baseX, AnimData.baseY, posX+offsetX - AnimData.FRAME_OFFSETS[ws[n]][3], posY+offsetY - AnimData.FRAME_OFFSETS[ws[n]][5], ws[n],false,playerLayer);
					// n is 51 on the last tick of a cycle; choosing a new gx there changes which
					// sequence each object plays in the next cycle.
					if (n==51)
					{
						gx=GameWorld.randomRange(1, 5);
						int resetFrame=0;
					}

					break;
				case 73:
					// Even rows show frames 0 to 3, one per tick; odd rows hold each frame for 2
					// ticks and then hide for 2 ticks (-1). The source x is 1 + frame * 27, so
					// frame 3 starts at x 82 with a 26x23 cut.
					byte[] blood={0,1,2,3};
					byte[] blood9={0,0,1,1,2,2,3,3,-1,-1};
					byte[] blood2 = null;
					if (i%2==0)
						blood2=blood;
					else
						blood2=blood9;
					if (blood2[tick%blood2.length]!=-1)
					Painter.drawSprite(type, posX + offsetX, posY + offsetY, 1+blood2[tick%blood2.length]*27, 1, 26, 23, Graphics.BOTTOM | Graphics.LEFT, layer, playerLayer);
					break;
				case 74:
						// Frames stack vertically 15 pixels apart; animTick2 % 6 / 2 steps through
						// 0, 1 and 2, each held for 2 ticks.
						Painter.drawSprite(type, posX + offsetX, posY + offsetY, 0, 15 * (GameCanvas.animTick2%6 / 2), 22, 15, Graphics.BOTTOM | Graphics.LEFT, layer, playerLayer);
					break;
				case 75:
					// Same timing as row 74, with frames placed side by side 17 pixels apart.
					Painter.drawSprite(type, posX + offsetX, posY + offsetY, 17 * (GameCanvas.animTick2%6 / 2), 0, 17, 16, Graphics.BOTTOM | Graphics.LEFT, layer, playerLayer);
				break;
				default:
					Painter.drawSprite(type, posX + offsetX, posY + offsetY, Graphics.BOTTOM | Graphics.LEFT, layer,
							playerLayer);
					break;
			}
		}
	}

	/**
	 * 加载对象事件配置数据
	 * 数据文件路径为 "/data/{场景类型}.bin"，关卡 59 使用 "/data/binghu.bin"
	 * 读取结果逐行复制到 events
	 */
	void loadEvents(String stageType)
    {
		// 组装二进制数据文件路径（格式：/data/{场景类型}.bin）
		String dataPath = "/data/" + stageType + ".bin";
		// Stage 59 reads a fixed file in place of the one named by stageType.
		if(stageId==59)
			dataPath="/data/binghu.bin";
		// 使用二进制方式读取数据
		pathData = game.loadShortGrid(dataPath);
		Vector addedEvents=new Vector();
		// When loadShortGrid returns null, events keeps its previous value. Otherwise each row is
		// copied into a new array, so later changes to events do not alter pathData rows.
		if (pathData != null)
		{
			for (int i =0;i<pathData.length;i++)
				addedEvents.addElement(pathData[i]);
			events=new short[addedEvents.size()][];
			for (int k=0;k<events.length;k++)
			{
				short[] q=(short[])addedEvents.elementAt(k);
				events[k]=new short[q.length];
				System.arraycopy(q, 0, events[k], 0, q.length);
			}
		}
    }
	/**
	 * 加载事件数据
	 */
	void loadEventData(String stageType)
	{
		// Object rows come from /data/{stageType}.bin and the second table from
		// /data/y_{stageType}.bin; both fields are set to null first so the old arrays are
		// released before the new loads.
		events=null;
		weatherSprites=null;
		String dataPath = "/data/" + stageType + ".bin";
		events = game.loadShortGrid(dataPath);
		String mdat="/data/y_" + stageType + ".bin";
		weatherSprites=game.loadShortGrid(mdat);
	}
	/**
	 * 加载动画数据
	 */
	void loadMapData(String stageType)
    {
		mapData=null;
		// Same naming rule as the other tables, with the md_ prefix.
		String mdat="/data/md_" + stageType + ".bin";
		mapData=game.loadShortGrid(mdat);
    }

	/**
	 * The "b" file fills layer 0 and the "a" file layer 1, and each layer's names go to Painter as
	 * 1 and 2 right after that layer loads. Both files write the shared mapSize and tile size, so
	 * the "a" header is the one kept.
	 */
	void loadTileLayers()
    {
		// 加载背景图层
		loadTiles("/map/" + dataKey + "b.dat", 0);
		
		Painter.setLayerNames(mapNames[0], 1);
		// 加载前景图层
		loadTiles("/map/" + dataKey + "a.dat", 1);
		Painter.setLayerNames(mapNames[1], 2);
    }

	/**
	 * Layers must load before anything that reads mapSize; sprite and checkpoint tables are keyed
	 * by stageId and the event and map tables by dataKey. loadScene is not called from here.
	 */
	public void enterStage()
    {
    	// 清除地图数据
    	clearTileCache();
    	pathData = null;
    	events=null;
		cameraOffsetX = screenWidth / 2;
		// 计算相机的Y轴偏移量
		cameraOffsetY = screenHeight / 2 + 20;
    	loadTileLayers();
    	// 加载精灵数据
		loadSpriteData(stageId);
		loadCheckpoint(stageId);
		loadEventData(dataKey);
		loadMapData(dataKey);
    }
	/**
	 * Fills a fixed 240x320 rectangle at the camera position, whatever screenWidth and
	 * screenHeight are.
	 */
	public void drawBackground(Graphics g)
    {
    	// 设置地图绘制的背景颜色为黑色
		g.setColor(0);
		// 填充整个屏幕区域，使用当前的 cameraX 和 cameraY 作为左上角坐标
		// 填充的宽度为 240 像素，高度为 320 像素
		g.fillRect(cameraX, cameraY, 240, 320);
    }

	/**
	 * Counter drawDialog advances each call: by 1 normally, by 3 while GameCanvas.backPressed is
	 * set. Text moves up 2 pixels per count.
	 */
	int dialogScroll;

	void drawDialog()
	{
		int dialogIndex = 18;
		switch (dialogState)
		{
			case 0:
				dialogIndex = 18;
				break;
			case 1:
				dialogIndex = 19;
				break;
		}
		game.drawFadeOverlay(0, LAYER_DEPTH_FRONT - 2);
		if (dialogState != -1)
			Painter.drawSprite(dialogIndex, cameraX, cameraY, Graphics.TOP | Graphics.LEFT, (byte) 0,
					LAYER_DEPTH_FRONT);
		if (dialogLines != null)
		{
			int offy;
			if (dialogState == -1)
			{
				// Scroll limit: for 5 lines with dialogState not -1 it is (5 * 22 + 320 - 180 +
				// 20) / 2 = 135, so the dialog ends on the call where dialogScroll first exceeds
				// 135.
				offy = (dialogLines.length * 22 + 320 - scrollY + 20) / 2;

			}
			else
			{
				Painter.fillPanel((byte) 1, cameraX, cameraY + 320, 240, 17, true, Graphics.BOTTOM
						| Graphics.LEFT, 0, LAYER_DEPTH_FRONT - 1);
				Painter.fillPanel((byte) 1, cameraX, cameraY, 240, 195, true, Graphics.TOP | Graphics.LEFT, 0,
						LAYER_DEPTH_FRONT - 1);
				offy = (dialogLines.length * 22 + 320 - 180 + 20) / 2;
			}

			for (int i = 0; i < dialogLines.length; i++)
            {
				// Lines equal to this placeholder are not drawn but still keep their 19-pixel
				// slot.
				if(dialogLines[i].equals("…………"))
					continue;
				// Line i sits at cameraY + 340 + 19 * i - 2 * dialogScroll, centred on the middle
				// of a 240-pixel-wide view.
				Painter.drawText((byte) 4, dialogLines[i], cameraX + 120,
						cameraY + 320 + 20 + i * 19 - dialogScroll * 2,
						Graphics.BOTTOM | Graphics.HCENTER, 0x0934A8, 0x14DFB6, LAYER_DEPTH_FRONT - 2);
            }
			if(GameCanvas.backPressed)
				dialogScroll+=3;
			else
			dialogScroll++;
			// On finishing it clears the fast-forward flag and the dialog state, runs the first
			// NPC's callback, then switches the screen to 7.
			if (dialogScroll > offy)
			{
				GameCanvas.backPressed=false;
				dialogShown = false;
				dialogScroll = 0;
				GameWorld.npcs[0].fireCallback();
				GameCanvas.setScreen((byte) 7);
			}
			Painter.drawText((byte) 4, "快进", cameraX,
					cameraY + 320, Graphics.BOTTOM | Graphics.LEFT,  0xFFFFFF,
					LAYER_DEPTH_FRONT);
		}
		else
		{
			// With no lines the dialog is a pause: after 151 calls it switches to screen 7 without
			// running any callback.
			dialogScroll++;
			if (dialogScroll > 150)
			{
				dialogShown = false;
				dialogScroll = 0;
				GameCanvas.setScreen((byte) 7);
			}
		}
	}

	/**
	 * 地图绘制方法，负责渲染地图背景
	 * @param g Graphics对象，用于绘图操作
	 */
	public void paint(Graphics g)
	{
		// Tiles and dialog need the layer arrays; updateStage and drawWeather still run when they
		// are missing.
		if (mapLayers != null)
		{
			if (dialogShown)
			{
				// 绘制对话框
				drawDialog();
			}
			else
			{
				drawTiles(g);//绘制地图
			}
		}
		updateStage();
		drawWeather();
	}

	/**
	 * Runs every frame after the tiles or dialog: objects, blockers on stage 66, switch rows,
	 * specials, rising sprites when active, then the enemy bar, the panel and the weather overlay.
	 */
	public void updateStage()
    {
    	// 绘制地图中的精灵
		drawSprites();
		
	    updateBlockers();
	    //更新地图路径事件
	    checkEvents();
		drawWeather();
		updateSpecial();
		if(spriteActive)
		moveSprites();
		// 绘制敌人状态栏
		drawEnemyBar();

		// 绘制面板
		drawPanel();

		// 绘制覆盖层
		drawOverlay();
    }

	/**
	 * Camera x that puts x at cameraOffsetX, limited to 0..map width - screen width. With a
	 * 30-tile map of 16-pixel tiles, a 240 screen and offset 120, x = 400 gives 280, clamped to
	 * 240. Math.min is applied last, so a map narrower than the screen gives a negative result.
	 */
	public int clampX(int x)
	{
		return (short) Math.min((short) Math.max((short) (x-cameraOffsetX), 0), mapSize[0] * tileWidth - screenWidth);
	}

	public int clampY(int y)
	{
		return (short) Math.min((short) Math.max((short) (y-cameraOffsetY), 0), mapSize[1] * tileHeight - screenHeight);
	}

/**
 * Each axis moves by moveStep while the gap to the target is larger than moveStep, otherwise it
 * snaps to the target; a gap of 50 with step 16 moves 16, a gap of 10 jumps straight there. After
 * clamping, a pending tap fires the callback once the camera is within 6 pixels of its clamped
 * target.
 */
public void moveCamera(int x,int y)
{
	//x方向
	if (Math.abs(x - cameraX-cameraOffsetX) > moveStep)
	{
		if (x - cameraX -cameraOffsetX >=moveStep)
		{
			cameraX+=moveStep;
		}
		else
		{
			cameraX-=moveStep;
		}
	}
	else
	{
		cameraX = (short)(x -cameraOffsetX);
	}
	cameraX = (short) Math.max(cameraX, 0);
	cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - screenWidth);
	//y方向
	if (Math.abs(y - cameraY-cameraOffsetY) > moveStep)
			{
				if (y - cameraY -cameraOffsetY>=moveStep)
				{
					cameraY+=moveStep;
				}
				else
				{
					cameraY-=moveStep;
				}
			}
			else
			{
				cameraY = (short)(y -cameraOffsetY);
			}
			cameraY = (short) Math.max(cameraY, 0);
			cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - screenHeight);
		
			if(pendingTap&&isNear(x, y))
			{
				pendingTap=false;
				fireCallback();
			}
			
}
/**
 * Builds the same clamped target as clampX and clampY and returns true when the camera is less
 * than 6 pixels from it on both axes.
 */
public boolean isNear(int x, int y)
{
	int range=6;
	short f = (short) Math.min((short) Math.max((short) (x - cameraOffsetX), 0), mapSize[0] * tileWidth - screenWidth);
	short e = (short) Math.min((short) Math.max((short) (y - cameraOffsetY), 0), mapSize[1] * tileHeight - screenHeight);
	if(Math.abs(cameraX-f)<range&&Math.abs(cameraY-e)<range)
		return true;
	return false;
}
/**
 * Static flag that moveCamera clears just before it calls fireCallback.
 */
static boolean pendingTap;
public void setCallback(EventScript script,String callbackLabel)
{
	callbackTarget = script;
	this.callbackArg = callbackLabel;
}

	/**
	 * Runs the stored script from its label at most once; both fields are cleared after
	 * executeFrom returns.
	 */
	public void fireCallback()
	{
		if (callbackTarget != null)
		{
			callbackTarget.executeFrom(callbackArg);
			callbackTarget = null;
			callbackArg = null;
		}
	}
	/**
	 * 检查指定位置是否可行走
	 * 
	 * @param x
	 *            X坐标
	 * @param y
	 *            Y坐标
	 * @return boolean 是否可行走
	 */
	public boolean canWalk(int x, int y)
	{
		// 检查地图数据是否为空
		if (mapLayers == null)
			return true;
		// 检查坐标是否在地图范围内
		if (x < 0 || x >= mapSize[0] * tileWidth || y < 0 || y >= mapSize[1] * tileHeight)
		{
			// Points outside the map are never walkable, while a stage with no layer arrays lets
			// every point through.
			return false;
		}
		// 获取中间层和表层的瓦片事件类型
		if (tileAt(x, y, 1) == -1)
			return false;
		// Layer 1 decides first: its tile must be present and passable under mask 15. Layer 0 then
		// blocks only when it has a tile (not -1) that fails the same test.
		if (Painter.isPassable(tileEvents[1][getIndex((int)tileAt(x, y, 1))], (byte) 15))
		{
			if (tileAt(x, y, 0) == -1)
				return true;
			if (Painter.isPassable(tileEvents[0][getIndex((int)tileAt(x, y, 0))], (byte) 15))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Column-major lookup; with 16-pixel tiles and 20 rows, x = 40 and y = 70 give 2 * 20 + 4 =
	 * 44. An index outside the layer returns -1, the same value as a stored empty tile byte.
	 */
	public static byte tileAt(int x, int y, int layer)
	{
		int tileIndex = x / tileWidth * mapSize[1] + y / tileHeight;
		if (tileIndex < 0 || tileIndex >= mapLayers[layer].length)
		{
			return -1;
		}
		return mapLayers[layer][tileIndex];
	}

	/**
	 * 取瓦片值的第 6、7 位作为翻转方式
	 */
	public static int getFlip(int index)
	{
		// Bits 6 and 7 give 0..3; for a sign-extended byte, the arithmetic shift still leaves
		// those two bits at the bottom, so byte 0x85 (-123) gives 2.
		return index >> 6 & 3;
	}

	public static int getRotation(int index)
	{
		// Shifting left 1 and right 7 moves bit 6 to bit 0, so a tile byte of 0x40 gives 1.
		return index << 1 >> 7 & 1;
	}

	/**
	 * 获取瓦片索引 通过掩码运算提取索引值的低6位
	 */
	public static int getIndex(int index)
	{
		// Low 6 bits, 0..63, used both as the tileEvents index and as the tile image offset.
		return index & 63;
	}

	/**
	 * 将有符号字节转换为无符号值 用于处理可能为负数的字节数据
	 */
	static int toUnsigned(byte value)
	{
		// Adds 256 to negative bytes, so -1 becomes 255 and -128 becomes 128.
		int result = value;
		if (value < 0)
		{
			result += 256; // 处理负数情况
		}
		return result;
	}

	/**
	 * 绘制战斗背景
	 */
	public void drawBattleBackground()
	{
		// 根据战斗背景编号对应的表值选择背景图像
		switch (BattleScreen.musicTable[battleBg])
		{
			// Only table values 0, 1 and 2 reach Painter.getImage; any other value does nothing.
			case 0:
				Painter.getImage(0);
				break;
			case 1:
				Painter.getImage(1);
				break;
			case 2:
				Painter.getImage(2);
				break;
		}
	}

	/**
	 * 绘制瓷砖背景
	 * 
	 * @param imageIndex
	 *            图像索引
	 * @param y
	 *            Y坐标
	 * @param speed
	 *            移动速度
	 * @param layer
	 *            绘制层
	 */
	public static void drawTiledBg(int imageIndex, int y, int speed, int layer)
	{
		// The start x is cameraX * speed / 100, then raised in whole image widths until it lies
		// within one width of cameraX. With cameraX 200, speed 50 and a 64-pixel image, 100
		// becomes 164, and 240 / 64 + 2 = 5 copies are drawn from there.
		int imageWidth = Painter.getImage(imageIndex).getWidth();
		int imageHeight = Painter.getImage(imageIndex).getHeight();
		int tileCount = screenWidth / imageWidth + 2;
		// 计算偏移量，使背景在移动时保持连贯
		int delta = cameraX * speed * 10 / 1000;
		// 标准化偏移量
		while (cameraX - delta >= imageWidth)
			delta += imageWidth;

		// 绘制瓷砖背景
		for (int i = 0; i < tileCount; i++)
		{
			Painter.drawSprite(imageIndex, delta + i * imageWidth, y, 0, 0, imageWidth, imageHeight,
					Graphics.TOP | Graphics.LEFT, (byte) 0, layer);
		}

	}

	/**
	 * 寻找sprite
	 * 
	 * @param spriteId
	 *            资源id
	 * @return 该精灵在表中的索引
	 */
	int findSpriteIndex(int spriteId)
	{
		// Linear scan of spriteTable; returns the first row whose id matches, or -1.
		for (int i = 0; i < spriteTable.length; i++)
		{
			if (spriteTable[i][0] == spriteId)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * 寻找xy处的地图活动对象
	 * 
	 * @param posX
	 *            辅助点的X坐标
	 * @param posY
	 *            辅助点的Y坐标
	 */
	public int findEventAt(int posX, int posY)
	{
		// The hit box starts at the row's bottom-left point: x in [x, x + width) and y in (y -
		// height, y). Table offsets are not applied, rows with zero width or height never match,
		// and the first match wins.
		if (events == null)
		{
			return -1;
		}

		int index;
		for (int i = 0; i < events.length; i++)
		{
			index = findSpriteIndex(events[i][0]);
			if (index == -1)
				continue;
			short width = spriteTable[index][4];
			short height = spriteTable[index][5];
			if (width == 0 || height == 0)
				continue;
				if(posX >= events[i][1] && posX < (events[i][1] + width) && posY <events[i][2]
						&& posY > (events[i][2] - height))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * 获取瓷砖索引
	 * 
	 * @param index
	 *            瓷砖索引
	 * @return int 瓷砖索引值
	 */
	public static int getTileIndex(int index)
	{
		// Same low-6-bit mask as getIndex.
		return index & 63;
	}

	/**
	 * 获取特定位置的瓷砖值
	 * 
	 * @param x
	 *            X坐标
	 * @param y
	 *            Y坐标
	 * @param layer
	 *            图层索引
	 * @return int 瓷砖值
	 */
	public int getTileValue(int x, int y, int layer)
	{
		// An out-of-range point gives tileAt's -1, which this masks to 63.
		return getTileIndex((int)tileAt(x, y, layer));
	}

	/**
	 * 读取一个图层的地图文件
	 * 
	 * @param tiles
	 *            地图文件路径
	 * @param layer
	 *            图层索引
	 */
	public void loadTiles(String tiles, int layer)
	{

		// File layout: unsigned byte columns, unsigned byte rows, signed byte tile width and
		// height, columns * rows tile bytes in column-major order, a short property count, then
		// for each property a byte length, that many name bytes and a short event value. Any
		// exception is printed and leaves the layer partly filled.
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(tiles));
		try
		{
			mapSize[0] = Painter.toUnsigned(dis.readByte());
			mapSize[1] = Painter.toUnsigned(dis.readByte());

			tileWidth = dis.readByte();
			tileHeight = dis.readByte();
			int tlength = mapSize[0] * mapSize[1];
			mapLayers[layer] = new byte[tlength];
			dis.readFully(mapLayers[layer]);
			for (int i = 0; i < mapLayers[layer].length; i++)
			{
				mapLayers[layer][i] = mapLayers[layer][i];
			}
			/**
			 * 每个瓦片属性：名称字符串及事件值
			 */
			short prsize = dis.readShort();
			mapNames[layer] = new String[prsize];
			tileEvents[layer] = new short[prsize];
			for (int i = 0; i < prsize; i++)
			{
				// The length is read as a signed byte, so each name can be at most 127 bytes; the
				// bytes are turned into a String with the platform default encoding.
				byte[] nl = new byte[dis.readByte()];
				dis.readFully(nl);
				mapNames[layer][i] = new String(nl);
				tileEvents[layer][i] = dis.readShort();
			}
		}
		catch (Exception e)
		{
			System.out.println("map error:" + layer);
			e.printStackTrace();
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch (Exception e)
			{
			}
		}
	}


	/**
	 * 绘制地图
	 * 
	 * @param g
	 *            Graphics对象
	 */
	public void drawTiles(Graphics g)
	{
		// Starts at the tile under the camera's top-left corner and covers two extra columns and
		// rows for partial tiles; a 240x320 screen with 16-pixel tiles gives 17 columns by 22
		// rows. Within a column the tile indices are consecutive, so each column is one run of the
		// array.
		int tileData = 0, mapX, mapY;
		int startIndex = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
		int columns = (screenWidth / tileWidth) + 2;
		int rows = (screenHeight / tileHeight) + 2;
		for (int colIndex = 0; colIndex < columns; colIndex++)
		{
			int colBase = startIndex + colIndex * mapSize[1];
			for (int rowIndex = colBase; rowIndex < colBase + rows; rowIndex++)
			{

				if (rowIndex < mapLayers[1].length && rowIndex >= 0)
				{
					// Layer 1 uses image ids 600 + index and paints a black square where the byte
					// is -1; GameWorld.scrollDelta shifts the drawn y.
					tileData = getIndex((int)mapLayers[1][rowIndex]);
					mapX = rowIndex / mapSize[1] * tileWidth;
					mapY = rowIndex % mapSize[1] * tileHeight;
					int j1=GameWorld.scrollDelta();
					if (mapLayers[1][rowIndex]==-1)
					{
						g.setColor(0);
						g.fillRect(mapX-cameraX, mapY-cameraY, tileWidth, tileHeight);
					}
					else
					Painter.drawTile(g, 600 + tileData, mapX - cameraX, mapY - cameraY+j1, 0, 0,
							tileWidth, tileHeight, Graphics.TOP | Graphics.LEFT, getFlip((int)mapLayers[1][rowIndex]));
				}
			}
			// Layer 0 is drawn after layer 1 of the same column, with image ids 300 + index; its
			// -1 bytes are skipped, leaving layer 1 showing.
			for (int rowIndex = colBase; rowIndex < colBase + rows; rowIndex++)
			{
				if (rowIndex < mapLayers[0].length && rowIndex >= 0 && mapLayers[0][rowIndex] != -1)
				{
					tileData = getIndex((int)mapLayers[0][rowIndex]);
					// 计算地图坐标
					mapX = rowIndex / mapSize[1] * tileWidth;
					mapY = rowIndex % mapSize[1] * tileHeight;
					int y=GameWorld.scrollDelta();
					Painter.drawTile(g, 300 + tileData, mapX - cameraX, mapY - cameraY+y, 0, 0,
							tileWidth, tileHeight, Graphics.TOP | Graphics.LEFT, getFlip((int)mapLayers[0][rowIndex]));
				}
			}
		}
	}

	/**
	 * Rows come from /data/sg{stageId}.bin; on stage 103 with flag 15 set, no switch rows are
	 * used.
	 */
	void loadSpriteData(int stageId)
    {
    	// 构建精灵数据文件路径
    	String spritePath = "/data/sg"+stageId+".bin";
    	bgSprites=null;
    	bgSprites=game.loadShortGrid(spritePath);
		if (stageId==103&&SceneLoader.flags[15] == 1)
		{
    	bgSprites=null;
		}
    }
	/**
	 * Once flag 152 is set on stage 103 the switch rows are dropped until they are loaded again.
	 * Type 0 rows with both flags set are released when none of the four probes hits a row; a type
	 * 2 row with flag 0 completes once no type 1 row still has flag 1.
	 */
	void checkEvents()
    {
		if (stageId==103&&SceneLoader.flags[152] == 1)
		{
			bgSprites=null;
		}
		if (bgSprites == null)
			return;
		for (int i = 0; i < bgSprites.length; i++)
		{
			short type=bgSprites[i][0];
			short virtualX=bgSprites[i][1];
			short virtualY=bgSprites[i][2];
			short flag=bgSprites[i][4];
			short flip=bgSprites[i][5];
			switch (type)
			{
				case 0:
					if (flip==1)
					{
						if(flag==1)
						{
                           
                           // The four probe points sit around the active character's position.
                           // Each findInteractable call can itself change flags: it sets [5] on a
                           // flagged type 0 row and clears a type 1 row's flag.
                           if(
                            		findInteractable(
                            				GameWorld.npcs[GameWorld.activeIndex].posX+1+0, GameWorld.npcs[GameWorld.activeIndex].posY-1)==-1&&
                                	findInteractable(
                                			GameWorld.npcs[GameWorld.activeIndex].posX+16-1, GameWorld.npcs[GameWorld.activeIndex].posY-16+1)==-1&&
                                	findInteractable(
                                			GameWorld.npcs[GameWorld.activeIndex].posX+16-1, GameWorld.npcs[GameWorld.activeIndex].posY-1)==-1&&
                                	findInteractable(
                                			GameWorld.npcs[GameWorld.activeIndex].posX-16+1, GameWorld.npcs[GameWorld.activeIndex].posY+1)==-1					
                           )
                           {
                        	   bgSprites[i][4]=0;
                        	   GameWorld.scrollTicks=3;
                           }
						}
					}
					break;
				case 2:
					if(flag==0)
					{
						if(noActiveTriggers())
						{
							GameCanvas.showMessagesThenBack(new String[]{"成功！"});

							{
								// Setting the flag to 1 stops this branch, so the message is shown
								// only once per reset.
								bgSprites[i][4]=1;
								GameWorld.scrollTicks=5;
								GameWorld.npcs[GameWorld.activeIndex].pendingStop = true;
							}
						}
					}
					break;
				default:
					break;
			}
		}
    }
	
	
	/**
	 * Restores the starting flags: type 0 gets flag 1 and [5] = 0, type 1 gets flag 1, type 2 gets
	 * flag 0. bgSprites must not be null.
	 */
	void resetEvents()
	{
		for (int i = 0; i < bgSprites.length; i++)
		{
				switch (bgSprites[i][0])
			{
			case 0:
				bgSprites[i][4]=1;
				bgSprites[i][5]=0;
				break;
			case 1:
				bgSprites[i][4]=1;
				break;
				case 2:
					bgSprites[i][4]=0;
				default:
				break;
			}
		}
	}
	/**
	 * True when no type 1 row still has flag 1, including when there are no rows at all.
	 */
	boolean noActiveTriggers()
	{
		for (int i = 0; i < bgSprites.length; i++)
		{
			if (bgSprites[i][0]==1&&bgSprites[i][4]==1)
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * Box sizes are 16x16 for types 0 and 1 and 32x16 for type 2; other types have no box and
	 * never match. A type 1 hit clears its flag and the scan goes on. The result is cast to byte,
	 * so row indices must fit that range.
	 */
	byte findInteractable(int px, int py)
	{
		if (bgSprites == null)
			return -1;
		for (int i = 0; i < bgSprites.length; i++)
		{
			short type=bgSprites[i][0];
			int virtualX=bgSprites[i][1];
			int virtualY=bgSprites[i][2];
			int flag=bgSprites[i][4];
			int w=0,h=0;
			switch (type)
			{
			case 0:
				w=16;
				h=16;
				break;
			case 1:
				w=16;
				h=16;
				break;
			case 2:
				w=32;
				h=16;
				break;
			default:
				break;
			}
			// Same bottom-left box rule as findEventAt: x in [x, x + w) and y in (y - h, y).
			if (px >= virtualX && px < virtualX + w&&py < virtualY
					&& py > virtualY - h)
			{
				switch(type)
				{
				case 0:
					if(flag==1)
					{
						bgSprites[i][5]=1;
						// Flagged type 0 rows return -2 - index, below the not-found -1, so
						// that one may step on them.
						return (byte) (-2 - i);
					}
					else
					return (byte) (  i );
				case 1:
					if(flag==1)
					{
						GameWorld.scrollTicks=3;
						bgSprites[i][4]=0;
					}
					break;
				case 2:
					if(flag==0)
					{
						return (byte) (  i );
					}
					break;
				}
			}
		}

		return -1;
	}
	void onHide()
	{

	}
/**
 * Rows come from /data/ck{stageId}.bin.
 */
void loadCheckpoint(int stageId)
{
	checkpointData=null;
	String spritePath = "/data/ck"+stageId+".bin";
	checkpointData=game.loadShortGrid(spritePath);
}
	void drawWeather()
    {
		if (weatherSprites == null)
			return;
    	for (int i = 0; i < weatherSprites.length; i++)
		{
			short x=weatherSprites[i][1];
			short y=weatherSprites[i][2];
			short flip=weatherSprites[i][3];
			int tick = GameCanvas.animTick2 % 3;
		    switch (flip)
			{
				default:
					break;
			}
		 
		}
		
    }
	void updateSpecial()
	{
		if (specialSprites==null)
		{
			return;
		}
		
		for (int i = 0; i < specialSprites.length; i++)
		{
			switch (specialSprites[i][2])
			{
			case 1:
				if (specialSprites[i][3] == 1)
				{
					switch (specialSprites[i][4])
					{
						default:
							break;
					}
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Stages not listed get null. Stages 24 and 53 share one row; every row has five values,
	 * matching the columns updateSpecial reads.
	 */
	void loadScene()
	{
		
		specialSprites=null;
		switch (stageId)
		{
			case 20:
				specialSprites=new short[][]{{80,32,1,0,2},};
				break;
			case 24:
			case 53:
				specialSprites=new short[][]{{87,198,2,0,0},};
				break;
			case 28:
				specialSprites=new short[][]{{112,32,1,0,2},};
				break;
			case 30:
				specialSprites=new short[][]{{16,416,1,1,0},};
				break;
			case 31:
				specialSprites=new short[][]{{144,160,0,1,0},{176,160,0,1,0},{352,160,0,1,0},{384,160,0,1,0},};
				break;
			case 32:
				specialSprites=new short[][]{{224,80,0,1,0},};
				break;
			case 33:
				specialSprites=new short[][]{{464,272,0,1,0},};
				break;
			case 36:
				specialSprites=new short[][]{{144,192,0,1,0},{256,96,1,1,2},{64,240,1,1,3},};
				break;
		}
	}

	void drawHint()
	{
		// animTick2 % 6 < 3 shows the hint for 3 ticks out of every 6, so it blinks.
		if (SceneLoader.flags[150] == 1 && stageId == 103 && SceneLoader.flags[152] == 0 && GameCanvas.animTick2 % 6 < 3)
		{
			Painter.drawText((byte) 4,"0键施展神原之术", cameraX + screenWidth / 2, cameraY + 30, Graphics.BOTTOM | Graphics.HCENTER,
					0xff0000, 9999);
		}
	}
	/**
	 * On stage 66, waitCounter rises on odd ticks while triggered. For each object at table row 63
	 * or 64, if all four corner probes of the active character fall inside object boxes, the
	 * character is stopped; once waitCounter passes 6 it is moved to 48,416. Any miss resets the
	 * counter.
	 */
	void updateBlockers()
	{
		if (events==null)
			return;
		if (stageId==66&&(GameCanvas.animTick2)%2==1&&triggered)
			waitCounter++;
			for(int i=0;i<events.length;i++)
		{
			int spriteIndex = findSpriteIndex(events[i][0]);
			switch (spriteIndex)
			{
				case 63:case 64:
					if (checkBlocked(GameWorld.npcs[GameWorld.activeIndex].posX+1, GameWorld.npcs[GameWorld.activeIndex].posY-1)==-1
                            &&
                        	checkBlocked(
                        			GameWorld.npcs[GameWorld.activeIndex].posX+15, GameWorld.npcs[GameWorld.activeIndex].posY-15)==-1&&
                        	checkBlocked(
                        			GameWorld.npcs[GameWorld.activeIndex].posX+15, GameWorld.npcs[GameWorld.activeIndex].posY-1)==-1
                        			&&
                        			checkBlocked(
                        					GameWorld.npcs[GameWorld.activeIndex].posX+1, GameWorld.npcs[GameWorld.activeIndex].posY-15)==-1
                        					)
				{
						GameWorld.npcs[GameWorld.activeIndex].pendingStop=true;
					  if (waitCounter > 6)
					  	{
							game.setPendingPosition(48, 416, 0,true);
							game.applyPendingPosition();
						}
						triggered = true;
				}
				else
				{
					triggered = false;
					waitCounter = 0;
				}
					break;
			}
		}
	}
	/**
	 * Returns -1 when the point lies in any object's 16x16 box above its bottom-left corner, and 0
	 * otherwise, also when there are no objects or GameWorld.blocked is set.
	 */
	byte checkBlocked(int px, int py)
	{
		if (events == null)
			return 0;
	    if (GameWorld.blocked)
		return 0;
		
		for (int i = 0; i < events.length; i++)
		{
			short x=events[i][1];
			short y=events[i][2];
			if (px >= x&&px < x + 16&&py < y
					&&py > y- 16
					)
			{
						return -1;
			}
		}

		return 0;
	}
	/**
	 * Starts 15 slots at random spots inside one screen, with an upward speed from
	 * GameWorld.randomRange(2, 8).
	 */
	static void initSprites()
	{
		spriteSlots = new short[15][6];
		for (int i = 0; i < spriteSlots.length; i++)
		{
			spriteSlots[i][0] = (short)GameWorld.randomInt(screenWidth);
			spriteSlots[i][1] = (short)GameWorld.randomInt(screenHeight);
			spriteSlots[i][2] = (short)GameWorld.randomInt(2);
			spriteSlots[i][3] = (short)GameWorld.randomInt(3);
			spriteSlots[i][4] = (short)GameWorld.randomRange(2, 8);
			spriteSlots[i][5] = (short)GameWorld.randomInt(10);
		}
	}

	/**
	 * Each call moves every slot up by its speed. Once y drops below 0 (for example 5 - 8 = -3),
	 * the slot starts again at a new random x, at y = cameraY + screenHeight plus up to 39, with
	 * new random values.
	 */
	private void moveSprites()
	{
		for (int i = 0; i < spriteSlots.length; i++)
		{
			spriteSlots[i][1] -= (short)spriteSlots[i][4];
			if (spriteSlots[i][1] < 0)
			{
				spriteSlots[i][0] = (short)GameWorld.randomInt(screenWidth);
				spriteSlots[i][1] = (short)(cameraY + screenHeight+GameWorld.randomInt(40));
				spriteSlots[i][2] = (short)GameWorld.randomInt(2);
				spriteSlots[i][3] = (short)GameWorld.randomInt(3);
				spriteSlots[i][4] = (short)GameWorld.randomRange(2, 8);
				spriteSlots[i][5] = (short)GameWorld.randomInt(10);
			}
		}
	}

	/**
	 * Centred 8 pixels right of the enemy's x: an 80x20 ellipse whose top is 10 pixels above posY,
	 * an 80-wide by 240-high panel whose bottom is at posY, and a 76-wide panel inset by 2. The
	 * colours swap every tick, and the enemy's y is the depth.
	 */
	private void drawEnemyBar()
	{
		if (enemyIndex == -1)
			return;
		MapSprite enemy = GameWorld.npcs[enemyIndex];
		int h = 240,w=80,spa=2;
		int tick = GameCanvas.animTick2 % 2;
		Painter.fillArc((byte) 2, enemy.posX + 8 - w/2, enemy.posY
				- w / 8, w, w / 4, 0, 360, true, Graphics.TOP | Graphics.LEFT, tick==0?0x783000:0xF8F8C8, enemy.posY);
		Painter.fillPanel((byte) 1, enemy.posX + 8 - w/2, enemy.posY, w, h, true,
				Graphics.BOTTOM | Graphics.LEFT, tick==0?0x884000:0xF8D058, enemy.posY);
		Painter.fillPanel((byte) 1, enemy.posX - w/2 + 8 + spa, enemy.posY, w-spa*2, h, true,
				Graphics.BOTTOM | Graphics.LEFT,  tick==0?0x783000:0xF8F8C8, enemy.posY);
		
	}

	private void drawPanel()
	{
		if (npcIndex == -1)
			return;
		MapSprite npc = GameWorld.npcs[npcIndex];
		if (GameCanvas.animTick2 % 3 == 0)
		{
		}
	}

	private void checkAvatar()
    {
    	if (lastWeather != -1 && stageId == lastWeather)
    	{
    		return;
		}
    }

	/**
	 * Type 2 rows always draw sprite 172 and, when flag [4] is 1, add a 14x22 frame from image 116
	 * that cycles every tick. Type 3 rows add an effect on every third tick. Type 6 rows draw the
	 * same frame at the front depth when flagged.
	 */
	void drawAnimations()
	{
		if (mapData == null)
			return;
		for (int i = 0; i < mapData.length; i++)
		{
			short x=mapData[i][1];
			short y=mapData[i][2];
			byte flip=(byte)mapData[i][3];
			short flag=mapData[i][0];
			switch (flag)
			{
			case 0:
					if(mapData[i][4]==1)
					{
						
					}
				break;
			case 1:
				if(mapData[i][4]==1)
				{
					
				}
				break;
			case 2:
				if(mapData[i][4]==1)
				{
					Painter.drawSprite(116, x +1, y-31, GameCanvas.animTick2%3*14, 0, 14, 22, Graphics.BOTTOM | Graphics.LEFT, (byte) 0,
							 y + 30);
				}
				Painter.drawSprite(172, x-7, y-3, Graphics.BOTTOM | Graphics.LEFT, (byte) 0,
						 y + 30);
				break;
			case 3:
				if(mapData[i][4]==1)
				{
				}
				if (GameCanvas.animTick2 % 3 == 0)
					{
					EffectRenderer.addEffect(x+8, y-16, 32, 0, 31);
					}
				break;
			case 4:
				if(mapData[i][4]==1)
				{
				}
				
				break;
			case 5:
				if(mapData[i][4]==1)
				{
				}																							
				break;
			case 6:
				if(mapData[i][4]==1)
				{
					Painter.drawSprite(116, x +1, y, GameCanvas.animTick2%3*14, 0, 14, 22, Graphics.BOTTOM | Graphics.LEFT, (byte) 0,
							 LAYER_DEPTH_FRONT);
				}
				break;

			default:
				break;
			}
		}	
	}
	/**
	 * Types 0 and 1 match only when flag [4] is 1, type 2 always has a 16x16 box, and other types
	 * are skipped; the box uses the same bottom-left rule as checkBlocked.
	 */
	byte findNpcAt(int px, int py)
	{
		if (mapData == null)
			return -1;
		for (int i = 0; i < mapData.length; i++)
		{
			short type=mapData[i][0];
			int virtualX=mapData[i][1];
			int virtualY=mapData[i][2];
			int flag=mapData[i][4];
			int w=0,h=0;
			switch (type)
			{
			case 0:
				if(flag==1)
				{
				w=16;
				h=16;
				}
				break;
			case 1:
				if(flag==1)
				{
				w=16;
				h=16;
				}
				break;
			case 2:
			{
				w=16;
				h=16;
				break;			
			}
			default:
				break;
			}
			if (w==0||h==0)
			{
				continue;
			}
			if (px >= virtualX && px < virtualX + w&&py < virtualY
					&& py > virtualY - h)
			{
						return (byte) (  i );
			}
		}

		return -1;
	}

	private void drawOverlay()
    {
    	// Only weather value 2 draws anything: sprite 279 at 0,0 with depth 31.
    	switch (weather)
    	{
    	case 2:
    		Painter.drawSprite(279, 0, 0, Graphics.TOP | Graphics.LEFT, (byte) 0, 31);
    		break;
    	}
    }
}
