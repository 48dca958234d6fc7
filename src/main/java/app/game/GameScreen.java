/*
 * Full-screen canvas singleton that runs the game loop on its own thread. Each frame it times
 * itself, passes the mapped key and pointer state to Background and WorldView, and paints the
 * world, the background, a wait meter and three scrolling text lines. It then flushes, drives the
 * network manager and sleeps for the rest of the frame budget. The input callbacks only write
 * shared static fields, mainly gameState: its units digit is the key phase and gameState / 10 is
 * the pointer phase, which the loop reads and advances. getInstance must run first; it wires the
 * managers, sets up networking and starts the loop thread.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

import lib.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
   public static GameScreen instance;
   public static byte mode;
   public static short screenWidth;
   public static short screenHeight;
   private lib.Thread gameThread;
   private lib.Thread animThread;
   public Graphics graphics;
   /**
    * Raw platform key codes read by loadKeyMap; each slot pairs with the same index in
    * Strings.keyCodes, and mapKeyCode searches slots 0 to 18.
    */
   private short[] keyCodes = new short[45];
   /**
    * Time of the last pointer press; pointerReleased moves it 500 ms back so the drag window and
    * the loop's 200 ms check both count the press as old.
    */
   private long pressTime = 0L;
   /**
    * frameCount and totalFrameTime form the running frame-time average in run; reportCounter paces
    * how often that average is sent.
    */
   long frameCount;
   long reportCounter;
   long totalFrameTime;
   private long lastBlinkTime;
   private Resources loadingBar;
   private Resources loadingBarBg;
   private Resources loadingBarCap;
   private Resources splashImage;
   private boolean splashDone;
   /**
    * Scroll offsets in pixels for the message, title and status lines; render lowers each by 3 per
    * frame and resets it to 0 once its text is gone.
    */
   private int messageOffset;
   private int titleOffset;
   private int statusOffset;
   /**
    * Either flag makes the loop refresh GameMap, but the loop clears only dirty, so a set
    * flushPending refreshes every frame until something else clears it.
    */
   public static boolean dirty;
   public static boolean flushPending;
   public static int keyHeld;
   public static short lastKeyCode;
   public static short currentKey;
   public static short heldKey;
   public static int pointerX;
   public static int pointerY;
   public static int pressX;
   public static int pressY;
   public static int loadPercent;
   public static int dragDy;
   public static int dragDx;
   /**
    * Units digit: 0 idle, 1 key down, 2 released before the loop saw it, 4 held and already seen.
    * Tens part: 0 idle, 16 pressed, 64 long press, 32 tap released, 128 vertical drag, 352
    * horizontal drag.
    */
   public static int gameState;
   public static short defaultX;
   public static short defaultY;
   public static boolean showingResult;
   public static boolean showingLoad;
   public static long startTime;
   public static int menuState;

   static {
      Static.regClass(3);
      cinitclone();
   }

   public GameScreen() {
      super(false);
      this.messageOffset = this.titleOffset = this.statusOffset = 0;
      this.lastBlinkTime = 0L;
      this.frameCount = 0L;
      this.reportCounter = 0L;
      this.totalFrameTime = 0L;
      this.splashDone = false;
      this.animThread = null;
      this.setFullScreenMode(true);
      screenWidth = (short)this.getWidth();
      screenHeight = (short)this.getHeight();
      this.graphics = this.getGraphics();
      this.graphics.setFont(Strings.font);
      // Text is drawn at screenWidth + offset, so this first offset starts the first message a
      // full screen width past the right edge; later messages start at 0, right at the edge.
      this.messageOffset = screenWidth;
   }

   /**
    * Builds the canvas, links the managers, prepares networking and measures the font before the
    * loop thread starts, because the loop uses all of these on its first frame.
    */
   public static GameScreen getInstance() {
      if(instance == null) {
         instance = new GameScreen();
         instance.initManagers();
         Background.setState(2);
         GameRegistry.initLists();
         NetworkManager.setup();
         NetworkManager.prepare();
         Draw.fontHeight = Draw.measureText(Strings.font, "N");
         NetworkManager.getInstance().openConnections();
         instance.startGameThread();
      }

      return instance;
   }

   // Draws text scrolled in from the right edge; returns null once it has left the screen.
   private String drawScrollingText(Graphics g, String text, int offset, int y) {
      String result = text;
      if(text != null) {
         int color = Strings.paletteColors[2];
         if(GameRegistry.scrollTextColor != 0) {
            color = GameRegistry.scrollTextColor;
         }

         // The text spans screenWidth + offset to screenWidth + offset + textWidth and is drawn
         // until its right end passes x = 0. With screenWidth 176, textWidth 60 and offset -200,
         // left = 0 and right = 36, so the box and clip are 36 pixels wide.
         int textWidth = Strings.font.stringWidth(text);
         if(screenWidth + offset + textWidth > 0) {
            int left;
            if(screenWidth + offset < 0) {
               left = 0;
            } else {
               left = screenWidth + offset;
            }

            int right;
            if(-offset > textWidth) {
               right = screenWidth - (-offset - textWidth);
            } else {
               right = screenWidth;
            }

            int clipWidth = right - left;
            Draw.drawBevelBox(g, left, y, clipWidth, Strings.lineHeight, screenWidth, 0);
            Draw.saveClip(g);
            g.setClip(left, y, clipWidth, Strings.lineHeight);
            Draw.drawShadowText(g, text, offset + screenWidth, y, color, color);
            Draw.restoreClip(g);
            result = text;
         } else {
            // A null text also returns null, so render keeps resetting that line's offset to 0
            // while nothing is queued.
            GameRegistry.scrollTextColor = 0;
            result = null;
         }
      }

      return result;
   }

   static lib.Thread setAnimThread(GameScreen screen, lib.Thread thread) {
      screen.animThread = thread;
      return thread;
   }

   /**
    * Raw codes found in slots 9 to 18 are recorded in lastKeyCode when remember is set. Among
    * those, only the slot 14 code returns a value, Strings.keyCodes[6]; the rest return the
    * fallback. Codes not found there are then looked up in slots 0 to 8. Anything still unmatched
    * returns -8 if the raw code was -8, else 0.
    */
   private short mapKeyCode(int keyCode, boolean remember) {
      int fallback = -8;
      int index = 9;

      short mapped;
      while(true) {
         if(index > 18) {
            mapped = 0;
            break;
         }

         if(keyCode == this.keyCodes[index]) {
            mapped = Strings.keyCodes[index];
            break;
         }

         ++index;
      }

      if(remember) {
         lastKeyCode = mapped;
      }

      if(keyCode != -8) {
         fallback = 0;
      }

      short result;
      if(mapped == Strings.keyCodes[14]) {
         result = Strings.keyCodes[6];
      } else {
         result = (short)fallback;
         if(mapped == 0) {
            for(int i = 0; i <= 8; ++i) {
               if(keyCode == this.keyCodes[i]) {
                  return Strings.keyCodes[i];
               }
            }

            return (short)fallback;
         }
      }

      return result;
   }

   static void drawLoadingFor(GameScreen screen, Graphics g) {
      screen.drawLoading(g);
   }

   public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int value, int max, int fillColor, int frameColor) {
      g.setColor(frameColor);
      g.fillRect(x, y, width, height);
      g.fillRect(x + 1, y - 1, width - 2, height + 2);
      g.setColor(fillColor);
      // The fill width scales with value / max; for example width 100, value 30 and max 60 give
      // 50. A max of 0 throws ArithmeticException.
      int filled = width * value / max;
      g.fillRect(x + 1, y + 1, filled - 2, height - 2);
      g.fillRect(x + 2, y, filled - 4, height);
   }

   /**
    * While either flag is set, every input callback ignores events and drawTimedMessage shows the
    * wait meter; the load flag clears after 4 s, and the result flag times out after 60 s.
    */
   public static void startTimer(boolean showLoad, boolean showResult) {
      startTime = System.currentTimeMillis();
      showingLoad = showLoad;
      showingResult = showResult;
   }

   /**
    * Bounds are inclusive, so x == screenWidth or y == screenHeight still counts as inside.
    */
   public static boolean isInside(int x, int y) {
      boolean inside;
      if(x >= 0 && y >= 0 && x <= screenWidth && y <= screenHeight) {
         inside = true;
      } else {
         inside = false;
      }

      return inside;
   }

   // Reads the key map file; falls back to the built-in defaults when nothing could be read.
   public static short[] loadKeyMap() {
      short[] keys = new short[45];
      int count = 0;
      try {
         DataReader reader = new DataReader(Strings.pathSegments[0] + "keys.o");

         while(reader.hasNext()) {
            // Each value is narrowed to a byte, so values above 127 come back negative. Reading
            // more than 45 values throws out of bounds; the catch keeps the entries read so far.
            keys[count] = (byte)reader.readNext();
            ++count;
         }
      } catch (Exception e) {
      }

      if(count == 0) {
         // Only slots 0 to 18 get defaults; the rest stay 0.
         for(int i = 0; i < 19; ++i) {
            keys[i] = Strings.keyCodes[i];
         }
      }

      return keys;
   }

   public static void resetPointer() {
      pointerX = defaultX;
      pointerY = defaultY;
      // Keeping only the units digit and then calling resetState leaves gameState at 0 and clears
      // all key fields as well.
      gameState %= 10;
      resetState();
   }

   private void drawTimedMessage(Graphics g) {
      if(showingResult || showingLoad) {
         if(System.currentTimeMillis() - this.lastBlinkTime > 100L) {
            this.lastBlinkTime = System.currentTimeMillis();
         }

         Draw.drawMeter(GameRegistry.waitTemplate, -1, screenWidth / 2, screenHeight / 2, g);
         // startTime is set by startTimer; on timeout the result overlay hands off to
         // NetworkManager.enterServer with a connection-timeout message.
         if(System.currentTimeMillis() - startTime >= 4000L) {
            showingLoad = false;
         }

         if(showingResult && System.currentTimeMillis() - startTime >= 60000L) {
            NetworkManager.enterServer("Liên kết quá thời gian!!", true);
            showingResult = false;
         }
      }

   }

   /**
    * Links the Asset, Counter, HudPanel and NetworkManager singletons to one another; this has to
    * happen before any of them uses those fields.
    */
   private void initManagers() {
      Background.init();
      CacheCleaner.getInstance(true);
      Asset.getInstance().network = NetworkManager.getInstance();
      Asset.getInstance().counter = Counter.getInstance();
      Asset.getInstance().hudPanel = HudPanel.getInstance();
      Counter.getInstance().asset = Asset.getInstance();
      Counter.getInstance().hudPanel = HudPanel.getInstance();
      HudPanel.getInstance().asset = Asset.getInstance();
      HudPanel.getInstance().counter = Counter.getInstance();
      HudPanel.getInstance().network = NetworkManager.getInstance();
   }

   private void drawLoading(Graphics g) {
      try {
         // The four images are created together on the first call, or after disposeImages has
         // cleared them.
         if(this.splashImage == null) {
            this.splashDone = false;
            this.loadingBar = new Resources(5001);
            this.loadingBarBg = new Resources(5002);
            this.loadingBarCap = new Resources(5003);
            this.splashImage = new Resources(5010003);
         }

         if(this.splashImage != null) {
            if(this.splashDone) {
               // Once a pending screen has been painted, later frames clip the black fill and
               // splash to the bottom 20 pixels, so that screen stays visible.
               g.setClip(0, screenHeight - 20, screenWidth, 20);
            } else {
               g.setClip(0, 0, screenWidth, screenHeight);
            }

            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.splashImage.draw(g, (screenWidth - 96) / 2, 10, 0);
            if(HudPanel.getInstance().pendingKey != null) {
               Screen screen = HudPanel.getInstance().createScreen(Counter.getInstance().lookup("", HudPanel.getInstance().pendingKey));
               if(screen != null) {
                  HudPanel.getInstance().pendingKey = null;
                  this.splashDone = true;
                  screen.paint(g);
               }
            }
         }

         if(this.loadingBar != null) {
            int y = screenHeight - this.loadingBar.getHeight();
            int x = (screenWidth - 240) / 2;
            // The bar is 240 pixels wide and centred; 50% fills 120 pixels. The 26-pixel cap is
            // centred on the fill edge and is drawn only when the fill is between 14 and 219
            // pixels.
            int filled = loadPercent * 240 / 100;
            this.loadingBarBg.draw(g, x, y, 0);
            g.setClip(x, y, filled, 100);
            this.loadingBar.draw(g, x, y, 0);
            if(filled > 13 && filled < 220) {
               g.setClip(x + filled - 13, y, 26, 100);
               this.loadingBarCap.draw(g, x + filled - 13, y, 0);
            }
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         String text = "Đang tải " + loadPercent + "%";
         int textWidth = Strings.font.stringWidth(text);
         g.setColor(16777215);
         // Shift binds more loosely than minus, so this is (screenWidth - textWidth) / 2, which
         // centres the text.
         g.drawString(text, screenWidth - textWidth >> 1, screenHeight - 20, 0);
      } catch (Exception e) {
      }

   }

   protected void pointerPressed(int x, int y) {
      if(!showingResult && !showingLoad) {
         pressX = x;
         pressY = y;
         dragDy = 0;
         this.pressTime = System.currentTimeMillis();
         pointerX = x;
         pointerY = y;
         // Keeps the key phase and sets pointer phase 16. The loop holds the position back for 200
         // ms and then promotes the press to 64.
         gameState = gameState % 10 + 160;
      }

   }

   protected void pointerDragged(int x, int y) {
      if(!showingResult && !showingLoad) {
         // Within 500 ms of the press, or once a drag has begun, moving more than 10 pixels picks
         // the drag axis, and vertical is checked first. For example, a press at (50,100) dragged
         // to (52,130) gives 128 and dragDy 30. Later moves over 15 pixels cancel the press
         // instead.
         if(System.currentTimeMillis() - this.pressTime < 500L || gameState / 10 == 128 || gameState / 10 == 352) {
            if(Math.abs(pressY - y) > 10) {
               gameState = gameState % 10 + 1280;
            } else if(Math.abs(pressX - x) > 10) {
               gameState = gameState % 10 + 3520;
            }

            if(gameState / 10 == 128) {
               // Setting -1 hides the pointer from the loop, so a drag is never dispatched as a
               // tap.
               pointerX = -1;
               pointerY = -1;
               dragDy = y - pressY;
            } else if(gameState / 10 == 352) {
               pointerX = -1;
               pointerY = -1;
               dragDx = x - pressX;
            }
         } else if(Math.abs(pressX - x) > 15 || Math.abs(pressY - y) > 15) {
            gameState = gameState % 10 + 0;
         }
      }

   }

   protected void pointerReleased(int x, int y) {
      if(!showingResult && !showingLoad) {
         // Ages the press so the next drag cannot start a new drag axis and the loop's 200 ms hold
         // no longer applies.
         this.pressTime -= 500L;
         switch(gameState / 10) {
         case 0:
         case 128:
            resetPointer();
            break;
         case 16:
         case 64:
            // A press or long press becomes a tap at the release point; the loop dispatches it
            // once and then resets the pointer. A horizontal drag phase is left as it is.
            gameState = gameState % 10 + 320;
            pointerX = x;
            pointerY = y;
            break;
         default:
            break;
         }

         return;
      }

      resetPointer();
   }

   @Override
   public void keyPressed(int keyCode) {
      if(!showingResult && !showingLoad) {
         keyHeld = keyCode;
         currentKey = this.mapKeyCode(keyCode, true);
         heldKey = currentKey;
         // Key phase 1 keeps the pointer phase in the tens.
         gameState = gameState / 10 * 10 + 1;
      }

   }

   @Override
   public void keyReleased(int keyCode) {
      if(!showingResult && !showingLoad) {
         // Only the release of the key recorded as held counts. If the loop has not yet seen the
         // press (phase 1), it becomes 2 so one frame still sees the key. If the loop has already
         // seen it (phase 4), everything is cleared.
         if(keyHeld == keyCode) {
            keyHeld = 0;
            switch(gameState % 10) {
            case 1:
               gameState = gameState / 10 * 10 + 2;
               break;
            case 4:
               resetState();
               break;
            default:
               break;
            }
         }
      } else {
         resetState();
      }

   }

   private static void resetState() {
      // Clears the key phase digit only; the pointer phase survives.
      gameState = gameState / 10 * 10;
      lastKeyCode = 0;
      currentKey = 0;
      heldKey = 0;
      keyHeld = 0;
   }

   /**
    * Must run only after drawLoading has created the images; the next drawLoading call recreates
    * them.
    */
   public void disposeImages() {
      this.loadingBar.unload();
      this.loadingBarBg.unload();
      this.loadingBarCap.unload();
      this.loadingBar = null;
      this.loadingBarBg = null;
      this.loadingBarCap = null;
      this.splashImage.unload();
      this.splashImage = null;
      this.splashDone = false;
   }

   public void setLoadPercent(int percent) {
      // Zero is ignored. The first non-zero value below the 50% mark, with no animation thread
      // yet, starts LoadingThread. The value is then capped at 100.
      if(percent != 0) {
      if (animThread == null && loadPercent < 50) {
         loadPercent = 1;
         startLoadingThread();
      }
         loadPercent = percent;
         loadPercent = (loadPercent > 100) ? 100 : loadPercent;
      }

   }

   public void render(Graphics g) {
      String text;
      // Paint order is background fill, world, Background layer, wait meter, then text lines at
      // three line heights down, at the top, and 30 pixels above mid-screen.
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(Strings.bannerColor);
      g.fillRect(0, 0, screenWidth, screenHeight);
      WorldView.paint(g);
      Background.paint(g);
      this.drawTimedMessage(g);
      text = GameRegistry.pendingMessage;
      int offset = this.messageOffset - 3;
      this.messageOffset = offset;
      if(this.drawScrollingText(g, text, offset, Strings.lineHeight * 3) == null) {
         GameRegistry.pendingMessage = null;
         this.messageOffset = 0;
      }

      text = GameRegistry.lastTitle;
      offset = this.titleOffset - 3;
      this.titleOffset = offset;
      if(this.drawScrollingText(g, text, offset, 0) == null) {
         GameRegistry.lastTitle = null;
         this.titleOffset = 0;
      }

      text = GameRegistry.statusText;
      offset = this.statusOffset - 3;
      this.statusOffset = offset;
      if(this.drawScrollingText(g, text, offset, screenHeight / 2 - 30) == null) {
         GameRegistry.statusText = null;
         this.statusOffset = 0;
      }

   }

   private void startGameThread() {
      // Guarded so repeated calls never start a second loop thread.
      if(this.gameThread == null) {
         this.gameThread = new lib.Thread(this);
         this.gameThread.start();
      }

   }

   private void startLoadingThread() {
      this.animThread = new LoadingThread(this);
      this.animThread.start();
   }

   @Override
   public void run() {
      heldKey = 0;
      currentKey = 0;
      pointerX = defaultX;
      pointerY = defaultY;
      // The key map is read on the loop thread, before the first frame maps any key.
      this.keyCodes = loadKeyMap();
      long frameStart = 0L;
      NetworkManager network = NetworkManager.getInstance();

      while(this.gameThread != null) {
         try {
            // Running average of the frame time over the last 1000 frames.
            if(frameStart > 0L) {
               ++this.frameCount;
               this.totalFrameTime = System.currentTimeMillis() - frameStart + this.totalFrameTime;
               if(this.frameCount > 1000L) {
                  // Past 1000 frames, one average is dropped per frame, so the count stays at
                  // 1000. For example, a total of 40040 over 1001 frames loses 40 and leaves an
                  // average of 40 ms.
                  this.totalFrameTime -= this.totalFrameTime / this.frameCount;
                  --this.frameCount;
               }

               long average = this.totalFrameTime / this.frameCount;
               // The average is sent once every 1002 frames.
               if(this.reportCounter > 1000L) {
                  this.reportCounter = 0L;
                  network.sendTimestamp(average);
               } else {
                  ++this.reportCounter;
               }
            }

            frameStart = System.currentTimeMillis();
            short previousKey = currentKey;
            short previousLastKey = lastKeyCode;
            int x = -1;
            int y = -1;
            // Pointer coordinates are withheld as -1 for 200 ms after a press, so a press that
            // turns into a drag is never dispatched as a tap.
            if(frameStart - this.pressTime > 200L) {
               x = pointerX;
               y = pointerY;
            }

            Background.dispatchPointer(heldKey, currentKey, x, y);
            WorldView.update(currentKey, x, y);
            // A key still unchanged after dispatchPointer was not consumed by it. Phase 1 moves to
            // 4, and a key already released (phase 2) is cleared.
            if(currentKey != 0 && previousKey == currentKey || lastKeyCode != 0 && previousLastKey == lastKeyCode) {
               switch(gameState % 10) {
               case 1:
                  gameState = gameState / 10 * 10 + 4;
                  lastKeyCode = 0;
                  currentKey = 0;
                  break;
               case 2:
                  resetState();
                  break;
               default:
                  break;
               }
            }

            // These cases apply only when the position was dispatched this frame and is unchanged.
            // A press held past 200 ms becomes a long press, a released tap is cleared, and a
            // vertical drag restores the default pointer.
            if(pointerX != -1 && x == pointerX && pointerY != -1 && y == pointerY) {
               switch(gameState / 10) {
               case 16:
                  if(frameStart - this.pressTime > 200L) {
                     gameState = gameState % 10 + 640;
                  }
                  break;
               case 32:
                  resetPointer();
                  break;
               case 128:
                  pointerX = defaultX;
                  pointerY = defaultY;
                  break;
               default:
                  break;
               }
            }

            if(dirty || flushPending) {
               GameMap.getInstance().refresh();
               dirty = false;
            }

            this.render(this.graphics);
            this.flushGraphics();
            network.update();
            // NetworkManager.baseTime paces onSecond to roughly once per second of wall time.
            if(System.currentTimeMillis() - NetworkManager.baseTime > 1000L) {
               network.onSecond();
               NetworkManager.baseTime = System.currentTimeMillis();
            }

            network.poll();
            // Sleeps for whatever is left of the Strings.frameTime frame budget in
            // milliseconds. Frames longer than the budget run back to back.
            long delay = Strings.frameTime - (System.currentTimeMillis() - frameStart);
            if(delay > 0L) {
               lib.Thread.sleep(delay);
            }

            network.postFrame();
         } catch (Exception e) {
            dirty = false;
         }
      }

   }

   public void sizeChanged(int width, int height) {
      screenWidth = (short)width;
      screenHeight = (short)height;
   }

   /**
    * Sets the static defaults; the 176 x 208 size holds only until the constructor reads the real
    * canvas size.
    */
   public static void cinitclone() {
      screenWidth = 176;
      screenHeight = 208;
      keyHeld = 0;
      pressX = -1;
      pressY = -1;
      dragDy = 0;
      dragDx = 0;
      gameState = 0;
      defaultX = -1;
      defaultY = -1;
      showingResult = false;
      showingLoad = false;
      startTime = 0L;
      menuState = 0;
      dirty = false;
      flushPending = false;
      loadPercent = 0;
   }
}
