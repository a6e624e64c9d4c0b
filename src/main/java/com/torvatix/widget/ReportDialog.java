/*
 * Report dialog: CreateReportDialog loads the report types from a string array resource, lists
 * them in a ListView, and returns the dialog unshown. On submit, and only with a network
 * connection, it collects the selected types and the free-text message. If either is non-empty, it
 * dismisses the dialog and sends both to the caller's Handler in a Bundle under "type" and
 * "message".
 */
package com.torvatix.widget;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.torvatix.R;
import com.torvatix.adapter.ReportDialogAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.utils.Utils;

import java.util.ArrayList;

public class ReportDialog {

    private Context mContext;
    private Button mCancelButton, mSubmitButton;
    private ListView mDialogList;
    private ReportDialogAdapter mReportAdapter;
    private EditText mReportMeaage;
    private ArrayList<String> mReportTypes = null;
    private Dialog mAlertDialog;
    private Handler mHandler;

    public ReportDialog(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public Dialog CreateReportDialog() {
        mAlertDialog = new Dialog(mContext, R.style.ReportDialog);
        // Must run before the adapter is built below, because the adapter is given mReportTypes.
        PrepareData();
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_report_layout, null);
        mCancelButton = (Button) v.findViewById(R.id.cancel);
        mSubmitButton = (Button) v.findViewById(R.id.submit);
        mReportMeaage = (EditText) v.findViewById(R.id.report_message);
        mAlertDialog.getWindow().setGravity(Gravity.CENTER);
        mAlertDialog.addContentView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
        mDialogList = (ListView) v.findViewById(R.id.report_list);
        mReportAdapter = new ReportDialogAdapter(mContext, mReportTypes);
        mDialogList.setAdapter(mReportAdapter);
        // Outside taps don't close it; the cancel button and the back key still do.
        mAlertDialog.setCanceledOnTouchOutside(false);

        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no connection the click does nothing and the dialog stays open.
                if (Utils.isNetworkConnected(mContext)) {
                    String type = mReportAdapter.getReportTypeToString();
                    String message = mReportMeaage.getText().toString();
                    //填写了附带信息时,追加"其他问题"选项
                    if (!TextUtils.isEmpty(message)) {
                        // Example: selected types "A" plus a message give "A," followed by the
                        // other-problem string; no types plus a message give that string alone.
                        if (TextUtils.isEmpty(type)) {
                            type = mContext.getString(R.string.report_other_problem);
                        } else {
                            type = type
                                    + "," + mContext.getString(R.string.report_other_problem);
                        }
                    }

                    // After the rule above, type is non-empty whenever message is, so this passes
                    // when at least one type is selected or some text was entered.
                    if (!TextUtils.isEmpty(type) || !TextUtils.isEmpty(message)) {
                        // The adapter's onDestory runs before the dialog closes and the result is
                        // sent.
                        mReportAdapter.onDestory();
                        mAlertDialog.dismiss();
                        sendMessage(type, message);
                    }
                }
            }
        });
        return mAlertDialog;
    }

    public void PrepareData() {
        String[] reportTypes = mContext.getResources().getStringArray(R.array.report_types);
        mReportTypes = new ArrayList<String>();
        for (int i = 0; i < reportTypes.length; i++) {
            mReportTypes.add(reportTypes[i]);
        }
    }

    /**
     * 将提交的数据发送给handler
     * 
     * @param typeString 提交的问题选项
     * @param messageString 提交的附带信息
     */
    private void sendMessage(String typeString, String messageString) {
        Message message = Message.obtain();
        // The caller's Handler tells this message apart by this what code from DataRequestManager.
        message.what = DataRequestManager.APP_DETAIL_REPORT_POPWINDOW_MESSAGE;
        Bundle bundle = new Bundle();
        bundle.putString("type", typeString);
        bundle.putString("message", messageString);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }
}
