package billiards;

/**
 * Ball motion on the cloth, 16.16 fixed point: speeds in units/s, times in s. Top spin is kept
 * as two thirds of the roll speed it carries along the heading, so a ball rolling without slip
 * at speed v has top spin naturalSpin(v). Side spin is the ball's surface speed about its
 * vertical axis, anticlockwise positive. Live play (applyFriction) and the stepped preview
 * (travelDistance, maxSlideTime...) share the constants below.
 */
class BallPhysics {

    // Sliding friction, 48.0/s^2; the preview passes the same value to decaySpin
    static final int SLIDE = 3145728;
    // Rolling resistance, 5.0/s^2 (about 0.11 m/s^2 with the 57 mm ball 2.5 across)
    static final int ROLL = 327680;
    // Side spin lost per second on the cloth, 5.0
    static final int SIDE = 327680;
    // Share of the speed into a cushion that comes back, 0.75
    static final int CUSHION = 49152;

    private static int[] slip = new int[2];
    private static int[] normal = new int[2];
    private static int slideTime;
    private static int slideEnd;
    private static int slideDistance;

    /**
     * The product is taken in long, so two 16.16 values multiply without overflowing before the
     * shift. For example, mul(2.0, 3.0) = 131072 * 196608 >> 16 = 393216, which is 6.0.
     */
    private static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    static int naturalSpin(int speed) {
        // 43691 / 65536 is about 2/3, so a ball rolling at 3.0 carries top spin 2.0.
        return mul(speed, 43691);
    }

    /**
     * Longest a slide with this top spin can last. The gap between spin and naturalSpin(speed)
     * closes at 5/3 SLIDE through the spin, give or take up to 2/3 SLIDE through the speed as
     * the ball moves along or across its heading, so it is gone within gap / SLIDE; the caller
     * ends the slide where the gap closes.
     */
    static int maxSlideTime(int speed, int topSpin) {
        int diff = topSpin - naturalSpin(speed);
        // For example, a gap of 24.0 over SLIDE 48.0 gives 32768, which is 0.5 s.
        return (int) (((long) (diff < 0 ? -diff : diff) << 16) / SLIDE);
    }

    /**
     * Top spin after sliding for time: friction accel turns 5/3 * accel * time of spin toward
     * natural roll. The caller notices a crossing itself.
     */
    static int decaySpin(int spin, int speed, int time, int accel) {
        int diff = spin - naturalSpin(speed);
        int change = mul((int) (accel * 5L / 3), time);
        // A spin already at natural roll is left alone. This step may carry it past natural roll,
        // which the caller checks.
        return diff > 0 ? spin - change : diff < 0 ? spin + change : spin;
    }

    static int decaySide(int side, int time, int rate) {
        int change = mul(rate, time);
        // Side spin shrinks toward 0 and never changes sign; a spin smaller than one step's loss
        // becomes 0.
        return side > change ? side - change : side < -change ? side + change : 0;
    }

    /**
     * Sliding part of a move with velocity (vx, vy), top spin and heading (h may be 0): sets its
     * time, the speed when it ends and its length.
     */
    private static void slidePhase(int vx, int vy, int topSpin, int hx, int hy) {
        // The stored top spin is 2/3 of the roll speed, so 1.5 times it gives back the contact
        // point's roll speed.
        int roll = topSpin + (topSpin >> 1);
        slip[0] = vx - mul(hx, roll);
        slip[1] = vy - mul(hy, roll);
        int slipSpeed = VectorMath.normalize(slip, slip);
        int speed = FixedMath.root((long) vx * vx + (long) vy * vy);
        // Slip closes at 3.5 SLIDE (1 part through the velocity, 2.5 through the spin). For
        // example, a slip of 84.0 over 168.0 lasts 0.5 s.
        slideTime = (int) (((long) slipSpeed << 16) / (SLIDE / 2 * 7));
        // Friction against the slip takes away 1/3.5 of it from the velocity
        int part = slipSpeed * 2 / 7;
        slideEnd = FixedMath.root((long) (vx - mul(slip[0], part)) * (vx - mul(slip[0], part))
                + (long) (vy - mul(slip[1], part)) * (vy - mul(slip[1], part)));
        // Drawn back hard, the ball stops before the roll takes over
        if ((long) vx * slip[0] + (long) vy * slip[1] > 0 && part >= speed) {
            slideTime = (int) (((long) speed << 16) / SLIDE);
            slideEnd = 0;
        }
        // The length is the mean of the start and end speeds times the time, as under a steady
        // deceleration.
        slideDistance = mul(slideTime, speed + slideEnd >> 1);
    }

    /**
     * Time to cover distance from speed under a steady deceleration accel (negative speeds up);
     * the time to stop when it stops short.
     */
    private static int timeTo(int speed, int accel, int distance) {
        if (accel == 0) {
            // With no deceleration the speed stays constant; a ball at rest reports 0.
            return speed == 0 ? 0 : (int) (((long) distance << 16) / speed);
        }
        // This is v² − 2 a d. When it is not positive the ball stops short, the end speed is 0 and
        // the result is the time to stop.
        long square = (long) speed * speed - 2L * accel * distance;
        int end = square > 0 ? FixedMath.root(square) : 0;
        return (int) (((long) (speed - end) << 16) / accel);
    }

    /**
     * Distance a ball moving straight covers before it stops: sliding, then rolling.
     */
    static int travelDistance(int speed, int topSpin) {
        // slidePhase leaves its results in shared statics, so they must be read before the next
        // slidePhase call.
        slidePhase(0, speed, topSpin, 0, 65536);
        // The rolling part is v² / (2 ROLL). For example, slideEnd 10.0 adds 100 / 10 = 10.0.
        return slideDistance + (int) ((long) slideEnd * slideEnd / (2 * ROLL));
    }

    /**
     * Time that travelDistance takes.
     */
    static int distanceCost(int speed, int topSpin) {
        slidePhase(0, speed, topSpin, 0, 65536);
        return slideTime + (int) (((long) slideEnd << 16) / ROLL);
    }

    /**
     * Time the ball takes to cover distance before it hits something.
     */
    static int impactCost(int[] velocity, int[] spin, int[] heading, int distance) {
        slidePhase(velocity[0], velocity[1], spin[1], heading[0], heading[1]);
        int speed = FixedMath.root((long) velocity[0] * velocity[0] + (long) velocity[1] * velocity[1]);
        if (distance <= slideDistance) {
            // This is the mean deceleration over the slide; a slide of no time counts as none.
            int accel = slideTime == 0 ? 0 : (int) (((long) (speed - slideEnd) << 16) / slideTime);
            return timeTo(speed, accel, distance);
        }
        // Past the slide, the rest of the distance is covered from slideEnd, slowed by ROLL.
        return slideTime + timeTo(slideEnd, ROLL, distance - slideDistance);
    }

    /**
     * One step of cloth friction. A sliding ball is slowed by SLIDE against the slip of its
     * contact point, which turns 5/2 as much into roll; once the slip is gone (or the caller says
     * it rolls) it rolls along its velocity, slowed by ROLL. Returns true while it rolls.
     */
    static boolean applyFriction(int dt, int[] velocity, int[] spin, int[] heading, boolean rolling) {
        spin[0] = decaySide(spin[0], dt, SIDE);
        int roll = spin[1] + (spin[1] >> 1);
        int rollX = mul(heading[0], roll);
        int rollY = mul(heading[1], roll);
        slip[0] = velocity[0] - rollX;
        slip[1] = velocity[1] - rollY;
        int slipSpeed = VectorMath.normalize(slip, slip);
        // The ball slides only while the slip is larger than one step can remove. Otherwise the
        // rest is taken below in one go, so the slip is not pushed past zero.
        if (!rolling && slipSpeed > mul(SLIDE / 2 * 7, dt)) {
            // For example, dt 0.05 s takes 2.4 off the speed against the slip and adds 6.0 to the
            // roll.
            int change = mul(SLIDE, dt);
            velocity[0] -= mul(slip[0], change);
            velocity[1] -= mul(slip[1], change);
            rollX += mul(slip[0], change * 5 / 2);
            rollY += mul(slip[1], change * 5 / 2);
            // The roll is kept as top spin about the axis across the heading, which turns with it
            // but keeps pointing the way it did, so back spin stays negative.
            int sign = (long) rollX * heading[0] + (long) rollY * heading[1] < 0 ? -1 : 1;
            heading[0] = rollX * sign;
            heading[1] = rollY * sign;
            spin[1] = sign * naturalSpin(VectorMath.normalize(heading, heading));
            return false;
        }
        if (!rolling) {
            // The last of the slip goes within this step: the velocity loses 1/3.5 of it
            velocity[0] -= mul(slip[0], slipSpeed * 2 / 7);
            velocity[1] -= mul(slip[1], slipSpeed * 2 / 7);
        }
        // Once rolling, the speed loses ROLL * dt and is kept at or above 0.
        int speed = VectorMath.normalize(heading, velocity) - mul(ROLL, dt);
        if (speed < 0) {
            speed = 0;
        }
        velocity[0] = mul(heading[0], speed);
        velocity[1] = mul(heading[1], speed);
        // A rolling ball's top spin follows its speed.
        spin[1] = naturalSpin(speed);
        return true;
    }

    /**
     * Cushion impact: reflects velocity in place about the cushion whose tangent is given (its
     * outward side is tangent turned a quarter anticlockwise), giving back CUSHION of the speed
     * into it; the cushion's grip on the ball's side spin and sliding along it moves the speed
     * along it and the side spin toward each other. Returns the new side spin.
     */
    static int bounceSide(int side, int[] velocity, int[] tangent) {
        // Inward normal (tangent[1], -tangent[0]); along = component along the tangent
        int into = mul(velocity[0], tangent[1]) - mul(velocity[1], tangent[0]);
        int along = mul(velocity[0], tangent[0]) + mul(velocity[1], tangent[1]);
        if (into < 0) {
            // Only a ball moving into the cushion bounces. For example, −4.0 comes back as 3.0; a
            // ball already leaving keeps its component.
            into = -mul(into, CUSHION);
        }
        // The contact point slides along the cushion at along - side; a seventh of that is taken
        // up, 1 part by the speed and 2.5 by the spin.
        int grip = (along - side) / 7;
        along -= grip;
        side += grip * 5 / 2;
        velocity[0] = mul(tangent[0], along) + mul(tangent[1], into);
        velocity[1] = mul(tangent[1], along) - mul(tangent[0], into);
        return side;
    }

    /**
     * Impact of two equal balls: the striker (v1 at p1) hands the struck ball (v2 at p2) the part
     * of their closing speed along the line of centres. Top spin acts afterwards, through the
     * cloth.
     */
    static void collide(int[] v1, int[] v2, int[] p1, int[] p2, int topSpin) {
        normal[0] = p2[0] - p1[0];
        normal[1] = p2[1] - p1[1];
        VectorMath.normalize(normal, normal);
        // Only an approaching pair exchanges speed, so balls already separating are left as they
        // are. Equal masses swap the whole component along the line of centres.
        int closing = mul(v1[0] - v2[0], normal[0]) + mul(v1[1] - v2[1], normal[1]);
        if (closing > 0) {
            v1[0] -= mul(normal[0], closing);
            v1[1] -= mul(normal[1], closing);
            v2[0] += mul(normal[0], closing);
            v2[1] += mul(normal[1], closing);
        }
    }

    /**
     * Friction between the balls at the contact drags their side spins toward turning like
     * meshed gears.
     */
    static void transferSpin(int[] strikerSpin, int[] struckSpin) {
        // The sum is used because meshed gears turn opposite ways; each spin loses an eighth of
        // it. For example, 8.0 and 0 become 7.0 and −1.0.
        int change = (strikerSpin[0] + struckSpin[0]) >> 3;
        strikerSpin[0] -= change;
        struckSpin[0] -= change;
    }

    /**
     * Top spin (per 100.0 of spin) a ball sent at speed needs to arrive distance away sliding
     * with no spin, a stun: sliding takes 5/3 SLIDE of back spin away per second.
     */
    static int stunSpin(int speed, int distance) {
        // For example, 0.5 s at 80.0 back spin lost per second needs 40.0, returned as −0.4.
        return -mul(SLIDE / 3 * 5, timeTo(speed, SLIDE, distance)) / 100;
    }
}
