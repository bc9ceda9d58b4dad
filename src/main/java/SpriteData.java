public final class SpriteData {

	/**
	 * The GameMain argument is not stored.
	 */
	public SpriteData(GameMain game) {}

	String  name;
	byte slot;
	short attack;
	byte attackLevel;
	short magic;
	byte magicLevel;
	short defense;
	byte defenseLevel;
	short speed;
	byte speedLevel;
	short luck;
	byte luckLevel;
	short price;
	byte priceLevel;
}
