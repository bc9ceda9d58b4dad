/**
 * Plain data holder; the constructor ignores its argument and leaves every field at its default
 * value.
 */
public final class ActorData {
	byte category;
	String text;
	String description;
	byte useScene;
	byte targetType;
	byte rank;
	byte effectType;
	short healthValue;
	short manaValue;
	byte healthPercent;
	byte manaPercent;
	byte cureType;
	int buyPrice;
	byte stackLimit;

	public ActorData(GameMain manager) {
	}
}
