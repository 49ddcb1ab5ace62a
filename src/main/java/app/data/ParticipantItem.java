/*
 * Holds one match participant's name, user id, status, winnings and kills, all fixed at
 * construction.
 */
package app.data;

/**
 * One registered participant of a match.
 */
public final class ParticipantItem {
    public final String playerName;
    public final int userId;
    public final String status;
    public final int wonAmount;
    public final int totalKill;

    public ParticipantItem(String playerName, int userId, String status, int wonAmount, int totalKill) {
        this.playerName = playerName;
        this.userId = userId;
        this.status = status;
        this.wonAmount = wonAmount;
        this.totalKill = totalKill;
    }
}
