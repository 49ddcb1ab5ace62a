/*
 * Leaderboard time ranges, each paired with a lowercase string exposed as its API value.
 */
package com.velbeto.extremetour.ui.leaderboard;

public enum LeaderboardPeriod {
    DAILY("daily"),
    WEEKLY("weekly"),
    MONTHLY("monthly");

    public final String apiValue;

    LeaderboardPeriod(String apiValue) {
        this.apiValue = apiValue;
    }

    public String getApiValue() {
        return apiValue;
    }
}
