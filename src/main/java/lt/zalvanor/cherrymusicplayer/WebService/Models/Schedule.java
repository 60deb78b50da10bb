/*
 * Models a weekly schedule response: "data" holds playlist slots under "list" and advert slots
 * under "ads". Each slot carries an int day and start/end time strings as sent by the server. The
 * two list getters in Data swap null for an empty list, so callers can iterate without checking;
 * the nested fields and tracks have no such fallback.
 */
package lt.zalvanor.cherrymusicplayer.WebService.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Schedule {


    @Expose
    @SerializedName("data")
    private Data data;

    public Data getData() { return data; }

    public static class Data {

        @Expose
        @SerializedName("list")
        private List<ScheduleItem> scheduleItems;

        @Expose
        @SerializedName("ads")
        private List<Ad> ads;

        /**
         * When "ads" is missing, a new empty list is returned on each call, so anything added to
         * it is not kept in this object.
         */
        public List<Ad> getAds() { return ads != null ? ads : new ArrayList<Ad>(); }
        /**
         * Same null fallback as getAds: a missing "list" key yields a fresh empty list that is not
         * stored.
         */
        public List<ScheduleItem> getScheduleItems() { return scheduleItems != null ? scheduleItems : new ArrayList<ScheduleItem>(); }
    }


    public static class ScheduleItem {

        @Expose
        @SerializedName("playlist")
        private int playlist;

        @Expose
        @SerializedName("end")
        private String end;


        /**
         * Primitive int, so a missing "day" key reads as 0.
         */
        @Expose
        @SerializedName("day")
        private int day;

        @Expose
        @SerializedName("start")
        private String start;

        public int getPlaylist() {
            return playlist;
        }

        public String getEnd() {
            return end;
        }


        public String getStart() {
            return start;
        }

        public int getDay() {
            return day;
        }
    }




    public static class Ad {

        @Expose
        @SerializedName("day")
        private int day;

        @Expose
        @SerializedName("start")
        private String start;

        @Expose
        @SerializedName("tracks")
        private ArrayList<Integer> tracks;


        /**
         * May return null when "tracks" is absent, because only Data's list getters replace null.
         */
        public ArrayList<Integer> getTracks() {
            return tracks;
        }

        public String getStart() {
            return start;
        }

        public int getDay() {
            return day;
        }
    }

}
