/*
 * A tabular Q-learning agent over a two-dimensional state grid and a two-dimensional action grid
 * that tunes its own discount rate, learning rate and Boltzmann inverse temperature as it runs.
 * selectAction samples an action from a softmax over the current state's Q values, and reinforce
 * applies a TD update to the previous state and the chosen action. rewDevide updates a mid-term
 * and a long-term reward average on every step, and at the end of each window of stepWidth steps
 * it calls metaLearning. metaLearning shifts the log-domain base values using the random
 * perturbations that were in force during that window, draws new perturbations and rewrites
 * discountRate, learningRate and gibbsBeta. writeSaveParam stores the parameters as key/value
 * lines, then a marker line, then the Q-table, and readSaveParam reads that layout back.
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

/**
 * 先行研究 Shweighoferのメタ学習をする
 * 　コンストラクタ
 * 　　メタ学習のパラメータ
 * 　readSaveParam
 * 　writeSaveParam
 * 　reinforce
 * 　rewDevide
 * 　metaLearning
 *   ゲッター
 *   　ログなど
 *
 */
public class SchweighoferQLearning extends QLearning {

	final static String PROPOSAL = "Schweighofer";
	final static String PROPERTIES_FILE = "./properties/SchweighoferQLearning.properties";

	/**
	 * τと効果減衰定数を同じにする
	 */
	final static boolean EQUIVALENCE_TAU_AND_N = true;

	/**
	 * ニューロモジュレータの初期値
	 * 自然対数をとった値で持つ
	 *
	 */
	double gamma_b0 = Math.log(10.);	// 割引率
	/**
	 * With zero perturbation these map through metaLearning to a discount of 1 - 1/10 = 0.9, a
	 * learning rate of 10/100 = 0.1 and a gibbsBeta of 10/3 ≈ 3.33.
	 */
	double alpha_b0 = Math.log(10.);				// 学習率
	double beta_b0 = Math.log(10. / 3.);			// 探査率

	/**
	 * ニューロモジュレータとは別の,ランダムな値を表す
	 *
	 */
	double sigma_g = 0.;
	/**
	 * These start at 0, so the first metaLearning call leaves the bases unchanged. After that,
	 * each one holds the perturbation that was active during the window that just ended.
	 */
	double sigma_a = 0.;
	double sigma_b = 0.;

	/**
	 * updateMaxRew receives rewMT at the end of each window and is used to reset maxMT. sameMaxRew
	 * receives maxMT after each meta-learning step. Both constructors build them with sizes 20 and
	 * 5.
	 */
	CycleArray sameMaxRew;
	CycleArray updateMaxRew;

	/**
	 * @param numOfState 各次元の状態数
	 * @param numOfAction 各次元の行動数
	 */
	public SchweighoferQLearning(int[] numOfState, int[] numOfAction) {
		super(numOfState, numOfAction);

		updateMaxRew = new CycleArray(5);
		sameMaxRew = new CycleArray(20);

	}

	/**
	 *
	 * @param fileName 読み込むファイル
	 * @param numOfState 各次元の状態数
	 * @param numOfAction 各次元の行動数
	 */
	public SchweighoferQLearning(String fileName, int[] numOfState, int[] numOfAction) {
		super(fileName, numOfState, numOfAction);

		updateMaxRew = new CycleArray(5);
		sameMaxRew = new CycleArray(20);
	}

	/**
	 * 保存ファイルからパラメータとQテーブルを読み込む
	 */
	public void readSaveParam(String fileName, int[][] states) {
		double value;
		int stateFlag = 0;

		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			String line;
			while ((line = br.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line);
				// The marker ends the key section, and every following line is read as a Q value.
				// Lines starting with % are header notes and are skipped, as are blank lines and
				// unknown keys. A key with no value leaves its field unchanged.
				if (line.equals("%%%%% Q-table params %%%%%")) {
					break;
				} else if (st.hasMoreTokens() && !line.startsWith("%")) {

					String key = st.nextToken();
					if (key.equals("rewMT")) {
						if (st.hasMoreTokens()) {
							rewMT = Double.valueOf(st.nextToken()).doubleValue();
						}
					} else if (key.equals("rewLT")) {
						if (st.hasMoreTokens()) {
							rewLT = Double.valueOf(st.nextToken()).doubleValue();
						}
					} else if (key.equals("gamma_b0")) {
						if (st.hasMoreTokens()) {
							gamma_b0 = Double.valueOf(st.nextToken()).doubleValue();
						}
					} else if (key.equals("alpha_b0")) {
						if (st.hasMoreTokens()) {
							alpha_b0 = Double.valueOf(st.nextToken()).doubleValue();
						}
					} else if (key.equals("beta_b0")) {
						if (st.hasMoreTokens()) {
							beta_b0 = Double.valueOf(st.nextToken()).doubleValue();
						}
					} else if (key.equals("sigma_g")) {
						if (st.hasMoreTokens()) {
							sigma_g = Double.valueOf(st.nextToken()).doubleValue();
						}
					} else if (key.equals("sigma_a")) {
						if (st.hasMoreTokens()) {
							sigma_a = Double.valueOf(st.nextToken()).doubleValue();
						}
					} else if (key.equals("sigma_b")) {
						if (st.hasMoreTokens()) {
							sigma_b = Double.valueOf(st.nextToken()).doubleValue();
						}
					} else if (key.equals("discountRate")) {
						if (st.hasMoreTokens()) {
							discountRate = Double.valueOf(st.nextToken()).doubleValue();
						}
					} else if (key.equals("learningRate")) {
						if (st.hasMoreTokens()) {
							learningRate = Double.valueOf(st.nextToken()).doubleValue();
						}
					} else if (key.equals("gibbsBeta")) {
						if (st.hasMoreTokens()) {
							gibbsBeta = Double.valueOf(st.nextToken()).doubleValue();
						}
					} else if (key.equals("prevState")) {
						if (st.hasMoreTokens()) {
							// A single number is truncated to int and copied into every observed
							// dimension.
							value = Double.valueOf(st.nextToken()).doubleValue();
							for (int i = 0; i < observeDim; i++)
								prevState[i] = (int) value;
							stateFlag = 1;
						}
					} else if (key.equals("currState")) {
						if (st.hasMoreTokens()) {
							value = Double.valueOf(st.nextToken()).doubleValue();
							setState(value);
							for (int i = 0; i < observeDim; i++)
								currState[i] = (int) value;
							stateFlag = 1;
						}
					}
				}
			}

			// The caller's states array is filled only when a prevState or currState key was
			// present. Row 0 gets prevState and row 1 gets currState. writeSaveParam writes
			// neither key, so a file it produced leaves states untouched.
			if (stateFlag != 0) {
				for (int i = 0; i < observeDim; i++) {
					states[0][i] = prevState[i];
					states[1][i] = currState[i];
				}
			}

			// Exactly one line is read per Q entry, in the same i, j, k, l nesting that
			// writeSaveParam uses. Double.valueOf trims the leading space that writeSaveParam
			// writes.
			for (int i = 0; i < numOfState[0]; i++) {
				for (int j = 0; j < numOfState[1]; j++) {
					for (int k = 0; k < numOfAction[0]; k++) {
						for (int l = 0; l < numOfAction[1]; l++) {
							line = br.readLine();
							qTable[i][j][k][l] = Double.valueOf(line).doubleValue();
						}
					}
				}
			}
		} catch (IOException e) {
			// Any read failure ends the whole process with status -1.
			e.printStackTrace();
			System.exit(-1);
		}

	}

	/**
	 * パラメータとQテーブルをファイルに書き出す
	 */
	public void writeSaveParam(String fileName) {

		try {
			PrintStream ps = new PrintStream(new FileOutputStream(fileName));
			// These %-prefixed lines are notes only and are ignored on reading. They report the
			// grid sizes of the first dimension only.
			ps.println("% state_grid " + numOfState[0] + " act_grid " + numOfAction[0]);
			ps.println("% mu_d " + mu_d + " nu " + nu);
			ps.println("% tau1 " + tau1 + " tau2 " + tau2);
			ps.println("% step_width " + stepWidth);

			ps.println("rewMT " + rewMT);
			ps.println("rewLT " + rewLT);

			ps.println("gamma_b0 " + gamma_b0);
			ps.println("alpha_b0 " + alpha_b0);
			ps.println("beta_b0 " + beta_b0);

			ps.println("sigma_g " + sigma_g);
			ps.println("sigma_a " + sigma_a);
			ps.println("sigma_b " + sigma_b);

			ps.println("discountRate " + discountRate);
			ps.println("learningRate " + learningRate);
			ps.println("gibbsBeta " + gibbsBeta);

			// This marker must match, character for character, the string readSaveParam stops at.
			ps.println("%%%%% Q-table params %%%%%");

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

		} catch (IOException e) {
			// A file that cannot be opened surfaces as an unchecked exception rather than ending
			// the process.
			throw new UncheckedIOException(e);
		}
	}

	public double[] selectAction() {
		double prob = 0;
		double tempProb = 0;
		double[] actions;
		int action1, action2;

		actions = new double[actionDim];
		Arrays.fill(actions, 0.);		// init

		/**
		 * 最初のループでボルツマン分布の正規化項を求め,
		 * 次のループで累積確率から行動をサンプリングする
		 */
		for (action1 = 0; action1 < numOfAction[0]; action1++) {
			for (action2 = 0; action2 < numOfAction[1]; action2++) {

				/**
				 * NaN回避
				 */
				if (qTable[currState[0]][currState[1]][action1][action2] * gibbsBeta > 400) {
					qTable[currState[0]][currState[1]][action1][action2] = 400. / gibbsBeta;
				}
				prob += Math.exp(qTable[currState[0]][currState[1]][action1][action2] * gibbsBeta);
			}
		}

		// The cumulative probability is compared with a uniform draw in [0,1). For example, with
		// probabilities 0.25 and 0.75 and a draw of 0.4, the first total of 0.25 fails and the
		// second total of 1.0 picks the second action. If no total exceeds the draw, calcAction
		// keeps its previous value.
		double val = Math.random();

		for (action1 = 0; action1 < numOfAction[0]; action1++) {
			for (action2 = 0; action2 < numOfAction[1]; action2++) {

				// The same clip is applied here so that each term matches the one added to the
				// normaliser.
				if (qTable[currState[0]][currState[1]][action1][action2] * gibbsBeta > 400) {
					qTable[currState[0]][currState[1]][action1][action2] = 400. / gibbsBeta;
				}
				tempProb += Math.exp(qTable[currState[0]][currState[1]][action1][action2] * gibbsBeta) / prob;
				if (tempProb > val) {
					calcAction[0] = action1;
					calcAction[1] = action2;
					break;
				}
			}
			if (tempProb > val) {
				break;
			}
		}

		for (int i = 0; i < actionDim; i++) {
			// The grid index is scaled to the action range and truncated. For example, with
			// actionRangeMax 99 and 10 actions, index 3 gives 3 × 100/10 = 30.
			actions[i] = (int) ((calcAction[i]) * ((actionRangeMax[i] + 1.) / numOfAction[i]));
		}
		return actions;
	}

	/**
	 * TD誤差でQ値を更新する
	 */
	public void reinforce(double r) {
		double max_q;

		int state1, state2;

		state1 = currState[0];
		state2 = currState[1];

		maxQ(state1, state2);
		// This reads the best Q value in the current state at maxq1 and maxq2, which are read
		// after maxQ runs.
		max_q = qTable[currState[0]][currState[1]][maxq1][maxq2];

		// The update targets prevState and calcAction, so it must run after the state has advanced
		// and before selectAction overwrites calcAction.
		double temporal_difference = r + discountRate * max_q - qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]];
		qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] += learningRate * temporal_difference;

		// This cap of 700 is looser than the 400 used in selectAction; exp(700) is still finite.
		// selectAction clips again to 400 when it reads the value.
		if (qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] * gibbsBeta > 700) {
			qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] = 700. / gibbsBeta;
		}
	}

	int stepCount = 0;
	double tau1 = 100, tau2 = 100;
	double rewMT = 0, rewLT = 0;
	double maxMT = 0, maxLT = 0;
	/**
	 * rewLog sums the rewards of the current window and is reset at each window end.
	 */
	double rewLog = 0, adaptiveUpdateN;

	/**
	 * 報酬から中期・長期の平均報酬を更新する
	 * MT... middle term(中期的)
	 * LT... long term(長期的)
	 *
	 */
	public void rewDevide(double r) {

		double r_d, rl_d;
		super.rewDevide(r);

		// Both deltas are computed before either average changes, so rewLT moves toward the old
		// rewMT. For example, with tau1 = 100, rewMT = 0 and r = 1, rewMT becomes 0.01 while rewLT
		// does not move on that step.
		r_d = (-rewMT + r) / tau1;
		rl_d = (-rewLT + rewMT) / tau2;
		rewMT += r_d;
		rewLT += rl_d;

		rewLog += r;
		rewWidth++;

		// rewWidth counts the steps in the current window. With stepWidth 0 this branch runs on
		// every step.
		if (rewWidth >= stepWidth) {
			if (maxMT < rewMT) maxMT = rewMT;
			if (maxLT < rewLT) maxLT = rewLT;

			// 直近の中期報酬が横ばいなら,最大値を直近の最大に置き直す
			updateMaxRew.inTern(rewMT);
			// When the recent rewMT values are judged flat within 1% of maxMT and rewMT is above
			// 10% of maxMT, maxMT is replaced by returnMaxData's value over those recent entries.
			// This lets the maximum come down after a plateau.
			if (updateMaxRew.isSameValue(true, maxMT * .01) && rewMT > maxMT * .1) {
				maxMT = updateMaxRew.returnMaxData();
			}

			// metaLearning runs before maxMT is recorded and before the window counters reset.
			metaLearning();
			sameMaxRew.inTern(maxMT);

			stepCount += stepWidth;
			rewLog = 0;
			rewWidth = 0;
		}
	}

	/**
	 * 効果減衰定数...Schweighofer
	 */
	double mu_d = .2;					// MT-LTの差に掛ける係数
	/**
	 * Standard deviation ≈ 0.548, which is a variance of 0.3.
	 */
	double nu = Math.sqrt(0.3);			// 摂動の標準偏差
	/**
	 * These are base plus current perturbation, in the log domain: the values actually turned into
	 * rates.
	 */
	double gamma_b, alpha_b, beta_b;

	public void metaLearning() {
		/**
		 * moduration
		 */
		double temp = mu_d * (rewMT - rewLT);

		// A base moves toward the perturbation it just tried when the mid-term reward beat the
		// long-term one, and away from it otherwise. For example, with rewMT 0.5, rewLT 0.3 and
		// sigma_a 0.4, alpha_b0 rises by 0.2 × 0.2 × 0.4 = 0.016.
		gamma_b0 += temp * sigma_g;
		alpha_b0 += temp * sigma_a;
		beta_b0  += temp * sigma_b;

		/*
		 * 下限・上限でクリップする
		 */
		if (gamma_b0 < 0) {
			gamma_b0 = 0.;
		}
		if (beta_b0 > Math.log(10. / (1. / 3.))) {
			beta_b0  = Math.log(10. / (1. / 3.));
		}
		if (alpha_b0 > Math.log(100./1)) {
			alpha_b0 = Math.log(100. / 1);
		}

		/**
		 * 次の摂動 σ をガウス分布から引く
		 */
		sigma_g = gaussian(  0., nu);
		sigma_a = gaussian(  0., nu);
		sigma_b = gaussian(  0., nu);

		gamma_b = gamma_b0 + sigma_g;
		alpha_b = alpha_b0 + sigma_a;
		beta_b  = beta_b0  + sigma_b;

		// Clamping at 0 keeps the discount in [0,1). For example, gamma_b = 0 gives a discount of
		// 1 - 1 = 0.
		if(gamma_b<0)	{
			gamma_b = 0;
		}

		discountRate = 1. - 1. / Math.exp(gamma_b);
		learningRate = Math.exp(alpha_b) / 100.;
		gibbsBeta    = Math.exp(beta_b);
	}

	public void setUpdateStepWidth(int updateStepWidth) {
		// A negative width is treated as 0. The time constants follow the width but never drop
		// below 5; for example, a width of 50 gives tau1 = tau2 = 50, and a width of 2 gives 5.
		if (updateStepWidth < 0) updateStepWidth = 0;
		this.stepWidth = updateStepWidth;

		if (updateStepWidth < 5.) {
			tau1 = tau2 = 5.;
		} else {
			tau1 = tau2 = updateStepWidth;
		}
	}

	public void printParam() {
		System.out.println("rewMT " + rewMT + " rewLT " + rewLT );
		System.out.println("gamma_b0 " + gamma_b0 + " alpha_b0 " + alpha_b0 + " beta_b0 " + beta_b0);
		System.out.println("sigma_g " + sigma_g + " sigma_a " + sigma_a + " sigma_b " + sigma_b);
		super.printParam();
	}

	/**
	 * Space-separated triples for alpha, beta and gamma, each giving the applied rate, the
	 * perturbed log value and the base log value.
	 */
	public String getParamLog() {
		return
			new StringBuilder()
				.append( "alpha" ).append( " " ).append( learningRate ).append( " " )
				.append( alpha_b ).append( " " ).append( alpha_b0 ).append( " " )
				.append(  "beta" ).append( " " ).append(    gibbsBeta ).append( " " )
				.append(  beta_b ).append( " " ).append(  beta_b0     ).append( " " )
				.append( "gamma" ).append( " " ).append(  discountRate ).append( " " )
				.append( gamma_b ).append( " " ).append( gamma_b0 )
				.toString();
	}
	public double[][] getParamArray() {

		super.getParamArray();

		// After the parent fills logParam, columns 1 and 2 of rows 0, 2 and 3 are overwritten with
		// the perturbed and base log values. Row 1 keeps whatever the parent set.
		logParam[0][1] = alpha_b;
		logParam[0][2] = alpha_b0;

		logParam[2][1] = beta_b;
		logParam[2][2] = beta_b0;

		logParam[3][1] = gamma_b;
		logParam[3][2] = gamma_b0;

		return logParam;
	}
	public String getMetaParamLog() {
		return rewMT + " " + maxMT + " " + rewLT + " " + maxLT;
	}
	public double[] getMetaParamArray() {
		super.getMetaParamArray();
		logMetaParam[0] = rewMT;
		logMetaParam[1] = maxMT;
		logMetaParam[2] = rewLT;
		logMetaParam[3] = maxLT;
		// Slots 0–5 hold the reward averages, their maxima, the window width and nMax, in that
		// order.
		logMetaParam[4] = stepWidth;
		logMetaParam[5] = nMax;
		return logMetaParam;
	}

	/**
	 * One line per observed dimension, with the last newline removed. With observeDim 0 the
	 * substring call throws. getRewardLog builds the same text.
	 */
	public String getPreRewardLog() {
		String tmpStr = "";
		for (int line = 0; line < observeDim; line++) {
			tmpStr += "a" + getAction(line) + " -> s" + getState(line) + " "
							+ getReward()  + " " + rewMT + " " + rewLT + "\n";
		}
		return tmpStr.substring(0, tmpStr.length() - 1);
	}

	public String getRewardLog() {
		String tmpStr = "";
		for (int line = 0; line < observeDim; line++) {
			tmpStr += "a" + getAction(line) + " -> s" + getState(line) + " "
							+ getReward()  + " " + rewMT + " " + rewLT + "\n";
		}
		return tmpStr.substring(0, tmpStr.length() - 1);
	}

	/*
	 * 自分の提案を返す
	 */
	public String returnProposal() {
		// The name string that identifies this meta-learning variant.
		return PROPOSAL;
	}

}
