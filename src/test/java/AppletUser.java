/*
 * Opens an applet through AppletRunner.main and then works it as a user would, by dispatching
 * action, item and adjustment events to its components instead of calling its handlers. Every read
 * or write of AWT state goes through onEdt, which runs the work on the event dispatch thread and
 * waits for it, so the checks see what the applet's own listeners left behind. The applet's fields
 * countMeter, countLabel and main are read by name through reflection, so those names must stay
 * declared in the applet class. waitUntil and pixels serve checks that only hold once the applet's
 * own thread has moved on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Starts an applet through the example host and works it as a user does, by the components' own events. */
class AppletUser {
  final AppletRunner host;

  AppletUser(String... args) throws Exception {
    // main does not return the host it built, so it is looked up among the frames. If several
    // AppletRunner frames are showing, the last one in getFrames order is kept; if none is
    // showing, host stays null.
    AppletRunner.main(args);
    AppletRunner shown = null;
    for (Frame f : Frame.getFrames())
      if (f instanceof AppletRunner && f.isShowing()) shown = (AppletRunner) f;
    host = shown;
  }

  Applet applet() {
    return host.applet;
  }

  static <T> T onEdt(Supplier<T> s) {
    // invokeAndWait throws when it is called from the event thread itself, so work already on that
    // thread runs directly.
    if (EventQueue.isDispatchThread()) return s.get();
    AtomicReference<T> result = new AtomicReference<>();
    try {
      EventQueue.invokeAndWait(() -> result.set(s.get()));
    } catch (Exception e) {
      // Interruption or an exception inside the supplier becomes an AssertionError, so the calling
      // test fails at once.
      throw new AssertionError(e);
    }
    return result.get();
  }

  static void send(Component c, AWTEvent e) {
    // dispatchEvent hands the event synchronously to the component's own listeners, as a real
    // click or drag would.
    onEdt(() -> { c.dispatchEvent(e); return null; });
  }

  Button button(String label) {
    for (Component c : applet().getComponents())
      if (c instanceof Button && ((Button) c).getLabel().equals(label)) return (Button) c;
    // fail always throws, so nothing is returned here; its generic return type lets the call stand
    // in for a Button.
    return fail("no button " + label);
  }

  void press(String label) {
    Button b = button(label);
    send(b, new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
  }

  static void choose(Choice c, String item) {
    onEdt(() -> {
      // select() alone does not notify item listeners, so the ItemEvent is dispatched after it,
      // once the Choice already shows the item.
      c.select(item);
      c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
      return null;
    });
  }

  static void slide(Scrollbar s, int value) {
    onEdt(() -> {
      // setValue moves the thumb without notifying adjustment listeners, so a TRACK event with the
      // same value follows.
      s.setValue(value);
      s.dispatchEvent(new AdjustmentEvent(s, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
      return null;
    });
  }

  static String text(Label l) {
    return onEdt(l::getText);
  }

  /** The applet's own field of that name. */
  Object field(String name) {
    return onEdt(() -> {
      try {
        // getDeclaredField sees only fields declared by the applet's own class, not inherited
        // ones. Without setAccessible, the field must be reachable from this class's package.
        return applet().getClass().getDeclaredField(name).get(applet());
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
    });
  }

  void runSteps(int steps) throws InterruptedException {
    // The count is measured from its value at this call. If the applet is not running, this waits
    // the full 60 seconds and fails.
    int from = (Integer) field("countMeter");
    waitUntil(steps + " steps", () -> (Integer) field("countMeter") >= from + steps);
  }

  void assertHalted() throws InterruptedException {
    Label count = (Label) field("countLabel");
    String halted = text(count);
    // A step loop still running would change the count label within these 300 ms.
    Thread.sleep(300);
    assertEquals(halted, text(count));
  }

  /** Checks the condition on the event thread until it holds, for at most 60 seconds. */
  static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(2))
      if (onEdt(condition::getAsBoolean)) return;
    fail("timed out waiting for " + what);
  }

  /** Pixels of about this colour on screen in the applet's 250 x 250 monitor area. */
  int pixels(Color color) throws Exception {
    Point at = onEdt(applet()::getLocationOnScreen);
    // The capture starts 20 pixels right of the applet's left edge, at its top. A pixel counts
    // when its three channel differences add up to less than 24: for example, (60, 51, 51) against
    // (51, 51, 51) differs by 9 and counts.
    BufferedImage shot = new Robot().createScreenCapture(new Rectangle(at.x + 20, at.y, 250, 250));
    int n = 0;
    for (int x = 0; x < shot.getWidth(); x++)
      for (int y = 0; y < shot.getHeight(); y++) {
        Color c = new Color(shot.getRGB(x, y));
        if (Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen())
            + Math.abs(c.getBlue() - color.getBlue()) < 24) n++;
      }
    return n;
  }

  /** Closes the window as a user does, and waits for the applet's thread to end. */
  void close() throws InterruptedException {
    // The thread is read before closing, because windowClosing calls stop and destroy. It is null
    // when the applet was never started.
    Thread appletThread = (Thread) field("main");
    send(host, new WindowEvent(host, WindowEvent.WINDOW_CLOSING));
    if (appletThread != null) appletThread.join(5000);
  }
}
