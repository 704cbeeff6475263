/*
 * Robolectric tests of the setup window that PortSetup shows when no built game matches. They tap
 * its controls at fixed points on the 1280x720 screen and answer document pickers with App.pick.
 * The results are read from VistaSetupView fields by reflection, such as modalText, rowName,
 * state, modal, driver and launcherFraction, and from files under the app's storage. Each test
 * writes any game, import or driver files it needs before creating App, because the engine's
 * startup reads them at once. closeWindow ends the window after each test.
 */
package norlelia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jobs 1-8: start, the setup window, drivers, installation, quit, rebuild, messages, keys. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    // the setup window's controls on the 1280x720 screen
    static final int GO_X = 918, GO_Y = 645, QUIT_X = 1104, BROWSE_X = 1110, BROWSE_Y = 337,
        DRIVER_X = 640, DRIVER_Y = 413, TURNIP_ITEM_Y = 396;

    /**
     * A setup window left open would keep PortSetup.visible() true and take the input of the next
     * test.
     */
    @After public void closeWindow() { App.close(); }

    /**
     * The text of the window's current message box, used to tell which message is up.
     */
    static String text(App app) { return app.setup("modalText"); }

    /**
     * This builds a one-entry zip of 64 zero bytes. The entry name decides whether importDriver
     * finds a .so, and only its last path part counts, because folders inside the zip are
     * flattened.
     */
    static File turnipZip(String name, String entry) throws Exception {
        File f = new File(App.files().getParentFile(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(new byte[64]);
        }
        return f;
    }

    @Test public void builtGameStartsWithoutSetupWindow() throws Exception {
        App.built(3);
        App app = new App();
        // With build 3 already written, the engine starts directly. Without driver.txt it reports
        // the system driver.
        app.untilLogged("[GAME] started (build 3, graphics driver: system)");
        app.pass(50);
        assertNull(app.child(VistaSetupView.class));
        assertTrue(app.child(TouchOverlay.class).isGameRunning());
    }

    @Test public void installPageAsksForDiscAndShowsPickedName() throws Exception {
        App app = new App();
        app.window();
        // Install without a chosen disc opens a message, and BACK closes it again.
        app.tap(GO_X, GO_Y);
        assertTrue(text(app).startsWith("Please choose your Norlelia disc image"));
        app.key(KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
        app.tap(BROWSE_X, BROWSE_Y);
        // Browse uses request code 4720, and rowName[0] then shows the picked file's display name.
        assertEquals(4720, app.pick(App.image("mine.iso", 1, true)));
        assertEquals("mine.iso", ((String[]) app.setup("rowName"))[0]);
    }

    @Test public void turnipFromFileOnlyOnAdreno() {
        App app = new App();
        app.window();
        // No hardware is set here, so the test expects the Adreno-only refusal once the Turnip
        // item is chosen.
        app.tap(DRIVER_X, DRIVER_Y);
        app.tap(DRIVER_X, TURNIP_ITEM_Y);
        assertTrue(text(app).startsWith("Turnip drivers work only on Adreno GPUs"));
    }

    @Test public void installImportsDriverCopiesBuildsAndPlays() throws Exception {
        // Hardware "qcom" makes maybeAdreno true, so the Turnip item opens the driver picker with
        // request code 4721.
        ShadowBuild.setHardware("qcom");
        App app = new App();
        app.window();
        app.tap(DRIVER_X, DRIVER_Y);
        app.tap(DRIVER_X, TURNIP_ITEM_Y);
        assertEquals(4721, app.pick(turnipZip("mesa-turnip.adpkg.zip", "lib/libvulkan_freedreno.so")));
        // The folder and driver name are the display name with the package suffix removed.
        assertEquals("mesa-turnip", app.setup("driver"));
        app.tap(BROWSE_X, BROWSE_Y);
        app.pick(App.image("game.iso", 2, true));
        app.tap(GO_X, GO_Y);
        // State 2 means built. The game waits for a second press of Install before it starts.
        app.until("built", () -> (int) app.setup("state") == 2);
        File turnip = PortActivity.turnipDir(app.act);
        assertTrue(new File(turnip, "mesa-turnip/libvulkan_freedreno.so").isFile());
        assertEquals("mesa-turnip", PortActivity.driverName(app.act));
        // The import folder holds a full copy of the 2 MiB image.
        assertEquals(2 << 20, new File(PortActivity.getImportDir(app.act), "game.iso").length());
        assertFalse(App.logged("[GAME] started"));
        app.tap(GO_X, GO_Y);
        app.untilLogged("[GAME] started (build 3, graphics driver: mesa-turnip)");
        assertEquals("3", new String(Files.readAllBytes(new File(App.files(), "game/build.txt").toPath())).trim());
        app.until("window closed", () -> !PortSetup.visible());
    }

    @Test public void quitOnFormLeavesAndDuringBuildStopsInstallation() throws Exception {
        App app = new App();
        app.window();
        // Quit on the form ends the activity with no confirmation.
        app.tap(QUIT_X, GO_Y);
        app.until("finished", app.act::isFinishing);

        App.close();
        App second = new App();
        second.window();
        second.tap(BROWSE_X, BROWSE_Y);
        // A 40 MiB image gives the build enough time for Quit to arrive while launcherFraction is
        // at least 0.1.
        second.pick(App.image("big.iso", 40, true));
        second.tap(GO_X, GO_Y);
        second.until("building", () -> (float) second.setup("launcherFraction") >= 0.1f);
        second.tap(QUIT_X, GO_Y);
        assertTrue(text(second).contains("Quit anyway?"));
        // Quit during the build asks first. App.keys shows the focus ring, then LEFT and ENTER
        // pick the confirming button.
        second.keys(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_ENTER);
        second.untilLogged("[GAME] installation stopped");
        second.until("finished", second.act::isFinishing);
        // Stopping removes the import folder and the game folder.
        assertFalse(new File(PortActivity.getImportDir(second.act)).exists());
        assertFalse(new File(App.files(), "game").exists());
    }

    @Test public void olderBuildIsBuiltAgainWithoutInstallPage() throws Exception {
        // Build 1 is older than the build the engine reports, 3. With a disc already in the import
        // folder, the build runs again without the install page.
        App.built(1);
        File in = new File(PortActivity.getImportDir(RuntimeEnvironment.getApplication()));
        in.mkdirs();
        Files.copy(App.image("old.iso", 1, true).toPath(), new File(in, "old.iso").toPath());
        App app = new App();
        app.until("built", () -> PortSetup.visible() && (int) app.setup("state") == 2);
        assertTrue(((String[]) app.setup("rowName"))[0].startsWith("installed - "));
        app.tap(GO_X, GO_Y);
        app.untilLogged("[GAME] started (build 3");
    }

    @Test public void notADiscImageGivesMessageAndThePageAgain() throws Exception {
        App app = new App();
        app.window();
        app.tap(BROWSE_X, BROWSE_Y);
        // An image with "CD000" at byte 32769 has no ISO 9660 volume.
        app.pick(App.image("notes.iso", 1, false));
        app.tap(GO_X, GO_Y);
        app.until("message", () -> text(app).startsWith("notes.iso is not a disc image"));
        app.pass(300);
        // Modal 2 is still up after 300 ms, so the engine holds until OK is chosen. ENTER then
        // returns to the form, with state 0 and no message.
        assertEquals(2, (int) app.setup("modal")); // the engine waits until OK
        app.keys(KeyEvent.KEYCODE_ENTER);
        app.until("page again", () -> (int) app.setup("state") == 0 && (int) app.setup("modal") == 0);
        assertFalse(App.logged("[GAME] started"));
    }

    @Test public void keysAndGamepadReachTheSetupWindow() {
        App app = new App();
        app.window();
        app.key(KeyEvent.KEYCODE_ENTER, InputDevice.SOURCE_KEYBOARD); // shows the focus ring on Install
        app.key(KeyEvent.KEYCODE_ENTER, InputDevice.SOURCE_KEYBOARD);
        assertTrue(text(app).startsWith("Please choose"));
        app.key(KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
        assertEquals(0, (int) app.setup("modal"));
        // Closing the message leaves focus on the driver row, so two TABs reach Quit. Gamepad A
        // then presses it.
        app.key(KeyEvent.KEYCODE_TAB, InputDevice.SOURCE_KEYBOARD); // from the driver row to Install
        app.key(KeyEvent.KEYCODE_TAB, InputDevice.SOURCE_KEYBOARD); // and to Quit
        app.key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        app.until("finished", app.act::isFinishing);
    }

    // ---- the rules the installation rests on ----

    @Test public void tooLittleStorageEndsInMessage() throws Exception {
        // setLength makes the file sparse, so an image sized to all free storage costs no real
        // space yet exceeds what the installation needs. The import folder is never created.
        App app = new App();
        app.window();
        app.tap(BROWSE_X, BROWSE_Y);
        // sparse, as large as the free storage: twice that and 512 MB more are needed
        app.pick(App.image("huge.iso", App.files().getUsableSpace() >> 20, true));
        app.tap(GO_X, GO_Y);
        app.until("message", () -> text(app).startsWith("The installation needs about"));
        assertFalse(new File(PortActivity.getImportDir(app.act)).exists());
    }

    @Test public void quitDuringCopyRemovesTheCopy() throws Exception {
        // A fifo makes the copy block on its reads, so Quit lands mid-copy.
        File fifo = new File(App.files().getParentFile(), "slow.iso");
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        App app = new App();
        app.window();
        app.tap(BROWSE_X, BROWSE_Y);
        app.pick(fifo);
        app.tap(GO_X, GO_Y);
        try (OutputStream os = new FileOutputStream(fifo)) {
            os.write(new byte[1 << 20]);
            // The first MiB reaches disc.iso under its fixed name, not under the picked name.
            app.until("copying", () -> new File(PortActivity.getImportDir(app.act), "disc.iso").length() > 0);
            app.tap(QUIT_X, GO_Y);
            app.keys(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_ENTER);
            // One more byte, then the writer's close, lets the copy's blocked read return so the
            // stop can take effect.
            os.write(1);
        }
        app.until("finished", app.act::isFinishing);
        assertFalse(new File(PortActivity.getImportDir(app.act)).exists());
    }

    @Test public void importDriverRefusesWhatIsNoTurnipPackage() throws Exception {
        App app = new App();
        String[] nm = { null };
        // Without any zip entry, importDriver reports a file that is not a zip. A zip with no .so,
        // and a path that cannot be opened, each get their own message.
        assertTrue(PortActivity.importDriver(app.act, Documents.uri(App.image("x.adpkg.zip", 1, false)), nm)
            .contains("not a zip file"));
        assertTrue(PortActivity.importDriver(app.act, Documents.uri(turnipZip("y.adpkg.zip", "readme.txt")), nm)
            .startsWith("The file holds no driver"));
        assertTrue(PortActivity.importDriver(app.act, Documents.uri(new File("/nonexistent/z.zip")), nm)
            .startsWith("The driver file could not be read"));
        // Every failure leaves name[0] unset and deletes its folder, so the driver folder stays
        // empty.
        assertNull(nm[0]);
        assertEquals(0, PortActivity.turnipDir(app.act).list().length);
        // With no kept folder named y, activateKept refuses, and driverName stays null because
        // driver.txt was never written.
        assertTrue(PortActivity.activateKept(app.act, "y").startsWith("No Turnip driver named y"));
        assertNull(PortActivity.driverName(app.act));
    }
}
