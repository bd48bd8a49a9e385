/*
 * Shows the address a new account must verify, taken from the "email" intent extra, and offers two
 * actions. One resends the verification mail through ApiService, reporting the outcome in a Toast;
 * the other goes to LoginActivity and closes this screen.
 */
package com.evvotec.Putra_Reload;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.evvotec.Putra_Reload.data.network.ApiService;
import com.evvotec.Putra_Reload.data.network.request.ResendVerificationEmail;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class VerifyEmailActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private Button resend, login;
    /**
     * Set once in onCreate from the launching intent and reused for every resend.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting to turn the title OFF
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_verify_email);

        // Expects to be started with extras that hold "email", as RegisterActivity does; with no
        // extras at all, getExtras returns null and the next line throws.
        Bundle extras = getIntent().getExtras();
        email = extras.getString("email");

        progressBar = findViewById(R.id.progressbar_verify_email);
        final TextView txtEmailLabel = findViewById(R.id.txt_email);
        txtEmailLabel.setText(email);

        resend = findViewById(R.id.btn_kirim_ulang);
        resend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                resendVerificationEmailRequest(email);
            }
        });
        login = findViewById(R.id.btn_login);
        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VerifyEmailActivity.this, LoginActivity.class);
                startActivity(intent);
                // finish removes this screen, so back from the login screen does not return here.
                finish();
            }
        });
    }

    /**
     * The resend button stays enabled during a request, so each tap sends another one; the first
     * callback to arrive hides the progress bar even if others are still pending.
     */
    private void resendVerificationEmailRequest(String email) {
        progressBar.setVisibility(View.VISIBLE);

        // access the API using retrofit
        Retrofit retrofit = new Retrofit.Builder()
                .client(getClient())
                .baseUrl(getResources().getString(R.string.baseApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Uses the baseApiURL string resource as the root for ApiService paths.
        ApiService apiInterface = retrofit.create(ApiService.class);
        ResendVerificationEmail resendVerificationEmail = new ResendVerificationEmail(email);
        Call<JsonElement> callResendVerificationEmail = apiInterface.resendVerificationEmail(resendVerificationEmail);
        callResendVerificationEmail.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                progressBar.setVisibility(View.INVISIBLE); //hide loading progressbar
                // Only an HTTP 2xx status counts as sent; the response body is not read.
                if (response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), "Email telah berhasil dikirim", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Gagal mengirim email", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Reached when no response arrived, for example with no connection.
                progressBar.setVisibility(View.INVISIBLE); //hide loading progressbar
                Toast.makeText(getApplicationContext(), "Gagal mengirim email, silahkan cek koneksi anda", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private OkHttpClient getClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Level.BODY makes the interceptor log request and response lines, headers and bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        return new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();
    }
}
