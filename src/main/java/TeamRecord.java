import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The wins and losses of each team the user has finished a match with, indexed like
 * GameScene.teams and kept in the "team_records" record, and the report of them for screen 8.
 */
public final class TeamRecord {
    private int[] won = new int[0];
    private int[] lost = new int[0];

    public TeamRecord() {
        try {
            DataInputStream in = GameState.openInput("team_records");
            if (in != null) {
                // The layout is one count byte, then a won int and a lost int for each team.
                int count = in.readUnsignedByte();
                // fit grows the empty tables to count before they are filled.
                fit(count);
                for (int i = 0; i < count; i++) {
                    won[i] = in.readInt();
                    lost[i] = in.readInt();
                }
                in.close();
            }
        } catch (Exception error) {
        }
        // The store is closed whether or not the read worked.
        GameState.closeStore();
    }

    /**
     * Grows both tables to hold count teams.
     */
    private void fit(int count) {
        // The tables never shrink, and new slots start at 0.
        if (count > won.length) {
            int[] newWon = new int[count];
            int[] newLost = new int[count];
            System.arraycopy(won, 0, newWon, 0, won.length);
            System.arraycopy(lost, 0, newLost, 0, lost.length);
            won = newWon;
            lost = newLost;
        }
    }

    public final void recordWin(int team) {
        // A team past the end grows the tables. For example, team 4 needs five slots.
        fit(team + 1);
        won[team]++;
    }

    public final void recordLoss(int team) {
        fit(team + 1);
        lost[team]++;
    }

    public final void save() {
        try {
            DataOutputStream out = GameState.openOutput("team_records");
            // The count is one byte, so read gets back 0 to 255 teams.
            out.writeByte(won.length);
            for (int i = 0; i < won.length; i++) {
                out.writeInt(won[i]);
                out.writeInt(lost[i]);
            }
            out.close();
        } catch (Exception error) {
            error.printStackTrace();
        }
        GameState.closeStore();
    }

    /**
     * One line (string 200) per team with a finished match, or string 201 when there is none.
     */
    public final String buildReport(GameScene game) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < won.length; i++) {
            // Teams without a finished match are left out.
            if (won[i] + lost[i] > 0) {
                if (text.length() > 0) {
                    // Lines are joined by two characters, a backslash and n.
                    text.append("\\n");
                }
                text.append(ResourceLoader.format(200, new String[]{game.teams[i].name, String.valueOf(won[i]), String.valueOf(lost[i])}));
            }
        }
        if (text.length() == 0) {
            return ResourceLoader.getString(201);
        }
        return text.toString();
    }
}
