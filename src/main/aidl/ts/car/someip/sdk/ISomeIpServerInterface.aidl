package ts.car.someip.sdk;

import ts.car.someip.sdk.ISomeIpCallback;
import ts.car.someip.sdk.common.SSLConfig;
import ts.car.someip.sdk.common.SomeIpData;

interface ISomeIpServerInterface {
    void registerCallback(ISomeIpCallback callback);

    void unregisterCallback(ISomeIpCallback callback);

    boolean isServiceReady();

    int startSomeIpService(long topic);

    int stopSomeIpService(long topic);

    int fireEvent(in SomeIpData data);

    int setAttribute(in SomeIpData msg);

    int getAttribute(long topic, out SomeIpData rsp);

    int setSslConfig(in SSLConfig config);
}
