import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menus, dialog boxes, soft keys and the party status panel.
public class BattleMenu {
    public static byte pageMode = -1;
    public static GameCanvas canvas;
    public static Graphics graphics;
    public static byte mapId;
    public static byte prevMapId;
    public static int stateTimer;
    public static int loadStep;
    public static int loadTotal;
    public static int frameCount;
    public Image[] images = new Image[40];
    public static short[] imageWidths = new short[40];
    public static short[] imageHeights = new short[40];
    public static Image softKeyImage;
    public static boolean initialized = false;
    public static int loadProgress = 0;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public int offsetX;
    public int offsetY;
    public static int targetX;
    public static int targetY;
    public static boolean inBattle;
    public static int[] iconStack = {4, 2, 1, 0};
    public static int useStep;
    public static int inputDelay;
    public static int scrollOffset;
    public static int selectedTarget = -1;
    public int animFrame = 0;
    public static int dialogX;
    public static int dialogY;
    public static int dialogStartX;
    public static int dialogStartY;
    public static int dialogStyle;
    public static int slideSpeed;
    public static int growSpeed;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogMaxWidth;
    public static int dialogMaxHeight;
    public static int dialogCenterX;
    public static int dialogCenterY;
    public static int dialogLeft;
    public static int dialogTop;
    public static int dialogTargetY;
    public static byte dialogPhase;
    public static boolean dialogVisible;
    public static int dialogLine;
    public static int scrollY;
    public static int scrollMin;
    public static int listTop;
    public static int listBottom;
    public static int contentBottom;
    public static int listHeight;
    public static int nameBoxWidth = 70;
    public static int nameBoxHeight;
    public String[] roleNames;
    public static int keyDelay;
    public static int hintTimer;
    public static boolean eventPending;
    public static int leftSoftKey = -1;
    public static int rightSoftKey = -1;
    public static int softKeyWidth = 19;
    public static int softKeyHeight = 15;
    public static int prevLeftSoftKey;
    public static int prevRightSoftKey;
    private static final byte[] mainMenuItems = {0, 25, 3, 4, 9, 5, -1};
    public static final byte[] pauseMenuItems = {11, 24, 25, 3, 4, 13, 5, 14};
    public static final byte[] soundMenuItems = {16, 17, 20};
    public static final byte[] saveMenuItems = {42, 43, 44, 1};
    public static final byte[] loadMenuItems = {45, 46, 47, 2};
    public static int lineHeight;
    public static int selectedIndex;
    public static int itemCount;
    public static byte[] currentMenu;
    public static int menuTop;
    public static int[] lineY = new int[14];
    public static boolean menuOpen;
    public static int menuAreaHeight;
    public static int visibleLines;
    public static int firstVisible;
    public static int panelFocus;
    public static int useId;
    public static int useType;
    public static boolean usingItem;
    public static int useMessageY;
    public static int[] statValues = new int[6];
    public static int[] slideDirections = new int[2];
    public int panelOffset;
    public static boolean needsRedraw = true;
    public static boolean listActive;
    public static int currentTab;
    public static int entryCount;
    public static boolean panelOpen = false;
    public static int memberIndex;
    public int cellWidth;
    public int cellHeight;
    public int cellGap;
    public static int panelMargin = 4;
    public static int panelTop;
    public static int[] memberLevels = new int[4];
    public static int[] memberMp = new int[4];
    public static int[] memberHp = new int[4];
    public static int secondStat = ((BattleMenu) null).pageCursor;
    public static boolean dialogSuspended;
    public static String[] listLines = new String[30];
    public static byte[] listIds = new byte[30];
    public static int lineCount;
    public static byte[][] equipment = new byte[4][4];
    public static byte[][] inventoryIds = new byte[2][60];
    public static int[] inventorySizes = new int[2];
    public static int[][] inventoryAmounts = new int[2][60];
    public static boolean choiceActive;
    private static boolean soundOn;
    public static String menuTitle = "";
    public static final byte[] statLabelIds = {72, 73, 74, 75, 76, 77};
    public static byte optionBase = 0;
    public static final byte[] textMenuItems = {17, 18, 19, 20, 21, 22};
    public static boolean frozen = false;

    // Draws a framed box and the black soft key strip at the bottom of the screen.
    private void drawPanel(int x, int y, int width, int height) {
        resetClip(graphics);
        graphics.setColor(196655);
        // Fill and outline are inset by 3 and shrunk by 10, so a 100 px request draws 90 px
        // starting at x + 3.
        graphics.fillRect(x + 3, y + 3, width - 10, height - 10);
        graphics.setColor(4229562);
        graphics.drawRect(x + 3, y + 3, width - 10, height - 10);
        graphics.setColor(0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The strip starts fontHeight - 2 above the bottom and is fontHeight + 3 tall, so it runs
        // 5 px past the screen edge.
        graphics.fillRect(0, GameCanvas.screenHeight - GameCanvas.fontHeight + 2, GameCanvas.screenWidth, GameCanvas.fontHeight + 3);
        setSoftKeys(0, 1);
        drawSoftKeys(leftSoftKey, rightSoftKey);
        // Every panel draw leaves both soft keys at -1 and the previous pair at 0 and 1, so
        // callers must set soft keys again after drawing.
        clearSoftKeys();
    }

    private void drawDialog() {
        // A suspended dialog neither draws nor advances its animation.
        if (dialogVisible && !dialogSuspended) {
            // Box is centred on dialogCenter; width 100 at centre 120 gives left 60.
            dialogLeft = dialogCenterX - (dialogWidth >> 1);
            dialogTop = dialogCenterY - (dialogHeight >> 1);
            drawPanel(dialogLeft, dialogTop, dialogWidth, dialogHeight);
            if (dialogPhase == 3) {
                nameBoxHeight = GameCanvas.fontHeight + 8;
                int talker = getTalkerIcon();
                int frame = portraitFrame(talker);
                // Image 20 holds three portrait frames side by side; a 96 px sheet gives 32 px
                // frames, and frame 2 starts at x 64.
                int frameWidth = imageWidths[20] / 3;
                short frameHeight = imageHeights[20];
                if (frame >= 0) {
                    // The portrait sits above the name box, which sits directly above the dialog
                    // box.
                    GameCanvas.drawClip(dialogLeft, dialogTop - frameHeight - nameBoxHeight, frameWidth, frameHeight, frame * frameWidth, 0, images[20], graphics);
                }
                resetClip(graphics);
                // Talker icons are 1-based against roleNames; an icon of 0 or one past the end
                // yields "", which suppresses the name box.
                String name = roleName(talker - 1);
                if (getTalkerIcon() == 98) {
                    name = GameCanvas.getText(19);
                }
                if (!name.equals("")) {
                    int boxX = dialogLeft;
                    int boxY = dialogTop - nameBoxHeight;
                    // Box width is the text width plus 20 px of padding.
                    nameBoxWidth = GameCanvas.font.stringWidth(name) + 20;
                    drawPanel(boxX, boxY, nameBoxWidth, nameBoxHeight);
                    int textX = boxX + (nameBoxWidth >> 1);
                    // Subtraction binds tighter than the shift, so this is (nameBoxHeight -
                    // fontHeight) / 2; with nameBoxHeight = fontHeight + 8 the text sits 4 px
                    // below the box top.
                    int textY = boxY + (nameBoxHeight - GameCanvas.fontHeight >> 1);
                    resetClip(graphics);
                    GameCanvas.drawString(name, graphics, textX, textY, 16777215, 17);
                }
                // Three text lines, each fontHeight + 2, minus the trailing gap; fontHeight 12
                // gives 40.
                int textHeight = (GameCanvas.fontHeight + 2) * 3 - 2;
                // Same precedence rule: (dialogHeight - textHeight) / 2 centres the three lines,
                // then 5 px more pushes them down.
                int textTop = dialogTop + (dialogHeight - textHeight >> 1) + 5;
                drawDialogText(graphics, dialogLine, textTop, 20);
            }
            // Phases 0-2 slide in and open the box, 3 shows text, 4-6 close it and slide out.
            switch (dialogPhase) {
                case 0:
                    dialogCenterY -= slideSpeed;
                    // Each phase clamps to its limit before advancing, so overshoot from the step
                    // size never shows.
                    if (dialogCenterY < dialogTargetY) {
                        dialogCenterY = dialogTargetY;
                        dialogPhase++;
                    }
                    break;
                case 1:
                    dialogHeight += growSpeed;
                    if (dialogHeight > dialogMaxHeight) {
                        dialogHeight = dialogMaxHeight;
                        dialogPhase++;
                    }
                    break;
                case 2:
                    dialogWidth += growSpeed;
                    if (dialogWidth > dialogMaxWidth) {
                        dialogWidth = dialogMaxWidth;
                        dialogPhase++;
                        // The soft keys for reading are set once the box reaches full width.
                        // Nothing in this switch moves phase 3 on.
                        setSoftKeys(4, 2);
                    }
                    break;
                case 4:
                    dialogWidth -= growSpeed;
                    // Closing shrinks width, then height, to a 32 px minimum.
                    if (dialogWidth < 32) {
                        dialogWidth = 32;
                        dialogPhase++;
                    }
                    break;
                case 5:
                    dialogHeight -= growSpeed;
                    if (dialogHeight < 32) {
                        dialogHeight = 32;
                        dialogPhase++;
                    }
                    break;
                case 6:
                    dialogCenterY += slideSpeed;
                    // Hides only once the whole box is below the screen, then resumes play and
                    // passes the current event id to onMenuAction.
                    if (dialogCenterY > GameCanvas.screenHeight + (dialogHeight >> 1)) {
                        dialogVisible = false;
                        resume();
                        onMenuAction(Game.eventId);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private String roleName(int index) {
        // A null table or out-of-range index gives "" rather than throwing.
        if (roleNames != null && index >= 0 && index < roleNames.length) {
            return roleNames[index];
        }
        return "";
    }

    public void loadRoleNames() {
        try {
            // The string literal only supplies String.class; the leading slash makes the path
            // resolve from the root of the resource path.
            InputStream resourceAsStream = "/heroInfo.bin".getClass().getResourceAsStream("/roleName.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // File layout is an int count followed by that many UTF strings. The array is created
            // before reading, so entries after a failed read stay null.
            int count = stream.readInt();
            roleNames = new String[count];
            for (int index = 0; index < count; index++) {
                roleNames[index] = stream.readUTF();
            }
        } catch (Exception ex) {
            GameCanvas.log("loadRoleName()");
            ex.printStackTrace();
        }
    }

    public static void pause() {
        // Both calls only flip GameCanvas.paused, so repeating one has no effect.
        if (GameCanvas.paused) {
            return;
        }
        GameCanvas.paused = true;
    }

    public static void resume() {
        if (!GameCanvas.paused) {
            return;
        }
        GameCanvas.paused = false;
    }

    public void update() {
        // Pending menu changes are applied even while paused. Frame counters below do not advance
        // when paused or frozen.
        applyPendingMenu();
        if (GameCanvas.paused) {
            return;
        }
        switch (pageMode) {
            case 1:
                loadNextImage();
                break;
            case 5:
                if (frozen) {
                    return;
                }
                canvas.updateWorld();
                if (inBattle) {
                    updateBattle();
                    break;
                }
                updateEvents();
                break;
            default:
                break;
        }
        frameCount++;
        // keyDelay and hintTimer keep decreasing with no lower bound.
        keyDelay--;
        hintTimer--;
    }

    public void updateEvents() {
        // This first pass runs before the dialog check and does not consume the event, so events
        // 32 to 38 switch maps even while a dialog is showing.
        if (!isDigitKey(mapId) && eventPending) {
            switch (Game.eventId) {
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                    Game.switchMap(3, 4, (byte) 0);
                    break;
                case 38:
                    Game.switchMap(3, 4, (byte) 0);
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.isDialogActive()) {
            return;
        }
        // Fires once the player passes y 130 on map 31, after event 25 is done and before event 56
        // is done.
        if (mapId == 31 && Game.isEventDone(25) && !Game.isEventDone(56) && Game.player.y > 130) {
            setNextScreen(56);
        }
        if (!isDigitKey(mapId) && eventPending) {
            int event = Game.eventId;
            // The id is consumed before dispatch so each event is handled at most once;
            // eventPending is cleared below even for unhandled ids.
            Game.eventId = -1;
            switch (event) {
                case 0:
                    startDialog(Game.pickDialog(3, 19, 1), 3);
                    Game.markEventDone(0);
                    break;
                case 20:
                    startDialog(14, 3);
                    Game.markEventDone(20);
                    setHoverIndex(11);
                    setFocusIndex(12);
                    break;
                case 25:
                    {
                        int thisEvent = 25;
                        // With no pending dialog the event is still consumed and nothing happens.
                        if (Game.pendingDialogId >= 0) {
                            startDialog(Game.pendingDialogId, 3);
                            Game.markEventDone(thisEvent);
                            setFocusIndex(7);
                            Game.pendingDialogId = -1;
                        }
                        break;
                    }
                case 29:
                    if (!Game.isEventDone(29)) {
                        startDialog(Game.pickDialog(3, 20, 1), 3);
                        Game.markEventDone(29);
                        setHoverIndex(3);
                        setFocusIndex(4);
                    }
                    break;
                case 30:
                    startDialog(12, 3);
                    Game.markEventDone(30);
                    setFocusIndex(11);
                    break;
                case 31:
                    if (!Game.isEventDone(31)) {
                        startDialog(9, 3);
                        Game.markEventDone(31);
                        setHoverIndex(7);
                        setFocusIndex(8);
                    }
                    break;
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                    Game.markEventDone(event);
                    Game.switchMap(3, 4, (byte) 0);
                    break;
                // The dialog is started before the map switch.
                case 38:
                    startDialog(10, 3);
                    Game.markEventDone(38);
                    Game.switchMap(3, 4, (byte) 0);
                    setHoverIndex(8);
                    setFocusIndex(9);
                    break;
                case 40:
                    startDialog(Game.pickDialog(3, 20, 1), 3);
                    Game.markEventDone(40);
                    break;
                case 47:
                    startDialog(15, 3);
                    Game.markEventDone(47);
                    break;
                case 48:
                    startDialog(16, 3);
                    Game.markEventDone(48);
                    break;
                case 49:
                    startDialog(17, 3);
                    Game.markEventDone(49);
                    break;
                case 56:
                    startDialog(8, 3);
                    Game.markEventDone(56);
                    break;
                default:
                    break;
            }
            eventPending = false;
        }
    }

    public static void clearSoftKeys() {
        leftSoftKey = -1;
        rightSoftKey = -1;
    }

    public static void setSoftKeys(int left, int right) {
        // The pair being replaced is kept in prevLeftSoftKey and prevRightSoftKey.
        prevLeftSoftKey = leftSoftKey;
        prevRightSoftKey = rightSoftKey;
        leftSoftKey = left;
        rightSoftKey = right;
    }

    private static void drawSoftKeys(int left, int right) {
        if (!GameCanvas.showSoftKeys) {
            return;
        }
        if (left != -1) {
            // Soft key icons sit side by side in one strip; index 2 starts at x 2 * 19 = 38.
            GameCanvas.drawClip(0, GameCanvas.screenHeight - softKeyHeight, softKeyWidth, softKeyHeight, softKeyWidth * left, 0, softKeyImage, graphics);
        }
        if (right != -1) {
            GameCanvas.drawClip(GameCanvas.screenWidth - softKeyWidth, GameCanvas.screenHeight - softKeyHeight, softKeyWidth, softKeyHeight, softKeyWidth * right, 0, softKeyImage, graphics);
        }
    }

    public static void openMenu(byte[] menu) {
        // Reopening the menu that is already open is a no-op, so the current selection is kept.
        if (menuOpen && menu == currentMenu) {
            return;
        }
        if (!GameCanvas.showSoftKeys) {
            GameCanvas.showSoftKeys = true;
        }
        GameCanvas.clearKeys();
        clearSoftKeys();
        // The last byte is the title id, not an item; saveMenuItems has 4 bytes, giving 3 items
        // and title 1.
        itemCount = menu.length - 1;
        selectedIndex = 0;
        if (menu == mainMenuItems) {
            leftSoftKey = 0;
            if (!SaveData.hasRecord(0)) {
                setItemState(0, -1);
            }
        } else if (menu == pauseMenuItems) {
            setSoftKeys(0, 1);
        } else if (menu == soundMenuItems) {
            // Preselects entry 0 when sound is on and entry 1 when it is off.
            selectedIndex = soundOn ? 0 : 1;
            setSoftKeys(0, 1);
        } else if (menu == saveMenuItems || menu == loadMenuItems) {
            setSoftKeys(0, 1);
        }
        // One line of the menu area is left free. The count never exceeds the number of items.
        visibleLines = Math.min(menuAreaHeight / lineHeight - 1, itemCount);
        menuTop = GameCanvas.centerY - (visibleLines >> 1) * lineHeight;
        // The main menu ignores the computed layout and always shows 3 lines anchored to the
        // bottom of the screen.
        if (menu == mainMenuItems) {
            visibleLines = 3;
            menuTop = GameCanvas.screenHeight - visibleLines * lineHeight;
        }
        // During play, opening a menu pauses, so update() stops advancing the world.
        if (pageMode == 5) {
            pause();
        }
        firstVisible = scrollStart(selectedIndex, visibleLines, itemCount);
        int y = menuTop;
        // lineY has 14 slots, so a menu may hold at most 14 items plus its title byte.
        for (int index = 0; index < itemCount; index++) {
            lineY[index] = y;
            y += lineHeight;
        }
        menuOpen = true;
        // currentMenu must be assigned before updateTitle, which checks it to choose between
        // dialogTexts and getText.
        currentMenu = menu;
        updateTitle(menu);
        // The pause menu is never marked open, so the early-return guard never skips reopening it.
        if (menu == pauseMenuItems) {
            menuOpen = false;
        }
    }

    // The last entry of a menu is the text id of its title; zero or less means no title.
    public static boolean hasTitle(byte[] menu) {
        if (menu == null) {
            return false;
        }
        return menu[menu.length - 1] > 0;
    }

    public static void updateTitle(byte[] menu) {
        byte titleId = menu[menu.length - 1];
        if (titleId > 0) {
            if (currentMenu == textMenuItems) {
                menuTitle = dialogTexts[titleId];
            } else {
                menuTitle = GameCanvas.getText(titleId);
            }
        } else {
            menuTitle = "";
        }
    }

    public static void openDefaultMenu() {
        openMenu(pageMode == 2 ? mainMenuItems : pauseMenuItems);
    }

    // First visible line that keeps the selection centred within the list bounds.
    public static int scrollStart(int selected, int visible, int count) {
        // Worked example with 3 visible of 8: selected 5 gives 4, selected 7 gives 8 - 3 = 5, and
        // selected 0 gives 0. When everything fits, the result is 0.
        return visible >= count ? 0 : selected - (visible >> 1) <= 0 ? 0 : selected + (visible >> 1) >= count ? count - visible : selected - (visible >> 1);
    }

    private void drawMenu() {
        if (currentMenu != pauseMenuItems && currentMenu != mainMenuItems && currentMenu != null) {
            resetClip(graphics);
            int top = menuTop - lineHeight - 8 - 10;
            int height = (visibleLines + 1) * lineHeight + 28;
            firstVisible = scrollStart(selectedIndex, visibleLines, itemCount);
            if (currentMenu != textMenuItems) {
                drawPanel(-8, top, GameCanvas.screenWidth + 16, height);
                graphics.setColor(745602);
                // lineY is indexed by position within the visible window, not by item index.
                graphics.fillRect(0, lineY[selectedIndex - firstVisible] - 2, GameCanvas.screenWidth, GameCanvas.fontHeight + 4);
            } else {
                drawPanel(8, top, GameCanvas.screenWidth - 16, height);
            }
            for (int index = firstVisible; index < firstVisible + visibleLines; index++) {
                if (currentMenu == textMenuItems) {
                    int color = 65535;
                    // Only the first four entries can be disabled. optionBase shifts which option
                    // ids they map to.
                    if (index < 4 && isOptionDisabled((byte) (optionBase + index))) {
                        color = 5592405;
                        if (index == selectedIndex) {
                            color = 16711680;
                        }
                    } else if (index == selectedIndex) {
                        color = 16766548;
                    }
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    GameCanvas.drawString(dialogTexts[currentMenu[index]], graphics, GameCanvas.centerX, lineY[index - firstVisible], color, 17);
                } else {
                    GameCanvas.drawBorderedString(GameCanvas.getText(currentMenu[index]), graphics, GameCanvas.centerX, lineY[index - firstVisible], 65535, 511, 17);
                }
            }
            if (hasTitle(currentMenu)) {
                GameCanvas.drawBorderedString(menuTitle, graphics, GameCanvas.centerX, menuTop - lineHeight - 8, 65535, 511, 17);
            }
        }
    }

    public static void releaseMemory(int millis) {
        // Sleeping after the collection request gives the collector time to run before loading
        // continues.
        System.gc();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            GameCanvas.log("releasePage  sleep error");
            ex.printStackTrace();
        }
    }

    public void countEntries() {
        // Tab 1 always lists 3 entries; the other tabs list one per party member.
        entryCount = currentTab == 1 ? 3 : partySize();
    }

    public void handlePanelInput() {
        if (inputDelay != 0) {
            return;
        }
        if (panelFocus == 0) {
            if (GameCanvas.isKeyPressed(1)) {
                switchTab(1);
            } else if (GameCanvas.isKeyPressed(2)) {
                switchTab(0);
            } else if (GameCanvas.isKeyPressed(56)) {
                panelFocus = 1;
                memberIndex = 0;
                countEntries();
                setSoftKeys(-1, 1);
            } else if (GameCanvas.isKeyPressed(64)) {
                prepareMenu();
            }
        } else {
            if (choiceActive) {
                handleChoiceInput();
                return;
            }
            if (GameCanvas.isKeyPressed(64)) {
                panelFocus = 0;
                setSoftKeys(0, 1);
            } else {
                switch (currentTab) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        if (GameCanvas.isKeyPressed(1)) {
                            switchMember(1);
                        } else if (GameCanvas.isKeyPressed(2)) {
                            switchMember(0);
                        } else if (GameCanvas.isKeyPressed(4)) {
                            if (listActive && lineCount > 0) {
                                // Moving up from the first line wraps to the last; with 5 lines, 0
                                // becomes 4.
                                selectedIndex = selectedIndex == 0 ? lineCount - 1 : selectedIndex - 1;
                                if (currentTab != 0 && listIds != null) {
                                    setInfoFor(currentTab - 1, listIds[selectedIndex], 28);
                                }
                            }
                        } else if (GameCanvas.isKeyPressed(8)) {
                            if (listActive && lineCount > 0) {
                                // Moving down wraps with modulo; with 5 lines, 4 becomes 0.
                                selectedIndex = (selectedIndex + 1) % lineCount;
                                if (currentTab != 0 && listIds != null) {
                                    setInfoFor(currentTab - 1, listIds[selectedIndex], 28);
                                }
                            }
                        } else if (GameCanvas.isKeyPressed(16)) {
                            if (currentTab == 2) {
                                buildChoiceMenu(memberAt(memberIndex), 1, selectedIndex);
                            } else if (currentTab == 1) {
                                // Item 31 teleports the party and is then removed from the first
                                // inventory, except on maps 0 and 1, where message 21 is shown
                                // instead.
                                if (listIds[selectedIndex] == 31) {
                                    if (mapId != 0 && mapId != 1) {
                                        prepareMenu();
                                        Game.teleport(0, 382, 512, 0);
                                        inventorySizes[0] = removeItem(inventoryIds[0], inventoryAmounts[0], inventorySizes[0], listIds[selectedIndex]);
                                        break;
                                    }
                                    showMessage(21);
                                    break;
                                }
                                int kind = RoleData.itemProperty(listIds[selectedIndex], 1);
                                // Only item kinds 1 and 3 can be used from this list; any other
                                // kind shows message 22.
                                if (kind != 1 && kind != 3) {
                                    showMessage(22);
                                } else {
                                    startUse(0, listIds[selectedIndex]);
                                }
                            } else if (currentTab == 3) {
                                byte skill = listIds[selectedIndex];
                                // Only skills whose property 0 is 0 can be cast here, and only
                                // when the cost is within the member's current MP.
                                if (RoleData.skillProperty(skill, 0) == 0) {
                                    int cost = RoleData.skillProperty(skill, 1);
                                    int member = memberAt(memberIndex);
                                    if (cost > memberMp[member]) {
                                        showMessage(64);
                                    } else {
                                        startUse(1, skill);
                                    }
                                } else {
                                    showMessage(22);
                                }
                            }
                        }
                        if (currentTab == 4) {
                            if (GameCanvas.isKeyDown(4)) {
                                // Scrolling up adds 8 while below listTop + 16, so it can
                                // overshoot by up to 7. The break means the down key is not
                                // checked on the same frame.
                                if (scrollY < listTop + 16) {
                                    scrollY += 8;
                                }
                                break;
                            }
                            // Scrolling down is allowed only while the content still extends past
                            // scrollMin.
                            if (GameCanvas.isKeyDown(8) && contentBottom > scrollMin) {
                                scrollY -= 8;
                            }
                        }
                        break;
                    case 5:
                        handleMenuInput();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void startUse(int type, int id) {
        usingItem = true;
        useStep = 0;
        useType = type;
        useId = id;
        prepareItemUse();
        prepareMenu();
        setSoftKeys(-1, 1);
        // The message goes to the top when the player is below the screen centre, otherwise 30 px
        // above the bottom, so it does not cover the player.
        useMessageY = Game.player.y - Camera.offsetY > GameCanvas.centerY ? 0 : GameCanvas.screenHeight - 30;
        pause();
    }

    public static void openPanel(int tab) {
        panelFocus = 0;
        currentTab = tab;
        panelOpen = true;
        needsRedraw = true;
        memberIndex = 0;
        selectedIndex = 0;
        setSoftKeys(0, 1);
    }

    public void switchTab(int direction) {
        if (direction == 0) {
            // Tabs wrap over 0 to 5; direction 0 moves forward, anything else moves back.
            currentTab = currentTab == 5 ? 0 : currentTab + 1;
            slideDirections[0] = 1;
        } else {
            currentTab = currentTab == 0 ? 5 : currentTab - 1;
            slideDirections[0] = -1;
        }
        refreshTab();
    }

    public void refreshTab() {
        if (currentTab == 0) {
            buildStats(0);
        } else {
            setLabelSource(currentTab - 1, 0, 0);
        }
        if (currentTab == 4) {
            loadSpecialPage();
        }
        memberIndex = 0;
        countEntries();
        needsRedraw = true;
        if (currentTab == 4) {
            // Entering tab 4 resets the scroll to its top position before layout.
            scrollY = listTop + 16;
            layoutSpecialPage();
        }
    }

    public static int partySize() {
        int count = 0;
        for (int index = 0; index < Game.party.length; index++) {
            if (Game.party[index] != -1) {
                count++;
            }
        }
        // Counts the filled party slots plus one member not held in Game.party; a party of {2, -1,
        // -1} gives 2.
        return count + 1;
    }

    public static void buildStats(int member) {
        int level = memberLevels[member];
        statValues[0] = memberHp[member];
        statValues[1] = secondStat;
        int weaponBonus = RoleData.equipValue(equipment[member][0]);
        int armorBonus = RoleData.equipValue(equipment[member][1]);
        // Slot 2 feeds spiritWith and slot 3 feeds agilityWith, so slot order differs from stat
        // order.
        int charmBonus = RoleData.equipValue(equipment[member][2]);
        int bootsBonus = RoleData.equipValue(equipment[member][3]);
        int attack = RoleData.attackWith(RoleData.baseStat(member, level, 3), weaponBonus);
        int defense = RoleData.defenseWith(RoleData.baseStat(member, level, 4), armorBonus);
        int agility = RoleData.agilityWith(RoleData.baseStat(member, level, 5), bootsBonus);
        int spirit = RoleData.spiritWith(RoleData.baseStat(member, level, 6), charmBonus);
        statValues[2] = attack;
        statValues[3] = defense;
        statValues[4] = agility;
        statValues[5] = spirit;
        int maxHp = RoleData.baseStat(member, level, 0);
        for (int index = 0; index < 6; index++) {
            if (index == 0) {
                // The HP line shows current over maximum; the other lines show a single value.
                listLines[index] = new StringBuffer().append(GameCanvas.getText(statLabelIds[index])).append(statValues[index]).append("/").append(maxHp).toString();
            } else {
                listLines[index] = new StringBuffer().append(GameCanvas.getText(statLabelIds[index])).append(statValues[index]).toString();
            }
        }
        lineCount = 6;
    }

    public void switchMember(int direction) {
        if (direction == 0) {
            // Members wrap over 0 to entryCount - 1.
            memberIndex = memberIndex == entryCount - 1 ? 0 : memberIndex + 1;
            slideDirections[1] = 1;
        } else {
            memberIndex = memberIndex == 0 ? entryCount - 1 : memberIndex - 1;
            slideDirections[1] = -1;
        }
        refreshMember();
    }

    public void refreshMember() {
        switch (currentTab) {
            case 0:
                buildStats(memberAt(memberIndex));
                break;
            case 1:
                setLabelSource(0, memberIndex, 0);
                break;
            case 2:
                setLabelSource(1, 0, memberAt(memberIndex));
                break;
            case 3:
                setLabelSource(2, 0, memberAt(memberIndex));
                break;
            default:
                return;
        }
    }

    public void drawStatusPanel(Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(2837592);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        short iconWidth = imageWidths[2];
        int headerHeight = 27;
        int margin = panelMargin;
        panelTop = headerHeight + 1;
        int width = GameCanvas.screenWidth - 2 * margin;
        // With panelTop 28, a 320 px screen gives a panel height of 320 - 56 + 10 = 274.
        int height = GameCanvas.screenHeight - 2 * panelTop + 10;
        drawBackground(graphics, margin, panelTop, width, height);
        drawPanelContent(graphics, 0, margin, panelTop, width, height, false);
        drawTopBar(graphics);
    }

    // Tiles background image 16 vertically over the given area.
    public void drawBackground(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x + 2, y + 2, width - 4, height - 4);
        // Rounds the tile count up; height 100 with 32 px tiles draws 4 tiles, and the clip inset
        // by 2 hides the overflow.
        int tiles = height / imageHeights[16];
        if (height % imageHeights[16] != 0) {
            tiles++;
        }
        int tileY = y;
        for (int index = 0; index < tiles; index++) {
            graphics.drawImage(images[16], x, tileY, 20);
            tileY += imageHeights[16];
        }
    }

    public void drawArrows(Graphics graphics, int firstX, int secondX, int y, int direction) {
        // Direction -1 highlights the first arrow and 1 highlights the second; 0 leaves both
        // plain.
        int firstActive = direction == -1 ? 1 : 0;
        int secondActive = direction == 1 ? 1 : 0;
        drawUIUnit2(graphics, 1 + firstActive, firstX, y, 1);
        drawUIUnit2(graphics, 1 + secondActive, secondX, y, 0);
    }
}
