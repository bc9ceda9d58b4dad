/**
 * Holds a named entry's slot and six stats (attack, defense, magic attack, magic defense, health,
 * mana), each with a level byte.
 */
public final class SpriteData {

	public SpriteData(GameMain game) {}

	String  name;
	byte slot;
	short attack;
	byte attackLevel;
	short defense;
	byte defenseLevel;
	short magicAttack;
	byte magicAttackLevel;
	short magicDefense;
	byte magicDefenseLevel;
	short maxHealth;
	byte maxHealthLevel;
	short maxMana;
	byte maxManaLevel;
}
