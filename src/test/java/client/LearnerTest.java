package client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import environment.Maze;
import java.util.function.DoubleConsumer;
import org.junit.jupiter.api.Test;

/** Job 7: every learner, joined to a fixed maze as MazeApplet.content() joins it, learns. */
class LearnerTest {

  static final int BLOCK = 2000;

  static Maze fixedMaze() {
    Maze env = new Maze();
    env.setDataType(1);
    env.readMaze(env.getFixedMaze(0));
    return env;
  }

  /** Runs the applet's step loop and returns the reward of the first and of the last block. */
  static double[] learn(Maze env, ClientBase rl, DoubleConsumer rewDevide, int blocks) {
    double[] sums = new double[blocks];
    for (int i = 0; i < blocks * BLOCK; i++) {
      rl.setAction(rl.selectAction());
      rl.setReward(env.executeAction(rl.getAction()));
      rl.setState(env.getObservation());
      rl.evaluateCurrentState();
      rl.reinforce(rl.getReward());
      rewDevide.accept(rl.getReward());
      sums[i / BLOCK] += rl.getReward();
    }
    return new double[] {sums[0], sums[blocks - 1]};
  }

  static void assertLearns(ClientBase rl, DoubleConsumer rewDevide, Maze env) {
    double[] r = learn(env, rl, rewDevide, 10);
    assertTrue(r[1] > r[0] * 1.5, rl.getClass().getSimpleName() + " first " + r[0] + " last " + r[1]);
  }

  @Test
  void qLearnersLearnTheFixedMaze() {
    Maze env = fixedMaze();
    int[] s = env.getObservationAttribute(), a = env.getActionAttribute();
    QLearning[] learners = {
      new QLearning(s, a), new MizunoQLearning(s, a), new SchweighoferQLearning(s, a)};
    for (QLearning rl : learners) {
      env = fixedMaze();
      rl.readSaveParam();
      assertLearns(rl, rl::rewDevide, env);
    }
  }

  @Test
  void actorCriticsLearnTheFixedMaze() {
    Maze env = fixedMaze();
    int[] s = env.getObservationAttribute(), a = env.getActionAttribute();
    ActorCritic[] learners = {
      new ActorCritic(s, a), new MizunoAC(s, a), new SchweighoferAC(s, a)};
    for (ActorCritic rl : learners) {
      env = fixedMaze();
      rl.readSaveParam();
      assertLearns(rl, rl::rewDevide, env);
    }
  }
}
