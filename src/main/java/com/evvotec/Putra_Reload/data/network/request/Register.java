/*
 * Request body for ApiService.register, serialized by Gson under the annotated keys. The
 * constructor takes name, email, phone, password and confirmation in that order.
 */
package com.evvotec.Putra_Reload.data.network.request;

import com.google.gson.annotations.SerializedName;

public class Register {

    public Register(String name, String email, String phone, String password, String passwordConfirmation) {
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;
    }

    @SerializedName("name")
    private String name;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("password")
    private String password;

    /**
     * The server's errors map uses this same key for the field.
     */
    @SerializedName("password_confirmation")
    private String passwordConfirmation;

}
