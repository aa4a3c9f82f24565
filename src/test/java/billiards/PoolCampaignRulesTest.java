/*
 * Sets the statics of VenueScreen, CampaignScreen, GameState, Settings and Playfield directly and
 * calls the round-ending methods with no emulator, checking payouts, money, actor states and round
 * counts. These statics carry over from one test to the next.
 */
package billiards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Money and round rules of the career venue, the pro tour and survival (CampaignScreen, VenueScreen). */
public class PoolCampaignRulesTest {

    @Test
    public void venueMatchPaysTheOpponentsPayoutOnlyWhenWon() {
        GameState.level = 3;
        GameState.money = 1000;
        GameState.bestScore = 2;
        VenueScreen.matchWon = false;
        VenueScreen.levelLoaded = true;
        VenueScreen.actorStates = new int[] {4, 2, 4, 1};
        PoolGame.bestBreak = 5;
        // endGame(0) is a win: of the actors in state 4, index 0 becomes 1 and index 2 becomes 2,
        // and money gains level 3's payout at column 1.
        VenueScreen.endGame(0);
        assertArrayEquals(new int[] {1, 2, 2, 1}, VenueScreen.actorStates);
        assertEquals(1000 + CampaignScreen.PAYOUTS[3][1], GameState.money);
        assertTrue(VenueScreen.matchWon);
        assertFalse(VenueScreen.levelLoaded);
        assertEquals(5, GameState.bestScore);

        VenueScreen.actorStates[0] = VenueScreen.actorStates[3] = 4;
        // endGame(1) is a loss: index 0 again goes from 4 to 1, index 3 goes from 4 to 3, and
        // nothing is paid.
        VenueScreen.endGame(1);
        assertArrayEquals(new int[] {1, 2, 2, 3}, VenueScreen.actorStates);
        assertEquals(1000 + CampaignScreen.PAYOUTS[3][1], GameState.money);
    }

    @Test
    public void roundSequencesAndTheHighScoreTableTheyWriteTo() {
        Settings.mode = 1;
        GameState.level = 7;
        GameState.money = 900;
        // In mode 1, level 7 gives six rounds, money from 0 and no table; level 2 gives three
        // rounds and keeps the 900.
        CampaignScreen.startSequence();
        assertEquals(-1, CampaignScreen.round);
        assertEquals(7, CampaignScreen.level);
        assertEquals(0, CampaignScreen.previousMoney);                     // pro money starts anew
        assertEquals(-1, CampaignScreen.opponentIndex);                    // no high-score table
        assertEquals(6, CampaignScreen.roundCount());
        GameState.level = 2;
        CampaignScreen.startSequence();
        assertEquals(900, CampaignScreen.previousMoney);                   // career money carries on
        assertEquals(3, CampaignScreen.roundCount());                      // the day's three opponents

        Settings.mode = 2;
        Playfield.mode = 2;
        // Mode 2 gives eight rounds, and Playfield.mode picks the table: 2 gives 0, 3 gives 1.
        CampaignScreen.startSequence();
        assertEquals(8, CampaignScreen.roundCount());
        assertEquals(0, CampaignScreen.opponentIndex);                     // time challenge table
        Playfield.mode = 3;
        CampaignScreen.startSequence();
        assertEquals(8, CampaignScreen.roundCount());
        assertEquals(1, CampaignScreen.opponentIndex);                     // trick shot table
    }

    @Test
    public void survivalRoundsPayForTheTimeAndTheAttemptsLeft() {
        Settings.mode = 2;
        Playfield.mode = 2;
        CampaignScreen.startSequence();
        CampaignScreen.money = 100;
        CampaignScreen.winMultiplier = 4;
        CampaignScreen.bonusMultiplier = 30;
        Playfield.timeLeft = 45500;
        Playfield.scores[0] = 3;
        CampaignScreen.finishRound(0);
        // 45500 counts as 45 at winMultiplier 4 (180), plus scores[0] 3 at bonusMultiplier 30
        // (90): 270; previousMoney keeps the pre-round 100.
        assertEquals(45 * 4 + 3 * 30, CampaignScreen.roundWinnings);
        assertEquals(100 + 270, CampaignScreen.money);
        assertEquals(100, CampaignScreen.previousMoney);

        Playfield.mode = 3;
        CampaignScreen.baseBonus = 60;
        Playfield.attemptsLeft = 2;
        CampaignScreen.finishRound(0);
        // With Playfield.mode 3 the pay is 3 × baseBonus 60 = 180 (two attempts left, scores[0]
        // still 3); finishRound(1) pays nothing and sets outcome 1.
        assertEquals(3 * 60, CampaignScreen.roundWinnings);
        CampaignScreen.finishRound(1);
        assertEquals(0, CampaignScreen.roundWinnings);
        assertEquals(1, CampaignScreen.outcome);
        assertEquals(370 + 180, CampaignScreen.money);
    }

    @Test
    public void proRoundGoesToTheSideWithMoreFramesAndATieToThePlayer() {
        Settings.mode = 1;
        GameState.level = 8;
        CampaignScreen.startSequence();
        PoolGame.scores[0] = 2;
        PoolGame.scores[1] = 2;
        // At 2–2 finishRound(1) still gives outcome 0, and at 1–2 finishRound(0) gives 1: the
        // frame tally outweighs the argument.
        CampaignScreen.finishRound(1);
        assertEquals(0, CampaignScreen.outcome);
        PoolGame.scores[0] = 1;
        CampaignScreen.finishRound(0);
        assertEquals(1, CampaignScreen.outcome);
        assertEquals(0, CampaignScreen.money);                             // paid by the result page
    }
}
