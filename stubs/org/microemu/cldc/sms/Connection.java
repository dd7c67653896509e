// Stand-in for the SMS billing service. MicroEmulator 2.0.4 opens "sms://..." through the class
// org.microemu.cldc.<scheme>.Connection, so Connector.open("sms://...") returns this. No billing
// service is reachable: every send answers unpaid (IOException) unless a test's own code sets paid.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    public static boolean paid = false;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String address) {
            }

            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("unpaid");
        }
    }

    public void close() {
    }
}
