/*
 * Client-side proxy that binds to a fixed remote service component, registers one binder callback
 * with it and forwards SDK calls over the returned binder. Events and service-status changes
 * arrive on binder threads and are posted to a private HandlerThread, which passes them to every
 * registered SomeIpCallback. Incoming requests run on a thread pool instead, and the binder thread
 * waits up to three seconds for the reply. All these paths share the callback set and lock on it.
 * Outbound calls return ResultValue.INTERNAL_ERROR while no binder is held or when the remote call
 * throws RemoteException.
 */
package ts.car.someip.sdk;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ts.car.someip.sdk.common.LogUtil;
import ts.car.someip.sdk.common.ResultValue;
import ts.car.someip.sdk.common.SSLConfig;
import ts.car.someip.sdk.common.SomeIpData;

/**
 * SOME/IP 服务代理类
 */
public class SomeIpServerProxyImpl extends SomeIpServerProxy {

    private static final String TAG_HANDLER_THREAD = SomeIpServerProxyImpl.class
            .getSimpleName();

    private static final String SERVICE_PKG = "com.ts.car.someip.service";
    private static final String SERVICE_CLASS =
            "com.ts.car.someip.service.manager.SomeIpServerService";

    /**
     * Seconds onRequest waits for a local reply before it gives up and returns null to the remote
     * service.
     */
    private static final int TIME_OUT = 3;
    /**
     * Fixed size of the request pool; once every thread is busy, further requests queue and can
     * time out before they start.
     */
    private static final int THREAD_SIZE = 100;

    /**
     * Set to the application context in the constructor, so no Activity is held here.
     */
    @SuppressLint("StaticFieldLeak") private Context mContext;
    /**
     * 绑定成功后的服务接口
     */
    private ISomeIpServerInterface mSomeIpBinder;

    /**
     * 回调
     */
    private HashSet<SomeIpCallback> mCallbacks = new HashSet<>();

    /**
     * 是否绑定
     */
    private boolean mIsBind;

    /**
     * Created in the constructor before binding; the binder callbacks drop events while it is
     * null.
     */
    private WorkHandler mWorkHandler;

    /**
     * Runs on the HandlerThread's looper, so events and status changes reach callbacks one at a
     * time, in the order they were posted.
     */
    public class WorkHandler extends Handler {
        public static final int SOMEIP_EVENT = 1;
        public static final int HAL_SERVICE_STATUS = 2;
        public static final int SOMEIP_REQUEST = 3;

        WorkHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SOMEIP_EVENT:
                    // A message whose obj has the wrong type is dropped without a log, so senders
                    // must pair each what with the matching obj type.
                    if (msg.obj instanceof SomeIpData) {
                        processSomeIpEvent((SomeIpData) msg.obj);
                    }
                    break;
                case HAL_SERVICE_STATUS:
                    if (msg.obj instanceof Boolean) {
                        notifyChangeServicesStatus((boolean) msg.obj);
                    }
                    break;
            }
        }

    }

    /**
     * Called only from the work thread. Holding the lock across the loop blocks register and
     * unregister until every callback has returned.
     */
    private void processSomeIpEvent(SomeIpData msg) {
        synchronized (mCallbacks) {
            for (SomeIpCallback callback : mCallbacks) {
                callback.onSomeIpEvent(msg);
            }
        }
    }

    /**
     * The single binder callback handed to the remote service. Its methods run on binder threads,
     * so the two notifications only enqueue work and return.
     */
    private ISomeIpCallback mSomeIpCallback = new ISomeIpCallback.Stub() {
        @Override
        public void onSomeIpEvent(SomeIpData msg) throws RemoteException {
            LogUtil.verbose("onSomeIpEvent msg: " + msg.toString());
            if (mWorkHandler == null) {
                LogUtil.debug("onSomeIpEvent mWorkHandler is null");
                return;
            }
            Message message = mWorkHandler.obtainMessage();
            message.obj = msg;
            message.what = WorkHandler.SOMEIP_EVENT;
            mWorkHandler.sendMessage(message);
        }

        @Override
        public void onHalServiceStatus(boolean isReady) throws RemoteException {
            LogUtil.debug("onHalServiceStatus service, isReady: " + isReady);
            if (mWorkHandler == null) {
                LogUtil.debug("onHalServiceStatus mWorkHandler is null");
                return;
            }
            Message message = mWorkHandler.obtainMessage();
            // Autoboxed to Boolean, which is the type handleMessage checks for.
            message.obj = isReady;
            message.what = WorkHandler.HAL_SERVICE_STATUS;
            mWorkHandler.sendMessage(message);
        }

        @Override
        public SomeIpData onRequest(SomeIpData someIpData) throws RemoteException {
            LogUtil.debug("onRequest msg: " + someIpData.toString());
            RequestCallable requestCallable = new RequestCallable(someIpData);
            SomeIpData data = null;
            // The request runs on the pool rather than inline so the wait can be bounded; this
            // binder thread blocks in get until a reply arrives or the timeout passes.
            Future<SomeIpData> future = mThreadPoolHalApi.submit(requestCallable);

            try {
                // With TIME_OUT = 3, a callback that takes five seconds leaves data null, and the
                // remote caller receives null.
                data = future.get(TIME_OUT, TimeUnit.SECONDS);
                LogUtil.debug("onRequest data: " + data);
            } catch (ExecutionException e) {
                e.printStackTrace();
                LogUtil.debug("ExecutionException");
            } catch (InterruptedException e) {
                e.printStackTrace();
                LogUtil.debug("InterruptedException");
            } catch (TimeoutException e) {
                e.printStackTrace();
                LogUtil.debug("onRequest time out");
                // The late callback is interrupted so it does not hold a pool thread.
                future.cancel(true);
            }
            return data;
        }
    };

    /**
     * Created with the proxy and shared by all onRequest calls.
     */
    private ExecutorService mThreadPoolHalApi = Executors.newFixedThreadPool(THREAD_SIZE);

    private class RequestCallable implements Callable<SomeIpData> {

        SomeIpData reqMsg;

        public RequestCallable(SomeIpData reqMsg) {
            this.reqMsg = reqMsg;
        }

        @Override
        public SomeIpData call() throws Exception {
            SomeIpData respMsg = null;
            // Each callback is called in turn and each result overwrites the previous one. With
            // two callbacks, the reply comes from whichever one the HashSet iterates last; with
            // none, the reply is null.
            synchronized (mCallbacks) {
                for (SomeIpCallback callback : mCallbacks) {
                    respMsg = callback.onRequest(reqMsg);
                }
            }
            return respMsg;
        }
    }

    /**
     * Platform connection callbacks; unBindService also calls onServiceDisconnected directly.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtil.debug("onServiceConnected");
            mSomeIpBinder = ISomeIpServerInterface.Stub.asInterface(iBinder);
            if (mSomeIpBinder != null) {
                try {
                    // If registration fails, status is still reported below, but no events or
                    // requests will arrive.
                    mSomeIpBinder.registerCallback(mSomeIpCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Passing true makes notifyChangeServicesStatus ask the remote service, so
                // callbacks see true only if it reports ready.
                notifyChangeServicesStatus(true);
            }
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
            LogUtil.debug("onServiceDisconnected");
            // Listeners hear false before the binder is dropped.
            notifyChangeServicesStatus(false);
            if (mSomeIpBinder != null) {
                try {
                    // On a dead binder this remote call throws RemoteException; it is caught, and
                    // the binder is cleared anyway.
                    mSomeIpBinder.unregisterCallback(mSomeIpCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mSomeIpBinder = null;
            }
        }
    };

    /**
     * A true input is only a hint and is re-checked through isServiceReady, so true from a service
     * that is unbound or not ready becomes false. False is passed on without a remote call. This
     * runs on whichever thread calls it: the work thread or the connection-callback thread.
     */
    private void notifyChangeServicesStatus(boolean isReady) {
        boolean serviceReady = false;
        if (isReady) {
            serviceReady = isServiceReady();
        }
        LogUtil.debug("notifyChangeServicesStatus serviceReady: " + serviceReady);
        synchronized (mCallbacks) {
            for (SomeIpCallback callback : mCallbacks) {
                callback.onChangeServiceStatus(serviceReady);
            }
        }
    }

    /**
     * Package-private, so instances are created within this package. The work thread starts and
     * mWorkHandler is set before binding, so callbacks that arrive right after the connection are
     * not dropped.
     */
    SomeIpServerProxyImpl(Context context) {
        mContext = context.getApplicationContext();
        //初始化
        HandlerThread handlerThread = new HandlerThread(TAG_HANDLER_THREAD);
        handlerThread.start();
        mWorkHandler = new WorkHandler(handlerThread.getLooper());

        bindService();
    }

    void bindService() {
        try {
            LogUtil.debug("bindService");
            Intent intent = new Intent();
            final ComponentName componentName =
                    new ComponentName(SERVICE_PKG, SERVICE_CLASS);
            intent.setComponent(componentName);
            intent.setType(mContext.getPackageName());
            // Records whether the bind request was accepted; the connection itself is reported
            // later through mServiceConnection.
            mIsBind = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.debug("bindService e: " + e.getMessage());
        }
    }

    /**
     * Set semantics: registering the same callback twice keeps one entry, and each event is
     * delivered to it once. Null is ignored.
     */
    @Override public void registerCallback(SomeIpCallback callback) {
        if (callback != null) {
            synchronized (mCallbacks) {
                mCallbacks.add(callback);
            }
        }
    }

    @Override public void unregisterCallback(SomeIpCallback callback) {
        if (callback != null) {
            synchronized (mCallbacks) {
                mCallbacks.remove(callback);
            }
        }
    }

    @Override public void unBindService() {
        // Does nothing unless the last bind request was accepted.
        if (mIsBind && mContext != null) {
            // unbindService does not trigger onServiceDisconnected, so it is called here first.
            // This notifies listeners with false and unregisters the remote callback while the
            // binder is still held.
            mServiceConnection.onServiceDisconnected(null);
            mContext.unbindService(mServiceConnection);
            mIsBind = false;
        }
    }

    @Override public void reBindService() {
        if (mContext == null) {
            return;
        }
        bindService();
    }

    @Override public boolean isServiceReady() {
        try {
            // Returns false without a remote call when no binder is held.
            final boolean isReady = (mSomeIpBinder != null && mSomeIpBinder.isServiceReady());
            LogUtil.debug("isServiceReady isReady: " + isReady);
            return isReady;
        } catch (RemoteException e) {
            e.printStackTrace();
            LogUtil.debug("isServiceReady RemoteException,return false");
            return false;
        }
    }

    /**
     * Returns the remote service's code. INTERNAL_ERROR covers both a missing binder and a failed
     * remote call; the methods below follow the same pattern.
     */
    @Override public int startSomeIpService(long topic) {
        if (mSomeIpBinder != null) {
            try {
                return mSomeIpBinder.startSomeIpService(topic);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ResultValue.INTERNAL_ERROR;
    }

    @Override public int stopSomeIpService(long topic) {
        if (mSomeIpBinder != null) {
            try {
                return mSomeIpBinder.stopSomeIpService(topic);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ResultValue.INTERNAL_ERROR;
    }

    @Override public int fireEvent(SomeIpData msg) {
        if (mSomeIpBinder != null) {
            try {
                return mSomeIpBinder.fireEvent(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ResultValue.INTERNAL_ERROR;
    }

    @Override public int setAttribute(SomeIpData msg) {
        if (mSomeIpBinder != null) {
            try {
                return mSomeIpBinder.setAttribute(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ResultValue.INTERNAL_ERROR;
    }

    @Override public int getAttribute(long topic, SomeIpData outMsg) {
        if (mSomeIpBinder != null) {
            try {
                return mSomeIpBinder.getAttribute(topic, outMsg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ResultValue.INTERNAL_ERROR;
    }

    /**
     * The config is parcelled by SSLConfig.writeToParcel, so a null verify mode is sent as
     * ONE_WAY.
     */
    @Override public int setSslConfig(SSLConfig config) {
        if (mSomeIpBinder != null) {
            try {
                return mSomeIpBinder.setSslConfig(config);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ResultValue.INTERNAL_ERROR;
    }
}
