package com.norrora.leplayer.entities;

/**
 * @class ListItem
 * A class representing a entry in a list
 */
public class ListItem {

    private final String title;     // The title
    private String subTitle;  // The subtitle
    private final String time;      // The time (optional)
    private final int id;     // The id
    private final int extraData;    // Extra data

    /**
     * Constructor
     *
     * @param title    The title
     * @param subTitle The subtitle
     * @param time     (optional) A time
     * @param id       Item id
     * @param extra    Extra data
     */
    public ListItem(String title, String subTitle, String time, int id, int extra) {
        this.title = title;
        this.subTitle = subTitle;
        this.time = time;
        this.id = id;
        extraData = extra;
    }

    /**
     * Get the title
     * @return The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the subtitle
     * @return The subtitle
     */
    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Set the subtitle
     * @param s The new subtitle
     */
    public void setSubTitle(String s) {
        subTitle = s;
    }

    /**
     * Get the time
     * @return The time
     */
    public String getTime() {
        return time;
    }

    /**
     * Get the id
     * @return The id
     */
    public int getId() {
        return id;
    }

    /**
     * Get the extra data
     * @return the extra data
     */
    public int getExtraData() {
        return extraData;
    }

    /**
     * Interface for listeners
     */
    public interface ListItemInterface {
        boolean onMenuItemClicked(int menuId, int pagerPos);
    }
}
