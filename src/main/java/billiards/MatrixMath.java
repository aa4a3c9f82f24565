package billiards;

import javax.microedition.lcdui.Graphics;

/**
 * The 3-D camera of the table, all in 16.16. A camera is four rows: screen left, screen up, view
 * direction and the eye. setView and setProjection fill 4x4 matrices, combine makes them the
 * current camera, and project maps a table point to screen pixels of the viewport (16.16) and a
 * depth from 0 at the near plane to 1.0 at the far plane.
 */
class MatrixMath {

    /** The current camera: projection times view, and the eye it looks from. */
    static final MatrixMath camera = new MatrixMath();

    /** Distance of the near plane from the eye; points must lie farther to be drawn. */
    static int nearDepth = 65536;

    /**
     * The viewport is kept in whole pixels; project shifts it into 16.16.
     */
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Every clip returns this same array, so its contents last only until the next clip.
     */
    private static int[] clipPoint = new int[3];
    /**
     * Scratch for up to three projected corners, refilled by each projectFace.
     */
    private static int[][] facePoints = new int[3][4];

    private int[][] matrix = new int[4][4];
    private int[] eye = new int[3];

    /**
     * Distance of p in front of the eye, along the view direction.
     */
    int depth(int[] p) {
        // Row 3 of projection times view is the view's forward row and offset, because
        // setProjection's row 3 is (0, 0, 1.0, 0).
        int[] forward = matrix[3];
        return mul(forward[0], p[0] - eye[0]) + mul(forward[1], p[1] - eye[1]) + mul(forward[2], p[2] - eye[2]);
    }

    /**
     * Screen rectangle the view maps to; y scrolls the overhead view.
     */
    static void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * View matrix of a camera at eye: x to the screen's right (the negated left row), y up, z
     * along the view direction.
     */
    static void setView(int[][] m, int[] eye, int[] left, int[] up, int[] forward) {
        for (int i = 0; i < 3; i++) {
            int[] row = i == 0 ? left : i == 1 ? up : forward;
            // The left row is negated so screen x grows to the right.
            int sign = i == 0 ? -1 : 1;
            m[i][0] = sign * row[0];
            m[i][1] = sign * row[1];
            m[i][2] = sign * row[2];
            // The translation is -row . eye, so the eye lands on the origin.
            m[i][3] = -sign * VectorMath.dotProduct(row, eye);
            m[3][i] = 0;
        }
        m[3][3] = 65536;
    }

    /**
     * Perspective projection: scale is the cotangent of half the vertical view angle, aspect the
     * screen's width over its height; w is the distance in front of the eye and z / w runs from 0
     * at near to 1.0 at far.
     */
    static void setProjection(int[][] m, int near, int far, int scale, int aspect) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                m[i][j] = 0;
            }
        }
        // Horizontal scale is scale / aspect: scale 1.0 (65536) with aspect 4/3 (87381) gives
        // 49152, which is 0.75.
        m[0][0] = (int) (((long) scale << 16) / aspect);
        m[1][1] = scale;
        // With near 1.0 and far 10.0 this gives 72817 (10/9), and the next line gives -72817, so z
        // / w is 0 at depth 1.0 and 1.0 at depth 10.0.
        m[2][2] = (int) (((long) far << 16) / (far - near));
        m[2][3] = (int) (-(long) far * near / (far - near));
        m[3][2] = 65536;
        // Keeps the clip plane in step with the projection just built.
        nearDepth = near;
    }

    /**
     * Makes projection times view the current camera, looking from eye.
     */
    static void combine(int[][] view, int[][] projection, int[] eye) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                int sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += mul(projection[i][k], view[k][j]);
                }
                camera.matrix[i][j] = sum;
            }
        }
        // Stores the caller's array itself, so later changes to it move the point depth() measures
        // from.
        camera.eye = eye;
    }

    static void copy(int[][] dest, int[][] src) {
        for (int i = 0; i < src.length; i++) {
            System.arraycopy(src[i], 0, dest[i], 0, src[i].length);
        }
    }

    /**
     * Screen x and y of p (16.16 pixels) into out[0] and out[1], its depth into out[2]. A point
     * nearer than the near plane is placed on it, so it keeps its side of the screen.
     */
    static void project(int[] out, int[] p) {
        int[][] m = camera.matrix;
        int w = transform(m[3], p);
        // The clamp keeps points at or behind the eye from dividing by zero or flipping to the
        // other side of the screen.
        if (w < nearDepth) {
            w = nearDepth;
        }
        // viewWidth << 15 is half the width in 16.16, so x / w from -1 to 1 spans the viewport:
        // with width 240, x / w = 0.5 lands on pixel 180.
        out[0] = (viewX << 16) + (viewWidth << 15) + (int) ((long) transform(m[0], p) * (viewWidth << 15) / w);
        // Subtracted because screen y grows downward while view y grows upward.
        out[1] = (viewY << 16) + (viewHeight << 15) - (int) ((long) transform(m[1], p) * (viewHeight << 15) / w);
        out[2] = (int) (((long) transform(m[2], p) << 16) / w);
    }

    /**
     * Projects the segment a-b into out[0] and out[1], cut at the near plane; returns 2, or 0 when
     * no part of it lies in front of the near plane.
     */
    static int projectSegment(int[][] out, int[] a, int[] b) {
        int depthA = camera.depth(a);
        int depthB = camera.depth(b);
        // Both ends at or behind the near plane means nothing is visible.
        if (depthA <= nearDepth && depthB <= nearDepth) {
            return 0;
        }
        // Only the end behind the plane is moved; at most one clip per call, so the shared
        // clipPoint is not overwritten before both projects run.
        if (depthA < nearDepth) {
            a = clip(a, b, depthA, depthB);
        } else if (depthB < nearDepth) {
            b = clip(b, a, depthB, depthA);
        }
        project(out[0], a);
        project(out[1], b);
        return 2;
    }

    /**
     * Outlines the polyline through vertices[indices[0]], vertices[indices[1]], ...; an edge is
     * drawn only when both its ends lie in front of the near plane.
     */
    static void drawFaces(Graphics g, int[][] vertices, short[] indices) {
        // n indices give n - 1 edges; the polyline is not closed back to its first vertex.
        for (int i = 1; i < indices.length; i++) {
            if (projectFace(vertices, indices, i - 1, 2)) {
                drawLine(g, pixel(facePoints[0][0]), pixel(facePoints[0][1]), pixel(facePoints[1][0]), pixel(facePoints[1][1]));
            }
        }
    }

    /**
     * Fills the triangles given by each three indices; a triangle is drawn only when all its
     * corners lie in front of the near plane.
     */
    static void fillFaces(Graphics g, int[][] vertices, short[] indices) {
        // Indices left over after the last full group of three are ignored.
        for (int i = 0; i + 2 < indices.length; i += 3) {
            if (projectFace(vertices, indices, i, 3)) {
                g.fillTriangle(pixel(facePoints[0][0]), pixel(facePoints[0][1]), pixel(facePoints[1][0]),
                        pixel(facePoints[1][1]), pixel(facePoints[2][0]), pixel(facePoints[2][1]));
            }
        }
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Turns v by angle (2^24 a turn) about the table's up axis.
     */
    static void rotate(int[] v, int angle) {
        int sin = FixedMath.sin(angle);
        // A quarter turn is 4194304 (2^24 / 4), so cos comes from sin a quarter turn on.
        int cos = FixedMath.sin(angle + 4194304);
        int x = v[0];
        v[0] = mul(x, cos) - mul(v[1], sin);
        v[1] = mul(x, sin) + mul(v[1], cos);
    }

    /**
     * Turns v by angle about the unit vector axis (Rodrigues' formula).
     */
    static void rotateAround(int[] v, int[] axis, int angle) {
        int sin = FixedMath.sin(angle);
        int cos = FixedMath.sin(angle + 4194304);
        // Part of the Rodrigues term: (axis . v)(1 - cos).
        int along = mul(VectorMath.dotProduct(axis, v), 65536 - cos);
        int x = v[0];
        int y = v[1];
        int z = v[2];
        v[0] = mul(x, cos) + mul(mul(axis[1], z) - mul(axis[2], y), sin) + mul(axis[0], along);
        v[1] = mul(y, cos) + mul(mul(axis[2], x) - mul(axis[0], z), sin) + mul(axis[1], along);
        v[2] = mul(z, cos) + mul(mul(axis[0], y) - mul(axis[1], x), sin) + mul(axis[2], along);
    }

    // Projects count vertices from indices[first] into facePoints if all lie in front of the near plane
    private static boolean projectFace(int[][] vertices, short[] indices, int first, int count) {
        for (int i = 0; i < count; i++) {
            // A corner lying exactly on the near plane also drops the face.
            if (camera.depth(vertices[indices[first + i]]) <= nearDepth) {
                return false;
            }
        }
        for (int i = 0; i < count; i++) {
            project(facePoints[i], vertices[indices[first + i]]);
        }
        return true;
    }

    // The point where the segment from the end behind the near plane to the end in front crosses it
    private static int[] clip(int[] behind, int[] front, int depthBehind, int depthFront) {
        // t is the 16.16 fraction from behind to front where the depth reaches nearDepth. Depths
        // -1.0 and 3.0 with near 1.0 give t = 0.5. The divisor is always positive because front
        // lies past the plane.
        int t = (int) (((long) (nearDepth - depthBehind) << 16) / (depthFront - depthBehind));
        for (int i = 0; i < 3; i++) {
            clipPoint[i] = behind[i] + mul(front[i] - behind[i], t);
        }
        return clipPoint;
    }

    private static int transform(int[] row, int[] p) {
        // Products are taken in long before the shift so large coordinates do not overflow; row[3]
        // is already 16.16 and is added after the shift.
        return (int) ((long) row[0] * p[0] + (long) row[1] * p[1] + (long) row[2] * p[2] >> 16) + row[3];
    }

    private static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    // Whole pixels, truncated toward zero as the game's own conversions do
    private static int pixel(int v) {
        // A plain arithmetic shift would round negatives down: -1.5 (-98304) gives -1 here, not
        // -2.
        return v < 0 ? -(-v >> 16) : v >> 16;
    }
}
