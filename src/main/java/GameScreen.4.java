import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements PlayerListener {
  private static GameMidlet midlet;

  private static int leftSoftKey;

  private static String currentText;

  private static Hashtable attributeTable;

  private static GameScreen gr;

  private static int[] bonusValues;

  private static int bottomInset;

  private static final String[] soundLoop;

  private static Player music;

  private static int musicId;

  private static int playState;

  private static int musicLoops;

  private static String[][] levelTable;

  private static String[] options;

  private static Object[] cachedObjects;

  public static int gameMode;

  public static boolean hasTrack1;

  public static int[] playerStats;

  public static int gameMode2;

  public static int currentHealth;

  public static boolean[] achievements;

  public static int[] keyToAction;

  private static TrackRenderer renderer2;

  public static Object[] boardBox;

  public static int menuIndex;

  private static boolean confirmPending;

  public static final void releaseResources(Object[] paramArrayOfObject, int paramInt) {
    switch (paramInt) {
      case 0:
        ((boolean[]) paramArrayOfObject[8])[8] = false;
        GameMidlet.refresh();
        return;
      case 1:
      case 2:
      case 5:
      case 11:
      case 13:
        switch (paramInt) {
          case 1:
            GameMidlet.refresh();
            return;
          case 2:
            TrackRenderer.clearTrack();
            GameMidlet.refresh();
            return;
          case 5:
            GameMidlet.refresh();
            if (!confirmPending)
              showConfirm();
            return;
          case 11:
            TrackRenderer.clearTrack();
            return;
          case 13:
            GameMidlet.refresh();
            return;
          default:
            return;
        }
      case 3:
        // The image is released before its slot is cleared. Slot 4 is only cleared.
        GameMidlet.releaseImage((Object[]) paramArrayOfObject[3]);
        paramArrayOfObject[3] = null;
        return;
      case 4:
        paramArrayOfObject[4] = null;
        return;
      default:
        break;
    }
  }

  public static int getRowSpan(int paramInt) {
    switch (paramInt) {
      case 13:
      case 14:
      case 17:
        return 100;
      case 25:
      case 33:
      case 34:
      case 35:
      case 38:
      case 65551:
        return 3;
      case 32:
        return 4;
      default:
        // Ids not listed take no rows.
        return 0;
    }
  }

  public static final boolean setLoadingState(Object[] paramArrayOfObject, boolean paramBoolean) {
    if (paramBoolean) {
      releaseMusic();
      closePlayer((Player) null);
      ((int[]) paramArrayOfObject[7])[1] = -1;
      // Height reserved for the loading bar: 9, plus the bar height from drawProgressBar, plus the
      // frame height when flag 9 is set. The bar-height formula must stay identical in both
      // places, or the bar is no longer centred.
      int i = (((boolean[]) paramArrayOfObject[8])[9] ? GameMidlet.getFrameHeight((Object[]) paramArrayOfObject[5]) : 0) + 9
          + Math.max((gr.getHeight() << 3) / 208, 5);
      ((int[]) paramArrayOfObject[7])[4] = i;
    } else {
      GameMidlet.app.continueLoading();
    }
    // Always returns false.
    return false;
  }

  public static final void loadAdLinks(Object[] paramArrayOfObject, int paramInt1, int paramInt2) {
    switch (paramInt1) {
      case 13:
      case 14:
        if (paramInt2 == 1) {
          byte[] arrayOfByte = readAsset(65551);
          ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
          DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
          try {
            // Asset layout: one count byte, then four ints per link. They are stored by field,
            // then by link, so linkData[field][link].
            byte b = dataInputStream.readByte();
            LinkNavigator.linkData = new int[4][b];
            for (int b1 = 0; b1 < b; b1++) {
              for (int b2 = 0; b2 < 4; b2++)
                LinkNavigator.linkData[b2][b1] = dataInputStream.readInt();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
          } catch (IOException iOException) {}
          notifyEvent(34, 127, null, 0);
          String config;
          String[] links;
          if ((config = getConfigString(5)) != null) {
            // Links are separated by "!.!"; application properties may override each one.
            int count = 0;
            int separator;
            // Counts the "!.!"-separated segments. A trailing separator adds no empty segment, but
            // a leading one does: "a!.!b" gives 2, "a!.!" gives 1, "!.!a" gives 2 with an empty
            // first entry.
            for (int start = 0; start < config.length(); start = separator + "!.!".length()) {
              count++;
              if ((separator = config.indexOf("!.!", start)) == -1)
                break;
            }
            String[] parsed = new String[count];
            int start = 0;
            String language = readString(128);
            for (int i = 0; i < count; i++) {
              int end;
              if ((end = config.indexOf("!.!", start)) == -1)
                end = config.length();
              // An empty segment becomes "nolink". "none" becomes null. "nolink" is kept as is.
              // Any other link gets each missing query parameter appended, and only when its key
              // text is not already present.
              if (start < end) {
                String link = config.substring(start, end);
                if ("none".equals(link)) {
                  parsed[i] = null;
                } else if (!"nolink".equals(link)) {
                  if (link.indexOf("aid=") == -1)
                    link = new StringBuffer().append(link).append("&aid=YOUR_APP_ID").toString();
                  if (link.indexOf("clk=") == -1)
                    link = new StringBuffer().append(link).append("&clk=0").toString();
                  if (link.indexOf("car=") == -1)
                    link = new StringBuffer().append(link).append("&car=").append(getConfigString(2)).toString();
                  if (link.indexOf("lng") == -1)
                    link = new StringBuffer().append(link).append("&lng=").append(language).toString();
                  parsed[i] = link;
                } else {
                  parsed[i] = "nolink";
                }
              } else {
                parsed[i] = "nolink";
              }
              String key = new StringBuffer().append("DCHOC-GMG-").append(i).toString();
              String appProperty;
              // A non-empty application property for this index replaces the parsed entry, even
              // "nolink". A trimmed value of "none", or one equal to config string 25, becomes
              // null.
              if ((appProperty = ((MIDlet) GameMidlet.app).getAppProperty(key)) != null && !appProperty.equals("")) {
                String value;
                if ((value = appProperty.trim()).equals("none") || value.equals(getConfigString(25)))
                  value = null;
                parsed[i] = value;
              }
              start = end + "!.!".length();
            }
            links = parsed;
          } else {
            // Without config string 5 there is exactly one entry, "none".
            links = new String[] { "none" };
          }
          // The linkData rows are passed in the order 1, 3, 0, 2, not in storage order.
          LinkNavigator.openLinks(LinkNavigator.linkData[1], LinkNavigator.linkData[3], LinkNavigator.linkData[0], LinkNavigator.linkData[2], links, 34, 5);
          return;
        }
        break;
      case 17:
        if (paramInt2 == 1) {
          ((GameState) paramArrayOfObject[1]).setMode(4);
          ((GameState) paramArrayOfObject[1]).activate();
          return;
        }
        break;
      case 25:
      case 33:
      case 34:
      case 35:
      case 38:
      case 65551:
        GameMidlet.onEvent(0, paramInt2);
        break;
      case 32:
        GameMidlet.onCommand(paramInt2);
        return;
      default:
        break;
    }
  }

  public static void dispatchEvent(int paramInt) {
    switch (paramInt) {
      // A confirm is shown only when none is pending, but the menu is always opened.
      case 23:
        if (!confirmPending)
          showConfirm();
        openMenu();
        return;
      case 25:
      case 33:
      case 34:
      case 35:
      case 65551:
        GameMidlet.refresh();
        break;
      case 32:
        GameMidlet.cancelCommand();
        return;
      default:
        break;
    }
  }

  private static void setPlaying(boolean paramBoolean) {
    int b;
    if (paramBoolean) {
      b = 3;
    } else {
      b = 0;
    }
    // Stopping closes any player and releases the music before the new state is seen.
    if (b == 0)
      closePlayer((Player) null);
    playState = b;
    if (b == 0) {
      releaseMusic();
      return;
    }
    // Playing: if the player reports state 0 (Player.CLOSED), it is recreated with the stored id
    // and loop count. Otherwise it is just restarted. Exceptions are ignored, so the game carries
    // on without music.
    closePlayer(music);
    if (playState != 0 && music != null) {
      try {
        if (music.getState() == 0) {
          music = startPlayer(musicId, musicLoops);
          return;
        }
        music.start();
        return;
      } catch (Exception exception) {
        return;
      }
    }
  }

  private static void showDialog(Object[] paramArrayOfObject) {
    byte[] arrayOfByte = new byte[4];
    // Settings record: byte 0 keeps only the low 8 bits of the value, byte 3 is flag 2 as 0 or 1,
    // and bytes 1 and 2 stay 0.
    arrayOfByte[0] = (byte) ((int[]) paramArrayOfObject[7])[3];
    arrayOfByte[3] = ((boolean[]) paramArrayOfObject[8])[2] ? (byte) 1 : (byte) 0;
    saveRecord("settings", arrayOfByte, 1);
  }

  public static final void markSaveNeeded(Object[] paramArrayOfObject) {
    ((boolean[]) paramArrayOfObject[8])[7] = true;
  }

  /**
   * Items are visible unless a case below hides them. Under menus 0 and 65539, the two items that
   * depend on flag 3 are mutually exclusive on flag 2.
   */
  private static boolean isItemVisible(Object[] paramArrayOfObject, int paramInt1, int paramInt2) {
    switch (paramInt1) {
      case 0:
        if (paramInt2 == 7)
          return false;
        if (paramInt2 == 1)
          return (((boolean[]) paramArrayOfObject[8])[3] && !((boolean[]) paramArrayOfObject[8])[2]);
        if (paramInt2 == 6)
          return (((boolean[]) paramArrayOfObject[8])[3] && ((boolean[]) paramArrayOfObject[8])[2]);
        if (paramInt2 == 3)
          return true;
        if (paramInt2 == 4)
          return true;
        if (paramInt2 == 0)
          return (((GameState) paramArrayOfObject[1]).getSelection() != null);
        if (paramInt2 == 10)
          return false;
        if (paramInt2 == 4)
          return true;
        break;
      case 1:
        if (paramInt2 == 2)
          return false;
        if (paramInt2 == 3)
          return false;
        break;
      case 2:
        if (paramInt2 == 0)
          return true;
        if (paramInt2 == 1)
          return false;
        if (paramInt2 == 2)
          return false;
        if (paramInt2 == 3)
          return (levelTable.length > 1);
        break;
      case 6:
      case 65541:
        if (paramInt2 == 0)
          return true;
        if (paramInt2 == 1)
          return true;
        if (paramInt2 == 2)
          return false;
        if (paramInt2 == 3)
          return false;
        if (paramInt2 == 4)
          return (gameMode2 == 1);
        break;
      case 65539:
        if (paramInt2 == 5)
          return false;
        if (paramInt2 == 1)
          return (((boolean[]) paramArrayOfObject[8])[3] && !((boolean[]) paramArrayOfObject[8])[2]);
        if (paramInt2 == 4)
          return (((boolean[]) paramArrayOfObject[8])[3] && ((boolean[]) paramArrayOfObject[8])[2]);
        if (paramInt2 == 3)
          return true;
        if (paramInt2 == 0)
          return (((GameState) paramArrayOfObject[1]).getSelection() != null);
        if (paramInt2 == 6)
          return false;
        break;
      case 65540:
        if (paramInt2 == 0)
          return true;
        break;
      default:
        break;
    }
    return true;
  }

  public static final void setPageItems(Object[] paramArrayOfObject, Object[] paramArrayOfObject1, String paramString, Object[] paramArrayOfObject2, int paramInt) {
    // Text is dropped when sub-items are given.
    GameMidlet.addMenuEntry(paramArrayOfObject1, (paramArrayOfObject2 == null) ? paramString : null, null, paramInt);
    ((boolean[]) paramArrayOfObject1[29])[7] = ((boolean[]) paramArrayOfObject1[29])[7] || paramArrayOfObject2 != null;
    paramArrayOfObject1[28] = paramArrayOfObject2;
  }

  public static final void fillList(Object[] paramArrayOfObject, int paramInt1, Object[] paramArrayOfObject1, int paramInt2, int paramInt3, int paramInt4) {
    if (paramInt1 != 4 && paramInt1 != 5) {
      if (paramInt1 == 65538) {
        GameMidlet.initList(paramArrayOfObject1, paramInt2, gameMode2, paramInt4);
        boolean[] arrayOfBoolean = new boolean[gameMode2];
        // List the players ordered by descending score.
        for (int b = 0; b < gameMode2; b++) {
          int b5 = Integer.MIN_VALUE;
          int b1 = 0;
          for (int b6 = 0; b6 != gameMode2; b6++) {
            if (!arrayOfBoolean[b6] && playerStats[b6] > b5) {
              b5 = playerStats[b6];
              b1 = b6;
            }
          }
          arrayOfBoolean[b1] = true;
          // Player numbers are shown 1-based.
          GameMidlet.addItem(paramArrayOfObject1, b, 1, formatMessage(readString(50), new String[] { new StringBuffer().append("").append(b1 + 1).toString(), new StringBuffer().append("").append(b5).toString() }), (Image[]) null, 0);
        }
        return;
      }
      GameMidlet.initList(paramArrayOfObject1, paramInt2, paramInt3, paramInt4);
    } else {
      String[][] table = levelTable;
      GameMidlet.initList(paramArrayOfObject1, paramInt2, table.length, paramInt4);
      int style = (paramInt1 == 4) ? 46 : 39;
      for (int b = 0; b < table.length; b++)
        GameMidlet.addItem(paramArrayOfObject1, b, 0, table[b][0], (Image[]) null, style);
    }
  }

  public static void addMenuEntry(Object[] paramArrayOfObject, String paramString, Image paramImage, int paramInt) {
    // An image takes precedence over text.
    GameMidlet.addMenuEntry(paramArrayOfObject, (paramImage == null) ? paramString : null, paramImage, paramInt);
  }

  public static final void setCellValue(int paramInt1, Object[] paramArrayOfObject, int paramInt2, int paramInt3) {
    // For id 31, a value of 5 is ignored while currentHealth is above 1.
    if (paramInt1 == 31 && currentHealth > 1 && paramInt2 == 5)
      return;
    ((int[]) paramArrayOfObject[13])[paramInt3] = paramInt2;
  }

  public static final void addItemWithImages(Object[] paramArrayOfObject, int paramInt1, Object[] paramArrayOfObject1, int paramInt2, int paramInt3, String paramString, Object[] paramArrayOfObject2, Image[] paramArrayOfImage, int paramInt4) {
    // Item 0 of id 31 shows the current health in its text.
    if (paramInt1 == 31 && paramInt2 == 0)
      paramString = formatMessage(paramString, new String[] { new StringBuffer().append("").append(currentHealth).toString() });
    if (isItemVisible(paramArrayOfObject, paramInt1, paramInt2))
      if (paramArrayOfObject2 != null) {
        GameMidlet.addItem(paramArrayOfObject1, paramInt2, paramInt3, paramString, paramArrayOfObject2, paramInt4);
      } else {
        GameMidlet.addItem(paramArrayOfObject1, paramInt2, paramInt3, paramString, paramArrayOfImage, paramInt4);
      }
    // The {1900, 100} pair is attached to item 1 even when that item is hidden. The array is
    // allocated on first use, sized by the menu's item count.
    if ((paramInt1 == 65539 || paramInt1 == 0) && paramInt2 == 1) {
      int[] arrayOfInt = { 1900, 100 };
      if (paramArrayOfObject1[0] == null)
        paramArrayOfObject1[0] = new int[((int[]) paramArrayOfObject1[27])[30]][];
      ((int[][]) paramArrayOfObject1[0])[paramInt2] = arrayOfInt;
    }
  }

  public static final void addSubItems(Object[] paramArrayOfObject, int paramInt1, Object[] paramArrayOfObject1, int paramInt2, String paramString, Object[] paramArrayOfObject2, Image[] paramArrayOfImage1, String[] paramArrayOfString, Object[] paramArrayOfObject3, Image[] paramArrayOfImage2, int paramInt3) {
    if (isItemVisible(paramArrayOfObject, paramInt1, paramInt2)) {
      if (paramArrayOfObject2 != null || paramArrayOfObject3 != null) {
        GameMidlet.addEntryRow(paramArrayOfObject1, paramInt2, paramString, null, paramArrayOfString, null, paramInt3);
        ((int[]) paramArrayOfObject1[24])[paramInt2] = Math.max(((int[]) paramArrayOfObject1[24])[paramInt2], (paramArrayOfObject3 != null) ? GameMidlet.getFrameCount(paramArrayOfObject3) : 0);
        ((Object[][]) paramArrayOfObject1[1])[paramInt2] = paramArrayOfObject2;
        ((Object[][]) paramArrayOfObject1[2])[paramInt2] = paramArrayOfObject3;
        return;
      }
      GameMidlet.addEntryRow(paramArrayOfObject1, paramInt2, paramString, paramArrayOfImage1, paramArrayOfString, paramArrayOfImage2, paramInt3);
    }
  }

  public static void renderItem(Object[] paramArrayOfObject, int paramInt) {
    GameMidlet.updateItem(paramArrayOfObject, paramInt);
  }

  public static final void layoutCentered(Object[] paramArrayOfObject, Object[] paramArrayOfObject1) {
    int b3 = gr.getWidth();
    int b4 = gr.getHeight();
    int b1 = 0;
    int b2 = 0;
    // Only menu kinds 4 and 5 are sized to their content. All others fill the whole screen from 0,
    // 0.
    if (((int[]) paramArrayOfObject1[27])[14] == 4 || ((int[]) paramArrayOfObject1[27])[14] == 5) {
      int screenWidth = gr.getWidth();
      int availableHeight = gr.getHeight() - bottomInset;
      // Measures the natural size first, with unbounded height, so the widest row and the header
      // width are known.
      GameMidlet.sizeMenu(paramArrayOfObject1, screenWidth, Integer.MAX_VALUE, true);
      int i = 0;
      if (!((boolean[]) paramArrayOfObject1[29])[3])
        i = Math.max(0, ((int[]) paramArrayOfObject1[27])[37] + ((int[]) paramArrayOfObject1[27])[38]);
      int b6 = 0;
      for (int b = 0; b < ((int[]) paramArrayOfObject1[27])[30]; b++)
        b6 = Math.max(b6, ((int[]) paramArrayOfObject1[15])[(b << 2) + 2]);
      b3 = Math.max(
          i,
          ((int[]) paramArrayOfObject1[27])[28] - (((int[]) paramArrayOfObject1[27])[41] - b6));
      if (((boolean[]) paramArrayOfObject1[29])[2])
        b3 += 8;
      b4 = GameMidlet.measureMenu(paramArrayOfObject1, b3, availableHeight);
      // Subtraction binds before the shift, so this is (screen - menu) / 2. Example: 240 - 180
      // gives x = 30. The available height already excludes bottomInset.
      b1 = screenWidth - b3 >> 1;
      b2 = availableHeight - b4 >> 1;
    }
    GameMidlet.setBounds(paramArrayOfObject1, b1, b2, b3, b4);
  }

  public static boolean isSelectable(int paramInt) {
    switch (paramInt) {
      case 3:
      case 4:
      case 11:
      case 12:
      case 28:
        return false;
      default:
        return true;
    }
  }

  public static final void drawProgressBar(Object[] paramArrayOfObject, Graphics paramGraphics, int paramInt) {
    int b1 = gr.getWidth();
    int b2 = gr.getHeight();
    // Bar height scales with screen height but is never below 5. Example: height 320 gives 2560 /
    // 208 = 12.
    int b3 = Math.max((gr.getHeight() << 3) / 208, 5);
    // Centres the reserved block from setLoadingState. Example: height 320 with 30 reserved gives
    // y = 145 + 3 = 148.
    int b4 = (gr.getHeight() - ((int[]) paramArrayOfObject[7])[4] >> 1) + 3;
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(0, 0, b1, b2);
    if (paramArrayOfObject[6] != null) {
      // Frame 1 is revealed from the bottom over frame 0 as progress grows.
      int frameHeight = GameMidlet.getFrameHeight((Object[]) paramArrayOfObject[6]);
      // Rows of frame 1 revealed from the bottom. Example: frame height 40 and progress 49 give 40
      // * 50 / 100 = 20 rows.
      int b = frameHeight * (paramInt + 1) / 100;
      int top = b2 - frameHeight >> 1;
      int b5 = 0;
      if (top >= 0)
        b5 = top + frameHeight;
      GameMidlet.setFrame((Object[]) paramArrayOfObject[6], 0);
      GameMidlet.drawFrame((Object[]) paramArrayOfObject[6], paramGraphics, b1 >> 1, b5);
      // The clip limits frame 1 to the revealed bottom strip. It is reset to the full screen
      // afterwards so later drawing is not cut off.
      paramGraphics.setClip(0, top + frameHeight - b, b1, b);
      GameMidlet.setFrame((Object[]) paramArrayOfObject[6], 1);
      GameMidlet.drawFrame((Object[]) paramArrayOfObject[6], paramGraphics, b1 >> 1, b5);
      paramGraphics.setClip(0, 0, b1, b2);
      return;
    }
    // Fallback bar: half the screen width, centred, filled with a 2-pixel inset. Example: width
    // 240 gives a 120-wide bar at x = 60. Progress 50 fills 116 * 50 / 100 = 58 pixels.
    int i = b1 >> 1;
    int barX = b1 - i >> 1;
    int b5 = (i - 4) * paramInt / 100;
    paramGraphics.setColor(0);
    paramGraphics.drawRect(barX, b4, i - 1, b3 - 1);
    paramGraphics.setColor(13395456);
    paramGraphics.fillRect(barX + 2, b4 + 2, b5, b3 - 4);
  }

  private static void showHelpText(int paramInt, boolean paramBoolean) {
    String str = "";
    if (paramInt == 12) {
      // Entry 12 uses the text of entry 13.
      str = new StringBuffer().append(str).append(readString(keyToAction[13])).toString();
    } else {
      str = readString(keyToAction[paramInt]);
    }
    showMessage(str);
    // Marks this help as shown and returns gameMode to 0.
    achievements[paramInt] = true;
    gameMode = 0;
  }
}
