import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen game canvas whose state lives in static fields. frameCounter picks the screen that
 * paintState draws and that changeScreen sets up.
 */
public final class GameScreen extends GameCanvas implements
		PlayerListener {

	private static String leftSoftKeyText;
	
	private static String text;
	
	private static Object[] charTable2;
	
	private static int keyFlags;
	
	public static Object[] boardBox;
	
	private static TrackRenderer renderer2;
	
	private static GameMidlet renderer;
	
	private static int frameCounter; // Current screen state.
	
	private static int messageTimer;

	private static int phase;

	private static int phaseCount;

	private static byte[] bitBuffer;

	private static int bitPosition;

	private static int boardX;

	private static int boardY;

	public static int dirtyFlags;

	private static int[] bestTimes2;
	
	private static boolean inSubScreen;

	private static boolean forceLose;

	private static boolean forceWin;

	public static int gameMode;

	private static int cursorY;

	private static int currentStage;

	private static int comboCount;
		
	private static boolean flagA;

	private static boolean exitRequested;

	private static boolean buttonDown;

	private static boolean hintUsed;

	private static boolean scoreSaved;
	
	public static int[][] levelTimes;
	
	private static int currentScore;
	
	public static int[][] levelScores;
	
	private static boolean confirmPending;
	
	private static boolean isDebug;

	private static boolean confirmQuit;
	
	private static boolean hasBoard;
	
	public static int maxLevelScore;
	
	private static Object[] dialogBox;

	private static Object[] gameData;

	private static boolean isDrawing = false;

	private static int frameTicks = 0;

	private static boolean paused;
		
	private static boolean levelMessagePending;
	
	private static int[] cellFlags;

	private static boolean canUndo;

	private static boolean dirty;

	public static int coinCount;

	public static int currentHealth;

	private static int bottomInset; // Bottom inset for margins.
	
	private static boolean backPressed;
	
	public static int distanceDriven;
	
	private static Object[] scoreBox;
	
	private static int[] bonusValues;
	
	private static Object[][] dialogTable;
	
	public static int menuIndex;
	
	private static int[] path;
	
	private static boolean buttonPressed;
	
	private static String[] levelNames;

	private static Font font;

	private static GameScreen display;

	private static void paintState(Graphics graphics) {
		int canvasWidth = ((Displayable) display).getWidth();
		int canvasHeight = ((Displayable) display).getHeight();
		switch (frameCounter) {
		case 18:
			
			paintLevelScreen(graphics);
			if (hasBoard && !buttonDown) {
				int starCount = 0;
				// Shown score scales with progress out of 5000.
				int shownScore = (currentScore * maxLevelScore) / 0x1388;
				if (shownScore > maxLevelScore) {
					shownScore = maxLevelScore;
				}
				
				// Clamped only after shownScore is computed, so this frame still uses the
				// unclamped value. shownScore has its own cap at maxLevelScore.
				if (currentScore > 0x1388) {
					currentScore = 0x1388;
				}
				
				String score = "" + shownScore;
				
				int scoreX = ((canvasWidth - GameMidlet.stringWidth2(DCThrillNY.numberFont,
						"0000")) >> 1);
				int scoreY = (canvasHeight>>2);

				// comboCount and currentStage are 1-based here. Reaching the track threshold gives
				// frame 2, and three fifths of it gives frame 1. With a threshold of 1000, a score
				// of 600 gives 1 and 1000 gives 2.
				if (shownScore >= TrackRenderer.trackCurveTable[comboCount - 1][currentStage - 1]) {
					starCount += 2;
				} else if (shownScore >= ((TrackRenderer.trackCurveTable[comboCount - 1][currentStage - 1]) * 3) / 5) {
					starCount += 1;
				}
				
				int scoreFrameWidth = GameMidlet.getFrameWidth(scoreBox)>>1;
				scoreX -= scoreFrameWidth;
				GameMidlet.setFrame(scoreBox, starCount);
				GameMidlet.drawFrame(scoreBox, graphics,scoreX ,scoreY);
				GameMidlet.drawText(DCThrillNY.numberFont, graphics, score,  
						scoreX+ scoreFrameWidth, scoreY, 20);
				
			}
			break;
		case 21:
			paintLevelScreen(graphics);
			break;
		case 22:
			paintMenu(graphics);
			break;
		case 23:
			renderer2.drawMenu(graphics, ((int[]) ((Object[]) dialogBox)[27])[36]);
			break;
			
		case 24:
		case 25:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 65551:
			GameMidlet.drawMenus(graphics);
			break;

		default:
			break;
		}

		if (frameCounter == 24 || frameCounter == 38 || frameCounter == 28
				|| frameCounter == 27 || frameCounter == 26
				|| frameCounter == 65553 || frameCounter == 65552
				|| frameCounter == 37 || frameCounter == 29
				|| frameCounter == 36) {
			GameMidlet.drawMenus(graphics);
		}

		if (inSubScreen) {
			GameMidlet.drawBox(gameData, graphics);
		}
	}

	private static int getStars(int index, int stage) {
		// This is five times the score-to-threshold ratio, truncated and capped at 5. A score
		// equal to the threshold gives 2500/500 = 5, and half of it gives 1250/500 = 2. The
		// product fits in an int only while the score stays below 858994.
		return Math.min(5, ((levelScores[index][stage] * 2500) / TrackRenderer.trackCurveTable[index][stage]) / 0x1F4);
	}

	public static int getTotalStars(int index) {
		int total = 0;
		// There are 11 stages per index, the same bound as the inner loop of getTotalScore.
		for (int i = 0; i < 11; i++) {
			total += getStars(index, i);
		}
		return total;
	}

	private static int getRankByScore() {
		int rank = 2;
		int score = getTotalScore();
		if (score < TrackRenderer.lapScores[0]) {
			rank = 2;
		}
		else if (score < TrackRenderer.lapScores[1]) {
			rank = 3;
		}
		else {
			rank = 4;
		}
		return rank;
	}
	
	private static int getRankByTime() {
		int rank = 2;
		int score = getTotalScore();
		// Compares the total score, not a time, against bonusScores, giving 2, 4, 6 or 8.
		if (score < TrackRenderer.bonusScores[0]) {
			rank = 2;
		}
		else if (score < TrackRenderer.bonusScores[1]) {
			rank = 4;
		}
		else if (score < TrackRenderer.bonusScores[2]) {
			rank = 6;
		}
		else {
			rank = 8;
		}
		return rank;
	}

	private static String buildStatusText() {
		return comboCount + ". " + readString(bestTimes2[comboCount - 1])
				+ " - " + readString(15) + " " + currentStage;
	}

	public static String buildLevelLabel(int level, int stage) {
		// Takes 0-based level and stage and shows them 1-based, unlike buildStatusText, which uses
		// comboCount and currentStage as already 1-based.
		return (level + 1) + ". " + readString(bestTimes2[level]) + " - " + readString(15) + " " + (stage + 1);
	}
	
	private static void changeScreen(int oldFrame, int newFrame) {

		// Must be set before updateScreenAudio, which picks soft keys by frameCounter.
		frameCounter = newFrame;

		keyFlags = 0;

		// A shown message survives only when returning to 18 from 6 or 65541 with flagA unset.
		if (newFrame != 18 || (oldFrame != 6 && oldFrame != 65541) || flagA) {
			inSubScreen = false;
		}
		
		// Screens 33 and 34 keep their current soft keys.
		if (newFrame != 33 && newFrame != 34) {
			updateScreenAudio();
		}
		
		switch (newFrame) {
		case 18:
			// A fresh entry builds a new car. Returning from 6 or 65541 keeps the running one.
			if (oldFrame != 6 && oldFrame != 65541) {
				
				Object[] car = new Object[9];
				TrackRenderer.initCar(car, boardX, boardY, TrackRenderer.trackY[0]);
				boardBox = car;
				renderer2.attachCar((Object[]) boardBox);

				updateScreenAudio();

				if (phase != 2) {
					showMessage(readString(20));
				}

				renderer2.stop();

				dirtyFlags = 0;
			} else {
				if (inSubScreen) {

					clearSoftKeys();
					setSoftKey(1, 0);

				}

				if (flagA && exitRequested) {

					if (phase != 2) {
						exitRequested = false;
						showMessage(readString(20));
					}
				}

			}
			break;
		case 21:

			// -86 is 0xAA, so every two-bit slot holds 2. resetBoard does not clear the buffer, so
			// this pattern is what the new run starts with.
			for (int i = 0; i < bitBuffer.length; i++) {
				bitBuffer[i] = -86;
			}

			resetBoard(true);
			cursorY = 0;

			break;
		case 22:
			if (frameTicks == 0) {
				frameTicks = 1;
			}

			if (frameTicks == 1 && hintUsed) {
				if (comboCount == -1 || comboCount == 0) {
					comboCount = 1;
				}
			} else if (frameTicks == 2) {
				updateLabel();
			}

			backPressed = false;
			isDebug = false;
			isDrawing = true;
			confirmPending = false;
			dirty = true;
			break;
		case 23:
			renderer2.buildMenuLabels();
			
			if (levelMessagePending) {
				levelMessagePending = false;
				showMessage(readString(39));
			}
			break;
		case 24:
		case 25:
		case 30:
		case 31:
		case 32:
		case 35:
		case 65551:
			GameMidlet.resetKeyState();
			break;
		case 33:

			hintUsed = true;
			canUndo = false;
			GameMidlet.resetKeyState();

			saveGame();
			break;
		case 34:

			// Sets both flags to true.
			hintUsed = (confirmQuit = true);

			GameMidlet.resetKeyState();

			saveGame();
			break;

		default:
			break;
		}
		
		if (newFrame == 28 || newFrame == 38 || newFrame == 27
				|| newFrame == 26 || newFrame == 65553 || newFrame == 65552
				|| newFrame == 37 || newFrame == 29 || newFrame == 36) {

			if (newFrame == 37) {
				GameMidlet.setSoundMode(23);
			} else if (newFrame == 29) {
				GameMidlet.setSoundMode(22);
			} else if (newFrame == 36) {
				GameMidlet.setSoundMode(24);
			}

			GameMidlet.resetKeyState();
		}
	}

	
	public static void buildHeaderBox() {
		Object[] box = new Object[30];
		GameMidlet.initTextState(box);
		charTable2 = box;

		GameMidlet.setLayout(box, 1, 1, 1);
		GameMidlet.addText(charTable2, buildStatusText(), null, 1);
		GameMidlet.setHintMode(charTable2, 3);

		GameMidlet.setBounds(charTable2, 0, 0,
				((Displayable)display).getWidth(), ((Displayable)display).getHeight());
	}
	
	private static void showMessage(String message) {
		GameMidlet.addItem(gameData, 0, 1, message, null, -1);

		int preferredWidth = (((Displayable)display).getWidth() * 3) >> 2;
		GameMidlet.measureMenu(gameData, preferredWidth, (((Displayable)display).getHeight() * 3) >>  2);

		int marginBottom = 0;
		// Leaves a 6-pixel margin on each side, so a 240-wide screen gives a 228-wide dialog at x
		// = 6. The height is at least three text lines.
		int dialogWidth = ((Displayable)display).getWidth()  - 12;
		int dialogHeight = GameMidlet.measureMenu(gameData, dialogWidth,
				((Displayable)display).getHeight()  - (bottomInset << 1));
		dialogHeight = Math.max(dialogHeight, GameMidlet.fontHeight(DCThrillNY.textFont) * 3);

		GameMidlet.setBounds(gameData, (((Displayable)display).getWidth()  - dialogWidth) >> 1, (((Displayable)display).getHeight() 
				- dialogHeight) >> 1, dialogWidth, dialogHeight);
		GameMidlet.showMenu(gameData);

		// The timer restarts for the new message, and inSubScreen makes paintState draw gameData
		// on top.
		messageTimer = 0;
		inSubScreen = true;
	}
	
	private static void updateScreenAudio() {
		clearSoftKeys();

		switch (frameCounter) {
		case 18:
			if (boardBox != null) {
				if (!TrackRenderer.isExploding(boardBox) && hasBoard) {
					setSoftKey(14, 0);
				} else {
					setSoftKey(9, 0);
				}
			}
			break;

		case 21:
			setSoftKey(14, 0);
			break;
		case 23:
			setSoftKey(1, 0);
			setSoftKey(5, 0);
			break;

		default:
			break;
		}
	}

	public final static int getTotalScore() {
		int totalScore = 0;
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 11; j++) {
				totalScore += levelScores[i][j];
			}
		}

		return totalScore;
	}

	private static void buildDialog(String message, boolean buttons) {
		// The old box's slots are cleared before its reference is replaced.
		disposeDialog();

		Object[] box = new Object[30];
		GameMidlet.initTextState(box);
		dialogBox = box;

		GameMidlet.setLayout(box, 0, 0, 3);
		GameMidlet.addText(dialogBox, message, null, 1);
		if (buttons) {
			GameMidlet.setHintMode(dialogBox, 3);
		} else {
			GameMidlet.setHintMode(dialogBox, 2);
		}

		GameMidlet.setBounds(dialogBox, 0, 0,
				((Displayable)display).getWidth(), ((Displayable)display).getHeight());
		GameMidlet.showMenu(dialogBox);
	}

	private static void updateDialog(String message) {
		if (dialogBox == null) {
			buildDialog(message, false);
		}

		GameMidlet.addText(dialogBox, message, null, 1);
		GameMidlet.setCommandBar(dialogBox, ((Displayable)display).getWidth() - 4, ((Displayable)display).getHeight(), false);
	}

	private static void flushDialog() {
		if (dialogBox != null) {
			GameMidlet.resetTextScroll(dialogBox);
		}
	}

	public static void setDialogProgress(int value) {
		if (dialogBox != null) {
			GameMidlet.updateMenu(dialogBox, value);
		}
	}

	public static void paintDialog(Graphics graphics) {
		if (dialogBox != null) {
			GameMidlet.drawBox(dialogBox, graphics);
		}
	}

	public static void disposeDialog() {
		if (dialogBox != null) {
			GameMidlet.clearAllSlots(dialogBox);
			dialogBox = null;
		}
	}
	
	private static int getBoardScore() {
		// The score is read only once the car is no longer active, and it is 0 while it is.
		if (!TrackRenderer.isActive(boardBox)) {
			return ((int[]) boardBox[7])[22];
		}

		return 0;
	}
	
	// Packs two-bit values, four to a byte.
	private static void appendBit(byte value) {
		// Four slots per byte. Position 5 gives byte 1 and shift 2. Values are ORed in, so the
		// buffer must be cleared first and each value must fit in two bits. Past the end, writes
		// are dropped and the position stops advancing.
		int byteIndex = bitPosition >> 2;
		int bitIndex = bitPosition & 3;

		if (byteIndex < bitBuffer.length) {
			bitBuffer[byteIndex] |= value << (bitIndex << 1);
			bitPosition++;
		}
	}

	private static void handleCommand(int eventType, int objectType, int sound,
			int obj, boolean skipListeners) {

		switch (objectType) {
		case 0:

			boardX = sound;
			boardY = obj;

			for (int i = 0; i < cellFlags.length; i++) {
				cellFlags[i] = -1;

			}
			break;

		case 1:

			if (renderer2 == null) {
				renderer2 = new TrackRenderer();
			}

			break;

		case 2:
			TrackRenderer.loadTrack(eventType);
			break;

		case 3:
			break;

		case 4:
			break;

		case 5:

			phase = 0;
			phaseCount = 0;
			bitPosition = 0;
			TrackRenderer.hintTimer = 0;
			gameMode = 0;

			clearBitBuffer();
			resetScroll();

			break;

		default:
			// Object types 6 to 11 map to sprite sets 0 to 5, and larger types load nothing.
			int type = objectType - 6;

			if (type < 6) {
				renderer2.loadSprites(type, skipListeners);
			}

			break;
		}
	}

	private static void clearBitBuffer() {
		for (int i = 0; i < bitBuffer.length; i++) {
			bitBuffer[i] = 0;
		}
	}

	private static void resetBoard(boolean restart) {
		bitPosition = 0;

		// Keeps the bit buffer, unlike resetGame2, which clears it.
		phase = restart ? 4 : 2;
		phaseCount = 0;
		
		Object[] car = new Object[9];
		TrackRenderer.initCar(car, boardX, boardY, TrackRenderer.trackY[0]);
		boardBox = car;
		renderer2.attachCar(boardBox);
	}
	
	private static void resetGame2() {
		bitPosition = 0;
		clearBitBuffer();
		phase = 0;
		phaseCount = 0;
		
		Object[] car = new Object[9];
		TrackRenderer.initCar(car, boardX, boardY, TrackRenderer.trackY[0]);
		boardBox = car;
		renderer2.attachCar(boardBox);
		
		resetScroll();
	}
}
