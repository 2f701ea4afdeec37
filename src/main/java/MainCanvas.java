/*
 * Drives a 240x400 full-screen sliding-tile game on a MIDP GameCanvas. A frame loop repaints about
 * every 33 ms, and each paint first dispatches queued touch input, then runs the current scene
 * through an enter, update and draw phase state machine. Scenes go from intro to loading to main
 * menu to play. About and version screens are reached from the menu, and one scene hands control
 * to MenuController; scene 16 ends the loop and exits. Key and pointer callbacks only record state
 * into static fields that the next paint reads, except that direction keys in play move the board
 * at once. Loading fills shared static images, sprite sheets, fonts, strings and sound bytes,
 * which later scenes, the Player-based audio helpers and the retry and purchase prompts all read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MainCanvas extends GameCanvas implements Runnable {

  /**
   * Single shared canvas, created on the first getInstance call.
   */
  private static MainCanvas instance;
  public static TwoZeroFourEightSaga game;
  public static BoardController board;

  public static final int colors[] = {12576255, 8966143, 9876735, 11644415, 14527999, 10547455, 8056026, 7859896, 4975012};

  // minimum frame duration in milliseconds
  private static final long TIMEOUT = 33;

  // indices into keyStates for the navigation and soft keys
  private static final int BUTTON_UP = 10;
  private static final int BUTTON_DOWN = 11;
  private static final int BUTTON_LEFT = 12;
  private static final int BUTTON_RIGHT = 13;
  private static final int BUTTON_FIRE = 14;
  private static final int BUTTON_SOFT_LEFT = 15;
  private static final int BUTTON_SOFT_RIGHT = 16;

  // engine

  private static Painter painter = new Painter();
  /**
   * Timestamps taken around one repaint; their difference decides how long run sleeps.
   */
  private static long frameStartTime;
  private static long frameEndTime;

  /**
   * Five bitmaps filled during loading: slot 0 is the full-screen background drawn by every later
   * scene, slot 1 the overlay tile, and slots 2 to 4 are drawn by the menu, about and play
   * screens.
   */
  private static Bitmap images[];
  public static boolean musicEnabled = true;
  public static boolean soundEnabled = true;
  public static boolean ready = true;
  private static Font font;
  private static Font smallFont;

  private static SpriteSheet menuSheet;
  private static SpriteSheet scoreSheet;
  public static SpriteSheet tileSheet;
  private static SpriteSheet iconSheet;

  private Widget soundButton;

  private Widget leftButton;
  private Widget rightButton;

  /**
   * Passed to MenuController when the delegated scene opens; loading step 1 sets it to 0.
   */
  public static int volume = 127;
  /**
   * Filled by loadStrings; the about and version screens read entries 18, 15 and 6.
   */
  private static String strings[];
  public static String text = "";

  public static boolean paused = false;

  private static SaveManager storage = new SaveManager();

  private int startIndex = 0;
  private int endIndex = 1;

  private int zeroOffset = 0;
  private int oneOffset = 1;
  private int twoOffset = oneOffset + 1;

  /**
   * 100 rows of rank, name and score text built at the end of loading.
   */
  private static String highScores[][];

  /**
   * Animation state of the board in play: 0 while tiles slide, 2 while merges settle, 3 once they
   * have settled; render draws no board for 1.
   */
  private static int subState = 2;

  /**
   * Swipe tracking: dragging is set on the first drag frame and cleared on release, when the start
   * and end points give a move direction.
   */
  private static boolean dragging = false;
  private static int dragStartX;
  private static int dragStartY;
  private static int dragEndX;
  private static int dragEndY;

  // focus

  private Widget playButton;
  private Widget aboutButton;
  private Widget exitButton;
  private Widget versionButton;
  private Widget backButton;

  private Widget bottomRightButton;
  private Widget bottomLeftButton;

  /**
   * Scene phase: 0 runs the enter block, 1 the update block, 2 the draw block, and 3 marks a scene
   * change that commitScene turns into a fresh 0. It starts at 3 so the constructor's first
   * setScene commits at once.
   */
  private static int phase = 3;
  /**
   * Requested scene; lastScene is the one whose phases are running, and the two differ only until
   * commitScene catches up.
   */
  private static int scene = -1;
  private static int lastScene = -1;
  /**
   * Widgets that receive pointer events and key focus; finishPhase empties it on each scene change
   * and enter blocks refill it.
   */
  private Vector focusables = new Vector();
  /**
   * Index of the highlighted widget, or -1 for none; arrow keys wrap it around focusables.
   */
  private int focusIndex = -1;

  public static int previousScene = -1;

  private static char keyChar;
  /**
   * Pressed state per logical key: 0 to 9 are the digits, 10 to 16 the named buttons, 18 star, 19
   * pound and 22 key code 8. Directions and fire set both their named slot and the matching digit
   * slot.
   */
  private static boolean[] keyStates = new boolean[23];
  /**
   * Set on each press and cleared by the first successful consumeKey, so one press triggers at
   * most one action.
   */
  private static boolean keyDown = false;
  private static boolean keyEvent = false;
  private static int pointerX = -1;
  private static int pointerY = -1;
  private static boolean touchDown = false;
  private static boolean touchUp = false;
  private static boolean touchDrag = false;
  // 1 = press, 2 = release, 3 = drag
  private static int pointerEvent = 0;

  /**
   * Effect player and the index it is playing; -1 until the first effect starts.
   */
  private static Player sfxPlayer = null;
  private static Player musicPlayer = null;
  private static int currentSfx = -1;
  /**
   * Raw audio bytes and MIME types for the 23 sounds read during loading; slot 0 is the track
   * playMusic loops.
   */
  private static byte[][] soundData = new byte[23][];
  private static String[] soundTypes = new String[23];

  private Bitmap logoImage;
  private Bitmap backgroundImage;

  private long introStartTime;

  /**
   * Loading progress: loadStep walks 0 to 8, while the image and sound counters hold it at steps 0
   * and 7 until 5 images and 23 sounds are in.
   */
  private int loadStep;
  private int imageLoadCount = 0;
  private int soundLoadCount = 0;

  /**
   * selection equals noSelection (-1) when no dialog is open; 0, 1 and 2 pick the dialog and are
   * also the iconSheet frame drawn for it.
   */
  private static int noSelection = -1;
  private static int selection = -1;

  ///////////////
  // SECURITY  //
  ///////////////

  public static int retries = 3;
  public static boolean licensed = false;
  /**
   * Strings accepted by checkLicense; entry 0 is also passed to the purchase call.
   */
  public static final String codes[] = {"1233477"};

  /**
   * Creates the canvas on the first call and returns the same one afterwards.
   */
  public final static MainCanvas getInstance() {
    if (instance == null) {
      instance = new MainCanvas();
    }

    return instance;
  }

  /**
   * Reads saved data before anything else, switches to full screen, then requests the intro scene.
   * Because phase starts at 3 this commits at once, so the first paint runs the intro's enter
   * block.
   */
  private MainCanvas() {
    super(false);

    storage.load();

    setFullScreenMode(true);

    setScene(0);
  }

  /**
   * Frame loop until the exit scene. serviceRepaints blocks until paint returns, so the measured
   * time covers the whole frame and the rest of the 33 ms is slept: a 12 ms frame sleeps 21 ms,
   * and a 40 ms frame does not sleep.
   */
  public final void run() {
    long delay;

    while (scene != 16) {
      frameStartTime = GameUtil.now();

      repaint();
      serviceRepaints();

      frameEndTime = GameUtil.now();
      delay = frameEndTime - frameStartTime;

      if (delay < TIMEOUT) {
        try {
          Thread.sleep(TIMEOUT - delay);
        } catch (Exception e) {}
      }
    }

    TwoZeroFourEightSaga.exit();
  }

  /**
   * Stops music whenever the canvas leaves the screen.
   */
  public final void hideNotify() {
    stopMusic();
  }

  /**
   * Resumes music on return, except during loading and in scene 8.
   */
  public final void showNotify() {
    if ((scene != 1) && (scene != 8)) {
      playMusic(0);
    }
  }

  ///////////////////
  // DRAWING       //
  ///////////////////

  public final void paint(Graphics graphics) {
    // Picks up a scene change requested outside paint. If a change is already pending it commits
    // now; otherwise it marks phase 3, so this frame only cleans up through finishPhase and the
    // next frame enters the new scene.
    updateScene();

    painter.setGraphics(graphics);

    // A press is re-sent to every focusable on each frame until a release or drag replaces the
    // flag.
    if (touchDown) {
      dispatchPointer(pointerEvent, pointerX, pointerY);
    }

    // On release, stale clicks are cleared first so only a click produced by this release is left
    // for pressButton; then all touch flags are reset.
    if (touchUp) {
      deselectAll();

      dispatchPointer(pointerEvent, pointerX, pointerY);
      setPointerState(false, false, false);
    }

    if (touchDrag) {
      dispatchPointer(pointerEvent, pointerX, pointerY);
    }

    // Each scene checks enter, update and draw in that order. On a scene's first frame all three
    // pass because each check advances phase; on later frames update and draw both run, because
    // draw steps phase back from 2 to 1.
    switch (scene) {
      case 0:
        if (isEnterPhase()) {
          try {
            // Intro images come from resource pack 2; any failure is ignored, so the timer still
            // starts.
            GameUtil.loadResource(2, false);

            logoImage = new Bitmap(GameUtil.readResource(1, true));

            backgroundImage = new Bitmap(GameUtil.readResource(0, true));

            GameUtil.unloadResources();
          } catch (Exception e) {}

          introStartTime = System.currentTimeMillis();
        }

        if (isUpdatePhase()) {
          long currentTime = System.currentTimeMillis();
          long timeDiff = currentTime - introStartTime;

          // Leaves the intro after three seconds.
          if (timeDiff > 3000) {
            setScene(1);
          }
        }

        if (isDrawPhase()) {
          // Both images are centered on the 240x400 screen; >> 1 halves the spare width and
          // height.
          painter.drawImage(backgroundImage, (240 - backgroundImage.getWidth()) >> 1, (400 - backgroundImage.getHeight()) >> 1, 0);
          painter.drawImage(logoImage, (240 - logoImage.getWidth()) >> 1, (400 - logoImage.getHeight()) >> 1, 0);
        }

        // finishPhase is true only in the frame that leaves the scene, which is where the intro
        // bitmaps are dropped.
        if (finishPhase()) {
          logoImage = null;
          backgroundImage = null;
        }

        break;
      case 1: // loading
        if (isEnterPhase()) {
          loadStep = 0;
          imageLoadCount = 0;

          GameUtil.loadResource(1, false);

          images = new Bitmap[5];

          // Image 0 is read on entry so the draw block can show the background from the first
          // loading frame.
          images[0] = new Bitmap(GameUtil.readResource(0, true));

          GameUtil.unloadResources();
        }

        if (isUpdatePhase()) {
          // advance one step per frame, except while images or sounds are still loading
          if (((loadStep != 0) || (imageLoadCount >= 5)) && ((loadStep != 7) || (soundLoadCount >= 23))) {
            loadStep++;
          }

          // Trace: step 0 lasts five frames (imageLoadCount 0 to 4), steps 1 to 6 take one frame
          // each with nothing done at 6, step 7 takes twenty-three frames, then step 8 ends
          // loading.
          switch (loadStep) {
            case 0:
              byte[] imageData;

              // The first visit reopens pack 1 for images 1 to 4, since item 0 was already read on
              // entry.
              if (imageLoadCount == 0) {
                GameUtil.loadResource(1, false);
              }

              if (imageLoadCount != 0) {
                imageData = GameUtil.readResource(imageLoadCount, true);
                images[imageLoadCount] = new Bitmap(imageData);
              }

              imageLoadCount++;

              break;
            case 1:
              GameUtil.unloadResources();
              volume = 0;
              // String table 0 of pack 5 fills strings.
              loadStrings(0);

              break;
            case 2:
              try {
                // The instance is not kept; a failure while constructing it is ignored so loading
                // continues.
                new HttpWorker();
              } catch (Exception e) {}

              break;
            case 3:
              GameUtil.loadResource(7, false);

              byte[] spriteData;

              // Pack 7 holds four sprite sheets: items 1 to 3 go through load, and item 4 through
              // the byte-array constructor.
              menuSheet = new SpriteSheet();
              spriteData = GameUtil.readResource(1, true);
              menuSheet.load(spriteData);

              scoreSheet = new SpriteSheet();
              spriteData = GameUtil.readResource(2, true);
              scoreSheet.load(spriteData);

              tileSheet = new SpriteSheet();
              spriteData = GameUtil.readResource(3, true);
              tileSheet.load(spriteData);

              spriteData = GameUtil.readResource(4, true);
              iconSheet = new SpriteSheet(spriteData);

              GameUtil.unloadResources();

              break;
            case 4:
              GameUtil.loadResource(0, false);

              byte[] fontData;
              byte[] widthData;

              // Pack 0 pairs each glyph sheet with its width table: items 0 and 1 make the large
              // font, and items 2 and 3 the small one.
              fontData = GameUtil.readResource(0, true);
              widthData = GameUtil.readResource(1, true);
              SpriteSheet fontSheet = new SpriteSheet(fontData);
              font = new Font(fontSheet, widthData);

              fontData = GameUtil.readResource(2, true);
              widthData = GameUtil.readResource(3, true);
              fontSheet = new SpriteSheet(fontData);
              smallFont = new Font(fontSheet, widthData);

              GameUtil.unloadResources();

              break;
            case 5: // setup widgets
              new Widget(0, 0, 240, 400);

              // Play button is centered horizontally at y 200.
              playButton = new Widget(menuSheet, 8, 9, (240 - menuSheet.frameWidth(8)) >> 1, 200);

              // Bottom row: exit sits 10 px from the right and bottom edges and about sits 10 px
              // from the left. Version and sound follow about with 10 px gaps, all on exit's y,
              // and back reuses exit's spot.
              exitButton = new Widget(menuSheet, 20, 21, 240 - menuSheet.frameWidth(20) - 10, 400 - menuSheet.frameHeight(20) - 10, 10);
              aboutButton = new Widget(menuSheet, 22, 23, 10, exitButton.y, 10);
              versionButton = new Widget(menuSheet, 24, 25, aboutButton.x + aboutButton.width + 10, exitButton.y, 10);
              soundButton = new Widget(menuSheet, 16, 17, versionButton.x + versionButton.width + 10, exitButton.y, 10);
              backButton = new Widget(menuSheet, 28, 29, exitButton.x, exitButton.y, 10);

              bottomRightButton = new Widget(menuSheet, 4, 5, 240 - menuSheet.frameWidth(4) - 10, 400 - menuSheet.frameHeight(4) - 10);
              bottomLeftButton = new Widget(menuSheet, 6, 7, 10, 400 - menuSheet.frameHeight(6) - 10);

              // The dialog buttons flank the center line x 120. The left one ends half a frame
              // width left of it, the right one starts half a frame width right of it, and both
              // sit two frame heights below y 200.
              leftButton = new Widget(menuSheet, 0, 1, 120 - menuSheet.frameWidth(0) - (menuSheet.frameWidth(0) >> 1), 200 + (menuSheet.frameHeight(0) << 1));
              rightButton = new Widget(menuSheet, 2, 3, 120 + (menuSheet.frameWidth(2) >> 1), 200 + (menuSheet.frameHeight(2) << 1));

              break;
            case 7:
              // Sound pack 6 is opened on the first sound frame only; each frame after that reads
              // one sound.
              if (soundLoadCount == 0) {
                GameUtil.loadResource(6, false);
              }

              loadSound(soundLoadCount++);

              break;
            case 8:
              GameUtil.unloadResources();
              System.gc();

              // Rows 0 to 98 get ranks "1 - " to "99 - "; the last row gets "? - ".
              highScores = new String[100][];

              for (int i = 0; i < 100; i++) {
                if (i < 99) {
                  highScores[i] = new String[3];
                  highScores[i][0] = "" + (i + 1) + " - ";
                  highScores[i][1] = "PLAYER";
                  highScores[i][2] = "0";
                } else {
                  highScores[i] = new String[3];
                  highScores[i][0] = "? - ";
                  highScores[i][1] = "PLAYER";
                  highScores[i][2] = "0";
                }
              }

              // The scene change only marks phase 3, so the save and board creation below still
              // run in this frame, before the menu's enter block.
              setScene(3);

              storage.save();

              board = new BoardController(4);

              break;
          }
        }

        if (isDrawPhase()) {
          painter.setColor(0xfaf8ef);
          painter.fillRect(0, 0, 240, 400);

          if (images[0] != null) {
            painter.drawImage(images[0], 0, 0, 0);
          }

          painter.setColor(0x009345);
          painter.fillRect(40, 370, 160, 16);

          // The counters sum to 36 when loading is done (8 steps, 5 images, 23 sounds). At step 7
          // with 10 sounds in, 160 * 22 / 36 = 97 px of the bar is shown.
          painter.setClip(40, 370, ((160 * (loadStep + imageLoadCount + soundLoadCount)) / 36), 16);
          painter.setColor(0xbbff44);
          painter.fillRect(42, 372, 156, 12);
        }

        // Loading frees nothing on exit, so the result of finishPhase is not used.
        finishPhase();

        break;
      case 3: // main menu
        if (isEnterPhase()) {
          initMenuFocus();
        }

        if (isUpdatePhase()) {
          // Each check consumes at most one click; the play button starts a fresh board before
          // switching to play.
          if (pressButton(playButton, false)) {
            board.newGame();
            setScene(4);
          }

          // The right soft key also exits; scene 16 ends the frame loop in run.
          if (pressButton(exitButton, true) || consumeKey(BUTTON_SOFT_RIGHT)) {
            setScene(16);
          }

          if (pressButton(aboutButton, true)) {
            setScene(9);
          }

          if (pressButton(versionButton, true)) {
            setScene(10);
          }

          // Toggling sound swaps the button to frames 18 and 19 when off, and starts or stops the
          // music to match.
          if (pressButton(soundButton, false)) {
            soundEnabled = !soundEnabled;

            if (soundEnabled) {
              soundButton.setFrame(16, 17);
            } else {
              soundButton.setFrame(18, 19);
            }

            if (soundEnabled) {
              playMusic(0);
            } else {
              stopMusic();
            }
          }
        }

        if (isDrawPhase()) {
          painter.drawImage(images[0], 0, 0, 0);
          painter.drawImage(images[2], (240 - images[2].getWidth()) >> 1, 52, 0);

          playButton.paint(painter);

          aboutButton.paint(painter);
          versionButton.paint(painter);
          soundButton.paint(painter);
          exitButton.paint(painter);
        }

        finishPhase();

        break;
      case 4: // play
        if (isEnterPhase()) {
          // Play starts with the two corner buttons focusable and no dialog open.
          focusables.addElement(bottomRightButton);
          focusables.addElement(bottomLeftButton);

          // subState is set directly here, so the spawn in setSubState does not run on entry.
          subState = 2;
          selection = noSelection;
        }

        if (isUpdatePhase()) {
          updateSelection();
        }

        if (isDrawPhase()) {
          render(painter);
        }

        finishPhase();

        break;
      case 8:
        updateOtherGames();

        break;
      case 9:
        updateAboutScreen();

        break;
      case 10: // version
        updateVersionScreen();

        break;
      case 11:
        if (isEnterPhase()) {
        }

        if (isUpdatePhase()) {
        }

        if (isDrawPhase()) {
        }

        finishPhase();

        break;
      case 14:
        if (isEnterPhase()) {
        }

        if (isUpdatePhase()) {
        }

        if (isDrawPhase()) {
        }

        finishPhase();

        break;
    }

    commitScene();
  }

  /**
   * Requests a scene. The touch-up flag makes the next paint clear widget clicks and consume the
   * pending flag, and updateScene marks phase 3, so the current scene's remaining phase checks
   * fail and its finishPhase cleans up.
   */
  public final void setScene(int scene) {
    setPointerState(false, true, false);

    previousScene = this.scene;
    this.scene = scene;

    updateScene();
  }

  /**
   * Marks a requested scene change. If phase is already 3 it commits at once; otherwise it sets
   * phase 3 and commitScene at the end of paint completes it. previousScene becomes the last
   * committed scene.
   */
  private void updateScene() {
    if (scene != lastScene) {
      previousScene = lastScene;

      if (phase == 3) {
        commitScene();
      } else {
        phase = 3;
      }
    }
  }

  /**
   * Starts the requested scene at phase 0, so its enter block runs next.
   */
  private static void commitScene() {
    if (phase == 3) {
      phase = 0;
      lastScene = scene;
    }
  }

  /////////////////
  // SETUP PHASE //
  /////////////////

  private static boolean isEnterPhase() {
    // True once per scene and moves phase from 0 to 1; the comparison is always true and only
    // carries the increment.
    return ((phase == 0) && (phase++ != -1));
  }

  //////////////////
  // UPDATE PHASE //
  //////////////////

  private static boolean isUpdatePhase() {
    // Moves phase from 1 to 2.
    return ((phase == 1) && ((phase++ > -1)));
  }

  //////////////////
  // DRAW PHASE   //
  //////////////////

  private static boolean isDrawPhase() {
    // Moves phase from 2 back to 1, so the next frame runs update again.
    return ((phase == 2) && ((phase--) > -1));
  }

  /**
   * True only while a scene change is pending. It clears clicks, empties focusables and pulls
   * focusIndex back to 0 if it was positive, leaving -1 as it is.
   */
  private boolean finishPhase() {
    if (phase == 3) {
      deselectAll();

      focusables.removeAllElements();

      if (focusIndex > 0) {
        focusIndex = 0;
      }

      return true;
    }

    return false;
  }

  ///////////////////
  // INPUT HANDLING//
  ///////////////////

  public final void keyPressed(int keyCode) {
    setKeyState(keyCode, true);

    keyDown = true;
    keyEvent = true;

    // In play, the first matching direction key moves the board: 0 up, 1 right, 2 down, 3 left.
    // consumeKey clears keyDown, so that key cannot also move focus below.
    if (scene == 4) {
      if (consumeKey(BUTTON_UP)) {
        board.move(0);
      } else if (consumeKey(BUTTON_RIGHT)) {
        board.move(1);
      } else if (consumeKey(BUTTON_DOWN)) {
        board.move(2);
      } else if (consumeKey(BUTTON_LEFT)) {
        board.move(3);
      }
    }

    if (!keyEvent) {
      return;
    }

    // Up or left steps focus back and down or right steps it forward, wrapping at both ends; fire
    // clicks the focused widget if the index is in range.
    if (consumeKey(BUTTON_UP) || consumeKey(BUTTON_LEFT)) {
      focusIndex--;

      if (focusIndex < 0) {
        // With an empty list this leaves -1.
        focusIndex = focusables.size() - 1;
      }
    } else if (consumeKey(BUTTON_DOWN) || consumeKey(BUTTON_RIGHT)) {
      focusIndex++;

      if (focusIndex >= focusables.size()) {
        focusIndex = 0;
      }
    } else if (consumeKey(BUTTON_FIRE)) {
      if ((focusIndex >= 0) && (focusIndex < focusables.size())) {
        Widget element = (Widget) focusables.elementAt(focusIndex);
        element.click();

      }
    }

    // Only the focused widget is highlighted.
    for (int i = 0; i < focusables.size(); i++) {
      Widget element = (Widget) focusables.elementAt(i);
      element.setHighlighted(i == focusIndex);
    }
  }

  public final void keyReleased(int keyCode) {
    setKeyState(keyCode, false);

    keyDown = false;
  }

  /**
   * Maps a key code into keyStates. Negative codes are device game keys, handled like digits 2, 4,
   * 5, 6 and 8, and -6 and -7 are the soft keys. Mapped keys return early and leave keyChar as it
   * was.
   */
  private static void setKeyState(int keyCode, boolean state) {
    switch (keyCode) {
      case -7:
        keyStates[BUTTON_SOFT_RIGHT] = state;
        return;
      case -6:
        keyStates[BUTTON_SOFT_LEFT] = state;
        return;
      case -5:
      case KEY_NUM5:
        keyStates[BUTTON_FIRE] = state;
        keyStates[5] = state;
        return;
      case -4:
      case KEY_NUM6:
        keyStates[BUTTON_RIGHT] = state;
        keyStates[6] = state;
        return;
      case -3:
      case KEY_NUM4:
        keyStates[BUTTON_LEFT] = state;
        keyStates[4] = state;
        return;
      case -2:
      case KEY_NUM8:
        keyStates[BUTTON_DOWN] = state;
        keyStates[8] = state;
        return;
      case -1:
      case KEY_NUM2:
        keyStates[BUTTON_UP] = state;
        keyStates[2] = state;
        return;
      case 8:
        keyStates[22] = state;
        return;
      case KEY_POUND:
        keyStates[19] = state;
        return;
      case KEY_STAR:
        keyStates[18] = state;
        return;
      case KEY_NUM0:
        keyStates[0] = state;
        return;
      case KEY_NUM1:
        keyStates[1] = state;
        return;
      case KEY_NUM3:
        keyStates[3] = state;
        return;
      case KEY_NUM7:
        keyStates[7] = state;
        return;
      case KEY_NUM9:
        keyStates[9] = state;
        return;
    }

    // Letters become an upper-case keyChar: 'a' (97) minus 32 gives 'A' (65). Any other key, on
    // press or release, sets keyChar to 0.
    if (((97 <= keyCode) && (keyCode <= 122)) || ((65 <= keyCode) && (keyCode <= 90))) {
      keyChar = (char) keyCode;

      if (keyChar > 90) {
        keyChar -= 32;
      }
    } else {
      keyChar = 0;
    }
  }

  /**
   * Succeeds only once per press, for the first held key checked, because it clears keyDown;
   * keyStates itself stays set until release.
   */
  private static boolean consumeKey(int key) {
    if (keyDown && keyStates[key]) {
      keyDown = false;
      return true;
    }

    return false;
  }

  public final void pointerPressed(int x, int y) {
    // Pointer callbacks only record the event and position; paint dispatches them.
    pointerEvent = 1;

    pointerX = x;
    pointerY = y;
    setPointerState(true, false, false);
  }

  public final void pointerReleased(int x, int y) {
    pointerEvent = 2;

    pointerX = x;
    pointerY = y;
    setPointerState(false, true, false);
  }

  public final void pointerDragged(int x, int y) {
    pointerEvent = 3;

    pointerX = x;
    pointerY = y;
    setPointerState(false, false, true);
  }

  private static void setPointerState(boolean touchDown, boolean touchUp, boolean touchDrag) {
    // Exactly one flag is true after each pointer callback; setScene uses the same call to request
    // a touch-up.
    MainCanvas.touchDown = touchDown;
    MainCanvas.touchUp = touchUp;
    MainCanvas.touchDrag = touchDrag;
  }

  /**
   * Sends one event type, with the same coordinates, to every widget in focusables.
   */
  private void dispatchPointer(int pointerEvent, int pointerX, int pointerY) {
    Widget widget;

    for (int i = 0; i < focusables.size(); i++) {
      widget = (Widget) focusables.elementAt(i);

      switch (pointerEvent) {
        case 1:
          widget.press(pointerX, pointerY);
          break;
        case 2:
          widget.release(pointerX, pointerY);
          break;
        case 3:
          widget.hover(pointerX, pointerY);
          break;
      }
    }
  }

  public final void addFocusable(Widget widget) {
    focusables.addElement(widget);
  }

  /**
   * Drops any pending click on each focusable widget.
   */
  private void deselectAll() {
    Widget widget;

    for (int i = 0; i < focusables.size(); i++) {
      widget = (Widget) focusables.elementAt(i);
      widget.clearClick();
    }
  }

  ///////////
  // UTILS //
  ///////////

  private static void loadStrings(int index) {
    // Reads string table index from pack 5: an unsigned 16-bit count, then records of an unsigned
    // 16-bit length plus that many UTF-8 bytes, big-endian as DataInputStream reads them. The
    // 0xffff mask turns a short read as -1 into 65535. Errors are printed and stop the read.
    try {
      GameUtil.loadResource(5, false);

      byte[] stringsData = GameUtil.readResource(index, true);

      GameUtil.unloadResources();

      ByteArrayInputStream byteStream = new ByteArrayInputStream(stringsData);
      DataInputStream stringReader = new DataInputStream(byteStream);

      strings = new String[0xffff & (stringReader.readShort())];
      byte[] temp;

      int i = 0;

      while (stringReader.available() > 0) {
        temp = new byte[0xffff & stringReader.readShort()];

        stringReader.read(temp);
        strings[i++] = new String(temp, "UTF-8");
      }

      byteStream.close();
      stringReader.close();
    } catch (Exception e) {
      System.out.println(e.toString());
    }
  }

  /**
   * Consumes the widget's click and, when asked, plays effect 2 for it.
   */
  private static boolean pressButton(Widget widget, boolean playSound) {
    boolean click = widget.consumeClick();

    if (click && playSound) {
      playSound(2);
    }

    return click;
  }

  /**
   * Stores a sound's bytes and picks its MIME type from the first three bytes: "ID3" is MPEG,
   * "RIF" a WAV header, and anything else MIDI.
   */
  private static void loadSound(int index) {
    try {
      byte[] data = GameUtil.readResource(index, true);
      soundData[index] = data;

      String header = new String(data, 0, 3);

      soundTypes[index] = "audio/midi";

      if (header.equals("ID3")) {
        soundTypes[index] = "audio/mpeg";
      } else if (header.equals("RIF")) {
        soundTypes[index] = "audio/wav";
      } else if (header.equals("MTh")) {
        soundTypes[index] = "audio/midi";
      }
    } catch (Exception e) {}
  }

  /**
   * Plays an effect through a new Player built from the stored bytes, after stopping the previous
   * one. It does nothing while sound is off, or while an effect from 4 to 13 is still started.
   */
  public static void playSound(int sound) {
    try {
      if (!soundEnabled) {
        return;
      }

      // sounds 4 to 13 are not interrupted while still playing
      boolean oneShot = (currentSfx == 4) || (currentSfx == 5) || (currentSfx == 6) || (currentSfx == 7)
              || (currentSfx == 8) || (currentSfx == 9) || (currentSfx == 10) || (currentSfx == 11)
              || (currentSfx == 12) || (currentSfx == 13);

      if (oneShot && ((sfxPlayer != null) && (sfxPlayer.getState() == Player.STARTED))) {
        return;
      }

      stopSound(currentSfx);

      sfxPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), soundTypes[sound]);
      sfxPlayer.realize();
      sfxPlayer.prefetch();
      sfxPlayer.start();

      currentSfx = sound;
    } catch (Exception e) {}
  }

  /**
   * Closes and clears the effect player unless sound is -1, the value before any effect has
   * played.
   */
  private static void stopSound(int sound) {
    try {
      if (sfxPlayer != null) {
        if (sound != -1) {
          sfxPlayer.stop();
          sfxPlayer.deallocate();
          sfxPlayer.close();

          sfxPlayer = null;
        }
      }
    } catch (Exception e) {}
  }

  /**
   * Closes the music player, then the effect player too via stopSound(0), since any index but -1
   * stops it.
   */
  public static void stopMusic() {
    try {
      if (musicPlayer != null) {
        musicPlayer.stop();
        musicPlayer.deallocate();
        musicPlayer.close();

        musicPlayer = null;
      }
    } catch (Exception e) {}

    stopSound(0);
  }

  /**
   * Starts the slot 0 track looping forever (loop count -1), unless music or sound is off or it is
   * already playing.
   */
  public static void playMusic(int index) {
    try {
      if (!musicEnabled || (!soundEnabled) || isMusicPlaying()) {
        return;
      }

      if (musicPlayer == null) {
        musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[0]), soundTypes[0]);
        musicPlayer.realize();
        musicPlayer.prefetch();
        musicPlayer.setLoopCount(-1);
        musicPlayer.start();
      }
    } catch (Exception e) {
      System.out.println("error at playMusic\n" + e.toString());
    }
  }

  public static boolean isMusicPlaying() {
    return ((musicPlayer != null) && (musicPlayer.getState() == Player.STARTED));
  }

  /**
   * Integer interpolation: start plus step/totalSteps of delta, with the product taken first.
   * delta 100, start 20 and step 3 of 10 give 300 / 10 + 20 = 50; totalSteps 0 throws.
   */
  public static int lerp(int delta, int start, int step, int totalSteps) {
    return (((step * delta) / totalSteps) + start);
  }

  /////////////////
  // GAME LOGIC  //
  /////////////////

  private void initMenuFocus() {
    // Menu key-focus order: play, about, version, sound, exit.
    focusables.addElement(playButton);
    focusables.addElement(aboutButton);
    focusables.addElement(versionButton);
    focusables.addElement(soundButton);
    focusables.addElement(exitButton);

    for (int i = 0; i < focusables.size(); i++) {
      Widget element = (Widget) focusables.elementAt(i);
      element.setHighlighted(i == focusIndex);
    }

    if (!isMusicPlaying()) {
      playMusic(0);
    }
  }

  /**
   * Play-scene update. With a dialog open, only its two buttons or the soft keys act. Otherwise
   * the corner buttons open dialogs, a completed swipe moves the board, and the animation
   * sub-state advances.
   */
  private void updateSelection() {
    if (selection > noSelection) {
      if (pressButton(leftButton, true) || consumeKey(BUTTON_SOFT_LEFT)) {
        // Left confirms: dialog 1 returns to the menu, dialog 0 restarts the board, and dialog 2
        // starts the purchase with code 0. In each case the dialog closes and the corner buttons
        // get focus back.
        if (selection == 1) {
          setScene(3);
        } else if (selection == 0) {
          board.newGame();
          subState = 2;
        } else if (selection == 2) {
          game.purchase(codes[0]);
        }

        selection = noSelection;

        focusables.removeElement(leftButton);
        focusables.removeElement(rightButton);
        focusables.addElement(bottomRightButton);
        focusables.addElement(bottomLeftButton);
      }

      // Right cancels; only the purchase dialog also leaves for the menu.
      if (pressButton(rightButton, true) || consumeKey(BUTTON_SOFT_RIGHT)) {
        if (selection == 2) {
          setScene(3);
        }

        selection = noSelection;

        focusables.removeElement(leftButton);
        focusables.removeElement(rightButton);
        focusables.addElement(bottomRightButton);
        focusables.addElement(bottomLeftButton);

        return;
      }
    } else {
      // Bottom-left opens dialog 0 and bottom-right opens dialog 1, swapping focus to the dialog
      // buttons.
      if (pressButton(bottomLeftButton, true) || consumeKey(BUTTON_SOFT_LEFT)) {
        selection = 0;

        focusables.removeElement(bottomRightButton);
        focusables.removeElement(bottomLeftButton);
        focusables.addElement(leftButton);
        focusables.addElement(rightButton);
      }

      if (pressButton(bottomRightButton, true) || consumeKey(BUTTON_SOFT_RIGHT)) {
        selection = 1;

        focusables.removeElement(bottomRightButton);
        focusables.removeElement(bottomLeftButton);
        focusables.addElement(leftButton);
        focusables.addElement(rightButton);
      }

      // A drag starts a swipe at the current pointer position, unless it began on a corner button.
      if (touchDrag && !dragging) {
        dragging = true;
        dragStartX = pointerX;
        dragStartY = pointerY;

        if (bottomRightButton.isPressed() || bottomLeftButton.isPressed()) {
          dragging = false;
        }
      }

      // The larger axis decides. (50,100) to (130,120) has deltaX 80 and deltaY 20, so direction 1
      // (right); equal deltas leave -1, which is still passed to move. pointerEvent stays 2 after
      // a release, but clearing dragging stops a repeat.
      if ((pointerEvent == 2) && dragging) {
        dragging = false;
        touchDrag = false;

        dragEndX = pointerX;
        dragEndY = pointerY;

        int direction = -1;

        int deltaX = (dragEndX - dragStartX);
        int deltaY = (dragEndY - dragStartY);

        if (Math.abs(deltaY) < Math.abs(deltaX)) {
          direction = deltaX > 0 ? 1 : 3;
        } else if (Math.abs(deltaY) > Math.abs(deltaX)) {
          direction = deltaY > 0 ? 2 : 0;
        }

        board.move(direction);
      }

      switch (subState) {
        // Sliding: step each moving tile and drop it once idle; i-- keeps the loop on the element
        // that shifted into the removed slot.
        case 0:
          Tile tile;
          for (int i = 0; i < board.moves.size(); i++) {
            tile = (Tile)board.moves.elementAt(i);
            tile.step();

            if (tile.isIdle()) {
              board.moves.removeElementAt(i--);
            }
          }

          board.board.processMerges();

          if (!board.board.hasAnimating()) {
            // When the slides are done, setSubState(2) spawns a tile and checks for game over.
            setSubState(2);
          }

          break;
        case 2:
          board.board.processMerges();

          // Once merges have settled, the board goes to idle state 3.
          if (!board.board.hasAnimating()) {
            setSubState(3);
          }

          break;
      }
    }
  }

  /**
   * Draws the play screen: background, header and score panel, then the board for the current
   * sub-state, then overlays for game over, pause and dialogs. Dialog buttons replace the corner
   * buttons while a dialog is open.
   */
  private void render(Painter painter) {
    painter.drawImage(images[0], 0, 0, 0);
    painter.drawImage(images[4], (240 - images[4].getWidth()) >> 1, 0, 0);

    scoreSheet.drawFrame(painter, 0, (240 - scoreSheet.frameWidth(0)) >> 1, 91);
    // High score and current score are centered at x 200 and x 135 on the header.
    smallFont.drawText(painter, "" + BoardController.highScore, 200, 33, Painter.ANCHOR_HCENTER);
    smallFont.drawText(painter, "" + board.score, 135, 33, Painter.ANCHOR_HCENTER);

    switch (subState) {
      // Moving tiles are drawn first, then the board on top of them.
      case 0:
        Tile tile;
        for (int i = 0; i < board.moves.size(); i++) {
          tile = (Tile)board.moves.elementAt(i);
          tile.draw(painter);
        }

        board.board.draw(painter);
        break;
      case 1:
        break;
      case 2:
        board.board.draw(painter);
        break;
      default:
        board.board.draw(painter);
        break;
    }

    // Game over: dim the screen, show panel frame 3, and below it the tile frame for the best
    // value reached.
    if (board.locked) {
      drawOverlay();

      int sx = (240 - iconSheet.frameWidth(3)) >> 1;
      int sy = (400 - iconSheet.frameHeight(3)) >> 1;
      iconSheet.drawFrame(painter, 3, sx, sy);

      int iconIndex = 0;

      // Each power of two maps to frame exponent minus one: 256 is 2^8, so frame 7. Values outside
      // 2 to 2048 keep frame 0.
      switch (board.board.bestTile) {
        case 2:
          iconIndex = 0;
          break;
        case 4:
          iconIndex = 1;
          break;
        case 8:
          iconIndex = 2;
          break;
        case 16:
          iconIndex = 3;
          break;
        case 32:
          iconIndex = 4;
          break;
        case 64:
          iconIndex = 5;
          break;
        case 128:
          iconIndex = 6;
          break;
        case 256:
          iconIndex = 7;
          break;
        case 512:
          iconIndex = 8;
          break;
        case 1024:
          iconIndex = 9;
          break;
        case 2048:
          iconIndex = 10;
          break;
      }

      tileSheet.drawFrame(painter, iconIndex, (240 - tileSheet.frameWidth(iconIndex)) >> 1, sy + 60);
    }

    if (board.paused) {
      drawOverlay();
      iconSheet.drawFrame(painter, 4, (240 - iconSheet.frameWidth(4)) >> 1, (400 - iconSheet.frameHeight(4)) >> 1);
    }

    // The dialog frame equals the selection number; dialog 2 adds the price.
    if (selection > noSelection) {
      drawOverlay();
      iconSheet.drawFrame(painter, selection, (240 - iconSheet.frameWidth(selection)) >> 1, (400 - iconSheet.frameHeight(selection)) >> 1);
      
      if (selection == 2) {
        drawPrice();
      }

      leftButton.paint(painter);

      rightButton.paint(painter);
    } else {
      bottomRightButton.paint(painter);
      bottomLeftButton.paint(painter);
    }
  }

  /**
   * Sets the animation sub-state. Entering 2 plays effect 1, spawns a tile and checks whether any
   * move is left.
   */
  final void setSubState(int state) {
    subState = state;

    switch (state) {
      case 0:
        break;
      case 2:
        playSound(1);
               
        board.spawnTile();

        boolean canDo = true;
        BoardController boardController = board;
        Board layout = board.board;
        
        // with no empty cell, a move is only possible if two equal tiles are adjacent
        if (!layout.hasEmptyCells()) {
          canDo = false;

          // The labelled break leaves both loops at the first equal neighbour found in any of the
          // four directions.
          search:
          for (int p = 0; p < boardController.gridSize; p++) {
            for (int q = 0; q < boardController.gridSize; q++) {
              Point gridPos = new Point(p, q);
              Tile cellTile = layout.cellAt(gridPos);

              if (cellTile != null) {
                for (int d = 0; d < 4; d++) {
                  Point vec = BoardController.directionVector(d);
                  Point neighborPos = new Point(p + vec.x, q + vec.y);
                  Tile neighbor = layout.cellAt(neighborPos);

                  if ((neighbor != null) && (neighbor.value == cellTile.value)) {
                    canDo = true;
                    break search;
                  }
                }
              }
            }
          }
        }

        // No move left: lock the board, spend a retry unless the game was won, stop the music and
        // play effect 15.
        if (!canDo) {
          board.locked = true;

          if (!board.board.won) {
            consumeRetry();
          }

          stopMusic();
          playSound(15);
        }

        break;
      default:
        break;
    }
  }

  /**
   * Tiles image 1 in a 4 by 4 grid from the top-left corner; a 60 by 100 image, for example,
   * covers the whole 240x400 screen.
   */
  private static void drawOverlay() {
    for (int y = 0; y < 4; y++) {
      int sy = y * images[1].getHeight();

      for (int x = 0; x < 4; x++) {
        int sx = x * images[1].getWidth();

        painter.drawImage(images[1], sx, sy, 0);
      }
    }
  }

  /**
   * About screen: title string 18 and image 3 centered, with back or the right soft key returning
   * to the menu.
   */
  private void updateAboutScreen() {
    if (isEnterPhase()) {
      focusables.addElement(backButton);
    }

    if (isUpdatePhase()) {
      if (pressButton(backButton, true) || consumeKey(BUTTON_SOFT_RIGHT)) {
        setScene(3);
      }
    }

    if (isDrawPhase()) {
      painter.drawImage(images[0], 0, 0, 0);

      font.drawText(painter, strings[18], 120, 50, Painter.ANCHOR_HCENTER | Painter.ANCHOR_TOP);

      int y = (400 - images[3].getHeight()) / 2;

      painter.drawImage(images[3], (240 - images[3].getWidth()) / 2, y, 0);

      backButton.paint(painter);
    }

    finishPhase();
  }

  /**
   * Version screen: fills the %s in string 6 with the MIDlet-Version application property and
   * centers the result vertically.
   */
  private void updateVersionScreen() {
    if (isEnterPhase()) {
      focusables.addElement(backButton);
    }

    if (isUpdatePhase()) {
      if (pressButton(backButton, true) || consumeKey(BUTTON_SOFT_RIGHT)) {
        setScene(3);
      }
    }

    if (isDrawPhase()) {
      painter.drawImage(images[0], 0, 0, 0);

      font.drawText(painter, strings[15], 120, 50, Painter.ANCHOR_HCENTER | Painter.ANCHOR_TOP);

      String version = GameUtil.replaceAll(strings[6], "%s", "" + game.getAppProperty("MIDlet-Version"));

      font.drawText(painter, version, 120, (400 - font.getHeight()) >> 1, Painter.ANCHOR_HCENTER | Painter.ANCHOR_TOP);

      backButton.paint(painter);
    }

    finishPhase();
  }

  /**
   * Hands this scene to the MenuController singleton. It shows the menu on entry with the current
   * volume, updates and renders it each frame, and renders once more on the frame the scene is
   * left.
   */
  private void updateOtherGames() {
    if (isEnterPhase()) {
      MenuController.getInstance().show(MenuController.VIEW_MENU, volume);
    }

    if (isUpdatePhase()) {
      MenuController.getInstance().update();
    }

    if (isDrawPhase()) {
      MenuController.getInstance().render(painter);
    }

    if (finishPhase()) {
      MenuController.getInstance().render(painter);
    }
  }

  /**
   * Marks the game licensed and saves when the string matches any entry of codes.
   */
  public final void checkLicense(String userString) {
    for (int i = 0; i < codes.length; i++) {
      if (userString.equals(codes[i])) {
        licensed = true;

        storage.save();
      }
    }
  }

  /**
   * Called on a lost game. An unlicensed player spends one retry, saved right away; with none
   * left, the purchase dialog (selection 2) opens instead.
   */
  public final void consumeRetry() {
    if (!licensed) {
      if (retries > 0) {
        retries--;

        storage.save();
      } else {
        selection = 2;

        focusables.removeElement(bottomRightButton);
        focusables.removeElement(bottomLeftButton);
        focusables.addElement(leftButton);
        focusables.addElement(rightButton);
      }
    }
  }

  /**
   * The price text sits 78 px right and 74 px down from the dialog frame's top-left corner,
   * anchored at its bottom-left.
   */
  private void drawPrice() {
    int sx = (240 - iconSheet.frameWidth(selection)) >> 1;
    int sy = (400 - iconSheet.frameHeight(selection)) >> 1;

    font.drawText(painter, "" + (TwoZeroFourEightSaga.prices[0]), sx + 78, sy + 74, Painter.ANCHOR_BOTTOM | Painter.ANCHOR_LEFT);
  }
}
