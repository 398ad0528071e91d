/*
 * Runs MazeApplet through AppletUser and checks the first drawing, learning from Start to Stop,
 * the meta-learned rates shown on the sliders, the reset buttons, speed, emergency walls, maze
 * type, applet parameters and locale-dependent labels. MazeApplet.env, rl and speed are static and
 * are read directly, so some checks happen on the event thread inside waitUntil, where the applet
 * cannot change them between the check and a Stop. open puts the applet class name in front of the
 * parameters, and @AfterEach closes the window and joins the applet's thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import environment.Maze;
import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Locale;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The maze applet through the example host, as the README starts it. */
class MazeAppletTest {
  AppletUser user;
  MazeApplet applet;

  void open(String... params) throws Exception {
    // AppletRunner takes the class name as its first argument and name=value parameters after it.
    String[] args = new String[params.length + 1];
    args[0] = "MazeApplet";
    System.arraycopy(params, 0, args, 1, params.length);
    user = new AppletUser(args);
    applet = (MazeApplet) user.applet();
  }

  @AfterEach
  void close() throws Exception {
    if (user != null) user.close();
  }

  @Test
  void screenOpensWithMazeZeroAndStartRunsLearningUntilStop() throws Exception {
    open();
    assertTrue(user.host.isShowing());
    assertEquals(5, MazeApplet.env.getMazeRow());
    assertEquals(5, MazeApplet.env.getMazeColumn());
    // the walls and cell names are drawn in dark grey
    AppletUser.waitUntil("maze drawn", () -> {
      try { return user.pixels(new Color(51, 51, 51)) > 1000; } catch (Exception e) { return false; }
    });
    assertEquals("Count : 0", AppletUser.text(applet.countLabel));

    user.press("Start");
    user.runSteps(30);
    AppletUser.waitUntil("the agent moves", () -> !applet.stateLabel.getText().equals("State : 0"));
    assertFalse(AppletUser.text(applet.actLabel).endsWith("??"));

    // at each update step the sliders follow the learner's meta-learned rates
    AppletUser.slide(applet.nScrollbar, 10);
    int from = AppletUser.onEdt(() -> applet.countMeter);
    AppletUser.waitUntil("an update step", () -> {
      // Stop is pressed on the event thread at the very step where the learner updates its rates,
      // so the labels and slider still show those rates. At least 50 steps must pass first.
      if (applet.countMeter < from + 50 || !MazeApplet.rl.isParamUpdateStep()) return false;
      user.press("Stop");
      return true;
    });
    user.assertHalted();
    double alpha = MazeApplet.rl.getLearningRate();
    // If the learning rate still equals its 0.1 start value, no meta-learning took place.
    assertNotEquals(0.1, alpha);
    // The label uses the default locale's DecimalFormat with three decimals, so 0.1234 shows as
    // "0.123". The slider takes alpha * 100 truncated, which gives 12.
    assertEquals("α :" + new DecimalFormat("###0.000").format(alpha), AppletUser.text(applet.alphaLabel));
    assertEquals((int) (alpha * 100), AppletUser.onEdt(applet.alphaScrollbar::getValue));

    // Stop and a quick Start leave one loop: the old one ends after its sleep
    user.press("Start");
    // Stop followed at once by Start creates a new thread; the old one must finish within 3
    // seconds instead of running next to it.
    Thread old = (Thread) user.field("main");
    user.press("Stop");
    user.press("Start");
    old.join(3000);
    assertFalse(old.isAlive());
    user.press("Stop");
  }

  @Test
  void learningCountAndRewardReset() throws Exception {
    open();
    AppletUser.choose(applet.speedChoice, "1ms");
    user.press("Start");
    // At a speed of 1ms, a positive total reward means the agent has reached the goal at least
    // once.
    AppletUser.waitUntil("a goal", () -> applet.sumReward > 0);

    user.press("Learning Reset");
    user.assertHalted();
    // The learner and the maze are both back at state 0, and the label follows once the applet
    // repaints it.
    assertEquals(0, (int) MazeApplet.rl.getCurrState());
    assertEquals(0, (int) MazeApplet.env.getObservation(0));
    AppletUser.waitUntil("state shown", () -> applet.stateLabel.getText().equals("State : 0"));

    user.press("Count Reset");
    assertEquals("Count : 0", AppletUser.text(applet.countLabel));
    user.press("Reward Reset");
    assertEquals("Total Reward : 0.0", AppletUser.text(applet.sumRewLabel));

    user.press("Start");
    user.runSteps(20);
    user.press("Stop");
  }

  @Test
  void speedEmergencyWallAndMazeType() throws Exception {
    open();
    AppletUser.choose(applet.speedChoice, "1ms");
    assertEquals(1, MazeApplet.speed);

    // the wall '0' of maze 0 lies below state 14
    assertEquals(1, MazeApplet.env.canThrough(14, Maze.DOWN));
    AppletUser.choose(applet.emergeChoice, "0");
    assertEquals(0, MazeApplet.env.canThrough(14, Maze.DOWN));
    AppletUser.choose(applet.emergeChoice, "None");
    assertEquals(1, MazeApplet.env.canThrough(14, Maze.DOWN));

    // a larger maze, then a smaller one after the agent has been past the smaller one's states;
    // the new maze starts with no emergency wall, and a Learning Reset keeps it so
    AppletUser.choose(applet.emergeChoice, "0");
    AppletUser.choose(applet.mazeChoice, "2");
    assertEquals(6, MazeApplet.env.getMazeRow());
    user.press("Learning Reset");
    assertEquals(1, MazeApplet.env.canThrough(23, Maze.DOWN));
    user.press("Start");
    // Stopping on the event thread leaves the learner in a state above 15 when the maze changes.
    // The new maze must still run 100 steps from there.
    AppletUser.waitUntil("the agent past state 15", () -> {
      if (MazeApplet.rl.getCurrState() <= 15) return false;
      user.press("Stop");
      return true;
    });
    AppletUser.choose(applet.mazeChoice, "1");
    assertEquals(8, MazeApplet.env.getMazeRow());
    user.press("Start");
    user.runSteps(100);
    AppletUser.waitUntil("the agent moves", () -> MazeApplet.rl.getCurrState() > 0);

    // no change while running
    AppletUser.choose(applet.mazeChoice, "3");
    // While the loop runs, a maze change is refused: the comment label says so and the maze keeps
    // its 8 rows.
    assertEquals("Please stop simulation before change maze type.", AppletUser.text(applet.commentLabel));
    assertEquals(8, MazeApplet.env.getMazeRow());
    user.runSteps(20);
    user.press("Stop");
  }

  @Test
  void slidersAndAppletParametersSetTheLearner() throws Exception {
    open("gLearningRate=0.2", "gGibbsBeta=5", "gDiscountRate=0.8");
    assertEquals(0.2, MazeApplet.rl.getLearningRate(), 1e-12);
    assertEquals(5.0, MazeApplet.rl.getGibbsBeta(), 1e-12);
    assertEquals(0.8, MazeApplet.rl.getDiscountRate(), 1e-12);
    // The slider starts at 20 because the gLearningRate parameter of 0.2 is shown as value * 100.
    assertEquals(20, AppletUser.onEdt(applet.alphaScrollbar::getValue));

    AppletUser.slide(applet.alphaScrollbar, 35);
    assertEquals(0.35, MazeApplet.rl.getLearningRate(), 1e-12);
    assertEquals("α :0.350", AppletUser.text(applet.alphaLabel));
    AppletUser.slide(applet.betaScrollbar, 25);
    assertEquals(2.5, MazeApplet.rl.getGibbsBeta(), 1e-12);
    AppletUser.slide(applet.gammaScrollbar, 60);
    assertEquals(0.6, MazeApplet.rl.getDiscountRate(), 1e-12);
    // The step-width slider sets the width directly: 200 becomes 200.
    AppletUser.slide(applet.nScrollbar, 200);
    assertEquals(200, MazeApplet.rl.getUpdateStepWidth());
    assertNull(applet.alphaPScrollbar, "a Q-learner has no actor rate");
  }

  @Test
  void parameterLabelsWhereTheDecimalSeparatorIsAComma() throws Exception {
    Locale locale = Locale.getDefault();
    // The default locale is global, so it is put back in finally whether or not the asserts pass.
    // DecimalFormat then writes a comma, and 0.2 shows as "0,200".
    Locale.setDefault(Locale.GERMANY);
    try {
      open("gLearningRate=0.2");
      assertEquals("α :0,200", AppletUser.text(applet.alphaLabel));
      AppletUser.slide(applet.alphaScrollbar, 35);
      assertEquals("α :0,350", AppletUser.text(applet.alphaLabel));
    } finally {
      Locale.setDefault(locale);
    }
  }
}
