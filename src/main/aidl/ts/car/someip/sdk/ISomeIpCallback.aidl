package ts.car.someip.sdk;

import ts.car.someip.sdk.common.SomeIpData;

interface ISomeIpCallback {
    void onSomeIpEvent(in SomeIpData msg);

    void onHalServiceStatus(boolean isReady);

    SomeIpData onRequest(in SomeIpData msg);
}
