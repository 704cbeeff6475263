package norlelia.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.QueuedWork;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone: it does the host's part for the app under Robolectric. It launches the
 * manifest's launcher activity on a 1280x720 landscape screen at mdpi (1 dp = 1 px), prints the
 * app's log, and reads commands from standard input, one a line:
 *
 *   tap X Y | down N X Y | move N X Y | up N     touches (finger N; several at once)
 *   key NAME                                     KEYCODE_NAME pressed and released (BUTTON_* from a gamepad)
 *   hat X Y | stick X Y                          a gamepad's hat or left stick
 *   pick PATH | pick                             answers the open document picker, or cancels it
 *   wait MS                                      lets that much time pass for the app and its threads
 *   shot FILE                                    saves the screen as PNG
 *   end                                          switches the phone off (so does the end of the input)
 *
 * It says when the app opens a picker, starts an activity (which it then starts, as Android would)
 * or ends a process. -Dadreno=true makes it present itself as an Adreno (Snapdragon) device. The
 * app's data folder is kept in -Dphone.data (target/phone-data) from one run to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final int W = 1280, H = 720;

    /** System.exit and Runtime.exit from the app end its process: here they throw this. */
    static final class ProcessEnd extends SecurityException {}

    private static volatile boolean leaving;
    private final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    private Activity top;
    private Intent picker;
    private final List<Integer> fingers = new ArrayList<>();
    private final List<float[]> spots = new ArrayList<>();
    private long touchDown;
    private Bitmap screen;

    @Test
    public void run() throws Exception {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { if (!leaving) throw new ProcessEnd(); }
        });
        // the app's log, without the framework's debug lines
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override public void println(String s) { if (!s.startsWith("D/")) super.println(s); }
        };
        if (Boolean.getBoolean("adreno")) {
            ShadowBuild.setHardware("qcom");
            ShadowBuild.setSystemOnChipManufacturer("QTI");
        }
        // the app's process id: one that no process of this machine has (RestartActivity waits for it)
        int pid = 40000;
        while (new File("/proc/" + pid).exists()) pid++;
        ShadowProcess.setPid(pid);
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // the phone's storage: the app's data folder is kept from one run to the next
        File keep = new File(System.getProperty("phone.data", "target/phone-data"));
        copy(keep, app.getDataDir());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launching " + launch.getComponent().getClassName());
        start(launch);
        pass(300);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] a = line.trim().split("\\s+");
            if (a[0].isEmpty() || a[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (a[0].equals("end")) break;
            try {
                command(a);
                settle();
            } catch (ProcessEnd e) {
                say("the app's process ended");
                break;
            } catch (Exception e) {
                say("cannot do '" + line.trim() + "': " + e);
            }
            if (top == null) { say("no activity is left"); break; }
        }
        QueuedWork.waitToFinish();
        PortActivity.deleteTree(keep);
        copy(app.getDataDir(), keep);
        leaving = true;
        System.out.flush();
        System.exit(0);
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String n : from.list()) copy(new File(from, n), new File(to, n));
        } else if (from.isFile()) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void say(String s) { System.out.println("[PHONE] " + s); }

    private void command(String[] a) throws Exception {
        switch (a[0]) {
            case "tap": touch(MotionEvent.ACTION_DOWN, f(a[1]), f(a[2])); touch(MotionEvent.ACTION_UP, f(a[1]), f(a[2])); break;
            case "down": finger(MotionEvent.ACTION_DOWN, Integer.parseInt(a[1]), f(a[2]), f(a[3])); break;
            case "move": finger(MotionEvent.ACTION_MOVE, Integer.parseInt(a[1]), f(a[2]), f(a[3])); break;
            case "up": finger(MotionEvent.ACTION_UP, Integer.parseInt(a[1]), 0, 0); break;
            case "key": key(a[1]); break;
            case "hat": axes(MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, f(a[1]), f(a[2])); break;
            case "stick": axes(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, f(a[1]), f(a[2])); break;
            case "pick": pick(a.length > 1 ? a[1] : null); break;
            case "wait": pass(Long.parseLong(a[1])); break;
            case "shot": shot(new File(a[1])); break;
            default: say("unknown command " + a[0]);
        }
    }

    private static float f(String s) { return Float.parseFloat(s); }

    // ---- activities ----

    private void start(Intent i) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, i);
        live.add(ctl);
        top = ctl.get();
        try {
            ctl.setup();
        } catch (RuntimeException e) {
            if (!(e instanceof ProcessEnd) && !(e.getCause() instanceof ProcessEnd)) throw e;
            say("the process of " + c.getSimpleName() + " ended");
        }
    }

    /** Runs what the app posted, then does what Android would do with what it asked for. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_OPEN_DOCUMENT.equals(i.getAction())) {
                picker = i;
                say("the document picker is open (answer with: pick PATH)");
            } else if (i.getComponent() != null) {
                say("starting " + i.getComponent().getShortClassName());
                start(i);
                settle();
            }
        }
        if (ShadowProcess.wasKilled(Process.myPid())) {
            ShadowProcess.clearKilledProcesses();
            say("the game's process ended");
            for (ActivityController<? extends Activity> c : new ArrayList<>(live))
                if (c.get() instanceof PortActivity && c.get() != top) end(c);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(live))
            if (c.get().isFinishing()) {
                say(c.get().getClass().getSimpleName() + " finished");
                end(c);
            }
        if (top != null && top.isFinishing()) top = null;
        if (top == null && !live.isEmpty()) top = live.get(live.size() - 1).get();
        if (top != null) frame();
    }

    private void end(ActivityController<? extends Activity> c) {
        live.remove(c);
        if (c.get() == top) top = null;
        try { c.pause().stop().destroy(); } catch (RuntimeException ignored) {}
    }

    /** Lets time pass: the app's threads run for real, and the main looper's clock keeps up. */
    private void pass(long ms) throws Exception {
        long start = System.nanoTime(), moved = 0;
        for (long t = 0; t < ms; t = (System.nanoTime() - start) / 1_000_000) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(t - moved, TimeUnit.MILLISECONDS);
            moved = t;
            settle();
        }
    }

    /** The screen: the window is drawn when it changed, as a phone's display does. Views that
     *  lay out their controls while drawing only take touches once drawn. */
    private void frame() {
        View v = top.getWindow().getDecorView();
        if (!v.isDirty() && screen != null) return;
        if (screen == null) screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(screen));
    }

    private void pick(String path) {
        if (picker == null) { say("no picker is open"); return; }
        Intent req = picker;
        picker = null;
        if (path == null) shadowOf(top).receiveResult(req, Activity.RESULT_CANCELED, null);
        else shadowOf(top).receiveResult(req, Activity.RESULT_OK,
            new Intent().setData(Documents.uri(new File(path))));
    }

    // ---- input ----

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) touchDown = now;
        MotionEvent e = MotionEvent.obtain(touchDown, now, action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        top.dispatchTouchEvent(e);
        e.recycle();
    }

    private void finger(int action, int n, float x, float y) {
        int ix = fingers.indexOf(n);
        if (action == MotionEvent.ACTION_DOWN) {
            if (ix >= 0) { say("finger " + n + " is already down"); return; }
            fingers.add(n);
            spots.add(new float[] { x, y });
            ix = fingers.size() - 1;
            if (ix > 0) action = MotionEvent.ACTION_POINTER_DOWN | (ix << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            else touchDown = SystemClock.uptimeMillis();
        } else if (ix < 0) {
            say("finger " + n + " is not down");
            return;
        } else if (action == MotionEvent.ACTION_MOVE) {
            spots.set(ix, new float[] { x, y });
        } else if (fingers.size() > 1) {
            action = MotionEvent.ACTION_POINTER_UP | (ix << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        }
        int count = fingers.size();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = fingers.get(i);
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = spots.get(i)[0];
            coords[i].y = spots.get(i)[1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(touchDown, SystemClock.uptimeMillis(), action, count, props,
            coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        top.dispatchTouchEvent(e);
        e.recycle();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            fingers.remove(ix);
            spots.remove(ix);
        }
    }

    private void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) { say("unknown key " + name); return; }
        int source = name.startsWith("BUTTON_") ? InputDevice.SOURCE_GAMEPAD : InputDevice.SOURCE_KEYBOARD;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
            top.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, 1, 0, 0, source));
    }

    private void axes(int ax, int ay, float x, float y) {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        props[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].setAxisValue(ax, x);
        coords[0].setAxisValue(ay, y);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0,
            1, 1, 1, 0, InputDevice.SOURCE_JOYSTICK, 0);
        top.dispatchGenericMotionEvent(e);
        e.recycle();
    }

    private void shot(File file) throws Exception {
        screen = null;
        frame();
        try (FileOutputStream os = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        say("saved " + file);
    }
}
