package com.zaltaro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ralsadex.aidl.ICallback;
import com.ralsadex.aidl.IService;

public class AppSDK {
	
	public static final String SERVICE_INTENT = "com.ralsadex.sdk.CheckLoginService";
	private static final String TAG = "TCloudOAuth_SDK";
	Context context;

	Icallback icallback;
	private static String CONSUMER_KEY = "tonr";
	private static String CONSUMER_SECRET = "secret";
	private static String REDIRECTURL = "www.baidu.com";

	public AppSDK(Context mycontext, Icallback icallback, String CKer,
			String CRet, String URL) {

		this.context = mycontext;
		this.icallback = icallback;
		this.CONSUMER_KEY = CKer;
		this.CONSUMER_SECRET = CRet;
		this.REDIRECTURL = URL;

	}

	private static final int LOGIN = 1;
	private static final int REGISTER = 4;
	private static final int LOGOUT = 5;

	public void login() {

		Intent clickIntent = new Intent(SERVICE_INTENT);

		clickIntent.putExtra("CMD", LOGIN);
		clickIntent.putExtra("CONSUMER_KEY", CONSUMER_KEY);
		clickIntent.putExtra("CONSUMER_SECRET", CONSUMER_SECRET);
		clickIntent.putExtra("REDIRECTURL", REDIRECTURL);

		startAIDLService(clickIntent);

	}

	public void register(String phone) {

		Intent clickIntent = new Intent(SERVICE_INTENT);

		clickIntent.putExtra("CMD", REGISTER);
		clickIntent.putExtra("PHONE", phone);
		startAIDLService(clickIntent);

	}

	public void logOut(String userName) {

	}

	private IService mService;

	private void startAIDLService(Intent intent) {

		if (mService != null) {
			context.startService(intent);

		} else {
			context.bindService(intent, mConnection,
					Context.BIND_AUTO_CREATE);
			context.startService(intent);
		}

	}

	public void Destroy() {

		if (mService != null) {
			try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {

				Log.e(TAG, "", e);
			}

			context.unbindService(mConnection);
		}
	}

	private ICallback.Stub mCallback = new ICallback.Stub() {

		@Override
		public void showResult(String value, String cmd)
				throws RemoteException {
			icallback.callback(value);
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			mService = IService.Stub.asInterface(service);
			try {
				mService.registerCallback(mCallback);

			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
		}

		public void onServiceDisconnected(ComponentName className) {

			mService = null;
		}
	};

}
