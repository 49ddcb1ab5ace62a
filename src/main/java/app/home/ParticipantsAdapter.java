/*
 * A RecyclerView adapter over a list of ParticipantItem. It inflates item_participant for each row
 * and fills three text views. Each row shows its position as a number, then the player's name and
 * status; the other fields of ParticipantItem are not shown.
 */
package app.home;

import com.velbeto.extremetour.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ParticipantItem;

import java.util.List;

/**
 * Shows the registered participants of a match, numbered from 1. The list is kept by reference, so
 * the caller must notify this adapter after changing it.
 */
public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ParticipantViewHolder> {

    public final List<ParticipantItem> participants;

    public ParticipantsAdapter(List<ParticipantItem> participants) {
        this.participants = participants;
    }

    @NonNull
    @Override
    public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself; passing the parent
        // still applies its layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_participant, parent, false);
        return new ParticipantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position) {
        ParticipantItem item = participants.get(position);
        // Numbering follows the list position rather than any id, so position 0 shows "1.", and
        // removing a row renumbers every row after it.
        holder.number.setText((position + 1) + ".");
        holder.name.setText(item.playerName);
        holder.status.setText(item.status);
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    public static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        public TextView number;
        public TextView name;
        public TextView status;

        /**
         * The views are looked up once per holder and reused on every bind.
         */
        public ParticipantViewHolder(@NonNull View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.participant_number);
            name = itemView.findViewById(R.id.participant_name);
            status = itemView.findViewById(R.id.participant_status);
        }
    }
}
