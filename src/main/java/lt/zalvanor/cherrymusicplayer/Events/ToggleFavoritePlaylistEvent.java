/*
 * Event pairing a playlist id with the favorite flag to apply; both are fixed at construction and
 * read through getters.
 */
package lt.zalvanor.cherrymusicplayer.Events;

public class ToggleFavoritePlaylistEvent {
    private int playlist_id;
    private boolean favorite;

    public ToggleFavoritePlaylistEvent(int playlist_id, boolean favorite) {
        this.playlist_id = playlist_id;
        this.favorite = favorite;
    }

    public int getPlaylist_id() {
        return playlist_id;
    }

    public boolean getFavorite() {
        return favorite;
    }
}
