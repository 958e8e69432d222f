/**
 * Fixed screen coordinates and lookup tables for the bracket screen; every pair entry is {x, y} in
 * pixels.
 */
public interface BracketLayout {

    static final int[][] seedPositionsA = {{57, 75}, {79, 75}, {57, 202}};
    static final int[][] seedPositionsB = {{185, 75}, {163, 75}, {185, 202}};
    /**
     * Nine label positions in three rows of three, ordered row by row.
     */
    static final int[][] labelPositions = {
            {84, 101}, {98, 101}, {113, 101},
            {83, 106}, {98, 106}, {113, 106},
            {83, 110}, {97, 110}, {113, 110}
    };
    /**
     * Quarter, final and third-place slot tables each hold nine {x, y} points laid out as three
     * rows of three.
     */
    static final int[][] quarterSlots = {{85, 152}, {121, 152}, {158, 152}, {82, 171}, {121, 171}, {161, 171}, {80, 189}, {121, 189}, {163, 189}};
    static final int[][] finalSlots = {{131, 146}, {148, 146}, {163, 146}, {131, 152}, {149, 152}, {163, 152}, {132, 158}, {150, 158}, {165, 158}};
    static final int[][] thirdPlaceSlots = {{88, 82}, {121, 82}, {154, 82}, {88, 92}, {121, 92}, {154, 92}, {88, 106}, {121, 106}, {154, 106}};
    static final int[][] pairPositionsA = {{142, 92}, {101, 92}};
    static final int[][] pairPositionsB = {{156, 182}, {85, 182}};
    static final int[][] valueGrid = {{2, 3, 3, 3}, {3, 2, 2, 4}, {4, 4, 2, 2}, {4, 2, 2, 3}};
    static final int[][] indexGroups = {{0, 1, 2}, {3, 4, 5, 6}, {1, 2, 3, 4, 5}};
    static final String[] roundNames = {"RND 16", "Qtr", "Semi", "final"};
    static final String[] playerNames = {"Miguel", "Drake", "Rosick", "Savic", "Smith", "Mavers", "Gustav", "Hadow", "Kenedy", "Feders", "Mahesh", "Ivano", "Ferrer", "Efberg", "Nabal"};
    static final String[] surnames = {"Smith", "Rodham", "Stuart", "Ramos"};

}
