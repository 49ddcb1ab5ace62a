/*
 * Immutable command objects that the join screen sends to JoinViewModel.handleAction, one per user
 * step. Each factory fills only the field its type needs and sets the others to 0 or null. The
 * view model reads playerMode only for SELECT_PLAYER_MODE and playerNames only for
 * VALIDATE_PLAYERS and CONFIRM_AND_PAY.
 */
package com.velbeto.extremetour.ui.join;

import java.util.List;

public final class JoinAction {
    public final Type type;
    public final int playerMode;
    public final List<String> playerNames;

    /**
     * The list is stored as given, not copied, so later changes by the caller show through.
     */
    public JoinAction(Type type, int playerMode, List<String> playerNames) {
        this.type = type;
        this.playerMode = playerMode;
        this.playerNames = playerNames;
    }

    public static JoinAction loadMatch() {
        return new JoinAction(Type.LOAD_MATCH, 0, null);
    }

    public static JoinAction selectPlayerMode(int playerMode) {
        return new JoinAction(Type.SELECT_PLAYER_MODE, playerMode, null);
    }

    public static JoinAction validatePlayers(List<String> playerNames) {
        return new JoinAction(Type.VALIDATE_PLAYERS, 0, playerNames);
    }

    public static JoinAction editPlayers() {
        return new JoinAction(Type.EDIT_PLAYERS, 0, null);
    }

    public static JoinAction confirmAndPay(List<String> playerNames) {
        return new JoinAction(Type.CONFIRM_AND_PAY, 0, playerNames);
    }

    public Type getType() {
        return type;
    }

    public int getPlayerMode() {
        return playerMode;
    }

    public List<String> getPlayerNames() {
        return playerNames;
    }

    public enum Type {
        LOAD_MATCH,
        SELECT_PLAYER_MODE,
        VALIDATE_PLAYERS,
        EDIT_PLAYERS,
        CONFIRM_AND_PAY
    }
}
