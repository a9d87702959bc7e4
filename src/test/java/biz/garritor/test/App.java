package biz.garritor.test;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: starts the app from its launcher entry and reads its screen. */
final class App {
    private App() {}

    static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    static MainActivity launch() {
        return launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("biz.garritor.test"));
    }

    static MainActivity launch(Intent start) {
        try { standin.StandInServer.start(); } catch (Exception e) { throw new IllegalStateException(e); }
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        return controller.get();
    }

    /** Launches the app and runs past its splash onto the list. */
    static MainActivity started() { MainActivity a = launch(); idle(5000); return a; }

    /** Has the stand-in serve each {path under www, text, replacement} file with that text replaced. */
    static void overlay(String[]... edits) throws Exception {
        File dir = Files.createTempDirectory("overlay").toFile();
        for (String[] edit : edits) {
            File f = new File(dir, edit[0]);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), Files.readString(new File("stubs/standin/www/" + edit[0]).toPath()).replace(edit[1], edit[2]));
        }
        System.setProperty("standin.overlay", dir.getPath());
    }

    /** Runs the main looper for ms of clock time, letting background threads work meanwhile. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(5); } catch (InterruptedException ignored) {}
        }
    }

    /** Clicks the first shown text that starts with label, through its nearest clickable parent. */
    static void click(android.app.Activity a, String label) { tap(a, label); idle(300); }

    /** The same click with no time passing after it. */
    static void tap(android.app.Activity a, String label) {
        View v = find(a.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("no " + label + " in\n" + texts(a));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static View find(View v, String label) { return first(v, x -> x instanceof TextView && ((TextView) x).getText().toString().startsWith(label)); }

    /** The first shown view of that type. */
    static <T extends View> T first(View v, Class<T> type) { return type.cast(first(v, type::isInstance)); }

    private static View first(View v, java.util.function.Predicate<View> match) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Presses a button of the dialog on top. */
    static void answer(int button) {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(300);
    }

    static String texts(android.app.Activity a) { StringBuilder b = new StringBuilder(); collect(a.getWindow().getDecorView(), b); return b.toString(); }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }
}
