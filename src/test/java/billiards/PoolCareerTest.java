/*
 * Drives the pool game end to end through one emulator boot shared by both tests: a career day at
 * the first venue, then the pro tour through its six rounds to the credits. PoolSteps wraps the
 * harness with menu choices, key presses and waits, and the tests assert on the game's statics and
 * on the painted screen. The name order matters, since b_ starts from the level select menu where
 * a_ ends.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Career and pro tour from the main menu, with the keys, through GameApp's loop (one boot). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PoolCareerTest {
    /**
     * The one PoolSteps for the class, built in boot and stopped in stop; its field h is the
     * harness that gives screen captures.
     */
    static PoolSteps p;

    @BeforeClass
    public static void boot() throws Exception {
        p = new PoolSteps();
    }

    @AfterClass
    public static void stop() throws Exception {
        p.h.stop();
    }

    @Test
    public void a_careerDayAtTheVenueUnlocksTheNextLevel() throws Exception {
        Settings.soundEnabled = true;                                         // as OPTIONS -> SOUND does
        SoundManager.setEnabled(true);
        p.choose(Settings.mainMenu, Settings.playItem);
        p.menu(Settings.newGameMenu);
        p.choose(Settings.newGameMenu, Settings.careerItem);
        p.menu(Settings.levelSelectMenu);
        // Level 2 starts locked; choosing it leaves the level select menu up, and UP then FIRE
        // goes back to level 1 and opens its info page.
        assertTrue(Settings.levelItems[1].locked);
        p.choose(Settings.levelSelectMenu, Settings.levelItems[1]);          // locked: refused
        Thread.sleep(1000);
        assertSame(Settings.levelSelectMenu, Scene.currentScreen);
        p.key(EmulatorHarness.UP);
        p.key(EmulatorHarness.FIRE);
        PoolSteps.until(() -> Scene.currentScreen == Settings.aboutScroller, "level info page");
        assertTrue(PoolSteps.text(Settings.aboutScroller.text).contains("LEVEL 1"));
        p.key(EmulatorHarness.FIRE);
        PoolSteps.until(() -> GameApp.gameState == 3, "venue");
        ClipView[] opponents = new ClipView[3];
        for (int i = 0; i < 3; i++) {
            // Item 0 of the venue menu is not an opponent; items 1 to 3 are labelled with the name
            // at ROUND_INDICES[0][i] and the payout at PAYOUTS[0][i].
            opponents[i] = (ClipView) VenueScreen.menuScreen.items.elementAt(i + 1);
            assertEquals(Levels.names[CampaignScreen.ROUND_INDICES[0][i]] + " $" + CampaignScreen.PAYOUTS[0][i], PoolSteps.label(opponents[i]));
        }

        // The first opponent: the player gives the frame up and is back at the venue
        p.choose(VenueScreen.menuScreen, opponents[0]);
        p.menu(Settings.levels);
        assertEquals(CampaignScreen.ROUND_INDICES[0][0], Levels.selectedLevel);
        p.key(EmulatorHarness.FIRE);
        p.toPlayersTurn();
        // Conceding loses: the label turns to YOU LOST TO, no money is paid, and the venue's music
        // comes back as loaded index 2.
        p.concedeFrame();
        p.fireUntil(() -> GameApp.gameState == 3, "venue after the first match");
        PoolSteps.until(() -> SoundManager.loadedIndex == 2, "the venue's music after the match");
        assertEquals("YOU LOST TO " + Levels.names[CampaignScreen.ROUND_INDICES[0][0]], PoolSteps.label(opponents[0]));
        assertEquals(0, GameState.money);

        // The second: a fresh match (the tally starts at 0-0), the opponent gives up, the payout
        p.choose(VenueScreen.menuScreen, opponents[1]);
        p.menu(Settings.levels);
        p.key(EmulatorHarness.FIRE);
        p.toPlayersTurn();
        assertEquals(0, PoolGame.scores[0] + PoolGame.scores[1]);
        // concede(1) makes the opponent give up, so the player wins and is paid PAYOUTS[0][1].
        PoolGame.gameState.concede(1);
        p.fireUntil(() -> GameApp.gameState == 3, "venue after the second match");
        assertEquals("YOU BEAT " + Levels.names[CampaignScreen.ROUND_INDICES[0][1]], PoolSteps.label(opponents[1]));
        assertEquals(CampaignScreen.PAYOUTS[0][1], GameState.money);

        // The third plays best of three frames; two given up end the match and the day
        p.choose(VenueScreen.menuScreen, opponents[2]);
        p.menu(Settings.levels);
        p.key(EmulatorHarness.FIRE);
        // This match lasts PRIZE_COUNTS[0][2] frames, and losing two of them ends it along with
        // the day.
        assertEquals(CampaignScreen.PRIZE_COUNTS[0][2], PoolGame.matchFrames);
        for (int frame = 0; frame < 2; frame++) {
            p.toPlayersTurn();
            p.concedeFrame();
        }
        p.fireUntil(() -> GameApp.gameState == 3, "venue after the third match");
        p.key(EmulatorHarness.FIRE);                                          // the day's stats
        p.menu(Settings.campaignScreen);
        String summary = PoolSteps.text(CampaignScreen.board.text);
        assertTrue(summary, summary.contains("$" + CampaignScreen.PAYOUTS[0][1]) && summary.contains("LEVEL 2"));
        // After the first career day Settings.playerScores[1] is 1; b_ later sets it by hand.
        assertEquals(1, Settings.playerScores[1]);
        Thread.sleep(1500);                                                   // slid in
        int white = 0;
        BufferedImage s = p.h.screen();
        // Rows 2 to 21 across the full width hold the title bar; more than 20 white pixels there
        // show that its title was painted.
        for (int y = 2; y < 22; y++) {
            for (int x = 0; x < 240; x++) {
                white += (s.getRGB(x, y) & 0xffffff) == 0xffffff ? 1 : 0;
            }
        }
        assertTrue("no title on the title bar", white > 20);
        p.h.saveScreen(new File("target/pool-career-day.png"));
        p.key(EmulatorHarness.FIRE);
        p.menu(Settings.levelSelectMenu);
        assertFalse(Settings.levelItems[1].locked);
        assertTrue(Settings.levelItems[2].locked);
    }

    @Test
    public void b_proTourOpensAfterTheCareerAndEndsInTheCredits() throws Exception {
        // The right soft key backs out of the level select menu where a_ left off, to the main
        // menu.
        p.key(EmulatorHarness.SOFT_RIGHT);
        p.menu(Settings.mainMenu);
        p.choose(Settings.mainMenu, Settings.playItem);
        p.menu(Settings.newGameMenu);
        p.choose(Settings.newGameMenu, Settings.proTourItem);
        PoolSteps.until(() -> Scene.currentScreen == Scene.modalDialog, "refusal");
        // With playerScores[1] still at 1 the pro tour is refused with Localizer string 40, and
        // FIRE closes the dialog.
        assertEquals(Localizer.getString(40), PoolSteps.text(Scene.modalDialog));
        p.key(EmulatorHarness.FIRE);
        p.menu(Settings.newGameMenu);

        Settings.playerScores[1] = 10;                                      // career and pro levels 1-3 through
        p.choose(Settings.newGameMenu, Settings.proTourItem);
        p.menu(Settings.bonusMenu);
        p.choose(Settings.bonusMenu, Settings.bonusItems[3]);
        p.menu(Settings.campaignScreen);
        assertTrue(PoolSteps.text(CampaignScreen.board.text).contains("6 ROUNDS"));
        String[] headings = {"ROUND 1", "ROUND 2", "ROUND 3", "QUARTER FINAL", "SEMI FINAL", "FINAL"};
        int money = 0;
        for (int round = 0; round < 6; round++) {
            p.key(EmulatorHarness.FIRE);
            // The lambda can only read effectively final locals, so the loop counter is copied
            // each pass.
            final int shown = round;
            PoolSteps.until(() -> CampaignScreen.round == shown && CampaignScreen.screenState == 1, "round " + round);
            String info = PoolSteps.text(CampaignScreen.board.text);
            // Each round's page starts with its heading and shows that round's payout from row 10
            // of PAYOUTS, formatted by Settings.formatScore.
            assertTrue(info, info.startsWith(headings[round]) && info.contains("$" + Settings.formatScore(CampaignScreen.PAYOUTS[10][round])));
            p.key(EmulatorHarness.FIRE);
            p.menu(Settings.levels);
            assertEquals(CampaignScreen.ROUND_INDICES[10][round], Levels.selectedLevel);
            p.key(EmulatorHarness.FIRE);
            p.toPlayersTurn();
            // The pro tour's opponents play at aiLevel 3; concede(1) wins each round, and
            // CampaignScreen.money grows by that round's payout as a running sum.
            assertEquals(3, GameState.aiLevel);
            PoolGame.gameState.concede(1);
            p.fireUntil(() -> GameApp.gameState == 1 && Scene.currentScreen == Settings.campaignScreen, "result " + round);
            money += CampaignScreen.PAYOUTS[10][round];
            assertEquals(money, CampaignScreen.money);
        }
        p.key(EmulatorHarness.FIRE);
        PoolSteps.until(() -> CampaignScreen.screenState == 2, "level complete");
        assertTrue(PoolSteps.text(CampaignScreen.board.text).contains("LEVEL COMPLETE"));
        // Completing the tour raises playerScores[1] from the 10 set above to 11, and one more
        // FIRE opens the credits.
        assertEquals(11, Settings.playerScores[1]);
        p.key(EmulatorHarness.FIRE);
        PoolSteps.until(() -> Scene.currentScreen == Settings.creditsScroller, "credits");
        p.h.saveScreen(new File("target/pool-pro-credits.png"));
    }
}
