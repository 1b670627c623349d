/*
 * Talks to the reddit web API through one shared Apache HttpClient. It logs in, fetches the
 * current user, casts votes and downloads subreddit listings as JSON through Gson. Listing
 * downloads keep only link posts whose url points at imgur or qkme images and rewrite each one's
 * smallUrl and imageUrl to direct image addresses. The kept posts are either returned or appended
 * to the Repository's post list, and that list is then serialized to cachePosts in the given
 * folder. The session lives in the client's cookie store, and custom writeObject/readObject
 * persist those cookies, the login and userModhash so the singleton can be restored by read.
 */
package com.weldavan.memecomics.common;

import com.weldavan.memecomics.datatype.Post;
import com.weldavan.memecomics.datatype.RedditListing;
import com.weldavan.memecomics.datatype.RedditLogin;
import com.weldavan.memecomics.datatype.RedditThing;
import com.weldavan.memecomics.datatype.RedditUser;
import com.weldavan.memecomics.datatype.SerializableCookie;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * Instances are serialized only through the private writeObject/readObject pair, which never call
 * the default mechanism, so only cookies, login and userModhash reach the stream.
 */
public class RedditClient implements Serializable{

    private static final long serialVersionUID = -3307083445129246319L;

    /**
     * The listing parsers test url prefixes with fixed substring lengths that equal these strings'
     * lengths: 15 for qkmeString, 17 for qkmeDownloadString and imgurString, 19 for
     * imgurDownloadString. Changing a string here needs matching substring bounds below.
     */
    public static final String qkmeString = "http://qkme.me/";
    public static final String qkmeDownloadString = "http://i.qkme.me/";
    public static final String imgurString = "http://imgur.com/";
    public static final String imgurDownloadString = "http://i.imgur.com/";

    /**
     * Sent as the user-agent header on every request this class makes.
     */
    public static final String userAgent = "tests by /u/example_user";
    /**
     * Index is the page type, spinner position * 4 + tab. Each subreddit takes four entries in
     * the order hot, new, controversial, top. Only indices 1, 5 and 9 already hold a query string,
     * and the paged getPosts depends on that.
     */
    public static final String[] initUrls = new String[]{
        "https://www.reddit.com/r/fffffffuuuuuuuuuuuu/.json",
        "https://www.reddit.com/r/fffffffuuuuuuuuuuuu/new/.json?sort=new",
        "https://www.reddit.com/r/fffffffuuuuuuuuuuuu/controversial/.json",
        "https://www.reddit.com/r/fffffffuuuuuuuuuuuu/top/.json",
        "https://www.reddit.com/r/allrages/.json",
        "https://www.reddit.com/r/allrages/new/.json?sort=new",
        "https://www.reddit.com/r/allrages/controversial/.json",
        "https://www.reddit.com/r/allrages/top/.json",
        "https://www.reddit.com/r/adviceanimals/.json",
        "https://www.reddit.com/r/adviceanimals/new/.json?sort=new",
        "https://www.reddit.com/r/adviceanimals/controversial/.json",
        "https://www.reddit.com/r/adviceanimals/top/.json"};

    /**
     * The listing at initUrls[pageType] from the post after afterPost on, or from the top
     * when afterPost is null.
     */
    public static String listingUrl(int pageType, String afterPost) {
        // With afterPost set, the cursor joins with "&" when the url already has a query and with
        // "?" otherwise. For example, pageType 5 with "xyz" gives
        // ".../new/.json?sort=new&after=xyz", and pageType 0 gives ".../.json?after=xyz".
        String url = initUrls[pageType];
        return afterPost == null ? url : url + (url.contains("?") ? "&" : "?") + "after=" + afterPost;
    }

    /**
     * The singleton, created lazily by getInstance or replaced wholesale by read.
     */
    private static RedditClient mInstance=null; 
    /**
     * Its cookie store carries the logged-in session between requests. writeObject does not write
     * it, so readObject and logout build a fresh one.
     */
    private DefaultHttpClient client;
    private Gson gson;
    /**
     * Non-null exactly when isLoggedIn is true; vote reads the modhash from it.
     */
    private RedditLogin login = null;
    private String userModhash = null; 

    /**
     * A snapshot of the cookie store filled by writeObject and consumed by readObject.
     */
    private SerializableCookie[] cookies;

    /**
     * Deserialization does not run this constructor, which is why readObject creates client and
     * gson itself.
     */
    private RedditClient(){
        client = new DefaultHttpClient();
        gson = new Gson();
    }

    public boolean isLoggedIn(){
        return login!=null;
    }
    public RedditLogin getLogin(){
        return login;
    }

    /**
     * Returns -1 only when the first reported error is WRONG_PASSWORD and 0 in every other case,
     * including network failure. A caller therefore learns whether the login worked from
     * isLoggedIn, not from the result.
     */
    public int login(String username, String password){
        HttpPost httpost = new HttpPost("https://ssl.reddit.com/api/login");
        httpost.setHeader("user-agent", userAgent);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("api_type", "json"));
        nvps.add(new BasicNameValuePair("user", username));
        nvps.add(new BasicNameValuePair("passwd", password));

        try {
            // api_type=json makes the reply a JSON body that Gson maps onto RedditLogin.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
            httpost.setEntity(entity);

            // Any session cookie in the reply stays in the client's cookie store and is sent with
            // later calls such as getMe and vote.
            HttpResponse response = client.execute(httpost);

            System.out.println(response.getStatusLine());
            Reader r = new InputStreamReader(response.getEntity().getContent());

            // The field is set before the error check and cleared again unless the login is valid.
            login = gson.fromJson(r, RedditLogin.class);
            login.setUser(username);

            try{
                // An empty errors array makes this index throw ArrayIndexOutOfBoundsException,
                // which the catch below treats as "no errors". Any first error other than
                // WRONG_PASSWORD skips both branches and reaches the clearing at the end.
                if (login.getErrors()[0][0].equals("WRONG_PASSWORD")){
                    // Password is incorrect
                    System.out.println("WRONG PASS");
                    login = null;
                    return -1;
                }
            } catch (ArrayIndexOutOfBoundsException e){
                // It means there are no errors. So it was a success!
                if (login.isLoginValid()){
                    System.out.println("Valid Login");
                    return 0;
                }
            }

            // Neither a wrong password nor a valid login, such as an unknown user
            System.out.println("Shouldn't be here");
            login = null;
            return 0;

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } 
        return 0;
    }
    /**
     * Relies on the session cookie left by login. Returns null when the parsed reply has no kind
     * or when the request fails.
     */
    public RedditUser getMe(){
        HttpGet httpget = new HttpGet("https://www.reddit.com/api/me.json");
        httpget.setHeader("user-agent", userAgent);

        try {
            HttpResponse response = client.execute(httpget);

            Reader r = new InputStreamReader(response.getEntity().getContent());
            RedditUser user = gson.fromJson(r, RedditUser.class);

            if (user.getKind() == null){
                return null;
            } else {
                System.out.println(user.getKind());

                return user;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * direction is sent unchanged as the dir field. Returns 0 only when the whole reply body is
     * exactly "{}", and -1 for any other reply or a network error.
     */
    public int vote( String postID, int direction ){
        HttpPost httpost = new HttpPost("https://www.reddit.com/api/vote");
        httpost.setHeader("user-agent", userAgent);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("api_type", "json"));
        nvps.add(new BasicNameValuePair("id", postID));
        nvps.add(new BasicNameValuePair("dir", Integer.toString(direction)));
        // login must already be set here: this line runs outside the try block.
        nvps.add(new BasicNameValuePair("uh", login.getModhash() ));

        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
            httpost.setEntity(entity);
            HttpResponse response = client.execute(httpost);

            // inputStreamToString joins lines without separators, so a single-line "{}" reply
            // compares equal.
            String responseString = inputStreamToString( response.getEntity().getContent() ).toString();

            if ( responseString.equals("{}")){
                return 0;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;

    }

    /**
     * Downloads the listing at the given url and returns its image posts.
     * The posts held by the repository are backed up to the cache folder.
     * 
     * @param url
     * @param cacheFolder
     */
    public ArrayList<Post> getLocalPosts( String url, File cacheFolder, boolean isHD ){
        HttpGet httpget = new HttpGet(url);
        ArrayList<Post> posts = new ArrayList<Post>();
        httpget.setHeader("user-agent", userAgent);

        System.out.println("GETTING : " + url);

        try {
            HttpResponse response = client.execute(httpget);
            HttpEntity entity = null;
            InputStream in = null;

            int statusCode = response.getStatusLine().getStatusCode();
            if ( statusCode == HttpStatus.SC_OK) {
                entity = response.getEntity();
            } else {
                // Releases the connection, whose body is left unread
                httpget.abort();
                return null;
            }

            in = entity.getContent();
            try {
                Reader reader = new InputStreamReader(in);
                Gson gson = new Gson();

                // The listing JSON is expected as an object whose data holds the post list.
                RedditThing thing = gson.fromJson(reader, RedditThing.class);
                RedditListing listing = thing.data;
                List<Post> temp  = listing.posts;

                for ( Post p : temp ){

                    if ( p.body.name.equals("t3_12wtyr") ){
                        System.out.println( "LIKES: " +  p.body.likes );
                    }
                    // Only entries of kind t3 are examined; all others are ignored.
                    if ( p.kind.equals("t3") ){
                        try {
                            if ( p.body.url.substring(0,17).equals(imgurString)){
                                // That substring removes the "http://imgur.com/" part of the url
                                if ( isHD ){
                                    //show hd
                                    p.body.smallUrl = imgurDownloadString + p.body.url.substring(17) + ".png";     		// used for loading small view
                                } else {
                                    // show low res
                                    p.body.smallUrl = imgurDownloadString + p.body.url.substring(17) + "l.png";     		// used for loading small view
                                }

                                p.body.imageUrl = imgurDownloadString + p.body.url.substring(17) + ".png";

                                posts.add( p );

                            } else if (p.body.url.substring(0,19).equals(imgurDownloadString)){
                                if ( isHD ){
                                    //show hd
                                    p.body.smallUrl = p.body.url;     		// used for loading small view
                                } else {
                                    // show low res
                                    p.body.smallUrl = p.body.url.replace(".p", "l.p"); 	// used for loading small view
                                }

                                p.body.imageUrl = p.body.url;

                                posts.add( p );

                            } else if (p.body.url.substring(0,17).equals(qkmeDownloadString)){
                                 
                                p.body.smallUrl = p.body.url;     		// used for loading small view
                                p.body.imageUrl = p.body.url;

                                posts.add( p );

                            } else if(p.body.url.substring(0,15).equals(qkmeString)){
                                String[] s = p.body.url.split("\\?");
                              
                                p.body.smallUrl = qkmeDownloadString + s[0].substring(15) + ".jpg";
                                p.body.imageUrl = qkmeDownloadString + s[0].substring(15) + ".jpg";

                                posts.add( p );

                            }
                        } catch ( StringIndexOutOfBoundsException e ){
                            // Don't add
                        }
                    }
                }
            } catch ( IllegalStateException e ){
                // Returns before the cache write, so the file on disk stays as it was.
                return null;
            }
        } catch(IOException e){
            // Abort releases the connection; execution then continues to the cache write below.
            httpget.abort();
            e.printStackTrace();
        }

        // Backup to File
        FileOutputStream fos;
        ObjectOutputStream out;
        try {
            // Overwrites the same cachePosts file on every call.
            fos = new FileOutputStream(cacheFolder + "/cachePosts");
            out = new ObjectOutputStream(fos);
            out.writeObject(Repository.getInstance().getPosts());
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return posts;
    }

    /**
     * Downloads the listing at the given url, adds its image posts to the
     * repository and backs the repository posts up to the cache folder.
     * 
     * @param url
     * @param cacheFolder
     */
    private synchronized RedditThing getPosts( String url, File cacheFolder, boolean isHD ){
        HttpGet httpget = new HttpGet(url);
        httpget.setHeader("user-agent", userAgent);
        RedditThing thing = null;


        System.out.println("GETTING : " + url);

        try {
            HttpResponse response = client.execute(httpget);
            HttpEntity entity = null;
            InputStream in = null;

            int statusCode = response.getStatusLine().getStatusCode();
            if ( statusCode == HttpStatus.SC_OK) {
                entity = response.getEntity();
            } else {
                // Releases the connection, whose body is left unread
                httpget.abort();
                return null;
            }

            in = entity.getContent();
            try {
                Reader reader = new InputStreamReader(in);
                Gson gson = new Gson();

                // Kept in a variable so the caller receives the full parsed listing, including
                // posts that are not added below.
                thing = gson.fromJson(reader, RedditThing.class);
                RedditListing listing = thing.data;
                List<Post> temp  = listing.posts;

                for ( Post p : temp ){
                    if ( p.body.name.equals("t3_12wtyr") ){
                        System.out.println( "LIKES: " +  p.body.likes );
                    }
                    if ( p.kind.equals("t3") ){
                        try {
                            // Find what type of image it is by how the url is formatted
                            if ( p.body.url.substring(0,17).equals(imgurString)){
                                // That substring removes the "http://imgur.com/" part of the url
                                if ( isHD ){
                                    //show hd
                                    p.body.smallUrl = imgurDownloadString + p.body.url.substring(17) + ".png";     		// used for loading small view
                                } else {
                                    // show low res
                                    p.body.smallUrl = imgurDownloadString + p.body.url.substring(17) + "l.png";     		// used for loading small view
                                }

                                p.body.imageUrl = imgurDownloadString + p.body.url.substring(17) + ".png";

                                // The same post object is stored, so the url fields set above are
                                // visible to every reader of the Repository list.
                                Repository.getInstance().getPosts().add( p );

                            } else if (p.body.url.substring(0,19).equals(imgurDownloadString)){
                                if ( isHD ){
                                    //show hd
                                    p.body.smallUrl = p.body.url;     		// used for loading small view
                                } else {
                                    // show low res
                                    p.body.smallUrl = p.body.url.replace(".p", "l.p"); 	// used for loading small view
                                }

                                p.body.imageUrl = p.body.url;

                                Repository.getInstance().getPosts().add( p );

                            } else if (p.body.url.substring(0,17).equals(qkmeDownloadString)){
                                 
                                p.body.smallUrl = p.body.url;     		// used for loading small view
                                p.body.imageUrl = p.body.url;

                                Repository.getInstance().getPosts().add( p );

                            } else if(p.body.url.substring(0,15).equals(qkmeString)){
                                String[] s = p.body.url.split("\\?");
                              
                                p.body.smallUrl = qkmeDownloadString + s[0].substring(15) + ".jpg";
                                p.body.imageUrl = qkmeDownloadString + s[0].substring(15) + ".jpg";

                                Repository.getInstance().getPosts().add( p );

                            }
                        } catch ( StringIndexOutOfBoundsException e ){
                            // Don't add
                        }
                    }
                }
            } catch ( IllegalStateException e ){
                return null;
            }
        } catch(IOException e){
            // thing stays null if the failure came before parsing, and that null is returned after
            // the cache write.
            httpget.abort();
            e.printStackTrace();
        }

        // Backup to File
        FileOutputStream fos;
        ObjectOutputStream out;
        try {
            fos = new FileOutputStream(cacheFolder + "/cachePosts");
            out = new ObjectOutputStream(fos);
            out.writeObject(Repository.getInstance().getPosts());
            out.close();
            // The listing is returned only once the cache has been written.
            return thing;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public RedditThing getPosts( int pageType, File cacheFolder, boolean isHD ){
        // pageType must be 0 to 11, or initUrls throws ArrayIndexOutOfBoundsException.
        return getPosts( initUrls[pageType], cacheFolder, isHD );
    }
    /**
     * where is only printed; the fetch is the same as the three-argument overload.
     */
    public RedditThing getPosts( int pageType, File cacheFolder, String where, boolean isHD ){
        System.out.println("From: " + where);
        return getPosts( initUrls[pageType], cacheFolder, isHD );
    }
    /**
     * count is pageNumber * 25. pageType 5, pageNumber 2 and afterPost "xyz" give
     * ".../new/.json?sort=new&count=50&after=xyz". pageType 4 gives
     * ".../allrages/.json?count=50&after=xyz".
     */
    public RedditThing getPosts( int pageType, File cacheFolder, int pageNumber, String afterPost, String where, boolean isHD ){
        System.out.println("From: " + where);
        RedditThing thing;
        // These urls already carry a query string
        if ( pageType == 1 || pageType == 5 || pageType == 9 ){
            thing = getPosts ( initUrls[pageType] + "&count=" + (pageNumber*25) 
                    + "&after=" + afterPost , cacheFolder, isHD);
        } else {
            thing = getPosts ( initUrls[pageType] + "?count=" + (pageNumber*25) 
                + "&after=" + afterPost , cacheFolder, isHD);
        }
        return thing;
    }

    /**
     * Reads the whole stream into a StringBuilder, line by line.
     * 
     * @param is
     */
    public static StringBuilder inputStreamToString( InputStream is ){
        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        try {
            // Read response until the end
            while ( ( line = rd.readLine()) != null )
            {
                total.append(line); 
            }
        } catch (IOException e) {
            e.printStackTrace();
        } 
        return total;
    }

    /**
     * Writing this goes through the private writeObject hook, so the stream holds cookies, login
     * and userModhash. Closing the object stream also closes fos.
     */
    public void backup(FileOutputStream fos){
        ObjectOutputStream out;
        try {
            out = new ObjectOutputStream(fos);
            out.writeObject(this);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e){

        }
    }

    /**
     * On success the deserialized object replaces the singleton. On any caught failure mInstance
     * is left as it was, which may still be null.
     */
    public static RedditClient read(FileInputStream fis){
        ObjectInputStream in;
        try{
            in = new ObjectInputStream(fis);
            RedditClient.mInstance = (RedditClient) in.readObject();
            fis.close();
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            //do nothing
        }

        return mInstance;
    } 

    /**
     * synchronized so two first callers cannot each create an instance.
     */
    public synchronized static RedditClient getInstance(){
        if ( mInstance == null ){
            mInstance = new RedditClient();
        } 

        return mInstance;
    }

    /**
     * The three writeObject calls must stay in the same order as the three reads in readObject.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {

        cookies = new SerializableCookie[client.getCookieStore().getCookies().size()];

        // Every cookie in the store is wrapped in a SerializableCookie so the array can be
        // written.
        for ( int i = 0 ; i < client.getCookieStore().getCookies().size() ; i++ ){
            cookies[i] = new SerializableCookie(  client.getCookieStore().getCookies().get(i) );
        }
        out.writeObject(cookies);
        out.writeObject(login);
        out.writeObject(userModhash);

    }

    private void readObject(ObjectInputStream in) throws IOException{
        BasicClientCookie cook;

        try {
            cookies = (SerializableCookie[]) in.readObject();
            login = (RedditLogin) in.readObject();
            userModhash = (String) in.readObject();
            // The client was not serialized, so a new one is built and refilled from the saved
            // cookies.
            client  = new DefaultHttpClient();

            for ( int i = 0; i < cookies.length ; i++ ){
                // Each restored cookie gets only its name, value and domain from the saved copy.
                cook = new BasicClientCookie(cookies[i].getName(),cookies[i].getValue());
                cook.setDomain(cookies[i].getDomain());
                client.getCookieStore().addCookie( cook );
            }

            gson = new Gson();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replacing the client discards its cookie store, ending the session for later requests.
     */
    public void logout(){
        login = null; 

        cookies = null;
        userModhash = null;
        client  = new DefaultHttpClient();
    }

}
