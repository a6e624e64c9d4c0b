/*
 * Supplies the rows of a list of Subject items, each showing a title, an introduction line and an
 * icon loaded through an AsyncImageLoader. Rows are inflated once and then reused, with their
 * child views kept in a holder stored as the row's tag. The busy flag and the first and bottom
 * item positions are only stored here for the caller to set and read. onRecycleBitmap passes the
 * loader the icon URLs of an eight-item window around a position, and onDestroy hands every bitmap
 * back to the loader.
 */
package com.torvatix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.Subject;
import com.torvatix.core.model.pojo.IconPath;
import com.torvatix.utils.Utils;
import com.torvatix.widget.BaseImageView;

import java.util.ArrayList;
import java.util.List;

public class SubjectAdapter extends BaseAdapter {

    private Context mContext;
    private List<Subject> mSubjectList;
    private AsyncImageLoader mAsyncImageLoader;

    // whether the list is scrolling
    private boolean isBusy = false;
    /**
     * Neither this nor bottomItem is read anywhere in the adapter; they only carry values between
     * the caller's setters and getters.
     */
    private int firstItem = 0;
    private int bottomItem = 0;

    /**
     * The handler and dataRequester arguments are not stored, and the list is kept by reference,
     * so later changes to the caller's list are what getCount and getView see.
     */
    public SubjectAdapter(Context context, ArrayList<Subject> data, Handler handler, DataRequestManager dataRequester) {
        mContext = context;
        mSubjectList = data;

        mAsyncImageLoader = new AsyncImageLoader(mContext, true);
    }

    public int getCount() {
        return mSubjectList.size();
    }

    public Object getItem(int position) {
        return mSubjectList.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the list is reordered.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Subject subject = mSubjectList.get(position);

        SubjectListItemViewCache cache = null;
        // A recycled row always carries the holder set at inflation, which is what makes this cast
        // valid.
        if (convertView != null) {
            cache = (SubjectListItemViewCache) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.subject_listview_item, parent, false);
            cache = new SubjectListItemViewCache(convertView);
            convertView.setTag(cache);
        }

        // set subject title
        cache.name.setText(subject.getTitle());

        // set subject introduction;
        if (!TextUtils.isEmpty(subject.getIntroduction())) {
            cache.introduction.setText(Html.fromHtml(subject.getIntroduction()));
        } else {
            String appname[] = subject.getDemoApp();
            if (appname == null) {
                cache.introduction.setText(R.string.app_demo_noname);
            } else if (appname.length <= 1) {
                cache.introduction.setText(R.string.app_demo_noname);
            } else {
                String introduction = appname[0] + " " + appname[1];
                cache.introduction.setText(introduction);
            }
            // The shown text is stored back on the subject, so on the next bind it takes the
            // non-empty branch and goes through Html.fromHtml.
            subject.setIntroduction(cache.introduction.getText().toString());
        }

        // set subject icon
        cache.icon.setTag(subject.getIcon());
        IconPath iconPath = new IconPath();
        if (!TextUtils.isEmpty(subject.getIcon())) {
            iconPath.setIconServerUrl(subject.getIcon());
        } else {
            iconPath.setIconServerUrl(subject.getBannerIcon());
        }
        // A null result leaves the default banner drawable in the view.
        Bitmap bitmap = mAsyncImageLoader.getBitmap(mContext, cache.icon, iconPath, 2);
        if (bitmap == null) {
            cache.icon.setImageBitmap(Utils.readBitMapById(mContext, R.drawable.banner_default, 2));
        }
        return convertView;
    }

    class SubjectListItemViewCache {
        private BaseImageView icon;
        private TextView name;
        private TextView introduction;

        public SubjectListItemViewCache(View base) {
            icon = (BaseImageView) base.findViewById(R.id.subject_icon);
            name = (TextView) base.findViewById(R.id.subject_name);
            introduction = (TextView) base.findViewById(R.id.subject_introduction);
        }
    }

    public void setFirstItem(int firstItem) {
        this.firstItem = firstItem;
    }

    public int getFirstItem() {
        return this.firstItem;
    }

    public void setBottomItem(int bottomItem) {
        this.bottomItem = bottomItem;
    }

    public int getBottomItem() {
        return this.bottomItem;
    }

    public void setIsBusy(boolean isBusy) {
        this.isBusy = isBusy;
    }

    public boolean getIsBusy() {
        return this.isBusy;
    }

    /**
     * 回收ListView可视部分的前后4条数据
     */
    public void onRecycleBitmap(int position) {
        if (mAsyncImageLoader == null) {
            return;
        }
        int num = mAsyncImageLoader.getCacheNum();
        if (num > 8) {
            int i = 0;
            if (position - 4 < 0) {
                i = 0;
            } else {
                i = position - 4;
            }
            int end = i + 8;
            ArrayList<String> list = new ArrayList<String>();
            while (i < end) {
                if (i >= mSubjectList.size()) {
                    break;
                }
                Subject subject = mSubjectList.get(i);
                list.add(subject.getIcon());
                i++;
            }
            mAsyncImageLoader.recycleBitmapByCacheArray(list);
        }
    }

    /**
     * Recycles all of the loader's bitmaps, so this should come after the list stops showing rows.
     */
    public void onDestroy() {
        mAsyncImageLoader.recycleBitmap();
    }

}
