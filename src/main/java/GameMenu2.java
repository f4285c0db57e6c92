/*
 * Drives the screens of a MIDP game canvas: enterState tears down the current layer and builds a
 * splash screen, the main menu (slot buttons plus an options strip), the paged help screen or the
 * game screen, then records the id in state. handleKey starts slide animations and moves state to
 * a transient value (12, 13, 17, 18 or 21). onFrame then changes the slide speed each frame,
 * onWidgetEvent swaps the shown item at the slide midpoint and restores the idle state at the end,
 * and onScheduledEvent carries out a pressed item after its delay. While the game is paused, the
 * game layer is kept in suspendedScreen, the menu is built around it, and resuming puts it back.
 * Best scores per slot and the full-screen flag are kept in a single record-store record; help
 * text comes from a properties resource and sounds from an indexed audio pack.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class GameMenu2 extends GameCanvas implements CardPileListener {

  /**
   * Game clip rectangle saved by pauseGame and restored when enterState resumes the paused game.
   */
  private int[] savedClip;
  /**
   * Maps a sound name to the id returned by the sound loader; only successful loads are stored, so
   * a failed name is tried again on the next request.
   */
  private Hashtable audioIds = new Hashtable();
  /**
   * Vertical position of the options strip, -1 until the first build; later builds reuse it so the
   * strip does not move between rebuilds.
   */
  private int menuScrollY = -1;
  public static int pendingSoundId = -1;
  /**
   * Id of the "click" sound, or -1 if it could not be loaded.
   */
  public static int clickSoundId = -1;
  public String statusText = "";
  /**
   * The paused game layer while the menu is shown over it, null otherwise; many branches below
   * build a reduced menu or resume instead of starting anew when it is set.
   */
  private Component suspendedScreen;
  /**
   * Colours are RGB triples, each channel 0 to 255.
   */
  public static final int[] bgColor = new int[]{0, 0, 24};
  public static final int[] helpBackgroundColor = new int[]{8, 39, 45};
  public static final int[] highlightColor = new int[]{197, 182, 140};
  public Font pageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public Font headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private Widget helpScroller;
  /**
   * Zero-based help page on display; helpLineCount is the number of pages found in the properties.
   */
  private int helpIndex;
  private int helpLineCount;
  private Vector helpLines;
  private Sprite helpImageSprite;
  private Image helpImage;
  private SpriteLayer helpSprite;
  private Component helpLayer;
  private Component helpBackLayer;
  private int instructionsWidth;
  private SpriteLayer upArrow;
  private SpriteLayer downArrow;
  private SpriteLayer rightArrow;
  private SpriteLayer leftArrow;
  /**
   * Height of the current help page content plus its gaps; compared with the screen height less
   * two 18-pixel bands to decide whether vertical scrolling and the up/down arrows apply.
   */
  private int helpContentHeight;
  /**
   * 18 in the canvas's fixed-point format; the base for the slide speeds below.
   */
  public static final int SCROLL_UNIT = GameCanvas.toFixed(18);
  /**
   * Base slide velocity; onFrame never lets the acceleration bring a slide's speed below this
   * magnitude.
   */
  public static final int SCROLL_STEP;
  /**
   * Per-frame change in slide velocity, held with a sign in scrollAcceleration.
   */
  public static final int SMALL_STEP;
  /**
   * Also serves as the divisor in applyScale and scaleToDisplay.
   */
  public static final int LARGE_STEP;
  /**
   * Selected frame of optionsMenu; it wraps within 0 to optionCount - 1.
   */
  public int optionIndex = 0;
  public int optionCount = 0;
  /**
   * Selected game slot. onWidgetEvent computes it as columnIndex + rowIndex * 3, and since
   * rowIndex always wraps back to 0 it stays in 0 to 2, which also indexes savedProgress.
   */
  public int currentSlot = 0;
  public int rowIndex = 0;
  public int columnIndex = 0;
  /**
   * Vertical position of the slot buttons at rest; the level slide returns to it.
   */
  public int rowStartY = 0;
  /**
   * Horizontal screen centre; the slot buttons come to rest here, and the options strip at
   * centerOffset, the same value.
   */
  public int centerX = GameCanvas.screenWidth / 2;
  public int centerOffset = GameCanvas.screenWidth / 2;
  /**
   * Offset of the label sprite from the button sprite, reapplied by onFrame so the label follows
   * the button.
   */
  public int labelOffsetY;
  public int labelOffsetX;
  /**
   * Added to the active slide's velocity on each frame; its sign is flipped at the slide midpoint
   * so the slide speeds up and then slows down.
   */
  public int scrollAcceleration;
  /**
   * Best score for each of the three slots, loaded by loadSave and written by saveGame.
   */
  public int[] savedProgress = new int[3];
  /**
   * Key/value pairs from /properties.txt, filled on the first getProperty call.
   */
  public Hashtable propertiesCache = null;
  public Sprite optionsMenu;
  public Sprite buttonMenu;
  public Sprite playButtonList;
  public Image[] buttonImages;
  public Sprite spinnerFrames;
  public Sprite sliderTrack;
  public Sprite[] arrowSprites;
  public Renderable[] optionItems;
  public SpriteLayer optionsSprite;
  public SpriteLayer buttonsSprite;
  public SpriteLayer labelSprite;
  public Component menuLayer;
  public Component optionsLayer;
  public Widget optionsScroller;
  public Widget playScroller;
  public Widget levelScroller;
  public Component currentLayer;
  /**
   * Screen or phase id: 1 and 2 splash, 3 and 10 slot buttons idle, 11 options idle, 12 slot
   * slide, 13 slot pressed, 17 options slide, 18 option pressed, 4 and 22 help idle, 21 help
   * slide, 7 and 20 game.
   */
  public int state;
  public static int frameLimit = 1024;
  static {
    // Derived once here, in the class's static initializer, because they depend on the fixed-point
    // helpers of GameCanvas.
    SCROLL_STEP = GameCanvas.fixedMul(SCROLL_UNIT, GameCanvas.fixedOne + GameCanvas.fixedBias);
    SMALL_STEP = GameCanvas.fixedMul(SCROLL_UNIT, GameCanvas.toFixed(4));
    LARGE_STEP = GameCanvas.fixedMul(SCROLL_UNIT, GameCanvas.toFixed(8));
  }

  public GameMenu2(MIDlet midlet, int width, int height) {
    super(midlet, width, height);
  }

  public void enterState(byte id) {
    // Disposes the outgoing layer unless there is none yet (state 0) or it is the game being
    // paused; pauseGame sets suspendedScreen before calling here, so the game layer survives.
    if (state > 0 && (state != 7 || suspendedScreen == null)) {
      currentLayer.listener = null;
      currentLayer.dispose();
      removeLayer(currentLayer);
    }
    // Hook for subclasses, called when leaving the slot menu or after an option has been pressed.
    if (state == 3 || state == 18) {
      onLeaveMenu();
    }
    // Layer id 3 is the main menu. Leaving it frees the button frames and level indicator images,
    // which buildButtons creates again when enterState(3) next needs them.
    if (currentLayer != null && currentLayer.getId() == 3) {
      if (buttonMenu != null) {
        buttonMenu.release();
        buttonMenu = null;
      }
      if (playButtonList != null) {
        playButtonList.release();
        // The per-slot label images are dropped along with the frames; buildButtons paints them
        // again.
        buttonImages = null;
        spinnerFrames.release();
        sliderTrack.release();
      }
    }
    switch (id) {
    // The first splash screen. If its image fails to load, only the black background is shown.
    // After the duration, onTimeout sees layer id 1 and moves to state 2.
    case 1:
      currentLayer = new Component(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      currentLayer.setBackgroundColor(new int[]{0, 0, 0});
      try {
        SpriteLayer splash = new SpriteLayer(new Sprite(loadImage("splash_1.png")));
        splash.position[0] = GameCanvas.screenWidth / 2;
        splash.setY(0);
        currentLayer.add(splash);
      } catch (Exception e) {
      }
      // setId(id) after the switch gives this layer id 1, which is what onTimeout switches on.
      currentLayer.setDuration((short) 60);
      break;
    case 2:
      currentLayer = new Component(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      currentLayer.setBackgroundColor(new int[]{9, 58, 0});
      try {
        SpriteLayer splash = new SpriteLayer(new Sprite(loadImage("splash_2.png")));
        splash.position[0] = GameCanvas.screenWidth / 2;
        splash.setY(0);
        currentLayer.add(splash);
      } catch (Exception e) {
      }
      currentLayer.setDuration((short) 60);
      break;
    // The main menu. With a paused game, it is built without slot buttons or their arrows, and the
    // options strip offers resume instead of new game.
    case 3:
      currentLayer = new Component();
      if (suspendedScreen == null) {
        setBackground(bgColor);
        onLoaded();
      }
      if (buttonMenu == null && suspendedScreen == null) {
        buildButtons();
        buttonsSprite = new SpriteLayer(buttonMenu);
        // Centres the 198-pixel-tall button frame in the top part of the screen; for example, a
        // 320-pixel screen gives (320 - 198) / 3 = 40.
        buttonsSprite.setY((GameCanvas.screenHeight - 198) / 3);
        buttonsSprite.position[0] = centerX;
        rowStartY = buttonsSprite.position[1];
        // Id 14 routes this sprite's frame and scheduled events to the slot-button branches of
        // onFrame and onScheduledEvent.
        buttonsSprite.setId((short) 14);
        buttonsSprite.listener = this;
        currentLayer.add(buttonsSprite);
        // labels for main buttons
        labelSprite = new SpriteLayer(playButtonList);
        labelSprite.setBaseY(buttonsSprite.getBaseY() - 9);
        labelSprite.setX(buttonsSprite.getX() + 4);
        labelSprite.setId((short) 19);
        labelSprite.listener = this;
        currentLayer.add(labelSprite);
        // These offsets keep the label at a fixed position relative to the button; onFrame
        // reapplies them every time the button moves.
        labelOffsetX = labelSprite.position[0] - buttonsSprite.position[0];
        labelOffsetY = labelSprite.position[1] - buttonsSprite.position[1];
        // select last slot played
        playButtonList.setFrame(currentSlot);
        if (suspendedScreen != null) {
          buttonsSprite.hide();
          labelSprite.hide();
        }
        // Horizontal slide of the buttons (kind 15). Keys 1 and 0 get -72 and screenWidth + 72,
        // half a 144-pixel button beyond each edge; key 4 starts at 7, the number of the midpoint
        // event.
        playScroller = new SlideAnimator(buttonsSprite, 15);
        playScroller.set(4, 7);
        playScroller.set(1, -72);
        playScroller.set(0, GameCanvas.screenWidth + 72);
        playScroller.set(10220222, 0);
        playScroller.set(3, 0);
        buttonsSprite.setPreEffect(playScroller);
        buttonsSprite.listener = this;
        // Vertical slide (kind 16) with the same layout, using half of the 198-pixel button
        // height.
        levelScroller = new SlideAnimator(buttonsSprite, 16);
        levelScroller.set(4, 7);
        levelScroller.set(1, -99);
        levelScroller.set(0, GameCanvas.screenHeight + 99);
        levelScroller.set(10220222, 0);
        levelScroller.set(3, 0);
        buttonsSprite.setPostEffect(levelScroller);
        buttonsSprite.listener = this;
      }
      if (suspendedScreen != null) {
      }
      // loadMenuSprites must run before any arrow is built. buildOptionsMenu adds to currentLayer,
      // so the layer must exist first. The state values written here and in buildOptionsMenu are
      // overwritten after the switch, so the menu starts in state 3.
      loadMenuSprites();
      buildOptionsMenu();
      // The options strip and its arrows stay hidden until showMainMenu reveals them.
      optionsSprite.hide();
      state = 3;
      if (suspendedScreen == null) {
        menuLayer = new Component();
        currentLayer.add(menuLayer);
        menuLayer.setMode((byte) 6);
        // triangle up
        SpriteLayer menuUpArrow = new SpriteLayer(arrowSprites[0]);
        menuUpArrow.position[0] = buttonsSprite.position[0];
        menuUpArrow.setBaseY(buttonsSprite.getY() - 9);
        // triangle down
        SpriteLayer menuDownArrow = new SpriteLayer(arrowSprites[2]);
        menuDownArrow.position[0] = buttonsSprite.position[0];
        menuDownArrow.setY(buttonsSprite.getBaseY() + 9);
        // triangle left
        SpriteLayer menuLeftArrow = new SpriteLayer(arrowSprites[1]);
        menuLeftArrow.position[1] = buttonsSprite.position[1];
        menuLeftArrow.setRightX(buttonsSprite.getX() - 9);
        menuLayer.add(menuLeftArrow);
        // triangle right
        SpriteLayer menuRightArrow = new SpriteLayer(arrowSprites[3]);
        menuRightArrow.position[1] = buttonsSprite.position[1];
        menuRightArrow.setX(buttonsSprite.getRight() + 9);
        menuLayer.add(menuRightArrow);
      }
      // Arrows for the options strip; showMainMenu shows this group and the slide handlers hide
      // it.
      optionsLayer = new Component();
      currentLayer.add(optionsLayer);
      optionsLayer.hide();
      SpriteLayer optionsLeftArrow = new SpriteLayer(arrowSprites[1]);
      optionsLeftArrow.position[1] = optionsSprite.position[1];
      optionsLeftArrow.setRightX(optionsSprite.getX() - 9);
      optionsLayer.add(optionsLeftArrow);
      SpriteLayer optionsRightArrow = new SpriteLayer(arrowSprites[3]);
      optionsRightArrow.position[1] = optionsSprite.position[1];
      optionsRightArrow.setX(optionsSprite.getRight() + 9);
      optionsLayer.add(optionsRightArrow);
      state = 10;
      break;
    // The help screen. Each property value is one page, and left or right pages through them.
    case 4:
      helpIndex = 0;
      // disable events
      state = 22;
      // layer to clear screen
      helpBackLayer = new Component(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      helpBackLayer.depth = 10;
      helpBackLayer.setBackgroundColor(helpBackgroundColor);
      addComponent(helpBackLayer);
      currentLayer = new Component();
      currentLayer.setBackgroundColor(helpBackgroundColor);
      setBackground(helpBackgroundColor);
      // Reads keys formed from the slot's level name followed by 0, 1, 2 and so on, and stops at
      // the first missing key, so the page numbers must be consecutive.
      helpLineCount = 0;
      helpLines = new Vector();
      String helpText;
      String name = getLevelName(currentSlot);
      while ((helpText = getProperty(name + helpLineCount)) != null) {
        // A page ending in "Version: " gets the MIDlet-Version application property appended.
        if (helpText.endsWith("Version: ")) {
          helpText += GameCanvas.getMidlet().getAppProperty("MIDlet-Version");
        }
        helpLines.addElement(helpText);
        helpLineCount++;
      }
      // find the longest page to size the help image
      int longestIndex = 0;
      int longest = 0;
      Enumeration helpEnumerator = helpLines.elements();
      int lineIndex = 0;
      while (helpEnumerator.hasMoreElements()) {
        String line = helpEnumerator.nextElement().toString();
        if (line.length() > longest) {
          longest = line.length();
          longestIndex = lineIndex;
        }
        lineIndex++;
      }
      // renderInstructionPage draws into the helpImage field and creates it only when it is null
      // (releaseHelp clears it). The first call therefore sizes the image from the longest page,
      // and the second redraws page 0 into that same image.
      helpImage = renderInstructionPage(longestIndex, null);
      renderInstructionPage(0, helpImage);
      // Help slide limits sit half a screen plus 18 pixels beyond each edge, so the page image
      // moves fully off screen.
      helpScroller = new SlideAnimator(helpSprite, 15);
      helpScroller.set(4, 7);
      helpScroller.set(1, 0 - GameCanvas.screenWidth / 2 - 18);
      helpScroller.set(0, GameCanvas.screenWidth + GameCanvas.screenWidth / 2 + 18);
      helpScroller.set(10220222, 0);
      helpScroller.set(3, 0);
      helpSprite.setPreEffect(helpScroller);
      helpSprite.listener = this;
      helpLayer = new Component();
      // Paging arrows sit 9 pixels in from each edge; updateArrows shows the up and down arrows
      // only when the page can scroll.
      leftArrow = new SpriteLayer(arrowSprites[1]);
      leftArrow.position[0] = 9;
      leftArrow.position[1] = GameCanvas.screenHeight / 2;
      helpLayer.add(leftArrow);
      rightArrow = new SpriteLayer(arrowSprites[3]);
      rightArrow.position[0] = GameCanvas.screenWidth - 9;
      rightArrow.position[1] = GameCanvas.screenHeight / 2;
      helpLayer.add(rightArrow);
      upArrow = new SpriteLayer(arrowSprites[0]);
      upArrow.position[0] = GameCanvas.screenWidth / 2;
      upArrow.position[1] = 9;
      helpLayer.add(upArrow);
      downArrow = new SpriteLayer(arrowSprites[2]);
      downArrow.position[0] = GameCanvas.screenWidth / 2;
      downArrow.position[1] = GameCanvas.screenHeight - 9;
      helpLayer.add(downArrow);
      // top bar
      ViewPort barView = new ViewPort(0, 0, GameCanvas.screenWidth, 18);
      barView.setColors(helpBackgroundColor);
      Sprite barSprite = new Sprite(barView);
      SpriteLayer topBar = new SpriteLayer(barSprite);
      // bottom bar
      SpriteLayer bottomBar = new SpriteLayer(0, GameCanvas.screenHeight - 18, barSprite);
      // setup arrows
      helpLayer.setMode((byte) 6);
      currentLayer.add(topBar);
      currentLayer.add(bottomBar);
      currentLayer.add(helpLayer);
      updateArrows();
      break;
    // Game screen: 7 starts a level, 20 loads a saved one, and either resumes the paused game if
    // there is one.
    case 7:
    case 20:
      if (suspendedScreen == null) {
        setBackground(null);
        GameCanvas.sound.stopAll();
        sleep(0);
        LivesScreen game = createGameScreen(currentSlot);
        sleep(20);
        // Loading saved data falls back to a fresh level on failure; id becomes 7 so state always
        // reads 7 once the game is running.
        if (id == 20) {
          try {
            game.loadLevelData();
          } catch (Exception e0) {
            e0.printStackTrace();
            game.setupLevel();
          }
          id = 7;
        } else {
          game.setupLevel();
        }
        currentLayer = game;
      } else {
        GameCanvas.clipRect = savedClip;
        GameCanvas.instance.clearBackground = false;
        currentLayer = suspendedScreen;
        currentLayer.setFlag(1024, true);
        prepareGameView();
        removeLayer(currentLayer);
        suspendedScreen = null;
        gamePaused = false;
      }
      break;
    }
    // Common to every state: record the id, place the layer at depth 10, tag it with the id and
    // attach it to the canvas.
    state = id;
    currentLayer.depth = 10;
    currentLayer.setId(id);
    // Keeps any listener the new screen set for itself; otherwise this menu receives its events.
    if (currentLayer.listener == null) {
      currentLayer.listener = this;
    }
    addComponent(currentLayer);
  }

  /**
   * Lays out a header and the word-wrapped page text in a temporary component, paints them into
   * the shared helpImage, and sets helpContentHeight. The header is one-based: page index 0 of 5
   * reads "instructions (1 of 5)". The image parameter is not read; drawing always targets the
   * helpImage field.
   */
  private Image renderInstructionPage(int pageIndex, Image image) {
    // Resets any vertical scroll of the help layer before the new page is placed.
    currentLayer.position[1] = 0;
    Component layer = new Component();
    TextLabel topLabel = new TextLabel("instructions (" + (pageIndex + 1) + " of " + helpLineCount + ")");
    topLabel.setFont(headerFont);
    topLabel.setColor(highlightColor);
    this.instructionsWidth = topLabel.getBounds()[2];
    SpriteLayer sprite = new SpriteLayer(new Sprite(topLabel));
    sprite.setY(0);
    layer.add(sprite);
    TextLabel textLabel = new TextLabel(helpLines.elementAt(pageIndex).toString());
    textLabel.setFont(pageFont);
    textLabel.setColor(highlightColor);
    // Wraps the text to 18 pixels less than the screen on each side.
    textLabel.wrap(GameCanvas.screenWidth - 36);
    SpriteLayer textSprite = new SpriteLayer(new Sprite(textLabel));
    textSprite.setY(sprite.getBaseY() + 18);
    layer.add(textSprite);
    layer.layout();
    // Created only on the first call, sized to that page's bounds; later pages reuse it.
    if (this.helpImage == null) {
      this.helpImage = GameCanvas.createImage(layer.getBounds()[2], layer.getBounds()[3], 0);
    }
    Graphics g = this.helpImage.getGraphics();
    g.setClip(0, 0, this.helpImage.getWidth(), this.helpImage.getHeight());
    g.setColor(helpBackgroundColor[0], helpBackgroundColor[1], helpBackgroundColor[2]);
    // Fills with the help background first so nothing from the previous page remains.
    g.fillRect(0, 0, this.helpImage.getWidth(), this.helpImage.getHeight());
    // The component is painted centred on the image's horizontal midpoint.
    layer.paint(this.helpImage.getWidth() / 2, 0, g);
    if (this.helpSprite == null) {
      this.helpImageSprite = new Sprite(this.helpImage);
      this.helpSprite = new SpriteLayer(this.helpImageSprite);
      this.helpSprite.position[0] = (GameCanvas.screenWidth / 2);
      this.currentLayer.add(this.helpSprite);
    }
    // Each page starts scrolled to the top, just below the 18-pixel top band.
    this.helpSprite.setY(18);
    this.currentLayer.layout();
    // Text height + header height + the 18-pixel gap; for example, 300 + 20 + 18 = 338, which on a
    // 320-pixel screen exceeds 320 - 36 = 284, so scrolling and the up/down arrows are enabled.
    this.helpContentHeight = (textSprite.getBounds()[3] + topLabel.getBounds()[3] + 18);
    return this.helpImage;
  }

  public void onLoaded() {
  }

  /**
   * Resets the viewport to the whole screen and, for a game screen, starts its level and unpauses
   * it.
   */
  public void prepareGameView() {
    GameCanvas.instance.viewport = new int[]{0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
    if (currentLayer instanceof LivesScreen) {
      ((LivesScreen) currentLayer).startLevel();
      ((LivesScreen) currentLayer).setPaused(false);
    }
  }

  public void onLeaveMenu() {
  }

  /**
   * Needs helpBackLayer, so it must only follow enterState(4). Clearing helpImage and helpSprite
   * makes the next help screen build a new image.
   */
  private void releaseHelp() {
    if (helpImageSprite != null) {
      helpImageSprite.release();
    }
    removeLayer(helpBackLayer);
    helpBackLayer.dispose();
    currentLayer.removeAll();
    helpImage = null;
    helpSprite = null;
    System.gc();
  }

  /**
   * Cuts four 10-by-10 arrow images from menu_items.png, at x 144 or 154 and y 0 or 10; the array
   * order is up, left, down, right.
   */
  public void loadMenuSprites() {
    Image img = null;
    try {
      img = GameCanvas.loadImage("menu_items.png");
    } catch (Exception e) {
    }
    arrowSprites = new Sprite[4];
    arrowSprites[0] = new Sprite(new SpriteFrame(0, 0, img, new int[]{144, 0, 10, 10}, null)); // up
    arrowSprites[1] = new Sprite(new SpriteFrame(0, 0, img, new int[]{154, 0, 10, 10}, null)); // left
    arrowSprites[2] = new Sprite(new SpriteFrame(0, 0, img, new int[]{144, 10, 10, 10}, null)); // down
    arrowSprites[3] = new Sprite(new SpriteFrame(0, 0, img, new int[]{154, 10, 10, 10}, null)); // right
  }

  /**
   * Builds a new options strip on each call, while the seven item images are cut only once. Items
   * are added conditionally, so a frame index need not match its item index. For example, with no
   * paused game and a locked slot the frames hold items 0, 2, 3 or 6, 4 and 5, giving optionCount
   * 5; onScheduledEvent maps frames back to items by reference.
   */
  public void buildOptionsMenu() {
    if (optionItems == null) {
      Image img = null;
      int x = 0;
      int y = 0;
      optionItems = new Renderable[7];
      try {
        img = loadImage("options.png");
      } catch (Exception e) {
        e.printStackTrace();
      }
      // load options sprites
      for (int i = 0; i < 7; i++) {
        // options.png is a vertical strip of seven 144×24 items. The item's position in
        // optionItems is what onScheduledEvent uses to decide the action.
        optionItems[i] = new SpriteFrame(0, 0, img, new int[]{x, y, 144, 24}, null);
        y += 24;
      }
    }
    optionsMenu = new Sprite(false);
    if (suspendedScreen == null) {
      optionsMenu.addFrame(optionItems[0]);
    }
    // Resume appears when the slot is unlocked or a game is paused; new game appears only without
    // a paused game.
    if (isLevelUnlocked(currentSlot) || suspendedScreen != null) {
      optionsMenu.addFrame(optionItems[1]);
    }
    if (suspendedScreen != null) {
    }
    optionsMenu.addFrame(optionItems[2]);
    // Only one of items 3 and 6 is shown, depending on the current full-screen setting.
    // onScheduledEvent swaps them when the setting is toggled.
    if (GameCanvas.fullScreen) {
      optionsMenu.addFrame(optionItems[3]);
    } else {
      optionsMenu.addFrame(optionItems[6]);
    }
    optionsMenu.addFrame(optionItems[4]);
    optionsMenu.addFrame(optionItems[5]);
    // optionIndex must be below the new frame count; showMainMenu resets it to 0 before calling.
    optionsMenu.setFrame(optionIndex); // select item on index
    optionsMenu.center();
    optionCount = optionsMenu.getFrames().length;
    optionsSprite = new SpriteLayer(optionsMenu);
    optionsSprite.position[0] = centerOffset;
    // The first placement puts the strip 6 pixels below the buttons, or 36 pixels above the screen
    // bottom if there are no buttons; later builds reuse the stored position.
    if (menuScrollY == -1) {
      if (buttonsSprite != null) {
        optionsSprite.setY(buttonsSprite.getBaseY() + 6);
      } else {
        optionsSprite.setBaseY(GameCanvas.screenHeight - 36);
      }
      menuScrollY = optionsSprite.position[1];
    } else {
      optionsSprite.position[1] = menuScrollY;
    }
    optionsSprite.setId((short) 16);
    currentLayer.add(optionsSprite);
    state = 11;
    // Uses the same kind number 15 as playScroller; onWidgetEvent tells them apart by state 17.
    optionsScroller = new SlideAnimator(optionsSprite, 15);
    optionsScroller.set(4, 7);
    optionsScroller.set(1, -72);
    optionsScroller.set(0, GameCanvas.screenWidth + 72);
    optionsScroller.set(10220222, 0);
    optionsScroller.set(3, 0);
    optionsSprite.setPreEffect(optionsScroller);
    optionsSprite.listener = this;
  }

  /**
   * Cuts up to three 144-by-198 button frames from buttons.png in row-major order. A 432-wide
   * image gives all three from the first row, and a 144-wide one gives one per row. It then builds
   * the slot label images and paints them through layoutButtons.
   */
  public void buildButtons() {
    // load buttons
    Image img = null;
    int x = 0;
    int y = 0;
    int i = 0;
    Renderable[] buttonItems = new Renderable[3];
    buttonMenu = new Sprite(false);
    try {
      img = loadImage("buttons.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
    while (y < img.getHeight() && i < 3) {
      while (x < img.getWidth() && i < 3) {
        buttonItems[i] = new SpriteFrame(0, 0, img, new int[]{x, y, 144, 198}, null);
        x += 144;
        i++;
      }
      // scroll x back and advance y by next row
      x = 0;
      y += 198;
    }
    try {
      buttonMenu.addFrames(buttonItems);
    } catch (Exception e) {
      System.out.println("ERROR: check size of buttons.png");
      e.printStackTrace();
    }
    buttonMenu.setFrame(currentSlot);
    buttonMenu.center(); // center menu items
    // create level indicators
    try {
      img = GameCanvas.loadImage("menu_items.png");
    } catch (Exception e) {
    }
    // Spinner: 10 frames of 9 by 18 starting at x 54. Track: one 53-by-18 frame at x 1.
    spinnerFrames = new Sprite(img, 54, 0, 9, 18, 10);
    sliderTrack = new Sprite(img, 1, 0, 53, 18, 1);
    playButtonList = new Sprite(false);
    buttonImages = new Image[3];
    for (i = 0; i < 3; i++) {
      // Room for the track, seven spinner cells and a 1-pixel gap after each. With 53- and 9-pixel
      // widths, that is 53 + 63 + 7 = 123 by 18.
      buttonImages[i] = GameCanvas.createImage(sliderTrack.getBounds()[2] + spinnerFrames.getBounds()[2] * 7 + 7, 18, 0);
      playButtonList.addFrame(new SpriteFrame(0, 0, buttonImages[i], null, null));
    }
    playButtonList.center();
    layoutButtons();
  }

  /**
   * Paints each slot's label image: part of that slot's button frame, the track, and a seven-cell
   * Slots display showing the slot's saved score.
   */
  public void layoutButtons() {
    Slots spinner = new Slots(0, 0, 7, spinnerFrames);
    spinner.setSpacing(1);
    SpriteLayer track = new SpriteLayer(sliderTrack);
    track.setY(0);
    spinner.setY(0);
    track.setX(0);
    spinner.setX(track.getRight());
    // paint into images so it's right the first time
    for (int i = 0; i < 3; i++) {
      spinner.setValue(savedProgress[i]);
      Graphics g = buttonImages[i].getGraphics();
      buttonMenu.setFrame(i);
      // Drawing the button at (68, -72) puts that part of the button behind the label, so the
      // label blends with its button.
      buttonMenu.draw(g, 68, -72);
      track.paint(0, 0, g);
      spinner.paint(0, 0, g);
    }
    // The loop leaves the frame on slot 2, so the current slot is selected again.
    buttonMenu.setFrame(currentSlot);
  }

  /**
   * Looks up the sound by name in the /audio.dat pack on first use, opening a new stream each
   * time, and caches the id. On failure it returns -1.
   */
  public int getSoundId(String sound) {
    if (audioIds.containsKey(sound)) {
      return ((Integer) audioIds.get(sound)).intValue();
    } else {
      int found = -1;
      try {
        found = GameCanvas.sound.loadSound(findAudioEntry(getClass().getResourceAsStream("/audio.dat"), sound), 1);
        audioIds.put(sound, new Integer(found));
      } catch (Exception e) {
        e.printStackTrace();
      }
      return found;
    }
  }

  /**
   * Loads preferences and shows the second splash screen.
   */
  public void startGame() {
    // loadSave runs after the full-screen default is set to true, so a saved flag overrides it;
    // with no save, full screen stays on. The sound layer is then told the result, and the first
    // splash screen is skipped.
    setFrameRate(24);
    GameCanvas.fullScreen = true;
    pendingSoundId = -1;
    clickSoundId = getSoundId("click");
    loadSave();
    GameCanvas.sound.setFullScreen(this, GameCanvas.fullScreen);
    enterState((byte) 2);
  }

  /**
   * Scrolls a tall help page in 18-pixel steps while up (Canvas.UP or KEY_NUM2) or down
   * (Canvas.DOWN or KEY_NUM8) is held. The top is clamped at y 18, and the bottom so the page ends
   * 18 pixels above the screen edge. For example, with a 320-pixel screen and 338-pixel content,
   * the lowest y is 320 - 18 - 338 = -36.
   */
  public void updateScroll() {
    if (state == 4 || state == 22) {
      if (isKeyDown(1) || isKeyDown(50)) {
        if (helpContentHeight > GameCanvas.screenHeight - 36 && helpSprite.getY() < 18) {
          helpSprite.setY(Math.min(helpSprite.getY() + 18, 18));
        }
      } else if ((isKeyDown(6)) || isKeyDown(56)) {
        if (helpContentHeight > GameCanvas.screenHeight - 36 && helpSprite.getY() + helpContentHeight > GameCanvas.screenHeight - 18) {
          helpSprite.setY(Math.max(helpSprite.getY() - 18, GameCanvas.screenHeight - 18 - helpContentHeight));
        }
      }
    }
  }

  public void exitApp() {
    GameCanvas.getMidlet().notifyDestroyed();
  }

  /**
   * Draw this menu.
   */
  public void paint(Graphics g) {
    super.paint(g);
  }

  public void pauseGame() {
    // Only from a running game with no pause already in place. The clip is saved and widened to
    // the full screen so the menu draws everywhere. suspendedScreen is set before enterState(3) so
    // the game layer is kept and the reduced menu is built.
    if (suspendedScreen == null && (state == 7 || state == 20)) {
      System.gc();
      savedClip = GameCanvas.clipRect;
      GameCanvas.clipRect = new int[]{0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
      GameCanvas.instance.clearBackground = false;
      ((LivesScreen) currentLayer).setPaused(true);
      suspendedScreen = currentLayer;
      suspendedScreen.setFlag(1024, false);
      enterState((byte) 3);
      showMainMenu();
    }
  }

  public void handleKey(int keyCode) {
    int gameAction = getGameAction(keyCode);
    int velocity;
    // Rightward defaults; a left key negates both, giving a slide in the other direction.
    velocity = SCROLL_STEP;
    this.scrollAcceleration = SMALL_STEP;
    switch (this.state) {
    // Any key skips a splash screen.
    case 1:
      enterState((byte) 2);
      break;
    case 2:
      enterState((byte) 3);
      break;
    case 3:
    case 10:
      switch (gameAction) {
      case Canvas.LEFT:
      case Canvas.KEY_NUM4:
        // Falls through into the right-key case, which starts the slide with the negated values.
        velocity = 0 - SCROLL_STEP;
        this.scrollAcceleration = 0 - SMALL_STEP;
      case Canvas.RIGHT:
      case Canvas.KEY_NUM6:
        // move main menu out of the display border and scroll level selection to the center
        playScroller.set(1, -72);
        playScroller.set(0, GameCanvas.screenWidth + 72);
        playScroller.set(10220220, velocity);
        state = 12;
        break;
      case Canvas.FIRE:
      case Canvas.KEY_NUM5:
        // Shows the pressed look and schedules event 15 after 24; onScheduledEvent then opens the
        // options strip. Keys are ignored in state 13 until then.
        this.buttonsSprite.setMode((byte) 1);
        this.labelSprite.setMode((byte) 1);
        this.buttonsSprite.schedule(24, 15);
        playSound(clickSoundId, 1);
        this.state = 13;
        break;
      }
      if (this.state == 12 || state == 13) {
        menuLayer.hide();
      }
      break;
    case 4:
    case 22:
      // Up and down are left to updateScroll. Left keeps the positive velocity and right negates
      // it, the reverse of the menus. Any other key leaves help.
      switch (gameAction) {
      case Canvas.UP:
      case Canvas.DOWN:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM8:
        return;
      case Canvas.LEFT:
      case Canvas.KEY_NUM4:
        break;
      case Canvas.RIGHT:
      case Canvas.KEY_NUM6:
        velocity = 0 - SCROLL_STEP;
        this.scrollAcceleration = 0 - SMALL_STEP;
        break;
      default:
        returnToMenu();
        return;
      }
      this.helpScroller.set(1, 0 - GameCanvas.screenWidth / 2 - 18);
      this.helpScroller.set(0, GameCanvas.screenWidth + GameCanvas.screenWidth / 2 + 18);
      this.helpScroller.set(10220220, velocity);
      this.state = 21;
      this.helpLayer.hide();
      break;
    case 7:
    case 20:
      // KEY_NUM0 pauses only when the game reports it is ready; every other key goes to the game
      // layer.
      if (keyCode != Canvas.KEY_NUM0) {
        currentLayer.handleKey(keyCode);
      } else {
        if (((LivesScreen) this.currentLayer).isReady()) {
          pauseGame();
        }
      }
      break;
    case 11:
      // handle keys on screen rendered
      switch (gameAction) {
      case Canvas.LEFT:
      case Canvas.KEY_NUM4:
        velocity = 0 - SCROLL_STEP;
        this.scrollAcceleration = 0 - SMALL_STEP;
      case Canvas.RIGHT:
      case Canvas.KEY_NUM6:
        this.optionsScroller.set(1, -72);
        this.optionsScroller.set(0, GameCanvas.screenWidth + 72);
        this.optionsScroller.set(10220220, velocity);
        this.state = 17;
        break;
      case Canvas.FIRE:
      case Canvas.KEY_NUM5:
        this.optionsSprite.setMode((byte) 1);
        // Schedules event 18, which onScheduledEvent uses to carry out the selected item; keys are
        // ignored in state 18.
        this.optionsSprite.schedule(24, 18);
        playSound(clickSoundId, 1);
        this.state = 18;
        break;
      }
      // Any slide or press hides the strip arrows; the end of the slide or action shows them
      // again.
      if (state != 11) {
        optionsLayer.hide();
      }
      break;
    }
  }

  /**
   * Repeated keys matter only during the game.
   */
  public void onKeyHeld(int key) {
    switch (state) {
    case 7:
    case 20:
      currentLayer.onKeyRepeat(key);
      break;
    }
  }

  /**
   * Leaves help for the main menu with the options strip already open.
   */
  private void returnToMenu() {
    releaseHelp();
    enterState((byte) 3);
    showMainMenu();
  }

  /**
   * Splash screens advance when their duration ends.
   */
  public void onTimeout(SpriteLayer s) {
    switch (s.getId()) {
    case 1:
      enterState((byte) 2);
      break;
    case 2:
      enterState((byte) 3);
      break;
    }
  }

  public void onDrop(SpriteLayer layer, Sprite sprite) {
  }

  /**
   * Runs on each frame of a sprite. While a slide is moving, its velocity changes by
   * scrollAcceleration, unless that would drop its magnitude below SCROLL_STEP. Speed therefore
   * grows during the first half, and after the midpoint flip it shrinks back to the SCROLL_STEP
   * floor. The label (id 19) is moved to follow the button.
   */
  public boolean onFrame(SpriteLayer s) {
    switch (s.getId()) {
    case 8:
      return true;
    case 14:
      if (this.state == 12) {
        int playVelocity = this.playScroller.get(10220220);
        int levelVelocity = this.levelScroller.get(10220220);
        // Only one of the two button slides moves at a time; the horizontal one is checked first.
        if (playVelocity != 0) {
          if (playVelocity > 0 ? playVelocity + this.scrollAcceleration >= SCROLL_STEP : playVelocity + this.scrollAcceleration <= 0 - SCROLL_STEP) {
            this.playScroller.set(10220220, playVelocity + this.scrollAcceleration);
          }
        } else if (levelVelocity != 0 && (levelVelocity > 0 ? levelVelocity + this.scrollAcceleration >= SCROLL_STEP : levelVelocity + this.scrollAcceleration <= 0 - SCROLL_STEP)) {
          this.levelScroller.set(10220220, levelVelocity + this.scrollAcceleration);
        }
      }
      break;
    case 16:
      if (this.state == 17) {
        int velocity = this.optionsScroller.get(10220220);
        if (velocity != 0 && (velocity > 0 ? velocity + this.scrollAcceleration >= SCROLL_STEP : velocity + this.scrollAcceleration <= 0 - SCROLL_STEP)) {
          this.optionsScroller.set(10220220, velocity + this.scrollAcceleration);
        }
      }
      break;
    case 19:
      s.position[0] = buttonsSprite.position[0] + labelOffsetX;
      s.position[1] = buttonsSprite.position[1] + labelOffsetY;
      break;
    default:
      break;
    }
    return true;
  }

  public boolean canDrop(SpriteLayer sprite) {
    return true;
  }

  /**
   * Called with the animator's kind and the event it reports. Event 7 is the midpoint, where the
   * item is swapped and the slide continues in from the other side. Event 9 is the end, where the
   * menu is reset for the next key.
   */
  public boolean onWidgetEvent(SpriteLayer sprite, int kind, int event) {
    switch (state) {
    case 12:
      switch (event) {
      case 7:
        // Flipping the acceleration makes the second half of the slide slow down.
        this.scrollAcceleration = 0 - this.scrollAcceleration;
        switch (kind) {
        case 15:
          // A negative value under key 3 takes the branch that advances to the next column and
          // resets the left limit to the centre. Columns wrap: 2 + 1 gives 3, which becomes 0.
          if (this.playScroller.get(3) < 0) {
            this.playScroller.set(1, centerX);
            this.columnIndex++;
            if (this.columnIndex == 3) {
              this.columnIndex = 0;
            }
          } else {
            this.playScroller.set(0, centerX);
            this.columnIndex--;
            if (this.columnIndex < 0) {
              this.columnIndex = 2;
            }
          }
          // Key 4 moves from 7 to 9, the numbers carried by the midpoint and end events.
          this.playScroller.set(4, 9);
          break;
        case 16:
          if (this.levelScroller.get(3) < 0) {
            this.levelScroller.set(1, rowStartY);
            this.rowIndex++;
            // rowIndex wraps back to 0 either way, so only one row of slots can be reached.
            if (this.rowIndex == 1) {
              this.rowIndex = 0;
            }
          } else {
            this.levelScroller.set(0, rowStartY);
            this.rowIndex--;
            if (this.rowIndex < 0) {
              this.rowIndex = 0;
            }
          }
          this.levelScroller.set(4, 9);
          break;
        }
        // The new slot is shown while the button is off screen, so it slides in from the other
        // side.
        currentSlot = columnIndex + rowIndex * 3;
        buttonMenu.setFrame(currentSlot);
        playButtonList.setFrame(currentSlot);
        break;
      case 9:
        // The slide is over: limits and key 4 go back to the values enterState set, and the button
        // arrows return.
        state = 10;
        this.playScroller.set(3, 0);
        this.playScroller.set(1, -72);
        this.playScroller.set(0, GameCanvas.screenWidth + 72);
        this.playScroller.set(4, 7);
        this.levelScroller.set(3, 0);
        this.levelScroller.set(1, -99);
        this.levelScroller.set(0, GameCanvas.screenHeight + 99);
        this.levelScroller.set(4, 7);
        this.menuLayer.show();
        this.menuLayer.setMode((byte) 6);
        break;
      }
      break;
    case 17:
      switch (event) {
      case 7:
        this.scrollAcceleration = 0 - this.scrollAcceleration;
        switch (kind) {
        case 15:
          if (this.optionsScroller.get(3) < 0) {
            this.optionsScroller.set(1, centerOffset);
            this.optionIndex++;
            // Options wrap at both ends; for example, index 4 + 1 with optionCount 5 becomes 0.
            if (this.optionIndex == this.optionCount) {
              this.optionIndex = 0;
            }
          } else {
            this.optionsScroller.set(0, centerOffset);
            this.optionIndex--;
            if (this.optionIndex < 0) {
              this.optionIndex = this.optionCount - 1;
            }
          }
          this.optionsScroller.set(4, 9);
          break;
        }
        optionsMenu.setFrame(optionIndex);
        break;
      case 9:
        state = 11;
        this.optionsScroller.set(3, 0);
        this.optionsScroller.set(1, -72);
        this.optionsScroller.set(0, GameCanvas.screenWidth + 72);
        this.optionsScroller.set(4, 7);
        this.optionsLayer.show();
        this.optionsLayer.setMode((byte) 6);
        break;
      }
      break;
    case 21:
      switch (event) {
      case 7:
        this.scrollAcceleration = 0 - this.scrollAcceleration;
        switch (kind) {
        case 15:
          if (this.helpScroller.get(3) < 0) {
            this.helpScroller.set(1, GameCanvas.screenWidth / 2);
            helpIndex++;
            // Paging past the last or first page leaves help at once. Returning false stops the
            // handling of this event, because releaseHelp has already torn the help screen down.
            if (helpIndex == helpLineCount) {
              // exit
              returnToMenu();
              return false;
            }
          } else {
            this.helpScroller.set(0, GameCanvas.screenWidth / 2);
            helpIndex--;
            if (helpIndex < 0) {
              // exit
              returnToMenu();
              return false;
            }
          }
          this.helpScroller.set(4, 9);
          break;
        }
        // The next page is drawn into the shared image while it is off screen.
        renderInstructionPage(helpIndex, helpImage);
        break;
      case 9:
        // Restores the help limits from enterState and rechecks the scroll arrows for the new
        // page.
        state = 22;
        this.helpScroller.set(3, 0);
        // reverse
        this.helpScroller.set(1, 0 - GameCanvas.screenWidth / 2 - 18);
        this.helpScroller.set(0, GameCanvas.screenWidth + GameCanvas.screenWidth / 2 + 18);
        this.helpScroller.set(4, 7);
        this.helpLayer.show();
        this.helpLayer.setMode((byte) 6);
        updateArrows();
        break;
      }
      break;
    }
    return true;
  }

  /**
   * Shows the up and down arrows only when the page is taller than the screen less its two
   * 18-pixel bands.
   */
  private final void updateArrows() {
    if (helpContentHeight > GameCanvas.screenHeight - 36) {
      upArrow.show();
      downArrow.show();
    } else {
      upArrow.hide();
      downArrow.hide();
    }
  }

  public void onScheduledEvent(SpriteLayer sprite, int event) {
    switch (sprite.getId()) {
    case 14:
      switch (event) {
      // Event 15 comes from the slot press scheduled in handleKey.
      case 15:
        showMainMenu();
        break;
      }
      break;
    case 16:
      switch (event) {
      case 18:
        // Finds which of the seven items is selected by comparing references; if none matches,
        // idIndex ends at 7 and nothing happens.
        Renderable item = optionsMenu.getSelectedFrame();
        int idIndex;
        for (idIndex = 0; idIndex < optionItems.length; idIndex++) {
          if (optionItems[idIndex] == item) {
            break;
          }
        }
        switch (idIndex) {
        case 0: // new game
          enterState((byte) 7);
          break;
        case 1: // resume saved game
          // Without a paused game this loads the saved level (state 20); with one, enterState(7)
          // takes its resume branch.
          if (suspendedScreen == null) {
            enterState((byte) 20);
            break;
          }
          enterState((byte) 7);
          break;
        case 2:
          enterState((byte) 4);
          break;
        case 3:
          // Replaces the current frame in place, so the strip keeps its index and length, then
          // saves the new full-screen flag.
          GameCanvas.fullScreen = false;
          optionsMenu.getFrames()[optionsMenu.getFrame()] = optionItems[6];
          GameCanvas.sound.setFullScreen(this, GameCanvas.fullScreen);
          optionsSprite.setMode((byte) 0);
          state = 11;
          optionsLayer.show();
          optionsLayer.setMode((byte) 6);
          saveGame();
          break;
        case 4:
          // With a paused game, the score is recorded (only if higher) and the game is freed
          // before the menu is rebuilt with slot buttons. Otherwise it just returns to the slot
          // buttons.
          if (suspendedScreen != null) {
            saveProgress(((LivesScreen) suspendedScreen).getScore());
            ((LivesScreen) suspendedScreen).releaseResources();
            suspendedScreen.dispose();
            removeLayer(suspendedScreen);
            suspendedScreen = null;
            enterState((byte) 3);
            break;
          }
          optionIndex = 0;
          optionsSprite.dispose();
          state = 10;
          menuLayer.show();
          menuLayer.setMode((byte) 6);
          break;
        case 5:
          // With a paused game, the game is ended as in item 4 and the menu opens on the options
          // strip; otherwise the application exits.
          if (suspendedScreen != null) {
            saveProgress(((LivesScreen) suspendedScreen).getScore());
            ((LivesScreen) suspendedScreen).releaseResources();
            suspendedScreen.dispose();
            removeLayer(suspendedScreen);
            suspendedScreen = null;
            enterState((byte) 3);
            showMainMenu();
            break;
          }
          exitApp();
          break;
        case 6:
          GameCanvas.fullScreen = true;
          optionsMenu.getFrames()[optionsMenu.getFrame()] = optionItems[3];
          GameCanvas.sound.setFullScreen(this, GameCanvas.fullScreen);
          optionsSprite.setMode((byte) 0);
          state = 11;
          optionsLayer.show();
          optionsLayer.setMode((byte) 6);
          saveGame();
          playSound(clickSoundId, 1);
          break;
        }
        break;
      }
      break;
    }
  }

  /**
   * Rebuilds the options strip at its first item so it reflects the paused-game, unlock and
   * full-screen state, restores the normal look of the buttons and label, hides the button arrows
   * and shows the options arrows.
   */
  public void showMainMenu() {
    optionIndex = 0;
    buildOptionsMenu();
    if (buttonsSprite != null) {
      buttonsSprite.setMode((byte) 0);
      menuLayer.hide();
    }
    if (labelSprite != null) {
      labelSprite.setMode((byte) 0);
    }
    optionsLayer.show();
    optionsLayer.setMode((byte) 6);
    state = 11;
  }

  public static InputStream openResource(String resourcePath) {
    // Resolved against the runtime class of the canvas; a leading slash makes the path absolute in
    // the application package.
    return GameCanvas.instance.getClass().getResourceAsStream(resourcePath);
  }

  /**
   * Load an image from the application package
   * @param path The path to the image
   */
  public static Image loadImage(String path) throws Exception {
    return GameCanvas.loadImage(path);
  }

  /**
   * Method for reading audio resources
   * @param name String
   * @return byte[]
   * @throws IOException
   */
  public static byte[] findAudioEntry(InputStream in, String name) throws IOException {
    // Entries are read in sequence: a 2-byte name length, the name bytes, a 4-byte offset and a
    // 4-byte length. On a match, it skips offset bytes from just after that entry's fields and
    // returns length bytes. The pack has no end marker, so an unknown name reads on until
    // readShort throws at the end of the stream.
    DataInputStream d = new DataInputStream(in);
    int nameLength, offset, length;
    String entryName;
    byte b[];
    while (true) {
      // Name size
      nameLength = d.readShort();
      // Name
      b = new byte[nameLength];
      readFully(in, b, b.length);
      // Name bytes are decoded with the platform's default character set.
      entryName = new String(b);
      if (name.equals(entryName)) {
        // Offset
        offset = d.readInt();
        // Length
        length = d.readInt();
        // Skip the offset and read the data
        in.skip(offset);
        b = new byte[length];
        readFully(in, b, b.length);
        in.close();
        return b;
      }
      // Skip offset and length fields
      in.skip(8);
    }
  }

  /**
   * Reads until len bytes are in place, the stream ends or a read throws, and returns the count
   * actually read; a short count is not reported as an error.
   */
  public static int readFully(InputStream in, byte[] buff, int len) {
    int pos = 0;
    try {
      while (pos < len) {
        int read = in.read(buff, pos, len - pos);
        if (read >= 0)
          pos += read;
        else if (read < 0) {
          return pos;
        }
      }
      return pos;
    } catch (Exception e) {
      return pos;
    }
  }

  /**
   * On the first call, loads modified-UTF string pairs (key then value) until an empty key. Later
   * calls only look up the cache. If reading fails, that call returns null but the partly filled
   * cache is kept for later calls.
   */
  public String getProperty(String name) {
    String path = "/properties.txt";
    if (propertiesCache == null) {
      propertiesCache = new Hashtable();
      DataInputStream in = new DataInputStream(GameMenu2.openResource(path));
      String key;
      try {
        while (true) {
          key = in.readUTF();
          if (key.length() == 0) {
            in.close();
            break;
          }
          String value = in.readUTF();
          propertiesCache.put(key, value);
        }
      } catch (Exception e) {
        return null;
      }
    }
    return (String) propertiesCache.get(name);
  }

  public int getGameId() {
    return 38;
  }

  /**
   * loops is passed straight to the sound layer.
   */
  public static void playSound(int id, int loops) {
    GameCanvas.sound.play(id, loops);
  }

  /**
   * Create a listener to handle any GUI events which occur within this component.
   */
  public InputHandler createListener() {
    // Key input for this canvas is routed through a MenuInputHandler bound to this menu.
    MenuInputHandler listener = new MenuInputHandler(this);
    listener.enable(1);
    return listener;
  }

  public void onEvent(int id0, int id1) {
  }

  public int getCurrentSlot() {
    return currentSlot;
  }

  public abstract LivesScreen createGameScreen(int slot);

  public abstract String getLevelName(int slot);

  public abstract boolean isLevelUnlocked(int slot);

  /**
   * Stores the score for the current slot only when it beats the saved one. For example, with 120
   * saved, 150 is stored and written (true), while 100 is ignored (false).
   */
  public boolean saveProgress(int score) {
    // save progress if higher than previous
    if (savedProgress[currentSlot] < score) {
      savedProgress[currentSlot] = score;
      saveGame();
      return true;
    }
    return false;
  }

  /**
   * Reads the first record as three ints, one per slot, followed by the full-screen boolean. If
   * there is no store or the read fails, the scores stay zero except those read before the
   * failure, and the full-screen flag keeps its value. The store is closed on either path.
   */
  public void loadSave() {
    RecordStore save = null;
    savedProgress = new int[3];
    try {
      save = RecordStore.openRecordStore("save_game", false);
      RecordEnumeration enume = save.enumerateRecords(null, null, false);
      int id = enume.nextRecordId();
      byte[] rec = save.getRecord(id);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
      for (int i = 0; i < 3; i++) {
        savedProgress[i] = in.readInt();
      }
      GameCanvas.fullScreen = in.readBoolean();
      save.closeRecordStore();
      in.close();
      save = null;
      System.gc();
    } catch (Exception e) {
    }
    if (save != null) {
      try {
        save.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Writes the same layout that loadSave reads, creating the store if needed. It deletes every
   * existing record before adding the new one, so the store holds a single record. Returns false
   * on any failure, after closing the store.
   */
  public boolean saveGame() {
    RecordStore save = null;
    try {
      save = RecordStore.openRecordStore("save_game", true);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(os);
      for (int i = 0; i < 3; i++) {
        out.writeInt(savedProgress[i]);
      }
      out.writeBoolean(GameCanvas.fullScreen);
      out.close();
      byte[] data = os.toByteArray();
      // removes previous entries so only one record remains
      RecordEnumeration enume = save.enumerateRecords(null, null, false);
      while (enume.hasNextElement()) {
        save.deleteRecord(enume.nextRecordId());
      }
      save.addRecord(data, 0, data.length);
      os.close();
      save.closeRecordStore();
      save = null;
      return true;
    } catch (Exception e) {
      if (save != null) {
        try {
          save.closeRecordStore();
        } catch (Exception e2) {
        }
      }
      return false;
    }
  }

  /**
   * Converts the integer to fixed point, divides it by LARGE_STEP and converts back; no work is
   * done when LARGE_STEP equals fixed one.
   */
  public static final int scaleToDisplay(int value) {
    if (LARGE_STEP == GameCanvas.fixedOne) {
      return value;
    }
    value = GameCanvas.toFixed(value);
    value = applyScale(value);
    return GameCanvas.fromFixed(value);
  }

  /**
   * Same scaling on a value already in fixed point.
   */
  public static final int applyScale(int value) {
    if (LARGE_STEP == GameCanvas.fixedOne) {
      return value;
    }
    return GameCanvas.fixedDiv(value, LARGE_STEP);
  }

  /**
   * Has no body, so the calls around game-screen creation return immediately.
   */
  public static void sleep(int time) {
  }

}
