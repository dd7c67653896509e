// Stand-in for the SMS billing service: the messaging API (JSR-120) is served by no registry here,
// so this holds only the members the game calls. See org/microemu/cldc/sms/Connection.java.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
