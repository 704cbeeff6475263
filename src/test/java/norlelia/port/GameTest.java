/*
 * Robolectric tests that start the installed game through App.game and drive it with touches, keys
 * and hat motion sent to PortActivity. Most tests then check the engine's latest "[GAME] pad" log
 * line or the state of the TouchOverlay and SideMenu. Menu steps are counted by position, so they
 * depend on the order of items that rootPage and touchPage build. After each test, closeWindow
 * ends any setup window left open, since PortSetup's visibility is read statically and would
 * otherwise carry into the next test.
 */
package norlelia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

/** Jobs 9-12: the on-screen gamepad, layout editing, the BACK menu, restart. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Short names for the three single-finger actions that App.touch passes to
     * PortActivity.dispatchTouchEvent.
     */
    static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
    // the default layout on the 1280x720 screen at 1 dp = 1 px
    static final float A_X = 1170, A_Y = 650, START_X = 640, START_Y = 684;

    /**
     * PortSetup.close(false) clears the static setup state, so a window left over from one test
     * cannot capture keys or touches in the next.
     */
    @After public void closeWindow() { App.close(); }

    /**
     * Keyboard-source keys, unlike App.keys, skip the setup window's focus-ring step. Because
     * fromPad is false for SOURCE_KEYBOARD, they also leave the overlay visible while navigating
     * the menu.
     */
    static void keys(App app, int... codes) {
        for (int c : codes) app.key(c, InputDevice.SOURCE_KEYBOARD);
    }

    @Test public void padButtonsSticksAndTriggersReachTheEngine() throws Exception {
        App app = App.game();
        app.touch(DOWN, A_X, A_Y);
        assertTrue(App.last("[GAME] pad").startsWith("[GAME] pad buttons=0x00001 left=0.00,0.00"));
        app.touch(UP, A_X, A_Y);
        assertTrue(App.last("[GAME] pad").startsWith("[GAME] pad buttons=0x00000"));
        app.touch(DOWN, 200, 500); // anywhere in the left stick's zone
        app.touch(MOVE, 235, 500); // half its 70 px radius
        assertTrue(App.last("[GAME] pad").contains("left=0.50,0.00"));
        // The offset from the down point 200,500 is 300,-400, whose length is 500, so scaling it
        // to the unit circle gives 0.60,-0.80.
        app.touch(MOVE, 500, 100); // far out: clamped to the unit circle
        assertTrue(App.last("[GAME] pad").contains("left=0.60,-0.80"));
        app.touch(UP, 500, 100);
        // A touch on LT sets lt to 1 while rt stays 0, as the next line checks.
        app.touch(DOWN, 70, 48); // LT
        assertTrue(App.last("[GAME] pad").contains("lt=1 rt=0"));
        app.touch(UP, 70, 48);
    }

    @Test public void gamepadHidesTheControlsAndATouchBringsThemBack() throws Exception {
        App app = App.game();
        TouchOverlay o = app.child(TouchOverlay.class);
        assertEquals(View.VISIBLE, o.getVisibility());
        // A gamepad-source key passes fromPad, so dispatchKeyEvent calls overlay.onGamepadInput,
        // which hides the controls.
        app.key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        assertEquals(View.INVISIBLE, o.getVisibility());
        // With the overlay invisible and the default mode at auto, this DOWN sets touchDirect. The
        // whole gesture then goes straight to overlay.onTouchEvent.
        app.touch(DOWN, A_X, A_Y);
        assertEquals(View.VISIBLE, o.getVisibility());
        app.touch(UP, A_X, A_Y); // the gesture that brought them back still reaches them
        assertTrue(App.last("[GAME] pad").startsWith("[GAME] pad buttons=0x00000"));
    }

    @Test public void aimingLayoutFollowsTheGame() throws Exception {
        App app = App.game();
        app.child(TouchOverlay.class).setAimLayout(true);
        // With the aiming layout on but no flight yet, a swipe from 700 to 760 sets pad bit
        // 0x10000 and not A.
        app.touch(DOWN, 700, 300); // on foot a free finger swipes the D-pad
        app.touch(MOVE, 760, 300);
        assertTrue(App.last("[GAME] pad").startsWith("[GAME] pad buttons=0x10000"));
        app.touch(UP, 760, 300);
        // The START tap puts the game in flight, and the overlay logs the switch to the aiming
        // layout on its own.
        app.touch(DOWN, START_X, START_Y);
        app.touch(UP, START_X, START_Y);
        assertTrue(App.logged("[GAME] in flight"));
        app.untilLogged("[TOUCH] aiming layout on");
        app.touch(DOWN, 700, 300);
        assertTrue(App.logged("[GAME] aim down at 700,300 of 1280x720"));
        assertTrue(App.last("[GAME] pad").startsWith("[GAME] pad buttons=0x00001"));
        app.touch(UP, 700, 300);
        assertTrue(App.logged("[GAME] aim up"));
    }

    @Test public void editLayoutMovesAndResizesAndIsKept() throws Exception {
        App app = App.game();
        // BACK opens the root page and ENTER picks its first item, the touch page.
        keys(app, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ENTER); // the touch page
        // Five steps down reach Edit layout only while R.bool.touch_aim adds the Aiming layout
        // item above it.
        for (int i = 0; i < 5; i++) keys(app, KeyEvent.KEYCODE_DPAD_DOWN);
        keys(app, KeyEvent.KEYCODE_ENTER); // Edit layout
        TouchOverlay o = app.child(TouchOverlay.class);
        assertTrue(o.isEditing());
        app.touch(DOWN, A_X, A_Y);
        app.touch(MOVE, 1000, 600);
        // A second finger lands at 1100,600, 100 px from the first.
        app.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1000, 600, 1100, 600);
        app.touch(MOVE, 1000, 600, 1500, 600); // five times as far apart: the size stops at 2.5
        app.touch(UP, 1000, 600);
        keys(app, KeyEvent.KEYCODE_BACK);
        assertFalse(o.isEditing());

        // A new App reads the kept layout. The touch at 1095,600 presses A only if the move to
        // 1000,600 and the 2.5 size were both saved.
        App again = App.game();
        again.touch(DOWN, 1000 + 34 * 2.5f + 10, 600);
        assertTrue(App.last("[GAME] pad").startsWith("[GAME] pad buttons=0x00001"));
        again.touch(UP, 1000 + 34 * 2.5f + 10, 600);
    }

    @Test public void backMenuStepsValuesWrapsAndHidesControls() throws Exception {
        App app = App.game();
        TouchOverlay o = app.child(TouchOverlay.class);
        SideMenu menu = app.child(SideMenu.class);
        keys(app, KeyEvent.KEYCODE_BACK);
        assertTrue(menu.isOpen());
        // Opacity is the item after Mode. Seven steps of 10 hit the 100 cap from any start of 30
        // or more, and one step left gives 90.
        keys(app, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN); // touch page, Opacity
        for (int i = 0; i < 7; i++) keys(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(100, o.getOpacity());
        keys(app, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(90, o.getOpacity());
        // A hat at 0,1 moves the selection down through menu.onMotion, and the hat at 0,0 releases
        // it before the next move.
        app.hat(0, 1); // down to Size
        app.hat(0, 0);
        // One step up from the default size of 1.0 gives Math.round(10 + 1) / 10 = 1.1.
        keys(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1.1f, o.getScale(), 1e-6);
        app.hat(0, 1); // Stick sensitivity
        app.hat(0, 0);
        // Thirty steps of 0.1 reach the cap of 3 from any start at or above zero, and further
        // steps stay clamped there.
        for (int i = 0; i < 30; i++) keys(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(3f, o.getSensitivity(), 1e-6);
        keys(app, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER); // Aiming layout
        assertTrue(o.getAimLayout());
        // Two steps skip Edit layout and land on Show / hide controls. ENTER there opens the list
        // with A first.
        keys(app, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER); // controls
        keys(app, KeyEvent.KEYCODE_ENTER); // A
        assertTrue(o.isHidden(TouchOverlay.A));
        keys(app, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER); // wraps to Back
        // BUTTON_B comes back from the controls list and BACK closes the menu. The hidden A then
        // gives no press.
        keys(app, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK);
        assertFalse(menu.isOpen());
        app.touch(DOWN, A_X, A_Y);
        assertFalse(App.last("[GAME] pad").startsWith("[GAME] pad buttons=0x00001"));
    }

    @Test public void menuQuitLeavesTheApp() throws Exception {
        App app = App.game();
        // UP from the first root item wraps to the last one, Quit.
        keys(app, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP); // wraps to Quit
        // App.exits traps the System.exit(0) that follows finishAndRemoveTask, and the task
        // removal leaves the activity finishing.
        assertTrue(App.exits(() -> keys(app, KeyEvent.KEYCODE_ENTER)));
        assertTrue(app.act.isFinishing());
    }

    @Test public void driverChoiceRestartsTheGameInAFreshProcess() throws Exception {
        // A fixed pid lets the test see it handed to RestartActivity and then killed.
        ShadowProcess.setPid(40001);
        File kept = new File(PortActivity.turnipDir(RuntimeEnvironment.getApplication()), "mesa");
        // A kept folder holding a .so shows up as "Turnip: mesa" after the System driver item.
        kept.mkdirs();
        Files.write(new File(kept, "libvulkan_freedreno.so").toPath(), new byte[8]);
        App app = App.game();
        keys(app, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER); // drivers
        // Choosing mesa runs activateKept, which writes driver.txt. An empty message then makes
        // changeDriver call restart.
        keys(app, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER); // Turnip: mesa
        assertEquals("mesa", PortActivity.driverName(app.act));
        Intent restart = shadowOf(app.act).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(40001, restart.getIntExtra(RestartActivity.EXTRA_PID, -1));

        // RestartActivity kills the old pid and exits, and the trapped exit counts as leaving. It
        // first starts a new PortActivity in a cleared task.
        assertTrue(App.exits(() -> Robolectric.buildActivity(RestartActivity.class, restart).setup()));
        assertTrue(ShadowProcess.wasKilled(40001));
        Intent fresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PortActivity.class.getName(), fresh.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
            fresh.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The fresh start reads driver.txt, so the engine reports mesa as its graphics driver.
        App.game();
        assertTrue(App.logged("[GAME] started (build 3, graphics driver: mesa)"));
    }
}
