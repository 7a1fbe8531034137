package com.renlario.download;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.google.ads.consent.ConsentInformation;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.renlario.mzy.R;
import com.renlario.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would on this host: the stand-in server answers through the JVM proxy,
 * started services get their onStartCommand, bound services their binder, and the media session
 * gets its transport controls (ShadowTransportControls).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTransportControls.class)
public abstract class AppHarness {

    static StandInServer server;
    static Service fd;
    Application app;
    ServicePlayNew player;
    final Map<Class<?>, Service> services = new HashMap<>();
    int startId;

    @Before
    public void setUpHost() throws Exception {
        if (server == null)
            server = StandInServer.start();
        server.useAsProxy();
        app = RuntimeEnvironment.getApplication();
        // Each test is a new process: the app's singletons start empty.
        for (Class<?> c : new Class<?>[]{DownloadStore.class, PicassoHolder.class, ApiKeyStore.class, ConsentInformation.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        player = Robolectric.buildService(ServicePlayNew.class).create().get();
        services.put(ServicePlayNew.class, player);
        // Keyed by the browse intent: the plain default binding below is FileDownloader's.
        Intent browse = new Intent("android.media.browse.MediaBrowserService").setComponent(new ComponentName(app, ServicePlayNew.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, browse.getComponent(), player.onBind(browse));
        ShadowTransportControls.session = (MediaSession) ((MediaSessionCompat) ShadowTransportControls.field(player, "mediaSession")).getMediaSession();
        // One FileDownloader service per JVM, as FileDownloader's own singletons are: a second one
        // would take over their message flow while the app stays bound to the first.
        if (fd == null)
            fd = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get();
        bind(FileDownloadService.SeparateProcessService.class, fd.onBind(new Intent(app, fd.getClass())));
        services.put(fd.getClass(), fd);
    }

    /**
     * The process ends with the test: its play service goes, so it no longer takes the next test's
     * download broadcasts or posts into its notifications (Robolectric keeps both across tests).
     */
    @After
    public void endProcess() {
        if (player.getPlayer() != null)
            player.onDestroy();
    }

    void bind(Class<?> cls, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
    }

    /** Starts MainActivity from the launcher and waits for its update check. */
    MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceManager.getDefaultSharedPreferences(app).contains("lastcheck");
            }
        });
        return activity;
    }

    /** Types the query into the search field, presses search, and waits until its cards are shown. */
    CardAdapter search(MainActivity activity, String query) throws Exception {
        AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(R.id.search_field);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final CardAdapter adapter = adapter(activity);
        final Object shown = adapter.getItems();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getItems() != shown;
            }
        });
        return adapter;
    }

    static CardAdapter adapter(MainActivity activity) {
        return (CardAdapter) ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter();
    }

    /** The view of a card at a position, laid out on screen. */
    static View card(MainActivity activity, int position, int viewId) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    /** Runs the main looper and every service start the app asked for, once. */
    void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Bundle sent = intent.getExtras();
            intent = copy(intent, Intent.CREATOR);
            // A binder such as a ResultReceiver still reaches the sender's own object.
            if (sent != null)
                for (String key : sent.keySet())
                    if (sent.get(key) instanceof ResultReceiver)
                        intent.putExtra(key, (ResultReceiver) sent.get(key));
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (!services.containsKey(cls))
                services.put(cls, Robolectric.buildService((Class<? extends Service>) cls, intent).create().get());
            services.get(cls).onStartCommand(intent, 0, ++startId);
        }
        Thread.sleep(10);
    }

    /** What the receiving side gets when the system passes a value on: a copy, with its extras as new objects. */
    static <T extends Parcelable> T copy(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            pump();
        }
    }
}
