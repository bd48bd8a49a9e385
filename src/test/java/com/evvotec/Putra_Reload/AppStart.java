/*
 * Replays a scripted session of the app without a device and prints each screen as text. start
 * opens MainActivity and then passes each step to run, which acts on the top activity or the shown
 * dialog. show then calls settle to let pending work finish and to follow started activities.
 * After that it prints the view tree, any dialog and any new toast, and tries a screenshot. The
 * stack list stands for the back stack, and settle must rebuild it after every step because run
 * and find only use its last entry.
 */
package com.evvotec.Putra_Reload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on Robolectric, which stands for the phone: opens the launcher activity, follows
 * every activity it starts, runs the steps given in -Dsteps (separated by ";") and prints what the
 * screen shows after each, saving target/screen-N.png where native graphics can draw.
 * Steps: type ID TEXT | click ID | back | page METHOD JSON-ARRAY-OF-ARGS (a call of the web page).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Activities in start order; the last one is on screen.
     */
    private final List<Activity> stack = new ArrayList<>();
    /**
     * The latest dialog, refreshed by settle; find and show use it only while it is showing.
     */
    private Dialog shownDialog;
    /**
     * Compared by identity, so a toast that hasn't been replaced is printed only once.
     */
    private CharSequence lastToast;
    /**
     * Incremented only after drawing succeeds, so the files are numbered 1, 2, … with no gaps from
     * failed draws.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        stack.add(Robolectric.buildActivity(MainActivity.class).setup().get());
        show("start");
        // With no property set, the split yields one empty step, which is skipped below.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                // The limit of 3 keeps spaces in the last part: "type input_name Ana Putri" gives
                // type, input_name and "Ana Putri".
                run(step.trim().split(" ", 3));
                show(step.trim());
            }
        }
    }

    private void run(String[] step) throws Exception {
        Activity top = top();
        switch (step[0]) {
            case "type":
                ((EditText) find(step[1])).setText(step.length > 2 ? step[2] : "");
                break;
            case "click":
                find(step[1]).performClick();
                break;
            case "back":
                top.onBackPressed();
                break;
            case "page":
                // The same object the page reaches as Android.
                Object bridge = shadowOf((WebView) top.findViewById(R.id.webView)).getJavascriptInterface("Android");
                JSONArray args = new JSONArray(step.length > 2 ? step[2] : "[]");
                for (Method method : bridge.getClass().getMethods()) {
                    if (method.getName().equals(step[1]) && method.getParameterCount() == args.length()) {
                        Object[] values = new Object[args.length()];
                        // Every argument is passed as a String, so only methods with String
                        // parameters can be called; every overload with the right count is
                        // invoked.
                        for (int i = 0; i < values.length; i++) values[i] = args.getString(i);
                        method.invoke(bridge, values);
                    }
                }
                break;
            default:
                System.out.println("unknown step: " + step[0]);
        }
    }

    private View find(String name) {
        // Names are looked up in the app's resources first, then in the platform's, such as the
        // ids of dialog buttons.
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        if (id == 0) id = top().getResources().getIdentifier(name, "id", "android");
        // A showing dialog is searched first, so an id present in both matches the dialog's view.
        View view = shownDialog != null && shownDialog.isShowing() ? shownDialog.findViewById(id) : null;
        return view != null ? view : top().findViewById(id);
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    /** Lets the main looper and the network settle, then follows started and finished activities. */
    private void settle() throws Exception {
        // About 1.5 s of idling and sleeping lets network callbacks reach the main looper.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (int i = 0; i < stack.size(); i++) {
            // getNextStartedActivity removes the intent it returns, so each start is followed only
            // once.
            Intent next = shadowOf(stack.get(i)).getNextStartedActivity();
            if (next == null) continue;
            if (next.getComponent() == null) {
                System.out.println("started outside the app: " + next);
                // An intent with no component leaves the app; i-- revisits the same activity for
                // further starts.
                i--;
                continue;
            }
            // CLEAR_TASK drops every earlier activity, as when login opens the main screen.
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) stack.clear();
            stack.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get());
            // The new activity is built with the intent so its extras arrive. The scan restarts at
            // 0 so that its own starts, and any left in other activities, are followed too.
            i = -1;
        }
        // Finishing activities are removed only after all starts are read, because a finishing
        // activity can still have started another.
        stack.removeIf(Activity::isFinishing);
        shownDialog = ShadowDialog.getLatestDialog();
    }

    private void show(String step) throws Exception {
        settle();
        System.out.println("\n=== " + step + " ===");
        if (stack.isEmpty()) {
            System.out.println("(the app has closed)");
            return;
        }
        System.out.println("screen: " + top().getClass().getSimpleName());
        print(top().getWindow().getDecorView(), "  ");
        if (shownDialog != null && shownDialog.isShowing()) {
            System.out.println("dialog:");
            print(shownDialog.getWindow().getDecorView(), "  ");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) System.out.println("toast: " + toast);
        lastToast = toast;
        screenshot(top().getWindow().getDecorView());
    }

    private void print(View view, String indent) {
        // Returning here also skips the children of an invisible view.
        if (view.getVisibility() != View.VISIBLE) return;
        String enabled = view.isEnabled() ? "" : " (disabled)";
        // CheckBox is a Button, and EditText and Button are both TextViews, so the more specific
        // checks must come first.
        if (view instanceof WebView) {
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof CheckBox) {
            System.out.println(indent + "[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText());
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println(indent + "field " + field.getHint() + ": " + field.getText());
        } else if (view instanceof Button) {
            System.out.println(indent + "button [" + ((Button) view).getText() + "]" + enabled);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private void screenshot(View view) {
        try {
            // The size is fixed at 480x800. Measure and layout at exactly that size come before
            // draw, so a view that was never laid out still renders.
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
            view.draw(new android.graphics.Canvas(bitmap));
            String file = "target/screen-" + (++screens) + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file);
        } catch (Throwable e) {
            // Any failure in drawing or writing, such as a missing target directory or graphics
            // without native support, is only logged and the run goes on.
            System.out.println("no screenshot: " + e);
        }
    }
}
