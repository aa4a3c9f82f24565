package billiards;

import javax.microedition.lcdui.Graphics;

// Opponent list: the names of the players, the AI of each opponent and the screen to pick the
// opponent of a quick match (left / right browse the open slots, fire plays)
public class Levels extends Screen {

	// 0 is the player's side, 1..19 are the opponents (Playfield.level)
	public static String[] names = {
		"FREDDIE", "SAM", "MAX", "LUCY", "JACK", "ROSA", "DAN", "NINA", "OTTO", "KATE",
		"LEO", "IVY", "RAY", "MAE", "GUS", "EVA", "TED", "ZOE", "HAL", "LOU"
	};
	/**
	 * levelNames and levelTitles refer to the same array as names, so a change to one entry shows
	 * in all three.
	 */
	public static String[] levelNames = names;
	public static String[] levelTitles = names;

	// Opponents in the order quick play opens them; slot i is open once Settings.playerScores[0]
	// reaches i. This is the order in which the career days and pro levels bring them in.
	public static final int[] levelIds = {
		1, 8, 9, 17, 7, 18, 19, 5, 6, 11, 10, 4, 14, 16, 15, 2, 13, 12, 3
	};

	// AI per opponent: accuracy, skill, search range, planner stage, keep chance on the last ball
	public static final int[][] levelTable = {
		{30, 10, 50, 5, 20},
		{30, 10, 50, 5, 20},
		{82, 85, 91, 80, 80},
		{93, 100, 100, 95, 92},
		{68, 65, 80, 60, 64},
		{54, 45, 69, 40, 48},
		{58, 50, 72, 45, 52},
		{44, 30, 61, 25, 36},
		{33, 15, 52, 10, 24},
		{37, 20, 55, 15, 28},
		{65, 60, 77, 55, 60},
		{61, 55, 75, 50, 56},
		{89, 95, 97, 90, 88},
		{86, 90, 94, 85, 84},
		{72, 70, 83, 65, 68},
		{79, 80, 88, 75, 76},
		{75, 75, 86, 70, 72},
		{40, 25, 58, 20, 32},
		{47, 35, 63, 30, 40},
		{51, 40, 66, 35, 44},
	};

	/**
	 * Starts on the first quick play slot, opponent 1.
	 */
	public static int selectedLevel = levelIds[0];	// Opponent shown
	public static int selectedIndex = 0;			// Its slot in levelIds
	public static boolean modified = false;			// True once the player browsed to another slot

	// Portraits, frame 0 the player, 1 the opponent: sprites for the match heading, panelPortraits for
	// the speaker panels
	public static SpriteSheet sprites;
	public static SpriteSheet panelPortraits;

	public Levels() {
		ImageCache portraits = new ImageCache("/portraits.is.anim", false, true, false);
		// Both fields hold the same sheet, so the heading and the speaker panels draw identical
		// portraits.
		sprites = panelPortraits = portraits.getSheet("portrait");
	}

	/**
	 * Returns -1 for an id no slot holds, such as 0, the player's side.
	 */
	public static int findLevelSlot(int level) {
		for(int i = 0; i < levelIds.length; i++) {
			if(levelIds[i] == level) return i;
		}
		return -1;
	}

	/**
	 * The rank is the opponent's slot in quick play order, or -1 when it has none.
	 */
	public static int getRank(int level) {
		return findLevelSlot(level);
	}

	/**
	 * Exact, case-sensitive match against the stored names; -1 when none matches.
	 */
	public static int indexOfName(String name) {
		for(int i = 0; i < names.length; i++) {
			if(names[i].equals(name)) return i;
		}
		return -1;
	}

	// Title of the campaign screen for the survival modes (Playfield.mode 2 and 3)
	public static String getModeName(int mode) {
		switch(mode) {
			case 2:
				return Localizer.getString(48);
			case 3:
				return Localizer.getString(49);
			default:
				return "";
		}
	}

	public static void reset() {
		modified = false;
	}

	public void select(int level) {
		selectedLevel = level;
		selectedIndex = findLevelSlot(level);
	}

	// Last open slot of quick play
	private static int lastSlot() {
		// Capped at the last slot so the index stays inside levelIds: a score of 3 opens slots 0
		// to 3, and a score of 25 gives 18.
		return Settings.playerScores[0] < levelIds.length ? Settings.playerScores[0] : levelIds.length - 1;
	}

	public void arrange() {
	}

	public void onExit() {
	}

	public void refresh() {
		bounds.x = 0;
		bounds.y = Settings.titleMargin;
		bounds.width = (short)BaseCanvas.screenWidth;
		bounds.height = Settings.contentHeight;
	}

	public boolean handleKey(int keys, int digit) {
		// The career picks the opponent itself, so only the other modes browse
		if(Settings.mode != 1) {
			// Up and left both step back, right and down step forward; at either end the index
			// stays and modified is left as it was.
			if((keys & (BaseCanvas.KEY_UP | BaseCanvas.KEY_LEFT)) != 0 && selectedIndex > 0) {
				selectedIndex--;
				modified = true;
			} else if((keys & (BaseCanvas.KEY_RIGHT | BaseCanvas.KEY_DOWN)) != 0 && selectedIndex < lastSlot()) {
				selectedIndex++;
				modified = true;
			}
			// Reread on every key so selectedLevel always matches selectedIndex while browsing.
			selectedLevel = levelIds[selectedIndex];
		}

		// Fire is checked after the browse keys, so it plays the opponent the same key press may
		// have just selected.
		if((keys & (BaseCanvas.KEY_FIRE | BaseCanvas.KEY_LEFT_SOFT_ALT)) != 0) {
			Playfield.setLevel(selectedLevel);
			Scene.currentScene.handleAction(11);		// start the match
		}
		// Every key is consumed, so none reaches another handler while this screen is current.
		return true;
	}

	public void render(Graphics g) {
		int centerX = BaseCanvas.screenWidth >> 1;
		Settings.titleImage.drawFrame(g, 0, 0, 2);
		Settings.barImage.drawFrame(g, 3, 0, bounds.y);
		VenueScreen.drawCentered(g, Scene.titleFont, Localizer.getString(489), centerX, bounds.y + Settings.barImage.getFrameHeight(3) / 2);

		int y = bounds.y + bounds.height / 2;
		int barY = y - Settings.barImage.getFrameHeight(1) / 2;
		Settings.barImage.drawFrame(g, 1, 0, barY);
		// names is indexed by opponent id, not by slot.
		VenueScreen.drawCentered(g, Scene.dialogFont, names[selectedLevel], centerX, y);

		if(Settings.mode != 1) {
			if(selectedIndex > 0) {
				Settings.leftArrow.drawFrame(g, 0, 4, barY);
			}
			if(selectedIndex < lastSlot()) {
				Settings.rightArrow.drawFrame(g, 0, BaseCanvas.screenWidth - 4 - Settings.rightArrow.getFrameWidth(0), barY);
			}
		}
	}
}
