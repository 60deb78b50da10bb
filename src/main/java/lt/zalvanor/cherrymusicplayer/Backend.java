/*
 * Wraps the generated REST client in a shared backend: each method points the client at a root
 * URL, sets HTTP basic auth from Constants (getVersion skips this), makes one request and hands
 * back the resulting model. Any RestClientException is caught and its stack trace printed, and the
 * method then returns null, so a null result is the only failure signal callers get. getVersion
 * alone reads the reply as a raw String and parses it with Gson; the other calls take the model
 * the client already built. All methods are synchronized on the one instance, so the URL and auth
 * set at the top of a call still hold when its request runs.
 */
package lt.zalvanor.cherrymusicplayer;

import com.google.gson.Gson;

import lt.zalvanor.cherrymusicplayer.Utils.Constants;
import lt.zalvanor.cherrymusicplayer.WebService.CherryMusicInterface;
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
import lt.zalvanor.cherrymusicplayer.WebService.Models.VersionModel;

import org.androidannotations.annotations.EBean;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.web.client.RestClientException;

/**
 * One shared instance and one restClient serve every call. Each method sets the root URL before
 * calling, because getVersion points the client at a different host, so the calls take turns.
 */
@EBean(scope = EBean.Scope.Singleton)
public class Backend implements IBackend {
    /**
     * Built by the generated subclass's init_ and reused by every call; its root URL and auth are
     * mutable state, which is why each method sets them again before its request.
     */
    @RestService
    CherryMusicInterface restClient;

    @Override
    public synchronized VersionModel getVersion() {

        // Uses the app-start host and sets no basic auth, unlike every other method here.
        restClient.setRootUrl(Constants.BASE_URL_APPSTART);
        String getVersionBackendData = null;
        try {

            // Fetched as text rather than as a model so the stray characters can be stripped
            // before parsing.
            getVersionBackendData = restClient.getVersion();

            // Remove a byte order mark that arrives as three separate characters
            if (getVersionBackendData != null)
                getVersionBackendData = getVersionBackendData.replaceAll("\u00ef\u00bb\u00bf", "");


        } catch (RestClientException e) {
            e.printStackTrace();
        }

        // Null here means the request threw or came back with no body. Malformed JSON makes Gson
        // throw JsonSyntaxException, which this method does not catch.
        if (getVersionBackendData != null) {
            return new Gson().fromJson(getVersionBackendData, VersionModel.class);
        } else
            return null;

    }

    @Override
    public synchronized AccessToken getAccessToken(String email, String password) {

        // The root URL must be reset on every call, because a getVersion call in between leaves
        // the client pointed at the app-start host.
        restClient.setRootUrl(Constants.BASE_URL);
        restClient.setHttpBasicAuth(Constants.SECRET_LOGIN, Constants.SECRET_PASSWORD);


        AccessToken accessToken = null;

        try {
            // Email and password travel in the request body, and the basic auth set above goes
            // with the same request. An error status that the client raises as RestClientException
            // ends up as null, the same as a network failure.
            accessToken = restClient.getAccessToken(new LoginBody(email, password));

        } catch (RestClientException e) {
            e.printStackTrace();
        }
        return accessToken;
    }

    @Override
    public synchronized UserData getUserData(String token) {
        restClient.setRootUrl(Constants.BASE_URL);
        restClient.setHttpBasicAuth(Constants.SECRET_LOGIN, Constants.SECRET_PASSWORD);


        UserData userData = null;

        try {
            userData = restClient.getUserData(token);

        } catch (RestClientException e) {
            e.printStackTrace();
        }

        return userData;
    }

    @Override
    public synchronized PingModel getPing(String token) {
        restClient.setRootUrl(Constants.BASE_URL);
        restClient.setHttpBasicAuth(Constants.SECRET_LOGIN, Constants.SECRET_PASSWORD);


        PingModel pingModel = null;

        try {
            pingModel = restClient.getPing(token);

        } catch (RestClientException e) {
            e.printStackTrace();
        }

        return pingModel;
    }

    @Override
    public synchronized Playlists getPlaylists(String token) {

        restClient.setRootUrl(Constants.BASE_URL);
        restClient.setHttpBasicAuth(Constants.SECRET_LOGIN, Constants.SECRET_PASSWORD);


        Playlists playlists = null;

        try {
            playlists = restClient.getPlaylists(token);

        } catch (RestClientException e) {
            e.printStackTrace();
        }

        return playlists;
    }

    @Override
    public synchronized FavoritePlaylistModel addToFavorites(int id, String token) {

        restClient.setRootUrl(Constants.BASE_URL);
        restClient.setHttpBasicAuth(Constants.SECRET_LOGIN, Constants.SECRET_PASSWORD);


        FavoritePlaylistModel playlistModel = null;

        try {
            // Adding and removing a favourite return the same model type; only the client call
            // differs.
            playlistModel = restClient.addToFavorites(id, token);

        } catch (RestClientException e) {
            e.printStackTrace();
        }

        return playlistModel;
    }

    @Override
    public synchronized FavoritePlaylistModel deleteFromFavorites(int id, String token) {
        restClient.setRootUrl(Constants.BASE_URL);
        restClient.setHttpBasicAuth(Constants.SECRET_LOGIN, Constants.SECRET_PASSWORD);


        FavoritePlaylistModel playlistModel = null;

        try {
            playlistModel = restClient.deleteFromFavorites(id, token);

        } catch (RestClientException e) {
            e.printStackTrace();
        }

        return playlistModel;

    }

    @Override
    public synchronized PlaylistSongs getPlaylistSongs(int id, String token) {
        restClient.setRootUrl(Constants.BASE_URL);
        restClient.setHttpBasicAuth(Constants.SECRET_LOGIN, Constants.SECRET_PASSWORD);


        PlaylistSongs playlistSongs = null;

        try {
            playlistSongs = restClient.getPlaylistSongs(id, token);

        } catch (RestClientException e) {
            e.printStackTrace();
        }

        return playlistSongs;

    }

    @Override
    public synchronized RateSongModel rateSong(int id, String token, int rating) {

        restClient.setRootUrl(Constants.BASE_URL);
        restClient.setHttpBasicAuth(Constants.SECRET_LOGIN, Constants.SECRET_PASSWORD);


        RateSongModel rateSongModel = null;

        try {
            // The rating is wrapped in a RateBody and sent as the request body, with no range
            // check here; id and token are passed through unchanged.
            rateSongModel = restClient.rateSong(id, token, new RateBody(rating));

        } catch (RestClientException e) {
            e.printStackTrace();
        }

        return rateSongModel;

    }

    @Override
    public synchronized LogsDataModel sendLogs(String token, LogsData logsData) {
        restClient.setRootUrl(Constants.BASE_URL);
        restClient.setHttpBasicAuth(Constants.SECRET_LOGIN, Constants.SECRET_PASSWORD);


        LogsDataModel logsDataModel = null;

        try {
            // The caller's LogsData is handed to the client as is; this method does not change it.
            logsDataModel = restClient.sendLogs(token, logsData);

        } catch (RestClientException e) {
            e.printStackTrace();
        }

        return logsDataModel;


    }

    @Override
    public synchronized Schedule getSchedule(String token) {
        restClient.setRootUrl(Constants.BASE_URL);
        restClient.setHttpBasicAuth(Constants.SECRET_LOGIN, Constants.SECRET_PASSWORD);


        Schedule schedule = null;

        try {
            schedule = restClient.getSchedule(token);

            // Prints whatever came back, including null when the body was empty, before returning
            // it.
            System.out.println("schedule cm 1: " + schedule);
        } catch (RestClientException e) {
            e.printStackTrace();
        }

        return schedule;
    }


}
