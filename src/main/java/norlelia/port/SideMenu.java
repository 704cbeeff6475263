package norlelia.port;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Slide-out menu overlay drawn in plain Android Views: a dim scrim plus a left-anchored panel
 * showing the top page of a page stack. Driven by touch (tapping rows / the scrim) and by
 * hardware key and motion events passed to onKey()/onMotion().
 */
final class SideMenu extends FrameLayout {
  /** One page of the stack. */
  interface Page {
    String title();
    List<Item> items();
  }

  static class Item {
    final String title;
    Item(String t) { title = t; }
    void run() {}                  // action item
    String value() { return null; } // non-null => value row
    /**
     * The default step ignores dir, so a value item without an override runs on either direction.
     */
    void step(int dir) { run(); }  // value item: dir is +1 or -1
    boolean isValue() { return value() != null; }
  }

  private final float dp;
  private final View scrim;
  private final LinearLayout panel;
  private final TextView header;
  private final ScrollView scroll;
  private final LinearLayout list;          // rows laid out here
  private final List<TextView> rows = new ArrayList<>();
  private final List<Page> stack = new ArrayList<>();
  private List<Item> items = new ArrayList<>();
  private int sel = 0;

  private boolean open = false;
  private static final int kAnimMs = 180;
  private Runnable onClosed;                // fires when close() starts the close animation
  private long lastAxisMove = 0;

  SideMenu(Context cx) {
    super(cx);
    dp = cx.getResources().getDisplayMetrics().density;
    setVisibility(INVISIBLE);               // a closed menu is hidden, not detached

    // Full-screen dim scrim; tap outside the panel closes the menu.
    scrim = new View(cx);
    scrim.setBackgroundColor(0x99000000);
    scrim.setAlpha(0f);
    // Every touch on the scrim is consumed. Only ACTION_UP closes the menu.
    scrim.setOnTouchListener((v, ev) -> {
      if (ev.getActionMasked() == MotionEvent.ACTION_UP) close();
      return true;
    });
    addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    // The slide-out panel, anchored left. Its real pixel width is set in onSizeChanged();
    // WRAP_CONTENT is only a placeholder until then.
    panel = new LinearLayout(cx);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setBackgroundColor(0xf2181c24);
    panel.setPadding(0, (int) (12 * dp), 0, (int) (12 * dp));
    panel.setClickable(true);               // don't let touches on the panel fall to the scrim

    header = new TextView(cx);
    header.setTextColor(0xffe8b04a);
    header.setTextSize(18);
    header.setTypeface(Typeface.DEFAULT_BOLD);
    header.setPadding((int) (20 * dp), (int) (8 * dp), (int) (20 * dp), (int) (12 * dp));
    panel.addView(header);

    scroll = new ScrollView(cx);
    list = new LinearLayout(cx);
    list.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(list);
    panel.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

    addView(panel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
        Gravity.START));
  }

  /** Pin the panel's width in pixels: 34% of the view's width, floored at 300dp and capped
   *  at 85% of the width. */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Width example: w=1000px at dp=2 gives max(600, 340)=600, then min(850, 600)=600. At w=600
    // the 300dp floor of 600 exceeds the 85% cap, so the panel gets 510.
    int target = (int) Math.min(w * 0.85f, Math.max(dp * 300f, w * 0.34f));
    ViewGroup.LayoutParams lp = panel.getLayoutParams();
    if (lp.width != target) { lp.width = target; panel.setLayoutParams(lp); }
    // Only park it off-screen while closed.
    if (!open) panel.setTranslationX(-target);
  }

  boolean isOpen() { return open; }
  void setOnClosed(Runnable r) { onClosed = r; }

  // ---- page stack --------------------------------------------------------------------
  void open(Page root) {
    stack.clear(); stack.add(root);
    show(0);
    // show() has already run, so reopening an open menu swaps in the new root without restarting
    // the slide-in.
    if (open) return;
    open = true;
    setVisibility(VISIBLE);
    bringToFront();                          // sit above sibling views regardless of add order
    // Start fully off-screen: use the laid-out width, falling back to the 300dp floor.
    float fromX = panel.getWidth() > 0 ? panel.getWidth() : 300f * dp;
    panel.setTranslationX(-fromX);
    panel.animate().translationX(0f).setDuration(kAnimMs)
        .setInterpolator(new DecelerateInterpolator()).start();
    scrim.animate().alpha(1f).setDuration(kAnimMs).start();
  }

  void close() {
    if (!open) return;
    open = false;
    // Slide out, then hide the view (INVISIBLE) once the animation ends, unless reopened.
    panel.animate().translationX(-panel.getWidth()).setDuration(kAnimMs)
        .setInterpolator(new DecelerateInterpolator())
        .withEndAction(() -> { if (!open) setVisibility(INVISIBLE); })
        .start();
    scrim.animate().alpha(0f).setDuration(kAnimMs).start();
    Runnable done = onClosed;
    if (done != null) done.run();
  }

  void push(Page p) { stack.add(p); show(0); }
  void back() {
    // On the root page, Back closes the menu instead of popping.
    if (stack.size() > 1) { stack.remove(stack.size() - 1); show(0); }
    else close();
  }

  /** Re-paint the current page (after a value changed elsewhere), keeping the selection. */
  void refresh() {
    // If the page now has fewer items, show() clamps the old selection.
    show(sel);
  }

  private void show(int idx) {
    Page top = stack.get(stack.size() - 1);
    header.setText(top.title());
    items = top.items();
    if (stack.size() > 1) {
      // The page's list is copied before Back is appended, so the list the page returned is never
      // modified.
      items = new ArrayList<>(items);
      items.add(new Item("‹  Back") { @Override void run() { back(); } });
    }
    list.removeAllViews();
    rows.clear();
    for (int i = 0; i < items.size(); i++) {
      final int row = i;
      TextView tv = new TextView(getContext());
      tv.setTextSize(16);
      tv.setTextColor(0xffffffff);
      tv.setPadding((int) (20 * dp), (int) (10 * dp), (int) (20 * dp), (int) (10 * dp));
      tv.setOnClickListener(v -> { sel = row; activate(+1); });
      list.addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      rows.add(tv);
    }
    // The selection is clamped into range. On an empty page this still yields 0, which is why
    // cur() and activate() bounds-check sel.
    sel = Math.max(0, Math.min(idx, items.size() - 1));
    // When the selection lands on the first row, scroll the page back to the top.
    if (sel == 0) scroll.post(() -> scroll.scrollTo(0, 0));
    paint();
  }

  private void paint() {
    for (int i = 0; i < rows.size(); i++) {
      Item it = items.get(i);
      String v = it.value();
      rows.get(i).setText(v == null ? it.title : it.title + ":  ‹ " + v + " ›");
      rows.get(i).setBackgroundColor(i == sel ? 0x40e8b04a : 0x00000000);
    }
    // Keep the selected row scrolled into view.
    if (sel >= 0 && sel < rows.size()) {
      View v = rows.get(sel);
      scroll.post(() -> scroll.requestChildRectangleOnScreen(
          v, new Rect(0, 0, v.getWidth(), v.getHeight()), false));
    }
  }

  private void activate(int dir) {
    if (sel < 0 || sel >= items.size()) return;
    Item it = items.get(sel);
    // Only value items receive dir. Action items ignore it, so confirm (+1) and a tap both just
    // run them.
    if (it.isValue()) it.step(dir); else it.run();
    // repaint only if the menu is still open
    if (open && sel < rows.size()) paint();
  }

  private void move(int d) {
    if (items.isEmpty()) return;
    // Adding items.size() keeps the result non-negative when moving up from row 0. With 5 items,
    // (0 - 1 + 5) % 5 = 4 wraps to the last row.
    sel = (sel + d + items.size()) % items.size();
    paint();
  }

  // ---- hardware input (gamepad / keyboard) ----------------------------------------------
  boolean onKey(KeyEvent e) {
    // Up events are consumed as well, so no key reaches other views while the menu handles input.
    if (e.getAction() != KeyEvent.ACTION_DOWN) return true; // swallow non-down events
    switch (e.getKeyCode()) {
      case KeyEvent.KEYCODE_DPAD_UP:    move(-1); return true;
      case KeyEvent.KEYCODE_DPAD_DOWN:  move(+1); return true;
      // Left and right only step value rows, so they never fire an action item.
      case KeyEvent.KEYCODE_DPAD_LEFT:  if (cur() != null && cur().isValue()) activate(-1); return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT: if (cur() != null && cur().isValue()) activate(+1); return true;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_BUTTON_A:   activate(+1); return true;   // A = confirm
      case KeyEvent.KEYCODE_BUTTON_B:
      case KeyEvent.KEYCODE_ESCAPE:
      case KeyEvent.KEYCODE_BACK:       back(); return true;          // B / Esc = back
      case KeyEvent.KEYCODE_BUTTON_START:
      case KeyEvent.KEYCODE_BUTTON_SELECT: close(); return true;     // Start / Select = close
      default: return true; // swallow stray keys while modal
    }
  }

  private Item cur() {
    return (sel >= 0 && sel < items.size()) ? items.get(sel) : null;
  }

  /** Translate hat / stick axes into menu navigation, with a simple repeat throttle.
   *  Motion events are always consumed. */
  boolean onMotion(MotionEvent e) {
    float ax = e.getAxisValue(MotionEvent.AXIS_HAT_X), ay = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
    // The hat is checked first with a 0.5 deadzone; the stick is used only when the hat reads
    // neutral.
    if (Math.abs(ax) < 0.5f && Math.abs(ay) < 0.5f) {  // fall back to stick if hat is neutral
      ax = e.getAxisValue(MotionEvent.AXIS_X); ay = e.getAxisValue(MotionEvent.AXIS_Y);
    }
    long now = e.getEventTime();
    // Below 0.6 on both axes the throttle resets, so the next push moves at once instead of
    // waiting out the 220ms.
    if (Math.abs(ax) < 0.6f && Math.abs(ay) < 0.6f) { lastAxisMove = 0; return true; }
    // While held, moves repeat at most every 220ms. Events at 1000 and 1100 give one move; one at
    // 1220 gives a second.
    if (now - lastAxisMove < 220) return true;       // simple auto-repeat throttle
    lastAxisMove = now;
    // Vertical wins ties on a diagonal. Positive Y moves down the list.
    if (Math.abs(ay) >= Math.abs(ax)) move(ay > 0 ? +1 : -1);
    else if (cur() != null && cur().isValue()) activate(ax > 0 ? +1 : -1);
    return true;
  }
}
