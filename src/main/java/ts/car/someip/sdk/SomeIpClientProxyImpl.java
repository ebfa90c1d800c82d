/*
 * Implements the client proxy by binding to a fixed external service component and forwarding each
 * operation over its binder interface. Once connected, the proxy registers its own binder callback
 * with the service. Incoming events and readiness changes are posted to a private handler thread,
 * which passes them to all registered SomeIpCallback objects, while incoming requests are answered
 * synchronously by one registered callback. The binder field and the callback set are the shared
 * state, and remote calls return INTERNAL_ERROR while no binder is held.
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
import java.util.Iterator;

import ts.car.someip.sdk.common.LogUtil;
import ts.car.someip.sdk.common.ResultValue;
import ts.car.someip.sdk.common.SSLConfig;
import ts.car.someip.sdk.common.SomeIpData;

public class SomeIpClientProxyImpl extends SomeIpClientProxy {
    private final static String TAG_HANDLER_THREAD = SomeIpClientProxyImpl.class.getSimpleName();

    private final static String SERVICE_PKG = "com.ts.car.someip.service";
    private final static String SERVICE_CLASS_VLAN3 = "com.ts.car.someip.service.manager.SomeIpClientService";

    /**
     * Set in onServiceConnected and cleared on disconnect or unBindService; each remote method
     * checks it for null before calling.
     */
    private ISomeIpClientInterface mSomeIpClientBinder;
    @SuppressLint("StaticFieldLeak")
    private Context mContext;
    /**
     * Created in the constructor before binding, so it already exists when the service first calls
     * back.
     */
    private WorkHandler mWorkHandler;
    /**
     * Holds the result of the last bindService call; unBindService only unbinds while it is true.
     */
    private boolean mIsBind;

    /**
     * Guarded by its own monitor, because it is read from the handler thread, binder threads and
     * the main thread, and changed by whoever calls registerCallback or unregisterCallback.
     */
    private final HashSet<SomeIpCallback> mCallbacks = new HashSet<>();

    /**
     * Runs on the proxy's own HandlerThread, so callbacks receive events and status changes one at
     * a time, in the order they were posted.
     */
    public class WorkHandler extends Handler {

        public static final int SOMEIP_EVENT = 1;
        public static final int HAL_SERVICE_STATUS = 2;

        WorkHandler(Looper looper) {
            super(looper);
        }

        /**
         * Messages with other what codes, or with a payload of the wrong type, are dropped without
         * logging.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SOMEIP_EVENT:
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
     * Binder stub handed to the service on connect. The event and status methods only post a
     * message and return, which leaves the callback work to the work handler.
     */
    private ISomeIpCallback mSomeIpCallback = new ISomeIpCallback.Stub() {
        @Override
        public void onSomeIpEvent(SomeIpData msg) throws RemoteException {
            LogUtil.verbose("onSomeIpEvent msg: " + msg.toString());
            if (null == mWorkHandler) {
                LogUtil.debug("onSomeIpEvent mWorkHandler is null");
            } else {
                Message message = mWorkHandler.obtainMessage();
                message.obj = msg;
                message.what = WorkHandler.SOMEIP_EVENT;
                mWorkHandler.sendMessage(message);
            }
        }

        @Override
        public void onHalServiceStatus(boolean isReady) throws RemoteException {
            LogUtil.debug("onHalServiceStatus, isReady: " + isReady);
            if (null == mWorkHandler) {
                LogUtil.debug("onHalServiceStatus mWorkHandler is null");
            } else {
                Message message = mWorkHandler.obtainMessage();
                // The boolean is autoboxed to Boolean, which is the type the HAL_SERVICE_STATUS
                // case checks for.
                message.obj = isReady;
                message.what = WorkHandler.HAL_SERVICE_STATUS;
                mWorkHandler.sendMessage(message);
            }
        }

        @Override
        public SomeIpData onRequest(SomeIpData msg) throws RemoteException {
            // Runs on a binder thread, not the work handler, so it reads mCallbacks under its lock.
            LogUtil.debug("onRequest msg: " + msg.toString());
            // Only the first registered callback answers the request
            synchronized (mCallbacks) {
                Iterator<SomeIpCallback> iterator = mCallbacks.iterator();
                if (iterator.hasNext()) {
                    SomeIpCallback callback = iterator.next();
                    return callback.onRequest(msg);
                }
            }

            // With no registered callback, the service gets an empty SomeIpData rather than null.
            return new SomeIpData();
        }
    };

    /**
     * Calls every registered callback with the same SomeIpData object while holding the lock, so
     * registerCallback and unregisterCallback on other threads wait until the loop ends.
     */
    private void processSomeIpEvent(SomeIpData msg) {
        synchronized (mCallbacks) {
            for (SomeIpCallback callback : mCallbacks) {
                callback.onSomeIpEvent(msg);
            }
        }
    }

    /**
     * A true input is rechecked against the remote service, so callbacks get true only when a
     * binder is held and the service reports ready. A false input is passed on without a remote
     * call. For example, onServiceConnected passes true, but if the service then answers false,
     * callbacks receive false.
     */
    private void notifyChangeServicesStatus(boolean isReady) {
        boolean serviceReady = false;

        if (isReady) {
            serviceReady = isServiceReady();
        }

        LogUtil.debug("notifyChangeServicesStatus serviceReady: " + serviceReady);

        // Like processSomeIpEvent, this locks mCallbacks, since it may run on the main thread from
        // the connection callbacks.
        synchronized (mCallbacks) {
            for (SomeIpCallback callback : mCallbacks) {
                callback.onChangeServiceStatus(serviceReady);
            }
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtil.debug("onServiceConnected");

            // asInterface returns null for a null binder, in which case no registration or
            // notification happens.
            mSomeIpClientBinder = ISomeIpClientInterface.Stub.asInterface(iBinder);
            if (null != mSomeIpClientBinder) {
                try {
                    // Registering first means the service already holds this stub when callbacks
                    // are told about the connection. A failed registration is only logged, and the
                    // status notice still goes out.
                    mSomeIpClientBinder.registerCallback(mSomeIpCallback);

                } catch (RemoteException exception) {
                    exception.printStackTrace();
                }

                notifyChangeServicesStatus(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtil.debug("onServiceDisconnected");

            // Runs both on a real disconnect and when unBindService calls it directly with a null
            // ComponentName, since Android does not call onServiceDisconnected on an explicit
            // unbind.
            notifyChangeServicesStatus(false);

            if (null != mSomeIpClientBinder) {
                try {
                    // On a dead service this remote call can throw; the exception is caught, so
                    // the binder field is still cleared below.
                    mSomeIpClientBinder.unregisterCallback(mSomeIpCallback);
                } catch (RemoteException exception) {
                    exception.printStackTrace();
                }
                mSomeIpClientBinder = null;
            }
        }
    };

    /**
     * Binds with BIND_AUTO_CREATE to the fixed package and class. Any exception is logged and
     * leaves mIsBind unchanged.
     */
    void bindService() {
        try {
            LogUtil.debug("bindService");
            Intent service = new Intent();
            ComponentName component = new ComponentName(SERVICE_PKG, SERVICE_CLASS_VLAN3);

            service.setComponent(component);
            // Puts the caller's package name into the intent's type field.
            service.setType(mContext.getPackageName());
            mIsBind = mContext.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.debug("bindService e: " + e.getMessage());
        }
    }

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold an Activity. The handler thread is started and its handler created before binding, and
     * the thread is never quit.
     */
    SomeIpClientProxyImpl(Context context) {
        mContext = context.getApplicationContext();
        HandlerThread handlerThread = new HandlerThread(TAG_HANDLER_THREAD);
        handlerThread.start();
        mWorkHandler = new WorkHandler(handlerThread.getLooper());
        bindService();
    }

    /**
     * Null is ignored, and adding a callback that is already registered has no effect because the
     * set holds each callback once.
     */
    public void registerCallback(SomeIpCallback callback) {
        if (callback != null) {
            synchronized (mCallbacks) {
                mCallbacks.add(callback);
            }
        }
    }

    /**
     * Null and unknown callbacks are ignored.
     */
    public void unregisterCallback(SomeIpCallback callback) {
        if (callback != null) {
            synchronized (mCallbacks) {
                mCallbacks.remove(callback);
            }
        }
    }

    /**
     * Runs the disconnect path by hand first, so callbacks hear false and the binder is
     * unregistered and cleared before the binding is released.
     */
    public void unBindService() {
        if (mIsBind && null != mContext) {
            mServiceConnection.onServiceDisconnected(null);
            mContext.unbindService(mServiceConnection);
            mIsBind = false;
        }
    }

    /**
     * Binds again without checking mIsBind; the null check on mContext is its only guard.
     */
    public void reBindService() {
        if (null == mContext) {
            return;
        }
        bindService();
    }

    /**
     * Returns false without a remote call when no binder is held, and also returns false when the
     * remote call throws.
     */
    public boolean isServiceReady() {
        try {
            boolean isReady = null != mSomeIpClientBinder && mSomeIpClientBinder.isServiceReady();
            LogUtil.debug("isServiceReady isReady: " + isReady);
            return isReady;
        } catch (RemoteException ex) {
            ex.printStackTrace();
            LogUtil.debug("isServiceReady RemoteException,return false");
            return false;
        }
    }

    /**
     * INTERNAL_ERROR is the local failure code for both no connection and a RemoteException.
     */
    public int startClient(long topic) {
        if (mSomeIpClientBinder != null) {
            try {
                return mSomeIpClientBinder.startClient(topic);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ResultValue.INTERNAL_ERROR;
            }
        }
        return ResultValue.INTERNAL_ERROR;
    }

    /**
     * Like startClient, this method and the remote wrappers after it return the service's code, or
     * INTERNAL_ERROR when there is no binder or the call throws.
     */
    public int stopClient(long topic) {
        if (mSomeIpClientBinder != null) {
            try {
                return mSomeIpClientBinder.stopClient(topic);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ResultValue.INTERNAL_ERROR;
            }
        }
        return ResultValue.INTERNAL_ERROR;
    }

    public int startClients() {
        if (null != mSomeIpClientBinder) {
            try {
                return mSomeIpClientBinder.startClients();
            } catch (RemoteException e) {
                e.printStackTrace();
                return ResultValue.INTERNAL_ERROR;
            }
        }

        return ResultValue.INTERNAL_ERROR;
    }

    public int stopClients() {
        if (null != mSomeIpClientBinder) {
            try {
                return mSomeIpClientBinder.stopClients();
            } catch (RemoteException e) {
                e.printStackTrace();
                return ResultValue.INTERNAL_ERROR;
            }
        }

        return ResultValue.INTERNAL_ERROR;
    }

    public int subscribe(long topic) {
        if (mSomeIpClientBinder != null) {
            try {
                return mSomeIpClientBinder.subscribe(topic);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ResultValue.INTERNAL_ERROR;
            }
        }
        return ResultValue.INTERNAL_ERROR;
    }

    public int unsubscribe(long topic) {
        if (mSomeIpClientBinder != null) {
            try {
                return mSomeIpClientBinder.unsubscribe(topic);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ResultValue.INTERNAL_ERROR;
            }
        }
        return ResultValue.INTERNAL_ERROR;
    }

    /**
     * Passes both objects straight to the service and returns its code.
     */
    public int request(SomeIpData msg, SomeIpData response) {
        if (mSomeIpClientBinder != null) {
            try {
                return mSomeIpClientBinder.request(msg, response);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ResultValue.INTERNAL_ERROR;
            }
        }
        return ResultValue.INTERNAL_ERROR;
    }

    public int requestNoResponse(SomeIpData msg) {
        if (mSomeIpClientBinder != null) {
            try {
                return mSomeIpClientBinder.requestNoResponse(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ResultValue.INTERNAL_ERROR;
            }
        }
        return ResultValue.INTERNAL_ERROR;
    }

    public int setAttribute(SomeIpData msg, SomeIpData rsp) {
        if (mSomeIpClientBinder != null) {
            try {
                return mSomeIpClientBinder.setAttribute(msg, rsp);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ResultValue.INTERNAL_ERROR;
            }
        }
        return ResultValue.INTERNAL_ERROR;

    }

    public int getAttribute(long topic, SomeIpData rsp) {
        if (mSomeIpClientBinder != null) {
            try {
                return mSomeIpClientBinder.getAttribute(topic, rsp);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ResultValue.INTERNAL_ERROR;
            }
        }
        return ResultValue.INTERNAL_ERROR;

    }

    public int setSslConfig(SSLConfig config) {
        if (mSomeIpClientBinder != null) {
            try {
                return mSomeIpClientBinder.setSslConfig(config);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ResultValue.INTERNAL_ERROR;
            }
        }
        return ResultValue.INTERNAL_ERROR;
    }
}
