/*
 * Lets the user report an app with a single-choice list of report types loaded from a string
 * array, an optional description capped at 160 characters with a live remaining-count label, and
 * submit and cancel buttons. Submit passes the app id and version from the launching intent, the
 * chosen type and the text to DataRequestManager. Its reply comes back to mHandler as
 * MESSAGE_SEND_REPORT. A zero status closes the screen with a success toast, and any other status
 * keeps it open with a failure toast.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.RadioChoiceAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.TclActionBar;

import java.util.ArrayList;

public class OneKeyReportActivity extends Activity implements View.OnClickListener{

    private static final String TAG = "OneKeyReportActivity";
    /**
     * Maximum description length in characters, and also the starting value of the remaining-count
     * label.
     */
    private static final int CONTENT_MAX_NUMBER_LIMIT = 160;

    /** 一键举报-反馈意见list */
    private ListView mList;
    /** 一键举报-反馈意见数据数据源 */
    private ArrayList<String> mReportTypes;
    /** 一键举报-反馈意见适配器 */
    private RadioChoiceAdapter mAdapter;
    /** 一键举报-提交按钮 */
    private Button mSubmitBtn;
    /** 一键举报-取消按钮 */
    private Button mCancleBtn;
    /** 一键举报-补充描述的edittext */
    private EditText mEditText;
    /** 用来限制edittext的可输入最大长度的,每次最多输入的长度 */
    private TextWatcher mTextWatcher;
    /** 一键举报-补充描述中的剩余字数 */
    private TextView mLeftCount;
    /** 数据请求器 */
    private DataRequestManager mDataRequester;
    /** actionbar */
    private TclActionBar mActionBar;

    /**
     * Ignores any message other than MESSAGE_SEND_REPORT, and any reply that has no data bundle.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            String message;
            if (msg.what == DataRequestManager.MESSAGE_SEND_REPORT) {
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    if (bundle.getInt("status") == 0) {
                        message = getResources().getString(R.string.report_success);
                        // On success the screen closes and the toast still appears after it. On
                        // failure the user stays on the screen to retry.
                        finish();
                    } else {
                        message = getResources().getString(R.string.report_failed);
                    }
                    Toast.makeText(OneKeyReportActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onekey_report_activity);
        AndroidUtil.shieldSystemFont(this);
        setActionBar();

        /** 获取反馈意见列表的各种控件实体 */
        mList = (ListView)super.findViewById(R.id.list);
        mSubmitBtn = (Button)super.findViewById(R.id.report_submit);
        mSubmitBtn.setOnClickListener(this);
        mCancleBtn = (Button)super.findViewById(R.id.report_cancle);
        mCancleBtn.setOnClickListener(this);
        mEditText = (EditText)super.findViewById(R.id.report_content);
        // mTextWatcher is already set here, because the instance initializer below runs when the
        // activity object is constructed, before onCreate.
        mEditText.addTextChangedListener(mTextWatcher);
        mLeftCount = (TextView)super.findViewById(R.id.content_left_count);
        mLeftCount.setText("" + CONTENT_MAX_NUMBER_LIMIT);
        /** 为一键举报中的反馈意见设置适配器和数据源 */
        mDataRequester = new DataRequestManager(this);
        mDataRequester.register(mHandler);
        // Must run before the adapter is built, because the adapter and onClick both read
        // mReportTypes.
        PrepareData();
        mAdapter = new RadioChoiceAdapter(this, mReportTypes, 0);
        mList.setAdapter(mAdapter);
    }

    private void setActionBar() {
        mActionBar = new TclActionBar(this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayMenu(false);
        mActionBar.setActionBarTitle(R.string.report_app_label);
    }

    /**
     * 加载ListView的举报类型文字数据
     */
    public void PrepareData() {
        String[] reportTypes = getResources().getStringArray(R.array.report_types);
        // A fresh list is built on each call, copied in array order so list positions match the
        // resource's item order.
        mReportTypes = new ArrayList<String>();
        for (int i = 0; i < reportTypes.length; i++) {
            mReportTypes.add(reportTypes[i]);
        }
    }

    /**
     * 处理补充备注中的输入文字将限制的剩余字数的输出
     */
    int mEditStart;
    /**
     * Cursor positions are saved on each change, and the trimming loop moves both back one per
     * deleted character.
     */
    int mEditEnd;
    {
        mTextWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                try {
                    mEditStart = mEditText.getSelectionStart();
                    mEditEnd = mEditText.getSelectionEnd();
                    // The watcher is detached while trimming so that s.delete does not call
                    // afterTextChanged again.
                    mEditText.removeTextChangedListener(mTextWatcher);
                    // Deletes the character before the cursor until the text fits. For example,
                    // 159 characters plus a 3-character paste ending at 162 lose the characters at
                    // indexes 161 and then 160, leaving 160 with the cursor at 160.
                    while (s.toString().length() > CONTENT_MAX_NUMBER_LIMIT) {
                        s.delete(mEditStart - 1, mEditEnd);
                        mEditStart--;
                        mEditEnd--;
                    }
                    mEditText.setSelection(mEditStart);
                    mEditText.addTextChangedListener(mTextWatcher);
                } catch (Exception e) {
                    Log.i(TAG, "afterTextChanged error: " + e);
                } finally {
                    // Runs in finally so the count label updates even when trimming throws.
                    setLeftCount();
                }
            }
        };
    }

    /**
     * 剩余字数展示
     */
    private void setLeftCount() {
        if (mEditText == null || mEditText.getText() == null) {
            mLeftCount.setText("" + CONTENT_MAX_NUMBER_LIMIT);
        } else {
            // The remaining count is the limit minus the current length, so 25 typed characters
            // show 135.
            mLeftCount.setText(String.valueOf((CONTENT_MAX_NUMBER_LIMIT - mEditText.getText().toString().length())));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.report_submit:
                Intent oneKeyReport = getIntent();
                // appId defaults to 0 if the launching intent lacks it, and versionName is null
                // when absent.
                long appId = oneKeyReport.getLongExtra("appId", 0);
                String version = oneKeyReport.getStringExtra("versionName");
                // The report type is the string at the adapter's selected position. The screen
                // stays open until the reply arrives in mHandler.
                mDataRequester.sendReport(appId, version, mReportTypes.get(mAdapter.getSelectPosition()),
                        mEditText.getText().toString());
                break;
            case R.id.report_cancle:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like back, and super is still called afterwards.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(mi);
    }

}
