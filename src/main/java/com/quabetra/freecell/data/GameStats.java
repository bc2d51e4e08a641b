/*
 * Accumulates one game type's results. update folds a finished game into counts, totals, averages,
 * bests, streaks and deal points, then writes every type's stats through GameListCache. reset
 * zeroes everything, and toJSON and fromJSON convert to and from a flat JSON object. The save flag
 * on reset and fromJSON triggers the same write. Zero doubles as "no record yet" for the
 * shortest-time and fewest-moves records.
 */
package com.quabetra.freecell.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Statistics of one game type. Times are in seconds. The cur* fields describe the last game
 * played. The JSON form uses the field names as keys, on the server too.
 */
public class GameStats {

    public int gamesPlayed, gamesWon, winsWithoutUndo;
    public long totalTimePlayedAll, totalWinTime;
    public int averageGameTime, averageWinTime, shortestWinTime, longestWinTime;
    public int fewestWinningMoves, mostWinningMoves;
    /**
     * curStreakType is 1 for a losing streak and 0 for a winning one.
     */
    public int currentStreak, curStreakType, longestWinStreak, longestLossStreak;
    public long currentRunningDealpoints;
    public int averageGameDealpoints, bestGameDealpoints;
    public int curTime, curMoves, curDealpoints;

    /**
     * Counts one finished game and saves the stats of every game type.
     */
    public void update(int moves, int timeSec, int score, int dealpoints, boolean won, boolean usedUndo) {
        gamesPlayed++;
        totalTimePlayedAll += timeSec;
        // This is integer division of the running total: 250 seconds over 3 games gives 83.
        // gamesPlayed was just raised, so it is never zero here.
        averageGameTime = (int) (totalTimePlayedAll / gamesPlayed);

        if (won) {
            gamesWon++;
            if (!usedUndo) {
                winsWithoutUndo++;
            }
            totalWinTime += timeSec;
            // gamesWon is at least 1 here, so the division cannot be by zero.
            averageWinTime = (int) (totalWinTime / gamesWon);
            // 0 means no win has been recorded yet, so the first win sets the record directly;
            // after that the smaller time is kept.
            shortestWinTime = shortestWinTime == 0 ? timeSec : Math.min(shortestWinTime, timeSec);
            longestWinTime = Math.max(longestWinTime, timeSec);
            // The move count follows the same rule, with 0 meaning unset.
            fewestWinningMoves = fewestWinningMoves == 0 ? moves : Math.min(fewestWinningMoves, moves);
            mostWinningMoves = Math.max(mostWinningMoves, moves);
        }

        int streakType = won ? 0 : 1;
        // The streak grows only while the outcome repeats. After two wins (streak 2, type 0), a
        // loss gives streak 1, type 1, and another loss gives streak 2, type 1.
        currentStreak = (currentStreak > 0 && curStreakType == streakType) ? currentStreak + 1 : 1;
        curStreakType = streakType;
        if (won) {
            longestWinStreak = Math.max(longestWinStreak, currentStreak);
        } else {
            longestLossStreak = Math.max(longestLossStreak, currentStreak);
        }

        currentRunningDealpoints += dealpoints;
        // The average is over all games played, won or lost: a running total of 900 after 4 games
        // gives 225.
        averageGameDealpoints = (int) (currentRunningDealpoints / gamesPlayed);
        // The first game sets the best directly, because the 0 left by the fresh or reset state is
        // not a real result.
        bestGameDealpoints = gamesPlayed == 1 ? dealpoints : Math.max(bestGameDealpoints, dealpoints);

        // These are overwritten on every game, so they always describe the most recent one.
        curTime = timeSec;
        curMoves = moves;
        curDealpoints = dealpoints;

        // This writes the stats of every type, not just this one, and it runs on every finished
        // game.
        GameListCache.getInstance().write();
    }

    public void reset(boolean save) {
        // save false lets a caller reset several types and write once, as clearAllStats does.
        gamesPlayed = gamesWon = winsWithoutUndo = 0;
        totalTimePlayedAll = totalWinTime = 0;
        averageGameTime = averageWinTime = shortestWinTime = longestWinTime = 0;
        fewestWinningMoves = mostWinningMoves = 0;
        currentStreak = curStreakType = longestWinStreak = longestLossStreak = 0;
        currentRunningDealpoints = 0;
        averageGameDealpoints = bestGameDealpoints = 0;
        curTime = curMoves = curDealpoints = 0;
        if (save) {
            GameListCache.getInstance().write();
        }
    }

    /**
     * The keys match the field names one to one, and fromJSON reads the same keys.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("gamesPlayed", gamesPlayed);
        json.put("gamesWon", gamesWon);
        json.put("winsWithoutUndo", winsWithoutUndo);
        json.put("totalTimePlayedAll", totalTimePlayedAll);
        json.put("totalWinTime", totalWinTime);
        json.put("averageGameTime", averageGameTime);
        json.put("averageWinTime", averageWinTime);
        json.put("shortestWinTime", shortestWinTime);
        json.put("longestWinTime", longestWinTime);
        json.put("fewestWinningMoves", fewestWinningMoves);
        json.put("mostWinningMoves", mostWinningMoves);
        json.put("currentStreak", currentStreak);
        json.put("curStreakType", curStreakType);
        json.put("longestWinStreak", longestWinStreak);
        json.put("longestLossStreak", longestLossStreak);
        json.put("currentRunningDealpoints", currentRunningDealpoints);
        json.put("averageGameDealpoints", averageGameDealpoints);
        json.put("bestGameDealpoints", bestGameDealpoints);
        json.put("curTime", curTime);
        json.put("curMoves", curMoves);
        json.put("curDealpoints", curDealpoints);
        return json;
    }

    /**
     * Takes every value the JSON holds; the others stay as they are.
     */
    public void fromJSON(JSONObject json, boolean save) {
        // Each opt call falls back to the current value, so a missing key or a non-numeric value
        // leaves that field as it was. A JSON object holding only gamesWon changes only that
        // field.
        gamesPlayed = json.optInt("gamesPlayed", gamesPlayed);
        gamesWon = json.optInt("gamesWon", gamesWon);
        winsWithoutUndo = json.optInt("winsWithoutUndo", winsWithoutUndo);
        totalTimePlayedAll = json.optLong("totalTimePlayedAll", totalTimePlayedAll);
        totalWinTime = json.optLong("totalWinTime", totalWinTime);
        averageGameTime = json.optInt("averageGameTime", averageGameTime);
        averageWinTime = json.optInt("averageWinTime", averageWinTime);
        shortestWinTime = json.optInt("shortestWinTime", shortestWinTime);
        longestWinTime = json.optInt("longestWinTime", longestWinTime);
        fewestWinningMoves = json.optInt("fewestWinningMoves", fewestWinningMoves);
        mostWinningMoves = json.optInt("mostWinningMoves", mostWinningMoves);
        currentStreak = json.optInt("currentStreak", currentStreak);
        curStreakType = json.optInt("curStreakType", curStreakType);
        longestWinStreak = json.optInt("longestWinStreak", longestWinStreak);
        longestLossStreak = json.optInt("longestLossStreak", longestLossStreak);
        currentRunningDealpoints = json.optLong("currentRunningDealpoints", currentRunningDealpoints);
        averageGameDealpoints = json.optInt("averageGameDealpoints", averageGameDealpoints);
        bestGameDealpoints = json.optInt("bestGameDealpoints", bestGameDealpoints);
        curTime = json.optInt("curTime", curTime);
        curMoves = json.optInt("curMoves", curMoves);
        curDealpoints = json.optInt("curDealpoints", curDealpoints);
        if (save) {
            GameListCache.getInstance().write();
        }
    }
}
