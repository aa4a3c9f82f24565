/*
 * Runs the game as a MIDlet: the constructor reads application properties into feature flags and
 * builds the canvas, and startApp starts a thread whose run loop drives everything. The game's
 * parts are numbered actions. changeState queues one under a lock, processActions calls its setup
 * on the game thread, and only then does the loop call that action's per-frame update, followed by
 * music and a repaint. Timing keeps a fixed frame slot and counts the slots that were skipped.
 * Settings persist in record stores through one shared byte buffer with big-endian helpers, and
 * screen texts are read on demand from a segmented string table into the global texts array.
 */
package unnamed;

import billiards.DartsGame;
import billiards.FlowController;
import billiards.SpriteCache;
import billiards.GameMenuScreen;
import billiards.GameCanvas;
import billiards.MusicPlayer;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Main extends MIDlet implements Runnable {
    public static int frameCounter;
    public static int frameSkip;
    static long frameNow;
    static long frameStart;
    public static int fps = 20;
    public static int frameMillis;
    public static long lagMillis;
    public static Display display;
    public static boolean pauseOnLag = false;
    public static boolean paused;
    public static boolean pauseRequested;
    public static boolean resumeRequested;
    public static boolean suspended;
    public static boolean started;
    public static boolean running;
    static boolean exitRequested = false;
    public static boolean optionEnabled = false;
    public static boolean lowRes = false;
    public static int loadedLanguage = 0;
    static String[] resourcePaths = new String[]{"/lng"};
    /**
     * Entry counts of the three string segments; segmentOffsets holds their running sums. So texts
     * has 107 + 183 + 169 = 459 slots, and segment 2 entry 0 is texts[290].
     */
    static final int[] segmentSizes = new int[]{107, 183, 169};
    static final int totalStrings = segmentSizes[0] + segmentSizes[1] + segmentSizes[2];
    static final int[] segmentOffsets = new int[]{0, 107, 290};
    /**
     * -1 matches none of the screens 0 to 4, so the first loadScreenTexts call for any of them
     * loads.
     */
    static byte screenId = -1;
    static String coinLabel = "G";
    public static String[] texts = new String[totalStrings];
    public static Main instance;
    /**
     * Holds the actions queued by changeState until processActions runs. It has four slots, so at
     * most four changeState calls may come between two runs.
     */
    static int[] actionQueue = new int[4];
    public static int currentAction;
    public static int previousAction;
    static byte queueSize = 0;
    /**
     * False from changeState until processActions has run the setup, which keeps the run loop from
     * updating an action before its setup has run.
     */
    public static boolean actionReady;
    static Object lock = new Object();
    public static boolean appPaused;
    static final int recordSize;
    static byte[] saveBuffer;
    private static RecordStore recordStore;
    public static boolean gameLinkEnabled;
    static String switchSound;
    public static boolean soundEnabled;
    public static boolean hasMoreGames;
    public static boolean wallpapersEnabled;
    public static boolean onlineEnabled;
    public static String moreGamesUrl;
    public static String downloadsUrl;
    static String scoresUrl;

    static {
        // With fps 20 a frame slot is 1000 / 20 = 50 ms.
        frameMillis = 1000 / fps;
        // Sum of the GAM layout written by saveSettings type 0: panel flags, two ints, three
        // shorts, three bytes, one byte and one short per level, 10 unlock bytes, the name length
        // byte and its 8-byte field, 13 state flags and a long.
        recordSize = GameMenuScreen.panelCount + 4 + 4 + 2 + 2 + 2 + 1 + 1 + 1 + GameMenuScreen.levelCount + GameMenuScreen.levelCount * 2 + 10 + 8 + 13 + 8 + 1;
        saveBuffer = new byte[recordSize];
        recordStore = null;
        gameLinkEnabled = true;
        soundEnabled = false;
        hasMoreGames = false;
        wallpapersEnabled = false;
        onlineEnabled = false;
    }

    public Main() {
        System.gc();
        instance = this;
        paused = false;
        pauseRequested = false;
        frameCounter = 0;
        started = false;
        init();
        System.gc();

        // The downloads and more-games links count only when they are longer than one character.
        downloadsUrl = instance.getAppProperty("URL-Downloads");
        if (downloadsUrl != null && downloadsUrl.length() > 1) {
            wallpapersEnabled = true;
        }

        moreGamesUrl = instance.getAppProperty("URL-MoreGames");
        if (moreGamesUrl != null && moreGamesUrl.length() > 1) {
            hasMoreGames = true;
        }

        // URL-Scores must equal "true" exactly; when it is absent, onlineEnabled keeps its false
        // default.
        scoresUrl = instance.getAppProperty("URL-Scores");
        if (scoresUrl != null) {
            if (scoresUrl.equals("true")) {
                onlineEnabled = true;
            } else {
                onlineEnabled = false;
            }
        }

        // GameLinkEnabled is compared without case, so "true" and "TRUE" both count. When it is
        // absent or holds any other value, game links are off, and that also turns off the three
        // link features below.
        String prop = instance.getAppProperty("GameLinkEnabled");
        if (prop != null && prop.toUpperCase().equals("TRUE")) {
            gameLinkEnabled = true;
        } else {
            gameLinkEnabled = false;
        }

        if (!gameLinkEnabled) {
            wallpapersEnabled = false;
            hasMoreGames = false;
            onlineEnabled = false;
        }

        // Sound is on only when Switch-DartSound is present and not "false"; any other value, such
        // as "yes", turns it on.
        soundEnabled = true;
        switchSound = instance.getAppProperty("Switch-DartSound");
        if (switchSound == null) {
            soundEnabled = false;
        }
        if (switchSound != null && switchSound.equals("false")) {
            soundEnabled = false;
        }

        System.out.println("here4");
        new GameCanvas();
    }

    public void startApp() {
        System.gc();
        running = true;
        // The first call shows the canvas, queues action 1 and starts the game thread, so the
        // action is already queued for the thread's first processActions. Later calls, after
        // pauseApp, only resume.
        if (!started) {
            started = true;
            display = Display.getDisplay(this);
            display.setCurrent(GameCanvas.canvas);
            System.gc();
            changeState(1, 0, false, false, 0);
            new Thread(this).start();
        } else {
            resumeApp();
        }
    }

    public void pauseApp() {
        setSuspended(true);
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exit() {
        try {
            // Type 2 settings are saved and music stopped before notifyDestroyed; an exception in
            // any step skips the steps after it.
            saveSettings(2);
            MusicPlayer.stopPlayback();
            this.destroyApp(true);
            this.notifyDestroyed();
            instance = null;
        } catch (Exception e) {
        }
    }

    /**
     * f must be between 1 and 1000. Zero divides by zero here, and above 1000 frameMillis becomes
     * 0, which run divides by. f = 25 gives 40 ms.
     */
    public static void setFrameRate(int f) {
        fps = f;
        frameMillis = 1000 / fps;
    }

    public static void processActions() {
        // Runs under lock so changeState cannot add to the queue while it is read and emptied.
        // Each queued action's setup runs in order, and currentAction ends as the last one: queue
        // {2, 3} calls GameMenuScreen.init, then DartsGame.setupRound, and leaves action 3.
        synchronized (lock) {
            if (queueSize > 0) {
                for (int i = 0; i < queueSize; ++i) {
                    currentAction = actionQueue[i];
                    switch (currentAction) {
                        case 1:
                            FlowController.startFlow();
                            break;
                        case 2:
                            GameMenuScreen.init();
                            break;
                        case 3:
                            DartsGame.setupRound();
                    }
                }

                queueSize = 0;
                actionReady = true;
            }

        }
    }

    public static void changeState(int action, int matchType, boolean vsComputer, boolean tournament, int opponentSlot) {
        // previousAction remembers only actions 1 and 2, taken from the action being left.
        if (currentAction == 1 || currentAction == 2) {
            previousAction = currentAction;
        }

        currentAction = action;

        synchronized (lock) {
            actionReady = false;
            actionQueue[queueSize] = currentAction;
            ++queueSize;
            DartsGame.matchType = matchType;
            DartsGame.cpuOpponent = vsComputer;
            DartsGame.tournamentMatch = tournament;
        }
    }

    public void run() {
        frameSkip = 1;
        frameStart = System.currentTimeMillis();
        // Tracks are preloaded on this thread before the first frame.
        MusicPlayer.preloadTracks();

        try {
            while (!exitRequested) {
                // setSuspended sets pauseRequested, so this branch pauses the loop. resumeApp
                // sets resumeRequested, which clears the pause below.
                if (pauseRequested) {
                    paused = true;
                    pauseRequested = false;
                }

                if (resumeRequested) {
                    paused = false;
                    resumeRequested = false;
                }

                // Queued actions are set up even while paused, so a change requested during a
                // pause is ready when the loop resumes.
                processActions();
                if (!paused) {
                    if (currentAction > 0 && actionReady) {
                        // An exception from one frame's update is swallowed, so the loop goes on
                        // with the next frame.
                        try {
                            switch (currentAction) {
                                case 1:
                                    FlowController.update();
                                    break;
                                case 2:
                                    GameMenuScreen.update();
                                    break;
                                case 3:
                                    DartsGame.updateLogic();
                            }
                        } catch (Exception e) {
                        }
                    }

                    MusicPlayer.updatePlayback();

                    ++frameCounter;
                    GameCanvas.canvas.repaint();
                    GameCanvas.canvas.serviceRepaints();
                }

                // drawReady is set on every pass, paused or not.
                GameCanvas.drawReady = true;
                frameNow = System.currentTimeMillis();
                // When pauseOnLag is set, a pass that ran more than 1.5 s past frameStart suspends
                // the app; setSuspended suspends whatever its argument.
                if (frameNow - frameStart > 1500L && pauseOnLag) {
                    frameSkip = 1;
                    setSuspended(false);
                }

                // Counts whole frame slots elapsed since frameStart. With 50 ms slots, 120 ms
                // elapsed gives frameSkip 2; anything under 50 ms gives 0, which becomes 1 after
                // waiting out the rest of the slot.
                frameSkip = (int) ((frameNow - frameStart) / (long) frameMillis);
                if (frameSkip <= 0) {
                    frameSkip = 1;

                    // busy-wait until the current frame's time slot has passed
                    while ((lagMillis = System.currentTimeMillis() - frameStart) < (long) frameMillis) {
                        Thread.yield();
                    }
                }

                // The short sleep gives other threads time to run on every pass.
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                }

                // frameStart moves by whole slots rather than to the current time, so time lost in
                // one pass shows up as a larger frameSkip on the next. In the 120 ms example it
                // moves 100 ms and carries 20 ms forward.
                frameStart += frameSkip * frameMillis;
            }
        } catch (Exception e) {
        }

        instance = null;
    }

    /**
     * Restarting the schedule from now keeps time spent before this call from counting as skipped
     * frames.
     */
    public static void resetTimer() {
        frameStart = System.currentTimeMillis();
    }

    public static void paint(Graphics g) {
    }

    public static void update() {
    }

    public static void setSuspended(boolean b) {
        // All three flags are set at once; the run loop turns pauseRequested into paused on its
        // next pass.
        appPaused = true;
        pauseRequested = true;
        suspended = true;
        // A match in DartsGame state 3 is sent to screen 2 before the music stops.
        if (currentAction > 0 && actionReady && currentAction == 3 && DartsGame.state == 3) {
            DartsGame.requestScreen(2);
        }

        while (MusicPlayer.busy) {
        }

        boolean looping = MusicPlayer.loop;
        MusicPlayer.stopPlayback();
        // A looping track is asked for again; it starts once resumeApp lets the loop run again.
        if (looping) {
            MusicPlayer.requestTrack(MusicPlayer.currentTrack, true, 500);
        }
    }

    public static void resumeApp() {
        appPaused = false;
        resumeRequested = true;
        suspended = false;
        // Only actions 1 and 3 reset FlowController.animTicks on resume, and only once the
        // action's setup has run.
        if (currentAction > 0 && actionReady) {
            if (currentAction == 1) {
                FlowController.animTicks = 0;
            } else if (currentAction == 3) {
                FlowController.animTicks = 0;
            }
        }
    }

    // big-endian readers and writers for the save buffer
    static long readLong(byte[] b, int i) {
        // Each byte is masked to 0..255 before shifting, so a negative byte adds no sign bits. The
        // bytes 00 00 00 00 00 00 01 00 read as 256.
        return (long) ((char) b[i + 0] & 255) << 56 | (long) ((char) b[i + 1] & 255) << 48 | (long) ((char) b[i + 2] & 255) << 40 | (long) ((char) b[i + 3] & 255) << 32 | (long) ((char) b[i + 4] & 255) << 24 | (long) ((char) b[i + 5] & 255) << 16 | (long) ((char) b[i + 6] & 255) << 8 | (long) ((char) b[i + 7] & 255);
    }

    static int readInt(byte[] b, int i) {
        return ((char) b[i + 0] & 255) << 24 | ((char) b[i + 1] & 255) << 16 | ((char) b[i + 2] & 255) << 8 | (char) b[i + 3] & 255;
    }

    static short readShort(byte[] b, int i) {
        // Bytes 0x01 0x02 give 258; the cast to short makes 0xFF 0xFF read as -1.
        return (short) ((b[i + 0] & 255) << 8 | (b[i + 1] & 255) << 0);
    }

    /**
     * Each writer returns the number of bytes it wrote, so the caller can add that to its index.
     */
    static int writeLong(long value, byte[] b, int i) {
        b[i++] = (byte) ((int) (value >> 56 & 255L));
        b[i++] = (byte) ((int) (value >> 48 & 255L));
        b[i++] = (byte) ((int) (value >> 40 & 255L));
        b[i++] = (byte) ((int) (value >> 32 & 255L));
        b[i++] = (byte) ((int) (value >> 24 & 255L));
        b[i++] = (byte) ((int) (value >> 16 & 255L));
        b[i++] = (byte) ((int) (value >> 8 & 255L));
        b[i] = (byte) ((int) (value & 255L));
        return 8;
    }

    static int writeInt(int value, byte[] b, int i) {
        b[i++] = (byte) (value >> 24 & 255);
        b[i++] = (byte) (value >> 16 & 255);
        b[i++] = (byte) (value >> 8 & 255);
        b[i] = (byte) (value & 255);
        return 4;
    }

    static int writeShort(short value, byte[] b, int i) {
        b[i++] = (byte) (value >> 8 & 255);
        b[i] = (byte) (value & 255);
        return 2;
    }

    static void init() {
    }

    /**
     * Opening with create set means a missing store is made and then deleted, so deleting a store
     * that does not exist still returns true. A RecordStoreException also counts as success; only
     * other exceptions give false, which stops writeStore.
     */
    static boolean deleteStore(String name) {
        recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore != null) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                recordStore = null;
            }

            return true;
        } catch (RecordStoreException e) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static byte[] readStore(String name) {
        byte[] data = null;
        recordStore = null;

        try {
            // Opening without create throws when the store is missing, and that lands in the catch
            // below.
            recordStore = RecordStore.openRecordStore(name, false);
            int records = recordStore.getNumRecords();
            // An empty store is removed and gives null, the same as a missing one.
            if (records == 0) {
                recordStore.closeRecordStore();
                deleteStore(name);
                return null;
            }

            // Record ids start at 1; with several records, data ends as the last one.
            for (int i = 0; i < records; ++i) {
                data = recordStore.getRecord(i + 1);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Any failure deletes the store. data is then whatever was read before the failure, or
            // null if nothing was.
            deleteStore(name);
        }

        return data;
    }

    static void writeStore(String name, int len) {
        // The old store is removed first, so the new one holds at most one record: the first len
        // bytes of saveBuffer. If len exceeds the free space, the store is left empty.
        if (deleteStore(name)) {
            recordStore = null;

            try {
                recordStore = RecordStore.openRecordStore(name, true);
                if (len <= recordStore.getSizeAvailable()) {
                    recordStore.addRecord(saveBuffer, 0, len);
                }
                recordStore.closeRecordStore();
            } catch (Exception e) {
                deleteStore(name);
            }

        }
    }

    /**
     * type selects the store: 0 reads GAM, 1 reads LOK and 2 reads SYS, and any other value does
     * nothing. A missing or empty store leaves every field as it was. Offsets must match
     * saveSettings byte for byte.
     */
    public static void loadSettings(int type) {
        int i = 0;
        byte[] data;
        if (type == 0) {
            data = readStore("GAM");
            if (data != null) {
                for (int j = 0; j < GameMenuScreen.panelShown.length; ++j) {
                    // A flag byte counts as true only when it is exactly 1.
                    GameMenuScreen.panelShown[j] = data[i++] == 1;
                }

                GameMenuScreen.dartsThrown = readInt(data, i);
                i += 4;
                GameMenuScreen.score = readInt(data, i);
                i += 4;
                GameMenuScreen.winCount = readShort(data, i);
                i += 2;
                GameMenuScreen.lossCount = readShort(data, i);
                i += 2;
                GameMenuScreen.drawCount = readShort(data, i);
                i += 2;
                GameMenuScreen.missCount = data[i++];
                GameMenuScreen.difficulty = data[i++];
                GameMenuScreen.selectedLevel = data[i++];

                int j;
                for (j = 0; j < GameMenuScreen.levelCount; ++j) {
                    GameMenuScreen.levelProgress[j] = data[i++];
                }

                for (j = 0; j < GameMenuScreen.levelCount; ++j) {
                    GameMenuScreen.levelScores[j] = readShort(data, i);
                    i += 2;
                }

                GameMenuScreen.unlockCount = 0;

                for (j = 0; j < 10; ++j) {
                    GameMenuScreen.levelUnlocked[j] = data[i++];
                    if (GameMenuScreen.levelUnlocked[j] == 1) {
                        ++GameMenuScreen.unlockCount;
                    }
                }

                // the name is stored as a length byte followed by a fixed 8-byte field
                byte nameLength = data[i++];
                // Only nameLength bytes form the name, but the index skips the whole field: a
                // 3-byte name reads data[i..i+2] and then moves i by 8.
                FlowController.playerName = new String(data, i, nameLength);
                i += 8;

                for (j = 0; j < 13; ++j) {
                    FlowController.stateFlags[j] = data[i++] == 1;
                }

                GameMenuScreen.savedTime = readLong(data, i);
                i += 8;
                // nameEntered is set only when a GAM record was found.
                FlowController.nameEntered = true;
            }
        } else if (type == 1) {
            data = readStore("LOK");
            if (data != null) {
                FlowController.unlockedModeCount = data[i++];
                FlowController.extraPortraitUnlocked = data[i++] == 1;
            }
        } else if (type == 2) {
            data = readStore("SYS");
            if (data != null) {
                GameCanvas.systemFlag = data[i++] == 1;
            }
        }

    }

    /**
     * Fills saveBuffer with the layouts loadSettings reads, then replaces the store with the first
     * pos or i bytes of the buffer.
     */
    public static void saveSettings(int type) {
        int i = 0;
        int j;
        if (type == 0) {
            for (j = 0; j < GameMenuScreen.panelShown.length; ++j) {
                saveBuffer[i++] = (byte) (GameMenuScreen.panelShown[j] ? 1 : 0);
            }

            i += writeInt(GameMenuScreen.dartsThrown, saveBuffer, i);
            i += writeInt(GameMenuScreen.score, saveBuffer, i);
            i += writeShort(GameMenuScreen.winCount, saveBuffer, i);
            i += writeShort(GameMenuScreen.lossCount, saveBuffer, i);
            i += writeShort(GameMenuScreen.drawCount, saveBuffer, i);
            saveBuffer[i++] = GameMenuScreen.missCount;
            saveBuffer[i++] = GameMenuScreen.difficulty;
            saveBuffer[i++] = GameMenuScreen.selectedLevel;

            int pos;
            for (pos = 0; pos < GameMenuScreen.levelCount; ++pos) {
                saveBuffer[i++] = GameMenuScreen.levelProgress[pos];
            }

            for (pos = 0; pos < GameMenuScreen.levelCount; ++pos) {
                i += writeShort(GameMenuScreen.levelScores[pos], saveBuffer, i);
            }

            for (pos = 0; pos < 10; ++pos) {
                saveBuffer[i++] = GameMenuScreen.levelUnlocked[pos];
            }

            saveBuffer[i++] = (byte) FlowController.playerName.length();

            for (j = 0; j < FlowController.playerName.length(); ++j) {
                // Each char keeps only its low byte, matching the 0..255 bytes that loadSettings
                // reads back.
                saveBuffer[i++] = (byte) FlowController.playerName.charAt(j);
            }

            // pad the name to its fixed 8-byte field
            pos = i + (8 - FlowController.playerName.length());

            // For a 3-character name, i sits 3 bytes into the field, so pos skips the other 5 and
            // the flags start right after the 8 bytes. The skipped bytes keep whatever saveBuffer
            // held.
            for (int k = 0; k < 13; ++k) {
                saveBuffer[pos++] = (byte) (FlowController.stateFlags[k] ? 1 : 0);
            }

            pos += writeLong(GameMenuScreen.totalTime, saveBuffer, pos);
            // pos is the record length; with a name of at most 8 characters it ends exactly at
            // recordSize.
            writeStore("GAM", pos);
            FlowController.nameEntered = true;
        } else if (type == 1) {
            // LOK holds two bytes and SYS one, both written from index 0 of the same shared
            // buffer.
            saveBuffer[i++] = FlowController.unlockedModeCount;
            saveBuffer[i++] = (byte) (FlowController.extraPortraitUnlocked ? 1 : 0);
            writeStore("LOK", i);
        } else if (type == 2) {
            saveBuffer[i++] = (byte) (GameCanvas.systemFlag ? 1 : 0);
            writeStore("SYS", i);
        }

    }

    public static boolean openUrl(String url) {
        try {
            // In MIDP, platformRequest returns true when the MIDlet must exit before the request
            // can be served; any exception gives false.
            return instance.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    public static void loadScreenTexts(byte screen) {
        // Nothing is reloaded when both the screen and the language match the last load.
        if (screen == screenId) {
            if (FlowController.languageIndex == loadedLanguage) {
                return;
            }
        }

        // SpriteCache.wrappedText is cleared whenever texts are reloaded.
        SpriteCache.wrappedText = null;
        switch (screen) {
            case 0:
                // Segment 0 loads only while texts[0] is empty, and clearStrings never touches it.
                if (texts[0] == null) {
                    loadStrings(9999, 0, new short[][]{{0, 107}});
                    if (instance.getAppProperty("MIDLET-Coin") != null) {
                        coinLabel = instance.getAppProperty("MIDLET-Coin");
                    }
                }
                break;
            case 1:
                clearStrings();
                // Ranges are half-open [start, end) and local to the segment. Segment 1 entry j
                // lands in texts[107 + j].
                loadStrings(FlowController.languageIndex, 1, new short[][]{{0, 63}, {90, 91}, {110, 114}, {166, 173}});
                // texts[149] is segment 1 entry 42, inside the {0, 63} range loaded just above, so
                // the version is appended to a loaded text.
                texts[149] = new StringBuffer().append(texts[149]).append(instance.getAppProperty("MIDlet-Version")).toString();
                break;
            case 2:
                clearStrings();
                // Segment 1 loads from entry 54 to its end; segment 2 entries 13 to 15 land in
                // texts[303..305].
                loadStrings(FlowController.languageIndex, 1, new short[][]{{54, (short) segmentSizes[1]}});
                loadStrings(FlowController.languageIndex, 2, new short[][]{{13, 16}});
                break;
            case 3:
                clearStrings();
                loadStrings(FlowController.languageIndex, 1, new short[][]{{54, 67}, {72, 76}, {109, 183}});
                // Opponent kind 0 loads the text blocks of three tournament opponents; any other
                // kind loads only the block for playerB.
                if (DartsGame.opponentKind == 0) {
                    // Subtracting 290 turns a global texts index back into a segment 2 entry. Each
                    // opponent owns 5 entries from local 117, so opponent 2 loads entries
                    // 127..131, stored in texts[417..421].
                    loadStrings(FlowController.languageIndex, 2, new short[][]{{0, 74}, {(short) (DartsGame.modeTitleTexts[DartsGame.gameMode][0] - 290), (short) (DartsGame.modeTitleTexts[DartsGame.gameMode][0] - 290 + 1)}, {(short) (117 + DartsGame.tournamentOpponents[DartsGame.tournamentIndex][0] * 5), (short) (117 + DartsGame.tournamentOpponents[DartsGame.tournamentIndex][0] * 5 + 5)}, {(short) (117 + DartsGame.tournamentOpponents[DartsGame.tournamentIndex][1] * 5), (short) (117 + DartsGame.tournamentOpponents[DartsGame.tournamentIndex][1] * 5 + 5)}, {(short) (117 + DartsGame.tournamentOpponents[DartsGame.tournamentIndex][2] * 5), (short) (117 + DartsGame.tournamentOpponents[DartsGame.tournamentIndex][2] * 5 + 5)}, {86, 169}});
                } else {
                    loadStrings(FlowController.languageIndex, 2, new short[][]{{0, 74}, {(short) (DartsGame.modeTitleTexts[DartsGame.gameMode][0] - 290), (short) (DartsGame.modeTitleTexts[DartsGame.gameMode][0] - 290 + 1)}, {(short) (117 + DartsGame.playerB * 5), (short) (117 + DartsGame.playerB * 5 + 5)}, {86, 169}});
                }
                break;
            case 4:
                // Case 4 loads both segments whole without clearing first.
                loadStrings(FlowController.languageIndex, 1, new short[][]{{0, 183}});
                loadStrings(FlowController.languageIndex, 2, new short[][]{{0, 169}});
        }

        // Recorded after loading, including for screen numbers the switch does not handle.
        screenId = screen;
    }

    static void clearStrings() {
        // Coming from screen 0, nothing is cleared. Otherwise every entry of segments 1 and 2 is
        // dropped except texts[170]; segment 0, below 107, is always kept.
        if (screenId == 0) {
            return;
        }

        for (int i = 107; i < texts.length; ++i) {
            if (i != 170) {
                texts[i] = null;
            }
        }

    }

    // reads one segment of the string table and keeps only the entries inside the given index ranges
    static void loadStrings(int langIdx, int segment, short[][] ranges) {
        // Segment 0 always reads slot 0, whatever langIdx is. Other segments have two slots per
        // language, so language 2, segment 1 is slot 5.
        int slot = segment == 0 ? 0 : langIdx * 2 + segment;

        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(resourcePaths[0]));
            // The resource starts with one 4-byte offset per slot. For slot 5 the offset is read
            // from bytes 20..23, which leaves the stream at byte 24, so the skip below is
            // tableOffset - 24.
            stream.skipBytes(slot * 4);
            int tableOffset = stream.readInt();
            stream.skipBytes(tableOffset - slot * 4 - 4);
            // The table begins with an entry count and the size of the char buffer, which is
            // reused for every entry.
            short count = stream.readShort();
            int[] lengths = new int[count];
            char[] chars = new char[stream.readShort()];

            int j;
            int k;
            for (j = 0; j < count; ++j) {
                // A length takes one byte, or two when the first has its top bit set: 0x85 0x02
                // gives 5 | 2 << 7 = 261.
                lengths[j] = stream.readByte();
                if ((lengths[j] & 128) != 0) {
                    lengths[j] = (lengths[j] & 127) | stream.readByte() << 7;
                }
            }

            for (j = 0; j < count; ++j) {
                for (k = 0; k < lengths[j]; ++k) {
                    int c = stream.readByte();
                    // Bytes are signed, so negatives are raised by 256 to give char codes 0..255.
                    if (c < 0) {
                        c = 256 + c;
                    }

                    chars[k] = (char) c;
                }

                // Every entry is read in full to keep the stream in step, but it is stored only
                // when its local index lies inside one of the ranges.
                for (k = 0; k < ranges.length; ++k) {
                    if (j >= ranges[k][0] && j < ranges[k][1]) {
                        texts[j + segmentOffsets[segment]] = new String(chars, 0, lengths[j]);
                    }
                }
            }
            // A missing resource or short read is swallowed; entries stored before it stay in
            // texts.
            stream.close();
        } catch (Exception ignored) {
        }

        // Records the language, not the segment, so loadScreenTexts can detect a language change.
        loadedLanguage = langIdx;
        System.gc();
    }

    /**
     * Maps a logical action 0..10 to keypad and game-action checks, and any other value gives
     * false. Because || stops at the first true check, consume reaches only the checks that are
     * actually made. Action 4 also accepts soft key 0, while 6 takes only fire or 5.
     */
    public static boolean keyPressed(int action, boolean consume) {
        boolean pressed;
        switch (action) {
            case 0:
                pressed = GameCanvas.checkKey(Canvas.KEY_NUM2, consume) || GameCanvas.checkButton(Canvas.UP, consume);
                break;
            case 1:
                pressed = GameCanvas.checkKey(Canvas.KEY_NUM8, consume) || GameCanvas.checkButton(Canvas.DOWN, consume);
                break;
            case 2:
                pressed = GameCanvas.checkKey(Canvas.KEY_NUM4, consume) || GameCanvas.checkButton(Canvas.LEFT, consume);
                break;
            case 3:
                pressed = GameCanvas.checkKey(Canvas.KEY_NUM6, consume) || GameCanvas.checkButton(Canvas.RIGHT, consume);
                break;
            case 4:
                pressed = GameCanvas.softKeyPressed(0) || GameCanvas.checkButton(Canvas.FIRE, consume) || GameCanvas.checkKey(Canvas.KEY_NUM5, consume);
                break;
            case 5:
                pressed = GameCanvas.softKeyPressed(1);
                break;
            case 6:
                pressed = GameCanvas.checkButton(Canvas.FIRE, consume) || GameCanvas.checkKey(Canvas.KEY_NUM5, consume);
                break;
            case 7:
                pressed = GameCanvas.checkKey(Canvas.KEY_NUM7, consume);
                break;
            case 8:
                pressed = GameCanvas.checkKey(Canvas.KEY_NUM9, consume);
                break;
            case 9:
                pressed = GameCanvas.checkKey(Canvas.KEY_NUM1, consume);
                break;
            case 10:
                pressed = GameCanvas.checkKey(Canvas.KEY_NUM3, consume);
                break;
            default:
                pressed = false;
                break;
        }

        return pressed;
    }
}
