/*
 * Keeps the score of a two-player tennis match and draws it as a board on screen. Callers report
 * each rally with addFirstPoint or addSecondPoint. These move the point indices and pass finished
 * games to awardFirstGame or awardSecondGame, which add a game to the current set column, start or
 * end a tiebreak and, through the record methods, count a won set and move gameIndex to the next
 * column. refreshPointFlags reads the same shared state to set game-point, set-point and
 * match-point flags, and getScoreString and both draw methods render it with the server marked, so
 * they reflect whatever the last point call left.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Scoreboard for a two-player tennis match. points holds the current game score as indices (0, 15,
 * 30, 40, advantage). In a tiebreak they are raw counts. gameScores[p][s] holds games won by
 * player p in set s, and setsWon holds sets won.
 */
public final class Scoreboard
{

  /**
   * Only their label fields are read, as the row names drawn on the board.
   */
  GameUtils firstPlayer;
  GameUtils secondPlayer;
  /**
   * True while the first player serves; it flips after every game and after every second tiebreak
   * point, and picks the server marker row and the order used by getScoreString.
   */
  public boolean serveFirst;
  /**
   * Counts points in the current game from 1 and goes back to 1 whenever a game is awarded.
   */
  public int pointNumber;
  /**
   * Points played in the current tiebreak. It starts at 1, so the serve changes after the first
   * point and then after every second point.
   */
  private int tiebreakCount;
  /**
   * Column of gameScores for the set in progress; it moves on by one each time a set is recorded.
   */
  int gameIndex;
  int setCount;
  int gamesPerSet;
  public boolean tiebreak;
  int[] points;
  int[] setsWon;
  int[][] gameScores;
  /**
   * Set by refreshPointFlags for whichever player holds a game point, and left at 0 when neither
   * does.
   */
  public int pointsToGo;
  /**
   * Set by refreshPointFlags. The serving and returning flags say whether the first player holds a
   * game point on or against serve, firstAdvantage marks that winning it takes the set, and
   * firstWinsSet marks that this set would also take the match.
   */
  public boolean firstGamePointServing,
          firstAdvantage,
          firstWinsSet,
          firstGamePointReturning;
  /**
   * True when the first player won the most recent set, as set by the record methods; it starts
   * true before any set has ended.
   */
  public boolean firstLastGameWon;

  /**
   * The same four flags for the second player.
   */
  public boolean secondGamePointReturning,
          secondAdvantage,
          secondWinsSet,
          secondGamePointServing;
  /**
   * set_count is the number of set columns drawn and kept. games_per_set is the number of games
   * needed to take a set.
   */
  public Scoreboard(GameUtils first_player, GameUtils second_player, int games_per_set, int set_count)
  {
    firstPlayer = first_player;
    secondPlayer = second_player;
    tiebreak = false;
    points = new int[2];
    setsWon = new int[2];
    gameScores = new int[2][];
    gameScores[0] = new int[set_count];
    gameScores[1] = new int[set_count];
    points[0] = 0;
    points[1] = 0;
    setsWon[0] = 0;
    setsWon[1] = 0;
    for(int i=0; i<set_count; ++i)
    {
      gameScores[0][i] = 0;
      gameScores[1][i] = 0;
    } ;
    // The first player serves the opening game.
    serveFirst = true;
    pointNumber = 1;
    setCount = set_count;
    gamesPerSet = games_per_set;
    gameIndex = 0;
    firstLastGameWon=true;
  }

  /**
   * Records a rally won by the first player and returns true only when it completes a game.
   * Outside a tiebreak, 40 against less wins the game, 40 against advantage sends the opponent
   * back to 40 for deuce, advantage wins, and any other score moves up one index, so 30-40 becomes
   * 40-40 and then A-40.
   */
  public final boolean addFirstPoint()
  {
    boolean result = false;
    ++pointNumber;
    if(tiebreak)
    {
      ++tiebreakCount;
      points[0]++;
      // tiebreakCount reaches 2, 4, 6 and so on after the first, third and fifth tiebreak points,
      // which is when the serve changes.
      if(tiebreakCount % 2 ==0)
      {
        serveFirst = !serveFirst;
      }
      // A tiebreak needs at least seven points and a two-point lead, so 7-5 ends it while 7-6
      // plays on.
      if(points[0]>6 && (points[0] - points[1]) > 1)
      {
        awardFirstGame();
        result = true;
      } 
    } 
    else
    {
      if(points[0]==3 && points[1]<3)
      {
        awardFirstGame();
        result = true;
      } 
      else if(points[0]==3 && points[1]==4)
      {
        --points[1];
      } 
      else if(points[0]==4 && points[1]==3)
      {
        awardFirstGame();
        result = true;
      } 
      else
      {
        ++points[0];
      } 
    } 
    return result;
  }


  /**
   * Same as addFirstPoint with the two players' indices swapped.
   */
  public final boolean addSecondPoint()
  {
    boolean result = false;
    ++pointNumber;
    if(tiebreak)
    {
      ++tiebreakCount;
      points[1]++;
      if(tiebreakCount % 2 ==0)
      {
        serveFirst = !serveFirst;
      }
      if(points[1]>6 && (points[1] - points[0]) > 1)
      {
        awardSecondGame();
        result = true;
      } 
    } 
    else
    {
      if(points[1]==3 && points[0]<3)
      {
        awardSecondGame();
        result = true;
      } 
      else if(points[1]==3 && points[0]==4)
      {
        --points[0];
      } 
      else if(points[1]==4 && points[0]==3)
      {
        awardSecondGame();
        result = true;
      } 
      else
      {
        ++points[1];
      }
    }
    return result;
  }


  /**
   * Credits a game to the first player in the current set, clears the point score and passes the
   * serve. With gamesPerSet 6, 6-4 or 7-5 wins the set, 6-5 does not, and 6-6 starts a tiebreak.
   */
  private void awardFirstGame()
  {
    serveFirst = !serveFirst;
    pointNumber = 1;
    points[0] = 0;
    points[1] = 0;
    ++gameScores[0][gameIndex];
    // Ending a tiebreak only needs a one-game lead above gamesPerSet, for example 7-6 when gamesPerSet
    // is 6. This clears tiebreak.
    if(tiebreak && gameScores[0][gameIndex]>gamesPerSet && (gameScores[0][gameIndex]-gameScores[1][gameIndex] > 0))
    {
      recordFirstGameWin();
      tiebreak = false;
    }
    else if(gameScores[0][gameIndex]>gamesPerSet-1 && (gameScores[0][gameIndex]-gameScores[1][gameIndex] > 1))
    {
      recordFirstGameWin();
    } 
    else if(gameScores[0][gameIndex]==gamesPerSet && gameScores[1][gameIndex]==gamesPerSet)
    {
      tiebreak = true;
      tiebreakCount = 1;
    } 
  }

  /**
   * Same as awardFirstGame with the two players swapped.
   */
  private void awardSecondGame()
  {
    serveFirst = !serveFirst;
    pointNumber = 1;
    points[0] = 0;
    points[1] = 0;
    ++gameScores[1][gameIndex];
    if(tiebreak && gameScores[1][gameIndex]>gamesPerSet && (gameScores[1][gameIndex]-gameScores[0][gameIndex] > 0))
    {
      recordSecondGameWin();
      tiebreak = false;
    } 
    else if(gameScores[1][gameIndex]>gamesPerSet-1 && (gameScores[1][gameIndex]-gameScores[0][gameIndex] > 1))
    {
      recordSecondGameWin();
    } 
    else if(gameScores[1][gameIndex]==gamesPerSet && gameScores[0][gameIndex]==gamesPerSet)
    {
      tiebreak = true;
      tiebreakCount = 1;
    } 
  }

  /**
   * Counts a set for the first player and moves scoring to the next set column.
   */
  private void recordFirstGameWin()
  {
    ++setsWon[0];
    ++gameIndex;
    firstLastGameWon = true;
  }

  private void recordSecondGameWin()
  {
    ++setsWon[1];
    ++gameIndex;
    firstLastGameWon = false;
  }

  /**
   * timer shifts the board vertically in tenths of the sprite's first frame height. Values 0 to 26
   * leave it at y, higher values push it down, and negative values push it down by -timer tenths.
   */
  public final void draw(Graphics g, int x, int y, BitmapFont font,int timer, Sprite hudSprite, Ball ball)
  {
    int anchor[];
    int xpos=0,ypos=0;

    if(timer>-1)
    {
      if(timer<27)
      {
        ypos=y;
      }
      else
      {
        // For example, timer 37 with a 40-pixel frame 0 moves the board down by 10 steps of 4,
        // which is 40 pixels.
        ypos=y+((timer-27)*(hudSprite.getHeight(0)/10));
      }
    }
    else
    {
      ypos=y-timer*(hudSprite.getHeight(0)/10);
    }

    // Subtracting the frame 0 height makes the shifted y the board's bottom edge, so ypos becomes
    // its top.
    ypos-=hudSprite.getHeight(0);

    // The background frame index is setCount - 1, so the sprite must hold a frame for each
    // supported column count.
    hudSprite.draw(g, setCount - 1 , x, ypos);
    // Anchor of the frame just drawn: [0] and [1] offset the first score row, [2] is halved to
    // centre the set digits in each column, and [3] is halved to centre the row vertically.
    anchor = hudSprite.getAnchor(setCount - 1);

    //HEADER NAME TEXT
    xpos=x+anchor[0];
    ypos+=anchor[1]+(anchor[3]>>1);
    //PLAYER CHECKERS
    int checkY = hudSprite.getFrameHeight(3) + 3;
    int checkX = hudSprite.getFrameWidth(1) + 3;

    int[] h = gameScores[0];
    font.setFrame(0);
    // The name is drawn two frame-3 widths plus 3 pixels left of the columns, and the ball shadow
    // at nearly the same spot marks the server's row.
    font.drawString(g,firstPlayer.label,xpos-3-(hudSprite.getFrameWidth(3)<<1)+2,ypos,6);
    if(serveFirst)ball.drawShadow(g,xpos-3-(hudSprite.getFrameWidth(3)<<1),ypos);
    font.setFrame(1);
    for(int i = 0; i < h.length; i++)
    {
      // One column per set, so with checkX of 20 the third set's digits sit 40 pixels right of the
      // first set's.
      font.drawString(g,""+h[i],xpos + i * checkX+(anchor[2]>>1),ypos,3);
    } 
    if(tiebreak)
    {
      // The current game score goes in the column after the last set; in a tiebreak it shows the
      // raw point count.
      font.drawString(g,""+points[0],xpos +1+ h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
    } 
    else
    {
      // Indices 0 to 4 print as 0, 15, 30, 40 and A; any other value prints nothing.
      switch(points[0])
      {
        case 0:
        font.drawString(g, "0",xpos +1+ h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 1:
        font.drawString(g, "15",xpos +1+ h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 2:
        font.drawString(g, "30",xpos +1+ h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 3:
        font.drawString(g, "40",xpos +1+ h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 4:
        font.drawString(g, "A",xpos +1+ h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
      }
    } 
    // The second player's row is drawn one row step lower, with the same layout.
    ypos+=checkY;
    font.setFrame(0);
    font.drawString(g,secondPlayer.label,xpos-3-(hudSprite.getFrameWidth(3)<<1)+2,ypos,6);
    if(!serveFirst)ball.drawShadow(g,xpos-3-(hudSprite.getFrameWidth(3)<<1),ypos);
    font.setFrame(1);
    h = gameScores[1];
    for(int i = 0; i < h.length; i++)
    {
      font.drawString(g,""+h[i],xpos + i * checkX+(anchor[2]>>1),ypos,3);
    } 
    if(tiebreak)
    {
      font.drawString(g, ""+points[1],xpos +1+ h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
    } 
    else
    {
      switch(points[1])
      {
        case 0:
        font.drawString(g, "0",xpos +1+ h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 1:
        font.drawString(g, "15",xpos +1+ h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 2:
        font.drawString(g, "30",xpos +1+ h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 3:
        font.drawString(g, "40",xpos +1+ h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 4:
        font.drawString(g, "A",xpos +1+ h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
      }
    }
  }


  /**
   * Draws the same board pinned at x 88 with its top at y 0 and no timer shift. In a tiebreak the
   * point column is centred by half of checkX rather than by half of frame 2's width.
   */
  public final void draw(Graphics g, int x, int y, BitmapFont font, Sprite hudSprite, Ball ball)
  {
    int anchor[];
    int xpos=88,ypos=0+hudSprite.getHeight(0);

    ypos-=hudSprite.getHeight(0);

    hudSprite.draw(g, setCount - 1 , 88, ypos);
    anchor = hudSprite.getAnchor(setCount - 1);

    //HEADER NAME TEXT
    xpos=88+anchor[0];
    ypos+=anchor[1]+(anchor[3]>>1);
    //PLAYER CHECKERS
    int checkY = hudSprite.getFrameHeight(3) + 3;
    int checkX = hudSprite.getFrameWidth(1) + 3;

    int[] h = gameScores[0];
    font.setFrame(0);
    font.drawString(g,firstPlayer.label,xpos-3-(hudSprite.getFrameWidth(3)<<1)+2,ypos,6);
    if(serveFirst)ball.drawShadow(g,xpos-3-(hudSprite.getFrameWidth(3)<<1),ypos);
    font.setFrame(1);
    for(int i = 0; i < h.length; i++)
    {
      font.drawString(g,""+h[i],xpos + i * checkX+(anchor[2]>>1),ypos,3);
    } 
    if(tiebreak)
    {
      font.drawString(g,""+points[0],xpos + h.length * checkX+(checkX>>1),ypos,3);
    } 
    else
    {
      switch(points[0])
      {
        case 0:
        font.drawString(g, "0",xpos + h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 1:
        font.drawString(g, "15",xpos + h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 2:
        font.drawString(g, "30",xpos + h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 3:
        font.drawString(g, "40",xpos + h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 4:
        font.drawString(g, "A",xpos + h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
      }
    } 
    ypos+=checkY;
    font.setFrame(0);
    font.drawString(g,secondPlayer.label,xpos-3-(hudSprite.getFrameWidth(3)<<1)+2,ypos,6);
    if(!serveFirst)ball.drawShadow(g,xpos-3-(hudSprite.getFrameWidth(3)<<1),ypos);
    font.setFrame(1);
    h = gameScores[1];
    for(int i = 0; i < h.length; i++)
    {
      font.drawString(g,""+h[i],xpos + i * checkX+(anchor[2]>>1),ypos,3);
    } 
    if(tiebreak)
    {
      font.drawString(g, ""+points[1],xpos + h.length * checkX+(checkX>>1),ypos,3);
    } 
    else
    {
      switch(points[1])
      {
        case 0:
        font.drawString(g, "0",xpos + h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 1:
        font.drawString(g, "15",xpos + h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 2:
        font.drawString(g, "30",xpos + h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 3:
        font.drawString(g, "40",xpos + h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
        case 4:
        font.drawString(g, "A",xpos + h.length * checkX+(hudSprite.getFrameWidth(2)>>1),ypos,3);
        break;
      }
    }
  }


  /**
   * True only at 40-40 by index; an advantage score such as A-40 does not count.
   */
  public final boolean isDeuce() {
    if(points[1]==3 && points[0]==3)
      return true;
    else return false;
  }

  /**
   * Returns the score with the server's side first, so a serving first player who trails 15-30
   * gives "15 - 30".
   */
  public final String getScoreString()
  {
    String firstScore = " ";
    String secondScore = " ";

    if(tiebreak)
    {
      firstScore = points[0]+"";
      secondScore = points[1]+"";
    }
    else
    {
      switch(points[0])
      {
        case 0:
        {
          firstScore = "0";
        }
        break;
        case 1:
        {
          firstScore = "15";
        }
        break;
        case 2:
        {
          firstScore = "30";
        }
        break;
        case 3:
        {
          firstScore = "40";
        }
        break;
        case 4:
        {
          firstScore = "A";
        }
      }

      switch(points[1])
      {
        case 0:
        {
          secondScore = "0";
        }
        break;
        case 1:
        {
          secondScore = "15";
        }
        break;
        case 2:
        {
          secondScore = "30";
        }
        break;
        case 3:
        {
          secondScore = "40";
        }
        break;
        case 4:
        {
          secondScore = "A";
        }
      }
    }


    // Both scores at 0 return "Game Won" instead. Any game award clears both points, so this also
    // covers the first point of a match and of a tiebreak.
    if(points[1]==0&&points[0]==0) return "Game Won";
    else if(serveFirst)return firstScore+" - "+secondScore;
    else return secondScore+" - "+firstScore;
  }

  /**
   * Recomputes pointsToGo and the flags, and returns true when either player holds a game point.
   * The first player is tested first, and the second player's flags are cleared and rebuilt only
   * when the first has none, so while the first player holds a game point the second player's
   * flags keep their earlier values.
   */
  public final boolean refreshPointFlags()
  {
    pointsToGo = 0;
    firstGamePointServing = false;
    firstAdvantage = false;
    firstWinsSet = false;
    firstGamePointReturning = false;
    
    // A game point is 40 against 30 or less, or advantage; in a tiebreak, six points or more
    // and a lead.
    if(tiebreak ? points[0]>5 && points[0]>points[1] : points[0]==3 && points[1]<3 || points[0]==4)
    {
      if(serveFirst)
      {
        firstGamePointServing = true;
      }
      else
      {
        firstGamePointReturning = true;
      }
      // Counts the points the opponent can still win before losing, for example 40-15 gives 2 and
      // advantage against 40 gives 0; in a tiebreak it is the lead, so 6-4 gives 2.
      pointsToGo = tiebreak ? points[0] - points[1] : 3 - points[1];
    }
    
    if(firstGamePointServing || firstGamePointReturning)
    {
    
      // winning this game would win the current set
      if(gameScores[0][gameIndex]>=gamesPerSet-1 && gameScores[0][gameIndex]-gameScores[1][gameIndex] >= 1)
      {
        firstAdvantage = true;
      }
      else if(gameScores[0][gameIndex]>=gamesPerSet && gameScores[0][gameIndex]==gameScores[1][gameIndex])
      {
        firstAdvantage = true;
      }
      
      // winning that set would win the match
      if(firstAdvantage && setsWon[0]+1>setCount>>1)
      {
        firstWinsSet = true;
      }
    }


    if(!firstGamePointServing && !firstGamePointReturning){
      secondGamePointReturning = false;
      secondAdvantage = false;
      secondWinsSet = false;
      secondGamePointServing = false;
      
    
      // Same game-point test as for the first player, with the indices swapped.
      if(tiebreak ? points[1]>5 && points[1]>points[0] : points[1]==3 && points[0]<3 || points[1]==4)
      {

        if(!serveFirst)
        {
          secondGamePointReturning = true;
        }
        else
        {
          secondGamePointServing = true;
        }

        pointsToGo = tiebreak ? points[1] - points[0] : 3 - points[0];
      }

      if(secondGamePointReturning || secondGamePointServing)
      {
        // winning this game would win the current set
        if(gameScores[1][gameIndex]>=gamesPerSet-1 && gameScores[1][gameIndex]-gameScores[0][gameIndex] >= 1)
        {
          secondAdvantage = true;
        }
        else if(gameScores[1][gameIndex]>=gamesPerSet && gameScores[1][gameIndex]==gameScores[0][gameIndex])
        {
          secondAdvantage = true;
        }
        
        // winning that set would win the match
        if(secondAdvantage && setsWon[1]+1>setCount>>1)
        {
          secondWinsSet = true;
        }
      }
      // This returns true exactly when the second player holds a game point.
      if(!secondGamePointReturning && !secondGamePointServing)
        return false;
      else if(!secondGamePointReturning && !secondAdvantage && !secondWinsSet && !secondGamePointServing)
        return false;
      else
        return true;
    }
    else if((!firstGamePointServing && !firstAdvantage && !firstWinsSet && !firstGamePointReturning))
    {
      return false;
    }
    else
    {
      return true;
    }
  }
}
