public class BattleMenu {
    // Longest list loadItemList builds: one category of itemInfo.bin / weaponInfo.bin (32 rows
    // each) or the 60 owned entries of an inventory table.
    public static final int itemCapacity = 64;

    // Image paths per scene id, loaded into images[0..n-1] by loadNextImage. Scene 0: logo;
    // scene 2: frame corners and title art; scene 5: slots 0-27 of the play scene. The other
    // scenes load nothing and keep drawing with the slots already loaded.
    public static String[][] sceneResources = {
        {"/img/0_0.png"},
        {},
        {"/img/2_0.png", "/img/2_1.png"},
        {},
        {},
        {"/img/5_0.png", "/img/5_1.png", "/img/5_2.png", "/img/5_3.png", "/img/5_4.png",
         "/img/5_5.png", "/img/5_6.png", "/img/5_7.png", "/img/5_8.png", "/img/5_9.png",
         "/img/5_10.png", "/img/5_11.png", "/img/5_12.png", "/img/5_13.png", "/img/5_14.png",
         "/img/5_15.png", "/img/5_16.png", "/img/5_17.png", "/img/5_18.png", "/img/5_19.png",
         "/img/5_20.png", "/img/5_21.png", "/img/5_22.png", "/img/5_23.png", "/img/5_24.png",
         "/img/5_25.png", "/img/5_26.png", "/img/5_27.png"},
        {},
        {},
        {}
    };

    // Source rectangles (x, y, w, h) in images[24], 13 icons of 12x12 side by side: 0-2 and 10-12
    // the two blink frames of a fighter's status mark, 3/6/9 the buff row labels, 4/5 and 7/8
    // their up and down marks.
    public static int[] stateIconPos = {
        0, 0, 12, 12,
        12, 0, 12, 12,
        24, 0, 12, 12,
        36, 0, 12, 12,
        48, 0, 12, 12,
        60, 0, 12, 12,
        72, 0, 12, 12,
        84, 0, 12, 12,
        96, 0, 12, 12,
        108, 0, 12, 12,
        120, 0, 12, 12,
        132, 0, 12, 12,
        144, 0, 12, 12
    };
}
