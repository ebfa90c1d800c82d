package ts.car.someip.sdk;

import ts.car.someip.sdk.ISomeIpCallback;
import ts.car.someip.sdk.common.SSLConfig;
import ts.car.someip.sdk.common.SomeIpData;

interface ISomeIpClientInterface {
    void registerCallback(ISomeIpCallback callback);

    void unregisterCallback(ISomeIpCallback callback);

    boolean isServiceReady();

    int startClient(long topic);

    int stopClient(long topic);

    int startClients();

    int stopClients();

    int subscribe(long topic);

    int unsubscribe(long topic);

    int request(in SomeIpData msg, out SomeIpData response);

    int requestNoResponse(in SomeIpData msg);

    int setAttribute(in SomeIpData msg, out SomeIpData rsp);

    int getAttribute(long topic, out SomeIpData rsp);

    int setSslConfig(in SSLConfig config);
}
