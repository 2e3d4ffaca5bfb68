import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All state is static, so every instance shares it.
 */
public final class GameScreen extends GameCanvas implements PlayerListener {

	private static GameMidlet renderer;
	private static int leftSoftKey;
	private static String leftSoftKeyText;
	private static Image leftSoftImage;
	private static int rightSoftKey;
	private static String text;
	private static Image rightSoftImage;
	private static Hashtable attributeTable;
	private static Font font;
	private static boolean canPaint;
	private static GameScreen display;
	private static int[] bonusValues;
	private static int bottomInset;
	private static String currentResourceName;
	private static int languageIndex;
	private static String[] levelNames;
	private static String[][] levelTable;
	private static String[] options;
	private static Hashtable blockIndex;
	private static boolean paused;
	private static GameState inputHandler;
	private static MenuState menuState;
	public static boolean isLocked;
	private static Object[] gameData;
	private static boolean cheatsEnabled;
	public static int[][] bestTimes;
	private static boolean levelMessagePending;
	private static byte[] cachedBytes;
	public static boolean popupActive;
	private static boolean confirmPending;

	public final void paint(Graphics g) {
		if (canPaint) {
			renderer.paint(g);
			
			// renderer.paint may leave a smaller clip, so the clip is reset to let the soft keys
			// draw anywhere.
			g.setClip(0, 0, display.getWidth(), display.getHeight());
			int w = display.getWidth();
			// Labels sit two pixels above the bottom edge.
			int h = display.getHeight() - 2;
			
			g.setFont(font);
			if (leftSoftKey != -1) {
				if (leftSoftImage != null) {
					// A top-left anchor at h minus the image height puts the image's bottom edge
					// at h.
					g.drawImage(leftSoftImage, 2, h - leftSoftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				} else {
					// Outlined label: black outline, white text
					int h2 = h - 1;
					g.setColor(0x000000);
					g.drawString(leftSoftKeyText, 2, h2, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(leftSoftKeyText, 3, h2 - 1, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(leftSoftKeyText, 4, h2, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(leftSoftKeyText, 3, h2 + 1, Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(0xFFFFFF);
					g.drawString(leftSoftKeyText, 3, h2, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			if (rightSoftKey != -1) {
				if (rightSoftImage != null) {
					g.drawImage(rightSoftImage, w - 2 - rightSoftImage.getWidth(), h - rightSoftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				} else {
					int w2 = w - 2;
					int h2 = h - 1;
					// Four black copies offset by one pixel form the outline. The white copy must
					// come last so it sits on top.
					g.setColor(0x000000);
					g.drawString(text, w2 - 1, h2, Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString(text, w2, h2 - 1, Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString(text, w2 + 1, h2, Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString(text, w2, h2 + 1, Graphics.BOTTOM | Graphics.RIGHT);
					g.setColor(0xFFFFFF);
					g.drawString(text, w2, h2, Graphics.BOTTOM | Graphics.RIGHT);
				}
			} 
		}
	}
	
    public static Image loadImage(int resId) {
    	// -1 yields null without any lookup.
    	if (resId != -1) {
			if (blockIndex != null) {
				// Language specific replacement of the resource id; -1 means no image
				Integer blockInt = (Integer) blockIndex.get(new StringBuffer().append(levelNames[languageIndex]).append(resId).toString());
				if (blockInt != null) {
					resId = blockInt.intValue();
					if (resId == -1) {
						return null;
					}
				}
			}			
			byte[] imgBuff = readAsset(resId);
			return Image.createImage(imgBuff, 0, imgBuff.length);
		}
		return null;
	}
	
	public static void setLanguageIndex(int i) {
		languageIndex = i;
	}
    
    private static String replaceSubstring(String str, String oldStr, String newStr) {
		// Only the first occurrence is replaced, and with no match str comes back unchanged. An
		// empty oldStr matches at 0 and prepends newStr.
		int index = str.indexOf(oldStr);
		if (index >= 0) {
			return new StringBuffer().append(str.substring(0, index)).append(newStr).append(str.substring(index + oldStr.length())).toString();
		}
		return str;
	}
	
	private static void closePlayer(Player p) {
		if (p != null) {
			// The steps run in order; an exception in one skips the rest and is dropped.
			try {
				p.stop();
				p.deallocate();
				p.close();
			} catch (Exception e) {
			}
		}
	}
    
	public static int getLeftSoftKey() {
		return leftSoftKey;
	}
   	
	protected final void showNotify() {
		try {
			// This runs on every showNotify. Any Throwable is dropped, so showing the canvas never
			// fails here.
			renderer.startApp();
		} catch (Throwable e) {}	
	}
    
	public static GameState getMenuState() {
		// Created on the first call and shared after that.
		if (inputHandler == null) {
			inputHandler = new GameState();
		}
		return inputHandler;
	}
	
	public static MenuState getOverlayRenderer() {
		if (menuState == null) {
			menuState = new MenuState();
		}
		return menuState;
	}
    
    public static void initState(Object[] stateArray, DCThrillNY game) {
        // Slot 7 ints: 0 is the countdown in ms, 1 the current music id or -1, 2 the previous
        // screen, 3 the language index or -1. Slot 8 holds flags that the methods below read and
        // set.
        stateArray[7] = new int[5];
        stateArray[8] = new boolean[10];
        ((int[]) stateArray[7])[0] = 3000;
        ((int[]) stateArray[7])[1] = -1;
        ((int[]) stateArray[7])[3] = -1;
        ((boolean[]) stateArray[8])[4] = false;
        stateArray[10] = game;
        
        // cheatState: 0 is the key sequence, 1 the ring buffer made on the first key, 2 the key
        // count and popup ms, 3 the enabled-once flag, 4 the popup window.
        Object[] cheatState = new Object[5];
        cheatState[2] = new int[2];
        cheatState[3] = new boolean[1];
        ((boolean[]) cheatState[3])[0] = false;
        cheatState[0] = new int[8];
        
        // Key sequence that enables the cheats
        ((int[]) cheatState[0])[0] = 50;
        ((int[]) cheatState[0])[1] = 52;
        ((int[]) cheatState[0])[2] = 52;
        ((int[]) cheatState[0])[3] = 51;
        ((int[]) cheatState[0])[4] = 55;
        ((int[]) cheatState[0])[5] = 56;
        ((int[]) cheatState[0])[6] = 52;
        ((int[]) cheatState[0])[7] = 56;
        
        stateArray[0] = cheatState;
        
        ((boolean[]) stateArray[8])[3] = getConfigString(5) != null;
        
        stateArray[1] = getMenuState();
        // 4 and 2 match the codes GameState.tick returns in handleKey, where 4 means sound on.
        int soundState = ((GameState) stateArray[1]).active ? 4 : 2;
        ((boolean[]) stateArray[8])[4] = soundState == 4;
        
        GameMidlet.setSoundsEnabled(((boolean[]) stateArray[8])[4]);
        
        try {
            Object[] menuItem = new Object[3];
            GameMidlet.initFont(menuItem, Font.getFont(32, 0, 8), 0, -1);
            stateArray[2] = menuItem;
        } catch (IOException e) {
        }
        
        ((int[]) stateArray[7])[1] = -1;
        
        // Language: if config 7 is present the current index is used, a single language uses 0,
        // and otherwise it stays -1. Saved settings override all of these.
        if (getConfigString(7) != null) {
            ((int[]) stateArray[7])[3] = languageIndex;
        } else if (levelTable.length == 1) {
            ((int[]) stateArray[7])[3] = 0;
        }
        
        // A stored record must hold at least four bytes: byte 0 is the language, and byte 3 equal
        // to 1 sets flag 2.
        byte[] settingsData = readRecord("settings");
        if (settingsData != null) {
            ((int[]) stateArray[7])[3] = settingsData[0];
            ((DCThrillNY) stateArray[10]).setLanguage(((int[]) stateArray[7])[3]);
            ((boolean[]) stateArray[8])[2] = settingsData[3] == 1;
        }
    }
	
	public static final void clearPending(Object[] gameState) {
		((boolean[]) gameState[8])[0] = true;
		((int[]) gameState[7])[1] = -1;
	}
	
	public static final int handleKey(Object[] gameState, int screen, int elapsed) {
		if (!((boolean[]) gameState[8])[5]) {
			GameMidlet.skipFrame = true;
		}
		
		// This one-shot flag uses up a whole tick and returns 0 before any timer advances.
		if (((boolean[]) gameState[8])[7]) {
			((boolean[]) gameState[8])[7] = false;
			return 0;
		}
		// The flag set by clearPending is cleared on any screen, but it redirects only from screen
		// 18.
		if (((boolean[]) gameState[8])[0]) {
			((boolean[]) gameState[8])[0] = false;
			
			if (screen == 18) {
				return 12;
			}
		}
		Object[] item = (Object[]) gameState[0];
		
		// Count down the cheat popup and close it when the time is up
		if (((int[]) item[2])[1] > 0) {
			((int[]) item[2])[1] -= elapsed;
			
			if (((int[]) item[2])[1] <= 0 && (Object[]) item[4] != null) {
				GameMidlet.disposeWindow((Object[]) item[4]);
				item[4] = null;  
				
				popupActive = false;
			}
			
		}
		
		switch (screen) {
        case 11:
            ((int[]) gameState[7])[0] -= elapsed;
            
            // The test is strictly below zero, so a timer that a key set to 0 ends on the next
            // tick with a positive elapsed. Starting from 3000 at 16 ms a tick, this takes 188
            // ticks.
            if (((int[]) gameState[7])[0] < 0) {
                return -2;
            }
            
            GameMidlet.updateAnimation((Object[]) gameState[3], elapsed);
            break;
            
        case 12:
            ((int[]) gameState[7])[0] -= elapsed;
            
            if (((int[]) gameState[7])[0] < 0) {
                return -2;
            }
            break;
            
        case 13:
        case 14: {
            GameMidlet.skipFrame = true;
            
            int v8 = 0;
            int linkResult;
            LinkNavigator.elapsed += elapsed;
            
            // With no links, the screen is left at once with result 2.
            if (LinkNavigator.links.length == 0) {
                linkResult = 2;
            } else {
                Object[] v7 = null;
                
                if (LinkNavigator.currentPage >= 0) {
                    v7 = LinkNavigator.pages[LinkNavigator.currentPage];
                } else if (LinkNavigator.currentPage == -1) {
                    v7 = LinkNavigator.failPage;
                } else if (LinkNavigator.currentPage == -2) {
                    v7 = LinkNavigator.noLinkPage;
                }
                
                // A new page is shown on one tick and gets updates only from the next. When
                // currentPage changes, the window is swapped here.
                if (LinkNavigator.activePage != null && LinkNavigator.activePage == v7) {
                    int[] v5 = GameMidlet.updateMenu(LinkNavigator.activePage, elapsed);
                    
                    if (v5 != null) {
                        // Dismissing the no-link page returns to the page it came from; dismissing
                        // the fail page leaves the screen.
                        if (LinkNavigator.shownPage < 0) {
                            if (LinkNavigator.shownPage == -2) {
                                LinkNavigator.currentPage = LinkNavigator.savedPage;
                            } else {
                                v8 = 2;
                            }
                        } else if (v5[1] == LinkNavigator.selectAction) {
                            LinkNavigator.currentLink = LinkNavigator.links[LinkNavigator.shownPage];
                            
                            // A "nolink" entry shows the no-link page and remembers the index to
                            // return to.
                            if (LinkNavigator.currentLink.equals("nolink")) {
                                LinkNavigator.savedPage = LinkNavigator.shownPage;
                                LinkNavigator.currentPage = -2;
                            } else if (GameMidlet.launchUrl(LinkNavigator.currentLink)) {
                                v8 = 1;
                            } else {
                                LinkNavigator.currentPage = -1;
                            }
                        } else {
                            v8 = 2;
                        }
                    }
                } else {
                    LinkNavigator.shownPage = LinkNavigator.currentPage;
                    LinkNavigator.activePage = v7;
                    GameMidlet.showWindow(v7);
                }
                
                // 1 means a link was launched and 2 means leave. Either way the navigator drops
                // its pages and images.
                if (v8 != 0) {
                    LinkNavigator.shownPage = 0;
                    LinkNavigator.currentPage = 0;
                    releaseResources();
                    
                    LinkNavigator.activePage = null;
                    LinkNavigator.pages = null;
                    LinkNavigator.failPage = null;
                    LinkNavigator.noLinkPage = null;
                    LinkNavigator.leftArrow = null;
                    LinkNavigator.rightArrow = null;
                }
                linkResult = v8;
            }
            
            if (linkResult != 0) {
                ((boolean[]) gameState[8])[1] = linkResult == 1;
                return -3;
            }
            break;
        }
            
        case 15:
        case 16:
        case 17:
        case 19:
        case 20: {
            int state = ((GameState) gameState[1]).tick(elapsed);
            
            // 4 means sound on, and any other nonzero result turns sound off. Screen 17 returns
            // -3; the others return -2.
            if (state != 0) {
                ((boolean[]) gameState[8])[4] = state == 4;
                GameMidlet.setSoundsEnabled(((boolean[]) gameState[8])[4]);
                
                if (screen == 17) {
                    return -3;
                }
                
                return -2;
            }
            break;
        }
            
        case 18: {
            int result = update(elapsed);
            
            if (result == 1) {
                return 12;
            }
            
            if (result == 4) {
                return 15;
            }
            
            if (result == 2) {
                return 14;
            }
            break;
        }
            
        case 21:
			if (update(elapsed) == 2) {
				return -2;
			}
			break;
			
		case 22:
		case 24:
		case 25:
		case 30:
		case 31:
		case 32:
		case 33: 
		case 34: 
		case 35:			    
		case 65550: 
		case 65551:
			return update(elapsed);
			
		case 23: {
			int result = update(elapsed);
			
			if (result == 2) {
				confirmPending = false;
				return -2;
			}
			
			if (result == 3) {
				return -3;
			}
			break;
		}
		
		default:
			break;
		}
		
		// Screens that break out of the switch above end up here and get -1, and only these nine
		// ids go on to update. The same nine ids are listed in paintState, updateCommand and
		// handleEvent, so any change has to be made in all four places.
		if (screen != 28 &&
			screen != 38 &&
			screen != 27 &&
			screen != 26 &&
			screen != 65553 &&
			screen != 65552 &&
			screen != 37 &&
			screen != 29 &&
			screen != 36) {
			
			return -1;
		}
		
		return update(elapsed);
	}
	
	public static final void paintState(Object[] gameState, int screen, Graphics g) {
		MenuState overlay = getOverlayRenderer();
		overlay.setGraphics(g);
		
		switch (screen) {
		case 11:
			overlay.clear();
			overlay.setClip(0, 0, display.getWidth(), display.getHeight());
			GameMidlet.drawAnimation((Object[]) gameState[3], display.getWidth() >> 1, display.getHeight() >> 1);
			break;
			
		case 12:
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, display.getWidth(), display.getHeight());
			GameMidlet.drawCentered((Object[]) gameState[4], g, display.getWidth() >> 1, display.getHeight() >> 1);
			break;
			
		case 13:
		case 14:
			paintBackground(g);
			if (LinkNavigator.shownPage < 0) {
				if (LinkNavigator.shownPage == -1) {
					GameMidlet.drawWindow(LinkNavigator.failPage, g, 0, 0);
				}
				if (LinkNavigator.shownPage == -2) {
					GameMidlet.drawWindow(LinkNavigator.noLinkPage, g, 0, 0);
				}
				break;
			}
			if (LinkNavigator.activePage != null) {
				int x = 0;
				// With several pages, the content shifts right to leave room for an arrow.
				if (LinkNavigator.pageCount > 1) {
					x = LinkNavigator.rightArrow.getWidth() + 5;
				}
				GameMidlet.drawWindow(LinkNavigator.activePage, g, x, 0);
				
				// Page arrows bounce sideways
				if (LinkNavigator.shownPage > -1 && LinkNavigator.pageCount > 1) {
					// The offset steps from 0 to 4, one step every 120 ms, and repeats every 600
					// ms; at 1300 ms it is 10 % 5 = 0. The arrows move outward as it grows.
					int offset = LinkNavigator.elapsed / 120 % 5;
					g.drawImage(LinkNavigator.leftArrow, 5 - offset, display.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
					g.drawImage(LinkNavigator.rightArrow, display.getWidth() - 5 + offset, display.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
				}
			}
			break;
			
		case 15:
		case 16:
		case 17:
		case 19:
		case 20: {
			paintBackground(g);
			GameState menu = (GameState) gameState[1];
			if (menu.active && menu.window != null) {
				GameMidlet.drawWindow(menu.window, g, 0, 0);
			}
			break;
		}
			
		case 18:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 65550:
		case 65551:
			paintScreen(g);
			break;
			
		default:
			break;
		}
		
		if (screen == 28 || screen == 38 || screen == 27 || screen == 26 || screen == 65553 || screen == 65552 || screen == 37 || screen == 29 || screen == 36) {
			paintScreen(g);
		}
	}
	
	public static final void updateCommand(Object[] gameState, int screen, int keyCode, int eventType) {
		int keyToCheck = mapKeyToGameKey(keyCode);
		boolean isTargetKey = (eventType == 0 && keyToCheck == 53) || (eventType == 3 && getIntEntry(keyCode) == 0);
		
		switch (screen) {
		case 0: 
		case 65539: {
			Object[] o = (Object[]) gameState[0];
			
			// The last keys pressed are kept in a ring buffer and compared with the cheat sequence
			if (eventType == 0 && getConfigString(16) != null) {
				if ((int[]) o[1] == null) {
					o[1] = new int[((int[]) o[0]).length];
				}
				
				((int[]) o[1])[((int[]) o[2])[0] % ((int[]) o[0]).length] = keyToCheck;
				
				boolean mismatch = false;
				for (int i = 0; i < ((int[]) o[0]).length && !mismatch; i++) {
					int entered = ((int[]) o[1])[(((int[]) o[2])[0] + i + 1) % ((int[]) o[0]).length];
					if (entered != ((int[]) o[0])[i]) {
						mismatch = true;
					}
				}
				// The enabled flag in cheatState makes this fire once; later matches change
				// nothing.
				if (!mismatch && !((boolean[]) o[3])[0]) {
					cheatsEnabled = true;
					((boolean[]) o[3])[0] = true;
					System.out.println(new StringBuffer().append("smCheatEnabled: ").append(((boolean[]) o[3])[0]).toString());
					System.out.println("Cheats enabled");
					
					// The popup is three quarters of the screen, minus bottomInset in height, and
					// centred. On 240x320 with bottomInset 20 this gives 180x220 at (30, 50).
					int v9 = display.getWidth() - (display.getWidth() >> 2);
					int v10 = display.getHeight() - (display.getHeight() >> 2) - bottomInset;
					int v13 = (display.getWidth() - v9) >> 1;
					int v14 = (display.getHeight() - v10) >> 1;
					
					((int[]) o[2])[1] = 2000;
					
					Object[] popup = new Object[30];
					GameMidlet.initWindow(popup);
					o[4] = popup;
					GameMidlet.setWindowGrid((Object[]) o[4], 1, 1, 3);
					GameMidlet.setWindowText((Object[]) o[4], 0, 1, readString(97), null, -1);
					((int[]) ((Object[]) o[4])[13])[0] = 1;
					GameMidlet.setWindowStyle((Object[]) o[4], 4);
					GameMidlet.setWindowBounds((Object[]) o[4], v13, v14, v9, v10);
					popupActive = true;
				}
				++((int[]) o[2])[0];
			}
			break;
		}
					
		case 4: 
			if (eventType == 0 && (keyToCheck == 50 || keyToCheck == 56)) {
				// This reads slot 27 of the last event that handleEvent stored. The entry at
				// [selection][1] becomes the text under key 16777216 and on any soft key whose id
				// is 0.
				int selection = ((int[]) ((Object[]) gameState[9])[27])[44];
				String nextName = levelTable[selection][1];
				attributeTable.put(new Integer(16777216), nextName);
				
				if (leftSoftKey == 0) {
					leftSoftKeyText = nextName;
				}
				if (rightSoftKey == 0) {
					text = nextName;
				}
			}
			break;
			
		case 11: 
		case 12: 
			if (isTargetKey) {
				((int[]) gameState[7])[0] = 0;
			}
			break;
			
		case 13: 
		case 14:
			if (LinkNavigator.activePage != null) {
				if (LinkNavigator.pages != null) {
					int v9 = 0;
					
					if (eventType == 0) {
						v9 = mapKeyToGameKey(keyCode);
					}
					
					// Paging happens only on a press while a normal page is shown, and it wraps
					// both ways. The key still goes to the window, and handleKey swaps to the new
					// page on its next tick.
					if (LinkNavigator.shownPage >= 0) {
						if (v9 == 52) {
							--LinkNavigator.currentPage;
							
							if (LinkNavigator.currentPage < 0) {
								LinkNavigator.currentPage = LinkNavigator.pages.length - 1;
							}
						} else if (v9 == 54) {
							++LinkNavigator.currentPage;
							
							if (LinkNavigator.currentPage > LinkNavigator.pages.length - 1) {
								LinkNavigator.currentPage = 0;
							}
						}
					}
				}
				
				GameMidlet.handleWindowKey(LinkNavigator.activePage, keyCode, eventType);
			}
			break;
			
		case 15: 
		case 16: 
		case 17: 
		case 19: 
		case 20: {
			GameState menu = (GameState) gameState[1];
			
			// Keys are dropped while the menu is busy.
			if (menu.active && !menu.busy && menu.window != null) {
				GameMidlet.handleWindowKey(menu.window, keyCode, eventType);
			}
			break;
		}
			
		case 18: 
		case 21: 
		case 22: 
		case 23: 
		case 24: 
		case 25: 
		case 30: 
		case 31: 
		case 32: 
		case 33:
		case 34: 
		case 35: 
		case 65550: 
		case 65551: 
			handleScreenKey(keyCode, eventType);
			break;
			
		default:
			break;
		}
		
		if (screen == 28 ||
			screen == 38 ||
			screen == 27 ||
			screen == 26 ||
			screen == 65553 ||
			screen == 65552 ||
			screen == 37 || 
			screen == 29 ||
			screen == 36) {
			
			handleScreenKey(keyCode, eventType);
		}
	}

	public static final void handleEvent(Object[] gameState, int fromScreen, int toScreen, Object[] event) {
		((boolean[]) gameState[8])[5] = false;
		
		// Settings are saved only on these transitions.
		if ((toScreen == 0 || toScreen == 65539) && (fromScreen == 2 || fromScreen == 37 || fromScreen == 65537)
			  || toScreen == 43 && fromScreen == 30
			  || (toScreen == 0 || toScreen == 65539) && (fromScreen == 6 || fromScreen == 65541)) {
			
			saveSettings(gameState);
		}
		
		switch (toScreen) {        
        case 0:
            if (fromScreen == 14) {
            	GameMidlet.selectEntry(event, 6); 
            }
            break;

        case 12:
            // The first entry builds the splash, and later entries show a text message instead.
            // Both start a 5000 ms countdown.
            if ((Object[]) gameState[4] == null) {
                Object[] v21 = new Object[4];
                
                GameMidlet.initSplash(v21, GameMidlet.getResource(65601, true), true);
                
                gameState[4] = v21;
                // Slot 5 refers to the same array as slot 4.
                gameState[5] = (Object[]) gameState[4];
            } else {
                String v27 = readString(2);
                Object[] v22 = DCThrillNY.textFont; 
                int v23 = display.getWidth() - 4;
                
                GameMidlet.activeFont = v22;
                GameMidlet.showMessage(v27, v23, 0, 0);
            }
            
            ((int[]) gameState[7])[0] = 5000;
            ((boolean[]) gameState[8])[9] = true;
            break;

		case 18:
			changeScreen(fromScreen, toScreen);
			((boolean[]) gameState[8])[5] = true;
			break;
			
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 30:
        case 31:
        case 32:
		case 33:            
        case 34:
        case 35:
        case 65550:
        case 65551:
            changeScreen(fromScreen, toScreen);
            break;
			
        case 65539:
            if (fromScreen == 14) {
            	GameMidlet.selectEntry(event, 4); 
            }
            break;
            
        default:
            break;
		}
		
		if (toScreen == 28 || toScreen == 38 || toScreen == 27 || toScreen == 26 || toScreen == 65553 || toScreen == 65552 || toScreen == 37 || toScreen == 29 || toScreen == 36) {
			changeScreen(fromScreen, toScreen);
		}
		
		((int[]) gameState[7])[2] = fromScreen;
		if (!((boolean[]) gameState[8])[1] || fromScreen != 14) {
			if (!((boolean[]) gameState[8])[1] || toScreen != 14 && ((int[]) gameState[7])[2] != 14) {
				// Pick the background music for the new screen
				int v8 = -1;
				switch (toScreen) {
		        case 0:
		        case 1:
		        case 9:
		        case 12:
		        case 22:
		        case 24:
		        case 26:
		        case 27:
		        case 28:
				case 29:
		        case 35:
		        case 65539:
		        case 65540:
		        case 65542:
		        case 65543:
		        case 65544:
		        case 65545:
		        case 65546:
		        case 65547:
		        case 65548:
		        case 65550:
		        case 65551:
		        case 65552:
		        case 65553:
		            v8 = 65546; 
		            break;
		
		        case 8:
		        case 10:
		        case 18:
		        case 21:
		        case 23:
		        case 25:
		        case 31:
		        case 32:
		        case 33:
				case 34:
		        case 65538:
		            v8 = 65548; 
		            break;
		            
		        default:
		            break;
				}
				
				// -1 stops the music, and the same id keeps playing without a restart.
				if (v8 == -1) {
					releaseMusic();
				} else if (v8 != ((int[]) gameState[7])[1]) {
					playMusic(v8, -1);
				}
				
				((int[]) gameState[7])[1] = v8;
			}
		}
		// The event is stored last; updateCommand reads it for screen 4.
		gameState[9] = event;
	}

}
