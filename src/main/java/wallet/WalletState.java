/*
 * Value the wallet screen observes. A rising eventId lets it tell a new message from one already
 * shown, even when the text repeats. A null message means there is nothing to show.
 */
package wallet;

/**
 * Immutable. Each message the wallet screen shows carries a new event id, counted from 1.
 */
public final class WalletState {
    public final long eventId;
    public final String message;

    public WalletState(long eventId, String message) {
        this.eventId = eventId;
        this.message = message;
    }

    public long getEventId() {
        return eventId;
    }

    public String getMessage() {
        return message;
    }
}
