import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMenu {
    public static Graphics graphics;
    public static byte flagByte;
    public static byte modeByte;
    public static int animState;
    public static int frameCounter;
    public Image[] images = new Image[40];
    public static short[] imageWidths = new short[40];
    public static short[] imageHeights = new short[40];
    public static String[] patternPaths = {"/huawen_02.png", "/huawen_04.png"};
    public Image patternImage;
    public Image frameImage;
    public static String[] labels = new String[3];
    public static int menuIndex = 0;
    public static FighterSet fighterSet;
    public static int[] effectX = new int[8];
    public static int[] effectFrame = new int[8];
    public static int[] effectType = new int[8];
    public static boolean infoVisible;
    public static int defaultChapter = 0;
    public static int[] stepValues = {4, 2, 1, 0};
    public static int timer;
    public static int selectedId;
    public static byte stateByte = 0;
    public static int cursorCol;
    public static int pageLimit;
    public static int gridWidth;
    public static int gridHeight;
    public static int lastCursor;
    public static int pageIndex;
    public static int pendingKey;
    public static int pendingCount;
    public static int panelX2;
    public static int panelY2;
    public static byte confirmType;
    public static int colHeight2;
    public static int panelHeight2;
    public static int popupHeight2;
    public static int amCounter;
    public static int attackTarget;
    public static int selectedIndex;
    public static int[] moveDirection = new int[2];
    public static boolean firstFrame = true;
    public int[] rightBox = new int[3];
    public int arrowLeftX;
    public int arrowLeftY;
    public int arrowRightX;
    public static boolean hasRightBox;
    public int boxLeft;
    public int boxTop;
    public int colHeight;
    public static int panelX;
    public static int panelY;
    public static int listAreaHeight;
    public static int listTop;
    public static int centerX;
    public static int centerY;
    public static int barWidth;
    public static int footerY;
    public static int subMode;
    public static byte[] groupSlots = new byte[itemCapacity];
    public static int visibleCount;
    public static int buttonTop;
    public static int maxRows;
    public static int subCursor;
    public static int buttonCursor;
    public static int firstVisible2;
    public static int panelType;
    public static byte[] popupTextIds;
    public static int popupHeight;
    public static int popupTop;
    public static int detailTop;
    public static int categoryIndex;
    public boolean busy;
    public static int categoryCount;
    public static int upgradeMode;
    public static final int[] purchasePrices = {5000, 3000};
    public static int returnState;
    public static int[] availableOps = new int[30];
    public static int availableCount;
    public static int[] costs = new int[4];
    public static int[] levels = new int[4];
    public static int[] counters = new int[4];
    public static int[] maxCounters = new int[4];
    public static int[] barsA = new int[4];
    public static int[] barsB = new int[4];
    public static int[] heroBase = new int[4];
    public static final int[] skillRanges = {0, 10, 15, 21, 26};
    public static int[] baseAttack = new int[4];
    public static int[] baseDefense = new int[4];
    public static int chapter = defaultChapter;
    public static String infoText = "";
    public static int[] labelValues;
    public static byte[][] learnedSkills = new byte[4][16];
    public static int[] learnedCounts = new int[4];
    public static byte[][] equipIds2 = new byte[4][4];
    public static byte[][] itemIds = new byte[2][60];
    public static int[] equipIds = new int[2];
    public static int[][] equipSlots = new int[2][60];
    public static int chosenIndex;
    public static byte recordFlag;
    public static final byte[] purchaseItemIds = {80, 81};
    // text ids: three options followed by the title
    public static final byte[] shopMenuIds = {82, 83, 84, 85};
    public static final byte[] purchaseMenuIds = {86, 87, 84, 88};
    public static final byte[] serviceMenuIds = {89, 90, 84, 91};
    public static final byte[] confirmTextIds = {92, 93, 84, 94};
    public static final byte[] recordMenuIds = {95, 93, 84, 96};
    public static byte bonusId = 1;

    public void drawShop() {
        // The static background is drawn once into the back buffer on the first frame. Every later
        // frame blits that image and draws only the changing parts over it. openPanel sets
        // firstFrame again to rebuild it.
        Graphics graphics = (firstFrame ? BackBuffer.graphics : this.graphics);
        if (firstFrame) {
            this.centerX = Engine.rowHeight + 6;
            this.centerY = this.centerX;
            this.footerY = Engine.screenHeight - this.centerY - 27 + 6;
            this.barWidth = Engine.screenWidth - 10;
            resetClip(graphics);
            graphics.setColor(2837592);
            graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            drawFrame(graphics, 1, 5, 0, this.barWidth, this.centerX);
            drawTiledBar(graphics, 5, this.centerY, this.barWidth, this.footerY);
            drawFramedBox(graphics, 0, 5, this.centerY, this.barWidth, this.footerY, false);
            // Centers the three tabs: it starts one and a half tab widths left of the screen
            // middle. With a 40-pixel tab this gives halfWidth - 60.
            this.panelX = Engine.halfWidth - imageWidths[2] - (imageWidths[2] >> 1);
            this.panelY = this.centerY + 6;
            // The top 27 rows of image 2 are skipped as source (region y 27), so each tab is drawn
            // 27 pixels shorter than the image.
            int tabHeight = imageHeights[2] - 27;
            for (int i = 0; i < 3; i++) {
                Engine.drawRegion(this.panelX + (i * imageWidths[2]), this.panelY, imageWidths[2], tabHeight, 0, 27, images[2], graphics);
            }
            this.rightBox[0] = ((this.panelX - getUnitWidth(1)) - 2);
            this.rightBox[1] = (this.panelX + (imageWidths[2] * 3) + 2);
            this.rightBox[2] = (this.panelY + ((tabHeight - getUnitHeight(1)) / 2));
            this.hasRightBox = true;
            this.buttonTop = this.panelY + tabHeight + 6;
            drawFighterCursor(graphics, 10, this.buttonTop);
            drawScrollBar(graphics, this.boxLeft, this.boxTop, this.colHeight, selectedIndex, visibleCount);
            firstFrame = false;
        }
        Engine.drawImage(BackBuffer.image, 0, 0, 20, this.graphics);
        firstVisible2 = pageStart(subCursor, 3, categoryCount);
        int tabX = this.panelX;
        int iconHeight = imageHeights[26] >> 1;
        // Image 26 is a strip 7 icons wide and 2 rows high. Row 0 is the selected look and row 1
        // the normal look. The column is the category number, categoryIndex * 3 + tab.
        int iconWidth = imageWidths[26] / 7;
        for (int tab = firstVisible2; tab < firstVisible2 + 3; tab++) {
            int iconRow = tab == subCursor ? 0 : 1;
            int iconColumn = (categoryIndex * 3) + tab;
            Engine.drawRegion(tabX + ((imageWidths[2] - iconWidth) / 2), this.panelY + ((imageHeights[2] - 27) - iconHeight >> 1), iconWidth, iconHeight, iconWidth * iconColumn, iconHeight * iconRow, images[26], this.graphics);
            tabX += imageWidths[2];
        }
        if (this.hasRightBox) {
            // Alternates 0 and 1 each frame, so the arrows shift one pixel outward every other
            // frame.
            int blinkOffset = frameCounter % 2;
            drawSideArrows(this.graphics, this.rightBox[0] - blinkOffset, this.rightBox[1] + blinkOffset, this.rightBox[2], moveDirection[1]);
            // The direction is cleared once drawn, so a tab change highlights its arrow for a
            // single frame.
            if (moveDirection[1] != 0) {
                moveDirection[1] = 0;
            }
        }
        resetClip(this.graphics);
        Engine.drawString("" + Engine.getText(73) + chapter, this.graphics, Engine.halfWidth, (Engine.screenHeight - Engine.fontHeight) - 4, 65280, 17);
        Engine.drawString(Engine.getText(shopMenuIds[upgradeMode]), this.graphics, Engine.halfWidth, 4, 16777215, 17);
        // Rows that fit below the header. For example, listAreaHeight 110 and fontHeight 12 give
        // 100 / 14 - 1 = 6 rows.
        maxRows = (listAreaHeight - 10) / (Engine.fontHeight + 2) - 1;
        int firstRow = pageStart(selectedIndex, maxRows, visibleCount);
        detailTop = this.buttonTop + 6;
        int headerY = detailTop;
        int nameX = 18;
        int priceX = Engine.halfWidth + 8;
        int countX = Engine.screenWidth - 10 - imageWidths[4] - 8;
        Engine.drawString(Engine.getText(56), this.graphics, nameX + 2, headerY, 11706729, 20);
        Engine.drawString(Engine.getText(57), this.graphics, priceX, headerY, 11706729, 17);
        Engine.drawString(Engine.getText(58), this.graphics, countX, headerY, 11706729, 24);
        int rowY = headerY + (Engine.fontHeight + 4);
        for (int row = firstRow; row < firstRow + maxRows && row < visibleCount; row++) {
            int color = row == selectedIndex ? 16777215 : 11706729;
            Engine.drawString(Fighter.itemName(categoryIndex, groupSlots[row]), this.graphics, nameX, rowY, color, 20);
            int price = Fighter.itemPrice(categoryIndex, groupSlots[row]);
            if (price > 0) {
                if (upgradeMode == 1) {
                    // The upgrade/sell value is a quarter of the base price, truncated: 5000 gives
                    // 1250 and 3 gives 0. upgradeItem and sellItem use the same formula for the
                    // refund.
                    price = (price * 25) / 100;
                }
                Engine.drawString(price + "", this.graphics, priceX, rowY, color, 17);
            }
            // A zero or negative count shows text 68 instead of a number.
            Engine.drawString(labelValues[row] > 0 ? labelValues[row] + "" : Engine.getText(68), this.graphics, countX - 2, rowY, color, 24);
            rowY += Engine.fontHeight + 2;
        }
        String label = "";
        drawInfoText(28, this.listTop, Engine.screenWidth - 56);
        drawScrollBar(this.graphics, this.boxLeft, this.boxTop, this.colHeight, selectedIndex, visibleCount);
        if (subMode == 1) {
            // Room for the two confirm options, plus margins.
            this.popupHeight = ((Engine.fontHeight << 1) + 40);
            this.popupTop = Engine.screenHeight - this.popupHeight >> 1;
            drawFrame(this.graphics, 2, Engine.screenWidth - 120 >> 1, this.popupTop, 120, this.popupHeight);
            resetClip(this.graphics);
            for (int option = 0; option < 2; option++) {
                int color = option == buttonCursor ? 16777215 : 11706729;
                Engine.drawString(Engine.getText(confirmTextIds[option]), this.graphics, Engine.halfWidth, this.popupTop + 8 + ((Engine.rowHeight + 2) * option), color, 17);
            }
        }
    }

    /**
     * Keeps the value within 0 and the stored maximum. The upper bound is checked first.
     */
    public void addCurrent(int slot, int amount) {
        counters[slot] += amount;
        if (counters[slot] >= maxCounters[slot]) {
            counters[slot] = maxCounters[slot];
        } else if (counters[slot] <= 0) {
            counters[slot] = 0;
        }
    }

    /**
     * Same clamp as addCurrent, for barsA against barsB.
     */
    public void addValue(int slot, int amount) {
        barsA[slot] += amount;
        if (barsA[slot] >= barsB[slot]) {
            barsA[slot] = barsB[slot];
        } else if (barsA[slot] <= 0) {
            barsA[slot] = 0;
        }
    }

    public void loadItemList(int tab) {
        visibleCount = 0;
        int count = 0;
        // Tabs are numbered per group, three per group: group 1, tab 2 is category 5. Categories
        // below 3 are equipment (equipInfo). The rest are items, whose itemInfo category is
        // shifted by 3.
        int category = (categoryIndex * 3) + tab;
        if (upgradeMode == 0) {
            labelValues = new int[Fighter.equipCount];
            if (category < 3) {
                for (int id = 0; id < Fighter.equipCount; id++) {
                    if (Fighter.equipInfo(id, 0) == category) {
                        groupSlots[visibleCount] = (byte) id;
                        labelValues[visibleCount] = findSlotLevel(categoryIndex, id);
                        visibleCount++;
                    }
                }
            } else {
                labelValues = new int[Fighter.itemCount];
                for (int id = 0; id < Fighter.itemCount; id++) {
                    if (Fighter.itemInfo(id, 0) + 3 == category) {
                        groupSlots[visibleCount] = (byte) id;
                        labelValues[visibleCount] = findSlotLevel(categoryIndex, id);
                        visibleCount++;
                    }
                }
            }
        } else {
            int owned = equipIds[categoryIndex];
            // When nothing is owned, a 40-entry array is still allocated, so the count column can
            // be indexed.
            labelValues = new int[owned <= 0 ? 40 : owned];
            int shown = 0;
            for (int k = 0; k < owned; k++) {
                byte id = itemIds[categoryIndex][k];
                int itemCategory = category < 3 ? Fighter.equipInfo(id, 0) : Fighter.itemInfo(id, 0) + 3;
                // For group 1, an owned entry is listed only while fewer hero slots use this id
                // than the stored count for it, and while fewer than that count have been listed.
                // Other groups list every owned entry of the matching category.
                if ((categoryIndex != 1 || countSlotsUsing(id) < equipSlots[categoryIndex][k] && shown < equipSlots[categoryIndex][k]) && itemCategory == category) {
                    groupSlots[visibleCount] = id;
                    labelValues[visibleCount] = equipSlots[categoryIndex][k];
                    visibleCount++;
                    shown++;
                }
            }
        }
        // Each reload puts the cursor back on the first row. The info text is emptied when the
        // list is empty.
        selectedIndex = 0;
        if (visibleCount > 0) {
            setInfoFor(categoryIndex, groupSlots[selectedIndex], 28);
        } else {
            infoText = "";
        }
    }

    /**
     * Counts every hero slot, in all four heroes, that holds this id.
     */
    public static int countSlotsUsing(int id) {
        int count = 0;
        for (int hero = 0; hero < 4; hero++) {
            for (int slot = 0; slot < 4; slot++) {
                if (equipIds2[hero][slot] == id) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the stored count of the first entry with this id, or 0 when the id is not owned.
     */
    public static int findSlotLevel(int group, int id) {
        int level = 0;
        for (int k = 0; k < equipIds[group]; k++) {
            if (itemIds[group][k] == id) {
                level = equipSlots[group][k];
                break;
            }
        }
        return level;
    }

    public void openPanel(int category, int mode) {
        // Blocks a second open while a panel is already up. closePanel clears the flag.
        if (this.busy) {
            return;
        }
        this.busy = true;
        firstFrame = true;
        subCursor = 0;
        // Group 0 has three tabs and every other group has four.
        categoryCount = category == 0 ? 3 : 4;
        categoryIndex = category;
        upgradeMode = mode;
        loadItemList(subCursor);
        setSelection(-1, 1);
    }

    public void closePanel() {
        this.busy = false;
        BackBuffer.release();
        clearSelection();
        if (!isDigitKey(flagByte)) {
            setSelection(-1, 3);
        } else {
            updateInfoText(returnState);
        }
        Engine.clearKeys();
    }

    public void setSubMode(int mode) {
        subMode = mode;
        buttonCursor = 0;
    }

    private static void openPanelFor(int category) {
        categoryIndex = category;
        setPanelType(1);
    }

    private static void setPanelType(int type) {
        panelType = type;
        buttonCursor = 0;
        // Room for a title line and three options, plus margins.
        popupHeight = Engine.fontHeight * 4 + 50;
        popupTop = Engine.screenHeight - popupHeight >> 1;
        switch (type) {
            case 1:
                popupTextIds = shopMenuIds;
                break;
            case 2:
                popupTextIds = purchaseMenuIds;
                break;
            case 3:
                popupTextIds = serviceMenuIds;
                break;
            case 4:
                popupTextIds = recordMenuIds;
                break;
            default:
                break;
        }
        setSelection(-1, 1);
    }

    private void drawSubPanel() {
        if (panelType == 0) {
            return;
        }
        drawFrame(this.graphics, 2, Engine.screenWidth - 120 >> 1, popupTop, 120, popupHeight);
        resetClip(this.graphics);
        Engine.drawString(Engine.getText(popupTextIds[3]), this.graphics, Engine.halfWidth, popupTop + 8, 65280, 17);
        for (int option = 0; option < 3; option++) {
            int color = option == buttonCursor ? 16777215 : 11706729;
            Engine.drawString(Engine.getText(popupTextIds[option]), this.graphics, Engine.halfWidth, popupTop + 10 + ((Engine.rowHeight + 2) * (option + 1)), color, 17);
        }
    }

    public int getCostBase() {
        // The cost is 50 per party member, with at least one member counted: partySize 0 gives 50
        // and 3 gives 150.
        return (World.partySize < 1 ? 1 : World.partySize) * 50;
    }

    public void handleConfirm() {
        if (Engine.isKeyPressed(4)) {
            // Up/down wrap over the three popup options, so moving up from 0 lands on 2.
            buttonCursor = buttonCursor == 0 ? 2 : buttonCursor - 1;
            return;
        }
        if (Engine.isKeyPressed(8)) {
            buttonCursor = (buttonCursor + 1) % 3;
            return;
        }
        if (Engine.isKeyPressed(16)) {
            switch (panelType) {
                case 1:
                    if (buttonCursor < 2) {
                        openPanel(categoryIndex, buttonCursor);
                        break;
                    }
                    break;
                case 2:
                    if (buttonCursor == 0) {
                        // interactionId minus 51 indexes the two-entry purchasePrices and
                        // purchaseItemIds tables, so only ids 51 and 52 map to an entry.
                        int priceIndex = World.interactionId - 51;
                        if (chapter < purchasePrices[priceIndex]) {
                            showMessage(60);
                            break;
                        } else {
                            // The price is taken before the talk starts, and only when chapter
                            // covers it in full. Otherwise message 60 is shown and nothing
                            // changes.
                            chapter -= purchasePrices[priceIndex];
                            startTalk(Engine.getText(purchaseItemIds[priceIndex]), World.interactionId);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (buttonCursor == 0) {
                        int costBase = getCostBase();
                        if (chapter < costBase) {
                            showMessage(60);
                            break;
                        } else {
                            startTalk(Engine.getText(59), World.interactionId);
                            // The service clears the interaction before charging, so it cannot be
                            // triggered again from the same interaction.
                            World.interactionId = -1;
                            chapter -= costBase;
                            break;
                        }
                    }
                    break;
                case 4:
                    if (buttonCursor == 0) {
                        chosenIndex = selectedId;
                        Engine.log("recordFlag: " + recordFlag + " ,recordIndex: " + chosenIndex);
                        saveGame(chosenIndex);
                        setFocus(0);
                        break;
                    }
                    break;
                default:
                    break;
            }
            // Every confirm, whichever option, restores the earlier selection and closes the
            // popup. interactionId is cleared only when no info text is showing.
            setSelection(amCounter, attackTarget);
            panelType = 0;
            if (!infoVisible) {
                World.interactionId = -1;
                return;
            }
            return;
        }
        if (Engine.isKeyPressed(64)) {
            setSelection(amCounter, attackTarget);
            if (!infoVisible) {
                World.interactionId = -1;
            }
            panelType = 0;
        }
    }

    public void handleNavigation() {
        switch (subMode) {
            case 0:
                if (Engine.isKeyPressed(1)) {
                    subCursor = subCursor == 0 ? categoryCount - 1 : subCursor - 1;
                    loadItemList(subCursor);
                    moveDirection[1] = -1;
                    return;
                } else if (Engine.isKeyPressed(2)) {
                    subCursor = (subCursor + 1) % categoryCount;
                    loadItemList(subCursor);
                    moveDirection[1] = 1;
                    return;
                } else if (Engine.isKeyPressed(8)) {
                    if (visibleCount > 0) {
                        selectedIndex = (selectedIndex + 1) % visibleCount;
                        setInfoFor(categoryIndex, groupSlots[selectedIndex], 28);
                        return;
                    }
                    return;
                } else if (Engine.isKeyPressed(4)) {
                    if (visibleCount > 0) {
                        selectedIndex = selectedIndex == 0 ? visibleCount - 1 : selectedIndex - 1;
                        setInfoFor(categoryIndex, groupSlots[selectedIndex], 28);
                        return;
                    }
                    return;
                } else if (Engine.isKeyPressed(48)) {
                    // Entries without a positive price never open the confirm popup and show
                    // message 23 instead.
                    if (Fighter.itemPrice(categoryIndex, groupSlots[selectedIndex]) > 0) {
                        setSubMode(1);
                        return;
                    } else {
                        showMessage(23);
                        return;
                    }
                } else if (Engine.isKeyPressed(64)) {
                    closePanel();
                    return;
                } else {
                    return;
                }
            case 1:
                if (Engine.isKeyPressed(12)) {
                    // The confirm popup has two options, so either key press flips the choice.
                    buttonCursor = (buttonCursor + 1) % 2;
                    return;
                }
                if (Engine.isKeyPressed(16)) {
                    if (buttonCursor == 0) {
                        // Group 1 goes through table 1 (sellItem). Every other group uses table 0
                        // (upgradeItem).
                        if (categoryIndex == 1) {
                            sellItem();
                        } else {
                            upgradeItem();
                        }
                    }
                    setSubMode(0);
                    return;
                }
                if (Engine.isKeyPressed(64)) {
                    setSubMode(0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void upgradeItem() {
        byte item = groupSlots[selectedIndex];
        int price = Fighter.itemPrice(categoryIndex, item);
        if (upgradeMode == 0) {
            if (chapter < price) {
                showMessage(60);
                return;
            }
            chapter -= price;
            equipIds[0] = addCounted(itemIds[0], equipSlots[0], equipIds[0], item);
            labelValues[selectedIndex]++;
            showMessage(61);
            return;
        }
        int refund = (price * 25) / 100;
        // Upgrading in mode 1 requires the item to be owned in table 0. The shown count is not
        // checked here.
        if (!containsByte(itemIds[0], equipIds[0], item)) {
            showMessage(62);
            return;
        }
        chapter += refund;
        equipIds[0] = removeCounted(itemIds[0], equipSlots[0], equipIds[0], item);
        labelValues[selectedIndex]--;
        showMessage(61);
    }

    private void sellItem() {
        byte item = groupSlots[selectedIndex];
        int price = Fighter.itemPrice(categoryIndex, item);
        if (upgradeMode == 0) {
            if (chapter < price) {
                showMessage(60);
                return;
            }
            chapter -= price;
            equipIds[1] = addCounted(itemIds[1], equipSlots[1], equipIds[1], item);
            labelValues[selectedIndex]++;
            showMessage(61);
            Fighter.itemInfo(item, 0);
            return;
        }
        // Selling in mode 1 is refused when the listed count is not positive.
        if (labelValues[selectedIndex] <= 0) {
            showMessage(62);
            return;
        }
        int refund = (price * 25) / 100;
        chapter += refund;
        equipIds[1] = removeCounted(itemIds[1], equipSlots[1], equipIds[1], item);
        labelValues[selectedIndex]--;
        showMessage(61);
        int remaining = findSlotLevel(1, item);
        int slot = Fighter.itemInfo(item, 0);
        int owner = Fighter.itemInfo(item, 1);
        if (owner >= 4) {
            // shared item: unequip it from the last hero that still wears something in that slot
            if (remaining < 4) {
                // The return stops after the first hero cleared, so selling one copy frees exactly
                // one slot.
                for (int i = World.partySize - 1; i >= 0; i--) {
                    int hero = colorIndexFor(i);
                    if (equipIds2[hero][slot] != -1) {
                        equipIds2[hero][slot] = -1;
                        return;
                    }
                }
                return;
            }
        } else if (remaining <= 0) {
            // A hero-specific item is unequipped only when no copies remain. owner goes through
            // colorIndexFor to reach the equipIds2 row.
            int hero = colorIndexFor(owner);
            if (equipIds2[hero][slot] != -1) {
                equipIds2[hero][slot] = -1;
            }
        }
    }

    public static boolean containsByte(byte[] values, int count, int value) {
        for (int i = 0; i < count; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    public void updateHeroStats() {
        for (int i = 0; i < 4; i++) {
            if (getFighter(i).unit != null && getFighter(i).active) {
                int hero = colorIndexFor(i);
                int bonus = Fighter.bonusExp(World.fighters[i].typeId);
                // The gain is recomputed from zero for each hero before being added to the running
                // total.
                costs[hero] = 0;
                int activeCount = 0;
                // activeCount is the number of active party members, and it goes into every
                // calcExp call.
                for (int k = 0; k < 4; k++) {
                    if (World.fighters[k].unit != null && World.fighters[k].active) {
                        activeCount++;
                    }
                }
                for (int k = 0; k < 4; k++) {
                    // Fighters 4 to 7 are the enemy side. Only occupied enemy positions
                    // contribute.
                    Fighter enemy = getFighter(k + 4);
                    if (enemy.unit != null) {
                        int gained = Fighter.calcExp(enemy.getMinDamage(), enemy.getAction(), getFighter(i).getDefense(), activeCount);
                        costs[hero] += gained;
                    }
                }
                costs[hero] += bonus;
                if (hasBonus(bonusId)) {
                    // When the bonus is held, the gain is doubled after the fixed bonus is added,
                    // so the bonus is doubled as well.
                    costs[hero] += costs[hero];
                }
                heroBase[hero] += costs[hero];
                int level = levels[hero];
                // apply every level whose threshold the gained amount reaches
                do {
                    // Post-increment: this compares against the threshold of the current level,
                    // then moves level one higher. With levels at 3, the check uses
                    // levelStat(hero, 3, 0), and on success the hero becomes level 4. The loop
                    // repeats until a threshold is not reached or level hits 40, so one large gain
                    // can pass several levels.
                    if (heroBase[hero] < Fighter.levelStat(hero, level++, 0)) {
                        break;
                    }
                    levels[hero] = level;
                    World.fighters[i].level = level;
                    // On level-up, hp and mp are refilled to the new level values plus the stored
                    // base offsets, and the maxima follow.
                    World.fighters[i].hp = Fighter.levelStat(hero, level, 1) + baseAttack[hero];
                    World.fighters[i].maxHp = World.fighters[i].hp;
                    World.fighters[i].mp = Fighter.levelStat(hero, level, 2) + baseDefense[hero];
                    World.fighters[i].maxMp = World.fighters[i].mp;
                    if (tryEquipSlot(hero)) {
                        getFighter(i).guarding = true;
                    }
                    if (World.fighters[i].isReady()) {
                        // Once isReady() holds, the threshold just passed (level - 1) is taken out
                        // of the accumulated amount, clamped at 0. Otherwise heroBase keeps
                        // growing as a running total.
                        int threshold = Fighter.levelStat(hero, level - 1, 0);
                        heroBase[hero] -= threshold;
                        if (heroBase[hero] < 0) {
                            heroBase[hero] = 0;
                        }
                    }
                } while (level < 40);
            }
        }
        // Negative entries in availableOps are skipped. Each other id is added once per occurrence
        // to table 0.
        for (int i = 0; i < availableCount; i++) {
            int id = availableOps[i];
            if (id >= 0) {
                equipIds[0] = addCounted(itemIds[0], equipSlots[0], equipIds[0], id);
            }
        }
    }

    public boolean tryEquipSlot(int hero) {
        int level = levels[hero];
        int skill = -1;
        // skillRanges splits the skill table per hero: hero 0 uses 0-9, hero 1 10-14, hero 2
        // 15-20, hero 3 21-25. Only the first skill whose info 4 equals the new level is learned.
        for (int k = skillRanges[hero]; k < skillRanges[hero + 1]; k++) {
            if (Fighter.skillInfo(k, 4) == level) {
                skill = k;
                break;
            }
        }
        if (skill >= 0) {
            learnedSkills[hero][learnedCounts[hero]] = (byte) skill;
            learnedCounts[hero]++;
            return true;
        }
        return false;
    }

    public static void setupSlot(int slot, int level) {
        // The level passes through a byte cast before being stored and used for the lookups.
        levels[slot] = (byte) level;
        counters[slot] = Fighter.levelStat(slot, levels[slot], 1);
        barsA[slot] = Fighter.levelStat(slot, levels[slot], 2);
        // Maxima are set from the current values, so bars start full and the accumulated amount
        // starts at 0.
        maxCounters[slot] = counters[slot];
        barsB[slot] = barsA[slot];
        heroBase[slot] = 0;
    }

    public static void initSlots() {
        for (int i = 0; i < 4; i++) {
            setupSlot(i, 1);
        }
        initTeamSlots();
        initGroupSlots();
        initItemTables();
    }

    public static void syncSlots() {
        for (int i = 0; i < 4; i++) {
            Fighter fighter = getFighter(i);
            if (fighter.unit != null) {
                int row = fighter.heroRow;
                // An out-of-range row stops the whole sync, not just this fighter.
                if (row < 0 || row >= 4) {
                    return;
                }
                levels[row] = fighter.getAction();
                counters[row] = fighter.getHp();
                maxCounters[row] = fighter.getMaxHp();
                barsA[row] = fighter.getMp();
                barsB[row] = fighter.getMaxMp();
                baseAttack[row] = fighter.shiftX;
                baseDefense[row] = fighter.shiftY;
            }
        }
    }
}
