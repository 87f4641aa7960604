import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The user's records, kept in the "game_scores" record after Settings: matches played, won and
 * lost, and the best values of one match. The recent values are the best of this session and are
 * not stored.
 */
public final class HighScores {
    public int played;
    public int won;
    public int lost;
    public int bestScore;
    public int bestAssists;
    public int bestSteals;
    public int bestTurnovers;
    /**
     * The recent fields start at 0 on every run.
     */
    public int recentScore;
    public int recentAssists;
    public int recentSteals;
    public int recentTurnovers;

    public final void read(DataInputStream in) throws IOException {
        // Seven ints in write's order. The recent fields are not in the record.
        played = in.readInt();
        won = in.readInt();
        lost = in.readInt();
        bestScore = in.readInt();
        bestAssists = in.readInt();
        bestSteals = in.readInt();
        bestTurnovers = in.readInt();
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(played);
        out.writeInt(won);
        out.writeInt(lost);
        out.writeInt(bestScore);
        out.writeInt(bestAssists);
        out.writeInt(bestSteals);
        out.writeInt(bestTurnovers);
    }
}
