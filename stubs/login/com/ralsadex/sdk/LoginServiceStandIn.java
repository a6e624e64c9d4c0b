// Stand-in for the sign-in service of another app (see the class comment below).
package com.ralsadex.sdk;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.UUID;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.ralsadex.aidl.ICallback;
import com.ralsadex.aidl.IService;
import com.zaltaro.AppSDK;

import org.robolectric.RuntimeEnvironment;

/**
 * A stand-in for the sign-in service of another app (action com.ralsadex.sdk.TCLLoginService),
 * not that service. The host (the start or a test, under Robolectric) installs it with connect()
 * and hands it the Intents AppSDK starts with serveStarted(), as the system would.
 * mUserName is what the user signs in with on the other app's screen; empty means the sign-in
 * fails, answered with an empty name.
 */
public class LoginServiceStandIn extends IService.Stub
{
    private static final int LOGIN = 1;
    private static final int REGISTER = 4;

    public String mUserName = "";
    private ArrayList<ICallback> mCallbacks = new ArrayList<ICallback>();
    private Intent mPending;

    /**
     * Installs the stand-in's package, declares its service for AppSDK's action to the package
     * manager and connects the binding of that action to a new stand-in.
     */
    public static LoginServiceStandIn connect(Application app) {
        LoginServiceStandIn service = new LoginServiceStandIn();
        ComponentName name = new ComponentName("com.ralsadex.sdk", LoginServiceStandIn.class.getName());
        // installed as every package is, with its APK path (a small file of the stand-in's own)
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = name.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.sourceDir = RuntimeEnvironment.getTempDirectory()
                .createFile("login-standin.apk", "login stand-in").toString();
        pkg.applicationInfo.publicSourceDir = pkg.applicationInfo.sourceDir;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(AppSDK.SERVICE_INTENT));
        Intent bind = new Intent(AppSDK.SERVICE_INTENT).setPackage(name.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service);
        return service;
    }

    /**
     * Takes the Intents started since the last call (AppSDK's are the app's only ones).
     */
    public void serveStarted(Application app) throws RemoteException {
        Intent last = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists a bound Intent as started too; AppSDK binds and starts the same one.
            if (intent != last) {
                onStartCommand(intent);
            }
            last = intent;
        }
    }

    @Override
    public void registerCallback(ICallback cb) throws RemoteException {
        mCallbacks.add(cb);
        // AppSDK starts the service before its binding connects, so a command may be waiting.
        if (mPending != null) {
            Intent intent = mPending;
            mPending = null;
            onStartCommand(intent);
        }
    }

    @Override
    public void unregisterCallback(ICallback cb) {
        for (int i = mCallbacks.size() - 1; i >= 0 && cb != null; i--) {
            if (mCallbacks.get(i).asBinder() == cb.asBinder()) {
                mCallbacks.remove(i);
            }
        }
    }

    /**
     * Login (CMD 1) signs in mUserName; register (CMD 4) signs up and in the PHONE it carries.
     * Answers every registered callback with the user name and a new token.
     */
    private void onStartCommand(Intent intent) throws RemoteException {
        if (mCallbacks.isEmpty()) {
            mPending = intent;
            return;
        }
        String name;
        switch (intent.getIntExtra("CMD", 0)) {
            case LOGIN:
                name = mUserName;
                break;
            case REGISTER:
                name = intent.getStringExtra("PHONE");
                break;
            default:
                return;
        }
        if (name == null) {
            name = "";
        }
        String token = name.length() > 0 ? UUID.randomUUID().toString() : null;
        for (ICallback cb : new ArrayList<ICallback>(mCallbacks)) {
            cb.showResult(name, token);
        }
    }
}
