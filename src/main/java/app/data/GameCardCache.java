/*
 * A static cache of game cards in SharedPreferences. initialize must run first: until then, save
 * does nothing and GameTypeIconLoader finds no card. Cards are written as one JSON array under
 * KEY_CARDS, and GameTypeIconLoader reads that key directly.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The last game cards the server sent, kept as JSON in preferences beside the Room copy.
 */
public final class GameCardCache {
    public static final String PREFS_NAME = "GameCardCache";
    public static final String KEY_CARDS = "cards";

    /**
     * Stays null until initialize runs; save and GameTypeIconLoader.findCard both treat null as
     * having no cache.
     */
    public static SharedPreferences prefs;

    public static void initialize(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call replaces the whole array, and an empty list stores "[]". org.json drops a key
     * whose value is null, so a card with a null title is saved without game_title.
     */
    public static void save(List<GameCard> cards) {
        if (prefs == null) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (GameCard card : cards) {
                array.put(new JSONObject()
                        .put("id", card.getId())
                        .put("game_title", card.getGameTitle())
                        .put("badge_text", card.getBadgeText())
                        .put("image_url", card.getImageUrl())
                        .put("game_type", card.getGameType())
                        .put("section", card.getSection())
                        .put("toolbar_title", card.getToolbarTitle())
                        .put("sort_order", card.getSortOrder())
                        .put("type_id", card.getTypeId())
                        .put("is_visible", card.getIsVisible()));
            }
        } catch (Exception ignored) {
            // If a put throws, nothing is written, and the previously saved array stays in place.
            return;
        }
        // apply writes in the background, so a read right after save may still see the old array
        // from disk, although the in-memory preferences already hold the new one.
        prefs.edit().putString(KEY_CARDS, array.toString()).apply();
    }
}
