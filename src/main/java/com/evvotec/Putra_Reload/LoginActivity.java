/*
 * Login screen that checks both input fields, posts them through ApiService.login and acts on the
 * JSON reply. A "token" field is stored in the private "Pref" preferences and MainActivity then
 * replaces the whole task; a "need_verification" field sends the entered email to
 * VerifyEmailActivity. Error bodies are read for a first email error under "errors" and for a
 * "message" shown in a Snackbar. A dialog runs the password-reset request through
 * ApiService.forgetPassword. Both flows set the shared loading flag, which the back button checks.
 */
package com.evvotec.Putra_Reload;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evvotec.Putra_Reload.data.network.ApiService;
import com.evvotec.Putra_Reload.data.network.request.ForgetPassword;
import com.evvotec.Putra_Reload.data.network.request.Login;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginActivity extends AppCompatActivity {
    /**
     * True from the moment a request is sent until its callback runs; read by onBackPressed to
     * keep the screen open while waiting.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login);

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final Button btn_register = findViewById(R.id.btn_register_login);
        final Button btn_login = findViewById(R.id.btn_login_login);
        final Button btn_forget_password = findViewById(R.id.btn_forget_password);

        final TextInputEditText txt_email = findViewById(R.id.input_email);
        final TextInputEditText txt_password = findViewById(R.id.input_password);
        final TextInputLayout txt_email_layout = findViewById(R.id.input_layout_email);
        final TextInputLayout txt_password_layout = findViewById(R.id.input_layout_password);

        // Same resource switch as on the landing screen: registration can be hidden for a build.
        if (getResources().getString(R.string.regEnabled).equals("disabled")) {
            btn_register.setVisibility(View.GONE);
        } else {
            btn_register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                    startActivity(intent);
                }
            });
        }

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Earlier errors are cleared first so a field that is now filled does not keep an
                // old message.
                txt_email_layout.setError(null);
                txt_password_layout.setError(null);

                final String txt_email_val = txt_email.getText().toString().trim();
                // The password is trimmed too, so leading and trailing spaces are never sent to
                // the server.
                String txt_password_val = txt_password.getText().toString().trim();

                // Both fields are checked before returning, so both can show an error at once; for
                // example, with both empty, each layout gets its message.
                if (txt_email_val.equals("")) {
                    // The field label comes from the login_lable resource, so the message matches
                    // whatever the field is called in this build.
                    txt_email_layout.setError(getResources().getString(R.string.login_lable) +" harus diisi.");
                    txt_email.clearFocus();
                }

                if (txt_password_val.isEmpty()) {
                    txt_password_layout.setError("Password harus diisi.");
                    txt_password.clearFocus();
                }

                if (txt_email_val.equals("") || txt_password_val.equals("")) {
                    return;
                } else {
                    // All three buttons are disabled to stop a second request while this one runs;
                    // both callbacks below turn them back on.
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    btn_register.setEnabled(false);
                    btn_login.setEnabled(false);
                    btn_forget_password.setEnabled(false);

                    final Login login = new Login(txt_email_val, txt_password_val);
                    // Retrofit is built on each click with the base URL from resources; Retrofit
                    // rejects a base URL that does not end in "/".
                    Retrofit retrofitLogin = new Retrofit.Builder()
                            .client(getClient())
                            .baseUrl(getResources().getString(R.string.baseURL))
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();

                    ApiService apiService = retrofitLogin.create(ApiService.class);
                    Call<JsonElement> loginRequest = apiService.login(login);
                    // Retrofit delivers these callbacks on the Android main thread, which is why
                    // they can update views directly.
                    loginRequest.enqueue(new Callback<JsonElement>() {
                        @Override
                        public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                            // The UI is restored before branching, so every reply, including an
                            // unexpected one, leaves the buttons usable.
                            loading = false;
                            progressBar.setVisibility(View.INVISIBLE);
                            btn_register.setEnabled(true);
                            btn_login.setEnabled(true);
                            btn_forget_password.setEnabled(true);

                            // Only 2xx replies reach this branch; the body is then expected to be
                            // a JSON object.
                            if (response.isSuccessful()) {
                                JsonObject responseObj = response.body().getAsJsonObject();
                                // If neither "token" nor "need_verification" is present, nothing
                                // else happens and the user stays on this screen.
                                if (responseObj.has("token")) {
                                    String token = responseObj.get("token").getAsString();
                                    SharedPreferences sharedPreferences = getSharedPreferences("Pref", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("token", token);
                                    // commit writes synchronously, so the token is stored before
                                    // MainActivity is started.
                                    editor.commit();

                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    // Clearing the task removes this screen and any landing
                                    // screen, so back from MainActivity does not return here.
                                    intent.setFlags(Intent. FLAG_ACTIVITY_CLEAR_TASK | Intent. FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                } else if (responseObj.has("need_verification")) {
                                    Intent intent = new Intent(LoginActivity.this, VerifyEmailActivity.class);
                                    // The trimmed value captured before the request is passed, not
                                    // whatever the field holds now.
                                    intent.putExtra("email", txt_email_val);
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                try {
                                    // The error body is read once and parsed. Example:
                                    // {"errors":{"email":["X"]},"message":"Y"} puts X under the
                                    // email field and shows Y in a Snackbar; a body that is not
                                    // JSON falls through to the catch.
                                    JSONObject errorResponse = new JSONObject(response.errorBody().string());
                                    Log.i("ERRORS: ", errorResponse.toString());
                                    if (errorResponse.has("errors")) {
                                        JSONObject errors = errorResponse.getJSONObject("errors");
                                        Log.i("ERRORS: ", errors.toString());
                                        if (errors.has("email")) {
                                            Log.i("ERRORS: ", errors.getJSONArray("email").get(0).toString());
                                            txt_email_layout.setError(errors.getJSONArray("email").get(0).toString());
                                        }
                                    }
                                    // Checked separately from "errors", so a message is shown
                                    // whether or not field errors were present.
                                    if (errorResponse.has("message")) {
                                        Snackbar.make(findViewById(android.R.id.content), errorResponse.getString("message"), Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                                catch (Exception e){
                                    Snackbar.make(findViewById(android.R.id.content), "Koneksi error, gagal memperoleh response", Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonElement> call, Throwable t) {
                            loading = false;
                            progressBar.setVisibility(View.INVISIBLE);
                            btn_register.setEnabled(true);
                            btn_login.setEnabled(true);
                            btn_forget_password.setEnabled(true);

                            Snackbar.make(findViewById(android.R.id.content), "Koneksi error, periksa koneksi internet", Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        btn_forget_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgetPasswordDialog();
            }
        });
    }

    /**
     * Each call builds a new client; the interceptor is set to level NONE, so it logs nothing.
     */
    public OkHttpClient getClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
            .addInterceptor(logging);
        return httpClient.build();
    }

    /**
     * The positive button gets a null listener here and its real listener in onShow, because the
     * dialog's buttons only exist once it is shown; this also keeps the dialog open when
     * validation fails.
     */
    private void showForgetPasswordDialog() {
        final View customLayout = getLayoutInflater().inflate(R.layout.dialog_forget_password, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(customLayout)
                .setTitle("Forget Password")
                .setPositiveButton("Reset Password", null)
                .setNegativeButton("Cancel", null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button btn_reset_password = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button btn_cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                btn_reset_password.setTextColor(getResources().getColor(R.color.colorPrimary));
                btn_cancel.setTextColor(getResources().getColor(R.color.colorPrimary));
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                btn_reset_password.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog's views are looked up from the inflated layout on each click.
                        final ProgressBar progressBarForgetPassword = customLayout.findViewById(R.id.progress_bar_forget_password);
                        final TextInputLayout txt_email_layout = customLayout.findViewById(R.id.input_layout_forget_password);
                        final TextInputEditText txt_email = customLayout.findViewById(R.id.input_forget_password);

                        String emailVal = txt_email.getText().toString().trim();
                        Boolean validation = true;
                        // The empty check runs first, so an empty field gets the "required"
                        // message rather than the format message.
                        if (emailVal.equals("")) {
                            txt_email_layout.setError("Email harus diisi.");
                            validation = false;
                        }
                        else if (!Patterns.EMAIL_ADDRESS.matcher(emailVal).matches()) {
                            txt_email_layout.setError("Email harus berupa alamat email yang benar.");
                            validation = false;
                        }

                        // The error is cleared only once the address passes both checks.
                        if (validation) {
                            loading = true;
                            progressBarForgetPassword.setVisibility(View.VISIBLE);
                            // Neither button is re-enabled in the callbacks, because every outcome
                            // below dismisses the dialog.
                            btn_cancel.setEnabled(false);
                            btn_reset_password.setEnabled(false);
                            txt_email_layout.setError(null);

                            Retrofit retrofitForgetPassword = new Retrofit.Builder()
                                .client(getClient())
                                .baseUrl(getResources().getString(R.string.baseURL))
                                .addConverterFactory(GsonConverterFactory.create())
                                .build();

                            ApiService apiService = retrofitForgetPassword.create(ApiService.class);
                            // The field is re-read and trimmed, which yields the same value as
                            // emailVal.
                            Call<JsonElement> forgetPasswordRequest = apiService.forgetPassword(new ForgetPassword(txt_email.getText().toString().trim()));

                            forgetPasswordRequest.enqueue(new Callback<JsonElement>() {
                                @Override
                                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                                    loading = false;
                                    progressBarForgetPassword.setVisibility(View.INVISIBLE);

                                    if (response.isSuccessful()) {
                                        JsonObject responseObj = response.body().getAsJsonObject();
                                        // A 2xx reply is expected to carry a "message" string,
                                        // which is shown in a Snackbar.
                                        Snackbar.make(findViewById(android.R.id.content), responseObj.get("message").getAsString(), Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            JSONObject errorResponse = new JSONObject(response.errorBody().string());
                                            Log.i("ERRORS: ", errorResponse.toString());
                                            if (errorResponse.has("message")) {
                                                Snackbar.make(findViewById(android.R.id.content), errorResponse.getString("message"), Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                        catch (Exception e){
                                            Snackbar.make(findViewById(android.R.id.content), "Koneksi error, gagal memperoleh response", Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                    // The dialog is dismissed after every HTTP reply, whether it
                                    // succeeded or not.
                                    dialog.dismiss();
                                }

                                @Override
                                public void onFailure(Call<JsonElement> call, Throwable t) {
                                    loading = false;
                                    progressBarForgetPassword.setVisibility(View.INVISIBLE);
                                    // On a network failure the dialog is dismissed as well, and
                                    // the user must reopen it to try again.
                                    dialog.dismiss();
                                    Snackbar.make(findViewById(android.R.id.content), "Koneksi error, periksa koneksi internet", Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // While a request is pending, back presses are ignored. For example, a press during login
        // does nothing, and a press after the callback closes the screen.
        if (!loading) {
            super.onBackPressed();
        }
    }
}
