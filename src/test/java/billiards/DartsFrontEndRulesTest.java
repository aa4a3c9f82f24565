/*
 * Checks front-end rules by calling the game's static code directly, without the emulator's loop.
 * The two save tests install a MicroEmulator proxy whose record store manager keeps every store in
 * memory, so the RecordStore calls made by Main's save and load code never touch files. The
 * round-trip test saves slots 0, 1 and 2, resets every field involved, and loads them back. The
 * other tests cover sprite load requests and name entry.
 */
package billiards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.Main;

/** Rules of the darts front end, called directly: the saved-game layout and the name entry check. */
public class DartsFrontEndRulesTest {

    @Test
    public void gamLokAndSysRecordsReadBackWhatWasSaved() {
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        // The proxy returns the in-memory manager for getRecordStoreManager and null for every
        // other method.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores : null));
        boolean[] panels = {true, false, true, false, true};
        byte[] progress = {100, 2, 0, -1, -1, -1};
        short[] scores = {1200, 900, 0, 0, 0, 0};
        byte[] unlocked = {1, 1, 1, 1, 1, 0, -1, -1, -1, -1};
        boolean[] flags = new boolean[13];
        flags[0] = flags[12] = true;
        GameMenuScreen.panelShown = panels.clone();
        GameMenuScreen.dartsThrown = 123456;
        GameMenuScreen.score = 23456;
        GameMenuScreen.winCount = 7;
        GameMenuScreen.lossCount = 3;
        GameMenuScreen.drawCount = 2;
        GameMenuScreen.missCount = 9;
        GameMenuScreen.difficulty = 2;
        GameMenuScreen.selectedLevel = 5;
        GameMenuScreen.levelProgress = progress.clone();
        GameMenuScreen.levelScores = scores.clone();
        GameMenuScreen.levelUnlocked = unlocked.clone();
        FlowController.playerName = "AB";                   // shorter than its 8-byte field
        FlowController.stateFlags = flags.clone();
        GameMenuScreen.totalTime = 3723000L;
        FlowController.unlockedModeCount = 6;
        FlowController.extraPortraitUnlocked = true;
        GameCanvas.systemFlag = true;
        // Slots 0 to 2 are written to separate stores; the second test opens slot 2's store as
        // "SYS".
        Main.saveSettings(0);
        Main.saveSettings(1);
        Main.saveSettings(2);

        // Every field is reset to a value unlike the saved one, so each assertion below can only
        // pass if the value came back from a record.
        GameMenuScreen.panelShown = new boolean[5];
        // unlockCount is never saved here but is expected to be 5 after loading. The load derives
        // it from levelUnlocked, which has five entries equal to 1 (indices 0 to 4).
        GameMenuScreen.dartsThrown = GameMenuScreen.score = GameMenuScreen.unlockCount = 0;
        GameMenuScreen.winCount = GameMenuScreen.lossCount = GameMenuScreen.drawCount = 0;
        GameMenuScreen.missCount = GameMenuScreen.difficulty = GameMenuScreen.selectedLevel = 0;
        GameMenuScreen.levelProgress = new byte[6];
        GameMenuScreen.levelScores = new short[6];
        GameMenuScreen.levelUnlocked = new byte[10];
        FlowController.playerName = null;
        // Loading a stored name is expected to set nameEntered to true again.
        FlowController.nameEntered = false;
        FlowController.stateFlags = new boolean[13];
        FlowController.unlockedModeCount = 0;
        FlowController.extraPortraitUnlocked = GameCanvas.systemFlag = false;
        Main.loadSettings(0);
        Main.loadSettings(1);
        Main.loadSettings(2);

        assertArrayEquals(panels, GameMenuScreen.panelShown);
        assertEquals(123456, GameMenuScreen.dartsThrown);
        assertEquals(23456, GameMenuScreen.score);
        assertEquals("7 3 2 9 2 5", GameMenuScreen.winCount + " " + GameMenuScreen.lossCount + " " + GameMenuScreen.drawCount
                + " " + GameMenuScreen.missCount + " " + GameMenuScreen.difficulty + " " + GameMenuScreen.selectedLevel);
        assertArrayEquals(progress, GameMenuScreen.levelProgress);
        assertArrayEquals(scores, GameMenuScreen.levelScores);
        assertArrayEquals(unlocked, GameMenuScreen.levelUnlocked);
        assertEquals(5, GameMenuScreen.unlockCount);
        assertEquals("AB", FlowController.playerName);
        assertTrue(FlowController.nameEntered);
        assertArrayEquals(flags, FlowController.stateFlags);
        // The saved totalTime (3723000 ms, which is 1 h 2 min 3 s) is read back into savedTime,
        // not into totalTime.
        assertEquals(3723000L, GameMenuScreen.savedTime);
        assertEquals(6, FlowController.unlockedModeCount);
        assertTrue(FlowController.extraPortraitUnlocked && GameCanvas.systemFlag);
    }

    @Test
    public void eachSaveReplacesTheStoresRecord() throws Exception {
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores : null));
        GameCanvas.systemFlag = true;
        // Saving slot 2 twice must overwrite the store's record rather than add a second one.
        Main.saveSettings(2);
        GameCanvas.systemFlag = false;
        Main.saveSettings(2);
        // Passing false means the store is opened only if it already exists, so this also checks
        // that the save created it.
        RecordStore sys = RecordStore.openRecordStore("SYS", false);
        assertEquals(1, sys.getNumRecords());
        sys.closeRecordStore();
    }

    @Test
    public void idsAddedToALoadRequestAreLoadedWithIt() {
        SpriteCache.init();
        // Ids 1 and 2 are requested first, then 2, 3 and 4. The repeated 2 is counted once, which
        // gives loadTotal 4.
        SpriteCache.beginLoad(new short[] {1, 2});
        SpriteCache.addRequest(new short[] {2, 3, 4});
        assertEquals(4, SpriteCache.loadTotal);
        SpriteCache.commitLoad();
        // After commitLoad, bits 1 to 4 are set for ids 1 to 4: 2 + 4 + 8 + 16 = 0x1e.
        assertEquals(0x1e, SpriteCache.loadedMask[0]);
    }

    @Test
    public void nameEntryRefusesABlankNameAndTrimsTheOthers() {
        // Setting both currentState and nextState to 19 puts the flow in name entry with no
        // transition pending.
        FlowController.currentState = FlowController.nextState = 19;
        Main.currentAction = 1;
        FlowController.nameChars = new int[8];
        // With eight blank slots, update offers no confirm key (leftSoftKey 0).
        FlowController.update();
        assertEquals(0, GameCanvas.leftSoftKey);             // no confirm key for a blank name
        // Marks FIRE as hit in the key array at offset 13, as handleKeyInput reads it. With a
        // blank name the action must stay at 1.
        GameCanvas.hit[13 + Canvas.FIRE] = true;
        FlowController.handleKeyInput();
        assertEquals(1, Main.currentAction);

        // With 26 as Z, 1 as A and 0 as blank, the leading and trailing blanks are trimmed and the
        // inner one is kept, giving "Z A".
        FlowController.nameChars = new int[] {0, 26, 0, 1, 0, 0, 0, 0};   // " Z A    "
        FlowController.update();
        assertEquals(1, GameCanvas.leftSoftKey);
        GameCanvas.hit[13 + Canvas.FIRE] = true;
        FlowController.handleKeyInput();
        assertEquals("Z A", FlowController.playerName);
        assertEquals(2, Main.currentAction);                 // on to the new career
    }
}
