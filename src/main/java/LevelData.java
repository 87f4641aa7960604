/**
 * Holds two names, ten byte fields, a value and a 12-entry stats array; construction sets state to
 * 0 and both mode and rank to 1.
 */
public final class LevelData {
	public String name;
	public String shortName;
	public byte shooting;
	public byte division;
	public byte primaryColor;
	public byte secondaryColor;
	public byte skinTone;
	public byte style;
	public byte type;
	public byte state;
	public byte rank;
	public byte mode;
	public byte[] stats;
	public int value;

	public LevelData() {
		stats = new byte[12];

		state = 0;
		mode = 1;
		rank = 1;
	}
}
