/*
 * Shows the details of one app, taken from the fragment arguments under "appDetail", and lets the
 * user report a problem with it. onCreateView builds the static layout: one empty thumbnail per
 * screenshot slot and a collapsible permission list. onViewCreated fills in the text fields and
 * asks RelatedAppFragment for related apps. Each onResume fills the thumbnails by index and
 * reloads the icon, and onStop recycles the loader's bitmaps. A single Handler is given to
 * ReportDialog and registered with DataRequestManager, and it routes report requests, report
 * results and scroll requests.
 */
package com.torvatix.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.activity.AppScreenshotActivity;
import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.AppDetail;
import com.torvatix.core.model.PermissionInfo;
import com.torvatix.core.model.pojo.IconPath;
import com.torvatix.utils.DateUtils;
import com.torvatix.utils.Utils;
import com.torvatix.widget.BaseImageView;
import com.torvatix.widget.ContractileTextView;
import com.torvatix.widget.ReportDialog;

import java.io.InputStream;
import java.util.ArrayList;

public class AppDetailFragment extends Fragment {
    private DataRequestManager mDataRequester;
    private RelatedAppFragment mRelatedAppFragment;
    /**
     * Read from the arguments in onCreate and dereferenced by almost every method here, so the
     * fragment cannot work without it.
     */
    private AppDetail mAppDetail;
    private Context mContext;
    private RelativeLayout mApplicationRootLayout;
    private TextView mApplicationRootText;
    private ImageView mApplicationRootImg;
    private AsyncImageLoader mAsyncImageLoader;
    private Button mReportBtn;
    private ScrollView mAppDetailScrollView;

    /**
     * Runs on the main thread. It is the only place where report requests and report results meet
     * the fragment, so any new message type from the dialog or the requester must be handled here.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String typeString;
            String contentString;
            switch (msg.what) {
                // Expects the bundle to hold "type" and "message" strings, and sends them together
                // with this app's id and version name.
                case DataRequestManager.APP_DETAIL_REPORT_POPWINDOW_MESSAGE:
                    Bundle data = msg.getData();
                    typeString = data.getString("type");
                    contentString = data.getString("message");
                    mDataRequester.sendReport(mAppDetail.getAppId(), mAppDetail.getVersionName(),
                            typeString, contentString);
                    break;

                case DataRequestManager.MESSAGE_SEND_REPORT:
                    mangeReport(msg);
                    break;
                // This arrives as a queued message, so the scroll runs after the click handler
                // that made the permission text visible has returned.
                case DataRequestManager.APP_DETAIL_SCROLLVIEW_SCROLL_DOWN:
                    if (mAppDetailScrollView != null) {
                        mAppDetailScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns a fragment without arguments. The caller must set a bundle containing "appDetail"
     * before it is created, because onCreate reads getArguments() with no null check.
     */
    public static AppDetailFragment newInstance() {
        return new AppDetailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // The requester is registered with the handler before any request is made, so
        // MESSAGE_SEND_REPORT replies can reach it.
        mDataRequester = new DataRequestManager(mContext);
        mDataRequester.register(mHandler);
        mAsyncImageLoader = new AsyncImageLoader(mContext,true);
        mAppDetail = getArguments().getParcelable("appDetail");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.app_detail_fragment, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViewData(view);
        // The related-app fragment is found by id through the fragment manager, so the layout must
        // contain R.id.related_app_fragment, or the cast result is null and the next call fails.
        mRelatedAppFragment = (RelatedAppFragment) getFragmentManager().findFragmentById(
                R.id.related_app_fragment);
        mRelatedAppFragment.requestRelatedAppList(mAppDetail.getAppId());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops queued report and scroll messages so none of them runs against a view that has
        // been destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because onStop recycles the loader's bitmaps, so the icon and
        // screenshots have to be requested again.
        requestAppIcon();
        requestAppScreenshot();
    }

    @Override
    public void onStop() {
        if (mAsyncImageLoader != null) {
            mAsyncImageLoader.recycleBitmap();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mAsyncImageLoader.recycleBitmap();
        super.onDestroy();
    }

    /**
     * Only creates views and listeners here. Filling the thumbnails is left to
     * requestAppScreenshot, which finds them by child index, so the two methods must create and
     * read the same number of children in the same order.
     */
    private void initView(View v) {
        ((ContractileTextView)v.findViewById(R.id.app_description)).setMinLines(6);

        mReportBtn = (Button) v.findViewById(R.id.report_quickly);
        mReportBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportDialog reportDialog = new ReportDialog(mContext, mHandler);
                Dialog dialog = reportDialog.CreateReportDialog();
                dialog.show();
            }
        });
        mApplicationRootLayout = (RelativeLayout) v.findViewById(R.id.application_root_layout);
        // The permission section is hidden when the list is null or empty. Both cases leave
        // nothing to show.
        if (mAppDetail.getPermissionInfos() == null) {
            mApplicationRootLayout.setVisibility(View.GONE);
        }
        if (mAppDetail.getPermissionInfos() != null
                && mAppDetail.getPermissionInfos().size() == 0) {
            mApplicationRootLayout.setVisibility(View.GONE);
        }
        mApplicationRootText = (TextView) v.findViewById(R.id.application_root_text);
        mApplicationRootImg = (ImageView) v.findViewById(R.id.application_root_image);
        mAppDetailScrollView = (ScrollView) v.findViewById(R.id.app_detail_scroolview);

        mApplicationRootLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                   // Toggles the permission text. When it is hidden, the list is built fresh from
                   // mAppDetail, the arrow becomes "up" and a scroll to the bottom is queued. When
                   // it is visible, the text is hidden and the arrow becomes "down".
                   if(mAppDetail.getPermissionInfos() != null && !mAppDetail.getPermissionInfos().isEmpty()){
                    if (mApplicationRootText.getVisibility() == View.GONE) {
                        mApplicationRootText.setVisibility(View.VISIBLE);
                        mApplicationRootText.setText(toPermissionInfo(mAppDetail));
                        mApplicationRootImg.setBackgroundResource(R.drawable.up);
                        Message message=Message.obtain();
                        message.what=DataRequestManager.APP_DETAIL_SCROLLVIEW_SCROLL_DOWN;
                        mHandler.sendMessage(message);
                    } else if (mApplicationRootText.getVisibility()==View.VISIBLE){
                        mApplicationRootText.setVisibility(View.GONE);
                        mApplicationRootImg.setBackgroundResource(R.drawable.down);
                    }
                }
            }
        });
        // Tapping the expanded text also collapses it, the same as the second branch of the toggle
        // above.
        mApplicationRootText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mApplicationRootText.setVisibility(View.GONE);
                mApplicationRootImg.setBackgroundResource(R.drawable.down);

            }
        });

        LinearLayout appScreenshotLayout = (LinearLayout) v.findViewById(R.id.app_screenshot);
        if (appScreenshotLayout != null) {
            String[] screenshot = mAppDetail.getScreenshot();
            String[] tpScreenshot = mAppDetail.getTpScreenshot();
            if (screenshot == null && tpScreenshot == null) {
                // no screenshots: hide the screenshot strip
                v.findViewById(R.id.app_screenshot_scroll_view).setVisibility(View.GONE);
            } else {
                // Three thumbnails fit across the screen with a 5:3 height-to-width ratio. For
                // example, a 1080 px wide screen at 480 dpi gives padding 12 and width round((1080
                // − 84) / 3) = 332. The height is then round(1660 / 3.0) = 553.
                int padding = dipToPx(4);
                int screenshotWidth = Math.round((getResources().getDisplayMetrics().widthPixels - dipToPx(28)) / 3.0F);
                int scerrenshotHeight =
                        Math.round(screenshotWidth * 5 / 3.0F);

                // A listener is attached only when the primary screenshot array is non-empty.
                // Thumbnails built only from the tp array get a null listener, so a tap opens
                // nothing.
                OnClickListener onClickListener = null;
                if (mAppDetail.getScreenshot() != null
                        && mAppDetail.getScreenshot().length > 0) {
                    onClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, AppScreenshotActivity.class);
                            // The index comes from the tag under R.string.app_name set in the loop
                            // below. Both URL arrays are passed so the viewer has the same data.
                            intent.putExtra("position", ((Integer) v.getTag(R.string.app_name)).intValue());
                            intent.putExtra("screenshot", mAppDetail.getScreenshot());
                            intent.putExtra("tpScreenshot", mAppDetail.getTpScreenshot());
                            startActivity(intent);
                        }
                    };
                }

                int count = 0;
                if (screenshot != null) {
                    count = screenshot.length;
                }
                int tpCount = 0;
                if (tpScreenshot != null) {
                    tpCount = tpScreenshot.length;
                }
                // One thumbnail is made for each index of the longer array, so with 3 primary and
                // 5 tp URLs there are 5 views.
                count = Math.max(count, tpCount);
                for (int i = 0; i < count; i++) {
                    BaseImageView iv = new BaseImageView(mContext);
                    iv.setTag(R.string.app_name, i);
                    iv.setOnClickListener(onClickListener);

                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    LayoutParams lp = new LayoutParams(screenshotWidth, scerrenshotHeight);
                    // The gap goes between thumbnails only, so the last one has no right margin.
                    lp.rightMargin = (i + 1 != count) ? padding : 0;

                    iv.setLayoutParams(lp);
                    appScreenshotLayout.addView(iv);
                }
                v.findViewById(R.id.app_screenshot_scroll_view).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each field is filled only if its view exists in the layout, so a layout without one of these
     * ids still works.
     */
    private void initViewData(View v) {
        View textView = v.findViewById(R.id.app_name);
        if (textView != null) {
            ((TextView) textView).setText(mAppDetail.getName());
        }

        textView = v.findViewById(R.id.app_size);
        if (textView != null) {
            ((TextView) textView).setText(String.format("%.2f MB",
                    mAppDetail.getSize() / 1024.0F / 1024.0F));
        }

        RatingBar ratingBar = (RatingBar) v.findViewById(R.id.rank_ratingbar);
        // The rating is left unchanged when there is no star info.
        if (ratingBar != null && mAppDetail != null && mAppDetail.getDetailStarsInfo() != null) {
            ratingBar.setRating(mAppDetail.getDetailStarsInfo().getLevel());
        }

        textView = v.findViewById(R.id.app_version);
        if (textView != null) {
            ((TextView) textView).setText(mAppDetail.getVersionName());
        }

        textView = v.findViewById(R.id.app_provider);
        if (textView != null) {
            ((TextView) textView).setText(mAppDetail.getProvider());
        }

        textView = v.findViewById(R.id.app_download_times);
        if (textView != null) {
            int downloadTimes = mAppDetail.getDownloadTime();
            ((TextView) textView).setText(Utils.getDownloadTimes(mContext, downloadTimes));
        }

        textView = v.findViewById(R.id.app_update_time);
        if (textView != null) {
            ((TextView) textView).setText(DateUtils.format(mAppDetail.getUpdateTime(),
                    "yyyy-MM-dd"));
        }

        textView = v.findViewById(R.id.app_description);
        // Literal "<br>" tags and empty "<p>&nbsp;</p>" paragraphs are removed before HTML
        // parsing. A null or empty description leaves the view untouched.
        if (textView != null&&!TextUtils.isEmpty(mAppDetail.getDescription())) {
            String appDescription = mAppDetail.getDescription();
            appDescription=appDescription.replace("<br>", "");
            appDescription = appDescription.replace("<p>&nbsp;</p>", "");
            ((ContractileTextView) textView).setText(Html.fromHtml(appDescription));
        }
    }

    /**
     * Sends both icon URLs to the loader with type 1. The view is tagged with the primary icon URL
     * before the request. When getBitmap returns null, the default app icon is shown instead.
     */
    private void requestAppIcon() {
        IconPath iconPath = new IconPath();
        iconPath.setIconServerUrl(mAppDetail.getIcon());
        iconPath.setTpIconServerUrl(mAppDetail.getTpIcon());

        BaseImageView appIcon = (BaseImageView) getView().findViewById(R.id.app_icon);
        appIcon.setTag(mAppDetail.getIcon());

        Bitmap bitmap = mAsyncImageLoader.getBitmap(mContext, appIcon, iconPath, 1);

        if (bitmap == null) {
            appIcon.setImageResource(R.drawable.ic_list_app_default);
        }
    }

    /**
     * Goes through the same index range as initView, using the longer of the two arrays. It fills
     * child i with an IconPath holding position i and whichever URLs exist at that index, and
     * requests it with type 2.
     */
    private void requestAppScreenshot() {
        String[] screenshot = mAppDetail.getScreenshot();
        String[] tpScreenshot = mAppDetail.getTpScreenshot();
        if (screenshot != null || tpScreenshot != null) {
            ViewGroup layout = (ViewGroup) getView().findViewById(R.id.app_screenshot);
            int screenshotLength = (screenshot == null) ? 0 : screenshot.length;
            int tpscreenshotLength = (tpScreenshot == null) ? 0 : tpScreenshot.length;
            int length = Math.max(screenshotLength, tpscreenshotLength);

            for (int i = 0; i < length; i++) {
                IconPath iconPath = new IconPath();
                iconPath.setPosition(i);
                if (screenshot != null && i < screenshotLength) {
                    iconPath.setIconServerUrl(screenshot[i]);
                }
                if (tpScreenshot != null && i < tpscreenshotLength) {
                    iconPath.setTpIconServerUrl(tpScreenshot[i]);
                }

                BaseImageView appIcon = (BaseImageView) layout.getChildAt(i);
                // The tag is the primary URL when one exists at this index, and otherwise the tp
                // URL.
                appIcon.setTag((screenshot != null && i < screenshotLength) ? screenshot[i] : tpScreenshot[i]);
                Bitmap bitmap = mAsyncImageLoader.getBitmap(mContext, appIcon, iconPath,
                        2);

                if (bitmap == null) {
                    // When the loader returns nothing, a down-sampled default screenshot is shown
                    // instead.
                    appIcon.setImageBitmap(readBitMap(mContext, R.drawable.screenshot_default));
                }
            }
        }
    }



    /**
     * Scales by densityDpi / 160. At 480 dpi, 4 dip gives round(1920 / 160) = 12 px, and 28 dip
     * gives 84 px.
     */
    private int dipToPx(int dip) {
        return Math.round(getResources().getDisplayMetrics().densityDpi * dip / 160f);
    }

    /**
     * Builds a numbered list, one entry per line. The number advances only when an entry is
     * appended, so the titles A, "B", A give "1.A\n2.B\n". The caller makes sure the list is
     * non-null and non-empty.
     */
    private String toPermissionInfo(AppDetail appDetail) {
        int count = 1;
        String permisssMsg = "";
        ArrayList<PermissionInfo> permissionInfolist;
        permissionInfolist = appDetail.getPermissionInfos();
        for (int i = 0; i < permissionInfolist.size(); i++) {
            PermissionInfo permissionInfo = permissionInfolist.get(i);

            // Titles starting with a double quote lose their first and last character before
            // display, so "\"Camera\"" is listed as "1.Camera". A title is skipped when its
            // shown text already appears anywhere in the built string, so a title contained in
            // an earlier one is dropped too. Every title must be non-empty, or charAt(0) throws.
            if (permissionInfo.getTitle().charAt(0) == '"') {
                if (!permisssMsg.contains(permissionInfo.getTitle().subSequence(1,
                        permissionInfo.getTitle().length() - 1))) {
                    permisssMsg =
                            permisssMsg
                                    + count
                                    + "."
                                    + permissionInfo.getTitle().subSequence(1,
                                            permissionInfo.getTitle().length() - 1) + "\n";
                    count++;
                }
            } else {
                if (!permisssMsg.contains(permissionInfo.getTitle())) {
                    permisssMsg = permisssMsg + count + "." + permissionInfo.getTitle() + "\n";
                    count++;
                }

            }

        }
        return permisssMsg;
    }

    /**
     * A status of 0 shows the success toast. So does a missing "status" key, because 0 is the
     * default. Any other value shows the failure toast.
     */
    private void mangeReport(Message msg) {
        Bundle data = msg.getData();
        int status = data.getInt("status", 0);
        switch (status) {
            case 0:
                if (mContext != null) {
                    Toast.makeText(mContext, R.string.report_success, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                if (mContext != null) {
                    Toast.makeText(mContext, R.string.report_failed, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    /**
     * Decodes a resource at half width and half height (inSampleSize 2) in RGB_565. That is a
     * quarter of the pixels at two bytes each, which keeps the placeholder bitmaps small.
     */
    public Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();

        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inSampleSize =2;
        InputStream is = context.getResources().openRawResource(resId);
        return BitmapFactory.decodeStream(is, null, opt);
    }
}
