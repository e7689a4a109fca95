package com.Allerio.dirchihaja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part that Robolectric leaves out: each intent that the app starts a service with
 * is handed to that service (one instance per class, created on first use), the audio cache is
 * bound to whoever binds it, and the main looper and the services' worker threads run until
 * nothing is left to do.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost() {
        // FileDeleteTask runs on the thread that starts it; its result still goes to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app's classes outlive a test: what they keep in static fields is dropped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audioplayer_1589969693_8d5ee095a9_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
    }

    /**
     * Destroys the running instance, so that the next intent reaches a new one.
     */
    void stop(Class<? extends Service> type) {
        services.remove(type.getName()).destroy();
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        try {
            service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
        }
        catch(ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs the main looper, the started services and their workers until all are idle.
     */
    void run() {
        while(true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if(started != null) {
                // Robolectric records a bind as a start too; the app binds the cache with no action.
                if(started.getAction() != null || !started.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                    start(started);
                }
                continue;
            }
            for(Looper looper : ShadowLooper.getAllLoopers()) {
                if(looper != Looper.getMainLooper() && !shadowOf(looper).isPaused()) {
                    shadowOf(looper).idle();
                }
            }
            if(shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /**
     * Runs until the condition holds, for work on threads of their own.
     */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        for(long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run();
        }
    }

    /**
     * The worker looper of a running IntentService.
     */
    Looper worker(Class<? extends IntentService> type) {
        return ReflectionHelpers.getField(service(type), "mServiceLooper");
    }

    /**
     * The local broadcasts of these actions, as they are sent from now on.
     */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        listen(received::add, actions);
        return received;
    }

    /**
     * Hands the local broadcasts of these actions to the consumer, after the app's own receivers.
     */
    void listen(Consumer<Intent> consumer, String... actions) {
        IntentFilter filter = new IntentFilter();
        for(String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        }, filter);
    }
}
