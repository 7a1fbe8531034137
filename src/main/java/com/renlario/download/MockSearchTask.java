/*
 * Follows ApiSearchTask's callback flow but serves a fixed result set. After a four-second pause
 * it fetches one resource URL, reads its results array, and wraps each entry in a Song that uses
 * ResourceStrings' blank value as thumbnail and has both flags false. deliverResults reports
 * onResults with the list size as the count, or onError with code 1, since errorCode is never
 * changed.
 */
package com.renlario.download;

import android.content.Context;
import android.os.AsyncTask;

import com.renlario.mzy.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MockSearchTask extends AsyncTask {
    String query;
    Context context;
    ApiSearchTask.SearchCallback callback;
    private boolean isRefresh;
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

    MockSearchTask(String query, String pageToken,  boolean isRefresh, Context context, ApiSearchTask.SearchCallback callback)
    {
        this.query = query;
        this.context = context;
        // Only handed back to onResults unchanged; the request does not use it.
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
        return fetchFakeResults();
    }

    protected void deliverResults(ArrayList<Song> result)
    {
        if(result != null) {
            callback.onResults(result, pageToken, isRefresh, result.size(), null, null);
        } else {
            callback.onError(errorCode, query);
        }
    }

    /**
     * Any failure, including interruption of the sleep, is printed and returns null, which
     * deliverResults reports through onError.
     */
    private ArrayList<Song> fetchFakeResults() {
        ArrayList<Song> fullItems = new ArrayList<>();
        try {
            // The pause runs on the background thread and delays the result by at least four
            // seconds.
            Thread.sleep(4000);
            String response = HttpPoster.fetch(ResourceStrings.getDecodedString(context, R.string.fk_search_string));
            JSONObject answer  = new JSONObject(response);
            // A missing or null results key gives an empty list, not an error. Unlike
            // ApiSearchTask, there is no per-item try, so one bad entry fails the whole list.
            if(!answer.isNull(ResourceStrings.getDecodedString(context, R.string.string_results_only))) {
                JSONArray results = answer.getJSONArray(ResourceStrings.getDecodedString(context, R.string.string_results_only));
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = (JSONObject) results.get(i);
                    String url = String.format(ResourceStrings.getDecodedString(context, R.string.fk_url_string), result.getString(ResourceStrings.getDecodedString(context, R.string.fk_id_string)));
                    String title = result.getString(ResourceStrings.getDecodedString(context, R.string.fk_title_string));
                    String desc = result.getString(ResourceStrings.getDecodedString(context, R.string.fk_desc_string));
                    Song item = new Song(context, title, desc, ResourceStrings.getBlankValue(), url, result.getString(ResourceStrings.getDecodedString(context, R.string.fk_id_string)), false, false);
                    item.url = url;
                    fullItems.add(item);
                }
            }

        } catch (Exception e){
            e.printStackTrace();
            fullItems = null;
        }
        return  fullItems;
    }


}
