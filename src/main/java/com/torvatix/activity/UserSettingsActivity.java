/*
 * Shows a settings screen with phone and removable SD card usage read through StorageManager and
 * StatFs, four preference switches, a three-way traffic limit choice, a version check, cache
 * clearing and links to the feedback and about screens. onCreate builds the action bar and binds
 * views, then attaches listeners and only after that loads stored values, so listeners are already
 * live while initial values are applied. Settings are read and written through Utils. The version
 * check is sent through DataRequestManager and its reply is handled as MESSAGE_APP_VER_CHECK on
 * mHandler, which also receives cache clearing results and phone storage errors. onResume and
 * onPause register and unregister a storage listener that refreshes the SD card figures after an
 * unmount.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.Utils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Acts as its own click listener, so a single onClick dispatches on view id for the three traffic
 * boxes and the action rows.
 */
public class UserSettingsActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "UserSettingsActivity";

    /**
     * OP_FAILED and OP_SUCCESSFUL travel in arg1 of a CLEAR_CACHE message and are read by
     * processClearCache.
     */
    private static final int OP_FAILED = 0;

    private static final int OP_SUCCESSFUL = 1;

    /**
     * clear application cache files
     */
    private static final int CLEAR_CACHE = 2;

    /**
     * CLEAR_CACHE and NO_PHONE_STORAGE are msg.what codes on mHandler, which also switches on
     * DataRequestManager.MESSAGE_APP_VER_CHECK, so their values must stay distinct from that code.
     */
    private static final int NO_PHONE_STORAGE = 3;

    private LayoutInflater mInflate;

    private Context mContext;

    /**
     * Receives the "used / total" phone storage text, or the no-phone-storage text when the
     * handler gets NO_PHONE_STORAGE.
     */
    private TextView mMemorySize;

    /**
     * Null-checked before each use, so a layout without this view skips the SD card text and
     * progress updates.
     */
    private TextView mSDcardSize;

    private Switch mAutoCheckUpdateSwitch;

    private Switch mDownloadToInstallSwitch;

    private Switch mRemoveInstalledPackageSwitch;

    private Switch mSaveTrafficSwitch;

    private View mCheckUpdate;

    /**
     * mount path of the removable SD card
     */
    private String sdCardstoragePath = "";

    /**
     * system settings
     */
    private CheckBox mTrafficLimitSmallCheckBox;

    /**
     * The three traffic limit boxes act as one choice where at most one is marked; the change
     * methods test the selected flag, not the checked state.
     */
    private CheckBox mTrafficLimitMiddleCheckBox;

    private CheckBox mTrafficLimitBigCheckBox;

    private TextView mCurrentVersion;

    private View mRemoveCache;

    private View mQuestionFeedback;

    private View mAboutMe;

    private TextView mSDcardTitle;

    /**
     * Bytes counted by clearDirectory during the latest clear. It is reset to 0 before each run
     * and converted to megabytes by showCorrectClearCacheInfo.
     */
    private long mRemoveCacheSize;

    /**
     * Built lazily on first show and set back to null after a dismiss, so the next check builds a
     * fresh dialog.
     */
    private Dialog mCheckUpdateWaitingDialog;

    private Dialog mRemoveCacheWaitingDialog;

    /**
     * Created in initData and registered with mHandler, which is where checkNewVersion results
     * arrive.
     */
    private DataRequestManager mDataRequester;

    private ProgressBar mMemoryProgressBar;

    private ProgressBar mSDcardProgressBar;

    private TclActionBar mActionBar;

    /**
     * Only a mounted-to-unmounted change triggers a refresh. If no other removable volume is still
     * mounted, calculateSDCardStorage then shows the no-SD-card text with zero progress.
     */
    StorageEventListener mStorageListener = new StorageEventListener() {
        @Override
        public void onStorageStateChanged(String path, String oldState, String newState) {
            if (oldState.equals(Environment.MEDIA_MOUNTED)
                    && newState.equals(Environment.MEDIA_UNMOUNTED)) {
                calculateSDCardStorage();
            }
        }
    };

    /**
     * Used to look up the storage volumes
     */
    private StorageManager mStorageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtil.shieldSystemFont(this);
        setActionBar();
        setContentView(R.layout.market_settings);

        // Views must be bound before listeners are attached. initListener runs before initData, so
        // the stored settings applied in initSystemSettingsData reach switches whose listeners are
        // already set.
        initView();
        initListener();
        initData();

    }

    private void setActionBar() {
        mActionBar = new TclActionBar(this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayMenu(false);
        mActionBar.setActionBarTitle(R.string.menu_settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterListener in onPause.
        mStorageManager.registerListener(mStorageListener);
        // Recomputed on every resume so that a card inserted or removed while the screen was in
        // the background is shown.
        calculateSDCardStorage();
    }

    @Override
    protected void onPause() {
        if (mStorageManager != null) {
            mStorageManager.unregisterListener(mStorageListener);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        mContext = this;
        // The storage manager must be fetched before the SD card check below, because that check
        // queries its volume list.
        mStorageManager = (StorageManager) this.getSystemService(STORAGE_SERVICE);
        mInflate = LayoutInflater.from(mContext);
        mMemorySize = (TextView) findViewById(R.id.memory_size);
        mMemoryProgressBar = (ProgressBar) findViewById(R.id.memory_progress);
        mSDcardSize = (TextView) findViewById(R.id.sdcard_size);
        mSDcardTitle = (TextView) findViewById(R.id.sdcard_title);
        mSDcardProgressBar = (ProgressBar) findViewById(R.id.sdcard_progress);
        // isHaveExternalSDCard also records the card's mount path in sdCardstoragePath as a side
        // effect.
        if (mSDcardSize != null && !isHaveExternalSDCard()) {
            mSDcardSize.setText(R.string.settings_no_sdcard);
            mSDcardProgressBar.setProgress(0);
        }

        mAutoCheckUpdateSwitch = (Switch) findViewById(R.id.check_aoto_update);
        mDownloadToInstallSwitch = (Switch) findViewById(R.id.download_to_install_switch);
        mRemoveInstalledPackageSwitch = (Switch) findViewById(R.id.remove_installed_package_switch);
        mSaveTrafficSwitch = (Switch) findViewById(R.id.save_traffic_mode_switch);

        mTrafficLimitSmallCheckBox = (CheckBox) findViewById(R.id.traffic_limit_small);
        mTrafficLimitMiddleCheckBox = (CheckBox) findViewById(R.id.traffic_limit_middle);
        mTrafficLimitBigCheckBox = (CheckBox) findViewById(R.id.traffic_limit_big);
        mCheckUpdate = findViewById(R.id.check_update);

        mCurrentVersion = (TextView) findViewById(R.id.current_version_name);
        String currentVersion = getResources().getString(
                R.string.settings_check_update_current_version);
        // Fills the version text with the installed version of package com.torvatix, as returned
        // by Utils.getApkVersion.
        currentVersion = String.format(currentVersion,
                Utils.getApkVersion(this, "com.torvatix"));
        // The colored span runs from the first "v" in the formatted text to its end.
        Utils.setColorForPartText(mCurrentVersion, currentVersion, currentVersion.indexOf("v"),
                currentVersion.length(),
                getResources().getColor(R.color.argb_ff1785d7));
        mRemoveCache = findViewById(R.id.remove_cache);
        mQuestionFeedback = findViewById(R.id.question_feedback);
        mAboutMe = findViewById(R.id.about_me);
    }

    private void initData() {
        mDataRequester = new DataRequestManager(mContext);
        // Registering mHandler lets the requester deliver MESSAGE_APP_VER_CHECK results back to
        // this screen.
        mDataRequester.register(mHandler);

        // A StatFs failure here queues NO_PHONE_STORAGE. That message is handled only after
        // onCreate returns, so its text replaces the figures this call sets.
        calculatePhoneStorageData();

        initSystemSettingsData();
    }

    private void initListener() {
        // One shared listener serves all four switches and routes on the view id in
        // onCheckedChanged.
        mAutoCheckUpdateSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mDownloadToInstallSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mRemoveInstalledPackageSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mSaveTrafficSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mTrafficLimitSmallCheckBox.setOnClickListener(this);
        mTrafficLimitMiddleCheckBox.setOnClickListener(this);
        mTrafficLimitBigCheckBox.setOnClickListener(this);
        mCheckUpdate.setOnClickListener(this);

        mRemoveCache.setOnClickListener(this);
        mQuestionFeedback.setOnClickListener(this);
        mAboutMe.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_update:
                // prompt user to check the new version
                checkUpdate();
                break;

            case R.id.traffic_limit_small:
                // user click small traffic limit
                changeTrafficLimitToSmall();
                break;

            case R.id.traffic_limit_middle:
                // user click middle traffic limit
                changeTrafficLimitToMiddle();
                break;

            case R.id.traffic_limit_big:
                // user click big traffic limit
                changeTrafficLimitToBig();
                break;

            case R.id.remove_cache:
                removeCache();
                break;

            case R.id.question_feedback:
                startQuestionFeedbackActivity();
                break;

            case R.id.about_me:
                startAboutMeActivity();
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes the screen, and the item is still passed to super afterwards.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only non-OK results are forwarded to the superclass; a RESULT_OK result ends here with
        // no action.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * calculate the usage of phone storage
     */
    private void calculatePhoneStorageData() {
        // the phone storage used now
        double usedMemorySize = getUsedMemorySize();
        // Both sizes are in GB rounded to two places, and each is 0 if StatFs could not read the
        // path.
        double sumMemorySize = getSumMemorySize();
        String memorySize = getResources().getString(R.string.settings_memory_or_sdcard_size);
        // Each size gets a "G" suffix after Java's default double-to-text conversion, so 12.5
        // becomes "12.5G".
        memorySize = String.format(memorySize, usedMemorySize + "G", sumMemorySize + "G");
        // The colored span runs from the first occurrence of the used value to just past the first
        // "G". With used 12.5, total 25.0 and the used value placed first, it covers "12.5G".
        Utils.setColorForPartText(mMemorySize, memorySize,
                memorySize.indexOf(String.valueOf(usedMemorySize)),
                memorySize.indexOf("G") + 1,
                getResources().getColor(R.color.argb_ff1785d7));

        // Example: 12.5 / 25.0 * 100 = 50. When both sizes are 0 the division yields NaN, and the
        // int cast turns NaN into 0.
        mMemoryProgressBar.setProgress((int) (usedMemorySize / sumMemorySize * 100));
    }

    /**
     * calculate the usage of SDCard storage
     */
    private void calculateSDCardStorage() {
        // Each of these getters calls isHaveExternalSDCard itself, so both read the card path as
        // found at the time of the call.
        double usedSdcardSize = getUsedSdcardSize();
        double sumSdcardSize = getSumSdcardSize();
        String sdcardSize = getResources().getString(R.string.settings_memory_or_sdcard_size);
        sdcardSize = String.format(sdcardSize, usedSdcardSize + "G", sumSdcardSize + "G");
        // Figures are written only while the SD card text is visible; a hidden view keeps its old
        // text.
        if (mSDcardSize != null && mSDcardSize.getVisibility() == View.VISIBLE) {
            Utils.setColorForPartText(mSDcardSize, sdcardSize,
                    sdcardSize.indexOf(String.valueOf(usedSdcardSize)),
                    sdcardSize.indexOf("G") + 1,
                    mContext.getResources().getColor(R.color.argb_ff99cc00));

            // Same percentage as for phone storage, e.g. 3.2 of 16.0 GB gives 20.
            mSDcardProgressBar.setProgress((int) (usedSdcardSize / sumSdcardSize * 100));
        }
        // This check comes after the figures, so when no card is mounted the no-SD-card text and
        // zero progress replace whatever was written above.
        if (mSDcardSize != null && !isHaveExternalSDCard()) {
            mSDcardSize.setText(R.string.settings_no_sdcard);
            mSDcardProgressBar.setProgress(0);
        }

    }

    /**
     * initial system settings
     */
    private void initSystemSettingsData() {
        // Listeners are already attached here. If a stored value differs from the layout state,
        // the listener saves that same value again through Utils.
        mAutoCheckUpdateSwitch.setChecked(Utils.getAutoCheckUpdateMode(mContext));
        mDownloadToInstallSwitch.setChecked(Utils.getDownloadToInstall(mContext));

        // set the initial state without triggering the listener
        mRemoveInstalledPackageSwitch.setOnCheckedChangeListener(null);
        mRemoveInstalledPackageSwitch.setChecked(Utils.getRemoveInstalledPackage(mContext));
        mRemoveInstalledPackageSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mSaveTrafficSwitch.setChecked(Utils.getSaveTrafficMode(mContext));

        // Any other stored value leaves the boxes in their layout state.
        switch (Utils.getTrafficUpLimit(mContext)) {
            case Constant.TRAFFIC_LIMIT_NUMBER.NO_LIMIT:
                // not limited
                initTrafficLimitToNull();
                break;
            case Constant.TRAFFIC_LIMIT_NUMBER.SMALL_LIMIT:
                // small
                initTrafficLimitToSmall();
                break;
            case Constant.TRAFFIC_LIMIT_NUMBER.MIDDLE_LIMIT:
                // middle
                initTrafficLimitToMiddle();
                break;
            case Constant.TRAFFIC_LIMIT_NUMBER.BIG_LIMIT:
                // big
                initTrafficLimitToBig();
                break;

            default:
                break;
        }
    }

    /**
     * show the toast info dialog, it's distinguished from ProgressDialog
     * 
     * @param toastContent the information showed in dialog
     */
    private void showToastInfo(String toastContent) {
        // Each call inflates and shows a new dialog that no field keeps. It reuses the waiting
        // layout with its progress view hidden and closes on a touch outside it.
        try {
            View view = mInflate.inflate(R.layout.dialog_waiting, null);
            TextView text = (TextView) view.findViewById(R.id.dialog_tips);
            view.findViewById(R.id.dialog_progress).setVisibility(View.GONE);

            text.setTextColor(Color.WHITE);
            text.setText(toastContent);

            Dialog dialog = new Dialog(mContext, R.style.BgMiddleTransparentDialog);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.show();
            dialog.setCanceledOnTouchOutside(true);
        } catch (Exception e) {
            Log.e(TAG, "showToastInfo exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * show the toast info that have been successful to clear cache
     */
    private void showCorrectClearCacheInfo() {
        try {
            String clearCacheContent = getResources().getString(
                    R.string.settings_success_clear_cache);
            // Converts bytes to megabytes and rounds half up to two places. For example, 1,572,864
            // bytes gives 1.5, which String.valueOf prints as "1.5".
            float clearCacheSize = mRemoveCacheSize / (1024 * 1024f);
            clearCacheSize = new BigDecimal(clearCacheSize).setScale(2,
                    BigDecimal.ROUND_HALF_UP).floatValue();
            clearCacheContent = String.format(clearCacheContent, clearCacheSize);
            View view = mInflate.inflate(R.layout.dialog_waiting, null);
            TextView text = (TextView) view.findViewById(R.id.dialog_tips);
            text.setTextColor(Color.WHITE);
            view.findViewById(R.id.dialog_progress).setVisibility(View.GONE);
            // The highlight starts where String.valueOf of the rounded size first appears and ends
            // just past the first "MB".
            Utils.setColorForPartText(text, clearCacheContent,
                    clearCacheContent.indexOf(String.valueOf(clearCacheSize)),
                    clearCacheContent.indexOf("MB") + 2,
                    getResources().getColor(R.color.argb_ffff9900));

            Dialog dialog = new Dialog(mContext, R.style.BgMiddleTransparentDialog);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.show();
            dialog.setCanceledOnTouchOutside(true);
        } catch (Exception e) {
            Log.e(TAG, "showCorrectClearCacheInfo exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void processClearCache(Message msg) {
        // The waiting dialog is closed before either outcome is reported.
        hideRemoveCacheWaitingDialog();
        // On failure, the same text is shown both as a dialog message and as a short toast.
        if (msg.arg1 == OP_SUCCESSFUL) {
            showCorrectClearCacheInfo();
        } else {
            showToastInfo(mContext.getResources().getString(
                    R.string.settings_exception_clear_cache));
            Toast.makeText(mContext, R.string.settings_exception_clear_cache, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void processCheckUpdate(Message msg, Bundle bundle) {
        // Hidden first, so every status, including an unset one, ends the waiting state.
        hideCheckUpdateWaitingDialog();
        // -100 is the fallback when the bundle has no "status" key, and it has its own case below
        // that only logs.
        int status = bundle.getInt("status", -100);
        switch (status) {
            case 0:
                // Status 0 means the request completed; a null or empty list means no newer
                // version was found.
                ArrayList<AppUpdateInfo> list = (ArrayList<AppUpdateInfo>) msg.obj;
                if (list == null || list.size() == 0) {
                    showToastInfo(mContext.getResources().getString(
                            R.string.settings_already_new_version));
                } else {
                    // Only the first entry is examined. The update dialog is offered only when
                    // that entry names package com.torvatix; any other package is reported as an
                    // update error.
                    if (list.get(0).getPackageName().equals("com.torvatix")) {
                        showUpdateInfoDialog(list.get(0));
                    } else {
                        showToastInfo(mContext.getResources().getString(
                                R.string.settings_exception_update_new_version));
                    }
                }
                break;

            case -100:
                Log.e(TAG, "update status don't init:" + status);
                break;

            default:
                Log.e(TAG, "update error:" + status);
                showToastInfo(mContext.getResources().getString(
                        R.string.settings_exception_update_new_version));
                break;
        }
    }

    /**
     * Monitor the system settings data, once the user change the switch,following should respond to it
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener
            = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Routes on the id of the switch that changed, and each branch saves the new
                    // state at once.
                    switch (buttonView.getId()) {
                        case R.id.check_aoto_update:
                            changeAutoCheckUpdateMode(isChecked);
                            break;

                        case R.id.download_to_install_switch:
                            changeDownloadToInstall(isChecked);
                            break;

                        case R.id.remove_installed_package_switch:
                            changeRemoveInstalledPachage(isChecked);
                            break;

                        case R.id.save_traffic_mode_switch:
                            changeSaveTrafficMode(isChecked);
                            break;

                        default:
                            break;
                    }

                }
            };

    private void changeDownloadToInstall(boolean isChecked) {
        Utils.setDownloadToInstall(mContext, isChecked);
    }

    private void changeRemoveInstalledPachage(boolean isChecked) {
        // Every change of this switch, on or off, shows a toast naming the download directory from
        // AndroidUtil.getDownloadPath before the setting is saved.
        showApkStorageDirToast();
        Utils.setRemoveInstalledPackage(mContext, isChecked);
    }

    private void showApkStorageDirToast() {
        String toastMessage = mContext.getResources().getString(
                R.string.settings_prompt_storage_apk_dir_toast);
        String storageDir = AndroidUtil.getDownloadPath(mContext);
        toastMessage = String.format(toastMessage, storageDir);
        Toast.makeText(mContext, toastMessage, Toast.LENGTH_SHORT).show();
    }

    private void changeSaveTrafficMode(boolean isChecked) {
        // change save traffic mode switch
        Utils.setSaveTrafficMode(mContext, isChecked);
    }

    private void changeAutoCheckUpdateMode(boolean isChecked) {
        // change auto check update switch
        Utils.setAutoCheckUpdateMode(mContext, isChecked);
    }

    /**
     * The initTrafficLimitTo methods set checked and selected together, keeping both flags in step
     * when loading. The change methods below flip only the clicked box's selected flag.
     */
    private void initTrafficLimitToNull() {
        mTrafficLimitSmallCheckBox.setChecked(false);
        mTrafficLimitSmallCheckBox.setSelected(false);
        mTrafficLimitMiddleCheckBox.setChecked(false);
        mTrafficLimitMiddleCheckBox.setSelected(false);
        mTrafficLimitBigCheckBox.setChecked(false);
        mTrafficLimitBigCheckBox.setSelected(false);
    }

    private void initTrafficLimitToSmall() {
        mTrafficLimitSmallCheckBox.setChecked(true);
        mTrafficLimitSmallCheckBox.setSelected(true);
        mTrafficLimitMiddleCheckBox.setChecked(false);
        mTrafficLimitMiddleCheckBox.setSelected(false);
        mTrafficLimitBigCheckBox.setChecked(false);
        mTrafficLimitBigCheckBox.setSelected(false);

    }

    private void initTrafficLimitToMiddle() {
        mTrafficLimitSmallCheckBox.setChecked(false);
        mTrafficLimitSmallCheckBox.setSelected(false);
        mTrafficLimitMiddleCheckBox.setChecked(true);
        mTrafficLimitMiddleCheckBox.setSelected(true);
        mTrafficLimitBigCheckBox.setChecked(false);
        mTrafficLimitBigCheckBox.setSelected(false);

    }

    private void initTrafficLimitToBig() {
        mTrafficLimitSmallCheckBox.setChecked(false);
        mTrafficLimitSmallCheckBox.setSelected(false);
        mTrafficLimitMiddleCheckBox.setChecked(false);
        mTrafficLimitMiddleCheckBox.setSelected(false);
        mTrafficLimitBigCheckBox.setChecked(true);
        mTrafficLimitBigCheckBox.setSelected(true);

    }

    private void changeTrafficLimitToSmall() {
        // The framework toggles the clicked box's checked state before onClick runs, so only its
        // selected flag is set here. Selected, not checked, decides the toggle: clicking a
        // selected box stores NO_LIMIT.
        boolean isSelected = mTrafficLimitSmallCheckBox.isSelected();
        int limit;
        // Example: with SMALL stored, the box is selected. A click sees isSelected true, so
        // NO_LIMIT is stored and the box is deselected; a second click stores SMALL_LIMIT again.
        if (!isSelected)
            limit = Constant.TRAFFIC_LIMIT_NUMBER.SMALL_LIMIT;
        else
            limit = Constant.TRAFFIC_LIMIT_NUMBER.NO_LIMIT;
        mTrafficLimitSmallCheckBox.setSelected(!isSelected);
        // The other two boxes are cleared in both checked and selected state, so no more than one
        // choice stays marked.
        mTrafficLimitMiddleCheckBox.setChecked(false);
        mTrafficLimitMiddleCheckBox.setSelected(false);
        mTrafficLimitBigCheckBox.setChecked(false);
        mTrafficLimitBigCheckBox.setSelected(false);

        Utils.setTrafficUpLimit(mContext, limit);
    }

    private void changeTrafficLimitToMiddle() {
        // Same toggle rule as the small box: clicking a selected middle box stores NO_LIMIT,
        // otherwise MIDDLE_LIMIT is stored.
        boolean isSelected = mTrafficLimitMiddleCheckBox.isSelected();
        int limit;
        if (!isSelected)
            limit = Constant.TRAFFIC_LIMIT_NUMBER.MIDDLE_LIMIT;
        else
            limit = Constant.TRAFFIC_LIMIT_NUMBER.NO_LIMIT;
        mTrafficLimitSmallCheckBox.setChecked(false);
        mTrafficLimitSmallCheckBox.setSelected(false);
        mTrafficLimitMiddleCheckBox.setSelected(!isSelected);
        mTrafficLimitBigCheckBox.setChecked(false);
        mTrafficLimitBigCheckBox.setSelected(false);

        Utils.setTrafficUpLimit(mContext, limit);
    }

    private void changeTrafficLimitToBig() {
        // Same toggle rule for the big box: clicking while selected stores NO_LIMIT, otherwise
        // BIG_LIMIT is stored.
        boolean isSelected = mTrafficLimitBigCheckBox.isSelected();
        int limit;
        if (!isSelected)
            limit = Constant.TRAFFIC_LIMIT_NUMBER.BIG_LIMIT;
        else
            limit = Constant.TRAFFIC_LIMIT_NUMBER.NO_LIMIT;
        mTrafficLimitSmallCheckBox.setChecked(false);
        mTrafficLimitSmallCheckBox.setSelected(false);
        mTrafficLimitMiddleCheckBox.setChecked(false);
        mTrafficLimitMiddleCheckBox.setSelected(false);
        mTrafficLimitBigCheckBox.setSelected(!isSelected);

        Utils.setTrafficUpLimit(mContext, limit);
    }

    /**
     * check whether a new version of the market is available
     */
    private void checkUpdate() {
        // Without a network only a toast is shown and no request is sent, so no waiting dialog is
        // opened.
        if (Utils.isNetworkConnected(mContext)) {
            showCheckUpdateWaitingDialog();
            // The result arrives later on mHandler as MESSAGE_APP_VER_CHECK, where
            // processCheckUpdate hides the waiting dialog.
            mDataRequester.checkNewVersion();
        } else {
            Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();

        }
    }

    private void removeCache() {
        String packageName = mContext.getPackageName();
        showRemoveCacheDialog(packageName);
    }

    private void startQuestionFeedbackActivity() {
        Intent intent = new Intent(mContext, FeedbackActivity.class);
        startActivity(intent);
    }

    private void startAboutMeActivity() {
        Intent intent = new Intent(mContext, AboutTorvaTixActivity.class);
        startActivity(intent);
    }

    /**
     * display the waiting dialog while checking for updates
     */
    private void showCheckUpdateWaitingDialog() {
        try {
            // A held dialog is reused. Because hideCheckUpdateWaitingDialog drops the field after
            // a dismiss, this branch rebuilds the dialog after each completed check.
            if (mCheckUpdateWaitingDialog == null) {
                View view = mInflate.inflate(R.layout.dialog_waiting, null);
                TextView dialogTipsTextView = (TextView) view.findViewById(R.id.dialog_tips);
                dialogTipsTextView.setText(R.string.settings_dialog_check_update_progress_title);
                mCheckUpdateWaitingDialog = new Dialog(mContext, R.style.BgMiddleTransparentDialog);
                mCheckUpdateWaitingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                mCheckUpdateWaitingDialog.setContentView(view);
            }
            mCheckUpdateWaitingDialog.show();
            // Outside touches cannot cancel it, so it stays up until the update result is handled.
            mCheckUpdateWaitingDialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            Log.e(TAG, "showCheckUpdateWaitingDialog exception");
            e.printStackTrace();
        }
    }

    private void hideCheckUpdateWaitingDialog() {
        try {
            // The field is cleared only when the dialog was showing; a built dialog that is not
            // showing stays cached.
            if (mCheckUpdateWaitingDialog != null && mCheckUpdateWaitingDialog.isShowing()) {
                mCheckUpdateWaitingDialog.dismiss();
                mCheckUpdateWaitingDialog = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "hideCheckUpdateWaitingDialog exception " + e.getMessage());
        }
    }

    private void showRemoveCacheDialog(String packageName) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                    R.style.BgTransparentDialog);
            builder.setTitle(R.string.settings_remove_cache_title);
            builder.setMessage(getResources().getString(
                    R.string.settings_dialog_remove_cache_content));
            builder.setPositiveButton(R.string.button_define,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The waiting dialog is shown, then the clear runs directly in this
                            // click callback. Its result message is handled after the callback
                            // returns.
                            showRemoveCacheWaitingDialog();
                            clearApplicationCacheFiles();
                        }
                    });

            // The cancel button needs no action, since AlertDialog closes itself when a button is
            // pressed.
            builder.setNegativeButton(R.string.button_cancle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * display an alert dialog for prompting user to update
     * 
     * @param appInfo the data of appinfo
     */
    private void showUpdateInfoDialog(final AppUpdateInfo appInfo) {
        try {
            View view = mInflate.inflate(R.layout.market_update_version_info, null);
            TextView versionTextVew = (TextView) view.findViewById(R.id.new_version_name);
            String version = getResources().getString(
                    R.string.settings_dialog_new_version_default_name);
            version = String.format(version, appInfo.getVersionName());
            // The highlight runs from just after the first full-width colon to the end of the
            // text. If there is no such colon, indexOf gives -1 and the span starts at 0.
            Utils.setColorForPartText(versionTextVew, version, version.indexOf("：") + 1,
                    version.length(),
                    getResources().getColor(R.color.argb_ffff9900));

            TextView sizeTextVew = (TextView) view.findViewById(R.id.new_version_size);
            String size = getResources().getString(R.string.settings_dialog_check_update_size);
            // Converts bytes to megabytes with two decimals, so 3,145,728 bytes gives "3.00 MB".
            size = String.format(size,
                    String.format("%.2f MB", appInfo.getSize() / 1024f / 1024f));
            Utils.setColorForPartText(sizeTextVew, size, size.indexOf("：") + 1, size.length(),
                    getResources().getColor(R.color.argb_ffff9900));

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                    R.style.BgTransparentDialog);
            builder.setIcon(R.drawable.ic_dialog_warning);
            builder.setTitle(R.string.settings_update_title);
            builder.setView(view);

            builder.setPositiveButton(R.string.define, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String comeFrom = "manage_update";
                    // Starts the download through the shared DownloadLoaderManager with the
                    // "manage_update" origin tag, then shows a long toast.
                    DownloadLoaderManager.getInstance().startDownLoad(mContext, appInfo, comeFrom);
                    Toast.makeText(mContext, R.string.settings_forwardto_management, Toast.LENGTH_LONG)
                            .show();
                }
            });

            builder.setNegativeButton(R.string.button_cancle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * display the waiting dialog while removing the cache
     */
    private void showRemoveCacheWaitingDialog() {
        try {
            // Same lazy build and reuse as the check-update dialog; hideRemoveCacheWaitingDialog
            // sets the field to null after a dismiss.
            if (mRemoveCacheWaitingDialog == null) {
                View view = mInflate.inflate(R.layout.dialog_waiting, null);
                TextView dialogTipsTextView = (TextView) view.findViewById(R.id.dialog_tips);
                dialogTipsTextView.setText(R.string.settings_dialog_remove_cache_progress_title);
                mRemoveCacheWaitingDialog = new Dialog(mContext, R.style.BgMiddleTransparentDialog);
                mRemoveCacheWaitingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                mRemoveCacheWaitingDialog.setContentView(view);
            }
            mRemoveCacheWaitingDialog.show();
            mRemoveCacheWaitingDialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideRemoveCacheWaitingDialog() {
        try {
            if (mRemoveCacheWaitingDialog != null && mRemoveCacheWaitingDialog.isShowing()) {
                mRemoveCacheWaitingDialog.dismiss();
                mRemoveCacheWaitingDialog = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "hideRemoveCacheWaitingDialog exception " + e.getMessage());
        }
    }

    /**
     * Scans volumes in StorageManager order and stops at the first removable volume that is
     * mounted, storing its path in sdCardstoragePath. When none is found the field keeps its
     * previous value.
     */
    private boolean isHaveExternalSDCard() {
        int length = 0, i = 0;
        boolean isHaveSDCard = false;
        StorageVolume[] volumeList = mStorageManager
                .getVolumeList();
        length = volumeList.length;
        for (i = 0; i < length; i++) {
            if (volumeList[i].isRemovable()) {
                if (Environment.MEDIA_MOUNTED.equals(mStorageManager
                        .getVolumeState(volumeList[i].getPath()))) {
                    // remember the path of the first mounted removable volume
                    sdCardstoragePath = volumeList[i].getPath();
                    isHaveSDCard = true;
                    break;
                }
            }
        }

        return isHaveSDCard;
    }

    /**
     * Returns the path of the first mounted non-removable volume, falling back to fixed sdcard
     * paths when there is none.
     */
    private String getMemoryStoragePath() {
        int length = 0;
        int i = 0;

        String memoryStoragePath = "";
        StorageVolume[] volumeList = mStorageManager.getVolumeList();
        length = volumeList.length;
        for (i = 0; i < length; i++) {
            if (!volumeList[i].isRemovable()) {
                if (Environment.MEDIA_MOUNTED.equals(mStorageManager
                        .getVolumeState(volumeList[i].getPath()))) {
                    memoryStoragePath = volumeList[i].getPath();
                    break;
                }
            }
        }

        // Example: with no mounted internal volume and a card at /storage/sdcard1,
        // /storage/sdcard0 is used. With a card at any other path the result stays empty.
        if (TextUtils.isEmpty(memoryStoragePath)) {
            // fall back to the sdcard path not taken by the removable SD card
            if (isHaveExternalSDCard()) {
                if (sdCardstoragePath.equals("/storage/sdcard0")) {
                    memoryStoragePath = "/storage/sdcard1";
                } else if (sdCardstoragePath.equals("/storage/sdcard1")) {
                    memoryStoragePath = "/storage/sdcard0";
                }
            } else {
                memoryStoragePath = "/storage/sdcard0";
            }
        }

        return memoryStoragePath;
    }

    /**
     * used phone storage in GB, computed from StatFs block counts
     */
    public double getUsedMemorySize() {
        String storagePath = getMemoryStoragePath();
        double usedMSize = 0;
        try {
            StatFs statFs = new StatFs(storagePath);
            long memoryBlockSize = statFs.getBlockSize();
            long memoryBlockCount = statFs.getBlockCount();
            long memoryAvailCount = statFs.getAvailableBlocks();
            // Used blocks are total minus available. With 4096-byte blocks, 6,553,600 total and
            // 3,276,800 available, 3,276,800 × 4096 = 13,421,772,800 bytes, and dividing by 1024³
            // gives 12.5 GB.
            double usedMemorySize = ((memoryBlockCount - memoryAvailCount) * memoryBlockSize)
                    / (1024.0 * 1024 * 1024);
            BigDecimal bg = new BigDecimal(usedMemorySize);
            usedMSize = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (IllegalArgumentException e) {
            // A path StatFs cannot read yields 0 here and queues NO_PHONE_STORAGE. Its handler
            // then replaces the phone storage text and zeroes the bar.
            mHandler.sendEmptyMessage(NO_PHONE_STORAGE);
        }

        return usedMSize;
    }

    /**
     * total phone storage in GB, computed from StatFs block counts
     */
    public double getSumMemorySize() {
        double totalMemorySize = 0;
        String storagePath = getMemoryStoragePath();
        try {
            StatFs statFs = new StatFs(storagePath);
            long memoryBlockSize = statFs.getBlockSize();
            long memoryBlockCount = statFs.getBlockCount();
            // Block size times block count gives bytes, divided by 1024³: 4096 × 6,553,600 =
            // 26,843,545,600 bytes = 25.0 GB.
            totalMemorySize = (memoryBlockSize * memoryBlockCount)
                    / (1024.0 * 1024 * 1024);
            totalMemorySize = new BigDecimal(totalMemorySize).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();
        } catch (IllegalArgumentException e) {
            // On failure this only logs and returns 0; the NO_PHONE_STORAGE message comes from
            // getUsedMemorySize instead.
            Log.e("TAG", "catch illegal argument exception");
        }

        return totalMemorySize;
    }

    /**
     * used SD card storage in GB, computed from StatFs block counts
     */
    public double getUsedSdcardSize() {
        double usedSCardSize = 0;
        // Refreshes sdCardstoragePath first, and without a mounted card the result is 0.0. StatFs
        // is not wrapped here, so a failure on the card path propagates to the caller.
        if (isHaveExternalSDCard()) {
            StatFs statFs = new StatFs(sdCardstoragePath);
            long sCardBlockSize = statFs.getBlockSize();
            long sCardBlockCount = statFs.getBlockCount();
            long sCardAvailCount = statFs.getAvailableBlocks();
            usedSCardSize = ((sCardBlockCount - sCardAvailCount) * sCardBlockSize)
                    / (1024.0 * 1024 * 1024);
        }
        // Rounded half up to two places, so 3.456 GB becomes 3.46.
        return new BigDecimal(usedSCardSize).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * total SD card storage in GB, computed from StatFs block counts
     */
    public double getSumSdcardSize() {
        double totalSCardSize = 0;
        // Same card check and rounding as getUsedSdcardSize, using block size times block count.
        if (isHaveExternalSDCard()) {
            StatFs statFs = new StatFs(sdCardstoragePath);
            long sCardBlockSize = statFs.getBlockSize();
            long sCardBlockCount = statFs.getBlockCount();
            totalSCardSize = (sCardBlockSize * sCardBlockCount)
                    / (1024.0 * 1024 * 1024);
        }
        return new BigDecimal(totalSCardSize).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * empties the cache directory and reports the result to the handler
     */
    private void clearApplicationCacheFiles() {
        // Obtained before the work so that one message carries either outcome in arg1.
        Message msg = mHandler.obtainMessage(CLEAR_CACHE);
        File cacheDirectory = getCacheDir();
        try {
            mRemoveCacheSize = 0;
            // Passing false keeps the cache directory and its subdirectories, deleting only the
            // files inside them while adding up their sizes.
            clearDirectory(cacheDirectory, false);
        } catch (Exception e) {
            // Any exception thrown during the traversal is reported as OP_FAILED, and the method
            // returns before the success path.
            msg.arg1 = OP_FAILED;
            mHandler.sendMessage(msg);
            return;
        }
        msg.arg1 = OP_SUCCESSFUL;
        mHandler.sendMessage(msg);
    }

    /**
     * recursively deletes files, summing their sizes; directories are deleted only if removeDirectory
     */
    private void clearDirectory(File file, boolean removeDirectory) {
        // A missing path does nothing. A file adds its length before deletion. A directory that is
        // empty or whose listFiles returns null returns at once, and is deleted only when
        // removeDirectory is true.
        if (file.exists()) {
            if (file.isFile()) {
                mRemoveCacheSize += file.length();
                file.delete();
            } else if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                if (childFiles == null || childFiles.length == 0) {
                    if (removeDirectory) {
                        file.delete();
                    }
                    return;
                }
                // Children are handled depth first, so a directory is emptied before it can be
                // removed.
                for (int i = 0; i < childFiles.length; i++) {
                    clearDirectory(childFiles[i], removeDirectory);
                }
                if (removeDirectory) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Created as a field with the no-argument constructor, so it binds to the looper of the thread
     * that builds the activity, the main thread; all result handling below runs there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DataRequestManager.MESSAGE_APP_VER_CHECK:
                    // result of the new version check
                    processCheckUpdate(msg, msg.getData());
                    break;

                case CLEAR_CACHE:
                    processClearCache(msg);
                    break;

                case NO_PHONE_STORAGE:
                    // When the phone storage text view is absent from the layout, both the text
                    // and the bar are left unchanged.
                    if (mMemorySize != null) {
                        mMemorySize.setText(R.string.settings_no_phone_storage);
                        mMemoryProgressBar.setProgress(0);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
