/*
 * Gson model of the login reply. Fields absent from the JSON stay null, so getData() is null on an
 * error reply and getError() is null on a successful one.
 */
package lt.zalvanor.cherrymusicplayer.WebService.Models;

import com.google.gson.annotations.SerializedName;

/**
 * Login answer: {"data":{"access_token":"..."}} or {"error":{...}}.
 */
public class AccessToken {

    @SerializedName("data")
    private Data data;

    @SerializedName("error")
    private PingModel.Error error;

    public Data getData() {
        return data;
    }

    public PingModel.Error getError() {
        return error;
    }

    public static class Data {
        @SerializedName("access_token")
        private String access_token;

        public String getAccess_token() {
            return access_token;
        }
    }
}
