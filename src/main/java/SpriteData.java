public final class SpriteData {

	/**
	 * The GameMain argument is not stored.
	 */
	public SpriteData(GameMain game) {}

	String  name;
	byte kind;
	short x;
	byte y;
	short w;
	byte h;
	short level;
	byte state;
	short timer;
	byte speed;
	short hp;
	byte mp;
	short attack;
	byte defense;
}
