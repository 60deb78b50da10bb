/*
 * Event object holding the playlist data for an offline download request; the playlist is set once
 * in the constructor and only read afterwards.
 */
package lt.zalvanor.cherrymusicplayer.Events;

import lt.zalvanor.cherrymusicplayer.WebService.Models.Playlists;

/**
 * Ivyksta kai vartotojas spaudzia downloadinti grojarasti
 */
public class DownloadOfflinePlaylistEvent {
    private Playlists.Data playlist;

    public DownloadOfflinePlaylistEvent(Playlists.Data playlist) {
        this.playlist = playlist;
    }

    public Playlists.Data getPlaylist() {
        return playlist;
    }
}
