/*
 * Plays the system's part for services in Robolectric tests. The constructor resets process-wide
 * state, creates the bound services and registers their binders. service keeps one
 * ServiceController per class name in services, created on first use. run repeatedly idles the
 * main looper and drains the start and stop intents Robolectric recorded, sending commands to or
 * destroying the matching controllers. A host must be built before a screen is launched, so the
 * binders exist when the screen binds.
 */
package com.mivorio.dev341420.app419900;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: Robolectric records started and stopped services but runs
 * none, and answers a bind with no binder. This creates the services the app binds, hands their
 * binders to bindService, and delivers each started or stopped service intent to its service, the
 * way the system would, while the main looper runs.
 */
public final class AppHost {
    /** The services the screens bind (BIND_AUTO_CREATE): created before a screen starts. */
    private static final String[] BOUND_SERVICES = {"AudioService", "AudioCacheService"};
    private static final String ACTION_PREFIX = "com.mivorio.dev341420.app419900.";
    /** The actions of the intents the screens bind those services with. */
    private static final String[] BIND_ACTIONS = {"audio.action.START", "audio.action.PLAY", "AudioCache.action.START"};

    public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private int startId;

    public AppHost() {
        // A new process: LocalBroadcastManager's instance of an earlier host (and the receivers of
        // its services) is dropped, and shared storage is mounted as on a device.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // This is the state in which StorageChecker allows both reading and downloading.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : BOUND_SERVICES) {
            try {
                // Service classes are looked up by simple name in this package; a name with no
                // class is skipped and the others are still bound.
                Class<? extends Service> cls = Class.forName(getClass().getPackage().getName() + "." + name)
                        .asSubclass(Service.class);
                ServiceController<? extends Service> controller = service(cls);
                ComponentName component = new ComponentName(app, cls);
                // The binder comes from calling onBind on the created service, so bindService
                // hands the screen this service instance's binder.
                IBinder binder = controller.get().onBind(new Intent().setComponent(component));
                // Robolectric answers a bind by the intent's action and component; the one default
                // binder would answer every other bind, so each service's bind actions get its own.
                for (String action : BIND_ACTIONS)
                    if (action.startsWith(name.equals("AudioService") ? "audio." : "AudioCache."))
                        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                                new Intent(ACTION_PREFIX + action).setComponent(component), component, binder);
            } catch (ClassNotFoundException notInTheBuildYet) {
                // not part of the build yet
            }
        }
    }

    /** The running service of this class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> ServiceController<T> service(Class<T> cls) {
        // Keyed by class name, so a service started by intent in deliver and the same service
        // bound in the constructor share one instance; a stopped service is removed, and a later
        // start creates a new one.
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return (ServiceController<T>) controller;
    }

    /** Starts an activity the way the launcher does and runs it to the resumed state. */
    public <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        // setup runs the activity through create, start, post-create, resume and visible; the 300
        // ms run afterwards lets its binds, service starts and posted work settle.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        run(300);
        return controller;
    }

    /** Runs the main looper, the started services and their threads for about this many ms. */
    public void run(long millis) {
        // Wall-clock time bounds the loop, so the services' own threads get real time to work; the
        // do-while makes at least one pass even for 0 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Starts are delivered before stops, so a service started and stopped in one pass
            // still gets its command before it is destroyed.
            while ((intent = shadowApp.getNextStartedService()) != null)
                deliver(intent);
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(component(intent));
                if (controller != null)
                    controller.destroy();
            }
            // A second idle runs what onStartCommand and onDestroy posted before the 10 ms pause.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    private void deliver(Intent intent) {
        String name = component(intent);
        if (name == null)
            return;
        try {
            ServiceController<? extends Service> controller = service(Class.forName(name).asSubclass(Service.class));
            // startId grows with each delivery across all services, giving every command a new id;
            // flags are always 0.
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No service " + name, e);
        }
    }

    private String component(Intent intent) {
        if (intent.getComponent() != null)
            return intent.getComponent().getClassName();
        // An implicit intent is resolved against the manifest's services; null means no service
        // answers, and deliver then drops the intent.
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : info.serviceInfo.name;
    }
}
