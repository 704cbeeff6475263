package norlelia.port;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.FutureTask;

/**
 * Glue between {@link PortActivity} and {@link VistaSetupView}: the native
 * startup calls in on the game thread and blocks there while the view waits
 * for the player (install page, messages, Play after a build).
 *
 * The view is created on first use; when the image is already installed the
 * install page never appears and the view is first shown by {@link #progress}.
 */
final class PortSetup implements VistaSetupView.Host
{
    private static final String TAG = "XRPORT";

    /** The live window, or null when none is shown. */
    private static volatile PortSetup sCur;

    static boolean visible() { return sCur != null; }

    /** Dispatch a key to the open page. */
    static boolean key(KeyEvent e)
    {
        PortSetup c = sCur;
        // With no window open, the key is left to the caller.
        return c != null && c.view.key(e);
    }

    /** Back button, passed to the view. */
    static void back() {
        PortSetup c = sCur;
        if(c != null) c.view.back();
    }

    private static void ui(PortActivity a, Runnable r) { a.runOnUiThread(r); }

    private static void uiWait(PortActivity a, Runnable r)
    {
        FutureTask<Void> f = new FutureTask<>(r, null);
        a.runOnUiThread(f);
        try { f.get(); } catch(Exception e) { Log.e(TAG, "[SETUP] " + e); }
    }

    /**
     * These request codes tell this class's picker results apart from other activity results.
     */
    private static final int PICK_DISC = 4720, PICK_DRIVER = 4721;

    private final PortActivity act;
    private final VistaSetupView view;
    private final Object lock = new Object();
    private boolean pageOpen, pageDone;
    private String pageResult; // path of the copied image, or null = aborted
    private boolean msgDone;
    private volatile boolean building; // a build is running or has run
    private volatile boolean cancelled; // the player chose Quit during the installation
    private boolean playDone; // Play was pressed after the build

    private volatile boolean copying, copyCancel;
    private Uri disc, driver; // the picked files

    private PortSetup(PortActivity a)
    {
        act = a;
        view = new VistaSetupView(a, this, PortActivity.maybeAdreno(a));
    }

    /** Show the installer if not already showing (called from the native
     * startup, on the game thread). */
    private static PortSetup show(PortActivity a)
    {
        PortSetup cur = sCur;
        if(cur != null) return cur;
        // Waits for the UI thread - calling this on the UI thread would deadlock
        PortSetup[] s = new PortSetup[1];
        // The view must be built and attached on the UI thread. The game thread blocks until that
        // is done.
        uiWait(a, () -> {
            s[0] = new PortSetup(a);
            ((ViewGroup)a.getWindow().getDecorView().findViewById(
                android.R.id.content)).addView(s[0].view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            s[0].view.setDriverInUse(PortActivity.driverName(a));
            s[0].view.requestFocus();
            a.immersive();
        });
        sCur = s[0];
        return sCur;
    }

    private interface Cond { boolean met(); }
    private void wake(Runnable r) { synchronized(lock) { r.run(); lock.notifyAll(); } }
    private void waitFor(Cond c)
    {
        synchronized(lock) {
            // An interrupt ends the wait early, so the caller moves on even though the condition
            // is not met.
            while(!c.met()) { try { lock.wait(); } catch(InterruptedException ex) { return; } }
        }
    }

    // ---- Host (called on the UI thread) ----

    @Override public void pickFile(int kind)
    {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The driver kind opens the driver picker. Every other kind opens the disc picker.
        act.startActivityForResult(i, kind == VistaSetupView.PICK_DRIVER ? PICK_DRIVER : PICK_DISC);
    }

    /** Results from the file picker (disc and driver in one handler). */
    static boolean onPicked(int req, int result, Intent data)
    {
        // Other request codes return false, so the activity can still handle them.
        if(req != PICK_DISC && req != PICK_DRIVER) return false; // not ours
        PortSetup c = sCur;
        if(c != null && result == android.app.Activity.RESULT_OK
                && data != null && data.getData() != null) {
            Uri u = data.getData();
            if(req == PICK_DISC) {
                c.disc = u;
                c.view.setRow(VistaSetupView.ROW_DISC, displayName(c.act, u));
            } else {
                c.driver = u;
                c.view.setRow(VistaSetupView.PICK_DRIVER, displayName(c.act, u));
            }
        }
        return true; // consumed even when cancelled
    }

    // ---- Public API for PortActivity (game thread) ----

    /** Blocks on the game thread until the install page is done; returns the
     * path of the copied image, or null when the player left the page. */
    static String imagePage(PortActivity a)
    {
        PortSetup c = show(a);
        // State left by an earlier page is reset first, so an old pageDone cannot end this wait at
        // once.
        synchronized(c.lock) { c.pageOpen = true; c.pageDone = false; c.pageResult = null; }
        ui(a, c.view::form);
        synchronized(c.lock) {
            // As in waitFor, an interrupt breaks out with whatever pageResult holds, which is null
            // if the page never finished.
            while(!c.pageDone) { try { c.lock.wait(); } catch(InterruptedException e) { break; } }
            c.pageOpen = false;
            // Only a returned image path counts as a build. Leaving the page does not.
            c.building = c.pageResult != null;
            return c.pageResult;
        }
    }

    /** Install/build progress shown on the launcher. The first call over an
     * already installed image brings the view up. */
    static void progress(PortActivity a, String status, float frac)
    {
        // Early phases alone do not bring up the view
        if(sCur == null && frac < 0.1f) return;
        // This must be read before show(), which sets sCur.
        boolean first = sCur == null;
        PortSetup c = show(a);
        if(first)
            ui(a, () -> c.view.setRow(VistaSetupView.ROW_DISC, "installed - the game is built again for this app version"));
        // Only phases from 0.1 on count as a build
        if(frac >= 0.1f) c.building = true;
        ui(a, () -> c.view.launcherProgress(status != null ? status : "", frac));
    }

    /** The player chose Quit during the installation. */
    static boolean cancelled() { PortSetup c = sCur; return c != null && c.cancelled; }

    /** Shows {@code msg} and blocks until it is dismissed. */
    static void message(PortActivity a, String msg)
    {
        PortSetup c = show(a);
        // Cleared before the message is shown, so a dismissal of an earlier message cannot end
        // this wait.
        synchronized(c.lock) { c.msgDone = false; }
        ui(a, () -> c.view.showMessage(msg));
        c.waitFor(() -> c.msgDone);
    }

    /** Tears the window down. With {@code wait} set after a build that was
     * not cancelled, first offers Play and blocks until it is pressed. */
    static void close(boolean wait)
    {
        PortSetup c = sCur;
        if(c == null) return;
        // Without a build, or after Quit during it, the window is torn down straight away and Play
        // is never offered.
        if(wait && c.building && !c.cancelled) {
            synchronized(c.lock) { c.playDone = false; }
            ui(c.act, c.view::finished);
            c.waitFor(() -> c.playDone);
        }
        uiWait(c.act, () -> {
            ViewGroup p = (ViewGroup)c.view.getParent();
            if(p != null) p.removeView(c.view);
            c.act.immersive();
        });
        // Cleared only after the view is removed, so visible() stays true until the window is
        // gone.
        sCur = null;
    }

    // ---- Host callbacks (all on the UI thread) ----

    @Override public void install()
    {
        // The view's state is read here on the UI thread, before the worker thread starts.
        final Uri d = disc;
        final Uri drv = view.driverFromFile() ? driver : null;
        final boolean system = view.systemChosen();
        copyCancel = false; // a Quit from an earlier copy does not count for this installation
        new Thread(() -> {
            // delete() returns false when there was no driver.txt, so the line is only logged when
            // one was removed.
            if(system && new File(PortActivity.turnipDir(act), "driver.txt").delete())
                Log.i(TAG, "[SETUP] system driver chosen");
            // A chosen driver file is imported and activated before the disc
            // copy, so a bad driver stops the installation early.
            String err = "";
            if(drv != null) {
                String[] nm = { null };
                err = PortActivity.importDriver(act, drv, nm);
                if(err.isEmpty()) err = PortActivity.activateKept(act, nm[0]);
            }
            String dst = null;
            if(err.isEmpty()) {
                String[] txt = { "" };
                dst = copyImage(d, txt);
                err = txt[0];
            }
            if(dst == null) {
                // A Quit during the copy also yields null, but it ends the page without an error
                // message.
                if(copyCancel) finishPage(null); // re-pick without a nag
                else {
                    String m = err.isEmpty() ? "The disc image could not be read - please choose it again." : err;
                    ui(act, () -> view.failed(m, true));
                }
            } else finishPage(dst);
        }, "setup install").start();
    }

    /** Wakes the page blocked in {@link #imagePage} with the outcome: the
     * copied image path, or null. */
    private void finishPage(String result)
    {
        wake(() -> { pageResult = result; pageDone = true; });
    }

    @Override public void play()
    {
        wake(() -> playDone = true); // the caller blocked in close() moves on
    }

    @Override public void messageClosed()
    {
        wake(() -> msgDone = true); // the caller blocked in message() moves on
    }

    @Override public void quit()
    {
        boolean page;
        // pageOpen is written by the game thread, so it is read under the lock.
        synchronized(lock) { page = pageOpen; }
        if(page) {
            if(copying) { copyCancel = true; return; } // the copy notices it at its next block and cleans up
            finishPage(null);
            return;
        }
        if(view.installing()) {
            // The installation cannot be halted from here: note it for the
            // game thread, which checks cancelled().
            cancelled = true;
            Log.i(TAG, "[SETUP] quit during the installation (the player)");
            return;
        }
        // After a build that was not confirmed with Play, Quit leaves the app
        if(!playDone && building)
            { act.finishAndRemoveTask(); System.exit(0); }
    }

    // ---- Disc copy (worker thread, never the UI thread) ----

    /** Copies the chosen image into the import directory (earlier imports are
     * replaced) and returns the copied file's path, or null - then
     * {@code warn[0]} may hold a message for the player (not enough storage). */
    private String copyImage(Uri uri, String[] warn)
    {
        Context ctx = act.getApplicationContext();
        // These defaults stand when the provider gives no name or size. With size -1, the storage
        // check is skipped and progress shows no total.
        String name = "disc.iso"; long size = -1;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri, new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
            if(c != null && c.moveToFirst()) {
                // A '/' in the provider's name would otherwise put the output file outside the
                // import directory.
                if(c.getString(0) != null) name = c.getString(0).replace('/', '_');
                if(!c.isNull(1)) size = c.getLong(1);
            }
        } catch(Exception e) { /* the generic name does */ } finally { if(c != null) try { c.close(); } catch(Exception e) {} }

        // The image is copied in and then extracted, so room is needed for
        // twice its size plus 512 MB headroom. The free space is measured
        // before the import directory is emptied.
        File root = new File(PortActivity.getImportDir(ctx));
        // The parent is created first because getUsableSpace reports 0 for a path that does not
        // exist, which would fail every check.
        root.getParentFile().mkdirs();
        if(size > 0) {
            // Example: a 4 GB image (4096 MB) needs 8192 + 512 = 8704 MB free. With an unknown
            // size (-1 or 0) the check is skipped entirely.
            long needed = (size << 1) + (512L << 20);
            // The earlier import still counts as used here, since it is only deleted after this
            // check.
            long free = root.getParentFile().getUsableSpace();
            if(free < needed) {
                Log.e(TAG, "[SETUP] not enough storage: " + (free >> 20)
                    + " MB free, " + (needed >> 20) + " MB needed");
                warn[0] = String.format(Locale.ROOT,
                    "The installation needs about %.1f GB of free storage "
                    + "(the image is copied in and extracted), but only "
                    + "%.1f GB are free. Please free some storage and install again.",
                    needed / (1024.0 * 1024 * 1024), free / (1024.0 * 1024 * 1024));
                return null;
            }
        }
        // Any earlier import is removed, so the directory only ever holds the new image.
        PortActivity.deleteTree(root);
        root.mkdirs();
        File out = new File(root, name);
        long t0 = System.currentTimeMillis();
        // copyCancel is reset so that a Quit from an earlier copy does not abort this one. The
        // finally clause always clears copying again.
        copying = true; copyCancel = false;
        long total = 0;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if(in == null) return null;
            // Cancellation is only seen between reads, so a Quit takes effect within one 1 MB
            // block.
            byte[] buf = new byte[1 << 20];
            int n; long last = 0;
            while((n = in.read(buf)) > 0) {
                if(copyCancel) {
                    // Cancelled: drop the partial copy
                    os.close();
                    PortActivity.deleteTree(root);
                    return null;
                }
                os.write(buf, 0, n); total += n;
                long now = System.currentTimeMillis();
                // At most about five updates a second
                if(now - last > 200) {
                    last = now;
                    // MB values are whole mebibytes: 3,221,225,472 bytes shows as 3072.
                    final String pr = "Copying the disc image - " + (total >> 20)
                        + (size > 0 ? " of " + (size >> 20) : "") + " MB";
                    // The copy fills the first 2% of the installation's progress bar
                    final float fr = size > 0 ? total * 0.02f / size : 0f;
                    ui(act, () -> view.launcherProgress(pr, fr));
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "[SETUP] cannot copy " + uri + ": " + e);
            // A half-written image is removed
            PortActivity.deleteTree(root);
            return null;
        } finally { copying = false; }
        Log.i(TAG, "[SETUP] " + uri + " -> " + out + " (" + total
            + " bytes in " + (System.currentTimeMillis() - t0) + " ms)");
        return out.getAbsolutePath();
    }

    /** Name of a picked file for the setup rows. */
    static String displayName(Context ctx, Uri uri)
    {
        // Fallback: the last path segment, or the whole URI
        String base = uri.getLastPathSegment();
        if(base == null) base = uri.toString();
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if(c != null && c.moveToFirst()) {
                String n = c.getString(0);
                if(n != null && !n.isEmpty()) return n;
            }
        } catch(Exception e) { /* fall through */ } finally {
            if(c != null) try { c.close(); } catch(Exception e) {}
        }
        return base;
    }
}
