package com.torvatix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class SearchUtils {
    public static final String TAG = "SearchUtils";

    private static SearchUtils mInstance;

    private SearchUtils() {

    }

    public synchronized static SearchUtils getUtils() {
        if (mInstance == null) {
            mInstance = new SearchUtils();
        }
        return mInstance;
    }

    public void setRecentSearchKeywords(Context context, String keyword) {
        SharedPreferences sp = Utils.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // save the keyword to SharedPreferences.

        // read saved keywords value
        String secend = sp.getString("search_secend_keywords", "");
        String third = sp.getString("search_third_keywords", "");
        String four = sp.getString("search_four_keywords", "");

        if (four.equals("")) {
            editor.putString("search_four_keywords", keyword);
            editor.apply();
        } else if (!four.equals("") && !four.equals(keyword) && third.equals("")) {
            editor.putString("search_four_keywords", keyword);
            editor.putString("search_third_keywords", four);
            editor.apply();
        } else if (!four.equals("") && !four.equals(keyword) && !third.equals("")) {
            if (third.equals(keyword)) {
                editor.putString("search_four_keywords", keyword);
                editor.putString("search_third_keywords", four);
                editor.apply();
            } else if (!third.equals(keyword) && secend.equals("")) {
                editor.putString("search_four_keywords", keyword);
                editor.putString("search_third_keywords", four);
                editor.putString("search_secend_keywords", third);
                editor.apply();
            } else if (!third.equals(keyword) && !secend.equals("") && secend.equals(keyword)) {
                editor.putString("search_four_keywords", keyword);
                editor.putString("search_third_keywords", four);
                editor.putString("search_secend_keywords", third);
                editor.apply();
            } else {
                editor.putString("search_four_keywords", keyword);
                editor.putString("search_third_keywords", four);
                editor.putString("search_secend_keywords", third);
                editor.putString("search_first_keywords", secend);
                editor.apply();
            }
        }
    }

    public ArrayList<String> getRecentSearchKeywords(Context context) {
        ArrayList<String> keyWords = new ArrayList<String>();
        SharedPreferences sp = Utils.getDefaultSharedPreferences(context);
        String first = sp.getString("search_first_keywords", "");
        String secend = sp.getString("search_secend_keywords", "");
        String third = sp.getString("search_third_keywords", "");
        String four = sp.getString("search_four_keywords", "");

        if (!four.equals("")) {
            keyWords.add(four);
        }
        if (!third.equals("")) {
            keyWords.add(third);
        }
        if (!secend.equals("")) {
            keyWords.add(secend);
        }
        if (!first.equals("")) {
            keyWords.add(first);
        }
        return keyWords;
    }

}
