/*
 * Holds the discretisation shared by the learning algorithms. initialize turns per-axis grid sizes
 * into observation and action ranges, and into cell counts that size a subclass's tables. Callers
 * store a raw observation, evaluateCurrentState shifts currState into prevState and maps the
 * observation to a cell, and selectAction(0) asks the subclass for a new action. A Box-Muller
 * Gaussian sampler, an FFT search for the reward's period and a monitor-based sleep support the
 * subclasses.
 */
package client;

import misc.CycleArray;
import misc.FFT;

//強化学習アルゴリズムのための抽象クラス
//各アルゴリズムに対応して処理を追加する
abstract class ClientBase{

  //各種定数
  static final boolean DEBUG_FLAG=false;
  static final boolean SAVE_LAST_STATE=false;
  static final boolean FORCE_NOT_CONTROL_N=true;
  //状態、行動(最多のもの、最多のものは配列で書き換え)に対する定数
  static final int CHECK_SAME_VALUE_CYCLE=20; //最近の報酬の開発範囲を計算するサイクル
  static final int CHECK_UPDATE_MAX_REW=5; //直前の報酬最大値を何個分取っておくか
  static final double SAME_SUM_REW_RANGE=0.01;
  static final double MAX_R_THRESHOLD_PER=0.1; //直前の報酬最大値からのパーセンテージ
  static final int UPDATE_N_THRESHOLD=256; //Nの上限閾値
  static final int REWARD_CYCLE_COEFFICIENT=30; //報酬の周期の閾値係数(30サンプルが周期の記憶の範囲)
  boolean controlNFlag=false;

  double[] stateRangeMin; //観測値最小値
  double[] stateRangeMax; //観測値最大値
  double[] stateRangeStep; //観測値補正値
  double[] state; //観測値
  double[] actionRangeMin; //行動最小値
  double[] actionRangeMax; //行動最大値
  double[] actionRangeStep; //行動補正値
  double[] action; //行動
  double reward; //報酬
  //各種コンフィグの値
  int[] numOfState; //観測値空間 縦・横それぞれの配列記述
  int[] numOfAction; //行動空間 縦・横それぞれの配列記述
  int[] prevState={0,0}; //前状態
  int[] currState={0,0}; //現在状態
  int[] calcAction={0,0}; //現在選択行動
  double[] normalAction={0.0,0.0};
  //次元数
  int observeDim;
  int actionDim;

  FFT fft;
  CycleArray rewArr;
  int thresholdFFT;

  static int[] stateGrid;
  static int[] actGrid;

  //コンストラクタ
  //@param int[] stateGrid 観測値グリッドパラメータ
  //@param int[] actGrid 行動グリッドパラメータ
  ClientBase(int[] stateGrid,int[] actGrid){
    initialize(stateGrid,actGrid);
  }

  ClientBase(String propertiesFile,int[] stateGrid,int[] actGrid){
    this(stateGrid,actGrid);
    //ファイルの読み込み
    readProperties(propertiesFile);
  }

  //初期化
  //@param int[] stateGrid 観測値グリッドパラメータ
  //@param int[] actGrid 行動グリッドパラメータ
  public void initialize(int[] stateGrid,int[] actGrid){
    //観測値の初期化
    //次元数計算
    observeDim=stateGrid.length;
    actionDim=actGrid.length;
    // These statics are shared by every instance, so the latest initialize call overwrites them
    // for all.
    ClientBase.stateGrid=stateGrid;
    ClientBase.actGrid=actGrid;
    //前状態・現在状態は最初のマスに戻す
    prevState=new int[]{0,0};
    currState=new int[]{0,0};

    stateRangeMin=new double[observeDim];
    stateRangeMax=new double[observeDim];
    stateRangeStep=new double[observeDim];
    state=new double[observeDim];
    for(int i=0;i<observeDim;i++){
      stateRangeMin[i]=0.0;
      //volatileで0の時は計算に入れない
      if(stateGrid[i]<2){
        stateRangeMax[i]=1.0;
        stateRangeStep[i]=0.0;
      }
      else{
        stateRangeMax[i]=stateGrid[i]-1;
        stateRangeStep[i]=1.0;
      }
    }

    //行動空間の初期化
    actionRangeMin=new double[actionDim];
    actionRangeMax=new double[actionDim];
    actionRangeStep=new double[actionDim];
    action=new double[actionDim];
    for(int i=0;i<actionDim;i++){
      actionRangeMin[i]=0.0;
      //volatileで0の時は計算に入れない
      if(actGrid[i]<2){
        actionRangeMax[i]=1.0;
        actionRangeStep[i]=0.0;
      }
      else{
        actionRangeMax[i]=actGrid[i]-1;
        actionRangeStep[i]=1.0;
      }
    }

    //状態空間数および行動空間数の計算(とりあえず仮に2次元まで対応)
    numOfState=new int[2];
    numOfState[0]=1;
    numOfState[1]=1; //次元数の多いほうに注目
    // Every axis copies stateGrid[0], so only the first grid size counts. An unused second slot
    // stays 1, and more than two dimensions overflow this two-slot array.
    for(int i=0;i<observeDim;i++){
      numOfState[i]=stateGrid[0]; //単純にgrid配列の最初をコピーするだけ
    }
    numOfAction=new int[2];
    numOfAction[0]=1;
    numOfAction[1]=1; //次元数の多いほうに注目
    for(int i=0;i<actionDim;i++){
      numOfAction[i]=actGrid[0]; //単純にgrid配列の最初をコピーするだけ
    }

    //報酬に対するFFT用change
    fft=new FFT();
    // Holds as many rewards as the FFT takes points.
    rewArr=new CycleArray(FFT.SAMPLING_NUM);
    // calcRewCycle searches only spectrum bins above this index.
    thresholdFFT=60;
  }

  public int getActionDimension(){return actionDim;}

  //読み込み系
  abstract void readProperties(String fileName); //Propertiesファイル読み込み

  //学習メソッド
  /**
   * Dimension 0 draws a new action and the other dimensions are read from that same draw, so
   * asking for dimension 0 and then dimension 1 gives the parts of one action.
   */
  public double selectAction(int id){ //アクション選択
    // action holds the subclass's draw, while the getAction accessors read normalAction, a
    // separate array.
    if(id==0) action=selectAction();
    return action[id];
  }
  abstract double[] selectAction(); //アクション選択
  abstract void reinforce(double reward); //強化学習

  /*******************************************************************************/
  public void evaluateCurrentState(){
    for(int i=0;i<observeDim;i++){
      prevState[i]=currState[i];
      // The cell index is the value divided by the width (max+1)/count, truncated. With grid 10
      // the width is 1.0, so 3.7 maps to cell 3. Values at or past max+1 give an index beyond the
      // tables, since nothing clamps it.
      currState[i]=(int)(state[i]/((stateRangeMax[i]+1.0)/(numOfState[i])));
    }
  }

  boolean sw=false; //ガウシアン関数に必要な変数
  double t; //ガウシアン関数
  double u; //ガウシアン関数
  double gaussian(double mu,double sigma){
    if(!sw){
      sw=true;

      // Box-Muller: 1-Math.random() lies in (0,1], so the log never sees zero. One (t,u) pair
      // yields the cosine sample now and the sine sample on the next call.
      t=Math.sqrt(-2.0*Math.log(1.0-Math.random()));

      u=2*Math.PI*Math.random();

      return  sigma*t*Math.cos(u)+mu;
    }
    else{
      sw=false;

      return sigma*t*Math.sin(u)+mu;
    }
  }

  //Get/Set処理
  //get系
  public double getState(int index){
    if(index<0) index=0;
    if(index>=observeDim) index=observeDim-1;
    return state[index];
  }

  public double[] getState(){
    return state;
  }

  public double getAction(int index){
    if(index<0) index=0;
    if(index>=actionDim) index=actionDim-1;
    return normalAction[index];
  }

  public double[] getAction(){
    return normalAction;
  }

  public double getReward(){return reward;}

  /**
   * Loops over all dimensions but keeps only the last one's index, or 0.0 when observeDim is 0.
   */
  public double getPrevState(){
    double temp=0.0;
    for(int i=0;i<observeDim;i++)
      temp=prevState[i];
    return temp;
  }

  public double getCurrState(){
    double temp=0.0;
    for(int i=0;i<observeDim;i++)
      temp=currState[i];
    return temp;
  }

  //set系
  public void setState(int index,double state){ this.state[index]=state; }
  public void setState(double state){
    for(int i=0;i<observeDim;i++)
      this.state[i]=state;
  }
  /**
   * Array setters keep the caller's array itself, so later changes by the caller show through.
   */
  public void setState(double[] state){ this.state=state; }
  public void setAction(int index,double action){ normalAction[index]=action; }
  public void setAction(double action){
    for(int i=0;i<actionDim;i++)
      normalAction[i]=action;
  }
  public void setAction(double[] action){ normalAction=action; }
  public void setReward(double reward){ this.reward=reward; }

  /*******************************************************************************/
  //周期探索をするメソッド
  double calcRewCycle(){
    // Returns SAMPLING_NUM over the peak bin index, rounded to one decimal. It returns -1.0 when
    // no scanned bin has nonzero power or when no bin lies past the threshold.
    double maxPower=0.0;
    int maxIndex=1;
    //フーリエ変換
    fft.setData(rewArr.returnArray(),FFT.CMP_X);

    fft.doFFT();
    double[] real=fft.getData(FFT.CMP_X);
    double[] imag=fft.getData(FFT.CMP_Y);

    //一定値以上の周期を調査
    for(int i=thresholdFFT+1;i<real.length;i++){
      double tempPower=Math.sqrt(Math.pow(real[i],2.0)+Math.pow(imag[i],2.0));
      if(tempPower>=maxPower){
        //パワーと周期を更新
        maxPower=tempPower;
        maxIndex=i;
      }
      else{
        break;
      }
    }

    //存在しないことを判定
    if(maxPower==0.0)
      return -1.0;
    else{
      //報酬の周期を返す
      return roundDecimal((double)FFT.SAMPLING_NUM/maxIndex,1);
    }
  }

  /**
   * Rounds half up at the given decimal place: 3.14159 with 1 gives 31.4159, then 31, then 3.1.
   */
  double roundDecimal(double value,int decimal){
    double tempValue=value;
    tempValue*=Math.pow(10,decimal);
    tempValue=Math.round(tempValue);
    tempValue/=Math.pow(10,decimal);
    return tempValue;
  }

  //スリープ用のメソッド
  //@param long time スリープ時間
  public synchronized void sleep( long time ){
    try {
      // wait needs this object's monitor, hence synchronized. A notify on this object ends the
      // pause early, a time of 0 waits until notified, and an interrupt only prints a trace.
      this.wait( time );
    } catch ( InterruptedException e ){
      e.printStackTrace();
    }
  }
}
