package billiards;

import javax.microedition.lcdui.Graphics;

public class PoolGame
    extends GameScreen2
    implements Listener {

  public static Playfield playfield;
  public static int aimDistance = 32768;
  public static final String nameTable[][] = {{
      "8BallUK", "8BallUS", "9Ball", "Straight", "Killer"}, {
      ""}, {
      "0", "1", "2", "3", "4", "5", "6", "7"}, {
      "impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw",
      "tight_angle", "minefield", "middle_pocket_9ball"}, {
      ""}, {
      ""}};
  public static int guidePoints[][] = new int[2][3];
  public static int viewIndex = 0;
  public static int selectedIndex = -1;
  public static int viewMatrices[][][] = new int[15][4][3];
  public static int aimStart[] = new int[2];
  public static int aimHit[] = new int[2];
  public static int aimEnd[] = new int[2];
  public static int targetStart[] = new int[2];
  public static int targetHit[] = new int[2];
  public static int targetEnd[] = new int[2];
  private static int targetBallIndex = -1;
  public static int aimVector[] = new int[3];
  private static int cueDir[] = new int[3];
  private static int cueSide[] = new int[3];
  private static int cueAxis[][] = new int[4][3];
  private static int cueVertices[][] = new int[5][3];
  private static final short[] cueFillIndices = {
      0, 1, 2, 0, 2, 3, 2, 4, 3};
  private static final short[] cueOutlineIndices = {
      3, 0, 1, 2};
  private static final short[] cueTipIndices = {
      2, 4, 3};
  private static int buttVertices[][] = new int[7][3];
  private static final short[] buttFillIndices = {
      0, 1, 5, 0, 6, 1};
  private static final short[] buttOutlineIndices = {
      6, 0, 1, 5};
  private static final int[] cueWidths = {
      19660, 47185, 58326, 58982};

  // All products below are 16.16 fixed-point multiplies.
  public void paintGuide(Graphics graphics) {
    // Draws the guide and cue only while state is 6 or below and not 5; in states 4 and 6 the cue
    // is also animated by the timer below.
    if (playfield.state <= 6 && playfield.state != 5) {
      cueDir[0] = -aimVector[0];
      cueDir[1] = -aimVector[1];
      cueDir[2] = 0;
      // cueSide is the cross product of cueDir with row 2 of the current view matrix, so the cue's
      // width lies across the view rather than along the cue; each product uses the file's
      // sign-split 16.16 multiply.
      cueSide[0] = ( ( (cueDir[1] ^ viewMatrices[viewIndex][2][2]) & 0x8000000) != 0 ?
          -(int) ( (long) -cueDir[1] * viewMatrices[viewIndex][2][2] >> 16) :
          (int) ( (long) cueDir[1] * viewMatrices[viewIndex][2][2] >> 16)) -
          ( ( (cueDir[2] ^ viewMatrices[viewIndex][2][1]) & 0x8000000) != 0 ?
          -(int) ( (long) -cueDir[2] * viewMatrices[viewIndex][2][1] >> 16) :
          (int) ( (long) cueDir[2] * viewMatrices[viewIndex][2][1] >> 16));
      cueSide[1] = ( ( (cueDir[2] ^ viewMatrices[viewIndex][2][0]) & 0x8000000) != 0 ?
          -(int) ( (long) -cueDir[2] * viewMatrices[viewIndex][2][0] >> 16) :
          (int) ( (long) cueDir[2] * viewMatrices[viewIndex][2][0] >> 16)) -
          ( ( (cueDir[0] ^ viewMatrices[viewIndex][2][2]) & 0x8000000) != 0 ?
          -(int) ( (long) -cueDir[0] * viewMatrices[viewIndex][2][2] >> 16) :
          (int) ( (long) cueDir[0] * viewMatrices[viewIndex][2][2] >> 16));
      cueSide[2] = ( ( (cueDir[0] ^ viewMatrices[viewIndex][2][1]) & 0x8000000) != 0 ?
          -(int) ( (long) -cueDir[0] * viewMatrices[viewIndex][2][1] >> 16) :
          (int) ( (long) cueDir[0] * viewMatrices[viewIndex][2][1] >> 16)) -
          ( ( (cueDir[1] ^ viewMatrices[viewIndex][2][0]) & 0x8000000) != 0 ?
          -(int) ( (long) -cueDir[1] * viewMatrices[viewIndex][2][0] >> 16) :
          (int) ( (long) cueDir[1] * viewMatrices[viewIndex][2][0] >> 16));
      // Cue distance from the anchor along cueDir, in 16.16 units: 786432 is 12.0 and 81920 is
      // 1.25, so an aimDistance of 32768 (0.5) gives 12.0 + 6.0 + 1.25 = 19.25 (1261568).
      int offset = 786432 + aimDistance * 12 + 81920;
      boolean flag = true;
      if (playfield.state == 4 || playfield.state == 6) {
        // The animation runs in three equal phases of Playfield.phaseLength ticks: a wind-up, a
        // stroke, and a follow-through; once the timer passes three phases, flag is cleared and
        // nothing is drawn.
        if (playfield.timer < Playfield.phaseLength) {
          int clamped;
          if (playfield.timer < 0) {
            clamped = 0;
          } else if (playfield.timer > Playfield.phaseLength) {
            clamped = Playfield.phaseLength;
          } else {
            clamped = playfield.timer;
          }
          // progress is 0..65536 (0.0..1.0) across the phase; the clamp keeps a negative or
          // overshooting timer inside that range.
          int progress = (int) ( ( (long) clamped << 16) / Playfield.phaseLength);
          // Scales progress by 128.0 (8388608) into the angle fed to Util.lookup; angles above
          // 64.0 (4194304), the second half of the phase, double the pull.
          int angle = ( (progress ^ 0x800000) & 0x8000000) != 0 ?
              -(int) (-progress * 8388608L >> 16) : (int) (progress * 8388608L >> 16);
          int pull = 65536 - Util.lookup(angle);
          if (angle > 4194304) {
            pull *= 2;
          }
          // offset is scaled by (1 - pull) and added, so as pull grows the cue first eases back
          // past its rest position, then moves in faster.
          int scale = 65536 - pull;
          offset += ( (scale ^ offset) & 0x8000000) != 0 ?
              -(int) ( (long) -scale * offset >> 16) : (int) ( (long) scale * offset >> 16);
        } else if (playfield.timer < Playfield.phaseLength * 2) {
          // During the second phase the offset is zero, which puts the cue's tip point at the
          // anchor.
          offset -= offset;
        } else if (playfield.timer < Playfield.phaseLength * 3) {
          int clamped;
          if (playfield.timer - Playfield.phaseLength * 2 < 0) {
            clamped = 0;
          } else if (playfield.timer - Playfield.phaseLength * 2 > Playfield.phaseLength) {
            clamped = Playfield.phaseLength;
          } else {
            clamped = playfield.timer - Playfield.phaseLength * 2;
          }
          int progress = (int) ( ( (long) clamped << 16) / Playfield.phaseLength);
          // The third phase maps progress by 64.0 (4194304) into Util.lookup, then scales the
          // result by 96.0 (6291456) and replaces offset with it instead of adding to it.
          int wave = Util.lookup( ( (progress ^ 0x400000) & 0x8000000) != 0 ?
              -(int) (-progress * 4194304L >> 16) : (int) (progress * 4194304L >> 16));
          offset += ( ( (wave ^ 0x600000) & 0x8000000) != 0 ?
              -(int) (-wave * 6291456L >> 16) : (int) (wave * 6291456L >> 16)) - offset;
        } else {
          flag = false;
        }
      }
      if (flag) {
        // guidePoints[0] is the cue tip and guidePoints[1] the butt end, 60.0 units (3932160)
        // further back along cueDir.
        guidePoints[0][0] = Playfield.anchors[0] +
            ( ( (cueDir[0] ^ offset) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[0] * offset >> 16) : (int) ( (long) cueDir[0] * offset >> 16));
        guidePoints[0][1] = Playfield.anchors[1] +
            ( ( (cueDir[1] ^ offset) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[1] * offset >> 16) : (int) ( (long) cueDir[1] * offset >> 16));
        guidePoints[0][2] = Playfield.anchors[2] +
            ( ( (cueDir[2] ^ offset) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[2] * offset >> 16) : (int) ( (long) cueDir[2] * offset >> 16));
        guidePoints[1][0] = Playfield.anchors[0] +
            ( ( (cueDir[0] ^ offset + 3932160) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[0] * (offset + 3932160) >> 16) :
            (int) ( (long) cueDir[0] * (offset + 3932160) >> 16));
        guidePoints[1][1] = Playfield.anchors[1] +
            ( ( (cueDir[1] ^ offset + 3932160) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[1] * (offset + 3932160) >> 16) :
            (int) ( (long) cueDir[1] * (offset + 3932160) >> 16));
        guidePoints[1][2] = Playfield.anchors[2] +
            ( ( (cueDir[2] ^ offset + 3932160) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[2] * (offset + 3932160) >> 16) :
            (int) ( (long) cueDir[2] * (offset + 3932160) >> 16));
        cueAxis[0][0] = guidePoints[0][0];
        cueAxis[0][1] = guidePoints[0][1];
        cueAxis[0][2] = guidePoints[0][2];
        cueAxis[3][0] = guidePoints[1][0];
        cueAxis[3][1] = guidePoints[1][1];
        cueAxis[3][2] = guidePoints[1][2];
        // Two intermediate axis points at offset + 42.0 (2752512) and offset + 59.0 (3866624)
        // split the cue into a shaft and a butt section.
        cueAxis[1][0] = Playfield.anchors[0] +
            ( ( (cueDir[0] ^ offset + 2752512) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[0] * (offset + 2752512) >> 16) :
            (int) ( (long) cueDir[0] * (offset + 2752512) >> 16));
        cueAxis[1][1] = Playfield.anchors[1] +
            ( ( (cueDir[1] ^ offset + 2752512) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[1] * (offset + 2752512) >> 16) :
            (int) ( (long) cueDir[1] * (offset + 2752512) >> 16));
        cueAxis[1][2] = Playfield.anchors[2] +
            ( ( (cueDir[2] ^ offset + 2752512) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[2] * (offset + 2752512) >> 16) :
            (int) ( (long) cueDir[2] * (offset + 2752512) >> 16));
        cueAxis[2][0] = Playfield.anchors[0] +
            ( ( (cueDir[0] ^ offset + 3866624) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[0] * (offset + 3866624) >> 16) :
            (int) ( (long) cueDir[0] * (offset + 3866624) >> 16));
        cueAxis[2][1] = Playfield.anchors[1] +
            ( ( (cueDir[1] ^ offset + 3866624) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[1] * (offset + 3866624) >> 16) :
            (int) ( (long) cueDir[1] * (offset + 3866624) >> 16));
        cueAxis[2][2] = Playfield.anchors[2] +
            ( ( (cueDir[2] ^ offset + 3866624) & 0x8000000) != 0 ?
            -(int) ( (long) -cueDir[2] * (offset + 3866624) >> 16) :
            (int) ( (long) cueDir[2] * (offset + 3866624) >> 16));
        // Each vertex is an axis point pushed along cueSide by half a width from cueWidths; the
        // widths grow from tip to butt, about 0.3, 0.72, 0.89 and 0.9 units.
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
        // Vertex 4 lies on the axis itself with no side offset, which makes the pointed end that
        // cueTipIndices outlines.
        cueVertices[4][0] = cueAxis[2][0];
        cueVertices[4][1] = cueAxis[2][1];
        cueVertices[4][2] = cueAxis[2][2];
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
        // The butt shares vertices 4, 2 and 3 of the shaft so that the two meshes meet without a
        // gap; these copies must follow the cueVertices assignments.
        buttVertices[4][0] = cueVertices[4][0];
        buttVertices[4][1] = cueVertices[4][1];
        buttVertices[4][2] = cueVertices[4][2];
        buttVertices[5][0] = cueVertices[2][0];
        buttVertices[5][1] = cueVertices[2][1];
        buttVertices[5][2] = cueVertices[2][2];
        buttVertices[6][0] = cueVertices[3][0];
        buttVertices[6][1] = cueVertices[3][1];
        buttVertices[6][2] = cueVertices[3][2];
        // Resets the clip to twice the screen size once after a sprite draw has narrowed it;
        // otherwise the guide lines would be cut off at the old clip.
        if (SpriteSheet.clipDirty) {
          graphics.setClip(0, 0, GameScreen2.screenWidth * 2,
                    GameScreen2.screenHeight * 2);
          SpriteSheet.clipDirty = false;
        }
        // Aiming lines are drawn only in states 1 to 3, not during the animated states 4 and 6.
        if (playfield.state >= 1 && playfield.state < 4) {
          drawSegment(graphics, Playfield.isInPlace[0], aimStart, 65280);
          drawCircle(graphics, aimStart[0], aimStart[1], 81920, 81920, 255);
          // When the end point equals the hit point the aim ray met nothing, so a single white
          // segment is drawn with no hit marker.
          if (aimEnd[0] == aimHit[0] && aimEnd[1] == aimHit[1]) {
            drawSegment(graphics, aimStart, aimHit, 16777215);
          } else {
            drawSegment(graphics, aimStart, aimHit, 65280);
            drawCircle(graphics, aimHit[0], aimHit[1], 81920, 81920, 255);
            drawSegment(graphics, aimHit, aimEnd, 16777215);
          }
          // The target ball's path is drawn only for an index above 0; -1 means there is no
          // target, and index 0 is also skipped.
          if (targetBallIndex > 0) {
            drawSegment(graphics, targetStart, targetHit, 16711680);
            // The bounce marker and second segment appear only when the target path continues past
            // its hit point.
            if (targetEnd[0] != targetHit[0] || targetEnd[1] != targetHit[1]) {
              drawCircle(graphics, targetHit[0], targetHit[1], 81920, 81920, 16777215);
              drawSegment(graphics, targetHit, targetEnd, 16711680);
            }
          }
        }
        // The outlines are drawn before the fills, so the fills cover the inner edges and only the
        // rim of each outline stays visible; the tip outline is drawn after the shaft fill so that
        // it stays on top.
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
}
