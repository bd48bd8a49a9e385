/*
 * Collects name, email, phone, password and confirmation, checks them on the device, then posts
 * them to the register endpoint through Retrofit and acts on the reply. Every check runs on every
 * tap, so all field errors show at once, and a request goes out only if none fail. A 2xx reply
 * with a token stores the token under "token" in the "Pref" preferences and opens MainActivity as
 * a fresh task. A 2xx reply without a token opens VerifyEmailActivity with the email. Any other
 * reply puts the server's per-field messages on the matching inputs. While the request runs, the
 * loading flag is set, and onBackPressed checks it.
 */
package com.evvotec.Putra_Reload;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evvotec.Putra_Reload.data.network.ApiService;
import com.evvotec.Putra_Reload.data.network.request.Register;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RegisterActivity extends AppCompatActivity {
    /**
     * True from the moment the request is enqueued until either callback runs. Retrofit on Android
     * delivers callbacks on the main thread, so this flag is only touched there.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting to turn the title OFF
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getSupportActionBar assumes the theme provides an action bar; if it does not, this call
        // throws a NullPointerException.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_register);

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        // Raised above sibling views so the spinner stays visible over the form when shown.
        progressBar.bringToFront();
        final Button btnRegister = findViewById(R.id.btn_register);
        final Button btnLogin = findViewById(R.id.btn_login);
        final TextInputEditText txtName = findViewById(R.id.input_name);
        final TextInputEditText txtEmail = findViewById(R.id.input_email);
        final TextInputEditText txtPhone = findViewById(R.id.input_phone);
        final TextInputEditText txtPassword = findViewById(R.id.input_password);
        final TextInputEditText txtConfirmPassword = findViewById(R.id.input_confirm_password);
        final CheckBox checkBoxAgreement = findViewById(R.id.check_box_agreement);
        // Html.fromHtml turns the anchor into a clickable span. LinkMovementMethod on the next
        // line lets a tap on it open the link instead of only toggling the box.
        checkBoxAgreement.setText(Html.fromHtml("Setuju dengan <a href='http://terms.example/help/syarat-ketentuan'>Syarat &amp; Ketentuan</a>?"));
        checkBoxAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        final TextInputLayout txtNameLayout = findViewById(R.id.input_layout_name);
        final TextInputLayout txtEmailLayout = findViewById(R.id.input_layout_email);
        final TextInputLayout txtPhoneLayout = findViewById(R.id.input_layout_phone);
        final TextInputLayout txtPasswordLayout = findViewById(R.id.input_layout_password);
        final TextInputLayout txtConfirmPasswordLayout = findViewById(R.id.input_layout_confirm_password);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go to the Login Activity
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i);
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each check below only clears this flag and never returns early, so one tap
                // reports every failing field.
                Boolean validInput = true;
                // Clears errors left from the previous tap or from a server reply before checking
                // again.
                txtNameLayout.setError(null);
                txtEmailLayout.setError(null);
                txtPhoneLayout.setError(null);
                txtPasswordLayout.setError(null);
                txtConfirmPasswordLayout.setError(null);
                // Re-applies the same linked label and movement method as onCreate.
                checkBoxAgreement.setText(Html.fromHtml("Setuju dengan <a href='http://terms.example/help/syarat-ketentuan'>Syarat &amp; Ketentuan</a>?"));
                checkBoxAgreement.setMovementMethod(LinkMovementMethod.getInstance());

                // Values are trimmed, so surrounding spaces are neither counted by the length
                // checks nor sent; a password typed as "  abcde " becomes "abcde" and fails the
                // 6-character minimum.
                String txtNameVal = txtName.getText().toString().trim();
                final String txtEmailVal = txtEmail.getText().toString().trim();
                String txtPhoneVal = txtPhone.getText().toString().trim();
                String txtPasswordVal = txtPassword.getText().toString().trim();
                String txtConfirmPasswordVal = txtConfirmPassword.getText().toString().trim();

                // Empty and too-short are exclusive branches, so each field gets at most one
                // message; a two-letter name such as "Al" gets the minimum-3 message.
                if(txtNameVal.equals("")){
                    txtNameLayout.setError("Nama harus diisi.");
                    validInput = false;
                }else if(txtNameVal.length() < 3){
                    txtNameLayout.setError("Nama minimal mengandung 3 karakter");
                    validInput = false;
                }
                if(txtEmailVal.equals("")){
                    txtEmailLayout.setError("Email harus diisi.");
                    validInput = false;
                }else if(!Patterns.EMAIL_ADDRESS.matcher(txtEmailVal).matches()){
                    txtEmailLayout.setError("Email harus berupa alamat email yang benar.");
                    validInput = false;
                }
                if(txtPhoneVal.equals("")){
                    txtPhoneLayout.setError("Handphone harus diisi.");
                    validInput = false;
                }else if(!Patterns.PHONE.matcher(txtPhoneVal).matches()){
                    txtPhoneLayout.setError("Handphone harus berupa angka.");
                    validInput = false;
                }else if(txtPhoneVal.length() < 9){
                    txtPhoneLayout.setError("Handphone minimal 9 digit.");
                    validInput = false;
                }
                if(txtPasswordVal.equals("")){
                    txtPasswordLayout.setError("Password harus diisi.");
                    validInput = false;
                }else if(txtPasswordVal.length() < 6){
                    txtPasswordLayout.setError("Password panjang minimal 6.");
                    validInput = false;
                }
                if(txtConfirmPasswordVal.equals("")){
                    txtConfirmPasswordLayout.setError("Konfirmasi Password harus diisi.");
                    validInput = false;
                }else if(!txtPasswordVal.equals(txtConfirmPasswordVal)){
                    txtConfirmPasswordLayout.setError("Konfirmasi Password tidak cocok dengan Password.");
                    validInput = false;
                }
                // The agreement box has no input layout, so its failure is reported through a
                // Snackbar instead of an inline error.
                if(!checkBoxAgreement.isChecked()){
                    Snackbar.make(findViewById(android.R.id.content), "Syarat & Ketentuan harus dicentang.", Snackbar.LENGTH_SHORT)
                            .show();
                    validInput = false;
                }
                // Stops before any network work if any check above failed.
                if(validInput == false){
                    return;
                }

                // The flag blocks back, and both buttons are disabled so a second tap cannot
                // enqueue a duplicate request before a callback re-enables them.
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                btnRegister.setEnabled(false);
                btnLogin.setEnabled(false);

                // A new Retrofit instance and client are built on every submit, with the baseURL
                // string resource as the root for ApiService paths.
                Retrofit retrofit = new Retrofit.Builder()
                        .client(getClient())
                        .baseUrl(getResources().getString(R.string.baseURL))
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                ApiService apiInterface = retrofit.create(ApiService.class);
                // The confirmation is sent along with the password, so the server can run its own
                // match and report it under password_confirmation.
                final Register registerObject = new Register(txtNameVal, txtEmailVal, txtPhoneVal, txtPasswordVal, txtConfirmPasswordVal);
                Call<JsonElement> callRegister = apiInterface.register(registerObject);

                // enqueue runs the call off the main thread and then invokes exactly one of
                // onResponse or onFailure, which is why both repeat the same UI reset.
                callRegister.enqueue(new Callback<JsonElement>() {
                    @Override
                    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                        loading = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        btnRegister.setEnabled(true);
                        btnLogin.setEnabled(true);
                        // isSuccessful covers HTTP codes 200 through 299.
                        if (response.isSuccessful()) { //code 2xx
                            JsonObject jsonObject = response.body().getAsJsonObject();
                            // A token in the body lets the user go straight into the app; without
                            // one, the email must be verified first.
                            if(jsonObject.has("token")){ //auto login
                                String token =  jsonObject.get("token").getAsString();
                                // save token to shared preference
                                SharedPreferences sp = getSharedPreferences("Pref", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("token",token);
                                // commit writes synchronously, so the token is stored before
                                // MainActivity starts.
                                editor.commit();
                                // Go to the Main activity
                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                // Don't go back to the Login activity after login
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // NEW_TASK with CLEAR_TASK removes this and any earlier activities
                                // from the task, so back from MainActivity does not return to
                                // registration.
                                startActivity(i);
                                finish();
                            }else{ //verify email
                                Intent intent = new Intent(RegisterActivity.this, VerifyEmailActivity.class);
                                // The "email" key must match what VerifyEmailActivity reads from
                                // its extras, and finish drops this screen from the back stack.
                                intent.putExtra("email", txtEmailVal);
                                startActivity(intent);
                                finish();
                            }
                        } else { //else (code unknown)
                            try {
                                //errors
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                if(jObjError.has("errors")) {
                                    JSONObject jObjErrors = jObjError.getJSONObject("errors");
                                    // Each field maps to an array of messages; only the first is
                                    // shown on the matching input, and keys not listed here are
                                    // ignored.
                                    if(jObjErrors.has("name")) {
                                        JSONArray jArrayName = jObjErrors.getJSONArray("name");
                                        String nameError = jArrayName.get(0).toString();
                                        txtNameLayout.setError(nameError);
                                    }
                                    if(jObjErrors.has("email")) {
                                        JSONArray jArrayEmail = jObjErrors.getJSONArray("email");
                                        String emailError = jArrayEmail.get(0).toString();
                                        txtEmailLayout.setError(emailError);
                                    }
                                    if(jObjErrors.has("phone")) {
                                        JSONArray jArrayPhone = jObjErrors.getJSONArray("phone");
                                        String phoneError = jArrayPhone.get(0).toString();
                                        txtPhoneLayout.setError(phoneError);
                                    }
                                    if(jObjErrors.has("password")) {
                                        JSONArray jArrayPassword = jObjErrors.getJSONArray("password");
                                        String passwordError = jArrayPassword.get(0).toString();
                                        txtPasswordLayout.setError(passwordError);
                                    }
                                    if(jObjErrors.has("password_confirmation")) {
                                        JSONArray jArrayConfirmPassword = jObjErrors.getJSONArray("password_confirmation");
                                        String confirmPasswordError = jArrayConfirmPassword.get(0).toString();
                                        txtConfirmPasswordLayout.setError(confirmPasswordError);
                                    }
                                }

                                //message
                                if(jObjError.has("message")) {
                                    // The top-level message, when present, is shown in addition to
                                    // any field errors.
                                    String message = jObjError.getString("message");
                                    Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT)
                                            .show();
                                }
                            } catch (Exception e) {
                                Snackbar.make(findViewById(android.R.id.content), "Koneksi error, gagal memperoleh response", Snackbar.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonElement> call, Throwable t) {
                        // Reached when no usable response was produced, for example with no
                        // network. It repeats the same reset as onResponse, then shows a
                        // connection Snackbar.
                        loading = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        btnRegister.setEnabled(true);
                        btnLogin.setEnabled(true);
                        Snackbar.make(findViewById(android.R.id.content), "Koneksi error, periksa koneksi internet", Snackbar.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        });

    }

    /**
     * Builds the OkHttp client for the Retrofit instance; at Level.NONE the logging interceptor
     * logs nothing.
     */
    public OkHttpClient getClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        return new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();
    }

    @Override
    public void onBackPressed() {
        // Ignore back while a registration request is running
        if(!loading) {
            // Only reached when no request is pending; during one, back presses are dropped.
            super.onBackPressed();
        }
    }
}
