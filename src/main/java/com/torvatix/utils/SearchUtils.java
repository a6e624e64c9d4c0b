/*
 * Stores up to four recent search keywords in the default SharedPreferences under four keys, with
 * FOUR_RECENT holding the newest and FIRST_RECENT the oldest. The singleton holds no state of its
 * own; both methods read and write the preferences directly, so the keywords persist across
 * instances and restarts.
 */
package com.torvatix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class SearchUtils {
    public static final String TAG = "SearchUtils";

    private static SearchUtils mInstance;

    private SearchUtils() {

    }

    /**
     * Synchronized so that two threads cannot each create an instance.
     */
    public synchronized static SearchUtils getUtils() {
        if (mInstance == null) {
            mInstance = new SearchUtils();
        }
        return mInstance;
    }

    /**
     * Puts the new keyword in FOUR_RECENT and shifts older ones one slot toward FIRST_RECENT. The
     * shift stops at the first empty slot, so history fills from the newest end.
     */
    public void setRecentSearchKeywords(Context context, String keyword) {
        SharedPreferences sp = Utils.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // save the keyword to SharedPreferences.

        // read saved keywords value
        String secend = sp.getString(Constant.RECENT_SEARCH_KEYWORDS.SECEND_RECENT, "");
        String third = sp.getString(Constant.RECENT_SEARCH_KEYWORDS.THIRD_RECENT, "");
        String four = sp.getString(Constant.RECENT_SEARCH_KEYWORDS.FOUR_RECENT, "");

        // An empty newest slot means there is no history yet, so the keyword just fills it. If
        // FOUR_RECENT already equals the keyword, no branch matches and nothing is written.
        if (four.equals("")) {
            editor.putString(Constant.RECENT_SEARCH_KEYWORDS.FOUR_RECENT, keyword);
            editor.apply();
        } else if (!four.equals("") && !four.equals(keyword) && third.equals("")) {
            editor.putString(Constant.RECENT_SEARCH_KEYWORDS.FOUR_RECENT, keyword);
            editor.putString(Constant.RECENT_SEARCH_KEYWORDS.THIRD_RECENT, four);
            editor.apply();
        } else if (!four.equals("") && !four.equals(keyword) && !third.equals("")) {
            // A keyword already in THIRD_RECENT swaps places with the newest instead of shifting,
            // so it is not stored twice; for example, newest-first [b, a, c] with keyword a
            // becomes [a, b, c].
            if (third.equals(keyword)) {
                editor.putString(Constant.RECENT_SEARCH_KEYWORDS.FOUR_RECENT, keyword);
                editor.putString(Constant.RECENT_SEARCH_KEYWORDS.THIRD_RECENT, four);
                editor.apply();
            } else if (!third.equals(keyword) && secend.equals("")) {
                editor.putString(Constant.RECENT_SEARCH_KEYWORDS.FOUR_RECENT, keyword);
                editor.putString(Constant.RECENT_SEARCH_KEYWORDS.THIRD_RECENT, four);
                editor.putString(Constant.RECENT_SEARCH_KEYWORDS.SECEND_RECENT, third);
                editor.apply();
            } else if (!third.equals(keyword) && !secend.equals("") && secend.equals(keyword)) {
                editor.putString(Constant.RECENT_SEARCH_KEYWORDS.FOUR_RECENT, keyword);
                editor.putString(Constant.RECENT_SEARCH_KEYWORDS.THIRD_RECENT, four);
                editor.putString(Constant.RECENT_SEARCH_KEYWORDS.SECEND_RECENT, third);
                editor.apply();
            } else {
                // Otherwise every slot shifts down one and the old oldest drops out. This also
                // removes a keyword that was only in FIRST_RECENT: [b, c, d, a] with keyword a
                // becomes [a, b, c, d].
                editor.putString(Constant.RECENT_SEARCH_KEYWORDS.FOUR_RECENT, keyword);
                editor.putString(Constant.RECENT_SEARCH_KEYWORDS.THIRD_RECENT, four);
                editor.putString(Constant.RECENT_SEARCH_KEYWORDS.SECEND_RECENT, third);
                editor.putString(Constant.RECENT_SEARCH_KEYWORDS.FIRST_RECENT, secend);
                editor.apply();
            }
        }
    }

    public ArrayList<String> getRecentSearchKeywords(Context context) {
        ArrayList<String> keyWords = new ArrayList<String>();
        SharedPreferences sp = Utils.getDefaultSharedPreferences(context);
        String first = sp.getString(Constant.RECENT_SEARCH_KEYWORDS.FIRST_RECENT, "");
        String secend = sp.getString(Constant.RECENT_SEARCH_KEYWORDS.SECEND_RECENT, "");
        String third = sp.getString(Constant.RECENT_SEARCH_KEYWORDS.THIRD_RECENT, "");
        String four = sp.getString(Constant.RECENT_SEARCH_KEYWORDS.FOUR_RECENT, "");

        // Returned newest first, with empty slots skipped, so the list holds zero to four entries.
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
