import javax.microedition.midlet.MIDlet;

public class BattleMenu {
    /**
     * Pay texts: 0/1 captions of the prompt's soft keys (1 has room for one character), 4 follows
     * the product name in the prompt, 5-12 and 23 the products of the pay choices, 13 caption
     * after sending, 14 sending, 15 success, 16 failure, 17-21 the entries of the pay list, 22 its
     * title. 2 and 3 are not used.
     */
    public static String[] dialogTexts = {
        "确定", "否", "", "", "，",
        "2000金钱", "全员生命法力回满", "全员复活", "伙伴永久加入", "双倍经验",
        "双倍金钱", "商店购物优惠", "游戏特权", "确定", "正在发送短信，请稍候…",
        "购买成功！", "发送失败，购买未完成！", "伙伴永久加入", "双倍经验", "双倍金钱",
        "商店购物优惠", "2000金钱", "百宝囊", "新伙伴加入队伍"
    };

    /**
     * Billing settings from the MIDlet's application properties: the number and body of the paid
     * message, the notice shown in the prompt, the plan (colCursor: 1 two messages of 1 yuan,
     * otherwise one of 2 yuan) and, when a free number is set, the free first message.
     */
    public static void initPayInfo() {
        MIDlet midlet = GameCanvas.midlet;
        cachedLabel = midlet.getAppProperty("Pay-Number");
        cachedHint = midlet.getAppProperty("Pay-Message");
        cachedTitle = midlet.getAppProperty("Pay-Notice");
        colCursor = Integer.parseInt(midlet.getAppProperty("Pay-Plan"));
        altPhoneNumber = midlet.getAppProperty("Pay-Free-Number");
        altMessageText = midlet.getAppProperty("Pay-Free-Message");
        autoBattle = altPhoneNumber != null;
    }
}
