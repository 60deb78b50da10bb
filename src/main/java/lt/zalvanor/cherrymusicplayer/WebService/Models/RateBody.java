/*
 * Request body with a single integer that Gson writes as "value".
 */
package lt.zalvanor.cherrymusicplayer.WebService.Models;

public class RateBody {

    int value;

    public RateBody(int value) {
        this.value = value;
    }

}
