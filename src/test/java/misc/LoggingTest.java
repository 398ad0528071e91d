/*
 * Checks that the text and binary loggers each write a header of a three-letter log kind,
 * abbreviated IDs and two unit counts, followed by records whose shape depends on those IDs. Each
 * logger is closed before its files are read back, and both tests write to the same fixed paths.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The header and records of the four P_*.log files, in the working folder. */
class LoggingTest {

  /**
   * Reads the whole file as lines, so an empty list means the file exists but holds nothing.
   */
  static List<String> lines(String file) throws Exception {
    return Files.readAllLines(Path.of(file));
  }

  @Test
  void textLogsOfAProposalAndOfNormal() throws Exception {
    LoggingText log = new LoggingText();
    log.writeHeader("Mizuno", "QLearning", "Maze", (short) 24, (short) 4);
    // The text log keeps the first value of rows 0, 2 and 3 and drops row 1, giving "0.1 3.3 0.9".
    log.writeParamLog(new double[][] {{0.1, 9}, {-1, 9}, {3.3, 9}, {0.9, 9}});
    // Only the first five of the six meta-parameters reach the log, so 150 is not written.
    log.writeMetaParamLog(new double[] {-2, 1, 3, 4, 100, 150});
    log.writeRewardLog(1, 7, 0.5);
    log.writeRewardPreLog(2, 3, 100);
    log.close();
    assertEquals(List.of("PRM MIZ QLN MAZ 24 4", "0.1 3.3 0.9"), lines(Logging.P_PARAM_LOG));
    assertEquals(List.of("MPR MIZ QLN MAZ 24 4", "-2.0 1.0 3.0 4.0 100.0"), lines(Logging.P_META_PARAM_LOG));
    assertEquals(List.of("ARW MIZ QLN MAZ 24 4", "a1 -> s7 0.5"), lines(Logging.P_REWARD_LOG));
    assertEquals(List.of("BRW MIZ QLN MAZ 24 4", "a2 -> s3 100.0"), lines(Logging.P_REWARD_PRE_LOG));

    // A second logger on the same paths replaces the earlier files' contents.
    log = new LoggingText();
    log.writeHeader("Normal", "ActorCritic", "Arm", (short) 2, (short) 2);
    log.writeParamLog(new double[][] {{1}});
    log.writeMetaParamLog(new double[] {1});
    log.writeRewardLog(3, 4, -1.5);
    log.close();
    // Under Normal, both parameter logs are left empty with not even a header, while the reward
    // log still gets one.
    assertEquals(List.of(), lines(Logging.P_PARAM_LOG));
    assertEquals(List.of(), lines(Logging.P_META_PARAM_LOG));
    assertEquals(List.of("ARW NML A_C ARM 2 2", "a3 -> s4 -1.5"), lines(Logging.P_REWARD_LOG));
  }

  /** Opens a binary log and reads past its header: the IDs as chars, then the two unit counts. */
  static DataInputStream body(String file, String ids, int inputNum, int outputNum) throws Exception {
    DataInputStream in = new DataInputStream(new FileInputStream(file));
    StringBuilder s = new StringBuilder();
    // readChar takes two bytes for each ID letter, so a 12-letter ID spans 24 bytes before the two
    // shorts.
    for (int i = 0; i < ids.length(); i++) s.append(in.readChar());
    assertEquals(ids, s.toString());
    assertEquals(inputNum, in.readShort());
    assertEquals(outputNum, in.readShort());
    return in;
  }

  @Test
  void binaryLogsTakeTheirWidthsFromTheEnvironment() throws Exception {
    LoggingBinary log = new LoggingBinary();
    log.writeHeader("Schweighofer", "QLearning", "Maze", (short) 24, (short) 4);
    // In binary, row 0 keeps both of its values, while rows 2 and 3 give one value each.
    log.writeParamLog(new double[][] {{0.5, 1}, {9}, {2}, {0.25}});
    log.writeMetaParamLog(new double[] {1.5, 3});
    log.writeRewardLog(300, 7, 100);
    log.writeRewardPreLog(2, 3, -1);
    log.close();

    try (DataInputStream in = body(Logging.P_PARAM_LOG, "PRMSCHQLNMAZ", 24, 4)) {
      assertEquals(0.5f, in.readFloat());
      assertEquals(1f, in.readFloat());
      assertEquals(2f, in.readFloat(), "row 1 is kept for actor-critics only");
      assertEquals(0.25f, in.readFloat());
      // read() returns -1 here, showing that no bytes follow the last record.
      assertEquals(-1, in.read());
    }
    try (DataInputStream in = body(Logging.P_META_PARAM_LOG, "MPRSCHQLNMAZ", 24, 4)) {
      assertEquals(1.5f, in.readFloat());
      assertEquals(3f, in.readFloat());
    }
    try (DataInputStream in = body(Logging.P_REWARD_LOG, "ARWSCHQLNMAZ", 24, 4)) {
      // Stored as one byte, 300 becomes 300 - 256 = 44.
      assertEquals(44, in.readByte(), "300 keeps its low byte");
      assertEquals(7, in.readByte());
      assertEquals(100f, in.readFloat());
      assertEquals(-1, in.read());
    }
    try (DataInputStream in = body(Logging.P_REWARD_PRE_LOG, "BRWSCHQLNMAZ", 24, 4)) {
      assertEquals(2, in.readByte());
      assertEquals(3, in.readByte());
      assertEquals(-1f, in.readFloat());
    }

    log = new LoggingBinary();
    log.writeHeader("Mizuno", "ActorCritic", "Arm", (short) 2, (short) 2);
    log.writeRewardLog(3, 4, 0.5);
    log.close();
    // With Arm, the action and state are read as shorts and the reward as a double, where Maze
    // used bytes and a float.
    try (DataInputStream in = body(Logging.P_REWARD_LOG, "ARWMIZA_CARM", 2, 2)) {
      assertEquals(3, in.readShort());
      assertEquals(4, in.readShort());
      assertEquals(0.5, in.readDouble());
      assertEquals(-1, in.read());
    }
  }
}
