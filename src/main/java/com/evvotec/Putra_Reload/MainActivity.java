/*
 * Hosts the web app in a full-screen WebView once a saved login token is found, and carries out
 * the native actions the page asks for. onCreate reads the token from the "Pref" preferences and
 * either leaves for LandingActivity or loads the page URL with the token as a query parameter. The
 * intent helpers open a URL either in the com.whatsapp package or in whatever app handles it, and
 * onActivityResult returns a picked contact number to the page. The webView field is set only on
 * the token path.
 */
package com.evvotec.Putra_Reload;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Shows the web app with the stored token; the page reaches the phone through WebAppInterface,
 * added as "Android". Without a token the user is sent to LandingActivity.
 */
public class MainActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView or the framework throws, so it comes
        // ahead of both branches.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();

        String token = getSharedPreferences("Pref", MODE_PRIVATE).getString("token", null);
        // Returning before setContentView leaves webView null; finish keeps this screen off the
        // back stack.
        if (token == null) {
            startActivity(new Intent(getApplicationContext(), LandingActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.loadUrl(Uri.parse(getResources().getString(R.string.webAppURL)).buildUpon()
                .appendQueryParameter("token", token).build().toString());
    }

    public void openWhatsapp(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setPackage limits resolution to that one app; if it isn't installed, startActivity
        // throws ActivityNotFoundException.
        intent.setPackage("com.whatsapp");
        startActivity(intent);
    }

    public void openApp(String url) {
        // No package is set, so the system picks the handler for the URL's scheme.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The contact picker that WebAppInterface.showContact starts answers here; the picked number
     * goes to the page's setContact(number).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12 is the request code the contact picker is started with; canceled picks and other
        // requests are ignored.
        if (requestCode != 12 || resultCode != RESULT_OK || data == null) {
            return;
        }
        // Only the number column is projected, so column 0 below is the number.
        Cursor cursor = getContentResolver().query(data.getData(),
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            // JSONObject.quote yields an escaped, double-quoted JavaScript string, so
            // "0812-3456-789" becomes setContact("0812-3456-789").
            webView.evaluateJavascript("setContact(" + JSONObject.quote(cursor.getString(0)) + ")", null);
        }
        // Closed whether or not a row was found.
        cursor.close();
    }
}
