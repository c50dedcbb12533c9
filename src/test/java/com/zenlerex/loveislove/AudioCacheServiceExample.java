package com.zenlerex.loveislove;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The start: Robolectric plays Android, the host of AudioCacheService. Run it as
 * mvn -B -q test -Dtest=AudioCacheServiceExample -Drequests='START; DOWNLOAD FROM_URI=...'
 * Each request is the last word of an ACTION_ constant, or the simple name of another service of
 * the package, followed by extras as NAME=value, NAME being the last word of an EXTRA_ constant.
 * Each AudioCache broadcast is printed as a line: the last word of its action, then its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {
    /**
     * A receiver for this action plays the app's player, so the pending intent has somewhere to
     * go.
     */
    static final String AUTOPLAY_ACTION = "com.zenlerex.loveislove.example.AUTOPLAY";

    @Test
    public void run() {
        Host host = new Host();
        // Requests are split on ';' and run one at a time; without the property only START runs.
        for (String request : System.getProperty("requests", "START").split(";")) {
            if (!request.trim().isEmpty()) {
                System.out.println("> " + request.trim());
                host.request(request.trim());
            }
        }
    }

    /**
     * Does Android's part and no more: creates the service, hands it each request as startService
     * does, runs each service that the code starts, and lets the main looper and the background
     * work finish before the next request.
     */
    static class Host {
        final Application application = RuntimeEnvironment.getApplication();
        final AudioCacheService service;
        /** The broadcast lines, as printed. */
        final List<String> lines = new ArrayList<>();
        private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
        private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
        /**
         * Holds AsyncTask work, such as FileDeleteTask, until runUntilIdle runs it.
         */
        private final PausedExecutorService executor = new PausedExecutorService();
        private int startId;

        Host() {
            ShadowPausedAsyncTask.overrideExecutor(executor);
            // Kept here so later requests reach the same service instance.
            started.put(AudioCacheService.class, controller);
            service = controller.create().get();
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Every public field of BroadcastCategory becomes an action to print; the results
            // carry CATEGORY_DEFAULT, which the filter requires.
            for (Field field : AudioCacheService.BroadcastCategory.class.getFields()) {
                filter.addAction((String) constant(field));
            }
            BroadcastReceiver printer = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    print(intent);
                }
            };
            LocalBroadcastManager.getInstance(application).registerReceiver(printer, filter);
            // AUTOPLAY arrives through a PendingIntent, so it is a system broadcast, not a local
            // one.
            application.registerReceiver(printer, new IntentFilter(AUTOPLAY_ACTION), Context.RECEIVER_NOT_EXPORTED);
        }

        /** Hands the request to its service and runs until all that it started is done. */
        void request(String request) {
            send(request);
            runUntilIdle();
        }

        /** Hands the request to its service, as startService does, and returns at once. */
        void send(String request) {
            String[] words = request.trim().split("\\s+");
            Intent intent = new Intent();
            // words[0] names the request; the rest are NAME=value extras, and a bare NAME gets an
            // empty string.
            for (int i = 1; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                String name = (String) constant(field("EXTRA_" + pair[0]));
                String value = pair.length > 1 ? pair[1] : "";
                // Only the literals true and false become booleans; everything else, numbers too,
                // stays a String.
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(name, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(name, value);
                }
            }
            // A PendingIntent cannot be written as text, so AUTOPLAY=true also adds one built
            // here.
            if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                Intent autoplay = new Intent(AUTOPLAY_ACTION).setPackage(application.getPackageName());
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                        PendingIntent.getBroadcast(application, 0, autoplay, PendingIntent.FLAG_IMMUTABLE));
            }
            try {
                // A word naming a class of the package starts that service directly; any other
                // word is an ACTION_ of AudioCacheService.
                intent.setClass(application, Class.forName(AudioCacheService.class.getPackage().getName() + "." + words[0]));
            } catch (ClassNotFoundException e) {
                intent.setClass(application, AudioCacheService.class);
                intent.setAction((String) constant(field("ACTION_" + words[0])));
            }
            start(intent);
        }

        /** Runs until neither looper nor background work nor a started service is left. */
        void runUntilIdle() {
            ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
            boolean busy = true;
            // Stops only after a pass finds nothing to do, since background tasks, loopers and
            // started services can each make more work.
            while (busy) {
                busy = executor.runAll() > 0;
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper != Looper.getMainLooper()) {
                        shadowOf(looper).idle();
                    }
                }
                if (!mainLooper.isIdle()) {
                    mainLooper.idle();
                    busy = true;
                }
                // Services the code starts are queued by Robolectric and started here, and each
                // may broadcast again.
                for (Intent next; (next = shadowOf(application).getNextStartedService()) != null; busy = true) {
                    start(next);
                }
            }
        }

        @SuppressWarnings("unchecked")
        private void start(Intent intent) {
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            ServiceController<? extends Service> serviceController = started.get(type);
            if (serviceController == null) {
                // One controller per class, created once, so a service keeps its state across
                // requests as a running service would.
                serviceController = Robolectric.buildService(type).create();
                started.put(type, serviceController);
            }
            // startId grows across all services; flags are always 0.
            serviceController.withIntent(intent).startCommand(0, ++startId);
        }

        private void print(Intent intent) {
            String action = intent.getAction();
            // For example ...broadcast.DOWNLOADED prints as DOWNLOADED.
            StringBuilder line = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Sorted keys keep lines stable, and each key is cut to its last dotted word.
                for (String key : new TreeSet<>(extras.keySet())) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
            }
            lines.add(line.toString());
            System.out.println(line);
        }

        private static Field field(String name) {
            try {
                return AudioCacheService.class.getField(name);
            } catch (NoSuchFieldException e) {
                // A misspelt word fails the run with the word named.
                throw new IllegalArgumentException("unknown word: " + name, e);
            }
        }

        private static Object constant(Field field) {
            try {
                return field.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
