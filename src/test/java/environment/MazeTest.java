/*
 * Checks the maze environment built from a text file, from a fixed maze string and from an MDP
 * matrix file, together with goal-pattern lookup. canThrough returns 1 for an open move, 0 for a
 * blocked one, 2 for a move into the goal and -1 from the goal cell, as asserted below. A digit
 * inside a maze marks an emergency wall, which blocks only after readMaze is called with that
 * digit.
 */
package environment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mazes from a file and from a string, emergency walls, an MDP file, goal patterns. */
class MazeTest {
  @TempDir Path dir;

  /**
   * getMazeRow gives 3 and getMazeColumn 2 for this layout, so the cells are 0..2 on top and 3..5
   * below, start 0 and goal 5. The digit '3' lies between cells 0 and 1.
   */
  static final String SMALL =
      "+-+-+-+\n"
    + "|S3   |\n"
    + "+-+ +-+\n"
    + "|   |G|\n"
    + "+-+-+-+\n";

  @Test
  void mazeFromTextFileWithItsEmergencyWall() throws Exception {
    Path file = Files.writeString(dir.resolve("maze.txt"), "# a comment\n" + SMALL);
    Maze env = new Maze(file.toString());
    assertEquals(3, env.getMazeRow());
    assertEquals(2, env.getMazeColumn());
    assertEquals(0, env.getMazeStart());
    assertEquals(5, env.getMazeGoal());
    assertEquals(5, env.getObservationAttribute()[0]);
    assertEquals(4, env.getActionAttribute()[0]);

    assertEquals(1, env.canThrough(1, Maze.RIGHT));
    assertEquals(1, env.canThrough(1, Maze.DOWN));
    assertEquals(1, env.canThrough(1, Maze.LEFT));
    assertEquals(1, env.canThrough(0, Maze.RIGHT));
    // Cell 1 is open down through the gap, closed up by the outer wall, and cell 4 is walled from
    // 5 on its right.
    assertEquals(0, env.canThrough(1, Maze.UP));
    assertEquals(0, env.canThrough(4, Maze.RIGHT));
    assertEquals(-1, env.canThrough(5, Maze.UP));
    assertEquals('3', env.getEmergeWalls()[0]);

    // Choosing wall '3' closes 0 to 1. A move right from 0 then earns 0 and leaves the agent at 0.
    env.readMaze(file.toString(), "3");
    assertEquals(0, env.canThrough(0, Maze.RIGHT));
    assertEquals(1, env.canThrough(1, Maze.RIGHT));
    assertEquals(0.0, env.executeAction(new double[] {Maze.RIGHT}));
    assertEquals(0, (int) env.getObservation(0));
  }

  @Test
  void fixedMazeFromStringLeadsThroughTheGoalBackToStart() {
    Maze env = new Maze();
    env.setDataType(1);
    env.readMaze(env.getFixedMaze(0));
    assertEquals(5, env.getMazeRow());
    assertEquals(24, env.getMazeGoal());
    assertEquals(0, env.canThrough(0, Maze.UP));
    // In the 5-column fixed maze, 19 + 5 is the goal 24. Stepping down from 14 after setState(14,
    // 19) earns GOAL_REWARD and puts the agent back at state 0.
    assertEquals(2, env.canThrough(19, Maze.DOWN));

    assertEquals(0.0, env.executeAction(new double[] {Maze.RIGHT}));
    assertEquals(1, (int) env.getObservation(0));
    env.setState(14, 19);
    assertEquals(Maze.GOAL_REWARD, env.executeAction(new double[] {Maze.DOWN}));
    assertEquals(0, (int) env.getObservation(0));

    // the wall '1' blocks only while it is the chosen emergency wall
    assertEquals(1, env.canThrough(18, Maze.RIGHT));
    env.readMaze(env.getFixedMaze(0), "1", false);
    assertEquals(0, env.canThrough(18, Maze.RIGHT));
    assertEquals(1, env.canThrough(14, Maze.DOWN));

    // an emergency wall that stands twice is offered once
    env.readMaze("+-+-+-+\n|S3 3 |\n+-+ +-+\n|   |G|\n+-+-+-+\n");
    assertEquals("3----------", new String(env.getEmergeWalls()));
  }

  @Test
  void mdpFileGivesTransitionsAndRewards() throws Exception {
    // This file has 3 states, 2 actions and initial state 1, with every transition at probability
    // 1.0. The specific rule gives 5 for s0 a1 to s2. Every action taken in s2 earns -1: s2 to s2
    // under the clamped action 7, and s2 to s0 under action 0.
    Path file = Files.writeString(dir.resolve("mdp.txt"),
        "MDP matrix data\nNumOfState 3\nNumOfAction 2\nInitialState 1\n"
      + "% comment\n"
      + "state 0 action 0 s1 1.0\nstate 0 action 1 s2 1.0\n"
      + "state 1 action 0 s0 1.0\nstate 1 action 1 s1 1.0\n"
      + "state 2 action 0 s0 1.0\nstate 2 action 1 s2 1.0\n"
      + "If s0 a1 s2 then reward = 5\n"
      + "If s2 then reward = -1\n");
    Maze env = new Maze();
    env.readMazeIntermediate(file.toString());
    assertEquals(3, env.getObservationAttribute()[0]);
    assertEquals(2, env.getActionAttribute()[0]);
    assertEquals(1, (int) env.getObservation(0));

    assertEquals(0.0, env.executeAction(new double[] {1}));
    assertEquals(1, (int) env.getObservation(0));
    assertEquals(0.0, env.executeAction(new double[] {0}));
    assertEquals(0, (int) env.getObservation(0));
    assertEquals(5.0, env.executeAction(new double[] {1}));
    assertEquals(2, (int) env.getObservation(0));
    assertEquals(-1.0, env.executeAction(new double[] {7}), "an action past the range is the last one");
    assertEquals(2, (int) env.getObservation(0));
    assertEquals(-1.0, env.executeAction(new double[] {0}));
    assertEquals(0, (int) env.getObservation(0));
  }

  @Test
  void goalPatternMatchesTheFirstRouteWithThatPrefix() {
    Maze env = new Maze();
    env.setGoalPattern(new int[][] {{0, 1, 2}, {0, 2, 1}});
    // A sequence matches the first route it is a prefix of: {0, 1} gives route 0, {0, 2, 1} gives
    // route 1, and {1} matches none, giving -1.
    assertEquals(0, env.getGoalPattern(new int[] {0, 1}));
    assertEquals(1, env.getGoalPattern(new int[] {0, 2, 1}));
    assertEquals(-1, env.getGoalPattern(new int[] {1}));
    assertEquals(0, env.getGoalPattern(new int[] {}), "an empty sequence matches the first route");
  }
}
