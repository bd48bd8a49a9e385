/*
 * Entry screen that sends the user to login or registration. When the regEnabled string resource
 * equals "disabled", the register button is hidden and the second text line tells the user to
 * contact the admin instead. Leaving the screen by back requires a second press within two
 * seconds.
 */
package com.evvotec.Putra_Reload;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class LandingActivity extends AppCompatActivity {
    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later; while it is true, a
     * back press finishes the activity.
     */
    private boolean backButtonPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_landing);

        Button btn_register = findViewById(R.id.btn_register);
        Button btn_login = findViewById(R.id.btn_login);

        // The flag comes from a resource, so registration is switched on or off per build rather
        // than at runtime.
        if (getResources().getString(R.string.regEnabled).equals("disabled")) {
            TextView txt_landing_2 = findViewById(R.id.txt_landing_2);
            txt_landing_2.setText("Hubungi admin " + getResources().getString(R.string.app_name) + " untuk dapat masuk aplikasi.");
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
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (backButtonPressed) {
            finish();
            return;
        }

        this.backButtonPressed = true;
        Toast.makeText(this, "Tekan lagi untuk keluar", Toast.LENGTH_SHORT).show();

        // The Handler is created on the UI thread, where onBackPressed runs, so the reset also
        // runs on that thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                backButtonPressed = false;
            }
        }, 2000);
    }
}
