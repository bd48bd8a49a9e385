/*
 * Request body for ApiService.login; Gson writes both fields under the annotated JSON keys, as
 * given.
 */
package com.evvotec.Putra_Reload.data.network.request;

import com.google.gson.annotations.SerializedName;

public class Login {

    public Login(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

}
