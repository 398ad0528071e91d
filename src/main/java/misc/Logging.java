/*
 * Base class for the loggers. It holds the four log file names, three-character IDs for the
 * proposal, algorithm, environment and record kind, and the IDs of the current run. Its lookup
 * methods turn names into IDs. Subclasses implement the abstract writers: writeHeader stores the
 * IDs that the other writers consult, and close ends the logs.
 */
package misc;

/**
 * ロギング処理
 */


abstract class Logging {

  //各ログファイル
  final static String P_PARAM_LOG = "P_param.log"; //重みのログ
  final static String P_META_PARAM_LOG = "P_metaParam.log"; //メタパラメータのログ
  final static String P_REWARD_LOG = "P_reward.log"; //内部報酬のログ
  final static String P_REWARD_PRE_LOG = "P_reward.pre.log"; //外部報酬のログ

  //各種ID
  final static String ID_NULL = "NUL";
  /**
   * Each ID is exactly three characters, so the headers built from them have a fixed length.
   */
  final static String ID_PROP_NORMAL = "NML";
  final static String ID_PROP_SCHWEIGHOFER = "SCH";
  final static String ID_PROP_MIZUNO = "MIZ";
  final static String ID_ALG_QLEARNING = "QLN";
  final static String ID_ALG_ACTORCRITIC = "A_C";
  final static String ID_ENV_ARM = "ARM";
  final static String ID_ENV_MAZE = "MAZ";
  final static String ID_PARAM = "PRM";
  final static String ID_META_PARAM = "MPR";
  final static String ID_REWARD = "ARW";
  final static String ID_REWARD_PRE = "BRW";

  /**
   * Subclass writeHeader sets these; until it runs, the writers see ID_NULL.
   */
  String propID = ID_NULL;
  String algID = ID_NULL;
  String envID = ID_NULL;

  /** 提案手法文字列をIDに変換 */
  String getProposalID(String propName) {
    // Matches exact, case-sensitive names, and any other name gives ID_NULL. A null name throws
    // NullPointerException. Only the result is returned; the propID field is left unchanged.
    String propID = "";
    if (propName.equals("Normal")) {
      propID = ID_PROP_NORMAL;
    } else if (propName.equals("Schweighofer")) {
      propID = ID_PROP_SCHWEIGHOFER;
    } else if (propName.equals("Mizuno")) {
      propID = ID_PROP_MIZUNO;
    } else {
      propID = ID_NULL;
    }
    return propID;
  }

  String getAlgorithmID(String algName) {
    String algID = "";
    if (algName.equals("QLearning")) {
      algID = ID_ALG_QLEARNING;
    } else if (algName.equals("ActorCritic")) {
      algID = ID_ALG_ACTORCRITIC;
    } else {
      algID = ID_NULL;
    }
    return algID;
  }

  String getEnvironmentID(String envName) {
    String envID = "";
    if (envName.equals("Arm")) {
      envID = ID_ENV_ARM;
    } else if (envName.equals("Maze")) {
      envID = ID_ENV_MAZE;
    } else {
      envID = ID_NULL;
    }
    return envID;
  }

  /**
   * Stores the three IDs that decide how the later records are laid out.
   */
  abstract void writeHeader(String proposal, String algorithm, String environment, short inputNum, short outputNum);
  abstract void writeParamLog(double[][] param); //ネットワークの重みを記録
  abstract void writeRewardLog(int action, int state, double reward); //内部報酬を記録
  abstract void writeRewardPreLog(int action, int state, double reward); //外部報酬を記録
  abstract void writeMetaParamLog(double[] metaParam); //メタパラメータを記録
  abstract void close(); //ファイルの終了
}
