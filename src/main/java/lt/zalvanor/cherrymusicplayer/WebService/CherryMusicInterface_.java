/*
 * Implements each CherryMusicInterface call on one Spring RestTemplate, whose converter list the
 * constructor rebuilds with string, Gson, form and byte-array converters. Each method builds
 * headers, an optional body and a map of URL variables, then calls exchange and returns only the
 * response body, so callers never see status codes or response headers. The base address and
 * basic-auth credentials are instance state shared by all calls; setRootUrl and setHttpBasicAuth
 * affect only requests made after them. Errors raised by exchange propagate to the caller
 * unchanged.
 */
package lt.zalvanor.cherrymusicplayer.WebService;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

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

import org.springframework.http.HttpAuthentication;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class CherryMusicInterface_ implements CherryMusicInterface {
  
  /**
   * Each method appends its path with String.concat, so a value set here must end with a slash;
   * "base/api" plus "ping" would give "base/apiping".
   */
  private String rootUrl = "https://app.player-service.example/api/";
  
  /**
   * Null until setHttpBasicAuth runs; every method except getVersion copies it into its request's
   * Authorization header.
   */
  private HttpAuthentication authentication;
  
  /**
   * A single template serves all calls.
   */
  private RestTemplate restTemplate = new RestTemplate();
  
  public CherryMusicInterface_(Context context) {
    // Clearing first drops the template's default converters, so only the four added below remain.
    // RestTemplate tries converters in list order, so a String result is read by the string
    // converter before Gson is tried.
    this.restTemplate.getMessageConverters().clear();
    this.restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
    this.restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
    this.restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
    this.restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
  }
  
  @Override
  public void setRootUrl(String rootUrl) {
    this.rootUrl = rootUrl;
  }
  
  @Override
  public void setHttpBasicAuth(String login, String password) {
    // Each call replaces the previously stored credentials.
    this.authentication = new HttpBasicAuthentication(login, password);
  }
  
  @Override
  public String getVersion() {
    // Passes a null request entity, so no headers or authentication are added.
    return this.restTemplate.exchange(rootUrl.concat("get-cm-version.php"), HttpMethod.GET, null, String.class).getBody();
  }
  
  @Override
  public PingModel getPing(String access_token) {
    // This is the pattern the methods below share: a fixed JSON Content-Type, the stored
    // credentials, an entity wrapping the headers, and a map RestTemplate uses to expand each
    // {name} placeholder in the path.
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.set("Content-Type", "application/json");
    httpHeaders.setAuthorization(authentication);
    HttpEntity<Object> httpRequestEntity = new HttpEntity<Object>(httpHeaders);
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    // The key must match the placeholder name exactly; RestTemplate expands and encodes the value,
    // so a token containing '&' stays a single query value.
    urlVariables.put("access_token", access_token);
    return this.restTemplate.exchange(rootUrl.concat("ping?access_token={access_token}"), HttpMethod.GET, httpRequestEntity, PingModel.class, urlVariables).getBody();
  }
  
  @Override
  public UserData getUserData(String access_token) {
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.set("Content-Type", "application/json");
    httpHeaders.setAuthorization(authentication);
    HttpEntity<Object> httpRequestEntity = new HttpEntity<Object>(httpHeaders);
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    urlVariables.put("access_token", access_token);
    return this.restTemplate.exchange(rootUrl.concat("user?access_token={access_token}"), HttpMethod.GET, httpRequestEntity, UserData.class, urlVariables).getBody();
  }
  
  @Override
  public Playlists getPlaylists(String access_token) {
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.set("Content-Type", "application/json");
    httpHeaders.setAuthorization(authentication);
    HttpEntity<Object> httpRequestEntity = new HttpEntity<Object>(httpHeaders);
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    urlVariables.put("access_token", access_token);
    return this.restTemplate.exchange(rootUrl.concat("playlists?access_token={access_token}"), HttpMethod.GET, httpRequestEntity, Playlists.class, urlVariables).getBody();
  }
  
  @Override
  public PlaylistSongs getPlaylistSongs(int playlist_id, String access_token) {
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.set("Content-Type", "application/json");
    httpHeaders.setAuthorization(authentication);
    HttpEntity<Object> httpRequestEntity = new HttpEntity<Object>(httpHeaders);
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    urlVariables.put("access_token", access_token);
    // The int is boxed into the map and rendered as its decimal string, so 42 expands to
    // playlists/42/tracks.
    urlVariables.put("playlist_id", playlist_id);
    return this.restTemplate.exchange(rootUrl.concat("playlists/{playlist_id}/tracks?access_token={access_token}"), HttpMethod.GET, httpRequestEntity, PlaylistSongs.class, urlVariables).getBody();
  }
  
  @Override
  public Schedule getSchedule(String access_token) {
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.set("Content-Type", "application/json");
    httpHeaders.setAuthorization(authentication);
    HttpEntity<Object> httpRequestEntity = new HttpEntity<Object>(httpHeaders);
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    urlVariables.put("access_token", access_token);
    return this.restTemplate.exchange(rootUrl.concat("schedule?access_token={access_token}"), HttpMethod.GET, httpRequestEntity, Schedule.class, urlVariables).getBody();
  }
  
  @Override
  public AccessToken getAccessToken(LoginBody body) {
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.set("Content-Type", "application/json");
    httpHeaders.setAuthorization(authentication);
    // Unlike the GET methods, the entity carries the LoginBody as content, which the Gson
    // converter writes as JSON. No URL variables are passed because this path has no placeholders.
    HttpEntity<Object> httpRequestEntity = new HttpEntity<Object>(body, httpHeaders);
    return this.restTemplate.exchange(rootUrl.concat("access_token"), HttpMethod.POST, httpRequestEntity, AccessToken.class).getBody();
  }
  
  @Override
  public FavoritePlaylistModel addToFavorites(int playlist_id, String access_token) {
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.set("Content-Type", "application/json");
    httpHeaders.setAuthorization(authentication);
    // A new empty form map is sent as the body instead of no body.
    MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
    HttpEntity<MultiValueMap<String, Object>> httpRequestEntity = new HttpEntity<MultiValueMap<String, Object>>(params, httpHeaders);
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    urlVariables.put("access_token", access_token);
    urlVariables.put("playlist_id", playlist_id);
    return this.restTemplate.exchange(rootUrl.concat("playlists/{playlist_id}/favorite?access_token={access_token}"), HttpMethod.POST, httpRequestEntity, FavoritePlaylistModel.class, urlVariables).getBody();
  }
  
  @Override
  public RateSongModel rateSong(int track_id, String access_token, RateBody body) {
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.set("Content-Type", "application/json");
    httpHeaders.setAuthorization(authentication);
    // The caller's RateBody is written as JSON, while track_id and access_token fill the path.
    HttpEntity<Object> httpRequestEntity = new HttpEntity<Object>(body, httpHeaders);
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    urlVariables.put("access_token", access_token);
    urlVariables.put("track_id", track_id);
    return this.restTemplate.exchange(rootUrl.concat("tracks/{track_id}/likes?access_token={access_token}"), HttpMethod.POST, httpRequestEntity, RateSongModel.class, urlVariables).getBody();
  }
  
  @Override
  public LogsDataModel sendLogs(String access_token, LogsData body) {
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.set("Content-Type", "application/json");
    httpHeaders.setAuthorization(authentication);
    HttpEntity<Object> httpRequestEntity = new HttpEntity<Object>(body, httpHeaders);
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    urlVariables.put("access_token", access_token);
    // Has the same entity-with-body shape as rateSong, with only the token in the URL.
    return this.restTemplate.exchange(rootUrl.concat("log?access_token={access_token}"), HttpMethod.POST, httpRequestEntity, LogsDataModel.class, urlVariables).getBody();
  }
  
  @Override
  public FavoritePlaylistModel deleteFromFavorites(int playlist_id, String access_token) {
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.set("Content-Type", "application/json");
    httpHeaders.setAuthorization(authentication);
    // No body is sent here, although addToFavorites sends an empty map to the same path.
    HttpEntity<Object> httpRequestEntity = new HttpEntity<Object>(httpHeaders);
    Map<String, Object> urlVariables = new HashMap<String, Object>();
    urlVariables.put("access_token", access_token);
    urlVariables.put("playlist_id", playlist_id);
    return this.restTemplate.exchange(rootUrl.concat("playlists/{playlist_id}/favorite?access_token={access_token}"), HttpMethod.DELETE, httpRequestEntity, FavoritePlaylistModel.class, urlVariables).getBody();
  }
  
}
