/*
 * Runs the main screen, wiring the search field and scrolling list to paged searches, the card
 * buttons to downloads, card taps to the player service, and the update check to dialogs. The
 * paging state in query, loading, hasMore, pageToken, pager and extractor is reset by a refreshing
 * search and replaced by each onResults. The scroll listener asks for the next page only while no
 * search is loading and more results remain. Downloads report back through downloadReceiver and
 * playback through playCallback, both on the main thread, and each turns codes into adapter
 * states. A queue chosen before the media browser connects waits in pendingQueue.
 */
package com.renlario.download;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.liulishuo.filedownloader.FileDownloader;
import com.renlario.mzy.R;

import org.b.a.a.d_2;
import org.b.a.a.g_2;
import org.b.a.a.i_2;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;

/**
 * The start: search field and song cards. Searches go to MockSearchTask while search is blocked,
 * to ApiSearchTask while a key is stored, else to LinkSearchTask.
 */
public class MainActivity extends AppCompatActivity implements ApiSearchTask.SearchCallback,
        CardAdapter.CardActionListener, UpdateCheckTask.UpdateListener {

    /**
     * Preference key under which each refreshing query is saved. onCreate reads it back when the
     * setting under settings_remember_search_key is true.
     */
    private static final String LAST_QUERY = "last_query";

    private AutoCompleteTextView searchField;
    private CardAdapter adapter;
    /**
     * Set by onStart from the task, not by search, so follow-up pages from the scroll listener use
     * the query the task reported.
     */
    private String query = "";
    /**
     * While true, the scroll listener asks for no further page. Only onResults or onError clears
     * it.
     */
    private boolean loading;
    private boolean hasMore;
    private String pageToken;
    /**
     * pager and extractor are handed on only to LinkSearchTask, while pageToken goes to
     * MockSearchTask and ApiSearchTask.
     */
    private g_2.a_2<d_2> pager;
    private org.b.a.a.g.c.a.e extractor;

    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    /**
     * Queue bundle saved when a card is tapped before the session is connected. onConnected sends
     * it and then clears it.
     */
    private Bundle pendingQueue;
    /**
     * Song ids in the order of the queue last handed to ServicePlayNew; the session reports
     * positions in it.
     */
    private ArrayList<Integer> playQueue = new ArrayList<>();

    /**
     * The app's music folder, or null when external storage is not mounted.
     */
    public static File getDownloadDirectory(Context context) {
        // Without mounted external storage this returns null, which onCreate passes on to the
        // adapter as a flag.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;
        return context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
    }

    public static boolean isSearchBlocked(Context context) {
        // The key comes from ResourceStrings at run time. A missing value reads as false, so
        // search is not blocked by default.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(ResourceStrings.getDecodedString(context, R.string.string_limit_name), false);
    }

    /**
     * True when the stored info answer asks for a forced update.
     */
    public static boolean isUpdateForced(Context context) {
        // A missing preference gives false without parsing, and any exception, such as malformed
        // JSON, also counts as not forced.
        try {
            String response = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(ResourceStrings.getDecodedString(context, R.string.latest_info_response), null);
            return response != null && new JSONObject(response)
                    .optBoolean(ResourceStrings.getDecodedString(context, R.string.string_f_name));
        } catch (Exception e) {
            return false;
        }
    }

    private String str(int id) {
        return ResourceStrings.getDecodedString(this, id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Three channels are created before this screen can start the download or player service.
        ServiceDownloadCustom.createNotificationChannel(this, str(R.string.notification_channel_play), 2);
        ServiceDownloadCustom.createNotificationChannel(this, str(R.string.notification_channel_download), 2);
        ServiceDownloadCustom.createNotificationChannel(this, str(R.string.notification_channel_service), 2);
        // The downloader library is set up on every creation of the activity, before any download
        // can be asked for.
        FileDownloader.setup(this);

        RecyclerView list = findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        // The last argument is true when there is no download folder.
        adapter = new CardAdapter(new ArrayList<Song>(), this, this, getDownloadDirectory(this) == null);
        list.setAdapter(adapter);
        list.addItemDecoration(new DividerDecoration(this));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Asks for the next page once the last card is visible. For example, with 20 cards
                // this happens when position 19 shows. The loading flag stops repeat requests
                // while a page is on its way.
                if (!loading && hasMore && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1)
                    search(query, false);
            }
        });

        searchField = findViewById(R.id.search_field);
        searchField.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new String[]{
                str(R.string.str_search_predefined_popular_turkey), str(R.string.str_search_predefined_popular_this_week),
                str(R.string.str_search_predefined_popular_latest), str(R.string.str_search_predefined_popular_musics)}));
        // A threshold of 1 shows the preset suggestions after one typed character.
        searchField.setThreshold(1);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves other editor actions to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH)
                    return false;
                search(v.getText().toString().trim(), true);
                return true;
            }
        });
        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion runs it at once as a new search. Unlike the editor action,
                // the text is not trimmed here.
                search(searchField.getText().toString(), true);
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved query only refills the field, and no search is run for it.
        if (prefs.getBoolean(str(R.string.settings_remember_search_key), false))
            searchField.setText(prefs.getString(LAST_QUERY, ""));

        // Connects to the session of ServicePlayNew. onConnected builds the controller that card
        // taps and playCallback depend on.
        browser = new MediaBrowserCompat(this, new ComponentName(this, ServicePlayNew.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        try {
                            controller = new MediaControllerCompat(MainActivity.this, browser.getSessionToken());
                            controller.registerCallback(playCallback);
                            if (pendingQueue != null)
                                controller.getTransportControls().prepareFromSearch("", pendingQueue);
                            pendingQueue = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
        browser.connect();

        // Runs the update check on every creation of the activity. Results come back through the
        // UpdateListener methods below.
        new UpdateCheckTask(this, this).execute();
    }

    @Override
    protected void onDestroy() {
        // controller stays null when the session never connected, and then there is no callback to
        // remove.
        if (controller != null)
            controller.unregisterCallback(playCallback);
        browser.disconnect();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_settings)
            return super.onOptionsItemSelected(item);
        new SettingsFragment().show(getSupportFragmentManager(), str(R.string.action_settings));
        return true;
    }

    /**
     * A refresh starts the query from its first page; otherwise the next page is asked for with
     * the token, or pager and extractor, of the last results.
     */
    void search(String q, boolean refresh) {
        // A refresh saves the query and drops all paging state, so whichever task is chosen starts
        // from the first page.
        if (refresh) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(LAST_QUERY, q).apply();
            pageToken = null;
            pager = null;
            extractor = null;
        }
        // Set before the task starts. It is cleared only in onResults or onError.
        loading = true;
        // The source is chosen anew on every call, including each next page. The blocked flag wins
        // over a stored key, and the link search is used only when neither applies.
        if (isSearchBlocked(this))
            new MockSearchTask(q, pageToken, refresh, this, this).execute();
        else if (ApiKeyStore.get(this) != null)
            new ApiSearchTask(q, pageToken, refresh, this, this).execute();
        else
            new LinkSearchTask(q, pager, extractor, refresh, this, this, 0).execute();
    }

    @Override
    public void onStart(String result, boolean isRefresh) {
        // The task reports the query it ran, and later pages from the scroll listener reuse it.
        query = result;
    }

    @Override
    public void onResults(ArrayList<Song> list, String pageToken, boolean isRefresh, int videos, g_2.a_2<d_2> pager, org.b.a.a.g.c.a.e extractor) {
        loading = false;
        this.pageToken = pageToken;
        this.pager = pager;
        this.extractor = extractor;
        // More pages are expected only when this page had results and either a page token or a
        // pager whose c() is non-null and non-empty came back. For example, an empty page ends
        // paging even when a token was returned.
        hasMore = !list.isEmpty() && (pageToken != null || (pager != null && pager.c() != null && !pager.c().isEmpty()));
        // A refresh replaces the cards, and a later page appends to them.
        if (isRefresh)
            adapter.setItems(list);
        else
            adapter.addItems(list);
        // The no-results message is shown only for a first page, while an empty later page just
        // stops paging.
        if (isRefresh && list.isEmpty())
            Toast.makeText(this, str(R.string.no_results), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(int errorCode, String result) {
        loading = false;
        // With hasMore false the scroll listener stops asking, until a refreshing search succeeds
        // again.
        hasMore = false;
        // search_error is used as a format string that takes the integer error code.
        Toast.makeText(this, String.format(str(R.string.search_error), errorCode), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPrimaryClick(Song item) {
        // The primary button downloads type 0, audio, and the secondary one type 1, video.
        download(item, 0);
    }

    @Override
    public void onSecondaryClick(Song item) {
        download(item, 1);
    }

    /**
     * A running download of this type is stopped; otherwise the address is resolved off the main
     * thread and the request goes to ServiceDownloadCustom.
     */
    private void download(final Song song, final int type) {
        // Each song keeps separate audio and video states, so one type can download while the
        // other is idle.
        int state = type == 0 ? song.audioState : song.videoState;
        // These are the states that this method and downloadReceiver set while a download is under
        // way: 5 while the address resolves, 7 accepted, 4 progress and 2 retrying. A tap in any
        // of them sends a stop request instead.
        if (state == 2 || state == 4 || state == 5 || state == 7) {
            startService(new Intent(this, ServiceDownloadCustom.class)
                    .putExtra(str(R.string.intent_extra_stop), song.videoId)
                    .putExtra(str(R.string.intent_extra_type), type)
                    .putExtra(str(R.string.id_string_name), song.id)
                    .putExtra(str(R.string.intent_extra_receiver), downloadReceiver));
            return;
        }
        // State 5 marks the card busy at once, so a second tap while the address resolves sends a
        // stop rather than a second resolve.
        adapter.setDownloadState(song.id, 5, type);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Mock results carry their own file address; search results are resolved to a stream.
                final String url = song.url != null ? song.url
                        : type == 0 ? AudioUrlResolver.resolveAudioUrl(song.link) : resolveVideoUrl(song.link);
                // Back on the main thread, because the adapter, the toast and the service start
                // are used from there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (url == null) {
                            // -1 is the same failed state that downloadReceiver uses.
                            adapter.setDownloadState(song.id, -1, type);
                            Toast.makeText(MainActivity.this, str(R.string.yt_error_msg), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The engine id is 0 for songs that carry their own url and 3 for resolved
                        // ones. downloadReceiver is passed along so this download's results reach
                        // the cards.
                        startService(new Intent(MainActivity.this, ServiceDownloadCustom.class)
                                .putExtra(str(R.string.intent_extra_track), song)
                                .putExtra(str(R.string.intent_extra_download_type), type)
                                .putExtra(str(R.string.intent_extra_engine_id), song.url != null ? 0 : 3)
                                .putExtra(str(R.string.intent_extra_url), url)
                                .putExtra(str(R.string.intent_extra_receiver), downloadReceiver));
                    }
                });
            }
        }).start();
    }

    /**
     * First video stream of the link, through the extraction library; null when there is none.
     */
    static String resolveVideoUrl(String link) {
        try {
            // Both setups run only while still unset, so later calls reuse them.
            if (OkHttpHolder.getInstance() == null)
                OkHttpHolder.init(new OkHttpClient.Builder());
            if (i_2.a() == null)
                i_2.a(OkHttpHolder.getInstance(), new org.b.a.a.i.a_2(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage()));
            org.b.a.a.g.c.a.f stream = (org.b.a.a.g.c.a.f) i_2.a(0).d(link);
            stream.b();
            // An empty stream list gives null, which download treats as a failed resolve.
            return stream.l().isEmpty() ? null : stream.l().get(0).b();
        } catch (Exception e) {
            // Any failure, whether network or parsing, also comes back as null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns the download service's codes into card states: 7 accepted, 4 progress, 3 done,
     * 2 retrying, -1 failed, 0 stopped.
     */
    private final ResultReceiver downloadReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            // Every result carries the card id and download type, so one receiver serves all cards
            // and both types.
            int id = data.getInt(str(R.string.id_string_name));
            int type = data.getInt(str(R.string.intent_extra_download_type));
            // Code 8344 counts as completion when the bundle holds a file and as progress
            // otherwise, while each other code maps straight to one state.
            if (resultCode == 8366) {
                adapter.setDownloadState(id, 7, type);
            } else if (resultCode == 8344 && data.containsKey(str(R.string.handler_file))) {
                File file = (File) data.getSerializable(str(R.string.handler_file));
                Song song = adapter.findItemById(id);
                // The Song object is looked up by id, and one no longer in the list is skipped,
                // but the adapter calls below still run.
                if (song != null)
                    song.hasLocalFile = true;
                // Type 0 stores the file as the card's file, and any other type stores it as its
                // alternate file.
                if (type == 0)
                    adapter.setItemFile(id, file);
                else
                    adapter.setItemAltFile(id, file);
                adapter.setDownloadState(id, 3, type);
            } else if (resultCode == 8344) {
                adapter.setProgress(id, data.getInt(str(R.string.handler_progress)), type);
                adapter.setDownloadState(id, 4, type);
            } else if (resultCode == 8322) {
                adapter.setDownloadState(id, 2, type);
            } else if (resultCode == 8333) {
                adapter.setDownloadState(id, -1, type);
                // A failure can carry a no-space flag, which gets a message of its own.
                if (data.getBoolean(str(R.string.nospace_string)))
                    Toast.makeText(MainActivity.this, str(R.string.no_space_let_text), Toast.LENGTH_LONG).show();
            } else if (resultCode == 8377) {
                adapter.setDownloadState(id, 0, type);
            }
        }
    };

    /**
     * Starts the player with the whole list as queue from this card, or stops the card that
     * plays.
     */
    @Override
    public void onItemClick(Song item) {
        // Any non-zero play state counts as playing, so a tap stops playback and resets every
        // card.
        if (item.playState != 0) {
            if (controller != null)
                controller.getTransportControls().stop();
            adapter.setAllPlayState(0);
            return;
        }
        ArrayList<ServicePlayNew.QueueItem> tracks = new ArrayList<>();
        // Rebuilt together with the tracks, in the same order, so queue positions from the session
        // map back to song ids.
        playQueue = new ArrayList<>();
        for (Song song : adapter.getItems()) {
            tracks.add(new ServicePlayNew.QueueItem(song, this));
            playQueue.add(song.id);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(str(R.string.intent_extra_track), tracks);
        // The start position is the tapped card's index in the list. For example, the third card
        // starts the queue at 2.
        bundle.putInt(str(R.string.service_player_index_string), adapter.indexOfItemId(item.id));
        adapter.setItemPriority(item.id, 1);
        adapter.setPlayStateForOthers(item.id, 0);
        // The service is started first. The queue then goes through the session, or waits in
        // pendingQueue until onConnected.
        startService(new Intent(this, ServicePlayNew.class).putExtra(str(R.string.service_player_startf_string), true));
        if (controller != null)
            controller.getTransportControls().prepareFromSearch("", bundle);
        else
            pendingQueue = bundle;
    }

    /**
     * Follows the player through the session: the active queue position names the playing card.
     */
    private final MediaControllerCompat.Callback playCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // The active queue item id is used as an index into playQueue. A value outside it,
            // such as -1 when nothing is active, gives a null song id.
            int index = (int) state.getActiveQueueItemId();
            Integer id = index >= 0 && index < playQueue.size() ? playQueue.get(index) : null;
            // Playing raises the card to priority 2 and resets the others, buffering sets priority
            // 1, and an error drops the entry and resets the card.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING && id != null) {
                adapter.setItemPriority(id, 2);
                adapter.setPlayStateForOthers(id, 0);
            } else if (state.getState() == PlaybackStateCompat.STATE_BUFFERING && id != null) {
                adapter.setItemPriority(id, 1);
            } else if (state.getState() == PlaybackStateCompat.STATE_ERROR && id != null) {
                // remove(int) removes by position here, because index is an int and not the
                // Integer id.
                playQueue.remove(index);
                adapter.setItemPriority(id, 0);
            } else if (state.getState() != PlaybackStateCompat.STATE_BUFFERING) {
                // Reached for paused, stopped or any other state, and for playing or error without
                // a matching id, but never for buffering. All cards are reset.
                adapter.setAllPlayState(0);
            }
        }
    };

    /**
     * Deletes the song's downloaded files and forgets them.
     */
    @Override
    public void onDeleteClick(Song item) {
        DownloadStore store = DownloadStore.get(this);
        // Files of both types are deleted before the rows, since the paths are read from those
        // rows.
        for (String path : store.getPaths(item.videoId))
            new File(path).delete();
        store.remove(item.videoId);
        item.file = null;
        item.altFile = null;
        item.hasLocalFile = false;
        // Both types are reset to state 0 on every card with this video id.
        adapter.setDownloadStateByVideoId(item.videoId, 0, 0);
        adapter.setDownloadStateByVideoId(item.videoId, 0, 1);
    }

    @Override
    public void onCheckStarted() {
    }

    @Override
    public void onCheckFinished() {
    }

    @Override
    public void onPackageAvailable(String packageName, boolean forced, boolean latest, final String downloadLink) {
        // A forced update makes the dialog non-cancellable and leaves out the later button, so
        // only the update button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(str(R.string.update_title))
                .setMessage(packageName).setCancelable(!forced)
                .setPositiveButton(str(R.string.update_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadUpdate(downloadLink);
                    }
                });
        if (!forced)
            builder.setNegativeButton(str(R.string.later_button), null);
        builder.show();
    }

    @Override
    public void showAd(int id, String title, String text, final String link) {
        // The ad's link is opened with ACTION_VIEW exactly as given.
        new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                .setPositiveButton(str(R.string.open_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                }).setNegativeButton(str(R.string.later_button), null).show();
    }

    @Override
    public void showAnnouncement(String text) {
        new AlertDialog.Builder(this).setTitle(str(R.string.app_name)).setMessage(text)
                .setPositiveButton(str(R.string.ok_button), null).show();
    }

    /**
     * Downloads the APK with a progress dialog, then opens the installer on it.
     */
    private void downloadUpdate(String link) {
        // Not cancellable, so it stays up until the task reports completion or failure.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMessage(str(R.string.apk_downloading));
        progress.setCancelable(false);
        new ApkDownloadTask(this, link, new ApkDownloadTask.DownloadListener() {
            @Override
            public void onDownloadStart() {
                progress.show();
            }

            @Override
            public void onProgress(int percent) {
                progress.setProgress(percent);
            }

            @Override
            public void onDownloadComplete(File outputFile) {
                progress.dismiss();
                // The installer is reached through a view intent on the URI that UriHelper gives
                // for the downloaded file, with the MIME type from resources.
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(UriHelper.getUriForFile(MainActivity.this, outputFile), str(R.string.apk_mime))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UriHelper.prepareViewIntent(install);
                startActivity(install);
            }

            @Override
            public void onDownloadFailed() {
                progress.dismiss();
                Toast.makeText(MainActivity.this, str(R.string.apk_failed), Toast.LENGTH_LONG).show();
            }
        }).execute();
    }
}
