package eup.com.liquortest.model;

/**
 * An entry of the driver and car pick lists: an id to select by and a name to show and search.
 */
public interface IShowItem {
    /**
     * With these two methods one list dialog can serve both drivers and cars.
     */
    String getIShowItemId();

    String getIShowItemName();
}
