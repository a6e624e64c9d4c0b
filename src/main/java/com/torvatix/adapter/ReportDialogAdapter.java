/*
 * Lays out a flat list of report reasons two per row, each with a tick box, and records ticked
 * reasons in a map keyed by row and column. getView fills a row's two labels from list entries
 * position*2 and position*2+1 and restores their ticks from the map. The click listener flips a
 * tick and adds or removes its map entry. getReportTypeToString joins the ticked labels with
 * commas, and onDestory clears them.
 */
package com.torvatix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvatix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReportDialogAdapter extends BaseAdapter {

    private ArrayList<String> mList = new ArrayList<String>();

    /**
     * Ticked reasons: the key is the row index followed by the column digit, so row 3 column 2 is
     * 32, and the value is that column's label.
     */
    private HashMap<String,String> map = new HashMap<String,String>();
    private Context mContext;

    public ReportDialogAdapter(Context mContext, ArrayList<String> mList) {
        this.mContext = mContext;
        this.mList = mList;
    }

    @Override
    public int getCount() {
        // Two labels per row with integer division: 6 labels give 3 rows, while 5 labels give 2
        // and the fifth label gets no row.
        return mList.size() / 2;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row index rather than a label.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_report_item, null);
            holder.mItemReportTypeOne = (TextView) convertView.findViewById(R.id.report_content1);
            holder.mItemReportTypeTwo = (TextView) convertView.findViewById(R.id.report_content2);
            holder.mCheckBoxOne = (ImageView) convertView.findViewById(R.id.radiobutton1);
            holder.mCheckBoxTwo = (ImageView) convertView.findViewById(R.id.radiobutton2);
            holder.mLinearLayoutOne = (LinearLayout) convertView.findViewById(R.id.linerlayout_one);
            holder.mLinearLayoutTwo = (LinearLayout) convertView.findViewById(R.id.linerlayout_two);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Row 2 shows list entries 4 and 5.
        holder.mItemReportTypeOne.setText(mList.get(position * 2));
        holder.mItemReportTypeTwo.setText(mList.get(position * 2 + 1));
        // A recycled row shows the ticks recorded for this row, keyed as in the listener.
        holder.mCheckBoxOne.setSelected(map.containsKey("" + position + 1));
        holder.mCheckBoxTwo.setSelected(map.containsKey("" + position + 2));
        // New listeners replace those of a recycled view, so clicks act on this row's index and
        // keys.
        holder.mLinearLayoutOne.setOnClickListener(new CheckBoxOnClickListener(holder, 1, position));
        holder.mLinearLayoutTwo.setOnClickListener(new CheckBoxOnClickListener(holder, 2, position));

        return convertView;
    }

    class ViewHolder {
        private TextView mItemReportTypeOne;
        private ImageView mCheckBoxOne;
        private LinearLayout mLinearLayoutOne;
        private TextView mItemReportTypeTwo;
        private ImageView mCheckBoxTwo;
        private LinearLayout mLinearLayoutTwo;
    }

    /**
     * Toggles one tick box of one row; column 1 is the left box and column 2 the right.
     */
    class CheckBoxOnClickListener implements View.OnClickListener {
        private int column;
        private ViewHolder holder;
        private int itemPosition;
        private String key;

        public CheckBoxOnClickListener(ViewHolder holder, int column, int itemPosition) {
            this.holder = holder;
            this.column = column;
            this.itemPosition = itemPosition;
            // The parts are joined as text, not added: row 12 column 1 gives 121.
            this.key = "" + itemPosition + column;
        }

        @Override
        public void onClick(View v) {
            switch (column) {
                case 1:
                    // The box's selected state decides the toggle; the map entry is then removed
                    // or set to the label at index row*2 for column 1, or row*2+1 for column 2.
                    if (holder.mCheckBoxOne.isSelected()) {
                        holder.mCheckBoxOne.setSelected(false);
                        map.remove(key);
                    } else {
                        holder.mCheckBoxOne.setSelected(true);
                        map.put(key, mList.get(itemPosition * 2));
                    }
                    break;
                case 2:
                    if (holder.mCheckBoxTwo.isSelected()) {
                        holder.mCheckBoxTwo.setSelected(false);
                        map.remove(key);
                    } else {
                        holder.mCheckBoxTwo.setSelected(true);
                        map.put(key, mList.get(itemPosition * 2 + 1));
                    }
                    break;
            }

        }
    }

    /**
     * Joins the ticked labels with commas in HashMap iteration order, which need not follow the
     * row order; returns an empty string when nothing is ticked.
     */
    public String getReportTypeToString() {

        String reportTypeString = "";
        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();

        while (iter.hasNext()) {
            if(!TextUtils.isEmpty(reportTypeString)){
                reportTypeString += ",";
            }
            Map.Entry<String, String> entry = iter.next();
            reportTypeString += entry.getValue();
        }

        return reportTypeString;
    }

    /**
     * Drops all ticks, so a later getReportTypeToString returns an empty string.
     */
    public void onDestory() {
        map.clear();
    }
}
