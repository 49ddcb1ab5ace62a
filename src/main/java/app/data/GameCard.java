/*
 * A Room row for one home-screen game card. The column names match the JSON keys that
 * GameCardCache writes and GameTypeIconLoader reads back.
 */
package app.data;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One game card of the home screen, as /get_game_cards.php sends it.
 */
@Entity(tableName = "game_cards")
public class GameCard {
    @PrimaryKey
    public int id;
    @ColumnInfo(name = "game_title")
    public String gameTitle;
    @ColumnInfo(name = "badge_text")
    public String badgeText;
    @ColumnInfo(name = "image_url")
    public String imageUrl;
    @ColumnInfo(name = "game_type")
    public String gameType;
    /**
     * section has no ColumnInfo, so Room names its column after the field.
     */
    public String section;
    @ColumnInfo(name = "toolbar_title")
    public String toolbarTitle;
    @ColumnInfo(name = "sort_order")
    public int sortOrder;
    @ColumnInfo(name = "type_id")
    public int typeId;
    /**
     * Stored as an int rather than a boolean, the same way it is saved in the JSON cache.
     */
    @ColumnInfo(name = "is_visible")
    public int isVisible;

    /**
     * Room can build rows through this constructor because its parameter names match the field
     * names. Renaming either side breaks that match.
     */
    public GameCard(int id, String gameTitle, String badgeText, String imageUrl, String gameType, String section,
                    String toolbarTitle, int sortOrder, int typeId, int isVisible) {
        this.id = id;
        this.gameTitle = gameTitle;
        this.badgeText = badgeText;
        this.imageUrl = imageUrl;
        this.gameType = gameType;
        this.section = section;
        this.toolbarTitle = toolbarTitle;
        this.sortOrder = sortOrder;
        this.typeId = typeId;
        this.isVisible = isVisible;
    }

    public int getId() {
        return id;
    }

    public String getGameTitle() {
        return gameTitle;
    }

    public String getBadgeText() {
        return badgeText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getGameType() {
        return gameType;
    }

    public String getSection() {
        return section;
    }

    public String getToolbarTitle() {
        return toolbarTitle;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * The getter name is kept as getIsVisible, and GameCardCache calls it by that name.
     */
    public int getIsVisible() {
        return isVisible;
    }

    public int getTypeId() {
        return typeId;
    }
}
