/*
 * Shows one store app's details and a three-button footer whose actions follow the app's install
 * and download state. onCreate builds an AppDetail from the launching intent and fetches the full
 * detail JSON in the background. Only when that load succeeds are the buttons wired, the
 * package-change receiver registered and the tab pager built. updateFooterBar recomputes each
 * button's OperationType tag from mAppDetail, and onClick dispatches on that tag. Download
 * progress and favorite replies come through AppDetailHandler, and install changes come through
 * PackageInstallChangedReceiver; both edit the shared mAppDetail and redraw the footer.
 */
package com.torvatix.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.AppDetailFragmentAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.core.model.AppDetail;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.EnterUserCenterDialog;
import com.torvatix.utils.FavoriteAppManager;
import com.torvatix.utils.JsonParser;
import com.torvatix.utils.StringUtils;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.UpdateAppManager;
import com.torvatix.utils.Utils;
import com.torvatix.widget.DeleteDownloadDialog;
import com.torvatix.widget.viewpagerindicator.TabPageIndicator;
import com.torvatix.widget.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.util.concurrent.Executors;

public class AppDetailActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Base of the detail request; onCreate appends a path separator, the numeric app id and the
	 * phone-info/come-from string from DataRequestManager to form detailURL.
	 */
	private static final String DETAIL_URL = "http://apps.market.example/m2/apps";

	public static final int REQUEST_CODE_ADD_COMMENT = 1;

	/**
	 * Each footer button's tag holds one of these, set by updateOperationView and read back by
	 * onClick. The left button takes SHARE_APP or CANCEL_APP_DOWNLOADING. The right button takes
	 * STAR_APP, PAUSE_APP_DOWNLOADING or CONTINUE_DOWNLOAD_APP. The middle button takes the rest.
	 */
	private enum OperationType {
		SHARE_APP, DOWNLOAD_APP, CONTINUE_DOWNLOAD_APP, INSTALL_APP, OPEN_APP, STAR_APP, PAUSE_APP_DOWNLOADING, CANCEL_APP_DOWNLOADING, DOWNLOAD_APP_WAITING, APP_DOWNLOADING, APP_INSTALLING
	}

	private LinearLayout leftBtn;
	private LinearLayout rightBtn;
	private View middleBtn;
	private View downloadingProgView;
	private ViewPager mViewPager;
	private UnderlinePageIndicator mUnderlinePageIndicator;
	private AppDetailFragmentAdapter mAppDetailFragmentAdapter;

	private RelativeLayout mAppDeatilLayout;
	private TclActionBar mActionBar;

	/**
	 * Null when the screen was opened from a detail URL instead of an App parcel; downloadApp
	 * prefers it when present.
	 */
	private App mFromApp;
	/**
	 * The one model that the footer, the receiver, the handler and the pager adapter all read and
	 * modify; the background parse fills this same instance in place.
	 */
	private AppDetail mAppDetail;
	private String[] mAppDetailType;
	private LinearLayout mFirstDownloadPregress;
	private LinearLayout mLoadingNotNet;
	private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager.getInstance();

	private TextView mLoadingErrInfo;

	/**
	 * Set while a detail request is in flight so repeated retry clicks do not start overlapping
	 * requests; cleared in onPostExecute.
	 */
	private boolean mIsLoadingDeatail;

	private String detailURL;
	private Context mContext;
	private ImageView middleBtnIcon;
	private ImageView leftBtnImage;
	private ImageView rigehtBtnImage;
	private PackageInstallChangedReceiver mPackageInstallChangedReceiver;
	/**
	 * Becomes true only after a successful detail load; onResume and AppDetailHandler do nothing
	 * until then.
	 */
	private boolean mIsRequestAppDetailDone;
	private DeleteDownloadDialog mDeleteDownloadDialog;
	private Handler mAppHandler;
	private TabPageIndicator mTabPageIndicator;
	private TextView middleTexInstalling;
	private String comeFrom;

	private DataRequestManager mDataRequester;

	private EnterUserCenterDialog mEnterUserCenterDialog;
	private FavoriteAppManager mFavoriteAppManager;

	private View mRefreshNetWorkButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AndroidUtil.shieldSystemFont(this);
		mContext = this;
		setContentView(R.layout.app_detail);

		mAppDeatilLayout = (RelativeLayout) findViewById(R.id.app_detail_layout);

		mFirstDownloadPregress = (LinearLayout) findViewById(R.id.first_download_pregress);
		mFirstDownloadPregress.setVisibility(View.VISIBLE);

		mLoadingNotNet = (LinearLayout) findViewById(R.id.loading_not_net);
		mLoadingErrInfo = (TextView) findViewById(R.id.loading_error_info);

		mRefreshNetWorkButton = findViewById(R.id.loading_refresh_network);

		initView();

		Intent intent = getIntent();
		// Two launch forms: an "app" parcel gives name and state up front, otherwise the
		// "detailUrl" extra must end in a numeric segment, e.g. a URL ending in /apps/123 gives
		// app id 123.
		mFromApp = intent.getParcelableExtra("app");
		comeFrom = intent.getStringExtra("come_from");
		if (mFromApp != null) {
			setActionBar(mFromApp.getName());
			mAppDetail = appToAppDetail(mFromApp);
		} else {
			setActionBar(getString(R.string.app_name));
			String detailUrlFormAd = intent.getStringExtra("detailUrl");
			mAppDetail = new AppDetail();
			mAppDetail.setAppId(Long.parseLong(Uri.parse(detailUrlFormAd).getLastPathSegment()));
		}

		// Created on the main thread, so download-status and favorite replies posted to it are
		// handled there and may touch views directly.
		mAppHandler = new AppDetailHandler();

		mDownloadLoaderManager.registerForDownloadStuatus(mAppHandler);
		mDataRequester = new DataRequestManager(this);
		mDataRequester.register(mAppHandler);
		mEnterUserCenterDialog = new EnterUserCenterDialog(mContext);
		mFavoriteAppManager = new FavoriteAppManager(this);
		String username = Utils.getLoginName(this);
		// Favorites are loaded only for a real login (non-empty and not NO_USER) and only once per
		// user; the callback refreshes the star icon when loading finishes.
		if (!TextUtils.isEmpty(username) && !Constant.LOGIN_NAME.NO_USER.equals(username)) {
			if (!mFavoriteAppManager.isLoadSuccess(username)) {
				mFavoriteAppManager.loadFavoriteApp(username, new FavoriteAppManager.OnLoadFavoriteAppListener() {
					@Override
					public void onComplete(boolean success) {
						updateFavoriteStatus();
					}
				});
			}
		}

		// Built once and reused by the retry button, so the app id cannot change for the life of
		// the screen.
		detailURL = DETAIL_URL + File.separator + mAppDetail.getAppId() + DataRequestManager.getPhoneInfoAndComeStr(mContext, comeFrom);
		mDeleteDownloadDialog = new DeleteDownloadDialog(this);
		// Offline at start: no request is made, the error panel is shown and the retry button is
		// armed instead.
		if (!Utils.isNetworkConnected(this)) {
			mFirstDownloadPregress.setVisibility(View.GONE);
			mLoadingNotNet.setVisibility(View.VISIBLE);
			mLoadingErrInfo.setText(R.string.loading_net_disconnect_warn);
			mAppDeatilLayout.setVisibility(View.GONE);
			showNotNetConnectView();
		} else {
			requestAppDetail(detailURL);
		}
	}

	private void initView() {

		leftBtn = (LinearLayout) findViewById(R.id.left_btn);
		leftBtnImage = (ImageView) findViewById(R.id.left_btn_image);
		rightBtn = (LinearLayout) findViewById(R.id.right_btn);
		middleBtn = findViewById(R.id.middle_btn);
		middleBtnIcon = (ImageView) middleBtn.findViewById(R.id.middle_btn_icon);
		downloadingProgView = findViewById(R.id.app_downloading_prog);
		rigehtBtnImage = (ImageView) findViewById(R.id.right_btn_image);
		middleTexInstalling = (TextView) findViewById(R.id.middle_btn_installing_text);
	}

	private void setActionBar(String tittle) {
		mActionBar = new TclActionBar(this);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayMenu(true);
		mActionBar.setActionBarTitle(tittle);
		mActionBar.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Must run after the detail parse, since the adapter keeps the same mAppDetail reference it
	 * hands to its pages.
	 */
	private void initData() {

		mAppDetailType = getResources().getStringArray(R.array.app_detail_type);

		mAppDetailFragmentAdapter = new AppDetailFragmentAdapter(getSupportFragmentManager(), mAppDetailType) {
		};
		mAppDetailFragmentAdapter.setAppDetail(mAppDetail);
		mAppDetailFragmentAdapter.setEnterUserCenterDialog(mEnterUserCenterDialog);

	}

	/**
	 * An offscreen limit of 2 keeps neighbouring pages alive; the tab indicator forwards page
	 * changes to the underline indicator so both track the pager.
	 */
	private void initViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.vPager);
		mViewPager.setAdapter(mAppDetailFragmentAdapter);
		mViewPager.setOffscreenPageLimit(2);

		mTabPageIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);
		mTabPageIndicator.setViewPager(mViewPager);

		mUnderlinePageIndicator = (UnderlinePageIndicator) findViewById(R.id.underline_indicator);
		mUnderlinePageIndicator.setViewPager(mViewPager);
		mUnderlinePageIndicator.setFades(false);

		mTabPageIndicator.setOnPageChangeListener(mUnderlinePageIndicator);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the footer on return, so install or download changes made while paused are
		// shown; before a successful load there is no footer state to show.
		if (mIsRequestAppDetailDone) {
			updateFooterBar();
		}
	}

	private void initButtonEvent() {

		leftBtn.setOnClickListener(this);
		middleBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);

	}

	/**
	 * Order matters: updateFooterBar sets the button tags that onClick casts, the receiver starts
	 * delivering package changes, and the pager is built only after mAppDetail holds parsed data.
	 */
	private void onRequestAppDetailComplete() {
		// A reply that arrives after the screen was left registers nothing.
		if (isFinishing()) {
			return;
		}
		if ((mAppDetail != null) && (!TextUtils.isEmpty(mAppDetail.getName()))) {
			mActionBar.setActionBarTitle(mAppDetail.getName());
		}
		initButtonEvent();

		mIsLoadingDeatail = false;
		mIsRequestAppDetailDone = true;

		registerBroadCastReveiver();
		updateFooterBar();

		initData();

		initViewPager();

		mFirstDownloadPregress.setVisibility(View.GONE);
		mLoadingNotNet.setVisibility(View.GONE);

		mAppDeatilLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Maps the outcome to three states: an empty response is LOAD_APP_ERR, a FAILURE_APP_NOT_FIND
	 * parse is NOT_HAVE_APP, and any other parse result counts as IS_HAVE_APP. A call while a
	 * request is already running does nothing.
	 */
	private void requestAppDetail(final String url) {

		if (!mIsLoadingDeatail) {
			mIsLoadingDeatail = true;
			new AsyncTask<Void, Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... params) {
					StringBuffer buffer = new StringBuffer();
					// Runs off the main thread; the response body is collected into the buffer,
					// and its length alone decides between error and parse.
					new HttpRequestManager().request(url, buffer, null);

					if (buffer.length() != 0) {
						// parseAppDetail fills mAppDetail in place. A parse result of
						// FAILURE_APP_NOT_FIND is shown as "app not found".
						int result = new JsonParser(AppDetailActivity.this).parseAppDetail(buffer.toString(), mAppDetail);
						if (Constant.JsonParseException.FAILURE_APP_NOT_FIND == result) {
							return Constant.STATUS_LOAD_APPDETAIL.NOT_HAVE_APP;
						} else {
							return Constant.STATUS_LOAD_APPDETAIL.IS_HAVE_APP;
						}
					} else {
						return Constant.STATUS_LOAD_APPDETAIL.LOAD_APP_ERR;
					}
				}

				@Override
				protected void onPostExecute(Integer result) {
					mIsLoadingDeatail = false;
					switch (result) {
					case Constant.STATUS_LOAD_APPDETAIL.NOT_HAVE_APP:
						// app 不存在
						mFirstDownloadPregress.setVisibility(View.GONE);
						mLoadingNotNet.setVisibility(View.VISIBLE);
						mLoadingErrInfo.setText(R.string.loading_net_app_not_find);
						mAppDeatilLayout.setVisibility(View.GONE);

						// Unlike the network-error case, no retry is offered for a missing app.
						mRefreshNetWorkButton.setVisibility(View.GONE);

						break;
					case Constant.STATUS_LOAD_APPDETAIL.IS_HAVE_APP:
						// 请求成功
						onRequestAppDetailComplete();
						break;
					case Constant.STATUS_LOAD_APPDETAIL.LOAD_APP_ERR:
						// 没有网络或服务器内容
						mFirstDownloadPregress.setVisibility(View.GONE);
						mLoadingNotNet.setVisibility(View.VISIBLE);
						mLoadingErrInfo.setText(R.string.loading_net_not_content_warn);
						mAppDeatilLayout.setVisibility(View.GONE);
						// Arms the retry button; the panel itself was made visible just above.
						showNotNetConnectView();
						break;
					default:
						break;

					}

				}

			}.executeOnExecutor(Executors.newCachedThreadPool(), (Void) null);
		}

	}

	/**
	 * A retry click checks connectivity again. If connected, it restarts the request and swaps the
	 * error panel for the spinner; otherwise it shows a toast and leaves the panel as is.
	 */
	private void showNotNetConnectView() {

		mRefreshNetWorkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isNetworkConnected(mContext)) {
					requestAppDetail(detailURL);
					mFirstDownloadPregress.setVisibility(View.VISIBLE);
					mLoadingNotNet.setVisibility(View.GONE);
					mAppDeatilLayout.setVisibility(View.GONE);
				} else {
					Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * Called only from a successful load, so on the error paths no receiver is ever registered.
	 */
	private void registerBroadCastReveiver() {
		mPackageInstallChangedReceiver = new PackageInstallChangedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.Action.PACKAGE_CHANGE);
		// The flags overload and RECEIVER_NOT_EXPORTED exist only from API 33. They keep this
		// app-defined action, on which APK files are deleted, from being delivered by other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Android 13 and later take the receiver-flags overload used here.
			registerReceiver(mPackageInstallChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPackageInstallChangedReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDownloadLoaderManager.unRegisterForDownloadStuatus(mAppHandler);
		// May run when the receiver was never registered, which is why the unregister call below
		// tolerates that.
		unRegisterBroadCastReceiver();

		if (mEnterUserCenterDialog != null) {
			mEnterUserCenterDialog.unregister();
		}
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, as
	 * after a failed or never-finished load; that case is logged and ignored.
	 */
	private void unRegisterBroadCastReceiver() {

		try {
			unregisterReceiver(mPackageInstallChangedReceiver);
		} catch (IllegalArgumentException e) {
			Log.e("torvaTix", "mPackageInstallChangedReceiver has not registed yet");
		}
	}

	/**
	 * Only changes the right button while it is the star; during a download it shows pause or
	 * continue and is left alone.
	 */
	private void updateFavoriteStatus() {
		boolean isFavorite = mFavoriteAppManager.isFavorite(Utils.getLoginName(this), mAppDetail.getAppId());
		if (rightBtn != null && OperationType.STAR_APP.equals(rightBtn.getTag())) {
			rigehtBtnImage.setImageResource(isFavorite ? R.drawable.favhover : R.drawable.fav);
		}
	}

	/**
	 * An app that is installed and has no pending update gets share/open/star. Otherwise the
	 * download status picks the set, e.g. PAUSE gives cancel/progress/continue. An installed app
	 * with an update and status NO falls to share/download/star, and the download icon becomes the
	 * update icon.
	 */
	private void updateFooterBar() {

		// install status 1: installed
		if ((mAppDetail.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED) && !UpdateAppManager.getInstance().isAppUpdate(mAppDetail.getPackageName())) {

			updateOperationView(OperationType.SHARE_APP, OperationType.OPEN_APP, OperationType.STAR_APP);

		} else {

			switch (mAppDetail.getDownloadStatus()) {
			case Constant.DownloadConstants.START: // downloading
				updateAppDownloadingProgress();
				updateOperationView(OperationType.CANCEL_APP_DOWNLOADING, OperationType.APP_DOWNLOADING, OperationType.PAUSE_APP_DOWNLOADING);
				break;
			case Constant.DownloadConstants.PENDING: // pending
				updateAppDownloadingProgress();
				updateOperationView(OperationType.CANCEL_APP_DOWNLOADING, OperationType.DOWNLOAD_APP_WAITING, OperationType.PAUSE_APP_DOWNLOADING);
				break;
			case Constant.DownloadConstants.PAUSE: // stop

				updateAppDownloadingProgress();
				updateOperationView(OperationType.CANCEL_APP_DOWNLOADING, OperationType.APP_DOWNLOADING, OperationType.CONTINUE_DOWNLOAD_APP);
				break;
			case Constant.DownloadConstants.DONE: // download success, waiting for installing
				updateOperationView(OperationType.SHARE_APP, OperationType.INSTALL_APP, OperationType.STAR_APP);
				break;
			case Constant.DownloadConstants.INSTALL: // installing
				updateOperationView(OperationType.SHARE_APP, OperationType.APP_INSTALLING, OperationType.STAR_APP);
				break;
			case Constant.DownloadConstants.NO: // not download
				updateOperationView(OperationType.SHARE_APP, OperationType.DOWNLOAD_APP, OperationType.STAR_APP);
				break;

			default:
				updateOperationView(OperationType.SHARE_APP, OperationType.DOWNLOAD_APP, OperationType.STAR_APP);
				break;
			}
		}

		// Needed after every redraw because the STAR_APP case always resets the icon to the plain
		// star; this restores the highlighted one for a favorite.
		updateFavoriteStatus();
	}

	/**
	 * Each type writes to a fixed button, so argument order does not matter. Middle-slot types
	 * also choose between the middle button and the progress view, and CONTINUE_DOWNLOAD_APP hides
	 * the middle button too.
	 */
	private void updateOperationView(OperationType... type) {
		if (type != null && type.length > 0) {
			for (int i = 0; i < type.length; i++) {
				switch (type[i]) {
				case SHARE_APP:
					leftBtn.setTag(OperationType.SHARE_APP);
					leftBtnImage.setImageResource(R.drawable.footerico_sharehover);
					break;

				case PAUSE_APP_DOWNLOADING:
					rightBtn.setTag(OperationType.PAUSE_APP_DOWNLOADING);
					rigehtBtnImage.setImageResource(R.drawable.footerico_pause);
					break;
				case DOWNLOAD_APP:
					middleBtn.setTag(OperationType.DOWNLOAD_APP);
					if (UpdateAppManager.getInstance().isAppUpdate(mAppDetail.getPackageName())) {
						middleBtnIcon.setImageResource(R.drawable.footerico_updateicon);
					} else {
						middleBtnIcon.setImageResource(R.drawable.footerico_downloadicon);
					}
					middleTexInstalling.setText("");
					middleBtn.setVisibility(View.VISIBLE);
					downloadingProgView.setVisibility(View.GONE);
					break;
				case CONTINUE_DOWNLOAD_APP:
					rightBtn.setTag(OperationType.CONTINUE_DOWNLOAD_APP);
					rigehtBtnImage.setImageResource(R.drawable.footerico_continue);
					middleBtn.setVisibility(View.GONE);
					downloadingProgView.setVisibility(View.VISIBLE);
					break;
				case INSTALL_APP:
					middleBtn.setTag(OperationType.INSTALL_APP);
					middleBtnIcon.setImageResource(R.drawable.footerico_setupicon);
					middleTexInstalling.setText("");
					middleBtn.setVisibility(View.VISIBLE);
					downloadingProgView.setVisibility(View.GONE);
					break;
				case OPEN_APP:
					middleBtn.setTag(OperationType.OPEN_APP);
					middleBtnIcon.setImageResource(R.drawable.footerico_openicon);
					middleTexInstalling.setText("");
					middleBtn.setVisibility(View.VISIBLE);
					downloadingProgView.setVisibility(View.GONE);
					break;
				case DOWNLOAD_APP_WAITING:
					middleBtn.setTag(OperationType.DOWNLOAD_APP_WAITING);
					middleBtn.setVisibility(View.GONE);
					downloadingProgView.setVisibility(View.VISIBLE);
					break;
				case APP_DOWNLOADING:
					middleBtn.setTag(OperationType.APP_DOWNLOADING);
					middleBtn.setVisibility(View.GONE);
					downloadingProgView.setVisibility(View.VISIBLE);
					break;
				case STAR_APP:
					// Hides the spinner that starApp shows while a favorite request is pending.
					findViewById(R.id.right_btn_prog).setVisibility(View.GONE);
					rightBtn.setTag(OperationType.STAR_APP);
					rigehtBtnImage.setImageResource(R.drawable.fav);

					break;
				case CANCEL_APP_DOWNLOADING:
					// The left button is made clickable here, while in the CANCEL_APP_DOWNLOADING
					// state.
					leftBtn.setClickable(true);
					findViewById(R.id.right_btn_prog).setVisibility(View.GONE);
					leftBtn.setTag(OperationType.CANCEL_APP_DOWNLOADING);
					leftBtnImage.setImageResource(R.drawable.delete);
					break;

				case APP_INSTALLING:
					middleBtn.setTag(OperationType.APP_INSTALLING);
					middleBtnIcon.setImageResource(R.drawable.footerico_setupicon);
					middleTexInstalling.setText(R.string.download_status_installing);
					middleBtn.setVisibility(View.VISIBLE);
					downloadingProgView.setVisibility(View.GONE);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Shares the apk link, falling back to the tpApk link when the apk link is empty.
	 */
	private void shareApp() {
		String url = mAppDetail.getApk();
		if (TextUtils.isEmpty(url)) {
			url = mAppDetail.getTpApk();
		}
		Utils.shareApp(mContext, mAppDetail.getName(), url);
	}

	/**
	 * Starts or resumes through the manager using the original App when one was passed in; later
	 * status changes arrive as handler messages that redraw the footer again.
	 */
	private void downloadApp() {
		if (mFromApp != null) {
			mDownloadLoaderManager.startDownLoad(this, mFromApp, comeFrom);
		} else {
			mDownloadLoaderManager.startDownLoad(this, mAppDetail, comeFrom);
		}
		updateFooterBar();
	}

	private void installApp() {
		AndroidUtil.install(mAppDetail, this, mAppHandler, comeFrom);
	}

	private void openApp() {
		AndroidUtil.openApp(mAppDetail.getPackageName(), this);
	}

	/**
	 * Toggles based on the locally cached favorite set. While the reply is pending, the right
	 * button is disabled and a spinner shown, and AppDetailHandler undoes both. Without a login it
	 * shows the user-center dialog instead.
	 */
	private void starApp() {
		String username = Utils.getLoginName(this);
		if (!TextUtils.isEmpty(username) && !Constant.LOGIN_NAME.NO_USER.equals(username)) {
			if (mFavoriteAppManager.isFavorite(username, mAppDetail.getAppId())) {
				mDataRequester.requestDeleteFavorite(mAppDetail.getAppId(), username);
			} else {
				mDataRequester.requestAddFavorite(mAppDetail.getAppId(), username);
			}
			if (OperationType.STAR_APP.equals(rightBtn.getTag())) {
				rightBtn.setClickable(false);
				findViewById(R.id.right_btn_prog).setVisibility(View.VISIBLE);
			}
		} else {
			if (mEnterUserCenterDialog != null) {
				mEnterUserCenterDialog.showEnterDialog();
			}
		}
	}

	/**
	 * Also reached from DOWNLOAD_APP_WAITING clicks. The status is set to PAUSE before the redraw
	 * so the right button becomes continue at once.
	 */
	private void pauseAppDownloading() {

		mAppDetail.setDownloadStatus(Constant.DownloadConstants.PAUSE);
		mDownloadLoaderManager.stopDownload(this, mAppDetail);
		updateFooterBar();
	}

	/**
	 * Pending downloads show the pending text; otherwise the percentage, e.g. a percent of 42
	 * shows "42%" with the bar at 42.
	 */
	private void updateAppDownloadingProgress() {
		ProgressBar pb = (ProgressBar) findViewById(R.id.app_downloading_prog_bar);
		pb.setProgress(mAppDetail.getDownLoadPercent());
		if (mAppDetail.getDownloadStatus() == Constant.DownloadConstants.PENDING) {
			((TextView) findViewById(R.id.app_downloading_text)).setText(R.string.download_status_pending);
		} else {
			((TextView) findViewById(R.id.app_downloading_text)).setText(mAppDetail.getDownLoadPercent() + "%");
		}

	}

	/**
	 * The download is only removed after the dialog's confirm button. The local size, percent and
	 * status are then reset to NO so the footer offers download again, and whether the APK file is
	 * deleted follows the dialog's own choice.
	 */
	private void cancelAppDownloading() {
		if (mDeleteDownloadDialog != null) {
			mDeleteDownloadDialog.showDialog();
			mDeleteDownloadDialog.setDefineClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDownloadLoaderManager.cancelDownload(mContext, mAppDetail, mDeleteDownloadDialog.getIsDeleteApk(), true);
					mAppDetail.setDownloadSize(0L);
					mAppDetail.setDownLoadPercent(0);
					mAppDetail.setDownloadStatus(Constant.DownloadConstants.NO);
					updateFooterBar();
					mDeleteDownloadDialog.hideDialog();
				}
			});
		}
	}

	/**
	 * Copies the list item's fields, including download and install state, so the footer can be
	 * drawn before the detail reply. A null app yields an empty AppDetail.
	 */
	private AppDetail appToAppDetail(App app) {
		AppDetail appDetail = new AppDetail();
		if (app != null) {
			appDetail.setId(app.getId());
			appDetail.setAppId(app.getAppId());
			appDetail.setName(app.getName());
			appDetail.setPackageName(app.getPackageName());
			appDetail.setVersionCode(app.getVersionCode());
			appDetail.setVersionName(app.getVersionName());
			appDetail.setSize(app.getSize());
			appDetail.setPublisher(app.getPublisher());
			appDetail.setApk(app.getApk());
			appDetail.setIcon(app.getIcon());
			appDetail.setRank(app.getRank());
			appDetail.setDownloadTime(app.getDownloadTime());
			appDetail.setAddTime(app.getAddTime());
			appDetail.setUpdateTime(app.getUpdateTime());
			appDetail.setIconPath(app.getIconPath());
			appDetail.setReadCount(app.getReadCount());
			appDetail.setPayType(app.getPayType());
			appDetail.setAppType(app.getAppType());
			appDetail.setStatus(app.getStatus());
			appDetail.setRecommendCount(app.getRecommendCount());
			appDetail.setBannerIcon(app.getBannerIcon());
			appDetail.setPrice(app.getPrice());
			appDetail.setDownloadStatus(app.getDownloadStatus());
			appDetail.setDownLoadPercent(app.getDownLoadPercent());
			appDetail.setDownloadSize(app.getDownloadSize());
			appDetail.setInstallStatus(app.getInstallStatus());
			appDetail.setDescription(app.getDescription());
			appDetail.setStars(app.getStars());
		}

		return appDetail;
	}

	/**
	 * The tag is the OperationType the last updateOperationView stored on that button.
	 */
	@Override
	public void onClick(View v) {
		OperationType type = (OperationType) v.getTag();
		switch (type) {

		case SHARE_APP:
			shareApp();
			break;
		case PAUSE_APP_DOWNLOADING:
		case DOWNLOAD_APP_WAITING:
			pauseAppDownloading();
			break;

		case DOWNLOAD_APP:
		case CONTINUE_DOWNLOAD_APP:
			downloadApp();
			break;

		case INSTALL_APP:
			installApp();
			break;
		case OPEN_APP:
			openApp();
			break;
		case STAR_APP:
			starApp();
			break;
		case CANCEL_APP_DOWNLOADING:
			cancelAppDownloading();
			break;
		default:
			break;
		}
	}

	/**
	 * Reacts only to PACKAGE_CHANGE broadcasts naming this app's package. A missing status extra
	 * reads as 0.
	 */
	class PackageInstallChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Constant.Action.PACKAGE_CHANGE)) {
				String packageName = intent.getStringExtra("package_name");
				int installStatus = intent.getIntExtra("status", 0);
				if (!StringUtils.isEmpty(packageName) && packageName.equals(mAppDetail.getPackageName())) {
					mAppDetail.setInstallStatus(installStatus);
					// An install that was in progress drops back to DONE, so if the new status is
					// not INSTALLED the footer offers install again.
					if (mAppDetail.getDownloadStatus() == Constant.DownloadConstants.INSTALL) {
						mAppDetail.setDownloadStatus(Constant.DownloadConstants.DONE);
					}
					// Once installed, the downloaded APK for this package is removed.
					if (installStatus == Constant.PackageInstallStatus.INSTALLED) {
						AndroidUtil.deleteApkFileAfterInstall(context, packageName);
					}
					updateFooterBar();
				}

			}

		}
	}

	/**
	 * Every message is dropped until the detail load succeeds. Favorite replies restore the star
	 * button and update the cached set; download messages apply only when their object is an App
	 * with this screen's package name.
	 */
	private class AppDetailHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (mIsRequestAppDetailDone) {
				if (msg.what == DataRequestManager.MESSAGE_ADD_FAVORITE || msg.what == DataRequestManager.MESSAGE_DELETE_FAVORITE) {
					LinearLayout imgBtn = (LinearLayout) findViewById(R.id.right_btn);
					if (imgBtn != null && OperationType.STAR_APP.equals(imgBtn.getTag())) {
						imgBtn.setClickable(true);
						findViewById(R.id.right_btn_prog).setVisibility(View.GONE);
					}
					Bundle data = msg.getData();
					Resources res = getResources();

					// A status of 0 is success; any other value is failure, and the reply's "msg"
					// text is shown in the toast.
					boolean isSuccess = data.getInt("status") == 0 ? true : false;
					String text;

					if (isSuccess) {
						if (msg.what == DataRequestManager.MESSAGE_ADD_FAVORITE) {
							// The local favorite set is changed only on success, so
							// updateFavoriteStatus below picks the icon from confirmed state.
							mFavoriteAppManager.addFavoriteAppId(Utils.getLoginName(AppDetailActivity.this), mAppDetail.getAppId());
							text = res.getString(R.string.add_favorite_success);
						} else {
							mFavoriteAppManager.removeFavoriteAppId(Utils.getLoginName(AppDetailActivity.this), mAppDetail.getAppId());
							text = res.getString(R.string.delete_favorite_success);
						}
					} else {

						if (msg.what == DataRequestManager.MESSAGE_ADD_FAVORITE) {
							text = res.getString(R.string.add_favorite_failed, data.getString("msg"));
						} else {
							text = res.getString(R.string.delete_favorite_failed, data.getString("msg"));
						}
					}

					updateFavoriteStatus();
					Toast.makeText(AppDetailActivity.this, text, Toast.LENGTH_SHORT).show();

				} else {
					// Messages carrying no App, or an App for another package, change nothing on
					// this screen.
					App app = null;
					if (msg.obj instanceof App) {
						app = (App) msg.obj;
					}
					if (app == null || !TextUtils.equals(app.getPackageName(), mAppDetail.getPackageName())) {
						String name = null;
						if (msg.obj instanceof String) {
							name = (String) msg.obj;
						}
						if (name != null) {
							int what = msg.what;
						}
					} else {
						switch (msg.what) {
						case DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL:
							mAppDetail.setDownloadStatus(Constant.DownloadConstants.PAUSE);
							updateFooterBar();
							break;
						case DataRequestManager.MESSAGE_APK_DOWNLOAD_START:
							mAppDetail.setDownloadStatus(Constant.DownloadConstants.START);
							updateFooterBar();
							break;
						case DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER:
							mAppDetail.setDownloadStatus(Constant.DownloadConstants.DONE);
							updateFooterBar();
							break;
						case DataRequestManager.MESSAGE_APK_DOWNLOAD_PAUSE:
							mAppDetail.setDownloadStatus(Constant.DownloadConstants.PAUSE);
							updateFooterBar();
							break;
						case DataRequestManager.MESSAGE_APK_DOWNLOAD_PENDING:
							mAppDetail.setDownloadStatus(Constant.DownloadConstants.PENDING);
							updateFooterBar();
							break;
						case DataRequestManager.MESSAGE_APK_INSTALL_CANNOT_FIND_FILE:
							// apk file to install was not found
							final App reDownloadApp = (App) msg.obj;
							AlertDialog.Builder builder = new AlertDialog.Builder(AppDetailActivity.this, R.style.BgTransparentDialog);
							builder.setTitle(R.string.install_not_find_file_title);
							builder.setMessage(R.string.install_not_find_file_content);
							builder.setPositiveButton(R.string.button_define, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									DownloadLoaderManager.getInstance().reDownload(AppDetailActivity.this, reDownloadApp, comeFrom);
								}
							});
							builder.setNegativeButton(R.string.button_cancle, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.show();
							break;
						case DataRequestManager.MESSAGE_APK_INSTALLING:
							mAppDetail.setDownloadStatus(Constant.DownloadConstants.INSTALL);
							updateFooterBar();
							break;
						case Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS:
							// Progress updates copy percent and size and refresh only the bar and
							// text, not the whole footer.
							mAppDetail.setDownLoadPercent(app.getDownLoadPercent());
							mAppDetail.setDownloadSize(app.getDownloadSize());
							updateAppDownloadingProgress();
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}
}
