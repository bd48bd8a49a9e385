/*
 * Retrofit interface for the account endpoints. Each method POSTs its request object as a JSON
 * body and returns a call that yields the raw JSON, which callers inspect for keys such as token,
 * message or errors.
 */
package com.evvotec.Putra_Reload.data.network;

import com.evvotec.Putra_Reload.data.network.request.ForgetPassword;
import com.evvotec.Putra_Reload.data.network.request.Login;
import com.evvotec.Putra_Reload.data.network.request.Register;
import com.evvotec.Putra_Reload.data.network.request.ResendVerificationEmail;
import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The account API. Paths are relative to the baseURL resource, which ends with "/".
 */
public interface ApiService {
    /**
     * With no leading slash the path lands under the base URL's path, so AccountTest receives it
     * as /api/login.
     */
    @POST("login")
    Call<JsonElement> login(@Body Login login);

    @POST("register")
    Call<JsonElement> register(@Body Register register);

    @POST("password/forgot")
    Call<JsonElement> forgetPassword(@Body ForgetPassword forgetPassword);

    @POST("email/resend")
    Call<JsonElement> resendVerificationEmail(@Body ResendVerificationEmail resendVerificationEmail);
}
