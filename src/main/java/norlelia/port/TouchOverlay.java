package norlelia.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen gamepad drawn over the running game. With the aiming layout enabled
 * it polls nativeTouchAim(): while the game reports aiming only the AIM_SET
 * buttons stay and a free finger aims; otherwise a free finger swipes to pulse
 * the D-pad. Controls can be moved, resized, hidden, or hidden while a hardware
 * pad is in use.
 */
public class TouchOverlay extends View {

    // button ids double as bit positions in the mask passed to nativeTouchPad()
    static final int A = 0, B = 1, X = 2, Y = 3, BLACK = 5, START = 6,
            BACK = 10, L3 = 11, R3 = 12, STICK = 9,
            UP = 13, DOWN = 14, LEFT = 15, RIGHT = 16, RSTICK = 17,
            WHITE = 4;

    /**
     * NAMES, LABELS and DEFAULT are indexed by button id and must hold N entries in id order.
     */
    static final int N = 18;   // number of controls
    static final String[] NAMES = {"A", "B", "X", "Y", "WHITE", "BLACK", "START",
            "LT", "RT", "STICK", "BACK", "L3", "R3",
            "D-PAD UP", "D-PAD DOWN", "D-PAD LEFT", "D-PAD RIGHT", "RIGHT STICK"};
    private static final String[] LABELS = {"A", "B", "X", "Y", "WHITE", "BLACK", "START",
            "LT", "RT", "", "BACK", "L3", "R3", "▲", "▼", "◀", "▶", ""};
    /**
     * The triggers are never set in the button mask; send() passes them as 0 or 1 floats.
     */
    static final int LT = 7, RT = 8;   // triggers, sent as 0 or 1

    // Everything after the left stick (BACK, L3, R3, D-pad, right stick) starts hidden.
    private static boolean hiddenByDefault(int b) { return b > STICK; }

    static final int
            MODE_AUTO    = 0,   // hidden while a hardware pad is in use
            MODE_ALWAYS  = 1,   // always shown while a game runs
            MODE_OFF     = 2;   // never shown outside edit mode
    // buttons that stay on screen while the aiming layout is live
    static final int[] AIM_SET = {X, B, Y, LT, RT, WHITE, START};

    // {x, y, radius} in dp; negative coordinates count from the right/bottom edge.
    private static final float[][] DEFAULT =
            {{-110, -70, 34}, {-50,-130, 34}, {-170,-130, 34}, {-110,-190, 34},
             {-200,-260, 26}, {-110,-270, 26}, {0,   -36, 26}, { 70, 48, 34}, {-70, 48, 34},
             {150,-150, 70}, {-80, -36, 26},
             {150,-270, 24}, {-300,-200, 24},           // L3 R3
             {250,-170, 22}, {250,-70, 22}, {200,-120, 22}, {300,-120, 22},   // D-pad
             {-300,-100, 50}};                          // right stick, off by default

    private final SharedPreferences prefs;
    private final float dp;

    private final float[] cx = new float[N], cy = new float[N],
                          r = new float[N];   // current layout
    private final boolean[] hidden = new boolean[N];
    private final float[] sc = new float[N];   // per-control size
    private float gscale = 1f;                 // and one for the whole overlay
    private float sens = 1f;                   // stick response
    private int mode = MODE_AUTO;

    // aiming layout: enabled by the user, live while native code reports aiming
    private boolean aimLayout, aimLive;
    private int aimPointer = -1;
    private final Runnable aimPoll = new Runnable() {
        public void run() {
            boolean a = aimLayout && gameRunning;
            // An id of -1 queries whether the game is aiming without sending a contact. A missing
            // native library counts as not aiming.
            if (a) try { a = nativeTouchAim(-1, 0, 0, 0, 0) != 0; }
                   catch (UnsatisfiedLinkError e) { a = false; }
            // switch layouts only while no finger is aiming
            if (a != aimLive && aimPointer < 0) {
                // Dropping every held control keeps buttons that the new layout hides from staying
                // pressed.
                aimLive = a; release();
                Log.i("XRPORT", "[TOUCH] aiming layout " + (a ? "on (in flight)" : "off"));
            }
            postDelayed(this, 250);
        }
    };
    private int opacity = 50;   // idle alpha, percent
    private float stickX, stickY, rstickX, rstickY, stickOx, stickOy;
    private final int[] owner = new int[N];   // pointerId per control, -1 free

    // a hardware pad is in use; hides the controls in MODE_AUTO
    private boolean padActive;
    private boolean gameRunning;   // controls only show while a game runs
    private boolean editing;       // layout edit mode
    private int dragControl = -1;  // edit mode
    private float dragDx, dragDy, pinchStart, pinchScale;

    public TouchOverlay(Context c) {
        super(c);
        dp = c.getResources().getDisplayMetrics().density;
        prefs = c.getSharedPreferences("touch", Context.MODE_PRIVATE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        line.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < N; i++) owner[i] = -1;
        load();
    }

    private boolean aiming() {
        return aimLayout && aimLive && !editing;
    }

    boolean getAimLayout() { return aimLayout; }

    void setAimLayout(boolean v) {
        // Held controls are released so nothing stays pressed across the layout switch.
        aimLayout = v; save(); release();
    }

    // START and BACK are positioned relative to the horizontal centre.
    private static boolean centred(int b) {
        return b == START || b == BACK;
    }

    private void defaults() {
        for (int i = 0; i < N; i++) {
            cx[i] = DEFAULT[i][0]; cy[i] = DEFAULT[i][1]; r[i] = DEFAULT[i][2];
        }
    }

    private void load() {
        defaults();
        for (int i = 0; i < N; i++) {
            // Radii come only from DEFAULT; the saved size lives in sc.
            cx[i] = prefs.getFloat("x" + i, cx[i]);
            cy[i] = prefs.getFloat("y" + i, cy[i]);
            // Controls with no saved entry fall back to the hidden-by-default rule.
            hidden[i] = prefs.getBoolean("h" + i, hiddenByDefault(i));
            sc[i] = prefs.getFloat("s" + i, 1f);
        }
        gscale = prefs.getFloat("gscale", 1f);
        mode = prefs.getInt("mode", MODE_AUTO);
        sens = prefs.getFloat("sens", 1f);
        opacity = prefs.getInt("opacity", 50);
        aimLayout = prefs.getBoolean("aimLayout", false);
        updateVisibility();
        // load() starts the poll chain, so it must run only once; a second call would start a
        // second 250 ms chain.
        post(aimPoll);   // reschedules itself every 250 ms
    }

    void save() {
        SharedPreferences.Editor e = prefs.edit();
        for (int i = 0; i < N; i++) {
            e.putFloat("x" + i, cx[i]); e.putFloat("y" + i, cy[i]);
            e.putBoolean("h" + i, hidden[i]);
            e.putFloat("s" + i, sc[i]);
        }
        e.putFloat("gscale", gscale).putFloat("sens", sens).putInt("mode", mode)
         .putInt("opacity", opacity).putBoolean("aimLayout", aimLayout)
         .apply();
    }

    /** Restores default positions, sizes and visibility. */
    void resetLayout() {
        defaults();
        gscale = 1f;
        for (int i = 0; i < N; i++) { hidden[i] = hiddenByDefault(i); sc[i] = 1f; }
        // Mode, opacity, sensitivity and the aiming layout are left unchanged.
        save(); invalidate();
    }

    int getMode() { return mode; }
    void setMode(int m) { mode = m; save(); updateVisibility(); }

    int getOpacity() { return opacity; }

    float getScale() { return gscale; }

    float getSensitivity() { return sens; }
    void setSensitivity(float v) { sens = v; save(); }   // stick response

    void setScale(float v) { gscale = v; save(); invalidate(); }

    /** On-screen control radius for button <code>id</code>, in pixels. */
    private float rad(int id) { return r[id] * sc[id] * gscale * dp; }

    void setOpacity(int v) { opacity = v; save(); invalidate(); }

    boolean isHidden(int b) { return hidden[b]; }

    void setHidden(int b, boolean v) { hidden[b] = v; save(); invalidate(); }

    void setEditing(boolean v) { editing = v; updateVisibility(); invalidate(); }
    boolean isEditing() { return editing; }

    /** A hardware pad was used: drop any held touch input and hide in auto mode. */
    void onGamepadInput() {
        // Only the first pad input after a touch acts, so repeated pad events do not re-send.
        if (padActive) return;
        padActive = true;
        release();
        updateVisibility();
    }

    void setGameRunning() {
        gameRunning = true;

        // a physical gamepad already attached counts as an active pad
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Virtual devices are ignored, and every SOURCE_GAMEPAD bit must be present.
            if (d != null && !d.isVirtual()
                    && (d.getSources() & InputDevice.SOURCE_GAMEPAD)
                            == InputDevice.SOURCE_GAMEPAD) {
                padActive = true;
            }
        }
        updateVisibility();
    }

    boolean isGameRunning() { return gameRunning; }

    private void updateVisibility() {
        boolean show = gameRunning && (editing || mode == MODE_ALWAYS
                || (mode == MODE_AUTO && !padActive));
        // INVISIBLE keeps the view's size, so px() and py() still see the real width and height.
        setVisibility(show ? VISIBLE : INVISIBLE);
    }

    // Position in pixels, recomputed at draw time; negative coordinates are
    // measured from the right/bottom edge.
    private float px(int b) {
        float w = getWidth();
        // Example with width 1000px and dp 2: cx -110 gives 780, cx 70 gives 140, and START with
        // cx 0 sits at 500.
        return centred(b) ? w / 2 + cx[b] * dp
             : cx[b] >= 0 ? cx[b] * dp : w + cx[b] * dp;
    }
    private float py(int b) {
        float h = getHeight();
        return cy[b] >= 0 ? cy[b] * dp : h + cy[b] * dp;
    }

    /** A button that is switched off is both invisible and inactive. */
    private boolean off(int b) {
        // Both sticks are off in swipe mode, so a finger landing on them starts a swipe instead.
        if (swiping() && (b == STICK || b == RSTICK)) return true;
        return hidden[b] || (aiming() && !inAimSet(b));
    }

    private static boolean inAimSet(int b) {
        for (int v : AIM_SET) if (v == b) return true;
        return false;
    }

    private int hit(float x, float y) {
        // 12dp of slop around every button except the right stick
        for (int i = 0; i < N; i++) {
            // In edit mode hidden controls stay hittable so they can still be moved.
            if (off(i) && !editing) continue;
            if (i == STICK) continue;   // owns a zone, not a spot
            float dx = x - px(i), dy = y - py(i);
            // The right stick has no slop, so it does not swallow nearby buttons.
            float t = rad(i) + (i == RSTICK ? 0 : 12 * dp);
            if (dx * dx + dy * dy <= t * t) return i;
        }
        // While aiming or swiping, the stick zone is disabled so free fingers reach the aim or
        // swipe handlers instead of the left-stick area.
        if ((off(STICK) || aiming() || swiping()) && !editing) return -1;
        // While editing the stick is grabbed by its circle; in play anywhere in
        // the left 40% below the top quarter drives it.
        if (editing) {
            float dx = x - px(STICK), dy = y - py(STICK);
            if (dx * dx + dy * dy <= rad(STICK) * rad(STICK)) return STICK;
        } else if (x < getWidth() * 0.4f && y > getHeight() * 0.25f) return STICK;
        return -1;
    }

    // Swipe mode: the aiming layout is enabled but not live, so free touches
    // pulse D-pad directions instead of aiming.
    private boolean swiping() {
        return aimLayout && !aimLive && gameRunning && !editing;
    }

    private float swipeX, swipeY;
    private int swipePointer = -1;
    private int pulseBit = -1;   // D-pad bit held for the current swipe pulse, -1 none
    private final Runnable pulseEnd = () -> {
        pulseBit = -1;
        send();
        invalidate();
    };

    // Every 48dp of finger travel pulses the dominant direction for 120 ms.
    private void swipeMove(float x, float y) {
        float dx = x - swipeX, dy = y - swipeY;
        // With dp 2 the threshold is 96px. Equal |dx| and |dy| resolve to a vertical direction.
        if (Math.max(Math.abs(dx), Math.abs(dy)) < 48 * dp) return;
        int dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT)
                                              : (dy > 0 ? DOWN : UP);
        // Moving the origin means a long swipe pulses once per 48dp travelled, not once in total.
        swipeX = x; swipeY = y;
        // A pending end is cancelled so each new pulse is held for the full 120 ms.
        removeCallbacks(pulseEnd);
        pulseBit = dir;
        send();
        postDelayed(pulseEnd, 120);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked(), ix = e.getActionIndex(), pid = e.getPointerId(ix);
        // a touch ends the pad's turn, and brings the controls back in auto mode
        if (padActive) {
            padActive = false;
            updateVisibility();
        }
        if (editing) return editTouch(e);
        switch (a) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int d = hit(e.getX(ix), e.getY(ix));
                // Only one swipe finger and one aim finger are tracked at a time; extra free
                // fingers fall through.
                if (d < 0 && swiping() && swipePointer < 0) {
                    swipePointer = pid; swipeX = e.getX(ix); swipeY = e.getY(ix);
                } else if (d < 0 && aiming() && aimPointer < 0) {
                    aimPointer = pid;
                    aimAt(1, e.getX(ix), e.getY(ix));
                } else if (d >= 0) {
                    // A second finger on an already held control takes it over; the first finger's
                    // lift then no longer releases it.
                    owner[d] = pid;
                    // The stick's centre is wherever the finger lands, and it starts undeflected.
                    if (d == STICK) { stickOx = e.getX(ix); stickOy = e.getY(ix); stickX = stickY = 0; }
                    if (d == RSTICK) moveRStick(e.getX(ix), e.getY(ix));
                } else return a != MotionEvent.ACTION_DOWN;   // an unclaimed first finger is not consumed
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++) {
                    if (owner[STICK] == e.getPointerId(i)) {
                        // With dp 2, radius 34dp gives 68px; at sens 2 that is t = 34px, so a
                        // finger 17px right reads 0.5. Longer vectors are clamped to the unit
                        // circle.
                        float t = rad(STICK) / sens;   // full deflection at radius / sens
                        float mx = (e.getX(i) - stickOx) / t, my = (e.getY(i) - stickOy) / t;
                        float l = (float) Math.sqrt(mx * mx + my * my);
                        if (l > 1) { mx /= l; my /= l; }
                        stickX = mx; stickY = my;
                    }
                    if (owner[RSTICK] == e.getPointerId(i)) moveRStick(e.getX(i), e.getY(i));
                    if (aimPointer == e.getPointerId(i))
                        aimAt(1, e.getX(i), e.getY(i));
                    if (swipePointer == e.getPointerId(i)) swipeMove(e.getX(i), e.getY(i));
                }
                send(); invalidate(); return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swipePointer >= 0 && (swipePointer == pid || a == MotionEvent.ACTION_CANCEL))
                    swipePointer = -1;
                if (aimPointer >= 0 && (aimPointer == pid || a == MotionEvent.ACTION_CANCEL)) {
                    // The aim-up contact carries the lifting pointer's position, which on cancel
                    // is the action pointer's.
                    aimPointer = -1; aimAt(0, e.getX(ix), e.getY(ix));
                }
                for (int i = 0; i < N; i++) {
                    if (owner[i] == pid || a == MotionEvent.ACTION_CANCEL) {
                        owner[i] = -1;
                        if (i == STICK) stickX = stickY = 0;
                        if (i == RSTICK) rstickX = rstickY = 0;
                    }
                }
                send(); invalidate(); return true;
        }
        // Reached by the down cases that claimed a control or started an aim or swipe.
        send(); invalidate();
        return true;
    }

    private boolean editTouch(MotionEvent e) {
        int a = e.getActionMasked(), ix = e.getActionIndex();
        float x = e.getX(ix), y = e.getY(ix);
        if (a == MotionEvent.ACTION_DOWN) {
            dragControl = hit(x, y);
            // A pinch leaves pinchStart above zero until the next ACTION_DOWN. Once two fingers
            // have pinched, that gesture never drags again, even after one finger lifts.
            pinchStart = 0;
            if (dragControl >= 0) { dragDx = px(dragControl) - x; dragDy = py(dragControl) - y; }
        } else if (a == MotionEvent.ACTION_POINTER_DOWN && dragControl >= 0 && e.getPointerCount() == 2) {
            pinchStart = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
            pinchScale = sc[dragControl];
        } else if (a == MotionEvent.ACTION_MOVE && dragControl >= 0 && pinchStart > 0
                   && e.getPointerCount() >= 2) {
            float dd = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
            // Scale is relative to the size at pinch start and clamped to 0.5..2.5. Fingers 100px
            // apart that spread to 150px turn a scale of 1 into 1.5.
            sc[dragControl] = Math.max(0.5f, Math.min(2.5f, pinchScale * dd / pinchStart));
            invalidate();
        } else if (a == MotionEvent.ACTION_MOVE && dragControl >= 0 && pinchStart == 0) {
            // the drag follows the first pointer; positions are stored relative
            // to the nearest edge (or the centre for START/BACK)
            int ctrl = dragControl;
            x = e.getX(0) + dragDx; y = e.getY(0) + dragDy;
            float w = getWidth(), h = getHeight();
            // Coordinates are stored from the nearer edge. With width 1000, dp 2 and x 900, this
            // stores (900 - 1000) / 2 = -50.
            cx[ctrl] = centred(ctrl) ? (x - w / 2) / dp : (x < w / 2 ? x : x - w) / dp;
            cy[ctrl] = (y < h / 2 ? y : y - h) / dp;
            invalidate();
        } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            // The layout is written only when the gesture ends, not on every move.
            dragControl = -1; save();
        }
        return true;
    }

    /** Passes an aim contact to native code: 1 down/move, 0 up. */
    private void aimAt(int id, float x, float y) {
        try { nativeTouchAim(id, x, y, getWidth(), getHeight()); }
        catch (UnsatisfiedLinkError ignored) {}
    }

    void release() {
        for (int i = 0; i < N; i++) owner[i] = -1;
        // end an active aim contact
        if (aimPointer >= 0) {
            aimPointer = -1;
            // Coordinates are zero because no pointer position is available here.
            aimAt(0, 0, 0);
        }
        swipePointer = -1;
        stickX = stickY = rstickX = rstickY = 0;
        send(); invalidate();
    }

    private void moveRStick(float x, float y) {
        float t = rad(RSTICK) / sens;   // full deflection at radius / sens
        float mx = (x - px(RSTICK)) / t, my = (y - py(RSTICK)) / t;
        float l = (float) Math.sqrt(mx * mx + my * my);
        if (l > 1) { mx /= l; my /= l; }
        rstickX = mx; rstickY = my;
    }

    private void send() {
        int buttons = 0;
        // digital buttons as bits; triggers and sticks are sent as analog values
        for (int i = 0; i < N; i++) if (owner[i] >= 0 && i != LT && i != RT && i != STICK && i != RSTICK)
            buttons |= 1 << i;
        // A is not in AIM_SET, so while aiming this is the only way A is pressed.
        if (aimPointer >= 0) buttons |= 1 << A;   // an aim contact also holds A
        // The pulse adds one D-pad bit on top of any D-pad buttons that are held.
        if (pulseBit >= 0) buttons |= 1 << pulseBit;
        try {
            nativeTouchPad(buttons, stickX, stickY,
                    owner[LT] >= 0 ? 1 : 0, owner[RT] >= 0 ? 1 : 0, rstickX, rstickY);
        } catch (UnsatisfiedLinkError ignored) {}
    }

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    protected void onDraw(Canvas c) {
        // An opacity of 50 gives alpha 127; edit mode always uses 200.
        final int a = editing ? 200 : opacity * 255 / 100;
        text.setTextSize(dp * 15);
        line.setStrokeWidth(dp * 2);
        for (int i = 0; i < N; i++) {
            if (off(i) && !editing) continue;
            float x = px(i), y = py(i);
            float radius = rad(i);
            boolean down = owner[i] >= 0;
            if (i == STICK) {
                // While held, the stick is drawn at the touch origin rather than at its stored
                // spot.
                float ox = owner[STICK] >= 0 ? stickOx : x, oy = owner[STICK] >= 0 ? stickOy : y;
                fill.setColor(Color.argb(a / 3, 255, 255, 255));
                c.drawCircle(ox, oy, radius, fill);
                line.setColor(Color.argb(a, 255, 255, 255));
                c.drawCircle(ox, oy, radius, line);
                fill.setColor(Color.argb(a, 255, 255, 255));
                c.drawCircle(ox + stickX * radius, oy + stickY * radius, radius * 0.45f, fill);
                continue;
            }
            if (i == RSTICK) {
                fill.setColor(Color.argb(a / 3, 255, 255, 255));   // same ghost as the stick
                c.drawCircle(x, y, radius, fill);
                // Hidden controls are drawn only in edit mode, so this dimmer outline marks them
                // there.
                line.setColor(Color.argb(hidden[i] ? a / 3 : a, 255, 255, 255));
                c.drawCircle(x, y, radius, line);
                fill.setColor(Color.argb(a, 255, 255, 255));
                c.drawCircle(x + rstickX * radius, y + rstickY * radius, radius * 0.45f, fill);
                continue;
            }
            fill.setColor(down ? Color.argb(a, 255, 255, 255) : Color.argb(a / 2, 40, 40, 40));
            line.setColor(Color.argb(hidden[i] ? a / 3 : a, 255, 255, 255));
            if (i == LT || i == RT || i == START || i == WHITE || i == BLACK
                    || i == BACK || i == L3 || i == R3) {
                // Wider rounded rectangles so the longer labels fit.
                RectF rect = new RectF(x - radius * 1.4f, y - radius * 0.7f,
                        x + radius * 1.4f, y + radius * 0.7f);
                c.drawRoundRect(rect,
                        radius * 0.5f, radius * 0.5f, fill);
                c.drawRoundRect(rect,
                        radius * 0.5f, radius * 0.5f, line);
            } else {
                c.drawCircle(x, y, radius, fill);
                c.drawCircle(x, y, radius, line);
            }
            text.setColor(down ? Color.argb(a, 0, 0, 0) : Color.argb(a, 255, 255, 255));
            c.drawText(LABELS[i], x, y + 5 * dp, text);
        }
        if (editing) {
            text.setColor(Color.WHITE);
            text.setTextSize(dp * 16);
            c.drawText("Drag a button to move it, pinch it with two fingers to resize"
                    + " - BACK when done", getWidth() / 2f, dp * 40, text);
        }
    }

    static native int nativeTouchAim(int id, float x, float y, float width, float height);

    static native void nativeTouchPad(int buttons, float lx, float ly, float lt, float rt, float rx, float ry);
}
