import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The match and season settings, kept in the "game_settings" record. Team fields are indexes
 * into GameScene.teams; -1 means none chosen yet. The career schedule holds the opponents of the
 * 15 regular-season rounds (slots 0-14), the play-offs (15, 16) and the final rounds (17-20).
 * Option fields mirror menu variables: option12-option17 12-17, difficulty 18,
 * highlightCarrier 19 and hintsEnabled 20 (both stored inverted in the variables: 0 means on).
 */
public final class GameSettings {
    /**
     * Team fields are written as one byte each, so indexes must lie in -128..127. A value of -1
     * reads back as -1.
     */
    public int careerTeam = -1;
    public int homeTeam = -1;
    public int awayTeam = -1;
    public byte round;
    public byte wins;
    public byte playoffSeed = -1;
    /**
     * No season is running until startSeason builds one.
     */
    public boolean seasonOver = true;
    public byte schedulePattern;
    public int[] opponents = new int[21];
    public int startingSide;
    public int difficulty;
    public byte option12;
    public byte option13;
    public byte option14;
    public byte option15;
    public byte option16;
    public byte option17;
    public boolean highlightCarrier;
    public boolean hintsEnabled;
    /**
     * showShotMeter and hidePassHint have no menu variable and are not stored: showShotMeter
     * starts on, hidePassHint off.
     */
    public boolean showShotMeter = true;
    public boolean hidePassHint;

    /**
     * Reads field for field in write's order. Changing one means changing both, or records read
     * wrongly.
     */
    public final void read(DataInputStream in) throws IOException {
        careerTeam = in.readByte();
        homeTeam = in.readByte();
        awayTeam = in.readByte();
        round = in.readByte();
        wins = in.readByte();
        playoffSeed = in.readByte();
        seasonOver = in.readBoolean();
        schedulePattern = in.readByte();
        for (int i = 0; i < 21; i++) {
            // readByte sign-extends, so a -1 slot stays -1.
            opponents[i] = in.readByte();
        }
        startingSide = in.readByte();
        difficulty = in.readByte();
        option12 = in.readByte();
        option13 = in.readByte();
        option14 = in.readByte();
        option15 = in.readByte();
        option16 = in.readByte();
        option17 = in.readByte();
        highlightCarrier = in.readBoolean();
        // showShotMeter and hidePassHint keep their values, because the stream holds nothing for
        // them.
        hintsEnabled = in.readBoolean();
    }

    public final void write(DataOutputStream out) throws IOException {
        // writeByte keeps only the low 8 bits, so a value of 200 reads back as -56.
        out.writeByte(careerTeam);
        out.writeByte(homeTeam);
        out.writeByte(awayTeam);
        out.writeByte(round);
        out.writeByte(wins);
        out.writeByte(playoffSeed);
        out.writeBoolean(seasonOver);
        out.writeByte(schedulePattern);
        for (int i = 0; i < 21; i++) {
            out.writeByte(opponents[i]);
        }
        out.writeByte(startingSide);
        out.writeByte(difficulty);
        out.writeByte(option12);
        out.writeByte(option13);
        out.writeByte(option14);
        out.writeByte(option15);
        out.writeByte(option16);
        out.writeByte(option17);
        out.writeBoolean(highlightCarrier);
        out.writeBoolean(hintsEnabled);
    }
}
