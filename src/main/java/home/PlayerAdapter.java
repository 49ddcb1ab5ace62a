/*
 * Adapter that turns LeaderboardEntry objects into item_player rows. Each bind formats rank,
 * amount and kills as text and asks Glide to load the photo into a circular image. The list is
 * held by reference; setItems swaps it and redraws every row.
 */
package home;

import com.velbeto.extremetour.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.data.LeaderboardEntry;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Leaderboard rows below the podium: rank, photo, username, kills and amount won.
 */
public class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.PlayerViewHolder> {

    /**
     * Must not be null, because getItemCount and onBindViewHolder call it directly.
     */
    public List<LeaderboardEntry> items;

    public PlayerAdapter(List<LeaderboardEntry> items) {
        this.items = items;
    }

    public void setItems(List<LeaderboardEntry> items) {
        this.items = items;
        // Redraws every row with no diffing or item animations, since the old and new lists are
        // never compared.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PlayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_player, parent, false);
        return new PlayerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlayerViewHolder holder, int position) {
        LeaderboardEntry entry = items.get(position);
        // Example: rank 3, amountWon 150 and totalKill 7 appear as #3, 150 TK and 7 kills.
        holder.rank.setText("#" + entry.getRank());
        holder.username.setText(entry.getUsername());
        holder.amount.setText(entry.getAmountWon() + " TK");
        holder.kills.setText(entry.getTotalKill() + " kills");
        // Using the image view's context ties the load to that view's lifecycle. A missing or
        // failing URL ends on the placeholder avatar, because placeholder and error share it.
        // Because rows are recycled, each bind sets the image again.
        Glide.with(holder.profileImage.getContext())
                .load(entry.getProfilePhotoUrl())
                .placeholder(R.drawable.placeholder_avatar)
                .error(R.drawable.placeholder_avatar)
                .centerCrop()
                .into(holder.profileImage);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Static, so a holder keeps no reference to its adapter. It finds its five views once, when
     * the row is inflated.
     */
    public static class PlayerViewHolder extends RecyclerView.ViewHolder {
        public TextView rank;
        public TextView username;
        public TextView amount;
        public TextView kills;
        public CircleImageView profileImage;

        public PlayerViewHolder(@NonNull View itemView) {
            super(itemView);
            rank = itemView.findViewById(R.id.rankText);
            username = itemView.findViewById(R.id.usernameText);
            amount = itemView.findViewById(R.id.amountText);
            kills = itemView.findViewById(R.id.killsText);
            profileImage = itemView.findViewById(R.id.profileImage);
        }
    }
}
