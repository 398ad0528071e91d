/*
 * Runs a reinforcement-learning agent through a grid maze and animates it in an applet, taking one
 * learning step per repaint while the simulation is running. init loads a fixed maze into a Maze,
 * builds the learner from the maze's observation and action attributes, sizes the cells, and lays
 * out the AWT controls at absolute positions. A background thread started by start() calls repaint
 * every speed milliseconds. Each paint first calls content(), which picks an action, runs it in
 * the maze and feeds the reward and new state back to the learner, and then redraws the maze into
 * an offscreen image. The buttons, choices and scrollbars change the run state, the maze, the
 * emergency wall and the learner's parameters; env, rl and the thread reference are static and
 * shared by every code path.
 */
import client.MizunoQLearning;

import environment.Maze;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;

public class MazeApplet extends Applet
  implements ActionListener, ItemListener, AdjustmentListener, Runnable, Serializable{

  final static boolean DEBUG_FLAG = false;
  static int APPLET_WIDTH, APPLET_HEIGHT;
  final static int MONITOR_OFFSET_X = 20, MONITOR_OFFSET_Y = 0, MONITOR_WIDTH = 250, MONITOR_HEIGHT = 250;
  final static int CELL_MARGIN = 2;
  /**
   * Offsets that centre the cell grid inside the 250x250 monitor square; they are recomputed in
   * init and whenever the maze type changes.
   */
  static int MONITOR_PADDING_VERTICAL, MONITOR_PADDING_HORIZONTAL;
  final static int DEFAULT_UPDATE_STEP_SIZE = 100;

  static Maze env;
  static MizunoQLearning rl;
  /**
   * Observation and action attributes taken from the maze and passed to the learner's constructor
   * and to initialize; index 0 is printed as the number of parts.
   */
  static int[] stateGrid;
  static int[] actGrid;
  static boolean emergeFlag = false;
  /**
   * "-1" stands for no emergency wall; otherwise it holds the single character chosen in the
   * emergency list, and it is passed to readMaze on a learning reset.
   */
  static String emergeWall = "-1";
  /**
   * Candidate emergency walls from the maze; listEmergeWalls reads them only up to the first '-'.
   */
  char[] emergeWalls;

  /**
   * Current animation thread; run keeps looping only while this still refers to itself, and
   * volatile lets that loop see stop() setting it to null.
   */
  static volatile Thread main;
  /**
   * Sleep in milliseconds between frames, set from the speed choice.
   */
  static int speed = 100;
  Image osImg;
  Graphics osG;
  Font font, buttonFont;
  FontMetrics fm;
  Image mazeBGImage;
  /**
   * mazeColumn is used as the number of grid rows drawn and mazeRow as the number of columns:
   * paint's outer loop runs over mazeColumn to set cellY, and the inner loop runs over mazeRow to
   * set cellX.
   */
  int mazeColumn, mazeRow, cellSize;
  int mazeType = 0;
  /**
   * Agent trail: slot 0 holds the state before the latest step and slot 1 the state one frame
   * earlier; paint shifts them before each step.
   */
  int[] prevState;

  Choice speedChoice, mazeChoice, emergeChoice;
  Scrollbar alphaScrollbar, alphaPScrollbar;
  Scrollbar betaScrollbar;
  Scrollbar gammaScrollbar;
  Scrollbar nScrollbar;
  Label speedLabel, mazeLabel, emergeLabel;
  Label alphaLabel, alphaPLabel;
  Label betaLabel;
  Label gammaLabel;
  Label nLabel;
  Label countLabel, stateLabel, actLabel, rewardLabel, sumRewLabel;
  Label commentLabel;

  public void init(){

    DecimalFormat format = new DecimalFormat();
    format.applyPattern("###0.000");

    env = new Maze();
    env.setDataType(1);
    env.readMaze(env.getFixedMaze(mazeType));
    stateGrid = env.getObservationAttribute();
    actGrid = env.getActionAttribute();
    System.out.println("State " + stateGrid[0] + " parts\t" + "Action " +  actGrid[0] + " parts");
    actionData = new double[env.getActionDimension()];

    rl = new MizunoQLearning(stateGrid, actGrid);
    // Applet parameters override the learner's defaults before readSaveParam is called; a value
    // that isn't numeric makes Double.valueOf throw and aborts init.
    if(getParameter("gLearningRate") != null) rl.setLearningRate(Double.valueOf(getParameter("gLearningRate")));
    if(getParameter("gGibbsBeta") != null) rl.setGibbsBeta(Double.valueOf(getParameter("gGibbsBeta")));
    if(getParameter("gDiscountRate") != null) rl.setDiscountRate(Double.valueOf(getParameter("gDiscountRate")));
    rl.readSaveParam();

    Dimension d = getSize();
    APPLET_WIDTH = d.width;
    APPLET_HEIGHT = d.height;

    osImg = createImage(APPLET_WIDTH, APPLET_HEIGHT);
    osG = osImg.getGraphics();

    font = new Font("Dialog", Font.PLAIN, 12);
    buttonFont = new Font("Dialog", Font.PLAIN, 10);
    setBackground(Color.white);

    // Image.getWidth and getHeight return -1 until the size is known, so this loop spins until the
    // image has loaded far enough to report both.
    mazeBGImage = getImage(getDocumentBase(), "image/maze_bg.jpg");
    // wait until the background image size is known
		while (mazeBGImage.getWidth(this) == -1 || mazeBGImage.getHeight(this) == -1) ;

    mazeColumn = env.getMazeColumn();
    mazeRow = env.getMazeRow();
    // Each cell gets an equal share of the monitor after a 2-pixel margin on each side; for a 5x5
    // maze, (250 - 2*6) / 5 = 47, and the vertical padding is (250 - 47*5 - 12) / 2 = 1.
    cellSize = Math.min((MONITOR_WIDTH - 2 * (mazeRow + 1)) / mazeRow, (MONITOR_HEIGHT - 2 * (mazeColumn + 1)) / mazeColumn);
    MONITOR_PADDING_VERTICAL = (MONITOR_HEIGHT - (cellSize * mazeColumn) - 2 * (mazeColumn + 1)) / 2;
    MONITOR_PADDING_HORIZONTAL = (MONITOR_WIDTH - (cellSize * mazeRow) - 2 * (mazeRow + 1)) / 2;

    emergeWalls = env.getEmergeWalls();

    prevState = new int[2];
    // Both trail slots start on the start cell, so the first frames draw no stray trail marks.
    Arrays.fill(prevState, env.getMazeStart());

    // With no layout manager, every component appears only where its setBounds call puts it.
    setLayout(null);

    Button startButton = new Button("Start");
    startButton.setFont(buttonFont);
    startButton.setBounds(325, 10, 70, 25);
    startButton.addActionListener(this);

    Button stopButton = new Button("Stop");
    stopButton.setFont(buttonFont);
    stopButton.setBounds(400, 10, 70, 25);
    stopButton.addActionListener(this);

    Button learningResetButton = new Button("Learning Reset");
    learningResetButton.setFont(buttonFont);
    learningResetButton.setBounds(475, 10, 125, 25);
    learningResetButton.addActionListener(this);

    add(startButton);
    add(stopButton);
    add(learningResetButton);

    speedLabel = new Label("Speed");
    speedLabel.setFont(font);
    speedLabel.setBounds(300, 150, 100, 25);

    speedChoice = new Choice();
    speedChoice.setFont(font);
    speedChoice.add("1ms");
    speedChoice.add("10ms");
    speedChoice.add("100ms");
    speedChoice.add("250ms");
    speedChoice.add("500ms");
    speedChoice.add("1s");
    // The preselected 100ms matches the initial value of speed.
    speedChoice.select("100ms");
    speedChoice.addItemListener(this);
    speedChoice.setBounds(400, 150, 50, 25);

    add(speedLabel);
    add(speedChoice);

    mazeLabel = new Label("Maze type");
    mazeLabel.setFont(font);
    mazeLabel.setBounds(300, 200, 100, 25);

    mazeChoice = new Choice();
    mazeChoice.setFont(font);
    // One entry per fixed maze, labelled with its index; itemStateChanged parses that label back
    // into mazeType.
    for(int i = 0; i < env.getFixedMazeNum(); i++) {
      mazeChoice.add(Integer.toString(i));
    }
    mazeChoice.addItemListener(this);
    mazeChoice.setBounds(400, 200, 50, 25);

    add(mazeLabel);
    add(mazeChoice);

    emergeLabel = new Label("Emergency");
    emergeLabel.setFont(font);
    emergeLabel.setBounds(300, 225, 100, 25);

    emergeChoice = new Choice();
    emergeChoice.setFont(font);
    listEmergeWalls();
    emergeChoice.addItemListener(this);
    emergeChoice.setBounds(400, 225, 50, 25);

    add(emergeLabel);
    add(emergeChoice);

    // The αp controls exist only for the "ActorCritic" algorithm; otherwise alphaPLabel and
    // alphaPScrollbar stay null, and later code checks the same string before using them.
    if(rl.returnAlgorithm().equals("ActorCritic")) {
      alphaPLabel = new Label("αp:" + format.format(rl.getLearningRateP()));
      alphaPLabel.setFont(font);
      alphaPLabel.setBounds(25, 275, 75, 20);

      // The rate is scaled by 100 into the scrollbar. With a maximum of 110 and a visible amount
      // of 10, the highest reachable value is 100, so the rate ranges from 0 to 1.00.
      alphaPScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, (int)(rl.getLearningRateP() * 100), 10, 0, 110);
      alphaPScrollbar.addAdjustmentListener(this);
      alphaPScrollbar.setBounds(100, 275, 500, 20);

      add(alphaPLabel);
      add(alphaPScrollbar);
    }

    alphaLabel = new Label("α :" + format.format(rl.getLearningRate()));
    alphaLabel.setFont(font);
    alphaLabel.setBounds(25, 305, 75, 20);

    alphaScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, (int)(rl.getLearningRate() * 100), 10, 0, 110);
    alphaScrollbar.addAdjustmentListener(this);
    alphaScrollbar.setBounds(100, 305, 500, 20);

    add(alphaLabel);
    add(alphaScrollbar);

    betaLabel = new Label("β :" + format.format(rl.getGibbsBeta()));
    betaLabel.setFont(font);
    betaLabel.setBounds(25, 335, 75, 20);

    // β uses a scale of 10 instead of 100, so the reachable values 0..100 map to 0.0..10.0.
    betaScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, (int)(rl.getGibbsBeta() * 10), 10, 0, 110);
    betaScrollbar.addAdjustmentListener(this);
    betaScrollbar.setBounds(100, 335, 500, 20);

    add(betaLabel);
    add(betaScrollbar);

    gammaLabel = new Label("γ :" + format.format(rl.getDiscountRate()));
    gammaLabel.setFont(font);
    gammaLabel.setBounds(25, 365, 75, 20);

    gammaScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, (int)(rl.getDiscountRate() * 100), 10, 0, 110);
    gammaScrollbar.addAdjustmentListener(this);
    gammaScrollbar.setBounds(100, 365, 500, 20);

    add(gammaLabel);
    add(gammaScrollbar);

    // The n controls exist only when the proposal mode isn't "Normal"; paint applies the same test
    // before touching nLabel and nScrollbar.
    if(!rl.returnProposal().equals("Normal")) {
      nLabel = new Label(" n :" + format.format(rl.getUpdateStepWidth()));
      nLabel.setFont(font);
      nLabel.setBounds(25, 395, 75, 20);

      // The scrollbar starts at 100 whatever the learner's current step width is, and it reaches
      // 1..1000 (1010 minus a visible amount of 10).
      nScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, DEFAULT_UPDATE_STEP_SIZE, 10, 1, 1010);
      nScrollbar.addAdjustmentListener(this);
      nScrollbar.setBounds(100, 395, 500, 20);

      add(nLabel);
      add(nScrollbar);
    }

    Button countResetButton = new Button("Count Reset");
    countResetButton.setFont(buttonFont);
    countResetButton.setBounds(500, 50, 100, 25);
    countResetButton.addActionListener(this);
    countLabel = new Label("Count :");
    countLabel.setFont(font);
    countLabel.setBounds(300, 50, 150, 20);

    add(countLabel);
    add(countResetButton);

    stateLabel = new Label("State :");
    stateLabel.setFont(font);
    stateLabel.setBounds(300, 75, 125, 20);
    actLabel = new Label("Action :");
    actLabel.setFont(font);
    actLabel.setBounds(450, 75, 125, 20);


    Button rewardResetButton = new Button("Reward Reset");
    rewardResetButton.setFont(buttonFont);
    rewardResetButton.setBounds(500, 100, 100, 25);
    rewardResetButton.addActionListener(this);
    rewardLabel = new Label("Reward :");
    rewardLabel.setFont(font);
    rewardLabel.setBounds(300, 100, 200, 20);
    sumRewLabel = new Label("Total Reward :");
    sumRewLabel.setFont(font);
    sumRewLabel.setBounds(300, 125, 300, 20);

    add(stateLabel);
    add(actLabel);
    add(rewardLabel);
    add(sumRewLabel);
    add(rewardResetButton);

    commentLabel = new Label("");
    commentLabel.setBounds(50, 250, APPLET_WIDTH - 50, 20);

    add(commentLabel);

    // main is still null when this runs from init, so the loop condition fails at once and the
    // call returns without painting.
    run();

  }

  /**
   * Creates the animation thread only when none is running, so pressing Start repeatedly or a
   * browser call to start() never runs two loops.
   */
  public void start(){
    if(main == null){
      main = new Thread(this);
      main.start();
    }
  }

  /**
   * The thread exits on its own after its current sleep, once it sees main is no longer itself.
   */
  public void stop(){
    if(main != null){
      main = null;
    }
  }

  public void destroy(){
    stop();
  }

  /**
   * Any exception, including an interrupt during sleep, is printed and ends the loop for good.
   */
  public void run(){
    try{
      while(main == Thread.currentThread()){
        repaint();
        Thread.sleep(speed);
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Calling paint directly skips AWT's default clear of the background; the offscreen image
   * already repaints the whole monitor area.
   */
  public void update(Graphics g){
    paint(g);
  }

  /**
   * count counts learning steps since the last reset and gates the arrow drawing; countMeter is
   * only the displayed counter, which Count Reset clears.
   */
  int count = 0, countMeter = 0;
  int stateNum;
  int cellX, cellY;
  int[] arrowX = new int[3], arrowY = new int[3];
  int wallFlag;
  String cellName;
  /**
   * Set to 3 when a step earns a positive reward; paint then draws one goal ring per frame and
   * counts down to 0.
   */
  int goalCount;
  public void paint(Graphics g){

    DecimalFormat format = new DecimalFormat();
    format.applyPattern("###0.000");

    // The trail is shifted before the step, so slot 0 becomes the state the action below is taken
    // from.
    prevState[1] = prevState[0];
    prevState[0] = (int)rl.getState(0);

    // While stopped, frames still redraw the maze but take no learning step and don't advance the
    // counters.
    if(!stopFlag) {
      content();
      if(rl.getReward() > 0) goalCount = 3;
      count++;
      countMeter++;
    }

    // The Graphics is taken again from the offscreen image if it is missing.
    if(osG == null) osG = osImg.getGraphics();

    osG.setFont(font);
    fm = osG.getFontMetrics(font);

    osG.setColor(new Color(238, 238, 238));
    osG.fillRect(MONITOR_OFFSET_X, MONITOR_OFFSET_Y, MONITOR_WIDTH, MONITOR_HEIGHT);
    osG.drawImage(mazeBGImage, MONITOR_OFFSET_X, MONITOR_OFFSET_Y, this);
    osG.setColor(new Color(204, 204, 204));

    countLabel.setText("Count : " + countMeter);
    stateLabel.setText("State : " + (int)rl.getState(0));
    actLabel.setText("Action : " + getActionString((int)rl.getAction(0)));
    rewardLabel.setText("Reward : " + rl.getReward());
    sumRewLabel.setText("Total Reward : " + sumReward);

    // On an update step in a non-Normal proposal mode the learner may have changed its own
    // parameters, so the labels and scrollbars are synced from it using the same scales as in
    // init.
    if(rl.isParamUpdateStep() && !rl.returnProposal().equals("Normal")) {
      nLabel.setText(" n :" + format.format(rl.getUpdateStepWidth()));
      nScrollbar.setValue(rl.getUpdateStepWidth());

      alphaLabel.setText("α :" + format.format(rl.getLearningRate()));
      alphaScrollbar.setValue((int)(rl.getLearningRate() * 100));
      if(rl.returnAlgorithm().equals("ActorCritic")) {
        alphaPLabel.setText("αp:" + format.format(rl.getLearningRateP()));
        alphaPScrollbar.setValue((int)(rl.getLearningRateP() * 100));
      }
      betaLabel.setText("β :" + format.format(rl.getGibbsBeta()));
      betaScrollbar.setValue((int)(rl.getGibbsBeta() * 10));

      gammaLabel.setText("γ :" + format.format(rl.getDiscountRate()));
      gammaScrollbar.setValue((int)(rl.getDiscountRate() * 100));
    }

    // Cells are numbered row by row: the cell in row r and column q is r * mazeRow + q, so with
    // mazeRow 5, row 1 column 2 is state 7.
    stateNum = 0;
    for (int r = 0; r < mazeColumn; r++) {
      for (int q = 0; q < mazeRow; q++) {
        // With cellSize 47 and horizontal padding 1, column 2 starts at x = 20 + 1 + 2 + 49 * 2 =
        // 121.
        cellX = MONITOR_OFFSET_X + MONITOR_PADDING_HORIZONTAL + CELL_MARGIN + (cellSize + CELL_MARGIN) * q;
        cellY = MONITOR_OFFSET_Y + MONITOR_PADDING_VERTICAL + CELL_MARGIN + (cellSize + CELL_MARGIN) * r;
        osG.setColor(new Color(51, 51, 51));
        if(stateNum == env.getMazeStart()) {
          cellName = "Start";
        }else if(stateNum == env.getMazeGoal()) {
          cellName = "Goal";
        }else {
          cellName = Integer.toString(stateNum);
        }
        // Centres the label horizontally, and vertically by placing the baseline half a font
        // height below the cell's centre.
        osG.drawString(cellName, cellX + (cellSize - fm.stringWidth(cellName)) / 2, cellY + (cellSize + fm.getHeight()) / 2);
        // Each of the four directions is checked; an act value that matches none of the Maze
        // direction constants draws nothing.
        for (int act = 0; act < 4; act++) {
          wallFlag = env.canThrough(stateNum, act);
          // A result of 0 means the move is blocked, and a wall is drawn on that side.
          if(wallFlag == 0) {
            switch(act) {
            case Maze.RIGHT:
              osG.drawLine(cellX + cellSize, cellY, cellX + cellSize, cellY + cellSize); break;
            case Maze.DOWN:
              osG.drawLine(cellX, cellY + cellSize, cellX + cellSize, cellY + cellSize);  break;
            case Maze.LEFT:
              osG.drawLine(cellX, cellY, cellX, cellY + cellSize);  break;
            case Maze.UP:
              osG.drawLine(cellX, cellY, cellX + cellSize, cellY);  break;
           }
    			}
        }
        // Three nested sizes mark the trail: 3/4, 2/3 and 1/2 of the cell for the current,
        // previous and earlier state, which is 35, 31 and 23 pixels when cellSize is 47.
        if(rl.getState(0) == stateNum) {
          osG.setColor(new Color(255, 255, 255));
          osG.fillOval(cellX + cellSize / 8, cellY + cellSize / 8, cellSize * 3 / 4, cellSize * 3 / 4);
          osG.setColor(new Color(51, 51, 51));
          osG.drawOval(cellX + cellSize / 8, cellY + cellSize / 8, cellSize * 3 / 4, cellSize * 3 / 4);
        }else if(prevState[0] == stateNum) {
          osG.setColor(new Color(249, 249, 249));
          osG.fillOval(cellX + cellSize / 6, cellY + cellSize / 6, cellSize * 2 / 3, cellSize * 2 / 3);
          osG.setColor(new Color(119, 119, 119));
          osG.drawOval(cellX + cellSize / 6, cellY + cellSize / 6, cellSize * 2 / 3, cellSize * 2 / 3);
        }else if(prevState[1] == stateNum) {
          osG.setColor(new Color(238, 238, 238));
          osG.fillOval(cellX + cellSize / 4, cellY + cellSize / 4, cellSize / 2, cellSize / 2);
          osG.setColor(new Color(187, 187, 187));
          osG.drawOval(cellX + cellSize / 4, cellY + cellSize / 4, cellSize / 2, cellSize / 2);
        }

  			// The arrow goes on the cell the last action was taken from and points in that
  			// action's direction, with its tip on the cell edge; count > 0 keeps it hidden until
  			// at least one step has run since the last reset.
  			if(count > 0) {
          if(prevState[0] == stateNum) {
      			switch((int)rl.getAction(0)) {
        		case Maze.UP:
              arrowX[0] = cellX + cellSize/2;						arrowY[0] = cellY;
              arrowX[1] = cellX + cellSize/3;						arrowY[1] = cellY + cellSize/4;
              arrowX[2] = cellX + (cellSize*2)/3;			arrowY[2] = cellY + cellSize/4;
              break;
        		case Maze.RIGHT:
              arrowX[0] = cellX + cellSize;							arrowY[0] = cellY + cellSize/2;
              arrowX[1] = cellX + (cellSize*3)/4;				arrowY[1] = cellY + (cellSize*2)/3;
              arrowX[2] = cellX + (cellSize*3)/4;				arrowY[2] = cellY + cellSize/3;
              break;
        		case Maze.DOWN:
              arrowX[0] = cellX + cellSize/2;						arrowY[0] = cellY + cellSize;
              arrowX[1] = cellX + (cellSize*2)/3;				arrowY[1] = cellY + (cellSize*3)/4;
              arrowX[2] = cellX + cellSize/3;						arrowY[2] = cellY + (cellSize*3)/4;
              break;
        		case Maze.LEFT:
              arrowX[0] = cellX;									arrowY[0] = cellY + cellSize/2;
              arrowX[1] = cellX + cellSize/4;				arrowY[1] = cellY + (cellSize*2)/3;
              arrowX[2] = cellX + cellSize/4;				arrowY[2] = cellY + cellSize/3;
              break;
            }
        		osG.setColor(new Color(153, 153, 153));
            osG.fillPolygon(arrowX, arrowY, 3);
        		osG.setColor(new Color(255, 255, 255));
            osG.drawPolygon(arrowX, arrowY, 3);
          }
        }

  			stateNum++;
      }
    }

    // The goal ring is always drawn at the bottom-right cell, in the last column and the last row.
    cellX = MONITOR_OFFSET_X + MONITOR_PADDING_HORIZONTAL + CELL_MARGIN + (cellSize + CELL_MARGIN) * (mazeRow - 1);
    cellY = MONITOR_OFFSET_Y + MONITOR_PADDING_VERTICAL + CELL_MARGIN + (cellSize + CELL_MARGIN) * (mazeColumn - 1);
    // Going from 3 down to 1, the rings shrink over three frames, using the same sizes and grey
    // shades as the agent trail.
    switch(goalCount) {
      case 3:
        osG.setColor(new Color(51, 51, 51));
        osG.drawOval(cellX + cellSize / 8, cellY + cellSize / 8, cellSize * 3 / 4, cellSize * 3 / 4);
        goalCount--;
        break;
      case 2:
        osG.setColor(new Color(119, 119, 119));
        osG.drawOval(cellX + cellSize / 6, cellY + cellSize / 6, cellSize * 2 / 3, cellSize * 2 / 3);
        goalCount--;
        break;
      case 1:
        osG.setColor(new Color(187, 187, 187));
        osG.drawOval(cellX + cellSize / 4, cellY + cellSize / 4, cellSize / 2, cellSize / 2);
        goalCount--;
        break;
      default:
        break;
    }

    // Only the monitor square is copied to the screen; the labels and controls are AWT components
    // that paint themselves.
    g.setClip(MONITOR_OFFSET_X, MONITOR_OFFSET_Y, MONITOR_WIDTH, MONITOR_HEIGHT);
    g.drawImage(osImg, 0, 0, this);

  }

  double sumReward = 0.0, sumRewardUpdate = 0.0;
  double[] actionData;
  /**
   * Takes one learning step, using the action the learner selects.
   */
  void content(){

    actionData = rl.selectAction();
    content(actionData);
  }

  void content(double[] action){

    // On a parameter-update step the per-update reward sum restarts, and count wraps to 0 before
    // another step width could push it past Integer.MAX_VALUE.
    if(rl.isParamUpdateStep()) {
      sumRewardUpdate = 0.0;
      if(count > Integer.MAX_VALUE - rl.getUpdateStepWidth()) count = 0;
    }

    // The order matters: the action is set before the maze executes it, the reward is stored
    // before reinforce reads it, and the new observation is set before evaluateCurrentState runs.
    rl.setAction(action);

    rl.setReward(env.executeAction(rl.getAction()));

    rl.setState(env.getObservation());

    rl.evaluateCurrentState();

    rl.reinforce(rl.getReward());

    sumReward += rl.getReward();
    sumRewardUpdate += rl.getReward();

    // Runs after both reward totals have been updated with the same reward.
    rl.rewDevide(rl.getReward());


  }
  /**
   * Turns a direction constant into its display text; any other value shows as "??".
   */
  String getActionString(int act) {
    switch(act) {
      case Maze.UP:
        return "UP";
      case Maze.RIGHT:
        return "RIGHT";
      case Maze.DOWN:
        return "DOWN";
      case Maze.LEFT:
        return "LEFT";
      default:
        return "??";
    }
  }

  /**
   * Starts as true, so frames only redraw until Start is pressed.
   */
  boolean stopFlag = true;
  /**
   * Matches a single character that is a digit, '|' or '?', because String.matches must match the
   * whole string.
   */
  static final String EMERGENCY_WALL_REGEX = "[0-9|?]";

  public void actionPerformed(ActionEvent e){

    DecimalFormat format = new DecimalFormat();
    format.applyPattern("###0.000");

    // Start clears the flag before starting the thread, so the first frame already takes a step;
    // if the thread is already running, start() leaves it alone.
    if(e.getActionCommand().equals("Start")){
      stopFlag = false;
      start();
    }

    if(e.getActionCommand().equals("Stop")){
      stopFlag = true;
      stop();
    }

    // Stops the run, reloads the current maze with the chosen emergency wall, reinitialises the
    // learner and syncs the α, αp, β and γ controls; the n controls keep their current values.
    if(e.getActionCommand().equals("Learning Reset")){
      stopFlag = true;
      stop();

      env.readMaze(env.getFixedMaze(mazeType), emergeWall);
      rl.initialize(stateGrid, actGrid);
      rl.readSaveParam();
      Arrays.fill(prevState, env.getMazeStart());
      count = 0;

      alphaLabel.setText("α :" + format.format(rl.getLearningRate()));
      alphaScrollbar.setValue((int)(rl.getLearningRate() * 100));
      if(rl.returnAlgorithm().equals("ActorCritic")) {
        alphaPLabel.setText("αp:" + format.format(rl.getLearningRateP()));
        alphaPScrollbar.setValue((int)(rl.getLearningRateP() * 100));
      }

      betaLabel.setText("β :" + format.format(rl.getGibbsBeta()));
      betaScrollbar.setValue((int)(rl.getGibbsBeta() * 10));

      gammaLabel.setText("γ :" + format.format(rl.getDiscountRate()));
      gammaScrollbar.setValue((int)(rl.getDiscountRate() * 100));

      // Because stopFlag is true, this repaint shows the reset maze without taking a step.
      repaint();
    }

    if(e.getActionCommand().equals("Count Reset")){
      countMeter = 0;
      countLabel.setText("Count : " + countMeter);
    }

    if(e.getActionCommand().equals("Reward Reset")){
      sumReward = 0;
      sumRewLabel.setText("Total Reward : " + sumReward);
    }

  }

  /**
   * Every change in any of the three choices rereads all three, so speed and the emergency wall
   * are applied again even when a different choice fired.
   */
  public void itemStateChanged(ItemEvent ie) {

    String selectSpeed = speedChoice.getSelectedItem();

    if(selectSpeed.equals("1ms")) {
      speed = 1;
    }
    else if(selectSpeed.equals("10ms")) {
      speed = 10;
    }
    else if(selectSpeed.equals("100ms")) {
      speed = 100;
    }
    else if(selectSpeed.equals("250ms")) {
      speed = 250;
    }
    else if(selectSpeed.equals("500ms")) {
      speed = 500;
    }
    else if(selectSpeed.equals("1s")) {
      speed = 1000;
    }

    String selectEmergency = emergeChoice.getSelectedItem();

    // "None" reloads the current maze with no emergency wall; any other entry must be one
    // character accepted by the regex.
    if(selectEmergency.equals("None")) {
        emergeWall = "-1";
        env.readMaze(env.getFixedMaze(mazeType), emergeWall, false);
    }else if(selectEmergency.matches(EMERGENCY_WALL_REGEX)) {
        emergeWall = selectEmergency;
        env.readMaze(env.getFixedMaze(mazeType), emergeWall, false);
    }

    String selectMaze = mazeChoice.getSelectedItem();

    // Integer.valueOf unboxes for the != comparison, so the maze indices are compared by value.
    if(Integer.valueOf(selectMaze) != mazeType) {
      // The maze type can only change while stopped. Otherwise a notice is shown, mazeType stays
      // the same, and the notice appears again on the next choice event until the run is stopped.
      if(stopFlag) {
        emergeChoice.select("None");
        emergeWall = "-1";

        // Changing the maze clears the emergency wall, reloads the maze, reinitialises the
        // learner, resets count, recomputes the cell geometry, and rebuilds the emergency list and
        // trail.
        env.readMaze(env.getFixedMaze(Integer.valueOf(selectMaze)));
        mazeType = Integer.valueOf(selectMaze);
        rl.initialize(stateGrid, actGrid);
        rl.readSaveParam();

        count = 0;

        mazeColumn = env.getMazeColumn();
        mazeRow = env.getMazeRow();
        cellSize = Math.min((MONITOR_WIDTH - 2 * (mazeRow + 1)) / mazeRow, (MONITOR_HEIGHT - 2 * (mazeColumn + 1)) / mazeColumn);
        MONITOR_PADDING_VERTICAL = (MONITOR_HEIGHT - (cellSize * mazeColumn) - 2 * (mazeColumn + 1)) / 2;
        MONITOR_PADDING_HORIZONTAL = (MONITOR_WIDTH - (cellSize * mazeRow) - 2 * (mazeRow + 1)) / 2;

        emergeWalls = env.getEmergeWalls();
        listEmergeWalls();

        Arrays.fill(prevState, env.getMazeStart());
        commentLabel.setText("");
      }else {
        commentLabel.setFont(new Font("Dialog", Font.BOLD, 10));
        commentLabel.setText("Please stop simulation before change maze type.");
      }
    }
    repaint();
  }

  /**
   * Rebuilds the emergency list as "None" followed by one entry per character up to the first '-'
   * or the end of the array; {'3','7','-'} gives None, 3, 7.
   */
  void listEmergeWalls() {
    emergeChoice.removeAll();
    emergeChoice.add("None");
    for(int i = 0; i < emergeWalls.length && emergeWalls[i] != '-'; i++) {
      emergeChoice.add(String.valueOf(emergeWalls[i]));
    }
  }

  /**
   * Maps the scrollbar that moved back to its parameter by dividing by the scale used in init, so
   * α at 25 becomes 0.25 and β at 35 becomes 3.5; the label is then refreshed from the learner.
   */
  public void adjustmentValueChanged(AdjustmentEvent ae) {

    Scrollbar adjScrollbar = (Scrollbar)ae.getAdjustable();

    DecimalFormat format = new DecimalFormat();
    format.applyPattern("###0.000");

    // When the n or αp controls were not created, their field is null and the matching branch
    // can't fire, because the event source is never null.
    if(adjScrollbar == nScrollbar)  {
      rl.setUpdateStepWidth(nScrollbar.getValue());
      nLabel.setText(" n :" + format.format(rl.getUpdateStepWidth()));
    }
    else if(adjScrollbar == alphaScrollbar)  {
      rl.setLearningRate(alphaScrollbar.getValue() / 100d);
      alphaLabel.setText("α :" + format.format(rl.getLearningRate()));
    }else if(adjScrollbar == alphaPScrollbar)  {
      rl.setLearningRateP(alphaPScrollbar.getValue() / 100d);
      alphaPLabel.setText("αp:" + format.format(rl.getLearningRateP()));
    }
    else if(adjScrollbar == betaScrollbar)  {
      rl.setGibbsBeta(betaScrollbar.getValue() / 10d);
      betaLabel.setText("β :" + format.format(rl.getGibbsBeta()));
    }
    else if(adjScrollbar == gammaScrollbar)  {
      rl.setDiscountRate(gammaScrollbar.getValue() / 100d);
      gammaLabel.setText("γ :" + format.format(rl.getDiscountRate()));
    }
  }

}
