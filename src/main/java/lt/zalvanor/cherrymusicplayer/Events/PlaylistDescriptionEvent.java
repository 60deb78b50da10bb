/*
 * Immutable pair of a playlist's title and description, set once in the constructor and only read
 * back through the two getters.
 */
package lt.zalvanor.cherrymusicplayer.Events;

/**
 * Ivyksta kai vartotojas spaudzia grojarascio aprasymo mygtuka
 */
public class PlaylistDescriptionEvent {
    private String title;
    private String description;

    public PlaylistDescriptionEvent(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
