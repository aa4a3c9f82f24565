package billiards;
import com.dorbeno.j2me.lib.sys.Application;

public class PoolGame extends GameScreen2 implements Listener{

	public static Playfield gameState;
	public static boolean hasLoaded = false;
	
	public static int currentShot = 0, gameType = -1;
	public static int[] scores = new int[2];
	public static int aimStep2 = 1, ballSize = 64;
	public static int aimOffsetY = 0, frame = 0, ballSpinStrength = 32768;
	public static ImageCache ballSet, hud;
	public static boolean finished2 = false;
	public static Font2 font, largeFont = null;
	public static final String[] ballColorNames = {"white",	"yellow", "blue", "red", "purple", "orange", "green", "wine", "black"};
	public static final String[] modeNames = { "", "practice", "time", "trick", "talent", "venue" };
	public static final String[][] optionNames = 
		{ 
			{"8BallUK", "8BallUS", "9Ball", "Straight", "Killer"},
			{""},
			{"0","1","2","3","4","5","6","7"},
			{"impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw", "tight_angle", "minefield", "middle_pocket_9ball" },
			{""},
			{""},
		};
	
	public static final int[] ballWeights = { 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final int[] timeLimits = { 120000, 120000, 120000, 120000, 115000, 100000, 145000, 120000 };
	public static final int[] bonusPoints = {};
	public static int[][] bestScores = new int[2][3];
	public static int[][] bestScores2 = new int[2][3];
	public static String message = new String();
	public static int category = 2;
	public static boolean paused = false;
	public static ClipView listLayer = new ClipView(true);
	public static ClipView dialogLayer = new ClipView(true);
	private int elapsedTime = 0, blinkInterval = 500;
	private static boolean highlightOn = false;

	public static int aimStep = 0, ballNumber = 0, activeBall = 0, selectedIndex = -1, messageIndex = -1, aimMode = 1;
	public static boolean aimLocked = false;
	public static byte[] savedState;
	public static final int[] speedScales = { 256, 2048, 16384 };
	
	private static int idleTimer = 0;
	private int lastShot = 0;
	private static boolean forceRetry = false;	
	public static int pauseFrames = 0;

	private static int[] aimPoint = new int[2];
	private static int[] aimDirection = new int[2];
	private static int[] tempVec = new int[2];

	public static int cameraY = 0;
	public static int cameraHeightScale = 0;
	public static int dragY2 = 0;
	public static boolean aimAdjusted = false;
	public static int[] aimAngles = new int[3];
	public static boolean dirty = true;
	
	public void update() {
		if (Application.suspended) {
			return;
		}
		// While pauseFrames counts down, frameTime and frameStep are forced to 0, so timers and
		// physics do not advance on those frames.
		if (pauseFrames > 0) {
			Application.frameTime = Application.frameStep = 0;
			pauseFrames--;
		}

		advanceTimers();

		if (paused) {
			return;
		} else {
			// highlightOn toggles every blinkInterval ms. Subtracting the interval instead of
			// resetting to zero carries the leftover time into the next period.
			elapsedTime += Application.frameTime;
			if (elapsedTime > blinkInterval) {
				highlightOn = !highlightOn;
				elapsedTime -= blinkInterval;
			}

			idleTimer -= Application.frameTime;
		}
		
		final int dt = Application.frameStep;
		
		if (aimMode == 0) {
			// Products below are 16.16 fixed-point multiplies
			switch (gameState.applyWall) {

			case 0: {				

				gameState.updateIdlePhase();

				if (gameState.doubleTurn && !gameState.finished) {
					if (gameState.canStep > 65536)
						gameState.aimBall();
				} else if ((keyState & 0x10) != 0 && !aimLocked) {
					if (gameState.waitingRest)
						setPhase(10);
					else
						setPhase(1);
				}				

			}

			break;

			case 1:

				if ((keyState & 0x2) != 0) {
					// Fixed-point step: dt times the speed scale, shifted down 16 bits. With scale
					// 2048, a 50 ms frame turns the angle by 50*2048>>16 = 1 unit; with 16384 it
					// turns by 12. aimStep picks the row of speedScales, so it must stay in 0..2.
					ballSize += ((dt ^ speedScales[aimStep]) & 0x8000000) != 0
							? -(int) ((long) -dt * speedScales[aimStep] >> 16)
							: (int) ((long) dt * speedScales[aimStep] >> 16);
					aimAdjusted = false;
				}

				if ((keyState & 0x4) != 0) {
					ballSize -= ((dt ^ speedScales[aimStep]) & 0x8000000) != 0
							? -(int) ((long) -dt * speedScales[aimStep] >> 16)
							: (int) ((long) dt * speedScales[aimStep] >> 16);

					aimAdjusted = false;
				}

				// Wrap the aim angle into 0..65536
				while (ballSize < 0)
					ballSize += 65537;

				while (ballSize > 65536)
					ballSize -= 65537;

				if ((keyState & 0x10) != 0) {
					setPhase(2);
				}

				break;

			case 2:

				if ((keyState & 0x2) != 0)
					aimOffsetY -= ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) (-dt * 65536L >> 16)
							: (int) (dt * 65536L >> 16);

				if ((keyState & 0x4) != 0)
					aimOffsetY += ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) (-dt * 65536L >> 16)
							: (int) (dt * 65536L >> 16);

				if ((keyState & 0x1) != 0)
					frame += ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) (-dt * 65536L >> 16)
							: (int) (dt * 65536L >> 16);

				if ((keyState & 0x8) != 0)
					frame -= ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) (-dt * 65536L >> 16)
							: (int) (dt * 65536L >> 16);

				aimOffsetY = aimOffsetY < -65536 ? -65536
						: aimOffsetY > 65536 ? 65536 : aimOffsetY;
				frame = frame < -65536 ? -65536 : frame > 65536 ? 65536
						: frame;
				final int aimTime = aimOffsetY < 0 ? -aimOffsetY : aimOffsetY;
				final int t2 = frame < 0 ? -frame : frame;

				// Keep the spin point inside the diamond |x| + |y| <= 1
				if (aimTime + t2 > 65536) {

					if (aimTime > t2)
						frame = (frame > 0 ? 1 : frame < 0 ? -1 : 0)
						* (65536 - aimTime);
					else
						aimOffsetY = (aimOffsetY > 0 ? 1 : aimOffsetY < 0 ? -1
								: 0) * (65536 - t2);
				}

				if ((keyState & 0x10) != 0) {
					setPhase(3);
				}
				break;

			case 3:


				if ((keyState & 0x10) != 0) {
					// ballSize is shifted by 8 before the sine call. Adding 4194304 (which is
					// 16384 << 8) offsets the second call by a quarter of the 0..65536 range, so
					// aimAngles[1] holds the matching cosine-like component.
					aimAngles[0] = -FixedMath.sin(ballSize << 8);
					aimAngles[1] = FixedMath.sin((ballSize << 8) + 4194304);
					ballSpinStrength = scaleShotValue(ballSpinStrength, 28);

					aimOffsetY = scaleShotValue(aimOffsetY, 3);
					frame = scaleShotValue(frame, 3);

					// The table is saved before the shot only when the selected slot is taken.
					// Case 5 later uses savedState to restore the table in modes 1, 3 and 4.
					if (!gameState.isSlotFree(selectedIndex)) {
						gameState.waitingRest = false;
						savedState = gameState.scores();
					}

					gameState.applyShot(aimAngles, ballSpinStrength, aimOffsetY, frame);

					if (gameState.isSlotFree(selectedIndex)) {

						// A selectedIndex of -1 falls back to ball 0. Both targetBall and hitBall
						// are set to -1 in the other branch.
						gameState.targetBall = (selectedIndex != -1) ? selectedIndex : 0;
						gameState.hitBall = TrackGeometry.quadrantOf(gameState.isInPlace[gameState.targetBall]);
						ballNumber = 0;

						// On shot 0, a target of ball 8 goes to phase 14 rather than the usual
						// phase 13.
						if (0 == currentShot && 8 == gameState.targetBall)
							setPhase(14);
						else
							setPhase(13);

					} else {
						gameState.hitBall = gameState.targetBall = -1;
						setPhase(4);
					}
				} else {
					if ((keyState & 0x1) != 0)
						ballSpinStrength += ((dt ^ 0x5555) & 0x8000000) != 0 ? -(int) (-dt * 21845L >> 16)
								: (int) (dt * 21845L >> 16);

					if ((keyState & 0x8) != 0)
						ballSpinStrength -= ((dt ^ 0x5555) & 0x8000000) != 0 ? -(int) (-dt * 21845L >> 16)
								: (int) (dt * 21845L >> 16);

					ballSpinStrength = ballSpinStrength < 0 ? 0
							: ballSpinStrength > 65536 ? 65536
									: ballSpinStrength;
				}

				break;

			case 4:
			case 6:

				if (idleTimer < 0 || forceRetry) {

					// Once five or more bits of accumulate are set, the retry logic stops and
					// simply waits another 4 seconds.
					if (FixedMath.bitCount(gameState.accumulate) >= 5) {
						ballNumber = 0;
						idleTimer = 4000;
					} else {

						final int ball = gameState.findSlot();
						if (ball != lastShot) {
							lastShot = ball;
						}

						final boolean visible = isBallVisible(ball);

						// A new target pocket is chosen only when a retry is forced or the ball is
						// out of view. Otherwise the current choice is kept until the next timer
						// expiry.
						if (forceRetry || !visible) {
							forceRetry = false;
							final int oldBall = ballNumber;
							ballNumber = chooseTargetPocket(ball);
							idleTimer = 1000;
						}
					}
				}

				break;

			case 5:

				if ((keyState & 0x10) != 0) {

					if (MenuScreen.mode == 4) {
						checkRoundEnd();
					} else if (gameState.finished) {
						setPhase(12);
					} else {
						switch (gameState.mode) {

						case 0:

							// In mode 0 on shot 4, the next phase depends on whether contacts()
							// equals advanceSide. Phase 18 is used when they match, phase 0
							// otherwise.
							if (currentShot == 4) {
								if (gameState.contacts() == gameState.advanceSide)
									setPhase(18);
								else
									setPhase(0);
								break;
							}

							// When a message is pending, phase 15 is queued to follow phase 0 and
							// messageIndex starts at 0.
							if (hasMessage()) {
								messageIndex = 0;
								setPendingPhase(15);
							} else
								setPendingPhase(0);

							setPhase(0);

							break;

						case 1:

							gameState.restoreState(savedState);
							setPhase(9);

							break;

						case 3:
						case 4: {
							// Restoring the saved table must not change the current shot
							final int shot = currentShot;
							gameState.restoreState(savedState);
							currentShot = shot;
							setPhase(0);
							break;
						}

						default:
							setPhase(0);
						}
					}
				}

				if (gameState.mode == 0 && aimMode == 0 && gameState.canStep > 163840 && gameState.doubleTurn && !gameState.turnEnded && !gameState.finished && MenuScreen.mode != 4) {
					gameState.aimBall();
				}

				break;

			case 8:

				if (ballNumber == 0) {

					if ((keyState & 0x2) != 0) {
						cameraY += 8;
						dirty = true;
					}

					if ((keyState & 0x4) != 0) {
						cameraY -= 8;
						dirty = true;
					}

					// cameraY is clamped to ±cameraHeightScale, shifted by -dragY2, before the
					// view rectangle is set.
					cameraY = cameraY < -cameraHeightScale - dragY2 ? -cameraHeightScale
							- dragY2
							: cameraY > cameraHeightScale - dragY2 ? cameraHeightScale
									- dragY2
									: cameraY;

					MatrixMath.setRect(0, cameraY, screenWidth, screenHeight);

				}

				break;

			case 9:

				if ((keyState & 0x10) != 0)
					setPhase(10);

				break;

			case 10:

				// In this phase the active ball is marked in the advance bitmask and its z
				// component is pinned to 81920, which is 1.25 in 16.16.
				gameState.advance |= (1 << activeBall);
				gameState.isInPlace[activeBall][2] = 81920;

				// ref1 and ref2 start at zero every frame, so only the keys held this frame move
				// the ball. Each key gives a step of about 10 units per millisecond in 16.16.
				int ref1 = 0;
				int ref2 = 0;

				if ((keyState & 0x2) != 0) {
					ref1 += ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
							: (int) (dt * 655360L >> 16);
					dirty = true;
				}

				if ((keyState & 0x4) != 0) {
					ref1 -= ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
							: (int) (dt * 655360L >> 16);
					dirty = true;
				}

				if ((keyState & 0x1) != 0) {
					ref2 += ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
							: (int) (dt * 655360L >> 16);
					dirty = true;
				}

				if ((keyState & 0x8) != 0) {
					ref2 -= ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
							: (int) (dt * 655360L >> 16);
					dirty = true;
				}

				// ref2 moves the ball along aimPoint and ref1 moves it along aimDirection. Each is
				// a 16.16 product added to the current position.
				gameState.isInPlace[activeBall][0] = gameState.isInPlace[activeBall][0]
						+ (((aimPoint[0] ^ ref2) & 0x8000000) != 0 ? -(int) ((long) -aimPoint[0] * ref2 >> 16)
								: (int) ((long) aimPoint[0] * ref2 >> 16));
				gameState.isInPlace[activeBall][1] = gameState.isInPlace[activeBall][1]
						+ (((aimPoint[1] ^ ref2) & 0x8000000) != 0 ? -(int) ((long) -aimPoint[1] * ref2 >> 16)
								: (int) ((long) aimPoint[1] * ref2 >> 16));

				gameState.isInPlace[activeBall][0] = gameState.isInPlace[activeBall][0]
						+ (((aimDirection[0] ^ ref1) & 0x8000000) != 0 ? -(int) ((long) -aimDirection[0] * ref1 >> 16)
								: (int) ((long) aimDirection[0] * ref1 >> 16));
				gameState.isInPlace[activeBall][1] = gameState.isInPlace[activeBall][1]
						+ (((aimDirection[1] ^ ref1) & 0x8000000) != 0 ? -(int) ((long) -aimDirection[1] * ref1 >> 16)
								: (int) ((long) aimDirection[1] * ref1 >> 16));

				// Limit where the ball in hand may be placed
				if (gameState.mode != 1 && gameState.finishShot()) {

					// First the position is clamped to a box. Then it is pulled back if its offset
					// from TrackGeometry.centerOffset is too far. The pullback scales the offset
					// by 512579/65536, about 7.8.
					gameState.isInPlace[activeBall][0] = gameState.isInPlace[activeBall][0] < -512579 ? -512579
							: gameState.isInPlace[activeBall][0] > 512579 ? 512579
									: gameState.isInPlace[activeBall][0];
					gameState.isInPlace[activeBall][1] = gameState.isInPlace[activeBall][1] < -2098050 ? -2098050
							: gameState.isInPlace[activeBall][1] > -1585471 ? -1585471
									: gameState.isInPlace[activeBall][1];

					tempVec[0] = gameState.isInPlace[activeBall][0] - TrackGeometry.centerOffset[0];
					tempVec[1] = gameState.isInPlace[activeBall][1] - TrackGeometry.centerOffset[1];

					if (MatrixOps.dot(tempVec, tempVec) > 512579) {
						gameState.isInPlace[activeBall][0] = TrackGeometry.centerOffset[0]
								+ (((tempVec[0] ^ 0x7d243) & 0x8000000) != 0 ? -(int) (-tempVec[0] * 512579L >> 16)
										: (int) (tempVec[0] * 512579L >> 16));
						gameState.isInPlace[activeBall][1] = TrackGeometry.centerOffset[1]
								+ (((tempVec[1] ^ 0x7d243) & 0x8000000) != 0 ? -(int) (-tempVec[1] * 512579L >> 16)
										: (int) (tempVec[1] * 512579L >> 16));
					}

				} else if (gameState.mode != 1 && (gameState.placementLimited() || !gameState.isSpecialMode())) {

					gameState.isInPlace[activeBall][1] = gameState.isInPlace[activeBall][1] < -2939377 ? -2939377
							: gameState.isInPlace[activeBall][1] > -1585471 ? -1585471
									: gameState.isInPlace[activeBall][1];
					gameState.isInPlace[activeBall][0] = gameState.isInPlace[activeBall][0] < -1455819 ? -1455819
							: gameState.isInPlace[activeBall][0] > 1455819 ? 1455819
									: gameState.isInPlace[activeBall][0];

				} else {
					gameState.isInPlace[activeBall][0] = gameState.isInPlace[activeBall][0] < -1455819 ? -1455819
							: gameState.isInPlace[activeBall][0] > 1455819 ? 1455819
									: gameState.isInPlace[activeBall][0];
					gameState.isInPlace[activeBall][1] = gameState.isInPlace[activeBall][1] < -2939377 ? -2939377
							: gameState.isInPlace[activeBall][1] > 2939377 ? 2939377
									: gameState.isInPlace[activeBall][1];
				}

				// placeBall runs every frame of this phase, so the ball always reflects the
				// clamped position.
				gameState.placeBall(gameState.isInPlace[activeBall], activeBall);

				if ((keyState & 0x10) != 0) {
					if (gameState.mode == 1)
						setPhase(9);
					else
						setPhase(1);
				}

				break;

			case 11:

				if ((keyState & 0x10) != 0)
					handleLevelEnd();

				break;

			case 12:

				if ((keyState & 0x10) != 0 && gameState.canStep > 65536) {
					if (MenuScreen.mode == 1) {

						// This is a best-of-aimStep2 check. With aimStep2=3, a side needs 2 wins,
						// so play continues while both scores are below 2.
						if (scores[0] < (aimStep2 / 2) + 1
								&& scores[1] < (aimStep2 / 2) + 1) {
							startGame(gameType);
						} else if (gameState.mode == 0
								|| gameState.mode == 2) {
							setPhase(16);
						} else
							checkRoundEnd();

					} else if (MenuScreen.mode == 0) {
						if (scores[0] < (aimStep2 / 2) + 1
								&& scores[1] < (aimStep2 / 2) + 1)
							startGame(gameType);
						else if (currentShot != 4)
							setPhase(16);
						else
							checkRoundEnd();
					} else if (MenuScreen.mode == 2 && gameState.mode == 2) {
						setPhase(16);
					} else
						checkRoundEnd();
				}

				break;

			case 16:
				if ((keyState & 0x10) != 0 && gameState.canStep > 65536)
					checkRoundEnd();
				break;

			case 17:

				// This phase accepts a key press after canStep exceeds 13107, which is 0.2 in
				// 16.16. The other phases wait for 1.0.
				if ((keyState & 0x10) != 0 && gameState.canStep > 13107)
					setPhase(0);

				break;

			case 18:
				if ((keyState & 0x10) != 0 && gameState.canStep > 65536)
					setPhase(0);

				break;

			}
		}
		// The table simulation advances only in aim mode 0, after the phase logic for this frame
		// has run.
		if (aimMode == 0)
			gameState.update();
		// The aim is recomputed only during phases 1 to 3, when no double turn is active, and only
		// while aimAdjusted is false. Arrow input in phase 1 clears that flag.
		if ((aimMode == 0 || aimMode == 1) && !aimAdjusted) {
				if (!gameState.doubleTurn && gameState.applyWall >= 1
						&& gameState.applyWall <= 3)
					updateAim();
		}
	}

}
