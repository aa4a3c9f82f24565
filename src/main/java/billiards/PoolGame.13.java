package billiards;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PoolGame extends GameScreen2 implements Listener {

    public static Playfield gameState;

    public static boolean hasLoaded = false;
   
    public static boolean ballsMoving = false;

    public static int gameType = -1;

    public static int [] scores = new int [2];
    public static int currentShot = 0;
    public static int aimStep2 = 1;

    public static int frame = 0;

    public static ImageCache ballSet;
    public static ImageCache ballAnim;

//option names per category

    public static final String [][] optionNames = {
        {"8BallUK","8BallUS","9Ball","Straight","Killer"},
        {""},
        {"0","1","2","3","4","5","6","7"},
        {"impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw", "tight_angle", "minefield", "middle_pocket_9ball"},
        {""},
        {""}
    };


    public final static int[] bonusPoints = { };

    //++++++++++++++++++++++++++++++++++++
    //GAME STATISTICS
    //++++++++++++++++++++++++++++++++++++

    public static int [][] playerStats = new int [3][6]; //3 players, 6 stats

    public static Vector bestLog = new Vector();

    public static String message = new String ();

    public static int playerTurn = 1;
    public static int category = 2;

    public static boolean finished = false;
    public static boolean available = true;

    public static int selectedIndex = -1;
    
    public static byte [] savedState;
    public static int frameCount2 = 0;

    public static byte [] pendingReplay;

    public static Vector replayFrames = new Vector();

    // each category has seven localized labels, numbered consecutively
    static String getOptionLabel(int category, int index) {
        switch (category) {
            case 0:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(324) + "";
                    case 1:
                        return "" + Localizer.getString(325) + "";
                    case 2:
                        return "" + Localizer.getString(326) + "";
                    case 3:
                        return "" + Localizer.getString(327) + "";
                    case 4:
                        return "" + Localizer.getString(328) + "";
                    case 5:
                        return "" + Localizer.getString(329) + "";
                    case 6:
                        return "" + Localizer.getString(330) + "";
                    default:
                        return "";
                }
            case 1:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(331) + "";
                    case 1:
                        return "" + Localizer.getString(332) + "";
                    case 2:
                        return "" + Localizer.getString(333) + "";
                    case 3:
                        return "" + Localizer.getString(334) + "";
                    case 4:
                        return "" + Localizer.getString(335) + "";
                    case 5:
                        return "" + Localizer.getString(336) + "";
                    case 6:
                        return "" + Localizer.getString(337) + "";
                    default:
                        return "";
                }
            case 2:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(338) + "";
                    case 1:
                        return "" + Localizer.getString(339) + "";
                    case 2:
                        return "" + Localizer.getString(340) + "";
                    case 3:
                        return "" + Localizer.getString(341) + "";
                    case 4:
                        return "" + Localizer.getString(342) + "";
                    case 5:
                        return "" + Localizer.getString(343) + "";
                    case 6:
                        return "" + Localizer.getString(344) + "";
                    default:
                        return "";
                }
            case 3:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(345) + "";
                    case 1:
                        return "" + Localizer.getString(346) + "";
                    case 2:
                        return "" + Localizer.getString(347) + "";
                    case 3:
                        return "" + Localizer.getString(348) + "";
                    case 4:
                        return "" + Localizer.getString(349) + "";
                    case 5:
                        return "" + Localizer.getString(350) + "";
                    case 6:
                        return "" + Localizer.getString(351) + "";
                    default:
                        return "";
                }
            case 4:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(352) + "";
                    case 1:
                        return "" + Localizer.getString(353) + "";
                    case 2:
                        return "" + Localizer.getString(354) + "";
                    case 3:
                        return "" + Localizer.getString(355) + "";
                    case 4:
                        return "" + Localizer.getString(356) + "";
                    case 5:
                        return "" + Localizer.getString(357) + "";
                    case 6:
                        return "" + Localizer.getString(358) + "";
                    default:
                        return "";
                }
            case 5:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(359) + "";
                    case 1:
                        return "" + Localizer.getString(360) + "";
                    case 2:
                        return "" + Localizer.getString(361) + "";
                    case 3:
                        return "" + Localizer.getString(362) + "";
                    case 4:
                        return "" + Localizer.getString(363) + "";
                    case 5:
                        return "" + Localizer.getString(364) + "";
                    case 6:
                        return "" + Localizer.getString(365) + "";
                    default:
                        return "";
                }
            case 6:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(366) + "";
                    case 1:
                        return "" + Localizer.getString(367) + "";
                    case 2:
                        return "" + Localizer.getString(368) + "";
                    case 3:
                        return "" + Localizer.getString(369) + "";
                    case 4:
                        return "" + Localizer.getString(370) + "";
                    case 5:
                        return "" + Localizer.getString(371) + "";
                    case 6:
                        return "" + Localizer.getString(372) + "";
                    default:
                        return "";
                }
            case 7:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(373) + "";
                    case 1:
                        return "" + Localizer.getString(374) + "";
                    case 2:
                        return "" + Localizer.getString(375) + "";
                    case 3:
                        return "" + Localizer.getString(376) + "";
                    case 4:
                        return "" + Localizer.getString(377) + "";
                    case 5:
                        return "" + Localizer.getString(378) + "";
                    case 6:
                        return "" + Localizer.getString(379) + "";
                    default:
                        return "";
                }
            case 8:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(380) + "";
                    case 1:
                        return "" + Localizer.getString(381) + "";
                    case 2:
                        return "" + Localizer.getString(382) + "";
                    case 3:
                        return "" + Localizer.getString(383) + "";
                    case 4:
                        return "" + Localizer.getString(384) + "";
                    case 5:
                        return "" + Localizer.getString(385) + "";
                    case 6:
                        return "" + Localizer.getString(386) + "";
                    default:
                        return "";
                }
            case 9:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(387) + "";
                    case 1:
                        return "" + Localizer.getString(388) + "";
                    case 2:
                        return "" + Localizer.getString(389) + "";
                    case 3:
                        return "" + Localizer.getString(390) + "";
                    case 4:
                        return "" + Localizer.getString(391) + "";
                    case 5:
                        return "" + Localizer.getString(392) + "";
                    case 6:
                        return "" + Localizer.getString(393) + "";
                    default:
                        return "";
                }
            case 10:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(394) + "";
                    case 1:
                        return "" + Localizer.getString(395) + "";
                    case 2:
                        return "" + Localizer.getString(396) + "";
                    case 3:
                        return "" + Localizer.getString(397) + "";
                    case 4:
                        return "" + Localizer.getString(398) + "";
                    case 5:
                        return "" + Localizer.getString(399) + "";
                    case 6:
                        return "" + Localizer.getString(400) + "";
                    default:
                        return "";
                }
            case 11:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(401) + "";
                    case 1:
                        return "" + Localizer.getString(402) + "";
                    case 2:
                        return "" + Localizer.getString(403) + "";
                    case 3:
                        return "" + Localizer.getString(404) + "";
                    case 4:
                        return "" + Localizer.getString(405) + "";
                    case 5:
                        return "" + Localizer.getString(406) + "";
                    case 6:
                        return "" + Localizer.getString(407) + "";
                    default:
                        return "";
                }
            case 12:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(408) + "";
                    case 1:
                        return "" + Localizer.getString(409) + "";
                    case 2:
                        return "" + Localizer.getString(410) + "";
                    case 3:
                        return "" + Localizer.getString(411) + "";
                    case 4:
                        return "" + Localizer.getString(412) + "";
                    case 5:
                        return "" + Localizer.getString(413) + "";
                    case 6:
                        return "" + Localizer.getString(414) + "";
                    default:
                        return "";
                }
            case 13:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(415) + "";
                    case 1:
                        return "" + Localizer.getString(416) + "";
                    case 2:
                        return "" + Localizer.getString(417) + "";
                    case 3:
                        return "" + Localizer.getString(418) + "";
                    case 4:
                        return "" + Localizer.getString(419) + "";
                    case 5:
                        return "" + Localizer.getString(420) + "";
                    case 6:
                        return "" + Localizer.getString(421) + "";
                    default:
                        return "";
                }
            case 14:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(422) + "";
                    case 1:
                        return "" + Localizer.getString(423) + "";
                    case 2:
                        return "" + Localizer.getString(424) + "";
                    case 3:
                        return "" + Localizer.getString(425) + "";
                    case 4:
                        return "" + Localizer.getString(426) + "";
                    case 5:
                        return "" + Localizer.getString(427) + "";
                    case 6:
                        return "" + Localizer.getString(428) + "";
                    default:
                        return "";
                }
            default:
                return "";
        }
    }

    /**
     * Also resets finished, so a cleared message leaves the game in the not-finished state.
     */
    public static void clearMessage() {
        message = "";
        finished = false;
    }

    public static boolean hasMessage() {
        return (message.length() > 0);
    }

    /**
     * Does nothing until hasLoaded is true. It uses the current category, so category must be set
     * first.
     */
    public static void setOptionMessage(int option) {
        if (!hasLoaded)
            return;

        message = getOptionLabel(category, option);

    }

    /**
     * Saves the session so readState can rebuild it. The field order here must match readState
     * exactly, since there are no tags or lengths to resync on.
     */
    public void writeState(DataOutputStream out) {
        onShow();

        try {
            // A leading false marks "no game to resume" and nothing else is written. readState
            // returns right after reading it.
            if (!isPlaying() || MenuScreen.counter != 0 || MenuScreen.mode == 4) {
                out.writeBoolean(false);
                return;
            } else {
                out.writeBoolean(true);
            }

            // In state 6 a pending shot is applied first, so its result is what gets saved.
            if (gameState.state == 6) {
                if (pendingReplay != null)
                    gameState.applyShot(pendingReplay);
            }
            

        // In state 4 the saved shot is applied again and shotTicks is stepped back by one.
        // readState clamps a negative shotTicks to 0, so a save taken at 0 ticks reloads as 0.
        if (gameState.state == 4) {
            gameState.applyShot(savedState);
            gameState.shotTicks -= 1;
        }
            
        out.writeInt(gameType);
        out.writeBoolean(hasLoaded);
        out.writeBoolean(ballsMoving);
        out.writeInt(gameState.mode);
        // readState reads this slot into a local and passes it to startLevel, so this value picks
        // the level on reload.
        out.writeInt(currentShot);
        out.writeInt(aimStep2);
        out.writeInt(scores[0]);
        out.writeInt(scores[1]);
        out.writeInt(gameState.levelIndex);
        // readState hands this value to gameState.setLevel before startGame runs.
        out.writeInt(gameState.level);
        out.writeBoolean(gameState.turnEnded);
        out.writeInt(gameState.shotTicks);
        out.writeInt(gameState.turnScore);
        out.writeInt(gameState.timerTicks);
        out.writeInt(gameState.playerCount);
        // Extra scores are written only for players from index 2 up. With playerCount 4 that is
        // scores[2] and scores[3], two ints. The first two scores go out separately through the
        // static scores array.
        for (int i=2; i<gameState.playerCount; i++)
            out.writeInt(gameState.scores[i]);
        // idleTicks is present only in mode 2. readState applies the same test, so both sides must
        // keep this condition in step.
        if (gameState.mode == 2)
            out.writeInt(gameState.idleTicks);
        // In modes 3 and 4 these blocks are skipped entirely on both sides. The three writes here
        // are paired with three reads in readState, in the order they are listed there.
        if  ( (gameState.mode!=4) && (gameState.mode!=3)) {
            gameState.filterMask(out);
            gameState.allowsMode(out);
            gameState.applyWall(out);
        }
        // The stats are interleaved per index: player 0 then player 1 for stat 0, and so on,
        // giving 12 ints. Player 2's row is not saved.
        for (int i=0; i<6; i++) {
            out.writeInt(playerStats[0][i]);
            out.writeInt(playerStats[1][i]);
        }
        out.writeInt(frameCount2);
        out.writeInt(category);
        out.writeInt(playerTurn);
        out.writeInt(gameState.maxShots);

        //write current shot
        GameApp.saveReplay("CurrentReplay", 11);

            // the best break is saved from replayFrames, so swap it in
            // through a temp vector and restore the current frames afterwards
            Vector tmp = new Vector();
            // replayFrames is parked in tmp so that it can be restored after the best-break save
            // has run.
            PoolGame.copyVector(PoolGame.replayFrames, tmp);
            // bestLog is copied over replayFrames so that the save below writes the best break.
            PoolGame.copyVector(PoolGame.bestLog, PoolGame.replayFrames);
            // write best break
            GameApp.saveReplay("BestBreak", 10);
            // The current frames are put back, so the caller sees replayFrames unchanged.
            PoolGame.copyVector(tmp, PoolGame.replayFrames);
        } catch (Exception e) {
            // Any failure is only printed. A partly written stream may then be left for readState
            // to read.
            e.printStackTrace();
        }
    }

    /**
     * Restores what writeState saved, in the same order. The level is set and startGame/startLevel
     * run before the per-turn fields are read, so the values read afterwards overwrite whatever
     * the restart set up.
     */
    public void readState(DataInputStream in) throws IOException {
        try {
            boolean hasGame = in.readBoolean();
            if (!hasGame)
                return;

            // The game type is held in a local until startGame, rather than assigned to the static
            // gameType field.
            int loadType = in.readInt();
            hasLoaded = in.readBoolean();
            ballsMoving = in.readBoolean();
            gameState.mode = in.readInt();
            int level = in.readInt();
            aimStep2 = in.readInt();
            scores[0] = in.readInt();
            scores[1] = in.readInt();
            gameState.levelIndex = in.readInt();
            int menuCurrent = in.readInt();
            // The level index must be in place before startGame and startLevel run.
            gameState.setLevel(menuCurrent);

            // This call must come before the turn fields below, or the restart would reset them
            // after they are restored.
            startGame(loadType);
            startLevel(level);

            gameState.turnEnded = in.readBoolean();
            gameState.shotTicks = in.readInt();
            // A value of -1 can be saved from state 4 when shotTicks was 0. It is clamped here.
            if (gameState.shotTicks < 0)
                gameState.shotTicks = 0;
            gameState.turnScore = in.readInt();
            gameState.timerTicks = in.readInt();
            // playerCount must be read before the loop, because the loop bound comes from it and
            // has to match the count writeState used.
            gameState.playerCount = in.readInt();
            //restore the extra scores
            for (int i=2; i<gameState.playerCount; i++)
                gameState.scores[i] = in.readInt();

            if (gameState.mode == 2)
            {
                gameState.idleTicks = in.readInt();
            }
            if ( (gameState.mode!=4) && (gameState.mode!=3)) {
                gameState.filterMask(in);
                gameState.applyWall(in);
                // This is the third paired block. It must stay in step with the third write in
                // writeState.
                gameState.readExtraState(in);
                // This runs after the blocks are read, so it sees the restored state.
                gameState.isModeFour(0);
            }
            for (int i=0; i<6; i++) {
                playerStats[0][i] = in.readInt();
                playerStats[1][i] = in.readInt();
            }
            frameCount2 = in.readInt();
            category = in.readInt();
            playerTurn = in.readInt();
            gameState.maxShots = in.readInt();

            // load best break
            GameApp.loadReplay(10);
            PoolGame.copyVector(PoolGame.replayFrames, PoolGame.bestLog);
            
            //load current shot
            GameApp.loadReplay(11);
            
            // If the shot timer has run out while the player can act, the game is set to wait for
            // the balls to rest.
            if ( (gameState.shotTicks == 0) && (gameState.canAct) ) {
                gameState.waitingRest = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    //+++++++++++++++++++++++++++++++++++++
    // STATS CODE
    //+++++++++++++++++++++++++++++++++++++
    public static int getStat(int player, int stat)
    {
        return playerStats[player][stat];
    }

    public static void setStat(int player, int stat, int value)
    {
        playerStats[player][stat] = value;
    }

    /**
     * This has no overflow guard. Adding 1 to Integer.MAX_VALUE wraps to a negative number.
     */
    public static void addStat(int player, int stat, int toAdd)
    {
        int current = playerStats[player][stat];
        setStat(player, stat, current + toAdd);
    }

    /**
     * The stat is kept only if the new value is strictly larger. A stat at 0 never takes a
     * negative value.
     */
    public static void maxStat(int player, int stat, int value)
    {
        if (value > playerStats[player][stat])
            setStat(player, stat, value);
    }

    //adds the source stats to target
    //0-3 = add stats, 4-5 = max stats
    public static void mergeStats(int target, int source)
    {
        //add all plus stats
        for (int i=0; i<4; i++)
        {
            // Stats 0 to 3 are summed. For example, target 5 plus source 3 gives 8.
            setStat(target, i, playerStats[target][i] + playerStats[source][i]);
        }

        //take the max for the max stats
        for (int i=4; i<6; i++)
        {
            // Stats 4 and 5 keep the larger value. For example, target 7 and source 9 gives 9, and
            // the source row is left unchanged.
            if (playerStats[source][i] > playerStats[target][i])
                setStat(target, i, playerStats[source][i]);
        }
    }

    public static void clearStats(int player)
    {
        for (int i=0; i<6; i++)
            playerStats[player][i] = 0;
    }
}
