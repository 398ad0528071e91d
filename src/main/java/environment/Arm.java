/*
 * Simulates a two-joint arm on a body resting on the floor, as a learning environment with two
 * observation and two action dimensions whose values run from 0 to 15. The constructor and
 * executeAction change the joint angles and call calcHand to place the elbow and hand relative to
 * the body's floor corner. When the hand is at or below the floor, the body is tilted.
 * calcRobotBehavior then turns that state into screen points for a 640 by 480 layout. The reward
 * is how much nearer the hand gets to the body corner while it touches the floor. The getters hand
 * out the internal point, attribute and sensor arrays.
 */
package environment;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.PrintStream;

public class Arm {
    
    static final String ENVIRONMENT = "Arm";
    static final boolean DEBUG_FLAG = false;
    
    static final int AT_UNKNOWN = 0;
    static final int AT_CONTINUOUS = 1;  // 状態，動作の属性名
    
    static final int CONTINUOUS_ACT = 0;  // 状態分割時のパラメタ
    static final int DISCRETE_ACT = 1;
    
    /**
     * Each observation and action dimension has this many levels, 0 to 15, and the constructor
     * stores it as the attribute of both dimensions.
     */
    public static final int STATE_ACT_NUM = 16;  // 状態，動作の数
    
    
    static final int ASSUMPTION_MONITOR_WIDTH = 640;
    static final int ASSUMPTION_MONITOR_HEIGHT = 480;
    
    
    /* ロボットのサイズに関するパラメタ」 */
    static final int BODY_WIDTH = 220;
    static final int BODY_HEIGHT = 110;
    /**
     * Floor corner of the body on screen; screen y grows downward, so the code subtracts upward
     * offsets from 400.
     */
    static final Point BODY_OFFSET = new Point( 100, 400 );
    /**
     * Shoulder position in the body frame with y pointing up, before the body's tilt is applied.
     */
    static final Point SHAFT1_OFFSET = new Point( 174, 110 );
    static final double SHAFT1_RADIUS = 46.75;
    static final double SHAFT1_DEGREE_MAX = 40.0;
    static final double SHAFT1_DEGREE_MIN = -4.0;
    static final double SHAFT1_MOTION_MAX = 22.0;
    static final double SHAFT1_MOTION_MIN = -22.0;
    static final double SHAFT2_RADIUS = 35.75;
    static final double SHAFT2_DEGREE_MAX = 10.0;
    static final double SHAFT2_DEGREE_MIN = -120.0;
    static final double SHAFT2_MOTION_MAX = 65.0;
    static final double SHAFT2_MOTION_MIN = -65.0;
    static final int UPPER_ARM_LENGTH = 187;
    static final int FORE_ARM_LENGTH = 121;
    
    /**
     * Together with the stripe width of 71 used in getFloorDiff, this sets the period at which the
     * floor counter wraps.
     */
    public static final int FLOOR_STRIPE_NUM = 3;
	
    
    /* ロボットの状態，スコア等の現在値 */
    public double observe[];  // 観測
    public int observeDim;  // 観測の次元
    public int observeAttr[];  // 観測の属性
    public int actionDim;  // 行動の次元
    public int actionAttr[];  // 行動の属性
    
    double shaft1Degree;  // 第1，2関節のモーター角度
    double shaft2Degree;
    double shaft1Radian;  // 第1，2関節のモーター角度[rad]
    /**
     * Holds the sum of both joint angles, which makes it the forearm's direction in the body frame
     * rather than the elbow angle alone.
     */
    double shaft2Radian;  // 第2関節の地面が垂直平面から時計回りの回転角度[rad]
    double cosShaft1;  // cos{shaft1Radian}の値
    double cosShaft2;
    double sinShaft1;  // sin{shaft1Radian}の値
    double sinShaft2;  // sin{shaft2Radian}の値
    /**
     * Elbow position in the body frame; calcHand writes it and getShaft2Center reads it.
     */
    Point2D.Double shaft2Offset;  // 第2関節オフセット
    double bodyRadian;  // ロボットの胴体角度[rad]
    double preBodyRadian;
    double cosBody;  // cos{bodyRadian}の値
    double sinBody;  // sin{bodyRadian}の値
    Point bodyPoint[] = new Point[4];  // 胴体の座標
    Point upperArmPoint[] = new Point[4];  // 上腕の座標
    Point foreArmPoint[] = new Point[3];  // 前腕の座標
    /**
     * Hand position in the body frame; y at or below 0 is treated as touching the floor.
     */
    Point2D.Double hand;  // 手の位置
    
    /**
     * The same array is used as observe, so every returned observation is this one array.
     */
    double sensor[] = new double[2];  // 2つの関節角度にかんする信号センサ {0~15}
    int sensorAttr[] = new int[2];  // 2つの関節角度にかんする信号センサの属性
    int motorAttr[] = new int[2];  // モーター信号の属性
    double reward;  // 移動量報酬
    double sumReward;
    /**
     * currFloorDiff adds up the hand tip's screen x movement while the hand is on the floor;
     * prevFloorDiff holds the tip x from before the latest redraw.
     */
    int currFloorDiff;  // 現在，前の床模様の差分
    int prevFloorDiff;
    /**
     * Adds up the same per-substep gains as reward, but it is reset only by a substep whose hand
     * is in the air both before and after, so it can carry over several executeAction calls.
     */
    double moveDist;
    
    
    public Arm() {  // コンストラクタ
        actionDim = 2;
        observeDim = 2;
        for ( int i = 0; i < actionDim; i++ ) {
            sensorAttr[ i ] = STATE_ACT_NUM;
            observe = sensor;
            motorAttr[ i ] = STATE_ACT_NUM;
        }
        // The getters return these internal attribute arrays, so a caller's changes to them affect
        // this object.
        observeAttr = sensorAttr;
        actionAttr = motorAttr;
        // With both joints at their lower limits, calcHand puts the hand near (292.88, -3.35),
        // just below the floor, so the else branch tilts the body by atan(3.35/292.88), about
        // 0.0114 rad.
        shaft1Degree = SHAFT1_DEGREE_MIN;
        shaft2Degree = SHAFT2_DEGREE_MIN;
        prevFloorDiff = 0;
        currFloorDiff = 0;
        sumReward = 0.0;
        reward = 0.0;
        shaft2Offset = new Point2D.Double();
        hand = new Point2D.Double();
        calcHand();  // hand の計算
        if ( hand.getY() > 0.0 ) {
            preBodyRadian = 0;
            bodyRadian = 0;
        } else {
            bodyRadian = Math.atan( -hand.getY() / hand.getX() );
            preBodyRadian = bodyRadian;
        }
        calcRobotBehavior();  // ロボットの各部位置の計算
    }
    
    /**
     * Forward kinematics in the body frame: the elbow is 187 from the shoulder along shaft1Radian,
     * and the hand is 121 beyond it along the summed angle. It must run before calcRobotBehavior
     * and getShaft2Center, which read shaft2Offset and hand.
     */
    void calcHand() {  // handの計算
        shaft1Radian = shaft1Degree * Math.PI / 180.0;
        shaft2Radian = ( shaft1Degree + shaft2Degree ) * Math.PI / 180.0;
        shaft2Offset.setLocation( SHAFT1_OFFSET.getX() + UPPER_ARM_LENGTH * Math.cos( shaft1Radian ),
        SHAFT1_OFFSET.getY() + UPPER_ARM_LENGTH * Math.sin( shaft1Radian ) );
        hand.setLocation( shaft2Offset.getX() + FORE_ARM_LENGTH * Math.cos( shaft2Radian ),
        shaft2Offset.getY() + FORE_ARM_LENGTH * Math.sin( shaft2Radian ) );
    }
    
    /**
     * Rebuilds every screen point from bodyRadian, the joint radians and hand, and updates the
     * floor counter. The body is a rectangle rotated about BODY_OFFSET.
     */
    void calcRobotBehavior() {  // ロボットの各部位置の計算
        cosBody = Math.cos(bodyRadian);
        sinBody = Math.sin(bodyRadian);
        Point2D.Double bodyHeightVec = new Point2D.Double( -sinBody * BODY_HEIGHT, cosBody * BODY_HEIGHT );
        Point2D.Double bodyLengthVec = new Point2D.Double( cosBody * BODY_WIDTH, sinBody * BODY_WIDTH );
        Point2D.Double bodyTopVec = new Point2D.Double( bodyHeightVec.getX() + bodyLengthVec.getX(),
        bodyHeightVec.getY() + bodyLengthVec.getY() );
        // The corners run from the floor corner, along the base to the far top and back to the
        // near top; y parts are subtracted to flip into screen coordinates.
        bodyPoint[ 0 ] = new Point( (int) BODY_OFFSET.getX(), (int) BODY_OFFSET.getY() );
        bodyPoint[ 1 ] = new Point( (int) ( BODY_OFFSET.getX() + bodyLengthVec.getX() ),
        (int) ( BODY_OFFSET.getY() - bodyLengthVec.getY() ) );
        bodyPoint[ 2 ] = new Point( (int) ( BODY_OFFSET.getX() + bodyTopVec.getX() ),
        (int) ( BODY_OFFSET.getY() - bodyTopVec.getY() ) );
        bodyPoint[ 3 ] = new Point( (int) ( BODY_OFFSET.getX() + bodyHeightVec.getX() ),
        (int) ( BODY_OFFSET.getY() - bodyHeightVec.getY() ) );
        
        cosShaft1 = Math.cos( shaft1Radian );
        sinShaft1 = Math.sin( shaft1Radian );
        // Vectors perpendicular to the upper arm, sized by each joint radius, give the four
        // corners of a band from shoulder to elbow. They follow the joint angle only, not the body
        // tilt.
        Point2D.Double shaft1Vec = new Point2D.Double( -sinShaft1 * SHAFT1_RADIUS, cosShaft1 * SHAFT1_RADIUS );
        Point2D.Double shaft2Vec = new Point2D.Double( -sinShaft1 * SHAFT2_RADIUS, cosShaft1 * SHAFT2_RADIUS );
        upperArmPoint[ 0 ] = new Point( (int) ( getShaft1Center().getX() - shaft1Vec.getX() ),
        (int) ( getShaft1Center().getY() + shaft1Vec.getY() ) );
        upperArmPoint[ 1 ] =
        new Point( (int) ( getShaft2Center().getX() - shaft2Vec.getX() ),
        (int) ( getShaft2Center().getY() + shaft2Vec.getY() ) );
        upperArmPoint[ 2 ] = new Point( (int) ( getShaft2Center().getX() + shaft2Vec.getX() ),
        (int) ( getShaft2Center().getY() - shaft2Vec.getY() ) );
        upperArmPoint[ 3 ] = new Point( (int) ( getShaft1Center().getX() + shaft1Vec.getX() ),
        (int) ( getShaft1Center().getY() - shaft1Vec.getY() ) );
        
        cosShaft2 = Math.cos( shaft2Radian );
        sinShaft2 = Math.sin( shaft2Radian );
        // The vector is reused for the forearm, now perpendicular to the summed angle.
        shaft2Vec.setLocation( -sinShaft2 * SHAFT2_RADIUS, cosShaft2 * SHAFT2_RADIUS );
        
        // Keeps the tip's previous screen x before the tip point is replaced; on the constructor's
        // call no tip exists yet, so 0 is used.
        if ( foreArmPoint[1] != null )
        prevFloorDiff = (int) foreArmPoint[ 1 ].getX();
        else
        prevFloorDiff = 0;
        foreArmPoint[ 0 ] = new Point( (int) ( getShaft2Center().getX() - shaft2Vec.getX() ),
        (int) ( getShaft2Center().getY() + shaft2Vec.getY() ) );
        // The tip takes the hand's x without rotation, and its height is scaled by cosBody.
        foreArmPoint[ 1 ] = new Point( (int) ( hand.getX() + BODY_OFFSET.getX() ),
        (int) ( BODY_OFFSET.getY() - cosBody * hand.getY() ) );
        foreArmPoint[ 2 ] = new Point( (int) ( getShaft2Center().getX() + shaft2Vec.getX() ),
        (int) ( getShaft2Center().getY() - shaft2Vec.getY() ) );
        
        // Tip movement counts only while the hand is down. From the constructor's starting pose,
        // the whole tip x of 392 is added, because the previous x is 0.
        if ( hand.getY() <= 0.0 )
        // 前腕が地面と接してるとき
        currFloorDiff += (int) ( foreArmPoint[ 1 ].getX() - prevFloorDiff );
        
    }
    
    
    /**
     * Swaps the two sensors and mirrors the old first one, so (3, 10) becomes (10, 12).
     * getObservation and executeAction recompute both values from the angles, so the swap lasts
     * only until the next of those calls.
     */
    void jammingSensor() {  // セッサ情報の入れ替え
        double newSensor = 15.0 - sensor[ 0 ];
        sensor[ 0 ] = sensor[ 1 ];
        sensor[ 1 ] = newSensor;
    }
    
    
    
    /* Public methods */
    public int getObservationDimension() {
        return observeDim;
    }
    
    
    public int[] getObservationAttribute() {
        return observeAttr;
    }
    
    
    public int getActionDimension() {
        return actionDim;
    }
    
    
    public int[] getActionAttribute() {
        return actionAttr;
    }
    
    
    public int getActionAttribute( int num ) {
        return actionAttr[ num ];
    }
    
    
    public double getObservation( int d ) {
        // Recomputes the whole sensor array from the angles before picking dimension d.
        observe = getObservation();
        return observe[ d ];
    }
    
    
    public double[] getObservation() {
        // Maps each angle linearly from its limits onto 0..15 and truncates it. For example,
        // shaft1Degree 18 gives 15*22/44 = 7.5, stored as 7; only the top limit reaches 15.
        double sensor0Value = 15 * ( shaft1Degree - SHAFT1_DEGREE_MIN ) / ( SHAFT1_DEGREE_MAX - SHAFT1_DEGREE_MIN );
        sensor[ 0 ] = (int) sensor0Value;
        double sensor1Value = 15 * ( shaft2Degree - SHAFT2_DEGREE_MIN ) / ( SHAFT2_DEGREE_MAX - SHAFT2_DEGREE_MIN );
        sensor[ 1 ] = (int) sensor1Value;
        // Returns the internal array, so values handed out earlier change on later calls.
        observe = sensor;
        return observe;
    }
    
    
    /**
     * Treats each action value as a target level, moves both joints over eight equal substeps, and
     * returns the summed drop in hand distance while the hand is on the floor.
     */
    public double executeAction( double[] action ) {
        Point2D.Double preHand = new Point2D.Double();
        double actionRate[] = new double[2];
        // The sensor levels are refreshed from the current angles, because the action is read
        // relative to them.
        double sensor0Value = 15 * ( shaft1Degree - SHAFT1_DEGREE_MIN ) / ( SHAFT1_DEGREE_MAX - SHAFT1_DEGREE_MIN );
        sensor[ 0 ] = (int) sensor0Value;
        double sensor1Value = 15 * ( shaft2Degree - SHAFT2_DEGREE_MIN ) / ( SHAFT2_DEGREE_MAX - SHAFT2_DEGREE_MIN );
        sensor[ 1 ] = (int) sensor1Value;
        
        for ( int i = 0; i < 2; i++ ) {
            // Clamps the caller's array in place to 0..15.
            action[ i ] = Math.max( Math.min( action[ i ], 15.0 ), 0.0 );
            // A rate of 0.5 means no motion. Action 15 from sensor 0 gives 1.4375, so joint 1
            // moves -22 + 44*1.4375 = 41.25 degrees; action 0 from sensor 15 gives -41.25.
            actionRate[ i ] = 0.5 + ( action[ i ] - sensor[ i ] ) / 16;
        }
        double angleMotion0 = SHAFT1_MOTION_MIN + ( SHAFT1_MOTION_MAX - SHAFT1_MOTION_MIN ) * actionRate[ 0 ];
        double angleMotion1 = SHAFT2_MOTION_MIN + ( SHAFT2_MOTION_MAX - SHAFT2_MOTION_MIN ) * actionRate[ 1 ];
        
        double deltaAngle0 = angleMotion0 / 8.0;
        double deltaAngle1 = angleMotion1 / 8.0;
        preBodyRadian = bodyRadian;
        reward = 0.0;
        for ( int i = 0; i < 8; i++ ) {
            shaft1Degree += deltaAngle0;
            shaft2Degree += deltaAngle1;
            // Clamping inside each substep lets the later substeps stop at a limit instead of
            // overshooting it.
            shaft1Degree = Math.max( Math.min( shaft1Degree, SHAFT1_DEGREE_MAX ), SHAFT1_DEGREE_MIN );
            shaft2Degree = Math.max( Math.min( shaft2Degree, SHAFT2_DEGREE_MAX ), SHAFT2_DEGREE_MIN );
            // preHand is copied before calcHand overwrites hand; at this point hand still equals
            // preHand, so preDist in the air is just its x.
            preHand.setLocation( hand );
            
            double preDist;
            if ( preHand.getY() > 0 ) preDist = hand.getX();
            else preDist = Math.sqrt( Math.pow( preHand.getX(), 2 ) + Math.pow( preHand.getY(), 2 ) );
            calcHand();
            
            // If the hand is in the air both before and after the substep, there is no reward, the
            // body stays level and moveDist is reset.
            if ( preHand.getY() > 0 && hand.getY() > 0 ) {
                bodyRadian = 0;
                moveDist = 0;
            } else {
                double currDist;
                // Distance is the plain x in the air and the Euclidean norm from the body corner
                // on the floor; on the floor the body tilts so that the hand lies on the floor
                // line.
                if ( hand.getY() > 0.0 ) {
                    currDist = hand.getX();
                    bodyRadian = 0.0;
                } else {
                    currDist = Math.sqrt( Math.pow( hand.getX(), 2 ) + Math.pow( hand.getY(), 2 ) );
                    bodyRadian = Math.atan( -hand.getY() / hand.getX() );
                }
                reward += preDist - currDist;
                moveDist += preDist - currDist;
            }
        }
        // Screen points are rebuilt once after all eight substeps, so the floor counter sees only
        // the tip's net motion for the whole step.
        calcRobotBehavior();
        return reward;
    }
    
    
    public void setState( int size, int index ) {
    }
    
    
    public void report( PrintStream outputStream ) {
    }
    
    
    public String returnEnvironment() {
        return ENVIRONMENT;
    }
    
    
    /**
     * Gives the largest uniform scale that fits the 640 by 480 layout into the given size; for
     * example, 1280 by 720 gives min(2.0, 1.5) = 1.5.
     */
    public double getScale( int width, int height ) {
        return Math.min( (double) width / ASSUMPTION_MONITOR_WIDTH, (double) height / ASSUMPTION_MONITOR_HEIGHT );
    }
    
    
    public int getAssumptionMonitorWidth() {
        return ASSUMPTION_MONITOR_WIDTH;
    }
    
    
    public int getAssumptionMonitorHeight() {
        return ASSUMPTION_MONITOR_HEIGHT;
    }
    
    
    public int getBodyOffsetX() {
        return (int) BODY_OFFSET.getX();
    }
    
    
    public int getFloorY() {
        return (int) BODY_OFFSET.getY();
    }
    
    
    public double getFloorDiff() {
        // Wraps the counter into -213..213 and stores the wrapped value back, so 392 becomes 179.
        double maxFloor = FLOOR_STRIPE_NUM * 71;
        while ( currFloorDiff > maxFloor )
        currFloorDiff = (int) ( currFloorDiff - maxFloor );
        while ( currFloorDiff < -maxFloor )
        currFloorDiff = (int) ( currFloorDiff + maxFloor );
        return currFloorDiff;
    }
    
    
    public double getMoveDistance() {
        return moveDist;
    }
    
    
    public Point[] getBodyPoint() {
        return bodyPoint;
    }
    
    
    public Point getBodyPoint( int num ) {
        return bodyPoint[ num ];
    }
    
    
    public Point2D.Double getShaft1Offset() {
        // Upper-left corner of the square around the shoulder circle. With a level body the centre
        // is (274, 290), which gives (227.25, 243.25).
        return new Point2D.Double( getShaft1Center().getX() - SHAFT1_RADIUS, getShaft1Center().getY() - SHAFT1_RADIUS );
    }
    
    
    public Point2D.Double getShaft1Center() {
        // Rotates the shoulder's body-frame offset by bodyRadian about BODY_OFFSET, then flips y
        // into screen coordinates.
        double xCenter = cosBody * SHAFT1_OFFSET.getX() - sinBody * SHAFT1_OFFSET.getY();
        double yCenter = sinBody * SHAFT1_OFFSET.getX() + cosBody * SHAFT1_OFFSET.getY();
        return new Point2D.Double( BODY_OFFSET.getX() + xCenter, BODY_OFFSET.getY() - yCenter );
    }
    
    
    public double getShaft1Radius() {
        return SHAFT1_RADIUS;
    }
    
    
    public Point[] getUpperArmPoint() {
        return upperArmPoint;
    }
    
    
    public Point getUpperArmPoint( int num ) {
        return upperArmPoint[ num ];
    }
    
    
    public Point2D.Double getShaft2Offset() {
        return new Point2D.Double( getShaft2Center().getX() - SHAFT2_RADIUS, getShaft2Center().getY() - SHAFT2_RADIUS );
    }
    
    
    public Point2D.Double getShaft2Center() {
        // Applies the same rotation to the elbow position that calcHand stored last.
        double xCenter = cosBody * shaft2Offset.getX() - sinBody * shaft2Offset.getY();
        double yCenter = sinBody * shaft2Offset.getX() + cosBody * shaft2Offset.getY();
        return new Point2D.Double( BODY_OFFSET.getX() + xCenter, BODY_OFFSET.getY() - yCenter );
    }
    
    
    public double getShaft2Radius() {
        return SHAFT2_RADIUS;
    }
    
    
    public Point[] getForeArmPoint() {
        // The array itself stays the same object, but calcRobotBehavior puts new Point objects
        // into it on every call.
        return foreArmPoint;
    }
    
    
    public Point getForeArmPoint( int num ) {
        return foreArmPoint[ num ];
    }
}
