/*
 * Keeps offline data in a local SQLite database: downloaded playlists and their songs, stored
 * advert ids, a queue of played-song log entries and one cached schedule JSON. SQLiteOpenHelper
 * calls onCreate on first open and onUpgrade when Constants.DATABASE_VERSION rises, and onUpgrade
 * wipes and rebuilds all five tables. Each method gets the database from the helper, runs one or a
 * few statements and closes any cursor it opened. Played songs build up through
 * addPlayedSongToQueue until getPlayedSongsQueue reads them and clearPlayedSongsQueue empties the
 * table.
 */
package lt.zalvanor.cherrymusicplayer.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.util.ArrayList;

import lt.zalvanor.cherrymusicplayer.R;
import lt.zalvanor.cherrymusicplayer.WebService.Models.LogsData;
import lt.zalvanor.cherrymusicplayer.WebService.Models.PlaylistSongs;
import lt.zalvanor.cherrymusicplayer.WebService.Models.Playlists;

public class DBHandler extends SQLiteOpenHelper {

    /**
     * The five table names are shared by onCreate, onUpgrade and every query method, so a rename
     * here takes effect throughout the class.
     */
    private static final String DATABASE_NAME                   = "CherryMusic";
    private static final String TABLE_PLAYLISTS                 = "cm_playlists";
    private static final String TABLE_OFFLINE_SONGS             = "cm_offline_songs";
    private static final String TABLE_OFFLINE_ADS               = "cm_offline_ads";
    private static final String TABLE_PLAYED_SONGS_QUEUE        = "cm_played_songs_queue";
    private static final String TABLE_OFFLINE_SCHEDULE_JSON     = "cm_offline_schedule_json";

    /**
     * Used only by addPlayedSongToQueue to read the app version; togglePlaylistFavorite takes its
     * own context argument instead.
     */
    private Context context;

    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, Constants.DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Keyed by playlist_id, so each playlist has at most one row; IF NOT EXISTS makes each
        // CREATE a no-op when the table is already there.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + TABLE_PLAYLISTS + " (" +
                        "playlist_id INTEGER, playlist_name VARCHAR, category_id INTEGER, " +
                        "category_name VARCHAR, is_favorite INTEGER, cover VARCHAR, description VARCHAR, " +
                        "PRIMARY KEY (playlist_id)" +
                        ");"
        );
        // The composite key allows each song_id once per playlist, so the same song can be stored
        // under several playlists, which songExistsOnAnotherPlaylist checks for.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + TABLE_OFFLINE_SONGS + " (" +
                        "playlist_id INTEGER, song_id INTEGER, song_artist VARCHAR, " +
                        "song_title VARCHAR, PRIMARY KEY (playlist_id, song_id)" +
                        ");"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + TABLE_OFFLINE_ADS + " (" +
                    "ad_id INTEGER, PRIMARY KEY (ad_id)" +
                    ");"
        );
        // Keyed by playlist and song, so under CONFLICT_IGNORE a repeat play of the same song in
        // the same playlist is not queued until the table is cleared; lat and lng are stored as
        // text.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + TABLE_PLAYED_SONGS_QUEUE + " (" +
                        "playlist_id INTEGER, song_id INTEGER, timestamp VARCHAR, model VARCHAR, " +
                        "mode_online INTEGER, version VARCHAR, lat VARCHAR, lng VARCHAR, " +
                        "PRIMARY KEY (playlist_id, song_id)" +
                        ");"
        );
        // Only id 0 is ever written, so this table holds at most one schedule row.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + TABLE_OFFLINE_SCHEDULE_JSON + " (" +
                        "id INTEGER, json VARCHAR, date VARCHAR, PRIMARY KEY (id)" +
                        ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int nextVersion) {
        // Any version rise drops every table before recreating them, so downloaded playlist, song,
        // ad, queue and schedule rows are discarded rather than migrated.
        if (oldVersion < nextVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLISTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_SONGS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYED_SONGS_QUEUE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_ADS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_SCHEDULE_JSON);
            onCreate(db);
        }
    }

    /** Prideda daina i downloadintu dainu lentele */
    public void addSong(int offline_playlist_id, int song_id, String song_artist, String song_title) {
        // CONFLICT_IGNORE keeps the existing row when the playlist and song pair is already
        // stored, so re-adding a song leaves its old artist and title.
        SQLiteDatabase _db = getWritableDatabase();
        ContentValues _contentValues = new ContentValues();

        _contentValues.put("playlist_id", offline_playlist_id);
        _contentValues.put("song_id", song_id);
        _contentValues.put("song_artist", song_artist);
        _contentValues.put("song_title", song_title);

        _db.insertWithOnConflict(TABLE_OFFLINE_SONGS, null, _contentValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Prideda naują grojarašt į grojarasčių lentelę */
    public void addPlaylist(Playlists.Data playlist) {
        // Conflicts on playlist_id are ignored, so a playlist that is already stored keeps its old
        // name, cover, description and favorite flag.
        SQLiteDatabase _db = getWritableDatabase();
        ContentValues _contentValues = new ContentValues();

        _contentValues.put("playlist_id", playlist.getId());
        _contentValues.put("playlist_name", playlist.getTitle());
        _contentValues.put("category_id", playlist.getCategory_id());
        _contentValues.put("category_name", playlist.getCategory_name());
        // getOfflinePlaylists later treats only a stored value of 1 as favorite.
        _contentValues.put("is_favorite", playlist.getFavorite());
        _contentValues.put("description", playlist.getDescription());
        _contentValues.put("cover", playlist.getCover());

        _db.insertWithOnConflict(TABLE_PLAYLISTS, null, _contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Pakeicia grojarascio megstamumo busena ir parodo pranesima */
    public void togglePlaylistFavorite(Context context, int playlist_id, boolean isFavorite) {
        SQLiteDatabase _db = getWritableDatabase();
        int favorite;

        // The toast is shown before the update runs, and it still appears when no row matches,
        // because update then changes zero rows without an error.
        if (!isFavorite) {
            favorite = 0;
            Toast.makeText(context, context.getResources().getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
        }
        else {
            favorite = 1;
            Toast.makeText(context, context.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
        }

        ContentValues _contentValues = new ContentValues();
        _contentValues.put("is_favorite", favorite);

        // This only changes an existing row; a playlist that addPlaylist has not stored is not
        // created here.
        _db.update(TABLE_PLAYLISTS, _contentValues, "playlist_id=" + playlist_id, null);
    }

    /** Patikrina ar daina yra kitame playliste */
    public boolean songExistsOnAnotherPlaylist(int my_playlist_id, int song_id) {
        SQLiteDatabase _db = getReadableDatabase();

        // Counts rows that hold this song under any playlist other than my_playlist_id. For
        // example, with song 7 stored in playlists 1 and 2, a call with (1, 7) finds one row and
        // returns true; with song 7 only in playlist 1, the same call returns false.
        Cursor _cursor = _db.rawQuery(
                "SELECT * FROM " + TABLE_OFFLINE_SONGS +
                        " WHERE song_id = '" + song_id + "'" +
                        " AND NOT playlist_id = '" + my_playlist_id + "'",
                null
        );

        int _count = _cursor.getCount();
        _cursor.close();

        return (_count > 0);
    }

    /** Patikrina ar daina yra mano playliste */
    public boolean songExistsOnPlaylist(int playlist_id, int song_id) {
        SQLiteDatabase _db = getReadableDatabase();

        // The playlist and song pair is the primary key, so the count is either 0 or 1.
        Cursor _cursor = _db.rawQuery(
                "SELECT * FROM " + TABLE_OFFLINE_SONGS +
                        " WHERE song_id = '" + song_id + "'" +
                        " AND playlist_id = '" + playlist_id + "'",
                null
        );

        int _count = _cursor.getCount();
        _cursor.close();

        return (_count > 0);
    }

    /** Istrina viena daina is grojarascio */
    public void removeSong(int playlist_id, int song_id) {
        SQLiteDatabase _db = getReadableDatabase();
        // rawQuery only prepares the DELETE; the statement runs when the cursor is first stepped,
        // which moveToFirst does, so without that call the row would stay.
        Cursor _cursor = _db.rawQuery(
                "DELETE FROM " + TABLE_OFFLINE_SONGS +
                        " WHERE song_id = '" + song_id + "'" +
                        " AND playlist_id = '" + playlist_id + "'",
                null);
        _cursor.moveToFirst();
        _cursor.close();
    }

    /** Istrina nurodytą playlistą */
    public void removePlaylist(int playlist_id) {
        SQLiteDatabase _db = getReadableDatabase();
        // Deletes only the playlist row; its songs stay in the offline songs table, and
        // moveToFirst is again what executes the DELETE.
        Cursor _cursor = _db.rawQuery("DELETE FROM " + TABLE_PLAYLISTS + " WHERE playlist_id = '" + playlist_id + "'", null);
        _cursor.moveToFirst();
        _cursor.close();
    }

    /** Istrina visus grojarascius ir visas dainas */
    public void removeAllSongsAndPlaylists() {
        SQLiteDatabase _db = getReadableDatabase();
        // Clears songs and playlists but leaves the played-songs queue and the schedule JSON
        // untouched.
        Cursor _cursor_1 = _db.rawQuery("DELETE FROM " + TABLE_OFFLINE_SONGS, null);
        Cursor _cursor_2 = _db.rawQuery("DELETE FROM " + TABLE_PLAYLISTS, null);
        // Stepping each cursor is what actually executes its DELETE.
        _cursor_1.moveToFirst(); _cursor_1.close();
        _cursor_2.moveToFirst(); _cursor_2.close();
        // The stored ads are forgotten too, as their files are deleted with the songs' files.
        _db.delete(TABLE_OFFLINE_ADS, null, null);
    }

    /** Grąžina visus grojarascius */
    public ArrayList<Playlists.Data> getOfflinePlaylists() {
        ArrayList<Playlists.Data> dbPlaylists = new ArrayList<>();
        SQLiteDatabase _db = getReadableDatabase();
        // There is no ORDER BY, so rows come back in SQLite's own order; on an empty table
        // isAfterLast is true at once and an empty list is returned.
        Cursor _cursor = _db.rawQuery("SELECT * FROM " + TABLE_PLAYLISTS, null);
        _cursor.moveToFirst();

        while (!_cursor.isAfterLast()) {
            Playlists.Data _playlist = new Playlists.Data();

            _playlist.setId(_cursor.getInt(_cursor.getColumnIndex("playlist_id")));
            _playlist.setTitle(_cursor.getString(_cursor.getColumnIndex("playlist_name")));
            _playlist.setCategory_id(_cursor.getInt(_cursor.getColumnIndex("category_id")));
            _playlist.setCategory_name(_cursor.getString(_cursor.getColumnIndex("category_name")));
            _playlist.setCover(_cursor.getString(_cursor.getColumnIndex("cover")));
            // Any stored value other than 1, including 0 or NULL, is read as not favorite.
            _playlist.setFavorite((_cursor.getInt(_cursor.getColumnIndex("is_favorite"))) == 1);
            _playlist.setDescription(_cursor.getString(_cursor.getColumnIndex("description")));

            dbPlaylists.add(_playlist);
            _cursor.moveToNext();
        }
        _cursor.close();
        return dbPlaylists;
    }

    /** Grąžina dainas iš konkretaus grojaraščio */
    public ArrayList<PlaylistSongs.Data> getSongsFromPlaylist(int playlist_id) {
        ArrayList<PlaylistSongs.Data> dbSongs = new ArrayList<>();
        SQLiteDatabase _db = getReadableDatabase();
        Cursor _cursor = _db.rawQuery("SELECT * FROM " + TABLE_OFFLINE_SONGS + " WHERE playlist_id = " + playlist_id, null);
        _cursor.moveToFirst();

        while (!_cursor.isAfterLast()) {
            // Only the id, artist and title are filled in; any other fields of the song object
            // keep their defaults.
            PlaylistSongs.Data _song = new PlaylistSongs.Data();

            _song.setId(_cursor.getInt(_cursor.getColumnIndex("song_id")));
            _song.setArtist(_cursor.getString(_cursor.getColumnIndex("song_artist")));
            _song.setTitle(_cursor.getString(_cursor.getColumnIndex("song_title")));

            dbSongs.add(_song);
            _cursor.moveToNext();
        }
        _cursor.close();
        return dbSongs;
    }

    /** Prideda grotą dainą į laukiančiųjų "mp stats logger" eilę */
    public void addPlayedSongToQueue(int playlist_id, int song_id, String date, int mode_online, String lat, String lng) {
        SQLiteDatabase _db = getWritableDatabase();

        // The device name and app version are captured at insert time, so each queued row records
        // the build that played the song.
        String device_model = Functions.getDeviceName();
        // This stays plain "Android" if the package info cannot be read; otherwise it becomes
        // "Android " followed by versionName.
        String app_version = "Android";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            app_version = "Android " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ContentValues _contentValues = new ContentValues();
        _contentValues.put("playlist_id", playlist_id);
        _contentValues.put("song_id", song_id);
        _contentValues.put("timestamp", date);
        _contentValues.put("model", device_model);
        _contentValues.put("version", app_version);
        _contentValues.put("mode_online", mode_online);
        _contentValues.put("lat", lat);
        _contentValues.put("lng", lng);

        // If a row for the same playlist and song is already queued, that row and its first
        // timestamp are kept and this play is dropped.
        _db.insertWithOnConflict(TABLE_PLAYED_SONGS_QUEUE, null, _contentValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Grąžina visas laukiančias "mp stats logger" dainas */
    public LogsData getPlayedSongsQueue() {
        LogsData logsData = new LogsData();
        ArrayList<LogsData.Log> logs = new ArrayList<>();

        SQLiteDatabase _db = getReadableDatabase();
        // Reads the whole queue without removing anything; the rows stay until
        // clearPlayedSongsQueue runs.
        Cursor _cursor = _db.rawQuery("SELECT * FROM " + TABLE_PLAYED_SONGS_QUEUE, null);
        _cursor.moveToFirst();

        while (!_cursor.isAfterLast()) {
            LogsData.Log log = new LogsData.Log();

            log.setPlaylist_id(_cursor.getInt(_cursor.getColumnIndex("playlist_id")));
            log.setSong_id(_cursor.getInt(_cursor.getColumnIndex("song_id")));
            log.setTimestamp_device(_cursor.getString(_cursor.getColumnIndex("timestamp")));
            log.setApp_version(_cursor.getString(_cursor.getColumnIndex("version")));
            log.setDevice_model(_cursor.getString(_cursor.getColumnIndex("model")));
            log.setMode_online(_cursor.getInt(_cursor.getColumnIndex("mode_online")));
            // lat and lng are text columns read with getDouble, so SQLite converts them: "54.68"
            // gives 54.68 and NULL gives 0.0.
            log.setLat(_cursor.getDouble(_cursor.getColumnIndex("lat")));
            log.setLng(_cursor.getDouble(_cursor.getColumnIndex("lng")));

            logs.add(log);
            _cursor.moveToNext();
        }

        _cursor.close();

        logsData.setLog(logs);
        return logsData;
    }

    /** Istrina visas laukiančias "mp stats logger" dainas */
    public void clearPlayedSongsQueue() {
        SQLiteDatabase _db = getReadableDatabase();
        // moveToFirst executes the DELETE, which removes every queued row.
        Cursor _cursor = _db.rawQuery("DELETE FROM " + TABLE_PLAYED_SONGS_QUEUE, null);
        _cursor.moveToFirst();
        _cursor.close();
    }

    /** Prideda arba atnaujina JSON vertę */
    public void addOfflineSchedule(String json, String date) {
        SQLiteDatabase _db = getWritableDatabase();
        ContentValues _contentValues = new ContentValues();

        // Always id 0 with CONFLICT_REPLACE, so each call overwrites the single stored schedule
        // and its date.
        _contentValues.put("id", 0);
        _contentValues.put("json", json);
        _contentValues.put("date", date);

        _db.insertWithOnConflict(TABLE_OFFLINE_SCHEDULE_JSON, null, _contentValues,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Grąžina JSON */
    public String getOfflineScheduleJson() {
        // Stays an empty string when no schedule row exists, such as after onCreate or
        // removeOfflineScheduleJson.
        String offline_schedule_json = "";

        SQLiteDatabase _db = getReadableDatabase();
        Cursor _cursor = _db.rawQuery(
                "SELECT * FROM " + TABLE_OFFLINE_SCHEDULE_JSON + " WHERE id = 0",
                null
        );

        if (_cursor.moveToFirst()) {
            offline_schedule_json = _cursor.getString(_cursor.getColumnIndex("json"));
        }

        _cursor.close();

        return offline_schedule_json;
    }

    /** Grąžina JSON atnaujinimo datą */
    public String getOfflineScheduleUpdateDate() {
        // Reads the date column of the same single row; this is empty when nothing is stored.
        String json_date = "";

        SQLiteDatabase _db = getReadableDatabase();
        Cursor _cursor = _db.rawQuery(
                "SELECT * FROM " + TABLE_OFFLINE_SCHEDULE_JSON + " WHERE id = 0",
                null
        );

        if (_cursor.moveToFirst()) {
            json_date = _cursor.getString(_cursor.getColumnIndex("date"));
        }

        _cursor.close();

        return json_date;
    }

    /** Istrina offline schedule */
    public void removeOfflineScheduleJson() {
        SQLiteDatabase _db = getReadableDatabase();
        // Removes the only schedule row; moveToFirst runs the DELETE.
        Cursor _cursor = _db.rawQuery("DELETE FROM " + TABLE_OFFLINE_SCHEDULE_JSON, null);
        _cursor.moveToFirst();
        _cursor.close();
    }

    /** Patikrina ar reklama jau ikelta */
    public boolean adExists(int advert_id) {
        SQLiteDatabase _db = getReadableDatabase();
        // ad_id is the primary key, so the count is 0 or 1.
        Cursor _cursor = _db.rawQuery("SELECT * FROM " + TABLE_OFFLINE_ADS + " WHERE ad_id = '" + advert_id + "'", null);
        int _count = _cursor.getCount();
        _cursor.close();
        return (_count > 0);
    }

    /** Prideda naują reklamą į reklamų lentelę */
    public void addAd(int advert_id) {
        SQLiteDatabase _db = getWritableDatabase();
        ContentValues _contentValues = new ContentValues();

        // Conflicts are ignored, so adding an ad id that already exists leaves the single existing
        // row.
        _contentValues.put("ad_id", advert_id);

        _db.insertWithOnConflict(TABLE_OFFLINE_ADS, null, _contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);
    }
}
