import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMenu {

	public static Graphics graphics;
	public static byte inputKey;
	public static byte fadeStep2;
	public static int blinkTick;
	public Image[] images = new Image[40];
	public static short[] imageWidths = new short[40];
	public static short[] imageHeights = new short[40];
	public static long startTime;
	public Image bgImage2;

	public static String[] labels = new String[3];
	public static boolean autoBattle = false;
	public static int actionMode2 = 0;
	public static FighterSet fighterSet;
	public static int colCursor;
	public static int listStartX;
	public static int[] effectY = new int[8];
	public static int[] directionMask = { 4, 2, 1, 0 };

	public static int lockCount;
	public static int colStart;
	public static int pendingAction3 = -1;
	public int scrollOffset2 = 0;
	public static int accumulatedDamage;
	public static int barWidth;

	public static int baseY;
	public static int damageDealt;
	public static int growSpeed; 
	public static int boxHeight;
	public static int activeSlot;
	public static int centerX;

	public static byte animState;
	public static int pendingIndex = -1;

	public static int listLeft;
	public static int colCount;
	public static int gridWidth;
	public static int gridHeight;
	public static int columnCount;
	public static int cursorRow;
	public static int cursorRow2;
	public static boolean bossPending;

	public static int[] fighterLevels = new int[14];
	public static int battlePhase;
	public static int activeHero;

	public static int returnState;
	public static int secondFighter;

	public static int effectKind;
	public static int attackerIndex;
	public static int currentItem;
	public static int subMenu;
	public static int formationIndex;

	public static boolean hasMorePages;
	public static int dialogScroll;
	public boolean canRetry;

	public static int pendingAnim = -1;
	public static boolean actionPending;
	public static boolean hitMarked;
	public static int damageTier;
	public static int[] damageScale = { 100, 150, 200 };
	public static String[] floatTexts = new String[4];
	public static int[] floatX = new int[4];
	public static int[] floatY = new int[4];
	public static int[] floatLife = new int[4];
	public static int[] floatColor = new int[4];

	public static boolean inDialog;
	public static int msgX;
	public static int msgY;
	public static int msgWidth;
	public static int msgHeight;
	public static int msgScroll;
	public static int listTop2;
	public static int listBottom2;
	public static String infoText = "";
	public static String[] msgLines = { "", "", "", "", "", "", "", "" };
	public static int cursorX2;

	public static int focusSlot;
	public static int focusLevel;

	public static int phaseTicks;
	public static int phase;

	public static final int[] gradientColors = { 0, 4143632, 7957043, 4461335, 11706729, 4461334, 2821389, 8467999 };

	public static final int colorCount = gradientColors.length;
	public static int dialogBottom;

	public int iconWidth3;
	public int iconHeight2;
	public int iconStartX;
	public int iconStartY;
	public static int cursorPos;
	public static int infoX;
	public static int infoWidth;
	public static boolean confirmed = false;

	/**
	 * Claims the first free timed-effect slot from 1 to 4, where a free slot has a count of zero
	 * or less. Slot 0 is never used here, and if all four slots are busy the effect is dropped.
	 * The pending flag is set to 0, so processTurnEffects ticks this slot in the pass for the
	 * fighter's own side.
	 */
	public static void addAnimation(Fighter fighter, int duration,
			int turnSlot) {
		for (int slot = 1; slot < 5; slot++) {
			if (fighter.slotCounts[slot] > 0) {
				continue;
			}
			fighter.slotTargets[slot] = activeHero;
			fighter.slotOwners[slot] = 87;
			fighter.slotStates[slot] = 0;
			fighter.slotCounts[slot] = duration;
			fighter.pendingDamage[slot] = 0;
			// The turn slot is recorded only when it is a valid index; otherwise the effect still
			// runs but is not linked to a turn slot.
			if (turnSlot >= 0 && turnSlot < fighter.turnSlots.length) {
				fighter.turnSlots[turnSlot] = slot;
			}
			break;
		}
	}

	public static void healByPercent(Fighter fighter, int percent) {
		fighter.active = true;
		int healAmount = fighter.getMaxHp() * percent / 100;
		fighter.changeHp(healAmount);

		fighter.playAction(0, true);
		fighter.selected = true;
	}

	/**
	 * Only target slots 0 to 7 with a non-negative animation type go through; anything else is
	 * just logged. The damage is credited to attackerIndex, not to sourceSlot.
	 */
	public static void playHitAnim(int animType, int sourceSlot,
			int targetSlot, boolean flag, int mode) {
		if (targetSlot >= 0 && targetSlot < 8 && animType >= 0) {
			hitMarked = true;
			Fighter sourceFighter = getFighter2(sourceSlot);
			Fighter targetFighter = getFighter2(targetSlot);
			// A frozen target always dodges. The miss text is shown, phase 5 ends the action, and
			// the source goes back to its idle action.
			if (targetFighter.frozen) {
				hitMarked = false;
				setPhase(5);
				addFloatText(GameCanvas.getText(66),
						getFighter2(targetSlot).getPosX(), getFighter2(
								targetSlot).getPosY() - 40, 0xff0000);
				if (GameState.fighters[sourceSlot].active) {
					GameState.fighters[sourceSlot].playAction(0, true);
				}
				return;
			}
			int targetRarity = Fighter.getMagicInfoValue2(
					targetFighter.rank, 0);
			// The extra resist roll applies only to a pending action from slots 0-3 against slots
			// 4-7 in mode 1, and only when the target's magic value 0 is 3. The lower resistLevel
			// is, the more often the random roll beats it and the hit misses.
			if (actionPending && sourceSlot < 4 && targetSlot >= 4
					&& mode == 1 && targetRarity == 3) {
				int critLevel = Fighter.calcTurnDelay(sourceFighter
						.getCritChance(), targetFighter.getDodgeChance());
				int resistLevel = Fighter.complementChance(critLevel)
						- Fighter.getMagicInfoValue2(targetFighter.rank,
								9);
				if (resistLevel < GameCanvas.randomBelow(100)) {
					hitMarked = false;
					setPhase(5);
					addFloatText(GameCanvas.getText(66),
							getFighter2(targetSlot).getPosX(),
							getFighter2(targetSlot).getPosY() - 40,
							0xff0000);
					if (GameState.fighters[sourceSlot].active) {
						GameState.fighters[sourceSlot].playAction(0,
								true);
					}
					return;
				}
			}
			Fighter targetFighter2 = GameState.fighters[targetSlot];
			int animX = targetFighter2.getPosX();
			int animY = targetFighter2.getPosY() + 1;
			GameCanvas.spawnEffect(104, animType, animX, animY, sourceSlot,
					targetSlot, -1, flag);
			// Kind 5 units never play the hit action.
			if (targetFighter2.unit.kind != 5) {
				targetFighter2.playAction(2, true);
			}
			if (mode == 0) {
				applyDamage(GameState.fighters[attackerIndex],
						targetFighter2);
			} else {
				applyStatDamage(targetFighter2);
			}
			return;
		}
		GameCanvas.log((new StringBuffer()).append("bornHitAnim() error index: ").append(targetSlot).toString());
	}

	/**
	 * The modifiers are applied in a fixed order, with truncation at each step. For example, base
	 * 80 at tier 1 gives 120; a poisoned attacker doubles it to 240; a target turnTimer1 of 25
	 * takes it to 180; an attacker turnTimer0 of 10 makes it 198.
	 */
	public static void applyDamage(Fighter attacker, Fighter target) {
		int baseDamage = Fighter.calcDamage(attacker.getAttack(),
				target.getDefense());
		// damageTier must stay between 0 and 2, because it indexes damageScale. The values 100,
		// 150 and 200 are percentages.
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
		if (attacker.poisoned) {
			finalDamage *= 2;
		}
		if (target.turnTimer1 != 0) {
			finalDamage -= finalDamage * target.turnTimer1 / 100;
		}
		if (attacker.turnTimer0 != 0) {
			finalDamage += finalDamage * attacker.turnTimer0 / 100;
		}
		// A silenced target gains the damage as HP instead. Nothing is dealt and no rage is given.
		if (absorbDamage(target, finalDamage)) {
			return;
		}
		int actualDamage = target.takeDamage(finalDamage);
		int attackerId = attacker.unit.id;
		// Only non-hero attackers build rage, based on the damage actually taken. A killing blow
		// also adds monster stat 37 of the victim to stepCount.
		if (!Fighter.isHeroId(attackerId)) {
			attacker.addRage(actualDamage);
			if (target.getHp() <= 0) {
				int rageBonus = Fighter.getMonsterStat(
						target.heroRow, 37);
				attacker.stepCount += rageBonus;
			}
		}
	}

	public static void triggerAnimState(int index) {
		Fighter fighter = getFighter2(index);
		if (pendingAnim < 0) {
			return;
		}
		switch (pendingAnim) {
		case 6:
		case 13:
			fighter.setActionType(0);
			break;

		case 7:
			fighter.setActionType(2);
			break;

		case 8:
			fighter.setActionType(1);
			break;
		}
	}

	/**
	 * Only targets whose magic value 0 is 2 take this damage; any other value, or a negative rank,
	 * does nothing. A stunned target only shows the miss text.
	 */
	public static void applyStatDamage(Fighter target) {
		GameCanvas.log("-- \u9b54\u6cd5\u4f24\u5bb3\u7edf\u8ba1 --");
		if (target.rank < 0) {
			return;
		}
		int stat = Fighter.getMagicInfoValue2(target.rank, 0);
		if (stat != 2) {
			return;
		}
		if (target.stunned) {
			addFloatText(GameCanvas.getText(66), target.getPosX()
					- Camera.offsetX, target.getPosY() - Camera.offsetY - 40,
					0xff0000);
			return;
		}
		Fighter sourceFighter = GameState.fighters[attackerIndex];
		int baseDamage = Fighter.calcSkillDamage(sourceFighter
				.getSpeed(), target.getMagic(),
				Fighter.getMagicInfoValue2(target.rank, 2));
		int scaledDamage = scaleDamage(target, baseDamage);
		Fighter attacker = GameState.fighters[attackerIndex];
		// The modifiers follow the same order as applyDamage, but use burning, turnTimer3 and
		// turnTimer2.
		if (attacker.burning) {
			scaledDamage *= 2;
		}
		if (target.turnTimer3 != 0) {
			scaledDamage -= scaledDamage * target.turnTimer3 / 100;
		}
		if (attacker.turnTimer2 != 0) {
			scaledDamage += scaledDamage * attacker.turnTimer2 / 100;
		}
		if (absorbDamage(target, scaledDamage)) {
			return;
		}
		int actualDamage = target.takeDamage(scaledDamage);
		int attackerId = attacker.unit.id;
		if (attacker.unit == null) {
			return;
		}
		if (!Fighter.isHeroId(attackerId)) {
			attacker.addRage(actualDamage);
			if (target.getHp() <= 0) {
				int rageBonus = Fighter.getMonsterStat(
						target.heroRow, 37);
				attacker.stepCount += rageBonus;
			}
		}
	}

	/**
	 * Returns true when the hit was turned into healing, so the caller must skip takeDamage.
	 */
	public static boolean absorbDamage(Fighter fighter, int damage) {
		if (fighter.silenced) {
			fighter.changeHp(damage);
			return true;
		}
		return false;
	}

	/**
	 * Kind 5 targets take only a random 40 to 60 percent, never less than 1. For example, 10 at 45
	 * percent gives 4, and 1 at 40 percent would give 0, which is raised to 1.
	 */
	public static int scaleDamage(Fighter target, int damage) {
		if (target.unit.kind == 5) {
			int scaledDamage = damage
					* GameCanvas.randomRange(40, 60) / 100;
			return (scaledDamage < 1) ? 1 : scaledDamage;
		}
		return damage;
	}

	/**
	 * x is the centre of the text; the stored x is its left edge. A slot is reused once its text
	 * is null or its life has run out. When all four are live, the new text is dropped.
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

	public void drawFloatTexts() {
		for (int slot = 0; slot < 4; slot++) {
			if (floatLife[slot] <= 0) {
				continue;
			}
			// While paused, texts neither age nor rise, so they stay on screen until play resumes.
			if (!GameCanvas.paused) {
				floatLife[slot]--;
				floatY[slot]--;
			}
			// in the last frames the text blinks
			if (floatLife[slot] < 8 && floatLife[slot] % 2 == 0) {
				continue;
			}
			// The clip is reset because drawMessages leaves it narrowed to the dialog lines.
			resetClip(graphics);
			GameCanvas.drawOutlinedText(floatTexts[slot], graphics,
					floatX[slot], floatY[slot], floatColor[slot],
					0xffffff, 0xffffff, 20);
		}
	}

	/**
	 * Outside effect kind 2, secondFighter keeps its previous value.
	 */
	public static void updateSecondFighter() {
		if (effectKind == 2) {
			secondFighter = GameState.findLinkedFighter(returnState);
		}
	}

	public static void showMessage(int messageId) {
		// A dialog that is already open is kept; this call is then ignored.
		if (inDialog) {
			return;
		}
		cursorX2 = 1;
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
	 * index must be below 8, the size of msgLines. The line count becomes index + 1, so lines are
	 * meant to be added in order. The height grows only for the first four lines, because only
	 * four are visible. The width only ever grows, to fit the widest line.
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
		cursorX2 = index + 1;
		msgScroll = 0;
	}

	public void drawMessages() {
		if (!inDialog) {
			return;
		}
		drawFrame(graphics, 2, msgX, msgY, msgWidth + 12, msgHeight);
		listTop2 = msgY + 12;
		int lineY = listTop2;
		listBottom2 = lineY + 4 * (GameCanvas.fontHeight + 2);
		graphics.setClip(0, lineY, GameCanvas.screenWidth, listBottom2 - lineY);
		// at most four lines are visible, starting at msgScroll
		for (int row = 0; row < 4; row++) {
			int lineIndex = msgScroll + row;
			if (lineIndex >= cursorX2) {
				continue;
			}
			GameCanvas.drawText(msgLines[lineIndex], graphics, msgX + 10,
					lineY, 65280, 20);
			lineY += GameCanvas.fontHeight + 2;
		}
		// The first arrow shows that lines remain past the visible four; the second shows that the
		// view is scrolled.
		if (cursorX2 > 4 + msgScroll) {
			drawArrow(graphics, 0, gradientColors[4],
					GameCanvas.screenCenterX, msgY + 5);
		}
		if (msgScroll > 0) {
			drawArrow(graphics, 1, gradientColors[4],
					GameCanvas.screenCenterX, msgY + msgHeight - 10);
		}
	}

	/**
	 * Every phase except 0 marks an action as pending, and phaseTicks restarts so timed waits
	 * count from this call.
	 */
	public static void setPhase(int phaseId) {
		phase = phaseId;
		phaseTicks = 0;
		if (phaseId == 0) {
			actionPending = false;
		} else {
			actionPending = true;
		}
		if (phaseId == 4) {
			handleNoop(GameCanvas.screenHeight);
		}
	}

	// key codes of '0' to '4'
	public static boolean isDigitKey(int key) {
		return key >= 48 && key <= 52;
	}

	/**
	 * Also reached from isActionBlocked once side 1 is wiped out.
	 */
	public void startBattle(boolean hasMore) {
		setBattleState(5);
		hasMorePages = hasMore;
		if (hasMore) {
			updateHeroStats();
			queueMenu(3, 1);
		}
		dialogScroll = 0;
		setPageIndex(0);
		buildMenuPage(formationIndex);
	}

	// ticks down the timed effects: first those of the side in turn,
	// then those the other side has left on its fighters
	public void processTurnEffects() {
		boolean anyAction = false;
		int ownerBase = subMenu == 0 ? 0 : 4;
		currentItem = -1;
		// Both sides have four slots, so the count is 4 either way.
		int ownerCount = subMenu == 0 ? 4 : 4;
		for (int col = 0; col < ownerCount; col++) {
			int slotIndex = col + ownerBase;
			if (!GameState.fighters[slotIndex].active) {
				continue;
			}
			for (int slot = 0; slot < 5; slot++) {
				// pendingDamage acts as a pass tag here: 0 is ticked with its owner's side, and 1
				// is ticked in the second pass below.
				if (GameState.fighters[slotIndex].pendingDamage[slot] != 0) {
					continue;
				}
				// The count is decremented before the check, so the effect is applied only while
				// the count stays at 1 or more. A count of 3 applies twice, then clears.
				if (GameState.fighters[slotIndex].slotCounts[slot] >= 1) {
					GameState.fighters[slotIndex].slotCounts[slot]--;
					if (GameState.fighters[slotIndex].slotCounts[slot] >= 1) {
						currentItem = GameState.fighters[slotIndex].slotIds[slot];
						applyEffect(
								GameState.fighters[slotIndex].slotTargets[slot],
								slotIndex,
								GameState.fighters[slotIndex].slotOwners[slot],
								GameState.fighters[slotIndex].slotStates[slot]);
						anyAction = true;
					}
					if (GameState.fighters[slotIndex].slotCounts[slot] == 0) {
						GameState.fighters[slotIndex]
								.clearSlot(slot);
					}
				}
				// Any slot with this pass's tag and no count left is released, including slots
				// that were already empty.
				if (GameState.fighters[slotIndex].slotCounts[slot] <= 0) {
					GameState.fighters[slotIndex]
							.releaseSlot(slot);
				}
			}
		}
		int secondOwner = subMenu == 0 ? 4 : 0;
		int secondCount = subMenu == 0 ? 4 : 4;
		for (int col = 0; col < secondCount; col++) {
			int slotIndex = col + secondOwner;
			if (!GameState.fighters[slotIndex].active) {
				continue;
			}
			for (int slot = 0; slot < 5; slot++) {
				if (GameState.fighters[slotIndex].pendingDamage[slot] != 1) {
					continue;
				}
				if (GameState.fighters[slotIndex].slotCounts[slot] >= 1) {
					GameState.fighters[slotIndex].slotCounts[slot]--;
					if (GameState.fighters[slotIndex].slotCounts[slot] >= 1) {
						currentItem = GameState.fighters[slotIndex].slotIds[slot];
						applyEffect(
								GameState.fighters[slotIndex].slotTargets[slot],
								slotIndex,
								GameState.fighters[slotIndex].slotOwners[slot],
								GameState.fighters[slotIndex].slotStates[slot]);
						anyAction = true;
					}
					if (GameState.fighters[slotIndex].slotCounts[slot] == 0) {
						GameState.fighters[slotIndex]
								.clearSlot(slot);
					}
				}
				if (GameState.fighters[slotIndex].slotCounts[slot] <= 0) {
					GameState.fighters[slotIndex]
							.releaseSlot(slot);
				}
			}
		}
		// Phase 1 gives the applied effects 30 ticks to show; phase 2 moves on at once.
		if (anyAction) {
			setPhase(1);
		} else {
			setPhase(2);
		}
	}

	public void refreshTeam() {
		int base = subMenu * 4;
		for (int col = 0; col < 4; col++) {
			int fighterIndex = col + base;
			if (GameState.fighters[fighterIndex].active) {
				GameState.fighters[fighterIndex].playAction(0, true);
			}
		}
	}

	/**
	 * Returns true only when side 1 is wiped out. A wiped-out side 0 opens a dialog but still
	 * returns false, so the caller keeps going.
	 */
	public boolean isActionBlocked() {
		if (!GameState.isTeamAlive(1)) {
			startBattle(true);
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

	public void updatePhaseAction() {
		// Phase 4 lasts a bit over 30 ticks, then the action is closed with phase 5.
		if (phase == 4 && phaseTicks > 30) {
			setPhase(5);
		}
		switch (subMenu) {
		case 0:
			if (phase == 3) {
				if (!canFighterAct(activeHero)) {
					return;
				}
			} else if (phase == 5) {
				if (isActionBlocked()) {
					return;
				}
				if (GameState.fighters[activeHero].unit.kind != 5) {
					GameState.fighters[activeHero].playAction(0, true);
				}
				int nextHero = GameState.nextActiveFighter(activeHero);
				if (nextHero >= 0) {
					setFrontFighter(nextHero);
					setBattleState(-1);
					setPhase(3);
				} else {
					setSubMenu(1);
					setPhase(0);
					refreshTeam();
				}
			}
			break;

		case 1:
			if (phase == 3) {
				if (!canFighterAct(returnState)) {
					return;
				}
				// A monster casts when it has a usable magic id. Otherwise it walks to 70 px left
				// of its target with a freshly rolled damage tier.
				int targetSlot = GameState.pickTarget(0);
				int magicId = Fighter.pickMonsterMagic(
						GameState.fighters[returnState].heroRow);
				attackerIndex = returnState;
				if (magicId >= 0) {
					addFloatText(
							Fighter.getMagicName2(magicId),
							GameState.fighters[returnState].getPosX()
									- Camera.offsetX,
							GameState.fighters[returnState].getPosY()
									- Camera.offsetY - 40, 0xff0000);
					useItemOnHero(magicId, returnState, targetSlot);
				} else {
					int targetX = GameState.fighters[targetSlot]
							.getPosX() - 70;
					int targetY = GameState.fighters[targetSlot]
							.getPosY();
					damageTier = Fighter.rollSkillTier();
					GameState.fighters[returnState].setTarget(
							targetSlot, targetX, targetY, 1, true);
				}
				setBattleState(3);
				setPhase(4);
				phaseTicks = 0;
			} else if (phase == 5) {
				if (isActionBlocked()) {
					return;
				}
				GameState.fighters[returnState].playAction(0, true);
				int nextMonster = GameState.nextActiveFighter(returnState);
				// Only a higher index continues this round. Anything else ends the monster turn,
				// hands control back to side 0 and counts a turn.
				if (nextMonster > returnState) {
					setSelectedFighter(nextMonster);
					setPhase(3);
				} else {
					setBattleState(-1);
					resetFighterStates();
					setSubMenu(0);
					int firstIdx = GameState.firstActiveFighter(0);
					setFrontFighter(firstIdx);
					canFighterAct(activeHero);
					setPhase(0);
					refreshTeam();
					GameState.turnCount++;
					// A pending boss ends the battle once six turns have passed.
					if (bossPending
							&& GameState.turnCount >= 6) {
						hasMorePages = true;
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
			GameState.fighters[slot].setSelected(false);
		}
	}

	/**
	 * A negative index is only logged and leaves the phase unchanged. A fighter that is not ready,
	 * or has already acted, is skipped by switching to phase 5.
	 */
	public boolean canFighterAct(int index) {
		if (index < 0) {
			GameCanvas.log((new StringBuffer()).append("checkFighterCanAction() index: ").append(index).toString());
			return false;
		}
		if (getFighter2(index).turnReady
				&& !getFighter2(index).selected) {
			return true;
		}
		setPhase(5);
		return false;
	}

	public void updateBattle() {
		// The AI updates every frame for all eight fighters, even while battlePhase 5 halts the
		// turn logic.
		for (int slot = 0; slot < 8; slot++) {
			GameState.fighters[slot].updateAi();
		}
		if (battlePhase != 5) {
			if (battlePhase == 6) {
				if (phaseTicks > 10) {
					if (canRetry) {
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
						if (isActionBlocked()) {
							break;
						}
						setPhase(3);
					}
					break;

				case 2:
					if (isActionBlocked()) {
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

	/**
	 * Returns null for an out-of-range index, so callers that use the result must pass 0 to length
	 * - 1.
	 */
	public static Fighter getFighter2(int index) {
		if (index >= 0 && index < GameState.fighters.length) {
			return GameState.fighters[index];
		}
		GameCanvas.log((new StringBuffer()).append("getFighter() index: ").append(index).toString());
		return null;
	}

	public static void setFrontFighter(int fighterIndex) {
		activeHero = fighterIndex;
		focusLevel = colorIndexFor(activeHero);
		setFocusSlot(activeHero);
		updateInfoText(fighterIndex);
	}

	public static void setFocusSlot(int slot) {
		if (slot >= 0) {
			focusSlot = slot;
		} else {
			// A negative slot falls back to 0 so that focusSlot can always index fighters.
			focusSlot = 0;
		}
	}

	public static void setSelectedFighter(int fighterIndex) {
		returnState = fighterIndex;
		updateInfoText(fighterIndex);
		// Focus follows only fighters 0 to 3; monsters leave it unchanged.
		if (fighterIndex < 4) {
			setFocusSlot(fighterIndex);
		}
	}

	public static void updateInfoText(int index) {
		if (index >= 0 && index < GameState.fighters.length) {
			int actionValue = GameState.fighters[index].action;
			String actionLabel = GameCanvas.getText(144);
			infoText = (new StringBuffer()).append(actionLabel)
					.append(actionValue).append("  ").append(
							GameState.fighters[index].name).toString();
			infoWidth = GameCanvas.font.stringWidth(infoText);
			// Text wider than the screen less a 6 px margin on each side gets screenCenterX
			// instead of a centred left edge.
			infoX = (infoWidth > GameCanvas.screenWidth - 12) ? GameCanvas.screenCenterX
					: (GameCanvas.screenWidth - infoWidth) >> 1;
		}
	}

	public static void setInfoFor(int kind, int index, int margin) {
		if (kind == 2) {
			infoText = Fighter.getMagicInfo2(index);
		} else if (kind == 0) {
			infoText = Fighter.getItemFunction2(index);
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
		// A negative index always blanks the text, whatever its kind.
		if (index < 0) {
			infoText = "";
		}
		infoWidth = GameCanvas.font.stringWidth(infoText);
		infoX = (infoWidth > GameCanvas.screenWidth - (margin << 1)) ? GameCanvas.screenCenterX
				: (GameCanvas.screenWidth - infoWidth) >> 1;
	}

	public void drawHeader(Graphics graphics, int y) {
		GameCanvas.drawImage(images[19], 0, y, 20, graphics);
		GameCanvas.drawRegionTransformed(GameCanvas.screenCenterX, y,
				imageWidths[19], imageHeights[19], 0, 0, images[19],
				graphics, 1);
		drawInfoText(6, y, GameCanvas.screenWidth - 12);
	}

	public void drawBattlePanel(Graphics graphics, int top) {
		// The panel is drawn only while inputKey is one of the keys '0' to '4'.
		if (!isDigitKey(inputKey)) {
			return;
		}
		resetClip(graphics);
		GameCanvas.drawImage(images[18], GameCanvas.screenCenterX, top + 3, 17, graphics);
		// Each gradient colour is drawn as a top line and a mirrored bottom line, so the panel
		// edge is eight lines thick.
		for (int gradientIndex = 0; gradientIndex < colorCount; gradientIndex++) {
			graphics.setColor(gradientColors[gradientIndex]);
			graphics.drawLine(0, top + gradientIndex, GameCanvas.screenWidth, top
					+ gradientIndex);
			graphics.drawLine(0, top + dialogBottom - gradientIndex,
					GameCanvas.screenWidth, top + dialogBottom - gradientIndex);
		}
		int barMargin = 19;
		drawProgressBar(graphics, 0, 0, top, dialogBottom,
				GameState.fighters[focusSlot].getHp(),
				GameState.fighters[focusSlot].getMaxHp());
		drawProgressBar(graphics, 1, GameCanvas.screenWidth - barMargin - 1, top,
				dialogBottom, GameState.fighters[focusSlot].getMp(),
				GameState.fighters[focusSlot].getMaxMp());
		iconWidth3 = imageWidths[27];
		// Image 27 holds the six icons stacked vertically, so each icon is one sixth of its
		// height.
		iconHeight2 = imageHeights[27] / 6;
		iconStartX = GameCanvas.screenCenterX + 0;
		iconStartY = top + 22;
		// six command icons in a grid of three columns
		for (int iconIndex = 0; iconIndex < 6; iconIndex++) {
			GameCanvas.drawRegion(iconStartX + iconIndex % 3 * 36, iconStartY + iconIndex
					/ 3 * 18, iconWidth3, iconHeight2, 0, iconHeight2
					* iconIndex, images[27], graphics);
		}
		drawUnitIcon(graphics, colorIndexFor(focusSlot), 20, top + 4);
		drawUIName2(graphics, colorIndexFor(focusSlot),
				GameCanvas.screenCenterX - 4 - getUnitWidth(0), top + 6);
		int leftX = 19;
		int barY = top + dialogBottom - 8 - imageHeights[6];
		GameCanvas.drawImage(images[6], leftX, barY, 20, graphics);
		GameCanvas.drawNumber(GameState.fighters[focusSlot].getAction(),
				leftX + imageWidths[6] + 4, barY + 4,
				imageWidths[9] / 13, 1, 0, images[9], graphics, 0);
		if (battlePhase == 0) {
			// On odd ticks the cursor moves in by 1 px and shrinks by 2 px, which makes it pulse.
			int blink = blinkTick % 2;
			int cursorX = iconStartX + cursorPos % 3 * 36 - 6 + blink;
			int cursorY = iconStartY + cursorPos / 3 * 18 - 4 + blink;
			int markW = iconWidth3 + 12 - (blink << 1);
			int markH = iconHeight2 + 8 - (blink << 1);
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
				// Effect kinds above 2 show every active fighter on the side of returnState. Lower
				// kinds show only the caster and the second fighter.
				if (effectKind > 2) {
					int firstSlot = (returnState < 4) ? 0 : 4;
					for (int col = 0; col < 4; col++) {
						int slotIndex = col + firstSlot;
						if (GameState.fighters[slotIndex].active) {
							drawFighterPortrait(graphics,
									slotIndex);
						}
					}
				} else {
					if (returnState >= 0) {
						drawFighterPortrait(graphics,
								returnState);
					}
					if (secondFighter >= 0) {
						drawFighterPortrait(graphics,
								secondFighter);
					}
				}
			}
		} else if (phase == 3) {
			drawFighterPortrait(graphics, activeHero);
		}
		drawFighterStatus(focusSlot, GameCanvas.screenCenterX,
				GameCanvas.screenHeight - 10);
	}
}
