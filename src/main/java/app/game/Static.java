/*
 * Maps small integer indices to per-class static setup and reset, on top of lib.Stack. regClass
 * appends an index to one static Vector, and the constructor hands that same Vector to the
 * superclass. cinitclones(i) calls the setup method of the class behind index i, and clears(i)
 * writes default values back into that class's static fields. Both switches accept exactly the
 * same indices, 0 to 37 without 11 and 30, so a class is handled consistently only while its case
 * number is identical in both methods.
 */
package app.game;

import app.game.work.main.MyMidlet;

import java.util.Vector;

import lib.Stack;

/**
 * Adding a class means adding a case with one shared number to both cinitclones and clears. That
 * number is what regClass receives, so a number used in one switch and missing from the other
 * leaves setup and reset out of step.
 */
public final class Static extends Stack {
   /**
    * One list for the whole class, created when Static is loaded and shared by every instance. It
    * holds boxed Integer objects in insertion order, and duplicates are kept because addElement
    * does no membership check.
    */
   private static Vector registeredClasses = new Vector();

   /**
    * Every instance passes the same static Vector object to the Stack constructor rather than
    * building its own list.
    */
   public Static() {
      super(registeredClasses);
   }

   /**
    * There is no range check, so indices such as 11, 30 or 40 are stored here even though neither
    * switch has a case for them. Vector's methods are synchronized, so concurrent calls do not
    * interleave inside addElement.
    */
   public static void regClass(int classIndex) {
      // The int is wrapped with new Integer because a Vector holds only object references.
      registeredClasses.addElement(new Integer(classIndex));
   }

   // Runs the static initialiser of the class registered under the given index.
   @Override
   public final void cinitclones(int classIndex) {
      // An index outside 0 to 37 matches no case and does nothing, without an error.
      switch(classIndex) {
      // Each case makes exactly one static call. Most classes use cinitclone, but cases 12, 16,
      // 17, 18, 24, 27 and 29 call initStatics, 13 calls initDefaults and 31 calls initialize.
      case 0:
         Cache.cinitclone();
         break;
      case 1:
         Account.cinitclone();
         break;
      case 2:
         PathFinder.cinitclone();
         break;
      case 3:
         GameScreen.cinitclone();
         break;
      case 4:
         Counter.cinitclone();
         break;
      case 5:
         Sprite.cinitclone();
         break;
      case 6:
         SocketClient.cinitclone();
         break;
      case 7:
         NetClient.cinitclone();
         break;
      case 8:
         Draw.cinitclone();
         break;
      case 9:
         Game.cinitclone();
         break;
      case 10:
         HudPanel.cinitclone();
         break;
      // No case 11 exists, so cinitclones(11) falls out of the switch having done nothing, just
      // like an out-of-range index; clears has the same gap.
      case 12:
         RichText.initStatics();
         break;
      case 13:
         Creature.initDefaults();
         break;
      case 14:
         GameRegistry.cinitclone();
         break;
      case 15:
         NetworkManager.cinitclone();
         break;
      case 16:
         TileViewport.initStatics();
         break;
      case 17:
         CacheCleaner.initStatics();
         break;
      case 18:
         Resources.initStatics();
         break;
      case 19:
         AnimatedSprite.cinitclone();
         break;
      case 20:
         Station.cinitclone();
         break;
      case 21:
         MapScreen.cinitclone();
         break;
      case 22:
         SpriteOverlay.cinitclone();
         break;
      case 23:
         InputForm.cinitclone();
         break;
      case 24:
         Unit.initStatics();
         break;
      case 25:
         Background.cinitclone();
         break;
      case 26:
         Widget.cinitclone();
         break;
      case 27:
         HttpSender.initStatics();
         break;
      case 28:
         Rules.cinitclone();
         break;
      case 29:
         MapUnit.initStatics();
         break;
      // Index 30 is also absent from both switches, so 29 is followed directly by 31 here and in
      // clears.
      case 31:
         Strings.initialize();
         break;
      case 32:
         MessageHub.cinitclone();
         break;
      case 33:
         TileMap.cinitclone();
         break;
      case 34:
         Asset.cinitclone();
         break;
      case 35:
         // The only class here imported from another package, so it is the one case that depends
         // on app.game.work.main being present.
         MyMidlet.cinitclone();
         break;
      case 36:
         NumberLabel.cinitclone();
         break;
      // The last case needs no break because control leaves the switch after it anyway.
      case 37:
         ValueStore.cinitclone();
      }

   }

   // Resets the static fields of the class registered under the given index to their defaults.
   @Override
   public final void clears(int classIndex) {
      // Every assignment below writes a Java default literal (0, 0L, false or null), the value a
      // static field holds before any initialiser runs. For example, clears(1) leaves
      // Account.loggedIn false, userId, gold, rank and version 0, and every String-like field
      // null.
      switch(classIndex) {
      case 0:
         // Only one static field of Cache is touched, so any other static state in Cache keeps its
         // value.
         Cache.entries = null;
         break;
      case 1:
         Account.loggedIn = false;
         Account.userId = 0;
         Account.gold = 0;
         Account.rank = 0;
         Account.token = null;
         Account.email = null;
         Account.password = null;
         Account.nickname = null;
         Account.avatar = null;
         Account.lastLogin = null;
         Account.displayName = null;
         Account.sessionId = null;
         Account.version = 0;
         break;
      case 2:
         PathFinder.instance = null;
         break;
      case 3:
         // Besides the input and timing fields, instance is set to null, which drops this class's
         // static reference to the screen object; the object itself is not touched.
         GameScreen.screenWidth = 0;
         GameScreen.screenHeight = 0;
         GameScreen.keyHeld = 0;
         GameScreen.pressX = 0;
         GameScreen.pressY = 0;
         GameScreen.dragDy = 0;
         GameScreen.dragDx = 0;
         GameScreen.gameState = 0;
         GameScreen.heldKey = 0;
         GameScreen.currentKey = 0;
         GameScreen.lastKeyCode = 0;
         GameScreen.pointerX = 0;
         GameScreen.pointerY = 0;
         GameScreen.defaultX = 0;
         GameScreen.defaultY = 0;
         GameScreen.showingResult = false;
         GameScreen.showingLoad = false;
         GameScreen.startTime = 0L;
         GameScreen.dirty = false;
         GameScreen.flushPending = false;
         GameScreen.menuState = 0;
         GameScreen.instance = null;
         GameScreen.loadPercent = 0;
         break;
      case 4:
         Counter.keys = null;
         Counter.values = null;
         Counter.timers = null;
         Counter.total = 0;
         break;
      case 5:
         // The fields named bitN and lowByteMask are zeroed like the rest, so any expression that
         // ANDs a value with one of them yields 0 until they are assigned again.
         Sprite.bit15 = 0;
         Sprite.bit14 = 0;
         Sprite.bit13 = 0;
         Sprite.bit12 = 0;
         Sprite.bit11 = 0;
         Sprite.lowByteMask = 0;
         Sprite.bit0 = 0;
         Sprite.bit1 = 0;
         Sprite.bit2 = 0;
         Sprite.bit3 = 0;
         Sprite.bit4 = 0;
         Sprite.bit5 = 0;
         Sprite.bit6 = 0;
         Sprite.bit7 = 0;
         Sprite.bitTable = null;
         Sprite.flipHorizontal = 0;
         Sprite.flipVertical = 0;
         Sprite.tick = 0;
         break;
      case 6:
         // Only these two counters are reset; other static fields of SocketClient, if any, are
         // left as they are.
         SocketClient.counter = 0;
         SocketClient.readOffset = 0;
         break;
      case 7:
         // The session ids and retry limit become 0 here; NetClient must be reinitialised before it
         // is used again.
         NetClient.sessionIdA = 0;
         NetClient.sessionIdB = 0;
         NetClient.maxRetries = 0;
         NetClient.sequence = 0;
         break;
      case 8:
         Draw.startTimeMillis = 0L;
         Draw.fontHeight = 0;
         Draw.rowHeight = 0;
         Draw.buttonWidth = 0;
         Draw.clipX = 0;
         Draw.clipY = 0;
         Draw.clipWidth = 0;
         Draw.clipHeight = 0;
         Draw.cachedBarImage = null;
         Draw.cachedAltBarImage = null;
         Draw.useGradient = false;
         Draw.maskImage = null;
         // The checksum table and random source are cleared along with the image caches and are
         // rebuilt only when Draw is initialised again.
         Draw.crcTable = null;
         Draw.random = null;
         Draw.numberLabel = null;
         Draw.buttonSprites = null;
         Draw.scrollOffset = 0;
         Draw.viewMode = 0;
         Draw.leftIcon = null;
         Draw.rightIcon = null;
         Draw.blinkCounter = 0;
         break;
      case 9:
         // The long fields such as updateTime, lastTick, totalTime and spawnTime are written with
         // 0L, and every reference, from labels and images to parentNode and childList, becomes
         // null.
         Game.visible = false;
         Game.enabled = false;
         Game.hovered = false;
         Game.pressed = false;
         Game.width = 0;
         Game.height = 0;
         Game.originX = 0;
         Game.originY = 0;
         Game.padding = 0;
         Game.margin = 0;
         Game.labelText = null;
         Game.tooltip = null;
         Game.ownerName = null;
         Game.subLabel = null;
         Game.backImage = null;
         Game.frameImage = null;
         Game.updateTime = 0L;
         Game.cursorImage = null;
         Game.parentNode = null;
         Game.lastTick = 0L;
         Game.modeIndex = 0;
         Game.totalTime = 0L;
         Game.ended = false;
         Game.slot = 0;
         Game.lifetime = 0;
         Game.childList = null;
         Game.level = 0;
         Game.decor = null;
         Game.spawnTime = 0L;
         Game.rowInfo = null;
         Game.nameText = null;
         break;
      case 10:
         HudPanel.titleText = null;
         HudPanel.statusText = null;
         HudPanel.footerText = null;
         HudPanel.iconImage = null;
         HudPanel.overlayImage = null;
         HudPanel.panelImage = null;
         HudPanel.lastRefresh = 0L;
         HudPanel.expanded = false;
         break;
      case 12:
         // nextId is the one long here and is set with 0L; selectedValue, lines and font become
         // null.
         RichText.iconSize = 0;
         RichText.lines = null;
         RichText.font = null;
         RichText.focusId = 0;
         RichText.minId = 0;
         RichText.maxId = 0;
         RichText.focusY = 0;
         RichText.skipCount = 0;
         RichText.nextId = 0L;
         RichText.selectedValue = null;
         RichText.focusAlign = 0;
         break;
      case 13:
         Creature.defaultValue = 0;
         break;
      case 14:
         // scrollTextColor is the only field in this block that is not a reference. After this
         // block, code that reads any of these lists, tables or templates without a null check
         // would throw NullPointerException.
         GameRegistry.localPlayer = null;
         GameRegistry.selectedCharacter = null;
         GameRegistry.bagList = null;
         GameRegistry.taskList = null;
         GameRegistry.itemList = null;
         GameRegistry.equipList = null;
         GameRegistry.portList = null;
         GameRegistry.fieldList = null;
         GameRegistry.groupList = null;
         GameRegistry.skillList = null;
         GameRegistry.pendingList = null;
         GameRegistry.slotArray = null;
         GameRegistry.cooldownList = null;
         GameRegistry.stationList = null;
         GameRegistry.lineList = null;
         GameRegistry.characterList = null;
         GameRegistry.noteList = null;
         GameRegistry.orderList = null;
         GameRegistry.pathList = null;
         GameRegistry.queueList = null;
         GameRegistry.rowList = null;
         GameRegistry.slotList = null;
         GameRegistry.tagList = null;
         GameRegistry.unitList = null;
         GameRegistry.emptyText = null;
         GameRegistry.pendingMessage = null;
         GameRegistry.scrollTextColor = 0;
         GameRegistry.lastTitle = null;
         GameRegistry.statusText = null;
         GameRegistry.currentSlot = null;
         GameRegistry.visualList = null;
         GameRegistry.wishList = null;
         GameRegistry.rowArray = null;
         GameRegistry.extraList = null;
         GameRegistry.lookupTable = null;
         GameRegistry.primaryTemplate = null;
         GameRegistry.secondaryTemplate = null;
         GameRegistry.tertiaryTemplate = null;
         GameRegistry.waitTemplate = null;
         GameRegistry.portTemplate = null;
         GameRegistry.fieldTemplate = null;
         GameRegistry.primaryTable = null;
         GameRegistry.secondaryTable = null;
         GameRegistry.tertiaryTable = null;
         break;
      case 15:
         // Connection flags, timers, retryCount, serverAddress and the static instance reference
         // are all reset together, so no part of the previous connection's static state survives.
         NetworkManager.connectMode = 0;
         NetworkManager.immediateMode = false;
         NetworkManager.state = 0;
         NetworkManager.sessionStarted = false;
         NetworkManager.noSaveData = false;
         NetworkManager.canSend = false;
         NetworkManager.baseTime = 0L;
         NetworkManager.mode = 0;
         NetworkManager.instance = null;
         NetworkManager.retryCount = 0;
         NetworkManager.lastPingTime = 0L;
         NetworkManager.serverAddress = null;
         NetworkManager.connecting = false;
         break;
      case 16:
         // Only the four size fields are reset; they all become 0.
         TileViewport.mapWidth = 0;
         TileViewport.mapHeight = 0;
         TileViewport.viewWidth = 0;
         TileViewport.viewHeight = 0;
         break;
      case 17:
         // lastFrameMs is a long and so takes 0L, alongside dropping the instance reference.
         CacheCleaner.instance = null;
         CacheCleaner.lastFrameMs = 0L;
         break;
      case 18:
         // Both the raw data arrays and the caches built from them are nulled, and headerSize and
         // tableSize return to 0 with them.
         Resources.packedData = null;
         Resources.headerSize = 0;
         Resources.images = null;
         Resources.tableSize = 0;
         Resources.rimgData = null;
         Resources.mimgData = null;
         Resources.loadedIds = null;
         Resources.imageCache = null;
         break;
      case 19:
         // All seven cache and byte-holder references become null.
         AnimatedSprite.dataCache = null;
         AnimatedSprite.labelCache = null;
         AnimatedSprite.layoutCache = null;
         AnimatedSprite.pngBytes = null;
         AnimatedSprite.datBytes = null;
         AnimatedSprite.imgBytes = null;
         AnimatedSprite.extraCache = null;
         break;
      case 20:
         // timestamp is written as 0L, and commandId and payload are reset with it.
         Station.commandId = 0;
         Station.timestamp = 0L;
         Station.payload = null;
         break;
      case 21:
         // Every boolean flag and counter is cleared along with the message and step holders and
         // the panel references.
         MapScreen.globalFlags = 0;
         MapScreen.state2 = 0;
         MapScreen.busy = false;
         MapScreen.paused = false;
         MapScreen.soundOn = false;
         MapScreen.visible = false;
         MapScreen.locked = false;
         MapScreen.dirty = false;
         MapScreen.score = 0;
         MapScreen.hostileTypes = null;
         MapScreen.lastIndex = 0;
         MapScreen.screenTable = null;
         MapScreen.currentPanel = null;
         MapScreen.maxCount = 0;
         MapScreen.turn = 0;
         MapScreen.counter = 0;
         MapScreen.messages = null;
         MapScreen.messageTimers = null;
         MapScreen.pendingSteps = null;
         break;
      case 22:
         SpriteOverlay.sprite = null;
         break;
      case 23:
         InputForm.current = null;
         break;
      case 24:
         // The three sprite references, terrainCosts and directionOrder become null, and
         // alignment, baseSize and the result coordinates return to 0.
         Unit.levelSprite = null;
         Unit.effectSprite = null;
         Unit.shadowSprite = null;
         Unit.alignment = 0;
         Unit.baseSize = 0;
         Unit.terrainCosts = null;
         Unit.resultX = 0;
         Unit.resultY = 0;
         Unit.directionOrder = null;
         break;
      case 25:
         // Resets the layer index as well as the instance and layer references.
         Background.topIndex = 0;
         Background.instance = null;
         Background.layers = null;
         break;
      case 26:
         Widget.font = null;
         Widget.label = null;
         Widget.lastId = 0;
         Widget.bonus = 0;
         Widget.layerFlags = null;
         break;
      case 27:
         // firstRun is set to false here, the default for a boolean field.
         HttpSender.protocolVersion = 0;
         HttpSender.firstRun = false;
         HttpSender.pendingMessages = null;
         break;
      case 28:
         // Timing values such as castStartTime use 0L, and every flag, including castStarted, busy
         // and missShown, is reset to false.
         Rules.statModifiers = null;
         Rules.castDuration = 0;
         Rules.pendingResults = null;
         Rules.dataRequested = false;
         Rules.skillData = null;
         Rules.castStartTime = 0L;
         Rules.hitDelay = 0;
         Rules.castEffect = null;
         Rules.rangeLimit = 0;
         Rules.effectNames = null;
         Rules.cooldownMarker = 0;
         Rules.comboIds = null;
         Rules.castStarted = false;
         Rules.busy = false;
         Rules.missShown = false;
         break;
      case 29:
         // cursorVisible becomes false and every sprite, marker and selection reference becomes
         // null.
         MapUnit.colorIndex = 0;
         MapUnit.displayMode = 0;
         MapUnit.selected = null;
         MapUnit.cursorSprite = null;
         MapUnit.fallbackSheet = null;
         MapUnit.cursorVisible = false;
         MapUnit.radarMarkers = null;
         MapUnit.lastState = 0;
         break;
      case 31:
         // Every string table and field whose name ends in Key becomes null, the colour and size
         // fields become 0, and running and autoMode become false.
         Strings.menuLabels = null;
         Strings.secondaryLabels = null;
         Strings.pathSegments = null;
         Strings.messages = null;
         Strings.prefixTags = null;
         Strings.colorNames = null;
         Strings.borderWidth = 0;
         Strings.charset = null;
         Strings.loginKey = null;
         Strings.loginSecureKey = null;
         Strings.registerKey = null;
         Strings.systemSetKey = null;
         Strings.netSetKey = null;
         Strings.fengBaoKey = null;
         Strings.autoAddKey = null;
         Strings.recordKey = null;
         Strings.dataKey = null;
         Strings.coverIndexKey = null;
         Strings.coverPngKey = null;
         Strings.bannerColor = 0;
         Strings.borderColor = 0;
         Strings.panelColor = 0;
         Strings.highlightColor = 0;
         Strings.mode = 0;
         Strings.pageIndex = 0;
         Strings.sizeLimit = 0;
         Strings.fontHeight = 0;
         Strings.frameTime = 0;
         Strings.buttonHeight = 0;
         Strings.running = false;
         Strings.autoMode = false;
         break;
      case 32:
         // maxSize becomes 0 while all queues, handler holders and lastMessage become null.
         MessageHub.outbox = null;
         MessageHub.inbox = null;
         MessageHub.listeners = null;
         MessageHub.handlers = null;
         MessageHub.queue = null;
         MessageHub.maxSize = 0;
         MessageHub.lastMessage = null;
         MessageHub.subscribers = null;
         break;
      case 33:
         TileMap.instance = null;
         break;
      case 34:
         // refCount is forced to 0 whatever its current value, and loaded, dirty and valid all
         // become false.
         Asset.data = null;
         Asset.size = 0;
         Asset.path = null;
         Asset.loaded = false;
         Asset.cache = null;
         Asset.dirty = false;
         Asset.valid = false;
         Asset.refCount = 0;
         Asset.source = null;
         break;
      case 35:
         // Clears the two static references held by MyMidlet, the class imported from
         // app.game.work.main.
         MyMidlet.m_Midlet = null;
         MyMidlet.display = null;
         break;
      case 36:
         NumberLabel.fonts = null;
         break;
      case 37:
         // As in cinitclones, the final case has no break and needs none.
         ValueStore.instance = null;
      }

   }
}
