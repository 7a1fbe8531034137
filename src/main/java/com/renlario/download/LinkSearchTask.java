/*
 * Runs a search through the org.b.a.a classes instead of a keyed web API and reports to the same
 * ApiSearchTask.SearchCallback. onPreExecute sets up the shared OkHttp client, swaps the four
 * predefined popular queries for fixed playlist queries and sets isPlaylist. loadItems then takes
 * the playlist, user/channel or plain-search path and converts each entry to a Song through
 * toItem. pager and extractor come in through the constructor and are handed back through
 * onResults.
 */
package com.renlario.download;

import android.content.Context;
import android.os.AsyncTask;

import com.renlario.mzy.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.b.a.a.d_2;
import org.b.a.a.g_2;
import org.b.a.a.i_2;

public class LinkSearchTask extends AsyncTask {
    private String query;
    Context context;
    ApiSearchTask.SearchCallback listener;
    private boolean isRefresh;
    g_2.a_2<d_2> pager;
    org.b.a.a.g.c.a.e extractor;
    private int pageIndex;
    /**
     * Number of leading stream entries that streamsToItems drops; the playlist and channel paths
     * ignore it.
     */
    private int skipCount = 0;
    private boolean isPlaylist = false;
    @Override
    protected Object doInBackground(Object[] objects) {
        return loadItems(objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResults((ArrayList<Song>) o);
    }


    LinkSearchTask(String query, g_2.a_2<d_2> pager,
                   org.b.a.a.g.c.a.e extractor,
                   boolean isRefresh, Context context, ApiSearchTask.SearchCallback callback, int skipCount) {
        this.query = query;
        this.context = context;
        this.listener = callback;
        this.isRefresh = isRefresh;
        this.pager = pager;
        this.extractor = extractor;
        this.skipCount = skipCount;
    }

    /**
     * Built from the default locale when the task is created and passed along with the shared
     * client in onPreExecute.
     */
    org.b.a.a.i.a_2 localization = new org.b.a.a.i.a_2(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage());


    public static String extractVideoId(String videoUrl) {
        videoUrl = stripYoutubeHost(videoUrl);

        for (final String pattern : urlPatterns) {
            final Matcher m = Pattern.compile(pattern).matcher(videoUrl);
            if (m.find()) {
                return m.group(1); // Return video id
            }
        }
        return null;
    }

    /**
     * The order matters: query-parameter forms are tried first, then path forms, and the bare-id
     * pattern comes last.
     */
    public static final String[] urlPatterns = {
            "\\?vi?=([^&]*)",
            "watch\\?.*v=([^&]*)",
            "(?:embed|vi?)/([^/?]*)",
            "^([A-Za-z0-9\\-]*)"
    };

    public static String stripYoutubeHost(String query) {
        final Matcher m = Pattern.compile("^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/").matcher(query);
        if (m.find()) {
            query = query.replace(m.group(), "");
        }
        return query;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart(query, isRefresh);

        // OkHttpHolder is initialised with a fresh builder on every task before its client is
        // handed on with localization.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpHolder.init(builder);
        i_2.a(OkHttpHolder.get(), localization);
        // The labels are replaced, so onStart sees the original label while onError later reports
        // the replaced query.
        if(query.equals(ResourceStrings.getDecodedString(context, R.string.str_search_predefined_popular_turkey)))
        {
            query = ResourceStrings.getDecodedString(context, R.string.str_popular_turkey_np);
            isPlaylist = true;
        }
        if(query.equals(ResourceStrings.getDecodedString(context, R.string.str_search_predefined_popular_this_week)))
        {
            query = ResourceStrings.getDecodedString(context, R.string.str_popular_weekly_np);
            isPlaylist = true;
        }
        if(query.equals(ResourceStrings.getDecodedString(context, R.string.str_search_predefined_popular_latest)))
        {
            query = ResourceStrings.getDecodedString(context, R.string.str_popular_latest_np);
            isPlaylist = true;
        }
        if(query.equals(ResourceStrings.getDecodedString(context, R.string.str_search_predefined_popular_musics)))
        {
            query = ResourceStrings.getDecodedString(context, R.string.str_popular_worldwide_np);
            isPlaylist = true;
        }
        // Any query containing the yt_playlist_url text is also treated as a playlist.
        if(query.contains(ResourceStrings.getDecodedString(context, R.string.yt_playlist_url)))
            isPlaylist = true;
        super.onPreExecute();
    }

    protected ArrayList<Song> loadItems(Object... objects) {
        int nextPage = 0;
        ArrayList<Song> results = new ArrayList<>();
        // A blocked search yields an empty list, so onResults runs with no songs instead of
        // onError.
        if(MainActivity.isSearchBlocked(context))
            return results;
        // Every failure below is printed and returns null, which deliverResults reports through
        // onError.
        try {
            DownloadStore downloadDb = DownloadStore.get(context);
            org.b.a.a.k service = i_2.a(0);

            // A pager from an earlier call means the next page is requested
            if (pager != null) {
                nextPage = 1;
            }


            // A passed-in extractor is reused; otherwise one is obtained from service for this
            // query. This happens before the path is chosen, so a failure here sends every path to
            // onError.
            if(extractor == null)
                extractor = (org.b.a.a.g.c.a.e) service.a(query);

            // Playlist, user and channel queries ignore pager, nextPage and skipCount.
            if(isPlaylist)
            {
                org.b.a.a.e.a_2 playlistExtractor = service.c(query);
                playlistExtractor.b();
                results = playlistToItems(downloadDb, playlistExtractor.k());
            }
            else if(query.contains(ResourceStrings.getDecodedString(context, R.string.yt_user_url)) || query.contains(ResourceStrings.getDecodedString(context, R.string.yt_channel_url)))
            {
                org.b.a.a.a.a_2 playlistExtractor = service.b(query);
                playlistExtractor.b();
                results = playlistToItems(downloadDb, playlistExtractor.k());
            }
            else {

                // A continuation passes pager.c() to extractor.a. A first call runs extractor.b()
                // before reading the pager from k().
                if (nextPage == 1) {
                    pager = extractor.a(pager.c());
                } else {
                    extractor.b();
                    pager = extractor.k();
                }
                results = streamsToItems(downloadDb, pager);
            }
        } catch (Exception e) {
            e.printStackTrace();
            results = null;
        }
        return results;
    }

    /**
     * Only entries of type STREAM are converted; other entries fall through the switch and are not
     * counted. index counts streams only, so the first skipCount streams are dropped. For example,
     * skipCount 2 with streams A, B and C returns only C.
     */
    private ArrayList<Song> streamsToItems(DownloadStore downloadDb, g_2.a_2<d_2> items) {
        ArrayList<Song> results = new ArrayList<>();
        int index = 0;
        for (final d_2 item : items.b()) {
            switch (item.a()) {
                case STREAM:
                    org.b.a.a.h.d s = (org.b.a.a.h.d) item;
                    if (skipCount > index) {
                        index++;
                        continue;
                    }
                    results.add(toItem(downloadDb, s));
                    index++;
                    break;
            }
        }
        return results;
    }

    /**
     * Converts every entry, with no type check or skipping.
     */
    private ArrayList<Song> playlistToItems(DownloadStore downloadDb, g_2.a_2<org.b.a.a.h.d> items) {
        ArrayList<Song> results = new ArrayList<>();

        for (final org.b.a.a.h.d item :items.b()) {

            results.add(toItem(downloadDb, item));
        }
        return results;
    }

    /**
     * The Song keeps the entry's full URL, while the id from extractVideoId keys the downloaded
     * and favorite lookups.
     */
    private Song toItem(DownloadStore downloadDb, org.b.a.a.h.d extractorItem)
    {
        String name = extractorItem.d();
        String uploadName = extractorItem.f();
        String duration = formatDuration(extractorItem.g());
        String thumbnail = extractorItem.e();
        String id = extractVideoId(extractorItem.c());
        boolean downloaded = downloadDb.getFlag(id, 0);
        boolean favorite = downloadDb.getFlag(id, 1);
        Song song = new Song(context, name, uploadName, thumbnail, extractorItem.c(), id, downloaded, favorite);
        song.setDuration(duration);
        return song;
    }

    /**
     * Takes seconds and returns m:ss, h:mm:ss or d:hh:mm:ss, whichever drops the zero leading
     * units; negative input counts as 0. For example, 3725 is 1 hour, 2 minutes and 5 seconds,
     * giving 1:02:05, while 59 gives 0:59. Locale.US keeps the digits independent of the device
     * locale.
     */
    private static String formatDuration(long duration) {

        if (duration < 0) duration = 0;

        final long days = duration / (60 * 60 * 24);
        final long hours = (duration / (60 * 60)) % 24;
        final long minutes = (duration / 60) % 60;
        final long seconds = duration % 60;

        if (days > 0) return String.format(Locale.US, "%d:%02d:%02d:%02d", days, hours, minutes, seconds);
        else if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        else return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * onError always receives code 1 here because loadItems records no status. onResults gets a
     * null page token, since this task hands back pager and extractor instead.
     */
    protected void deliverResults(ArrayList<Song> results) {
        if (results != null) {
            listener.onResults(results, null, isRefresh, pageIndex, pager, extractor);
        } else {
            listener.onError(1, query);
        }
    }
}
