/*
 * A RecyclerView adapter over raw match JSON objects from the results endpoint. onBindViewHolder
 * formats the title, match number, date and time, prize, per-kill amount and fee into six text
 * views, and sets a click handler. The click handler passes the whole JSON object to
 * OnResultClickListener.
 */
package app.home;

import com.velbeto.extremetour.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;

/**
 * Finished matches of /get_results_new.php, one card each; a tap hands the match to the listener.
 * The list is kept by reference, so the caller must notify this adapter after changing it.
 */
public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultMatchViewHolder> {

    /**
     * Receives the same JSONObject that was bound, so the listener can read any field, including
     * fields this adapter does not display.
     */
    public interface OnResultClickListener {
        void onResultClick(JSONObject result);
    }

    public final List<JSONObject> results;
    public final OnResultClickListener listener;

    public ResultAdapter(List<JSONObject> results, OnResultClickListener listener) {
        this.results = results;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ResultMatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_result_match, parent, false);
        return new ResultMatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ResultMatchViewHolder holder, int position) {
        JSONObject result = results.get(position);
        // optString turns a missing field into "" and optInt into 0, so a match without winprize
        // shows "Prize: 0 TK" rather than failing.
        holder.title.setText(result.optString("matchtitle"));
        holder.matchNo.setText("#" + result.optInt("matchno"));
        // Example: date "12-05" with time "8:00 PM" shows as "12-05 at 8:00 PM".
        holder.time.setText(result.optString("date") + " at " + result.optString("time"));
        holder.prize.setText("Prize: " + result.optInt("winprize") + " TK");
        holder.perKill.setText("Per kill: " + result.optInt("perkill") + " TK");
        holder.fee.setText("Entry: " + result.optInt("entryfee") + " TK");
        // Rebound on every bind because holders are reused for other matches.
        holder.itemView.setOnClickListener(v -> listener.onResultClick(result));
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public static class ResultMatchViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView matchNo;
        public TextView time;
        public TextView prize;
        public TextView perKill;
        public TextView fee;

        /**
         * The views are looked up once per holder, so binding a reused holder only sets text and
         * the click listener.
         */
        public ResultMatchViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.result_match_title);
            matchNo = itemView.findViewById(R.id.result_match_no);
            time = itemView.findViewById(R.id.result_match_time);
            prize = itemView.findViewById(R.id.result_match_prize);
            perKill = itemView.findViewById(R.id.result_match_per_kill);
            fee = itemView.findViewById(R.id.result_match_fee);
        }
    }
}
