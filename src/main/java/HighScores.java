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
    public int bestLines;
    public int bestTime;
    public int bestMoves;
    public int recentScore;
    public int recentLines;
    public int recentTime;
    public int recentMoves;

    public final void read(DataInputStream in) throws IOException {
        played = in.readInt();
        won = in.readInt();
        lost = in.readInt();
        bestScore = in.readInt();
        bestLines = in.readInt();
        bestTime = in.readInt();
        bestMoves = in.readInt();
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(played);
        out.writeInt(won);
        out.writeInt(lost);
        out.writeInt(bestScore);
        out.writeInt(bestLines);
        out.writeInt(bestTime);
        out.writeInt(bestMoves);
    }
}
