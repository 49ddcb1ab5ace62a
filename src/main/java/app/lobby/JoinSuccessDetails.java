/*
 * Carries seven values set once in the constructor; each getter returns its field unchanged, and
 * since the fields are public as well, field reads and getters always agree.
 */
package app.lobby;

import java.util.ArrayList;

/**
 * Every value is kept as the string passed in. The player list is stored and returned as the same
 * reference, so any change made through it reaches every holder of this object.
 */
public final class JoinSuccessDetails {
    /**
     * final fixes only which list is held; players can still be added or removed through it.
     */
    public final ArrayList<String> playerList;
    public final String title;
    public final String win;
    public final String time;
    public final String link;
    public final String totalEntry;
    public final String group;

    /**
     * Nothing is checked or converted here, so a null argument is stored and later returned as
     * null.
     */
    public JoinSuccessDetails(ArrayList<String> playerList, String title, String win, String time, String link, String totalEntry, String group) {
        this.playerList = playerList;
        this.title = title;
        this.win = win;
        this.time = time;
        this.link = link;
        this.totalEntry = totalEntry;
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    public String getLink() {
        return link;
    }

    public ArrayList<String> getPlayerList() {
        return playerList;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getTotalEntry() {
        return totalEntry;
    }

    public String getWin() {
        return win;
    }
}
