/*
 * Runs a Q-learning learner whose learning rate, discount and Gibbs temperature are scaled by
 * weights recomputed from block-averaged rewards. selectAction samples a grid action by softmax
 * over qTable at the current state, and reinforce updates the entry for the previous state and
 * chosen action. rewDevide averages rewards over stepWidth steps, then metaLearning recomputes
 * three weights. Two CycleArray histories, one of block averages and one of maxRew, help revise
 * the best-reward estimate. Saves hold key/value lines, the marker, then every Q entry one per
 * line.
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

import misc.CycleArray;


public class MizunoQLearning extends QLearning {
	static final String PROPOSAL  = "Mizuno";
	static final String PROPERTIES_FILE = "./properties/MizunoQLearning.properties";
	
	static final double PER_MAX_REW = 0.6;
	
	/**
	 * The alpha weight can raise the learning rate to ten times its base value; the gamma and beta
	 * weights reach at most 2.
	 */
	static final double MAX_WEIGHT_ALPHA   = 9.0;
	static final double MAX_WEIGHT_GAMMA   = 1.0;
	static final double MAX_WEIGHT_BETA    = 1.0;
	
	double pWeightAlpha   = 1.0;
	double pWeightBeta    = 1.0;
	double pWeightGamma   = 1.0;


	/**
	 * Reallocates qTable for the new grid and resets the weights to 1, so learning restarts from
	 * zeros at the plain rates.
	 */
	@Override
	public void initialize(int[] stateGrid, int[] actGrid)
	{
		super.initialize(stateGrid, actGrid);
		qTable = new double[numOfState[0]][numOfState[1]][numOfAction[0]][numOfAction[1]];
		pWeightAlpha = 1.0;
		pWeightBeta = 1.0;
		pWeightGamma = 1.0;
	}


	public MizunoQLearning(int[] stateGrid, int[] actGrid)
	{
		super(stateGrid, actGrid);
		// Histories of 5 block averages and 20 maxRew values; metaLearning and rewDevide use them
		// without a null check.
		updateMaxRew = new CycleArray(5);
		sameMaxRew = new CycleArray(20);
	}

	public MizunoQLearning(String filename, int[] stateGrid, int[] actGrid)
	{
		super(filename, stateGrid, actGrid);
		updateMaxRew = new CycleArray(5);
		sameMaxRew = new CycleArray(20);
	}


	/**
	 * A single prevState or currState number fills every dimension and is copied into
	 * observedState rows 0 and 1 only if given. After the marker, one Q entry is read per line in
	 * writeSaveParam's order; an IOException ends the process.
	 */
	@Override
	public void readSaveParam(String filename, int observedState[][])
	{
		try (BufferedReader in = new BufferedReader(new FileReader(filename))) {
			String line;
	        boolean hasState = false;
			while ((line = in.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line);
				if (line.equals("%%%%% Q-table params %%%%%")) {
					break;
				} else if (!st.hasMoreTokens() || line.startsWith("%")) {
					;
				} else {
					String key = st.nextToken();
					if (key.equals("prevRew")) {
						if (st.hasMoreTokens()) {
							prevRew = Double.valueOf(st.nextToken());
						}
					} else if (key.equals("currRew")) {
						if (st.hasMoreTokens()) {
							currRew = Double.valueOf(st.nextToken());
						}
					} else if (key.equals("pParam")) {
						if (st.hasMoreTokens()) {
							pParam = Double.valueOf(st.nextToken());
						}
					} else if (key.equals("maxRew")) {
						if (st.hasMoreTokens()) {
							maxRew = Double.valueOf(st.nextToken());
						}
					} else if (key.equals("prevState")) {
						if (st.hasMoreTokens()) {
							Double value = Double.valueOf(st.nextToken());
							for (int i = 0; i < observeDim; i++) {
								prevState[i] = value.intValue();
							}
	                        hasState = true;
						}
					} else if (key.equals("currState")) {
						if (st.hasMoreTokens()) {
							Double value = Double.valueOf(st.nextToken());
							setState(value.doubleValue());
							for (int i = 0; i < observeDim; i++) {
								currState[i] = value.intValue();
							}
	                        hasState = true;
						}
					}
				}
			}
	        if (hasState) {
	            for (int i = 0; i < observeDim; i++) {
	                observedState[0][i] = prevState[i];
                  	observedState[1][i] = currState[i];
	            }
	        }
			for (int i = 0; i < numOfState[0]; i++) {
				for (int j = 0; j < numOfState[1]; j++) {
					for (int k = 0; k < numOfAction[0]; k++) {
						for (int l = 0; l < numOfAction[1]; l++) {
							line = in.readLine();
							qTable[i][j][k][l] = Double.valueOf(line);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * "%" lines are skipped on reading, so only the four meta values and the table come back.
	 */
	public void writeSaveParam(String filename)
	{
		try {
			PrintStream out = new PrintStream(new FileOutputStream(filename));
			out.println("% state_grid " + numOfState[0] + " act_grid " + numOfAction[0]);
			out.println("% discount_rate " + discountRate);
			out.println("% learning_rate " + learningRate);
			out.println("% gibbs_beta " + gibbsBeta);
			out.println("prevRew " + prevRew);
			out.println("currRew " + currRew);
			out.println("pParam " + pParam);
			out.println("maxRew " + maxRew);
			out.println("%%%%% Q-table params %%%%%");
			for (int i = 0; i < numOfState[0]; i++) {
				for (int j = 0; j < numOfState[1]; j++) {
					for (int k = 0; k < numOfAction[0]; k++) {
						for (int l = 0; l < numOfAction[1]; l++) {
							out.println(" " + qTable[i][j][k][l]);
						}
					}
				}
			}
			out.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	public double[] selectAction()
	{
		double sumOfAction = 0.0d;
		double cumProb = 0.0d;
		double[] tmpAct = new double[actionDim];
		Arrays.fill(tmpAct, 0.0);
		
		for (int i = 0; i < numOfAction[0]; i++) {
			for (int j = 0; j < numOfAction[1]; j++) {
				sumOfAction += Math.exp(qTable[currState[0]][currState[1]][i][j] * (gibbsBeta * pWeightBeta));
				// Large Q values times a large effective beta can overflow exp. Clamping the sum
				// keeps the divisions below from using infinity.
				if (sumOfAction == Double.POSITIVE_INFINITY) {
					sumOfAction = Double.MAX_VALUE;
				}
			}
		}
		// Gibbs (softmax) sampling over the action grid with a single random draw
		double random = Math.random();
		search:
		for (int i = 0; i < numOfAction[0]; i++) {		
			for (int j = 0; j < numOfAction[1]; j++) {
				cumProb += Math.exp(qTable[currState[0]][currState[1]][i][j] * (gibbsBeta * pWeightBeta)) / sumOfAction; 
				if (sumOfAction == Double.POSITIVE_INFINITY) {
					sumOfAction = Double.MAX_VALUE;
				}
				// If the running total never exceeds the draw, calcAction keeps its previous
				// indices.
				if (cumProb > random) {
					calcAction[0] = i;
					calcAction[1] = j;
					break search;
				}
			} 
		}
		for (int i = 0; i < actionDim; i++) {
			// Index 2, range 9 and 5 cells give (int)(2 * 10 / 5) = 4.
			tmpAct[i] = (int)(calcAction[i] * ((actionRangeMax[i] + 1.0d) / numOfAction[i]));
		}
		return tmpAct;
	}

	public void reinforce(double reward)
	{
		// Runs before the target, which reads maxq1 and maxq2 for the current state.
		maxQ(currState[0], currState[1]);
		// The effective discount is discountRate / pWeightGamma; a discount of 0.9 with weight 1.5
		// gives 0.6.
		double tdError = reward
				 	+ discountRate  / pWeightGamma * qTable[currState[0]][currState[1]][maxq1][maxq2]
					- qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]];
		qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] 
			+= learningRate * pWeightAlpha * tdError;
	}

	int stepCount = 0;
	double rewLog = 0.0d;
	double prevRew = 0.0d;
	double currRew = 0.0d;	
	double adaptiveUpdateN;

	/**
	 * The reward goes to the base class first; this class then keeps its own sum. At each full
	 * block it records maxRew in sameMaxRew and adds stepWidth to stepCount.
	 */
	public void rewDevide(double reward) 
	{
		super.rewDevide(reward);
		rewLog += reward;
		rewWidth++;
		if (rewWidth >= stepWidth) {
			prevRew = currRew;
			currRew = rewLog / stepWidth;
			metaLearning();	
			sameMaxRew.inTern(maxRew);
			stepCount += stepWidth;
			rewLog = 0.0d;
			rewWidth = 0.0d;
		}
	}

	double pParam = 0.0d;
	double prepParam = 0.0d;
	double maxRew = 0.0d;
	double slide = 1.0d;

	CycleArray sameMaxRew;
	CycleArray updateMaxRew;

	public void metaLearning()
	{
		// pParam adds each change in block average and is capped at 0. If the previous call raised
		// it, the whole currRew is added.
		if (prepParam < pParam) {
			prevRew = 0;	
		}
		
		prepParam = pParam;
		pParam += currRew - prevRew;
		if (pParam > 0.0d) {
			pParam = 0.0d;
		} 
		updateMaxRew.inTern(currRew);

		if (maxRew < currRew) {
			maxRew = currRew;
		} 

		// If the recent averages pass the same-value test within 1% of maxRew and currRew exceeds
		// 10% of maxRew, maxRew comes from that history, not the all-time peak.
		if (updateMaxRew.isSameValue(true, maxRew * 0.01) && currRew > maxRew * 0.1) {
			maxRew = updateMaxRew.returnMaxData();
		}
		
		slide = maxRew * PER_MAX_REW;
		if (slide == 0.0) {
			slide = 1.0;
		}
		// With slide 6, pParam 0 gives an alpha weight of about 1.02 and pParam -6 gives 5.5.
		pWeightAlpha  = 1.0d + MAX_WEIGHT_ALPHA   / (1 + Math.exp((6 / (slide)) * (pParam + slide)));
		pWeightGamma  = 1.0d + MAX_WEIGHT_GAMMA   / (1 + Math.exp((6 / (slide)) * (pParam + slide)));
		pWeightBeta   = 1.0d + MAX_WEIGHT_BETA    / (1 + Math.exp((6 / (slide)) * (pParam + slide)));
	}


	/**
	 * Setters clamp the base rates at 0, while the getters return the effective values that are
	 * actually used.
	 */
	public void setDiscountRate(double dr) 
	{
		discountRate = Math.max(dr, 0.0) ;
	}

	public double getDiscountRate() 
	{
		return discountRate / pWeightGamma;
	}

	public void setLearningRate(double alpha) 
	{
		learningRate = Math.max(alpha, 0.0);
	}

	public double getLearningRate() 
	{
		return learningRate * pWeightAlpha;
	}

	/**
	 * There is no preference table here; the argument is ignored and the getter reports 0.
	 */
	public void setLearningRateP(double alphaPrior) 
	{
	}

	public double getLearningRateP() 
	{
		return 0;
	}

	public void setGibbsBeta(double beta) 
	{
		gibbsBeta = Math.max(beta, 0.0);
	}

	public double getGibbsBeta() 
	{
		return gibbsBeta * pWeightBeta;
	}


	public void printParam()
	{
		System.out.println("prevRew " + prevRew + " currRew " + currRew);
		System.out.println("pParam " + pParam);
		System.out.println("maxRew " + maxRew);
		System.out.println("updateN " + stepWidth);
		super.printParam();
	}

	public String getParamLog()
	{
		String log = "";
		log += "alpha  " + pWeightAlpha + " ";
		log += "beta " + " " + pWeightBeta + " ";
		log += "gamma " + " " + pWeightGamma;
		return log;
	}

	/**
	 * Row 1 stays as the base class set it, since no alphaP weight exists here.
	 */
	public double[][] getParamArray()
	{
		super.getParamArray();
		logParam[0][0] = pWeightAlpha;
		logParam[2][0] = pWeightBeta;
		logParam[3][0] = pWeightGamma;
		return logParam;
	}


	public String getMetaParamLog()
	{
		return pParam + " " + prevRew + " " + currRew + " " + maxRew + " " + stepWidth;
	}

	/**
	 * Slot 5 adds nMax after the five values of getMetaParamLog.
	 */
	public double[] getMetaParamArray()
	{
		super.getMetaParamArray();
		logMetaParam[0] = pParam;
		logMetaParam[1] = prevRew;
		logMetaParam[2] = currRew;
		logMetaParam[3] = maxRew;
		logMetaParam[4] = stepWidth;
		logMetaParam[5] = nMax;
		return logMetaParam;
	}

	
	public String getPreRewardLog()
	{
		String log = "";
		for (int i = 0; i < observeDim; i++) {
			log += "a" + getAction(i) + " -> s" + getState(i) + " " + getReward() + "\n";
		}
		log = log.substring(0, log.length() - 1);
		return log;
	}
	
	public String getRewardLog()
	{
		String log = "";
		for (int i = 0; i < observeDim; i++) {
			log += "a" + getAction(i) + " -> s" + getState(i) + " " + getReward() + "\n";
		}
		log = log.substring(0, log.length() - 1);
		return log;
	}
	
	public String returnProposal()
	{
		return PROPOSAL;
	}
}
