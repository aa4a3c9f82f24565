/*
 * Runs the pool match screen. It holds the static state that the HUD, camera and replay code share
 * with the Playfield in gameState, turns key presses into aim, spin and power, and draws the table
 * scene. Each frame, update() advances the phase-change animation, handles input for the current
 * gameState.state, steps the simulation and, while aiming, re-runs updateAim to preview the shot.
 * setPhase queues a phase change, and advanceAnimation applies it through gameState.enterState
 * once the slide-out ends; enterPhase holds the per-state setup. render() goes through paintScene,
 * which sets the camera and draws backdrop, table, depth-sorted balls, the HUD via paint() and the
 * cue via paintGuide. Shots are kept as Playfield snapshots in replayFrames for replays and saves,
 * and writeState and readState must keep their fields in the same order.
 */
package billiards;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Game screen: shared game state, sprite and image resources, and label lookups.
public class PoolGame extends BaseCanvas implements Listener {

  // The current game's state
  public static Playfield gameState;

  /**
   * When set, awardRound can end the venue game once either side holds a majority of matchFrames,
   * checkRoundEnd merges player 1's stats into player 2's and moves to app state 3,
   * setOptionMessage fills message, and drawState shows message2 on the result screen. It is
   * written by writeState and read back by readState.
   */
  public static boolean careerMatch = false;

  /**
   * When set, awardRound reports every settled round to CampaignScreen.finishRound and
   * checkRoundEnd returns to Settings.campaignScreen instead of the usual menus; it is saved and
   * restored with the match.
   */
  public static boolean campaignMatch = false;

  // At a player's turn start: true goes straight to aiming, false shows the free camera first
  public static boolean autoAim = false;

  // Index into optionNames[mode]: the rule set in a match (0 UK 8-ball, 1 US 8-ball, 2 9-ball,
  // 3 straight pool, 4 killer), the level in the time and trick modes
  public static int optionIndex = 0;

  /**
   * Game type passed to startGame. -1 means no game has been started, which isPlaying treats as
   * not playing, and values of 7 or more make loadImages take the bgc background paths instead of
   * the bg ones.
   */
  public static int gameType = -1;

  /**
   * Frames won in the current match by side 0 and side 1. A side wins the match on reaching
   * matchFrames / 2 + 1, and resetScores zeroes both entries.
   */
  public static int[] scores = new int[2];

  /**
   * Number of frames in the match. setMatchFrames resets the scores whenever it changes, and a
   * match of 3 frames needs 3 / 2 + 1 = 2 wins.
   */
  public static int matchFrames = 1;

  /**
   * Aim heading where 65536 is a full turn. update keeps it within 0 to 65536, and it is shifted
   * left by 8 before FixedMath.sin, so 16384 is a quarter turn. resetBallParams sets it from
   * Playfield.randomRange(60, 68).
   */
  public static int aimAngle = 64;

  /**
   * Side spin in 16.16, limited to -65536..65536 and, with spinY, to the diamond |x| + |y| <=
   * 65536. On key release and when the shot is played it is snapped to thirds by
   * scaleRounded(spinX, 3).
   */
  public static int spinX = 0;

  /**
   * Top or back spin in 16.16 with the same range, diamond limit and snapping to thirds as spinX;
   * positive values move the highlighted cell up the spin grid.
   */
  public static int spinY = 0;

  /**
   * Shot strength in 16.16 from 0 to 65536, starting at half (32768). scaleRounded(shotPower, 28)
   * snaps it to 28 steps, the same 28 rows the power meter lights, and playNextFrame picks strike
   * sound 1 above half power and 3 otherwise.
   */
  public static int shotPower = 32768;

  /**
   * Cache for /game.is.anim that supplies the HUD sheets looked up in the constructor. saveState
   * unloads it with the other three caches and resetState loads them again, while the sheet
   * references stay in their static fields.
   */
  public static ImageCache gameAnim;

  /** Ball animation */
  public static ImageCache ballAnim;

  /** Shadow animation */
  public static ImageCache shadowAnim;

  /**
   * Cache for /stripes.is.anim; its sheets named ball-stripe-NN become stripeSheets, one per ball
   * size frame.
   */
  public static ImageCache stripeAnim;

  // Image drawn as the table view background, or null if not loaded
  public static Image feltImage;
  // Backdrop image, or null if not loaded
  public static Image backdropImage;

  /**
   * Set when the first stripe sheet has fewer than 16 frames. computeStripe then skips the second
   * direction index, and paintScene skips updateTarget, so the overhead view does not scroll after
   * a target.
   */
  public static boolean lowDetail = false;

  /**
   * Set when the first stripe sheet has exactly 8 frames. spriteIndex then returns the row alone
   * and stripeTransform returns 0, so no mirrored stripe frames are drawn.
   */
  public static boolean tinyStripes = false;

  /**
   * One sheet per entry of ballColorNames, indexed by the value of Playfield.ballGroup. Each
   * sheet's frames are ball sizes, and paintBalls picks one from the projected depth.
   */
  private static SpriteSheet[] ballSprites = new SpriteSheet[9];
  /**
   * Stripe overlay sheets indexed by ball size frame, so stripeSheets[f] fits over frame f of a
   * ball sheet; within a sheet the frames are stripe orientations picked by spriteIndex.
   */
  private static SpriteSheet[] stripeSheets;
  /**
   * Shadow drawn in perspective views under balls resting at table height; its frame follows the
   * same depth rule as the balls.
   */
  private static SpriteSheet ballShadowSprite;
  /**
   * Single-frame shadow for the overhead view, offset from each ball by its table position and
   * clipped to clipRect2.
   */
  private static SpriteSheet topShadowSprite;
  /**
   * The replay sheet, drawn at the top left by paintWithBackButton on the highlightOn half of each
   * blink.
   */
  private static SpriteSheet backButton;
  /**
   * Backdrop of the spin grid. Its frame width sets the grid cell size, one seventh of it, and
   * also the x position of the time-mode clock.
   */
  private static SpriteSheet ballSpinSprite;
  /**
   * Top and bottom caps of the vertical bars drawn by drawBarFrame; frame 1 replaces frame 0 while
   * the matching up or down key is held.
   */
  private static SpriteSheet barSprites[] = new SpriteSheet[2];
  /**
   * Sprite handed to setupPanels as the panel ball sprite when enterPhase opens the career message
   * in state 15.
   */
  private static SpriteSheet bubbleSprite;
  /**
   * Set by setupPanels. drawPanel draws its frame 0 at the right bottom corner of the right panel
   * and frame 1 at the left bottom corner of the left panel.
   */
  private static SpriteSheet panelBallSprite;

  /**
   * Title font taken from Scene, used for headings, hints and most of the state texts.
   */
  public static Font2 font;
  /**
   * Dialog font taken from Scene, used for the capitalised text of the left and right message
   * panels.
   */
  public static Font2 largeFont = null;

  /**
   * Suffixes for the ball sheet names, e.g. index 3 loads ball-red. The order must match
   * ballColorName and the groups returned by Playfield.ballGroup, and the nine entries fill every
   * slot of ballSprites.
   */
  public static final String[] ballColorNames = {"white", "yellow", "blue", "red", "purple", "orange", "green", "wine", "black"};

  /**
   * Per game mode, how many options getLevelTitle and getLevelDescription accept; the index is
   * clamped to this count minus one, so mode 0 accepts 0 to 4 and mode 2 accepts 0 to 7.
   */
  public static final int[] maxIndexPerMode = new int[]{5, 0, 8, 8, 0, 0};

  /**
   * Mode names that getReplayPath puts in front of the option name, indexed by gameState.mode.
   */
  public static final String[] modeNames = new String[] {"", "practice", "time", "trick", "talent", "venue"};

  /** Option names for each mode */
  public static final String[][] optionNames = {
      {"8BallUK","8BallUS","9Ball","Straight","Killer"},
      {""},
      {"0","1","2","3","4","5","6","7"},
      {"impossibledouble","zigzag","basic_screw","bannanaplant","long_screw","tight_angle","minefield","middle_pocket_9ball"},
      {""},
      {""}};

  /**
   * Indexed by option in startLevel, which writes the entry to snapshotMask when the loaded level
   * state is not enabled.
   */
  public static final int[] ballWeights = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1};

  /**
   * Time-mode limits in milliseconds, indexed by level option. drawState shows them as minutes and
   * seconds, so 120000 reads 2:00 and 145000 reads 2:25.
   */
  public static final int[] timeLimits = new int[] {120000, 120000, 120000, 120000, 115000, 100000, 145000, 120000};

  public static final int[] bonusPoints = new int[] {};

  //++++++++++++++++++++++++++++++++++++
  //GAME STATISTICS
  //++++++++++++++++++++++++++++++++++++
  public static int [][] playerStats = new int[3][6];

  public static int[][] bestScores = new int[2][3];

  public static int[][] bestScores2 = new int[2][3];

  /**
   * Career message text shown in the left panel during state 15. An empty string means there is
   * none, which is what hasMessage tests, and clearMessage empties it.
   */
  public static String message = new String();

  /**
   * Saved with the match. In state 15 a value of 1, or a finished message, makes the level
   * opponent speak, while other values use a fixed level looked up by name; the speaker frame is 1
   * when finished and playerTurn otherwise.
   */
  public static int playerTurn = 1;

  /**
   * Message group for getOptionLabel, 0 to 14. setOptionMessage reads it, so it must be set first,
   * and it is saved and restored with the match.
   */
  public static int category = 2;

  /**
   * Read by enterPhase in state 15 to choose the speaker frame and level; clearMessage resets it
   * to false.
   */
  public static boolean finished = false;

  public static boolean hintShown = true;

  /**
   * Projection output for isBallVisible, kept so the check allocates nothing per frame.
   */
  private static int[] scratchVector = new int[4];

  // Menu section
  public static Menu menu = null;
  // Reset when a match screen opens (GameApp.setState(2))
  public int num = 0;
  /**
   * Pause menu built by layoutMenu. Items are added in the order title, sound, help, resume, exit,
   * and onShow relabels and hides some of them according to the state.
   */
  public static Menu menuScreen = new Menu();
  /**
   * Title row of the pause menu, labelled with string 217.
   */
  public static ClipView menuFrame = new ClipView(false);
  /**
   * Item that toggles Settings.optionFlag in onAction. onShow relabels it with string 219 when the
   * flag is on and 218 when off, and shows it only while isResultState holds.
   */
  public static ClipView soundOption = new ClipView(true);
  /**
   * Item that makes player 0 concede through gameState.concede(0); onShow hides it when
   * Settings.mode is 4.
   */
  public static ClipView helpOption = new ClipView(true);
  /**
   * Item that leaves to the main menu, saving progress first when Settings.menuChoice is set.
   */
  public static ClipView exitOption = new ClipView(true);
  /**
   * Item that reloads the level intro and starting table through showShotInfo; onShow shows it
   * only in an enabled mode 3 level outside state 4.
   */
  public static ClipView resumeOption = new ClipView(true);

  /**
   * While true, update stops after advanceAnimation, keyPressed feeds keys to the menu, render
   * draws the menu over the scene and paintTexts draws only the bottom banner.
   */
  public static boolean menuOpen = false;

  /**
   * While set, keyPressed does not pass keys to an open menu; startGame clears it.
   */
  public static boolean dialogClosing = false;

  /**
   * Cleared by startGame and playFrameAt.
   */
  public static boolean pendingClose = false;

  /**
   * Shared text box for level intros, foul explanations and help messages. Its position and size
   * are set once in the constructor; every user clears it, appends text and calls layout before it
   * is rendered.
   */
  public static Dialog dialog = new Dialog();

  // Options menu section
  public static Menu optionsScreen = new Menu();
  /**
   * Title row of the replay options menu, string 222.
   */
  public static ClipView menuLayer = new ClipView(false);
  /**
   * Item that jumps to the last recorded shot through seekToEnd.
   */
  public static ClipView listLayer = new ClipView(true);
  /**
   * Item that replays from the first recorded shot through rewindPlayback.
   */
  public static ClipView infoLayer = new ClipView(true);
  /**
   * Item that pauses the scene and opens the saved replays menu.
   */
  public static ClipView dialogLayer = new ClipView(true);

  /**
   * Milliseconds of frameTime since highlightOn last toggled; with blinkInterval at 500 the
   * highlight changes every half second, and the remainder carries over.
   */
  private int elapsedTime = 0;
  private int blinkInterval = 500;
  // When set, the back button is drawn over the scene
  private static boolean highlightOn = false;
  /**
   * Index into speedScales for the aim turning speed, 0 to 2. enterPhase sets 2 at each turn
   * start, and the up and down keys change it in state 1.
   */
  public static int aimStep = 0;
  // Current camera position index; 0 is the overhead view
  public static int cameraIndex = 0;
  /**
   * Whether the player's last shot was taken from the overhead camera; the next human turn then
   * starts overhead again rather than on the nearest perspective camera.
   */
  public static boolean lastShotOverhead = true;
  /**
   * Perspective camera that the down key restores in state 8 after the up key switched to the
   * overhead view.
   */
  public static int lastCameraIndex = 1;
  /**
   * 0 while viewing overhead and 1 on a perspective camera in state 8. It decides which scroll
   * arrows drawState shows and which keys change the camera; drawState also reads the value 2.
   */
  public static int cameraMode = 0;
  /**
   * Ball moved while placing in state 10, chosen in state 9, and followed by the overhead scroll
   * in game mode 1.
   */
  public static int activeBall = 0;

  /**
   * Ball the aim preview hits, copied from previewHitBall by drawBallMarker unless that ball is
   * not in targetMask. -1 means none, and requiresCall decides from it whether the shot must be
   * called.
   */
  public static int aimedBall = -1;
  /**
   * Phase requested once the state 15 message is dismissed or times out.
   */
  public static int messageIndex = -1;
  /**
   * Extra career text drawn on the result screen; startLevel empties it.
   */
  public static String message2;
  public static int messageTimer = 0;
  public static boolean messageShown = false;
  /**
   * Set by checkRoundEnd when the win unlocked a level slot, so the main menu shows the unlock
   * dialog instead of the next menu.
   */
  private static boolean levelUnlocked = false;
  /**
   * restoreState stores the current gameType here and unloadImages resets it to -1.
   */
  int lastGameType = -1;
  /**
   * Camera whose images selectCameraImages last built; -1 makes the next call rebuild them.
   */
  private int cachedImageIndex = -1;
  /**
   * Resource path stems for camera backdrops, /cam_<i> as built by loadCameras; loadImages adds
   * .png when reading them.
   */
  public static String[] camPaths;
  /**
   * Background paths /bg_<i>a.png, used while gameType is below 7.
   */
  public static String[] bgPaths;
  /**
   * Background paths /bgc_<i>a.png, used when gameType is 7 or more.
   */
  public static String[] bgcPaths;
  /**
   * Y at which the perspective backdrop is drawn: the felt image height, or 0 without a felt.
   */
  private static int imageOffset;
  /**
   * Height of the current backdrop image, 0 when there is none.
   */
  private static int imageHeight;
  /**
   * Camera type whose backdrop is built; selectCameraImages compares it, so a new image is decoded
   * only when the type changes. feltIndex plays the same part for the felt.
   */
  public int backdropIndex = -1;
  public int feltIndex = -1;
  /**
   * Encoded PNG bytes for every camera backdrop, read up front by loadImages so that a camera
   * switch only decodes.
   */
  private static byte[][] camBytes;
  /**
   * Encoded background bytes per camera type; slot 0 is never filled.
   */
  private static byte[][] bgBytes;
  /**
   * State that advanceAnimation enters when the outgoing slide ends; setPhase sets it.
   */
  public static int pendingState = -1;
  /**
   * Phase animation mode: 0 idle, 1 sliding in with transitionProgress rising to 65536, 2 sliding
   * out with it falling to 0 before pendingState is entered.
   */
  public static int transitionMode = 1;
  /**
   * Phase animation clock, advanced by timeStep from 0 to 0x4000.
   */
  public static int transitionTimer = 0;
  /**
   * Slide position in 16.16, 0 hidden to 65536 fully shown; interpolate maps it to the positions
   * of HUD parts.
   */
  public static int transitionProgress = 0;
  /**
   * When set, fire in state 0 does not start aiming, drawBallMarker draws nothing, and fire or
   * left soft in state 8 opens the replay menu.
   */
  public static boolean aimLocked = false;
  /**
   * Counts left key presses in state 1 toward the combination that switches help messages on;
   * keyHoldCountB counts right presses, and keys in mask 9 reset both.
   */
  private static int keyHoldCountA = 0;
  private static int keyHoldCountB = 0;
  /**
   * Direction from a camera to a ball, scratch for isInCameraView.
   */
  private static int[] scratchVec = new int[3];
  /**
   * Table snapshot from before the current shot. State 5 restores it in game modes 1, 3 and 4,
   * writeState reapplies it during state 4, and in modes 3 and 4 it holds the level's starting
   * table.
   */
  public static byte[] savedState;
  /**
   * Highest turnScore of player 0 in this game, raised by setMaxRecordedFrame; awardRound offers
   * it to hiscore table 2.
   */
  public static int bestBreak = 0;
  /**
   * Most recent snapshot appended by recordSnapshot.
   */
  public static byte[] latestReplay;
  /**
   * Table snapshot taken before replay playback starts; restoreLastState loads it back.
   */
  public static byte[] pendingReplay;
  /**
   * Snapshots as byte arrays, one per shot of the current frame in play order. playNextFrame
   * replays from it, serializeFrames stores it and GameApp saves and loads replays through it.
   */
  public static Vector replayFrames = new Vector();
  /**
   * Copy of replayFrames taken when a new best break is set; it is swapped into replayFrames
   * whenever the best break is saved.
   */
  public static Vector bestLog = new Vector();
  /**
   * Score of the side to move when a replay starts in Settings.mode 4.
   */
  public static int replayStartScore = 0;
  /**
   * Aim speeds per aimStep as 16.16 factors on timeStep; e.g. with a timeStep of 4096, step 2
   * turns the aim 4096 × 16384 >> 16 = 1024 per frame and step 0 turns it 16.
   */
  public static final int[] speedScales = { 256, 2048, 16384 };
  /**
   * Milliseconds until the follow camera is reconsidered in states 4 and 6; update counts it down
   * by frameTime while no menu is open.
   */
  private static int retargetTimer = 0;
  /**
   * Last ball the follow camera focused on.
   */
  private int lastFocusBall = 0;
  /**
   * Makes the next state 4 or 6 frame choose a follow camera even when the focus ball is still
   * visible.
   */
  private static boolean forceRetarget = false;
  /**
   * Frames for which update forces frameTime and timeStep to 0.
   */
  public static int pauseFrames = 0;
  /**
   * Normalised forward axis of the current camera, row 1 overhead and row 2 otherwise; it moves
   * the placed ball and picks balls with the up and down keys.
   */
  private static int[] viewForward = new int[2];
  /**
   * Normalised row 0 of the current camera, used for left and right movement and selection.
   */
  private static int[] viewRight = new int[2];
  /**
   * Offset of the placed ball from TrackGeometry.centerOffset, normalised in state 10.
   */
  private static int[] tempVec = new int[2];
  private static final int[] upVector = {0, 0, 65536};
  /**
   * View transform that setCamera builds from the camera position and axes.
   */
  private static int[][] viewMatrix = new int[4][4];
  /**
   * Rows of cameraBases for the active camera; transformPoint reads it, so setCamera must have run
   * first.
   */
  private static int[][] axes = null;
  /**
   * Projection that setCamera builds for the active camera type.
   */
  private static int[][] projectionMatrix = new int[4][4];
  /**
   * Pairs of indices, presumably into cameraBases, since every value falls within 0 to 14.
   */
  private static final int[][] pocketCameras = {{7, 6}, {9, 10}, {4, 5}, {12, 11}, {2, 3}, {14, 13}};
  /**
   * Indexed by camera type and passed as the first argument of MatrixMath.setProjection;
   * boardDepth below supplies the second.
   */
  public static final int[] boardHeight = { 15728640, 2097152, 1310720, 1310720, 1310720 };
  public static final int[] boardDepth = { 26214400, 8519680, 8519680, 8519680, 8519680 };

  /**
   * Vertical viewport offset of the overhead view in pixels. updateCamera eases it towards a
   * target and state 8 moves it 8 pixels per frame.
   */
  public static int cameraY = 0;
  /**
   * Half of how much taller the backdrop is than the view, set when camera 0's images are built.
   */
  public static int scrollRange = 0;
  /**
   * Height of the visible view, taken from Settings.contentHeight.
   */
  public static int viewHeight = 0;
  /**
   * Space above the view, half of screenHeight minus viewHeight.
   */
  public static int viewTop = 0;

  /**
   * Per-camera axis sets derived from rawCameras. Rows 0-2 are axes and row 3 is the position,
   * all in 16.16. The first index must stay below 15, the length of cameraTypes.
   */
  // Per camera position: [position][point][x/y/z]
  public static int[][][] cameraBases = new int[15][4][3];
  /**
   * Maps a camera index to the raw camera it copies. The same value indexes cameraScales,
   * boardHeight and boardDepth, so every entry must stay within 0-4.
   * cameraTypes and flipScreen each hold 15 entries, one per element of cameraBases.
   */
  public static final int cameraTypes[] = {
      0, 1, 3, 2, 4,
      4, 2, 3, 1, 3,
      2, 4, 4, 2, 3
  };
  // 1 where the background images are drawn mirrored for that camera position
  public static final int[] flipScreen = {0,0,0,0,1,0,1,1,0,0,0,1,0,1,1};
  /**
   * Sign factors in 16.16 per axis: A negates x, B negates y and C negates both; loadCameras
   * multiplies rows by them to mirror base cameras.
   */
  public static final int[] mirrorSignsA = { -65536, 65536, 65536 };
  public static final int[] mirrorSignsB = { 65536, -65536, 65536 };
  public static final int[] mirrorSignsC = { -65536, -65536, 65536 };
  /**
   * Cameras as read from /cameras.bin, four rows of x, y and z each, with row 3's z lowered by
   * 1867992 on reading.
   */
  public static int[][][] rawCameras = null;
  /**
   * Projection scale per camera type, read from the file and then multiplied by 1.32, 1.27 or
   * 1.25.
   */
  public static int[] cameraScales = null;
  /**
   * Camera whose matrices are built; -1 makes setCamera rebuild them.
   */
  private static int activeCamera = -1;
  /**
   * Aim point written by computeAim and read by updateTarget and findCameraNearAim.
   */
  private static int[] aimPoint2 = new int[2];
  private static int[] tmpVec2 = new int[3];
  private static int[] dirVec = new int[2];
  private static int[] projB = new int[2];
  private static int[] projC = new int[2];
  private static int[] deltaVector = new int[3];
  private static int[] posVec = new int[3];

  /**
   * Height of one power meter row; powerBar is 28 rows tall plus one pixel.
   */
  private final int rowHeight = toScreenY(4);
  /**
   * Power meter area; drawPowerMeter rewrites x and width each frame.
   */
  private final Rect2 powerBar = new Rect2(toScreenX(6), toScreenY(60), toScreenX(12), rowHeight * 28 + 1);
  private final int menuColumns = 3;
  /**
   * Height of one aim speed gauge row.
   */
  private final int speedRowHeight = BaseCanvas.toScreenY(6);
  /**
   * Height is three menu rows plus one pixel; speedRowHeight is declared just above for the same
   * ordering reason.
   */
  private final Rect2 aimSpeedBar = new Rect2(BaseCanvas.toScreenX(4), BaseCanvas.toScreenY(95), BaseCanvas.toScreenX(12), 1 + speedRowHeight * 3);
  /**
   * Size of the scroll arrows drawn in state 8.
   */
  private int arrowSize;

  /**
   * Hint text centred at the top of the screen. updateHintText sets it per state, drawHint draws
   * it only when it is not null, and VIEW shows until the first update.
   */
  private static String hintText = "VIEW";
  private static int viewMode = 1;
  /**
   * Y at which drawHint last placed the hint.
   */
  private static int hintOffset = 0;
  /**
   * Pulse clock of the rings in states 13 and 14, wrapping to 0 after 65536.
   */
  private static int animTime = 0;
  /**
   * Y of the bottom prompt line, set at the start of drawState.
   */
  private int bottomY;
  /**
   * Distance in pixels the ball marker slides off the right edge; drawBallMarker recomputes it
   * each frame from the label and ball widths.
   */
  private static int labelMaxWidth = 2 * screenWidth / 5;
  /**
   * Time the ball marker has shown the current target, in timeStep units.
   */
  private static int swingTimer = 0;
  // labelMaxWidth in 16.16 fixed point
  private static int swingOffset = labelMaxWidth < 0 ? -(-labelMaxWidth << 16) : labelMaxWidth << 16;
  /**
   * Target ball for which swingTimer was last restarted.
   */
  private static int lastSwingBall = -1;
  /**
   * Names drawn left and right of the score; labelWidths caches their widths.
   */
  public static String[] labelTexts = new String[2];
  /**
   * Score line; > before the left score or < after the right score marks the side to play.
   */
  public static String scoreText = "";
  public static int[] labelWidths = new int[2];
  public static int scoreTextWidth;
  /**
   * Reused clip and position box for the texts in drawScore.
   */
  private static Rect2 scoreRect = new Rect2(0, 0, 0, 0);

  /**
   * Where the cue ball's preview path first stops, the start of the guide lines.
   */
  public static int[] cueContact = new int[2];
  /**
   * End of the cue ball's first guide segment.
   */
  public static int[] cueGuideEnd = new int[2];
  /**
   * End of the cue ball's second guide segment; equal to cueGuideEnd when there is none, which
   * paintGuide tests.
   */
  public static int[] cueGuideBounce = new int[2];
  /**
   * Position of the first ball hit in the preview.
   */
  public static int[] objectGuideStart = new int[2];
  /**
   * End of the hit ball's first guide segment.
   */
  public static int[] objectGuideEnd = new int[2];
  /**
   * End of the hit ball's second guide segment; equal to objectGuideEnd when there is none.
   */
  public static int[] objectGuideBounce = new int[2];
  /**
   * Cue ball position and velocity saved by updateAim before the preview and restored after it.
   */
  private static int[] savedCuePos = new int[2];
  private static int[] savedCueVel = new int[2];
  /**
   * First ball hit in the last preview. Values above 0 get object guides, and -1 means no hit.
   */
  private static int previewHitBall = -1;
  /**
   * Set after a preview taken with no key held; while true update does not run updateAim again,
   * and any change of aim, spin or power clears it.
   */
  public static boolean previewReady = false;

  /**
   * Cue guide length limits in 16.16 per GameState.aiLevel: 12, 18, 24 and 32 units.
   */
  public static final int[] cueGuideLengths = new int[]{786432, 1179648, 1572864, 2097152};
  /**
   * Object guide limits per aiLevel, 24 to 42 units, from which the cue-to-ball distance is
   * subtracted.
   */
  public static final int[] objectGuideLengths = new int[]{1572864, 1966080, 2359296, 2752512};

  public static int[][] cueTrail = new int[10][2];
  public static int[][] objectTrail = new int[10][2];
  public static int trailIndex = -1;
  /**
   * Aim direction as x and y in 16.16 computed from aimAngle; the third entry stays 0.
   */
  public static int[] aimAngles = new int[3];
  /**
   * Direction from the ball back along the cue, the negated aim.
   */
  private static int cueDir[] = new int[3];
  /**
   * Width direction of the cue, cueDir crossed with the camera's forward row.
   */
  private static int cueSide[] = new int[3];
  /**
   * Points along the cue: 0 near end, 1 and 2 further back, 3 the far end.
   */
  private static int cueAxis[][] = new int[4][3];
  /**
   * Corners of the tip section and its end point, all in table space before projection.
   */
  private static int cueVertices[][] = new int[5][3];
  /**
   * Triangles 0-1-2, 0-2-3 and 2-4-3 fill the tip section.
   */
  private static final short[] cueFillIndices = {
      0, 1, 2, 0, 2, 3, 2, 4, 3};
  private static final short[] cueOutlineIndices = {
      3, 0, 1, 2};
  private static final short[] cueTipIndices = {
      2, 4, 3};
  /**
   * Corners of the butt section; entries 4 to 6 copy cueVertices 4, 2 and 3 so the two sections
   * join.
   */
  private static int buttVertices[][] = new int[7][3];
  private static final short[] buttFillIndices = {
      0, 1, 5, 0, 6, 1};
  private static final short[] buttOutlineIndices = {
      6, 0, 1, 5};
  /**
   * Cue half widths in 16.16 at its four stations, about 0.3, 0.72, 0.89 and 0.9.
   */
  private static final int[] cueWidths = {
      19660, 47185, 58326, 58982};
  // Pre-allocated arrays for table rendering
  private static int[] circlePoint = new int[3];
  /**
   * Scratch ends for drawSegment, set to height 81920.
   */
  private static int[] tmpStart    = new int[3];
  private static int[] tmpEnd      = new int[3];
  private static int[] tmpPoint    = new int[3];
  /**
   * End points of a line across the table at y -1585471, drawn shaded by drawTable.
   */
  private static final int[][] lineEnds = {
      {-1493877, -1585471, 0},
      {1493877, -1585471, 0}
  };
  /**
   * Nine points of the half circle built by buildCirclePoints.
   */
  private static int[][] ballPoints   = new int[9][3];
  // Projected table corners used for the overhead clip rectangle
  private static int[][] projectedPoints = new int[2][4];
  /**
   * Depth of the two points of the current segment in drawShadedSegments.
   */
  private static int[]   segDepth     = new int[2];
  // Projected screen position and depth of each ball
  private static int[][] screenPoints = new int[16][4];
  // Ball draw order after sortByDepth()
  private static int[] sortedIndex = new int[16];
  // Bitmask of balls to draw; bit j corresponds to ball j
  private static int visibleMask;
  /**
   * Sized by Playfield.ballCount, whereas the sprite arrays hold 9 entries and screenPoints holds
   * 16.
   */
  public static int[] stripeFrames = new int[Playfield.ballCount];
  /**
   * Transform per ball for its stripe frame, from stripeTransform.
   */
  public static int[] stripeTransforms = new int[Playfield.ballCount];
  /**
   * Orientation vector per ball, turned by updateRotations and read from the camera's view in
   * computeStripe.
   */
  public static int[][] rotations = new int[Playfield.ballCount][3];
  /**
   * Camera-relative orientation written by transformPoint.
   */
  private static int[] tmpDir   = new int[4];
  /**
   * Rolling axis computed in updateRotations.
   */
  private static int[] tmpCross = new int[3];
  /**
   * Normalised travel direction in updateRotations.
   */
  private static int[] tmpVec   = new int[3];
  /**
   * Up axis crossed with the travel direction to get the rolling axis.
   */
  public static final int[] basisZ = {0, 0, 65536};
  /**
   * Camera-relative frame that transformPoint rebuilds for each point.
   */
  int[] tangent;
  int[] normal;
  int[] localDir;
  public static final int[] normalUp = {0, 0, 65536};
  // Unit vectors in 16.16 fixed point; 46341 is cos(45 degrees)
  public static final int[] axisVector = {0, 65536};
  public static final int[] diagonalVector = {46341, -46341};
  public static final int[] unitX2 = {65536, 0};
  /**
   * Two-entry scratch for the direction classifiers.
   */
  private static int[] rotScratch = new int[3];
  private static int[] rotation = new int[9];
  // Forces every ball to be re-projected and re-sorted on the next paint
  public static boolean dirty = true;
  // Overhead clip rectangle {x, y, width, height}
  private static int[] clipRect2 = new int[4];

  /**
   * Top banner text, null for none; setStatusMessages sets it and paintTexts draws it.
   */
  public static String titleText;
  public static String bottomText;
  /**
   * Icon frame of the top banner; bottomIcon is that of the bottom one.
   */
  public static int titleIcon;
  public static int bottomIcon;
  /**
   * While set, the top banner fades in with fadeLevel. It is set when the text changes and cleared
   * once fadeLevel reaches 65536; bottomTextFade does the same for the bottom banner.
   */
  public static boolean titleFade = true;
  public static boolean bottomTextFade = true;
  /**
   * Banner reveal in 16.16, 0 while a menu is open and 65536 fully shown.
   */
  private static int fadeLevel = 65536;

  /**
   * Message panels shown in state 15, sized in the constructor.
   */
  public static Dialog leftPanel;
  public static Dialog rightPanel;
  /**
   * Label row given to the left panel; rightLabelRow is that of the right one.
   */
  public static int leftLabelRow;
  public static int rightLabelRow;
  /**
   * Sprite frame drawn beside the left panel; rightFrame is that of the right one.
   */
  public static int leftFrame;
  public static int rightFrame;
  /**
   * Whether paintPanels draws the left panel; showLeftMessage sets it and setupPanels clears it
   * with rightPanelVisible.
   */
  public static boolean leftPanelVisible = false;
  public static boolean rightPanelVisible = false;
  /**
   * Panel settings; when its groupCount is above 1, arrows are drawn above and below the right
   * panel.
   */
  public static ChallengeConfig panelConfig = null;
  /**
   * Portrait sheet drawn beside the panels.
   */
  public static SpriteSheet panelSprite = null;

  // Scratch 3-D point projected when building the overhead clip rectangle
  private static int[] cameraTarget = new int[3];

  /**
   * Near and far points of the cue along cueDir, copied to cueAxis rows 0 and 3.
   */
  public static int guidePoints[][] = new int[2][3];

  /**
   * Maps a ball group 0 to 8, in the same order as ballColorNames, to its localised colour name;
   * drawBallMarker passes Playfield.ballGroup under rule 0. Other values give ERROR.
   */
  public static String ballColorName(int number) {
    switch (number) {
      case 0:
        return "" + Localizer.getString(189) + "";
      case 1:
        return "" + Localizer.getString(190) + "";
      case 2:
        return "" + Localizer.getString(191) + "";
      case 3:
        return "" + Localizer.getString(192) + "";
      case 4:
        return "" + Localizer.getString(193) + "";
      case 5:
        return "" + Localizer.getString(194) + "";
      case 6:
        return "" + Localizer.getString(195) + "";
      case 7:
        return "" + Localizer.getString(196) + "";
      case 8:
        return "" + Localizer.getString(197) + "";
      default:
        return "ERROR";
    }
  }

  /**
   * Players 0 to 7 map to localised names; ids 0 and 1 use separate string ids from 2 to 7. Unknown
   * ids give "ERROR".
   */
  public static String getPlayerName(int player) {
    switch (player) {
      case 0:
        return "" + Localizer.getString(252) + "";
      case 1:
        return "" + Localizer.getString(253) + "";
      case 2:
        return "" + Localizer.getString(11) + "";
      case 3:
        return "" + Localizer.getString(12) + "";
      case 4:
        return "" + Localizer.getString(13) + "";
      case 5:
        return "" + Localizer.getString(14) + "";
      case 6:
        return "" + Localizer.getString(15) + "";
      case 7:
        return "" + Localizer.getString(16) + "";
      default:
        return "ERROR";
    }
  }

  /**
   * Only modes 0, 2 and 3 have labels; for mode 3, options 6 and 7 map to strings 444 and 445,
   * skipping 443.
   */
  public static String getRuleLabel(int mode, int option) {
    // getLevelTitle calls this with a clamped option and shows the result in capitals as the intro
    // heading.
    switch (mode) {
      case 0:
        switch (option) {
          case 0:
            return Localizer.getString(42) + "";
          case 1:
            return Localizer.getString(43) + "";
          case 2:
            return Localizer.getString(44) + "";
          case 3:
            return Localizer.getString(45) + "";
          case 4:
            return Localizer.getString(46) + "";
        }
        break;
      case 2:
        switch (option) {
          case 0:
            return Localizer.getString(429) + "";
          case 1:
            return Localizer.getString(430) + "";
          case 2:
            return Localizer.getString(431) + "";
          case 3:
            return Localizer.getString(432) + "";
          case 4:
            return Localizer.getString(433) + "";
          case 5:
            return Localizer.getString(434) + "";
          case 6:
            return Localizer.getString(435) + "";
          case 7:
            return Localizer.getString(436) + "";
        }
        break;
      case 3:
        switch (option) {
          case 0:
            return Localizer.getString(437) + "";
          case 1:
            return Localizer.getString(438) + "";
          case 2:
            return Localizer.getString(439) + "";
          case 3:
            return Localizer.getString(440) + "";
          case 4:
            return Localizer.getString(441) + "";
          case 5:
            return Localizer.getString(442) + "";
          case 6:
            return Localizer.getString(444) + "";
          case 7:
            return Localizer.getString(445) + "";
        }
        break;
    }
    // Empty string for any unknown mode/option combos
    return "";
  }

  /**
   * Stats 0 to 5; unknown ids give an empty string rather than "ERROR".
   */
  public static String getStatLabel(int stat) {
    // The state 16 summary lists these labels in order, skipping stats 2 and 3.
    switch (stat) {
      case 0:
        return "" + Localizer.getString(157) + "";
      case 1:
        return "" + Localizer.getString(158) + "";
      case 2:
        return "" + Localizer.getString(159) + "";
      case 3:
        return "" + Localizer.getString(160) + "";
      case 4:
        return "" + Localizer.getString(161) + "";
      case 5:
        return "" + Localizer.getString(162) + "";
      default:
        return "";
    }
  }

  /**
   * Mode 0 shares its labels with getRuleLabel; for mode 3, options 6 and 7 map to 461 and 462,
   * skipping 460.
   */
  public static String getVariantLabel(int mode, int option) {
    // getLevelDescription calls this and shows the result in capitals under the intro heading.
    switch (mode) {
      case 0:
        switch (option) {
          case 0:
            return Localizer.getString(42) + "";
          case 1:
            return Localizer.getString(43) + "";
          case 2:
            return Localizer.getString(44) + "";
          case 3:
            return Localizer.getString(45) + "";
          case 4:
            return Localizer.getString(46) + "";
        }
        break;
      case 2:
        switch (option) {
          case 0:
            return Localizer.getString(446) + "";
          case 1:
            return Localizer.getString(447) + "";
          case 2:
            return Localizer.getString(448) + "";
          case 3:
            return Localizer.getString(449) + "";
          case 4:
            return Localizer.getString(450) + "";
          case 5:
            return Localizer.getString(451) + "";
          case 6:
            return Localizer.getString(452) + "";
          case 7:
            return Localizer.getString(453) + "";
        }
        break;
      case 3:
        switch (option) {
          case 0:
            return Localizer.getString(454) + "";
          case 1:
            return Localizer.getString(455) + "";
          case 2:
            return Localizer.getString(456) + "";
          case 3:
            return Localizer.getString(457) + "";
          case 4:
            return Localizer.getString(458) + "";
          case 5:
            return Localizer.getString(459) + "";
          case 6:
            return Localizer.getString(461) + "";
          case 7:
            return Localizer.getString(462) + "";
        }
        break;
    }
    // Empty string for any unknown mode/option combos
    return "";
  }

  /**
   * Builds the Playfield, looks up every sprite sheet by name, loads the cameras and lays out the
   * menus and panels. ready is set only at the end, so the setCamera(0) call here builds matrices
   * while its selectCameraImages call returns at once, leaving the images for a later call.
   */
  public PoolGame() {
    super(false);

    arrowSize = BaseCanvas.toScreenX(10);
    tangent = new int[3];
    normal = new int[3];
    localDir = new int[3];

    // Garbage is collected on both sides of creating the Playfield, and the progress messages go
    // to standard output.
    System.out.println("Creating GameLogic");
    Application.collectGarbage();
    gameState = new Playfield();
    Application.collectGarbage();
    System.out.println("Created GameLogic");
    // Each cache is created with all three flags false, and the sheets taken from it stay in
    // static fields for drawing.
    gameAnim = new ImageCache("/game.is.anim", false, false, false);
    backButton = gameAnim.getSheet("replay");
    ballSpinSprite = gameAnim.getSheet("ballspin");
    barSprites[0] = gameAnim.getSheet("topbar");
    barSprites[1] = gameAnim.getSheet("bottombar");
    topShadowSprite = gameAnim.getSheet("topshadow");
    bubbleSprite = gameAnim.getSheet("bubble");

    font = Scene.titleFont;
    largeFont = Scene.dialogFont;

    ballAnim = new ImageCache("/balls.is.anim", false, false, false);
    // Sheet i is named ball-<name i>, so the loop fills all nine slots of ballSprites.
    for (int i = 0; i < ballColorNames.length; i++) {
      ballSprites[i] = ballAnim.getSheet("ball" + "-" + ballColorNames[i]);
    }

    shadowAnim = new ImageCache("/shadow.is.anim", false, false, false);
    ballShadowSprite = shadowAnim.getSheet("ball-shadow");

    stripeAnim = new ImageCache("/stripes.is.anim", false, false, false);

    // The first ball sheet's frame count is the number of ball sizes, and one stripe sheet is kept
    // per size.
    int ballWidth = ballSprites[0].frameCount;

    stripeSheets = new SpriteSheet[ballWidth];
    int i = 0;

    SpriteSheet ball = null;

    // Find the first stripe frame that exists
    while ((ball == null)) {
      // Names are two-digit numbers from 01 upward; i ends as the zero-based offset of the first
      // name for which getSheet returns a sheet.
      String ballName = "ball-stripe-" + Application.padNumber(i+1, 2, '0');

      ball = stripeAnim.getSheet(ballName);

      if (ball == null) {
        i++;
      }
    }

    // With fewer than 10 ball sizes every second stripe sheet is used, e.g. 8 sizes found from i =
    // 0 take ball-stripe-01, 03 and so on up to 15; otherwise consecutive sheets are taken.
    int incr = (ballWidth < 10) ? 2 : 1;

    for (int j = 0; j < ballWidth; j++) {
      String ballFrameName = "ball-stripe-" + Application.padNumber(i + j * incr + 1, 2, '0');
      stripeSheets[j] = stripeAnim.getSheet(ballFrameName);
    }

    // Reads slot 0, so the stripe search must have produced a sheet there; both flags derive from
    // that sheet's frame count.
    lowDetail = (stripeSheets[0].frameCount < 16);
    tinyStripes = (stripeSheets[0].frameCount == 8);

    // Cameras are loaded before setCamera, which reads cameraBases, cameraTypes and cameraScales.
    loadCameras();
    setCamera(0);
    // Fills ballPoints, which drawTable draws as the half circle.
    buildCirclePoints();
    // Both calls pass optionIndex, which is 0 at this point unless it was changed beforehand.
    gameState.setupPlayers(optionIndex, 2);
    gameState.rackBalls(optionIndex);
    TrackGeometry.initArcSegments();

    // The menus are built here once; their text is rebuilt later by setupMenuText and
    // setupOptionText when they open.
    layoutMenu();
    prepareLayout();
    layoutOptions();

    // The shared dialog starts 1/16 of the width in, spans 7/8 of it and is as tall as the screen
    // minus the bottom frame image.
    dialog.align = 3;
    dialog.lineSpacing = Scene.textFont.getHeight() - BaseCanvas.toScreenX(1);
    dialog.bounds.x = (short)(BaseCanvas.screenWidth/16);
    dialog.bounds.width = (short)(BaseCanvas.screenWidth*7/8);
    dialog.bounds.height = (short)(BaseCanvas.screenHeight - Scene.frameImages.getFrameHeight(0));

    // The left panel is toScreenX(130) wide and half the screen high; the right panel copies its
    // line spacing and size.
    leftPanel = new Dialog();
    leftPanel.align = 1;
    leftPanel.lineSpacing = largeFont.getHeight() - BaseCanvas.toScreenX(1);
    leftPanel.bounds.width = (short)BaseCanvas.toScreenX(130);
    leftPanel.bounds.height = (short)(BaseCanvas.screenHeight/2);
    rightPanel = new Dialog();

    rightPanel.align = 1;
    rightPanel.lineSpacing = leftPanel.lineSpacing;
    rightPanel.bounds.width = leftPanel.bounds.width;
    rightPanel.bounds.height = leftPanel.bounds.height;

    ready = true;
  }

    /**
     * Rebuilds the five pause menu labels as new Label objects from the current localised strings,
     * then lets menuScreen arrange them; onShow calls it each time the menu opens.
     */
    public static void setupMenuText()
    {
        menuFrame.content = new Label(font, (new StringBuilder()).append("").append(Localizer.getString(217)).append("").toString());
        soundOption.content = new Label(Scene.dialogFont, (new StringBuilder()).append("").append(Localizer.getString(218)).append("").toString());
        helpOption.content = new Label(Scene.dialogFont, (new StringBuilder()).append("").append(Localizer.getString(220)).append("").toString());
        resumeOption.content = new Label(Scene.dialogFont, (new StringBuilder()).append("").append(Localizer.getString(7)).append("").toString());
        exitOption.content = new Label(Scene.dialogFont, (new StringBuilder()).append("").append(Localizer.getString(221)).append("").toString());
        menuScreen.arrange();
    }

    /**
     * Rebuilds the four replay options labels the same way; onHide calls it before showing that
     * menu.
     */
    public void setupOptionText()
    {
        menuLayer.content = new Label(font, (new StringBuilder()).append("").append(Localizer.getString(222)).append("").toString());
        listLayer.content = new Label(Scene.dialogFont, (new StringBuilder()).append("").append(Localizer.getString(223)).append("").toString());
        infoLayer.content = new Label(Scene.dialogFont, (new StringBuilder()).append("").append(Localizer.getString(224)).append("").toString());
        dialogLayer.content = new Label(Scene.dialogFont, (new StringBuilder()).append("").append(Localizer.getString(225)).append("").toString());
        optionsScreen.arrange();
    }

    /**
     * Adds the items in display order and makes this screen their owner. The y is worked out
     * before computeMenuHeight sets the height, and restoreState centres the menu again once the
     * height is known.
     */
    private void layoutMenu()
    {
        setupMenuText();
        menuScreen.bounds.width = (short)screenWidth;
        menuScreen.bounds.x = 0;
        menuScreen.bounds.y = (short)((screenHeight - menuScreen.bounds.height) / 2);
        menuScreen.add(menuFrame);
        menuScreen.add(soundOption);
        menuScreen.add(helpOption);
        menuScreen.add(resumeOption);
        menuScreen.add(exitOption);
        menuScreen.owner = this;
        computeMenuHeight();
        menuScreen.refresh();
    }

    // Menu height is one line per item that is not hidden.
    public void computeMenuHeight() {
        // Each visible item adds one bar frame height, e.g. three visible items with a 20 pixel
        // bar give 60.
        menuScreen.bounds.height = 0;
        for(int i = 0; i < menuScreen.items.size(); i++)
            if(!((ClipView)menuScreen.items.elementAt(i)).hidden)
                menuScreen.bounds.height += Settings.barImage.getFrameHeight(0);

    }

    private void prepareLayout()
    {

    }

    /**
     * The replay options menu is always four bar heights tall and centred vertically, with its
     * items added in display order.
     */
    private void layoutOptions()
    {
        setupOptionText();
        optionsScreen.bounds.width = (short)screenWidth;
        optionsScreen.bounds.x = 0;
        optionsScreen.bounds.height = (short)(4 * Settings.barImage.getFrameHeight(0));
        optionsScreen.bounds.y = (short)((screenHeight - optionsScreen.bounds.height) / 2);
        optionsScreen.add(menuLayer);
        optionsScreen.add(listLayer);
        optionsScreen.add(infoLayer);
        optionsScreen.add(dialogLayer);
        optionsScreen.owner = this;
        optionsScreen.refresh();
    }

    // The in-game menu is the current menu when the match screen opens
    public void openMenu()
    {
        onUpdate(menuScreen);
    }

    /**
     * Stores the screen that render draws while menuOpen; the cast means only a Menu may be
     * passed.
     */
    public void onUpdate(Screen screen)
    {
        menu = (Menu)screen;
    }

    /**
     * Opens the pause menu. In game mode 1 only menuOpen is set and the current menu stays as it
     * was; otherwise the labels are rebuilt, items are shown or hidden per state, the height is
     * recounted and the menu becomes current.
     */
    public void onShow()
    {
        setStatusMessages(-1);
        if(gameState.mode != 1)
        {
            setupMenuText();
            if(isResultState())
            {
                // The sound item reflects Settings.optionFlag: string 219 when on and 218 when
                // off.
                Label label = (Label)soundOption.content;
                if(Settings.optionFlag)
                    label.setText((new StringBuilder()).append("").append(Localizer.getString(219)).append("").toString());
                else
                    label.setText((new StringBuilder()).append("").append(Localizer.getString(218)).append("").toString());
                soundOption.hidden = false;
            } else
            {
                soundOption.hidden = true;
            }
            if(Settings.mode == 4)
                helpOption.hidden = true;
            else
                helpOption.hidden = false;
            // Resume is offered only in mode 3 with the playfield enabled and the state not
            // equal to 4.
            resumeOption.hidden = gameState.mode != 3 || !gameState.enabled || gameState.state == 4;
            computeMenuHeight();
            menuScreen.refresh();
            onUpdate(menuScreen);
        }
        menuOpen = true;
    }

    /**
     * Opens the replay options menu: it sets menuOpen as onShow does, rebuilds its labels and
     * makes optionsScreen current.
     */
    public void onHide()
    {
        menuOpen = true;
        setStatusMessages(-1);
        setupOptionText();
        optionsScreen.refresh();
        onUpdate(optionsScreen);
    }

    /**
     * Settles a finished round. Nothing is recorded in game mode 4, and state 6 skips every
     * statistic and score.
     */
    public static void awardRound(int winner)
    {
        if(Settings.mode == 4)
            return;
        gameState.finished = true;
        gameState.lastResult = winner;
        // Only a round where player 0 is current updates stat 4 of player 0 and bestBreak from
        // turnScore, so a computer's turn never sets the best break.
        if(gameState.currentPlayer == 0 && gameState.state != 6)
        {
            maxStat(0, 4, gameState.turnScore);
            setMaxRecordedFrame(gameState.turnScore);
        }
        if(gameState.state != 6)
        {
            // Player 0's stats are folded into player 1's first; stat 2 of player 1 then counts
            // settled rounds and stat 3 the rounds won by side 0.
            mergeStats(1, 0);
            addStat(1, 2, 1);
            if(winner == 0)
            {
                scores[0]++;
                addStat(1, 3, 1);
            } else
            {
                scores[1]++;
            }
        }
        // The match ends once either side holds a strict majority of matchFrames frames, e.g.
        // matchFrames = 5 needs 5 / 2 + 1 = 3 wins.
        if(careerMatch && VenueScreen.levelLoaded && (scores[0] >= matchFrames / 2 + 1 || scores[1] >= matchFrames / 2 + 1))
            VenueScreen.endGame(winner);
        if(campaignMatch)
            CampaignScreen.finishRound(winner);
        // The best break is offered to hiscore table 2 only against one computer player in game
        // mode 0, and only when it beats that table's lowest score and is at least 2.
        if(gameState.state != 6 && gameState.computerPlayers == 1 && gameState.mode == 0)
        {
            int rank = GameApp.hiscoreTable.getLowestRank(2);
            int lowestScore = GameApp.hiscoreTable.getLowestScore(2);
            if(bestBreak > lowestScore && bestBreak >= 2)
            {
                // replayFrames is parked in a new Vector while bestLog takes its place, because
                // saveReplay writes replayFrames. The replay goes to slot 5 + rank, the score and
                // level name are recorded unless saveReplay returns 1, and the current frames are
                // put back afterwards.
                Vector vector = new Vector();
                copyVector(replayFrames, vector);
                copyVector(bestLog, replayFrames);
                if(GameApp.saveReplay("BREAK", 5 + rank) != 1)
                {
                    GameApp.hiscoreTable.setScore(2, rank, bestBreak);
                    GameApp.hiscoreTable.setName(2, rank, Levels.levelNames[gameState.level]);
                }
                copyVector(vector, replayFrames);
            }
        }
        // Queues result phase 12 through the slide-out animation.
        setPhase(12);
    }

    /**
     * Handles a chosen menu item. The pause menu and the replay options menu share this handler
     * and are told apart by the screen passed in.
     */
    public void onAction(Screen screen, ClipView clipview)
    {
        if(screen == menuScreen)
        {
            if(clipview == exitOption)
            {
                // Progress is saved and the frame marked finished only when a saved-game choice is
                // set.
                if(Settings.menuChoice != -1)
                {
                    GameApp.saveProgress();
                    gameState.finished = true;
                }
                GameApp.showMainMenu();
            }
            if(clipview == helpOption)
            {
                gameState.concede(0);
                menuOpen = false;
            }
            if(clipview == soundOption)
            {
                // Turning the flag on fills the dialog with help for the current state and zeroes
                // elapsed, because drawState shows that dialog only while elapsed is below 327680.
                Settings.optionFlag = !Settings.optionFlag;
                if(Settings.optionFlag)
                {
                    showResultMessage();
                    gameState.elapsed = 0;
                }
                menuOpen = false;
            }
            if(clipview == resumeOption)
            {
                showShotInfo();
                menuOpen = false;
            }
        }

        if(screen == optionsScreen)
        {
            if(clipview == listLayer)
            {
                seekToEnd();
                menuOpen = false;
            }
            if(clipview == infoLayer)
            {
                rewindPlayback();
                menuOpen = false;
            }
            if(clipview == dialogLayer)
            {
                // The scene is paused before switching to the saved replays menu.
                Scene.gamePaused = true;
                GameApp.setState(Settings.savedReplaysMenu);
                menuOpen = false;
            }
        }
        // After any action that dismissed the menu, the status messages are rebuilt for the
        // current state.
        if(!menuOpen)
            setStatusMessages(gameState.state);
    }

    /**
     * Lays out the title and description for optionIndex, reloads the level's replay file and its
     * first snapshot, and enters state 11 so the intro shows over the restored table.
     */
    public static void showShotInfo()
    {
        dialog.clear();
        dialog.append(font, getLevelTitle(optionIndex));
        dialog.append(Scene.textFont, (new StringBuilder()).append("\n\n").append(getLevelDescription(optionIndex)).toString());
        dialog.layout();
        // The shot index is kept aside because loading and applying the replay can change
        // optionIndex; it is restored straight after.
        int shot = optionIndex;
        GameApp.loadResourceFile(getReplayPath(gameState.mode, optionIndex));
        // The first recorded frame becomes savedState, which state 5 restores in modes 3 and 4
        // after an attempt.
        savedState = (byte[])replayFrames.elementAt(0);
        gameState.loadState(savedState);
        optionIndex = shot;
        gameState.challengeState = 0;
        gameState.enterState(11);
    }

    /**
     * Leaves the match screen after a round: it unlocks a level when side 0 holds a majority, then
     * picks the next app state from the match type. It does nothing unless GameApp.gameState is 2.
     */
    public static void checkRoundEnd()
    {
        if(GameApp.gameState != 2)
            return;
        // In Settings.mode 4 the round is only marked finished, and the app returns to state 1
        // with the current scene screen reactivated.
        if(Settings.mode == 4)
        {
            gameState.finished = true;
            GameApp.setState(1);
            Settings.instance.activateScreen(Scene.currentScreen);
            return;
        }

        levelUnlocked = false;
        if(scores[0] >= matchFrames / 2 + 1)
        {
            int slot = Levels.findLevelSlot(gameState.level);
            int unlockSlot = -1;
            // Mode 0 unlocks the slot after the current one unless it is the last; mode 1 unlocks
            // the current slot while it is less than 4 beyond Settings.playerScores[0], e.g. slot
            // 6 with a value of 3 qualifies and slot 7 does not.
            if(Settings.mode == 0 && slot < Levels.levelIds.length - 1)
                unlockSlot = slot + 1;
            else
            if(Settings.mode == 1 && slot - Settings.playerScores[0] < 4)
                unlockSlot = slot;
            // raiseMax must accept the slot for the unlock to count; the unlocked level also
            // becomes the selected level and slot.
            if(unlockSlot != -1 && Settings.raiseMax(0, unlockSlot))
            {
                levelUnlocked = true;
                Levels.selectedLevel = Levels.levelIds[unlockSlot];
                Levels.selectedIndex = unlockSlot;
            }
        }
        // Career matches merge player 1's stats into player 2's before moving to app state 3.
        if(careerMatch)
        {
            mergeStats(2, 1);
            GameApp.setState(3);
        } else
        if(campaignMatch)
            GameApp.setState(Settings.campaignScreen);
        else
        if(Settings.mode == 0 || Settings.mode == 2)
        {
            // The saved game for this menu choice is deleted. Game mode 0 then goes to the unlock
            // dialog, to the game type menu for two humans or to the level list against the
            // computer; modes 2 and 3 go to the survival menu.
            GameApp.deleteSavedGame(Settings.menuChoice);
            switch(gameState.mode)
            {
            case 0:
                if(levelUnlocked)
                {
                    GameApp.showMainMenu();
                    Settings.instance.showDialog((new StringBuilder()).append("").append(Localizer.getString(234)).append("").append(Levels.levelTitles[Levels.selectedLevel]).toString(), 19, -1, true);
                    break;
                }
                if(gameState.computerPlayers == 0)
                    GameApp.setState(Settings.gameTypeMenu);
                else
                    GameApp.setState(Settings.levels);
                break;

            case 2:
            case 3:
                GameApp.setState(Settings.survivalMenu);
                break;

            default:
                GameApp.showMainMenu();
                break;
            }
        } else
        {
            GameApp.showMainMenu();
        }
    }

    /**
     * Rebuilds everything saveState released. Clearing the camera and image indices makes
     * setCamera and selectCameraImages redo their work, and any exception is printed and not
     * passed on.
     */
    public void resetState()
    {
        activeCamera = -1;
        cachedImageIndex = -1;
        backdropIndex = -1;
        feltIndex = -1;
        try
        {
            restoreState();
            gameAnim.load();
            ballAnim.load();
            shadowAnim.load();
            stripeAnim.load();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Releases the decoded images, the encoded bytes and all four sprite caches; resetState
     * reverses it, and exceptions are printed.
     */
    public void saveState()
    {
        try
        {
            unloadImages();
            gameAnim.unload();
            ballAnim.unload();
            shadowAnim.unload();
            stripeAnim.unload();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the encoded images, builds those of camera 0 and recentres the pause menu now that its
     * height is counted.
     */
    public void restoreState()
    {
        try
        {
            lastGameType = gameType;
            loadImages();
            selectCameraImages(0);
            computeMenuHeight();
            menuScreen.bounds.y = (short)((screenHeight - menuScreen.bounds.height) / 2);
            menuScreen.refresh();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Drops the encoded image bytes, nulling each slot before the arrays themselves.
     */
    public void releaseImages()
    {
        if(camBytes != null)
        {
            for(int i = 0; i < camBytes.length; i++)
            {
                camBytes[i] = null;
            }
            camBytes = null;
        }
        if(bgBytes != null)
        {
            for(int j = 0; j < bgBytes.length; j++)
                bgBytes[j] = null;

            bgBytes = null;
        }
    }

    /**
     * Reads a whole resource into a new array. Returns null when the resource is missing, reports
     * no bytes available or fails to read; the stream is closed in every case.
     */
    public byte[] loadResourceBytes(String path)
    {
        InputStream inputstream = Application.instance.getClass().getResourceAsStream(path);
        if(inputstream == null)
            return null;
        try
        {
            // The array is sized from available(), and readFully then reads exactly that many
            // bytes.
            int size = inputstream.available();
            if(size <= 0)
                return null;
            DataInputStream datainputstream = new DataInputStream(inputstream);
            byte bytes[] = new byte[size];
            datainputstream.readFully(bytes);
            return bytes;
        }
        catch(Exception exception)
        {
            return null;
        }
        finally
        {
            try { inputstream.close(); } catch(IOException ioexception) { }
        }
    }

    /**
     * Reads encoded bytes for every camera backdrop and background, choosing the bgc set when
     * gameType is 7 or more; the previous arrays are released first.
     */
    public void loadImages()
    {
        releaseImages();
        int totalBytes = 0;
        String paths[] = gameType >= 7 ? bgcPaths : bgPaths;
        camBytes = new byte[camPaths.length][];
        bgBytes = new byte[paths.length][];
        for(int j = 0; j < camBytes.length; j++)
        {
            // Camera stems get .png added here, while the background paths already end in it.
            camBytes[j] = loadResourceBytes((new StringBuilder()).append(camPaths[j]).append(".png").toString());
            totalBytes += camBytes[j].length;
        }

        // Slot 0 of the background list has no image.
        for(int k = 1; k < bgBytes.length; k++)
        {
            bgBytes[k] = loadResourceBytes(paths[k]);
            totalBytes += bgBytes[k].length;
        }

    }

    /**
     * Index 0 or below has no image and returns null, which selectCameraImages treats as "no felt image".
     */
    public Image createFeltImage(int index)
    {
        if(index > 0)
            return Image.createImage(bgBytes[index], 0, bgBytes[index].length);
        else
            return null;
    }

    public Image createBackdropImage(int index)
    {
        // The index is a camera type, so at most one backdrop per type is ever decoded.
        return Image.createImage(camBytes[index], 0, camBytes[index].length);
    }

    /**
     * Does nothing if this camera is already cached or the canvas is not ready. Images are rebuilt
     * only when their index changes, so repeat calls stay cheap.
     */
    public void selectCameraImages(int camera)
    {
        if(cachedImageIndex == camera || !ready)
            return;
        // A camera change forces every ball to be re-projected on the next paint.
        dirty = true;
        int felt = 0;
        if(gameType >= 7)
            felt = cameraTypes[camera];
        else
            felt = cameraTypes[camera];
        // The old felt is dropped before a new backdrop is decoded, so both are not held together;
        // the felt itself is rebuilt after the backdrop.
        if(feltIndex != felt)
            feltImage = null;
        // Only a change of camera type decodes a new backdrop; positions sharing a type reuse it.
        if(backdropIndex != cameraTypes[camera])
        {
            backdropImage = null;
            backdropImage = createBackdropImage(cameraTypes[camera]);
            backdropIndex = cameraTypes[camera];
        }
        if(feltIndex != felt)
        {
            feltImage = createFeltImage(felt);
            feltIndex = felt;
        }
        if(backdropImage != null)
        {
            imageHeight = backdropImage.getHeight();
            // The perspective backdrop is drawn just below the felt, so its y offset is the felt
            // height.
            imageOffset = feltImage == null ? 0 : feltImage.getHeight();
        } else
        {
            imageHeight = 0;
        }
        // Only camera 0 sets the camera framing. It centres a bar-height view in the image, e.g. an
        // image 200 high with a 40 bar gives a scale of 80.
        if(camera == 0)
        {
            // For example an image 320 high with a view 240 high on a 320 screen gives scrollRange
            // 40 and viewTop 40.
            viewHeight = Settings.contentHeight;
            scrollRange = (imageHeight - viewHeight) / 2;
            viewTop = (screenHeight - viewHeight) / 2;
        }
        cachedImageIndex = camera;
        // The next update runs with zero frame time, so the time spent decoding does not advance
        // timers or the simulation.
        pauseFrames = 1;
    }

    /**
     * Every cache index goes back to -1 so that the next selectCameraImages call reloads everything.
     */
    public void unloadImages()
    {
        cachedImageIndex = -1;
        backdropIndex = -1;
        feltIndex = -1;
        lastGameType = -1;
        feltImage = null;
        backdropImage = null;
        releaseImages();
        Application.collectGarbage();
    }

    /**
     * Starts a match of the given length with both frame scores at zero.
     */
    public static void setMatchFrames(int frames)
    {
        resetScores();
        matchFrames = frames;
    }

    public static void resetScores()
    {
        scores[0] = 0;
        scores[1] = 0;
    }

    /**
     * Resets the shot controls for a new frame: a slightly random aim, no spin and half power.
     */
    public static void resetBallParams()
    {
        aimAngle = Playfield.randomRange(60, 68);
        spinX = 0;
        spinY = 0;
        shotPower = 0x8000;
    }

    /**
     * Starts a frame of the given type: closes menus, clears replay state, resets the shot
     * controls and camera to overhead, then lets Playfield set up the frame, randomises the ball
     * orientations and refreshes the name labels.
     */
    public void startGame(int type)
    {
        gameType = type;
        redraw = true;
        menuOpen = false;
        dialogClosing = false;
        pendingClose = false;
        dirty = true;
        // Recorded shots and the best break belong to one game, so both start empty.
        replayFrames.removeAllElements();
        bestBreak = 0;
        resetBallParams();
        activeCamera = -1;
        cameraIndex = 0;
        lastCameraIndex = 1;
        cameraMode = 0;
        gameState.startFrame();
        randomizeRotations();
        updateLabels();
        Application.collectGarbage();
    }

    /**
     * Stops sound channel 0, whatever Settings.mode is.
     */
    public void toggleMusicOption()
    {
        if(Settings.mode == 0)
            SoundManager.handleStop(0);
        else
            SoundManager.handleStop(0);
    }

    /**
     * True while a game type is set and the Playfield frame is not finished; writeState saves
     * nothing otherwise.
     */
    public static boolean isPlaying()
    {
        return !gameState.finished && gameType != -1;
    }

    /**
     * Records a ball selection to play out once the current animation ends. A repeat of the
     * selection already pending, or of the state already applied while nothing is pending, is
     * ignored.
     */
    public static void setPhase(int state)
    {
        if(transitionMode == 2 && pendingState == state)
            return;
        if(transitionMode != 2 && gameState.state == state)
        {
            return;
        } else
        {
            // advanceAnimation enters pendingState when the slide-out ends, and another setPhase
            // before then replaces the pending state.
            pendingState = state;
            transitionMode = 2;
            return;
        }
    }

    /**
     * Advances the phase slide each frame. transitionProgress is the timer times 4 in 16.16, so a
     * timer of 0x2000 gives 0x8000, half way.
     */
    public void advanceAnimation()
    {
        if(transitionMode != 0)
        {
            // Timer runs from 0 to 0x4000; the offset is scaled to 16.16 fixed point.
            transitionTimer = transitionTimer + Application.timeStep >= 0 ? transitionTimer + Application.timeStep <= 0x4000 ? transitionTimer + Application.timeStep : 0x4000 : 0;
            // Mode 1 slides in, so progress rises with the timer; mode 2 slides out, so progress
            // is 65536 minus the same value.
            if(transitionMode == 1)
                transitionProgress = ((transitionTimer ^ 0x40000) & 0x8000000) == 0 ? (int)(((long)transitionTimer * 0x40000L) >> 16) : -(int)(((long)(-transitionTimer) * 0x40000L) >> 16);
            else
                transitionProgress = 0x10000 - (((transitionTimer ^ 0x40000) & 0x8000000) == 0 ? (int)((((long)transitionTimer * 0x40000L) >> 16)) : -(int)((((long)(-transitionTimer) * 0x40000L) >> 16)));
            // At the end of the slide, mode 1 goes idle while mode 2 enters the pending state with
            // the timer back at 0.
            if(transitionTimer >= 0x4000)
            {
                transitionTimer = 0;
                if(transitionMode == 2)
                    gameState.enterState(pendingState);
                else
                    transitionMode = 0;
            }
        } else
        {
            // When idle the HUD is fully shown.
            transitionProgress = 0x10000;
        }
    }

    /**
     * Per-state setup for a newly entered state: restarts the slide-in, applies the state's resets
     * and camera choice, then refreshes the help dialog, the banners and the hint.
     */
    public static void enterPhase(int state)
    {
        // On the match screen the keyState bit with value 16 is cleared, so the new state does not
        // see it as held.
        if(GameApp.gameState == 2)
            BaseCanvas.keyState &= -17;
        transitionTimer = 0;
        transitionMode = 1;
        transitionProgress = 0;
        switch(state)
        {
        // A new turn: spin, power and the preview are reset, the fastest aim step is selected, the
        // key combination counts cleared and the score line rebuilt; under killer rules the names
        // change with the player.
        case 0:
            resetAnimation();
            spinX = 0;
            spinY = 0;
            shotPower = 0x8000;
            aimStep = 2;
            previewReady = false;
            keyHoldCountA = 0;
            keyHoldCountB = 0;
            updateScoreText();
            if(optionIndex == 4)
                updateLabels();
            // A fresh turn after an overhead shot returns to the overhead camera 0; otherwise the
            // camera nearest the cue ball among 1..13 is taken.
            if(lastShotOverhead && !gameState.aiTurn)
            {
                cameraIndex = 0;
                cameraMode = 0;
            } else
            {
                cameraIndex = findClosestCamera(gameState.positions[0], 1, 14);
                cameraMode = 1;
            }
            break;

        case 1:
            // The camera is reselected only when coming from phase 0.
            if(gameState.prevState == 0)
                if(lastShotOverhead && !gameState.aiTurn)
                    cameraIndex = 0;
                else
                    cameraIndex = findClosestCamera(gameState.positions[0], 1, 14);
            previewReady = false;
            break;

        // Career message: the speaker frame is 1 once finished and playerTurn otherwise, and the
        // left panel shows message.
        case 15:
            int levelId;
            if(finished || playerTurn == 1)
                levelId = gameState.level;
            else
                levelId = Levels.indexOfName("FREDDIE");
            int speaker = finished ? 1 : playerTurn;
            setupPanels(null, Levels.panelPortraits, bubbleSprite, speaker, levelId, 0, 0);
            showLeftMessage(message, speaker, levelId);
            break;

        case 4:
            // lastShotOverhead is updated only outside the computer's turn; a shot taken from camera 0
            // sets it.
            if(!gameState.aiTurn)
                lastShotOverhead = cameraIndex == 0;
            // Help messages are switched off once a shot is played.
            Settings.optionFlag = false;
            break;

        case 5:
            if(gameState.prevState != 6);
            if(Settings.mode == 4);
            // Foul 5 puts its explanation, string 5 for option 3 and string 4 otherwise, into the
            // dialog below three blank lines.
            if(gameState.foulReason == 5)
            {
                dialog.clear();
                String s = optionIndex != 3 ? (new StringBuilder()).append("").append(Localizer.getString(4)).append("").toString() : (new StringBuilder()).append("").append(Localizer.getString(5)).append("").toString();
                dialog.append(Scene.textFont, (new StringBuilder()).append("\n\n\n").append(s).toString());
                dialog.layout();
            }
            break;

        case 10:
            // A fresh snapshot is taken on entering ball placement.
            savedState = null;
            savedState = gameState.saveState();
            break;

        default:
            break;
        }
        // With help messages on, the dialog text follows the new state.
        if(Settings.optionFlag)
            showResultMessage();
        setStatusMessages(state);
        updateHintText();
    }

    /**
     * True when the ball projects more than 32 pixels from the left edge, the same from the right,
     * and inside the screen height; the follow camera uses it to keep the focus ball in shot.
     */
    private boolean isBallVisible(int ballIndex) {
        int[] point = scratchVector;
        MatrixMath.project(point, gameState.positions[ballIndex]);
        int px = point[0] < 0 ? -(-point[0] >> 16) : point[0] >> 16;
        int py = point[1] < 0 ? -(-point[1] >> 16) : point[1] >> 16;
        return px > 32 && px < BaseCanvas.screenWidth - 32 && py > 0 && py < BaseCanvas.screenHeight;
    }

    // Compares the normalized direction from the camera position to the ball with the camera's view direction (16.16 fixed point).
    private boolean isInCameraView(int camera, int ball) {
        // Offset from the camera position, row 3 of its basis; row 2 is the view direction it is
        // compared with.
        scratchVec[0] = gameState.positions[ball][0] - cameraBases[camera][3][0];
        scratchVec[1] = gameState.positions[ball][1] - cameraBases[camera][3][1];
        scratchVec[2] = gameState.positions[ball][2] - cameraBases[camera][3][2];
        VectorMath.normalize(scratchVec, scratchVec);
        // The three sign-tested products form a 16.16 dot product of the unit direction with the
        // view direction; acos of it is subtracted from 4194304 and the result compared with
        // 1572864, so only directions close enough to the view direction pass.
        return 4194304 - FixedMath.acos((((scratchVec[0] ^ cameraBases[camera][2][0]) & 0x8000000) != 0 ? -(int)((long)(-scratchVec[0]) * (long)cameraBases[camera][2][0] >> 16) : (int)((long)scratchVec[0] * (long)cameraBases[camera][2][0] >> 16))
                + (((scratchVec[1] ^ cameraBases[camera][2][1]) & 0x8000000) != 0 ? -(int)((long)(-scratchVec[1]) * (long)cameraBases[camera][2][1] >> 16) : (int)((long)scratchVec[1] * (long)cameraBases[camera][2][1] >> 16))
                + (((scratchVec[2] ^ cameraBases[camera][2][2]) & 0x8000000) != 0 ? -(int)((long)(-scratchVec[2]) * (long)cameraBases[camera][2][2] >> 16) : (int)((long)scratchVec[2] * (long)cameraBases[camera][2][2] >> 16))) < 1572864;
    }

    /**
     * Fallback follow camera from where the ball is and how it moves. y bands split at ±3170942,
     * so a ball at x below 0 and y -4000000 moving mostly along x gets camera 14, and one moving
     * mostly along y in the lower half gets camera 1.
     */
    private int chooseCameraByMotion(int ball) {
        int[] pos = gameState.positions[ball];
        int[] vel = gameState.velocities[ball];
        // The larger velocity axis picks the camera family: mostly x motion chooses among the
        // cameras sorted by x side and y band, otherwise only the y sign decides.
        if ((vel[0] < 0 ? -vel[0] : vel[0]) > (vel[1] < 0 ? -vel[1] : vel[1])) {
            if (pos[0] < 0) {
                if (pos[1] < -3170942) {
                    return 14;
                } else if (pos[1] < 0) {
                    return 11;
                } else {
                    return pos[1] < 3170942 ? 12 : 10;
                }
            } else if (pos[1] < -3170942) {
                return 3;
            } else if (pos[1] < 0) {
                return 5;
            } else {
                return pos[1] < 3170942 ? 4 : 7;
            }
        } else {
            return pos[1] < 0 ? 1 : 8;
        }
    }

    /**
     * Scores each camera of a pocket group by whether it sees the ball and the cue ball. The first
     * camera with the highest score wins, and 0, the overhead view, is returned when no camera
     * sees either.
     */
    private int findBestCamera(int ball, int group) {
        int length = pocketCameras[group].length;
        int bestCount = 0;
        int bestCamera = -1;

        for(int i = 0; i < length; ++i) {
            int camera = pocketCameras[group][i];
            // Each view test adds 1, so a score is 0, 1 or 2.
            int score = 0 + (this.isInCameraView(camera, ball) ? 1 : 0) + (this.isInCameraView(camera, 0) ? 1 : 0);
            if (score > bestCount) {
                bestCamera = camera;
                bestCount = score;
            }
        }

        if (bestCamera == -1) {
            return 0;
        } else {
            return bestCamera;
        }
    }

    /**
     * Follow camera for a moving ball: when predictPocket finds a pocket within 327680 (5.0), that
     * pocket's cameras are searched, otherwise the motion rule picks one. The pocket result
     * indexes pocketCameras, so it must be 0 to 5.
     */
    private int chooseFollowCamera(int ball) {
        int group = gameState.predictPocket(ball, 327680);
        if (group != -1) {
            return this.findBestCamera(ball, group);
        } else {
            return this.chooseCameraByMotion(ball);
        }
    }

    /**
     * Copies element references into the destination after emptying it; a null argument leaves
     * both untouched.
     */
    public static void copyVector(Vector from, Vector to) {
        if (from == null || to == null) return;

        to.removeAllElements();

        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    public static void setMaxRecordedFrame(int maxFrame) {
        // This method updates the maximum recorded frame count and copies replayFrames to bestLog if the new frame count is greater.
        if (maxFrame > bestBreak) {
            bestBreak = maxFrame;
            copyVector(replayFrames, bestLog);
        }
    }

    /**
     * Appends a Playfield snapshot for the shot about to be played; at shotCount 0 the list is
     * started again.
     */
    public static void recordSnapshot() {
        if(gameState.shotCount == 0) {
            replayFrames.removeAllElements();
        }

        latestReplay = gameState.saveState();
        replayFrames.addElement(latestReplay);
    }

    // Layout: frame count byte, then per frame a length byte followed by the frame bytes.
    public static byte[] serializeFrames() {
        // The first pass adds a length byte plus the data per frame, e.g. frames of 3 and 5 bytes
        // give 4 + 6 = 10, and the output is one byte longer for the count.
        int total = 0;

        for(int i = 0; i < replayFrames.size(); ++i) {
            byte[] next = (byte[])replayFrames.elementAt(i);
            total += next.length + 1;
        }

        byte[] out = new byte[total + 1];
        out[0] = (byte)replayFrames.size();
        int pos = 1;

        for(int j = 0; j < replayFrames.size(); ++j) {
            byte[] frameBytes = (byte[])replayFrames.elementAt(j);
            out[pos] = (byte)frameBytes.length;
            ++pos;
            System.arraycopy(frameBytes, 0, out, pos, frameBytes.length);
            pos += frameBytes.length;
        }

        return out;
    }

    /**
     * Reads the serializeFrames layout back into replayFrames; a read error stops the loop and
     * keeps the frames already read.
     */
    public static void loadFrames(DataInputStream stream) {
        replayFrames.removeAllElements();
        int consumed = 0;

        try {
            // Count and lengths are masked with 255, so each reads as 0 to 255.
            int count = stream.readByte() & 255;
            ++consumed;

            for(int i = 0; i < count; ++i) {
                int len = stream.readByte() & 255;
                ++consumed;
                byte[] bs = new byte[len];
                stream.readFully(bs, 0, len);
                consumed += len;
                replayFrames.addElement(bs);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Replays from the first recorded shot. The table to return to is the level's starting table
     * in mode 3 and the current table otherwise.
     */
    public static void rewindPlayback() {
        if(gameState.mode == 3) {
            pendingReplay = savedState;
        } else {
            pendingReplay = gameState.saveState();
        }

        gameState.shotCount = 0;
        playNextFrame();
    }

    /**
     * Replays only the last recorded shot, with the same table to return to as rewindPlayback.
     */
    public static void seekToEnd() {
        if(gameState.mode == 3) {
            pendingReplay = savedState;
        } else {
            pendingReplay = gameState.saveState();
        }

        // Jumps to the last recorded frame; an empty recording gives 0, and nothing is played.
        gameState.shotCount = replayFrames.size() > 0 ? replayFrames.size() - 1 : 0;
        playNextFrame();
    }

    /**
     * Plays the recorded shot at shotCount: loads its snapshot, switches to replay state 6, starts
     * the shot from the current aimAngles, shotPower, spinX and spinY, then moves shotCount on.
     * Returns false once no frames remain.
     */
    public static boolean playNextFrame() {
        if(gameState.shotCount < replayFrames.size()) {
            gameState.loadState((byte[])replayFrames.elementAt(gameState.shotCount));
            gameState.enterState(6);
            gameState.strikeSound = shotPower > 32768 ? 1 : 3;
            // On the first frame in menu mode 4, the turn score is reset and replayStartScore takes the
            // score of the side to move.
            if(gameState.shotCount == 0 && Settings.mode == 4) {
                gameState.turnScore = 0;
                replayStartScore = gameState.scores[gameState.currentPlayer];
            }

            gameState.startShot(aimAngles, shotPower, spinX, spinY);
            ++gameState.shotCount;
            return true;
        } else {
            return false;
        }
    }

    public static void restoreLastState() {
        // Modes 3 and 4 only restore once challengeState is non-zero; other modes always restore.
        if(gameState.mode != 3 && gameState.mode != 4 || gameState.challengeState != 0) {
            // The return state is queued first: the result phase when the frame is finished and
            // outcome state 5 otherwise; then the pre-replay table is loaded.
            if(pendingReplay != null) {
                if(gameState.finished) {
                    setPhase(12);
                } else {
                    gameState.enterState(5);
                }

                gameState.loadState(pendingReplay);
            }

            // In Settings.mode 4 the round is closed as soon as the replay is left.
            if(Settings.mode == 4) {
                checkRoundEnd();
            }
        }

    }

    /**
     * Replays the whole recording from shot 0 with the turn score cleared.
     */
    public static void restartFromBeginning() {
        gameState.turnScore = 0;
        playFrameAt(0);
    }

    public static void playFrameAt(int index) {
        pendingClose = false;
        // activeCamera -1 makes the next setCamera rebuild even when cameraIndex has not changed.
        activeCamera = -1;
        gameState.shotCount = index;
        playNextFrame();
    }

    /**
     * Builds a resource path, e.g. mode 2 and index 3 give /time_3.replay.
     */
    public static String getReplayPath(int mode, int index) {
        return "/" + modeNames[mode] + "_" + optionNames[mode][index] + ".replay";
    }

    public static String getLevelTitle(int index) {
        // The index is clamped to 0 through maxIndexPerMode - 1, e.g. 9 in mode 3 becomes 7.
        int safeIndex = index < 0 ? 0 : (index > maxIndexPerMode[gameState.mode] - 1 ? maxIndexPerMode[gameState.mode] - 1 : index);
        return getRuleLabel(gameState.mode, safeIndex).toUpperCase();
    }

    public static String getLevelDescription(int index) {
        int safeIndex = index < 0 ? 0 : (index > maxIndexPerMode[gameState.mode] - 1 ? maxIndexPerMode[gameState.mode] - 1 : index);
        return getVariantLabel(gameState.mode, safeIndex).toUpperCase();
    }

    public static int getMaxIndex(int mode) {
        return maxIndexPerMode[mode];
    }

    /**
     * Starts level option in the current game mode. Modes 2 to 4 load the level's replay file,
     * whose first frame is the starting table; mode 0 re-racks and asks for the player count under
     * killer rules; modes 2 to 4 show an intro in state 11. Player 1's stats are cleared in every
     * mode.
     */
    public static void startLevel(int option) {
        message2 = "";
        optionIndex = option;
        if(gameState.mode != 3 && gameState.mode != 4) {
            if(gameState.mode == 2) {
                GameApp.loadResourceFile(getReplayPath(gameState.mode, option));
            }
        } else {
            GameApp.loadResourceFile(getReplayPath(gameState.mode, option));
        }

        if(gameState.mode == 0) {
            gameState.setupPlayers(optionIndex, 2);
            gameState.rackBalls(optionIndex);
            if(optionIndex == 4) {
                gameState.enterState(17);
            }
        }

        if(gameState.mode == 3 || gameState.mode == 4) {
            // For modes 3 and 4 the first frame is the starting table, kept in savedState for
            // later attempts.
            savedState = (byte[])replayFrames.elementAt(0);

            gameState.loadState(savedState);
            // When the loaded state is not enabled, player 0 is current with snapshotMask from
            // ballWeights; otherwise player 1 is current and the mask is cleared.
            if(!gameState.enabled) {
                gameState.currentPlayer = 0;
                gameState.snapshotMask = ballWeights[option];
                gameState.snapshotFirstHit = 0;
            } else {
                gameState.currentPlayer = 1;
                gameState.snapshotMask = 0;
            }

            // challengeState is 1 only when the state is not enabled.
            gameState.challengeState = gameState.enabled?0:1;
            // Five attempts are granted, except in mode 3 while Settings.mode is 1.
            if(gameState.mode == 4 || Settings.mode != 1) {
                gameState.attemptsLeft = 5;
            }

            if(gameState.mode == 4) {
                gameState.aimTolerance = bonusPoints[option];
            }

            optionIndex = option;
        }

        // Time mode starts from the first frame with the clock set from timeLimits and fresh shot
        // controls.
        if(gameState.mode == 2) {
            gameState.loadState((byte[])replayFrames.elementAt(0));
            gameState.currentPlayer = 0;
            gameState.timeLeft = timeLimits[option];
            resetBallParams();
        }

        if(gameState.mode != 3 && gameState.mode != 4 && gameState.mode != 2) {
            clearStats(1);
        } else {
            dialog.clear();
            dialog.append(font, getLevelTitle(option));
            dialog.append(Scene.textFont, "\n\n" + getLevelDescription(option));
            dialog.layout();
            gameState.enterState(11);
            clearStats(1);
        }

    }

    /**
     * True for states 1, 2, 3, 8 and 10, the states for which showResultMessage has a text.
     */
    public static boolean isResultState() {
        return gameState.state == 1 || gameState.state == 2 || gameState.state == 3 || gameState.state == 8 || gameState.state == 10;
    }

    /**
     * Puts the help text for the current state into the dialog; state 8 has one text for the
     * overhead view and another for perspective cameras.
     */
    public static void showResultMessage() {
        if(isResultState()) {
            dialog.clear();
            switch(gameState.state) {
                case 1:
                    dialog.append(Scene.dialogFont, "" + Localizer.getString(235) + "");
                    break;
                case 2:
                    dialog.append(Scene.dialogFont, "" + Localizer.getString(236) + "");
                    break;
                case 3:
                    dialog.append(Scene.dialogFont, "" + Localizer.getString(237) + "");
                    break;
                case 8:
                    if(cameraIndex == 0) {
                        dialog.append(Scene.dialogFont, "" + Localizer.getString(238) + "" + Localizer.getString(239) + "");
                    } else {
                        dialog.append(Scene.dialogFont, "" + Localizer.getString(240) + "");
                    }
                    break;
                case 10:
                    dialog.append(Scene.dialogFont, "" + Localizer.getString(241) + "");
            }

            dialog.layout();
        }
    }

    /**
     * Called when the state 11 intro is confirmed. In modes 3 and 4 an enabled level replays from
     * shot 0, otherwise any career message shows before aiming; mode 2 goes straight to aiming.
     * The dialog is cleared in every case.
     */
    public static void handleLevelEnd() {
        if(gameState.mode == 3 || gameState.mode == 4) {
            if(gameState.enabled) {
                // playFrameAt does not change optionIndex, but it is saved and put back around the
                // replay restart.
                int savedShot = optionIndex;
                playFrameAt(0);
                optionIndex = savedShot;
            } else {

                setOptionMessage(6);
                if (hasMessage()) {

                    messageIndex = 1;
                    setPhase(15);
                } else {
                    setPhase(1);
                }
            }
        }

        if(gameState.mode == 2) {
            setPhase(1);
        }

        dialog.clear();
    }

    static void requestRetarget() {
        // Together with forceRetarget this sets up a retry after 2000 time units.
        retargetTimer = 2000;
        forceRetarget = true;
    }

    // Scrolls the view vertically towards the projected target, at a speed scaled by the frame time.
    public void updateCamera(int[] target) {
        // The target is projected at ball height with the viewport at 0, so the current scroll
        // does not change where it lands.
        cameraTarget[0] = target[0];
        cameraTarget[1] = target[1];
        cameraTarget[2] = 81920;
        MatrixMath.setViewport(0, 0, screenWidth, screenHeight);
        MatrixMath.project(projectedPoints[0], cameraTarget);
        // targetY is the target's screen y relative to the middle of the view.
        int targetY = (projectedPoints[0][1] < 0 ? -(-projectedPoints[0][1] >> 16) : projectedPoints[0][1] >> 16) - viewHeight / 2;
        // The projected offset from the view centre is scaled to four times scrollRange
        // across viewHeight and inverted; viewHeight must not be zero.
        int normalizedTarget = -4 * scrollRange * targetY / viewHeight;
        // Clamped to plus or minus scrollRange, then shifted by half the gap between screen
        // and view height.
        int clampedTarget = normalizedTarget < -scrollRange ? -scrollRange : (normalizedTarget > scrollRange ? scrollRange : normalizedTarget);
        clampedTarget -= (screenHeight - viewHeight) / 2;
        if(clampedTarget != cameraY) {
            // The step grows with the gap: three times it, at least 75, scaled by frameTime as a
            // 16.16 factor and truncated to whole pixels. cameraY then moves one pixel at a time
            // and stops at the target.
            int diff = (cameraY - clampedTarget < 0 ? -(cameraY - clampedTarget) : cameraY - clampedTarget) * 3;
            int absDiff = 75 > diff ? 75 : diff;
            absDiff = (((absDiff < 0 ? -(-absDiff << 16) : absDiff << 16) ^ Application.frameTime) & 0x8000000) != 0 ? -(int)((long)(-(absDiff < 0 ? -(-absDiff << 16) : absDiff << 16)) * (long)Application.frameTime >> 16) : (int)((long)(absDiff < 0 ? -(-absDiff << 16) : absDiff << 16) * (long)Application.frameTime >> 16);
            absDiff = absDiff < 0 ? -(-absDiff >> 16) : absDiff >> 16;

            for(int n = 0; n < absDiff; ++n) {
                if(clampedTarget < cameraY) {
                    --cameraY;
                } else if(clampedTarget > cameraY) {
                    ++cameraY;
                }
            }
        }

        // The viewport follows cameraY, and dirty makes the balls re-project.
        MatrixMath.setViewport(0, cameraY, screenWidth, screenHeight);
        dirty = true;
    }

    /**
     * Chooses the overhead scroll target: the active ball in game mode 1, the target ball in state
     * 13, the called pocket in state 14, the preview aim point while aiming, and the focus ball
     * while balls move; state 8 is left to manual scrolling. Perspective cameras are not scrolled.
     */
    public void updateTarget() {
        if(cameraIndex == 0) {
            try {
                if(gameState.mode == 1) {
                    updateCamera(gameState.positions[activeBall]);
                } else if(gameState.state == 13) {
                    updateCamera(gameState.positions[gameState.targetBall]);
                } else if(gameState.state == 14) {
                    updateCamera(TrackGeometry.anchorPoints[gameState.calledPocket]);
                } else if(gameState.state < 4) {
                    if(previewReady) {
                        computeAim(aimPoint2, tmpVec2);
                        if(previewHitBall > 0) {
                            // The aim point is kept within 1687384 in y of the ball the preview
                            // hits, so both stay near each other on screen.
                            aimPoint2[1] = aimPoint2[1] < gameState.positions[previewHitBall][1] - 1687384 ? gameState.positions[previewHitBall][1] - 1687384 : (aimPoint2[1] > gameState.positions[previewHitBall][1] + 1687384 ? gameState.positions[previewHitBall][1] + 1687384 : aimPoint2[1]);
                        }

                        updateCamera(aimPoint2);
                    }
                } else if(gameState.state != 8) {
                    updateCamera(gameState.positions[gameState.focusBall()]);
                }
            } catch (Exception e) {
                // A failure resets the scroll to 0 instead of stopping the frame.
                cameraY = 0;
                dirty = true;
                e.printStackTrace();
            }
        }

    }
	
	/**
	 * Per-frame logic: phase animation, blink and camera timers, then input for the current state
	 * when no phase animation runs, then the simulation step and the aim preview.
	 */
	public void update() {
		if (Application.paused) {
			return;
		}
		// While pauseFrames counts down, frameTime and timeStep are forced to 0, so timers and
		// physics do not advance on those frames.
		if (pauseFrames > 0) {
			Application.frameTime = Application.timeStep = 0;
			pauseFrames--;
		}

		// The phase animation runs even with a menu open, so a queued phase still takes effect.
		advanceAnimation();

		if (menuOpen) {
			return;
		} else {
			// highlightOn flips each time 500 ms of frameTime build up, and the remainder carries
			// over.
			elapsedTime += Application.frameTime;
			if (elapsedTime > blinkInterval) {
				highlightOn = !highlightOn;
				elapsedTime -= blinkInterval;
			}

			retargetTimer -= Application.frameTime;
		}
		
		// dt is this frame's timeStep, 0 on frames held by pauseFrames.
		final int dt = Application.timeStep;
		
		// Input is read only while no phase animation runs, so keys pressed during a slide are
		// ignored here.
		if (transitionMode == 0) {
			// Products below are 16.16 fixed-point multiplies
			switch (gameState.state) {

			case 0: {				

				// The computer shoots once elapsed passes 65536; a human starts aiming with fire,
				// or placing the ball when it is in hand.
				gameState.updateAiTurn();

				if (gameState.aiTurn && !gameState.finished) {
					if (gameState.elapsed > 65536)
						gameState.playAiShot();
				} else if ((keyState & KEY_FIRE) != 0 && !aimLocked) {
					if (gameState.ballInHand)
						setPhase(10);
					else
						setPhase(1);
				}				

			}

			break;

			case 1:

				// Left turns the aim up and right turns it down by timeStep times the current
				// speed scale; either clears previewReady so updateAim runs again.
				if ((keyState & KEY_LEFT) != 0) {
					aimAngle += ((dt ^ speedScales[aimStep]) & 0x8000000) != 0
							? -(int) ((long) -dt * speedScales[aimStep] >> 16)
							: (int) ((long) dt * speedScales[aimStep] >> 16);
					previewReady = false;
				}

				if ((keyState & KEY_RIGHT) != 0) {
					aimAngle -= ((dt ^ speedScales[aimStep]) & 0x8000000) != 0
							? -(int) ((long) -dt * speedScales[aimStep] >> 16)
							: (int) ((long) dt * speedScales[aimStep] >> 16);

					previewReady = false;
				}

				// Wrap the aim angle into 0..65536
				while (aimAngle < 0)
					aimAngle += 65536;

				while (aimAngle > 65536)
					aimAngle -= 65536;

				if ((keyState & KEY_FIRE) != 0) {
					setPhase(2);
				}

				break;

			case 2:

				// Each arrow moves the spin point by timeStep per frame, so holding a key crosses
				// the full range in one unit of timeStep.
				if ((keyState & KEY_LEFT) != 0)
					spinX -= ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) (-dt * 65536L >> 16)
							: (int) (dt * 65536L >> 16);

				if ((keyState & KEY_RIGHT) != 0)
					spinX += ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) (-dt * 65536L >> 16)
							: (int) (dt * 65536L >> 16);

				if ((keyState & KEY_UP) != 0)
					spinY += ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) (-dt * 65536L >> 16)
							: (int) (dt * 65536L >> 16);

				if ((keyState & KEY_DOWN) != 0)
					spinY -= ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) (-dt * 65536L >> 16)
							: (int) (dt * 65536L >> 16);

				// Each axis is clamped to ±65536 before the diamond test.
				spinX = spinX < -65536 ? -65536
						: spinX > 65536 ? 65536 : spinX;
				spinY = spinY < -65536 ? -65536 : spinY > 65536 ? 65536
						: spinY;
				final int absSpinX = spinX < 0 ? -spinX : spinX;
				final int absSpinY = spinY < 0 ? -spinY : spinY;

				// Keep the spin point inside the diamond |x| + |y| <= 1
				if (absSpinX + absSpinY > 65536) {

					// The larger axis is kept and the smaller one cut to what is left, e.g. spinX
					// 52429 and spinY 32768 sum past 65536, so spinY becomes 65536 - 52429 =
					// 13107.
					if (absSpinX > absSpinY)
						spinY = (spinY > 0 ? 1 : spinY < 0 ? -1 : 0)
						* (65536 - absSpinX);
					else
						spinX = (spinX > 0 ? 1 : spinX < 0 ? -1
								: 0) * (65536 - absSpinY);
				}

				if ((keyState & KEY_FIRE) != 0) {
					setPhase(3);
				}
				break;

			case 3:


				if ((keyState & KEY_FIRE) != 0) {
					// aimAngle is shifted by 8 before the sine call. Adding 4194304 (which is
					// 16384 << 8) offsets the second call by a quarter of the 0..65536 range, so
					// aimAngles[1] holds the matching cosine-like component.
					aimAngles[0] = -FixedMath.sin(aimAngle << 8);
					aimAngles[1] = FixedMath.sin((aimAngle << 8) + 4194304);
					// Power is snapped to 28 steps and spin to thirds, the same values the meter
					// and the grid show.
					shotPower = scaleRounded(shotPower, 28);

					spinX = scaleRounded(spinX, 3);
					spinY = scaleRounded(spinY, 3);

					// A shot needing no call keeps its pre-shot snapshot here; a called shot takes
					// it when the pocket is confirmed in state 14.
					if (!gameState.requiresCall(aimedBall)) {
						gameState.ballInHand = false;
						savedState = gameState.saveState();
					}

					gameState.applyShot(aimAngles, shotPower, spinX, spinY);

					if (gameState.requiresCall(aimedBall)) {

						// An aimedBall of -1 falls back to ball 0. Both targetBall and calledPocket
						// are set to -1 in the other branch.
						gameState.targetBall = (aimedBall != -1) ? aimedBall : 0;
						gameState.calledPocket = TrackGeometry.pocketZoneOf(gameState.positions[gameState.targetBall]);
						cameraIndex = 0;

						// Under rule 0 a shot at ball 8 goes straight to choosing a pocket; other
						// called shots first choose the ball in state 13.
						if (0 == optionIndex && 8 == gameState.targetBall)
							setPhase(14);
						else
							setPhase(13);

					} else {
						gameState.calledPocket = gameState.targetBall = -1;
						setPhase(4);
					}
				} else {
					// Power changes by 21845 / 65536 of timeStep per frame, about a third, and is
					// kept within 0 to 65536.
					if ((keyState & KEY_UP) != 0)
						shotPower += ((dt ^ 0x5555) & 0x8000000) != 0 ? -(int) (-dt * 21845L >> 16)
								: (int) (dt * 21845L >> 16);

					if ((keyState & KEY_DOWN) != 0)
						shotPower -= ((dt ^ 0x5555) & 0x8000000) != 0 ? -(int) (-dt * 21845L >> 16)
								: (int) (dt * 21845L >> 16);

					shotPower = shotPower < 0 ? 0
							: shotPower > 65536 ? 65536
									: shotPower;
				}

				break;

			case 4:
			case 6:

				// The follow camera is reconsidered when its timer runs out or a retry is forced.
				if (retargetTimer < 0 || forceRetarget) {

					// Once five or more bits of changedMask are set, the retry logic stops and
					// simply waits another 4 seconds.
					if (FixedMath.bitCount(gameState.changedMask) >= 5) {
						cameraIndex = 0;
						retargetTimer = 4000;
					} else {

						// A camera is picked again only when needed; the timer then waits 1000 ms
						// before the next check, and otherwise stays expired so the check repeats
						// every frame.
						final int ball = gameState.focusBall();
						if (ball != lastFocusBall) {
							lastFocusBall = ball;
						}

						final boolean visible = isBallVisible(ball);

						// A new camera is chosen only when a retry is forced or the ball is
						// out of view. Otherwise the current choice is kept until the next timer
						// expiry.
						if (forceRetarget || !visible) {
							forceRetarget = false;
							cameraIndex = chooseFollowCamera(ball);
							retargetTimer = 1000;
						}
					}
				}

				break;

			case 5:

				if ((keyState & KEY_FIRE) != 0) {

					// Confirming the outcome: Settings.mode 4 ends the round, a finished frame
					// shows the result, and otherwise the game mode decides the next phase.
					if (Settings.mode == 4) {
						checkRoundEnd();
					} else if (gameState.finished) {
						setPhase(12);
					} else {
						switch (gameState.mode) {

						case 0:

							// In mode 0 on shot 4, the next phase depends on whether soleActivePlayer()
							// equals currentPlayer. Phase 18 is used when they match, phase 0
							// otherwise.
							if (optionIndex == 4) {
								if (gameState.soleActivePlayer() == gameState.currentPlayer)
									setPhase(18);
								else
									setPhase(0);
								break;
							}

							if (hasMessage()) {
								messageIndex = 0;
								setPhase(15);
							} else
								setPhase(0);

							setPhase(0);

							break;

						case 1:

							// Practice restores the pre-shot table and goes to ball selection,
							// state 9.
							gameState.loadState(savedState);
							setPhase(9);

							break;

						case 3:
						case 4: {
							// Restoring the saved table must not change the current shot
							final int shot = optionIndex;
							gameState.loadState(savedState);
							optionIndex = shot;
							setPhase(0);
							break;
						}

						default:
							setPhase(0);
						}
					}
				}

				// Against the computer in game mode 0, its next shot starts by itself once elapsed
				// passes 163840 (2.5) and the turn has not ended.
				if (gameState.mode == 0 && transitionMode == 0 && gameState.elapsed > 163840 && gameState.aiTurn && !gameState.turnEnded && !gameState.finished && Settings.mode != 4) {
					gameState.playAiShot();
				}

				break;

			case 8:

				if (cameraIndex == 0) {

					// Left and right scroll the overhead view by 8 pixels per frame.
					if ((keyState & KEY_LEFT) != 0) {
						cameraY += 8;
						dirty = true;
					}

					if ((keyState & KEY_RIGHT) != 0) {
						cameraY -= 8;
						dirty = true;
					}

					// cameraY is clamped to ±scrollRange, shifted by -viewTop, before the
					// view rectangle is set.
					cameraY = cameraY < -scrollRange - viewTop ? -scrollRange
							- viewTop
							: cameraY > scrollRange - viewTop ? scrollRange
									- viewTop
									: cameraY;

					MatrixMath.setViewport(0, cameraY, screenWidth, screenHeight);

				}

				break;

			case 9:

				if ((keyState & KEY_FIRE) != 0)
					setPhase(10);

				break;

			case 10:

				// In this phase the active ball is marked in ballsOnTable and its z
				// component is pinned to 81920, which is 1.25 in 16.16.
				gameState.ballsOnTable |= (1 << activeBall);
				// The placed ball sits at table height, 81920.
				gameState.positions[activeBall][2] = 81920;

				// rightStep and forwardStep start at zero every frame, so only the keys held this frame move
				// the ball. Each key gives a step of about 10 units per millisecond in 16.16.
				int rightStep = 0;
				int forwardStep = 0;

				if ((keyState & KEY_LEFT) != 0) {
					rightStep += ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
							: (int) (dt * 655360L >> 16);
					dirty = true;
				}

				if ((keyState & KEY_RIGHT) != 0) {
					rightStep -= ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
							: (int) (dt * 655360L >> 16);
					dirty = true;
				}

				if ((keyState & KEY_UP) != 0) {
					forwardStep += ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
							: (int) (dt * 655360L >> 16);
					dirty = true;
				}

				if ((keyState & KEY_DOWN) != 0) {
					forwardStep -= ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
							: (int) (dt * 655360L >> 16);
					dirty = true;
				}

				// forwardStep moves the ball along viewForward and rightStep moves it along viewRight. Each is
				// a 16.16 product added to the current position.
				gameState.positions[activeBall][0] = gameState.positions[activeBall][0]
						+ (((viewForward[0] ^ forwardStep) & 0x8000000) != 0 ? -(int) ((long) -viewForward[0] * forwardStep >> 16)
								: (int) ((long) viewForward[0] * forwardStep >> 16));
				gameState.positions[activeBall][1] = gameState.positions[activeBall][1]
						+ (((viewForward[1] ^ forwardStep) & 0x8000000) != 0 ? -(int) ((long) -viewForward[1] * forwardStep >> 16)
								: (int) ((long) viewForward[1] * forwardStep >> 16));

				gameState.positions[activeBall][0] = gameState.positions[activeBall][0]
						+ (((viewRight[0] ^ rightStep) & 0x8000000) != 0 ? -(int) ((long) -viewRight[0] * rightStep >> 16)
								: (int) ((long) viewRight[0] * rightStep >> 16));
				gameState.positions[activeBall][1] = gameState.positions[activeBall][1]
						+ (((viewRight[1] ^ rightStep) & 0x8000000) != 0 ? -(int) ((long) -viewRight[1] * rightStep >> 16)
								: (int) ((long) viewRight[1] * rightStep >> 16));

				// Limit where the ball in hand may be placed
				if (gameState.mode != 1 && gameState.isStandardGame()) {

					// First the position is clamped to a box. Then it is pulled back if its offset
					// from TrackGeometry.centerOffset is too far: normalize leaves the unit offset in
					// tempVec, scaled back to the limit 512579 (about 7.8).
					gameState.positions[activeBall][0] = gameState.positions[activeBall][0] < -512579 ? -512579
							: gameState.positions[activeBall][0] > 512579 ? 512579
									: gameState.positions[activeBall][0];
					// The y range -2098050 to -1585471 keeps the ball on one side of the line at y
					// -1585471 that drawTable draws.
					gameState.positions[activeBall][1] = gameState.positions[activeBall][1] < -2098050 ? -2098050
							: gameState.positions[activeBall][1] > -1585471 ? -1585471
									: gameState.positions[activeBall][1];

					tempVec[0] = gameState.positions[activeBall][0] - TrackGeometry.centerOffset[0];
					tempVec[1] = gameState.positions[activeBall][1] - TrackGeometry.centerOffset[1];

					// A ball further than 512579 from centerOffset is put back on that circle in
					// the same direction; 512579 is also the radius of the half circle built by
					// buildCirclePoints.
					if (VectorMath.normalize(tempVec, tempVec) > 512579) {
						gameState.positions[activeBall][0] = TrackGeometry.centerOffset[0]
								+ (((tempVec[0] ^ 0x7d243) & 0x8000000) != 0 ? -(int) (-tempVec[0] * 512579L >> 16)
										: (int) (tempVec[0] * 512579L >> 16));
						gameState.positions[activeBall][1] = TrackGeometry.centerOffset[1]
								+ (((tempVec[1] ^ 0x7d243) & 0x8000000) != 0 ? -(int) (-tempVec[1] * 512579L >> 16)
										: (int) (tempVec[1] * 512579L >> 16));
					}

				} else if (gameState.mode != 1 && (gameState.isBreakShot() || !gameState.isSpecialMode())) {

					// Break shots and games that are not special keep y within -2939377 to
					// -1585471 and x within ±1455819.
					gameState.positions[activeBall][1] = gameState.positions[activeBall][1] < -2939377 ? -2939377
							: gameState.positions[activeBall][1] > -1585471 ? -1585471
									: gameState.positions[activeBall][1];
					gameState.positions[activeBall][0] = gameState.positions[activeBall][0] < -1455819 ? -1455819
							: gameState.positions[activeBall][0] > 1455819 ? 1455819
									: gameState.positions[activeBall][0];

				} else {
					// Otherwise the ball may go anywhere within ±1455819 in x and ±2939377 in y.
					gameState.positions[activeBall][0] = gameState.positions[activeBall][0] < -1455819 ? -1455819
							: gameState.positions[activeBall][0] > 1455819 ? 1455819
									: gameState.positions[activeBall][0];
					gameState.positions[activeBall][1] = gameState.positions[activeBall][1] < -2939377 ? -2939377
							: gameState.positions[activeBall][1] > 2939377 ? 2939377
									: gameState.positions[activeBall][1];
				}

				// pushClear runs every frame of this phase, so the ball always reflects the
				// clamped position.
				gameState.pushClear(gameState.positions[activeBall], activeBall);

				// Fire ends placement: practice returns to ball selection and other modes go to
				// aiming.
				if ((keyState & KEY_FIRE) != 0) {
					if (gameState.mode == 1)
						setPhase(9);
					else
						setPhase(1);
				}

				break;

			case 11:

				// Fire dismisses the level intro.
				if ((keyState & KEY_FIRE) != 0)
					handleLevelEnd();

				break;

			case 12:

				// Fire counts only after elapsed passes 65536. The match continues while neither
				// side holds a majority; otherwise the stats screen, state 16, or checkRoundEnd
				// follows, depending on Settings.mode and the rules.
				if ((keyState & KEY_FIRE) != 0 && gameState.elapsed > 65536) {
					if (Settings.mode == 1) {

						// This is a best-of-matchFrames check. With matchFrames=3, a side needs 2 wins,
						// so play continues while both scores are below 2.
						if (scores[0] < (matchFrames / 2) + 1
								&& scores[1] < (matchFrames / 2) + 1) {
							startGame(gameType);
						} else if (gameState.mode == 0
								|| gameState.mode == 2) {
							setPhase(16);
						} else
							checkRoundEnd();

					} else if (Settings.mode == 0) {
						if (scores[0] < (matchFrames / 2) + 1
								&& scores[1] < (matchFrames / 2) + 1)
							startGame(gameType);
						else if (optionIndex != 4)
							setPhase(16);
						else
							checkRoundEnd();
					} else if (Settings.mode == 2 && gameState.mode == 2) {
						setPhase(16);
					} else
						checkRoundEnd();
				}

				break;

			case 16:
				// Fire on the stats screen leaves the match.
				if ((keyState & KEY_FIRE) != 0 && gameState.elapsed > 65536)
					checkRoundEnd();
				break;

			case 17:

				// This phase accepts a key press after elapsed exceeds 13107, which is 0.2 in
				// 16.16. The other phases wait for 1.0.
				if ((keyState & KEY_FIRE) != 0 && gameState.elapsed > 13107)
					setPhase(0);

				break;

			case 18:
				// Fire on the killer scores screen starts the next turn.
				if ((keyState & KEY_FIRE) != 0 && gameState.elapsed > 65536)
					setPhase(0);

				break;

			}
		}
		// The table simulation advances only while no phase change animates, after the phase logic
		// for this frame has run.
		if (transitionMode == 0)
			gameState.update();
		// The aim is recomputed only during phases 1 to 3, outside the computer's turn, and only
		// while previewReady is false. Arrow input in phase 1 clears that flag.
		if ((transitionMode == 0 || transitionMode == 1) && !previewReady) {
				if (!gameState.aiTurn && gameState.state >= 1
						&& gameState.state <= 3)
					updateAim();
		}
	}


	/**
	 * Reads the camera file and builds cameraBases. The file holds an int count, then per camera
	 * 12 ints (four rows of x, y, z) followed by one scale int.
	 */
	public void loadCameras()
	{
		// Reads /cameras.bin; a read error stops loading silently, keeping whatever was read.
		InputStream is = Application.instance.getClass().getResourceAsStream("/cameras.bin");
		DataInputStream dis = new DataInputStream(is);
		try
		{
			int totalCameras = dis.readInt();
			// Paths are built per camera, e.g. camera 2 gives /cam_2, /bg_2a.png and /bgc_2a.png.
			rawCameras = new int[totalCameras][4][3];
			cameraScales = new int[totalCameras];
			camPaths = new String[totalCameras];
			bgcPaths = new String[totalCameras];
			bgPaths = new String[totalCameras];
			for (int i = 0; i < totalCameras; i++)
			{

				for (int matrix = 0; matrix < 4; matrix++)
				{
					for (int vector = 0; vector < 3; vector++)
					{
						rawCameras[i][matrix][vector] = dis.readInt();
						if ((matrix == 3) && (vector == 2))
						{
							// The position z of every camera is lowered by 1867992 as it is read.
							rawCameras[i][matrix][vector] -= 1867992;
						}
					}
				}
				cameraScales[i] = dis.readInt();
				camPaths[i] = new StringBuffer().append("/cam_").append(i).toString();
				bgcPaths[i] = new StringBuffer().append("/bgc_").append(i).append("a.png").toString();
				bgPaths[i] = new StringBuffer().append("/bg_").append(i).append("a.png").toString();
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			try { dis.close(); } catch (IOException e) { }
		}
		// 16.16 fixed-point multiplications of the per-type scales
		cameraScales[0] = (((cameraScales[0] ^ FixedMath.parse("1.32")) & 0x8000000) != 0 ? -(int) (-cameraScales[0] * (long) FixedMath.parse("1.32") >> 16) : (int) (cameraScales[0] * (long) FixedMath.parse("1.32") >> 16));
		// For example a file scale of 65536 becomes about 83230 here, 65536 × 1.27.
		cameraScales[1] = (((cameraScales[1] ^ FixedMath.parse("1.27")) & 0x8000000) != 0 ? -(int) (-cameraScales[1] * (long) FixedMath.parse("1.27") >> 16) : (int) (cameraScales[1] * (long) FixedMath.parse("1.27") >> 16));
		cameraScales[2] = (((cameraScales[2] ^ FixedMath.parse("1.25")) & 0x8000000) != 0 ? -(int) (-cameraScales[2] * (long) FixedMath.parse("1.25") >> 16) : (int) (cameraScales[2] * (long) FixedMath.parse("1.25") >> 16));
		cameraScales[3] = (((cameraScales[3] ^ FixedMath.parse("1.25")) & 0x8000000) != 0 ? -(int) (-cameraScales[3] * (long) FixedMath.parse("1.25") >> 16) : (int) (cameraScales[3] * (long) FixedMath.parse("1.25") >> 16));
		cameraScales[4] = (((cameraScales[4] ^ FixedMath.parse("1.25")) & 0x8000000) != 0 ? -(int) (-cameraScales[4] * (long) FixedMath.parse("1.25") >> 16) : (int) (cameraScales[4] * (long) FixedMath.parse("1.25") >> 16));
		// Each of the 15 positions copies its base camera by cameraTypes, and some are mirrored.
		// The positions mirrored on one axis, 4, 6, 7, 11, 13 and 14, are exactly those with
		// flipScreen 1; those mirrored on x and y together, 8, 9, 10 and 12, have flipScreen 0.
		for (int camIndex = 0; camIndex < cameraTypes.length; camIndex++)
		{
			MatrixMath.copy(cameraBases[camIndex], rawCameras[cameraTypes[camIndex]]);
			// some cameras are mirrored copies of a base camera; row 0 is rebuilt as the cross product of rows 1 and 2
			switch (camIndex)
			{
				case 8:
				case 9:
				case 10:
				case 12:
				case 17:
				case 18:
					// Mirror C negates x and y in every row, the position included.
					cameraBases[camIndex][0][0] = (((cameraBases[camIndex][0][0] ^ mirrorSignsC[0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][0][0] * (long) mirrorSignsC[0] >> 16) : (int) (cameraBases[camIndex][0][0] * (long) mirrorSignsC[0] >> 16));
					cameraBases[camIndex][0][1] = (((cameraBases[camIndex][0][1] ^ mirrorSignsC[1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][0][1] * (long) mirrorSignsC[1] >> 16) : (int) (cameraBases[camIndex][0][1] * (long) mirrorSignsC[1] >> 16));
					cameraBases[camIndex][0][2] = (((cameraBases[camIndex][0][2] ^ mirrorSignsC[2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][0][2] * (long) mirrorSignsC[2] >> 16) : (int) (cameraBases[camIndex][0][2] * (long) mirrorSignsC[2] >> 16));
					cameraBases[camIndex][1][0] = (((cameraBases[camIndex][1][0] ^ mirrorSignsC[0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][0] * (long) mirrorSignsC[0] >> 16) : (int) (cameraBases[camIndex][1][0] * (long) mirrorSignsC[0] >> 16));
					cameraBases[camIndex][1][1] = (((cameraBases[camIndex][1][1] ^ mirrorSignsC[1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][1] * (long) mirrorSignsC[1] >> 16) : (int) (cameraBases[camIndex][1][1] * (long) mirrorSignsC[1] >> 16));
					cameraBases[camIndex][1][2] = (((cameraBases[camIndex][1][2] ^ mirrorSignsC[2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][2] * (long) mirrorSignsC[2] >> 16) : (int) (cameraBases[camIndex][1][2] * (long) mirrorSignsC[2] >> 16));
					cameraBases[camIndex][2][0] = (((cameraBases[camIndex][2][0] ^ mirrorSignsC[0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][2][0] * (long) mirrorSignsC[0] >> 16) : (int) (cameraBases[camIndex][2][0] * (long) mirrorSignsC[0] >> 16));
					cameraBases[camIndex][2][1] = (((cameraBases[camIndex][2][1] ^ mirrorSignsC[1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][2][1] * (long) mirrorSignsC[1] >> 16) : (int) (cameraBases[camIndex][2][1] * (long) mirrorSignsC[1] >> 16));
					cameraBases[camIndex][2][2] = (((cameraBases[camIndex][2][2] ^ mirrorSignsC[2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][2][2] * (long) mirrorSignsC[2] >> 16) : (int) (cameraBases[camIndex][2][2] * (long) mirrorSignsC[2] >> 16));
					cameraBases[camIndex][3][0] = (((cameraBases[camIndex][3][0] ^ mirrorSignsC[0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][3][0] * (long) mirrorSignsC[0] >> 16) : (int) (cameraBases[camIndex][3][0] * (long) mirrorSignsC[0] >> 16));
					cameraBases[camIndex][3][1] = (((cameraBases[camIndex][3][1] ^ mirrorSignsC[1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][3][1] * (long) mirrorSignsC[1] >> 16) : (int) (cameraBases[camIndex][3][1] * (long) mirrorSignsC[1] >> 16));
					cameraBases[camIndex][3][2] = (((cameraBases[camIndex][3][2] ^ mirrorSignsC[2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][3][2] * (long) mirrorSignsC[2] >> 16) : (int) (cameraBases[camIndex][3][2] * (long) mirrorSignsC[2] >> 16));
					break;
				case 11:
				case 13:
				case 14:
				case 16:
					// Mirror A negates x in the up and forward rows and the position; row 0 is
					// then rebuilt as row 1 crossed with row 2 rather than negated.
					cameraBases[camIndex][1][0] = (((cameraBases[camIndex][1][0] ^ mirrorSignsA[0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][0] * (long) mirrorSignsA[0] >> 16) : (int) (cameraBases[camIndex][1][0] * (long) mirrorSignsA[0] >> 16));
					cameraBases[camIndex][1][1] = (((cameraBases[camIndex][1][1] ^ mirrorSignsA[1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][1] * (long) mirrorSignsA[1] >> 16) : (int) (cameraBases[camIndex][1][1] * (long) mirrorSignsA[1] >> 16));
					cameraBases[camIndex][1][2] = (((cameraBases[camIndex][1][2] ^ mirrorSignsA[2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][2] * (long) mirrorSignsA[2] >> 16) : (int) (cameraBases[camIndex][1][2] * (long) mirrorSignsA[2] >> 16));
					cameraBases[camIndex][2][0] = (((cameraBases[camIndex][2][0] ^ mirrorSignsA[0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][2][0] * (long) mirrorSignsA[0] >> 16) : (int) (cameraBases[camIndex][2][0] * (long) mirrorSignsA[0] >> 16));
					cameraBases[camIndex][2][1] = (((cameraBases[camIndex][2][1] ^ mirrorSignsA[1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][2][1] * (long) mirrorSignsA[1] >> 16) : (int) (cameraBases[camIndex][2][1] * (long) mirrorSignsA[1] >> 16));
					cameraBases[camIndex][2][2] = (((cameraBases[camIndex][2][2] ^ mirrorSignsA[2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][2][2] * (long) mirrorSignsA[2] >> 16) : (int) (cameraBases[camIndex][2][2] * (long) mirrorSignsA[2] >> 16));
					cameraBases[camIndex][0][0] = ((((cameraBases[camIndex][1][1] ^ cameraBases[camIndex][2][2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][1] * (long) cameraBases[camIndex][2][2] >> 16) : (int) (cameraBases[camIndex][1][1] * (long) cameraBases[camIndex][2][2] >> 16)) - (((cameraBases[camIndex][1][2] ^ cameraBases[camIndex][2][1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][2] * (long) cameraBases[camIndex][2][1] >> 16) : (int) (cameraBases[camIndex][1][2] * (long) cameraBases[camIndex][2][1] >> 16)));
					cameraBases[camIndex][0][1] = ((((cameraBases[camIndex][1][2] ^ cameraBases[camIndex][2][0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][2] * (long) cameraBases[camIndex][2][0] >> 16) : (int) (cameraBases[camIndex][1][2] * (long) cameraBases[camIndex][2][0] >> 16)) - (((cameraBases[camIndex][1][0] ^ cameraBases[camIndex][2][2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][0] * (long) cameraBases[camIndex][2][2] >> 16) : (int) (cameraBases[camIndex][1][0] * (long) cameraBases[camIndex][2][2] >> 16)));
					cameraBases[camIndex][0][2] = ((((cameraBases[camIndex][1][0] ^ cameraBases[camIndex][2][1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][0] * (long) cameraBases[camIndex][2][1] >> 16) : (int) (cameraBases[camIndex][1][0] * (long) cameraBases[camIndex][2][1] >> 16)) - (((cameraBases[camIndex][1][1] ^ cameraBases[camIndex][2][0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][1] * (long) cameraBases[camIndex][2][0] >> 16) : (int) (cameraBases[camIndex][1][1] * (long) cameraBases[camIndex][2][0] >> 16)));
					cameraBases[camIndex][3][0] = (((cameraBases[camIndex][3][0] ^ mirrorSignsA[0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][3][0] * (long) mirrorSignsA[0] >> 16) : (int) (cameraBases[camIndex][3][0] * (long) mirrorSignsA[0] >> 16));
					cameraBases[camIndex][3][1] = (((cameraBases[camIndex][3][1] ^ mirrorSignsA[1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][3][1] * (long) mirrorSignsA[1] >> 16) : (int) (cameraBases[camIndex][3][1] * (long) mirrorSignsA[1] >> 16));
					cameraBases[camIndex][3][2] = (((cameraBases[camIndex][3][2] ^ mirrorSignsA[2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][3][2] * (long) mirrorSignsA[2] >> 16) : (int) (cameraBases[camIndex][3][2] * (long) mirrorSignsA[2] >> 16));
					break;
				case 4:
				case 6:
				case 7:
				case 19:
					// Mirror B does the same as mirror A with y instead of x.
					cameraBases[camIndex][1][0] = (((cameraBases[camIndex][1][0] ^ mirrorSignsB[0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][0] * (long) mirrorSignsB[0] >> 16) : (int) (cameraBases[camIndex][1][0] * (long) mirrorSignsB[0] >> 16));
					cameraBases[camIndex][1][1] = (((cameraBases[camIndex][1][1] ^ mirrorSignsB[1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][1] * (long) mirrorSignsB[1] >> 16) : (int) (cameraBases[camIndex][1][1] * (long) mirrorSignsB[1] >> 16));
					cameraBases[camIndex][1][2] = (((cameraBases[camIndex][1][2] ^ mirrorSignsB[2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][2] * (long) mirrorSignsB[2] >> 16) : (int) (cameraBases[camIndex][1][2] * (long) mirrorSignsB[2] >> 16));
					cameraBases[camIndex][2][0] = (((cameraBases[camIndex][2][0] ^ mirrorSignsB[0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][2][0] * (long) mirrorSignsB[0] >> 16) : (int) (cameraBases[camIndex][2][0] * (long) mirrorSignsB[0] >> 16));
					cameraBases[camIndex][2][1] = (((cameraBases[camIndex][2][1] ^ mirrorSignsB[1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][2][1] * (long) mirrorSignsB[1] >> 16) : (int) (cameraBases[camIndex][2][1] * (long) mirrorSignsB[1] >> 16));
					cameraBases[camIndex][2][2] = (((cameraBases[camIndex][2][2] ^ mirrorSignsB[2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][2][2] * (long) mirrorSignsB[2] >> 16) : (int) (cameraBases[camIndex][2][2] * (long) mirrorSignsB[2] >> 16));
					cameraBases[camIndex][0][0] = ((((cameraBases[camIndex][1][1] ^ cameraBases[camIndex][2][2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][1] * (long) cameraBases[camIndex][2][2] >> 16) : (int) (cameraBases[camIndex][1][1] * (long) cameraBases[camIndex][2][2] >> 16)) - (((cameraBases[camIndex][1][2] ^ cameraBases[camIndex][2][1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][2] * (long) cameraBases[camIndex][2][1] >> 16) : (int) (cameraBases[camIndex][1][2] * (long) cameraBases[camIndex][2][1] >> 16)));
					cameraBases[camIndex][0][1] = ((((cameraBases[camIndex][1][2] ^ cameraBases[camIndex][2][0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][2] * (long) cameraBases[camIndex][2][0] >> 16) : (int) (cameraBases[camIndex][1][2] * (long) cameraBases[camIndex][2][0] >> 16)) - (((cameraBases[camIndex][1][0] ^ cameraBases[camIndex][2][2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][0] * (long) cameraBases[camIndex][2][2] >> 16) : (int) (cameraBases[camIndex][1][0] * (long) cameraBases[camIndex][2][2] >> 16)));
					cameraBases[camIndex][0][2] = ((((cameraBases[camIndex][1][0] ^ cameraBases[camIndex][2][1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][0] * (long) cameraBases[camIndex][2][1] >> 16) : (int) (cameraBases[camIndex][1][0] * (long) cameraBases[camIndex][2][1] >> 16)) - (((cameraBases[camIndex][1][1] ^ cameraBases[camIndex][2][0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][1][1] * (long) cameraBases[camIndex][2][0] >> 16) : (int) (cameraBases[camIndex][1][1] * (long) cameraBases[camIndex][2][0] >> 16)));
					cameraBases[camIndex][3][0] = (((cameraBases[camIndex][3][0] ^ mirrorSignsB[0]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][3][0] * (long) mirrorSignsB[0] >> 16) : (int) (cameraBases[camIndex][3][0] * (long) mirrorSignsB[0] >> 16));
					cameraBases[camIndex][3][1] = (((cameraBases[camIndex][3][1] ^ mirrorSignsB[1]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][3][1] * (long) mirrorSignsB[1] >> 16) : (int) (cameraBases[camIndex][3][1] * (long) mirrorSignsB[1] >> 16));
					cameraBases[camIndex][3][2] = (((cameraBases[camIndex][3][2] ^ mirrorSignsB[2]) & 0x8000000) != 0 ? -(int) (-cameraBases[camIndex][3][2] * (long) mirrorSignsB[2] >> 16) : (int) (cameraBases[camIndex][3][2] * (long) mirrorSignsB[2] >> 16));
					break;
			}
		}
	}

	/**
	 * Makes camera the active one if it is not already: builds its images, view and projection
	 * matrices and viewport, the movement axes, and the stripe frames that depend on the view.
	 */
	public void setCamera(int camera)
	{
		if (activeCamera != camera)
		{
			activeCamera = camera;
			selectCameraImages(camera);
			axes = cameraBases[camera];
			int cameraType = cameraTypes[camera];
			// The view takes row 3 as position and rows 0 to 2 as axes; the projection takes the
			// camera type's height, depth and scale with a last argument of 49152 (0.75).
			MatrixMath.setView(viewMatrix, axes[3], axes[0], axes[1], axes[2]);
			MatrixMath.setProjection(projectionMatrix, boardHeight[cameraType], boardDepth[cameraType], cameraScales[cameraType], 49152);
			MatrixMath.combine(viewMatrix, projectionMatrix, axes[3]);
			// Overhead moves along row 1 and keeps the scroll offset; perspective cameras move
			// along row 2 with no offset.
			if (camera == 0)
			{
				VectorMath.normalize(viewForward, axes[1]);
				MatrixMath.setViewport(0, cameraY, screenWidth, screenHeight);
			}
			else
			{
				VectorMath.normalize(viewForward, axes[2]);
				MatrixMath.setViewport(0, 0, screenWidth, screenHeight);
			}
			VectorMath.normalize(viewRight, cameraBases[camera][0]);
			// Cached angles depend on the camera axes, so they are recomputed here for balls whose
			// ballsOnTable bit is set and that pass isPast8. The bit test limits ball indices to 0-31.
			for (int ballIndex = 0; ballIndex < gameState.ballCount; ballIndex++)
			{
				if (((gameState.ballsOnTable & 1 << ballIndex) != 0) && (gameState.isPast8(ballIndex)))
				{
					computeStripe(ballIndex);
				}
			}
		}
	}

	/**
	 * Returns the nearest ball on the table whose direction from ballIndex is within 45 degrees of
	 * direction, or of its reverse when reverse is set; ballIndex itself comes back when no ball
	 * qualifies.
	 */
	public static int findNearestBall(int ballIndex, int[] direction, boolean reverse)
	{
		int nearestDist = Integer.MAX_VALUE;
		int nearestBall = ballIndex;
		for (int otherBall = 0; otherBall < gameState.ballCount; otherBall++)
		{
			// Balls whose ballsOnTable bit is clear are ignored, as is the ball itself.
			if (((gameState.ballsOnTable & 1 << otherBall) == 0) || (otherBall == ballIndex))
			{
				continue;
			}
			deltaVector[0] = (gameState.positions[otherBall][0] - gameState.positions[ballIndex][0]);
			deltaVector[1] = (gameState.positions[otherBall][1] - gameState.positions[ballIndex][1]);
			// The value returned by normalize serves as the distance that is compared.
			int dist = VectorMath.normalize(deltaVector, deltaVector);
			int dot = ((deltaVector[0] ^ direction[0]) & 0x8000000) != 0 ? -(int) (-deltaVector[0] * (long) direction[0] >> 16) : (int) (deltaVector[0] * (long) direction[0] >> 16);
			dot += (((deltaVector[1] ^ direction[1]) & 0x8000000) != 0 ? -(int) (-deltaVector[1] * (long) direction[1] >> 16) : (int) (deltaVector[1] * (long) direction[1] >> 16));
			if (reverse)
			{
				dot = -dot;
			}
			// 46341 is cos(45 degrees) in 16.16 fixed point
			if ((dot < 46341) || (dist >= nearestDist))
			{
				continue;
			}
			nearestDist = dist;
			nearestBall = otherBall;
		}
		return nearestBall;
	}

  /*
   * Pool gameplay screen: aiming, ball lookup and HUD rendering.
   */

    public static void computeAim(int[] aim, int[] dir) {
        dir[0] = objectGuideEnd[0] - objectGuideStart[0];
        dir[1] = objectGuideEnd[1] - objectGuideStart[1];
        VectorMath.normalize(dir, dir);
        // fixed-point (16.16) dot product of the direction and the aim angles
        int dot = (((dir[0] ^ aimAngles[0]) & 0x8000000) != 0 ? -(int) ((long) -dir[0] * aimAngles[0] >> 16)
                : (int) ((long) dir[0] * aimAngles[0] >> 16)) + (((dir[1] ^ aimAngles[1]) & 0x8000000) != 0
                ? -(int) ((long) -dir[1] * aimAngles[1] >> 16) : (int) ((long) dir[1] * aimAngles[1] >> 16));

        // The post bounce runs only when a cue ball index is set and the dot product is above
        // 16384, which is 0.25 in 16.16. Otherwise the aim point falls back to cueContact, with dir
        // pointing from the first isInPlace entry.
        if (previewHitBall != -1 && dot > 16384) {
            TrackGeometry.innerCrossingAhead(aim, objectGuideStart, dir);
        } else {
            dir[0] = cueContact[0] - gameState.positions[0][0];
            dir[1] = cueContact[1] - gameState.positions[0][1];
            VectorMath.normalize(dir, dir);
            aim[0] = cueContact[0];
            aim[1] = cueContact[1];
        }
    }

    /**
     * Perspective camera that best frames the aim point. Each camera looks 843692 ahead of its
     * position, and cameras 1 and 8 are skipped when that point is more than 786432 away in x.
     * Among points within 843692 in x and 1585471 in y of the aim, the smallest dot product of
     * forward with the direction from the object ball wins; 0 when none qualifies.
     */
    public static int findCameraNearAim(int from, int to) {
        int bestDist = 65536;
        int dx = 16777216;
        int result = 0;
        computeAim(aimPoint2, tmpVec2);

        for (int i = from; i < to; i++) {
            VectorMath.normalize(dirVec, cameraBases[i][2]);

            if (i != 1 && i != 8) {
                posVec[0] = cameraBases[i][3][0] + (((dirVec[0] ^ 0xcdfac) & 0x8000000) != 0 ? -(int) (-dirVec[0] * 843692L >> 16)
                        : (int) (dirVec[0] * 843692L >> 16));
                posVec[1] = cameraBases[i][3][1] + (((dirVec[1] ^ 0xcdfac) & 0x8000000) != 0 ? -(int) (-dirVec[1] * 843692L >> 16)
                        : (int) (dirVec[1] * 843692L >> 16));
            } else {
                posVec[0] = cameraBases[i][3][0] + (((dirVec[0] ^ 0xcdfac) & 0x8000000) != 0 ? -(int) (-dirVec[0] * 843692L >> 16)
                        : (int) (dirVec[0] * 843692L >> 16));
                posVec[1] = cameraBases[i][3][1] + (((dirVec[1] ^ 0xcdfac) & 0x8000000) != 0 ? -(int) (-dirVec[1] * 843692L >> 16)
                        : (int) (dirVec[1] * 843692L >> 16));

                dx = aimPoint2[0] - posVec[0];
                if (dx < 0) {
                    dx = -dx;
                }

                if (dx > 786432) {
                    continue;
                }
            }

            tmpVec2[0] = posVec[0] - objectGuideStart[0];
            tmpVec2[1] = posVec[1] - objectGuideStart[1];
            VectorMath.normalize(tmpVec2, tmpVec2);
            int dot = (((tmpVec2[0] ^ dirVec[0]) & 0x8000000) != 0 ? -(int) ((long) -tmpVec2[0] * dirVec[0] >> 16)
                    : (int) ((long) tmpVec2[0] * dirVec[0] >> 16)) + (((tmpVec2[1] ^ dirVec[1]) & 0x8000000) != 0
                    ? -(int) ((long) -tmpVec2[1] * dirVec[1] >> 16) : (int) ((long) tmpVec2[1] * dirVec[1] >> 16));

            dx = aimPoint2[0] - posVec[0];
            if (dx < 0) {
                dx = -dx;
            }

            int dy = aimPoint2[1] - posVec[1];
            if (dy < 0) {
                dy = -dy;
            }

            if (dx < 843692 && dy < 1585471 && dot < bestDist) {
                bestDist = dot;
                result = i;
            }
        }

        return result;
    }

    /**
     * Camera from from to to - 1 whose look-ahead point, 1687384 ahead or 2531076 for cameras 1
     * and 8, is nearest point by squared distance; the lower index wins ties.
     */
    public static int findClosestCamera(int[] point, int from, int to) {
        int best = Integer.MAX_VALUE;
        int index = 0;

        for (int i = from; i < to; i++) {
            VectorMath.normalize(posVec, cameraBases[i][2]);
            if (i != 1 && i != 8) {
                deltaVector[0] = cameraBases[i][3][0] + (((posVec[0] ^ 0x19bf58) & 0x8000000) != 0 ? -(int) (-posVec[0] * 1687384L >> 16)
                        : (int) (posVec[0] * 1687384L >> 16));
                deltaVector[1] = cameraBases[i][3][1] + (((posVec[1] ^ 0x19bf58) & 0x8000000) != 0 ? -(int) (-posVec[1] * 1687384L >> 16)
                        : (int) (posVec[1] * 1687384L >> 16));
            } else {
                deltaVector[0] = cameraBases[i][3][0] + (((posVec[0] ^ 0x269f04) & 0x8000000) != 0 ? -(int) (-posVec[0] * 2531076L >> 16)
                        : (int) (posVec[0] * 2531076L >> 16));
                deltaVector[1] = cameraBases[i][3][1] + (((posVec[1] ^ 0x269f04) & 0x8000000) != 0 ? -(int) (-posVec[1] * 2531076L >> 16)
                        : (int) (posVec[1] * 2531076L >> 16));
            }

            deltaVector[0] = point[0] - deltaVector[0];
            deltaVector[1] = point[1] - deltaVector[1];
            int dist = VectorMath.dotProduct(deltaVector, deltaVector);
            if (dist < best) {
                best = dist;
                index = i;
            }
        }

        return index;
    }

    /**
     * Frames a vertical bar: a black border 3 pixels wide on each side, a grey line inside each,
     * and the top and bottom caps shown pressed while up or down is held.
     */
    private void drawBarFrame(Graphics graphics, Rect2 rect)
    {
        if (SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }

        ColorSetter.setColor(graphics, 0);
        graphics.fillRect(rect.x - 3, rect.y, 3, rect.height);
        graphics.fillRect(rect.x + rect.width, rect.y, 3, rect.height);

        ColorSetter.setColor(graphics, 8618883);
        graphics.drawLine(rect.x - 2, rect.y, rect.x - 2, rect.y + rect.height);
        graphics.drawLine(rect.x + rect.width + 1, rect.y, rect.x + rect.width + 1, rect.y + rect.height);

        barSprites[0].drawFrame(graphics, (keyState & KEY_UP) != 0 ? 1 : 0, rect.x - 3, rect.y - barSprites[0].getFrameHeight(0));
        barSprites[1].drawFrame(graphics, (keyState & KEY_DOWN) != 0 ? 1 : 0, rect.x - 3, rect.y + rect.height);
    }

    /**
     * Power meter of 28 rows drawn from the bottom up: lit rows shade from green to yellow in the
     * first third and yellow to red after, and unlit rows are grey.
     */
    private void drawPowerMeter(Graphics graphics)
    {
        // The bar slides in from off the left edge as transitionProgress goes from 0 to 65536.
        powerBar.x = (short) interpolate(transitionProgress, -powerBar.width, toScreenX(4));
        powerBar.width = (short) (barSprites[0].getFrameWidth(0) - 6);
        drawBarFrame(graphics, powerBar);

        if (SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }

        // Lit rows are the snapped power times 28, e.g. 32768 snaps to 32768 and lights 14 of 28
        // rows.
        int scaledStrength = scaleRounded(shotPower, 28) * 28 + 64;
        int scaledInt = scaledStrength < 0 ? -(-scaledStrength >> 16) : scaledStrength >> 16;
        int litCount;
        if (scaledInt < 0) {
            litCount = 0;
        } else if (scaledInt > 28) {
            litCount = 28;
        } else {
            litCount = scaledInt;
        }

        for (int i = 0; i < 28; i++) {
            int t = i < 0 ? -(-i << 16) : i << 16;
            // Row fraction i / 27 in 16.16, since 1769472 is 27.0.
            int progress = (int) (((long) t << 16) / 1769472L);
            int fill;
            int border;
            if (i < litCount) {
                if (progress < 21845) {
                    fill = ColorSetter.blend(progress * 3, 65280, 16776960);
                    border = ColorSetter.blend(progress * 3, 32512, 8355584);
                } else {
                    fill = ColorSetter.blend((progress - 21845) * 3 / 2, 16776960, 16711680);
                    border = ColorSetter.blend((progress - 21845) * 3 / 2, 8355584, 8323072);
                }
            } else {
                fill = 4144959;
                border = 2039583;
            }

            ColorSetter.setColor(graphics, border);
            graphics.drawRect(powerBar.x, powerBar.y + (28 - i - 1) * rowHeight, powerBar.width - 1, rowHeight);
            ColorSetter.setColor(graphics, fill);
            graphics.fillRect(powerBar.x + 1, powerBar.y + (28 - i - 1) * rowHeight + 1, powerBar.width - 2, rowHeight - 1);
        }
    }

    /**
     * Spin grid: a diamond of 7 rows with 7 - 2|row| cells each, centred on the sprite; the cell
     * at the snapped spin position is green.
     */
    private void drawSpinGrid(Graphics graphics)
    {
        int cellSize = ballSpinSprite.getFrameWidth(0) / 7;
        int originX = ballSpinSprite.getFrameWidth(0) - cellSize >> 1;
        int originY = ballSpinSprite.getFrameHeight(0) - cellSize >> 1;
        int offsetX = 0;

        // The grid slides in with transitionProgress only in these state and mode combinations. Otherwise
        // it stays at x = 0.
        if (gameState.prevState != 8 || transitionMode != 1) {
            if ((pendingState == 2 || pendingState == 3 || transitionMode != 2) &&
                (gameState.prevState != 1 || gameState.state != 2 || transitionMode != 1) &&
                (gameState.state != 3 || pendingState == 2 || transitionMode != 2)) {
            } else {
                offsetX = interpolate(transitionProgress, -ballSpinSprite.getFrameWidth(0), 0);
            }
        } else {
            offsetX = interpolate(transitionProgress, -ballSpinSprite.getFrameWidth(0), 0);

        }

        ballSpinSprite.drawFrame(graphics, 0, offsetX, 0);

        if (SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }

        // This converts the spin offsets to grid cells and clamps them to -3..3. ty is negated so
        // a positive top spin moves up the grid.
        int tx = scaleRounded(spinX, 3) * 4 < 0 ? -(-(scaleRounded(spinX, 3) * 4) >> 16) : scaleRounded(spinX, 3) * 4 >> 16;
        // For example spinX 43690, two thirds, gives 43690 × 4 >> 16 = 2, the second cell right of
        // centre; full spin gives 4, which is clamped to 3.
        int ty = -scaleRounded(spinY, 3) * 4 < 0 ? -(-(-scaleRounded(spinY, 3) * 4) >> 16) : -scaleRounded(spinY, 3) * 4 >> 16;
        if (tx < -3) {
            tx = -3;
        }
        if (tx > 3) {
            tx = 3;
        }
        if (ty < -3) {
            ty = -3;
        }
        if (ty > 3) {
            ty = 3;
        }

        for (int row = -3; row < 4; row++) {
            for (int col = 0; col < 7 - (row < 0 ? -row : row) * 2; col++) {
                int x = originX + col * cellSize - cellSize * (3 - (row < 0 ? -row : row));
                int y = originY + row * cellSize;
                x += offsetX;

                // The cell's column relative to the centre is col - (3 - |row|).
                int cellColor = (tx == col - (3 - (row < 0 ? -row : row)) && ty == row) ? 65280 : 6250335;
                ColorSetter.setColor(graphics, cellColor);
                graphics.fillRect(x, y, cellSize, cellSize);

                ColorSetter.setColor(graphics, 0);
                graphics.drawRect(x, y, cellSize, cellSize);
            }
        }
    }

    /**
     * Linear blend from startValue to endValue by a 16.16 fraction clamped to 0 .. 65536, e.g.
     * fraction 32768 from -40 to 8 gives -16.
     */
    private int interpolate(int fraction, int startValue, int endValue)
    {
        int clampedFraction;
        if (fraction < 0) {
            clampedFraction = 0;
        } else if (fraction > 65536) {
            clampedFraction = 65536;
        } else {
            clampedFraction = fraction;
        }

        int delta = endValue - startValue;
        return startValue + (((delta ^ clampedFraction) & 0x8000000) != 0 ? -(int) ((long) -delta * clampedFraction >> 16)
                : (int) ((long) delta * clampedFraction >> 16));
    }

    /**
     * Aim speed gauge of 3 rows: rows up to aimStep are lit green, yellow and orange, the rest
     * grey, and the gauge slides in with the phase animation.
     */
    private void drawAimSpeedGauge(Graphics graphics)
    {
        int heightRatio = transitionProgress;
        if (cameraIndex == 0) {
            // When cameraIndex is 0, the slide-in is also limited by |cameraY + viewTop| relative to
            // the bar height, so dragging pulls the bar off-screen.
            int dragDistance = cameraY + viewTop < 0 ? -(cameraY + viewTop) : cameraY + viewTop;
            // With camera 0 the scroll distance from rest over the bar height also caps the slide,
            // e.g. a 20 pixel drag on a 19 pixel bar gives more than 65536 and leaves it fully in.
            int dragFixed = dragDistance < 0 ? -(-(cameraY + viewTop < 0 ? -(cameraY + viewTop) : cameraY + viewTop) << 16) : (cameraY + viewTop < 0 ? -(cameraY + viewTop) : cameraY + viewTop) << 16;
            int dragRatio = dragFixed / aimSpeedBar.height;
            heightRatio = dragRatio < heightRatio ? dragRatio : heightRatio;
        }

        aimSpeedBar.x = (short) interpolate(heightRatio, -aimSpeedBar.width, toScreenX(4));
        aimSpeedBar.width = (short) (barSprites[0].getFrameWidth(0) - 6);
        drawBarFrame(graphics, aimSpeedBar);

        // A yellow box marks the gauge on the bright half of each blink while help messages are
        // on, no slide runs and elapsed is below 327680.
        if (highlightOn && Settings.optionFlag && transitionMode == 0 && gameState.elapsed < 327680) {
            ColorSetter.setColor(graphics, 16776960);
            graphics.drawRect(aimSpeedBar.x - toScreenX(3), aimSpeedBar.y - toScreenY(8), aimSpeedBar.width + toScreenX(6), aimSpeedBar.height + toScreenY(16));
        }

        int stageCount = aimStep + 1;
        if (SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }

        for (int i = 0; i < 3; i++) {
            int t = i < 0 ? -(-i << 16) : i << 16;
            int progress = (int) (((long) t << 16) / 1769472L);
            int fill;
            int border;
            if (i < stageCount) {
                switch (i) {
                    case 0:
                        fill = 8388352;
                        border = 4161280;
                        break;
                    case 1:
                        fill = 16776960;
                        border = 8355584;
                        break;
                    case 2:
                        fill = 16756480;
                        border = 8347392;
                        break;
                    default:
                        fill = 0;
                        border = 0;
                        break;
                }
            } else {
                fill = 4144959;
                border = 2039583;
            }

            ColorSetter.setColor(graphics, border);
            graphics.drawRect(aimSpeedBar.x, aimSpeedBar.y + (3 - i - 1) * speedRowHeight, aimSpeedBar.width - 1, speedRowHeight);
            ColorSetter.setColor(graphics, fill);
            graphics.fillRect(aimSpeedBar.x + 1, aimSpeedBar.y + (3 - i - 1) * speedRowHeight + 1, aimSpeedBar.width - 2, speedRowHeight - 1);
        }
    }

    /**
     * Fills a triangle in the given colour and outlines it in black.
     */
    public static void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        if (SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }

        ColorSetter.setColor(graphics, color);
        ColorSetter.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
        ColorSetter.setColor(graphics, 0);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    /**
     * Sets hintText from the game state. An unlisted state clears it to null, which hides the hint. For
     * state 11 with a mode other than 2, 3 or 4, the previous text is kept.
     */
    private static void updateHintText()
    {
        switch (gameState.state) {
            case 1:
                hintText = "" + Localizer.getString(254) + "";
                break;
            case 2:
                hintText = "" + Localizer.getString(255) + "";
                break;
            case 3:
                hintText = "" + Localizer.getString(256) + "";
                break;
             case 5:
                hintText = "" + Localizer.getString(257) + "";
                break;
            case 8:
                hintText = "" + Localizer.getString(259) + "";
                break;
            case 9:
                hintText = "" + Localizer.getString(260) + "";
                break;
            case 10:
                hintText = "" + Localizer.getString(261) + "";
                break;
            case 11:

               if (gameState.mode == 3) {
                    hintText = "" + Localizer.getString(49) + "";
                }
                if (gameState.mode == 4) {
                    hintText = "" + Localizer.getString(142) + "";
                }
                if (gameState.mode == 2) {
                    hintText = "" + Localizer.getString(48) + "";
                }
                break;
            case 12:
                hintText = "" + Localizer.getString(258) + "";
                break;
            case 13:
                hintText = "" + Localizer.getString(202) + "";
                break;
            case 14:
                hintText = "" + Localizer.getString(203) + "";
                break;
            case 16:
                hintText = "" + Localizer.getString(263) + "";
                break;
            case 17:
                hintText = "" + Localizer.getString(46) + "";
                break;

            case 18:
                hintText = "" + Localizer.getString(10) + "";
                break;
            default:
                hintText = null;
        }
    }

    /**
     * Draws hintText centred, sliding from -fontHeight to fontHeight with the phase animation;
     * half progress puts it at y 0.
     */
    private void drawHint(Graphics graphics)
    {
        if (hintText != null) {
            short fontHeight = font.getHeight();
            int heightRatio = transitionProgress;
            if (gameState.state >= 1 && gameState.state <= 3) {
                // For states 1 to 3, the hint slides out once progress passes 196608 (3.0 in
                // 16.16). It is fully hidden by 4.0.
                int timeFactor = gameState.elapsed > 196608 ? 65536 - (gameState.elapsed - 196608) : 65536;
                int clamped = timeFactor < 0 ? 0 : (timeFactor > 65536 ? 65536 : timeFactor);
                heightRatio = clamped < transitionProgress ? clamped : transitionProgress;
            }

            hintOffset = interpolate(heightRatio, -fontHeight, fontHeight);
            drawCentered(graphics, font, hintText, hintOffset);
        }
    }

    /**
     * Draws up to three lines explaining Playfield.foulReason, starting at row startLine; under
     * killer rules with a forfeit the first two lines are blank.
     */
    private void drawMessages(Graphics graphics, int startY, int lineHeight, int startLine)
    {
        String line1 = "" + Localizer.getString(270) + "" + "!";
        String line2 = "";
        String line3 = "";
        if (optionIndex == 4 && Playfield.forfeited) {
            line1 = "";
            line2 = "";
        } else {

            switch (Playfield.foulReason) {
                case 1:
                    line2 = "" + Localizer.getString(274) + "";
                    break;

                case 2:
                    line2 = "" + Localizer.getString(275) + "";
                    line3 = "" + Localizer.getString(276) + "";
                    break;
                case 3:
                    line2 = "" + Localizer.getString(279) + "";
                    line3 = "" + Localizer.getString(280) + "";
                    break;
                case 4:
                    line2 = "" + Localizer.getString(277) + "";
                    line3 = "" + Localizer.getString(278) + "";
                    break;
                case 5:
                    line1 = "" + Localizer.getString(281) + "";
                    line2 = "" + Localizer.getString(282) + "";
                    break;
                case 6:
                    line2 = "" + Localizer.getString(283) + "";
                    line3 = "" + Localizer.getString(284) + "";
                    break;


                case 7:
                    line2 = "" + Localizer.getString(285) + "" + " " + (PoolGame.optionIndex == 2 ? "9" : "8");
                    break;
                case 8:
                    line2 = "" + Localizer.getString(286) + "";
                    line3 = "" + Localizer.getString(287) + "";
                    break;
            }
        }
        // Lines appear in turn as progress passes about 0.25, 0.33 and 0.5 in 16.16. transitionMode 2
        // shows them all at once.
        if (transitionMode == 2 || gameState.elapsed > 16384) {
            drawCentered(graphics, font, line1, startY + lineHeight * startLine);
        }
        if (transitionMode == 2 || gameState.elapsed > 21845) {
            drawCentered(graphics, font, line2, startY + lineHeight * (startLine + 1));
        }
        if (transitionMode == 2 || gameState.elapsed > 32768) {
            // For foulReason 5, the dialog replaces the third line.
            if (Playfield.foulReason == 5) {
                dialog.render(graphics);
            } else {
                drawCentered(graphics, font, line3, startY + lineHeight * (startLine + 2));
            }
        }
    }

    /**
     * Draws the HUD for the current state, then the hint, the ball marker in modes 0 and 2, the
     * clock in mode 2 and the help dialog last. Lines mostly appear one by one as elapsed grows
     * and all at once while sliding out.
     */
    private void drawState(Graphics graphics)
    {
        int MARGIN = screenHeight / 8;
        int lh = font.getHeight();
        bottomY = screenHeight - MARGIN - lh;
        switch (gameState.state)
        {
            // Turn start: the prompt for a human, the player's portrait and name, any
            // ball-in-hand, free shot or hit notice, and the waiting or continue prompt at the
            // bottom.
            case 0:
            {
                if (!Playfield.aiTurn)
                {
                    drawCentered(graphics, font, "" + Localizer.getString(264) + "", MARGIN);
                }
                int idx = 0;
                if (Playfield.computerPlayers == 1)
                {
                    // In level mode the second sprite frame is used only when currentPlayer is
                    // non-zero. Otherwise frame 0 is shown.
                    idx = Playfield.currentPlayer == 0 ? 0 : 1;
                }
                int x = screenWidth - Levels.sprites.getFrameWidth(0) >> 1;
                int y = MARGIN + (lh * 3);
                DrawUtil.drawSheet(graphics, Levels.sprites, idx, x, y, null);
                if (Playfield.computerPlayers == 1)
                {
                    drawCentered(graphics, Scene.dialogFont, Levels.levelNames[idx == 1 ? Playfield.level : 0], y + Levels.sprites.getFrameHeight(0) + 4);
                }
                else
                {
                    drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(265) + " " + (Playfield.currentPlayer + 1), y + Levels.sprites.getFrameHeight(0) + 4);
                }
                idx = 8;
                if (Playfield.ballInHand)
                {
                    drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(266) + "", MARGIN + (lh * idx));
                }
                else if (Playfield.freeShot)
                {
                    drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(212) + "", MARGIN + (lh * idx));
                }
                else if (Playfield.wasHit)
                {
                    drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(267) + "", MARGIN + (lh * idx));
                }
                // Below the 8192 timer threshold the prompt is hidden unless transitionMode is 0 or 2.
                // Even then, string 214 appears only for transitionMode 0.
                if ((transitionTimer > 8192) || (transitionMode == 0) || (transitionMode == 2))
                {
                    if (Playfield.aiTurn)
                    {
                        drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(213) + "", bottomY);
                    }
                    else if (transitionMode == 0)
                    {
                        drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                    }
                }
                break;
            }
            case 1:
                drawAimSpeedGauge(graphics);
                break;
            case 2:
                drawSpinGrid(graphics);
                break;
            case 3:
                drawSpinGrid(graphics);
                drawPowerMeter(graphics);
                break;
            // Shot outcome: in Settings.mode 4 only the prompt; in game mode 0 any foul lines,
            // then up to three result lines chosen by Playfield.shotResult. Modes 3 and 4 then add
            // the attempt lines.
            case 5:
            {
                int idx = 2;
                if (Settings.mode == 4)
                {
                    if (transitionMode == 0)
                    {
                        drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                    }
                }
                else if (Playfield.mode == 0)
                {
                    if (Playfield.foulReason != 0)
                    {
                        drawMessages(graphics, MARGIN, lh, idx);
                        idx = 5;
                    }
                    String levelName;
                    if (Playfield.computerPlayers == 0)
                    {
                        // Two humans: the name shown is that of the player who plays next.
                        int player = Playfield.nextPlayer();
                        levelName = "" + Localizer.getString(265) + " " + (player + 1);
                    }
                    else
                    {
                        levelName = (Playfield.currentPlayer == 0) ? Levels.levelNames[Playfield.level] : Levels.levelNames[0];
                    }
                    String str1 = "";
                    String str2 = "";
                    String str3 = "";
                    // Negative results name the turn outcome, and 0 reports the balls potted this
                    // turn, e.g. a turnScore of 3 reads 3 followed by string 292.
                    switch (Playfield.shotResult)
                    {
                        case -6:
                            if (Playfield.scores[Playfield.currentPlayer] > 0)
                            {
                                str1 = "" + Localizer.getString(298) + "";
                                break;
                            }
                            str1 = "" + Localizer.getString(265) + " " + (Playfield.currentPlayer + 1);
                            str2 = "" + Localizer.getString(18) + "";
                            break;
                        case -5:
                        case -4:
                            str1 = "" + Localizer.getString(498) + "";
                            break;
                        case -3:
                            str1 = "" + Localizer.getString(294) + "";
                            break;
                        case -2:
                            str1 = levelName + " " + "" + Localizer.getString(295) + "";
                            str2 = "" + Localizer.getString(297) + "";
                            break;
                        case -1:
                            str1 = levelName + " " + "" + Localizer.getString(295) + "";
                            str2 = "" + Localizer.getString(296) + "";
                            break;
                        case 0:
                            if (Playfield.turnScore == 0)
                            {
                                str1 = "" + Localizer.getString(288) + "";
                                str2 = "" + Localizer.getString(289) + "";
                            }
                            else if (Playfield.turnScore == 1)
                            {
                                str1 = "1 " + Localizer.getString(290) + "";
                                str2 = "" + Localizer.getString(291) + "";
                            }
                            else
                            {
                                str1 = "" + Playfield.turnScore + " " + "" + Localizer.getString(292) + "";
                                str2 = "" + Localizer.getString(293) + "";
                            }
                            str3 = "" + Localizer.getString(294) + "";
                            break;
                        case 2:
                            str1 = "" + Localizer.getString(290) + "";
                            str2 = "" + Localizer.getString(291) + "";
                            str3 = "" + Localizer.getString(294) + "";
                            break;
                        default:
                            break;
                    }
                    // Lines appear one after another as elapsed passes 0.5, 1 and 1.5 units. With
                    // transitionMode 2 all of them show at once.
                    if ((transitionMode == 2) || (gameState.elapsed > 32768))
                    {
                        drawCentered(graphics, font, str1, MARGIN + (lh * (idx + 1)));
                    }
                    if ((transitionMode == 2) || (gameState.elapsed > 65536))
                    {
                        drawCentered(graphics, font, str2, MARGIN + (lh * (idx + 2)));
                    }
                    if ((transitionMode == 2) || (gameState.elapsed > 98304))
                    {
                        drawCentered(graphics, font, str3, MARGIN + (lh * (idx + 4)));
                    }
                    // The prompt at 1.25 units is shown only in transitionMode 0. String 213 is used
                    // while the computer plays a turn that is not finished or ended.
                    if ((transitionMode == 0) && (gameState.elapsed > 81920))
                    {
                        if ((Playfield.mode == 0) && Playfield.aiTurn && !Playfield.finished && !Playfield.turnEnded && (Settings.mode != 4))
                        {
                            drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(213) + "", bottomY);
                        }
                        else
                        {
                            drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                        }
                    }
                }
                // Other modes stop here; mode 3, and mode 4 until the frame is finished, go on to
                // the attempt count.
                if ((Playfield.mode != 3) && ((Playfield.mode != 4) || Playfield.finished))
                {
                    break;
                }
                if (gameState.elapsed > 32768)
                {
                    if (Playfield.challengeState == 0)
                    {
                        drawCentered(graphics, font, "" + Localizer.getString(299) + "", MARGIN
                                + (lh * 2));
                        drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(300) + "", MARGIN
                                + (lh * 4));
                        drawCentered(graphics, Scene.dialogFont, "" + Playfield.attemptsLeft, MARGIN
                                + (lh * 5));
                        drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(305) + "", MARGIN
                                + (lh * 6));
                    }
                    else
                    {
                        drawCentered(graphics, font, "" + Localizer.getString(303) + "", MARGIN
                                + (lh * 2));
                        drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(304) + "", MARGIN
                                + (lh * 4));
                        drawCentered(graphics, Scene.dialogFont, "" + Playfield.attemptsLeft, MARGIN
                                + (lh * 5));
                        if (Playfield.attemptsLeft == 1)
                        {
                            drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(302) + "", MARGIN
                                    + (lh * 6));
                        }
                        else
                        {
                            drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(301) + "", MARGIN
                                    + (lh * 6));
                        }
                        if (!Playfield.tableMatches)
                        {
                            drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(306) + "", MARGIN
                                    + (lh * 7));
                            drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(307) + "", MARGIN
                                    + (lh * 8));
                        }
                        else if (!Playfield.contactMatches)
                        {
                            drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(308) + "", MARGIN
                                    + (lh * 7));
                            drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(309) + "", MARGIN
                                    + (lh * 8));
                        }
                    }
                }
                if (gameState.elapsed > 65536)
                {
                    drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                }
                break;
            }
            // Free camera: a down arrow for cameraMode 0 and 1, an up arrow and side arrows for 1
            // and 2, each sliding in from its edge.
            case 8:
            {
                int color = highlightOn ? 0xFFFF00 : 0xBFBF00;
                if ((cameraMode == 0) || (cameraMode == 1))
                {
                    // Slides the down arrow from the screen bottom toward the bar as transitionProgress
                    // advances.
                    int y = interpolate(transitionProgress, screenHeight, Settings.barOffset - arrowSize);
                    drawTriangle(graphics, (screenWidth / 2) - (arrowSize / 2), y, (screenWidth / 2)
                            + (arrowSize / 2), y, (screenWidth / 2), y + arrowSize, color);
                }
                if ((cameraMode == 1) || (cameraMode == 2))
                {
                    int y = interpolate(transitionProgress, -arrowSize, 0);
                    drawTriangle(graphics, (screenWidth / 2) - (arrowSize / 2), y + arrowSize, (screenWidth / 2)
                            + (arrowSize / 2), y + arrowSize, (screenWidth / 2), y, color);
                }
                if ((cameraMode != 1) && (cameraMode != 2))
                {
                    break;
                }
                int left = interpolate(transitionProgress, -arrowSize, 0);
                int right = interpolate(transitionProgress, screenWidth + arrowSize, screenWidth);
                drawTriangle(graphics, left + arrowSize, (screenHeight / 2) - (arrowSize / 2), left + arrowSize,
                        (screenHeight / 2) + (arrowSize / 2), left, (screenHeight / 2), color);
                drawTriangle(graphics, right - arrowSize, (screenHeight / 2) - (arrowSize / 2), right - arrowSize,
                        (screenHeight / 2) + (arrowSize / 2), right, (screenHeight / 2), color);
                break;
            }
            case 9:
                // The ring is centred on the active ball. The radii 81920 and 163840 are 1.25 and
                // 2.5 in 16.16 fixed point.
                drawCircle(graphics, Playfield.positions[activeBall][0], Playfield.positions[activeBall][1],
                        81920, 163840, 0xFF00);
                break;
            case 10:
                drawCircle(graphics, Playfield.positions[activeBall][0], Playfield.positions[activeBall][1],
                        81920, 122880, 0xFF00);
                break;
            case 11:
                // The dialog stays hidden for the first half unit unless transitionMode is 2.
                if ((transitionMode != 2) && (gameState.elapsed <= 32768))
                {
                    break;
                }
                dialog.render(graphics);
                if (gameState.elapsed > 65536)
                {
                    drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                }
                break;
            // Frame result: the winner line or, under killer rules, the last player standing, then
            // the score and portraits, and per mode the time, trick or talent outcome.
            case 12:
            {
                int idx = 1;
                if (Playfield.mode == 0)
                {
                    if (optionIndex != 4)
                    {
                        boolean twoPlayers = Playfield.computerPlayers == 0;
                        String str1;
                        switch (Playfield.lastResult)
                        {
                            case 0:
                                str1 = twoPlayers ? "" + Localizer.getString(316) + "" : "" + Localizer.getString(310) + "";
                                break;
                            case 1:
                                str1 = twoPlayers ? "" + Localizer.getString(317) + "" : "" + Localizer.getString(311) + "";
                                break;
                            case 4:
                                str1 = twoPlayers ? "" + Localizer.getString(265) + " " + 1 : "" + Localizer.getString(314) + "";
                                break;
                            case 5:
                                str1 = twoPlayers ? "" + Localizer.getString(265) + " " + 2 : Levels.levelNames[Playfield.level];
                                break;
                            default:
                                str1 = "ERROR!";
                                break;
                        }
                        if ((transitionMode == 2) || (gameState.elapsed > 32768))
                        {
                            drawCentered(graphics, font, str1, MARGIN + (lh * idx));
                        }
                    }
                    else if ((transitionMode == 2) || (gameState.elapsed > 32768))
                    {
                        int leader = Playfield.lastActivePlayer();
                        drawCentered(graphics, font, "" + Localizer.getString(265) + " " + (leader + 1), MARGIN + (lh * idx));
                        drawCentered(graphics, font, "" + Localizer.getString(17) + "", MARGIN + (lh * (idx + 1)));
                    }
                    if (Playfield.foulReason != 0)
                    {
                        drawMessages(graphics, MARGIN, lh, 6);
                    }
                }
                int scoreRow = 2;
                if ((Playfield.mode == 0) && (optionIndex != 4))
                {
                    if ((transitionMode != 2) && (gameState.elapsed > 21845))
                    {
                    }
                    if ((transitionMode == 2) || (gameState.elapsed > 32768))
                    {
                        // In shot mode 3 the totals come from Playfield. Otherwise they come from
                        // this class's own scores and matchFrames.
                        int target = (optionIndex == 3) ? Playfield.targetScore : matchFrames;
                        int s1 = (optionIndex == 3) ? Playfield.scores[0] : scores[0];
                        int s2 = (optionIndex == 3) ? Playfield.scores[1] : scores[1];
                        drawCentered(graphics, font, "" + s1 + " (" + target + ") " + s2, MARGIN
                                + (lh * (scoreRow + 1)));
                        // The two portraits are centred at 1/8 and 7/8 of the screen width.
                        int halfWidth = Levels.sprites.getFrameWidth(0) >> 1;
                        int halfHeight = Levels.sprites.getFrameHeight(0) >> 1;
                        int eighthWidth = screenWidth >> 3;
                        DrawUtil.drawSheet(graphics, Levels.sprites, 0, eighthWidth - halfWidth, MARGIN + (lh * 4) - halfHeight, null);
                        DrawUtil.drawSheet(graphics, Levels.sprites, (Playfield.computerPlayers == 1)
                                ? 1 : 0, eighthWidth * 7 - halfWidth, MARGIN + (lh * 4) - halfHeight, null);
                    }
                }
                if (Playfield.mode == 2)
                {
                    if ((transitionMode == 2) || (gameState.elapsed > 16384))
                    {
                        drawCentered(graphics, font, "" + Localizer.getString(48) + "", MARGIN + lh);
                    }
                    if ((transitionMode == 2) || (gameState.elapsed > 32768))
                    {
                        if (Playfield.lastResult == 1)
                        {
                            drawCentered(graphics, font, "" + Localizer.getString(318) + "", MARGIN
                                    + (lh * 3));
                            if ((transitionMode == 2) || (gameState.elapsed > 65536))
                            {
                                // timeLeft is divided by 1000, so it is counted in milliseconds,
                                // consistent with the clock below.
                                drawCentered(graphics, Scene.dialogFont, "" + (Playfield.timeLeft / 1000) + " " + Localizer.getString(3) + "!", MARGIN
                                        + (lh * 5));
                            }
                        }
                        else
                        {
                            drawCentered(graphics, font, "" + Localizer.getString(319) + "", MARGIN
                                    + (lh * 4));
                        }
                    }
                }
                // Trick shots: challengeState 2 shows strings 320 and 321, and other values 322
                // and 323.
                if (Playfield.mode == 3)
                {
                    if (Playfield.challengeState == 2)
                    {
                        if ((transitionMode == 2) || (gameState.elapsed > 16384))
                        {
                            drawCentered(graphics, font, "" + Localizer.getString(320) + "", MARGIN + (lh * 2));
                        }
                        if ((transitionMode == 2) || (gameState.elapsed > 32768))
                        {
                            drawCentered(graphics, font, "" + Localizer.getString(321) + "", MARGIN + (lh * 4));
                        }
                    }
                    else
                    {
                        if ((transitionMode == 2) || (gameState.elapsed > 16384))
                        {
                            drawCentered(graphics, font, "" + Localizer.getString(322) + "", MARGIN + (lh * 2));
                        }
                        if ((transitionMode == 2) || (gameState.elapsed > 32768))
                        {
                            drawCentered(graphics, font, "" + Localizer.getString(323) + "", MARGIN + (lh * 4));
                        }
                    }
                }
                if (Playfield.mode == 4)
                {
                    if (Playfield.challengeState == 2)
                    {
                        if ((transitionMode == 2) || (gameState.elapsed > 16384))
                        {
                            drawCentered(graphics, font, "$game.matchsummary.talent.won.line0$", MARGIN
                                    + (lh * 2));
                        }
                        if ((transitionMode == 2) || (gameState.elapsed > 32768))
                        {
                            drawCentered(graphics, font, "$game.matchsummary.talent.won.line1$", MARGIN
                                    + (lh * 4));
                        }
                    }
                    else
                    {
                        if ((transitionMode == 2) || (gameState.elapsed > 16384))
                        {
                            drawCentered(graphics, font, "$game.matchsummary.talent.lost.line0$", MARGIN
                                    + (lh * 2));
                        }
                        if ((transitionMode == 2) || (gameState.elapsed > 32768))
                        {
                            drawCentered(graphics, font, "$game.matchsummary.talent.lost.line1$", MARGIN
                                    + (lh * 4));
                        }
                    }
                }
                // message2 is read only after careerMatch is set. Outside transitionMode 2 it also needs
                // to be non-empty. A null message2 here would throw.
                if (careerMatch && ((transitionMode == 2) || (gameState.elapsed > 65536 && (message2.length() > 0))))
                {
                    drawCentered(graphics, Scene.dialogFont, message2, MARGIN + (lh * 8));
                }
                if (gameState.elapsed > 65536)
                {
                    drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                }
                break;
            }
            // Ball call: a ring around the target ball whose radius grows from 81920 to 163840 on
            // each pulse.
            case 13:
            {
                // animTime wraps to 0 once it passes one unit, giving a pulse period of about one
                // unit of timeStep.
                animTime += Application.timeStep;
                if (animTime > 65536)
                {
                    animTime = 0;
                }
                // pulsing radius in 16.16 fixed point
                int phase = (int) (((long) animTime << 16) / 65536L);
                int radius = 81920 + (((0x14000 ^ phase) & 0x8000000) != 0 ? -(int) (-81920L * phase >> 16)
                        : (int) (81920L * phase >> 16));
                if (Playfield.targetBall != -1)
                {
                    drawCircle(graphics, Playfield.positions[Playfield.targetBall][0],
                            Playfield.positions[Playfield.targetBall][1], 81920, radius, 0xFF00);
                }
                break;
            }
            // Pocket call: two rings on the called pocket, one growing from 81920 to 163840 and
            // one from 0 to 81920.
            case 14:
            {
                animTime += Application.timeStep;
                if (animTime > 65536)
                {
                    animTime = 0;
                }
                // pulsing radii in 16.16 fixed point
                int phase = (int) (((long) animTime << 16) / 65536L);
                int outerRadius = 81920 + (((0x14000 ^ phase) & 0x8000000) != 0 ? -(int) (-81920L * phase >> 16)
                        : (int) (81920L * phase >> 16));
                int innerRadius = ((0x14000 ^ phase) & 0x8000000) != 0 ? -(int) (-81920L * phase >> 16) : (int) (81920L * phase >> 16);
                if (Playfield.calledPocket != -1)
                {
                    drawCircle(graphics, TrackGeometry.anchorPoints[Playfield.calledPocket][0],
                            TrackGeometry.anchorPoints[Playfield.calledPocket][1], 81920, outerRadius, 0xFF00);
                    drawCircle(graphics, TrackGeometry.anchorPoints[Playfield.calledPocket][0],
                            TrackGeometry.anchorPoints[Playfield.calledPocket][1], 81920, innerRadius, 0xFF00);
                }
                break;
            }
            case 15:
                if (hasMessage())
                {
                    paintPanels(graphics);
                }
                // After five units the popup closes and the screen stored in messageIndex opens.
                // clearMessage runs first, so the popup does not stay over the new screen.
                if (gameState.elapsed > 327680)
                {
                    clearMessage();
                    setPhase(messageIndex);
                }
                break;
            // Match statistics of player 1, each pair appearing 10922 (about 1/6 unit) of elapsed
            // after the previous; stat 1 shows as a percentage of stat 0, e.g. 3 of 12 gives 25%.
            case 16:
            {
                int idx = 1;
                int step = 10922;
                int top = MARGIN;
                for (int stat = 0; stat < 6; stat++)
                {
                    if ((stat != 2) && (stat != 3))
                    {
                        int value = getStat(1, stat);
                        boolean percent = false;
                        if (stat == 1)
                        {
                            // shown as a percentage of stat 0
                            value = value > 0 ? value * 100 / getStat(1, 0) : 0;
                            percent = true;
                        }
                        if (gameState.elapsed > stat * step)
                        {
                            drawCentered(graphics, font, getStatLabel(stat), top + lh * idx++);
                            drawCentered(graphics, font, "" + value + (percent ? "%" : ""), top + lh * idx++);
                        }
                    }
                }
                if (gameState.elapsed > 65536)
                {
                    drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                }
                break;
            }
            // Killer player count: two heading lines, the count, and an up and a down arrow beside
            // it.
            case 17:
            {
                int idx = 3;
                drawCentered(graphics, font, "" + Localizer.getString(8) + "", MARGIN + lh * idx++);
                drawCentered(graphics, font, "" + Localizer.getString(9) + "", MARGIN + lh * idx++);
                drawCentered(graphics, font, "" + Playfield.playerCount, MARGIN + lh * idx);
                short textWidth = font.stringWidth("" + Playfield.playerCount);
                int arrowSize = toScreenX(8);
                int leftX = screenWidth / 2 - textWidth;
                int rightX = screenWidth / 2 + textWidth;
                int upY = MARGIN + lh * idx + arrowSize + lh / 4;
                drawTriangle(graphics, leftX - arrowSize / 2, upY, leftX + arrowSize / 2, upY, leftX, upY - arrowSize, 0xFFFF00);
                int downY = MARGIN + lh * idx + lh / 4;
                drawTriangle(graphics, rightX - arrowSize / 2, downY, rightX + arrowSize / 2, downY, rightX, downY + arrowSize, 0xFFFF00);
                break;
            }
            // Killer scores: every player above 0 appears in turn.
            case 18:
            {
                int idx = 1;
                int step = 10922;
                for (int player = 0; player < Playfield.playerCount; player++)
                {
                    if ((gameState.elapsed > player * step) && (Playfield.scores[player] > 0))
                    {
                        drawCentered(graphics, font, "" + Localizer.getString(265) + " " + (player + 1) + ": "
                                + Playfield.scores[player], MARGIN + lh * idx++);
                    }
                }
                if (gameState.elapsed > 98304)
                {
                    drawCentered(graphics, Scene.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                }
                break;
            }
            default:
                break;
        }
        drawHint(graphics);
        if ((Playfield.mode == 0) || (Playfield.mode == 2))
        {
            drawBallMarker(graphics);
        }
        if ((Playfield.mode == 2) && (gameState.state < 11))
        {
            // Formats timeLeft milliseconds as m:ss. For example, 125000 becomes 2:05.
            int seconds = Playfield.timeLeft / 1000 % 60;
            int minutes = Playfield.timeLeft / 60000;
            String time = "" + minutes + ":" + Application.padNumber(seconds, 2, '0');
            font.drawString(graphics, time, ballSpinSprite.getFrameWidth(0), 0, clipRect);
        }
        // The dialog is drawn last so it covers the HUD. It shows only during the first five units
        // and only in transitionMode 0.
        if (Settings.optionFlag && isResultState() && (transitionMode == 0) && (gameState.elapsed < 327680) && (dialog != null))
        {
            dialog.render(graphics);
        }
    }

    /**
     * Puts the ball marker fully off screen so it slides in again for the next target.
     */
    public static void resetAnimation() {
        swingTimer = 0;
        swingOffset = labelMaxWidth < 0 ? -(-labelMaxWidth << 16) : labelMaxWidth << 16;
        lastSwingBall = -1;
    }

    /**
     * Shows the target in the top right while aiming or placing: the first legal ball from
     * targetMask, two balls under 9-ball rules, a label naming the group and a warning mark. It
     * also copies the preview's hit ball into aimedBall unless that ball is not in targetMask.
     */
    public void drawBallMarker(Graphics graphics) {
        if (!aimLocked && (gameState.state < 5 || gameState.state == 10) && pendingState != 5) {
            int mask = gameState.targetMask();
            // Constrained means the preview hits a ball that is not in targetMask.
            boolean constrained = gameState.state >= 1 && gameState.state <= 3 && previewHitBall != -1 && (mask & 1 << previewHitBall) == 0;
            int ballNumber = FixedMath.nextBit(mask, -1);
            if (!constrained) {
                aimedBall = previewHitBall;
            }

            // The marker is drawn only for rules 0 to 2 of game mode 0.
            if (Playfield.mode != 0 || optionIndex == 3 || optionIndex == 4) {
                return;
            }

            // Uses the same frame, 4/7 of the frame width, for every sprite and shadow below. It
            // is also the stripeSheets index.
            int spriteFrame = ballSprites[0].frameCount * 4 / 7;
            short arrowWidth = Scene.textFont.stringWidth(new StringBuffer().append("").append(Localizer.getString(215)).append(" ").toString());
            // Room for the arrow text and one ball, or 2.2 balls when two are shown.
            labelMaxWidth = optionIndex == 2 ? arrowWidth + ballSprites[0].getFrameWidth(spriteFrame) * 22 / 10 : arrowWidth + ballSprites[0].getFrameWidth(spriteFrame);
            String label = "";
            // Label order: free shot first, then a number for rule 2, a fixed text for rules other
            // than 0 and 1, the open table text, the colour name under rule 0, or string 209 or
            // 208 by isPast8.
            if (Playfield.freeShot) {
                label = new StringBuffer().append("").append(Localizer.getString(212)).append("").toString();
            } else if (ballNumber != -1) {
                if (optionIndex != 0 && optionIndex != 1) {
                    if (optionIndex == 2) {
                        label = new StringBuffer().append(ballNumber).append(" ").append("").append(Localizer.getString(199)).append("").toString();
                    } else {
                        label = new StringBuffer().append("").append(Localizer.getString(200)).append("").toString();
                    }
                } else if (Playfield.openTable) {
                    label = new StringBuffer().append("").append(Localizer.getString(1)).append("").toString();
                } else if (optionIndex == 0) {
                    label = ballColorName(Playfield.ballGroup(ballNumber, optionIndex));
                } else if (Playfield.isPast8(ballNumber)) {
                    label = new StringBuffer().append("").append(Localizer.getString(209)).append("").toString();
                } else {
                    label = new StringBuffer().append("").append(Localizer.getString(208)).append("").toString();
                }
            }

            short textWidth = Scene.textFont.stringWidth(label);
            if (textWidth > labelMaxWidth) {
                labelMaxWidth = textWidth;
            }

            if (transitionMode == 0) {
                // A new target or a constrained aim restarts the timer, so the marker slides back
                // in.
                if (ballNumber != lastSwingBall || constrained) {
                    swingTimer = 0;
                    lastSwingBall = ballNumber;
                }

                // swingTimer and swingOffset are 16.16 values, so 131072 is two seconds' worth of
                // timeStep. After that, the label slides off at labelMaxWidth pixels per half
                // second, and before that it slides back in.
                swingTimer += Application.timeStep;
                if (swingTimer > 131072 && swingOffset < labelMaxWidth << 16) {
                    swingOffset += labelMaxWidth * Application.timeStep * 2;
                }

                if (swingTimer < 131072 && swingOffset > 0) {
                    swingOffset -= labelMaxWidth * Application.timeStep * 2;
                }

                swingOffset = swingOffset < 0 ? 0 : (swingOffset > labelMaxWidth << 16 ? labelMaxWidth << 16 : swingOffset);
            }

            int swing = swingOffset < 0 ? -(-swingOffset >> 16) : swingOffset >> 16;
            int secondBall = -1;
            if (optionIndex == 2) {
                // Rule 2 also shows the next ball on the table after the target.
                secondBall = FixedMath.nextBit(Playfield.ballsOnTable, ballNumber);
            }
            short fontHeight = font.getHeight();
            int arrowX = screenWidth - ballSprites[0].getFrameWidth(spriteFrame);
            if (secondBall != -1) {
                arrowX = screenWidth - ballSprites[0].getFrameWidth(spriteFrame) * 22 / 10;
            }
            int secondX = screenWidth - ballSprites[0].getFrameWidth(spriteFrame);
            int ballSlot = -1;
            if (ballNumber != -1) {
                ballSlot = Playfield.ballGroup(ballNumber, optionIndex);
                ballSprites[ballSlot].drawFrame(graphics, spriteFrame, swing + arrowX, 0);
                if (Playfield.isPast8(ballNumber)) {
                    stripeSheets[spriteFrame].drawFrame(graphics, 0, swing + arrowX, 0);
                }
                if (secondBall != -1) {
                    int secondSlot = Playfield.ballGroup(secondBall, optionIndex);
                    ballSprites[secondSlot].drawFrame(graphics, spriteFrame, swing + secondX, 0);
                    if (Playfield.isPast8(secondBall)) {
                        stripeSheets[spriteFrame].drawFrame(graphics, 0, swing + secondX, 0);
                    }
                }
            }

            Scene.textFont.drawString(graphics, new StringBuffer().append("").append(Localizer.getString(215)).append("").toString(), swing + arrowX - arrowWidth, 0, clipRect);
            short textWidth2 = Scene.textFont.stringWidth(label);
            Scene.textFont.drawString(graphics, label, swing + screenWidth - textWidth2, fontHeight, clipRect);
            // On the bright half of the blink, ? marks no legal ball and ! a constrained aim.
            if (highlightOn) {
                short warnWidth;
                if (ballNumber == -1) {
                    warnWidth = Scene.textFont.stringWidth("?");
                    Scene.textFont.drawString(graphics, "?", swing + arrowX + (ballSprites[0].getFrameWidth(spriteFrame) >> 1) - (warnWidth >> 1), 0, clipRect);
                } else if (constrained) {
                    warnWidth = font.stringWidth("!");
                    font.drawString(graphics, "!", swing + arrowX + (ballSprites[0].getFrameWidth(spriteFrame) >> 1) - (warnWidth >> 1), 0, clipRect);
                }
            }
        }

    }

    /**
     * Rebuilds the names beside the score: the left is a player name for two humans, under killer
     * rules the current player, else string 249; the right is the level opponent, PRACTICE, or the
     * next player.
     */
    public static void updateLabels() {
        if (Playfield.computerPlayers == 0) {
            labelTexts[0] = getPlayerName(optionIndex == 4 ? Playfield.currentPlayer : 0);
        } else {
            labelTexts[0] = new StringBuffer().append("").append(Localizer.getString(249)).append("").toString();
        }

        if (Settings.mode == 2) {
            labelTexts[1] = "";
        } else if (Playfield.computerPlayers == 1) {
            if (Settings.mode == 4) {
                labelTexts[1] = new StringBuffer().append("").append(Localizer.getString(251)).append("").toString();
            } else {
                labelTexts[1] = Levels.levelNames[Playfield.level];
            }
        } else if (Playfield.computerPlayers == 0 && Settings.counter == 0) {
            if (Playfield.mode == 1) {
                labelTexts[1] = "PRACTICE";
            } else {
                int player = 1;
                // In shot type 4 the opponent's name comes from nextActivePlayer() instead of a fixed
                // player 1.
                if (optionIndex == 4) {
                    player = Playfield.nextActivePlayer();
                }
                labelTexts[1] = getPlayerName(player);
            }
        }

        labelWidths[0] = Scene.textFont.stringWidth(labelTexts[0]);
        labelWidths[1] = Scene.textFont.stringWidth(labelTexts[1]);
    }

    /**
     * Shows string 249 on the left and msg on the right.
     */
    public static void setStatusText(String msg) {
        labelTexts[0] = new StringBuffer().append("").append(Localizer.getString(249)).append("").toString();
        labelWidths[0] = Scene.textFont.stringWidth(labelTexts[0]);
        labelTexts[1] = msg;
        labelWidths[1] = Scene.textFont.stringWidth(labelTexts[1]);
    }

    /**
     * Builds the score line with a marker for the side to play, e.g. >3 - 2 when the left side
     * plays and 3 - 2< otherwise.
     */
    public static void updateScoreText() {
        int leftScore = Playfield.scores[0];
        int rightScore = Playfield.scores[1];
        boolean leftActive = Playfield.currentPlayer == 0;
        if (optionIndex == 4) {
            // For shot type 4 the active side's score is always shown on the left, against the
            // score at index nextActivePlayer().
            leftScore = Playfield.scores[Playfield.currentPlayer];
            rightScore = Playfield.scores[Playfield.nextActivePlayer()];
            leftActive = true;
        }

        if (leftActive) {
            scoreText = new StringBuffer().append(">").append(leftScore).append(" - ").append(rightScore).toString();
        } else {
            scoreText = new StringBuffer().append("").append(leftScore).append(" - ").append(rightScore).append("<").toString();
        }

        scoreTextWidth = Scene.textFont.stringWidth(scoreText);
    }

    /**
     * Draws the score centred in the bottom frame, the left name clipped to fadeLevel of its width
     * and the right name sliding in from the left as it fades in.
     */
    public void drawScore(Graphics graphics) {
        int sY = screenHeight - Scene.frameImages.getFrameHeight(0) + (Scene.frameImages.getFrameHeight(0) - Scene.dialogFont.getHeight()) / 2;
        // Centres the score text on the screen.
        int scoreX = screenWidth - scoreTextWidth >> 1;
        int scoreWidth = 0;
        short lineHeight = Scene.textFont.getHeight();
        scoreRect.width = (short) scoreTextWidth;
        scoreRect.height = lineHeight;
        scoreRect.x = (short) scoreX;
        scoreRect.y = (short) sY;
        scoreWidth += scoreRect.width;
        Scene.textFont.drawString(graphics, scoreText, scoreRect.x, scoreRect.y, scoreRect);
        int fade = titleFade ? fadeLevel : 65536;
        scoreRect.width = (short) (fade * labelWidths[0] < 0 ? -(-(fade * labelWidths[0]) >> 16) : fade * labelWidths[0] >> 16);
        scoreRect.height = lineHeight;
        scoreRect.x = (short) (scoreX - scoreRect.width - toScreenX(2));
        scoreRect.y = (short) sY;
        Scene.textFont.drawString(graphics, labelTexts[0], scoreRect.x, scoreRect.y, scoreRect);
        fade = bottomTextFade ? fadeLevel : 65536;
        scoreRect.width = (short) labelWidths[1];
        scoreRect.height = lineHeight;
        scoreRect.x = (short) (scoreWidth + toScreenX(2) + scoreX);
        scoreRect.y = (short) sY;
        Scene.textFont.drawString(graphics, labelTexts[1], scoreRect.x - ((65536 - fade) * scoreRect.width < 0 ? -(-((65536 - fade) * scoreRect.width) >> 16) : (65536 - fade) * scoreRect.width >> 16), scoreRect.y, scoreRect);
    }

    /**
     * HUD pass: banners, the score outside game mode 1, then the state texts.
     */
    public final void paint(Graphics graphics) {
        paintTexts(graphics);
        Scene.dialogFont.getHeight();
        if (Playfield.mode != 1) {
            drawScore(graphics);
        }

        this.drawState(graphics);
    }

    /**
     * Previews the current shot by running the physics on the live Playfield, recording guide-line
     * end points for the cue ball and the first ball it hits, and then putting the cue ball back.
     * Position and velocity must be saved before startShot and restored afterwards, in that
     * order.
     */
    public static void updateAim() {
        // The aim direction is built from aimAngle<<8 as the angle. Adding 4194304 offsets the
        // second component's angle by a fixed amount, so the pair forms an x/y direction.
        aimAngles[0] = -FixedMath.sin(aimAngle << 8);
        aimAngles[1] = FixedMath.sin((aimAngle << 8) + 4194304);
        savedCuePos[0] = Playfield.positions[0][0];
        savedCuePos[1] = Playfield.positions[0][1];
        savedCueVel[0] = Playfield.velocities[0][0];
        savedCueVel[1] = Playfield.velocities[0][1];
        // The Playfield is cleared before the simulated shot and again after it.
        gameState.clearAll();
        // While any keyState bit in mask 15 is held, only one step is simulated and previewReady
        // stays false, so the preview runs again next frame.
        boolean keyPressed = (keyState & 15) != 0;
        if (!keyPressed) {
            previewReady = true;
        }

        gameState.startShot(aimAngles, shotPower, spinX, spinY);
        // hitIndex is used as a ball index only when above 0.
        int hitIndex = gameState.stepBall(0, keyPressed);
        int shotResult = -1;
        cueContact[0] = Playfield.positions[0][0];
        cueContact[1] = Playfield.positions[0][1];
        if (!keyPressed) {
            // A GameState.aiLevel of -1 falls back to index 0 so the cueGuideLengths and objectGuideLengths lookups
            // stay in range. Any other value must be 0 to 3.
            int difficulty = GameState.aiLevel == -1 ? 0 : GameState.aiLevel;
            int cueGuideLength = cueGuideLengths[difficulty];

            // stepBall returns -3 while the simulation is still stepping, so the loop runs until
            // the path ends with a hit index, -1, or another result.
            do {
                shotResult = gameState.stepBall(0, false);
            } while (shotResult == -3);

            // Path travelled by the cue ball after contact, as an offset from cueContact.
            cueGuideEnd[0] = Playfield.positions[0][0] - cueContact[0];
            cueGuideEnd[1] = Playfield.positions[0][1] - cueContact[1];
            int objectGuideLength;
            int dist;


            int reach;
            // When the simulated cue ball stops within cueGuideLength, the real path is short enough
            // to draw in full, plus a second segment from its end. Otherwise the direction is kept
            // and cut down to cueGuideLength.
            if (VectorMath.length(cueGuideEnd) <= cueGuideLength) {
                if (shotResult != -1 && hitIndex == -1) {
                    hitIndex = shotResult;
                }
                cueGuideEnd[0] = Playfield.positions[0][0];
                cueGuideEnd[1] = Playfield.positions[0][1];
                do {
                    shotResult = gameState.stepBall(0, true);
                } while (shotResult == -3);
                cueGuideBounce[0] = Playfield.positions[0][0] - cueGuideEnd[0];
                cueGuideBounce[1] = Playfield.positions[0][1] - cueGuideEnd[1];
                if(VectorMath.length(cueGuideBounce) < cueGuideLength/2) {
                    cueGuideBounce[0] = Playfield.positions[0][0];
                    cueGuideBounce[1] = Playfield.positions[0][1];
                } else {
                    VectorMath.normalize(cueGuideBounce, cueGuideBounce);
                    // Same fixed-point scaling as the main guide, with half the pocket radius, so
                    // the second guide segment starts at cueGuideEnd and is half as long as the first.
                    cueGuideBounce[0] = cueGuideEnd[0] + (((cueGuideBounce[0] ^ cueGuideLength / 2) & 0x8000000) != 0 ? -(int) ((long) -cueGuideBounce[0] * (cueGuideLength / 2) >> 16) : (int) ((long) cueGuideBounce[0] * (cueGuideLength / 2) >> 16));
                    cueGuideBounce[1] = cueGuideEnd[1] + (((cueGuideBounce[1] ^ cueGuideLength / 2) & 0x8000000) != 0 ? -(int) ((long) -cueGuideBounce[1] * (cueGuideLength / 2) >> 16) : (int) ((long) cueGuideBounce[1] * (cueGuideLength / 2) >> 16));
                }

            } else {
                VectorMath.normalize(cueGuideEnd, cueGuideEnd);
                // scale the unit direction by the 16.16 fixed-point length
                cueGuideEnd[0] = cueContact[0] + (((cueGuideEnd[0] ^ cueGuideLength) & 0x8000000) != 0 ? -(int) ((long) -cueGuideEnd[0] * cueGuideLength >> 16) : (int) ((long) cueGuideEnd[0] * cueGuideLength >> 16));
                cueGuideEnd[1] = cueContact[1] + (((cueGuideEnd[1] ^ cueGuideLength) & 0x8000000) != 0 ? -(int) ((long) -cueGuideEnd[1] * cueGuideLength >> 16) : (int) ((long) cueGuideEnd[1] * cueGuideLength >> 16));
                cueGuideBounce[0] = cueGuideEnd[0];
                cueGuideBounce[1] = cueGuideEnd[1];
            }

            // With a ball hit, its own path is simulated, limited to its level's length minus its
            // distance from the cue ball and kept within 6.0 to 30.0, e.g. 36.0 at level 2 minus
            // 10.0 leaves 26.0.
            if (hitIndex > 0) {
                objectGuideStart[0] = Playfield.positions[hitIndex][0];
                objectGuideStart[1] = Playfield.positions[hitIndex][1];
                dist = FixedMath.sqrt((int) ((long) (savedCuePos[0] - objectGuideStart[0]) * (savedCuePos[0] - objectGuideStart[0]) >> 16) + (int) ((long) (savedCuePos[1] - objectGuideStart[1]) * (savedCuePos[1] - objectGuideStart[1]) >> 16));
                objectGuideLength = objectGuideLengths[difficulty] - dist;
                if (objectGuideLength < 393216) {
                    objectGuideLength = 393216;
                } else if (objectGuideLength > 1966080) {
                    objectGuideLength = 1966080;
                }

                reach = objectGuideLength;

                do {
                    shotResult = gameState.stepBall(hitIndex, false);
                } while (shotResult == -3);

                objectGuideEnd[0] = Playfield.positions[hitIndex][0] - objectGuideStart[0];
                objectGuideEnd[1] = Playfield.positions[hitIndex][1] - objectGuideStart[1];
                if (VectorMath.length(objectGuideEnd) <= reach) {
                    objectGuideEnd[0] = Playfield.positions[hitIndex][0];
                    objectGuideEnd[1] = Playfield.positions[hitIndex][1];
                    do {
                        shotResult = gameState.stepBall(hitIndex, true);
                    } while (shotResult == -3);
                    objectGuideBounce[0] = Playfield.positions[hitIndex][0] - objectGuideEnd[0];
                    objectGuideBounce[1] = Playfield.positions[hitIndex][1] - objectGuideEnd[1];
                    if(VectorMath.length(objectGuideBounce) < reach/2) {
                        objectGuideBounce[0] = Playfield.positions[hitIndex][0];
                        objectGuideBounce[1] = Playfield.positions[hitIndex][1];
                    } else {
                        VectorMath.normalize(objectGuideBounce, objectGuideBounce);
                        objectGuideBounce[0] = objectGuideEnd[0] + (((objectGuideBounce[0] ^ objectGuideLength / 2) & 0x8000000) != 0 ? -(int) ((long) -objectGuideBounce[0] * (objectGuideLength / 2) >> 16) : (int) ((long) objectGuideBounce[0] * (objectGuideLength / 2) >> 16));
                        objectGuideBounce[1] = objectGuideEnd[1] + (((objectGuideBounce[1] ^ objectGuideLength / 2) & 0x8000000) != 0 ? -(int) ((long) -objectGuideBounce[1] * (objectGuideLength / 2) >> 16) : (int) ((long) objectGuideBounce[1] * (objectGuideLength / 2) >> 16));
                    }
                } else {
                    VectorMath.normalize(objectGuideEnd, objectGuideEnd);
                    objectGuideEnd[0] = objectGuideStart[0] + (((objectGuideEnd[0] ^ reach) & 0x8000000) != 0 ? -(int) ((long) -objectGuideEnd[0] * reach >> 16) : (int) ((long) objectGuideEnd[0] * reach >> 16));
                    objectGuideEnd[1] = objectGuideStart[1] + (((objectGuideEnd[1] ^ reach) & 0x8000000) != 0 ? -(int) ((long) -objectGuideEnd[1] * reach >> 16) : (int) ((long) objectGuideEnd[1] * reach >> 16));
                    objectGuideBounce[0] = objectGuideEnd[0];
                    objectGuideBounce[1] = objectGuideEnd[1];
                }


                // The hit ball is put back at its start, so the preview leaves the table as it
                // found it.
                Playfield.positions[hitIndex][0] = objectGuideStart[0];
                Playfield.positions[hitIndex][1] = objectGuideStart[1];
            }
        } else {
            // With a key held only the contact point is known, so every guide collapses to a
            // point.
            if (hitIndex > 0) {
                objectGuideStart[0] = Playfield.positions[hitIndex][0];
                objectGuideStart[1] = Playfield.positions[hitIndex][1];
                objectGuideEnd[0] = Playfield.positions[hitIndex][0];
                objectGuideEnd[1] = Playfield.positions[hitIndex][1];
                objectGuideBounce[0] = Playfield.positions[hitIndex][0];
                objectGuideBounce[1] = Playfield.positions[hitIndex][1];
            }

            cueGuideEnd[0] = cueContact[0];
            cueGuideEnd[1] = cueContact[1];
            cueGuideBounce[0] = cueContact[0];
            cueGuideBounce[1] = cueContact[1];
        }

        gameState.clearAll();
        Playfield.positions[0][0] = savedCuePos[0];
        Playfield.positions[0][1] = savedCuePos[1];
        Playfield.velocities[0][0] = savedCueVel[0];
        Playfield.velocities[0][1] = savedCueVel[1];
        // previewHitBall records which ball the object guides belong to.
        previewHitBall = hitIndex;
    }

  // All products below are 16.16 fixed-point multiplies.
  public void paintGuide(Graphics graphics) {
    // Draws the aim guides while aiming and the cue from aiming until the shot has played out;
    // nothing in state 5 or above 6.
    if (gameState.state <= 6 && gameState.state != 5) {
      cueDir[0] = -aimAngles[0];
      cueDir[1] = -aimAngles[1];
      cueDir[2] = 0;
      cueSide[0] = ( ( (cueDir[1] ^ cameraBases[cameraIndex][2][2]) & 0x8000000) != 0 ?
          -(int) ( (long) -cueDir[1] * cameraBases[cameraIndex][2][2] >> 16) :
          (int) ( (long) cueDir[1] * cameraBases[cameraIndex][2][2] >> 16)) -
          ( ( (cueDir[2] ^ cameraBases[cameraIndex][2][1]) & 0x8000000) != 0 ?
          -(int) ( (long) -cueDir[2] * cameraBases[cameraIndex][2][1] >> 16) :
          (int) ( (long) cueDir[2] * cameraBases[cameraIndex][2][1] >> 16));
      cueSide[1] = ( ( (cueDir[2] ^ cameraBases[cameraIndex][2][0]) & 0x8000000) != 0 ?
          -(int) ( (long) -cueDir[2] * cameraBases[cameraIndex][2][0] >> 16) :
          (int) ( (long) cueDir[2] * cameraBases[cameraIndex][2][0] >> 16)) -
          ( ( (cueDir[0] ^ cameraBases[cameraIndex][2][2]) & 0x8000000) != 0 ?
          -(int) ( (long) -cueDir[0] * cameraBases[cameraIndex][2][2] >> 16) :
          (int) ( (long) cueDir[0] * cameraBases[cameraIndex][2][2] >> 16));
      cueSide[2] = ( ( (cueDir[0] ^ cameraBases[cameraIndex][2][1]) & 0x8000000) != 0 ?
          -(int) ( (long) -cueDir[0] * cameraBases[cameraIndex][2][1] >> 16) :
          (int) ( (long) cueDir[0] * cameraBases[cameraIndex][2][1] >> 16)) -
          ( ( (cueDir[1] ^ cameraBases[cameraIndex][2][0]) & 0x8000000) != 0 ?
          -(int) ( (long) -cueDir[1] * cameraBases[cameraIndex][2][0] >> 16) :
          (int) ( (long) cueDir[1] * cameraBases[cameraIndex][2][0] >> 16));
      // Cue distance from the anchor along cueDir, in 16.16 units: 786432 is 12.0 and 81920 is
      // 1.25, so a shotPower of 32768 (0.5) gives 12.0 + 6.0 + 1.25 = 19.25 (1261568).
      int offset = 786432 + shotPower * 12 + 81920;
      // flag stays true while the cue should be drawn.
      boolean flag = true;
      // During a shot the offset goes through three phases of Playfield.phaseLength: scaled by a
      // sine ease, then zero, then replaced by the sine wave times 96.0; after the third phase the
      // cue is hidden.
      if (gameState.state == 4 || gameState.state == 6) {
        if (gameState.elapsed < Playfield.phaseLength) {
          int clamped;
          if (gameState.elapsed < 0) {
            clamped = 0;
          } else if (gameState.elapsed > Playfield.phaseLength) {
            clamped = Playfield.phaseLength;
          } else {
            clamped = gameState.elapsed;
          }
          int progress = (int) ( ( (long) clamped << 16) / Playfield.phaseLength);
          // Scales progress by 128.0 (8388608) into the angle fed to FixedMath.sin; angles above
          // 64.0 (4194304), the second half of the phase, double the pull.
          int angle = ( (progress ^ 0x800000) & 0x8000000) != 0 ?
              -(int) (-progress * 8388608L >> 16) : (int) (progress * 8388608L >> 16);
          int pull = 65536 - FixedMath.sin(angle);
          if (angle > 4194304) {
            pull *= 2;
          }
          int scale = 65536 - pull;
          offset += ( (scale ^ offset) & 0x8000000) != 0 ?
              -(int) ( (long) -scale * offset >> 16) : (int) ( (long) scale * offset >> 16);
        } else if (gameState.elapsed < Playfield.phaseLength * 2) {
          offset -= offset;
        } else if (gameState.elapsed < Playfield.phaseLength * 3) {
          int clamped;
          if (gameState.elapsed - Playfield.phaseLength * 2 < 0) {
            clamped = 0;
          } else if (gameState.elapsed - Playfield.phaseLength * 2 > Playfield.phaseLength) {
            clamped = Playfield.phaseLength;
          } else {
            clamped = gameState.elapsed - Playfield.phaseLength * 2;
          }
          int progress = (int) ( ( (long) clamped << 16) / Playfield.phaseLength);
          // The third phase maps progress by 64.0 (4194304) into FixedMath.sin, then scales the
          // result by 96.0 (6291456) and replaces offset with it instead of adding to it.
          int wave = FixedMath.sin( ( (progress ^ 0x400000) & 0x8000000) != 0 ?
              -(int) (-progress * 4194304L >> 16) : (int) (progress * 4194304L >> 16));
          offset += ( ( (wave ^ 0x600000) & 0x8000000) != 0 ?
              -(int) (-wave * 6291456L >> 16) : (int) (wave * 6291456L >> 16)) - offset;
        } else {
          flag = false;
        }
      }
      if (flag) {
        // The cue starts offset from the shot origin along cueDir, and its far end lies 3932160
        // (60.0) beyond that.
        guidePoints[0][0] = Playfield.shotOrigin[0] +
            ( ( (cueDir[0] ^ offset) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[0] * offset >> 16) : (int) ( (long) cueDir[0] * offset >> 16));
        guidePoints[0][1] = Playfield.shotOrigin[1] +
            ( ( (cueDir[1] ^ offset) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[1] * offset >> 16) : (int) ( (long) cueDir[1] * offset >> 16));
        guidePoints[0][2] = Playfield.shotOrigin[2] +
            ( ( (cueDir[2] ^ offset) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[2] * offset >> 16) : (int) ( (long) cueDir[2] * offset >> 16));
        guidePoints[1][0] = Playfield.shotOrigin[0] +
            ( ( (cueDir[0] ^ offset + 3932160) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[0] * (offset + 3932160) >> 16) :
            (int) ( (long) cueDir[0] * (offset + 3932160) >> 16));
        guidePoints[1][1] = Playfield.shotOrigin[1] +
            ( ( (cueDir[1] ^ offset + 3932160) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[1] * (offset + 3932160) >> 16) :
            (int) ( (long) cueDir[1] * (offset + 3932160) >> 16));
        guidePoints[1][2] = Playfield.shotOrigin[2] +
            ( ( (cueDir[2] ^ offset + 3932160) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[2] * (offset + 3932160) >> 16) :
            (int) ( (long) cueDir[2] * (offset + 3932160) >> 16));
        cueAxis[0][0] = guidePoints[0][0];
        cueAxis[0][1] = guidePoints[0][1];
        cueAxis[0][2] = guidePoints[0][2];
        cueAxis[3][0] = guidePoints[1][0];
        cueAxis[3][1] = guidePoints[1][1];
        cueAxis[3][2] = guidePoints[1][2];
        cueAxis[1][0] = Playfield.shotOrigin[0] +
            ( ( (cueDir[0] ^ offset + 2752512) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[0] * (offset + 2752512) >> 16) :
            (int) ( (long) cueDir[0] * (offset + 2752512) >> 16));
        cueAxis[1][1] = Playfield.shotOrigin[1] +
            ( ( (cueDir[1] ^ offset + 2752512) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[1] * (offset + 2752512) >> 16) :
            (int) ( (long) cueDir[1] * (offset + 2752512) >> 16));
        cueAxis[1][2] = Playfield.shotOrigin[2] +
            ( ( (cueDir[2] ^ offset + 2752512) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[2] * (offset + 2752512) >> 16) :
            (int) ( (long) cueDir[2] * (offset + 2752512) >> 16));
        cueAxis[2][0] = Playfield.shotOrigin[0] +
            ( ( (cueDir[0] ^ offset + 3866624) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[0] * (offset + 3866624) >> 16) :
            (int) ( (long) cueDir[0] * (offset + 3866624) >> 16));
        cueAxis[2][1] = Playfield.shotOrigin[1] +
            ( ( (cueDir[1] ^ offset + 3866624) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[1] * (offset + 3866624) >> 16) :
            (int) ( (long) cueDir[1] * (offset + 3866624) >> 16));
        cueAxis[2][2] = Playfield.shotOrigin[2] +
            ( ( (cueDir[2] ^ offset + 3866624) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[2] * (offset + 3866624) >> 16) :
            (int) ( (long) cueDir[2] * (offset + 3866624) >> 16));
        // Tip corners: half width cueWidths[0] at the near end and cueWidths[1] at station 1, on
        // both sides of cueSide.
        cueVertices[0][0] = cueAxis[0][0] +
            ( ( (cueSide[0] ^ cueWidths[0]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[0] * cueWidths[0] >> 16) :
            (int) ( (long) cueSide[0] * cueWidths[0] >> 16));
        cueVertices[0][1] = cueAxis[0][1] +
            ( ( (cueSide[1] ^ cueWidths[0]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[1] * cueWidths[0] >> 16) :
            (int) ( (long) cueSide[1] * cueWidths[0] >> 16));
        cueVertices[0][2] = cueAxis[0][2] +
            ( ( (cueSide[2] ^ cueWidths[0]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[2] * cueWidths[0] >> 16) :
            (int) ( (long) cueSide[2] * cueWidths[0] >> 16));
        cueVertices[1][0] = cueAxis[0][0] +
            ( ( (cueSide[0] ^ -cueWidths[0]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[0] * -cueWidths[0] >> 16) :
            (int) ( (long) cueSide[0] * -cueWidths[0] >> 16));
        cueVertices[1][1] = cueAxis[0][1] +
            ( ( (cueSide[1] ^ -cueWidths[0]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[1] * -cueWidths[0] >> 16) :
            (int) ( (long) cueSide[1] * -cueWidths[0] >> 16));
        cueVertices[1][2] = cueAxis[0][2] +
            ( ( (cueSide[2] ^ -cueWidths[0]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[2] * -cueWidths[0] >> 16) :
            (int) ( (long) cueSide[2] * -cueWidths[0] >> 16));
        cueVertices[2][0] = cueAxis[1][0] +
            ( ( (cueSide[0] ^ -cueWidths[1]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[0] * -cueWidths[1] >> 16) :
            (int) ( (long) cueSide[0] * -cueWidths[1] >> 16));
        cueVertices[2][1] = cueAxis[1][1] +
            ( ( (cueSide[1] ^ -cueWidths[1]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[1] * -cueWidths[1] >> 16) :
            (int) ( (long) cueSide[1] * -cueWidths[1] >> 16));
        cueVertices[2][2] = cueAxis[1][2] +
            ( ( (cueSide[2] ^ -cueWidths[1]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[2] * -cueWidths[1] >> 16) :
            (int) ( (long) cueSide[2] * -cueWidths[1] >> 16));
        cueVertices[3][0] = cueAxis[1][0] +
            ( ( (cueSide[0] ^ cueWidths[1]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[0] * cueWidths[1] >> 16) :
            (int) ( (long) cueSide[0] * cueWidths[1] >> 16));
        cueVertices[3][1] = cueAxis[1][1] +
            ( ( (cueSide[1] ^ cueWidths[1]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[1] * cueWidths[1] >> 16) :
            (int) ( (long) cueSide[1] * cueWidths[1] >> 16));
        cueVertices[3][2] = cueAxis[1][2] +
            ( ( (cueSide[2] ^ cueWidths[1]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[2] * cueWidths[1] >> 16) :
            (int) ( (long) cueSide[2] * cueWidths[1] >> 16));
        cueVertices[4][0] = cueAxis[2][0];
        cueVertices[4][1] = cueAxis[2][1];
        cueVertices[4][2] = cueAxis[2][2];
        // Butt corners: cueWidths[3] at the far end and cueWidths[2] at station 2.
        buttVertices[0][0] = cueAxis[3][0] +
            ( ( (cueSide[0] ^ cueWidths[3]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[0] * cueWidths[3] >> 16) :
            (int) ( (long) cueSide[0] * cueWidths[3] >> 16));
        buttVertices[0][1] = cueAxis[3][1] +
            ( ( (cueSide[1] ^ cueWidths[3]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[1] * cueWidths[3] >> 16) :
            (int) ( (long) cueSide[1] * cueWidths[3] >> 16));
        buttVertices[0][2] = cueAxis[3][2] +
            ( ( (cueSide[2] ^ cueWidths[3]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[2] * cueWidths[3] >> 16) :
            (int) ( (long) cueSide[2] * cueWidths[3] >> 16));
        buttVertices[1][0] = cueAxis[3][0] +
            ( ( (cueSide[0] ^ -cueWidths[3]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[0] * -cueWidths[3] >> 16) :
            (int) ( (long) cueSide[0] * -cueWidths[3] >> 16));
        buttVertices[1][1] = cueAxis[3][1] +
            ( ( (cueSide[1] ^ -cueWidths[3]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[1] * -cueWidths[3] >> 16) :
            (int) ( (long) cueSide[1] * -cueWidths[3] >> 16));
        buttVertices[1][2] = cueAxis[3][2] +
            ( ( (cueSide[2] ^ -cueWidths[3]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[2] * -cueWidths[3] >> 16) :
            (int) ( (long) cueSide[2] * -cueWidths[3] >> 16));
        buttVertices[2][0] = cueAxis[2][0] +
            ( ( (cueSide[0] ^ -cueWidths[2]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[0] * -cueWidths[2] >> 16) :
            (int) ( (long) cueSide[0] * -cueWidths[2] >> 16));
        buttVertices[2][1] = cueAxis[2][1] +
            ( ( (cueSide[1] ^ -cueWidths[2]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[1] * -cueWidths[2] >> 16) :
            (int) ( (long) cueSide[1] * -cueWidths[2] >> 16));
        buttVertices[2][2] = cueAxis[2][2] +
            ( ( (cueSide[2] ^ -cueWidths[2]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[2] * -cueWidths[2] >> 16) :
            (int) ( (long) cueSide[2] * -cueWidths[2] >> 16));
        buttVertices[3][0] = cueAxis[2][0] +
            ( ( (cueSide[0] ^ cueWidths[2]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[0] * cueWidths[2] >> 16) :
            (int) ( (long) cueSide[0] * cueWidths[2] >> 16));
        buttVertices[3][1] = cueAxis[2][1] +
            ( ( (cueSide[1] ^ cueWidths[2]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[1] * cueWidths[2] >> 16) :
            (int) ( (long) cueSide[1] * cueWidths[2] >> 16));
        buttVertices[3][2] = cueAxis[2][2] +
            ( ( (cueSide[2] ^ cueWidths[2]) & 0x8000000) != 0 ?
            -(int) ( (long) -cueSide[2] * cueWidths[2] >> 16) :
            (int) ( (long) cueSide[2] * cueWidths[2] >> 16));
        buttVertices[4][0] = cueVertices[4][0];
        buttVertices[4][1] = cueVertices[4][1];
        buttVertices[4][2] = cueVertices[4][2];
        buttVertices[5][0] = cueVertices[2][0];
        buttVertices[5][1] = cueVertices[2][1];
        buttVertices[5][2] = cueVertices[2][2];
        buttVertices[6][0] = cueVertices[3][0];
        buttVertices[6][1] = cueVertices[3][1];
        buttVertices[6][2] = cueVertices[3][2];
        if (SpriteSheet.clipDirty) {
          graphics.setClip(0, 0, BaseCanvas.screenWidth * 2,
                    BaseCanvas.screenHeight * 2);
          SpriteSheet.clipDirty = false;
        }
        // Guides only while aiming: green from the cue ball to contact with a blue ring, white for
        // the last cue segment, and red for the hit ball with a white ring where it turns.
        if (gameState.state >= 1 && gameState.state < 4) {
          drawSegment(graphics, Playfield.positions[0], cueContact, 65280);
          drawCircle(graphics, cueContact[0], cueContact[1], 81920, 81920, 255);
          if (cueGuideBounce[0] == cueGuideEnd[0] && cueGuideBounce[1] == cueGuideEnd[1]) {
            drawSegment(graphics, cueContact, cueGuideEnd, 16777215);
          } else {
            drawSegment(graphics, cueContact, cueGuideEnd, 65280);
            drawCircle(graphics, cueGuideEnd[0], cueGuideEnd[1], 81920, 81920, 255);
            drawSegment(graphics, cueGuideEnd, cueGuideBounce, 16777215);
          }
          if (previewHitBall > 0) {
            drawSegment(graphics, objectGuideStart, objectGuideEnd, 16711680);
            if (objectGuideBounce[0] != objectGuideEnd[0] || objectGuideBounce[1] != objectGuideEnd[1]) {
              drawCircle(graphics, objectGuideEnd[0], objectGuideEnd[1], 81920, 81920, 16777215);
              drawSegment(graphics, objectGuideEnd, objectGuideBounce, 16711680);
            }
          }
        }
        // Drawing order: tip outline, butt outline, tip fill, tip end, then the butt filled in
        // black.
        ColorSetter.setColor(graphics, 10326230);
        MatrixMath.drawFaces(graphics, cueVertices, cueOutlineIndices);
        ColorSetter.setColor(graphics, 16128);
        MatrixMath.drawFaces(graphics, buttVertices, buttOutlineIndices);
        ColorSetter.setColor(graphics, 14939352);
        MatrixMath.fillFaces(graphics, cueVertices, cueFillIndices);
        ColorSetter.setColor(graphics, 3092271);
        MatrixMath.drawFaces(graphics, cueVertices, cueTipIndices);
        ColorSetter.setColor(graphics, 0);
        MatrixMath.fillFaces(graphics, buttVertices, buttFillIndices);
      }
    }
  }

    /**
     * Draws a ring of radius around (x, y) at height z as 16 projected lines; 17 points step the
     * angle by 1048576, a full 16777216 turn, and the last closes the loop while projectedPoints
     * alternates between two slots.
     */
    public void drawCircle(Graphics g, int x, int y, int z, int radius, int color) {
        ColorSetter.setColor(g, color);
        int sel = 0;
        for (int i = 0; i < 17; i++) {
            int cosVal = FixedMath.sin((i < 0 ? -(-i << 16) : i << 16) * 16);
            int sinVal = FixedMath.sin((i < 0 ? -(-i << 16) : i << 16) * 16 + 4194304);
            circlePoint[0] = x + (((cosVal ^ radius) & 0x8000000) != 0
                ? -(int) ((long) -cosVal * radius >> 16)
                : (int) ((long) cosVal * radius >> 16));
            circlePoint[1] = y + (((sinVal ^ radius) & 0x8000000) != 0
                ? -(int) ((long) -sinVal * radius >> 16)
                : (int) ((long) sinVal * radius >> 16));
            circlePoint[2] = z;
            MatrixMath.project(projectedPoints[sel], circlePoint);
            if (i > 0) {
                g.drawLine(
                    projectedPoints[sel][0] < 0 ? -(-projectedPoints[sel][0] >> 16) : projectedPoints[sel][0] >> 16,
                    projectedPoints[sel][1] < 0 ? -(-projectedPoints[sel][1] >> 16) : projectedPoints[sel][1] >> 16,
                    projectedPoints[1 - sel][0] < 0 ? -(-projectedPoints[1 - sel][0] >> 16) : projectedPoints[1 - sel][0] >> 16,
                    projectedPoints[1 - sel][1] < 0 ? -(-projectedPoints[1 - sel][1] >> 16) : projectedPoints[1 - sel][1] >> 16
                );
            }
            sel = 1 - sel;
        }
    }

    /**
     * Draws a line between two table points at ball height, only when projectSegment reports both
     * ends (2).
     */
    public void drawSegment(Graphics g, int[] pt3d1, int[] pt3d2, int color) {
        ColorSetter.setColor(g, color);
        tmpStart[0] = pt3d1[0];
        tmpStart[1] = pt3d1[1];
        tmpStart[2] = 81920;
        tmpEnd[0] = pt3d2[0];
        tmpEnd[1] = pt3d2[1];
        tmpEnd[2] = 81920;
        if (MatrixMath.projectSegment(projectedPoints, tmpStart, tmpEnd) == 2) {
            g.drawLine(
                projectedPoints[0][0] < 0 ? -(-projectedPoints[0][0] >> 16) : projectedPoints[0][0] >> 16,
                projectedPoints[0][1] < 0 ? -(-projectedPoints[0][1] >> 16) : projectedPoints[0][1] >> 16,
                projectedPoints[1][0] < 0 ? -(-projectedPoints[1][0] >> 16) : projectedPoints[1][0] >> 16,
                projectedPoints[1][1] < 0 ? -(-projectedPoints[1][1] >> 16) : projectedPoints[1][1] >> 16
            );
        }
    }

    /**
     * Draws a marker at a table point at height 0, with a single lighter pixel at its centre.
     */
    public void drawPoint(Graphics g, int x, int y) {
        tmpPoint[0] = x;
        tmpPoint[1] = y;
        tmpPoint[2] = 0;
        MatrixMath.project(projectedPoints[0], tmpPoint);
        int px = projectedPoints[0][0] < 0 ? -(-projectedPoints[0][0] >> 16) : projectedPoints[0][0] >> 16;
        int py = projectedPoints[0][1] < 0 ? -(-projectedPoints[0][1] >> 16) : projectedPoints[0][1] >> 16;
        ColorSetter.setColor(g, 10326230);
        ColorSetter.drawMarker(g, px, py);
        ColorSetter.setColor(g, 14939352);
        g.drawLine(px, py, px, py);
    }

    /**
     * Draws a polyline as a light centre line between dark lines one pixel either side, skipping
     * segments with an end at or behind MatrixMath.nearDepth; the index range is clamped into the
     * array.
     */
    public static void drawShadedSegments(Graphics g, int[][] segments, int startIdx, int endIdx) {
        int sel = 0;
        int end = endIdx < startIdx ? startIdx
                : (endIdx > segments.length ? segments.length : endIdx);
        int start = startIdx < 0 ? 0
                : (startIdx > end - 1 ? end - 1 : startIdx);
        for (int i = start; i < end; i++) {
            MatrixMath.project(projectedPoints[sel], segments[i]);
            segDepth[sel] = MatrixMath.camera.depth(segments[i]);
            // only draw when both ends lie in front of the camera
            if (i > start && segDepth[sel] > MatrixMath.nearDepth && segDepth[1 - sel] > MatrixMath.nearDepth) {
                ColorSetter.setColor(g, 10326230);
                MatrixMath.drawLine(g,
                    (projectedPoints[sel][0] < 0 ? -(-projectedPoints[sel][0] >> 16) : projectedPoints[sel][0] >> 16) - 1,
                    (projectedPoints[sel][1] < 0 ? -(-projectedPoints[sel][1] >> 16) : projectedPoints[sel][1] >> 16),
                    (projectedPoints[1 - sel][0] < 0 ? -(-projectedPoints[1 - sel][0] >> 16) : projectedPoints[1 - sel][0] >> 16) - 1,
                    (projectedPoints[1 - sel][1] < 0 ? -(-projectedPoints[1 - sel][1] >> 16) : projectedPoints[1 - sel][1] >> 16));
                MatrixMath.drawLine(g,
                    (projectedPoints[sel][0] < 0 ? -(-projectedPoints[sel][0] >> 16) : projectedPoints[sel][0] >> 16) + 1,
                    (projectedPoints[sel][1] < 0 ? -(-projectedPoints[sel][1] >> 16) : projectedPoints[sel][1] >> 16),
                    (projectedPoints[1 - sel][0] < 0 ? -(-projectedPoints[1 - sel][0] >> 16) : projectedPoints[1 - sel][0] >> 16) + 1,
                    (projectedPoints[1 - sel][1] < 0 ? -(-projectedPoints[1 - sel][1] >> 16) : projectedPoints[1 - sel][1] >> 16));
                ColorSetter.setColor(g, 14939352);
                MatrixMath.drawLine(g,
                    (projectedPoints[sel][0] < 0 ? -(-projectedPoints[sel][0] >> 16) : projectedPoints[sel][0] >> 16),
                    (projectedPoints[sel][1] < 0 ? -(-projectedPoints[sel][1] >> 16) : projectedPoints[sel][1] >> 16),
                    (projectedPoints[1 - sel][0] < 0 ? -(-projectedPoints[1 - sel][0] >> 16) : projectedPoints[1 - sel][0] >> 16),
                    (projectedPoints[1 - sel][1] < 0 ? -(-projectedPoints[1 - sel][1] >> 16) : projectedPoints[1 - sel][1] >> 16));
            }
            projectedPoints[1 - sel][0] = projectedPoints[sel][0];
            projectedPoints[1 - sel][1] = projectedPoints[sel][1];
            segDepth[1 - sel] = segDepth[sel];
            sel = 1 - sel;
        }
    }

    /**
     * Fills ballPoints with a half circle of radius 512579 around (0, -1585471): step is
     * 549755813888 / (8 << 16) = 1048576, so 8 steps span 8388608, half of the 16777216 turn.
     */
    public void buildCirclePoints() {
        int sides = 8;
        int width = 0;
        int height = 0;
        int radius = 512579;
        int step = (int) (549755813888L / (sides < 0 ? -(-sides << 16) : sides << 16));
        int cx = 0;
        int cy = -1585471;
        for (int i = 0; i <= sides; i++) {
            int fi = i < 0 ? -(-i << 16) : i << 16;
            int cosVal = FixedMath.sin((((fi ^ step) & 0x8000000) != 0
                ? -(int) ((long) -fi * step >> 16)
                : (int) ((long) fi * step >> 16)) + 4194304);
            int sinVal = FixedMath.sin((((fi ^ step) & 0x8000000) != 0
                ? -(int) ((long) -fi * step >> 16)
                : (int) ((long) fi * step >> 16)) + 4194304 + 4194304);
            ballPoints[i][0] = (((cosVal ^ radius) & 0x8000000) != 0
                ? -(int) ((long) -cosVal * radius >> 16)
                : (int) ((long) cosVal * radius >> 16)) + cx;
            ballPoints[i][1] = (((sinVal ^ radius) & 0x8000000) != 0
                ? -(int) ((long) -sinVal * radius >> 16)
                : (int) ((long) sinVal * radius >> 16)) + cy;
            ballPoints[i][2] = 0;
        }
    }

    /**
     * Draws the table markings: the shaded line, the half circle in standard games, and a spot at
     * (0, 1585471).
     */
    public void drawTable(Graphics g) {
        // Playfield.isStandardGame() decides whether the arc is drawn. buildCirclePoints must have
        // filled ballPoints first, otherwise the arc is drawn from zeroed points.
        drawShadedSegments(g, lineEnds, 0, lineEnds.length);
        if (Playfield.isStandardGame()) {
            drawShadedSegments(g, ballPoints, 0, ballPoints.length);
        }
        drawPoint(g, 0, 1585471);
    }

    // Sorts the indices by descending z of the referenced positions.
    public static void sortByDepth(int[] idxs, int[][] positions) {
        int start = 0;
        int end = Playfield.ballCount - 1;
        while (start < end) {
            int passEnd = end;
            int passStart = start;
            start = idxs.length;
            for (int k = passStart; k < passEnd; k++) {
                if (positions[idxs[k]][2] < positions[idxs[k + 1]][2]) {
                    int tmp = idxs[k];
                    idxs[k] = idxs[k + 1];
                    idxs[k + 1] = tmp;
                    if (k < start) {
                        start = k - 1;
                        if (start < 0) {
                            start = 0;
                        }
                    } else if (k > end) {
                        end = k + 1;
                    }
                }
            }
        }
    }

    /**
     * Only balls whose bit is set in Playfield.movingMask turn. A velocity component between -16 and
     * 16 exclusive is treated as still, and that axis is left unchanged.
     */
    public void updateRotations(int deltaTime) {
        for (int i = 0; i < Playfield.ballCount; i++) {
            if ((Playfield.movingMask & (1 << i)) != 0) {
                int[] velocity = Playfield.velocities[i];
                int angle;
                if (velocity[0] <= -16 || velocity[0] >= 16) {
                    // X velocity times 4 and y velocity times 16, multiplied by deltaTime in 16.16
                    // and negated, give the turn angles.
                    angle = velocity[0] * 4;
                    angle = -(((angle ^ deltaTime) & 0x8000000) != 0
                        ? -(int) ((long) -angle * deltaTime >> 16)
                        : (int) ((long) angle * deltaTime >> 16));
                    // wrap the angle into the full-turn range
                    while (angle < 0) {
                        angle += 16777217;
                    }
                    while (angle > 16777216) {
                        angle -= 16777217;
                    }
                    // X motion turns the orientation with MatrixMath.rotate; y motion turns it
                    // about the rolling axis below.
                    MatrixMath.rotate(rotations[i], angle);
                }
                if (velocity[1] <= -16 || velocity[1] >= 16) {
                    angle = velocity[1] * 16;
                    angle = -(((angle ^ deltaTime) & 0x8000000) != 0
                        ? -(int) ((long) -angle * deltaTime >> 16)
                        : (int) ((long) angle * deltaTime >> 16));
                    while (angle < 0) {
                        angle += 16777217;
                    }
                    while (angle > 16777216) {
                        angle -= 16777217;
                    }
                    // Playfield.directions[i] is normalised into tmpVec, which is what the cross
                    // product reads.
                    VectorMath.normalize(tmpVec, Playfield.directions[i]);
                    // rolling axis: direction of travel crossed with the up vector
                    tmpCross[0] = (((tmpVec[1] ^ basisZ[2]) & 0x8000000) != 0
                        ? -(int) ((long) -tmpVec[1] * basisZ[2] >> 16)
                        : (int) ((long) tmpVec[1] * basisZ[2] >> 16))
                        - (((tmpVec[2] ^ basisZ[1]) & 0x8000000) != 0
                        ? -(int) ((long) -tmpVec[2] * basisZ[1] >> 16)
                        : (int) ((long) tmpVec[2] * basisZ[1] >> 16));
                    tmpCross[1] = (((tmpVec[2] ^ basisZ[0]) & 0x8000000) != 0
                        ? -(int) ((long) -tmpVec[2] * basisZ[0] >> 16)
                        : (int) ((long) tmpVec[2] * basisZ[0] >> 16))
                        - (((tmpVec[0] ^ basisZ[2]) & 0x8000000) != 0
                        ? -(int) ((long) -tmpVec[0] * basisZ[2] >> 16)
                        : (int) ((long) tmpVec[0] * basisZ[2] >> 16));
                    tmpCross[2] = (((tmpVec[0] ^ basisZ[1]) & 0x8000000) != 0
                        ? -(int) ((long) -tmpVec[0] * basisZ[1] >> 16)
                        : (int) ((long) tmpVec[0] * basisZ[1] >> 16))
                        - (((tmpVec[1] ^ basisZ[0]) & 0x8000000) != 0
                        ? -(int) ((long) -tmpVec[1] * basisZ[0] >> 16)
                        : (int) ((long) tmpVec[1] * basisZ[0] >> 16));
                    MatrixMath.rotateAround(rotations[i], tmpCross, angle);
                }
            }
        }
    }

    /**
     * Finds the stripe frame and transform of a ball from its orientation as seen from the current
     * camera.
     */
    public void computeStripe(int index) {
        transformPoint(tmpDir, Playfield.positions[index], rotations[index]);
        int dir1 = directionIndex(tmpDir);
        int dir2 = 0;
        // When lowDetail is set, dir2 stays 0 and only dir1 varies the sprite and zone.
        if (!lowDetail) {
            dir2 = reverseDirectionIndex(tmpDir);
        }
        stripeFrames[index] = spriteIndex(dir2, dir1);
        stripeTransforms[index] = stripeTransform(dir2, dir1);
    }

    public void randomizeRotations() {
        for (int i = 0; i < Playfield.ballCount; i++) {
            // Each component is a whole number from Playfield.randomRange(0, 10) in 16.16. The vector is
            // normalised afterwards, so only its direction is kept.
            rotations[i][0] = 65536 * Playfield.randomRange(0, 10);
            rotations[i][1] = 65536 * Playfield.randomRange(0, 10);
            rotations[i][2] = 65536 * Playfield.randomRange(0, 10);
            VectorMath.normalize(rotations[i], rotations[i]);
        }
    }

    /**
     * Expresses angles in a frame around the camera's line of sight: localDir is the unit vector
     * from the camera to the point, normal is the camera's row 1 crossed with it, tangent is
     * localDir crossed with normal, and out is angles[0]·normal + angles[1]·tangent +
     * angles[2]·localDir.
     */
    public void transformPoint(int[] out, int[] point, int[] angles) {
        localDir[0] = point[0] - axes[3][0];
        localDir[1] = point[1] - axes[3][1];
        localDir[2] = point[2] - axes[3][2];
        VectorMath.normalize(localDir, localDir);
        normal[0] = (((axes[1][1] ^ localDir[2]) & 0x8000000) != 0
            ? -(int) ((long) -axes[1][1] * localDir[2] >> 16)
            : (int) ((long) axes[1][1] * localDir[2] >> 16))
            - (((axes[1][2] ^ localDir[1]) & 0x8000000) != 0
                ? -(int) ((long) -axes[1][2] * localDir[1] >> 16)
                : (int) ((long) axes[1][2] * localDir[1] >> 16));
        normal[1] = (((axes[1][2] ^ localDir[0]) & 0x8000000) != 0
            ? -(int) ((long) -axes[1][2] * localDir[0] >> 16)
            : (int) ((long) axes[1][2] * localDir[0] >> 16))
            - (((axes[1][0] ^ localDir[2]) & 0x8000000) != 0
                ? -(int) ((long) -axes[1][0] * localDir[2] >> 16)
                : (int) ((long) axes[1][0] * localDir[2] >> 16));
        normal[2] = (((axes[1][0] ^ localDir[1]) & 0x8000000) != 0
            ? -(int) ((long) -axes[1][0] * localDir[1] >> 16)
            : (int) ((long) axes[1][0] * localDir[1] >> 16))
            - (((axes[1][1] ^ localDir[0]) & 0x8000000) != 0
                ? -(int) ((long) -axes[1][1] * localDir[0] >> 16)
                : (int) ((long) axes[1][1] * localDir[0] >> 16));
        tangent[0] = (((localDir[1] ^ normal[2]) & 0x8000000) != 0
            ? -(int) ((long) -localDir[1] * normal[2] >> 16)
            : (int) ((long) localDir[1] * normal[2] >> 16))
            - (((localDir[2] ^ normal[1]) & 0x8000000) != 0
                ? -(int) ((long) -localDir[2] * normal[1] >> 16)
                : (int) ((long) localDir[2] * normal[1] >> 16));
        tangent[1] = (((localDir[2] ^ normal[0]) & 0x8000000) != 0
            ? -(int) ((long) -localDir[2] * normal[0] >> 16)
            : (int) ((long) localDir[2] * normal[0] >> 16))
            - (((localDir[0] ^ normal[2]) & 0x8000000) != 0
                ? -(int) ((long) -localDir[0] * normal[2] >> 16)
                : (int) ((long) localDir[0] * normal[2] >> 16));
        tangent[2] = (((localDir[0] ^ normal[1]) & 0x8000000) != 0
            ? -(int) ((long) -localDir[0] * normal[1] >> 16)
            : (int) ((long) localDir[0] * normal[1] >> 16))
            - (((localDir[1] ^ normal[0]) & 0x8000000) != 0
                ? -(int) ((long) -localDir[1] * normal[0] >> 16)
                : (int) ((long) localDir[1] * normal[0] >> 16));
        out[0] = (((angles[0] ^ normal[0]) & 0x8000000) != 0
            ? -(int) ((long) -angles[0] * normal[0] >> 16)
            : (int) ((long) angles[0] * normal[0] >> 16))
            + (((angles[1] ^ tangent[0]) & 0x8000000) != 0
                ? -(int) ((long) -angles[1] * tangent[0] >> 16)
                : (int) ((long) angles[1] * tangent[0] >> 16))
            + (((angles[2] ^ localDir[0]) & 0x8000000) != 0
                ? -(int) ((long) -angles[2] * localDir[0] >> 16)
                : (int) ((long) angles[2] * localDir[0] >> 16));
        out[1] = (((angles[0] ^ normal[1]) & 0x8000000) != 0
            ? -(int) ((long) -angles[0] * normal[1] >> 16)
            : (int) ((long) angles[0] * normal[1] >> 16))
            + (((angles[1] ^ tangent[1]) & 0x8000000) != 0
                ? -(int) ((long) -angles[1] * tangent[1] >> 16)
                : (int) ((long) angles[1] * tangent[1] >> 16))
            + (((angles[2] ^ localDir[1]) & 0x8000000) != 0
                ? -(int) ((long) -angles[2] * localDir[1] >> 16)
                : (int) ((long) angles[2] * localDir[1] >> 16));
        out[2] = (((angles[0] ^ normal[2]) & 0x8000000) != 0
            ? -(int) ((long) -angles[0] * normal[2] >> 16)
            : (int) ((long) angles[0] * normal[2] >> 16))
            + (((angles[1] ^ tangent[2]) & 0x8000000) != 0
                ? -(int) ((long) -angles[1] * tangent[2] >> 16)
                : (int) ((long) angles[1] * tangent[2] >> 16))
            + (((angles[2] ^ localDir[2]) & 0x8000000) != 0
                ? -(int) ((long) -angles[2] * localDir[2] >> 16)
                : (int) ((long) angles[2] * localDir[2] >> 16));
    }

  /*
   * Pool game screen: draws the table, the balls and their shadows, and the status texts.
   */

	/**
	 * Classifies the direction of the given vector's x and y components into a sprite index 0-7.
	 * Vectors within 45 degrees of a diagonal give 0-3, the others 4-7.
	 */
	public int directionIndex( int[] direction )
	{
		// For example (0, 65536) gives axisDot 65536 and diagonalDot -46341, not past the limit,
		// so 4 + 4 is clamped to 7; (65536, 0) gives 4.
		VectorMath.normalize( rotScratch, direction );

		int axisDot = (((rotScratch[0] ^ axisVector[0]) & 0x8000000) != 0 ? -(int) ((long) -rotScratch[0] * axisVector[0] >> 16)
				: (int) ((long) rotScratch[0] * axisVector[0] >> 16)) + (((rotScratch[1] ^ axisVector[1]) & 0x8000000) != 0
				? -(int) ((long) -rotScratch[1] * axisVector[1] >> 16) : (int) ((long) rotScratch[1] * axisVector[1] >> 16));
		int axisDotAbs = axisDot < 0 ? -axisDot : axisDot;
		int diagonalDot = (((rotScratch[0] ^ diagonalVector[0]) & 0x8000000) != 0 ? -(int) ((long) -rotScratch[0] * diagonalVector[0] >> 16)
				: (int) ((long) rotScratch[0] * diagonalVector[0] >> 16)) + (((rotScratch[1] ^ diagonalVector[1]) & 0x8000000) != 0
				? -(int) ((long) -rotScratch[1] * diagonalVector[1] >> 16) : (int) ((long) rotScratch[1] * diagonalVector[1] >> 16));

		if ( ( diagonalDot < 0 ? -diagonalDot : diagonalDot ) > 46341 ) {
			int scaled = (65536 - axisDotAbs) * 4;
			int index = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
			return index < 0 ? 0 : index > 3 ? 3 : index;
		}
		int scaled = axisDotAbs * 4;
		int index = 4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16);
		return index < 4 ? 4 : index > 7 ? 7 : index;
	}

	/**
	 * Classifies the direction formed by the vector's z and x components into a sprite index 0-6.
	 * Vectors within 45 degrees of a diagonal give 4-6, the others 0-3.
	 */
	public int reverseDirectionIndex( int[] direction )
	{
		// For example z 65536 and x 0 give axisDot 0 and diagonalDot 46341, not past the limit, so
		// (65536 × 4) >> 16 = 4 is clamped to 3.
		rotScratch[0] = direction[2];
		rotScratch[1] = direction[0];
		VectorMath.normalize( rotScratch, rotScratch );

		int axisDot = (((rotScratch[0] ^ axisVector[0]) & 0x8000000) != 0 ? -(int) ((long) -rotScratch[0] * axisVector[0] >> 16)
				: (int) ((long) rotScratch[0] * axisVector[0] >> 16)) + (((rotScratch[1] ^ axisVector[1]) & 0x8000000) != 0
				? -(int) ((long) -rotScratch[1] * axisVector[1] >> 16) : (int) ((long) rotScratch[1] * axisVector[1] >> 16));
		int axisDotAbs = axisDot < 0 ? -axisDot : axisDot;
		int diagonalDot = (((rotScratch[0] ^ diagonalVector[0]) & 0x8000000) != 0 ? -(int) ((long) -rotScratch[0] * diagonalVector[0] >> 16)
				: (int) ((long) rotScratch[0] * diagonalVector[0] >> 16)) + (((rotScratch[1] ^ diagonalVector[1]) & 0x8000000) != 0
				? -(int) ((long) -rotScratch[1] * diagonalVector[1] >> 16) : (int) ((long) rotScratch[1] * diagonalVector[1] >> 16));

		if ( ( diagonalDot < 0 ? -diagonalDot : diagonalDot ) > 46341 ) {
			int scaled = axisDotAbs * 3;
			int index = 4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16);
			return index < 4 ? 4 : index > 6 ? 6 : index;
		}
		int scaled = (65536 - axisDotAbs) * 4;
		int index = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
		return index < 0 ? 0 : index > 3 ? 3 : index;
	}

	/**
	 * Maps a column and row (0-7 each) to a sprite frame index 0-15, folding rows 4-7 onto 0-3
	 * and mirroring columns 4-7 onto 3-0. Returns the row unchanged when tinyStripes is set.
	 */
	public int spriteIndex(int col, int row)
	{
		// For example column 5 and row 6 become column 2 and row 2, frame 10.
		if ( tinyStripes ) {
			return row;
		}
		if ( row >= 4 ) {
			row -= 4;
		}
		if ( col >= 4 ) {
			// Mirrored columns reuse the frames of columns 0-3; stripeTransform() supplies the matching
			// transform for drawing.
			col = 8 - col - 1;  // mirror: 4->3, 5->2, 6->1, 7->0
		}
		return row * 4 + col;
	}

	/**
	 * Returns the sprite transform for the half of the grid that the column and row fall in:
	 * 6 for both in 4-7, 5 for the row only, 3 for the column only, else 0.
	 */
	public int stripeTransform(int col, int row)
	{
		// The transform is passed to drawFrameFlipped with the frame spriteIndex folded.
		if ( tinyStripes ) {
			return 0;
		}
		if ( row >= 4 && col >= 4 ) {
			return 6;
		}
		if ( row >= 4 ) {
			return 5;
		}
		if ( col >= 4 ) {
			return 3;
		}
		return 0;
	}

	/**
	 * Projects the balls to the screen, sorts them by depth and draws their shadows, the balls
	 * and their overlay sprites.
	 */
	public void paintBalls(Graphics g)
	{
		// When dirty, the visible set and draw order start again; otherwise only balls flagged in
		// changedMask are re-projected.
		if ( dirty ) {
			visibleMask = 0;
		}

		int visibleCount = 0;
		for ( int i1 = 0; i1 < Playfield.ballCount; i1++ )
		{
			if ( dirty ) {
				sortedIndex[ i1 ] = i1;
			}

			// Balls whose ballsOnTable bit is clear are pushed to the maximum depth and hidden.
			if ( ( Playfield.ballsOnTable & 1 << i1 ) != 0 ) {
				// Re-project only when everything is dirty or this ball has changed
				if ( dirty || ( Playfield.changedMask & 1 << i1 ) != 0 ) {
					// The depth is set to the far value first, and the ball counts as visible once
					// projected.
					screenPoints[ i1 ][ 2 ] = 16777216;
					visibleMask &= ~( 1 << i1 );
					MatrixMath.project( screenPoints[ i1 ], Playfield.positions[ i1 ] );
					visibleMask |= 1 << i1;
					visibleCount++;

					if ( cameraIndex == 0 ) {
						// The overhead view gives every ball the same fixed depth, so they share
						// one sprite size.
						screenPoints[ i1 ][ 2 ] = 50462;
					}
					else if ( Playfield.positions[ i1 ][ 2 ] < 0 )
					{
						// Below the table surface: hide balls farther than 36.0 from the camera point on either axis
						int dx = Playfield.positions[ i1 ][ 0 ] - cameraBases[ cameraIndex ][ 3 ][ 0 ];
						dx = dx < 0 ? -dx : dx;
						int dy = Playfield.positions[ i1 ][ 1 ] - cameraBases[ cameraIndex ][ 3 ][ 1 ];
						dy = dy < 0 ? -dy : dy;
						if ( ( dx > dy ? dx : dy ) > 2359296 ) {
							visibleMask &= ~( 1 << i1 );
							visibleCount--;
						}
					}
				}
			}
			else {
				screenPoints[ i1 ][ 2 ] = 16777216;
				visibleMask &= ~( 1 << i1 );
			}
		}

		// Overhead needs no sorting; two projected corners give the shadow clip with a 2 pixel
		// margin.
		if ( cameraIndex == 0 ) {
			// Project two table corners to build the overhead clip rectangle
			cameraTarget[0] = TrackGeometry.cornerCenters[0][0];
			cameraTarget[1] = TrackGeometry.cornerCenters[0][1];
			cameraTarget[2] = 81920;
			MatrixMath.project( projectedPoints[0], cameraTarget );
			cameraTarget[0] = TrackGeometry.cornerCenters[1][0];
			cameraTarget[1] = TrackGeometry.cornerCenters[1][1];
			cameraTarget[2] = 81920;
			MatrixMath.project( projectedPoints[1], cameraTarget );
			clipRect2[0] = ( projectedPoints[0][0] < 0 ? -( -projectedPoints[0][0] >> 16 ) : projectedPoints[0][0] >> 16 ) - 2;
			clipRect2[1] = ( projectedPoints[1][1] < 0 ? -( -projectedPoints[1][1] >> 16 ) : projectedPoints[1][1] >> 16 ) - 2;
			clipRect2[2] = ( projectedPoints[1][0] - projectedPoints[0][0] < 0 ? -( -( projectedPoints[1][0] - projectedPoints[0][0] ) >> 16 ) : projectedPoints[1][0] - projectedPoints[0][0] >> 16 ) + 4;
			clipRect2[3] = ( projectedPoints[0][1] - projectedPoints[1][1] < 0 ? -( -( projectedPoints[0][1] - projectedPoints[1][1] ) >> 16 ) : projectedPoints[0][1] - projectedPoints[1][1] >> 16 ) + 4;
		}
		else if ( dirty || visibleCount > 0 )
		{
			// Sort the ball slots by depth so that distant balls are drawn first
			sortByDepth( sortedIndex, screenPoints );
			dirty = false;
		}

		if ( ballShadowSprite != null ) {
			for ( int i2 = 0; i2 < Playfield.ballCount; i2++ ) {
				// Overhead draws in index order, perspective in sorted order.
				int i = cameraIndex == 0 ? i2 : sortedIndex[ i2 ];
				if ( ( visibleMask & 1 << i ) != 0 ) {
					int x = screenPoints[ i ][ 0 ] < 0 ? -( -screenPoints[ i ][ 0 ] >> 16 ) : screenPoints[ i ][ 0 ] >> 16;
					int y = screenPoints[ i ][ 1 ] < 0 ? -( -screenPoints[ i ][ 1 ] >> 16 ) : screenPoints[ i ][ 1 ] >> 16;
					if ( cameraIndex != 0 ) {
						// Shadows only under balls at table height, 81920.
						if ( Playfield.positions[ i ][ 2 ] == 81920 ) {
							// Frame chosen from the projected depth
							int scaled = screenPoints[ i ][ 2 ] * ballShadowSprite.frameCount;
							int depthFrame = scaled < 0 ? -( -scaled >> 16 ) : scaled >> 16;
							depthFrame = depthFrame < 0 ? 0 : depthFrame > ballShadowSprite.frameCount - 1 ? ballShadowSprite.frameCount - 1 : depthFrame;
							int shadowFrame = ballShadowSprite.frameCount - 1 - depthFrame;
							int shadowX = x - ( ballShadowSprite.getFrameWidth( shadowFrame ) >> 1 );
							int shadowY = y + ( ballSprites[0].getFrameHeight( shadowFrame ) - ballShadowSprite.getFrameHeight( shadowFrame ) >> 1 );
							ballShadowSprite.drawFrame( g, shadowFrame, shadowX, shadowY );
						}
					}
					else {
						// Overhead view: offset by the ball's table position, clipped to the table rectangle
						int tableX = Playfield.positions[ i ][ 0 ] < 0 ? -( -Playfield.positions[ i ][ 0 ] >> 16 ) : Playfield.positions[ i ][ 0 ] >> 16;
						// In the overhead view the topShadowSprite is drawn per ball, shifted by table
						// x/12 and -y/18 and clipped to clipRect2.
						int cueX = x + ( tableX / 12 - ( topShadowSprite.getFrameWidth( 0 ) >> 1 ) );
						int tableY = Playfield.positions[ i ][ 1 ] < 0 ? -( -Playfield.positions[ i ][ 1 ] >> 16 ) : Playfield.positions[ i ][ 1 ] >> 16;
						int cueY = y + ( -tableY / 18 - ( topShadowSprite.getFrameHeight( 0 ) >> 1 ) );
						topShadowSprite.drawFrameClipped( g, 0, cueX, cueY, clipRect2 );
					}
				}
			}
		}
		for ( int i2 = 0; i2 < Playfield.ballCount; i2++ ) {
			int i = cameraIndex == 0 ? i2 : sortedIndex[ i2 ];
			if ( ( visibleMask & 1 << i ) != 0 ) {
				// The sheet follows the ball's group under the current rules.
				int sheet = Playfield.ballGroup( i, optionIndex );
				int x = screenPoints[ i ][ 0 ] < 0 ? -( -screenPoints[ i ][ 0 ] >> 16 ) : screenPoints[ i ][ 0 ] >> 16;
				int y = screenPoints[ i ][ 1 ] < 0 ? -( -screenPoints[ i ][ 1 ] >> 16 ) : screenPoints[ i ][ 1 ] >> 16;

				// Frame chosen from the projected depth
				int scaled = screenPoints[ i ][ 2 ] * ballSprites[ sheet ].frameCount;
				int depthFrame = scaled < 0 ? -( -scaled >> 16 ) : scaled >> 16;
				depthFrame = depthFrame < 0 ? 0 : depthFrame > ballSprites[ sheet ].frameCount - 1 ? ballSprites[ sheet ].frameCount - 1 : depthFrame;
				int sizeFrame = ballSprites[ sheet ].frameCount - 1 - depthFrame;
				try
				{
					short width = ballSprites[ sheet ].getFrameWidth( sizeFrame );
					short height = ballSprites[ sheet ].getFrameHeight( sizeFrame );
					ballSprites[ sheet ].drawFrame( g, sizeFrame, x - ( width >> 1 ), y - ( height >> 1 ) );

					// Striped balls get the overlay sheet for this size frame.
					if ( Playfield.isPast8( i ) )
					{
						if ( ( Playfield.changedMask & 1 << i ) != 0 ) {
							// Angles are recomputed only for balls flagged in changedMask; others
							// reuse the stored stripeFrames and stripeTransforms.
							computeStripe( i );
						}
						int stripeFrame = stripeFrames[ i ];
						// stripeFrames is clamped to the frames available in the overlay sheet matching
						// this frame size.
						stripeFrame = stripeFrame < 0 ? 0 : stripeFrame > stripeSheets[ sizeFrame ].frameCount - 1 ? stripeSheets[ sizeFrame ].frameCount - 1 : stripeFrame;
						stripeSheets[ sizeFrame ].drawFrameFlipped( g, stripeFrame, x - ( stripeSheets[ sizeFrame ].getFrameWidth( stripeFrame ) >> 1 ), y - ( stripeSheets[ sizeFrame ].getFrameHeight( stripeFrame ) >> 1 ), stripeTransforms[ i ] );
					}
				}
				catch ( Exception e )
				{
				}
			}
		}
	}

	/**
	 * Paints the scene and, when highlightOn is set, the back button.
	 */
	public void paintWithBackButton(Graphics g)
	{
		paintScene(g);

		if ( highlightOn ) {
			backButton.drawFrame(g, 0, toScreenX(4), toScreenX(4));
		}
	}

	/**
	 * Renders the complete table scene: camera, background images, table, aim circle, balls,
	 * and the layers drawn by paint() and paintGuide().
	 */
	public void paintScene(Graphics g )
	{
		// Switches to cameraIndex; matrices and images are rebuilt only when it changed.
		setCamera( cameraIndex );

		// The overhead scroll target is skipped in low detail.
		if ( !lowDetail ) {
			updateTarget();
		}

		if ( SpriteSheet.clipDirty ) {
			g.setClip( 0, 0, screenWidth * 2, screenHeight * 2 );
			SpriteSheet.clipDirty = false;
		}
		if ( cameraIndex != 0 ) {
			// The mirror transform is passed to drawRegion for camera positions
			// flagged in flipScreen.
			int mirror = flipScreen[cameraIndex] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;

			if ( feltImage != null ) {
				// The felt fills from the top; without one, the area above the backdrop is painted
				// black.
				g.drawRegion( feltImage, 0, 0, feltImage.getWidth(), feltImage.getHeight(), mirror, 0, 0, Graphics.TOP | Graphics.LEFT );
			} else {
				ColorSetter.setColor( g, 0 );
				g.fillRect( 0, 0, screenWidth, screenHeight - imageHeight );
			}
			if ( backdropImage != null ) {
				try
				{
					g.drawRegion( backdropImage, 0, 0, screenWidth, imageHeight, mirror, 0, imageOffset, Graphics.TOP | Graphics.LEFT );
				}
				catch ( Exception e )
				{
				}
			}
		}
		else {
			// The overhead backdrop scrolls with cameraY, e.g. scrollRange 40, cameraY 0 and
			// viewTop 40 draw it at y 0.
			int backdropY = -scrollRange + cameraY + viewTop;

			if ( backdropImage != null ) {
				g.drawImage( backdropImage, 0, backdropY, Graphics.TOP | Graphics.LEFT );
			}

			// Fill the area below the backdrop
			if ( backdropY + imageHeight < screenHeight )
			{
				ColorSetter.setColor( g, 0 );
				g.fillRect( 0, backdropY + imageHeight, screenWidth, screenHeight );
			}
		}

		drawTable( g );

		// Circle around the snapshot position: green while the cue ball is within aimTolerance of it, else red
		if ( Playfield.mode == 4 ) {
			// The tolerance ring shows on the outcome and result screens when aimTolerance is
			// above 0.
			if ( Playfield.aimTolerance > 0 && ( gameState.state == 5 || gameState.state == 12 ) ) {
				int dist1 = Playfield.snapshotPos[0] - Playfield.positions[0][0];
				int dist2 = Playfield.snapshotPos[0] - Playfield.positions[0][0];
				dist1 = (int) ((long) dist1 * dist2 >> 16);
				dist2 = Playfield.snapshotPos[1] - Playfield.positions[0][1];
				dist1 += (int) ((long) dist2 * (Playfield.snapshotPos[1] - Playfield.positions[0][1]) >> 16);

				dist1 = FixedMath.sqrt( dist1 );
				drawCircle( g, Playfield.snapshotPos[0], Playfield.snapshotPos[1], 81920, Playfield.aimTolerance, dist1 < Playfield.aimTolerance ? 0xff00 : 0xff0000 );
			}
		}
		// Balls, then the HUD, then the cue and guides on top.
		paintBalls( g );

		paint( g );

		paintGuide( g );
	}

	/**
	 * Draws text horizontally centered on the screen at the given Y position using the specified font.
	 */
	public static void drawCentered(Graphics g,Font2 font,String string,int y)
	{
		// (screenWidth - width) / 2 centres the text, e.g. 60 pixels on a 240 screen start at 90.
		short length = font.stringWidth(string);
		font.drawString(g, string, screenWidth - length >> 1, y, clipRect);
	}

	/**
	 * Selects the title and bottom status texts and their icons for the given code, and flags
	 * the texts that changed.
	 */
	public static void setStatusMessages(int code)
	{
		// Code -1 gives only a bottom text, for the menu; codes not listed leave both texts null.
		String title = null;
		String bottom = null;
		switch ( code ) {
			case -1:
				bottom = new StringBuffer().append("").append(Localizer.getString(226)).append("").toString();
				bottomIcon = 1;
				break;
			case 1:
			case 2:
			case 3:
				title = new StringBuffer().append("").append(Localizer.getString(227)).append("").toString();
				titleIcon = 5;
				// A state of at most 1 with no ball in hand selects string 229; otherwise 228.
				if ( gameState.state <= 1 && !Playfield.ballInHand ) {
					bottom = new StringBuffer().append("").append(Localizer.getString(229)).append("").toString();
					bottomIcon = 4;
				}
				else {
					bottom = new StringBuffer().append("").append(Localizer.getString(228)).append("").toString();
					bottomIcon = 2;
				}
				break;
			case 4:
				bottom = new StringBuffer().append("").append(Localizer.getString(229)).append("").toString();
				bottomIcon = 4;
				break;
			case 5:
				title = new StringBuffer().append("").append(Localizer.getString(230)).append("").toString();
				titleIcon = 0;
				if ( Settings.mode != 4 ) {
					bottom = new StringBuffer().append("").append(Localizer.getString(231)).append("").toString();
					bottomIcon = 3;
				}
				break;
			case 6:
				// In modes 3 and 4 the title is skipped while challengeState is 0.
				if ( !( ( Playfield.mode == 3 || Playfield.mode == 4 ) && Playfield.challengeState == 0 ) ) {
					title = new StringBuffer().append("").append(Localizer.getString(232)).append("").toString();
					titleIcon = 6;
				}
				bottom = new StringBuffer().append("").append(Localizer.getString(229)).append("").toString();
				bottomIcon = 4;
				break;
			case 8:
				title = new StringBuffer().append("").append(Localizer.getString(233)).append("").toString();
				titleIcon = 0;
				bottom = new StringBuffer().append("").append(Localizer.getString(229)).append("").toString();
				bottomIcon = 4;
				break;
			case 9:
			case 10:
				title = new StringBuffer().append("").append(Localizer.getString(227)).append("").toString();
				titleIcon = 5;
				bottom = new StringBuffer().append("").append(Localizer.getString(229)).append("").toString();
				bottomIcon = 4;
				break;
			case 12:
				title = new StringBuffer().append("").append(Localizer.getString(230)).append("").toString();
				titleIcon = 0;
				bottom = new StringBuffer().append("").append(Localizer.getString(231)).append("").toString();
				bottomIcon = 3;
				break;
			case 13:
			case 14:
				title = new StringBuffer().append("").append(Localizer.getString(134)).append("").toString();
				titleIcon = 0;
				bottom = new StringBuffer().append("").append(Localizer.getString(133)).append("").toString();
				bottomIcon = 2;
				break;
			case 15:
				title = new StringBuffer().append("").append(Localizer.getString(232)).append("").toString();
				titleIcon = 6;
				break;
			default:
				break;
		}

		// A changed text restarts its fade; an unchanged or null text keeps the current flag.
		if ( title != null && !title.equals(titleText) ) {
			titleFade = true;
		}

		if ( bottom != null && !bottom.equals(bottomText) ) {
			bottomTextFade = true;
		}

		titleText = title;

		bottomText = bottom;
	}

	/**
	 * Draws the top bar and both banners; with a menu open only the bottom banner, with fadeLevel
	 * 0.
	 */
	public void paintTexts(Graphics g) {
		int bannerY = BaseCanvas.screenHeight - Scene.frameImages.getFrameHeight(0);
		Settings.barImage.drawFrame(g, 0, 0, Settings.barOffset);
		if (menuOpen) {
			fadeLevel = 0;
			Settings.instance.drawLabelBar(g, 1, bottomText, bannerY, 0,
					bottomIcon);
		} else {
			// fadeLevel first follows the slide, 65536 - transitionProgress.
			fadeLevel = 65536 - transitionProgress;
			// Past 196608 the banners fade over the next 65536 of elapsed, so fadeLevel ramps from
			// 0 to 65536 as elapsed goes from 196608 to 262144.
			if (gameState.elapsed > 196608) {
				fadeLevel = gameState.elapsed - 196608 < 0 ? 0
						: gameState.elapsed - 196608 > 65536 ? 65536
								: gameState.elapsed - 196608;
				if (fadeLevel == 65536) {
					titleFade = false;
					bottomTextFade = false;
				}
			}
			if (titleText != null) {
				Settings.instance.drawLabelBar(g, 0, titleText, bannerY,
						titleFade ? fadeLevel : 65536, titleIcon);
			}
			if (bottomText != null) {
				Settings.instance.drawLabelBar(g, 1, bottomText, bannerY,
						bottomTextFade ? fadeLevel : 65536, bottomIcon);
			}
		}
	}

	/**
	 * State 6 with an unfinished frame is a replay and adds the back button; an open menu is drawn
	 * over the scene.
	 */
	public void render(Graphics g) {
		if (gameState.state == 6 && !Playfield.finished) {
			paintWithBackButton(g);
		} else {
			paintScene(g);
		}
		if (menuOpen) {
			Settings.instance.paintMenu(g, menu);
			menu.render(g);
		}
	}

	// Rounds value * scale to the nearest multiple of 65536 (16.16 fixed point), then divides by scale.
	public int scaleRounded(int value, int scale) {
		int product = value * scale;
		// For example value 32768 and scale 28: 917504 + 32768 rounds down to 917504, and dividing
		// by 28 gives 32768; spin 30000 and scale 3: 90000 + 32768 becomes 65536, giving 21845,
		// one third.
		product += (product < 32768) ? -32768 : 32768;
		product = product < 0 ? -(-product & -65536) : product & -65536;
		return product / scale;
	}

	/**
	 * Key handling: an open menu takes every key and right soft closes it; otherwise keys act per
	 * state, then the camera keys in state 8, then single-step aim speed, spin and power changes.
	 */
	public void keyPressed(int keyCode) {
		try {
			if (Application.paused) {
				return;
			}
			super.keyPressed(keyCode);

			if (menuOpen && !dialogClosing) {
				if (keyCode == KEYCODE_RIGHT_SOFT) {
					menuOpen = false;
					setStatusMessages(gameState.state);
				} else {
					menu.handleKey(BaseCanvas.keyState, -1);
					BaseCanvas.keyState = 0;
				}
				return;
			}

			switch (gameState.state) {

			case 1:
				// Pressing keys 2 and 4 more than three times each shows the result message and sets the option flag.
				if ((BaseCanvas.keyState & BaseCanvas.KEY_LEFT) != 0) {
					keyHoldCountA++;
				}
				if ((BaseCanvas.keyState & BaseCanvas.KEY_RIGHT) != 0) {
					keyHoldCountB++;
				}
				// Any key in mask 9 clears both counts.
				if ((BaseCanvas.keyState & 9) != 0) {
					keyHoldCountA = 0;
					keyHoldCountB = 0;
				}
				if (keyHoldCountA > 3 && keyHoldCountB > 3) {
					showResultMessage();
					Settings.optionFlag = true;
					// elapsed is zeroed so the banner fade in paintTexts starts again from the
					// beginning.
					gameState.elapsed = 0;
					keyHoldCountB = 0;
					keyHoldCountA = 0;
				}

			// State 1 has no break, so its soft keys are handled here with states 2 and 3.
			case 2:
			case 3:
				// Left soft opens the free camera, state 8.
				if (keyCode == KEYCODE_LEFT_SOFT) {
					setPhase(8);
					return;
				}
				// Right soft steps back: from aiming to placing when the ball is in hand,
				// otherwise the pause menu; from spin to aiming and from power to spin.
				if (keyCode == KEYCODE_RIGHT_SOFT) {
					if (gameState.state == 1) {
						if (Playfield.ballInHand) {
							setPhase(10);
							return;
						}
						onShow();
						return;
					}
					if (gameState.state > 1 && gameState.state < 4) {
						setPhase(gameState.state
								- 1);
					}
					return;
				}
				break;

			case 4:
				if (keyCode == KEYCODE_RIGHT_SOFT) {
					onShow();
					return;
				}
				break;

			case 5:
				// Left soft acts as fire on the outcome screen; right soft opens the replay menu
				// except in Settings.mode 4.
				if (keyCode == KEYCODE_LEFT_SOFT) {
					keyState |= KEY_FIRE;
				}
				if (Settings.mode != 4
						&& keyCode == KEYCODE_RIGHT_SOFT) {
					onHide();
				}
				break;

			case 6:
				// During a replay left soft returns to the saved table.
				if (keyCode == KEYCODE_LEFT_SOFT) {
					restoreLastState();
				}
				if (keyCode == KEYCODE_RIGHT_SOFT) {
					onShow();
				}
				break;

			// In the free camera, fire or left soft returns to the previous state, or opens the
			// replay menu while aimLocked.
			case 8:
				if (aimLocked) {
					if (keyCode == KEYCODE_LEFT_SOFT
							|| (keyState & KEY_FIRE) != 0) {
						onHide();
					}
				} else if (keyCode == KEYCODE_LEFT_SOFT
						|| (keyState & KEY_FIRE) != 0) {
					setPhase(gameState.prevState);
					return;
				}

				if (keyCode == KEYCODE_RIGHT_SOFT) {
					onShow();
					return;
				}
				break;

			case 9:
				// Ball selection moves to the nearest ball in the arrow's screen direction.
				if ((BaseCanvas.keyState & BaseCanvas.KEY_LEFT) != 0) {
					activeBall = findNearestBall(activeBall, viewRight, false);
				} else if ((BaseCanvas.keyState & BaseCanvas.KEY_RIGHT) != 0) {
					activeBall = findNearestBall(activeBall, viewRight, true);
				} else if ((BaseCanvas.keyState & BaseCanvas.KEY_UP) != 0) {
					activeBall = findNearestBall(activeBall, viewForward, false);
				} else if ((BaseCanvas.keyState & BaseCanvas.KEY_DOWN) != 0) {
					activeBall = findNearestBall(activeBall, viewForward, true);
				}
				break;

			case 10:
				if (keyCode == KEYCODE_LEFT_SOFT) {
					setPhase(8);
					return;
				}
				if (keyCode == KEYCODE_RIGHT_SOFT) {
					onShow();
					return;
				}
				break;

			case 12:
				if (keyCode == KEYCODE_LEFT_SOFT) {
					keyState |= KEY_FIRE;
					return;
				}
				if (keyCode == KEYCODE_RIGHT_SOFT) {
					onHide();
				}
				break;
			case 13:
				// Calling the ball: arrows pick the nearest ball that way, fire moves on to the
				// pocket and right soft returns to power.
				if ((BaseCanvas.keyState & BaseCanvas.KEY_LEFT) != 0) {
					Playfield.targetBall = findNearestBall(
							Playfield.targetBall, viewRight, false);
				} else if ((BaseCanvas.keyState & BaseCanvas.KEY_RIGHT) != 0) {
					Playfield.targetBall = findNearestBall(
							Playfield.targetBall, viewRight, true);
				} else if ((BaseCanvas.keyState & BaseCanvas.KEY_UP) != 0) {
					Playfield.targetBall = findNearestBall(
							Playfield.targetBall, viewForward, false);
				} else if ((BaseCanvas.keyState & BaseCanvas.KEY_DOWN) != 0) {
					Playfield.targetBall = findNearestBall(
							Playfield.targetBall, viewForward, true);
				} else if ((BaseCanvas.keyState & BaseCanvas.KEY_FIRE) != 0) {
					setPhase(14);
					break;
				} else if (keyCode == KEYCODE_RIGHT_SOFT) {
					setPhase(3);
				}
				break;
			// calledPocket is a cell in a 2 by 3 grid numbered 0..5: even cells are the left column and
			// odd cells the right one, and plus or minus 2 moves one row.
			case 14:
				// Left and right move within a row and up and down by a row, e.g. 3 with up
				// becomes 1 and with left becomes 2.
				if ((BaseCanvas.keyState & BaseCanvas.KEY_LEFT) != 0
						&& Playfield.calledPocket % 2 != 0) {
					Playfield.calledPocket = Playfield.calledPocket - 1 < 0 ? 0
							: Playfield.calledPocket - 1 > 4 ? 4
									: Playfield.calledPocket - 1;
				}
				if ((BaseCanvas.keyState & BaseCanvas.KEY_RIGHT) != 0
						&& Playfield.calledPocket % 2 == 0) {
					Playfield.calledPocket = Playfield.calledPocket + 1 < 1 ? 1
							: Playfield.calledPocket + 1 > 5 ? 5 : Playfield.calledPocket + 1;
				}
				if ((BaseCanvas.keyState & BaseCanvas.KEY_UP) != 0 && Playfield.calledPocket > 1) {
					Playfield.calledPocket = Playfield.calledPocket - 2 < 0 ? 0
							: Playfield.calledPocket - 2 > 3 ? 3
									: Playfield.calledPocket - 2;
				}
				if ((BaseCanvas.keyState & BaseCanvas.KEY_DOWN) != 0
						&& Playfield.calledPocket < 4) {
					Playfield.calledPocket = Playfield.calledPocket + 2 < 2 ? 2
							: Playfield.calledPocket + 2 > 5 ? 5 : Playfield.calledPocket + 2;
				}
				// Fire confirms the called shot, saving the table before it is played.
				if ((BaseCanvas.keyState & BaseCanvas.KEY_FIRE) != 0) {
					Playfield.ballInHand = false;
					savedState = gameState.saveState();
					setPhase(4);
					break;
				} else if (keyCode == KEYCODE_RIGHT_SOFT) {
					setPhase(13);
				}
				break;
			case 15:
				// Fire or left soft closes the message and goes to messageIndex.
				if ((BaseCanvas.keyState & BaseCanvas.KEY_FIRE) != 0
						|| keyCode == KEYCODE_LEFT_SOFT) {
					clearMessage();
					setPhase(messageIndex);
				}
				break;
			case 17:
				// The player count stays within 2 to 8.
				if ((BaseCanvas.keyState & BaseCanvas.KEY_UP) != 0) {
					Playfield.playerCount = Playfield.playerCount + 1 < 2 ? 2
							:  Playfield.playerCount + 1 > 8 ? 8 :  Playfield.playerCount + 1;
				}
				if ((BaseCanvas.keyState & BaseCanvas.KEY_DOWN) != 0) {
					Playfield.playerCount = Playfield.playerCount - 1 < 2 ? 2
							:  Playfield.playerCount - 1 > 8 ? 8 :  Playfield.playerCount - 1;
				}
				break;

			default:
				break;
			}

			if (gameState.state == 8 && transitionMode == 0) {
				// Camera indices cycle through 1..14.
				if ((BaseCanvas.keyState & BaseCanvas.KEY_LEFT) != 0 && cameraMode == 1) {
					cameraIndex++;
					while (cameraIndex < 1) {
						cameraIndex += 14;
					}
					while (cameraIndex > 14) {
						cameraIndex -= 14;
					}
				}
				if ((BaseCanvas.keyState & BaseCanvas.KEY_RIGHT) != 0 && cameraMode == 1) {
					cameraIndex--;
					while (cameraIndex < 1) {
						cameraIndex += 14;
					}
					while (cameraIndex > 14) {
						cameraIndex -= 14;
					}
				}
				if ((BaseCanvas.keyState & BaseCanvas.KEY_UP) != 0 && cameraMode == 1) {
					cameraMode = 0;
					// The last camera index is kept, so key 8 can bring it back when cameraMode
					// returns to 1.
					lastCameraIndex = cameraIndex;
					cameraIndex = 0;
					if (Settings.optionFlag) {
						gameState.elapsed = 0;
						showResultMessage();
					}
				}
				// Down from overhead restores the last perspective camera; on a perspective camera
				// it jumps to the one framing the aim.
				if ((BaseCanvas.keyState & BaseCanvas.KEY_DOWN) != 0) {
					if (cameraMode == 0) {
						cameraMode++;
						cameraIndex = lastCameraIndex;
						if (Settings.optionFlag) {
							gameState.elapsed = 0;
							showResultMessage();
						}

					} else if (cameraMode == 1) {
						// Zero from findCameraNearAim leaves cameraIndex unchanged.
						int camera = findCameraNearAim(1, 14);
						if (camera != 0) {
							cameraIndex = camera;
						}
					}
				}

			}

			// Single presses step the controls: aim speed within 0 to 2, spin by 11946 (about
			// 0.18) and power by 512; update clamps spin and power afterwards.
			if (transitionMode == 0) {
				if (gameState.state == 1) {
					if ((BaseCanvas.keyState & BaseCanvas.KEY_DOWN) != 0 && aimStep > 0) {
						aimStep--;
					}
					if ((BaseCanvas.keyState & BaseCanvas.KEY_UP) != 0 && aimStep < 2) {
						aimStep++;
					}
				}
				if ((gameState.state == 2)) {
					if ((BaseCanvas.keyState & BaseCanvas.KEY_DOWN) != 0) {
						spinY -= 11946;
					}
					if ((BaseCanvas.keyState & BaseCanvas.KEY_UP) != 0) {
						spinY += 11946;
					}
					if ((BaseCanvas.keyState & BaseCanvas.KEY_LEFT) != 0) {
						spinX -= 11946;
					}
					if ((BaseCanvas.keyState & BaseCanvas.KEY_RIGHT) != 0) {
						spinX += 11946;
					}
				}
				if ((gameState.state == 3)) {

					if ((BaseCanvas.keyState & BaseCanvas.KEY_DOWN) != 0) {
						shotPower-=512;
					}
					if ((BaseCanvas.keyState & BaseCanvas.KEY_UP) != 0) {
						shotPower+=512;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On release spin or power is snapped and the preview redone; (keyState ^ lastKeyState) &
	 * lastKeyState holds the keys just released.
	 */
	public void keyReleased(int keyCode) {
		try {
			super.keyReleased(keyCode);
			if (transitionMode == 0) {
				if (gameState.state == 2) {
					if ((((BaseCanvas.keyState ^ BaseCanvas.lastKeyState) & BaseCanvas.lastKeyState & BaseCanvas.KEY_DOWN) != 0)) {
						spinY = scaleRounded(spinY, 3);
						previewReady = false;
					}
					if ((((BaseCanvas.keyState ^ BaseCanvas.lastKeyState) & BaseCanvas.lastKeyState & BaseCanvas.KEY_UP) != 0)) {
						spinY = scaleRounded(spinY, 3);
						previewReady = false;
					}
					if ((((BaseCanvas.keyState ^ BaseCanvas.lastKeyState) & BaseCanvas.lastKeyState & BaseCanvas.KEY_LEFT) != 0)) {
						spinX = scaleRounded(spinX, 3);
						previewReady = false;
					}
					if ((((BaseCanvas.keyState ^ BaseCanvas.lastKeyState) & BaseCanvas.lastKeyState & BaseCanvas.KEY_RIGHT) != 0)) {
						spinX = scaleRounded(spinX, 3);
						previewReady = false;
					}
				}
				if (gameState.state == 3) {
					if ((((BaseCanvas.keyState ^ BaseCanvas.lastKeyState) & BaseCanvas.lastKeyState & 9) != 0)) {
						shotPower = scaleRounded(shotPower, 28);
						previewReady = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the panel data for state 15 and hides both panels until a message is shown.
	 */
	public static void setupPanels(ChallengeConfig config,
			SpriteSheet background, SpriteSheet sprite, int leftIconFrame, int leftLabel,
			int rightIconFrame, int rightLabel) {
		panelConfig = config;
		panelSprite = background;
		rightPanelVisible = leftPanelVisible = false;
		leftLabelRow = leftLabel;
		rightLabelRow = rightLabel;
		rightFrame = rightIconFrame;
		PoolGame.leftFrame = leftIconFrame;
		panelBallSprite = sprite;
	}

	/**
	 * Fills the left panel with text in capitals and shows it with the given frames.
	 */
	public static void showLeftMessage(String text, int iconFrame, int titleFrame) {
		leftPanel.clear();
		leftPanel.setText(largeFont, text.toUpperCase());
		leftPanel.layout();
		leftPanelVisible = true;
		leftLabelRow = titleFrame;
		PoolGame.leftFrame = iconFrame;
	}

	public static void showRightMessage(String text, int iconFrame, int titleFrame) {
		rightPanel.clear();
		rightPanel.setText(largeFont, text.toUpperCase());
		rightPanel.layout();
		rightPanelVisible = true;
		rightLabelRow = titleFrame;
		rightFrame = iconFrame;
	}

	/**
	 * Left portrait above the centre with its panel at the right edge, right portrait below with
	 * its panel at the left; the left panel is kept on screen and the right one at or below the
	 * centre.
	 */
	public static void paintPanels(Graphics g) {
		int centerY = BaseCanvas.screenHeight >> 1;
		int leftSpriteX = BaseCanvas.toScreenX(4);
		int rightSpriteX = BaseCanvas.screenWidth - panelSprite.getFrameWidth(0) - 3
				- BaseCanvas.toScreenX(4);
		int rightPanelX = BaseCanvas.toScreenX(4);
		int leftPanelX = BaseCanvas.screenWidth - leftPanel.bounds.width
				- BaseCanvas.toScreenX(4);
		int leftY = centerY - panelSprite.getFrameHeight(0) * 3 / 2;
		int rightY = centerY + BaseCanvas.screenHeight / 6;
		int arrowSize;
		if (leftPanelVisible) {
			DrawUtil.drawSheet(g, panelSprite, leftFrame, leftSpriteX,
					leftY, null);
			leftPanel.bounds.x = (short) leftPanelX;
			leftPanel.bounds.y = (short) (leftY + panelSprite.getFrameHeight(0) * 2 / 3 - leftPanel.contentBounds.height);
			leftPanel.bounds.y = leftPanel.bounds.y > 0 ? leftPanel.bounds.y
					: (short) 0;
			drawPanel(g, leftPanel, 0x5564D7, false);
		}
		if (rightPanelVisible) {
			DrawUtil.drawSheet(g, panelSprite, rightFrame, rightSpriteX,
					rightY, null);
			rightPanel.bounds.x = (short) rightPanelX;
			rightPanel.bounds.y = (short) (rightY + panelSprite.getFrameHeight(0) * 2 / 3 - rightPanel.contentBounds.height);
			rightPanel.bounds.y = (short) (rightPanel.bounds.y > centerY ? rightPanel.bounds.y
					: centerY);
			drawPanel(g, rightPanel, 0xD7784A, true);
			arrowSize = BaseCanvas.toScreenX(8);
			// Up and down arrows around the right panel when there is more than one group to choose from.
			if (panelConfig != null && panelConfig.groupCount > 1) {
				int arrowX = rightPanel.bounds.x + rightPanel.contentBounds.x
						+ rightPanel.bounds.width / 2;
				int arrowY = rightPanel.bounds.y + rightPanel.contentBounds.y - arrowSize;
				drawTriangle(g, arrowX - arrowSize / 2, arrowY, arrowX + arrowSize / 2, arrowY, arrowX, arrowY
						- arrowSize, highlightOn ? 0xFFFF00 : 0xBFBF00);
				arrowX = rightPanel.bounds.x + rightPanel.contentBounds.x
						+ rightPanel.bounds.width / 2;
				arrowY = rightPanel.bounds.y + rightPanel.contentBounds.y
						+ rightPanel.contentBounds.height + arrowSize;
				drawTriangle(g, arrowX - arrowSize / 2, arrowY, arrowX + arrowSize / 2, arrowY, arrowX, arrowY
						+ arrowSize, highlightOn ? 0xFFFF00 : 0xBFBF00);
			}
		}
	}

	/**
	 * Draws the left panel at fixed places with portrait frame 0.
	 */
	public static void paintLeftPanel(Graphics g) {
		int centerY = BaseCanvas.screenHeight >> 1;
		int spriteX = BaseCanvas.toScreenX(4);
		int panelX = BaseCanvas.screenWidth - leftPanel.bounds.width
				- BaseCanvas.toScreenX(4);
		int panelY = centerY - panelSprite.getFrameHeight(0) * 3 / 2;
		DrawUtil.drawSheet(g, panelSprite, 0,
				spriteX, panelY, null);
		leftPanel.bounds.x = (short) panelX;
		leftPanel.bounds.y = (short) panelY;
		drawPanel(g, leftPanel, 0x5564D7, false);
	}

	/**
	 * Draws a dialog on a rounded box in fillColor with a black outline and a ball sprite at one
	 * bottom corner, then its text.
	 */
	private static void drawPanel(Graphics g, Dialog dialog, int fillColor,
			boolean below) {
		if (SpriteSheet.clipDirty) {
			g.setClip(0, 0, BaseCanvas.screenWidth * 2,
					BaseCanvas.screenHeight * 2);
			SpriteSheet.clipDirty = false;
		}
		g.setColor(fillColor);
		g.fillRoundRect(dialog.bounds.x + dialog.contentBounds.x - 2, dialog.bounds.y
				+ dialog.contentBounds.y - 2, dialog.contentBounds.width + 2,
				dialog.contentBounds.height + 6, 16, 16);
		g.setColor(0);
		g.drawRoundRect(dialog.bounds.x + dialog.contentBounds.x - 2, dialog.bounds.y
				+ dialog.contentBounds.y - 2, dialog.contentBounds.width + 2 - 0,
				dialog.contentBounds.height + 6 - 0, 16, 16);
		int rightEdge = dialog.bounds.x + dialog.contentBounds.x + dialog.contentBounds.width;
		int leftEdge = dialog.bounds.x + dialog.contentBounds.x;
		int baseY = dialog.bounds.y + dialog.contentBounds.y + dialog.contentBounds.height + 5;
		if (panelBallSprite != null) {
			if (below) {
				panelBallSprite.drawFrame(g, 0, rightEdge
						- (panelBallSprite.getFrameWidth(0) >> 1), baseY
						- panelBallSprite.getFrameHeight(0));
			} else {
				panelBallSprite.drawFrame(g, 1, leftEdge
						- (panelBallSprite.getFrameWidth(1) >> 1), baseY
						- panelBallSprite.getFrameHeight(1));
			}
		}
		dialog.render(g);
	}

    // each category has seven localized labels, numbered consecutively
    static String getOptionLabel(int category, int index) {
        // Label ids are 324 + 7 × category + index, e.g. category 2 and index 3 give 341; other
        // values give an empty string.
        switch (category) {
            case 0:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(324) + "";
                    case 1:
                        return "" + Localizer.getString(325) + "";
                    case 2:
                        return "" + Localizer.getString(326) + "";
                    case 3:
                        return "" + Localizer.getString(327) + "";
                    case 4:
                        return "" + Localizer.getString(328) + "";
                    case 5:
                        return "" + Localizer.getString(329) + "";
                    case 6:
                        return "" + Localizer.getString(330) + "";
                    default:
                        return "";
                }
            case 1:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(331) + "";
                    case 1:
                        return "" + Localizer.getString(332) + "";
                    case 2:
                        return "" + Localizer.getString(333) + "";
                    case 3:
                        return "" + Localizer.getString(334) + "";
                    case 4:
                        return "" + Localizer.getString(335) + "";
                    case 5:
                        return "" + Localizer.getString(336) + "";
                    case 6:
                        return "" + Localizer.getString(337) + "";
                    default:
                        return "";
                }
            case 2:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(338) + "";
                    case 1:
                        return "" + Localizer.getString(339) + "";
                    case 2:
                        return "" + Localizer.getString(340) + "";
                    case 3:
                        return "" + Localizer.getString(341) + "";
                    case 4:
                        return "" + Localizer.getString(342) + "";
                    case 5:
                        return "" + Localizer.getString(343) + "";
                    case 6:
                        return "" + Localizer.getString(344) + "";
                    default:
                        return "";
                }
            case 3:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(345) + "";
                    case 1:
                        return "" + Localizer.getString(346) + "";
                    case 2:
                        return "" + Localizer.getString(347) + "";
                    case 3:
                        return "" + Localizer.getString(348) + "";
                    case 4:
                        return "" + Localizer.getString(349) + "";
                    case 5:
                        return "" + Localizer.getString(350) + "";
                    case 6:
                        return "" + Localizer.getString(351) + "";
                    default:
                        return "";
                }
            case 4:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(352) + "";
                    case 1:
                        return "" + Localizer.getString(353) + "";
                    case 2:
                        return "" + Localizer.getString(354) + "";
                    case 3:
                        return "" + Localizer.getString(355) + "";
                    case 4:
                        return "" + Localizer.getString(356) + "";
                    case 5:
                        return "" + Localizer.getString(357) + "";
                    case 6:
                        return "" + Localizer.getString(358) + "";
                    default:
                        return "";
                }
            case 5:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(359) + "";
                    case 1:
                        return "" + Localizer.getString(360) + "";
                    case 2:
                        return "" + Localizer.getString(361) + "";
                    case 3:
                        return "" + Localizer.getString(362) + "";
                    case 4:
                        return "" + Localizer.getString(363) + "";
                    case 5:
                        return "" + Localizer.getString(364) + "";
                    case 6:
                        return "" + Localizer.getString(365) + "";
                    default:
                        return "";
                }
            case 6:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(366) + "";
                    case 1:
                        return "" + Localizer.getString(367) + "";
                    case 2:
                        return "" + Localizer.getString(368) + "";
                    case 3:
                        return "" + Localizer.getString(369) + "";
                    case 4:
                        return "" + Localizer.getString(370) + "";
                    case 5:
                        return "" + Localizer.getString(371) + "";
                    case 6:
                        return "" + Localizer.getString(372) + "";
                    default:
                        return "";
                }
            case 7:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(373) + "";
                    case 1:
                        return "" + Localizer.getString(374) + "";
                    case 2:
                        return "" + Localizer.getString(375) + "";
                    case 3:
                        return "" + Localizer.getString(376) + "";
                    case 4:
                        return "" + Localizer.getString(377) + "";
                    case 5:
                        return "" + Localizer.getString(378) + "";
                    case 6:
                        return "" + Localizer.getString(379) + "";
                    default:
                        return "";
                }
            case 8:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(380) + "";
                    case 1:
                        return "" + Localizer.getString(381) + "";
                    case 2:
                        return "" + Localizer.getString(382) + "";
                    case 3:
                        return "" + Localizer.getString(383) + "";
                    case 4:
                        return "" + Localizer.getString(384) + "";
                    case 5:
                        return "" + Localizer.getString(385) + "";
                    case 6:
                        return "" + Localizer.getString(386) + "";
                    default:
                        return "";
                }
            case 9:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(387) + "";
                    case 1:
                        return "" + Localizer.getString(388) + "";
                    case 2:
                        return "" + Localizer.getString(389) + "";
                    case 3:
                        return "" + Localizer.getString(390) + "";
                    case 4:
                        return "" + Localizer.getString(391) + "";
                    case 5:
                        return "" + Localizer.getString(392) + "";
                    case 6:
                        return "" + Localizer.getString(393) + "";
                    default:
                        return "";
                }
            case 10:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(394) + "";
                    case 1:
                        return "" + Localizer.getString(395) + "";
                    case 2:
                        return "" + Localizer.getString(396) + "";
                    case 3:
                        return "" + Localizer.getString(397) + "";
                    case 4:
                        return "" + Localizer.getString(398) + "";
                    case 5:
                        return "" + Localizer.getString(399) + "";
                    case 6:
                        return "" + Localizer.getString(400) + "";
                    default:
                        return "";
                }
            case 11:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(401) + "";
                    case 1:
                        return "" + Localizer.getString(402) + "";
                    case 2:
                        return "" + Localizer.getString(403) + "";
                    case 3:
                        return "" + Localizer.getString(404) + "";
                    case 4:
                        return "" + Localizer.getString(405) + "";
                    case 5:
                        return "" + Localizer.getString(406) + "";
                    case 6:
                        return "" + Localizer.getString(407) + "";
                    default:
                        return "";
                }
            case 12:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(408) + "";
                    case 1:
                        return "" + Localizer.getString(409) + "";
                    case 2:
                        return "" + Localizer.getString(410) + "";
                    case 3:
                        return "" + Localizer.getString(411) + "";
                    case 4:
                        return "" + Localizer.getString(412) + "";
                    case 5:
                        return "" + Localizer.getString(413) + "";
                    case 6:
                        return "" + Localizer.getString(414) + "";
                    default:
                        return "";
                }
            case 13:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(415) + "";
                    case 1:
                        return "" + Localizer.getString(416) + "";
                    case 2:
                        return "" + Localizer.getString(417) + "";
                    case 3:
                        return "" + Localizer.getString(418) + "";
                    case 4:
                        return "" + Localizer.getString(419) + "";
                    case 5:
                        return "" + Localizer.getString(420) + "";
                    case 6:
                        return "" + Localizer.getString(421) + "";
                    default:
                        return "";
                }
            case 14:
                switch (index) {
                    case 0:
                        return "" + Localizer.getString(422) + "";
                    case 1:
                        return "" + Localizer.getString(423) + "";
                    case 2:
                        return "" + Localizer.getString(424) + "";
                    case 3:
                        return "" + Localizer.getString(425) + "";
                    case 4:
                        return "" + Localizer.getString(426) + "";
                    case 5:
                        return "" + Localizer.getString(427) + "";
                    case 6:
                        return "" + Localizer.getString(428) + "";
                    default:
                        return "";
                }
            default:
                return "";
        }
    }

    /**
     * Empties the career message and clears finished.
     */
    public static void clearMessage() {
        message = "";
        finished = false;
    }

    public static boolean hasMessage() {
        return (message.length() > 0);
    }

    /**
     * Does nothing until careerMatch is true. It uses the current category, so category must be set
     * first.
     */
    public static void setOptionMessage(int option) {
        if (!careerMatch)
            return;

        message = getOptionLabel(category, option);

    }

    /**
     * Saves the match for readState, opening the pause menu first. A leading false marks no save:
     * no game, Settings.counter set or Settings.mode 4. Fields follow in readState's order, then
     * the current and best-break replays go to slots 11 and 10.
     */
    public void writeState(DataOutputStream out) {
        onShow();

        try {
            if (!isPlaying() || Settings.counter != 0 || Settings.mode == 4) {
                out.writeBoolean(false);
                return;
            } else {
                out.writeBoolean(true);
            }

            // A save taken during a replay stores the table from before it.
            if (gameState.state == 6) {
                if (pendingReplay != null)
                    gameState.loadState(pendingReplay);
            }
            

        // In state 4 the saved shot is applied again and shotCount is stepped back by one.
        // readState clamps a negative shotCount to 0, so a save taken at 0 shots reloads as 0.
        if (gameState.state == 4) {
            gameState.loadState(savedState);
            gameState.shotCount -= 1;
        }
            
        out.writeInt(gameType);
        out.writeBoolean(careerMatch);
        out.writeBoolean(campaignMatch);
        out.writeInt(gameState.mode);
        out.writeInt(optionIndex);
        out.writeInt(matchFrames);
        out.writeInt(scores[0]);
        out.writeInt(scores[1]);
        out.writeInt(gameState.computerPlayers);
        out.writeInt(gameState.level);
        out.writeBoolean(gameState.turnEnded);
        out.writeInt(gameState.shotCount);
        out.writeInt(gameState.turnScore);
        out.writeInt(gameState.totalTicks);
        out.writeInt(gameState.playerCount);
        // Scores of players beyond the first two, for killer rules.
        for (int i=2; i<gameState.playerCount; i++)
            out.writeInt(gameState.scores[i]);
        // timeLeft is present only in mode 2. readState applies the same test, so both sides must
        // keep this condition in step.
        if (gameState.mode == 2)
            out.writeInt(gameState.timeLeft);
        if  ( (gameState.mode!=4) && (gameState.mode!=3)) {
            gameState.writeBalls(out);
            gameState.writeTurn(out);
            gameState.writeShot(out);
        }
        for (int i=0; i<6; i++) {
            out.writeInt(playerStats[0][i]);
            out.writeInt(playerStats[1][i]);
        }
        out.writeInt(bestBreak);
        out.writeInt(category);
        out.writeInt(playerTurn);
        out.writeInt(gameState.targetScore);

        //write current shot
        GameApp.saveReplay("CurrentReplay", 11);

            // the best break is saved from replayFrames, so swap it in
            // through a temp vector and restore the current frames afterwards
            Vector tmp = new Vector();
            PoolGame.copyVector(PoolGame.replayFrames, tmp);
            PoolGame.copyVector(PoolGame.bestLog, PoolGame.replayFrames);
            // write best break
            GameApp.saveReplay("BestBreak", 10);
            PoolGame.copyVector(tmp, PoolGame.replayFrames);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores a match written by writeState. The header fields start the game and level through
     * startGame and startLevel, and the fields read after them overwrite what those calls reset.
     */
    public void readState(DataInputStream in) throws IOException {
        try {
            boolean hasGame = in.readBoolean();
            if (!hasGame)
                return;

            int loadType = in.readInt();
            careerMatch = in.readBoolean();
            campaignMatch = in.readBoolean();
            gameState.mode = in.readInt();
            int shot = in.readInt();
            matchFrames = in.readInt();
            scores[0] = in.readInt();
            scores[1] = in.readInt();
            gameState.computerPlayers = in.readInt();
            int level = in.readInt();
            gameState.setLevel(level);

            startGame(loadType);
            startLevel(shot);

            gameState.turnEnded = in.readBoolean();
            gameState.shotCount = in.readInt();
            // A value of -1 can be saved from state 4 when shotCount was 0. It is clamped here.
            if (gameState.shotCount < 0)
                gameState.shotCount = 0;
            gameState.turnScore = in.readInt();
            gameState.totalTicks = in.readInt();
            gameState.playerCount = in.readInt();
            //restore the extra scores
            for (int i=2; i<gameState.playerCount; i++)
                gameState.scores[i] = in.readInt();

            if (gameState.mode == 2)
            {
                gameState.timeLeft = in.readInt();
            }
            // Match and time modes restore the balls and turn and return to turn start; modes 3
            // and 4 keep the level's starting table.
            if ( (gameState.mode!=4) && (gameState.mode!=3)) {
                gameState.readBalls(in);
                gameState.readTurn(in);
                gameState.readShot(in);
                gameState.enterState(0);
            }
            for (int i=0; i<6; i++) {
                playerStats[0][i] = in.readInt();
                playerStats[1][i] = in.readInt();
            }
            bestBreak = in.readInt();
            category = in.readInt();
            playerTurn = in.readInt();
            gameState.targetScore = in.readInt();

            // load best break
            GameApp.loadReplay(10);
            // bestLog takes the best-break replay just loaded into replayFrames, which slot 11
            // then replaces.
            PoolGame.copyVector(PoolGame.replayFrames, PoolGame.bestLog);
            
            //load current shot
            GameApp.loadReplay(11);
            
            // A restored game before its first shot puts the ball in hand when a break is pending.
            if ( (gameState.shotCount == 0) && (gameState.breakPending) ) {
                gameState.ballInHand = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    //+++++++++++++++++++++++++++++++++++++
    // STATS CODE
    //+++++++++++++++++++++++++++++++++++++
    public static int getStat(int player, int stat)
    {
        return playerStats[player][stat];
    }

    public static void setStat(int player, int stat, int value)
    {
        playerStats[player][stat] = value;
    }

    public static void addStat(int player, int stat, int toAdd)
    {
        setStat(player, stat, playerStats[player][stat] + toAdd);
    }

    /**
     * Raises the stat to value only when larger; stats 4 and 5 keep maxima this way.
     */
    public static void maxStat(int player, int stat, int value)
    {
        if (value > playerStats[player][stat])
            setStat(player, stat, value);
    }

    //adds the source stats to target
    //0-3 = add stats, 4-5 = max stats
    public static void mergeStats(int target, int source)
    {
        //add all plus stats
        for (int i=0; i<4; i++)
        {
            setStat(target, i, playerStats[target][i] + playerStats[source][i]);
        }

        //take the max for the max stats
        for (int i=4; i<6; i++)
        {
            if (playerStats[source][i] > playerStats[target][i])
                setStat(target, i, playerStats[source][i]);
        }
    }

    /**
     * Zeroes all six stats of one player.
     */
    public static void clearStats(int player)
    {
        for (int i=0; i<6; i++)
            playerStats[player][i] = 0;
    }

}
