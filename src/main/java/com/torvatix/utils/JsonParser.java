/*
 * Converts JSON text into model objects. Each public parser reads one JSON string, appends what it
 * finds to a list the caller supplies or fills an object the caller supplies, and reports the
 * outcome as an int code instead of throwing. The exceptions are parseCategoryList and
 * parseAppUpdateList, which throw IllegalArgumentException on empty input. Every app-shaped
 * element passes through the private parseApp(JSONObject, App), so a key handled there shows up in
 * lists, details, activity apps and update entries alike. After reading the JSON, most app parsers
 * add local state: download status, size and percent come from the Download content provider, and
 * install status comes from CurrentAppsInstallData, both reached through the Context this instance
 * holds. Lists are only ever appended to, so entries added before an exception stay in the
 * caller's list.
 */
package com.torvatix.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.torvatix.core.model.Active;
import com.torvatix.core.model.ActiveDetail;
import com.torvatix.core.model.Activity;
import com.torvatix.core.model.Advertisement;
import com.torvatix.core.model.App;
import com.torvatix.core.model.AppDetail;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.core.model.Category;
import com.torvatix.core.model.Comment;
import com.torvatix.core.model.DetailStarsInfo;
import com.torvatix.core.model.FeaturedInfo;
import com.torvatix.core.model.NecessaryInfo;
import com.torvatix.core.model.PermissionInfo;
import com.torvatix.core.model.SearchTip;
import com.torvatix.core.model.Subject;
import com.torvatix.core.model.management.Download;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 解析json字符串的解析工具
 */
public class JsonParser {

    /**
     * Log tag used by every Log call in the class, including the static toMap, which has no
     * instance.
     */
    private static final String TAG = "JsonParser";
    /**
     * Used only to reach the ContentResolver for download rows and the CurrentAppsInstallData
     * singleton, so parsers that skip the status helpers never touch it.
     */
    private Context mContext;

    /**
     * Stores the context as given with no check; it is first used inside the status helpers after
     * parsing.
     */
    public JsonParser(Context context) {
        mContext = context;
    }

    /**
     * 解析精选list
     * 
     * @param json 输入的需要解析的json 字符串
     * @param list 输出的已解析好的List<FeaturedInfo> 数组.<b>注意:传递输出参数是必须先初始化</b>.
     * @return 错误码,<b>0</b>,解析成功;<b>-1</b>,参数为空;<b>203</b>,json字符串为空;<b>204</b>,数据类型错误;<b>205</b>,其它错误;<b>202</b>,json解析错误.
     */
    public int parseFeatureList(String json, List<FeaturedInfo> list) {
        // Starts as success and changes only in the empty-input branch or a catch block, so an
        // object whose "remarks" array is empty returns 0 and adds nothing.
        int rspn_cd = 0;// 处理结果
        // An empty string or a null list returns -1 before any parsing, so the caller's list is
        // left exactly as it was.
        if (TextUtils.isEmpty(json) || list == null) {
            Log.e(TAG, "JsonParser,parseFeatureList,json string or list is null");
            return -1;
        }
        // more() reports whether characters remain, and nextValue() reads one complete value; a
        // top-level array or literal then fails the JSONObject cast and lands in the
        // ClassCastException branch.
        JSONTokener jsonParser = new JSONTokener(json);// 将json字符串转换为json对象
        try {
            if (jsonParser.more()) {
                JSONObject object = (JSONObject) jsonParser.nextValue();
                if (object != null) {
                    // getJSONArray throws JSONException when "remarks" is missing or is not an
                    // array, so such a response returns FAILURE_JSON_EXCEPTION rather than an
                    // empty success.
                    JSONArray featureArray = object.getJSONArray("remarks");
                    if (featureArray != null) {
                        for (int i = 0; i < featureArray.length(); i++) {
                            JSONObject featureObject = featureArray.getJSONObject(i);
                            if (featureObject != null) {
                                FeaturedInfo feature = new FeaturedInfo();
                                // Each key is copied only when present and non-null, so absent
                                // keys leave the FeaturedInfo defaults, while a present value of
                                // the wrong type, such as "id":"abc", makes getLong throw and ends
                                // the whole loop.
                                if (!featureObject.isNull("id")) {
                                    feature.setId(featureObject.getLong("id"));
                                }
                                if (!featureObject.isNull("priority")) {
                                    feature.setPriority(featureObject.getInt("priority"));
                                }
                                if (!featureObject.isNull("icon")) {
                                    feature.setIcon(featureObject.getString("icon"));
                                }
                                if (!featureObject.isNull("name")) {
                                    feature.setName(featureObject.getString("name"));
                                }
                                if (!featureObject.isNull("remark")) {
                                    feature.setRemark(featureObject.getString("remark"));
                                }
                                // Entries are appended in array order; if a later element throws,
                                // the earlier ones remain in the list even though an error code is
                                // returned.
                                list.add(feature);
                            }
                        }
                    }
                }
            } else {
                // json 字符串是空的情况下
                rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException e) {
            // JSONException and ClassCastException are caught before the generic Exception so each
            // keeps its own code; reordering the catches would change what callers see.
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }

        return rspn_cd;
    }

    /**
     * 解析精品List
     * 
     * @param json 输入的需要解析的json 字符串
     * @param list 输出的已解析好的List<NecessaryInfo> 数组.
     * @return 错误码,<b>0</b>,解析成功;<b>-1</b>,参数为空;<b>203</b>,json字符串为空;<b>204</b>,数据类型错误;<b>205</b>,其它错误;<b>202</b>,json解析错误.
     */
    public int parseNecessaryList(String json, List<NecessaryInfo> list) {
        // Flattens two levels: every group in "necessary_list" has a name, id and position, and
        // every app in that group's "apps" becomes its own NecessaryInfo stamped with the group
        // values, so two groups holding 3 and 2 apps yield 5 list entries.
        int rspn_cd = 0;// 处理结果
        if (TextUtils.isEmpty(json) || list == null) {
            Log.e(TAG, "JsonParser,parseNecessaryList,json string or list is null");
            return -1;
        }
        JSONTokener jsonParser = new JSONTokener(json);// 将json字符串转换为json对象

        try {
            if (jsonParser.more()) {
                JSONObject object = (JSONObject) jsonParser.nextValue();
                if (object != null) {
                    JSONArray necessaryListArray = object.getJSONArray("necessary_list");
                    if (necessaryListArray != null) {
                        for (int i = 0; i < necessaryListArray.length(); i++) {
                            JSONObject necessaryObject = necessaryListArray.getJSONObject(i);

                            if (necessaryObject != null) {
                                String necessary_name = "";
                                // Group values default to an empty name and zeros, so a group
                                // missing these keys still produces entries.
                                int necessary_id = 0, necessary_position = 0;// 精品推荐标签
                                if (!necessaryObject.isNull("name")) {
                                    // 解析标题名
                                    necessary_name = necessaryObject.getString("name");
                                }
                                if (!necessaryObject.isNull("id")) {
                                    // 解析标题id
                                    necessary_id = necessaryObject.getInt("id");
                                }
                                if (!necessaryObject.isNull("position")) {
                                    // 解析精品起始标签id
                                    necessary_position = necessaryObject.getInt("position");
                                }
                                // A group whose "apps" is missing or null adds no entries at all;
                                // its name, id and position are then discarded.
                                if (!necessaryObject.isNull("apps")) {
                                    // 解析单个App 的json 对象
                                    JSONArray appArray = necessaryObject.getJSONArray("apps");
                                    if (appArray != null) {
                                        for (int index = 0; index < appArray.length(); index++) {
                                            // A new NecessaryInfo for every app element;
                                            // parseApp's return code is ignored, so an element
                                            // that fails halfway is still added with the fields
                                            // set before the failure.
                                            NecessaryInfo necessary = new NecessaryInfo();
                                            JSONObject appObject = appArray.getJSONObject(index);
                                            if (appObject != null) {
                                                parseApp(appObject, necessary);

                                                // 解析精品推荐标签
                                                necessary.setNecessaryName(necessary_name);
                                                necessary.setNecessaryId(necessary_id);
                                                // Copies the app's own "position", which parseApp
                                                // has just stored, into the per-item position; the
                                                // next line stores the group's position, so the two
                                                // numbers come from different JSON levels.
                                                necessary.setNecessaryPosition(necessary.getPosition());
                                                necessary.setNecessariesPosition(necessary_position);
                                                // Added before its statuses are set; both helpers
                                                // change this same object, so the list entry ends up
                                                // carrying them, and each item here costs its own
                                                // content-provider query.
                                                list.add(necessary);

                                                // 获取当前APP数据库中下载状态
                                                setDownloadStatus(necessary);
                                                // 设置安装状态
                                                setInstallStatus(necessary);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            } else {
                // json 字符串是空的情况下
                rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }

        return rspn_cd;
    }

    /**
     * 解析应用详情List
     * 
     * @param json 输入的需要解析的json 字符串
     * @param list 输出的已解析好的List<App> 数组.
     * @return 错误码
     */
    public int parseAppList(String json, List<App> list) {
        // Reads a paged app list: the top-level "pages" and "total" are copied onto every App, so
        // any single element can report the paging of the whole response.
        int rspn_cd = 0;// 处理结果
        if (TextUtils.isEmpty(json) || list == null) {
            Log.e(TAG, "JsonParser,parseAppList,json string or list is null");
            return -1;
        }
        JSONTokener jsonParser = new JSONTokener(json);// 将json字符串转换为json对象

        try {
            if (jsonParser.more()) {
                JSONObject object = (JSONObject) jsonParser.nextValue();
                // Both default to 0, so a response without paging keys gives every App zero pages
                // and a zero total.
                int pages = 0, total = 0;
                if (object != null) {
                    if (!object.isNull("pages")) {
                        // 解析总页数数据
                        pages = object.getInt("pages");
                    }
                    if (!object.isNull("total")) {
                        // 解析总条数数据
                        total = object.getInt("total");
                    }
                    // "app_list" is mandatory; getJSONArray throws JSONException before any App is
                    // built when it is absent.
                    JSONArray appArray = object.getJSONArray("app_list");
                    if (appArray != null) {
                        for (int i = 0; i < appArray.length(); i++) {
                            JSONObject appObject = appArray.getJSONObject(i);
                            if (appObject != null) {
                                App app = new App();
                                parseApp(appObject, app);
                                app.setPages(pages);
                                app.setTotal(total);
                                // After the loop, the batch status helpers walk the entire list,
                                // including entries the caller put there earlier, so those entries
                                // have their download and install status reset and recomputed as
                                // well.
                                list.add(app);
                            }
                        }
                    }
                }

                // 获取当前APP数据库中下载状态
                setDownloadStatus(list);
                // 设置安装状态
                setInstallStatus(list);

            } else {
                // json 字符串是空的情况下
                rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }

        return rspn_cd;
    }

    /**
     * 解析应用详情
     * 
     * @param json 输入的需要解析的json 字符串
     * @param app 输出的已解析好的App 对象<b>注意:传递输出参数是必须先初始化</b>.
     * @return 错误码
     */
    public int parseApp(String json, App app) {
        // Starts at FAILURE_JSON_DATA_ERROR and takes parseApp's result only once the "app" object
        // is found, so a valid envelope returns the inner parse's code.
        int rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;// 处理结果
        if (TextUtils.isEmpty(json) || app == null) {
            Log.e(TAG, "JsonParser,parseApp,json string or app is null");
            return -1;
        }
        JSONTokener jsonParser = new JSONTokener(json);// 将json字符串转换为json对象
        try {
            if (jsonParser.more()) {
                JSONObject object = (JSONObject) jsonParser.nextValue();
                if (object != null) {
                    // The app fields sit inside an "app" object; getJSONObject throws
                    // JSONException when it is missing, which leaves the App unchanged.
                    JSONObject appObject = object.getJSONObject("app");
                    if (app != null) {
                        // A nonzero inner code is still returned, but the status lookups run
                        // anyway, so a partly parsed App still gets its download and install
                        // state.
                        rspn_cd = parseApp(appObject, app);

                        // 获取当前APP数据库中下载状态
                        setDownloadStatus(app);
                        // 设置安装状态
                        setInstallStatus(app);
                    }
                }
            } else {
                // json 字符串是空的情况下
                rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }
        return rspn_cd;
    }

    /**
     * 解析应用详情
     * 
     * @param json 输入的需要解析的json 字符串
     * @param appDetail 输出的已解析好的AppDetail 对象<b>注意:传递输出参数是必须先初始化</b>.
     * @return 错误码
     */
    public int parseAppDetail(String json, AppDetail appDetail) {
        // Unlike parseApp(String, App), this reads the app fields straight from the top-level
        // object rather than from a nested "app".
        int rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;// 处理结果
        if (TextUtils.isEmpty(json) || appDetail == null) {
            Log.e(TAG, "JsonParser,parseAppDetail,json string or appDetail is null");
            return -1;
        }
        JSONTokener jsonParser = new JSONTokener(json);// 将json字符串转换为json对象

        try {
            if (jsonParser.more()) {
                JSONObject object = (JSONObject) jsonParser.nextValue();
                // Built before the checks but passed to appDetail only when "permissions" is
                // present, so a response without that key leaves appDetail's permission list as it
                // was.
                ArrayList<PermissionInfo> permissionsArray = new ArrayList<>();
                if (object != null) {
                    // 服务器返回了错误信息
                    if (!object.isNull("message")) {
                        // Any non-null "message" is treated as an error reply:
                        // FAILURE_APP_NOT_FIND is returned before any field of appDetail is
                        // written and before the status helpers run.
                        return Constant.JsonParseException.FAILURE_APP_NOT_FIND;
                    }

                    // Because appDetail is an AppDetail, parseApp also fills the detail-only
                    // description and the comma-split screenshot arrays here.
                    rspn_cd = parseApp(object, appDetail);
                    if (!object.isNull("permissions")) {
                        // 解析权限详情
                        JSONArray permissionsArr = object.getJSONArray("permissions");
                        if (permissionsArr != null) {
                            for (int i = 0; i < permissionsArr.length(); i++) {
                                JSONObject permissionsObject = permissionsArr.getJSONObject(i);
                                if (permissionsObject != null) {
                                    PermissionInfo permissionInfo = new PermissionInfo();
                                    // Each permission gets a title and two text variants from "cn"
                                    // and "en"; missing keys leave those unset, and the entry is
                                    // still added.
                                    if (!permissionsObject.isNull("title")) {
                                        permissionInfo.setTitle(permissionsObject.getString("title"));
                                    }
                                    if (!permissionsObject.isNull("cn")) {
                                        permissionInfo.setCnContent(permissionsObject.getString("cn"));
                                    }
                                    if (!permissionsObject.isNull("en")) {
                                        permissionInfo.setEnContent(permissionsObject.getString("en"));
                                    }
                                    permissionsArray.add(permissionInfo);
                                }

                            }
                        }
                        appDetail.setPermissionInfos(permissionsArray);
                    }

                    if (!object.isNull("stars")) {
                        // "level" is read as a double and narrowed to float, for example 4.5
                        // becomes 4.5f, while "score" and the five per-star counts are read as
                        // ints; missing keys keep DetailStarsInfo defaults.
                        JSONObject starsObject = object.getJSONObject("stars");
                        if (starsObject != null) {
                            DetailStarsInfo detailStarsInfo = new DetailStarsInfo();
                            if (!starsObject.isNull("level")) {
                                detailStarsInfo.setLevel((float) starsObject.getDouble("level"));
                            }
                            if (!starsObject.isNull("score")) {
                                detailStarsInfo.setScore(starsObject.getInt("score"));
                            }
                            if (!starsObject.isNull("stars_1")) {
                                detailStarsInfo.setStars_1(starsObject.getInt("stars_1"));
                            }
                            if (!starsObject.isNull("stars_2")) {
                                detailStarsInfo.setStars_2(starsObject.getInt("stars_2"));
                            }
                            if (!starsObject.isNull("stars_3")) {
                                detailStarsInfo.setStars_3(starsObject.getInt("stars_3"));
                            }
                            if (!starsObject.isNull("stars_4")) {
                                detailStarsInfo.setStars_4(starsObject.getInt("stars_4"));
                            }
                            if (!starsObject.isNull("stars_5")) {
                                detailStarsInfo.setStars_5(starsObject.getInt("stars_5"));
                            }
                            appDetail.setDetailStarsInfo(detailStarsInfo);
                        }
                    }

                    // 获取当前APP数据库中下载状态
                    setDownloadStatus(appDetail);
                    // 设置安装状态
                    setInstallStatus(appDetail);
                }
            } else {
                // json 字符串是空的情况下
                rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }
        return rspn_cd;
    }

    /**
     * 解析首页Banner
     * 
     * @param json 输入的需要解析的json 字符串
     * @param list 输出的已解析好的List<Advertisement> 数组.<b>注意:传递输出参数是必须先初始化</b>.
     * @return 错误码
     */
    public int parseAdvertisementList(String json, List<Advertisement> list) {
        // Defaults to FAILURE_JSON_DATA_ERROR and becomes 0 only after the ad array has been
        // walked, so success means "ad_list" existed and no element threw.
        int rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;// 处理结果
        if (TextUtils.isEmpty(json) || list == null) {
            Log.e(TAG, "JsonParser,parseAdvertisementList,json string or list is null");
            return -1;
        }
        // Display time used when the response has no top-level "keep_time"; whichever value
        // applies is stamped on every Advertisement from this response.
        int keep_time = 3;
        JSONTokener jsonParser = new JSONTokener(json);// 将json字符串转换为json对象
        try {
            if (jsonParser.more()) {
                JSONObject object = (JSONObject) jsonParser.nextValue();
                if (object != null) {
                    // Read before "keep_time", so a missing "ad_list" throws JSONException before
                    // keep_time is looked at.
                    JSONArray advertisementArray = object.getJSONArray("ad_list");
                    if (!object.isNull("keep_time")) {
                        keep_time = object.getInt("keep_time");
                    }

                    if (advertisementArray != null) {
                        for (int i = 0; i < advertisementArray.length(); i++) {
                            JSONObject advertisementObject = advertisementArray.getJSONObject(i);
                            if (advertisementObject != null) {
                                Advertisement advertisement = new Advertisement();
                                advertisement.setKeepTime(keep_time);

                                if (!advertisementObject.isNull("id")) {
                                    advertisement.setAdvertisementId(advertisementObject.getLong("id"));
                                }
                                // The JSON's "type_id" and "type" fill the model's featured id and
                                // featured type.
                                if (!advertisementObject.isNull("type_id")) {
                                    advertisement.setFeaturedId(advertisementObject.getLong("type_id"));
                                }

                                if (!advertisementObject.isNull("type")) {
                                    advertisement.setFeaturedType(advertisementObject.getInt("type"));
                                }

                                // An empty banner string is skipped as well as a null one, so the
                                // Advertisement keeps whatever icon it had instead of getting an
                                // empty path.
                                if (!advertisementObject.isNull("banner_icon")
                                        && advertisementObject.getString("banner_icon").length() > 0) {
                                    advertisement.setFeaturedIcon(advertisementObject.getString("banner_icon"));
                                }

                                if (!advertisementObject.isNull("detail_url")) {
                                    advertisement.setDetailUrl(advertisementObject.getString("detail_url"));
                                }

                                if (!advertisementObject.isNull("create_time")) {
                                    advertisement.setCreateTime(advertisementObject.getLong("create_time"));
                                }

                                if (!advertisementObject.isNull("update_time")) {
                                    advertisement.setUpdateTime(advertisementObject.getLong("update_time"));
                                }

                                if (!advertisementObject.isNull("status")) {
                                    advertisement.setStatus(advertisementObject.getInt("status"));
                                }
                                // The key read is spelled "postion"; the position is set only when
                                // the response uses that exact key.
                                if (!advertisementObject.isNull("postion")) {
                                    advertisement.setPosition(advertisementObject.getInt("postion"));
                                }
                                if (!advertisementObject.isNull("title")) {
                                    advertisement.setTitle(advertisementObject.getString("title"));
                                }
                                if (!advertisementObject.isNull("real_read_count")) {
                                    advertisement.setRealReadCount(advertisementObject.getLong("real_read_count"));
                                }
                                if (!advertisementObject.isNull("description")) {
                                    advertisement.setDescription(advertisementObject.getString("description"));
                                }
                                list.add(advertisement);
                            }
                        }
                        rspn_cd = 0;
                    }
                }
            } else {
                // json 字符串是空的情况下
                rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }
        return rspn_cd;
    }

    /**
     * 解析搜索关键字
     * 
     * @param json 输入的需要解析的json 字符串
     * @param searchTips 输出的已解析好的List<SearchTip> 数组<b>注意:传递输出参数是必须先初始化</b>.
     * @return 错误码
     */
    public int paeseSearchTips(String json, List<SearchTip> searchTips) {

        // There is no more() check here: TextUtils.isEmpty has already rejected "", and text that
        // does not parse as an object ends in the catch blocks.
        int rspn_cd = 0;// 处理结果
        if (TextUtils.isEmpty(json) || searchTips == null) {
            Log.e(TAG, "JsonParser,paeseSearchTips,json string or searchTips is null");
            return -1;
        }
        JSONTokener jsonParser = new JSONTokener(json);// 将json字符串转换为json对象
        try {
            JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
            if (jsonObject != null) {
                // "keyword_tips" is an object, not an array: each key is the tip text and its
                // value the search count, so {"keyword_tips":{"chess":12}} yields one SearchTip
                // named "chess" with 12.
                JSONObject object = jsonObject.getJSONObject("keyword_tips");
                if (object != null) {
                    Iterator<?> searchTipList = object.keys();
                    while (searchTipList.hasNext()) {
                        SearchTip searchTip = new SearchTip();
                        String itemKey = String.valueOf(searchTipList.next());
                        searchTip.setTipName(itemKey);
                        // A null count still produces a SearchTip that carries only the name.
                        if (!object.isNull(itemKey)) {
                            // getLong also accepts a numeric string, but a non-numeric value
                            // throws and ends the loop, leaving the tips read so far in the list.
                            searchTip.setTipSearchTimes(object.getLong(itemKey));
                        }
                        searchTips.add(searchTip);
                    }
                }
            } else {
                // json 字符串是空的情况下
                rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }
        return rspn_cd;
    }

    /**
     * 解析专题列表
     * 
     * @param json
     * @param subjectList
     * @return
     */
    public int parseSubject(String json, List<Subject> subjectList) {
        // Becomes 0 only after "subject_list" has been walked without an exception; until then it
        // reports FAILURE_JSON_DATA_ERROR.
        int rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;// 处理结果
        if (TextUtils.isEmpty(json) || subjectList == null) {
            Log.e(TAG, "JsonParser,parseSubject,json string or subjectList is null");
            return -1;
        }
        JSONTokener jsonParser = new JSONTokener(json);// 将json字符串转换为json对象

        try {
            JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
            if (jsonObject != null) {
                // The page count comes from the top level and is copied onto each Subject after
                // its own fields.
                int pages = 0;
                if (!jsonObject.isNull("pages")) {
                    pages = jsonObject.getInt("pages");
                }
                // "subject_list" is mandatory; getJSONArray throws JSONException when it is
                // absent, before any Subject is built.
                JSONArray itemArray = jsonObject.getJSONArray("subject_list");
                if (itemArray != null) {
                    for (int i = 0; i < itemArray.length(); i++) {
                        // Created before the null check, but added to subjectList only when the
                        // element is an object.
                        Subject subject = new Subject();

                        JSONObject itemObject = itemArray.getJSONObject(i);

                        if (itemObject != null) {
                            if (!itemObject.isNull("id")) {
                                subject.setSubjectId(itemObject.getLong("id"));
                            }

                            if (!itemObject.isNull("title")) {
                                subject.setTitle(itemObject.getString("title"));
                            }

                            if (!itemObject.isNull("icon")) {
                                subject.setIcon(itemObject.getString("icon"));
                            }

                            if (!itemObject.isNull("priority")) {
                                subject.setPriority(itemObject.getInt("priority"));
                            }

                            if (!itemObject.isNull("description")) {
                                subject.setIntroduction(itemObject.getString("description"));
                            }

                            if (!itemObject.isNull("banner_icon")) {
                                subject.setBannerIcon(itemObject.getString("banner_icon"));
                            }

                            if (!itemObject.isNull("create_time")) {
                                subject.setCreateTime(itemObject.getLong("create_time"));
                            }

                            if (!itemObject.isNull("scan_count")) {
                                subject.setScanCount(itemObject.getLong("scan_count"));
                            }

                            if (!itemObject.isNull("status")) {
                                subject.setStatus(itemObject.getInt("status"));
                            }
                            subject.setPages(pages);
                            // Without "demo_app" no demo array is set at all, which differs from
                            // the short-array case below, where placeholders are stored.
                            if (!itemObject.isNull("demo_app")) {
                                // 解析存有应用名的JsonArray
                                JSONArray appName = itemObject.getJSONArray("demo_app");
                                // Always two slots. With two or more names the first two are
                                // copied, so ["A","B","C"] gives ["A","B"]; with zero or one name
                                // both slots become "noname", so ["A"] gives ["noname","noname"].
                                String[] demoApp = new String[2];
                                if (appName != null && appName.length() > 1) {
                                    // j <= 1 caps the copy at two entries so it can never index
                                    // past the two-slot array.
                                    for (int j = 0; j < appName.length() && j <= 1; j++) {
                                        demoApp[j] = appName.getString(j);
                                    }
                                } else {
                                    Log.e(TAG, "demoApp name error");
                                    demoApp[0] = "noname";
                                    demoApp[1] = "noname";
                                }
                                subject.setDemoApp(demoApp);
                            }
                            subjectList.add(subject);
                        }
                    }
                    rspn_cd = 0;
                }
            } else {
                // json 字符串是空的情况下
                rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }
        return rspn_cd;
    }

    /**
     * 解析活动列表
     * 
     * @param json
     * @param activeList
     * @return
     */
    public int parseActive(String json, List<Active> activeList) {
        // Returns 0 only when activeList is non-empty after the loop; an empty "activity_list"
        // falls through and returns the initial FAILURE_JSON_DATA_ERROR.
        int rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;// 处理结果
        if (TextUtils.isEmpty(json) || activeList == null) {
            Log.e(TAG, "JsonParser,parseActive, json string or activeList is null");
            return -1;
        }
        JSONTokener jsonParser = new JSONTokener(json);// 将json字符串转换为json对象

        try {
            JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
            if (jsonObject != null) {
                JSONArray activeArray = jsonObject.getJSONArray("activity_list");

                // "host" is mandatory: getString throws JSONException when it is absent, so
                // nothing is added even if the activity list is fine.
                String host = jsonObject.getString("host");
                if (activeArray != null) {
                    for (int i = 0; i < activeArray.length(); i++) {
                        Active active = new Active();
                        JSONObject activeObject = activeArray.getJSONObject(i);
                        if (activeObject != null) {
                            if (!activeObject.isNull("id")) {
                                active.setActiveId(activeObject.getLong("id"));
                            }

                            if (!activeObject.isNull("title")) {
                                active.setTitle(activeObject.getString("title"));
                            }

                            if (!activeObject.isNull("icon")) {
                                // Icon paths are made absolute against host. An icon containing
                                // "download" anywhere is joined directly, otherwise a download
                                // directory is inserted: with host "h", "x.png" becomes
                                // "h/download/x.png", "download/x.png" also becomes
                                // "h/download/x.png", and "img/downloads.png" becomes
                                // "h/img/downloads.png".
                                if (activeObject.getString("icon").contains("download")) {
                                    active.setIcon(host + File.separator + activeObject.getString("icon"));
                                } else {
                                    active.setIcon(
                                            host + File.separator + "download" + File.separator + activeObject.getString("icon"));
                                }
                            }

                            if (!activeObject.isNull("scan_num")) {
                                active.setScanNum(activeObject.getString("scan_num"));
                            }

                            if (!activeObject.isNull("update_time")) {
                                active.setUpdateTime(activeObject.getString("update_time"));
                            }

                            // Entries are appended in array order; an exception on a later element
                            // leaves the earlier ones in activeList.
                            activeList.add(active);
                        }
                    }

                    // The size includes entries the caller placed in the list before the call, so
                    // a pre-filled list yields 0 even when this response added nothing.
                    if (activeList.size() > 0) {
                        return 0;
                    }
                }
            } else {
                // json 字符串是空的情况下
                rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }
        return rspn_cd;
    }

    /**
     * 解析活动详情
     * 
     * @param json
     * @param activeDetail
     * @return
     */
    public int parseActiveDetail(String json, ActiveDetail activeDetail) {
        // Starts as success; it changes only for an unreadable top level or a caught exception.
        int rspn_cd = 0;// 处理结果
        if (TextUtils.isEmpty(json) || activeDetail == null) {
            Log.e(TAG, "JsonParser,parseActiveDetail, json string or activeDetail is null");
            return -1;
        }
        JSONTokener jsonParser = new JSONTokener(json);// 将json字符串转换为json对象

        try {
            JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
            if (jsonObject != null) {
                // "active_apps" is read first and is mandatory, so when it is missing
                // JSONException is thrown before "_id" and "introduction" are copied.
                JSONArray appsArray = jsonObject.getJSONArray("active_apps");

                if (!jsonObject.isNull("_id")) {
                    activeDetail.setId(jsonObject.getLong("_id"));
                }
                if (!jsonObject.isNull("introduction")) {
                    activeDetail.setIntroduction(jsonObject.getString("introduction"));
                }

                if (appsArray != null) {
                    // A fresh list is built for this detail; parseApp results are ignored, so
                    // partly parsed apps are kept.
                    ArrayList<App> appsList = new ArrayList<App>();
                    for (int i = 0; i < appsArray.length(); i++) {
                        App app = new App();
                        JSONObject appObject = appsArray.getJSONObject(i);
                        if (appObject != null) {
                            parseApp(appObject, app);
                            appsList.add(app);
                        }
                    }

                    // setApps is called before the status helpers, which then change the same App
                    // objects held in appsList.
                    activeDetail.setApps(appsList);
                    // 获取当前APP数据库中下载状态
                    setDownloadStatus(appsList);
                    // 设置安装状态
                    setInstallStatus(appsList);
                }
            } else {
                // json 字符串是空的情况下
                rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }
        return rspn_cd;
    }

    /**
     * 解析活动信息
     * 
     * @param json
     * @param activity
     * @return
     */
    public int parseActivity(String json, Activity activity) {
        // Becomes 0 only when the "activity" object is found and its three fields have been read;
        // a missing "activity" makes getJSONObject throw, giving FAILURE_JSON_EXCEPTION.
        int rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;// 处理结果
        if (TextUtils.isEmpty(json) || activity == null) {
            Log.e(TAG, "JsonParser,parseActivity,json string or activity is null");
            return -1;
        }
        JSONTokener jsonParser = new JSONTokener(json);// 将json字符串转换为json对象

        try {
            JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
            if (jsonObject != null) {
                JSONObject activityObject = jsonObject.getJSONObject("activity");
                if (activityObject != null) {
                    if (!activityObject.isNull("id")) {
                        activity.setActivityId(activityObject.getLong("id"));
                    }

                    if (!activityObject.isNull("title")) {
                        activity.setTitle(activityObject.getString("title"));
                    }

                    if (!activityObject.isNull("description")) {
                        activity.setDescription(activityObject.getString("description"));
                    }
                    rspn_cd = 0;
                }
            } else {
                // json 字符串是空的情况下
                rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }
        return rspn_cd;
    }

    /**
     * Shared field mapper for every app-shaped element. Each key is copied only when present and
     * non-null, in a fixed order, and the first value that cannot be converted stops the method:
     * fields before it stay set, fields after it stay unset, and an error code is returned. The
     * App is changed in place and nothing is reset, so reusing an App keeps its values for keys
     * the new JSON lacks. Most callers ignore the returned code and keep the partial App.
     */
    private int parseApp(JSONObject appObject, App app) {
        int rspn_cd = 0;// 处理结果
        if (appObject == null || app == null) {
            Log.e(TAG, "JsonParser,parseApp,json string or app is null");
            return -1;
        }
        try {
            if (!appObject.isNull("id")) {
                app.setAppId(appObject.getLong("id"));
            }

            if (!appObject.isNull("app_type")) {
                app.setAppType(appObject.getInt("app_type"));
            }
            if (!appObject.isNull("name")) {
                app.setName(appObject.getString("name"));
            }

            if (!appObject.isNull("package_name")) {
                // APP package 名称
                app.setPackageName(appObject.getString("package_name"));
            }
            // Stored as text; getString turns a numeric JSON value into its string form, so 105
            // becomes "105".
            if (!appObject.isNull("version_code")) {
                // APP version code
                app.setVersionCode(appObject.getString("version_code"));
            }
            if (!appObject.isNull("version_name")) {
                // APP version 名称
                app.setVersionName(appObject.getString("version_name"));
            }
            if (!appObject.isNull("size")) {
                // app大小
                app.setSize(appObject.getLong("size"));
            }

            if (!appObject.isNull("publisher")) {
                // 应用商名称
                app.setPublisher(appObject.getString("publisher"));
            }

            if (!appObject.isNull("provider")) {
                app.setProvider(appObject.getString("provider"));
            }

            if (!appObject.isNull("apk")) {
                // apk 下载
                app.setApk(appObject.getString("apk"));
            }

            if (!appObject.isNull("icon")) {
                // APP icon地址
                app.setIcon(appObject.getString("icon"));
            }

            if (!appObject.isNull("rank")) {
                app.setRank(appObject.getInt("rank"));
            }

            // The JSON download count goes into the App's download-time field.
            if (!appObject.isNull("download_count")) {
                // APP 下载次数
                app.setDownloadTime(appObject.getInt("download_count"));
            }

            if (!appObject.isNull("add_time")) {
                // APP 添加日期
                app.setAddTime(appObject.getLong("add_time"));
            }

            if (!appObject.isNull("update_time")) {
                // APP 更新日期
                app.setUpdateTime(appObject.getLong("update_time"));
            }

            if (!appObject.isNull("read_count")) {
                // APP 阅读次数
                app.setReadCount(appObject.getInt("read_count"));
            }

            if (!appObject.isNull("pay_type")) {
                // APP 付费类型
                app.setPayType(appObject.getString("pay_type"));
            }

            if (!appObject.isNull("app_type")) {
                app.setAppType(appObject.getInt("app_type"));
            }

            if (!appObject.isNull("status")) {
                app.setStatus(appObject.getInt("status"));
            }

            if (!appObject.isNull("recommend_count")) {
                // APP 推荐数目
                app.setRecommendCount(appObject.getInt("recommend_count"));
            }

            if (!appObject.isNull("banner_icon")) {
                app.setBannerIcon(appObject.getString("banner_icon"));
            }

            // Read as a double and narrowed to float, so 1.99 becomes 1.99f.
            if (!appObject.isNull("price")) {
                // APP 价格
                app.setPrice((float) appObject.getDouble("price"));
            }
            if (!appObject.isNull("tp_apk")) {
                // APP 三方下载地址
                app.setTpApk(appObject.getString("tp_apk"));
            }
            if (!appObject.isNull("tp_icon")) {
                // APP 三方Icon地址
                app.setTpIcon(appObject.getString("tp_icon"));
            }
            if (!appObject.isNull("tag")) {
                app.setTag(appObject.getString("tag"));
            }

            // 解析APP Stars
            if (!appObject.isNull("stars")) {
                // The value is turned into text first so odd shapes can be screened: empty text,
                // the word null in any case, or text starting with "{" or ending with "}" gives
                // 0.00f. For example "4.5" is read as 4.5f, while {"avg":4} gives 0; a non-numeric
                // string such as "n/a" makes getDouble throw, which stops every later field.
                String stars = appObject.get("stars").toString();
                if (TextUtils.isEmpty(stars) || stars.toLowerCase().equals("null") || stars.startsWith("{")
                        || stars.endsWith("}")) {
                    app.setStars(0.00f);
                } else {
                    app.setStars((float) appObject.getDouble("stars"));
                }
            }

            if (!appObject.isNull("position")) {
                app.setPosition(appObject.getInt("position"));
            }

            if (!appObject.isNull("description")) {
                // APP 列表描述
                app.setDescription(appObject.getString("description"));
            }

            if (!appObject.isNull("sub_comment")) {
                app.setSubComment(appObject.getString("sub_comment"));
            }

            // APP 分类
            if (!appObject.isNull("categories")) {
                // Each element is converted with toString, so numbers and strings alike become
                // text, for example [3,"games"] gives {"3","games"}; the array length always
                // matches the JSON array.
                JSONArray categories = appObject.getJSONArray("categories");
                String[] category = new String[categories.length()];
                for (int i = 0; i < categories.length(); i++) {
                    category[i] = categories.get(i).toString();
                }
                app.setCategories(category);
            }

            // Only AppDetail instances, such as the one parseAppDetail passes, receive the
            // screenshot arrays; every other App subtype skips this block.
            if (app instanceof AppDetail) {
                if (!appObject.isNull("description")) {
                    // APP 详情描述
                    app.setDescription(appObject.getString("description"));
                }
                if (!appObject.isNull("screenshot")) {
                    String screenShot = appObject.getString("screenshot");
                    if (!TextUtils.isEmpty(screenShot)) {
                        // The comma-separated list is split into paths, so "a.png,b.png" gives two
                        // entries; String.split drops trailing empty strings, so "a.png," gives
                        // one, and an empty string skips the setter entirely.
                        String screenshots[] = screenShot.split(",");
                        ((AppDetail) app).setScreenshot(screenshots);
                    }
                }
                if (!appObject.isNull("tp_screenshot")) {
                    // Same splitting rule as the screenshot list, stored in a separate field.
                    String screenShot = appObject.getString("tp_screenshot");
                    if (!TextUtils.isEmpty(screenShot)) {
                        String screenshots[] = screenShot.split(",");
                        ((AppDetail) app).setTpScreenshot(screenshots);
                    }
                }
            }

            // This block runs for any app entry parsed by any method. A list that contains the
            // entry with package name "com.torvatix" therefore changes the process-wide
            // Constant.IS_FORCE_UPDATE flag as a side effect. The check depends on "package_name"
            // having been read earlier in this method. A value of 1 sets the flag and 0 clears it.
            // Any other number leaves the flag as it was.
            if (!appObject.isNull("force_update") && app.getPackageName().equals("com.torvatix")) {
                if (appObject.getInt("force_update") == Constant.ForceUpdate.FORCEUPDATE) {
                    Constant.IS_FORCE_UPDATE = true;
                } else if (appObject.getInt("force_update") == Constant.ForceUpdate.NOT_FORCEUPDATE) {
                    Constant.IS_FORCE_UPDATE = false;
                }
            }

        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }
        return rspn_cd;
    }

    // 设置当前APP下载状态和进度
    private void setDownloadStatus(App app) {
        // Resets to not-downloaded with zero size and zero percent before the lookup, so an app
        // with no Download row, or a failed query, shows no progress left over from earlier.
        if (app != null) {
            app.setDownloadStatus(Constant.DownloadConstants.NO);
            app.setDownloadSize(0);
            app.setDownLoadPercent(0);
            Cursor cur = null;

            try {
                ContentResolver cr = mContext.getContentResolver();
                StringBuilder queryArgs = new StringBuilder();
                // The selection is built from the app id, for example appId 42 gives "id=42"; no
                // selection arguments are used.
                queryArgs.append("id").append("=").append(app.getAppId());
                cur = cr.query(Download.CONTENT_URI, null, queryArgs.toString(), null, null);
                // Only the first matching row is read; any further rows with the same id are
                // ignored.
                if (cur.moveToNext()) {
                    app.setDownloadStatus(cur.getInt(cur.getColumnIndex("download_status")));
                    app.setDownloadSize(cur.getLong(cur.getColumnIndex("downloadsize")));
                    app.setDownLoadPercent(cur.getInt(cur.getColumnIndex("download_percent")));
                }
            } catch (Exception e) {
                // Any failure, including a null cursor from query, is printed and swallowed,
                // leaving the defaults set above.
                e.printStackTrace();
            } finally {
                // The cursor is closed in finally on every path, including after an exception.
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    // 设置应用安装状态
    private void setInstallStatus(App app) {
        // Produces only two states: INSTALLED when CurrentAppsInstallData reports INSTALLED for
        // the package, and NOT_INSTALLED for every other status it returns.
        if (app == null) {
            return;
        }
        if (Constant.PackageInstallStatus.INSTALLED == CurrentAppsInstallData.getInstance(mContext).getInstallStatus(app.getPackageName())) {
            app.setInstallStatus(Constant.PackageInstallStatus.INSTALLED);
        } else {
            app.setInstallStatus(Constant.PackageInstallStatus.NOT_INSTALLED);
        }

    }

    // 设置当前APP下载状态和进度
    private void setDownloadStatus(List<App> appList) {
        // Runs one query over every Download row and matches the rows in memory, instead of one
        // query per app as in the single-App version.
        Cursor cur = null;
        if (appList == null || appList.isEmpty()) {
            return;
        }
        // Maps app id to list index. With duplicate ids the later index wins, so for ids [7, 7]
        // only index 1 gets the row's status. Example: list ids [7, 9] and rows with ids 9 and 12
        // update index 1, leave id 7 at the defaults, and ignore 12.
        HashMap<Long, Integer> idMap = new HashMap<Long, Integer>();
        int size = appList.size();
        for (int i = 0; i < size; i++) {
            App app = appList.get(i);
            // 初始化当前APP下载状态和进度
            app.setDownloadStatus(Constant.DownloadConstants.NO);
            app.setDownloadSize(0);
            app.setDownLoadPercent(0);
            // 保存所有app对象的主键id和与之对应的在集合中的位置
            idMap.put(app.getAppId(), i);
        }
        try {
            ContentResolver cr = mContext.getContentResolver();
            cur = cr.query(Download.CONTENT_URI, null, null, null, null);
            // Every row is scanned because there is no selection; cost grows with the size of the
            // Download table, not of the list.
            while (cur.moveToNext()) {
                long id = cur.getLong(cur.getColumnIndex("id"));
                if (idMap.containsKey(id)) {
                    App app = appList.get(idMap.get(id));
                    app.setDownloadStatus(cur.getInt(cur.getColumnIndex("download_status")));
                    app.setDownloadSize(cur.getLong(cur.getColumnIndex("downloadsize")));
                    app.setDownLoadPercent(cur.getInt(cur.getColumnIndex("download_percent")));
                }
            }
        } catch (Exception e) {
            // Failures, such as a null cursor or a missing column, are printed and swallowed; rows
            // matched before the failure keep their values.
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    // 设置旧版本
    private void setOldVersionName(List<AppUpdateInfo> appList) {
        // Gives each AppUpdateInfo the version name currently installed for its package, as
        // reported by CurrentAppsInstallData; an empty or null list is a no-op.
        if (appList == null || appList.isEmpty()) {
            return;
        }
        int size = appList.size();
        for (int i = 0; i < size; i++) {
            AppUpdateInfo app = appList.get(i);
            app.setOldVerionName(CurrentAppsInstallData.getInstance(mContext).getVersionName(app.getPackageName()));
        }

    }

    /**
     * Applies the single-App install mapping to each element, fetching the CurrentAppsInstallData
     * instance again for every element.
     */
    private void setInstallStatus(List<App> appList) {
        if (appList == null || appList.isEmpty()) {
            return;
        }
        int size = appList.size();
        for (int i = 0; i < size; i++) {
            App app = appList.get(i);
            if (Constant.PackageInstallStatus.INSTALLED == CurrentAppsInstallData.getInstance(mContext).getInstallStatus(app.getPackageName())) {
                app.setInstallStatus(Constant.PackageInstallStatus.INSTALLED);
            } else {
                app.setInstallStatus(Constant.PackageInstallStatus.NOT_INSTALLED);
            }
        }
    }

    /**
     * 功能：解析分类列表json串
     * 
     * @param json
     * @param list
     * @return 0:解析成功; 202:JSONException; 204:ClassCastException或其它异常
     * @throws IllegalArgumentException json为空或list为null
     */
    public int parseCategoryList(String json, List<Category> list) {
        // Starts at FAILURE_JSON_CLASSCASTEXCEPTION; the ClassCastException and generic catches
        // only log, so both end with this code, while JSONException overrides it.
        int result = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        if (TextUtils.isEmpty(json) || list == null) {
            // Unlike most parsers here, bad arguments throw instead of returning -1, so callers
            // must check first or catch the exception.
            throw new IllegalArgumentException("json is null/empty or list is null");
        }
        JSONTokener parser = new JSONTokener(json);
        try {
            // Repeats while characters remain, so several objects concatenated in one string, such
            // as "{...}{...}", each add their "category_list"; every object must have that key, or
            // JSONException ends the loop.
            while (parser.more()) {
                // 循环遍历json字符串，当前只含一个json的情况下也可以处理
                JSONObject object = (JSONObject) parser.nextValue();
                if (object != null) {
                    JSONArray categoryArray = object.getJSONArray("category_list");
                    if (categoryArray != null) {
                        for (int i = 0; i < categoryArray.length(); i++) {
                            JSONObject categoryObject = categoryArray.getJSONObject(i);
                            if (categoryObject != null) {
                                Category category = new Category();
                                // parseCategory's return code is ignored; a category whose
                                // "recommend_app" is missing is still added with the fields read
                                // before that point.
                                parseCategory(categoryObject, category);
                                list.add(category);
                            }
                        }
                    }
                }
            }
            // Reached only after every value in the string has been consumed without an exception.
            result = 0;
        } catch (JSONException j) {
            Log.w(TAG, j.toString(), j);
            result = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
        }

        return result;
    }

    // 解析Category数据
    private int parseCategory(JSONObject categoryObject, Category category) {
        // Starts at FAILURE_JSON_CLASSCASTEXCEPTION and keeps it for ClassCastException or other
        // exceptions; only JSONException and full success change it.
        int result = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        if (categoryObject == null || category == null) {
            // Thrown before the try block, so it propagates to the caller instead of becoming a
            // code.
            throw new IllegalArgumentException("appObj or app is null");
        }
        // Two fixed slots: keys "1" and "2" of "recommend_app" fill slots 0 and 1, and a missing
        // key leaves null, so {"1":"Maps"} gives ["Maps", null].
        String demoAppNames[] = new String[2];
        try {
            if (!categoryObject.isNull("description")) {
                category.setDescription(categoryObject.getString("description"));
            }
            if (!categoryObject.isNull("id")) {
                category.setCategoryId(categoryObject.getLong("id"));
            }
            if (!categoryObject.isNull("priority")) {
                category.setPriority(categoryObject.getLong("priority"));
            }
            if (!categoryObject.isNull("type")) {
                category.setType(categoryObject.getInt("type"));
            }
            if (!categoryObject.isNull("name")) {
                category.setName(categoryObject.getString("name"));
            }
            if (!categoryObject.isNull("icon")) {
                category.setIconPath(categoryObject.getString("icon"));
            }
            // 解析demo数据
            JSONObject demoAppObject = categoryObject.getJSONObject("recommend_app");

            if (demoAppObject != null) {
                for (int i = 0; i < 2; i++) {
                    if (!demoAppObject.isNull(String.valueOf(i + 1))) {
                        demoAppNames[i] = demoAppObject.getString(String.valueOf(i + 1));

                    }
                }
                category.setDemoApp(demoAppNames);
            }
            result = 0;
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            result = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
        }
        return result;
    }

    /**
     * 解析一个App 的相关应用 列表
     * 
     * @param json 输入的需要解析的json 字符串
     * @param list 输出的已解析好的List<App> 数组.<b>注意:传递输出参数是必须先初始化</b>.
     * @return 错误码,<b>0</b>,解析成功;<b>-1</b>,参数为空;<b>203</b>,json字符串为空;<b>204</b>,数据类型错误;<b>205</b>,其它错误;<b>202</b>,json解析错误.
     */
    public int parseRelatedAppList(String json, List<App> list) {
        // Same flow as parseAppList, but it reads "related_apps" and sets no paging fields; the
        // status helpers again cover the caller's whole list.
        int rspn_cd = 0;// 处理结果
        if (TextUtils.isEmpty(json) || list == null) {
            Log.e(TAG, "JsonParser,parseRelatedAppList,json string or list is null");
            return -1;
        }
        JSONTokener jsonParser = new JSONTokener(json);// 将json字符串转换为json对象

        try {
            if (jsonParser.more()) {
                JSONObject object = (JSONObject) jsonParser.nextValue();
                if (object != null) {
                    // getJSONArray makes "related_apps" mandatory; without it JSONException is
                    // returned and no statuses are applied.
                    JSONArray appArray = object.getJSONArray("related_apps");
                    if (appArray != null) {
                        for (int i = 0; i < appArray.length(); i++) {
                            JSONObject appObject = appArray.getJSONObject(i);
                            if (appObject != null) {
                                App app = new App();
                                parseApp(appObject, app);
                                list.add(app);
                            }
                        }
                    }
                }
                // 获取当前APP数据库中下载状态

                setDownloadStatus(list);
                // 设置安装状态
                setInstallStatus(list);
            } else {
                // json 字符串是空的情况下
                rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }

        return rspn_cd;
    }

    /**
     * 功能：解析应用更新列表json串
     * 
     * @param json
     * @param list
     * @return 0:解析成功; 202:JSONException; 204:ClassCastException或其它异常
     * @throws IllegalArgumentException json为空或list为null
     */
    public int parseAppUpdateList(String json, List<AppUpdateInfo> list) {
        // Starts at FAILURE_JSON_CLASSCASTEXCEPTION; as in parseCategoryList, only JSONException
        // and success change it.
        int result = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        if (TextUtils.isEmpty(json) || list == null) {
            throw new IllegalArgumentException("json is null/empty or list is null");
        }
        JSONTokener parser = new JSONTokener(json);
        try {
            // Accepts several concatenated objects, each of which must carry an "app_list" array.
            while (parser.more()) {
                // 循环遍历json字符串，当前只含一个json的情况下也可以处理
                JSONObject object = (JSONObject) parser.nextValue();
                if (object != null) {
                    JSONArray appArray = object.getJSONArray("app_list");
                    if (appArray != null) {
                        for (int i = 0; i < appArray.length(); i++) {
                            JSONObject appObject = appArray.getJSONObject(i);
                            if (appObject != null) {
                                // AppUpdateInfo goes through the shared parseApp and so gets every
                                // common App field, but it gets no download or install status,
                                // only the installed version name at the end.
                                AppUpdateInfo app = new AppUpdateInfo();
                                parseApp(appObject, app);
                                // 设置APP状态
                                app.setUpdateStatus(Constant.DownloadConstants.NO);
                                list.add(app);
                            }
                        }
                    }
                }
            }
            // 获取当前APP旧版本号
            setOldVersionName(list);
            // The installed version names were filled once for the whole list, including entries
            // already present, before success is recorded; an exception in the loop skips that
            // step.
            result = 0;
        } catch (JSONException j) {
            Log.w(TAG, j.toString(), j);
            result = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
        }

        return result;
    }

    /**
     * 解析评论及评论列表
     * 
     * @param json 输入的需要解析的json 字符串
     * @param list 输出的已解析好的List<Comment> 数组<b>注意:传递输出参数是必须先初始化</b>.
     * @return 错误码
     */
    public int parseCommentList(String json, List<Comment> list) {
        // Starts as success; "comments" is mandatory, and its absence makes getJSONArray throw,
        // giving FAILURE_JSON_EXCEPTION.
        int rspn_cd = 0;// 处理结果
        if (TextUtils.isEmpty(json) || list == null) {
            Log.e(TAG, "JsonParser,parseCommentList,json string or list is null");
            return -1;
        }
        JSONTokener jsonParser = new JSONTokener(json);// 将json字符串转换为json对象

        try {
            if (jsonParser.more()) {
                JSONObject object = (JSONObject) jsonParser.nextValue();
                if (object != null) {

                    JSONArray commentArray = object.getJSONArray("comments");
                    if (commentArray != null) {
                        for (int i = 0; i < commentArray.length(); i++) {
                            JSONObject commentObject = commentArray.getJSONObject(i);
                            if (commentObject != null) {

                                Comment comment = new Comment();
                                // parseComment's code is ignored, so a comment that failed halfway
                                // is still added with the fields read before the failure.
                                parseComment(commentObject, comment);
                                list.add(comment);
                            }
                        }
                    }
                }
            } else {
                // json 字符串是空的情况下
                rspn_cd = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            rspn_cd = Constant.JsonParseException.FAILURE_EXCEPTION;
        }

        return rspn_cd;
    }

    /**
     * 功能：解析评论 json对象
     * 
     * @param appObject
     * @param comment
     * @return 0:解析成功; -1:参数为空; 202:JSONException; 204:ClassCastException; 205:Exception
     */
    private int parseComment(JSONObject commentObject, Comment comment) {
        // Returns 0, -1 for null arguments, or the code of the first exception; fields read before
        // an exception stay set on the Comment.
        int result = 0;
        if (commentObject == null || comment == null) {
            Log.e(TAG, "JsonParser,parseComment,json string or comment is null");
            return -1;
        }
        try {
            if (!commentObject.isNull("id")) {
                comment.setCommentId(commentObject.getLong("id"));
            }

            if (!commentObject.isNull("app_id")) {
                comment.setAppId(commentObject.getLong("app_id"));
            }

            if (!commentObject.isNull("message")) {
                comment.setMessage(commentObject.getString("message"));
            }

            if (!commentObject.isNull("username")) {
                comment.setUsername(commentObject.getString("username"));
            }

            if (!commentObject.isNull("commit_time")) {
                comment.setCommitTime(commentObject.getLong("commit_time"));
            }

            if (!commentObject.isNull("stars")) {
                String stars = commentObject.get("stars").toString();
                // Stars are screened through their text: empty text or the word null gives 0,
                // otherwise getInt converts the value, so 4 stays 4 and 3.7 becomes 3. A nested
                // object is not screened here and makes getInt throw, giving
                // FAILURE_JSON_EXCEPTION.
                if (TextUtils.isEmpty(stars) || stars.toLowerCase().equals("null")) {
                    comment.setStars(0);
                } else {
                    comment.setStars(commentObject.getInt("stars"));
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            result = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            result = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            result = Constant.JsonParseException.FAILURE_EXCEPTION;
        }
        return result;

    }

    /**
     * 功能：解析JSON字符串（json）,将其转化为Map表<br>
     * 
     * @param json
     * @param map
     * @return 0 解析成功<br>
     *         203 json字符串为空<br>
     *         204 ClassCastException<br>
     *         202 JSONException<br>
     *         205 Exception<br>
     */
    public static int toMap(String json, Map<String, Object> map) {
        // Static, so it needs no Context. Only top-level keys are copied, and values keep their
        // org.json types, so {"a":1,"b":{"c":2}} puts a to 1 and b to a JSONObject, and a JSON
        // null stays JSONObject.NULL. Keys already in the map are overwritten; a null map makes
        // put throw once a key exists, which ends as FAILURE_EXCEPTION.
        int result = 0;
        // 将json字符串转换为json对象
        JSONTokener parser = new JSONTokener(json);
        try {
            if (parser.more()) {
                // A top-level array or literal fails this cast and returns
                // FAILURE_JSON_CLASSCASTEXCEPTION with the map untouched.
                JSONObject object = (JSONObject) parser.nextValue(); // nextValue:返回下一个字符对应的对象
                Iterator<?> keys = object.keys();
                while (keys.hasNext()) {
                    String itemKey = String.valueOf(keys.next());
                    // get returns the raw value without conversion, so callers must cast each
                    // entry themselves.
                    map.put(itemKey, object.get(itemKey));
                }

            } else {
                // json 字符串是空的情况下
                result = Constant.JsonParseException.FAILURE_JSON_DATA_ERROR;
            }
        } catch (JSONException j) {
            result = Constant.JsonParseException.FAILURE_JSON_EXCEPTION;
            Log.w(TAG, j.toString(), j);
        } catch (ClassCastException e) {
            Log.w(TAG, e.toString(), e);
            result = Constant.JsonParseException.FAILURE_JSON_CLASSCASTEXCEPTION;
        } catch (Exception e) {
            Log.w(TAG, e.toString(), e);
            result = Constant.JsonParseException.FAILURE_EXCEPTION;
        }
        return result;
    }
}
