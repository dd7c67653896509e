import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class BattleMenu {
     public static byte pageMode = -1;
    public static GameCanvas canvas;
    public static Graphics graphics; //主画笔
      public static  byte inputKey;
     public static byte fadeStep2;
    public static int cursorX3;
    public Image[] images = new Image[40];
    public static String[] backgroundPaths = {
         "/huawen_02.png",
             "/huawen_04.png"
    };


    public static boolean autoBattle = false;
    
    public static int actionMode2 = 0;
    public static int counter;
    private static String cachedLabel;
    private static String cachedHint;
    private static String cachedTitle;
     public static int colCursor;
    
  private static  String  altPhoneNumber ;
 private static String  altMessageText ;
   public static int extraCount;

    public static String caption;
    public static boolean infoVisible;
   /**
    * 游戏类
    */
   public GameState battle;
    public static int offsetY;
    public static int boxTop;
    public static int focusIndex = -1;

    public static int attackTarget;
    public static final byte[] frameSetC = new byte[]{16, 17, 20};
    public static final byte[] battleActions = new byte[]{45, 46, 47, 2};
    public static int fontHeight;
    public static int halfWidth;
    public static int selectedIndex;
    public static int itemCount2;
    public static int columnWidth;
    public static byte[] activeList;
    public static int actionOffset;
    public static int frameAdvance;
    public static int frameLimit;

      public static boolean allowScroll = false;
    public static int popupLeft;
    public static int activeHero;
    public static int[] countersA = new int[4];
    public static int[] attackVal = new int[4];
    public static int[] barsA = new int[4];
    public static int[] barsB = new int[4];
    public static final int[] levelThresholds = new int[]{0, 10, 15, 21, 26};
    public static int chapter = chapterStart;
    public static int phase;
    public static byte[][] groupSlots = new byte[4][1 + 15];

    public static int entryCount; //对话组数量
    public static short[] entryOffsets; //每组对话的起始下标
    public static byte[] entryKinds; //对话条目类型
    public static String[] entryTexts; //对话条目文字
    public static Vector textBuffer = new Vector();
    public static Vector kindBuffer = new Vector();

    public static int rowHeight;
    public static int rowsVisible;
    public static int scrollStart;

    public static int listTop3;
    public static int scrollPos2;
    public static int selectedOption;
    public static short musicIndex;
    public static byte menuKind;
    public static String headerText;
    public static int textX3;
    public static int itemsTotal;
    public static int drawY;
    public static int lastItem;

    public static byte flagBits = 0;
    public static byte pageOffset = 0;
    public static byte TEAM_ATTACKER = 1;
    public static byte TEAM_DEFENDER = 2;
    public static byte slotD = 3;
    public static byte slotFive = 4;
    public static byte slotSix = 5;
    public static byte doneBits = 0;
    public static byte stage = -1;
    public static byte dialogId = 0;
    public static String errorText = "test";
    public static byte lastKind;
    public static boolean restoreFlag = false;
    public static boolean confirmed = false;
    public static boolean hasKey = false;
    public static boolean flagC = false;
    public static boolean flagD = false;


    public static byte pendingChoice = -1;



    public  boolean showMap;

 

    public static int panelY2 = 0;
    public static int panelHeight2 = 0;
    public  int panelX2;
    public  int lineStep;
    public static int scrollOffset = 0;

    public static int scrollLimit = 1;
     public static int cursorScroll = 0;
    public static int scrollBase2 = 0;

    public static boolean autoPlay = false;


     /**
      * Reads a dialog table from a classpath resource. The layout is a short for the group count,
      * then for each group a short line count followed by that many UTF strings. On any read or
      * parse failure the error is only printed, entryTexts and entryKinds stay null, and the
      * buffers keep whatever was read until the next clearDialogData.
      */
     public static void loadDialogResource(String path) {
        // Clearing first empties the buffers, so indexes for this load start at 0. Leftover
        // entries would push every text away from the offsets counted below.
        clearDialogData();
        try {
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            entryCount = stream.readShort();
            entryOffsets = new short[entryCount + 1];
            int total = 0;
            int offset = 0;
            for (int i = 0; i < entryCount; i++) {
                short count = (short) stream.readShort();
                total += count;
                entryOffsets[i] = (short) offset;
                offset += count;
                for (int n = 0; n < count; n++) {
                    String line = stream.readUTF();
                    // Each line starts with a two-character decimal kind, such as "03" for kind 3,
                    // followed by the text. A line shorter than two characters, or a non-numeric
                    // prefix, throws and aborts the whole load through the catch.
                    byte kind = (byte) Byte.parseByte(line.substring(0, 2));
                    kindBuffer.addElement(new Byte(kind));
                    String text = line.substring(2, line.length());
                    textBuffer.addElement(text);
                }
            }
            int size = textBuffer.size();
            // A sentinel is stored at index entryCount, so group i always spans entryOffsets[i] up
            // to, but not including, entryOffsets[i + 1]. Example: groups of 3 and 2 lines give
            // offsets {0, 3, 5}.
            entryOffsets[entryCount] = (short) size;
            entryTexts = new String[size];
            entryKinds = new byte[size];
            textBuffer.copyInto(entryTexts);
            for (int i = 0; i < size; i++) {
                entryKinds[i] = ((Byte) kindBuffer.elementAt(i)).byteValue();
            }
            // The buffers are emptied after copying so they are not held twice and the next load
            // starts from index 0.
            textBuffer.removeAllElements();
            kindBuffer.removeAllElements();
        } catch (Exception ex) {
            System.out.println("loadDialog error!!!");
            ex.printStackTrace();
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
        textX3 = 30;
        listTop3 = 30;
            // Only this second assignment takes effect, so lists start at y = 47.
            listTop3 = 47;
    }

    public static void openMenu(int kind, int scene) {
        resetLayout();
        rowHeight = GameCanvas.lineHeight + 1;
        // Rows that fit between a top and bottom margin of listTop3 each. Example: height 320,
        // lineHeight 15 → rowHeight 16, (320 - 94) / 16 = 14 rows.
        rowsVisible = (GameCanvas.screenHeight - (listTop3 << 1)) / rowHeight;
        menuKind = (byte) kind;
        menuKind = menuKind;
        setScene(scene);
        musicIndex = 0;
        // Scene 3 shows help page 0, scene 7 shows help page 2, and scene 4 shows the about text.
        // Scene 8 keeps lastItem, and every other scene resets it to 0.
        if (scene == 3) {
            showHelpPage(((int) (0 + 0)));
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
     public static void processSelection() {
        clearSelection();
        if (menuKind == 5) {
            pageMode = menuKind;
            allowScroll = true;
        } else {
            setScene(menuKind);
        }
    }

    public static void showHelpPage(int index) {
        String textContent = "";
        // The page index is kept in musicIndex. Indexes 0..2 select body texts 48..50 and headers
        // 51..53. Any other index gives an empty body, but the header is still text index + 51.
        musicIndex = (short) (byte) index;
        int code = ((int) (musicIndex + 51));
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
        // Example: width 240 with textX3 30 gives 240 - 60 - 10 = 170 pixels per wrapped line.
        int width = GameCanvas.screenWidth - (textX3 << 1) - 10;
        GameCanvas.wrapText(textContent, GameCanvas.font, width);
        itemsTotal = GameCanvas.textLineCount;
        scrollStart = 0;
        selectedOption = index;
        scrollPos2 = listTop3;
    }

    public static void paintDialog(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // The subtraction binds before >>, so the whole free width is halved and the header is
        // centred.
        GameCanvas.drawText(headerText, graphics, GameCanvas.screenWidth - GameCanvas.font.stringWidth(headerText) >> 1, 4, 0xFFFFFF, 4 | 16);
        drawY = scrollPos2;
        // The clip starts 15 pixels below listTop3, so rows scrolled up under the header are
        // hidden.
        graphics.setClip(0, listTop3 + 15, GameCanvas.screenWidth, rowHeight * rowsVisible - 15);
        for (int i = 0; i < itemsTotal; i++) {
            // Rows wholly outside the visible band are skipped but still advance drawY, so later
            // rows keep their positions.
            if (drawY + rowHeight < listTop3 || drawY > listTop3 + rowHeight * rowsVisible) {
                drawY += rowHeight;
                continue;
            }

            GameCanvas.drawItem(i, graphics, textX3, drawY, 0xFFFFFF, 4 | 16);

            drawY += rowHeight;
        }
        if (hasMoreBelow()) {
            drawArrow(graphics, 0, 11706729, GameCanvas.centerX, listTop3 - 10);
        }
        if (hasMoreAbove()) {
            drawArrow(graphics, ((int) (1)), 11706729, GameCanvas.centerX, listTop3 + rowsVisible * rowHeight + 2);
        }
    }

    public static boolean hasMoreBelow() {
        return scrollPos2 + itemsTotal * rowHeight > listTop3 + rowHeight * rowsVisible;
    }

     public static boolean hasMoreAbove() {
        return scrollPos2 < listTop3;
    }

    public static void scrollUp() {
        scrollPos2 -= 10;
        if (!hasMoreBelow()) {
            // Content moves up 10 pixels per call. When it no longer extends below, a list that
            // started at listTop3 snaps back there; otherwise its last row is aligned with the
            // bottom edge. Example: top 47, 14 rows of 16, 20 items → 47 + 224 - 320 = -49.
            scrollPos2 = scrollPos2 + 10 == listTop3 ? listTop3 : listTop3 + rowHeight * rowsVisible - itemsTotal * rowHeight;
        }
    }

    public static void scrollDown() {
        // Content moves down 10 pixels per call, never past listTop3.
        scrollPos2 += 10;
        if (!hasMoreAbove()) {
            scrollPos2 = listTop3;
        }
    }


    public static void showAbout() {
        String about = "封神榜 \n版本号:V1.0.0\n提供商:示例软件工作室\n公司网址:\nwww.vendor.example\n客服电话:\n000-00000000\n客服邮箱:\nservice@vendor.example";
        GameCanvas.wrapText(about, GameCanvas.font, GameCanvas.screenWidth - (textX3 << 1) - 10);
        itemsTotal = GameCanvas.textLineCount;
        scrollStart = 0;
        scrollPos2 = listTop3;
        headerText = GameCanvas.getText(9);
    }




    /**
     * flag must be 0 to 7, since flagBits is a byte. A shift past bit 7 is narrowed away by the
     * byte store in setFlag. When bit 7 is set, the sign extension of flagBits makes higher
     * indices read as set here.
     */
    public static boolean isFlagSet(byte flag) {
        return (flagBits & (1 << flag)) != 0x00;
    }

    public static void setFlag(byte flag) {
        flagBits |= (1 << flag);
    }

    /**
     * Same byte range rule as setFlag: only indices 0 to 7 survive the narrowing to doneBits.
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
        // stage -10 is painted synchronously with serviceRepaints so that screen shows before the
        // blocking connection call. Any exception is kept in errorText and reported as false.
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
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Send SMS Error: ").append(ex).toString());
            return false;
        } finally {
            // The connection is closed on every path, including after a failure in open or
            // newMessage.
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

    public static void startDialog(byte dialog, byte choice) {
       initPayInfo();
        if (((int) (colCursor)) == 2) {
            for (int i = 0; i < 4; i++) {
                if (isDoneFlag((byte) (pageOffset + i))) {
                    initPayInfo();
                }
            }
        }
        autoPlay = true;
        dialogId = dialog;
        stage = 0;
        // Number of messages in this purchase. Without autoBattle it is 2 when colCursor is 1,
        // otherwise 1. autoBattle adds one free message, so autoBattle with colCursor 1 gives 3.
        // This must agree with the counts printed by showSmsPrompt.
        counter = !autoBattle ? (((int) (colCursor)) == 1 ? 2 : 1) : (((int) (colCursor)) == 1 ? 3 : 2);
        pendingChoice = choice;
        setDialogKind(choice);
        cursorScroll = 0;
    }

    public static void startDialogStep(byte dialog, byte choice, int step) {
        autoPlay = true;
        dialogId = dialog;
        stage = 0;
        pendingChoice = choice;
        showSmsPrompt(choice, step);
    }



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
                        // The reward is granted on one step only. That is step 0 normally, or step
                        // 1 when autoBattle puts the free message first.
                        if (actionMode2 == (autoBattle ? 1 : 0)) {
                            if (pendingChoice == 8) {
                                markDone(pageOffset);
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
                                hasKey = true;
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
                        // Advance to the next message. While messages remain, the prompt is
                        // rebuilt with the remembered lastKind and autoPlay stays true, so nothing
                        // below runs until the last step.
                        actionMode2 = (actionMode2 + 1);
                        if (actionMode2 < counter) {
                            startDialogStep(dialogId, lastKind, actionMode2);
                            return;
                        }
                        if (pendingChoice == 23) {
                            if (GameState.sceneId == 51) {
                                GameState.setLevel(1);
                                int slot = countUnlocked() - 1;
                                // countUnlocked() - 1 is used as a row index. It is guarded to
                                // 0..2 so both levelThresholds and groupSlots stay in range; a
                                // result of 0 or above 3 writes nothing.
                                if (slot >= 0 && slot < 3) {
                                    int levelValue = levelThresholds[slot];
                                    groupSlots[slot][0] = (byte) levelValue;
                                }
                                setFlag((byte) 24);
                            }
                            if (GameState.sceneId == 52) {
                                GameState.setLevel(2);
                                int slot = countUnlocked() - 1;
                                if (slot >= 0 && slot < 3) {
                                    int levelValue = levelThresholds[slot];
                                    groupSlots[slot][0] = (byte) levelValue;
                                }
                                setFlag((byte) 25);
                            }
                            // With colCursor 2 the step counter is reset at once. Otherwise the
                            // temporary flags are cleared and the counter reset only after at
                            // least two steps.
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
                        if (pendingChoice == 8) {
                            setFlag(pageOffset);
                            if (!showMap) {
                                GameState.requestRedraw();
                                infoVisible = true;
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
                            // Choice 5 adds 2000 to chapter every time this branch completes.
                            chapter += 2000;
                            if (((int) (colCursor)) == 2) {
                                actionMode2 = 0;
                            } else if (actionMode2 >= 2) {
                                hasKey = false;
                                actionMode2 = 0;
                            }
                        } else if (pendingChoice == 6) {
                            // Choice 6 copies every attackVal into countersA and every barsB into
                            // barsA, for all four entries.
                            for (int i = 0; i < 4; i++) {
                                countersA[i] = attackVal[i];
                                barsA[i] = barsB[i];
                            }
                            if (((int) (colCursor)) == 2) {
                                actionMode2 = 0;
                            } else if (actionMode2 >= 2) {
                                restoreFlag = false;
                                actionMode2 = 0;
                            }
                        } else if (pendingChoice == 7) {
                             GameState.units[0].active = true;
                            GameState.units[0].setHp(10000);
                            GameState.units[0].setMp(10000, false);
                            GameState.units[0].refresh();
                            for (int i = 1; i < 4; i++) {
                                // A slot value of -1 marks an empty party place. Only occupied
                                // places get their unit refilled to 10000 HP and MP and
                                // reactivated.
                                if (GameState.slots[i - 1] != -1) {
                                    GameState.units[i].setHp(10000);
                                    GameState.units[i].setMp(10000, false);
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
                         autoPlay = false;
                        if (pendingChoice == 8) {
                            if (!showMap) {
                                // The first slot is stashed in savedSlot before being emptied with
                                // -1, so it can be recovered later.
                                GameState.savedSlot = GameState.slots[0];
                                GameState.slots[0] = -1;
                                GameState.requestRedraw();
                                infoVisible = true;
                            }

                        } else if (pendingChoice == 7) {
                            startBattle(false);
                        }
                        break;
                    }
            }
        } else if (GameCanvas.isKeyPressed(64)) {
            // Key 64 on the first stage takes the same path as stage 2. For choice 8 it also
            // records the slotSix flag first.
            if (stage == 0) {
                if (pendingChoice == 8) {
                    if (!showMap) {
                        if (!isFlagSet(slotSix)) {
                            setFlag(slotSix);
                        }
                        GameState.savedSlot = GameState.slots[0];
                        GameState.slots[0] = -1;
                        GameState.requestRedraw();
                        infoVisible = true;
                    }
                } else if (pendingChoice == 7) {
               startBattle(false);
            }
                autoPlay = false;

            }
        } else if (GameCanvas.isKeyPressed(4) && (GameCanvas.screenWidth) < 320) {
            if (scrollOffset < 0) {
                scrollOffset += lineStep;
            }
        } else if (GameCanvas.isKeyPressed(8) && (GameCanvas.screenWidth) < 320) {
            if (scrollOffset > (-3 * lineStep)) {
                scrollOffset -= lineStep;
            }
        }
    }


    /**
     * lastKind is remembered so later message steps rebuild the prompt for the same choice.
     */
    public static void setDialogKind(byte kind) {
        showSmsPrompt(kind, actionMode2);
        lastKind = kind;
    }

    public static void showSmsPrompt(byte kind, int count) {
        // The prompt quotes the message counts, and they must match counter from startDialog: one
        // extra free message when autoBattle is set, and 2 paid messages when colCursor is 1,
        // otherwise 1. kind must be a valid index into dialogTexts. The wrap width is the screen
        // width minus 40.
        GameCanvas.wrapText(new StringBuffer().append("短信点播，点击“确定”，您将获取").append(dialogTexts[kind]).append(dialogTexts[4]).append("需").append(autoBattle ? "发送1条免费短信和" : "").append(colCursor == 1 ? "2" : "1").append("条收费短信，").append(colCursor == 1 ? "1" : "2").append("元/条，合计").append(2).append("元(不含通信费)，客服电话：000-00000000。").append(cachedTitle).append("您已经发送").append(count).append("条短信，还需发送").append((counter - count)).append("条短信").append(autoBattle ? "，第一条免费短信是用来接收免费游戏信息。" : "。").toString(), GameCanvas.font, GameCanvas.screenWidth - 8 * 2 - 24);
        // Panel height is lines × (lineHeight + 1) + 8, placed 16 pixels above the bottom.
        // Example: 10 lines of 15 → 168, so a 208-high screen gives panelY2 24.
        panelHeight2 = GameCanvas.textLineCount * (GameCanvas.lineHeight + 1) + 8;
        panelY2 = GameCanvas.screenHeight - panelHeight2 - 16;
        // On short screens a panel too tall to fit is pinned to the top, and the overflow is
        // reached with scrollOffset.
        if ((GameCanvas.screenHeight) < 320 && panelY2 < -5) {
            panelY2 = 0;
        }
        // Every new prompt starts unscrolled.
        scrollOffset = 0;
    }

    public void paintPanel() {
        // panelX2 of 0 means not yet initialised, so these sizes are computed once on the first
        // paint.
        if (panelX2 == 0) {
            panelX2 =  GameCanvas.screenWidth - 16;
            lineStep =  GameCanvas.lineHeight + 1;
        }
        graphics.setClip(0, panelY2,  GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawPanel(0, panelY2, GameCanvas.screenWidth, panelHeight2 + 8);
        // The clip is reapplied after drawPanel so the text is clipped at the panel top, whatever
        // clip drawPanel leaves.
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
                    GameCanvas.drawItem(i, graphics, 14, drawY, 0xFFFFFF, 4 | 16);
                    drawY += lineStep;
                }
                graphics.setColor(0x000000);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.fillRect(0, GameCanvas.screenHeight - GameCanvas.lineHeight + 2, GameCanvas.screenWidth, GameCanvas.lineHeight + 3);
                graphics.setColor(0xFFFFFF);

                graphics.drawString(dialogTexts[0], 0, GameCanvas.screenHeight - GameCanvas.lineHeight, 0);
                graphics.drawString(dialogTexts[1],   GameCanvas.screenWidth -   GameCanvas.lineHeight, GameCanvas.screenHeight - GameCanvas.lineHeight, 0);
                GameCanvas canvasRef2 = canvas;
                if (GameCanvas.screenHeight < 320) {
                 
                }
            }
            break;
            case 1 :
                 {
                try {
                    // This sleep blocks the painting thread for 300 ms on every stage-1 repaint.
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                GameCanvas.drawTextStyled(dialogTexts[15], graphics, GameCanvas.centerX, drawY, 0xFFFF, 0x01FF, 1 | 16);
            }
            // Stage 1 falls through into this block to share the bottom bar. The stage check keeps
            // text 16 from being drawn over text 15.
            case 2 :
                 {
                if (stage == 2) {
                    GameCanvas.drawTextStyled(dialogTexts[16], graphics, GameCanvas.centerX, drawY, 0xFFFF, 0x01FF, 1 | 16);
                }
                graphics.setColor(0);
                graphics.fillRect(0, GameCanvas.screenHeight - GameCanvas.lineHeight - 1, GameCanvas.screenWidth, GameCanvas.lineHeight + 2);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(dialogTexts[13], 0, GameCanvas.screenHeight - GameCanvas.lineHeight, 0);
            }
            break;
            case 3 :
             {
                GameCanvas.drawTextStyled(dialogTexts[14], graphics, GameCanvas.centerX, drawY, 0xFFFF, 0x01FF, 1 | 16);
            }
            break;
        }
    }

    /**
     * cursorScroll moves in steps of 5 and is held between 0 and scrollLimit - scrollBase2.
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






}
