package lt.zalvanor.cherrymusicplayer.WebService.Models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to rating a song: {"data": true} or {"error":{...}}.
 */
public class RateSongModel {

    @SerializedName("data")
    private boolean data;

    @SerializedName("error")
    private PingModel.Error error;

    public boolean getData() {
        return data;
    }

    public PingModel.Error getError() {
        return error;
    }
}
