/*
 * Runs a reinforcement-learning loop on an arm simulation inside an applet and draws the arm each
 * step. init builds the shared environment and learner, lays out the controls at fixed positions,
 * and sizes an offscreen image. start launches a thread whose run loop calls repaint every speed
 * milliseconds. paint performs one learning step through content while stopFlag is false, then
 * draws the body, arm, shafts, floor and a movement arrow offscreen and copies the monitor area to
 * the screen. The buttons toggle stopFlag and the thread, and the scrollbars write learning
 * parameters back into rl.
 */
import client.MizunoQLearning;

import environment.Arm;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Polygon;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;

/**
 * <p>
 * 	Module Name: ArmApplet <br>
 * 	Package: . <br>
 * </p>
 */
public class ArmApplet
	extends Applet
	implements ActionListener, ItemListener, AdjustmentListener, Runnable{
	/*定数*/
	/**
	 * デバッグ用標準出力フラグ true:有効 false:無効
	 */
	final static boolean	DEBUG_FLAG = false;

	/**
	 * Appletの幅
	 */
	static int APPLET_WIDTH;

	/**
	 * Appletの高さ
	 */
	static int APPLET_HEIGHT;

	/**
	 * モニターx座標オフセット
	 */
	final static int MONITOR_OFFSET_X = 20;

	/**
	 * モニターy座標オフセット
	 */
	final static int MONITOR_OFFSET_Y = 0;

	/**
	 * モニター幅
	 */
	final static int MONITOR_WIDTH = 250;

	/**
	 * モニター高さ
	 */
	final static int MONITOR_HEIGHT = 250;

	/**
	 * セルの隙間
	 */
	final static int CELL_MARGIN = 2;

	/**
	 * モニターパディング(垂直方向)
	 */
	static int MONITOR_PADDING_VERTICAL;

	/**
	 * モニターパディング(水平方向)
	 */
	static int MONITOR_PADDING_HORIZONTAL;

	/**
	 * 更新ステップ幅の初期値
	 */
	final static int DEFAULT_UPDATE_STEP_SIZE = 100;


	/*変数:共有*/
	/**
	 * 環境システム
	 */
	 static Arm	env;

	/**
	 * 強化学習システム
	 */
	static MizunoQLearning rl;

	/**
	 * 状態グリッド
	 */
	static int[] stateGrid;

	/**
	 * 行動グリッド
	 */
	static int[] actGrid;

	/**
	 * スレッドオブジェクト
	 */
	static volatile Thread	main;

	/**
	 * スレッドスリープ
	 */
	static int	speed	=	100;

	/*変数:個別*/
	/**
	 * オフスクリーンイメージ
	 */
	Image	osImg;

	/**
	 * オフスクリーングラフィック
	 */
	Graphics	osG;

	/**
	 * フォントデータ
	 */
	Font font;

	/**
	 * フォントデータ
	 */
	Font buttonFont;

	/**
	 * アーム描画用モニター幅
	 */
	int	monitorWidth;

	/**
	 * アーム描画用モニター高さ
	 */
	int	monitorHeight;
	/**
	 * アーム描画用モニターx座標オフセット
	 */
	int	monitorOffsetX;

	/**
	 * アーム描画用モニターy座標オフセット
	 */
	int	monitorOffsetY;

	/**
	 * 背景画像
	 */
	Image armBGImage;

	/**
	 * UI部品-速度選択
	 */
	Choice speedChoice;

	/**
	 * UI部品-α調整
	 */
	Scrollbar alphaScrollbar;

	/**
	 * UI部品-αp調整
	 */
	Scrollbar alphaPScrollbar;

	/**
	 * UI部品-β調整
	 */
	Scrollbar betaScrollbar;

	/**
	 * UI部品-γ調整
	 */
	Scrollbar gammaScrollbar;

	/**
	 * UI部品-n調整
	 */
	Scrollbar nScrollbar;
	/**
	 * UI部品-速度ラベル
	 */
	Label speedLabel;

	/**
	 * UI部品-αラベル
	 */
	Label alphaLabel;

	/**
	 * UI部品-αpラベル
	 */
	Label alphaPLabel;

	/**
	 * UI部品-βラベル
	 */
	Label betaLabel;

	/**
	 * UI部品-γラベル
	 */
	Label gammaLabel;


	/**
	 * UI部品-nラベル
	 */
	Label nLabel;
	/**
	 * UI部品-カウント表示
	 */
	Label countLabel;

	/**
	 * UI部品-状態表示
	 */
	Label stateLabel;

	/**
	 * UI部品-行動表示
	 */
	Label actLabel;

	/**
	 * UI部品-報酬表示
	 */
	Label rewardLabel;

	/**
	 * UI部品-合計報酬表示
	 */
	Label sumRewLabel;

	/**
	 * UI部品-コメント
	 */
	Label commentLabel;


	/**
	 * <p>
	 * 	初期化メソッド<br>
	 * </p>
	 */
	public void init ( ) {
		/*　環境の初期化　*/
		env = new Arm ( );

		/*　状態グリッド・行動グリッドの獲得　*/
		stateGrid = env.getObservationAttribute ( );
		actGrid = env.getActionAttribute ( );

		// Prints the first entry of each grid array.
		System.out.println ( "State " + stateGrid[0] + " parts\t" + "Action " + actGrid[0] + " parts" );

		/*　行動データ配列の確保　*/
		actionData = new double [ env.getActionDimension ( ) ];

		// The learner is built from the grids the environment reports, and the applet parameters
		// below are applied after it exists.
		rl = new MizunoQLearning ( stateGrid , actGrid );

		/*　アプレットパラメータの反映　*/
		if ( getParameter ( "gLearningRate" ) != null )
			rl.setLearningRate ( Double.valueOf ( getParameter ( "gLearningRate" ) ) );

		// Each parameter that is present is parsed with Double.valueOf, so a non-numeric value
		// throws NumberFormatException out of init.
		if ( getParameter ( "gGibbsBeta" ) != null )
			rl.setGibbsBeta ( Double.valueOf ( getParameter ( "gGibbsBeta" ) ) );

		if ( getParameter ( "gDiscountRate" ) != null )
			rl.setDiscountRate ( Double.valueOf ( getParameter ( "gDiscountRate" ) ) );

		/*　セーブデータの反映　*/
		rl.readSaveParam ( );

		// The offscreen image covers the whole applet, but paint only copies the monitor rectangle
		// from it.
		Dimension applSize = getSize ( );
		APPLET_WIDTH = applSize.width;
		APPLET_HEIGHT = applSize.height;

		osImg = createImage ( APPLET_WIDTH , APPLET_HEIGHT );
		osG = osImg.getGraphics ( );
		/* フォントデータ */
		font = new Font ( "Dialog", Font.PLAIN, 12 );
		buttonFont = new Font ( "Dialog", Font.PLAIN, 10 );
		/* 背景の設定 */
		setBackground ( Color.white );

		/*　背景画像の読込完了まで待機　*/
		armBGImage = getImage ( getDocumentBase ( ) , "image/arm_bg.jpg" );
		while ( armBGImage.getWidth ( this ) == -1 || armBGImage.getHeight ( this ) == -1 );

		/*　スケールと表示エリアの計算　*/
		scale = env.getScale ( MONITOR_WIDTH - 1 , MONITOR_HEIGHT - 1 );
		// Converts the environment's assumed area into pixels. For example, with an assumed width
		// of 100 and a scale of 2.0, monitorWidth is 100 * 2.0 - 1 = 199.
		monitorWidth = ( int ) ( env.getAssumptionMonitorWidth ( ) * scale - 1 );
		monitorHeight = ( int ) ( env.getAssumptionMonitorHeight ( ) * scale - 1 );

		// Centres the drawing horizontally and puts it against the bottom of the monitor. With
		// monitorWidth 199, the x offset is 20 + (250 - 199) / 2 = 45.
		monitorOffsetX = MONITOR_OFFSET_X + ( MONITOR_WIDTH - monitorWidth ) / 2;
		monitorOffsetY = MONITOR_OFFSET_Y + ( MONITOR_HEIGHT - monitorHeight );

		/*　レイアウトの設定　*/
		setLayout ( null );

		/*　ボタンの初期化　*/
		Button startButton = new Button ( "Start" );
		// Under the null layout each component uses absolute bounds. Each button label is also its
		// action command, which actionPerformed matches by string, so renaming a button changes
		// how it is dispatched.
		startButton.setFont ( buttonFont );
		startButton.setBounds ( 325 , 10 , 70 , 25 );
		startButton.addActionListener ( this );

		Button stopButton = new Button ( "Stop" );
		stopButton.setFont ( buttonFont );
		stopButton.setBounds ( 400 , 10 , 70 , 25 );
		stopButton.addActionListener ( this );

		Button learningResetButton = new Button ( "Learning Reset" );
		learningResetButton.setFont ( buttonFont );
		learningResetButton.setBounds ( 475 , 10 , 125 , 25 );
		learningResetButton.addActionListener ( this );

		add ( startButton );
		add ( stopButton );
		add ( learningResetButton );


		speedLabel = new Label ( "Speed" );
		speedLabel.setFont ( font );
		speedLabel.setBounds ( 300 , 150 , 100 , 25 );


		/*　スピード変動　*/
		speedChoice = new Choice ( );
		speedChoice.setFont ( font );
		speedChoice.add ( "1ms" );
		speedChoice.add ( "10ms" );
		speedChoice.add ( "100ms" );
		speedChoice.add ( "250ms" );
		speedChoice.add ( "500ms" );
		speedChoice.add ( "1s" );
		// The preselected "100ms" matches the initial speed of 100. itemStateChanged maps each of
		// these strings to milliseconds.
		speedChoice.select ( "100ms" );
		speedChoice.addItemListener ( this );
		speedChoice.setBounds ( 400 , 150 , 50 , 25 );

		add ( speedLabel );
		add ( speedChoice );

		/*　パラメータ係数変更　*/
		 /*　Actor-Critic用*/
		if ( rl.returnAlgorithm ( ).equals ( "ActorCritic" ) ) {
			/*　αp*/
			alphaPLabel = new Label ( "\u03B1p:" + rl.getLearningRateP ( ) );
			alphaPLabel.setFont ( font );
			alphaPLabel.setBounds ( 25 , 275 , 75 , 20 );

			// The scrollbar value is the rate times 100. The visible amount is 10 and the maximum
			// is 110, so an AWT scrollbar can reach at most 100, which is a rate of 1.00.
			alphaPScrollbar = new Scrollbar ( Scrollbar.HORIZONTAL , ( int ) ( rl.getLearningRateP ( ) * 100 ) , 10 , 0 , 110 );
			alphaPScrollbar.addAdjustmentListener ( this );
			alphaPScrollbar.setBounds ( 100 , 275 , 500 , 20 );

			add ( alphaPLabel );
			add ( alphaPScrollbar );
		}
		/*　α*/
		alphaLabel = new Label ( "\u03B1 :" + rl.getLearningRate ( ) );
		alphaLabel.setFont ( font );
		alphaLabel.setBounds ( 25 , 305 , 75 , 20 );

		alphaScrollbar = new Scrollbar ( Scrollbar.HORIZONTAL , ( int ) ( rl.getLearningRate ( ) * 100 ) , 10 , 0 , 110 );
		alphaScrollbar.addAdjustmentListener ( this );
		alphaScrollbar.setBounds ( 100 , 305 , 500 , 20 );

		add ( alphaLabel );
		add ( alphaScrollbar );

		/*　β*/
		betaLabel = new Label ( "\u03B2 :" + rl.getGibbsBeta ( ) );
		betaLabel.setFont ( font );
		betaLabel.setBounds ( 25 , 335 , 75 , 20 );

		// Beta uses a factor of 10 instead of 100. A beta of 2.5 becomes 25, and the reachable top
		// of 100 gives 10.0.
		betaScrollbar = new Scrollbar ( Scrollbar.HORIZONTAL , ( int ) ( rl.getGibbsBeta ( ) * 10 ) , 10 , 0 , 110 );
		betaScrollbar.addAdjustmentListener ( this );
		betaScrollbar.setBounds ( 100 , 335 , 500 , 20 );

		add ( betaLabel );
		add ( betaScrollbar );

		/*　γ*/
		gammaLabel = new Label ( "\u03B3 :" + rl.getDiscountRate ( ) );
		gammaLabel.setFont ( font );
		gammaLabel.setBounds ( 25 , 365 , 75 , 20 );

		gammaScrollbar = new Scrollbar ( Scrollbar.HORIZONTAL , ( int ) ( rl.getDiscountRate ( ) * 100 ) , 10 , 0 , 110 );
		gammaScrollbar.addAdjustmentListener ( this );
		gammaScrollbar.setBounds ( 100 , 365 , 500 , 20 );

		add ( gammaLabel );
		add ( gammaScrollbar );

		// The n controls exist only for a proposal other than "Normal". paint checks the same
		// condition before touching them, and adjustmentValueChanged compares by reference, so a
		// null nScrollbar is never matched.
		if ( !rl.returnProposal ( ).equals ( "Normal" ) ) {
			/*　n*/
			nLabel = new Label ( " n :" + rl.getUpdateStepWidth ( ) );
			nLabel.setFont ( font );
			nLabel.setBounds ( 25 , 395 , 75 , 20 );

			// Starts at DEFAULT_UPDATE_STEP_SIZE. Its minimum is 1 and its maximum is 1010 with a
			// visible amount of 10, so the user can reach 1 to 1000.
			nScrollbar = new Scrollbar ( Scrollbar.HORIZONTAL , DEFAULT_UPDATE_STEP_SIZE , 10 , 1 , 1010 );
			nScrollbar.addAdjustmentListener ( this );
			nScrollbar.setBounds ( 100 , 395 , 500 , 20 );

			add ( nLabel );
			add ( nScrollbar );
		}

		/*　各カウントリセット　*/
		Button countResetButton = new Button ( "Count Reset" );
		countResetButton.setFont ( buttonFont );
		countResetButton.setBounds ( 500 , 50 , 100 , 25 );
		countResetButton.addActionListener ( this );
		countLabel = new Label ( "Count :" );
		countLabel.setFont ( font );
		countLabel.setBounds ( 300 , 50 , 150 , 20 );

		add ( countLabel );
		add ( countResetButton );


		/*Stateラベル*/
		stateLabel = new Label ( "State :" );
		stateLabel.setFont ( font );
		stateLabel.setBounds ( 300 , 75 , 125 , 20 );

		/*Actionラベル*/
		actLabel = new Label ( "Action :" );
		actLabel.setFont ( font );
		actLabel.setBounds ( 450 , 75 , 125 , 20 );

		/*Reward,Reward Reset*/
		Button rewardResetButton = new Button ( "Reward Reset" );
		rewardResetButton.setFont ( buttonFont );
		rewardResetButton.setBounds ( 500 , 100 , 100 , 25 );
		rewardResetButton.addActionListener ( this );
		rewardLabel = new Label ( "Reward :"  );
		rewardLabel.setFont ( font );
		rewardLabel.setBounds ( 300 , 100 , 200 , 20 );

		sumRewLabel = new Label ( "Total Reward :"  );
		sumRewLabel.setFont ( font );
		sumRewLabel.setBounds ( 300  , 125 , 300 , 20 );

		add ( stateLabel );
		add ( actLabel );

		add ( rewardLabel );
		add ( sumRewLabel );
		add ( rewardResetButton );

		commentLabel = new Label ( "" );
		// The comment label spans the width below the monitor area.
		commentLabel.setBounds ( 50 , MONITOR_OFFSET_Y + MONITOR_HEIGHT , APPLET_WIDTH - 50 , 20 );

		add ( commentLabel );

	}

	/**
	 * <p>
	 * 	start関数<br>
	 * </p>
	 */
	public void start ( ) {
 		// The null check stops a second call from starting another loop while one thread is still
 		// running.
 		if ( main == null ) {
			main = new Thread(this);
			main.start();
		}
	}

	/**
	 * <p>
	 * 	stop関数<br>
	 * </p>
	 */
	public void stop ( ) {
		if ( main != null ) {
			// Clearing main ends run's loop after its current sleep, because the loop compares
			// main with the current thread. The volatile field makes this write visible to that
			// thread.
			main = null;
		}
	}

	/**
	 * <p>
	 * 	destroy関数<br>
	 * </p>
	 */
	public void destroy() {
		stop();
	}

	/**
	 * <p>
	 * 	run関数<br>
	 * </p>
	 */
	public void run() {
		try {
			/*　スレッド停止までループ　*/
			while(main == Thread.currentThread()) {
				// One learning step happens per paint, not per loop iteration. AWT may merge
				// repaint requests, so at short sleeps there can be fewer steps than iterations.
				repaint();
				Thread.sleep(speed);
			}
		} catch (Exception e) {
			// An InterruptedException from sleep ends the loop here with a stack trace.
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * 	update関数<br>
	 * </p>
	 */
	public void update(Graphics g) {
		// Skips the default clear-to-background that update performs, so the monitor is not
		// blanked between frames. All drawing goes through the offscreen image.
		paint(g);
	}

	/*　一時カウンタ　*/
	int count = 0, countMeter = 0;

	int stateNum;

	int cellX, cellY;

	int[] arrowX = new int [3];
	int[] arrowY = new int [3];

	int wallFlag;

	String cellName;

	int goalCount;

	/*　描画スケール　*/
	double scale;


	/*　移動量・各部の輪郭・移動方向の矢印　*/
	double distance;
	/**
	 * These polygons are reused on every paint and reset after drawing, so points from earlier
	 * frames do not build up.
	 */
	Polygon bodyPolygon = new Polygon ( );
	Polygon upperArmPolygon = new Polygon ( );
	Polygon foreArmPolygon = new Polygon ( );
	Polygon arrow = new Polygon ( );

	/**
	 * <p>
	 * 	paintの主描画<br>
	 * </p>
	 */
	public void paint ( Graphics g ) {
		/*　カウンタ更新　*/
		if ( !stopFlag ) {
			// A step runs only while started. count feeds the overflow guard and is cleared by
			// Learning Reset, while countMeter is the displayed counter cleared by Count Reset.
			content ( );
			count++;
			countMeter++;
		}


		// The offscreen Graphics is fetched again from osImg if the field is null.
		if ( osG == null ) {
			osG = osImg.getGraphics ( );
		}


		osG.setFont ( font );

		// Clears the monitor area first, then draws the background image over it from the
		// monitor's top-left corner.
		osG.setColor ( new Color ( 238 , 238 , 238 ) );
		osG.fillRect ( MONITOR_OFFSET_X , MONITOR_OFFSET_Y , MONITOR_WIDTH , MONITOR_HEIGHT );
		osG.drawImage ( armBGImage , MONITOR_OFFSET_X , MONITOR_OFFSET_Y , this );
		osG.setColor ( new Color ( 204 , 204 , 204 ) );

		countLabel.setText ( "Count : " + countMeter );
		// Shows only the first two state and action components, cast to int.
		stateLabel.setText ( "State : " + ( int ) rl.getState ( 0 ) + ", " + ( int ) rl.getState ( 1 ) );
		actLabel.setText ( "Action : " + ( int ) rl.getAction ( 0 ) + ", " + ( int ) rl.getAction ( 1 ) );
		rewardLabel.setText ( "Reward : " + formatDecimal ( rl.getReward ( ) , 2 ) );
		sumRewLabel.setText ( "Total Reward : " + formatDecimal ( sumReward , 2 ) );

		/*　ラベルの設定　*/
		if ( rl.isParamUpdateStep ( ) && !rl.returnProposal ( ).equals ( "Normal" ) ) {
			/*　更新幅*/
			nLabel.setText ( " n :" + rl.getUpdateStepWidth ( ) );
			// On steps where the learner reports a parameter update, the labels and scrollbars are
			// refreshed from rl with the same scaling used in init: ×100 for the rates and ×10 for
			// beta.
			nScrollbar.setValue ( rl.getUpdateStepWidth ( ) );

			/*　学習率*/
			alphaLabel.setText ( "\u03B1 :" + rl.getLearningRate ( ) );
			alphaScrollbar.setValue ( ( int ) ( rl.getLearningRate ( ) * 100 ) );

			/*　Actor-Criticの学習率*/
			if ( rl.returnAlgorithm ( ).equals ( "ActorCritic" ) ) {
				alphaPLabel.setText ( "\u03B1p:" + rl.getLearningRateP ( ) );
				alphaPScrollbar.setValue ( ( int ) ( rl.getLearningRateP ( ) * 100 ) );
			}

			/*　β*/
			betaLabel.setText ( "\u03B2 :" + rl.getGibbsBeta ( ) );
			betaScrollbar.setValue ( ( int ) ( rl.getGibbsBeta ( ) * 10 ) );

			/*　報酬割引*/
			gammaLabel.setText ( "\u03B3 :" + rl.getDiscountRate ( ) );
			gammaScrollbar.setValue ( ( int ) ( rl.getDiscountRate ( ) * 100 ) );
		}



		/*　胴体の描画　*/
		for ( int i = 0 ; i < 4 ;	i++ ) {
			// Each vertex is an environment coordinate times scale, truncated to int, plus the
			// monitor offset.
			bodyPolygon.addPoint (
					( int ) ( env.getBodyPoint ( i ).getX ( ) * scale ) + monitorOffsetX , ( int ) ( env.getBodyPoint ( i ).getY ( ) * scale ) + monitorOffsetY
					);
		}
		osG.setColor ( new Color ( 204 , 204 , 204 ) );
		osG.fillPolygon ( bodyPolygon );
		osG.setColor ( new Color ( 51 , 51 , 51 ) );
		osG.drawPolygon ( bodyPolygon );
		bodyPolygon.reset ( );

		/*　上腕・前腕の描画　*/
		for ( int i = 0 ; i < 4 ; i++ ) {
			upperArmPolygon.addPoint (
					( int ) ( env.getUpperArmPoint ( i ).getX ( ) * scale + monitorOffsetX ) ,
					( int ) ( env.getUpperArmPoint ( i ).getY ( ) * scale + monitorOffsetY )
					);
		}
		osG.setColor ( new Color ( 204 , 204 , 204 ) );
		osG.fillPolygon ( upperArmPolygon );
		osG.setColor ( new Color ( 51 , 51 , 51 ) );
		osG.drawPolygon ( upperArmPolygon );
		upperArmPolygon.reset ( );

		for ( int i = 0 ; i < 3 ; i++ ) {
			foreArmPolygon.addPoint (
					( int ) ( env.getForeArmPoint ( i ).getX ( ) * scale ) + monitorOffsetX , ( int ) ( env.getForeArmPoint ( i ).getY ( ) * scale ) + monitorOffsetY
					);
		}
		osG.setColor ( new Color ( 204 , 204 , 204 ) );
		osG.fillPolygon ( foreArmPolygon );
		osG.setColor ( new Color ( 51 , 51 , 51 ) );
		osG.drawPolygon ( foreArmPolygon );
		foreArmPolygon.reset ( );



		osG.setColor ( new Color ( 153 , 153 , 153 ) );
		// fillOval takes the top-left corner and a diameter, so the shaft offset is the corner of
		// its bounding box. A radius of 5 at scale 2.0 gives a 20-pixel circle.
		osG.fillOval (
				( int ) ( env.getShaft1Offset ( ).getX ( ) * scale )  + monitorOffsetX , ( int ) ( env.getShaft1Offset ( ).getY ( ) * scale ) + monitorOffsetY , ( int ) ( env.getShaft1Radius ( ) * 2.0 * scale ) , ( int ) ( env.getShaft1Radius ( ) * 2.0 * scale )
				);
		osG.fillOval (
				( int ) ( env.getShaft2Offset ( ).getX ( ) * scale )  + monitorOffsetX , ( int ) ( env.getShaft2Offset ( ).getY ( ) * scale ) + monitorOffsetY , ( int ) ( env.getShaft2Radius ( ) * 2.0 * scale ) , ( int ) ( env.getShaft2Radius ( ) * 2.0 * scale )
				);

		osG.setColor ( new Color ( 51 , 51 , 51 ) );

		osG.drawOval (
				( int ) ( env.getShaft1Offset ( ).getX ( ) * scale ) + monitorOffsetX , ( int ) ( env.getShaft1Offset ( ).getY ( ) * scale ) + monitorOffsetY , ( int ) ( env.getShaft1Radius ( ) * 2.0 * scale ) , ( int ) ( env.getShaft1Radius ( ) * 2.0 * scale )
				);
		osG.drawOval (
				( int ) ( env.getShaft2Offset ( ).getX ( ) * scale ) + monitorOffsetX , ( int ) ( env.getShaft2Offset ( ).getY ( ) * scale ) + monitorOffsetY , ( int ) ( env.getShaft2Radius ( ) * 2.0 * scale ) , ( int ) ( env.getShaft2Radius ( ) * 2.0 * scale )
				);

		/*　地面、床、移動限界の描画　*/
		osG.setColor ( new Color ( 102 , 102 , 102 ) );
		// The ground fills from floorY down to the bottom of the assumed area, scaled.
		osG.fillRect ( monitorOffsetX , ( int ) ( env.getFloorY ( ) * scale + monitorOffsetY ) , monitorWidth - 1 , ( int ) ( ( env.getAssumptionMonitorHeight ( ) - env.getFloorY ( ) ) * scale ) );

		osG.setColor ( new Color ( 153 , 153 , 153 ) );
		// The loop runs from -1 to FLOOR_STRIPE_NUM + 1, so stripes shifted by getFloorDiff still
		// cover both edges. With FLOOR_STRIPE_NUM = 10 and monitorWidth = 199, stripes are 250 /
		// 10 = 25 pixels apart and 199 / 20 - 1 = 8 pixels wide. The x position is offset by
		// floorDiff * scale.
		for ( int i = - 1 ; i <= Arm.FLOOR_STRIPE_NUM + 1 ; i++ ) {
			osG.fillRect ( ( int ) ( monitorOffsetX + i * MONITOR_WIDTH / Arm.FLOOR_STRIPE_NUM + env.getFloorDiff ( ) * scale ) , ( int ) ( env.getFloorY ( ) * scale + monitorOffsetY ) , ( monitorWidth / ( Arm.FLOOR_STRIPE_NUM * 2 ) ) - 1 , ( int ) ( ( env.getAssumptionMonitorHeight ( ) - env.getFloorY ( ) ) * scale ) );
		}
		// The triangle's tip sits at the body's x on the floor line, and its base is distance
		// pixels behind it, spanning 10 pixels vertically. A positive distance points right and is
		// drawn hollow. A negative distance points left and is filled black. Zero draws no arrow.
		distance = env.getMoveDistance ( ) * scale;

		if ( distance != 0.0 ) {
			/*　移動方向の矢印　*/
			arrow.addPoint ( ( int ) ( env.getBodyOffsetX ( ) * scale + monitorOffsetX - distance ) , ( int ) ( env.getFloorY ( ) * scale + monitorOffsetY  - 5 ) );
			arrow.addPoint ( ( int ) ( env.getBodyOffsetX ( ) * scale + monitorOffsetX ) , ( int ) ( env.getFloorY ( ) * scale + monitorOffsetY ) );
			arrow.addPoint ( ( int ) ( env.getBodyOffsetX ( ) * scale + monitorOffsetX - distance ) , ( int ) ( env.getFloorY ( ) * scale + monitorOffsetY + 5 ) );

			if ( distance > 0.0 ) {
				osG.setColor ( Color.white );
				osG.fillPolygon ( arrow );
				osG.setColor ( Color.black );
				osG.drawPolygon ( arrow );
			}
			else if ( distance < 0.0 ) {
				osG.setColor ( Color.black );
				osG.fillPolygon ( arrow );
			}
			arrow.reset ( );
		}
		/*　受け取った描画グラフィックにはめ込む　*/
		g.setClip ( MONITOR_OFFSET_X , MONITOR_OFFSET_Y , MONITOR_WIDTH , MONITOR_HEIGHT );
		g.drawImage ( osImg , 0 , 0 , this );

	}

	/*　合計報酬値、行動データ　*/
	double sumReward = 0.0;
	/**
	 * Allocated in init with the environment's action dimension, then replaced by each
	 * selectAction result.
	 */
	double[] actionData;

	/**
	 * <p>
	 * 	Contents処理 { 主処理へ行動データ入れる }<br>
	 * </p>
	 */
	void content ( ) {
		/*　強化学習行動生成　*/
		actionData = rl.selectAction ( );

		// Chooses the next action from the learner and then runs one full step with it.
		content ( actionData );
	}

	/**
	 * <p>
	 * 	Contents処理 { 主処理 }<br>
	 * </p>
	 */
	void content ( double[] action ) {
		/*　カウンタのオーバーフロー防止*/
		if ( rl.isParamUpdateStep ( ) && count > Integer.MAX_VALUE - rl.getUpdateStepWidth ( ) ) {
			// Resets count once it comes within one update-step width of Integer.MAX_VALUE. With a
			// width of 100, any count above 2147483547 goes back to 0.
			count = 0;
		}


			// The order matters. The action is recorded, the environment executes it and returns
			// the reward, and the new observation is stored. Only then do evaluateCurrentState and
			// reinforce run, so they see the state that followed the action. The total reward
			// accumulates the same value that reinforce uses.
			rl.setAction ( action );
			rl.setReward ( env.executeAction ( rl.getAction ( ) ) );

			rl.setState ( env.getObservation ( ) );
			rl.evaluateCurrentState ( );

			rl.reinforce ( rl.getReward ( ) );
			sumReward += rl.getReward ( );
			rl.rewDevide ( rl.getReward ( ) );
	}

	/**
	 * <p>
	 * 	小数点以下digits桁までで切り捨てて表示する<br>
	 * </p>
	 * @param value 入力値
	 * @param digits 有効位
	 * @return 切り捨て後の文字列
	 */
	String formatDecimal(double value, int digits){
		String formatedValue;
		String stringValue;

		// Truncates rather than rounds. For example, 3.14159 with 2 digits gives "3.14" and -0.567
		// gives "-0.56". A string already short enough, such as "1.5", is returned unchanged.
		// A plain string without exponent, so 1.0E-4 reads "0.00010" and 1.0E7 reads "10000000".
		stringValue = BigDecimal.valueOf(value).toPlainString();
		// digits + 1 past the decimal point keeps exactly digits decimals. For "3.14159", the
		// point is at index 1, so 1 + 2 + 1 = 4 and substring(0, 4) gives "3.14".
		if(stringValue.indexOf(".") >= 0 && stringValue.length() > (stringValue.indexOf(".")+digits+1)){
			formatedValue = stringValue.substring(0, stringValue.indexOf(".") + digits + 1);
		}
		else{
			formatedValue = stringValue;
		}

		return formatedValue;
	}

	/**
	 * <p>
	 * 	stopFlag<br>
	 * </p>
	 * <p>
	 * 	false:Start State  true:Stop State<br>
	 * </p>
	 */
	boolean stopFlag = true;

	/**
	 * <p>
	 * 	call back function<br>
	 * </p>
	 */
	public void actionPerformed(ActionEvent e) {
		// Start clears stopFlag before start() so that paints from the new thread begin stepping.
		// Stop sets it and ends the thread, so paint no longer advances the learner.
		if(e.getActionCommand().equals("Start")){
			stopFlag = false;
			start();
		}
		else if(e.getActionCommand().equals("Stop")){
			stopFlag = true;
			stop();
		}
		else if ( e.getActionCommand ( ).equals ( "Learning Reset" ) ) {
			stopFlag = true;
			stop ( );

			// Rebuilds the learner with the same grids and re-runs readSaveParam; the applet
			// parameters read in init are not applied again. Only count is cleared, while
			// countMeter and sumReward carry over. The repaint shows the reset state without
			// taking a step, because stopFlag is already true.
			rl.initialize ( stateGrid , actGrid );
			rl.readSaveParam ( );

			/*　カウンタ更新　*/
			count = 0;

			repaint ( );
		}

		// Count Reset and Reward Reset change only display counters and never stop the thread.
		if(e.getActionCommand().equals("Count Reset")){
			countMeter = 0;

			countLabel.setText ( "Count : " + countMeter );
		}

		if ( e.getActionCommand ( ).equals ( "Reward Reset" ) ) {
			sumReward = 0.0;
			sumRewLabel.setText ( "Total Reward : " + formatDecimal( sumReward , 2 ) );

		}
	}

	/**
	 * <p>
	 * 	call back function<br>
	 * </p>
	 */
	public void itemStateChanged( ItemEvent e ) {

		/*　スピードを変えるやつ　*/
		String speedSel = speedChoice.getSelectedItem ( );
		// speed is read by run's sleep on each iteration, so a new choice takes effect on the next
		// cycle. An unmatched string leaves speed unchanged.
		if ( speedSel.equals( "1ms" ) ) {
			speed = 1;
		}
		else if ( speedSel.equals( "10ms" ) ) {
			speed = 10;
		}
		else if ( speedSel.equals( "100ms" ) ) {
			speed = 100;
		}
		else if ( speedSel.equals( "250ms" ) ) {
			speed = 250;
		}
		else if ( speedSel.equals( "500ms" ) ) {
			speed = 500;
		}
		else if ( speedSel.equals( "1s" ) ) {
			speed = 1000;
		}
	}

	/**
	 * <p>
	 * 	call back function<br>
	 * </p>
	 */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		// Every registered adjustable is a Scrollbar. Each branch matches a field by reference and
		// writes the rescaled value into rl.
		Scrollbar adjScrollbar = (Scrollbar) e.getAdjustable();

		if(adjScrollbar == nScrollbar){
			// n is passed through unscaled, so a value of 250 sets the update width to 250.
			rl.setUpdateStepWidth ( nScrollbar.getValue ( ) );
			nLabel.setText(" n :" + rl.getUpdateStepWidth());
		}
		else if(adjScrollbar == alphaScrollbar){
			// Divides by 100.0, so a value of 37 sets a learning rate of 0.37.
			rl.setLearningRate ( alphaScrollbar.getValue ( ) / 100.0 );
			alphaLabel.setText ( "\u03B1 :" + rl.getLearningRate ( ) );
		}
		else if ( adjScrollbar == alphaPScrollbar ) {
			rl.setLearningRateP ( alphaPScrollbar.getValue ( ) / 100.0 );
			alphaPLabel.setText ( "\u03B1p:" + rl.getLearningRateP ( ) );
		}
		else if(adjScrollbar == betaScrollbar){
			// Divides by 10.0, so a value of 25 sets beta to 2.5.
			rl.setGibbsBeta ( betaScrollbar.getValue ( ) / 10.0 );
			betaLabel.setText ( "\u03B2 :" + rl.getGibbsBeta ( ) );
		}
		else if(adjScrollbar == gammaScrollbar){
			rl.setDiscountRate ( gammaScrollbar.getValue ( ) / 100.0 );
			gammaLabel.setText ( "\u03B3 :" + rl.getDiscountRate ( ) );
		}
	}



}
