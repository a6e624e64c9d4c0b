/*
 * Flow layout that places children left to right and wraps to a new row when the next child would
 * pass the layout's width, keeping at most ROW rows. onMeasure measures each child at its natural
 * size, removes children past the last row, and sets the height from the row count. onLayout
 * repeats the same wrapping with the measured widths to place the children. While isFirstMeasure
 * is set, mPosition counts the children placed; callers can read and reset both.
 */
package com.torvatix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class LineBreakLayout extends ViewGroup{

	private static final int ROW = 4;
	private static final int VIEW_MERGIN = 14;
	private boolean isFirstMeasure = true;
	private int mPosition = 0;
	
	public LineBreakLayout(Context context) {
		super(context);
	}
	
	public LineBreakLayout(Context context,AttributeSet atts){
		super(context, atts);
	}
	
	public LineBreakLayout(Context context,AttributeSet attrs,int defStyle){
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
		int realMeasureHeight = 0; 
		int childCount = getChildCount();
		int row = 0;
		int currentRowWidth = 0;
		ArrayList<ChildView> childsList = new ArrayList<LineBreakLayout.ChildView>();
		
		for (int i = 0; i < childCount; i++){
			View childView = getChildAt(i);
			if(row > (ROW-1)){
				removeView(childView);//超出4行不再添加子控件
				continue;
			}
			if (childView.getVisibility() == View.GONE){
				continue;
			}
			// measure(0,0) is UNSPECIFIED in both directions, so each child reports its natural
			// size.
			childView.measure(0,0);
			int measuredChildWidth = 0;
			if(isFirstMeasure){
				measuredChildWidth = childView.getMeasuredWidth(); 
			}else{
				measuredChildWidth = childView.getMeasuredWidth();
			}
			int measuredChildHeight = childView.getMeasuredHeight(); 
			currentRowWidth += measuredChildWidth;
			// Every row is taken as tall as the current child: row r ends at (14 + h) * r + h, so
			// h 40 on row 1 gives 94.
			realMeasureHeight = (VIEW_MERGIN + measuredChildHeight)*row + measuredChildHeight;
			// The child overflows this row: earlier members get their recorded width as minimum
			// width and are remeasured, then the child starts the next row.
			if(currentRowWidth > selfWidth){
				int childRowNo = childsList.size();
				// A first child wider than the layout overflows an empty row.
				int minAverageMargin = childRowNo == 0 ? 0 : (selfWidth - (currentRowWidth - measuredChildWidth))/childRowNo;
				for (ChildView child : childsList) {
					View childview = child.getview();
					childview.setMinimumWidth(child.getWidth());
					childview.measure(0,0);
				}
				childsList.clear();
				currentRowWidth = measuredChildWidth;
				row++ ;
				// Wrapping past the fourth row removes the child instead of placing it.
				if(row > (ROW-1)){
					removeView(childView);
					continue;
				}
				realMeasureHeight = (VIEW_MERGIN + measuredChildHeight)*row + measuredChildHeight;
				childsList.add(new ChildView(childView, measuredChildWidth));
				if(isFirstMeasure){
					mPosition ++;
				}
			}else{
				childsList.add(new ChildView(childView, measuredChildWidth));
				if(isFirstMeasure){
					mPosition ++;
				}
			}
			// 最后一个子View
			if(i == (childCount -1)){
				int childRowNo = childsList.size();
				int minAverageMargin = (selfWidth - currentRowWidth)/childRowNo;
				for (ChildView child : childsList) {
					View childview = child.getview();
					childview.setMinimumWidth(child.getWidth());
					childview.measure(0,0);
				}
				childsList.clear();
			}
		}
		if(childCount > 0){
			isFirstMeasure = false;
		}
		setMeasuredDimension(selfWidth, realMeasureHeight);
	}
	
	public void setFirstMeasure(boolean isfirst){
		isFirstMeasure = isfirst;
	}
	
	/**
	 * Pairs a child with the width measured when it joined the current row.
	 */
	private class ChildView{
		private View mView;
		private int mWidth;
		
		public ChildView(View view ,int width){
			this.mView = view;
			this.mWidth = width;
		}
		
		private View getview(){
			return mView;
		}
		
		private int getWidth(){
			return mWidth;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		int currentLineWidth = 0;
		int selfWidth = r - l;
		int row = 0;
		for (int i = 0; i < childCount; i++){
			View childView = getChildAt(i);
			if (childView.getVisibility() == View.GONE){
				continue;
			}
			int width = childView.getMeasuredWidth();
			int height = childView.getMeasuredHeight(); 
			currentLineWidth += width;
			int left = currentLineWidth;
			// Same row arithmetic as in onMeasure; top is the row's bottom edge, so the child
			// spans top - height to top.
			int top = (VIEW_MERGIN + height)*row + height;
			// Example: width 300 with children 120 wide: the first two end at 120 and 240, and the
			// third would end at 360, so it moves to 0–120 on the next row.
			if(left > selfWidth){
				left = width;
				currentLineWidth = width;
				row ++;
				top = (VIEW_MERGIN + height)*row + height;
			}
			childView.layout(left - width, top - height, left, top);
		}
	}
	
	public int getPosition(){
		return mPosition;
	}
	
	public void setPosition(int position){
		mPosition = position;
	}
}
