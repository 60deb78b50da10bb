/*
 * Gson turns this into the login request body. It has no getters, so the two values are only read
 * through serialization.
 */
package lt.zalvanor.cherrymusicplayer.WebService.Models;

import com.google.gson.annotations.SerializedName;

/**
 * The login request body: {"email": ..., "password": ...}.
 */
public class LoginBody {

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    public LoginBody(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
