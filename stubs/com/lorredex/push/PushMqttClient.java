// Stand-in for the MQTT client that the library bundles, which can't be had: Eclipse Paho's client, with the
// ping that the keep-alive alarm asks for, and a delivered message handed back to deliveryComplete.
package com.lorredex.push;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;

public class PushMqttClient extends MqttClient {
    // Paho forgets a message once it is delivered: kept here until deliveryComplete hands it back
    public final Map<IMqttDeliveryToken, MqttMessage> sent = new HashMap<>();

    public PushMqttClient(String serverUri, String clientId, MqttClientPersistence persistence) throws MqttException {
        super(serverUri, clientId, persistence);
    }

    public void sendKeepAlive() throws MqttException {
        aClient.checkPing(null, null);
    }

    @Override
    public void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);
        message.setRetained(retained);
        IMqttDeliveryToken token;
        synchronized (sent) {
            token = aClient.publish(topic, message);
            sent.put(token, message);
        }
        token.waitForCompletion(getTimeToWait());
    }

    @Override
    public void setCallback(final MqttCallback callback) {
        super.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                callback.messageArrived(topic, message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                synchronized (sent) {
                    ((MqttToken) token).internalTok.setMessage(sent.remove(token));
                }
                callback.deliveryComplete(token);
            }
        });
    }
}
