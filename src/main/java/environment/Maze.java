/*
 * Builds a grid maze as a small Markov decision process and lets an agent step through it.
 * readMaze parses an ASCII drawing, read from a file path or a string depending on the data type,
 * into horizontal and vertical wall tables. It numbers the cells row by row and turns them into
 * deterministic transition and reward tables over four moves, where entering the goal pays
 * GOAL_REWARD and lands the agent on the start. readMazeIntermediate fills the same tables from a
 * text MDP description instead. executeAction samples the next state from the current state's row,
 * and getObservation reports the state number through a one-element array shared with the sensor
 * fields.
 */
package environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.StringTokenizer;

public class Maze{

    static final String  ENVIRONMENT    = "Maze";
    static final boolean DEBUG_FLAG     = false;

    static final int     AT_UNKNOWN     = 0;
    static final int     AT_CONTINUOUS  = 1;
    static final int     CONTINUOUS_ACT = 0;
    static final int     DISCRETE_ACT   = 1;
    /**
     * Four moves, indexed by the UP, RIGHT, DOWN and LEFT constants below; readMaze sets the
     * action count of a parsed maze to this.
     */
    static final int     MAX_ACTION_NUM = 4;

    public static final int UP     = 0;
    public static final int RIGHT  = 1;
    public static final int DOWN   = 2;
    public static final int LEFT   = 3;
    /**
     * A character class: one digit, '|' or '?' (the '|' inside the brackets is literal); such a
     * wall is open unless it equals the chosen emergency type.
     */
    static final String  EMERGENCY_WALL_REGEX = "[0-9|?]";

    /**
     * Selects how parseMaze reads its argument: as a file path (0, the default) or as the maze
     * text itself.
     */
    static final int     TYPE_FILE_DATA = 0;
    static final int     TYPE_STRING_DATA = 1;

    public static final double    GOAL_REWARD     = 100;
    public double      observe[];
    public int         observeDim;
    public int         observeAttr[];
    public int         actionDim;
    public int         actionAttr[];
    double             stateTrnProb[][][]; // [St][At][S].
    double             stateTrnRew[][][];  // [St][At][S].
    /**
     * Holds up to ten state-action pairs that enter the goal; unused rows stay -1.
     */
    double             goalPattern[][];    // [Gn][2] -> 0:St, 1:Ac.

    /**
     * After construction, observe, observeAttr and actionAttr point at these same arrays, so
     * writing observeAttr[0] also changes sensorAttr[0].
     */
    double          sensor[]      = new double[1];
    int             sensorAttr[]  = new int[1];
    int             motorAttr[]   = new int[1];
    double          reward;
    /**
     * State numbers are row-major cell indices: row * maxRow + column.
     */
    int                currState;
    int                prevState;
    int                prevAction;

    /**
     * Starts as a one-state process whose only transition loops back to state 0, so executeAction
     * and getObservation work before any maze is loaded.
     */
    public
    Maze()
    {
        observeDim = 1;
        sensorAttr[0] = 1;
        observeAttr  = sensorAttr;
        observe      = sensor;

        actionDim = 1;
        // DISCRETE_ACT is 1, so this also sets the action count to one.
        motorAttr[0] = DISCRETE_ACT;
        actionAttr = motorAttr;

        stateTrnProb = new double[observeAttr[0]][actionAttr[0]][observeAttr[0]];
        stateTrnRew = new double[observeAttr[0]][actionAttr[0]][observeAttr[0]];
        stateTrnProb[0][0][0] = 1;
        stateTrnRew[0][0][0]  = 0;

        currState     = 0;
        prevState     = 0;
        prevAction    = 0;

        goalPattern   = new double[10][2];
        for( int i=0; i<10; i++ ) {
            for( int j=0; j<2; j++ )
                goalPattern[i][j] = -1;
        }
    }

    /**
     * Calls readMaze with the default data type, so mazeData is opened as a file path; to parse
     * maze text, use the no-argument constructor, call setDataType(TYPE_STRING_DATA), then
     * readMaze.
     */
    public
    Maze(String mazeData)
    {
        this();
        readMaze(mazeData);
    }

    int mazeDataType  = 0;
    /**
     * Must be called before readMaze to change how its argument is read; the value is not checked.
     */
    public void
    setDataType(int type)
    {
        mazeDataType  = type;
    }

    public int
    getDataType()
    {
        return mazeDataType;
    }

    /**
     * maxRow ends up as the number of cells per line and maxColumn as the number of cell lines;
     * readMaze resets both and parseMazeStr fills them.
     */
    int             maxColumn, maxRow, startState, goalState, stateNum;
    boolean         emergeFlag;
    String          emergeType;
    int             emergeWallCount;
    char            emergeWall[];
    /**
     * tb[r][c] is 1 when the wall above cell (r, c) is closed, and rl[r][c] when the wall to its
     * left is; the bottom and right borders use an index one past the last cell, so the size of 64
     * allows at most 63 cells each way. count is the index of the current drawing line.
     */
    int             tb[][] = new int[64][64], rl[][] = new int[64][64], count;
    int             routes[][];

    /**
     * "-1" closes no emergency wall, so every digit or '?' wall is open.
     */
    public void
    readMaze( String mazeData )
    {
        readMaze( mazeData, "-1" );
    }

    public void
    readMaze( String mazeData, String emergeWallType )
    {
        readMaze( mazeData, emergeWallType, true );
    }

    /**
     * With mazeRation false, the agent's current and previous states are kept, so a maze can be
     * reloaded, for example with another emergency wall closed, without moving the agent.
     */
    public void
    readMaze( String mazeData, String emergeWallType, boolean mazeRation )
    {
        stateNum         = 0;
        count            = 0;
        maxRow           = 0;
        maxColumn        = 0;
        emergeFlag       = false;
        emergeType       = emergeWallType;
        emergeWallCount  = 0;
        // Collects each distinct emergency-wall character seen while parsing; the '-' fill marks
        // empty slots.
        emergeWall       = new char[11];
        java.util.Arrays.fill( emergeWall, '-' );

        // A type other than "-1" must be a single character matching EMERGENCY_WALL_REGEX;
        // anything else ends the process.
        if (!emergeType.equals("-1")) {
            if ( emergeType.matches(EMERGENCY_WALL_REGEX) )
                emergeFlag = true;
            else
                {System.out.println("Emergency wall error.");System.exit(-1);}
        }

        parseMaze(mazeData, getDataType());

        // The tables get stateNum - 1 states, leaving out the highest cell number; the loop below
        // skips only goalState, so it stays inside the tables only when 'G' is the last cell, as
        // in every fixed maze. Goal moves land on the start, so the goal never appears as a next
        // state.
        observeAttr[0] = stateNum - 1;
        if( observeAttr[0] < 1 ) observeAttr[0] = 1;
        actionAttr[0] = MAX_ACTION_NUM;
        if( actionAttr[0] < 1 ) actionAttr[0] = 1;

		if (mazeRation){
	        currState = startState;
	        if( currState < 0 ) currState = 0;
	        else if( currState >= sensorAttr[0] ) currState = sensorAttr[0];
	        prevState = currState;
		}

        stateTrnProb = new double[observeAttr[0]][actionAttr[0]][observeAttr[0]];
        stateTrnRew  = new double[observeAttr[0]][actionAttr[0]][observeAttr[0]];
        int s, a = 0, n = 0;
        int next   = 0, blocked = 0;

        for( int i=0; i<observeAttr[0]; i++ ) {
            for( int j=0; j<actionAttr[0]; j++ ) {
                for( int k=0; k<observeAttr[0]; k++ ) {
                    stateTrnProb[i][j][k] = 0.0;
                    stateTrnRew[i][j][k]  = 0;
                }
            }
        }

        // Drops goal pairs recorded for any earlier maze.
        goalPattern = new double[10][2];
        for( int i=0; i<10; i++ ) {
            for( int j=0; j<2; j++ )
                goalPattern[i][j] = -1;
        }
        n = 0;

        // Each non-goal cell gets one certain outcome per move: the neighbour if the wall between
        // them is open, itself if it is closed. A drawing with closed borders keeps next inside
        // the grid.
        for( s = 0; s < stateNum; s++ ) {
            if( s != goalState ) {
                for( a = 0; a < MAX_ACTION_NUM; a++ ) {
                    reward = 0;
                    switch( a ) {
                        // In the default fixed maze (5 cells per line, 25 cells, start 0, goal
                        // 24), cell 19 is row 3, column 4; DOWN reads tb[4][4], which is open, so
                        // next is 24, the goal.
                        case UP:  next = s - maxRow; blocked = tb[s/maxRow][s%maxRow]; break;
                        case DOWN: next = s + maxRow; blocked = tb[s/maxRow + 1][s%maxRow]; break;
                        case LEFT:   next = s - 1; blocked = rl[s/maxRow][s%maxRow]; break;
                        case RIGHT:  next = s + 1; blocked = rl[s/maxRow][s%maxRow + 1]; break;
                    }

                    if( blocked == 1 ) next = s;
                    else {
                        // Reaching the goal is rewarded and sends the agent back to the start.
                        if( next == goalState ) {
                            reward = GOAL_REWARD;
                            next   = startState;
                            // Only goal transitions get a nonzero reward; in that example,
                            // stateTrnRew[19][DOWN][0] becomes 100 and goalPattern gets the pair
                            // (19, 2).
                            stateTrnRew[s][a][next] = reward;
                            goalPattern[n][0] = s;
                            goalPattern[n][1] = a;
                            n++;
                        }
                    }

                    // For a blocked move this is a self-loop, which canThrough reports as 0.
                    stateTrnProb[s][a][next] = 1.0;
                }
            }
        }
    }

    /**
     * Feeds each line to parseMazeStr and advances count after it; parseMazeStr undoes that step
     * for blank and '#' lines, so only drawing lines decide which lines are walls and which are
     * cells. A data type other than the two constants reads nothing and leaves stateNum at 0. A
     * file read error is rethrown as UncheckedIOException.
     */
    void parseMaze(String mazeData, int dataType)
    {
        switch(dataType){
            case TYPE_FILE_DATA:
                try(BufferedReader in = new BufferedReader(new FileReader(mazeData))){
                    String str;
                    while ((str = in.readLine()) != null) {
                        parseMazeStr(str);
                        count++;
                    }
                }
                catch(IOException e){ throw new UncheckedIOException(e); }
                break;
            case TYPE_STRING_DATA:
                // Splitting on newlines drops empty lines before they reach parseMazeStr.
                StringTokenizer stk = new StringTokenizer(mazeData,"\n");
                while (stk.hasMoreTokens()) {
                    parseMazeStr(stk.nextToken());
                    count++;
                }
                break;
        }
    }

    /**
     * Even lines (count 0, 2, ...) are wall lines, where every non-'+' character fills
     * tb[count/2][i/2]. Odd lines are cell lines: even positions fill rl, and odd positions are
     * cells numbered in reading order, with 'S' and 'G' marking start and goal. Any other
     * character prints an error and ends the process.
     */
    void parseMazeStr(String mazeLine)
    {
        StringTokenizer stk = new StringTokenizer(mazeLine);

        if( !stk.hasMoreTokens() || mazeLine.startsWith("#") ) {
            count--;
            return;
        }
        if( count % 2 == 0 ) {
            for( int i=0; i<mazeLine.length(); i++ ) {
                String str = Character.toString(mazeLine.charAt(i));
                if( str.equals("+"))
                    continue;
                // An emergency character equal to the chosen type closes the wall, and any other
                // digit or '?' leaves it open, so one drawing serves several layouts. With type
                // "0" in the default maze, the '0' between cells 14 and 19 is closed and the '1'
                // between cells 18 and 19 stays open.
                if( str.equals("-") ||
                        (emergeFlag && str.equals(emergeType)) )
                    tb[count/2][i/2] = 1;	// This wall is impassable.
                else if( str.equals(" ") ||
                        str.matches(EMERGENCY_WALL_REGEX))
                    tb[count/2][i/2] = 0;	// This wall is passable.
                else {
                    System.out.println("TB-wall " + str + " Data error.");
                    System.exit(-1);
                }

                if ( str.matches(EMERGENCY_WALL_REGEX) && ( String.valueOf(emergeWall).indexOf( str.charAt(0) ) < 0) )
                    emergeWall[emergeWallCount++] = str.charAt(0);

                // Only the first wall line sets the width: in "+-+-+-+-+-+" the five '-' give
                // maxRow 5.
                if( count / 2 == 0 ) maxRow++;
            }
        }
        else {
            for( int i=0; i<mazeLine.length(); i++ ) {
                String str = Character.toString(mazeLine.charAt(i));
                if( i % 2 == 0 ) {
                    if( str.equals("|") ||
                            (emergeFlag && str.equals(emergeType)) )
                        rl[count/2][i/2] = 1;	// This wall is impassable.
                    else if( str.equals(" ") ||
                            str.matches(EMERGENCY_WALL_REGEX))
                        rl[count/2][i/2] = 0;	// This wall is passable.
                    else {
                        System.out.println("RL-wall " + str + " Data error.");
                        System.exit(-1);
                    }

                    // Emergency walls on cell lines are recorded the same way, skipping '|', which
                    // the regex would also match.
                    if ( !str.equals("|") )
                        if( str.matches(EMERGENCY_WALL_REGEX) )
                            if ( String.valueOf(emergeWall).indexOf( str.charAt(0) ) < 0 )
                                emergeWall[emergeWallCount++] = str.charAt(0);
                }
                else {
                    // A second 'S' or 'G' overrides the earlier one; stateNum counts every cell,
                    // blank ones included.
                    if( str.equals("S")) startState = stateNum;
                    else if( str.equals("G")) goalState = stateNum;
                    else if( str.equals(" ")) ;
                    else {
                        System.out.println("State " + str + " Data error.");
                        System.exit(-1);
                    }
                    stateNum++;
                }
            }
            maxColumn++;
        }
    }

	/**
	 * Classifies a move by the first next state with positive probability. It returns -1 if the
	 * state has no row or no positive entry, 0 if the move stays put, 1 if it reaches the grid
	 * neighbour, and 2 if it lands anywhere else, as when the goal sends the agent back to the
	 * start. In the default maze, canThrough(19, DOWN) finds index 0 first and returns 2. The
	 * state must not be negative, and the action must be below the action count.
	 */
	public int
	canThrough(int state, int action)
	{
		int isThrough = -1;
		int neighbor = 0;
		if ( state >= observeAttr[0] )
			return isThrough;

		for ( int i=0; i<stateTrnProb[state][action].length; i++ )
			if ( stateTrnProb[state][action][i] > 0 ){
				if ( i == state )
					isThrough = 0;   // cannot move.
				else{
					switch( action ) {
					    case UP:     neighbor = state - maxRow; break;
					    case DOWN:   neighbor = state + maxRow; break;
					    case LEFT:   neighbor = state - 1; break;
					    case RIGHT:  neighbor = state + 1; break;
					}
					if ( i == neighbor )
						isThrough = 1;
					else // lands elsewhere: the goal sends the agent back to the start.
						isThrough = 2;
				}
				break;
			}
		return isThrough;
	}

    /**
     * Stores a deep copy of the routes, so later changes to the caller's arrays do not affect
     * matching; it must be called before getGoalPattern.
     */
    public void
    setGoalPattern(int routeArr[][]) {
        routes = new int[routeArr.length][];
        for (int i=0; i<routeArr.length; i++) {
            routes[i] = new int[routeArr[i].length];
            for (int j=0; j<routeArr[i].length; j++)
                routes[i][j] = routeArr[i][j];
        }
    }

    /**
     * Returns the index of the first route whose leading elements equal the whole sequence, or -1.
     * For routes {0,2,5} and {0,1,4}, the sequence {0,1} gives 1. An empty sequence matches route
     * 0. A route is read up to its first mismatch, so it needs at least that many elements.
     */
    public int
    getGoalPattern(int stateActionSeq[]) {
        for (int i=0; i<routes.length; i++) {
            boolean matches = true;
            for (int j=0; j<stateActionSeq.length&&matches; j++)
                matches = (routes[i][j]==stateActionSeq[j]);
            if (matches)
                return i;
        }
        return -1;
    }

    /**
     * Returns the field itself: the distinct emergency characters in the order found, padded with
     * '-'.
     */
    public char[]
    getEmergeWalls()
    {
        return emergeWall;
    }

    /**
     * Gives the number of cells per line, counted from the first wall line.
     */
    public int
    getMazeRow()
    {
        return maxRow;
    }

    /**
     * Gives the number of cell lines.
     */
    public int
    getMazeColumn()
    {
        return maxColumn;
    }

    public int
    getMazeStart()
    {
        return startState;
    }

    public int
    getMazeGoal()
    {
        return goalState;
    }

    /**
     * Loads a transition and reward model from a text file instead of a drawing. The first line
     * must be "MDP matrix data"; otherwise only a message is printed. Then come "NumOfState n",
     * "NumOfAction m" and "InitialState i" in that order, after which the tables are rebuilt at
     * zero. Read errors are printed, not thrown.
     */
    public void readMazeIntermediate(String fileName) {
        try(BufferedReader in = new BufferedReader(new FileReader(fileName))){
            String str;
            if( !(in.readLine()).equals("MDP matrix data") ){
                System.out.println("This file is not a MDP file.");
            }else{
                // NumOfState
                str = in.readLine();
                StringTokenizer stk = new StringTokenizer(str);
                if( stk.nextToken().equals("NumOfState") && stk.hasMoreTokens() ){
                    observeAttr[0] = Integer.valueOf(stk.nextToken()).intValue();
                    if(observeAttr[0] < 1)
                        observeAttr[0] = 1;
                }
                // NumOfAction
                str = in.readLine();
                stk = new StringTokenizer(str);
                if( stk.nextToken().equals("NumOfAction") && stk.hasMoreTokens() ){
                    actionAttr[0] = Integer.valueOf(stk.nextToken()).intValue();
                    if(actionAttr[0] < 1)
                        actionAttr[0] = 1;
                }
                // InitialState
                str = in.readLine();
                stk = new StringTokenizer(str);
                if( stk.nextToken().equals("InitialState") && stk.hasMoreTokens() ){
                    currState = Integer.valueOf(stk.nextToken()).intValue();
                    if( currState < 0 ) currState = 0;
                    else if( currState >= sensorAttr[0] ) currState = sensorAttr[0] - 1;
                    prevState = currState;
                }
                stateTrnProb = new double[observeAttr[0]][actionAttr[0]][observeAttr[0]];
                stateTrnRew = new double[observeAttr[0]][actionAttr[0]][observeAttr[0]];
                for( int i=0; i<observeAttr[0]; i++ ) {
                    for( int j=0; j<actionAttr[0]; j++ ) {
                        for( int k=0; k<observeAttr[0]; k++ ) {
                            stateTrnProb[i][j][k] = 0.0;
                            stateTrnRew[i][j][k]  = 0;
                        }
                    }
                }
                // data
                while((str = in.readLine()) != null) {
                    int s = 0;
                    int a = 0;
                    int n = 0;
                    stk = new StringTokenizer(str);
                    if(!stk.hasMoreTokens())
                        continue;

                    String sstr = stk.nextToken();
                    if(sstr.startsWith("%"))
                        continue;

                    // "state 3 action 1 s4 0.8 s3 0.2" sets stateTrnProb[3][1][4] to 0.8 and
                    // [3][1][3] to 0.2; the weights need not sum to 1 because executeAction scales
                    // by their sum.
                    if(sstr.equals("state")) {
                        s = Integer.valueOf(stk.nextToken()).intValue();
                        if(s >= observeAttr[0]) s = observeAttr[0] - 1;
                        sstr = stk.nextToken();
                        if( sstr.equals("action")) {
                            a = Integer.valueOf(stk.nextToken()).intValue();
                            if( a >= actionAttr[0]) a = actionAttr[0] - 1;
                            while( stk.hasMoreTokens() ) {
                                sstr = stk.nextToken();
                                // A token without the 's' prefix keeps the previous n, and the
                                // token after it is still read as a probability.
                                if( sstr.startsWith("s") )
                                    n = Integer.valueOf(sstr.substring(1)).intValue();
                                if( n >= observeAttr[0]) n = observeAttr[0] - 1;
                                stateTrnProb[s][a][n] = Double.valueOf(stk.nextToken()).doubleValue();
                            }
                        }
                    }
                    else if(sstr.equals("If"))	{ // reward
                        sstr = stk.nextToken();
                        if( sstr.startsWith("s") )
                            s = Integer.valueOf(sstr.substring(1)).intValue();
                        if( s >= observeAttr[0]) s = observeAttr[0] - 1;
                        sstr = stk.nextToken();
                        if( sstr.startsWith("a") ) {
                            a = Integer.valueOf(sstr.substring(1)).intValue();
                            if( a >= actionAttr[0]) a = actionAttr[0] - 1;
                            sstr = stk.nextToken();
                            if( sstr.startsWith("s") ) {
                                n = Integer.valueOf(sstr.substring(1)).intValue();
                                if( n >= observeAttr[0]) n = observeAttr[0] - 1;
                                sstr = stk.nextToken();
                                if( sstr.equals("then")) {
                                    sstr = stk.nextToken();
                                    if( sstr.equals("reward")) {
                                        sstr = stk.nextToken();
                                        if( sstr.equals("=")) {
                                            sstr = stk.nextToken();
                                            stateTrnRew[s][a][n] = Double.valueOf(sstr).doubleValue();
                                        }
                                    }
                                }
                            }
                            else if( sstr.equals("then")) {
                                sstr = stk.nextToken();
                                if( sstr.equals("reward")) {
                                    sstr = stk.nextToken();
                                    if( sstr.equals("=")) {
                                        sstr = stk.nextToken();
                                        reward = Double.valueOf(sstr).doubleValue();
                                        for( n=0; n<observeAttr[0]; n++ )
                                            stateTrnRew[s][a][n] = reward;
                                    }
                                }
                            }
                        }
                        else if( sstr.equals("then")) {
                            sstr = stk.nextToken();
                            if( sstr.equals("reward")) {
                                sstr = stk.nextToken();
                                if( sstr.equals("=")) {
                                    sstr = stk.nextToken();
                                    reward = Double.valueOf(sstr).doubleValue();
                                    for( a=0; a<actionAttr[0]; a++ )
                                        for( n=0; n<observeAttr[0]; n++ )
                                            stateTrnRew[s][a][n] = reward;
                                }
                            }
                        }
                    }
                }
            }
        }catch(IOException e){ e.printStackTrace(); }
    }

    public int
    getObservationDimension()
    {
        return observeDim;
    }

    public int[]
    getObservationAttribute()
    {
        return observeAttr;
    }

    public int
    getActionDimension()
    {
        return actionDim;
    }

    public int[]
    getActionAttribute()
    {
        return actionAttr;
    }

    /**
     * Refreshes the shared array from currState before indexing; only n = 0 exists.
     */
    public double
    getObservation(int n)
    {
        observe = getObservation();
        return observe[n];
    }

    /**
     * Writes currState into sensor[0] and returns that same array, so a caller's reference changes
     * on the next call.
     */
    public double[]
    getObservation()
    {
        sensor[0] = currState;
        observe = sensor;
        return observe;
    }

    /**
     * Samples the next state in proportion to the current row of stateTrnProb and returns the
     * reward stored for that transition; the action is truncated to int and clamped into
     * 0..actions-1.
     */
    public double
    executeAction(double value[])
    {
        int nextState = observeAttr[0] - 1;
        int action  = (int)value[0];
        if( action < 0 )                             action = 0;
        else if( action >= actionAttr[0] )           action = actionAttr[0] - 1;
        double sumProb = 0;
        for( int i=0; i<observeAttr[0]; i++ )
            sumProb += stateTrnProb[this.currState][action][i];
        // A row with no positive weight is filled with 1.0 permanently, making every state equally
        // likely from then on.
        if( sumProb <= 0 ) {
            for( int i=0; i<observeAttr[0]; i++ )
                stateTrnProb[this.currState][action][i] = 1.0;
            sumProb = observeAttr[0];
        }
        // A roulette-wheel draw: with weights 0, 0.8, 0.2 and rnd1 of 0.85, the running sum first
        // exceeds 0.85 at index 2, so the next state is 2. If rounding keeps the sum from ever
        // exceeding rnd1, nextState stays at the last state.
        double rnd1 = sumProb * Math.random();
        double rnd2 = 0;
        for( int i=0; i<observeAttr[0]; i++ ) {
            rnd2 += stateTrnProb[this.currState][action][i];
            if( rnd2 > rnd1 ) {
                nextState = i;
                break;
            }
        }
        // In a parsed maze this is 100 only for a move into the goal, which also puts currState
        // back at the start.
        reward        = stateTrnRew[this.currState][action][nextState];
        prevState     = this.currState;
        prevAction    = action;
        this.currState= nextState;

        return reward;
    }

    /**
     * Sets both states directly with no range check; currState must be a valid table row before
     * the next executeAction.
     */
    public void
    setState( int prevState, int currState )
    {
        this.prevState     = prevState;
        this.currState     = currState;
    }

    public void
    report( PrintStream out )
    {
    }

    /**
     * Counts the levels 0 to 4 accepted by getFixedMaze.
     */
    public int
    getFixedMazeNum()
    {
        return 5;
    }

    /**
     * Returns a built-in drawing for levelNum 1 to 4 and the first drawing for any other value.
     * Each has 'S' in the top-left cell, 'G' in the bottom-right cell, and emergency walls '0' and
     * '1' beside the goal; to parse one, set TYPE_STRING_DATA before readMaze.
     */
    public String
    getFixedMaze(int levelNum)
    {
        String maze=
                "+-+-+-+-+-+\n"+
                        "|S        |\n"+
                        "+ +-+ +-+ +\n"+
                        "| | |   | |\n"+
                        "+ + +-+ +-+\n"+
                        "|     |   |\n"+
                        "+-+ +-+-+0+\n"+
                        "|       1 |\n"+
                        "+ +-+-+ + +\n"+
                        "|     | |G|\n"+
                        "+-+-+-+-+-+\n";
        switch( levelNum ) {
            case 1:
                maze =
                        "+-+-+-+-+-+-+-+-+\n"+
                                "|S              |\n"+
                                "+ +-+-+-+-+-+-+0+\n"+
                                "|             1G|\n"+
                                "+-+-+-+-+-+-+-+-+\n";
                break;
            case 2:
                maze =
                        "+-+-+-+-+-+-+\n"+
                                "|S          |\n"+
                                "+ +-+ +-+ + +\n"+
                                "| | |   | | |\n"+
                                "+ + +-+ +-+-+\n"+
                                "|     |     |\n"+
                                "+-+ +-+-+-+ +\n"+
                                "|         | |\n"+
                                "+ +-+-+ + +0+\n"+
                                "|     | | 1 |\n"+
                                "+ +-+-+ +-+ +\n"+
                                "|   |     |G|\n"+
                                "+-+-+-+-+-+-+\n";
                break;
            case 3:
                maze =
                        "+-+-+-+-+-+-+\n"+
                                "|S          |\n"+
                                "+ + +-+-+-+ +\n"+
                                "|         | |\n"+
                                "+ + + + + + +\n"+
                                "| |       | |\n"+
                                "+ + + + + + +\n"+
                                "| |       | |\n"+
                                "+ + + + +-+ +\n"+
                                "| |     |   |\n"+
                                "+ +-+-+-+ +0+\n"+
                                "|         1G|\n"+
                                "+-+-+-+-+-+-+\n";
                break;
            case 4:
                maze =
                        "+-+-+-+-+-+-+-+\n"+
                                "|S            |\n"+
                                "+ + +-+-+-+-+ +\n"+
                                "| | |         |\n"+
                                "+ + + +-+-+-+-+\n"+
                                "| | |         |\n"+
                                "+ +-+-+-+-+-+ +\n"+
                                "| |     |     |\n"+
                                "+ + +-+ +-+ + +\n"+
                                "| | |   |   | |\n"+
                                "+ + + +-+-+-+0+\n"+
                                "| | |       1 |\n"+
                                "+ + +-+-+-+-+ +\n"+
                                "|           |G|\n"+
                                "+-+-+-+-+-+-+-+\n";
                break;
        }

        return maze;
    }

    /**
     * Returns the fixed name "Maze".
     */
    public String returnEnvironment(){
        return ENVIRONMENT;
    }
}
