/*
 * Holds one leaderboard row: rank, user id and name, amount won, total kills, matches played,
 * profile photo URL, and a flag for the current user. All values are fixed by the constructor and
 * can be read both as public final fields and through matching getters.
 */
package app.data;

public class LeaderboardEntry {
    public final int rank;
    public final int userId;
    public final String username;
    public final int amountWon;
    public final int totalKill;
    public final int matchesPlayed;
    public final String profilePhotoUrl;
    /**
     * Taken as given from the constructor; nothing here compares userId to set it.
     */
    public final boolean currentUser;

    public LeaderboardEntry(int rank, int userId, String username, int amountWon, int totalKill, int matchesPlayed, String profilePhotoUrl, boolean currentUser) {
        this.rank = rank;
        this.userId = userId;
        this.username = username;
        this.amountWon = amountWon;
        this.totalKill = totalKill;
        this.matchesPlayed = matchesPlayed;
        this.profilePhotoUrl = profilePhotoUrl;
        this.currentUser = currentUser;
    }

    public int getUserId(){ return userId;}
    public int getRank() { return rank; }
    public String getUsername() { return username; }
    public int getAmountWon() { return amountWon; }
    public int getTotalKill() { return totalKill; }
    public int getMatchesPlayed() { return matchesPlayed; }
    public String getProfilePhotoUrl() { return profilePhotoUrl; }
    public boolean isCurrentUser() { return currentUser; }
}
