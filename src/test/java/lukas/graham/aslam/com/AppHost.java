/*
 * Plays the system's part for services under Robolectric. service keeps one ServiceController per
 * class name, start hands it an intent with a new start id, and runUntil drains the intents the
 * app started, destroys services that asked to stop and idles the main looper. A service that
 * bindable marked as bound is never destroyed, and neither is one whose shadow is not
 * StopRecordingService.
 */
package lukas.graham.aslam.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIntentService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part for tests and the start example: one instance of each service,
 * created on first use, receives the intents the app starts, and a service's binder is handed to
 * bindService. A service that stops itself and is not bound is destroyed; the next start creates
 * a new one.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so start finds the controller from an intent's component.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final Set<ComponentName> bound = new HashSet<>();
    /**
     * The last start id each service class received, matched against stopSelf(startId) arguments.
     */
    private final Map<String, Integer> latestStartIds = new HashMap<>();
    /**
     * One counter for every service, so ids only grow; the first start gets 1.
     */
    private int startId;

    /**
     * Records each stopSelf of an IntentService, the kind of the app's services that stop
     * themselves, with -1 for stopSelf() as Android has it. Robolectric calls these overrides of
     * ShadowService's methods on this shadow.
     */
    @Implements(IntentService.class)
    public static class StopRecordingService extends ShadowIntentService {
        /**
         * Concurrent because IntentService calls stopSelf on its worker thread while the test
         * thread drains the queue.
         */
        final Queue<Integer> stopIds = new ConcurrentLinkedQueue<>();

        @Override
        protected void stopSelf() {
            stopIds.add(-1);
            super.stopSelf();
        }

        @Override
        protected void stopSelf(int startId) {
            stopIds.add(startId);
            super.stopSelf(startId);
        }
    }

    /** A new process: no receiver that an earlier test's components registered is left. */
    AppHost() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clears the static singleton, so the next getInstance builds a fresh manager without
            // receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // create() runs onCreate once, when a class is first asked for; later calls return that
        // instance.
        return (T) services.computeIfAbsent(serviceClass.getName(),
                name -> Robolectric.buildService(serviceClass).create()).get();
    }

    /** Creates the service and lets bindService reach it, as the system does. */
    <T extends Service> T bindable(Class<T> serviceClass) {
        T service = service(serviceClass);
        ComponentName component = new ComponentName(app, serviceClass);
        bound.add(component);
        // The binder comes from calling onBind directly; bindService passes it to the
        // ServiceConnection once the main looper runs.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    /**
     * Destroys and drops each service that is not bound and has called stopSelf(), or
     * stopSelf(startId) with the latest start it received.
     */
    private void destroyStopped() {
        services.entrySet().removeIf(entry -> {
            Service service = entry.getValue().get();
            Object shadow = Shadow.extract(service);
            if (!(shadow instanceof StopRecordingService)) {
                return false;
            }
            Queue<Integer> stopIds = ((StopRecordingService) shadow).stopIds;
            boolean stopped = false;
            for (Integer id = stopIds.poll(); id != null; id = stopIds.poll()) {
                // Every recorded id is drained. With starts 4 and 7, stopSelf(4) does not count,
                // but stopSelf(7) or stopSelf() does; ids drained while the service is bound are
                // dropped, not kept for later.
                stopped |= id < 0 || id.equals(latestStartIds.get(entry.getKey()));
            }
            if (!stopped || bound.contains(new ComponentName(app, service.getClass()))) {
                return false;
            }
            entry.getValue().destroy();
            return true;
        });
    }

    /** Starts the service with the intent now, as startService would. */
    void start(Intent intent) {
        // Done first, so a service that stopped after its last start is replaced instead of being
        // handed another intent.
        destroyStopped();
        try {
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<?> controller = services.get(intent.getComponent().getClassName());
        latestStartIds.put(intent.getComponent().getClassName(), ++startId);
        // Calls onStartCommand synchronously with flags 0; an IntentService then queues the intent
        // for its worker thread.
        controller.withIntent(intent).startCommand(0, startId);
    }

    /**
     * Runs every service the app starts and the main looper until done holds; false when it still
     * does not after ten seconds.
     */
    boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // Checked only between steps, so a single long step can run past the ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Robolectric records bindService's intent as started too; binding starts nothing.
                if (!(intent.getAction() == null && bound.contains(intent.getComponent()))) {
                    start(intent);
                }
            } else {
                destroyStopped();
                // Delivers queued main-thread work such as broadcasts and service connections; the
                // sleep gives worker threads time before the next check.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        }
        return true;
    }
}
