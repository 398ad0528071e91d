/*
 * Learns a tabular actor-critic policy over a two-axis grid of discrete states and actions.
 * selectAction samples an action cell from a Gibbs softmax over the current state cell's
 * preferences. reinforce then uses the temporal-difference error to update that action's
 * preference and the previous cell's value. Between those calls the base class must move currState
 * into prevState, since reinforce credits calcAction to prevState. Settings come from a properties
 * file or clamping setters, and both tables can be saved to and reloaded from text.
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

public class ActorCritic extends ClientBase{
  //各種定数
  static final String ALGORITHM="ActorCritic";
  static final String PROPOSAL="Normal";
  static final String PROPERTIES_FILE="./properties/ActorCritic.properties";

  double[][][][] pTable; //方策パラメータ 第1,第2引数:観測値 第3,第4引数:行動
  double[][] vTable; //評価パラメータ 第1,第2引数:観測値
  double discountRate=0.9; //割引率
  double learningRate=0.1; //Critic学習率
  double learningRateP=0.02; //Actor学習率
  double gibbsBeta=3.3; //行動選択に関するパラメータ 温度
  int stepWidth=100; //メタレベル学習を行うステップ幅
  double rewWidth=0.0;

  static int[] stateGrid;
  static int[] actGrid;

  //コンストラクタ
  public ActorCritic(int[] stateGrid,int[] actGrid){
    // The base constructor already dispatches to this class's initialize, so the tables exist
    // before the call below allocates them anew.
    super(stateGrid,actGrid);

    //初期化処理
    initialize(stateGrid,actGrid);
  }

  public ActorCritic(String propertiesFile,int[] stateGrid,int[] actGrid){
    this(stateGrid,actGrid);

    //ファイルの読み込み
    readProperties(propertiesFile);
  }

  //初期化
  //@param int[] stateGrid 観測値グリッドパラメータ
  //@param int[] actGrid 行動グリッドパラメータ
  public void initialize(int[] stateGrid,int[] actGrid){
    super.initialize(stateGrid,actGrid);
    pTable=new double[numOfState[0]][numOfState[1]][numOfAction[0]][numOfAction[1]];
    vTable=new double[numOfState[0]][numOfState[1]];
    
  }

  public void readProperties(String fileName){
    Properties prop=new Properties();
    
    // Only IOException is caught, and it keeps the current values. A missing key passes null to a
    // parse call, and that unchecked exception escapes after any earlier keys were applied.
    try(FileInputStream in=new FileInputStream(new File(fileName))){
      prop.load(in);
      //抽出
      discountRate=Double.parseDouble(prop.getProperty("discount_rate"));
      learningRate=Double.parseDouble(prop.getProperty("learning_rate"));
      learningRateP=Double.parseDouble(prop.getProperty("learning_rateP"));
      gibbsBeta=Double.parseDouble(prop.getProperty("gibbs_beta"));
      stepWidth=Integer.parseInt(prop.getProperty("step_width"));
      // Negative widths fall back to 100 here but become 0 in setUpdateStepWidth.
      if(stepWidth<0) stepWidth=100;
    }catch(IOException e){
      e.printStackTrace();
    }
    
  }

  /**
   * Zeroes the critic and gives each preference a Gaussian draw with sigma 1e-5, so every
   * exp(beta*p) is near 1 and the first softmax is nearly uniform.
   */
  public void readSaveParam(){
    for(int i=0;i<numOfState[0];i++)
      for(int j=0;j<numOfState[1];j++){
        vTable[i][j]=0.0;
        for(int k=0;k<numOfAction[0];k++)
          for(int l=0;l<numOfAction[1];l++)
            pTable[i][j][k][l]=gaussian(0.0,0.00001);
      }
  }

  /**
   * Expects writeSaveParam's layout: header lines up to the marker, then critic values, then
   * preferences, one per line in the same index order. Row 0 of state gets prevState and row 1
   * gets currState, but only if the header has such a key.
   */
  public void readSaveParam(String filename,int[][] state){
    try(BufferedReader br=new BufferedReader(new FileReader(filename))){
      String line;
      String key;
      boolean hasState=false;
      Double value;

      while((line=br.readLine())!=null){
        StringTokenizer st=new StringTokenizer(line);
        if(line.equals("%%%%% V/P-table params %%%%%"))
          break;
        if(st.hasMoreTokens()){
          // writeSaveParam's header lines all start with %, so its files restore the tables but no
          // state.
          if(line.startsWith("%")){
            ;
          }else{
            key=st.nextToken();
            if(key.equals("prevState")){
              if(st.hasMoreTokens()){
                // One number fills every dimension with its integer part, and a key without a
                // value is ignored.
                value=Double.valueOf(st.nextToken());
                for(int i=0;i<observeDim;i++)
                  prevState[i]=value.intValue();
                hasState=true;
              }
            }
            else if(key.equals("currState")&&st.hasMoreTokens()){
              value=Double.valueOf(st.nextToken());
              setState(value.doubleValue());
              for(int i=0;i<observeDim;i++)
                currState[i]=value.intValue();
              hasState=true;
            }
          }
        }
      }
      if(hasState)
        for(int i=0;i<observeDim;i++){
          state[0][i]=prevState[i];
          state[1][i]=currState[i];
        }
      for(int i=0;i<numOfState[0];i++)
        for(int j=0;j<numOfState[1];j++){
          // If the file ends early, readLine yields null here and Double.valueOf throws without
          // being caught. The leading space written by writeSaveParam is trimmed by
          // Double.valueOf.
          line=br.readLine();
          vTable[i][j]=Double.valueOf(line).doubleValue();
        }
      
      for(int i=0;i<numOfState[0];i++)
        for(int j=0;j<numOfState[1];j++)
          for(int k=0;k<numOfAction[0];k++)
            for(int l=0;l<numOfAction[1];l++){
              line=br.readLine();
              pTable[i][j][k][l]=Double.valueOf(line).doubleValue();
            }
    }catch(IOException e){
      e.printStackTrace();
      // A read error ends the whole process with status -1.
      System.exit(-1);
    }
  }


  public void writeSaveParam(String filename){
    try{
      PrintStream ps=new PrintStream(new FileOutputStream(filename));

      ps.println("% state_grid "+numOfState[0]+" act_grid "+numOfAction[0]);
      ps.println("% discountRate "+discountRate);
      ps.println("% learningRate "+learningRate);
      ps.println("% learningRateP "+learningRateP);
      ps.println("% gibbsBeta "+gibbsBeta);
      ps.println("%%%%% V/P-table params %%%%%");
      for(int i=0;i<numOfState[0];i++)
        for(int j=0;j<numOfState[1];j++)
          ps.println(" "+vTable[i][j]);
      for(int i=0;i<numOfState[0];i++)
        for(int j=0;j<numOfState[1];j++)
          for(int k=0;k<numOfAction[0];k++)
            for(int l=0;l<numOfAction[1];l++)
              ps.println(" "+pTable[i][j][k][l]);
      ps.close();
    }catch(IOException e){
      throw new UncheckedIOException(e);
    }

  }

  //アクション選択
  public double[] selectAction(){
    double sum=0.0;
    double selection=0.0;
    double[] doubleAction=new double[actionDim];
    Arrays.fill(doubleAction,0.0);

    //e^betaQ(s,a)の総和
    for(int i=0;i<numOfAction[0];i++)
      for(int j=0;j<numOfAction[1];j++)
        sum+=Math.exp(pTable[currState[0]][currState[1]][i][j]*gibbsBeta);
    // The running softmax sum is compared with a uniform draw, and the first cell whose cumulative
    // probability exceeds it wins. With beta 3.3 and preferences 0 and 0.21, the weights are 1 and
    // about 2, so the first cell is picked for draws below about 0.33.
    double prb=Math.random();
    for(int i=0;i<numOfAction[0];i++)
      for(int j=0;j<numOfAction[1];j++){
        selection+=Math.exp(pTable[currState[0]][currState[1]][i][j]*gibbsBeta)/sum;
        if(selection>prb){
          calcAction[0]=i;
          calcAction[1]=j;
          // Setting i to its bound stops the outer loop too. If rounding leaves the sum at or
          // below the draw, calcAction keeps its previous value.
          i=numOfAction[0];
          break;
        }
      }
    // Scales each index by the cell width (max+1)/count and truncates. With actGrid {5,5} the
    // width is 1.0, so index 3 gives 3.0.
    for(int i=0;i<actionDim;i++){
      doubleAction[i]=
        (int)(calcAction[i]*((actionRangeMax[i]+1.0)/(numOfAction[i])));
    }

    return doubleAction;
  }

  //強化学習
  public void reinforce(double reward){
    // delta uses the critic values from before this update. Example: reward 1, gamma 0.9, V(curr)
    // 0.5 and V(prev) 0.2 give delta 1.25. The preference then rises by 0.025 with alphaP 0.02,
    // and V(prev) becomes 0.325 with alpha 0.1.
    double delta=reward+discountRate*vTable[currState[0]][currState[1]]-
      vTable[prevState[0]][prevState[1]];
    pTable[prevState[0]][prevState[1]]
        [calcAction[0]][calcAction[1]]+=learningRateP*delta;
        vTable[prevState[0]][prevState[1]]+=learningRate*delta;
  }

  public void rewDevide(double value){
  }

  //メタ学習
  public void metaLearning(){
  }

  public void setUpdateStepWidth(int width){
    if(width<0) width=0;
    stepWidth=width;
  }

  public int getUpdateStepWidth(){
    return stepWidth;
  }

  /**
   * Setters clamp negatives to zero but put no upper bound on the rates or the discount.
   */
  public void setDiscountRate(double value){
    discountRate=Math.max(value,0.0);
  }

  public double getDiscountRate(){
    return discountRate;
  }

  public void setLearningRate(double value){
    learningRate=Math.max(value,0.0);
  }

  public double getLearningRate(){
    return learningRate;
  }

  public void setLearningRateP(double value){
    learningRateP=Math.max(value,0.0);
  }

  public double getLearningRateP(){
    return learningRateP;
  }

  public void setGibbsBeta(double value){
    gibbsBeta=Math.max(value,0.0);
  }

  public double getGibbsBeta(){
    return gibbsBeta;
  }

  public boolean isParamUpdateStep(){
    if(rewWidth==0.0)
      return true;
    else
      return false;
  }

  public void printParam(){
    System.out.println("discountRate "+discountRate);
    System.out.println("learningRate "+learningRate);
    System.out.println("learningRateP "+learningRateP);
    System.out.println("gibbsBeta "+gibbsBeta);
    System.out.println();
    
    System.out.println("Total size : "+(numOfState[0]*numOfState[1]+
                                        numOfState[0]*numOfState[1]*numOfAction[0]*numOfAction[1]/20.0));
  }

  /**
   * One shared buffer is refilled on each call. Column 0 of rows 0 to 3 holds alpha, alphaP, beta
   * and gamma, overwriting the -1, and the other columns stay 0.
   */
  double[][] logParam=new double[4][3];
  public double[][] getParamArray(){
    for(int i=0;i<logParam.length;i++){
      Arrays.fill(logParam[i],0.0);
      logParam[i][0]=-1;
    }
    logParam[0][0]=learningRate;
    logParam[1][0]=learningRateP;
    logParam[2][0]=gibbsBeta;
    logParam[3][0]=discountRate;

    return logParam;
  }

  double[] logMetaParam=new double[6];
  public double[] getMetaParamArray(){
    Arrays.fill(logMetaParam,0.0);
    return logMetaParam;
  }

  public String getParamLog(){
    String logString=
      "alpha "+learningRate+" "+
      "alphaP "+learningRateP+" "+
      "beta "+gibbsBeta+" "+
      "gamma "+discountRate;
    return logString;
  }

  public String getMetaParamLog(){
    String logString="";
    return logString;
  }

  /**
   * One line for each dimension, without the last trailing newline.
   */
  public String getPreRewardLog(){
    String lastString="";

    for(int i=0;i<observeDim;i++){
      // getAction clamps its index, so the last action repeats if observeDim exceeds actionDim.
      // With observeDim 0 the substring end is -1 and throws.
      lastString+="a"+getAction(i)+" -> s"+getState(i)+" "+getReward()+"\n";
    }

    return lastString.substring(0,lastString.length()-1);
  }

  public String getRewardLog(){
    String lastString="";

    for(int i=0;i<observeDim;i++){
      lastString+="a"+getAction(i)+" -> s"+getState(i)+" "+getReward()+"\n";
    }

    return lastString.substring(0,lastString.length()-1);
  }

  public String returnAlgorithm(){return ALGORITHM;}
  public String returnProposal(){return PROPOSAL;}

}
