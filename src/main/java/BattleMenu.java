import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import javax.microedition.rms.RecordStore;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import javax.microedition.midlet.MIDlet;

public class BattleMenu {
    /**
     * Scene id set only through setScene: 0 logo, 1 loading, 2 title, 3 and 7 help pages, 4 about,
     * 5 play, 6 scrolling text, 8 sound choice. update, updateFrame and render each switch on it,
     * so a new scene needs a case in all three.
     */
    public static byte pageMode = -1;//当前场景
    public static GameCanvas canvas;
    public static Graphics graphics;
    /**
     * Also indexes flags in setMapFlag, so it must stay within the allocated map count.
     */
    public static byte mapId;
    /**
     * Length given to flags when allocateFlags first runs; it must be set before that first call,
     * because later calls only clear the existing entries and never resize.
     */
    public static byte mapCount;
    public static int lastSceneId = -2;//前一个场景
    /**
     * Scene that loading scene 1 enters once loadNextImage has worked through all loadTotal steps;
     * changeScene sets it before switching to scene 1.
     */
    public static int targetScene = -1;
    /**
     * Number of image paths from sceneResources for targetScene. It is zero when changeScene
     * re-enters the scene already shown, so those images are not loaded again.
     */
    public static int loadedCount;
    /**
     * loadedCount plus the extra steps from adjustCount. loadNextImage enters the target when
     * frameCounter reaches it, and drawBar shows frameCounter against it.
     */
    public static int loadTotal;
    /**
     * Loading step index, reset to 0 by setScene. In scene 1 it picks the next image or resource
     * kind, and drawBar uses it as the gauge value.
     */
    public static int frameCounter;
    /**
     * Extra loading steps: 5 when the target is play scene 5, where loadSceneResource handles
     * steps 0 to 4 as resource kinds (4 loads nothing); 0 for every other scene.
     */
    public static int bonusValue;
    /**
     * Frame counter reset by setScene; drawPartyPanel takes its parity so the tab arrows move 1 px
     * every other frame.
     */
    public static int blinkTick;
    public static short[] stageData = new short[40];
    public static long startTime;//游戏加载的开始时间
    public static int counter = 0;
    public static int sceneTimer;
    /**
     * Pay notice text from the Pay-Notice application property; showSmsPrompt appends it to the
     * prompt.
     */
    private static String cachedTitle;
    /**
     * Pay plan from the Pay-Plan property. Value 1 means two messages at 1 each, other values one
     * message at 2; the prompt text, the message count in startDialog(byte, byte) and several
     * resume checks read it.
     */
    public static int colCursor;
    public static int menuIndex;
    public static int menuCount;
    public int optionX;
    /**
     * Counts up once per drawn frame; drawCaption shows the caption only while it is below 30.
     * setCaption with null or empty text sets it to 30, which hides the caption at once.
     */
    public static int captionTimer;
    public static String caption;
    /**
     * Caption text width plus 20 px, the width of the frame drawCaption centres on the screen.
     */
    public static int captionWidth;
    // one bit per actor id
    public static long eventFlags;
    /**
     * Always 1L; shifted left by the actor id to build the single bit used in eventFlags and in
     * each flags word.
     */
    public static long bitMask = 1L;
    // one bit set per actor id for each map
    public static long[] flags;
    /**
     * True while the battle panel is shown. updateFrame then sends keys to handleBattleInput and
     * render draws drawInfoPanel; popups also keep GameState.sceneId while it is set.
     */
    public static boolean infoVisible;
    /**
     * Gold that resetState gives back when a new game starts.
     */
    public static int initialGold = 0;
    public static int[] levelSteps = {4, 2, 1, 0};
    /**
     * Party row chosen while picking who receives an item or magic: 0 is the leader, n is
     * GameState.party[n - 1]. It wraps over GameState.partySize in handleRoleInput.
     */
    public static int roleIndex;
    /**
     * Object for roleIndex, set by updateRole; its x and y place the particles, float texts and
     * respawned sparkles of a used item or magic.
     */
    public GameState selectedRole;
    /**
     * Save slot list state: 0 closed, 1 choosing a slot to save to, 2 choosing one to load;
     * updateFrame gives it the keys whenever it is nonzero.
     */
    public static int slotMenu;
    /**
     * Row 0 to 2 in the save slot list; up and down wrap over the three slots.
     */
    public static int slotCursor;
    /**
     * Award id waiting to be shown and granted, or -1. advanceTalkPhase shows it through
     * showTeamSummary when the talk transition returns to phase 0, and levelUpHeroes runs only
     * while it is set and clears it.
     */
    public static int pendingAction = -1;
    /**
     * True until enterScene has run the full new-game reset once. handleMenuInput sets it back to
     * true for a new game; loadGame sets it false so loaded progress is not reset.
     */
    public static boolean firstEntry = true;
    /**
     * Title scene step: 0 asks whether sound should be on, 1 shows the main menu. setScene(2) and
     * render both branch on it.
     */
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
    /**
     * Soft keys in effect before the last setSoftKeys call. Popups and the slot list restore them
     * on close, so any setSoftKeys in between changes what they restore to.
     */
    public static int prevLeftSoftKey;
    public static int prevRightSoftKey;
    /**
     * Text ids of the title menu rows. Like every menu array here, the last entry is the title id
     * and not a row; -1 means no title.
     */
    private static final byte[] mainMenuItems = {0, 25, 3, 4, 9, 5, -1};
    /**
     * Pause list rows; the last entry, 14, is the title. It is shown as party panel tab 5 rather
     * than as a menu, because openMenu clears menuOpen for it.
     */
    public static final byte[] pauseMenuItems = {11, 24, 25, 3, 4, 13, 5, 14};
    /**
     * Sound rows 16 and 17 with title 20; row 0 stands for sound on, matching the selection set in
     * openMenu.
     */
    public static final byte[] soundMenuItems = {16, 17, 20};
    /**
     * Save slot captions 42 to 44 with title 1. handleMenuInput maps ids 42 to 44 to slots 0 to 2,
     * and drawForeground uses entry 3 as the slot list title.
     */
    public static final byte[] saveMenuItems = {42, 43, 44, 1};
    /**
     * Load slot captions 45 to 47 with title 2; ids 45 to 47 map to slots 0 to 2 in
     * handleMenuInput, and entry 3 is the slot list title.
     */
    public static final byte[] loadMenuItems = {45, 46, 47, 2};
    /**
     * Font height plus 2 from layoutMetrics. openMenu(int, int) sets it to font height plus 1 for
     * the text pages, and setTalkBoxSpeeds copies it into the talk box speeds.
     */
    public static int rowHeight;
    public static int halfRowHeight;
    /**
     * Cursor shared by menus, party panel lists, shop rows and battle lists; each opener resets it
     * to 0, and it must stay below the length of the list it indexes.
     */
    public static int selectedIndex;
    public static byte selectedAction;
    public static int itemCount;
    public static int columnWidth;
    /**
     * Menu currently shown. Code compares it by reference with the constant menu arrays to choose
     * titles, colours and key handling, so menus must be passed as those same arrays.
     */
    public static byte[] currentMenu;
    public static int autoTimer;
    /**
     * True while a menu opened by openMenu takes the keys in updateFrame. openMenu clears it again
     * for pauseMenuItems, whose rows party panel tab 5 handles instead.
     */
    public static boolean menuOpen;
    public static int menuAreaHeight;
    public static int visibleLines;
    public static int firstVisible;
    /**
     * 0 while keys move between party panel tabs, 1 while they act inside the current tab; it also
     * decides which arrows and labels are drawn highlighted.
     */
    public static int panelFocus;
    public static int useId;
    /**
     * Set by startUse: 0 for an item, 1 for a magic. It picks the checks in canUseRole and the
     * effects in applyRoleItem.
     */
    public static int useType;
    /**
     * True while the player chooses which party member receives an item or magic; updateFrame then
     * routes keys to handleRoleInput and render draws the target banner.
     */
    public static boolean usingItem;
    public static int aimIndex;
    public int hudOffset;
    /**
     * Party panel tab 0 to 5: 0 stats, 1 items, 2 equipment, 3 magic, 4 quests, 5 pause list. Tabs
     * 1 to 3 load list type currentTab - 1.
     */
    public static int currentTab;
    public static boolean panelOpen = false;
    public int listOffset;
    public static int panelScroll;
    /**
     * Popup kind from setPanelType: 1 shop choice, 2 purchase, 3 inn, 4 overwrite confirmation for
     * a used save slot; 0 means no popup.
     */
    public static int panelType;
    public boolean shopOpen;
    public static int textWidth;
    /**
     * When set, closeDialog sends the game back to the title scene after the current message box
     * closes, then clears it.
     */
    public static boolean exitFlag;
    /**
     * Level per hero index 0 to 3. Hero tables are read with it, and heroHp, heroMaxHp and
     * heroMaxMp use the same index.
     */
    public static int[] roleLevels = new int[4];
    public static int[] heroHp = new int[4];
    public static int[] heroMaxHp = new int[4];
    public static int[] heroMaxMp = new int[4];
    /**
     * Used as magic id constants as well: entry 0 (0) and entry 2 plus 1 (16) are the two field
     * magics, and handleInput3 writes entries by party row into learnedSkills. Its values equal
     * magicRangeStart.
     */
    public static final int[] levelThresholds = {0, 10, 15, 21, 26};
    /**
     * Permanent max HP gained from items, kept apart so that every level-up can add it back on top
     * of the table value for the new level.
     */
    public static int[] heroBonusHp = new int[4];
    public static int[] heroBonusMp = new int[4];
    public static int gold = initialGold;
    /**
     * Restore percentages by item tier: 30, 60 and 100. Item kinds 5 to 7, 8 to 10 and 26 to 28
     * each index it from the first kind of their group.
     */
    public static int[] restorePercents = {30, 60, 100};
    /**
     * True while the message box is up. updateFrame then handles only closing and scrolling it,
     * showMessage ignores new messages, and drawFade does not draw.
     */
    public static boolean inDialog;
    public static int msgScroll;
    public static int msgLineCount;
    public static int dialogHeight;
    public static int lineHeight;
    /**
     * Ids behind the rows of the current list. loadEntries may point it at an equipment or
     * learnedSkills row instead of a copy, so writes through it change that row.
     */
    public static byte[] listIds = new byte[30];
    /**
     * Two tables, 0 for items and 1 for equipment, of up to 60 ids each. inventorySizes holds the
     * used length and inventoryAmounts the count of each id.
     */
    public static byte[][] inventoryIds = new byte[2][60];
    public static int[] inventorySizes = new int[2];
    public static int[][] inventoryAmounts = new int[2][60];
    public static int bodyHeight;
    private static boolean soundOn;
    /**
     * Save slot 0 to 2 last chosen; its record number is saveSlot + 3, and writeRecord(1) marks
     * this slot used.
     */
    public static int saveSlot;
    public static boolean particlesActive;
    /**
     * Height the black fade bars grow to: 15 percent of the screen height but at least 34 px, so a
     * 320 px screen gives 48 and a 208 px screen 34.
     */
    public static int fadeMax;
    /**
     * Two-digit kind prefix of each talk line from the dialog resource. It names the speaker
     * through currentIconIndex; kind 99 lines appear whole, and 97 and 98 can be jumped to.
     */
    public static byte[] entryKinds;
    public static int talkEnd;
    public static int talkLine;
    public static short helpPage;
    /**
     * Bits set by setFlag when a pay flow completes; isFlagSet tests them. Bit numbers come from
     * slotA, TEAM_ATTACKER, TEAM_DEFENDER, slotD, slotFive, slotSix and the constants 24 and 25.
     */
    public static int flagBits = 0;
    public static byte slotA = 0;
    /**
     * Bit 1 of flagBits: when set, experience gains are doubled in updateHeroStats and
     * showTeamSummary.
     */
    public static byte TEAM_ATTACKER = 1;
    /**
     * Bit 2 of flagBits: when set, gold gains are doubled in buildResultPage and showTeamSummary.
     */
    public static byte TEAM_DEFENDER = 2;
    public static byte slotD = 3;
    public static boolean extraUnlocked = false;
    public boolean itemMenuOpen;
    /**
     * Pay list rows as indices into dialogTexts, not the text table; the last entry, 22, is the
     * title, which leaves five rows, 17 to 21.
     */
    public static final byte[] itemFrameSet = {17, 18, 19, 20, 21, 22};
    /**
     * True while the pay prompt owns input and drawing; updateFrame hands keys to handleInput3 and
     * render paints paintPanel instead of the play view.
     */
    public static boolean autoPlay = false;

    /**
     * Prepares play scene 5 each time setScene enters it: fills GameState.fighters with new
     * Fighter objects the first time, switches the GameState mode, and on the first entry of a
     * game runs the new-game reset and may queue the opening event.
     */
    private static void enterScene() {
        autoPlay = false;
        GameState.stateId = -2;
        exitFlag = false;
        particlesActive = false;
        // Fighters are created only once; every later entry reuses the same objects, so their
        // fields carry over between battles.
        if (GameState.fighters[0] == null) {
            for (int i = 0; i < GameState.fighters.length; ++i) {
                GameState.fighters[i] = new Fighter();
            }
        }
        canvas.markLoaded();
        // A pending GameState.stateChanged is consumed here: enterState runs and the battle panel
        // is shown. Without it, every entry after the first calls exitState.
        if (GameState.stateChanged) {
            GameState.stateChanged = false;
            if (!autoPlay) {
                GameState.enterState();
                infoVisible = true;
            }
        } else if (!firstEntry) {
            GameState.exitState();
        }

        // The rest runs only for a new game; loadGame clears firstEntry so a loaded save keeps its
        // state.
        if (!firstEntry) {
            return;
        }
        resetState();
        initSlots();
        firstEntry = false;
        // A new game on map 6 without hero slot 0 queues event 0, which updateEvents turns into
        // the opening talk.
        if (!GameState.hasHeroSlot(0) && mapId == 6) {
            queueEvent(0);
        }
    }

    public static void allocateFlags() {
        // The array is sized by mapCount only on the first call. Later calls clear the
        // existing entries in place and keep the same array.
        if (flags == null) {
            flags = new long[mapCount];
        } else {
            for (int i = 0; i < mapCount; i++) {
                flags[i] = 0L;
            }
        }
    }

    public static void resetState() {
        for (int i = 0; i < GameState.teamOrder.length; i++) {
            GameState.teamOrder[i] = -1;
        }

        GameState.stateTime = 0L;
        eventFlags = 0L;
        eventCounter = 0;
        currentEventId = -1;
        gold = initialGold;
        // This must have run before setMapFlag or checkMapFlag are used, since both read flags
        // without checking it for null.
        allocateFlags();
        flagBits = 0;
    }

    /**
     * Ids outside 0 to 63 cannot fit the 64-bit word, so they are only logged and nothing is
     * stored.
     */
    public static void setEventFlag(int actorID) {
        if (actorID >= 0 && actorID < 64) {
            eventFlags |= bitMask << actorID;
            return;
        }

        GameCanvas.log("setGuiHuoFlag()  actorID: " + actorID);
    }

    /**
     * Returns true when the actor's bit is clear. Ids outside 0 to 63 are logged and return false,
     * the same answer as a set bit.
     */
    public static boolean isEventFlagUnset(int actorID) {
        if (actorID >= 0 && actorID < 64) {
            return (eventFlags & bitMask << actorID) == 0L;
        }

        GameCanvas.log("setGuiHuoFlag()  actorID: " + actorID);
        return false;
    }

    public static void setMapFlag(int actorID) {
        if (actorID >= 0 && actorID < 64) {
            // The map word is picked by mapId. mapId must be below
            // flags.length, and flags must already be allocated by resetState.
            flags[mapId] |= bitMask << actorID;
            return;
        }

        GameCanvas.log("setGuiHuoFlag()  actorID: " + actorID);
    }

    /**
     * map selects the word in flags, so flags of other maps can be read; setMapFlag only writes
     * the word for the current mapId.
     */
    public static boolean checkMapFlag(int map, int actorID) {
        if (actorID >= 0 && actorID < 64) {
            // An out-of-range map or actor id reads as unset rather than throwing.
            if (map >= 0 && map < flags.length) {
                return (flags[map] & bitMask << actorID) != 0L;
            }
            return false;
        }
        return false;
    }

    public static void setCaption(String text) {
        // A non-empty text restarts the caption at timer 0; null or empty text instead ends the
        // caption shown now by moving the timer to 30.
        if (text != null && !text.equals("")) {
            captionTimer = 0;
            caption = text;
            captionWidth = GameCanvas.font.stringWidth(text) + 20;
            return;
        }
        captionTimer = 30;
    }

    public static void layoutMetrics() {
        // Menu item height is at least 20 px: font height 16 gives 20, 22 gives 24. The talk box
        // speeds depend on rowHeight, so setTalkBoxSpeeds must run after it is set.
        itemHeight = GameCanvas.fontHeight > 18 ? GameCanvas.fontHeight + 2 : 20;
        rowHeight = GameCanvas.fontHeight + 2;
        halfRowHeight = rowHeight >> 1;
        setTalkBoxSpeeds();
    }

    /**
     * Screen-dependent sizes, computed from the GameCanvas dimensions and font height;
     * layoutPanels is called last for the fixed panel sizes.
     */
    public static void layoutSize() {
        padding = 12;
        sideMargin = (GameCanvas.screenWidth << 1) / 10;
        panelWidth = GameCanvas.screenWidth;
        menuAreaHeight = GameCanvas.screenHeight * 2 / 3;
        fadeMax = GameCanvas.screenHeight * 3 / 20 > 34 ? GameCanvas.screenHeight * 3 / 20 : 34;
        dialogHeight = GameCanvas.screenHeight >> 2;
        // dialogHeight is a quarter of the screen height but never below 60 px: a 208 px screen
        // gives 52, raised to 60, and a 320 px screen gives 80.
        if (dialogHeight < 60) {
            dialogHeight = 60;
        }
        lineHeight = GameCanvas.fontHeight + 2;
        lineSpacing = GameCanvas.fontHeight + 6;
        // Body of the battle item list: four rows plus 20 px of frame, so font height 14 gives 4 *
        // 16 + 20 = 84.
        bodyHeight = 4 * lineHeight + 20;
        textWidth = GameCanvas.screenWidth - 10;
        layoutPanels();
    }

    /**
     * Loads one part of the play scene for map id, kind choosing which canvas loader runs: 0
     * battle frames, 1 map frames, 2 item frames, 3 unit frames, other kinds nothing. Any
     * exception is logged and swallowed, so loading moves on to the next step.
     */
    public void loadSceneResource(int id, int kind) {
        try {
            switch (kind) {
                case 0:
                    canvas.loadBattleFrame(id);
                    break;
                case 1:
                    canvas.loadMapFrame(id);
                    // After the map frame a gc is requested and the calling thread sleeps 300 ms.
                    releaseMemory(300);
                    break;
                case 2:
                    canvas.loadItemFrame(id);
                    break;
                case 3:
                    canvas.loadUnitFrame(id);
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
            GameCanvas.log("GamePlay loadSceneResource error!  frame: " + kind);
            e1.printStackTrace();
        }
    }

    /**
     * Opens party panel tab 0 with hero 0's stats; it acts only in the play scene and while the
     * game is not already paused, and pauses it.
     */
    public static void openStatusPanel() {
        if (pageMode == 5 && !GameCanvas.paused) {
            pause();
            openPanel(0);
            buildStats(0);
        }
    }

    /**
     * Closes the menu and party panel and returns to field control: the game resumes, the camera
     * resets, the field soft keys -1 and 3 return, and pending keys are dropped so the closing key
     * does not act again.
     */
    private void resetMenus() {
        menuOpen = false;
        panelOpen = false;
        resume();
        Camera.reset();
        setSoftKeys(-1, 3);
        GameCanvas.clearKeys();
    }

    public static void refreshItem() {
        // selectedIndex must be a valid index into currentMenu.
        columnWidth = GameCanvas.font.stringWidth(GameCanvas.getText(currentMenu[selectedIndex]));
        firstVisible = scrollStart(selectedIndex, visibleLines, itemCount);
    }

    public void updateRole() {
        // roleIndex 0 is the leader; every other value n maps to GameState.party[n - 1].
        selectedRole = roleIndex == 0 ? GameState.leader : GameState.party[roleIndex - 1];
    }

    /**
     * Keys while choosing a target for startUse: 5 and 10 step back and forward through party
     * members with wrap, 16 applies the item or magic, 64 returns to the panel tab it came from.
     */
    public void handleRoleInput() {
        if (GameCanvas.isKeyPressed(5)) {
            // Stepping back from row 0 wraps to the last member, partySize - 1.
            roleIndex = roleIndex == 0 ? GameState.partySize - 1 : roleIndex - 1;
            updateRole();
            GameCanvas.log("choseRoleIndex1: " + roleIndex);
        } else if (GameCanvas.isKeyPressed(10)) {
            roleIndex = (roleIndex + 1) % GameState.partySize;
            updateRole();
            GameCanvas.log("choseRoleIndex2: " + roleIndex);
        } else if (GameCanvas.isKeyPressed(16)) {
            // A use that canUseRole rejects shows message 22 and leaves the target choice open.
            if (!canUseRole()) {
                showMessage(22);
                return;
            }

            applyRoleItem(listIds[selectedIndex]);
            // The effect is applied first, then a used item is removed from the carried list. Both
            // calls use the same selected entry; a magic's entry is no item.
            if (useType == 0) {
                inventorySizes[0] = removeCounted(
                        inventoryIds[0],
                        inventoryAmounts[0],
                        inventorySizes[0],
                        listIds[selectedIndex]);
            }
            resume();
        } else if (GameCanvas.isKeyPressed(64)) {
            // Back reopens the panel on the item tab (1) or the magic tab (3) and reloads its list
            // for type currentTab - 1; openStatusPanel itself does nothing here because startUse
            // paused the game.
            openStatusPanel();
            openPanel(useType == 0 ? 1 : 3);
            loadEntries(currentTab - 1, 0, 0);
            usingItem = false;
            setSoftKeys(-1, 1);
        }
    }

    /**
     * Checks the chosen member can receive the pending use. Items (useType 0): kinds 26 to 28 only
     * on a downed member (HP 0 or less), every other kind only on a living one. Magic: id 0 only
     * on a living member, id 16 on anyone, any other magic never.
     */
    public boolean canUseRole() {
        int colorIdx = heroIndexFor(roleIndex);
        if (useType == 0) {
            int level = listIds[selectedIndex] + 3;
            if (level >= 26 && level <= 28 && heroHp[colorIdx] <= 0
                    || (level < 26 || level > 28) && heroHp[colorIdx] > 0) {
                return true;
            }
        } else if (useId == levelThresholds[0] && heroHp[colorIdx] > 0 || useId == levelThresholds[2] + 1) {
            return true;
        }
        return false;
    }

    /**
     * Percent effects use integer math and truncate. For example, kind 6 with heroMaxHp 45 adds 60
     * * 45 / 100 = 27. Float texts sit 16 px above the role, converted to screen space by
     * subtracting the camera.
     */
    public void applyRoleItem(int choice) {
        int colorIdx = heroIndexFor(roleIndex);
        int healPercent = 0;
        String roleName = Fighter.heroNames[colorIdx];
        if (useType == 1) {
            // Choice 0 spends the caster's magic and restores 30% of the role's own heroMaxHp.
            if (choice == levelThresholds[0]) {
                // The MP is taken from the member at memberIndex in the party panel, who casts,
                // not from the target.
                addMp(heroIndexFor(memberIndex), -Fighter.getMagicInfoValue(choice, 1));
                addHp(colorIdx, restorePercents[0] * heroMaxHp[colorIdx] / 100);
                // HP effects use particle row 0 and red text (16711680); MP effects use row 1 and
                // blue text (255).
                spawnParticles(0, selectedRole.x, selectedRole.y);
                addFloatText(
                        (new StringBuffer().append(roleName)).append(GameCanvas.getText(6)).append(restorePercents[0]).append("%").toString(),
                        selectedRole.x - Camera.offsetX,
                        selectedRole.y - Camera.offsetY - 16,
                        16711680);
            } else if (choice == levelThresholds[2] + 1) {
                addMp(heroIndexFor(memberIndex), -Fighter.getMagicInfoValue(choice, 1));
                // Every party member gets 50% of its own heroMaxHp. healPercent is set inside the
                // loop, so with an empty party the text shows 0%.
                for (int member = 0; member < GameState.partySize; member++) {
                    int memberIdx = heroIndexFor(member);
                    healPercent = 50;
                    addHp(memberIdx, healPercent * heroMaxHp[memberIdx] / 100);
                }

                spawnParticles(0, selectedRole.x, selectedRole.y);
                addFloatText(
                        ((new StringBuffer().append(GameCanvas.getText(99)).append(GameCanvas.getText(6)).append(healPercent)).append("%")).toString(),
                        selectedRole.x - Camera.offsetX,
                        selectedRole.y - Camera.offsetY - 16,
                        16711680);
            }
        } else {
            // Item ids map to effect kinds with an offset of 3, the same offset applyItemEffect
            // and canUseRole use; item 3 is kind 6.
            int itemKind = choice + 3;
            switch (itemKind) {
                case 5:
                case 6:
                case 7: {
                    int percent = restorePercents[itemKind - 5];
                    addHp(colorIdx, percent * heroMaxHp[colorIdx] / 100);
                    spawnParticles(0, selectedRole.x, selectedRole.y);
                    addFloatText(
                            ((new StringBuffer().append(roleName).append(GameCanvas.getText(6)).append(percent)).append("%")).toString(),
                            selectedRole.x - Camera.offsetX,
                            selectedRole.y - Camera.offsetY - 16,
                            16711680);
                    break;
                }
                case 8:
                case 9:
                case 10: {
                    int percent = restorePercents[itemKind - 8];
                    addMp(colorIdx, percent * heroMaxMp[colorIdx] / 100);
                    spawnParticles(1, selectedRole.x, selectedRole.y);
                    addFloatText(
                            ((new StringBuffer().append(roleName).append(GameCanvas.getText(6)).append(percent)).append("%")).toString(),
                            selectedRole.x - Camera.offsetX,
                            selectedRole.y - Camera.offsetY - 16,
                            255);
                    break;
                }
                case 22:
                case 23: {
                    // Kind 22 gives 5% and kind 23 gives 10% of the hero value. The bonus goes
                    // into both heroMaxHp and heroBonusHp.
                    int percent = 5 * (itemKind - 22 + 1);
                    int bonus = Fighter.getHeroInfoValue(colorIdx, roleLevels[colorIdx], 1) * percent / 100;
                    heroMaxHp[colorIdx] += bonus;
                    heroBonusHp[colorIdx] += bonus;
                    spawnParticles(0, selectedRole.x, selectedRole.y);
                    addFloatText(((new StringBuffer().append(roleName).append(GameCanvas.getText(7)).append(percent)).append("%")).toString(), selectedRole.x - Camera.offsetX, selectedRole.y - Camera.offsetY - 16, 16711680);
                    break;
                }
                case 24:
                case 25: {
                    // Kind 24 gives 5% and kind 25 gives 10%, added to both heroMaxMp and heroBonusMp.
                    int percent = 5 * (itemKind - 24 + 1);
                    int bonus = Fighter.getHeroInfoValue(colorIdx, roleLevels[colorIdx], 2) * percent / 100;
                    heroMaxMp[colorIdx] += bonus;
                    heroBonusMp[colorIdx] += bonus;
                    spawnParticles(1, selectedRole.x, selectedRole.y);
                    addFloatText(((new StringBuffer().append(roleName).append(GameCanvas.getText(7)).append(percent)).append("%")).toString(), selectedRole.x - Camera.offsetX, selectedRole.y - Camera.offsetY - 16, 255);
                    break;
                }
                case 26:
                case 27:
                case 28:
                    // Kinds 26 to 28 map to restorePercents[0..2], i.e. 30, 60 and 100 percent.
                    addHp(colorIdx, restorePercents[itemKind - 26] * heroMaxHp[colorIdx] / 100);
                    spawnParticles(0, selectedRole.x, selectedRole.y);
                    addFloatText(((new StringBuffer().append(roleName).append(GameCanvas.getText(8))).toString()), selectedRole.x - Camera.offsetX, selectedRole.y - Camera.offsetY - 16, 16711680);
                    break;
                default:
                    break;
            }
        }

        // Whatever the choice, target selection ends here and the field soft keys return;
        // handleRoleInput resumes play afterwards.
        usingItem = false;
        setSoftKeys(-1, 3);
    }

    public void openSlotMenu(int mode) {
        // mode 0 closes the slot list, 1 opens it for saving and 2 for loading. On close, menuOpen
        // returns only if the party panel is closed, so keys go back to the menu that opened the
        // list.
        menuOpen = mode == 0 && !panelOpen;
        slotMenu = mode;
        slotCursor = 0;
        if (slotMenu == 0) {
            // Closing restores the soft keys saved before the last setSoftKeys call.
            setSoftKeys(prevLeftSoftKey, prevRightSoftKey);
        } else {
            setSoftKeys(0, 1);
        }
    }

    /**
     * Slot list keys: 48 confirms, 64 closes, 4 and 8 move the cursor over the three slots with
     * wrap.
     */
    public void handleSlotInput() {
        if (GameCanvas.isKeyPressed(64)) {
            openSlotMenu(0);
        } else if (GameCanvas.isKeyPressed(48)) {
            switch (slotMenu) {
                case 1:
                    // Saving to an empty slot writes at once; a used slot first asks for
                    // confirmation through popup 4, whose confirm handler saves to slotCursor.
                    if (!isSlotUsed(slotCursor)) {
                        saveSlot = slotCursor;
                        saveGame(saveSlot);
                        openSlotMenu(0);
                        break;
                    }
                    setPanelType(4);
                    break;
                case 2:
                    saveSlot = slotCursor;
                    // Loading needs a used slot; the list is closed before loadGame changes the
                    // scene. An empty slot shows message 12 and keeps the list open.
                    if (isSlotUsed(saveSlot)) {
                        openSlotMenu(0);
                        loadGame(saveSlot);
                        break;
                    }
                    showMessage(12);
                    break;
                default:
                    break;
            }
        } else if (GameCanvas.isKeyPressed(4)) {
            slotCursor = slotCursor == 0 ? 2 : slotCursor - 1;
        } else if (GameCanvas.isKeyPressed(8)) {
            slotCursor = slotCursor == 2 ? 0 : slotCursor + 1;
        }
    }

    public void handleMenuInput() {
        if (GameCanvas.isKeyPressed(4)) {
            // Up and down wrap over itemCount rows, which leaves out the title entry at the end of
            // the array.
            selectedIndex = selectedIndex == 0 ? itemCount - 1 : selectedIndex - 1;
            refreshItem();
        } else if (GameCanvas.isKeyPressed(8)) {
            selectedIndex = selectedIndex == itemCount - 1 ? 0 : selectedIndex + 1;
            refreshItem();
        } else if (GameCanvas.isKeyPressed(48)) {
            selectedAction = currentMenu[selectedIndex];
            // actionMode2 counts pay steps already sent. Each pay row below does nothing when its
            // flag is already set in flagBits; when its first message was recorded in doneBits,
            // the flow resumes at step 1.
            actionMode2 = 0;
            // The item menu is handled first and returns, because its ids 17 to 21 overlap ids in
            // the general switch below. Id 17 would otherwise run openDefaultMenu.
            if (currentMenu == itemFrameSet) {
                switch (selectedAction) {
                    case 17:
                        if (!isFlagSet(slotA)) {
                            if (isDoneFlag(slotA)) {
                                actionMode2 = 1;
                            }

                            startDialog((byte) 1, (byte) 8);
                        }
                        break;
                    case 18:
                        if (!isFlagSet(TEAM_ATTACKER)) {
                            if (isDoneFlag(TEAM_ATTACKER)) {
                                actionMode2 = 1;
                            }

                            startDialog((byte) 1, (byte) 9);
                        }
                        break;
                    case 19:
                        if (!isFlagSet(TEAM_DEFENDER)) {
                            if (isDoneFlag(TEAM_DEFENDER)) {
                                actionMode2 = 1;
                            }

                            startDialog((byte) 1, (byte) 10);
                        }
                        break;
                    case 20:
                        if (!isFlagSet(slotD)) {
                            if (isDoneFlag(slotD)) {
                                actionMode2 = 1;
                            }

                            startDialog((byte) 0, (byte) 11);
                        }
                        break;
                    case 21:
                        actionMode2 = 0;
                        if (colCursor == 1 && extraUnlocked) {
                            actionMode2 = 1;
                        }

                        startDialog((byte) 0, (byte) 5);
                        break;
                    default:
                        break;
                }

                return;
            }

            // General menu ids are text ids: 0 new game, 3 sound page, 4 help, 5 quit, 9 about, 11
            // back to play, 13 to title, 24 and 25 slot lists, 42 to 47 direct save and load.
            switch (selectedAction) {
                case 0:
                    mapId = 6;
                    resetState();
                    changeScene(5);
                    // Set after changeScene, so the next enterScene does the full first-entry
                    // reset (resetState, initSlots) with mapId 6.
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
                    openDefaultMenu();
                    break;
                case 17:
                    openDefaultMenu();
                    break;
                case 24:
                    openSlotMenu(1);
                    break;
                case 25:
                    openSlotMenu(2);
                    break;
                case 42:
                case 43:
                case 44:
                    // Ids 42 to 44 are consecutive, so subtracting 42 gives slot 0 to 2; the menu
                    // returns to the default one after saving.
                    saveSlot = selectedAction - 42;
                    saveGame(saveSlot);
                    openDefaultMenu();
                    break;
                case 45:
                case 46:
                case 47:
                    saveSlot = selectedAction - 45;
                    // Loading an empty slot does nothing here and keeps the menu open.
                    if (isSlotUsed(saveSlot)) {
                        loadGame(saveSlot);
                    }
                    break;
                default:
                    break;
            }
        } else if (GameCanvas.isKeyPressed(64)) {
            if (currentMenu == itemFrameSet) {
                resetMenus();
                itemMenuOpen = false;
                currentMenu = null;
                return;
            }

            // Back from the save or load list returns to the mode's frame set, and from the role
            // list resets panelFocus. Other lists ignore back.
            if (currentMenu != saveMenuItems && currentMenu != loadMenuItems) {
                if (currentMenu == pauseMenuItems) {
                    panelFocus = 0;
                    setSoftKeys(0, 1);
                }
            } else {
                openDefaultMenu();
            }
        }
    }

    /**
     * Closes the message box and unpauses, then applies pending level-ups, which can refill the
     * box with new messages, and finally runs the follow-up event once the box has stayed closed.
     */
    public void closeDialog() {
        inDialog = false;
        GameCanvas.paused = false;
        levelUpHeroes();
        // When level-up messages reopened the box, the follow-up waits: afterMessageEvent stays
        // set and runs on the next close. Event 26 starts talk text 136; event 49 starts the
        // scroll text.
        if (afterMessageEvent >= 0 && !inDialog) {
            if (afterMessageEvent == 26) {
                startTalk(GameCanvas.getText(136), afterMessageEvent);
            } else if (afterMessageEvent == 49) {
                startScrollText();
            }

            afterMessageEvent = -1;
        }

        // exitFlag sends the game back to the title after the message and hides the battle panel.
        if (exitFlag) {
            changeScene(2);
            exitFlag = false;
            infoVisible = false;
        }
    }

    /**
     * Per-frame key handling. Overlays are checked in a fixed order and the first one open takes
     * the keys and returns: pay prompt, message box, menu, item target, popup, slot list, party
     * panel, shop, battle panel; only then does pageMode decide.
     */
    public void updateFrame() {
        scrollPanel();
        // The pay prompt keeps input while play is unpaused, or while paused with the pay list
        // open.
        if (autoPlay && (!GameCanvas.paused || currentMenu == itemFrameSet)) {
            handleInput3();
            return;
        }

        if (inDialog) {
            if (GameCanvas.isKeyPressed(240)) {
                closeDialog();
            } else if (GameCanvas.isKeyPressed(8)) {
                // Four lines show at once; scrolling down stops at msgLineCount - 4, so 6 lines
                // allow offsets 0 to 2.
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

        if (menuOpen) {
            handleMenuInput();
            return;
        }
        if (usingItem) {
            handleRoleInput();
            return;
        }
        if (panelType != 0) {
            handlePopupInput();
            return;
        }
        if (slotMenu != 0) {
            handleSlotInput();
            return;
        }
        if (panelOpen) {
            handlePanelInput();
            return;
        }
        if (shopOpen) {
            handleShopInput();
            return;
        }
        if (infoVisible) {
            handleBattleInput();
            return;
        }

        switch (pageMode) {
            case 2:
                // Title step 0 asks about sound: key 32 answers on and key 64 off. The answer is
                // applied, saved in record 1 and the main menu opens.
                if (confirmState == 0) {
                    if (GameCanvas.isKeyPressed(32)) {
                        openMenu(mainMenuItems);
                        confirmState = 1;
                        soundOn = true;
                        Sound.setEnabled(soundOn);
                        writeRecord(1);
                        break;
                    }
                    if (GameCanvas.isKeyPressed(64)) {
                        openMenu(mainMenuItems);
                        confirmState = 1;
                        soundOn = false;
                        Sound.setEnabled(soundOn);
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
                    // Key 32 cycles the help pages 0, 1, 2 and back to 0.
                    showHelpPage((helpPage + 1) % 3);
                }

                if (GameCanvas.isKeyPressed(64)) {
                    closePage();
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
                    closePage();
                }
                break;
            case 5:
                // While the talk box is open: key 56 pages the text only once the box is fully
                // open (animState 3). Key 64 jumps to the entry's last line when that line has
                // kind 97 or 98 and is not shown yet, and otherwise closes the box.
                if (animating) {
                    if (GameCanvas.isKeyPressed(56)) {
                        if (animState == 3) {
                            advanceScroll();
                        }
                    } else if (GameCanvas.isKeyPressed(64)) {
                        int index = talkEnd;
                        byte kind = entryKinds[index];
                        if (talkLine != index && (kind == 98 || kind == 97)) {
                            talkLine = index;
                            showTalkLine(index);
                        } else {
                            endDialog();
                        }
                    }

                    // Keys are dropped so nothing reaches field play while the talk box is open.
                    GameCanvas.clearKeys();
                    return;
                }

                if (GameCanvas.isKeyPressed(64)) {
                    openStatusPanel();
                    return;
                }

                if (GameCanvas.isKeyPressed(256)) {
                    // Key 256 flips itemMenuOpen and opens the pay list when it becomes true.
                    if (itemMenuOpen = !itemMenuOpen) {
                        openMenu(itemFrameSet);
                    }

                    return;
                }

                if (GameCanvas.isKeyPressed(512)) {
                    // Key 512 starts the pay prompt for choice 6; with plan 1 and restoreFlag
                    // already set, the flow resumes at step 1.
                    actionMode2 = colCursor == 1 && restoreFlag ? 1 : 0;
                    startDialog((byte) 0, (byte) 6);
                    return;
                }

                // No key was taken, so the field logic of GameState runs.
                GameState.tickState();
                break;
            case 6:
                // Scroll text scene: holding key 64 skips straight back to the title.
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
                    closePage();
                }
                break;
            case 8:
                if (GameCanvas.isKeyPressed(3)) {
                    // Toggles between 0 and 1. Index 0 means sound on, matching setScene case 8.
                    selectedIndex = (selectedIndex + 1) % 2;
                    break;
                }
                if (GameCanvas.isKeyPressed(48)) {
                    // Row 0 means sound on; only a real change is applied, saved in record 1 and
                    // followed by starting or stopping music.
                    boolean wantFlip = selectedIndex == 0;
                    if (soundOn != wantFlip) {
                        soundOn = wantFlip;
                        Sound.setEnabled(soundOn);
                        writeRecord(1);
                        // Turning sound on starts music again: queued sound 0 when the party panel
                        // is closed, otherwise the field music picked by playFieldMusic.
                        if (soundOn) {
                            if (!panelOpen) {
                                queueSound(0, -1);
                            } else {
                                playFieldMusic();
                            }
                        } else {
                            Sound.stopAll();
                        }
                    }

                    closePage();
                    break;
                }
                if (GameCanvas.isKeyPressed(64)) {
                    closePage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Enters scene at once: resets the blink and loading counters, unpauses, clears soft keys and
     * pending keys, closes menu, panel and message box, then runs the scene's own setup below.
     */
    public static void setScene(int scene) {
        pageMode = (byte) scene;
        blinkTick = 0;
        frameCounter = 0;
        resume();
        clearSoftKeys();
        GameCanvas.clearKeys();
        GameCanvas.needsRedraw = true;
        menuOpen = false;
        panelOpen = false;
        inDialog = false;
        switch (scene) {
            case 0:
                // The logo scene times each logo image from startTime and starts the canvas's game
                // loop.
                startTime = System.currentTimeMillis();
                canvas.startGame();
                break;
            case 1:
                Sound.stopAll();
                break;
            case 2:
                // Title step 0 shows only soft keys 0 and 2 for the sound question; step 1 opens
                // the main menu.
                if (confirmState == 0) {
                    setSoftKeys(0, 2);
                    break;
                }
                if (confirmState == 1) {
                    openMenu(mainMenuItems);
                }
                break;
            case 3:
                setSoftKeys(4, 1);
                break;
            case 4:
                setSoftKeys(-1, 1);
                break;
            case 5:
                enterScene();
                // Field soft keys -1 and 3 are shown only off battle maps.
                if (!isBattleMap(mapId)) {
                    setSoftKeys(-1, 3);
                }
                break;
            case 6:
                setSoftKeys(-1, 1);
                break;
            case 8:
                // The row reflects the current sound setting. Index 0 means sound on.
                selectedIndex = soundOn ? 0 : 1;
                setSoftKeys(0, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a move to scene through loading scene 1. The old scene's images are released only
     * when the scene really changes, and re-entering the same scene loads no images, only the
     * extra steps. Example: from scene 2 to 5 gives loadedCount 28 and loadTotal 33; from 5 to 5
     * gives 0 and 5.
     */
    public void changeScene(int scene) {
        lastSceneId = pageMode;
        targetScene = scene;
        if (lastSceneId != scene) {
            releaseScene(lastSceneId);
            Sound.trackId = -1;
        }

        // Scene 1 acts as the loading screen for the target kept in targetScene. Re-entering
        // the same scene loads nothing.
        loadedCount = countScenes(scene);
        loadTotal = adjustCount(scene, loadedCount);
        setScene(1);
        // Entering play clears the canvas effects and GameState before loading starts.
        if (targetScene == 5) {
            canvas.clearEffects();
            GameState.resetState();
        }

        menuOpen = false;
        panelOpen = false;
        clearSoftKeys();
    }

    /**
     * Number of image paths listed for scene, or 0 for ids outside sceneResources or when scene
     * equals lastSceneId.
     */
    private static int countScenes(int scene) {
        if (scene >= 0 && scene < sceneResources.length) {
            int length = sceneResources[scene].length;
            if (scene == lastSceneId) {
                length = 0;
            }

            return length;
        }
        return 0;
    }

    /**
     * Adds the extra loading steps for scene 5 and records them in bonusValue.
     */
    private static int adjustCount(int scene, int count) {
        bonusValue = 0;
        if (scene == 5) {
            bonusValue = 5;
        }

        return count + bonusValue;
    }

    private void drawBar() {
        if (loadTotal <= 0) {
            return;
        }
        GameCanvas.fillScreen(graphics, 0);
        // The gauge is three quarters of the screen width, centred, 15 px above the bottom: on a
        // 240 px screen it is 180 px wide at x 30.
        int width = GameCanvas.screenWidth * 3 >> 2;
        int x = GameCanvas.screenWidth - width >> 1;
        int y = GameCanvas.screenHeight - 10 - 5;
        GameCanvas.drawGauge(graphics, frameCounter, loadTotal, x, y, width, 5, true);
    }

    private void drawHud() {
        drawFloatTexts();
    }

	public static byte sceneKind;

	/**
	 * Scene images by slot, filled by loadNextImage from sceneResources of the target scene.
	 * Drawing code reads fixed slot numbers, so a scene must load every slot it draws.
	 */
	public Image[] images = new Image[40];

	/**
	 * Widths and heights are stored as each image loads, and drawing code reads them instead of
	 * the Image.
	 */
	public static short[] imageWidths = new short[40];

	public static short[] imageHeights = new short[40];

	/**
	 * Sheet of soft key icons side by side; each icon is a fifth of its width, and drawSoftKeys
	 * picks one by index.
	 */
	public static Image softKeyImage;

	public static String[] backgroundPaths =
	{ "/huawen_02.png", "/huawen_04.png", };

	public static int logoIndex;

	public Image bgImage2;

	public Image bottomImage;

	public static String[] textSlots = new String[3];

	/**
	 * Pay messages already sent in the current pay flow. The flow ends when it reaches counter,
	 * and the pay rows start it at 1 to resume after an earlier step.
	 */
	public static int actionMode2 = 0;

	private static String cachedHint;

	public static int menuState;

	public static int pendingAction2;

	public int posX;

	public int posY;

	public static long[] timeValues;

	public static int counter2 = 0;

	public static int lockCount;

	/**
	 * Event run when the message box closes: 26 starts a scene talk, 49 the scroll text, -1 means
	 * none.
	 */
	public static int afterMessageEvent = -1;

	public static int scrollTextLines;

	public static int scrollMargin;

	public static int scrollTextY;

	public static int barWidth;

	public static int state6;

	public static int boxWidth;

	public static int boxHeight;

	public static int dialogMaxWidth;

	public static int dialogMaxHeight;

	public static int dialogCenterX;

	public static int dialogCenterY;

	public static int dialogTargetY;

	public static int talkTextX;

	public static int talkWrapWidth;

	public static int currentQuest;

	public static int questFrameX;

	public static int questFrameY;

	public static int questFrameWidth;

	public static int questFrameHeight;

	public static int listBottom;

	public static int questContentBottom;

	/**
	 * Set by event 8's fight; updatePhaseAction ends that battle as won once six rounds have
	 * passed.
	 */
	public static boolean bossPending;

	public static int baseY = 70;

	public static int stepValue;

	public static boolean eventPending;

	/**
	 * Icon index into softKeyImage for the left soft key; -1 hides it.
	 */
	public static int leftSoftKey = -1;

	public static int rightSoftKey = -1;

	public static int softKeyWidth = 19;

	public static int softKeyHeight = 15;

	public static int frames;

	/**
	 * Top of the 30 px target banner: the top of the screen when the leader is in the lower half
	 * of the view, the bottom otherwise, so the banner does not cover the leader.
	 */
	public static int useMessageY;

	public int originX;

	public int originY;

	public static int cornerX;

	public static int border;

	public static int timerLimit = 60;

	public static int timerLimit2 = 60;

	public static int initialX;

	public static int initialY;

	public int rectX;

	public int rectY;

	public int rectWidth;

	public int rectHeight;

	public int stepX;

	public int stepY;

	public int stepCount;

	public int stepTotal;

	public static int markX;

	public static int markY;

	public static int margin = 4;

	public static int panelTop;

	/**
	 * Battle panel state from setBattleState: -1 choosing a hero, 0 command grid, 1 item or magic
	 * list, 2 attack target, 3 acting, 4 item or magic target, 5 results, 6 escape message.
	 */
	public static int battlePhase;

	public static int bottomY;

	public String[] resultLines = new String[30];

	public static int resultLineCount;

	public static int[] heroMp = new int[4];

	public static int resultScroll;

	public static int dialogBottom;

	public static String[] labelTexts = new String[30];

	public static int emoteIndex = -1;

	public static int entryCount;

	public static int linesPerPage = 3;

	/**
	 * Cycles from -15 to 15, one step per drawn frame; the two key hints show while it is in -15
	 * to -6 and 0 to 9.
	 */
	public byte blinkCounter;

	public static boolean flagC = false;

	public static boolean flagD = false;

	private void loadNextImage()
	{
		// One resource loads per call. Slots below loadedCount come from sceneResources; after
		// that, scene resources are numbered from zero, so frameCounter 12 with loadedCount 10
		// loads scene resource 2.
		if (this.frameCounter < this.loadedCount)
		{
			this.images[this.frameCounter] = GameCanvas.loadImage(this.sceneResources[this.targetScene][this.frameCounter]);
			this.imageWidths[this.frameCounter] = (short) this.images[this.frameCounter].getWidth();
			this.imageHeights[this.frameCounter] = (short) this.images[this.frameCounter].getHeight();
		} else
		{
			if (this.frameCounter < this.loadTotal)
			{
				loadSceneResource(this.mapId, this.frameCounter - this.loadedCount);
			}
		}
		// setScene runs on the call where frameCounter reaches loadTotal, before the final
		// increment.
		if (this.frameCounter >= this.loadTotal)
		{
			setScene(this.targetScene);
		}
		// setScene above resets frameCounter to 0, so this increment leaves it at 1 when the
		// target is entered.
		this.frameCounter++;
	}

	/**
	 * Frees what scene held: leaving play frees the canvas map and tiles, and every scene drops
	 * its image references. A gc request and a 500 ms sleep follow on the calling thread.
	 */
	private void releaseScene(int scene)
	{
		switch (scene)
		{
		case 5:
		{
			this.canvas.freeMap();
			this.canvas.freeTiles();
		}
			break;
		}

		for (int i = 0; i < images.length; i++)
		{
			this.images[i] = null;
		}
		releaseMemory(500);
	}

	/**
	 * Loads the two pattern images that drawPanelFrame and drawTiledRect tile along box edges; a
	 * failure is printed and leaves them unset.
	 */
	private void loadBackgrounds()
	{
		try
		{
			this.bgImage2 = GameCanvas.loadImage(this.backgroundPaths[0]);
			this.bottomImage = GameCanvas.loadImage(this.backgroundPaths[1]);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the game's data tables through Fighter; paintLogoFrame calls it once, after the last
	 * logo.
	 */
	public void loadGameData()
	{

		Fighter.loadMonsterInfo();
		Fighter.loadHeroInfo();
		Fighter.loadItemInfo();
		Fighter.loadMagicInfo();
		Fighter.loadWeaponInfo();
		Fighter.loadAwardInfo();
	}

	private void paintLogo()
	{
		paintLogoFrame();
	}

	/**
	 * Shows each logo image for 1.5 s, centred on white. After the last one, the shared resources
	 * all load in a single frame and the title scene starts.
	 */
	private void paintLogoFrame()
	{
		if (System.currentTimeMillis() - this.startTime > 1500L)
		{
			// loadedCount here is the number of logo images listed for scene 0, so logoIndex stops
			// at the last of them.
			if (this.logoIndex >= this.loadedCount - 1)
			{
				this.softKeyImage = GameCanvas.loadImage("/sign.png");
				GameCanvas.loadFont("/font.bin");

				// sign.png is read as five equal-width icons side by side, so softKeyWidth is one
				// fifth of its width; a 95 px wide sheet gives 19, the default.
				this.softKeyWidth = this.softKeyImage.getWidth() / 5;
				this.softKeyHeight = this.softKeyImage.getHeight();
				// Record 1 is read before loadSoundData, so the saved sound setting is in place
				// when sounds are enabled.
				loadRecord(1);
				loadRecord(2);
				loadDialogResource("/dialog.bin");
				loadSoundData();
				loadRoleNames();
				loadBackgrounds();
				loadGameData();
				changeScene(2);
				return;
			}
			this.startTime = System.currentTimeMillis();
			this.logoIndex += 1;
		}
		int w = this.imageWidths[this.logoIndex], h = this.imageHeights[this.logoIndex];
		this.graphics.setColor(16777215);
		resetClip(this.graphics);
		this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.drawRegion((GameCanvas.screenWidth - w) >> 1, (GameCanvas.screenHeight - h) >> 1, w, h, 0, 0, this.images[this.logoIndex], this.graphics);
	}

	private static void clearBlack()
	{
		graphics.setColor(0);
		resetClip(graphics);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private static void clearScreen(int color)
	{
		graphics.setColor(color);
		resetClip(graphics);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private void drawPanelBackground()
	{
		resetClip(graphics);

		graphics.setColor(2837592);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int n = 27;
		int n2 = GameCanvas.screenWidth / 20;
		panelTop = n + 1;
		int n4 = GameCanvas.screenWidth - 2 * n2;
		// Frame inset by a twentieth of the width at each side and 28 px at top and bottom, plus 6
		// px more at the bottom: on 240 x 320 it starts at 12, 28 and is 216 x 258.
		int n5 = GameCanvas.screenHeight - 2 * panelTop - 6;

		drawFrame(graphics, 0, n2, panelTop, n4, n5);
	}

	/**
	 * Sound choice screen: title 15 at the top and options 16 and 17 40 px left and right of
	 * centre, the selected one in the bright colours.
	 */
	private void drawChoiceScreen()
	{
		drawPanelBackground();

		resetClip(graphics);
		GameCanvas.drawOutlinedString(GameCanvas.getText(15), graphics, GameCanvas.halfWidth, panelTop + 20, 16773632, 6305809, 17);

		int fillColor = (selectedIndex == 0) ? 16773632 : 9077248;
		int outlineColor = (selectedIndex == 0) ? 6305809 : 3415561;
		GameCanvas.drawOutlinedString(GameCanvas.getText(16), graphics, GameCanvas.halfWidth - 40, GameCanvas.halfHeight, fillColor, outlineColor, 17);

		fillColor = (selectedIndex == 1) ? 16773632 : 9077248;
		outlineColor = (selectedIndex == 1) ? 6305809 : 3415561;
		GameCanvas.drawOutlinedString(GameCanvas.getText(17), graphics, GameCanvas.halfWidth + 40, GameCanvas.halfHeight, fillColor, outlineColor, 17);
	}

	private void startScrollText()
	{
		// scrollMargin is the top and bottom margin, a tenth of the screen height. Text starts at the
		// lower margin, so on a 320 px screen the band is 32..288 and the first line starts at
		// 288.
		this.scrollMargin = (GameCanvas.screenHeight / 10);
		// Rows that fit in the band between the margins; a 320 px screen with font height 14 gives
		// 256 / 16 = 16.
		this.scrollTextLines = ((GameCanvas.screenHeight - (this.scrollMargin << 1)) / (GameCanvas.fontHeight + 2));
		this.scrollTextY = (GameCanvas.screenHeight - this.scrollMargin);
		// The text is wrapped to half the screen width into GameCanvas's line buffer, which
		// drawScrollText then reads line by line.
		GameCanvas.splitText(GameCanvas.getText(54), GameCanvas.font, GameCanvas.halfWidth);
		changeScene(6);
	}

	/**
	 * Draws every line from scrollTextY down, skipping those outside the clipped band, and moves
	 * the text up 1 px per frame. Once the y after the last line is above mid screen, the game
	 * returns to the title.
	 */
	private void drawScrollText()
	{
		GameCanvas.fillScreen(graphics, 0);
		graphics.setClip(0, this.scrollMargin, GameCanvas.screenWidth, GameCanvas.screenHeight - (this.scrollMargin << 1));
		int j = this.scrollTextY;
		for (int i = 0; i < GameCanvas.lineCount; i++)
		{
			if ((j + GameCanvas.fontHeight > this.scrollMargin) && (j < GameCanvas.screenHeight - this.scrollMargin))
			{
				GameCanvas.drawTextLine(i, this.graphics, GameCanvas.halfWidth, j, 16777215, 17);
			}
			j += GameCanvas.fontHeight + 2;
		}
		this.scrollTextY -= 1;
		if (j < GameCanvas.halfHeight)
		{
			changeScene(2);
		}
	}

	public static void drawProgressBar(int color, int x, int y, int width, int height, int value, int max)
	{
		if (max <= 0)
		{
			GameCanvas.log("fillRect() maxValue: " + max);
			return;
		}
		resetClip(graphics);
		graphics.setColor(color);
		// Filled part is value * width / max: value 30 of max 120 over 30 px fills 7 px, then a
		// black outline is drawn over the full width.
		int fillWidth = value * width / max;
		graphics.fillRect(x, y, fillWidth, height);
		graphics.setColor(0);
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Paints one frame for pageMode, then draws the main menu, the fade bars and the soft keys on
	 * top. The play scene draws its layers back to front: map, flash, sprites, leader, target
	 * banner, particles, effects, caption, talk box, status, battle panel and float texts, then
	 * the shared menu and foreground.
	 */
	public void render()
	{
		switch (pageMode)
		{
		case 0:
		{
			paintLogo();
		}
			break;
		case 1:
		{
			// Loading toward the logo scene shows plain white instead of a gauge.
			if (this.targetScene == 0)
			{
				GameCanvas.fillScreen(graphics, 16777215);
			} else
			{
				drawBar();
			}
		}
			break;
		case 2:
		{
			clearBlack();
			if (confirmState == 0)
			{
				GameCanvas.drawString(GameCanvas.getText(15), graphics, GameCanvas.halfWidth, GameCanvas.halfHeight, 16777215, 17);
			} else
			{
				drawForeground();
			}
			drawMenu();
		}
			break;
		case 3:
		case 4:
		{
			drawPanelBackground();
			paintDialog(graphics);
		}
			break;
		case 5:
		{
			// The pay prompt replaces the whole play view while it owns input.
			if (autoPlay && (!GameCanvas.paused || currentMenu == itemFrameSet))
			{
				paintPanel();
				return;
			}
			if (panelOpen)
			{
				drawPartyPanel();
			} else
			{
				if (shopOpen)
				{
					drawShop();
				} else
				{
					this.canvas.map.draw(graphics);
					drawFlash();
					this.canvas.drawSprites();
					// The leader is drawn only while GameState is in field or event mode.
					if (GameState.isFieldMode() || GameState.isEventMode())
					{
						GameState.leader.draw(graphics, Camera.offsetX, Camera.offsetY);
					}
					drawSceneLayer();
					// While choosing a target, the banner shows text 18 plus the hero name, and
					// small HP and MP bars float 50 px above that member.
					if (usingItem)
					{
						int cur = this.heroIndexFor(roleIndex);
						this.drawFrame(graphics, 1, 0, useMessageY, GameCanvas.screenWidth, 30);
						resetClip(graphics);
						int barWidth = 30;
						int barHeight = 3;
						int x = 0, y = 0;
						if (cur == 0)
						{
							x = GameState.leader.x;
							y = GameState.leader.y;
						} else
						{
							// Members other than the leader come from GameState.members at hero
							// index minus 1.
							x = GameState.members[cur - 1].x;
							y = GameState.members[cur - 1].y;
						}
						int loc_x = x - Camera.offsetX - (barWidth >> 1);
						int loc_y = y - Camera.offsetY - 50;
						drawProgressBar(0xFF0000, loc_x, loc_y, barWidth, barHeight, heroHp[cur], heroMaxHp[cur]);
						drawProgressBar(0x0000FF, loc_x, loc_y + barHeight + 2, barWidth, barHeight, heroMp[cur], heroMaxMp[cur]);
						GameCanvas.drawString(GameCanvas.getText(18) + Fighter.heroNames[cur], graphics, GameCanvas.halfWidth, useMessageY + 8, 0xFFFFFF, 17);
					}
					this.drawParticles(this.graphics, Camera.offsetX, Camera.offsetY);
					drawEffects(graphics, Camera.offsetX, Camera.offsetY);
					drawCaption();
					drawDialog();
					updateTalk();
					drawEmote();
					GameCanvas.drawStatus(this.graphics, true);
					drawInfoPanel();
					drawFloatTexts();
					// Blinking key hints at the bottom of the screen
					if (!this.animating && !this.infoVisible)
					{
						// The hints alternate while no talk box and no battle panel is shown.
						if (blinkCounter >= -15 && blinkCounter < -5)
						{
							this.graphics.setClip(0, GameCanvas.screenHeight - 30, GameCanvas.screenWidth,
							GameCanvas.halfHeight);
							GameCanvas.drawString("1键百宝囊", this.graphics, GameCanvas.halfWidth, GameCanvas.screenHeight - 24, 0xFF0000, 17);
						} else
						{
							if (blinkCounter >= 0 && blinkCounter < 10)
							{
								this.graphics.setClip(0, GameCanvas.screenHeight - 30,
								GameCanvas.screenWidth, GameCanvas.halfHeight);
								GameCanvas.drawString("3键治愈全员", this.graphics, GameCanvas.halfWidth, GameCanvas.screenHeight - 24, 0xFF0000, 17);
							}
						}
						blinkCounter += 1;

						if (blinkCounter > 15)
							blinkCounter = -15;
					}
				}
			}
			drawMenu();
			drawForeground();
		}
			break;
		case 6:
		{
			drawScrollText();
		}
			break;
		case 8:
		{
			drawChoiceScreen();
		}
		}

		// The main menu is drawn by drawMainMenu in every scene, on top of the scene's own
		// drawing.
		if (menuOpen)
		{
			drawMainMenu();
		}
		drawFade();
		drawSoftKeys(leftSoftKey, rightSoftKey);
	}

	/**
	 * Called with a panel edge height by setBattleState and setPhase; its body is empty.
	 */
	public static void onEvent(int p_0)
	{

	}

	/**
	 * Battle overlay: the info header, the command panel ending dialogBottom above the screen
	 * bottom, and either the result box (state 5) or the item list (state 1).
	 */
	private void drawInfoPanel()
	{
		if (infoVisible)
		{
			drawHeader(graphics, 0);
			drawBattlePanel(graphics, GameCanvas.screenHeight - dialogBottom);
			if (battlePhase == 5)
			{
				// Up to four lines from resultScroll are shown. The arrows mark more text below
				// and text scrolled past above.
				int i = GameCanvas.screenHeight - dialogHeight >> 1;
				int j = i;
				drawFrame(graphics, 2, GameCanvas.screenWidth - bottomY >> 1, i, bottomY, dialogHeight);
				resetClip(graphics);
				for (int k = 0; k < 4; k++)
				{
					int m = k + resultScroll;
					if (m < resultLineCount)
					{
						GameCanvas.drawString(resultLines[m], graphics, GameCanvas.halfWidth, i + 12, 16777215, 17);
						i += GameCanvas.fontHeight + 2;
					}
				}
				if (resultLineCount > 4 + resultScroll)
				{
					drawArrow(graphics, 0, 11706729, GameCanvas.halfWidth, j + 5);
				}
				if (resultScroll > 0)
				{
					drawArrow(graphics, 1, 11706729, GameCanvas.halfWidth, j + dialogHeight - 10);
				}
			} else
			{
				if (battlePhase == 1)
				{
					// The list sits right above the command panel, 128 px wide and bodyHeight
					// tall.
					int i = GameCanvas.screenHeight - dialogBottom - bodyHeight;
					drawEntryList(graphics, labelTexts, GameCanvas.screenWidth - 128 >> 1, i, 128);
				}
			}
		}
	}

	private void drawCaption()
	{
		// The caption stays for the frames while captionTimer counts up to 30, then it is no longer
		// drawn.
		if (captionTimer < 30)
		{
			// The caption is centred 20 px above mid screen in a box captionWidth wide and one
			// font height plus 8 tall.
			int i = GameCanvas.halfHeight - 20;
			drawFrame(graphics, 2, GameCanvas.screenWidth - captionWidth >> 1, i - 4, captionWidth, GameCanvas.fontHeight + 8);
			resetClip(graphics);
			GameCanvas.drawString(caption, graphics, GameCanvas.halfWidth, i, 65280, 17);
			captionTimer++;
		}
	}

	/**
	 * Opens the talk box for entry talkId with lines per page. Calls with two int arguments land
	 * here; calls casting both arguments to byte pick the pay overload startDialog(byte, byte)
	 * instead.
	 */
	public static void startDialog(int talkId, int lines)
	{
		// Ignored while a box is already animating or for ids outside the loaded entries;
		// otherwise the leader stops, play pauses, the fade bars start and drawDialog animates the
		// box.
		if (animating || talkId < 0 || talkId >= entryCount)
		{
			return;
		}
		GameState.stopMove();
		clearSoftKeys();
		animating = true;
		animState = 0;
		boxWidth = 32;
		boxHeight = 32;
		dialogCenterX = GameCanvas.halfWidth;
		// dialogCenterY starts half a box height below the bottom edge, so the box begins off screen.
		dialogCenterY = GameCanvas.screenHeight + (boxHeight >> 1);
		// The dialog box is image 16 plus an 8 px border, with its width capped at the screen
		// width. softKeyImage must already be loaded here, which the logo step does.
		dialogMaxWidth = (imageWidths[16] + 8 > GameCanvas.screenWidth ? GameCanvas.screenWidth : imageWidths[16] + 8);
		dialogMaxHeight = imageHeights[16] + 8;
		barWidth = dialogMaxWidth - 10;
		// Rest position for the box centre: it sits on top of the soft key strip at the bottom of
		// the screen.
		dialogTargetY = GameCanvas.screenHeight - (dialogMaxHeight >> 1) - softKeyImage.getHeight();
		// Text starts 10 px in from the left of the text bar, and lines wrap 30 px narrower than
		// the bar.
		talkTextX = dialogCenterX - (barWidth >> 1) + 10;
		talkWrapWidth = barWidth - 30;
		linesPerPage = lines;

		selectTalk(talkId);
		pause();
		startFadeIn();
	}

	public static int lastDoneQuest = -1;

	/**
	 * Starts closing the talk box: from the text state 3 it moves to state 4, so drawDialog
	 * shrinks the box and slides it out; the emote is hidden and the fade bars shrink.
	 */
	public static void endDialog()
	{
		if (animState == 3)
		{
			animState++;
		}
		emoteIndex = -1;
		startFadeOut();
		setSoftKeys(-1, 3);
	}

	public static void setCurrentQuest(int quest)
	{
		currentQuest = quest;
	}

	public static void setLastDoneQuest(int quest)
	{
		lastDoneQuest = quest;
	}

	public static boolean isQuestActive(int quest)
	{
		// An entry is active only while it has focus and is not yet done; entries up to
		// lastDoneQuest count as done.
		return currentQuest == quest && lastDoneQuest < quest;
	}

	/**
	 * Quests are ordered, so every index up to lastDoneQuest counts as done; lastDoneQuest -1
	 * means none.
	 */
	public static boolean isQuestDone(int quest)
	{
		return quest <= lastDoneQuest;
	}

	public String[][] questLines = new String[16][];

	public static int questWrapWidth;

	public static int questTextX;

	public static int questScrollY;

	public static int questTextBottom;

	/**
	 * Quest frame below listBottom, inset margin + 20 on each side and ending panelTop + 10 above
	 * the screen bottom; text gets 8 px of left padding and 16 px at top and bottom.
	 */
	public void layoutTextPanel()
	{
		questFrameX = margin + 20;
		questFrameY = listBottom + 20;
		questFrameWidth = GameCanvas.screenWidth - (questFrameX << 1);
		questFrameHeight = GameCanvas.screenHeight - questFrameY - panelTop - 10;

		questTextX = questFrameX + 8;
		questWrapWidth = questFrameWidth - 32;
		questScrollY = questFrameY + 16;
		questTextBottom = questFrameY + questFrameHeight - 16;

		// The 16 texts, string ids 26 to 41, are wrapped once to questWrapWidth on the first layout and
		// kept after that.
		if (questLines[0] == null)
		{
			for (int i = 0; i < questLines.length; i++)
			{
				questLines[i] = GameCanvas.wrapText(GameCanvas.font, GameCanvas.getText(26 + i), questWrapWidth);
			}
		}
	}

	/**
	 * Draws quest idx from cury and returns the y after it, so the caller can place more lines
	 * right below the block.
	 */
	public int drawTextBlock(int idx, int curx, int cury)
	{
		if (idx < 0 || idx >= questLines.length)
		{
			GameCanvas.log("================index: " + idx + " ,length: " + questLines.length);
		}

		int length = questLines[idx].length;
		graphics.setClip(0, questFrameY + 16, GameCanvas.screenWidth, questFrameHeight - 32);
		for (int k = 0; k < length; k++)
		{
			// Lines outside the visible band between questScrollY and questTextBottom are skipped but
			// still advance y, so the returned y covers the whole block. A 6 px gap follows each
			// block.
			if ((cury + GameCanvas.fontHeight + 2 < questScrollY) || cury > questTextBottom)
			{
				cury += GameCanvas.fontHeight + 2;
				continue;
			}
			GameCanvas.drawString(questLines[idx][k], graphics, curx, cury, 16777215, 20);
			// Finished entries are struck through
			if (idx <= lastDoneQuest)
			{
				int z = GameCanvas.fontHeight >> 1;
				graphics.setColor(0xff0000);
				graphics.drawLine(curx - 2, cury + z, curx + GameCanvas.font.stringWidth(questLines[idx][k]) + 4, cury + z);
			}
			cury += GameCanvas.fontHeight + 2;
		}
		cury += 2 + 4;
		return cury;
	}

	public static int questsDone;

	/**
	 * Counts how many of GameState flags 32 to 38 are set; drawTextList shows the count as n/7
	 * under quest 8.
	 */
	public void countFlags()
	{
		questsDone = 0;
		for (int k = 0; k < 7; k++)
		{
			if (GameState.checkFlag(k + 32))
			{
				questsDone++;
			}
		}
	}

	/**
	 * 
	 * 绘制选择项列表
	 */
	public void drawTextList(int curx, int cury)
	{
		// Draws the current quest's text, and for quest 8 two extra lines below it;
		// questContentBottom ends at the last drawn y, which handlePanelInput checks before
		// scrolling down.
		questContentBottom = drawTextBlock(currentQuest, curx, cury);

		if (currentQuest == 8)
		{
			GameCanvas.drawString(GameCanvas.getText(137) + questsDone + "/7", graphics, curx, questContentBottom, 16777215, 20);
			questContentBottom += GameCanvas.fontHeight + 2;
			GameCanvas.drawString(GameCanvas.getText(138), graphics, curx, questContentBottom, 16777215, 20);
			questContentBottom += GameCanvas.fontHeight + 2;
		}

		if (questContentBottom > questTextBottom)
		{
			drawArrow(graphics, 0, 11706729, GameCanvas.halfWidth, questFrameY + 5);
		}
		if (questScrollY < questFrameY + 16)
		{
			drawArrow(graphics, 1, 11706729, GameCanvas.halfWidth, questFrameY + questFrameHeight - 5 - 5);
		}
	}

	/**
	 * Fills four enemy slots at random from the monster types whose leader value k (0 to 4) is
	 * positive; if values 1 and 3 are positive, each slot gets monsterTypeId(1) or
	 * monsterTypeId(3).
	 */
	public static void fillRandomGroup()
	{
		GameState.groupSize = 4;
		int idx = 0;
		byte selectId[] = new byte[5];
		for (int k = 0; k < 5; k++)
		{
			if (GameState.leader.valueAt(k) > 0)
				selectId[idx++] = (byte) GameState.monsterTypeId(k);
		}

		for (int k = 0; k < GameState.groupSize; k++)
		{
			int curIdx = GameCanvas.randomInt(idx);
			GameState.groupIds[k] = selectId[curIdx];
		}
	}

	/**
	 * Runs the event GameState.pendingEvent held when a talk box finished sliding out: a scene
	 * talk through startTalk, an award summary, a fight set up in GameState.groupIds, a pay offer
	 * or a popup. Unknown ids do nothing.
	 */
	public static void runEvent(int event)
	{
		switch (event)
		{
		case 1:
		{
			setLastDoneQuest(0);
			startTalk(GameCanvas.getText(139), event);
		}
			break;
		case 0:
		{
			startTalk("", event);
			// Award 0 is granted when this talk's transition returns to phase 0.
			setPendingAction(0);
		}
			break;
		case 23:
		{
			startTalk("", event);
		}
			break;
		case 20:
		{
			startTalk("", event);
		}
			break;
		case 40:
		{
			startTalk("", event);
			setPendingAction(1);
		}
			break;
		case 3:
		{
			showTeamSummary(6);
			// Summary events clear pendingEvent so the same event is not run again.
			GameState.pendingEvent = -1;
		}
			break;
		case 8:
		{
			GameState.groupIds[0] = 60;
			GameState.groupSize = 1;
			bossPending = true;
			GameState.startEncounter(false);
		}
			break;
		case 24:
		{
			setLastDoneQuest(5);
			setCurrentQuest(6);
			showTeamSummary(7);
			GameState.pendingEvent = -1;
		}
			break;
		case 31:
		{
			showTeamSummary(8);
			GameState.pendingEvent = -1;
		}
			break;
		case 22:
		{
			showTeamSummary(13);
			GameState.pendingEvent = -1;
		}
			break;
		case 17:
		{
			showTeamSummary(10);
			GameState.pendingEvent = -1;
			inventorySizes[0] = removeCounted(inventoryIds[0], inventoryAmounts[0], inventorySizes[0], 0);
		}
			break;
		case 45:
		case 46:
		{
			// Event 45 fields monster 77 in slots 0, 2 and 3 with 84 in slot 1; event 46 uses 76
			// and 85.
			int m = 77 + (event == 46 ? -1 : 0);
			GameState.groupIds[0] = (byte) m;
			GameState.groupIds[1] = (byte) (event == 46 ? 85 : 84);
			GameState.groupIds[2] = (byte) m;
			GameState.groupIds[3] = (byte) m;
			GameState.groupSize = 4;
			GameState.startEncounter(false);
		}
			break;
		case 21:
		{
			GameState.groupIds[0] = 83;
			GameState.groupSize = 1;
			GameState.startEncounter(false);
		}
			break;
		case 6:
		{
			fillRandomGroup();
			// Event 6 replaces the third random monster with 57 and queues event 6 again.
			GameState.groupIds[2] = 57;
			GameState.startEncounter(false);
			queueEvent(6);
		}
			break;
		case 19:
		{
			GameState.groupIds[0] = 79;
			GameState.groupIds[1] = 80;
			GameState.groupIds[2] = 81;
			GameState.groupIds[3] = 82;
			GameState.groupSize = 4;
			GameState.startEncounter(false);
		}
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		{
			// Events 10 to 16 put monster 63 + 2n in slot 2: event 12 gives n 2 and monster 67.
			int n = event - 10;
			fillRandomGroup();
			GameState.groupIds[2] = (byte) (63 + (n << 1));
			GameState.startEncounter(false);
		}
			break;
		case 39:
		{
			GameState.groupIds[0] = (byte) GameState.monsterTypeId(0);
			GameState.groupIds[1] = (byte) GameState.monsterTypeId(1);
			GameState.groupSize = 2;
			GameState.startEncounter(false);
		}
			break;
		case 27:
		case 28:

		case 42:
		case 43:
		case 44:
		{
			// Only 42 to 44 show summaries 3 to 5; events 27 and 28 go straight to the readiness
			// check.
			if (event >= 42 && event <= 44)
			{
				showTeamSummary(event - 42 + 3);
			}
			// When GameState is ready, quest 1 is done, talk entry 3 starts and quest 2 becomes
			// current.
			if (GameState.isReady())
			{
				setLastDoneQuest(1);
				startDialog(3, 3);
				setCurrentQuest(2);
			}
			GameState.pendingEvent = -1;
		}
			break;
		case 48:
		{
			startTalk(GameCanvas.getText(142), event);
		}
			break;
		case 49:
		{
			startTalk(GameCanvas.getText(143), event);
			setLastDoneQuest(15);
			afterMessageEvent = event;
		}
			break;
		case 26:
		{
			inventorySizes[0] = removeCounted(inventoryIds[0], inventoryAmounts[0], inventorySizes[0], 1);
			showTeamSummary(11);
			afterMessageEvent = event;
		}
			break;
		case 29:
		{
			startTalk(GameCanvas.getText(140), event);
		}
			break;
		case 47:
		{
			startTalk(GameCanvas.getText(141), event);
			setLastDoneQuest(13);
			setCurrentQuest(14);
		}
			break;
		case 50:
		{
			showTeamSummary(12);
			GameState.pendingEvent = -1;
		}
			break;
		case 51:
		case 52:
		{
			// With flags 24 and 25 both set, the offer is skipped.
			if (isFlagSet((byte) 24) && isFlagSet((byte) 25))
				return;
			actionMode2 = 0;
			if (colCursor == 1)
			{
				if (isDoneFlag((byte) 24) || flagC)
					actionMode2 = 1;
				if (isDoneFlag((byte) 25) || flagD)
					actionMode2 = 1;
			}

			// Byte arguments select the pay prompt for choice 23.
			startDialog((byte) 1, (byte) 23);

		}
			break;
		case 53:
		{
			// Events 53 and 54 open the shop choice popup for equipment (1) or items (0); event 55
			// opens the inn popup.
			openPanelFor(1);
		}
			break;
		case 54:
		{
			openPanelFor(0);
		}
			break;
		case 55:
		{
			setPanelType(3);
		}
			break;
		}
	}

	public static void queueEvent(int event)
	{
		GameState.pendingEvent = event;
		// The event is only recorded here; eventPending marks it to be acted on.
		eventPending = true;
	}

	/**
	 * Runs when a scene talk's title screen ends, before the shutters reopen: the cases move
	 * actors, set GameState event states or queue follow-up events. The camera always ends on the
	 * leader.
	 */
	public void endEvent(int action)
	{
		switch (action)
		{
		case 0:
		{
			GameState.setEventState(3, 4, (byte) 0);
			GameState.leader.setAction(0, true);
		}
			break;
		case 1:
		{
			GameState.removeActor(0);
			setPendingAction(2);
		}
			break;
		case 20:
		{
			GameState.setEventState(3, 4, (byte) 0);
			GameState.setEventState(4, 4, (byte) 0);
			GameState.setEventState(5, 4, (byte) 0);
			GameState.setEventState(6, 4, (byte) 0);
		}
			break;
		case 23:
		{
			GameState.setEventState(3, 4, (byte) 0);
		}
			break;
		case 25:
		{
			queueEvent(25);
			// Event 25 places the leader at a fixed spot, sets its action and queues event 25 for
			// updateEvents.
			GameState.leader.x = 242;
			GameState.leader.y = 252;
			GameState.leader.setAction(1, true);
			GameState.refresh();
		}
			break;
		case 29:
		{
			GameState.setEventState(3, 4, (byte) 0);
		}
			break;
		case 38:
		{
			setPendingAction(9);
		}
			break;
		case 26:
		{
			GameState.spawnObject(45, 240, 140, 1);
			queueEvent(30);
		}
			break;
		case 40:
		{
			GameState.setEventState(3, 4, (byte) 0);
			GameState.leader.setAction(0, true);
		}
			break;
		case 55:
		{
			// Event 55 refills HP and MP of all four heroes.
			for (int k = 0; k < 4; k++)
			{
				heroHp[k] = heroMaxHp[k];
				heroMp[k] = heroMaxMp[k];
			}
		}
			break;
		case 47:
		case 48:
		case 49:
		{
			GameState.setEventState(3, 4, (byte) 0);
			if (action == 49)
			{
				setPendingAction(14);
			}
		}
			break;
		}
		Camera.focusOn(GameState.leader, false);
	}

	/**
	 * Speaker kind to portrait column in images[20]: 1 gives 0, 4 gives 1, 6 gives 2; other
	 * speakers have no portrait (-1).
	 */
	public static int portraitFrame(int talker)
	{
		int frame = -1;
		switch (talker)
		{
		case 1:
			frame = 0;
			break;
		case 4:
			frame = 1;
			break;
		case 6:
			frame = 2;
			break;
		}

		return frame;
	}
    public static byte prevMapId;
    public static int stateTimer;
    public static int loadStep;
    public static int frameCount;
    public static boolean initialized = false;
    public static int loadProgress = 0;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int targetX;
    public static int targetY;
    public static boolean inBattle;
    public static int[] iconStack = {4, 2, 1, 0};
    public static int inputDelay;
    public static int selectedTarget = -1;
    public int animFrame = 0;
    public static int dialogX;
    public static int dialogY;
    public static int dialogStartX;
    public static int dialogStartY;
    public static int dialogStyle;
    public static int slideSpeed;
    public static int growSpeed;
    public static int dialogLeft;
    public static int dialogTop;
    public static int listHeight;
    public static int nameBoxWidth = 70;
    public static int nameBoxHeight;
    public String[] roleNames;
    public static int keyDelay;
    public static int hintTimer;
    public static int menuTop;
    /**
     * Screen y of each visible menu row, filled by openMenu and indexed from 0 at firstVisible;
     * openMenu writes one entry per row, so a menu holds at most 14 rows.
     */
    public static int[] lineY = new int[14];
    /**
     * Six stat values for tab 0: experience, gold, attack, defense, agility, spirit.
     */
    public static int[] statValues = new int[6];
    /**
     * Arrow to light for the last move: [0] for tabs, [1] for members or shop categories; -1 left,
     * 1 right, cleared after one draw.
     */
    public static int[] moveDirection = new int[2];
    public int panelOffset;
    /**
     * True when the party panel or shop must redraw its static parts into Camera.bufferImage; the
     * draw clears it, and later frames copy the buffer.
     */
    public static boolean firstFrame = true;
    public static boolean listShown;
    public static int memberCount;
    public static int memberIndex;
    public int cellGap;
    public static int panelMargin = 4;
    public static int[] heroExp = new int[4];
    public static boolean dialogSuspended;
    /**
     * Rows in the current panel or battle list; lists and scroll bars stop at it.
     */
    public static int itemCountAvail;
    /**
     * Per hero, the four equipped piece ids by slot; -1 is empty.
     */
    public static byte[][] equipment = new byte[4][4];
    public static boolean choiceOpen;
    public static String menuTitle = "";
    public static final byte[] statLabelIds = {72, 73, 74, 75, 76, 77};
    public static boolean frozen = false;

    // Draws a framed box and the black soft key strip at the bottom of the screen.
    private void drawPanel(int x, int y, int width, int height) {
        resetClip(graphics);
        graphics.setColor(196655);
        // The box is inset 3 px and drawn 10 px smaller than given: width 100 gives a 90 px box
        // from x + 3.
        graphics.fillRect(x + 3, y + 3, width - 10, height - 10);
        graphics.setColor(4229562);
        graphics.drawRect(x + 3, y + 3, width - 10, height - 10);
        graphics.setColor(0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, GameCanvas.screenHeight - GameCanvas.fontHeight + 2, GameCanvas.screenWidth, GameCanvas.fontHeight + 3);
        // Soft keys 0 and 1 are drawn with every box and then cleared, so leftSoftKey and
        // rightSoftKey end at -1 and the previous pair is overwritten too.
        setSoftKeys(0, 1);
        drawSoftKeys(leftSoftKey, rightSoftKey);
        clearSoftKeys();
    }

    /**
     * Draws and animates the talk box centred on dialogCenterX and dialogCenterY. In state 3 it
     * adds the speaker portrait and name box above the box and the page text inside.
     */
    private void drawDialog() {
        if (animating && !dialogSuspended) {
            dialogLeft = dialogCenterX - (boxWidth >> 1);
            dialogTop = dialogCenterY - (boxHeight >> 1);
            drawPanel(dialogLeft, dialogTop, boxWidth, boxHeight);
            if (animState == 3) {
                nameBoxHeight = GameCanvas.fontHeight + 8;
                int talker = getTalkerId();
                int frame = portraitFrame(talker);
                int frameWidth = imageWidths[20] / 3;
                short frameHeight = imageHeights[20];
                if (frame >= 0) {
                    GameCanvas.drawRegion(dialogLeft, dialogTop - frameHeight - nameBoxHeight, frameWidth, frameHeight, frame * frameWidth, 0, images[20], graphics);
                }
                resetClip(graphics);
                // Speaker kind n is named by role n - 1 from roleName.bin; kind 98 uses text 19
                // instead.
                String name = roleName(talker - 1);
                if (talker == 98) {
                    name = GameCanvas.getText(19);
                }
                // Speakers without a name get no name box.
                if (!name.equals("")) {
                    int nameBoxX = dialogLeft;
                    int nameBoxY = dialogTop - nameBoxHeight;
                    nameBoxWidth = GameCanvas.font.stringWidth(name) + 20;
                    drawPanel(nameBoxX, nameBoxY, nameBoxWidth, nameBoxHeight);
                    int textX = nameBoxX + (nameBoxWidth >> 1);
                    int textY = nameBoxY + (nameBoxHeight - GameCanvas.fontHeight >> 1);
                    resetClip(graphics);
                    GameCanvas.drawString(name, graphics, textX, textY, 16777215, 17);
                }
                int textHeight = (GameCanvas.fontHeight + 2) * 3 - 2;
                // Same precedence rule: (boxHeight - textHeight) / 2 centres the three lines,
                // then 5 px more pushes them down.
                int textTop = dialogTop + (boxHeight - textHeight >> 1) + 5;
                drawTalkLines(graphics, talkTextX, textTop, 20);
            }
            // Phases 0-2 slide in and open the box, 3 shows text, 4-6 close it and slide out.
            switch (animState) {
                case 0:
                    dialogCenterY -= slideSpeed;
                    if (dialogCenterY < dialogTargetY) {
                        dialogCenterY = dialogTargetY;
                        animState++;
                    }
                    break;
                case 1:
                    boxHeight += growSpeed;
                    if (boxHeight > dialogMaxHeight) {
                        boxHeight = dialogMaxHeight;
                        animState++;
                    }
                    break;
                case 2:
                    boxWidth += growSpeed;
                    if (boxWidth > dialogMaxWidth) {
                        boxWidth = dialogMaxWidth;
                        animState++;
                        setSoftKeys(4, 2);
                    }
                    break;
                case 4:
                    boxWidth -= growSpeed;
                    if (boxWidth < 32) {
                        boxWidth = 32;
                        animState++;
                    }
                    break;
                case 5:
                    boxHeight -= growSpeed;
                    if (boxHeight < 32) {
                        boxHeight = 32;
                        animState++;
                    }
                    break;
                case 6:
                    dialogCenterY += slideSpeed;
                    // Hides only once the whole box is below the screen, then resumes play and
                    // passes the current event id to runEvent.
                    if (dialogCenterY > GameCanvas.screenHeight + (boxHeight >> 1)) {
                        animating = false;
                        resume();
                        runEvent(GameState.pendingEvent);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empty string for indices outside roleNames, and before loadRoleNames has read them.
     */
    private String roleName(int index) {
        if (roleNames != null && index >= 0 && index < roleNames.length) {
            return roleNames[index];
        }
        return "";
    }

    /**
     * roleName.bin holds a count followed by that many UTF strings; on a read error the entries
     * not yet read stay null.
     */
    public void loadRoleNames() {
        try {
            InputStream resourceAsStream = "/heroInfo.bin".getClass().getResourceAsStream("/roleName.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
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

    /**
     * Only sets GameCanvas.paused. update stops and float texts, effects and particles freeze, but
     * render keeps drawing.
     */
    public static void pause() {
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

    /**
     * Logic tick: a queued sound plays first, even while paused. Then loading scene 1 loads a
     * step, and play scene 5 updates the world and either the battle or the events. The frame and
     * delay counters advance only when the tick was not cut short.
     */
    public void update() {
        applyPendingSound();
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
                // In battle, the pay prompt stops the battle logic while the world still updates.
                if (inBattle) {
                    if (!autoPlay) {
                        updateBattle();
                    }
                    break;
                }
                updateEvents();
                break;
            default:
                break;
        }
        frameCount++;
        keyDelay--;
        hintTimer--;
    }

    /**
     * Acts on the event queued by queueEvent, off battle maps only. It starts the event's talk,
     * marks it done in GameState and moves the quest pointers; eventPending is cleared afterwards
     * whichever event it was.
     */
    public void updateEvents() {
        if (!isBattleMap(mapId) && eventPending) {
            // This first pass sets the event state for events 32 to 38 even while a dialog is
            // active.
            switch (GameState.pendingEvent) {
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                    GameState.setEventState(3, 4, (byte) 0);
                    break;
                case 38:
                    GameState.setEventState(3, 4, (byte) 0);
                    break;
                default:
                    break;
            }
        }
        // While a dialog is active nothing more happens and the event stays pending.
        if (GameCanvas.isDialogActive()) {
            return;
        }
        // On map 31 with flag 25 set and flag 56 not, walking below y 130 queues event 56.
        if (mapId == 31 && GameState.checkFlag(25) && !GameState.checkFlag(56) && GameState.leader.y > 130) {
            queueEvent(56);
        }
        if (!isBattleMap(mapId) && eventPending) {
            int event = GameState.pendingEvent;
            // pendingEvent is cleared before the talk starts, so each queued event runs once.
            GameState.pendingEvent = -1;
            switch (event) {
                case 0:
                    startDialog(GameState.pickDialog(3, 19, 1), 3);
                    GameState.markEventDone(0);
                    break;
                case 20:
                    startDialog(14, 3);
                    GameState.markEventDone(20);
                    setLastDoneQuest(11);
                    setCurrentQuest(12);
                    break;
                case 25:
                    {
                        // Event 25 needs GameState.pendingDialogId; without one the event is
                        // dropped, since eventPending is cleared below.
                        if (GameState.pendingDialogId >= 0) {
                            startDialog(GameState.pendingDialogId, 3);
                            GameState.markEventDone(25);
                            setCurrentQuest(7);
                            GameState.pendingDialogId = -1;
                        }
                        break;
                    }
                case 29:
                    if (!GameState.checkFlag(29)) {
                        startDialog(GameState.pickDialog(3, 20, 1), 3);
                        GameState.markEventDone(29);
                        setLastDoneQuest(3);
                        setCurrentQuest(4);
                    }
                    break;
                case 30:
                    startDialog(12, 3);
                    GameState.markEventDone(30);
                    setCurrentQuest(11);
                    break;
                case 31:
                    if (!GameState.checkFlag(31)) {
                        startDialog(9, 3);
                        GameState.markEventDone(31);
                        setLastDoneQuest(7);
                        setCurrentQuest(8);
                    }
                    break;
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                    GameState.markEventDone(event);
                    GameState.setEventState(3, 4, (byte) 0);
                    break;
                case 38:
                    startDialog(10, 3);
                    GameState.markEventDone(38);
                    GameState.setEventState(3, 4, (byte) 0);
                    setLastDoneQuest(8);
                    setCurrentQuest(9);
                    break;
                case 40:
                    startDialog(GameState.pickDialog(3, 20, 1), 3);
                    GameState.markEventDone(40);
                    break;
                case 47:
                    startDialog(15, 3);
                    GameState.markEventDone(47);
                    break;
                case 48:
                    startDialog(16, 3);
                    GameState.markEventDone(48);
                    break;
                case 49:
                    startDialog(17, 3);
                    GameState.markEventDone(49);
                    break;
                case 56:
                    startDialog(8, 3);
                    GameState.markEventDone(56);
                    break;
                default:
                    break;
            }
            eventPending = false;
        }
    }

    /**
     * Hides both soft keys; the saved previous pair is left as it is.
     */
    public static void clearSoftKeys() {
        leftSoftKey = -1;
        rightSoftKey = -1;
    }

    /**
     * Saves the current pair first, so one restore from prevLeftSoftKey and prevRightSoftKey
     * undoes only the last call.
     */
    public static void setSoftKeys(int left, int right) {
        prevLeftSoftKey = leftSoftKey;
        prevRightSoftKey = rightSoftKey;
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Draws icon left at the bottom-left corner and right at the bottom-right, each one
     * softKeyWidth cell of softKeyImage; -1 skips that side.
     */
    private static void drawSoftKeys(int left, int right) {
        if (!GameCanvas.showSoftKeys) {
            return;
        }
        resetClip(graphics);
        if (left != -1) {
            GameCanvas.drawRegion(0, GameCanvas.screenHeight - softKeyHeight, softKeyWidth, softKeyHeight, softKeyWidth * left, 0, softKeyImage, graphics);
        }
        if (right != -1) {
            GameCanvas.drawRegion(GameCanvas.screenWidth - softKeyWidth, GameCanvas.screenHeight - softKeyHeight, softKeyWidth, softKeyHeight, softKeyWidth * right, 0, softKeyImage, graphics);
        }
    }

    /**
     * Opens menu: resets the cursor, sets its soft keys, lays out its rows and makes it
     * currentMenu. Reopening the menu already shown does nothing.
     */
    public static void openMenu(byte[] menu) {
        if (menuOpen && menu == currentMenu) {
            return;
        }
        GameCanvas.showSoftKeys = true;
        GameCanvas.clearKeys();
        clearSoftKeys();
        // The last entry is the title, so it is not counted as a row.
        itemCount = menu.length - 1;
        selectedIndex = 0;
        if (menu == mainMenuItems) {
            leftSoftKey = 0;
            if (!hasRecord(0)) {
                setSoftKeys(0, -1);
            }
        } else if (menu == pauseMenuItems) {
            setSoftKeys(0, 1);
        } else if (menu == soundMenuItems) {
            selectedIndex = soundOn ? 0 : 1;
            setSoftKeys(0, 1);
        } else if (menu == saveMenuItems || menu == loadMenuItems) {
            setSoftKeys(0, 1);
        }
        // Visible rows: as many as fit in menuAreaHeight less one, capped by itemCount, centred on
        // the screen; the main menu instead shows three rows at the very bottom.
        visibleLines = Math.min(menuAreaHeight / lineHeight - 1, itemCount);
        menuTop = GameCanvas.halfHeight - (visibleLines >> 1) * lineHeight;
        if (menu == mainMenuItems) {
            visibleLines = 3;
            menuTop = GameCanvas.screenHeight - visibleLines * lineHeight;
        }
        // Opening a menu during play pauses the game.
        if (pageMode == 5) {
            pause();
        }
        firstVisible = scrollStart(selectedIndex, visibleLines, itemCount);
        int y = menuTop;
        for (int index = 0; index < itemCount; index++) {
            lineY[index] = y;
            y += lineHeight;
        }
        menuOpen = true;
        currentMenu = menu;
        updateTitle(menu);
        // The pause list is drawn and driven by party panel tab 5, so it does not take keys as a
        // menu.
        if (menu == pauseMenuItems) {
            menuOpen = false;
        }
    }

    // The last entry of a menu is the text id of its title; zero or less means no title.
    public static boolean hasTitle(byte[] menu) {
        // A null menu has no title.
        if (menu == null) {
            return false;
        }
        return menu[menu.length - 1] > 0;
    }

    /**
     * currentMenu must already be menu, as openMenu sets it before calling; pay list titles come
     * from dialogTexts, the others from the text table.
     */
    public static void updateTitle(byte[] menu) {
        byte titleId = menu[menu.length - 1];
        if (titleId > 0) {
            if (currentMenu == itemFrameSet) {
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
        // Examples: selected 5, visible 4, count 10 gives 3; selected 9 gives 10 - 4 = 6; count 3
        // with visible 4 gives 0.
        return visible >= count ? 0 : selected - (visible >> 1) <= 0 ? 0 : selected + (visible >> 1) >= count ? count - visible : selected - (visible >> 1);
    }

    /**
     * Draws list menus other than the main and pause menus: a panel above menuTop, a highlight bar
     * for general menus, the rows from firstVisible and the title.
     */
    private void drawMenu() {
        if (currentMenu != pauseMenuItems && currentMenu != mainMenuItems && currentMenu != null) {
            resetClip(graphics);
            int top = menuTop - lineHeight - 8 - 10;
            int height = (visibleLines + 1) * lineHeight + 28;
            firstVisible = scrollStart(selectedIndex, visibleLines, itemCount);
            if (currentMenu != itemFrameSet) {
                // General menus span 8 px past both screen edges, so only the top and bottom
                // borders show.
                drawPanel(-8, top, GameCanvas.screenWidth + 16, height);
                graphics.setColor(745602);
                graphics.fillRect(0, lineY[selectedIndex - firstVisible] - 2, GameCanvas.screenWidth, GameCanvas.fontHeight + 4);
            } else {
                drawPanel(8, top, GameCanvas.screenWidth - 16, height);
            }
            for (int index = firstVisible; index < firstVisible + visibleLines; index++) {
                if (currentMenu == itemFrameSet) {
                    int color = 65535;
                    // Only the first four entries can be disabled. slotA shifts which option
                    // ids they map to.
                    if (index < 4 && isFlagSet((byte) (slotA + index))) {
                        color = 5592405;
                        if (index == selectedIndex) {
                            color = 16711680;
                        }
                    } else if (index == selectedIndex) {
                        color = 16766548;
                    }
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    GameCanvas.drawString(dialogTexts[currentMenu[index]], graphics, GameCanvas.halfWidth, lineY[index - firstVisible], color, 17);
                } else {
                    GameCanvas.drawOutlinedString(GameCanvas.getText(currentMenu[index]), graphics, GameCanvas.halfWidth, lineY[index - firstVisible], 65535, 511, 17);
                }
            }
            if (hasTitle(currentMenu)) {
                GameCanvas.drawOutlinedString(menuTitle, graphics, GameCanvas.halfWidth, menuTop - lineHeight - 8, 65535, 511, 17);
            }
        }
    }

    /**
     * Requests a gc and blocks the calling thread for millis.
     */
    public static void releaseMemory(int millis) {
        System.gc();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            GameCanvas.log("releasePage  sleep error");
            ex.printStackTrace();
        }
    }

    /**
     * Tab 1 cycles over three item types, the other tabs over party members.
     */
    public void countEntries() {
        memberCount = currentTab == 1 ? 3 : partySize();
    }

    /**
     * Party panel keys, ignored while inputDelay is nonzero. With focus on the tabs, keys 1 and 2
     * change tab, 56 enters the tab and 64 closes the panel; inside a tab, 64 goes back to the
     * tabs.
     */
    public void handlePanelInput() {
        if (inputDelay != 0) {
            return;
        }
        if (panelFocus == 0) {
            if (GameCanvas.isKeyPressed(1)) {
                // Key 1 moves to the previous tab (switchTab(1)), key 2 to the next.
                switchTab(1);
            } else if (GameCanvas.isKeyPressed(2)) {
                switchTab(0);
            } else if (GameCanvas.isKeyPressed(56)) {
                panelFocus = 1;
                memberIndex = 0;
                countEntries();
                setSoftKeys(-1, 1);
            } else if (GameCanvas.isKeyPressed(64)) {
                resetMenus();
            }
        } else {
            if (choiceOpen) {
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
                            if (listShown && itemCountAvail > 0) {
                                selectedIndex = selectedIndex == 0 ? itemCountAvail - 1 : selectedIndex - 1;
                                if (currentTab != 0 && listIds != null) {
                                    setInfoFor(currentTab - 1, listIds[selectedIndex], 28);
                                }
                            }
                        } else if (GameCanvas.isKeyPressed(8)) {
                            if (listShown && itemCountAvail > 0) {
                                selectedIndex = (selectedIndex + 1) % itemCountAvail;
                                if (currentTab != 0 && listIds != null) {
                                    setInfoFor(currentTab - 1, listIds[selectedIndex], 28);
                                }
                            }
                        } else if (GameCanvas.isKeyPressed(16)) {
                            // Confirm in a tab: tab 2 opens the equipment choice for the selected
                            // slot, tab 1 uses an item, tab 3 casts a field magic.
                            if (currentTab == 2) {
                                openChoiceList(heroIndexFor(memberIndex), 1, selectedIndex);
                            } else if (currentTab == 1) {
                                // Item 31 teleports to map 0 at 382, 512 and is used up; on maps 0
                                // and 1 it shows message 21 instead.
                                if (listIds[selectedIndex] == 31) {
                                    if (mapId != 0 && mapId != 1) {
                                        resetMenus();
                                        GameState.teleport(0, 382, 512, 0);
                                        inventorySizes[0] = removeCounted(inventoryIds[0], inventoryAmounts[0], inventorySizes[0], listIds[selectedIndex]);
                                        break;
                                    }
                                    showMessage(21);
                                    break;
                                }
                                // Only usage kinds 1 and 3 can be used from the panel; other items
                                // show message 22.
                                int kind = Fighter.getItemInfoValue(listIds[selectedIndex], 1);
                                if (kind != 1 && kind != 3) {
                                    showMessage(22);
                                } else {
                                    startUse(0, listIds[selectedIndex]);
                                }
                            } else if (currentTab == 3) {
                                byte skill = listIds[selectedIndex];
                                // Magic type 0 works in the field if the caster has the MP
                                // (message 64 if not); other types show message 22.
                                if (Fighter.getMagicInfoValue(skill, 0) == 0) {
                                    int cost = Fighter.getMagicInfoValue(skill, 1);
                                    int member = heroIndexFor(memberIndex);
                                    if (cost > heroMp[member]) {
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
                            if (GameCanvas.isKeyHeld(4)) {
                                // Scrolling up adds 8 while below questFrameY + 16, so it can
                                // overshoot by up to 7. The break means the down key is not
                                // checked on the same frame.
                                if (questScrollY < questFrameY + 16) {
                                    questScrollY += 8;
                                }
                                break;
                            }
                            // Scrolling down is allowed only while the content still extends past
                            // questTextBottom.
                            if (GameCanvas.isKeyHeld(8) && questContentBottom > questTextBottom) {
                                questScrollY -= 8;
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

    /**
     * Switches to target choice with the leader preselected: the panel closes, the banner is
     * placed away from the leader and the game pauses until the use ends or is cancelled.
     */
    private void startUse(int type, int id) {
        usingItem = true;
        roleIndex = 0;
        useType = type;
        useId = id;
        updateRole();
        resetMenus();
        setSoftKeys(-1, 1);
        useMessageY = GameState.leader.y - Camera.offsetY > GameCanvas.halfHeight ? 0 : GameCanvas.screenHeight - 30;
        pause();
    }

    /**
     * Opens the party panel on tab with focus on the tab row; firstFrame makes drawPartyPanel
     * rebuild its cached background.
     */
    public static void openPanel(int tab) {
        panelFocus = 0;
        currentTab = tab;
        panelOpen = true;
        firstFrame = true;
        memberIndex = 0;
        selectedIndex = 0;
        setSoftKeys(0, 1);
    }

    /**
     * Direction 0 moves to the next tab, any other value to the previous one, wrapping over six
     * tabs; moveDirection[0] lights the matching arrow for one frame.
     */
    public void switchTab(int direction) {
        if (direction == 0) {
            currentTab = currentTab == 5 ? 0 : currentTab + 1;
            moveDirection[0] = 1;
        } else {
            currentTab = currentTab == 0 ? 5 : currentTab - 1;
            moveDirection[0] = -1;
        }
        refreshTab();
    }

    /**
     * Reloads the tab's content for member 0; the quest tab also recounts flags and scrolls back
     * to the top.
     */
    public void refreshTab() {
        if (currentTab == 0) {
            buildStats(0);
        } else {
            loadEntries(currentTab - 1, 0, 0);
        }
        if (currentTab == 4) {
            countFlags();
        }
        memberIndex = 0;
        countEntries();
        firstFrame = true;
        if (currentTab == 4) {
            questScrollY = questFrameY + 16;
            layoutTextPanel();
        }
    }

    public static int partySize() {
        int count = 0;
        for (int index = 0; index < GameState.teamOrder.length; index++) {
            if (GameState.teamOrder[index] != -1) {
                count++;
            }
        }
        // Counts the filled party slots plus one member not held in GameState.teamOrder; a party of {2, -1,
        // -1} gives 2.
        return count + 1;
    }

    /**
     * Fills statValues and labelTexts for hero member at its level: experience, gold, then attack,
     * defense, agility and spirit with equipment bonuses added through Fighter.
     */
    public static void buildStats(int member) {
        int level = roleLevels[member];
        statValues[0] = heroExp[member];
        statValues[1] = gold;
        int weaponBonus = Fighter.getWeaponBaseValue(equipment[member][0]);
        int armorBonus = Fighter.getWeaponBaseValue(equipment[member][1]);
        // Slot 2 feeds addMagic and slot 3 feeds addSpeed, so slot order differs from stat
        // order.
        int charmBonus = Fighter.getWeaponBaseValue(equipment[member][2]);
        int bootsBonus = Fighter.getWeaponBaseValue(equipment[member][3]);
        int attack = Fighter.addAttack(Fighter.getHeroInfoValue(member, level, 3), weaponBonus);
        int defense = Fighter.addDefense(Fighter.getHeroInfoValue(member, level, 4), armorBonus);
        int agility = Fighter.addSpeed(Fighter.getHeroInfoValue(member, level, 5), bootsBonus);
        int spirit = Fighter.addMagic(Fighter.getHeroInfoValue(member, level, 6), charmBonus);
        statValues[2] = attack;
        statValues[3] = defense;
        statValues[4] = agility;
        statValues[5] = spirit;
        int nextLevelExp = Fighter.getHeroInfoValue(member, level, 0);
        for (int index = 0; index < 6; index++) {
            if (index == 0) {
                // The experience line shows current over the next level's threshold; the other
                // lines show a single value.
                labelTexts[index] = new StringBuffer().append(GameCanvas.getText(statLabelIds[index])).append(statValues[index]).append("/").append(nextLevelExp).toString();
            } else {
                labelTexts[index] = new StringBuffer().append(GameCanvas.getText(statLabelIds[index])).append(statValues[index]).toString();
            }
        }
        // Six stat rows make up the tab 0 list.
        itemCountAvail = 6;
    }

    public void switchMember(int direction) {
        if (direction == 0) {
            // Members wrap over 0 to memberCount - 1.
            memberIndex = memberIndex == memberCount - 1 ? 0 : memberIndex + 1;
            moveDirection[1] = 1;
        } else {
            memberIndex = memberIndex == 0 ? memberCount - 1 : memberIndex - 1;
            moveDirection[1] = -1;
        }
        refreshMember();
    }

    /**
     * Tab 1 lists the items of type memberIndex (0 to 2); tabs 2 and 3 load the member's equipment
     * and magic. Other tabs have nothing to reload.
     */
    public void refreshMember() {
        switch (currentTab) {
            case 0:
                buildStats(heroIndexFor(memberIndex));
                break;
            case 1:
                loadEntries(0, memberIndex, 0);
                break;
            case 2:
                loadEntries(1, 0, heroIndexFor(memberIndex));
                break;
            case 3:
                loadEntries(2, 0, heroIndexFor(memberIndex));
                break;
            default:
                return;
        }
    }

    /**
     * Status panel backdrop: background fill, tiled panel image, frame and the top tab strip.
     * drawPartyPanel calls it with the buffer graphics on a first frame.
     */
    public void drawStatusPanel(Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(2837592);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int headerHeight = 27;
        int margin = panelMargin;
        panelTop = headerHeight + 1;
        int width = GameCanvas.screenWidth - 2 * margin;
        int height = GameCanvas.screenHeight - 2 * panelTop + 10;
        drawBackground(graphics, margin, panelTop, width, height);
        drawFramedBox(graphics, 0, margin, panelTop, width, height, false);
        drawTopBar(graphics);
    }

    // Tiles background image 16 vertically over the given area.
    public void drawBackground(Graphics graphics, int x, int y, int width, int height) {
        // Tile count rounds up, so height 100 with 30 px tiles draws 4 tiles, and the clip cuts
        // the last one.
        graphics.setClip(x + 2, y + 2, width - 4, height - 4);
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

    /**
     * direction -1 lights the left arrow, 1 the right one, 0 neither; the left arrow uses
     * transform 1 and the right one transform 0.
     */
    public void drawArrows(Graphics graphics, int firstX, int secondX, int y, int direction) {
        int firstActive = direction == -1 ? 1 : 0;
        int secondActive = direction == 1 ? 1 : 0;
        drawUIUnit(graphics, 1 + firstActive, firstX, y, 1);
        drawUIUnit(graphics, 1 + secondActive, secondX, y, 0);
    }
	public static byte returnScene;
	public static byte menuPhase;

	public static String[] captions = new String[3];
	public static int menuTick = 0;
	public int iconWidth;
	public int iconHeight;
	public static int cellWidth = 60;
	public static int cellHeight = 60;
	public static int firstTab;
	public int[] tabArrows = new int[3];
	public int[] lowerArrows = new int[3];
	public int labelRowY;
	public int blockX;
	public int blockY;
	public int iconCenterX;
	public int hpTextX;
	public int mpTextX;
	public int hpBarX;
	public int hpBarY;
	public int mpBarX;
	public int mpBarY;
	public static boolean lowerArrowsVisible;
	public int scrollBarX;
	public int scrollBarY;
	public int scrollBarHeight;
	public static int unitRowX;
	public static int unitRowY;
	public static int listBoxLeft;
	public static int listBoxTop;
	public static int listBoxHeight;
	public static int btnStartX;
	public static int btnStartY;
	public static int btnWidth;
	public static int btnHeight;
	public static int btnCount;
	/**
	 * Tab cells that fit on the top bar between the two arrows, set by drawTopBar.
	 */
	public static int visibleCols;
	public static int tabStripHeight;
	public static int startX;
	/**
	 * Colours of three rounded rectangles drawn inside every frame, outer to inner.
	 */
	public static final int[] borderColors = new int[]
	{ 0x3E3A10, 0x796A33, 0x000000 };
	public int centerSlotX;
	public int centerSlotY;

	// 每4个字节为一个单元：宽、高、源图x、源图y
	public static final byte[] unitData =
	{
	33, 6, 0, 0,
	11, 15, 0, 6,
	11, 15, 11, 6,
	11, 13, 22, 6,
	19, 13, 0, 22,
	11, 9, 21, 19,
	11, 9, 21, 28,
	15, 24, 0, 35, };

	public int unitIconWidth;
	/**
	 * Description shown in the info strip; infoX scrolls it when it is wider than the strip.
	 */
	public static String infoText = "";
	public static int infoX;
	public static int infoWidth;
	public static int visibleRows;
	public int textX2;
	public int textY;
	/**
	 * Piece ids behind the choice popup rows; -1 marks the unequip row or the single empty row.
	 */
	public static byte[] choiceIds = new byte[20];
	public static int choiceIndex;
	public static int choiceWidth = 80;
	public static int choiceHeight = 60;

	/**
	 * First frame: draws the static parts of the current tab into Camera.bufferImage. Every frame:
	 * copies the buffer, then draws arrows, the tab strip, the tab's live content, the list with
	 * its scroll bar and the choice popup.
	 */
	public void drawPartyPanel()
	{
		// 第一帧先画到缓存图上
		Graphics g2 = firstFrame ? Camera.bufferGraphics : graphics;

		if (firstFrame)
		{
			iconWidth = getUnitWidth(1);
			iconHeight = getUnitHeight(1);
			tabArrows[2] = 27 - iconHeight >> 1;
			listShown = false;
			lowerArrowsVisible = false;

			drawStatusPanel(g2);

			switch (currentTab)
			{
				case 0:
					drawMainScreen(g2);
					break;

				case 1:
					drawUnitRow(g2);
					break;

				case 2:
					drawDetailScreen(g2);
					break;

				case 3:
					drawListScreen(g2);
					break;

				case 4:
					drawRectScreen(g2);
					break;

				case 5:
					layoutButtons(g2);
					break;
			}

			firstFrame = false;
		}

		GameCanvas.drawImage(Camera.bufferImage, 0, 0, 20, graphics);
		// Frame parity moves the arrows 1 px every other frame; with focus inside a tab the tab
		// arrows stop, and the member arrows stop while focus is on the tabs.
		int i = blinkTick % 2;
		int i2 = i;
		blinkTick++;

		if (panelFocus == 1)
		{
			i = 0;
		}
		tabArrows[0] = 0;
		tabArrows[1] = GameCanvas.screenWidth - iconWidth;
		drawArrows(graphics, tabArrows[0] + i, tabArrows[1] - i, tabArrows[2], moveDirection[0]);
		if (moveDirection[0] != 0)
		{
			moveDirection[0] = 0;
		}

		if (lowerArrowsVisible)
		{
			if (panelFocus == 0)
			{
				i2 = 0;
			}
			drawArrows(graphics, lowerArrows[0] + i2, lowerArrows[1] - i2, lowerArrows[2], moveDirection[1]);

			if (moveDirection[1] != 0)
			{
				moveDirection[1] = 0;
			}
		}
		// 顶部的横向菜单
		firstTab = scrollStart(currentTab, visibleCols, 6);
		int tabX = startX;
		int menuHeight = imageHeights[25] / 6;
		int menuWidth = imageWidths[25] >> 1;
		int tabIndex = 0;
		for (int j = firstTab; j < (firstTab + visibleCols); j++)
		{
			int tx = (imageWidths[2] - imageWidths[22]) >> 1;
			int menuTY = 0;
			if (currentTab == j)
			{
				GameCanvas.drawImage(images[22], tabX + tx, menuTY, 20, graphics);
				tabIndex = 0;
			}
			else
			{
				tabIndex = 1;
			}
			// With focus inside a tab every label is drawn unselected.
			if (panelFocus == 1) tabIndex = 1;
			int ty = (27 - menuHeight) >> 1;
			GameCanvas.drawRegion(tabX + ((imageWidths[2] - menuWidth) / 2), ty, menuWidth, menuHeight, menuWidth * tabIndex, menuHeight * j, images[25], graphics);
			tabX += imageWidths[2];
		}

		// 根据不同菜单项目，进行不同的绘制
		switch (currentTab)
		{
			case 0:
				drawMainPanel(graphics);
				break;
			case 1:
			{
				resetClip(graphics);
				int teamX = unitRowX;
				int teamY = unitRowY;
				int frameHeight = imageHeights[26] >> 1;
				int frameWidth = imageWidths[26] / 7;
				for (int team = 0; team < 3; team++)
				{
					// Tab 1's three type icons: the one at memberIndex is highlighted only while
					// focus is inside the tab.
					int state = panelFocus == 0 ? 1 : (team == memberIndex ? 0 : 1);
					GameCanvas.drawRegion(teamX + (imageWidths[2] - frameWidth) / 2, teamY + (imageHeights[2] - 27 - frameHeight >> 1), frameWidth, frameHeight, frameWidth * team, frameHeight * state, images[26], graphics);
					teamX += imageWidths[2];
				}
			}
				break;
			case 2:
				drawMainPanel(graphics);
				break;
			case 3:
				drawMainPanel(graphics);
				break;
			case 4:
				drawMainPanel(graphics);
				drawTextList(questTextX, questScrollY);
				break;
			case 5:
			{
				// Tab 5 lists the pause menu rows; the selected row is marked only while the tab
				// has focus and the pause menu is current.
				firstVisible = scrollStart(selectedIndex, btnCount, itemCount);

				int rowY = btnStartY;
				for (int row = firstVisible; row < (firstVisible + btnCount); row++)
				{
					resetClip(graphics);
					int color2 = 0x555555;
					if ((panelFocus == 1) && (currentMenu == pauseMenuItems))
					{
						color2 = 0xFFFFFF;
					}
					GameCanvas.drawString(GameCanvas.getText(pauseMenuItems[row]), graphics, GameCanvas.halfWidth, rowY + 4, color2, 17);
					if ((panelFocus == 1) && (row == selectedIndex) && (currentMenu == pauseMenuItems))
					{
						drawUIUnit(graphics, 4, btnStartX - getUnitWidth(4) - 4, rowY + ((btnHeight - getUnitWidth(4)) >> 1), 0);
					}
					rowY += btnHeight + 2;
				}
			}
				break;
		}

		// 下层窗口：文字列表与滚动条
		if (listShown)
		{
			if (itemCountAvail > 0)
			{
				// Equipment rows are indented 40 px to leave room for the slot icons drawTextRows
				// adds.
				int textIndent = currentTab == 2 ? 40 : 20;
				textX2 = listBoxLeft + textIndent;
				textY = listBoxTop + 12;

				// Example: listBoxHeight 120 with fontHeight 18 gives (120 - 20) / 20 = 5 rows.
				visibleRows = (listBoxHeight - 20) / (GameCanvas.fontHeight + 2);
				int firstVisible2 = scrollStart(selectedIndex, visibleRows, itemCountAvail);
				drawTextRows(labelTexts, textX2, textY, scrollBarX - 10, firstVisible2, selectedIndex, visibleRows, 20);
				// A negative id in listIds means the row has no description text. selectedIndex
				// must stay below 30.
				if ((currentTab != 0 && listIds[selectedIndex] >= 0)
				|| (choiceOpen && choiceIds[choiceIndex] >= 0))
				{
					drawInfoText(28, listTop, GameCanvas.screenWidth - 56);
				}

			}
			drawScrollBar(graphics, scrollBarX, scrollBarY, scrollBarHeight, selectedIndex, itemCountAvail);
		}

		// 弹出框
		if (choiceOpen)
		{
			drawChoiceList(GameCanvas.screenWidth - choiceWidth >> 1, GameCanvas.screenHeight - choiceHeight >> 1, choiceWidth, choiceHeight, choiceIndex, 17);
		}

	}

	public void drawMainScreen(Graphics g)
	{
		drawMainPanel(g);
		drawPopupBox(g, GameCanvas.screenWidth / 8, listBottom + 20);
	}

	public void drawPopupBox(Graphics g, int x, int y)
	{
		listBoxLeft = x;
		listBoxTop = y;
		// This keeps 19 px at the right for the scroll bar, which starts 5 px past the box. A
		// 240-wide screen gives listBoxLeft 30, popupWidth 161 and scrollBarX 196.
		popupWidth = GameCanvas.screenWidth - (listBoxLeft << 1) - 19;
		listBoxHeight = GameCanvas.screenHeight - 27 - 10 - listBoxTop;
		drawFrame(g, 0, listBoxLeft, listBoxTop, popupWidth, listBoxHeight);

		scrollBarX = listBoxLeft + popupWidth + 5;
		scrollBarY = y;
		// Holds the list box's bottom y; drawInfoPopup places the info strip 8 px below the same
		// value.
		panelWidth = scrollBarY + listBoxHeight;
		scrollBarHeight = listBoxHeight;

		listShown = true;
		drawScrollBar(g, scrollBarX, scrollBarY, scrollBarHeight, 0, 1);
	}

	public void drawUnitRow(Graphics g)
	{
		// Centers three slots the width of images[2]: x = halfWidth - 1.5 widths.
		unitRowX = GameCanvas.halfWidth - imageWidths[2] - (imageWidths[2] >> 1);
		int rowY = tabStripHeight + 8;
		unitRowY = rowY;

		int bHeight = imageHeights[2] - 27;
		for (int j = 0; j < 3; j++)
		{
			GameCanvas.drawRegion(unitRowX + j * imageWidths[2], unitRowY, imageWidths[2], bHeight, 0, 27, images[2], g);
		}

		lowerArrows[0] = unitRowX - getUnitWidth(1) - 2;
		lowerArrows[1] = unitRowX + imageWidths[2] * 3 + 2;
		lowerArrows[2] = unitRowY + ((bHeight - getUnitHeight(1)) / 2);
		lowerArrowsVisible = true;

		int cellY = rowY + (imageHeights[2] - 27 + 4);
		drawInfoPopup(g, margin + 12, cellY);

	}

	/**
	 * Dark fill with a strip along the bottom: bottomImage tiled from the left until bgImage2
	 * would be reached, then bgImage2 anchored at the right end. Anchor 36 is bottom-left and 40
	 * bottom-right.
	 */
	public void drawPanelFrame(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x + 2, y + 2, w - 4, h - 4);
		g.setColor(0x03002F);
		g.fillRect(x, y, w, h);
		for (int i = 0; i < w - bgImage2.getWidth(); i += bottomImage.getWidth())
		{
			g.drawImage(bottomImage, x + i, y + h - 4, 36);
		}
		g.drawImage(bgImage2, x + w, y + h - 4, 40);

	}

	/**
	 * Same dark fill, with bottomImage tiled across the whole width.
	 */
	public void drawTiledRect(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x + 2, y + 2, w - 4, h - 4);
		g.setColor(0x03002F);
		g.fillRect(x, y, w, h);
		for (int i = 0; i < w; i += bottomImage.getWidth())
		{
			g.drawImage(bottomImage, x + i, y + h - 4, 36);
		}

	}

	/**
	 * Lays out and draws a list box, its scroll track (kept inside the screen) and, 8 px below,
	 * the 30 px info strip drawInfoText scrolls in.
	 */
	public void drawInfoPopup(Graphics g, int x, int y)
	{
		listBoxLeft = x;
		listBoxTop = y;
		popupWidth = GameCanvas.screenWidth - (listBoxLeft << 1) - 19;
		listBoxHeight = GameCanvas.screenHeight - 70 - listBoxTop;

		drawFrame(g, 0, listBoxLeft, listBoxTop, popupWidth, listBoxHeight);

		scrollBarX = listBoxLeft + popupWidth + 5;
		if (scrollBarX > GameCanvas.screenWidth - 19)
		{
			scrollBarX = GameCanvas.screenWidth - 19;
		}
		scrollBarY = y;
		panelWidth = scrollBarY + listBoxHeight;
		scrollBarHeight = listBoxHeight;

		// The info strip is narrower: inset by margin plus a twentieth of the screen width on each
		// side.
		int addW = margin + GameCanvas.screenWidth / 20;
		popupWidth = GameCanvas.screenWidth - (addW << 1);
		listTop = panelWidth + 8;
		drawTiledRect(g, addW, listTop, popupWidth, 30);
		drawFramedBox(g, 1, addW, listTop, popupWidth, 30, false);

		listShown = true;
		drawScrollBar(g, scrollBarX, scrollBarY, scrollBarHeight, 0, 1);
	}

	public void drawDetailScreen(Graphics g)
	{
		drawMainPanel(g);
		drawInfoPopup(g, margin + 12, listBottom + 20);
	}

	public void drawListScreen(Graphics g)
	{
		drawMainPanel(g);
		drawInfoPopup(g, margin + 12, listBottom + 20);

	}

	public void drawRectScreen(Graphics g)
	{
		drawMainPanel(g);
		drawFrame(g, 0, questFrameX, questFrameY, questFrameWidth, questFrameHeight);
	}

	/**
	 * Tab 5: lays out pauseMenuItems as buttons as wide as the first entry's text plus 12, as many
	 * as fit between the tab strips, centred vertically.
	 */
	public void layoutButtons(Graphics g)
	{
		currentMenu = pauseMenuItems;
		itemCount = pauseMenuItems.length - 1;
		String s = GameCanvas.getText(pauseMenuItems[0]);
		btnWidth = GameCanvas.font.stringWidth(s) + 12;
		btnStartX = (GameCanvas.screenWidth - btnWidth) >> 1;

		btnHeight = GameCanvas.fontHeight + 8;
		// Row pitch is btnHeight + 2. The count is capped at itemCount, and the block is centered
		// vertically.
		btnCount = (GameCanvas.screenHeight - tabStripHeight * 2 - 20) / (btnHeight + 2);
		btnCount = btnCount < itemCount ? btnCount : itemCount;
		btnStartY = (GameCanvas.screenHeight - btnCount * (btnHeight + 2)) >> 1;

		int y = btnStartY;
		for (int j2 = 0; j2 < btnCount; j2++)
		{
			drawFrame(g, 2, btnStartX, y, btnWidth, btnHeight);
			y += btnHeight + 2;
		}
	}

	/**
	 * Fits as many tab cells as the width allows after two arrow widths, centred; each cell is the
	 * top 27 px of images[2].
	 */
	public void drawTopBar(Graphics g)
	{
		short w = imageWidths[2];
		int leftW = getUnitWidth(1);
		visibleCols = (GameCanvas.screenWidth - leftW * 2) / w;
		startX = GameCanvas.halfWidth - ((visibleCols * w) >> 1);
		for (int i = 0; i < visibleCols; i++)
		{
			GameCanvas.drawRegion(startX + i * w, 0, w, 27, 0, 0, images[2], g);
			resetClip(g);
		}

	}

	/**
	 * 绘制带底图的边框
	 */
	public void drawFrame(Graphics g, int kind, int x, int y, int w, int h)
	{
		// A frame with its background filled first.
		drawFramedBox(g, kind, x, y, w, h, true);
	}

	// 边框，fillBackground为true时先绘制底图
	public void drawFramedBox(Graphics g, int borderMode, int x, int y, int w, int h, boolean fillBackground)
	{
		// Draws a frame in one of three styles from images[0], each a third of its width: black
		// edge lines between the corners, three rounded rectangles, and the corner piece reflected
		// into each corner.
		int width2 = imageWidths[0] / 3;
		short height2 = imageHeights[0];

		int dx = borderMode * width2;

		if (fillBackground)
		{
			drawPanelFrame(g, x, y, w, h);
		}
		resetClip(g);

		int offset = borderMode == 1 ? 10 : width2;
		g.setColor(0x000000);
		g.drawLine(x + offset, y, x + w - offset, y);
		g.drawLine(x + offset, y + h - 1, x + w - offset, y + h - 1);
		g.drawLine(x, y + offset, x, y + h - offset);
		g.drawLine(x + w - 1, y + offset, x + w - 1, y + h - offset);

		// 边框渐变效果
		for (int i = 0; i < borderColors.length; i++)
		{
			g.setColor(borderColors[i]);
			g.drawRoundRect(x + 1 + i, y + 1 + i, w - 3 - i * 2, h - 3 - i * 2, 3, 3);
		}

		// 四角
		GameCanvas.drawRegionTransformed(x, y, width2, height2, dx, 0, images[0], g, 1); // 左上
		GameCanvas.drawRegionTransformed(x + w - width2, y, width2, height2, dx, 0, images[0], g, 0); // 右上
		GameCanvas.drawRegionTransformed(x, y + h - height2, width2, height2, dx, 0, images[0], g, 4); // 左下
		GameCanvas.drawRegionTransformed(x + w - width2, y + h - height2, width2, height2, dx, 0, images[0], g, 2); // 右下
	}

	// 竖直进度条，高度按 val / max 填充
	public void drawProgressBar(Graphics g, int kind, int x, int y, int h, int val, int max)
	{
		// Nothing is drawn for max 0 or less. The bar is built from a top cap, a stretched middle
		// and a bottom cap of images[23].
		if (max <= 0)
			return;
		// kind 0 takes the HP caps and fill, kind 1 the MP ones.
		int topCapSrcY = (kind == 0) ? 0 : 80;
		int bottomCapSrcY = (kind == 0) ? 66 : 99;
		int middleSrcY = 19;
		GameCanvas.drawRegion(x, y, 19, 19, 0, topCapSrcY, images[23], g); // 顶部
		GameCanvas.drawRegion(x, y + h - 13, 19, 13, 0, bottomCapSrcY, images[23], g); // 底部
		GameCanvas.drawRegion(x, y + 19, 19, h - 19 - 13, 0, middleSrcY, images[23], g); // 中间

		int srcX = 19;
		int srcY = (kind == 0) ? 0 : 56;
		int contentY = y + 19;
		int fillBottom = y + h - 13 + 2;
		// fillBottom is a y coordinate, and the fill space is h - 30 px. With h 70, val 5 and
		// max 10 this gives 40 * 5 / 10 = 20 px, growing up from y + 59.
		int fillHeight = val * (fillBottom - contentY) / max;
		GameCanvas.drawRegion(x + 6, fillBottom - fillHeight, 7, fillHeight, srcX, srcY, images[23], g);
	}

	public void drawFraction(int current, int max, int x, int y, int w, int h)
	{
		// Glyph 10 of the 11-glyph digit strip images[15] is the separator, with current drawn just
		// left of it and max just right.
		GameCanvas.drawRegion(x, y, w, h, w * 10, 0, images[15], graphics);
		GameCanvas.drawNumber(current, x - 1, y, w,
				1, 0, images[15], graphics, 1);
		GameCanvas.drawNumber(max, x + w + 1, y, w,
				1, 0, images[15], graphics, 0);
	}

	// 两个数值条
	public void drawMainPanel(Graphics g)
	{
		// Member header for tabs 0 to 4: a 65 px portrait frame with arrows and vertical HP and MP
		// bars. The first frame draws the static parts and records positions; later frames redraw
		// the bars, level, fractions and portrait there.
		int i = heroIndexFor(memberIndex);
		int barHeight = 70;
		if (firstFrame)
		{
			blockX = margin + iconWidth + 4;
			blockY = tabStripHeight + 8;

			lowerArrows[0] = margin + 2;
			lowerArrows[1] = blockX + 65 + 2;
			lowerArrows[2] = tabStripHeight + 8 + (65 - getUnitHeight(1) >> 1);
			lowerArrowsVisible = true;

			drawFrame(g, 2, blockX, blockY, 65, 65);

			int iconX = blockX + 4;
			// labelRowY is a y coordinate: the row just under the 65-px block. It is also used for the
			// labels and copied to listBottom.
			labelRowY = blockY + 65 + 4;
			cellHeight = 57;
			GameCanvas.drawImage(images[17], iconX, labelRowY, 20, g);

			iconCenterX = iconX + (cellHeight >> 1);

			int barX = lowerArrows[1] + 5 + getUnitHeight(1);
			int barY = tabStripHeight + 6;
			hpBarX = barX;
			hpBarY = barY;
			drawProgressBar(g, 0, hpBarX, hpBarY, barHeight, heroHp[i], heroMaxHp[i]);

			int labelX = barX + (19 - cellWidth >> 1);
			GameCanvas.drawImage(images[17], labelX, labelRowY, 20, g);
			hpTextX = labelX + (cellWidth >> 1) - 3;

			int gap = 10;
			int slotX = barX + (gap + 19);
			centerSlotX = slotX;
			centerSlotY = barY;

			int rightBarX = slotX + (gap + getUnitWidth(0));
			int rightLabelX = rightBarX + (19 - cellWidth >> 1);
			mpBarX = rightBarX;
			mpBarY = barY;
			drawProgressBar(g, 1, mpBarX, mpBarY, barHeight, heroMp[i], heroMaxMp[i]);

			GameCanvas.drawImage(images[17], rightLabelX, labelRowY, 20, g);
			mpTextX = rightLabelX + (cellWidth >> 1) - 3;

			unitIconWidth = imageWidths[21] / 4;
		}
		else
		{
			drawProgressBar(g, 0, hpBarX, hpBarY, barHeight, heroHp[i], heroMaxHp[i]);
			drawProgressBar(g, 1, mpBarX, mpBarY, barHeight, heroMp[i], heroMaxMp[i]);
			resetClip(g);
			int digitWidth = imageWidths[15] / 11;
			short digitHeight = imageHeights[15];

			// 绘制头像
			int iconX = iconCenterX - (imageWidths[17] >> 1) + 1;
			GameCanvas.drawImage(images[6], iconX, labelRowY, 20, g);
			GameCanvas.drawNumber(roleLevels[i], iconX + imageWidths[6] + 3, labelRowY + 3, digitWidth, 1, 0, images[15], g, 0);
			drawFraction(heroHp[i], heroMaxHp[i], hpTextX, labelRowY + 2, digitWidth, digitHeight);
			drawFraction(heroMp[i], heroMaxMp[i], mpTextX, labelRowY + 2, digitWidth, digitHeight);

			drawUnitIcon(g, i, blockX + (65 - unitIconWidth >> 1), blockY + (65 - imageHeights[21] >> 1));

		}
		// Tab contents are placed below listBottom.
		listBottom = labelRowY;
	}

	// 文字过长时横向滚动显示
	public void drawInfoText(int x, int y, int w)
	{
		// The strip is 50 px tall from y; text narrower than w stays centred where setInfoFor put
		// it.
		graphics.setClip(x, y, w, 50);

		GameCanvas.drawString(infoText, graphics, infoX, y + 4, 0xFFFFFF, 20);

		// Marquee: the text scrolls 2 px per frame only while it is wider than w and scrolling is
		// not paused. panelOpen overrides the pause.
		if ((infoWidth > w) && (!GameCanvas.paused || panelOpen))
		{
			infoX -= 2;
			// Once the text's right end passes mid screen it starts again from mid screen.
			if ((infoX + infoWidth) < GameCanvas.halfWidth)
			{
				infoX = GameCanvas.halfWidth;
			}
		}
	}

	/**
	 * Width of UI piece index from unitData, four entries per piece; an invalid index is logged
	 * and gives 0.
	 */
	public int getUnitWidth(int index)
	{
		index = index << 2;
		if ((index < 0) || (index + 3 >= unitData.length))
		{
			GameCanvas.log("GamePlaye getUnitW() 错误索引: " + index);
			return 0;
		}
		return unitData[index];
	}

	/**
	 * Height of UI piece index, the second of its four unitData entries; an invalid index is
	 * logged and gives 0.
	 */
	public int getUnitHeight(int index)
	{
		index = index << 2;
		if ((index < 0) || (index + 3 >= unitData.length))
		{
			GameCanvas.log("GamePlaye getUnitW() 错误索引: " + index);
			return 0;
		}
		return unitData[index + 1];
	}

	/**
	 * 滚动条：第一帧绘制滑轨，之后按 index / count 绘制滑块
	 */
	public void drawScrollBar(Graphics g, int x, int y, int h, int index, int count)
	{

		// The first frame draws the track into the buffer; later frames draw only the thumb on top
		// of it.
		if (firstFrame)
		{
			// 中段按10像素取整，余数过半时多画一段
			int extra = (h - 26) % 10 < 5 ? 0 : 10;
			// The middle part is a whole number of 10 px pieces, rounding up when 5 px or more are
			// left: h 100 gives 70, h 103 gives 80.
			int bodyHeight = (h - 26) / 10 * 10 + extra;
			int totalHeight = bodyHeight + 26;

			for (int j = 0; j < bodyHeight; j += 10)
			{
				GameCanvas.drawRegion(x, y + 13 + j, imageWidths[4], 10, 0, 13, images[4], g);
			}
			GameCanvas.drawRegion(x, y, imageWidths[4], 13, 0, 0, images[4], g);
			GameCanvas.drawRegionTransformed(x, y + totalHeight - 13, imageWidths[4], 13, 0, 0, images[4], g, 2);
		}
		else
		{
			int maxItem = count > 1 ? (count - 1) : 1;
			// The thumb moves from y + 10 over h - 20 less its own height, in count - 1 steps; a
			// one-row list keeps it at the top.
			drawUIUnit(g, 7, x + 2, y + 10 + index * (h - 20 - getUnitHeight(7)) / maxItem, 0);
		}

	}

	/**
	 * Draws UI piece kind from images[3] at its unitData rectangle with the given transform;
	 * invalid kinds are logged and skipped.
	 */
	public void drawUIUnit(Graphics g, int kind, int x, int y, int transform)
	{
		kind = kind << 2;
		if ((kind < 0) || (kind + 3 >= unitData.length))
		{
			GameCanvas.log("GamePlaye drawUIUnit() 错误索引: " + kind);
			return;
		}
		GameCanvas.drawRegionTransformed(x, y, unitData[kind], unitData[kind + 1], unitData[kind + 2], unitData[kind + 3], images[3], g, transform);
	}

	/**
	 * Draws name index 0 to 3 from images[14], a strip of four, centred under UI piece 0.
	 */
	public void drawUIName(Graphics g, int index, int x, int y)
	{

		if ((index < 0) || (index > 3))
		{
			GameCanvas.log("GamePlay drawUIName(): index越界" + index);
			return;

		}
		int frameWidth = imageWidths[14] / 4;
		GameCanvas.drawRegion(x + (getUnitWidth(0) - frameWidth >> 1), y + getUnitHeight(0), frameWidth, imageHeights[14], frameWidth * index, 0, images[14], g);
	}

	public static void resetClip(Graphics g)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Portrait index from images[21], a strip of four side by side.
	 */
	public void drawUnitIcon(Graphics g, int index, int x, int y)
	{
		GameCanvas.drawRegion(x, y, imageWidths[21] / 4, imageHeights[21], imageWidths[21] / 4 * index, 0, images[21], g);
	}
    public static byte modeByte;
    public static String[] patternPaths = {"/huawen_02.png", "/huawen_04.png"};
    public Image patternImage;
    public Image frameImage;
    public static String[] labels = new String[3];
    public static GameState fighterSet;
    public static int[] effectX = new int[8];
    public static int[] effectTicks = new int[8];
    public static int[] effectAmount = new int[8];
    public static int defaultChapter = 0;
    public static int[] stepValues = {4, 2, 1, 0};
    public static int timer;
    public static byte stateByte = 0;
    public static int pageLimit;
    public static int lastCursor;
    public static int pageIndex;
    public static int pendingKey;
    public static int pendingCount;
    public static int panelY2;
    public static byte confirmType;
    public static int colHeight2;
    public static int panelHeight2;
    public static int popupHeight2;
    public static int shopHeaderHeight;
    public static int shopBodyTop;
    public static int shopBodyHeight;
    public static int subMode;
    /**
     * Ids listed in the shop's current category, sized by itemCapacity.
     */
    public static byte[] shopItemIds = new byte[BattleMenu.itemCapacity];
    public static int shopItemCount;
    public static int buttonTop;
    public static int shopRows;
    public static int selectedTab;
    public static int buttonCursor;
    public static int firstVisible2;
    public static byte[] popupTextIds;
    public static int popupTop;
    public static int detailTop;
    public static int categoryIndex;
    public static int tabCount;
    public static int sellMode;
    public static final int[] purchasePrices = {5000, 3000};
    public static int selectedSlot;
    public static int[] droppedItemIds = new int[30];
    public static int droppedCount;
    public static int[] expGained = new int[4];
    /**
     * Number column per list row: item counts, MP costs in magic lists, owned counts in the shop.
     */
    public static int[] labelValues;
    /**
     * Per hero, learned magic ids in learning order; learnedCounts gives how many entries are
     * valid.
     */
    public static byte[][] learnedSkills = new byte[4][16];
    public static int[] learnedCounts = new int[4];
    /**
     * Bit n is set once save slot n has been written; stored in record 1.
     */
    public static byte usedSlotBits;
    /**
     * Text ids of the two purchase talks; the same index as purchasePrices.
     */
    public static final byte[] purchaseItemIds = {80, 81};
    // text ids: three options followed by the title
    public static final byte[] shopMenuIds = {82, 83, 84, 85};
    public static final byte[] purchaseMenuIds = {86, 87, 84, 88};
    public static final byte[] innMenuIds = {89, 90, 84, 91};
    public static final byte[] confirmTextIds = {92, 93, 84, 94};
    public static final byte[] recordMenuIds = {95, 93, 84, 96};

    /**
     * Shop screen. The first frame draws header, body, the category cells, the list box and its
     * scroll track into the buffer; every frame then draws category icons, arrows, gold, the mode
     * title, the rows with price and count, the description and, in sub mode 1, the confirm box.
     */
    public void drawShop() {
        Graphics graphics = (firstFrame ? Camera.bufferGraphics : this.graphics);
        if (firstFrame) {
            this.shopHeaderHeight = GameCanvas.fontHeight + 6;
            this.shopBodyTop = this.shopHeaderHeight;
            this.shopBodyHeight = GameCanvas.screenHeight - this.shopBodyTop - 27 + 6;
            this.barWidth = GameCanvas.screenWidth - 10;
            resetClip(graphics);
            graphics.setColor(2837592);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawFrame(graphics, 1, 5, 0, this.barWidth, this.shopHeaderHeight);
            drawTiledRect(graphics, 5, this.shopBodyTop, this.barWidth, this.shopBodyHeight);
            drawFramedBox(graphics, 0, 5, this.shopBodyTop, this.barWidth, this.shopBodyHeight, false);
            this.unitRowX = GameCanvas.halfWidth - imageWidths[2] - (imageWidths[2] >> 1);
            this.unitRowY = this.shopBodyTop + 6;
            int tabHeight = imageHeights[2] - 27;
            for (int i = 0; i < 3; i++) {
                GameCanvas.drawRegion(this.unitRowX + (i * imageWidths[2]), this.unitRowY, imageWidths[2], tabHeight, 0, 27, images[2], graphics);
            }
            this.lowerArrows[0] = ((this.unitRowX - getUnitWidth(1)) - 2);
            this.lowerArrows[1] = (this.unitRowX + (imageWidths[2] * 3) + 2);
            this.lowerArrows[2] = (this.unitRowY + ((tabHeight - getUnitHeight(1)) / 2));
            this.lowerArrowsVisible = true;
            this.buttonTop = this.unitRowY + tabHeight + 6;
            drawInfoPopup(graphics, 10, this.buttonTop);
            drawScrollBar(graphics, this.scrollBarX, this.scrollBarY, this.scrollBarHeight, selectedIndex, shopItemCount);
            firstFrame = false;
        }
        GameCanvas.drawImage(Camera.bufferImage, 0, 0, 20, this.graphics);
        // Three category cells are visible; tabCount is 3 for items and 4 for equipment.
        firstVisible2 = scrollStart(selectedTab, 3, tabCount);
        int tabX = this.unitRowX;
        int iconHeight = imageHeights[26] >> 1;
        int iconWidth = imageWidths[26] / 7;
        for (int tab = firstVisible2; tab < firstVisible2 + 3; tab++) {
            int iconRow = tab == selectedTab ? 0 : 1;
            // Icon column is the global category, group * 3 + tab; row 0 is the highlighted icon.
            int iconColumn = (categoryIndex * 3) + tab;
            GameCanvas.drawRegion(tabX + ((imageWidths[2] - iconWidth) / 2), this.unitRowY + ((imageHeights[2] - 27) - iconHeight >> 1), iconWidth, iconHeight, iconWidth * iconColumn, iconHeight * iconRow, images[26], this.graphics);
            tabX += imageWidths[2];
        }
        if (this.lowerArrowsVisible) {
            int blinkOffset = frameCount % 2;
            drawArrows(this.graphics, this.lowerArrows[0] - blinkOffset, this.lowerArrows[1] + blinkOffset, this.lowerArrows[2], moveDirection[1]);
            if (moveDirection[1] != 0) {
                moveDirection[1] = 0;
            }
        }
        resetClip(this.graphics);
        GameCanvas.drawString(GameCanvas.getText(73) + gold, this.graphics, GameCanvas.halfWidth, (GameCanvas.screenHeight - GameCanvas.fontHeight) - 4, 65280, 17);
        GameCanvas.drawString(GameCanvas.getText(shopMenuIds[sellMode]), this.graphics, GameCanvas.halfWidth, 4, 16777215, 17);
        // Rows that fit below the header. For example, listBoxHeight 110 and fontHeight 12 give
        // 100 / 14 - 1 = 6 rows.
        shopRows = (listBoxHeight - 10) / (GameCanvas.fontHeight + 2) - 1;
        int firstRow = scrollStart(selectedIndex, shopRows, shopItemCount);
        detailTop = this.buttonTop + 6;
        int headerY = detailTop;
        int nameX = 18;
        int priceX = GameCanvas.halfWidth + 8;
        int countX = GameCanvas.screenWidth - 10 - imageWidths[4] - 8;
        GameCanvas.drawString(GameCanvas.getText(56), this.graphics, nameX + 2, headerY, 11706729, 20);
        GameCanvas.drawString(GameCanvas.getText(57), this.graphics, priceX, headerY, 11706729, 17);
        GameCanvas.drawString(GameCanvas.getText(58), this.graphics, countX, headerY, 11706729, 24);
        int rowY = headerY + (GameCanvas.fontHeight + 4);
        for (int row = firstRow; row < firstRow + shopRows && row < shopItemCount; row++) {
            int color = row == selectedIndex ? 16777215 : 11706729;
            GameCanvas.drawString(Fighter.getNameByKind(categoryIndex, shopItemIds[row]), this.graphics, nameX, rowY, color, 20);
            int price = Fighter.getItemPrice(categoryIndex, shopItemIds[row]);
            if (price > 0) {
                if (sellMode == 1) {
                    // The upgrade/sell value is a quarter of the base price, truncated: 5000 gives
                    // 1250 and 3 gives 0. tradeItem and tradeEquipment use the same formula for the
                    // refund.
                    price = (price * 25) / 100;
                }
                GameCanvas.drawString(price + "", this.graphics, priceX, rowY, color, 17);
            }
            // The count column shows the owned count, or text 68 when none is owned.
            GameCanvas.drawString(labelValues[row] > 0 ? labelValues[row] + "" : GameCanvas.getText(68), this.graphics, countX - 2, rowY, color, 24);
            rowY += GameCanvas.fontHeight + 2;
        }
        String label = "";
        drawInfoText(28, this.listTop, GameCanvas.screenWidth - 56);
        drawScrollBar(this.graphics, this.scrollBarX, this.scrollBarY, this.scrollBarHeight, selectedIndex, shopItemCount);
        if (subMode == 1) {
            this.popupHeight = ((GameCanvas.fontHeight << 1) + 40);
            this.popupTop = GameCanvas.screenHeight - this.popupHeight >> 1;
            drawFrame(this.graphics, 2, GameCanvas.screenWidth - 120 >> 1, this.popupTop, 120, this.popupHeight);
            resetClip(this.graphics);
            for (int option = 0; option < 2; option++) {
                int color = option == buttonCursor ? 16777215 : 11706729;
                GameCanvas.drawString(GameCanvas.getText(confirmTextIds[option]), this.graphics, GameCanvas.halfWidth, this.popupTop + 8 + ((GameCanvas.fontHeight + 2) * option), color, 17);
            }
        }
    }

    /**
     * Adds amount and clamps the result to 0 to heroMaxHp: 80 of 100 plus 30 gives 100, 10 minus
     * 25 gives 0.
     */
    public void addHp(int slot, int amount) {
        heroHp[slot] += amount;
        if (heroHp[slot] >= heroMaxHp[slot]) {
            heroHp[slot] = heroMaxHp[slot];
        } else if (heroHp[slot] <= 0) {
            heroHp[slot] = 0;
        }
    }

    /**
     * Same clamp as addHp, for heroMp against heroMaxMp.
     */
    public void addMp(int slot, int amount) {
        heroMp[slot] += amount;
        if (heroMp[slot] >= heroMaxMp[slot]) {
            heroMp[slot] = heroMaxMp[slot];
        } else if (heroMp[slot] <= 0) {
            heroMp[slot] = 0;
        }
    }

    public void loadItemList(int tab) {
        shopItemCount = 0;
        // Tabs are numbered per group, three per group: group 1, tab 2 is category 5. Categories
        // below 3 are items (item table). The rest are equipment, whose weapon-table slot is
        // shifted by 3.
        int category = (categoryIndex * 3) + tab;
        // Buy mode lists every table entry of the category with its owned count; sell mode lists
        // only owned entries.
        if (sellMode == 0) {
            labelValues = new int[Fighter.itemCount];
            if (category < 3) {
                for (int id = 0; id < Fighter.itemCount; id++) {
                    if (Fighter.getItemInfoValue(id, 0) == category) {
                        shopItemIds[shopItemCount] = (byte) id;
                        labelValues[shopItemCount] = ownedCount(categoryIndex, id);
                        shopItemCount++;
                    }
                }
            } else {
                labelValues = new int[Fighter.weaponCount];
                for (int id = 0; id < Fighter.weaponCount; id++) {
                    if (Fighter.getWeaponInfoValue(id, 0) + 3 == category) {
                        shopItemIds[shopItemCount] = (byte) id;
                        labelValues[shopItemCount] = ownedCount(categoryIndex, id);
                        shopItemCount++;
                    }
                }
            }
        } else {
            int owned = inventorySizes[categoryIndex];
            // Sized to the owned entries, or 40 when none are owned.
            labelValues = new int[owned <= 0 ? 40 : owned];
            int shown = 0;
            for (int k = 0; k < owned; k++) {
                byte id = inventoryIds[categoryIndex][k];
                int itemCategory = category < 3 ? Fighter.getItemInfoValue(id, 0) : Fighter.getWeaponInfoValue(id, 0) + 3;
                // Equipment is listed only while more copies are owned than worn; items are listed
                // whenever their category matches.
                if ((categoryIndex != 1 || countSlotsUsing(id) < inventoryAmounts[categoryIndex][k] && shown < inventoryAmounts[categoryIndex][k]) && itemCategory == category) {
                    shopItemIds[shopItemCount] = id;
                    labelValues[shopItemCount] = inventoryAmounts[categoryIndex][k];
                    shopItemCount++;
                    shown++;
                }
            }
        }
        selectedIndex = 0;
        if (shopItemCount > 0) {
            setInfoFor(categoryIndex, shopItemIds[selectedIndex], 28);
        } else {
            infoText = "";
        }
    }

    /**
     * Counts equipment slots of all four heroes holding id.
     */
    public static int countSlotsUsing(int id) {
        int count = 0;
        for (int hero = 0; hero < 4; hero++) {
            for (int slot = 0; slot < 4; slot++) {
                if (equipment[hero][slot] == id) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Count of id in table group, or 0 when absent.
     */
    public static int ownedCount(int group, int id) {
        int level = 0;
        for (int k = 0; k < inventorySizes[group]; k++) {
            if (inventoryIds[group][k] == id) {
                level = inventoryAmounts[group][k];
                break;
            }
        }
        return level;
    }

    /**
     * Opens the shop for group category (0 items, 1 equipment) in mode 0 buy or 1 sell; ignored
     * while the shop is already open.
     */
    public void openPanel(int category, int mode) {
        if (this.shopOpen) {
            return;
        }
        this.shopOpen = true;
        firstFrame = true;
        selectedTab = 0;
        tabCount = category == 0 ? 3 : 4;
        categoryIndex = category;
        sellMode = mode;
        loadItemList(selectedTab);
        setSoftKeys(-1, 1);
    }

    /**
     * Closes the shop. Off battle maps the field soft keys return; on battle maps the info strip
     * shows selectedSlot's fighter again.
     */
    public void closePanel() {
        this.shopOpen = false;
        Camera.reset();
        clearSoftKeys();
        if (!isBattleMap(mapId)) {
            setSoftKeys(-1, 3);
        } else {
            updateInfoText(selectedSlot);
        }
        GameCanvas.clearKeys();
    }

    public void setSubMode(int mode) {
        subMode = mode;
        buttonCursor = 0;
    }

    private static void openPanelFor(int category) {
        categoryIndex = category;
        setPanelType(1);
    }

    /**
     * Opens popup type with its text set: entry 3 of each set is the title and 0 to 2 the options.
     * The height fits them: font height 14 gives 106 px.
     */
    private static void setPanelType(int type) {
        panelType = type;
        buttonCursor = 0;
        popupHeight = GameCanvas.fontHeight * 4 + 50;
        popupTop = GameCanvas.screenHeight - popupHeight >> 1;
        switch (type) {
            case 1:
                popupTextIds = shopMenuIds;
                break;
            case 2:
                popupTextIds = purchaseMenuIds;
                break;
            case 3:
                popupTextIds = innMenuIds;
                break;
            case 4:
                popupTextIds = recordMenuIds;
                break;
            default:
                break;
        }
        setSoftKeys(-1, 1);
    }

    private void drawPopupMenu() {
        if (panelType == 0) {
            return;
        }
        drawFrame(this.graphics, 2, GameCanvas.screenWidth - 120 >> 1, popupTop, 120, popupHeight);
        resetClip(this.graphics);
        GameCanvas.drawString(GameCanvas.getText(popupTextIds[3]), this.graphics, GameCanvas.halfWidth, popupTop + 8, 65280, 17);
        for (int option = 0; option < 3; option++) {
            int color = option == buttonCursor ? 16777215 : 11706729;
            GameCanvas.drawString(GameCanvas.getText(popupTextIds[option]), this.graphics, GameCanvas.halfWidth, popupTop + 10 + ((GameCanvas.fontHeight + 2) * (option + 1)), color, 17);
        }
    }

    /**
     * 50 gold per party member, at least one: partySize 3 costs 150.
     */
    public int innCost() {
        return (GameState.partySize < 1 ? 1 : GameState.partySize) * 50;
    }

    /**
     * Popup keys: up and down wrap over three options, 16 confirms, 64 cancels.
     */
    public void handlePopupInput() {
        if (GameCanvas.isKeyPressed(4)) {
            buttonCursor = buttonCursor == 0 ? 2 : buttonCursor - 1;
            return;
        }
        if (GameCanvas.isKeyPressed(8)) {
            buttonCursor = (buttonCursor + 1) % 3;
            return;
        }
        if (GameCanvas.isKeyPressed(16)) {
            switch (panelType) {
                case 1:
                    // Options 0 and 1 open the shop in buy or sell mode; option 2 only closes the
                    // popup.
                    if (buttonCursor < 2) {
                        openPanel(categoryIndex, buttonCursor);
                        break;
                    }
                    break;
                case 2:
                    if (buttonCursor == 0) {
                        // GameState.sceneId minus 51 indexes the two-entry purchasePrices and
                        // purchaseItemIds tables, so only ids 51 and 52 map to an entry.
                        int priceIndex = GameState.sceneId - 51;
                        if (gold < purchasePrices[priceIndex]) {
                            showMessage(60);
                            break;
                        } else {
                            // The price is taken before the talk starts, and only when gold
                            // covers it in full. Otherwise message 60 is shown and nothing
                            // changes.
                            gold -= purchasePrices[priceIndex];
                            startTalk(GameCanvas.getText(purchaseItemIds[priceIndex]), GameState.sceneId);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (buttonCursor == 0) {
                        int costBase = innCost();
                        if (gold < costBase) {
                            showMessage(60);
                            break;
                        } else {
                            // The talk's event id is GameState.sceneId, which endEvent receives
                            // when the talk's title screen ends.
                            startTalk(GameCanvas.getText(59), GameState.sceneId);
                            GameState.sceneId = -1;
                            gold -= costBase;
                            break;
                        }
                    }
                    break;
                case 4:
                    if (buttonCursor == 0) {
                        saveSlot = slotCursor;
                        GameCanvas.log("recordFlag: " + usedSlotBits + " ,recordIndex: " + saveSlot);
                        saveGame(saveSlot);
                        openSlotMenu(0);
                        break;
                    }
                    break;
                default:
                    break;
            }
            // Every confirm, whichever option, restores the earlier selection and closes the
            // popup. GameState.sceneId is cleared only when no info text is showing.
            setSoftKeys(prevLeftSoftKey, prevRightSoftKey);
            panelType = 0;
            if (!infoVisible) {
                GameState.sceneId = -1;
                return;
            }
            return;
        }
        if (GameCanvas.isKeyPressed(64)) {
            setSoftKeys(prevLeftSoftKey, prevRightSoftKey);
            if (!infoVisible) {
                GameState.sceneId = -1;
            }
            panelType = 0;
        }
    }

    /**
     * Sub mode 0 browses: keys 1 and 2 change the category tab and reload it, 8 and 4 move the
     * row, 48 opens the confirm box, 64 leaves. Sub mode 1: key 12 toggles yes and no, 16
     * confirms, 64 cancels.
     */
    public void handleShopInput() {
        switch (subMode) {
            case 0:
                if (GameCanvas.isKeyPressed(1)) {
                    selectedTab = selectedTab == 0 ? tabCount - 1 : selectedTab - 1;
                    loadItemList(selectedTab);
                    moveDirection[1] = -1;
                    return;
                } else if (GameCanvas.isKeyPressed(2)) {
                    selectedTab = (selectedTab + 1) % tabCount;
                    loadItemList(selectedTab);
                    moveDirection[1] = 1;
                    return;
                } else if (GameCanvas.isKeyPressed(8)) {
                    if (shopItemCount > 0) {
                        selectedIndex = (selectedIndex + 1) % shopItemCount;
                        setInfoFor(categoryIndex, shopItemIds[selectedIndex], 28);
                        return;
                    }
                    return;
                } else if (GameCanvas.isKeyPressed(4)) {
                    if (shopItemCount > 0) {
                        selectedIndex = selectedIndex == 0 ? shopItemCount - 1 : selectedIndex - 1;
                        setInfoFor(categoryIndex, shopItemIds[selectedIndex], 28);
                        return;
                    }
                    return;
                } else if (GameCanvas.isKeyPressed(48)) {
                    // An empty list opens nothing. Entries without a positive price never open the
                    // confirm popup and show message 23 instead.
                    if (shopItemCount <= 0) {
                        return;
                    }
                    if (Fighter.getItemPrice(categoryIndex, shopItemIds[selectedIndex]) > 0) {
                        setSubMode(1);
                        return;
                    } else {
                        showMessage(23);
                        return;
                    }
                } else if (GameCanvas.isKeyPressed(64)) {
                    closePanel();
                    return;
                } else {
                    return;
                }
            case 1:
                if (GameCanvas.isKeyPressed(12)) {
                    buttonCursor = (buttonCursor + 1) % 2;
                    return;
                }
                if (GameCanvas.isKeyPressed(16)) {
                    if (buttonCursor == 0) {
                        // Group 1 goes through table 1 (tradeEquipment). Every other group uses table 0
                        // (tradeItem).
                        if (categoryIndex == 1) {
                            tradeEquipment();
                        } else {
                            tradeItem();
                        }
                    }
                    setSubMode(0);
                    return;
                }
                if (GameCanvas.isKeyPressed(64)) {
                    setSubMode(0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Buys or sells the selected item in inventory table 0. Buying needs gold for the full price;
     * selling needs the item owned and pays a quarter of the price back.
     */
    private void tradeItem() {
        byte item = shopItemIds[selectedIndex];
        int price = Fighter.getItemPrice(categoryIndex, item);
        if (sellMode == 0) {
            if (gold < price) {
                showMessage(60);
                return;
            }
            gold -= price;
            inventorySizes[0] = addCounted(inventoryIds[0], inventoryAmounts[0], inventorySizes[0], item);
            // labelValues mirrors the owned count shown in the row.
            labelValues[selectedIndex]++;
            showMessage(61);
            return;
        }
        int refund = (price * 25) / 100;
        if (!containsByte(inventoryIds[0], inventorySizes[0], item)) {
            showMessage(62);
            return;
        }
        gold += refund;
        inventorySizes[0] = removeCounted(inventoryIds[0], inventoryAmounts[0], inventorySizes[0], item);
        labelValues[selectedIndex]--;
        showMessage(61);
    }

    /**
     * Buys or sells the selected equipment piece in inventory table 1, and after a sale unequips
     * copies that are no longer owned.
     */
    private void tradeEquipment() {
        byte item = shopItemIds[selectedIndex];
        int price = Fighter.getItemPrice(categoryIndex, item);
        if (sellMode == 0) {
            if (gold < price) {
                showMessage(60);
                return;
            }
            gold -= price;
            inventorySizes[1] = addCounted(inventoryIds[1], inventoryAmounts[1], inventorySizes[1], item);
            labelValues[selectedIndex]++;
            showMessage(61);
            Fighter.getWeaponInfoValue(item, 0);
            return;
        }
        // Selling needs a shown count above 0.
        if (labelValues[selectedIndex] <= 0) {
            showMessage(62);
            return;
        }
        int refund = (price * 25) / 100;
        gold += refund;
        inventorySizes[1] = removeCounted(inventoryIds[1], inventoryAmounts[1], inventorySizes[1], item);
        labelValues[selectedIndex]--;
        showMessage(61);
        int remaining = ownedCount(1, item);
        int slot = Fighter.getWeaponInfoValue(item, 0);
        int owner = Fighter.getWeaponInfoValue(item, 1);
        // Selling a shared piece (owner 4 or more) that leaves fewer than four copies unequips it
        // from one party member.
        if (owner >= 4) {
            // shared item: unequip it from the last hero that still wears something in that slot
            if (remaining < 4) {
                for (int i = GameState.partySize - 1; i >= 0; i--) {
                    int hero = heroIndexFor(i);
                    if (equipment[hero][slot] != -1) {
                        equipment[hero][slot] = -1;
                        return;
                    }
                }
                return;
            }
        } else if (remaining <= 0) {
            // A hero-specific item is unequipped only when no copies remain. owner goes through
            // heroIndexFor to reach the equipment row.
            int hero = heroIndexFor(owner);
            if (equipment[hero][slot] != -1) {
                equipment[hero][slot] = -1;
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

    /**
     * After a won battle: each present, active player-side fighter sums experience from every
     * enemy, adds its kill bonus, doubles it with flag TEAM_ATTACKER, then levels up as far as the
     * table allows. Dropped items are added to the inventory last.
     */
    public void updateHeroStats() {
        for (int i = 0; i < 4; i++) {
            if (getFighter(i).unit != null && getFighter(i).active) {
                int hero = heroIndexFor(i);
                int bonus = Fighter.calcBonusExp(GameState.fighters[i].killExp);
                expGained[hero] = 0;
                int partyCount = 0;
                // partyCount is the number of active party members, and it goes into every
                // calcExp call.
                for (int k = 0; k < 4; k++) {
                    if (GameState.fighters[k].unit != null && GameState.fighters[k].active) {
                        partyCount++;
                    }
                }
                for (int k = 0; k < 4; k++) {
                    Fighter enemy = getFighter(k + 4);
                    // Enemies count when they have a unit, downed or not.
                    if (enemy.unit != null) {
                        int gained = Fighter.calcExp(enemy.getExpReward(), enemy.getLevel(), getFighter(i).getLevel(), partyCount);
                        expGained[hero] += gained;
                    }
                }
                expGained[hero] += bonus;
                if (isFlagSet(TEAM_ATTACKER)) {
                    expGained[hero] += expGained[hero];
                }
                heroExp[hero] += expGained[hero];
                int level = roleLevels[hero];
                // apply every level whose threshold the gained amount reaches
                do {
                    // Post-increment: this compares against the threshold of the current level,
                    // then moves level one higher. With roleLevels at 3, the check uses
                    // getHeroInfoValue(hero, 3, 0), and on success the hero becomes level 4. The loop
                    // repeats until a threshold is not reached or level hits 40, so one large gain
                    // can pass several roleLevels.
                    if (heroExp[hero] < Fighter.getHeroInfoValue(hero, level++, 0)) {
                        break;
                    }
                    roleLevels[hero] = level;
                    GameState.fighters[i].level = level;
                    GameState.fighters[i].hp = Fighter.getHeroInfoValue(hero, level, 1) + heroBonusHp[hero];
                    GameState.fighters[i].maxHp = GameState.fighters[i].hp;
                    GameState.fighters[i].mp = Fighter.getHeroInfoValue(hero, level, 2) + heroBonusMp[hero];
                    GameState.fighters[i].maxMp = GameState.fighters[i].mp;
                    if (learnSkillForLevel(hero)) {
                        getFighter(i).learnedMagic = true;
                    }
                    if (GameState.fighters[i].isReady()) {
                        // Once isReady() holds, the threshold just passed (level - 1) is taken out
                        // of the accumulated amount, clamped at 0. Otherwise heroExp keeps
                        // growing as a running total.
                        int threshold = Fighter.getHeroInfoValue(hero, level - 1, 0);
                        heroExp[hero] -= threshold;
                        if (heroExp[hero] < 0) {
                            heroExp[hero] = 0;
                        }
                    }
                } while (level < 40);
            }
        }
        // Negative entries in droppedItemIds are skipped. Each other id is added once per occurrence
        // to table 0.
        for (int i = 0; i < droppedCount; i++) {
            int id = droppedItemIds[i];
            if (id >= 0) {
                inventorySizes[0] = addCounted(inventoryIds[0], inventoryAmounts[0], inventorySizes[0], id);
            }
        }
    }

    /**
     * Appends the member's magic whose required level (info 4) equals its current level; returns
     * whether one was found.
     */
    public boolean learnSkillForLevel(int hero) {
        int level = roleLevels[hero];
        int skill = -1;
        // magicRangeStart splits the skill table per hero: hero 0 uses 0-9, hero 1 10-14, hero 2
        // 15-20, hero 3 21-25. Only the first skill whose info 4 equals the new level is learned.
        for (int k = magicRangeStart[hero]; k < magicRangeStart[hero + 1]; k++) {
            if (Fighter.getMagicInfoValue(k, 4) == level) {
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

    /**
     * Starts hero slot at level with full HP and MP from the table and no experience; the bonus
     * arrays are left unchanged.
     */
    public static void setupSlot(int slot, int level) {
        roleLevels[slot] = (byte) level;
        heroHp[slot] = Fighter.getHeroInfoValue(slot, roleLevels[slot], 1);
        heroMp[slot] = Fighter.getHeroInfoValue(slot, roleLevels[slot], 2);
        heroMaxHp[slot] = heroHp[slot];
        heroMaxMp[slot] = heroMp[slot];
        heroExp[slot] = 0;
    }

    /**
     * New-game state: heroes at level 1, default equipment, one magic each, starting inventory.
     * Equipment is set before the inventory because initInventory adds hero 0's pieces to it.
     */
    public static void initSlots() {
        for (int i = 0; i < 4; i++) {
            setupSlot(i, 1);
        }
        initEquipment();
        resetLearnedMagic();
        initInventory();
    }

    /**
     * Copies fighter state back into the hero arrays by heroRow; a fighter with a row outside 0 to
     * 3 stops the copy for the remaining slots.
     */
    public static void syncSlots() {
        for (int i = 0; i < 4; i++) {
            Fighter fighter = getFighter(i);
            if (fighter.unit != null) {
                int row = fighter.heroRow;
                if (row < 0 || row >= 4) {
                    return;
                }
                roleLevels[row] = fighter.getLevel();
                heroHp[row] = fighter.getHp();
                heroMaxHp[row] = fighter.getMaxHp();
                heroMp[row] = fighter.getMp();
                heroMaxMp[row] = fighter.getMaxMp();
                heroBonusHp[row] = fighter.hpBonus;
                heroBonusMp[row] = fighter.mpBonus;
            }
        }
    }
    public static byte fadeStep2;
    public static int cursorX3;
    public static String[] choiceCodes = new String[3];
    public int scrollOffset2 = 0;
    public static int damageDealt;
    public static int mTimer;
    public static boolean canEscape;
    public static int activeHero;
    public static int secondFighter;
    public static int effectKind;
    public static int attackerIndex;
    public static int currentMagic;
    public static int chainLevel;
    public static int spriteId;
    public static int effectTurns;
    public static int turnSide;
    public static int resultPage;
    public static boolean battleWon;
    public static int preparedType = -1;
    public static int partyLevelSum;
    public static int enemyLevelSum;
    public static int partyMpSum;
    public static int enemyMpSum;
    public static int goldEarned;
    public static int enemyExpSum;
    public static int activeEnemyCount;
    public boolean escaped;
    public static int iconKind;
    public int targetType;
    public static int preparedId;
    public static int preparedKind;
    public static int pendingAnim = -1;
    /**
     * Frames left of the black flash that drawFlash paints; startFlash sets 20.
     */
    public static int flashTimer;
    /**
     * Effect slot applyEffect just filled, which applyStatusEffect links into turnSlots; -1 means
     * none.
     */
    public static int statusSlot = -1;
    /**
     * Index into damageScale: 0 normal, 1 and 2 stronger hits.
     */
    public static int damageTier;
    public static int activeHeroIndex;
    public static int phaseTicks;
    /**
     * Action step: 0 ticking turn effects, 1 showing them, 2 none shown, 3 waiting for an action,
     * 4 action playing, 5 action done.
     */
    public static int phase;
    /**
     * Command cursor 0 to 5 in a grid of three columns and two rows.
     */
    public static int cursorPos;
    /**
     * Battle list kind: 0 items, 2 magic.
     */
    public static int itemCategory;
    /**
     * Result titles: win and loss.
     */
    public static final byte[] pageTitleTextIds = new byte[]{78, 79};
    /**
     * Escape messages: success and failure.
     */
    public static final byte[] escapeMessageIds = new byte[]{97, 98};
    public static boolean hitMarked;
    /**
     * Fills resultLines for page 0 (title and a level line per ready fighter), 1 (gold and
     * experience), 2 (drops) or 3 (learned magic), then sizes the box for up to four lines: 3
     * lines at font height 14 give 72 px.
     */
    public void buildResultPage(int page) {
        resultLineCount = 0;
        if (page == 0) {
            this.resultLines[resultLineCount++] = battleWon ? GameCanvas.getText(pageTitleTextIds[0]) : GameCanvas.getText(pageTitleTextIds[1]);

            for (int slot = 0; slot < 4; slot++) {
                if (GameState.fighters[slot].isReady()) {
                    this.resultLines[resultLineCount++] = GameState.fighters[slot].name + GameCanvas.getText(133) + GameState.fighters[slot].getLevel() + GameCanvas.getText(134);
                }
            }
        } else if (page == 1) {
            // Page 1 doubles goldEarned in place when the defender flag is set, and then adds it to
            // gold. Building this page a second time would double and add it again, so it is
            // built once per result sequence.
            if (isFlagSet(TEAM_DEFENDER)) {
                goldEarned += goldEarned;
            }

            gold += goldEarned;
            this.resultLines[resultLineCount++] = GameCanvas.getText(119) + GameCanvas.getText(73) + goldEarned;

            for (int slot = 0; slot < 4; slot++) {
                if (GameState.fighters[slot].active) {
                    int heroIndex = heroIndexFor(slot);
                    this.resultLines[resultLineCount++] = GameState.fighters[slot].getName() + GameCanvas.getText(119) + GameCanvas.getText(72) + expGained[heroIndex];
                }
            }
        } else if (page == 2) {
            for (int index = 0; index < droppedCount; index++) {
                String itemName = Fighter.getItemName(droppedItemIds[index]);
                this.resultLines[resultLineCount++] = GameCanvas.getText(119) + GameCanvas.getText(56) + itemName;
            }
        } else if (page == 3) {
            for (int slot = 0; slot < 4; slot++) {
                if (GameState.fighters[slot].learnedMagic) {
                    int heroIndex = heroIndexFor(slot);
                    // Shows the last entry of the hero's group, so any fighter with learnedMagic set needs
                    // learnedCounts at least 1 for its hero index.
                    this.resultLines[resultLineCount++] = GameState.fighters[slot].getName() + GameCanvas.getText(135) + Fighter.getMagicName(learnedSkills[heroIndex][learnedCounts[heroIndex] - 1]);
                }
            }
        }

        dialogHeight = (resultLineCount > 4 ? 4 : resultLineCount)
                * (GameCanvas.fontHeight + 2) + 24;
    }
    /**
     * Totals levels and MP of both sides at battle start, sums the other side's gold and
     * experience and rolls each active enemy's drops.
     */
    public static void resetTeamStats() {
        partyLevelSum = 0;
        enemyLevelSum = 0;
        partyMpSum = 0;
        enemyMpSum = 0;
        goldEarned = 0;
        droppedCount = 0;
        enemyExpSum = 0;
        activeEnemyCount = 0;

        for (int slot = 0; slot < 4; slot++) {
            if (GameState.fighters[slot].active) {
                partyLevelSum += GameState.fighters[slot].getLevel();
                partyMpSum += GameState.fighters[slot].getMp();
            }

            // Slots 0 to 3 are one side and slots 4 to 7 the other. Only the 4 to 7 side adds to
            // gold, experience, the active count and the drop list.
            int enemySlot = slot + 4;
            if (GameState.fighters[enemySlot].active) {
                enemyLevelSum += GameState.fighters[enemySlot].getLevel();
                enemyMpSum += GameState.fighters[enemySlot].getMp();
                goldEarned += GameState.fighters[enemySlot].getGoldReward();
                enemyExpSum += GameState.fighters[enemySlot].getExpReward();
                ++activeEnemyCount;
                int[] dropIds = Fighter.pickMonsterDropIds(getFighter(enemySlot).heroRow);
                if (dropIds != null) {
                    for (int index = 0; index < dropIds.length; ++index) {
                        // Monster drop ids are shifted down by 3 to become item ids. Results below
                        // 0 are dropped. droppedItemIds holds at most 30 entries.
                        int itemId = dropIds[index] - 3;
                        if (itemId >= 0) {
                            droppedItemIds[droppedCount++] = itemId;
                        }
                    }
                }
            }
        }

    }
    public static void setResultPage(int pageIndex) {
        resultPage = pageIndex;
    }
    /**
     * Slot 0 maps to index 0, and slot n maps to teamOrder[n - 1] + 1. An out-of-range slot is
     * logged and gives -1, which must not be used to index expGained or learnedSkills.
     */
    public static int heroIndexFor(int slot) {
        // Slot may equal teamOrder.length, since slot n reads teamOrder[n - 1].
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
    /**
     * Switches the battle panel state: clears soft keys, then sets the ones the state needs; state
     * 1 shows the selected entry's description, 2 and 4 the target's name.
     */
    public static void setBattleState(int state) {
        battlePhase = state;
        clearSoftKeys();
        switch (state) {
            case -1:
                onEvent(GameCanvas.screenHeight);
                break;
            case 0:
                updateInfoText(activeHero);
                setSoftKeys(-1, 1);
                onEvent(GameCanvas.screenHeight - dialogBottom);
                break;
            case 1:
                setInfoFor(itemCategory, listIds[selectedIndex], 6);
                secondFighter = -1;
                setSoftKeys(-1, 1);
                onEvent(GameCanvas.screenHeight);
                break;
            case 2:
            case 4:
                updateInfoText(selectedSlot);
                setSoftKeys(-1, 1);
                onEvent(GameCanvas.screenHeight);
                break;
            case 6:
                phaseTicks = 0;
                break;
            default:
                break;
        }

    }
    /**
     * Side 0 starts with its first fighter in front; side 1 selects its first fighter. Either way
     * the phase becomes 3.
     */
    public static void setTurnSide(int menu) {
        turnSide = menu;
        if (menu == 0) {
            setFrontFighter(GameState.firstFighterOf(0));
        } else {
            setSelectedFighter(GameState.firstFighterOf(1));
        }

        phaseTicks = 0;
        setPhase(3);
    }
    /**
     * Escaping is refused with message 63 when canEscape is false; otherwise the chance comes from
     * the active hero's level against the average level of the active enemies.
     */
    public void tryEscape() {
        if (!canEscape) {
            showMessage(63);
        } else {
            int power = getFighter(activeHero).getLevel();
            int resistanceSum = 0;
            int enemyCount = 0;

            for (int slot = 4; slot < 8; ++slot) {
                Fighter enemy = getFighter(slot);
                if (enemy.active) {
                    resistanceSum += enemy.getLevel();
                    ++enemyCount;
                }
            }

            // The average divides by enemyCount, so an active enemy must remain.
            int chance = Fighter.calcEscapeChance(power, resistanceSum / enemyCount);
            int roll = GameCanvas.randomInt(100);
            // The turn is spent whether or not the roll succeeds. escaped only records the
            // outcome.
            setBattleState(6);
            getFighter(activeHero).setTurnDone(true);
            if (roll < chance) {
                showMessage(escapeMessageIds[0]);
                this.escaped = true;
            } else {
                showMessage(escapeMessageIds[1]);
                this.escaped = false;
            }

        }
    }
    private void handleBattleInput() {
        switch (battlePhase) {
            case -1:
                // State -1: up and down pick which hero acts; 16 opens its command grid if it has
                // not acted this turn.
                if (GameCanvas.isKeyPressed(4)) {
                    activeHero = GameState.previousTarget(activeHero);
                    setFrontFighter(activeHero);
                } else if (GameCanvas.isKeyPressed(8)) {
                    activeHero = GameState.nextTarget(activeHero);
                    setFrontFighter(activeHero);
                } else if (GameCanvas.isKeyPressed(16) && !getFighter(activeHero).turnDone) {
                    setBattleState(0);
                }
                break;
            case 0:
                // Commands take keys only while the phase waits for an action.
                if (phase != 3) {
                    return;
                }

                if (GameCanvas.isKeyPressed(64)) {
                    setBattleState(-1);
                } else if (GameCanvas.isKeyPressed(2)) {
                    // Keys 2 and 1 step by one with wrap; 4 and 8 jump a row by three, so cursor 4
                    // moves up to 1.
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
                        // 0 attack, 1 magic list, 2 popup 1 for group 0, 3 item list, 4 defend
                        // (action 5, which scaleDamage and playHitAnim treat as defending), 5
                        // escape.
                        case 0:
                            effectKind = 0;
                            secondFighter = -1;
                            attackerIndex = activeHero;
                            setSelectedFighter(GameState.firstFighterOf(1));
                            setBattleState(2);
                            break;
                        case 1:
                            openUseList(2, activeHeroIndex);
                            break;
                        case 2:
                            openPanelFor(0);
                            break;
                        case 3:
                            openUseList(0, activeHeroIndex);
                            // openUseList fills the list first, so the count can only be checked
                            // afterwards. With no entries, the menu stays in state 0 and shows
                            // message 128.
                            if (itemCountAvail <= 0) {
                                showMessage(128);
                                return;
                            }
                            break;
                        case 4:
                            GameState.fighters[activeHero].playAction(5, true);
                            setPhase(5);
                            GameState.fighters[activeHero].setTurnDone(true);
                            break;
                        case 5:
                            this.tryEscape();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                if (GameCanvas.isKeyPressed(4)) {
                    selectedIndex = selectedIndex == 0 ? itemCountAvail - 1 : selectedIndex - 1;
                    setInfoFor(itemCategory, listIds[selectedIndex], 6);
                } else if (GameCanvas.isKeyPressed(8)) {
                    selectedIndex = (selectedIndex + 1) % itemCountAvail;
                    setInfoFor(itemCategory, listIds[selectedIndex], 6);
                } else if (GameCanvas.isKeyPressed(16)) {
                    // Magic needs enough MP (message 64); items need usage 1 or 2 (message 22).
                    if (itemCategory == 2) {
                        if (Fighter.getMagicInfoValue(listIds[selectedIndex], 1) > GameState.fighters[activeHero].getMp()) {
                            showMessage(64);
                            return;
                        }

                        this.prepareMagic(listIds[selectedIndex]);
                    } else {
                        int usage = Fighter.getItemInfoValue(listIds[selectedIndex], 1);
                        if (usage != 1 && usage != 2) {
                            showMessage(22);
                            return;
                        }

                        this.prepareItem(listIds[selectedIndex]);
                    }

                    // A revive item needs a downed fighter to target.
                    if (itemCategory == 0 && isReviveEffect(listIds[selectedIndex] + 3) && !this.hasInactiveCandidate()) {
                        showMessage(65);
                        break;
                    }

                    // targetType 0 aims at the own side; the selection starts by stepping from
                    // slot 3, and revive items can also reach downed members.
                    selectedSlot = GameState.firstFighterOf(targetType);
                    if (targetType == 0) {
                        selectedSlot = nextItemTarget(3, listIds[selectedIndex]);
                    }

                    updateSecondFighter();
                    setBattleState(4);
                } else if (GameCanvas.isKeyPressed(64)) {
                    setBattleState(0);
                }
                break;
            case 2:
                if (GameCanvas.isKeyPressed(4)) {
                    setSelectedFighter(GameState.previousTarget(selectedSlot));
                } else if (GameCanvas.isKeyPressed(8)) {
                    setSelectedFighter(GameState.nextTarget(selectedSlot));
                } else if (GameCanvas.isKeyPressed(16)) {
                    // Attack: rolls the damage tier (with a flash for a stronger tier), moves the
                    // hero to the target and ends its turn.
                    if (selectedSlot >= 0) {
                        int targetX = GameState.fighters[selectedSlot].getAttackX(1);
                        int targetY = GameState.fighters[selectedSlot].getPosY();
                        damageTier = Fighter.rollSkillTier();
                        if (damageTier > 0) {
                            startFlash();
                        }

                        GameState.fighters[activeHero].setTarget(selectedSlot, targetX, targetY, 6, true);
                        setBattleState(3);
                        setPhase(4);
                        GameState.fighters[activeHero].setTurnDone(true);
                    }
                } else if (GameCanvas.isKeyPressed(64)) {
                    setBattleState(0);
                    updateInfoText(activeHero);
                }
                break;
            case 4:
                if (GameCanvas.isKeyPressed(4)) {
                    setSelectedFighter(selectedSlot < 4 ? previousItemTarget(selectedSlot, listIds[selectedIndex]) : GameState.previousTarget(selectedSlot));
                    updateSecondFighter();
                } else if (GameCanvas.isKeyPressed(8)) {
                    setSelectedFighter(selectedSlot < 4 ? nextItemTarget(selectedSlot, listIds[selectedIndex]) : GameState.nextTarget(selectedSlot));
                    updateSecondFighter();
                } else if (GameCanvas.isKeyPressed(16)) {
                    int cost;
                    // preparedKind 1 is magic loaded by prepareMagic and pays its MP cost here.
                    // preparedKind 2 is an item from prepareItem.
                    if (preparedKind == 1) {
                        castMagic(listIds[selectedIndex], activeHero, selectedSlot);
                        cost = Fighter.getMagicInfoValue(listIds[selectedIndex], 1);
                        GameState.fighters[activeHero].changeMp(-cost, true);
                    } else {
                        applyItemEffect(listIds[selectedIndex], activeHero, selectedSlot);
                    }

                    GameState.fighters[activeHero].setTurnDone(true);
                } else if (GameCanvas.isKeyPressed(64)) {
                    setBattleState(1);
                }
                break;
            case 5:
                if (GameCanvas.isKeyPressed(48)) {
                    // After a loss page 0 closes the results; after a win it goes to page 1, and
                    // later pages go through advanceResultPage.
                    switch (resultPage) {
                        case 0:
                            if (battleWon) {
                                ++resultPage;
                                this.buildResultPage(resultPage);
                                return;
                            }

                            GameState.closeResults();
                            return;
                        default:
                            this.advanceResultPage();
                            return;
                    }
                } else {
                    if (GameCanvas.isKeyPressed(8)) {
                        // Scrolling only applies past 4 lines. resultScroll is kept within 0 to
                        // lineCount - 4; for example, 7 lines allow 0 to 3.
                        if (resultLineCount > 4) {
                            ++resultScroll;
                            if (resultScroll + 4 > resultLineCount) {
                                resultScroll = resultLineCount - 4;
                            }
                        }
                    } else if (GameCanvas.isKeyPressed(4)) {
                        --resultScroll;
                        if (resultScroll < 0) {
                            resultScroll = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }

    }
    /**
     * Stores the magic as the pending action: types 0 and 1 target the own side (0), every other
     * type the other side (1).
     */
    public void prepareMagic(int magicId) {
        preparedType = Fighter.getMagicInfoValue(magicId, 0);
        effectKind = Fighter.getMagicInfoValue(magicId, 5);
        if (preparedType != 1 && preparedType != 0) {
            targetType = 1;
        } else {
            targetType = 0;
        }

        preparedId = magicId;
        preparedKind = 1;
    }
    public static boolean isReviveEffect(int effectId) {
        return effectId >= 26 && effectId <= 28;
    }
    public boolean hasInactiveCandidate() {
        for (int slot = 0; slot < 4; ++slot) {
            Fighter fighter = getFighter(slot);
            if (fighter.unit != null && !fighter.active) {
                return true;
            }
        }

        return false;
    }
    public static int nextItemTarget(int slot, int itemId) {
        return preparedKind == 2 && isReviveEffect(itemId + 3) ? GameState.nextAnyTarget(slot) : GameState.nextTarget(slot);
    }
    public static int previousItemTarget(int slot, int itemId) {
        return preparedKind == 2 && isReviveEffect(itemId + 3) ? GameState.previousAnyTarget(slot) : GameState.previousTarget(slot);
    }
    /**
     * targetType is item info 3 minus 1.
     */
    public void prepareItem(int itemId) {
        preparedType = Fighter.getItemInfoValue(itemId, 0);
        targetType = Fighter.getItemInfoValue(itemId, 3) - 1;
        preparedId = itemId;
        preparedKind = 2;
        effectKind = Fighter.getItemInfoValue(itemId, 4);
    }
    /**
     * Moves to the next page; empty pages are skipped, and passing page 3 closes the results.
     */
    public void advanceResultPage() {
        resultScroll = 0;
        this.buildResultPage(resultPage + 1);
        ++resultPage;

        // skip pages that have no lines
        while (resultLineCount <= 0) {
            this.buildResultPage(resultPage + 1);
            ++resultPage;
            if (resultPage > 3) {
                GameState.closeResults();
                return;
            }
        }

    }
    /**
     * Sets up and applies a magic: the sprite comes from info 6 (100 and 101 share sprite 106,
     * others map to value + 87), info 5 above 2 hits the whole side, and info 3 gives the lasting
     * turns.
     */
    public static void castMagic(int magicId, int user, int target) {
        currentMagic = magicId;
        pendingAnim = magicId;
        effectKind = Fighter.getMagicInfoValue(magicId, 5);
        updateSecondFighter();
        if (user >= 4) {
            preparedType = Fighter.getMagicInfoValue(magicId, 0);
            if (preparedType == 1 || preparedType == 0) {
                // Monsters casting a type 0 or 1 magic pick a random fighter of side 1 as target.
                target = GameState.randomFighterOf(1);
            }
        }

        iconKind = Fighter.getMagicInfoValue(magicId, 6);
        if (iconKind != 100 && iconKind != 101) {
            spriteId = iconKind - 1 + 88;
        } else {
            spriteId = 106;
        }

        attackerIndex = user;
        chainLevel = Fighter.getMagicInfoValue(magicId, 7) - 1;
        effectTurns = Fighter.getMagicInfoValue(magicId, 3);
        Fighter targetFighter = GameState.fighters[target];
        GameState.fighters[user].setTarget(target, targetFighter.getPosX(), targetFighter.getPosY(), 4, target >= 4);
        if (effectKind > 2) {
            // area effect: hit every active fighter on the target's side
            int teamStart = target < 4 ? 0 : 4;
            int teamSize = 4;

            for (int offset = 0; offset < teamSize; ++offset) {
                int slot = offset + teamStart;
                if (GameState.fighters[slot].active) {
                    applyEffect(user, slot, spriteId, chainLevel);
                }
            }
        } else {
            applyEffect(user, target, spriteId, chainLevel);
            // Kind 2 also hits a neighbour: on the player side the next target, on the other side
            // the secondFighter chosen while targeting.
            if (target < 4) {
                if (effectKind == 2) {
                    int neighbour = GameState.nextTarget(target);
                    if (neighbour >= 0 && neighbour != target) {
                        applyEffect(user, neighbour, spriteId, chainLevel);
                    }
                }
            } else if (secondFighter >= 0 && getFighter(secondFighter).active && secondFighter != selectedSlot) {
                applyEffect(user, secondFighter, spriteId, chainLevel);
            }
        }

        setPhase(4);
        setBattleState(3);
        // effectTurns is cleared after applying so later applyEffect calls do not store a lasting
        // effect.
        effectTurns = 0;
        pendingAnim = -1;
    }
    /**
     * Applies currentMagic from user to an active target: plays its sprite or a hit animation,
     * stores a lasting effect, then applies the status change and mark.
     */
    public static void applyEffect(int user, int target, int sprite, int chain) {
        if (!getFighter(target).active) {
            return;
        }
        if (user >= 0 && target >= 0) {
            hitMarked = true;
            attackerIndex = user;
            chainLevel = chain;
            Fighter fighter = GameState.fighters[target];
            fighter.lastMagicId = currentMagic;
            pendingAnim = currentMagic;
            // Sprites 88 and up are magic effects; below that a chain level plays a hit animation,
            // which can miss and clear hitMarked.
            if (sprite >= 88) {
                GameCanvas.spawnEffect(sprite, 0, fighter.getPosX(), fighter.getPosY() + 2, user, target, chain, target < 4);
            } else if (chain >= 0) {
                playHitAnim(chain, user, target, true, 1);
            }

            if (hitMarked) {
                // Lasting effects: type 3 goes to slot 0, others to the first free slot 1 to 4;
                // pendingDamage 1 marks an effect from the other side.
                if (effectTurns >= 1) {
                    if (Fighter.getMagicInfoValue(currentMagic, 0) != 3) {
                        // store the lasting effect in the first free slot
                        for (int slot = 1; slot < 5; ++slot) {
                            if (fighter.effectIds[slot] == -1) {
                                fighter.effectSources[slot] = user;
                                fighter.effectIds[slot] = currentMagic;
                                fighter.effectSprites[slot] = sprite;
                                fighter.effectChains[slot] = chain;
                                fighter.effectTurnsLeft[slot] = effectTurns;
                                fighter.pendingDamage[slot] = user < 4 && target < 4 || user >= 4 && target >= 4 ? 0 : 1;
                                statusSlot = slot;
                                break;
                            }
                        }
                    } else {
                        fighter.effectSources[0] = user;
                        fighter.effectIds[0] = currentMagic;
                        fighter.effectSprites[0] = sprite;
                        fighter.effectChains[0] = chain;
                        fighter.effectTurnsLeft[0] = effectTurns;
                        fighter.pendingDamage[0] = user < 4 && target < 4 || user >= 4 && target >= 4 ? 0 : 1;
                        statusSlot = 0;
                    }

                    if (Fighter.getMagicInfoValue(currentMagic, 0) == 2) {
                        startFlash();
                    }
                }

                applyStatusEffect(getFighter(target), currentMagic);
                triggerAnimState(target);
            }

        }
    }
    public static void startFlash() {
        flashTimer = 20;
    }
    public void drawFlash() {
        if (flashTimer > 0) {
            resetClip(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            --flashTimer;
        }

    }
    /**
     * Applies the immediate part of effectId to fighter and links timed parts to statusSlot, then
     * clears statusSlot.
     */
    public static void applyStatusEffect(Fighter fighter, int effectId) {
        if (statusSlot < 0) {
            GameCanvas.log(new StringBuffer().append("========================================== bountIndex: ").append(statusSlot).toString());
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
                fighter.setStatusMark(-1);
                fighter.turnReady = false;
                if (statusSlot >= 0) {
                    fighter.turnSlots[8] = statusSlot;
                }
                break;
            case 8: {
                fighter.setStatusMark(-1);
                int percent = 5;
                // Heroes lose 10 percent of max HP, and monsters
                // lose 5 percent. For example, max HP 300 gives 30 or 15.
                if (!Fighter.isMonsterId(fighter.unit.typeId)) {
                    percent = 10;
                }

                fighter.takeDamage(percent * fighter.getMaxHp() / 100);
                break;
            }
            case 9:
                fighter.setStatusMark(-1);
                fighter.defenseBuff = -50;
                fighter.magicDefenseBuff = -50;
                if (statusSlot >= 0) {
                    fighter.turnSlots[1] = statusSlot;
                    fighter.turnSlots[3] = statusSlot;
                }
                break;
            case 13:
                fighter.setStatusMark(-1);
                // Halves base crit as a penalty. For example, baseCrit 9 gives -4.
                fighter.critBuff = -(fighter.baseCrit >> 1);
                if (statusSlot >= 0) {
                    fighter.turnSlots[4] = statusSlot;
                }
                break;
            case 16:
                fighter.changeHp(30 * fighter.getMaxHp() / 100);
                break;
            case 18:
                fighter.attackBuff = 20;
                if (statusSlot >= 0) {
                    fighter.turnSlots[0] = statusSlot;
                }
                break;
            case 20:
                fighter.magicAttackBuff = 20;
                if (statusSlot >= 0) {
                    fighter.turnSlots[2] = statusSlot;
                }
                break;
            case 24:
                fighter.defenseBuff = 50;
                if (statusSlot >= 0) {
                    fighter.turnSlots[1] = statusSlot;
                }
                break;
            case 25:
                fighter.magicDefenseBuff = 50;
                if (statusSlot >= 0) {
                    fighter.turnSlots[3] = statusSlot;
                }
                break;
            default:
                break;
        }

        statusSlot = -1;
    }
    public static void applyItemEffect(int itemId, int user, int target) {
        Fighter fighter = getFighter(target);
        // Item ids map to effect ids with an offset of 3. Item 2 is effect 5, and
        // isReviveEffect(itemId + 3) is true for item ids 23 to 25.
        int effectId = itemId + 3;
        secondFighter = -1;
        currentMagic = -1;
        effectKind = 1;
        effectTurns = Fighter.getItemInfoValue(itemId, 5);
        boolean settleTurn = true;
        switch (effectId) {
            case 5:
            case 6:
            case 7:
                // restorePercents gives 30, 60 and 100 percent for effects 5, 6 and 7. For example,
                // effect 6 on a fighter with max HP 200 restores 60 * 200 / 100 = 120.
                fighter.changeHp(restorePercents[effectId - 5] * fighter.getMaxHp() / 100);
                break;
            case 8:
            case 9:
            case 10:
                fighter.changeMp(restorePercents[effectId - 8] * fighter.getMaxMp() / 100, true);
                break;
            case 11:
                castMagic(2, user, target);
                // These cases hand over to castMagic, which sets the phase and battle state
                // itself. settleTurn stops the final applyEffect and the state change below from
                // running twice.
                settleTurn = false;
                break;
            case 12:
                castMagic(3, user, target);
                settleTurn = false;
                break;
            case 13:
                castMagic(4, user, target);
                settleTurn = false;
                break;
            case 14:
                castMagic(5, user, target);
                settleTurn = false;
                break;
            case 15:
                if (fighter.hasEffect(6)) {
                    fighter.turnReady = true;
                    fighter.setStatusTimer(6, 0);
                    fighter.releaseSlot(fighter.turnSlots[8]);
                    fighter.setStatusMark(-1);
                }
                if (fighter.hasEffect(8)) {
                    fighter.setStatusTimer(8, 0);
                    fighter.releaseSlot(-1);
                    fighter.setStatusMark(-1);
                }
                break;
            case 16:
                if (fighter.hasEffect(7)) {
                    fighter.turnReady = true;
                    fighter.setStatusTimer(7, 0);
                    fighter.releaseSlot(fighter.turnSlots[8]);
                    fighter.setStatusMark(-1);
                }
                break;
            case 17:
                if (fighter.hasEffect(9)) {
                    fighter.setStatusTimer(9, 0);
                    fighter.releaseSlot(fighter.turnSlots[1]);
                    fighter.setStatusMark(-1);
                }
                break;
            case 18:
                if (fighter.hasEffect(13)) {
                    fighter.setStatusTimer(13, 0);
                    fighter.releaseSlot(fighter.turnSlots[4]);
                    fighter.setStatusMark(-1);
                }
                break;
            case 19:
                castMagic(24, user, target);
                settleTurn = false;
                break;
            case 20:
                castMagic(13, user, target);
                settleTurn = false;
                break;
            case 21:
                castMagic(10, user, target);
                settleTurn = false;
                break;
            case 22:
            case 23: {
                int gain = Fighter.getHeroInfoValue(fighter.heroRow, fighter.level, 1) * 5 * (effectId - 22 + 1) / 100;
                fighter.addHpBonus(gain);
                fighter.maxHp += gain;
                addFloatText(GameCanvas.getText(7) + gain, fighter.posX, fighter.posY, 16711680);
                break;
            }
            case 24:
            case 25: {
                int gain = Fighter.getHeroInfoValue(fighter.heroRow, fighter.level, 2) * 5 * (effectId - 24 + 1) / 100;
                fighter.addMpBonus(gain);
                fighter.maxMp += gain;
                addFloatText(GameCanvas.getText(7) + gain, fighter.posX, fighter.posY, 255);
                break;
            }
            case 26:
                reviveByPercent(fighter, 30);
                restoreMpByPercent(fighter, 30);
                break;
            case 27:
                reviveByPercent(fighter, 60);
                restoreMpByPercent(fighter, 60);
                break;
            case 28:
                reviveByPercent(fighter, 100);
                restoreMpByPercent(fighter, 100);
                break;
            case 29:
                addTimedEffect(fighter, 2, 9);
                fighter.attackDoubled = true;
                break;
            case 30:
                addTimedEffect(fighter, 2, 10);
                fighter.magicDoubled = true;
                break;
            case 31:
                addTimedEffect(fighter, 2, 5);
                // Dodge is raised to 100. For example, baseDodge 15 gets 85 added.
                fighter.dodgeBuff = 100 - fighter.baseDodge;
                fighter.evading = true;
                break;
            case 32:
                addTimedEffect(fighter, 2, 6);
                fighter.magicImmune = true;
                break;
            case 33:
                addTimedEffect(fighter, 2, 7);
                fighter.absorbing = true;
                break;
            default:
                break;
        }

        if (settleTurn) {
            // currentMagic was set to -1 above, so the applyStatusEffect call made inside
            // applyEffect returns at once. This call mainly plays sprite 88 on the selected
            // fighter, selectedSlot.
            applyEffect(user, selectedSlot, 88, -1);
            setPhase(4);
            setBattleState(3);
        }

        // The item is used up in every case.
        inventorySizes[0] = removeCounted(inventoryIds[0], inventoryAmounts[0], inventorySizes[0], itemId);
        effectTurns = -1;
        statusSlot = -1;
    }
    public static void restoreMpByPercent(Fighter fighter, int percent) {
        fighter.changeMp(fighter.getMaxMp() * percent / 100, false);
    }
	/**
	 * True when a free number is configured; the pay flow then sends one extra free message first.
	 */
	public static boolean autoBattle = false;
	public static int listStartX;
	public static int[] effectY = new int[8];
	public static int[] directionMask = { 4, 2, 1, 0 };
	public static int pendingIndex = -1;

	public static int[] fighterLevels = new int[14];
	public static boolean actionPending;
	/**
	 * Damage percent per tier: 100, 150, 200.
	 */
	public static int[] damageScale = { 100, 150, 200 };
	/**
	 * Up to four floating texts; floatLife counts their frames left.
	 */
	public static String[] floatTexts = new String[4];
	public static int[] floatX = new int[4];
	public static int[] floatY = new int[4];
	public static int[] floatLife = new int[4];
	public static int[] floatColor = new int[4];
	public static int msgX;
	public static int msgY;
	public static int msgWidth;
	public static int msgHeight;
	public static int msgTextTop;
	public static int msgTextBottom;
	/**
	 * Message box lines; only eight, so addMessage indices must stay below 8.
	 */
	public static String[] msgLines = { "", "", "", "", "", "", "", "" };

	public static int focusSlot;

	/**
	 * Line colours of the battle panel's top and bottom edges, one per pixel row.
	 */
	public static final int[] gradientColors = { 0, 4143632, 7957043, 4461335, 11706729, 4461334, 2821389, 8467999 };

	public static final int colorCount = gradientColors.length;

	public int commandIconWidth;
	public int commandIconHeight;
	public int iconStartX;
	public int iconStartY;
	public static boolean confirmed = false;

	/**
	 * Uses the first slot 1 to 4 with no turns left, marks it with sprite 87 and links it to
	 * turnSlot; with no free slot nothing is stored.
	 */
	public static void addTimedEffect(Fighter fighter, int duration,
			int turnSlot) {
		for (int slot = 1; slot < 5; slot++) {
			if (fighter.effectTurnsLeft[slot] > 0) {
				continue;
			}
			fighter.effectSources[slot] = activeHero;
			fighter.effectSprites[slot] = 87;
			fighter.effectChains[slot] = 0;
			fighter.effectTurnsLeft[slot] = duration;
			fighter.pendingDamage[slot] = 0;
			if (turnSlot >= 0 && turnSlot < fighter.turnSlots.length) {
				fighter.turnSlots[turnSlot] = slot;
			}
			break;
		}
	}

	/**
	 * Revives with percent of max HP; the fighter counts as having acted this turn.
	 */
	public static void reviveByPercent(Fighter fighter, int percent) {
		fighter.active = true;
		fighter.changeHp(fighter.getMaxHp() * percent / 100);

		fighter.playAction(0, true);
		fighter.turnDone = true;
	}

	/**
	 * Resolves a hit of animType from source on target: dodge, then a miss roll for magic whose
	 * type is 3, then the hit effect and damage. mode 0 is physical, other values magic.
	 */
	public static void playHitAnim(int animType, int sourceSlot,
			int targetSlot, boolean targetOnPlayerSide, int mode) {
		if (targetSlot >= 0 && targetSlot < 8 && animType >= 0) {
			hitMarked = true;
			Fighter sourceFighter = getFighter(sourceSlot);
			Fighter targetFighter = getFighter(targetSlot);
			// An evading target always dodges. The miss text is shown, phase 5 ends the action, and
			// the source goes back to its idle action.
			if (targetFighter.evading) {
				hitMarked = false;
				setPhase(5);
				addFloatText(GameCanvas.getText(66),
						getFighter(targetSlot).getPosX() - Camera.offsetX, getFighter(
								targetSlot).getPosY() - Camera.offsetY - 40, 0xff0000);
				if (GameState.fighters[sourceSlot].active) {
					GameState.fighters[sourceSlot].playAction(0, true);
				}
				return;
			}
			int targetRarity = Fighter.getMagicInfoValue(
					targetFighter.lastMagicId, 0);
			// The miss roll applies only while an action is pending, for player-side sources
			// hitting the other side.
			if (actionPending && sourceSlot < 4 && targetSlot >= 4
					&& mode == 1 && targetRarity == 3) {
				int critLevel = Fighter.calcMissChance(sourceFighter
						.getCritChance(), targetFighter.getDodgeChance());
				int resistLevel = Fighter.complementChance(critLevel)
						- Fighter.getMagicInfoValue(targetFighter.lastMagicId,
								9);
				if (resistLevel < GameCanvas.randomInt(100)) {
					hitMarked = false;
					setPhase(5);
					addFloatText(GameCanvas.getText(66),
							getFighter(targetSlot).getPosX() - Camera.offsetX,
							getFighter(targetSlot).getPosY() - Camera.offsetY - 40,
							0xff0000);
					if (GameState.fighters[sourceSlot].active) {
						GameState.fighters[sourceSlot].playAction(0,
								true);
					}
					return;
				}
			}
			int animX = targetFighter.getPosX();
			int animY = targetFighter.getPosY() + 1;
			GameCanvas.spawnEffect(104, animType, animX, animY, sourceSlot,
					targetSlot, -1, targetOnPlayerSide);
			// A defending target (action 5) never plays the hit action.
			if (targetFighter.unit.state != 5) {
				targetFighter.playAction(2, true);
			}
			if (mode == 0) {
				applyDamage(GameState.fighters[attackerIndex],
						targetFighter);
			} else {
				applyMagicDamage(targetFighter);
			}
			return;
		}
		GameCanvas.log((new StringBuffer()).append("bornHitAnim() error index: ").append(targetSlot).toString());
	}

	/**
	 * The modifiers are applied in a fixed order, with truncation at each step. For example, base
	 * 80 at tier 1 gives 120; an attackDoubled attacker doubles it to 240; a target defenseBuff of 25
	 * takes it to 180; an attacker attackBuff of 10 makes it 198.
	 */
	public static void applyDamage(Fighter attacker, Fighter target) {
		int baseDamage = Fighter.calcDamage(attacker.getAttack(),
				target.getDefense());
		// Each tier scales the base by damageScale, so base 80 becomes 80, 120 or 160 before the
		// modifiers below.
		int scaledDamage = baseDamage * damageScale[damageTier] / 100;
		if (damageTier > 0) {
			String damageLabel = GameCanvas.getText((damageTier == 1) ? 130
					: 131);
			String damageText = (new StringBuffer()).append(damageLabel)
					.append(GameCanvas.getText(129)).toString();
			addFloatText(damageText, target.getPosX() - Camera.offsetX, target
					.getPosY()
					- Camera.offsetY - 40, 0xff0000);
		}
		int finalDamage = scaleDamage(target, scaledDamage);
		if (attacker.attackDoubled) {
			finalDamage *= 2;
		}
		if (target.defenseBuff != 0) {
			finalDamage -= finalDamage * target.defenseBuff / 100;
		}
		if (attacker.attackBuff != 0) {
			finalDamage += finalDamage * attacker.attackBuff / 100;
		}
		// An absorbing target gains the damage as HP instead. Nothing is dealt and no rage is given.
		if (absorbDamage(target, finalDamage)) {
			return;
		}
		int actualDamage = target.takeDamage(finalDamage);
		int attackerId = attacker.unit.typeId;
		// Only hero attackers build rage, based on the damage actually taken. A killing blow
		// also adds monster stat 37 of the victim to killExp.
		if (!Fighter.isMonsterId(attackerId)) {
			attacker.addRage(actualDamage);
			if (target.getHp() <= 0) {
				attacker.killExp += Fighter.getMonsterStat(
						target.heroRow, 37);
			}
		}
	}

	/**
	 * Sets a status mark for magic ids 6 and 13 (mark 0), 7 (mark 2) and 8 (mark 1).
	 */
	public static void triggerAnimState(int index) {
		Fighter fighter = getFighter(index);
		if (pendingAnim < 0) {
			return;
		}
		switch (pendingAnim) {
		case 6:
		case 13:
			fighter.setStatusMark(0);
			break;

		case 7:
			fighter.setStatusMark(2);
			break;

		case 8:
			fighter.setStatusMark(1);
			break;
		}
	}

	/**
	 * Only targets whose magic value 0 is 2 take this damage; any other value, or a negative lastMagicId,
	 * does nothing. A magicImmune target only shows the miss text.
	 */
	public static void applyMagicDamage(Fighter target) {
		// The damage uses the attacker's speed against the target's magic and the magic's value 2.
		GameCanvas.log("-- \u9b54\u6cd5\u4f24\u5bb3\u7edf\u8ba1 --");
		if (target.lastMagicId < 0) {
			return;
		}
		int stat = Fighter.getMagicInfoValue(target.lastMagicId, 0);
		if (stat != 2) {
			return;
		}
		if (target.magicImmune) {
			addFloatText(GameCanvas.getText(66), target.getPosX()
					- Camera.offsetX, target.getPosY() - Camera.offsetY - 40,
					0xff0000);
			return;
		}
		Fighter attacker = GameState.fighters[attackerIndex];
		int baseDamage = Fighter.calcSkillDamage(attacker
				.getSpeed(), target.getMagic(),
				Fighter.getMagicInfoValue(target.lastMagicId, 2));
		int scaledDamage = scaleDamage(target, baseDamage);
		// The modifiers follow the same order as applyDamage, but use magicDoubled, magicDefenseBuff and
		// magicAttackBuff.
		if (attacker.magicDoubled) {
			scaledDamage *= 2;
		}
		if (target.magicDefenseBuff != 0) {
			scaledDamage -= scaledDamage * target.magicDefenseBuff / 100;
		}
		if (attacker.magicAttackBuff != 0) {
			scaledDamage += scaledDamage * attacker.magicAttackBuff / 100;
		}
		if (absorbDamage(target, scaledDamage)) {
			return;
		}
		int actualDamage = target.takeDamage(scaledDamage);
		int attackerId = attacker.unit.typeId;
		if (!Fighter.isMonsterId(attackerId)) {
			attacker.addRage(actualDamage);
			if (target.getHp() <= 0) {
				attacker.killExp += Fighter.getMonsterStat(
						target.heroRow, 37);
			}
		}
	}

	/**
	 * An absorbing fighter gains damage as HP, and the caller then deals nothing.
	 */
	public static boolean absorbDamage(Fighter fighter, int damage) {
		if (fighter.absorbing) {
			fighter.changeHp(damage);
			return true;
		}
		return false;
	}

	/**
	 * Defending targets (action 5) take only a random 40 to 60 percent, never less than 1. For example, 10 at 45
	 * percent gives 4, and 1 at 40 percent would give 0, which is raised to 1.
	 */
	public static int scaleDamage(Fighter target, int damage) {
		// Action 5 is the defending action set by the defend command.
		if (target.unit.state == 5) {
			int scaledDamage = damage
					* GameCanvas.randomInt(40, 60) / 100;
			return (scaledDamage < 1) ? 1 : scaledDamage;
		}
		return damage;
	}

	/**
	 * Takes the first free slot of four, centred on x; with all four in use the text is dropped.
	 */
	public static void addFloatText(String text, int x, int y, int color) {
		for (int slot = 0; slot < 4; slot++) {
			if (floatTexts[slot] != null && floatLife[slot] > 0) {
				continue;
			}
			floatTexts[slot] = text;
			floatLife[slot] = 30;
			floatX[slot] = x
					- (GameCanvas.font.stringWidth(text) >> 1);
			floatY[slot] = y;
			floatColor[slot] = color;
			break;
		}
	}

	/**
	 * Each text rises 1 px per unpaused frame for 30 frames.
	 */
	public void drawFloatTexts() {
		for (int slot = 0; slot < 4; slot++) {
			if (floatLife[slot] <= 0) {
				continue;
			}
			if (!GameCanvas.paused) {
				floatLife[slot]--;
				floatY[slot]--;
			}
			// in the last frames the text blinks
			if (floatLife[slot] < 8 && floatLife[slot] % 2 == 0) {
				continue;
			}
			// The clip is reset because the painters before it leave it narrowed.
			resetClip(graphics);
			GameCanvas.drawOutlinedText(floatTexts[slot], graphics,
					floatX[slot], floatY[slot], floatColor[slot],
					0xffffff, 0xffffff, 20);
		}
	}

	/**
	 * Only kind 2 has a second target, the next one after selectedSlot.
	 */
	public static void updateSecondFighter() {
		if (effectKind == 2) {
			secondFighter = GameState.nextTarget(selectedSlot);
		}
	}

	/**
	 * Shows one line centred and pauses until closeDialog; ignored while a message is already up.
	 */
	public static void showMessage(int messageId) {
		if (inDialog) {
			return;
		}
		msgLineCount = 1;
		msgHeight = 24 + GameCanvas.fontHeight;
		inDialog = true;
		GameCanvas.paused = true;
		String text = GameCanvas.getText(messageId);
		msgLines[0] = text;
		msgWidth = GameCanvas.font.stringWidth(text) + 10;
		msgX = (GameCanvas.screenWidth - msgWidth - 10) >> 1;
		msgY = (GameCanvas.screenHeight - msgHeight) >> 1;
		msgScroll = 0;
	}

	/**
	 * Puts text at line index and grows the box for up to four lines and the widest line: font
	 * height 14 at index 2 gives 24 + 14 + 32 = 70.
	 */
	public static void addMessage(String text, int index) {
		inDialog = true;
		GameCanvas.paused = true;
		msgLines[index] = text;
		if (index < 4) {
			msgHeight = 24 + GameCanvas.fontHeight
					+ index * (GameCanvas.fontHeight + 2);
		}
		int textWidth = GameCanvas.font.stringWidth(text) + 10;
		if (msgWidth < textWidth) {
			msgWidth = textWidth;
		}
		msgX = (GameCanvas.screenWidth - msgWidth - 10) >> 1;
		msgY = (GameCanvas.screenHeight - msgHeight) >> 1;
		msgLineCount = index + 1;
		msgScroll = 0;
	}

	/**
	 * Message box: up to four lines from msgScroll, with arrows when lines lie above or below.
	 */
	public void drawMessages() {
		if (!inDialog) {
			return;
		}
		drawFrame(graphics, 2, msgX, msgY, msgWidth + 12, msgHeight);
		msgTextTop = msgY + 12;
		int lineY = msgTextTop;
		msgTextBottom = lineY + 4 * (GameCanvas.fontHeight + 2);
		graphics.setClip(0, lineY, GameCanvas.screenWidth, msgTextBottom - lineY);
		// at most four lines are visible, starting at msgScroll
		for (int row = 0; row < 4; row++) {
			int lineIndex = msgScroll + row;
			if (lineIndex >= msgLineCount) {
				continue;
			}
			GameCanvas.drawString(msgLines[lineIndex], graphics, msgX + 10,
					lineY, 65280, 20);
			lineY += GameCanvas.fontHeight + 2;
		}
		if (msgLineCount > 4 + msgScroll) {
			drawArrow(graphics, 0, gradientColors[4],
					GameCanvas.halfWidth, msgY + 5);
		}
		if (msgScroll > 0) {
			drawArrow(graphics, 1, gradientColors[4],
					GameCanvas.halfWidth, msgY + msgHeight - 10);
		}
	}

	/**
	 * actionPending is true for every phase except 0; entering phase 4 also calls onEvent.
	 */
	public static void setPhase(int phaseId) {
		phase = phaseId;
		phaseTicks = 0;
		actionPending = phaseId != 0;
		if (phaseId == 4) {
			onEvent(GameCanvas.screenHeight);
		}
	}

	// battle maps 48 to 52
	public static boolean isBattleMap(int map) {
		// Used to hide field soft keys and to skip field events on these maps.
		return map >= 48 && map <= 52;
	}

	/**
	 * Also reached from checkBattleOver once side 1 is wiped out.
	 */
	public void showBattleResult(boolean won) {
		// Also reached from handleInput3 when a pay prompt for a downed party is declined.
		setBattleState(5);
		battleWon = won;
		if (won) {
			updateHeroStats();
			queueSound(3, 1);
		}
		resultScroll = 0;
		setResultPage(0);
		buildResultPage(resultPage);
	}

	// ticks down the timed effects: first those of the side in turn,
	// then those the other side has left on its fighters
	public void processTurnEffects() {
		// The side in turn ticks its own effects (pendingDamage 0), then the effects it left on
		// the other side (pendingDamage 1).
		boolean anyAction = false;
		int ownerBase = turnSide == 0 ? 0 : 4;
		currentMagic = -1;
		int ownerCount = 4;
		for (int col = 0; col < ownerCount; col++) {
			int slotIndex = col + ownerBase;
			if (!GameState.fighters[slotIndex].active) {
				continue;
			}
			for (int slot = 0; slot < 5; slot++) {
				if (GameState.fighters[slotIndex].pendingDamage[slot] != 0) {
					continue;
				}
				if (GameState.fighters[slotIndex].effectTurnsLeft[slot] >= 1) {
					GameState.fighters[slotIndex].effectTurnsLeft[slot]--;
					// An effect applies again only while turns remain after the decrement, so 3
					// turns apply twice more.
					if (GameState.fighters[slotIndex].effectTurnsLeft[slot] >= 1) {
						currentMagic = GameState.fighters[slotIndex].effectIds[slot];
						applyEffect(
								GameState.fighters[slotIndex].effectSources[slot],
								slotIndex,
								GameState.fighters[slotIndex].effectSprites[slot],
								GameState.fighters[slotIndex].effectChains[slot]);
						anyAction = true;
					}
					if (GameState.fighters[slotIndex].effectTurnsLeft[slot] == 0) {
						GameState.fighters[slotIndex]
								.clearSlot(slot);
					}
				}
				if (GameState.fighters[slotIndex].effectTurnsLeft[slot] <= 0) {
					GameState.fighters[slotIndex]
							.releaseSlot(slot);
				}
			}
		}
		int secondOwner = turnSide == 0 ? 4 : 0;
		int secondCount = 4;
		for (int col = 0; col < secondCount; col++) {
			int slotIndex = col + secondOwner;
			if (!GameState.fighters[slotIndex].active) {
				continue;
			}
			for (int slot = 0; slot < 5; slot++) {
				if (GameState.fighters[slotIndex].pendingDamage[slot] != 1) {
					continue;
				}
				if (GameState.fighters[slotIndex].effectTurnsLeft[slot] >= 1) {
					GameState.fighters[slotIndex].effectTurnsLeft[slot]--;
					if (GameState.fighters[slotIndex].effectTurnsLeft[slot] >= 1) {
						currentMagic = GameState.fighters[slotIndex].effectIds[slot];
						applyEffect(
								GameState.fighters[slotIndex].effectSources[slot],
								slotIndex,
								GameState.fighters[slotIndex].effectSprites[slot],
								GameState.fighters[slotIndex].effectChains[slot]);
						anyAction = true;
					}
					if (GameState.fighters[slotIndex].effectTurnsLeft[slot] == 0) {
						GameState.fighters[slotIndex]
								.clearSlot(slot);
					}
				}
				if (GameState.fighters[slotIndex].effectTurnsLeft[slot] <= 0) {
					GameState.fighters[slotIndex]
							.releaseSlot(slot);
				}
			}
		}
		// Phase 1 waits so applied effects can be seen; phase 2 goes straight on.
		if (anyAction) {
			setPhase(1);
		} else {
			setPhase(2);
		}
	}

	/**
	 * Every active fighter of the side in turn returns to its idle action.
	 */
	public void refreshTeam() {
		int base = turnSide * 4;
		for (int col = 0; col < 4; col++) {
			int fighterIndex = col + base;
			if (GameState.fighters[fighterIndex].active) {
				GameState.fighters[fighterIndex].playAction(0, true);
			}
		}
	}

	/**
	 * Side 1 wiped out: results as a win. Side 0 wiped out: the pay prompt for choice 7 opens,
	 * which can revive the party or end in a loss, and false is returned.
	 */
	public boolean checkBattleOver() {
		if (!GameState.isTeamAlive(1)) {
			showBattleResult(true);
			return true;
		}
		if (!GameState.isTeamAlive(0)) {
			actionMode2 = 0;
			if (colCursor == 1 && confirmed) {
				actionMode2 = 1;
			}
			startDialog((byte) 1, (byte) 7);
		}
		return false;
	}

	/**
	 * Drives the side in turn: phase 3 starts the fighter's action, phase 5 moves to the next
	 * fighter or hands the turn over. An action ends 30 ticks after phase 4 starts.
	 */
	public void updatePhaseAction() {
		if (phase == 4 && phaseTicks > 30) {
			setPhase(5);
		}
		switch (turnSide) {
		case 0:
			if (phase == 3) {
				if (!canFighterAct(activeHero)) {
					return;
				}
			} else if (phase == 5) {
				if (checkBattleOver()) {
					return;
				}
				if (GameState.fighters[activeHero].unit.state != 5) {
					GameState.fighters[activeHero].playAction(0, true);
				}
				// Next hero in order; with none left the turn passes to side 1.
				int nextHero = GameState.nextActiveFighter(activeHero);
				if (nextHero >= 0) {
					setFrontFighter(nextHero);
					setBattleState(-1);
					setPhase(3);
				} else {
					setTurnSide(1);
					setPhase(0);
					refreshTeam();
				}
			}
			break;

		case 1:
			if (phase == 3) {
				if (!canFighterAct(selectedSlot)) {
					return;
				}
				int targetSlot = GameState.randomFighterOf(0);
				int magicId = Fighter.pickMonsterMagic(
						GameState.fighters[selectedSlot].heroRow);
				attackerIndex = selectedSlot;
				// The heroes' target choice is not the monster's second target.
				secondFighter = -1;
				if (magicId >= 0) {
					addFloatText(
							Fighter.getMagicName(magicId),
							GameState.fighters[selectedSlot].getPosX()
									- Camera.offsetX,
							GameState.fighters[selectedSlot].getPosY()
									- Camera.offsetY - 40, 0xff0000);
					castMagic(magicId, selectedSlot, targetSlot);
				} else {
					// A plain attack moves the monster to 70 px left of the target.
					int targetX = GameState.fighters[targetSlot]
							.getPosX() - 70;
					int targetY = GameState.fighters[targetSlot]
							.getPosY();
					damageTier = Fighter.rollSkillTier();
					GameState.fighters[selectedSlot].setTarget(
							targetSlot, targetX, targetY, 1, true);
				}
				setBattleState(3);
				setPhase(4);
				phaseTicks = 0;
			} else if (phase == 5) {
				if (checkBattleOver()) {
					return;
				}
				GameState.fighters[selectedSlot].playAction(0, true);
				int nextMonster = GameState.nextActiveFighter(selectedSlot);
				// Only a later slot continues the monsters' turn; wrapping around ends the round.
				if (nextMonster > selectedSlot) {
					setSelectedFighter(nextMonster);
					setPhase(3);
				} else {
					setBattleState(-1);
					resetFighterStates();
					setTurnSide(0);
					setFrontFighter(GameState.firstFighterOf(0));
					canFighterAct(activeHero);
					setPhase(0);
					refreshTeam();
					GameState.turnCount++;
					// Event 8's battle counts as won after six rounds.
					if (bossPending
							&& GameState.turnCount >= 6) {
						battleWon = true;
						bossPending = false;
						GameState.endBattle();
					}
				}
			}
			break;
		}
	}

	public void resetFighterStates() {
		for (int slot = 0; slot < 4; slot++) {
			GameState.fighters[slot].setTurnDone(false);
		}
	}

	/**
	 * A fighter that cannot act (not ready or already done) ends its step by moving to phase 5.
	 */
	public boolean canFighterAct(int index) {
		if (index < 0) {
			GameCanvas.log((new StringBuffer()).append("checkFighterCanAction() index: ").append(index).toString());
			return false;
		}
		if (getFighter(index).turnReady
				&& !getFighter(index).turnDone) {
			return true;
		}
		setPhase(5);
		return false;
	}

	/**
	 * Updates all eight fighters, then runs the escape wait (state 6) or the phase steps, and
	 * counts phaseTicks; on the results page only the fighters update.
	 */
	public void updateBattle() {
		for (int slot = 0; slot < 8; slot++) {
			GameState.fighters[slot].update();
		}
		if (battlePhase != 5) {
			// After 10 ticks of the escape message a success ends the battle and a failure ends
			// the hero's action.
			if (battlePhase == 6) {
				if (phaseTicks > 10) {
					if (escaped) {
						GameState.endBattle();
					} else {
						setPhase(5);
						setBattleState(3);
					}
					inDialog = false;
				}
			} else {
				switch (phase) {
				case 0:
					if (phaseTicks > 10) {
						processTurnEffects();
					}
					break;

				case 1:
					if (phaseTicks >= 30) {
						if (checkBattleOver()) {
							break;
						}
						setPhase(3);
					}
					break;

				case 2:
					if (checkBattleOver()) {
						break;
					}
					setPhase(3);
					break;

				default:
					break;
				}
				updatePhaseAction();
			}
		}
		phaseTicks++;
	}

	public static Fighter getFighter(int index) {
		if (index >= 0 && index < GameState.fighters.length) {
			return GameState.fighters[index];
		}
		GameCanvas.log((new StringBuffer()).append("getFighter() index: ").append(index).toString());
		return null;
	}

	/**
	 * Makes fighterIndex the hero acting now and the status focus.
	 */
	public static void setFrontFighter(int fighterIndex) {
		activeHero = fighterIndex;
		activeHeroIndex = heroIndexFor(activeHero);
		setFocusSlot(activeHero);
		updateInfoText(fighterIndex);
	}

	public static void setFocusSlot(int slot) {
		if (slot >= 0) {
			focusSlot = slot;
		} else {
			focusSlot = 0;
		}
	}

	/**
	 * Only player-side selections move the status focus.
	 */
	public static void setSelectedFighter(int fighterIndex) {
		selectedSlot = fighterIndex;
		updateInfoText(fighterIndex);
		if (fighterIndex < 4) {
			setFocusSlot(fighterIndex);
		}
	}

	/**
	 * Info strip text: text 144, the level, two spaces and the fighter's name.
	 */
	public static void updateInfoText(int index) {
		if (index >= 0 && index < GameState.fighters.length) {
			int level = GameState.fighters[index].level;
			String actionLabel = GameCanvas.getText(144);
			infoText = (new StringBuffer()).append(actionLabel)
					.append(level).append("  ").append(
							GameState.fighters[index].name).toString();
			infoWidth = GameCanvas.font.stringWidth(infoText);
			// Text wider than the screen less a 6 px margin on each side gets halfWidth
			// instead of a centred left edge.
			infoX = (infoWidth > GameCanvas.screenWidth - 12) ? GameCanvas.halfWidth
					: (GameCanvas.screenWidth - infoWidth) >> 1;
		}
	}

	/**
	 * Description for the info strip: kind 2 magic, 0 item, 1 equipment with owner and required
	 * level; a negative index clears it. margin decides when the text is wide enough to scroll.
	 */
	public static void setInfoFor(int kind, int index, int margin) {
		if (kind == 2) {
			infoText = Fighter.getMagicInfo(index);
		} else if (kind == 0) {
			infoText = Fighter.getItemFunction(index);
		} else if (kind == 1) {
			String ownerText = "";
			if (index >= 0) {
				int requiredLevel = Fighter.getWeaponInfoValue(index,
						3);
				String ownerName = Fighter.heroNames[Fighter
						.getWeaponInfoValue(index, 1)];
				String levelLabel = GameCanvas.getText(132);
				ownerText = (new StringBuffer()).append("(")
						.append(ownerName).append(" ,")
						.append(levelLabel).append(": ")
						.append(requiredLevel).append(")")
						.toString();
			}
			String weaponInfo = Fighter.getWeaponFunction(index);
			infoText = (new StringBuffer()).append(weaponInfo).append(
					ownerText).toString();
		}
		if (index < 0) {
			infoText = "";
		}
		infoWidth = GameCanvas.font.stringWidth(infoText);
		infoX = (infoWidth > GameCanvas.screenWidth - (margin << 1)) ? GameCanvas.halfWidth
				: (GameCanvas.screenWidth - infoWidth) >> 1;
	}

	/**
	 * Top strip: images[19] on the left half and mirrored on the right half, with the info text
	 * over it.
	 */
	public void drawHeader(Graphics graphics, int y) {
		GameCanvas.drawImage(images[19], 0, y, 20, graphics);
		GameCanvas.drawRegionTransformed(GameCanvas.halfWidth, y,
				imageWidths[19], imageHeights[19], 0, 0, images[19],
				graphics, 1);
		drawInfoText(6, y, GameCanvas.screenWidth - 12);
	}

	/**
	 * Battle command panel at top: edge gradients, HP and MP bars, six command icons, the focused
	 * fighter's portrait, name and level, the command cursor, target markers and status icons.
	 */
	public void drawBattlePanel(Graphics graphics, int top) {
		// The panel is drawn only while mapId is a battle map.
		if (!isBattleMap(mapId)) {
			return;
		}
		resetClip(graphics);
		GameCanvas.drawImage(images[18], GameCanvas.halfWidth, top + 3, 17, graphics);
		for (int gradientIndex = 0; gradientIndex < colorCount; gradientIndex++) {
			graphics.setColor(gradientColors[gradientIndex]);
			graphics.drawLine(0, top + gradientIndex, GameCanvas.screenWidth, top
					+ gradientIndex);
			graphics.drawLine(0, top + dialogBottom - gradientIndex,
					GameCanvas.screenWidth, top + dialogBottom - gradientIndex);
		}
		int barMargin = 19;
		// HP bar at the left edge and MP bar at the right edge, each the panel's height.
		drawProgressBar(graphics, 0, 0, top, dialogBottom,
				GameState.fighters[focusSlot].getHp(),
				GameState.fighters[focusSlot].getMaxHp());
		drawProgressBar(graphics, 1, GameCanvas.screenWidth - barMargin - 1, top,
				dialogBottom, GameState.fighters[focusSlot].getMp(),
				GameState.fighters[focusSlot].getMaxMp());
		commandIconWidth = imageWidths[27];
		commandIconHeight = imageHeights[27] / 6;
		iconStartX = GameCanvas.halfWidth;
		iconStartY = top + 22;
		// six command icons in a grid of three columns
		for (int iconIndex = 0; iconIndex < 6; iconIndex++) {
			GameCanvas.drawRegion(iconStartX + iconIndex % 3 * 36, iconStartY + iconIndex
					/ 3 * 18, commandIconWidth, commandIconHeight, 0, commandIconHeight
					* iconIndex, images[27], graphics);
		}
		drawUnitIcon(graphics, heroIndexFor(focusSlot), 20, top + 4);
		drawUIName(graphics, heroIndexFor(focusSlot),
				GameCanvas.halfWidth - 4 - getUnitWidth(0), top + 6);
		int leftX = 19;
		int barY = top + dialogBottom - 8 - imageHeights[6];
		GameCanvas.drawImage(images[6], leftX, barY, 20, graphics);
		GameCanvas.drawNumber(GameState.fighters[focusSlot].getLevel(),
				leftX + imageWidths[6] + 4, barY + 4,
				imageWidths[9] / 13, 1, 0, images[9], graphics, 0);
		// In state 0 four corner pieces mark the chosen command, pulsing 1 px.
		if (battlePhase == 0) {
			int blink = frameCount % 2;
			int cursorX = iconStartX + cursorPos % 3 * 36 - 6 + blink;
			int cursorY = iconStartY + cursorPos / 3 * 18 - 4 + blink;
			int markW = commandIconWidth + 12 - (blink << 1);
			int markH = commandIconHeight + 8 - (blink << 1);
			if (phase == 3) {
				GameCanvas.drawRegion(cursorX, cursorY, imageWidths[5],
						imageWidths[5], 0, 0, images[5], graphics);
				GameCanvas.drawRegionTransformed(cursorX + markW - imageWidths[5],
						cursorY, imageWidths[5], imageWidths[5], 0,
						0, images[5], graphics, 1);
				GameCanvas.drawRegionTransformed(cursorX, cursorY + markH
						- imageHeights[5], imageWidths[5],
						imageWidths[5], 0, 0, images[5], graphics,
						2);
				GameCanvas.drawRegionTransformed(cursorX + markW - imageWidths[5],
						cursorY + markH - imageHeights[5],
						imageWidths[5], imageWidths[5], 0, 0,
						images[5], graphics, 4);
			}
		}
		if (battlePhase != 0 && battlePhase != -1) {
			if (battlePhase == 2 || battlePhase == 4) {
				// Effect kinds above 2 show every active fighter on the side of selectedSlot. Lower
				// kinds show only the caster and the second fighter.
				if (effectKind > 2) {
					int firstSlot = (selectedSlot < 4) ? 0 : 4;
					for (int col = 0; col < 4; col++) {
						int slotIndex = col + firstSlot;
						if (GameState.fighters[slotIndex].active) {
							drawFighterMarker(graphics,
									slotIndex);
						}
					}
				} else {
					if (selectedSlot >= 0) {
						drawFighterMarker(graphics,
								selectedSlot);
					}
					if (secondFighter >= 0) {
						drawFighterMarker(graphics,
								secondFighter);
					}
				}
			}
		} else if (phase == 3) {
			drawFighterMarker(graphics, activeHero);
		}
		drawFighterStatus(focusSlot, GameCanvas.halfWidth,
				GameCanvas.screenHeight - 10);
	}
    public static byte gameState;
    public static byte nextGameState;
    public static int stageIndex;
    public static int selectedFighter;
    public static int[] touchPoint = new int[2];
    public static int scrollX;
    public static String tipText;
    public static boolean battleMode;
    public static int moveX;
    public static int moveY;
    public static byte direction;
    public static boolean paused;
    public static int turnCount;
    public static int roundCount;
    public static int actionCount;
    public static int actionIndex;
    public static int actionTimer;
    public static int actionValue;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    // first magic id of each member's range; the next entry marks its end
    public static final int[] magicRangeStart = {0, 10, 15, 21, 26};
    public static int selectedEntry = -1;
    public static String statusText = "";
    public static int messageCount;
    public int textX;
    public static String[] choiceNames = new String[20];
    public static int choiceCount;
    public static int choiceRows;
    public static int choiceY;
    public static int scrollTop;
    public static int emoteX;
    public static int emoteY;
    public static int emoteFrameWidth;
    public static int talkerX;
    public static int talkerY;
    /**
     * Bit 2 means a sound is queued.
     */
    private static int pendingFlags;
    private static int queuedSound;
    private static int queuedLoops;
    public static String[] soundNames = new String[5];
    public static byte[] soundTypes = new byte[5];
    public static int[] soundHandles;
    public static int soundTimer;

    /**
     * Loads a panel list: type 0 the items of kind v, 1 hero index's equipment, 2 its magic; then
     * shows the first row's description.
     */
    private void loadEntries(int type, int v, int index) {
        selectedIndex = 0;
        switch (type) {
            case 0:
                loadItemsOfType(v);
                break;
            case 1:
                loadEquipmentNames(index);
                itemCountAvail = 4;
                break;
            case 2:
                // listIds is the member's learnedSkills row itself, not a copy, so writes through
                // either array show in the other.
                listIds = learnedSkills[index];
                itemCountAvail = learnedCounts[index];
                labelValues = new int[itemCountAvail];
                for (int i = 0; i < itemCountAvail; i++) {
                    labelTexts[i] = Fighter.getMagicName(listIds[i]);
                    labelValues[i] = Fighter.getMagicInfoValue(listIds[i], 1);
                }
                break;
            default:
                return;
        }
        if (listIds != null) {
            setInfoFor(type, listIds[0], 28);
        }
    }

    /**
     * Each hero starts with the first magic of its range.
     */
    public static void resetLearnedMagic() {
        for (int i = 0; i < 4; i++) {
            learnedSkills[i][0] = (byte) magicRangeStart[i];
            learnedCounts[i] = 1;
        }
    }

    /**
     * Adds every later magic of the member's range that its level allows. It counts up from
     * learnedCounts, so it expects 1 as left by resetLearnedMagic.
     */
    public static void updateLearnedMagic(int member) {
        int count = magicRangeStart[member + 1] - magicRangeStart[member];
        int first = magicRangeStart[member];
        int slot = 1;
        for (int j = 1; j < count; j++) {
            int magicId = first + j;
            // a magic is learned once the member reaches its required level
            if (Fighter.getMagicInfoValue(magicId, 4) <= roleLevels[member]) {
                learnedSkills[member][slot++] = (byte) magicId;
                learnedCounts[member]++;
            }
        }
    }

    public static void addToInventory(int kind, int id) {
        inventorySizes[kind] = addCounted(inventoryIds[kind], inventoryAmounts[kind], inventorySizes[kind], id);
    }

    /**
     * Starting items: ids 2 and 5 twice each and 12 once; the equipment table starts empty and
     * gets hero 0's pieces.
     */
    private static void initInventory() {
        inventoryIds[0][0] = 2;
        inventoryAmounts[0][0] = 2;
        inventoryIds[0][1] = 5;
        inventoryAmounts[0][1] = 2;
        inventoryIds[0][2] = 12;
        inventoryAmounts[0][2] = 1;
        inventorySizes[0] = 3;
        inventorySizes[1] = 0;
        addEquipmentToInventory(0);
    }

    public static void addEquipmentToInventory(int member) {
        for (int i = 0; i < 4; i++) {
            byte equipped = equipment[member][i];
            if (equipped >= 0) {
                inventorySizes[1] = addCounted(inventoryIds[1], inventoryAmounts[1], inventorySizes[1], equipped);
            }
        }
    }

    /**
     * Hero i starts with piece i * 5 in slot 0 and piece 20 in slot 1; slots 2 and 3 are empty.
     */
    private static void initEquipment() {
        for (int i = 0; i < 4; i++) {
            equipment[i][0] = (byte) (i * 5);
            equipment[i][1] = 20;
            equipment[i][2] = -1;
            equipment[i][3] = -1;
        }
    }

    private void loadEquipmentNames(int member) {
        // listIds shares the member's equipment row, so the slot writes in handleChoiceInput land
        // in the same array twice.
        listIds = equipment[member];
        for (int i = 0; i < 4; i++) {
            if (listIds[i] == -1) {
                labelTexts[i] = GameCanvas.getText(68);
            } else {
                labelTexts[i] = Fighter.getWeaponName(listIds[i]);
            }
        }
    }

    private void loadItemsOfType(int type) {
        itemCountAvail = 0;
        // With an empty inventory listIds and labelValues keep the previous list; only itemCountAvail
        // drops to 0.
        if (inventorySizes[0] <= 0) {
            return;
        }
        // Sized to the whole inventory as an upper bound; only the first itemCountAvail entries are
        // filled.
        byte[] ids = new byte[inventorySizes[0]];
        int[] counts = new int[inventorySizes[0]];
        for (int i = 0; i < inventorySizes[0]; i++) {
            int itemInfoValue = Fighter.getItemInfoValue(inventoryIds[0][i], 0);
            // Type 2 also takes every kind above 2.
            if (type == itemInfoValue || (type == 2 && itemInfoValue > type)) {
                ids[itemCountAvail] = inventoryIds[0][i];
                counts[itemCountAvail] = inventoryAmounts[0][i];
                labelTexts[itemCountAvail] = Fighter.getItemName(inventoryIds[0][i]);
                itemCountAvail++;
            }
        }
        listIds = ids;
        labelValues = counts;
    }

    /**
     * Builds the popup for slot of member: an unequip row when something is worn, then owned
     * pieces for that slot usable by the member, other than the worn one. With none, a single
     * empty row.
     */
    private void openChoiceList(int member, int kind, int slot) {
        choiceIndex = 0;
        switch (kind) {
            case 1: {
                byte equipped = equipment[member][slot];
                choiceCount = 0;
                if (equipped >= 0) {
                    choiceIds[0] = -1;
                    choiceNames[0] = GameCanvas.getText(67);
                    choiceCount = 1;
                }
                for (int i = 0; i < inventorySizes[1]; i++) {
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
        choiceOpen = true;
    }

    private void drawChoiceList(int x, int y, int width, int height, int selected, int anchor) {
        drawFrame(graphics, 1, x, y, width, height);
        choiceRows = (height - 12) / lineHeight;
        scrollTop = scrollStart(selected, choiceRows, choiceCount);
        resetClip(graphics);
        choiceY = y + 10;
        int rowY = choiceY;
        for (int row = scrollTop; row < scrollTop + choiceRows && row >= 0 && row < choiceCount && row < choiceIds.length; row++) {
            int color = row == selected ? 16777215 : 11706729;
            GameCanvas.drawString(choiceNames[row], graphics, GameCanvas.halfWidth, rowY, color, anchor);
            rowY += lineHeight;
        }
        if (scrollTop > 0) {
            drawArrow(graphics, 0, 11706729, GameCanvas.halfWidth, y + 4);
        }
        if (scrollTop + choiceRows < choiceCount) {
            drawArrow(graphics, 1, 11706729, GameCanvas.halfWidth, y + height - 4 - 5);
        }
    }

    private void handleChoiceInput() {
        // Back closes the popup, but the keys below are still read this frame.
        if (GameCanvas.isKeyPressed(64)) {
            choiceOpen = false;
        }
        if (GameCanvas.isKeyPressed(4)) {
            choiceIndex = choiceIndex == 0 ? choiceCount - 1 : choiceIndex - 1;
            setInfoFor(1, choiceIds[choiceIndex], 28);
        } else if (GameCanvas.isKeyPressed(8)) {
            choiceIndex = (choiceIndex + 1) % choiceCount;
            setInfoFor(1, choiceIds[choiceIndex], 28);
        } else if (GameCanvas.isKeyPressed(16)) {
            byte chosen = choiceIds[choiceIndex];
            if (chosen == -1) {
                // The unequip row clears the slot in equipment and in the shown list.
                equipment[heroIndexFor(memberIndex)][selectedIndex] = -1;
                listIds[selectedIndex] = -1;
                labelTexts[selectedIndex] = GameCanvas.getText(68);
            } else {
                // A piece above the member's level shows message 69.
                int requiredLevel = Fighter.getWeaponInfoValue(chosen, 3);
                int member = heroIndexFor(memberIndex);
                if (requiredLevel > roleLevels[member]) {
                    showMessage(69);
                    return;
                }
                // shared equipment may only be worn by a limited number of members
                if (Fighter.getWeaponInfoValue(chosen, 1) >= 4) {
                    int slot = Fighter.getWeaponInfoValue(chosen, 0);
                    int limit = ownedCount(1, chosen);
                    int used = 0;
                    for (int i = 0; i < GameState.partySize; i++) {
                        int other = heroIndexFor(i);
                        if (equipment[other][slot] == chosen) {
                            used++;
                        }
                    }
                    if (used >= limit) {
                        showMessage(70);
                        return;
                    }
                }
                equipment[heroIndexFor(memberIndex)][selectedIndex] = chosen;
                listIds[selectedIndex] = chosen;
                labelTexts[selectedIndex] = Fighter.getWeaponName(chosen);
            }
            choiceOpen = false;
        }
    }

    // raises the count of value if listed, otherwise appends it with a count of 1
    private static int addCounted(byte[] ids, int[] counts, int size, int value) {
        // ids must have room at index size for a new value; the new size is returned.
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
     * Takes one from value's count; at zero the entry is removed by shifting later entries down.
     * Returns the new size; an absent value changes nothing.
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

    /**
     * Battle list: kind 2 the member's magic, else items with usage 1 or 2. With entries the panel
     * moves to state 1.
     */
    private void openUseList(int kind, int member) {
        itemCategory = kind;
        selectedIndex = 0;
        selectedEntry = -1;
        if (kind == 2) {
            listIds = learnedSkills[member];
            labelValues = new int[learnedCounts[member]];
            for (int i = 0; i < learnedCounts[member]; i++) {
                labelTexts[i] = Fighter.getMagicName(learnedSkills[member][i]);
                labelValues[i] = Fighter.getMagicInfoValue(learnedSkills[member][i], 1);
            }
            itemCountAvail = learnedCounts[member];
        } else {
            itemCountAvail = 0;
            if (inventorySizes[0] <= 0) {
                return;
            }
            byte[] ids = new byte[inventorySizes[0]];
            int[] counts = new int[inventorySizes[0]];
            for (int i = 0; i < inventorySizes[0]; i++) {
                int itemInfoValue = Fighter.getItemInfoValue(inventoryIds[0][i], 1);
                if (itemInfoValue == 2 || itemInfoValue == 1) {
                    ids[itemCountAvail] = inventoryIds[0][i];
                    counts[itemCountAvail] = inventoryAmounts[0][i];
                    labelTexts[itemCountAvail] = Fighter.getItemName(inventoryIds[0][i]);
                    itemCountAvail++;
                }
            }
            labelValues = counts;
            listIds = ids;
        }
        if (itemCountAvail > 0) {
            setBattleState(1);
        }
    }

    /**
     * Four visible rows in a framed box bodyHeight tall, with arrows for hidden rows.
     */
    private void drawEntryList(Graphics graphics, String[] names, int x, int y, int width) {
        drawFrame(graphics, 1, x, y, width, bodyHeight);
        visibleRows = 4;
        scrollTop = scrollStart(selectedIndex, visibleRows, itemCountAvail);
        resetClip(graphics);
        textY = y + 12;
        textX = x + 6;
        drawTextRows(names, textX, textY, x + width - 8, scrollTop, selectedIndex, visibleRows, 20);
        if (scrollTop + visibleRows < itemCountAvail) {
            drawArrow(graphics, 1, 11706729, GameCanvas.halfWidth, y + bodyHeight - 4 - 5);
        }
        if (scrollTop > 0) {
            drawArrow(graphics, 0, 11706729, GameCanvas.halfWidth, y + 4);
        }
    }

    public void drawTextRows(String[] rows, int textX, int textY, int rightX, int firstRow, int selected, int rowCount, int anchor) {
        if (rows == null) {
            return;
        }
        resetClip(graphics);
        // firstRow is the first row drawn and rowCount the number of rows. Rows past itemCountAvail
        // or rows.length are never drawn.
        for (int cursor = firstRow; cursor < firstRow + rowCount && cursor >= 0 && cursor < itemCountAvail && cursor < rows.length; cursor++) {
            int color = cursor == selected ? 16777215 : 11706729;
            GameCanvas.drawString(rows[cursor], graphics, textX, textY, color, anchor);
            // Equipment rows get the slot icon from images[10], one column per row index.
            if (!battleMode && currentTab == 2) {
                iconWidth = imageWidths[10] / 4;
                iconHeight = imageHeights[10];
                int iconY = textY + (GameCanvas.fontHeight - iconHeight >> 1);
                GameCanvas.drawRegion(textX - iconWidth - 4, iconY, iconWidth, iconHeight, iconWidth * cursor, 0, images[10], graphics);
                resetClip(graphics);
            } else if ((panelOpen && (currentTab == 1 || currentTab == 3)) || (battleMode && battlePhase == 1 && (itemCategory == 0 || itemCategory == 2))) {
                GameCanvas.drawString(labelValues[cursor] + "", graphics, rightX - 4, textY, color, 24);
            }
            textY += lineHeight;
        }
    }

    public static void drawArrow(Graphics graphics, int direction, int color, int x, int y) {
        resetClip(graphics);
        graphics.setColor(color);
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

    /**
     * Cursor over a fighter from images[7]: above the head on the player side, to the right on the
     * other side with a 20 px HP bar.
     */
    public void drawFighterMarker(Graphics graphics, int index) {
        if (!GameCanvas.loaded) {
            return;
        }
        if (index < 0 || index >= GameState.fighters.length) {
            GameCanvas.logError("drawFighter() index: " + index);
            return;
        }
        byte lift = GameState.fighters[index].unit.getStats()[1];
        int px = GameState.fighters[index].getPosX() - Camera.offsetX;
        int py = (GameState.fighters[index].getPosY() + lift) - Camera.offsetY;
        int imgW = imageWidths[7] / 4;
        short imgH = imageHeights[7];
        int side = index < 4 ? 0 : 1;
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawRegion(px + (index >= 4 ? 10 : -(imgW >> 1)), py - (index >= 4 ? 0 : imgH - 4), imgW, imgH,
                (side * 2 + frameCount % 2) * imgW, 0, images[7], graphics);
        if (index >= 4) {
            int health = GameState.fighters[index].getHp();
            int total = GameState.fighters[index].getMaxHp();
            fillRectColor(graphics, 16777215, px - 10, py, 20, 3);
            fillRectColor(graphics, hpColor(health, total), px - 10, py, health * 20 / total, 3);
            drawRectColor(graphics, 0, px - 10, py, 20, 3);
        }
    }

    /**
     * Green above 60 percent, yellow above 30, red otherwise: 50 of 100 is yellow.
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
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public void drawRectColor(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Buff and debuff icons of the focused fighter, then every active fighter's own overlay from
     * images[24].
     */
    private void drawFighterStatus(int index, int px, int py) {
        Fighter fighter = getFighter(index);
        if (fighter != null) {
            if (fighter.attackBuff > 0) {
                drawStateIcon(0, 0, px, py);
            }
            if (fighter.defenseBuff > 0 || fighter.evading) {
                drawStateIcon(0, 1, px, py);
            }
            if (fighter.magicAttackBuff > 0) {
                drawStateIcon(1, 0, px + 40, py);
            }
            if (fighter.magicDefenseBuff > 0 || fighter.magicImmune) {
                drawStateIcon(1, 1, px + 40, py);
            }
            if (fighter.critBuff < 0) {
                drawStateIcon(2, -1, px + 80, py);
            }
        }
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
        // Rows 0, 1 and 2 use label icons 3, 6 and 9, with marks 4 to 5 or 7 to 8 by col.
        int iconBase = (3 + row * 3) << 2;
        int sx = getStateIconPos(iconBase + 0);
        int sy = getStateIconPos(iconBase + 1);
        int sw = getStateIconPos(iconBase + 2);
        int sh = getStateIconPos(iconBase + 3);
        GameCanvas.drawRegion(px, py - sh, sw, sh, sx, sy, images[24], graphics);
        if (row < 2) {
            int stateBase = (4 + row * 3 + col) << 2;
            int sx2 = getStateIconPos(stateBase + 0);
            int sy2 = getStateIconPos(stateBase + 1);
            int sw2 = getStateIconPos(stateBase + 2);
            int sh2 = getStateIconPos(stateBase + 3);
            GameCanvas.drawRegion(px + sw + 1 + (col * (sw2 + 1)), py - sh2, sw2, sh2, sx2, sy2, images[24], graphics);
        }
    }

    /**
     * The emote sits 36 px above y; images[12] holds nine frames.
     */
    public static void setEmotePos(int x, int y) {
        emoteX = x;
        emoteY = y - 36;
        emoteFrameWidth = imageWidths[12] / 9;
    }

    public static void setTalkerPos(int dx, int dy) {
        talkerX = dx;
        talkerY = dy;
    }

    /**
     * Draws the speech bubble from images[13] above the emote point, with the frame inside.
     */
    private void drawEmote() {
        // A negative emoteIndex hides the emote; otherwise it picks the frame.
        if (emoteIndex < 0) {
            return;
        }
        int px = emoteX - Camera.offsetX - 10;
        int py = emoteY - imageHeights[13] - Camera.offsetY;
        GameCanvas.drawImage(images[13], px, py, 20, graphics);
        GameCanvas.drawRegion(px + 5, py + 3, emoteFrameWidth, imageHeights[12], emoteIndex * emoteFrameWidth, 0, images[12], graphics);
    }

    public void drawSelectionIcon(int x, int y) {
        int iconW = imageWidths[12] / 9;
        GameCanvas.drawRegion(x - (iconW >> 1), y - imageHeights[12], iconW, imageHeights[12], iconW, 0, images[12], graphics);
    }

    public static void playFieldMusic() {
        int flag = GameState.leader.valueAt(0);
        int soundId;
        if (flag == 0) {
            // Flag 0 selects sound 2, anything else sound 1. The loop count of -1 is passed on to
            // the sound call unchanged.
            soundId = 2;
        } else {
            soundId = 1;
        }
        queueSound(soundId, -1);
    }

    /**
     * Shows award awardId as messages and grants it: entry 0 experience for each member, entry 1
     * gold, and from entry 2 pairs of item id + 1 and a count.
     */
    public static void showTeamSummary(int awardId) {
        setPendingAction(awardId);
        messageCount = 0;
        for (int i = 0; i < Fighter.awardStatCount; i++) {
            int amount = Fighter.getAwardInfoValue(awardId, i);
            if (amount > 0) {
                if (i == 0) {
                    int expPerMember = amount;
                    if (isFlagSet(TEAM_ATTACKER)) {
                        expPerMember += expPerMember;
                    }
                    addMessage(GameCanvas.getText(119) + GameCanvas.getText(72) + expPerMember, messageCount++);
                    for (int member = 0; member < 4; member++) {
                        int teamIdx = heroIndexFor(member);
                        // Member 0 always gets the experience; other members only when
                        // heroIndexFor maps them above 0, so no slot mapped to 0 is credited
                        // twice.
                        if (member == 0 || (member > 0 && teamIdx > 0)) {
                            heroExp[teamIdx] = heroExp[teamIdx] + expPerMember;
                        }
                    }
                } else if (i == 1) {
                    int goldReward = amount;
                    if (isFlagSet(TEAM_DEFENDER)) {
                        goldReward += goldReward;
                    }
                    addMessage(GameCanvas.getText(119) + GameCanvas.getText(73) + goldReward, messageCount++);
                    gold = gold + goldReward;
                } else if (i % 2 == 0) {
                    // even entries hold an item id plus one, the following entry its count
                    int itemId = amount - 1;
                    String itemName = Fighter.getItemName(itemId);
                    int itemCount = Fighter.getAwardInfoValue(awardId, i + 1);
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
     * Queues Sound.pendingSound unless it is already playing, then clears it.
     */
    public static void flushPendingSound() {
        if (Sound.pendingSound > -1) {
            if (!Sound.isPlaying(Sound.pendingSound)) {
                queueSound(Sound.pendingSound, queuedLoops);
            }
            Sound.pendingSound = -1;
        }
    }

    public static void queueSound(int soundId, int loops) {
        // Bit 2 marks a request. applyPendingSound clears all flags afterwards, so each request
        // plays at most once.
        pendingFlags |= 2;
        queuedSound = soundId;
        queuedLoops = loops;
        soundTimer = 0;
    }

    /**
     * Plays a queued request once and clears the flags.
     */
    public static void applyPendingSound() {
        if ((pendingFlags & 2) != 0) {
            Sound.playSound(queuedSound, queuedLoops);
        }
        pendingFlags = 0;
    }

    /**
     * Reads sound.bin once: a count, then that many names (length and bytes), then one data block
     * holding each sound as length, a type byte and its data.
     */
    public static void loadSoundData() {
        Sound.setEnabled(soundOn);
        if (soundHandles == null) {
            soundHandles = new int[5];
            for (int i = 0; i < 5; i++) {
                soundHandles[i] = -1;
            }
        }
        if (soundHandles[0] < 0) {
            InputStream stream = "/sound.bin".getClass().getResourceAsStream("/sound.bin");
            int soundCount = GameCanvas.readInt(stream);
            for (int j = 0; j < soundCount; j++) {
                int nameLength = GameCanvas.readInt(stream);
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
                offset += dataLength;
            }
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Two-digit year, month and day joined by '-', shown as a save slot's date.
     */
    public static String getDateString() {
        long currentTimeMillis = System.currentTimeMillis();
        int year = GameCanvas.getTimeField(currentTimeMillis, Calendar.YEAR) % 100;
        int month = GameCanvas.getTimeField(currentTimeMillis, Calendar.MONTH);
        int day = GameCanvas.getTimeField(currentTimeMillis, Calendar.DAY_OF_MONTH);
        return padNumber(year) + "-" + padNumber(month) + "-" + padNumber(day);
    }
    public static byte inputKey2;
    private static String pendingText;
    private static String cachedText;
    private static String extraText;
    public static int[] heroRowY = new int[2];
    public int pageCount;
    public static long tickUnit = 1L;
    public static int viewState;
    public static byte displayMode = 0;
    public static int baseX;
    public static int bottomRow;
    public static byte detailType;
    public static int leftTimer;
    public String[][] pageTexts = new String[16][];
    public static int rightTimer;
    public static int tickCount;
    public String[] lineTexts;
    public static int maxStage = 7;
    public static int colOffset;
    public static int selectIndex = -1;
    public static int afterFadeState = -1;
    public static int menuCounter;
    public static boolean needRedraw;
    public static int frameX;
    public static int frameY;
    public static String[] slotDates = new String[3];
    public static String[] slotTimes = new String[3];
    public static boolean restoreLeaderPos;
    public static int savedX;
    public static int savedY;
    public static int savedDir;
    public static String talkTitle = "";
    public static int talkEventId;
    public static int talkPhase;
    public static int talkCounter;
    public static int talkDuration;
    public static int[] particleStep = new int[5];
    public static int[] particleX = new int[5];
    public static int[] particleY = new int[5];
    public static int particleAge;
    public static int particleKind;
    public static byte fadeMode;
    public static int fadeProgress;
    public static int cachedBaseY;
    public static short[] entryOffsets;
    public static String[] entryTexts;
    public static int talkStart;
    public static int talkIndex;
    public static int talkerId;
    public static int scrollBase;
    public static int lastLine;
    public static short[] lineBreaks = new short[100];
    public static int revealCount;
    public static int lineSpacing = 20;
    public static int wrapWidth = 60;
    public static boolean typeOut;
    public static String emoteName;
    public static final String[] emoteTexts = {
            "疑问", "惊讶", "汗", "...", "微笑", "大笑", "不好意思", "不满", "怒"
    };
    public static int pageLength;
    public static int textColor;
    public static int savedColor;
    public static int highlightColor;
    public static int doneBits = 0;

    public static String formatClock() {
        long mTime = System.currentTimeMillis();
        int curHour = GameCanvas.getTimeField(mTime, Calendar.HOUR_OF_DAY);
        int curMinute = GameCanvas.getTimeField(mTime, Calendar.MINUTE);
        return padNumber(curHour) + ":" + padNumber(curMinute);
    }

    /**
     * Zero-pads to two digits: 7 gives 07.
     */
    public static String padNumber(int n) {
        String ret = "" + n;
        if (n < 10) {
            ret = "0" + ret;
        }
        return ret;
    }

    /**
     * Creates the store with six empty records on first run: record 1 holds settings, 2 slot
     * dates, 3 to 5 the save slots.
     */
    public static synchronized void initRecordStore() {
        try {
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
     * Any error, such as a missing store or record id, counts as no record.
     */
    public static synchronized boolean hasRecord(int num) {
        boolean result = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("gameRecord", false);
            int size = rs.getRecordSize(num);
            result = size != 0;
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Serializes one record: 1 settings, 2 slot dates and times, 3 to 5 a full save. A save also
     * shows message 71.
     */
    public static synchronized void writeRecord(int num) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("gameRecord", true);
            byte[] b_tmp;
            ByteArrayOutputStream baos;
            DataOutputStream data;
            int n;

            baos = new ByteArrayOutputStream();
            data = new DataOutputStream(baos);

            switch (num) {
                case 1:
                    // The slot bit is set before usedSlotBits is written, so the current slot is
                    // marked as used in the same write.
                    markSlotUsed(saveSlot);
                    data.writeByte(usedSlotBits);
                    data.writeBoolean(soundOn);
                    break;

                case 2:
                    for (int i = 0; i < 3; i++) {
                        String title = (slotDates[i] == null) ? "" : slotDates[i];
                        String subtitle = (slotTimes[i] == null) ? "" : slotTimes[i];
                        data.writeUTF(title);
                        data.writeUTF(subtitle);
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    // The save layout must match loadRecord field for field.
                    data.writeByte(mapId);
                    data.writeInt(GameState.leader.x);
                    data.writeInt(GameState.leader.y);

                    data.writeByte(GameState.leader.direction % 4);

                    for (int i = 0; i < GameState.teamOrder.length; i++) {
                        data.writeByte(GameState.teamOrder[i]);
                    }

                    data.writeLong(GameState.stateTime);
                    data.writeLong(eventFlags);

                    data.writeByte(currentQuest);
                    data.writeByte(lastDoneQuest);

                    for (int i = 0; i < 4; i++) {
                        data.writeShort(roleLevels[i]);
                        data.writeShort(heroHp[i]);
                        data.writeShort(heroMaxHp[i]);
                        data.writeShort(heroMp[i]);
                        data.writeShort(heroMaxMp[i]);
                        data.writeShort(heroExp[i]);
                        data.writeShort(heroBonusHp[i]);
                        data.writeShort(heroBonusMp[i]);
                        for (int j = 0; j < 4; j++) {
                            data.writeByte(equipment[i][j]);
                        }

                        // n must not exceed 16, the row length of learnedSkills, or loading this
                        // record will overflow the array.
                        n = learnedCounts[i];
                        data.writeShort(n);
                        for (int j = 0; j < n; j++) {
                            data.writeByte(learnedSkills[i][j]);
                        }
                    }

                    for (int i = 0; i < 2; i++) {
                        // n must not exceed 60, the row length of inventoryIds and inventoryAmounts. Each
                        // item stores its ID byte followed by its slot byte.
                        n = inventorySizes[i];
                        data.writeShort(n);
                        for (int j = 0; j < n; j++) {
                            data.writeByte(inventoryIds[i][j]);
                            data.writeByte(inventoryAmounts[i][j]);
                        }
                    }

                    for (int i = 0; i < flags.length; i++) {
                        data.writeLong(flags[i]);
                    }

                    data.writeInt(gold);

                    // slot list entry shows when this save was made
                    int index = num - 3;
                    slotDates[index] = getDateString();
                    slotTimes[index] = formatClock();

                    data.writeInt(flagBits);
                    data.writeInt(doneBits);
                    break;
            }
            data.flush();
            b_tmp = baos.toByteArray();

            rs.setRecord(num, b_tmp, 0, b_tmp.length);
            rs.closeRecordStore();

            if (num >= 3 && num < 6) {
                showMessage(71);
            }
        } catch (Exception e) {
            GameCanvas.logError("type: " + num);
            GameCanvas.logError("writeRecord has error:" + e);
            // On failure the store is closed if it was opened.
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads one record written by writeRecord into the static fields; returns true when the record
     * had data.
     */
    public static synchronized boolean loadRecord(int num) {
        RecordStore rs;
        byte[] b_tmp;
        ByteArrayInputStream bais;
        DataInputStream data;
        int n;
        boolean result = false;

        try {
            rs = RecordStore.openRecordStore("gameRecord", false);
            // An empty record is reported as not loaded, and the fields keep their previous values.
            if (rs.getRecordSize(num) > 0) {
                b_tmp = rs.getRecord(num);
                bais = new ByteArrayInputStream(b_tmp);
                data = new DataInputStream(bais);

                switch (num) {
                    case 1:
                        usedSlotBits = data.readByte();
                        soundOn = data.readBoolean();
                        Sound.setEnabled(soundOn);
                        break;
                    case 2:
                        for (int i = 0; i < 3; i++) {
                            slotDates[i] = data.readUTF();
                            slotTimes[i] = data.readUTF();
                        }
                        break;

                    case 3:
                    case 4:
                    case 5:
                        // The saved position is held in savedX, savedY and savedDir for the next
                        // play entry.
                        mapId = data.readByte();
                        savedX = data.readInt();
                        savedY = data.readInt();
                        savedDir = data.readByte();

                        for (int i = 0; i < GameState.teamOrder.length; i++) {
                            GameState.teamOrder[i] = data.readByte();
                        }

                        GameState.stateTime = data.readLong();
                        eventFlags = data.readLong();

                        currentQuest = data.readByte();
                        lastDoneQuest = data.readByte();

                        for (int i = 0; i < 4; i++) {
                            roleLevels[i] = data.readShort();
                            heroHp[i] = data.readShort();
                            heroMaxHp[i] = data.readShort();
                            heroMp[i] = data.readShort();
                            heroMaxMp[i] = data.readShort();
                            heroExp[i] = data.readShort();
                            heroBonusHp[i] = data.readShort();
                            heroBonusMp[i] = data.readShort();

                            for (int j = 0; j < 4; j++) {
                                equipment[i][j] = data.readByte();
                            }

                            n = data.readShort();
                            learnedCounts[i] = n;
                            for (int j = 0; j < n; j++) {
                                learnedSkills[i][j] = data.readByte();
                            }
                        }

                        for (int i = 0; i < 2; i++) {
                            n = data.readShort();
                            inventorySizes[i] = n;
                            for (int j = 0; j < n; j++) {
                                inventoryIds[i][j] = data.readByte();
                                inventoryAmounts[i][j] = data.readByte();
                            }
                        }

                        // flags must already be allocated with the length the save used.
                        for (int i = 0; i < flags.length; i++) {
                            flags[i] = data.readLong();
                        }

                        gold = data.readInt();

                        flagBits = data.readInt();
                        doneBits = data.readInt();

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
     * A slot counts as used when its bit is set and it has a date longer than two characters.
     */
    public static boolean isSlotUsed(int num) {
        return (usedSlotBits & (1 << num)) != 0 && slotDates[num] != null && slotDates[num].length() > 2;
    }

    /**
     * usedSlotBits is a byte, so only num from 0 to 7 can be represented.
     */
    public static void markSlotUsed(int num) {
        usedSlotBits |= (1 << num);
    }

    /**
     * Reads save slot recordID, then enters play with firstEntry false so the new-game reset is
     * skipped; restoreLeaderPos asks for the saved position. The scene is entered only after
     * loading finishes.
     */
    public void loadGame(int recordID) {
        loadRecord(recordID + 3);
        changeScene(5);
        restoreLeaderPos = true;
        firstEntry = false;
        GameState.pendingEvent = -1;
        resume();
    }

    /**
     * Writes the slot, then settings (marking it used) and slot dates; record 2 comes after the
     * slot so it carries the date the slot write set.
     */
    public void saveGame(int recordID) {
        writeRecord(recordID + 3);
        writeRecord(1);
        writeRecord(2);
        clearSoftKeys();
        if (needRedraw) {
            changeScene(2);
            resume();
            needRedraw = false;
        } else {
            openDefaultMenu();
        }
    }

    /**
     * Starts a scene talk: shutters close, the title shows on black, then the shutters open,
     * driven by updateTalk; event goes to endEvent at the middle step.
     */
    public static void startTalk(String title, int event) {
        talkTitle = title;
        talkEventId = event;
        advanceTalkPhase();
        talkCounter = 0;
        GameState.pendingEvent = -1;
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        talkDuration = 16;
        canvas.repaint();
        GameCanvas.transitionDone = false;
    }

    public static void setPendingAction(int action) {
        pendingAction = action;
    }

    /**
     * Phases 0 idle, 1 closing, 2 title, 3 opening; returning to 0 shows the pending award.
     */
    public static void advanceTalkPhase() {
        talkPhase = (talkPhase + 1) % 4;
        if (talkPhase == 0 && pendingAction >= 0) {
            showTeamSummary(pendingAction);
        }
    }

    /**
     * Raises each party hero at most one level when its experience reaches the threshold, refills
     * it and reports it; runs only while an award is pending.
     */
    public void levelUpHeroes() {
        if (pendingAction >= 0) {
            messageCount = 0;
            for (int i = 0; i < 4; i++) {
                int heroId = heroIndexFor(i);
                // Member 0 always counts; others only when mapped to a hero above 0.
                if (i != 0) {
                    if (i <= 0 || heroId <= 0) {
                        continue;
                    }
                }
                int level = roleLevels[heroId];
                int exp = Fighter.getHeroInfoValue(heroId, roleLevels[heroId], 0);
                if (heroExp[heroId] < exp) {
                    continue;
                }
                roleLevels[heroId] = level + 1;
                // The new maximums are the new level's values with the bonuses added.
                heroMaxHp[heroId] = Fighter.getHeroInfoValue(heroId, level + 1, 1) + heroBonusHp[heroId];
                heroHp[heroId] = heroMaxHp[heroId];
                heroMaxMp[heroId] = Fighter.getHeroInfoValue(heroId, level + 1, 2) + heroBonusMp[heroId];
                heroMp[heroId] = heroMaxMp[heroId];
                heroExp[heroId] -= exp;
                addMessage(Fighter.heroNames[heroId] + GameCanvas.getText(133) + (level + 1) + GameCanvas.getText(134), messageCount++);
                if (learnSkillForLevel(heroId)) {
                    addMessage(Fighter.heroNames[heroId] + GameCanvas.getText(135) + Fighter.getMagicName(learnedSkills[heroId][learnedCounts[heroId] - 1]), messageCount++);
                }
            }
            pendingAction = -1;
        }
    }

    /**
     * Draws the talk transition over the scene: 16 frames of shutters closing, 21 frames of the
     * title, then the shutters reopening from frame 15 down.
     */
    private void updateTalk() {
        if (talkPhase == 0) {
            return;
        }
        switch (talkPhase) {
            case 1:
                GameCanvas.drawShutters(talkCounter, graphics);
                talkCounter++;
                if (talkCounter >= talkDuration) {
                    advanceTalkPhase();
                    talkCounter = 0;
                }
                break;
            case 2:
                clearScreen(0);
                GameCanvas.drawString(talkTitle, graphics, GameCanvas.halfWidth, GameCanvas.textY, 0xFFFFFF, 17);
                talkCounter++;
                if (talkCounter > 20) {
                    advanceTalkPhase();
                    talkCounter = talkDuration - 1;
                    endEvent(talkEventId);
                }
                break;
            case 3:
                GameCanvas.drawShutters(talkCounter, graphics);
                talkCounter--;
                if (talkCounter < 0) {
                    advanceTalkPhase();
                    GameCanvas.transitionDone = true;
                }
                break;
        }
    }

    /**
     * Five sparkles in a 30 px band up to 40 px above x, y, each at a random start frame.
     */
    public static void spawnParticles(int frameIdx, int areaX, int areaY) {
        particlesActive = true;
        particleAge = 0;
        particleKind = frameIdx;
        for (int i = 0; i < 5; i++) {
            particleStep[i] = GameCanvas.randomInt(0, 4);
            particleX[i] = areaX + GameCanvas.randomInt(-15, 15);
            particleY[i] = areaY + GameCanvas.randomInt(-40, 0);
        }
    }

    private void resetParticle(int index, int x, int y) {
        particleStep[index] = 0;
        particleX[index] = x + GameCanvas.randomInt(-15, 15);
        particleY[index] = y + GameCanvas.randomInt(-32, 0);
    }

    /**
     * The sheet in images[11] uses 9x9 cells. particleStep picks the column and particleKind the
     * row. When paused, the particles are still drawn but do not animate or age.
     */
    private void drawParticles(Graphics g, int viewX, int viewY) {
        if (particlesActive && GameState.leader != null) {
            for (int i = 0; i < 5; i++) {
                GameCanvas.drawRegion(particleX[i] - viewX, particleY[i] - viewY, 9, 9, particleStep[i] * 9, particleKind * 9, images[11], g);
                if (!GameCanvas.paused) {
                    particleStep[i]++;
                    // A particle that has played all 5 columns respawns around the selectedRole
                    // position, at most 32 px above it. The whole effect ends after 100 frames.
                    if (particleStep[i] >= 5) {
                        resetParticle(i, selectedRole.x, selectedRole.y);
                    }
                }
            }
            if (!GameCanvas.paused) {
                particleAge++;
                if (particleAge > 100) {
                    particlesActive = false;
                }
            }
        }
    }

    /**
     * Bars grow from 0.
     */
    public static void startFadeIn() {
        fadeMode = 1;
        fadeProgress = 0;
    }

    /**
     * Bars shrink from their current size.
     */
    public static void startFadeOut() {
        fadeMode = 3;
    }

    /**
     * Black bars from top and bottom with grey edges: mode 1 grows 6 px a frame to fadeMax and
     * then holds (mode 2), mode 3 shrinks and sets afterFadeState 3 when gone.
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
                        fadeMode++;
                    }
                    break;
                case 3:
                    fadeProgress -= 6;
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
        typeOut = flag;
    }

    /**
     * Entry id's lines run from entryOffsets[id] to entryOffsets[id + 1] - 1; the first is shown.
     */
    public static void selectTalk(int id) {
        if (entryTexts != null && entryKinds != null) {
            if (id >= 0 && id < entryCount) {
                talkIndex = id;
                talkStart = entryOffsets[id];
                talkLine = talkStart;
                talkEnd = entryOffsets[id + 1] - 1;
                showTalkLine(talkStart);
            } else {
                System.out.println("对话事件ID越界!!!");
            }
        } else {
            System.out.println("无对话资源!!!");
        }
    }

    /**
     * This turns the page by linesPerPage lines. Moving past the last line loads the next entry.
     * The colour in effect at the page break carries over.
     */
    public static void scrollTalk() {
        // The last page can run past lastLine, so pageLength is capped at the entry's final break.
        scrollBase += linesPerPage;
        if (typeOut) {
            revealCount = 0;
        }
        pageLength = lineBreaks[Math.min(scrollBase + linesPerPage, lastLine + 1)] - lineBreaks[scrollBase];
        textColor = highlightColor;
        if (scrollBase > lastLine) {
            nextTalkLine();
        }
    }

    public static void nextTalkLine() {
        talkLine++;
        if (talkLine > talkEnd) {
            endDialog();
        } else {
            showTalkLine(talkLine);
        }
    }

    /**
     * Prepares line id: cuts an emote tag '[name]' and all text after it, splits the rest into
     * lines no wider than wrapWidth, sets the reveal count and places the emote by speaker.
     */
    public static void showTalkLine(int id) {
        if (id < talkStart || id > talkEnd) {
            System.out.println("talkerID 越界!!!");
            return;
        }
        int index = 0;
        int width = 0;
        int lineNum = 0;
        emoteIndex = -1;
        emoteName = null;
        // kind 99 shows the whole entry at once instead of typing it out
        setWrapWidth(talkWrapWidth, entryKinds[id] != 99);
        scrollBase = 0;
        lineBreaks[lineNum++] = (short) index;

        String text = entryTexts[id];
        int s = text.indexOf("[");
        int e = text.indexOf("]");
        if (s >= 0 && e > s) {
            emoteName = text.substring(s + 1, e);
            text = text.substring(0, s);
        }
        int l = text.length();
        for (; index < l; index++) {
            width += charWidth(text.charAt(index));
            if (width > wrapWidth) {
                lineBreaks[lineNum++] = (short) index;
                width = 0;
            }
        }
        // The final entry is the text length, so line j spans lineBreaks[j] to lineBreaks[j + 1].
        lineBreaks[lineNum] = (short) l;
        lastLine = lineNum - 1;

        if (typeOut) {
            revealCount = 0;
        } else {
            revealCount = lineBreaks[lastLine + 1];
        }
        pageLength = lineBreaks[lastLine + 1] - lineBreaks[scrollBase];

        talkerId = currentIconIndex();
        textColor = 0xFFDD6B;
        highlightColor = textColor;
        if (emoteName != null) {
            emoteIndex = indexOfEmote(emoteName);
            if (talkerId == 6) {
                if (GameState.teamOrder[0] == -1) {
                    setEmotePos(GameState.calcRange(0, 6, 2), GameState.calcRange(0, 8, 2));
                } else {
                    setEmotePos(GameState.party[0].x, GameState.party[0].y);
                }
            } else if (talkerId == 1) {
                setEmotePos(GameState.leader.x, GameState.leader.y);
            } else {
                setEmotePos(talkerX, talkerY);
            }
        }
    }

    private static int indexOfEmote(String name) {
        for (int i = 0; i < emoteTexts.length; i++) {
            if (name.equals(emoteTexts[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first press reveals the whole page, the next turns it.
     */
    public static void advanceScroll() {

        if (revealCount < pageLength) {
            revealCount = pageLength;
        } else {
            scrollTalk();
        }
    }

    /**
     * Returns -1 when talkLine is outside entryKinds.
     */
    public static int currentIconIndex() {
        if (talkLine < 0 || talkLine >= entryKinds.length) {
            GameCanvas.logError("getIconIndex() 索引越界  m_curID= " + talkLine);
            return -1;
        }
        return entryKinds[talkLine];
    }

    public static int getTalkerId() {
        return talkerId;
    }

    /**
     * revealCount counts characters revealed since the page start, and each line is clamped to its
     * own range. For lines starting at 0, 10 and 20 with revealCount 14, line 0 shows indices 0 to
     * 9, line 1 shows 10 to 13, and line 2 shows nothing. y advances by lineSpacing after each drawn
     * line.
     */
    public static void drawTalkLines(Graphics g, int x, int y, int dy) {
        // Each call reveals one more character.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setFont(GameCanvas.font);
        g.setColor(textColor);
        for (int i = 0; i < linesPerPage; i++) {
            int j = scrollBase + i;
            if (j <= lastLine) {
                int n = lineBreaks[scrollBase] + revealCount;
                if (n > lineBreaks[j + 1]) {
                    n = lineBreaks[j + 1];
                } else if (n < lineBreaks[j]) {
                    n = lineBreaks[j];
                }
                if (n > lineBreaks[j]) {
                    drawColoredText(g, entryTexts[talkLine].substring(lineBreaks[j], n), x, y);
                }
                y += lineSpacing;
            }
        }
        revealCount++;
    }

    /**
     * '{' switches to green and '}' back to the normal colour; neither is drawn. highlightColor
     * records it so the next page starts in that colour.
     */
    public static void drawColoredText(Graphics g, String text, int x,
                                       int y) {
        int l = text.length();
        int penX = x;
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
                g.drawChar(ch, penX, y, Graphics.TOP | Graphics.LEFT);
                penX += GameCanvas.font.charWidth(ch);
            }
        }
    }
    private static String cachedLabel;
    
  private static  String  altPhoneNumber ;
 private static String  altMessageText ;
   public static int extraCount;
    public static int focusIndex = -1;
    public static int fontHeight;
    public static int halfWidth;
    public static int itemCount2;
    public static int frameAdvance;
    public static int frameLimit;
    public static Vector textBuffer = new Vector();
    public static Vector kindBuffer = new Vector();
    public static int rowsVisible;
    public static int scrollStart;

    public static int helpTop;
    public static int helpScrollY;
    public static int selectedOption;
    public static String headerText;
    public static int helpTextX;
    public static int helpLineCount;
    public static int drawY;
    public static int lastItem;
    public static byte slotFive = 4;
    public static byte slotSix = 5;
    public static byte stage = -1;
    public static byte dialogId = 0;
    public static String errorText = "test";
    public static byte lastKind;
    public static boolean restoreFlag = false;


    public static byte pendingChoice = -1;



    public  boolean showMap;
    public  int panelX2;
    public  int lineStep;
    public static int scrollOffset = 0;

    public static int scrollLimit = 1;
     public static int cursorScroll = 0;
    public static int scrollBase2 = 0;


     /**
      * dialog.bin: an entry count, then per entry a line count and that many UTF lines, each
      * starting with a two-digit kind. Lines are flattened into entryTexts and entryKinds, and
      * entryOffsets[i] is entry i's first line, with a final entry for the total.
      */
     public static void loadDialogResource(String path) {
        clearDialogData();
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            entryCount = stream.readShort();
            entryOffsets = new short[entryCount + 1];
            int offset = 0;
            for (int i = 0; i < entryCount; i++) {
                short count = stream.readShort();
                entryOffsets[i] = (short) offset;
                offset += count;
                for (int n = 0; n < count; n++) {
                    String line = stream.readUTF();
                    byte kind = Byte.parseByte(line.substring(0, 2));
                    kindBuffer.addElement(new Byte(kind));
                    String text = line.substring(2, line.length());
                    textBuffer.addElement(text);
                }
            }
            int size = textBuffer.size();
            entryOffsets[entryCount] = (short) size;
            entryTexts = new String[size];
            entryKinds = new byte[size];
            textBuffer.copyInto(entryTexts);
            for (int i = 0; i < size; i++) {
                entryKinds[i] = ((Byte) kindBuffer.elementAt(i)).byteValue();
            }
            textBuffer.removeAllElements();
            kindBuffer.removeAllElements();
        } catch (Exception ex) {
            System.out.println("loadDialog error!!!");
            ex.printStackTrace();
        }
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }

    public static void clearDialogData() {
        entryTexts = null;
        entryKinds = null;
        entryOffsets = null;
        textBuffer.removeAllElements();
        kindBuffer.removeAllElements();
        System.gc();
    }

    private static int charWidth(char character) {
        return GameCanvas.font.charWidth(character);
    }

    public static void resetLayout() {
        helpTextX = 30;
        helpTop = 47;
    }

    /**
     * Opens a text page scene (3 help, 4 about, 7 help page 2, 8 sound) and records kind as the
     * scene closePage returns to.
     */
    public static void openMenu(int kind, int scene) {
        resetLayout();
        rowHeight = GameCanvas.fontHeight + 1;
        // Rows that fit between a top and bottom margin of helpTop each. Example: height 320,
        // fontHeight 15 → rowHeight 16, (320 - 94) / 16 = 14 rows.
        rowsVisible = (GameCanvas.screenHeight - (helpTop << 1)) / rowHeight;
        returnScene = (byte) kind;
        setScene(scene);
        helpPage = 0;
        if (scene == 3) {
            showHelpPage(0);
        } else if (scene == 4) {
            showAbout();
        } else if (scene == 7) {
            showHelpPage(2);
        } else if (scene != 8) {
            lastItem = 0;
        }
    }

    /**
     * 依照软键子菜单类型处理事件
     */
     public static void closePage() {
        clearSoftKeys();
        // Returning to play only restores pageMode and reopens the party panel without setScene,
        // so play is not re-entered.
        if (returnScene == 5) {
            pageMode = returnScene;
            panelOpen = true;
        } else {
            setScene(returnScene);
        }
    }

    public static void showHelpPage(int index) {
        String textContent = "";
        // The page index is kept in helpPage. Indexes 0..2 select body texts 48..50 and headers
        // 51..53. Any other index gives an empty body, but the header is still text index + 51.
        helpPage = (short) (byte) index;
        int code = helpPage + 51;
        switch (code) {
            case 51:
                textContent = GameCanvas.getText(48);
                break;
            case 52:
                textContent = GameCanvas.getText(49);
                break;
            case 53:
                textContent = GameCanvas.getText(50);
                break;
            default:
                break;
        }
        headerText = GameCanvas.getText(code);
        // Example: width 240 with helpTextX 30 gives 240 - 60 - 10 = 170 pixels per wrapped line.
        int width = GameCanvas.screenWidth - (helpTextX << 1) - 10;
        GameCanvas.wrapText(textContent, GameCanvas.font, width);
        helpLineCount = GameCanvas.textLineCount;
        scrollStart = 0;
        selectedOption = index;
        helpScrollY = helpTop;
    }

    /**
     * Header centred at the top, then wrapped lines from helpScrollY, skipping rows outside the
     * visible band.
     */
    public static void paintDialog(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        GameCanvas.drawString(headerText, graphics, GameCanvas.screenWidth - GameCanvas.font.stringWidth(headerText) >> 1, 4, 0xFFFFFF, 4 | 16);
        drawY = helpScrollY;
        // The clip starts 15 pixels below helpTop, so rows scrolled up under the header are
        // hidden.
        graphics.setClip(0, helpTop + 15, GameCanvas.screenWidth, rowHeight * rowsVisible - 15);
        for (int i = 0; i < helpLineCount; i++) {
            if (drawY + rowHeight < helpTop || drawY > helpTop + rowHeight * rowsVisible) {
                drawY += rowHeight;
                continue;
            }

            GameCanvas.drawWrappedLine(i, graphics, helpTextX, drawY, 0xFFFFFF, 4 | 16);

            drawY += rowHeight;
        }
        if (hasMoreBelow()) {
            drawArrow(graphics, 0, 11706729, GameCanvas.halfWidth, helpTop - 10);
        }
        if (hasMoreAbove()) {
            drawArrow(graphics, 1, 11706729, GameCanvas.halfWidth, helpTop + rowsVisible * rowHeight + 2);
        }
    }

    /**
     * True while the content's bottom is below the window's bottom.
     */
    public static boolean hasMoreBelow() {
        return helpScrollY + helpLineCount * rowHeight > helpTop + rowHeight * rowsVisible;
    }

     public static boolean hasMoreAbove() {
        return helpScrollY < helpTop;
    }

    public static void scrollUp() {
        helpScrollY -= 10;
        if (!hasMoreBelow()) {
            // Content moves up 10 pixels per call. When it no longer extends below, a list that
            // started at helpTop snaps back there; otherwise its last row is aligned with the
            // bottom edge. Example: top 47, 14 rows of 16, 20 items → 47 + 224 - 320 = -49.
            helpScrollY = helpScrollY + 10 == helpTop ? helpTop : helpTop + rowHeight * rowsVisible - helpLineCount * rowHeight;
        }
    }

    public static void scrollDown() {
        // Content moves down 10 pixels per call, never past helpTop.
        helpScrollY += 10;
        if (!hasMoreAbove()) {
            helpScrollY = helpTop;
        }
    }


    /**
     * Loads the fixed about text into the wrap buffer with header text 9.
     */
    public static void showAbout() {
        String about = "封神榜 \n版本号:V1.0.0\n提供商:示例软件工作室\n公司网址:\nwww.vendor.example\n客服电话:\n000-00000000\n客服邮箱:\nservice@vendor.example";
        GameCanvas.wrapText(about, GameCanvas.font, GameCanvas.screenWidth - (helpTextX << 1) - 10);
        helpLineCount = GameCanvas.textLineCount;
        scrollStart = 0;
        helpScrollY = helpTop;
        headerText = GameCanvas.getText(9);
    }




    /**
     * flag must be 0 to 31, since flagBits is an int.
     */
    public static boolean isFlagSet(byte flag) {
        return (flagBits & (1 << flag)) != 0x00;
    }

    public static void setFlag(byte flag) {
        flagBits |= (1 << flag);
    }

    /**
     * Same range rule as setFlag: indices 0 to 31.
     */
    public static void markDone(byte flag) {
        System.out.println("FEE_STR_LZZ_JOIN" + flag);
        doneBits |= (1 << flag);
    }

    public static boolean isDoneFlag(byte flag) {
        return (doneBits & (1 << flag)) != 0x00;
    }
    //--------------------------------------------------------------------------------------手机商店函数

    public static boolean sendSms(int index) {
        // Sets stage -10 and repaints at once, then sends; any exception is kept in errorText and
        // reported as failure.
        try {
            stage = -10;
            canvas.repaint();
            canvas.serviceRepaints();
            int messageType = 0;
            return sendSmsMessage(index);
        } catch (Exception ex) {
            errorText = ex.toString();
            return false;
        }
    }

    /**
     * Sends one text message over the Wireless Messaging API to the configured number with the
     * configured body. With a free number set, the body is the free message, and step 0 also goes
     * to the free number. Returns false on a send error; the connection is closed either way.
     */
    public static boolean sendSmsMessage(int index) {
        int copy = index;

        String textBody = "";
      String phoneNumber = null;
         MessageConnection connection = null;
        textBody = cachedHint;
        phoneNumber = new StringBuffer().append("sms://").append(cachedLabel).toString();
        if (autoBattle && ((int) (actionMode2)) == 0) {
            textBody = altMessageText;
            phoneNumber = new StringBuffer().append("sms://").append(altPhoneNumber).toString();
        } else if (autoBattle) {
            textBody = altMessageText;
        }
        System.out.println(new StringBuffer().append("address: ").append(phoneNumber).toString());
        System.out.println(new StringBuffer().append("content: ").append(textBody).toString());


        try {
            connection = (MessageConnection) Connector.open(phoneNumber);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(phoneNumber);
            message.setPayloadText(textBody);
            connection.send(message);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Send SMS Error: ").append(ex).toString());
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                    Object spare = connection = null;
                }
            } catch (Exception exi) {
            }
        }
        return true;
    }

    /**
     * Opens the pay prompt for product choice: reads the settings, sets in counter how many
     * messages the plan needs and builds the prompt. dialog is passed to ChoiceDialog.
     */
    public static void startDialog(byte dialog, byte choice) {
       initPayInfo();
        if (((int) (colCursor)) == 2) {
            for (int i = 0; i < 4; i++) {
                if (isDoneFlag((byte) (slotA + i))) {
                    initPayInfo();
                }
            }
        }
        autoPlay = true;
        dialogId = dialog;
        stage = 0;
        counter = !autoBattle ? (((int) (colCursor)) == 1 ? 2 : 1) : (((int) (colCursor)) == 1 ? 3 : 2);
        pendingChoice = choice;
        setDialogKind(choice);
        cursorScroll = 0;
    }

    /**
     * Shows the prompt again for the next step after a message went out.
     */
    public static void startDialogStep(byte dialog, byte choice, int step) {
        autoPlay = true;
        dialogId = dialog;
        stage = 0;
        pendingChoice = choice;
        showSmsPrompt(choice, step);
    }



    /**
     * Key 32 moves the pay flow on by stage: 0 hands over to a ChoiceDialog for dialogId, 1 counts
     * a sent step, 2 ends after a failed send. Key 64 at stage 0 declines.
     */
    public void handleInput3() {
        if (GameCanvas.isKeyPressed(32)) {
            switch (stage) {
                case 0:
                     {
                        new ChoiceDialog(dialogId);
                        break;
                    }
                case 1:
                     {
                        // The step recorded in doneBits is the first paid one: step 1 with a free
                        // number, else step 0.
                        if (actionMode2 == (autoBattle ? 1 : 0)) {
                            if (pendingChoice == 8) {
                                markDone(slotA);
                            }
                            if (pendingChoice == 9) {
                                markDone(TEAM_ATTACKER);
                            }
                            if (pendingChoice == 10) {
                                markDone(TEAM_DEFENDER);
                            }
                            if (pendingChoice == 11) {
                                markDone(slotD);
                            }
                            if (pendingChoice == 12) {
                                markDone(slotFive);
                            }
                            if (pendingChoice == 6) {
                                restoreFlag = true;
                            }
                            if (pendingChoice == 5) {
                                extraUnlocked = true;
                            }
                            if (pendingChoice == 23) {
                                if (GameState.sceneId == 51) {
                                    flagC = true;
                                    markDone((byte) 24);
                                }
                                if (GameState.sceneId == 52) {
                                    markDone((byte) 25);
                                    flagD = true;
                                }
                            }
                        }
                        // Steps remain while actionMode2 is below counter; the prompt shows again
                        // with the new count.
                        actionMode2 = (actionMode2 + 1);
                        if (actionMode2 < counter) {
                            startDialogStep(dialogId, lastKind, actionMode2);
                            return;
                        }
                        if (pendingChoice == 23) {
                            if (GameState.sceneId == 51) {
                                GameState.joinParty(1);
                                int slot = partySize() - 1;
                                // partySize() - 1 is used as a row index. It is guarded to
                                // 0..2 so both levelThresholds and learnedSkills stay in range; a
                                // result of 0 or above 3 writes nothing.
                                if (slot >= 0 && slot < 3) {
                                    int levelValue = levelThresholds[slot];
                                    learnedSkills[slot][0] = (byte) levelValue;
                                }
                                setFlag((byte) 24);
                            }
                            if (GameState.sceneId == 52) {
                                GameState.joinParty(2);
                                int slot = partySize() - 1;
                                if (slot >= 0 && slot < 3) {
                                    int levelValue = levelThresholds[slot];
                                    learnedSkills[slot][0] = (byte) levelValue;
                                }
                                setFlag((byte) 25);
                            }
                            if (((int) (colCursor)) == 2) {
                                actionMode2 = 0;
                            } else if (actionMode2 >= 2) {
                                if (GameState.sceneId == 51) {
                                    flagC = false;
                                }
                                if (GameState.sceneId == 52) {
                                    flagD = false;
                                }
                                actionMode2 = 0;
                            }
                        }
                        // All steps sent: the product is granted by setting its flag, or acted on
                        // directly.
                        if (pendingChoice == 8) {
                            setFlag(slotA);
                            if (!showMap) {
                                GameState.requestRedraw();
                            }
                        } else if (pendingChoice == 9) {
                            setFlag(TEAM_ATTACKER);
                        } else if (pendingChoice == 10) {
                            setFlag(TEAM_DEFENDER);
                        } else if (pendingChoice == 11) {
                            setFlag(slotD);
                        } else if (pendingChoice == 12) {
                            setFlag(slotFive);
                        } else if (pendingChoice == 5) {
                            // Choice 5 adds 2000 to gold every time this branch completes.
                            gold += 2000;
                            if (((int) (colCursor)) == 2) {
                                actionMode2 = 0;
                            } else if (actionMode2 >= 2) {
                                extraUnlocked = false;
                                actionMode2 = 0;
                            }
                        } else if (pendingChoice == 6) {
                            // Choice 6 copies every heroMaxHp into heroHp and every heroMaxMp into
                            // heroMp, for all four entries.
                            for (int i = 0; i < 4; i++) {
                                heroHp[i] = heroMaxHp[i];
                                heroMp[i] = heroMaxMp[i];
                            }
                            if (((int) (colCursor)) == 2) {
                                actionMode2 = 0;
                            } else if (actionMode2 >= 2) {
                                restoreFlag = false;
                                actionMode2 = 0;
                            }
                        } else if (pendingChoice == 7) {
                             // Choice 7 revives the leader and every filled party slot with full
                             // HP and MP and ends the current action (phase 5).
                             GameState.units[0].active = true;
                            GameState.units[0].changeHp(10000);
                            GameState.units[0].changeMp(10000, false);
                            GameState.units[0].handleHpState();
                            for (int i = 1; i < 4; i++) {
                                if (GameState.slots[i - 1] != -1) {
                                    GameState.units[i].changeHp(10000);
                                    GameState.units[i].changeMp(10000, false);
                                    GameState.units[i].active = true;
                                }
                            }
                           activeHero = 0;
                            phase = 5;
                        }
                        if (((int) (colCursor)) == 2) {
                            actionMode2 = 0;
                        } else if (actionMode2 >= 2) {
                            confirmed = false;
                            actionMode2 = 0;
                        }
                         autoPlay = false;
                        break;
                    }
                case 2:
                     {
                         // A failed send: choice 8 moves GameState.slots[0] into savedSlot and
                         // empties it, choice 7 ends the battle as lost.
                         autoPlay = false;
                        if (pendingChoice == 8) {
                            if (!showMap) {
                                GameState.savedSlot = GameState.slots[0];
                                GameState.slots[0] = -1;
                                GameState.requestRedraw();
                            }

                        } else if (pendingChoice == 7) {
                            showBattleResult(false);
                        }
                        break;
                    }
            }
        } else if (GameCanvas.isKeyPressed(64)) {
            // Declining: choice 8 sets flag slotSix and empties slot 0 as above, choice 7 ends the
            // battle as lost.
            if (stage == 0) {
                if (pendingChoice == 8) {
                    if (!showMap) {
                        if (!isFlagSet(slotSix)) {
                            setFlag(slotSix);
                        }
                        GameState.savedSlot = GameState.slots[0];
                        GameState.slots[0] = -1;
                        GameState.requestRedraw();
                    }
                } else if (pendingChoice == 7) {
               showBattleResult(false);
            }
                autoPlay = false;

            }
        } else if (GameCanvas.isKeyPressed(4) && (GameCanvas.screenWidth) < 320) {
            // Small screens scroll the prompt by one line per key, up to three lines.
            if (scrollOffset < 0) {
                scrollOffset += lineStep;
            }
        } else if (GameCanvas.isKeyPressed(8) && (GameCanvas.screenWidth) < 320) {
            if (scrollOffset > (-3 * lineStep)) {
                scrollOffset -= lineStep;
            }
        }
    }


    public static void setDialogKind(byte kind) {
        showSmsPrompt(kind, actionMode2);
        lastKind = kind;
    }

    /**
     * Builds the prompt from the product name in dialogTexts, the plan's counts and the steps
     * done, and wraps it 40 px narrower than the screen. The panel height follows from the wrapped
     * line count.
     */
    public static void showSmsPrompt(byte kind, int count) {
        GameCanvas.wrapText(new StringBuffer().append("短信点播，点击“确定”，您将获取").append(dialogTexts[kind]).append(dialogTexts[4]).append("需").append(autoBattle ? "发送1条免费短信和" : "").append(colCursor == 1 ? "2" : "1").append("条收费短信，").append(colCursor == 1 ? "1" : "2").append("元/条，合计").append(2).append("元(不含通信费)，客服电话：000-00000000。").append(cachedTitle).append("您已经发送").append(count).append("条短信，还需发送").append((counter - count)).append("条短信").append(autoBattle ? "，第一条免费短信是用来接收免费游戏信息。" : "。").toString(), GameCanvas.font, GameCanvas.screenWidth - 8 * 2 - 24);
        // Panel height is lines × (fontHeight + 1) + 8, placed 16 pixels above the bottom.
        // Example: 10 lines of 15 → 168, so a 208-high screen gives panelY2 24.
        panelHeight2 = GameCanvas.textLineCount * (GameCanvas.fontHeight + 1) + 8;
        panelY2 = GameCanvas.screenHeight - panelHeight2 - 16;
        if ((GameCanvas.screenHeight) < 320 && panelY2 < -5) {
            panelY2 = 0;
        }
        scrollOffset = 0;
    }

    /**
     * Draws the pay panel for the current stage: 0 the prompt with yes and no captions, 1 success,
     * 2 failure, 3 sending. Stage 1 falls through to draw the bottom caption as stage 2 does.
     */
    public void paintPanel() {
        if (panelX2 == 0) {
            panelX2 =  GameCanvas.screenWidth - 16;
            lineStep =  GameCanvas.fontHeight + 1;
        }
        graphics.setClip(0, panelY2,  GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawPanel(0, panelY2, GameCanvas.screenWidth, panelHeight2 + 8);
        graphics.setClip(0, panelY2,  GameCanvas.screenWidth, GameCanvas.screenHeight);

        drawY = panelY2 + 6;

        switch (stage) {
            case 0 :
             {
                GameCanvas canvasRef = canvas;
                if (GameCanvas.screenHeight < 320) {
                    drawY += scrollOffset;
                }
                for (int i = 0; i < GameCanvas.textLineCount; i++) {
                    GameCanvas.drawWrappedLine(i, graphics, 14, drawY, 0xFFFFFF, 4 | 16);
                    drawY += lineStep;
                }
                graphics.setColor(0x000000);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.fillRect(0, GameCanvas.screenHeight - GameCanvas.fontHeight + 2, GameCanvas.screenWidth, GameCanvas.fontHeight + 3);
                graphics.setColor(0xFFFFFF);

                graphics.drawString(dialogTexts[0], 0, GameCanvas.screenHeight - GameCanvas.fontHeight, 0);
                graphics.drawString(dialogTexts[1],   GameCanvas.screenWidth -   GameCanvas.fontHeight, GameCanvas.screenHeight - GameCanvas.fontHeight, 0);
                GameCanvas canvasRef2 = canvas;
                if (GameCanvas.screenHeight < 320) {
                 
                }
            }
            break;
            case 1 :
                 {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                GameCanvas.drawOutlinedString(dialogTexts[15], graphics, GameCanvas.halfWidth, drawY, 0xFFFF, 0x01FF, 1 | 16);
            }
            case 2 :
                 {
                if (stage == 2) {
                    GameCanvas.drawOutlinedString(dialogTexts[16], graphics, GameCanvas.halfWidth, drawY, 0xFFFF, 0x01FF, 1 | 16);
                }
                graphics.setColor(0);
                graphics.fillRect(0, GameCanvas.screenHeight - GameCanvas.fontHeight - 1, GameCanvas.screenWidth, GameCanvas.fontHeight + 2);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(dialogTexts[13], 0, GameCanvas.screenHeight - GameCanvas.fontHeight, 0);
            }
            break;
            case 3 :
             {
                GameCanvas.drawOutlinedString(dialogTexts[14], graphics, GameCanvas.halfWidth, drawY, 0xFFFF, 0x01FF, 1 | 16);
            }
            break;
        }
    }

    /**
     * Keys 4 and 8 move cursorScroll in steps of 5 within 0 to scrollLimit - scrollBase2.
     */
    private void scrollPanel() {
        if (GameCanvas.isKeyPressed(4)) {
            cursorScroll -= 5;
            if (cursorScroll < 0) {
                cursorScroll = 0;
            }
        } else if (GameCanvas.isKeyPressed(8)) {
            cursorScroll += 5;
            if (cursorScroll > scrollLimit - scrollBase2) {
                cursorScroll = scrollLimit - scrollBase2;
            }
        }
    }
    /**
     * Sizes that layoutSize leaves to this step: the 27 px tab strip at the top of the status
     * panel (drawTopBar), the battle panel at the bottom of the screen (six command icons in two
     * rows from 22 px down, the level line 8 px above its bottom) and the width of the battle
     * result box.
     */
    public static void layoutPanels() {
        // Fixed sizes; they do not depend on the screen.
        tabStripHeight = 27;
        dialogBottom = 80;
        bottomY = GameCanvas.screenWidth - 40;
    }

    // The talk box slides in and grows by one text row per frame.
    public static void setTalkBoxSpeeds() {
        slideSpeed = rowHeight;
        growSpeed = rowHeight;
    }

    /**
     * Keeps a damage amount at a world position for drawEffects; effectAmount holds the amount and
     * effectTicks the frames left. When all eight slots are live, the new amount is dropped.
     */
    public static void addEffect(int x, int y, int amount) {
        // Takes the first slot with no frames left; it lives 30 frames.
        for (int slot = 0; slot < 8; slot++) {
            if (effectTicks[slot] > 0) {
                continue;
            }
            effectX[slot] = x;
            effectY[slot] = y;
            effectAmount[slot] = amount;
            effectTicks[slot] = 30;
            return;
        }
    }

    // The amounts rise 1 px a frame, converted to screen space with the camera offset.
    private void drawEffects(Graphics g, int viewX, int viewY) {
        for (int slot = 0; slot < 8; slot++) {
            if (effectTicks[slot] <= 0) {
                continue;
            }
            if (!GameCanvas.paused) {
                effectTicks[slot]--;
                effectY[slot]--;
            }
            resetClip(g);
            GameCanvas.drawOutlinedText("" + effectAmount[slot], g, effectX[slot] - viewX, effectY[slot] - viewY,
                    0xff0000, 0xffffff, 0xffffff, 17);
        }
    }

    // The play scene has no extra layer; its painters are called from the other hooks.
    private void drawSceneLayer() {
    }

    /**
     * The main menu, which drawMenu leaves out: the rows at the bottom of the screen that openMenu
     * laid out, drawn the way drawMenu draws its other lists.
     */
    private void drawMainMenu() {
        // Only the main menu is drawn here; drawMenu draws the other list menus.
        if (currentMenu != mainMenuItems) {
            return;
        }
        resetClip(graphics);
        firstVisible = scrollStart(selectedIndex, visibleLines, itemCount);
        graphics.setColor(745602);
        graphics.fillRect(0, lineY[selectedIndex - firstVisible] - 2, GameCanvas.screenWidth, GameCanvas.fontHeight + 4);
        for (int index = firstVisible; index < firstVisible + visibleLines; index++) {
            GameCanvas.drawOutlinedString(GameCanvas.getText(currentMenu[index]), graphics, GameCanvas.halfWidth, lineY[index - firstVisible], 65535, 511, 17);
        }
    }

    /**
     * What takes the keys over the scene: the save or load slots of openSlotMenu (slotMenu 1 or 2,
     * captions of saveMenuItems or loadMenuItems, a used slot with its date and time), the popup of
     * setPanelType over them, and the message box over everything.
     */
    private void drawForeground() {
        // The slot list, the popup and the message box are drawn in that order, so the message box
        // ends on top.
        if (slotMenu != 0) {
            byte[] texts = slotMenu == 1 ? saveMenuItems : loadMenuItems;
            int width = GameCanvas.screenWidth - 40;
            int height = (GameCanvas.fontHeight + 2) * 4 + 20;
            int top = GameCanvas.screenHeight - height >> 1;
            drawFrame(graphics, 2, GameCanvas.screenWidth - width >> 1, top, width, height);
            resetClip(graphics);
            GameCanvas.drawString(GameCanvas.getText(texts[3]), graphics, GameCanvas.halfWidth, top + 8, 65280, 17);
            for (int slot = 0; slot < 3; slot++) {
                int color = slot == slotCursor ? 16777215 : 11706729;
                String text = GameCanvas.getText(texts[slot]);
                if (isSlotUsed(slot)) {
                    text = text + " " + slotDates[slot] + " " + slotTimes[slot];
                }
                GameCanvas.drawString(text, graphics, GameCanvas.halfWidth, top + 10 + (GameCanvas.fontHeight + 2) * (slot + 1), color, 17);
            }
        }
        drawPopupMenu();
        drawMessages();
    }
    /** The one BattleMenu (GameCanvas makes it): GameState changes the scene through it. */
    public static BattleMenu instance;

    /**
     * Each new instance replaces instance.
     */
    public BattleMenu() {
        instance = this;
    }
    /**
     * Pay texts: 0/1 captions of the prompt's soft keys (1 has room for one character), 4 follows
     * the product name in the prompt, 5-12 and 23 the products of the pay choices, 13 caption
     * after sending, 14 sending, 15 success, 16 failure, 17-21 the entries of the pay list, 22 its
     * title. 2 and 3 are not used.
     */
    public static String[] dialogTexts = {
        "确定", "否", "", "", "，",
        "2000金钱", "全员生命法力回满", "全员复活", "伙伴永久加入", "双倍经验",
        "双倍金钱", "商店购物优惠", "游戏特权", "确定", "正在发送短信，请稍候…",
        "购买成功！", "发送失败，购买未完成！", "伙伴永久加入", "双倍经验", "双倍金钱",
        "商店购物优惠", "2000金钱", "百宝囊", "新伙伴加入队伍"
    };

    /**
     * Billing settings from the MIDlet's application properties: the number and body of the paid
     * message, the notice shown in the prompt, the plan (colCursor: 1 two messages of 1 yuan,
     * otherwise one of 2 yuan) and, when a free number is set, the free first message.
     */
    public static void initPayInfo() {
        MIDlet midlet = GameCanvas.midlet;
        cachedLabel = midlet.getAppProperty("Pay-Number");
        cachedHint = midlet.getAppProperty("Pay-Message");
        cachedTitle = midlet.getAppProperty("Pay-Notice");
        // Pay-Plan must be present and numeric, or parseInt throws.
        colCursor = Integer.parseInt(midlet.getAppProperty("Pay-Plan"));
        altPhoneNumber = midlet.getAppProperty("Pay-Free-Number");
        altMessageText = midlet.getAppProperty("Pay-Free-Message");
        autoBattle = altPhoneNumber != null;
    }
    // Longest list loadItemList builds: one category of itemInfo.bin / weaponInfo.bin (32 rows
    // each) or the 60 owned entries of an inventory table.
    public static final int itemCapacity = 64;

    // Image paths per scene id, loaded into images[0..n-1] by loadNextImage. Scene 0: logo;
    // scene 2: frame corners and title art; scene 5: slots 0-27 of the play scene. The other
    // scenes load nothing and keep drawing with the slots already loaded.
    public static String[][] sceneResources = {
        {"/img/0_0.png"},
        {},
        {"/img/2_0.png", "/img/2_1.png"},
        {},
        {},
        {"/img/5_0.png", "/img/5_1.png", "/img/5_2.png", "/img/5_3.png", "/img/5_4.png",
         "/img/5_5.png", "/img/5_6.png", "/img/5_7.png", "/img/5_8.png", "/img/5_9.png",
         "/img/5_10.png", "/img/5_11.png", "/img/5_12.png", "/img/5_13.png", "/img/5_14.png",
         "/img/5_15.png", "/img/5_16.png", "/img/5_17.png", "/img/5_18.png", "/img/5_19.png",
         "/img/5_20.png", "/img/5_21.png", "/img/5_22.png", "/img/5_23.png", "/img/5_24.png",
         "/img/5_25.png", "/img/5_26.png", "/img/5_27.png"},
        {},
        {},
        {}
    };

    // Source rectangles (x, y, w, h) in images[24], 13 icons of 12x12 side by side: 0-2 and 10-12
    // the two blink frames of a fighter's status mark, 3/6/9 the buff row labels, 4/5 and 7/8
    // their up and down marks.
    public static int[] stateIconPos = {
        0, 0, 12, 12,
        12, 0, 12, 12,
        24, 0, 12, 12,
        36, 0, 12, 12,
        48, 0, 12, 12,
        60, 0, 12, 12,
        72, 0, 12, 12,
        84, 0, 12, 12,
        96, 0, 12, 12,
        108, 0, 12, 12,
        120, 0, 12, 12,
        132, 0, 12, 12,
        144, 0, 12, 12
    };
}
