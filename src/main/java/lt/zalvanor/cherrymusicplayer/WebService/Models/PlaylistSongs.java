/*
 * Gson model of a playlist's track list, with the error object reused from PingModel. Unlike the
 * plain reply models it has setters, and setData replaces the whole list reference. An entry's id
 * reads as 0, and its artist and title as null, when the server leaves them out.
 */
package lt.zalvanor.cherrymusicplayer.WebService.Models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A playlist's tracks: {"data":[{"id","artist","title"}]} or {"error":{...}}.
 */
public class PlaylistSongs {

    @SerializedName("data")
    private ArrayList<Data> data;

    @SerializedName("error")
    private PingModel.Error error;

    public ArrayList<Data> getData() {
        return data;
    }

    public void setData(ArrayList<Data> data) {
        this.data = data;
    }

    public PingModel.Error getError() {
        return error;
    }

    public static class Data {
        @SerializedName("id")
        private int id;

        @SerializedName("artist")
        private String artist;

        @SerializedName("title")
        private String title;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getArtist() {
            return artist;
        }

        public void setArtist(String artist) {
            this.artist = artist;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
