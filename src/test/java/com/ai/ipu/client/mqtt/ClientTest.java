/*
 * Tests a connected client end to end against one Mosquitto broker shared by the whole class,
 * started with TLS so that both listeners exist. Each test records the client's callbacks in
 * events and, when it makes a paho peer, the peer's received messages in peerInbox. After each
 * test the client and peer are stopped and the MqttQueueManager singleton is cleared, so queued
 * tasks don't carry over. Tests wait on recorded lines with Recorder.await rather than fixed
 * sleeps wherever an event can be observed.
 */
package com.ai.ipu.client.mqtt;

import com.ai.ipu.client.mqtt.api.Client;
import com.ai.ipu.client.mqtt.mqtt.client.ClientConfig;
import com.ai.ipu.client.mqtt.mqtt.equeue.MqttQueueManager;
import com.ai.ipu.client.mqtt.mqtt.equeue.Priority;
import com.ai.ipu.client.mqtt.util.DefaultIpuMobileLog;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The jobs of a connected client, against one Mosquitto broker with a plain and a TLS listener.
 */
public class ClientTest {
    private static Broker broker;
    /**
     * JUnit makes a new instance for each test, so both Recorders start empty every time.
     */
    private final Recorder events = new Recorder();
    private final Recorder peerInbox = new Recorder();
    private MqttClient peer;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new Broker(true);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    @After
    public void stopClients() throws Exception {
        broker.stopClients();
        if (peer != null) {
            peer.disconnect();
            peer.close();
        }
        // The queue manager is a process-wide singleton; tasks left by one test would otherwise be
        // sent by the next.
        MqttQueueManager.getInstance().clear();
    }

    private Client connect(ClientConfig.Builder builder) throws Exception {
        return broker.connect(builder, events);
    }

    @Test
    public void connectSubscribesTheTopicsAndSendsTheFirmwareReport() throws Exception {
        // The peer subscribes before the client connects, so the report published during connect
        // is not missed.
        peer = broker.peer(peerInbox, "uploadFun");
        connect(broker.builder(events, "news").setQos(new int[]{1}).setFireware("x64"));
        // The expected line is compared as an exact string, so the key order of the client's JSON
        // matters.
        peerInbox.await("message:uploadFun:{\"data\":{\"fireware\":\"x64\"},\"type\":\"update\"}");
        peer.publish("news", "first".getBytes(), 1, false);
        events.await("message:news:first");
    }

    @Test
    public void upgradeTopicReachesOnUpgrade() throws Exception {
        connect(broker.builder(events, "news", "upgrade"));
        peer = broker.peer(peerInbox);
        peer.publish("upgrade", "v2".getBytes(), 1, false);
        events.await("upgrade:v2");
        // A message on the upgrade topic reaches onUpgrade and not onMessageArrived.
        assertFalse(events.events.contains("message:upgrade:v2"));
    }

    @Test
    public void directSendsArePublishedAndReported() throws Exception {
        peer = broker.peer(peerInbox, "out");
        Client client = connect(broker.builder(events));
        client.sendMessage("out", "text");
        client.sendMessage(1, "out", "bytes".getBytes());
        peerInbox.await("message:out:text");
        peerInbox.await("message:out:bytes");
        // One "pushed" line is expected for each of the two sends.
        events.await("pushed", 2);
    }

    @Test
    public void sendWhileDisconnectedThrowsNotConnectedAndReachesOnPushFailure() throws Exception {
        // Created but never connected.
        Client client = broker.create(broker.builder(events));
        try {
            client.sendMessage("out", "text");
            fail("sent without a connection");
        } catch (IpuException e) {
            assertEquals(IpuException.ERROR_NOT_CONNECTED, e.getErrorCode());
        }
        // The failure is reported both by the thrown exception and exactly once through
        // onPushFailure.
        assertEquals(1, events.count("pushFailure:out:" + IpuException.ERROR_NOT_CONNECTED));
    }

    @Test
    public void queuedMessagesAreSentOnConnectHigherPriorityFirst() throws Exception {
        peer = broker.peer(peerInbox, "queue");
        Client client = broker.create(broker.builder(events));
        client.sendMessage(1, "queue", "low", Priority.LOW);
        client.sendMessage(1, "queue", "normal", Priority.NORMAL);
        // All three tasks are queued before the connect. The QoS 0 HIGH task must go out first
        // although it was queued last. The test waits for low, the last expected line, before
        // comparing the whole list.
        client.sendMessage(0, "queue", "high", Priority.HIGH);
        client.connect();
        peerInbox.await("message:queue:low");
        assertEquals(Arrays.asList("message:queue:high", "message:queue:normal", "message:queue:low"), peerInbox.events);
    }

    @Test
    public void queueWorkerEndedByAFailingTaskIsMadeAgainOnTheNextConnect() throws Exception {
        peer = broker.peer(peerInbox, "queue");
        Client client = connect(broker.builder(events));
        // paho refuses a wildcard in a publish topic with an unchecked exception, which ends the worker
        client.sendMessage(1, "queue/#", "wildcard", Priority.NORMAL);
        // Gives the worker time to take the bad task and end before the reconnect.
        Thread.sleep(1000);
        client.disconnect();
        client.connect();
        // Two in total: the first connect and this one.
        events.await("connected", 2);
        client.sendMessage(1, "queue", "after", Priority.NORMAL);
        peerInbox.await("message:queue:after");
    }

    @Test
    public void subscribeAndUnsubscribeAtRunTime() throws Exception {
        Client client = connect(broker.builder(events));
        peer = broker.peer(peerInbox);
        // Subscribes once with an explicit QoS array and once without one.
        client.subscribe(new String[]{"a"}, new int[]{1});
        client.subscribe(new String[]{"b"});
        peer.publish("a", "1".getBytes(), 1, false);
        peer.publish("b", "2".getBytes(), 1, false);
        events.await("message:a:1");
        events.await("message:b:2");
        client.unsubscribe(new String[]{"a"});
        peer.publish("a", "3".getBytes(), 1, false);
        peer.publish("b", "4".getBytes(), 1, false);
        // a:3 was published before b:4, so waiting for b:4 gives a:3 time to arrive had the
        // unsubscribe not taken effect.
        events.await("message:b:4");
        assertFalse(events.events.contains("message:a:3"));
    }

    @Test
    public void disconnectClosesTheConnection() throws Exception {
        Client client = connect(broker.builder(events));
        client.disconnect();
        assertFalse(client.isConnected());
    }

    @Test
    public void stepsAreLoggedUnlessLoggingIsOff() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            Client client = connect(broker.builder(events));
            // The client logs to System.err, captured here; the expected text is part of its
            // connect log line.
            assertTrue(log.toString("UTF-8").contains("连接建立了"));
            DefaultIpuMobileLog.LOG.enabled(false);
            log.reset();
            client.disconnect();
            assertEquals("", log.toString("UTF-8"));
        } finally {
            // LOG is shared static state, so logging is switched back on even when an assertion
            // fails.
            DefaultIpuMobileLog.LOG.enabled(true);
            System.setErr(err);
        }
    }

    @Test
    public void clusterModeConnectsWhereTheAllocationServiceSays() throws Exception {
        final List<String> forms = new CopyOnWriteArrayList<>();
        // A one-element array lets the handler read a reply that the test changes later. The reply
        // starts as a refusal, X_RESULTCODE -1.
        final String[] reply = {"{\"X_RESULTCODE\":-1,\"X_RESULTINFO\":\"refused\"}"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/allot", exchange -> {
            ByteArrayOutputStream form = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; ) {
                form.write(b);
            }
            // The whole body is decoded at once, so the & separators stay and the JSON in data
            // becomes readable for the contains checks.
            forms.add(URLDecoder.decode(form.toString("UTF-8"), "UTF-8"));
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // With mqttIp null, the broker address has to come from the allocation service at the
            // given URL.
            ClientConfig.Builder builder = broker.builder(events).setMqttIp(null).setTakePushServerAction("take_push_server")
                    .cluster("http://127.0.0.1:" + server.getAddress().getPort() + "/allot");
            Client refused = broker.create(builder);
            refused.connect();
            // Waits up to about 10 s for the first request to reach the handler.
            for (int i = 0; i < 100 && forms.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertFalse(forms.isEmpty());
            assertFalse(refused.isConnected());
            refused.stop();

            // Code 0 with the plain port of the real broker; the new client id lets the test check
            // that it went into the form's data field.
            reply[0] = "{\"X_RESULTCODE\":0,\"host\":\"127.0.0.1\",\"port\":" + broker.port + "}";
            connect(builder.setClientId("cluster-client"));
            // The last form recorded is the one from the successful connect.
            String form = forms.get(forms.size() - 1);
            assertTrue(form, form.contains("action=take_push_server"));
            assertTrue(form, form.contains("data={\"client_id\":\"cluster-client\"}"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tlsWithClientCertificateConnectsAndReceives() throws Exception {
        // Uses the TLS listener, where the client must present a certificate for the broker to
        // accept it.
        connect(broker.builder(events, "secure").setMqttPort(broker.tlsPort).setUseSsl(true).setTwoWayAuth(true));
        peer = broker.peer(peerInbox);
        peer.publish("secure", "tls".getBytes(), 1, false);
        events.await("message:secure:tls");
    }
}
