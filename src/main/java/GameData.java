/**
 * Fixed court coordinates and lookup tables of the match and its menus; every pair entry is {x, y}
 * in pixels.
 */
public interface GameData {

    static final int[][] leftSideline = {{57, 75}, {79, 75}, {57, 202}};
    /**
     * Mirror of leftSideline about x = 121 (57 + 185 = 242, 79 + 163 = 242), the x of the middle
     * target columns.
     */
    static final int[][] rightSideline = {{185, 75}, {163, 75}, {185, 202}};
    /**
     * Nine serve targets in three rows of three, ordered row by row.
     */
    static final int[][] serveTargets = {
            {84, 101}, {98, 101}, {113, 101},
            {83, 106}, {98, 106}, {113, 106},
            {83, 110}, {97, 110}, {113, 110}
    };
    /**
     * The near court, opponent serve and far court target tables each hold nine {x, y} points laid
     * out as three rows of three.
     */
    static final int[][] nearCourtTargets = {{85, 152}, {121, 152}, {158, 152}, {82, 171}, {121, 171}, {161, 171}, {80, 189}, {121, 189}, {163, 189}};
    static final int[][] opponentServeTargets = {{131, 146}, {148, 146}, {163, 146}, {131, 152}, {149, 152}, {163, 152}, {132, 158}, {150, 158}, {165, 158}};
    static final int[][] farCourtTargets = {{88, 82}, {121, 82}, {154, 82}, {88, 92}, {121, 92}, {154, 92}, {88, 106}, {121, 106}, {154, 106}};
    /**
     * Both corner tables list the larger x first.
     */
    static final int[][] farCorners = {{142, 92}, {101, 92}};
    static final int[][] nearCorners = {{156, 182}, {85, 182}};
    /**
     * One row of four values per entry of characterNames, in the same order.
     */
    static final int[][] characterStats = {{2, 3, 3, 3}, {3, 2, 2, 4}, {4, 4, 2, 2}, {4, 2, 2, 3}};
    /**
     * Each row lists the choices for one option; rows hold 3, 4 and 5 entries.
     */
    static final int[][] matchOptions = {{0, 1, 2}, {3, 4, 5, 6}, {1, 2, 3, 4, 5}};
    /**
     * One name per round, four in all.
     */
    static final String[] roundNames = {"RND 16", "Qtr", "Semi", "final"};
    static final String[] playerNames = {"Miguel", "Drake", "Rosick", "Savic", "Smith", "Mavers", "Gustav", "Hadow", "Kenedy", "Feders", "Mahesh", "Ivano", "Ferrer", "Efberg", "Nabal"};
    static final String[] characterNames = {"Smith", "Rodham", "Stuart", "Ramos"};

}
