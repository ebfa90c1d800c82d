/*
 * Exercises SomeIpClientProxy and SomeIpServerProxy as an app calls them. setUp clears both
 * singletons, connects SomeIpServiceStandIn to the Robolectric application and registers a
 * Recorder on each proxy. Each test then idles the main looper to deliver the connections before
 * making its calls. Calls pass through the proxies into the SomeIpServiceStandIn binders, whose
 * public fields the tests read to check what arrived. Recorder collects statuses, events and
 * requests for the test thread to check. Registrar and SortsAfterRegistrar check that registering
 * a callback while a delivery is running leaves that delivery intact.
 */
package ts.car.someip.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ts.car.someip.service.SomeIpServiceStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ts.car.someip.plugin.SomeIpTopic;
import ts.car.someip.sdk.common.ResultValue;
import ts.car.someip.sdk.common.SSLConfig;
import ts.car.someip.sdk.common.SomeIpData;
import ts.car.someip.sdk.common.VerifyModeType;

/**
 * Both proxies as an app calls them, against the stand-in service app.
 */
@RunWith(RobolectricTestRunner.class)
public class SomeIpProxyTest {
    /**
     * SomeIpServiceStandIn routes a topic by the call made, not by its value, so GET also serves
     * as an attribute key below. The tests only need these four topics to differ.
     */
    private static final long EVENT = SomeIpTopic.S2S_MANAGEMENT_INTERFACE_1_NOTIFY_WIPER_STATUS;
    private static final long OTHER_EVENT = SomeIpTopic.S2S_MANAGEMENT_INTERFACE_1_NOTIFY_WINDOW_STATUS_INFORMATION;
    private static final long GET = SomeIpTopic.S2S_MANAGEMENT_INTERFACE_1_GET_WIPER_STATUS;
    private static final long SET = SomeIpTopic.S2S_MANAGEMENT_INTERFACE_1_SET_WIPER_CONTROL_REQUEST;

    /** Records what a proxy tells the app; as a server it answers a request with its payload doubled. */
    static class Recorder implements SomeIpCallback {
        /**
         * Status changes in arrival order, e.g. [true, false] after a connect and an unbind.
         */
        final List<Boolean> statuses = new ArrayList<>();
        final BlockingQueue<SomeIpData> events = new LinkedBlockingQueue<>();
        final BlockingQueue<SomeIpData> requests = new LinkedBlockingQueue<>();
        /**
         * Volatile so that a value set by the test thread is seen by the thread running onRequest.
         * requestsAreAnsweredByTheServerApp sets 3500 and expects that request not to succeed.
         */
        volatile long delayMillis;

        @Override public void onSomeIpEvent(SomeIpData msg) {
            events.add(msg);
        }

        @Override public void onChangeServiceStatus(boolean isReady) {
            statuses.add(isReady);
        }

        /**
         * The request is recorded before the sleep, so the test can take it from the queue even
         * while the answer is still delayed. An interrupt during the sleep answers null.
         */
        @Override public SomeIpData onRequest(SomeIpData msg) {
            requests.add(msg);
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                return null;
            }
            // Cloned so the received message's payload stays unchanged. Each byte is doubled with
            // byte wraparound, e.g. {1, 5} becomes {2, 10} and 100 becomes -56.
            byte[] payload = msg.getPayload().clone();
            for (int i = 0; i < payload.length; i++) {
                payload[i] *= 2;
            }
            return new SomeIpData(msg.getTopic(), payload);
        }
    }

    /** Sorts first in a proxy's callback set and, while it hears anything, has another thread register a callback. */
    static class Registrar extends Recorder {
        final Runnable register;

        Registrar(Runnable register) {
            this.register = register;
        }

        /**
         * This fixed hash of 0, below SortsAfterRegistrar's 1, is what the ordering in the class
         * comment rests on. equals stays identity-based, so separate instances remain distinct.
         */
        @Override public int hashCode() {
            return 0;
        }

        /**
         * Registers from a second thread and waits at most 300 ms for it. If registration blocks
         * until the current delivery ends, this callback stalls only briefly instead of
         * deadlocking with it.
         */
        private void registerMeanwhile() {
            Thread thread = new Thread(register);
            thread.start();
            try {
                thread.join(300);
            } catch (InterruptedException ignored) {
            }
        }

        /**
         * Replaces Recorder's recording, so a Registrar keeps no events or statuses of its own.
         */
        @Override public void onSomeIpEvent(SomeIpData msg) {
            registerMeanwhile();
        }

        @Override public void onChangeServiceStatus(boolean isReady) {
            registerMeanwhile();
        }
    }

    /** Sorts after a Registrar in a proxy's callback set, so it is heard from once the set has changed. */
    static class SortsAfterRegistrar extends Recorder {
        @Override public int hashCode() {
            return 1;
        }
    }

    private SomeIpServiceStandIn service;
    private SomeIpClientProxy client;
    private SomeIpServerProxy server;
    /**
     * JUnit builds a new test instance per test method, so each test gets fresh, empty recorders.
     */
    private final Recorder clientApp = new Recorder();
    private final Recorder serverApp = new Recorder();

    @Before
    public void setUp() throws Exception {
        // The proxies are process-wide singletons; each test starts from new ones on its own application.
        for (Class<?> proxy : Arrays.asList(SomeIpClientProxy.class, SomeIpServerProxy.class)) {
            // getDeclaredField throws NoSuchFieldException, failing every test, if the proxy class
            // has no static field named mImpl.
            java.lang.reflect.Field instance = proxy.getDeclaredField("mImpl");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application application = RuntimeEnvironment.getApplication();
        // Must run before getInstance so the proxies' bind intents find the registered binders.
        // The returned object is kept so tests can inspect what the service received.
        service = SomeIpServiceStandIn.connect(application);
        client = SomeIpClientProxy.getInstance(application);
        server = SomeIpServerProxy.getInstance(application);
        // Registered before connecting; bindUnbindAndRebind shows such a callback still hears the
        // first true once connect runs.
        client.registerCallback(clientApp);
        server.registerCallback(serverApp);
    }

    /** Delivers the pending onServiceConnected calls. */
    private static void connect() {
        // Runs everything queued on the main looper, which is where the service connections are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bindUnbindAndRebind() {
        connect();
        assertEquals(Arrays.asList(true), clientApp.statuses);
        assertEquals(Arrays.asList(true), serverApp.statuses);
        assertTrue(client.isServiceReady());
        assertTrue(server.isServiceReady());

        // Unbinding reports false to the callbacks at once, without a looper idle. The service's
        // clientCallback becomes null because its unregisterCallback clears a callback with the
        // same binder.
        client.unBindService();
        server.unBindService();
        assertEquals(Arrays.asList(true, false), clientApp.statuses);
        assertEquals(Arrays.asList(true, false), serverApp.statuses);
        assertFalse(client.isServiceReady());
        // While unbound, the client's subscribe is expected to return 1 and the server's calls to
        // return INTERNAL_ERROR.
        assertEquals(1, client.subscribe(EVENT));
        assertEquals(ResultValue.INTERNAL_ERROR, server.startSomeIpService(EVENT));
        assertNull(service.clientCallback);

        client.reBindService();
        server.reBindService();
        // Robolectric also posts onServiceDisconnected after unbindService, which repeats false.
        connect();
        // Only the last status is checked, because how many false entries come before it depends
        // on Robolectric.
        assertTrue(clientApp.statuses.get(clientApp.statuses.size() - 1));
        assertTrue(serverApp.statuses.get(serverApp.statuses.size() - 1));
        assertTrue(client.isServiceReady());
        assertTrue(server.isServiceReady());
    }

    @Test
    public void registeringDuringDeliveryWaitsForIt() throws Exception {
        // Each Registrar, on hearing a status or an event, registers another Recorder from a
        // second thread while the proxy is still delivering.
        client.registerCallback(new Registrar(() -> client.registerCallback(new Recorder())));
        server.registerCallback(new Registrar(() -> server.registerCallback(new Recorder())));
        Recorder clientLast = new SortsAfterRegistrar();
        Recorder serverLast = new SortsAfterRegistrar();
        client.registerCallback(clientLast);
        server.registerCallback(serverLast);

        // serverLast must hear exactly one true, so a registration made mid-delivery neither skips
        // nor repeats that delivery.
        connect();
        assertEquals(Arrays.asList(true), serverLast.statuses);
        client.subscribe(EVENT);
        server.fireEvent(new SomeIpData(EVENT, new byte[] {1}));
        // The event must still reach clientLast, which comes after the Registrar, within five
        // seconds.
        assertArrayEquals(new byte[] {1}, clientLast.events.poll(5, TimeUnit.SECONDS).getPayload());
    }

    @Test
    public void startAndStopClientsAndServices() {
        connect();
        // SomeIpServiceStandIn keeps started topics in a set, so a second start gives
        // ALREADY_STARTED and a second stop gives NOT_STARTED.
        assertEquals(ResultValue.OK, client.startClient(GET));
        assertEquals(ResultValue.ALREADY_STARTED, client.startClient(GET));
        assertTrue(service.startedClients.contains(GET));
        assertEquals(ResultValue.OK, client.stopClient(GET));
        assertEquals(ResultValue.NOT_STARTED, client.stopClient(GET));

        // startClients and stopClients flip allClientsStarted; stopClients also clears any
        // per-topic starts.
        assertEquals(ResultValue.OK, client.startClients());
        assertTrue(service.allClientsStarted);
        assertEquals(ResultValue.OK, client.stopClients());
        assertFalse(service.allClientsStarted);

        assertEquals(ResultValue.OK, server.startSomeIpService(EVENT));
        assertTrue(service.startedServices.contains(EVENT));
        assertEquals(ResultValue.OK, server.stopSomeIpService(EVENT));
        assertFalse(service.startedServices.contains(EVENT));
    }

    @Test
    public void eventsReachOnlySubscribedClients() throws Exception {
        connect();
        // fireEvent still returns OK for a topic nobody subscribed to, so only the events queue
        // shows the drop.
        assertEquals(ResultValue.OK, client.subscribe(EVENT));
        // Events arrive in order, so the first one heard shows the unsubscribed one was dropped.
        assertEquals(ResultValue.OK, server.fireEvent(new SomeIpData(OTHER_EVENT, new byte[] {9})));
        assertEquals(ResultValue.OK, server.fireEvent(new SomeIpData(EVENT, new byte[] {1, 2})));
        SomeIpData heard = clientApp.events.poll(5, TimeUnit.SECONDS);
        assertEquals(EVENT, heard.getTopic());
        assertArrayEquals(new byte[] {1, 2}, heard.getPayload());

        // After the switch, EVENT is dropped and the first event heard must be OTHER_EVENT.
        client.unsubscribe(EVENT);
        client.subscribe(OTHER_EVENT);
        server.fireEvent(new SomeIpData(EVENT, new byte[] {3}));
        server.fireEvent(new SomeIpData(OTHER_EVENT, new byte[] {4}));
        assertEquals(OTHER_EVENT, clientApp.events.poll(5, TimeUnit.SECONDS).getTopic());
    }

    @Test
    public void requestsAreAnsweredByTheServerApp() throws Exception {
        connect();
        SomeIpData response = new SomeIpData();
        // The response object is filled in place from the server app's answer, keeping the
        // request's topic.
        assertEquals(ResultValue.OK, client.request(new SomeIpData(GET, new byte[] {1, 5}), response));
        assertEquals(GET, response.getTopic());
        assertArrayEquals(new byte[] {2, 10}, response.getPayload());
        // Cleared so the poll below sees only the requestNoResponse message. A poll without
        // timeout suffices because the service calls onRequest before requestNoResponse returns.
        serverApp.requests.clear();

        assertEquals(ResultValue.OK, client.requestNoResponse(new SomeIpData(SET, new byte[] {7})));
        assertArrayEquals(new byte[] {7}, serverApp.requests.poll().getPayload());

        // Only a result other than OK is required here, not a particular code.
        serverApp.delayMillis = 3500;
        assertNotEquals(ResultValue.OK, client.request(new SomeIpData(GET, new byte[] {1}), new SomeIpData()));
    }

    @Test
    public void attributesAreSharedByBothSides() {
        connect();
        SomeIpData rsp = new SomeIpData();
        // Both sides share SomeIpServiceStandIn's one attribute map, so a value set on the server
        // side is read on the client side.
        assertEquals(ResultValue.OK, server.setAttribute(new SomeIpData(GET, new byte[] {3})));
        assertEquals(ResultValue.OK, client.getAttribute(GET, rsp));
        assertArrayEquals(new byte[] {3}, rsp.getPayload());

        SomeIpData stored = new SomeIpData();
        // The client's setAttribute stores the value and fills stored from it in the same call.
        assertEquals(ResultValue.OK, client.setAttribute(new SomeIpData(SET, new byte[] {4}), stored));
        assertArrayEquals(new byte[] {4}, stored.getPayload());
        assertEquals(ResultValue.OK, server.getAttribute(SET, rsp));
        assertEquals(SET, rsp.getTopic());
        assertArrayEquals(new byte[] {4}, rsp.getPayload());

        // EVENT was never set as an attribute, so the lookup finds nothing and nothing is copied
        // into rsp.
        assertEquals(ResultValue.NOT_AVAILABLE, client.getAttribute(EVENT, rsp));
    }

    @Test
    public void sslConfigCrossesTheParcel() {
        connect();
        // toString must leave out the certificate chain and the private key, while the parcel
        // still carries both.
        SSLConfig config = new SSLConfig(VerifyModeType.TWO_WAY, "CERTIFICATE", "PRIVATE KEY",
                new ArrayList<>(Arrays.asList("ca")));
        assertFalse(config.toString().contains("PRIVATE KEY"));
        assertFalse(config.toString().contains("CERTIFICATE"));
        assertEquals(ResultValue.OK, client.setSslConfig(config));
        assertEquals(ResultValue.OK, server.setSslConfig(config));

        // assertNotSame shows each side received an object rebuilt from the parcel, not the one
        // passed in. The field checks show nothing was lost on the way.
        for (SSLConfig held : Arrays.asList(service.clientSslConfig, service.serverSslConfig)) {
            assertNotSame(config, held);
            assertEquals(config.toString(), held.toString());
            assertEquals(config.getPrivateKey(), held.getPrivateKey());
            assertEquals(config.getCertificateChain(), held.getCertificateChain());
            assertEquals(config.getTrustedCertificates(), held.getTrustedCertificates());
        }
    }

    @Test
    public void serviceRequestToTheClientApp() throws Exception {
        connect();
        // With no callback registered, the client proxy is expected to answer a service request
        // with an empty SomeIpData: topic 0 and a null payload.
        client.unregisterCallback(clientApp);
        SomeIpData empty = service.clientCallback.onRequest(new SomeIpData(GET, new byte[] {1}));
        assertEquals(0L, empty.getTopic());
        assertNull(empty.getPayload());

        // Once the callback is registered again, the request reaches Recorder, so {3} is answered
        // as {6}.
        client.registerCallback(clientApp);
        assertArrayEquals(new byte[] {6},
                service.clientCallback.onRequest(new SomeIpData(GET, new byte[] {3})).getPayload());
    }

    @Test
    public void callsBeforeTheServiceConnectsFail() {
        // Without connect the connections are still queued on the main looper, so the proxies
        // report not ready. The client's calls are expected to return 1, the server's
        // INTERNAL_ERROR.
        assertFalse(client.isServiceReady());
        assertEquals(1, client.startClients());
        assertEquals(1, client.request(new SomeIpData(GET), new SomeIpData()));
        assertFalse(server.isServiceReady());
        assertEquals(ResultValue.INTERNAL_ERROR, server.fireEvent(new SomeIpData(EVENT)));
    }
}
