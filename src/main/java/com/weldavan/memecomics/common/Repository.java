/*
 * Process-wide singleton that holds shared objects in a string-keyed map plus HD and offline
 * flags. RedditClient appends parsed posts to the list stored under POSTS_KEY and writes that list
 * to the cache.
 */
package com.weldavan.memecomics.common;

import com.weldavan.memecomics.datatype.Post;

import java.util.ArrayList;
import java.util.HashMap;

public class Repository{

    public static final String POSTS_KEY = "downloaded_posts";
    public static final String USER_KEY  = "username_key";
    public static final String TODELETE_KEY  = "todelete_key";

    private static Repository mInstance = null;
    private boolean isHD = false;
    private boolean offline = false;
    private HashMap<String, Object> map;

    private Repository(){
        map = new HashMap<String, Object>();
    }

    public synchronized static Repository getInstance(){
        if ( mInstance == null ){
            mInstance = new Repository();
        }
        return mInstance;
    }
    public void add ( String key, Object o ){
        map.put(key, o);
    }
    public Object get ( String key ){
        return map.get(key); 
    }
    @SuppressWarnings("unchecked")
    public ArrayList<Post> getPosts(){
        return (ArrayList<Post>) map.get( POSTS_KEY );
    }
    public boolean isOffline(){
        return offline;
    }
    public void setOffline(boolean offline) {
        this.offline = offline;
    }
    public boolean isHD(){
        return isHD;
    }
    public void setHD(boolean isHD){
        this.isHD = isHD;
    }
}
