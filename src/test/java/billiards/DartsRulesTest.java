package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The match's rules: where a dart scores on the board, bust, leg and match. */
public class DartsRulesTest {
    /**
     * Score of a dart dx, dy pixels from the bull, measured from the board's centre; negative dy
     * is up the screen, where the 20 sits.
     */
    static int at(int dx, int dy) {
        return DartsGame.scoreAt(dx, dy);
    }

    /** The dart lands dx, dy pixels from the bull. */
    static void dart(int dx, int dy) {
        // throwDart takes screen coordinates, so the offset is added to the board's centre.
        DartsGame.throwDart(DartsGame.boardX + dx, DartsGame.boardY + dy);
    }

    @Test
    public void boardScoresSegmentsRingsBullAndOutside() {
        // The rings below are set in pixels against this radius: 100 still scores the double, 102
        // is off the board.
        assertEquals(100, DartsGame.boardRadius);           // the frame's width about its pivot
        // Within at least 3 pixels of the centre is the bull (50); 8 pixels out is the outer bull
        // (25).
        assertEquals(50, at(0, 0));
        assertEquals(50, at(3, 0));
        assertEquals(25, at(0, -8));
        assertEquals(20, at(0, -30));                       // inner single
        assertEquals(60, at(0, -60));                       // treble
        assertEquals(20, at(0, -80));                       // outer single
        assertEquals(40, at(0, -98));                       // double
        assertEquals(40, at(0, -100));
        assertEquals(0, at(0, -102));                       // off the board
        assertEquals(0, at(-110, 100));
        // the standard order around the board
        assertEquals(1, at(30, -80));
        // The 1 lies right of the 20 and the 5 left of it, both in the outer single ring.
        assertEquals(5, at(-30, -80));
        assertEquals(18, at(60, 0));                        // treble 6 at three o'clock
        assertEquals(3, at(0, 80));
        assertEquals(22, at(-97, 0));                       // double 11 at nine o'clock
    }

    @Test
    public void belowZeroIsBustZeroExactlyWinsTheLegAndLegsDecideTheMatch() {
        // Best of three legs (two wins take the match), nobody has won a leg yet, and player 0
        // starts with the match in play (state 3).
        DartsGame.career = false;
        DartsGame.legCount = 3;
        DartsGame.legsWon[0] = DartsGame.legsWon[1] = 0;
        DartsGame.legsPlayed = 0;
        DartsGame.legStarter = 0;
        DartsGame.state = 3;
        DartsGame.startLeg();
        dart(0, -60);
        dart(0, -60);
        dart(0, -60);
        // Three trebles of 20 make 180, so 501 - 180 = 321.
        assertEquals(321, DartsGame.remaining[0]);
        // After the third dart the turn timer runs, so the turn is over without another throw.
        assertTrue(DartsGame.turnTimer > 0);
        assertTrue(DartsGame.bannerTimer > 0);              // 180
        DartsGame.endTurn();
        assertEquals(1, DartsGame.current);

        // Remaining is set before startTurn, so 50 becomes the turn's starting score that a bust
        // goes back to.
        DartsGame.remaining[1] = 50;
        DartsGame.startTurn();
        dart(0, -80);                                       // 20: 30 left
        assertEquals(30, DartsGame.remaining[1]);
        // After a single dart the turn timer stays at zero, so the player keeps throwing.
        assertEquals(0, DartsGame.turnTimer);
        dart(0, -60);                                       // 60 would go below zero
        assertTrue(DartsGame.bust);
        assertEquals(50, DartsGame.remaining[1]);           // back to the turn's start
        assertTrue(DartsGame.turnTimer > 0);                // and the turn is over
        DartsGame.endTurn();
        assertEquals(0, DartsGame.current);

        DartsGame.remaining[0] = 40;
        DartsGame.startTurn();
        dart(0, -98);                                       // double 20: zero exactly
        assertFalse(DartsGame.bust);
        assertEquals(0, DartsGame.remaining[0]);
        assertTrue(DartsGame.turnTimer > 0);
        DartsGame.endTurn();
        assertEquals(1, DartsGame.legsWon[0]);
        // Winning the leg resets both scores to 501, and the other player starts the next leg.
        assertEquals(501, DartsGame.remaining[0]);          // the next leg, the other player starts
        assertEquals(501, DartsGame.remaining[1]);
        assertEquals(1, DartsGame.current);
        assertEquals(3, DartsGame.state);

        // Player 0 is put back on the oche to win a second leg.
        DartsGame.current = 0;
        DartsGame.remaining[0] = 25;
        DartsGame.startTurn();
        // The outer bull (25) takes 25 to zero exactly; per the checks below, that wins the leg
        // and the match.
        dart(0, -8);
        DartsGame.endTurn();
        assertEquals(2, DartsGame.legsWon[0]);              // two of three legs: the match is won
        // State 4 follows the second leg won, in place of the next leg's state 3.
        assertEquals(4, DartsGame.state);
    }
}
