// Stand-in for the bundled MQTT client's checked exception (package AOP, which can't be had): Paho's.
package AOP;

import org.eclipse.paho.client.mqttv3.MqttException;

public class HXH_2 extends MqttException {
    public HXH_2(Throwable cause) {
        super(cause);
    }
}
