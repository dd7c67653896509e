# lead: one value under several names (battlemenu-gaps §2.1-2.3). (piece, 'w', old, new)
R = []
def w(p, pairs):
    for o, n in pairs: R.append((p, 'w', o, n))
# A. loading and scenes
w(2, [('totalImages', 'loadTotal'), ('pageTable', 'sceneResources'), ('sceneId', 'inputKey'),
      ('dialogTimer', 'captionTimer')])
w(3, [('mapId', 'inputKey')])
w(5, [('flagByte', 'inputKey')])
w(4, [('g', 'graphics')])
# B. battle list
w(8, [('battleSubMenu', 'battlePhase'), ('listKind', 'itemCategory'), ('entryIds', 'itemList'),
      ('entryCount', 'itemCountAvail'), ('cursorIndex', 'selectedIndex'), ('entryNames', 'labelTexts'),
      ('listHeight', 'bodyHeight')])
w(3, [('listLines', 'labelTexts')])
# D. talk box
w(3, [('dialogVisible', 'animating'), ('dialogPhase', 'animState'), ('dialogWidth', 'boxWidth'),
      ('dialogHeight', 'boxHeight'), ('dialogMaxWidth', 'boxLeft'), ('dialogMaxHeight', 'boxTop'),
      ('dialogLine', 'boxX')])
w(2, [('centerX', 'dialogCenterX'), ('centerY', 'dialogCenterY'), ('dialogTop', 'dialogTargetY'),
      ('dialogDelay', 'dialogVisible')])
w(9, [('dialogWidth', 'boxY')])
# E. events
w(2, [('commandPending', 'eventPending'), ('flagB', 'bossPending')])
# G. party, inventory, save
w(3, [('secondStat', 'chapter'), ('memberLevels', 'roleLevels'), ('memberHp', 'heroExp'),
      ('memberMp', 'barsA'), ('equipment', 'equipIds2'), ('inventoryIds', 'itemIds'),
      ('inventorySizes', 'equipIds'), ('inventoryAmounts', 'equipSlots'), ('soundOn', 'flipped')])
w(4, [('bgColorsA', 'roleLevels')])
w(5, [('levels', 'roleLevels'), ('counters', 'countersA'), ('maxCounters', 'attackVal'),
      ('heroBase', 'heroExp'), ('groupSlots', 'shopItemIds'), ('learnedSkills', 'groupSlots'),
      ('learnedCounts', 'groupSizes'), ('chosenIndex', 'saveSlot'), ('selectedId', 'colStart')])
w(8, [('memberLevels', 'roleLevels'), ('memberExp', 'heroExp'), ('equipment', 'equipIds2'),
      ('learnedMagic', 'groupSlots'), ('learnedMagicCount', 'groupSizes'), ('inventoryIds', 'itemIds'),
      ('inventorySize', 'equipIds'), ('inventoryCounts', 'equipSlots'), ('soundEnabled', 'flipped')])
w(9, [('heroLevel', 'roleLevels'), ('heroHp', 'countersA'), ('heroMaxHp', 'attackVal'), ('heroMp', 'barsA'),
      ('heroMaxMp', 'barsB'), ('heroBonusHp', 'baseAttack'), ('heroBonusMp', 'baseDefense'),
      ('currentSlot', 'saveSlot'), ('colCount', 'messageCount'), ('battle', 'selectedRole')])
w(10, [('battle', 'selectedRole'), ('frameSetC', 'menuSetB'), ('pageOffset', 'slotA'), ('hasKey', 'extraUnlocked')])
# K. soft keys
w(3, [('prevLeftSoftKey', 'amCounter'), ('prevRightSoftKey', 'attackTarget'), ('leftSoftKey', 'cursorX'),
      ('rightSoftKey', 'cursorY'), ('softKeyWidth', 'ICON_WIDTH'), ('softKeyHeight', 'PADDING'),
      ('softKeyImage', 'bgImage')])
# M. menus
w(3, [('mainMenuItems', 'frameSetA'), ('pauseMenuItems', 'actionRoles'), ('soundMenuItems', 'menuSetB'),
      ('saveMenuItems', 'frameSetD'), ('loadMenuItems', 'battleActions'), ('textMenuItems', 'itemFrameSet'),
      ('currentMenu', 'activeList'), ('menuOpen', 'inTargetMenu'), ('menuAreaHeight', 'panelHeight'),
      ('visibleLines', 'actionOffset')])
w(2, [('frameSetC', 'menuSetB')])
w(4, [('itemCount2', 'itemCount')])
w(7, [('cursorX2', 'msgLineCount')])
# P. status panel
w(3, [('panelOpen', 'allowScroll'), ('needsRedraw', 'firstFrame'), ('currentTab', 'labelIndex'),
      ('panelFocus', 'editMode'), ('slideDirections', 'moveDirection'), ('entryCount', 'memberCount'),
      ('lineCount', 'itemCountAvail'), ('listIds', 'itemList'), ('choiceActive', 'alertShown'),
      ('listActive', 'hasItems')])
w(4, [('clickAreaX', 'labelIndex'), ('currentTeam', 'memberIndex'), ('itemIds2', 'itemList')])
w(6, [('itemIds2', 'itemList')])
w(8, [('clickAreaX', 'labelIndex'), ('currentMember', 'memberIndex'), ('choosing', 'alertShown'),
      ('choiceIndex', 'alertIndex'), ('choiceIds', 'alertFlags')])
# S. shop
w(5, [('panelX', 'unitRowX'), ('panelY', 'unitRowY'), ('rightBox', 'rightPanelRect'),
      ('hasRightBox', 'rightPanelVisible'), ('boxLeft', 'panelX'), ('boxTop', 'panelY'),
      ('maxRows', 'shopRows'), ('listAreaHeight', 'maxRows'), ('frameCounter', 'frameCount')])
# T. tab-4 text page
w(3, [('scrollY', 'gridWidth'), ('listTop', 'cursorRow'), ('contentBottom', 'listCursorY'),
      ('scrollMin', 'gridHeight')])
w(4, [('colCount', 'cursorRow2'), ('gridCount', 'colCount')])
# U. using an item
w(3, [('usingItem', 'detailOpen'), ('useType', 'useMode'), ('useId', 'actionMode'),
      ('useMessageY', 'detailY'), ('useStep', 'roleIndex'), ('optionBase', 'slotA')])
w(2, [('layoutTop', 'roleIndex')])
# V. SMS
w(5, [('bonusId', 'TEAM_ATTACKER')])
EDITS = R + [
    # E. P1 closeDialog reads the post-message action (26/49) that P2 stores as pendingAction3
    (1, 're', r'^(\s+if \()pendingAction( >= 0 && !inDialog\) \{)$', r'\1pendingAction3\2'),
    (1, 's1', 'if (pendingAction == 26) {\n                startTalk(GameCanvas.getText(136), pendingAction);',
     'if (pendingAction3 == 26) {\n                startTalk(GameCanvas.getText(136), pendingAction3);'),
    (1, 's1', '} else if (pendingAction == 49) {', '} else if (pendingAction3 == 49) {'),
    (1, 's1', '            pendingAction = -1;\n', '            pendingAction3 = -1;\n'),
]
