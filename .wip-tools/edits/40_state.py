# H-state (issue 4): Game (P3) and World (P5) are GameState; one name for each GameState value.
EDITS = [
    # P1: the eight Fighters are the battle's fighters; the selected role's x, y
    (1, 's', 'GameState.heroes', 'GameState.fighters'),
    (1, 's', 'GameState.slotIndex', 'GameState.teamOrder'),
    (1, 's', 'selectedRole.maxHp', 'selectedRole.x'),
    (1, 's', 'selectedRole.lowHpLimit', 'selectedRole.y'),
    # P3: Game is GameState; its queued event, done flags, player and companion list
    (3, 's', 'Game.eventId', 'GameState.pendingScreen'),
    (3, 's', 'Game.switchMap', 'GameState.setEventState'),
    (3, 's', 'Game.isEventDone', 'GameState.checkFlag'),
    (3, 's', 'Game.player', 'GameState.leader'),
    (3, 's', 'Game.party', 'GameState.teamOrder'),
    (3, 'w', 'Game', 'GameState'),
    # P5: World is GameState; the interaction is the event being run
    (5, 's', 'World.interactionId', 'GameState.sceneId'),
    (5, 'w', 'World', 'GameState'),
    # FighterSet is the class that holds the fighters
    (5, 'w', 'FighterSet', 'GameState'),
    (6, 'w', 'FighterSet', 'GameState'),
    (7, 'w', 'FighterSet', 'GameState'),
    (8, 'w', 'FighterSet', 'GameState'),
    # P6/P7 name the same target queries otherwise; a unit's kind is its action (5 defends)
    (6, 's', 'GameState.previousHero', 'GameState.previousTarget'),
    (6, 's', 'GameState.nextHero', 'GameState.nextTarget'),
    (7, 's', '.unit.kind', '.unit.state'),
    (7, 's', 'GameState.firstActiveFighter', 'GameState.firstFighterOf'),
    (7, 's', 'GameState.findLinkedFighter', 'GameState.nextTarget'),
    (7, 's', 'GameState.pickTarget', 'GameState.randomFighterOf'),
    # P8: party size; the music choice reads the leader's encounter value 0
    (8, 's', 'GameState.teamSize', 'GameState.partySize'),
    (8, 's', 'GameState.menuState.getFlag', 'GameState.leader.valueAt'),
    # P9: the first companion's sprite, the player, the queued event, the saved counter
    (9, 's', 'GameState.heroes', 'GameState.party'),
    (9, 's', 'GameState.heroIds', 'GameState.teamOrder'),
    (9, 's', 'GameState.player', 'GameState.leader'),
    (9, 's', 'GameState.nextScene', 'GameState.pendingScreen'),
    (9, 's', 'GameState.gold', 'GameState.stateTime'),
]
