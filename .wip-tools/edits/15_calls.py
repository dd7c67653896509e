# H-calls (issue 5 items 1 and 3): BattleMenu calls that reach an existing member under another
# name are pointed at that member (battlemenu-gaps.md §1, gamecanvas.md §7-§8).
R = []
def w(p, pairs):
    for o, n in pairs: R.append((p, 'w', o, n))

# A. menus, soft keys, pause
w(1, [('clampScroll', 'scrollStart'), ('setSelection', 'setSoftKeys'), ('clearSelection', 'clearSoftKeys'),
      ('resumeGame', 'resume'), ('pauseGame', 'pause'), ('setFrameSetByMode', 'openDefaultMenu'),
      ('setFrameSet', 'openMenu')])
w(2, [('setSelection', 'setSoftKeys'), ('clearSelection', 'clearSoftKeys'), ('pauseGame', 'pause'),
      ('drawSelectionIcons', 'drawSoftKeys')])
w(4, [('clampScroll', 'scrollStart')])
w(5, [('pageStart', 'scrollStart'), ('setSelection', 'setSoftKeys'), ('clearSelection', 'clearSoftKeys')])
w(6, [('setSelection', 'setSoftKeys'), ('clearSelection', 'clearSoftKeys')])
w(8, [('clampScroll', 'scrollStart')])
w(9, [('clearSelection', 'clearSoftKeys'), ('resumeGame', 'resume'), ('setFrameSetByMode', 'openDefaultMenu')])
w(10, [('clearSelection', 'clearSoftKeys')])

# B. scenes, loading
w(1, [('leaveScreen', 'releaseScene'), ('sleepFor', 'releaseMemory'), ('setMusicIndex', 'showHelpPage')])
w(2, [('sleepFor', 'releaseMemory'), ('drawLoadingScreen', 'drawBar')])

# C. status panel
w(1, [('openPage', 'openPanel'), ('setLabelSource', 'loadEntries'), ('handleScrollInput', 'handlePanelInput'),
      ('setMenuType', 'buildStats')])
w(3, [('setLabelSource', 'loadEntries'), ('memberAt', 'colorIndexFor'), ('prepareMenu', 'resetMenus'),
      ('prepareItemUse', 'updateRole'), ('removeItem', 'removeCounted'), ('loadSpecialPage', 'countFlags'),
      ('layoutSpecialPage', 'layoutTextPanel'), ('drawPanelContent', 'drawFramedBox'),
      ('drawUIUnit2', 'drawUIUnit'), ('buildChoiceMenu', 'openChoiceList'), ('drawDialogText', 'drawTalkLines'),
      ('portraitFrame', 'slotIndex'), ('onMenuAction', 'runEvent')])
w(4, [('drawListWithFooter', 'drawTextList'), ('drawScreen', 'drawStatusPanel'), ('drawArrowPair', 'drawArrows')])
w(8, [('getEquipLimit', 'findSlotLevel'), ('showTip', 'showMessage')])
w(2, [('drawScrollScreen', 'cursor_paint')])

# D. shop
w(2, [('drawBusyScreen', 'drawShop'), ('setPanelKind', 'openPanelFor')])
w(5, [('drawTiledBar', 'drawTiledRect'), ('drawSideArrows', 'drawArrows'), ('hasBonus', 'isFlagSet'),
      ('drawFighterCursor', 'drawInfoPopup')])

# E. battle
w(1, [('handleInfoInput', 'handleInput2')])
w(2, [('drawLineList', 'drawEntryList')])
w(5, [('getFighter', 'getFighter2')])
w(6, [('handleNoop', 'onEvent'), ('setMenuType', 'openUseList'), ('updateTargets', 'updateSecondFighter'), ('closePanel', 'updateInfoText'),
      ('calcTurnDelay', 'removeCounted')])
w(7, [('buildMenuPage', 'buildResultPage'), ('drawUIName2', 'drawUIName'), ('handleNoop', 'onEvent')])
w(8, [('getFighter', 'getFighter2')])

# F. talks and events
w(1, [('initListLayout', 'startScrollText')])
w(2, [('triggerEvent', 'startDialog'), ('updateOpening', 'updateTalk'), ('drawSceneEffects', 'drawParticles'),
      ('drawOverlay', 'drawFloatTexts'), ('drawConfirmDialog', 'drawForeground')])
w(1, [('drawOverlay', 'drawFloatTexts')])
w(9, [('onSubmenuAction', 'endEvent')])

# G-I. records, party data, pay screen
w(8, [('twoDigits', 'padNumber')])
w(9, [('buildDateStamp', 'getDateString')])
w(5, [('initTeamSlots', 'initEquipment'), ('initGroupSlots', 'resetLearnedMagic'), ('initItemTables', 'initInventory')])
w(10, [('countUnlocked', 'partySize')])
w(1, [('handleAutoInput', 'handleInput3')])
w(2, [('drawAutoScreen', 'paintPanel')])

EDITS = R + [
    # P2's static closeDialog() ends the talk box; P1 and P9 call it endDialog() (P1's instance
    # closeDialog() closes the message box and keeps its name)
    (2, 's1', '\tpublic static void closeDialog()\n', '\tpublic static void endDialog()\n'),
    # the scene-5 call is not P1's loading bar (that is drawLoadingScreen above, which clears the
    # screen): in the play scene it draws the talk box
    (2, 's1', '\t\t\t\t\tdrawBar();\n\t\t\t\t\tupdateTalk();\n', '\t\t\t\t\tdrawDialog();\n\t\t\t\t\tupdateTalk();\n'),
    # the list state needs at least one entry (handleInput2 moves through it modulo the count);
    # with none the battle menu stays in state 0, as handleInput2 says
    (8, 's1', '        setBattleSubMenu(1);\n', '        if (itemCountAvail > 0) {\n            setBattleState(1);\n        }\n'),
    # the main menu shows its soft keys (left 0, right none); the opening of the menu always sets
    # them, since record 0 never exists
    (3, 's1', 'setItemState(0, -1);', 'setSoftKeys(0, -1);'),
    # drawFloatTexts runs before the message box now
    (7, 's1', '// The clip is reset because drawMessages leaves it narrowed to the dialog lines.',
              '// The clip is reset because the painters before it leave it narrowed.'),
]
