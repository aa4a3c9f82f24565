package billiards;

import javax.microedition.lcdui.Graphics;

public class PoolGame extends BaseCanvas implements Scene {

    public static Table gameState;

    public static boolean hasLoaded = false;
    public static boolean lastReq = false;

    public static int frame = 0;

    public static boolean finished2 = false;

    public static final String[][] optionNames = {
        { "8BallUK", "8BallUS", "9Ball", "Straight", "Killer" },
        { "" },
        { "0", "1", "2", "3", "4", "5", "6", "7" },
        { "impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw", "tight_angle", "minefield", "middle_pocket_9ball" },
        { "" },
        { "" }
    };
    public static int ballNumber = 0;
    public static int selectedIndex = -1;

    private static int[][] axes = null;

    // Pre-allocated arrays for table rendering
    private static int[] circlePoint = new int[3];
    private static int[] tmpStart    = new int[3];
    private static int[] tmpEnd      = new int[3];
    private static int[] tmpPoint    = new int[3];

    private static final int[][] lineEnds = {
        {-1493877, -1585471, 0},
        {1493877, -1585471, 0}
    };
    private static int[][] ballPoints   = new int[9][3];
    private static int[][] projectedPoints = new int[2][4];
    private static int[]   segDepth     = new int[2];

    public static int[] angleX = new int[Table.ballCount];
    public static int[] angleY = new int[Table.ballCount];
    public static int[][] rotations = new int[Table.ballCount][3];

    private static int[] tmpDir   = new int[4];
    private static int[] tmpCross = new int[3];
    private static int[] tmpVec   = new int[3];

    public static final int[] basisZ = {0, 0, 65536};
    int[] tangent;
    int[] normal;
    int[] localDir;

    public void drawCircle(Graphics g, int x, int y, int z, int radius, int color) {
        Background.setColor(g, color);
        int sel = 0;
        // The 17 samples step by 16 << 16 = 1048576 each. Sample 16 lands on 16777216, a full
        // turn, so the last line closes the circle back at the first point.
        for (int i = 0; i < 17; i++) {
            // The angle for the second coordinate is offset by 4194304, a quarter turn, from the
            // first.
            int cosVal = Util.cos((i < 0 ? -(-i << 16) : i << 16) * 16);
            int sinVal = Util.cos((i < 0 ? -(-i << 16) : i << 16) * 16 + 4194304);
            // The product is in 16.16 fixed point. The multiply is done in long and shifted back
            // by 16, so cos * radius does not overflow int before scaling.
            circlePoint[0] = x + (((cosVal ^ radius) & 0x8000000) != 0
                ? -(int) ((long) -cosVal * radius >> 16)
                : (int) ((long) cosVal * radius >> 16));
            circlePoint[1] = y + (((sinVal ^ radius) & 0x8000000) != 0
                ? -(int) ((long) -sinVal * radius >> 16)
                : (int) ((long) sinVal * radius >> 16));
            circlePoint[2] = z;
            Fixed.project(projectedPoints[sel], circlePoint);
            if (i > 0) {
                g.drawLine(
                    projectedPoints[sel][0] < 0 ? -(-projectedPoints[sel][0] >> 16) : projectedPoints[sel][0] >> 16,
                    projectedPoints[sel][1] < 0 ? -(-projectedPoints[sel][1] >> 16) : projectedPoints[sel][1] >> 16,
                    projectedPoints[1 - sel][0] < 0 ? -(-projectedPoints[1 - sel][0] >> 16) : projectedPoints[1 - sel][0] >> 16,
                    projectedPoints[1 - sel][1] < 0 ? -(-projectedPoints[1 - sel][1] >> 16) : projectedPoints[1 - sel][1] >> 16
                );
            }
            // The two projection slots alternate, so each line joins this sample to the previous
            // one without copying.
            sel = 1 - sel;
        }
    }

    public void drawSegment(Graphics g, int[] pt3d1, int[] pt3d2, int color) {
        Background.setColor(g, color);
        tmpStart[0] = pt3d1[0];
        tmpStart[1] = pt3d1[1];
        // Both ends are drawn at height 81920, which is 1.25 in 16.16. Any z passed in pt3d1 or
        // pt3d2 is ignored.
        tmpStart[2] = 81920;
        tmpEnd[0] = pt3d2[0];
        tmpEnd[1] = pt3d2[1];
        tmpEnd[2] = 81920;
        // A line is drawn only when projectSegment returns 2. Any other result draws nothing.
        if (Fixed.projectSegment(projectedPoints, tmpStart, tmpEnd) == 2) {
            g.drawLine(
                projectedPoints[0][0] < 0 ? -(-projectedPoints[0][0] >> 16) : projectedPoints[0][0] >> 16,
                projectedPoints[0][1] < 0 ? -(-projectedPoints[0][1] >> 16) : projectedPoints[0][1] >> 16,
                projectedPoints[1][0] < 0 ? -(-projectedPoints[1][0] >> 16) : projectedPoints[1][0] >> 16,
                projectedPoints[1][1] < 0 ? -(-projectedPoints[1][1] >> 16) : projectedPoints[1][1] >> 16
            );
        }
    }

    public void drawPoint(Graphics g, int x, int y) {
        tmpPoint[0] = x;
        tmpPoint[1] = y;
        tmpPoint[2] = 0;
        Fixed.project(projectedPoints[0], tmpPoint);
        int px = projectedPoints[0][0] < 0 ? -(-projectedPoints[0][0] >> 16) : projectedPoints[0][0] >> 16;
        int py = projectedPoints[0][1] < 0 ? -(-projectedPoints[0][1] >> 16) : projectedPoints[0][1] >> 16;
        // The marker is drawn first and a single pixel in the second colour is drawn over its
        // centre.
        Background.setColor(g, 10326230);
        Background.drawMarker(g, px, py);
        Background.setColor(g, 14939352);
        g.drawLine(px, py, px, py);
    }

    /**
     * Both indices are clamped before drawing. The end is capped at segments.length and never
     * falls below startIdx. The start is kept between 0 and end - 1. An empty or reversed range
     * therefore draws nothing instead of indexing out of bounds.
     */
    public static void drawShadedSegments(Graphics g, int[][] segments, int startIdx, int endIdx) {
        int sel = 0;
        int end = endIdx < startIdx ? startIdx
                : (endIdx > segments.length ? segments.length : endIdx);
        int start = startIdx < 0 ? 0
                : (startIdx > end - 1 ? end - 1 : startIdx);
        for (int i = start; i < end; i++) {
            Fixed.project(projectedPoints[sel], segments[i]);
            segDepth[sel] = Fixed.camera.depth(segments[i]);
            // only draw when both ends lie in front of the camera
            if (i > start && segDepth[sel] > Fixed.nearDepth && segDepth[1 - sel] > Fixed.nearDepth) {
                Background.setColor(g, 10326230);
                // The two lines offset one pixel left and right in the first colour are drawn
                // first. The centre line in the second colour then goes over them, which gives an
                // outlined stroke. Reordering these calls hides the centre line.
                Fixed.drawLine(g,
                    (projectedPoints[sel][0] < 0 ? -(-projectedPoints[sel][0] >> 16) : projectedPoints[sel][0] >> 16) - 1,
                    (projectedPoints[sel][1] < 0 ? -(-projectedPoints[sel][1] >> 16) : projectedPoints[sel][1] >> 16),
                    (projectedPoints[1 - sel][0] < 0 ? -(-projectedPoints[1 - sel][0] >> 16) : projectedPoints[1 - sel][0] >> 16) - 1,
                    (projectedPoints[1 - sel][1] < 0 ? -(-projectedPoints[1 - sel][1] >> 16) : projectedPoints[1 - sel][1] >> 16));
                Fixed.drawLine(g,
                    (projectedPoints[sel][0] < 0 ? -(-projectedPoints[sel][0] >> 16) : projectedPoints[sel][0] >> 16) + 1,
                    (projectedPoints[sel][1] < 0 ? -(-projectedPoints[sel][1] >> 16) : projectedPoints[sel][1] >> 16),
                    (projectedPoints[1 - sel][0] < 0 ? -(-projectedPoints[1 - sel][0] >> 16) : projectedPoints[1 - sel][0] >> 16) + 1,
                    (projectedPoints[1 - sel][1] < 0 ? -(-projectedPoints[1 - sel][1] >> 16) : projectedPoints[1 - sel][1] >> 16));
                Background.setColor(g, 14939352);
                Fixed.drawLine(g,
                    (projectedPoints[sel][0] < 0 ? -(-projectedPoints[sel][0] >> 16) : projectedPoints[sel][0] >> 16),
                    (projectedPoints[sel][1] < 0 ? -(-projectedPoints[sel][1] >> 16) : projectedPoints[sel][1] >> 16),
                    (projectedPoints[1 - sel][0] < 0 ? -(-projectedPoints[1 - sel][0] >> 16) : projectedPoints[1 - sel][0] >> 16),
                    (projectedPoints[1 - sel][1] < 0 ? -(-projectedPoints[1 - sel][1] >> 16) : projectedPoints[1 - sel][1] >> 16));
            }
            // Both slots are made to hold the current point before sel flips. The next iteration
            // then reads its previous point from 1 - sel.
            projectedPoints[1 - sel][0] = projectedPoints[sel][0];
            projectedPoints[1 - sel][1] = projectedPoints[sel][1];
            segDepth[1 - sel] = segDepth[sel];
            sel = 1 - sel;
        }
    }

    public void buildCirclePoints() {
        int sides = 8;
        int width = 0;
        int height = 0;
        int radius = 512579;
        // In 16.16 fixed point, step = 2^39 / (8 << 16) = 2^20. Across i = 0..8 the angle runs
        // from 0 to 8 * 2^20 = 8388608, which is half of the 16777216 full turn used in
        // updateRotations. The 9 points make a half circle and exactly fill ballPoints.
        int step = (int) (549755813888L / (sides < 0 ? -(-sides << 16) : sides << 16));
        int cx = 0;
        int cy = -1585471;
        for (int i = 0; i <= sides; i++) {
            int fi = i < 0 ? -(-i << 16) : i << 16;
            // Adding 4194304, a quarter of 16777216, shifts the angle a quarter turn. The second
            // call adds two quarter turns, so the pair are a quarter turn apart.
            int cosVal = Util.cos((((fi ^ step) & 0x8000000) != 0
                ? -(int) ((long) -fi * step >> 16)
                : (int) ((long) fi * step >> 16)) + 4194304);
            int sinVal = Util.cos((((fi ^ step) & 0x8000000) != 0
                ? -(int) ((long) -fi * step >> 16)
                : (int) ((long) fi * step >> 16)) + 4194304 + 4194304);
            // The arc has radius 512579 and is centred at (0, -1585471), the same y as lineEnds.
            // It lies in the z = 0 plane.
            ballPoints[i][0] = (((cosVal ^ radius) & 0x8000000) != 0
                ? -(int) ((long) -cosVal * radius >> 16)
                : (int) ((long) cosVal * radius >> 16)) + cx;
            ballPoints[i][1] = (((sinVal ^ radius) & 0x8000000) != 0
                ? -(int) ((long) -sinVal * radius >> 16)
                : (int) ((long) sinVal * radius >> 16)) + cy;
            ballPoints[i][2] = 0;
        }
    }

    public void drawTable(Graphics g) {
        // Table.isArcVisible() decides whether the arc is drawn. buildCirclePoints must have
        // filled ballPoints first, otherwise the arc is drawn from zeroed points.
        drawShadedSegments(g, lineEnds, 0, lineEnds.length);
        if (Table.isArcVisible()) {
            drawShadedSegments(g, ballPoints, 0, ballPoints.length);
        }
        drawPoint(g, 0, 1585471);
    }

    // Sorts the indices by descending z of the referenced positions.
    public static void sortByDepth(int[] idxs, int[][] positions) {
        int start = 0;
        int end = Table.ballCount - 1;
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
     * Only balls whose bit is set in Table.activeMask turn. A velocity component between -16 and
     * 16 exclusive is treated as still, and that axis is left unchanged.
     */
    public void updateRotations(int deltaTime) {
        for (int i = 0; i < Table.ballCount; i++) {
            if ((Table.activeMask & (1 << i)) != 0) {
                int[] velocity = Table.velocities[i];
                int angle;
                if (velocity[0] <= -16 || velocity[0] >= 16) {
                    // The x component spins about the ball's own rotation at 4 times the velocity.
                    // The y component rolls about the travel axis at 16 times the velocity. Both
                    // are scaled by deltaTime in 16.16.
                    angle = velocity[0] * 4;
                    angle = -(((angle ^ deltaTime) & 0x8000000) != 0
                        ? -(int) ((long) -angle * deltaTime >> 16)
                        : (int) ((long) angle * deltaTime >> 16));
                    // wrap the angle into the full-turn range
                    while (angle < 0) {
                        // The wrap step is 16777217, one more than the 16777216 full turn. The
                        // result stays within 0..16777216 inclusive.
                        angle += 16777217;
                    }
                    while (angle > 16777216) {
                        angle -= 16777217;
                    }
                    Fixed.rotate(rotations[i], angle);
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
                    int[] cross = tmpVec;
                    // Table.directions[i] is normalised into tmpVec, which is what the cross
                    // product reads.
                    VectorMath.normalize(cross, Table.directions[i]);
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
                    Fixed.rotateAround(rotations[i], tmpCross, angle);
                }
            }
        }
    }

    public void computeAngles(int index) {
        transformPoint(tmpDir, Table.positions[index], rotations[index]);
        int dir1 = directionIndex(tmpDir);
        int dir2 = 0;
        // When finished2 is set, dir2 stays 0 and only dir1 varies the sprite and zone.
        if (!finished2) {
            dir2 = reverseDirectionIndex(tmpDir);
        }
        angleX[index] = spriteIndex(dir2, dir1);
        angleY[index] = pocketZone(dir2, dir1);
    }

    public void randomizeRotations() {
        for (int i = 0; i < Table.ballCount; i++) {
            int[] cur = rotations[i];
            // Each component is a whole number from Table.randomInt(0, 10) in 16.16. The vector is
            // normalised afterwards, so only its direction is kept.
            cur[0] = 65536 * Table.randomInt(0, 10);
            int[] cur2 = rotations[i];
            cur2[1] = 65536 * Table.randomInt(0, 10);
            int[] cur3 = rotations[i];
            cur3[2] = 65536 * Table.randomInt(0, 10);
            VectorMath.normalize(rotations[i], rotations[i]);
        }
    }

    /**
     * axes must be set, and tangent, normal and localDir allocated, before this is called. All
     * three are overwritten on every call, and out receives angles expressed in this basis.
     */
    public void transformPoint(int[] out, int[] point, int[] angles) {
        // axes[3] acts as the origin. localDir is the unit vector from it to point.
        localDir[0] = point[0] - axes[3][0];
        localDir[1] = point[1] - axes[3][1];
        localDir[2] = point[2] - axes[3][2];
        VectorMath.normalize(localDir, localDir);
        // normal = axes[1] x localDir and tangent = localDir x normal. Together with localDir they
        // form a right-handed frame, orthonormal only when axes[1] is unit and not parallel to
        // localDir.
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
        // Each output component sums angles weighted by the matching component of normal, tangent
        // and localDir. This maps the frame's local coordinates back into table space.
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

}
