/*
 * Writes the four logs as binary records through buffered DataOutputStreams. The constructor opens
 * the files. writeHeader turns the names into IDs and writes a header to each log, and the record
 * writers then choose field widths from the stored environment ID through writeInteger and
 * writeDecimal. close flushes the buffers and closes the streams.
 */
package misc;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ロギング処理(バイナリ版)
 */


public class LoggingBinary extends Logging{

  //各ログ
  static DataOutputStream pParamLog = null;
  /**
   * The streams are static, so each new instance reopens the files and replaces the streams that
   * every instance uses.
   */
  static DataOutputStream pMetaParamLog = null;
  static DataOutputStream pRewardPreLog = null;
  static DataOutputStream pRewardLog = null;

  public LoggingBinary(){
    //各ログファイルを開く
    try {
      // FileOutputStream truncates any existing file, and a failure to open ends the process with
      // status -1.
      pParamLog = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(P_PARAM_LOG)));
      pRewardLog = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(P_REWARD_LOG)));
      if(!P_REWARD_PRE_LOG.equals("")){//P_REWARD_PRE_LOGが指定されていたら
        pRewardPreLog = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(P_REWARD_PRE_LOG)));
      }
      pMetaParamLog = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(P_META_PARAM_LOG)));
    } catch (IOException e) {
      e.printStackTrace();
      System.exit(-1);
    }
   }

  public void close(){

    try {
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

    } catch (IOException e) {
      e.printStackTrace();
    }

  }


  /**
   * Width follows envID: ARM uses 2 bytes, MAZE 1 byte, and anything else 4 bytes. The casts drop
   * high bits, so 300 written as a MAZE byte reads back as 44.
   */
  void writeInteger(DataOutputStream dos,int value){
    try {
      //環境ごとに型を変えて書き出し
      if(envID.equals(ID_ENV_ARM)){
        dos.writeShort((short) value);
      }else if(envID.equals(ID_ENV_MAZE)){
        dos.writeByte((byte) value);
      }else{
        dos.writeInt(value);
      }
    } catch (IOException e) {
      // Write errors are printed and the call returns normally, so the caller gets no sign that a
      // record was lost.
      e.printStackTrace();
    }
  }

  /**
   * MAZE stores 4-byte floats and everything else 8-byte doubles, so a reader needs the envID from
   * the header to parse the records.
   */
  void writeDecimal(DataOutputStream dos,double value){
    try {
      //環境ごとに型を変えて書き出し
      if(envID.equals(ID_ENV_ARM)){
        dos.writeDouble(value);
      }else if(envID.equals(ID_ENV_MAZE)){
        dos.writeFloat((float) value);
      }else{
        dos.writeDouble(value);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void writeHeader(String proposal, String algorithm, String environment, short inputNum, short outputNum) {

    propID = getProposalID(proposal);
    algID = getAlgorithmID(algorithm);
    envID = getEnvironmentID(environment);

    // The header is nine characters, and writeChars stores two bytes per char, so each prefixed
    // header takes 24 bytes and is followed by two big-endian shorts.
    String header = propID + algID + envID;

    try {
      // The param and meta-param logs get a header only when the proposal is not NML.
      if (!propID.equals(ID_PROP_NORMAL)){ //取り扱う提案手法がNORMALでない場合のみ
        pParamLog.writeChars(ID_PARAM + header); //ヘッダー書き込み
        pParamLog.writeShort(inputNum); //入力層ユニット数書き込み
        pParamLog.writeShort(outputNum); //出力層ユニット数書き込み
        pMetaParamLog.writeChars(ID_META_PARAM + header); //ヘッダー書き込み
        pMetaParamLog.writeShort(inputNum); //入力層ユニット数書き込み
        pMetaParamLog.writeShort(outputNum); //出力層ユニット数書き込み
      }
      pRewardLog.writeChars(ID_REWARD + header); //ヘッダー書き込み
      pRewardLog.writeShort(inputNum);
      pRewardLog.writeShort(outputNum);

      if(!P_REWARD_PRE_LOG.equals("")){//RewardPre が存在する場合のみ
        pRewardPreLog.writeChars(ID_REWARD_PRE + header); //ヘッダー書き込み
        pRewardPreLog.writeShort(inputNum);
        pRewardPreLog.writeShort(outputNum);
      }

    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  /**
   * Writes rows 0, 2 and 3, with row 1 placed between them only for actor-critic, and no
   * separators. Row lengths are not stored, so a reader must know them.
   */
  public void writeParamLog(double[][]param) {
    //w1(ネットワークの入力部からリミットへの重み)の書き込み
    for(int i = 0; i < param[0].length; i++){
      writeDecimal(pParamLog,param[0][i]);
    }

    //w2(ネットワークのバイアス部からリミットへの重み)の書き込み
    if(algID.equals(ID_ALG_ACTORCRITIC)){
      for(int i = 0; i < param[1].length; i++){
        writeDecimal(pParamLog,param[1][i]);
      }
    }

    //w1Sigma(ネットワークの入力部から分散への重み)の書き込み
    for(int i = 0; i < param[2].length; i++){
      writeDecimal(pParamLog,param[2][i]);
    }

    //w2Sigma(ネットワークのバイアス部から分散への重み)の書き込み
    for(int i = 0; i < param[3].length; i++){
      writeDecimal(pParamLog,param[3][i]);
    }
   }

  public void writeMetaParamLog(double[] metaParam){
    //メタパラメータの書き出し
    for(int i = 0; i < metaParam.length; i++){
      writeDecimal(pMetaParamLog,metaParam[i]);
    }
  }

  /**
   * A record is action, state and reward in the widths chosen by envID; under MAZE it takes 1+1+4
   * = 6 bytes.
   */
  public void writeRewardLog(int action, int state, double reward){
    //補正後報酬の書き込み
      writeInteger(pRewardLog,action); //行動をログに保存
      writeInteger(pRewardLog,state); //状態遷移後の状態をログに保存
      writeDecimal(pRewardLog,reward); //補正後報酬をログに保存
  }

  public void writeRewardPreLog(int action, int state, double reward){
    //補正前報酬の書き込み
    writeInteger(pRewardPreLog,action); //行動をログに保存
    writeInteger(pRewardPreLog,state); //状態遷移後の状態をログに保存
    writeDecimal(pRewardPreLog,reward); //補正前報酬をログに保存
  }
}
