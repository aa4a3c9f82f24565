package billiards;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pool game screen: draws the table, the balls and their shadows, and the status texts.
 */
public class PoolGame extends GameScreen2 implements Listener {

	// The current game's state
	public static Playfield gameState;
	public static boolean hasLoaded = false;
	public static boolean ballsMoving = false;
	// Passed to Playfield.getBallSprite() to pick each ball's sprite sheet
	public static int currentShot = 0;
	public static int ballSize = 64;
	public static int frame = 0;
	public static int ballSpinStrength = 32768;
	public static Panel ballSet;
	public static Panel ballAnim;
	// Image drawn as the table view background, or null if not loaded
	public static Image feltImage;
	// Backdrop image, or null if not loaded
	public static Image backdropImage;
	public static boolean isFinished = false;
	private static SpriteSheet[] ballSprites = new SpriteSheet[9];
	private static SpriteSheet[] ballShadows;
	private static SpriteSheet ballShadowSprite;
	private static SpriteSheet cueSprite;
	private static SpriteSheet backButton;
	public static final String[] modeNames = {"","practice","time","trick","talent","venue"};
	// Option labels per mode; the first index is the mode
	public static final String[][] optionNames = {
		{"8BallUK","8BallUS","9Ball","Straight","Killer"},
		{""},
		{"0","1","2","3","4","5","6","7"},
		{"impossibledouble","zigzag","basic_screw","bannanaplant","long_screw","tight_angle","minefield","middle_pocket_9ball"},
		{""},
		{""}};
	public static final int[] timeLimits = {120000,120000,120000,120000,115000,100000,145000,120000};
	public static int[][] bestScores = new int[2][3];
	public static boolean finished2 = false;
	// When set, the back button is drawn over the scene
	private static boolean highlightOn = false;
	// Current camera position index; 0 is the overhead view
	public static int ballNumber = 0;
	public static int selectedIndex = -1;
	private static int imageOffset;
	private static int imageHeight;
	public static int cameraY = 0;
	public static int cameraHeightScale = 0;
	public static int dragY2 = 0;
	// Per camera position: [position][point][x/y/z]
	public static int[][][] ballPositions = new int[15][4][3];
	// 1 where the background images are drawn mirrored for that camera position
	public static final int[] flipScreen = {0,0,0,0,1,0,1,1,0,0,0,1,0,1,1};
	// Scratch 3-D point projected when building the overhead clip rectangle
	private static int[] cameraTarget = new int[3];
	// Projected table corners used for the overhead clip rectangle
	private static int[][] projectedPoints = new int[2][4];
	// Projected screen position and depth of each ball
	private static int[][] screenPoints = new int[16][4];
	// Ball draw order after sortByDepth()
	private static int[] sortedIndex = new int[16];
	// Bitmask of balls to draw; bit j corresponds to ball j
	private static int visibleMask;
	public static int[] angleX = new int[Playfield.ballCount];
	public static int[] angleY = new int[Playfield.ballCount];
	// Unit vectors in 16.16 fixed point; 46341 is cos(45 degrees)
	public static final int[] axisVector = {0, 65536};
	public static final int[] diagonalVector = {46341, -46341};
	private static int[] rotScratch = new int[3];
	// Forces every ball to be re-projected and re-sorted on the next paint
	public static boolean dirty = true;
	// Overhead clip rectangle {x, y, width, height}
	private static int[] clipRect2 = new int[4];
	public static String titleText;
	public static String bottomText;
	public static int titleIcon;
	public static int bottomTextY;
	public static boolean showLabelA = true;
	public static boolean bottomTextFade = true;

	/**
	 * Classifies the direction of the given vector's x and y components into a sprite index 0-7.
	 * Vectors within 45 degrees of a diagonal give 0-3, the others 4-7.
	 */
	public int directionIndex( int[] direction )
	{
		VectorMath.normalize( rotScratch, direction );

		// Dot product of the unit vector with axisVector in 16.16 fixed point; each term
		// multiplies in 64 bits, shifts right by 16 and rounds toward zero for either sign. With
		// axisVector {0, 65536} this reduces to the y component.
		int axisDot = (((rotScratch[0] ^ axisVector[0]) & 0x8000000) != 0 ? -(int) ((long) -rotScratch[0] * axisVector[0] >> 16)
				: (int) ((long) rotScratch[0] * axisVector[0] >> 16)) + (((rotScratch[1] ^ axisVector[1]) & 0x8000000) != 0
				? -(int) ((long) -rotScratch[1] * axisVector[1] >> 16) : (int) ((long) rotScratch[1] * axisVector[1] >> 16));
		int axisDotAbs = axisDot < 0 ? -axisDot : axisDot;
		// Dot product with diagonalVector; its absolute value exceeds 46341 (cos 45 degrees) only
		// when the vector lies within 45 degrees of that diagonal.
		int diagonalDot = (((rotScratch[0] ^ diagonalVector[0]) & 0x8000000) != 0 ? -(int) ((long) -rotScratch[0] * diagonalVector[0] >> 16)
				: (int) ((long) rotScratch[0] * diagonalVector[0] >> 16)) + (((rotScratch[1] ^ diagonalVector[1]) & 0x8000000) != 0
				? -(int) ((long) -rotScratch[1] * diagonalVector[1] >> 16) : (int) ((long) rotScratch[1] * diagonalVector[1] >> 16));

		if ( ( diagonalDot < 0 ? -diagonalDot : diagonalDot ) > 46341 ) {
			// Example: a pure x vector gives axisDotAbs 0, so scaled is 262144 and index is 4,
			// clamped to 3; a fully aligned vector gives index 0.
			int scaled = (65536 - axisDotAbs) * 4;
			int index = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
			return index < 0 ? 0 : index > 3 ? 3 : index;
		}
		// Example: axisDotAbs 65536 gives index 4 + 4 = 8, clamped to 7; the clamps keep the
		// result within 4-7 however the rounding falls.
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
		// Builds the 2-D vector from z then x, so the y component of the direction is ignored.
		rotScratch[0] = direction[2];
		rotScratch[1] = direction[0];
		// Normalizes in place, so rotScratch is both source and destination.
		VectorMath.normalize( rotScratch, rotScratch );

		int axisDot = (((rotScratch[0] ^ axisVector[0]) & 0x8000000) != 0 ? -(int) ((long) -rotScratch[0] * axisVector[0] >> 16)
				: (int) ((long) rotScratch[0] * axisVector[0] >> 16)) + (((rotScratch[1] ^ axisVector[1]) & 0x8000000) != 0
				? -(int) ((long) -rotScratch[1] * axisVector[1] >> 16) : (int) ((long) rotScratch[1] * axisVector[1] >> 16));
		int axisDotAbs = axisDot < 0 ? -axisDot : axisDot;
		int diagonalDot = (((rotScratch[0] ^ diagonalVector[0]) & 0x8000000) != 0 ? -(int) ((long) -rotScratch[0] * diagonalVector[0] >> 16)
				: (int) ((long) rotScratch[0] * diagonalVector[0] >> 16)) + (((rotScratch[1] ^ diagonalVector[1]) & 0x8000000) != 0
				? -(int) ((long) -rotScratch[1] * diagonalVector[1] >> 16) : (int) ((long) rotScratch[1] * diagonalVector[1] >> 16));

		if ( ( diagonalDot < 0 ? -diagonalDot : diagonalDot ) > 46341 ) {
			// Three steps rather than four, so this branch yields 4-6; example: axisDotAbs 65536
			// gives 4 + 3 = 7, clamped to 6.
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
	 * and mirroring columns 4-7 onto 3-0. Returns the row unchanged when isFinished is set.
	 */
	public int spriteIndex(int col, int row)
	{
		if ( isFinished ) {
			return row;
		}
		if ( row >= 4 ) {
			row -= 4;
		}
		if ( col >= 4 ) {
			// Mirrored columns reuse the frames of columns 0-3; pocketZone() supplies the matching
			// transform for drawing.
			col = 8 - col - 1;  // mirror: 4->3, 5->2, 6->1, 7->0
		}
		return row * 4 + col;
	}

	/**
	 * Returns the sprite transform for the half of the grid that the column and row fall in:
	 * 6 for both in 4-7, 5 for the row only, 3 for the column only, else 0.
	 */
	public int pocketZone(int col, int row)
	{
		if ( isFinished ) {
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
		// On a dirty paint the mask is rebuilt from nothing; otherwise bits of unchanged balls
		// carry over from the previous paint.
		if ( dirty ) {
			visibleMask = 0;
		}

		int visibleCount = 0;
		for ( int i1 = 0; i1 < Playfield.ballCount; i1++ )
		{
			if ( dirty ) {
				sortedIndex[ i1 ] = i1;
			}

			// Balls whose advance bit is clear are pushed to the maximum depth and hidden.
			if ( ( Playfield.advance & 1 << i1 ) != 0 ) {
				// Re-project only when everything is dirty or this ball has changed
				if ( dirty || ( Playfield.accumulate & 1 << i1 ) != 0 ) {
					// Depth defaults to 256.0, which the later clamp turns into the farthest
					// sprite frame, until project() overwrites it.
					screenPoints[ i1 ][ 2 ] = 16777216;
					visibleMask &= ~( 1 << i1 );
					MatrixMath.project( screenPoints[ i1 ], Playfield.isInPlace[ i1 ] );
					visibleMask |= 1 << i1;
					visibleCount++;

					if ( ballNumber == 0 ) {
						// The overhead view draws every ball at one fixed depth, so all use the
						// same frame size.
						screenPoints[ i1 ][ 2 ] = 50462;
					}
					else if ( Playfield.isInPlace[ i1 ][ 2 ] < 0 )
					{
						// Below the table surface: hide balls farther than 36.0 from the camera point on either axis
						int dx = Playfield.isInPlace[ i1 ][ 0 ] - ballPositions[ ballNumber ][ 3 ][ 0 ];
						dx = dx < 0 ? -dx : dx;
						int dy = Playfield.isInPlace[ i1 ][ 1 ] - ballPositions[ ballNumber ][ 3 ][ 1 ];
						dy = dy < 0 ? -dy : dy;
						// 2359296 is 36.0 in 16.16 fixed point; the test uses the larger of the
						// two axis distances.
						if ( ( dx > dy ? dx : dy ) > 2359296 ) {
							visibleMask &= ~( 1 << i1 );
							// Counts only visible re-projected balls; a count of zero on a clean
							// paint skips the re-sort below.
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

		if ( ballNumber == 0 ) {
			// Project two table corners to build the overhead clip rectangle
			cameraTarget[0] = TableLayout.cornerPoints[0][0];
			cameraTarget[1] = TableLayout.cornerPoints[0][1];
			// 81920 is 1.25 in 16.16, the same height used as the resting height of a ball in the
			// shadow test below.
			cameraTarget[2] = 81920;
			MatrixMath.project( projectedPoints[0], cameraTarget );
			cameraTarget[0] = TableLayout.cornerPoints[1][0];
			cameraTarget[1] = TableLayout.cornerPoints[1][1];
			cameraTarget[2] = 81920;
			MatrixMath.project( projectedPoints[1], cameraTarget );
			// Integer pixel coordinates are taken from the projected corners, widened by 2 pixels
			// on each side, hence +4 on width and height.
			clipRect2[0] = ( projectedPoints[0][0] < 0 ? -( -projectedPoints[0][0] >> 16 ) : projectedPoints[0][0] >> 16 ) - 2;
			clipRect2[1] = ( projectedPoints[1][1] < 0 ? -( -projectedPoints[1][1] >> 16 ) : projectedPoints[1][1] >> 16 ) - 2;
			clipRect2[2] = ( projectedPoints[1][0] - projectedPoints[0][0] < 0 ? -( -( projectedPoints[1][0] - projectedPoints[0][0] ) >> 16 ) : projectedPoints[1][0] - projectedPoints[0][0] >> 16 ) + 4;
			clipRect2[3] = ( projectedPoints[0][1] - projectedPoints[1][1] < 0 ? -( -( projectedPoints[0][1] - projectedPoints[1][1] ) >> 16 ) : projectedPoints[0][1] - projectedPoints[1][1] >> 16 ) + 4;
		}
		else if ( dirty || visibleCount > 0 )
		{
			// Sort the ball slots by depth so that distant balls are drawn first
			sortByDepth( sortedIndex, screenPoints );
			// Cleared only after a non-overhead sort, so the overhead view keeps re-projecting
			// every ball on each paint.
			dirty = false;
		}

		if ( ballShadowSprite != null ) {
			for ( int i2 = 0; i2 < Playfield.ballCount; i2++ ) {
				// The overhead view draws in slot order; other views use the depth-sorted order.
				int i = ballNumber == 0 ? i2 : sortedIndex[ i2 ];
				if ( ( visibleMask & 1 << i ) != 0 ) {
					int x = screenPoints[ i ][ 0 ] < 0 ? -( -screenPoints[ i ][ 0 ] >> 16 ) : screenPoints[ i ][ 0 ] >> 16;
					int y = screenPoints[ i ][ 1 ] < 0 ? -( -screenPoints[ i ][ 1 ] >> 16 ) : screenPoints[ i ][ 1 ] >> 16;
					if ( ballNumber != 0 ) {
						// Only balls resting at table height (81920, 1.25) get a shadow.
						if ( Playfield.isInPlace[ i ][ 2 ] == 81920 ) {
							// Frame chosen from the projected depth
							int scaled = screenPoints[ i ][ 2 ] * ballShadowSprite.frameWidth;
							int depthFrame = scaled < 0 ? -( -scaled >> 16 ) : scaled >> 16;
							depthFrame = depthFrame < 0 ? 0 : depthFrame > ballShadowSprite.frameWidth - 1 ? ballShadowSprite.frameWidth - 1 : depthFrame;
							int shadowFrame = ballShadowSprite.frameWidth - 1 - depthFrame;
							int shadowX = x - ( ballShadowSprite.getWidth2( shadowFrame ) >> 1 );
							// Shadow is positioned by the height difference between the ball frame
							// and the shadow frame, aligning their vertical centres with the ball.
							int shadowY = y + ( ballSprites[0].getHeight2( shadowFrame ) - ballShadowSprite.getHeight2( shadowFrame ) >> 1 );
							ballShadowSprite.drawFrame( g, shadowFrame, shadowX, shadowY );
						}
					}
					else {
						// Overhead view: offset by the ball's table position, clipped to the table rectangle
						int tableX = Playfield.isInPlace[ i ][ 0 ] < 0 ? -( -Playfield.isInPlace[ i ][ 0 ] >> 16 ) : Playfield.isInPlace[ i ][ 0 ] >> 16;
						// In the overhead view the cueSprite is drawn per ball, shifted by table
						// x/12 and -y/18 and clipped to clipRect2.
						int cueX = x + ( tableX / 12 - ( cueSprite.getWidth2( 0 ) >> 1 ) );
						int tableY = Playfield.isInPlace[ i ][ 1 ] < 0 ? -( -Playfield.isInPlace[ i ][ 1 ] >> 16 ) : Playfield.isInPlace[ i ][ 1 ] >> 16;
						int cueY = y + ( -tableY / 18 - ( cueSprite.getHeight2( 0 ) >> 1 ) );
						cueSprite.drawFrameClipped( g, 0, cueX, cueY, clipRect2 );
					}
				}
			}
		}
		for ( int i2 = 0; i2 < Playfield.ballCount; i2++ ) {
			int i = ballNumber == 0 ? i2 : sortedIndex[ i2 ];
			if ( ( visibleMask & 1 << i ) != 0 ) {
				int sheet = Playfield.getBallSprite( i, currentShot );
				int x = screenPoints[ i ][ 0 ] < 0 ? -( -screenPoints[ i ][ 0 ] >> 16 ) : screenPoints[ i ][ 0 ] >> 16;
				int y = screenPoints[ i ][ 1 ] < 0 ? -( -screenPoints[ i ][ 1 ] >> 16 ) : screenPoints[ i ][ 1 ] >> 16;

				// Frame chosen from the projected depth
				int scaled = screenPoints[ i ][ 2 ] * ballSprites[ sheet ].frameWidth;
				int depthFrame = scaled < 0 ? -( -scaled >> 16 ) : scaled >> 16;
				depthFrame = depthFrame < 0 ? 0 : depthFrame > ballSprites[ sheet ].frameWidth - 1 ? ballSprites[ sheet ].frameWidth - 1 : depthFrame;
				int i3 = ballSprites[ sheet ].frameWidth - 1 - depthFrame;
				// Any exception while drawing one ball is swallowed so the remaining balls are
				// still drawn.
				try
				{
					short width = ballSprites[ sheet ].getWidth2( i3 );
					short height = ballSprites[ sheet ].getHeight2( i3 );
					ballSprites[ sheet ].drawFrame( g, i3, x - ( width >> 1 ), y - ( height >> 1 ) );

					if ( Playfield.isPast8( i ) )
					{
						if ( ( Playfield.accumulate & 1 << i ) != 0 ) {
							// Angles are recomputed only for balls flagged in accumulate; others
							// reuse the stored angleX and angleY.
							updateBallAngles( i );
						}
						int max = angleX[ i ];
						// angleX is clamped to the frames available in the overlay sheet matching
						// this frame size.
						max = max < 0 ? 0 : max > ballShadows[ i3 ].frameWidth - 1 ? ballShadows[ i3 ].frameWidth - 1 : max;
						ballShadows[ i3 ].drawFrameFlipped( g, max, x - ( ballShadows[ i3 ].getWidth2( max ) >> 1 ), y - ( ballShadows[ i3 ].getHeight2( max ) >> 1 ), angleY[ i ] );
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
			// The same value toScreenX(4) is passed for both x and y.
			backButton.drawFrame(g, 0, toScreenX(4), toScreenX(4));
		}
	}

	/**
	 * Renders the complete table scene: camera, background images, table, aim circle, balls,
	 * and the layers drawn by paint() and paintGuide().
	 */
	public void paintScene(Graphics g )
	{
		// The camera must be set before any projection in drawTable() or paintBalls().
		setCamera( ballNumber );

		if ( !finished2 ) {
			updateTarget();
		}

		if ( SpriteSheet.clipDirty ) {
			// Resets the clip to twice the screen size after a sprite draw left a narrower clip.
			g.setClip( 0, 0, screenWidth * 2, screenHeight * 2 );
			SpriteSheet.clipDirty = false;
		}
		if ( ballNumber != 0 ) {
			// Transform 2 is the mirror transform passed to drawRegion for camera positions
			// flagged in flipScreen.
			int mirror = flipScreen[ballNumber] == 1 ? 2 : 0;

			if ( feltImage != null ) {
				// Anchor 20 is TOP|LEFT.
				g.drawRegion( feltImage, 0, 0, feltImage.getWidth(), feltImage.getHeight(), mirror, 0, 0, 20 );
			} else {
				ColorSetter.setColor( g, 0 );
				g.fillRect( 0, 0, screenWidth, screenHeight - imageHeight );
			}
			if ( backdropImage != null ) {
				try
				{
					// Failures drawing the backdrop region are ignored so the rest of the scene
					// still draws.
					g.drawRegion( backdropImage, 0, 0, screenWidth, imageHeight, mirror, 0, imageOffset, 20 );
				}
				catch ( Exception e )
				{
				}
			}
		}
		else {
			// In the overhead view the backdrop scrolls with the camera height, camera Y and drag
			// offset.
			int backdropY = -cameraHeightScale + cameraY + dragY2;

			if ( backdropImage != null ) {
				g.drawImage( backdropImage, 0, backdropY, 20 );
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
			if ( Playfield.aimTolerance > 0 && ( gameState.applyWall == 5 || gameState.applyWall == 12 ) ) {
				int dist1 = Playfield.snapshotPos[0] - Playfield.isInPlace[0][0];
				// dist1 and dist2 hold the same x difference here, so their product is its square
				// in 16.16.
				int dist2 = Playfield.snapshotPos[0] - Playfield.isInPlace[0][0];
				dist1 = (int) ((long) dist1 * dist2 >> 16);
				dist2 = Playfield.snapshotPos[1] - Playfield.isInPlace[0][1];
				dist1 += (int) ((long) dist2 * (Playfield.snapshotPos[1] - Playfield.isInPlace[0][1]) >> 16);

				// Square root of the summed squares gives the cue ball's distance from the
				// snapshot position.
				dist1 = FixedMath.sqrt( dist1 );
				drawCircle( g, Playfield.snapshotPos[0], Playfield.snapshotPos[1], 81920, Playfield.aimTolerance, dist1 < Playfield.aimTolerance ? 0xff00 : 0xff0000 );
			}
		}
		paintBalls( g );

		paint( g );

		paintGuide( g );
	}

	/**
	 * Draws text horizontally centered on the screen at the given Y position using the specified font.
	 */
	public static void drawCentered(Graphics g,Font2 font,String string,int y)
	{
		short length = font.stringWidth(string);
		// Centred by halving the spare width; text wider than the screen gets a negative x.
		font.drawString(g, string, screenWidth - length >> 1, y, clipRect);
	}

	/**
	 * Selects the title and bottom status texts and their icons for the given code, and flags
	 * the texts that changed.
	 */
	public static void setStatusMessages(int code)
	{
		// Codes not listed leave both texts null, clearing them.
		String next = null;
		String next2 = null;
		switch ( code ) {
			case -1:
				// Concatenating with empty strings yields a new String with the same content.
				next2 = new StringBuffer().append("").append(Localizer.getString(226)).append("").toString();
				bottomTextY = 1;
				break;
			case 1:
			case 2:
			case 3:
				next = new StringBuffer().append("").append(Localizer.getString(227)).append("").toString();
				titleIcon = 5;
				// applyWall at most 1 with no pending rest selects string 229; otherwise 228.
				if ( gameState.applyWall <= 1 && !Playfield.waitingRest ) {
					next2 = new StringBuffer().append("").append(Localizer.getString(229)).append("").toString();
					bottomTextY = 4;
				}
				else {
					next2 = new StringBuffer().append("").append(Localizer.getString(228)).append("").toString();
					bottomTextY = 2;
				}
				break;
			case 4:
				next2 = new StringBuffer().append("").append(Localizer.getString(229)).append("").toString();
				bottomTextY = 4;
				break;
			case 5:
				next = new StringBuffer().append("").append(Localizer.getString(230)).append("").toString();
				titleIcon = 0;
				if ( MenuScreen.mode != 4 ) {
					next2 = new StringBuffer().append("").append(Localizer.getString(231)).append("").toString();
					bottomTextY = 3;
				}
				break;
			case 6:
				// In modes 3 and 4 the title is skipped while replayWait is 0.
				if ( !( ( Playfield.mode == 3 || Playfield.mode == 4 ) && Playfield.replayWait == 0 ) ) {
					next = new StringBuffer().append("").append(Localizer.getString(232)).append("").toString();
					titleIcon = 6;
				}
				next2 = new StringBuffer().append("").append(Localizer.getString(229)).append("").toString();
				bottomTextY = 4;
				break;
			case 8:
				next = new StringBuffer().append("").append(Localizer.getString(233)).append("").toString();
				titleIcon = 0;
				next2 = new StringBuffer().append("").append(Localizer.getString(229)).append("").toString();
				bottomTextY = 4;
				break;
			case 9:
			case 10:
				next = new StringBuffer().append("").append(Localizer.getString(227)).append("").toString();
				titleIcon = 5;
				next2 = new StringBuffer().append("").append(Localizer.getString(229)).append("").toString();
				bottomTextY = 4;
				break;
			case 12:
				next = new StringBuffer().append("").append(Localizer.getString(230)).append("").toString();
				titleIcon = 0;
				next2 = new StringBuffer().append("").append(Localizer.getString(231)).append("").toString();
				bottomTextY = 3;
				break;
			case 13:
			case 14:
				next = new StringBuffer().append("").append(Localizer.getString(134)).append("").toString();
				titleIcon = 0;
				next2 = new StringBuffer().append("").append(Localizer.getString(133)).append("").toString();
				bottomTextY = 2;
				break;
			case 15:
				next = new StringBuffer().append("").append(Localizer.getString(232)).append("").toString();
				titleIcon = 6;
				break;
			default:
				break;
		}

		// The change flags are only ever set here, never cleared, and a null text does not set
		// them.
		if ( next != null && !next.equals(titleText) ) {
			showLabelA = true;
		}

		if ( next2 != null && !next2.equals(bottomText) ) {
			bottomTextFade = true;
		}

		titleText = next;

		bottomText = next2;
	}
}
