import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen state and drawing for the game screens: the logo splash, the menus, the
// dialog and text panels, the battle overlays and the handling of scripted events.
public class BattleMenu
{
	public static byte pageMode = -1;

	public static GameCanvas canvas;

	public static Graphics graphics;

	public static byte sceneId;

	public static byte sceneKind;

	public static int currentPageSet = -1;

	public static int loadedCount;

	public static int totalImages;

	public static int frameCounter;

	public Image[] images = new Image[40];

	public static short[] imageWidths = new short[40];

	public static short[] imageHeights = new short[40];

	public static Image bgImage;

	public static String[] backgroundPaths =
	{ "/huawen_02.png", "/huawen_04.png", };

	public static long startTime;

	public static int frameIndex;

	public Image bgImage2;

	public Image bottomImage;

	public static String[] textSlots = new String[3];

	public static int actionMode2 = 0;

	public static int counter;

	private static String cachedHint;

	public static int colCursor;

	public static int menuState;

	public static int pendingAction2;

	public int posX;

	public int posY;

	public static int dialogTimer;

	public static String caption;

	public static int captionWidth;

	public static long[] timeValues;

	public static boolean infoVisible;

	public static int counter2 = 0;

	public static int layoutTop;

	public static int lockCount;

	public static int pendingAction3 = -1;

	public static byte confirmState = 0;

	public static int offsetY;

	public static int offsetX;

	public static int accumulatedDamage;

	public static int barWidth;

	public static int state6;

	public static int boxWidth;

	public static int boxHeight;

	public static int boxLeft;

	public static int boxTop;

	public static int centerX;

	public static int centerY;

	public static int dialogTop;

	public static byte animState;

	public static boolean animating;

	public static int boxX;

	public static int boxY;

	public static int focusedIndex;

	public static int columnCount;

	public static int cursorRow;

	public static int cursorRow2;

	public static int cursorCol;

	public static int listBottom;

	public static int listCursorY;

	public static boolean flagB;

	public static int baseY = 70;

	public static int stepValue;

	public static boolean commandPending;

	public static int cursorX = -1;

	public static int cursorY = -1;

	public static int ICON_WIDTH = 19;

	public static int PADDING = 15;

	public static final byte[] frameSetC =
	{ 16, 17, 20 };

	public static int selectedIndex;

	public static byte[] activeList;

	public static boolean inTargetMenu;

	public static int frames;

	public static boolean detailOpen;

	public static int detailY;

	public int originX;

	public int originY;

	public static int cornerX;

	public static int border;

	public static int timerLimit = 60;

	public static int timerLimit2 = 60;

	public static boolean allowScroll = false;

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

	public boolean busy;

	public static int battlePhase;

	public static int bottomY;

	public static int dialogHeight;

	public String[] dialogLines2 = new String[30];

	public static int dialogLineCount;

	public static int[] countersA = new int[4];

	public static int[] attackVal = new int[4];

	public static int[] barsA = new int[4];

	public static int[] barsB = new int[4];

	public static int dialogScroll;

	public static int dialogBottom;

	public static String[] labelTexts = new String[30];

	public static byte[][] itemIds = new byte[2][60];

	public static int[] equipIds = new int[2];

	public static int[][] equipSlots = new int[2][60];

	public static int bodyHeight;

	public static int dialogIndex = -1;

	public static int entryCount;

	public static int dialogDelay = 3;

	public byte blinkCounter;

	public static boolean flagC = false;

	public static boolean flagD = false;

	public static final byte[] itemFrameSet =
	{ 17, 18, 19, 20, 21, 22 };

	public static boolean autoPlay = false;

	private void loadNextImage()
	{
		// One resource loads per call. Slots below loadedCount come from the page table; after
		// that, scene resources are numbered from zero, so frameCounter 12 with loadedCount 10
		// loads scene resource 2.
		if (this.frameCounter < this.loadedCount)
		{
			this.images[this.frameCounter] = GameCanvas.loadImage(this.pageTable[this.currentPageSet][this.frameCounter]);
			this.imageWidths[this.frameCounter] = (short) this.images[this.frameCounter].getWidth();
			this.imageHeights[this.frameCounter] = (short) this.images[this.frameCounter].getHeight();
		} else
		{
			if (this.loadedCount < this.totalImages)
			{
				loadSceneResource(this.sceneId, this.frameCounter - this.loadedCount);
			}
		}
		// setScene runs on the call where frameCounter reaches totalImages, before the final
		// increment.
		if (this.frameCounter >= this.totalImages)
		{
			setScene(this.currentPageSet);
		}
		this.frameCounter++;
	}

	private void releaseScene(int p_0)
	{
		switch (p_0)
		{
		case 5:
		{
			this.canvas.freeMap();
			this.canvas.freeTiles();
		}
			break;
		}

		// All 40 image slots are dropped on every release. The map and tiles are freed only when
		// leaving scene 5.
		for (int i = 0; i < 40; i++)
		{
			this.images[i] = null;
		}
		sleepFor(500);
	}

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

	public void loadGameData()
	{

		long mem1 = Runtime.getRuntime().freeMemory();
		Fighter.loadMonsterInfo();
		Fighter.loadHeroInfo();
		Fighter.loadItemInfo2();
		Fighter.loadMagicInfo();
		Fighter.loadWeaponInfo2();
		Fighter.loadAwardInfo();
		long mem2 = Runtime.getRuntime().freeMemory();
	}

	private void paintLogo()
	{
		paintLogoFrame();
	}

	private void paintLogoFrame()
	{
		if (System.currentTimeMillis() - this.startTime > 1500L)
		{
			// Once the last logo image has been shown for its 1500 ms, everything else is loaded
			// in this one frame, and the return skips drawing a stale logo after the scene change.
			if (this.frameIndex >= this.loadedCount - 1)
			{
				this.bgImage = GameCanvas.loadImage("/sign.png");
				GameCanvas.loadFont("/font.bin");

				// sign.png is read as five equal-width icons side by side, so ICON_WIDTH is one
				// fifth of its width; a 95 px wide sheet gives 19, the default.
				this.ICON_WIDTH = this.bgImage.getWidth() / 5;
				this.PADDING = this.bgImage.getHeight();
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
			this.frameIndex += 1;
		}
		int w = this.imageWidths[this.frameIndex], h = this.imageHeights[this.frameIndex];
		this.graphics.setColor(16777215);
		BattleMenu.resetClip(this.graphics);
		this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The image is centred: a 100 px image on a 240 px screen is drawn at x 70.
		GameCanvas.drawRegion((GameCanvas.screenWidth - w) >> 1, (GameCanvas.screenHeight - h) >> 1, w, h, 0, 0, this.images[this.frameIndex], this.graphics);
	}

	private static void clearBlack()
	{
		graphics.setColor(0);
		BattleMenu.resetClip(graphics);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private static void clearScreen(int p_0)
	{
		graphics.setColor(p_0);
		BattleMenu.resetClip(graphics);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private void drawPanelBackground()
	{
		BattleMenu.resetClip(graphics);

		graphics.setColor(2837592);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int n = 27;
		// The side margin is 1/20 of the width and panelTop is 28. A 240x320 screen gives a frame
		// at x 12, 216 wide and 258 high.
		int n2 = GameCanvas.screenWidth / 20;
		panelTop = n + 1;
		int n4 = GameCanvas.screenWidth - 2 * n2;
		int n5 = GameCanvas.screenHeight - 2 * panelTop - 6;

		drawFrame(graphics, 0, n2, panelTop, n4, n5);
	}

	private void drawChoiceScreen()
	{
		drawPanelBackground();

		BattleMenu.resetClip(graphics);
		GameCanvas.drawOutlinedString(GameCanvas.getString(15), graphics, GameCanvas.halfWidth, panelTop + 20, 16773632, 6305809, 17);

		// The chosen option is drawn bright gold and the other one dimmed. The options sit 40 px
		// either side of the centre.
		int gold = (selectedIndex == 0) ? 16773632 : 9077248;
		int gold2 = (selectedIndex == 0) ? 6305809 : 3415561;
		GameCanvas.drawOutlinedString(GameCanvas.getString(16), graphics, GameCanvas.halfWidth - 40, GameCanvas.halfHeight, gold, gold2, 17);

		gold = (selectedIndex == 1) ? 16773632 : 9077248;
		gold2 = (selectedIndex == 1) ? 6305809 : 3415561;
		GameCanvas.drawOutlinedString(GameCanvas.getString(17), graphics, GameCanvas.halfWidth + 40, GameCanvas.halfHeight, gold, gold2, 17);
	}

	private void startScrollText()
	{
		// offsetX is the top and bottom margin, a tenth of the screen height. Text starts at the
		// lower margin, so on a 320 px screen the band is 32..288 and the first line starts at
		// 288.
		this.offsetX = (GameCanvas.screenHeight / 10);
		this.offsetY = ((GameCanvas.screenHeight - (this.offsetX << 1)) / (GameCanvas.textHeight + 2));
		this.accumulatedDamage = (GameCanvas.screenHeight - this.offsetX);
		GameCanvas.splitText(GameCanvas.getString(54), GameCanvas.font, GameCanvas.halfWidth);
		changeScene(6);
	}

	private void drawScrollText()
	{
		GameCanvas.fillScreen(graphics, 0);
		graphics.setClip(0, this.offsetX, GameCanvas.screenWidth, GameCanvas.screenHeight - (this.offsetX << 1));
		int j = this.accumulatedDamage;
		for (int i = 0; i < GameCanvas.lineCount; i++)
		{
			// Only lines that overlap the clipped band are drawn.
			if ((j + GameCanvas.fontHeight > this.offsetX) && (j < GameCanvas.screenHeight - this.offsetX))
			{
				GameCanvas.drawTextLine(i, this.graphics, GameCanvas.halfWidth, j, 16777215, 17);
			}
			j += GameCanvas.fontHeight + 2;
		}
		// The text rises 1 px per frame. When the y after the last line passes above half the
		// screen, the scene goes back to 2.
		this.accumulatedDamage -= 1;
		if (j < GameCanvas.halfHeight)
		{
			changeScene(2);
		}
	}

	public static void drawProgressBar(int p_0, int p_1, int p_2, int p_3, int p_4, int p_5, int p_6)
	{
		// A zero or negative max is logged and nothing is drawn, which keeps the division below
		// from dividing by zero.
		if (p_6 <= 0)
		{
			GameCanvas.log("fillRect() maxValue: " + p_6);
			return;
		}
		BattleMenu.resetClip(graphics);
		graphics.setColor(p_0);
		// The fill is value * width / max with integer division, so value 30 of max 120 on a 30 px
		// bar fills 7 px. It is not clamped; a value above max draws past the outline.
		int n2 = p_5 * p_3 / p_6;
		graphics.fillRect(p_1, p_2, n2, p_4);
		graphics.setColor(0);
		graphics.drawRect(p_1, p_2, p_3, p_4);
	}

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
			// Page set 0 loads on a plain white screen; other sets show the loading screen.
			if (this.currentPageSet == 0)
			{
				GameCanvas.fillScreen(graphics, 16777215);
			} else
			{
				drawLoadingScreen();
			}
		}
			break;
		case 2:
		{
			clearBlack();
			if (confirmState == 0)
			{
				GameCanvas.drawString(GameCanvas.getString(15), graphics, GameCanvas.halfWidth, GameCanvas.halfHeight, 16777215, 17);
			} else
			{
				drawConfirmDialog();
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
			// Auto play returns early, so the menu, foreground, target menu, fade and selection
			// icons at the end of render are not drawn in this mode.
			if (autoPlay && (!GameCanvas.overlayActive || activeList == itemFrameSet))
			{
				drawAutoScreen();
				return;
			}
			if (allowScroll)
			{
				drawScrollScreen();
			} else
			{
				if (busy)
				{
					drawBusyScreen();
				} else
				{
					this.canvas.map.draw(graphics);
					drawFlash();
					this.canvas.drawSprites();
					if (GameState.isFieldMode() || GameState.isEventMode())
					{
						GameState.leader.draw(graphics, Camera.viewX, Camera.viewY);
					}
					drawSceneLayer();
					if (detailOpen)
					{
						int cur = this.colorIndexFor(layoutTop);
						this.drawFrame(graphics, 1, 0, detailY, GameCanvas.screenWidth, 30);
						resetClip(graphics);
						int barWidth = 30;
						int barHeight = 3;
						int x = 0, y = 0;
						// Index 0 is the leader and later indices are members[cur - 1]. The same
						// index selects the bar values and the hero name.
						if (cur == 0)
						{
							x = GameState.leader.x;
							y = GameState.leader.y;
						} else
						{
							x = GameState.members[cur - 1].x;
							y = GameState.members[cur - 1].y;
						}
						// The bars are centred on the fighter and drawn 50 px above its position,
						// converted to screen space with the camera offset.
						int loc_x = x - Camera.viewX - (barWidth >> 1);
						int loc_y = y - Camera.viewY - 50;
						drawProgressBar(0xFF0000, loc_x, loc_y, barWidth, barHeight, countersA[cur], attackVal[cur]);
						drawProgressBar(0x0000FF, loc_x, loc_y + barHeight + 2, barWidth, barHeight, barsA[cur], barsB[cur]);
						GameCanvas.drawString(GameCanvas.getString(18) + Fighter.heroNames[cur], graphics, GameCanvas.halfWidth, detailY + 8, 0xFFFFFF, 17);
					}
					this.drawSceneEffects(this.graphics, Camera.viewX, Camera.viewY);
					drawEffects(graphics, Camera.viewX, Camera.viewY);
					drawCaption();
					drawBar();
					updateOpening();
					drawFighterCursor();
					GameCanvas.drawStatus(this.graphics, true);
					drawInfoPanel();
					drawOverlay();
					// Blinking key hints at the bottom of the screen
					if (!this.animating && !this.infoVisible)
					{
						// blinkCounter cycles from -15 to 15. The first hint shows for -15..-6,
						// the second for 0..9, and nothing shows in between, so the two alternate
						// with gaps.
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

		if (inTargetMenu)
		{
			drawTargetMenu();
		}
		drawFade();
		drawSelectionIcons(cursorX, cursorY);
	}

	public static void onEvent(int p_0)
	{

	}

	private void drawInfoPanel()
	{
		if (infoVisible)
		{
			drawHeader(graphics, 0);
			drawBattlePanel(graphics, GameCanvas.screenHeight - dialogBottom);
			if (battlePhase == 5)
			{
				// Up to four lines from dialogScroll are shown. The arrows mark more text below
				// and text scrolled past above.
				int i = GameCanvas.screenHeight - dialogHeight >> 1;
				int j = i;
				drawFrame(graphics, 2, GameCanvas.screenWidth - bottomY >> 1, i, bottomY, dialogHeight);
				BattleMenu.resetClip(graphics);
				for (int k = 0; k < 4; k++)
				{
					int m = k + dialogScroll;
					if (m < dialogLineCount)
					{
						GameCanvas.drawString(dialogLines2[m], graphics, GameCanvas.halfWidth, i + 12, 16777215, 17);
						i += GameCanvas.textHeight + 2;
					}
				}
				if (dialogLineCount > 4 + dialogScroll)
				{
					drawArrow(graphics, 0, 11706729, GameCanvas.halfWidth, j + 5);
				}
				if (dialogScroll > 0)
				{
					drawArrow(graphics, 1, 11706729, GameCanvas.halfWidth, j + dialogHeight - 10);
				}
			} else
			{
				if (battlePhase == 1)
				{
					int i = GameCanvas.screenHeight - dialogBottom - bodyHeight;
					drawLineList(graphics, labelTexts, GameCanvas.screenWidth - 128 >> 1, i, 128);
				}
			}
		}
	}

	private void drawCaption()
	{
		// The caption stays for the frames while dialogTimer counts up to 30, then it is no longer
		// drawn.
		if (dialogTimer < 30)
		{
			int i = GameCanvas.halfHeight - 20;
			drawFrame(graphics, 2, GameCanvas.screenWidth - captionWidth >> 1, i - 4, captionWidth, GameCanvas.fontHeight + 8);
			BattleMenu.resetClip(graphics);
			GameCanvas.drawString(caption, graphics, GameCanvas.halfWidth, i, 65280, 17);
			dialogTimer++;
		}
	}

	public static void startDialog(int p_0, int p_1)
	{
		// Calls are ignored while a dialog animates or when the entry index is outside
		// 0..entryCount-1.
		if (animating || p_0 < 0 || p_0 >= entryCount)
		{
			return;
		}
		GameState.stopMove();
		clearSelection();
		animating = true;
		animState = 0;
		boxWidth = 32;
		boxHeight = 32;
		centerX = GameCanvas.halfWidth;
		// centerY starts half a box height below the bottom edge, so the box begins off screen.
		centerY = GameCanvas.screenHeight + (boxHeight >> 1);
		// The dialog box is image 16 plus an 8 px border, with its width capped at the screen
		// width. bgImage must already be loaded here, which the logo step does.
		boxLeft = (imageWidths[16] + 8 > GameCanvas.screenWidth ? GameCanvas.screenWidth : imageWidths[16] + 8);
		boxTop = imageHeights[16] + 8;
		barWidth = boxLeft - 10;
		dialogTop = GameCanvas.screenHeight - (boxTop >> 1) - bgImage.getHeight();
		boxX = centerX - (barWidth >> 1) + 10;
		boxY = barWidth - 30;
		dialogDelay = p_1;

		selectTalk(p_0);
		pauseGame();
		startFadeIn();
	}

	public static int selectedTalk = -1;

	public static void closeDialog()
	{
		// Only state 3 advances to 4; closing in any other state leaves animState as it is.
		if (animState == 3)
		{
			animState++;
		}
		dialogIndex = -1;
		startFadeOut();
		setSelection(-1, 3);
	}

	public static void setFocusIndex(int p_idx)
	{
		focusedIndex = p_idx;
	}

	public static void setHoverIndex(int p_idx)
	{
		selectedTalk = p_idx;
	}

	public static boolean isActiveIndex(int p_idx)
	{
		// An entry is active only while it has focus and is not yet done; entries up to
		// selectedTalk count as done.
		return focusedIndex == p_idx && selectedTalk < p_idx;
	}

	public static boolean isDoneIndex(int p_idx)
	{
		return p_idx <= selectedTalk;
	}

	public String[][] dialogLines = new String[16][];

	public static int listLeft;

	public static int colCount;

	public static int gridWidth;

	public static int gridHeight;

	public void layoutTextPanel()
	{
		columnCount = margin + 20;
		cursorRow = listBottom + 20;
		cursorRow2 = GameCanvas.screenWidth - (columnCount << 1);
		cursorCol = GameCanvas.screenHeight - cursorRow - panelTop - 10;

		colCount = columnCount + 8;
		listLeft = cursorRow2 - 32;
		gridWidth = cursorRow + 16;
		gridHeight = cursorRow + cursorCol - 16;

		// The 16 texts, string ids 26 to 41, are wrapped once to listLeft on the first layout and
		// kept after that.
		if (dialogLines[0] == null)
		{
			for (int i = 0; i < 16; i++)
			{
				dialogLines[i] = GameCanvas.wrapText(GameCanvas.font, GameCanvas.getString(26 + i), listLeft);
			}
		}
	}

	public int drawTextBlock(int idx, int curx, int cury)
	{
		if (idx < 0 || idx >= dialogLines.length)
		{
			GameCanvas.log("================index: " + idx + " ,length: " + dialogLines.length);
		}

		int length = dialogLines[idx].length;
		graphics.setClip(0, cursorRow + 16, GameCanvas.screenWidth, cursorCol - 32);
		for (int k = 0; k < length; k++)
		{
			// Lines outside the visible band between gridWidth and gridHeight are skipped but
			// still advance y, so the returned y covers the whole block. A 6 px gap follows each
			// block.
			if ((cury + GameCanvas.fontHeight + 2 < gridWidth) || cury > gridHeight)
			{
				cury += GameCanvas.fontHeight + 2;
				continue;
			}
			GameCanvas.drawString(dialogLines[idx][k], graphics, curx, cury, 16777215, 20);
			// Finished entries are struck through
			if (idx <= selectedTalk)
			{
				int z = GameCanvas.fontHeight >> 1;
				graphics.setColor(0xff0000);
				graphics.drawLine(curx - 2, cury + z, curx + GameCanvas.font.stringWidth(dialogLines[idx][k]) + 4, cury + z);
			}
			cury += GameCanvas.fontHeight + 2;
		}
		cury += 2 + 4;
		return cury;
	}

	public static int pageSize;

	public void countFlags()
	{
		pageSize = 0;
		for (int k = 0; k < 7; k++)
		{
			if (GameState.checkFlag(k + 32))
			{
				pageSize++;
			}
		}
	}

	/**
	 * 
	 * 绘制选择项列表
	 */
	public void drawTextList(int curx, int cury)
	{
		listCursorY = cury;
		listCursorY = drawTextBlock(focusedIndex, curx, listCursorY);

		// Entry 8 adds a progress line counting flags 32 to 38 out of 7.
		if (focusedIndex == 8)
		{
			GameCanvas.drawString(GameCanvas.getString(137) + pageSize + "/7", graphics, curx, listCursorY, 16777215, 20);
			listCursorY += GameCanvas.fontHeight + 2;
			GameCanvas.drawString(GameCanvas.getString(138), graphics, curx, listCursorY, 16777215, 20);
			listCursorY += GameCanvas.fontHeight + 2;
		}

		// Arrows appear when the text runs past the bottom of the band, or when it starts above
		// its top.
		if (listCursorY > gridHeight)
		{
			drawArrow(graphics, 0, 11706729, GameCanvas.halfWidth, cursorRow + 5);
		}
		if (gridWidth < cursorRow + 16)
		{
			drawArrow(graphics, 1, 11706729, GameCanvas.halfWidth, cursorRow + cursorCol - 5 - 5);
		}
	}

	public static void fillRandomGroup()
	{
		GameState.groupSize = 4;
		int idx = 0;
		byte selectId[] = new byte[5];
		for (int k = 0; k < 5; k++)
		{
			if (GameState.leader.valueAt(k) > 0)
				selectId[idx++] = (byte) GameState.memberId(k);
		}

		// Ids are drawn with repetition, so one qualifying member can fill several of the four
		// slots.
		for (int k = 0; k < GameState.groupSize; k++)
		{
			int curIdx = GameCanvas.nextInt(idx);
			GameState.groupIds[k] = selectId[curIdx];
		}
	}

	public static void runEvent(int p_0)
	{
		switch (p_0)
		{
		case 1:
		{
			BattleMenu.setHoverIndex(0);
			startTalk(GameCanvas.getString(139), p_0);
		}
			break;
		case 0:
		{
			startTalk("", p_0);
			setPendingAction(0);
		}
			break;
		case 23:
		{
			startTalk("", p_0);
		}
			break;
		case 20:
		{
			startTalk("", p_0);
		}
			break;
		case 40:
		{
			startTalk("", p_0);
			setPendingAction(1);
		}
			break;
		case 3:
		{
			showTeamSummary(6);
			GameState.pendingScreen = -1;
		}
			break;
		case 8:
		{
			GameState.groupIds[0] = 60;
			GameState.groupSize = 1;
			flagB = true;
			GameState.startEncounter(false);
		}
			break;
		case 24:
		{
			BattleMenu.setHoverIndex(5);
			BattleMenu.setFocusIndex(6);
			showTeamSummary(7);
			GameState.pendingScreen = -1;
		}
			break;
		case 31:
		{
			showTeamSummary(8);
			GameState.pendingScreen = -1;
		}
			break;
		case 22:
		{
			showTeamSummary(13);
			GameState.pendingScreen = -1;
		}
			break;
		case 17:
		{
			showTeamSummary(10);
			GameState.pendingScreen = -1;
			equipIds[0] = removeCounted(itemIds[0], equipSlots[0], equipIds[0], 0);
		}
			break;
		case 45:
		case 46:
		{
			// Event 46 uses 76 for the three outer slots and 85 in slot 1; event 45 uses 77 and
			// 84.
			int m = 77 + (p_0 == 46 ? -1 : 0);
			GameState.groupIds[0] = (byte) m;
			GameState.groupIds[1] = (byte) (p_0 == 46 ? 85 : 84);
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
			GameState.groupIds[2] = 57;
			GameState.startEncounter(false);
			setNextScreen(6);
			commandPending = true;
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
		case 10 + 1:
		case 10 + 2:
		case 10 + 3:
		case 10 + 4:
		case 10 + 5:
		case 10 + 6:
		{
			// Events 10 to 16 place enemy 63 + 2n in slot 2; event 13 gives 69.
			int n = p_0 - 10;
			fillRandomGroup();
			GameState.groupIds[2] = (byte) (63 + (n << 1));
			GameState.startEncounter(false);
		}
			break;
		case 39:
		{
			GameState.groupIds[0] = (byte) GameState.memberId(0);
			GameState.groupIds[1] = (byte) GameState.memberId(1);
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
			// Only 42 to 44 show a summary, pages 3 to 5. Events 27 and 28 go straight to the
			// readiness check.
			if (p_0 >= 42 && p_0 <= 44)
			{
				showTeamSummary(p_0 - 42 + 3);
			}
			if (GameState.isReady())
			{
				BattleMenu.setHoverIndex(1);
				startDialog(3, 3);
				BattleMenu.setFocusIndex(2);
			}
			GameState.pendingScreen = -1;
		}
			break;
		case 48:
		{
			startTalk(GameCanvas.getString(142), p_0);
		}
			break;
		case 49:
		{
			startTalk(GameCanvas.getString(143), p_0);
			setHoverIndex(15);
			pendingAction3 = p_0;
		}
			break;
		case 26:
		{
			equipIds[0] = removeCounted(itemIds[0], equipSlots[0], equipIds[0], 1);
			showTeamSummary(11);
			pendingAction3 = p_0;
		}
			break;
		case 29:
		{
			startTalk(GameCanvas.getString(140), p_0);
		}
			break;
		case 47:
		{
			startTalk(GameCanvas.getString(141), p_0);
			BattleMenu.setHoverIndex(13);
			BattleMenu.setFocusIndex(14);
		}
			break;
		case 50:
		{
			showTeamSummary(12);
			GameState.pendingScreen = -1;
		}
			break;
		case 51:
		case 52:
		{
			// Nothing happens once flags 24 and 25 are both set. actionMode2 becomes 1 only in
			// column 1 when either flag is done or forced by flagC or flagD.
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

			triggerEvent((byte) 1, (byte) 23);

		}
			break;
		case 53:
		{
			setPanelKind(1);
		}
			break;
		case 54:
		{
			setPanelKind(0);
		}
			break;
		case 55:
		{
			setPanelType(3);
		}
			break;
		}
	}

	public static void setNextScreen(int action)
	{
		GameState.pendingScreen = action;
		// The screen change is only recorded here; commandPending marks it to be acted on.
		commandPending = true;
	}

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
			GameState.clearStage(0);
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
			setNextScreen(25);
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
			setNextScreen(30);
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
			for (int k = 0; k < 4; k++)
			{
				// Every counter and bar is reset to its maximum, so all bars draw full.
				countersA[k] = attackVal[k];
				barsA[k] = barsB[k];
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
		// This runs after every action, matched or not.
		Camera.focusOn(GameState.leader, false);
	}

	/**
	 * States 1, 4 and 6 map to slots 0, 1 and 2; any other state gives -1.
	 */
	public static int slotIndex(int p_state)
	{
		int idx = -1;
		switch (p_state)
		{
		case 1:
			idx = 0;
			break;
		case 4:
			idx = 1;
			break;
		case 6:
			idx = 2;
			break;
		}

		return idx;
	}

}
