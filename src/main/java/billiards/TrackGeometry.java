/*
 * Detects ball contact with cushions and pockets in 16.16 fixed point, where 65536 is one unit.
 * The play area is an outer rectangle (sideX, sideY) around an inner rectangle whose four edges
 * are the rail lines. Near the pockets, short segments from arcSegments take over from the rail
 * lines. bounceCushion finds the first rail line a move from prev to pos crosses, or hands off to
 * tryRailContact, which tests segment pairs through collideWithSegment and collideWithCircle and
 * returns a contact point with a tangent. All methods share static scratch buffers and public
 * result fields, so each result must be read before the next call, and initArcSegments must run
 * before any segment test.
 */
package billiards;

/**
 * Collision geometry for balls moving on the table.
 */
class TrackGeometry {

    // Cushion outline points in groups of four; each holds x, y and a fixed third value
    public static int[][] arcSegments = new int[24][3];

    /**
     * Outer half-extents, used by isInsideTable and edgeFlags.
     */
    private static final int sideX = 1687384;
    private static final int sideY = 3170942;
    /**
     * Inner half-extents; the four rail lines run along the edges of this rectangle.
     */
    private static final int innerX = 1455819;
    private static final int innerY = 2939377;
    
    /**
     * Each entry, paired with railTangents at the same index, defines one rail line: index 0 is x
     * = -innerX, 1 is x = innerX, 2 is y = innerY and 3 is y = -innerY.
     */
    public static final int[][] cornerCenters = {
        {-1455819, -2939377}, {1455819, 2939377},
        {-1455819, 2939377}, {1455819, -2939377}
    };
    
    /**
     * Same rail numbering as cornerCenters but on lines farther out, used by outerCrossingBehind.
     */
    public static final int[][] cornerCentersOuter = {
        {-3260248, -4743806}, {3260248, 4743806},
        {-3260248, 4743806}, {3260248, -4743806}
    };
    
    public static final int[] centerOffset = {0, -1585471};
    
    /**
     * Unit directions (65536) for rails 0 to 3; tryRailContact also uses them to orient segment
     * tangents.
     */
    public static final int[][] railTangents = {
        {0, 65536}, {0, -65536},
        {65536, 0}, {-65536, 0}
    };
    
    /**
     * Rows follow the zone numbering of pocketZoneOf: 0 and 1 at positive y, 2 and 3 at y = 0, 4
     * and 5 at negative y, left before right.
     */
    public static final int[][] pocketCircles = {
        {-1687384, 3170942, 229376}, {1687384, 3170942, 229376},
        {-1764787, 0, 163840}, {1764787, 0, 163840},
        {-1687384, -3170942, 229376}, {1687384, -3170942, 229376}
    };
    
    // Rail segments organized by direction (vertical, horizontal)
    public static final int[][][] railSegments = {
        {   // Vertical rails
            {-1687384, -2791921, 149645}, {-1687384, -189641, 25801},
            {-1687384, 189641, 25801}, {-1687384, 2791921, 149645}
        },
        {   // Vertical rails (right side)
            {1687384, -2791921, 149645}, {1687384, -189641, 25801},
            {1687384, 189641, 25801}, {1687384, 2791921, 149645}
        },
        {   // Horizontal rails
            {-1308363, 3170942, 149645}, {1308363, 3170942, 149645}
        },
        {   // Horizontal rails (negative y)
            {-1308363, -3170942, 149645}, {1308363, -3170942, 149645}
        }
    };
    
    /**
     * Start indices into arcSegments for each rail; entry i names the segment from point i to
     * point i+1. bounceCushion picks columns 1 and 2 of rails 0 and 1 near y = 0, columns 0 and 3
     * near their ends, and columns 0 and 1 of rails 2 and 3.
     */
    public static final int[][] railIndexes = {
        {0, 22, 20, 18},
        {6, 8, 10, 12},
        {16, 14},
        {2, 4}
    };
    // Segment endpoint pairs
    public static final int[][][] segmentEnds = {
        {{-1687384, 2791921, 149645}, {-1308363, 3170942, 149645}},
        {{1308363, 3170942, 149645}, {1687384, 2791921, 149645}},
        {{-1687384, -189641, 25801}, {-1687384, 189641, 25801}},
        {{1687384, 189641, 25801}, {1687384, -189641, 25801}},
        {{-1308363, -3170942, 149645}, {-1687384, -2791921, 149645}},
        {{1687384, -2791921, 149645}, {1308363, -3170942, 149645}}
    };
    
    /**
     * Read by setPocketPoint, in the same pocket order as pocketCircles.
     */
    public static final int[][] anchorPoints = {
        {-1497873, 2981431}, {1497873, 2981431},
        {-1523544, 0}, {1523544, 0},
        {-1497873, -2981431}, {1497873, -2981431}
    };
    
    /**
     * Same positions as pocketCircles, with the third value set to zero.
     */
    public static final int[][] pocketCenters = {
        {-1687384, 3170942, 0}, {1687384, 3170942, 0},
        {-1764787, 0, 0}, {1764787, 0, 0},
        {-1687384, -3170942, 0}, {1687384, -3170942, 0}
    };
    
    public static final int[] sideAngles = {
        6291456, 10485760, 4194304,
        12582912, 2097152, 14680064
    };
    
    // ===== Temporary vectors =====
    private static int[] tangentBuf = new int[2];
    /**
     * Scratch vectors shared by every call, so calls from different threads must not overlap.
     */
    private static int[] deltaBuf = new int[2];
    private static int[] normalBuf = new int[2];
    private static int[] edgeBuf = new int[2];
    private static int[] edgeBuf2 = new int[2];
    private static int[] arcStartBuf = new int[2];
    private static int[] arcEndBuf = new int[2];
    /**
     * Written by collideWithSegment and read right afterwards by segmentTangent; only meaningful
     * for the most recent segment test.
     */
    private static boolean onArc = false;
    /**
     * Holds the contact point from a straight-segment hit, or the cap endpoint when onArc is set.
     */
    private static int[] arcContactBuf = new int[2];
    private static int[] arcDirBuf = new int[2];
    /**
     * Public outputs of reflectOffCircle, overwritten on every call.
     */
    public static int[] closestPoint = new int[2];
    public static int[] reflectTarget = new int[2];
    public static int[] directionBuf = new int[2];
    public static int[] tangentDir = new int[2];
    public static int[] normalDir = new int[2];
    
    // Static state
    public static int lastIndex = -1;
    /**
     * Set only by a successful tryRailContact; lastIndex is the column in railIndexes, not the
     * arcSegments index, and both stay -1 until the first hit.
     */
    public static int lastRail = -1;
    
    /**
     * Check if point is inside table bounds.
     */
    public static final boolean isInsideTable(int[] point) {
        // Inclusive bounds, so a point exactly on the outer edge counts as inside.
        return point[0] >= -sideX && point[0] <= sideX && 
               point[1] >= -sideY && point[1] <= sideY;
    }
    
    /**
     * Check if point is inside inner collision bounds.
     */
    public static final boolean isInsideInnerBounds(int[] point) {
        return point[0] >= -innerX && point[0] <= innerX && 
               point[1] >= -innerY && point[1] <= innerY;
    }
    
    /**
     * Calculate signed side dot product.
     */
    public static final int sideDot(int[] from, int[] to, int[] point) {
        // Worked case in units: from (0,0), to (1,0) and point (0,1) give delta (0,-1), normal
        // (0,1) and result -1. Points left of from→to come out negative, and with a unit normal
        // the magnitude is the distance to the line.
        deltaBuf[0] = from[0] - point[0];
        deltaBuf[1] = from[1] - point[1];
        
        // The normal is built from the first two arguments only, so the sign of the result tells
        // which side of that line the third point lies on.
        normalBuf[0] = -(to[1] - from[1]);
        normalBuf[1] = to[0] - from[0];
        VectorMath.normalize(normalBuf, normalBuf);
        
        return fixMul(normalBuf[0], deltaBuf[0]) + fixMul(normalBuf[1], deltaBuf[1]);
    }
    
    /**
     * Compute line intersection parameter.
     */
    public static int intersectRatio(int[] origin, int[] dir, int[] other, int[] otherDir) {
        // Solves other + t·otherDir lying on the line origin + s·dir, giving t = cross(dir,
        // other-origin) / -cross(dir, otherDir). Example: x-axis line, other (0,2), otherDir
        // (0,-1) gives top 2, bottom 1 and t = 2, which is a distance when otherDir is unit
        // length.
        int part1p1 = fixMul(dir[0], other[1] - origin[1]);
        int part1p2 = fixMul(dir[1], other[0] - origin[0]);
        int part2p1 = fixMul(dir[1], otherDir[0]);
        int part2p2 = fixMul(dir[0], otherDir[1]);
        
        int top = part1p1 - part1p2;
        int bottom = part2p1 - part2p2;
        
        // Parallel lines give bottom 0 and a result of 0, which every caller here treats as no
        // crossing because each requires t > 0.
        if (bottom != 0) {
            return (int)(((long)top << 16) / bottom);
        }
        return 0;
    }
    
    /**
     * Intersect the ray from origin along dir with the line through linePoint.
     */
    public static boolean intersectRayLine(int[] out, int[] origin, int[] dir, int[] linePoint, int[] lineDir) {
        // The parameter is measured along dir from origin, so only crossings strictly ahead of
        // origin succeed.
        int t = intersectRatio(linePoint, lineDir, origin, dir);
        if (t > 0) {
            out[0] = origin[0] + fixMul(dir[0], t);
            out[1] = origin[1] + fixMul(dir[1], t);
            return true;
        }
        return false;
    }
    
    /**
     * Collide with a circle (post).
     */
    public static boolean collideWithCircle(int[] out, int[] start, int[] end, int[] center, int radius, int margin) {
        // The move is reduced to a unit direction and its length. The closest approach to center
        // is found as the foot of the perpendicular, and a hit requires that point to lie ahead,
        // nearer than radius + margin, with the touching point no farther than the move length.
        edgeBuf[0] = end[0] - start[0];
        edgeBuf[1] = end[1] - start[1];
        int moveLength = VectorMath.normalize(edgeBuf, edgeBuf);
        
        edgeBuf2[0] = -edgeBuf[1];
        edgeBuf2[1] = edgeBuf[0];
        
        // The line through center along the perpendicular crosses the move line at the point of
        // closest approach.
        int t = intersectRatio(center, edgeBuf2, start, edgeBuf);
        
        if (t > 0) {
            scratchF[0] = start[0] + fixMul(edgeBuf[0], t);
            scratchF[1] = start[1] + fixMul(edgeBuf[1], t);
            
            int distSq = fixMulRaw(center[0] - scratchF[0], center[0] - scratchF[0]) +
                        fixMulRaw(center[1] - scratchF[1], center[1] - scratchF[1]);
            
            if (FixedMath.sqrt(distSq) < radius + margin) {
                reflectOffCircle(scratchF, start, end, center, radius, margin);
                
                distSq = fixMulRaw(start[0] - scratchF[0], start[0] - scratchF[0]) +
                        fixMulRaw(start[1] - scratchF[1], start[1] - scratchF[1]);
                
                // Rejects touches that lie beyond this step's end point.
                if (FixedMath.sqrt(distSq) <= moveLength) {
                    out[0] = scratchF[0];
                    out[1] = scratchF[1];
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Collide with a rail segment.
     */
    public static boolean collideWithSegment(int[] out, int[] start, int[] end, int segIndex, int radius) {
        // Cleared first because segmentTangent reads this flag after the call and must not see a
        // value left by an earlier segment.
        onArc = false;
        
        // segIndex must be at most 22, because points segIndex and segIndex+1 form the segment.
        edgeBuf[0] = end[0] - start[0];
        edgeBuf[1] = end[1] - start[1];
        int moveLength = VectorMath.normalize(edgeBuf, edgeBuf);
        
        arcStartBuf[0] = arcSegments[segIndex][0];
        arcStartBuf[1] = arcSegments[segIndex][1];
        arcEndBuf[0] = arcSegments[segIndex + 1][0];
        arcEndBuf[1] = arcSegments[segIndex + 1][1];
        
        edgeBuf2[0] = arcEndBuf[0] - arcStartBuf[0];
        edgeBuf2[1] = arcEndBuf[1] - arcStartBuf[1];
        int segmentLength = VectorMath.normalize(edgeBuf2, edgeBuf2);
        
        arcDirBuf[0] = -edgeBuf2[1];
        arcDirBuf[1] = edgeBuf2[0];
        
        // Sides are measured against the unshifted segment line before its start point is moved.
        int startSide = sideDot(arcStartBuf, arcEndBuf, start);
        int endSide = sideDot(arcStartBuf, arcEndBuf, end);
        
        // Moving the start point one radius along the left normal builds a parallel line; the
        // ball's centre crossing it means the ball's edge reaches the segment.
        arcStartBuf[0] += fixMul(arcDirBuf[0], radius);
        arcStartBuf[1] += fixMul(arcDirBuf[1], radius);
        
        int alongSegment = intersectRatio(start, edgeBuf, arcStartBuf, edgeBuf2);
        
        // The slack of 64, which is 1/1024 of a unit, keeps crossings that land on the very start
        // of either line from counting.
        if (alongSegment > 64 && alongSegment < segmentLength) {
            int alongMove = intersectRatio(arcStartBuf, edgeBuf2, start, edgeBuf);
            if (alongMove > 64 && alongMove < moveLength) {
                arcContactBuf[0] = start[0] + fixMul(edgeBuf[0], alongMove);
                arcContactBuf[1] = start[1] + fixMul(edgeBuf[1], alongMove);
                
                sideDot(arcStartBuf, arcEndBuf, arcContactBuf);
                
                if (isInsideTable(arcContactBuf)) {
                    out[0] = arcContactBuf[0];
                    out[1] = arcContactBuf[1];
                    return true;
                }
            }
            
            // A move that ends on the negative side, within 81920 of the line, and is less
            // negative than the start is stopped at start; 81920 equals the radius tryRailContact
            // passes.
            if (endSide < 0 && endSide > -81920) {
                if (endSide > startSide) {
                    out[0] = start[0];
                    out[1] = start[1];
                    return true;
                }
            }
        } else {
            // Undoes the radius shift from above so the endpoint test uses the true segment point;
            // arcEndBuf was never shifted.
            arcStartBuf[0] = arcSegments[segIndex][0];
            arcStartBuf[1] = arcSegments[segIndex][1];
            
            // Of the two endpoints, the one with the smaller squared distance from the table
            // origin becomes the circular cap the ball is tested against.
            if (fixMulRaw(arcStartBuf[0], arcStartBuf[0]) + fixMulRaw(arcStartBuf[1], arcStartBuf[1])
                < fixMulRaw(arcEndBuf[0], arcEndBuf[0]) + fixMulRaw(arcEndBuf[1], arcEndBuf[1])) {
                arcContactBuf[0] = arcStartBuf[0];
                arcContactBuf[1] = arcStartBuf[1];
            } else {
                arcContactBuf[0] = arcEndBuf[0];
                arcContactBuf[1] = arcEndBuf[1];
            }
            
            if (collideWithCircle(out, start, end, arcContactBuf, radius, 0)) {
                // Set so segmentTangent takes the tangent square to the line from the contact point
                // to the cap instead of the segment direction.
                onArc = true;
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Reflect along an axis.
     */
    public static void reflectAxis(int[] point, int axis) {
        // Axis 1 mirrors about y = innerY, axis 2 about x = innerX and axis 3 about y = -innerY;
        // any other axis leaves the point unchanged.
        switch (axis) {
            case 0:
                // Mirrors x about the line x = -innerX: for x = -1500000 the offset is -44181,
                // giving -1411638.
                int offset = innerX + point[0];
                point[0] -= offset * 2;
                break;
            case 1:
                offset = innerY - point[1];
                point[1] += offset * 2;
                break;
            case 2:
                offset = innerX - point[0];
                point[0] += offset * 2;
                break;
            case 3:
                offset = innerY + point[1];
                point[1] -= offset * 2;
                break;
        }
    }
    
    /**
     * Compute where a circle moving from start towards end touches the circle at center.
     */
    public static void reflectOffCircle(int[] out, int[] start, int[] end, int[] center, int radius, int margin) {
        // Walks from start along the move until the distance to center equals radius + margin. In
        // units, start (0,0), end (10,0), center (5,1) and sum 2 give dist 1 and closest point
        // (5,0), so shift is 5 - √3 ≈ 3.27 and contact is (3.27,0), exactly 2 from center.
        int sum = radius + margin;
        
        directionBuf[0] = end[0] - start[0];
        directionBuf[1] = end[1] - start[1];
        VectorMath.normalize(tangentDir, directionBuf);
        
        normalDir[0] = tangentDir[1];
        normalDir[1] = -tangentDir[0];
        
        // Point at distance sum from center along the right-hand normal of the move, left in a
        // public field.
        reflectTarget[0] = center[0] + fixMul(normalDir[0], sum);
        reflectTarget[1] = center[1] + fixMul(normalDir[1], sum);
        
        // Signed offset of start from center along normalDir, so adding it to center gives the
        // closest point of the move line to center.
        int dist = -sideDot(start, end, center);
        closestPoint[0] = center[0] + fixMul(normalDir[0], dist);
        closestPoint[1] = center[1] + fixMul(normalDir[1], dist);
        
        // Distance to the closest point minus the half-chord √(sum² − dist²), which is the
        // distance travelled before first touch.
        int shiftDist = FixedMath.sqrt(fixMulRaw(start[0] - closestPoint[0], start[0] - closestPoint[0]) +
                                   fixMulRaw(start[1] - closestPoint[1], start[1] - closestPoint[1])) -
                       FixedMath.sqrt(fixMulRaw(sum, sum) - fixMulRaw(dist, dist));
        
        out[0] = start[0] + fixMul(tangentDir[0], shiftDist);
        out[1] = start[1] + fixMul(tangentDir[1], shiftDist);
    }
    
    /**
     * Initialize arc segment data.
     */
    public static void initArcSegments() {
        // Must run before collideWithSegment, which reads these points. Points 0 to 3 lie near the
        // negative-x, negative-y corner, and the other five groups of four are sign-flipped copies
        // of them or of the group at 8 to 11.
        arcSegments[0][0] = -1537739;
        arcSegments[1][0] = -1687384;
        arcSegments[2][0] = -1458008;
        arcSegments[3][0] = -1308363;
        arcSegments[0][1] = -2791921;
        arcSegments[1][1] = -2941566;
        arcSegments[2][1] = -3170942;
        arcSegments[3][1] = -3021297;
        
        // Points 4 to 7 mirror 0 to 3 across x = 0, in reversed order.
        arcSegments[4][0] = -arcSegments[3][0];
        arcSegments[5][0] = -arcSegments[2][0];
        arcSegments[6][0] = -arcSegments[1][0];
        arcSegments[7][0] = -arcSegments[0][0];
        arcSegments[4][1] = arcSegments[3][1];
        arcSegments[5][1] = arcSegments[2][1];
        arcSegments[6][1] = arcSegments[1][1];
        arcSegments[7][1] = arcSegments[0][1];
        
        // Points 8 to 11 lie at x ≥ 1537739 around y = 0.
        arcSegments[8][0] = 1537739;
        arcSegments[9][0] = 1687384;
        arcSegments[10][0] = 1687384;
        arcSegments[11][0] = 1537739;
        arcSegments[8][1] = -189641;
        arcSegments[9][1] = -163840;
        arcSegments[10][1] = 163840;
        arcSegments[11][1] = 189641;
        
        // Points 12 to 15 are 0 to 3 negated in both coordinates.
        arcSegments[12][0] = -arcSegments[0][0];
        arcSegments[13][0] = -arcSegments[1][0];
        arcSegments[14][0] = -arcSegments[2][0];
        arcSegments[15][0] = -arcSegments[3][0];
        arcSegments[12][1] = -arcSegments[0][1];
        arcSegments[13][1] = -arcSegments[1][1];
        arcSegments[14][1] = -arcSegments[2][1];
        arcSegments[15][1] = -arcSegments[3][1];
        
        // Points 16 to 19 reuse the x values of 3 down to 0 with y negated.
        arcSegments[16][0] = arcSegments[3][0];
        arcSegments[17][0] = arcSegments[2][0];
        arcSegments[18][0] = arcSegments[1][0];
        arcSegments[19][0] = arcSegments[0][0];
        arcSegments[16][1] = -arcSegments[3][1];
        arcSegments[17][1] = -arcSegments[2][1];
        arcSegments[18][1] = -arcSegments[1][1];
        arcSegments[19][1] = -arcSegments[0][1];
        
        // Points 20 to 23 are 8 to 11 negated in both coordinates.
        arcSegments[20][0] = -arcSegments[8][0];
        arcSegments[21][0] = -arcSegments[9][0];
        arcSegments[22][0] = -arcSegments[10][0];
        arcSegments[23][0] = -arcSegments[11][0];
        arcSegments[20][1] = -arcSegments[8][1];
        arcSegments[21][1] = -arcSegments[9][1];
        arcSegments[22][1] = -arcSegments[10][1];
        arcSegments[23][1] = -arcSegments[11][1];
        
        for (int i = 0; i < 24; i++) {
            arcSegments[i][2] = 116104;
        }
    }

    /**
     * Unit vector from→to rotated to (y, -x).
     */
    private static void perpendicular(int[] out, int[] from, int[] to) {
        out[0] = to[0] - from[0];
        out[1] = to[1] - from[1];
        VectorMath.normalize(out, out);
        int tmp = out[0]; out[0] = out[1]; out[1] = -tmp;
    }
    /**
     * `from` only matters on a cap hit, where the tangent is square to the line from the contact
     * point to the cap; otherwise it is the unit vector from point index+1 to point index.
     */
    private static void segmentTangent(int[] out, int[] from, int index) {
        if (onArc) {
            perpendicular(out, from, arcContactBuf);
        } else {
            out[0] = arcSegments[index][0] - arcSegments[index+1][0];
            out[1] = arcSegments[index][1] - arcSegments[index+1][1];
            VectorMath.normalize(out, out);
        }
    }
    /**
     * Tries the two named columns in order and takes the first hit, not the nearer one.
     */
    private static boolean tryRailContact(int[] contact, int[] tangent, int rail, int index, int index2, int[] from, int[] to) {
        if (collideWithSegment(contact, from, to, railIndexes[rail][index], 81920)) {
            segmentTangent(tangent, contact, railIndexes[rail][index]);
            // Segment tangents may point either way, so they are flipped to agree with the rail's
            // own tangent.
            if (fixMul(tangent[0], railTangents[rail][0]) + fixMul(tangent[1], railTangents[rail][1]) < 0) {
                tangent[0] = -tangent[0]; tangent[1] = -tangent[1];
            }
            lastIndex = index; lastRail = rail; return true;
        }
        if (collideWithSegment(contact, from, to, railIndexes[rail][index2], 81920)) {
            segmentTangent(tangent, contact, railIndexes[rail][index2]);
            if (fixMul(tangent[0], railTangents[rail][0]) + fixMul(tangent[1], railTangents[rail][1]) < 0) {
                tangent[0] = -tangent[0]; tangent[1] = -tangent[1];
            }
            lastIndex = index2; lastRail = rail; return true;
        }
        // On a miss, contact becomes the end point and the tangent is left untouched.
        contact[0] = to[0]; contact[1] = to[1];
        return false;
    }

    /**
     * Keeps the nearest rail-line crossing ahead of pos along vel. If none has t below 16777216,
     * out stays unchanged.
     */
    public static void innerCrossingAhead(int[] out, int[] pos, int[] vel) {
        int best = 16777216;
        for (int k = 0; k < 4; k++) {
            int t = intersectRatio(cornerCenters[k], railTangents[k], pos, vel);
            if (t > 0 && t < best) { best = t; out[0] = pos[0] + fixMul(vel[0], t); out[1] = pos[1] + fixMul(vel[1], t); }
        }
    }
    /**
     * Same search on the outer lines with vel reversed, so it finds the nearest crossing behind
     * pos.
     */
    public static void outerCrossingBehind(int[] out, int[] pos, int[] vel) {
        int best = 16777216;
        scratchG[0] = -vel[0]; scratchG[1] = -vel[1];
        for (int k = 0; k < 4; k++) {
            int t = intersectRatio(cornerCentersOuter[k], railTangents[k], pos, scratchG);
            if (t > 0 && t < best) { best = t; out[0] = pos[0] + fixMul(scratchG[0], t); out[1] = pos[1] + fixMul(scratchG[1], t); }
        }
    }
    /**
     * Example: prev (0,0) and pos (0,3000000) give a unit direction (0,1), so rail 2 is crossed at
     * t = 2939377, contact (0,2939377) with tangent (1,0). Rails 0 and 1 are parallel and give t =
     * 0.
     */
    public static boolean bounceCushion(int[] out, int[] tangentOut, int[] prev, int[] pos) {
        if (Math.abs(pos[0]) < innerX && Math.abs(pos[1]) < innerY) return false;
        int rail = -1;
        if (Math.abs(prev[0]) < innerX && Math.abs(prev[1]) < innerY) {
            // The 64 of slack lets a crossing that lands exactly on the step end still count.
            int best = 16777216; scratchG[0] = pos[0] - prev[0]; scratchG[1] = pos[1] - prev[1];
            int dmax = VectorMath.normalize(scratchG, scratchG) + 64;
            for (int k = 0; k < 4; k++) {
                int t = intersectRatio(cornerCenters[k], railTangents[k], prev, scratchG);
                if (t <= 0 || t > dmax) continue;
                if (t < best) { best = t; rail = k; }
            }
            if (rail == -1) return false;
            // scratchF must be read before tryRailContact, because collideWithCircle overwrites
            // it.
            scratchF[0] = prev[0] + fixMul(scratchG[0], best); scratchF[1] = prev[1] + fixMul(scratchG[1], best);
        } else {
            // When prev is already outside, it is clamped to 64 inside the inner rectangle and
            // used as the contact point for straight rail stretches.
            scratchF[0] = prev[0] < -1455755 ? -1455755 : prev[0] > 1455755 ? 1455755 : prev[0];
            scratchF[1] = prev[1] < -2939313 ? -2939313 : prev[1] > 2939313 ? 2939313 : prev[1];
            if (Math.abs(prev[0]) >= innerX) {
                rail = (prev[0] < 0) ? 0 : 1;
                // Side-rail positions near y = 0 or near the ends go straight to the pocket
                // segments; otherwise control falls through to the straight-rail handling below.
                if (Math.abs(prev[1]) < 189641) return tryRailContact(out, tangentOut, rail, 1, 2, prev, pos);
                if (Math.abs(prev[1]) > 2791921) return tryRailContact(out, tangentOut, rail, 0, 3, prev, pos);
            } else if (Math.abs(prev[0]) > 1308363) {
                // Here |x| is below innerX, so prev lies beyond a top or bottom rail near a
                // corner.
                return tryRailContact(out, tangentOut, (prev[1] < 0) ? 3 : 2, 0, 1, prev, pos);
            } else {
                // dx is negative here and dy is zero or more, so the rail is chosen by which
                // magnitude is smaller.
                int dx = Math.abs(prev[0]) - innerX, dy = Math.abs(prev[1]) - innerY;
                rail = (Math.abs(dx) < Math.abs(dy)) ? ((prev[0] < 0) ? 0 : 1) : ((prev[1] < 0) ? 3 : 2);
            }
        }
        if (rail == 0 || rail == 1) {
            if (Math.abs(scratchF[1]) < 189641) return tryRailContact(out, tangentOut, rail, 1, 2, prev, pos);
            if (Math.abs(scratchF[1]) > 2791921) return tryRailContact(out, tangentOut, rail, 0, 3, prev, pos);
            // Along the straight part of a rail the contact is the clamped point and the tangent is
            // the rail's fixed one.
            out[0] = scratchF[0]; out[1] = scratchF[1]; tangentOut[0] = railTangents[rail][0]; tangentOut[1] = railTangents[rail][1]; return true;
        }
        // Rails 2 and 3 only have corner segments, taken for |x| beyond 1308363.
        if (Math.abs(scratchF[0]) > 1308363) return tryRailContact(out, tangentOut, rail, 0, 1, prev, pos);
        out[0] = scratchF[0]; out[1] = scratchF[1]; tangentOut[0] = railTangents[rail][0]; tangentOut[1] = railTangents[rail][1]; return true;
    }
    /**
     * Returns the nearest rail crossed ahead, or -1. out is always written: with no crossing it is
     * pos + vel·256.
     */
    public static int cushionHit(int[] out, int[] pos, int[] vel) {
        int best = 16777216, index = -1;
        for (int k = 0; k < 4; k++) {
            int t = intersectRatio(cornerCenters[k], railTangents[k], pos, vel);
            if (t > 0 && t < best) { best = t; index = k; }
        }
        out[0] = pos[0] + fixMul(vel[0], best);
        out[1] = pos[1] + fixMul(vel[1], best);
        return index;
    }

    // Rail graph neighbor tables
    private static final int[][] railNeighbors = {{0, 2, 4}, {0, 1}, {1, 3, 5}, {4, 5}};
    /**
     * Returns the table's own row, so writing into it changes the table for every later caller.
     */
    public static int[] neighborsOf(int index) { return railNeighbors[index]; }
    /**
     * Both directions are made unit length before their dot product is taken, and the result is
     * the absolute difference between 4194304 and its arcsine.
     */
    public static int deflectionAngle(int[] from, int[] to, int[] other) {
        scratchJ[0] = to[0] - from[0]; scratchJ[1] = to[1] - from[1];
        VectorMath.normalize(scratchJ, scratchJ);
        scratchK[0] = other[0] - from[0]; scratchK[1] = other[1] - from[1];
        VectorMath.normalize(scratchK, scratchK);
        int dot = fixMul(scratchJ[0], scratchK[0]) + fixMul(scratchJ[1], scratchK[1]);
        return Math.abs(4194304 - FixedMath.asin(dot));
    }
    public static int angleOf(int[] v) {
        int len = VectorMath.length(v);
        // A zero vector has zero length, and the long division then throws ArithmeticException.
        int theta = FixedMath.asin((int)(((long)v[1] << 16) / len));
        int angle = 4194304 - theta;
        if (v[0] < 0) angle = 16777216 - angle;
        return angle;
    }

    private static int[] scratchJ = new int[2], scratchK = new int[2];

    // Pocket state tables
    public static final int[] cornerOrder = {12, 5, 4, 1, 6, 3};
    /**
     * Indices outside 0 to 5 throw ArrayIndexOutOfBoundsException.
     */
    public static int cornerOrderAt(int i) { return cornerOrder[i]; }
    /**
     * y exactly at ±1585471 falls in a middle zone, and x = 0 counts as the left column.
     */
    public static int pocketZoneOf(int[] p) {
        if (p[0] > 0) { if (p[1] > 1585471) return 1; else if (p[1] < -1585471) return 5; else return 3; }
        else { if (p[1] > 1585471) return 0; else if (p[1] < -1585471) return 4; else return 2; }
    }
    /**
     * Bit 1 is left, 4 right, 8 bottom and 2 top, with at most one flag per axis. Example: x =
     * -1650000 and r = 81920 gives flag 1, since -sideX + r = -1605464.
     */
    public static int edgeFlags(int[] pos, int r) {
        int flags = 0;
        if (pos[0] < -sideX + r) flags |= 1; else if (pos[0] > sideX - r) flags |= 4;
        if (pos[1] < -sideY + r) flags |= 8; else if (pos[1] > sideY - r) flags |= 2;
        return flags;
    }
    /**
     * Sides 0 and 2 shift x, sides 1 and 3 shift y; any other side leaves out unchanged.
     */
    public static void setPocketPoint(int[] out, int pocketIndex, int side) {
        switch (side) {
            case 0: out[0] = anchorPoints[pocketIndex][0] - 2911639; out[1] = anchorPoints[pocketIndex][1]; break;
            case 1: out[0] = anchorPoints[pocketIndex][0]; out[1] = anchorPoints[pocketIndex][1] + 5878754; break;
            case 2: { int paddedOffset = 3075479; out[0] = anchorPoints[pocketIndex][0] + 2911639; out[1] = anchorPoints[pocketIndex][1]; break; }
            case 3: { int paddedOffset = 6042594; out[0] = anchorPoints[pocketIndex][0]; out[1] = anchorPoints[pocketIndex][1] - 5878754; break; }
            default: break;
        }
    }
    private static final int[][] sideTable = {{4, 5, -1, -1, 0, 1}, {1, 0, 3, 2, 5, 4}};
    /**
     * Sides 1 and 3 swap the positive-y and negative-y pockets of a column and give -1 for zones 2
     * and 3; other sides swap the left and right pocket of each pair.
     */
    public static int sideIndex(int index, int side) {
        int row = (side == 1 || side == 3) ? 0 : 1;
        return sideTable[row][index];
    }

    /**
     * scratchF is shared between bounceCushion and collideWithCircle, and scratchG between
     * bounceCushion and outerCrossingBehind.
     */
    private static int[] scratchE = new int[2], scratchF = new int[2], scratchG = new int[2];

    // 16.16 fixed-point multiply; when bit 27 of the operands differs the first operand is negated first
    private static int fixMul(int lhs, int rhs) {
        // For operands whose magnitude is below 2^27, bit 27 matches the sign bit, so opposite
        // signs truncate toward zero: fixMul(-1, 65535) gives 0 where fixMulRaw gives -1.
        return ((lhs ^ rhs) & 0x8000000) != 0 ? -(int) ((long) -lhs * rhs >> 16) : (int) ((long) lhs * rhs >> 16);
    }

    // Plain 16.16 fixed-point multiply
    private static int fixMulRaw(int lhs, int rhs) {
        return (int) ((long) lhs * rhs >> 16);
    }
}
