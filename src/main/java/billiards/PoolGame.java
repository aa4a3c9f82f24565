package billiards;

import com.dorbeno.j2me.lib.sys.Application;
import java.util.Vector;
import javax.microedition.lcdui.Image;

// Game screen: shared game state, sprite and image resources, and label lookups.
public class PoolGame extends GameScreen2 implements Listener {

  public static Playfield gameState;

  public static boolean hasLoaded = false;

  public static boolean ballsMoving = false;

  public static int currentShot = 0;

  public static int gameType = -1;

  public static int[] scores = new int[2];

  public static int aimStep2 = 1;

  public static int ballSize = 64;

  public static int aimOffsetY = 0;

  public static int frame = 0;

  public static int IDLE_TANGENT = 32768;

  public static ImageCache ballSet;

  /** Ball animation */
  public static ImageCache ballAnim;

  /** Shadow animation */
  public static ImageCache shadowAnim;

  public static ImageCache hud;

  public static Image feltImage;
  public static Image backdropImage;

  public static boolean finished2 = false;

  public static boolean isFinished = false;

  private static SpriteSheet ballSprites[] = new SpriteSheet[9];
  private static SpriteSheet [] ballShadows;
  private static SpriteSheet ballShadowSprite;
  private static SpriteSheet cueSprite;
  private static SpriteSheet backButton;
  private static SpriteSheet ballSpinSprite;
  private static SpriteSheet barSprites[] = new SpriteSheet[2];
  private static SpriteSheet bubbleSprite;
  private static SpriteSheet ballSprite;

  public static Font2 font;
  public static Font2 largeFont = null;

  public static final String[] ballColorNames = {"white", "yellow", "blue", "red", "purple", "orange", "green", "wine", "black"};

  /**
   * Indexed by mode like modeNames; the entries 5, 8 and 8 are one less than the option list
   * lengths of 6... see optionNames rows 0, 2 and 3.
   */
  public static final int[] maxIndexPerMode = new int[]{5, 0, 8, 8, 0, 0};

  public static final String[] modeNames = new String[] {"", "practice", "time", "trick", "talent", "venue"};

  /** Option names for each mode */
  public static final String[][] optionNames = new String[][] {
    {"8BallUK", "8BallUS", "9Ball", "Straight", "Killer"},
    {""},
    {"0", "1", "2", "3", "4", "5", "6", "7"},
    {"impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw", "tight_angle","minefield","middle_pocket_9ball"},
    {""},
    {""}
  };

  public static final int[] ballWeights = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1};

  /**
   * One limit in milliseconds per entry of optionNames row 2, e.g. 120000 is two minutes.
   */
  public static final int[] timeLimits = new int[] {120000, 120000, 120000, 120000, 115000, 100000, 145000, 120000};

  public static final int[] bonusPoints = new int[] {};

  public static int [][] playerStats = new int[3][6];

  public static int [][] bestScores = new int[2][3];

  public static int [][] bestScores2 = new int[2][3];

  public static String message = new String();

  public static int playerTurn = 1;

  public static int category = 2;

  public static boolean finished = false;

  public static boolean soundOn = true;

  private static int vector[] = new int[4];

  // Menu section
  public static Menu menu = null;
  public static Menu menuScreen = new Menu();
  public static ClipView menuFrame = new ClipView(false);
  public static ClipView soundOption = new ClipView(true);
  public static ClipView helpOption = new ClipView(true);
  public static ClipView exitOption = new ClipView(true);
  public static ClipView resumeOption = new ClipView(true);

  public static boolean exitRequested = false;

  public static boolean dialogClosing = false;

  public static boolean replayActive = false;

  public static Dialog dialog = new Dialog();

  // Options menu section
  public static Menu optionsScreen = new Menu();
  public static ClipView menuLayer = new ClipView(false);
  public static ClipView listLayer = new ClipView(true);
  public static ClipView infoLayer = new ClipView(true);
  public static ClipView dialogLayer = new ClipView(true);

  private int tickCount = 0;
  private int tickInterval = 500;
  private static boolean pendingReset = false;
  public static int shotCount = 0;
  public static int foulCount = 0;
  public static boolean showGuide = true;
  public static int activePlayer = 1;
  public static int menuSelection = 0;
  public static int menuScroll = 0;

  public static int selectedIndex =-1;
  public static int messageIndex = -1;
  public static String message2;
  public static int messageTimer = 0;
  public static boolean messageShown = false;
  private static boolean messageQueued = false;
  int focusIndex = -1;
  private int lastFocusIndex = -1;
  public static String[] menuItems;
  public static String[] optionItems;
  public static String[] helpLines;
  private static int helpPage;
  private static int helpPageCount;
  public int pointerX = -1;
  public int pointerY = -1;
  private static byte[][] recordData;
  private static byte[][] recordBackup;
  public static int currentVenue = -1;
  public static int levelIndex = 1;
  public static int unlockedTables = 0;
  public static int unlockedSets = 0;
  public static boolean unlocksChanged = false;
  private static int scrollX = 0;
  private static int scrollY = 0;
  private static int[] scratchVec = new int[3];
  public static byte[] settingsData;
  public static int settingsLength = 0;
  public static byte[] replayData;
  public static byte[] replayBackup;
  public static Vector shotHistory = new Vector();
  public static Vector eventQueue = new Vector();
  public static int historyIndex = 0;
  /**
   * Each step is eight times the one before: 256, 2048, 16384.
   */
  public static final int[] powerSteps = {256, 2048, 16384};
  private static int powerLevel = 0;
  private int powerDirection = 0;
  private static boolean powerCharging = false;
  public static int shotPower = 0;
  private static int[] aimPoint = new int[2];
  private static int[] aimTarget = new int[2];
  private static int[] aimDelta = new int[2];
  /**
   * 65536 is 1.0 in 16.16 fixed point, so this is the unit Z vector; the other unit constants
   * below use the same scale.
   */
  private static final int[] upVector = {0, 0, 65536};
  private static int[][] viewMatrix = new int[4][4];
  private static int[][] cameraMatrix = (int[][]) null;
  private static int[][] tempMatrix = new int[4][4];
  /**
   * Pairs of indices, presumably into pocketQuads, since every value falls within 0 to 14.
   */
  private static final int[][] cushionPairs = {{7, 6}, {9, 10}, {4, 5}, {12, 11}, {2, 3}, {14, 13}};
  public static final int[] cameraNear = {15728640, 2097152, 1310720, 1310720, 1310720};
  public static final int[] cameraFar = {26214400, 8519680, 8519680, 8519680, 8519680};

  public static int fx = 0;
  public static int fy = 0;
  public static int fWidth = 0;
  public static int fHeight = 0;

  public static int[][][] pocketQuads = new int[15][4][3];
  /**
   * quadTypes and quadFlips each hold 15 entries, one per element of pocketQuads.
   */
  public static final int[] quadTypes = {0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3};
  public static final int[] quadFlips = {0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1};
  public static final int[] cornerA = {-65536, 65536, 65536};
  public static final int[] cornerB = {65536, -65536, 65536};
  public static final int[] cornerC = {-65536, -65536, 65536};
  public static int[][][] tableMesh = (int[][][]) null;
  public static int[] tableColors = null;
  private static int currentCamera = -1;
  private static int[] screenPoint = new int[2];
  private static int[] worldPoint = new int[3];
  private static int[] projA = new int[2];
  private static int[] projB = new int[2];
  private static int[] projC = new int[2];
  private static int[] edgeStart = new int[3];
  private static int[] edgeEnd = new int[3];

  private final int rowHeight = toScreenY(4);
  /**
   * The bar height is 28 rows plus one pixel, so rowHeight must be set before this field; field
   * initialisers run in declaration order.
   */
  private final Rect2 powerBar = new Rect2(GameScreen2.toScreenX(6), GameScreen2.toScreenY(60), GameScreen2.toScreenX(12), 1 + (rowHeight * 28));
  private final int menuColumns = 3;
  private final int menuRowHeight = GameScreen2.toScreenY(6);
  /**
   * Height is three menu rows plus one pixel; menuRowHeight is declared just above for the same
   * ordering reason.
   */
  private final Rect2 spinBar = new Rect2(GameScreen2.toScreenX(4), GameScreen2.toScreenY(95), GameScreen2.toScreenX(12), 1 + menuRowHeight * 3);
  private int indentX;

  private static String viewLabel = "VIEW";
  private static int viewMode = 1;
  private static int viewTimer = 0;
  private static int viewStep = 0;
  private int viewOffset;
  /**
   * Evaluated once at class load, so it uses the screen width known at that time.
   */
  private static int scrollLimit = 2 * GameScreen2.screenWidth / 5;
  private static int scrollOffset = 0;
  // scrollLimit in 16.16 fixed point
  private static int scrollLimitFixed = scrollLimit < 0 ? -(-scrollLimit << 16) : scrollLimit << 16;
  private static int scrollTarget = -1;
  public static String[] playerNames = new String[2];
  public static String statusText = "";
  public static int[] frameScores = new int[2];
  public static int bannerTime;
  private static Rect2 clipRect = new Rect2(0, 0, 0, 0);

  public static int[] lineAStartX = new int[2];
  public static int[] lineAStartY = new int[2];
  public static int[] lineAEndX = new int[2];
  public static int[] lineAEndY = new int[2];
  public static int[] lineBEndX = new int[2];
  public static int[] lineBEndY = new int[2];
  private static int[] guideStart = new int[2];
  private static int[] guideEnd = new int[2];
  private static int guideBall = -1;
  public static boolean guideVisible = false;

  public static final int[] pocketRadii = new int[]{786432, 1179648, 1572864, 2097152};
  public static final int[] pocketLimits = new int[]{1572864, 1966080, 2359296, 2752512};

  public static int[][] cueTrail = new int[10][2];
  public static int[][] objectTrail = new int[10][2];
  public static int trailIndex = -1;
  public static int[] hitPoint = new int[3];
  private static int[] cueStart = new int[3];
  private static int[] cueEnd = new int[3];
  private static int[][] cueQuad = new int[4][3];
  private static int[][] cueTipPoints = new int[5][3];
  private static final short[] cueTriangles = {0, 1, 2, 0, 2, 3, 2, 4, 3};
  private static final short[] cueOutline = {3, 0, 1, 2};
  private static final short[] cueTip = {2, 4, 3};
  private static int[][] shadowPoints = new int[7][3];
  private static final short[] shadowTriangles = {0, 1, 5, 0, 6, 1};
  private static final short[] shadowOutline = {6, 0, 1, 5};
  private static final int[] shadeLevels = {19660, 47185, 58326, 58982};
  private static int[] rayOrigin = new int[3];
  private static int[] rayDirection = new int[3];
  private static int[] rayHit = new int[3];
  private static int[] rayNormal = new int[3];
  private static final int[][] railOffsets = {{-1493877, -1585471, 0}, {1493877, -1585471, 0}};
  private static int[][] ballScreenPos = new int[9][3];
  private static int[][] spinRects = new int[2][4];
  private static int[] spinOffset = new int[2];
  private static int[][] sortedBalls = new int[16][4];
  private static int[] sortKeys = new int[16];
  private static int sortCount;
  /**
   * Sized by Playfield.MAX_BALLS, whereas the sprite arrays hold 9 entries and sortedBalls holds
   * 16.
   */
  public static int[] ballDepth = new int[Playfield.MAX_BALLS];
  public static int[] ballRadius = new int[Playfield.MAX_BALLS];
  public static int[][] ballViewPos = new int[Playfield.MAX_BALLS][3];
  private static int[] colorBuffer = new int[4];
  private static int[] lightDir = new int[3];
  private static int[] viewDir = new int[3];
  public static final int[] zAxis = {0, 0, 65536};
  int[] axisX;
  int[] axisY;
  int[] axisZ;
  public static final int[] normalUp = {0, 0, 65536};
  public static final int[] unitY2 = {0, 65536};
  /**
   * 46341 is about 0.7071 in 16.16, making this a unit vector at 45 degrees.
   */
  public static final int[] diagonal = {46341, -46341};
  public static final int[] unitX2 = {65536, 0};
  private static int[] projected = new int[3];
  private static int[] rotation = new int[9];
  public static boolean redraw = true;
  private static int[] clipBounds = new int[4];

  public static String titleText;
  public static String bottomText;
  public static int titleIcon, bottomTextY;
  public static boolean showLabelA=true;
  public static boolean bottomTextFade=true;
  private static int zoom = 65536;

  public static Dialog leftPanel;
  public static Dialog rightPanel;
  public static int leftLabelRow;
  public static int rightLabelRow;
  public static int leftFrame;
  public static int rightFrame;
  public static boolean leftPanelVisible = false;
  public static boolean rightPanelVisible = false;
  public static ChallengeConfig rackState = null;
  public static SpriteSheet panelSprite = null;

  /**
   * Maps ball numbers 0 to 8 to localised colour names, in the same order as ballColorNames; any
   * other number gives "ERROR".
   */
  public static String ballColorName(int number) {
    switch (number) {
      case 0:
        return "" + Localiser.getString(189) + "";
      case 1:
        return "" + Localiser.getString(190) + "";
      case 2:
        return "" + Localiser.getString(191) + "";
      case 3:
        return "" + Localiser.getString(192) + "";
      case 4:
        return "" + Localiser.getString(193) + "";
      case 5:
        return "" + Localiser.getString(194) + "";
      case 6:
        return "" + Localiser.getString(195) + "";
      case 7:
        return "" + Localiser.getString(196) + "";
      case 8:
        return "" + Localiser.getString(197) + "";
      default:
        return "ERROR";
    }
  }

  /**
   * Tables 0 to 7 map to localised names; ids 0 and 1 use separate string ids from 2 to 7. Unknown
   * ids give "ERROR".
   */
  public static String getTableLabel(int tableId) {
    switch (tableId) {
      case 0:
        return "" + Localiser.getString(252) + "";
      case 1:
        return "" + Localiser.getString(253) + "";
      case 2:
        return "" + Localiser.getString(11) + "";
      case 3:
        return "" + Localiser.getString(12) + "";
      case 4:
        return "" + Localiser.getString(13) + "";
      case 5:
        return "" + Localiser.getString(14) + "";
      case 6:
        return "" + Localiser.getString(15) + "";
      case 7:
        return "" + Localiser.getString(16) + "";
      default:
        return "ERROR";
    }
  }

  /**
   * Only rule sets 0, 2 and 3 have labels; for set 3, values 6 and 7 map to strings 444 and 445,
   * skipping 443.
   */
  public static String getRuleLabel(int ruleSetId, int ruleOryValue) {
    switch (ruleSetId) {
      case 0:
        switch (ruleOryValue) {
          case 0:
            return Localiser.getString(42) + "";
          case 1:
            return Localiser.getString(43) + "";
          case 2:
            return Localiser.getString(44) + "";
          case 3:
            return Localiser.getString(45) + "";
          case 4:
            return Localiser.getString(46) + "";
        }
        break;
      case 2:
        switch (ruleOryValue) {
          case 0:
            return Localiser.getString(429) + "";
          case 1:
            return Localiser.getString(430) + "";
          case 2:
            return Localiser.getString(431) + "";
          case 3:
            return Localiser.getString(432) + "";
          case 4:
            return Localiser.getString(433) + "";
          case 5:
            return Localiser.getString(434) + "";
          case 6:
            return Localiser.getString(435) + "";
          case 7:
            return Localiser.getString(436) + "";
        }
        break;
      case 3:
        switch (ruleOryValue) {
          case 0:
            return Localiser.getString(437) + "";
          case 1:
            return Localiser.getString(438) + "";
          case 2:
            return Localiser.getString(439) + "";
          case 3:
            return Localiser.getString(440) + "";
          case 4:
            return Localiser.getString(441) + "";
          case 5:
            return Localiser.getString(442) + "";
          case 6:
            return Localiser.getString(444) + "";
          case 7:
            return Localiser.getString(445) + "";
        }
        break;
    }
    // Empty string for any unknown ruleSetId/ruleOryValue combos
    return "";
  }

  /**
   * Ball sets 0 to 5; unknown ids give an empty string rather than "ERROR".
   */
  public static String getSetLabel(int ballSetId) {
    switch (ballSetId) {
      case 0:
        return "" + Localiser.getString(157) + "";
      case 1:
        return "" + Localiser.getString(158) + "";
      case 2:
        return "" + Localiser.getString(159) + "";
      case 3:
        return "" + Localiser.getString(160) + "";
      case 4:
        return "" + Localiser.getString(161) + "";
      case 5:
        return "" + Localiser.getString(162) + "";
      default:
        return "";
    }
  }

  /**
   * Set 0 shares its labels with getRuleLabel; for set 3, values 6 and 7 map to 461 and 462,
   * skipping 460.
   */
  public static String getVariantLabel(int rulesetId, int variantId) {
    switch (rulesetId) {
      case 0:
        switch (variantId) {
          case 0:
            return Localiser.getString(42) + "";
          case 1:
            return Localiser.getString(43) + "";
          case 2:
            return Localiser.getString(44) + "";
          case 3:
            return Localiser.getString(45) + "";
          case 4:
            return Localiser.getString(46) + "";
        }
        break;
      case 2:
        switch (variantId) {
          case 0:
            return Localiser.getString(446) + "";
          case 1:
            return Localiser.getString(447) + "";
          case 2:
            return Localiser.getString(448) + "";
          case 3:
            return Localiser.getString(449) + "";
          case 4:
            return Localiser.getString(450) + "";
          case 5:
            return Localiser.getString(451) + "";
          case 6:
            return Localiser.getString(452) + "";
          case 7:
            return Localiser.getString(453) + "";
        }
        break;
      case 3:
        switch (variantId) {
          case 0:
            return Localiser.getString(454) + "";
          case 1:
            return Localiser.getString(455) + "";
          case 2:
            return Localiser.getString(456) + "";
          case 3:
            return Localiser.getString(457) + "";
          case 4:
            return Localiser.getString(458) + "";
          case 5:
            return Localiser.getString(459) + "";
          case 6:
            return Localiser.getString(461) + "";
          case 7:
            return Localiser.getString(462) + "";
        }
        break;
    }
    // Empty string for any unknown rulesetId/variantId combos
    return "";
  }

  public PoolGame() {
    super(false);

    indentX = GameScreen2.toScreenX(10);
    axisX = new int[3];
    axisY = new int[3];
    axisZ = new int[3];

    System.out.println("Creating GameLogic");
    // Garbage is collected before and after building the Playfield, so its allocation starts from
    // as much free heap as possible.
    Application.collectGarbage();
    gameState = new Playfield();
    Application.collectGarbage();
    System.out.println("Created GameLogic");
    ballSet = new ImageCache("/game.is.anim", false, false, false);
    backButton = ballSet.getSheet("replay");
    ballSpinSprite = ballSet.getSheet("ballspin");
    barSprites[0] = ballSet.getSheet("topbar");
    barSprites[1] = ballSet.getSheet("bottombar");
    cueSprite = ballSet.getSheet("topshadow");
    bubbleSprite = ballSet.getSheet("bubble");

    font = Scene.titleFont;
    largeFont = Scene.dialogFont;

    ballAnim = new ImageCache("/balls.is.anim", false, false, false);
    // Relies on ballColorNames having no more entries than ballSprites (9); sheet names take the
    // form "ball-white", "ball-black" and so on.
    for (int i = 0; i < ballColorNames.length; i++) {
      ballSprites[i] = ballAnim.getSheet("ball" + "-" + ballColorNames[i]);
    }

    shadowAnim = new ImageCache("/shadow.is.anim", false, false, false);
    ballShadowSprite = shadowAnim.getSheet("ball-shadow");

    hud = new ImageCache("/stripes.is.anim", false, false, false);

    // Ball width comes from the white ball sheet and sizes the stripe array below; ballSprites
    // must be filled first.
    int ballWidth = ballSprites[0].frameWidth;

    ballShadows = new SpriteSheet[ballWidth];
    int i = 0;

    SpriteSheet ball = null;

    // Find the first stripe frame that exists
    while ((ball == null)) {
      // Scans upward from "ball-stripe-01" until a sheet exists; if no numbered stripe sheet is
      // present at all this loop never ends.
      String ballName = "ball-stripe-" + Application.padLeft(i+1, 2, '0');

      ball = hud.getSheet(ballName);

      if (ball == null) {
        i++;
      }
    }

    // Balls narrower than 10 pixels take every second stripe frame, so the same stripe sequence is
    // spread over fewer frames.
    int incr = (ballWidth < 10) ? 2 : 1;

    // One stripe sheet per pixel of ball width, starting at the first frame found above; with incr
    // 2 and width 8, frame numbers run i+1, i+3, ... i+15, all of which must exist or the slot is
    // left null.
    for (int j = 0; j < ballWidth; j++) {
      String ballFrameName = "ball-stripe-" + Application.padLeft(i + j * incr + 1, 2, '0');
      ballShadows[j] = hud.getSheet(ballFrameName);
    }

    // Reads slot 0, so the stripe search must have produced a sheet there; both flags derive from
    // that sheet's frame width.
    finished2 = (ballShadows[0].frameWidth < 16);
    isFinished = (ballShadows[0].frameWidth == 8);

    // Cameras are loaded before setCamera(0) selects the first one, and both run before layout so
    // projected geometry is ready.
    loadCameras();
    setCamera(0);
    buildCirclePoints();
    // Both calls pass currentShot, which is 0 at this point unless it was changed beforehand.
    gameState.allowsMode(currentShot, 2);
    gameState.isSpecialMode(currentShot);
    TrackGeometry.initArcSegments();

    layoutMenu();
    layoutHud();
    layoutOptions();

    dialog.style = 3;
    dialog.lineHeight = Scene.textFont.getHeight() - GameScreen2.toScreenX(1);
    // Dialog is centred horizontally: it starts 1/16 of the width in and spans 7/8, e.g. 16 + 224
    // on a 256-pixel screen.
    dialog.bounds.x = (short)(GameScreen2.screenWidth/16);
    dialog.bounds.width = (short)(GameScreen2.screenWidth*7/8);
    // Dialog height is the screen height minus the height of frame 0 of the scene frame images.
    dialog.bounds.height = (short)(GameScreen2.screenHeight - Scene.frameImages.getFrameHeight(0));

    leftPanel = new Dialog();
    leftPanel.style = 1;
    leftPanel.lineHeight = largeFont.getHeight() - GameScreen2.toScreenX(1);
    leftPanel.bounds.width = (short)GameScreen2.toScreenX(130);
    leftPanel.bounds.height = (short)(GameScreen2.screenHeight/2);
    rightPanel = new Dialog();

    rightPanel.style = 1;
    // Right panel copies the left panel's line height and size, so leftPanel must be set up first.
    rightPanel.lineHeight = leftPanel.lineHeight;
    rightPanel.bounds.width = leftPanel.bounds.width;
    rightPanel.bounds.height = leftPanel.bounds.height;

    // Set last, once every resource and layout above is in place.
    initialized = true;
  }

}
