// Stand-in for Google Play Games services' AchievementsClient: unlocks and steps achievements in
// the player's data and gives the intent of the achievements screen, which carries that data
// ("unlocked": the unlocked ids, "steps": a Bundle of id -> steps).
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class AchievementsClient {

    private final Games.PlayerData data;

    AchievementsClient(Games.PlayerData data) {
        this.data = data;
    }

    public Task<Intent> getAchievementsIntent() {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        intent.setPackage("com.google.android.gms");
        Bundle steps = new Bundle();
        synchronized (data) {
            intent.putExtra("unlocked", data.unlocked.toArray(new String[0]));
            for (Map.Entry<String, Integer> entry : data.steps.entrySet()) {
                steps.putInt(entry.getKey(), entry.getValue());
            }
        }
        intent.putExtra("steps", steps);
        TaskCompletionSource<Intent> source = new TaskCompletionSource<>();
        source.setResult(intent);
        return source.getTask();
    }

    public void unlock(String id) {
        synchronized (data) {
            data.unlocked.add(id);
        }
    }

    public void increment(String id, int numSteps) {
        synchronized (data) {
            Integer steps = data.steps.get(id);
            data.steps.put(id, (steps == null ? 0 : steps) + numSteps);
        }
    }
}
