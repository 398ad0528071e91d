package client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import environment.Maze;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;

/** Every learner, joined to a fixed maze as MazeApplet.content() joins it, learns. */
class LearnerTest {

  static final int BLOCK = 2000;

  static Maze fixedMaze() {
    Maze env = new Maze();
    env.setDataType(1);
    env.readMaze(env.getFixedMaze(0));
    return env;
  }

  /** As the applets do, the tables start from readSaveParam()'s small random values. */
  static ClientBase ready(ClientBase rl) {
    if (rl instanceof QLearning) ((QLearning) rl).readSaveParam();
    else ((ActorCritic) rl).readSaveParam();
    return rl;
  }

  static void rewDevide(ClientBase rl, double reward) {
    if (rl instanceof QLearning) ((QLearning) rl).rewDevide(reward);
    else ((ActorCritic) rl).rewDevide(reward);
  }

  /** Runs the applet's step loop; returns the reward of the first block and the best later one. */
  static double[] learn(Maze env, ClientBase rl, int blocks) {
    double[] sums = new double[blocks];
    for (int i = 0; i < blocks * BLOCK; i++) {
      rl.setAction(rl.selectAction());
      rl.setReward(env.executeAction(rl.getAction()));
      rl.setState(env.getObservation());
      rl.evaluateCurrentState();
      rl.reinforce(rl.getReward());
      rewDevide(rl, rl.getReward());
      sums[i / BLOCK] += rl.getReward();
    }
    double best = 0;
    for (int b = 1; b < blocks; b++) best = Math.max(best, sums[b]);
    return new double[] {sums[0], best};
  }

  /**
   * A run can get stuck (a Schweighofer actor-critic does in about one run of two hundred, when its
   * preferences leave only a blocked move), so the learner must learn in one of three runs.
   */
  static void assertLearns(Supplier<ClientBase> kind) {
    String runs = "";
    for (int run = 0; run < 3; run++) {
      ClientBase rl = ready(kind.get());
      double[] r = learn(fixedMaze(), rl, 10);
      if (r[1] > r[0] * 1.5) return;
      runs += rl.getClass().getSimpleName() + " first " + r[0] + " best later " + r[1] + "; ";
    }
    fail(runs);
  }

  static int[] s = {24}, a = {4};

  @Test
  void qLearnersLearnTheFixedMaze() {
    assertLearns(() -> new QLearning(s, a));
    assertLearns(() -> new MizunoQLearning(s, a));
    assertLearns(() -> new SchweighoferQLearning(s, a));
  }

  @Test
  void actorCriticsLearnTheFixedMaze() {
    assertLearns(() -> new ActorCritic(s, a));
    assertLearns(() -> new MizunoAC(s, a));
    assertLearns(() -> new SchweighoferAC(s, a));
  }

  /** Asked for dimension by dimension, a learner hands out the parts of one action: the one it reinforces. */
  @Test
  void anActionAskedForByDimensionIsOneDraw() {
    int[] two = {3, 3};
    for (ClientBase rl : new ClientBase[] {new QLearning(two, two), new MizunoQLearning(two, two),
        new SchweighoferQLearning(two, two), new ActorCritic(two, two), new MizunoAC(two, two), new SchweighoferAC(two, two)})
      for (int i = 0; i < 50; i++) {
        double[] got = {rl.selectAction(0), rl.selectAction(1)};
        assertArrayEquals(new double[] {rl.calcAction[0], rl.calcAction[1]}, got, rl.getClass().getSimpleName());
      }
  }

  @Test
  void schweighoferActorRateMovesByItsOwnPerturbation() {
    SchweighoferAC rl = new SchweighoferAC(s, a);
    rl.rewMT = 1;
    rl.sigma_aP = 0.5;
    double base = rl.alphaP_b0;
    rl.metaLearning();
    assertEquals(base + rl.mu_d * 0.5, rl.alphaP_b0, 1e-12);
    assertEquals(rl.alphaP_b0 + rl.sigma_aP, rl.alphaP_b, 1e-12);
  }
}
