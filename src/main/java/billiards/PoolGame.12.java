package billiards;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public class PoolGame extends GameScreen2 implements Listener {
	public static Playfield gameState;

	public static boolean hasLoaded = false;

	public static int[] scores = new int[2];

	public static int aimStep2 = 1;

	public static int ballSize = 64;

	public static int aimOffsetY = 0;

	public static int frame = 0;

	public static int ballSpinStrength = 32768;

	public static ImageCache ballSet;

	public static ImageCache ballAnim;

	public static ImageCache hud;

	private static SpriteSheet ballSprite;

	public static Font2 largeFont = null;

	public static final String[] modeNames = { "", "practice", "time", "trick",
			"talent", "venue" };

	public static final String[][] optionNames = {
			{ "8BallUK", "8BallUS", "9Ball", "Straight","Killer" },
			{ "" },
			{ "0", "1", "2", "3", "4", "5", "6", "7" },
			{ "impossibledouble", "zigzag", "basic_screw", "bannanaplant",
					"long_screw", "tight_angle", "minefield",
					"middle_pocket_9ball" }, { "" }, { "" } };

	public static final int[] timeLimits = { 120000, 120000, 120000, 120000,
			115000, 100000, 145000, 120000 };

	public static Menu menu = null;

	public static boolean menuOpen = false;

	public static boolean dialogClosing = false;

	private static boolean highlightOn = false;

	public static int aimStep = 0;

	public static int ballNumber = 0;

	public static boolean available = true;

	public static int lastBallNumber = 1;

	public static int aimMode = 0;

	public static int activeBall = 0;

	public static int selectedIndex = -1;

	public static int messageIndex = -1;

	public static int aimMode2 = 1;

	public static int animOffset = 0;

	public static boolean aimLocked = false;

	private static int keyHoldCountA = 0;

	private static int keyHoldCountB = 0;

	public static byte[] savedState;

	private static int[] aimPoint = new int[2];

	private static int[] aimDirection = new int[2];

	public static boolean aimAdjusted = false;

	public static String titleText;

	public static String bottomText;

	public static int titleIcon;

	public static int bottomTextY;

	public static boolean showLabelA = true;

	public static boolean bottomTextFade = true;

	private static int fadeLevel = 65536;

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

	public void paintTexts(Graphics g) {
		int bannerY = GameScreen2.screenHeight - Scene.frameImages.getHeight2(0);
		Frontend.barImage.drawFrame(g, 0, 0, Frontend.barOffset);
		if (menuOpen) {
			fadeLevel = 0;
			Frontend.instance.drawBanner(g, 1, bottomText, bannerY, 0,
					bottomTextY);
		} else {
			fadeLevel = 65536 - animOffset;
			// Past 196608 the banners fade over the next 65536 of canStep, so fadeLevel ramps from
			// 0 to 65536 as canStep goes from 196608 to 262144.
			if (gameState.canStep > 196608) {
				fadeLevel = gameState.canStep - 196608 < 0 ? 0
						: gameState.canStep - 196608 > 65536 ? 65536
								: gameState.canStep - 196608;
				// Once fully faded, the labels stay at full level from then on, because the flags
				// are not set back to true here.
				if (fadeLevel == 65536) {
					showLabelA = false;
					bottomTextFade = false;
				}
			}
			if (titleText != null) {
				Frontend.instance.drawBanner(g, 0, titleText, bannerY,
						showLabelA ? fadeLevel : 65536, titleIcon);
			}
			if (bottomText != null) {
				Frontend.instance.drawBanner(g, 1, bottomText, bannerY,
						bottomTextFade ? fadeLevel : 65536, bottomTextY);
			}
		}
	}

	public void render(Graphics g) {
		if (gameState.applyWall == 6 && !Playfield.finished) {
			paintWithBackButton(g);
		} else {
			paintScene(g);
		}
		if (menuOpen) {
			Frontend.instance.paintMenu(g, menu);
			menu.paint(g);
		}
	}

	// Rounds value * scale to the nearest multiple of 65536 (16.16 fixed point), then divides by scale.
	public int scaleRounded(int value, int scale) {
		// Multiplying first keeps the snapping in the scaled domain, e.g. value 11946, scale 3:
		// 35838 + 32768 = 68606, masked to 65536, divided by 3 gives 21845, so the result is
		// always a multiple of 65536 / scale.
		int product = value * scale;
		product += (product < 32768) ? -32768 : 32768;
		// Masking the magnitude rather than the signed value makes negative products round
		// symmetrically with positive ones.
		product = product < 0 ? -(-product & -65536) : product & -65536;
		return product / scale;
	}

	public void keyPressed(int keyCode) {
		try {
			if (Application.paused) {
				return;
			}
			super.keyPressed(keyCode);

			// While the menu is open it takes every key, and the state handling below does not
			// run; -7 closes the menu and puts back the status messages for the current state.
			if (menuOpen && !dialogClosing) {
				if (keyCode == -7) {
					menuOpen = false;
					setStatusMessages(gameState.applyWall);
				} else {
					menu.handleKey(GameScreen2.keyState, -1);
					// keyState is cleared so the menu key is not seen again as a game key.
					GameScreen2.keyState = 0;
				}
				return;
			}

			switch (gameState.applyWall) {

			// There is no break at the end of this case: after the key counting, state 1 carries
			// on into the soft-key handling shared with states 2 and 3.
			case 1:
				// Pressing keys 2 and 4 more than three times each shows the result message and sets the option flag.
				if ((GameScreen2.keyState & 2) != 0) {
					keyHoldCountA++;
				}
				if ((GameScreen2.keyState & 4) != 0) {
					keyHoldCountB++;
				}
				// Keys 1 or 8 reset both counters, so the sequence only counts while neither of
				// them is pressed.
				if ((GameScreen2.keyState & 9) != 0) {
					keyHoldCountA = 0;
					keyHoldCountB = 0;
				}
				if (keyHoldCountA > 3 && keyHoldCountB > 3) {
					showResultMessage();
					Frontend.optionFlag = true;
					// canStep is zeroed so the banner fade in paintTexts starts again from the
					// beginning.
					gameState.canStep = 0;
					keyHoldCountB = 0;
					keyHoldCountA = 0;
				}

			case 2:
			case 3:
				if (keyCode == -6) {
					gotoState(8);
					return;
				}
				if (keyCode == -7) {
					if (gameState.applyWall == 1) {
						if (Playfield.waitingRest) {
							gotoState(10);
							return;
						}
						onShow();
						return;
					}
					// Only states 2 and 3 step back one state; state 1 is handled above.
					if (gameState.applyWall > 1 && gameState.applyWall < 4) {
						gotoState(gameState.applyWall
								- 1);
					}
					return;
				}
				break;

			case 4:
				if (keyCode == -7) {
					onShow();
					return;
				}
				break;

			case 5:
				if (keyCode == -6) {
					keyState |= 0x10;
				}
				if (Frontend.mode != 4
						&& keyCode == -7) {
					onHide();
				}
				break;

			case 6:
				if (keyCode == -6) {
					restoreLastState();
				}
				if (keyCode == -7) {
					onShow();
				}
				break;

			case 8:
				// When aimLocked is set, -6 or key 0x10 closes the screen, then falls through to
				// the -7 check; otherwise it returns to the previous state.
				if (aimLocked) {
					if (keyCode == -6
							|| (keyState & 0x10) != 0) {
						onHide();
					}
				} else if (keyCode == -6
						|| (keyState & 0x10) != 0) {
					gotoState(gameState.prevState);
					return;
				}

				if (keyCode == -7) {
					onShow();
					return;
				}
				break;

			case 9:
				if ((GameScreen2.keyState & 2) != 0) {
					activeBall = findNearestBall(activeBall, aimDirection, false);
				} else if ((GameScreen2.keyState & 4) != 0) {
					activeBall = findNearestBall(activeBall, aimDirection, true);
				} else if ((GameScreen2.keyState & 1) != 0) {
					activeBall = findNearestBall(activeBall, aimPoint, false);
				} else if ((GameScreen2.keyState & 8) != 0) {
					activeBall = findNearestBall(activeBall, aimPoint, true);
				}
				break;

			case 10:
				if (keyCode == -6) {
					gotoState(8);
					return;
				}
				if (keyCode == -7) {
					onShow();
					return;
				}
				break;

			case 12:
				if (keyCode == -6) {
					keyState |= 0x10;
					return;
				}
				if (keyCode == -7) {
					onHide();
				}
				break;
			case 13:
				if ((GameScreen2.keyState & 2) != 0) {
					Playfield.targetBall = findNearestBall(
							Playfield.targetBall, aimDirection, false);
				} else if ((GameScreen2.keyState & 4) != 0) {
					Playfield.targetBall = findNearestBall(
							Playfield.targetBall, aimDirection, true);
				} else if ((GameScreen2.keyState & 1) != 0) {
					Playfield.targetBall = findNearestBall(
							Playfield.targetBall, aimPoint, false);
				} else if ((GameScreen2.keyState & 8) != 0) {
					Playfield.targetBall = findNearestBall(
							Playfield.targetBall, aimPoint, true);
				} else if ((GameScreen2.keyState & 0x10) != 0) {
					gotoState(14);
					break;
				} else if (keyCode == -7) {
					gotoState(3);
				}
				break;
			// hitBall is a cell in a 2 by 3 grid numbered 0..5: even cells are the left column and
			// odd cells the right one, and plus or minus 2 moves one row.
			case 14:
				// Moving left is only allowed from an odd cell, e.g. 3 becomes 2; the clamp keeps
				// the result in 0..4.
				if ((GameScreen2.keyState & 2) != 0
						&& Playfield.hitBall % 2 != 0) {
					Playfield.hitBall = Playfield.hitBall - 1 < 0 ? 0
							: Playfield.hitBall - 1 > 4 ? 4
									: Playfield.hitBall - 1;
				}
				// Moving right is only allowed from an even cell, e.g. 4 becomes 5.
				if ((GameScreen2.keyState & 4) != 0
						&& Playfield.hitBall % 2 == 0) {
					Playfield.hitBall = Playfield.hitBall + 1 < 1 ? 1
							: Playfield.hitBall + 1 > 5 ? 5 : Playfield.hitBall + 1;
				}
				if ((GameScreen2.keyState & 1) != 0 && Playfield.hitBall > 1) {
					Playfield.hitBall = Playfield.hitBall - 2 < 0 ? 0
							: Playfield.hitBall - 2 > 3 ? 3
									: Playfield.hitBall - 2;
				}
				if ((GameScreen2.keyState & 8) != 0
						&& Playfield.hitBall < 4) {
					Playfield.hitBall = Playfield.hitBall + 2 < 2 ? 2
							: Playfield.hitBall + 2 > 5 ? 5 : Playfield.hitBall + 2;
				}
				// The state is captured before moving to state 4, so restoreLastState has this
				// position to return to.
				if ((GameScreen2.keyState & 0x10) != 0) {
					Playfield.waitingRest = false;
					savedState = gameState.captureState();
					gotoState(4);
					break;
				} else if (keyCode == -7) {
					gotoState(13);
				}
				break;
			case 15:
				// Closing the message returns to the state stored in messageIndex.
				if ((GameScreen2.keyState & 0x10) != 0
						|| keyCode == -6) {
					clearMessage();
					gotoState(messageIndex);
				}
				break;
			// playerCount is kept in 2..8; key 1 adds one player and key 8 removes one.
			case 17:
				if ((GameScreen2.keyState & 1) != 0) {
					Playfield.playerCount = Playfield.playerCount + 1 < 2 ? 2
							:  Playfield.playerCount + 1 > 8 ? 8 :  Playfield.playerCount + 1;
				}
				if ((GameScreen2.keyState & 8) != 0) {
					Playfield.playerCount = Playfield.playerCount - 1 < 2 ? 2
							:  Playfield.playerCount - 1 > 8 ? 8 :  Playfield.playerCount - 1;
				}
				break;

			default:
				break;
			}

			if (gameState.applyWall == 8 && aimMode2 == 0) {
				// Ball numbers cycle through 1..14.
				if ((GameScreen2.keyState & 2) != 0 && aimMode == 1) {
					ballNumber++;
					while (ballNumber < 1) {
						ballNumber += 14;
					}
					while (ballNumber > 14) {
						ballNumber -= 14;
					}
				}
				if ((GameScreen2.keyState & 4) != 0 && aimMode == 1) {
					ballNumber--;
					while (ballNumber < 1) {
						ballNumber += 14;
					}
					while (ballNumber > 14) {
						ballNumber -= 14;
					}
				}
				if ((GameScreen2.keyState & 1) != 0 && aimMode == 1) {
					aimMode = 0;
					// The last ball number is kept, so key 8 can bring it back when aimMode
					// returns to 1.
					lastBallNumber = ballNumber;
					ballNumber = 0;
					if (Frontend.optionFlag) {
						gameState.canStep = 0;
						showResultMessage();
					}
				}
				if ((GameScreen2.keyState & 8) != 0) {
					if (aimMode == 0) {
						aimMode++;
						ballNumber = lastBallNumber;
						if (Frontend.optionFlag) {
							gameState.canStep = 0;
							showResultMessage();
						}

					} else if (aimMode == 1) {
						// Zero from findClosestPocket leaves ballNumber unchanged.
						int pocket = findClosestPocket(1, 14);
						if (pocket != 0) {
							ballNumber = pocket;
						}
					}
				}

			}

			if (aimMode2 == 0) {
				if (gameState.applyWall == 1) {
					if ((GameScreen2.keyState & 8) != 0 && aimStep > 0) {
						aimStep--;
					}
					if ((GameScreen2.keyState & 1) != 0 && aimStep < 2) {
						aimStep++;
					}
				}
				if ((gameState.applyWall == 2)) {
					if ((GameScreen2.keyState & 8) != 0) {
						// Each press moves by 11946; releasing the key snaps the value to a
						// multiple of 65536 / 3 in keyReleased.
						frame -= 11946;
					}
					if ((GameScreen2.keyState & 1) != 0) {
						frame += 11946;
					}
					if ((GameScreen2.keyState & 2) != 0) {
						aimOffsetY -= 11946;
					}
					if ((GameScreen2.keyState & 4) != 0) {
						aimOffsetY += 11946;
					}
				}
				if ((gameState.applyWall == 3)) {

					if ((GameScreen2.keyState & 8) != 0) {
						// Each press moves by 512; releasing the key snaps the value to a multiple
						// of 65536 / 28, and the starting value 32768 is already one.
						ballSpinStrength-=512;
					}
					if ((GameScreen2.keyState & 1) != 0) {
						ballSpinStrength+=512;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void keyReleased(int keyCode) {
		try {
			super.keyReleased(keyCode);
			if (aimMode2 == 0) {
				if (gameState.applyWall == 2) {
					// A bit that differs from lastKeyState and was set there is a key that has
					// just been released.
					if ((((GameScreen2.keyState ^ GameScreen2.lastKeyState) & GameScreen2.lastKeyState & 8) != 0)) {
						frame = scaleRounded(frame, 3);
						aimAdjusted = false;
					}
					if ((((GameScreen2.keyState ^ GameScreen2.lastKeyState) & GameScreen2.lastKeyState & 1) != 0)) {
						frame = scaleRounded(frame, 3);
						aimAdjusted = false;
					}
					if ((((GameScreen2.keyState ^ GameScreen2.lastKeyState) & GameScreen2.lastKeyState & 2) != 0)) {
						aimOffsetY = scaleRounded(aimOffsetY, 3);
						aimAdjusted = false;
					}
					if ((((GameScreen2.keyState ^ GameScreen2.lastKeyState) & GameScreen2.lastKeyState & 4) != 0)) {
						aimOffsetY = scaleRounded(aimOffsetY, 3);
						aimAdjusted = false;
					}
				}
				if (gameState.applyWall == 3) {
					if ((((GameScreen2.keyState ^ GameScreen2.lastKeyState) & GameScreen2.lastKeyState & 9) != 0)) {
						ballSpinStrength = scaleRounded(ballSpinStrength, 28);
						aimAdjusted = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This stores the sheets and frames and hides both panels; the panels are shown again only by
	 * showLeftMessage or showRightMessage.
	 */
	public static void setupPanels(ChallengeConfig config,
			SpriteSheet background, SpriteSheet sprite, int leftFrame1, int leftLabel,
			int rightFrame2, int rightLabel) {
		rackState = config;
		panelSprite = background;
		rightPanelVisible = leftPanelVisible = false;
		leftLabelRow = leftLabel;
		rightLabelRow = rightLabel;
		rightFrame = rightFrame2;
		PoolGame.leftFrame = leftFrame1;
		ballSprite = sprite;
	}

	public static void showLeftMessage(String text, int iconFrame, int titleFrame) {
		leftPanel.reset();
		// The panel is reset and laid out again, so bounds hold the size of the new text before
		// paintPanels places it.
		leftPanel.setText(largeFont, text.toUpperCase());
		leftPanel.layout();
		leftPanelVisible = true;
		leftLabelRow = titleFrame;
		PoolGame.leftFrame = iconFrame;
	}

	public static void showRightMessage(String text, int iconFrame, int titleFrame) {
		rightPanel.reset();
		rightPanel.setText(largeFont, text.toUpperCase());
		rightPanel.layout();
		rightPanelVisible = true;
		rightLabelRow = titleFrame;
		rightFrame = iconFrame;
	}

	public static void paintPanels(Graphics g) {
		int centerY = GameScreen2.screenHeight >> 1;
		int leftSpriteX = GameScreen2.toScreenX(4);
		int rightSpriteX = GameScreen2.screenWidth - panelSprite.getWidth2(0) - 3
				- GameScreen2.toScreenX(4);
		int rightPanelX = GameScreen2.toScreenX(4);
		int leftPanelX = GameScreen2.screenWidth - leftPanel.pos.width
				- GameScreen2.toScreenX(4);
		// The left group sits above the centre line and the right group below it, so the two
		// panels do not overlap.
		int leftY = centerY - panelSprite.getHeight2(0) * 3 / 2;
		int rightY = centerY + GameScreen2.screenHeight / 6;
		int arrowSize;
		if (leftPanelVisible) {
			DrawUtil.drawSheet(g, panelSprite, leftFrame, leftSpriteX,
					leftY, null);
			leftPanel.pos.x = (short) leftPanelX;
			leftPanel.pos.y = (short) (leftY + panelSprite.getHeight2(0) * 2 / 3 - leftPanel.bounds.height);
			// The left panel is kept from going above the top of the screen.
			leftPanel.pos.y = leftPanel.pos.y > 0 ? leftPanel.pos.y
					: (short) 0;
			drawPanel(g, leftPanel, 0x5564D7, false);
		}
		if (rightPanelVisible) {
			DrawUtil.drawSheet(g, panelSprite, rightFrame, rightSpriteX,
					rightY, null);
			rightPanel.pos.x = (short) rightPanelX;
			rightPanel.pos.y = (short) (rightY + panelSprite.getHeight2(0) * 2 / 3 - rightPanel.bounds.height);
			// The right panel never starts above the vertical centre, so it stays in the lower
			// half.
			rightPanel.pos.y = (short) (rightPanel.pos.y > centerY ? rightPanel.pos.y
					: centerY);
			drawPanel(g, rightPanel, 0xD7784A, true);
			arrowSize = GameScreen2.toScreenX(8);
			// Up and down arrows around the right panel when there is more than one group to choose from.
			if (rackState != null && rackState.groupCount > 1) {
				int arrowX = rightPanel.pos.x + rightPanel.bounds.x
						+ rightPanel.pos.width / 2;
				int arrowY = rightPanel.pos.y + rightPanel.bounds.y - arrowSize;
				drawTriangle(g, arrowX - arrowSize / 2, arrowY, arrowX + arrowSize / 2, arrowY, arrowX, arrowY
						- arrowSize, highlightOn ? 0xFFFF00 : 0xBFBF00);
				arrowX = rightPanel.pos.x + rightPanel.bounds.x
						+ rightPanel.pos.width / 2;
				arrowY = rightPanel.pos.y + rightPanel.bounds.y
						+ rightPanel.bounds.height + arrowSize;
				drawTriangle(g, arrowX - arrowSize / 2, arrowY, arrowX + arrowSize / 2, arrowY, arrowX, arrowY
						+ arrowSize, highlightOn ? 0xFFFF00 : 0xBFBF00);
			}
		}
	}

	public static void paintLeftPanel(Graphics g) {
		int centerY = GameScreen2.screenHeight >> 1;
		int spriteX = GameScreen2.toScreenX(4);
		int panelX = GameScreen2.screenWidth - leftPanel.pos.width
				- GameScreen2.toScreenX(4);
		int panelY = centerY - panelSprite.getHeight2(0) * 3 / 2;
		DrawUtil.drawSheet(g, panelSprite, 0,
				spriteX, panelY, null);
		leftPanel.pos.x = (short) panelX;
		leftPanel.pos.y = (short) panelY;
		drawPanel(g, leftPanel, 0x5564D7, false);
	}

	private static void drawPanel(Graphics g, Dialog dialog, int fillColor,
			boolean below) {
		// The clip is widened to twice the screen size so the rounded box and ball sprite are not
		// cut off by a clip left from earlier sprite drawing.
		if (SpriteSheet.clipDirty) {
			g.setClip(0, 0, GameScreen2.screenWidth * 2,
					GameScreen2.screenHeight * 2);
			SpriteSheet.clipDirty = false;
		}
		g.setColor(fillColor);
		// The box reaches 2 pixels past the bounds on the left and top, and 4 pixels further
		// below, to leave room for the ball sprite at the base.
		g.fillRoundRect(dialog.pos.x + dialog.bounds.x - 2, dialog.pos.y
				+ dialog.bounds.y - 2, dialog.bounds.width + 2,
				dialog.bounds.height + 6, 16, 16);
		g.setColor(0);
		g.drawRoundRect(dialog.pos.x + dialog.bounds.x - 2, dialog.pos.y
				+ dialog.bounds.y - 2, dialog.bounds.width + 2 - 0,
				dialog.bounds.height + 6 - 0, 16, 16);
		int rightEdge = dialog.pos.x + dialog.bounds.x + dialog.bounds.width;
		short leftEdge = dialog.pos.x;
		int baseY = dialog.pos.y + dialog.bounds.y + dialog.bounds.height + 5;
		if (ballSprite != null) {
			// The right panel puts ball frame 0 on its right edge, and the left panel puts frame 1
			// on its left edge, each centred on that edge and resting on the box base.
			if (below) {
				ballSprite.drawFrame(g, 0, rightEdge
						- (ballSprite.getWidth2(0) >> 1), baseY
						- ballSprite.getHeight2(0));
			} else {
				ballSprite.drawFrame(g, 1, leftEdge
						- (ballSprite.getWidth2(1) >> 1), baseY
						- ballSprite.getHeight2(1));
			}
		}
		// The text is painted last so it stays on top of the fill and the sprite.
		dialog.paint(g);
	}
}
