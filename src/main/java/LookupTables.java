/**
 * The game's static tables: those read from /data/*.bin and the .dat files at start (GameMain's
 * load methods fill them), and the fixed ones below.
 */
public final class LookupTables {

	/** Map sprite id of each NPC type; a type is the position of its id (/data/s{id}_*.bin). */
	static byte[] spriteIds = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
		27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
		51, 52 };
	/** Effect id of each effect position (/data/e{id}_*.bin, image eft{id}). */
	static byte[] effectIds = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
		27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48 };

	/** Hero name of each role kind. */
	static String[] heroNames = { "\u4e1c\u65b9\u7fbd", "\u53f6\u5578\u5170", "\u51b7\u6708" };
	/**
	 * Per role kind: base HP, MP, attack, defence, magic attack, magic defence; start level;
	 * speed; qi maximum.
	 */
	static short[][] roleBaseStats = {
		{ 254, 56, 64, 90, 65, 78, 1, 60, 100 },
		{ 226, 60, 72, 82, 62, 72, 3, 58, 100 },
		{ 204, 76, 42, 77, 76, 78, 6, 50, 100 } };
	/** Per role kind: growth a level of roleBaseStats's columns 0-5. */
	static byte[][] roleStatGrowth = {
		{ 24, 4, 6, 5, 4, 4 },
		{ 20, 5, 7, 4, 4, 4 },
		{ 18, 7, 4, 4, 7, 5 } };
	/**
	 * Per enemy tier: (base, per level) pairs of maximum HP, attack, points and gold.
	 */
	static short[][] enemyTierStats = {
		{ 60, 12, 30, 4, 12, 3, 20, 4 },
		{ 140, 16, 50, 5, 24, 4, 40, 6 },
		{ 240, 20, 70, 6, 40, 5, 70, 8 },
		{ 360, 24, 90, 7, 60, 6, 100, 10 },
		{ 500, 28, 110, 8, 85, 7, 140, 12 },
		{ 660, 32, 130, 9, 115, 8, 190, 14 },
		{ 840, 36, 150, 10, 150, 9, 250, 16 },
		{ 1040, 40, 170, 11, 190, 10, 320, 18 } };
	/** Per recipe (script getMix): column 0 the item the recipe makes. */
	static byte[][] mixRecipes = { { 24 }, { 25 }, { 26 }, { 27 }, { 28 }, { 29 }, { 30 }, { 31 }, { 32 }, { 33 } };

	/** Effect position 39: parts {sx, sy, sw, sh}, frames (5 shorts a part), steps. */
	static short[][] effect39Clips = { { 0, 0, 16, 16 } };
	static short[][] effect39Frames = { { 0, 8, 8, 8, 0 } };
	static short[][] effect39Steps = {
		{ 0, 0, 1, 0, 0, 0 }, { 0, 0, 1, 0, 0, 0 }, { 0, 0, 1, 0, 0, 0 }, { 0, 0, 1, 0, 0, 0 },
		{ 0, 0, 1, 0, 0, 0 }, { 0, 0, 1, 0, 0, 0 }, { 0, 0, 1, 0, 0, 0 }, { 0, 0, 1, 0, 0, 0 } };
	/** Effect positions 40 and 45, laid out as position 39. */
	static short[][] effect40Clips = effect39Clips;
	static short[][] effect40Frames = effect39Frames;
	static short[][] effect40Steps = effect39Steps;

	/** Map object 72 (image i_yu): frames 0-9 over one part, and each frame's offsets. */
	static short[][] object72Frames = {
		{ 0, -8, -16, -8, 0 }, { 0, -8, -17, -8, 0 }, { 0, -8, -18, -8, 0 }, { 0, -8, -17, -8, 0 },
		{ 0, -8, -16, -8, 0 }, { 0, -8, -15, -8, 0 }, { 0, -8, -14, -8, 0 }, { 0, -8, -15, -8, 0 },
		{ 0, -8, -16, -8, 1 }, { 0, -8, -16, -8, 0 } };
	static short[][] object72Clips = { { 0, 0, 16, 16 } };
	static short[][] object72Steps = new short[10][6];

	/** Map sprites (/data/s{id}_c, _f, _m): parts, frames, motions, by type. */
	static byte[][][] spriteClips;
	static byte[][][] spriteFrames;
	static byte[][][][] spriteMotions;
	/** Battle sprites (/data/f{i}_c, _f, adjust{i}). */
	static byte[][][] frameClips;
	static byte[][][] frameLayouts;
	static byte[][][] adjustTables;
	/** Effects (/data/e{id}_c, _f, _m), by effect position. */
	static byte[][][] effectClips;
	static byte[][][] effectFrames;
	static byte[][][][] effectMotions;
	/** fighter.dat: eleven stats and the skill ids of each enemy. */
	static byte[][] fighterStats;
	static byte[][] fighterSkills;
	/** /task.txt: the quest-log text of each entry. */
	static String[] taskTexts;
}
