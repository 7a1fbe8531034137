package com.renlario.download;

import android.app.NotificationManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlario.mzy.R;
import com.squareup.picasso.Downloader;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppHarness {

    /** Picasso's NetworkPolicy bits. */
    private static final int NO_CACHE = 1, OFFLINE = 4;

    /**
     * Restores three keys and limit off, and sets both good keys back to "ok", undoing the edits
     * other tests make.
     */
    @After
    public void restoreServer() throws Exception {
        server.set("info.keys", new JSONArray("[\"KEYover\",\"KEYgood1\",\"KEYgood2\"]"));
        server.set("info.limit", false);
        server.set("keys.KEYgood1", "ok");
        server.set("keys.KEYgood2", "ok");
    }

    @Test
    public void startShowsSearchScreen() throws Exception {
        MainActivity activity = start();
        assertEquals("Music Downloader", activity.getSupportActionBar().getTitle());
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(R.id.search_field);
        // The search field offers four suggestions, the first being "Popular in Turkey".
        assertEquals(4, field.getAdapter().getCount());
        assertEquals("Popular in Turkey", field.getAdapter().getItem(0));
        assertEquals(0, adapter(activity).getItemCount());
        // Start creates three notification channels and posts to the info endpoint.
        assertEquals(3, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
        assertTrue(server.requests().toString().contains("POST http://api.example.com/info"));
        assertEquals(2, search(activity, "tarkan").getItemCount());
    }

    @Test
    public void linkSearchPagesThroughTheExtractor() throws Exception {
        server.set("info.keys", new JSONArray());
        final MainActivity activity = start();
        final CardAdapter cards = search(activity, "a");
        // The first page holds 5 cards. Scrolling to the end adds 5 more (10), then 2 more (12),
        // which takes a request for page 3.
        assertEquals(5, cards.getItemCount());
        assertEquals("Tarkan - Kuzu Kuzu", ((TextView) card(activity, 0, R.id.textView)).getText());
        assertEquals("TarkanVEVO", ((TextView) card(activity, 0, R.id.textView2)).getText());
        assertEquals("3:59", ((TextView) card(activity, 0, R.id.duration)).getText());
        // 3600 seconds formats as "1:00:00".
        assertEquals("1:00:00", ((TextView) card(activity, 3, R.id.duration)).getText());
        // Scrolling to the end loads the following pages until the server has none.
        for (final int expected : new int[]{10, 12}) {
            ((RecyclerView) activity.findViewById(R.id.recycler_view)).scrollToPosition(cards.getItemCount() - 1);
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    card(activity, 0, R.id.textView);
                    return cards.getItemCount() == expected;
                }
            });
        }
        // Index 11 is the last card of the third page.
        assertEquals("Broken upload", cards.getItemAt(11).title);
        assertTrue(server.requests().toString().contains("GET http://www.youtube.com/results?search_query=a&page=3"));
    }

    @Test
    public void linkSearchListsPlaylistsChannelsAndLabels() throws Exception {
        server.set("info.keys", new JSONArray());
        MainActivity activity = start();
        // A playlist link gives 5 cards, a channel link 2, a user link without a scheme still
        // works, and a chart label gives 3.
        assertEquals(5, search(activity, "http://www.youtube.com/playlist?list=PLuser0001").getItemCount());
        assertEquals(2, search(activity, "http://www.youtube.com/channel/UCtarkan").getItemCount());
        assertEquals("Short clip", search(activity, "youtube.com/user/testuser").getItemAt(1).title);
        assertEquals(3, search(activity, "Popular This Week").getItemCount());
        // A library failure (unknown playlist) shows an error.
        searchFails(activity, "http://www.youtube.com/playlist?list=PLnone", "Search failed (1)");
    }

    @Test
    public void apiSearchRotatesKeysAndPages() throws Exception {
        MainActivity activity = start();
        // Marks song0000001 as downloaded, so card 0 shows "Downloaded" while card 1 keeps
        // "Audio".
        DownloadStore.get(app).addDownload("song0000001", "/x.m4a", "Tarkan - Kuzu Kuzu", 0);
        // KEYgood1 answers quota, so the same query is retried with KEYgood2 and both keys appear
        // in the log.
        server.set("keys.KEYgood1", "quota");
        CardAdapter cards = search(activity, "tarkan");
        assertEquals("Downloaded", ((TextView) card(activity, 0, R.id.button_001)).getText());
        assertEquals("Audio", ((TextView) card(activity, 1, R.id.button_001)).getText());
        String log = server.requests().toString();
        assertTrue(log.contains("key=KEYgood1&q=tarkan"));
        assertTrue(log.contains("key=KEYgood2&q=tarkan"));
        // Two results make one page: no next page token, so scrolling asks nothing more.
        String asked = server.requests().toString();
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).scrollToPosition(1);
        pump();
        // Counting "googleapis" pieces before and after the scroll shows that no new API request
        // was sent.
        assertEquals(asked.split("googleapis").length, server.requests().toString().split("googleapis").length);
        assertEquals(2, cards.getItemCount());

        // An empty query lists the most-popular music chart (5 cards); search("", false) loads its
        // next page with token p5, giving 10.
        assertEquals(5, search(activity, "").getItemCount());
        assertTrue(server.requests().toString().contains("chart=mostPopular&maxResults=25&key=KEYgood2&regionCode=US&videoCategoryId=10"));
        activity.search("", false);
        waitForCount(cards, 10);
        assertTrue(server.requests().toString().contains("videoCategoryId=10&pageToken=p5"));

        // A chart label fetches the items of playlist PLpopTR.
        assertEquals(5, search(activity, "Popular in Turkey").getItemCount());
        assertTrue(server.requests().toString().contains("playlistItems?part=snippet&maxResults=25&playlistId=PLpopTR&key=KEYgood2"));

        // A server error shows its status and keeps the key.
        Object songs = server.data().get("songs");
        try {
            // Replacing the songs data with a string makes the server answer 500; the finally
            // block puts the real data back for the rest of the test.
            server.data().put("songs", "broken");
            searchFails(activity, "tarkan", "Search failed (500)");
        } finally {
            server.data().put("songs", songs);
        }
        // With the last good key over quota, the search fails with 403.
        server.set("keys.KEYgood2", "quota");
        searchFails(activity, "tarkan", "Search failed (403)");
    }

    @Test
    public void blockedSearchShowsTheFixedList() throws Exception {
        // The limit flag blocks search, so any query lists the same three mock songs, shown with
        // the launcher icon as thumbnail.
        server.set("info.limit", true);
        MainActivity activity = start();
        assertTrue(MainActivity.isSearchBlocked(app));
        CardAdapter cards = search(activity, "anything");
        assertEquals(3, cards.getItemCount());
        assertEquals("Mock Artist - First Song", cards.getItemAt(0).title);
        assertEquals("http://api.example.com/song/m2.mp3", cards.getItemAt(1).url);
        ImageView thumb = (ImageView) card(activity, 0, R.id.imageView);
        assertEquals(R.mipmap.ic_launcher, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        // With the network down the search fails instead of listing nothing.
        System.setProperty("http.proxyPort", "1");
        searchFails(activity, "anything", "Search failed (1)");
    }

    @Test
    public void cardsShowThumbnailsDividersAndPassiveRows() throws Exception {
        MainActivity activity = start();
        search(activity, "tarkan");
        final ImageView thumb = (ImageView) card(activity, 0, R.id.imageView);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumb.getDrawable() != null;
            }
        });
        // Card thumbnails come from the i.ytimg.com hqdefault image of each video id.
        assertTrue(server.requests().toString().contains("GET http://i.ytimg.com/vi/song0000001/hqdefault.jpg"));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        assertTrue(list.getItemDecorationAt(0) instanceof DividerDecoration);

        // Unmounted storage makes a new activity's rows passive: no download button, but the text
        // is still shown. Clearing passive brings the button back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity passive = start();
        search(passive, "tarkan");
        assertNull(card(passive, 0, R.id.button_001));
        assertNotNull(card(passive, 0, R.id.textView));
        adapter(passive).setPassive(false);
        assertEquals("Audio", ((TextView) card(passive, 0, R.id.button_001)).getText());
    }

    @Test
    public void linkRulesAndDurations() throws Exception {
        // Watch, embed, short, bare and mobile forms all yield abc-123; each URL is used as the
        // assertion message.
        for (String url : new String[]{"https://www.youtube.com/watch?v=abc-123&t=5", "http://youtube.com/embed/abc-123?x=1",
                "youtu.be/abc-123", "abc-123", "https://m.youtube.com/v/abc-123"})
            assertEquals(url, "abc-123", LinkSearchTask.extractVideoId(url));
        assertEquals("watch?v=x", LinkSearchTask.stripYoutubeHost("https://www.youtube.com/watch?v=x"));
        // formatDuration is private and static, so it is called through reflection with a null
        // receiver. Negative input gives "0:00"; 3725 s is 1 h 2 min 5 s; 90061 s is 1 day 1 h 1
        // min 1 s.
        Method format = LinkSearchTask.class.getDeclaredMethod("formatDuration", long.class);
        format.setAccessible(true);
        assertEquals("0:00", format.invoke(null, -5L));
        assertEquals("0:59", format.invoke(null, 59L));
        assertEquals("1:02:05", format.invoke(null, 3725L));
        assertEquals("1:01:01:01", format.invoke(null, 90061L));
    }

    @Test
    public void thumbnailDownloaderFollowsNetworkPolicy() throws Exception {
        // Uses a 1 MiB cache.
        OkHttpDownloader downloader = new OkHttpDownloader(app, 1 << 20);
        Uri thumb = Uri.parse("http://i.ytimg.com/vi/song0000002/hqdefault.jpg");
        // OFFLINE with an empty cache fails with 504.
        assertTrue(failure(downloader, thumb, OFFLINE).startsWith("504"));
        int asked = server.requests().size();
        // The first load hits the server and the OFFLINE load is served from cache, so only one
        // request is added; NO_CACHE forces a second.
        readAll(downloader.load(thumb, 0));
        readAll(downloader.load(thumb, OFFLINE));
        assertEquals(asked + 1, server.requests().size());
        readAll(downloader.load(thumb, NO_CACHE));
        assertEquals(asked + 2, server.requests().size());
        assertTrue(failure(downloader, Uri.parse("http://i.ytimg.com/vi/none/hqdefault.jpg"), 0).startsWith("404"));
    }

    /**
     * Returns the ResponseException message, or throws AssertionError if the load succeeds.
     */
    private static String failure(OkHttpDownloader downloader, Uri uri, int policy) throws Exception {
        try {
            readAll(downloader.load(uri, policy));
            throw new AssertionError("loaded " + uri);
        } catch (Downloader.ResponseException e) {
            return e.getMessage();
        }
    }

    /**
     * Reads the stream to its end, then closes it.
     */
    private static void readAll(Downloader.Response response) throws Exception {
        while (response.getInputStream().read() != -1) ;
        response.getInputStream().close();
    }

    private void waitForCount(final CardAdapter cards, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cards.getItemCount() == count;
            }
        });
    }

    /**
     * Clears earlier toasts so that an old message can't satisfy the wait, submits the query
     * through the IME search action, then polls until the latest toast equals the message.
     */
    private void searchFails(MainActivity activity, String query, final String message) throws Exception {
        ShadowToast.reset();
        AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(R.id.search_field);
        field.setText(query);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
