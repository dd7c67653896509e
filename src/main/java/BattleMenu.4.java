import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单界面的绘制
 */
public class BattleMenu
{
	public static Graphics g;
	public static byte menuKind;
	public static byte menuPhase;

	public static int frameCount;
	public static int blinkTick;

	public Image[] images = new Image[40];
	public static short[] imageWidths = new short[40];
	public static short[] imageHeights = new short[40];
	public Image bgImage2;
	public Image bottomImage;

	public static String[] captions = new String[3];
	public static int menuTick = 0;
	public static int growSpeed;
	public static byte animState;

	public static int gridCount;
	public static int gridWidth;
	public static int columnCount;
	public static int cursorRow;
	public static int colCount;
	public static int cursorCol;
	public static int listBottom;

	public static final byte[] actionRoles =
	{ 11, 24, 25, 3, 4, 13, 5, 14 };

	public static int selectedIndex;
	public static int itemCount2;
	public static byte[] activeList;
	public static int firstVisible;
	public static int editMode;
	public static int[] moveDirection = new int[2];
	public int iconWidth;
	public int iconHeight;
	public static boolean firstFrame = true;
	public static boolean hasItems;
	public static int clickAreaX;
	public static int cellWidth = 60;
	public static int cellHeight = 60;
	public static boolean allowScroll = false;
	public static int firstTab;
	public static int currentTeam;
	public int[] leftPanelRect = new int[3];
	public int[] rightPanelRect = new int[3];
	public int hudX;
	public int blockX;
	public int blockY;
	public int iconCenterX;
	public int colX;
	public int colY;
	public int arrowLeftX;
	public int arrowLeftY;
	public int arrowRightX;
	public int arrowRightY;
	public static boolean rightPanelVisible;
	public int panelX;
	public int panelY;
	public int panelWidth;
	public int colHeight;
	public static int unitRowX;
	public static int unitRowY;
	public static int popupLeft;
	public static int popupTop2;
	public static int popupWidth;
	public static int maxRows;
	public static int listTop;
	public static int btnStartX;
	public static int btnStartY;
	public static int btnWidth;
	public static int btnHeight;
	public static int btnCount;
	public static int visibleCols;
	public static int margin = 4;
	public static int footerHeight;
	public static int startX;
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

	public int sliderWidth;
	public static int[] bgColorsA = new int[4];
	public static int[] countersA = new int[4];
	public static int[] attackVal = new int[4];
	public static int[] barsA = new int[4];
	public static int[] barsB = new int[4];
	public static String infoText = "";
	public static int infoX;
	public static int infoWidth;
	public static int visibleRows;
	public int textX2;
	public int textY;
	public static String[] labelTexts = new String[30];
	public static byte[] itemIds2 = new byte[30];
	public static int itemCountAvail;
	public static byte[] alertFlags = new byte[20];
	public static boolean alertShown;
	public static int alertIndex;
	public static int alertWidth = 80;
	public static int alertHeight = 60;

	public void cursor_paint()
	{
		// 第一帧先画到缓存图上
		Graphics g2 = firstFrame ? Camera.bufferGraphics : g;

		if (firstFrame)
		{
			iconWidth = getUnitWidth(1);
			iconHeight = getUnitHeight(1);
			// Shift binds looser than minus, so this is (27 - iconHeight) / 2, centering the arrow
			// in the 27-px tab strip. Unit 1 is 15 high, giving 6.
			leftPanelRect[2] = 27 - iconHeight >> 1;
			hasItems = false;
			rightPanelVisible = false;

			drawScreen(g2);

			switch (clickAreaX)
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

			// This must stay after the layout calls, because drawMainPanel and drawScrollBar
			// switch from layout to value drawing on this flag.
			firstFrame = false;
		}

		GameCanvas.drawImage(Camera.bufferImage, 0, 0, 20, g);
		// This alternates 0 and 1 each frame so the arrows twitch one pixel. Edit mode 1 holds the
		// left pair still and edit mode 0 holds the right pair still.
		int i = blinkTick % 2;
		int i2 = i;
		blinkTick++;

		if (editMode == 1)
		{
			i = 0;
		}
		leftPanelRect[0] = 0;
		leftPanelRect[1] = GameCanvas.screenWidth - iconWidth;
		drawArrowPair(g, leftPanelRect[0] + i, leftPanelRect[1] - i, leftPanelRect[2], moveDirection[0]);
		// A direction shows only for the one frame after it is set.
		if (moveDirection[0] != 0)
		{
			moveDirection[0] = 0;
		}

		if (rightPanelVisible)
		{
			if (editMode == 0)
			{
				i2 = 0;
			}
			drawArrowPair(g, rightPanelRect[0] + i2, rightPanelRect[1] - i2, rightPanelRect[2], moveDirection[1]);

			if (moveDirection[1] != 0)
			{
				moveDirection[1] = 0;
			}
		}
		// 顶部的横向菜单
		firstTab = clampScroll(clickAreaX, visibleCols, 6);
		int tabX = startX;
		int menuHeight = imageHeights[25] / 6;
		int menuWidth = imageWidths[25] >> 1;
		int tabIndex = 0;
		for (int j = firstTab; j < (firstTab + visibleCols); j++)
		{
			int tx = (imageWidths[2] - imageWidths[22]) >> 1;
			int menuTY = 0;
			if (clickAreaX == j)
			{
				GameCanvas.drawImage(images[22], tabX + tx, menuTY, 20, g);
				tabIndex = 0;
			}
			else
			{
				tabIndex = 1;
			}
			if (editMode == 1) tabIndex = 1;
			int ty = (27 - menuHeight) >> 1;
			// images[25] holds 2 columns by 6 rows. Column 0 is the highlighted caption, column 1
			// the dim one, and row j is tab j, so firstTab + visibleCols must not exceed 6.
			GameCanvas.drawRegion(tabX + ((imageWidths[2] - menuWidth) / 2), ty, menuWidth, menuHeight, menuWidth * tabIndex, menuHeight * j, images[25], g);
			tabX += imageWidths[2];
		}

		// 根据不同菜单项目，进行不同的绘制
		switch (clickAreaX)
		{
			case 0:
				drawMainPanel(g);
				break;
			case 1:
			{
				resetClip(g);
				int teamX = unitRowX;
				int teamY = unitRowY;
				int frameHeight = imageHeights[26] >> 1;
				int frameWidth = imageWidths[26] / 7;
				for (int team = 0; team < 3; team++)
				{
					int state = editMode == 0 ? 1 : (team == currentTeam ? 0 : 1);
					// images[26] is 7 frames wide and 2 rows high. Only the current team uses row
					// 0, and only in edit mode. The y offset centers it in the part of images[2]
					// below its 27-px tab strip.
					GameCanvas.drawRegion(teamX + (imageWidths[2] - frameWidth) / 2, teamY + (imageHeights[2] - 27 - frameHeight >> 1), frameWidth, frameHeight, frameWidth * team, frameHeight * state, images[26], g);
					teamX += imageWidths[2];
				}
			}
				break;
			case 2:
				drawMainPanel(g);
				break;
			case 3:
				drawMainPanel(g);
				break;
			case 4:
				drawMainPanel(g);
				drawListWithFooter(gridCount, gridWidth);
				break;
			case 5:
			{
				firstVisible = clampScroll(selectedIndex, btnCount, itemCount2);

				int rowY = btnStartY;
				for (int row = firstVisible; row < (firstVisible + btnCount); row++)
				{
					resetClip(g);
					int color2 = 0x555555;
					if ((editMode == 1) && (activeList == actionRoles))
					{
						color2 = 0xFFFFFF;
					}
					GameCanvas.drawString(GameCanvas.getText(actionRoles[row]), g, GameCanvas.centerX, rowY + 4, color2, 17);
					if ((editMode == 1) && (row == selectedIndex) && (activeList == actionRoles))
					{
						drawUIUnit(g, 4, btnStartX - getUnitWidth(4) - 4, rowY + ((btnHeight - getUnitWidth(4)) >> 1), 0);
					}
					rowY += btnHeight + 2;
				}
			}
				break;
		}

		// 下层窗口：文字列表与滚动条
		if (hasItems)
		{
			if (itemCountAvail > 0)
			{
				int listLeft = clickAreaX == 2 ? 40 : 20;
				textX2 = popupLeft + listLeft;
				textY = popupTop2 + 12;

				// Example: maxRows 120 with rowHeight 18 gives (120 - 20) / 20 = 5 rows.
				visibleRows = (maxRows - 20) / (GameCanvas.rowHeight + 2);
				int firstVisible2 = clampScroll(selectedIndex, visibleRows, itemCountAvail);
				drawTextRows(labelTexts, textX2, textY, panelX - 10, firstVisible2, selectedIndex, visibleRows, 20);
				// A negative id in itemIds2 means the row has no description text. selectedIndex
				// must stay below 30.
				if ((clickAreaX != 0 && itemIds2[selectedIndex] >= 0)
				|| (alertShown && alertFlags[alertIndex] >= 0))
				{
					drawInfoText(28, listTop, GameCanvas.screenWidth - 56);
				}

			}
			drawScrollBar(g, panelX, panelY, colHeight, selectedIndex, itemCountAvail);
		}

		// 弹出框
		if (alertShown)
		{
			drawChoiceList(GameCanvas.screenWidth - alertWidth >> 1, GameCanvas.screenHeight - alertHeight >> 1, alertWidth, alertHeight, alertIndex, 17);
		}

	}

	public void drawMainScreen(Graphics g5)
	{
		drawMainPanel(g5);
		drawPopupBox(g5, GameCanvas.screenWidth / 8, listBottom + 20);
	}

	public void drawPopupBox(Graphics g5, int x, int y)
	{
		popupLeft = x;
		popupTop2 = y;
		// This keeps 19 px at the right for the scroll bar, which starts 5 px past the box. A
		// 240-wide screen gives popupLeft 30, popupWidth 161 and panelX 196.
		popupWidth = GameCanvas.screenWidth - (popupLeft << 1) - 19;
		maxRows = GameCanvas.screenHeight - 27 - 10 - popupTop2;
		drawFrame(g5, 0, popupLeft, popupTop2, popupWidth, maxRows);

		panelX = popupLeft + popupWidth + 5;
		panelY = y;
		// panelWidth holds the bottom edge y, not a width, and listTop is derived from it.
		panelWidth = panelY + maxRows;
		colHeight = maxRows;

		hasItems = true;
		// This is still the first frame, so only the track is painted and index and count have no
		// effect.
		drawScrollBar(g5, panelX, panelY, colHeight, 0, 1);
	}

	public void drawUnitRow(Graphics g5)
	{
		// Centers three slots the width of images[2]: x = centerX - 1.5 widths.
		unitRowX = GameCanvas.centerX - imageWidths[2] - (imageWidths[2] >> 1);
		int rowY = footerHeight + 8;
		unitRowY = rowY;

		int bHeight = imageHeights[2] - 27;
		for (int j = 0; j < 3; j++)
		{
			// Source y 27 skips the tab strip at the top of images[2].
			GameCanvas.drawRegion(unitRowX + j * imageWidths[2], unitRowY, imageWidths[2], bHeight, 0, 27, images[2], g5);
		}

		rightPanelRect[0] = unitRowX - getUnitWidth(1) - 2;
		rightPanelRect[1] = unitRowX + imageWidths[2] * 3 + 2;
		rightPanelRect[2] = unitRowY + ((bHeight - getUnitHeight(1)) / 2);
		rightPanelVisible = true;

		int cellY = rowY + (imageHeights[2] - 27 + 4);
		drawInfoPopup(g5, margin + 12, cellY);

	}

	public void drawPanelFrame(Graphics g5, int x, int y, int w, int h)
	{
		// The 2-px inset clip keeps the fill and tiles inside the border drawn afterwards.
		// drawFramedBox resets the clip before drawing that border.
		g5.setClip(x + 2, y + 2, w - 4, h - 4);
		g5.setColor(0x03002F);
		g5.fillRect(x, y, w, h);
		// Tiles stop short of the end cap, which is right-aligned at x + w (anchor 40 = BOTTOM |
		// RIGHT, 36 = BOTTOM | LEFT).
		for (int i = 0; i < w - bgImage2.getWidth(); i += bottomImage.getWidth())
		{
			g5.drawImage(bottomImage, x + i, y + h - 4, 36);
		}
		g5.drawImage(bgImage2, x + w, y + h - 4, 40);

	}

	public void drawTiledRect(Graphics g5, int x, int y, int w, int h)
	{
		g5.setClip(x + 2, y + 2, w - 4, h - 4);
		g5.setColor(0x03002F);
		g5.fillRect(x, y, w, h);
		for (int i = 0; i < w; i += bottomImage.getWidth())
		{
			g5.drawImage(bottomImage, x + i, y + h - 4, 36);
		}

	}

	public void drawInfoPopup(Graphics g5, int x, int y)
	{
		popupLeft = x;
		popupTop2 = y;
		popupWidth = GameCanvas.screenWidth - (popupLeft << 1) - 19;
		maxRows = GameCanvas.screenHeight - 70 - popupTop2;

		drawFrame(g5, 0, popupLeft, popupTop2, popupWidth, maxRows);

		panelX = popupLeft + popupWidth + 5;
		// This keeps the 19-px scroll bar on screen when the margins make the box too wide.
		if (panelX > GameCanvas.screenWidth - 19)
		{
			panelX = GameCanvas.screenWidth - 19;
		}
		panelY = y;
		panelWidth = panelY + maxRows;
		colHeight = maxRows;

		int addW = margin + GameCanvas.screenWidth / 20;
		// popupWidth is overwritten here with the width of the 30-px info strip below the list.
		popupWidth = GameCanvas.screenWidth - (addW << 1);
		listTop = panelWidth + 8;
		drawTiledRect(g5, addW, listTop, popupWidth, 30);
		// Passes false because drawTiledRect has already filled the strip.
		drawFramedBox(g5, 1, addW, listTop, popupWidth, 30, false);

		hasItems = true;
		drawScrollBar(g5, panelX, panelY, colHeight, 0, 1);
	}

	public void drawDetailScreen(Graphics g5)
	{
		drawMainPanel(g5);
		drawInfoPopup(g5, margin + 12, listBottom + 20);
	}

	public void drawListScreen(Graphics g5)
	{
		drawMainPanel(g5);
		drawInfoPopup(g5, margin + 12, listBottom + 20);

	}

	public void drawRectScreen(Graphics g5)
	{
		drawMainPanel(g5);
		drawFrame(g5, 0, columnCount, cursorRow, colCount, cursorCol);
	}

	public void layoutButtons(Graphics g5)
	{
		activeList = actionRoles;
		itemCount2 = actionRoles.length - 1;
		String s = GameCanvas.getText(actionRoles[0]);
		// Width comes from the first caption only, plus 12 px of padding.
		btnWidth = GameCanvas.font.stringWidth(s) + 12;
		btnStartX = (GameCanvas.screenWidth - btnWidth) >> 1;

		btnHeight = GameCanvas.fontHeight + 8;
		// Row pitch is btnHeight + 2. The count is capped at itemCount2, and the block is centered
		// vertically.
		btnCount = (GameCanvas.screenHeight - footerHeight * 2 - 20) / (btnHeight + 2);
		btnCount = btnCount < itemCount2 ? btnCount : itemCount2;
		btnStartY = (GameCanvas.screenHeight - btnCount * (btnHeight + 2)) >> 1;

		int y = btnStartY;
		for (int j2 = 0; j2 < btnCount; j2++)
		{
			drawFrame(g5, 2, btnStartX, y, btnWidth, btnHeight);
			y += btnHeight + 2;
		}
	}

	public void drawTopBar(Graphics g5)
	{
		short w = imageWidths[2];
		int leftW = getUnitWidth(1);
		// This leaves room for an 11-px arrow on each side. A 240-wide screen with 60-wide tabs
		// gives 3 columns starting at x 30.
		visibleCols = (GameCanvas.screenWidth - leftW * 2) / w;
		startX = GameCanvas.centerX - ((visibleCols * w) >> 1);
		for (int i = 0; i < visibleCols; i++)
		{
			GameCanvas.drawRegion(startX + i * w, 0, w, 27, 0, 0, images[2], g5);
			resetClip(g5);
		}

	}

	/**
	 * 绘制带底图的边框
	 */
	public void drawFrame(Graphics g5, int kind, int x, int y, int w, int h)
	{
		drawFramedBox(g5, kind, x, y, w, h, true);
	}

	// 边框，b为true时先绘制底图
	public void drawFramedBox(Graphics g5, int borderMode, int x, int y, int w, int h, boolean b)
	{
		// images[0] holds three corner styles side by side, and borderMode picks the column.
		int width2 = imageWidths[0] / 3;
		short height2 = imageHeights[0];

		int dx = borderMode * width2;

		if (b)
		{
			drawPanelFrame(g5, x, y, w, h);
		}
		resetClip(g5);

		// Edges start past the corner art. Mode 1 uses a fixed 10 px inset.
		int offset = borderMode == 1 ? 10 : width2;
		g5.setColor(0x000000);
		g5.drawLine(x + offset, y, x + w - offset, y);
		g5.drawLine(x + offset, y + h - 1, x + w - offset, y + h - 1);
		g5.drawLine(x, y + offset, x, y + h - offset);
		g5.drawLine(x + w - 1, y + offset, x + w - 1, y + h - offset);

		// 边框渐变效果
		for (int i = 0; i < borderColors.length; i++)
		{
			g5.setColor(borderColors[i]);
			g5.drawRoundRect(x + 1 + i, y + 1 + i, w - 3 - i * 2, h - 3 - i * 2, 3, 3);
		}

		// 四角
		GameCanvas.drawRegionTransformed(x, y, width2, height2, dx, 0, images[0], g5, 1); // 左上
		GameCanvas.drawRegionTransformed(x + w - width2, y, width2, height2, dx, 0, images[0], g5, 0); // 右上
		GameCanvas.drawRegionTransformed(x, y + h - height2, width2, height2, dx, 0, images[0], g5, 4); // 左下
		GameCanvas.drawRegionTransformed(x + w - width2, y + h - height2, width2, height2, dx, 0, images[0], g5, 2); // 右下
	}

	// 竖直进度条，高度按 val / max 填充
	public void drawProgressBar(Graphics g5, int kind, int x, int y, int h, int val, int max)
	{
		// This guards the division below, so a zero or negative maximum draws nothing.
		if (max <= 0)
			return;
		// images[23] holds a 19-px top cap, a 13-px bottom cap and a middle section from row 19
		// that is stretched to fit h.
		int sy = (kind == 0) ? 0 : 80;
		int srcHeightTop = (kind == 0) ? 66 : 99;
		int srcHeightBottom = 19;
		GameCanvas.drawRegion(x, y, 19, 19, 0, sy, images[23], g5); // 顶部
		GameCanvas.drawRegion(x, y + h - 13, 19, 13, 0, srcHeightTop, images[23], g5); // 底部
		GameCanvas.drawRegion(x, y + 19, 19, h - 19 - 13, 0, srcHeightBottom, images[23], g5); // 中间

		int srcX = 19;
		int srcY = (kind == 0) ? 0 : 56;
		int contentY = y + 19;
		int contentHeight = y + h - 13 + 2;
		// contentHeight is a y coordinate, and the fill space is h - 30 px. With h 70, val 5 and
		// max 10 this gives 40 * 5 / 10 = 20 px, growing up from y + 59.
		int fillHeight = val * (contentHeight - contentY) / max;
		GameCanvas.drawRegion(x + 6, contentHeight - fillHeight, 7, fillHeight, srcX, srcY, images[23], g5);
	}

	public void drawLabelBox(int id1, int id2, int x, int y, int w, int h)
	{
		// Glyph 10 of the 11-glyph digit strip images[15] is the separator, with id1 drawn just
		// left of it and id2 just right.
		GameCanvas.drawRegion(x, y, w, h, w * 10, 0, images[15], g);
		GameCanvas.drawNumber(id1, x - 1, y, w,
				1, 0, images[15], g, 1);
		GameCanvas.drawNumber(id2, x + w + 1, y, w,
				1, 0, images[15], g, 0);
	}

	// 两个数值条
	public void drawMainPanel(Graphics g5)
	{
		int i = colorIndexFor(currentTeam);
		int barHeight = 70;
		// The first frame lays out the frames and stores their positions. Later frames redraw only
		// the bars, numbers, icon and unit at those positions.
		if (firstFrame)
		{
			blockX = margin + iconWidth + 4;
			blockY = footerHeight + 8;

			rightPanelRect[0] = margin + 2;
			rightPanelRect[1] = blockX + 65 + 2;
			rightPanelRect[2] = footerHeight + 8 + (65 - getUnitHeight(1) >> 1);
			rightPanelVisible = true;

			drawFrame(g5, 2, blockX, blockY, 65, 65);

			int iconX = blockX + 4;
			// hudX is a y coordinate: the row just under the 65-px block. It is also used for the
			// labels and copied to listBottom.
			hudX = blockY + 65 + 4;
			cellHeight = 57;
			GameCanvas.drawImage(images[17], iconX, hudX, 20, g5);

			iconCenterX = iconX + (cellHeight >> 1);

			int barX = rightPanelRect[1] + 5 + getUnitHeight(1);
			int barY = footerHeight + 6;
			arrowLeftX = barX;
			arrowLeftY = barY;
			drawProgressBar(g5, 0, arrowLeftX, arrowLeftY, barHeight, countersA[i], attackVal[i]);

			// (19 - 60) >> 1 is -21, which centers the 60-wide label under the 19-wide bar.
			int labelX = barX + (19 - cellWidth >> 1);
			GameCanvas.drawImage(images[17], labelX, hudX, 20, g5);
			colX = labelX + (cellWidth >> 1) - 3;

			int gap = 10;
			int slotX = barX + (gap + 19);
			centerSlotX = slotX;
			centerSlotY = barY;

			int rightBarX = slotX + (gap + getUnitWidth(0));
			int rightLabelX = rightBarX + (19 - cellWidth >> 1);
			arrowRightX = rightBarX;
			arrowRightY = barY;
			drawProgressBar(g5, 1, arrowRightX, arrowRightY, barHeight, barsA[i], barsB[i]);

			GameCanvas.drawImage(images[17], rightLabelX, hudX, 20, g5);
			colY = rightLabelX + (cellWidth >> 1) - 3;

			sliderWidth = imageWidths[21] / 4;
		}
		else
		{
			drawProgressBar(g5, 0, arrowLeftX, arrowLeftY, barHeight, countersA[i], attackVal[i]);
			drawProgressBar(g5, 1, arrowRightX, arrowRightY, barHeight, barsA[i], barsB[i]);
			resetClip(g5);
			int digitWidth = imageWidths[15] / 11;
			short digitHeight = imageHeights[15];

			// 绘制头像
			int iconX = iconCenterX - (imageWidths[17] >> 1) + 1;
			GameCanvas.drawImage(images[6], iconX, hudX, 20, g5);
			GameCanvas.drawNumber(bgColorsA[i], iconX + imageWidths[6] + 3, hudX + 3, digitWidth, 1, 0, images[15], g5, 0);
			drawLabelBox(countersA[i], attackVal[i], colX, hudX + 2, digitWidth, digitHeight);
			drawLabelBox(barsA[i], barsB[i], colY, hudX + 2, digitWidth, digitHeight);

			drawUnitIcon(g5, i, blockX + (65 - sliderWidth >> 1), blockY + (65 - imageHeights[21] >> 1));

		}
		listBottom = hudX;
	}

	// 文字过长时横向滚动显示
	public void drawInfoText(int x, int y, int w)
	{
		// The clip is left in place for the caller to reset.
		g.setClip(x, y, w, 50);

		GameCanvas.drawString(infoText, g, infoX, y + 4, 0xFFFFFF, 20);

		// Marquee: the text scrolls 2 px per frame only while it is wider than w and scrolling is
		// not paused. allowScroll overrides the pause.
		if ((infoWidth > w) && (!GameCanvas.scrollPaused || allowScroll))
		{
			infoX -= 2;
			// Once the end of the text passes screen center, it restarts at center.
			if ((infoX + infoWidth) < GameCanvas.centerX)
			{
				infoX = GameCanvas.centerX;
			}
		}
	}

	public int getUnitWidth(int index)
	{
		index = index << 2;
		// Each unit takes 4 bytes, so valid indexes are 0 to 7. Other indexes are logged and give
		// 0.
		if ((index < 0) || (index + 3 >= unitData.length))
		{
			GameCanvas.log("GamePlaye getUnitW() 错误索引: " + index);
			return 0;
		}
		return unitData[index];
	}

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
	public void drawScrollBar(Graphics g5, int x, int y, int h, int index, int count)
	{

		if (firstFrame)
		{
			// 中段按10像素取整，余数过半时多画一段
			int extra = (h - 26) % 10 < 5 ? 0 : 10;
			int bodyHeight = (h - 26) / 10 * 10 + extra;
			int totalHeight = bodyHeight + 26;

			for (int j = 0; j < bodyHeight; j += 10)
			{
				GameCanvas.drawRegion(x, y + 13 + j, imageWidths[4], 10, 0, 13, images[4], g5);
			}
			GameCanvas.drawRegion(x, y, imageWidths[4], 13, 0, 0, images[4], g5);
			// The bottom cap is the top cap redrawn with transform 2.
			GameCanvas.drawRegionTransformed(x, y + totalHeight - 13, imageWidths[4], 13, 0, 0, images[4], g5, 2);
		}
		else
		{
			// A count of 1 or less uses 1 to avoid dividing by zero, which keeps the thumb at the
			// top.
			int maxItem = count > 1 ? (count - 1) : 1;
			// The thumb is unit 7, which is 24 high. With h 100, count 5 and index 4 it sits at y
			// + 10 + 56.
			drawUIUnit(g5, 7, x + 2, y + 10 + index * (h - 20 - getUnitHeight(7)) / maxItem, 0);
		}

	}

	public void drawUIUnit(Graphics g5, int kind, int x, int y, int transform)
	{
		kind = kind << 2;
		if ((kind < 0) || (kind + 3 >= unitData.length))
		{
			GameCanvas.log("GamePlaye drawUIUnit() 错误索引: " + kind);
			return;
		}
		GameCanvas.drawRegionTransformed(x, y, unitData[kind], unitData[kind + 1], unitData[kind + 2], unitData[kind + 3], images[3], g5, transform);
	}

	public void drawUIName(Graphics g5, int index, int x, int y)
	{

		if ((index < 0) || (index > 3))
		{
			GameCanvas.log("GamePlay drawUIName(): index越界" + index);
			return;

		}
		int frameWidth = imageWidths[14] / 4;
		// images[14] holds 4 name frames side by side, centered under unit 0, which is 33 x 6.
		GameCanvas.drawRegion(x + (getUnitWidth(0) - frameWidth >> 1), y + getUnitHeight(0), frameWidth, imageHeights[14], frameWidth * index, 0, images[14], g5);
	}

	public static void resetClip(Graphics g5)
	{
		g5.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public void drawUnitIcon(Graphics g5, int index, int x, int y)
	{
		GameCanvas.drawRegion(x, y, sliderWidth, imageHeights[21], sliderWidth * index, 0, images[21], g5);
	}

}
