/*
 * Carries one email value, which Gson writes to and reads from the JSON key "email".
 */
package com.evvotec.Putra_Reload.data.network.request;

import com.google.gson.annotations.SerializedName;

public class ForgetPassword {

    public ForgetPassword() {

    }

    public ForgetPassword(String email) {
        this.email = email;
    }

    @SerializedName("email")
    private String email;

}
