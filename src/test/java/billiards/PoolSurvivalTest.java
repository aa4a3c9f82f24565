/*
 * Drives a survival session by key presses alone: two time-challenge rounds, two trick-shot
 * rounds, then both high-score pages. Rounds are never played out; once a table takes input, the
 * test calls PoolGame.awardRound or shortens Playfield.timeLeft, then follows the result pages
 * back. Each wait depends on the static state that the previous step left behind.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Survival (time challenge, trick shots) from the main menu with the keys, through GameApp's loop,
 * then the high-score tables of both from the options menu.
 */
public class PoolSurvivalTest {

    @Test
    public void survivalRoundsPayAndTheMoneyReachesTheHighScores() throws Exception {
        PoolSteps p = new PoolSteps();
        p.choose(Settings.mainMenu, Settings.playItem);
        p.menu(Settings.newGameMenu);
        p.choose(Settings.newGameMenu, Settings.survivalItem);
        p.menu(Settings.survivalMenu);

        // Time challenge: the first table cleared pays for the seconds left, the second runs out of time
        p.choose(Settings.survivalMenu, Settings.timeChallengeItem);
        p.menu(Settings.campaignScreen);
        assertTrue(PoolSteps.text(CampaignScreen.board.text).contains("8 ROUNDS"));
        playRound(p, 0);
        PoolSteps.until(() -> PoolSteps.state() == 1, "aiming");
        // Once the table is aiming, awardRound(0) ends the round as paid instead of a shot. After
        // this single paid round, the run's money equals that round's winnings.
        PoolGame.awardRound(0);
        toResult(p);
        assertTrue(CampaignScreen.money > 0);
        assertEquals(CampaignScreen.roundWinnings, CampaignScreen.money);
        playRound(p, 1);
        PoolSteps.until(() -> PoolSteps.state() == 1, "aiming");
        // Leaving one unit on the round clock lets it expire without a shot, so the round ends as
        // FAILED.
        Playfield.timeLeft = 1;
        toResult(p);
        assertTrue(PoolSteps.text(CampaignScreen.board.text).contains("FAILED"));
        // One FIRE from this result reaches game over. The money did not qualify, as the unchanged
        // time-challenge table shows later.
        p.key(EmulatorHarness.FIRE);
        PoolSteps.until(() -> CampaignScreen.screenState == 2, "game over");
        assertTrue(PoolSteps.text(CampaignScreen.board.text).contains("NO HIGH SCORE"));
        p.key(EmulatorHarness.FIRE);
        p.menu(Settings.survivalMenu);

        // Trick shots: the first made pays for the attempts left, the second missed ends the run
        p.choose(Settings.survivalMenu, Settings.trickShotsItem);
        p.menu(Settings.campaignScreen);
        playRound(p, 0);
        PoolSteps.until(() -> PoolSteps.state() == 5, "demonstration played");
        PoolGame.awardRound(0);
        toResult(p);
        // Kept because the second round pays nothing more, and the trick-shot table must end with
        // this amount.
        int money = CampaignScreen.money;
        // With 2 attempts left and a base bonus of 500, this gives (2 + 1) * 500 = 1500.
        assertEquals((Playfield.attemptsLeft + 1) * CampaignScreen.baseBonus, money);
        playRound(p, 1);
        PoolSteps.until(() -> PoolSteps.state() == 5, "demonstration played");
        // Passing 1 rather than 0 makes this round end the run, so one FIRE after its result
        // reaches game over.
        PoolGame.awardRound(1);
        toResult(p);
        p.key(EmulatorHarness.FIRE);
        PoolSteps.until(() -> CampaignScreen.screenState == 2, "game over");
        assertTrue(PoolSteps.text(CampaignScreen.board.text).contains("NEW HIGH SCORE"));
        p.h.saveScreen(new File("target/pool-survival-game-over.png"));
        p.key(EmulatorHarness.FIRE);
        p.menu(Settings.survivalMenu);

        // High scores, both categories, from the options menu
        p.key(EmulatorHarness.SOFT_RIGHT);
        p.menu(Settings.mainMenu);
        p.choose(Settings.mainMenu, Settings.recordsItem);
        p.menu(Settings.recordsMenu);
        p.choose(Settings.recordsMenu, Settings.highScoresItem);
        p.menu(Settings.highScoresMenu);
        p.choose(Settings.highScoresMenu, Settings.highScoreCategoryItems[0]);
        p.menu(Settings.highScoresPage);
        assertTrue(table("hiscoreText").contains("TIME CHALLENGE"));
        assertEquals("ALEX\nSAM\nJO\nRAVI\nOWEN\n", table("namesText"));
        assertTrue(table("scoreText").startsWith("$6,000\n"));
        p.key(EmulatorHarness.SOFT_RIGHT);
        p.menu(Settings.highScoresMenu);
        p.choose(Settings.highScoresMenu, Settings.highScoreCategoryItems[1]);
        p.menu(Settings.highScoresPage);
        assertTrue(table("hiscoreText").contains("TRICK SHOTS"));
        // The run's money took fifth place under VINNY and pushed the former last name out, while
        // the time-challenge table kept all five of its names.
        assertEquals("ALEX\nSAM\nJO\nRAVI\nVINNY\n", table("namesText"));
        assertTrue(table("scoreText").endsWith("$" + money + "\n"));
        p.h.saveScreen(new File("target/pool-high-scores.png"));
        p.h.stop();
    }

    /** From the campaign screen: the next round's page, then its table. */
    static void playRound(PoolSteps p, int round) throws Exception {
        // The wait needs the round index as well as screenState 1, so a page left over from the
        // previous round does not count.
        p.key(EmulatorHarness.FIRE);
        PoolSteps.until(() -> CampaignScreen.round == round && CampaignScreen.screenState == 1, "round " + round);
        assertTrue(PoolSteps.text(CampaignScreen.board.text).contains(PoolGame.getLevelTitle(round)));
        p.key(EmulatorHarness.FIRE);
        // State 11 is the table before play; the next FIRE starts it, and callers then wait for
        // state 1 or 5.
        PoolSteps.until(() -> GameApp.gameState == 2 && PoolSteps.state() == 11, "round " + round + " table");
        p.key(EmulatorHarness.FIRE);
    }

    /** Through the round's end pages back to the campaign screen's result. */
    static void toResult(PoolSteps p) throws Exception {
        PoolSteps.until(() -> PoolSteps.state() == 12, "round over");
        p.fireUntil(() -> GameApp.gameState == 1 && Scene.currentScreen == Settings.campaignScreen, "round result");
    }

    /**
     * Reads a private static Dialog of Settings by name; a wrong name throws NoSuchFieldException.
     */
    static String table(String column) throws Exception {
        Field f = Settings.class.getDeclaredField(column);
        f.setAccessible(true);
        return PoolSteps.text((Dialog) f.get(null));
    }
}
