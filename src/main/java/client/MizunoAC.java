/*
 * Runs an actor-critic learner whose learning rates, discount and Gibbs temperature are scaled by
 * weights that a meta-learning step derives from block-averaged rewards. selectAction samples a
 * grid action from pTable at the current state. reinforce applies one TD error to vTable and
 * pTable at the previous state. rewDevide averages rewards over stepWidth steps and then calls
 * metaLearning to recompute the four weights. The save reader and writer share one layout:
 * key/value lines, a marker line, then every V entry and every P entry, one per line.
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

public class MizunoAC extends ActorCritic {
	static final String PROPOSAL  = "Mizuno";
	static final String PROPERTIES_FILE = "./properties/MizunoAC.properties";
	
	/**
	 * Share of the best block average used as the sigmoid width (slide); with maxRew 10 the width
	 * is 6.
	 */
	static final double PER_MAX_REW = 0.6;
	
	/**
	 * Each weight ranges from 1 to 1 plus its bound. The alpha weights stretch the learning rates,
	 * gamma divides the discount and beta scales the temperature.
	 */
	static final double MAX_WEIGHT_ALPHA   = 2.0;
	static final double MAX_WEIGHT_ALPHA_P = 4.0;
	static final double MAX_WEIGHT_GAMMA   = 1.0;
	static final double MAX_WEIGHT_BETA    = 1.0;
	
	double pWeightAlpha   = 1.0;
	double pWeightAlphaP  = 1.0;
	double pWeightBeta    = 1.0;
	double pWeightGamma   = 1.0;


	public MizunoAC(int[] stateGrid, int[] actGrid)
	{
		super(stateGrid, actGrid);
	}

	public MizunoAC(String filename, int[] stateGrid, int[] actGrid)
	{
		super(filename, stateGrid, actGrid);
	}


	/**
	 * Header lines before the marker are parsed, and blank or "%" lines are skipped. A prevState
	 * or currState number fills every dimension, and only then are observedState rows 0 and 1
	 * filled. After the marker, the V and P tables are read in writeSaveParam's order, so the grid
	 * sizes must match the file. An IOException ends the process.
	 */
	@Override
	public void readSaveParam(String filename, int observedState[][])
	{
		try (BufferedReader in = new BufferedReader(new FileReader(filename))) {
			String line;
	        boolean hasState = false;
			while ((line = in.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line);
				if (line.equals("%%%%% V/P-table params %%%%%")) {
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
					line = in.readLine();
					vTable[i][j] = Double.valueOf(line);
				}
			}
			for (int i = 0; i < numOfState[0]; i++) {
				for (int j = 0; j < numOfState[1]; j++) {
					for (int k = 0; k < numOfAction[0]; k++) {
						for (int l = 0; l < numOfAction[1]; l++) {
							line = in.readLine();
							pTable[i][j][k][l] = Double.valueOf(line);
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
	 * Settings go out as "%" lines, which the reader skips, so only the four meta values and both
	 * tables are restored.
	 */
	public void writeSaveParam(String filename)
	{
		try {
			PrintStream out = new PrintStream(new FileOutputStream(filename));
			out.println("% state_grid " + numOfState[0] + " act_grid " + numOfAction[0]);
			out.println("% discountRate " + discountRate);
			out.println("% learningRate " + learningRate);
			out.println("% learningRateP " + learningRateP);
			out.println("% gibbsBeta " + gibbsBeta);
			out.println("prevRew " + prevRew);
			out.println("currRew " + currRew);
			out.println("pParam " + pParam);
			out.println("maxRew " + maxRew);
			out.println("%%%%% V/P-table params %%%%%");
			for (int i = 0; i < numOfState[0]; i++) {
				for (int j = 0; j < numOfState[1]; j++) {                   
					out.println(" " + vTable[i][j]);
				}   	
			}
			for (int i = 0; i < numOfState[0]; i++) {
				for (int j = 0; j < numOfState[1]; j++) {
					for (int k = 0; k < numOfAction[0]; k++) {
						for (int l = 0; l < numOfAction[1]; l++) {
				   			out.println(" " + pTable[i][j][k][l]);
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
				// The inverse temperature is gibbsBeta * pWeightBeta, so a larger beta weight
				// favours high preferences more strongly.
				sumOfAction += Math.exp(pTable[currState[0]][currState[1]][i][j] * (gibbsBeta * pWeightBeta));				
			} 
		}
		// Gibbs (softmax) sampling over the action grid with a single random draw
		double random = Math.random();
		search:
		for (int i = 0; i < numOfAction[0]; i++) {		
			for (int j = 0; j < numOfAction[1]; j++) {
				cumProb += Math.exp(pTable[currState[0]][currState[1]][i][j] * (gibbsBeta * pWeightBeta)) / sumOfAction; 
				// If rounding keeps the running total below the draw, no cell is chosen and
				// calcAction keeps its previous indices.
				if (cumProb > random) {
					calcAction[0] = i;
					calcAction[1] = j;
					break search;
				}
			} 
		}
		for (int i = 0; i < actionDim; i++) {
			// Spreads a grid index over 0..actionRangeMax; index 2, range 9 and 5 cells give
			// (int)(2 * 10 / 5) = 4.
			tmpAct[i] = (int)(calcAction[i] * ((actionRangeMax[i] + 1.0d) / numOfAction[i]));
		}
		return tmpAct;
	}

	public void reinforce(double reward) 
	{

		// The effective discount is discountRate / pWeightGamma, and this weight is at least 1. It
		// reads prevState and currState as they stand, so they must already describe the
		// transition that earned the reward.
		double tdError = reward
					+ discountRate  / pWeightGamma * vTable[currState[0]][currState[1]] 
					- vTable[prevState[0]][prevState[1]];

		// The actor and critic share this error: the preference of calcAction's cell moves by
		// learningRateP * pWeightAlphaP, and the critic by learningRate * pWeightAlpha.
		pTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]]
			+= learningRateP * pWeightAlphaP * tdError;
		vTable[prevState[0]][prevState[1]] += learningRate * pWeightAlpha * tdError;
	}

	int stepCount = 0;
	double rewLog = 0.0d;
	double prevRew = 0.0d;
	double currRew = 0.0d;	

	/**
	 * With stepWidth 4 and rewards 1, 2, 3, 2, currRew becomes 2 and the old value shifts into
	 * prevRew before the weights are recomputed.
	 */
	public void rewDevide(double reward)
	{
		rewLog += reward;
		rewWidth++;
		if (rewWidth >= stepWidth) {
			prevRew = currRew;
			currRew = rewLog / stepWidth;
			metaLearning();
			rewLog = 0.0d;
			rewWidth = 0.0d;
		}
	}

	double pParam = 0.0d;
	double prepParam = 0.0d;
	double maxRew = 0.0d;
	double slide = 1.0d;

	public void metaLearning()
	{
		// If the previous call raised pParam, prevRew is zeroed, so this step adds the whole
		// currRew.
		if (prepParam < pParam) {
			prevRew = 0;
		}
		prepParam = pParam;
		pParam += currRew - prevRew;
		// The cap keeps pParam at 0 while rewards rise, and lets it go negative as they fall.
		if (pParam > 0.0d) {
			pParam = 0.0d;
		} 
		if (maxRew < currRew) {
			maxRew = currRew;
		} 
		slide = maxRew * PER_MAX_REW;
		// A zero maxRew would make 6 / slide divide by zero.
		if (slide == 0.0) {
			slide = 1.0;
		}
		// With slide 6, pParam 0 gives about 1 + MAX * 0.0025, pParam -6 gives 1 + MAX / 2, and
		// lower values approach 1 + MAX.
		pWeightAlpha  = 1.0d + MAX_WEIGHT_ALPHA   / (1 + Math.exp((6 / (slide)) * (pParam + slide)));
		pWeightAlphaP = 1.0d + MAX_WEIGHT_ALPHA_P / (1 + Math.exp((6 / (slide)) * (pParam + slide)));
		pWeightGamma  = 1.0d + MAX_WEIGHT_GAMMA   / (1 + Math.exp((6 / (slide)) * (pParam + slide)));
		pWeightBeta   = 1.0d + MAX_WEIGHT_BETA    / (1 + Math.exp((6 / (slide)) * (pParam + slide)));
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
		log += "alphaP " + " " + pWeightAlphaP + " ";
		log += "beta " + " " + pWeightBeta + " ";
		log += "gamma " + " " + pWeightGamma;
		return log;
	}

	/**
	 * Column 0 of rows 0 to 3 gets the alpha, alphaP, beta and gamma weights.
	 */
	public double[][] getParamArray()
	{
		super.getParamArray();
		logParam[0][0] = pWeightAlpha;
		logParam[1][0] = pWeightAlphaP;
		logParam[2][0] = pWeightBeta;
		logParam[3][0] = pWeightGamma;
		return logParam;
	}


	public String getMetaParamLog()
	{
		return pParam + " " + prevRew + " " + currRew + " " + maxRew + " " + stepWidth;
	}

	public double[] getMetaParamArray()
	{
		super.getMetaParamArray();
		logMetaParam[0] = pParam;
		logMetaParam[1] = prevRew;
		logMetaParam[2] = currRew;
		logMetaParam[3] = maxRew;
		logMetaParam[4] = stepWidth;
		return logMetaParam;
	}

	
	/**
	 * Builds one "a<action> -> s<state> <reward>" line per observed dimension and drops the last
	 * newline; getRewardLog builds the same text.
	 */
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
