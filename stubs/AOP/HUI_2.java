// Stand-in for the bundled MQTT client's delivery token (package AOP, which can't be had):
// Paho's token with the message that AOP_2 kept for it.
package AOP;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

public class HUI_2 {
    public final IMqttDeliveryToken token;
    public final UFF_2 message;

    public HUI_2(IMqttDeliveryToken token, UFF_2 message) {
        this.token = token;
        this.message = message;
    }

    public String[] getTopics() {
        return token.getTopics();
    }

    public int getMessageId() {
        return token.getMessageId();
    }

    public UFF_2 getMessage() throws HXH_2 {
        return message;
    }
}
