// Stand-in for Google Play Games services' Games: hands out the achievements and leaderboards
// clients of a signed-in account. The player's progress (unlocked achievements, steps, best
// scores) is kept here for the process, per account.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class Games {

    static class PlayerData {
        final TreeSet<String> unlocked = new TreeSet<>();
        final TreeMap<String, Integer> steps = new TreeMap<>();
        final TreeMap<String, Long> bestScores = new TreeMap<>();
    }

    private static final Map<String, PlayerData> players = new HashMap<>();

    static synchronized PlayerData playerData(GoogleSignInAccount account) {
        String key = String.valueOf(account.getEmail());
        PlayerData data = players.get(key);
        if (data == null) {
            data = new PlayerData();
            players.put(key, data);
        }
        return data;
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(playerData(account));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(playerData(account));
    }
}
