import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener {

	private static GameMidlet app;

	private static String text;

	public static int[][] moves;
	public static int[][] bestTimes;

	private static boolean levelMessagePending;
	public static int coinCount;
	public static int cupIndex;
	public static int gameMode2;

	private static boolean fireA;
	private static boolean fireB;

	private static TrackRenderer renderer2;

	public static Object[] boardBox;

	private static int phase;
	private static int phaseTimer;

	private static byte[] inputBits;
	private static int inputBitPos;

	private static boolean hasMap;
	private static boolean needsLayout;

	private static int[] cellFlags;
	private static boolean finished;

	public static int menuIndex;
	public static int distanceDriven;
	private static int idleTime;
	public static int bonusPoints;

	public static int lastScore;
	public static int energy;
	public static int ammo;

	public static int dirtyFlags;

	private static int lastKey;
	private static int flashTimer;
	private static int baseSpeed;
	private static int accumulatedBonus;

	/**
	 * Advances the race by deltaMs using fixed 20 ms steps and returns 0 to continue, 1 when the
	 * run ends without finishing and 2 when the car is in the pit and active.
	 */
	private static int update2(final int deltaMs) {

		phaseTimer += deltaMs;
		if ((phase == 3) || (phase == 1) || (phase == 2)
				|| (phase == 4)) {
			// [36] and [37] hold the head position before this frame, and the gameMode2 1 distance
			// statistic is measured from them.
			final Object[] carState = boardBox;
			((int[]) carState[7])[17] += deltaMs;
			((int[]) carState[7])[15] = ((int[]) carState[7])[14];
			((int[]) carState[7])[36] = ((int[]) carState[3])[0];
			((int[]) carState[7])[37] = ((int[]) carState[4])[0];
			// run fixed 20 ms physics steps until the simulation catches up
			while (((int[]) carState[7])[17] > ((int[]) carState[7])[16]) {
				// Recording packs fireB into bit 0 and fireA into bit 1, which is the same layout
				// the replay branch decodes.
				if (phase == 1) {
					int v = 0;
					if (fireB) {
						v = 1;
					}
					if (fireA) {
						v |= 2;
					}
					appendBit(v);
					hasMap = fireB;
					needsLayout = fireA;
				} else if ((phase == 2) || (phase == 4)) {

					// replay: two input bits per step, four steps per byte
					byte input;
					final int bitPosSnapshot = inputBitPos;
					// Each input byte packs four steps of two bits, lowest pair first; for
					// example, position 9 reads byte 2, bits 4 and 5.
					final int byteIndex = bitPosSnapshot >> 2;
					final int bitIndex = bitPosSnapshot & 3;
					if (byteIndex < inputBits.length) {
						input = (byte) ((inputBits[byteIndex] >> (bitIndex << 1)) & 3);
						++inputBitPos;
					} else {
						// Past the end of the recording, the value 1 is replayed: fireB held and
						// fireA released.
						input = 1;
					}
					hasMap = (input & 1) != 0;
					needsLayout = (input & 2) != 0;
				} else if (phase == 3) {
					appendBit((byte) 1);
					hasMap = true;
					needsLayout = false;
				} else {
					hasMap = false;
					needsLayout = false;
				}

				((boolean[]) carState[8])[3] = needsLayout;
				((boolean[]) carState[8])[4] = hasMap;

				((int[]) carState[7])[20]++;
				((int[]) carState[7])[21] = ((int[]) carState[7])[22];
				// In state 1 the whole body moves ballistically under gravity and drag, and each
				// part spins one unit per step, wrapped to 360 or below.
				if (((int[]) carState[7])[19] == 1) {
					((int[]) carState[7])[7] += 448;
					((int[]) carState[7])[6] -= ((int[]) carState[7])[2] * ((int[]) carState[7])[6] >> 10;
					((int[]) carState[7])[7] -= ((int[]) carState[7])[2] * ((int[]) carState[7])[7] >> 10;
					TrackRenderer.updateCarScale(carState);
					for (int i = 0; i < ((int[]) carState[7])[14]; i++) {
						((int[]) carState[3])[i] += ((int[]) carState[7])[6];
						((int[]) carState[4])[i] += ((int[]) carState[7])[7];
						((int[]) carState[5])[i]++;
						while (((int[]) carState[5])[i] > 360) {
							((int[]) carState[5])[i] -= 360;
						}
					}
				} else if (((int[]) carState[7])[19] != 2) {
					// move on to the next track segment while the car is past its start point
					while (true) {
						final int next = ((int[]) carState[6])[0] + 1;
						// Offsets are shifted down by 2 before multiplying by the 12-bit normal,
						// which keeps the product within int range.
						final int aheadX = TrackRenderer.trackX[next] - ((int[]) carState[3])[0] >> 2;
						final int aheadY = TrackRenderer.trackY[next] - ((int[]) carState[4])[0] >> 2;
						int ahead;
						if (((boolean[]) carState[8])[1] && ((int[]) carState[7])[9] < 0) {
							ahead = aheadX;
						} else {
							ahead = -(aheadX * ((int[]) carState[7])[9] >> 12)
									+ (aheadY * ((int[]) carState[7])[8] >> 12);
						}
						if (ahead >= 0) {
							break;
						}
						((int[]) carState[6])[0]++;
						final int passed = ((int[]) carState[6])[0];
						final int segDx = TrackRenderer.trackX[passed + 1] - TrackRenderer.trackX[passed];
						final int segDy = TrackRenderer.trackY[passed + 1] - TrackRenderer.trackY[passed];
						final int length = TrackRenderer.hypot(segDx, segDy);
						((int[]) carState[7])[8] = TrackRenderer.fixedDivide(segDy, length);
						((int[]) carState[7])[9] = TrackRenderer.fixedDivide(-segDx, length);
					}
					((int[]) carState[7])[7] += 448;
					final int segment = ((int[]) carState[6])[0];
					final int relX = ((int[]) carState[3])[0] - TrackRenderer.trackX[segment] >> 4;
					final int relY = ((int[]) carState[4])[0] - TrackRenderer.trackY[segment] >> 4;
					// Signed distance from the segment start along the normal; a value of 0 or
					// less counts as grounded in [8][0].
					final int height = (relX * ((int[]) carState[7])[8] >> 12)
							+ (relY * ((int[]) carState[7])[9] >> 12);
					((boolean[]) carState[8])[0] = height <= 0;
					if (!((boolean[]) carState[8])[0]) {
						((int[]) carState[7])[13]++;
						if (((int[]) carState[7])[8] <= 0 && ((int[]) carState[7])[9] >= 0
								&& ((int[]) carState[7])[13] * 20 > 300) {
							((int[]) carState[7])[19] = 1;
							((int[]) carState[7])[20] = 0;
							for (int i = 0; i < ((int[]) carState[7])[14]; i++) {
								TrackRenderer.spawnParticle(carState, i, false);
								((byte[]) carState[2])[i] = 0;
							}
						}
					} else {
						// [13] counts airborne steps, so multiplying by 20 gives milliseconds; a
						// landing after more than 500 ms marks a long jump in [8][2].
						if (((int[]) carState[7])[13] * 20 > 500) {
							((boolean[]) carState[8])[2] = true;
							if (((int[]) carState[5])[0] <= -50
									&& TrackRenderer.trackHeading[((int[]) carState[6])[0] + 1] >= -4
									&& TrackRenderer.trackHeading[((int[]) carState[6])[0] + 1] <= 4) {
								TrackRenderer.resetParticles(carState);
							} else if (((boolean[]) carState[8])[4]) {
								((boolean[]) carState[8])[9] = true;
								((int[]) carState[7])[39] = ((int[]) carState[4])[0];
							}
						}
						if (TrackRenderer.isSectionHidden(segment)) {
							((int[]) carState[7])[19] = 1;
							((int[]) carState[7])[20] = 0;
							for (int i = 0; i < ((int[]) carState[7])[14]; i++) {
								TrackRenderer.spawnParticle(carState, i, false);
								((byte[]) carState[2])[i] = 0;
							}
							((boolean[]) carState[8])[0] = false;
						}
						// Keeps the longest airtime in milliseconds for this cup and coin.
						if (bestTimes[cupIndex][coinCount] < ((int[]) carState[7])[13] * 20) {
							bestTimes[cupIndex][coinCount] = ((int[]) carState[7])[13] * 20;
						}
						((int[]) carState[7])[13] = 0;
					}
					((boolean[]) carState[8])[5] = false;
					((boolean[]) carState[8])[1] = height > 1200;
					if (!((boolean[]) carState[8])[1]) {
						int thrust = 0;
						if (((boolean[]) carState[8])[3]) {
							thrust = ((int[]) carState[7])[8] < -1500 ? ((int[]) carState[7])[0]
									: ((int[]) carState[7])[1];
						} else if (((boolean[]) carState[8])[4] && ((int[]) carState[7])[9] < 0) {
							thrust = -((int[]) carState[7])[3];
							((boolean[]) carState[8])[5] = true;
						}
						if (-((int[]) carState[7])[9] * ((int[]) carState[7])[6]
								+ ((int[]) carState[7])[8] * ((int[]) carState[7])[7] <= 0
								&& ((int[]) carState[7])[9] < 0) {
							if (TrackRenderer.isSectionHidden(segment)) {
								((int[]) carState[7])[19] = 1;
								((int[]) carState[7])[20] = 0;
								for (int i = 0; i < ((int[]) carState[7])[14]; i++) {
									TrackRenderer.spawnParticle(carState, i, false);
									((byte[]) carState[2])[i] = 0;
								}
							} else {
								if (((int[]) carState[7])[10] > -((int[]) carState[7])[4]) {
									TrackRenderer.resetParticles(carState);
								}
								((int[]) carState[7])[6] = 0;
								((int[]) carState[7])[7] = 0;
								((int[]) carState[7])[10] = 0;
								if (thrust > 0) {
									((int[]) carState[7])[6] -= thrust * ((int[]) carState[7])[9] >> 6;
									((int[]) carState[7])[7] += thrust * ((int[]) carState[7])[8] >> 6;
									TrackRenderer.updateCarScale(carState);
								}
							}
						} else {
							((int[]) carState[7])[6] -= thrust * ((int[]) carState[7])[9] >> 6;
							((int[]) carState[7])[7] += thrust * ((int[]) carState[7])[8] >> 6;
							TrackRenderer.updateCarScale(carState);
							if (((int[]) carState[7])[10] < 5120 && thrust < 0) {
								((int[]) carState[7])[6] = 0;
								((int[]) carState[7])[7] = 0;
								((int[]) carState[7])[10] = 0;
							}
						}
						((int[]) carState[5])[0] = TrackRenderer.lerpAngle(
								TrackRenderer.trackHeading[((int[]) carState[6])[0] + 1],
								((int[]) carState[5])[0], 1024);
					} else {
						((int[]) carState[5])[0] = TrackRenderer.lerpAngle(
								TrackRenderer.headingOf(((int[]) carState[7])[6], ((int[]) carState[7])[7],
										((int[]) carState[5])[0]),
								((int[]) carState[5])[0], 256);
					}
					if (((boolean[]) carState[8])[9]
							&& (((int[]) carState[7])[19] == 1 || ((int[]) carState[7])[19] == 2)) {
						((boolean[]) carState[8])[9] = false;
					}

					int pushX = 0;
					int pushY = 0;

					if (((boolean[]) carState[8])[9]) {
						int slope;
						if ((slope = TrackRenderer.trackHeading[((int[]) carState[6])[0] + 1]) < 0) {
							((int[]) carState[7])[39] = ((int[]) carState[4])[0];
						}
						if (slope < 10 && slope > -10) {
							if (((boolean[]) carState[8])[3]) {
								((boolean[]) carState[8])[9] = false;
							}
						} else {
							((boolean[]) carState[8])[9] = false;
						}
					}

					if (((boolean[]) carState[8])[0]) {
						final int normalSpeed = (((int[]) carState[7])[6] * ((int[]) carState[7])[8] >> 12)
								+ (((int[]) carState[7])[7] * ((int[]) carState[7])[9] >> 12);
						// landing after a long jump
						if (((boolean[]) carState[8])[2]) {
							if (normalSpeed < ((int[]) carState[7])[5]) {
								TrackRenderer.resetParticles(carState);
							} else if (normalSpeed < ((int[]) carState[7])[4]) {
								if (((int[]) carState[7])[14] > 1) {
									((int[]) carState[7])[14]--;
									((int[]) carState[7])[24] = 200;
									TrackRenderer.spawnParticle(carState, ((int[]) carState[7])[14], true);
									((int[]) carState[7])[18] = ((int[]) carState[7])[20];
								} else {
									((int[]) carState[7])[18] = 0;
								}
							} else {
								((int[]) carState[7])[18] = 0;
							}
							((boolean[]) carState[8])[2] = false;
						}
						((int[]) carState[7])[12] -= normalSpeed < 0 ? normalSpeed >> 4 : 0;
						// The correction is applied to velocity after the position update, so it
						// takes effect next step; for example, a normalSpeed of 0 gives a depth of
						// -640.
						if (normalSpeed < 1024) {
							final int depth = normalSpeed - 640;
							pushX = 0 - (depth * ((int[]) carState[7])[8] >> 12);
							pushY = 0 - (depth * ((int[]) carState[7])[9] >> 12);
						}
					}

					((int[]) carState[7])[12] -= ((int[]) carState[7])[12] >> 4;
					((int[]) carState[7])[6] -= ((int[]) carState[7])[2] * ((int[]) carState[7])[6] >> 10;
					((int[]) carState[7])[7] -= ((int[]) carState[7])[2] * ((int[]) carState[7])[7] >> 10;
					TrackRenderer.updateCarScale(carState);
					((int[]) carState[3])[0] += ((int[]) carState[7])[6];
					((int[]) carState[4])[0] += ((int[]) carState[7])[7];
					((int[]) carState[7])[6] += pushX;
					((int[]) carState[7])[7] += pushY;

					// keep the car on the track surface
					if (((boolean[]) carState[8])[0]) {
						final int seg = ((int[]) carState[6])[0];
						final int offX = ((int[]) carState[3])[0] - TrackRenderer.trackX[seg];
						final int offY = ((int[]) carState[4])[0] - TrackRenderer.trackY[seg];
						// Snaps the car onto the previous segment's line by interpolating along
						// that segment's larger axis, which keeps the divisor away from zero. This
						// reads seg - 1, so seg must be at least 1.
						if (((int[]) carState[7])[9] < 0) {
							final int prevDx = TrackRenderer.trackX[seg] - TrackRenderer.trackX[seg - 1];
							final int prevDy = TrackRenderer.trackY[seg] - TrackRenderer.trackY[seg - 1];
							if (Math.abs(prevDx) > Math.abs(prevDy)) {
								final int ratio = TrackRenderer.fixedDivide(offX, prevDx);
								((int[]) carState[4])[0] = TrackRenderer.trackY[seg]
										+ TrackRenderer.fixedMultiply(ratio, prevDy);
							} else {
								final int ratio = TrackRenderer.fixedDivide(offY, prevDy);
								((int[]) carState[3])[0] = TrackRenderer.trackX[seg]
										+ TrackRenderer.fixedMultiply(ratio, prevDx);
							}
						} else {
							// Only a negative penetration along the normal is removed, which
							// pushes the car back out without pulling it down.
							int penetration;
							if ((penetration = (offX * ((int[]) carState[7])[8] >> 12)
									+ (offY * ((int[]) carState[7])[9] >> 12)) < 0) {
								((int[]) carState[3])[0] -= penetration * ((int[]) carState[7])[8] >> 12;
								((int[]) carState[4])[0] -= penetration * ((int[]) carState[7])[9] >> 12;
							}
						}
					}

					// trail of points followed by the trailing body parts (ring of 5)
					final int distX = ((int[]) carState[3])[0]
							- ((int[][]) carState[0])[((int[]) carState[7])[38]][0] >> 6;
					final int distY = ((int[]) carState[4])[0]
							- ((int[][]) carState[0])[((int[]) carState[7])[38]][1] >> 6;
					int distance;
					// A new trail point is added once the head is more than 81920 away from the
					// newest point. The ring index [38] wraps modulo 5.
					if ((distance = TrackRenderer.isqrt(distX * distX + distY * distY)) > 81920) {
						final int oldX = ((int[][]) carState[0])[((int[]) carState[7])[38]][0] >> 12;
						final int oldY = ((int[][]) carState[0])[((int[]) carState[7])[38]][1] >> 12;
						((int[]) carState[7])[38] = (((int[]) carState[7])[38] + 1) % 5;
						// Weight and oldWeight always sum to 4096, so stored trail coordinates
						// carry 12 extra fraction bits; for example, a distance of 163840 gives
						// weight 2048, which places the point halfway.
						final int weight = 81920 / (distance >> 12);
						final int oldWeight = 4096 - weight;
						((int[][]) carState[0])[((int[]) carState[7])[38]][0] = (((int[]) carState[3])[0] >> 12)
								* weight + oldX * oldWeight;
						((int[][]) carState[0])[((int[]) carState[7])[38]][1] = (((int[]) carState[4])[0] >> 12)
								* weight + oldY * oldWeight;
						((int[][]) carState[0])[((int[]) carState[7])[38]][2] = ((int[]) carState[6])[0];
						((int[][]) carState[0])[((int[]) carState[7])[38]][5] = 0;
						final int[] point = ((int[][]) carState[0])[((int[]) carState[7])[38]];
						int groundY;
						if (((boolean[]) carState[8])[1]) {
							final int seg = ((int[]) carState[6])[0];
							final int pointX = ((int[][]) carState[0])[((int[]) carState[7])[38]][0];
							final int startY = TrackRenderer.trackY[seg];
							final int startX = TrackRenderer.trackX[seg];
							final int endY = TrackRenderer.trackY[seg + 1];
							int spanX;
							// Segments narrower than 64 after the shift use a fixed extreme value
							// instead of interpolating, which avoids dividing by a zero or tiny
							// span.
							groundY = (spanX = TrackRenderer.trackX[seg + 1] - startX >> 6) < 64
									? spanX == 0 ? -16777216 : 16777216
									: ((endY - startY) * ((pointX - startX) / spanX) >> 6) + startY;
						} else {
							groundY = ((int[][]) carState[0])[((int[]) carState[7])[38]][1];
						}
						point[3] = groundY;
						// Raises the point's floor [3] to at least its current y, because the fall
						// loop below clamps y to that floor.
						if (((int[][]) carState[0])[((int[]) carState[7])[38]][3]
								< ((int[][]) carState[0])[((int[]) carState[7])[38]][1]) {
							((int[][]) carState[0])[((int[]) carState[7])[38]][3] =
									((int[][]) carState[0])[((int[]) carState[7])[38]][1];
						}
						// After this subtraction, a distance of at most 81920 gives a blend of 0
						// to 4096, which is used as a fixed-point fraction.
						distance -= 81920;
					}
					final int blend = distance / 20;
					final int rest = 4096 - blend;
					int index = ((int[]) carState[7])[38];
					int prevX = ((int[][]) carState[0])[index][0] >> 12;
					int prevY = ((int[][]) carState[0])[index][1] >> 12;
					for (int i = 1; i < ((int[]) carState[7])[14]; i++) {
						// Walks the ring backwards from the newest point, wrapping from 0 to 4.
						if (--index < 0) {
							index = 4;
						}
						final int pointX = ((int[][]) carState[0])[index][0] >> 12;
						final int pointY = ((int[][]) carState[0])[index][1] >> 12;
						((int[]) carState[3])[i] = pointX * rest + prevX * blend;
						((int[]) carState[4])[i] = pointY * rest + prevY * blend;
						((int[]) carState[6])[i] = ((int[][]) carState[0])[index][2];
						prevX = pointX;
						prevY = pointY;
					}
					for (int i = 1; i < ((int[]) carState[7])[14]; i++) {
						((int[]) carState[5])[i] = TrackRenderer.headingOf(
								((int[]) carState[3])[i - 1] - ((int[]) carState[3])[i],
								((int[]) carState[4])[i - 1] - ((int[]) carState[4])[i],
								((int[]) carState[5])[i]);
					}
					// Every trail point falls by its own speed [5], at 448 per step while grounded
					// and 224 while airborne, and never goes below its floor [3].
					for (int i = 0; i < ((int[][]) carState[0]).length; i++) {
						((int[][]) carState[0])[i][5] += !((boolean[]) carState[8])[0] ? 224 : 448;
						((int[][]) carState[0])[i][1] += ((int[][]) carState[0])[i][5];
						((int[][]) carState[0])[i][1] = Math.min(((int[][]) carState[0])[i][3],
								((int[][]) carState[0])[i][1]);
					}

					if (((int[]) carState[7])[12] > lastScore) {
						lastScore = ((int[]) carState[7])[12];
					}
					// [34] counts down in milliseconds; when it expires, both counters [32] and
					// [33] reset to 1.
					if (((int[]) carState[7])[34] > 0) {
						((int[]) carState[7])[34] -= 20;
						if (((int[]) carState[7])[34] <= 0) {
							((int[]) carState[7])[32] = 1;
							((int[]) carState[7])[33] = 1;
						}
					}
					// The penalty is applied once, scaled by place, and the real score [23] is
					// clamped at zero.
					if (((int[]) carState[7])[24] > 0) {
						((int[]) carState[7])[23] -= ((int[]) carState[7])[24] * TrackRenderer.getPlace(carState);
						((int[]) carState[7])[24] = 0;
						((boolean[]) carState[8])[8] = true;
						((int[]) carState[7])[32] = 1;
						((int[]) carState[7])[33] = 1;
						if (((int[]) carState[7])[23] < 0) {
							((int[]) carState[7])[23] = 0;
						}
					} else {
						if (((int[]) carState[7])[10] >= TrackRenderer.BRAKE_LIMIT) {
							// [8][6] latches so [32] rises once per crossing of BRAKE_LIMIT. The
							// latch clears only when [10] drops to MAX_STEER or below.
							if (!((boolean[]) carState[8])[6]) {
								((int[]) carState[7])[32]++;
								((int[]) carState[7])[34] = 5000;
								((boolean[]) carState[8])[6] = true;
								((int[]) carState[7])[35] = 0;
							}
						} else if (((int[]) carState[7])[10] <= TrackRenderer.MAX_STEER) {
							((boolean[]) carState[8])[6] = false;
						}
						// The same latch pattern applies to a jump of at least 2000 ms at speed
						// above 2048.
						if (!((boolean[]) carState[8])[0] && ((int[]) carState[7])[13] * 20 >= 2000
								&& ((int[]) carState[7])[10] > 2048) {
							if (!((boolean[]) carState[8])[7]) {
								((int[]) carState[7])[33]++;
								((int[]) carState[7])[34] = 5000;
								((boolean[]) carState[8])[7] = true;
								((int[]) carState[7])[35] = 1;
							}
						} else {
							((boolean[]) carState[8])[7] = false;
						}
						// The bonus is added every step while [12] stays above 500. A penalty step
						// sets [8][8], which stops the bonus until [12] falls to 500 or below.
						if (((int[]) carState[7])[12] > 500) {
							if (!((boolean[]) carState[8])[8]) {
								final int bonus = (TrackRenderer.fixedMultiply(((int[]) carState[7])[12],
										TrackRenderer.TOP_SPEED_LIMIT) >> 12)
										* (((int[]) carState[7])[25] * TrackRenderer.getPlace(carState));
								((int[]) carState[7])[23] += bonus;
							}
						} else {
							((boolean[]) carState[8])[8] = false;
						}
					}

					// the shown score counts towards the real one
					if (((int[]) carState[7])[23] != ((int[]) carState[7])[22]) {
						// The shown score moves a quarter of the gap per step, with a minimum of
						// 1, so it never overshoots; for example, a gap of 100 moves 25.
						final int difference = ((int[]) carState[7])[23] - ((int[]) carState[7])[22];
						final int step = Math.max(1, Math.abs(difference) >> 2);
						if (difference > 0) {
							((int[]) carState[7])[22] += step;
						} else {
							((int[]) carState[7])[22] -= step;
						}
					}

					if (!((boolean[]) carState[8])[1]) {
						int carX;
						final int advance = (carX = ((int[]) carState[3])[0]) - ((int[]) carState[7])[29];
						((int[]) carState[7])[29] = carX;
						// [30] keeps the largest per-step advance in x, and ammo keeps its scaled
						// maximum.
						if (advance > ((int[]) carState[7])[30]) {
							((int[]) carState[7])[30] = advance;
							int topSpeed;
							if ((topSpeed = TrackRenderer.fixedMultiply(((int[]) carState[7])[30],
									TrackRenderer.SPEED_FACTOR)) > ammo) {
								ammo = topSpeed;
							}
						}
					}
					((int[]) carState[7])[31] += !((boolean[]) carState[8])[1] && ((int[]) carState[7])[12] <= 500
							? -1 : 1;
					((int[]) carState[7])[31] = Math.min(((int[]) carState[7])[31], 20);
					((int[]) carState[7])[31] = Math.max(((int[]) carState[7])[31], 0);
					// Within 6 segments of [26], the car enters state 3 with reverse thrust [3]
					// multiplied by 5. A zero score becomes 1.
					if (((int[]) carState[7])[19] == 0
							&& ((int[]) carState[6])[0] > ((int[]) carState[7])[26] - 6) {
						((int[]) carState[7])[20] = 0;
						((int[]) carState[7])[19] = 3;
						((int[]) carState[7])[3] *= 5;
						if (((int[]) carState[7])[22] == 0) {
							((int[]) carState[7])[22] = 1;
							((int[]) carState[7])[23] = 1;
						}
					}
				}

				// Time [16] advances 20 per step while [17] holds elapsed time, so the remainder
				// carries over; for example, a 50 ms gap runs three steps and leaves [16] 10 ms
				// ahead.
				TrackRenderer.syncCamera(carState);
				((int[]) carState[7])[16] += 20;

				// Statistics are updated only in gameMode2 1, once per physics step.
				if (gameMode2 == 1) {
					if (!TrackRenderer.isActive(boardBox)) {
						menuIndex += 20;
						if (!((boolean[]) boardBox[8])[1]) {
							final int moved = Math.abs(TrackRenderer.maxPlusHalfMin(
									((int[]) boardBox[7])[36] - ((int[]) boardBox[3])[0],
									((int[]) boardBox[7])[37] - ((int[]) boardBox[4])[0]));
							distanceDriven += TrackRenderer.fixedMultiply(moved, TrackRenderer.SPEED_FACTOR);
						} else {
							idleTime += 20;
						}
					}
					int particles;
					if ((particles = TrackRenderer.remainingParticles(boardBox)) > 0) {
						bonusPoints += particles;
					}
				}
			}
		}

		renderer2.resetCamera(true);

		renderer2.updateCamera(deltaMs);

		renderer2.updateState(deltaMs);

		// Phase 4 skips the tick, while the camera and state still update every frame.
		if (phase != 4) {
			renderer2.tick(deltaMs);
		}

		if (phase == 1) {

			// Cycles from 0 to 1 while laps remain, from 1 to 2 when none remain, and back to 0
			// after 500 ms.
			switch (lastKey) {
			case 0:

				if (TrackRenderer.remainingLaps(boardBox) > 0) {
					lastKey = 1;
					flashTimer = 0;

					baseSpeed = ((int[]) boardBox[7])[22];
				}
				break;
			case 1: {
				int gain;
				// A gain over 200 gives 2, a gain over 100 gives 1, and anything else gives 0.
				dirtyFlags = (gain = ((int[]) boardBox[7])[22] - baseSpeed) > 200 ? 2 : gain > 100 ? 1 : 0;

				if (TrackRenderer.remainingLaps(boardBox) <= 0) {
					lastKey = 2;
					flashTimer = 0;
				}
				break;
			}
			case 2:

				if (flashTimer > 500) {
					lastKey = 0;
					flashTimer = 0;
				}
				break;
			default:
				break;
			}
			flashTimer += deltaMs;
			// For example, a gain of 156 over 20 ms adds (256 * 20) >> 8 = 20.
			accumulatedBonus += (100 + ((int[]) boardBox[7])[22] - baseSpeed) * deltaMs >> 8;
		}

		// Because of short-circuit evaluation, finished is reassigned only while the car is in the
		// pit.
		if (TrackRenderer.isInPit(boardBox) && (finished = TrackRenderer.isActive(boardBox))) {

			if (gameMode2 == 1) {

				final int so = ((int[]) boardBox[6])[0];

				// Shifts the history one slot so the newest segment sits at index 0 and the oldest
				// is dropped.
				for (int i = cellFlags.length - 1; i > 0; --i) {
					cellFlags[i] = cellFlags[i - 1];
				}
				cellFlags[0] = so;
			}

			return 2;
		}

		// This is reached in the pit only when the car is inactive, because the active case has
		// already returned 2.
		if ((phase == 2) && TrackRenderer.isInPit(boardBox)) {
			return 1;
		}

		switch (phase) {
		// Waits for either fire key, then clears the run statistics and starts recording.
		case 0:
			if (!fireA && !fireB) {
				break;
			}

			energy = 0;
			lastScore = 0;
			ammo = 0;

			if (gameMode2 == 1) {
				++moves[cupIndex][coinCount];
			}

			phase = 1;
			phaseTimer = 0;
			break;
		case 1:
			if (TrackRenderer.isExploding(boardBox)) {
				phase = 3;
				phaseTimer = 0;
				updateScreenAudio();
			}
			break;
		case 3:
			// After 2000 ms the shown score jumps to the real one before the run ends.
			if (phaseTimer > 2000) {
				((int[]) boardBox[7])[22] = ((int[]) boardBox[7])[23];
				phaseTimer = 0;
				return 1;
			}
			break;
		default:
			break;
		}

		return 0;
	}
}
