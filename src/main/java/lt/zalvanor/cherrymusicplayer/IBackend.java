/*
 * Lists the backend calls that Backend implements: the app version, login for an access token, and
 * token-based calls for user data, ping, playlists, adding and removing favourites, playlist
 * songs, song rating, log upload and the schedule. In Backend every one of these returns null when
 * its request fails, so callers must check for null before using the result.
 */
package lt.zalvanor.cherrymusicplayer;

import lt.zalvanor.cherrymusicplayer.WebService.Models.AccessToken;
import lt.zalvanor.cherrymusicplayer.WebService.Models.FavoritePlaylistModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.LogsData;
import lt.zalvanor.cherrymusicplayer.WebService.Models.LogsDataModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PingModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PlaylistSongs;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Playlists;
import lt.zalvanor.cherrymusicplayer.WebService.Models.RateSongModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Schedule;
import lt.zalvanor.cherrymusicplayer.WebService.Models.UserData;
import lt.zalvanor.cherrymusicplayer.WebService.Models.VersionModel;

public interface IBackend {

    VersionModel getVersion();

    AccessToken getAccessToken(String email, String password);

    UserData getUserData(String userToken);

    PingModel getPing(String token);

    Playlists getPlaylists(String token);

    FavoritePlaylistModel addToFavorites(int id, String token);

    FavoritePlaylistModel deleteFromFavorites(int id, String token);

    PlaylistSongs getPlaylistSongs(int id, String token);

    RateSongModel rateSong(int id, String token, int rating);

    /**
     * Backend names this parameter token and passes it unchanged to the REST client.
     */
    LogsDataModel sendLogs(String authHeader, LogsData logsData);

    Schedule getSchedule(String token);
}
