package lt.zalvanor.cherrymusicplayer.WebService.Models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to a log upload; data is kept as the server sent it, for printing.
 */
public class LogsDataModel {

    @SerializedName("data")
    private JsonElement data;

    @SerializedName("error")
    private PingModel.Error error;

    public JsonElement getData() {
        return data;
    }

    public PingModel.Error getError() {
        return error;
    }
}
