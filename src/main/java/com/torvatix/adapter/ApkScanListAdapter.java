/*
 * Shows scanned APK files as one list with two sections, installed apps first and not-installed
 * ones after, both backed by the lists passed in. A row position below the installed count indexes
 * the installed list; a higher position subtracts the installed count and indexes the other list.
 * Each row offers delete, which is confirmed by a dialog and carried out by deleteApk. It also
 * offers install, which starts the system installer unless MyNotificationManager reports that the
 * package is already installing. The first row of each section also shows a header with that
 * section's count.
 */
package com.torvatix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.core.model.ApkInfo;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.MyNotificationManager;
import com.torvatix.utils.Utils;

import java.io.File;
import java.util.List;

public class ApkScanListAdapter extends BaseAdapter {
	private Context mContext;
	private List<ApkInfo> mHasInstallApkInfoList;
	private List<ApkInfo> mNoInstallApkInfoList;

	public ApkScanListAdapter(Context context,
			List<ApkInfo> hasInstallApkInfoList,
			List<ApkInfo> noInstallApkInfoList) {
		mContext = context;
		this.mHasInstallApkInfoList = hasInstallApkInfoList;
		this.mNoInstallApkInfoList = noInstallApkInfoList;
	}

	@Override
	public int getCount() {
		return mHasInstallApkInfoList.size()
				+ mNoInstallApkInfoList.size();
	}

	/**
	 * With 2 installed entries, position 3 returns the second not-installed entry, at index 3 - 2
	 * = 1.
	 */
	@Override
	public Object getItem(int position) {
		return position < mHasInstallApkInfoList.size() ? mHasInstallApkInfoList
				.get(position) : mNoInstallApkInfoList.get(position
				- mHasInstallApkInfoList.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The span covers characters from startIndex up to but not including endIndex, and
	 * EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the color.
	 */
	private SpannableString setPartTextColor(String wholeString,
			int startIndex, int endIndex, int colorId) {
		SpannableString colorStr = new SpannableString(wholeString);
		colorStr.setSpan(new ForegroundColorSpan(mContext.getResources()
				.getColor(colorId)), startIndex, endIndex,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return colorStr;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ApkListItemViewCache viewCache;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.installed_apk_list_item, parent, false);
			viewCache = new ApkListItemViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ApkListItemViewCache) convertView.getTag();
		}

		// A recycled row whose tag holds no view cache is discarded and inflated again, so the
		// code below has a cache to fill.
		if (viewCache == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.installed_apk_list_item, parent, false);
			viewCache = new ApkListItemViewCache(convertView);
			convertView.setTag(viewCache);
		}
		
        final ApkInfo info;
		if (position >= 0 && position < mHasInstallApkInfoList.size()) {
			info = mHasInstallApkInfoList.get(position);
		} else {
			int newPosition = position - mHasInstallApkInfoList.size();
			// A position beyond both lists returns the row untouched, without binding data or
			// listeners.
			if (newPosition >= 0 && newPosition < mNoInstallApkInfoList.size()) {
				info = mNoInstallApkInfoList.get(position - mHasInstallApkInfoList.size());
			} else {
				return convertView;
			}
		}
		
		viewCache.mIcon.setImageDrawable(info.getIcon());
		viewCache.mName.setText(info.getName());
		// The size in bytes is divided by 1024 twice and shown to two decimals, so 3,145,728 bytes
		// shows as 3.00MB.
		viewCache.mSize.setText(String.format("%.2fMB", info.getSize()/1024f/1024));
		viewCache.mVersion.setText(info.getVersionName());
		viewCache.mDeleteBtn.setBackgroundResource(R.drawable.delete);
		viewCache.mDeleteText.setText(mContext.getResources().getString(R.string.delete));
		if(MyNotificationManager.getMyNotificationManager().isInInstall(info.getPackageName()))
			viewCache.mInstallText.setText(mContext.getResources().getString(R.string.download_status_installing));
		else
			viewCache.mInstallText.setText(mContext.getResources().getString(R.string.download_status_done));
		viewCache.mInstallBtn.setBackgroundResource(R.drawable.setup);
		
		if (info.getHasInstall()) {
            // For an installed APK, the install action is hidden when its package name or version
            // is empty, or when its version equals the version Utils reports for the installed
            // package. An APK with a different version, or one that is not installed, keeps the
            // action visible.
            if (TextUtils.isEmpty(info.getPackageName())
                    || TextUtils.isEmpty(info.getVersionName())
                    || info.getVersionName().equals(
                            Utils.getApkVersion(mContext, info.getPackageName()))) {
            	viewCache.mActionTwoView.setVisibility(View.GONE);
            } else {
            	viewCache.mActionTwoView.setVisibility(View.VISIBLE);
            }
        } else {
        	viewCache.mActionTwoView.setVisibility(View.VISIBLE);
        }
        
		// The listeners capture this row's position and ApkInfo, so confirming the dialog deletes
		// the entry that was bound when the row was drawn.
		viewCache.mActionOneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext, R.style.BgTransparentDialog);
				builder.setTitle(R.string.delete_apk_title);
				builder.setMessage(R.string.delete_apk_message);
				builder.setPositiveButton(R.string.button_define,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteApk(position, info);
							}
						});
				builder.setNegativeButton(R.string.button_cancle,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				builder.show();
			}
		});
		
		viewCache.mActionTwoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!MyNotificationManager.getMyNotificationManager().isInInstall(info.getPackageName())) {
					File file = new File(info.getApkPath());
					// AndroidUtil.enableInstallAuthorization runs on the file before the install
					// intent is built from it and started.
					AndroidUtil.enableInstallAuthorization(mContext, file);	
					mContext.startActivity(AndroidUtil.getInstallIntent(mContext, file));
				}
			}
		});
		
		if(position < 0) {
			return null;
		}
		
		// Headers mark where each section starts: row 0 for the installed section when that list
		// is non-empty, and the row equal to the installed count for the other section. With no
		// installed entries, row 0 equals that count, so it gets the not-installed header instead.
		// In both headers the text is colored from character 4 to one before the end.
		if (position == 0 && mHasInstallApkInfoList.size()!=0) {
			viewCache.mHeader.setVisibility(mHasInstallApkInfoList.size() > 0 ? View.VISIBLE : View.GONE);
			String headerText = mContext.getResources().getString(R.string.has_install_title, 
					mHasInstallApkInfoList.size());
			viewCache.mHeaderText.setText(setPartTextColor(headerText, 4, headerText.length()-1, R.color.argb_ffff9900));
			
		} else if (position == mHasInstallApkInfoList.size()) {
			viewCache.mHeader.setVisibility(mNoInstallApkInfoList.size() > 0 ? View.VISIBLE : View.GONE);
			String headerText = mContext.getResources().getString(R.string.no_install_title, 
					mNoInstallApkInfoList.size());
			viewCache.mHeaderText.setText(setPartTextColor(headerText, 4, headerText.length()-1, R.color.argb_ffff9900));
			
		} else {
			viewCache.mHeader.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Deletes the file without checking whether delete succeeded, then removes the entry from
	 * whichever list the position falls in, using the same offset rule as getItem. Any exception
	 * is printed and swallowed, and notifyDataSetChanged runs after the try block, so the list
	 * refreshes either way.
	 */
	private void deleteApk(int position, ApkInfo info) {
		try {
			File file = new File(info.getApkPath());
			file.delete();
			if (position < mHasInstallApkInfoList.size()) {
				mHasInstallApkInfoList.remove(position);
			} else {
				mNoInstallApkInfoList.remove(position - mHasInstallApkInfoList.size());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		notifyDataSetChanged();
	}
	
	class ApkListItemViewCache {
		private ImageView mIcon;
		private TextView mName;
		private TextView mSize;
		private TextView mVersion;
		private TextView mDeleteText;
		private Button mDeleteBtn;
		private TextView mInstallText;
		private Button mInstallBtn;
		private View mHeader;
		private TextView mHeaderText;
		
		private View mActionOneView;
		private View mActionTwoView;

		public ApkListItemViewCache(View view) {
			mIcon = (ImageView) view.findViewById(R.id.icon);
			mName = (TextView) view.findViewById(R.id.name);
			mSize = (TextView) view.findViewById(R.id.size);
			mVersion = (TextView) view.findViewById(R.id.version);
			mDeleteText = (TextView) view.findViewById(R.id.actionOne_text);
			mActionOneView = view.findViewById(R.id.actionOneContainer);
			mActionTwoView = view.findViewById(R.id.actionTwoContainer);
			mDeleteBtn = (Button) view.findViewById(R.id.actionOne);
			mInstallBtn = (Button) view.findViewById(R.id.actionTwo);
			mInstallText = (TextView) view.findViewById(R.id.actionTwo_text);
			
			mHeader = view.findViewById(R.id.listHeader);
			mHeaderText = (TextView) view.findViewById(R.id.header_text);
		}
	}
}
