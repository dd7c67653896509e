/*
 * Holds one combatant's battle state (hp, mp, stats, buffs and five timed effect slots) bound to a
 * GameState unit, together with static lookup tables and battle formulas shared by every fighter.
 * The static load methods read hero, monster, magic, item, weapon and award tables from binary
 * resources, and the get methods index those flat arrays, logging and returning a fallback value
 * when an index falls outside them or a table is still null. initialize binds a unit and calls
 * loadStats, which fills attack, defense, speed and magic from the monster table or from the hero
 * table plus equipment bonuses. After that, update runs each frame to pick poses and settle
 * hit-or-miss rolls, while changeHp, changeMp and takeDamage clamp the pools and switch the
 * fighter between active and inactive. Effect slots are shared by parallel per-slot arrays, and
 * turnSlots links each buff kind to the slot that releaseSlot must clear.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances are reused across battles: reset detaches the unit, and initialize rebinds it and
 * overwrites all battle state.
 */
public class Fighter {
    public int level;
    /**
     * A value of -1 hides the icon in draw; any other value picks an entry group in BattleMenu's
     * state icon position table.
     */
    public int statusMark;
    public int attack;
    public int attackBonus;
    /**
     * level starts equal to this value, and isReady reports true only once level has climbed above
     * it.
     */
    public int baseLevel;
    public int baseCrit;
    public int baseDodge;
    public boolean magicDoubled;
    public int critBuff;
    public int defense;
    public int defenseBonus;
    public int dodgeBuff;
    public boolean learnedMagic;
    /**
     * For monsters this is the row into monsterStats and monsterNames; otherwise it is the row
     * into heroNames, BattleMenu.equipment and the hero table.
     */
    public int heroRow;
    public int hp;
    /**
     * Flat table filled by loadHeroInfo; getHeroInfoValue reads it with 9 columns per level row
     * and heroStatsStride level rows per hero.
     */
    public static int[] heroStats;
    public static short[] itemStats;
    public static short[] magicStats;
    public static short[] weaponStats;
    public static short[] monsterStats;
    /**
     * Only the monster path of loadStats sets this, so for other fighters it keeps whatever it
     * held before.
     */
    public int goldReward;
    public int maxHp;
    public int maxMp;
    /**
     * Each of the 11 entries holds a slot index from 0 to 4, or -1 when unused. releaseSlot maps
     * them to effects: 0 to 3 use attackBuff to magicDefenseBuff, 4 is critBuff, 5 is
     * dodgeBuff plus evading, 6 is magicImmune, 7 is absorbing, 8 is turnReady, 9 is attackDoubled and
     * 10 is magicDoubled.
     */
    public int turnSlots[] = new int[11];
    public int expReward;
    public int mp;
    public String name;
    /**
     * Per-slot effect id, with -1 marking a free slot; the arrays from pendingDamage to
     * effectSources run parallel to it, all indexed by slot 0 to 4.
     */
    public int effectIds[] = new int[5];
    public int lastMagicId;
    public int speed;
    public int magic;
    public int speedBonus;
    public int magicBonus;

    public GameState unit;
    public boolean active;        // whether fighter is alive/active
    public boolean turnReady;
    public boolean attackDoubled;

    /**
     * A value of -1 means the slot holds no pending damage; clearPendingDamage and
     * clearAllPendingDamage write that value.
     */
    public int[] pendingDamage = new int[5];
    public int[] effectTurnsLeft = new int[5];
    public int[] effectSprites = new int[5];
    public int[] effectChains = new int[5];
    public int[] effectSources = new int[5];
    public boolean turnDone;
    /**
     * Set by loadStats to 30 percent of maxHp, rounded down. With maxHp 250 it is 75, so a fighter
     * that is not a monster takes pose 7 at 74 hp and below.
     */
    public int lowHpLimit;
    /**
     * Two strings per magic: the name at 2*id and the description at 2*id+1.
     */
    public static String[] magicStrings;
    public static String[] itemStrings;
    public static String[] weaponStrings;
    public static String[] monsterNames;

    /**
     * hpBonus and mpBonus only accumulate through addHpBonus and addMpBonus.
     */
    public int hpBonus;
    public int mpBonus;
    public int killExp;

    /**
     * Battle position used for float texts, damage effects, getAttackX and attack movement steps.
     */
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    /**
     * Index into GameState.fighters whose dodge chance update uses when it resolves a hit.
     */
    public int targetSlot;
    public static String[] heroNames;
    /**
     * These counts are written by the matching load methods; each stat count is the number of
     * numeric columns per record.
     */
    public static int weaponCount;
    public static int itemCount;
    public static int magicCount;
    public static int weaponStatCount;
    public static int itemStatCount;
    public static int magicStatCount;
    public static int heroStatsStride;
    public static int monsterCount;
    public static int monsterStatCount;

    public void setStatusMark(int statusMark) {
        this.statusMark = statusMark;
    }

    public void draw(Graphics graphics, Image icons) {
        if (this.statusMark == -1) {
            return;
        }
        // blink alternates between 0 and 1 with the frame count, and each icon uses 4 entries in the
        // position table. For statusMark 2 the index is 8 on even ticks and 48 on odd ticks. The
        // shift binds looser than +, so the odd case is (statusMark + 10) * 4.
        int blink = BattleMenu.frameCount % 2;
        int iconIdx;
        if (blink == 0) {
            iconIdx = this.statusMark << 2;
        } else {
            iconIdx = this.statusMark + 10 << 2;
        }
        int srcX = BattleMenu.getStateIconPos(iconIdx);
        int srcY = BattleMenu.getStateIconPos(iconIdx + 1);
        int width = BattleMenu.getStateIconPos(iconIdx + 2);
        int height = BattleMenu.getStateIconPos(iconIdx + 3);
        // The icon sits at the unit's x and below its frame box top by 10 pixels, both relative to
        // the camera, and shifts by one pixel on odd ticks so it appears to jitter.
        GameCanvas.drawRegion(this.unit.x - blink - Camera.offsetX, this.unit.y + this.unit.getFrameBox()[1] + 10 - blink - Camera.offsetY, width, height, srcX, srcY, icons, graphics);
    }

    public Fighter() {
        // heroNames is static and built once from text ids 123 to 127, so every later instance
        // reuses the same five strings.
        if (heroNames == null) {
            heroNames = new String[]{GameCanvas.getText(123),GameCanvas.getText(124),GameCanvas.getText(125),GameCanvas.getText(126),GameCanvas.getText(127)};
        }
    }

    // Per monster: pairs of (magic type, weight)
    public static final byte[][] monsterMagicTable = {
        {7, 0},
        {7, 0},
        {2, 30},
        {8, 10},
        {3, 20},
        {3, 40, 5, 10},
        {8, 20},
        {24, 10},
        {4, 15},
        {4, 10},
        {5, 30, 24, 10},
        {13, 10},
        {24, 10, 3, 40},
        {13, 10},
        {25, 5, 1, 20, 0, 2},
        {13, 10},
        {8, 15, 4, 30},
        {7, 10},
        {7, 15, 5, 15, 0, 2},
        {8, 10},
        {6, 10, 1, 15, 2, 15, 0, 2},
        {2, 10},
        {5, 10},
        {13, 10},
        {26, 70, 18, 10, 2, 15, 16, 5},
        {27, 70, 6, 10, 5, 20},
        {28, 50, 9, 15, 3, 30, 16, 5},
        {29, 70, 13, 10, 4, 20},
        {18, 10, 6, 10},
        {2, 13, 3, 13, 4, 13, 5, 13, 24, 5, 6, 5, 8, 5, 9, 4, 18, 3, 0, 5},
        {2, 13, 3, 13, 4, 13, 5, 13, 24, 5, 6, 5, 8, 5, 9, 4, 18, 3, 0, 5},
        {2, 10},
        {5, 10},
        {3, 10},
        {8, 10},
        {7, 10}
    };
    /**
     * attackBuff to magicDefenseBuff belong to turnSlots entries 0 to 3 and are zeroed when those
     * entries are released.
     */
    public int attackBuff;
    /**
     * loadStats zeroes this only for fighters that are not monsters; addRage raises it without any
     * limit.
     */
    public int rage;
    public int defenseBuff;
    public int magicAttackBuff;
    public int magicDefenseBuff;
    /**
     * magicImmune, absorbing and evading are cleared by initialize and by releaseSlot through
     * turnSlots entries 6, 7 and 5.
     */
    public boolean magicImmune;
    public boolean absorbing;
    public boolean evading;



    /**
     * With unit null, playAction and update return at once until initialize binds a new unit.
     */
    public void reset() {
        this.unit = null;
        this.active = false;
    }

    /** Main init: called when either party member spawns in-battle. */
    public void initialize(GameState unit, int baseLevel, int hp, int mp, int expReward, int maxHp, int maxMp, int posX, int posY) {
        this.unit = unit;
        this.baseLevel = baseLevel;
        this.level = this.baseLevel;
        this.hp = hp;
        this.mp = mp;
        this.maxHp = maxHp;
        this.maxMp = maxMp;
        this.expReward = expReward;
        this.posX = posX;
        this.posY = posY;
        // The unit's drawn position includes the camera offset, while posX and posY stay in battle
        // coordinates.
        unit.x = posX + Camera.offsetX;
        unit.y = posY + Camera.offsetY;
        this.active = true;
        this.turnReady = true;
        this.magicImmune = false;
        this.absorbing = false;
        this.turnDone = false;
        this.evading = false;
        this.learnedMagic = false;
        this.attackDoubled = false;
        this.magicDoubled = false;
        if (isMonsterId(unit.typeId)) {
            // typeIds 51 to 54 give rows 0 to 3 into heroNames and BattleMenu.equipment. Monster
            // ids are offset from GameState.firstMonsterId instead.
            this.heroRow = this.unit.typeId - GameState.firstMonsterId;
        } else {
            this.heroRow = this.unit.typeId - 51;
        }
        if (isMonsterId(unit.typeId)) {
            this.name = getMonsterName(this.heroRow);
        } else {
            this.name = heroNames[this.heroRow];
        }
        // On the isMonsterId path, loadStats overwrites hp, mp, maxHp, maxMp, baseLevel, level and
        // expReward with table values, so the passed arguments only survive on the other path. It
        // must run after heroRow is set and after level is copied from baseLevel, because the
        // hero table is read with level as its row.
        this.loadStats();
        // All five effect slots lose their ids, timers, sprites, chains and sources before the new
        // battle starts.
        for (int j = 0; j < 5; j++) {
            this.clearSlot(j);
        }
        // This runs before turnSlots is reset further down. Any status still tied to slot 0 from
        // the previous use of this object gets its flag cleared here, and slot 0 always forces
        // statusMark -1 and turnReady true.
        this.releaseSlot(0);
        this.clearAllPendingDamage();
        // A fighter arriving with 0 hp, such as one already knocked out, starts inactive and
        // replays action 3 from its first frame.
        if (this.hp <= 0) {
            this.active = false;
            this.playAction(3, true);
        }
        // Called after releaseSlot, so the icon is hidden whatever state the slot release left
        // behind.
        this.setStatusMark(-1);
        this.killExp = 0;
        // Setting every turnSlots entry to -1 unlinks all buff kinds, since releaseSlot never
        // passes a negative slot to these comparisons.
        for (int i1 = 0; i1 < this.turnSlots.length; ++i1) {
            this.turnSlots[i1] = -1;
        }
        this.attackBuff = 0;
        this.defenseBuff = 0;
        this.magicAttackBuff = 0;
        this.magicDefenseBuff = 0;
        this.critBuff = 0;
        this.dodgeBuff = 0;
    }

    /**
     * This compares slot ids stored in effectIds, not slot positions.
     */
    public boolean hasEffect(int slot) {
        // Free slots hold id -1, so hasEffect(-1) returns true whenever any slot is empty.
        for (int i = 0; i < 5; ++i) {
            if (this.effectIds[i] != slot) continue;
            return true;
        }
        return false;
    }

    public void setTurnDone(boolean turnDone) {
        this.turnDone = turnDone;
    }

    /**
     * Only negative slots are skipped, so callers must pass 0 to 4 to stay inside the five-entry
     * arrays.
     */
    public void clearSlot(int slot) {
        if (slot < 0) {
            return;
        }
        this.effectTurnsLeft[slot] = 0;
        this.effectSources[slot] = -1;
        this.effectIds[slot] = -1;
        this.effectSprites[slot] = -1;
        this.effectChains[slot] = -1;
    }

    public void clearPendingDamage(int slot) {
        // Unlike clearSlot, this bounds-checks both ends, so a slot of 5 or more is quietly
        // ignored.
        if (slot < 0 || slot >= this.pendingDamage.length) {
            return;
        }
        this.pendingDamage[slot] = -1;
    }

    public void clearAllPendingDamage() {
        for (int slot = 0; slot < 5; ++slot) {
            this.pendingDamage[slot] = -1;
        }
    }

    /** Full buff-state clear per slot. A negative slot is ignored, as in clearSlot. */
    public void releaseSlot(int slot) {
        // Each turnSlots comparison below is independent, so one slot linked to several buff kinds
        // ends all of them in a single call.
        if (slot < 0) {
            return;
        }
        this.clearSlot(slot);
        this.clearPendingDamage(slot);
        if (slot == this.turnSlots[0]) {
            this.attackBuff = 0;
            this.turnSlots[0] = -1;
        }
        if (slot == this.turnSlots[1]) {
            this.defenseBuff = 0;
            this.turnSlots[1] = -1;
            // Entries 1 and 3 hide the icon only if statusMark is 0, while entries 4 and 8 hide it
            // unconditionally.
            if (this.statusMark == 0) {
                this.setStatusMark(-1);
            }
        }
        if (slot == this.turnSlots[2]) {
            this.magicAttackBuff = 0;
            this.turnSlots[2] = -1;
        }
        if (slot == this.turnSlots[3]) {
            this.magicDefenseBuff = 0;
            this.turnSlots[3] = -1;
            if (this.statusMark == 0) {
                this.setStatusMark(-1);
            }
        }
        if (slot == this.turnSlots[4]) {
            this.critBuff = 0;
            this.setStatusMark(-1);
            this.turnSlots[4] = -1;
        }
        if (slot == this.turnSlots[5]) {
            this.dodgeBuff = 0;
            this.evading = false;
            this.turnSlots[5] = -1;
        }
        if (slot == this.turnSlots[6]) {
            this.magicImmune = false;
            this.turnSlots[6] = -1;
        }
        if (slot == this.turnSlots[7]) {
            this.absorbing = false;
            this.turnSlots[7] = -1;
        }
        if (slot == this.turnSlots[8]) {
            this.turnReady = true;
            this.turnSlots[8] = -1;
            this.setStatusMark(-1);
        }
        if (slot == this.turnSlots[9]) {
            this.attackDoubled = false;
            this.turnSlots[9] = -1;
        }
        if (slot == this.turnSlots[10]) {
            this.magicDoubled = false;
            this.turnSlots[10] = -1;
        }
        // Slot 0 always shows the icon as hidden and restores turnReady, even when no turnSlots
        // entry points to it.
        if (slot == 0) {
            this.setStatusMark(-1);
            this.turnReady = true;
        }
    }

    /** Sets the remaining turns of every slot that holds the effect id. */
    public void setStatusTimer(int id, int turns) {
        // Every matching slot is updated, so an effect placed in two slots gets the same timer in
        // both.
        for (int i = 0; i < 5; ++i) {
            if (this.effectIds[i] == id) {
                this.effectTurnsLeft[i] = turns;
            }
        }
    }

    /**
     * Readies the fighter for its next turn and hides the status icon together.
     */
    public void resetTurn() {
        this.turnReady = true;
        this.setStatusMark(-1);
    }

    public void playAction(int action, boolean restart) {
        // With no unit bound, there is nothing to animate, so the request is dropped.
        if (this.unit == null) {
            return;
        }
        // For heroes, the idle action 0 becomes 7 while hp is below lowHpLimit, so the
        // low-hp pose persists.
        if (!Fighter.isMonsterId(this.unit.typeId) && action == 0 && this.hp < this.lowHpLimit) {
            action = 7;
        }
        // restart is passed through, so callers decide whether an action already playing starts
        // again from its first frame.
        this.unit.setAction(action, restart);
    }

    /**
     * addHpBonus and addMpBonus both accept negative amounts, which lower the running total.
     */
    public void addHpBonus(int amount) {
        this.hpBonus += amount;
    }

    public void addMpBonus(int amount) {
        this.mpBonus += amount;
    }

    /**
     * Only heroes change pose with hp: 0 at or above lowHpLimit, 7 below it, and 3 at
     * 0. unit must be non-null here.
     */
    public void handleHpState() {
        // Monsters keep whatever action they have; the three branches split hp into normal, low
        // and zero ranges for everyone else.
        if (!Fighter.isMonsterId(this.unit.typeId)) {
            if (this.hp >= this.lowHpLimit) {
                this.playAction(0, false);
            } else if (this.hp > 0) {
                this.playAction(7, false);
            } else {
                this.playAction(3, true);
            }
        }
    }

    public static boolean isMonsterId(int id) {
        // Every typeId at or above GameState.firstMonsterId counts as a monster, and all lower ids
        // take the hero paths in this class.
        return id >= GameState.firstMonsterId;
    }

    public void loadStats() {
        // Monster stats come from fixed columns 36 to 46 of the monster's row, and hp and mp also
        // become maxHp and maxMp, so a monster always starts at full.
        if (Fighter.isMonsterId(this.unit.typeId)) {
            this.attack = Fighter.getMonsterStat(this.heroRow, 41);
            this.defense = Fighter.getMonsterStat(this.heroRow, 42);
            this.speed = Fighter.getMonsterStat(this.heroRow, 43);
            this.magic = Fighter.getMonsterStat(this.heroRow, 44);
            this.hp = Fighter.getMonsterStat(this.heroRow, 39);
            this.mp = Fighter.getMonsterStat(this.heroRow, 40);
            this.baseCrit = Fighter.getMonsterStat(this.heroRow, 45);
            this.baseDodge = Fighter.getMonsterStat(this.heroRow, 46);
            this.baseLevel = Fighter.getMonsterStat(this.heroRow, 36);
            this.level = this.baseLevel;
            this.expReward = Fighter.getMonsterStat(this.heroRow, 37);
            this.goldReward = Fighter.getMonsterStat(this.heroRow, 38);
            this.maxHp = this.hp;
            this.maxMp = this.mp;
        } else {
            this.rage = 0;
            // BattleMenu.equipment columns 0 to 3 feed the attack, defense, magic and speed bonuses in that
            // order.
            this.attackBonus = Fighter.getWeaponBaseValue(BattleMenu.equipment[this.heroRow][0]);
            this.defenseBonus = Fighter.getWeaponBaseValue(BattleMenu.equipment[this.heroRow][1]);
            this.magicBonus = Fighter.getWeaponBaseValue(BattleMenu.equipment[this.heroRow][2]);
            this.speedBonus = Fighter.getWeaponBaseValue(BattleMenu.equipment[this.heroRow][3]);
            // On this path the hero table is read with the current level as its row, using
            // columns 3 to 8.
            this.attack = Fighter.addAttack(Fighter.getHeroInfoValue(this.heroRow, this.level, 3), this.attackBonus);
            this.defense = Fighter.addDefense(Fighter.getHeroInfoValue(this.heroRow, this.level, 4), this.defenseBonus);
            this.speed = Fighter.addSpeed(Fighter.getHeroInfoValue(this.heroRow, this.level, 5), this.speedBonus);
            this.magic = Fighter.addMagic(Fighter.getHeroInfoValue(this.heroRow, this.level, 6), this.magicBonus);
            this.baseCrit = Fighter.getHeroInfoValue(this.heroRow, this.level, 7);
            this.baseDodge = Fighter.getHeroInfoValue(this.heroRow, this.level, 8);
        }
        // Both paths end here, so lowHpLimit always tracks the maxHp in force after loading; a
        // maxHp of 3 gives 90 / 100 = 0.
        this.lowHpLimit = 30 * this.maxHp / 100;
    }

    public int getAttack() {
        return this.attack;
    }

    // Getters
    public int getDefense() { return defense; }
    public int getSpeed()   { return speed;   }
    public int getMagic()   { return magic;   }
    // 暴击: base crit + buff bonus
    public int getCritChance()  { return baseCrit + critBuff; }
    // 闪避: base dodge + buff bonus
    public int getDodgeChance() { return baseDodge + dodgeBuff; }

    /**
     * Damage passes a negative n; the result is clamped to 0 to maxHp.
     */
    public void changeHp(int n) {
        int oldHp=this.hp;
        this.hp+=n;
        if (this.hp<=0) {
            this.hp=0;
        } else if (this.hp>=this.maxHp) {
            this.hp=this.maxHp;
        }
        // A fighter knocked out but raised above 0 becomes active again, and handleHpState picks
        // its pose from the new hp.
        if (!this.active && this.hp>0) {
            this.active=true;
            this.handleHpState();
        }
        // n is reused to hold the real gain, so the float text shows only what was added: hp 90 of
        // 100 healed by 30 shows "+10", and losses show nothing.
        if ((n=this.hp-oldHp)>0) {
            BattleMenu.addFloatText("+"+n,this.posX,this.posY,0xff0000);
        }
    }

    /**
     * Same clamp as changeHp. The text appears only when showText is true and mp actually rose.
     */
    public void changeMp(int n, boolean showText) {
        // Unlike changeHp, this never changes active or the pose.
        int oldMp=this.mp;
        this.mp+=n;
        if (this.mp<=0) {
            this.mp=0;
        } else if (this.mp>=this.maxMp) {
            this.mp=this.maxMp;
        }
        if ((n=this.mp-oldMp)>0 && showText) {
            BattleMenu.addFloatText("+"+n, this.posX, this.posY, 255);
        }
    }

    /**
     * The stored targetY is one more than the argument, and update adds one again when placing the
     * unit, so the unit ends two pixels below the passed y.
     */
    public void setTarget(int targetSlot, int targetX, int targetY, int action, boolean flash) {
        this.targetSlot = targetSlot;
        this.targetX = targetX;
        this.targetY = targetY + 1;
        this.playAction(action, true);
        // Step values use the unadjusted target and truncate toward zero: posX 100, targetX 40 and
        // 10 frames give stepX -6.
        if (action == 6 && this.unit.typeId != 53) {
            // step per frame so the move spans the action's frame count
            int n4 = GameState.frameCounts[action];
            this.unit.stepX = (targetX - this.posX) / n4;
            this.unit.stepY = (targetY - this.posY) / n4;
        }
    }

    public int getPosX() {
        return this.posX;
    }

    public int getPosY() {
        return this.posY;
    }

    /**
     * side 0 gives a point 70 pixels to the left of posX, and any other side gives a point 70
     * pixels to the right.
     */
    public int getAttackX(int side) {
        int offset;
        if (side == 0) {
            offset = - 70;
        } else {
            offset = 70;
        }
        return this.posX + offset;
    }

    public int getHp() {
        return this.hp;
    }

    public int getMaxHp() {
        return this.maxHp;
    }

    public int getMaxMp() {
        return this.maxMp;
    }

    public int getMp() {
        return this.mp;
    }

    public int getBaseLevel() {
        return this.baseLevel;
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * This is true only when the fighter is active and level has grown beyond baseLevel.
     */
    public boolean isReady() {
        // Both conditions must hold, so an inactive fighter never counts as ready, whatever its
        // level.
        if (this.active && this.level > this.baseLevel) {
            return true;
        }
        return false;
    }

    public int getExpReward() {
        return this.expReward;
    }

    public int getGoldReward() {
        return this.goldReward;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Only unit states 0, 7 and 1 are handled; in any other state the fighter does nothing for
     * that frame.
     */
    public void update() {
        if (this.unit == null) {
            return;
        }
        if (!this.active) {
            return;
        }
        switch (this.unit.state) {
            case 0:
            case 7: {
                // In idle states the pose follows hp each frame, and a fighter at 0 hp becomes
                // inactive, which makes later updates return early.
                this.handleHpState();
                if (this.getHp() <= 0) {
                    this.playAction(3, true);
                    this.active = false;
                }
                this.unit.x = this.getPosX();
                this.unit.y = this.getPosY();
                break;
            }
            case 1: {
                // While attacking, the unit is held at the target point until its animation
                // finishes, and only then is the hit decided.
                this.unit.x = this.targetX;
                this.unit.y = this.targetY + 1;
                if (!this.unit.isAnimationDone()) break;
                // The attacker's crit chance and the target's dodge chance feed calcMissChance:
                // crit 10 and dodge 5 give 15 + 5 - 10 = 10, so chance is 90 and a roll of 90 or
                // more shows the miss text.
                int hitRate=Fighter.calcMissChance(this.getCritChance(),GameState.fighters[this.targetSlot].getDodgeChance());
                int chance=Fighter.complementChance(hitRate);
                if (GameCanvas.randomInt(100)>=chance) {
                    // The miss text, id 66, is drawn in red 40 pixels above the target, in
                    // camera-relative coordinates.
                    BattleMenu.addFloatText(GameCanvas.getText(66), GameState.fighters[targetSlot].getPosX()-Camera.offsetX, GameState.fighters[targetSlot].getPosY()-Camera.offsetY-40, 16711680);
                } else {
                    // A target whose unit is in state 5 gets hit animation 3, otherwise 0. Target
                    // slots below 4 pass BattleMenu.selectedSlot, and higher slots pass
                    // BattleMenu.activeHero.
                    BattleMenu.playHitAnim(BattleMenu.getFighter(this.targetSlot).unit.state==5?3:0,this.targetSlot<4?BattleMenu.selectedSlot:BattleMenu.activeHero,this.targetSlot,this.targetSlot<4,0);
                }
                break;
            }
        }
    }

    /**
     * addRage accepts negative n, which lowers rage.
     */
    public void addRage(int n) {
        this.rage+=n;
    }

    /**
     * The returned value is what was really removed: hp 30 hit for 50 loses 30, returns 30 and
     * becomes inactive.
     */
    public int takeDamage(int damage) {
        int realDamage = damage;
        if (this.hp >= realDamage) {
            this.hp -= realDamage;
        } else {
            realDamage = this.hp;
            this.hp = 0;
        }
        if (this.hp <= 0) {
            this.hp = 0;
            this.playAction(3, true);
            this.active = false;
        }
        // The damage effect appears 30 pixels above the fighter even when the real damage is 0.
        BattleMenu.addEffect(this.posX, this.posY - 30, realDamage);
        return realDamage;
    }

    // ================================================================
    // === Static pure-math battle formula functions ===
    // ================================================================

    /** Escape chance: baseRate(20) + (level - enemyLevel). */
    public static int calcEscapeChance(int level, int enemyLevel) {
        // There is no clamp, so the result can be negative or above 100. Level 30 against enemy
        // level 25 gives 25.
        return 20 + (level - enemyLevel);
    }

    /** Adds attacker's attack with weapon attack bonus. */
    public static int addAttack(int attack, int weaponBonus) {
        return attack + weaponBonus;
    }

    /** Adds defender's defense with armor defense bonus. */
    public static int addDefense(int defense, int armorBonus) {
        return defense + armorBonus;
    }

    /** Basic melee damage: base = (atk-def)*2 + atk*rand(-5,5)/100.
     *  Returns: if (atk<=def) 1; else {base=(atk-def)*2; var=max(1, atk*rand/100); return (base+var<1)?1:base+var} */
    public static int calcDamage(int attack, int defense) {
        // With attack 50 and defense 30, base is 20; a roll of 5 gives variance 50 * 5 / 100 = 2
        // and damage 42, while any roll giving variance below 1 yields 41.
        int base = attack - defense;
        if (base <= 0) {
            return 1;
        }
        int variance = attack * GameCanvas.randomInt(-5, 5) / 100;
        if (variance < 1) {
            variance = 1;
        }
        int dmg = base * 2 + variance;
        if (dmg < 1) {
            dmg = 1;
        }
        return dmg;
    }

    /** Adds attacker's speed with weapon speed bonus. */
    public static int addSpeed(int speed, int weaponSpeed) {
        return speed + weaponSpeed;
    }

    /** Adds attacker's magic with magic bonus. */
    public static int addMagic(int magic, int magicBonus) {
        return magic + magicBonus;
    }

    /** Skill/magic damage: base = (atk-def)*4*skillPower/100 + atk*rand(-5,5)/100.
     *  Returns: {base=(atk-def)*4*skillPower/100; var=max(1, atk*rand/100); dmg=base+var; return (dmg<1)?1:dmg} */
    public static int calcSkillDamage(int attack, int defense, int skillPower) {
        // No early return when attack does not exceed defense: attack 20, defense 40 and power 100
        // give -80 plus variance, which the final clamp raises to 1.
        int base = attack - defense;
        int variance = GameCanvas.randomInt(-5, 5) * attack / 100;
        if (variance < 1) {
            variance = 1;
        }
        // Multiplying before dividing keeps precision: attack 60, defense 20 and power 150 give 40
        // * 4 * 150 / 100 = 240 before variance.
        int dmg = base * 4 * skillPower / 100 + variance;
        if (dmg < 1) {
            dmg = 1;
        }
        return dmg;
    }

    /** delay = 15 + (defenderSpeed - attackerSpeed), min 0. */
    public static int calcMissChance(int attackerSpeed, int defenderSpeed) {
        // update passes crit and dodge chances here; a defender 20 below the attacker gives 15 -
        // 20 = -5, clamped to 0.
        int delay = 15 + (defenderSpeed - attackerSpeed);
        if (delay <= 0) {
            delay = 0;
        }
        return delay;
    }

    /** Complementary chance: 100 - chance. */
    public static int complementChance(int chance) {
        return 100 - chance;
    }

    /** Skill tier roll: rand(100) -> roll<5 -> 1, roll<7 -> 2, else 0. */
    public static int rollSkillTier() {
        // Rolls 0 to 4 give tier 1, rolls 5 and 6 give tier 2, and every other roll gives 0.
        int roll = GameCanvas.randomInt(100);
        if (roll < 5) {
            return 1;
        } else if (roll < 7) {
            return 2;
        }
        return 0;
    }

    /** Scaled value: (base/divisor) * ((val-ref)*10+100) / 100, min 1; divisor at least 1. */
    public static int calcExp(int base, int val, int ref, int divisor) {
        if (divisor < 1) {
            divisor = 1;
        }
        // base is divided first, so base 100, divisor 2, val 12 and ref 10 give 50 * 120 / 100 =
        // 60; val 10 or more below ref gives 0 or less, clamped to 1.
        int result = base / divisor * ((val - ref) * 10 + 100) / 100;
        if (result < 1) {
            result = 1;
        }
        return result;
    }

    /** Sub-unit step: value/6, min 1. */
    public static int calcBonusExp(int value) {
        // Integer division: 20 gives 3, and anything below 12 gives 1 after the clamp.
        int step = value / 6;
        if (step < 1) {
            step = 1;
        }
        return step;
    }

    public static void loadHeroInfo() {
        try {
            InputStream inputStream = "/heroInfo.bin".getClass().getResourceAsStream("/heroInfo.bin");
            // The header is two ints; the body holds their product in ints, and heroStatsStride is
            // the first header value divided by 4.
            int n = GameCanvas.readInt(inputStream);
            int n4 = GameCanvas.readInt(inputStream);
            Fighter.heroStatsStride = n / 4;
            Fighter.heroStats = new int[n * n4];
            for (n = 0; n < Fighter.heroStats.length; ++n) {
                Fighter.heroStats[n] = GameCanvas.readInt(inputStream);
            }
            inputStream.close();
            inputStream = null;
        }
        catch (Exception exc) {
            // An exception during reading leaves heroStats null or partly filled; getHeroInfoValue
            // then logs and returns 0 for indexes it cannot read.
            exc.printStackTrace();
        }
    }

    public static int getHeroInfoValue(int heroId, int row, int col) {
        // row is 1-based: heroId 1, stride 50, row 3 and col 4 give 450 + 18 + 4 = 472.
        int idx = heroStatsStride * 9 * heroId + (row - 1) * 9 + col;
        if (heroStats == null || idx < 0 || idx >= heroStats.length) {
            GameCanvas.log("Fighter getHeroInfoValue() Erroe 越界!!! " + heroId + " , " + row + " , " + col);
            return 0;
        }
        if (col == 0) {
            // Column 0 is scaled to 150 percent with integer division, so a stored 200 reads as
            // 300.
            return heroStats[idx] * 150 / 100;
        }
        return heroStats[idx];
    }

    public static void loadMonsterInfo() {
        try {
            InputStream inputStream = "/monsterInfo.bin".getClass().getResourceAsStream("/monsterInfo.bin");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // Each record is a UTF name followed by the column count minus 4 shorts, which becomes
            // monsterStatCount.
            int n2 = dataInputStream.readShort();
            int n3 = dataInputStream.readShort();
            Fighter.monsterCount = n2;
            Fighter.monsterStatCount = n3 - 4;
            Fighter.monsterNames = new String[n2];
            Fighter.monsterStats = new short[n2 * Fighter.monsterStatCount];
            int n7 = 0;
            for (int i = 0; i < n2; ++i) {
                Fighter.monsterNames[i] = dataInputStream.readUTF();
                for (int j = 0; j < Fighter.monsterStatCount; ++j) {
                    n3 = dataInputStream.readShort();
                    // Masking with 0xFFFF and casting back to short leaves the signed value
                    // unchanged.
                    Fighter.monsterStats[n7] = (short) ( n3 & 0xFFFF );
                    ++n7;
                }
            }
            inputStream.close();
            inputStream = null;
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public static String getMonsterName(int monsterId) {
        // monsterNames is assigned before monsterStats in the loader, so a non-null monsterStats
        // implies names exist; failures return the text "null".
        if (Fighter.monsterStats == null || monsterId < 0 || monsterId >= Fighter.monsterNames.length) {
            GameCanvas.log("Fighter getMonsterName() Erroe 越界!!!");
            return "null";
        }
        return Fighter.monsterNames[monsterId];
    }

    /** Get a single stat value from monsterInfo table by monster index and stat offset. */
    public static int getMonsterStat(int monsterId, int statOfs ) {
        // Only the flat index is bounded, so statOfs at or above monsterStatCount reads into the
        // next monster's row.
        int idx=monsterId*Fighter.monsterStatCount+statOfs;
        if (Fighter.monsterStats==null || idx<0 || idx>=Fighter.monsterStats.length) {
            GameCanvas.log("Fighter getMonsterRanValue() Erroe 越界!!!");
            return 0;
        }
        return Fighter.monsterStats[idx];
    }

    /** Pick the monster's drop columns (stat offsets 3..34).
     *  Gate (stat 35) <= 100: weighted random pick of a single column.
     *  Otherwise: all columns whose value is at least 100. */
    public static int[] pickMonsterDropIds(int monsterId) {
        // The result holds column numbers, not item ids. With gate at most 100 and weights 20 in
        // column 3 and 30 in column 7, a roll of 35 gives {7}.
        int roll = GameCanvas.randomInt(100);
        int gate = getMonsterStat(monsterId, 35);
        int cumulative = 0;
        // 32 is the number of columns from 3 to 34, so every listed column fits.
        int[] indexes = new int[32];
        int count = 0;
        for (int column = 3; column <= 34; ++column) {
            if (gate <= 100) {
                int weight = getMonsterStat(monsterId, column);
                if (weight != 0) {
                    cumulative += weight;
                    if (cumulative > roll) {
                        // weighted selection: first cumulative > roll wins
                        return new int[]{column};
                    }
                }
            } else if (getMonsterStat(monsterId, column) >= 100) {
                indexes[count++] = column;
            }
        }
        // null covers both a weighted roll that no cumulative weight exceeds and a list with no
        // column of 100 or more.
        if (count <= 0) {
            return null;
        }
        int[] result = new int[count];
        System.arraycopy(indexes, 0, result, 0, count);
        return result;
    }

    /** Load magicInfo.bin: per magic, first 2 columns are string name/info, remaining columns are shorts. */
    public static void loadMagicInfo() {
        try {
            InputStream stream = "/magicInfo.bin".getClass().getResourceAsStream("/magicInfo.bin");
            DataInputStream inputStream = new DataInputStream(stream);
            // The column count includes two UTF strings per record, so magicStatCount is two less
            // than it.
            int magicCount = inputStream.readShort();
            int statCount = inputStream.readShort();
            Fighter.magicCount = magicCount;
            Fighter.magicStatCount = statCount - 2;
            Fighter.magicStrings = new String[magicCount << 1];
            Fighter.magicStats = new short[Fighter.magicStatCount * magicCount];
            int strIndex = 0;
            int statIndex = 0;
            for (int m = 0; m < magicCount; ++m) {
                for (int s = 0; s < statCount; ++s) {
                    if (s < 2) {
                        Fighter.magicStrings[strIndex++] = inputStream.readUTF();
                    } else {
                        magicStats[statIndex++] = inputStream.readShort();
                    }
                }
            }
            stream.close();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public static String getMagicName(int magicId) {
        // Names sit at even indexes: magic 3 reads index 6, and its description in getMagicInfo
        // reads index 7.
        int idx = magicId << 1;
        if ( magicStrings == null || idx < 0 || idx >= magicStrings.length ) {
            GameCanvas.log("Fighter getMagicName() - 错误的返回值 idx: " + idx + " ,length: " + (magicStrings == null ? 0 : magicStrings.length));
            return "erro value";
        }
        return magicStrings[idx];
    }

    public static String getMagicInfo(int magicId) {
        int idx = (magicId << 1) + 1;
        if ( magicStrings == null || idx < 0 || idx >= magicStrings.length ) {
            GameCanvas.log("Fighter getMagicInfo() - 错误的返回值");
            return "erro value";
        }

        return magicStrings[idx];
    }

    /** Get numeric stat from magicInfo by magicId and column offset. */
    public static int getMagicInfoValue(int magicId, int statOfs) {
        // -1 is the error result, which callers cannot tell apart from a stored -1.
        int idx = magicId * magicStatCount + statOfs;
        if (magicStats == null || idx < 0 || idx >= magicStats.length) {
            GameCanvas.log("Fighter getMagicInfoValue() - 错误的返回值");
            return -1;
        }
        return magicStats[idx];
    }

    public static void loadItemInfo() {
        try {
            InputStream is="/itemInfo.bin".getClass().getResourceAsStream("/itemInfo.bin");
            DataInputStream dis=new DataInputStream(is);
            // Same layout as magicInfo.bin: two UTF strings, then the remaining columns as shorts
            // per record.
            int iCount=dis.readShort();
            int jCount=dis.readShort();
            Fighter.itemCount=iCount;
            Fighter.itemStatCount=jCount-2;
            Fighter.itemStrings=new String[iCount*2];
            Fighter.itemStats=new short[iCount*(jCount-2)];
            int s=0;
            int k=0;
            for (int i=0;i<iCount;i++) {
                for (int j=0;j<jCount;j++) {
                    if (j<2) {
                        Fighter.itemStrings[s++]=dis.readUTF();
                    } else {
                        Fighter.itemStats[k++]=dis.readShort();
                    }
                }
            }
            is.close();
            is=null;
        }
        catch (Exception ex) {
            // Errors are logged rather than printed, leaving the tables null or partly filled.
            GameCanvas.log("Fighter loadItemInfo()" + ex.toString());
        }
    }

    public static String getItemName(int idx) {
        int n=idx<<1;
        if (Fighter.itemStrings==null || n<0 || n>=Fighter.itemStrings.length) {
            GameCanvas.log("Fighter getItemName() - 错误的返回值");
            return "error value";
        }
        return Fighter.itemStrings[n];
    }

    public static String getItemFunction(int idx) {
        int n=(idx<<1)+1;
        if (Fighter.itemStrings==null || n<0 || n>=Fighter.itemStrings.length) {
            GameCanvas.log("Fighter getItemFunction() - 错误的返回值");
            return "error value";
        }
        return Fighter.itemStrings[n];
    }

    /**
     * Like the magic getter, -1 signals an out-of-range index or a table not yet loaded.
     */
    public static int getItemInfoValue(int itemIdx, int col) {
        int idx=itemIdx*Fighter.itemStatCount+col;
        if (Fighter.itemStats==null || idx<0 || idx>=Fighter.itemStats.length) {
            GameCanvas.log("Fighter getItemInfoValue() - 错误的返回值");
            return -1;
        }
        return Fighter.itemStats[idx];
    }

    public static void loadWeaponInfo() {
        try {
            InputStream is="/weaponInfo.bin".getClass().getResourceAsStream("/weaponInfo.bin");
            DataInputStream dis=new DataInputStream(is);
            // Records mirror itemInfo.bin: name and description strings, then weaponStatCount
            // shorts.
            int iCount=dis.readShort();
            int jCount=dis.readShort();
            Fighter.weaponCount=iCount;
            Fighter.weaponStatCount=jCount-2;
            Fighter.weaponStrings=new String[iCount*2];
            Fighter.weaponStats=new short[iCount*(jCount-2)];
            int s=0;
            int k=0;
            for (int i=0;i<iCount;i++) {
                for (int j=0;j<jCount;j++) {
                    if (j<2) {
                        Fighter.weaponStrings[s++]=dis.readUTF();
                    } else {
                        Fighter.weaponStats[k++]=dis.readShort();
                    }
                }
            }
            is.close();
            is=null;
        }
        catch (Exception ex) {
            GameCanvas.log("Fighter loadWeaponInfo()" + ex.toString());
        }
    }

    public static String getWeaponName(int idx) {
        int n=idx<<1;
        if (Fighter.weaponStrings==null || n<0 || n>=Fighter.weaponStrings.length) {
            GameCanvas.log("Fighter getWeaponName() - 错误的返回值");
            return "error value";
        }
        return Fighter.weaponStrings[n];
    }

    public static String getWeaponFunction(int idx) {
        int n=(idx<<1)+1;
        if (Fighter.weaponStrings==null || n<0 || n>=Fighter.weaponStrings.length) {
            GameCanvas.log("Fighter getWeaponName() - 错误的返回值");
            return "error value";
        }
        return Fighter.weaponStrings[n];
    }

    public static int getWeaponInfoValue(int weaponIdx, int col) {
        int idx=Fighter.weaponStatCount*weaponIdx+col;
        if (Fighter.weaponStats==null || idx<0 || idx>=Fighter.weaponStats.length) {
            GameCanvas.log("Fighter getWeaponName() - 错误的返回值");
            return -1;
        }
        return Fighter.weaponStats[idx];
    }

    /**
     * Equipment value -1 means an empty slot and adds 0; otherwise column 4 is read, and a bad
     * index returns -1, which lowers the stat by 1 in loadStats.
     */
    public static int getWeaponBaseValue(int weaponIdx) {
        if (weaponIdx==-1) {
            return 0;
        }
        int idx=Fighter.weaponStatCount*weaponIdx+4;
        if (Fighter.weaponStats==null || idx<0 || idx>=Fighter.weaponStats.length) {
            GameCanvas.log("Fighter getWeaponName() - 错误的返回值");
            return -1;
        }
        return Fighter.weaponStats[idx];
    }

    public static String getNameByKind(int kind, int index) {
        // Kind 0 is items and kind 1 weapons; any other value falls through to magic names.
        if (kind == 0) {
            return getItemName(index);
        } else if (kind == 1) {
            return getWeaponName(index);
        } else {
            return getMagicName(index);
        }
    }

    public static int getItemPrice(int type, int index) {
        // Column 2 is scaled to 120 percent when BattleMenu.slotD is set, otherwise 150 percent:
        // 80 becomes 96 or 120. Any type other than 0 uses the weapon table.
        if (BattleMenu.isFlagSet(BattleMenu.slotD)) {
            if (type == 0) {
                return getItemInfoValue(index, 2) * 120 / 100;
            } else {
                return getWeaponInfoValue(index, 2) * 120 / 100;
            }
        } else {
            if (type == 0) {
                return getItemInfoValue(index, 2) * 150 / 100;
            } else {
                return getWeaponInfoValue(index, 2) * 150 / 100;
            }
        }
    }

    // awardInfo.bin stats
    public static short[] awardStats;
    public static int awardCount;
    public static int awardStatCount;

    // --- awardInfo.bin loader/getters ---

    /** Load awardInfo.bin table from JAR resource. */
    public static void loadAwardInfo() {
        try {
            InputStream stream = "/awardInfo.bin".getClass().getResourceAsStream("/awardInfo.bin");
            DataInputStream inputStream = new DataInputStream(stream);
            // Unlike the other tables, every column here is a short, so awardStatCount equals the
            // header's column count.
            int awardCount = inputStream.readShort();
            int statCount = inputStream.readShort();
            Fighter.awardCount = awardCount;
            Fighter.awardStatCount = statCount;
            Fighter.awardStats = new short[awardCount * statCount];
            int index = 0;
            for (int a = 0; a < awardCount; ++a) {
                for (int s = 0; s < statCount; ++s) {
                    Fighter.awardStats[index++] = inputStream.readShort();
                }
            }
            stream.close();
        }
        catch (Exception exc) {
            GameCanvas.log("Fighter loadItemInfo()" + exc.toString());
        }
    }

    /** Get a single stat value from awardInfo by awardId and column. */
    public static int getAwardInfoValue(int awardId, int statOfs) {
        // -1 signals an out-of-range index or an unloaded table.
        int idx=awardId*Fighter.awardStatCount+statOfs;
        if (Fighter.awardStats==null || idx<0 || idx>=Fighter.awardStats.length) {
            GameCanvas.log("Fighter getAwardInfoValue() - 错误的返回值");
            return -1;
        }
        return Fighter.awardStats[idx];
    }

    // ================================================================
    // === Monster magic table access ===
    // Each entry's [monsterId][j*2] is the magic type,
    // [monsterId][j*2+1] is its weight.
    // ================================================================
    public static int getMonsterMagicType(int monsterId, int index) {
        // Pair k occupies positions 2k and 2k+1, so index 1 of row {3, 40, 5, 10} gives type 5.
        int idx=index*2;
        if (monsterId<0 || monsterId>=Fighter.monsterMagicTable.length || idx<0 ||
                idx>=Fighter.monsterMagicTable[monsterId].length) {
            GameCanvas.log("Fighter getMonsterMagicType() 索引越界");
            return -1;
        }
        return Fighter.monsterMagicTable[monsterId][idx];
    }

    public static int getMonsterMagicWeight(int monsterId, int index) {
        // Weights sit at odd positions; an index past the last pair logs and returns -1.
        int idx=1+index*2;
        if (monsterId<0 || monsterId>=Fighter.monsterMagicTable.length || idx<0 ||
                idx>=Fighter.monsterMagicTable[monsterId].length) {
            GameCanvas.log("Fighter getMonsterMagicType() 索引越界");
            return -1;
        }
        return Fighter.monsterMagicTable[monsterId][idx];
    }

    /**
     * monIdx is not bounds-checked here before the row length is read, so it must be within
     * monsterMagicTable.
     */
    public static int pickMonsterMagic(int monIdx) {
        int rand=GameCanvas.randomInt(100);
        // Each row holds pairs, so halving its length gives the number of magic choices.
        int len=Fighter.monsterMagicTable[monIdx].length >> 1;
        int sum=0;
        // weighted selection: first cumulative weight > rand wins
        for (int k=0; k<len; k++) {
            // With row {3, 40, 5, 10}, a roll of 45 passes 40 and stops at 50, giving type 5; a
            // roll of 55 passes both and returns -1.
            sum+=Fighter.getMonsterMagicWeight(monIdx, k);
            if (sum>rand) {
                return Fighter.getMonsterMagicType(monIdx,k);
            }
        }
        return -1;
    }

}
