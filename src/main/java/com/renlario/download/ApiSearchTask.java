/*
 * Runs one search in the background and reports it to a SearchCallback. onPreExecute calls onStart
 * on the UI thread. doInBackground reaches fetchItems through loadItems, and onPostExecute passes
 * the list to deliverResults, which calls onResults or onError. fetchItems either formats a fixed
 * popular-list URL or builds a search URL, fetches it with HttpPoster, and turns each JSON item
 * into a Song flagged from DownloadStore. pageToken, totalResults, errorCode and apiKey are
 * written during the background work and read afterwards by deliverResults, so each instance
 * serves a single execution.
 */
package com.renlario.download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.renlario.mzy.R;

import java.util.ArrayList;
import java.util.Locale;

import org.b.a.a.d_2;
import org.b.a.a.g_2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiSearchTask extends AsyncTask {
    String query;
    private boolean isPopular = false;
    String popularUrl;

    /**
     * All three search tasks report through this interface. onStart comes before the background
     * work, then onResults or onError follows. This task passes null for the last two onResults
     * arguments; LinkSearchTask passes its pager and extractor.
     */
    public interface SearchCallback {
        public void onStart(String result, boolean isRefresh);
        public void onResults(ArrayList<Song> list, String pageToken, boolean isRefresh, int videos, g_2.a_2<d_2> pager, org.b.a.a.g.c.a.e extractor);
        public void onError( int errorCode, String result);
    }
    Context context;
    SearchCallback callback;
    private int totalResults;
    private boolean isRefresh;
    /**
     * Code sent to onError when no HTTP status was caught, such as when ApiKeyStore has no key on
     * the first attempt.
     */
    private int errorCode = 1;
    private String pageToken;
    @Override
    protected Object doInBackground(Object[] objects) {
        return loadItems(objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResults((ArrayList<Song>) o);
    }
    /**
     * The key used by the latest request. It is released after a successful fetch or blocked on a
     * 400 to 410 status, and buildSearchUrl overwrites it with the key it puts into the URL.
     */
    private String apiKey = "";
    ApiSearchTask(String query, String pageToken,  boolean isRefresh, Context context, SearchCallback callback)
    {
        this.query = query;
        this.context = context;
        this.pageToken = pageToken;
        this.callback = callback;
        this.isRefresh = isRefresh;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart(query, isRefresh);
        super.onPreExecute();
    }

    protected ArrayList<Song> loadItems(Object... objects)
    {
        return fetchItems();
    }

    protected void deliverResults(ArrayList<Song> result)
    {
        if(result != null) {
            // pageToken is now the next-page token read from the response, not the one given to
            // the constructor. totalResults stays 0 when the response has no page-info object.
            callback.onResults(result, pageToken, isRefresh, totalResults, null, null);
        } else {
            callback.onError(errorCode, query);
        }
    }

    /**
     * Returns null when ApiKeyStore has no key or the request fails, which deliverResults reports
     * through onError. An unreadable answer returns the items parsed so far, possibly none.
     */
    private ArrayList<Song> fetchItems() {
        String key = ApiKeyStore.get(context);
        if(key == null){
            return null;
        }
        apiKey = key;
        // Each of the four predefined popular queries maps to a fixed URL formatted with the key
        // and sets isPopular, which also changes how item ids are read below. Any other query goes
        // through buildSearchUrl.
        if(query.equals(ResourceStrings.getDecodedString(context, R.string.str_search_predefined_popular_turkey)))
        {
            popularUrl = String.format(ResourceStrings.getDecodedString(context, R.string.str_link_for_youtube_popular_turkey), key);
            isPopular = true;
        }
        if(query.equals(ResourceStrings.getDecodedString(context, R.string.str_search_predefined_popular_this_week)))
        {
            popularUrl = String.format(ResourceStrings.getDecodedString(context, R.string.str_link_for_youtube_popular_this_week), key);
            isPopular = true;
        }
        if(query.equals(ResourceStrings.getDecodedString(context, R.string.str_search_predefined_popular_latest)))
        {
            popularUrl = String.format(ResourceStrings.getDecodedString(context, R.string.str_link_for_youtube_popular_latest_musics), key);
            isPopular = true;
        }
        if(query.equals(ResourceStrings.getDecodedString(context, R.string.str_search_predefined_popular_musics)))
        {
            popularUrl = String.format(ResourceStrings.getDecodedString(context, R.string.str_link_for_youtube_popular_musics), key);
            isPopular = true;
        }
        ArrayList<Song> items = new ArrayList<Song>();
        String response;
        try {
            // A popular list only gets the page token appended. A search URL is built by
            // buildSearchUrl, which calls ApiKeyStore.get again and stores that key in apiKey, so
            // the key released or blocked afterwards is the one inside the URL.
            response = HttpPoster.fetch(isPopular ? appendPageToken(popularUrl) : buildSearchUrl(query));
            // The release comes before parsing, so a JSON error further down does not skip it.
            ApiKeyStore.release(apiKey);
            DownloadStore downloadDb = DownloadStore.get(context);

            try {

                JSONObject mainObject = new JSONObject(response);
                // Without a next-page token, pageToken becomes null and onResults receives null.
                if(mainObject.has(ResourceStrings.getDecodedString(context, R.string.next_page_token)))
                {
                    pageToken = mainObject.getString(ResourceStrings.getDecodedString(context, R.string.next_page_token));
                }
                else
                    pageToken = null;

                // A malformed page-info block only resets totalResults to 0; the items are still
                // parsed.
                try
                {
                    if(mainObject.has(ResourceStrings.getDecodedString(context, R.string.page_info)))
                    {
                        totalResults = mainObject.getJSONObject(ResourceStrings.getDecodedString(context, R.string.page_info)).getInt(ResourceStrings.getDecodedString(context, R.string.total_results));

                    }
                }
                catch(Exception e)
                {
                    totalResults = 0;
                    e.printStackTrace();
                }
                // isNull is true both for a missing key and for a JSON null, so a response without
                // items yields an empty list rather than an error.
                if(!mainObject.isNull(ResourceStrings.getDecodedString(context, R.string.items_string_name))){
                    JSONArray itemsArr = mainObject.getJSONArray(ResourceStrings.getDecodedString(context, R.string.items_string_name));
                    for (int k =0;k<itemsArr.length();k++)
                    {
                        // Each item has its own try, so one malformed entry is skipped and the
                        // rest are kept.
                        try {
                            JSONObject itemObject = (JSONObject)itemsArr.get(k);
                            String title = itemObject.getJSONObject(ResourceStrings.getDecodedString(context, R.string.snippet_string_name)).getString(ResourceStrings.getDecodedString(context, R.string.title_string_name));
                            String desc = itemObject.getJSONObject(ResourceStrings.getDecodedString(context, R.string.snippet_string_name)).getString(ResourceStrings.getDecodedString(context, R.string.channel_title));
                            String imgUrl = itemObject.getJSONObject(ResourceStrings.getDecodedString(context, R.string.snippet_string_name)).getJSONObject(ResourceStrings.getDecodedString(context, R.string.thumbnails)).getJSONObject(ResourceStrings.getDecodedString(context, R.string.high_string_name)).getString(ResourceStrings.getDecodedString(context, R.string.url_string_name));
                            Object obj = itemObject.get(ResourceStrings.getDecodedString(context, R.string.id_string_name));
                            // The id has three possible shapes. In a search result, the id field
                            // is either a plain string or an object holding the video id. In a
                            // popular list, the id is read from the objects named by
                            // string_snipped_name and string_resourceid_name. For example, a
                            // search item whose id is an object takes the middle branch.
                            String itemId = !isPopular && obj instanceof String ? itemObject.getString(ResourceStrings.getDecodedString(context, R.string.id_string_name)) : (!isPopular ? itemObject.getJSONObject(ResourceStrings.getDecodedString(context, R.string.id_string_name)).getString(ResourceStrings.getDecodedString(context, R.string.video_id)) : itemObject.getJSONObject(ResourceStrings.getDecodedString(context, R.string.string_snipped_name)).getJSONObject(ResourceStrings.getDecodedString(context, R.string.string_resourceid_name)).getString(ResourceStrings.getDecodedString(context, R.string.string_videoid_name)));
                            String url = ResourceStrings.getDecodedString(context, R.string.yt_base_url).concat(itemId);
                            // DownloadStore flags 0 and 1 become the Song's downloaded and
                            // favorite markers.
                            boolean downloaded = downloadDb.getFlag(itemId, 0);
                            boolean favorite = downloadDb.getFlag(itemId, 1);
                            items.add(new Song(context, title, desc, imgUrl, url, itemId, downloaded, favorite));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }


                    }
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (HttpPoster.HttpStatusException e) {
            // A status from 400 to 410 blocks the current key and retries recursively with the
            // next one. Recursion ends when ApiKeyStore.get returns null, so items becomes null
            // and onError receives the last status. Any other status, or -1 for a network
            // failure, goes to onError at once.
            errorCode = e.getStatusCode();
            if (e.getStatusCode() >= 400 && e.getStatusCode() <= 410) {
                ApiKeyStore.block(apiKey);
                items = fetchItems();
            } else {
                items = null;
            }
            e.printStackTrace();
        }
        return items;
    }

    /**
     * An empty query uses the yt_videos template, adds the default locale's country code only when
     * it is exactly two characters, and ends with yt_02. A non-empty query uses yt_03 followed by
     * the URL-encoded query. Either form then gets the current pageToken when one is set.
     */
    private String buildSearchUrl(String query) {
        final StringBuilder url = new StringBuilder();
        final String key = ApiKeyStore.get(context);
        apiKey = key;
        if (query.length() == 0) {
            url.append(String.format(ResourceStrings.getDecodedString(context, R.string.yt_videos), key));
            // For an empty query this appends nothing.
            url.append(Uri.encode(query));

            final String countryCode = Locale.getDefault().getCountry();
            if (countryCode != null && countryCode.length() == 2) {
                url.append(ResourceStrings.getDecodedString(context, R.string.yt_01));
                url.append(countryCode);
            }
            url.append(ResourceStrings.getDecodedString(context, R.string.yt_02));
        } else {
            url.append(String.format(ResourceStrings.getDecodedString(context, R.string.yt_03), key));
            url.append(Uri.encode(query));
        }

        if (pageToken != null) {
            url.append(ResourceStrings.getDecodedString(context, R.string.yt_04));
            url.append(pageToken);
        }

        return url.toString();
    }
    /**
     * Uses the same yt_04 separator as buildSearchUrl; with a null token the URL comes back
     * unchanged.
     */
    private String appendPageToken(String url) {
        final StringBuilder builder = new StringBuilder();
        builder.append(url);
        if (pageToken != null) {
            builder.append(ResourceStrings.getDecodedString(context, R.string.yt_04));
            builder.append(pageToken);
        }
        return builder.toString();
    }


}
