# H-fighter (issue 6): Fighter members called under other names, RoleData, Camera/BackBuffer,
# Sound/Options, SaveData. Each call is pointed at the existing member, piece by piece.
EDITS = [
    # ---- P1 BattleMenu.java ----
    (1, 'w', 'Fighter.getMagicValue', 'Fighter.getMagicInfoValue2'),
    (1, 'w', 'Fighter.getHeroValue', 'Fighter.getHeroInfoValue2'),
    (1, 'w', 'Camera.cameraX', 'Camera.offsetX'),
    (1, 'w', 'Camera.cameraY', 'Camera.offsetY'),

    # ---- P2 ----
    (2, 'w', 'Camera.viewX', 'Camera.offsetX'),
    (2, 'w', 'Camera.viewY', 'Camera.offsetY'),

    # ---- P3: RoleData is Fighter's hero/weapon/item/magic getters; SaveData.hasRecord is hasRecord ----
    (3, 'w', 'RoleData.itemProperty', 'Fighter.getItemInfoValue2'),
    (3, 'w', 'RoleData.skillProperty', 'Fighter.getMagicInfoValue2'),
    (3, 'w', 'RoleData.equipValue', 'Fighter.getWeaponBaseValue'),
    (3, 'w', 'RoleData.attackWith', 'Fighter.addAttack'),
    (3, 'w', 'RoleData.defenseWith', 'Fighter.addDefense'),
    (3, 'w', 'RoleData.agilityWith', 'Fighter.addSpeed'),
    (3, 'w', 'RoleData.spiritWith', 'Fighter.addMagic'),
    (3, 'w', 'RoleData.baseStat', 'Fighter.getHeroInfoValue2'),
    (3, 'w', 'SaveData.hasRecord', 'hasRecord'),

    # ---- P5: shop group 0 is the item table, group 1 the weapon (equipment) table ----
    (5, 's1', 'below 3 are equipment (equipInfo). The rest are items, whose itemInfo category is',
              'below 3 are items (item table). The rest are equipment, whose weapon-table slot is'),
    (5, 'w', 'Fighter.itemCount', 'Fighter.weaponCount'),
    (5, 'w', 'Fighter.equipCount', 'Fighter.itemCount'),
    (5, 'w', 'Fighter.equipInfo', 'Fighter.getItemInfoValue2'),
    (5, 'w', 'Fighter.itemInfo', 'Fighter.getWeaponInfoValue'),
    (5, 'w', 'Fighter.itemName', 'Fighter.getNameByKind'),
    (5, 'w', 'Fighter.itemPrice', 'Fighter.getItemPrice'),
    (5, 'w', 'Fighter.levelStat', 'Fighter.getHeroInfoValue2'),
    (5, 'w', 'Fighter.skillInfo', 'Fighter.getMagicInfoValue2'),
    # experience: monster exp base scaled by monster level against the hero's level
    (5, 're', r'Fighter\.calcExp\((.*?), (getFighter2?\(i\))\.getDefense\(\)',
              r'Fighter.calcScaledValue(\1, \2.getAction()'),
    # kill bonus: the hero's accumulated kill value (stepCount) / 6
    (5, 're', r'Fighter\.bonusExp\((\w+\.fighters\[i\])\.typeId\)', r'Fighter.calcStepValue(\1.stepCount)'),
    (5, 's1', '.level = level;', '.action = level;'),
    (5, 'w', 'BackBuffer.graphics', 'Camera.bufferGraphics'),
    (5, 'w', 'BackBuffer.image', 'Camera.bufferImage'),
    (5, 'w', 'BackBuffer.release', 'Camera.reset'),

    # ---- P6 ----
    (6, 's', '.getHpValue()', '.getAction()'),
    (6, 's', '.getMpValue()', '.getMp()'),
    (6, 's', '.getAtkValue()', '.getMaxDamage()'),
    (6, 's', '.getDefValue()', '.getMinDamage()'),
    # drops are item ids; the last learned entry is a magic id
    (6, 'w', 'Fighter.getMagicName', 'Fighter.getItemName2'),
    (6, 'w', 'Fighter.getItemName', 'Fighter.getMagicName2'),
    (6, 's1', '(enemySlot).rank', '(enemySlot).heroRow'),
    (6, 's1', '.getCapturePower()', '.getAction()'),
    (6, 's1', '.getResistance()', '.getAction()'),
    (6, 'w', 'Fighter.recruitChance', 'Fighter.calcHitChance'),
    (6, 's', '.setTurnDone(', '.setSelected('),
    (6, 's1', '.setAction(5, true)', '.playAction(5, true)'),
    (6, 's1', '.getCurrentMp()', '.getMp()'),
    (6, 's1', '.getApproachX(', '.getAttackX('),
    (6, 's', '.getX()', '.getPosX()'),
    (6, 's', '.getY()', '.getPosY()'),
    (6, 's', '.moveToTarget(', '.setTarget('),
    (6, 'w', 'Fighter.rollDamageTier', 'Fighter.rollSkillTier'),
    (6, 'w', 'Fighter.magicInfo', 'Fighter.getMagicInfoValue2'),
    (6, 'w', 'Fighter.itemInfo', 'Fighter.getItemInfoValue2'),
    (6, 's1', 'fighter.lastItem', 'fighter.rank'),
    (6, 's', '.effectIds[', '.slotIds['),
    (6, 's', '.effectTurns[', '.slotCounts['),
    (6, 's', '.effectSources[', '.slotTargets['),
    (6, 's', '.effectSprites[', '.slotOwners['),
    (6, 's', '.effectChains[', '.slotStates['),
    (6, 's', '.effectHostile[', '.pendingDamage['),
    (6, 's', 'fighter.unit.id', 'fighter.unit.typeId'),
    (6, 's', 'fighter.clearStatus()', 'fighter.setActionType(-1)'),
    # battle buffs and debuffs live in the fields the damage code reads and releaseSlot clears
    (6, 's1', 'fighter.attackBonus = 20', 'fighter.turnTimer0 = 20'),
    (6, 's', 'fighter.defenseBonus = ', 'fighter.turnTimer1 = '),
    (6, 's1', 'fighter.hitBonus = 20', 'fighter.turnTimer2 = 20'),
    (6, 's', 'fighter.dodgeBonus = ', 'fighter.turnTimer3 = '),
    (6, 's1', '// Halves base speed as a penalty. For example, baseSpeed 9 gives a bonus of -4.\n'
              '                fighter.speedBonus = -(fighter.baseSpeed >> 1);',
              '// Halves base crit as a penalty. For example, baseCrit 9 gives -4.\n'
              '                fighter.critBuffTimer = -(fighter.baseCrit >> 1);'),
    (6, 's1', '// Misses are set to the remainder of the hit rate. For example, hitRate 85 gives\n'
              '                // missRate 15.\n'
              '                fighter.missRate = 100 - fighter.hitRate;',
              '// Dodge is raised to 100. For example, baseDodge 15 gets 85 added.\n'
              '                fighter.dodgeBuffTimer = 100 - fighter.baseDodge;'),
    # cure items
    (6, 're', r'fighter\.hasStatus\((\d+)\)\) \{\n((?:\s*fighter\.turnReady = true;\n)?\s*)fighter\.setStatusTimer\(0\)',
              r'fighter.hasSlot(\1)) {\n\2fighter.setStatusTimer(\1, 0)'),
    (6, 's', 'fighter.clearEffectSlot(', 'fighter.releaseSlot('),
    (6, 's', 'fighter.setStatusMark(', 'fighter.setActionType('),
    # growth items: percent of the table value, added to the max and to the bonus kept in shiftX/shiftY
    (6, 's1', 'fighter.baseHp * 5', 'Fighter.getHeroInfoValue2(fighter.heroRow, fighter.action, 1) * 5'),
    (6, 's1', 'fighter.baseHp += gain;', 'fighter.moveX(gain);'),
    (6, 's1', 'fighter.addMaxHp(gain);', 'fighter.maxHp += gain;'),
    (6, 's1', 'fighter.baseMp * 5', 'Fighter.getHeroInfoValue2(fighter.heroRow, fighter.action, 2) * 5'),
    (6, 's1', 'fighter.baseMp += gain;', 'fighter.moveY(gain);'),
    (6, 's1', 'fighter.addMaxMp(gain);', 'fighter.maxMp += gain;'),
    (6, 's', 'fighter.screenX, fighter.screenY', 'fighter.posX, fighter.posY'),

    # ---- P7 ----
    (7, 's', 'attacker.unit.id', 'attacker.unit.typeId'),

    # ---- P8: the original getter names ----
    (8, 'w', 'Fighter.getMagicName', 'Fighter.getMagicName2'),
    (8, 'w', 'Fighter.getMagicInfoValue', 'Fighter.getMagicInfoValue2'),
    (8, 'w', 'Fighter.getItemName', 'Fighter.getItemName2'),
    (8, 'w', 'Fighter.getItemInfoValue', 'Fighter.getItemInfoValue2'),
    (8, 'w', 'Fighter.getWeaponName', 'Fighter.getWeaponName2'),
    (8, 'w', 'Fighter.getAwardInfoValue', 'Fighter.getAwardInfoValue2'),
    (8, 'w', 'Camera.cameraX', 'Camera.offsetX'),
    (8, 'w', 'Camera.cameraY', 'Camera.offsetY'),

    # ---- P9 ----
    (9, 'w', 'Options.setEnabled', 'Sound.setEnabled'),

    # ---- P10: the revive purchase on the battle fighters ----
    (10, 's', '.setHp(10000)', '.changeHp(10000)'),
    (10, 's', '.setMp(10000, false)', '.changeMp(10000, false)'),
    (10, 's1', '.refresh();', '.handleHpState();'),
]
