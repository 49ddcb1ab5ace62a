/*
 * A plain holder for one menu entry: a numeric id, an image link and a string menu id, each read
 * through its getter.
 */
package app.data;

/**
 * The getter names differ in case from the fields (getImagelink, getMenuID), and callers must use
 * them as written.
 */
public class MenuItem {

    public int id;
    public String imageLink;
    public String menuId;

    public MenuItem(int id, String imageLink, String menuId) {
        this.id = id;
        this.imageLink = imageLink;
        this.menuId = menuId;
    }

    public int getId() {
        return id;
    }

    public String getImagelink() {
        return imageLink;
    }

    public String getMenuID() {
        return menuId;
    }
}
