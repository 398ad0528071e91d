/*
 * Checks that every learner kind writes its parameters to a file and reads them back unchanged,
 * and that learners take their rates from a properties file. writeSaveParam(String) and
 * readSaveParam(String, int[][]) are looked up by reflection on each learner's runtime class, so
 * each kind needs those public methods. roundTrip trains one learner with LearnerTest.learn, saves
 * it, loads that file into a fresh learner and saves again. It then compares the two files line by
 * line and checks that extra state lines come back through the states array.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Learners built from a properties file; saved and reloaded learners. */
class SaveParamTest {
  @TempDir Path dir;

  static void save(ClientBase learner, Path file) throws Exception {
    // getMethod finds only public methods, including inherited ones, and takes the exact parameter
    // types.
    learner.getClass().getMethod("writeSaveParam", String.class).invoke(learner, file.toString());
  }

  static void load(ClientBase learner, Path file, int[][] states) throws Exception {
    learner.getClass().getMethod("readSaveParam", String.class, int[][].class).invoke(learner, file.toString(), states);
  }

  /** Learns, saves, reloads into a new learner of the same kind and saves that: both files match. */
  ClientBase[] roundTrip(Supplier<ClientBase> kind) throws Exception {
    ClientBase learned = kind.get(), reloaded = kind.get(), withStates = kind.get();
    // Two blocks of LearnerTest.BLOCK, that is 4000 steps, on the fixed maze give every table and
    // rate learned values.
    LearnerTest.learn(LearnerTest.fixedMaze(), learned, 2);
    String name = learned.getClass().getSimpleName();
    Path first = dir.resolve(name + ".1"), second = dir.resolve(name + ".2");
    save(learned, first);
    // The two rows of one int each receive the previous and current state when the file names
    // them. This file has none.
    load(reloaded, first, new int[2][1]);
    save(reloaded, second);
    // Any value that is written but not read back, or read into a different field, makes the
    // second file differ from the first.
    assertEquals(Files.readAllLines(first), Files.readAllLines(second), name);

    // readSaveParam also takes prevState and currState lines, and hands them back in states
    Path states = Files.writeString(dir.resolve(name + ".3"), "prevState 3\ncurrState 7\n" + Files.readString(first));
    int[][] got = new int[2][1];
    load(withStates, states, got);
    assertArrayEquals(new int[][] {{3}, {7}}, got, name);
    assertEquals(7.0, withStates.getCurrState(), name);
    return new ClientBase[] {learned, reloaded};
  }

  static int[] s = LearnerTest.s, a = LearnerTest.a;

  @Test
  void everyLearnerReloadsWhatItSaved() throws Exception {
    QLearning q = (QLearning) roundTrip(() -> new QLearning(s, a))[1];
    assertNotEquals(0.0, q.qTable[0][0][1][0], "the table was learned");

    MizunoQLearning mq = (MizunoQLearning) roundTrip(() -> new MizunoQLearning(s, a))[1];
    assertNotEquals(0.0, mq.maxRew, "the meta-learning values were learned");

    ClientBase[] sq = roundTrip(() -> new SchweighoferQLearning(s, a));
    SchweighoferQLearning learned = (SchweighoferQLearning) sq[0], reloaded = (SchweighoferQLearning) sq[1];
    // The file must restore the learned rates exactly, not only the tables.
    assertEquals(learned.learningRate, reloaded.learningRate);
    assertEquals(learned.gibbsBeta, reloaded.gibbsBeta);
    assertEquals(learned.discountRate, reloaded.discountRate);
    assertNotEquals(0.1, reloaded.learningRate, "the rates were learned");

    ActorCritic ac = (ActorCritic) roundTrip(() -> new ActorCritic(s, a))[1];
    assertNotEquals(0.0, ac.vTable[0][0]);

    MizunoAC ma = (MizunoAC) roundTrip(() -> new MizunoAC(s, a))[1];
    assertNotEquals(0.0, ma.maxRew);

    SchweighoferAC sa = (SchweighoferAC) roundTrip(() -> new SchweighoferAC(s, a))[1];
    assertNotEquals(0.02, sa.learningRateP);
  }

  @Test
  void learnersTakeTheirRatesFromAPropertiesFile() throws Exception {
    // learning_rateP is read only by the actor-critic; the Q-learner built from the same file
    // ignores it.
    Path file = Files.writeString(dir.resolve("rl.properties"),
        "discount_rate=0.5\nlearning_rate=0.3\nlearning_rateP=0.04\ngibbs_beta=2\nstep_width=50\n");
    QLearning q = new MizunoQLearning(file.toString(), s, a);
    assertEquals(0.5, q.getDiscountRate());
    assertEquals(0.3, q.getLearningRate());
    assertEquals(2.0, q.getGibbsBeta());
    assertEquals(50, q.getUpdateStepWidth());
    ActorCritic ac = new ActorCritic(file.toString(), s, a);
    assertEquals(0.04, ac.getLearningRateP());
    assertEquals(0.3, ac.getLearningRate());
    assertEquals(50, ac.getUpdateStepWidth());

    // This file has no learning_rateP line, and a step_width of -5 leads to the width 100.
    Files.writeString(file, "discount_rate=0.5\nlearning_rate=0.3\ngibbs_beta=2\nstep_width=-5\n");
    assertEquals(100, new QLearning(file.toString(), s, a).getUpdateStepWidth(), "a negative width falls back");
  }
}
