/*
 * Declares the client's calls to the music service's REST API, with the base address and the four
 * converters given once in @Rest and each method mapped to one HTTP request. Braced placeholders
 * are filled from same-named @Path parameters, and @Body parameters become the request body.
 * CherryMusicInterface_ implements these declarations. Every call except getVersion sends a JSON
 * Content-Type header and is marked as needing the basic-auth credentials stored by
 * setHttpBasicAuth, so those should be set before such calls.
 */
package lt.zalvanor.cherrymusicplayer.WebService;

import lt.zalvanor.cherrymusicplayer.WebService.Models.AccessToken;
import lt.zalvanor.cherrymusicplayer.WebService.Models.FavoritePlaylistModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.LoginBody;
import lt.zalvanor.cherrymusicplayer.WebService.Models.LogsData;
import lt.zalvanor.cherrymusicplayer.WebService.Models.LogsDataModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PingModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PlaylistSongs;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Playlists;
import lt.zalvanor.cherrymusicplayer.WebService.Models.RateBody;
import lt.zalvanor.cherrymusicplayer.WebService.Models.RateSongModel;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Schedule;
import lt.zalvanor.cherrymusicplayer.WebService.Models.UserData;

import org.androidannotations.rest.spring.annotations.Body;
import org.androidannotations.rest.spring.annotations.Delete;
import org.androidannotations.rest.spring.annotations.Get;
import org.androidannotations.rest.spring.annotations.Header;
import org.androidannotations.rest.spring.annotations.Path;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.RequiresAuthentication;
import org.androidannotations.rest.spring.annotations.Rest;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

@Rest(
        rootUrl = "https://app.player-service.example/api/",
        converters = {StringHttpMessageConverter.class, GsonHttpMessageConverter.class, FormHttpMessageConverter.class, ByteArrayHttpMessageConverter.class}
)
public interface CherryMusicInterface {

    // Changes the base address that every endpoint path below is resolved against.
    void setRootUrl(String rootUrl);

    // Stores the user name and password sent as HTTP basic authentication on each
    // @RequiresAuthentication call.
    void setHttpBasicAuth(String login, String password);

    // A plain request with no token, no authentication and no extra headers; the response is
    // returned as text.
    @Get("get-cm-version.php")
    String getVersion();

    @Get("ping?access_token={access_token}")
    @RequiresAuthentication
    @Header(name = "Content-Type", value = "application/json")
    PingModel getPing(@Path String access_token);

    @Get("user?access_token={access_token}")
    @RequiresAuthentication
    @Header(name = "Content-Type", value = "application/json")
    UserData getUserData(@Path String access_token);

    @Get("playlists?access_token={access_token}")
    @RequiresAuthentication
    @Header(name = "Content-Type", value = "application/json")
    Playlists getPlaylists(@Path String access_token);

    // playlist_id and access_token fill the two placeholders by name, so parameter order does not
    // affect the URL.
    @Get("playlists/{playlist_id}/tracks?access_token={access_token}")
    @RequiresAuthentication
    @Header(name = "Content-Type", value = "application/json")
    PlaylistSongs getPlaylistSongs(@Path int playlist_id, @Path String access_token);

    @Get("schedule?access_token={access_token}")
    @RequiresAuthentication
    @Header(name = "Content-Type", value = "application/json")
    Schedule getSchedule(@Path String access_token);

    // The only authenticated call without an access_token query parameter; the login details
    // travel in the JSON body.
    @RequiresAuthentication
    @Post("access_token")
    @Header(name = "Content-Type", value = "application/json")
    AccessToken getAccessToken(@Body LoginBody body);

    @RequiresAuthentication
    @Post("playlists/{playlist_id}/favorite?access_token={access_token}")
    @Header(name = "Content-Type", value = "application/json")
    FavoritePlaylistModel addToFavorites(@Path int playlist_id, @Path String access_token);

    // track_id and access_token fill the URL, while the RateBody is written as the request body.
    @RequiresAuthentication
    @Post("tracks/{track_id}/likes?access_token={access_token}")
    @Header(name = "Content-Type", value = "application/json")
    RateSongModel rateSong(@Path int track_id, @Path String access_token, @Body RateBody body);

    @RequiresAuthentication
    @Post("log?access_token={access_token}")
    @Header(name = "Content-Type", value = "application/json")
    LogsDataModel sendLogs(@Path String access_token, @Body LogsData body);

    // Uses the same path as addToFavorites; the two calls differ in their HTTP method.
    @RequiresAuthentication
    @Delete("playlists/{playlist_id}/favorite?access_token={access_token}")
    @Header(name = "Content-Type", value = "application/json")
    FavoritePlaylistModel deleteFromFavorites(@Path int playlist_id, @Path String access_token);
}
