/*
 * Tabular Q-learning agent whose four-index table holds one value per pair of a two-part
 * discretized state and a two-part discretized action. Construction sizes the table through
 * initialize and can then overwrite the default hyperparameters from a properties file. On each
 * step, selectAction draws an action for currState by softmax roulette, and reinforce then moves
 * the entry for prevState and the drawn action toward the reward plus the discounted best value at
 * currState. The table can be seeded with small values, or saved to and reloaded from a text file
 * whose header ends at a fixed marker line.
 */
package client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

public class QLearning extends ClientBase {
  final static String ALGORITHM = "QLearning";
  final static String PROPOSAL  = "Normal";
  final static String PROPERTIES_FILE = "./properties/QLearning.properties";

  /* Q-table */
  double[][][][] qTable;
  /* Parameters */
  double discountRate = 0.9;
  double learningRate = 0.1;
  double gibbsBeta = 3.3;
  int stepWidth = 100;

  double rewWidth = 0;

  static int[] stateGrid, actGrid;	// Grid size for the state and action variables.

  /**
   * Constructor
   * @param stateGrid A grid size for the discretized state.
   * @param actGrid A grid size for the discretized action.
   */
  public QLearning(int[] stateGrid, int[] actGrid) {
    super(stateGrid, actGrid);
    initialize(stateGrid, actGrid);
  }

  /**
   * Constructor
   * @param fileName The fileName of the property.
   * @param stateGrid A grid size for the discretized state.
   * @param actGrid A grid size for the discretized action.
   */
  public QLearning(String fileName, int[] stateGrid, int[] actGrid) {
    // The table is sized before the properties are read. If the file cannot be opened, the
    // IOException is only printed and the field defaults stay in place.
    this(stateGrid, actGrid);
    readProperties(fileName);
  }

  public void initialize(int[] stateGrid, int actGrid[]) {
    // numOfState and numOfAction are read only after the base initialize call. Only their indices
    // 0 and 1 are used, so the table is always four-dimensional.
    super.initialize(stateGrid, actGrid);
    /* Set the q-table */
    qTable = new double[numOfState[0]][numOfState[1]][numOfAction[0]][numOfAction[1]];
  }

  public void readProperties(String fileName) {
    Properties properties = new Properties();
    try (FileInputStream in = new FileInputStream(new File(fileName))) {
      properties.load(in);
      // A missing key makes getProperty return null, and parsing null throws an unchecked
      // exception that the IOException handler does not catch. Any keys parsed before that one
      // keep their new values.
      discountRate =
          Double.parseDouble(properties.getProperty("discount_rate"));
      learningRate =
          Double.parseDouble(properties.getProperty("learning_rate"));
      gibbsBeta =
          Double.parseDouble(properties.getProperty("gibbs_beta"));
      stepWidth =
          Integer.parseInt(properties.getProperty("step_width"));
      // A negative width falls back to the default of 100, while zero is accepted.
      if (stepWidth < 0) { // For censoring error.
        stepWidth = 100;
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Replaces every entry with a draw from gaussian(0.0, 1e-5) and reads no file.
   */
  public void readSaveParam() {
    for (int i = 0; i < numOfState[0]; i++) {
      for (int j = 0; j < numOfState[1]; j++) {
        for (int k = 0; k < numOfAction[0]; k++) {
          for (int l = 0; l < numOfAction[1]; l++) {
            qTable[i][j][k][l] = gaussian(0.0, 1e-5);
          }
        }
      }
    }
  }

  /**
   * Header lines starting with "%" are skipped until the marker line. After the marker, exactly
   * numOfState[0]*numOfState[1]*numOfAction[0]*numOfAction[1] lines must follow, in the same
   * nested order that writeSaveParam uses. If the file ends early, readLine returns null and
   * Double.valueOf throws. An IOException ends the process with status -1.
   */
  public void readSaveParam(String fileName, int[][] initAction) {
    try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
      final String PQT = "%%%%% Q-table params %%%%%";// "prior Q-table"
      String line;
      StringTokenizer st;
      boolean updateInitAction = false;
      while((line = br.readLine()) != null) {
        st = new StringTokenizer(line);
        if (line.equals(PQT)) { // Q-table header read. = Read loop is stop.
          break;
        }
        if (st.hasMoreTokens() && !line.startsWith("%")) {
          String key   = st.nextToken();
          if (key.equals("prevState")) {
            if (st.hasMoreTokens()) {
              Double value = Double.valueOf(st.nextToken());
              for (int j = 0; j < observeDim; j++) {
                // The single number is truncated and copied into every dimension, so "prevState
                // 3.7" sets each entry to 3.
                prevState[j] = value.intValue();
              }
              updateInitAction = true;
            }
          }
          else if (key.equals("currState")) {
            if (st.hasMoreTokens()) {
              Double value = Double.valueOf(st.nextToken());
              setState(value);
              for (int j = 0; j < observeDim; j++) {
                currState[j] = value.intValue();
              }
              updateInitAction = true;
            }
          }
        }
      }
      // Rows 0 and 1 of initAction are overwritten only when at least one state key was found, so
      // initAction needs two rows of observeDim entries.
      if (updateInitAction) {
        for (int j = 0; j < observeDim; j++) {
          initAction[0][j] = prevState[j];
          initAction[1][j] = currState[j];
        }
      }
      /* Q-table read. */
      for (int i = 0; i < numOfState[0]; i++) {
        for (int j = 0; j < numOfState[1]; j++) {
          for (int k = 0; k < numOfAction[0]; k++) {
            for (int l = 0; l < numOfAction[1]; l++) {
              line = br.readLine();
              // Double.valueOf ignores the leading space that writeSaveParam puts before each
              // value.
              qTable[i][j][k][l] = Double.valueOf(line);
            }
          }
        }
      }
    }
    catch (IOException e) {
      e.printStackTrace();
      System.exit(-1);
    }
  }

  public void writeSaveParam(String fileName) {
    try {
      final String PQT = "%%%%% Q-table params %%%%%";// "prior Q-table"
      PrintStream ps = new PrintStream(new FileOutputStream(fileName));
      // Each header line starts with "%", so readSaveParam skips it. Only the first grid size of
      // each kind is recorded.
      ps.println("% state_grid " + numOfState[0] + " act_grid " + numOfAction[0]);
      ps.println("% discount_rate " + discountRate);
      ps.println("% learning_rate " + learningRate);
      ps.println("% gibbs_beta " + gibbsBeta);
      ps.println(PQT);
      for (int i = 0; i < numOfState[0]; i++) {
        for (int j = 0; j < numOfState[1]; j++) {
          for (int k = 0; k < numOfAction[0]; k++) {
            for (int l = 0; l < numOfAction[1]; l++) {
              ps.println(" " + qTable[i][j][k][l]);
            }
          }
        }
      }
      ps.close();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Draws action (i, j) with probability exp(beta*Q)/sum of exp(beta*Q) over the current state's
   * row. For example, with two actions where Q=0 and Q=0.21 and beta=3.3, the weights are 1 and
   * 2.0, so the cumulative sums are 0.333 and 1.0, and a random draw of 0.5 picks the second
   * action.
   */
  public double [] selectAction() {
    double sumExpQ = 0;
    double cumExpQ = 0;
    double action[] = new double[actionDim];
    Arrays.fill(action, 0.0);
    /*** Select Action ***/
    for (int i = 0; i < numOfAction[0]; i++) {
      for (int j = 0; j < numOfAction[1]; j++) {
        sumExpQ += Math.exp(qTable[currState[0]][currState[1]][i][j] * gibbsBeta);
        // Clamping keeps the divisor finite for the second pass.
        if (sumExpQ == Double.POSITIVE_INFINITY) {  // Censoring error.
          sumExpQ = Double.MAX_VALUE;
        }
      }
    }
    double randomNumber =
        Math.random();
    for (int i = 0; i < numOfAction[0]; i++) {
      for (int j = 0; j < numOfAction[1]; j++) {
        cumExpQ +=
            Math.exp(qTable[currState[0]][currState[1]][i][j] * gibbsBeta) / sumExpQ;
        if (sumExpQ == Double.POSITIVE_INFINITY) {  // Censoring error.
          sumExpQ = Double.MAX_VALUE;
        }
        /* Roulette-selection */
        if (cumExpQ > randomNumber) {
          calcAction[0] = i;
          calcAction[1] = j;
          i = numOfAction[0];
          j = numOfAction[1];
        }
      }
    }
    /***  Transform from the discrete value to the action range. ***/
    for (int actThID = 0; actThID < actionDim; actThID++) {
      // Scales the index by (max+1)/grid and truncates the result. With actionRangeMax 99 and a
      // grid of 10, index 3 becomes 30.
      action[actThID] = (int)(calcAction[actThID] * ((actionRangeMax[actThID] + 1.0) / numOfAction[actThID]));
    }
    return action;
  }

  public void reinforce(double rRight) {
    // maxQ leaves an index of the highest value in the current state's row in maxq1 and maxq2.
    // Those fields persist between calls, so ties go to the previous best.
    maxQ(currState[0], currState[1]);
    // The TD error is r + gamma*max Q(s') - Q(s,a). With r=1, gamma=0.9, maxQ=2 and Q=0.5, the
    // error is 2.3, and with alpha=0.1 the entry becomes 0.73.
    double error = rRight
                   + discountRate * qTable[currState[0]][currState[1]][maxq1][maxq2]
                   - qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]];
    qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]]
        += learningRate * error;
  }

  /** Reward allocating method. */
  public void rewDevide(double searchDistance) {}

  public void metaLearning() {}

  /** Indices of the best action found by maxQ. */
  int maxq1 = 0;
  int maxq2 = 0;

  static final int UPDATE_N_MAX = 150;
  /**
   * Both arguments index the state dimensions, and each call scans the whole action grid. The
   * search starts from the previous maxq1 and maxq2, and any strictly larger entry replaces them,
   * so the result is an index of the row's maximum.
   */
  void maxQ(int sID, int aID) {
    for (int i = 0; i < numOfAction[0]; i++) {
      for (int j = 0; j < numOfAction[1]; j++) {
        if (qTable[sID][aID][i][j] > qTable[sID][aID][maxq1][maxq2]) {
          maxq1 = i;
          maxq2 = j;
        }
      }
    }
  }

  /**
   * Here a negative width is clamped to 0, whereas readProperties resets it to 100.
   */
  public void  setUpdateStepWidth(int width) {
    if (width < 0) {
      width = 0;
    }
    stepWidth = width;
  }

  public int   getUpdateStepWidth() {return stepWidth;}
  /**
   * Negative rates and beta are clamped to 0 by these setters.
   */
  public void  setDiscountRate(double dr) {discountRate = Math.max(dr, 0.0);}
  public double getDiscountRate() {return discountRate;}
  public void  setLearningRate(double alpha) {learningRate = Math.max(alpha, 0.0);}
  public double getLearningRate() {return learningRate;}
  /**
   * No prior learning rate is kept, so its getter always returns 0.
   */
  public void  setLearningRateP(double alphaPrior) {
    // NOP
  }
  public double getLearningRateP() {
    return 0.0;
  }
  public void  setGibbsBeta(double beta) {gibbsBeta = Math.max(beta, 0.0);}
  public double getGibbsBeta() {return gibbsBeta;}

  /**
   * Returns true only while rewWidth is exactly 0.
   */
  public boolean isParamUpdateStep() {
    if (rewWidth == 0.0) {
      return true;
    } else {
      return false;
    }
  }

  double nMax = 150.0;
  double nMin = 50.0;

  void setNMax(double nMax) {
    this.nMax = nMax;
  }

  /**
   * Maps |td| to a step width between nMin and nMax. A larger error gives a shorter width, and
   * tdMax of 0 yields round(nMin). Because selectMode is fixed at 3, only the logit branch runs.
   */
  int controlUpdateStepWidth(double td, double tdMax) {
    /** Calculate that the update steps. */
    int newStepWidth = stepWidth;
    double tmp = 0.0;
    double tdTmp = 0.0;

    tdTmp = Math.abs(td);
    int selectMode = 3;
    if (tdMax != 0.0) {
      switch (selectMode) {
        case 1:  // Linear
          tmp = (nMax - nMin) * (-tdTmp + tdMax) / tdMax + nMin;
          newStepWidth = (int)Math.round(tmp);
          break;
        case 2: // Sigmoid
          /* Calculate as "stepWidth" is logistic(tdMax/2) when tdTmp is tdMax/2. */
          tmp = 1.0; // Gain
          newStepWidth =
              (int)((nMax - nMin)
                    / (1.0 + Math.exp(tmp * (tdTmp - (tdMax/2.0)))) + nMin + 0.5);
          break;
        case 3: // Logit
          double beta = 12.0;// Slope
          // A zero error goes straight to nMax, which avoids dividing by zero inside the log.
          if (Math.abs(tdTmp) <= 0.0) {
            newStepWidth = (int)nMax;
          } else if (Math.abs(tdTmp) >= tdMax) {
            newStepWidth = (int)nMin;
          } else {
            // With nMax 150, nMin 50 and tdMax 1, td 0.5 gives log(1)=0 and a width of 100. td 0.1
            // gives log(9)*100/12+100, about 118.
            tmp = Math.log(Math.abs(tdMax / tdTmp - 1.0));
            // The result is clamped to the range [nMin, nMax].
            tmp = Math.min(Math.max(tmp * (nMax - nMin) / beta + (nMax + nMin) / 2.0, nMin), nMax);
            newStepWidth = (int)Math.round(tmp);
          }
          break;
        case 4: // Logarithmic rise minus exponential fall
          double alpha1 = 5.0;
          double alpha2 = 5.0;
          double beta1 = 1.0;
          double beta2 = 0.6;
          double Dmax = tdMax;
          double delta = 2.0;
          if (((-tdTmp + beta1) / Dmax) == -1 && ((tdTmp + beta2) / Dmax) == 1) {
            newStepWidth = (int)Math.round(nMin);
          } else {
            tmp = delta + Math.log((-tdTmp + beta1) / Dmax + 1)/alpha1 - Math.exp(alpha2 * ((tdTmp + beta2) / Dmax - 1));
            tmp = tmp * (nMax - nMin) / 2.0 + nMin;
            newStepWidth = (int)Math.round(tmp);
          }
          break;
        case 5: // EF
          double k = 2.0;
          if (Math.abs(tdTmp) >= tdMax) {
            newStepWidth = (int)nMin;
          } else {
            tmp = (nMax - nMin) * Math.exp(-tdTmp / k) + nMin;
            newStepWidth = (int)Math.round(tmp);
          }
          break;
        default:
          newStepWidth = stepWidth;
      }
    } else {
      newStepWidth = (int)Math.round(nMin);
    }
    return newStepWidth;
  }

  public void printParam() {
    System.out.println("discountRate " + discountRate);
    System.out.println("learningRate " + learningRate);
    System.out.println("gibbsBeta " + gibbsBeta);
    System.out.println();
    System.out.println("Total size : " + numOfState[0] * numOfState[1] * numOfAction[0] * numOfAction[1] / 20.0);
  }

  double[][] logParam = new double[4][3];
  /**
   * Columns 1 and 2 stay 0. Row 1 keeps -1 in column 0, and rows 0, 2 and 3 hold alpha, beta and
   * gamma. The same array is refilled and returned on every call, so earlier results change with
   * it.
   */
  public double[][] getParamArray() {
    for (int i = 0; i < logParam.length; i++) {
      Arrays.fill(logParam[i], 0.0);
      logParam[i][0] = -1.0;
    }
    logParam[0][0] = learningRate;
    logParam[2][0] = gibbsBeta;
    logParam[3][0] = discountRate;
    return logParam;
  }

  double[] logMetaParam = new double[6];
  /**
   * Returns the same zero-filled array on every call.
   */
  public double[] getMetaParamArray() {
    Arrays.fill(logMetaParam, 0.0);
    return logMetaParam;
  }

  public String getParamLog() {
    return "alpha " + learningRate + " beta " + gibbsBeta + " gamma " + discountRate;
  }

  public String getMetaParamLog() {
    return "";
  }

  /**
   * Writes one line per observed dimension and drops the final newline. With observeDim 0,
   * substring(0, -1) throws.
   */
  public String getPreRewardLog() {
    String log = "";
    for (int actThID = 0; actThID < observeDim; actThID++) {
      log += "a" + getAction(actThID) + " -> s" + getState(actThID) + " " + getReward() + "\n";
    }
    return log.substring(0, log.length() - 1);
  }

  public String getRewardLog() {
    String log = "";
    for (int actThID = 0; actThID < observeDim; actThID++) {
      log += "a" + getAction(actThID) + " -> s" + getState(actThID) + " " + getReward() + "\n";
    }
    return log.substring(0, log.length() - 1);
  }

  public String returnAlgorithm() {
    return ALGORITHM;
  }

  public String returnProposal() {
    return PROPOSAL;
  }
}
