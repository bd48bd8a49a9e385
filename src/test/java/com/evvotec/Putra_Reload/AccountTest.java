/*
 * Drives LoginActivity, RegisterActivity, the reset-password dialog and VerifyEmailActivity
 * through Robolectric while a MockWebServer plays the account API. Each test queues canned
 * responses with respond before clicking, reads what the app sent with takeBody, and uses await to
 * let network callbacks reach the main looper. Only then does it check stored tokens, started
 * activities, field errors, snackbars and toasts. The server hands out queued responses in order,
 * one per request.
 */
package com.evvotec.Putra_Reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The account screens against a server listening where the baseURL resource points. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own server, started and
     * shut down once.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        // The address and port are fixed because the app's baseURL resource points there; a busy
        // port fails the test in setup.
        server.start(InetAddress.getByName("127.0.0.1"), 8089);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round so
     * response callbacks posted there can run. The final assertion fails the test on timeout.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    private static String snackbar(Activity activity) {
        // Idles first so a snackbar queued by a callback gets shown; null means no snackbar is on
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static String startedClass(Activity activity) {
        // Consumes the next started intent; if nothing was started this throws instead of failing
        // an assertion.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private void respond(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    /**
     * takeRequest blocks until the app sends something, so a missing request hangs here rather
     * than failing. The path check also pins the /api/ prefix of the base URL.
     */
    private JSONObject takeBody(String path) throws Exception {
        RecordedRequest request = server.takeRequest();
        assertEquals("POST " + path, request.getMethod() + " " + request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    /**
     * setup() takes the activity through create, start and resume, so the fields exist before
     * typing.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.input_email, email);
        type(activity, R.id.input_password, password);
        activity.findViewById(R.id.btn_login_login).performClick();
        return activity;
    }

    @Test
    public void goodLoginStoresTokenAndOpensMainScreenAsNewTask() throws Exception {
        // Queued before the click so the first request gets it.
        respond(200, "{\"token\":\"abc123\"}");
        // The padded email checks that surrounding spaces are trimmed before sending.
        final LoginActivity activity = login(" ana@example.com ", "rahasia1");
        // Pressing back while the request is pending must leave the screen open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        JSONObject body = takeBody("/api/login");
        assertEquals("ana@example.com", body.getString("email"));
        assertEquals("rahasia1", body.getString("password"));
        await(activity::isFinishing);
        // The token goes under the same "Pref" key that MainActivity reads.
        assertEquals("abc123", activity.getSharedPreferences("Pref", Context.MODE_PRIVATE).getString("token", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must match exactly: the new task replaces the back stack, so back from the
        // main screen does not return to login.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
    }

    @Test
    public void loginEmptyFieldsAreFlaggedAndNothingIsSent() {
        // A whitespace-only password counts as empty.
        LoginActivity activity = login("", "  ");
        assertEquals("Email harus diisi.", error(activity, R.id.input_layout_email).toString());
        assertEquals("Password harus diisi.", error(activity, R.id.input_layout_password).toString());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void loginOfUnverifiedAccountOpensVerifyEmail() throws Exception {
        // A 200 answer carrying need_verification and no token.
        respond(200, "{\"need_verification\":true}");
        LoginActivity activity = login("ana@example.com", "rahasia1");
        await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerifyEmailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ana@example.com", next.getStringExtra("email"));
    }

    @Test
    public void loginServerErrorGoesOnFieldAndSnackbar() throws Exception {
        // The message goes to the snackbar, and the first entry of errors.email goes to the email
        // field.
        respond(422, "{\"message\":\"Salah password\",\"errors\":{\"email\":[\"Akun tidak cocok\"]}}");
        final LoginActivity activity = login("ana@example.com", "salah");
        await(() -> snackbar(activity) != null);
        assertEquals("Salah password", snackbar(activity));
        assertEquals("Akun tidak cocok", error(activity, R.id.input_layout_email).toString());
        // The button is enabled again after the failed request.
        assertTrue(activity.findViewById(R.id.btn_login_login).isEnabled());
    }

    @Test
    public void loginWithoutConnectionShowsSnackbar() throws Exception {
        // Stopping the server first makes the connection itself fail, which takes the failure path
        // rather than an error response.
        server.shutdown();
        final LoginActivity activity = login("ana@example.com", "rahasia1");
        await(() -> snackbar(activity) != null);
        assertEquals("Koneksi error, periksa koneksi internet", snackbar(activity));
    }

    @Test
    public void resetPasswordChecksEmailThenPostsItAndShowsServerMessage() throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The dialog is found as the latest one shown.
        activity.findViewById(R.id.btn_forget_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.input_forget_password);
        TextInputLayout layout = dialog.findViewById(R.id.input_layout_forget_password);

        // A bad value keeps the dialog open after the positive click, so the same dialog is used
        // for every try.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Email harus diisi.", layout.getError().toString());
        email.setText("bukan-email");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Email harus berupa alamat email yang benar.", layout.getError().toString());
        // Neither rejected value reached the server.
        assertEquals(0, server.getRequestCount());

        respond(200, "{\"message\":\"Link reset telah dikirim\"}");
        email.setText("ana@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("ana@example.com", takeBody("/api/password/forgot").getString("email"));
        // The dialog closes only after the response arrives; the message then shows on the
        // activity's snackbar.
        await(() -> !dialog.isShowing());
        assertEquals("Link reset telah dikirim", snackbar(activity));
    }

    private RegisterActivity register(String name, String email, String phone, String password, String confirm, boolean agree) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.input_name, name);
        type(activity, R.id.input_email, email);
        type(activity, R.id.input_phone, phone);
        type(activity, R.id.input_password, password);
        type(activity, R.id.input_confirm_password, confirm);
        if (agree) {
            // One click checks the box, which assumes it starts unchecked.
            activity.findViewById(R.id.check_box_agreement).performClick();
        }
        activity.findViewById(R.id.btn_register).performClick();
        return activity;
    }

    @Test
    public void registerPostsFormAndOpensVerifyEmailWithoutToken() throws Exception {
        // A 201 answer with a message but no token.
        respond(201, "{\"message\":\"Registrasi berhasil\"}");
        RegisterActivity activity = register("Ana Putri", "ana@example.com", "081234567890", "rahasia1", "rahasia1", true);
        JSONObject body = takeBody("/api/register");
        assertEquals("Ana Putri", body.getString("name"));
        assertEquals("081234567890", body.getString("phone"));
        assertEquals("rahasia1", body.getString("password_confirmation"));
        // Without a token the app goes to verification instead of logging in.
        await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerifyEmailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ana@example.com", next.getStringExtra("email"));
    }

    @Test
    public void registerWithTokenLogsStraightIn() throws Exception {
        respond(201, "{\"token\":\"tok\"}");
        RegisterActivity activity = register("Ana Putri", "ana@example.com", "081234567890", "rahasia1", "rahasia1", true);
        await(activity::isFinishing);
        assertEquals("tok", activity.getSharedPreferences("Pref", Context.MODE_PRIVATE).getString("token", null));
        assertEquals(MainActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void registerReportsEveryLocalRuleAtOnce() {
        // Each value breaks one rule: a 2-letter name against the minimum of 3, an email with no
        // domain, 4 phone digits against 9, a 3-letter password against 6, and a different
        // confirmation. The box also stays unchecked.
        RegisterActivity activity = register("An", "ana@", "0812", "abc", "abd", false);
        assertEquals("Nama minimal mengandung 3 karakter", error(activity, R.id.input_layout_name).toString());
        assertEquals("Email harus berupa alamat email yang benar.", error(activity, R.id.input_layout_email).toString());
        assertEquals("Handphone minimal 9 digit.", error(activity, R.id.input_layout_phone).toString());
        assertEquals("Password panjang minimal 6.", error(activity, R.id.input_layout_password).toString());
        assertEquals("Konfirmasi Password tidak cocok dengan Password.", error(activity, R.id.input_layout_confirm_password).toString());
        // All rules are checked on one click rather than stopping at the first failure.
        assertEquals("Syarat & Ketentuan harus dicentang.", snackbar(activity));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void registerServerFieldErrorsLandOnTheirFields() throws Exception {
        // Server errors are keyed by request field names, so password_confirmation lands on the
        // confirm field.
        respond(422, "{\"message\":\"Data tidak valid\",\"errors\":{\"email\":[\"Email sudah dipakai\"],"
                + "\"password_confirmation\":[\"Tidak cocok\"]}}");
        final RegisterActivity activity = register("Ana Putri", "ana@example.com", "081234567890", "rahasia1", "rahasia1", true);
        await(() -> snackbar(activity) != null);
        assertEquals("Data tidak valid", snackbar(activity));
        assertEquals("Email sudah dipakai", error(activity, R.id.input_layout_email).toString());
        assertEquals("Tidak cocok", error(activity, R.id.input_layout_confirm_password).toString());
        // Fields the server didn't name get no error.
        assertNull(error(activity, R.id.input_layout_name));
    }

    @Test
    public void verifyEmailShowsAddressResendsItAndOpensLogin() throws Exception {
        // The address arrives in the email extra, as login and register send it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyEmailActivity.class).putExtra("email", "ana@example.com");
        VerifyEmailActivity activity = Robolectric.buildActivity(VerifyEmailActivity.class, intent).setup().get();
        assertEquals("ana@example.com", ((TextView) activity.findViewById(R.id.txt_email)).getText().toString());

        // Each response is queued just before its own click, so the first resend gets success and
        // the second gets 422.
        respond(200, "{\"message\":\"ok\"}");
        activity.findViewById(R.id.btn_kirim_ulang).performClick();
        assertEquals("ana@example.com", takeBody("/api/email/resend").getString("email"));
        await(() -> "Email telah berhasil dikirim".equals(ShadowToast.getTextOfLatestToast()));

        respond(422, "{\"message\":\"We can't find a user with that email address.\"}");
        activity.findViewById(R.id.btn_kirim_ulang).performClick();
        takeBody("/api/email/resend");
        await(() -> "Gagal mengirim email".equals(ShadowToast.getTextOfLatestToast()));

        // Opens login and finishes this screen.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), startedClass(activity));
        assertTrue(activity.isFinishing());
    }
}
