package billiards;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

// Campaign play sequence
public class CampaignScreen extends AlignBox {

	// Win sequence status
	public static int round = 0;				// Current match
	public static int money = 0;				// Money won, lost
	public static int previousMoney = 0;		// Money before the last round
	public static int savedMoney = 0;			// Used while playing a round
	public static int roundWinnings = 0;		// Money won in a round
	public static int level = 0;				// Current opponent index
	public static int opponentIndex = -1;		// High score table index, -1 for none
	public static int outcome = 0;				// Round outcome: 0 won, 1 lost
	public static boolean roundDone = false;	// True once a round has finished

	// Monetary values used for geting / saving
	public static int winMultiplier = 0;			// Win a certain amount per each second remaining
	public static int bonusMultiplier = 0;			// Bonus paid per scored unit
	public static int baseBonus = 0;			// Bonus per round in the blocks mode
	
	public static boolean inProgress = false;	// Set to true while in a sequence of games
	public static boolean unlocked = false;		// True if a new level was unlocked
		
	// CAMPAIGN MODE DATA
	// Payout per opponent per round
	public static final int[][] PAYOUTS = {
		{ 100,150,200 },
		{ 250,300,350,400 },
		{ 500,550,600 },
		{ 1000,2000,5000 },
		{ 2000,3000,10000 },
		{ 3000,4000,15000 },
		{ 4000,5000,20000 },
		{ 5000,10000,20000,40000,80000,200000 },
		{ 5000,10000,20000,40000,80000,200000 },
		{ 5000,10000,20000,40000,80000,200000 },
		{ 5000,10000,20000,40000,80000,200000 },
	};

	// Bonus factor per level
	public static final int LEVEL_PRIZES[] = {
		10,20,30,40,50,75,100,
		500,500,500,500
	};

	// Required count or shot limit per round for each opponent
	public static final int [][] PRIZE_COUNTS = {
		{ 1,1,3 },
		{ 1,1,3 },
		{ 1,1,3 },
		{ 10,15,30 },
		{ 1,1,3 },
		{ 1,1,3 },
		{ 1,3,5 },
		{ 1,1,1,3,5,7 },
		{ 1,1,1,3,5,7 },
		{ 1,1,1,3,5,7 },
		{ 15,15,15,25,35,50 },
	};

	// 0 = pickup, 1 = BY SCORE, 2 = EXACT ORDER, 3 = LIMITED SHOTS
	public static final int[] LEVEL_TYPES = {
		2,1,2,3,1,0,2,2,1,0,3
	};

	// Layout index for each round of each opponent
	public static final int[][] ROUND_INDICES = {
		{8,9,17},
		{9,7,18},
		{7,19,5},
		{5,19,6},
		{18,6,11},
		{17,11,10},
		{19,11,4},
		{14,16,15,2,13,12},
		{ 2,13,14,16,12,15 },
		{ 3,13, 2,12,14,16 },
		{16, 2,13, 3,12,15 }
	};
		
	// Predefined controls
	private static IconItem titleBar;					// Top stripe image
	private static Label titleLabel;
	public static Board board;							// Contains the dialog text window
	private static Dialog dialog;
	private static Font2 font;
	private static boolean visible = false;				// Visibility flag for when animating outro

	// Current state of the campaign round: 0 summary, 1 next round, 2 quit
	public static int screenState = 0;
	
	// Measured for title bar
	private static int topMargin;
	private static int boardY;
	private static int barHeight;
	private static int titleHeight;

	// Highest PoolGame.bestBreak seen since the round started
	private static int bestBreak = 0;

	public CampaignScreen() {
		super(2);

		font = Scene.dialogFont;
		
		titleBar = new IconItem(Settings.barImage, 3);
		titleLabel = new Label(font, "OH NO! GAME SEQUENCE");

		board = new Board();
		
		titleHeight = font.getHeight() + 4;
		barHeight = Settings.barImage.getFrameHeight(0);
		
		topMargin = 2;
		boardY = topMargin + titleHeight + 2;
		board.bounds.height = (short)(Settings.barOffset - boardY);
		
		dialog = board.text;		// What's in the board, here are controls that we can alter
		dialog.bounds.height = board.bounds.height;
		dialog.align = 3;
		
		board.layout();
		
		add(titleLabel, topMargin + barHeight/2);
		add(board, boardY + dialog.bounds.height/2);
		
		arrange();
	}

	public void refresh() {		
		// Campaign levels below 7 skip the per-round summary and go straight to the end-of-day
		// screen.
		if(Settings.mode == 1 && level < 7) {
			screenState = 2;
			showLoss();
		} else {
			screenState = 0;
			// A round of -1 means the sequence has not started yet, so the intro is shown instead
			// of a result.
			if(round == -1 || roundDone == false) {
				showIntro();
			} else {
				showResult();
			}
		}
		
		if(Settings.mode == 1) {
			titleLabel.setText(Settings.getLevelName(level));
		} else {
			titleLabel.setText(Levels.getModeName(Playfield.mode));
		}
		
		if(Settings.mode == 1) {
			if(SoundManager.loadedIndex != 0) {
				SoundManager.playSound(0, 0, true, 0);
			}
		} else {
			if(SoundManager.loadedIndex != 1) {
				SoundManager.playSound(0, 1, true, 0);
			}
		}

		dialog.bounds.x = 0;
		arrange();		
		super.refresh();
		
		// Slide in controls
		Scene.slideInSprite(titleBar, 16, 0, 250);
		Scene.slideInSprite(titleLabel, 18, 250, 200);
		Scene.slideInSprite(dialog, 16, 400, 500);	
		visible = true;
	}
	
	public void onExit() {
		visible = false;
		dialog.clear();
		super.onExit();
	}

	public void arrange() {
		super.arrange();
		
		titleBar.bounds.x = 0;
		titleBar.bounds.y = (short)topMargin;
	}
	
	public void render(Graphics g) {
		if(!visible) return;
		
		titleBar.render(g);
		super.render(g);
	}
	
	/**
	 * Determine whether any buttons were pressed and advance / finalize / quit the campaign
	 */
	public boolean handleKey(int keys, int digit) {
		// The key bitmask arrives in keys and digit is not used; the method always returns
		// true.
		
		// Pressed active key - advance screen, play match, or cash out
		if((keys & (BaseCanvas.KEY_FIRE | BaseCanvas.KEY_LEFT_SOFT_ALT)) != 0) {
			if(screenState == 0) {
				if(outcome == 0) {  // Round won
					// The last round index is roundCount()-1; winning it ends the level instead of
					// starting another round.
					if(round < roundCount()-1) {
						showNextRound();
						screenState = 1;
					} else {
						showLevelComplete();
						screenState = 2;
					}
				} else {									// Round lost
					showGameOver();
					screenState = 2;
				}
			} else if(screenState == 1) {	// Play a round for campaign mode
				playRound();
			} else if(screenState == 2) {       // Select Return to Menu or Replay
				if(Settings.mode == 1) {
					// Level 10 is the last row of the tables, so winning it leads to the credits.
					if(level == 10 && outcome == 0) {			// Last opponent beaten
						Scene.gamePaused = true;
						GameApp.setState(Settings.creditsScroller);					
						GameState.reset();
					} else if(outcome == 0) {
						if(level < 6) {
						   GameApp.setState(Settings.levelSelectMenu);		   // Continue the level
						} else {						
							Settings.menuChoice = 0;
							GameApp.setState(Settings.bonusMenu); // Return to Modes overview
						}
					} else if(level < 7) {
						GameState.selectedLevel = level;		// Retry campaign
						GameState.prepare();
						Settings.gameState.startLevel();
					} else {     
						// Restoring the money from before the round undoes anything the lost
						// attempt added before it is replayed.
						money = savedMoney;						// Replay the round
						playRound();
					}
				} else {						
					GameApp.setState(Settings.survivalMenu);		// Replay desired game mode
				}
			}
		}
		
		if((keys & BaseCanvas.KEY_RIGHT_SOFT_ALT) != 0) {
			if(screenState == 2 && Settings.mode == 1) {
				if(outcome == 1) {					
					// New game
					GameApp.deleteSavedGame(Settings.menuChoice);
					inProgress = false;
					GameState.reset();
					GameApp.showMainMenu();
				} 
			}
		}
		
		return true;
	}
	
	// Get the number of rounds per the given mode
	public static int roundCount() {
		// Playfield.mode 2 and 3 are checked first, so their round counts win over the campaign
		// table.
		if(Playfield.mode == 2) {
			return PoolGame.getMaxIndex(2);
		} if(Playfield.mode == 3) {
			return PoolGame.getMaxIndex(3);
		} else if(Settings.mode == 1) {
			return ROUND_INDICES[level].length;
		} else {
			return 0;
		}
	}
	
	public static void startSequence() {	
		// Starting at -1 lets the first showNextRound call bring the round to 0.
		round = -1;
		money = 0;
		previousMoney = 0;
		roundWinnings = 0;
		inProgress = true;
		unlocked = false;
		
		if(Settings.mode == 1) {			
			level = GameState.getLevel();
			// Only levels below 7 carry money over from GameState.
			if(level < 7) previousMoney = GameState.getMoney();
			opponentIndex = -1;
			Playfield.mode = 0;
		} else {
			if(Playfield.mode == 3) {				
				opponentIndex = 1;
			} else {
				opponentIndex = 0;
			}
		}
		
		Playfield.computerPlayers = 1;
		outcome = 0;
		screenState = 0;
	}
	
	// Start a round of pool for the current opponent and index
	public void playRound() {
		PoolGame.campaignMatch = true;
		PoolGame.careerMatch = (Playfield.mode == 0 && level < 7);
		
		// Setup players
		GameApp.matchScreen.startGame(level);
		
		// Setup level information
		if(Playfield.mode == 0) {
			// Setup rules
			Playfield.setLevel(ROUND_INDICES[level][round]);
			// The level type picks the rules. For type 3 the goal is fixed at 1 and the
			// PRIZE_COUNTS entry becomes the shot limit. For the other types that entry is the
			// goal count.
			PoolGame.optionIndex = LEVEL_TYPES[level];
			
			if(level >= 7) {
				GameState.aiLevel = 3;
			} else if(level < 2) {
				GameState.aiLevel = 0;
			} else if(level < 4) {
				GameState.aiLevel = 1;
			} else {
				GameState.aiLevel = 2;
			}
			
			// Set up extra rules override
			switch(PoolGame.optionIndex) {
				case 0:
				case 1:
				case 2:
					PoolGame.setMatchFrames(PRIZE_COUNTS[level][round]);
					break;
				case 3:
					PoolGame.setMatchFrames(1);
					Playfield.targetScore = PRIZE_COUNTS[level][round];
					break;
			}
			
			Levels.modified = false;
			Settings.levels.select(ROUND_INDICES[level][round]);
			Settings.instance.onUpdate(Settings.levels);
		
		} else {		// Other game modes
			if(Playfield.mode == 2) {
				GameState.aiLevel = 3;
			} else {
				GameState.aiLevel = 0;
			}
			
			if(Playfield.mode == 0) {
				PoolGame.startLevel(LEVEL_TYPES[level]);
			} else {
				PoolGame.startLevel(round);
			}
			
			GameApp.setState(2);		
		}
			
		// Remember money in case the round is replayed
		savedMoney = money;
	}
	
	// Record a finished round and its bonus money
	public static void finishRound(int result) {		
		outcome = result;
		roundDone = true;
		roundWinnings = 0;
		
		if(Playfield.mode == 2) {
			// The integer division drops partial thousands. For example, timeLeft 45500 with
			// winMultiplier 4 gives 45*4 = 180.
			roundWinnings += (Playfield.timeLeft / 1000)*(winMultiplier);
			roundWinnings += (Playfield.scores[0]) * (bonusMultiplier);
		} else if(Playfield.mode == 3) {
			if(result == 0) {		// Succeeded - give a bonus for each round		
				// For example, attemptsLeft 2 with baseBonus 60 gives (2+1)*60 = 180.
				roundWinnings += (Playfield.attemptsLeft + 1)*baseBonus;
			}
		}
		
		// In Playfield.mode 0 the money is added later by showResult, so it is not added here.
		if(Playfield.mode != 0) {
			previousMoney = money;
			money += roundWinnings;						// Add the winnings bonus now
		} 
		
		if(Settings.mode == 1) {
			// These levels are decided by comparing scores
			if(level >= 7) {				
				// From level 7 on, the score comparison replaces result, and a tie counts as a
				// win.
				outcome = (PoolGame.scores[0] >= PoolGame.scores[1]) ? 0 : 1;
			}
		}

		// Keep the highest bestBreak value
		if(PoolGame.bestBreak > bestBreak) {
			bestBreak = PoolGame.bestBreak;
		}
	}
	
	// Grab the change from the game we just played - only applies to standard campaign mode
	public static void settleRound() {
		// Standard campaign money is held by GameState, so the winnings are the difference from
		// the last known total. Setting round to the last index makes the next step finish the
		// level.
		roundWinnings = GameState.getMoney() - previousMoney;
		previousMoney = money;
		money = GameState.getMoney();		
		
		round = roundCount()-1;
	}
	
	// Display the results of the current round
	public void showResult() {
		String summary = "";
			
		if(Playfield.mode == 0) {
			if(outcome == 0) {					
				roundWinnings = PAYOUTS[level][round];				
			} else {
				roundWinnings = 0;
			}
			// For example, with level 2 and round 1, bonusMultiplier is 2*30 = 60. A best value of
			// 3 adds 180 to the payout of 550, for 730 in total.
			roundWinnings += (bestBreak) * (bonusMultiplier);
			
			previousMoney = money;
			money += roundWinnings;
		}
			
		dialog.clear();			// Erase the old dialog
		
		// From level 7 on, the last three rounds get their own headings instead of a number.
		if(level >= 7) {
			int rcount = roundCount();
			if(round == rcount-1) {		// The final showdown
				summary += Localizer.getString(147) + " " + Localizer.getString(472) + "\n\n";
			} else if(round == rcount - 2) {
				summary += Localizer.getString(146) + " " + Localizer.getString(472) + "\n\n";
			} else if(round == rcount - 3) {
				summary += Localizer.getString(145) + " " + Localizer.getString(472) + "\n\n";
			} else {
				summary += Localizer.getString(470) + " " + (round+1) + " " + Localizer.getString(472) + "\n\n";
			}
		} else {
			summary += Localizer.getString(470) + " " + (round+1) + " " + Localizer.getString(472) + "\n\n";
		}
	
		if(Settings.mode == 1) {
			summary += (outcome == 0) ? ((Localizer.getString(474) + "\n")) : ((Localizer.getString(475) + "\n"));
			summary += Levels.names[ROUND_INDICES[level][round]] + "\n";
			
			// Show the number used if needed
			if(Playfield.mode == 0) {	
				summary += "\n" + Localizer.getString(161) + ": " + bestBreak;
			}
		} else if(Settings.mode == 2) {	// Multiplayer summary
			summary += (outcome == 0) ? ((Localizer.getString(477) + "\n")) : ((Localizer.getString(478) + "\n"));		
			summary += PoolGame.getLevelTitle(round);
		}
		
		// Display info common to all modes
		summary += "\n" + Localizer.getString(479) + "\n$" + Settings.formatScore(roundWinnings) + "\n";
		summary += "\n" + Localizer.getString(480) + "\n$" + Settings.formatScore(money);
		 
		dialog.append(font, summary);
		dialog.layout();		
		arrange();
		
		Settings.instance.screenFlags = 2;
	}
		
	// Show the introduction of the sequence
	public void showIntro() {
		dialog.clear();
		String info = "";

		if(Settings.mode == 1) {
			info += Settings.getLevelName(level) + "\n";
			info += roundCount() + " " + Localizer.getString(482) + "\n";
			
			int type = LEVEL_TYPES[level];
			info += "\n\n" + Localizer.getString(483) + ": " + PoolGame.getRuleLabel(0, type);
			info += "\n\n" + Localizer.getString(484) + "";
		}
		
		if(Settings.mode == 2) {
			if(Playfield.mode == 2) {
				info += "" + Localizer.getString(485) + "\n";
				info += "\n" + Localizer.getString(481) + " " + roundCount() + " " + Localizer.getString(482) + "\n";
				info += "\n" + Localizer.getString(487) + "\n\n";
			}
			if(Playfield.mode == 3) {
				info += "" + Localizer.getString(486) + "\n";
				info += "\n" + Localizer.getString(481) + " " + roundCount() + " " + Localizer.getString(482) + "\n";
				info += "\n" + Localizer.getString(488) + "\n\n";
			}
		} 
		
		dialog.append(font, info);
		dialog.layout();		
		arrange();
		
		Settings.instance.screenFlags = 3;
	}
	
	// Advance to the next round and show its details
	public void showNextRound() {
		roundDone = false;
		round++;
		dialog.clear();			// Erase the old dialog
		
		// Compose the levels prize info, how many rounds there are, and patch this in with the dialog we have
		String levelInfo = "";
		
		if(level >= 7) {
			int rcount = roundCount();
			if(round == rcount-1) {		// The final showdown
				levelInfo += Localizer.getString(147) + "\n\n";
			} else if(round == rcount - 2) {
				levelInfo += Localizer.getString(146) + "\n\n";
			} else if(round == rcount - 3) {
				levelInfo += Localizer.getString(145) + "\n\n";
			} else {
				levelInfo += Localizer.getString(470) + " " + (round+1) + " " + "\n\n";
			}
		} else {
			levelInfo += Localizer.getString(470) + " " + (round+1) + " " + "\n\n";
		}
	
		if(Settings.mode == 1) {
			levelInfo += "\n" + Localizer.getString(489) + "\n" + Levels.names[ROUND_INDICES[level][round]] + "\n";
		}
		
		if(Settings.mode == 2) {
			levelInfo += "\n" + PoolGame.getLevelTitle(round) + "\n";
		}
			
		if(Playfield.mode == 2) {
			// For example, round index 2 gives winMultiplier 9 and bonusMultiplier 30.
			winMultiplier = (round+1)*(round+1);
			bonusMultiplier = (round+1)*10;
			levelInfo += "\n" + Localizer.getString(490) + ": $" + winMultiplier;		
			levelInfo += "\n" + Localizer.getString(491) + ": $" + bonusMultiplier;
		}
		
		if(Playfield.mode == 3) {
			// For example, round 0 gives 50 and round 3 gives 80.
			baseBonus = 50 + (round)*10;
			levelInfo += "\n" + Localizer.getString(492) + ": $" + baseBonus;
		}
		
		if(Playfield.mode == 0) {	
			// The bonus rate grows with the round. For example, level 3 round 0 gives 1*40 = 40.
			bonusMultiplier = (round+1)*LEVEL_PRIZES[level];
			levelInfo += "\n" + Localizer.getString(479) + ": $" + Settings.formatScore(PAYOUTS[level][round]);
			levelInfo += "\n" + Localizer.getString(493) + "\n$" + bonusMultiplier + " " + Localizer.getString(494) + "";  
			int prize = PRIZE_COUNTS[level][round];		
			switch(LEVEL_TYPES[level]) {
				case 3:
					levelInfo += "\n\n" + Localizer.getString(495) + ": " + prize;
					break;
				default:
					// A count of 1 is not shown. Only type 3 always shows its shot limit.
					if(prize  > 1) levelInfo += "\n\n" + Localizer.getString(496) + ": " + prize;
					break;
			}
		}
		
		dialog.append(font, levelInfo + "\n\n" + Localizer.getString(497) + ": $" + Settings.formatScore(money) + "\n\n");
		dialog.layout();		
		arrange();
		
		Settings.instance.screenFlags = 2;
		
		// Start tracking the best value anew for this round
		bestBreak = 0;
	}
	
	// Show the result after a lost round
	public void showGameOver() {
		dialog.clear();			// Erase the old dialog
		
		String resultText = "";
		
		if(Settings.mode == 2) {
			resultText += Localizer.getString(498) + "\n";		
			resultText += "\n" + Localizer.getString(499) + "\n";
			resultText += "" + (round+1) + "\n";

			resultText += "\n" + Localizer.getString(500) + "\n$" + Settings.formatScore(money);
			resultText += highScoreText();
			// In Playfield-mode sequences a loss ends the run, so the save slot is cleared here.
			GameApp.deleteSavedGame(Settings.menuChoice);
			Settings.instance.screenFlags = 2;
			inProgress = false;
		} else {
			resultText += Localizer.getString(501) + " \n" + Levels.names[ROUND_INDICES[level][round]];
			resultText += "\n\n" + Localizer.getString(502) + "?";

			Settings.instance.screenFlags = 4;
		}
		
		dialog.append(font, resultText);
		dialog.layout();		
		arrange();	
	}
	
	// Post score to hiscore table and return a string about it
	public String highScoreText() {
		String s = "";
		// An opponentIndex of -1 means no high score table applies, and the result is an empty
		// string.
		if(opponentIndex != -1) {
			if(GameApp.hiscoreTable.qualifiesForTop(opponentIndex, money)) {
				// The rank is zero-based, so it is shifted by one for display.
				int rank = GameApp.hiscoreTable.getRankOf(opponentIndex, money)+1;
				s = "\n" + Localizer.getString(505) + "!" + "\n#" + rank;
				GameApp.hiscoreTable.addScore(opponentIndex, money, "VINNY");		
			}
			else {
				s = "\n" + Localizer.getString(506) + "";
			}
		}
		return s;
	}
			
	// Show the text for a completed level
	public void showLevelComplete() {
		inProgress = false;
		dialog.clear();			// Erase the old dialog
		
		String resultText = "";

		if(Settings.mode == 1) {
		
			// Level 6 ends that stretch of play, so its save slot is removed instead of written.
			if(level == 6) {	
				resultText += Localizer.getString(507) + "!\n\n";		
				unlocked = Settings.raiseMax(1, level+1);
				GameApp.deleteSavedGame(Settings.menuChoice);
			} else if(level >= 7) {
				dialog.addImage(new ImageCache("/portraits.is.anim", false, true, false).getSheet("portrait"), 0);
				resultText += "\n" + Localizer.getString(508) + "!\n";		
				unlocked = Settings.raiseMax(1, level+1);
				GameApp.saveGame(Settings.menuChoice);
			} else {
				resultText += Settings.getLevelName(level) + " " + Localizer.getString(509) + "\n";
				
				unlocked = Settings.raiseMax(1, level+1);
				GameApp.saveGame(Settings.menuChoice);
			}
			
			// After the last level the save written above is removed again.
			if(level == 10) {
				GameApp.deleteSavedGame(Settings.menuChoice);
			}
			
			resultText += "\n\n" + Localizer.getString(510) + " $" + Settings.formatScore(money);
			resultText += highScoreText();
			
			
			// Tell about the next level
			if(level == 6 && unlocked == true) {
				resultText += "\n" + Localizer.getString(511) + "\n" + "" + Localizer.getString(512) + "!";
			} else if(level < 10 && unlocked == true) {
				resultText += "\n" + Localizer.getString(511) + "\n" + Settings.getLevelName(level+1) + "!";
			} 
		} else {
			resultText += (Playfield.mode == 3) ? ("" + Localizer.getString(513) + "\n") : ("" + Localizer.getString(514) + "\n");
			resultText += "\n" + Localizer.getString(515) + " " + roundCount() + " " + Localizer.getString(471) + "!\n";
			resultText += "\n" + Localizer.getString(510) + " $" + Settings.formatScore(money) + "\n";
			resultText += highScoreText();
			
			GameApp.deleteSavedGame(Settings.menuChoice);
		}
		
		dialog.append(font, resultText);
		dialog.layout();		
		arrange();
		
		Settings.instance.screenFlags = 2;
	}
	
	// Show the end of the day summary, or game over with an offer to retry
	public void showLoss() {
		inProgress = false;
		dialog.clear();			// Erase the old dialog

		
		if(VenueScreen.matchWon) {
			String info = Settings.getLevelName(level) + "\n\n";
			info += "" + Localizer.getString(516) + "\n$" + money;
			info += highScoreText();
			
			if(level == 6 && unlocked == true) {
				info += "\n\n" + Localizer.getString(511) + "\n" + "" + Localizer.getString(512) + "!";
			} else if(level < 6 && unlocked == true) {
				info += "\n\n" + Localizer.getString(511) + "\n" + Settings.getLevelName(level+1) + "!";
			} 
			
			// Levels below 6 keep their progress. Level 6 clears the slot, and 7 and above leave
			// it untouched.
			if(level == 6) {
				GameApp.deleteSavedGame(Settings.menuChoice);
			} else if(level < 6) {
				GameApp.saveGame(Settings.menuChoice);
			}
			
			Settings.instance.screenFlags = 2;
			dialog.append(font, info);
		} else {
			GameApp.deleteSavedGame(Settings.menuChoice);
			
			dialog.append(Scene.titleFont, "" + Localizer.getString(498) + "\n");
			dialog.append(font, "\n\n" + Localizer.getString(517) + "!\n\n\n" + Localizer.getString(502) + "?");
			// Forcing a loss makes the 0x400 key branch offer a new game.
			outcome = 1;
			Settings.instance.screenFlags = 4;
		}
		dialog.layout();		
		arrange();
	}
	
	public static void load(DataInputStream dis) {
		
		// Resetting first gives defaults to the fields not stored in the stream (inProgress,
		// unlocked, screenState), and to any fields left unread if reading stops partway.
		startSequence();

		try {			
			// The read order must match save exactly, field for field.
			round = dis.readInt();
			money = dis.readInt();
			previousMoney = dis.readInt();
			savedMoney = dis.readInt();
			roundWinnings = dis.readInt();
			level = dis.readInt();
			opponentIndex = dis.readInt();
			outcome = dis.readInt();
			winMultiplier = dis.readInt();
			bonusMultiplier = dis.readInt();
			baseBonus = dis.readInt();
			roundDone = dis.readBoolean();
			
			// This flag says whether match state follows. It mirrors the flag written by save.
			if(dis.readBoolean()) {
				GameApp.matchScreen.readState(dis);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	public static void save(DataOutputStream dos) {
		try {			
			// A round that is finished but not yet recorded is saved one step back, so that after
			// loading, showNextRound increments to the same round and it is played again.
			if(roundDone == false && Playfield.finished) {
				dos.writeInt(round-1);
			} else {
				dos.writeInt(round);
			}
			dos.writeInt(money);
			dos.writeInt(previousMoney);
			dos.writeInt(savedMoney);
			dos.writeInt(roundWinnings);
			dos.writeInt(level);
			dos.writeInt(opponentIndex);
			dos.writeInt(outcome);
			dos.writeInt(winMultiplier);
			dos.writeInt(bonusMultiplier);
			dos.writeInt(baseBonus);
			dos.writeBoolean(roundDone);
						
			// Match state is written only for an unfinished match outside Playfield.mode 5. The
			// leading flag tells load whether to read it.
			if(Playfield.finished || Playfield.mode == 5) {
				dos.writeBoolean(false);
			} else {
				dos.writeBoolean(true);
				GameApp.matchScreen.writeState(dos);
			}
			
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}	
}
