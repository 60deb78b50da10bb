/*
 * Models the play-log upload: a LogsData holds a list of Log entries under the JSON key "log".
 * Each entry is filled only through setters and has no getters, so it is built in code and read
 * back only by Gson serialization or toString. Unset numeric fields stay at their defaults of 0 or
 * 0.0, so they are sent as zeros rather than left out.
 */
package lt.zalvanor.cherrymusicplayer.WebService.Models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LogsData {

    @SerializedName("log")
    private ArrayList<Log> log;

    /**
     * Stores the caller's list reference itself, so changes the caller makes to that list later
     * also show up here.
     */
    public void setLog(ArrayList<Log> log) {
        this.log = log;
    }

    /**
     * Returns the stored reference, which is null until setLog is called.
     */
    public ArrayList<Log> getLogs() {
        return log;
    }

    /**
     * One playback record; there are no getters, so its fields are reachable only through Gson
     * serialization or toString.
     */
    public static class Log {

        @SerializedName("song_id")
        private int song_id;

        @SerializedName("playlist_id")
        private int playlist_id;

        @SerializedName("timestamp_device")
        private String timestamp_device;

        @SerializedName("lat")
        private double lat;

        @SerializedName("lng")
        private double lng;

        @SerializedName("mode_online")
        private int mode_online;

        @SerializedName("app_version")
        private String app_version;

        @SerializedName("device_model")
        private String device_model;

        public void setSong_id(int song_id) {
            this.song_id = song_id;
        }

        public void setPlaylist_id(int playlist_id) {
            this.playlist_id = playlist_id;
        }

        public void setTimestamp_device(String timestamp_device) {
            this.timestamp_device = timestamp_device;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        public void setMode_online(int mode_online) {
            this.mode_online = mode_online;
        }

        public void setApp_version(String app_version) {
            this.app_version = app_version;
        }

        public void setDevice_model(String device_model) {
            this.device_model = device_model;
        }

        /**
         * Joins all eight fields with single spaces in declaration order, e.g. song 5, playlist 2,
         * no timestamp gives "5 2 null ..." because a null String concatenates as "null".
         */
        @Override
        public String toString() {
            return song_id + " " + playlist_id + " " + timestamp_device + " " + lat + " " + lng + " "
                    + mode_online + " " + app_version + " " + device_model;
        }
    }

}
