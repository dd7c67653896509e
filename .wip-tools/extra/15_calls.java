import javax.microedition.lcdui.Graphics;

public class BattleMenu {
    /**
     * Sizes that layoutSize leaves to this step: the 27 px tab strip at the top of the status
     * panel (drawTopBar), the battle panel at the bottom of the screen (six command icons in two
     * rows from 22 px down, the level line 8 px above its bottom) and the width of the battle
     * result box.
     */
    public static void layoutList() {
        footerHeight = 27;
        dialogBottom = 80;
        bottomY = GameCanvas.screenWidth - 40;
    }

    // The talk box slides in and grows by one text row per frame.
    public static void updateLayout() {
        slideSpeed = rowHeight;
        growSpeed = rowHeight;
    }

    /**
     * Keeps a damage amount at a world position for drawEffects; effectType holds the amount and
     * effectFrame the frames left. When all eight slots are live, the new amount is dropped.
     */
    public static void addEffect(int x, int y, int amount) {
        for (int slot = 0; slot < 8; slot++) {
            if (effectFrame[slot] > 0) {
                continue;
            }
            effectX[slot] = x;
            effectY[slot] = y;
            effectType[slot] = amount;
            effectFrame[slot] = 30;
            return;
        }
    }

    // The amounts rise 1 px a frame, converted to screen space with the camera offset.
    private void drawEffects(Graphics g, int viewX, int viewY) {
        for (int slot = 0; slot < 8; slot++) {
            if (effectFrame[slot] <= 0) {
                continue;
            }
            if (!GameCanvas.paused) {
                effectFrame[slot]--;
                effectY[slot]--;
            }
            resetClip(g);
            GameCanvas.drawOutlinedText("" + effectType[slot], g, effectX[slot] - viewX, effectY[slot] - viewY,
                    0xff0000, 0xffffff, 0xffffff, 17);
        }
    }

    // The pieces give the play scene no layer here: its painters are reached from the other hooks.
    private void drawSceneLayer() {
    }

    /**
     * The main menu, which drawMenu leaves out: the rows at the bottom of the screen that openMenu
     * laid out, drawn the way drawMenu draws its other lists.
     */
    private void drawTargetMenu() {
        if (activeList != frameSetA) {
            return;
        }
        resetClip(graphics);
        firstVisible = scrollStart(selectedIndex, actionOffset, itemCount);
        graphics.setColor(745602);
        graphics.fillRect(0, lineY[selectedIndex - firstVisible] - 2, GameCanvas.screenWidth, GameCanvas.fontHeight + 4);
        for (int index = firstVisible; index < firstVisible + actionOffset; index++) {
            GameCanvas.drawBorderedString(GameCanvas.getText(activeList[index]), graphics, GameCanvas.centerX, lineY[index - firstVisible], 65535, 511, 17);
        }
    }

    /**
     * What takes the keys over the scene: the save or load slots of setFocus (menuType 1 or 2,
     * captions of frameSetD or battleActions, a used slot with its date and time), the popup of
     * setPanelType over them, and the message box over everything.
     */
    private void drawForeground() {
        if (menuType != 0) {
            byte[] texts = menuType == 1 ? frameSetD : battleActions;
            int width = GameCanvas.screenWidth - 40;
            int height = (GameCanvas.rowHeight + 2) * 4 + 20;
            int top = GameCanvas.screenHeight - height >> 1;
            drawFrame(graphics, 2, GameCanvas.screenWidth - width >> 1, top, width, height);
            resetClip(graphics);
            GameCanvas.drawString(GameCanvas.getText(texts[3]), graphics, GameCanvas.halfWidth, top + 8, 65280, 17);
            for (int slot = 0; slot < 3; slot++) {
                int color = slot == colStart ? 16777215 : 11706729;
                String text = GameCanvas.getText(texts[slot]);
                if (hasUnlocked(slot)) {
                    text = text + " " + menuTitles[slot] + " " + menuSubtitles[slot];
                }
                GameCanvas.drawString(text, graphics, GameCanvas.halfWidth, top + 10 + (GameCanvas.rowHeight + 2) * (slot + 1), color, 17);
            }
        }
        drawSubPanel();
        drawMessages();
    }
}
