import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The head of the "game_scores" record: the number of teams the records were kept for.
 */
public final class Settings {
    public int teamCount;

    public final void init(int teamCount) {
        this.teamCount = teamCount;
    }

    public final void read(DataInputStream in) throws IOException {
        // One unsigned byte: 0 to 255 teams.
        teamCount = in.readUnsignedByte();
    }

    /**
     * Returns true: the high scores follow in the same record.
     */
    public final boolean write(DataOutputStream out) throws IOException {
        // Written as one byte, the same as read expects.
        out.writeByte(teamCount);
        return true;
    }
}
