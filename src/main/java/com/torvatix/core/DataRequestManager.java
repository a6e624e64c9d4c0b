/*
 * Builds requests for a market client's server and starts one background worker per request; each
 * worker reports back through a caller-registered Handler. Each request method checks for a
 * registered Handler, assembles its parameters, and passes the result to a dedicated thread or
 * AsyncTask. Parameters come either from a query map or from a JSON body. Most query maps start
 * from a device-information map that is held statically and shared by every instance and the
 * static helpers. register must be called before the request methods, since most of them only log
 * and return when no Handler is set; the local download and update lists are read synchronously
 * instead.
 */
package com.torvatix.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.torvatix.core.data.post.AddCommentThread;
import com.torvatix.core.data.post.AddFavoriteThread;
import com.torvatix.core.data.post.AppVersionCheckThread;
import com.torvatix.core.data.post.DeleteFavoriteThread;
import com.torvatix.core.data.post.SendFeedbackThread;
import com.torvatix.core.data.post.SendReportThread;
import com.torvatix.core.data.post.SendStatisticsThread;
import com.torvatix.core.data.request.ActiveDetailThread;
import com.torvatix.core.data.request.ActiveThread;
import com.torvatix.core.data.request.AdvertisementThread;
import com.torvatix.core.data.request.AppFeaturedAsyncTask;
import com.torvatix.core.data.request.CommentListThread;
import com.torvatix.core.data.request.DownloadCatergoryListThread;
import com.torvatix.core.data.request.FavoriteAppCountThread;
import com.torvatix.core.data.request.FavoriteAppListThread;
import com.torvatix.core.data.request.FeatureListThread;
import com.torvatix.core.data.request.NecessaryListThread;
import com.torvatix.core.data.request.RankingListThread;
import com.torvatix.core.data.request.RelatedAppListThread;
import com.torvatix.core.data.request.SearchTipsThread;
import com.torvatix.core.data.request.ShowKeywordThread;
import com.torvatix.core.data.request.SubjectThread;
import com.torvatix.core.model.App;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.provider.MarketProvider;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.CurrentAppsInstallData;
import com.torvatix.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 数据请求管理类。
 * 负责处理数据的加载
 */
public class DataRequestManager {
	public final static String TAG = "torvaTix";
	public final static String TAG_ADDITION = "DataInterface";
	/**
	 * Two endpoint families exist: most URLs extend IP_TELECOM, while the favorite count, comment
	 * and active URLs append their own path directly to IP. URL_APP_VERSION_CHECK and
	 * URL_APP_DETAIL resolve to the same path; search requests and version checks differ only in
	 * parameters and worker.
	 */
	public final static String IP = "http://store.example";
	public final static String IP_TELECOM = IP + "/m2";
    public final static String URL_REPORT = "report";
	public final static String URL_APP = IP_TELECOM + "/featured"; // 首页列表Url
	public final static String URL_APP_VERSION_CHECK = IP_TELECOM + "/apps"; // 版本检测Url
	public final static String URL_CATEGOTY_LIST = IP_TELECOM + "/categories";
	public final static String URL_APP_DETAIL = IP_TELECOM + "/apps";
	public final static String URL_FEEDBACK = IP_TELECOM + "/feedback";
	public final static String URL_STATISTICS = IP_TELECOM + "/statistics";
	public final static String URL_STATISTICS_SUBJECT = IP_TELECOM + "/statistics/subject"; // 专题单独统计
	public final static String URL_ADVERTISEMENT_HOME_PAGE = IP_TELECOM+"/ads";
	public final static String URL_FAVORITE = IP_TELECOM + "/favorites";
	public final static String URL_GET_FAVORITE_APP_COUNT = IP + "/m/favorite/get/count";
	public final static String URL_SHOW_KEYWORD = IP_TELECOM + "/keywords";

	public final static String URL_COMMENT_LIST = IP + "/m/comment";
	public final static String URL_SUBJECT_LIST = IP_TELECOM + "/subjects";
	public final static String URL_ACTIVE_LIST = IP + "/m/active";
	public final static String URL_RANKING_LIST = IP_TELECOM + "/ranking";
	public final static String URL_FEATURE_LIST = IP_TELECOM + "/featured/remarks";
	public final static String URL_KEYWORD_TIPS = IP_TELECOM + "/keywords/tips";

	// 自定义Message
	public final static int MESSAGE_FEATURED = 1; // 首页列表
	/**
	 * The declared MESSAGE values are all distinct and cover 1 through 43 without gaps, with 15 to
	 * 25 declared further down. REQUEST_FEATERED and REQUEST_FEATERED_ICON reuse 1 and 2 in a
	 * separate group.
	 */
	public final static int MESSAGE_FEATURED_ICON = 2; // 首页列表的 icon url list
	public final static int MESSAGE_ADVERTISEMENT = 3;
	public final static int MESSAGE_APK_DOWNLOAD_PROGRESS = 4; // 下载
	public final static int MESSAGE_APK_DOWNLOAD_FAIL = 5;
	public final static int MESSAGE_APK_DOWNLOAD_START = 6;
	public final static int MESSAGE_APK_DOWNLOAD_OVER = 7;
	public final static int MESSAGE_APK_DOWNLOAD_PAUSE = 8;
	public final static int MESSAGE_APK_DOWNLOAD_TOAST = 9; // 下载提示的toast
	public final static int MESSAGE_APK_DOWNLOAD_CANCEL = 10; // 下载取消
	public final static int MESSAGE_APK_DOWNLOAD_PENDING = 11;
	/** 用于协议数据解析不正常处理 */
	public final static int MESSAGE_JSONPARSEORHTTP_EXCEPTION = 12;
	public final static int MESSAGE_CATEGORY_LIST = 13;
	public final static int MESSAGE_SUBJECT = 14;

	public final static int MESSAGE_APK_UPDATE_START = 26; // 更新
	public final static int MESSAGE_APK_UPDATE_OVER = 27;
	public final static int MESSAGE_APK_UPDATE_PAUSE = 28;
	public final static int MESSAGE_APK_UPDATE_TOAST = 29;
	public final static int MESSAGE_APK_UPDATE_CANCEL = 30;
	public final static int MESSAGE_APK_UPDATE_PENDING = 31;
	public final static int MESSAGE_APK_UPDATE_FAIL = 32;
	public final static int MESSAGE_APK_UPDATE_IGNORE = 33;
	public final static int MESSAGE_SHOW_KEYWORD = 34; // 右上角关键字提示栏
	public final static int MESSAGE_RANKING_LIST = 35;//排行
	public final static int MESSAGE_APK_INSTALL_CANNOT_FIND_FILE = 36;//安装不能找到文件
	public final static int MESSAGE_ACTIVE = 37;//活动列表
	public final static int MESSAGE_ACTIVE_DETAIL = 38;//活动list详情 
	public final static int MESSAGE_FEATURE_LIST = 39;// 特性评论
	public final static int MESSAGE_NECESSARY_LIST = 40; //手机必备、
	public final static int MESSAGE_SEARCH_TIPS = 41; //搜索提示、
	public final static int MESSAGE_APK_INSTALLING = 42; //下载校验安装
	public final static int MESSAGE_APK_UPDATE_INSTALLING = 43;
	
	public final static int SEARCH_BY_KEYWORD_FROM_POPWINDOW = 1004;
	public final static int APP_DETAIL_REPORT_POPWINDOW_MESSAGE = 1005;
	public final static int APP_DETAIL_SCROLLVIEW_SCROLL_DOWN = 1006;
	public final static int MESSAGE_DOWNLOAD_LIST = 15;
	public final static int MESSAGE_RELATED_APP_LIST = 16;
	public final static int MESSAGE_COMMENT_LIST = 17;
	public final static int MESSAGE_APP_VER_CHECK = 18;
	public final static int MESSAGE_ADD_COMMENT = 19; // 添加评论成功
	public final static int MESSAGE_ADD_FAVORITE = 20;
	public final static int MESSAGE_DELETE_FAVORITE = 21;
	public final static int MESSAGE_GET_FAVORITE_APP_COUNT = 22;
	public final static int MESSAGE_GET_FAVORITE_APP_LIST = 23;
	public final static int MESSAGE_SEND_FEEDBACK = 24;
	public final static int MESSAGE_SEND_REPORT = 25;

	// 回调key
	public final static String BUNDLE_PARAM_PERCENT = "percent"; // 下载百分比
	public final static String BUNDLE_PARAM_APPID = "appid"; // app id

	// 自定义请求
	public final static int REQUEST_FEATERED = 1; // 请求首页列表Response信息
	/**
	 * REQUEST_FEATURED_ICON_EXCEPTION continues the exception codes after REQUEST_JSON_EXCEPTION
	 * at 90.
	 */
	public final static int REQUEST_FEATERED_ICON = 2; // 请求首页列表的icon图片
														// Response信息

	public final static String REQUEST_FEATURED_DATA = "featured"; // 首页feature的数据
																	// Map使用的Key

	public final static int REQUEST_JSON_EXCEPTION = 90;
	// 请求featured icon发生异常
	public final static int REQUEST_FEATURED_ICON_EXCEPTION = 91;
	// 请求访问数据库发生异常
	public final static int REQUEST_SQL_EXCEPTION = 92;

//activelist数据标识
	public final static String PARAM_ACTIVE_LIST = "activeList";//activeList
	//评论
	public final static String PARAM_COMMENT_LIST = "commentList";//commentList
	//特性评论 mFeatureList 
	public final static String PARAM_FEATURE_LIST = "featureList";//featureList 
	//必备 necessaryList 
	public final static String PARAM_NECESSARY_LIST = "necessaryList";//necessaryList
	//下载分类数据标识
	public final static String PARAM_CATEGORY_LIST = "categoryList";//categoryList
	//advertisement 所有广告
	public final static String PARAM_AD_LIST = "advertisementList";//advertisementList
	//专题 
	public final static String PARAM_SUBJECT_LIST = "subjectList";//subjectList
	//更新
	public final static String PARAM_APP_UPDATE_LIST = "appUpdateList";//appUpdateList
	//相关应用
	public final static String PARAM_RELATED_APP_LIST = "relatedAppList";//relatedAppList 
	
	//搜索提示
	public final static String PARAM_SEARCH_TIP_LIST = "searchTipList";//searchTipList 
	
	/**
	 * Set once, by the first instance whose constructor sees it empty. Static submitStatistics
	 * reads it as is, so it sends an empty "ua" until some DataRequestManager has been
	 * constructed.
	 */
	public static String UA = "";

	/**
	 * Stays null until register is called. Requests made before then are dropped with a log line,
	 * except those that hand it to their thread without a check.
	 */
	protected Handler mHandler;

	private Context mContext;
	private MarketProvider mMarketProvider;
	/**
	 * Device parameters shared by all instances and static helpers. It is filled lazily and
	 * replaced by getPhoneInfoMap whenever it is null or empty.
	 */
	private static HashMap<String, String> mPhoneInfoHashMap;
	/**
	 * Besides storing the context, the constructor fills the static UA and phone-info map only
	 * when they are still unset, so later instances reuse the first values.
	 */
	public DataRequestManager(Context context) {
		this.mContext = context;
		this.mMarketProvider = new MarketProvider();
		if (TextUtils.isEmpty(UA)) {
			UA = Utils.getUserAgent(context);
		}
		if (mPhoneInfoHashMap == null) {
			mPhoneInfoHashMap = AndroidUtil.getPhoneInfoParams(context);
		}
	}

	/**
	 * 请求首页list请求初始化，传递url
	 * 
	 * @param url
	 */
	public void requestFeturedList(String url,HashMap<String, String> mHashMap) {
		// The featured list runs on a fresh cached thread pool through executeOnExecutor, rather
		// than the default AsyncTask executor that SleepThread and requestSearchList use.
		if (this.mHandler != null) {
			AppFeaturedAsyncTask mAppFeaturedAsyncTask = new AppFeaturedAsyncTask(
					mContext, this.mHandler,mHashMap);
			Executor mExecutor = Executors.newCachedThreadPool();
			mAppFeaturedAsyncTask.executeOnExecutor(mExecutor, url);

		} else {
			Log.e(TAG, "don't register handler ");
		}
	}
	public void requestAdvertisement(String url){
		if (mHandler != null) {
			new AdvertisementThread(mContext, mHandler,url).start();
		}else{
			Log.e(TAG, "don't register handler ");
		}

	}
	
	/**
	 * Example: page 2 and per_page 20 yield the phone info plus come_from=subjects, page=2 and
	 * per_page=20. getParamHashMap merges these into a new map, leaving the shared map untouched.
	 */
	public void requestSubject(int page,int per_page) {
		if (mHandler != null) {
			HashMap<String, String> mHashMap = new HashMap<String, String>();
			String url = URL_SUBJECT_LIST;
			mHashMap.put("page", String.valueOf(page));
			mHashMap.put("per_page", String.valueOf(per_page));
			new SubjectThread(mContext, mHandler,url, getParamHashMap(mContext,"subjects",mHashMap)).start();
		} else {
			Log.e(TAG, "don't register handler ");
		}
	}
	public void requestActive(int page) {
		if (mHandler != null) {
			new ActiveThread(mContext, mHandler,URL_APP,page).start();
		} else {
			Log.e(TAG, "don't register handler ");
		}
	}

	/**
	 * The url is passed through unchanged; no phone-info parameters are added here.
	 */
	public void requestActiveDetail(String url) {
		if (mHandler != null) {
			new ActiveDetailThread(mContext, mHandler,url).start();
		} else {
			Log.e(TAG, "don't register handler ");
		}

	}
	// 延迟100ms后请求首页列表
	public class SleepThread extends Thread {
		/**
		 * Runs the featured request after a Constant.SLEEP_INTERVAL pause. mHandler is read only
		 * after the sleep, so a register call made during the delay still takes effect.
		 */
		private String mUrl;
		private HashMap<String, String> mParams;

		public SleepThread(String url, HashMap<String, String> mParams) {
			this.mUrl = url;
			this.mParams = mParams;
		}

		@Override
		public void run() {
			// An interrupt ends the sleep early; the stack trace is printed and the request still
			// proceeds.
			try {
				sleep(Constant.SLEEP_INTERVAL);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
			if (mHandler != null) {
				new AppFeaturedAsyncTask(mContext, mHandler, mParams).execute(mUrl);
			} else {
				Log.e(TAG, "don't register handler ");
			}
			
			
		}

	}

	/**
	 * Replaces any earlier Handler; results of requests already started still go to the Handler
	 * they were given.
	 */
	public void register(Handler handle) {
		this.mHandler = handle;
	}

	/**
	 * 请求图标分类列表
	 * 
	 */
	public void requestCategoryList(String url, HashMap<String, String> params) {
		if (mHandler != null) {
			new DownloadCatergoryListThread(this.mContext, this.mHandler,
					url,params)
					.start();
		} else {
			Log.e(TAG, "don't register handler ");
		}

	}

	/**
	 * Only the two Constant.KeywordType values are accepted; any other flag throws before the
	 * handler or keyword is examined.
	 */
	public void requestSearchList(String search,int flag,int page){
		if(flag != Constant.KeywordType.SYSTEM_PROVIDER && flag != Constant.KeywordType.USER_INPUT){
			throw new IllegalStateException("The value of flag is error.");
		}
		if(mHandler != null && !TextUtils.isEmpty(search)){
			String url = URL_APP_DETAIL;
			// Tabs, newlines and carriage returns are removed before trimming, so an embedded line
			// break joins the two words rather than becoming a space. The emptiness test above
			// runs on the raw string.
			search = search.replaceAll("[\\t\\n\\r]", "").trim();
			HashMap<String, String> mHashMap = new HashMap<String, String>();
			// The phone-info entries are copied into a new map, so the search-specific keys below
			// never reach the shared static map.
			mHashMap.putAll(getPhoneInfoMap(mContext));
			try {
				// If UTF-8 encoding throws, the "search" key is simply absent and the request is
				// still sent.
				mHashMap.put("search", URLEncoder.encode(search, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mHashMap.put("page", String.valueOf(page));
			mHashMap.put("flag", String.valueOf(flag));
			// Search results are paged ten at a time; the page argument selects which block of
			// ten.
			mHashMap.put("per_page", String.valueOf(10));
			
			AppFeaturedAsyncTask mAppFeaturedAsyncTask = new AppFeaturedAsyncTask(
					mContext, this.mHandler,mHashMap);
			mAppFeaturedAsyncTask.execute(url);
		}else{
			Log.e(TAG, "don't register handler or keyword is null/empty");
		}
		
	}
	/**
	 * 该App update检测请求。发送手机已经安装的APP列表到服务器
	 */
	public void requestAppUpdateVersion() {
		//获得本机已经安装的APP列表
		CurrentAppsInstallData.getInstance(mContext);
		// getInstance is called for its side effect of loading the installed-package list into the
		// static mAllApps read here. With no list, or an empty one, no request is made.
		List<PackageInfo> mAllApps = CurrentAppsInstallData.mAllApps;
		if(mAllApps == null || mAllApps.isEmpty()){
			return;
		}
		// 拼接版本路径
		JSONObject js = new JSONObject();
		String updateContent = "";
		// Locking on the list keeps the loop consistent with other code that synchronizes on the
		// same list.
		synchronized (mAllApps) {
		for (PackageInfo pi : mAllApps) {
			// Each package adds ",name@versionCode". Example: packages a at version 3 and b at
			// version 5 build ",a@3,b@5".
			updateContent = updateContent + "," + pi.packageName + ""
					+ "@" + pi.versionCode ;
		}
		}
		if(!TextUtils.isEmpty(updateContent)){
			// Dropping the leading comma turns ",a@3,b@5" into "a@3,b@5", which becomes the
			// "update" field next to "pm_name".
			updateContent = updateContent.substring(1);
			try {
				js.put("update", updateContent);
				js.put("pm_name", Utils.getPhoneName(mContext));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		String url = URL_APP_VERSION_CHECK;
		// The final false flag marks this as the installed-apps update check, in contrast to
		// checkNewVersion, which passes true for the market's own package.
		if (mHandler != null) {
			new AppVersionCheckThread(mContext, mHandler, url,js.toString(),false)
					.start();
		} else {
			Log.e(TAG, "don't register handler ");
		}

	}

	/**
	 * 检测最新版本
	 * 
	 */
	public void checkNewVersion() {
		// If the package lookup throws, the exception is ignored and mVersionCode stays 0, so the
		// request still goes out with "@0" as the version.
		int mVersionCode = 0;
		try {
			PackageInfo mInfo = mContext.getPackageManager()
					.getPackageInfo("com.torvatix",
							PackageManager.GET_CONFIGURATIONS);
			mVersionCode = mInfo.versionCode;
		} catch (Exception e) {

		}
		// 拼接版本路径
		JSONObject js = new JSONObject();
		try {
			// Same "name@versionCode" format as requestAppUpdateVersion, with a single entry for
			// the fixed package name.
			String updateContent = "com.torvatix" + "@" + mVersionCode;
			js.put("update", updateContent);
			js.put("pm_name", Utils.getPhoneName(mContext));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		

		String url = URL_APP_VERSION_CHECK;
		if (mHandler != null) {
			new AppVersionCheckThread(mContext, mHandler, url,js.toString(),true)
					.start();
		} else {
			Log.e(TAG, "don't register handler ");
		}

	}

	/**
	 * 提交反馈信息
	 * 
	 * @param mType
	 *            反馈信息类型
	 * @param mMessage
	 *            反馈信息内容
	 */
	public void sendFeedback(String mType, String mMessage, String contact) {
		// The body carries type, message, contact and the market's own version name. A
		// JSONException is logged and the partly filled body is still sent.
		if (mHandler != null) {
			JSONObject js = new JSONObject();
			try {
				js.put("type", mType);
				js.put("message", mMessage);
				js.put("contact", contact);
				js.put("market_version", Utils.getPackageVersionName(mContext));
			} catch (JSONException e) {
				Log.w(TAG, e.toString(), e);
			}
			
			new SendFeedbackThread(mContext, mHandler,js.toString()).start();
		} else {
			Log.e(TAG, "don't register handler or message is empty");
		}

	}
	
	/**
	 * 发送举报
	 * 
	 * @param appId
	 * @param version
	 * @param type
	 * @param message
	 */

	public void sendReport(long appId, String version, String type,String message) {
		// appId is not part of the JSON body; it goes to SendReportThread as its own argument.
		if (mHandler != null) {
			JSONObject js = new JSONObject();
			try {
				js.put("type", type);
				js.put("message", message);
				js.put("app_version", version);
				js.put("market_version", Utils.getPackageVersionName(mContext));
			} catch (JSONException e) {
				Log.w(TAG, e.toString(), e);
			}

			new SendReportThread(mContext,
					mHandler, appId, js.toString()).start();
		} else {
			Log.e(TAG, "don't register handler or message is empty");
		}
	}
	/**
	 * Get download list
	 */
	public ArrayList<App> requestDownloadList() {
		// Reads from the local MarketProvider on the caller's thread. No Handler is involved, and
		// nothing is sent to the server.
		return mMarketProvider.getDownLoadListOrderbyDownloadStatus();
	}

	/**
	 * Get Update list
	 */
	public ArrayList<AppUpdateInfo> requestUpdateList() {
		// Synchronous local read like requestDownloadList; the ordering comes from MarketProvider.
		return mMarketProvider.getUpdateListOrderbyUpdateStatus();
	}

	/**
	 * 请求APP关联列表
	 * 
	 * @param appId
	 *            相关联App ID
	 */
	public void requestRelatedAppList(long appId) {
		if (mHandler != null) {
			// Only the app id is passed; the thread builds its own request.
			new RelatedAppListThread(mContext, mHandler, appId).start();
		} else {
			Log.e(TAG, "don't register handler ");
		}
	}

	/**
	 * 请求APP的评论列表
	 * 
	 * @param appId
	 *            APP ID
	 * @param page
	 *            页码
	 */
	public void requestCommentList(long appId, int page) {
		if (mHandler != null) {
			// page is passed unchanged to CommentListThread; this method does no range check.
			new CommentListThread(mContext, mHandler, appId, page).start();
		} else {
			Log.e(TAG, "don't register handler or message is empty");
		}
	}

	/**
	 * 添加App评论
	 * 
	 * @param appId
	 *            app id
	 * @param message
	 *            评论内容
	 * @param stars
	 *            评分
	 */
	public void requestAddComment(long appId, String message, int stars) {
		if (mHandler != null) {
			JSONObject jsonObj = new JSONObject();
			// The comment's username falls back to the phone name when no login name is stored or
			// when it equals the Constant.LOGIN_NAME.NO_USER marker.
			String mLoginName = Utils.getLoginName(mContext);
			try {
				if (TextUtils.isEmpty(mLoginName)||Constant.LOGIN_NAME.NO_USER.equals(mLoginName)) {
					mLoginName = Utils.getPhoneName(mContext);
				}
				jsonObj.put("username", mLoginName);
				jsonObj.put("message", message);
				jsonObj.put("stars", stars);
			} catch (JSONException e) {
				Log.w(TAG, e.toString(), e);
			}
			
			new AddCommentThread(mContext, mHandler, appId,
					jsonObj.toString()).start();
		} else {
			Log.e(TAG, "don't register handler or message is empty");
		}
	}

	/**
	 * 添加App收藏
	 * 
	 * @param appId
	 *            app id
	 * @param phoneNumber
	 *            phone Number
	 */
	public void requestAddFavorite(long appId, String phoneNumber) {
		if (mHandler != null) {
			JSONObject jsonObj = new JSONObject();
			try {
				// The phone number appears both in the JSON body and as a separate thread
				// argument.
				jsonObj.put("app_id", appId);
				jsonObj.put("phone_number", phoneNumber);
			} catch (JSONException e) {
				Log.w(TAG, e.toString(), e);
			}
			
			new AddFavoriteThread(mContext, mHandler,jsonObj.toString(),phoneNumber)
					.start();
		} else {
			Log.e(TAG, "don't register handler or message is empty");
		}
	}

	/**
	 * 删除App收藏
	 * 
	 * @param appId
	 *            app id
	 * @param phoneNumber
	 *            phone Number
	 */
	public void requestDeleteFavorite(long appId, String phoneNumber) {
		if (mHandler != null) {
		
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("app_id", appId);
				jsonObj.put("phone_number", phoneNumber);
			} catch (JSONException e) {
				Log.w(TAG, e.toString(), e);
			}
			
			// Mirrors requestAddFavorite, but DeleteFavoriteThread also receives appId separately
			// from the JSON body.
			new DeleteFavoriteThread(mContext, mHandler,jsonObj.toString(),phoneNumber,appId)
					.start();
		} else {
			Log.e(TAG, "don't register handler or message is empty");
		}
	}

	/**
	 * 获得Favorite App数量
	 * 
	 * @param phoneNumber
	 */
	public void requestFavoriteAppCount(String phoneNumber) {
		if (mHandler != null) {
			// Only the phone number is sent; no JSON body is built.
			new FavoriteAppCountThread(mContext, mHandler, phoneNumber).start();
		} else {
			Log.e(TAG, "don't register handler or message is empty");
		}
	}

	/**
	 * 获得Favorite App List
	 * 
	 * @param phoneNumber
	 */
	public void requestFavoriteAppList(String phoneNumber) {
		if (mHandler != null) {
			new FavoriteAppListThread(mContext, mHandler, phoneNumber).start();
		} else {
			Log.e(TAG, "don't register handler ");
		}
	}

	/**
	 * 获取搜索提示值
	 * 
	 */
	public void requestShowKeyword() {
		if (mHandler != null) {
			// Takes no parameters; ShowKeywordThread supplies the request details itself.
			new ShowKeywordThread(mContext, mHandler).start();
		} else {
			Log.e(TAG, "don't register handler ");
		}
	}
	

	/**
	 * 提交统计记录
	 * 
	 * @param context
	 * @param appId
	 * @param action
	 * @param pageType
	 * @param itemIndex
	 * @param first
	 */
	public static void submitStatistics(Context context, long appId, String action,String pageType,int itemIndex,int first) {
		// A missing action throws at once. All other fields are best effort: a JSONException stops
		// filling the body, and what has been gathered so far is still sent.
		if (TextUtils.isEmpty(action)) {
			throw new IllegalStateException("action is mandatory fields");
		}
		JSONObject jsonObj = new JSONObject();
		String url = URL_STATISTICS;
		try {
			jsonObj.put("app_id", appId);
			jsonObj.put("imei", Utils.getIMEI(context));
			jsonObj.put("action", action);
			jsonObj.put("mac", Utils.getMAC(context));
			jsonObj.put("lac", Utils.getLac(context));
			jsonObj.put("cid", Utils.getCellId(context));
			// Reads the static UA, which is empty until an instance has been constructed.
			jsonObj.put("ua", UA);
			jsonObj.put("market_version", Utils.getPackageVersionName(context));
			// mcc is the first three IMSI characters and mnc the next two; a shorter IMSI omits
			// them. Example: a 15-character IMSI gives characters 0 to 2 and 3 to 4; a 4-character
			// one gives only mcc.
			String imsi = Utils.getIMSI(context);
			if(!TextUtils.isEmpty(imsi)){
				int mLenght = imsi.length();
				if(mLenght >= 3)
				jsonObj.put("mcc", imsi.substring(0, 3));
				if(mLenght >= 5)
				jsonObj.put("mnc",  imsi.substring(3, 5));
			}
			// Any connection type not listed, including a negative or unknown value from
			// Utils.getConnectedType, leaves "unknow".
			String bear ="unknow";
			int connectedType = Utils.getConnectedType(context);
			switch (connectedType) {
			case ConnectivityManager.TYPE_BLUETOOTH:
				bear ="bluetooth";
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				bear ="ethernet";
				break;
			case ConnectivityManager.TYPE_MOBILE:
				bear ="mobile";				
				break;
			case ConnectivityManager.TYPE_WIFI:
				bear ="wifi";		
				break;
			case ConnectivityManager.TYPE_WIMAX:
				bear ="wimax";
				break;
			default:
				break;
			}
			jsonObj.put("bear", bear);
			jsonObj.put("ip", AndroidUtil.getIp(context));
			// first is sent as a string, unlike app_id, which is put as a number.
			jsonObj.put("first", String.valueOf(first));
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
		
		// Unlike the instance requests, this uses no Handler, so the caller gets no result
		// message.
		new SendStatisticsThread(context,url,jsonObj.toString()).start();
	}

	 /**
	 *  排行榜（应用，游戏，电子书）
	 * 
	 * @param page
	 *            页码
	 */
	public void requestRankingList(String type, int page) {
		// Only "application", "game" and "ebook" are accepted; anything else, including null,
		// throws.
		if (!"application".equals(type) && !"game".equals(type)&&!"ebook".equals(type)) {
			throw new IllegalStateException("type must be one of {application, game}");
		}

		// The Handler is passed without a null check. Calling this before register gives the
		// thread a null Handler.
		new RankingListThread(mContext, mHandler,type,page).start();
	}
	public void requestFeatureList() {
		// Also passes mHandler unchecked, with a fixed URL.
		new FeatureListThread(mContext, mHandler,URL_FEATURE_LIST).start();
	}
	public void requestNecessaryList(String url,HashMap<String, String> params) {
		// The url and params are passed through unchanged, and the phone-info map is not merged in
		// here.
		new NecessaryListThread(mContext, mHandler,url,params).start();
	}
	/**
	 * 请求搜索提示词条
	 */
	public void requestSearchTips( boolean isUpdate) {
		HashMap<String, String> mHashtable = new HashMap<String, String>();
		//一次性
		mHashtable.put("per_page", String.valueOf(200));
		new SearchTipsThread(mContext, mHandler,URL_KEYWORD_TIPS, mHashtable,isUpdate).start();
	}

	
	
	public  static HashMap<String, String> getPhoneInfoMap(Context context){
		// Reloads when the map is missing or empty. Returns the shared static map itself, so
		// entries a caller adds stay in it for every later request.
		if(mPhoneInfoHashMap == null || mPhoneInfoHashMap.size() <  1){
			mPhoneInfoHashMap = AndroidUtil.getPhoneInfoParams(context);
		}	
		return mPhoneInfoHashMap;
	}
	public  static HashMap<String, String> getParamHashMap(Context context,String come_from,HashMap<String, String> params){
		// The call matters for its side effect of filling mPhoneInfoHashMap before the putAll
		// below; its return value is overwritten in both branches.
		HashMap<String, String> hashtable = getPhoneInfoMap(context);
		// With at least one param, a new map gets the phone info, then come_from, then params. A
		// param sharing a key, come_from included, overrides the earlier value.
		if(params != null && params.size() >= 1){
			hashtable = new HashMap<String, String>();
			hashtable.putAll(mPhoneInfoHashMap); 
			hashtable.put("come_from",come_from);
			Set<String> lhset = params.keySet();
			for (String mKey : lhset) {
				hashtable.put(mKey, params.get(mKey));
			}
			
			
		}else{
			// With null or empty params, the shared map itself is returned, without any come_from
			// entry.
			hashtable = mPhoneInfoHashMap;
		}
		
		return hashtable;
	}
	
	/**
	 * Builds a query string such as "?k1=v1&k2=v2" from the phone info plus come_from. Only values
	 * are URL-encoded, and key order follows HashMap iteration.
	 */
	public  static String getPhoneInfoAndComeStr(Context context,String come_from){
		String ret = "";
		HashMap<String, String> hashtable = new HashMap<String, String>();
		// Called only to make sure mPhoneInfoHashMap is loaded before it is copied on the next
		// line.
		getPhoneInfoMap( context);
		hashtable.putAll(mPhoneInfoHashMap); 
		hashtable.put("come_from",come_from);
		try {
			ret = "?";
			Set<String> lhset = hashtable.keySet();
			String value ="";
			for (String mKey : lhset) {
				value = hashtable.get(mKey);
				ret +=  mKey +"="+ URLEncoder.encode(value,"UTF-8") +"&";	
			}
			
			// Each pair ends with "&", so the final one is trimmed. With no entries at all the
			// result would stay "?", but come_from always adds one.
			if(ret.endsWith("&")){
				ret = ret.substring(0, ret.length() - 1);
			}
		} catch (Exception e) {
			// Any failure while encoding, such as a null value, discards the partial string, and
			// the method returns "" instead of a half-built query.
			ret = "";
		}
		
		return ret;
	}
}
