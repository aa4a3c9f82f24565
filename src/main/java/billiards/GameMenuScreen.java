/*
 * Runs the game's menu hub. It has a title screen (state -1) with a cursor over up to four items,
 * and four sub-screens: a level list (0), tabbed statistics (1), a list of unlocked entries (2),
 * and a screen with a chooser wheel, a wrapping rank list and a GameScreen session (3). init
 * rebuilds the shared progress state and ends in setState(-1). setState loads the sprites for a
 * state and resets its cursors; update advances timers each tick, handleInput reacts to keys, and
 * paint draws from the same static fields. Tutorial panels, queued reward banners and bonus offers
 * are overlays that sit above any state and take input before the state does.
 */
package billiards;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Main;

/**
 * Every member is static and the constructor does nothing, so all menu state lives in the class
 * fields and is shared with Main, FlowController, SpriteCache, ReelWheel and GameScreen.
 */
public class GameMenuScreen
{
 public GameMenuScreen()
 {
 }

 /**
  * Prepares the menu each time it is entered. With needsReset set, it wipes all progress to
  * defaults; otherwise it may roll a bonus offer from Main.frameCounter. It then opens any level
  * whose score threshold has been reached, queuing one reward banner per newly opened level, and
  * finishes by entering the title state through setState(-1).
  */
 public static void init()
 {
  SpriteCache.inMenu = true;
  Main.loadScreenTexts((byte)2);
  MusicPlayer.stopPlayback();
  Main.setFrameRate(20);
  GameMenuScreen.optionsOpen = false;
  GameMenuScreen.inDialogChoice = false;
  // fullVersion needs both flags. It also sets menuItemCount, which the title navigation uses as
  // its wrap modulus, and it decides whether the last tutorial panel is shown.
  if (Main.gameLinkEnabled && Main.onlineEnabled)
  {
   GameMenuScreen.fullVersion = true;
   GameMenuScreen.menuItemCount = 4;
  }
  else
  {
   GameMenuScreen.fullVersion = false;
   GameMenuScreen.menuItemCount = 3;
  }
  if (GameMenuScreen.needsReset)
  {
   // Item 2 matches itemPositions[2] at (36, 240), while the cursor starts at (120, 160), so paint
   // eases it over to the item on the first frames.
   GameMenuScreen.selectedItem = 2;
   GameMenuScreen.cursorX = 120;
   GameMenuScreen.cursorY = 160;
   GameMenuScreen.difficulty = 0;
   GameMenuScreen.score = 0;
   GameMenuScreen.winCount = 0;
   GameMenuScreen.lossCount = 0;
   GameMenuScreen.drawCount = 0;
   GameMenuScreen.missCount = 0;
   GameMenuScreen.dartsThrown = 0;
   GameMenuScreen.completedCount = 0;
   GameMenuScreen.totalTime = 0L;
   GameMenuScreen.visibleCount = 0;
   // -1 marks a level that has not been reached. Elsewhere, 0 means open and 100 or more counts as
   // completed.
   for (int _idx = 0; _idx < GameMenuScreen.levelCount; ++_idx)
   {
    GameMenuScreen.levelProgress[_idx] = -1;
    GameMenuScreen.visibleLevels[_idx] = -1;
   }
   // Eight rows match the size of rewardQueue, so every slot is marked empty.
   for (int _idx = 0; _idx < 8; ++_idx)
   {
    GameMenuScreen.rewardQueue[_idx][0] = -1;
    GameMenuScreen.rewardQueue[_idx][1] = -1;
   }
   for (int _idx = 0; _idx < 13; ++_idx)
   {
    FlowController.stateFlags[_idx] = false;
   }
   GameMenuScreen.bonusRows = 0;
   GameMenuScreen.pendingUnlock = false;
   GameMenuScreen.unlockCount = 4;
   // With unlockCount 4 this yields 1 for indexes 0 to 3, 0 for index 5 (unlockCount + 1) and -1
   // for index 4 and for 6 to 9. Only entries equal to 1 are copied into levelIds when state 2 is
   // built.
   for (int _idx = 0; _idx < 10; ++_idx)
   {
    if (_idx < GameMenuScreen.unlockCount)
     GameMenuScreen.levelUnlocked[_idx] = 1;
    else if (_idx == GameMenuScreen.unlockCount + 1)
     GameMenuScreen.levelUnlocked[_idx] = 0;
    else
     GameMenuScreen.levelUnlocked[_idx] = -1;
    GameMenuScreen.levelIds[_idx] = -1;
   }
   GameMenuScreen.needsReset = false;
   GameMenuScreen.pendingBonus = -1;
   GameMenuScreen.tutorialActive = true;
   GameMenuScreen.textScrollTimer = 0;
   GameMenuScreen.lineIndex = 0;
   // All tutorial panels start pending. panelIndex is screenState + 1, so states -1 to 3 map to
   // panels 0 to 4. Without fullVersion the last panel, the one for state 3, is never shown.
   for (int _idx = 0; _idx < GameMenuScreen.panelShown.length; ++_idx)
   {
    GameMenuScreen.panelShown[_idx] = true;
   }
   if (!GameMenuScreen.fullVersion)
   {
    GameMenuScreen.panelShown[GameMenuScreen.panelCount - 1] = false;
   }
   GameMenuScreen.panelIndex = GameMenuScreen.screenState + 1;
   GameMenuScreen.backgroundMode = 0;
  }
  else
  {
   GameMenuScreen.pendingBonus = -1;
   // An offer is rolled on one frame count in three, and not while the previous one stopped at the
   // accepted step. bonusOpponent becomes 9 when the roll hits selectedLevel, so the offer never
   // uses the player's own slot.
   if (Main.frameCounter % 3 == 0 && GameMenuScreen.currentBonus != GameMenuScreen.secondBonusIndex)
   {
    GameMenuScreen.bonusOpponent = (byte)(Main.frameCounter % (FlowController.slotCount - 2));
    if (GameMenuScreen.bonusOpponent == GameMenuScreen.selectedLevel)
    {
     GameMenuScreen.bonusOpponent = 9;
    }
    // pendingBonus falls in 1..bonusModeCount-1, which is 1..4 here.
    GameMenuScreen.pendingBonus = (byte)(Main.frameCounter % (GameMenuScreen.bonusModeCount - 1) + 1);
    // The retry always lands on a different value in 1..4: 1 becomes 3, 2 becomes 4, 3 becomes 1
    // and 4 becomes 2. For example, frameCounter 42 gives 42 % 4 + 1 = 3, and if lastBonus was 3
    // the result is 1.
    if (GameMenuScreen.pendingBonus == GameMenuScreen.lastBonus)
    {
     GameMenuScreen.pendingBonus = (byte)((GameMenuScreen.pendingBonus + 1) % (GameMenuScreen.bonusModeCount - 1) + 1);
    }
    GameMenuScreen.lastBonus = GameMenuScreen.pendingBonus;
    GameMenuScreen.currentBonus = GameMenuScreen.pendingBonus;
   }
   else
   {
    GameMenuScreen.currentBonus = 0;
   }
   // Picks one of the two title backdrops that drawBackground knows, from the frame parity.
   GameMenuScreen.backgroundMode = (byte)(Main.frameCounter % 2);
   // Once the menu has been seen, panel 0 of the tutorial is marked done on every later entry.
   if (GameMenuScreen.panelShown[0])
   {
    GameMenuScreen.panelShown[0] = false;
   }
  }
  // The menu track only starts when no bonus offer is pending. When an offer ends, update restarts
  // the track itself.
  if (GameMenuScreen.pendingBonus == -1)
  {
   MusicPlayer.stopPlayback();
   MusicPlayer.requestTrack((byte)5, true, 0);
  }
  GameMenuScreen.detailOpen = false;
  GameMenuScreen.subMenuOpen = false;
  // Coming from the front end (previousAction 1) marks every list entry as unassigned, so
  // state 2 refills it from the current difficulty.
  if (Main.previousAction == 1)
  {
   for (int _idx = 0; _idx < GameMenuScreen.levelIds.length; ++_idx)
   {
    GameMenuScreen.listItems[_idx][0] = -1;
   }
  }
  // levelThresholds has five entries against six levels, so only levels 0 to 4 open by score. For
  // example, a score of 23000 meets 2000, 11000 and 23000, which opens levels 0, 1 and 2 and
  // queues three banners.
  for (int _idx = 0; _idx < GameMenuScreen.levelThresholds.length; ++_idx)
  {
   if (GameMenuScreen.levelProgress[_idx] == -1 && GameMenuScreen.score >= GameMenuScreen.levelThresholds[_idx])
   {
    GameMenuScreen.levelProgress[_idx] = 0;
    GameMenuScreen.queueReward(0, _idx);
   }
  }
  // The last level opens by completion instead of score: it opens once the second-to-last level's
  // progress reaches 100.
  if (GameMenuScreen.levelProgress[GameMenuScreen.levelCount - 2] >= 100 && GameMenuScreen.levelProgress[GameMenuScreen.levelCount - 1] == -1)
  {
   GameMenuScreen.levelProgress[GameMenuScreen.levelCount - 1] = 0;
   GameMenuScreen.queueReward(0, GameMenuScreen.levelCount - 1);
  }
  // Queues a kind 1 banner, which paint draws from newModeHintKey instead of a level name.
  if (GameMenuScreen.pendingUnlock)
  {
   GameMenuScreen.queueReward(1, 0);
   GameMenuScreen.pendingUnlock = false;
  }
  // startTime is reset only when arriving from the front end. Stat row 14 measures elapsed play
  // time from it.
  if (Main.previousAction == 1)
  {
   GameMenuScreen.startTime = System.currentTimeMillis();
  }
  // Entering through setState(-1) also saves progress and loads the title sprites.
  GameMenuScreen.setState(-1);
 }

 /**
  * Switches the menu to a state. It resets the soft keys, the frame counter and the wrapped-text
  * cache, loads that state's sprite list through beginLoad and commitLoad, and resets the state's
  * cursors. It then records previousState and keeps panelIndex in step with the state while the
  * tutorial runs.
  */
 static void setState(int _state)
 {
  GameCanvas.leftSoftKey = 1;
  GameCanvas.rightSoftKey = 2;
  GameMenuScreen.frameCounter = 0;
  // paint returns early while redrawNeeded is false, so nothing is drawn from half-initialised
  // fields until the last line of this method sets it again.
  GameMenuScreen.redrawNeeded = false;
  SpriteCache.wrappedText = null;
  switch (_state)
  {

   case -1:
    GameCanvas.rightSoftKey = 5;
    // The conditional entries become -1 when their feature is off: image 25 only without
    // fullVersion, the panel sprite only with a queued reward or a running tutorial, and the
    // opponent sprite only while a bonus offer is pending.
    SpriteCache.beginLoad(new short[] {
      3,
      4,
      5,
      6,
      19,
      30,
      31,
      34,
      42,
      1,
      23,
      (short)(!GameMenuScreen.fullVersion ? 25 : -1),
      GameMenuScreen.rewardCount > 0 || GameMenuScreen.tutorialActive ? SpriteCache.spriteDefs[39][0] : -1,
      GameMenuScreen.pendingBonus != -1 ? SpriteCache.spriteDefs[31 + GameMenuScreen.bonusOpponent][0] : -1
    });
    SpriteCache.commitLoad();
    // The height of image 30 is read once it has loaded. drawBackground uses it to place sprite 54
    // against the bottom edge.
    GameMenuScreen.titleHeight = ((Image)SpriteCache.images[30][0]).getHeight();
    GameMenuScreen.textCharCount = 0;
    // The character panel starts at panelHomeX, which is 240 plus spriteDefs[31][5]. The overlays
    // in paint then slide it left toward 180 or 220.
    GameMenuScreen.panelX = GameMenuScreen.panelHomeX;
    GameMenuScreen.cheatIndex = 0;
    // Progress is saved every time the title is entered.
    GameMenuScreen.saveProgress();
   break;
   case 0:
    SpriteCache.beginLoad(new short[] {
      1,
      23,
      3,
      4,
      5,
      6,
      19,
      32,
      30,
      31,
      34,
      GameMenuScreen.tutorialActive ? SpriteCache.spriteDefs[39][0] : -1
    });
    SpriteCache.commitLoad();
    GameMenuScreen.visibleScroll = 0;
    GameMenuScreen.visibleCursor = 0;
    GameMenuScreen.cursorRow = 0;
    GameMenuScreen.detailConfirm = false;
    GameMenuScreen.visibleCount = 0;
    // Compacts the indexes of every level with progress above -1. For example, progress {0, 100,
    // -1, 0, -1, -1} gives visibleLevels starting 0, 1, 3 and a visibleCount of 3.
    for (byte slot = 0; slot < GameMenuScreen.levelProgress.length; ++slot)
    {
     if (GameMenuScreen.levelProgress[slot] > -1)
     {
      GameMenuScreen.visibleLevels[GameMenuScreen.visibleCount++] = slot;
     }
    }
    GameMenuScreen.hintText = " ";
    // The hint only appears when no level is open yet, a next threshold exists (difficulty below
    // 4) and the last level is still locked.
    if (GameMenuScreen.visibleCount == 0 && GameMenuScreen.difficulty < 4 && GameMenuScreen.levelProgress[GameMenuScreen.levelCount - 1] == -1)
    {
     GameMenuScreen.hintText = Main.texts[204];
     // the text holds an 'X' where the missing points are inserted
     int splitPos;
     for (splitPos = 0; splitPos < GameMenuScreen.hintText.length() && GameMenuScreen.hintText.charAt(splitPos) != 'X'; ++splitPos);
     String prefix = GameMenuScreen.hintText.substring(0, splitPos);
     String suffix = GameMenuScreen.hintText.substring(splitPos + 1, GameMenuScreen.hintText.length());
     // This is the number of points still missing for the current difficulty's threshold. For
     // example, difficulty 0 with a score of 500 gives 2000 - 500 = 1500. The trailing spaces
     // leave a gap between the copies when the text scrolls.
     int remaining = GameMenuScreen.levelThresholds[GameMenuScreen.difficulty] - GameMenuScreen.score;
     GameMenuScreen.hintText = new StringBuffer().append(prefix).append(remaining).append(suffix).append("   ").toString();
    }
    // paint draws hintText twice and shifts it left by frameCounter modulo this width, so the
    // ticker wraps without a visible jump.
    GameMenuScreen.hintWidth = SpriteCache.measureText(1, GameMenuScreen.hintText);
   break;
   case 1:
    GameMenuScreen.tabIndex = 0;
    // The slot image drawn here is released again by FlowController.clearSlotImages when key 5
    // leaves state 1.
    FlowController.renderSlotImage(GameMenuScreen.selectedLevel, 0);
    GameMenuScreen.completedCount = 0;
    // completedCount counts the levels at progress 100 or more. Stat row 12 shows it against
    // levelCount.
    for (int _idx = 0; _idx < GameMenuScreen.levelCount; ++_idx)
    {
     if (GameMenuScreen.levelProgress[_idx] >= 100)
     {
      GameMenuScreen.completedCount++;
     }
    }
   break;
   case 2:
    SpriteCache.beginLoad(new short[] {
      1,
      23,
      3,
      4,
      5,
      6,
      30,
      31,
      34,
      40,
      41,
      GameMenuScreen.tutorialActive ? SpriteCache.spriteDefs[39][0] : -1,
      SpriteCache.spriteDefs[40][0]
    });
    SpriteCache.commitLoad();
    GameMenuScreen.panelX = GameMenuScreen.panelHomeX;
    GameMenuScreen.unlockCount = 0;
    // levelIds is cleared, then refilled in order with the indexes whose levelUnlocked entry is 1.
    // With the reset defaults this gives {0, 1, 2, 3, -1, ...} and a listCount of 4.
    for (byte slot = 0; slot < GameMenuScreen.levelIds.length; ++slot)
    {
     GameMenuScreen.levelIds[slot] = -1;
    }
    for (byte slot = 0; slot < GameMenuScreen.levelIds.length; ++slot)
    {
     if (GameMenuScreen.levelUnlocked[slot] == 1)
     {
      GameMenuScreen.levelIds[GameMenuScreen.unlockCount++] = slot;
     }
    }
    GameMenuScreen.listCount = GameMenuScreen.unlockCount;
    // Only rows that init marked -1 are refilled. Column 0 takes the absolute difficulty capped at
    // 4, and paint draws that value + 1 dots; column 1 points back into levelIds. For example,
    // difficulty 2 gives three dots.
    for (int _idx = 0; _idx < GameMenuScreen.listCount; ++_idx)
    {
     if (GameMenuScreen.listItems[_idx][0] == -1)
     {
      GameMenuScreen.listItems[_idx][0] = GameMenuScreen.difficulty;
      if (GameMenuScreen.listItems[_idx][0] < 0)
       GameMenuScreen.listItems[_idx][0] = -GameMenuScreen.listItems[_idx][0];
      if (GameMenuScreen.listItems[_idx][0] > 4)
       GameMenuScreen.listItems[_idx][0] = 4;
      GameMenuScreen.listItems[_idx][1] = _idx;
     }
    }
    GameMenuScreen.scrollTop = 0;
    GameMenuScreen.cursorRow = 0;
   break;
   case 3:
    SpriteCache.beginLoad(new short[] {
      1,
      23,
      3,
      4,
      5,
      6,
      19,
      33,
      GameMenuScreen.tutorialActive ? SpriteCache.spriteDefs[39][0] : -1
    });
    SpriteCache.commitLoad();
    // The sub-state follows the two flags: both on gives 0 (the chooser wheel), only online gives
    // 2, and only wallpapers gives 1. With both off it stays 0.
    GameMenuScreen.subState = 0;
    if (!Main.wallpapersEnabled && Main.onlineEnabled)
    {
     GameMenuScreen.subState = 2;
    }
    if (Main.wallpapersEnabled && !Main.onlineEnabled)
    {
     GameMenuScreen.subState = 1;
    }
    GameMenuScreen.cursorRow = 0;
    GameMenuScreen.scrollPos = 0;
    GameMenuScreen.targetScroll = 0;
    GameMenuScreen.detailMode = 0;
    GameMenuScreen.completedCount = 0;
    for (int _idx = 0; _idx < GameMenuScreen.levelCount; ++_idx)
    {
     if (GameMenuScreen.levelProgress[_idx] >= 100)
     {
      GameMenuScreen.completedCount++;
     }
    }
    // Rows below unlockedRows show their rank name, and the rest show a locked text. For example,
    // 2 completed levels at difficulty 1 give 1 + 2 + 1 = 4 named rows.
    GameMenuScreen.unlockedRows = 1 + GameMenuScreen.completedCount + GameMenuScreen.difficulty;
    GameMenuScreen.messageKeyA = 1;
    GameMenuScreen.messageKeyB = GameMenuScreen.messageKeyA;
    if (GameMenuScreen.subState == 0 || GameMenuScreen.subState == 2)
    {
     // The same wheel layout is rebuilt in handleInput and update whenever the screen returns to
     // sub-state 0 or 2.
     ReelWheel.setupList(GameMenuScreen.subState == 0 ? GameMenuScreen.extrasKeys : GameMenuScreen.buttonKeys,
     120, 213, 24, 0, GameMenuScreen.extrasKeys.length, 8, 65535,
     1, 0, 0, 0, true);
    }
   break;
   default:
   break;
  }
  // previousState is recorded before screenState changes, so it always holds the state that was
  // just left.
  GameMenuScreen.previousState = GameMenuScreen.screenState;
  GameMenuScreen.screenState = _state;
  if (GameMenuScreen.tutorialActive)
  {
   GameMenuScreen.panelIndex = _state + 1;
  }
  GameMenuScreen.redrawNeeded = true;
 }

 /**
  * Advances the menu by one tick. While Main.paused is set, only sub-state 3 unpauses itself and
  * the rest freezes. Otherwise it runs the current state's logic and then the shared overlay
  * timers: the reward banner, the reward queue, the bonus offer and the music restart countdown.
  */
 public static void update()
 {
  if (Main.paused)
  {
   // Sub-state 3 waits on a GameScreen session and resumes on its own, so it does not wait for the
   // key that handleInput needs to unpause.
   if (GameMenuScreen.subState == 3)
   {
    Main.paused = false;
    GameMenuScreen.messageTimer = 0;
    if (!GameMenuScreen.bonusActive)
    {
     MusicPlayer.requestTrack((byte)5, true, 500);
    }
   }
   return;
  }
  GameMenuScreen.frameCounter++;
  switch (GameMenuScreen.screenState)
  {

   case -1:
    // paint reveals the selected item's caption one character per tick, and navigation resets this
    // count to 0.
    GameMenuScreen.textCharCount++;
    if (GameMenuScreen.bonusActive)
    {
     // The offer runs to 6008 ticks. handleInput jumps the timer to 6000 to play the 8-tick
     // closing animation. Once past 6008 the offer is cleared and the menu track restarts.
     if (GameMenuScreen.bonusTimer > 6008)
     {
      GameMenuScreen.bonusActive = false;
      MusicPlayer.stopPlayback();
      MusicPlayer.requestTrack((byte)5, true, 0);
      GameMenuScreen.pendingBonus = -1;
     }
    }
    else if (!GameMenuScreen.optionsOpen)
    {
    }
    else if (Main.keyPressed(5, true))
    {
     // Key 5 closes the options popup and restores the title soft keys.
     GameCanvas.leftSoftKey = 1;
     GameCanvas.rightSoftKey = 5;
     GameMenuScreen.optionsOpen = false;
    }
    else
    {
     // The wheel's last row leaves through Main.changeState and saves totalTime into savedTime.
     // totalTime holds the value last computed by stat row 14.
     ReelWheel.handleInput();
     if (ReelWheel.stopped)
     {
      if (ReelWheel.selected == 0)
      {
       GameCanvas.leftSoftKey = 1;
       GameCanvas.rightSoftKey = 5;
       GameMenuScreen.optionsOpen = false;
      }
      else if (ReelWheel.selected == GameMenuScreen.optionCount - 1)
      {
       Main.changeState(1, 0, false, false, 0);
       GameMenuScreen.redrawNeeded = false;
       GameMenuScreen.savedTime = GameMenuScreen.totalTime;
      }
     }
     else if (ReelWheel.moved)
     {
      if (ReelWheel.selected == 1)
      {
       // Position 0 turns music off. Any other position sets the volume index and arms countdown
       // at 0, which restarts the track 40 frame-skip units later. -1 leaves it silent.
       MusicPlayer.musicEnabled = ReelWheel.positions[1] != 0;
       MusicPlayer.volumeIndex = ReelWheel.positions[1];
       MusicPlayer.stopPlayback();
       GameMenuScreen.countdown = MusicPlayer.musicEnabled ? 0 : -1;
      }
      else if (ReelWheel.selected == GameMenuScreen.optionCount - 2 && GameCanvas.vibrationSupported)
      {
       // On this row position 0 means on, matching the setPosition call in handleInput. A 150 ms
       // vibration gives immediate feedback.
       GameCanvas.vibrationEnabled = ReelWheel.positions[GameMenuScreen.optionCount - 2] != 1;
       if (GameCanvas.vibrationEnabled)
       {
        GameCanvas.vibrate(150);
       }
      }
     }
    }
   break;
   case 3:
    if (GameMenuScreen.subState == 3)
    {
     if (GameScreen.lastEvent == 203)
     {
      GameCanvas.leftSoftKey = 1;
      GameMenuScreen.board.tick();
      GameMenuScreen.subState = 4;
      GameMenuScreen.frameCounter = 0;
     }
     // A negative lastCode with no event keeps the screen waiting. A lastCode of 0 opens the
     // results list (sub-state 5). A lastCode of 203, a positive code or a positive event shows
     // the 286/284 message in sub-state 4.
     if (GameScreen.lastCode != 203 && GameScreen.lastEvent <= 0 && GameScreen.lastCode <= 0)
     {
      if (GameScreen.lastCode == 0)
      {
       GameCanvas.leftSoftKey = 0;
       GameCanvas.rightSoftKey = 2;
       GameMenuScreen.board.tick();
       GameMenuScreen.subState = 5;
       GameMenuScreen.frameCounter = 0;
      }
     }
     else
     {
      GameCanvas.leftSoftKey = 0;
      GameCanvas.rightSoftKey = 0;
      GameMenuScreen.messageKeyA = 286;
      GameMenuScreen.messageKeyB = 284;
      GameMenuScreen.board.tick();
      GameMenuScreen.subState = 4;
      GameMenuScreen.frameCounter = 0;
     }
     // After 600 ticks with no outcome, the same 286/284 message is shown, so the wait is bounded.
     if (GameMenuScreen.frameCounter > 600)
     {
      GameCanvas.leftSoftKey = 0;
      GameCanvas.rightSoftKey = 0;
      GameMenuScreen.messageKeyA = 286;
      GameMenuScreen.messageKeyB = 284;
      GameMenuScreen.board.tick();
      GameMenuScreen.subState = 4;
      GameMenuScreen.frameCounter = 0;
     }
    }
    else if (GameMenuScreen.subState == 4)
    {
     // The message stays up for 160 ticks, or until GameScreen.state leaves -1. The session is
     // then shut down and dropped, and control returns to the chooser wheel, or to the title when
     // wallpapers are off.
     if (GameMenuScreen.frameCounter > 160 || GameScreen.state != -1)
     {
      GameScreen.state = -1;
      GameMenuScreen.board.shutdown();
      GameMenuScreen.board = null;
      System.gc();
      GameCanvas.leftSoftKey = 1;
      GameCanvas.rightSoftKey = 2;
      if (Main.wallpapersEnabled)
      {
       ReelWheel.setupList(GameMenuScreen.extrasKeys, 120, 213, 24, 0, GameMenuScreen.extrasKeys.length, 8, 65535, 1, 0, 0, 0, true);
      }
      else
      {
       GameMenuScreen.setState(-1);
      }
      ReelWheel.selected = 1;
      GameMenuScreen.subState = 0;
     }
    }
   break;
   default:
   break;
  }
  // A reward banner lives for 6008 ticks. handleInput can jump it to 6000 so that only the closing
  // animation remains.
  if (GameMenuScreen.rewardActive)
  {
   GameMenuScreen.rewardTimer++;
   if (GameMenuScreen.rewardTimer > 6008)
   {
    GameCanvas.leftSoftKey = 1;
    GameCanvas.rightSoftKey = 5;
    GameMenuScreen.rewardActive = false;
   }
  }
  // rewardCount is decremented when a banner starts, and paint reads rewardQueue[rewardCount], so
  // banners play from the most recently queued back to slot 0. For example, with two queued, slot
  // 1 shows first.
  if (!GameMenuScreen.rewardActive && GameMenuScreen.rewardCount > 0)
  {
   GameCanvas.leftSoftKey = 1;
   GameCanvas.rightSoftKey = 0;
   GameMenuScreen.rewardCount--;
   GameMenuScreen.rewardTimer = 0;
   GameMenuScreen.rewardActive = true;
  }
  if (GameMenuScreen.bonusActive)
  {
   GameMenuScreen.bonusTimer++;
  }
  // A bonus offer only starts once no reward banner is active, so the two overlays never overlap.
  if (!GameMenuScreen.bonusActive && !GameMenuScreen.rewardActive && GameMenuScreen.pendingBonus != -1)
  {
   GameCanvas.leftSoftKey = 1;
   GameCanvas.rightSoftKey = 0;
   GameMenuScreen.bonusTimer = 0;
   GameMenuScreen.bonusActive = true;
  }
  // countdown is -1 when idle. It accumulates Main.frameSkip and restarts the music at 40.
  if (GameMenuScreen.countdown >= 0)
  {
   GameMenuScreen.countdown += Main.frameSkip;
   if (GameMenuScreen.countdown >= 40)
   {
    GameMenuScreen.countdown = -1;
    MusicPlayer.stopPlayback();
    MusicPlayer.requestTrack((byte)5, true, 0);
   }
  }
 }

 /**
  * Draws the current state, then the tutorial panel on top when one is pending. Several branches
  * also move animation state (the cursor, panelX, slideFrames, scrollPos, the flash and sparkle
  * fields), so the animations advance with paint calls rather than with update.
  */
 static void paint(Graphics g)
 {
  if (!GameMenuScreen.redrawNeeded)
  {
   return;
  }
  switch (GameMenuScreen.screenState)
  {

   case -1:
    drawBackground(g);
    if (!GameMenuScreen.optionsOpen && !GameMenuScreen.inDialogChoice)
    {
     SpriteCache.drawText(g, 0, Main.texts[174], 120, 13, 3);
    }
    // The caption bar is hidden behind any overlay or pending tutorial panel.
    if (!(GameMenuScreen.optionsOpen || GameMenuScreen.rewardActive || GameMenuScreen.bonusActive || GameMenuScreen.panelShown[GameMenuScreen.panelIndex]))
    {
     String hint = new StringBuffer().append("- ").append(Main.texts[GameMenuScreen.titleKeys[GameMenuScreen.selectedItem]]).append(" -").toString();
     int textWidth = SpriteCache.measureText(0, hint);
     int barHeight = 26;
     // Each of the 26 rows gets lighter by 5 per step from grey 100, and a wedge of the same width
     // as the step is added on each side. For example, step 20 is grey 200 with 20-pixel wings.
     for (int step = 0; step < barHeight; ++step)
     {
      g.setColor(Math.min(255, 100 + step * 5), Math.min(255, 100 + step * 5), Math.min(255, 100 + step * 5));
      g.fillRect(120 - textWidth / 2, 320 - barHeight + step, textWidth, 1);
      g.fillRect(120 - textWidth / 2 - step, 320 - barHeight + step, step, 1);
      g.fillRect(120 + textWidth / 2 + 0, 320 - barHeight + step, step, 1);
     }
     SpriteCache.drawText(g, 0, hint.substring(0, Math.min(hint.length(), GameMenuScreen.textCharCount)), 120 - textWidth / 2, 310, 6);
     // ease the cursor towards the selected item
     GameMenuScreen.cursorX -= (GameMenuScreen.cursorX - GameMenuScreen.itemPositions[GameMenuScreen.selectedItem][0]) / 4;
     // The quarter step alone stalls once the gap is below 4, so an extra pixel is added to reach
     // the target exactly. For example, moving from 120 toward 60 gives 120 - 15 = 105 and then
     // 104.
     if (GameMenuScreen.cursorX > GameMenuScreen.itemPositions[GameMenuScreen.selectedItem][0])
      --GameMenuScreen.cursorX;
     else if (GameMenuScreen.cursorX < GameMenuScreen.itemPositions[GameMenuScreen.selectedItem][0])
      ++GameMenuScreen.cursorX;
     GameMenuScreen.cursorY -= (GameMenuScreen.cursorY - GameMenuScreen.itemPositions[GameMenuScreen.selectedItem][1]) / 4;
     if (GameMenuScreen.cursorY > GameMenuScreen.itemPositions[GameMenuScreen.selectedItem][1])
      --GameMenuScreen.cursorY;
     else if (GameMenuScreen.cursorY < GameMenuScreen.itemPositions[GameMenuScreen.selectedItem][1])
      ++GameMenuScreen.cursorY;
     SpriteCache.drawSprite(GameMenuScreen.frameCounter % 8 < 4 ? 132 : 133, GameMenuScreen.cursorX, GameMenuScreen.cursorY, 0, 0);
     short iconSize = SpriteCache.spriteDefs[13][3];
     int textY = SpriteCache.lineHeight[0] + 1;
     textY += 3;
     // Both labels are drawn without their last character. The dart icons below are drawn right to
     // left from x 240, difficulty + 1 of them.
     SpriteCache.drawText(g, 1, Main.texts[179].substring(0, Main.texts[179].length() - 1), 239, textY + 1, 10);
     SpriteCache.drawText(g, 1, Main.texts[180].substring(0, Main.texts[180].length() - 1), 1, textY + 1, 6);
     int scoreY = textY + iconSize;
     for (int dartIdx = 0; dartIdx < GameMenuScreen.difficulty + 1; ++dartIdx)
     {
      SpriteCache.drawSprite(13, 240 - iconSize * (dartIdx + 1), scoreY + iconSize / 2, 0, 0);
     }
     SpriteCache.drawText(g, 0, String.valueOf(GameMenuScreen.score), 1 + iconSize / 2, scoreY, 6);
    }
    if (GameMenuScreen.optionsOpen)
    {
     DartsGame.pendingText = 220;
     DartsGame.drawPopup(g);
    }
    GameCanvas.rightSoftKey = 5;
    if (GameMenuScreen.rewardActive)
    {
     GameCanvas.rightSoftKey = 0;
     int barY;
     int barH;
     // The banner opens over 8 ticks, growing by 20 pixels each tick around y 160. For example, at
     // tick 4 barY is 120 and barH is 80. It then holds at 80 to 240 until tick 6000 and closes
     // symmetrically.
     if (GameMenuScreen.rewardTimer < 8)
     {
      barY = 160 - 20 * GameMenuScreen.rewardTimer / 2;
      barH = 20 * GameMenuScreen.rewardTimer;
      if (GameMenuScreen.panelX > 180)
      {
       GameMenuScreen.panelX -= (GameMenuScreen.panelX - 180) / 3 + 1;
      }
     }
     else if (GameMenuScreen.rewardTimer > 6000)
     {
      barY = 160 - 20 * (6008 - GameMenuScreen.rewardTimer) / 2;
      barH = 20 * (6008 - GameMenuScreen.rewardTimer);
      // The panel only returns home after the last queued banner, so it stays in view between
      // banners.
      if (GameMenuScreen.panelX < GameMenuScreen.panelHomeX && GameMenuScreen.rewardCount == 0)
      {
       GameMenuScreen.panelX += (GameMenuScreen.panelHomeX - GameMenuScreen.panelX) / 3 + 1;
      }
     }
     else
     {
      barY = 80;
      barH = 160;
      if (GameMenuScreen.panelX > 180)
      {
       GameMenuScreen.panelX -= (GameMenuScreen.panelX - 180) / 3 + 1;
      }
     }
     SpriteCache.tileImage(g, 0, 0, barY, 240, barH);
     g.fillRect(0, barY, 240, 1);
     g.fillRect(0, barY + barH - 1, 240, 1);
     if (GameMenuScreen.rewardTimer >= 8 && GameMenuScreen.rewardTimer <= 6000)
     {
      // A kind 0 banner names the opened level from text 93 + levelCount + level and shows its
      // number counted from 1. A kind 1 banner shows a wrapped text instead.
      if (GameMenuScreen.rewardQueue[GameMenuScreen.rewardCount][0] == 0)
      {
       SpriteCache.drawText(g, 1, Main.texts[GameMenuScreen.unlockHintKey[0]], 120, 140, 3);
       SpriteCache.drawText(g, 0, new StringBuffer().append(Main.texts[93 + GameMenuScreen.levelCount + GameMenuScreen.rewardQueue[GameMenuScreen.rewardCount][1]]).append(" (").append(GameMenuScreen.rewardQueue[GameMenuScreen.rewardCount][1] + 1).append(")").toString(), 120, 180, 3);
      }
      else if (GameMenuScreen.rewardQueue[GameMenuScreen.rewardCount][0] == 1)
      {
       SpriteCache.drawWrappedIds(g, GameMenuScreen.newModeHintKey, 120, 140, 216, 0, SpriteCache.lineHeight[0] - 2, 3, 1000);
      }
     }
     SpriteCache.drawSprite(39, GameMenuScreen.panelX, 336, 0, 0);
     SpriteCache.drawSprite(127, GameMenuScreen.panelX, 336, 0, 0);
    }
    if (GameMenuScreen.bonusActive)
    {
     GameCanvas.rightSoftKey = 0;
     int barY;
     int barH;
     // Same open, hold and close timing as the reward banner, but with a header strip drawn above
     // the banner and a tiled strip below it.
     if (GameMenuScreen.bonusTimer < 8)
     {
      barY = 160 - 20 * GameMenuScreen.bonusTimer / 2;
      barH = 20 * GameMenuScreen.bonusTimer;
      if (GameMenuScreen.panelX > 180)
      {
       GameMenuScreen.panelX -= (GameMenuScreen.panelX - 180) / 3 + 1;
      }
     }
     else if (GameMenuScreen.bonusTimer > 6000)
     {
      barY = 160 - 20 * (6008 - GameMenuScreen.bonusTimer) / 2;
      barH = 20 * (6008 - GameMenuScreen.bonusTimer);
      // When the offer closes, the panel slides out to panelRightX instead of stopping at 180.
      if (GameMenuScreen.panelX < GameMenuScreen.panelRightX)
      {
       GameMenuScreen.panelX += (GameMenuScreen.panelRightX - GameMenuScreen.panelX) / 3 + 1;
      }
     }
     else
     {
      barY = 80;
      barH = 160;
      if (GameMenuScreen.panelX > 180)
      {
       GameMenuScreen.panelX -= (GameMenuScreen.panelX - 180) / 3 + 1;
      }
     }
     SpriteCache.tileImage(g, 1, 0, barY, 240, barH);
     SpriteCache.tileImage(g, 0, 0, barY + barH, 240, FlowController.headerHeight);
     FlowController.drawBackdrop(g, 0, barY - FlowController.headerHeight, 240, FlowController.headerHeight);
     g.setColor(8912896);
     g.fillRect(0, barY, 240, 1);
     g.setColor(5592456);
     g.fillRect(0, barY + barH, 240, 1);
     g.fillRect(0, barY + barH + FlowController.headerHeight, 240, 1);
     if (GameMenuScreen.bonusTimer >= 8 && GameMenuScreen.bonusTimer <= 6000)
     {
      SpriteCache.drawText(g, 0, Main.texts[214], 120, barY - FlowController.headerHeight / 2, 3);
      // The reveal shows (bonusTimer - 8) * 2 characters. handleInput compares this with the text
      // length to decide whether key 4 skips the reveal or moves on.
      SpriteCache.drawWrappedIds(g, GameMenuScreen.bonusTextKeys[GameMenuScreen.currentBonus], 12, 112, 216, 1, SpriteCache.lineHeight[1] - 2, 20, (GameMenuScreen.bonusTimer - 8) * 2);
      if (GameMenuScreen.currentBonus == GameMenuScreen.firstBonusIndex)
      {
       ReelWheel.draw(g, -1);
      }
     }
     // The bonus opponent's sprite is 31 + bonusOpponent, and its face sprites start at 102 +
     // bonusOpponent * 3.
     SpriteCache.drawSprite(31 + GameMenuScreen.bonusOpponent, GameMenuScreen.panelX, 320, 0, 0);
     // The accepted step shows face sprite + 1 and the declined step shows face sprite + 0. Before
     // the choice, a blink face appears for 3 of every 70 frames.
     if (GameMenuScreen.currentBonus > GameMenuScreen.firstBonusIndex)
     {
      SpriteCache.drawSprite(102 + GameMenuScreen.bonusOpponent * 3 + (GameMenuScreen.currentBonus == GameMenuScreen.thirdBonusIndex ? 0 : 1), GameMenuScreen.panelX, 320, 0, 0);
     }
     else if (Main.frameCounter % 70 < 3)
     {
      SpriteCache.drawSprite(104 + GameMenuScreen.bonusOpponent * 3, GameMenuScreen.panelX, 320, 0, 0);
     }
    }
   break;
   case 0:
   {
    FlowController.drawBackdrop(g, 0, 0, 240, FlowController.headerHeight);
    SpriteCache.drawText(g, 0, Main.texts[GameMenuScreen.titleKeys[GameMenuScreen.selectedItem]], 120, GameMenuScreen.titleY, 3);
    // With rowH 26, rows are laid out from the bottom of the header and footer sprites downward.
    int listY = GameMenuScreen.headerHeight + GameMenuScreen.footerHeight;
    int listSpan = GameMenuScreen.listTop - (GameMenuScreen.headerHeight + GameMenuScreen.footerHeight);
    int rowH = 26;
    SpriteCache.drawSprite(49, 0, GameMenuScreen.headerHeight, 0, 0);
    g.setColor(8847360);
    g.fillRect(0, GameMenuScreen.headerHeight, 240, 1);
    g.fillRect(0, GameMenuScreen.headerHeight + GameMenuScreen.footerHeight - 1, 240, 1);
    SpriteCache.tileImage(g, 1, 0, GameMenuScreen.headerHeight + GameMenuScreen.footerHeight, 240, 320 - (GameMenuScreen.headerHeight + GameMenuScreen.footerHeight));
    // With no open level, only the back action is offered, and the screen shows text 203 and the
    // scrolling points hint.
    if (GameMenuScreen.visibleCount == 0)
    {
     if (GameMenuScreen.tutorialActive)
     {
      GameCanvas.leftSoftKey = 1;
      GameCanvas.rightSoftKey = 5;
      if (!GameMenuScreen.panelShown[GameMenuScreen.panelIndex])
      {
       GameCanvas.leftSoftKey = 0;
       GameCanvas.rightSoftKey = 2;
      }
     }
     if (!GameMenuScreen.panelShown[GameMenuScreen.panelIndex])
     {
      g.setColor(0);
      g.fillRect(0, listY + listSpan / 2 - GameMenuScreen.rowSpacing / 2 - 2, 240, GameMenuScreen.rowSpacing + 6);
      GameMenuScreen.drawFrame(g, listY + listSpan / 2 - GameMenuScreen.rowSpacing / 2, GameMenuScreen.rowSpacing + 2, GameMenuScreen.rowSpacing);
      g.setColor(4013373);
      g.fillRect(0, GameMenuScreen.listTop, 240, GameMenuScreen.rowBarHeight);
      g.setColor(16777215);
      g.drawRect(-1, GameMenuScreen.listTop, 242, GameMenuScreen.rowBarHeight);
      SpriteCache.drawText(g, 1, Main.texts[203], 120, listY + listSpan / 2 + 1, 3);
      // (-frameCounter) % hintWidth is never positive in Java. For example, hintWidth 100 at frame
      // 130 gives x -30, and the second copy fills the gap.
      SpriteCache.drawText(g, 1, GameMenuScreen.hintText + GameMenuScreen.hintText, -GameMenuScreen.frameCounter % GameMenuScreen.hintWidth, GameMenuScreen.listTop + GameMenuScreen.rowBarHeight / 2 + 1, 6);
      GameCanvas.leftSoftKey = 0;
      GameCanvas.rightSoftKey = 2;
     }
    }
    else if (!GameMenuScreen.subMenuOpen)
    {
     // slideFrames counts 10 down to 1 while switching between the list and the detail view. Above
     // 5 one frame closes, and at 5 or below the other opens.
     if (GameMenuScreen.slideFrames > 0)
     {
      if (GameMenuScreen.slideFrames > 5)
      {
       int slideY = listY - rowH;
       int slideH = rowH * 5 + 2;
       g.setColor(0);
       // The frame shrinks from the top by a fifth of its height per frame. For example, at
       // slideFrames 8 it is 2/5 closed.
       g.fillRect(0, slideY + slideH * (10 - GameMenuScreen.slideFrames) / 5 - 2, 240, slideH - slideH * (10 - GameMenuScreen.slideFrames) / 5 + 4);
       GameMenuScreen.drawFrame(g, slideY + slideH * (10 - GameMenuScreen.slideFrames) / 5, slideH - slideH * (10 - GameMenuScreen.slideFrames) / 5, GameMenuScreen.rowHeight);
      }
      else
      {
       // In the opening half, the frame grows from its bottom. For example, with rowH 26 slideH is
       // 80, and slideFrames 3 leaves a top offset of 16 * 3 = 48 and a height of 32.
       int slideY = listY + rowH;
       int slideH = rowH * 3 + 2;
       g.setColor(0);
       g.fillRect(0, slideY + slideH / 5 * GameMenuScreen.slideFrames - 2, 240, slideH - slideH / 5 * GameMenuScreen.slideFrames + 4);
       GameMenuScreen.drawFrame(g, slideY + slideH / 5 * GameMenuScreen.slideFrames, slideH - slideH / 5 * GameMenuScreen.slideFrames, GameMenuScreen.rowHeight);
      }
      --GameMenuScreen.slideFrames;
     }
     else
     {
      // Once settled, three rows are drawn, and the cursor row flashes every 3 frames.
      g.setColor(0);
      g.fillRect(0, listY + rowH - 2, 240, rowH * 3 + 4);
      g.setColor(GameMenuScreen.frameCounter % 6 < 3 ? 4013373 : 0);
      g.fillRect(0, listY + rowH * (GameMenuScreen.cursorRow + 1), 240, rowH);
      g.setColor(7829367);
      g.fillRect(0, listY + rowH, 240, 1);
      for (int slot = 0; slot < GameMenuScreen.visibleLevels.length && GameMenuScreen.visibleLevels[slot] != -1 && slot <= 2; ++slot)
      {
       // Row numbers add visibleScroll, so they count from the first open level, not from the
       // window.
       SpriteCache.drawText(g, 1, new StringBuffer().append(slot + 1 + GameMenuScreen.visibleScroll).append(". ").append(Main.texts[93 + GameMenuScreen.levelCount + GameMenuScreen.visibleLevels[slot + GameMenuScreen.visibleScroll]]).toString(), 24, listY + rowH / 2 + rowH * (slot + 1) + rowH / 2 % 2, 6);
       // Completed levels get check sprite 61 at the right edge.
       if (GameMenuScreen.levelProgress[slot + GameMenuScreen.visibleScroll] >= 100)
       {
        short checkSize = SpriteCache.spriteDefs[61][3];
        SpriteCache.drawSprite(61, 227, listY + rowH / 2 + rowH * (slot + 1) + checkSize / 2, 0, 0);
       }
       g.fillRect(0, listY + rowH * (slot + 2), 240, 1);
      }
      GameMenuScreen.drawFrame(g, listY + rowH, rowH * 3 + 2, GameMenuScreen.rowHeight);
     }
    }
    else if (GameMenuScreen.subMenuOpen)
    {
     // The detail view uses the same two-phase slide in reverse: the three-row list frame closes,
     // then the five-row detail frame opens.
     if (GameMenuScreen.slideFrames > 0)
     {
      if (GameMenuScreen.slideFrames > 5)
      {
       int slideY = listY + rowH;
       int slideH = rowH * 3 + 2;
       g.setColor(0);
       g.fillRect(0, slideY + slideH * (10 - GameMenuScreen.slideFrames) / 5 - 2, 240, slideH - slideH * (10 - GameMenuScreen.slideFrames) / 5 + 4);
       GameMenuScreen.drawFrame(g, slideY + slideH * (10 - GameMenuScreen.slideFrames) / 5, slideH - slideH * (10 - GameMenuScreen.slideFrames) / 5, GameMenuScreen.rowHeight);
      }
      else
      {
       int slideY = listY - rowH;
       int slideH = rowH * 5 + 2;
       g.setColor(0);
       g.fillRect(0, slideY + slideH / 5 * GameMenuScreen.slideFrames - 2, 240, slideH - slideH / 5 * GameMenuScreen.slideFrames + 4);
       GameMenuScreen.drawFrame(g, slideY + slideH / 5 * GameMenuScreen.slideFrames, slideH - slideH / 5 * GameMenuScreen.slideFrames, GameMenuScreen.rowHeight);
      }
      --GameMenuScreen.slideFrames;
     }
     else
     {
      int listTopY = GameMenuScreen.headerHeight + GameMenuScreen.footerHeight;
      g.setColor(0);
      g.fillRect(0, listTopY - rowH - 2, 240, rowH * 5 + 4);
      GameMenuScreen.drawFrame(g, listTopY - rowH, rowH * 5 + 2, GameMenuScreen.rowHeight);
      if (!GameMenuScreen.detailConfirm)
      {
       SpriteCache.drawText(g, 0, new StringBuffer().append(Main.texts[93 + GameMenuScreen.levelCount + GameMenuScreen.visibleLevels[GameMenuScreen.visibleCursor]]).append(" (").append(GameMenuScreen.visibleLevels[GameMenuScreen.visibleCursor] + 1).append(")").toString(), 120, listTopY, 3);
       int detailY;
       // With rowH 26 the detail line step is (26 * 5 + 2) / 6 = 22. It is raised to the font line
       // height minus 1 if that is larger, so lines never overlap.
       if ((rowH * 5 + 2) / 6 < SpriteCache.lineHeight[0] - 1)
       {
        detailY = listTopY + (SpriteCache.lineHeight[0] - 1);
       }
       else
       {
        detailY = listTopY + (rowH * 5 + 2) / 6;
       }
       SpriteCache.drawText(g, 1, Main.texts[93 + GameMenuScreen.visibleLevels[GameMenuScreen.visibleCursor]], 120, detailY, 3);
       int detailY2 = detailY + (rowH * 5 + 2) / 6;
       SpriteCache.drawText(g, 1, new StringBuffer().append(Main.texts[GameMenuScreen.levelInfoKeys[GameMenuScreen.visibleLevels[GameMenuScreen.visibleCursor]][0]]).append(", ").append(Main.texts[GameMenuScreen.levelInfoKeys[GameMenuScreen.visibleLevels[GameMenuScreen.visibleCursor]][1]]).toString(), 120, detailY2, 3);
       int detailY3 = detailY2 + (rowH * 5 + 2) / 6;
       SpriteCache.drawText(g, 1, Main.texts[13 + (290 + GameMenuScreen.levelProgress[GameMenuScreen.visibleCursor] % 100)], 120, detailY3, 3);
       short pieceSize = SpriteCache.spriteDefs[13][3];
       // The icons are centred on x 120. For example, 3 pieces of size 10 start at 120 - 10 * 2 /
       // 2 = 110 and sit at 110, 120 and 130. More than 5 pieces collapse into the single sprite
       // 14.
       int pieceX = 120 - pieceSize * (GameMenuScreen.levelPieces[GameMenuScreen.visibleLevels[GameMenuScreen.visibleCursor]] - 1) / 2;
       int pieceY = detailY3 + (rowH * 5 + 2) / 6;
       if (GameMenuScreen.levelPieces[GameMenuScreen.visibleLevels[GameMenuScreen.visibleCursor]] <= 5)
       {
        for (int piece = 0; piece < GameMenuScreen.levelPieces[GameMenuScreen.visibleLevels[GameMenuScreen.visibleCursor]]; ++piece)
        {
         SpriteCache.drawSprite(13, pieceX + pieceSize * piece, pieceY + pieceSize / 2, 0, 0);
        }
       }
       else
       {
        SpriteCache.drawSprite(14, 120, pieceY + pieceSize / 2, 0, 0);
       }
      }
      else if (GameMenuScreen.detailConfirm)
      {
       // The confirm view covers the detail text with wrapped hint 2 and the two-button wheel set
       // up in handleInput.
       g.setColor(0);
       g.fillRect(0, GameMenuScreen.headerHeight + GameMenuScreen.headerHeight / 3, 240, GameMenuScreen.footerHeight - GameMenuScreen.headerHeight * 2);
       SpriteCache.drawWrappedIds(g, GameMenuScreen.hintKeys[2], 12, GameMenuScreen.headerHeight + GameMenuScreen.headerHeight / 3 + SpriteCache.lineHeight[1], 216, 1, SpriteCache.lineHeight[1] - 2, 6, GameMenuScreen.frameCounter * 2);
       SpriteCache.drawText(g, 1, Main.texts[269], 120, listTopY + SpriteCache.lineHeight[1] / 2, 3);
       ReelWheel.draw(g, -1);
      }
     }
    }
   break;
   }
   case 1:
   {
    drawBackground(g);
    int topY = 16;
    SpriteCache.drawText(g, 0, Main.texts[GameMenuScreen.titleKeys[GameMenuScreen.selectedItem]], 120, 16, 3);
    int boxX = 12;
    // The box is 216 wide, so each of the three tabs is 216 / 3 = 72 wide.
    int boxW = 240 - boxX * 2;
    topY += 16;
    g.drawImage(FlowController.slotImages[GameMenuScreen.selectedLevel], boxX, topY, 0);
    SpriteCache.drawText(g, 1, new StringBuffer().append(Main.texts[2 + GameMenuScreen.selectedLevel * 3]).append(" ").append(Main.texts[4 + GameMenuScreen.selectedLevel * 3]).toString(), boxX + 60 + 12, topY + 1, 20);
    SpriteCache.drawText(g, 1, new StringBuffer().append("'").append(FlowController.playerName).append("'").toString(), boxX + 60 + 12, topY + SpriteCache.fontBaseHeight[1] + 3, 20);
    g.setColor(2236996);
    int cellW = boxW / GameMenuScreen.tabCount;
    int cellGap = 16;
    int cellPad = 3;
    int boxTop = topY + (60 + cellGap + 16);
    int boxH = 320 - boxTop - 40;
    g.fillRect(boxX, boxTop, boxW, boxH);
    g.setColor(16777215);
    g.fillRect(boxX + 1, boxTop + boxH, boxW - 1, 1);
    g.fillRect(boxX, boxTop + 1, 1, boxH - 1);
    g.fillRect(boxX + boxW, boxTop + 1, 1, boxH - 1);
    for (int cell = 0; cell < GameMenuScreen.tabCount; ++cell)
    {
     g.setColor(1118498);
     if (cell == GameMenuScreen.tabIndex)
     {
      g.setColor(2236996);
     }
     // The active tab takes the box's fill colour and skips its bottom border line, so it reads as
     // joined to the box below.
     g.fillRect(boxX + cellW * cell + cellPad + 1, boxTop - cellGap, cellW - cellPad * 2, cellGap);
     g.setColor(16777215);
     if (cell != GameMenuScreen.tabIndex)
     {
      g.fillRect(boxX + cellW * cell + cellPad + 1, boxTop, cellW - cellPad * 2, 1);
      g.setColor(12303291);
     }
     g.fillRect(boxX + cellW * cell + cellPad, boxTop - cellGap, 1, cellGap);
     g.fillRect(boxX + cellW * (cell + 1) - cellPad * 2 + 2, boxTop - cellGap, 1, cellGap);
     g.fillRect(boxX + cellW * cell + cellPad + 1, boxTop - cellGap - 1, cellW - cellPad * 2 - 2, 1);
     g.setColor(16777215);
     g.fillRect(boxX + cellW * cell + 1, boxTop, cellPad, 1);
     g.fillRect(boxX + cellW * (cell + 1) - cellPad, boxTop, cellPad + 1, 1);
    }
    if (GameMenuScreen.tutorialActive)
    {
     GameCanvas.leftSoftKey = 1;
     GameCanvas.rightSoftKey = 5;
     if (!GameMenuScreen.panelShown[GameMenuScreen.panelIndex])
     {
      GameCanvas.leftSoftKey = 1;
      GameCanvas.rightSoftKey = 2;
     }
    }
    if (!GameMenuScreen.panelShown[GameMenuScreen.panelIndex])
    {
     // Rows are spaced evenly inside the box. For example, 4 entries in a 150-pixel box are placed
     // every 30 pixels, with the first at boxTop + 30.
     int lineStep = boxH / (GameMenuScreen.tabEntries[GameMenuScreen.tabIndex].length + 1);
     for (int line = 0; line < GameMenuScreen.tabEntries[GameMenuScreen.tabIndex].length; ++line)
     {
      GameMenuScreen.drawStatRow(g, boxTop + (line + 1) * lineStep, GameMenuScreen.tabEntries[GameMenuScreen.tabIndex][line]);
     }
     SpriteCache.drawText(g, 0, new StringBuffer().append(GameMenuScreen.tabIndex + 1).append("/").append(GameMenuScreen.tabCount).toString(), 120, 318, 65);
    }
   break;
   }
   case 2:
    g.setColor(0);
    g.fillRect(0, GameMenuScreen.listBottom + 1, 240, 320 - GameMenuScreen.listBottom);
    if (!GameMenuScreen.panelShown[GameMenuScreen.panelIndex])
    {
     // scrollTop is the cursor's position inside the four-row window, so the offset keeps the
     // cursor on screen. For example, cursorRow 5 and scrollTop 3 with rowHeight 20 give -40.
     // scrollPos then eases toward it by a quarter plus 1 pixel.
     GameMenuScreen.targetScroll = -((GameMenuScreen.cursorRow - GameMenuScreen.scrollTop) * GameMenuScreen.rowHeight);
     if (GameMenuScreen.scrollPos > GameMenuScreen.targetScroll)
     {
      GameMenuScreen.scrollPos -= (GameMenuScreen.scrollPos - GameMenuScreen.targetScroll) / 4 + 1;
     }
     else if (GameMenuScreen.scrollPos < GameMenuScreen.targetScroll)
     {
      GameMenuScreen.scrollPos += (GameMenuScreen.targetScroll - GameMenuScreen.scrollPos) / 4 + 1;
     }
     for (int idx = 0; idx < GameMenuScreen.listCount; ++idx)
     {
      if (GameMenuScreen.listItems[idx][0] != -1)
      {
       int rowY = 213 + idx * GameMenuScreen.rowHeight + GameMenuScreen.scrollPos;
       // Rows are drawn from one row above the window to four rows below its centre line. The
       // tiled strips drawn afterwards cover the parts outside the window.
       if (rowY >= 213 - GameMenuScreen.rowHeight && rowY < 213 + GameMenuScreen.rowHeight * 4)
       {
        g.setColor(0);
        if (idx == GameMenuScreen.cursorRow)
        {
         if (!GameMenuScreen.detailOpen && GameMenuScreen.frameCounter % 6 < 3)
         {
          g.setColor(4013373);
         }
         if (GameMenuScreen.detailOpen)
         {
          g.setColor(10592673);
         }
         g.fillRect(1, rowY - GameMenuScreen.rowHeight / 2 - 1, 228, GameMenuScreen.rowHeight);
        }
        short dotSize = SpriteCache.spriteDefs[13][3];
        for (int dot = 0; dot < GameMenuScreen.listItems[idx][0] + 1; ++dot)
        {
         // Dots overlap by half their width and are drawn right to left from x 218.
         SpriteCache.drawSprite(13, 218 - dotSize / 2 * dot - 1, rowY + dotSize / 2, 0, 0);
        }
        SpriteCache.drawText(g, 1, new StringBuffer().append(idx + 1).append(".").toString(), 12, rowY, 3);
        SpriteCache.drawText(g, 1, new StringBuffer().append("   ").append(Main.texts[83 + GameMenuScreen.levelIds[GameMenuScreen.listItems[idx][1]]]).toString(), 12, rowY, 6);
        g.setColor(7829367);
        g.drawRect(-1, rowY - GameMenuScreen.rowHeight / 2 - 1, 230, GameMenuScreen.rowHeight);
       }
      }
     }
     g.setColor(10592673);
     g.drawRect(229, 213 - GameMenuScreen.rowHeight / 2 - 1, 10, 4 * GameMenuScreen.rowHeight);
     // The thumb fills the track when four or fewer entries exist. Otherwise it shrinks to 4 /
     // listCount of it. For example, 8 entries give half the track.
     int thumbH = 4 * GameMenuScreen.rowHeight - 4;
     if (GameMenuScreen.listCount > 4)
     {
      thumbH = thumbH * 4 / GameMenuScreen.listCount;
     }
     g.fillRect(231, 213 - GameMenuScreen.rowHeight / 2 + 1 + (4 * GameMenuScreen.rowHeight - 4) * (GameMenuScreen.cursorRow - GameMenuScreen.scrollTop) / GameMenuScreen.listCount, 7, thumbH + 1);
     SpriteCache.tileImage(g, 1, 0, GameMenuScreen.listBottom + 1, 240, GameMenuScreen.rowHeight);
     SpriteCache.tileImage(g, 1, 0, 213 - GameMenuScreen.rowHeight / 2 + GameMenuScreen.rowHeight * 4, 240, GameMenuScreen.rowHeight * 3);
     g.setColor(7829367);
     g.drawRect(-1, 213 - GameMenuScreen.rowHeight / 2 - 1, 230, GameMenuScreen.rowHeight * 4);
     GameMenuScreen.drawFrame(g, 213 - GameMenuScreen.rowHeight / 2, GameMenuScreen.rowHeight * 4, GameMenuScreen.rowHeight);
     SpriteCache.drawText(g, 1, Main.texts[171], 12, 213 - GameMenuScreen.rowHeight - 2, 6);
     SpriteCache.drawText(g, 1, Main.texts[GameMenuScreen.rowLabelKeys[0]].substring(0, Main.texts[GameMenuScreen.rowLabelKeys[0]].length() - 1),
     218, 213 - GameMenuScreen.rowHeight - 2, 10);
    }
    else
    {
     SpriteCache.tileImage(g, 1, 0, GameMenuScreen.listBottom + 1, 240, 320 - GameMenuScreen.listBottom);
    }
    // The header art is clipped to the band between headerHeight and listBottom. Sprite 63 is
    // drawn again at the far side with transform 2, and the full clip is then restored.
    g.setClip(0, GameMenuScreen.headerHeight, 240, GameMenuScreen.listBottom - GameMenuScreen.headerHeight);
    GameMenuScreen.listBottom = 173;
    g.setColor(0);
    g.fillRect(0, GameMenuScreen.headerHeight, 240, GameMenuScreen.listBottom - SpriteCache.spriteDefs[64][4] + 1);
    SpriteCache.drawSprite(63, 0, GameMenuScreen.listBottom - SpriteCache.spriteDefs[64][4] + 1, 0, 0);
    SpriteCache.drawSprite(64, SpriteCache.spriteDefs[63][3] + SpriteCache.spriteDefs[64][5], GameMenuScreen.listBottom - SpriteCache.spriteDefs[64][4] + 1, 0, 0);
    SpriteCache.drawSprite(63, SpriteCache.spriteDefs[63][3] + SpriteCache.spriteDefs[64][3], GameMenuScreen.listBottom - SpriteCache.spriteDefs[64][4] + 1, 0, 2);
    g.setClip(0, 0, 240, 320);
    g.setColor(8847360);
    g.fillRect(0, GameMenuScreen.headerHeight, 240, 1);
    g.fillRect(0, GameMenuScreen.listBottom, 240, 1);
    FlowController.drawBackdrop(g, 0, 0, 240, FlowController.headerHeight);
    SpriteCache.drawText(g, 0, Main.texts[GameMenuScreen.titleKeys[GameMenuScreen.selectedItem]], 120, 16, 3);
    if (!GameMenuScreen.panelShown[GameMenuScreen.panelIndex])
    {
     if (GameMenuScreen.panelX > 180)
     {
      GameMenuScreen.panelX -= (GameMenuScreen.panelX - 180) / 3 + 1;
     }
     if (!GameMenuScreen.detailOpen)
     {
      int boxX = 12;
      // The speech box sits above the panel sprite and uses SpriteCache.lineCount lines of height
      // for its frame.
      int boxY = GameMenuScreen.listBottom - SpriteCache.spriteDefs[40][6] + 16;
      int boxW = 120;
      SpriteCache.tileImage(g, 0, boxX - 6, boxY - 6, boxW + 6, SpriteCache.lineCount * (SpriteCache.lineHeight[1] - 2) + 6);
      g.setColor(12582912);
      g.drawRect(boxX - 6, boxY - 6, boxW + 6, SpriteCache.lineCount * (SpriteCache.lineHeight[1] - 2) + 6);
      SpriteCache.drawWrappedIds(g, GameMenuScreen.dialogKey, boxX, boxY, boxW, 1, SpriteCache.lineHeight[1] - 2, 20, (GameMenuScreen.frameCounter - 1) * 2);
     }
     else
     {
      SpriteCache.drawText(g, 0, Main.texts[210], 60, ReelWheel.baseY - 24 - 1, 3);
      ReelWheel.draw(g, -1);
     }
     SpriteCache.drawSprite(40, GameMenuScreen.panelX, GameMenuScreen.listBottom - 1, 0, 0);
     // Sprite 130 shows for 79 of every 200 frames, and otherwise blink sprite 131 shows for 3 of
     // every 60.
     if (GameMenuScreen.frameCounter % 200 > 120)
     {
      SpriteCache.drawSprite(130, GameMenuScreen.panelX, GameMenuScreen.listBottom - 1, 0, 0);
     }
     else if (Main.frameCounter % 60 < 3)
     {
      SpriteCache.drawSprite(131, GameMenuScreen.panelX, GameMenuScreen.listBottom - 1, 0, 0);
     }
    }
   break;
   case 3:
    FlowController.drawBackdrop(g, 0, 0, 240, FlowController.headerHeight);
    SpriteCache.drawText(g, 0, Main.texts[GameMenuScreen.titleKeys[GameMenuScreen.selectedItem]], 120, GameMenuScreen.titleY, 3);
    if (GameMenuScreen.subState == 0 || GameMenuScreen.subState == 1)
    {
     SpriteCache.drawSprite(50, 0, SpriteCache.spriteDefs[21][4], 0, 0);
     g.setColor(8847360);
     g.fillRect(0, GameMenuScreen.headerHeight, 240, 1);
     g.fillRect(0, GameMenuScreen.headerHeight + GameMenuScreen.footerHeight - 1, 240, 1);
     SpriteCache.tileImage(g, 1, 0, GameMenuScreen.headerHeight + GameMenuScreen.footerHeight, 240, 320 - (GameMenuScreen.headerHeight + GameMenuScreen.footerHeight));
    }
    else
    {
     SpriteCache.tileImage(g, 1, 0, GameMenuScreen.headerHeight, 240, 320 - GameMenuScreen.headerHeight + 1);
    }
    if (GameMenuScreen.panelShown[GameMenuScreen.panelIndex])
    {
    }
    else if (GameMenuScreen.subState == 0)
    {
     ReelWheel.draw(g, -1);
    }
    else if (GameMenuScreen.subState == 1)
    {
     g.setColor(0);
     g.fillRect(0, GameMenuScreen.listMidY - GameMenuScreen.rowSpacing / 2 - 2, 240, GameMenuScreen.rowSpacing * 3 + 4);
     // Moves scrollPos back to 0 after handleInput offsets it by one rowSpacing. The highlight bar
     // is drawn only once it has settled.
     if (GameMenuScreen.scrollPos > 0)
     {
      GameMenuScreen.scrollPos -= (GameMenuScreen.scrollPos - GameMenuScreen.targetScroll) / 4 + 1;
     }
     else if (GameMenuScreen.scrollPos < 0)
     {
      GameMenuScreen.scrollPos += (GameMenuScreen.targetScroll - GameMenuScreen.scrollPos) / 4 + 1;
     }
     else if (GameMenuScreen.scrollPos == 0)
     {
      g.setColor(GameMenuScreen.detailMode == 1 ? 10592673 : 4013373);
      g.fillRect(0, GameMenuScreen.listMidY + GameMenuScreen.rowSpacing / 2, 240, GameMenuScreen.rowSpacing);
     }
     // three visible rows: previous, selected and next, wrapping around
     for (int row = 0; row < 3; ++row)
     {
      // scrollTop is reused as the rank index. Row 0 is the cursor, row 1 the next rank and row 2
      // the previous one, modulo rankCount, and rowY puts row 2 at the top and row 0 in the
      // middle. For example, cursorRow 0 shows ranks 9, 0 and 1 from top to bottom.
      GameMenuScreen.scrollTop = (GameMenuScreen.cursorRow + row + GameMenuScreen.rankCount + (row == 2 ? -3 : 0)) % GameMenuScreen.rankCount;
      int rowY = GameMenuScreen.listMidY + (row + 1 + 3) % 3 * GameMenuScreen.rowSpacing + GameMenuScreen.scrollPos;
      if (rowY <= GameMenuScreen.listMidY - 1 || rowY >= GameMenuScreen.listMidY + GameMenuScreen.rowSpacing + GameMenuScreen.rowSpacing + 1)
      {
       continue;
      }
      SpriteCache.drawText(g, 1, new StringBuffer().append(GameMenuScreen.scrollTop + 1).append(".").toString(), 20, rowY, 3);
      if (GameMenuScreen.scrollTop < GameMenuScreen.unlockedRows)
      {
       SpriteCache.drawText(g, 1, new StringBuffer().append("   ").append(Main.texts[GameMenuScreen.rankKeys[GameMenuScreen.scrollTop]]).append(" ").append(Main.texts[193]).toString(), 20, rowY, 6);
       // The last bonusRows named rows blink text 205 every 3 frames until key 5 clears bonusRows.
       if (GameMenuScreen.scrollTop >= GameMenuScreen.unlockedRows - GameMenuScreen.bonusRows && Main.frameCounter % 6 < 3)
       {
        SpriteCache.drawText(g, 1, Main.texts[205], 230, rowY, 10);
       }
      }
      else
      {
       SpriteCache.drawText(g, 1, new StringBuffer().append("   ").append(Main.texts[271]).toString(), 20, rowY, 6);
      }
      g.setColor(7829367);
      if (row == 2)
      {
       g.fillRect(0, rowY - GameMenuScreen.rowSpacing / 2, 240, 1);
      }
      g.fillRect(0, rowY + GameMenuScreen.rowSpacing / 2, 240, 1);
     }
     GameMenuScreen.drawFrame(g, GameMenuScreen.listMidY - GameMenuScreen.rowSpacing / 2, GameMenuScreen.rowSpacing * 3 + 2, GameMenuScreen.rowSpacing);
     g.setColor(4013373);
     g.fillRect(0, GameMenuScreen.listTop, 240, GameMenuScreen.rowBarHeight);
     g.setColor(16777215);
     g.drawRect(-1, GameMenuScreen.listTop, 242, GameMenuScreen.rowBarHeight);
     if (GameMenuScreen.tutorialActive)
     {
      GameCanvas.leftSoftKey = 1;
      GameCanvas.rightSoftKey = 5;
      if (!GameMenuScreen.panelShown[GameMenuScreen.panelIndex])
      {
       GameCanvas.leftSoftKey = 1;
       GameCanvas.rightSoftKey = 2;
      }
     }
     if (!GameMenuScreen.panelShown[GameMenuScreen.panelIndex] && GameMenuScreen.detailMode == 0)
     {
      // The code is the literal "PT08_", the rank's name text and the screen size 240x320.
      // handleInput upper-cases it into the download address, and here it is revealed two
      // characters per frame.
      GameMenuScreen.wallpaperCode = new StringBuffer().append("PT08_").append(Main.texts[GameMenuScreen.wallpaperNameKeys[GameMenuScreen.cursorRow]]).append("_").append(240).append("x").append(320).toString();
      String quoted = new StringBuffer().append("'").append(GameMenuScreen.wallpaperCode).append("'").toString();
      SpriteCache.drawText(g, 1, quoted.substring(0, Math.min(quoted.length(), GameMenuScreen.frameCounter * 2)), 120 - SpriteCache.measureText(1, quoted) / 2, GameMenuScreen.listTop + GameMenuScreen.rowBarHeight / 2 + 1, 6);
     }
     if (GameMenuScreen.detailMode == 1)
     {
      g.setColor(0);
      g.fillRect(0, GameMenuScreen.headerHeight, 240, GameMenuScreen.footerHeight - GameMenuScreen.headerHeight * 2);
      SpriteCache.drawWrappedIds(g, GameMenuScreen.hintKeys[0], 12, GameMenuScreen.headerHeight + SpriteCache.lineHeight[1], 216, 1, SpriteCache.lineHeight[1] - 3, 6, GameMenuScreen.frameCounter * 2);
     }
    }
    else if (GameMenuScreen.subState == 2)
    {
     ReelWheel.draw(g, -1);
     SpriteCache.drawWrappedIds(g, GameMenuScreen.hintKeys[1], 12, GameMenuScreen.headerHeight * 2 + SpriteCache.lineHeight[1], 216, 1, SpriteCache.lineHeight[1] - 2, 6, GameMenuScreen.frameCounter * 2);
    }
    else if (GameMenuScreen.subState == 3)
    {
     // Waiting view: text 281 when lastEvent is -1 and text 283 otherwise, with text 285 blinking
     // below for 12 of every 20 frames.
     SpriteCache.drawText(g, 0, GameScreen.lastEvent == -1 ? Main.texts[281] : Main.texts[283], 120, 159, 65);
     if (GameMenuScreen.frameCounter % 20 < 12)
     {
      SpriteCache.drawText(g, 1, Main.texts[285], 120, 161, 17);
     }
    }
    else if (GameMenuScreen.subState == 5)
    {
     // Shows ten rows of three GameScreen columns, one font line apart starting two lines down.
     for (int row = 0; row < 10; ++row)
     {
      SpriteCache.drawText(g, 0, GameScreen.rows[row][0], 26, (row + 2) * SpriteCache.lineHeight[0], 10);
      SpriteCache.drawText(g, 1, " " + GameScreen.rows[row][1], 26, (row + 2) * SpriteCache.lineHeight[0], 6);
      SpriteCache.drawText(g, 0, GameScreen.rows[row][2], 225, (row + 2) * SpriteCache.lineHeight[0], 10);
     }
    }
    else if (GameMenuScreen.subState == 4)
    {
     SpriteCache.drawText(g, 0, Main.texts[GameMenuScreen.messageKeyA], 120, 158, 65);
     if (GameMenuScreen.frameCounter % 20 < 12)
     {
      SpriteCache.drawText(g, 1, Main.texts[GameMenuScreen.messageKeyB], 120, 162, 17);
     }
    }
   break;
   default:
   break;
  }
  // The tutorial overlay either shows the skip popup (text 272) or the current panel line,
  // revealed two characters per tick.
  if (GameMenuScreen.tutorialActive && GameMenuScreen.panelShown[GameMenuScreen.panelIndex])
  {
   if (GameMenuScreen.inDialogChoice)
   {
    DartsGame.pendingText = 272;
    DartsGame.drawPopup(g);
   }
   else
   {
    if (!Main.paused)
    {
     GameMenuScreen.textScrollTimer++;
    }
    int boxH = 106;
    int rowSpan = SpriteCache.lineHeight[1] - 3;
    // The box is at least 106 pixels tall and grows with the wrapped line count. For example, 9
    // lines with rowSpan 12 give 8 * 12 + 24 = 120. Its bottom edge always stays at y 294.
    if ((SpriteCache.lineCount - 1) * rowSpan + rowSpan * 2 > boxH)
    {
     boxH = (SpriteCache.lineCount - 1) * rowSpan + rowSpan * 2;
    }
    int boxTop = 294 - boxH;
    if (GameMenuScreen.screenState == -1 || GameMenuScreen.screenState == 1)
    {
     SpriteCache.tileImage(g, 0, 0, boxTop, 240, boxH);
    }
    else
    {
     g.setColor(0);
     g.fillRect(0, boxTop, 240, boxH);
    }
    g.setColor(11415855);
    g.fillRect(0, boxTop, 240, 1);
    g.fillRect(0, boxTop + boxH, 240, 1);
    // While the panel slides in toward 220, the reveal timer is held at 0, so the text starts only
    // once the panel has arrived.
    if (GameMenuScreen.panelX > 220)
    {
     GameMenuScreen.panelX -= (GameMenuScreen.panelX - 220) / 3 + 1;
     GameMenuScreen.textScrollTimer = 0;
    }
    SpriteCache.drawSprite(39, GameMenuScreen.panelX, boxTop + boxH - 1, 0, 0);
    if (Main.frameCounter % 70 < 3)
    {
     SpriteCache.drawSprite(128, GameMenuScreen.panelX, boxTop + boxH - 1, 0, 0);
    }
    int textY = boxTop + boxH / 2 - (SpriteCache.lineCount - 1) * rowSpan / 2;
    SpriteCache.drawWrappedIds(g, GameMenuScreen.dialogLines[GameMenuScreen.panelIndex][GameMenuScreen.lineIndex], 12, textY, 144, 1, SpriteCache.lineHeight[1] - 3, 6, (GameMenuScreen.textScrollTimer - 1) * 2);
   }
  }
 }

 /**
  * Draws one statistics row: the label from rowLabelKeys and a right-aligned value chosen by
  * index. Indexes without a case (3 and 10) draw only their label. The tabs request only the
  * indexes listed in tabEntries.
  */
 static void drawStatRow(Graphics g, int rowY, int index)
 {
  int labelX = 30;
  int valueX = 210;
  SpriteCache.drawText(g, 1, Main.texts[GameMenuScreen.rowLabelKeys[index]], labelX, rowY, 6);
  switch (index)
  {

   case 0:
    // Difficulty + 1 icons, drawn right to left from valueX, each one icon width plus 1 pixel
    // apart.
    for (int k = 0; k < GameMenuScreen.difficulty + 1; ++k)
    {
     SpriteCache.drawSprite(13, valueX - SpriteCache.spriteDefs[13][3] / 2 - (SpriteCache.spriteDefs[13][3] + 1) * k - 1, rowY + SpriteCache.spriteDefs[13][3] / 2 - 1, 0, 0);
    }
   break;
   case 1:
    SpriteCache.drawText(g, 1, String.valueOf(GameMenuScreen.score), valueX, rowY, 10);
   break;
   case 2:
    // Difficulty 4 has no next target, so a dash is shown instead of reading scoreThresholds[4].
    if (GameMenuScreen.difficulty == 4)
    {
     SpriteCache.drawText(g, 1, "-", valueX, rowY, 10);
    }
    else
    {
     SpriteCache.drawText(g, 1, String.valueOf(GameMenuScreen.scoreThresholds[GameMenuScreen.difficulty]), valueX, rowY, 10);
    }
   break;
   case 4:
    SpriteCache.drawText(g, 1, String.valueOf(GameMenuScreen.winCount), valueX, rowY, 10);
   break;
   case 5:
    SpriteCache.drawText(g, 1, String.valueOf(GameMenuScreen.lossCount), valueX, rowY, 10);
   break;
   case 6:
    // Wins alone give 100 and no wins gives 0. For example, 3 wins and 1 loss give 300 / 4 = 75.
    GameMenuScreen.winPercent = 0;
    if (GameMenuScreen.winCount > 0)
    {
     GameMenuScreen.winPercent = 100;
     if (GameMenuScreen.lossCount > 0)
     {
      GameMenuScreen.winPercent = GameMenuScreen.winCount * 100 / (GameMenuScreen.lossCount + GameMenuScreen.winCount);
     }
    }
    SpriteCache.drawText(g, 1, new StringBuffer().append(GameMenuScreen.winPercent).append("%").toString(), valueX, rowY, 10);
   break;
   case 7:
    SpriteCache.drawText(g, 1, String.valueOf(GameMenuScreen.drawCount), valueX, rowY, 10);
   break;
   case 8:
    SpriteCache.drawText(g, 1, String.valueOf(GameMenuScreen.missCount), valueX, rowY, 10);
   break;
   case 9:
    SpriteCache.drawText(g, 1, String.valueOf(GameMenuScreen.dartsThrown), valueX, rowY, 10);
   break;
   case 11:
    SpriteCache.drawText(g, 1, new StringBuffer().append(GameMenuScreen.unlockCount).append("/").append(10).toString(), valueX, rowY, 10);
   break;
   case 12:
    SpriteCache.drawText(g, 1, new StringBuffer().append(GameMenuScreen.completedCount).append("/").append(GameMenuScreen.levelCount).toString(), 210, rowY, 10);
   break;
   case 13:
    if (GameMenuScreen.visibleCount >= 4)
    {
     SpriteCache.drawText(g, 1, "-", valueX, rowY, 10);
    }
    else
    {
     SpriteCache.drawText(g, 1, String.valueOf(GameMenuScreen.levelThresholds[GameMenuScreen.visibleCount]), valueX, rowY, 10);
    }
   break;
   case 14:
    // Play time is savedTime plus the time since startTime. For example, 3725000 ms splits into 1
    // hour, 2 minutes and 5 seconds, drawn as the three right-aligned pieces "1:", "02:" and "05".
    GameMenuScreen.elapsedDelta = System.currentTimeMillis() - GameMenuScreen.startTime;
    GameMenuScreen.totalTime = GameMenuScreen.savedTime + GameMenuScreen.elapsedDelta;
    int secs = (int)(GameMenuScreen.totalTime % 60000L / 1000L);
    int mins = (int)(GameMenuScreen.totalTime % 3600000L / 60000L);
    int hours = (int)(GameMenuScreen.totalTime / 3600000L);
    String blank = "";
    String secText;
    if (secs < 10)
    {
     secText = new StringBuffer().append("0").append(secs).toString();
    }
    else
    {
     secText = String.valueOf(secs);
    }
    SpriteCache.drawText(g, 1, secText, valueX, rowY, 10);
    String minText;
    if (mins < 10)
    {
     minText = new StringBuffer().append("0").append(mins).append(":").toString();
    }
    else
    {
     minText = new StringBuffer().append(mins).append(":").toString();
    }
    // The pieces are offset by the widths of " 00" and " 00: 00" so that each ends before the next
    // one starts.
    SpriteCache.drawText(g, 1, minText, valueX - SpriteCache.measureText(1, " 00"), rowY, 10);
    SpriteCache.drawText(g, 1, new StringBuffer().append(hours).append(":").toString(), valueX - SpriteCache.measureText(1, " 00: 00"), rowY, 10);
   break;
   default:
   break;
  }
 }

 /**
  * Frames a band from top to top + height. A dark red bar of barThickness - 2 sits on each side,
  * with bright red lines just outside. A staircase of 2-pixel strips fades from red 255 by 10 per
  * step: toward the left above the band and toward the right below it. For example, barThickness
  * 26 gives 13 strips, and the last one at step 24 has red 15.
  */
 static void drawFrame(Graphics g, int top, int height, int barThickness)
 {
  g.setColor(8847360);
  g.fillRect(0, top - barThickness, 240, barThickness - 2);
  g.fillRect(0, top + height, 240, barThickness - 2);
  g.setColor(255, 10, 10);
  g.fillRect(0, top - 3, 240, 1);
  g.fillRect(0, top + height + 1, 240, 1);
  for (int step = 0; step < barThickness; step += 2)
  {
   g.setColor(255 - step * 10, 10, 10);
   g.fillRect(0, top - 4 - step, 120 - barThickness - barThickness / 2 - step, 2);
   g.fillRect(120 + barThickness + barThickness / 2 + step, top + height + 1 + step, 120, 2);
  }
 }

 /**
  * Paints the title backdrop: mode 0 adds the flash animation and mode 1 adds the sweeping light
  * lanes. Both modes then share the bottom sprite and the blinking corner sprites, and in title
  * mode 0 an occasional sparkle is added.
  */
 static void drawBackground(Graphics g)
 {
  if (GameMenuScreen.backgroundMode == 0)
  {
   SpriteCache.drawSprite(53, 0, 0, 0, 0);
   // This starts once every Main.fps * 1000 ticks, or when KEY_NUM0 is held, but never while one is
   // already running.
   if ((Main.frameCounter % (Main.fps * 1000) == 0 || GameCanvas.checkKey(Canvas.KEY_NUM0, true)) && !GameMenuScreen.flashActive)
   {
    GameMenuScreen.flashActive = true;
    GameMenuScreen.flashX = -24;
    GameMenuScreen.flashBaseY = 17;
    GameMenuScreen.flashStep = 0;
    GameMenuScreen.flashPhase = 0;
    GameMenuScreen.flashState = 0;
   }
   if (GameMenuScreen.flashActive)
   {
    int startX = GameMenuScreen.flashX;
    // The table is indexed modulo length - 1, which is 41, and it bobs the flash vertically
    // between +1 and +9 pixels.
    int waveY = GameMenuScreen.flashBaseY + GameMenuScreen.flashWaveTable[GameMenuScreen.flashPhase % (GameMenuScreen.flashWaveTable.length - 1)];
    int size = 24;
    int thick = size / 3;
    // States 0 and 2 move right by 1 each frame. Past x 160, state 0 stops in state 1 for 120
    // steps, and state 2 then runs until x passes 245.
    if (GameMenuScreen.flashState == 0 || GameMenuScreen.flashState == 2)
    {
     if (GameMenuScreen.frameCounter % 2 == 0)
     {
      GameMenuScreen.flashPhase++;
     }
     GameMenuScreen.flashX++;
     if (GameMenuScreen.flashX > 160 && GameMenuScreen.flashState == 0)
     {
      GameMenuScreen.flashState = 1;
     }
     if (GameMenuScreen.flashX > 245)
     {
      GameMenuScreen.flashActive = false;
     }
    }
    else if (GameMenuScreen.flashState == 1)
    {
     ++GameMenuScreen.flashStep;
     g.setColor(GameMenuScreen.flashStep % 2 == 0 ? 16776960 : 12303291);
     int beam = 4;
     // The beam half-width rises over steps 0 to 30, holds at 4 until step 90 and shrinks back to
     // 0 by step 120. For example, step 15 gives a half-width of 2, a 4-pixel bar.
     if (GameMenuScreen.flashStep < 30)
     {
      beam = 4 * GameMenuScreen.flashStep / 30;
     }
     else if (GameMenuScreen.flashStep > 90)
     {
      beam = 4 - 4 * (GameMenuScreen.flashStep - 90) / 30;
     }
     g.fillRect(GameMenuScreen.flashX + size / 2 - beam, waveY, beam * 2, 120);
     if (GameMenuScreen.flashStep >= 120)
     {
      GameMenuScreen.flashState = 2;
     }
     if (GameMenuScreen.flashStep > 30 && GameMenuScreen.flashStep < 90)
     {
      // During the full beam, a black 1x2 mark climbs from waveY + 29 at step 31 to waveY + 0 at
      // step 89.
      int tickY = waveY + (90 - GameMenuScreen.flashStep) / 2;
      g.setColor(0);
      g.fillRect(GameMenuScreen.flashX + size / 2 - 1, tickY, 1, 2);
     }
    }
    g.setColor(6710886);
    g.fillRoundRect(startX, waveY, size, thick, 6, 6);
    g.setColor(10066329);
    g.fillRect(startX + size / 4, waveY - 1, size / 2 + 1, 1);
    g.fillRect(startX + size / 4, waveY + thick, size / 2 + 1, 1);
    // Three coloured dots, 9 pixels apart, cycle with flashPhase modulo 27. Any dot past the
    // body's right edge is skipped, and dots on an edge are drawn 1 pixel wide.
    int stride = size / 3 + 1;
    for (int tone = 0; tone < 3; ++tone)
    {
     g.setColor(50 + tone * 100, 255 - tone * 100, tone == 1 ? 255 : 50);
     int dotX = startX + (tone * stride + GameMenuScreen.flashPhase) % (stride * 3);
     if (dotX < startX + size)
     {
      g.fillRect(dotX, waveY + thick / 2, dotX == startX || dotX == startX + size - 1 ? 1 : 2, 2);
     }
    }
   }
  }
  else if (GameMenuScreen.backgroundMode == 1)
  {
   g.setColor(2, 24, 80);
   g.fillRect(0, 0, 240, 17);
   SpriteCache.drawSprite(53, 0, 16, 0, 0);
   for (int lane = 0; lane < 3; ++lane)
   {
    int laneBase = GameMenuScreen.laneCenters[lane];
    int laneMin = GameMenuScreen.laneCenters[lane] - GameMenuScreen.laneWidths[lane] / 2;
    int laneX;
    // Each lane's end sweeps forward for laneWidths frames and back for the same count. For
    // example, lane 1 (centre 180, width 48) at frame 60 has 60 % 96 = 60, which is not below 48,
    // so laneX is 156 + (48 - 12) = 192.
    if (Main.frameCounter % (GameMenuScreen.laneWidths[lane] * 2) < GameMenuScreen.laneWidths[lane])
    {
     laneX = laneMin + Main.frameCounter % GameMenuScreen.laneWidths[lane];
    }
    else
    {
     laneX = laneMin + (GameMenuScreen.laneWidths[lane] - Main.frameCounter % GameMenuScreen.laneWidths[lane]);
    }
    int startY = 80;
    int endY = 0;
    int dx = laneX - laneBase;
    int dy = endY - startY;
    int spare = startY;
    int px = laneBase;
    int accum = 0;
    int stepX = 1;
    int stepY = 1;
    if (dx < 0)
    {
     stepX = -1;
     dx = -dx;
    }
    if (endY < startY)
    {
     stepY = -1;
     dy = -dy;
    }
    // After taking absolute values dy is 80, and dx is capped at 79 so the x step per row stays
    // below one pixel.
    if (dx > dy - 1)
    {
     dx = dy - 1;
    }
    // Bresenham-style line with fading colour
    for (int row = 0; row <= dy; ++row)
    {
     // Each row fades from white-blue toward a floor of 25 and widens by 1 pixel every 12 rows. At
     // row 80 the shade is 95.
     int shade = 255 - row * 2;
     if (shade < 25)
     {
      shade = 25;
     }
     g.setColor(shade, shade, 255);
     g.fillRect(px, startY + row * stepY, 1 + row / 12, 1);
     accum += dx;
     // The error term steps x once twice the accumulated dx reaches dy.
     if (accum << 1 >= dy)
     {
      px += stepX;
      accum -= dy;
     }
    }
   }
  }
  SpriteCache.drawSprite(54, 0, 320 - GameMenuScreen.titleHeight, 0, 0);
  // Sprite 98 blinks over a 30-frame cycle and sprite 100 over a 60-frame cycle.
  if (GameMenuScreen.frameCounter % 30 < 15)
  {
   SpriteCache.drawSprite(98, GameMenuScreen.spriteAnchors[1][0], GameMenuScreen.spriteAnchors[1][1], 0, 0);
  }
  if (GameMenuScreen.frameCounter % 60 < 30)
  {
   SpriteCache.drawSprite(100, GameMenuScreen.spriteAnchors[2][0], GameMenuScreen.spriteAnchors[2][1], 0, 0);
  }
  if (!GameMenuScreen.fullVersion)
  {
   SpriteCache.drawSprite(143, GameMenuScreen.spriteAnchors[4][0], GameMenuScreen.spriteAnchors[4][1], 0, 0);
  }
  else if (GameMenuScreen.frameCounter % 200 > 50)
  {
   SpriteCache.drawSprite(101, GameMenuScreen.spriteAnchors[3][0], GameMenuScreen.spriteAnchors[3][1], 0, 0);
  }
  else if (GameMenuScreen.frameCounter != 0 && Math.abs(GameCanvas.random.nextInt() % GameMenuScreen.frameCounter % 200) > 10)
  {
   SpriteCache.drawSprite(101, GameMenuScreen.spriteAnchors[3][0], GameMenuScreen.spriteAnchors[3][1], 0, 0);
  }
  if (GameMenuScreen.screenState == -1 && GameMenuScreen.backgroundMode == 0)
  {
   // A sparkle starts on a frame that is a multiple of 25 and wins a random one-in-three draw, and
   // only when none is active. Index 0 or 1 picks both the sprite and the route.
   if (GameCanvas.random.nextInt() % 3 == 0 && GameMenuScreen.frameCounter % 25 == 0 && GameMenuScreen.sparkleIndex == -1)
   {
    GameMenuScreen.sparkleIndex = (byte)Math.abs(GameCanvas.random.nextInt() % 2);
    GameMenuScreen.sparkleTimer = 0;
   }
   if (GameMenuScreen.sparkleIndex != -1)
   {
    GameMenuScreen.sparkleTimer++;
    // Each axis advances by its route delta divided by 40, computed with integer division, over 40
    // ticks. For example, route 0 moves x from 0 by 12 per tick to 480.
    GameMenuScreen.sparkleX = GameMenuScreen.sparkleRoutes[GameMenuScreen.sparkleIndex][0] + (GameMenuScreen.sparkleRoutes[GameMenuScreen.sparkleIndex][2] - GameMenuScreen.sparkleRoutes[GameMenuScreen.sparkleIndex][0]) / 40 * GameMenuScreen.sparkleTimer;
    GameMenuScreen.sparkleY = GameMenuScreen.sparkleRoutes[GameMenuScreen.sparkleIndex][1] + (GameMenuScreen.sparkleRoutes[GameMenuScreen.sparkleIndex][3] - GameMenuScreen.sparkleRoutes[GameMenuScreen.sparkleIndex][1]) / 40 * GameMenuScreen.sparkleTimer;
    SpriteCache.drawSprite(96 + GameMenuScreen.sparkleIndex, GameMenuScreen.sparkleX, GameMenuScreen.sparkleY, 0, 0);
    if (GameMenuScreen.sparkleTimer >= 40)
    {
     GameMenuScreen.sparkleIndex = -1;
    }
   }
  }
 }

 /**
  * Handles keys in priority order: unpausing, then a pending tutorial panel, which always consumes
  * the frame, then the current state.
  */
 static void handleInput()
 {
  if (Main.paused)
  {
   if (Main.keyPressed(5, true))
   {
    Main.paused = false;
    GameMenuScreen.messageTimer = 0;
    if (!GameMenuScreen.bonusActive)
    {
     MusicPlayer.requestTrack((byte)5, true, 500);
    }
   }
   return;
  }
  if (GameMenuScreen.panelShown[GameMenuScreen.panelIndex])
  {
   if (!GameMenuScreen.inDialogChoice)
   {
    // Key 5 offers to skip the tutorial. The wheel starts on row 1, so an immediate confirm keeps
    // the tutorial.
    if (Main.keyPressed(5, true))
    {
     ReelWheel.setupList(GameMenuScreen.buttonKeys, 120, 160, 24, 0, GameMenuScreen.buttonKeys.length, 8, 65535, 1, 0, 0, 0, true);
     ReelWheel.selected = 1;
     GameMenuScreen.inDialogChoice = true;
    }
    else if (Main.keyPressed(4, true))
    {
     // paint reveals (timer - 1) * 2 characters, so length / 2 + 1 completes the line. The first
     // key 4 press finishes the reveal and the second one advances.
     if (GameMenuScreen.textScrollTimer < Main.texts[GameMenuScreen.dialogLines[GameMenuScreen.panelIndex][GameMenuScreen.lineIndex][0]].length() / 2)
     {
      GameMenuScreen.textScrollTimer = Main.texts[GameMenuScreen.dialogLines[GameMenuScreen.panelIndex][GameMenuScreen.lineIndex][0]].length() / 2 + 1;
     }
     else
     {
      GameMenuScreen.textScrollTimer = 0;
      ++GameMenuScreen.lineIndex;
      if (GameMenuScreen.panelIndex == 1 && GameMenuScreen.lineIndex == 3 && !Main.onlineEnabled)
      {
       GameMenuScreen.lineIndex += 2;
      }
      if (GameMenuScreen.lineIndex >= GameMenuScreen.dialogLines[GameMenuScreen.panelIndex].length)
      {
       GameMenuScreen.panelShown[GameMenuScreen.panelIndex] = false;
       GameMenuScreen.lineIndex = 0;
       GameMenuScreen.frameCounter = 0;
       // tutorialActive only clears once every panel is done. Otherwise the other panels still
       // show when their states are entered.
       for (int _idx = 0; _idx < GameMenuScreen.panelShown.length; ++_idx)
       {
        if (GameMenuScreen.panelShown[_idx])
        {
         return;
        }
       }
       GameMenuScreen.tutorialActive = false;
      }
     }
    }
   }
   else if (GameMenuScreen.inDialogChoice)
   {
    ReelWheel.handleInput();
    if (ReelWheel.stopped)
    {
     // Row 0 ends the whole tutorial and saves. State 3 shares ReelWheel with this popup, so its
     // own wheel has to be rebuilt.
     if (ReelWheel.selected == 0)
     {
      GameMenuScreen.tutorialActive = false;
      for (int _idx = 0; _idx < GameMenuScreen.panelShown.length; ++_idx)
      {
       GameMenuScreen.panelShown[_idx] = false;
      }
      GameMenuScreen.inDialogChoice = false;
      GameMenuScreen.saveProgress();
      if (GameMenuScreen.screenState == 3)
      {
       ReelWheel.setupList(GameMenuScreen.subState == 0 ? GameMenuScreen.extrasKeys : GameMenuScreen.buttonKeys, 120, 213, 24, 0, GameMenuScreen.extrasKeys.length, 8, 65535, 1, 0, 0, 0, true);
      }
     }
     else if (ReelWheel.selected == 1)
     {
      GameMenuScreen.inDialogChoice = false;
     }
    }
   }
   return;
  }
  switch (GameMenuScreen.screenState)
  {

   case -1:
    // Each frame where none of the four directions matches the next step resets the sequence. On
    // completion, unlockedModeCount is raised to 10 and saved.
    if (!GameMenuScreen.cheatUnlocked)
    {
     if (Main.keyPressed(0, false) && GameMenuScreen.cheatSequence[GameMenuScreen.cheatIndex] == 0 || Main.keyPressed(1, false) && GameMenuScreen.cheatSequence[GameMenuScreen.cheatIndex] == 1 || Main.keyPressed(2, false) && GameMenuScreen.cheatSequence[GameMenuScreen.cheatIndex] == 2 || Main.keyPressed(3, false) && GameMenuScreen.cheatSequence[GameMenuScreen.cheatIndex] == 3)
     {
      GameMenuScreen.cheatIndex++;
     }
     else
     {
      GameMenuScreen.cheatIndex = 0;
     }
     if (GameMenuScreen.cheatIndex == GameMenuScreen.cheatSequence.length)
     {
      FlowController.unlockedModeCount = 10;
      GameMenuScreen.cheatUnlocked = true;
      GameMenuScreen.saveProgress();
     }
    }
    if (GameMenuScreen.rewardActive)
    {
     if (Main.keyPressed(4, true))
     {
      // Jumping to 6000 skips straight to the 8-tick closing animation.
      GameMenuScreen.rewardTimer = 6000;
     }
    }
    else if (GameMenuScreen.bonusActive)
    {
     if (GameMenuScreen.currentBonus < GameMenuScreen.firstBonusIndex)
     {
      if (Main.keyPressed(4, true))
      {
       // Key 4 first completes the intro text; bonusTimer 1000 reveals (1000 - 8) * 2 characters.
       // A second press opens the two-button choice at x 60 with row 0 preselected.
       if ((GameMenuScreen.bonusTimer - 8) * 2 < Main.texts[GameMenuScreen.bonusTextKeys[GameMenuScreen.currentBonus][0]].length())
       {
        GameMenuScreen.bonusTimer = 1000;
       }
       else
       {
        ReelWheel.setupList(GameMenuScreen.buttonKeys, 60, 137, SpriteCache.lineHeight[1], 0, GameMenuScreen.buttonKeys.length, 8, 65535, 1, 0, 0, 0, true);
        ReelWheel.selected = 0;
        GameMenuScreen.currentBonus = GameMenuScreen.firstBonusIndex;
        GameMenuScreen.bonusTimer = 8;
       }
      }
     }
     else if (GameMenuScreen.currentBonus == GameMenuScreen.firstBonusIndex)
     {
      ReelWheel.handleInput();
      if (ReelWheel.stopped)
      {
       if (ReelWheel.selected == 0)
       {
        GameMenuScreen.currentBonus = GameMenuScreen.secondBonusIndex;
        GameMenuScreen.bonusTimer = 8;
       }
       else if (ReelWheel.selected == 1)
       {
        GameMenuScreen.currentBonus = GameMenuScreen.thirdBonusIndex;
        GameMenuScreen.bonusTimer = 8;
       }
      }
     }
     else if (GameMenuScreen.currentBonus == GameMenuScreen.secondBonusIndex)
     {
      if (Main.keyPressed(4, true))
      {
       // pendingBonus lies in 1..4, so bonusModes[0] is never chosen through an offer.
       FlowController.selectedMode = GameMenuScreen.bonusModes[GameMenuScreen.pendingBonus];
       Main.changeState(3, -1, true, false, 0);
       GameMenuScreen.redrawNeeded = false;
       GameMenuScreen.bonusActive = false;
       GameMenuScreen.pendingBonus = -1;
      }
     }
     else if (GameMenuScreen.currentBonus == GameMenuScreen.thirdBonusIndex)
     {
      if (Main.keyPressed(4, true) && GameMenuScreen.bonusTimer < 6000)
      {
       GameMenuScreen.bonusTimer = 6000;
       GameCanvas.rightSoftKey = 5;
      }
     }
    }
    else if (!GameMenuScreen.optionsOpen)
    {
     if (Main.keyPressed(4, true))
     {
      GameMenuScreen.setState(GameMenuScreen.selectedItem);
     }
     else if (Main.keyPressed(1, true))
     {
      // The offsets add a multiple of menuItemCount so the modulo never sees a negative value.
      // With 4 items, keys 1 and 0 both move by 2, key 3 by +1 and key 2 by -1; from item 2 that
      // gives 0, 0, 3 and 1. With 3 items, key 1 moves by +2 and key 0 by +1.
      GameMenuScreen.selectedItem = (GameMenuScreen.selectedItem + (GameMenuScreen.menuItemCount + 2)) % GameMenuScreen.menuItemCount;
      GameMenuScreen.textCharCount = 0;
     }
     else if (Main.keyPressed(3, true))
     {
      GameMenuScreen.selectedItem = (GameMenuScreen.selectedItem + (GameMenuScreen.menuItemCount + 1)) % GameMenuScreen.menuItemCount;
      GameMenuScreen.textCharCount = 0;
     }
     else if (Main.keyPressed(0, true))
     {
      GameMenuScreen.selectedItem = (GameMenuScreen.selectedItem + (GameMenuScreen.menuItemCount * 2 - 2)) % GameMenuScreen.menuItemCount;
      GameMenuScreen.textCharCount = 0;
     }
     else if (Main.keyPressed(2, true))
     {
      GameMenuScreen.selectedItem = (GameMenuScreen.selectedItem + (GameMenuScreen.menuItemCount * 2 - 1)) % GameMenuScreen.menuItemCount;
      GameMenuScreen.textCharCount = 0;
     }
     else if (Main.keyPressed(5, true))
     {
      // Three rows, or four with vibration support. The vibration row is second to last and the
      // exit row is always last, which matches the row checks in update.
      GameMenuScreen.optionCount = 2;
      GameMenuScreen.optionCount++;
      if (GameCanvas.vibrationSupported)
      {
       GameMenuScreen.optionCount++;
      }
      short[][] list = new short[GameMenuScreen.optionCount][];
      list[0] = GameMenuScreen.optionKeys[0];
      list[1] = GameMenuScreen.optionKeys[1];
      if (GameCanvas.vibrationSupported)
      {
       list[GameMenuScreen.optionCount - 2] = GameMenuScreen.optionKeys[2];
      }
      list[GameMenuScreen.optionCount - 1] = GameMenuScreen.optionKeys[3];
      // The list is centred on y 160 plus the popup offset. For example, four rows start at 160 -
      // 48 = 112 plus DartsGame.popupOffsetY.
      ReelWheel.setupList(list, 120, 160 - GameMenuScreen.optionCount * 24 / 2 + DartsGame.popupOffsetY, 24, 0, GameMenuScreen.optionCount, 8, 65535, 1, 0, 0, 0, true);
      ReelWheel.setPosition(1, MusicPlayer.volumeIndex);
      if (GameCanvas.vibrationSupported)
      {
       ReelWheel.setPosition(GameMenuScreen.optionCount - 2, GameCanvas.vibrationEnabled ? 0 : 1);
      }
      GameCanvas.leftSoftKey = 1;
      GameCanvas.rightSoftKey = 2;
      GameMenuScreen.optionsOpen = true;
     }
    }
   break;
   case 0:
    // Input is ignored while the slide animation (slideFrames) runs.
    if (GameMenuScreen.subMenuOpen && GameMenuScreen.slideFrames == 0)
    {
     if (GameMenuScreen.detailConfirm)
     {
      if (Main.keyPressed(5, true))
      {
       GameMenuScreen.detailConfirm = false;
       GameMenuScreen.frameCounter = 0;
       GameMenuScreen.subMenuOpen = false;
      }
      else
      {
       ReelWheel.handleInput();
       if (ReelWheel.stopped)
       {
        if (ReelWheel.selected == 0)
        {
         FlowController.selectedMode = 0;
         Main.changeState(3, 0, true, true, 0);
         GameMenuScreen.redrawNeeded = false;
         GameMenuScreen.subMenuOpen = false;
         GameMenuScreen.detailConfirm = false;
         GameMenuScreen.frameCounter = 0;
        }
        else if (ReelWheel.selected == 1)
        {
         GameMenuScreen.detailConfirm = false;
         GameMenuScreen.frameCounter = 0;
         GameMenuScreen.subMenuOpen = false;
        }
       }
      }
     }
     else if (!GameMenuScreen.detailConfirm)
     {
      if (Main.keyPressed(5, true))
      {
       GameMenuScreen.subMenuOpen = false;
       GameMenuScreen.slideFrames = 10;
      }
      else if (Main.keyPressed(4, true))
      {
       // A level with progress 100 or more asks for confirmation first. Any other level starts at
       // once with selectedMode 0.
       if (GameMenuScreen.levelProgress[GameMenuScreen.visibleCursor] >= 100)
       {
        ReelWheel.setupList(GameMenuScreen.buttonKeys, 120, GameMenuScreen.headerHeight + GameMenuScreen.footerHeight + SpriteCache.lineHeight[1] * 2, 24, 0, GameMenuScreen.buttonKeys.length, 8, 65535, 1, 0, 0, 0, true);
        ReelWheel.selected = 0;
        GameMenuScreen.frameCounter = 0;
        GameMenuScreen.detailConfirm = true;
       }
       else
       {
        FlowController.selectedMode = 0;
        Main.changeState(3, 0, true, true, 0);
        GameMenuScreen.redrawNeeded = false;
        GameMenuScreen.subMenuOpen = false;
       }
      }
     }
    }
    else if (!GameMenuScreen.subMenuOpen && GameMenuScreen.slideFrames == 0)
    {
     if (Main.keyPressed(4, true))
     {
      if (GameMenuScreen.visibleCount > 0)
      {
       GameMenuScreen.subMenuOpen = true;
       GameMenuScreen.slideFrames = 10;
      }
     }
     else if (Main.keyPressed(5, true))
     {
      GameMenuScreen.setState(-1);
     }
     else if (Main.keyPressed(0, true))
     {
      // cursorRow moves within the three visible rows, and visibleScroll shifts once the cursor
      // hits an edge. Wrapping upward from the first level jumps to the last one at the bottom
      // row. For example, with 5 levels that gives visibleCursor 4, visibleScroll 2 and cursorRow
      // 2.
      --GameMenuScreen.cursorRow;
      if (GameMenuScreen.cursorRow < 0)
      {
       GameMenuScreen.cursorRow = 0;
       --GameMenuScreen.visibleScroll;
      }
      --GameMenuScreen.visibleCursor;
      if (GameMenuScreen.visibleCursor < 0)
      {
       GameMenuScreen.visibleCursor = (byte)(GameMenuScreen.visibleCount - 1);
       GameMenuScreen.visibleScroll = (byte)Math.max(0, GameMenuScreen.visibleCursor - 2);
       GameMenuScreen.cursorRow = Math.min(2, GameMenuScreen.visibleCursor);
      }
     }
     else if (Main.keyPressed(1, true))
     {
      ++GameMenuScreen.cursorRow;
      if (GameMenuScreen.cursorRow > 2)
      {
       GameMenuScreen.cursorRow = 2;
       ++GameMenuScreen.visibleScroll;
      }
      ++GameMenuScreen.visibleCursor;
      if (GameMenuScreen.visibleCursor > GameMenuScreen.visibleCount - 1)
      {
       GameMenuScreen.visibleCursor = 0;
       GameMenuScreen.visibleScroll = 0;
       GameMenuScreen.cursorRow = 0;
      }
     }
    }
   break;
   case 1:
    if (Main.keyPressed(3, true) || Main.keyPressed(4, true))
    {
     GameMenuScreen.tabIndex = (GameMenuScreen.tabIndex + 1 + GameMenuScreen.tabCount) % GameMenuScreen.tabCount;
    }
    else if (Main.keyPressed(2, true))
    {
     GameMenuScreen.tabIndex = (GameMenuScreen.tabIndex - 1 + GameMenuScreen.tabCount) % GameMenuScreen.tabCount;
    }
    else if (Main.keyPressed(5, true))
    {
     // Releases the slot image rendered by setState(1) before returning to the title.
     FlowController.clearSlotImages();
     GameMenuScreen.setState(-1);
    }
   break;
   case 2:
    if (GameMenuScreen.detailOpen)
    {
     ReelWheel.handleInput();
     if (ReelWheel.stopped)
     {
      if (ReelWheel.selected == 0)
      {
       // The chosen mode is the levelIds entry that the cursor row points to.
       FlowController.selectedMode = GameMenuScreen.levelIds[GameMenuScreen.listItems[GameMenuScreen.cursorRow][1]];
       Main.changeState(3, -1, true, false, 0);
       GameMenuScreen.redrawNeeded = false;
       GameMenuScreen.detailOpen = false;
      }
      else if (ReelWheel.selected == 1)
      {
       GameMenuScreen.detailOpen = false;
      }
     }
     if (Main.keyPressed(5, true))
     {
      GameMenuScreen.detailOpen = false;
     }
    }
    else if (!GameMenuScreen.detailOpen)
    {
     if (Main.keyPressed(4, true))
     {
      GameMenuScreen.detailOpen = true;
      ReelWheel.setupList(GameMenuScreen.buttonKeys, 60, 181 - SpriteCache.spriteDefs[40][6] / 2, SpriteCache.lineHeight[1], 0, GameMenuScreen.buttonKeys.length, 8, 65535, 1, 0, 0, 0, true);
      ReelWheel.selected = 0;
     }
     else if (Main.keyPressed(5, true))
     {
      GameMenuScreen.setState(-1);
     }
     else if (Main.keyPressed(1, true))
     {
      // scrollTop follows the cursor inside the four-row window and is capped at 3. Wrapping down
      // resets both to the top.
      ++GameMenuScreen.scrollTop;
      ++GameMenuScreen.cursorRow;
      if (GameMenuScreen.scrollTop > 3)
      {
       GameMenuScreen.scrollTop = 3;
      }
      if (GameMenuScreen.cursorRow >= GameMenuScreen.listCount)
      {
       GameMenuScreen.cursorRow = 0;
       GameMenuScreen.scrollTop = 0;
      }
     }
     else if (Main.keyPressed(0, true))
     {
      --GameMenuScreen.scrollTop;
      --GameMenuScreen.cursorRow;
      if (GameMenuScreen.scrollTop < 0)
      {
       GameMenuScreen.scrollTop = 0;
      }
      if (GameMenuScreen.cursorRow < 0)
      {
       // Wrapping up puts the last entry at the window's bottom. For example, 6 entries give
       // cursorRow 5 and scrollTop 3, and paint then shifts the list by two rows.
       if (GameMenuScreen.listCount < 4)
       {
        GameMenuScreen.scrollTop = GameMenuScreen.listCount - 1;
       }
       else
       {
        GameMenuScreen.scrollTop = 3;
       }
       GameMenuScreen.cursorRow = GameMenuScreen.listCount - 1;
      }
     }
    }
   break;
   case 3:
    if (GameMenuScreen.subState == 0)
    {
     if (Main.keyPressed(5, true))
     {
      GameMenuScreen.setState(-1);
     }
     ReelWheel.handleInput();
     if (ReelWheel.stopped)
     {
      // Row 0 opens the rank list (sub-state 1). Row 1 opens the session prompt (sub-state 2) with
      // the two-button wheel.
      if (ReelWheel.selected == 0)
      {
       GameMenuScreen.subState = 1;
       ReelWheel.stopped = false;
      }
      else if (ReelWheel.selected == 1)
      {
       GameMenuScreen.subState = 2;
       ReelWheel.setupList(GameMenuScreen.buttonKeys, 120, 213, 24, 0, GameMenuScreen.extrasKeys.length, 8, 65535, 1, 0, 0, 0, true);
      }
     }
    }
    else if (GameMenuScreen.subState == 1)
    {
     if (GameMenuScreen.detailMode == 1)
     {
      if (Main.keyPressed(4, true))
      {
       GameCanvas.rightSoftKey = 0;
       GameMenuScreen.saveProgress();
       // For example, a rank name text "abc" gives an address ending in PT08_ABC_240X320.png after
       // Main.downloadsUrl.
       Main.openUrl(new StringBuffer().append(Main.downloadsUrl).append(GameMenuScreen.wallpaperCode.toUpperCase()).append(".png").toString());
      }
      else if (Main.keyPressed(5, true))
      {
       GameMenuScreen.detailMode = 0;
       GameMenuScreen.frameCounter = 0;
      }
     }
     else if (GameMenuScreen.detailMode == 0)
     {
      if (Main.keyPressed(5, true))
      {
       // Leaving clears bonusRows, so the blinking marker on new ranks stops.
       GameMenuScreen.bonusRows = 0;
       if (Main.wallpapersEnabled && Main.onlineEnabled)
       {
        GameMenuScreen.subState = 0;
       }
       else
       {
        GameMenuScreen.setState(-1);
       }
      }
      else if (Main.keyPressed(4, true))
      {
       if (GameMenuScreen.cursorRow < GameMenuScreen.unlockedRows)
       {
        GameMenuScreen.detailMode = 1;
        GameMenuScreen.frameCounter = 0;
       }
      }
      else if (Main.keyPressed(0, true))
      {
       --GameMenuScreen.cursorRow;
       // Moving offsets scrollPos by one row, and paint eases it back to 0 to animate the
       // wrap-around list.
       GameMenuScreen.scrollPos = -GameMenuScreen.rowSpacing;
       GameMenuScreen.frameCounter = 0;
       if (GameMenuScreen.cursorRow < 0)
       {
        GameMenuScreen.cursorRow = GameMenuScreen.rankCount - 1;
       }
      }
      else if (Main.keyPressed(1, true))
      {
       ++GameMenuScreen.cursorRow;
       GameMenuScreen.scrollPos = GameMenuScreen.rowSpacing;
       GameMenuScreen.frameCounter = 0;
       if (GameMenuScreen.cursorRow >= GameMenuScreen.rankCount)
       {
        GameMenuScreen.cursorRow = 0;
       }
      }
     }
    }
    else if (GameMenuScreen.subState == 1)
    {
     if (Main.keyPressed(5, true))
     {
      if (Main.wallpapersEnabled && Main.onlineEnabled)
      {
       GameMenuScreen.detailMode = 0;
       ReelWheel.setupList(GameMenuScreen.extrasKeys, 120, 213, 24, 0, GameMenuScreen.extrasKeys.length, 8, 65535, 1, 0, 0, 0, true);
      }
      else
      {
       GameMenuScreen.setState(-1);
      }
     }
    }
    else if (GameMenuScreen.subState == 2)
    {
     if (Main.keyPressed(5, true))
     {
      if (Main.wallpapersEnabled)
      {
       ReelWheel.setupList(GameMenuScreen.extrasKeys, 120, 213, 24, 0, GameMenuScreen.extrasKeys.length, 8, 65535, 1, 0, 0, 0, true);
      }
      else
      {
       GameMenuScreen.setState(-1);
      }
      ReelWheel.selected = 1;
      GameMenuScreen.subState = 0;
     }
     else
     {
      ReelWheel.handleInput();
      if (ReelWheel.stopped)
      {
       if (ReelWheel.selected == 0)
       {
        GameCanvas.leftSoftKey = 0;
        GameCanvas.rightSoftKey = 2;
        // Any earlier session is shut down before a new GameScreen(1) starts. update then waits on
        // it in sub-state 3.
        if (GameMenuScreen.board != null)
        {
         GameMenuScreen.board.shutdown();
         GameMenuScreen.board = null;
         System.gc();
        }
        GameMenuScreen.board = new GameScreen(1);
        GameMenuScreen.subState = 3;
        GameMenuScreen.frameCounter = 0;
       }
       else if (ReelWheel.selected == 1)
       {
        if (Main.wallpapersEnabled)
        {
         ReelWheel.setupList(GameMenuScreen.extrasKeys, 120, 213, 24, 0, GameMenuScreen.extrasKeys.length, 8, 65535, 1, 0, 0,
         0, true);
        }
        else
        {
         GameMenuScreen.setState(-1);
        }
        ReelWheel.selected = 1;
        GameMenuScreen.subState = 0;
       }
      }
     }
    }
    else if (GameMenuScreen.subState == 5)
    {
     if (Main.keyPressed(5, true))
     {
      // Key 5 leaves the results list through the message state, which closes the session after
      // its timeout.
      GameCanvas.leftSoftKey = 0;
      GameCanvas.rightSoftKey = 0;
      GameMenuScreen.messageKeyA = 1;
      GameMenuScreen.messageKeyB = 284;
      GameMenuScreen.subState = 4;
      GameMenuScreen.frameCounter = 0;
     }
    }
    else if (GameMenuScreen.subState == 3)
    {
     if (Main.keyPressed(5, true))
     {
      // Key 5 cancels the wait, shows the 287/284 message, and lets update close the session.
      GameCanvas.leftSoftKey = 0;
      GameCanvas.rightSoftKey = 0;
      GameMenuScreen.messageKeyA = 287;
      GameMenuScreen.messageKeyB = 284;
      GameMenuScreen.board.tick();
      GameMenuScreen.subState = 4;
      GameMenuScreen.frameCounter = 0;
     }
    }
   break;
   default:
   break;
  }
 }

 /**
  * Appends a [kind, level] banner and cancels any pending bonus offer, so update starts the
  * banners first. The count stops at 7, so once the queue is full each further call overwrites
  * slot 7.
  */
 static void queueReward(int kind, int level)
 {
  GameMenuScreen.pendingBonus = -1;
  GameMenuScreen.rewardQueue[GameMenuScreen.rewardCount][0] = (byte)kind;
  GameMenuScreen.rewardQueue[GameMenuScreen.rewardCount][1] = (byte)level;
  if (GameMenuScreen.rewardCount < 7)
  {
   GameMenuScreen.rewardCount++;
  }
 }

 /**
  * Records 0 and 2 are always written. Record 1 is written only when unlockedModeCount has to rise to
  * unlockCount.
  */
 static void saveProgress()
 {
  Main.saveSettings(0);
  Main.saveSettings(2);
  if (FlowController.unlockedModeCount < GameMenuScreen.unlockCount)
  {
   FlowController.unlockedModeCount = GameMenuScreen.unlockCount;
   Main.saveSettings(1);
  }
 }

 /* Static Variables */

 public static int scrollTop;
 /**
  * X position of the character panel sprite, shared by all overlays.
  */
 public static int panelX;
 public static int listBottom;
 public static int titleHeight;
 /**
  * When set, the next init wipes all progress back to the defaults and clears this flag.
  */
 public static boolean needsReset;
 public static boolean redrawNeeded;
 static int countdown = -1;
 // direction keys that unlock everything when entered on the title menu
 static final int[] cheatSequence = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
 static int cheatIndex;
 static boolean cheatUnlocked = false;
 public static boolean tutorialActive;
 public static int textScrollTimer;
 public static byte lineIndex;
 public static int panelIndex;
 /**
  * One array per tutorial panel, indexed by screenState + 1. Each entry is a line's text keys for
  * drawWrappedIds.
  */
 public static short[][][] dialogLines = {
  {{247}, {248}, {249}, {250}, {251}, {252}, {253}},
  {{256}, {257}, {258}, {259}, {260}, {261}},
  {{262}, {263}},
  {{254}, {255}},
  {{264}, {265}, {266}}
 };
 public static boolean[] panelShown = {false, false, false, false, false};
 public static final byte panelCount = (byte)GameMenuScreen.panelShown.length;
 public static boolean inDialogChoice;
 public static byte menuItemCount = 4;
 public static int screenState = -1;
 public static int previousState = GameMenuScreen.screenState;
 /**
  * Cursor targets for items 0 to 3, laid out two by two.
  */
 public static final int[][] itemPositions = {{60, 160}, {156, 160}, {36, 240}, {156, 240}};
 public static int selectedItem = 2;
 public static int textCharCount = 0;
 public static int cursorX = 120;
 public static int cursorY = 160;
 public static byte backgroundMode;
 public static int frameCounter;
 public static int messageTimer;
 static final short[] titleKeys = {175, 176, 177, 178};
 public static boolean optionsOpen;
 static final short[][] optionKeys = {{172}, {166, 167, 168, 169}, {163, 164}, {173}};
 static byte optionCount;
 /**
  * These are read once at class initialisation, so SpriteCache.spriteDefs and lineHeight must be
  * filled before GameMenuScreen is first used.
  */
 static final int headerHeight = SpriteCache.spriteDefs[21][4];
 static final int titleY = GameMenuScreen.headerHeight / 2;
 static final int footerHeight = SpriteCache.spriteDefs[49][4];
 static final int bodyY = GameMenuScreen.headerHeight / 2;
 public static byte selectedLevel;
 public static byte difficulty = 0;
 public static int score = 0;
 public static short winCount;
 public static short lossCount;
 public static short drawCount;
 public static byte missCount;
 static int winPercent;
 public static int dartsThrown;
 static byte completedCount;
 static long startTime;
 static long elapsedDelta;
 public static long savedTime;
 public static long totalTime;
 /**
  * The next score target per difficulty 0 to 3. Stat row 2 shows a dash at difficulty 4 instead.
  */
 static final int[] scoreThresholds = {11000, 23000, 36000, 52000, 0};
 static int tabIndex;
 /**
  * Row indexes passed to drawStatRow, one array per tab.
  */
 static final byte[][] tabEntries = {{0, 1, 2, 13}, {4, 5, 6, 7, 8, 9}, {11, 12, 14}};
 static final short[] rowLabelKeys = {179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 197, 198, 199, 182, 200};
 static final byte tabCount = (byte)GameMenuScreen.tabEntries.length;
 /**
  * Column 0 holds the dot count minus one, or -1 when unassigned; column 1 indexes levelIds.
  */
 static int[][] listItems = new int[10][4];
 static int listCount;
 static int cursorRow;
 static int targetScroll;
 static int scrollPos;
 static final int rowHeight = SpriteCache.lineHeight[1] + 5;
 static boolean detailOpen;
 static final short[] dialogKey = {195};
 public static byte unlockCount = 4;
 /**
  * 1 marks an entry listed in state 2. Entries with 0 or -1 are left out.
  */
 public static byte[] levelUnlocked = {1, 1, 1, 1, -1, -1, -1, -1, -1, -1};
 static byte[] levelIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
 static final short[][] buttonKeys = {{161}, {162}};
 public static final int panelWidth = 240 + SpriteCache.spriteDefs[40][5];
 /**
  * -1 means locked and 0 means open. At 100 or more the level counts as completed and gets a check
  * mark.
  */
 public static byte[] levelProgress = {-1, -1, -1, -1, -1, -1};
 static byte[] visibleLevels = {-1, -1, -1, -1, -1, -1};
 public static short[] levelScores = new short[GameMenuScreen.levelProgress.length];
 public static final byte levelCount = (byte)GameMenuScreen.levelProgress.length;
 static byte visibleCount;
 static byte visibleCursor;
 static byte visibleScroll;
 static boolean subMenuOpen;
 static boolean detailConfirm;
 static int slideFrames;
 static String hintText;
 static int hintWidth;
 /**
  * Score needed to open levels 0 to 4. Index 0 is 2000 and the rest repeat the first four
  * scoreThresholds.
  */
 static int[] levelThresholds = {2000, GameMenuScreen.scoreThresholds[0], GameMenuScreen.scoreThresholds[1], GameMenuScreen.scoreThresholds[2], GameMenuScreen.scoreThresholds[3]};
 static final short[][] levelInfoKeys = {{230, 221}, {232, 228}, {234, 221}, {233, 229}, {236, 223}, {237, 224}};
 static final byte[] levelPieces = {1, 2, 3, 4, 5, 6};
 static boolean fullVersion;
 static byte subState;
 static final short[][] extrasKeys = {{190}, {191}};
 /**
  * Top of the bottom ticker bar, two font lines above the bottom of the 320-pixel screen.
  */
 static int listTop = 320 - SpriteCache.lineHeight[0] * 2;
 static int rowBarHeight = SpriteCache.lineHeight[0];
 static int listMidY = 201;
 static int rowSpacing = SpriteCache.lineHeight[1] + 5;
 static final short[] rankKeys = {41, 32, 33, 34, 35, 36, 37, 38, 39, 40};
 static String wallpaperCode;
 static final byte[] wallpaperNameKeys = {29, 2, 5, 8, 11, 14, 17, 20, 23, 26};
 static int unlockedRows;
 static int bonusRows;
 static boolean pendingUnlock;
 static final byte rankCount = (byte)GameMenuScreen.rankKeys.length;
 static int detailMode;
 static final short[] buttonHint = {107, 189};
 static final short[][] hintKeys = {{196}, {197}, {270}};
 static GameScreen board;
 static int messageKeyA;
 static int messageKeyB;
 /**
  * Entries before firstBonusIndex are the offer intro texts, picked by currentBonus, which takes
  * pendingBonus values 1 to 4.
  */
 static final short[][] bonusTextKeys = {{205}, {206}, {207}, {208}, {209}, {213}, {210}, {211}, {212}};
 /**
  * The last three bonusTextKeys entries are the bonus steps: choice, accepted and declined.
  */
 static final byte firstBonusIndex = (byte)(GameMenuScreen.bonusTextKeys.length - 3);
 static final byte secondBonusIndex = (byte)(GameMenuScreen.bonusTextKeys.length - 2);
 static final byte thirdBonusIndex = (byte)(GameMenuScreen.bonusTextKeys.length - 1);
 /**
  * Mode given to FlowController when an offer is accepted, indexed by pendingBonus.
  */
 static final byte[] bonusModes = {1, 10, 11, 12, 13};
 static final short[] rankScores = {500, 500, 1000, 2500, 750};
 static final byte bonusModeCount = (byte)GameMenuScreen.bonusModes.length;
 public static final int panelRightX = 240 + SpriteCache.spriteDefs[31][5];
 static byte currentBonus;
 static byte pendingBonus;
 static byte bonusOpponent;
 static int bonusTimer;
 static int lastBonus;
 static boolean bonusActive;
 static final short[] unlockHintKey = {215};
 static final short[] newModeHintKey = {216};
 /**
  * Pending banners as [kind, level] pairs. Kind 0 names an opened level and kind 1 shows the
  * new-mode text.
  */
 static byte[][] rewardQueue = new byte[8][2];
 static byte rewardCount;
 static int rewardTimer;
 static boolean rewardActive;
 public static final int panelHomeX = 240 + SpriteCache.spriteDefs[31][5];
 static boolean flashActive;
 static int flashPhase;
 static int flashStep;
 static int flashX;
 static int flashBaseY;
 static byte flashState;
 /**
  * Vertical offsets that rise from 1 to 9 and fall back, giving the flash its bob.
  */
 static final byte[] flashWaveTable = {1, 1, 1, 1, 2, 2, 2, 3, 3, 4, 5, 6, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 8, 8, 8, 7, 7,
  6, 5, 4, 3, 3, 2, 2, 2, 1, 1, 1, 1};
 static byte idleMode = 0;
 static byte activeMode = 1;
 static byte sparkleIndex = -1;
 static int sparkleX;
 static int sparkleY;
 static int sparkleTimer;
 static final int[] laneCenters = {60, 180, 204};
 /**
  * Each lane's end sweeps across this width around laneCenters, one pixel per frame each way.
  */
 static final int[] laneWidths = {192, 48, 60};
 static final int sparkleLowY = 320 + SpriteCache.spriteDefs[96][6];
 static final int sparkle2LowY = GameMenuScreen.sparkleLowY + SpriteCache.spriteDefs[97][6];
 /**
  * Each route is {startX, startY, endX, endY}. Route 0 climbs 160 pixels moving right, and route 1
  * descends moving left.
  */
 static final int[][] sparkleRoutes = {{0, GameMenuScreen.sparkleLowY, 480, GameMenuScreen.sparkleLowY - 160}, {480, GameMenuScreen.sparkle2LowY - 160, 0, GameMenuScreen.sparkle2LowY}};
 /**
  * Anchor points for the backdrop sprites, indexed 1 to 4. Entry 4 aligns sprite 143 with the
  * right edge.
  */
 static final short[][] spriteAnchors = {{0, 0}, {28, 136}, {0, 216}, {130, 207}, {(short)(240 - SpriteCache.spriteDefs[143][3]), 186}};
}
