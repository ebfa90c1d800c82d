/*
 * Defines a listener whose default methods ignore events and status changes and echo each request
 * back unchanged.
 */
package ts.car.someip.sdk;

import ts.car.someip.sdk.common.SomeIpData;

public interface SomeIpCallback {
    default void onSomeIpEvent(SomeIpData msg) {

    }

    default void onChangeServiceStatus(boolean isReady) {

    }

    default SomeIpData onRequest(SomeIpData msg) {
        return msg;
    }
}
