package norlelia.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The game's activity. The engine's startup runs on a game thread (installing or building the
 * game through {@link PortSetup} when needed); the on-screen gamepad and the BACK menu lie over
 * the game. Keys, motion, BACK and picker results go to the setup window first while it shows,
 * then to the menu, then to the overlay.
 *
 * Graphics drivers: each imported Turnip package is kept in {@link #turnipDir} in a folder of
 * its own; driver.txt there names the active one, and without it the system driver is used.
 */
public class PortActivity extends Activity {
    private static final String TAG = "XRPORT";

    /** Request code of the BACK menu's driver picker (PortSetup's are 4720 and 4721). */
    private static final int PICK_MENU_DRIVER = 4722;

    static { System.loadLibrary("engine"); }

    /** The engine's startup (game thread): returns "installed" once the game runs, or
     *  "not installed" when the player left the setup or quit the installation. */
    private static native String nativeStartup(PortActivity a, String filesDir);

    private TouchOverlay overlay;
    private SideMenu menu;
    private boolean touchDirect; // the current gesture goes straight to the hidden overlay

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        overlay = new TouchOverlay(this);
        menu = new SideMenu(this);
        root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(menu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        immersive();
        new Thread(() -> {
            boolean installed = "installed".equals(nativeStartup(this, getFilesDir().getPath()));
            runOnUiThread(() -> { if (installed) overlay.setGameRunning(); else finish(); });
        }, "game").start();
    }

    /** Hides the system bars. */
    void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    // ---- input routing ----

    private static boolean fromPad(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (PortSetup.visible()) {
            if (PortSetup.key(e)) return true;
        } else if (menu.isOpen()) {
            return menu.onKey(e);
        } else if (fromPad(e.getSource())) {
            overlay.onGamepadInput();
        }
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) back();
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public void onBackPressed() { back(); }

    private void back() {
        if (PortSetup.visible()) PortSetup.back();
        else if (menu.isOpen()) menu.back();
        else if (overlay.isEditing()) overlay.setEditing(false);
        else if (overlay.isGameRunning()) menu.open(rootPage());
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        if (!PortSetup.visible() && fromPad(e.getSource())) {
            if (menu.isOpen()) return menu.onMotion(e);
            overlay.onGamepadInput();
        }
        return super.dispatchGenericMotionEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // A parent hands no touches to an INVISIBLE child, but in auto mode the touch that brings
        // the hidden controls back must reach the overlay, and the rest of its gesture with it.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
            touchDirect = !PortSetup.visible() && !menu.isOpen() && overlay.isGameRunning()
                && overlay.getMode() == TouchOverlay.MODE_AUTO && overlay.getVisibility() != View.VISIBLE;
        if (touchDirect) return overlay.onTouchEvent(e);
        return super.dispatchTouchEvent(e);
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        if (PortSetup.onPicked(req, result, data)) return;
        if (req == PICK_MENU_DRIVER && result == RESULT_OK && data != null && data.getData() != null) {
            String[] nm = { null };
            String err = importDriver(this, data.getData(), nm);
            changeDriver(err.isEmpty() ? activateKept(this, nm[0]) : err);
        }
    }

    // ---- the BACK menu ----

    private static SideMenu.Page page(String title, Supplier<List<SideMenu.Item>> items) {
        return new SideMenu.Page() {
            @Override public String title() { return title; }
            @Override public List<SideMenu.Item> items() { return items.get(); }
        };
    }

    private static SideMenu.Item action(String title, Runnable r) {
        return new SideMenu.Item(title) { @Override void run() { r.run(); } };
    }

    private static SideMenu.Item value(String title, Supplier<String> v, IntConsumer step) {
        return new SideMenu.Item(title) {
            @Override String value() { return v.get(); }
            @Override void step(int dir) { step.accept(dir); }
        };
    }

    /** One tenth up or down, kept within lo..hi. */
    private static float step(float v, int dir, float lo, float hi) {
        return Math.max(lo, Math.min(hi, Math.round(v * 10 + dir) / 10f));
    }

    private static String tenths(float v) { return String.format(Locale.ROOT, "%.1f", v); }

    private static final String[] MODES = { "auto", "always", "off" };

    private SideMenu.Page rootPage() {
        return page(getString(R.string.port_title), () -> List.of(
            action(getString(R.string.touch_name), () -> menu.push(touchPage())),
            action("Graphics driver", () -> menu.push(driverPage())),
            action("Restart", this::restart),
            action("Quit", () -> { finishAndRemoveTask(); System.exit(0); })));
    }

    private SideMenu.Page touchPage() {
        TouchOverlay o = overlay;
        return page(getString(R.string.touch_name), () -> {
            List<SideMenu.Item> l = new ArrayList<>();
            l.add(value("Mode", () -> MODES[o.getMode()], d -> o.setMode((o.getMode() + d + MODES.length) % MODES.length)));
            l.add(value("Opacity", () -> o.getOpacity() + "%",
                d -> o.setOpacity(Math.max(10, Math.min(100, o.getOpacity() + 10 * d)))));
            l.add(value("Size", () -> tenths(o.getScale()), d -> o.setScale(step(o.getScale(), d, 0.5f, 2f))));
            l.add(value("Stick sensitivity", () -> tenths(o.getSensitivity()),
                d -> o.setSensitivity(step(o.getSensitivity(), d, 0.5f, 3f))));
            if (getResources().getBoolean(R.bool.touch_aim))
                l.add(value("Aiming layout", () -> o.getAimLayout() ? "on" : "off",
                    d -> o.setAimLayout(!o.getAimLayout())));
            l.add(action("Edit layout", () -> { menu.close(); o.setEditing(true); }));
            l.add(action("Show / hide controls", () -> menu.push(page("Show / hide controls", () -> {
                List<SideMenu.Item> c = new ArrayList<>();
                for (int i = 0; i < TouchOverlay.N; i++) {
                    int b = i;
                    c.add(value(TouchOverlay.NAMES[b], () -> o.isHidden(b) ? "hidden" : "shown",
                        d -> o.setHidden(b, !o.isHidden(b))));
                }
                return c;
            }))));
            l.add(action("Reset layout", o::resetLayout));
            return l;
        });
    }

    private SideMenu.Page driverPage() {
        return page("Graphics driver", () -> {
            String cur = driverName(this);
            List<SideMenu.Item> l = new ArrayList<>();
            l.add(action("System driver" + (cur == null ? "   (active)" : ""), () -> {
                if (cur != null && new File(turnipDir(this), "driver.txt").delete()) changeDriver("");
            }));
            String[] kept = turnipDir(this).list((d, n) -> new File(d, n).isDirectory());
            if (kept != null) {
                Arrays.sort(kept);
                for (String n : kept)
                    l.add(action("Turnip: " + n + (n.equals(cur) ? "   (active)" : ""),
                        () -> { if (!n.equals(cur)) changeDriver(activateKept(this, n)); }));
            }
            if (maybeAdreno(this))
                l.add(action("Turnip driver from a file (.adpkg.zip)...", () -> {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    startActivityForResult(i, PICK_MENU_DRIVER);
                }));
            return l;
        });
    }

    /** After a driver change: the message for the player, or "" - then the game restarts, since
     *  the engine takes the driver at start. */
    private void changeDriver(String err) {
        if (err.isEmpty()) { restart(); return; }
        Log.w(TAG, "[MENU] " + err);
        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
    }

    private void restart() {
        Log.i(TAG, "[MENU] restart");
        startActivity(new Intent(this, RestartActivity.class)
            .putExtra(RestartActivity.EXTRA_PID, Process.myPid()));
    }

    // ---- storage ----

    /** Adreno GPUs come with Qualcomm (Snapdragon) chips. */
    static boolean maybeAdreno(Context c) {
        return Build.HARDWARE.toLowerCase(Locale.ROOT).contains("qcom")
            || (Build.VERSION.SDK_INT >= 31 && "QTI".equalsIgnoreCase(Build.SOC_MANUFACTURER));
    }

    static String getImportDir(Context c) { return new File(c.getFilesDir(), "import").getPath(); }

    static File turnipDir(Context c) { return new File(c.getFilesDir(), "turnip"); }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** The active Turnip driver's name, or null for the system driver. */
    static String driverName(Context c) {
        try {
            return new String(Files.readAllBytes(new File(turnipDir(c), "driver.txt").toPath()),
                StandardCharsets.UTF_8).trim();
        } catch (IOException e) { return null; }
    }

    /** Keeps the Turnip package (a zip holding the driver's .so) in a folder of turnipDir named as
     *  the setup window shows it; returns "" with the name in {@code name[0]}, or a message. */
    static String importDriver(Context c, Uri uri, String[] name) {
        String n = PortSetup.displayName(c, uri)
            .replaceAll(VistaSetupView.DRIVER_SUFFIX, "").replace('/', '_');
        File dir = new File(turnipDir(c), n);
        deleteTree(dir);
        dir.mkdirs();
        boolean any = false, so = false;
        try (InputStream in = c.getContentResolver().openInputStream(uri);
             ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                any = true;
                if (e.isDirectory()) continue;
                String f = new File(e.getName()).getName();
                so |= f.endsWith(".so");
                Files.copy(z, new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            Log.e(TAG, "[DRIVER] cannot read " + uri + ": " + e);
            deleteTree(dir);
            return "The driver file could not be read - please choose it again.";
        }
        if (so) { name[0] = n; Log.i(TAG, "[DRIVER] " + n + " imported"); return ""; }
        deleteTree(dir);
        return any ? "The file holds no driver (.so) - please choose a Turnip package (.adpkg.zip)."
            : "The file is not a Turnip package (.adpkg.zip): it is not a zip file.";
    }

    /** Makes the kept driver {@code name} the active one; returns "" or a message. */
    static String activateKept(Context c, String name) {
        if (name == null || !new File(turnipDir(c), name).isDirectory())
            return "No Turnip driver named " + name + " is kept - please choose its file again.";
        try {
            Files.write(new File(turnipDir(c), "driver.txt").toPath(), name.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return "The driver choice could not be saved: " + e.getMessage();
        }
        Log.i(TAG, "[DRIVER] " + name + " active");
        return "";
    }
}
