/*
 * Holds the app's shared constants: server endpoint URLs, flags, broadcast action strings, handler
 * message codes, preference keys, and small groups of status, type and error codes. Nested classes
 * and interfaces group related values so callers write Constant.Group.VALUE. Nothing here has
 * behaviour; the only state is a few non-final static fields.
 */
package com.torvatix.utils;

import android.net.ConnectivityManager;

public class Constant {
    /**
     * Not final, so any code can reassign it at runtime. The same holds for IS_FORCE_UPDATE, the
     * five URL strings and INIT_VERSION below.
     */
    public static String MODEL = "TEST_V2";
    /**
     * IS_DEBUG and DEBUG are separate flags with opposite values, so code must check the one it
     * means.
     */
    public static final boolean IS_DEBUG = false;
    public static final boolean LOGINFILE = true;
    public static final String TAG = "torvaTix";
    public static final String DEBUG_TAG = "debug";
    public static final boolean DEBUG = true;
    public static boolean IS_FORCE_UPDATE = false;
    /**
     * DOWNLOAD_INFO has no trailing slash, while the four other endpoints end with one, so text
     * appended to those four starts a new path segment.
     */
    public static String DOWNLOAD_INFO = "http://apps-backend.example/TcloudServer/widget/findApksLanguageByWidget";
    public static String DOWNLOAD_VERSION = "http://apps-backend.example/TcloudServer/widget/versionByWidget/";
    public static String UPDATA_VERSION = "http://apps-backend.example/TcloudServer/widget/widgetVersionByWidget/";
    public static String UPDATA_DOWNLOAD_NUM = "http://apps-backend.example/TcloudServer/widget/updateDownNumByWidge/";
    public static String GET_DOWNLOAD_NUM = "http://apps-backend.example/TcloudServer/widget/getDownNumByWidget/";
    public static int INIT_VERSION = 0;
    public static final String USER_AGENT = "tcl";
    public static final int ICON_RETRY_TIMES = 3;
    public static final int AD_RETRY_TIMES = 2;
    /**
     * Separate from the private DB_VERSION in MarketDbHelper, which is also 1; changing one does
     * not change the other.
     */
    public static final int DB_VERSION = 1;
    // 是否显示下载完成后的icon状态提示
    public static final boolean IS_SHOW_DOWNLOAD_PROGRESS = true;
    // 是否显示manager上的更新应用的数字提示
    public static final boolean IS_SHOW_MANAGER_UPDATE_APP_NUM = true;
    public static final int SLEEP_INTERVAL = 100;
    public static final String NETWORK_FILE_CACHE = "network_file_cache";
    public static final String TCL_MARKET_PACKAGE_NAME = "com.torvatix";
    public static final int APK_MIN_LENGTH = 3000;
    public final static int NOTIFICATION_ID = 100;

    /**
     * A non-static inner class whose fields are compile-time constants, which is why they may be
     * static and can be read without an instance. The same holds for the nested classes below;
     * before Java 16, adding a static field that is not a constant would not compile.
     */
    public class STATUS_LOAD_APPDETAIL {
        public static final int NOT_HAVE_APP = 1;
        public static final int IS_HAVE_APP = 2;
        public static final int LOAD_APP_ERR = 3;
    }

    /**
     * Fields in an interface are implicitly public, static and final, so the modifiers written
     * here change nothing.
     */
    public interface Action {
        public static final String WIDGET_UPDAGE_ONE = "action.APPWIDGET_UPDATE_ONE";
        public static final String WIDGET_UPDAGE_TWO = "action.APPWIDGET_UPDATE_TWO";
        public static final String WIDGET_UPDAGE_THREE = "action.APPWIDGET_UPDATE_THREE";
        public static final String ACTION_NINE_ALARM = "action.ALARM";
        /**
         * Equal to the platform's connectivity-change broadcast action, so a receiver registered
         * for NETWORK_STATUS gets that system broadcast.
         */
        public static final String NETWORK_STATUS = ConnectivityManager.CONNECTIVITY_ACTION;
        public static final String NET_ERROR = "com.torvatix.action.net.error";
        public static final String FILE_ERROR = "com.torvatix.action.file.error";
        /**
         * <p>
         * 服务identification
         * </p>
         */
        public static final String SERVICE = "cn.torvatix.action.service";

        public static final String UPDATE_DOWNLOAD_PROGRESS = "com.torvatix.action.update.download.progress";
        /**
         * 是否是激活第一次启动
         */
        public static final String IS_FIRST_ACTIVE_APK = "com.torvatix.action.first.active.apk";

        /**
         * 更新下载广播
         */
        public final static String APPS_UPDATE = "com.torvatix.action.apps.update";
        public final static String APPS_NOT_UPDATE = "com.torvatix.action.apps.not.update";
        public final static String APP_UPDATE = "com.torvatix.action.app.update";
        public final static String NO_APPS_UPDATE = "com.torvatix.action.no.apps";
        public final static String DOWNLOAD_OVER = "com.torvatix.action.download.over";
        public final static String DOWNLOAD_ERROR = "com.torvatix.action.download.error";

        /**
         * 更新搜索关键词的时间
         */
        public static final String UPDATE_SEARCH_TIPS_TIME = "com.torvatix.action.update.search_tips_time";

        /**
         * package安装卸载
         */
        public final static String PACKAGE_CHANGE = "com.torvatix.action.package.change";
        /**
         * PACKAGE_CHANGE and PACKAGE_REPLACED are this app's own action strings, not the
         * platform's package broadcasts.
         */
        public final static String PACKAGE_REPLACED = "com.torvatix.action.package.replaced";

        /**
         * 显示流量提示对话框
         */
        public final static String SHOW_NETWORK_TRAFFIC_PROMPT_DIALOG = "com.torvatix.action.show.network.traffic.prompt.dialog";

        /**
         * handle返回message
         */
        public final static int MESSAGE_UPDATE_DOWNLOAD_PROGRESS = 100;
        /**
         * Handler message codes: 100, 101, 102 and 110 are distinct within this group.
         * NOTIFICATION_ID also being 100 does not clash, since it is used as a notification id,
         * not as a message code.
         */
        public static final int MESSAGE_UPDATE_APP_ICON = 101;
        public final static int MESSAGE_SHOW_DOWNLOAD_TOAST = 102;
        public final static int MESSAGE_UPDATE_UPDATE_PROGRESS = 110;

    }

    /**
     * <p>
     * 命令定义
     * </p>
     */
    public interface Command {
        /**
         * 获取应用程序列表
         */
        public static final int APPS_LIST = 0x01;

        /**
         * <p>
         * 检查更新
         * </p>
         */
        public static final int CHECK_UPDATE = 0x02;

        /**
         * <p>
         * 更新下载次数
         * </p>
         */
        public static final int UPDATE_DOWNLOAD_NUM = 0x03;

    }

    public interface Parameter {
        public static final String NAME = "name";
        public static final String PACKAGE_NAME = "package_name";
        public static final String STATUS = "status";
        public static final String OK = "ok";
        public static final String FAILE = "fail";
        public static final String URL = "url";
        public static final String DOWNLOAD_PROGRESS = "download_progress";
        public static final String COMMAND = "command";

    }

    /**
     * Most entries are preference key names; STORAGE_PATH_SD1 and STORAGE_PATH_SD2 are fixed
     * storage paths instead.
     */
    public interface Settings {
        public static final String AUTO_CHECK_UPDATE = "settings_auto_check_update_mode";
        public static final String DOWNLOAD_TO_INSTALL = "settings_download_to_install";
        public static final String SAVE_TRAFFIC_MODE = "settings_save_traffic_mode";
        public static final String TRAFFIC_UP_LIMIT_NUMBER = "settings_traffic_up_limit_number";
        public static final String REMOVE_INSTALLED_PACKAGE = "settings_remove_installed_package";
        public static final String STORAGE_PATH_SD1 = "/storage/sdcard0";
        public static final String STORAGE_PATH_SD2 = "/storage/sdcard1";
        public static final String LOGIN_USER_NAME = "login_user_name";
    }

    /**
     * NO_LIMIT uses -1 as a sentinel, so code must test for it before comparing; a plain
     * greater-than check against -1 would always pass. The other limits are the positive values 5,
     * 10 and 50.
     */
    public class TRAFFIC_LIMIT_NUMBER { // 流量限制值设置
        public static final int NO_LIMIT = -1; // 不限制
        public static final int SMALL_LIMIT = 5;
        public static final int MIDDLE_LIMIT = 10;
        public static final int BIG_LIMIT = 50;
    }

    public class LOGIN_NAME {
        public static final String NO_USER = "noUser";
    }

    /**
     * Four preference keys, one for each remembered recent search slot, from FIRST to FOUR.
     */
    public class RECENT_SEARCH_KEYWORDS {
        public static final String FIRST_RECENT = "search_first_keywords";
        public static final String SECEND_RECENT = "search_secend_keywords";
        public static final String THIRD_RECENT = "search_third_keywords";
        public static final String FOUR_RECENT = "search_four_keywords";
    }

    /**
     * The values 0 to 4 are contiguous, so they can index a five-element array or serve as switch
     * cases.
     */
    public class GENERAL_APP_LIST_ACTIVITY_TYPE {
        public static final int RANK_GAME = 0;
        public static final int RANK_APPLICATION = 1;
        public static final int RANK_BOOK = 2;
        public static final int HOT = 3;
        public static final int NEW = 4;
    }

    public class INSTALL_CAST {
        public static final String INSTALL_BROADCAST_ACTION = "com.torvatix.systeminstall.action";
    }

    /**
     * apk是否忽略升级,0为没忽略,1为忽略
     */
    public class UpdateAppIgnored {
        public static final int NOT_IGNORED = 0;
        public static final int IGNORED = 1;

    }

    /**
     * apk是否强制升级,0为不强制升级,1为强制升级
     */
    public class ForceUpdate {
        public static final int NOT_FORCEUPDATE = 0;
        /**
         * Integer codes, separate from the mutable boolean IS_FORCE_UPDATE at the top of the
         * class.
         */
        public static final int FORCEUPDATE = 1;

    }

    /**
     * 安装状态,0为未安装,1为已安装
     */
    public class PackageInstallStatus {
        /**
         * CurrentAppsInstallData.getInstallStatus returns NOT_INSTALLED by default and INSTALLED
         * when it finds the package in its list.
         */
        public static final int NOT_INSTALLED = 0;
        public static final int INSTALLED = 1;

    }

    /**
     * 数据请求异常
     */
    public class AccessDataStatus {
        /**
         * The subclasses below inherit SUCCESS and FAILURE_DEFAULT_CODE, so
         * HttpRequestException.SUCCESS is also 0.
         */
        public static final int SUCCESS = 0;
        public static final int FAILURE_DEFAULT_CODE = -1;
    }

    /**
     * http请求异常
     */
    public class HttpRequestException extends AccessDataStatus {
        /**
         * HTTP request failures use the codes 101 to 106.
         */
        public static final int FAILURE_RESPONSE_DEFAULT_CODE = 101;
        public static final int FAILURE_HTTP_DATA_ERROR = 102;
        public static final int FAILURE_RESPONSE_404 = 103;
        public static final int FAILURE_RESPONSE_500 = 104;
        public static final int FAILURE_IO_EXCEPTION = 105;
        public static final int FAILURE_EXCEPTION = 106;
    }

    /**
     * json解析相关异常
     */
    public class JsonParseException extends AccessDataStatus {
        /**
         * FAILURE_IO_EXCEPTION and FAILURE_EXCEPTION also exist in HttpRequestException with the
         * values 105 and 106. The class named at the use site decides which value is read; through
         * this class they are 201 and 205.
         */
        public static final int FAILURE_IO_EXCEPTION = 201;
        public static final int FAILURE_JSON_EXCEPTION = 202;
        public static final int FAILURE_JSON_DATA_ERROR = 203;
        public static final int FAILURE_JSON_CLASSCASTEXCEPTION = 204;
        public static final int FAILURE_EXCEPTION = 205;
        public static final int FAILURE_APP_NOT_FIND = 107;
    }

    /**
     * 获取icon请求异常
     */
    public class IconRequestException extends AccessDataStatus {
        /**
         * Icon request failures use the codes 301 and 302.
         */
        public static final int FAILURE_BANNER_ICON = 301;
        public static final int FAILURE_ICON_THUMBNAIL = 302;
    }

    /**
     * 下载状态
     */
    public class DownloadConstants {
        /**
         * The states run from 1 to 6 with no gaps. The hex literals equal plain decimals; for
         * example, 0x000004 is 4.
         */
        public static final int START = 0x000001; // 下载入口开始,还未添加数据库,
        public static final int PENDING = 0x000002; // 下载入口开始,还未添加数据库,
        // 准备开始下载
        public static final int PAUSE = 0x000003; // 暂停
        public static final int DONE = 0x000004; // 下载完毕

        public static final int INSTALL = 0X000005; // 安装ing
        public static final int NO = 0X000006; // 标识
    }

    /**
     * page type
     */
    public class PageType {
        /**
         * Several names differ from a sibling only by a plural, with different strings:
         * CATEGORY_APPS is app_categories while CATEGORY_APP is app_category. The ebook, game,
         * subject, active and necessary pairs follow the same pattern.
         */
        public final static String RANKING_APP = "app_ranking";
        public final static String RANKING_GAME = "game_ranking";
        public final static String RANKING_EBOOK = "ebook_ranking";
        public final static String CATEGORY_APPS = "app_categories";
        public final static String CATEGORY_EBOOKS = "ebook_categories";
        public final static String CATEGORY_GAMES = "game_categories";
        public final static String CATEGORY_APP = "app_category";
        public final static String CATEGORY_EBOOK = "ebook_category";
        public final static String CATEGORY_GAME = "game_category";
        public final static String SEARCH = "search";
        public final static String MANAGE = "manage";
        public final static String MANAGE_UPDATE = "manage_update";
        public final static String MANAGE_DOWNLOAD = "manage_download";
        public final static String FAVORITE = "favorite";
        public final static String RANKING = "ranking";
        public final static String CATEGORY = "category";
        public final static String RELATED = "related_app";
        public final static String SUBJECT = "subject";
        public final static String SUBJECTS = "subjects";
        public final static String FEATURED = "recommend_featured";
        public final static String FEATURED_NEW = "new_featured";
        public final static String FEATURED_ACTIVE = "activity";
        public final static String FEATURED_ACTIVES = "activities";
        public final static String FEATURED_HOT = "hot_featured";
        public final static String FEATURED_NECESSARIES = "necessaries";
        public final static String FEATURED_NECESSARY = "necessary";
        public final static String DETAIL = "detail";
        public final static String BANNER = "ad";
        public final static String BANNER_SUBJECT = "banner_subject";
    }

    /**
     * action
     */
    public class ActionType {
        /**
         * ACTIVE and LAUNCH are the two actions WelcomeActivity submits at startup. Several values
         * here, such as new_featured, subject and search, equal PageType values, so a bare string
         * does not show which group it came from.
         */
        public final static String ACTIVE = "active";
        public final static String LAUNCH = "launch";
        public final static String NEW_FEATURED = "new_featured";
        public final static String ACTIVITY_FEATURED = "activity";
        public final static String NECESSARY_FEATURED = "necessary";
        public final static String HOT_FEATURED = "hot_featured";
        public final static String INSTALL = "install";
        public final static String SUBJECT = "subject";
        public final static String DOWNLOAD = "download";
        public final static String RANKING = "ranking";
        public final static String CATEGORY = "category";
        public final static String SEARCH = "search";
        public final static String MANAGE = "manage";
        public final static String SETTING = "setting";
        public final static String AD = "ad";
        public final static String EXIT = "exit";
        public final static String READ = "read";
    }

    public class FeaturedType {
        public final static int APP = 0;
        public final static int SUBJECT = 1;
    }

    public class KeywordType {
        public final static int SYSTEM_PROVIDER = 0;
        public final static int USER_INPUT = 1;
    }

    /**
     * 排行榜种类
     */
    public class RankingType {
        /**
         * Plain lower-case ranking kinds; PageType uses other strings for ranking pages, such as
         * game_ranking.
         */
        public static final String GAME = "game";
        public static final String APPLICATION = "application";
        public static final String EBOOK = "ebook";
    }
}
