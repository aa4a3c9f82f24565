package billiards;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;

// Career venue (GameApp state 3): the day's opponents of the current level are listed in a menu
// and played one match each. A won match pays the opponent's payout. Once every opponent has
// played, the stats panel closes the day and the campaign screen shows its summary.
public class VenueScreen extends BaseCanvas implements Listener {

	public static boolean active = false;			// True while a venue day is in progress
	public static boolean matchWon = false;		// True once a match of the day has been won
	public static boolean levelLoaded = false;		// True while a venue match is being played

	// 0 the player, 1..3 the day's opponents: 1 waiting, 2 beaten, 3 won against the player,
	// 4 playing a match
	public static int[] actorStates = {1, 1, 1, 1};

	public static Menu menuScreen = new Menu();
	private static ClipView headerItem = new ClipView(false);
	private static ClipView[] opponentItems = {new ClipView(true), new ClipView(true), new ClipView(true)};
	private static ClipView leaveItem = new ClipView(true);

	private ImageCache tiles;
	private SpriteSheet tileSheet;
	private StatsPanel statsPanel = null;			// Open at the end of the day

	public VenueScreen() {
		super(false);

		tiles = new ImageCache("/venue.is.anim", false, false, false);
		tileSheet = tiles.getSheet("tile");

		menuScreen.bounds.x = 0;
		menuScreen.bounds.y = Settings.titleMargin;
		menuScreen.bounds.width = (short)screenWidth;
		menuScreen.bounds.height = Settings.contentHeight;
		menuScreen.add(headerItem);
		for(int i = 0; i < opponentItems.length; i++) {
			menuScreen.add(opponentItems[i]);
		}
		menuScreen.add(leaveItem);
		menuScreen.owner = this;

		ready = true;
	}

	public void loadTileset() {
		tiles.load();
	}

	public void unloadTileset() {
		tiles.unload();
	}

	// Menu texts: the level name, then each opponent with its payout or its result
	public void loadButtonLabels() {
		headerItem.content = new Label(Scene.titleFont, Settings.getLevelName(GameState.level));
		for(int i = 0; i < opponentItems.length; i++) {
			// Opponent slot i of the menu is actorStates[i + 1], because entry 0 is the player.
			String name = Levels.names[CampaignScreen.ROUND_INDICES[GameState.level][i]];
			String text;
			// States 1 (waiting) and 4 (playing) fall to the default and show the payout.
			switch(actorStates[i + 1]) {
				case 2:
					text = Localizer.getString(474) + " " + name;
					break;
				case 3:
					text = Localizer.getString(475) + " " + name;
					break;
				default:
					text = name + " $" + Settings.formatScore(CampaignScreen.PAYOUTS[GameState.level][i]);
					break;
			}
			opponentItems[i].content = new Label(Scene.dialogFont, text);
		}
		leaveItem.content = new Label(Scene.dialogFont, Localizer.getString(221));
		menuScreen.layout();
	}

	public void enter() {
		active = true;
		// The player is back to waiting, whatever state a match left behind.
		actorStates[0] = 1;
		// Starting from -1, selectNext puts the selection on the first item it accepts, counting
		// from the top.
		menuScreen.selectedIndex = -1;
		menuScreen.selectNext();

		// Track 2 is started only when it is not the loaded one, so coming back to the venue does
		// not restart it.
		if(SoundManager.loadedIndex != 2) {
			SoundManager.playSound(0, 2, true, 0);
		}
	}

	// The day is over once no opponent waits any more
	public void updateVenue() {
		// The panel is made once per day; stopGame clears it.
		if(statsPanel != null) return;
		for(int i = 1; i < actorStates.length; i++) {
			if(actorStates[i] == 1) return;
		}
		statsPanel = new StatsPanel(this);
		statsPanel.arrange();
		statsPanel.refresh();
	}

	// Plays the venue match against opponent i of the day as a round of the campaign sequence:
	// playRound sets the rules, the frames to win, the AI level and the opponent screen that starts
	// the match; careerMatch (set there for levels below 7) brings the match back to the venue
	private void playMatch(int i) {
		// Both the player and the opponent are marked 4, so endGame can find who played.
		actorStates[0] = 4;
		actorStates[i + 1] = 4;
		levelLoaded = true;
		CampaignScreen.startSequence();
		// Round i matches opponent i's slot in ROUND_INDICES and PAYOUTS.
		CampaignScreen.round = i;
		Settings.campaignScreen.playRound();
		GameApp.setState(Settings.levels);
	}

	// Records the end of a venue match; winner 0 is the player
	public static void endGame(int winner) {
		levelLoaded = false;
		actorStates[0] = 1;
		for(int i = 1; i < actorStates.length; i++) {
			// Only the opponent in state 4 is settled. With none, only levelLoaded and the
			// player's state are reset.
			if(actorStates[i] != 4) continue;
			if(winner == 0) {
				actorStates[i] = 2;
				// The payout index is one less than the state index: actorStates[2] pays
				// PAYOUTS[level][1].
				GameState.money += CampaignScreen.PAYOUTS[GameState.level][i - 1];
				// A later loss the same day leaves this set.
				matchWon = true;
			} else {
				actorStates[i] = 3;
			}
		}
		// The best break is carried over only when it beats the stored score.
		if(PoolGame.bestBreak > GameState.bestScore) {
			GameState.bestScore = PoolGame.bestBreak;
		}
	}

	// Closes the stats panel and the day: the next level opens if a match was won, and the
	// campaign screen shows the day's summary (or the offer to play the day again)
	public void stopGame() {
		statsPanel = null;
		active = false;
		PoolGame.careerMatch = false;

		CampaignScreen.startSequence();
		CampaignScreen.settleRound();
		// 0 means at least one match of the day was won, 1 none.
		CampaignScreen.outcome = matchWon ? 0 : 1;
		// Because && short-circuits, raiseMax runs only after a won match.
		CampaignScreen.unlocked = matchWon && Settings.raiseMax(1, GameState.level + 1);
		GameApp.setState(Settings.campaignScreen);
	}

	public void onAction(Screen screen, ClipView item) {
		if(item == leaveItem) {
			// The game is saved before the venue is left for the main menu.
			GameApp.saveGame(Settings.menuChoice);
			GameApp.showMainMenu();
			return;
		}
		for(int i = 0; i < opponentItems.length; i++) {
			// Beaten, lost or playing opponents ignore the action; only waiting ones (1) start a
			// match.
			if(item == opponentItems[i] && actorStates[i + 1] == 1) {
				playMatch(i);
			}
		}
	}

	public void onUpdate(Screen screen) {
	}

	protected void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		// The left soft key selects, as in the menus
		if(keyCode == KEYCODE_LEFT_SOFT) {
			keyState |= KEY_LEFT_SOFT_ALT;
		}

		// While the stats panel is open it takes every key, and the menu gets none.
		if(statsPanel != null) {
			statsPanel.handleKey(keyState, digitKey);
		} else {
			menuScreen.handleKey(keyState, digitKey);
		}
	}

	public void render(Graphics g) {
		g.setColor(0x272841);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if(tileSheet != null) {
			int w = tileSheet.getFrameWidth(0);
			int h = tileSheet.getFrameHeight(0);
			// Frame sizes must be positive for these loops to advance. The last row and column may
			// overhang the screen edge.
			for(int y = 0; y < screenHeight; y += h) {
				for(int x = 0; x < screenWidth; x += w) {
					tileSheet.drawFrame(g, 0, x, y);
				}
			}
		}

		Settings.instance.paintMenu(g, menuScreen);
		menuScreen.render(g);

		Settings.barImage.drawFrame(g, 3, 0, Settings.barOffset);
		// The label bar sits at the bottom, one frame-0 height above the screen edge.
		Settings.instance.drawLabelBar(g, 0, Localizer.getString(132), screenHeight - Scene.frameImages.getFrameHeight(0), 0, 0);

		if(statsPanel != null) {
			statsPanel.render(g);
		}
	}

	public static void drawCentered(Graphics g, Font2 font, String text, int x, int y) {
		// The text is centred on (x, y) both ways.
		font.drawString(g, text, x - font.stringWidth(text) / 2, y - font.getHeight() / 2, clipRect);
	}

	public static String getRowLabel(int row) {
		// Row 0 maps to string 155, row 1 to 156, and so on.
		return Localizer.getString(155 + row);
	}

	public static String formatValue(int value) {
		return Settings.formatNumber(value);
	}
}
