public class BattleMenu {
    /** The one BattleMenu (GameCanvas makes it): GameState changes the scene through it. */
    public static BattleMenu instance;

    public BattleMenu() {
        instance = this;
    }
}
