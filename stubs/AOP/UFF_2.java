// Stand-in for the bundled MQTT client's message (package AOP, which can't be had): Paho's.
package AOP;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class UFF_2 extends MqttMessage {
    public UFF_2(byte[] payload) {
        super(payload);
    }
}
