/*
 * Declares the client-side API of a binder-backed proxy and hands out one shared implementation
 * created lazily from a Context. Callers register callbacks, manage the binding, start or stop
 * clients per topic, subscribe, send requests and read or write attributes. Most operations return
 * an int result code.
 */
package ts.car.someip.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import ts.car.someip.sdk.common.SSLConfig;
import ts.car.someip.sdk.common.SomeIpData;

public abstract class SomeIpClientProxy {
    @SuppressLint("StaticFieldLeak")
    private static volatile SomeIpClientProxy mImpl = null;

    /**
     * Double-checked locking on the volatile field creates the instance only once. The Context
     * passed on later calls is ignored, because the instance built on the first call is returned.
     */
    public static SomeIpClientProxy getInstance(Context context) {
        if (mImpl == null) {
            synchronized (SomeIpClientProxy.class) {
                if (mImpl == null) {
                    mImpl = new SomeIpClientProxyImpl(context);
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

    public abstract int startClient(long topic);

    public abstract int stopClient(long topic);

    public abstract int startClients();

    public abstract int stopClients();

    public abstract int subscribe(long topic);

    public abstract int unsubscribe(long topic);

    /**
     * Returns ResultValue.INTERNAL_ERROR when no binder is connected or the remote call fails;
     * other values come from the service.
     */
    public abstract int request(SomeIpData msg, SomeIpData response);

    public abstract int requestNoResponse(SomeIpData msg);

    public abstract int setAttribute(SomeIpData msg, SomeIpData rsp);

    public abstract int getAttribute(long topic, SomeIpData rsp);

    public abstract int setSslConfig(SSLConfig config);
}
