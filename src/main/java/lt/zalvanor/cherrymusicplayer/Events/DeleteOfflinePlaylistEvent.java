/*
 * Event object carrying one offline playlist's data, set in the constructor and read back through
 * getData.
 */
package lt.zalvanor.cherrymusicplayer.Events;

import lt.zalvanor.cherrymusicplayer.WebService.Models.Playlists;

public class DeleteOfflinePlaylistEvent {

    Playlists.Data data;

    public DeleteOfflinePlaylistEvent(Playlists.Data data){
        this.data = data;
    }

    public Playlists.Data getData() {
        return data;
    }
}
