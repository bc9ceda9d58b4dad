/*
 * Loads a scene's script text, splits it into scene, NPC and event blocks, and keeps the compiled
 * events in static arrays that the update methods drive. Scene lines go to the screen, NPC lines
 * to new Sprites, and event lines to new ScriptInterpreters, which are then sorted by type.
 * updateEvents and updateBattleEvents run one tick of the common or battle events, and
 * isInitFinished reports on the init events.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class SceneLoader {
	static byte[] eventFlags = new byte[300];
	static int tempValue;

	private static ScriptInterpreter[] commonEvents;
	private static ScriptInterpreter[] battleEvents;
	static boolean scriptReady = true;
	static ScriptInterpreter[] initEvents;

	
	//清空场景;
	public static void clearScenes() {
		commonEvents = null;
		battleEvents = null;
		initEvents = null;
	}

	
	//更新事件;
	public static void updateEvents() {
		updateEvents(commonEvents);
	}

	
	//更新战斗事件;
	public static void updateBattleEvents() {
		if (battleEvents != null) {
			updateEvents(battleEvents);
		}
	}

	
	/**
	 * Nothing runs while animTimer is positive, and each call spends one waitTime tick counting it
	 * down. Otherwise the first event whose condition is met runs alone: for events a, b and c
	 * where only b's condition holds, only b updates. When none is met, every event updates.
	 */
	private static void updateEvents(ScriptInterpreter[] events) {
		if (GameCanvas.animTimer > 0) {
			return;
		}
		if (ScriptInterpreter.waitTime > 0) {
			ScriptInterpreter.waitTime--;
			return;
		}
		int selectedHandler = -1;//选择事件句柄;
		//查询匹配的事件; 
		for (int i = 0; i < events.length; i++) {
			if (events[i].conditionMet) {
				selectedHandler = i;//找到一个;
				break;
			}
		}
		//如果不匹配任何事件;
		if (selectedHandler == -1) {
			for (int i = 0; i < events.length; i++) {
				events[i].update();
			}
			return;
		}
		//如果找匹配的事件,更新该事件;
		events[selectedHandler].update();
	}

	
	//判断是否初始化完成;
	public static boolean isInitFinished() {
		if (initEvents == null) {
			return true;
		}
		// Only the first init event is consulted, even when several were loaded.
		return initEvents[0].isFinished();
	}

	
	//加载场景;
	public static void loadScene(int sceneId) {
		scriptReady = true;
		int sceneFlag = 0;
		int npcFlag = 0;
		int eventFlag = 0;
		Vector npcs = new Vector();
		Vector commonList = new Vector();
		Vector battleList = new Vector();
		Vector initList = new Vector();
		Sprite npc = null;
		ScriptInterpreter script = null;
		int npcCount = 0;

		//循环解析文件每行;
		String[] lines = ScriptInterpreter.split(loadText(sceneId + ""), "\n");
		// Each block opens on a trimmed marker line and closes on its end marker; lines outside
		// any block are ignored.
		for (int L = 0; L < lines.length; L++) {
			String line = lines[L].trim();
			if (line.equals("scene")) {
				sceneFlag = 1;
			} else if (sceneFlag != 0) {
				if (line.equals("endScene")) {
					sceneFlag = 0;
				} else {
					GameMain.screen.parseProperty(line);
				}
			} else if (line.equals("npc")) {
				npcFlag = 1;
				npc = new Sprite(GameMain.instance, npcCount);
			} else if (npcFlag != 0) {
				if (line.equals("endNpc")) {
					npcFlag = 0;
					// The Sprite was created with the count of finished NPCs as its index, and it
					// is reset only after all its settings are read.
					npc.reset();
					npcs.addElement(npc);
					npcCount++;
				} else {
					npc.parseSetting(line);
				}
			} else if (line.equals("event")) {
				eventFlag = 1;
				script = new ScriptInterpreter();
			} else if (eventFlag != 0) {
				if (line.equals("endEvent")) {
					eventFlag = 0;
					// The script is compiled once its whole block is read; a type other than the
					// three known ones leaves it unused.
					script.compileScript();
					if (script.scriptType.equals("commonEvent")) {
						commonList.addElement(script);
					} else if (script.scriptType.equals("battleEvent")) {
						battleList.addElement(script);
					} else if (script.scriptType.equals("initEvent")) {
						initList.addElement(script);
					}
				} else {
					script.parseLine(line);
				}
			}
		}
		
		//添加普通事件;
		commonEvents = new ScriptInterpreter[commonList.size()];
		commonList.copyInto(commonEvents);
		commonList.removeAllElements();
		
		//添加战斗事件;
		if (battleList.size() > 0) {
			battleEvents = new ScriptInterpreter[battleList.size()];
			battleList.copyInto(battleEvents);
			battleList.removeAllElements();
		}
		//添加初始化事件;
		if (initList.size() > 0) {
			initEvents = new ScriptInterpreter[initList.size()];
			initList.copyInto(initEvents);
			initList.removeAllElements();
		}

		//加载NPC
		GameMain.loadNpcs(npcs);

		System.out.println("load complete");
	}

	
	//通过文件名加载文字;
	private static String loadText(String fname) {
		String text = null;
		byte[] data;
		//加载文件;
		if ((data = SceneRenderer.loadScene(fname)) == null) {
			return null;
		}
		try {
			text = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}

		return text;
	}

	
	//读取资源文件;
	static String readResourceText(String resourceId) {
		// Reads the whole classpath resource in 2048-byte chunks and decodes it as UTF-8; on any
		// exception, including a missing resource, the stack trace is printed and null is
		// returned.
		InputStream inputStream = "".getClass().getResourceAsStream(
				resourceId);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(out);
		String dataString = null;
		byte[] buff = new byte[2048];
		int count;
		try {
			while ((count = inputStream.read(buff)) > 0) {
				dout.write(buff, 0, count);
			}
			dataString = new String(out.toByteArray(),
					"UTF-8");
			inputStream.close();
			dout.close();
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dataString;
	}

	
	//读取资源字符串;
	static String readResourceString(String resourceId) {
		// Reads and decodes the same way as readResourceText, with the same null result on
		// failure.
		InputStream inputStream = "".getClass().getResourceAsStream(
				resourceId);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(out);
		String dataString = null;
		byte[] buff = new byte[2048];
		int count;
		try {
			while ((count = inputStream.read(buff)) > 0) {
				dout.write(buff, 0, count);
			}
			dataString = new String(out.toByteArray(),
					"UTF-8");
			inputStream.close();
			dout.close();
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dataString;
	}
}
