/*
 * Shows a list of strings, each row with a radio button, and keeps at most one choice.
 * selectedRadio holds the chosen position, starting from the caller's default, and
 * getSelectPosition returns it. Tapping a row unchecks the checked radios among the list's current
 * child rows, checks the tapped one and records its position.
 */
package com.torvatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torvatix.R;

import java.util.ArrayList;

public class RadioChoiceAdapter extends BaseAdapter 
{
	private ArrayList<String> mList = new ArrayList<String>();
	private Context mContext;
	/**
	 * A value of -1 means nothing is chosen.
	 */
	private int selectedRadio = -1;


	public RadioChoiceAdapter(Context mContext, ArrayList<String> mList,
			int defSelectPosition) 
	{
		super();
		this.mContext = mContext;
		this.mList = mList;
		this.selectedRadio = defSelectPosition;
	}

	public View getView(final int position, View convertView, final ViewGroup parent) 
	{
		// A holder is created on every call but used only when a new row is inflated; reused rows
		// take theirs from the tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.report_list_item, null);

			holder.tittle = (TextView) convertView.findViewById(R.id.text);

			convertView.setTag(holder);
		}
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tittle.setText(mList.get(position));
		final RadioButton radioBtn = (RadioButton) convertView.findViewById(R.id.radiobutton);
		// The check state is set on every bind from selectedRadio, so recycled rows never keep a
		// stale check. The Boolean tag mirrors that state for setRadioDisChecked.
		if (position != selectedRadio) 
		{
			radioBtn.setChecked(false);
			radioBtn.setTag(false);
		} 
		else 
		{
			radioBtn.setChecked(true);
			radioBtn.setTag(true);
		}

		convertView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Assumes the radio is the second child of the row's root view, both here and in
				// setRadioDisChecked.
				setRadioDisChecked(parent);

				((RadioButton) ((ViewGroup) v).getChildAt(1)).setChecked(true);
				((RadioButton) ((ViewGroup) v).getChildAt(1)).setTag(true);
				selectedRadio = position;
			}
		});

		return convertView;
	}

	public int getCount()
	{
		return mList.size();
	}

	public Object getItem(int position) 
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Walks only the row views the list currently holds and clears those tagged true. Rows off
	 * screen get their state from selectedRadio on their next bind. It does nothing while
	 * selectedRadio is still -1.
	 */
	private void setRadioDisChecked(ViewGroup showViews)
	{
		if (selectedRadio >= 0 && showViews != null && showViews.getChildCount() >= 1) 
		{
			for (int i = 0; i < showViews.getChildCount(); i++) 
			{
				RadioButton checedBtn = (RadioButton) ((ViewGroup) showViews.getChildAt(i)).getChildAt(1);
				if (checedBtn.getTag() != null && (Boolean) checedBtn.getTag()) 
				{
					checedBtn.setChecked(false);
					checedBtn.setTag(false);
				}
			}
		}
	}

	public int getSelectPosition() 
	{
		return selectedRadio;
	}

	public class ViewHolder 
	{
		public TextView tittle;
		public RadioButton button;
	}

}
