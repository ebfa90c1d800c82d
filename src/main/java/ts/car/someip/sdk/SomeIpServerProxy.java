/*
 * Declares the server-side API: callback registration, control of the service binding, starting
 * and stopping a service per topic, firing events and reading or writing attributes, with one
 * shared implementation created lazily.
 */
package ts.car.someip.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import ts.car.someip.sdk.common.SSLConfig;
import ts.car.someip.sdk.common.SomeIpData;

public abstract class SomeIpServerProxy {
    @SuppressLint("StaticFieldLeak")
    private static volatile SomeIpServerProxy mImpl = null;

    /**
     * Uses the same double-checked locking as the client proxy. The Context from the first call
     * builds the only instance, and contexts passed later are ignored.
     */
    public static SomeIpServerProxy getInstance(Context context) {
        if (mImpl == null) {
            synchronized (SomeIpServerProxy.class) {
                if (mImpl == null) {
                    mImpl = new SomeIpServerProxyImpl(context);
                }
            }
        }

        return mImpl;
    }

    public abstract void registerCallback(SomeIpCallback callback);

    public abstract void unregisterCallback(SomeIpCallback callback);

    public abstract void unBindService();

    public abstract void reBindService();

    public abstract boolean isServiceReady();

    public abstract int startSomeIpService(long topic);

    public abstract int stopSomeIpService(long topic);

    public abstract int fireEvent(SomeIpData data);

    public abstract int setAttribute(SomeIpData msg);

    public abstract int getAttribute(long topic, SomeIpData rsp);

    public abstract int setSslConfig(SSLConfig config);
}
