/*
 * Builds a track from a data stream in 20.12 fixed point, then draws a train of cars with
 * passengers moving along it, along with its effects, the HUD and a track-map menu. initTables
 * must run before loadTrack or any drawing, because headings, lengths and sines all read its
 * tables. loadTrack then fills the static track arrays that initCar, render and drawMenu index.
 * initCar lays out a car-state Object[]: slot [2] holds passengers, [3] and [4] positions, [5]
 * headings and [6] track indices, one entry per car, and [7] and [8] hold shared int and boolean
 * values. attachCar binds that array to this renderer and stores the renderer in slot 1, so static
 * helpers such as spawnParticle can reach it. updateState, tick and updateCamera advance effects
 * and camera, render and drawHud paint them, and loadSprites must have run modes 0 and 1 before
 * anything is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class TrackRenderer {

	/**
	 * Head-car sprite holder set in loadSprites mode 1; its 32 frames also supply the passenger
	 * seat offsets and the menu preview car.
	 */
	private Object[] frontCarSprite;

	private Object[] trailCarSprite;

	/**
	 * Seat offsets per frame, 32 frames by 2 seats, read from the front car sprite's tiles in
	 * loadSprites mode 1; render, drawMenu and spawnParticle add them to a car position to place
	 * each passenger.
	 */
	private int[][] spriteOffsetX;

	private int[][] spriteOffsetY;

	/**
	 * Passenger sprite holder; setSpriteParams switches its variant before every draw, so no
	 * setting carries over between draws.
	 */
	private Object[] passengerSprite;

	private Object[] flagSprite;

	private int viewWidth;

	private int viewHeight;

	/**
	 * One colour per pixel offset across the track; a zero entry draws nothing, so each run of
	 * nonzero entries becomes one rail. render reads only row 0.
	 */
	private static int[][] trackColors;

	/**
	 * Sleeper colours; render reads only index 0, for the outer stripes, and index 1, for the
	 * inner ones.
	 */
	private static int[] stripeColors;

	private static int colorSteps;

	private static int colorBands;

	private static int stripeCount;

	/**
	 * Camera offset in 20.12 screen pixels: a world point is drawn at this offset plus its
	 * distance from the focus held in [7][27] and [7][28].
	 */
	private int cameraX;

	private int cameraY;

	/**
	 * Where resetCamera wants the camera; updateCamera approaches it and stops there.
	 */
	private int targetCameraX;

	private int targetCameraY;

	/**
	 * Step per unit of delta toward the target, set by resetCamera; zero holds that axis still.
	 */
	private int cameraVelX;

	private int cameraVelY;

	/**
	 * Car state bound by attachCar; the static helpers receive the same array from their callers.
	 */
	private Object[] carState;

	private int elapsedTime;

	/**
	 * Sprite variant, 0 or 1, for each of 2 seats in up to 4 cars, drawn once at random. render
	 * and spawnParticle index it by car, so only the first 4 cars can carry passengers.
	 */
	private int[][] passengerVariants;

	/**
	 * Flying passengers, each an int[6]: variant, age, x, y, x velocity, y velocity, with
	 * positions in 20.12 world units.
	 */
	private int[][] particles;

	private int particleCount;

	/**
	 * Used slots in the eight wreck arrays below; spawnParticle appends to them and updateState
	 * moves them under gravity.
	 */
	private int wreckCount;

	private int wreckX[] = new int[8];

	private int wreckY[] = new int[8];

	private int wreckVelX[] = new int[8];

	private int wreckVelY[] = new int[8];

	private int wreckHeading[] = new int[8];

	private Object[] sparkSprite;

	/**
	 * Ring-buffer cursor over the eight spark slots; it is advanced before each write.
	 */
	private int sparkIndex = 0;

	private int sparkX[] = new int[8];

	private int sparkY[] = new int[8];

	/**
	 * Age of each spark; 240 marks it spent, render skips spent sparks and updateState caps ages
	 * at that value.
	 */
	private int sparkAge[] = new int[8];

	/**
	 * Time since the last spark burst; a new burst needs at least 120.
	 */
	private int skidTimer;

	/**
	 * Counts down from 1000 after a car is lost; while it is positive, updateState recomputes the
	 * shake offsets.
	 */
	private int shakeTimer = 0;

	private int shakeOffsetX = 0;

	private int shakeOffsetY = 0;

	/**
	 * Selects the lost-car badge in drawHud. It is set when cars are lost and cleared by the next
	 * score gain or by stop.
	 */
	private boolean carLost = false;

	/**
	 * Row chosen by GameScreen.themeIndex, which must be 0..8.
	 */
	public static final int[][] colorTable = {{5160695, 15268594}, {5160695, 15268594}, {5160695, 15268594},
			{16219736, 16449395}, {16219736, 16449395}, {16219736, 16449395}, {2883956, 11161808},
			{2883956, 11161808}, {2883956, 11161808}};

	private Object[] scoreBadgeSprite;

	private Object[] lostCarBadgeSprite;

	private Object[] airComboSprite;

	private Object[] speedComboSprite;

	private Object[] multiplierSprite;

	private Object[] multiplierFlashSprite;

	private Object[] frontCarComboSprite;

	private Object[] trailCarComboSprite;

	/**
	 * Time left on the multiplier rise animation, 2000 when a higher multiplier appears.
	 */
	private int multiplierTimer = 0;

	/**
	 * Multiplier seen on the last tick, so tick can detect an increase.
	 */
	private int previousMultiplier = 1;

	/**
	 * Remaining time of the current hint pass; drawHud shows the hint only while it is positive.
	 */
	public static int hintTimer;

	public static String hintText;

	/**
	 * Completed scroll passes of the current hint; after two, drawHud may cut the hint short.
	 */
	private static int hintShowCount;

	/**
	 * Hint text width in pixels, part of the scroll distance in drawHud.
	 */
	private static int hintTextWidth;

	/**
	 * Top of the hint strip, one hint-font line down; the strip is hintY + 3 tall.
	 */
	private static final int hintY = GameMidlet.fontHeight(DCThrillNY.hintFont);

	/**
	 * Full pass length, 100 units per character; drawHud resets hintTimer to it to replay the
	 * hint.
	 */
	private static int hintDuration;

	/**
	 * Menu clock; drawMenu turns it into the current track point at 15 units per point.
	 */
	private int trackProgress;

	/**
	 * Most recent menu delta, which scales label scrolling in drawMenu.
	 */
	private int lastStep;

	private Object[] menuTopSprite;

	private Object[] menuBottomSprite;

	private Object[] mapMarkerSprite;

	/**
	 * Four menu lines built by buildMenuLabels; drawMenu scrolls any that are too wide.
	 */
	private String[] menuLabels = new String[4];

	private int labelWidths[] = new int[4];

	/**
	 * Average character width of each label, which sets its scroll speed.
	 */
	private int labelCharWidths[] = new int[4];

	/**
	 * True while a label scrolls left or rests at 0, false while it scrolls back.
	 */
	private boolean labelScrolling[] = new boolean[4];

	/**
	 * Label scroll distance in 20.12 pixels.
	 */
	private int labelScrollX[] = new int[4];

	/**
	 * BONUS_FACTOR, 40960, is 10.0 in 20.12. COMBO_SPEED is 8.0 and COMBO_RESET_SPEED is 7.0.
	 */
	public static final int BONUS_FACTOR = 10 << 12;

	public static final int COMBO_SPEED = 8 << 12;

	public static final int COMBO_RESET_SPEED = 28672;

	/**
	 * Nine rows of eleven values, the same shape as the nine track files of eleven tracks that
	 * loadTrack indexes.
	 */
	public static final int[][] parScores = {
			{426, 306, 586, 294, 596, 668, 742, 2132, 6040, 4200, 5200},
			{1564, 8918, 4400, 4712, 4258, 12144, 7000, 8046, 4076, 4088, 11050},
			{8192, 2392, 8320, 17016, 2056, 7696, 13976, 5416, 2280, 5368, 4456},
			{12912, 5200, 5752, 11328, 5000, 3520, 22640, 6024, 4432, 4748, 13184},
			{4584, 12672, 7280, 5016, 12136, 3352, 19192, 6176, 8936, 3168, 6616},
			{1508, 5382, 7488, 4548, 22696, 3799, 19648, 6080, 1824, 3168, 6848},
			{4744, 6960, 7144, 5376, 15896, 5304, 2872, 18216, 4184, 752, 7088},
			{3256, 8592, 13000, 10100, 16144, 20100, 9056, 23608, 15856, 7288, 33232},
			{3256, 8592, 13000, 10100, 16144, 20100, 9056, 23608, 15856, 7288, 33232},};

	private static int[] carHandling;

	public static final int[] twoStepThresholds = {10000, 20000};

	public static final int[] threeStepThresholds = {10000, 20000, 40000};

	/**
	 * Shared generator for spark jitter, passenger variants, wreck and particle velocities.
	 */
	private static Random random = new Random();

	// sqrt(2)/2 in 20.12 fixed point
	private static int halfRootTwo = 2896;

	// 2*pi in 20.12 fixed point
	private static int circleScale = 25736;

	/**
	 * 128 arcsine values as fractions of a turn in 20.12, filled by initTables and read by
	 * computeAngle.
	 */
	private static int[] asinTable;

	private static int angleSteps;

	/**
	 * Sine per whole degree, 0..359, in 20.12; filled by initTables.
	 */
	private static short[] sinTable;

	/**
	 * floor(16 * sqrt(i)) for i in 0..255; isqrt takes its first guesses from it.
	 */
	private static short[] sqrtTable;

	/**
	 * Evaluates to (4096 << 12) / 62423 = 268, the 20.12 reciprocal of 15.24.
	 */
	public static final int SPEED_SCALE = fixedDivide(4096, (381 << 12) / 25);

	private static int trackPointCount;

	/**
	 * Track points in 20.12 world units with y growing downward, filled by loadTrack.
	 */
	public static int[] trackX;

	public static int[] trackY;

	/**
	 * Per-point flags; bit 0 hides a point from drawing.
	 */
	private static byte[] trackFlags;

	/**
	 * Direction of the segment ending at each point, in degrees minus 90, so a rightward segment
	 * is 0.
	 */
	public static int[] trackHeading;

	/**
	 * Exclusive end index of each section built by loadTrack; each section runs one way in x.
	 */
	private static int[] sectionEnds;

	/**
	 * Stream ids of the track files; loadTrack uses one file per eleven tracks.
	 */
	private static int[] trackFileIds = {65537, 65538, 65539, 65540, 65541, 65542, 65543, 65544, 65545};

	/**
	 * 30.0 px between straight run-up and run-out points.
	 */
	private static int straightSpacing = 30 << 12;

	/**
	 * Points where render draws a sleeper, set by markSleepers.
	 */
	private static boolean[] sleeperFlags;

	static {
		final int[][] carTypes = {{10, 5, 12, 8, -19, -25}, {6, 5, 9, 5, -24, -30}, {15, 8, 16, 9, -14, -20}};
		// carHandling takes the first row; initCar copies its six values into [7][0..5], shifting
		// the last two left by 10.
		carHandling = carTypes[0];
		final int[][] splits = {{40, 60}, {20, 80}, {65, 35}};
		trackColors = new int[][]{
				{11246152, 16179577, 9274198, 0, 0, 0, 0, 0, 0, 0, 0, 11246152, 16179577, 9274198},
				{8888994, 12312800, 7374464, 0, 0, 0, 0, 0, 0, 0, 0, 8888994, 12312800, 7374464},
				{4623023, 6795738, 4942460, 0, 0, 0, 0, 0, 0, 0, 0, 4623023, 6795738, 4942460}};
		stripeColors = new int[]{9079177, 11579568, 13684944, 9079177};
		// Both become 14, the row length; render draws road lines at offsets 0..13 across the
		// track, and sleepers span 14 pixels.
		colorBands = colorSteps = trackColors[0].length;
		stripeCount = 5;
		final int[] primes = {23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67};
		final int[][] skyColors = {{42186, 11401432}, {42186, 11401432}, {42186, 11401432}, {14960128, 16297728},
				{14960128, 16297728}, {14960128, 16297728}, {16619549, 16645986}, {16619549, 16645986},
				{16619549, 16645986}, {3256576, 10612224}};
		final int[][][] lightColors = {{{39880, 55469}, {27848, 55469}, {27848, 55469}},
				{{39880, 55469}, {27848, 55469}, {27848, 55469}}, {{39880, 55469}, {27848, 55469}, {27848, 55469}},
				{{12650752, 16731150}, {12650752, 16731150}, {16751630, 16724736}},
				{{12650752, 16731150}, {12650752, 16731150}, {16751630, 16724736}},
				{{12650752, 16731150}, {12650752, 16731150}, {16751630, 16724736}},
				{{16750848, 16776960}, {16750848, 16776960}, {16750848, 16776960}},
				{{16750848, 16776960}, {16750848, 16776960}, {16750848, 16776960}},
				{{16750848, 16776960}, {16750848, 16776960}, {16750848, 16776960}}};
		final int[][] difficulty = {{9, 6, 3, 1}, {9, 6, 3, 1}, {9, 6, 3, 1}, {12, 6, 3, 1}, {12, 6, 3, 1},
				{12, 6, 3, 1}, {24, 6, 3, 1}, {24, 6, 3, 1}, {24, 6, 3, 1}};
		final int[] offsets = {7, 20, -30, -40};
		final int[] percents = {50, 60, 70, 0};
		final int[] widths = {320, 305, 290};
	}

	/**
	 * Maps degrees to one of 32 sprite frames of 11.25 degrees each, counting down as the angle
	 * grows. For example, 0 gives frame 0, and 90 gives (445 % 360) * 32 / 360 = 7, so frame 24.
	 * Because of the 355 shift, frame 0 covers about -6 to 4 degrees. The angle must be at least
	 * -355, or the remainder turns negative and the result exceeds 31.
	 */
	private static int angleToIndex(int angle) {
		return 31 - ((((angle + 360 - 5) % 360) << 5) / 360);
	}

	/**
	 * Each axis moves by velocity times delta only while the target still lies in the direction of
	 * travel, then clamps at the target so it never overshoots. Once an axis arrives, or has zero
	 * velocity, it holds until resetCamera sets a new target.
	 */
	public final void updateCamera(int delta) {
		if (cameraVelX > 0 && targetCameraX > cameraX) {
			cameraX += cameraVelX * delta;
			if (targetCameraX < cameraX)
				cameraX = targetCameraX;
		} else if (cameraVelX < 0 && targetCameraX < cameraX) {
			cameraX += cameraVelX * delta;
			if (targetCameraX > cameraX)
				cameraX = targetCameraX;
		}
		if (cameraVelY > 0 && targetCameraY > cameraY) {
			cameraY += cameraVelY * delta;
			if (targetCameraY < cameraY)
				cameraY = targetCameraY;
		} else if (cameraVelY < 0 && targetCameraY < cameraY) {
			cameraY += cameraVelY * delta;
			if (targetCameraY > cameraY)
				cameraY = targetCameraY;
		}
	}

	/**
	 * The shake offset is added before the 12 fraction bits are dropped, because + binds tighter
	 * than >>.
	 */
	private int cameraScreenX() {
		return cameraX + shakeOffsetX >> 12;
	}

	private int cameraScreenY() {
		return cameraY + shakeOffsetY >> 12;
	}

	public final void updateState(int delta) {
		elapsedTime += delta;
		for (int i = 0; i != wreckCount; i++) {
			// Gravity: each wreck's y velocity grows by a quarter of delta before its position
			// moves.
			wreckVelY[i] += delta >> 2;
			wreckX[i] += wreckVelX[i] * delta;
			wreckY[i] += wreckVelY[i] * delta;
		}
		// Ages stop at 240, the spent value that render tests for.
		for (int i = 0; i != sparkAge.length; i++) {
			sparkAge[i] += delta;
			if (sparkAge[i] > 240)
				sparkAge[i] = 240;
		}
		skidTimer += delta;
		boolean sparked;
		// A burst needs flag [8][5], a ride that is not finishing, and at least 120 units since
		// the last one. Each remaining car then gets one spark at its position plus jitter of up
		// to about 4 px each way, because nextInt() % 16384 lies in -16383..16383 and 16384 is
		// 4.0.
		if (((boolean[]) carState[8])[5] && !isFinishing(carState) && skidTimer >= 120) {
			for (int i = 0; i != ((int[]) carState[7])[14]; i++) {
				// The ring holds eight sparks, so with more than eight cars the first sparks of a
				// burst are overwritten by later ones.
				if (++sparkIndex == 8)
					sparkIndex = 0;
				sparkX[sparkIndex] = ((int[]) carState[3])[i] + random.nextInt() % 16384;
				sparkY[sparkIndex] = ((int[]) carState[4])[i] + random.nextInt() % 16384;
				sparkAge[sparkIndex] = 0;
			}
			sparked = true;
		} else {
			sparked = false;
		}
		// Only a burst restarts the wait; otherwise skidTimer keeps growing.
		if (sparked) {
			skidTimer = 0;
		}
		// Each particle ages by delta and moves by its velocity times delta.
		for (int i = 0; i != particleCount; i++) {
			final int p[] = particles[i];
			p[1] += delta;
			p[2] += p[4] * delta;
			p[3] += p[5] * delta;
		}
		// While carsLost is positive the shake restarts every call, so it only decays once
		// that drops to zero.
		final int lostCars = carsLost(carState);
		if (lostCars > 0) {
			carLost = true;
			shakeTimer = 1000;
		} else if (scoreGain(carState) > 0) {
			carLost = false;
		}
		if (shakeTimer > 0) {
			shakeTimer -= delta;
			if (shakeTimer <= 0) {
				clearShake();
			} else {
				// The offsets are cosine waves whose amplitude shrinks linearly with shakeTimer: x
				// turns 13 times (4680 degrees) and y 17 times (6120) over 1000 units. On a 240 px
				// wide screen the x amplitude starts at 240 << 12 >> 6 = 15360, which is 3.75 px.
				final int angle = (1000 - shakeTimer) * 4680 / 1000;
				final int amt = ((GameScreen.getScreenWidth() << 12 >> 6) * shakeTimer) / 1000;
				shakeOffsetX = fixedMultiply(sinDeg(angle + 90), amt);
				final int angle2 = (1000 - shakeTimer) * 6120 / 1000;
				final int amt2 = ((GameScreen.getScreenHeight() << 12 >> 6) * shakeTimer) / 1000;
				shakeOffsetY = fixedMultiply(sinDeg(angle2 + 90), amt2);
			}
		}
	}

	public final void render(final Graphics g) {
		// originX/originY and sx/sy hold the same shaken camera offset in whole pixels. Each world
		// point is drawn at that offset plus its distance from the focus [7][27]/[7][28], shifted
		// right by 12.
		final int originX = cameraScreenX();
		final int originY = cameraScreenY();
		fillBackground(g);
		final int sx = cameraScreenX();
		final int sy = cameraScreenY();
		final int p1 = getMultiplier(carState);
		final int p2 = getMultiplier(carState);
		g.setStrokeStyle(Graphics.SOLID);
		int inRun = 0;
		int runStart = 0;
		int sectionStart = 0;
		int firstX0 = 0;
		int firstY0 = 0;
		int firstX1 = 0;
		int firstY1 = 0;
		// A section counts as visible when its x span, taken relative to the focus, overlaps the
		// screen widened by 26 px on each side. Consecutive visible sections extend one run that
		// begins at runStart. A non-visible section or the last one closes the run, and that
		// closing section's points are drawn with it.
		for (int sectionIndex = 0; sectionIndex != sectionEnds.length; sectionIndex++) {
			final int sectionEnd = sectionEnds[sectionIndex];
			final int c0 = sx + (trackX[sectionStart] - ((int[]) carState[7])[27] >> 12);
			final int c1 = sx + (trackX[sectionEnd - 1] - ((int[]) carState[7])[27] >> 12);
			if ((sectionIndex != sectionEnds.length - 1)
					&& ((c0 <= c1 && c0 < GameScreen.getScreenWidth() + 26 && c1 >= -26) || (c0 > c1
							&& c1 < GameScreen.getScreenWidth() + 26 && c0 >= -26))) {
				inRun = 1;
				sectionStart = sectionEnd;
			} else if (inRun != 0) {
				// runStart's point only seeds px/py; each line then runs from the previous point
				// to i1, through the end of the closing section.
				inRun = 0;
				int i1 = runStart;
				int px = trackX[runStart] - ((int[]) carState[7])[27];
				int py = trackY[i1] - ((int[]) carState[7])[28];
				i1++;
				final int sn = sinDeg(trackHeading[i1]);
				final int cs = sinDeg(trackHeading[i1] + 90);
				{
					// train of cars: head piece first, then the following segments
					Object[] headSpr;
					Object[] trailSpr;
					// The combo sprites replace both car sprites whenever the multiplier exceeds
					// 1.
					if (getMultiplier(carState) > 1) {
						headSpr = frontCarComboSprite;
						trailSpr = trailCarComboSprite;
					} else {
						headSpr = frontCarSprite;
						trailSpr = trailCarSprite;
					}
					int frameSlot = angleToIndex(((int[]) carState[5])[0]);
					final int spriteX = sx + (((int[]) carState[3])[0] - ((int[]) carState[7])[27] >> 12);
					final int spriteY = sy + (((int[]) carState[4])[0] - ((int[]) carState[7])[28] >> 12);
					// The train is drawn inside the run branch, so it is painted once for every
					// run that closes, before that run's track lines.
					if ((((byte[]) carState[2])[0] > 0) && !isCrashed(carState)) {
						for (int k = 0; k != 2; k++) {
							GameMidlet.setSpriteParams(passengerSprite, passengerVariants[0][k], 0, true);
							GameMidlet.setFrame(passengerSprite, frameSlot);
							GameMidlet.drawSprite(passengerSprite, g, spriteX + spriteOffsetX[frameSlot][k], spriteY
									+ spriteOffsetY[frameSlot][k]);
						}
					}
					if (!isCrashed(carState)) {
						GameMidlet.setFrame(headSpr, frameSlot);
						GameMidlet.drawSprite(headSpr, g, spriteX, spriteY);
					}
					// flat holds when the heading at the head car's point and at the five points
					// before it are all 0, as on the straight run-up; trailing cars are then kept
					// from rising above the head, which has the smaller screen y. getTrackHeading
					// needs [6][0] to be at least 4.
					boolean flat = false;
					final int hBase = getTrackHeading(carState, 0);
					if (hBase == 0 && getTrackHeading(carState, -1) == hBase
							&& getTrackHeading(carState, -2) == hBase
							&& getTrackHeading(carState, -3) == hBase
							&& getTrackHeading(carState, -4) == hBase && getTrackHeading(carState, -5) == hBase) {
						flat = true;
					}
					for (int k = 1; k < ((int[]) carState[7])[14]; k++) {
						frameSlot = angleToIndex(((int[]) carState[5])[k]);
						int slotCX = sx + (((int[]) carState[3])[k] - ((int[]) carState[7])[27] >> 12);
						int slotCY = sy + (((int[]) carState[4])[k] - ((int[]) carState[7])[28] >> 12);
						if (flat && slotCY < spriteY) {
							slotCY = spriteY;
						}
						if (((byte[]) carState[2])[k] > 0) {
							for (int m = 0; m != 2; m++) {
								GameMidlet.setSpriteParams(passengerSprite, passengerVariants[k][m], 0, true);
								// With flag [8][9] set, a passenger stays no further right than
								// its car's slot 20 px per car behind the head. Once within 5 px
								// of the line in [7][39], it snaps to the head's y and frame 0.
								if (((boolean[]) carState[8])[9]) {
									final int ox = sx + (getCarOffsetX(carState, k) - ((int[]) carState[7])[27] >> 12);
									final int oy = sy + (((int[]) carState[7])[39] - ((int[]) carState[7])[28] >> 12);
									if (slotCX > ox) {
										slotCX = ox;
									}
									if (slotCY >= oy - 5) {
										slotCY = sy + (((int[]) carState[4])[0] - ((int[]) carState[7])[28] >> 12);
										frameSlot = angleToIndex(0);
									}
								}
								GameMidlet.setFrame(passengerSprite, frameSlot);
								GameMidlet.drawSprite(passengerSprite, g, slotCX + spriteOffsetX[frameSlot][m], slotCY
										+ spriteOffsetY[frameSlot][m]);
							}
						}
						// The car sprite gets the same clamp and snap as its passengers.
						if (((boolean[]) carState[8])[9]) {
							final int maxX = sx + (getCarOffsetX(carState, k) - ((int[]) carState[7])[27] >> 12);
							final int maxY = sy + (((int[]) carState[7])[39] - ((int[]) carState[7])[28] >> 12);
							if (slotCX > maxX) {
								slotCX = maxX;
							}
							if (slotCY >= maxY - 5) {
								slotCY = sy + (((int[]) carState[4])[0] - ((int[]) carState[7])[28] >> 12);
								GameMidlet.setFrame(trailSpr, angleToIndex(0));
							} else {
								GameMidlet.setFrame(trailSpr, frameSlot);
							}
						} else {
							GameMidlet.setFrame(trailSpr, frameSlot);
						}
						GameMidlet.drawSprite(trailSpr, g, slotCX, slotCY);
					}
				}
				// Unspent sparks are drawn with their animation advanced by their age; with flag
				// [8][9] they are kept from going below the head car.
				for (int k = 0; k != sparkAge.length; k++) {
					if (sparkAge[k] != 240) {
						final int sparkPX = sx + (sparkX[k] - ((int[]) carState[7])[27] >> 12);
						int sparkPY = sy + (sparkY[k] - ((int[]) carState[7])[28] >> 12);
						if (((boolean[]) carState[8])[9]) {
							final int maxY = sy + (((int[]) carState[4])[0] - ((int[]) carState[7])[28] >> 12);
							if (sparkPY > maxY) {
								sparkPY = maxY;
							}
						}
						GameMidlet.setFrame(sparkSprite, 0);
						GameMidlet.advanceSprite(sparkSprite, sparkAge[k]);
						GameMidlet.drawSprite(sparkSprite, g, sparkPX, sparkPY);
					}
				}
				for (; i1 < sectionEnd; i1++) {
					final int opx = px;
					final int opy = py;
					px = trackX[i1] - ((int[]) carState[7])[27];
					py = trackY[i1] - ((int[]) carState[7])[28];
					// Since trackHeading is the segment direction minus 90 degrees, (sinH, cosH)
					// is the segment's unit normal in 20.12, and multiplying it by j gives an
					// offset of j pixels across the track.
					final int sinH = sinDeg(trackHeading[i1]);
					final int cosH = sinDeg(trackHeading[i1] + 90);
					if (!isPointHidden(i1)) {
						boolean offView = false;
						final int outMaxX = viewWidth + 40;
						final int outMaxY = viewHeight + 40;
						final int oPX = sx + (px >> 12);
						final int oPY = sy + (py >> 12);
						// Points more than 40 px off view skip the road lines, but the sleeper
						// stripes below are still drawn.
						if (oPX < -40 || oPX > outMaxX || oPY < -40 || oPY > outMaxY) {
							offView = true;
						}
						final int[] clrs = trackColors[0];
						final int[] stripes = stripeColors;
						for (int j = 0; j < colorSteps && !offView; j++) {
							final int px0 = sinH * j;
							final int py0 = cosH * j;
							if (clrs[j] != 0) {
								g.setColor(clrs[j]);
								final int x0 = sx + (px + px0 >> 12);
								final int y0 = sy + (py + py0 >> 12);
								final int x1 = sx + (opx + px0 >> 12);
								final int y1 = sy + (opy + py0 >> 12);
								g.drawLine(x0, y0, x1, y1);
								if (j + 1 < colorSteps && clrs[j + 1] != 0) {
									g.drawLine(x0, y0 + 1, x1, y1 + 1);
								}
							}
						}
						final int spanX = sinH * colorBands;
						final int spanY = cosH * colorBands;
						// A sleeper spans 14 px across the track, starting from the previous
						// point.
						if (sleeperFlags[i1]) {
							final int x0 = sx + (opx >> 12);
							final int y0 = sy + (opy >> 12);
							final int x1 = sx + (opx + spanX >> 12);
							final int y1 = sy + (opy + spanY >> 12);
							// Stripes step one pixel along the track. The inner stripes are drawn
							// twice, 1 px apart. Stripes in colour 0 are not drawn inside the
							// loop: only the coordinates of the last one, j = stripeCount - 1, are
							// kept and drawn after the loop, with x1 one pixel shorter.
							for (int j = 0; j < stripeCount; j++) {
								final int c = stripes[j != 0 && j != stripeCount - 1 ? 1 : 0];
								g.setColor(c);
								final int dx = j * cosH >> 12;
								final int dy = -(j * sinH) >> 12;
								final int lineX0 = x0 + dx;
								final int lineY0 = y0 + dy;
								final int lineX1 = x1 + dx;
								final int lineY1 = y1 + dy;
								if (c == stripes[0]) {
									firstX0 = lineX0;
									firstY0 = lineY0;
									firstX1 = lineX1;
									firstY1 = lineY1;
								} else {
									g.drawLine(lineX0, lineY0, lineX1, lineY1);
									g.drawLine(lineX0, lineY0 - 1, lineX1, lineY1 - 1);
								}
							}
							g.setColor(stripes[0]);
							g.drawLine(firstX0, firstY0, firstX1 - 1, firstY1);
						}
					}
				}
				runStart = sectionEnd;
			} else {
				// Outside a run, both markers skip past this section.
				runStart = sectionEnd;
				sectionStart = sectionEnd;
			}
		}
		// wreckAllCars sheds cars from the last index down to 0, so after a crash the last wreck
		// is the head car and gets the head sprite.
		for (int k = 0; k != wreckCount; k++) {
			final Object[] spr = (isCrashed(carState) && k == wreckCount - 1 ? frontCarSprite : trailCarSprite);
			GameMidlet.setFrame(spr, angleToIndex(wreckHeading[k]));
			GameMidlet.drawSprite(spr, g, originX + (wreckX[k] - ((int[]) carState[7])[27] >> 12),
					originY + (wreckY[k] - ((int[]) carState[7])[28] >> 12));
		}
		for (int i = 0; i != particleCount; i++) {
			final int p[] = particles[i];
			final int frame = p[0];
			final int time = p[1];
			// Each particle is drawn as a passenger of its variant, animated by its age.
			GameMidlet.setSpriteParams(passengerSprite, frame, -1, false);
			GameMidlet.advanceSprite(passengerSprite, time);
			GameMidlet.drawSprite(passengerSprite, g, originX + (p[2] - ((int[]) carState[7])[27] >> 12), originY
					+ (p[3] - ((int[]) carState[7])[28] >> 12));
		}
		if (isRideOver(carState) && !isCrashed(carState)) {
			// waving chequered flag
			final int size = Math.max(5, Math.min(GameScreen.getScreenWidth(), GameScreen.getScreenHeight()) / 25);
			final int x = (GameScreen.getScreenWidth() - size * 5) >> 1;
			final int y = GameScreen.getScreenHeight() >> 4;
			for (int j = 0; j != 5; j++)
				for (int i = 0; i != 4; i++) {
					g.setColor((j + i & 1) == 0 ? 16777215 : 0);
					g.fillRect(x + j * size, (fixedMultiply(sinDeg(elapsedTime + j * 36), 4096) >> 12) + y + i * size,
							size, size);
				}
		}
	}

	public final void addElapsed(int ms) {
		// elapsedTime drives only the flag wave in render.
		elapsedTime += ms;
	}

	public static void drawBackground(Graphics g) {
		fillBackground(g);
	}

	private static void fillBackground(Graphics g) {
		// The theme row's first colour fills the whole screen.
		g.setColor(colorTable[GameScreen.themeIndex][0]);
		g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
	}

	public final void resetCamera(boolean smooth) {
		// viewWidth and viewHeight feed the off-view test in render and the label clip in
		// drawMenu.
		viewWidth = GameScreen.getScreenWidth();
		viewHeight = GameScreen.getScreenHeight();
		final Object[] player = GameScreen.carState;
		int leadX = Math.min(((int[]) player[7])[6], 28672);
		int leadY = Math.min(((int[]) player[7])[7], 16384);
		int spanX = GameScreen.getScreenWidth() * 13 / 100;
		int spanY = GameScreen.getScreenHeight() * 13 / 100;
		// Centre minus a shift proportional to velocity [6] and [7]. Only the upper end is
		// clamped. The whole difference is shifted into 20.12. With width 240 and leadX at 28672
		// the target is 120 - 31 = 89 px.
		targetCameraX = (GameScreen.getScreenWidth() >> 1) - leadX * spanX / 28672 << 12;
		targetCameraY = (GameScreen.getScreenHeight() >> 1) - leadY * spanY / 16384 << 12;
		// A crash moves the target up by an eighth of the screen height; otherwise a screen wider
		// than it is tall moves it down by an eighth.
		if (isCrashed(carState)) {
			targetCameraY -= (GameScreen.getScreenHeight() >> 3) << 12;
		} else if (GameScreen.getScreenWidth() > GameScreen.getScreenHeight()) {
			targetCameraY += (GameScreen.getScreenHeight() >> 3) << 12;
		}
		// When smooth, x arrives in about 1000 units and y in about 700. A distance under 1000 (or
		// 700) gives zero velocity, and the camera then stays put.
		if (smooth) {
			cameraVelX = (targetCameraX - cameraX) / 1000;
			cameraVelY = (targetCameraY - cameraY) / 700;
		} else {
			cameraVelY = 0;
			cameraVelX = 0;
			cameraX = targetCameraX;
			cameraY = targetCameraY;
		}
	}

	public final void stop() {
		// Stops any shake and switches drawHud back to the score badge.
		clearShake();
		carLost = false;
	}

	private final void clearShake() {
		shakeTimer = 0;
		shakeOffsetX = 0;
		shakeOffsetY = 0;
	}

	public final void attachCar(final Object[] carState) {
		// Must follow initCar, because resetCamera reads [7]. resetCamera also reads
		// GameScreen.carState, so that must be set up as well. Storing this in slot 1 lets
		// spawnParticle and wreckAllCars reach the wreck and particle arrays.
		this.carState = carState;
		this.carState[1] = this;
		// All sparks start spent, wrecks and particles are dropped, and the camera snaps to its
		// target without easing.
		for (int i = 0; i != sparkAge.length; i++) {
			sparkAge[i] = 240;
		}
		wreckCount = 0;
		particleCount = 0;
		elapsedTime = 0;
		resetCamera(false);
		stop();
	}

	public final void tick(int delta) {
		if (multiplierTimer > 0) {
			// The flash animates and counts down only while the timer is positive.
			GameMidlet.advanceSprite(multiplierFlashSprite, delta);
			multiplierTimer -= delta;
		}
		int multiplier = getMultiplier(carState);
		// A larger multiplier starts the 2000-unit rise of the multiplier badge.
		if (multiplier > previousMultiplier) {
			multiplierTimer = 2000;
			GameMidlet.setFrame(multiplierFlashSprite, 0);
		}
		previousMultiplier = multiplier;
		// The hint counts down only while GameScreen.hintClock is positive; showHint sets it to 0.
		if (hintTimer > 0 && GameScreen.hintClock > 0) {
			hintTimer -= delta;
		}
	}

	public static void showHint(int hint) {
		hintText = GameScreen.readString(GameScreen.helpTextIds[hint]);
		// Shows for 100 units per character. Empty text gives 0, so drawHud never draws it and
		// never divides by hintDuration. Setting hintClock to 0 also stops the countdown in tick.
		hintTimer = hintDuration = hintText.length() * 100;
		hintTextWidth = GameMidlet.stringWidth(DCThrillNY.hintFont, hintText);
		hintShowCount = 0;
		GameScreen.helpShown[hint] = true;
		GameScreen.hintClock = 0;
	}

	public final void drawHud(final Graphics g) {
		final int multiplier = getMultiplier(carState);
		if (multiplierTimer > 0 && multiplier > 1) {
			// [7][35] == 1 picks the air combo banner and any other value picks the speed one; the
			// banner is drawn at x equal to its own frame width, flush with the bottom.
			Object[] comboSprite = (((int[]) carState[7])[35] == 1 ? airComboSprite : speedComboSprite);
			int x = GameMidlet.getFrameWidth(comboSprite);
			int y = GameScreen.getScreenHeight() - GameMidlet.getFrameHeight(comboSprite);
			GameMidlet.drawSprite(comboSprite, g, x, y);
			// cx and cy leave out the shake offset, so the badge follows the head car without
			// shaking.
			final int cx = (cameraX >> 12);
			final int cy = (cameraY >> 12);
			int height = GameMidlet.getFrameHeight(multiplierSprite);
			final int ch = GameScreen.getScreenHeight() >> 1;
			// y0 grows from 0 to half the screen height as multiplierTimer runs out, so the sprite
			// rises by up to half a screen.
			final int y0 = ch - ch * multiplierTimer / 2000;
			int x0 = cx + (((int[]) carState[3])[0] - ((int[]) carState[7])[27] >> 12);
			int y1 = cy + (((int[]) carState[4])[0] - ((int[]) carState[7])[28] >> 12) - height;
			// Frame multiplier - 2: multiplier 2 shows frame 0, and the cap of 9 shows frame 7.
			GameMidlet.setFrame(multiplierSprite, multiplier - 2);
			GameMidlet.drawSprite(multiplierSprite, g, x0, y1 - y0);
			GameMidlet.drawSprite(multiplierFlashSprite, g, x, y);
			GameMidlet.drawSprite(multiplierFlashSprite, g, x0, y1);
		}
		final Object[] badge;
		// The lost-car badge has no frame choice; the score badge takes GameScreen.badgeFrame.
		if (carLost) {
			badge = lostCarBadgeSprite;
		} else {
			badge = scoreBadgeSprite;
			GameMidlet.setFrame(badge, GameScreen.badgeFrame);
		}
		final int shownScore = ((int[]) carState[7])[22];
		final String scoreText = String.valueOf(shownScore);
		final int badgeX = GameScreen.getScreenWidth() - 2;
		final int badgeY = 6;
		GameMidlet.drawSprite(badge, g, badgeX, badgeY);
		// The score ends one space left of the badge; with a 240 px screen, a 20 px badge, 30 px
		// of text and a 4 px space it starts at 240 - 2 - 20 - 30 - 4 = 184.
		final int scoreX = GameScreen.getScreenWidth() - 2 - GameMidlet.getFrameWidth(badge)
				- GameMidlet.stringWidth(DCThrillNY.hudFont, scoreText) - GameMidlet.charWidth(DCThrillNY.hudFont, ' ');
		final int scoreY = 6;
		GameMidlet.drawText(DCThrillNY.hudFont, g, scoreText, scoreX, scoreY, 0);
		if (hintText != null) {
			// After two full passes the hint is cut off once throttleUsed and brakeUsed both
			// hold.
			if (hintShowCount >= 2 && GameScreen.throttleUsed && GameScreen.brakeUsed) {
				hintTimer = 0;
			}
			if (hintTimer > 0 && GameScreen.hintClock > 0) {
				final int screenW = GameScreen.getScreenWidth();
				final int screenH = GameScreen.getScreenHeight();
				final int y1 = hintY;
				final int height = hintY + 3;
				final int width = screenW - 12;
				// Clips to a centred band screenW - 12 wide and hintY + 3 tall, filled before the
				// text so the ticker has a plain backdrop; the clip is restored after the text.
				g.setClip((screenW >> 1) - (width >> 1), y1, width, height);
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
				// scrolling ticker text
				final int x0 = (screenW >> 1) + (width >> 1) - (hintTextWidth + width)
						* (hintDuration - hintTimer) / hintDuration;
				GameMidlet.drawText(DCThrillNY.hintFont, g, hintText, x0, y1 + height, Graphics.BOTTOM | Graphics.LEFT);
				g.setClip(0, 0, screenW, screenH);
				// Once the text is within 4 px of fully passing the left edge, the pass restarts
				// from the right and is counted; the count feeds the cut-off above.
				if (x0 < (screenW >> 1) - (width >> 1) - (hintTextWidth - 4)) {
					hintTimer = hintDuration;
					hintShowCount++;
				}
			}
		}
	}

	public final void buildMenuLabels() {
		trackProgress = 0;
		final int airTime = GameScreen.levelAirTimes[GameScreen.chapterIndex][GameScreen.levelIndex];
		// Milliseconds printed as seconds and tenths with a comma, e.g. 12345 gives "12,3" and 760
		// gives "0,7".
		int totalTenths = airTime / 100;
		int tenths = totalTenths % 10;
		int seconds = totalTenths / 10;
		final String format = Integer.toString(seconds) + "," + Integer.toString(tenths);
		String args[] = new String[1];
		args[0] = format;
		final String speedLabel = GameScreen.readString(35);
		// The top speed is a 20.12 value times 30 with the fraction dropped; for example, 8192
		// (2.0) gives 60.
		final int topSpeed = GameScreen.levelTopSpeeds[GameScreen.chapterIndex][GameScreen.levelIndex] * 30 >> 12;
		menuLabels[0] = new StringBuffer().append(speedLabel).append(" ").append(topSpeed).toString();
		final String template = GameScreen.readString(33);
		menuLabels[1] = GameScreen.formatMessage(template, args);
		menuLabels[2] = new StringBuffer().append(GameScreen.readString(34)).append(" ")
				.append(GameScreen.levelRetries[GameScreen.chapterIndex][GameScreen.levelIndex]).toString();
		menuLabels[3] = new StringBuffer().append(GameScreen.readString(19)).append(" ")
				.append(GameScreen.levelScores[GameScreen.chapterIndex][GameScreen.levelIndex]).toString();
		// Every label starts scrolling from 0. The average character width divides by the label's
		// length, so a label must not be empty.
		for (int i = 0; i < 4; i++) {
			labelScrolling[i] = true;
			labelScrollX[i] = 0;
			labelWidths[i] = GameMidlet.stringWidth(DCThrillNY.hudFont, menuLabels[i]);
			labelCharWidths[i] = labelWidths[i] / menuLabels[i].length();
		}
		GameScreen.buildHeaderBox();
	}

	public final void drawMenu(Graphics g, int bannerHeight) {
		GameScreen.paintDialog(g);
		final int gameH = GameScreen.getScreenHeight() - GameScreen.getLineHeight();
		final int lineH = GameMidlet.fontHeight(DCThrillNY.hudFont);
		// The gradient band ends at h, whichever is larger: four text lines plus 6 px below the
		// banner, or the banner plus half the space between it and the bottom line.
		final int h = Math.max(bannerHeight + (lineH << 2) + 6, bannerHeight
				+ (GameScreen.getScreenHeight() - bannerHeight - GameScreen.getLineHeight() >> 1));
		GameMidlet.fillGradient(g, 0, bannerHeight, GameScreen.getScreenWidth(), h, 8057849, 2642088, 2);
		final int marginX = GameMidlet.getFrameWidth(frontCarSprite) + 4;
		int midX = marginX >> 1;
		int midY = bannerHeight + (h - bannerHeight >> 1);
		// Steps one track point per 15 units of trackProgress and wraps. With 200 points,
		// progress 4500 gives index 100.
		final int period = trackPointCount * 15;
		final int idx = trackProgress % period * trackPointCount / period % trackPointCount;
		int frame;
		if (!isPointHidden(idx)) {
			frame = angleToIndex(trackHeading[idx]);
		} else {
			frame = 0;
		}
		// The frame is turned back into degrees, so frame 8 gives 90, and the preview car is
		// offset 7 px in the direction that angle gives.
		final int deg = (frame * 360) / 32;
		midX += (sinDeg(-deg) * 7) >> 12;
		midY += (sinDeg(-deg + 90) * 7) >> 12;
		for (int j = 0; j != 2; j++) {
			GameMidlet.setSpriteParams(passengerSprite, j, -1, false);
			GameMidlet.setFrame(passengerSprite, frame);
			GameMidlet.drawSprite(passengerSprite, g, midX + spriteOffsetX[frame][j], midY + spriteOffsetY[frame][j]);
		}
		GameMidlet.setFrame(frontCarSprite, frame);
		GameMidlet.drawSprite(frontCarSprite, g, midX, midY);
		g.setColor(3355494);
		g.fillRect(0, h, GameScreen.getScreenWidth(), gameH);
		for (int i = 0; i < GameScreen.getScreenWidth(); i += GameMidlet.getFrameWidth(menuTopSprite)) {
			GameMidlet.drawSprite(menuTopSprite, g, i, h);
			GameMidlet.drawSprite(menuBottomSprite, g, i, gameH - GameMidlet.getFrameHeight(menuBottomSprite));
		}
		// track map box
		int boxTop = h;
		int boxW = GameScreen.getScreenWidth();
		int boxH = gameH - h;
		// Two nested outlines and then the fill each move the box in by 1 px; the clip then
		// shrinks to the fill, so the grid and map stay inside.
		g.setClip(0, boxTop, boxW + 1, boxH + 1);
		g.setColor(3777823);
		g.drawRect(0, boxTop, boxW, boxH);
		boxTop++;
		boxW -= 2;
		boxH -= 2;
		g.setColor(9303555);
		g.drawRect(1, boxTop, boxW, boxH);
		boxTop++;
		boxW--;
		boxH--;
		g.setColor(467458);
		g.fillRect(2, boxTop, boxW, boxH);
		g.setClip(2, boxTop, boxW, boxH);
		final int current = trackProgress % period * trackPointCount / period % trackPointCount;
		// The map is drawn at 1/15 of pixel scale and centred on the current track point. The grid
		// below shifts by offX % 18 so it scrolls with the map.
		final int centerX = (trackX[current] >> 12) / 15;
		final int centerY = (trackY[current] >> 12) / 15;
		final int offX = 2 + boxW / 2 - centerX;
		final int offY = boxTop + boxH / 2 - centerY;
		g.setColor(1338376);
		// The grid lines are 18 px apart and start 9 px outside the box, so the lines shifted by
		// offX % 18 still cover its edges.
		for (int t = -9; t < boxW + 18; t += 18) {
			final int lineX = t + 2 + offX % 18;
			g.drawLine(lineX, boxTop, lineX, boxTop + boxH);
		}
		for (int t = -9; t < boxH + 18; t += 18) {
			final int lineY = boxTop + t + offY % 18;
			g.drawLine(2, lineY, 2 + boxW, lineY);
		}
		final int last = trackPointCount - 1;
		g.setColor(16776960);
		// The first and last track points each get a 3 by 15 px bar centred vertically on the
		// point.
		g.fillRect((trackX[0] >> 12) / 15 + offX, (trackY[0] >> 12) / 15 + offY - 7, 3, 15);
		g.fillRect((trackX[last] >> 12) / 15 + offX, (trackY[last] >> 12) / 15 + offY - 7, 3, 15);
		// Hidden points are left out, each visible segment is drawn three lines thick, and the
		// marker sprite sits on the current point.
		for (int index = 0; index < last; index++) {
			if (!isPointHidden(index)) {
				final int x0 = (trackX[index] >> 12) / 15 + offX;
				final int y0 = (trackY[index] >> 12) / 15 + offY;
				final int x1 = (trackX[index + 1] >> 12) / 15 + offX;
				final int y1 = (trackY[index + 1] >> 12) / 15 + offY;
				g.drawLine(x0, y0, x1, y1);
				g.drawLine(x0, y0 + 2, x1, y1 + 2);
				g.drawLine(x0, y0 + 1, x1, y1 + 1);
				if (index == current) {
					GameMidlet.drawSprite(mapMarkerSprite, g, x0, y0);
				}
			}
		}
		g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		final int wrapWidth = viewWidth - marginX;
		g.setClip(marginX, 0, wrapWidth, viewHeight);
		// A label wider than the clip scrolls left by its average character width per 500 units of
		// lastStep until its end shows, then scrolls back to 0 and starts again. With 6 px
		// characters and a step of 50 it moves 24576 * 50 / 500 = 2457, about 0.6 px, per call.
		// Labels 0 to 2 stack under the banner, and label 3 sits at the bottom of the band.
		for (int j = 0; j < 4; j++) {
			if (labelWidths[j] > wrapWidth && labelScrolling[j]) {
				labelScrollX[j] += (labelCharWidths[j] << 12) * lastStep / 500;
				if (labelWidths[j] - (labelScrollX[j] >> 12) <= wrapWidth) {
					labelScrolling[j] = false;
				}
			}
			if (labelScrollX[j] > 0 && !labelScrolling[j]) {
				labelScrollX[j] -= (labelCharWidths[j] << 12) * lastStep / 500;
				if (labelScrollX[j] <= 0) {
					labelScrolling[j] = true;
				}
			}
			if (j != 3) {
				GameMidlet.drawText(DCThrillNY.hudFont, g, menuLabels[j], marginX - (labelScrollX[j] >> 12),
						bannerHeight + 3 + j * lineH, Graphics.TOP | Graphics.LEFT);
			} else {
				GameMidlet.drawText(DCThrillNY.hudFont, g, menuLabels[j], marginX - (labelScrollX[j] >> 12), h - 3
						- lineH, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, viewWidth, viewHeight);
		g.setColor(2642088);
		g.fillRect(0, gameH, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
	}

	public final void advanceMenu(int delta) {
		trackProgress += delta;
		// drawMenu scales label scrolling by this most recent step.
		lastStep = delta;
		GameMidlet.advanceSprite(frontCarSprite, delta);
		GameMidlet.advanceSprite(mapMarkerSprite, delta);
		GameScreen.advanceDialog(delta);
	}

	public final void loadSprites(int mode, boolean low) {
		// Mode 0 loads combo and effect art, mode 1 car and passenger art, mode 3 menu art and
		// mode 4 HUD badges; modes 3 and 4 load only when low is false, and other modes load
		// nothing. Null checks let repeat calls keep existing holders, except that mode 1 reloads
		// both car sprites every time.
		switch (mode) {
			case 0 : {
				if (frontCarComboSprite == null) {
					Object[] holder = new Object[4];
					GameMidlet.loadSpriteHolder(holder, 65607);
					frontCarComboSprite = holder;
					holder = new Object[4];
					GameMidlet.loadSpriteHolder(holder, 65609);
					trailCarComboSprite = holder;
					holder = new Object[4];
					GameMidlet.createSpriteHolder(holder, GameMidlet.createSprite(65590, false), false);
					multiplierSprite = holder;
					holder = new Object[4];
					GameMidlet.createSpriteHolder(holder, GameMidlet.createSprite(65592, false), false);
					multiplierFlashSprite = holder;
					GameMidlet.setSpriteParams(multiplierFlashSprite, 0, 1, true);
				}
				if (particles == null) {
					// At most 16 particles and 8 wrecks fit. Only attachCar resets the
					// counts.
					particles = new int[16][];
					for (int i = 0; i != 16; i++) {
						particles[i] = new int[6];
					}
					passengerVariants = new int[4][];
					for (int i = 0; i != 4; i++) {
						passengerVariants[i] = new int[2];
						for (int j = 0; j != 2; j++)
							passengerVariants[i][j] = Math.abs((random.nextInt() >> 5) % 2);
					}
				}
				if (sparkSprite == null) {
					Object[] holder = new Object[4];
					GameMidlet.createSpriteHolder(holder, GameMidlet.createSprite(65600, false), true);
					sparkSprite = holder;
				}
				return;
			}
			case 1 : {
				Object[] holder = new Object[4];
				GameMidlet.loadSpriteHolder(holder, 65605);
				frontCarSprite = holder;
				holder = new Object[4];
				GameMidlet.loadSpriteHolder(holder, 65606);
				trailCarSprite = holder;
				if (spriteOffsetX == null) {
					spriteOffsetX = new int[32][];
					spriteOffsetY = new int[32][];
					for (int i = 0; i != 32; i++) {
						spriteOffsetX[i] = new int[2];
						spriteOffsetY[i] = new int[2];
						GameMidlet.setFrame(frontCarSprite, i);
						// For each frame, the first two tiles give the seats: tiles[j][2] picks
						// seat 0 or 1, and tiles[j][0] and [1] give its offset.
						int[][] tiles = GameMidlet.getTiles(frontCarSprite);
						for (int j = 0; j != 2; j++) {
							final int side = tiles[j][2];
							final int sx = tiles[j][0];
							final int sy = tiles[j][1];
							spriteOffsetX[i][side] = sx;
							spriteOffsetY[i][side] = sy;
						}
					}
					final int[] passengerIds = {65589, 65594, -1};
					holder = new Object[4];
					GameMidlet.createSpriteHolder(holder, GameMidlet.createSpriteSet(passengerIds, false), false);
					passengerSprite = holder;
				}
				if (flagSprite == null) {
					holder = new Object[4];
					GameMidlet.createSpriteHolder(holder, GameMidlet.createSprite(-1, false), false);
					flagSprite = holder;
				}
				return;
			}
			case 2 :
				return;
			case 3 : {
				if (!low) {
					if (menuTopSprite == null) {
						Object[] holder = new Object[4];
						GameMidlet.createSpriteHolder(holder, GameMidlet.createSprite(65588, false), false);
						menuTopSprite = holder;
						holder = new Object[4];
						GameMidlet.createSpriteHolder(holder, GameMidlet.createSprite(65591, false), false);
						menuBottomSprite = holder;
						GameMidlet.createSpriteHolder(new Object[4], GameMidlet.createSprite(65597, false), false);
						GameMidlet.createSpriteHolder(new Object[4], GameMidlet.createSprite(65593, false), false);
						holder = new Object[4];
						GameMidlet.createSpriteHolder(holder, GameMidlet.createSprite(65598, false), true);
						mapMarkerSprite = holder;
					}
					return;
				}
				break;
			}
			case 4 : {
				if (!low) {
					if (scoreBadgeSprite == null) {
						Object[] holder = new Object[4];
						GameMidlet.createSpriteHolder(holder, GameMidlet.createSprite(65587, false), false);
						scoreBadgeSprite = holder;
						holder = new Object[4];
						GameMidlet.createSpriteHolder(holder, GameMidlet.createSprite(65586, false), false);
						lostCarBadgeSprite = holder;
					}
					if (airComboSprite == null && speedComboSprite == null) {
						Object[] holder = new Object[4];
						GameMidlet.createSpriteHolder(holder, GameMidlet.createSprite(65596, false), false);
						airComboSprite = holder;
						holder = new Object[4];
						GameMidlet.createSpriteHolder(holder, GameMidlet.createSprite(65595, false), false);
						speedComboSprite = holder;
					}
					GameMidlet.loadSpriteHolder(new Object[4], 65604);
				}
				break;
			}
			default :
				break;
		}
	}

	public static final int fixedDivide(final int a, final int b) {
		// a / b in 20.12, widened to long so a << 12 cannot overflow; a b of 0 throws
		// ArithmeticException, and the quotient is cut to int.
		return (int) ((((long) a) << 12) / b);
	}

	public static final int fixedMultiply(final int a, final int b) {
		// The product goes through a long and is then truncated to int, so results beyond about
		// ±524288.0 wrap.
		return (int) (((long) a) * b >> 12);
	}

	private static int toFixedRatio(final int num, final int den) {
		// num/den in 20.12; for example, (1, 6) gives (1 << 24) / 24576 = 682 and (25, 100) gives
		// 1024, a quarter.
		return fixedDivide((num << 12), den << 12);
	}

	public static final void initTables() {
		// Must run before any sine, angle, length or square root is taken.
		angleSteps = 360;
		sinTable = new short[360];
		// step is 2*pi/360 in 20.12: (62830 << 12) / 3600000 = 71. Each pass rotates (cs, sn) by
		// that step, and the new cs feeds the new sn, which keeps the pair near the unit circle.
		final int step = (62830 << 12) / (angleSteps * 10000);
		int sn = 0;
		int cs = 4096;
		for (int i = 0; i < angleSteps / 4; i++) {
			sinTable[i] = (short) sn;
			cs -= sn * step >> 12;
			sn += cs * step >> 12;
		}
		// Entries 90..179 mirror 89..0, so entry 90 repeats entry 89; entries 180..359 are the
		// negatives of 0..179.
		for (int i = angleSteps / 4; i < angleSteps; i++) {
			if (i < angleSteps / 2) {
				sinTable[i] = sinTable[angleSteps / 4 - 1 - (i - angleSteps / 4)];
			} else {
				sinTable[i] = (short) -sinTable[i - angleSteps / 2];
			}
		}
		// arcsine series over [0, sqrt(2)/2], scaled to a fraction of a full turn
		asinTable = new int[128];
		for (int n = 0; n < 128; n++) {
			// Entry n is for the ratio n/128 of sqrt(2)/2, so entry 0 is 0 and entry 127 is just
			// under an eighth of a turn (512).
			final int ratio = fixedDivide(fixedMultiply(halfRootTwo, n << 12), 128 << 12);
			final int ratioSq = fixedMultiply(ratio, ratio);
			final int cubed = fixedMultiply(ratioSq, ratio);
			final int fifth = fixedMultiply(cubed, ratioSq);
			final int seventh = fixedMultiply(fifth, ratioSq);
			final int coeff1 = toFixedRatio(1, 6);
			final int coeff2 = toFixedRatio(3, 40);
			final int coeff3 = toFixedRatio(15, 336);
			final int total = ratio + fixedMultiply(coeff1, cubed) + fixedMultiply(coeff2, fifth)
					+ fixedMultiply(coeff3, seventh);
			asinTable[n] = fixedDivide(total, circleScale);
		}
		sqrtTable = new short[256];
		// Integer root by bits: from the high bit down, each bit is kept if the square stays
		// within i << 8, so entry i is floor(16 * sqrt(i)); entry 64 is 128 and entry 255 is 255.
		for (int i = 0; i < 256; i++) {
			final int valueBlock = i << 8;
			int z = 0;
			for (int j = 256; j != 0; j >>= 1) {
				final int b = z ^ j;
				z = b;
				if (b * b > valueBlock) {
					z ^= j;
				}
			}
			sqrtTable[i] = (short) z;
		}
	}

	// returns the direction of (x, y) as a fraction of a full turn in 20.12 fixed point
	private static int computeAngle(int x, int y, boolean normalize) {
		// With normalize set, a zero vector returns 0 before any division; otherwise the inputs
		// must already be unit vectors in 20.12.
		if (normalize) {
			final int length = hypot(x, y);
			if (length == 0) {
				return 0;
			}
			x = fixedDivide(x, length);
			y = fixedDivide(y, length);
		}
		// Each other quadrant is rotated onto x >= 0, y >= 0, and its base adds a quarter turn per
		// rotation. The angle grows from +y toward +x, so (0, 1.0) gives 0 and (1.0, 0) gives
		// 1024, a quarter.
		int base;
		if (x >= 0) {
			if (y >= 0) {
				base = 0;
			} else {
				base = toFixedRatio(25, 100);
				final int tmp = y;
				y = x;
				x = -tmp;
			}
		} else if (y < 0) {
			base = toFixedRatio(5, 10);
			x = -x;
			y = -y;
		} else {
			base = toFixedRatio(75, 100);
			final int tmp = x;
			x = y;
			y = -tmp;
		}
		int part;
		// Past sqrt(2)/2 the table is read by y and subtracted from a quarter turn. index = value
		// * 181 >> 12 maps 0..sqrt(2)/2 onto 0..127, and it is clamped to that range.
		if (x > halfRootTwo) {
			int index = fixedMultiply(y, fixedDivide(128, halfRootTwo));
			if (index < 0) {
				index = 0;
			}
			if (index >= 128) {
				index = 127;
			}
			part = toFixedRatio(25, 100) - asinTable[index];
		} else {
			int index = fixedMultiply(x, fixedDivide(128, halfRootTwo));
			if (index < 0) {
				index = 0;
			}
			if (index >= 128) {
				index = 127;
			}
			part = asinTable[index];
		}
		return base + part;
	}

	private static int sinDeg(int angle) {
		// Java's % keeps the sign, so negative angles get 360 added before the lookup.
		int a = angle % 360;
		if (a < 0) {
			a += 360;
		}
		final int index = angleSteps * a / 360;
		return sinTable[Math.abs(index)];
	}

	public static final int hypot(int x, int y) {
		// x*x + y*y in 20.12 must fit an int, so the result is valid only for lengths up to about
		// 724.0.
		return isqrt(fixedMultiply(x, x) + fixedMultiply(y, y));
	}

	/**
	 * A cheap length estimate: the larger magnitude plus half the smaller. For example, (3, 4)
	 * gives 4 + 1 = 5, and the estimate is at most about 12% above the true length.
	 */
	public static final int maxPlusHalfMin(int p0, int p1) {
		int v0 = p1;
		int v1 = p0;
		int max, min;
		if (v0 < 0) {
			v0 = -v0;
		}
		if (v1 < 0) {
			v1 = -v1;
		}
		if (v0 < v1) {
			max = v1;
			min = v0;
		} else {
			max = v0;
			min = v1;
		}
		return max + (min >> 1);
	}

	/**
	 * Treats n as 20.12 and returns its root in 20.12 in steps of 1/64: floor(sqrt(n)) is found
	 * and shifted left by 6, since sqrt(n * 4096) = 64 * sqrt(n). For n = 4096 (1.0), the guess is
	 * (sqrtTable[64] >> 1) + 1 = 65; 65 * 65 > 4096, so it drops to 64 and the result is 4096. A
	 * negative n gives 0.
	 */
	public static final int isqrt(int n) {
		int r;
		if (n < 0) {
			r = 0;
		} else if (n >= 65536) {
			// Large inputs start from a table guess scaled by the dropped bits, refine it with one
			// or two Newton steps, and then step down once if the square overshoots.
			if (n >= 16777216) {
				int guess;
				if (n >= 268435456) {
					if (n >= 1073741824)
						guess = sqrtTable[n >> 24] << 8;
					else
						guess = sqrtTable[n >> 22] << 7;
				} else if (n >= 67108864) {
					guess = sqrtTable[n >> 20] << 6;
				} else {
					guess = sqrtTable[n >> 18] << 5;
				}
				guess = guess + 1 + n / guess >> 1;
				guess = guess + 1 + n / guess >> 1;
				if (guess * guess > n) {
					guess--;
				}
				r = guess;
			} else {
				int guess;
				if (n >= 1048576) {
					if (n >= 4194304)
						guess = sqrtTable[n >> 16] << 4;
					else
						guess = sqrtTable[n >> 14] << 3;
				} else if (n >= 262144) {
					guess = sqrtTable[n >> 12] << 2;
				} else {
					guess = sqrtTable[n >> 10] << 1;
				}
				guess = guess + 1 + n / guess >> 1;
				if (guess * guess > n) {
					guess--;
				}
				r = guess;
			}
		} else if (n >= 256) {
			int guess;
			if (n >= 4096) {
				if (n >= 16384)
					guess = sqrtTable[n >> 8] + 1;
				else
					guess = (sqrtTable[n >> 6] >> 1) + 1;
			} else if (n >= 1024) {
				guess = (sqrtTable[n >> 4] >> 2) + 1;
			} else {
				guess = (sqrtTable[n >> 2] >> 3) + 1;
			}
			if (guess * guess > n) {
				guess--;
			}
			r = guess;
		} else {
			r = sqrtTable[n] >> 4;
		}
		return r << 6;
	}

	public static final void loadTrack(final int index) {
		// An IOException ends loading quietly; arrays already replaced keep their new contents,
		// and the rest keep the previous track's.
		try {
			// index / 11 picks the file and index % 11 the track. After one leading byte, 4-byte
			// offsets follow, and the offset read is skipped from just past itself to the point
			// count.
			final DataInputStream in = GameScreen.openStream(trackFileIds[index / 11]);
			final int i = index % 11;
			in.read();
			in.skip(i << 2);
			in.skip(in.readInt());
			final int pointCount = in.readShort();
			final int[][] spline0 = new int[pointCount + 1][2];
			final int[][] spline1 = new int[pointCount + 1][2];
			final int[] flags = new int[pointCount + 1];
			spline0[0][0] = 0;
			spline0[0][1] = 0;
			spline1[0][0] = 0;
			spline1[0][1] = 0;
			for (int n = 1; n < pointCount + 1; n++) {
				final int flag = in.read();
				flags[n] = (byte) flag;
				// Each point is a flag byte and then signed dx and dy steps of 3 px, added to the
				// previous point starting from the origin.
				final int dx = in.readByte() * 3 << 12;
				final int dy = in.readByte() * 3 << 12;
				spline0[n][0] = spline0[n - 1][0] + dx;
				spline0[n][1] = spline0[n - 1][1] + dy;
			}
			final Vector points = new Vector();
			final Vector flagVec = new Vector();
			final int[] segmentCounts = new int[pointCount];
			int px = 0;
			// straight run-up before the track
			for (int n = 0; n < 9; n++) {
				points.addElement(new int[]{px, 0});
				flagVec.addElement(new Integer(0));
				px += straightSpacing;
			}
			// The run-up ends at 240.0 and px is now 270.0. The shift puts the first curve point
			// one straightSpacing past the last run-up point.
			for (int n = 0; n < pointCount + 1; n++) {
				spline0[n][0] += px;
			}
			// An interior point's tangent is the chord from its previous point to its next point,
			// scaled by the shorter adjacent span over that chord, both estimated with
			// maxPlusHalfMin. The first and last points get zero tangents.
			int[] deriv = new int[]{0, 0};
			for (int n = 1; n < pointCount + 1; n++) {
				final int[] prev = spline0[n - 1];
				final int[] next = spline0[n];
				final int[] prevDeriv = deriv;
				deriv = new int[]{0, 0};
				if (n < pointCount + 1 - 1) {
					final int spanOuter = maxPlusHalfMin(spline0[n + 1][0] - spline0[n - 1][0], spline0[n + 1][1]
							- spline0[n - 1][1]);
					final int alpha = fixedDivide(Math.min(maxPlusHalfMin(spline0[n][0] - spline0[n - 1][0],
							spline0[n][1] - spline0[n - 1][1]), maxPlusHalfMin(spline0[n + 1][0] - spline0[n][0],
							spline0[n + 1][1] - spline0[n][1])), spanOuter);
					deriv[0] = fixedMultiply(spline0[n + 1][0] - spline0[n - 1][0], alpha);
					deriv[1] = fixedMultiply(spline0[n + 1][1] - spline0[n - 1][1], alpha);
				} else {
					deriv[0] = 0;
					deriv[1] = 0;
				}
				final int[][] segment = subdivideCurve(prev, next, prevDeriv, deriv);
				// The last point of each piece is dropped because the next piece starts there; the
				// last piece's end is added after the loop. Every point added gets the flag of the
				// piece's end point.
				for (int k = 0; k < segment.length - 1; k++) {
					points.addElement(segment[k]);
					flagVec.addElement(new Integer(flags[n]));
				}
				segmentCounts[n - 1] = segment.length - 1;
			}
			points.addElement(spline0[pointCount]);
			flagVec.addElement(new Integer(flags[pointCount]));
			final int[] lastPoint = (int[]) points.lastElement();
			final int py1 = lastPoint[1];
			int px1 = lastPoint[0] + straightSpacing;
			// straight run-out after the track
			for (int n = 0; n < 8; n++) {
				points.addElement(new int[]{px1, py1});
				flagVec.addElement(new Integer(0));
				px1 += straightSpacing;
			}
			final Enumeration elements = points.elements();
			trackPointCount = points.size();
			final Enumeration flagElements = flagVec.elements();
			trackX = new int[trackPointCount];
			trackY = new int[trackPointCount];
			trackHeading = new int[trackPointCount];
			trackFlags = new byte[trackPointCount];
			final Vector sections = new Vector(50);
			int reference = 0;
			int refX = 0;
			int idx = 0;
			while (elements.hasMoreElements()) {
				final int[] pt = (int[]) elements.nextElement();
				final int cx = pt[0];
				// y is negated so the stored track has y growing downward, like the screen.
				final int cy = -pt[1];
				trackX[idx] = cx;
				trackY[idx] = cy;
				// the full screen width in 20.12
				final int screenWidth = GameScreen.getScreenWidth() << 12;
				// A new section starts when x reverses direction (reference is 0 while x grows and
				// 1 while it shrinks), or when x has moved more than a screen width from the
				// section's first point. Each section is therefore monotonic in x and about a
				// screen wide at most, which lets render test visibility from its end points.
				if (reference == 0 && idx != 0 && trackX[idx - 1] > trackX[idx] || reference != 0
						&& trackX[idx - 1] < trackX[idx]) {
					reference = reference == 0 ? 1 : 0;
					sections.addElement(new Integer(idx));
					refX = trackX[idx];
				} else if (reference == 0 && trackX[idx] - refX > screenWidth || reference != 0
						&& trackX[idx] - refX < -screenWidth) {
					sections.addElement(new Integer(idx));
					refX = trackX[idx];
				}
				trackFlags[idx] = ((Integer) flagElements.nextElement()).byteValue();
				if (idx > 0) {
					// A segment heading right gets 0 and one heading down the screen gets -90;
					// point 0 keeps 0.
					final int angle = 360 * computeAngle(cx - trackX[idx - 1], cy - trackY[idx - 1], true);
					trackHeading[idx] = (angle >> 12) - 90;
				}
				idx++;
			}
			// sectionEnds holds exclusive end indices. The last entry always equals
			// trackPointCount.
			sections.addElement(new Integer(idx));
			sectionEnds = new int[sections.size()];
			for (int i2 = 0; i2 != sectionEnds.length; i2++) {
				sectionEnds[i2] = ((Integer) sections.elementAt(i2)).intValue();
			}
			in.readShort();
			markSleepers();
			in.close();
		} catch (IOException e) {
		}
	}

	private static void markSleepers() {
		int distance = 0;
		// trackPointCount must not exceed 10000, or indexing sleeperFlags throws.
		sleeperFlags = new boolean[10000];
		boolean inRun = false;
		int sectionStart = 0;
		int runStart = 0;
		final int length = sectionEnds.length;
		for (int i = 0; i != length; i++) {
			final int sectionEnd = sectionEnds[i];
			final int c0 = trackX[sectionStart] >> 12;
			final int c1 = trackX[sectionEnd - 1] >> 12;
			// c0 <= c1 || c0 > c1 holds for any pair, so every section but the last extends one
			// run and the last closes it, and the walk covers points 1 to trackPointCount - 1 in
			// one pass. With a single section, nothing is marked.
			if (i != length - 1 && (c0 <= c1 || c0 > c1)) {
				inRun = true;
				sectionStart = sectionEnd;
			} else if (inRun) {
				inRun = false;
				int seg = runStart;
				int px = trackX[seg];
				int py = trackY[seg];
				seg++;
				for (; seg < sectionEnd; seg++) {
					final int prevX = px;
					final int prevY = py;
					px = trackX[seg];
					py = trackY[seg];
					// Manhattan distance in whole pixels accumulates across points; a sleeper is
					// flagged each time it passes 40 and the count restarts, so sleepers come at
					// least 41 px apart.
					distance += Math.abs(px - prevX >> 12) + Math.abs(py - prevY >> 12);
					if (distance > 40) {
						sleeperFlags[seg] = true;
						distance = 0;
					}
				}
				runStart = sectionEnd;
			} else {
				runStart = sectionEnd;
				sectionStart = sectionEnd;
			}
		}
	}

	// cubic Hermite interpolation
	private static void interpolateSpline(final int pos, final int[] a, final int[] b, final int[] dA,
			final int[] dB, final int[] result) {
		// Hermite cubic over pos in 0..4096. c2 holds the cubic term and c3 the square term, so
		// pos 0 gives a and pos 4096 gives a + dA + c3 + c2 = b; dA and dB are the end tangents.
		final int p2 = fixedMultiply(pos, pos);
		final int p3 = fixedMultiply(p2, pos);
		for (int i = 0; i < a.length; i++) {
			final int c2 = 2 * a[i] - 2 * b[i] + dA[i] + dB[i];
			final int c3 = -3 * a[i] + 3 * b[i] - 2 * dA[i] - dB[i];
			final int c1 = dA[i];
			final int c0 = a[i];
			result[i] = fixedMultiply(c2, p3) + fixedMultiply(c3, p2) + fixedMultiply(c1, pos) + c0;
		}
	}

	// splits the curve until pieces are short enough and bend by at most 5 degrees
	private static int[][] subdivideCurve(final int[] pointA, final int[] pointB, final int[] derivA,
			final int[] derivB) {
		// Starts with the two ends and one empty slot between them. Each pass fills every empty
		// slot with the curve point at the midpoint of its neighbours' parameters. A piece is
		// marked for splitting when it is longer than 40 px, or when it is longer than 5 px
		// (20480) and turns more than 5 degrees from the piece before. Passes repeat until no
		// piece is marked.
		final int distThreshold = 40 << 12;
		int[][] segment = new int[][]{pointA, null, pointB};
		int[] params = new int[]{0, -1, 1 << 12};
		final int length0 = hypot(derivA[0], derivA[1]);
		final int heading0;
		if (length0 > 0) {
			heading0 = (360 * computeAngle(fixedDivide(derivA[0], length0), fixedDivide(derivA[1], length0), false) >> 12) - 90;
		} else {
			heading0 = 0;
		}
		boolean ok;
		do {
			ok = true;
			Vector split = new Vector(segment.length >> 1);
			int lastHeading = heading0;
			for (int k = 1; k < segment.length; k++) {
				if (segment[k] == null) {
					final int mid = (params[k - 1] + params[k + 1]) >> 1;
					int[] tmp = new int[3];
					interpolateSpline(mid, pointA, pointB, derivA, derivB, tmp);
					segment[k] = tmp;
					params[k] = mid;
				}
				int hx = segment[k][0] - segment[k - 1][0];
				int hy = segment[k][1] - segment[k - 1][1];
				int len = hypot(hx, hy);
				// len must not be 0, since fixedDivide throws on a zero divisor, so neighbouring
				// samples must not coincide.
				int nh = (360 * computeAngle(fixedDivide(hx, len), fixedDivide(hy, len), false) >> 12) - 90;
				if (len > distThreshold || (Math.abs(nh - lastHeading) > 5 && len > 20480)) {
					split.addElement(new Integer(k));
				}
				lastHeading = nh;
			}
			if (split.size() > 0) {
				int[][] out = new int[segment.length + split.size()][];
				int[] newParams = new int[out.length];
				Enumeration e = split.elements();
				int offset = 0;
				// Each marked index gets an empty slot before it: [A, M, B] cut at k = 2 becomes
				// [A, M, empty, B], and the next pass fills the empty slot.
				int cutIdx = ((Integer) e.nextElement()).intValue();
				for (int n = 0; n < segment.length; n++) {
					if (n == cutIdx) {
						cutIdx = e.hasMoreElements() ? ((Integer) e.nextElement()).intValue() : -1;
						offset++;
					}
					out[n + offset] = segment[n];
					newParams[n + offset] = params[n];
				}
				segment = out;
				params = newParams;
				ok = false;
			}
		} while (ok == false);
		return segment;
	}

	public static boolean isPointHidden(int index) {
		// Bit 0 of the point's flag hides it from track lines, sleepers and the map, and gives the
		// menu preview frame 0.
		if ((trackFlags[index] & 0x01) != 0)
			return true;
		return false;
	}

	public static void clearTrack() {
		// trackPointCount and sleeperFlags keep their values; render, drawMenu and initCar need
		// loadTrack again before use.
		trackX = null;
		trackY = null;
		trackFlags = null;
		trackHeading = null;
		sectionEnds = null;
	}

	public static void initCar(final Object[] car, final int carCount, int passengers, final int startPos) {
		car[7] = new int[40];
		car[8] = new boolean[10];
		((boolean[]) car[8])[3] = false;
		((boolean[]) car[8])[4] = false;
		((boolean[]) car[8])[5] = false;
		((int[]) car[7])[32] = 1;
		((int[]) car[7])[33] = 1;
		((boolean[]) car[8])[6] = false;
		((boolean[]) car[8])[7] = false;
		((boolean[]) car[8])[8] = false;
		((int[]) car[7])[34] = 0;
		((int[]) car[7])[38] = 0;
		car[0] = new int[5][6];
		((boolean[]) car[8])[9] = false;
		// Point 8 is the last run-up point, where the head car starts; the finish index
		// trackPointCount - 8 is the first run-out point.
		final int startY = trackY[8];
		final int finishIndex = trackPointCount - 8;
		((int[]) car[7])[26] = finishIndex;
		((int[]) car[7])[25] = passengers;
		((int[]) car[7])[19] = 0;
		((int[]) car[7])[20] = 0;
		((int[]) car[7])[30] = 122880;
		((int[]) car[7])[17] = 0;
		((int[]) car[7])[16] = 0;
		// Per-car arrays; the loop below places the cars 20 px (81920) apart behind the head, each
		// at track index 8.
		car[2] = new byte[carCount];
		car[3] = new int[carCount];
		car[4] = new int[carCount];
		car[5] = new int[carCount];
		((int[]) car[7])[6] = 0;
		((int[]) car[7])[7] = 0;
		car[6] = new int[carCount];
		((int[]) car[7])[8] = 0;
		((int[]) car[7])[9] = -4096;
		((int[]) car[7])[10] = 0;
		((int[]) car[7])[11] = 0;
		((boolean[]) car[8])[0] = true;
		((boolean[]) car[8])[1] = false;
		((int[]) car[7])[13] = 0;
		((boolean[]) car[8])[2] = false;
		((int[]) car[7])[31] = 0;
		for (int j = 0; j < carCount; j++) {
			// Two passengers per car until they run out, so 5 passengers over 4 cars gives 2, 2, 1, 0.
			// Keeping shares within 0..2 matches the two-wide offset and frame arrays.
			final int share = Math.min(2, passengers);
			passengers -= 2;
			((byte[]) car[2])[j] = (byte) Math.max(0, share);
			((int[]) car[3])[j] = -j * 81920 + trackX[8];
			((int[]) car[4])[j] = startY;
			((int[]) car[5])[j] = 0;
			((int[]) car[6])[j] = 8;
		}
		((int[]) car[7])[29] = ((int[]) car[3])[0];
		// car[0] gets five entries spread 20 px apart, from 80 px behind the start up to the start
		// itself; [7][38] indexes the last one.
		final int size = ((int[][]) car[0]).length;
		for (int n = 0; n < size; n++) {
			((int[][]) car[0])[n][0] = (n - size + 1) * 81920 + trackX[8];
			((int[][]) car[0])[n][1] = startY;
			((int[][]) car[0])[n][2] = 0;
			((int[][]) car[0])[n][3] = startY;
			((int[][]) car[0])[n][5] = 0;
		}
		((int[]) car[7])[38] = size - 1;
		((int[]) car[7])[14] = carCount;
		((int[]) car[7])[15] = carCount;
		// [14] and [15] both start at carCount, so carsLost is 0; the focus then snaps to the head
		// car.
		syncCamera(car);
		((int[]) car[7])[0] = carHandling[0];
		((int[]) car[7])[1] = carHandling[1];
		((int[]) car[7])[2] = carHandling[2];
		((int[]) car[7])[3] = carHandling[3];
		((int[]) car[7])[4] = carHandling[4] << 10;
		((int[]) car[7])[5] = carHandling[5] << 10;
	}

	public static final int scoreGain(final Object[] carState) {
		// Positive once [22] moves ahead of [21]; updateState clears carLost when that happens.
		return ((int[]) carState[7])[22] - ((int[]) carState[7])[21];
	}

	public static final int carsLost(final Object[] carState) {
		// Both start at carCount, and wreckAllCars lowers [14], so this counts the cars shed.
		return ((int[]) carState[7])[15] - ((int[]) carState[7])[14];
	}

	/**
	 * Both counters start at 1, giving multiplier 1. The result is capped at 9.
	 */
	public static final int getMultiplier(final Object[] carState) {
		return Math.min(((int[]) carState[7])[33] + ((int[]) carState[7])[32] - 1, 9);
	}

	public static final boolean isRideOver(final Object[] carState) {
		if (isFinishing(carState))
			return true;
		// Also true in any nonzero state once [20] reaches 76, since 76 * 20 = 1520 > 1500.
		if (((int[]) carState[7])[19] != 0 && ((int[]) carState[7])[20] * 20 > 1500)
			return true;
		return false;
	}

	public static final boolean isFinishing(final Object[] carState) {
		if (((int[]) carState[7])[19] == 3)
			return true;
		return false;
	}

	public static final boolean isCrashed(final Object[] carState) {
		// States 1 and 2 count as crashed, and state 3 as finishing.
		if (((int[]) carState[7])[19] != 1 && ((int[]) carState[7])[19] != 2)
			return false;
		return true;
	}

	/**
	 * While the train is crashed the focus stays frozen.
	 */
	public static final void syncCamera(final Object[] carState) {
		if (!isCrashed(carState)) {
			((int[]) carState[7])[27] = ((int[]) carState[3])[0];
			((int[]) carState[7])[28] = ((int[]) carState[4])[0];
		}
	}

	public static final int headingOf(final int dx, final int dy, final int defaultAngle) {
		// Below half a pixel of length it returns defaultAngle. Otherwise it gives the same
		// direction as trackHeading, moved into 0..360: a rightward step gives 360 and a downward
		// one 270.
		final int length0 = hypot(dx, dy);
		if (length0 < toFixedRatio(5, 10))
			return defaultAngle;
		int angle = 270 + (360 * computeAngle(fixedDivide(dx, length0), fixedDivide(dy, length0), false) >> 12);
		if (angle > 360) {
			angle -= 360;
		}
		return angle;
	}

	public static final int lerpAngle(final int a, final int b, final int t) {
		// t in 20.12 is the weight of a, and 4096 - t the weight of b. Across the 0/360 seam the
		// larger angle drops by 360 so the blend takes the short way: a = 350, b = 10, t = 2048
		// turns a into -10 and returns 0. Results can fall below 0.
		final int s = 4096 - t;
		int ra = a, rb = b;
		if (Math.abs(rb - ra) > 180) {
			if (rb > ra) {
				rb -= 360;
			} else {
				ra -= 360;
			}
		}
		return rb * s + ra * t >> 12;
	}

	private static int getTrackHeading(final Object[] carState, final int offset) {
		// Heading one point past the head car's track index, moved by offset.
		return trackHeading[((int[]) carState[6])[0] + 1 + offset];
	}

	/**
	 * Sheds the cars from the last one down, each as a wreck, then leaves state 2 (crashed).
	 */
	public static final void wreckAllCars(final Object[] carState) {
		// Each pass lowers the live count first, so the index passed is that of the car being
		// shed.
		while (((int[]) carState[7])[14] > 0) {
			((int[]) carState[7])[14]--;
			spawnParticle(carState, ((int[]) carState[7])[14], true);
		}
		((int[]) carState[7])[13] = 0;
		((int[]) carState[7])[19] = 2;
		((int[]) carState[7])[20] = 0;
	}

	public static final void spawnParticle(final Object[] carState, final int idx, final boolean wreck) {
		// Reaches the renderer through slot 1, so attachCar must have run. A wreck takes the car's
		// position and half of velocity [7][6] and [7][7] divided by 20, plus -99..99 of random x.
		final TrackRenderer renderer = ((TrackRenderer) carState[1]);
		final int sx = ((int[]) carState[3])[idx];
		final int sy = ((int[]) carState[4])[idx];
		final byte passengerCount = ((byte[]) carState[2])[idx];
		final int heading = ((int[]) renderer.carState[5])[idx];
		if (wreck) {
			final int s = renderer.wreckCount++;
			renderer.wreckX[s] = sx;
			renderer.wreckY[s] = sy;
			final Object[] state = renderer.carState;
			renderer.wreckVelX[s] = (((int[]) state[7])[6] / 20 >> 1) + (random.nextInt() >> 5) % 100;
			renderer.wreckVelY[s] = ((int[]) state[7])[7] / 20 >> 1;
			renderer.wreckHeading[s] = heading;
		}
		// Each passenger becomes a particle at its seat, with a start age of 50 plus a remainder
		// in -249..249, an x velocity of -199..199 and a y velocity of 300..499.
		for (int i = 0; i != passengerCount; i++) {
			final int p = renderer.particleCount++;
			final int frame = angleToIndex(heading);
			final int seatX = sx + renderer.spriteOffsetX[frame][i];
			final int seatY = sy + renderer.spriteOffsetY[frame][i];
			renderer.particles[p][0] = renderer.passengerVariants[idx][i];
			renderer.particles[p][1] = 50 + (random.nextInt() >> 5) % 250;
			renderer.particles[p][2] = seatX;
			renderer.particles[p][3] = seatY;
			renderer.particles[p][4] = (random.nextInt() >> 5) % 200;
			renderer.particles[p][5] = 300 + Math.abs((random.nextInt() >> 5) % 200);
		}
	}

	public static final void updateSpeed(final Object[] carState) {
		// For a velocity of (3.0, 4.0): 16384 + (12288 * 13 >> 5) = 21376, about 5.22. [11] keeps
		// the largest value this car has reached, and GameScreen.peakSpeed the largest across all
		// cars.
		int a = Math.abs(((int[]) carState[7])[6]);
		int b = Math.abs(((int[]) carState[7])[7]);
		if (a > b) {
			int tmp = b;
			b = a;
			a = tmp;
		}
		// approximate length of the velocity vector
		((int[]) carState[7])[10] = b + (a * 13 >> 5);
		((int[]) carState[7])[11] = Math.max(((int[]) carState[7])[11], ((int[]) carState[7])[10]);
		GameScreen.peakSpeed = Math.max(GameScreen.peakSpeed, ((int[]) carState[7])[10]);
	}

	private static int getCarOffsetX(final Object[] carState, final int slot) {
		// X of a car slot if the cars sat 20 px apart directly behind the head; with flag [8][9]
		// set, render never draws a car further right than this.
		return -slot * 81920 + ((int[]) carState[3])[0];
	}
}
