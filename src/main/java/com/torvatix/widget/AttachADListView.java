/*
 * A ListView with helpers that manage a banner header. Each helper forwards to the
 * AdvertisementView passed in, so the list itself holds no header state.
 */
package com.torvatix.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.torvatix.core.model.Advertisement;
import com.torvatix.core.model.FeaturedInfo;

import java.util.ArrayList;

public class AttachADListView extends ListView {

    View.OnTouchListener mGestureListener;

    public AttachADListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fading edges are turned off only when the view is built from XML attributes; the other
        // two constructors keep the default.
        setFadingEdgeLength(0);
    }
    public AttachADListView(Context context) {
        super(context);
    }

    public AttachADListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Forwards straight to updateHeaderView with no null check, unlike the two setters below.
     */
    public void changeHeadView(AdvertisementView headerView, ArrayList<Drawable> bannerDrawableList,
            ArrayList<Advertisement> listAD, int adInterval, ArrayList<FeaturedInfo> featuredInfos) {
        headerView.updateHeaderView(bannerDrawableList, listAD, adInterval, featuredInfos);
    }

    public void setDefaultHeaderView(AdvertisementView headerView, View.OnClickListener listener) {
        if (headerView != null) {
            headerView.setDefaultHeaderView(listener);
        }
    }

    public void setLoadingHeaderView(AdvertisementView headerView) {
        if (headerView != null) {
            headerView.setLoadingHeaderView();
        }
    }

    /**
     * Defers entirely to ListView's own interception logic.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

}
