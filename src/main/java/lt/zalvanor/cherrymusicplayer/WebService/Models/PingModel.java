/*
 * Models a ping response in which a "data" block and an "error" block sit side by side, and either
 * may be null when its key is absent from the JSON. Data carries a time string, an optional active
 * flag, timeline windows that map start/end strings to a playlist id, and advert slots that list
 * track strings for a start time. Every class has a constructor for building instances in code,
 * but only getters afterwards, so values cannot change once set.
 */
package lt.zalvanor.cherrymusicplayer.WebService.Models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PingModel {

    @SerializedName("data")
    private Data data;

    @SerializedName("error")
    private Error error;

    public Data getData() {
        return data;
    }

    public PingModel(Data data, Error error) {
        this.data = data;
        this.error = error;
    }

    public Error getError() {
        return error;
    }

    /**
     * Has no constructor or setters, so code and message are filled only by Gson; code reads 0
     * when the key is missing.
     */
    public static class Error {
        @SerializedName("code")
        private int code;
        @SerializedName("message")
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class Data {
        @SerializedName("time")
        private String time;
        /**
         * Boxed Integer, so a missing "timeline_active" key reads as null and can be told apart
         * from an explicit 0.
         */
        @SerializedName("timeline_active")
        private Integer timeline_active;
        @SerializedName("timeline")
        private List<Timeline> timeline;
        /**
         * The Java name is plural while the JSON key is the singular "advert".
         */
        @SerializedName("advert")
        private List<Advert> adverts;

        public String getTime() {
            return time;
        }

        public Integer getTimeline_active() {
            return timeline_active;
        }

        public List<Timeline> getTimeline() {
            return timeline;
        }

        public List<Advert> getAdverts() {
            return adverts;
        }

        /**
         * Stores the given list references directly; no list is copied and null is accepted for
         * any of them.
         */
        public Data(String time, Integer timeline_active, List<Timeline> timeline, List<Advert> adverts) {
            this.time = time;
            this.timeline_active = timeline_active;
            this.timeline = timeline;
            this.adverts = adverts;

        }
    }


    public static class Timeline {
        @SerializedName("start")
        private String start;
        @SerializedName("end")
        private String end;
        /**
         * Primitive int, so a missing "playlist" key gives 0 and not null.
         */
        @SerializedName("playlist")
        private int playlist;


        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }

        public int getPlaylist() {
            return playlist;
        }

        public Timeline(String start, String end, int playlist) {
            this.start = start;
            this.end = end;
            this.playlist = playlist;
        }
    }

    public static class Advert {
        @SerializedName("start")
        private String start;
        /**
         * Track entries here are strings, unlike the integer track ids in Schedule.Ad.
         */
        @SerializedName("tracks")
        private ArrayList<String> tracks;

        public String getStart() {
            return start;
        }

        public ArrayList<String> getTracks() {
            return tracks;
        }

        public Advert(String start, ArrayList<String> tracks) {
            this.start = start;
            this.tracks = tracks;
        }
    }

}
