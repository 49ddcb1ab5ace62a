/*
 * Holds one player's result line in a finished match, including the winner flag.
 */
package app.data;

/**
 * One player's line in a finished match's result; winner is 1 for a winner, else 0.
 */
public final class ResultEntry {
    /**
     * The values are fixed at construction; the class does no parsing or validation.
     */
    public final int userId;
    public final String playerName;
    public final int wonAmount;
    public final int totalKill;
    public final String status;
    public final int winner;

    public ResultEntry(int userId, String playerName, int wonAmount, int totalKill, String status, int winner) {
        this.userId = userId;
        this.playerName = playerName;
        this.wonAmount = wonAmount;
        this.totalKill = totalKill;
        this.status = status;
        this.winner = winner;
    }
}
