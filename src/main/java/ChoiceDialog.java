/**
 * Sends the pay screen's message off the key-handling thread, then sets the pay screen's stage:
 * 1 when the message was sent, 2 when it failed.
 */
public class ChoiceDialog extends Thread {
    private final int id;

    public ChoiceDialog(byte id) {
        this.id = id;
        // The thread starts inside the constructor, so creating the object sends at once; run then
        // writes BattleMenu.stage from this thread.
        start();
    }

    public void run() {
        BattleMenu.stage = (byte) (BattleMenu.sendSms(id) ? 1 : 2);
    }
}
