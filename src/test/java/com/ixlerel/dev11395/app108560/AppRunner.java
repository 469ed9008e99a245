package com.ixlerel.dev11395.app108560;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as a device would, under Robolectric: the stub server stands in for the podcast's
 * host, the launcher activity comes from the manifest, and the services the app starts are run
 * (the bound player and cache services on the instances the screen is bound to).
 */
final class AppRunner {
    static final String AUDIO = "http://podcast.example.com/audio/episode";

    final Application app = RuntimeEnvironment.getApplication();
    final StubPodcastServer server;
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** Each playlist manager request run, with the status it left: "LOAD NOT_FOUND". */
    final List<String> managerLog = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    private int startId;

    AppRunner() throws Exception {
        // A new Application per test: the broadcast manager must not keep the last test's one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.setCurrentPlaylist(null);
        // AsyncTasks run where they are started, so that idling the main looper finishes them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = StubPodcastServer.start();
        for (int i = 1; i <= 3; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        // The cache first: the player binds it when it is created.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(cacheService, "com.ixlerel.dev11395.app108560.AudioCache.action.START");
        audioService = Robolectric.buildService(AudioService.class).create().get();
        bind(audioService, "com.ixlerel.dev11395.app108560.audio.action.START");
    }

    private void bind(Service service, String action) {
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /**
     * Starts the activity that the manifest names MAIN/LAUNCHER and runs the app until it is idle;
     * a screen started before is closed first, as when the app is started again.
     */
    Activity launch() throws ClassNotFoundException {
        if (controller != null)
            controller.pause().stop().destroy();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, launcher.activityInfo.name);
        controller = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup();
        settle();
        return controller.get();
    }

    /**
     * Runs the main looper and every service start until nothing is left to do.
     */
    void settle() {
        for (int pass = 0; pass < 200; pass++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null && pass > 2)
                return;
            if (next != null)
                run(next);
        }
    }

    /** Runs one started service intent the way the system would deliver it. */
    private void run(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                if (type == Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.class)
                    managerLog.add(intent.getAction().replaceAll(".*\\.", "") + " "
                            + Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getStatus(app));
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The list's rows as "title | subtitle". */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < layOut().getChildCount(); i++) {
            View row = layOut().getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.subtitle)).getText());
        }
        return rows;
    }

    /** The row at a list position. */
    View row(int position) {
        return layOut().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The list laid out at a phone's size, so that its rows show what the adapter bound. */
    private RecyclerView layOut() {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The options menu in the screen's toolbar. */
    Menu menu() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return ((Toolbar) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getMenu();
    }

    void close() {
        controller.pause().stop().destroy();
        server.stop();
    }

    static String episode(int i) {
        return AUDIO + i + ".mp3";
    }
}
