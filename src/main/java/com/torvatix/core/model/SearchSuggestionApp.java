/*
 * Parcelable search-suggestion entry holding a local id, an app id and a display name.
 * writeToParcel writes them as long, long, String. CREATOR reads the same sequence back into a new
 * instance through the setters. JSON_ARRAY_NAME names the array suggestions are read from.
 */
package com.torvatix.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchSuggestionApp implements Parcelable{
    private long mId;
    private long mAppId;
    private String mName;
    
    public static final String JSON_ARRAY_NAME = "app_list";
    


    /**
     * Returns 0 because none of the parceled values is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match createFromParcel exactly; reading in a different order would put the app id into
     * mId.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mAppId);
        dest.writeString(mName);
    }
    
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }
    
    public long getAppId() {
        return mAppId;
    }

    public void setAppId(long appId) {
        this.mAppId = appId;
    }

    public String getName() {
        return mName;
    }
    
    public void setName(String name) {
        this.mName = name;
    }

    public static final Parcelable.Creator<SearchSuggestionApp> CREATOR = new Creator<SearchSuggestionApp>() {

        @Override
        public SearchSuggestionApp createFromParcel(Parcel source) {
            // Relies on the implicit no-argument constructor before filling the fields through
            // setters.
            SearchSuggestionApp searchSuggestionApp = new SearchSuggestionApp();
            searchSuggestionApp.setId(source.readLong());
            searchSuggestionApp.setAppId(source.readLong());
            searchSuggestionApp.setName(source.readString());
            
            return searchSuggestionApp;
        }

        @Override
        public SearchSuggestionApp[] newArray(int size) {
            return new SearchSuggestionApp[size];
        }

    };
}
