package billiards;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Career progress: the current level (day), the money won so far and the best break, with the
// career body of the "career" / "pro" save slots
public class GameState {

	public static int level = 0;				// Level being played, 0..6 venue days, 7..10 pro levels
	public static int selectedLevel = 0;		// Level picked in the level lists, started by startLevel
	public static int money = 0;				// Money won over the whole career
	public static int bestScore = 0;			// Best break in a venue match
	public static int aiLevel = 0;				// AI level of the match, 0..3 (Settings.applyDifficulty for quick play, CampaignScreen.playRound for campaign rounds)
	public static boolean hasProgress = false;	// True while a career level is under way

	public static int getLevel() {
		return level;
	}

	public static int getMoney() {
		return money;
	}

	// A new career: no money, no best break, no venue day and no career stats
	public static void reset() {
		level = 0;
		selectedLevel = 0;
		money = 0;
		bestScore = 0;
		hasProgress = false;
		VenueScreen.active = false;
		VenueScreen.matchWon = false;
		for(int i = 0; i < 6; i++) {
			// Row 2 of playerStats holds the six career stats that saveState and loadState carry.
			PoolGame.playerStats[2][i] = 0;
		}
	}

	public static void resetCareer() {
		reset();
	}

	// A match outside the career: it must not report to the venue, and starts as a single frame with none won
	public static void resetMatch() {
		// A single frame, and no venue report on finishing.
		PoolGame.setMatchFrames(1);
		PoolGame.careerMatch = false;
		VenueScreen.levelLoaded = false;
		hasProgress = false;
	}

	// A fresh venue day for selectedLevel: every opponent of the day waits to be played
	public static void prepare() {
		level = selectedLevel;
		VenueScreen.active = false;
		VenueScreen.matchWon = false;
		VenueScreen.levelLoaded = false;
		for(int i = 0; i < VenueScreen.actorStates.length; i++) {
			// 1 marks an opponent still to be played.
			VenueScreen.actorStates[i] = 1;
		}
	}

	// Levels below 7 show the level info page, which leads into the venue (state 3). The pro
	// levels are played as a campaign round sequence.
	public void startLevel() {
		hasProgress = true;
		if(selectedLevel < 7) {
			prepare();
			// The venue is reached through the level info page.
			Settings.instance.onUpdate(Settings.aboutScroller);
		} else {
			level = selectedLevel;
			CampaignScreen.startSequence();
			Settings.instance.onUpdate(Settings.campaignScreen);
		}
	}

	public void start() {
		startLevel();
	}

	// Career body of the save. A venue day in progress is saved with its opponents and, when a
	// match is under way, the match; otherwise the campaign sequence follows if one is running.
	// loadState must read the same fields in the same order.
	public static void saveState(DataOutputStream dos) throws IOException {
		dos.writeInt(level);
		dos.writeInt(money);
		dos.writeInt(bestScore);
		for(int i = 0; i < 6; i++) {
			dos.writeInt(PoolGame.playerStats[2][i]);
		}

		dos.writeBoolean(VenueScreen.active);
		if(VenueScreen.active) {
			dos.writeBoolean(VenueScreen.matchWon);
			for(int i = 0; i < VenueScreen.actorStates.length; i++) {
				dos.writeInt(VenueScreen.actorStates[i]);
			}
			// State 4 of the player means a venue match is being played
			if(VenueScreen.actorStates[0] == 4) {
				// Written only in state 4; loadState uses the same test to decide whether to read
				// it.
				GameApp.matchScreen.writeState(dos);
			}
		} else {
			dos.writeBoolean(CampaignScreen.inProgress);
			if(CampaignScreen.inProgress) {
				CampaignScreen.save(dos);
			}
		}
	}

	public static void loadState(DataInputStream dis) throws IOException {
		level = dis.readInt();
		// selectedLevel follows, so starting again replays the saved level.
		selectedLevel = level;
		money = dis.readInt();
		bestScore = dis.readInt();
		for(int i = 0; i < 6; i++) {
			PoolGame.playerStats[2][i] = dis.readInt();
		}
		hasProgress = true;

		VenueScreen.active = dis.readBoolean();
		if(VenueScreen.active) {
			VenueScreen.matchWon = dis.readBoolean();
			for(int i = 0; i < VenueScreen.actorStates.length; i++) {
				VenueScreen.actorStates[i] = dis.readInt();
			}
			// levelLoaded marks that a match was restored with the save.
			VenueScreen.levelLoaded = (VenueScreen.actorStates[0] == 4);
			if(VenueScreen.levelLoaded) {
				GameApp.matchScreen.readState(dis);
			}
		} else {
			// The campaign flag is present only when no venue day was saved.
			CampaignScreen.inProgress = dis.readBoolean();
			if(CampaignScreen.inProgress) {
				CampaignScreen.load(dis);
			}
		}
	}
}
