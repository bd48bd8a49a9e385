/*
 * Request body for ApiService.resendVerificationEmail, serialized by Gson as one email key.
 */
package com.evvotec.Putra_Reload.data.network.request;

import com.google.gson.annotations.SerializedName;

public class ResendVerificationEmail {

    public ResendVerificationEmail(String email) {
        this.email = email;
    }

    @SerializedName("email")
    private String email;

}
