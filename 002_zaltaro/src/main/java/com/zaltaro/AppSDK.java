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
	private IService mService;
	public final static  String SERVICE_INTENT = "com.ralsadex.sdk.TCLLoginService";
	private static final int LOGIN = 1;
	private static final String TAG = "TCloudOAuth_SDK";

	Context context;
	Icallback icallback;

		public AppSDK(Context mycontext, Icallback icallback) {
			context = mycontext;
			this.icallback = icallback;
		}
		
		public void login() {
			Intent clickIntent = new Intent(SERVICE_INTENT);
			clickIntent.putExtra("CMD", LOGIN);
			startAIDLService(clickIntent);
		}

		private void startAIDLService(Intent intent) {
			if (mService != null) {
				context.startService(intent);
				return;
			}

			context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			context.startService(intent);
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
			public void showResult(final String result, final String key)
					throws RemoteException {

				icallback.callback(result);
			}
		};

		private ServiceConnection mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IService.Stub.asInterface(service);
				try {
					mService.registerCallback(mCallback);
				} catch (RemoteException e) {
					Log.e(TAG, "", e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};

}
