/*
 * Event holding a playlist's id and title, both fixed at construction; the constructor takes the
 * title first and the id second.
 */
package lt.zalvanor.cherrymusicplayer.Events;

public class StartPlayerActivityEvent {
    private int playlist_id;
    private String playlist_title;

    public StartPlayerActivityEvent(String playlist_title, int playlist_id) {
        this.playlist_id = playlist_id;
        this.playlist_title = playlist_title;
    }

    public String getPlaylist_title() {
        return playlist_title;
    }

    public int getPlaylist_id() {
        return playlist_id;
    }
}
