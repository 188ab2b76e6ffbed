/*
 * A singleton menu scene run as a state machine on the byte state: update() advances one frame of
 * logic for the current state and render() draws the matching screen. load() prepares entry by
 * loading up to four logo images and resetting counters. Loading is split between loadResources
 * (record store, images, news list, save menus) and initPanels (main menu, text panels, stars).
 * The logo frames of state 0 trigger these two, or load calls loadResources directly. States run
 * from logos (0) to the sound prompt (5), the intro animation (13), press-any-key (6) and the main
 * menu (1), whose entries lead to saves (2, 4), text panels (7, 8), volume (9), loading (10) and
 * news (12, 11). unload() drops the widgets and images, so the loaders must run again before the
 * menu is used.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuScene extends Scene {
    /**
     * Frame countdown for the logo state; set to 30 per logo, and the blocking load steps run when
     * it reads 29.
     */
    private short timer;
    /**
     * Current screen, switched in update() and read by render(); see the case comments for the
     * meaning of each value.
     */
    public byte state;
    private Image[] logoImages;
    /**
     * Number of logo files actually found; load packs the loaded images at the front of
     * logoImages.
     */
    private byte logoCount;
    private SaveSlotMenu saveMenu;
    private ListView archiveMenu;
    /**
     * Save slot picked in state 2; its record id is selectedSlot + 1.
     */
    private byte selectedSlot;
    public byte musicId;
    private Image promptImage;
    /**
     * Set by SaveSlotMenu for slots whose record is not the placeholder text, cleared when a slot
     * is deleted.
     */
    boolean[] slotUsed = new boolean[3];
    private AnimatedSprite softKeyLabels;
    public Animation loadingRunner;
    public Image loadingBar;
    public Image loadingBarEnd;
    public boolean soundEnabled;
    private Image background;
    private Image blinkIcon;
    private Image cornerImage;
    private Image groundImage;
    private Image sceneImage;
    /**
     * Intro animation phase 0..3 used by state 13.
     */
    private byte animPhase;
    /**
     * Frame counter in phases 1 and 3, but the ground image's x position in phase 2.
     */
    private short animCounter;
    /**
     * When true, render() jitters the intro drawing by a few pixels.
     */
    private boolean shaking;
    private byte blinkCounter;
    private static MenuScene instance;
    private TextListView helpPanel;
    private TextListView aboutPanel;
    private ListView mainMenu;
    private VolumeBar volumeBar;
    public boolean redrawRequested;
    private byte logoIndex = 0;
    /**
     * When set, load forces loadResources and initPanels to run at once, then clears it.
     */
    public boolean firstRun = false;
    public short tipIndex = 1;
    private TextListView messagePanel;
    private short panelOffset;
    private Image pageImage;
    private byte newsIndex;
    private String downloadUrl;
    private String downloadLabel;
    /**
     * True when the news page was reached through the exit entry, so leaving it closes the
     * application.
     */
    private boolean exitMode;
    private byte scrollSpeed;
    private byte scrollDir;
    private AnimatedSprite[] stars;
    /**
     * Last five game actions pressed in the main menu; keyIndex is the write position, and -1
     * means the sequence matched and recording has stopped.
     */
    private short[] keyHistory = new short[5];
    private byte keyIndex;
    /**
     * Flat list of news triples (text, download url, image path); stays null when /news cannot be
     * opened.
     */
    private String[] newsItems;
    /**
     * Width revealed so far by intro phase 0; render() caps it at 240.
     */
    private short scrollX;

    /**
     * Only clears the static reference, so the next getInstance() builds a new scene; this object
     * is left as it is.
     */
    public final void dispose() {
        instance = null;
    }

    /**
     * Lazily creates the single instance; the constructor is private, so this is the only way to
     * get one.
     */
    public static MenuScene getInstance() {
        if (instance == null) {
            instance = new MenuScene();
        }
        return instance;
    }

    public final void requestRedraw() {
        redrawRequested = true;
    }

    private MenuScene() {
    }

    /**
     * Besides feeding KeyInput for polling, watches main-menu key presses for the sequence UP,
     * LEFT, DOWN, LEFT, RIGHT (MIDP game action codes 1, 2, 6, 2, 5). A match sets keyIndex to -1,
     * which stops recording and lets the first menu entry bypass UiHelper.isDisabled().
     */
    public final void keyPressed(int keyCode) {
        KeyInput.setKey(keyCode, true);

        if (state == 1 && keyIndex != -1) {
            int result;
            // UP restarts the buffer, so every attempt is stored from index 0; the full sequence
            // fills indices 0..4.
            if ((result = Midlet.canvas.getGameAction(keyCode)) == 1) {
                keyIndex = 0;
            }

            keyHistory[keyIndex++] = (short) result;

            // After the fifth entry the buffer is compared; any mismatch resets keyIndex to 0 for
            // a new attempt.
            if (keyIndex > keyHistory.length - 1) {
                short[] pattern = new short[]{1, 2, 6, 2, 5};
                boolean diff = false;

                for (int index = 0; index < keyHistory.length; ++index) {
                    if (keyHistory[index] != pattern[index]) {
                        diff = true;
                        break;
                    }
                }

                keyIndex = (byte) (diff ? 0 : -1);
            }
        }
    }

    public final void keyReleased(int keyCode) {
        KeyInput.setKey(keyCode, false);
    }

    /**
     * Per-frame logic: each case ticks its widget, checks that widget's actionPending or confirmed
     * flag, and on a choice switches state and re-arms the next widget with commitSelection. At
     * most one transition happens per call.
     */
    public final void update() {
        long start;
        long elapsed;
        int choice;
        byte[] buffer;
        ByteArrayOutputStream bytes;
        DataOutputStream dos;
        RecordStore rs;

        switch (state) {
            case 0: // intro
                // Current logo is done: its image is dropped and the next shown for 30 frames.
                // Because load packs the array, the first null (or the array's end, with all four
                // logos) marks the end, after which the sound prompt starts.
                if (timer <= 0) {
                    logoImages[logoIndex++] = null;

                    if (logoIndex < logoImages.length && logoImages[logoIndex] != null) {
                        state = 0;

                        timer = 30;
                        return;
                    }

                    state = 5;
                    promptImage = RefCountedImage.loadImage("/system/50.png");
                    softKeyLabels = new AnimatedSprite("/system/15", 1, 2);
                    return;
                }

                // Second frame of the first logo, so the logo has been drawn once before this
                // blocking load; the sleep pads the step to at least 2.5 seconds, and timer 0 ends
                // the logo on the next frame.
                if (logoIndex == 0 && timer == 29) {
                    start = System.currentTimeMillis();

                    loadResources(); // 加载资源，不足2.5秒则等待补足
                    if ((elapsed = System.currentTimeMillis() - start) < 2500L) {
                        try {
                            Thread.sleep(2500L - elapsed);
                        } catch (Exception e) {
                            ;
                        }
                    }

                    timer = 0;
                    return;
                }

                // The second logo builds the panels the same way; with fewer than two logos
                // loadResources has already called initPanels.
                if (logoIndex == 1 && timer == 29) {
                    start = System.currentTimeMillis();

                    initPanels(); // 同上
                    if ((elapsed = System.currentTimeMillis() - start) < 2500L) {
                        try {
                            Thread.sleep(2500L - elapsed);
                        } catch (Exception e) {
                            ;
                        }
                    }

                    timer = 0;
                    return;
                }

                timer--;
                return;
            case 1: // main menu
                mainMenu.tick();

                if (mainMenu.actionPending) {
                    switch (mainMenu.cursor) {
                        // Back from the main menu replays state 13; with the intro already
                        // finished, animCounter is past 40, so phase 3 returns to state 6 on the
                        // next frame.
                        case -1:
                            state = 13;
                            return;
                        case 0: // 进入 or 选择游戏档案
                            // While UiHelper.isDisabled() is true, entering only works after the
                            // key sequence matched; otherwise the menu is simply re-armed.
                            if (UiHelper.isDisabled() && keyIndex != -1) {
                                mainMenu.commitSelection();
                                return;
                            }

                            state = 2;

                            saveMenu.menu.commitSelection();
                            return;
                        case 1: // 音量设置
                            state = 9;
                            // The volume bar is created once and reused; loadVolume refreshes it
                            // on every visit.
                            if (volumeBar == null) {
                                volumeBar = new VolumeBar(this);
                            }

                            volumeBar.loadVolume();
                            return;
                        case 2:
                            state = 7;
                            helpPanel.confirmed = false;
                            return;
                        case 3:
                            state = 8;
                            aboutPanel.confirmed = false;
                            return;
                        case 4: // 游戏中心 or 获取更多游戏
                            String url;
                            // The WAPURL property is preferred and GameCenterUrl is used when it
                            // is missing or empty; a failed platformRequest is ignored, and the
                            // WAPEXIT property closes the application afterwards.
                            if ((url = Midlet.getProperty("WAPURL")) == null || url.length() <= 0) {
                                url = Midlet.getProperty("GameCenterUrl");
                            }

                            try {
                                Midlet.instance.platformRequest(url);
                            } catch (Exception e) {
                                ;
                            }

                            if (Midlet.getProperty("WAPEXIT") != null) {
                                Midlet.instance.destroyApp(true);
                            }

                            state = 1;
                            mainMenu.commitSelection();
                            return;
                        case 5: // 退出
                            // Without news the application exits at once; otherwise a random news
                            // page is shown first and exitMode makes leaving it exit.
                            if (newsItems == null) {
                                Midlet.instance.destroyApp(true);
                                return;
                            }

                            state = 12;
                            exitMode = true;
                            return;
                        default:
                            mainMenu.commitSelection();
                            return;
                    }
                }

                return;
            case 2: // select game save
                // SaveSlotMenu.reset() nulls its list, so the slot menu is rebuilt here before
                // use.
                if (saveMenu.menu == null) {
                    initArchiveMenu();
                }

                saveMenu.update();

                if (saveMenu.menu.actionPending) {
                    // Cursor -1 returns to the main menu; any slot opens the load/delete/back list
                    // of state 4.
                    selectedSlot = (byte) saveMenu.menu.cursor;

                    switch (selectedSlot) {
                        case -1:
                            state = 1;
                            mainMenu.commitSelection();
                            return;
                        default:
                            state = 4;

                            archiveMenu.commitSelection();
                            return;
                    }
                }
                return;
            case 4:
                archiveMenu.tick();

                if (archiveMenu.actionPending) {
                    switch (archiveMenu.cursor) {
                        case 0: // 加载游戏
                            // The first argument is true for an empty slot; record ids are
                            // 1-based, so slot 0 uses record 1. State 10 then polls the engine
                            // until it has started.
                            GameEngine.getInstance().loadGame(!slotUsed[saveMenu.menu.cursor], selectedSlot + 1);
                            state = 10;
                            return;
                        case 1: // 删除游戏
                            try {
                                // Deleting overwrites the slot's record with the same placeholder
                                // string that loadResources writes, so SaveSlotMenu reads the slot
                                // as empty; if setRecord throws, slotUsed is left unchanged.
                                rs = RecordStore.openRecordStore("tstd_record", true);
                                bytes = new ByteArrayOutputStream();
                                (dos = new DataOutputStream(bytes)).writeUTF("新的开始");
                                buffer = bytes.toByteArray();

                                rs.setRecord(selectedSlot + 1, buffer, 0, buffer.length);
                                slotUsed[selectedSlot] = false;

                                dos.close();
                                bytes.close();
                                rs.closeRecordStore();
                            } catch (Exception e) {
                                ;
                            }

                            // Rebuilds both save menus, rereading the record store so the deleted
                            // slot shows its new label.
                            initArchiveMenu();
                            break;
                        default:
                            break;
                    }

                    // Every choice except load goes back to the slot list.
                    state = 2;

                    saveMenu.menu.commitSelection();
                }
                return;
            case 5: // set sound
                // Key mask 32 turns sound on and opens the volume bar; 64 turns it off and goes
                // straight to the intro. Other input is ignored, and keys are cleared every frame
                // so one press counts once.
                choice = -1;

                if (KeyInput.getKeys() == 32) {
                    soundEnabled = true;
                    choice = 0;
                } else if (KeyInput.getKeys() == 64) {
                    soundEnabled = false;
                    choice = 1;
                }

                if (choice != -1) {
                    if (choice == 1) {
                        state = 13;
                    } else {
                        state = 9;

                        if (volumeBar == null) {
                            volumeBar = new VolumeBar(this);
                        }
                    }

                    // Row 1 of the main menu shows text 1 with sound on and 6 with sound off, the
                    // same values initPanels writes.
                    mainMenu.setCellText(1, 0, Integer.toString(soundEnabled ? 1 : 6));
                    promptImage = null;
                }

                KeyInput.clearKeys();
                return;
            case 6:
                // Eight-frame blink cycle; render() shows the icon during the first four frames.
                blinkCounter++;
                blinkCounter %= 8;

                // Any key opens the main menu; the keys are cleared so the same press is not also
                // read as a menu action.
                if (KeyInput.getKeys() != 0) {
                    state = 1;
                    mainMenu.commitSelection();

                    mainMenu.reset();
                    KeyInput.clearKeys();
                    return;
                }
                return;
            case 7:
                helpPanel.update();
                if (helpPanel.confirmed) {
                    state = 1;
                    mainMenu.commitSelection();
                    return;
                }
                return;
            case 8:
                aboutPanel.update();
                if (aboutPanel.confirmed) {
                    state = 1;
                    mainMenu.commitSelection();
                    return;
                }
                return;
            case 9: // select volume
                volumeBar.update();

                // On confirmation the volume is saved, the intro replays, and menu row 1 is
                // updated to the sound state.
                if (volumeBar.pressed) {
                    volumeBar.saveVolume();

                    state = 13;
                    mainMenu.commitSelection();

                    mainMenu.setCellText(1, 0, soundEnabled ? "1" : "6");
                    return;
                }
                return;
            case 10: // load game
                // Drives GameEngine each frame until its started flag is set, then hands
                // owner.engine to onSlotDone.
                GameEngine.getInstance().update();

                if (GameEngine.getInstance().started) {
                    owner.onSlotDone(owner.engine);
                    return;
                }
                return;
            case 11:
                // Key 32 follows the download link only when the entry had a url. Both keys then
                // either close the application (exitMode) or drop the page image and return to the
                // main menu.
                switch (KeyInput.getKeys()) {
                    case 32:
                        if (downloadLabel != null) {
                            try {
                                Midlet.instance.platformRequest(downloadUrl);
                            } catch (Exception e) {
                                ;
                            }

                            if (exitMode) {
                                Midlet.instance.destroyApp(true);
                            } else {
                                pageImage = null;
                                state = 1;
                                mainMenu.commitSelection();
                            }
                        }

                        KeyInput.clearKeys();
                        break;
                    case 64:
                        if (exitMode) {
                            Midlet.instance.destroyApp(true);
                        } else {
                            pageImage = null;
                            state = 1;
                            mainMenu.commitSelection();
                        }

                        KeyInput.clearKeys();
                        break;
                    default:
                        break;
                }

                messagePanel.update();
                return;
            case 12:
                // Picks one of newsItems.length / 3 entries; entry n uses items 3n (text), 3n+1
                // (url) and 3n+2 (image path), so newsIndex 1 reads items 3, 4 and 5. An empty
                // path means no image.
                panelOffset = 214;

                newsIndex = (byte) UiHelper.randomInt(newsItems.length / 3);
                String imagePath;
                if ((imagePath = newsItems[newsIndex * 3 + 2]).length() > 0) {
                    pageImage = RefCountedImage.loadImage(new StringBuffer().append("/").append(imagePath).toString());
                } else {
                    pageImage = null;
                }

                messagePanel = new TextListView(newsItems[newsIndex * 3]);
                messagePanel.showFrame = false;

                downloadUrl = newsItems[newsIndex * 3 + 1];
                downloadLabel = downloadUrl != null && downloadUrl.length() != 0 ? "下载" : null;

                messagePanel.setBounds(2, panelOffset, 238, 76);
                // The second call moves the panel 8 pixels above where the first placed it and
                // makes it 92 pixels tall.
                messagePanel.setBounds(messagePanel.getPosX(), messagePanel.getPosY() - 8, 238, 92);
                messagePanel.centerText();
                state = 11;
                return;
            case 13:
                // Phase 0: the speed grows before each step (6, 7, 8 ...), so scrollX runs 6, 13,
                // 21, 30 ...; the test comes before the add, so it overshoots 240 once, and render
                // clamps it.
                if (animPhase == 0) {
                    animCounter++;
                    scrollSpeed++;

                    if (scrollX >= 240) {
                        animPhase++;
                        shaking = true;
                        animCounter = 0;
                    }

                    scrollX += scrollSpeed;
                    return;
                }

                // Phase 1 shakes for 11 frames, then phase 2 starts the ground at x 240 with speed
                // 35.
                if (animPhase == 1) {
                    animCounter++;

                    if (animCounter > 10) {
                        animPhase++;
                        animCounter = 240;
                        shaking = false;
                        scrollSpeed = 35;
                        scrollDir = -1;
                        return;
                    }

                    return;
                }

                if (animPhase == 2) {
                    // Phase 2 slides the ground left with falling speed: x goes 205, 171, 138,
                    // 106, 75, 45, 16, -14, and the negative value ends the phase after eight
                    // frames.
                    animCounter += (scrollSpeed * scrollDir);
                    scrollSpeed += scrollDir;

                    if (animCounter < 0) {
                        animPhase++;
                        animCounter = 0;
                        return;
                    }

                    return;
                }

                // Phase 3 counts frames: render shows the scene image from frame 20, it shakes
                // from 21 to 40, then state 6 begins.
                if (animPhase == 3) {
                    animCounter++;

                    if (animCounter > 20) {
                        shaking = true;
                    }

                    if (animCounter > 40) {
                        shaking = false;
                        state = 6;
                        return;
                    }

                    return;
                }
            default:
                return;
        }
    }

    /**
     * Stars rise by the upward velocity set in initPanels; once one goes above y 97, where the
     * scene image's top is drawn, it respawns at a random x within the scene image's width and
     * just below y 205.
     */
    private void drawStars(Graphics graphics) {
        if (stars != null) {
            for (int i = 0; i < stars.length; ++i) {
                AnimatedSprite sprite = stars[i];

                sprite.render(graphics);
                sprite.nextFrame();

                sprite.move();

                if (sprite.y < 97) {
                    sprite.setPosition(25 + UiHelper.randomInt(sceneImage.getWidth()), 205 + UiHelper.randomInt(10));
                }
            }
        }
    }

    /**
     * State 13 draws only the intro animation on black. States 0 and 5 use a plain white or black
     * fill. All other states draw the scene backdrop, stars and corner image, then the overlay for
     * the current state.
     */
    public final void render(Graphics graphics) {
        int offsetX;
        int offsetY;

        if (state == 13) {
            graphics.setColor(0x000000);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);

            offsetX = 0;
            offsetY = 0;

            // Java's remainder keeps the sign of nextInt(), so each offset falls in -2..2.
            if (shaking) {
                offsetX = offsetX + UiHelper.random.nextInt() % 3;
                offsetY = offsetY + UiHelper.random.nextInt() % 3;
            }

            if (animPhase == 0) {
                if (scrollX > 240) {
                    scrollX = 240;
                }

                // The top 205 rows slide in from the left and the lower rows from the right; at
                // scrollX 60 the top shows image columns 180..239 at screen x 0..59.
                graphics.setClip(0, 0, scrollX, 205);
                graphics.drawImage(background, scrollX - 240, offsetY, Graphics.LEFT | Graphics.TOP);

                graphics.setClip(240 - scrollX, 205, scrollX, 115);
                graphics.drawImage(background, 240 - scrollX, offsetY, Graphics.LEFT | Graphics.TOP);
            }

            if (animPhase > 0) {
                if (animPhase == 1) {
                    graphics.drawImage(background, offsetX, 0, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(background, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
                }
            }

            if (animPhase > 1) {
                if (animPhase == 2) {
                    // The jitter only enters the comparison with 240; the drawn x is animCounter
                    // itself or 240.
                    graphics.drawImage(groundImage, offsetX + animCounter > 240 ? 240 : (int) animCounter, offsetY + 205, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(groundImage, offsetX, offsetY + 205, Graphics.LEFT | Graphics.TOP);
                }
            }

            if (animPhase > 2 && animCounter >= 20) {
                graphics.drawImage(sceneImage, offsetX + 25, offsetY + 97, Graphics.LEFT | Graphics.TOP);
            }

            drawStars(graphics);
            return;
        }

        graphics.setClip(0, 0, 240, 320);

        if (state == 0 || state == 5) {
            graphics.setColor(state == 0 ? 0xFFFFFF : 0x000000);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(groundImage, 0, 205, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(sceneImage, 25, 97, Graphics.LEFT | Graphics.TOP);

            UiHelper.waveEffect.drawWave(graphics, background, 0, 280, 240, 40, 0, 280);

            drawStars(graphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(cornerImage, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        }

        switch (state) {
            case 0:
                // The shift binds after the subtraction, so this centres the logo: (240 - width) /
                // 2.
                if (logoImages[logoIndex] != null) {
                    graphics.drawImage(logoImages[logoIndex], 240 - logoImages[logoIndex].getWidth() >> 1, 320 - logoImages[logoIndex].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
                }
                return;
            case 1:
                mainMenu.paint(graphics);
                return;
            case 2:
                saveMenu.paint(graphics);
                return;
            case 4:
                archiveMenu.paint(graphics);
                return;
            case 5: // set sound
                graphics.setColor(0xFFFFFF);
                graphics.drawImage(promptImage, 120, 158, Graphics.HCENTER | Graphics.BOTTOM);

                graphics.drawString("是否开启声音", 120, 162, Graphics.HCENTER | Graphics.TOP);

                graphics.setColor(0xFFFF00);

                graphics.drawString("建议关闭声音提高运行效率", 120, 180, Graphics.HCENTER | Graphics.TOP);
                // Frames 0 and 1 of the sprite go to the bottom-left and bottom-right corners.
                softKeyLabels.renderFrame(graphics, 0, 320 - softKeyLabels.frameHeight, 0);
                softKeyLabels.renderFrame(graphics, 240 - softKeyLabels.frameWidth, 320 - softKeyLabels.frameHeight, 1);
                return;
            case 6:
                if (blinkCounter < 4) {
                    graphics.drawImage(blinkIcon, 228, 308, Graphics.BOTTOM | Graphics.RIGHT);
                }
                return;
            case 7:
                helpPanel.paint(graphics);
                return;
            case 8:
                aboutPanel.paint(graphics);
                return;
            case 9: // select volume
                volumeBar.paint(graphics);
                return;
            case 11:
                graphics.setColor(0x000000);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);

                if (pageImage != null) {
                    // Simplifies to (panelOffset - height) / 2, centring the image in the area
                    // above the text panel; with panelOffset 214 and height 100 the image is drawn
                    // at y 57.
                    graphics.drawImage(pageImage, 240 - pageImage.getWidth() >> 1, 320 - (320 - panelOffset) - pageImage.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
                }

                graphics.setColor(0xFFFFFF);
                messagePanel.paint(graphics);

                graphics.setClip(0, 0, 240, 320);

                if (downloadLabel != null) {
                    graphics.setColor(0xFFFFFF);
                    // Button boxes at y 294 are two wide characters plus 18 pixels wide; the left
                    // box appears only with a download link, and the right label depends on
                    // exitMode.
                    UiHelper.drawPanel(graphics, 2, 0, 294, (UiHelper.getWideCharWidth() << 1) + 18, 26);
                }

                UiHelper.drawPanel(graphics, 2, 240 - (UiHelper.getWideCharWidth() << 1) - 18, 294, (UiHelper.getWideCharWidth() << 1) + 18, 26);

                graphics.setColor(0xFEFF00);

                if (downloadLabel != null) {
                    UiHelper.drawRichText(graphics, downloadLabel, 9, 298, -1, true);
                }

                UiHelper.drawRichText(graphics, exitMode ? "退出" : "返回", 240 - (UiHelper.getWideCharWidth() << 1) - 9, 298, -1, true);
            default:
                return;
        }
    }

    /**
     * Entry setup: releases the owner's menu resources and, in state 0, loads logo1..logo4 before
     * resetting the timer, slot and intro counters.
     */
    public final void load() {
        if (firstRun) {
            MainCanvas.maxProgress = 100;
        }

        if (owner.engine != null) {
            owner.engine.releaseResources();
        }

        if (state == 0) { // load logos
            logoImages = new Image[4];
            for (int i = 0; i < logoImages.length; i++) {
                // logoCount is the write index, so found images are packed to the front: with only
                // logo1 and logo3 present the array is [logo1, logo3, null, null].
                logoImages[logoCount] = RefCountedImage.loadImage(new StringBuffer().append("/logo").append(i + 1).append(".png").toString());

                if (logoImages[logoCount] != null) {
                    logoCount++;
                }
            }
        }

        timer = 30;
        selectedSlot = -1;
        animPhase = 0;
        animCounter = 0;
        scrollSpeed = 5;
        scrollDir = 1;
        scrollX = 0;

        // On the first run, and with no logos, loading happens here; the first logo frame (blank
        // with no logos) loads once more.
        if (logoCount == 0 || firstRun) {
            loadResources();
        }

        if (firstRun) {
            firstRun = false;
        }
    }

    /**
     * Reads two strings from help.bin for the two text panels, builds the six-row main menu
     * centred on screen, and creates the stars. It needs sceneImage, so it must run after
     * loadResources has loaded it.
     */
    private void initPanels() {
        owner.battle = BattleScene.getInstance();
        owner.addSlot(owner.battle);

        BinaryReader reader;
        (reader = new BinaryReader()).open("/bin/help.bin");

        reader.decrypt = false;
        String helpText = reader.readString();
        String aboutText = reader.readString();

        reader.close();

        mainMenu = new ListView(6);
        mainMenu.backgroundStyle = 2;

        mainMenu.addAnimation("/system/59", 7);
        AnimatedSprite anim = mainMenu.animations[0];
        mainMenu.addColumn((byte) 4, anim.frameWidth);
        mainMenu.finishLayout();

        // Each row's text is its own index as a string; row 1 is switched to 6 when sound is off.
        for (int row = 0; row < 6; row++) {
            mainMenu.insertRow(row, 0);
            mainMenu.setCellText(row, 0, Integer.toString(row));
        }

        if (!soundEnabled) {
            mainMenu.setCellText(1, 0, Integer.toString(6));
        }

        // Height is six rows plus 8 pixels of padding; x is centred on the column width plus 8
        // while the box is 24 pixels wider than the columns.
        int totalHeight = (mainMenu.rowHeight * 6) + 8;
        mainMenu.setBounds(240 - (mainMenu.totalColumnWidth() + 8) >> 1, 320 - totalHeight >> 1, mainMenu.totalColumnWidth() + 24, totalHeight);
        mainMenu.layout();

        helpPanel = new TextListView(helpText);
        helpPanel.setBounds(8, 8, 224, 304);
        helpPanel.setBounds(0, 0, 240, 320);
        helpPanel.centerText();

        aboutPanel = new TextListView(aboutText);
        aboutPanel.setBounds(8, 8, 224, 304);
        aboutPanel.setBounds(0, 0, 240, 320);
        aboutPanel.centerText();

        stars = new AnimatedSprite[15];

        for (int i = 0; i < stars.length; i++) {
            stars[i] = new AnimatedSprite("/system/68", 1, 2);
            stars[i].setPosition(25 + UiHelper.randomInt(sceneImage.getWidth()), 205 + UiHelper.randomInt(10));
            // A negative y velocity makes each star rise until drawStars respawns it.
            stars[i].setVelocity(0, -(UiHelper.randomInt(3) + 1));
        }
    }

    /**
     * Makes sure the save store has records, then loads the images, news list and save menus, sets
     * the owner's scene to GameEngine, and builds the panels when the logo sequence won't.
     */
    private void loadResources() {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("tstd_record", true);

            if (rs.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream dos;
                (dos = new DataOutputStream(bytes)).writeUTF("新的开始");

                byte[] buffer = bytes.toByteArray();
                // Records 1..3 hold the three slots addressed as slot + 1; the fourth record is
                // added after them.
                for (int i = 0; i < 3; i++) {
                    rs.addRecord(buffer, 0, buffer.length);
                }

                rs.addRecord(buffer, 0, buffer.length);

                dos.close();
                bytes.close();
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            ;
        }

        // loadingBar guards this block, so loadingBarEnd and loadingRunner are created only
        // once.
        if (loadingBar == null) {
            loadingBar = RefCountedImage.loadImage("/system/56.png");
            loadingBarEnd = RefCountedImage.loadImage("/system/63.png");
            if (loadingRunner != null) {
                loadingRunner.reset();
                loadingRunner = null;
            }

            loadingRunner = new Animation("101", false);
            loadingRunner.setPosition(70 - loadingBarEnd.getWidth(), 272);
            loadingRunner.setSequenceIndex(5);
            loadingRunner.setLoopLimit(-1);
        }

        softKeyLabels = new AnimatedSprite("/system/15", 1, 2);

        BinaryReader reader;
        // /news starts with an entry count byte followed by three strings per entry; if it cannot
        // be opened, newsItems keeps its old value.
        if ((reader = new BinaryReader()).open("/news")) {
            reader.decrypt = false;

            newsItems = new String[reader.readByte() * 3];
            for (int i = 0; i < newsItems.length; i++) {
                newsItems[i] = reader.readString();
            }
        }

        reader.close();

        cornerImage = RefCountedImage.loadImage("/system/65.png");
        groundImage = RefCountedImage.loadImage("/system/66.png");
        sceneImage = RefCountedImage.loadImage("/system/67.png");
        background = RefCountedImage.loadImage("/action/0.png");

        blinkIcon = RefCountedImage.loadImage("/system/58.png");

        initArchiveMenu();
        owner.engine = GameEngine.getInstance();
        owner.addSlot(owner.engine);

        // With two or more logos, the second logo's frame in state 0 builds the panels instead.
        if (logoCount < 2 || firstRun) {
            initPanels();
        }
    }

    /**
     * Sets state 13 and releases the save menus, main menu, panels, volume bar, sprites, news and
     * intro images; loadResources and initPanels must run again before these states are drawn.
     */
    public final void unload() {
        background = null;
        blinkIcon = null;
        saveMenu.reset();
        saveMenu = null;

        archiveMenu.releaseImages();
        archiveMenu = null;

        state = 13;
        mainMenu.releaseImages();
        mainMenu = null;

        helpPanel.reset();
        helpPanel = null;

        aboutPanel.reset();
        aboutPanel = null;

        if (volumeBar != null) {
            volumeBar.reset();
            volumeBar = null;
        }

        softKeyLabels.release();
        softKeyLabels = null;

        newsItems = null;
        cornerImage = null;
        groundImage = null;
        sceneImage = null;

        for (int i = 0; i < stars.length; i++) {
            stars[i].release();
        }

        stars = null;
    }

    /**
     * Recreates SaveSlotMenu, which rereads the record store, and the three-entry action list of
     * state 4 (enter, delete, back), matching cursors 0, 1 and the default case. The list is four
     * wide characters wide with 18 pixels per row and 16 of padding, centred.
     */
    private void initArchiveMenu() {
        saveMenu = new SaveSlotMenu(this);
        selectedSlot = 0;

        String[] labels = new String[]{"进入游戏", "删除存档", "返回上级"};
        int width;
        ListView list;
        (list = new ListView(6)).addColumn((byte) 2, UiHelper.getWideCharWidth() << 2);

        for (int row = 0; row < labels.length; row++) {
            list.insertRow(row, 0);
            list.setCellText(row, 0, labels[row]);
        }

        list.setBounds(0, 0, list.totalColumnWidth(), 18 * labels.length);

        width = list.clipWidth + 16;
        int height = list.clipHeight + 16;

        list.setBounds(240 - width >> 1, 320 - height >> 1, width, height);
        list.layout();

        archiveMenu = list;
        archiveMenu.backgroundStyle = 2;
    }

    /**
     * The id is stored even when sound is off, so a later call with the same id plays
     * nothing.
     */
    public final void setMusic(int id) {
        if (musicId != id) {
            musicId = (byte) id;

            if (soundEnabled) {
                Midlet.canvas.audio.play(id, -1);
            }
        }
    }
}
