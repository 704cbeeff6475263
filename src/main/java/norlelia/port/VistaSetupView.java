/*
 * Draws the whole setup launcher into one custom View and routes touch and key input to controls
 * it paints itself. Each onDraw rebuilds the list of hit rectangles as buttons are painted, and
 * touch hit-testing, focus movement and activation all read that list, so input always acts on the
 * last drawn frame. A state field moves from form to installing to done, driven by the Activity
 * through busy, launcherProgress, progress, finished and failed, while a modal field lays a quit
 * question, a message or a driver list over the window. Activations call back to the Host to pick
 * files, install, play, quit or report a closed message. All drawing shares one Paint whose
 * shader, style and typeface each helper sets before use.
 */
package norlelia.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The whole launcher window, drawn as one piece of artwork with wrapped
 * text: an aurora backdrop, a Vista-style window frame with gradient and
 * gloss, the setup form (or, after install, the ready state with Play),
 * the install progress with a shimmering bar, and Vista-style dialogs for
 * quitting, messages and the driver choice.
 *
 * Works with touch and with keys: D-pad, arrows and Tab/Shift+Tab move an
 * app-drawn focus ring between the controls; ENTER/A/SPACE/START activate
 * the focused control; BACK/ESC/B close a dialog or leave. A touch hides
 * the focus ring again.
 */
final class VistaSetupView extends View {

  /**
   * pickFile codes are ROW_DISC for the disc row and PICK_DRIVER for a driver file.
   */
  interface Host { void pickFile(int code); void install(); void play();
      void quit(); void messageClosed(); }

  /**
   * setRow treats this code as a driver file name rather than a row index, so it must differ from
   * every valid row; it shares its value with C_DRIVER, but the two live in separate id spaces.
   */
  static final int PICK_DRIVER = 3;
  /** The ending that a driver file's name loses in the driver row. */
  static final String DRIVER_SUFFIX = "(?i)\\.adpkg\\.zip$|\\.zip$";

  private final Host host;
  /**
   * When false, choosing the "Turnip driver" entry shows a message instead of asking the host for
   * a file.
   */
  private final boolean adreno;

  /**
   * Each row takes ROW virtual units, and drawMain advances past ROWS rows after the disc row.
   */
  private static final int ROWS = 1;
  static final int ROW_DISC = 0;
  private static final String[] ROW_LABEL = { "Disc image:" };

  /**
   * Both come from string resources in the constructor: GAME appears in titles and messages, DISC
   * only in the form intro.
   */
  private final String GAME;
  private final String DISC;

  // -------- virtual layout, scaled to the window --------
  private static final float DW = 660f;
  /**
   * Virtual units: the window is designed 660 wide, and every size below is multiplied by scale,
   * which onDraw derives from the view size.
   */
  private static final float FRAME = 7f, TITLE = 26f, HEADER = 58f;
  private static final float PAD = 22f, ROW = 33f, FOOTER = 48f;

  /**
   * Shared by every helper; shader, style, mask filter and stroke settings persist between draws,
   * so each helper resets the ones it relies on.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Set at the start of each onDraw and read by all helpers, so helpers are only valid inside a
   * draw pass.
   */
  private float scale;
  /**
   * Cached aurora bitmap; dropped on a size change and rebuilt when its size no longer matches the
   * view.
   */
  private Bitmap backdrop;
  private final Typeface regular =
      Typeface.create("sans-serif", Typeface.NORMAL);
  private final Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);

  // -------- state --------
  private static final int FORM = 0, INSTALLING = 1, DONE = 2;
  private int state = FORM;
  // modal: 0 none, 1 quit dialog, 2 message (OK), 3 driver choice
  private static final int M_NONE = 0, M_QUIT = 1, M_MESSAGE = 2, M_DRIVER = 3;
  private int modal = M_NONE;
  /**
   * Body text of the quit or message dialog; paragraphs are separated by newlines and an empty
   * paragraph becomes a blank line.
   */
  private String modalText = "";

  /**
   * Indexed by row; an empty string means no disc was chosen, which the Install button checks
   * before starting.
   */
  private final String[] rowName = new String[]{ "" };   // disc image box
  /**
   * Choice i gets control id C_ITEM + i, so the order set in the constructor fixes which id means
   * which driver.
   */
  private final List<String> driverChoices = new ArrayList<>();
  /**
   * startLabel is the raw step name from progress(); while it is non-empty, tick() rebuilds
   * startInfo from it each frame, otherwise launcherProgress() sets startInfo directly.
   */
  private String startLabel = "";
  private String startInfo = "";
  /**
   * Time base for the header emblem cycle and the progress sweep; reset whenever an install run
   * starts.
   */
  private long startBegin = SystemClock.uptimeMillis();
  /**
   * Reset when the progress label changes, so tick() shows the elapsed time of the current step,
   * not of the whole run.
   */
  private long stepStart;
  private String note = "";
  /**
   * Filled while drawing: each painted button adds its id and bounds, and drawModal clears it so
   * only dialog controls remain.
   */
  private final List<Ctl> ctls = new ArrayList<>();
  // keyboard/TV focus: D-pad/Tab moves the focus ring, ENTER/A/SPACE
  // activates the focused control
  private boolean keyNav;                // key/focus mode: ring over controls
  /**
   * Holds a control id, not a list index; move() finds its position among the enabled controls
   * each time.
   */
  private int focus = C_GO;
  private int pressed = -1;              // control under the finger/cursor
  /**
   * Focus target restored when a message is closed with OK.
   */
  private int msgBack = C_GO;            // where closing a message lands

  /**
   * Main-window ids stay below C_YES and dialog ids are at or above it, which modalOwns depends
   * on; driver rows start at C_ITEM, so every row id is 100 or more.
   */
  private static final int C_BROWSE0 = 0, C_DRIVER = 3, C_GO = 4,
      C_QUIT = 5, C_CLOSE = 6,
      C_YES = 10, C_NO = 11, C_OK = 12, C_CANCEL = 13,
      C_ITEM = 100;                      // driver choices are C_ITEM+index

  /** Name of the graphics driver shown as the one in use. */
  private String driver;
  /**
   * Cleared when the system entry is chosen; setRow(PICK_DRIVER) sets it.
   */
  private boolean driverByPlayer;        // picked from a file by the player
  /**
   * Set by setDriverInUse; together with driverByPlayer it selects the file-driver hint text and
   * the highlighted list entry.
   */
  private boolean driverKept;            // shows a driver already in use
  /** The player explicitly chose the system driver. */
  private boolean systemChosen;

  /**
   * Sets the initial driver label and the two list entries, and makes the view focusable, also in
   * touch mode, so it can hold focus for keys.
   */
  VistaSetupView(Context c, Host host, boolean adreno) {
    super(c);
    this.host = host;
    this.adreno = adreno;
    GAME = c.getString(R.string.setup_game);
    DISC = c.getString(R.string.setup_disc);
    // The system driver is always available; a Turnip driver is a file
    // the player chooses.
    driver = "system driver";
    // Index 0 is the system entry and index 1 the file entry; activate identifies the file entry
    // by its "Turnip driver" prefix, not by index.
    driverChoices.add("System driver");
    driverChoices.add("Turnip driver from a file (.adpkg.zip)...");
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  // ----- API for the Activity -----

  void setRow(int row, String text) {
    // For a driver file the ending is stripped case-insensitively: "x.adpkg.zip" becomes "x"
    // because the longer alternative is tried first, and "x.ZIP" becomes "x". Any other row value
    // indexes the one-element rowName, so only ROW_DISC works there.
    if (row == PICK_DRIVER) {
      driver = text.replaceAll(DRIVER_SUFFIX, "");
      driverByPlayer = true;
      systemChosen = false;
      driverKept = false;
    } else {
      rowName[row] = text;
    }
    invalidate();
  }

  /** Whether the player picked the driver from a file. */
  boolean driverFromFile() {
    return driverByPlayer;
  }

  /** Whether the system driver was explicitly chosen. */
  boolean systemChosen() {
    return systemChosen;
  }

  /**
   * Shows a driver that is already in use as the current one, unless the
   * player has chosen a driver.
   */
  void setDriverInUse(String name) {
    // Ignored for null or once the player picked a file or the system entry, so a late call never
    // overrides the player's choice.
    if (name != null && !driverByPlayer && !systemChosen) {
      driver = name;
      driverKept = true;
      invalidate();
    }
  }

  /** BACK: close a dialog, ask before a mid-install exit, otherwise leave. */
  void back() {
    // Closing the quit dialog returns focus to Quit; closing a message or the driver list this way
    // lands on the driver button and does not call host.messageClosed, which only OK does.
    if (modal == M_QUIT) {
      modal = M_NONE;
      focus = C_QUIT;
    } else if (modal != M_NONE) {
      modal = M_NONE;
      focus = C_DRIVER;
    } else if (state == INSTALLING) {
      askQuit();
    } else {
      host.quit();
    }
    invalidate();
  }

  /** Handles navigation, activation and back keys; returns false for any
   *  other key. */
  boolean key(KeyEvent e) {
    final int k = e.getKeyCode();
    // Only these keys are consumed; CENTER, A, ENTER, START and SPACE activate, BACK, ESCAPE and B
    // go back, the rest move focus.
    final boolean nav = k == KeyEvent.KEYCODE_DPAD_UP
        || k == KeyEvent.KEYCODE_DPAD_DOWN
        || k == KeyEvent.KEYCODE_DPAD_LEFT
        || k == KeyEvent.KEYCODE_DPAD_RIGHT
        || k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_BUTTON_A
        || k == KeyEvent.KEYCODE_BUTTON_B || k == KeyEvent.KEYCODE_BUTTON_START
        || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_ESCAPE
        || k == KeyEvent.KEYCODE_SPACE || k == KeyEvent.KEYCODE_TAB
        || k == KeyEvent.KEYCODE_BACK;
    // Returning false lets the caller handle every other key.
    if (!nav) return false;
    // Key-up events of the handled keys are swallowed here so they do nothing twice.
    if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
    // only up/down repeat; holding any other key does nothing more
    if (e.getRepeatCount() > 0
        && k != KeyEvent.KEYCODE_DPAD_UP && k != KeyEvent.KEYCODE_DPAD_DOWN)
      return true;
    // Every back key behaves like back(), closing a dialog before anything else.
    if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE
        || k == KeyEvent.KEYCODE_BUTTON_B) { back(); return true; }
    if (k == KeyEvent.KEYCODE_TAB) {
      // Shift+Tab steps backward through the controls, Tab forward.
      move(e.isShiftPressed() ? -1 : +1, false);
      return true;
    }
    if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_BUTTON_A
        || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_BUTTON_START
        || k == KeyEvent.KEYCODE_SPACE) {
      // The first activation key while the ring is hidden only shows it, so the first press never
      // triggers a control chosen out of sight.
      if (!keyNav) {
        // the first press only shows the ring; it activates nothing
        keyNav = true;
        invalidate();
        return true;
      }
      activate(focus);
      return true;
    }
    // UP/LEFT = back, DOWN/RIGHT forward
    move(k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_LEFT
        ? -1 : +1, k == KeyEvent.KEYCODE_DPAD_UP
        || k == KeyEvent.KEYCODE_DPAD_DOWN);
    // Up and left step to the previous control, down and right to the next, in drawing order.
    return true;
  }

  /**
   * Focus starts on No, so activating right away keeps the install running.
   */
  private void askQuit() {
    modal = M_QUIT;
    modalText = "The installation is not finished. Quit anyway?\n\n"
        + "The game is not installed until the setup has finished; "
        + "the next start begins again.";
    focus = C_NO;
  }

  void showMessage(String text) {
    // While installing the Install button is disabled, so closing the message returns focus to
    // Quit instead.
    message(text, state == INSTALLING ? C_QUIT : C_GO);
    invalidate();
  }

  /** Switches to the installing state without starting an install. */
  void busy() {
    // launcherProgress calls this on every update, so the early return keeps the progress and
    // animation clock from being reset each time.
    if (state == INSTALLING) return;
    state = INSTALLING;
    startBegin = SystemClock.uptimeMillis();
    launcherFraction = 0f;
    startInfo = "";
    startLabel = "";
    focus = C_QUIT;
    invalidate();
  }

  boolean installing() {
    return state == INSTALLING;
  }

  /** Back to the form. */
  void form() {
    // Only a quit dialog is closed here; an open message or driver list stays up, and focus moves
    // to Install only when no dialog remains.
    state = FORM;
    launcherFraction = 0f;
    startInfo = "";
    startLabel = "";
    if (modal == M_QUIT) modal = M_NONE;
    if (modal == M_NONE) focus = C_GO;
    invalidate();
  }

  void launcherProgress(String label, float fraction) {
    busy();
    // a trailing elapsed time in seconds is shown as m:ss
    Matcher m = Pattern.compile("^(.*) - (\\d+) s$").matcher(label);
    if (m.matches()) {
      final int secs = Integer.parseInt(m.group(2));
      this.startInfo = m.group(1) + " - " + (secs / 60) + ":"
          + String.format(Locale.ROOT, "%02d", secs % 60);
    } else {
      this.startInfo = label;
    }
    // Cleared so tick() does not overwrite the text set just above with a step timer.
    this.startLabel = "";
    // Clamped to at most 1 and never lowered: a report of 0.4 after 0.5 keeps 0.5.
    this.launcherFraction = Math.max(this.launcherFraction,
        Math.min(1f, fraction));
    invalidate();
  }

  /**
   * Bar fill from 0 to 1; reset at every run start, back to the form and on failure, and forced to
   * 1 when finished.
   */
  private float launcherFraction;

  private void message(String text, int back) {
    modal = M_MESSAGE;
    modalText = text;
    focus = C_OK;
    msgBack = back;
  }

  // ----- buttons -----

  private void activate(int id) {
    // Only controls drawn in the last frame and enabled can act, so while a dialog is open the
    // main window's ids are absent from ctls and do nothing.
    Ctl ctl = find(id);
    if (ctl == null || !ctl.enabled) return;
    switch (id) {
      case C_BROWSE0:
        host.pickFile(ROW_DISC);
        break;
      case C_DRIVER:
        modal = M_DRIVER;
        // Focus starts on the first list row; driverBox also pulls focus into the list if it still
        // sits on a main-window control.
        focus = C_ITEM;
        break;
      case C_QUIT:
      case C_CLOSE:
        // The title-bar X and Quit share this: during an install they ask, otherwise they leave.
        if (state == INSTALLING) askQuit();
        else host.quit();
        break;
      case C_GO:
        // Install is disabled while installing, so this runs only in the form or done state; an
        // empty disc row opens a message that returns focus to Browse.
        if (state == DONE) host.play();
        else if (rowName[ROW_DISC].isEmpty())
          message("Please choose your " + GAME + " disc image (.iso) with Browse...", C_BROWSE0);
        else startInstall();
        break;
      case C_YES:
        modal = M_NONE;
        host.quit();
        break;
      case C_NO:
        modal = M_NONE;
        focus = C_QUIT;
        break;
      case C_OK:
        modal = M_NONE;
        focus = msgBack;
        // OK is the only path that reports a closed message to the host.
        host.messageClosed();
        break;
      case C_CANCEL:
        modal = M_NONE;
        focus = C_DRIVER;
        break;
      default:
        // Row ids come only from driverBox, one per entry, and find() succeeded above, so i always
        // indexes an existing entry.
        if (id >= C_ITEM) {
          int i = id - C_ITEM;
          String name = driverChoices.get(i);
          modal = M_NONE;
          focus = C_DRIVER;
          if (name.startsWith("Turnip driver")) {
            // Choosing the file entry changes nothing until a file arrives through
            // setRow(PICK_DRIVER); without the adreno flag only a message is shown, returning
            // focus to the driver button.
            if (!adreno)
              message("Turnip drivers work only on Adreno GPUs (Snapdragon). "
                  + "This device needs the system driver.", C_DRIVER);
            else host.pickFile(PICK_DRIVER);
          } else {
            // The system driver is chosen explicitly, without a file picker.
            driver = "system driver";
            // Choosing the system entry clears any file or kept driver, so setDriverInUse can no
            // longer replace it.
            driverByPlayer = false;
            driverKept = false;
            systemChosen = true;
          }
        }
        break;
    }
    invalidate();
  }

  private void startInstall() {
    // The state is set before host.install(), because progress() drops every update that arrives
    // while the state is not INSTALLING.
    startBegin = SystemClock.uptimeMillis();
    state = INSTALLING;
    launcherFraction = 0f;
    startInfo = "";
    startLabel = "";
    focus = C_QUIT;
    host.install();
  }

  // ----- states the Activity receives -----

  void progress(String text, float fraction) {
    // Updates after finished() or failed() are ignored.
    if (state != INSTALLING) return;
    // A new label restarts the step timer; repeating the same label keeps counting.
    if (!text.equals(startLabel)) {
      startLabel = text;
      stepStart = SystemClock.uptimeMillis();
    }
    launcherFraction = Math.max(launcherFraction, Math.min(1f, fraction));
    invalidate();
  }

  void finished() {
    // Clears any open dialog and puts focus on the button that now reads Play.
    state = DONE;
    launcherFraction = 1f;
    startInfo = "Done";
    startLabel = "Done";
    modal = M_NONE;
    focus = C_GO;
    invalidate();
  }

  void failed(String message, boolean form) {
    // The form flag picks where focus lands after the message: Browse when true, Install
    // otherwise; startInfo is not drawn in the form state.
    state = FORM;
    launcherFraction = 0f;
    startLabel = "";
    message(message, form ? C_BROWSE0 : C_GO);
    invalidate();
  }

  void setNote(String text) {
    // Null is stored as empty, which intro() treats as no note.
    note = text == null ? "" : text;
    invalidate();
  }

  // ----- drawing -----

  @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
    // Forces aurora to be rebuilt at the new size on the next draw.
    backdrop = null;
  }

  @Override protected void onDraw(Canvas canvas) {
    // Runs first so the elapsed step time drawn in this frame is current.
    tick();
    final float w = getWidth();
    final float h = getHeight();
    if (backdrop == null || backdrop.getWidth() != (int) w
        || backdrop.getHeight() != (int) h)
      backdrop = aurora((int) w, (int) h);
    canvas.drawBitmap(backdrop, 0, 0, null);

    // Controls are registered afresh as they are drawn, so hit rectangles always match the current
    // layout.
    ctls.clear();
    // Total virtual height: 229 + 26 + 7 + 58 + 48 + 7 = 375 units.
    float bh = bodyHeight() + TITLE + FRAME + HEADER + FOOTER + FRAME;
    // Fits the window into 94 % of the width and 95 % of the height: on 1280 x 720, 0.94 * 1280 /
    // 660 = 1.823 and 0.95 * 720 / 375 = 1.824, so scale is 1.823 and the width limits it.
    scale = Math.min(0.94f * w / DW, 0.95f * h / bh);
    float x = (w - DW * scale) / 2f;
    float y = (h - bh * scale) / 2f;
    drawMain(canvas, x, y, bh);

    // Drawn last so the dim layer and dialog cover the window and drawModal can reset the control
    // list.
    if (modal != M_NONE) drawModal(canvas, w, h);
    // keep animating while installing or while the quit dialog is open
    if (state == INSTALLING || modal == M_QUIT)
      postInvalidateOnAnimation();
  }

  /**
   * The optional note is only prefixed in the form state.
   */
  private String intro() {
    String text;
    switch (state) {
      case INSTALLING:
        text = "The game is being built from your disc - this happens only once. "
            + "Please keep the app open; the device may get warm.";
        break;
      case DONE:
        text = GAME + " is installed. Play starts the game - from now on the app starts it directly.";
        break;
      default:
        String head = note.isEmpty() ? "" : note + " ";
        text = head + "Choose your " + DISC + " disc image (.iso), then Install. "
            + "The game is built from it once, on this device (the image is only read, never changed).";
    }
    return text;
  }

  // The main window: frame, header, description, rows, progress, action bar
  private void drawMain(Canvas c, float x, float y, float bodyH) {
    float W = DW * scale;
    // The frame gets the full outer height; x, y and W then move inside its border and title bar.
    frame(c, x, y, W, bodyH * scale, GAME + " Setup", true);
    x += FRAME * scale;
    y += (TITLE + FRAME) * scale;
    W -= 2 * FRAME * scale;

    header(c, x, y, W, HEADER * scale, state == DONE ? GAME + " is ready"
        : (state == INSTALLING ? "Building " : "Install ") + GAME,
        state == INSTALLING);
    float Y = y + HEADER * scale;
    float cardH = bodyHeight() * scale;

    // white body
    paint.setShader(null);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFFFFFFF);
    c.drawRect(x, Y, x + W, Y + cardH, paint);

    float cx = x + PAD * scale;
    float cw = W - 2 * PAD * scale;
    float cy = Y + 14 * scale;
    float textW = W - 2 * PAD * scale;
    paint.setTypeface(regular);
    paint.setTextSize(11.5f * scale);
    paint.setColor(0xFF1E395B);
    float lineH = 16 * scale;
    // At most three lines are kept and any further text is dropped; cy always advances by three
    // lines so the rows below stay put.
    List<String> introLines = wrap(intro(), textW, 3);
    for (int i = 0; i < introLines.size(); i++)
      c.drawText(introLines.get(i), cx, cy + 11 * scale + i * lineH, paint);
    cy += 3 * lineH + 10 * scale;

    // disc image row
    boolean base = state == FORM;
    // Disc row and driver button are enabled only in the form state.
    float ch = 24 * scale;
    float comboW = 168 * scale;
    float rowY = cy + ROW_DISC * ROW * scale;
    paint.setTypeface(regular);
    paint.setTextSize(11.5f * scale);
    paint.setColor(base ? 0xFF000000 : 0xFF6D6D6D);
    c.drawText(ROW_LABEL[ROW_DISC], cx, rowY + ch * 0.68f, paint);
    float browseW = 86 * scale;
    // The field spans from the 168-unit label column to 8 units before the Browse button.
    field(c, new RectF(cx + comboW, rowY,
        cx + cw - browseW - 8 * scale, rowY + ch),
        rowName[ROW_DISC], "Choose your disc image with Browse...", base);
    button(c, new RectF(cx + cw - browseW, rowY,
        cx + cw, rowY + ch), "Browse...", C_BROWSE0, base, false);
    cy += ROWS * ROW * scale + 6 * scale;

    // the driver this install will use - click to choose another
    float dh = 30 * scale;
    driverButton(c, new RectF(cx, cy, cx + cw, cy + dh), base);
    cy += dh + 15 * scale;

    paint.setShader(null);
    paint.setTypeface(regular);
    paint.setTextSize(10.5f * scale);
    paint.setColor(0xFF6D6D6D);
    // The hint switches to the file-driver text whenever a file driver was picked or one is
    // already in use.
    c.drawText(driverFromFile() || driverKept
        ? "Turnip from your file - change it any time in the BACK menu."
        : "No driver comes with the app. A Turnip driver (Snapdragon) can be chosen here or later in the BACK menu.",
        cx, cy, paint);
    cy += 17 * scale;
    // The bar is drawn empty in the form state even if an earlier run left a fraction.
    progress(c, new RectF(cx, cy, cx + cw, cy + 18 * scale),
        state == FORM ? 0f : launcherFraction);

    float ly = cy + 18 * scale + 18 * scale;
    paint.setShader(null);
    paint.setTypeface(regular);
    paint.setTextSize(11.5f * scale);
    paint.setColor(0xFF000000);
    String step = state == FORM ? "Ready to install." : startInfo;
    // 60 units are kept free at the right for the percentage.
    c.drawText(ellipsize(step, textW - 60 * scale), cx, ly,
        paint);
    if (state != FORM) {
      // the percentage at the right edge
      String pct = Math.round(launcherFraction * 100) + "%";
      c.drawText(pct, cx + cw - paint.measureText(pct), ly, paint);
    }

    // the action bar at the window floor
    paint.setShader(null);
    paint.setColor(0xFFF0F0F0);
    c.drawRect(x, Y + cardH, x + W, Y + cardH + FOOTER * scale, paint);
    paint.setColor(0xFFDFDFDF);
    c.drawRect(x, Y + cardH, x + W,
        Y + cardH + Math.max(1, scale), paint);
    float bw = 92 * scale;
    float bh = 27 * scale;
    float by = Y + cardH + (FOOTER * scale - bh) / 2f;
    RectF cancel = new RectF(cx + cw - bw, by, cx + cw, by + bh);
    RectF go = new RectF(cx + cw - 2 * bw - 10 * scale, by,
        cx + cw - bw - 10 * scale, by + bh);
    // Install or Play is enabled and blue except while installing; Quit is always enabled and
    // turns blue while installing.
    button(c, go, state == DONE ? "Play" : "Install", C_GO,
        state != INSTALLING, state != INSTALLING);
    button(c, cancel, "Quit", C_QUIT, true, state == INSTALLING);

    paint.setShader(null);
    paint.setTypeface(regular);
    paint.setTextSize(10 * scale);
    paint.setColor(0xFF8A8A8A);
  }

  // ----- drawn window parts -----

  private void frame(Canvas c, float x, float y, float w, float h,
      String title, boolean close) {
    RectF r = new RectF(x, y, x + w, y + h);
    // The corner radius equals the border width.
    float rr = FRAME * scale;
    paint.setShader(null);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0x55000000);
    // A blurred shadow drawn offset down and right; the mask filter is removed right after so
    // later drawing stays sharp.
    paint.setMaskFilter(new BlurMaskFilter(12 * scale,
        BlurMaskFilter.Blur.NORMAL));
    c.drawRoundRect(new RectF(x + 2 * scale, y + 6 * scale,
        x + w + 2 * scale, y + h + 8 * scale), rr, rr, paint);
    paint.setMaskFilter(null);

    paint.setShader(new LinearGradient(0, y, 0, y + h,
        new int[] { 0xFFD3E5F5, 0xFFB9D3EC, 0xFFAECBE8, 0xFFC4DCF1 },
        new float[] { 0f, 0.08f, 0.60f, 1f }, Shader.TileMode.CLAMP));
    c.drawRoundRect(r, rr, rr, paint);
    // A diagonal pale band over the body gradient gives the gloss.
    paint.setShader(new LinearGradient(x, y, x + w * 0.5f, y + h,
        new int[] { 0x00FFFFFF, 0x40FFFFFF, 0x00FFFFFF },
        new float[] { 0.25f, 0.4f, 0.55f }, Shader.TileMode.CLAMP));
    c.drawRoundRect(r, rr, rr, paint);
    paint.setShader(null);
    // Dark outer rim, pale inner rim, then an outline around the client area just inside the
    // border and below the title bar.
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1, scale));
    paint.setColor(0xFF2B3F57);
    c.drawRoundRect(r, rr, rr, paint);
    paint.setColor(0xB0FFFFFF);
    RectF inner = new RectF(r);
    inner.inset(Math.max(1, scale), Math.max(1, scale));
    c.drawRoundRect(inner, rr - scale, rr - scale, paint);
    paint.setColor(0xFF7E9CBC);
    c.drawRect(x + FRAME * scale - scale,
        y + (TITLE + FRAME) * scale - scale,
        x + w - FRAME * scale + scale, y + h - FRAME * scale + scale,
        paint);

    paint.setStyle(Paint.Style.FILL);
    float tx = x + 12 * scale;
    icon(c, tx, y + 8 * scale, 16 * scale);
    paint.setTypeface(regular);
    paint.setTextSize(12 * scale);
    paint.setColor(0xFFFFFFFF);
    // The title is drawn twice: a blurred white glow and then sharp black text on top.
    paint.setMaskFilter(new BlurMaskFilter(4 * scale,
        BlurMaskFilter.Blur.NORMAL));
    c.drawText(title, tx + 22 * scale, y + 21 * scale, paint);
    paint.setMaskFilter(null);
    paint.setColor(0xFF000000);
    c.drawText(title, tx + 22 * scale, y + 21 * scale, paint);

    // the close button in the title bar
    if (close) {
      RectF cb = new RectF(x + w - 54 * scale, y + 1 * scale,
          x + w - 10 * scale, y + 20 * scale);
      closeButton(c, cb);
      ctls.add(new Ctl(C_CLOSE, cb, true));
    }
  }

  /** The title bar's close button: only the X. */
  private void closeButton(Canvas c, RectF r) {
    float rr = 3 * scale;
    boolean down = pressed == C_CLOSE;
    // The stops at 0.48 and 0.50 make a hard split between a lighter top half and a darker bottom
    // half; darker colors while pressed.
    paint.setShader(new LinearGradient(0, r.top, 0, r.bottom, down
        ? new int[] { 0xFFC77866, 0xFFAD3A2A, 0xFF8E1F10, 0xFFB5442F }
        : new int[] { 0xFFE9A99B, 0xFFD47462, 0xFFC0391F, 0xFFD8674E },
        new float[] { 0f, 0.48f, 0.50f, 1f }, Shader.TileMode.CLAMP));
    c.drawRoundRect(r, rr, rr, paint);
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1, scale));
    paint.setColor(0xFF5E1A10);
    c.drawRoundRect(r, rr, rr, paint);
    // the X in white
    paint.setColor(0xFFFFFFFF);
    paint.setStrokeWidth(2.2f * scale);
    paint.setStrokeCap(Paint.Cap.ROUND);
    float mx = r.centerX(), my = r.centerY(), s = 4.2f * scale;
    c.drawLine(mx - s, my - s * .8f, mx + s, my + s * .8f, paint);
    c.drawLine(mx - s, my + s * .8f, mx + s, my - s * .8f, paint);
    paint.setStyle(Paint.Style.FILL);
    // Cap and style are reset so later strokes are not rounded.
    paint.setStrokeCap(Paint.Cap.BUTT);
  }

  private void header(Canvas c, float x, float y, float w, float h,
      String title, boolean animated) {
    // A horizontal color ramp, then a vertical light-to-dark layer over it.
    paint.setShader(new LinearGradient(x, 0, x + w, 0,
        new int[] { 0xFF0C3760, 0xFF114B6E, 0xFF1A6A79, 0xFF23807F },
        new float[] { 0f, 0.45f, 0.8f, 1f }, Shader.TileMode.CLAMP));
    c.drawRect(x, y, x + w, y + h, paint);
    paint.setShader(new LinearGradient(0, y, 0, y + h,
        new int[] { 0x22FFFFFF, 0x00FFFFFF, 0x18000000 },
        new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP));
    c.drawRect(x, y, x + w, y + h, paint);
    paint.setShader(null);

    paint.setTypeface(regular);
    paint.setTextSize(19 * scale);
    paint.setColor(0xFFFFFFFF);
    c.drawText(title, x + 22 * scale, y + h / 2 + 7 * scale, paint);

    // an animated glass-pane emblem at the right of the header
    float t = animated ? (SystemClock.uptimeMillis() - startBegin) % 2000
        / 2000f : 0.15f;
    float gw = 30 * scale;
    float cx0 = x + w - 82 * scale;
    float gy0 = y + 8 * scale, gh = h - 16 * scale;
    c.save();
    c.clipRect(x, y, x + w, y + h);
    // Glow strength swings between 0.1 and 1.0; its alpha byte is 110 times that, so at most 110
    // of 255.
    float aLive = animated ? 0.55f + 0.45f * (float) Math.sin(t * Math.PI * 2) : 0.6f;
    paint.setShader(new RadialGradient(cx0 + gw * 0.6f, gy0 + gh * 0.5f,
        46 * scale, new int[] { ((int) (110 * aLive)) << 24 | 0x7FF6FF, 0x0040D0E0 },
        null, Shader.TileMode.CLAMP));
    c.drawCircle(cx0 + gw * 0.6f, gy0 + gh * 0.5f, 46 * scale, paint);
    paint.setShader(null);
    // The back pane grows from 55 % to 100 % of the emblem size and drifts 14 units right over
    // each cycle, staying vertically centered.
    float dx = t * 14 * scale;              // a little parallax on the glass
    pane(c, cx0 - 14 * scale + dx, gy0 + gh * 0.5f * (1 - (0.55f + t * 0.45f)),
        gw * (0.55f + t * 0.45f), gh * (0.55f + t * 0.45f), 0.15f + t * 0.45f, 0f);
    // a glint crosses the front pane
    float sweep = animated ? Math.max(0f, Math.min(1f, (t - 0.3f) / 0.35f)) : 0f;
    // The front pane fades as 0.6 * (1 - t * t): 0.6 at the start of a cycle, 0 at its end.
    pane(c, cx0 + 22 * scale * t, gy0, gw, gh, 0.6f * (1f - t * t), sweep);
    c.restore();
  }

  /** One glass pane of the header emblem, optionally with a glint in its
   *  corner. */
  private void pane(Canvas c, float x, float y, float w, float h,
      float a, float shine) {
    // Nearly invisible panes are skipped.
    if (a <= 0.01f) return;
    int A = (int) (a * 255);
    // The fill alphas are 70 %, 20 % and 30 % of A: with a = 0.6, A = 153 and the first stop gets
    // alpha 107.
    paint.setShader(new LinearGradient(x, y, x + w, y + h,
        new int[] { (A * 7 / 10) << 24 | 0xFFFFFF, (A * 2 / 10) << 24 | 0xE0FFFF,
            (A * 3 / 10) << 24 | 0xC8F4FF },
        new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
    c.drawRect(x, y, x + w, y + h, paint);
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1, scale));
    paint.setColor((A * 8 / 10) << 24 | 0xFFFFFF);
    c.drawRect(x, y, x + w, y + h, paint);
    paint.setStyle(Paint.Style.FILL);
    // The triangle grows and shrinks as sin(pi * shine), reaching 45 % of the pane width at shine
    // 0.5 and vanishing at both ends.
    if (shine > 0f && shine < 1f) {
      // the glint: a triangle over the top right corner
      float k = (float) Math.sin(shine * Math.PI) * 0.45f * w;
      Path tri = new Path();
      tri.moveTo(x + w, y);
      tri.lineTo(x + w - k, y);
      tri.lineTo(x + w, y + k);
      tri.close();
      paint.setColor(A << 24 | 0xFFFFFF);
      c.drawPath(tri, paint);
    }
  }

  private void field(Canvas c, RectF r, String val,
      String placeholder, boolean base) {
    paint.setShader(null);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(base ? 0xFFFFFFFF : 0xFFF4F4F4);
    c.drawRect(r, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1, scale));
    paint.setColor(0xFFABADB3);
    c.drawRect(r, paint);
    // lighter bottom edge
    paint.setColor(0xFFE3E9EF);
    c.drawLine(r.left + scale, r.bottom - scale, r.right - scale,
        r.bottom - scale, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setTypeface(regular);
    paint.setTextSize(11.5f * scale);
    // An empty value shows the grey placeholder instead.
    boolean empty = val.isEmpty();
    paint.setColor(empty ? 0xFF8D8D8D : (base ? 0xFF000000 : 0xFF6D6D6D));
    c.drawText(ellipsizeStart(empty ? placeholder : val,
        r.width() - 10 * scale), r.left + 5 * scale,
        r.top + r.height() * 0.68f, paint);
  }

  /** Keeps the END of long values visible (paths show their interesting
   *  part at the end), ellipsizes from the left. */
  private String ellipsizeStart(String s, float maxW) {
    // If even "..." is wider than maxW, avail is negative, the loop stops at once and only "..."
    // is returned.
    if (paint.measureText(s) <= maxW) return s;
    String pre = "...";
    float avail = maxW - paint.measureText(pre);
    int i = s.length();
    while (i > 0 && paint.measureText(s, i - 1, s.length()) <= avail) i--;
    return pre + s.substring(i);
  }

  private void button(Canvas c, RectF r, String text, int id,
      boolean enabled, boolean blueGO) {
    // Registered before drawing, so disabled buttons are listed too; hit() and move() skip them by
    // the enabled flag.
    ctls.add(new Ctl(id, r, enabled));
    boolean press = enabled && pressed == id;
    // The ring shows only in key mode, on the focused id, and only for controls of the layer that
    // currently owns focus.
    boolean hot = enabled && keyNav && focus == id && modalOwns(id);
    float rr = 3 * scale;
    int[] face;
    int rim;
    // Checked in this order: disabled wins over pressed, pressed over blue default or focus, and
    // the grey face is the fallback.
    if (!enabled) {
      face = new int[] { 0xFFF4F4F4, 0xFFF4F4F4, 0xFFF4F4F4, 0xFFF4F4F4 };
      rim = 0xFFADB2B5;
    } else if (press) {
      face = new int[] { 0xFFE5F4FC, 0xFFC4E5F6, 0xFF98D1EF, 0xFF68B3DB };
      rim = 0xFF2C628B;
    } else if (blueGO || hot) {
      // blue for the default button and for key focus
      face = new int[] { 0xFFEAF6FD, 0xFFD9F0FC, 0xFFBEE6FD, 0xFFA7D9F5 };
      rim = 0xFF3C7FB1;
    } else {
      face = new int[] { 0xFFF2F2F2, 0xFFEBEBEB, 0xFFDDDDDD, 0xFFCFCFCF };
      rim = 0xFF707070;
    }
    paint.setShader(new LinearGradient(0, r.top, 0, r.bottom,
        face,
        new float[] { 0f, 0.49f, 0.5f, 1f }, Shader.TileMode.CLAMP));
    paint.setStyle(Paint.Style.FILL);
    c.drawRoundRect(r, rr, rr, paint);
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1, scale));
    paint.setColor(rim);
    c.drawRoundRect(r, rr, rr, paint);
    RectF inner = new RectF(r);
    inner.inset(Math.max(1, scale), Math.max(1, scale));
    paint.setColor(0xCCFFFFFF);
    c.drawRoundRect(inner, rr, rr, paint);
    // The glow sits 2 units outside the button and the dashed rectangle 3.5 units inside; the dash
    // effect is removed afterwards.
    if (hot) {
      // the focus ring: a soft outer glow and a dashed inner rectangle
      paint.setColor(0x8048A8E8);
      paint.setStrokeWidth(2.5f * scale);
      RectF ring = new RectF(r);
      ring.inset(-2 * scale, -2 * scale);
      c.drawRoundRect(ring, rr + 2 * scale, rr + 2 * scale, paint);
      paint.setStrokeWidth(Math.max(1, scale));
      paint.setColor(0xFF000000);
      paint.setPathEffect(new DashPathEffect(new float[] { scale, scale }, 0));
      RectF dash = new RectF(r);
      dash.inset(3.5f * scale, 3.5f * scale);
      c.drawRect(dash, paint);
      paint.setPathEffect(null);
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setTypeface(regular);
    paint.setTextSize(11.5f * scale);
    paint.setColor(enabled ? 0xFF000000 : 0xFF838383);
    float tw = paint.measureText(text);
    // The 4.2-unit offset puts the text baseline about at the vertical middle.
    c.drawText(text, r.centerX() - tw / 2,
        r.centerY() + 4.2f * scale, paint);
  }

  /** While a dialog is open only its controls show the focus ring; without
   *  a dialog only the main window's controls do. */
  private boolean modalOwns(int id) {
    // Driver rows at 100 and above count as dialog controls.
    return modal == M_NONE ? id < C_YES : id >= C_YES;
  }

  private void driverButton(Canvas c, RectF r, boolean enabled) {
    // Drawn as a blank button so it gets the button look and the C_DRIVER hit rectangle; the three
    // text parts follow, each placed after the measured width of the one before.
    button(c, r, "", C_DRIVER, enabled, false);
    paint.setTypeface(regular);
    paint.setTextSize(11.5f * scale);
    paint.setColor(enabled ? 0xFF000000 : 0xFF838383);
    float tx = r.left + 12 * scale;
    float cy = r.centerY() + 4.2f * scale;
    c.drawText("Graphics driver: ", tx, cy, paint);
    tx += paint.measureText("Graphics driver: ");
    paint.setTypeface(bold);
    c.drawText(driver, tx, cy, paint);
    float dw = paint.measureText(driver) + tx;
    paint.setTypeface(regular);
    paint.setColor(enabled ? 0xFF0066CC : 0xFF838383);
    c.drawText("   (change...)", dw, cy, paint);
  }

  private void progress(Canvas c, RectF r, float f) {
    float rr = 2.5f * scale;
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(new LinearGradient(0, r.top, 0, r.bottom,
        new int[] { 0xFFF3F3F3, 0xFFE6E6E6, 0xFFD6D6D6, 0xFFE2E2E2 },
        new float[] { 0f, 0.45f, 0.55f, 1f }, Shader.TileMode.CLAMP));
    c.drawRoundRect(r, rr, rr, paint);
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1, scale));
    paint.setColor(0xFFB2B2B2);
    c.drawRoundRect(r, rr, rr, paint);
    paint.setStyle(Paint.Style.FILL);
    // With no progress only the empty track is drawn.
    if (f <= 0) return;
    // Windows 7 style: a green bar with pale bands, and while installing
    // a pale light sweeps over the filled part.
    float inner = Math.max(1, scale);
    // The fill width stays inside the 1-unit border and is capped at a full bar.
    float fw = (r.width() - 2 * inner) * Math.min(1f, f);
    RectF fill = new RectF(r.left + inner, r.top + inner,
        r.left + inner + fw, r.bottom - inner);
    c.save();
    // Clipped to the filled part so the sweeping light never shows over the empty track.
    c.clipRect(fill);
    paint.setShader(new LinearGradient(0, fill.top, 0, fill.bottom,
        new int[] { 0xFFC8F7BC, 0xFF6FE35B, 0xFF33C52A, 0xFF22AE1E, 0xFF3BD236 },
        new float[] { 0f, 0.42f, 0.50f, 0.78f, 1f }, Shader.TileMode.CLAMP));
    c.drawRect(fill, paint);
    // a bright edge at the tip
    paint.setShader(new LinearGradient(fill.right - 6 * scale, 0, fill.right, 0,
        0x00107A10, 0xC0107A10, Shader.TileMode.CLAMP));
    c.drawRect(fill.right - 6 * scale, fill.top, fill.right, fill.bottom, paint);
    // the sweeping light, in the filled part
    if (state == INSTALLING) {
      // Every 1900 ms the light crosses during the first 600 ms and is hidden for the rest.
      float so = (SystemClock.uptimeMillis() - startBegin) % 1900;
      if (so < 600) {
        float sw = Math.max(40 * scale, fill.width() * 0.35f);
        // The light travels from fully left of the fill to fully right: with a 500-pixel fill and
        // sw = 175, at 300 ms its center is 250 pixels in, the middle.
        float sx = fill.left - sw + (fill.width() + sw * 2) * (so / 600f);
        c.save();
        c.translate(sx, fill.centerY());
        // Squashing the canvas turns the radial light into an ellipse exactly as tall as the bar.
        c.scale(1f, fill.height() / sw);
        paint.setShader(new RadialGradient(0, 0, sw / 2f,
            new int[] { 0xD0FFFFFF, 0x80E8FFE0, 0x00E8FFE0 },
            new float[] { 0f, 0.45f, 1f }, Shader.TileMode.CLAMP));
        c.drawCircle(0, 0, sw / 2f, paint);
        c.restore();
      }
    }
    c.restore();
    paint.setShader(null);
  }

  // ----- modals -----

  private void drawModal(Canvas c, float w, float h) {
    paint.setShader(null);
    paint.setColor(0x30000000);                      // screen dimmed
    c.drawRect(0, 0, w, h, paint);
    // Clears the main window's controls so taps and keys reach only the dialog.
    ctls.clear();
    if (modal == M_DRIVER) {
      driverBox(c, w, h);
      return;
    }
    float bw = 430 * scale;
    paint.setTypeface(regular);
    paint.setTextSize(11.5f * scale);
    float inner = bw - 94 * scale;
    List<String> lines = new ArrayList<>();
    // The -1 limit keeps empty parts, so "\n\n" yields a blank line; each paragraph is wrapped to
    // at most six lines.
    for (String part : modalText.split("\n", -1)) {
      if (part.isEmpty()) { lines.add(""); continue; }
      lines.addAll(wrap(part, inner, 6));
    }
    // At least 58 units tall, else 16 per line plus 28: four lines give 92 units.
    float blockH = Math.max(58, lines.size() * 16 + 28) * scale;
    float bh = blockH + (TITLE + FRAME + FOOTER + FRAME) * scale;
    float x = (w - bw) / 2;
    float y = (h - bh) / 2;
    boxBase(c, x, y, bw, bh);
    frame(c, x, y, bw, bh, GAME + " Setup", false);
    float bx = x + FRAME * scale;
    float by = y + (TITLE + FRAME) * scale;
    paint.setShader(null);
    paint.setColor(0xFFFFFFFF);
    c.drawRect(bx, by, bx + bw - 2 * FRAME * scale,
        by + blockH, paint);

    // info icon, a question mark for questions
    float icon = 32 * scale;
    float ix = bx + 18 * scale, iy = by + 16 * scale;
    paint.setShader(new RadialGradient(ix + icon * 0.35f, iy + icon * 0.3f,
        icon * 0.8f, 0xFF8FC8FF, 0xFF1F5FB8, Shader.TileMode.CLAMP));
    float cxi = ix + icon / 2, cyi = iy + icon / 2;
    c.drawCircle(cxi, cyi, icon / 2, paint);
    paint.setShader(null);
    paint.setColor(0xFFFFFFFF);
    paint.setTypeface(bold);
    paint.setTextSize(20 * scale);
    // A question mark for the quit question, an "i" for messages.
    String g = modal == M_QUIT ? "?" : "i";
    c.drawText(g, cxi - paint.measureText(g) / 2,
        cyi + 7 * scale, paint);

    paint.setTypeface(regular);
    paint.setTextSize(11.5f * scale);
    float tx = ix + icon + 16 * scale;
    float ty = by + 26 * scale;
    for (int i = 0; i < lines.size(); i++) {
      // the first line of a question is its headline: larger and blue
      paint.setColor(i == 0 && modal == M_QUIT ? 0xFF003399 : 0xFF000000);
      if (i == 0 && modal == M_QUIT) {
        paint.setTypeface(regular);
        paint.setTextSize(13 * scale);
      } else paint.setTextSize(11.5f * scale);
      c.drawText(lines.get(i), tx, ty + i * 16 * scale, paint);
    }
    by += blockH;

    paint.setColor(0xFFF0F0F0);
    c.drawRect(bx, by, bx + bw - 2 * FRAME * scale,
        by + FOOTER * scale, paint);
    paint.setColor(0xFFDFDFDF);
    c.drawRect(bx, by, bx + bw - 2 * FRAME * scale,
        by + Math.max(1, scale), paint);
    float bwid = 80 * scale;
    float bhh = 27 * scale;
    float byy = by + (FOOTER * scale - bhh) / 2f;
    float rx = bx + bw - 2 * FRAME * scale - 16 * scale;
    // The quit dialog has Yes and No with No as the blue default; a message has only OK.
    if (modal == M_QUIT) {
      button(c, new RectF(rx - 2 * bwid - 10 * scale, byy, rx - bwid - 10 * scale, byy + bhh),
          "Yes", C_YES, true, false);
      button(c, new RectF(rx - bwid, byy, rx, byy + bhh), "No", C_NO, true, true);
    } else {
      button(c, new RectF(rx - bwid, byy, rx, byy + bhh),
          "OK", C_OK, true, true);
    }
  }

  /** Opaque base under a dialog frame. */
  private void boxBase(Canvas c, float x, float y, float bw, float bh) {
    // Fills the dialog's rounded shape with a flat frame color before the frame itself is painted
    // on it.
    paint.setShader(null);
    paint.setMaskFilter(null);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFB9D3EC);
    c.drawRoundRect(new RectF(x, y, x + bw, y + bh), FRAME * scale,
        FRAME * scale, paint);
  }

  /** "Which graphics driver should the game use?" - one clickable row per
   *  choice. */
  private void driverBox(Canvas c, float w, float h) {
    float bw = 440 * scale;
    float item = 30 * scale;
    // With two entries the body is 44 + 2 * 30 + 12 = 116 units tall.
    float blockH = 44 * scale + driverChoices.size() * item + 12 * scale;
    float bh = blockH + (TITLE + FRAME + FOOTER + FRAME) * scale;
    float x = (w - bw) / 2;
    float y = (h - bh) / 2;
    boxBase(c, x, y, bw, bh);
    frame(c, x, y, bw, bh, "Graphics driver", false);
    float bx = x + FRAME * scale;
    float by = y + (TITLE + FRAME) * scale;
    paint.setShader(null);
    paint.setColor(0xFFFFFFFF);
    c.drawRect(bx, by, bx + bw - 2 * FRAME * scale,
        by + blockH, paint);

    paint.setTypeface(regular);
    paint.setTextSize(13 * scale);
    paint.setColor(0xFF003399);
    c.drawText("Which graphics driver should the game use?", bx + 16 * scale,
        by + 26 * scale, paint);
    float iy = by + 44 * scale;
    for (int i = 0; i < driverChoices.size(); i++) {
      float left = bx + 12 * scale;
      float right = bx + bw - 2 * FRAME * scale - 12 * scale;
      // Each row is 30 units high minus a 2-unit gap to the next.
      RectF row = new RectF(left, iy + i * item,
          right, iy + (i + 1) * item - 2 * scale);
      int id = C_ITEM + i;
      ctls.add(new Ctl(id, row, true));
      String name = driverChoices.get(i);
      boolean cur = isCurrent(name);
      // highlighted when pressed or key-focused; the current choice tinted
      boolean hov = pressed == id || (keyNav && focus == id);
      if (hov || cur) {
        paint.setShader(new LinearGradient(0, row.top, 0, row.bottom,
            hov ? 0xFFF2F9FE : 0xFFF5F9FC,
            hov ? 0xFFD6EEFC : 0xFFE5EEF6, Shader.TileMode.CLAMP));
        c.drawRoundRect(row, 3 * scale, 3 * scale, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, scale));
        paint.setColor(hov ? 0xFF7DA2CE : 0xFFC4D5E6);
        c.drawRoundRect(row, 3 * scale, 3 * scale, paint);
        paint.setStyle(Paint.Style.FILL);
      }
      // a small triangle marker
      paint.setColor(0xFF2E9A35);
      Path tri = new Path();
      float tx = row.left + 10 * scale;
      float mid = row.centerY();
      tri.moveTo(tx, mid - 5 * scale);
      tri.lineTo(tx + 7 * scale, mid);
      tri.lineTo(tx, mid + 5 * scale);
      tri.close();
      c.drawPath(tri, paint);
      paint.setTypeface(cur ? bold : regular);
      paint.setTextSize(12 * scale);
      paint.setColor(0xFF15428B);
      c.drawText(name + (cur ? "   (chosen)" : ""), row.left + 26 * scale,
          row.centerY() + 4.5f * scale, paint);
    }
    by += blockH;

    paint.setColor(0xFFF0F0F0);
    c.drawRect(bx, by, bx + bw - 2 * FRAME * scale,
        by + FOOTER * scale, paint);
    paint.setColor(0xFFDFDFDF);
    c.drawRect(bx, by, bx + bw - 2 * FRAME * scale,
        by + Math.max(1, scale), paint);
    float byy = by + (FOOTER * scale - 27 * scale) / 2f;
    float rx = bx + bw - 2 * FRAME * scale - 16 * scale;
    button(c, new RectF(rx - 80 * scale, byy, rx, byy + 27 * scale),
        "Cancel", C_CANCEL, true, false);
    // Runs while drawing, so however the list was opened, focus lands on the first row unless it
    // is already on a row or on Cancel.
    if (focus < C_ITEM && focus != C_CANCEL) focus = C_ITEM;
  }

  private boolean isCurrent(String name) {
    // The system entry matches only the exact lowercase label; the file entry counts as current
    // whenever a file driver was picked or one is in use.
    if (name.equals("System driver")) return driver.equals("system driver");
    return driverFromFile() || driverKept;
  }

  /** The aurora backdrop, rendered once per view size. */
  private static Bitmap aurora(int w, int h) {
    // Sizes are raised to at least 1 because a bitmap cannot have zero width or height.
    Bitmap bmp = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h),
        Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setShader(new LinearGradient(0, 0, w * 0.6f, h,
        new int[] { 0xFF0A4458, 0xFF0F6C70, 0xFF16857A, 0xFF0B5862 },
        new float[] { 0f, 0.4f, 0.65f, 1f }, Shader.TileMode.CLAMP));
    c.drawRect(0, 0, w, h, p);
    p.setShader(new RadialGradient(w * 0.15f, h * 1.05f, h * 0.7f,
        0x7060E070, 0x0060E070, Shader.TileMode.CLAMP));
    c.drawRect(0, 0, w, h, p);
    p.setShader(new RadialGradient(w * 0.85f, h * 0.1f, h * 0.6f,
        0x3040B8D8, 0x0040B8D8, Shader.TileMode.CLAMP));
    c.drawRect(0, 0, w, h, p);
    p.setShader(null);
    p.setStyle(Paint.Style.STROKE);
    int[] col = { 0x2CB8FFC8, 0x22FFFFFF, 0x1E9CF0B0, 0x18FFFFFF, 0x2690F0A0 };
    float[] thick = { 0.10f, 0.03f, 0.18f, 0.012f, 0.06f };
    // Five blurred ribbons, each a cubic curve from beyond the left edge to beyond the right;
    // width and blur scale with the view height.
    for (int i = 0; i < 5; i++) {
      Path ribbon = new Path();
      float x0 = -w * 0.05f;
      float y0 = h * (0.72f + i * 0.06f);
      float y1 = h * (0.30f + i * 0.08f);
      ribbon.moveTo(x0, y0);
      ribbon.cubicTo(w * 0.30f, y0 - h * 0.05f, w * 0.55f, y1 + h * 0.35f,
          w * 1.05f, y1);
      p.setColor(col[i]);
      p.setStrokeWidth(thick[i] * h);
      p.setMaskFilter(new BlurMaskFilter(
          Math.max(1, thick[i] * h * 0.6f),
          BlurMaskFilter.Blur.NORMAL));
      c.drawPath(ribbon, p);
    }
    p.setMaskFilter(new BlurMaskFilter(
        Math.max(1, w * 0.004f), BlurMaskFilter.Blur.NORMAL));
    p.setStrokeWidth(Math.max(2, w * 0.004f));
    // Four faint, slightly slanted streaks near the left edge.
    for (int i = 0; i < 4; i++) {
      p.setColor(0x14FFFFFF);
      float sx = w * (0.02f + i * 0.035f);
      c.drawLine(sx, 0, sx + w * 0.02f, h, p);
    }
    return bmp;
  }

  /** Small emblem for the window title. */
  private void icon(Canvas c, float x, float y, float size) {
    paint.setShader(new RadialGradient(x + size * 0.4f, y + size * 0.35f,
        size * 0.7f, 0xFFFFFFFF, 0xFF9DB7CF, Shader.TileMode.CLAMP));
    float r = size / 2;
    c.drawCircle(x + r, y + r, r, paint);
    paint.setShader(null);
    paint.setColor(0xFF5D7894);
    c.drawCircle(x + r, y + r, size * 0.12f, paint);
    paint.setColor(0xFF2EAF32);
    Path p = new Path();
    // A green triangle that reaches past the badge's right and bottom edges.
    p.moveTo(x + size * 0.55f, y + size * 0.55f);
    p.lineTo(x + size * 1.05f, y + size * 0.78f);
    p.lineTo(x + size * 0.55f, y + size * 1.02f);
    p.close();
    c.drawPath(p, paint);
  }

  // ----- text helpers -----

  private List<String> wrap(String text, float maxW, int maxLines) {
    List<String> lines = new ArrayList<>();
    String rest = text == null ? "" : text;
    while (!rest.isEmpty() && lines.size() < maxLines) {
      // breakText gives how many characters fit; if the line is cut, the break moves back to the
      // last space before that point, and a word wider than maxW is split mid-word.
      int n = paint.breakText(rest, true, maxW, null);
      if (n < rest.length()) {
        int sp = rest.lastIndexOf(' ', n);
        if (sp > 0) n = sp;
      }
      // If nothing fits, empty lines are added and rest never shrinks; the maxLines cap is what
      // ends the loop then.
      lines.add(rest.substring(0, n).trim());
      rest = rest.substring(n).trim();
    }
    return lines;
  }

  private String ellipsize(String text, float maxW) {
    if (paint.measureText(text) <= maxW) return text;
    String suffix = "...";
    // Keeps the start of the text and as many characters as fit with "..." after them.
    int n = paint.breakText(text, true, maxW - paint.measureText(suffix), null);
    return text.substring(0, Math.max(0, n)) + suffix;
  }

  private float bodyHeight() {
    // Fixed body height in units; drawMain and onDraw both use it, so the scale and the drawn card
    // agree.
    return 229f;
  }

  /**
   * One clickable area of the last frame: its id, its bounds in view pixels and whether it reacts.
   */
  private static final class Ctl {

    final int id;
    final RectF bounds;
    final boolean enabled;

    Ctl(int id, RectF bounds, boolean enabled) {
      this.id = id;
      this.bounds = bounds;
      this.enabled = enabled;
    }
  }

  /** Shows the elapsed time of the current install step as m:ss. */
  private void tick() {
    if (state == INSTALLING && !startLabel.isEmpty()) {
      // Elapsed seconds of the current step as m:ss: 125 s shows "2:05".
      final int e = (int) ((SystemClock.uptimeMillis() - stepStart) / 1000);
      startInfo = startLabel + " - " + (e / 60) + ":"
          + String.format(Locale.ROOT, "%02d", e % 60);
    }
  }

  private Ctl find(int id) {
    // Ids are unique within a frame, so the first match is the only one.
    for (Ctl c : ctls) if (c.id == id) return c;
    return null;
  }

  /** Moves the focus ring over the enabled controls (the close button is
   *  left out), wrapping around at both ends. The first press only shows
   *  the ring. */
  private void move(int dir, boolean vertical) {
    // The first navigation press only shows the ring.
    if (!keyNav) { keyNav = true; invalidate(); return; }
    List<Ctl> live = new ArrayList<>();
    // The list follows drawing order; in the form state that is Browse, driver, Install, Quit.
    for (Ctl c : ctls)
      if (c.enabled && c.id != C_CLOSE) live.add(c);
    if (live.isEmpty()) return;
    int at = -1;
    for (int i = 0; i < live.size(); i++)
      if (live.get(i).id == focus) at = i;
    // Wraps at both ends: at index 0 with dir -1 among four controls the next index is 3; a focus
    // not among them jumps to the first.
    int next = at < 0 ? 0 : (at + dir + live.size()) % live.size();
    focus = live.get(next).id;
    invalidate();
  }

  @Override public boolean onTouchEvent(MotionEvent e) {
    float mx = e.getX(), my = e.getY();
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // A touch leaves key mode, so the ring disappears until the next key.
        keyNav = false;       // a touch hides the focus ring
        pressed = hit(mx, my);
        invalidate();
        return true;
      case MotionEvent.ACTION_MOVE:
        // Sliding off the pressed control cancels the press for good, even if the finger comes
        // back.
        if (pressed >= 0 && hit(mx, my) != pressed) {
          pressed = -1;
          invalidate();
        }
        return true;
      case MotionEvent.ACTION_UP:
        int id = hit(mx, my);
        int was = pressed;
        pressed = -1;
        // A control acts only if the finger lifts on the same control it went down on; focus
        // follows so later keys continue from there.
        if (id >= 0 && id == was) {
          focus = id;
          activate(id);
        }
        invalidate();
        return true;
      case MotionEvent.ACTION_CANCEL:
        pressed = -1;
        invalidate();
        return true;
    }
    return false;
  }

  /** Hit test - the control laid last wins. */
  private int hit(float x, float y) {
    // Searched from the end, so controls drawn later, and thus on top, win; disabled controls are
    // skipped.
    for (int i = ctls.size() - 1; i >= 0; i--) {
      Ctl c = ctls.get(i);
      if (c.enabled && c.bounds.contains(x, y)) return c.id;
    }
    return -1;
  }
}
