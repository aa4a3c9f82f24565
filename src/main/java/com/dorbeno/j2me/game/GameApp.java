package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import billiards.FixedMath;
import billiards.Levels;
import billiards.PoolGame;
import billiards.VenueScreen;
import billiards.Screen;
import billiards.GameState;
import billiards.CampaignScreen;
import billiards.Localizer;
import billiards.Settings;
import billiards.ScoreTable;
import billiards.BaseCanvas;
import billiards.SoundManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameApp extends Application
{
	/**
	 * RecordStore name identifiers for each of the game modes that support saved game states.
	 */
	public static final String[] modeNames = {
		"pro",
		"career",
		"quick",
		"multi",
		"survival"
	};

	/** Rule-based gameplay mode screen. */
	public static PoolGame matchScreen = null;

	/** Career mode screen. */
	public static VenueScreen careerScreen = null;

	/** Root menu screen stack container. */
	public static Settings mainScreen = null;

	/** High score table. */
	public static ScoreTable hiscoreTable = null;

	/**
	 * Current game state variable.
	 * (0 = splash, 1 = main menu, 2 = rule-based game, 3 = career mode)
	 */
	public static int gameState = 0;

	/** Sound state saved when the app is paused. */
	public static int savedSoundState = -1;

	/**
	 * SoundManager resource data.
	 */
	public static final String[] musicFiles = {
		"/menu.mid",
		"/versus.mid",
		"/bar.mid"
	},

	/**
	 * SoundManager resource data.
	 */
	soundFiles = {
		"/ball-hit.amr",
		"/cue-ball.amr",
		"/ball-pocket.amr",
		"/cue-ball-soft.amr",
		"/chalk.amr",
		"/break.amr",
		"/ball-pocket-loud.amr",
		"/ball-hit-hard.amr",
		"/rack.amr"
	};

	/**
	 * Creates and returns the RecordStore with the given name.
	 * If it doesn't exist, it is created.
	 * @param name name of the RecordStore to open
	 * @return the RecordStore object
	 */
	public static synchronized RecordStore openStore(String name)
	{
		// Any RecordStoreException is turned into null, so every caller must check for null.
		try
		{
			return RecordStore.openRecordStore(name, true);
		}

		catch (RecordStoreException e)
		{
		}

		return null;
	}

	/**
	 * Deletes the RecordStore with the given name.
	 * @param name the name of the RecordStore
	 */
	public static synchronized void deleteStore(String name)
	{
		// Both exceptions are ignored, so deleting a store that does not exist does nothing.
		try {
			RecordStore.deleteRecordStore(name);
		}

		catch (RecordStoreNotFoundException e) {
		}

		catch (RecordStoreException e) {
		}
	}

	/**
	 * Checks if the RecordStore with the given name exists.
	 * @param name the name of the RecordStore
	 * @return true if the requested RecordStore exists; false otherwise
	 */
	public static synchronized boolean storeExists(String name)
	{
		RecordStore store = null;

		try {
			// The store is opened with create set to false, so a missing store throws and this
			// returns false instead of creating an empty store.
			store = RecordStore.openRecordStore(name, false);

			if (store == null)
				return false;

			store.closeRecordStore();
		}

		catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Construct the MIDlet.
	 * Perform first-run initialization that must occur before the OS calls
	 * the startApp() method.
	 */
	public GameApp()
	{
		// load the saved locale
		RecordStore store = null;

		try {
			store = openStore("locale");

			if (store != null)
			{
				ByteArrayInputStream bis = null;
				DataInputStream din = null;

				try
				{
					bis = new ByteArrayInputStream(store.getRecord(1));
					din = new DataInputStream(bis);
					Localizer.loadLanguage(din);
				}

				catch (Exception e)
				{
					// If record 1 is missing or unreadable, the store is closed here and again
					// after the finally block. The second close throws and is swallowed by the
					// outer catch, so the code goes on with the default language.
					store.closeRecordStore();
				}

				finally {
					// Either stream may still be null if getRecord failed. The resulting
					// NullPointerException is swallowed by the catch.
					try {
						bis.close();
						din.close();
					}

					catch (Exception e) {
					}
				}

				store.closeRecordStore();
			}
		}

		catch (Exception e) {
		}

		// now load the strings
		Localizer.loadStrings("/ml.bin");

		// create the menu screen
		mainScreen = new Settings();
		mainScreen.setFillColor(0x00ffffff);
		BaseCanvas.setScreen(mainScreen);

		// first screen is the publisher splash
		mainScreen.loadBackground("/pubsplash.png");
		// This records when the publisher splash was first shown.
		splashStartTime = System.currentTimeMillis();

		// initialize the fixed-point library
		FixedMath.init();

		// compute initial render scale
		BaseCanvas.computeScale(176, 220);

		// Loading continues in init(). In init, advanceLoading is called twice, for stage 1 and
		// stage 2, before finishLoading.
		startLoading();
	}

	/**
	 * Second-stage initialization: loads the hi-score table, sounds, options,
	 * menu resources and the game screens.
	 */
	public void init()
	{
		// stage 1 loading stuff

		// create the hi-score table
		try {
			hiscoreTable = new ScoreTable();
			hiscoreTable.resetDefaults();
		}

		catch (Exception e) {
			e.printStackTrace();
			reportError(2);
		}

		// sound
		try {
			SoundManager.setTracks(0, musicFiles);
			SoundManager.setTracks(1, soundFiles);
			advanceLoading();
		}

		catch (Exception e) {
			e.printStackTrace();
			reportError(2);
		}

		// stage 1 done!
		RecordStore store = null;

		try {
			store = openStore("options");

			if (store != null)
			{
				ByteArrayInputStream bis = null;
				DataInputStream din = null;

				try
				{
					bis = new ByteArrayInputStream(store.getRecord(1));
					din = new DataInputStream(bis);
					// The saved options are read into the menu before init runs, so
					// resources are loaded with the restored settings.
					mainScreen.readRecordStore(din);
				}

				catch (Exception e)
				{
					store.closeRecordStore();
				}

				finally {
					try {
						bis.close();
						din.close();
					}

					catch (Exception e) {
					}
				}

				store.closeRecordStore();
			}
		}

		catch (Exception e) {
		}

		// now load the menu resources
		try {
			mainScreen.init();
		}

		catch (Exception e) {
			e.printStackTrace();
			reportError(1);
		}

		advanceLoading();

		// stage 2 done!
		finishLoading();
		// State 1 is assigned directly rather than through setState, because no earlier state
		// needs unloading from the splash.
		gameState = 1;

		mainScreen.loadBackground("/menu_bg.png");
		mainScreen.onUpdate(mainScreen.langMenu);
		mainScreen.showPendingScreen();

		// stage 3 loading stuff

		// rule-based gameplay
		try {
			// The game screens are built after the menu is shown, so the menu is on screen while
			// they load. If either constructor fails, that screen field stays null.
			matchScreen = new PoolGame();
		}

		catch (Exception e) {
			e.printStackTrace();
			reportError(3);
		}

		// career mode
		try {
			careerScreen = new VenueScreen();
		}

		catch (Exception e) {
			e.printStackTrace();
			reportError(3);
		}

		// The score table is loaded last, after hiscoreTable has been created. If that creation
		// failed, load throws and the exception is swallowed.
		loadHiscores();
	}

	/**
	 * Goes back to the main menu screen
	 */
	public static void showMainMenu()
	{
		setState(1);
		mainScreen.onStackEmpty();
	}

	/**
	 * Goes to the given screen, clearing the stack
	 * @param screen the screen to go to
	 */
	public static void setState(Screen screen)
	{
		setState(1);
		mainScreen.resetToScreen(screen);
	}

	/**
	 * Makes sure the menu resources are loaded before the menu is shown.
	 */
	public static void prepareMenu()
	{
		mainScreen.loadMenu();
	}

	/**
	 * Sets the game's current state.
	 * @param state one of the game state identifiers.
	 */
	public static void setState(int state)
	{
		// unload state
		beginStateChange();

		switch (gameState)
		{
			case 1:
				mainScreen.unloadMenu();
				break;

			case 2:
				// Leaving a match saves its state, so it can be picked up later.
				matchScreen.saveState();
				break;

			case 3:
				careerScreen.unloadTileset();
				break;
		}

		// load state
		endStateChange();
		gameState = state;

		switch (gameState)
		{
			case 0:
				BaseCanvas.setScreen(mainScreen);
				break;

			case 1:
				BaseCanvas.setScreen(mainScreen);
				SoundManager.setEnabled(Settings.soundEnabled);
				mainScreen.loadMenu();
				break;

			case 2:
				// The match setup below resets the level data and the match state, then builds the
				// menu and option text, before the screen is made current.
				matchScreen.openMenu();
				BaseCanvas.redraw = true;
				PoolGame.menu.mode = 1;
				matchScreen.num = 0;
				Levels.reset();
				matchScreen.resetState();
				PoolGame.setupMenuText();
				matchScreen.setupOptionText();
				BaseCanvas.setScreen(matchScreen);
				matchScreen.toggleMusicOption();
				break;

			case 3:
				careerScreen.loadTileset();
				careerScreen.loadButtonLabels();
				BaseCanvas.setScreen(careerScreen);
				careerScreen.enter();
				break;
		}
	}

	/**
	 * Per-tick driver.
	 */
	public void tick()
	{
		switch (gameState)
		{
			case 0:
				mainScreen.updateIdle();
				break;

			case 1:
				mainScreen.updateEffects();
				break;

			case 2:
				matchScreen.update();
				break;

			case 3:
				careerScreen.updateVenue();
				break;
		}

		BaseCanvas.refreshCanvas();
	}

	/**
	 * Starts and resumes the application.
	 * @throws MIDletStateChangeException if the MIDlet has to throw an exception when starting or resuming.
	 */
	public void startApp() throws MIDletStateChangeException
	{
		// initialized is false on the first start, when init loads the scores itself. Later starts
		// reload them, since the store may have changed while the app was paused.
		if (initialized)
			loadHiscores();

		if (paused)
			resumeGame();
	}

	/**
	 * Pauses the application.
	 */
	public void pauseApp()
	{
		pauseGame();
	}

	/**
	 * Pauses the game.
	 */
	public void pauseGame()
	{
		if (!paused)
		{
			try {
				// The current track is remembered before all sound is stopped. The check on paused
				// makes sure a second pause does not overwrite it.
				savedSoundState = SoundManager.soundId;
				SoundManager.stopPlayback();
			}

			catch (Exception e) {
				e.printStackTrace();
			}
		}

		paused = true;
		BaseCanvas.paused = true;
	}

	/**
	 * Resumes the game.
	 */
	public void resumeGame()
	{
		if (paused)
		{
			paused = false;
			BaseCanvas.redraw = true;
			// The exit dialog opens on every resume, and both sound banks are reloaded because
			// pauseGame stopped all sound.
			BaseCanvas.openExitDialog();
			SoundManager.setTracks(0, musicFiles);
			SoundManager.setTracks(1, soundFiles);
		}

		BaseCanvas.paused = false;
	}

	/**
	 * Causes the MIDlet to clean up and be destroyed.
	 * This method may be called when the system no longer requires the MIDlet to conserve resources
	 * or when the user wishes to quit the MIDlet.
	 * @param unconditional if the MIDlet must cleanup and release all resources
	 */
	public void destroyApp(boolean unconditional)
	{
		try {
			// Data is only saved if init finished. Before that, mainScreen state and hiscoreTable
			// may not be ready.
			if (initialized)
			{
				SoundManager.stopPlayback();
				GameApp.saveAll();
			}

			super.destroyApp(unconditional);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads game state information from the given DataInput object.
	 * @param din DataInputStream object to load data from.
	 */
	public static void loadState(DataInputStream din)
	{
		try {
			// The first int picks the body format. 1 means GameState, 2 means CampaignScreen, and
			// any other value means the match screen. This must mirror saveState.
			Settings.mode = din.readInt();

			if (Settings.mode == 1)
				GameState.loadState(din);

			else
				if (Settings.mode == 2)
					CampaignScreen.load(din);

				else
					matchScreen.readState(din);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves game state information to the given DataOutput object.
	 * @param dout DataOutputStream object to save data to.
	 */
	public static void saveState(DataOutputStream dout)
	{
		try {
			dout.writeInt(Settings.mode);

			if (Settings.mode == 1)
				GameState.saveState(dout);

			else
				if (Settings.mode == 2)
					CampaignScreen.save(dout);

				else
					matchScreen.writeState(dout);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks if a game state has been saved for a given mode with the name.
	 * @param mode index into the mode names (0 = pro, 1 = career, 2 = quick, ...)
	 * @return true if a game state exists for the mode; false otherwise
	 */
	public static boolean hasSavedGame(int mode)
	{
		try {
			// The store is opened with create set to false, so checking for a save never creates
			// one. An out-of-range mode throws and returns false.
			final RecordStore store = RecordStore.openRecordStore(modeNames[mode], false);

			if (store == null)
				return false;

			store.closeRecordStore();
		}

		catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Deletes a saved game for the given mode.
	 * @param mode index into the mode names, or -1 for none
	 */
	public static void deleteSavedGame(int mode)
	{
		// A mode of -1 means no mode is selected, and nothing is done. Any other value must be 0
		// to 4.
		if (mode == -1)
			return;

		deleteStore(modeNames[mode]);
	}

	/**
	 * Loads the given game mode from the RecordStore.
	 * @param mode index into the mode names, or -1 for none
	 */
	public static void loadSavedGame(int mode)
	{
		if (mode == -1)
			return;

		RecordStore store = null;
		ByteArrayInputStream bis = null;
		DataInputStream din = null;

		try {
			store = openStore(modeNames[mode]);

			if (store != null)
			{
				try
				{
					bis = new ByteArrayInputStream(store.getRecord(1));
					din = new DataInputStream(bis);
					loadState(din);
				}

				catch (Exception e)
				{
					store.closeRecordStore();
				}

				finally {
					try {
						bis.close();
						din.close();
					}

					catch (Exception e) {
					}
				}

				store.closeRecordStore();
			}
		}

		catch (Exception e) {
		}
	}

	/**
	 * Saves the game for the given mode to the RecordStore.
	 * @param mode index into the mode names, or -1 for none
	 */
	public static void saveGame(int mode)
	{
		if (mode == -1)
			return;

		// The store is deleted before it is written, so its single record is always record 1,
		// which loadSavedGame reads. If openStore or saveState fails after this point, the old
		// save is gone.
		deleteStore(modeNames[mode]);

		RecordStore store = null;

		try {
			store = openStore(modeNames[mode]);

			if (store != null)
			{
				ByteArrayOutputStream bos = null;
				DataOutputStream dout = null;

				try
				{
					bos = new ByteArrayOutputStream();
					dout = new DataOutputStream(bos);
					// saveState writes the mode first, then a body chosen by that mode. loadState
					// must read back in the same order.
					saveState(dout);
					store.addRecord(bos.toByteArray(), 0, bos.size());
				}

				finally {
					try {
						store.closeRecordStore();
						bos.close();
						dout.close();
					}

					catch (Exception e) {
					}
				}
			}
		}

		catch (Exception e) {
		}
	}

	/**
	 * Loads the high score table from the RecordStore, and resets the replay
	 * stores if either of them is missing.
	 */
	public static void loadHiscores()
	{
		RecordStore store = null;
		ByteArrayInputStream bis = null;
		DataInputStream din = null;

		try {
			store = openStore("hiscore");

			if (store != null)
			{
				try
				{
					bis = new ByteArrayInputStream(store.getRecord(1));
					din = new DataInputStream(bis);
					hiscoreTable.load(din);
				}

				catch (Exception e)
				{
					store.closeRecordStore();
				}

				finally {
					try {
						bis.close();
						din.close();
					}

					catch (Exception e) {
					}
				}

				store.closeRecordStore();
			}
		}

		catch (Exception e) {
		}

		// If either replay store is missing, both are rebuilt together, which also wipes the
		// replays in the store that still exists.
		if (!storeExists("replay") || !storeExists("replay_names"))
			resetReplays();
	}

	/**
	 * Deletes the replay RecordStores and refills them with empty entries.
	 */
	public static void resetReplays()
	{
		RecordStore replayStore = null;
		RecordStore nameStore = null;

		try {
			deleteStore("replay");
			deleteStore("replay_names");
		}

		catch (Exception e) {
		}

		try {
			replayStore = openStore("replay");
			nameStore = openStore("replay_names");

			// Each slot gets a placeholder record, so saveReplay can always use setRecord on a
			// fixed record id instead of addRecord.
			byte[] emptyRecord = "EMPTY".getBytes();

			// This fills five name slots, one for each of the first five replay slots.
			for (int i = 0; i < 5; i++)
				nameStore.addRecord(emptyRecord, 0, emptyRecord.length);

			// This fills twelve replay slots, numbered 1 to 12. A failure part way through leaves
			// the stores partly filled.
			for (int i = 0; i < 12; i++)
				replayStore.addRecord(emptyRecord, 0, emptyRecord.length);

			replayStore.closeRecordStore();
			nameStore.closeRecordStore();
		}

		catch (Exception e) {
		}
	}

	/**
	 * Saves the current replay for the requested hi-score slot.
	 * @param name the name stored with the replay (only for the first five slots)
	 * @param slot the slot index
	 * @return 0 on success, 1 if the store is full, 2 on other errors, 3 if there is no replay
	 */
	public static int saveReplay(String name, int slot)
	{
		if (PoolGame.latestReplay == null)
			return 3;

		RecordStore replayStore = openStore("replay");
		RecordStore nameStore = openStore("replay_names");

		if (replayStore == null || nameStore == null)
			return 2;

		try {
			byte[] data = PoolGame.serializeFrames();
			// A slot maps to record slot + 1. resetReplays creates records 1 to 12, so slot must be 0
			// to 11. A larger slot makes setRecord throw, and the method returns 2.
			replayStore.setRecord(slot + 1, data, 0, data.length);

			// Only slots 0 to 4 have a name record, since resetReplays creates five name records.
			if (slot < 5) {
				byte[] nameBytes = name.getBytes();
				nameStore.setRecord(slot + 1, nameBytes, 0, nameBytes.length);
			}

			return 0;
		}

		catch (RecordStoreFullException e) {
			return 1;
		}

		catch (Exception e) {
		}

		finally {
			try {
				replayStore.closeRecordStore();
				nameStore.closeRecordStore();
			}

			catch (Exception e) {
			}
		}

		return 2;
	}

	/**
	 * Loads one of the recordings from the RecordStore.
	 * @param slot the slot index
	 * @return true if the recording was loaded; false otherwise
	 */
	public static boolean loadReplay(int slot)
	{
		RecordStore replayStore = openStore("replay");

		try {
			ByteArrayInputStream bis = null;
			DataInputStream din = null;

			try
			{
				// A replay slot is stored as record slot + 1 because RecordStore record ids start at
				// 1. If the slot's record is missing or unreadable, the store is closed here and
				// closed again below. That second close throws, the outer catch returns false, and
				// any frames already read by loadFrames stay loaded.
				bis = new ByteArrayInputStream(replayStore.getRecord(slot + 1));
				din = new DataInputStream(bis);
				PoolGame.loadFrames(din);
			}

			catch (Exception e)
			{
				replayStore.closeRecordStore();
			}

			finally {
				try {
					bis.close();
					din.close();
				}

				catch (Exception e) {
				}
			}

			replayStore.closeRecordStore();

			return true;
		}

		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Loads a replay recording from the application's jar file.
	 * @param path the resource path
	 * @return true if the recording was loaded; false otherwise
	 */
	public static boolean loadResourceFile(String path)
	{
		InputStream in = instance.getClass().getResourceAsStream(path);

		if (in == null)
			return false;

		// Replays read from the jar use the same frame format as replays saved to the "replay"
		// store, so PoolGame.loadFrames handles both.
		DataInputStream din = new DataInputStream(in);

		try
		{
			PoolGame.loadFrames(din);
		}

		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		finally {
			try {
				din.close();
			}

			catch (Exception e) {
			}
		}

		return true;
	}

	/**
	 * Returns a String array containing all of the replay names.
	 * @return String[]
	 */
	public static String[] loadReplayNames()
	{
		RecordStore nameStore = openStore("replay_names");

		if (nameStore != null)
		{
			try {
				// A store with no records returns null rather than an empty array.
				if (nameStore.getNumRecords() <= 0)
				{
					nameStore.closeRecordStore();
					return null;
				}

				final String[] names = new String[nameStore.getNumRecords()];

				// Record ids 1 to n map to array indexes 0 to n - 1. This assumes no record was
				// deleted, which holds because replay names are only replaced with setRecord.
				for (int i = 1; i <= nameStore.getNumRecords(); i++)
				{
					names[i - 1] = new String(nameStore.getRecord(i));
				}

				nameStore.closeRecordStore();
				return names;
			}

			catch (Exception e)
			{
				try {
					nameStore.closeRecordStore();
				}

				catch (Exception x) {
				}

				return null;
			}
		}

		return null;
	}

	/**
	 * Saves the locale, the current game's state, the hi-scores and the options.
	 */
	public static void saveProgress()
	{
		// save the current locale
		deleteStore("locale");

		RecordStore store = null;

		try {
			store = openStore("locale");

			if (store != null)
			{
				ByteArrayOutputStream bos = null;
				DataOutputStream dout = null;

				try
				{
					bos = new ByteArrayOutputStream();
					dout = new DataOutputStream(bos);
					Localizer.saveLanguage(dout);
					store.addRecord(bos.toByteArray(), 0, bos.size());
				}

				finally {
					try {
						store.closeRecordStore();
						bos.close();
						dout.close();
					}

					catch (Exception e) {
					}
				}
			}
		}

		catch (Exception e) {
		}

		// save the progress for the current game, if there is one
		if (Settings.menuChoice != -1)
		{
			// A save is written while a match is playing or while GameState has no progress.
			// Otherwise the existing store for this mode is left untouched.
			if (PoolGame.isPlaying() || !GameState.hasProgress)
			{
				// Settings.menuChoice indexes modeNames, so it must be 0 to 4 here.
				deleteStore(modeNames[Settings.menuChoice]);

				try
				{
					store = openStore(modeNames[Settings.menuChoice]);

					if (store != null)
					{
						ByteArrayOutputStream bos = null;
						DataOutputStream dout = null;

						try
						{
							bos = new ByteArrayOutputStream();
							dout = new DataOutputStream(bos);
							saveState(dout);
							store.addRecord(bos.toByteArray(), 0, bos.size());
						}

						finally {
							try {
								store.closeRecordStore();
								bos.close();
								dout.close();
							}

							catch (Exception e) {
							}
						}
					}
				}

				catch (Exception e) {
				}
			}
		}

		// save the hi-scores if they changed
		if (ScoreTable.dirty)
		{
			deleteStore("hiscore");

			try {
				store = openStore("hiscore");

				if (store != null)
				{
					ByteArrayOutputStream bos = null;
					DataOutputStream dout = null;

					try
					{
						bos = new ByteArrayOutputStream();
						dout = new DataOutputStream(bos);
						hiscoreTable.save(dout);
						store.addRecord(bos.toByteArray(), 0, bos.size());
					}

					finally {
						try {
							store.closeRecordStore();
							bos.close();
							dout.close();
						}

						catch (Exception e) {
						}
					}
				}
			}

			catch (Exception e) {
			}
		}

		// save the current state of the menu
		deleteStore("options");

		try {
			store = openStore("options");

			if (store != null)
			{
				ByteArrayOutputStream bos = null;
				DataOutputStream dout = null;

				try
				{
					bos = new ByteArrayOutputStream();
					dout = new DataOutputStream(bos);
					mainScreen.writeRecordStore(dout);
					store.addRecord(bos.toByteArray(), 0, bos.size());
				}

				finally {
					try {
						store.closeRecordStore();
						bos.close();
						dout.close();
					}

					catch (Exception e) {
					}
				}
			}
		}

		catch (Exception e) {
		}
	}

	/**
	 * Saves all game locale, options, and hi-scores for permanent storage.
	 */
	public static void saveAll()
	{
		// save locale
		deleteStore("locale");

		RecordStore store = null;

		try {
			store = openStore("locale");

			if (store != null)
			{
				ByteArrayOutputStream bos = null;
				DataOutputStream dout = null;

				try
				{
					bos = new ByteArrayOutputStream();
					dout = new DataOutputStream(bos);
					Localizer.saveLanguage(dout);
					store.addRecord(bos.toByteArray(), 0, bos.size());
				}

				finally {
					try {
						store.closeRecordStore();
						bos.close();
						dout.close();
					}

					catch (Exception e) {
					}
				}
			}
		}

		catch (Exception e) {
		}

		// save the current state of the menu
		deleteStore("options");

		try {
			store = openStore("options");

			if (store != null)
			{
				ByteArrayOutputStream bos = null;
				DataOutputStream dout = null;

				try
				{
					bos = new ByteArrayOutputStream();
					dout = new DataOutputStream(bos);
					mainScreen.writeRecordStore(dout);
					store.addRecord(bos.toByteArray(), 0, bos.size());
				}

				finally {
					try {
						store.closeRecordStore();
						bos.close();
						dout.close();
					}

					catch (Exception e) {
					}
				}
			}
		}

		catch (Exception e) {
		}

		// save the hi-scores if they changed
		if (ScoreTable.dirty)
		{
			deleteStore("hiscore");

			try {
				store = openStore("hiscore");

				if (store != null)
				{
					ByteArrayOutputStream bos = null;
					DataOutputStream dout = null;

					try
					{
						bos = new ByteArrayOutputStream();
						dout = new DataOutputStream(bos);
						hiscoreTable.save(dout);
						store.addRecord(bos.toByteArray(), 0, bos.size());
					}

					finally {
						try {
							store.closeRecordStore();
							bos.close();
							dout.close();
						}

						catch (Exception e) {
						}
					}
				}
			}

			catch (Exception e) {
			}
		}
	}
}
