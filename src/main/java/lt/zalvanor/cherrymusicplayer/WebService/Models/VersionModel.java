/*
 * Flat model of version information: for each of the two platforms it holds a version string plus
 * a message in an "_lt" and an "_en" variant. Every field is a String filled only by Gson and is
 * null when its key is missing.
 */
package lt.zalvanor.cherrymusicplayer.WebService.Models;

import com.google.gson.annotations.SerializedName;

public class VersionModel {

    @SerializedName("android_version")
    private String android_version;

    @SerializedName("android_message_lt")
    private String android_message_lt;

    @SerializedName("android_message_en")
    private String android_message_en;

    @SerializedName("ios_version")
    private String ios_version;

    @SerializedName("ios_message_lt")
    private String ios_message_lt;

    @SerializedName("ios_message_en")
    private String ios_message_en;

    public String getAndroid_version() {
        return android_version;
    }

    public String getAndroid_message_lt() {
        return android_message_lt;
    }

    public String getAndroid_message_en() {
        return android_message_en;
    }

    public String getIos_version() {
        return ios_version;
    }

    public String getIos_message_lt() {
        return ios_message_lt;
    }

    public String getIos_message_en() {
        return ios_message_en;
    }
}
