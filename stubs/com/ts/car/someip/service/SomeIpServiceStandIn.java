/*
 * Stands in for the SOME/IP service app (com.ts.car.someip.service), which is not part of this
 * project and can't be had here. It serves both of its services, SomeIpClientService and
 * SomeIpServerService, in one process under Robolectric and routes between the two sides: events
 * go from the server side to subscribed clients, requests from the client side to the server
 * side's callback, and attributes are kept once for both sides. Its binders hide themselves from
 * queryLocalInterface, so the proxies reach them through the generated AIDL Proxy classes and
 * every SomeIpData and SSLConfig crosses a real Parcel, as between two apps.
 */
package com.ts.car.someip.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ts.car.someip.sdk.ISomeIpCallback;
import ts.car.someip.sdk.ISomeIpClientInterface;
import ts.car.someip.sdk.ISomeIpServerInterface;
import ts.car.someip.sdk.common.ResultValue;
import ts.car.someip.sdk.common.SSLConfig;
import ts.car.someip.sdk.common.SomeIpData;

public class SomeIpServiceStandIn {
    private static final String SERVICE_PKG = "com.ts.car.someip.service";
    private static final ComponentName CLIENT_SERVICE =
            new ComponentName(SERVICE_PKG, SERVICE_PKG + ".manager.SomeIpClientService");
    private static final ComponentName SERVER_SERVICE =
            new ComponentName(SERVICE_PKG, SERVICE_PKG + ".manager.SomeIpServerService");

    /**
     * Each side's callback; a side counts as bound from its registerCallback to its
     * unregisterCallback, which the proxies call on connecting and before unbinding.
     */
    public ISomeIpCallback clientCallback;
    public ISomeIpCallback serverCallback;

    public final Set<Long> subscribedTopics = new HashSet<>();
    public final Set<Long> startedClients = new HashSet<>();
    public boolean allClientsStarted;
    public final Set<Long> startedServices = new HashSet<>();
    public SSLConfig clientSslConfig;
    public SSLConfig serverSslConfig;

    private final Map<Long, SomeIpData> mAttributes = new HashMap<>();

    /**
     * Makes the application's bindService calls for both services reach a new stand-in.
     */
    public static SomeIpServiceStandIn connect(Application application) {
        SomeIpServiceStandIn service = new SomeIpServiceStandIn();
        serve(application, CLIENT_SERVICE, service.mClient);
        serve(application, SERVER_SERVICE, service.mServer);
        return service;
    }

    private static void serve(Application application, ComponentName component, IBinder binder) {
        // The proxies send the caller's package name as the intent type.
        Intent intent = new Intent().setComponent(component).setType(application.getPackageName());
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }

    private static boolean same(ISomeIpCallback kept, ISomeIpCallback callback) {
        return kept != null && callback != null && kept.asBinder() == callback.asBinder();
    }

    private static void fill(SomeIpData out, SomeIpData from) {
        out.setTopic(from.getTopic());
        out.setTimeStamp(from.getTimeStamp());
        out.setPayload(from.getPayload());
    }

    private int getAttribute(long topic, SomeIpData rsp) {
        SomeIpData value = mAttributes.get(topic);
        if (value == null) {
            return ResultValue.NOT_AVAILABLE;
        }
        fill(rsp, value);
        return ResultValue.OK;
    }

    private final ISomeIpClientInterface.Stub mClient = new ISomeIpClientInterface.Stub() {
        @Override public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override public void registerCallback(ISomeIpCallback callback) {
            clientCallback = callback;
        }

        @Override public void unregisterCallback(ISomeIpCallback callback) {
            if (same(clientCallback, callback)) {
                clientCallback = null;
            }
        }

        @Override public boolean isServiceReady() {
            return clientCallback != null;
        }

        @Override public int startClient(long topic) {
            return startedClients.add(topic) ? ResultValue.OK : ResultValue.ALREADY_STARTED;
        }

        @Override public int stopClient(long topic) {
            return startedClients.remove(topic) ? ResultValue.OK : ResultValue.NOT_STARTED;
        }

        @Override public int startClients() {
            if (allClientsStarted) {
                return ResultValue.ALREADY_STARTED;
            }
            allClientsStarted = true;
            return ResultValue.OK;
        }

        @Override public int stopClients() {
            if (!allClientsStarted && startedClients.isEmpty()) {
                return ResultValue.NOT_STARTED;
            }
            allClientsStarted = false;
            startedClients.clear();
            return ResultValue.OK;
        }

        @Override public int subscribe(long topic) {
            subscribedTopics.add(topic);
            return ResultValue.OK;
        }

        @Override public int unsubscribe(long topic) {
            subscribedTopics.remove(topic);
            return ResultValue.OK;
        }

        @Override public int request(SomeIpData msg, SomeIpData response) throws RemoteException {
            if (serverCallback == null) {
                return ResultValue.NOT_AVAILABLE;
            }
            // The server proxy answers null when its callbacks fail or take longer than 3 s.
            SomeIpData answer = serverCallback.onRequest(msg);
            if (answer == null) {
                return ResultValue.REMOTE_ERROR;
            }
            fill(response, answer);
            return ResultValue.OK;
        }

        @Override public int requestNoResponse(SomeIpData msg) throws RemoteException {
            if (serverCallback == null) {
                return ResultValue.NOT_AVAILABLE;
            }
            serverCallback.onRequest(msg);
            return ResultValue.OK;
        }

        @Override public int setAttribute(SomeIpData msg, SomeIpData rsp) {
            mAttributes.put(msg.getTopic(), msg);
            return getAttribute(msg.getTopic(), rsp);
        }

        @Override public int getAttribute(long topic, SomeIpData rsp) {
            return SomeIpServiceStandIn.this.getAttribute(topic, rsp);
        }

        @Override public int setSslConfig(SSLConfig config) {
            clientSslConfig = config;
            return ResultValue.OK;
        }
    };

    private final ISomeIpServerInterface.Stub mServer = new ISomeIpServerInterface.Stub() {
        @Override public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override public void registerCallback(ISomeIpCallback callback) {
            serverCallback = callback;
        }

        @Override public void unregisterCallback(ISomeIpCallback callback) {
            if (same(serverCallback, callback)) {
                serverCallback = null;
            }
        }

        @Override public boolean isServiceReady() {
            return serverCallback != null;
        }

        @Override public int startSomeIpService(long topic) {
            return startedServices.add(topic) ? ResultValue.OK : ResultValue.ALREADY_STARTED;
        }

        @Override public int stopSomeIpService(long topic) {
            return startedServices.remove(topic) ? ResultValue.OK : ResultValue.NOT_STARTED;
        }

        @Override public int fireEvent(SomeIpData data) throws RemoteException {
            if (clientCallback != null && subscribedTopics.contains(data.getTopic())) {
                clientCallback.onSomeIpEvent(data);
            }
            return ResultValue.OK;
        }

        @Override public int setAttribute(SomeIpData msg) {
            mAttributes.put(msg.getTopic(), msg);
            return ResultValue.OK;
        }

        @Override public int getAttribute(long topic, SomeIpData rsp) {
            return SomeIpServiceStandIn.this.getAttribute(topic, rsp);
        }

        @Override public int setSslConfig(SSLConfig config) {
            serverSslConfig = config;
            return ResultValue.OK;
        }
    };
}
