package norlelia.port;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The app as the phone runs it, for the tests: time passing, the window drawn, touches, keys. */
final class App {
    final PortActivity act;
    private final Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);

    App() {
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        act = Robolectric.buildActivity(PortActivity.class).setup().get();
    }

    static File files() { return RuntimeEnvironment.getApplication().getFilesDir(); }

    /** A game that is built with build number n (3 is the engine stand-in's). */
    static void built(int n) throws Exception {
        new File(files(), "game").mkdirs();
        Files.write(new File(files(), "game/build.txt").toPath(), (n + "\n").getBytes());
    }

    /** A disc image of mb MiB, or a file without an ISO 9660 volume. */
    static File image(String name, long mb, boolean disc) throws Exception {
        File f = new File(files().getParentFile(), name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(mb << 20);
            r.seek(32769);
            r.write((disc ? "CD001" : "CD000").getBytes());
        }
        return f;
    }

    void pass(long ms) {
        for (long t = 0; t < ms; t += 10) {
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            act.getWindow().getDecorView().draw(new Canvas(screen));
        }
    }

    /** Waits for the setup window and its first frames. */
    void window() {
        until("setup window", PortSetup::visible);
        pass(100);
    }

    void until(String what, BooleanSupplier c) {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) pass(20);
        assertTrue(what, c.getAsBoolean());
    }

    /** The installed game, started. */
    static App game() throws Exception {
        built(3);
        ShadowLog.clear();
        App app = new App();
        app.untilLogged("[GAME] started");
        app.pass(50);
        return app;
    }

    /** The last line the engine printed that holds part. */
    static String last(String part) {
        String m = "";
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("XRPORT")) if (l.msg.contains(part)) m = l.msg;
        return m;
    }

    /** Runs r with System.exit trapped; returns whether it tried to end the process. */
    static boolean exits(Runnable r) {
        class Exit extends SecurityException {}
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) {}
            @Override public void checkExit(int status) { throw new Exit(); }
        });
        try {
            r.run();
            return false;
        } catch (RuntimeException e) {
            if (e instanceof Exit || e.getCause() instanceof Exit) return true;
            throw e;
        } finally {
            System.setSecurityManager(null);
        }
    }

    static boolean logged(String part) {
        return ShadowLog.getLogsForTag("XRPORT").stream().anyMatch(l -> l.msg.contains(part));
    }

    void untilLogged(String part) { until(part, () -> logged(part)); }

    <T extends View> T child(Class<T> c) {
        ViewGroup g = act.findViewById(android.R.id.content);
        for (int i = 0; i < g.getChildCount(); i++) if (c.isInstance(g.getChildAt(i))) return c.cast(g.getChildAt(i));
        ViewGroup root = (ViewGroup) g.getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) if (c.isInstance(root.getChildAt(i))) return c.cast(root.getChildAt(i));
        return null;
    }

    /** A field of the setup window. */
    <T> T setup(String field) { return ReflectionHelpers.getField(child(VistaSetupView.class), field); }

    /** A touch with one finger a pair of coordinates; a second finger's down and up are
     *  ACTION_POINTER_DOWN and ACTION_POINTER_UP of finger 1. */
    void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, n, p, c, 0, 0, 1, 1, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0);
        act.dispatchTouchEvent(e);
        pass(10);
    }

    /** A gamepad's hat (axes HAT_X, HAT_Y). */
    void hat(float x, float y) {
        MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords() };
        c[0].setAxisValue(MotionEvent.AXIS_HAT_X, x);
        c[0].setAxisValue(MotionEvent.AXIS_HAT_Y, y);
        long now = SystemClock.uptimeMillis();
        act.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, p, c,
            0, 0, 1, 1, 1, 0, InputDevice.SOURCE_JOYSTICK, 0));
        pass(10);
    }

    void tap(float x, float y) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); }

    void key(int code, int source) {
        for (int a : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
            act.dispatchKeyEvent(new KeyEvent(0, 0, a, code, 0, 0, 1, 0, 0, source));
        pass(10);
    }

    /** Keys to the setup window, with its focus ring shown first. */
    void keys(int... codes) {
        if (!(Boolean) setup("keyNav")) key(KeyEvent.KEYCODE_DPAD_CENTER, InputDevice.SOURCE_KEYBOARD);
        for (int c : codes) key(c, InputDevice.SOURCE_KEYBOARD);
    }

    /** Answers the open document picker with the file f; returns the picker's request code. */
    int pick(File f) {
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertTrue("picker open", r != null && Intent.ACTION_OPEN_DOCUMENT.equals(r.intent.getAction()));
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Documents.uri(f)));
        return r.requestCode;
    }

    /** Ends an open setup window, so that the next test starts without one. */
    static void close() { PortSetup.close(false); }
}
