/*
 * Runs a staged start-up load, one step per update call, while paint draws a progress bar, then
 * hands control to a MenuFlow. The steps set up math tables and palettes, the bitmap fonts, the
 * shared ListMenu arrow and tab sprites, the GameScreen and MenuFlow, the command resource table
 * and the queued images. Once ready, update drives the flow. During a load state it builds menus
 * from the flow's byte data in 50 ms slices, loads queued images, holds for 150 ms and then
 * advances the flow's state machine. Otherwise it feeds controller commands and menu results into
 * the flow. paint and paintOverlay read the same flow state, and key, pointer and app events are
 * dropped while loading.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCGotham extends GameMidlet{
    private MenuFlow menuFlow;
    private MenuFlow currentFlow;
    /**
     * update copies this into currentFlow at the start of every ready frame, so assigning it
     * switches flows on the next update.
     */
    private MenuFlow pendingFlow;

    private boolean ready;
    /**
     * True only between the first update call and the end of the staged load; paint and the input
     * handlers check it.
     */
    private boolean loading;
    private int loadSteps;
    private int loadStep;
    /**
     * While not -1, paint shows a progress bar for the second half of loading instead of the flow;
     * once getProgress returns -1 this stays -1 and update stops polling it.
     */
    private int flowProgress;

    /**
     * Captured once when loading starts; drawProgressBar sizes the bar's height from it but reads
     * the width from Device on every call.
     */
    private static int screenHeight;

    private boolean resourcesLoaded;

    private BitmapFont itemFont;
    private BitmapFont softKeyFont;
    private BitmapFont titleFont;
    private BitmapFont headerFont;
    private BitmapFont footerFont;
    private BitmapFont spareFont;

    private GameScreen gameScreen;

    /**
     * The first call only starts the load; each later call runs one step, so the six steps take
     * calls two to seven and the eighth call sets ready. Every ready frame runs at most one phase
     * of the current flow, chosen by its state.
     */
    public final void update(int delta){
        if (!ready) {
              if (!loading) {
                  // Must match the number of switch cases and must stay nonzero, because paint
                  // divides by it.
                  loadSteps = 6;
                  loadStep = 0;
                  loading = true;
                  screenHeight = Device.getHeight();
              } else {
                  if (loadStep < loadSteps) {
                      switch (loadStep) {
                      case 0:
                          {
                            MathUtil.initTables();
                            ImageCache.loadPalettes();
                          }

                          break;
                      case 1:
                          {
                            try {
                                // Each of the six fonts pairs a system font with a glyph image and
                                // a data stream; an exception from any load skips every assignment
                                // after it.
                                Font itemSystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                Font softKeySystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                                Font titleSystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                Font headerSystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                Font footerSystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                                Font spareSystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

                                Image itemFontImage = Device.loadImage(65540);
                                Image softKeyFontImage = Device.loadImage(65538);
                                Image titleFontImage = Device.loadImage(65536);
                                Image headerFontImage = Device.loadImage(-1);
                                Image footerFontImage = Device.loadImage(-1);
                                Image spareFontImage = Device.loadImage(-1);

                                itemFont = new BitmapFont(itemFontImage, Device.openStream(65541), itemSystemFont, 0x115ea0, -1);
                                softKeyFont = new BitmapFont(softKeyFontImage, Device.openStream(65539), softKeySystemFont, 0xffffff, -1);
                                titleFont = new BitmapFont(titleFontImage, Device.openStream(65537), titleSystemFont, 0xffffff, 0x04b404);
                                headerFont = new BitmapFont(headerFontImage, Device.openStream(-1), headerSystemFont, 0xffffff, 0x04b404);
                                footerFont = new BitmapFont(footerFontImage, Device.openStream(-1), footerSystemFont, 0x115ea0, -1);
                                spareFont = new BitmapFont(spareFontImage, Device.openStream(-1), spareSystemFont, 0x115ea0, -1);

                                // These statics are shared by every ListMenu built later, so this
                                // step must run before any menu is created.
                                ListMenu.headerFont = headerFont;
                                ListMenu.itemFont = itemFont;
                                ListMenu.footerFont = footerFont;
                                Device.setFont(softKeyFont);

                          }
                          catch (IOException e){
                              // a failed load leaves the item fonts unset and loading continues
                          }

                      }

                          break;
                      case 2:
                          {
                            // Step 2 loads the list scroll arrows and tab icons and measures how
                            // much room ListMenu must reserve for them.
                            SpriteData[] upArrowFrames = ImageCache.loadAnimations(new int[]{131078, 131080, 131079});
                            SpriteData[] downArrowFrames = ImageCache.loadAnimations(new int[]{131081, 131083, 131082});
                            AnimationPlayer upArrow = new AnimationPlayer(upArrowFrames, true);
                            AnimationPlayer downArrow = new AnimationPlayer(downArrowFrames, true);
                            ListMenu.upArrowSprite = upArrow;
                            ListMenu.downArrowSprite = downArrow;

                            ListMenu.upArrowHeight = 0;

                            // The reserved height is the largest anchor height over all sequences
                            // plus 2, so sequences with anchor heights 6 and 9 give 11.
                            for (int i = 0; i < upArrow.getSequenceCount(); i++) {
                                // Selecting each sequence in turn makes getAnchorH report that
                                // sequence; the player is left on its last sequence.
                                upArrow.setSequence(i, -1, true);
                                ListMenu.upArrowHeight = Math.max(ListMenu.upArrowHeight, upArrow.getAnchorH() + 2);
                            }
                            ListMenu.downArrowHeight = 0;

                            for (int i = 0; i < downArrow.getSequenceCount(); i++) {
                                downArrow.setSequence(i, -1, true);
                                ListMenu.downArrowHeight = Math.max(ListMenu.downArrowHeight, downArrow.getAnchorH() + 2);
                            }

                            SpriteData[] leftTabFrames = ImageCache.loadAnimations(new int[]{131084, 131085});
                            SpriteData[] rightTabFrames = ImageCache.loadAnimations(new int[]{131086, 131087});
                            AnimationPlayer leftTab = new AnimationPlayer(leftTabFrames, true);
                            AnimationPlayer rightTab = new AnimationPlayer(rightTabFrames, true);

                            // Both widths restart from 0 so that Math.max picks up only these
                            // players' anchor widths plus 2.
                            ListMenu.leftTabWidth = 0;
                            ListMenu.rightTabWidth = 0;

                            for (int i = 0; i < leftTab.getSequenceCount(); i++) {
                                leftTab.setSequence(i, -1, true);
                                ListMenu.leftTabWidth = Math.max(ListMenu.leftTabWidth, leftTab.getAnchorW() + 2);
                            }

                            for (int i = 0; i < rightTab.getSequenceCount(); i++) {
                                rightTab.setSequence(i, -1, true);
                                ListMenu.rightTabWidth = Math.max(ListMenu.rightTabWidth, rightTab.getAnchorW() + 2);
                            }

                            ListMenu.leftTabIcon = leftTab;
                            ListMenu.rightTabIcon = rightTab;
                          }
                          break;
                      case 3:
                          {
                            // Step 3 needs the fonts from step 1, so a failed font load reaches
                            // here with null fonts.
                            gameScreen
                                        = new GameScreen(this, titleFont,
                                            itemFont, footerFont, headerFont,
                                            footerFont, spareFont);

                            menuFlow = new MenuFlow(65548, gameScreen);
                          }
                          break;
                      case 4:
                          // Step 4 does nothing if setLanguage has already loaded the table.
                          loadResources();
                          break;
                      case 5:
                          // queueLength is checked again before each loadNext call, not counted
                          // once up front.
                          for (int i = 0; i < ImageCache.queueLength(); i++){
                              ImageCache.loadNext();

                          }

                          break;
                      default:
                          break;
                      }

                      // Advances even after a failed step, so loading always finishes after six
                      // steps.
                      loadStep++;


                  } else {
                      ready = true;
                      loading = false;
                      // The next update installs menuFlow as currentFlow.
                      pendingFlow = menuFlow;
                      markSkipUpdate();
                  }
              }
        } else {

              if (pendingFlow != currentFlow){
                  currentFlow = pendingFlow;
              }

              if (currentFlow != null){
                  MenuFlow flow = currentFlow;

                  // Each break out of this block ends the flow handling for the frame and skips
                  // straight to the progress refresh.
                  frame: {
                  // A nonzero state means a load or transition is in progress. States 1, 2 and 4
                  // block input until their duration runs out, but state 5 falls through to input
                  // handling while its time remains.
                  if (flow.state != 0){
                      GameMidlet.markSkipUpdate();

                      if (flow.state == 3){
                          // stepsDone runs through three ranges: below extraCost it calls
                          // prepareKind, then the next baseCost steps call prepareCell, then the
                          // rest index menusToBuild. With extraCost 2 and baseCost 3, steps 0–1
                          // prepare the kind, steps 2–4 prepare cell parts 0–2, and steps 5 and up
                          // build menusToBuild[0], [1] and so on.
                          if (flow.stepsDone < flow.totalSteps){

                              long startTime = System.currentTimeMillis();
                              int dt;

                              // The do-while always runs at least one step, then keeps going until
                              // the steps run out or 50 ms have passed.
                              do {
                                  // In the image phase the same counters count queued images, so
                                  // each step loads one image.
                                  if (flow.loadingImages){
                                        ImageCache.loadNext();

                                  } else {

                                        if (flow.stepsDone < flow.extraCost){
                                            flow.controller.prepareKind(flow.cellKinds[flow.targetCell], flow.stepsDone);

                                        } else if (flow.stepsDone - flow.extraCost < flow.baseCost){
                                            flow.controller.prepareCell(flow.targetCell, flow.stepsDone - flow.extraCost);

                                        } else {

                                            int menuIndex = flow.stepsDone - flow.extraCost - flow.baseCost;

                                            // A menu record holds the option count, mode, align
                                            // and style bytes, a 4-byte title text id, one image
                                            // group, a header align byte, two pairs of soft-key id
                                            // and command byte, and then numOption items.
                                            short cell = flow.menusToBuild[menuIndex];
                                            {
                                                // The static cache is created on first use and
                                                // shared by all flows.
                                                if (MenuFlow.imageCache == null) {
                                                    MenuFlow.imageCache = new Hashtable();
                                                }
                                                byte[] data = flow.data;

                                                int dp = flow.cellOffsets[cell];

                                                byte numOption = data[dp++];

                                                Vector commandPairs = new Vector();
                                                // One-element arrays act as out-parameters:
                                                // loadImages fills them and returns the byte
                                                // position just after the images it read.
                                                Image loadedImages[][] = new Image[1][];
                                                AnimationPlayer[] loadedPlayers = new AnimationPlayer[1];

                                                byte mode = data[dp++];
                                                byte align = data[dp++];
                                                ListMenu newListMenu = new ListMenu();

                                                // setupMenu is called with 0 before the items are
                                                // added and with 1 after them.
                                                flow.controller.setupMenu(cell, newListMenu, 0);
                                                flow.controller.layoutMenu(cell, newListMenu, mode, numOption, align);

                                                GameScreen.applyStyle(newListMenu, data[dp++]);

                                                int titleTextId = MenuFlow.readInt(data, dp);
                                                dp += 4;
                                                String text = flow.controller.getMenuText(cell, titleTextId, -1);
                                                int pos = MenuFlow.loadImages(data, dp, 1, loadedImages, loadedPlayers);
                                                Image headerImage = loadedImages[0] == null ? null : loadedImages[0][0];
                                                AnimationPlayer headerIndicator = loadedPlayers[0];
                                                byte headerAlign = data[pos++];

                                                // A header is set only if there is something to
                                                // show; an animated indicator takes precedence over
                                                // a static image.
                                                if(text != null || headerIndicator != null || headerImage != null) {
                                                    if(headerIndicator != null) {
                                                        GameScreen.setHeader(newListMenu, text, headerIndicator, headerAlign);
                                                    } else {
                                                        GameScreen.setHeader(newListMenu, text, headerImage, headerAlign);
                                                    }
                                                }

                                                byte softKeyId = data[pos++];
                                                int command;
                                                // The command byte is read unsigned and 0xff means
                                                // no command; otherwise the soft-key id and command
                                                // are stored for lookup when that key fires. The
                                                // soft key is linked either way.
                                                if ((command = data[pos++] & 0xff) != 0xff) {
                                                    commandPairs.addElement(new Integer(softKeyId));
                                                    commandPairs.addElement(new Integer(command));
                                                }

                                                flow.controller.linkMenu(newListMenu, softKeyId, 0);

                                                softKeyId = data[pos++];

                                                if ((command = data[pos++] & 0xff) != 0xff) {
                                                    commandPairs.addElement(new Integer(softKeyId));
                                                    commandPairs.addElement(new Integer(command));
                                                }

                                                flow.controller.linkMenu(newListMenu, softKeyId, 1);

                                                // Each kind has its own byte layout, so pos stays
                                                // correct only if every kind consumes exactly its
                                                // own bytes.
                                                for (int j = 0; j < numOption; j++) {
                                                    byte kind;
                                                    switch (kind = data[pos++]) {
                                                        // Layout: 4-byte label id, three images, one
                                                        // unsigned event byte.
                                                        case 0:
                                                            {
                                                             int labelId = MenuFlow.readInt(data, pos);

                                                             pos += 4;

                                                             String label = flow.controller.getMenuText(cell, labelId, j);
                                                             pos = MenuFlow.loadImages(data, pos, 3, loadedImages, loadedPlayers);
                                                             Image[] images = loadedImages[0];
                                                             AnimationPlayer indicator = loadedPlayers[0];
                                                             short event = MenuFlow.toUnsigned(data[pos++]);

                                                             flow.controller.addItem(cell, newListMenu, j,
                                                              kind, label, indicator, images, event);

                                                             break;
                                                            }
                                                        // Layout: label id, four images, a value count, that
                                                        // many 4-byte value text ids, that many value
                                                        // images, then the event byte.
                                                        case 1:
                                                            {
                                                             int labelId = MenuFlow.readInt(data, pos);

                                                             pos += 4;

                                                             String label = flow.controller.getMenuText(cell, labelId, j);
                                                             pos = MenuFlow.loadImages(data, pos, 4, loadedImages, loadedPlayers);
                                                             Image[] images = loadedImages[0];
                                                             AnimationPlayer indicator = loadedPlayers[0];

                                                             byte count;
                                                             // The count is a signed byte, so the data must keep
                                                             // it at 127 or less for the array size to be valid.
                                                             String[] values = new String[count = data[pos++]];

                                                             for (int p = 0; p < count; p++) {
                                                                 labelId = MenuFlow.readInt(data, pos);
                                                                 pos += 4;
                                                                 values[p] = flow.controller.getMenuText(cell, labelId, j);
                                                             }

                                                             pos = MenuFlow.loadImages(data, pos, count, loadedImages, loadedPlayers);
                                                             Image[] valueImages = loadedImages[0];
                                                             AnimationPlayer valueIndicator = loadedPlayers[0];
                                                             short event = MenuFlow.toUnsigned(data[pos++]);
                                                             flow.controller.addItem(cell, newListMenu, j,
                                                              label, indicator, images, values, valueIndicator,
                                                              valueImages, event);
                                                              break;
                                                            }
                                                        // Layout: label id, four images, then the initial
                                                        // value, maximum and event as unsigned bytes, each
                                                        // from 0 to 255.
                                                        case 2:
                                                            {
                                                            int labelId = MenuFlow.readInt(data, pos);

                                                            pos += 4;

                                                            String label = flow.controller.getMenuText(cell, labelId, j);
                                                            pos = MenuFlow.loadImages(data, pos, 4, loadedImages, loadedPlayers);
                                                            Image[] images = loadedImages[0];
                                                            AnimationPlayer indicator = loadedPlayers[0];
                                                            int initialValue = data[pos++] & 0xff;
                                                            int maxValue = data[pos++] & 0xff;
                                                            short event = MenuFlow.toUnsigned(data[pos++]);
                                                            flow.controller.addItem(cell, newListMenu, j,
                                                               label, indicator, images,
                                                               initialValue, maxValue, event);
                                                         break;
                                                            }
                                                        case 3:
                                                            // this item kind is skipped: 9 header bytes, 3 images, 2 trailing bytes
                                                            pos += 9;
                                                            pos = MenuFlow.loadImages(data, pos, 3, loadedImages, loadedPlayers);
                                                            pos += 2;
                                                            break;
                                                        // Layout: label id and one image with no event byte;
                                                        // the item is added as kind 1 with event -1.
                                                        case 4:
                                                            {
                                                            int labelId = MenuFlow.readInt(data, pos);

                                                            pos += 4;

                                                            String label = flow.controller.getMenuText(cell, labelId, j);
                                                            pos = MenuFlow.loadImages(data, pos, 1, loadedImages, loadedPlayers);
                                                            Image[] images = loadedImages[0];
                                                            AnimationPlayer indicator = loadedPlayers[0];

                                                            flow.controller.addItem(cell, newListMenu, j, 1, label, indicator, images, -1);
                                                            break;
                                                            }
                                                        // An unknown kind reads no bytes past the kind byte
                                                        // itself.
                                                        default:
                                                            break;
                                                    }
                                                }
                                                flow.controller.setupMenu(cell, newListMenu, 1);
                                                flow.controller.finishMenu(newListMenu);
                                                // The first item is selected before the menu is
                                                // stored for this cell.
                                                newListMenu.selectItem(0);
                                                flow.menus[cell] = newListMenu;
                                                // The pairs are flattened into a short array of
                                                // alternating soft-key id and command; if there are
                                                // none, this cell's slot is left unchanged.
                                                if (commandPairs.size() > 0) {
                                                    short[] pairs = new short[commandPairs.size()];

                                                    for (int i = 0; i < commandPairs.size(); i++) {
                                                        pairs[i] = (short)(((Integer)commandPairs.elementAt(i)).intValue());
                                                    }

                                                    flow.softKeyCommands[cell] = pairs;
                                                }
                                            }
                                        }
                                  }

                                  flow.stepsDone++;

                                  dt = (int)(System.currentTimeMillis() - startTime);
                              } while (flow.stepsDone < flow.totalSteps && dt < 50);
                              // The frame ends even when the last step has just run; the queue
                              // check and the wait happen on later frames.
                              break frame;
                          }

                          int queued;

                          // After the build steps, any queued images reuse the same sliced loop:
                          // the counters are reset to the queue length and the next frames load
                          // one image per step.
                          if (!flow.loadingImages && (queued = ImageCache.queueLength()) > 0){
                              flow.stepsDone = 0;
                              flow.totalSteps = queued;
                              flow.loadingImages = true;
                              break frame;
                          }

                          // hold the finished load for at least 150 ms before moving on
                          long now = System.currentTimeMillis();
                          // The wait starts on the first frame that finds everything finished. If
                          // that frame is at 1000 ms, frames at 1040 and 1100 still wait and the
                          // frame at 1160 runs the state machine. Clearing waitStarted lets the
                          // next load start a fresh wait.
                          if (!flow.waitStarted){
                              flow.waitStarted = true;
                              flow.waitStartTime = now;
                          }
                          int waited = (int)(now - flow.waitStartTime);
                          boolean done;
                          if (waited < 150){
                              done = false;
                          } else {
                              flow.waitStarted = false;
                              done = true;
                          }
                          if (done){
                              flow.runStateMachine();
                          }
                          break frame;
                      }

                      // Time-based states advance by frame delta; once elapsed reaches duration it
                      // is clamped to duration, so the transition painters see the exact end value
                      // before the state machine moves on.
                      flow.elapsed += delta;

                      if (flow.elapsed < flow.duration) {
                          if (flow.state != 5){
                              break frame;
                          }
                      } else if (flow.elapsed >= flow.duration) {

                          flow.elapsed = flow.duration;
                          flow.runStateMachine();

                          break frame;
                      }

                  } else if (flow.targetCell != -1){
                      // In state 0 with a target cell set, the move begins and input is skipped
                      // for this frame.
                      GameMidlet.markSkipUpdate();
                      flow.beginMove();
                      break frame;
                  }

                  // A command from the controller is applied before the menu's own update.
                  flow.applyCommand(flow.controller.nextCommand(flow.currentCell, delta));

                  if (flow.currentMenu != null){

                      // A null result means nothing happened. In a result of 1 the second entry is
                      // a command to apply directly; in a result of 0 the second entry is a soft
                      // key to look up in this cell's pairs.
                      int[] result = flow.currentMenu.update(delta);
                      // The selection is saved for each cell on every frame the menu is updated.
                      flow.selectedItems[flow.currentCell] =
                       (byte) flow.currentMenu.selectedIndex;

                      if (result != null){
                          if (result[0] == 1){

                            flow.applyCommand(result[1]);

                          } else if (result[0] == 0){
                              boolean handled = false;
                              short[] pairs = flow.softKeyCommands[flow.currentCell];

                              if (pairs != null){

                                  // The loop reads two entries per pass and applies every pair
                                  // that matches, not just the first.
                                  for (int i = 0; i < pairs.length;){
                                      short from = pairs[i++];
                                      short to = pairs[i++];

                                      if (from  == result[1]) {
                                          flow.applyCommand(to);
                                          handled = true;
                                      }
                                  }
                              }

                              if (!handled){
                                // An unmatched soft key whose command type is 2 falls back to
                                // command -3.
                                if (result[1] != -1 && Device.getCommandType(result[1]) == 2){
                                    flow.applyCommand(-3);
                                }
                              }
                          }
                      }
                  }
                  }

                  if (flowProgress != -1){
                      flowProgress = currentFlow.getProgress();
                  }
              }
        }
    }

    /**
     * Each record is 11 bytes, so a 22-byte table registers two commands; a length that is not a
     * multiple of 11 runs past the end of the array.
     */
    private void loadResources() {
        if (resourcesLoaded) {
            return;
        }

        {
            // records: id byte, 4-byte value, animated flag, 4-byte resource id, trailing byte
            byte[] data = Device.loadData(1572950);

            int pos = 0;

            while (pos < data.length) {
                byte commandId = data[pos++];
                int textId = MenuFlow.readInt(data, pos);

                pos += 4;

                boolean animated = data[pos++] == 0x01;
                int resId = MenuFlow.readInt(data, pos);

                pos += 4;

                byte type = data[pos++];

                // A resource id of -1 skips the image load but still registers the command.
                if (resId != -1) {
                    if (animated) {
                        ImageCache.loadImage(resId);
                    } else {
                        Device.loadImage(resId);
                    }
                }

                Device.registerCommand(commandId, textId, type);
            }
        }

        // Set only after the whole table has been read, so an exception leaves it false and the
        // next call reads the table again.
        resourcesLoaded = true;
    }

    /**
     * States 5 and 1 paint a transition between fromCell and toCell; states 2 and 4 paint a slide
     * from fromCell; other states draw nothing. paint calls this last, so the overlay sits on top.
     */
    public final void paintOverlay(Graphics g) {
        if (currentFlow != null) {

              if (currentFlow.state == 5
               || currentFlow.state == 1){

                  currentFlow.controller.paintTransition(currentFlow.transitionFlags,
                   currentFlow.fromCell, currentFlow.toCell, currentFlow.elapsed, g);

              } else if (currentFlow.state == 2
                      || currentFlow.state == 4){

                  currentFlow.controller.paintSlide(currentFlow.transitionFlags, currentFlow.fromCell, currentFlow.elapsed, g);

              }
        }
    }

    /**
     * The staged load fills the first half of the bar and flow progress fills the second: loadStep
     * 3 of 6 gives 25, and flowProgress 60 gives 50 + 30 = 80.
     */
    public final void paint(Graphics g) {
        if (loading) {
            drawProgressBar(g, 50 * loadStep / loadSteps);
        } else if (currentFlow != null) {
            if (flowProgress != -1) {
                drawProgressBar(g, 50 + (flowProgress >> 1));
            } else {

              MenuFlow flow = currentFlow;

              // While the flow is playing, a loading screen for the target cell's kind replaces
              // the cell and its menu.
              if (flow.isPlaying()){
                    flow.controller.paintLoading(g, flow.getProgress(), flow.cellKinds[flow.targetCell], flow.targetCell);

              } else {
                    flow.controller.paintCell(flow.currentCell, g);

                  if (flow.currentMenu != null){
                      flow.controller.paintMenu(flow.currentCell, g, flow.currentMenu);
                  }
              }
           }
        }

        paintOverlay(g);
    }

    /**
     * Key code -10 and any key during loading are dropped. While the flow is moving, nothing is
     * forwarded; otherwise the menu gets the key before the controller.
     */
    public final void onKeyPressed(int keyCode, int type) {
        if (keyCode == -10) {
            return;
        }

        if (loading) {
            return;
        }

        if (currentFlow != null) {
               MenuFlow flow = currentFlow;

              if (!flow.isMoving()){
                      if (flow.currentMenu != null){
                            flow.currentMenu.handleKey(keyCode, type);
                      }

                      if (flow.controller != null){
                            flow.controller.keyPressed(flow.currentCell, keyCode, type);
                      }
              }
        }

    }


    /**
     * Pointer events follow the same rules as keys: dropped during loading and while the flow is
     * moving, and sent to the menu before the controller.
     */
    public final void onPointerEvent(int x, int y, int type) {

    	if (loading) {
            return;
        }

        if (currentFlow != null) {
               MenuFlow flow = currentFlow;

              if (!flow.isMoving()){
                      if (flow.currentMenu != null){
                            flow.currentMenu.handlePointer(x, y, type);
                      }

                      if (flow.controller != null){
                            flow.controller.pointerEvent(flow.currentCell, x, y, type);
                      }
              }
        }
	}

    /**
     * Events arriving during loading or with no flow are ignored. Id 1 pauses only when the flow
     * is not playing and clears the menu's scroll direction first. Id 5 pauses, id 4 reloads the
     * flow and then calls onLeave, id 3 saves, and other ids do nothing.
     */
    public final void onAppEvent(int id) {
        if (loading) {
            return;
        }

        if (currentFlow != null) {
            if (id == 1) {

                MenuFlow flow = currentFlow;

                 if (!flow.isPlaying()){
                      if (flow.currentMenu != null){
                          flow.currentMenu.scrollDirection = 0;
                      }

                       flow.controller.onPause();
                 }
                 return;
            } else if (id == 5){

               currentFlow.controller.onPause();
               return;
            } else if (id == 4){
               currentFlow.reload();
               currentFlow.controller.onLeave();
               return;
            } else if (id == 3){
              gameScreen.saveAll();
            }
        }
    }

    public final String[][] getStrings() {
        // Eight one-element rows holding text ids 68 to 75 in order.
        return new String[][] {
              {Device.getText(68)},
              {Device.getText(69)},
              {Device.getText(70)},
              {Device.getText(71)},
              {Device.getText(72)},
              {Device.getText(73)},
              {Device.getText(74)},
              {Device.getText(75)}
        };
    }

    public final String getString(int value) {
        // Returns the value as a decimal string, for example "42" for 42.
        return "" + value;
    }

    /**
     * Applies the chosen language and reloads the resource table.
     * @param language index of the chosen language
     */
    public final void setLanguage(int language) {
        // menuFlow exists only from step 3 on, so the reload is limited to after the load has
        // finished.
        if (ready){
            menuFlow.reload();
        }

        // The language is switched before the table is read again, so the commands are registered
        // under the new language.
        Device.setLanguage(language);

        // Clearing the flag forces loadResources() to read the table again.
        resourcesLoaded = false;

        loadResources();
    }

    /**
     * Clears the whole screen to white and draws a centred outline with a fill inset by 2 px,
     * whose width is the given percentage of the inner space.
     */
    private static void drawProgressBar(Graphics g, int progress) {
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, Device.getWidth(), Device.getHeight());

            // The bar is half the screen width (88/176) and 8/208 of the captured height, with at
            // least 5 px of height.
            int loadWidth = 88 * Device.getWidth() / 176;
            int loadHeight = 8 * screenHeight / 208;

            if (loadHeight < 5){
               loadHeight = 5;
            }
            // Subtraction binds tighter than the shift, so this halves the spare space. On 240×320
            // the bar is 120×12 at (60, 154), and progress 25 fills (116 × 25) / 100 = 29 px.
            int loadX = Device.getWidth() - loadWidth >> 1;
            int loadY = screenHeight - loadHeight >> 1;
            int innerWidth = (loadWidth - 4) * progress / 100;


            g.setColor(0x000000);

            g.drawRect(loadX, loadY, loadWidth - 1, loadHeight - 1);
            g.fillRect(loadX + 2, loadY + 2, innerWidth, loadHeight - 4);
        }
    }
}
