/*
 * CardAdapter shows a RecyclerView list that mixes section title strings with GameCard rows.
 * updateCards groups the cards by section, diffs the result against the current items with
 * DiffCallback, swaps the contents, and then dispatches the changes. setMatchCounts stores a JSON
 * object of counts keyed by game type and marks each card row with the MATCH_COUNT_KEY payload;
 * the payload overload of onBindViewHolder then refreshes only the count text. Tapping a card
 * starts MatchActivity with that card's game type and toolbar title. View types, binding and
 * diffing all read the shared items list, so changes to it should go through updateCards, which
 * notifies the RecyclerView.
 */
package app.home;

import res.AppResources;

import androidx.annotation.NonNull;
import app.data.GameCard;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velbeto.extremetour.Activity.MatchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CARD = 1;
    /**
     * Payload marker passed to notifyItemChanged; the payload bind path finds it with contains,
     * which compares by equals.
     */
    public static final Object MATCH_COUNT_KEY = "match_count";
    /**
     * Maps a card's game type to a drawable used as the Glide placeholder and error image, or
     * shown directly when there is no image URL; a type missing from this map falls back to
     * ic_freefire.
     */
    public static final Map<String, Integer> GAME_ICONS = new HashMap<>();
    static {
        GAME_ICONS.put("freefire", AppResources.DrawableRes.ic_freefire);
        GAME_ICONS.put("efootball", AppResources.DrawableRes.ic_efootball);
        GAME_ICONS.put("freefirecs", AppResources.DrawableRes.ic_freefire_cs);
        GAME_ICONS.put("pubgtdm", AppResources.DrawableRes.ic_pubg_tdm);
        GAME_ICONS.put("pubg", AppResources.DrawableRes.ic_pubg);
        GAME_ICONS.put("tournament", AppResources.DrawableRes.ic_tournament);
        GAME_ICONS.put("valorant", AppResources.DrawableRes.ic_valorant);
    }

    public final Context context;
    public final List<Object> items = new ArrayList<>();
    /**
     * Stays null until setMatchCounts is called, and bindMatchCount shows a zero count while it is
     * null.
     */
    public JSONObject matchCounts;

    public CardAdapter(Context context) {
        this.context = context;
    }

    /**
     * The section argument is ignored; the signature only has to fit computeIfAbsent's mapping
     * function so it can be passed as a method reference.
     */
    public static List<Object> createSectionList(String section) {
        return new ArrayList<>();
    }

    /**
     * Looks the count up by the card's game type. With counts {"pubg":3}, a pubg card reads "3
     * matches found" and a valorant card reads "0 Matches found". If getInt throws, for example on
     * a value that is not numeric, the text falls back to "0 matches found".
     */
    public final void bindMatchCount(CardViewHolder holder, GameCard card) {
        if (matchCounts != null && matchCounts.has(card.getGameType())) {
            try {
                holder.matches.setText(matchCounts.getInt(card.getGameType()) + " matches found");
            } catch (Exception e) {
                holder.matches.setText("0 matches found");
            }
        } else {
            holder.matches.setText("0 Matches found");
        }
    }

    // Flattens the cards into one list: each section title followed by its cards, in first-seen order.
    public final List<Object> groupBySection(List<GameCard> gameCards) {
        List<Object> list = new ArrayList<>();
        // LinkedHashMap keeps sections in first-seen order, so cards A(s1), B(s2), C(s1) flatten
        // to [s1, A, C, s2, B].
        Map<String, List<Object>> sections = new LinkedHashMap<>();
        for (GameCard card : gameCards) {
            sections.computeIfAbsent(card.getSection(), CardAdapter::createSectionList).add(card);
        }
        for (Map.Entry<String, List<Object>> entry : sections.entrySet()) {
            list.add(entry.getKey());
            list.addAll(entry.getValue());
        }
        return list;
    }

    /**
     * Unlike getItemViewType, this checks bounds, so a position outside the list returns false
     * instead of throwing.
     */
    public boolean isHeader(int position) {
        return position >= 0 && position < items.size() && items.get(position) instanceof String;
    }

    /**
     * Starts MatchActivity from the adapter's context, passing the game type and toolbar title as
     * the "type" and "toolbar_title" extras.
     */
    public final void openMatches(GameCard card, View view) {
        Intent intent = new Intent(context, MatchActivity.class);
        intent.putExtra("type", card.getGameType());
        intent.putExtra("toolbar_title", card.getToolbarTitle());
        context.startActivity(intent);
    }

    public void updateCards(List<GameCard> gameCards) {
        List<Object> newItems = groupBySection(gameCards);
        // The diff must run before items is cleared, because DiffCallback holds items by
        // reference; clearing it first would leave the old list empty during the diff.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(items, newItems));
        items.clear();
        items.addAll(newItems);
        // Dispatching after the swap lets the RecyclerView read the new contents when it rebinds
        // the changed positions.
        result.dispatchUpdatesTo(this);
    }

    public void setMatchCounts(JSONObject counts) {
        matchCounts = counts;
        // Only card positions get the payload, since header rows show no count.
        for (int position = 0; position < items.size(); position++) {
            if (items.get(position) instanceof GameCard) {
                notifyItemChanged(position, MATCH_COUNT_KEY);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any String entry is a header; every other entry is treated as a card.
        return items.get(position) instanceof String ? TYPE_HEADER : TYPE_CARD;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).title.setText((String) items.get(position));
        } else if (holder instanceof CardViewHolder) {
            CardViewHolder cardHolder = (CardViewHolder) holder;
            GameCard card = (GameCard) items.get(position);
            cardHolder.title.setText(card.getGameTitle());
            cardHolder.badge.setText(card.getBadgeText());
            String imageUrl = card.getImageUrl();
            // A non-empty URL is loaded through Glide, with the game icon as placeholder and error
            // image; a null or empty URL shows the icon straight away.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                Integer icon = GAME_ICONS.get(card.getGameType());
                Glide.with(context)
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(icon != null ? icon : AppResources.DrawableRes.ic_freefire)
                        .error(icon != null ? icon : AppResources.DrawableRes.ic_freefire)
                        .centerCrop()
                        .into(cardHolder.image);
            } else {
                Integer icon = GAME_ICONS.get(card.getGameType());
                // Sets the scale type directly so the fallback icon is cropped the same way as the
                // centerCrop used on the Glide path.
                cardHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cardHolder.image.setImageResource(icon != null ? icon : AppResources.DrawableRes.ic_freefire);
            }
            bindMatchCount(cardHolder, card);
            // The listener is replaced on every full bind, so a recycled holder opens the card it
            // now shows, not the one it showed before.
            cardHolder.itemView.setOnClickListener(view -> openMatches(card, view));
        }
    }

    // A match-count payload only refreshes the count text instead of rebinding the whole card.
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position,
                                 @NonNull List<Object> payloads) {
        // A payload without MATCH_COUNT_KEY, or no payload at all, falls through to super, which
        // runs the full bind.
        if (!payloads.isEmpty() && payloads.contains(MATCH_COUNT_KEY) && holder instanceof CardViewHolder) {
            bindMatchCount((CardViewHolder) holder, (GameCard) items.get(position));
            return;
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so String entries get the section header layout.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(AppResources.LayoutRes.item_section_header, parent, false);
            return new HeaderViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.LayoutRes.item_game_card, parent, false);
        return new CardViewHolder(view);
    }

    /**
     * oldItems is the adapter's live list, so this callback is valid only until updateCards mutates
     * it.
     */
    public static class DiffCallback extends DiffUtil.Callback {

        /**
         * Two entries of different kinds, a header and a card, never count as the same item or as
         * equal contents.
         */
        public final List<Object> oldItems;
        public final List<Object> newItems;

        public DiffCallback(List<Object> oldItems, List<Object> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            Object oldItem = oldItems.get(oldItemPosition);
            Object newItem = newItems.get(newItemPosition);
            if (oldItem instanceof String && newItem instanceof String) {
                return oldItem.equals(newItem);
            }
            if (oldItem instanceof GameCard && newItem instanceof GameCard) {
                // Compares every displayed and stored field, so a change in any one of them, such
                // as the sort order, rebinds that row.
                return cardsEqual((GameCard) oldItem, (GameCard) newItem);
            }
            return false;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            Object oldItem = oldItems.get(oldItemPosition);
            Object newItem = newItems.get(newItemPosition);
            if (oldItem instanceof String && newItem instanceof String) {
                return oldItem.equals(newItem);
            }
            if (oldItem instanceof GameCard && newItem instanceof GameCard) {
                // Cards match by id, while headers match by their text; a renamed section is
                // therefore removed and inserted rather than changed.
                return ((GameCard) oldItem).getId() == ((GameCard) newItem).getId();
            }
            return false;
        }

        public static boolean cardsEqual(GameCard oldCard, GameCard newCard) {
            return oldCard.getId() == newCard.getId()
                    && stringsEqual(oldCard.getGameTitle(), newCard.getGameTitle())
                    && stringsEqual(oldCard.getBadgeText(), newCard.getBadgeText())
                    && stringsEqual(oldCard.getImageUrl(), newCard.getImageUrl())
                    && stringsEqual(oldCard.getGameType(), newCard.getGameType())
                    && stringsEqual(oldCard.getSection(), newCard.getSection())
                    && stringsEqual(oldCard.getToolbarTitle(), newCard.getToolbarTitle())
                    && oldCard.getSortOrder() == newCard.getSortOrder()
                    && oldCard.getIsVisible() == newCard.getIsVisible()
                    && oldCard.getTypeId() == newCard.getTypeId();
        }

        public static boolean stringsEqual(String first, String second) {
            // Treats two nulls as equal and null against a non-null string as different, without
            // throwing.
            return first == null ? second == null : first.equals(second);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(AppResources.IdRes.section_title);
        }
    }

    /**
     * Views are looked up once here and then reused by both the full bind and the count-only
     * payload bind.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView badge;
        public TextView title;
        public TextView matches;

        public CardViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(AppResources.IdRes.game_image);
            badge = itemView.findViewById(AppResources.IdRes.game_badge);
            title = itemView.findViewById(AppResources.IdRes.game_title);
            matches = itemView.findViewById(AppResources.IdRes.game_match_count);
        }
    }
}
