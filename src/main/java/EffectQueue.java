/*
 * Keeps a shared list of running visual effects and, on each drawQueue call, queues one frame of
 * every entry for drawing and advances it. addEffect stores an entry as x, y, step, raw id, flip
 * flag and layer, with the step at zero. drawQueue picks the frame, mirror and offsets for the
 * current step, passes them to SceneRenderer, and removes entries that end. The table fields and
 * altLayout are scratch state set for one entry at a time.
 */
import java.util.Vector;

public final class EffectQueue {
	private static GameMain manager;
	public static Vector queue = new Vector();
	private static short[][] clipTable;
	private static short[][] frameTable;
	private static short[][] stepTable;
	/**
	 * True only while the entry being drawn uses the short tables; it is cleared after each entry
	 * that found an image.
	 */
	private static boolean altLayout;

	public EffectQueue(GameMain manager) {
		EffectQueue.manager = manager;
	}

	public static void drawQueue(){
		// The size is read again on each pass because entries are removed inside the loop.
		for(int i=0; i<EffectQueue.queue.size(); ++i){
			int[] effect = (int[])EffectQueue.queue.elementAt(i);
			// The raw id must appear in effectIds; its position there indexes the effect
			// tables, and an id not in the list drops the entry.
			byte effectId = GameMain.indexOfByte((byte)effect[3], LookupTables.effectIds);
			if(effectId == -1){
				queue.removeElementAt(i);
				--i;
			}else{
				// Positions 39, 40 and 45 read frame data from the short tables instead of
				// effectMotions.
				switch(effectId){
				case 39:
					altLayout = true;
					clipTable = LookupTables.effect39Clips;
					frameTable = LookupTables.effect39Frames;
					stepTable = LookupTables.effect39Steps;
					break;
				case 40:
				case 45:
					altLayout = true;
					clipTable = LookupTables.effect40Clips;
					frameTable = LookupTables.effect40Frames;
					stepTable = LookupTables.effect40Steps;
				}
				// The image name is built from the raw id, not the table position, and an effect
				// with no such image is dropped.
				short imageId = GameMain.findItemIndex("eft" + effect[3]);
				if(imageId == -1){
					queue.removeElementAt(i);
					--i;
					altLayout = false;
				}else{
					int renderLayer = effect[5];
					byte frame;
					byte mirror;
					short offsetX;
					short altX;
					short offsetY;
					if(altLayout){					
						frame = (byte)stepTable[effect[2]][0];
						// Raw id 23 takes a random frame for its first four steps, 0 to 3.
						if(effect[3] == 23 && effect[2] <= 3)
							frame = (byte)GameMain.randomUpTo(2);
						// A flip of 1 inverts the table's mirror bit, so a row holding 0 gives 1.
						mirror = (byte)(effect[4] == 1 ? stepTable[effect[2]][1] ^ 1 : stepTable[effect[2]][1]);
						offsetX = (short)-stepTable[effect[2]][3];
						altX = (short)-stepTable[effect[2]][4];
						offsetY = (short)-stepTable[effect[2]][5];					
					}else{
						frame = LookupTables.effectMotions[effectId][0][effect[2]][0];
						if(effect[3] == 23 && effect[2] <= 3)
							frame = (byte)GameMain.randomUpTo(2);						
						mirror = (byte)(effect[4] == 1 ? LookupTables.effectMotions[effectId][0][effect[2]][1] ^ 1 : LookupTables.effectMotions[effectId][0][effect[2]][1]);
						offsetX = (byte)-LookupTables.effectMotions[effectId][0][effect[2]][3];
						altX = (byte)-LookupTables.effectMotions[effectId][0][effect[2]][4];
						offsetY = (byte)-LookupTables.effectMotions[effectId][0][effect[2]][5];
					}
					if(LookupTables.effectClips[effectId] == null){
						if(altLayout){
							// Position 39 covers the whole 240 by 320 screen at the camera origin
							// on layer plus 9000: steps 2 and 5 fill it white, other steps fill it
							// black, and steps other than 2, 5 and 6 also draw the frame at the
							// camera offset by 120 and 160.
							if(effectId == 39){
								if(effect[2] == 2 || effect[2] == 5){
									SceneRenderer.queueRect((byte)1, MapScene.cameraX, MapScene.cameraY, 240, 320, true, 20, 0xFFFFFF, renderLayer + 9000);
								}else if(effect[2] == 6){
									SceneRenderer.queueRect((byte)1, MapScene.cameraX, MapScene.cameraY, 240, 320, true, 20, 0, renderLayer + 9000);
								}else{
									SceneRenderer.queueRect((byte)1, MapScene.cameraX, MapScene.cameraY, 240, 320, true, 20, 0, renderLayer + 9000);
									SceneRenderer.queueFrame(imageId, frameTable, clipTable, 120 + MapScene.cameraX + (effect[4] == 0 ? offsetX : altX), 160 + MapScene.cameraY + offsetY, frame, mirror != 0, renderLayer + 9000);									
								}
							}else{
								// X uses offsetX when flip is 0 and altX otherwise; for x 100 and
								// a stored column of 8, offsetX is -8 and the frame lands at 92.
								SceneRenderer.queueFrame(imageId, frameTable, clipTable, effect[0] + (effect[4] == 0 ? offsetX : altX), effect[1] + offsetY, frame, mirror != 0, renderLayer);
							}
						}else{
							SceneRenderer.queueImage(imageId, effect[0] + (effect[4] == 0 ? offsetX : altX), effect[1] + offsetY, 36, mirror, renderLayer);
						}
					}else{
						if(LookupTables.effectFrames[effectId] == null){
							// With no frame data, the clip row at the frame number cuts the image
							// directly.
							SceneRenderer.queueImageFromBytes(imageId, effect[0] + (effect[4] == 0 ? offsetX : altX), effect[1] + offsetY, LookupTables.effectClips[effectId][frame], 36, mirror, renderLayer);
						}else{
							SceneRenderer.queueFrameBytes(imageId, LookupTables.effectFrames[effectId], LookupTables.effectClips[effectId], effect[0] + (effect[4] == 0 ? offsetX : altX), effect[1] + offsetY, frame, mirror != 0, renderLayer);
						}
					}
					// The step count is the length of effectMotions for this position, even for the
					// short-table effects; stepping back i keeps the next entry from being
					// skipped.
					if(++effect[2] >= LookupTables.effectMotions[effectId][0].length){
						EffectQueue.queue.removeElementAt(i);
						--i;
					}
					altLayout = false;
				}
			}
		}
	}

	public static void addEffect(int x, int y, int effectId, int flip, int layer){
		EffectQueue.queue.addElement(new int[]{x, y, 0, effectId, flip, layer});
	}
}
