package lt.zalvanor.cherrymusicplayer.WebService.Models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to adding or removing a favourite: {"data": true} or {"error":{...}}.
 */
public class FavoritePlaylistModel {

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
