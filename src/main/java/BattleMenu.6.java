import javax.microedition.lcdui.Graphics;

public class BattleMenu {
    public static Graphics graphics;
    public static byte inputKey;
    public static byte fadeStep2;
    public static int cursorX3;
    public static String[] choiceCodes = new String[3];
    public static int actionMode2 = 0;
    public static FighterSet fighterSet;
    public static int pendingAction2;
    public static long elapsedTicks;
    public static boolean infoVisible;
    public static int lockCount;
    public static int colStart;
    public static int pendingAction3 = -1;
    public int scrollOffset2 = 0;
    public static int offsetY;
    public static int offsetX;
    public static int accumulatedDamage;
    public static int barWidth;
    public static int baseY;
    public static int damageDealt;
    public static int boxHeight;
    public static int activeSlot;
    public static int mTimer;
    public static int dialogTop;
    public static int boxX;
    public static int boxY;
    public static int focusedIndex;
    public static int listLeft;
    public static int gridHeight;
    public static byte animState;
    public static boolean canRecruit;
    public static int selectedIndex;
    public int arrowRightY;
    public static int battlePhase;
    public static int activeHero;
    public static int returnState;
    public static int secondFighter;
    public static int effectKind;
    public static int attackerIndex;
    public static int currentItem;
    public static int chainLevel;
    public static int spriteId;
    public static int powerLevel;
    public static int subMenu;
    public static int formationIndex;
    public static int dialogHeight;
    public String[] dialogLines2 = new String[30];
    public static int[] availableOps = new int[30];
    public static int availableCount;
    public static int dialogLineCount;
    public static boolean hasMorePages;
    public static int[] costs = new int[4];
    public static int hoverIndex = -1;
    public static int dialogScroll;
    public static int totalHp;
    public static int teamBHp;
    public static int totalMp;
    public static int teamBMp;
    public static int totalAtk;
    public static int totalDef;
    public static int activeCount;
    public static int chapter = ((BattleMenu) null).baseChapter;
    public boolean canRetry;
    public static int iconKind;
    public int targetType;
    public static int packedItem;
    public static int packedKind;
    public static int pendingAnim = -1;
    public static int flashTimer;
    public static int bountyIndex = -1;
    public static int damageTier;
    public static int focusLevel;
    public static int phaseTicks;
    public static int phase;
    public static int dialogBottom;
    public static int cursorPos;
    public static byte[] itemIds2 = new byte[30];
    public static int itemCategory;
    public static int itemCountAvail;
    public static byte[][] groupSlots = new byte[4][16];
    public static int[] groupSizes = new int[4];
    public static byte[][] itemIds = new byte[2][60];
    public static int[] equipIds = new int[2];
    public static int[][] equipSlots = new int[2][60];
    public static final byte[] pageTitleTextIds = new byte[]{78, 79};
    public static final byte[] recruitMessageIds = new byte[]{97, 98};
    public static byte TEAM_DEFENDER = 2;
    public static boolean hitMarked;
    public static int[] damageTable = new int[]{30, 60, 100};
    public void buildResultPage(int page) {
        dialogLineCount = 0;
        if (page == 0) {
            this.dialogLines2[dialogLineCount++] = hasMorePages ? GameCanvas.getText(pageTitleTextIds[0]) : GameCanvas.getText(pageTitleTextIds[1]);

            for (int slot = 0; slot < 4; slot++) {
                if (GameState.fighters[slot].isReady()) {
                    this.dialogLines2[dialogLineCount++] = GameState.fighters[slot].name + GameCanvas.getText(133) + GameState.fighters[slot].getHpValue() + GameCanvas.getText(134);
                }
            }
        } else if (page == 1) {
            // Page 1 doubles totalAtk in place when the defender flag is set, and then adds it to
            // chapter. Building this page a second time would double and add it again, so it is
            // built once per result sequence.
            if (isFlagSet(TEAM_DEFENDER)) {
                totalAtk += totalAtk;
            }

            chapter += totalAtk;
            this.dialogLines2[dialogLineCount++] = GameCanvas.getText(119) + GameCanvas.getText(73) + totalAtk;

            for (int slot = 0; slot < 4; slot++) {
                if (GameState.fighters[slot].active) {
                    int heroIndex = colorIndexFor(slot);
                    this.dialogLines2[dialogLineCount++] = GameState.fighters[slot].getName() + GameCanvas.getText(119) + GameCanvas.getText(72) + costs[heroIndex];
                }
            }
        } else if (page == 2) {
            for (int index = 0; index < availableCount; index++) {
                String magicName = Fighter.getMagicName(availableOps[index]);
                this.dialogLines2[dialogLineCount++] = GameCanvas.getText(119) + GameCanvas.getText(56) + magicName;
            }
        } else if (page == 3) {
            for (int slot = 0; slot < 4; slot++) {
                if (GameState.fighters[slot].guarding) {
                    int heroIndex = colorIndexFor(slot);
                    // Shows the last entry of the hero's group, so any guarding fighter needs
                    // groupSizes at least 1 for its hero index.
                    this.dialogLines2[dialogLineCount++] = GameState.fighters[slot].getName() + GameCanvas.getText(135) + Fighter.getItemName(groupSlots[heroIndex][groupSizes[heroIndex] - 1]);
                }
            }
        }

        // At most 4 lines are shown at once. For example, with fontHeight 12 and 6 lines, the
        // height is 4 * (12 + 2) + 24 = 80.
        dialogHeight = (dialogLineCount > 4 ? 4 : dialogLineCount)
                * (GameCanvas.fontHeight + 2) + 24;
    }
    public static void resetTeamStats() {
        totalHp = 0;
        teamBHp = 0;
        totalMp = 0;
        teamBMp = 0;
        totalAtk = 0;
        availableCount = 0;
        totalDef = 0;
        activeCount = 0;

        for (int slot = 0; slot < 4; slot++) {
            if (GameState.fighters[slot].active) {
                totalHp += GameState.fighters[slot].getHpValue();
                totalMp += GameState.fighters[slot].getMpValue();
            }

            // Slots 0 to 3 are one side and slots 4 to 7 the other. Only the 4 to 7 side adds to
            // attack, defense, the active count and the magic op list.
            int enemySlot = slot + 4;
            if (GameState.fighters[enemySlot].active) {
                teamBHp += GameState.fighters[enemySlot].getHpValue();
                teamBMp += GameState.fighters[enemySlot].getMpValue();
                totalAtk += GameState.fighters[enemySlot].getAtkValue();
                totalDef += GameState.fighters[enemySlot].getDefValue();
                ++activeCount;
                int[] magicIds = Fighter.pickMonsterMagicIds(getFighter2(enemySlot).rank);
                if (magicIds != null) {
                    for (int index = 0; index < magicIds.length; ++index) {
                        // Monster magic ids are shifted down by 3 to become op ids. Results below
                        // 0 are dropped. availableOps holds at most 30 entries.
                        int op = magicIds[index] - 3;
                        if (op >= 0) {
                            availableOps[availableCount++] = op;
                        }
                    }
                }
            }
        }

    }
    public static void setPageIndex(int pageIndex) {
        formationIndex = pageIndex;
    }
    /**
     * Slot 0 maps to index 0, and slot n maps to teamOrder[n - 1] + 1. An out-of-range slot is
     * logged and gives -1, which must not be used to index costs or groupSlots.
     */
    public static int colorIndexFor(int slot) {
        if (slot >= 0 && slot <= GameState.teamOrder.length) {
            if (slot == 0) {
                return 0;
            } else {
                return GameState.teamOrder[slot - 1] + 1;
            }
        } else {
            GameCanvas.log(new StringBuffer().append("getTeamHeroIndex() index: ").append(slot).toString());
            return -1;
        }
    }
    public static void setBattleState(int state) {
        battlePhase = state;
        // The selection is cleared before each state sets up its own panel and selection.
        clearSelection();
        switch (state) {
            case -1:
                handleNoop(GameCanvas.screenHeight);
                break;
            case 0:
                closePanel(activeHero);
                setSelection(-1, 1);
                handleNoop(GameCanvas.screenHeight - dialogBottom);
                break;
            case 1:
                setInfoFor(itemCategory, itemIds2[selectedIndex], 6);
                secondFighter = -1;
                setSelection(-1, 1);
                handleNoop(GameCanvas.screenHeight);
                break;
            case 2:
            case 4:
                closePanel(returnState);
                setSelection(-1, 1);
                handleNoop(GameCanvas.screenHeight);
                break;
            case 6:
                phaseTicks = 0;
                break;
            default:
                break;
        }

    }
    public static void setSubMenu(int menu) {
        subMenu = menu;
        if (menu == 0) {
            setFrontFighter(GameState.firstFighterOf(0));
        } else {
            setSelectedFighter(GameState.firstFighterOf(1));
            phaseTicks = 0;
        }

        phaseTicks = 0;
        setPhase(3);
    }
    public void tryRecruit() {
        if (!canRecruit) {
            showMessage(63);
        } else {
            int power = getFighter2(activeHero).getCapturePower();
            int resistanceSum = 0;
            int enemyCount = 0;

            for (int slot = 4; slot < 8; ++slot) {
                Fighter enemy = getFighter2(slot);
                if (enemy.active) {
                    resistanceSum += enemy.getResistance();
                    ++enemyCount;
                }
            }

            // Relies on at least one active fighter in slots 4 to 7, since the summed resistance
            // is divided by that count to get the average.
            int chance = Fighter.recruitChance(power, resistanceSum / enemyCount);
            int roll = GameCanvas.random(100);
            // The turn is spent whether or not the roll succeeds. canRetry only records the
            // outcome.
            setBattleState(6);
            getFighter2(activeHero).setTurnDone(true);
            if (roll < chance) {
                showMessage(recruitMessageIds[0]);
                this.canRetry = true;
            } else {
                showMessage(recruitMessageIds[1]);
                this.canRetry = false;
            }

        }
    }
    private void handleInput2() {
        switch (battlePhase) {
            case -1:
                if (GameCanvas.isKeyPressed(4)) {
                    activeHero = GameState.previousHero(activeHero);
                    setFrontFighter(activeHero);
                } else if (GameCanvas.isKeyPressed(8)) {
                    activeHero = GameState.nextHero(activeHero);
                    setFrontFighter(activeHero);
                } else if (GameCanvas.isKeyPressed(16) && !getFighter2(activeHero).selected) {
                    setBattleState(0);
                }
                break;
            case 0:
                // Command input is accepted only in phase 3.
                if (phase != 3) {
                    return;
                }

                if (GameCanvas.isKeyPressed(64)) {
                    setBattleState(-1);
                } else if (GameCanvas.isKeyPressed(2)) {
                    // The six commands form a grid. Keys 2 and 1 step by one, and keys 4 and 8
                    // jump by three, all wrapping within 0 to 5. For example, key 4 from position
                    // 1 gives 1 - 3 + 6 = 4.
                    cursorPos = (cursorPos + 1) % 6;
                } else if (GameCanvas.isKeyPressed(1)) {
                    cursorPos = cursorPos == 0 ? 5 : cursorPos - 1;
                } else if (GameCanvas.isKeyPressed(4)) {
                    cursorPos -= 3;
                    if (cursorPos < 0) {
                        cursorPos += 6;
                    }
                } else if (GameCanvas.isKeyPressed(8)) {
                    cursorPos = (cursorPos + 3) % 6;
                } else if (GameCanvas.isKeyPressed(16)) {
                    switch (cursorPos) {
                        case 0:
                            effectKind = 0;
                            secondFighter = -1;
                            attackerIndex = activeHero;
                            setSelectedFighter(GameState.firstFighterOf(1));
                            setBattleState(2);
                            break;
                        case 1:
                            setMenuType(2, focusLevel);
                            break;
                        case 2:
                            openPanelFor(0);
                            break;
                        case 3:
                            setMenuType(0, focusLevel);
                            // setMenuType fills the list first, so the count can only be checked
                            // afterwards. With no entries, the menu stays in state 0 and shows
                            // message 128.
                            if (itemCountAvail <= 0) {
                                showMessage(128);
                                return;
                            }
                            break;
                        case 4:
                            GameState.fighters[activeHero].setAction(5, true);
                            setPhase(5);
                            GameState.fighters[activeHero].setTurnDone(true);
                            break;
                        case 5:
                            this.tryRecruit();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                if (GameCanvas.isKeyPressed(4)) {
                    // Wraps in both directions over 0 to itemCountAvail - 1. This state is only
                    // reachable with at least one entry, because the modulo below would fail on
                    // zero.
                    selectedIndex = selectedIndex == 0 ? itemCountAvail - 1 : selectedIndex - 1;
                    setInfoFor(itemCategory, itemIds2[selectedIndex], 6);
                } else if (GameCanvas.isKeyPressed(8)) {
                    selectedIndex = (selectedIndex + 1) % itemCountAvail;
                    setInfoFor(itemCategory, itemIds2[selectedIndex], 6);
                } else if (GameCanvas.isKeyPressed(16)) {
                    if (itemCategory == 2) {
                        // MP is checked before loading. The cost itself is paid only when the
                        // target is confirmed in state 4.
                        if (Fighter.magicInfo(itemIds2[selectedIndex], 1) > GameState.fighters[activeHero].getCurrentMp()) {
                            showMessage(64);
                            return;
                        }

                        this.loadItemPacked(itemIds2[selectedIndex]);
                    } else {
                        int usage = Fighter.itemInfo(itemIds2[selectedIndex], 1);
                        if (usage != 1 && usage != 2) {
                            showMessage(22);
                            return;
                        }

                        this.loadSpecialItem(itemIds2[selectedIndex]);
                    }

                    // Effects 26 to 28 only make sense when some fighter in slots 0 to 3 has a
                    // unit but is not active. Without one, message 65 is shown and the state stays
                    // at 1.
                    if (itemCategory == 0 && isSpecialItem(itemIds2[selectedIndex] + 3) && !this.hasInactiveCandidate()) {
                        showMessage(65);
                        break;
                    }

                    returnState = GameState.firstFighterOf(targetType);
                    if (targetType == 0) {
                        // For own-side targets, targeting starts from the item-aware cycle, so
                        // effects 26 to 28 can also land on inactive fighters.
                        returnState = getItemCost(3, itemIds2[selectedIndex]);
                    }

                    updateTargets();
                    setBattleState(4);
                } else if (GameCanvas.isKeyPressed(64)) {
                    setBattleState(0);
                }
                break;
            case 2:
                if (GameCanvas.isKeyPressed(4)) {
                    setSelectedFighter(GameState.previousTarget(returnState));
                } else if (GameCanvas.isKeyPressed(8)) {
                    setSelectedFighter(GameState.nextTarget(returnState));
                } else if (GameCanvas.isKeyPressed(16)) {
                    if (returnState >= 0) {
                        int targetX = GameState.fighters[returnState].getApproachX(1);
                        int targetY = GameState.fighters[returnState].getY();
                        // The tier is rolled before the move starts, so the flash begins at the
                        // same time as the approach.
                        damageTier = Fighter.rollDamageTier();
                        if (damageTier > 0) {
                            startFlash();
                        }

                        GameState.fighters[activeHero].moveToTarget(returnState, targetX, targetY, 6, true);
                        setBattleState(3);
                        setPhase(4);
                        GameState.fighters[activeHero].setTurnDone(true);
                    }
                } else if (GameCanvas.isKeyPressed(64)) {
                    setBattleState(0);
                    closePanel(activeHero);
                }
                break;
            case 4:
                if (GameCanvas.isKeyPressed(4)) {
                    // On the slot 0 to 3 side, the cycle depends on the loaded item. Effects 26 to
                    // 28 step through every fighter, and everything else through the normal
                    // targets.
                    setSelectedFighter(returnState < 4 ? getAltItemCost(returnState, itemIds2[selectedIndex]) : GameState.previousTarget(returnState));
                    updateTargets();
                } else if (GameCanvas.isKeyPressed(8)) {
                    setSelectedFighter(returnState < 4 ? getItemCost(returnState, itemIds2[selectedIndex]) : GameState.nextTarget(returnState));
                    updateTargets();
                } else if (GameCanvas.isKeyPressed(16)) {
                    int cost;
                    // packedKind 1 is magic loaded by loadItemPacked and pays its MP cost here.
                    // packedKind 2 is an item from loadSpecialItem.
                    if (packedKind == 1) {
                        useItemOnHero(itemIds2[selectedIndex], activeHero, returnState);
                        cost = Fighter.magicInfo(itemIds2[selectedIndex], 1);
                        GameState.fighters[activeHero].changeMp(-cost, true);
                    } else {
                        applyItemEffect(itemIds2[selectedIndex], activeHero, returnState);
                    }

                    GameState.fighters[activeHero].setTurnDone(true);
                } else if (GameCanvas.isKeyPressed(64)) {
                    setBattleState(1);
                }
                break;
            case 5:
                // 48 is the 16 and 32 key bits together.
                if (GameCanvas.isKeyPressed(48)) {
                    switch (formationIndex) {
                        case 0:
                            if (hasMorePages) {
                                ++formationIndex;
                                this.buildResultPage(formationIndex);
                                return;
                            }

                            GameState.closeResults();
                            return;
                        default:
                            this.advanceTurnPage();
                            return;
                    }
                } else {
                    if (GameCanvas.isKeyPressed(8)) {
                        // Scrolling only applies past 4 lines. dialogScroll is kept within 0 to
                        // lineCount - 4; for example, 7 lines allow 0 to 3.
                        if (dialogLineCount > 4) {
                            ++dialogScroll;
                            if (dialogScroll + 4 > dialogLineCount) {
                                dialogScroll = dialogLineCount - 4;
                            }
                        }
                    } else if (GameCanvas.isKeyPressed(4)) {
                        --dialogScroll;
                        if (dialogScroll < 0) {
                            dialogScroll = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }

    }
    public void loadItemPacked(int magicId) {
        hoverIndex = Fighter.magicInfo(magicId, 0);
        effectKind = Fighter.magicInfo(magicId, 5);
        // Magic of type 0 or 1 targets the slot 0 to 3 side (targetType 0). All other types target
        // the opposite side.
        if (hoverIndex != 1 && hoverIndex != 0) {
            targetType = 1;
        } else {
            targetType = 0;
        }

        packedItem = magicId;
        packedKind = 1;
    }
    public static boolean isSpecialItem(int effectId) {
        return effectId >= 26 && effectId <= 28;
    }
    public boolean hasInactiveCandidate() {
        for (int slot = 0; slot < 4; ++slot) {
            Fighter fighter = getFighter2(slot);
            if (fighter.unit != null && !fighter.active) {
                return true;
            }
        }

        return false;
    }
    public static int getItemCost(int slot, int itemId) {
        return packedKind == 2 && isSpecialItem(itemId + 3) ? GameState.nextAnyTarget(slot) : GameState.nextTarget(slot);
    }
    public static int getAltItemCost(int slot, int itemId) {
        return packedKind == 2 && isSpecialItem(itemId + 3) ? GameState.previousAnyTarget(slot) : GameState.previousTarget(slot);
    }
    public void loadSpecialItem(int itemId) {
        hoverIndex = Fighter.itemInfo(itemId, 0);
        targetType = Fighter.itemInfo(itemId, 3) - 1;
        packedItem = itemId;
        packedKind = 2;
        effectKind = Fighter.itemInfo(itemId, 4);
    }
    public void advanceTurnPage() {
        dialogScroll = 0;
        this.buildResultPage(formationIndex + 1);
        ++formationIndex;

        // skip pages that have no lines
        while (dialogLineCount <= 0) {
            this.buildResultPage(formationIndex + 1);
            ++formationIndex;
            if (formationIndex > 3) {
                GameState.closeResults();
                return;
            }
        }

    }
    public static void useItemOnHero(int magicId, int user, int target) {
        currentItem = magicId;
        pendingAnim = magicId;
        effectKind = Fighter.magicInfo(magicId, 5);
        updateTargets();
        if (user >= 4) {
            hoverIndex = Fighter.magicInfo(magicId, 0);
            // When the caster is in slots 4 to 7, magic of type 0 or 1 ignores the chosen target
            // and picks a random fighter of side 1.
            if (hoverIndex == 1 || hoverIndex == 0) {
                target = GameState.randomFighterOf(1);
            }
        }

        iconKind = Fighter.magicInfo(magicId, 6);
        if (iconKind != 100 && iconKind != 101) {
            // Icon kinds 100 and 101 share sprite 106. Other kinds map from 88 upward; for
            // example, icon kind 3 gives sprite 90.
            spriteId = iconKind - 1 + 88;
        } else {
            spriteId = 106;
        }

        attackerIndex = user;
        chainLevel = Fighter.magicInfo(magicId, 7) - 1;
        powerLevel = Fighter.magicInfo(magicId, 3);
        Fighter targetFighter = GameState.fighters[target];
        // Both branches of this choice give action 4, so moveToTarget always gets 4 here.
        int actionType = user < 4 ? 4 : 4;
        GameState.fighters[user].moveToTarget(target, targetFighter.getX(), targetFighter.getY(), actionType, target >= 4);
        // effectKind 2 on a slot 0 to 3 target also hits the next target. Any kind above 2 hits
        // every active fighter on the target's side.
        if (effectKind > 2) {
            // area effect: hit every active fighter on the target's side
            int teamStart = target < 4 ? 0 : 4;
            int teamSize = teamStart == 0 ? 4 : 4;

            for (int offset = 0; offset < teamSize; ++offset) {
                int slot = offset + teamStart;
                if (GameState.fighters[slot].active) {
                    applyEffect(user, slot, spriteId, chainLevel);
                }
            }
        } else {
            applyEffect(user, target, spriteId, chainLevel);
            if (target < 4) {
                if (effectKind == 2) {
                    int neighbour = GameState.nextTarget(target);
                    if (neighbour >= 0 && neighbour != target) {
                        applyEffect(user, neighbour, spriteId, chainLevel);
                    }
                }
            } else if (secondFighter >= 0 && getFighter2(secondFighter).active && secondFighter != returnState) {
                applyEffect(user, secondFighter, spriteId, chainLevel);
            }
        }

        setPhase(4);
        setBattleState(3);
        // Cleared after the cast so later applyEffect calls do not store lasting effects with this
        // power level.
        powerLevel = 0;
        pendingAnim = -1;
    }
    public static void applyEffect(int user, int target, int sprite, int chain) {
        if (!getFighter2(target).active) {
            return;
        }
        if (user >= 0 && target >= 0) {
            hitMarked = true;
            attackerIndex = user;
            chainLevel = chain;
            Fighter fighter = GameState.fighters[target];
            fighter.lastItem = currentItem;
            pendingAnim = currentItem;
            // Sprite ids from 88 up are drawn as spawned effects. Lower ids fall back to a hit
            // animation, and only when chain is 0 or more.
            if (sprite >= 88) {
                GameCanvas.spawnEffect(sprite, 0, fighter.getX(), fighter.getY() + 2, user, target, chain, target < 4);
            } else if (chain >= 0) {
                playHitAnim(chain, user, target, true, 1);
            }

            if (hitMarked) {
                if (powerLevel >= 1) {
                    if (Fighter.magicInfo(currentItem, 0) != 3) {
                        // store the lasting effect in the first free slot
                        for (int slot = 1; slot < 5; ++slot) {
                            if (fighter.effectIds[slot] == -1) {
                                fighter.effectSources[slot] = user;
                                fighter.effectIds[slot] = currentItem;
                                fighter.effectSprites[slot] = sprite;
                                fighter.effectChains[slot] = chain;
                                fighter.effectTurns[slot] = powerLevel;
                                // 0 when user and target are on the same side of the slot 4 split,
                                // and 1 when they are on opposite sides.
                                fighter.effectHostile[slot] = user < 4 && target < 4 || user >= 4 && target >= 4 ? 0 : 1;
                                bountyIndex = slot;
                                break;
                            }
                        }
                    } else {
                        fighter.effectSources[0] = user;
                        fighter.effectIds[0] = currentItem;
                        fighter.effectSprites[0] = sprite;
                        fighter.effectChains[0] = chain;
                        fighter.effectTurns[0] = powerLevel;
                        fighter.effectHostile[0] = user < 4 && target < 4 || user >= 4 && target >= 4 ? 0 : 1;
                        bountyIndex = 0;
                    }

                    if (Fighter.magicInfo(currentItem, 0) == 2) {
                        startFlash();
                    }
                }

                applyBountyEffect(getFighter2(target), currentItem);
                triggerAnimState(target);
            }

        }
    }
    public static void startFlash() {
        flashTimer = 20;
    }
    public void drawFlash() {
        if (flashTimer > 0) {
            // The clip is reset first so the black fill covers the whole screen. startFlash gives
            // 20 frames of it.
            resetClip(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            --flashTimer;
        }

    }
    public static void applyBountyEffect(Fighter fighter, int effectId) {
        if (bountyIndex < 0) {
            GameCanvas.log(new StringBuffer().append("========================================== bountIndex: ").append(bountyIndex).toString());
        }

        if (effectId < 0) {
            return;
        }

        switch (effectId) {
            case 0:
                fighter.changeHp(30 * fighter.getMaxHp() / 100);
                break;
            case 6:
            case 7:
                fighter.clearStatus();
                fighter.turnReady = false;
                if (bountyIndex >= 0) {
                    // The turnSlots indices used here (0 attack, 1 defense, 2 hit, 3 dodge, 4
                    // speed, 8 for effects 6 and 7) are the same ones the cure items in
                    // applyItemEffect read back to clear the matching effect slot. Keep the two
                    // methods in step.
                    fighter.turnSlots[8] = bountyIndex;
                }
                break;
            case 8: {
                fighter.clearStatus();
                int percent = 5;
                // Fighters whose unit id is not a hero id lose 10 percent of max HP, and hero ids
                // lose 5 percent. For example, max HP 300 gives 30 or 15.
                if (!Fighter.isHeroId(fighter.unit.id)) {
                    percent = 10;
                }

                fighter.takeDamage(percent * fighter.getMaxHp() / 100);
                break;
            }
            case 9:
                fighter.clearStatus();
                fighter.defenseBonus = -50;
                fighter.dodgeBonus = -50;
                if (bountyIndex >= 0) {
                    fighter.turnSlots[1] = bountyIndex;
                    fighter.turnSlots[3] = bountyIndex;
                }
                break;
            case 13:
                fighter.clearStatus();
                // Halves base speed as a penalty. For example, baseSpeed 9 gives a bonus of -4.
                fighter.speedBonus = -(fighter.baseSpeed >> 1);
                if (bountyIndex >= 0) {
                    fighter.turnSlots[4] = bountyIndex;
                }
                break;
            case 16:
                fighter.changeHp(30 * fighter.getMaxHp() / 100);
                break;
            case 18:
                fighter.attackBonus = 20;
                if (bountyIndex >= 0) {
                    fighter.turnSlots[0] = bountyIndex;
                }
                break;
            case 20:
                fighter.hitBonus = 20;
                if (bountyIndex >= 0) {
                    fighter.turnSlots[2] = bountyIndex;
                }
                break;
            case 24:
                fighter.defenseBonus = 50;
                if (bountyIndex >= 0) {
                    fighter.turnSlots[1] = bountyIndex;
                }
                break;
            case 25:
                fighter.dodgeBonus = 50;
                if (bountyIndex >= 0) {
                    fighter.turnSlots[3] = bountyIndex;
                }
                break;
            default:
                break;
        }

        // Reset after every call, so the slot chosen by one applyEffect cannot be recorded for a
        // later target.
        bountyIndex = -1;
    }
    public static void applyItemEffect(int itemId, int user, int target) {
        Fighter fighter = getFighter2(target);
        // Item ids map to effect ids with an offset of 3. Item 2 is effect 5, and
        // isSpecialItem(itemId + 3) is true for item ids 23 to 25.
        int effectId = itemId + 3;
        int count = 0;
        secondFighter = -1;
        currentItem = -1;
        effectKind = 1;
        powerLevel = Fighter.itemInfo(itemId, 5);
        boolean settleTurn = true;
        switch (effectId) {
            case 5:
            case 6:
            case 7:
                // damageTable gives 30, 60 and 100 percent for effects 5, 6 and 7. For example,
                // effect 6 on a fighter with max HP 200 restores 60 * 200 / 100 = 120.
                fighter.changeHp(damageTable[effectId - 5] * fighter.getMaxHp() / 100);
                break;
            case 8:
            case 9:
            case 10:
                fighter.changeMp(damageTable[effectId - 8] * fighter.getMaxMp() / 100, true);
                break;
            case 11:
                useItemOnHero(2, user, target);
                // These cases hand over to useItemOnHero, which sets the phase and battle state
                // itself. settleTurn stops the final applyEffect and the state change below from
                // running twice.
                settleTurn = false;
                break;
            case 12:
                useItemOnHero(3, user, target);
                settleTurn = false;
                break;
            case 13:
                useItemOnHero(4, user, target);
                settleTurn = false;
                break;
            case 14:
                useItemOnHero(5, user, target);
                settleTurn = false;
                break;
            case 15:
                if (fighter.hasStatus(6)) {
                    fighter.turnReady = true;
                    fighter.setStatusTimer(0);
                    fighter.clearEffectSlot(fighter.turnSlots[8]);
                    fighter.setStatusMark(-1);
                }
                if (fighter.hasStatus(8)) {
                    fighter.setStatusTimer(0);
                    fighter.clearEffectSlot(-1);
                    fighter.setStatusMark(-1);
                }
                break;
            case 16:
                if (fighter.hasStatus(7)) {
                    fighter.setStatusTimer(0);
                    fighter.clearEffectSlot(fighter.turnSlots[8]);
                    fighter.setStatusMark(-1);
                }
                break;
            case 17:
                if (fighter.hasStatus(9)) {
                    fighter.setStatusTimer(0);
                    fighter.clearEffectSlot(fighter.turnSlots[1]);
                    fighter.setStatusMark(-1);
                }
                break;
            case 18:
                if (fighter.hasStatus(13)) {
                    fighter.setStatusTimer(0);
                    fighter.clearEffectSlot(fighter.turnSlots[4]);
                    fighter.setStatusMark(-1);
                }
                break;
            case 19:
                useItemOnHero(24, user, target);
                settleTurn = false;
                break;
            case 20:
                useItemOnHero(13, user, target);
                settleTurn = false;
                break;
            case 21:
                useItemOnHero(10, user, target);
                settleTurn = false;
                break;
            case 22:
            case 23: {
                // Effect 22 adds 5 percent of base HP and effect 23 adds 10 percent. For example,
                // base 400 with effect 23 gives 400 * 5 * 2 / 100 = 40. Integer division drops
                // fractions, so small bases can gain 0.
                int gain = fighter.baseHp * 5 * (effectId - 22 + 1) / 100;
                fighter.baseHp += gain;
                fighter.addMaxHp(gain);
                // 16711680 is 0xFF0000, used for HP gain text. The MP text below uses 255, which
                // is 0x0000FF.
                addFloatText(GameCanvas.getText(7) + gain, fighter.screenX, fighter.screenY, 16711680);
                break;
            }
            case 24:
            case 25: {
                int gain = fighter.baseMp * 5 * (effectId - 24 + 1) / 100;
                fighter.baseMp += gain;
                fighter.addMaxMp(gain);
                addFloatText(GameCanvas.getText(7) + gain, fighter.screenX, fighter.screenY, 255);
                break;
            }
            case 26:
                healByPercent(fighter, 30);
                applyPercentHeal(fighter, 30);
                break;
            case 27:
                healByPercent(fighter, 60);
                applyPercentHeal(fighter, 60);
                break;
            case 28:
                healByPercent(fighter, 100);
                applyPercentHeal(fighter, 100);
                break;
            case 29:
                addAnimation(fighter, 2, 9);
                fighter.poisoned = true;
                break;
            case 30:
                addAnimation(fighter, 2, 10);
                fighter.burning = true;
                break;
            case 31:
                addAnimation(fighter, 2, 5);
                // Misses are set to the remainder of the hit rate. For example, hitRate 85 gives
                // missRate 15.
                fighter.missRate = 100 - fighter.hitRate;
                fighter.frozen = true;
                break;
            case 32:
                addAnimation(fighter, 2, 6);
                fighter.stunned = true;
                break;
            case 33:
                addAnimation(fighter, 2, 7);
                fighter.silenced = true;
                break;
            default:
                break;
        }

        if (settleTurn) {
            // currentItem was set to -1 above, so the applyBountyEffect call made inside
            // applyEffect returns at once. This call mainly plays sprite 88 on the selected
            // fighter, returnState.
            applyEffect(user, returnState, 88, -1);
            setPhase(4);
            setBattleState(3);
        }

        equipIds[0] = calcTurnDelay(itemIds[0], equipSlots[0], equipIds[0], itemId);
        powerLevel = -1;
        bountyIndex = -1;
    }
    public static void applyPercentHeal(Fighter fighter, int percent) {
        fighter.changeMp(fighter.getMaxMp() * percent / 100, false);
    }
}
