/*
 * Walks one process through the SDK's main calls. SomeIpServiceStandIn.connect makes the
 * application's bindService calls reach both services, then a client proxy and a server proxy are
 * fetched and each is given a callback. Once the main looper is idled and the connections arrive,
 * three exchanges run in turn. The server fires a wiper-status event the client has subscribed to,
 * the client sends a request that the server callback answers, and the client sets an attribute
 * that the server then reads back. Each call's int status is printed by name.
 */
package ts.car.someip.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ts.car.someip.service.SomeIpServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ts.car.someip.plugin.SomeIpTopic;
import ts.car.someip.sdk.SomeIpCallback;
import ts.car.someip.sdk.SomeIpClientProxy;
import ts.car.someip.sdk.SomeIpServerProxy;
import ts.car.someip.sdk.common.ResultValue;
import ts.car.someip.sdk.common.SomeIpData;

/**
 * The SDK's short example: one app serves wiper topics, another subscribes, asks and sets an
 * attribute. It runs under Robolectric against the stand-in service app:
 * mvn -B test -Dtest=SomeIpExample
 */
@RunWith(RobolectricTestRunner.class)
public class SomeIpExample {

    /**
     * Decodes the payload bytes as UTF-8, which is how the event and request payloads here are
     * built.
     */
    private static String text(SomeIpData data) {
        return new String(data.getPayload(), StandardCharsets.UTF_8);
    }

    /**
     * ResultValue.toString turns the status code into its constant's name, or into "Unrecognized
     * code 0x.." for a code with no constant.
     */
    private static void print(String call, int status) {
        System.out.println(call + ": " + ResultValue.toString(status));
    }

    @Test
    public void run() throws Exception {
        // The host's part: the service app answers this application's bindService calls.
        Application application = RuntimeEnvironment.getApplication();
        // Runs before the proxies are fetched, so their bindService calls find the binders
        // registered here.
        SomeIpServiceStandIn.connect(application);

        // What an app does.
        SomeIpClientProxy client = SomeIpClientProxy.getInstance(application);
        SomeIpServerProxy server = SomeIpServerProxy.getInstance(application);
        // A blocking queue hands each event from whatever thread delivers it to the test thread,
        // which waits on it with poll below.
        BlockingQueue<SomeIpData> events = new LinkedBlockingQueue<>();
        client.registerCallback(new SomeIpCallback() {
            @Override public void onSomeIpEvent(SomeIpData msg) {
                events.add(msg);
            }

            @Override public void onChangeServiceStatus(boolean isReady) {
                System.out.println("client service ready: " + isReady);
            }
        });
        server.registerCallback(new SomeIpCallback() {
            // The value returned here becomes the client's response, because SomeIpServiceStandIn
            // fills the client's response object from it. A request with payload "front" comes
            // back as "wiper status for front" under the same topic.
            @Override public SomeIpData onRequest(SomeIpData msg) {
                String answer = "wiper status for " + text(msg);
                return new SomeIpData(msg.getTopic(), answer.getBytes(StandardCharsets.UTF_8));
            }

            @Override public void onChangeServiceStatus(boolean isReady) {
                System.out.println("server service ready: " + isReady);
            }
        });
        // Waits for the services to connect.
        shadowOf(Looper.getMainLooper()).idle();

        long event = SomeIpTopic.S2S_MANAGEMENT_INTERFACE_1_NOTIFY_WIPER_STATUS;
        // Subscribing first matters: SomeIpServiceStandIn's fireEvent passes an event on only when
        // its topic is among the subscribed topics, and returns OK either way.
        print("subscribe", client.subscribe(event));
        print("fireEvent", server.fireEvent(new SomeIpData(event, "wiping fast".getBytes(StandardCharsets.UTF_8))));
        // If nothing arrives within five seconds, poll returns null.
        SomeIpData heard = events.poll(5, TimeUnit.SECONDS);
        System.out.println("client heard event 0x" + Long.toHexString(heard.getTopic()) + ": " + text(heard));

        // An empty out argument, which request fills with the topic, time stamp and payload of the
        // server's answer.
        SomeIpData response = new SomeIpData();
        print("request", client.request(new SomeIpData(SomeIpTopic.S2S_MANAGEMENT_INTERFACE_1_GET_WIPER_STATUS,
                "front".getBytes(StandardCharsets.UTF_8)), response));
        System.out.println("client got answer: " + text(response));

        long attribute = SomeIpTopic.S2S_MANAGEMENT_INTERFACE_1_SET_WIPER_CONTROL_REQUEST;
        SomeIpData stored = new SomeIpData();
        // SomeIpServiceStandIn stores the attribute under its topic and copies it into stored. The
        // server's getAttribute then reads that same value, because both sides share one attribute
        // map.
        print("setAttribute", client.setAttribute(new SomeIpData(attribute, new byte[] {2}), stored));
        SomeIpData read = new SomeIpData();
        print("getAttribute", server.getAttribute(attribute, read));
        System.out.println("server read attribute: " + read);
    }
}
