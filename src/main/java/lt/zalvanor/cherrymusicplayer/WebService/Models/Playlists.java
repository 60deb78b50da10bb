/*
 * Gson model of the playlists reply. data holds the playlist records, and error, the type shared
 * with the other replies, is filled instead when the request fails. A member absent from the JSON
 * stays null, or 0 and false for the primitives.
 */
package lt.zalvanor.cherrymusicplayer.WebService.Models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The user's playlists: {"data":[...]} or {"error":{...}}.
 */
public class Playlists {

    @SerializedName("data")
    private ArrayList<Data> data;

    @SerializedName("error")
    private PingModel.Error error;

    public ArrayList<Data> getData() {
        return data;
    }

    public PingModel.Error getError() {
        return error;
    }

    /**
     * Serializable, as the list travels to PlayerActivity in an intent extra. The name is sent by
     * the server only; the database keeps the title alone.
     */
    public static class Data implements Serializable {
        @SerializedName("id")
        private int id;

        @SerializedName("title")
        private String title;

        @SerializedName("name")
        private String name;

        @SerializedName("description")
        private String description;

        @SerializedName("cover")
        private String cover;

        /**
         * Primitive, so a reply without favorite reads as false rather than null.
         */
        @SerializedName("favorite")
        private boolean favorite;

        /**
         * Likewise, this is 0 when the server sends no category_id.
         */
        @SerializedName("category_id")
        private int category_id;

        @SerializedName("category_name")
        private String category_name;

        public Data() {
        }

        /**
         * Copies each field by hand, so setters on the copy leave the source unchanged. The
         * Strings are shared, which is harmless because they are immutable. A field added to Data
         * must be added here too, or copies drop it.
         */
        public Data(Data other) {
            this.id = other.id;
            this.title = other.title;
            this.name = other.name;
            this.description = other.description;
            this.cover = other.cover;
            this.favorite = other.favorite;
            this.category_id = other.category_id;
            this.category_name = other.category_name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * There is no setter, so name is set only by Gson or the copy constructor.
         */
        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public boolean getFavorite() {
            return favorite;
        }

        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        public int getCategory_id() {
            return category_id;
        }

        public void setCategory_id(int category_id) {
            this.category_id = category_id;
        }

        public String getCategory_name() {
            return category_name;
        }

        public void setCategory_name(String category_name) {
            this.category_name = category_name;
        }
    }
}
