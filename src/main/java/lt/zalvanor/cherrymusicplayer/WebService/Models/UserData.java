/*
 * Models a user response in which "data" holds a download limit, an email and a numeric id;
 * getData returns null when the JSON has no "data" object.
 */
package lt.zalvanor.cherrymusicplayer.WebService.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserData {

    @Expose
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        /**
         * A missing "download_limit" key leaves this at 0, the same value an explicit zero gives.
         */
        @Expose
        @SerializedName("download_limit")
        private int download_limit;

        @Expose
        @SerializedName("email")
        private String email;

        @Expose
        @SerializedName("id")
        private int id;

        public int getDownload_limit() {
            return download_limit;
        }

        public String getEmail() {
            return email;
        }

        public int getId() {
            return id;
        }
    }
}
