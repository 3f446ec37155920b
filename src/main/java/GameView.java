/*
 * Runs the game on a full-screen canvas: a background thread repaints about every 80 ms, and each
 * paint routes the keys of the last frame to the menu and game handlers chosen by
 * GameState.screenMode, then lets GameState update, render and update the scene. Key callbacks
 * only set pending bits, and latchKeys copies them into the per-frame masks once per paint, so
 * every handler in a frame sees the same snapshot. Resources come from packed files whose entries
 * are found through an end-offset table, and images can be rebuilt from packed bodies or
 * re-colored by patching the PNG palette. A fixed pool of 50 actors is bound to scene objects
 * through actorSlots, and per-level bit masks decide which tile images and animations stay loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameView extends Canvas implements Runnable {
   /**
    * Set by the quit and exit dialogs; tick checks it after each repaint and then stops the thread
    * and destroys the MIDlet.
    */
   public static boolean exitRequested = false;
   public static Font largeFont;
   public static Font smallFont;
   public static Font defaultFont;
   public static int smallFontHeight;
   public static int largeFontHeight;
   /**
    * Owner set by the constructor; used for platform requests, shutdown and the Display that
    * vibrates.
    */
   public static MainMIDlet midlet = null;
   public Thread gameThread = null;
   public static Graphics currentGraphics = null;
   /**
    * Chooses the input handler in paint: updateMenu while true, updateGame otherwise.
    */
   public static boolean paused = false;
   public GameState gameState;
   /**
    * Live bitmask of keys currently down, changed directly by pressKey and releaseKey.
    */
   private static int keysDown = 0;
   /**
    * Press and release bits gathered since the last latchKeys; cleared each time they are latched,
    * so a press and release within one frame is still reported once.
    */
   private static int pendingPressed = 0;
   private static int pendingReleased = 0;
   /**
    * Per-frame snapshots filled by latchKeys: keys down at latch time, keys newly pressed and keys
    * released since the previous latch.
    */
   public static int keysHeld = 0;
   public static int keysPressed = 0;
   private static int keysReleased = 0;
   /**
    * When false, every key event wipes all key state instead of being recorded.
    */
   public static boolean inputEnabled = true;
   public TileMap camera = null;
   public static Image stringBanner = null;
   public static Image gameOverImage = null;
   public static Image gameOverFigureImage = null;
   public static Image passLevelImage = null;
   public static Image passLevelFigureImage = null;
   public static Image passLevelTitleImage = null;
   public static Image speakImage = null;
   public static Image pauseLogoImage = null;
   public static Image passMessageImage = null;
   /**
    * Four frame images, filled by load step 3.
    */
   public static Image[] redFrameImages = new Image[4];
   public static Image dimOverlayImage = null;
   public static Image soundIconImage = null;
   /**
    * Index 1 is the extension swapped in for packed resources by loadPackedImage and
    * resolveResourcePath.
    */
   public static final String[] imageSuffixes = new String[]{".png", ".i"};
   /**
    * 0 reads ordinary PNG resources; 1 reads packed ".i" bodies for every path except those
    * starting with "/logo".
    */
   public static int resourceMode = 0;
   /**
    * One row per entry of mod.bin, each holding four shorts per frame.
    */
   public static short[][] modTable;
   /**
    * Palettes from img.bin, selected by the low byte of an imageIndex entry minus one.
    */
   public byte[][] imageData;
   /**
    * One entry per tile image: high byte is the image file number, low byte the palette number
    * plus one.
    */
   public short[] imageIndex;
   /**
    * Per level, one bit per tile image that the level needs; currentStateMask holds the bits whose
    * images are loaded now.
    */
   public static long[][] stateMasks;
   public static long[] currentStateMask;
   /**
    * Same scheme as stateMasks but for the 54 animations in anim.bin.
    */
   public static long[][] animMasks;
   public static long[] currentAnimMask;
   /**
    * The map.bin entry to open for each level.
    */
   public static byte[] levelMapIds;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   /**
    * One shared generator used by both random helpers.
    */
   private static Random random = new Random();
   // PNG signature and IHDR chunk start (16 bytes), then the IEND chunk (12 bytes)
   public static final byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   public static Image[] spareImages = null;
   /**
    * Set by hideNotify when the game was left mid-play.
    */
   public static boolean wasHidden;
   /**
    * Working copy of the sound option shown on the settings screen; copied into GameState.soundOn
    * only on confirm, and used by showNotify to restore sound after hideNotify muted it.
    */
   public static boolean soundEnabled = false;
   /**
    * Working copy of the vibration option; vibrate itself reads the committed
    * GameState.savedVibration.
    */
   public static boolean vibrationEnabled = false;
   public static int menuCursor = 0;
   public static long frameStartTime;
   public static long frameElapsed;
   public static long sleepTime;
   /**
    * Advanced once per 17 run-loop iterations, and only while neither paused nor warningShown.
    */
   public static int frameCounter = 0;
   public int tickCounter = 0;
   public static SpriteSet[] animations = null;
   public static Image[] tileImages = null;
   /**
    * Pool of 50 reusable actors; the first actorCount entries are the active ones, kept packed by
    * removeActor.
    */
   public static Actor[] actors = null;
   /**
    * Maps each scene object to its pool index, or -1 when it has no actor.
    */
   public static byte[] actorSlots = null;
   public static byte actorCount = 0;
   /**
    * Raw bytes of the current scene entry; sceneOffsets gives the start of each object's record,
    * which points at its 2-byte length field.
    */
   public static byte[] sceneData = null;
   public static int[] sceneOffsets = null;
   public static int sceneObjectCount;
   public static String[] textDataAlt;
   public static int spawnCounter = 0;
   public boolean levelLoaded = false;
   public static Actor tempActor;
   /**
    * Scratch values written by isSceneObjectVisible for the object it last tested.
    */
   public static int slotOffset;
   public static int slotFlags;
   /**
    * Object bounds and size read by isSceneObjectVisible; only left, bottom, right and top take
    * part in the view test.
    */
   public int actorLeft;
   public int actorRight;
   public int actorTop;
   public int actorBottom;
   public int hitWidth;
   public int hitHeight;
   public byte[] readBuffer4 = new byte[]{0, 0, 0, 0};
   /**
    * Pool indices in painting order, rebuilt by sortDrawOrder each frame; sized to match the
    * 50-actor pool.
    */
   public static int[] drawOrder = new int[50];
   public int sortA = 0;
   public int sortB = 0;
   public int sortKeyA;
   public int sortKeyB;
   public int swapTemp;
   /**
    * Set while a type 49 actor is painted in the pause menu, so the next drawScene covers the
    * screen with the dim overlay before painting that actor again.
    */
   public boolean tilesNeedRedraw = false;
   /**
    * End-offset table of the resource opened last by openResource; static, so only one such
    * resource can be open at a time, and closeResource drops it.
    */
   private static byte[] indexBuffer;
   private static int indexCount = 0;
   /**
    * A long 1 so that shifts by 32 or more bits in the mask code stay 64-bit.
    */
   public static long bitOne = 1L;
   /**
    * Scratch for readInt16, readInt32 and readLong, shared by all of them.
    */
   private static byte[] readBuffer8 = new byte[8];
   /**
    * Clip size after transform codes 4 to 7 swap width and height.
    */
   public static int clipWidth;
   public static int clipHeight;
   /**
    * stepCounter runs from 1 to levelMax; pressing fire or select outside level 3 advances it and
    * wraps it back to 1.
    */
   public static int levelMax = 1;
   public static int stepCounter = 1;
   public static boolean redrawPending = true;
   public static int textCursor = 0;
   public static String inputText;
   public static short[] unusedShorts = new short[400];
   public static String[] textData;
   public static short[] shortPoolA = new short[200];
   public static short[] shortPoolB = new short[200];
   /**
    * Changed by adjustScroll; being a byte, it wraps past 127 and -128.
    */
   public static byte scrollOffset = 0;
   public Image unusedImage = null;
   /**
    * Vertical scroll of the help text, moved by scrollStep pixels per frame.
    */
   public int scrollStep = 3;
   public int scrollPos = 0;
   /**
    * Vertical scroll of the about text, moved up by creditsStep pixels per frame.
    */
   public static int creditsPos = 0;
   public static int creditsStep = 3;
   /**
    * elapsedTicks counts confirm presses on the help and about screens; once it passes endTick the
    * screen closes and the counters reset.
    */
   public static int endTick = 0;
   public static int unusedL = 0;
   public static int displayOffset = 0;
   public static int elapsedTicks = 0;
   public static int displayOffsetTarget;
   public static int redFrameIndex;

   /**
    * Fonts are set up before GameState is built, so the static font fields and
    * GameState.initSmallWH have already run when GameState's constructor starts; the actor pool
    * and TileMap come last.
    */
   public GameView(MainMIDlet owner) {
      this.setFullScreenMode(true);
      midlet = owner;
      this.initFonts();
      this.gameState = new GameState(this);
      this.initActors();
   }

   private void initFonts() {
      // Proportional plain faces in large and small sizes; their heights are cached for layout.
      largeFont = Font.getFont(64, 0, 16);
      smallFont = Font.getFont(64, 0, 8);
      defaultFont = Font.getDefaultFont();
      smallFontHeight = smallFont.getHeight();
      largeFontHeight = largeFont.getHeight();
      GameState.initSmallWH();
   }

   /**
    * Reads the canvas size, then recomputes the center, GameState layout and the TileMap viewport
    * in that order.
    */
   public void updateScreenSize() {
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      this.updateCenter();
   }

   public void updateCenter() {
      centerX = screenWidth >> 1;
      centerY = screenHeight >> 1;
      GameState.layout();
      TileMap.setViewport(screenWidth, screenHeight);
   }

   /**
    * Returns a value in [min, max] inclusive: for min 2 and max 5, abs(r) % 4 + 2 gives 2 to 5.
    * max must be at least min, since max = min - 1 makes the modulus zero.
    */
   public static int randomInRange(int min, int max) {
      return Math.abs(random.nextInt()) % (max + 1 - min) + min;
   }

   /**
    * Picks a magnitude in [min, max], then negates it when the second draw is odd, so (1, 3)
    * yields -3 to -1 or 1 to 3.
    */
   public static int randomSigned(int min, int max) {
      int value = Math.abs(random.nextInt()) % (max + 1 - min) + min;
      if (Math.abs(random.nextInt() % 2) == 1) {
         value = -value;
      }

      return value;
   }

   /**
    * Logo images are always loaded as plain PNG, whatever resourceMode is.
    */
   public static boolean isLogoPath(String path) {
      return path.startsWith("/logo");
   }

   public static Image loadImage(String path) {
      try {
         // Resource lookups need an absolute path, so "i3.png" becomes "/i3.png".
         if (path.indexOf("/") != 0) {
            path = new StringBuffer().append("/").append(path).toString();
         }

         Image image;
         if (!isLogoPath(path) && resourceMode == 1) {
            image = loadPackedImage(path);
         } else {
            image = Image.createImage(path);
         }

         return image;
      } catch (Exception e) {
         logMessage(new StringBuffer().append("loadImage error!  path: ").append(path).toString());
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Builds the PNG bytes, overwrites the data of its PLTE chunk with the given palette and
    * decodes the result, letting one image file be drawn in several colorings; returns null on any
    * failure or on a palette chunk whose length is not a multiple of three.
    */
   public static Image loadPaletteImage(String path, byte[] palette) {
      try {
         if (resourceMode == 1) {
            path = resolveResourcePath(path);
         }

         // Class.getResourceAsStream on String's class, resolved against the absolute path.
         InputStream in = path.getClass().getResourceAsStream(path);
         byte[] png;
         // Plain mode copies the whole resource byte by byte into memory.
         if (resourceMode == 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int value;
            while((value = in.read()) != -1) {
               out.write(value);
            }

            png = out.toByteArray();
            out.close();
         } else {
            // Packed layout: one skipped byte, a 2-byte data length, a 2-byte length of a block
            // that is skipped, then the data. For a data length of 500 the array is 528 bytes: 16
            // header bytes, data at 16 to 515 and the 12-byte trailer at 516 to 527.
            skipBytes(in, 1);
            int dataLength = readInt16(in);
            skipBytes(in, readInt16(in));
            int total = 28 + dataLength;
            png = new byte[total];
            System.arraycopy(pngHeader, 0, png, 0, 16);
            readFully(in, png, 16, dataLength);
            System.arraycopy(pngHeader, 16, png, total - 12, 12);
         }

         in.close();

         // Chunks start after the 8-byte signature; each is a 4-byte length, 4-byte type, the data
         // and a 4-byte CRC, hence the step of 12 plus the data length.
         int pos = 8;
         int chunkType;
         do {
            int chunkLength = readInt(png, pos);
            chunkType = readInt(png, pos + 4);
            switch(chunkType) {
            case 1347179589: // PLTE: replace the palette entries
               if (chunkLength % 3 != 0) {
                  logMessage("MainView createByPlt() error: no plte data found");
                  return null;
               }

               // Entries are written over the chunk data, which starts 8 bytes into the chunk, so
               // the palette is expected to be no longer than that data.
               System.arraycopy(palette, 0, png, pos + 8, palette.length);
               break;
            default:
               break;
            }

            pos += 12 + chunkLength;
         } while(pos < png.length && chunkType != 1229278788); // stop at IEND

         return Image.createImage(png, 0, png.length);
      } catch (Exception e) {
         logMessage("MainView createByPlt() error: createImage error");
         e.printStackTrace();
         return null;
      }
   }

   // Rebuilds a PNG from a packed ".i" body by adding the stored signature, header start and IEND trailer.
   public static Image loadPackedImage(String path) throws IOException {
      // The packed name is the path up to its first dot plus ".i", so "/i3.png" becomes "/i3.i".
      int dot = path.indexOf(".");
      String packedPath = new StringBuffer().append(path.substring(0, dot)).append(imageSuffixes[1]).toString();
      InputStream in = packedPath.getClass().getResourceAsStream(packedPath);
      skipBytes(in, 1);
      int dataLength = readInt16(in);
      skipBytes(in, readInt16(in));
      // Same layout as the packed branch of loadPaletteImage: 16 header bytes, the data, then 12
      // trailer bytes.
      int total = 28 + dataLength;
      byte[] png = new byte[total];
      System.arraycopy(pngHeader, 0, png, 0, 16);
      readFully(in, png, 16, dataLength);
      System.arraycopy(pngHeader, 16, png, total - 12, 12);
      Image image = Image.createImage(png, 0, total);
      in.close();
      return image;
   }

   /**
    * Restores the sound flag saved by hideNotify and starts the loop thread if none is running.
    */
   public void showNotify() {
      GameState.soundOn = soundEnabled;
      if (wasHidden) {
      }

      this.startThread();
   }

   /**
    * Acts only when GameState.currentState is 5: it saves record 12, mutes sound after keeping its
    * state in soundEnabled, clears keys so nothing stays stuck down, and stops the current sound.
    */
   public void hideNotify() {
      if (GameState.currentState == 5) {
         paused = true;
         GameState.writeRecord(12);
         soundEnabled = GameState.soundOn;
         GameState.soundOn = false;
         clearKeys();
         SoundPlayer.stopCurrent();
         wasHidden = true;
         // Level 3 goes back to screen mode 1 without pausing; other levels open the pause menu
         // (mode 11) and play the player's sequence 2.
         if (GameState.level == 3) {
            GameState.screenMode = 1;
            paused = false;
         } else {
            GameState.screenMode = 11;
            Actor.player.playSequence(2, true);
         }
      }
   }

   /**
    * The input handlers run before latchKeys, so they read the snapshot latched by the previous
    * paint, while GameState.update reads the fresh one; a press therefore reaches the screen
    * handlers one frame after GameState sees it.
    */
   public void paint(Graphics g) {
      currentGraphics = g;
      clearFrame();
      if (!paused) {
         this.updateGame();
      } else if (paused) {
         this.updateMenu();
      }

      latchKeys();
      GameState.graphics = g;
      this.gameState.update();
      this.gameState.render();
      this.gameState.updateScene();
      // A start requested during this frame is carried out after the scene update, loading
      // gameplay 3 and switching to screen mode 8.
      if (GameState.pendingStart) {
         GameState.loadGamePlay(3);
         GameState.pendingStart = false;
         GameState.screenMode = 8;
         GameState.showHints = false;
      }

   }

   /**
    * Each switch on keysPressed compares the whole pressed mask, so a case matches only when
    * exactly that set of bits was pressed in the frame; single keys give 1, 2, 4, 8, 16, 32 or 64.
    */
   public void updateGame() {
      // While gameOver is set, fire or select only clears it, and no other input is handled that
      // frame.
      if (GameState.gameOver) {
         switch(keysPressed) {
         case 16:
         case 32:
         case 53:
            GameState.gameOver = false;
            break;
         default:
            break;
         }

         return;
      }

      // Outside level 3, fire or select advances stepCounter; on wrapping past levelMax the first
      // wrap sets unlocked[0], and later wraps with eventSlot[3] set unlock entry eventSlot[0] +
      // 1, so eventSlot[0] = 2 unlocks [3].
      if (GameState.level != 3) {
         switch(keysPressed) {
         case 16:
         case 32:
         case 53:
            ++stepCounter;
            redrawPending = true;
            if (stepCounter > levelMax) {
               stepCounter = 1;
               GameState.warningShown = false;
               textCursor = 0;
               if (!GameState.unlocked[0]) {
                  GameState.unlocked[0] = true;
                  break;
               }

               if (GameState.eventSlot[3] != 0) {
                  switch(GameState.eventSlot[0]) {
                  case 0:
                     GameState.unlocked[1] = true;
                     break;
                  case 1:
                     GameState.unlocked[2] = true;
                     break;
                  case 2:
                     GameState.unlocked[3] = true;
                     break;
                  case 3:
                     GameState.unlocked[4] = true;
                     break;
                  case 4:
                     GameState.unlocked[5] = true;
                     break;
                  default:
                     break;
                  }
               }
            }
            break;
         // Back pauses the game, opens the pause menu and moves stepCounter to levelMax.
         case 64:
            GameState.pauseGame();
            GameState.screenMode = 11;
            stepCounter = levelMax;
            if (stepCounter > levelMax) {
               stepCounter = 1;
               GameState.warningShown = false;
               if (!GameState.unlocked[0]) {
                  GameState.unlocked[0] = true;
               }

               if (GameState.eventSlot[3] != 0) {
                  switch(GameState.eventSlot[0]) {
                  case 0:
                     GameState.unlocked[1] = true;
                     break;
                  case 1:
                     GameState.unlocked[2] = true;
                     break;
                  case 2:
                     GameState.unlocked[3] = true;
                     break;
                  case 3:
                     GameState.unlocked[4] = true;
                     break;
                  case 4:
                     GameState.unlocked[5] = true;
                     break;
                  default:
                     break;
                  }
               }
            }
            break;
         default:
            break;
         }
      }

      // Per-screen handling; each screenMode value is a separate menu or dialog.
      switch(GameState.screenMode) {
      // Confirm opens the partner page through the platform and requests exit; back returns to the
      // main menu.
      case -3:
         switch(keysPressed) {
         case 16:
         case 32:
         case 53:
            try {
               midlet.platformRequest("http://www.partner.example");
            } catch (ConnectionNotFoundException e) {
               e.printStackTrace();
            }

            exitRequested = true;
            break;
         case 64:
            GameState.screenMode = 1;
            break;
         default:
            break;
         }
         break;
      // Main menu cursor runs 0 to 6 and wraps, and entry 2 is stepped over in both directions:
      // moving up from 3 lands on 1, moving down from 1 lands on 3.
      case 1:
         switch(keysPressed) {
         case 1:
         case 8:
         case 52:
         case 56:
            --GameState.mainCursor;
            if (GameState.mainCursor < 0) {
               GameState.mainCursor = 6;
            }

            if (GameState.mainCursor == 2) {
               GameState.mainCursor = 1;
            }
            break;
         case 2:
         case 4:
         case 50:
         case 54:
            ++GameState.mainCursor;
            if (GameState.mainCursor > 6) {
               GameState.mainCursor = 0;
            }

            if (GameState.mainCursor == 2) {
               GameState.mainCursor = 3;
            }
            break;
         case 16:
         case 32:
         case 53:
            // Selections take effect only on level 3; entry 0 sets startMode 2 and the others open
            // their screens.
            if (GameState.level == 3) {
               switch(GameState.mainCursor) {
               case 0:
                  GameState.startMode = 2;
                  break;
               case 1:
                  GameState.screenMode = 2;
                  break;
               case 2:
                  GameState.screenMode = -3;
                  break;
               case 3:
                  GameState.screenMode = 4;
                  break;
               case 4:
                  GameState.screenMode = 5;
                  break;
               case 5:
                  GameState.screenMode = 6;
                  break;
               case 6:
                  GameState.screenMode = 7;
                  break;
               default:
                  break;
               }
            }
            break;
         default:
            break;
         }
         break;
      // Save pages 0 to 2, clamped; left and up raise the page, right and down lower it. A page
      // opens only if its first slot is reached: saveData[0] = 5 opens pages 0 and 1, since 5 / 4
      // is 1.
      case 2:
         switch(keysPressed) {
         case 1:
         case 8:
         case 52:
         case 56:
            ++GameState.pageCursor;
            if (GameState.pageCursor > 2) {
               GameState.pageCursor = 2;
            }
            break;
         case 2:
         case 4:
         case 50:
         case 54:
            --GameState.pageCursor;
            if (GameState.pageCursor < 0) {
               GameState.pageCursor = 0;
            }
            break;
         case 16:
         case 32:
         case 53:
            if (GameState.pageCursor <= GameState.saveData[0] / 4) {
               GameState.screenMode = 3;
            }
            break;
         case 64:
            GameState.screenMode = 1;
            break;
         default:
            break;
         }
         break;
      // Slot cursor 0 to 3, clamped; the chosen entry is slotCursor + pageCursor * 4, so page 1
      // slot 2 is entry 6.
      case 3:
         switch(keysPressed) {
         case 1:
         case 8:
         case 52:
         case 56:
            --GameState.slotCursor;
            if (GameState.slotCursor < 0) {
               GameState.slotCursor = 0;
            }
            break;
         case 2:
         case 4:
         case 50:
         case 54:
            ++GameState.slotCursor;
            if (GameState.slotCursor > 3) {
               GameState.slotCursor = 3;
            }
            break;
         case 16:
         case 32:
         case 53:
            // An entry equal to saveData[0] starts at once with startMode 1; a lower one goes to
            // confirm screen 12 first, and a higher one does nothing.
            if (GameState.saveData[0] >= GameState.slotCursor + GameState.pageCursor * 4) {
               if (GameState.slotCursor + GameState.pageCursor * 4 < GameState.saveData[0]) {
                  GameState.screenMode = 12;
                  break;
               }

               GameState.startMode = 1;
               GameState.saveData[0] = GameState.levelIndex = GameState.slotCursor + GameState.pageCursor * 4;
            }
            break;
         case 64:
            GameState.screenMode = 2;
            break;
         default:
            break;
         }

         // canAdvance marks whether the current entry is reachable, recomputed every frame from
         // the cursors.
         if (GameState.slotCursor + GameState.pageCursor * 4 <= GameState.saveData[0]) {
            GameState.canAdvance = true;
         } else {
            GameState.canAdvance = false;
         }

         // The left and right flags follow held and released keys rather than presses, so they
         // stay set while a key is kept down.
         if (isReleased(2)) {
            GameState.flagRight = false;
         } else if (isReleased(1)) {
            GameState.flagLeft = false;
         }

         if (isHeld(1)) {
            GameState.flagLeft = true;
            break;
         }

         if (isHeld(2)) {
            GameState.flagRight = true;
         }
         break;
      // Left or right flips the selected option; confirm commits both working copies into
      // GameState, back reloads them from GameState and discards the changes.
      case 4:
         switch(keysPressed) {
         case 1:
         case 2:
            if (GameState.toggleIndex == 0) {
               soundEnabled = !soundEnabled;
               break;
            }

            if (GameState.toggleIndex == 1) {
               vibrationEnabled = !vibrationEnabled;
            }
            break;
         case 4:
         case 50:
            ++GameState.toggleIndex;
            if (GameState.toggleIndex > 1) {
               GameState.toggleIndex = 0;
            }
            break;
         case 8:
         case 56:
            --GameState.toggleIndex;
            if (GameState.toggleIndex < 0) {
               GameState.toggleIndex = 1;
            }
            break;
         case 16:
         case 32:
         case 53:
            GameState.screenMode = 1;
            GameState.soundOn = soundEnabled;
            GameState.savedVibration = vibrationEnabled;
            break;
         case 64:
            GameState.screenMode = 1;
            soundEnabled = GameState.soundOn;
            vibrationEnabled = GameState.savedVibration;
            break;
         default:
            break;
         }
         break;
      // Each confirm shows the next page by snapping displayOffset to its target; after more than
      // endTick pages the counters reset and the main menu returns. Screen 6 behaves the same.
      case 5:
         switch(keysPressed) {
         case 16:
         case 32:
         case 53:
            ++elapsedTicks;
            displayOffset = displayOffsetTarget;
            if (elapsedTicks > endTick) {
               elapsedTicks = 0;
               displayOffsetTarget = 0;
               displayOffset = 0;
               GameState.screenMode = 1;
            }
            break;
         case 64:
            GameState.screenMode = 1;
            break;
         default:
            break;
         }
         break;
      case 6:
         switch(keysPressed) {
         case 16:
         case 32:
         case 53:
            ++elapsedTicks;
            displayOffset = displayOffsetTarget;
            if (elapsedTicks > endTick) {
               elapsedTicks = 0;
               displayOffsetTarget = 0;
               displayOffset = 0;
               GameState.screenMode = 1;
            }
            break;
         case 64:
            GameState.screenMode = 1;
            break;
         default:
            break;
         }
         break;
      // Exit confirmation: confirm saves record 12 before requesting exit; back returns to the
      // menu and clears the hint state.
      case 7:
         switch(keysPressed) {
         case 16:
         case 32:
         case 53:
            GameState.writeRecord(12);
            exitRequested = true;
            break;
         case 64:
            GameState.screenMode = 1;
            GameState.hintTimer = 0;
            GameState.showHints = false;
            break;
         default:
            break;
         }
         break;
      // Handled only on level 3. Option 0 returns to the menu and stores levelIndex, drawScore and
      // life into saveData; option 1 reloads record 12, reloads the level group levelIndex / 4,
      // resets lives to 3 and the score, and switches to mode 100.
      case 8:
         if (GameState.level != 3) {
            return;
         }

         switch(keysPressed) {
         case 1:
         case 8:
         case 52:
         case 56:
            --GameState.toggleIndex;
            if (GameState.toggleIndex < 0) {
               GameState.toggleIndex = 1;
            }
            break;
         case 2:
         case 4:
         case 50:
         case 54:
            ++GameState.toggleIndex;
            if (GameState.toggleIndex > 1) {
               GameState.toggleIndex = 0;
            }
            break;
         case 16:
         case 32:
         case 53:
            if (GameState.toggleIndex == 0) {
               GameState.screenMode = 1;
               GameState.hintTimer = 0;
               GameState.showHints = false;
               GameState.eventSlot[3] = 0;
               GameState.eventSlot[2] = -20;
               GameState.saveData[0] = GameState.levelIndex;
               GameState.saveData[1] = GameState.drawScore;
               GameState.saveData[3] = GameState.life;
               break;
            }

            if (GameState.toggleIndex == 1) {
               GameState.readRecord(12);
               GameState.loadGamePlay(GameState.levelIndex / 4);
               SoundPlayer.stopCurrent();
               GameState.startMode = 0;
               GameState.life = 3;
               GameState.eventSlot[3] = 0;
               GameState.eventSlot[2] = -20;
               GameState.resetScoreState();
               GameState.screenMode = 100;
            }
            break;
         default:
            break;
         }
         break;
      // Only the select bit alone (32) closes this screen.
      case 10:
         switch(keysPressed) {
         case 32:
            GameState.screenMode = 1;
            break;
         default:
            break;
         }
         break;
      // Confirm starts from the chosen entry, so saveData[0] is lowered to that entry; inputText
      // and textCursor are reset for the new run.
      case 12:
         switch(keysPressed) {
         case 16:
         case 32:
         case 53:
            GameState.startMode = 1;
            inputText = "";
            textCursor = 0;
            GameState.saveData[0] = GameState.levelIndex = GameState.slotCursor + GameState.pageCursor * 4;
            redrawPending = true;
            break;
         case 64:
            GameState.screenMode = 3;
            break;
         default:
            break;
         }
         break;
      // Sound prompt shown once loading finishes (load step 6 sets mode 13); confirm turns sound
      // on, back turns it off, and both go to the main menu.
      case 13:
         switch(keysPressed) {
         case 16:
         case 32:
         case 53:
            GameState.soundOn = true;
            soundEnabled = true;
            GameState.screenMode = 1;
            break;
         case 64:
            GameState.soundOn = false;
            soundEnabled = false;
            GameState.screenMode = 1;
            break;
         default:
            break;
         }
         break;
      // Same handling as screen -3.
      case 15:
         switch(keysPressed) {
         case 16:
         case 32:
         case 53:
            try {
               midlet.platformRequest("http://www.partner.example");
            } catch (ConnectionNotFoundException e) {
               e.printStackTrace();
            }

            exitRequested = true;
            break;
         case 64:
            GameState.screenMode = 1;
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Input while paused; settings and help return to the pause menu (mode 11) instead of the main
    * menu.
    */
   public void updateMenu() {
      switch(GameState.screenMode) {
      case 4:
         switch(keysPressed) {
         case 1:
         case 2:
            if (GameState.toggleIndex == 0) {
               soundEnabled = !soundEnabled;
            } else if (GameState.toggleIndex == 1) {
               vibrationEnabled = !vibrationEnabled;
            }
            break;
         case 4:
         case 50:
            ++GameState.toggleIndex;
            if (GameState.toggleIndex > 1) {
               GameState.toggleIndex = 0;
            }
            break;
         case 8:
         case 56:
            --GameState.toggleIndex;
            if (GameState.toggleIndex < 0) {
               GameState.toggleIndex = 1;
            }
            break;
         case 16:
         case 32:
         case 53:
            GameState.screenMode = 11;
            GameState.soundOn = soundEnabled;
            GameState.savedVibration = vibrationEnabled;
            break;
         case 64:
            GameState.screenMode = 11;
            soundEnabled = GameState.soundOn;
            vibrationEnabled = GameState.savedVibration;
            break;
         default:
            break;
         }
         break;
      case 5:
         switch(keysPressed) {
         case 16:
         case 32:
         case 53:
            ++elapsedTicks;
            displayOffset = displayOffsetTarget;
            if (elapsedTicks > endTick) {
               elapsedTicks = 0;
               displayOffsetTarget = 0;
               displayOffset = 0;
               GameState.screenMode = 11;
            }
            break;
         case 64:
            GameState.screenMode = 11;
            menuCursor = 0;
            break;
         default:
            break;
         }
         break;
      // Pause menu cursor 0 to 4 with wrap-around. Entry 0 resumes, 1 restarts the current level
      // group with 3 lives, 2 opens help, 3 opens settings, 4 loads gameplay 3, stops the sound
      // and returns to the main menu.
      case 11:
         switch(keysPressed) {
         case 1:
         case 8:
         case 52:
         case 56:
            --menuCursor;
            if (menuCursor < 0) {
               menuCursor = 4;
            }
            break;
         case 2:
         case 4:
         case 50:
         case 54:
            ++menuCursor;
            if (menuCursor > 4) {
               menuCursor = 0;
            }
            break;
         case 16:
         case 32:
         case 53:
            switch(menuCursor) {
            case 0:
               GameState.hidePauseMenu();
               break;
            case 1:
               GameState.loadGamePlay(GameState.levelIndex / 4);
               GameState.life = 3;
               menuCursor = 0;
               GameState.resetScoreState();
               GameState.hidePauseMenu();
               break;
            case 2:
               GameState.screenMode = 5;
               break;
            case 3:
               GameState.screenMode = 4;
               break;
            case 4:
               GameState.loadGamePlay(3);
               GameState.screenMode = 1;
               SoundPlayer.stopCurrent();
               GameState.hidePauseMenu();
               menuCursor = 0;
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Starts a loop thread only if none is recorded, so repeated showNotify calls don't create a
    * second one.
    */
   public void startThread() {
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

   }

   /**
    * Clearing the reference makes run exit after its current iteration.
    */
   public void stopThread() {
      this.gameThread = null;
   }

   public void run() {
      try {
         while(this.gameThread != null) {
            // tickCounter counts frames that are neither paused nor behind the warning; every 17th
            // one advances frameCounter.
            if (!GameState.warningShown && !paused) {
               ++this.tickCounter;
               if (this.tickCounter > 16) {
                  this.tickCounter = 0;
                  ++frameCounter;
               }
            }

            frameStartTime = System.currentTimeMillis();
            this.tick();
            frameElapsed = System.currentTimeMillis() - frameStartTime;
            // keep a frame period of about 80 ms
            sleepTime = 80L - frameElapsed;
            if (sleepTime > 0L) {
               Thread.sleep(sleepTime);
            }
         }
      } catch (InterruptedException e) {
         logException(e);
      }
   }

   /**
    * serviceRepaints blocks until paint has run, so the exit check sees any exitRequested set by
    * this frame's input.
    */
   public void tick() {
      this.repaint();
      this.serviceRepaints();
      // On exit the loop is stopped first, then destroyApp(true) and notifyDestroyed are called; a
      // state-change exception is ignored.
      if (exitRequested) {
         this.stopThread();

         try {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
         } catch (MIDletStateChangeException e) {
         }
      }

   }

   public final void keyPressed(int keyCode) {
      pressKey(this.mapKeyCode(keyCode));
   }

   /**
    * Sets the key in both the pending and live masks, so a key pressed and released between two
    * latches still shows in keysPressed and keysReleased even though keysHeld has it cleared.
    */
   public static void pressKey(int key) {
      if (!inputEnabled) {
         clearKeys();
         return;
      }

      pendingPressed |= key;
      keysDown |= key;
   }

   public static void releaseKey(int key) {
      if (!inputEnabled) {
         clearKeys();
         return;
      }

      pendingReleased |= key;
      keysDown &= ~key;
   }

   public final void keyReleased(int keyCode) {
      releaseKey(this.mapKeyCode(keyCode));
   }

   /**
    * Drops live and pending bits but leaves the last latched snapshot in place until the next
    * latchKeys.
    */
   public static final void clearKeys() {
      keysDown = pendingPressed = pendingReleased = 0;
   }

   // Copies the keys collected since the last frame into the per-frame state.
   private static final void latchKeys() {
      keysPressed = pendingPressed;
      keysHeld = keysDown;
      keysReleased = pendingReleased;
      pendingPressed = 0;
      pendingReleased = 0;
   }

   /**
    * True if any bit of key is set, so several keys can be tested at once, e.g. isHeld(1 | 2) for
    * left or right.
    */
   public static final boolean isPressed(int key) {
      return (keysPressed & key) != 0;
   }

   public static final boolean isReleased(int key) {
      return (keysReleased & key) != 0;
   }

   public static final boolean isHeld(int key) {
      return (keysHeld & key) != 0;
   }

   /**
    * The bit that mapKeyCode gives key code -6; getBackKey's 64 is the bit for -7.
    */
   public static final int getSelectKey() {
      return 32;
   }

   public static final int getBackKey() {
      return 64;
   }

   // Maps a device key code to the game's key bit mask.
   private int mapKeyCode(int keyCode) {
      // The soft keys are checked first so they never fall through to getGameAction.
      if (keyCode == -6) {
         return getSelectKey();
      }

      if (keyCode == -7) {
         return getBackKey();
      }

      // Keypad 4, 6, 2, 8 and 5 share the bits of left, right, up, down and fire, so the number
      // pad and the direction keys act alike; the other digits, star and pound get bits of their
      // own.
      switch(keyCode) {
      case 35:
         return 262144;
      case 42:
         return 131072;
      case 48:
         return 128;
      case 49:
         return 256;
      case 50:
         return 4;
      case 51:
         return 1024;
      case 52:
         return 1;
      case 53:
         return 16;
      case 54:
         return 2;
      case 55:
         return 16384;
      case 56:
         return 8;
      case 57:
         return 65536;
      default:
         // Other codes go through the Canvas game actions: UP to 4, LEFT to 1, RIGHT to 2, DOWN to
         // 8 and FIRE to 16; anything unknown, or a code that makes getGameAction throw, maps to
         // 0.
         int gameAction;
         try {
            gameAction = this.getGameAction(keyCode);
         } catch (IllegalArgumentException e) {
            return 0;
         }

         switch(gameAction) {
         case 1:
            return 4;
         case 2:
            return 1;
         case 5:
            return 2;
         case 6:
            return 8;
         case 8:
            return 16;
         default:
            return 0;
         }
      }
   }

   /**
    * Reads the committed setting, so toggling vibration on the settings screen has no effect until
    * it is confirmed.
    */
   public static void vibrate(int duration) {
      if (!GameState.savedVibration) {
         return;
      }

      Display.getDisplay(midlet).vibrate(duration);
   }

   public static void logException(Exception e) {
      e.printStackTrace();
   }

   public static void logMessage(String message) {
      System.out.println(new StringBuffer().append("str=").append(message).toString());
   }

   /**
    * All 50 actors are created up front and reused, so spawning never allocates.
    */
   public void initActors() {
      actors = new Actor[50];

      for(int i = 0; i < 50; ++i) {
         actors[i] = new Actor(this);
      }

      this.camera = new TileMap();
   }

   /**
    * Load steps 0 to 6 run one per call; each step's exception is printed and swallowed so later
    * steps still run. Step 4 allocates tileImages for ensureTileImage, step 5 allocates the
    * animation slots and step 6 the level masks that updateStateMasks needs, and step 6 also opens
    * the sound prompt.
    */
   public void runLoadStep(int step) {
      try {
         switch(step) {
         case 0:
            createOverlayImage();
            break;
         case 1:
            GameState.readRecord(12);
            break;
         case 2:
            SoundPlayer.create("m0.mid");
            soundIconImage = Image.createImage("/issound.png");
            break;
         case 3:
            redFrameImages[0] = Image.createImage("/hongkuang_1.png");
            redFrameImages[1] = Image.createImage("/hongkuang_2.png");
            redFrameImages[2] = Image.createImage("/hongkuang_3.png");
            redFrameImages[3] = Image.createImage("/hongkuang_4.png");
            break;
         case 4:
            this.loadImageData();
            break;
         case 5:
            this.loadModData();
            break;
         case 6:
            this.loadAddiData();
            GameState.screenMode = 13;
            this.levelLoaded = true;
            break;
         default:
            break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void loadSplashImages() {
      try {
         stringBanner = Image.createImage("/string.png");
         speakImage = Image.createImage("/speak.png");
      } catch (Exception e) {
         System.out.println("加载资源图出错");
         e.printStackTrace();
      }
   }

   /**
    * Loads "/" + name + ".png"; on an IOException the error is printed and null is returned.
    */
   public static Image loadNamedImage(String name) {
      Image image = null;

      try {
         image = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
      } catch (IOException e) {
         System.out.println(new StringBuffer().append("加载").append(name).append("图片出错").toString());
      }

      return image;
   }

   public static void releaseHudImages() {
      // Drops the references so the images can be collected; soundIconImage, which drawHudButtons
      // uses, has to be reloaded by load step 2 before it is drawn again.
      passLevelImage = passLevelFigureImage = passLevelTitleImage = pauseLogoImage = passMessageImage = gameOverImage = gameOverFigureImage = null;
      soundIconImage = null;
   }

   /**
    * img.bin entry 0 holds a 16-bit image count, that many 16-bit index entries, a 16-bit palette
    * count, then each palette as a 16-bit length and its bytes. tileImages starts empty and is
    * filled lazily by ensureTileImage.
    */
   public void loadImageData() throws Exception {
      InputStream in = this.openResource("/img.bin", 0);
      this.getResourceOffset(0);
      int imageCount = readInt16(in);
      this.imageIndex = new short[imageCount];
      tileImages = new Image[imageCount];

      for(int i = 0; i < imageCount; ++i) {
         this.imageIndex[i] = (short)readInt16(in);
      }

      int paletteCount = readInt16(in);
      this.imageData = new byte[paletteCount][];

      for(int i = 0; i < paletteCount; ++i) {
         int length = readInt16(in);
         this.imageData[i] = new byte[length];
         readFully(in, this.imageData[i], 0, length);
      }

      this.closeResource(in);
   }

   /**
    * Spawns an actor for each scene object that has none and passes the visibility test, then
    * updates all actors and the scroll.
    */
   public void spawnSceneActors() {
      for(int i = 0; i < sceneObjectCount; ++i) {
         if (actorSlots[i] == -1 && this.isSceneObjectVisible(i)) {
            spawnActor(i);
         }
      }

      this.updateActors();
      TileMap.updateScroll(true);
   }

   /**
    * Type 24 actors update before all others. Going from the end means that when an update removes
    * its actor, the actor swapped into that slot by removeActor has already been visited in this
    * pass.
    */
   public void updateActors() {
      for(int i = actorCount - 1; i >= 0; --i) {
         if (actors[i].type == 24) {
            actors[i].update();
         }
      }

      for(int i = actorCount - 1; i >= 0; --i) {
         if (actors[i].type != 24) {
            actors[i].update();
         }
      }

   }

   /**
    * Returns null for an out-of-range index and the existing actor when the object already has
    * one; otherwise takes the next free pool entry, links it both ways and loads its state from
    * the object's record.
    */
   public static Actor spawnActor(int index) {
      if (index >= 0 && index < sceneObjectCount) {
         if (actorSlots[index] == -1) {
            // bit 0x10 marks the scene object as active
            sceneData[sceneOffsets[index] + 4] |= 0x10;
            tempActor = actors[actorCount];
            tempActor.selfIndex = (short)actorCount;
            tempActor.group = index;
            tempActor.loadState(sceneData, sceneOffsets[index]);
            actorSlots[index] = actorCount;
            ++actorCount;
            return tempActor;
         }

         return actors[actorSlots[index]];
      }

      return null;
   }

   public void removeActor(Actor actor) {
      int sceneIndex = actor.group;
      // Group 9999 marks an actor with no scene object; any other actor writes its state back into
      // sceneData so a later spawn resumes from it.
      if (sceneIndex != 9999) {
         actor.save(sceneData, sceneOffsets[sceneIndex]);
         actorSlots[sceneIndex] = -1;
      }

      // The last active actor is swapped into the freed slot to keep the active ones packed. With
      // 5 active, removing index 1 moves actor 4 to slot 1, fixes its selfIndex and scene link,
      // and parks the removed actor at 4 before it is reset.
      --actorCount;
      if (actor.selfIndex != actorCount) {
         // move the last active actor into the freed slot
         short slot = actor.selfIndex;
         actors[slot] = actors[actorCount];
         actors[slot].selfIndex = slot;
         actors[actorCount] = actor;
         if (actors[slot].group != 9999) {
            actorSlots[actors[slot].group] = (byte)slot;
         }
      }

      actor.reset();
   }

   /**
    * Resets every pool entry, not only the active ones.
    */
   public static void clearActors() {
      for(int i = 0; i < 50; ++i) {
         actors[i].reset();
      }

      actorCount = 0;
   }

   /**
    * Group 9999 is always visible. Otherwise the object must have flag 16 set; flag 8 then makes
    * it always visible, and kinds 9, 10 and 11 are visible whenever a focus exists.
    */
   public boolean isSceneObjectVisible(int index) {
      if (index == 9999) {
         return true;
      }

      int kind = Actor.readSceneValue(index, 2, 1);
      slotOffset = sceneOffsets[index];
      slotFlags = sceneData[slotOffset + 4];
      if ((slotFlags & 16) == 0) {
         return false;
      }

      if ((slotFlags & 8) != 0) {
         return true;
      }

      if (TileMap.focus == null) {
         return false;
      }

      // Other kinds must overlap the view: the values at +10 and +12 act as the object's lowest x
      // and y, those at +14 and +16 as its highest. With scrollX 100 and viewWidth 240, an object
      // spanning x 330 to 400 passes the x test since 340 >= 330 and 100 <= 400.
      if (kind != 9 && kind != 10 && kind != 11) {
         this.hitWidth = Actor.readSceneValue(index, 6, 2);
         this.hitHeight = Actor.readSceneValue(index, 8, 2);
         this.actorLeft = readShort(sceneData, slotOffset + 10);
         this.actorBottom = readShort(sceneData, slotOffset + 12);
         if (TileMap.scrollX + TileMap.viewWidth >= this.actorLeft && TileMap.scrollY + TileMap.viewHeight >= this.actorBottom) {
            this.actorRight = readShort(sceneData, slotOffset + 14);
            this.actorTop = readShort(sceneData, slotOffset + 16);
            if (TileMap.scrollX <= this.actorRight && TileMap.scrollY <= this.actorTop) {
               return true;
            }

            return false;
         }

         return false;
      }

      return true;
   }

   /**
    * Starts from pool order and runs actorCount passes of adjacent swaps; a pair is swapped only
    * when the later entry has the smaller y and the larger pool index. Two actors at indices 0 and
    * 1 with y 50 and 30 end up as 1, 0.
    */
   private void sortDrawOrder() {
      for(int i = 0; i < actorCount; ++i) {
         drawOrder[i] = i;
      }

      for(int i = 0; i < actorCount; ++i) {
         for(int j = actorCount - 1; j > 0; --j) {
            this.sortA = drawOrder[j];
            this.sortB = drawOrder[j - 1];
            this.sortKeyA = actors[this.sortA].y;
            this.sortKeyB = actors[this.sortB].y;
            if (this.sortKeyA < this.sortKeyB && this.sortA > this.sortB) {
               this.swapDrawOrder(j, j - 1);
            }
         }
      }

   }

   public void swapDrawOrder(int first, int second) {
      this.swapTemp = drawOrder[first];
      drawOrder[first] = drawOrder[second];
      drawOrder[second] = this.swapTemp;
   }

   /**
    * Paints in layers: ordinary actors by y, then the player, then the listed overlay types, then
    * the dialog for the screen mode, then the screen-specific actors, score text, dim overlay and
    * pause-menu actors.
    */
   public void drawScene() {
      this.sortDrawOrder();

      for(int i = 0; i < actorCount; ++i) {
         if (!actors[drawOrder[i]].isPlayer() && actors[drawOrder[i]].type != 23 && actors[drawOrder[i]].type != 39 && actors[drawOrder[i]].type != 25 && actors[drawOrder[i]].type != 47 && actors[drawOrder[i]].type != 48 && actors[drawOrder[i]].type != 49 && actors[drawOrder[i]].type != 50 && actors[drawOrder[i]].type != 40 && actors[drawOrder[i]].type != 42 && actors[drawOrder[i]].type != 9 && actors[drawOrder[i]].type != 10 && actors[drawOrder[i]].type != 11 && actors[drawOrder[i]].type != 52) {
            actors[drawOrder[i]].paint(currentGraphics, TileMap.scrollX, TileMap.scrollY);
         }
      }

      for(int i = 0; i < actorCount; ++i) {
         if (actors[drawOrder[i]].isPlayer()) {
            actors[drawOrder[i]].paint(currentGraphics, TileMap.scrollX, TileMap.scrollY);
         }
      }

      for(int i = 0; i < actorCount; ++i) {
         // A type 9 actor whose parameter 0 is 4 is left out here; it is painted only on the
         // settings screen by the later loop.
         if ((actors[drawOrder[i]].type == 23 || actors[drawOrder[i]].type == 39 || actors[drawOrder[i]].type == 47 || actors[drawOrder[i]].type == 25 || actors[drawOrder[i]].type == 48 || actors[drawOrder[i]].type == 9 || actors[drawOrder[i]].type == 10 || actors[drawOrder[i]].type == 11) && (actors[drawOrder[i]].type != 9 || actors[drawOrder[i]].getParam(0) != 4)) {
            actors[drawOrder[i]].paint(currentGraphics, TileMap.scrollX, TileMap.scrollY);
         }
      }

      // On the paused settings screen the whole screen is blacked out before the settings layer is
      // drawn.
      if (paused && GameState.screenMode == 4) {
         setFullClip(currentGraphics);
         currentGraphics.setColor(0);
         currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
      }

      switch(GameState.screenMode) {
      case -3:
         this.drawQuitDialog(currentGraphics);
         break;
      case 3:
         this.drawTargetInfo(currentGraphics);
         break;
      case 5:
         this.drawHelpScreen(currentGraphics);
         break;
      case 6:
         this.drawAboutScreen(currentGraphics);
         break;
      case 13:
         drawHudButtons(currentGraphics);
         break;
      default:
         break;
      }

      // On the settings screen types 40 and 9 are drawn at fixed offsets from the screen center
      // instead of the scroll position; type 52 is always drawn with the scroll position.
      for(int i = 0; i < actorCount; ++i) {
         if (GameState.screenMode == 4 && (actors[drawOrder[i]].type == 40 || actors[drawOrder[i]].type == 9)) {
            if (actors[drawOrder[i]].type == 9 && actors[drawOrder[i]].getParam(0) != 4) {
               continue;
            }

            if (GameState.level == 3) {
               actors[drawOrder[i]].paint(currentGraphics, centerX - 120, centerY - 150);
            } else {
               actors[drawOrder[i]].paint(currentGraphics, centerX, centerY - 150);
            }
         }

         if (actors[drawOrder[i]].type == 50 && GameState.level == 3) {
            if (GameState.screenMode == 8) {
               actors[drawOrder[i]].animation.draw(currentGraphics, centerX, centerY + 50, false, false, 0);
            }
         } else if (actors[drawOrder[i]].type == 52) {
            actors[drawOrder[i]].paint(currentGraphics, TileMap.scrollX, TileMap.scrollY);
         }
      }

      // Outside level 3, and only when no settings, help, about or quit screen is up, the banner
      // and the "score/target" text are drawn top-left, e.g. "12/40".
      if (GameState.level != 3) {
         if (GameState.screenMode == 4 || GameState.screenMode == 5 || GameState.screenMode == 6 || GameState.screenMode == -3) {
            return;
         }

         int textX = 55;
         int textY = 8;
         currentGraphics.setClip(0, 0, screenWidth, screenHeight);
         currentGraphics.drawImage(stringBanner, 3, 8, 20);
         currentGraphics.setColor(0);
         currentGraphics.drawString(new StringBuffer().append(String.valueOf(GameState.drawScore)).append("/").append(GameState.targetScores[GameState.levelIndex]).toString(), textX, textY, 20);
      }

      // The flag comes from the previous frame's pause-menu loop below, so the overlay is laid
      // under the type 49 actor that the loop then repaints on top; it is cleared here and set
      // again for as long as the pause menu shows that actor.
      if (this.tilesNeedRedraw) {
         currentGraphics.setClip(0, 0, screenWidth, screenHeight);

         // The 10 by 10 overlay tile is repeated over the screen in 10-pixel steps.
         for(int y = 0; y < screenHeight; y += 10) {
            for(int x = 0; x < screenWidth; x += 10) {
               currentGraphics.drawImage(dimOverlayImage, x, y, 20);
            }
         }
      }

      this.tilesNeedRedraw = false;

      for(int i = 0; i < actorCount; ++i) {
         if (actors[drawOrder[i]].type == 42) {
            if (GameState.level == 3) {
               actors[drawOrder[i]].paint(currentGraphics, TileMap.scrollX, TileMap.scrollY);
            } else {
               actors[drawOrder[i]].paint(currentGraphics, screenWidth - TileMap.scrollX, TileMap.scrollY);
            }
         }

         if (GameState.level != 3 && paused && GameState.screenMode == 11) {
            if (actors[drawOrder[i]].type == 50) {
               actors[drawOrder[i]].animation.draw(currentGraphics, centerX, centerY + 50, false, false, 0);
            } else if (actors[drawOrder[i]].type == 49) {
               this.tilesNeedRedraw = true;
               actors[drawOrder[i]].paint(currentGraphics, TileMap.scrollX, TileMap.scrollY);
            }
         }
      }

      if (GameState.screenMode == 100 && GameState.level != 3) {
         currentGraphics.setClip(0, 0, screenWidth, screenHeight);
         currentGraphics.setColor(16777215);
         // Anchor 40 is bottom-right, so the label sits in the lower-right corner of the screen.
         currentGraphics.drawString("菜单", screenWidth, screenHeight, 40);
      }
   }

   public void drawQuitDialog(Graphics g) {
      setFullClip(g);
      g.setColor(16777215);
      g.setFont(smallFont);
      drawWrappedText(g, "是否退出游戏？", 10, (screenHeight >> 1) - 20, screenWidth - 20, screenHeight >> 1);
   }

   /**
    * x advances by the character's width plus 2 before the character is drawn, so each one lands
    * after its own width: with left 10 and a 12-pixel glyph the first is drawn at 24. Lines are 14
    * pixels apart and wrap when x passes right or on '\n'.
    */
   public static void drawWrappedText(Graphics g, String text, int left, int top, int right, int height) {
      g.setColor(16777215);
      int x = left;
      int y = top;

      for(int i = 0; i < text.length(); ++i) {
         x += Font.getFont(64, 0, 8).stringWidth(String.valueOf(text.charAt(i))) + 2;
         if (text.charAt(i) == '\n') {
            y += 14;
            x = left;
         } else {
            if (x > right) {
               x = left;
               y += 14;
            }

            g.drawString(new StringBuffer().append(text.charAt(i)).append("").toString(), x, y, 20);
         }
      }

   }

   /**
    * Three regions of soundIconImage: a 117-by-16 strip centered a quarter down the screen, and
    * 20-by-16 buttons taken from x 154 and x 196 for the bottom-left and bottom-right corners.
    */
   public static void drawHudButtons(Graphics g) {
      drawImagePart(centerX - 58, screenHeight >> 2, 117, 16, 0, 0, soundIconImage, g);
      drawImagePart(10, screenHeight - 20, 20, 16, 154, 0, soundIconImage, g);
      drawImagePart(screenWidth - 30, screenHeight - 20, 20, 16, 196, 0, soundIconImage, g);
   }

   // Opens a packed resource: reads its table of entry end offsets and skips to the requested entry (-1 means the last).
   private InputStream openResource(String path, int entry) throws IOException {
      InputStream in = path.getClass().getResourceAsStream(path);
      // The table holds one 4-byte end offset per entry, and entry n starts where entry n - 1
      // ends. With ends 100, 250 and 400, entry 2 skips 250 bytes past the table.
      indexCount = readInt16(in);
      indexBuffer = new byte[indexCount * 4];
      readFully(in, indexBuffer, 0, indexCount * 4);
      int offset = 0;
      if (entry == -1) {
         entry = indexCount - 1;
      }

      if (entry > 0) {
         offset = readInt(indexBuffer, (entry - 1) * 4);
      }

      in.skip(offset);
      return in;
   }

   // Returns the byte length of an entry in the current resource's index table.
   private int getResourceOffset(int entry) {
      // With ends 100, 250 and 400, entry 1 is 250 - 100 = 150 bytes long.
      int start = 0;
      if (entry > 0) {
         start = readInt(indexBuffer, (entry - 1) * 4);
      }

      return readInt(indexBuffer, entry * 4) - start;
   }

   /**
    * Dropping the table ends the resource's use by getResourceOffset.
    */
   private void closeResource(InputStream in) throws Exception {
      in.close();
      indexBuffer = null;
   }

   /**
    * addi.bin entry 0: level count, state and animation word counts as single bytes, then per
    * level its state words, animation words as 8-byte longs and a map id byte. The loaded masks
    * start all zero, so the first updateStateMasks loads everything the level needs.
    */
   public void loadAddiData() throws Exception {
      InputStream in = this.openResource("/addi.bin", 0);
      int levelCount = readUnsignedByte(in);
      GameState.maxLevel = (byte)levelCount;
      int stateWords = readUnsignedByte(in);
      int animWords = readUnsignedByte(in);
      stateMasks = new long[levelCount][stateWords];
      currentStateMask = new long[stateWords];
      levelMapIds = new byte[levelCount];
      animMasks = new long[levelCount][animWords];
      currentAnimMask = new long[animWords];

      for(int level = 0; level < levelCount; ++level) {
         for(int word = 0; word < stateWords; ++word) {
            stateMasks[level][word] = readLong(in);
         }

         for(int word = 0; word < animWords; ++word) {
            animMasks[level][word] = readLong(in);
         }

         levelMapIds[level] = (byte)readUnsignedByte(in);
      }

      this.closeResource(in);
   }

   /**
    * mod.bin entry 0: a 16-bit count, then per entry a 16-bit frame count and four 16-bit values
    * per frame. It also allocates the 54 animation slots, which stay empty until updateStateMasks
    * fills them.
    */
   public void loadModData() throws Exception {
      InputStream in = this.openResource("/mod.bin", 0);
      this.getResourceOffset(0);
      int count = readInt16(in);
      modTable = new short[count][];

      for(int i = 0; i < count; ++i) {
         int frames = readInt16(in);
         modTable[i] = new short[frames * 4];

         for(int j = 0; j < frames * 4; ++j) {
            modTable[i][j] = (short)readInt16(in);
         }
      }

      this.closeResource(in);
      animations = new SpriteSet[54];
   }

   /**
    * Reads the animation from the stream's current position, so the caller must have the stream
    * placed at its record.
    */
   public void loadAnimation(InputStream in, int index) throws Exception {
      animations[index] = new SpriteSet();
      animations[index].load(in);
   }

   public void unloadAnimation(int index) throws Exception {
      animations[index].release();
      animations[index] = null;
   }

   /**
    * The level number selects a map.bin entry through levelMapIds, and the camera reads it from
    * there.
    */
   public void loadLevel(int level) throws Exception {
      byte mapId = levelMapIds[level];
      InputStream in = this.openResource("/map.bin", mapId);
      this.getResourceOffset(mapId);
      this.camera.load(in);
      this.closeResource(in);
   }

   /**
    * A scene entry is a 2-byte object count followed by records, each a 2-byte length plus its
    * bytes; offsets point at the length field. With two records of 20 and 8 bytes, the offsets are
    * 2 and 24.
    */
   public void loadScene(int index) throws Exception {
      InputStream in = this.openResource("/scn.bin", index);
      sceneData = new byte[this.getResourceOffset(index)];
      readFully(in, sceneData, 0, sceneData.length);
      this.closeResource(in);
      int pos = 0;
      sceneObjectCount = readShort(sceneData, 0);
      sceneOffsets = new int[sceneObjectCount];
      actorSlots = new byte[sceneObjectCount];

      // Every object starts with no actor, so spawnActor creates new ones.
      for(int i = 0; i < sceneObjectCount; ++i) {
         actorSlots[i] = -1;
      }

      pos += 2;

      for(int i = 0; i < sceneObjectCount; ++i) {
         sceneOffsets[i] = pos;
         int length = readShort(sceneData, pos);
         pos += 2;
         pos += length;
      }
   }

   /**
    * Loads a tile image on first use and keeps it until releaseTile; the index is returned
    * unchanged either way.
    */
   public int ensureTileImage(int index) {
      if (tileImages[index] != null) {
         return index;
      }

      // high byte: image file number, low byte: palette number plus one (0 = none)
      int fileId = imageIndex[index] >> 8 & 255;
      int paletteId = (imageIndex[index] & 255) - 1;
      String path = new StringBuffer().append("/i").append(fileId).append(".png").toString();
      if (paletteId < 0) {
         tileImages[index] = loadImage(path);
      } else {
         tileImages[index] = loadPaletteImage(path, this.imageData[paletteId]);
      }

      return index;
   }

   /**
    * Same name change as loadPackedImage, applied only in packed mode and never to logo paths.
    */
   public static String resolveResourcePath(String path) {
      if (!isLogoPath(path) && resourceMode == 1) {
         int dot = path.indexOf(".");
         path = new StringBuffer().append(path.substring(0, dot)).append(imageSuffixes[1]).toString();
      }

      return path;
   }

   public static int getTileWidth(int index) {
      return tileImages[index].getWidth();
   }

   /**
    * Indices past the end of tileImages are ignored.
    */
   public static void releaseTile(int index) {
      if (index >= tileImages.length) {
         return;
      }

      if (tileImages[index] != null) {
         tileImages[index] = null;
      }
   }

   // Loads and releases tile images and animations so that only those flagged for the level stay in memory.
   public void updateStateMasks(int level) throws Exception {
      long[] wanted = stateMasks[level];

      for(int word = 0; word < wanted.length; ++word) {
         // Per 64-bit word, changed bits split into ones to release and ones to load. Loaded
         // 0b0110 and wanted 0b0011 give changed 0b0101: bit 2 is released and bit 0 loaded, each
         // meaning tile word * 64 + bit.
         long changed = currentStateMask[word] ^ wanted[word];
         long removed = changed & currentStateMask[word];
         long added = changed & wanted[word];

         for(int bit = 0; bit < 64; ++bit) {
            if ((removed & bitOne << bit) != 0L) {
               releaseTile(bit + word * 64);
            } else if ((added & bitOne << bit) != 0L) {
               this.ensureTileImage(bit + word * 64);
            }
         }
      }

      System.arraycopy(wanted, 0, currentStateMask, 0, currentStateMask.length);
      long[] wantedAnims = animMasks[level];
      InputStream in = this.openResource("/anim.bin", 0);
      this.getResourceOffset(0);

      // anim.bin holds 54 records, each after a 32-bit size. Every size is read and the record is
      // either skipped or consumed by loadAnimation, which must read exactly that many bytes for
      // the stream to stay aligned. With 54 animations all bits fall in word 0.
      for(int anim = 0; anim < 54; ++anim) {
         int word = anim / 64;
         long changed = currentAnimMask[word] ^ wantedAnims[word];
         long removed = changed & currentAnimMask[word];
         long added = changed & wantedAnims[word];
         int size = readInt32(in);
         if ((removed & bitOne << anim) != 0L) {
            in.skip(size);
            this.unloadAnimation(anim);
         } else if ((added & bitOne << anim) != 0L) {
            this.loadAnimation(in, anim);
         } else {
            in.skip(size);
         }
      }

      System.arraycopy(wantedAnims, 0, currentAnimMask, 0, currentAnimMask.length);
      this.closeResource(in);
   }

   /**
    * Clears scene links and resets all actors, leaving the pool empty for the next scene.
    */
   public static void resetState() {
      textDataAlt = null;
      sceneData = null;
      if (actorSlots != null) {
         for(int i = 0; i < actorSlots.length; ++i) {
            actorSlots[i] = -1;
         }
      }

      clearActors();
      actorCount = 0;
   }

   /**
    * Reads four bytes big-endian; at end of stream read() gives -1, which is stored as the byte
    * 0xFF.
    */
   public static int readInt32(InputStream in) {
      try {
         for(int i = 0; i < 4; ++i) {
            readBuffer8[i] = (byte)in.read();
         }

         return readInt(readBuffer8, 0);
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Unsigned result from 0 to 65535.
    */
   public static int readInt16(InputStream in) {
      try {
         for(int i = 0; i < 2; ++i) {
            readBuffer8[i] = (byte)in.read();
         }

         return readShort(readBuffer8, 0);
      } catch (Exception e) {
         return -1;
      }
   }

   public static int readUnsignedByte(InputStream in) {
      try {
         return in.read();
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Copies byte by byte; bytes past the end of the stream are stored as 0xFF.
    */
   public static int readFully(InputStream in, byte[] buffer, int offset, int length) {
      try {
         for(int i = 0; i < length; ++i) {
            buffer[offset + i] = (byte)in.read();
         }

         return length;
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Discards count bytes by reading them one at a time.
    */
   public static int skipBytes(InputStream in, int count) {
      try {
         for(int i = 0; i < count; ++i) {
            in.read();
         }
      } catch (Exception e) {
      }

      return -1;
   }

   // Reads an unsigned big-endian 16-bit value.
   public static final int readShort(byte[] data, int offset) {
      // Java bytes are signed, so 256 is added back for negative ones: bytes 1 and -12 give 256 -
      // 12 + 256 = 500.
      int high = data[offset++];
      if (high < 0) {
         high += 256;
      }

      int value = (high << 8) + data[offset];
      if (data[offset] < 0) {
         value += 256;
      }

      return value;
   }

   // Reads a big-endian 32-bit value.
   public static final int readInt(byte[] data, int offset) {
      int value = 0;

      // offset advances in the loop header and i in the body; bytes 0, 0, 1, 44 give 300.
      for(int i = 0; i < 4; ++offset) {
         value = (value << 8) + data[offset];
         if (data[offset] < 0) {
            value += 256;
         }

         ++i;
      }

      return value;
   }

   /**
    * Reads a modified-UTF-8 string whose 2-byte length sits at offset; any failure gives an empty
    * string.
    */
   public static final String readUTFAt(byte[] data, int offset) {
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         in.skip(offset);
         return in.readUTF();
      } catch (Exception e) {
         return "";
      }
   }

   public static long readLong(InputStream in) {
      try {
         readFully(in, readBuffer8, 0, 8);
         return bytesToLong(readBuffer8, 0);
      } catch (Exception e) {
         return -1L;
      }
   }

   /**
    * Combines the eight bytes of data most significant first; only the top byte keeps its sign.
    */
   public static final long bytesToLong(byte[] data, int offset) {
      return ((long)data[0] << 56) + ((long)(data[1] & 255) << 48) + ((long)(data[2] & 255) << 40) + ((long)(data[3] & 255) << 32) + ((long)(data[4] & 255) << 24) + ((data[5] & 255) << 16) + ((data[6] & 255) << 8) + ((data[7] & 255) << 0);
   }

   /**
    * Treats the flags as bits worth 1, 2 and 4: (true, false, true) gives 5 and (false, true,
    * false) gives 2.
    */
   public static int flagsToIndex(boolean first, boolean second, boolean third) {
      if (first || second) {
         if (first && !second) {
            return third ? 5 : 1;
         } else if (!first && second) {
            return third ? 6 : 2;
         } else {
            return third ? 7 : 3;
         }
      } else {
         return third ? 4 : 0;
      }
   }

   public static void drawClippedRegion(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics g, int transform) {
      drawRegionTransformed(x, y, width, height, srcX, srcY, image, g, transform);
   }

   /**
    * Negative sizes draw nothing. The switch maps the game's codes onto Sprite transforms: 1
    * mirror, 2 mirror with 180 rotation, 3 rotation by 180, and 4 to 7 the quarter turns, whose
    * clip swaps width and height.
    */
   public static void drawRegionTransformed(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics g, int transform) {
      if (width >= 0 && height >= 0) {
         clipWidth = width;
         clipHeight = height;
         // convert the game's transform codes to Sprite transform constants
         switch(transform) {
         case 1:
            transform = 2;
            break;
         case 2:
            transform = 1;
            break;
         case 3:
            transform = 3;
            break;
         case 4:
            clipWidth = height;
            clipHeight = width;
            transform = 5;
            break;
         case 5:
            clipWidth = height;
            clipHeight = width;
            transform = 4;
            break;
         case 6:
            clipWidth = height;
            clipHeight = width;
            transform = 7;
            break;
         case 7:
            clipWidth = height;
            clipHeight = width;
            transform = 6;
            break;
         default:
            break;
         }

         g.setClip(x, y, clipWidth, clipHeight);
         // Without a transform the whole image is drawn shifted so only the source rectangle falls
         // inside the clip.
         if (transform == 0) {
            g.drawImage(image, x - srcX, y - srcY, 20);
         } else {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
         }
      }
   }

   public static void fillScreen(Graphics g, int color) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(color);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Draws nothing when max is 0 or less. With width 50, value 30 and max 60, the fill is 30 * 48
    * / 60 = 24 pixels and the green part is 200 * 24 / 48 = 100, so the bar turns greener as it
    * fills.
    */
   public static final void drawProgressBar(Graphics g, int value, int max, int x, int y, int width, int height, boolean horizontal) {
      g.setClip(0, 0, screenWidth, screenHeight);
      if (max > 0) {
         g.setColor(0);
         g.drawRect(x, y, width, height);
         ++x;
         ++y;
         --width;
         --height;
         int innerWidth = width;
         int innerHeight = height;
         if (horizontal) {
            --width;
            int fill = value * width / max;
            if (fill > width) {
               fill = width;
            }

            int clamped = fill < 0 ? 0 : fill;
            g.setColor(127, 200 * clamped / width, 0);
            g.fillRect(x, y, clamped, innerHeight);
         } else {
            --height;
            int fill = value * height / max;
            if (fill > height) {
               fill = height;
            }

            int clamped = fill < 0 ? 0 : fill;
            g.setColor(127, 200 * clamped / height, 0);
            g.fillRect(x, y + height - clamped + 1, innerWidth, clamped);
         }
      }
   }

   /**
    * Clips to the target rectangle and shifts the image so that the source point (srcX, srcY)
    * lands on (x, y).
    */
   public static void drawImagePart(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics g) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 20);
   }

   /**
    * A negative outline color skips the outline; otherwise the text is drawn once down-right and
    * once up-left in the outline color, then on top in the main color.
    */
   public static void drawOutlinedText(String text, Graphics g, int x, int y, int color, int outlineColor, int anchor) {
      setFullClip(g);
      g.setFont(smallFont);
      if (outlineColor >= 0) {
         g.setColor(outlineColor);
         g.drawString(text, x + 1, y + 1, anchor);
         g.drawString(text, x - 1, y - 1, anchor);
      }

      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * An out-of-range id is logged and yields the four-character string "null", not a null
    * reference.
    */
   public static String getText(int id) {
      if (id >= 0 && id < textData.length) {
         return textData[id];
      } else {
         logMessage("m_txtData ID 越界! strID: " + id + " , length: " + textData.length);
         return "null";
      }
   }

   /**
    * Left and right move the offset by 4, up and down by 1.
    */
   public static void adjustScroll() {
      switch(keysPressed) {
      case 1:
      case 8192:
         scrollOffset -= 4;
         break;
      case 2:
      case 2048:
         scrollOffset += 4;
         break;
      case 4:
      case 512:
         --scrollOffset;
         break;
      case 8:
      case 32768:
         ++scrollOffset;
         break;
      default:
         break;
      }

   }

   public static void clearFrame() {
   }

   /**
    * Shows the target score for the entry under the save cursors, slotCursor + pageCursor * 4.
    */
   public void drawTargetInfo(Graphics g) {
      g.setColor(16777215);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawString("目标躲避数", screenWidth >> 1, screenHeight >> 1, 17);
      g.drawString(String.valueOf(GameState.targetScores[GameState.slotCursor + GameState.pageCursor * 4]), screenWidth >> 1, (screenHeight >> 1) + 20, 17);
   }

   public static void setFullClip(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   public void drawHelpScreen(Graphics g) {
      setFullClip(g);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(16711680);
      g.setFont(smallFont);
      g.drawString(" 帮       助 ", centerX, 10, 17);
      // The offset grows 3 pixels per frame and jumps from above 150 to -150, so the text scrolls
      // up and starts again from below.
      this.scrollPos += this.scrollStep;
      if (this.scrollPos > 150) {
         this.scrollPos = -150;
      }

      g.setClip(0, 35, screenWidth, screenHeight - 50);
      String text = "  游戏玩法：\n" + "  玩家需要左右移动来躲避屏幕中飞出的刀子，并坚持一段时间才能过关。\n" + "  游戏操作：\n" + "  方向键左、右或数字键 4 、6控制人物左右移动。";
      drawWrappedText(g, text, 5, 30 - this.scrollPos, screenWidth - 20, screenHeight - 50);
   }

   private void drawAboutScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(16711680);
      g.setFont(smallFont);
      g.drawString("关        于", centerX, 10, 17);
      g.setColor(16777215);
      // The offset shrinks 3 pixels per frame and jumps from below -250 to 250, so the lines
      // scroll up and reappear from the bottom.
      creditsPos -= creditsStep;
      if (creditsPos < -250) {
         creditsPos = 250;
      }

      g.setClip(0, 30, screenWidth, screenHeight - 60);
      g.drawString("让刀子飞", centerX, 60 + creditsPos, 17);
      g.drawString("版本:v1.0", centerX, 80 + creditsPos, 17);
      g.drawString("运营商:", centerX, 100 + creditsPos, 17);
      g.drawString("示例游戏", centerX, 120 + creditsPos, 17);
      g.drawString("样板工作室", centerX, 140 + creditsPos, 17);
      g.drawString("客服电话:555-0100", centerX, 160 + creditsPos, 17);
      g.drawString("客服邮箱：", centerX, 180 + creditsPos, 17);
      g.drawString("support@game.example", centerX, 200 + creditsPos, 17);
      g.drawString("感谢您的支持。", centerX, 220 + creditsPos, 17);
      g.drawString("官方合作网站：", centerX, 240 + creditsPos, 17);
      g.drawString("wap.partner.example", centerX, 260 + creditsPos, 17);
      g.drawString("http://www.partner.example", centerX, 280 + creditsPos, 17);
   }

   // Builds a small translucent black tile used to dim the screen.
   public static void createOverlayImage() {
      // A new mutable image is white, so it is filled black to give every pixel the same opaque
      // color before the tint is added.
      dimOverlayImage = Image.createImage(10, 10);
      Graphics g = dimOverlayImage.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, dimOverlayImage.getWidth(), dimOverlayImage.getHeight());
      dimOverlayImage = tintImage(-2013265920, dimOverlayImage);
   }

   // Adds the given ARGB value to every non-transparent pixel; transparent pixels become fully transparent.
   public static Image tintImage(int tint, Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int size = width * height;
      int[] source = new int[size];
      int[] result = new int[size];

      // If getRGB fails, the trace is printed and the zeroed source turns into a fully transparent
      // image.
      try {
         image.getRGB(source, 0, width, 0, 0, width, height);
      } catch (Exception e) {
         e.printStackTrace();
      }

      for(int i = 0; i < size; ++i) {
         // Pixels with alpha 0 keep the array's default of 0; createRGBImage with processAlpha
         // true keeps the computed alpha of the others.
         if (source[i] >> 24 != 0) {
            result[i] = source[i] + tint;
         }
      }

      return Image.createRGBImage(result, width, height, true);
   }

   /**
    * Both images are drawn under a clip set to the first image's bounds at (x, y), so the second,
    * offset by 30 and 70, shows only where it overlaps that area.
    */
   public static void drawImagePair(Image first, Image second, int x, int y, int anchor) {
      int offsetX = 30;
      int offsetY = 70;
      currentGraphics.setClip(x, y, first.getWidth(), first.getHeight());
      currentGraphics.drawImage(first, x, y, anchor);
      currentGraphics.drawImage(second, x + offsetX, y + offsetY, anchor);
   }
}
