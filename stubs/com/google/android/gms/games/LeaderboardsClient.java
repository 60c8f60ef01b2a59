// Stand-in for Google Play Games services' LeaderboardsClient: keeps the player's best score of
// each leaderboard and gives the intents of the leaderboard screens, which carry those scores
// (all: "scores", a Bundle of id -> best score; one: "leaderboardId" and, once submitted, "score").
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class LeaderboardsClient {

    private final Games.PlayerData data;

    LeaderboardsClient(Games.PlayerData data) {
        this.data = data;
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        intent.setPackage("com.google.android.gms");
        Bundle scores = new Bundle();
        synchronized (data) {
            for (Map.Entry<String, Long> entry : data.bestScores.entrySet()) {
                scores.putLong(entry.getKey(), entry.getValue());
            }
        }
        intent.putExtra("scores", scores);
        return completed(intent);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES");
        intent.setPackage("com.google.android.gms");
        intent.putExtra("leaderboardId", leaderboardId);
        synchronized (data) {
            Long best = data.bestScores.get(leaderboardId);
            if (best != null) {
                intent.putExtra("score", best.longValue());
            }
        }
        return completed(intent);
    }

    /**
     * A score counts only if it beats the player's best on that leaderboard.
     */
    public void submitScore(String leaderboardId, long score) {
        synchronized (data) {
            Long best = data.bestScores.get(leaderboardId);
            if (best == null || score > best) {
                data.bestScores.put(leaderboardId, score);
            }
        }
    }

    private static Task<Intent> completed(Intent intent) {
        TaskCompletionSource<Intent> source = new TaskCompletionSource<>();
        source.setResult(intent);
        return source.getTask();
    }
}
