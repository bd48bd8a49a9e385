/*
 * Checks MainActivity with a stored token, the WebAppInterface methods the page calls, and
 * FCMService notifications. Before each test the token is written and the activity built. The
 * bridge object is then taken from the WebView's registered JavaScript interfaces, so tests call
 * it directly as the page would. Permissions, the contact picker and contact data are set up per
 * test through Robolectric shadows and the Contacts provider below.
 */
package com.evvotec.Putra_Reload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Base64;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The main screen, the page's calls to "Android", and push messages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity main;
    private WebView webView;
    private WebAppInterface page;

    @Before
    public void startWithToken() {
        // commit() writes synchronously, so the token is there when onCreate reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Pref", Context.MODE_PRIVATE)
                .edit().putString("token", "tok").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = main.findViewById(R.id.webView);
        page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    private void grant(String... permissions) {
        shadowOf(main.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void storedTokenLoadsTheWebAppWithItAndExposesAndroid() {
        // The base URL resource with the token appended as a query parameter.
        assertEquals("http://127.0.0.1:8089/?token=tok", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(page != null);
    }

    @Test
    public void savedPdfIsWrittenToDownloadsAndOpenedThroughTheProvider() throws Exception {
        // Both storage permissions are granted, so saving goes ahead instead of asking.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] pdf = "%PDF-1.4 struk".getBytes();
        // The first argument is a base64 data URL; its decoded bytes must land in the file
        // unchanged.
        page.convertToFileAndStore("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP), "", "struk.pdf", "pdf");

        // The app-specific Downloads directory on external storage.
        File saved = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "struk.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets a content URI from the app's provider with a read grant, not a file
        // path.
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("com.evvotec.Putra_Reload.provider", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void fileNameLeavingDownloadsIsRefused() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A name with "../" would leave the Downloads folder, so nothing is written or opened, and
        // a toast shows the rejected name.
        page.convertToFileAndStore("AAAA", "", "../lepas.xls", "excel");
        assertFalse(new File(main.getExternalFilesDir(null), "lepas.xls").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Invalid file name: ../lepas.xls", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStoragePermissionSavingOnlyAsksForIt() throws Exception {
        // With no permissions granted, the call only requests them, with code 4, and writes
        // nothing.
        page.convertToFileAndStore("AAAA", "", "struk.pdf", "pdf");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(4, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "struk.pdf").exists());
    }

    /** Stands for the phone's contacts: every picked row has this number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection, so MainActivity's single number column gets
            // this value at index 0.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"0812-3456-789"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void showContactAsksForPermissionThenHandsThePickedNumberToThePage() {
        page.showContact();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(12, shadowOf(main).getLastRequestedPermission().requestCode);
        // Without the permission the first call only requests it, with code 12; whatever is
        // started for result then is not the pick.
        assertFalse(Intent.ACTION_PICK.equals(shadowOf(main).getNextStartedActivityForResult().intent.getAction()));

        grant(Manifest.permission.READ_CONTACTS);
        Intent pick = new Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new android.content.pm.ActivityInfo();
        picker.activityInfo.packageName = "com.android.contacts";
        picker.activityInfo.name = "Picker";
        // Gives the pick intent a handler so it can be started.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(pick, picker);
        // Registered under the contacts authority, so MainActivity's query of the returned URI
        // reaches Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        page.showContact();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(12, started.requestCode);
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // Delivers RESULT_OK with a contact data URI, which MainActivity.onActivityResult then
        // queries.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        // The number arrives as a quoted JavaScript string.
        assertEquals("setContact(\"0812-3456-789\")", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void openUrlOpensWhatsappOrTheAppForTheUrlAndOnlyLogsBadJson() {
        // An app value of "whatsapp" pins the intent to com.whatsapp; any other value leaves the
        // package unset.
        page.openUrl("{\"app\":\"whatsapp\",\"url\":\"https://wa.me/62812\"}");
        Intent whatsapp = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("https://wa.me/62812", whatsapp.getDataString());

        page.openUrl("{\"app\":\"browser\",\"url\":\"https://example.com/promo\"}");
        Intent other = shadowOf(main).getNextStartedActivity();
        assertNull(other.getPackage());
        assertEquals("https://example.com/promo", other.getDataString());

        // Input that isn't JSON starts nothing and doesn't throw.
        page.openUrl("not json");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void logoutRemovesTokenOpensLoginAndClosesMainScreen() {
        page.logoutNative();
        assertFalse(main.getSharedPreferences("Pref", Context.MODE_PRIVATE).contains("token"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushMessageIsPostedWithItsSummaryAndOpensMainScreen() {
        Bundle dataOnly = new Bundle();
        dataOnly.putString("title", "Saldo");
        // A data-only message with no notification keys posts nothing.
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(dataOnly));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        Bundle data = new Bundle();
        // The gcm.n.* keys make up the notification part that RemoteMessage exposes; here they
        // carry its title and body.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Transaksi sukses");
        data.putString("gcm.n.body", "Pulsa 10.000 terkirim");
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data));

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // One posted notification is the group summary; which one comes first isn't fixed, so the
        // summary flag picks it out.
        assertEquals(2, posted.size());
        Notification summary = (posted.get(0).flags & Notification.FLAG_GROUP_SUMMARY) != 0 ? posted.get(0) : posted.get(1);
        Notification message = summary == posted.get(0) ? posted.get(1) : posted.get(0);
        assertEquals(message.getGroup(), summary.getGroup());
        assertEquals("Transaksi sukses", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pulsa 10.000 terkirim", message.extras.getString(Notification.EXTRA_TEXT));
        // contentIntent is a PendingIntent whose saved intent targets MainActivity.
        Intent opens = shadowOf(message.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
