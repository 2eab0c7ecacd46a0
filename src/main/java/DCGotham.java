import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCGotham extends GameMidlet{
    private MenuFlow screenPlayer;
    private MenuFlow currentPlayer;
    private MenuFlow pendingPlayer;

    private boolean ready;
    private boolean loading;
    private int loadSteps;
    private int loadStep;
    private int frameProgress;

    private static int screenHeight;

    private boolean resourcesLoaded;

    private BitmapFont focusItem;
    private BitmapFont highlightItem;
    private BitmapFont normalItem;
    private BitmapFont dimItem;
    private BitmapFont disabledItem;
    private BitmapFont hiddenItem;

    private GameScreen menuPanel;

    public final void update(int delta){
        if (!ready) {
              if (!loading) {
                  loadSteps = 6;
                  loadStep = 0;
                  loading = true;
                  screenHeight = Device.getScreenHeight();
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
                                Font focusFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                Font highlightFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                                Font normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                Font dimFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                                Font disabledFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                                Font hiddenFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

                                Image motif = Device.loadImage(65540);
                                Image motifSelected = Device.loadImage(65538);
                                Image framePatch = Device.loadImage(65536);
                                Image framePatchSelected = Device.loadImage(-1);
                                Image motifDisabled = Device.loadImage(-1);
                                Image frameDisabled = Device.loadImage(-1);

                                focusItem = new BitmapFont(motif, Device.loadFontData(65541), focusFont, 0x115ea0, -1);
                                highlightItem = new BitmapFont(motifSelected, Device.loadFontData(65539), highlightFont, 0xffffff, -1);
                                normalItem = new BitmapFont(framePatch, Device.loadFontData(65537), normalFont, 0xffffff, 0x04b404);
                                dimItem = new BitmapFont(framePatchSelected, Device.loadFontData(-1), dimFont, 0xffffff, 0x04b404);
                                disabledItem = new BitmapFont(motifDisabled, Device.loadFontData(-1), disabledFont, 0x115ea0, -1);
                                hiddenItem = new BitmapFont(frameDisabled, Device.loadFontData(-1), hiddenFont, 0x115ea0, -1);

                                ListMenu.headerFont = dimItem;
                                ListMenu.itemFont = focusItem;
                                ListMenu.footerFont = disabledItem;
                                Device.setFont(highlightItem);

                          }
                          catch (IOException e){
                              // a failed load leaves the item fonts unset and loading continues
                          }

                      }

                          break;
                      case 2:
                          {
                            SpriteData[] scrollDown = ImageCache.loadAnimations(new int[]{131078, 131080, 131079});
                            SpriteData[] scrollOn = ImageCache.loadAnimations(new int[]{131081, 131083, 131082});
                            AnimationPlayer downCurosr = new AnimationPlayer(scrollDown, true);
                            AnimationPlayer sideCursor = new AnimationPlayer(scrollOn, true);
                            ListMenu.cursorA = downCurosr;
                            ListMenu.cursorB = sideCursor;

                            ListMenu.footerHeight = 0;

                            for (int i = 0; i < downCurosr.getSequenceCount(); i++) {
                                downCurosr.setSequence(i, -1, true);
                                ListMenu.footerHeight = Math.max(ListMenu.footerHeight, downCurosr.getAnchorH() + 2);
                            }
                            ListMenu.headerHeight = 0;

                            for (int i = 0; i < sideCursor.getSequenceCount(); i++) {
                                sideCursor.setSequence(i, -1, true);
                                ListMenu.headerHeight = Math.max(ListMenu.headerHeight, sideCursor.getAnchorH() + 2);
                            }

                            SpriteData[] scrollLeft = ImageCache.loadAnimations(new int[]{131084, 131085});
                            SpriteData[] scrollRight = ImageCache.loadAnimations(new int[]{131086, 131087});
                            AnimationPlayer leftCursor = new AnimationPlayer(scrollLeft, true);
                            AnimationPlayer rightCursor = new AnimationPlayer(scrollRight, true);

                            ListMenu.indicatorWidth = 0;
                            ListMenu.indicatorGap = 0;

                            for (int i = 0; i < leftCursor.getSequenceCount(); i++) {
                                leftCursor.setSequence(i, -1, true);
                                ListMenu.indicatorWidth = Math.max(ListMenu.indicatorWidth, leftCursor.getAnchorW() + 2);
                            }

                            for (int i = 0; i < rightCursor.getSequenceCount(); i++) {
                                rightCursor.setSequence(i, -1, true);
                                ListMenu.indicatorGap = Math.max(ListMenu.indicatorGap, rightCursor.getAnchorW() + 2);
                            }

                            ListMenu.leftTabIcon = leftCursor;
                            ListMenu.rightTabIcon = rightCursor;
                          }
                          break;
                      case 3:
                          {
                            menuPanel
                                        = new GameScreen(this, normalItem,
                                            focusItem, disabledItem, dimItem,
                                            disabledItem, hiddenItem);

                            screenPlayer = new MenuFlow(65548, menuPanel);
                          }
                          break;
                      case 4:
                          loadResources();
                          break;
                      case 5:
                          for (int i = 0; i < ImageCache.queueLength(); i++){
                              ImageCache.loadNext();

                          }

                          break;
                      default:
                          break;
                      }

                      loadStep++;


                  } else {
                      ready = true;
                      loading = false;
                      pendingPlayer = screenPlayer;
                      initGame();
                  }
              }
        } else {

              if (pendingPlayer != currentPlayer){
                  currentPlayer = pendingPlayer;
              }

              if (currentPlayer != null){
                  MenuFlow b = currentPlayer;
                  int steps = delta;

                  frame: {
                  if (b.state != 0){
                      GameMidlet.markSkipUpdate();

                      if (b.state == 3){
                          if (b.stepsDone < b.totalSteps){

                              long startTime = System.currentTimeMillis();
                              int dt;

                              do {
                                  if (b.reversed){
                                        ImageCache.loadNext();

                                  } else {

                                        if (b.stepsDone < b.extraCost){
                                            b.controller.prepareKind(b.cellKinds[b.targetCell], b.stepsDone);

                                        } else if (b.stepsDone - b.extraCost < b.baseCost){
                                            b.controller.prepareCell(b.targetCell, b.stepsDone - b.extraCost);

                                        } else {

                                            int spriteType = b.stepsDone - b.extraCost - b.baseCost;

                                            short sprite = b.moveTargets[spriteType];
                                            {
                                                if (MenuFlow.imageCache == null) {
                                                    MenuFlow.imageCache = new Hashtable();
                                                }
                                                byte[] data = b.data;

                                                int dp = b.cellIndices[sprite];

                                                byte numOption = data[dp++];

                                                Vector v = new Vector();
                                                Image ql[][] = new Image[1][];
                                                AnimationPlayer[] qa = new AnimationPlayer[1];

                                                byte qxp = data[dp++];
                                                byte qyp = data[dp++];
                                                ListMenu newListMenu = new ListMenu();

                                                b.controller.setupMenu(sprite, newListMenu, 0);
                                                b.controller.layoutMenu(sprite, newListMenu, qxp, numOption, qyp);

                                                GameScreen.applyStyle(newListMenu, data[dp++]);

                                                int stext = MenuFlow.readInt(data, dp);
                                                dp += 4;
                                                String text = b.controller.getMenuText(sprite, stext, -1);
                                                int p3 = MenuFlow.loadImages(data, dp, 1, ql, qa);
                                                Image q = ql[0] == null ? null : ql[0][0];
                                                AnimationPlayer ma1 = qa[0];
                                                byte qstl = data[p3++];

                                                if(text != null || ma1 != null || q != null) {
                                                    if(ma1 != null) {
                                                        GameScreen.setHeader(newListMenu, text, ma1, qstl);
                                                    } else {
                                                        GameScreen.setHeader(newListMenu, text, q, qstl);
                                                    }
                                                }

                                                byte ne = data[p3++];
                                                int value;
                                                if ((value = data[p3++] & 0xff) != 0xff) {
                                                    v.addElement(new Integer(ne));
                                                    v.addElement(new Integer(value));
                                                }

                                                b.controller.linkMenu(newListMenu, ne, 0);

                                                ne = data[p3++];

                                                if ((value = data[p3++] & 0xff) != 0xff) {
                                                    v.addElement(new Integer(ne));
                                                    v.addElement(new Integer(value));
                                                }

                                                b.controller.linkMenu(newListMenu, ne, 1);

                                                for (int j = 0; j < numOption; j++) {
                                                    byte kind;
                                                    switch (kind = data[p3++]) {
                                                        case 0:
                                                            {
                                                             int idx4 = MenuFlow.readInt(data, p3);

                                                             p3 += 4;

                                                             String s2 = b.controller.getMenuText(sprite, idx4, j);
                                                             p3 = MenuFlow.loadImages(data, p3, 3, ql, qa);
                                                             Image[] images = ql[0];
                                                             AnimationPlayer selected = qa[0];
                                                             short paddingL = MenuFlow.toUnsigned(data[p3++]);

                                                             b.controller.addItem(sprite, newListMenu, j,
                                                              kind, s2, selected, images, paddingL);

                                                             break;
                                                            }
                                                        case 1:
                                                            {
                                                             int idx4 = MenuFlow.readInt(data, p3);

                                                             p3 += 4;

                                                             String s2 = b.controller.getMenuText(sprite, idx4, j);
                                                             p3 = MenuFlow.loadImages(data, p3, 4, ql, qa);
                                                             Image[] images = ql[0];
                                                             AnimationPlayer selected = qa[0];

                                                             byte count;
                                                             String[] binding = new String[count = data[p3++]];

                                                             for (int p = 0; p < count; p++) {
                                                                 idx4 = MenuFlow.readInt(data, p3);
                                                                 p3 += 4;
                                                                 binding[p] = b.controller.getMenuText(sprite, idx4, j);
                                                             }

                                                             p3 = MenuFlow.loadImages(data, p3, count, ql, qa);
                                                             Image[] bindingImages = ql[0];
                                                             AnimationPlayer anchor = qa[0];
                                                             short paddingL = MenuFlow.toUnsigned(data[p3++]);
                                                             b.controller.addItem(sprite, newListMenu, j,
                                                              s2, selected, images, binding, anchor,
                                                              bindingImages, paddingL);
                                                              break;
                                                            }
                                                        case 2:
                                                            {
                                                            int idx4 = MenuFlow.readInt(data, p3);

                                                            p3 += 4;

                                                            String s2 = b.controller.getMenuText(sprite, idx4, j);
                                                            p3 = MenuFlow.loadImages(data, p3, 4, ql, qa);
                                                            Image[] images = ql[0];
                                                            AnimationPlayer selected = qa[0];
                                                            int qminBar = data[p3++] & 0xff;
                                                            int qmaxBar = data[p3++] & 0xff;
                                                            short paddingL = MenuFlow.toUnsigned(data[p3++]);
                                                            b.controller.addItem(sprite, newListMenu, j,
                                                               s2, selected, images,
                                                               qminBar, qmaxBar, paddingL);
                                                         break;
                                                            }
                                                        case 3:
                                                            // this item kind is skipped: 9 header bytes, 3 images, 2 trailing bytes
                                                            p3 += 9;
                                                            p3 = MenuFlow.loadImages(data, p3, 3, ql, qa);
                                                            p3 += 2;
                                                            break;
                                                        case 4:
                                                            {
                                                            int idx4 = MenuFlow.readInt(data, p3);

                                                            p3 += 4;

                                                            String s2 = b.controller.getMenuText(sprite, idx4, j);
                                                            p3 = MenuFlow.loadImages(data, p3, 1, ql, qa);
                                                            Image[] images = ql[0];
                                                            AnimationPlayer selected = qa[0];

                                                            b.controller.addItem(sprite, newListMenu, j, 1, s2, selected, images, -1);
                                                            break;
                                                            }
                                                        default:
                                                            break;
                                                    }
                                                }
                                                b.controller.setupMenu(sprite, newListMenu, 1);
                                                b.controller.finishMenu(newListMenu);
                                                newListMenu.selectItem(0);
                                                b.sprites[sprite] = newListMenu;
                                                if (v.size() > 0) {
                                                    short[] staticQ = new short[v.size()];

                                                    for (int i = 0; i < v.size(); i++) {
                                                        staticQ[i] = (short)(((Integer)v.elementAt(i)).intValue());
                                                    }

                                                    b.tileGrid[sprite] = staticQ;
                                                }
                                            }
                                        }
                                  }

                                  b.stepsDone++;

                                  dt = (int)(System.currentTimeMillis() - startTime);
                              } while (b.stepsDone < b.totalSteps && dt < 50);
                              break frame;
                          }

                          int queued;

                          if (!b.reversed && (queued = ImageCache.queueLength()) > 0){
                              b.stepsDone = 0;
                              b.totalSteps = queued;
                              b.reversed = true;
                              break frame;
                          }

                          // hold the finished load for at least 150 ms before moving on
                          long now = System.currentTimeMillis();
                          if (!b.waitStarted){
                              b.waitStarted = true;
                              b.waitStartTime = now;
                          }
                          int waited = (int)(now - b.waitStartTime);
                          boolean done;
                          if (waited < 150){
                              done = false;
                          } else {
                              b.waitStarted = false;
                              done = true;
                          }
                          if (done){
                              b.runStateMachine();
                          }
                          break frame;
                      }

                      b.flagsB += steps;

                      if (b.flagsB < b.timer) {
                          if (b.state != 5){
                              break frame;
                          }
                      } else if (b.flagsB >= b.timer) {

                          b.flagsB = b.timer;
                          b.runStateMachine();

                          break frame;
                      }

                  } else if (b.targetCell != -1){
                      GameMidlet.markSkipUpdate();
                      b.beginMove();
                      break frame;
                  }

                  b.applyCommand(b.controller.nextCommand(b.currentCell, steps));

                  if (b.currentSprite != null){

                      int[] qu = b.currentSprite.update(steps);
                      b.spriteFrames[b.currentCell] =
                       (byte) b.currentSprite.selectedIndex;

                      if (qu != null){
                          if (qu[0] == 1){

                            b.applyCommand(qu[1]);

                          } else if (qu[0] == 0){
                              boolean has = false;
                              short[] p = b.tileGrid[b.currentCell];

                              if (p != null){

                                  for (int i = 0; i < p.length;){
                                      short from = p[i++];
                                      short to = p[i++];

                                      if (from  == qu[1]) {
                                          b.applyCommand(to);
                                          has = true;
                                      }
                                  }
                              }

                              if (!has){
                                if (qu[1] != -1 && Device.getResourceType(qu[1]) == 2){
                                    b.applyCommand(-3);
                                }
                              }
                          }
                      }
                  }
                  }

                  if (frameProgress != -1){
                      frameProgress = currentPlayer.getProgress();
                  }
              }
        }
    }

    private void loadResources() {
        if (resourcesLoaded) {
            return;
        }

        {
            // records: id byte, 4-byte value, animated flag, 4-byte resource id, trailing byte
            byte[] data = Device.loadData(1572950);

            int ptrl = 0;

            while (ptrl < data.length) {
                byte idx = data[ptrl++];
                int XX = MenuFlow.readInt(data, ptrl);

                ptrl += 4;

                boolean anime = data[ptrl++] == 0x01;
                int resId = MenuFlow.readInt(data, ptrl);

                ptrl += 4;

                byte ptr3 = data[ptrl++];

                if (resId != -1) {
                    if (anime) {
                        ImageCache.loadImage(resId);
                    } else {
                        Device.loadImage(resId);
                    }
                }

                Device.registerResource(idx, XX, ptr3);
            }
        }

        resourcesLoaded = true;
    }

    public final void paintOverlay(Graphics g) {
        if (currentPlayer != null) {

              if (currentPlayer.state == 5
               || currentPlayer.state == 1){

                  currentPlayer.controller.paintTransition(currentPlayer.flagsA,
                   currentPlayer.prevCell, currentPlayer.lastCell, currentPlayer.flagsB, g);

              } else if (currentPlayer.state == 2
                      || currentPlayer.state == 4){

                  currentPlayer.controller.paintSlide(currentPlayer.flagsA, currentPlayer.prevCell, currentPlayer.flagsB, g);

              }
        }
    }

    public final void paint(Graphics g) {
        if (loading) {
            drawProgressBar(g, 50 * loadStep / loadSteps);
        } else if (currentPlayer != null) {
            if (frameProgress != -1) {
                drawProgressBar(g, 50 + (frameProgress >> 1));
            } else {

              MenuFlow b = currentPlayer;

              if (b.isPlaying()){
                    b.controller.paintLoading(g, b.getProgress(), b.cellKinds[b.targetCell], b.targetCell);

              } else {
                    b.controller.paintCell(b.currentCell, g);

                  if (b.currentSprite != null){
                      b.controller.paintMenu(b.currentCell, g, b.currentSprite);
                  }
              }
           }
        }

        paintOverlay(g);
    }

    public final void onKeyPressed(int keypressed, int gameAction) {
        if (keypressed == -10) {
            return;
        }

        if (loading) {
            return;
        }

        if (currentPlayer != null) {
               MenuFlow b = currentPlayer;
               int key = keypressed;

              if (!b.isMoving()){
                      if (b.currentSprite != null){
                            b.currentSprite.handleKey(key, gameAction);
                      }

                      if (b.controller != null){
                            b.controller.keyPressed(b.currentCell, key, gameAction);
                      }
              }
        }

    }


    public final void onPointerEvent(int type, int x, int y) {

    	if (loading) {
            return;
        }

        if (currentPlayer != null) {
               MenuFlow b = currentPlayer;
               int p = x;
               int pe = type;

              if (!b.isMoving()){
                      if (b.currentSprite != null){
                            b.currentSprite.handlePointer(pe, p, y);
                      }

                      if (b.controller != null){
                            b.controller.pointerEvent(b.currentCell, pe, p, y);
                      }
              }
        }
	}

    public final void changeScene(int id) {
        if (loading) {
            return;
        }

        if (currentPlayer != null) {
            if (id == 1) {

                MenuFlow b = currentPlayer;

                 if (!b.isPlaying()){
                      if (b.currentSprite != null){
                          b.currentSprite.scrollDirection = 0;
                      }

                       b.controller.onSelect();
                 }
                 return;
            } else if (id == 5){

               currentPlayer.controller.onPause();
               return;
            } else if (id == 4){
               MenuFlow b = currentPlayer;
               b.startMove();
               b.controller.onLeave();
               return;
            } else if (id == 3){
              menuPanel.open();
            }
        }
    }

    public final String[][] getStrings() {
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

    public final String getString(int idx) {
        return "" + idx;
    }

    /**
     * Applies the chosen setting and reloads the resource table.
     * @param idx index of the chosen entry
     */
    public final void setLevel(int idx) {
        if (ready){
            screenPlayer.startMove();
        }

        Device.setLanguage(idx);

        // Clearing the flag forces loadResources() to read the table again.
        resourcesLoaded = false;

        loadResources();
    }

    private static void drawProgressBar(Graphics g, int progress) {
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, Device.getScreenWidth(), Device.getScreenHeight());

            int loadWidth = 88 * Device.getScreenWidth() / 176;
            int loadHeight = 8 * screenHeight / 208;

            if (loadHeight < 5){
               loadHeight = 5;
            }
            int loadX = Device.getScreenWidth() - loadWidth >> 1;
            int loadY = screenHeight - loadHeight >> 1;
            int innerWidth = (loadWidth - 4) * progress / 100;


            g.setColor(0x000000);

            g.drawRect(loadX, loadY, loadWidth - 1, loadHeight - 1);
            g.fillRect(loadX + 2, loadY + 2, innerWidth, loadHeight - 4);
        }
    }
}
