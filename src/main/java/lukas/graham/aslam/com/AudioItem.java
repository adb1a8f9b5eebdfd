/*
 * Immutable value: the start screen shows title, searches track info by title and downloads from
 * url.
 */
package lukas.graham.aslam.com;

/**
 * One track of a playlist: where it is, its title, a line about it and its MIME type.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String details;
    public final String type;

    public AudioItem(String url, String title, String details, String type) {
        this.url = url;
        this.title = title;
        this.details = details;
        this.type = type;
    }
}
