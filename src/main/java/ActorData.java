/**
 * Plain field holder; the constructor ignores its GameMain argument.
 */
public final class ActorData {
	byte kind;
	String text;
	String label;
	byte flagD;
	byte flagE;
	byte flagF;
	byte flagG;
	short offsetX;
	short offsetY;
	byte flagJ;
	byte flagK;
	byte flagL;
	int count;
	byte flagN;

	public ActorData(GameMain manager) {
	}
}
