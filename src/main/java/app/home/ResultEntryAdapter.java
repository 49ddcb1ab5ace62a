/*
 * Turns ResultEntry items into rows of item_result_entry: onCreateViewHolder inflates a row and
 * ResultViewHolder caches its three text views, onBindViewHolder fills them from the entry at the
 * given position, and getItemCount reads the list's size on each call.
 */
package app.home;

import com.velbeto.extremetour.R;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ResultEntry;

import java.util.List;

/**
 * Shows the players of a finished match: name, kills and amount won, a winner's amount in green. The
 * list is kept by reference, so the caller must notify this adapter after changing it.
 */
public class ResultEntryAdapter extends RecyclerView.Adapter<ResultEntryAdapter.ResultViewHolder> {

    public final List<ResultEntry> entries;

    public ResultEntryAdapter(List<ResultEntry> entries) {
        this.entries = entries;
    }

    @NonNull
    @Override
    public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_result_entry, parent, false);
        return new ResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {
        ResultEntry entry = entries.get(position);
        holder.name.setText(entry.playerName);
        holder.kills.setText(entry.totalKill + " kills");
        holder.won.setText(entry.wonAmount + " TK");
        // Only a winner value of exactly 1 gets the green text; 0 or any other value gets the
        // near-black one, and the color is set on every bind because holders are reused between
        // rows.
        holder.won.setTextColor(entry.winner == 1 ? Color.parseColor("#2E7D32") : Color.parseColor("#1A1A1A"));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public static class ResultViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView kills;
        public TextView won;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            // Each lookup runs once per holder, so binding does no view searches.
            name = itemView.findViewById(R.id.result_player_name);
            kills = itemView.findViewById(R.id.result_kills);
            won = itemView.findViewById(R.id.result_won);
        }
    }
}
