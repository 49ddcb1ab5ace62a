package app.home;

import app.model.Match;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

/**
 * Diff rules for the match list. Items are matched by matchNo and compared on the displayed fields
 * below.
 */
public class MatchDiffCallback extends DiffUtil.Callback {
    public final List<Match> oldMatches;
    public final List<Match> newMatches;

    public MatchDiffCallback(List<Match> oldMatches, List<Match> newMatches) {
        this.oldMatches = oldMatches;
        this.newMatches = newMatches;
    }

    @Override
    public int getOldListSize() {
        // A null list counts as empty, so get() is never called on it.
        return oldMatches != null ? oldMatches.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return newMatches != null ? newMatches.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldPos, int newPos) {
        // Use a unique identifier like matchNo to determine if items represent the same item.
        return oldMatches.get(oldPos).matchNo == newMatches.get(newPos).matchNo;
    }

    /**
     * Check if the displayed data of the two items is the same.
     */
    @Override
    public boolean areContentsTheSame(int oldPos, int newPos) {
        // A difference in a field not checked here does not cause a rebind through the diff.
        Match oldMatch = oldMatches.get(oldPos);
        Match newMatch = newMatches.get(newPos);

        // 1. Primitive/Status fields
        if (oldMatch.progressCount != newMatch.progressCount ||

                oldMatch.maxSpots != newMatch.maxSpots ||
                oldMatch.registrationOpen != newMatch.registrationOpen ||
                !Objects.equals(oldMatch.status, newMatch.status)) {
            return false;
        }

        // 2. Text fields that are part of the data model and displayed:
        if (!Objects.equals(oldMatch.title, newMatch.title) ||
                !Integer.valueOf(oldMatch.winPrize).equals(newMatch.winPrize) ||
                !Integer.valueOf(oldMatch.perKill).equals(newMatch.perKill) ||
                !Integer.valueOf(oldMatch.entryFee).equals(newMatch.entryFee) ||
                !Objects.equals(oldMatch.roomId, newMatch.roomId) ||
                !Objects.equals(oldMatch.password, newMatch.password) ||
                !Objects.equals(oldMatch.date, newMatch.date) ||
                !Objects.equals(oldMatch.time, newMatch.time)) {

            return false;
        }

        // If all checks pass, the content is the same.
        return true;
    }

    /**
     * Uses the default change payload.
     */
    @Nullable
    @Override
    public Object getChangePayload(int oldPos, int newPos) {
        // The default returns null, so changed items get a full bind rather than a countdown-only
        // bind.
        return super.getChangePayload(oldPos, newPos);
    }
}
