/*
 * Writes the four logs as human-readable lines of text. writeHeader stores the proposal, algorithm
 * and environment IDs and prints a space-separated header line to each log. The parameter writers
 * then use the proposal ID to choose how many entries to print, and the reward writers print one
 * line per call. close flushes and closes the streams.
 */
package misc;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * ロギング処理(テキスト版)
 */
public class LoggingText extends Logging{
  //各ログ
  static PrintStream pParamLog = System.out;
  /**
   * These print to standard output until the constructor opens the files. Being static, they are
   * shared by all instances.
   */
  static PrintStream pMetaParamLog = System.out;
  static PrintStream pRewardPreLog = System.out;
  static PrintStream pRewardLog = System.out;

  //コンストラクタ
  public LoggingText(){
    //各ログファイルを開く
    try {
      // PrintStream writes do not throw IOException, so only opening a file can reach the catch.
      pParamLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(P_PARAM_LOG)));
      pRewardLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(P_REWARD_LOG)));
      if(!P_REWARD_PRE_LOG.equals("")){//P_REWARD_PRE_LOGが指定されていたら。
        pRewardPreLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(P_REWARD_PRE_LOG)));
      }
      pMetaParamLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(P_META_PARAM_LOG)));
    } catch (IOException e) {
      e.printStackTrace();
      System.exit(-1);
    }
  }

  //ログ終了
  public void close(){

    //パラメータログ
    pParamLog.flush();
    pParamLog.close();

    //報酬ログ
    pRewardLog.flush();
    pRewardLog.close();

    //補正前報酬
    if(!P_REWARD_PRE_LOG.equals("")){//P_REWARD_PRE_LOGが指定されていたら
      pRewardPreLog.flush();
      pRewardPreLog.close();
    }

    //メタパラメータログ
    pMetaParamLog.flush();
    pMetaParamLog.close();
  }

  //ログの構造を記述
  public void writeHeader(String proposal, String algorithm, String environment, short inputNum, short outputNum) {
    propID = getProposalID(proposal);
    algID = getAlgorithmID(algorithm);
    envID = getEnvironmentID(environment);

    // Header lines are space-separated; for example, "PRM SCH A_C ARM 3 1" is written for inputNum
    // 3 and outputNum 1.
    if (!propID.equals(ID_PROP_NORMAL)){ //取り扱う提案手法がNORMALでない場合のみ
      pParamLog.println(ID_PARAM + " " + propID + " " + algID + " " + envID + " " + inputNum + " " + outputNum); //重みのログ文字列
      pMetaParamLog.println(ID_META_PARAM + " " + propID + " " + algID + " " + envID + " " + inputNum + " " + outputNum); }
    pRewardLog.println(ID_REWARD + " " + propID + " " + algID + " " + envID + " " + inputNum + " " + outputNum); //内部報酬のログ

    if(!P_REWARD_PRE_LOG.equals("")){//P_REWARD_PRE_LOGが指定されていたら
      pRewardPreLog.println(ID_REWARD_PRE + " " + propID + " " + algID + " " + envID + " " + inputNum + " " + outputNum); }
  }

  //パラメータのログ
  public void writeParamLog(double[][]param) {
    String paramStr = ""; // 文字列としてのデータの保持用
    // NML prints nothing, just as its header was left out of this log.
    if(propID.equals(ID_PROP_NORMAL)){
      return; //取り扱う提案手法がNORMALの場合は記録しない
    }

    // SCH records the first three entries of each row and MIZ the first one; a row shorter than
    // that throws ArrayIndexOutOfBoundsException.
    if(propID.equals(ID_PROP_SCHWEIGHOFER)){//提案手法がSchweighoferの場合特殊な収録が必要

      //w1(ネットワークの入力部からリミットへの重み)の書き込み
      for(int i=0; i<3; i++){
        paramStr += param[0][i] + " ";
      }

      //w2(ネットワークのバイアス部からリミットへの重み)の書き込み
      if(algID.equals(ID_ALG_ACTORCRITIC)){
        for(int i=0; i<3; i++){
          paramStr += param[1][i] + " ";
        }
      }

      //w1Sigma(ネットワークの入力部から分散への重み)の書き込み
      for(int i=0; i<3; i++){
        paramStr += param[2][i] + " ";
      }

      //w2Sigma(ネットワークのバイアス部から分散への重み)の書き込み
      for(int i=0; i<3; i++){
        paramStr += param[3][i] + " ";
      }
    }else if(propID.equals(ID_PROP_MIZUNO)){//提案手法がMizunoの場合

      //w1(ネットワークの入力部からリミットへの重み)の書き込み
      for(int i=0; i<1; i++){
        paramStr += param[0][i] + " ";
      }

      //w2(ネットワークのバイアス部からリミットへの重み)の書き込み
      if(algID.equals(ID_ALG_ACTORCRITIC)){
        for(int i=0; i<1; i++){
          paramStr += param[1][i] + " ";
        }
      }

      //w1Sigma(ネットワークの入力部から分散への重み)の書き込み
      for(int i=0; i<1; i++){
        paramStr += param[2][i] + " ";
      }

      //w2Sigma(ネットワークのバイアス部から分散への重み)の書き込み
      for(int i=0; i<1; i++){
        paramStr += param[3][i] + " ";
      }

    }else{ //その他の提案手法
      // Any other proposal ID, including NUL, prints every row in full.
      for(int i=0; i<param.length; i++){
        for(int j=0; j<param[i].length; j++){
          paramStr += param[i][j] + " ";
        }
      }
    }
    // Strips the trailing space; if nothing was added, the end index is −1 and substring throws
    // StringIndexOutOfBoundsException.
    pParamLog.println(paramStr.substring(0,paramStr.length()-1)); //重みのログ文字列書き込み 文字列最後のスペースを消す
  }

  //メタパラメータのログ
  public void writeMetaParamLog(double metaParam[]){
    String metaParamStr = "";

    if(propID.equals(ID_PROP_NORMAL)){
      return;//取り扱う提案手法がNORMALの場合は記録しない
    }

    // SCH keeps the first two meta-parameters, MIZ the first five, and other proposals all of
    // them.
    if(propID.equals(ID_PROP_SCHWEIGHOFER)){ //提案手法がSchweighoferの場合は特殊な収録が必要
      for(int i=0; i<2; i++){
        metaParamStr += metaParam[i] + " ";
      }
    }else if(propID.equals(ID_PROP_MIZUNO)){ //提案手法がMizunoの場合は特殊な収録が必要
      for(int i=0; i<5; i++){
        metaParamStr += metaParam[i] + " ";
      }
    }else{
      for(int i=0; i<metaParam.length; i++){
        metaParamStr += metaParam[i] + " ";
      }
    }
    pMetaParamLog.println(metaParamStr.substring(0,metaParamStr.length()-1)); //メタパラメータ文字列
  }

  //報酬のログ
  public void writeRewardLog(int action, int state, double reward){
    // Each line reads "a<action> -> s<state> <reward>", for example "a2 -> s5 0.5".
    String str = "";
      //補正後報酬のログ文字列
      str = "a" + action + " -> s" + state + " " + reward;
      //報酬ログの出力
      pRewardLog.println(str);
  }

  /**
   * Writes only when the pre-reward file name is non-empty, the same test the constructor used
   * when opening that file.
   */
  public void writeRewardPreLog(int action, int state, double rewardPre){
    //補正前報酬のログ
    if(!P_REWARD_PRE_LOG.equals("")){ //P_REWARD_PRE_LOGが指定されていたら
      String str = "";
      //補正前報酬のログ文字列
      str = "a" + action + " -> s" + state + " " + rewardPre;
      //補正前報酬ログの出力
      pRewardPreLog.println(str);
    }
  }

}
