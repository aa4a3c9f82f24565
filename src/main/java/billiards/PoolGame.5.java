package billiards;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Screen that loads the fixed table cameras and keeps the view and projection matrices matching
 * whichever camera is active.
 */
public class PoolGame extends GameScreen2 implements Listener
{
	public static Playfield gameState;
	public static int ballSize = 64;
	public static final String[] modeNames = new String[] { "", "practice", "time", "trick", "talent", "venue" };
	public static final String[][] optionNames = new String[][]
	    {
	        { "8BallUK", "8BallUS", "9Ball", "Straight", "Killer" },
			{ "" },
			{ "0", "1", "2", "3", "4", "5", "6", "7" },
			{ "impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw", "tight_angle", "minefield", "middle_pocket_9ball" },
			{ "" }, { "" } };
	public static Menu optionsScreen = new Menu();
	public static int selectedIndex = -1;
	public static String[] camPaths;
	public static String[] bgPaths;
	public static String[] bgcPaths;
	private static int[] aimPoint = new int[2];
	private static int[] aimDirection = new int[2];
	private static int[][] viewMatrix = new int[4][4];
	private static int[][] axes = (int[][]) null;
	private static int[][] projectionMatrix = new int[4][4];
	/**
	 * Indexed by camera type (0-4), in 16.16 fixed point. For example, 15728640 / 65536 = 240.0
	 * and 1310720 / 65536 = 20.0.
	 */
	public static final int[] boardHeight = { 15728640, 2097152, 1310720, 1310720, 1310720 };
	public static final int[] boardDepth = { 26214400, 8519680, 8519680, 8519680, 8519680 };
	public static int cameraY = 0;
	/**
	 * Per-camera axis sets derived from rawCameras. Rows 0-2 are axes and row 3 is the position,
	 * all in 16.16. The first index must stay below 15, the length of cameraTypes.
	 */
	public static int[][][] ballPositions = new int[15][4][3];
	/**
	 * Maps a camera index to the raw camera it copies. The same value indexes cameraScales,
	 * boardHeight and boardDepth, so every entry must stay within 0-4.
	 */
	public static final int[] cameraTypes = { 0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3 };
	/**
	 * Each entry is 65536 (1.0) or -65536 (-1.0). Multiplying by these flips the sign of one axis
	 * component without changing its size.
	 */
	public static final int[] mirrorSignsA = { -65536, 65536, 65536 };
	public static final int[] mirrorSignsB = { 65536, -65536, 65536 };
	public static final int[] mirrorSignsC = { -65536, -65536, 65536 };
	public static int[][][] rawCameras = (int[][][]) null;
	public static int[] cameraScales = null;
	/**
	 * -1 matches no camera, so the first setCamera call always builds the matrices.
	 */
	private static int activeCamera = -1;
	private static int[] deltaVector = new int[3];

	/**
	 * Reads the camera file and builds ballPositions. The file holds an int count, then per camera
	 * 12 ints (four rows of x, y, z) followed by one scale int.
	 */
	public void loadCameras()
	{
		InputStream is = ((Object) Application.instance).getClass().getResourceAsStream("/cameras.bin");
		DataInputStream dis = new DataInputStream(is);
		try
		{
			int totalCameras = dis.readInt();
			// An IOException after this point leaves the remaining entries zero or null instead of
			// aborting.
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
							// Only the z of the position row is shifted. It happens at load time,
							// so every derived camera inherits the shift.
							rawCameras[i][matrix][vector] -= 1867992;
						}
					}
				}
				cameraScales[i] = dis.readInt();
				// Camera 2 gives "/cam_2", "/bgc_2a.png" and "/bg_2a.png".
				camPaths[i] = new StringBuffer().append("/cam_").append(i).toString();
				bgcPaths[i] = new StringBuffer().append("/bgc_").append(i).append("a.png").toString();
				bgPaths[i] = new StringBuffer().append("/bg_").append(i).append("a.png").toString();
			}
		}
		catch (IOException e)
		{
		}
		// 16.16 fixed-point multiplications of the per-type scales
		cameraScales[0] = (((cameraScales[0] ^ FixedMath.fromString("1.32")) & 0x8000000) != 0 ? -(int) (-cameraScales[0] * (long) FixedMath.fromString("1.32") >> 16) : (int) (cameraScales[0] * (long) FixedMath.fromString("1.32") >> 16));
		// Indices 0-4 are scaled unconditionally, so the file must contain at least five cameras.
		// For example, a scale of 65536 (1.0) times 1.27 gives about 83231.
		cameraScales[1] = (((cameraScales[1] ^ FixedMath.fromString("1.27")) & 0x8000000) != 0 ? -(int) (-cameraScales[1] * (long) FixedMath.fromString("1.27") >> 16) : (int) (cameraScales[1] * (long) FixedMath.fromString("1.27") >> 16));
		cameraScales[2] = (((cameraScales[2] ^ FixedMath.fromString("1.25")) & 0x8000000) != 0 ? -(int) (-cameraScales[2] * (long) FixedMath.fromString("1.25") >> 16) : (int) (cameraScales[2] * (long) FixedMath.fromString("1.25") >> 16));
		cameraScales[3] = (((cameraScales[3] ^ FixedMath.fromString("1.25")) & 0x8000000) != 0 ? -(int) (-cameraScales[3] * (long) FixedMath.fromString("1.25") >> 16) : (int) (cameraScales[3] * (long) FixedMath.fromString("1.25") >> 16));
		cameraScales[4] = (((cameraScales[4] ^ FixedMath.fromString("1.25")) & 0x8000000) != 0 ? -(int) (-cameraScales[4] * (long) FixedMath.fromString("1.25") >> 16) : (int) (cameraScales[4] * (long) FixedMath.fromString("1.25") >> 16));
		for (int camIndex = 0; camIndex < cameraTypes.length; camIndex++)
		{
			// The row data is copied first so that the sign flips below change only the derived
			// camera and leave the shared raw camera intact.
			MatrixMath.copy(ballPositions[camIndex], rawCameras[cameraTypes[camIndex]]);
			// some cameras are mirrored copies of a base camera; row 0 is rebuilt as the cross product of rows 1 and 2
			switch (camIndex)
			{
				case 8:
				case 9:
				case 10:
				case 12:
				case 17:
				case 18:
					// Set C negates x and y of every row, including row 0, so no cross product is
					// needed here.
					ballPositions[camIndex][0][0] = (((ballPositions[camIndex][0][0] ^ mirrorSignsC[0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][0][0] * (long) mirrorSignsC[0] >> 16) : (int) (ballPositions[camIndex][0][0] * (long) mirrorSignsC[0] >> 16));
					ballPositions[camIndex][0][1] = (((ballPositions[camIndex][0][1] ^ mirrorSignsC[1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][0][1] * (long) mirrorSignsC[1] >> 16) : (int) (ballPositions[camIndex][0][1] * (long) mirrorSignsC[1] >> 16));
					ballPositions[camIndex][0][2] = (((ballPositions[camIndex][0][2] ^ mirrorSignsC[2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][0][2] * (long) mirrorSignsC[2] >> 16) : (int) (ballPositions[camIndex][0][2] * (long) mirrorSignsC[2] >> 16));
					ballPositions[camIndex][1][0] = (((ballPositions[camIndex][1][0] ^ mirrorSignsC[0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][0] * (long) mirrorSignsC[0] >> 16) : (int) (ballPositions[camIndex][1][0] * (long) mirrorSignsC[0] >> 16));
					ballPositions[camIndex][1][1] = (((ballPositions[camIndex][1][1] ^ mirrorSignsC[1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][1] * (long) mirrorSignsC[1] >> 16) : (int) (ballPositions[camIndex][1][1] * (long) mirrorSignsC[1] >> 16));
					ballPositions[camIndex][1][2] = (((ballPositions[camIndex][1][2] ^ mirrorSignsC[2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][2] * (long) mirrorSignsC[2] >> 16) : (int) (ballPositions[camIndex][1][2] * (long) mirrorSignsC[2] >> 16));
					ballPositions[camIndex][2][0] = (((ballPositions[camIndex][2][0] ^ mirrorSignsC[0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][2][0] * (long) mirrorSignsC[0] >> 16) : (int) (ballPositions[camIndex][2][0] * (long) mirrorSignsC[0] >> 16));
					ballPositions[camIndex][2][1] = (((ballPositions[camIndex][2][1] ^ mirrorSignsC[1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][2][1] * (long) mirrorSignsC[1] >> 16) : (int) (ballPositions[camIndex][2][1] * (long) mirrorSignsC[1] >> 16));
					ballPositions[camIndex][2][2] = (((ballPositions[camIndex][2][2] ^ mirrorSignsC[2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][2][2] * (long) mirrorSignsC[2] >> 16) : (int) (ballPositions[camIndex][2][2] * (long) mirrorSignsC[2] >> 16));
					ballPositions[camIndex][3][0] = (((ballPositions[camIndex][3][0] ^ mirrorSignsC[0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][3][0] * (long) mirrorSignsC[0] >> 16) : (int) (ballPositions[camIndex][3][0] * (long) mirrorSignsC[0] >> 16));
					ballPositions[camIndex][3][1] = (((ballPositions[camIndex][3][1] ^ mirrorSignsC[1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][3][1] * (long) mirrorSignsC[1] >> 16) : (int) (ballPositions[camIndex][3][1] * (long) mirrorSignsC[1] >> 16));
					ballPositions[camIndex][3][2] = (((ballPositions[camIndex][3][2] ^ mirrorSignsC[2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][3][2] * (long) mirrorSignsC[2] >> 16) : (int) (ballPositions[camIndex][3][2] * (long) mirrorSignsC[2] >> 16));
					break;
				case 11:
				case 13:
				case 14:
				case 16:
					// Set A negates only x, in the two axis rows.
					ballPositions[camIndex][1][0] = (((ballPositions[camIndex][1][0] ^ mirrorSignsA[0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][0] * (long) mirrorSignsA[0] >> 16) : (int) (ballPositions[camIndex][1][0] * (long) mirrorSignsA[0] >> 16));
					ballPositions[camIndex][1][1] = (((ballPositions[camIndex][1][1] ^ mirrorSignsA[1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][1] * (long) mirrorSignsA[1] >> 16) : (int) (ballPositions[camIndex][1][1] * (long) mirrorSignsA[1] >> 16));
					ballPositions[camIndex][1][2] = (((ballPositions[camIndex][1][2] ^ mirrorSignsA[2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][2] * (long) mirrorSignsA[2] >> 16) : (int) (ballPositions[camIndex][1][2] * (long) mirrorSignsA[2] >> 16));
					ballPositions[camIndex][2][0] = (((ballPositions[camIndex][2][0] ^ mirrorSignsA[0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][2][0] * (long) mirrorSignsA[0] >> 16) : (int) (ballPositions[camIndex][2][0] * (long) mirrorSignsA[0] >> 16));
					ballPositions[camIndex][2][1] = (((ballPositions[camIndex][2][1] ^ mirrorSignsA[1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][2][1] * (long) mirrorSignsA[1] >> 16) : (int) (ballPositions[camIndex][2][1] * (long) mirrorSignsA[1] >> 16));
					ballPositions[camIndex][2][2] = (((ballPositions[camIndex][2][2] ^ mirrorSignsA[2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][2][2] * (long) mirrorSignsA[2] >> 16) : (int) (ballPositions[camIndex][2][2] * (long) mirrorSignsA[2] >> 16));
					// Flipping a single component would change handedness. Rebuilding row 0 as
					// row1 × row2 keeps the basis right-handed, so rows 1 and 2 must be flipped
					// before this step.
					ballPositions[camIndex][0][0] = ((((ballPositions[camIndex][1][1] ^ ballPositions[camIndex][2][2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][1] * (long) ballPositions[camIndex][2][2] >> 16) : (int) (ballPositions[camIndex][1][1] * (long) ballPositions[camIndex][2][2] >> 16)) - (((ballPositions[camIndex][1][2] ^ ballPositions[camIndex][2][1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][2] * (long) ballPositions[camIndex][2][1] >> 16) : (int) (ballPositions[camIndex][1][2] * (long) ballPositions[camIndex][2][1] >> 16)));
					ballPositions[camIndex][0][1] = ((((ballPositions[camIndex][1][2] ^ ballPositions[camIndex][2][0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][2] * (long) ballPositions[camIndex][2][0] >> 16) : (int) (ballPositions[camIndex][1][2] * (long) ballPositions[camIndex][2][0] >> 16)) - (((ballPositions[camIndex][1][0] ^ ballPositions[camIndex][2][2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][0] * (long) ballPositions[camIndex][2][2] >> 16) : (int) (ballPositions[camIndex][1][0] * (long) ballPositions[camIndex][2][2] >> 16)));
					ballPositions[camIndex][0][2] = ((((ballPositions[camIndex][1][0] ^ ballPositions[camIndex][2][1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][0] * (long) ballPositions[camIndex][2][1] >> 16) : (int) (ballPositions[camIndex][1][0] * (long) ballPositions[camIndex][2][1] >> 16)) - (((ballPositions[camIndex][1][1] ^ ballPositions[camIndex][2][0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][1] * (long) ballPositions[camIndex][2][0] >> 16) : (int) (ballPositions[camIndex][1][1] * (long) ballPositions[camIndex][2][0] >> 16)));
					// The position gets the same flip as the axes so that the camera mirrors
					// around the table rather than just turning.
					ballPositions[camIndex][3][0] = (((ballPositions[camIndex][3][0] ^ mirrorSignsA[0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][3][0] * (long) mirrorSignsA[0] >> 16) : (int) (ballPositions[camIndex][3][0] * (long) mirrorSignsA[0] >> 16));
					ballPositions[camIndex][3][1] = (((ballPositions[camIndex][3][1] ^ mirrorSignsA[1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][3][1] * (long) mirrorSignsA[1] >> 16) : (int) (ballPositions[camIndex][3][1] * (long) mirrorSignsA[1] >> 16));
					ballPositions[camIndex][3][2] = (((ballPositions[camIndex][3][2] ^ mirrorSignsA[2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][3][2] * (long) mirrorSignsA[2] >> 16) : (int) (ballPositions[camIndex][3][2] * (long) mirrorSignsA[2] >> 16));
					break;
				case 4:
				case 6:
				case 7:
				case 19:
					// Set B negates only y, and row 0 is then rebuilt the same way as for set A.
					ballPositions[camIndex][1][0] = (((ballPositions[camIndex][1][0] ^ mirrorSignsB[0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][0] * (long) mirrorSignsB[0] >> 16) : (int) (ballPositions[camIndex][1][0] * (long) mirrorSignsB[0] >> 16));
					ballPositions[camIndex][1][1] = (((ballPositions[camIndex][1][1] ^ mirrorSignsB[1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][1] * (long) mirrorSignsB[1] >> 16) : (int) (ballPositions[camIndex][1][1] * (long) mirrorSignsB[1] >> 16));
					ballPositions[camIndex][1][2] = (((ballPositions[camIndex][1][2] ^ mirrorSignsB[2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][2] * (long) mirrorSignsB[2] >> 16) : (int) (ballPositions[camIndex][1][2] * (long) mirrorSignsB[2] >> 16));
					ballPositions[camIndex][2][0] = (((ballPositions[camIndex][2][0] ^ mirrorSignsB[0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][2][0] * (long) mirrorSignsB[0] >> 16) : (int) (ballPositions[camIndex][2][0] * (long) mirrorSignsB[0] >> 16));
					ballPositions[camIndex][2][1] = (((ballPositions[camIndex][2][1] ^ mirrorSignsB[1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][2][1] * (long) mirrorSignsB[1] >> 16) : (int) (ballPositions[camIndex][2][1] * (long) mirrorSignsB[1] >> 16));
					ballPositions[camIndex][2][2] = (((ballPositions[camIndex][2][2] ^ mirrorSignsB[2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][2][2] * (long) mirrorSignsB[2] >> 16) : (int) (ballPositions[camIndex][2][2] * (long) mirrorSignsB[2] >> 16));
					ballPositions[camIndex][0][0] = ((((ballPositions[camIndex][1][1] ^ ballPositions[camIndex][2][2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][1] * (long) ballPositions[camIndex][2][2] >> 16) : (int) (ballPositions[camIndex][1][1] * (long) ballPositions[camIndex][2][2] >> 16)) - (((ballPositions[camIndex][1][2] ^ ballPositions[camIndex][2][1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][2] * (long) ballPositions[camIndex][2][1] >> 16) : (int) (ballPositions[camIndex][1][2] * (long) ballPositions[camIndex][2][1] >> 16)));
					ballPositions[camIndex][0][1] = ((((ballPositions[camIndex][1][2] ^ ballPositions[camIndex][2][0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][2] * (long) ballPositions[camIndex][2][0] >> 16) : (int) (ballPositions[camIndex][1][2] * (long) ballPositions[camIndex][2][0] >> 16)) - (((ballPositions[camIndex][1][0] ^ ballPositions[camIndex][2][2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][0] * (long) ballPositions[camIndex][2][2] >> 16) : (int) (ballPositions[camIndex][1][0] * (long) ballPositions[camIndex][2][2] >> 16)));
					ballPositions[camIndex][0][2] = ((((ballPositions[camIndex][1][0] ^ ballPositions[camIndex][2][1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][0] * (long) ballPositions[camIndex][2][1] >> 16) : (int) (ballPositions[camIndex][1][0] * (long) ballPositions[camIndex][2][1] >> 16)) - (((ballPositions[camIndex][1][1] ^ ballPositions[camIndex][2][0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][1][1] * (long) ballPositions[camIndex][2][0] >> 16) : (int) (ballPositions[camIndex][1][1] * (long) ballPositions[camIndex][2][0] >> 16)));
					ballPositions[camIndex][3][0] = (((ballPositions[camIndex][3][0] ^ mirrorSignsB[0]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][3][0] * (long) mirrorSignsB[0] >> 16) : (int) (ballPositions[camIndex][3][0] * (long) mirrorSignsB[0] >> 16));
					ballPositions[camIndex][3][1] = (((ballPositions[camIndex][3][1] ^ mirrorSignsB[1]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][3][1] * (long) mirrorSignsB[1] >> 16) : (int) (ballPositions[camIndex][3][1] * (long) mirrorSignsB[1] >> 16));
					ballPositions[camIndex][3][2] = (((ballPositions[camIndex][3][2] ^ mirrorSignsB[2]) & 0x8000000) != 0 ? -(int) (-ballPositions[camIndex][3][2] * (long) mirrorSignsB[2] >> 16) : (int) (ballPositions[camIndex][3][2] * (long) mirrorSignsB[2] >> 16));
					break;
			}
		}
	}

	/**
	 * The matrices are rebuilt only when the camera actually changes, so calling this every frame
	 * is cheap.
	 */
	public void setCamera(int camera)
	{
		if (activeCamera != camera)
		{
			activeCamera = camera;
			// The table is selected before the matrices are built, in the same order for every
			// camera.
			selectTable(camera);
			axes = ballPositions[camera];
			int cameraType = cameraTypes[camera];
			// Row 3 is the eye position and rows 0-2 the axes. The view matrix must be set before
			// combine reads it.
			MatrixMath.setView(viewMatrix, axes[3], axes[0], axes[1], axes[2]);
			// 49152 is 0.75 in 16.16.
			MatrixMath.setProjection(projectionMatrix, boardHeight[cameraType], boardDepth[cameraType], cameraScales[cameraType], 49152);
			MatrixMath.combine(viewMatrix, projectionMatrix, axes[3]);
			// Camera 0 aims along its second axis and shifts the viewport by cameraY. All other
			// cameras aim along the third axis with an unshifted viewport.
			if (camera == 0)
			{
				MatrixOps.normalize(aimPoint, axes[1]);
				MatrixMath.setViewport(0, cameraY, canvasWidth, canvasHeight);
			}
			else
			{
				MatrixOps.normalize(aimPoint, axes[2]);
				MatrixMath.setViewport(0, 0, canvasWidth, canvasHeight);
			}
			MatrixOps.normalize(aimDirection, ballPositions[camera][0]);
			// Cached angles depend on the camera axes, so they are recomputed here for balls whose
			// advance bit is set and that pass isPast8. The bit test limits ball indices to 0-31.
			for (int ballIndex = 0; ballIndex < gameState.ballCount; ballIndex++)
			{
				if (((gameState.advance & 1 << ballIndex) != 0) && (gameState.isPast8(ballIndex)))
				{
					computeAngles(ballIndex);
				}
			}
		}
	}

	/**
	 * Returns the closest other active ball lying within 45 degrees of direction, measured on the
	 * x/y plane only. If no ball qualifies, ballIndex itself is returned. direction is expected to
	 * be a unit vector in 16.16.
	 */
	public static int findNearestBall(int ballIndex, int[] direction, boolean reverse)
	{
		int nearestDist = Integer.MAX_VALUE;
		int nearestBall = ballIndex;
		for (int otherBall = 0; otherBall < gameState.ballCount; otherBall++)
		{
			// Balls whose advance bit is clear are ignored, as is the ball itself.
			if (((gameState.advance & 1 << otherBall) == 0) || (otherBall == ballIndex))
			{
				continue;
			}
			deltaVector[0] = (gameState.isInPlace[otherBall][0] - gameState.isInPlace[ballIndex][0]);
			deltaVector[1] = (gameState.isInPlace[otherBall][1] - gameState.isInPlace[ballIndex][1]);
			// After this call deltaVector is a unit vector and dist is the original length, so the
			// dot product below is the cosine of the angle.
			int dist = MatrixOps.normalize(deltaVector, deltaVector);
			// Each product is a 16.16 multiply. The sign is handled separately so that the shift
			// rounds toward zero for negative results.
			int dot = ((deltaVector[0] ^ direction[0]) & 0x8000000) != 0 ? -(int) (-deltaVector[0] * (long) direction[0] >> 16) : (int) (deltaVector[0] * (long) direction[0] >> 16);
			dot += (((deltaVector[1] ^ direction[1]) & 0x8000000) != 0 ? -(int) (-deltaVector[1] * (long) direction[1] >> 16) : (int) (deltaVector[1] * (long) direction[1] >> 16));
			if (reverse)
			{
				// Reversing searches the opposite direction without building a negated vector.
				dot = -dot;
			}
			// 46341 is cos(45 degrees) in 16.16 fixed point
			if ((dot < 46341) || (dist >= nearestDist))
			{
				// The strict comparison with nearestDist means that when distances tie, the
				// lower-numbered ball is kept.
				continue;
			}
			nearestDist = dist;
			nearestBall = otherBall;
		}
		return nearestBall;
	}
}
