import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BattleMenu {

    public static Graphics graphics;
    public static byte inputKey;
    public static byte inputKey2;
    public static int posX;
    public static int posY;
    public Image[] images = new Image[40];
    public static short[] imageHeights = new short[40];
    public static Image bgImage;
    public static String[] backgroundPaths = {
        "/huawen_02.png", "/huawen_04.png"
    };
    public static long startTime;
    public static int actionMode2 = 0;
    private static String pendingText;
    private static String cachedText;
    private static String extraText;
    public static int[] heroRowY = new int[2];
    public static int frameCounter;
    public int pageCount;
    public static String statusText;
    public static long elapsedTicks;
    public static long tickUnit = 1L;
    public static long[] flags;
    public GameState battle;
    public static int viewState;
    public static boolean firstEntry = true;
    public static byte displayMode = 0;
    public static int centerX;
    public static int centerY;
    public static int baseX;
    public static int baseY;
    public static int cursorX;
    public static int cursorY;
    public static int offsetX;
    public static int offsetY;
    public static int bottomRow;
    public static byte detailType;
    public static int leftTimer;
    public static int dialogWidth;
    public static int focusedIndex;
    public static int lastChoice = -1;
    public String[][] pageTexts = new String[16][];
    public static int rightTimer;
    public static int tickCount;
    public String[] lineTexts;
    public static int maxStage = 7;
    public static int colStart;
    public static int colOffset;
    public static int selectIndex = -1;
    public static int afterFadeState = -1;
    public static int cellWidth = 19;
    public static int cellHeight = 15;
    public static int menuCounter;
    public static boolean needRedraw;
    public static int frameX;
    public static int frameY;
    public static int[] heroLevel = new int[4];
    public static int[] heroHp = new int[4];
    public static int[] heroMaxHp = new int[4];
    public static int[] heroMp = new int[4];
    public static int[] heroMaxMp = new int[4];
    public static int[] heroExp = new int[4];
    public static int[] heroBonusHp = new int[4];
    public static int[] heroBonusMp = new int[4];
    public static int chapter = startChapter;
    public static boolean inDialog;
    public static int colCount;
    public static byte[][] groupSlots = new byte[4][16];
    public static int[] groupSizes = new int[4];
    public static byte[][] equipIds2 = new byte[4][4];
    public static byte[][] itemIds = new byte[2][60];
    public static int[] equipIds = new int[2];
    public static int[][] equipSlots = new int[2][60];
    public static int dialogIndex = -1;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    private static boolean flipped;
    public static String[] menuTitles = new String[3];
    public static String[] menuSubtitles = new String[3];
    public static int currentSlot;
    public static boolean pendingSave;
    public static int savedX;
    public static int savedY;
    public static int savedDir;
    public static byte recordFlag;
    public static String talkTitle = "";
    public static int talkDelay;
    public static int talkPhase;
    public static int talkCounter;
    public static int talkDuration;
    public static int pendingAction = -1;
    public static int[] particleType = new int[5];
    public static int[] particleX = new int[5];
    public static int[] particleY = new int[5];
    public static boolean inGameOver;
    public static int particleAge;
    public static int particleFrame;
    public static byte fadeMode;
    public static int fadeMax;
    public static int fadeProgress;
    public static int cachedBaseY;
    public static int entryCount;
    public static short[] entryOffsets;
    public static byte[] entryKinds;
    public static String[] entryTexts;
    public static int talkStart;
    public static int mapIndex;
    public static int lastMapIndex;
    public static int talkIndex;
    public static int talkerIcon;
    public static int scrollBase;
    public static int lastLine;
    public static short[] lineBreaks = new short[100];
    public static int scrollPos;
    public static int dialogVisible = 3;
    public static int lineSpacing = 20;
    public static int wrapWidth = 60;
    public static boolean autoScroll;
    public static String talkerName;
    public static final String[] emoteTexts = {
            "疑问", "惊讶", "汗", "...", "微笑", "大笑", "不好意思", "不满", "怒"
    };
    public static int lineWidth;
    public static int textColor;
    public static int savedColor;
    public static int highlightColor;
    public static byte flagBits = 0;
    public static byte doneBits = 0;

    /**
     * The time is in 24-hour "HH:MM" form, for example 9:05 in the evening gives "21:05".
     */
    public static String formatClock() {
        long mTime = System.currentTimeMillis();
        int curHour = GameCanvas.getTimeField(mTime, Calendar.HOUR_OF_DAY);
        int curMinute = GameCanvas.getTimeField(mTime, Calendar.MINUTE);
        String curTime = padNumber(curHour) + ":" + padNumber(curMinute);
        return curTime;
    }

    /**
     * This pads to two digits, so 7 becomes "07". Values of 10 or more are returned unchanged.
     */
    public static String padNumber(int n) {
        String ret = "" + n;
        if (n < 10) {
            ret = "0" + ret;
        }
        return ret;
    }

    public static synchronized void initRecordStore() {
        try {
            // Six empty records are created so that IDs 1 to 6 exist before any setRecord call.
            // Record 1 holds the slot flags, record 2 the slot titles, and 3 to 5 the three save
            // slots.
            RecordStore rs = RecordStore.openRecordStore("gameRecord", true);

            if (rs.getNumRecords() == 0) {
                for (int i = 0; i < 6; i++) {
                    rs.addRecord(null, 0, 0);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCanvas.logError("initRecord() error");
            e.printStackTrace();
        }
    }

    /**
     * A record of zero bytes counts as absent. Any exception, such as a missing store or a bad ID,
     * also yields false.
     */
    public static synchronized boolean hasRecord(int num) {
        boolean result = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("gameRecord", false);
            int size = rs.getRecordSize(num);
            result = (size == 0) ? false : true;
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The byte order written here must match loadRecord field for field. No lengths or versions
     * are stored except the per-group counts, so any added or reordered field makes older saves
     * unreadable.
     */
    public static synchronized void writeRecord(int num) {
        try {
            RecordStore rs = RecordStore.openRecordStore("gameRecord", true);
            byte[] b_tmp;
            ByteArrayOutputStream baos;
            DataOutputStream data;
            int n;

            baos = new ByteArrayOutputStream();
            data = new DataOutputStream(baos);

            switch (num) {
                case 1:
                    // The slot bit is set before recordFlag is written, so the current slot is
                    // marked as used in the same write.
                    unlock(currentSlot);
                    data.writeByte(recordFlag);
                    data.writeBoolean(flipped);
                    break;

                case 2:
                    for (int i = 0; i < 3; i++) {
                        String title = (menuTitles[i] == null) ? "" : menuTitles[i];
                        String subtitle = (menuSubtitles[i] == null) ? "" : menuSubtitles[i];
                        data.writeUTF(title);
                        data.writeUTF(subtitle);
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    data.writeByte(inputKey);
                    data.writeInt(GameState.player.x);
                    data.writeInt(GameState.player.y);

                    // Direction is stored modulo 4 in one byte.
                    data.writeByte(GameState.player.direction % 4);

                    for (int i = 0; i < GameState.heroIds.length; i++) {
                        data.writeByte(GameState.heroIds[i]);
                    }

                    data.writeLong(GameState.gold);
                    data.writeLong(elapsedTicks);

                    data.writeByte(focusedIndex);
                    data.writeByte(lastChoice);

                    // Hero stats are stored as shorts. Values outside -32768..32767 do not come
                    // back the same.
                    for (int i = 0; i < 4; i++) {
                        data.writeShort(heroLevel[i]);
                        data.writeShort(heroHp[i]);
                        data.writeShort(heroMaxHp[i]);
                        data.writeShort(heroMp[i]);
                        data.writeShort(heroMaxMp[i]);
                        data.writeShort(heroExp[i]);
                        data.writeShort(heroBonusHp[i]);
                        data.writeShort(heroBonusMp[i]);
                        for (int j = 0; j < 4; j++) {
                            data.writeByte(equipIds2[i][j]);
                        }

                        // n must not exceed 16, the row length of groupSlots, or loading this
                        // record will overflow the array.
                        n = groupSizes[i];
                        data.writeShort(n);
                        for (int j = 0; j < n; j++) {
                            data.writeByte(groupSlots[i][j]);
                        }
                    }

                    for (int i = 0; i < 2; i++) {
                        // n must not exceed 60, the row length of itemIds and equipSlots. Each
                        // item stores its ID byte followed by its slot byte.
                        n = equipIds[i];
                        data.writeShort(n);
                        for (int j = 0; j < n; j++) {
                            data.writeByte(itemIds[i][j]);
                            data.writeByte(equipSlots[i][j]);
                        }
                    }

                    // No count is written for flags, so flags.length must be the same when saving
                    // and loading.
                    for (int i = 0; i < flags.length; i++) {
                        data.writeLong(flags[i]);
                    }

                    data.writeInt(chapter);

                    // slot list entry shows when this save was made
                    int index = num - 3;
                    // These titles are only held in memory here. They persist only when record 2
                    // is written afterwards, as saveGame does.
                    menuTitles[index] = buildDateStamp();
                    menuSubtitles[index] = formatClock();

                    data.writeByte(flagBits);
                    data.writeByte(doneBits);
                    break;
            }
            data.flush();
            b_tmp = baos.toByteArray();

            rs.setRecord(num, b_tmp, 0, b_tmp.length);
            rs.closeRecordStore();

            // Only the three save slots show the confirmation message.
            if (num >= 3 && num < 6) {
                showMessage(71);
            }
        } catch (Exception e) {
            GameCanvas.logError("type: " + num);
            GameCanvas.logError("writeRecord has error:" + e);
        }
    }

    public static synchronized boolean loadRecord(int num) {
        RecordStore rs;
        byte[] b_tmp;
        ByteArrayInputStream bais;
        DataInputStream data;
        int n;
        boolean result = false;

        try {
            rs = RecordStore.openRecordStore("gameRecord", false);
            // hasRecord opens the same store again while rs is still open. An empty record is
            // reported as not loaded, and the fields keep their previous values.
            if (hasRecord(num)) {
                b_tmp = rs.getRecord(num);
                bais = new ByteArrayInputStream(b_tmp);
                data = new DataInputStream(bais);

                switch (num) {
                    case 1:
                        recordFlag = data.readByte();
                        flipped = data.readBoolean();
                        Options.setEnabled(flipped);
                        break;
                    case 2:
                        for (int i = 0; i < 3; i++) {
                            menuTitles[i] = data.readUTF();
                            menuSubtitles[i] = data.readUTF();
                        }
                        break;

                    case 3:
                    case 4:
                    case 5:
                        inputKey = data.readByte();
                        // The position and direction go into savedX, savedY and savedDir. The
                        // player is not moved here.
                        savedX = data.readInt();
                        savedY = data.readInt();
                        savedDir = data.readByte();

                        for (int i = 0; i < GameState.heroIds.length; i++) {
                            GameState.heroIds[i] = data.readByte();
                        }

                        GameState.gold = data.readLong();
                        elapsedTicks = data.readLong();

                        focusedIndex = data.readByte();
                        lastChoice = data.readByte();

                        for (int i = 0; i < 4; i++) {
                            heroLevel[i] = data.readShort();
                            heroHp[i] = data.readShort();
                            heroMaxHp[i] = data.readShort();
                            heroMp[i] = data.readShort();
                            heroMaxMp[i] = data.readShort();
                            heroExp[i] = data.readShort();
                            heroBonusHp[i] = data.readShort();
                            heroBonusMp[i] = data.readShort();

                            for (int j = 0; j < 4; j++) {
                                equipIds2[i][j] = data.readByte();
                            }

                            // A count above 16 or 60 throws here and leaves the fields partly
                            // overwritten. result stays false.
                            n = data.readShort();
                            groupSizes[i] = n;
                            for (int j = 0; j < n; j++) {
                                groupSlots[i][j] = data.readByte();
                            }
                        }

                        for (int i = 0; i < 2; i++) {
                            n = data.readShort();
                            equipIds[i] = n;
                            for (int j = 0; j < n; j++) {
                                itemIds[i][j] = data.readByte();
                                equipSlots[i][j] = data.readByte();
                            }
                        }

                        for (int i = 0; i < flags.length; i++) {
                            flags[i] = data.readLong();
                        }

                        chapter = data.readInt();

                        flagBits = data.readByte();
                        doneBits = data.readByte();

                        break;

                }
                result = true;
            } else {
                System.out.println("loadRecord has null!  type: " + num);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("loadRecord has error:" + e);
            System.out.println("type: " + num);
        }
        return result;
    }

    /**
     * A slot counts as used only if its bit is set and its title is longer than two characters.
     * The empty titles written for null never qualify.
     */
    public static boolean hasUnlocked(int num) {
        return (recordFlag & (1 << num)) != 0 && menuTitles[num] != null && menuTitles[num].length() > 2;
    }

    /**
     * recordFlag is a byte, so only num from 0 to 7 can be represented.
     */
    public static void unlock(int num) {
        recordFlag |= (1 << num);
    }

    /**
     * recordID runs from 0 to 2 and maps to records 3 to 5.
     */
    public void loadGame(int recordID) {
        loadRecord(recordID + 3);
        changeScene(5);
        pendingSave = true;
        firstEntry = false;
        GameState.nextScene = -1;
        resumeGame();
    }

    /**
     * Order matters. The slot write sets the title and clock strings, record 1 stores the flag
     * bit, and record 2 stores the titles that the slot write just set.
     */
    public void saveGame(int recordID) {
        writeRecord(recordID + 3);
        writeRecord(1);
        writeRecord(2);
        clearSelection();
        if (needRedraw) {
            changeScene(2);
            resumeGame();
            needRedraw = false;
        } else {
            setFrameSetByMode();
        }
    }

    /**
     * This assumes talkPhase is 0, so that the advance starts phase 1. The counter is reset after
     * advancing.
     */
    public static void startTalk(String str, int dir) {
        talkTitle = str;
        talkDelay = dir;
        advanceTalkPhase();
        talkCounter = 0;
        GameState.nextScene = -1;
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        talkDuration = 16;
        GameCanvas.repaint();
        GameCanvas.transitionDone = false;
    }

    public static void setPendingAction(int action) {
        pendingAction = action;
    }

    /**
     * The phases cycle 0, 1, 2, 3 and back to 0. The team summary is shown only when the cycle
     * returns to 0 with an action pending.
     */
    public static void advanceTalkPhase() {
        talkPhase = (talkPhase + 1) % 4;
        if (talkPhase == 0 && pendingAction >= 0) {
            showTeamSummary(pendingAction);
        }
    }

    /**
     * Slot 0 is always checked. Other slots are skipped when their hero ID is 0 or less. Each call
     * raises a hero by at most one level, and the leftover experience carries over.
     */
    public void levelUpHeroes() {
        if (pendingAction >= 0) {
            colCount = 0;
            for (int i = 0; i < 4; i++) {
                int heroId = colorIndexFor(i);
                if (i != 0) {
                    if (i <= 0 || heroId <= 0) {
                        continue;
                    }
                }
                int level = heroLevel[heroId];
                int exp = Fighter.getHeroInfoValue2(heroId, heroLevel[heroId], 0);
                if (heroExp[heroId] < exp) {
                    continue;
                }
                heroLevel[heroId] = level + 1;
                // The new maximums are looked up with the old level value and then have the
                // bonuses added.
                heroMaxHp[heroId] = Fighter.getHeroInfoValue2(heroId, level, 1) + heroBonusHp[heroId];
                heroHp[heroId] = heroMaxHp[heroId];
                heroMaxMp[heroId] = Fighter.getHeroInfoValue2(heroId, level, 2) + heroBonusMp[heroId];
                heroMp[heroId] = heroMaxMp[heroId];
                heroExp[heroId] -= exp;
                addMessage(Fighter.heroNames[heroId] + GameCanvas.getString(133) + (level + 1) + GameCanvas.getString(134), colCount++);
                if (tryEquipSlot(heroId)) {
                    addMessage(Fighter.heroNames[heroId] + GameCanvas.getString(135) + Fighter.getMagicName2(groupSlots[heroId][groupSizes[heroId] - 1]), colCount++);
                }
            }
            pendingAction = -1;
        }
    }

    /**
     * Phase 1 counts up to talkDuration (16 frames). Phase 2 shows the title for 21 frames and
     * then runs the action. Phase 3 counts down from 15 to -1 and then flags the transition as
     * done.
     */
    private void updateTalk() {
        if (talkPhase == 0) {
            return;
        }
        switch (talkPhase) {
            case 1:
                GameCanvas.drawCountdown(talkCounter, graphics);
                talkCounter++;
                if (talkCounter >= talkDuration) {
                    advanceTalkPhase();
                    talkCounter = 0;
                }
                break;
            case 2:
                clearScreen(0);
                GameCanvas.drawText(talkTitle, graphics, GameCanvas.textX, GameCanvas.textY, 0xFFFFFF, 17);
                talkCounter++;
                if (talkCounter > 20) {
                    advanceTalkPhase();
                    talkCounter = talkDuration - 1;
                    onSubmenuAction(talkDelay);
                }
                break;
            case 3:
                GameCanvas.drawCountdown(talkCounter, graphics);
                talkCounter--;
                if (talkCounter < 0) {
                    advanceTalkPhase();
                    GameCanvas.transitionDone = true;
                }
                break;
        }
    }

    /**
     * Each of the 5 particles starts on a random animation column. Positions are within 15 px
     * horizontally and 40 px above the given point.
     */
    public static void spawnParticles(int frameIdx, int areaX, int areaY) {
        inGameOver = true;
        particleAge = 0;
        particleFrame = frameIdx;
        for (int i = 0; i < 5; i++) {
            particleType[i] = GameCanvas.randomInt(0, 4);
            particleX[i] = areaX + GameCanvas.randomInt(-15, 15);
            particleY[i] = areaY + GameCanvas.randomInt(-40, 0);
        }
    }

    private void resetParticle(int borderX, int borderW, int pos) {
        particleType[borderX] = 0;
        particleX[borderX] = borderW + GameCanvas.randomInt(-15, 15);
        particleY[borderX] = pos + GameCanvas.randomInt(-32, 0);
    }

    /**
     * The sheet in images[11] uses 9x9 cells. particleType picks the column and particleFrame the
     * row. When paused, the particles are still drawn but do not animate or age.
     */
    private void drawParticles(Graphics g, int dropX, int dropY) {
        if (inGameOver && GameState.player != null) {
            for (int i = 0; i < 5; i++) {
                GameCanvas.drawSprite(particleX[i] - dropX, particleY[i] - dropY, 9, 9, particleType[i] * 9, particleFrame * 9, images[11], g);
                if (!GameCanvas.paused) {
                    particleType[i]++;
                    // A particle that has played all 5 columns respawns around the battle
                    // position, at most 32 px above it. The whole effect ends after 100 frames.
                    if (particleType[i] >= 5) {
                        resetParticle(i, battle.x, battle.y);
                    }
                }
            }
            if (!GameCanvas.paused) {
                particleAge++;
                if (particleAge > 100) {
                    inGameOver = false;
                }
            }
        }
    }

    public static void startFadeIn() {
        fadeMode = 1;
        fadeProgress = 0;
    }

    /**
     * Progress is not reset, so the bars open from wherever they currently are.
     */
    public static void startFadeOut() {
        fadeMode = 3;
    }

    /**
     * Black bars close in from the top and bottom at 6 px per frame, each edged with a 2 px grey
     * line. With fadeMax 60, the bars reach full size on the 11th frame.
     */
    private void drawFade() {
        if (inDialog) {
            return;
        }
        if (fadeMode != 0) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, fadeProgress);
            graphics.fillRect(0, GameCanvas.screenHeight - fadeProgress, GameCanvas.screenWidth, fadeProgress);
            graphics.setColor(0x555555);
            graphics.fillRect(0, fadeProgress, GameCanvas.screenWidth, 2);
            graphics.fillRect(0, GameCanvas.screenHeight - fadeProgress - 2, GameCanvas.screenWidth, 2);
            switch (fadeMode) {
                case 1:
                    fadeProgress += 6;
                    if (fadeProgress > fadeMax) {
                        fadeProgress = fadeMax;
                        // Mode 2 has no case, so the bars hold still until startFadeOut.
                        fadeMode++;
                    }
                    break;
                case 3:
                    fadeProgress -= 6;
                    // Once the bars have fully opened, afterFadeState is set to 3.
                    if (fadeProgress < 0) {
                        fadeMode = 0;
                        afterFadeState = 3;
                    }
                    break;
            }
        }
    }

    public static void cacheBaseY() {
        cachedBaseY = baseY;
    }

    public static void setWrapWidth(int width, boolean flag) {
        wrapWidth = width;
        autoScroll = flag;
    }

    /**
     * entryOffsets needs entryCount+1 values. Talk id covers entries entryOffsets[id] through
     * entryOffsets[id+1]-1, inclusive.
     */
    public static void selectTalk(int id) {
        if (entryTexts != null && entryKinds != null) {
            if (id >= 0 && id < entryCount) {
                talkIndex = id;
                talkStart = entryOffsets[id];
                lastMapIndex = talkStart;
                mapIndex = entryOffsets[id + 1] - 1;
                showTalkLine(talkStart);
            } else {
                System.out.println("对话事件ID越界!!!");
            }
        } else {
            System.out.println("无对话资源!!!");
        }
    }

    /**
     * This turns the page by dialogVisible lines. Moving past the last line loads the next entry.
     * The colour in effect at the page break carries over.
     */
    public static void scrollTalk() {
        scrollBase += dialogVisible;
        if (autoScroll) {
            scrollPos = 0;
        }
        lineWidth = lineBreaks[scrollBase + dialogVisible] - lineBreaks[scrollBase];
        textColor = highlightColor;
        if (scrollBase > lastLine) {
            nextTalkLine();
        }
    }

    public static void nextTalkLine() {
        lastMapIndex++;
        if (lastMapIndex > mapIndex) {
            endDialog();
        } else {
            showTalkLine(lastMapIndex);
        }
    }

    /**
     * lineBreaks[k] is the start index of line k, and lineBreaks[lastLine+1] is the text length.
     * lineBreaks holds at most 99 lines.
     */
    public static void showTalkLine(int id) {
        if (id < talkStart || id > mapIndex) {
            System.out.println("talkerID 越界!!!");
            return;
        }
        int index = 0;
        int lineMax = 32;
        int width = 0;
        int lineNum = 0;
        dialogIndex = -1;
        talkerName = null;
        // kind 99 shows the whole entry at once instead of typing it out
        setWrapWidth(dialogWidth, entryKinds[id] != 99);
        autoScroll = (entryKinds[id] != 99);
        scrollBase = 0;
        lineBreaks[lineNum++] = (short) (index + 0);

        String text = entryTexts[id];
        int s = text.indexOf("[");
        int e = text.indexOf("]");
        // "text[name]" keeps only the text before '['. The bracketed part becomes the speaker
        // name, and anything after ']' is dropped.
        if (s >= 0 && e > s) {
            talkerName = text.substring(s + 1, e);
            text = text.substring(0, s);
        }
        int l = text.length();
        for (; index < l; index++) {
            width += charWidth(text.charAt(index));
            // With 12 px characters and wrapWidth 60, the sixth character pushes the width to 72,
            // so the second line starts at index 5.
            if (width > wrapWidth) {
                lineBreaks[lineNum++] = (short) index;
                width = 0;
            }
        }
        lineBreaks[lineNum] = (short) l;
        lastLine = lineNum - 1;

        if (autoScroll) {
            scrollPos = 0;
        } else {
            // The whole text is revealed at once.
            scrollPos = lineBreaks[lastLine + 1];
        }
        lineWidth = lineBreaks[lastLine + 1] - lineBreaks[scrollBase];

        talkerIcon = currentIconIndex();
        textColor = 0xFFDD6B;
        highlightColor = textColor;
        if (talkerName != null) {
            dialogIndex = indexOfTalker(talkerName);
            // Icon 6 anchors to the first hero, or to a computed position when that slot is empty
            // (-1). Icon 1 anchors to the player.
            if (talkerIcon == 6) {
                if (GameState.heroIds[0] == -1) {
                    setFighterPos(GameState.calcRange(0, 6, 2), GameState.calcRange(0, 8, 2));
                } else {
                    setFighterPos(GameState.heroes[0].x, GameState.heroes[0].y);
                }
            } else if (talkerIcon == 1) {
                setFighterPos(GameState.player.x, GameState.player.y);
            } else {
                setFighterPos(cursorOffsetX, cursorOffsetY);
            }
        }
    }

    /**
     * Returns -1 when the name is not one of emoteTexts.
     */
    private static int indexOfTalker(String name) {
        for (int i = 0; i < emoteTexts.length; i++) {
            if (name.equals(emoteTexts[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first press finishes revealing the page, and the next press turns it.
     */
    public static void advanceScroll() {

        if (scrollPos < lineWidth) {
            scrollPos = lineWidth;
        } else {
            scrollTalk();
        }
    }

    /**
     * Returns -1 when lastMapIndex is outside entryKinds.
     */
    public static int currentIconIndex() {
        if (lastMapIndex < 0 || lastMapIndex >= entryKinds.length) {
            GameCanvas.logError("getIconIndex() 索引越界  m_curID= " + lastMapIndex);
            return -1;
        }
        return entryKinds[lastMapIndex];
    }

    public static int getTalkerIcon() {
        return talkerIcon;
    }

    /**
     * scrollPos counts characters revealed since the page start, and each line is clamped to its
     * own range. For lines starting at 0, 10 and 20 with scrollPos 14, line 0 shows indices 0 to
     * 9, line 1 shows 10 to 13, and line 2 shows nothing. dx advances by lineSpacing and is passed
     * as the y coordinate.
     */
    public static void drawTalkLines(Graphics g, int tmpY, int dx, int dy) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setFont(GameCanvas.font);
        g.setColor(textColor);
        for (int i = 0; i < dialogVisible; i++) {
            int j = scrollBase + i;
            if (j <= lastLine) {
                int n = lineBreaks[scrollBase] + scrollPos;
                if (n > lineBreaks[j + 1]) {
                    n = lineBreaks[j + 1];
                } else if (n < lineBreaks[j]) {
                    n = lineBreaks[j];
                }
                if (n > lineBreaks[j]) {
                    drawColoredText(g, entryTexts[lastMapIndex].substring(lineBreaks[j], n), tmpY, dx);
                }
                dx += lineSpacing;
            }
        }
        scrollPos++;
    }

    /**
     * '{' switches to green and '}' switches back to the default colour. Braces are never drawn
     * and take no width. highlightColor records the colour so it survives a page turn.
     */
    public static void drawColoredText(Graphics g, String text, int col,
                                       int line) {
        int l = text.length();
        int xx = col;
        char ch;
        for (int i = 0; i < l; i++) {
            ch = text.charAt(i);
            if (ch == '{') {
                savedColor = g.getColor();
                highlightColor = 0x00FF00;
                g.setColor(0x00FF00);
            } else if (ch == '}') {
                savedColor = g.getColor();
                highlightColor = 0xFFDD6B;
                g.setColor(0xFFDD6B);
            } else {
                g.drawChar(ch, xx, line, Graphics.TOP | Graphics.LEFT);
                xx += GameCanvas.font.charWidth(ch);
            }
        }
    }
}
