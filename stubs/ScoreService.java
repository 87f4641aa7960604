/**
 * Stand-in for the online score and leaderboard service: CityHoops opens it when a match starts
 * (open, with 4 for a career match and 3 for a quick match) and sends the match score to it at
 * the match end (submit: the total, then points, assists and steals). That service can't be had
 * here. This stand-in only lets the calls run: it sends nothing and keeps nothing.
 */
public class ScoreService {
    public void open(int mode) {
    }

    public void submit(int board, int[] scores, String text) {
    }
}
