// Stand-in for the bundled MQTT client (package AOP, which can't be had): a Paho client.
package AOP;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class AOP_2 implements OJW_2 {
    public final MqttAsyncClient client;
    // Paho forgets a message once it is delivered: kept here until deliveryComplete hands it back
    public final Map<IMqttDeliveryToken, UFF_2> sent = new HashMap<>();

    public AOP_2(String serverUri, String clientId, MqttClientPersistence persistence) throws MqttException {
        client = new MqttAsyncClient(serverUri, clientId, persistence);
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    @Override
    public void connect(KEM_2 options) throws MqttException {
        client.connect(options).waitForCompletion();
    }

    @Override
    public void disconnect(long quiesceTimeout) throws MqttException {
        client.disconnect(quiesceTimeout).waitForCompletion();
    }

    @Override
    public void close() throws MqttException {
        client.close();
    }

    @Override
    public void sendKeepAlive() throws MqttException {
        client.checkPing(null, null);
    }

    @Override
    public void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        UFF_2 message = new UFF_2(payload);
        message.setQos(qos);
        message.setRetained(retained);
        IMqttDeliveryToken token;
        synchronized (sent) {
            token = client.publish(topic, message);
            sent.put(token, message);
        }
        token.waitForCompletion();
    }

    @Override
    public void subscribe(String[] topics, int[] qos) throws MqttException {
        client.subscribe(topics, qos).waitForCompletion();
    }

    @Override
    public void setCallback(final VMB_2 callback) {
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                callback.messageArrived(topic, new UFF_2(message.getPayload()));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                UFF_2 message;
                synchronized (sent) {
                    message = sent.remove(token);
                }
                callback.deliveryComplete(new HUI_2(token, message));
            }
        });
    }
}
