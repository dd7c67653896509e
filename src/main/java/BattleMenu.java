import javax.microedition.lcdui.Graphics;

public class BattleMenu {
    public static byte pageMode = -1;//当前场景
    public static GameCanvas canvas;
    public static Graphics graphics;
    /**
     * Also indexes flags in setFlag, so it must stay within the allocated chapter count.
     */
    public static byte inputKey;
    public static byte chapterCount;
    public static int lastSceneId = -2;//前一个场景
    public static int currentPageSet = -1;
    public static int loadedCount;
    public static int loadTotal;
    public static int frameCounter;
    public static int bonusValue;
    public static int blinkTick;
    public static short[] stageData = new short[40];
    public static long startTime;//游戏加载的开始时间
    public static int counter = 0;
    public static int sceneTimer;
    private static String cachedTitle;
    public static int colCursor;
    public static int menuIndex;
    public static int menuCount;
    public int optionX;
    public int popupLeft;
    public static int captionTimer;
    public static String caption;
    public static int captionWidth;
    // one bit per actor id
    public static long elapsedTicks;
    /**
     * This must be a long 1 so that shifts up to 63 reach every bit. An int 1 would have its shift
     * count taken mod 32.
     */
    public static long bitMask = 1L;
    // one bit set per actor id for each chapter
    public static long[] flags;
    public static boolean infoVisible;
    public static int pageCursor = 0;
    public static int[] levelSteps = {4, 2, 1, 0};
    public static int roleIndex;
    public GameState selectedRole;
    public static int menuType;
    public static int colStart;
    public static int pendingAction = -1;
    public static boolean firstEntry = true;
    public static byte confirmState = 0;
    public static int scrollY;
    public static int listTop;
    public static int panelWidth;
    public static int itemHeight;
    public static int padding;
    public static int sideMargin;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupLines;
    public static byte animState;
    public static boolean animating;
    public static int eventCounter;
    public static int currentEventId = -1;
    public static int selectedSkill;
    public static int selectedUnit;
    public static int actionTarget;
    public static int actionGroup;
    public static boolean loadFlag;
    public static int activeSlot = -1;
    public static int amCounter;
    public static int attackTarget;
    private static final byte[] frameSetA = {0, 25, 3, 4, 9, 5, -1};
    public static final byte[] actionRoles = {11, 24, 25, 3, 4, 13, 5, 14};
    public static final byte[] menuSetB = {16, 17, 20};
    public static final byte[] frameSetD = {42, 43, 44, 1};
    public static final byte[] battleActions = {45, 46, 47, 2};
    public static int rowHeight;
    public static int halfRowHeight;
    public static int selectedIndex;
    public static byte selectedAction;
    public static int itemCount;
    public static int columnWidth;
    public static byte[] activeList;
    public static int autoTimer;
    public static boolean inTargetMenu;
    public static int panelHeight;
    public static int actionOffset;
    public static int firstVisible;
    public static int editMode;
    public static int actionMode;
    public static int useMode;
    public static boolean detailOpen;
    public static int aimIndex;
    public int hudOffset;
    public static int labelIndex;
    public static boolean allowScroll = false;
    public int listOffset;
    public int scrollOffset;
    public static int panelScroll;
    public static int panelType;
    public boolean busy;
    public static int textWidth;
    public static boolean exitFlag;
    public static int[] roleLevels = new int[4];
    public static int[] countersA = new int[4];
    public static int[] attackVal = new int[4];
    public static int[] barsB = new int[4];
    public static final int[] levelThresholds = {0, 10, 15, 21, 26};
    public static int[] baseAttack = new int[4];
    public static int[] baseDefense = new int[4];
    /**
     * Static fields are resolved by declared type, so reading pageCursor through a null cast does
     * not throw. pageCursor is initialised earlier in the class, so chapter starts as 0.
     */
    public static int chapter = ((BattleMenu) null).pageCursor;
    public static int[] damageTable = {30, 60, 100};
    public static boolean inDialog;
    public static int msgScroll;
    public static int msgLineCount;
    public static int dialogHeight;
    public static int lineSpacing;
    public static int lineHeight;
    public static byte[] itemList = new byte[30];
    public static byte[][] itemIds = new byte[2][60];
    public static int[] equipIds = new int[2];
    public static int[][] equipSlots = new int[2][60];
    public static int bodyHeight;
    private static boolean flipped;
    public static int saveSlot;
    public static boolean inGameOver;
    public static int fadeMax;
    public static byte[] entryKinds;
    public static int mapIndex;
    public static int lastMapIndex;
    public static short musicIndex;
    public static byte flagBits = 0;
    public static byte slotA = 0;
    public static byte TEAM_ATTACKER = 1;
    public static byte TEAM_DEFENDER = 2;
    public static byte slotD = 3;
    public static boolean extraUnlocked = false;
    public boolean itemMenuOpen;
    public static final byte[] itemFrameSet = {17, 18, 19, 20, 21, 22};
    public static boolean autoPlay = false;

    private static void enterScene() {
        autoPlay = false;
        GameState.stateId = -2;
        exitFlag = false;
        inGameOver = false;
        // Heroes are created all at once, so only slot 0 is tested for a missing set.
        if (GameState.heroes[0] == null) {
            for (int i = 0; i < GameState.heroes.length; ++i) {
                GameState.heroes[i] = new Fighter();
            }
        }
        canvas.reloadAssets();
        // stateChanged is consumed here, so enterState runs once per change. exitState runs only
        // on re-entry without a change.
        if (GameState.stateChanged) {
            GameState.stateChanged = false;
            if (!autoPlay) {
                GameState.enterState();
                infoVisible = true;
            }
        } else if (!firstEntry) {
            GameState.exitState();
        }

        // Only the first entry resets state and slots. Later entries stop here.
        if (!firstEntry) {
            return;
        }
        resetState();
        initSlots();
        firstEntry = false;
        if (!GameState.hasHeroSlot(0) && inputKey == 6) {
            setNextScreen(0);
        }
    }

    public static void allocateFlags() {
        // The array is sized by chapterCount only on the first call. Later calls clear the
        // existing entries in place and keep the same array.
        if (flags == null) {
            flags = new long[chapterCount];
        } else {
            for (int i = 0; i < chapterCount; i++) {
                flags[i] = 0L;
            }
        }
    }

    public static void resetState() {
        for (int i = 0; i < GameState.slotIndex.length; i++) {
            GameState.slotIndex[i] = -1;
        }

        GameState.stateTime = 0L;
        elapsedTicks = 0L;
        eventCounter = 0;
        currentEventId = -1;
        chapter = pageCursor;
        allocateFlags();
        flagBits = 0;
    }

    public static void setGuiFlag(int actorID) {
        // A long holds 64 bits, so only ids 0 to 63 are stored. Any other id is logged and
        // ignored.
        if (actorID >= 0 && actorID < 64) {
            elapsedTicks |= bitMask << actorID;
            return;
        }

        GameCanvas.log("setGuiHuoFlag()  actorID: " + (actorID));
    }

    public static boolean isGuiFlagUnset(int actorID) {
        // Out-of-range ids return false, so callers treat them as already set.
        if (actorID >= 0 && actorID < 64) {
            return (elapsedTicks & bitMask << actorID) == 0L;
        }

        GameCanvas.log("setGuiHuoFlag()  actorID: " + (actorID));
        return false;
    }

    public static void setFlag(int actorID) {
        if (actorID >= 0 && actorID < 64) {
            // The chapter word is picked by inputKey, not by chapter. inputKey must be below
            // flags.length, and flags must already be allocated by resetState.
            flags[inputKey] |= bitMask << actorID;
            return;
        }

        GameCanvas.log("setGuiHuoFlag()  actorID: " + (actorID));
    }

    public static boolean checkFlag(int phaseIdx, int actorID) {
        if (actorID >= 0 && actorID < 64) {
            if (flags == null) {
            }

            // An out-of-range phase or actor id reads as unset rather than throwing.
            if (phaseIdx >= 0 && phaseIdx < flags.length) {
                return (flags[phaseIdx] & bitMask << actorID) != 0L;
            }
            return false;
        }
        return false;
    }

    public static void setCaption(String text) {
        if (text != null && !text.equals("")) {
            // A non-empty text restarts the timer at 0. Null or empty jumps it to 30 and keeps the
            // old caption. Width pads the text by 20 px, e.g. 80 becomes 100.
            captionTimer = 0;
            caption = text;
            captionWidth = GameCanvas.font.stringWidth(text) + 20;
            return;
        }
        captionTimer = 30;
    }

    public static void layoutMetrics() {
        // Item rows are at least 20 px. Font 16 gives itemHeight 20, rowHeight 18 and
        // halfRowHeight 9.
        itemHeight = GameCanvas.fontHeight > 18 ? GameCanvas.fontHeight + 2 : 20;
        rowHeight = GameCanvas.fontHeight + 2;
        halfRowHeight = rowHeight >> 1;
        updateLayout();
    }

    public static void layoutSize() {
        padding = 12;
        // 20% of screen width, doubled before dividing to keep precision. For example, 240 gives
        // 48.
        sideMargin = (GameCanvas.screenWidth << 1) / 10;
        panelWidth = GameCanvas.screenWidth;
        panelHeight = GameCanvas.screenHeight * 2 / 3;
        // 15% of screen height but never below 34. Height 320 gives 48, and height 200 gives 30,
        // raised to 34.
        fadeMax = GameCanvas.screenHeight * 3 / 20 > 34 ? GameCanvas.screenHeight * 3 / 20 : 34;
        dialogHeight = GameCanvas.screenHeight >> 2;
        // A quarter of the screen height, but at least 60 px.
        if (dialogHeight < 60) {
            dialogHeight = 60;
        }
        lineHeight = GameCanvas.fontHeight + 2;
        lineSpacing = GameCanvas.fontHeight + 6;
        // Four text lines plus 20 px. Font 16 gives 4 * 18 + 20 = 92.
        bodyHeight = 4 * lineHeight + 20;
        textWidth = GameCanvas.screenWidth - 10;
        layoutList();
    }

    public void loadSceneResource(int actions, int frame) {
        try {
            switch (frame) {
                case 0:
                    canvas.loadBattleFrame(actions);
                    break;
                case 1:
                    canvas.loadMapFrame(actions);
                    // The map load is followed by a 300 ms pause.
                    sleepFor(300);
                    break;
                case 2:
                    canvas.loadItemFrame(actions);
                    break;
                case 3:
                    canvas.loadUnitFrame(actions);
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
            GameCanvas.log("GamePlay loadSceneResource error!  frame: " + (frame));
            e1.printStackTrace();
        }
    }

    public static void checkExit() {
        // Only the play scene opens the pause menu, and only when no menu is already open.
        if (pageMode == 5 && !GameCanvas.menuOpen) {
            pauseGame();
            openPage(0);
            setMenuType(0);
        }
    }

    private void resetMenus() {
        inTargetMenu = false;
        allowScroll = false;
        resumeGame();
        Camera.reset();
        setSelection(-1, 3);
        GameCanvas.refreshScreen();
    }

    public static void refreshItem() {
        // selectedIndex must be a valid index into activeList.
        columnWidth = GameCanvas.font.stringWidth(GameCanvas.getText(activeList[selectedIndex]));
        firstVisible = clampScroll(selectedIndex, actionOffset, itemCount);
    }

    public void updateRole() {
        // Index 0 is the leader. Index n is party[n - 1].
        selectedRole = roleIndex == 0 ? GameState.leader : GameState.party[roleIndex - 1];
    }

    public void handleRoleInput() {
        if (GameCanvas.isKeyPressed(5)) {
            // Wraps backward, so 0 goes to partySize - 1. partySize must be positive, because the
            // modulo below throws ArithmeticException on zero.
            roleIndex = roleIndex == 0 ? GameState.partySize - 1 : roleIndex - 1;
            updateRole();
            GameCanvas.log("choseRoleIndex1: " + (roleIndex));
        } else if (GameCanvas.isKeyPressed(10)) {
            roleIndex = (roleIndex + 1) % GameState.partySize;
            updateRole();
            GameCanvas.log("choseRoleIndex2: " + (roleIndex));
        } else if (GameCanvas.isKeyPressed(16)) {
            // A refused use shows a message and leaves the item and the selection untouched.
            if (!canUseRole()) {
                showMessage(22);
                return;
            }

            applyRoleItem(itemList[selectedIndex]);
            // The effect is applied first, then the entry is removed from the carried list. Both
            // calls use the same selected entry.
            equipIds[0] = removeCounted(
                    itemIds[0],
                    equipSlots[0],
                    equipIds[0],
                    itemList[selectedIndex]);
            resumeGame();
        } else if (GameCanvas.isKeyPressed(64)) {
            checkExit();
            openPage(useMode == 0 ? 1 : 3);
            setLabelSource(labelIndex - 1, 0, 0);
            detailOpen = false;
            setSelection(-1, 1);
        }
    }

    public boolean canUseRole() {
        int colorIdx = colorIndexFor(roleIndex);
        if (useMode == 0) {
            // Item kinds 26 to 28 are usable only while the role's counter is zero or below. Every
            // other kind needs it above zero.
            int level = itemList[selectedIndex] + 3;
            if (level >= 26 && level <= 28 && countersA[colorIdx] <= 0
                    || (level < 26 || level > 28) && countersA[colorIdx] > 0) {
                return true;
            }
        } else if (actionMode == levelThresholds[0] && countersA[colorIdx] > 0 || actionMode == levelThresholds[2] + 1) {
            return true;
        }
        return false;
    }

    /**
     * Percent effects use integer math and truncate. For example, kind 6 with attackVal 45 adds 60
     * * 45 / 100 = 27. Float texts sit 16 px above the role, converted to screen space by
     * subtracting the camera.
     */
    public void applyRoleItem(int choice) {
        int colorIdx = colorIndexFor(roleIndex);
        int healPercent = 0;
        String roleName = Fighter.heroNames[colorIdx];
        if (useMode == 1) {
            // Choice 0 spends magic and restores 30% of the role's own attackVal.
            if (choice == levelThresholds[0]) {
                addValue(colorIdx, -Fighter.getMagicValue(choice, 1));
                addCurrent(colorIdx, damageTable[0] * attackVal[colorIdx] / 100);
                spawnParticles(0, selectedRole.maxHp, selectedRole.lowHpLimit);
                addFloatText(
                        (new StringBuffer().append(roleName)).append(GameCanvas.getText(6)).append(damageTable[0]).append("%").toString(),
                        selectedRole.maxHp - Camera.cameraX,
                        selectedRole.lowHpLimit - Camera.cameraY - 16,
                        16711680);
            } else if (choice == levelThresholds[2] + 1) {
                addValue(colorIdx, -Fighter.getMagicValue(choice, 1));
                // Every party member gets 50% of its own attackVal. healPercent is set inside the
                // loop, so with an empty party the text shows 0%.
                for (int member = 0; member < GameState.partySize; member++) {
                    int memberIdx = colorIndexFor(member);
                    healPercent = 50;
                    addCurrent(memberIdx, healPercent * attackVal[memberIdx] / 100);
                }

                spawnParticles(0, selectedRole.maxHp, selectedRole.lowHpLimit);
                addFloatText(
                        ((new StringBuffer().append(GameCanvas.getText(99)).append(GameCanvas.getText(6)).append(healPercent)).append("%")).toString(),
                        selectedRole.maxHp - Camera.cameraX,
                        selectedRole.lowHpLimit - Camera.cameraY - 16,
                        16711680);
            }
        } else {
            // Item ids are offset by 3 before dispatch. For example, id 2 is kind 5.
            int itemKind = choice + 3;
            switch (itemKind) {
                case 5:
                case 6:
                case 7: {
                    int percent = damageTable[itemKind - 5];
                    addCurrent(colorIdx, percent * attackVal[colorIdx] / 100);
                    spawnParticles(0, selectedRole.maxHp, selectedRole.lowHpLimit);
                    addFloatText(
                            ((new StringBuffer().append(roleName).append(GameCanvas.getText(6)).append(percent)).append("%")).toString(),
                            selectedRole.maxHp - Camera.cameraX,
                            selectedRole.lowHpLimit - Camera.cameraY - 16,
                            16711680);
                    break;
                }
                case 8:
                case 9:
                case 10: {
                    int percent = damageTable[itemKind - 8];
                    addValue(colorIdx, percent * barsB[colorIdx] / 100);
                    spawnParticles(1, selectedRole.maxHp, selectedRole.lowHpLimit);
                    addFloatText(
                            ((new StringBuffer().append(roleName).append(GameCanvas.getText(6)).append(percent)).append("%")).toString(),
                            selectedRole.maxHp - Camera.cameraX,
                            selectedRole.lowHpLimit - Camera.cameraY - 16,
                            255);
                    break;
                }
                case 22:
                case 23: {
                    // Kind 22 gives 5% and kind 23 gives 10% of the hero value. The bonus goes
                    // into both attackVal and baseAttack.
                    int percent = 5 * (itemKind - 22 + 1);
                    int bonus = Fighter.getHeroValue(colorIdx, roleLevels[colorIdx], 1) * percent / 100;
                    attackVal[colorIdx] += bonus;
                    baseAttack[colorIdx] += bonus;
                    spawnParticles(0, selectedRole.maxHp, selectedRole.lowHpLimit);
                    addFloatText(((new StringBuffer().append(roleName).append(GameCanvas.getText(7)).append(percent)).append("%")).toString(), selectedRole.maxHp - Camera.cameraX, selectedRole.lowHpLimit - Camera.cameraY - 16, 16711680);
                    break;
                }
                case 24:
                case 25: {
                    // Kind 24 gives 5% and kind 25 gives 10%, added to both barsB and baseDefense.
                    int percent = 5 * (itemKind - 24 + 1);
                    int bonus = Fighter.getHeroValue(colorIdx, roleLevels[colorIdx], 2) * percent / 100;
                    barsB[colorIdx] += bonus;
                    baseDefense[colorIdx] += bonus;
                    spawnParticles(1, selectedRole.maxHp, selectedRole.lowHpLimit);
                    addFloatText(((new StringBuffer().append(roleName).append(GameCanvas.getText(7)).append(percent)).append("%")).toString(), selectedRole.maxHp - Camera.cameraX, selectedRole.lowHpLimit - Camera.cameraY - 16, 255);
                    break;
                }
                case 26:
                case 27:
                case 28:
                    // Kinds 26 to 28 map to damageTable[0..2], i.e. 30, 60 and 100 percent.
                    addCurrent(colorIdx, damageTable[itemKind - 26] * attackVal[colorIdx] / 100);
                    spawnParticles(0, selectedRole.maxHp, selectedRole.lowHpLimit);
                    addFloatText(((new StringBuffer().append(roleName).append(GameCanvas.getText(8))).toString()), selectedRole.maxHp - Camera.cameraX, selectedRole.lowHpLimit - Camera.cameraY - 16, 16711680);
                    break;
                default:
                    break;
            }
        }

        detailOpen = false;
        setSelection(-1, 3);
    }

    public void setFocus(int mode) {
        // The target menu is focused only in mode 0 and only while list scrolling is off.
        inTargetMenu = mode == 0 && !allowScroll;
        menuType = mode;
        colStart = 0;
        if (menuType == 0) {
            // Mode 0 restores the previous selection. Other modes start at the first entry.
            setSelection(amCounter, attackTarget);
        } else {
            setSelection(0, 1);
        }
    }

    public void handleSelectInput() {
        if (GameCanvas.isKeyPressed(64)) {
            setFocus(0);
        } else if (GameCanvas.isKeyPressed(48)) {
            switch (menuType) {
                case 1:
                    // An empty slot saves at once. A used slot first opens confirm panel 4.
                    if (!hasUnlocked(colStart)) {
                        saveSlot = colStart;
                        saveGame(saveSlot);
                        setFocus(0);
                        break;
                    }
                    setPanelType(4);
                    break;
                case 2:
                    saveSlot = colStart;
                    // Only an unlocked slot loads. Otherwise message 12 is shown.
                    if (hasUnlocked(saveSlot)) {
                        setFocus(0);
                        loadGame(saveSlot);
                        break;
                    }
                    showMessage(12);
                    break;
                default:
                    break;
            }
        } else if (GameCanvas.isKeyPressed(4)) {
            // Three slots, wrapping between 0 and 2.
            colStart = colStart == 0 ? 2 : colStart - 1;
        } else if (GameCanvas.isKeyPressed(8)) {
            colStart = colStart == 2 ? 0 : colStart + 1;
        }
    }

    public void handleMenuInput() {
        if (GameCanvas.isKeyPressed(4)) {
            // Wraps at both ends. itemCount must be positive.
            selectedIndex = selectedIndex == 0 ? itemCount - 1 : selectedIndex - 1;
            refreshItem();
        } else if (GameCanvas.isKeyPressed(8)) {
            selectedIndex = selectedIndex == itemCount - 1 ? 0 : selectedIndex + 1;
            refreshItem();
        } else if (GameCanvas.isKeyPressed(48)) {
            selectedAction = activeList[selectedIndex];
            // Reset so a value from an earlier choice is not carried into the dialog. Each case
            // sets it to 1 before startDialog when the done flag is set.
            counter = 0;
            // The item menu is handled first and returns, because its ids 17 to 21 overlap ids in
            // the general switch below. Id 17 would otherwise run setFrameSetByMode.
            if (activeList == itemFrameSet) {
                switch (selectedAction) {
                    case 17:
                        if (!isFlagSet(slotA)) {
                            if (isDoneFlag(slotA)) {
                                counter = 1;
                            }

                            startDialog((byte) 1, (byte) 8);
                        }
                        break;
                    case 18:
                        if (!isFlagSet(TEAM_ATTACKER)) {
                            if (isDoneFlag(TEAM_ATTACKER)) {
                                counter = 1;
                            }

                            startDialog((byte) 1, (byte) 9);
                        }
                        break;
                    case 19:
                        if (!isFlagSet(TEAM_DEFENDER)) {
                            if (isDoneFlag(TEAM_DEFENDER)) {
                                counter = 1;
                            }

                            startDialog((byte) 1, (byte) 10);
                        }
                        break;
                    case 20:
                        if (!isFlagSet(slotD)) {
                            if (isDoneFlag(slotD)) {
                                counter = 1;
                            }

                            startDialog((byte) 0, (byte) 11);
                        }
                        break;
                    case 21:
                        counter = 0;
                        if (colCursor == 1 && extraUnlocked) {
                            counter = 1;
                        }

                        startDialog((byte) 0, (byte) 5);
                        break;
                    default:
                        break;
                }

                return;
            }

            switch (selectedAction) {
                case 0:
                    inputKey = 6;
                    resetState();
                    changeScene(5);
                    // Set after changeScene, so the next enterScene does the full first-entry
                    // reset (resetState, initSlots) with inputKey 6.
                    firstEntry = true;
                    break;
                case 3:
                    openMenu(pageMode, 8);
                    break;
                case 4:
                    openMenu(pageMode, 3);
                    break;
                case 5:
                    GameCanvas.quitRequested = true;
                    break;
                case 9:
                    openMenu(pageMode, 4);
                    break;
                case 11:
                    resetMenus();
                    break;
                case 13:
                    changeScene(2);
                    break;
                case 16:
                    setFrameSetByMode();
                    break;
                case 17:
                    setFrameSetByMode();
                    break;
                case 24:
                    setFocus(1);
                    break;
                case 25:
                    setFocus(2);
                    break;
                case 42:
                case 43:
                case 44:
                    // Ids 42 to 44 save to slots 0 to 2.
                    saveSlot = selectedAction - 42;
                    saveGame(saveSlot);
                    setFrameSetByMode();
                    break;
                case 45:
                case 46:
                case 47:
                    // Ids 45 to 47 load slots 0 to 2. A locked slot is ignored silently.
                    saveSlot = selectedAction - 45;
                    if (hasUnlocked(saveSlot)) {
                        loadGame(saveSlot);
                    }
                    break;
                default:
                    break;
            }
        } else if (GameCanvas.isKeyPressed(64)) {
            if (activeList == itemFrameSet) {
                resetMenus();
                itemMenuOpen = false;
                return;
            }

            // Back from the save or load list returns to the mode's frame set, and from the role
            // list resets editMode. Other lists ignore back.
            if (activeList != frameSetD && activeList != battleActions) {
                if (activeList == actionRoles) {
                    editMode = 0;
                    setSelection(0, 1);
                }
            } else {
                setFrameSetByMode();
            }
        }
    }

    public void closeDialog() {
        inDialog = false;
        GameCanvas.menuOpen = false;
        levelUpHeroes();
        // inDialog was cleared just above. The check keeps the pending action queued if
        // levelUpHeroes has opened another dialog. Any value other than 26 or 49 is dropped.
        if (pendingAction >= 0 && !inDialog) {
            if (pendingAction == 26) {
                startTalk(GameCanvas.getText(136), pendingAction);
            } else if (pendingAction == 49) {
                initListLayout();
            }

            pendingAction = -1;
        }

        if (exitFlag) {
            changeScene(2);
            exitFlag = false;
            infoVisible = false;
        }
    }

    public void updateFrame() {
        scrollPanel();
        // Auto play takes all input unless a menu other than the item menu is open.
        if (autoPlay && (!GameCanvas.menuOpen || activeList == itemFrameSet)) {
            handleAutoInput();
            return;
        }

        // Handlers are checked in priority order, and only the first active one sees this frame's
        // keys. Reordering changes which menu wins.
        if (inDialog) {
            if (GameCanvas.isKeyPressed(240)) {
                closeDialog();
            } else if (GameCanvas.isKeyPressed(8)) {
                // Four lines are visible, so msgScroll stays in 0 to msgLineCount - 4. For
                // example, 7 lines allow scroll 0 to 3.
                if (msgLineCount > 4) {
                    ++msgScroll;
                    if (msgScroll + 4 > msgLineCount) {
                        msgScroll = msgLineCount - 4;
                    }
                }
            } else if (GameCanvas.isKeyPressed(4)) {
                --msgScroll;
                if (msgScroll < 0) {
                    msgScroll = 0;
                }
            }

            return;
        }

        if (inTargetMenu) {
            handleMenuInput();
            return;
        }
        if (detailOpen) {
            handleRoleInput();
            return;
        }
        if (panelType != 0) {
            handleConfirm();
            return;
        }
        if (menuType != 0) {
            handleSelectInput();
            return;
        }
        if (allowScroll) {
            handleScrollInput();
            return;
        }
        if (busy) {
            handleNavigation();
            return;
        }
        if (infoVisible) {
            handleInfoInput();
            return;
        }

        switch (pageMode) {
            case 2:
                // The prompt is answered only once. Either key stores the sound choice in record 1
                // and moves confirmState to 1.
                if (confirmState == 0) {
                    if (GameCanvas.isKeyPressed(32)) {
                        setFrameSet(frameSetA);
                        confirmState = 1;
                        flipped = true;
                        Sound.setEnabled(flipped);
                        writeRecord(1);
                        break;
                    }
                    if (GameCanvas.isKeyPressed(64)) {
                        setFrameSet(frameSetA);
                        confirmState = 1;
                        flipped = false;
                        Sound.setEnabled(flipped);
                        writeRecord(1);
                    }
                }
                break;
            case 3:
                if (GameCanvas.isKeyHeld(4)) {
                    scrollDown();
                } else if (GameCanvas.isKeyHeld(8)) {
                    scrollUp();
                } else if (GameCanvas.isKeyPressed(32)) {
                    // Cycles 0, 1, 2.
                    setMusicIndex((musicIndex + 1) % 3);
                }

                if (GameCanvas.isKeyPressed(64)) {
                    processSelection();
                    firstEntry = false;
                }
                break;
            case 4:
                if (GameCanvas.isKeyHeld(4)) {
                    scrollDown();
                    break;
                }
                if (GameCanvas.isKeyHeld(8)) {
                    scrollUp();
                    break;
                }
                if (GameCanvas.isKeyPressed(64)) {
                    processSelection();
                }
                break;
            case 5:
                if (animating) {
                    if (GameCanvas.isKeyPressed(56)) {
                        if (animState == 3) {
                            advanceScroll();
                        }
                    } else if (GameCanvas.isKeyPressed(64)) {
                        int index = mapIndex;
                        byte kind = entryKinds[index];
                        // A talk line for an entry of kind 97 or 98 is shown once per map index.
                        // Pressing again on the same index ends the dialog.
                        if (lastMapIndex != index && (kind == 98 || kind == 97)) {
                            lastMapIndex = index;
                            showTalkLine(index);
                        } else {
                            endDialog();
                        }
                    }

                    GameCanvas.refreshScreen();
                    return;
                }

                if (GameCanvas.isKeyPressed(64)) {
                    checkExit();
                    return;
                }

                if (GameCanvas.isKeyPressed(256)) {
                    // Assignment inside the test toggles the menu. The frame set is switched only
                    // when it opens.
                    if (itemMenuOpen = !itemMenuOpen) {
                        setFrameSet(itemFrameSet);
                    }

                    return;
                }

                // The state advances only on frames where no key above was consumed.
                GameState.tickState();
                break;
            case 6:
                if (GameCanvas.isKeyHeld(64)) {
                    changeScene(2);
                }
                break;
            case 7:
                if (GameCanvas.isKeyHeld(4)) {
                    scrollDown();
                } else if (GameCanvas.isKeyHeld(8)) {
                    scrollUp();
                }

                if (GameCanvas.isKeyPressed(64)) {
                    processSelection();
                }
                break;
            case 8:
                if (GameCanvas.isKeyPressed(3)) {
                    // Toggles between 0 and 1. Index 0 means flipped, matching setScene case 8.
                    selectedIndex = (selectedIndex + 1) % 2;
                    break;
                }
                if (GameCanvas.isKeyPressed(48)) {
                    boolean wantFlip = selectedIndex == 0;
                    // The record is written and sound changed only when the choice differs from
                    // the current one.
                    if (flipped != wantFlip) {
                        flipped = wantFlip;
                        Sound.setEnabled(flipped);
                        writeRecord(1);
                        if (flipped) {
                            if (!allowScroll) {
                                queueMenu(0, -1);
                            } else {
                                openTeamMenu();
                            }
                        } else {
                            Sound.restart();
                        }
                    }

                    processSelection();
                    break;
                }
                if (GameCanvas.isKeyPressed(64)) {
                    processSelection();
                }
                break;
            default:
                break;
        }
    }

    public static void setScene(int scene) {
        pageMode = (byte) scene;
        blinkTick = 0;
        frameCounter = 0;
        // Every scene switch clears menus, dialog and selection before the per-scene setup.
        resumeGame();
        clearSelection();
        GameCanvas.refreshScreen();
        GameCanvas.needsRedraw = true;
        inTargetMenu = false;
        allowScroll = false;
        inDialog = false;
        switch (scene) {
            case 0:
                startTime = System.currentTimeMillis();
                canvas.startGame();
                break;
            case 1:
                Sound.restart();
                break;
            case 2:
                if (confirmState == 0) {
                    setSelection(0, 2);
                    break;
                }
                if (confirmState == 1) {
                    setFrameSet(frameSetA);
                }
                break;
            case 3:
                setSelection(4, 1);
                break;
            case 4:
                setSelection(-1, 1);
                break;
            case 5:
                enterScene();
                if (!isDigitKey(inputKey)) {
                    setSelection(-1, 3);
                }
                break;
            case 6:
                setSelection(-1, 1);
                break;
            case 8:
                // The row reflects the current sound setting. Index 0 means flipped.
                selectedIndex = flipped ? 0 : 1;
                setSelection(0, 1);
                break;
            default:
                break;
        }
    }

    public void changeScene(int scene) {
        lastSceneId = pageMode;
        currentPageSet = scene;
        if (lastSceneId != scene) {
            // Leave handling runs only when the scene actually changes.
            leaveScreen(lastSceneId);
            Sound.trackId = -1;
        }

        // Scene 1 acts as the loading screen for the target kept in currentPageSet. Re-entering
        // the same scene loads nothing.
        loadedCount = countScenes(scene);
        // Scene 5 adds 5 steps. For example, 7 resources give loadTotal 12.
        loadTotal = adjustCount(scene, loadedCount);
        setScene(1);
        if (currentPageSet == 5) {
            canvas.redrawAll();
            GameState.resetState();
        }

        inTargetMenu = false;
        allowScroll = false;
        clearSelection();
    }

    private static int countScenes(int scene) {
        // An out-of-range scene counts as 0 resources.
        if (scene >= 0 && scene < sceneResources.length) {
            int length = sceneResources[scene].length;
            if (scene == lastSceneId) {
                length = 0;
            }

            return length;
        }
        return 0;
    }

    private static int adjustCount(int scene, int count) {
        bonusValue = 0;
        if (scene == 5) {
            bonusValue = 5;
        }

        return count + bonusValue;
    }

    private void drawBar() {
        // Without any load steps, the bar is not drawn.
        if (loadTotal <= 0) {
            return;
        }
        GameCanvas.clearArea(graphics, 0);
        // Three quarters of the width, centred, 5 px tall and 10 px above the bottom. For example,
        // width 240 gives a 180 px bar at x 30.
        int width = GameCanvas.screenWidth * 3 >> 2;
        int x = GameCanvas.screenWidth - width >> 1;
        int y = GameCanvas.screenHeight - 10 - 5;
        GameCanvas.drawGauge(graphics, frameCounter, loadTotal, x, y, width, 5, true);
    }

    private void drawHud() {
        drawOverlay();
    }
}
