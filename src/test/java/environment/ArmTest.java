/*
 * Checks the arm environment: actions are clamped into 0..15 in place, the joints stay within
 * their degree limits while the observation reaches both ends, and only a stroke with the hand on
 * the floor yields reward.
 */
package environment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Arm.executeAction gives the crawl reward and the new observation. */
class ArmTest {

  @Test
  void observationFollowsTheActionWithinTheJointLimits() {
    Arm arm = new Arm();
    assertArrayEquals(new double[] {0, 0}, arm.getObservation());
    double[] action = {20, -3};
    // executeAction writes the clamped values back into the caller's array: 20 becomes 15 and -3
    // becomes 0.
    arm.executeAction(action);
    assertArrayEquals(new double[] {15, 0}, action, "the action is clamped to 0..15");
    assertEquals(14, arm.getObservation(0));
    // Five full steps carry both joints to observation 15 without passing their maximum degrees.
    // Five zero steps bring them back to 0.
    for (int i = 0; i < 5; i++) {
      arm.executeAction(new double[] {15, 15});
      assertTrue(arm.shaft1Degree <= Arm.SHAFT1_DEGREE_MAX && arm.shaft2Degree <= Arm.SHAFT2_DEGREE_MAX);
    }
    assertArrayEquals(new double[] {15, 15}, arm.getObservation());
    for (int i = 0; i < 5; i++) {
      arm.executeAction(new double[] {0, 0});
      assertTrue(arm.shaft1Degree >= Arm.SHAFT1_DEGREE_MIN && arm.shaft2Degree >= Arm.SHAFT2_DEGREE_MIN);
    }
    assertArrayEquals(new double[] {0, 0}, arm.getObservation());
  }

  @Test
  void aCrawlStrokeWithTheHandOnTheFloorEarnsReward() {
    Arm arm = new Arm();
    // The stroke goes lift, reach forward in the air, lower, then pull back. Only the pull back
    // earns reward, over 100, and that reward equals the distance moved.
    double lifted = arm.executeAction(new double[] {15, 0});
    assertEquals(0.0, arm.executeAction(new double[] {15, 15}), "the hand moves in the air");
    assertEquals(0.0, arm.executeAction(new double[] {0, 15}));
    double pulled = arm.executeAction(new double[] {0, 0});
    assertTrue(pulled > 100, "pulled " + pulled);
    assertEquals(pulled, arm.getMoveDistance(), 1e-9);
    assertTrue(lifted + pulled > 0);
  }
}
