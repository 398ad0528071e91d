/*
 * Runs an actor-critic learner on a two-dimensional grid of discrete states and actions. It keeps
 * a value table for the critic and a preference table for the actor. Actions are drawn with a
 * softmax over the current state's preferences, and temporal-difference errors update both tables.
 * Every stepWidth rewards, a meta-learning step moves log-scale base values of the discount, both
 * learning rates and the inverse temperature, then redraws Gaussian perturbations around them.
 * Tables and parameters round-trip through a text file that writeSaveParam produces and
 * readSaveParam parses.
 */
package client;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public class SchweighoferAC extends ActorCritic {



    /**
     * Label returned by returnProposal.
     */
    static final String PROPOSAL = "Schweighofer";
    static final String PROPERTIES_FILE = "./properties/SchweighoferAC.properties";
    static final boolean EQUIVALENCE_TAU_AND_N = true;

    /**
     * Bases are kept in log space; once metaLearning maps them with zero perturbation these
     * defaults give discountRate 1-1/10=0.9, learningRate 10/100=0.1, learningRateP 20/1000=0.02
     * and gibbsBeta 10/3≈3.33.
     */
    double gamma_b0 = Math.log(10.0);
    double alpha_b0 = Math.log(10.0);
    double alphaP_b0 = Math.log(20.0);
    double beta_b0 = Math.log(10.0 / 3.0);
    /**
     * Perturbations drawn in the previous metaLearning call; while they are zero the first base
     * update changes nothing.
     */
    double sigma_g = 0;
    double sigma_a = 0;
    double sigma_aP = 0;
    double sigma_b = 0;

    public SchweighoferAC(int[] numOfState, int[] numOfAction) {
        super(numOfState, numOfAction);
    }

    public SchweighoferAC(String propertyFile, int[] numOfState, int[] numOfAction) {
        super(propertyFile, numOfState, numOfAction);
    }

    @Override
    public void readSaveParam(String fileName, int[][] states) {
        // Reads the key/value header up to the table marker, then one table value per line in the
        // same order writeSaveParam emits them; an I/O error ends the process with status -1.
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            String line = "";
            StringTokenizer st;
            boolean hasState = false;

            // read the parameter file
            while ((line = br.readLine()) != null) {
                // Blank lines give no tokens, and lines starting with % are skipped, so the
                // commented lines written by writeSaveParam (grid sizes, mu_d, nu, tau1, tau2) are
                // not restored.
                st = new StringTokenizer(line);

                // go to next part by reading specific String (learning parameter part)
                if (line.equals("%%%%% V/P-table params %%%%%")) {
                    break;
                }

                if (st.hasMoreTokens() && !line.startsWith("%")) {
                    String head = st.nextToken();

                    // Unknown keys are ignored and a key without a value keeps the current field
                    // value; a non-numeric value makes Double.valueOf throw NumberFormatException,
                    // which this method does not catch.
                    if (head.equals("rewMT")) {
                        if (st.hasMoreTokens()) {
                            rewMT = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("rewLT")) {
                        if (st.hasMoreTokens()) {
                            rewLT = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("gamma_b0")) {
                        if (st.hasMoreTokens()) {
                            gamma_b0 = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("alpha_b0")) {
                        if (st.hasMoreTokens()) {
                            alpha_b0 = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("alphaP_b0")) {
                        if (st.hasMoreTokens()) {
                            alphaP_b0 = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("beta_b0")) {
                        if (st.hasMoreTokens()) {
                            beta_b0 = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("sigma_g")) {
                        if (st.hasMoreTokens()) {
                            sigma_g = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("sigma_a")) {
                        if (st.hasMoreTokens()) {
                            sigma_a = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("sigma_aP")) {
                        if (st.hasMoreTokens()) {
                            sigma_aP = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("sigma_b")) {
                        if (st.hasMoreTokens()) {
                            sigma_b = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("discountRate")) {
                        if (st.hasMoreTokens()) {
                            discountRate = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("learningRate")) {
                        if (st.hasMoreTokens()) {
                            learningRate = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("learningRateP")) {
                        if (st.hasMoreTokens()) {
                            learningRateP = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("gibbsBeta")) {
                        if (st.hasMoreTokens()) {
                            gibbsBeta = Double.valueOf(st.nextToken());
                        }
                    } else if (head.equals("prevState")) {
                        if (st.hasMoreTokens()) {
                            // A single number is applied to every observed dimension, truncated to
                            // int by intValue.
                            Double value = Double.valueOf(st.nextToken());

                            for (int i = 0; i < observeDim; i++) {
                                prevState[i] = value.intValue();
                            }

                            hasState = true;
                        }
                    } else if (head.equals("currState")) {
                        if (st.hasMoreTokens()) {
                            Double value = Double.valueOf(st.nextToken());
                            setState(value);

                            for (int i = 0; i < observeDim; i++) {
                                currState[i] = value.intValue();
                            }

                            hasState = true;
                        }
                    }
                }
            }

            // set prevState current as states[0] element
            if (hasState) {
                // The caller's states array needs at least two rows of observeDim entries; row 0
                // receives the previous state and row 1 the current one.
                for (int i = 0; i < observeDim; i++) {
                    states[0][i] = prevState[i];
                    states[1][i] = currState[i];
                }
            }

            // vTable
            for (int i = 0; i < numOfState[0]; i++) {
                for (int j = 0; j < numOfState[1]; j++) {
                    line = br.readLine();
                    vTable[i][j] = Double.valueOf(line);
                }
            }

            // pTable
            for (int i = 0; i < numOfState[0]; i++) {
                for (int j = 0; j < numOfState[1]; j++) {
                    for (int k = 0; k < numOfAction[0]; k++) {
                        for (int l = 0; l < numOfAction[1]; l++) {
                            line = br.readLine();
                            pTable[i][j][k][l] = Double.valueOf(line);
                        }
                    }
                }
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
    }

    @Override
    public void writeSaveParam(String learnFile) {
        try {
            // If the file cannot be opened, FileOutputStream throws FileNotFoundException, which
            // is rethrown as UncheckedIOException.
            PrintStream ps = new PrintStream(new FileOutputStream(learnFile));

            // write all parameters before learning parameters
            ps.println("% state_grid " + numOfState[0] + " act_grid " + numOfAction[0]);
            ps.println("% mu_d " + mu_d + " nu " + nu);
            ps.println("% tau1 " + tau1 + " tau2 " + tau2);
            ps.println("% step_width " + stepWidth);
            ps.println("rewMT " + rewMT);
            ps.println("rewLT " + rewLT);
            ps.println("gamma_b0 " + gamma_b0);
            ps.println("alpha_b0 " + alpha_b0);
            ps.println("alphaP_b0 " + alphaP_b0);
            ps.println("beta_b0 " + beta_b0);
            ps.println("sigma_g " + sigma_g);
            ps.println("sigma_a " + sigma_a);
            ps.println("sigma_aP " + sigma_aP);
            ps.println("sigma_b " + sigma_b);
            ps.println("discountRate " + discountRate);
            ps.println("learningRate " + learningRate);
            ps.println("learningRateP " + learningRateP);
            ps.println("gibbsBeta " + gibbsBeta);

            // This marker line is what readSaveParam stops its header loop on, so its text must
            // match exactly in both methods.
            ps.println("%%%%% V/P-table params %%%%%");

            // vTable write
            for (int i = 0; i < numOfState[0]; i++) {
                for (int j = 0; j < numOfState[1]; j++) {
                    ps.println(" " + vTable[i][j]);
                }
            }

            // pTable write
            for (int i = 0; i < numOfState[0]; i++) {
                for (int j = 0; j < numOfState[1]; j++) {
                    for (int k = 0; k < numOfAction[0]; k++) {
                        for (int l = 0; l < numOfAction[1]; l++) {
                            ps.println(" " + pTable[i][j][k][l]);
                        }
                    }
                }
            }

            ps.close();

        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public double[] selectAction() {

        // Samples an action index pair with probability exp(beta*p) / sum exp(beta*p) over the
        // current state's preferences, then scales the indices into the action range.
        double denominator = 0.0;
        double cumulative = 0.0;
        double randnum = 0.0;
        double[] action = new double[actionDim];


        // make denominator
        Arrays.fill(action, 0.0);
        for (int i = 0; i < numOfAction[0]; i++) {
            for (int j = 0; j < numOfAction[1]; j++) {
                // preventing over flow
                if (pTable[currState[0]][currState[1]][i][j] * gibbsBeta > 400) {
                    pTable[currState[0]][currState[1]][i][j] = 400 / gibbsBeta;
                }
                denominator += Math.exp(pTable[currState[0]][currState[1]][i][j] * gibbsBeta);
            }
        }

        // select action based on probability value
        randnum = Math.random();
        for (int i = 0; i < numOfAction[0]; i++) {
            for (int j = 0; j < numOfAction[1]; j++) {
                // preventing over flow
                if (pTable[currState[0]][currState[1]][i][j] * gibbsBeta > 400) {
                    pTable[currState[0]][currState[1]][i][j] = 400 / gibbsBeta;
                }
                // Cumulative probability is compared with a uniform number in [0,1); setting i and
                // j to their bounds ends both loops. If rounding keeps the total at or below
                // randnum, calcAction keeps its earlier value.
                cumulative += Math.exp(pTable[currState[0]][currState[1]][i][j] * gibbsBeta) / denominator;

                if (cumulative > randnum) {
                    calcAction[0] = i;
                    calcAction[1] = j;
                    i = numOfAction[0];
                    j = numOfAction[1];
                }
            }
        }

        // convert state to double
        for (int i = 0; i < actionDim; i++) {
            // Maps a grid index to an action value: with actionRangeMax 99 and 10 action bins,
            // index 3 gives 3*(100/10)=30; the cast truncates toward zero.
            action[i] = (int) (calcAction[i] * ((actionRangeMax[i] + 1) / numOfAction[i]));
        }

        return action;
    }

    @Override
    public void reinforce(double reward) {
        // Uses calcAction from the preceding selectAction together with prevState and currState,
        // so each call must follow the selection and the state transition it rewards.
        double delta;

        // TD-error
        delta = reward + discountRate * vTable[currState[0]][currState[1]]
                 - vTable[prevState[0]][prevState[1]];

        // update P-table
        pTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] += learningRateP * delta;
        // update V-table
        vTable[prevState[0]][prevState[1]] += learningRate * delta;

        // preventing over flow
        if (pTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] * gibbsBeta > 700) {
            pTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] = 700 / gibbsBeta;
        }

    }

    int stepCount = 0;
    /**
     * Time constants of the mid-term and long-term reward averages, reset by setStepWidth.
     */
    double tau1 = 100;
    double tau2 = 100;
    double rewMT = 0;
    double rewLT = 0;

    double rewLog = 0;
    double currRew = 0;

    @Override
    public void rewDevide(double reward) {
        // rewMT is an exponential average of the reward and rewLT follows rewMT; d_LT is computed
        // from the old rewMT. Example: tau1=100, rewMT=0, reward 1 moves rewMT to 0.01 while rewLT
        // moves by the earlier gap only.
        double d_MT = (-rewMT + reward) / tau1;
        double d_LT = (-rewLT + rewMT) / tau2;

        rewMT += d_MT;
        rewLT += d_LT;

        // log of reward
        rewLog += reward;
        // rewWidth counts calls; once it reaches stepWidth the summed reward goes to currRew and
        // metaLearning runs. With stepWidth 0 it runs on every call.
        ++rewWidth;
        if (rewWidth >= stepWidth) {
            currRew = rewLog;
            metaLearning();
            rewLog = 0;
            rewWidth = 0;
        }
    }


    double mu_d = 0.2;
    double nu = Math.sqrt(0.3);
    double gamma_b;
    double alpha_b;
    double alphaP_b;
    double beta_b;

    @Override
    public void metaLearning() {
        // Each base moves along its last perturbation, scaled by how far recent reward leads the
        // long-term trend. Example: mu_d 0.2, rewMT-rewLT 0.5, sigma_a 0.3 raises alpha_b0 by
        // 0.03; if reward trails, the base moves away from that perturbation.
        double common = mu_d * (rewMT - rewLT);
        gamma_b0 += common * sigma_g;
        alpha_b0 += common * sigma_a;
        alphaP_b0 += common * sigma_aP;
        beta_b0 += common * sigma_b;

        //////////////////////////////////////////////////////////////////
        // Clipping parameter range
        if (gamma_b0 < 0) {
            gamma_b0 = 0;
        }

        if (beta_b0 > Math.log(30)) {
            beta_b0 = Math.log(30);
        }

        if (alpha_b0 > Math.log(100)) {
            alpha_b0 = Math.log(100);
        }
        if (alphaP_b0 > Math.log(200)) {
            alphaP_b0 = Math.log(200);
        }

        // The new perturbations are both used for the effective values now and paired with the
        // next reward gap in the following call.
        sigma_g = gaussian(0, nu);
        sigma_a = gaussian(0, nu);
        sigma_aP = gaussian(0, nu);
        sigma_b = gaussian(0, nu);

        gamma_b = gamma_b0 + sigma_g;
        alpha_b = alpha_b0 + sigma_a;
        alphaP_b = alphaP_b0 + sigma_aP;
        beta_b = beta_b0 + sigma_b;

        // With gamma_b at least 0, discountRate = 1-exp(-gamma_b) lies in [0,1); gamma_b 0 gives
        // 0, gamma_b ln10 gives 0.9.
        if (gamma_b < 0) {
            gamma_b = 0;
        }

        discountRate = 1.0 - 1.0 / Math.exp(gamma_b);

        learningRate = Math.exp(alpha_b) / 100.0;
        learningRateP = Math.exp(alphaP_b) / 1000.0;
        gibbsBeta = Math.exp(beta_b);
    }

    public void setStepWidth(int width){
        // Negative widths become 0, and both time constants become max(5, width): width 3 gives
        // tau 5, width 50 gives tau 50.
        if (width < 0) {
            width = 0;
        }
        this.stepWidth = width;

        // time constants follow the step width, with a lower bound of 5
        if(this.stepWidth < 5){tau1 = 5; tau2 = 5;}
        else { tau1 = width;tau2 = width;}

    }

    @Override
    public void printParam() {
        // Prints the reward averages, bases and perturbations before the inherited parameter
        // output.
        System.out.println("rewMT " + rewMT + " rewLT " + rewLT);
        System.out.println("gamma_b0 " + gamma_b0 + " alpha_b0 " + alpha_b0 + " alphaP_b0 " + alphaP_b0 + " beta_b0 " + beta_b0);
        System.out.println("sigma_g " + sigma_g + " sigma_a " + sigma_a + " sigma_aP " + sigma_aP + " sigma_b " + sigma_b);

        super.printParam();
    }

    @Override
    public String getParamLog() {
        // Four groups in the order alpha, alphaP, beta, gamma, each giving the effective rate, the
        // perturbed log value and the base; getParamArray uses the same order for rows 0 to 3.
        String log = "";

        log += "alpha ";
        log += learningRate + " ";
        log += alpha_b + " ";
        log += alpha_b0 + " ";
        log += "alphaP ";
        log +=learningRateP + " ";
        log += alphaP_b + " ";
        log += alphaP_b0 + " ";
        log += "beta ";
        log += gibbsBeta + " ";
        log += beta_b + " ";
        log += beta_b0 + " ";
        log += "gamma ";
        log += discountRate + " ";
        log += gamma_b + " ";
        log += gamma_b0;

        return log;
    }

    @Override
    public double[][] getParamArray() {
        // Calls the inherited version first, then overwrites columns 1 and 2 of rows 0 to 3 with
        // the perturbed and base log values.
        super.getParamArray();

        logParam[0][1] = alpha_b;
        logParam[0][2] = alpha_b0;
        logParam[1][1] = alphaP_b;
        logParam[1][2] = alphaP_b0;
        logParam[2][1] = beta_b;
        logParam[2][2] = beta_b0;
        logParam[3][1] = gamma_b;
        logParam[3][2] = gamma_b0;

        return logParam;
    }

    @Override
    public String getMetaParamLog() {
        // MT-Reward and LT-Reward
        return rewMT + " " + rewLT;
    }

    @Override
    public double[] getMetaParamArray() {
        // Inherited version runs first; slots 0 and 1 are then set to the mid-term and long-term
        // reward averages.
        super.getMetaParamArray();

        logMetaParam[0] = rewMT;
        logMetaParam[1] = rewLT;

        return logMetaParam;
    }

    @Override
    public String getPreRewardLog() {
        String prerewardLog = "";

        // print action
        for (int od = 0; od < observeDim; od++) {
            // One line per observed dimension; the substring drops the final newline. With
            // observeDim 0 the string is empty, and substring(0,-1) throws
            // StringIndexOutOfBoundsException.
            prerewardLog += "a" + getAction(od) + " -> s" + getState(od) + " " + getReward() + " " + rewMT + " " + rewLT + "\n";
        }

        return prerewardLog.substring(0, prerewardLog.length() - 1);
    }

    @Override
    public String getRewardLog() {
        String rewardLog = "";

        // print reward, action and state
        for (int od = 0; od < observeDim; od++) {
            // Same layout as getPreRewardLog: action, state, reward and both reward averages for
            // each dimension.
            rewardLog += "a" + getAction(od) + " -> s" + getState(od) + " " + getReward() + " " + rewMT + " " + rewLT + "\n";
        }

        return rewardLog.substring(0, rewardLog.length() - 1);
    }

    @Override
    public String returnProposal() {
        return PROPOSAL;
    }

}
