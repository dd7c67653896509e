import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗菜单类，显示当前人物数据
 */
public class BattleMenu {
    public static Graphics graphics;
    public static byte gameState;
    public static byte nextGameState;
    public static int stateTimer;
    public static int frameCount;
    public Image[] images = new Image[40];
    public static short[] imageWidths = new short[40];
    public static short[] imageHeights = new short[40];
    public static String[] patternPaths = {"/huawen_02.png", "/huawen_04.png"};
    public static int pageIndex = 0;
    public static int stageIndex;
    public static FighterSet fighterSet;
    public static int selectedFighter;
    public static int[] touchPoint = new int[2];
    public static int scrollX;
    public static int scrollY;
    public static String tipText;
    public static boolean battleMode;
    public static int selectedTarget = -1;
    public static int targetX;
    public static int targetY;
    public static int moveX;
    public static int moveY;
    public static byte direction;
    public static boolean paused;
    public static int turnCount;
    public static int roundCount;
    public static int actionCount;
    public static int actionIndex;
    public static int actionTimer;
    public static int actionTarget;
    public static int actionValue;
    public static boolean autoBattle;
    public static int panelTop = 70;
    public static int cursorIndex;
    public static int clickAreaX;
    public static boolean allowScroll = false;
    public static int currentMember;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    public static int battleSubMenu;
    public static int[] memberLevels = new int[4];
    public static int[] memberExp = new int[4];
    // first magic id of each member's range; the next entry marks its end
    public static final int[] magicRangeStart = {0, 10, 15, 21, 26};
    public static int selectedEntry = -1;
    public static int chapter = BattleMenu.initialChapter;
    public static String statusText = "";
    public static int messageCount;
    public static int visibleRows;
    public static int lineHeight;
    public int textX;
    public int textY;
    public static String[] entryNames = new String[30];
    public static byte[] entryIds = new byte[30];
    public static int[] labelValues;
    public static int listKind;
    public static int entryCount;
    public static byte[][] learnedMagic = new byte[4][16];
    public static int[] learnedMagicCount = new int[4];
    public static byte[][] equipment = new byte[4][4];
    public static byte[][] inventoryIds = new byte[2][60];
    public static int[] inventorySize = new int[2];
    public static int[][] inventoryCounts = new int[2][60];
    public static byte[] choiceIds = new byte[20];
    public static String[] choiceNames = new String[20];
    public static int choiceCount;
    public static boolean choosing;
    public static int choiceIndex;
    public static int choiceRows;
    public static int choiceY;
    public static int scrollTop;
    public static int listHeight;
    public static int iconWidth;
    public static int iconHeight;
    public static int dialogIndex = -1;
    public static int fighterX;
    public static int fighterY;
    public static int fighterIconWidth;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    private static int pendingFlags;
    private static int queuedSound;
    private static int queuedParam;
    private static boolean soundEnabled;
    public static String[] soundNames = new String[5];
    public static byte[] soundTypes = new byte[5];
    public static int[] soundHandles;
    public static int soundTimer;
    public static byte TEAM_ATTACKER = 1;
    public static byte TEAM_DEFENDER = 2;

    private void loadEntries(int type, int v, int index) {
        cursorIndex = 0;
        switch (type) {
            case 0:
                loadItemsOfType(v);
                break;
            case 1:
                loadEquipmentNames(index);
                entryCount = 4;
                break;
            case 2:
                // entryIds is the member's learnedMagic row itself, not a copy, so writes through
                // either array show in the other.
                entryIds = learnedMagic[index];
                entryCount = learnedMagicCount[index];
                labelValues = new int[entryCount];
                for (int i = 0; i < entryCount; i++) {
                    entryNames[i] = Fighter.getMagicName(entryIds[i]);
                    labelValues[i] = Fighter.getMagicInfoValue(entryIds[i], 1);
                }
                break;
            default:
                return;
        }
        if (entryIds != null) {
            setInfoFor(type, entryIds[0], 28);
        }
    }

    /**
     * Every member starts with the first magic of its range, such as id 15 for member 2. Older
     * entries further along the row stay in place but lie beyond the count of 1.
     */
    public static void resetLearnedMagic() {
        for (int i = 0; i < 4; i++) {
            int count = magicRangeStart[i + 1] - magicRangeStart[i];
            int first = magicRangeStart[i];
            learnedMagic[i][0] = (byte) first;
            learnedMagicCount[i] = 1;
        }
    }

    /**
     * Call only after resetLearnedMagic: slots are written from 1 on while the count is
     * incremented, so the count matches only if it starts at 1. For member 1 the range is 10 to 14
     * and ids 11 to 14 are checked.
     */
    public static void updateLearnedMagic(int member) {
        int count = magicRangeStart[member + 1] - magicRangeStart[member];
        int first = magicRangeStart[member];
        int slot = 1;
        for (int j = 1; j < count; j++) {
            int magicId = first + j;
            // a magic is learned once the member reaches its required level
            if (Fighter.getMagicInfoValue(magicId, 4) <= memberLevels[member]) {
                learnedMagic[member][slot++] = (byte) magicId;
                learnedMagicCount[member]++;
            }
        }
    }

    public static void addToInventory(int kind, int id) {
        inventorySize[kind] = addCounted(inventoryIds[kind], inventoryCounts[kind], inventorySize[kind], id);
    }

    /**
     * Kind 0 holds items and kind 1 equipment. Member 0's gear comes last, adding ids 0 and 20
     * with a count of 1 each.
     */
    private static void initInventory() {
        inventoryIds[0][0] = 2;
        inventoryCounts[0][0] = 2;
        inventoryIds[0][1] = 5;
        inventoryCounts[0][1] = 2;
        inventoryIds[0][2] = 12;
        inventoryCounts[0][2] = 1;
        inventorySize[0] = 3;
        inventorySize[1] = 0;
        addEquipmentToInventory(0);
    }

    public static void addEquipmentToInventory(int member) {
        for (int i = 0; i < 4; i++) {
            byte equipped = equipment[member][i];
            if (equipped >= 0) {
                inventorySize[1] = addCounted(inventoryIds[1], inventoryCounts[1], inventorySize[1], equipped);
            }
        }
    }

    private static void initEquipment() {
        for (int i = 0; i < 4; i++) {
            // Members start with weapons 0, 5, 10 and 15 in slot 0, item 20 in slot 1, and slots 2
            // and 3 empty.
            equipment[i][0] = (byte) (i * 5);
            equipment[i][1] = 20;
            // -1 marks an empty slot; addEquipmentToInventory and loadEquipmentNames both test for
            // it.
            equipment[i][2] = -1;
            equipment[i][3] = -1;
        }
    }

    private void loadEquipmentNames(int member) {
        // entryIds shares the member's equipment row, so the slot writes in handleChoiceInput land
        // in the same array twice.
        entryIds = equipment[member];
        for (int i = 0; i < 4; i++) {
            if (entryIds[i] == -1) {
                entryNames[i] = GameCanvas.getText(68);
            } else {
                entryNames[i] = Fighter.getWeaponName(entryIds[i]);
            }
        }
    }

    private void loadItemsOfType(int type) {
        entryCount = 0;
        // With an empty inventory entryIds and labelValues keep the previous list; only entryCount
        // drops to 0.
        if (inventorySize[0] <= 0) {
            return;
        }
        // Sized to the whole inventory as an upper bound; only the first entryCount entries are
        // filled.
        byte[] ids = new byte[inventorySize[0]];
        int[] counts = new int[inventorySize[0]];
        for (int i = 0; i < inventorySize[0]; i++) {
            int itemInfoValue = Fighter.getItemInfoValue(inventoryIds[0][i], 0);
            // Type 2 also collects every item whose value is above 2.
            if (type == itemInfoValue || (type == 2 && itemInfoValue > type)) {
                ids[entryCount] = inventoryIds[0][i];
                counts[entryCount] = inventoryCounts[0][i];
                entryNames[entryCount] = Fighter.getItemName(inventoryIds[0][i]);
                entryCount++;
            }
        }
        entryIds = ids;
        labelValues = counts;
    }

    private void openChoiceList(int member, int kind, int slot) {
        choiceIndex = 0;
        switch (kind) {
            case 1: {
                byte equipped = equipment[member][slot];
                choiceCount = 0;
                if (equipped >= 0) {
                    // While the member wears something, choice 0 is the -1 entry that unequips the
                    // slot.
                    choiceIds[0] = -1;
                    choiceNames[0] = GameCanvas.getText(67);
                    choiceCount = 1;
                }
                for (int i = 0; i < inventorySize[1]; i++) {
                    // The item already worn is left out. At most 20 choices fit, the unequip entry
                    // included.
                    if (equipped != inventoryIds[kind][i]) {
                        int weaponSlot = Fighter.getWeaponInfoValue(inventoryIds[kind][i], 0);
                        int weaponOwner = Fighter.getWeaponInfoValue(inventoryIds[kind][i], 1);
                        // owner 4 means any member may use it
                        if (slot == weaponSlot && (member == weaponOwner || weaponOwner == 4)) {
                            choiceIds[choiceCount] = inventoryIds[kind][i];
                            choiceNames[choiceCount] = Fighter.getWeaponName(inventoryIds[kind][i]);
                            choiceCount++;
                        }
                    }
                }
                // With nothing to offer, a single -1 entry remains, and choosing it also empties
                // the slot.
                if (choiceCount == 0) {
                    choiceIds[0] = -1;
                    choiceNames[0] = GameCanvas.getText(68);
                    choiceCount = 1;
                }
                if (choiceCount <= 0) {
                    statusText = GameCanvas.getText(68);
                    break;
                }
                setInfoFor(1, choiceIds[choiceIndex], 28);
                break;
            }
            default:
                break;
        }
        choosing = true;
    }

    private void drawChoiceList(int x, int y, int width, int height, int selected, int anchor) {
        drawFrame(graphics, 1, x, y, width, height);
        // 12 pixels go to the frame. A height of 60 with 16-pixel lines gives 3 rows.
        choiceRows = (height - 12) / lineHeight;
        scrollTop = clampScroll(selected, choiceRows, choiceCount);
        resetClip(graphics);
        choiceY = y + 10;
        int rowY = choiceY;
        for (int row = scrollTop; row < scrollTop + choiceRows && row >= 0 && row < choiceCount && row < choiceIds.length; row++) {
            int color = row == selected ? 16777215 : 11706729;
            GameCanvas.drawText(choiceNames[row], graphics, GameCanvas.textOffsetX, rowY, color, anchor);
            rowY += lineHeight;
        }
        if (scrollTop > 0) {
            drawArrow(graphics, 0, 11706729, GameCanvas.textOffsetX, y + 4);
        }
        if (scrollTop + choiceRows < choiceCount) {
            drawArrow(graphics, 1, 11706729, GameCanvas.textOffsetX, y + height - 4 - 5);
        }
    }

    private void handleChoiceInput() {
        if (GameCanvas.isKeyPressed(64)) {
            choosing = false;
        }
        if (GameCanvas.isKeyPressed(4)) {
            // Up wraps from the first choice to the last, and down wraps through the modulo.
            choiceIndex = choiceIndex == 0 ? choiceCount - 1 : choiceIndex - 1;
            setInfoFor(1, choiceIds[choiceIndex], 28);
        } else if (GameCanvas.isKeyPressed(8)) {
            choiceIndex = (choiceIndex + 1) % choiceCount;
            setInfoFor(1, choiceIds[choiceIndex], 28);
        } else if (GameCanvas.isKeyPressed(16)) {
            byte chosen = choiceIds[choiceIndex];
            if (chosen == -1) {
                equipment[colorIndexFor(currentMember)][cursorIndex] = -1;
                entryIds[cursorIndex] = -1;
                entryNames[cursorIndex] = GameCanvas.getText(68);
            } else {
                int requiredLevel = Fighter.getWeaponInfoValue(chosen, 3);
                int member = colorIndexFor(currentMember);
                // On a failed check the tip is shown and the list stays open with the slot
                // unchanged.
                if (requiredLevel > memberLevels[member]) {
                    showTip(69);
                    return;
                }
                // shared equipment may only be worn by a limited number of members
                if (Fighter.getWeaponInfoValue(chosen, 1) >= 4) {
                    int slot = Fighter.getWeaponInfoValue(chosen, 0);
                    int limit = getEquipLimit(1, chosen);
                    int used = 0;
                    for (int i = 0; i < GameState.teamSize; i++) {
                        int other = colorIndexFor(i);
                        if (equipment[other][slot] == chosen) {
                            used++;
                        }
                    }
                    if (used >= limit) {
                        showTip(70);
                        return;
                    }
                }
                equipment[colorIndexFor(currentMember)][cursorIndex] = chosen;
                entryIds[cursorIndex] = chosen;
                entryNames[cursorIndex] = Fighter.getWeaponName(chosen);
            }
            choosing = false;
        }
    }

    // raises the count of value if listed, otherwise appends it with a count of 1
    private static int addCounted(byte[] ids, int[] counts, int size, int value) {
        boolean found = false;
        for (int i = 0; i < size; i++) {
            if (ids[i] == value) {
                if (counts != null) {
                    counts[i]++;
                }
                found = true;
                break;
            }
        }
        if (!found) {
            ids[size] = (byte) value;
            if (counts != null) {
                counts[size] = 1;
            }
            size++;
        }
        return size;
    }

    /**
     * Removes the entry once its count reaches 0 by shifting later entries left. An absent value
     * leaves the list unchanged. Unlike addCounted, counts must not be null.
     */
    private static int removeCounted(byte[] ids, int[] counts, int size, int value) {
        for (int i = 0; i < size; i++) {
            if (ids[i] == value) {
                counts[i] = counts[i] - 1;
                if (counts[i] <= 0) {
                    for (int i2 = i; i2 < size - 1; i2++) {
                        ids[i2] = ids[i2 + 1];
                        counts[i2] = counts[i2 + 1];
                    }
                    size--;
                    return size;
                }
                return size;
            }
        }
        return size;
    }

    private void openUseList(int kind, int member) {
        listKind = kind;
        cursorIndex = 0;
        selectedEntry = -1;
        if (kind == 2) {
            entryIds = learnedMagic[member];
            labelValues = new int[learnedMagicCount[member]];
            for (int i = 0; i < learnedMagicCount[member]; i++) {
                entryNames[i] = Fighter.getMagicName(learnedMagic[member][i]);
                labelValues[i] = Fighter.getMagicInfoValue(learnedMagic[member][i], 1);
            }
            entryCount = learnedMagicCount[member];
        } else {
            entryCount = 0;
            if (inventorySize[0] <= 0) {
                return;
            }
            byte[] ids = new byte[inventorySize[0]];
            int[] counts = new int[inventorySize[0]];
            for (int i = 0; i < inventorySize[0]; i++) {
                int itemInfoValue = Fighter.getItemInfoValue(inventoryIds[0][i], 1);
                if (itemInfoValue == 2 || itemInfoValue == 1) {
                    ids[entryCount] = inventoryIds[0][i];
                    counts[entryCount] = inventoryCounts[0][i];
                    entryNames[entryCount] = Fighter.getItemName(inventoryIds[0][i]);
                    entryCount++;
                }
            }
            labelValues = counts;
            entryIds = ids;
        }
        setBattleSubMenu(1);
    }

    private void drawEntryList(Graphics graphics, String[] names, int x, int y, int width) {
        drawFrame(graphics, 1, x, y, width, listHeight);
        visibleRows = 4;
        scrollTop = clampScroll(cursorIndex, visibleRows, entryCount);
        resetClip(graphics);
        textY = y + 12;
        textX = x + 6;
        drawTextRows(names, textX, textY, x + width - 8, scrollTop, cursorIndex, visibleRows, 20);
        if (scrollTop > 0) {
            drawArrow(graphics, 1, 11706729, GameCanvas.textOffsetX, y + listHeight - 4 - 5);
        }
        if (scrollTop + visibleRows < entryCount) {
            drawArrow(graphics, 0, 11706729, GameCanvas.textOffsetX, y + 4);
        }
    }

    public void drawTextRows(String[] rows, int textX, int textY, int rightX, int rowsToDraw, int selected, int itemCount, int fontStyle) {
        if (rows == null) {
            return;
        }
        resetClip(graphics);
        // rowsToDraw is the first row drawn and itemCount the number of rows. Rows past entryCount
        // or rows.length are never drawn.
        for (int cursor = rowsToDraw; cursor < rowsToDraw + itemCount && cursor >= 0 && cursor < entryCount && cursor < rows.length; cursor++) {
            int color = cursor == selected ? 16777215 : 11706729;
            GameCanvas.drawText(rows[cursor], graphics, textX, textY, color, fontStyle);
            if (!battleMode && clickAreaX == 2) {
                iconWidth = imageWidths[10] / 4;
                iconHeight = imageHeights[10];
                // The shift binds looser than the subtraction, so the icon is centred in the font
                // height: font 16 and icon 10 give an offset of 3.
                int iconY = textY + (GameCanvas.fontHeight - iconHeight >> 1);
                // images[10] holds four frames picked by row index, so icons line up only for rows
                // 0 to 3.
                GameCanvas.drawImageRegion(textX - iconWidth - 4, iconY, iconWidth, iconHeight, iconWidth * cursor, 0, images[10], graphics);
                resetClip(graphics);
            } else if ((allowScroll && (clickAreaX == 1 || clickAreaX == 3)) || (battleMode && battleSubMenu == 1 && (listKind == 0 || listKind == 2))) {
                // Anchor 24 is RIGHT plus TOP in Graphics, so counts are right-aligned 4 pixels
                // inside rightX.
                GameCanvas.drawText(labelValues[cursor] + "", graphics, rightX - 4, textY, color, 24);
            }
            textY += lineHeight;
        }
    }

    public static void drawArrow(Graphics graphics, int direction, int color, int x, int y) {
        resetClip(graphics);
        graphics.setColor(color);
        int legStart = 0;
        if (direction == 0) {
            // widens downwards: points up
            for (int rowOffset = 0; rowOffset < 5; rowOffset++) {
                int left = x - rowOffset;
                graphics.drawLine(left, y + rowOffset, left + (rowOffset << 1), y + rowOffset);
            }
        } else {
            // narrows downwards: points down
            for (int rowOffset = 0; rowOffset < 5; rowOffset++) {
                int left = x - 4 + rowOffset;
                graphics.drawLine(left, y + rowOffset, left + 9 - (rowOffset << 1), y + rowOffset);
            }
        }
    }

    public void drawFighterPortrait(Graphics graphics, int index) {
        if (!GameCanvas.loaded) {
            return;
        }
        if (index < 0 || index >= GameState.fighters.length) {
            GameCanvas.logError("drawFighter() index: " + index);
            return;
        }
        byte lift = GameState.fighters[index].unit.getStats()[1];
        int px = GameState.fighters[index].getPosX() - Camera.cameraX;
        int py = (GameState.fighters[index].getPosY() + lift) - Camera.cameraY;
        int imgW = imageWidths[7] / 4;
        short imgH = imageHeights[7];
        int side = index < 4 ? 0 : 1;
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        // Fighters 0 to 3 and 4 onwards face opposite sides. Each side has two frames in images[7]
        // that alternate every frame, so fighter 5 on an odd frame uses frame 3.
        GameCanvas.drawImageRegion(px + (index >= 4 ? 10 : -(imgW >> 1)), py - (index >= 4 ? 0 : imgH - 4), imgW, imgH,
                (side * 2 + frameCount % 2) * imgW, 0, images[7], graphics);
        if (index >= 4) {
            int health = GameState.fighters[index].getHp();
            int total = GameState.fighters[index].getMaxHp();
            fillRectColor(graphics, 16777215, px - 10, py, 20, 3);
            // maxHp must be above 0. The bar is 20 pixels wide, so 45 of 90 fills 10.
            fillRectColor(graphics, hpColor(health, total), px - 10, py, health * 20 / total, 3);
            drawRectColor(graphics, 0, px - 10, py, 20, 3);
        }
    }

    /**
     * Integer percentages: for maxHp 50, hp 31 to 50 gets the first colour, 16 to 30 the second
     * and 15 or less the third.
     */
    public static int hpColor(int hp, int maxHp) {
        if (hp > maxHp * 60 / 100) {
            return 65280;
        }
        if (hp > maxHp * 30 / 100) {
            return 16766548;
        }
        return 16711680;
    }

    public void fillRectColor(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public void drawRectColor(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    private void drawFighterStatus(int index, int px, int py) {
        Fighter fighter = getFighter(index);
        if (fighter != null) {
            if (fighter.turnTimer0 > 0) {
                drawStateIcon(0, 0, px, py);
            }
            if (fighter.turnTimer1 > 0 || fighter.frozen) {
                drawStateIcon(0, 1, px, py);
            }
            if (fighter.turnTimer2 > 0) {
                drawStateIcon(1, 0, px + 40, py);
            }
            if (fighter.turnTimer3 > 0 || fighter.stunned) {
                drawStateIcon(1, 1, px + 40, py);
            }
            if (fighter.critBuffTimer < 0) {
                drawStateIcon(2, -1, px + 80, py);
            }
        }
        // Fighters 0 to 7 are drawn whatever index was given, and getFighter must return non-null
        // for each of them.
        for (int i = 0; i < 8; i++) {
            Fighter fighter2 = getFighter(i);
            if (fighter2.active) {
                fighter2.draw(graphics, images[24]);
            }
        }
    }

    public static int getStateIconPos(int index) {
        if (index < 0 || index >= stateIconPos.length) {
            GameCanvas.logError("getStateIconPos() index: " + index);
            return 0;
        }
        return stateIconPos[index];
    }

    // each icon takes four entries in stateIconPos: source x, source y, width, height
    private void drawStateIcon(int row, int col, int px, int py) {
        // Each icon uses four stateIconPos entries. Row 0 starts at 12, row 1 at 24 and row 2 at
        // 36.
        int iconBase = (3 + row * 3) << 2;
        int sx = getStateIconPos(iconBase + 0);
        int sy = getStateIconPos(iconBase + 1);
        int sw = getStateIconPos(iconBase + 2);
        int sh = getStateIconPos(iconBase + 3);
        GameCanvas.drawImageRegion(px, py - sh, sw, sh, sx, sy, images[24], graphics);
        if (row < 2) {
            // Row 0 uses entries 16 and 20 for columns 0 and 1, row 1 uses 28 and 32. Row 2 draws
            // no second icon, so its column is ignored.
            int stateBase = (4 + row * 3 + col) << 2;
            int sx2 = getStateIconPos(stateBase + 0);
            int sy2 = getStateIconPos(stateBase + 1);
            int sw2 = getStateIconPos(stateBase + 2);
            int sh2 = getStateIconPos(stateBase + 3);
            GameCanvas.drawImageRegion(px + sw + 1 + (col * (sw2 + 1)), py - sh2, sw2, sh2, sx2, sy2, images[24], graphics);
        }
    }

    public static void setFighterPos(int x, int y) {
        fighterX = x;
        fighterY = y - 36;
        // images[12] is a strip of nine equal frames.
        fighterIconWidth = imageWidths[12] / 9;
    }

    public static void setCursorOffset(int dx, int dy) {
        cursorOffsetX = dx;
        cursorOffsetY = dy;
    }

    private void drawFighterCursor() {
        // A negative dialogIndex hides the cursor; otherwise it picks the frame.
        if (dialogIndex < 0) {
            return;
        }
        int px = fighterX - Camera.cameraX - 10;
        int py = fighterY - imageHeights[13] - Camera.cameraY;
        GameCanvas.drawImageAt(images[13], px, py, 20, graphics);
        GameCanvas.drawImageRegion(px + 5, py + 3, fighterIconWidth, imageHeights[12], dialogIndex * fighterIconWidth, 0, images[12], graphics);
    }

    public void drawSelectionIcon(int x, int y) {
        int iconW = imageWidths[12] / 9;
        // Always frame 1, centred on x with its bottom edge at y.
        GameCanvas.drawImageRegion(x - (iconW >> 1), y - imageHeights[12], iconW, imageHeights[12], iconW, 0, images[12], graphics);
    }

    public static void openTeamMenu() {
        int flag = GameState.menuState.getFlag(0);
        int count = 0;
        int menuType;
        if (flag == 0) {
            // Flag 0 selects menu 2, anything else menu 1. The length of -1 is passed on to the
            // sound call unchanged.
            menuType = 2;
        } else {
            menuType = 1;
        }
        queueMenu(menuType, -1);
    }

    public static void showTeamSummary(int won) {
        setPendingAction(won);
        String str = "";
        messageCount = 0;
        for (int i = 0; i < Fighter.awardStatCount; i++) {
            int amount = Fighter.getAwardInfoValue(won, i);
            if (amount > 0) {
                if (i == 0) {
                    int expPerMember = amount;
                    // Experience is doubled when the TEAM_ATTACKER flag is set; gold further down
                    // is doubled by TEAM_DEFENDER.
                    if (isFlagSet(TEAM_ATTACKER)) {
                        expPerMember += expPerMember;
                    }
                    addMessage(GameCanvas.getText(119) + GameCanvas.getText(72) + expPerMember, messageCount++);
                    for (int member = 0; member < 4; member++) {
                        int teamIdx = colorIndexFor(member);
                        // Member 0 always gets the experience; other members only when
                        // colorIndexFor maps them above 0, so no slot mapped to 0 is credited
                        // twice.
                        if (member == 0 || (member > 0 && teamIdx > 0)) {
                            memberExp[teamIdx] = memberExp[teamIdx] + expPerMember;
                        }
                    }
                } else if (i == 1) {
                    int goldReward = amount;
                    if (isFlagSet(TEAM_DEFENDER)) {
                        goldReward += goldReward;
                    }
                    addMessage(GameCanvas.getText(119) + GameCanvas.getText(73) + goldReward, messageCount++);
                    chapter = chapter + goldReward;
                } else if (i % 2 == 0) {
                    // even entries hold an item id plus one, the following entry its count
                    int itemId = amount - 1;
                    String itemName = Fighter.getItemName(itemId);
                    int itemCount = Fighter.getAwardInfoValue(won, i + 1);
                    addMessage(GameCanvas.getText(119) + ": " + itemName + "x" + itemCount, messageCount++);
                    int itemIdx = 0;
                    while (itemIdx < itemCount) {
                        addToInventory(0, itemId);
                        itemIdx++;
                    }
                }
            }
        }
    }

    /**
     * The pending sound is cleared whether or not it was re-queued, and it is queued only while
     * not already playing.
     */
    public static void flushPendingMenu() {
        if (Sound.pendingSound > -1) {
            if (!Sound.isPlaying(Sound.pendingSound)) {
                queueMenu(Sound.pendingSound, queuedParam);
            }
            Sound.pendingSound = -1;
        }
    }

    public static void queueMenu(int start, int length) {
        // Bit 2 marks a request. applyPendingMenu clears all flags afterwards, so each request
        // plays at most once.
        pendingFlags |= 2;
        queuedSound = start;
        queuedParam = length;
        soundTimer = 0;
    }

    public static void applyPendingMenu() {
        if ((pendingFlags & 2) != 0) {
            Sound.playSound(queuedSound, queuedParam);
        }
        pendingFlags = 0;
    }

    public static void loadSoundData() {
        Sound.setEnabled(soundEnabled);
        // -1 marks a sound not yet loaded; checking handle 0 keeps the file from being read twice.
        if (soundHandles == null) {
            soundHandles = new int[5];
            for (int i = 0; i < 5; i++) {
                soundHandles[i] = -1;
            }
        }
        if (soundHandles[0] < 0) {
            InputStream stream = "/sound.bin".getClass().getResourceAsStream("/sound.bin");
            int soundCount = GameCanvas.readCount(stream);
            // At most five sounds fit the name, type and handle arrays.
            for (int j = 0; j < soundCount; j++) {
                int nameLength = GameCanvas.readLength(stream);
                byte[] bytes = new byte[nameLength];
                GameCanvas.readFully(stream, bytes, 0, nameLength);
                soundNames[j] = new String(bytes);
            }
            int dataSize = GameCanvas.readInt(stream);
            byte[] dataBytes = new byte[dataSize];
            GameCanvas.readFully(stream, dataBytes, 0, dataSize);
            // each record: 4-byte length, 1-byte type, then the sound data
            int offset = 0;
            for (int index = 0; index < soundCount; index++) {
                int dataLength = GameCanvas.readIntAt(dataBytes, offset);
                offset += 4;
                soundTypes[index] = (byte) GameCanvas.readByteAt(dataBytes, offset);
                offset++;
                soundHandles[index] = Sound.loadSound(index, dataBytes, offset, dataLength);
                // A record with length 100 moves the offset on by 105.
                offset += dataLength;
            }
        }
    }

    public static String getDateString() {
        long currentTimeMillis = System.currentTimeMillis();
        // Only the last two digits of the year are kept, so every field is two characters.
        int year = GameCanvas.getTimeField(currentTimeMillis, 1) % 100;
        int month = GameCanvas.getTimeField(currentTimeMillis, 2);
        int day = GameCanvas.getTimeField(currentTimeMillis, 5);
        return twoDigits(year) + "-" + twoDigits(month) + "-" + twoDigits(day);
    }
}
