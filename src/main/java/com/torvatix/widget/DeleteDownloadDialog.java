/*
 * Confirmation dialog for deleting a download. showDialog inflates the layout, wires up the
 * checkbox label and the cancel button, and shows the dialog. The caller reads getIsDeleteApk and
 * attaches its own confirm handler through setDefineClickListener, which only takes effect after
 * showDialog has found the confirm button.
 */
package com.torvatix.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torvatix.R;

public class DeleteDownloadDialog {

	public static final String TAG = "DeleteDownloadDialog";
	
	private Activity mContext;
	private Dialog mDialog;
	private LayoutInflater mInflate;
	
	private CheckBox mDeleteApkCheckbox;
	private TextView mDeleteApkText;
	private Button mCancle;
	private Button mDefine;
	
	public DeleteDownloadDialog(Activity context)
	{
		mContext = context;
	}
	
	public void showDialog()
	{
		mInflate = mContext.getLayoutInflater();
		View view = mInflate.inflate(R.layout.delete_downloadtask_layout, null);
		
		mDeleteApkCheckbox = (CheckBox) view.findViewById(R.id.delete_download_file_check);
		mDeleteApkText = (TextView) view.findViewById(R.id.delete_download_file_txt);
		// Tapping the label flips the checkbox, so the text acts as part of the control.
		mDeleteApkText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mDeleteApkCheckbox != null) 
				{
					mDeleteApkCheckbox.setChecked(!mDeleteApkCheckbox.isChecked());
				}
			}
		});
		
		mCancle = (Button) view.findViewById(R.id.delete_download_cancle);
		mCancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideDialog();
			}
		});
		
		mDefine = (Button) view.findViewById(R.id.delete_download_define);
		
		mDialog = new Dialog(mContext,R.style.BgTransparentDialog);
		mDialog.setContentView(view);
		mDialog.show();
		
		// Touches outside don't close the dialog, but the back key still cancels it.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(true);
	}
	
	public void hideDialog()
	{
		if (mDialog != null)
		{
			mDialog.dismiss();
			// Cleared so a second hideDialog call does nothing.
			mDialog = null;
		}
	}
	
	public boolean getIsDeleteApk()
	{
		// Reads the checkbox found by showDialog, so call this only after showDialog.
		return mDeleteApkCheckbox.isChecked();
	}
	
	public void setDefineClickListener(View.OnClickListener l)
	{
		if (mDefine != null)
		{
			mDefine.setOnClickListener(l);
		}
	}
}
