package com.torvatix.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.model.pojo.IconPath;

@SuppressLint("DrawAllocation")
public class BaseImageView extends ImageView {
	
	private Context mContext;
	
	private AsyncImageLoader mAsyncImageLoader;

	public static final String TAG = "BaseImageView";
	
	public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }
	
	public BaseImageView(Context context) {
        super(context);
        this.mContext = context;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	try
    	{
        super.onDraw(canvas);
    	} catch(Exception exception) {
            Log.e(TAG, "trying to use a recycled bitmap");
             
            String icon = getTag().toString();
            if (icon.contains("http://")) {
            	if (mAsyncImageLoader == null)
            	{
            		// Created on the first failed draw and kept for later ones.
            		mAsyncImageLoader = new AsyncImageLoader(mContext, true);
            	}
            	IconPath iconPath = new IconPath();
            	iconPath.setIconServerUrl(icon.substring(icon.indexOf("http://")));
            	mAsyncImageLoader.getBitmap(mContext, this, iconPath, 1);
			}
        }
    }

}
