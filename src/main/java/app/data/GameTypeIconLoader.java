/*
 * Picks the icon for a type id in two steps. findCard searches the saved card array from
 * GameCardCache for that type_id. The card's game_type then selects a built-in drawable from
 * CardAdapter.GAME_ICONS, and the card's image_url is loaded over it with Glide.
 */
package app.data;

import app.home.CardAdapter;

import res.AppResources;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a game type's icon by its type id: the image of the game card with that type id, as
 * GameCardCache last saved the cards, with the card's built-in icon while it loads or when it fails.
 */
public final class GameTypeIconLoader {

    public static void loadGameTypeIcon(Context context, ImageView imageView, int typeId) {
        JSONObject card = findCard(typeId);
        // With no card, or a game_type that GAME_ICONS has no entry for, ic_freefire is the
        // fallback.
        Integer icon = card == null ? null : CardAdapter.GAME_ICONS.get(card.optString("game_type"));
        int fallback = icon != null ? icon : AppResources.DrawableRes.ic_freefire;
        String imageUrl = card == null ? "" : card.optString("image_url");
        // optString returns "" for a missing image_url, so a card without a URL shows the fallback
        // directly and never reaches Glide.
        if (imageUrl.isEmpty()) {
            imageView.setImageResource(fallback);
            return;
        }
        // The fallback serves as both placeholder and error image, so the view is never left blank
        // while the image loads or after it fails.
        Glide.with(context)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(fallback)
                .error(fallback)
                .centerCrop()
                .into(imageView);
    }

    /**
     * The saved card whose type_id is typeId, or null when there is none or nothing was saved yet.
     */
    public static JSONObject findCard(int typeId) {
        // Returns null if GameCardCache.initialize has not run yet.
        if (GameCardCache.prefs == null) {
            return null;
        }
        try {
            // The search is linear and stops at the first card with a matching type_id; a missing
            // key reads as "[]".
            JSONArray cards = new JSONArray(GameCardCache.prefs.getString(GameCardCache.KEY_CARDS, "[]"));
            for (int i = 0; i < cards.length(); i++) {
                JSONObject card = cards.optJSONObject(i);
                // A card without type_id reads as -1, so it can match only a request for typeId
                // -1.
                if (card != null && card.optInt("type_id", -1) == typeId) {
                    return card;
                }
            }
        } catch (Exception ignored) {
            // Unreadable cache: no card.
        }
        return null;
    }
}
