/*
 * Client helper that asks an external login service, found by the SERVICE_INTENT action, to log in
 * or register, and relays the service's status back through an Icallback. Each command goes out as
 * an Intent with a CMD extra. Commands sent while no service is connected also bind, and once
 * connected mCallback is registered so the service can call showResult, which forwards only the
 * status. Destroy undoes both steps: it unregisters the callback if connected and unbinds if
 * bound.
 */
package com.zaltaro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ralsadex.aidl.ICallback;
import com.ralsadex.aidl.IService;

public class AppSDK
{
    private static final String TAG = "TCloudOAuth_SDK";
    Icallback icallback;
    Context context;
    /**
     * Null until onServiceConnected and again after a disconnect; startAIDLService checks it to
     * decide whether to bind.
     */
    private IService mService;
    private boolean mBound;
    public static final String SERVICE_INTENT = "com.ralsadex.sdk.TCLLoginService";
    private static final int LOGIN   = 1;
    private static final int REGISTER = 4;
    private static final int LOGOUT = 5;
    private static String CONSUMER_KEY = "tonr";
    private static String CONSUMER_SECRET = "secret";
    private static String REDIRECTURL = "www.baidu.com";

    /**
     * For a call from another process this runs on a Binder thread; the token argument is dropped
     * and only the status reaches icallback.
     */
    private ICallback.Stub mCallback = new ICallback.Stub()
    {
        @Override
        public void showResult(String status, String token) throws RemoteException {
            icallback.callback(status);
        }
    };

    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = IService.Stub.asInterface(service);
            try
            {
                mService.registerCallback(mCallback);
            }
            catch (RemoteException e)
            {
                Log.e(TAG, "", e);
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }
    };

    public AppSDK(Context context,Icallback icallback) {
        this.context= context;
        this.icallback=icallback;
    }

    public AppSDK(Context context, Icallback icallback, String consumerKey,
            String consumerSecret, String redirectUrl) {
        this.context = context;
        this.icallback = icallback;
        // These fields are static, so the values given here replace the defaults for every AppSDK
        // in the process.
        this.CONSUMER_KEY = consumerKey;
        this.CONSUMER_SECRET = consumerSecret;
        this.REDIRECTURL = redirectUrl;
    }

    public void login(){
        Intent intent = new Intent(SERVICE_INTENT);
        intent.putExtra("CMD", LOGIN);
        intent.putExtra("CONSUMER_KEY", CONSUMER_KEY);
        intent.putExtra("CONSUMER_SECRET", CONSUMER_SECRET);
        intent.putExtra("REDIRECTURL", REDIRECTURL);
        startAIDLService(intent);
    }

    public void register(String phone) {
        Intent intent = new Intent(SERVICE_INTENT);
        intent.putExtra("CMD", REGISTER);
        intent.putExtra("PHONE", phone);
        startAIDLService(intent);
    }

    public void logOut(String userName) {

    }

    private void startAIDLService(Intent intent)
    {
        // From API 21 a service Intent must name its package: take it from the service that
        // answers the action.
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        if (info != null) {
            intent.setPackage(info.serviceInfo.packageName);
        }
        /*if the send command service is not connected
         * bind else send directly*/ 
        if (mService != null)
        {
            context.startService(intent);
        } 
        else
        {
            // Binding provides the callback channel, while startService delivers the command
            // extras to the service's onStartCommand; both are needed on the first command.
            mBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            context.startService(intent);
        }
    }
    public void Destroy(){
        // Only a connected service holds the callback registration, so the callback is
        // unregistered only in that case.
        if (mService != null) {
            try {
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }
        // Bound since login or register, connected or not.
        if (mBound) {
            context.unbindService(mConnection);
            mBound = false;
        }
    }
}
