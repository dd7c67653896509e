/*
 * Keeps the field and battle state in statics, while each instance is one animated actor drawn as
 * coloured blocks. In the field, tickState turns held arrows into 4 px steps and, when the leader
 * bumps into or faces an actor and presses fire, queues that actor's event through BattleMenu.
 * refresh then closes the gaps in teamOrder, lines the companions up behind the leader and
 * re-centres the camera. A battle starts in startEncounter, which saves the leader's place and
 * switches to the battle map; enterState later fills the eight fighters, and endBattle or
 * closeResults change scene back. The turn queries walk round one side's four places by masking
 * the slot with 4 and 3.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world and the battle: the party, the map's actors, the event hand-over, walking, and the
 * battle's fighters and their turn queries. An instance is one actor: the leader, a companion, an
 * actor of the map or a fighter's unit in battle. No art is shipped, so actors are drawn as flat
 * shapes; the actors of a map come from the plain file /map<id>.txt (one actor a line: type x y
 * event).
 */
public class GameState {
    // stateId values
    private static final int FIELD = 0;
    private static final int EVENT = 1;
    private static final int BATTLE = 2;
    // battles are fought on a battle map (48 to 52 are battle maps)
    private static final byte BATTLE_MAP = 48;
    /**
     * The leader's starting point in world pixels on a freshly loaded map.
     */
    private static final int START_X = 120;
    private static final int START_Y = 160;
    /**
     * Pixels walked per tick, so 4 px every 80 ms.
     */
    private static final int STEP = 4;
    // direction is the bit of the arrow key: 0 left, 1 right, 2 up, 3 down
    private static final int[] DX = {-1, 1, 0, 0};
    private static final int[] DY = {0, 0, -1, 1};

    /**
     * Monster type ids start right after the hero types 51 to 54 used by the leader and members.
     */
    public static final int firstMonsterId = 55;

    /**
     * An eventId of -1 means the actor carries no event.
     */
    public static GameState leader = new GameState(51, 0, 0, -1);
    /** Companion sprites by hero index - 1. */
    public static GameState[] members = {new GameState(52, 0, 0, -1), new GameState(53, 0, 0, -1),
            new GameState(54, 0, 0, -1)};
    /** Companion sprites by party place - 1. */
    public static GameState[] party = new GameState[3];
    /** Hero index - 1 of the companion at each party place, -1 for none; saved with the game. */
    public static byte[] teamOrder = {-1, -1, -1};
    /**
     * slots is the same array as teamOrder, so a write through either name shows in both.
     */
    public static byte[] slots = teamOrder;
    public static byte savedSlot = -1;
    public static int partySize = 1;
    public static long stateTime;
    /**
     * It starts at -2, which is none of FIELD, EVENT or BATTLE, until exitState, tickState or
     * enterState sets it.
     */
    public static int stateId = -2;
    public static boolean stateChanged;
    /** The queued event (queueEvent); updateEvents takes it. */
    public static int pendingEvent = -1;
    /** The event being run: shops, inn and purchases read it. */
    public static int sceneId = -1;
    public static int pendingDialogId = -1;
    private static Vector actors = new Vector();
    /**
     * An event waiting to run once its talk has ended; -1 means none.
     */
    private static int heldEvent = -1;
    private static boolean walking;
    /**
     * The map to return to when the battle ends.
     */
    private static byte fieldMap;

    // battle: places 0-3 the party, 4-7 the monsters
    public static Fighter[] fighters = new Fighter[8];
    /**
     * units is the same array as fighters.
     */
    public static Fighter[] units = fighters;
    public static byte[] groupIds = new byte[4];
    public static int groupSize;
    public static int turnCount;

    static {
        // flags holds one word per map, battle maps included; a load may come before any new game
        BattleMenu.mapCount = 53;
        BattleMenu.allocateFlags();
    }

    // ---- the actor ----
    /** Frames of each action: 0 idle, 1 attack, 2 hit, 3 dead, 4 cast, 5 defend, 6 dash, 7 weak. */
    public static final int[] frameCounts = {4, 6, 4, 1, 6, 1, 6, 4};
    // the action that follows a finished one; dead and defend hold their last frame
    private static final int[] NEXT = {0, 0, 0, 3, 0, 5, 1, 7};
    /**
     * The same array is returned for every actor, so a change made through one caller's result is
     * seen by all of them.
     */
    private static final int[] BOX = {-8, -32, 16, 32};
    private static final byte[] STATS = {0, -40};

    public int x;
    public int y;
    public int typeId;
    public int state;
    /**
     * Each actor starts facing down.
     */
    public int direction = 3;
    public int stepX;
    public int stepY;
    private int eventId;
    private int frame;

    public GameState(int typeId, int x, int y, int eventId) {
        this.typeId = typeId;
        this.x = x;
        this.y = y;
        this.eventId = eventId;
    }

    public void setAction(int action, boolean restart) {
        // With restart false, an unchanged action keeps its running animation instead of going
        // back to frame 0.
        if (restart || state != action) {
            state = action;
            frame = 0;
        }
    }

    public boolean isAnimationDone() {
        // Example: an attack is done after its 6th animate call.
        return frame >= frameCounts[state];
    }

    private void animate() {
        // Only the dash moves the actor, by stepX and stepY on each of its 6 frames. On the tick
        // after the last frame, the next action begins, so a finished dash goes straight into an
        // attack.
        if (frame < frameCounts[state]) {
            frame++;
            if (state == 6) {
                x += stepX;
                y += stepY;
            }
        } else if (state != 3 && state != 5) {
            setAction(NEXT[state], true);
        }
    }

    /** The frame's box relative to (x, y): left, top, width, height. */
    public int[] getFrameBox() {
        return BOX;
    }

    /** [1] is the height above the feet where a marker sits. */
    public byte[] getStats() {
        return STATS;
    }

    /** Encounter candidate k is open on every map: the stand-in maps carry no encounter table. */
    public int valueAt(int k) {
        return 1;
    }

    public void draw(Graphics g, int camX, int camY) {
        int sx = x - camX;
        int sy = y - camY;
        // A hit actor flashes white on even frames. Otherwise the colour comes from typeId, masked
        // so each channel stays at 0xBF or less and adding 0x404040 carries into no other channel.
        g.setColor(state == 2 && (frame & 1) == 0 ? 0xFFFFFF : 0x404040 + (typeId * 0x2F1B0D & 0xBFBFBF));
        if (state == 3) {
            // A dead actor is drawn as a flat 32 x 8 bar lying at its feet.
            g.fillRect(sx - 16, sy - 8, 32, 8);
            return;
        }
        // Attack and cast raise the body 4 px.
        int lift = state == 1 || state == 4 ? -4 : 0;
        g.fillRect(sx - 8, sy - 32 + lift, 16, 32);
        g.setColor(0);
        // A 4 px dark square is set 5 px toward the facing direction to show which way the actor
        // looks.
        g.fillRect(sx - 2 + DX[direction] * 5, sy - 26 + lift + DY[direction] * 5, 4, 4);
    }

    // ---- the world ----
    /** Before the play scene loads: the map's actors, the leader at the start, the party. */
    public static void resetState() {
        // The order matters: the leader is placed before refresh, which puts the companions behind
        // him and centres the camera on him.
        loadActors(BattleMenu.mapId);
        leader.x = START_X;
        leader.y = START_Y;
        leader.setAction(0, true);
        refresh();
    }

    private static void loadActors(int map) {
        actors.removeAllElements();
        InputStream in = GameState.class.getResourceAsStream("/map" + map + ".txt");
        // When the map has no file, it is left with no actors.
        if (in == null) {
            return;
        }
        try {
            // Any non-digit ends a number, and every four numbers make one actor. Example: "60 100
            // 40 7" is type 60 at (100, 40) with event 7. The final -1 also ends a pending number,
            // so a last line without a newline still counts, and a leftover group of fewer than
            // four numbers is dropped.
            int[] v = new int[4];
            int count = 0;
            int num = -1;
            int c;
            do {
                c = in.read();
                if (c >= '0' && c <= '9') {
                    num = (num < 0 ? 0 : num * 10) + c - '0';
                } else if (num >= 0) {
                    v[count++] = num;
                    num = -1;
                    if (count == 4) {
                        actors.addElement(new GameState(v[0], v[1], v[2], v[3]));
                        count = 0;
                    }
                }
            } while (c != -1);
            in.close();
        } catch (IOException e) {
            GameCanvas.logError("loadActors(" + map + "): " + e);
        }
    }

    /** The play scene was entered after a load, a teleport or a battle: the leader goes back. */
    public static void exitState() {
        if (BattleMenu.restoreLeaderPos) {
            leader.x = BattleMenu.savedX;
            leader.y = BattleMenu.savedY;
            // The % 4 keeps the saved direction within the four entries of DX and DY.
            leader.direction = BattleMenu.savedDir % 4;
            BattleMenu.restoreLeaderPos = false;
        }
        stateId = FIELD;
        refresh();
    }

    /** Companions close ranks and follow the leader; the camera centres on the leader. */
    public static void refresh() {
        int n = 0;
        // The heroes are packed to the front, keeping their order. Example: {-1, 2, 0} becomes {2,
        // 0, -1}, with n = 2 and partySize 3. Each slot is cleared before it is read into place,
        // and since n never exceeds i, no unread hero is overwritten.
        for (int i = 0; i < 3; i++) {
            byte hero = teamOrder[i];
            teamOrder[i] = -1;
            if (hero != -1) {
                teamOrder[n++] = hero;
            }
        }
        partySize = n + 1;
        for (int i = 0; i < 3; i++) {
            // Companion i stands 20 * (i + 1) px behind the leader along his facing. Example: a
            // leader facing right at x 200 puts the first two companions at 180 and 160.
            party[i] = i < n ? members[teamOrder[i]] : null;
            if (party[i] != null) {
                party[i].x = leader.x - DX[leader.direction] * 20 * (i + 1);
                party[i].y = leader.y - DY[leader.direction] * 20 * (i + 1);
                party[i].direction = leader.direction;
            }
        }
        Camera.focusOn(leader, false);
    }

    public static void requestRedraw() {
        refresh();
    }

    /** Hero `hero` joins the party. */
    public static void joinParty(int hero) {
        // A hero already in the party is ignored.
        for (int i = 0; i < 3; i++) {
            if (teamOrder[i] == hero - 1) {
                return;
            }
        }
        // After refresh the free places sit at the end, so partySize - 1 is the first empty one.
        teamOrder[partySize - 1] = (byte) (hero - 1);
        refresh();
    }

    public static boolean hasHeroSlot(int place) {
        return teamOrder[place] != -1;
    }

    public static boolean isFieldMode() {
        return stateId == FIELD;
    }

    public static boolean isEventMode() {
        return stateId == EVENT;
    }

    public static void stopMove() {
        walking = false;
        leader.setAction(0, true);
    }

    /**
     * The play scene's input when nothing else took the keys. A queued event is held while
     * updateEvents shows its talk, then run; otherwise the arrows walk the leader, and walking
     * into an actor or fire while facing it queues the actor's event.
     */
    public static void tickState() {
        // While a talk is running, the field takes no input.
        if (BattleMenu.talkPhase != 0) {
            return;
        }
        if (BattleMenu.eventPending) {
            // The event is held while its talk plays; the first tick with nothing pending runs it.
            heldEvent = pendingEvent;
            stateId = EVENT;
            return;
        }
        if (heldEvent >= 0) {
            // sceneId is set before runEvent, so shops and the inn can read it during the event.
            sceneId = heldEvent;
            heldEvent = -1;
            BattleMenu.runEvent(sceneId);
            return;
        }
        int d = -1;
        // The highest-numbered held arrow wins: holding left and down gives down.
        for (int k = 0; k < 4; k++) {
            if (GameCanvas.isKeyHeld(1 << k)) {
                d = k;
            }
        }
        if (d >= 0) {
            leader.direction = d;
        }
        int dir = leader.direction;
        // near is the actor 8 px ahead in the facing direction, and free tells whether the 4 px
        // step the held arrow asks for is clear.
        GameState near = actorAt(leader.x + DX[dir] * 8, leader.y + DY[dir] * 8);
        boolean free = d >= 0 && actorAt(leader.x + DX[d] * STEP, leader.y + DY[d] * STEP) == null;
        // A bump only counts when the previous tick stepped freely, so pressing an arrow while
        // already standing against an actor does not start its event; pressing fire does.
        if (near != null && (GameCanvas.isKeyPressed(16) || d >= 0 && walking && !free)) {
            walking = false;
            heldEvent = near.eventId;
            // where a talker who is not a hero stands: its emote is drawn there
            BattleMenu.setTalkerPos(near.x, near.y);
            BattleMenu.queueEvent(near.eventId);
            stateId = EVENT;
            return;
        }
        // With no arrow held, d is -1 and free is false, so walking stops.
        walking = free;
        if (walking) {
            // d is at least 0 here because walking is true only when an arrow is held.
            leader.x += DX[d] * STEP;
            leader.y += DY[d] * STEP;
        }
        stateId = FIELD;
        // Every field tick re-places the companions and the camera.
        refresh();
    }

    private static GameState actorAt(int px, int py) {
        for (int i = 0; i < actors.size(); i++) {
            GameState a = (GameState) actors.elementAt(i);
            // An actor covers 16 px either side of the point horizontally and 32 px vertically.
            if (Math.abs(a.x - px) < 16 && Math.abs(a.y - py) < 32) {
                return a;
            }
        }
        return null;
    }

    /** Advances every actor's animation (GameCanvas.updateWorld). */
    public static void updateActors() {
        // Battle units are animated first; the loop skips places with no fighter or no unit.
        for (int i = 0; i < 8; i++) {
            if (fighters[i] != null && fighters[i].unit != null) {
                fighters[i].unit.animate();
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            ((GameState) actors.elementAt(i)).animate();
        }
        leader.animate();
    }

    /** Draws the map's actors and the companions, or the battle's units (GameCanvas.drawSprites). */
    public static void drawActors(Graphics g) {
        if (BattleMenu.inBattle) {
            for (int i = 0; i < 8; i++) {
                if (fighters[i].unit != null) {
                    fighters[i].unit.draw(g, Camera.offsetX, Camera.offsetY);
                }
            }
            return;
        }
        for (int i = 0; i < actors.size(); i++) {
            ((GameState) actors.elementAt(i)).draw(g, Camera.offsetX, Camera.offsetY);
        }
        // Companions are drawn from the back of the line forward, so nearer ones appear over those
        // behind.
        for (int i = partySize - 2; i >= 0; i--) {
            party[i].draw(g, Camera.offsetX, Camera.offsetY);
        }
    }

    // ---- events ----
    public static boolean checkFlag(int event) {
        // This is true once the event's flag has been set.
        return !BattleMenu.isEventFlagUnset(event);
    }

    public static void markEventDone(int event) {
        BattleMenu.setEventFlag(event);
    }

    /** The talk group b; a and c are not used. */
    public static int pickDialog(int a, int b, int c) {
        return b;
    }

    /** The map's actor actorIndex takes the action and faces direction. */
    public static void setEventState(int actorIndex, int action, byte direction) {
        // An index past the end is ignored. removeActor shifts later actors down, so after a
        // removal the same index names a different actor.
        if (actorIndex < actors.size()) {
            GameState actor = (GameState) actors.elementAt(actorIndex);
            actor.setAction(action, true);
            actor.direction = direction;
        }
    }

    /** Actor index leaves the map. */
    public static void removeActor(int index) {
        if (index < actors.size()) {
            actors.removeElementAt(index);
        }
    }

    public static void spawnObject(int type, int x, int y, int dir) {
        // Actors spawned here carry no event.
        GameState actor = new GameState(type, x, y, -1);
        actor.direction = dir;
        actors.addElement(actor);
    }

    public static boolean isReady() {
        return true;
    }

    public static int monsterTypeId(int k) {
        return firstMonsterId + k;
    }

    /** origin plus tiles 16 px tiles, divided by steps: origin + tiles * 16 / steps. */
    public static int calcRange(int origin, int tiles, int steps) {
        // Example: origin 10, tiles 3 and steps 4 give 10 + 48 / 4 = 22.
        return origin + (tiles << 4) / steps;
    }

    /** Goes to map `map` at (x, y) facing dir, the way a load does. */
    public static void teleport(int map, int x, int y, int dir) {
        // The target is stored as a saved position with restoreLeaderPos set, so exitState places
        // the leader there once scene 5 has loaded.
        BattleMenu.mapId = (byte) map;
        BattleMenu.savedX = x;
        BattleMenu.savedY = y;
        BattleMenu.savedDir = dir;
        BattleMenu.restoreLeaderPos = true;
        BattleMenu.instance.changeScene(5);
    }

    // ---- battle ----
    /**
     * Leaves the field for the battle map; enterState builds the battle once it has loaded. The
     * leader's place is kept as a load keeps it. Escape and recruit are allowed unless noEscape.
     */
    public static void startEncounter(boolean noEscape) {
        BattleMenu.canEscape = !noEscape;
        BattleMenu.savedX = leader.x;
        BattleMenu.savedY = leader.y;
        BattleMenu.savedDir = leader.direction;
        BattleMenu.restoreLeaderPos = true;
        // The current field map is kept so endBattle can return to it.
        fieldMap = BattleMenu.mapId;
        BattleMenu.mapId = BATTLE_MAP;
        stateChanged = true;
        BattleMenu.instance.changeScene(5);
    }

    /** The battle map has loaded: the fighters from the heroes and groupIds, then the first round. */
    public static void enterState() {
        stateId = BATTLE;
        // the camera rests at 0, 0 in battle, where fighters' positions are screen positions
        leader.x = GameCanvas.halfWidth;
        leader.y = GameCanvas.halfHeight;
        refresh();
        for (int p = 0; p < 4; p++) {
            // The four rows sit at 30, 40, 50 and 60 percent of the height: 96, 128, 160 and 192
            // on a 320 px screen.
            int py = GameCanvas.screenHeight * (3 + p) / 10;
            Fighter f = fighters[p];
            // Place 0 is always filled; places 1 to 3 are filled only when teamOrder has a hero
            // there. Heroes stand 48 px from the right edge facing left, and monsters stand at x
            // 48 facing right.
            if (p == 0 || teamOrder[p - 1] != -1) {
                int hero = BattleMenu.heroIndexFor(p);
                f.initialize(new GameState(51 + hero, 0, 0, -1), BattleMenu.roleLevels[hero], BattleMenu.heroHp[hero],
                        BattleMenu.heroMp[hero], 0, BattleMenu.heroMaxHp[hero], BattleMenu.heroMaxMp[hero],
                        GameCanvas.screenWidth - 48, py);
                f.hpBonus = BattleMenu.heroBonusHp[hero];
                f.mpBonus = BattleMenu.heroBonusMp[hero];
                f.unit.direction = 0;
            } else {
                f.reset();
            }
            f = fighters[p + 4];
            // Monsters take the first groupSize places of side 1, and the remaining places are
            // reset.
            if (p < groupSize) {
                f.initialize(new GameState(groupIds[p], 0, 0, -1), 0, 0, 0, 0, 0, 0, 48, py);
                f.unit.direction = 1;
            } else {
                f.reset();
            }
        }
        // The team stats are reset only after all eight fighters exist. Turn counting then
        // restarts and the first round begins with turn side 0, the party's places 0 to 3.
        BattleMenu.resetTeamStats();
        turnCount = 0;
        BattleMenu.inBattle = true;
        BattleMenu.battleMode = true;
        BattleMenu.setBattleState(-1);
        BattleMenu.setTurnSide(0);
        BattleMenu.setPhase(0);
    }

    /** Escape, recruit or a timed-out boss: the heroes' values are kept and the field resumes. */
    public static void endBattle() {
        BattleMenu.syncSlots();
        BattleMenu.inBattle = false;
        BattleMenu.battleMode = false;
        BattleMenu.infoVisible = false;
        // restoreLeaderPos, still set by startEncounter, puts the leader back where the battle
        // began once the field reloads.
        BattleMenu.mapId = fieldMap;
        BattleMenu.instance.changeScene(5);
    }

    /** After the result pages: a won battle returns to the field, a lost one to the title. */
    public static void closeResults() {
        // Side 0 is the party, so any active hero means the battle was won.
        if (isTeamAlive(0)) {
            endBattle();
            return;
        }
        BattleMenu.inBattle = false;
        BattleMenu.battleMode = false;
        BattleMenu.infoVisible = false;
        BattleMenu.instance.changeScene(2);
    }

    public static int firstFighterOf(int side) {
        // Side 0 covers places 0 to 3 and side 1 covers places 4 to 7; -1 means nobody on that
        // side is active.
        for (int i = side * 4; i < side * 4 + 4; i++) {
            if (fighters[i].active) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isTeamAlive(int side) {
        return firstFighterOf(side) >= 0;
    }

    /** The next active fighter of slot's side, round the side, slot itself last. */
    public static int nextTarget(int slot) {
        return step(slot, 1, false);
    }

    public static int previousTarget(int slot) {
        return step(slot, -1, false);
    }

    /** As nextTarget over every present fighter, fallen ones included. */
    public static int nextAnyTarget(int slot) {
        return step(slot, 1, true);
    }

    public static int previousAnyTarget(int slot) {
        return step(slot, -1, true);
    }

    private static int step(int slot, int dir, boolean present) {
        // A negative slot gives -1.
        if (slot < 0) {
            return -1;
        }
        // slot & 4 picks the side's first place, and the sum masked with 3 wraps within it.
        // Example: slot 6 going forward tries 7, 4, 5 and then 6 itself; slot 0 going back tries 3
        // first, because -1 & 3 is 3.
        int base = slot & 4;
        for (int k = 1; k <= 4; k++) {
            int i = base + (slot + dir * k & 3);
            // In present mode any fighter with a unit qualifies, fallen ones included; otherwise
            // the fighter must be active.
            if (present ? fighters[i].unit != null : fighters[i].active) {
                return i;
            }
        }
        return -1;
    }

    /** The next fighter of slot's side, round the side, that can still act this round. */
    public static int nextActiveFighter(int slot) {
        int base = slot & 4;
        // Here k stops at 3, so the slot itself is never returned, and a fighter must be active,
        // ready and not yet done this round.
        for (int k = 1; k < 4; k++) {
            int i = base + (slot + k & 3);
            if (fighters[i].active && fighters[i].turnReady && !fighters[i].turnDone) {
                return i;
            }
        }
        return -1;
    }

    public static int randomFighterOf(int side) {
        int count = 0;
        for (int i = side * 4; i < side * 4 + 4; i++) {
            if (fighters[i].active) {
                count++;
            }
        }
        // The method picks the n-th active fighter at random. When no fighter is active,
        // randomInt(0) gives 0, nothing matches and -1 is returned.
        int n = GameCanvas.randomInt(count);
        for (int i = side * 4; i < side * 4 + 4; i++) {
            if (fighters[i].active && n-- == 0) {
                return i;
            }
        }
        return -1;
    }
}
