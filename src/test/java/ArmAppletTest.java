/*
 * Runs ArmApplet through AppletUser and checks the first drawing, learning from Start to Stop, the
 * sliders and speed choice, applet parameters and the reset buttons. ArmApplet.env, rl and speed
 * are static fields and are read directly. The learner's rates are checked against slider values,
 * and the loop's progress against the count and state labels. @AfterEach closes each window and
 * waits for the applet's thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The arm applet through the example host, as the README starts it. */
class ArmAppletTest {
  AppletUser user;
  ArmApplet applet;

  @AfterEach
  void close() throws Exception {
    if (user != null) user.close();
  }

  @Test
  void screenOpensWithTheArmAndStartRunsLearningUntilStop() throws Exception {
    user = new AppletUser("ArmApplet");
    applet = (ArmApplet) user.applet();
    assertTrue(user.host.isShowing());
    // the floor, and the arm's joints
    AppletUser.waitUntil("arm drawn", () -> {
      try { return user.pixels(new Color(102, 102, 102)) > 1000 && user.pixels(new Color(153, 153, 153)) > 1000; }
      catch (Exception e) { return false; }
    });
    // The point is copied before Start, so the comparison does not depend on whether
    // getForeArmPoint hands back a live object.
    Point hand = new Point(ArmApplet.env.getForeArmPoint(1));

    user.press("Start");
    // The arm must have left its start and the state label must show a non-zero state, which can
    // take more than the first steps.
    user.runSteps(30);
    AppletUser.waitUntil("the arm moves", () -> !ArmApplet.env.getForeArmPoint(1).equals(hand)
        && !applet.stateLabel.getText().equals("State : 0, 0"));
    user.press("Stop");
    user.assertHalted();
  }

  @Test
  void buttonsSpeedSlidersAndParameters() throws Exception {
    // AppletRunner parses each name=value argument into the parameters that getParameter returns.
    user = new AppletUser("ArmApplet", "gLearningRate=0.2", "gDiscountRate=0.8");
    applet = (ArmApplet) user.applet();
    assertEquals(0.2, ArmApplet.rl.getLearningRate(), 1e-12);
    assertEquals(0.8, ArmApplet.rl.getDiscountRate(), 1e-12);
    // A learning-rate slider value of 35 gives 0.35, that is value / 100, while a beta value of 25
    // gives 2.5, that is value / 10.
    AppletUser.slide(applet.alphaScrollbar, 35);
    assertEquals(0.35, ArmApplet.rl.getLearningRate(), 1e-12);
    assertEquals("α :0.35", AppletUser.text(applet.alphaLabel));
    AppletUser.slide(applet.betaScrollbar, 25);
    assertEquals(2.5, ArmApplet.rl.getGibbsBeta(), 1e-12);
    AppletUser.choose(applet.speedChoice, "1ms");
    assertEquals(1, ArmApplet.speed);

    user.press("Start");
    user.runSteps(50);
    // Learning Reset stops the loop as well, hence the halt check before the state is read.
    user.press("Learning Reset");
    user.assertHalted();
    assertEquals(0, (int) ArmApplet.rl.getCurrState());
    user.press("Count Reset");
    assertEquals("Count : 0", AppletUser.text(applet.countLabel));
    user.press("Reward Reset");
    assertEquals("Total Reward : 0.0", AppletUser.text(applet.sumRewLabel));
  }
}
