// The host's part (start and tests): brings up the world outside the app on this machine (the
// provider's API and SIP server, the contacts provider, the ringtone's media info) and plays the
// phone around the app under Robolectric: it starts the launcher activity and runs what the app
// starts (activities and services, in the manifest's launch modes), as the system would.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class Host {

    public static SipServer sip;
    public static ApiServer api;
    public static ContactsProvider contacts;
    /** Activities the phone has started, oldest first; services it runs. */
    public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public static final List<Service> services = new ArrayList<>();
    /** For an activity started for a result: who asked, and with which intent. */
    private static final Map<Activity, Activity> callers = new HashMap<>();
    private static final Map<Activity, Intent> requests = new HashMap<>();
    private static final Set<Activity> stopped = new HashSet<>();

    private Host() {
    }

    /** A new app process: the app's singletons start empty, the old SIP stack is let go. */
    public static void beforeApplication() throws Exception {
        Object calls = field("com.evrinix.biz.silkup.sip.CallManager", "instance").get(null);
        if (calls != null) {
            Object sipManager = calls.getClass().getMethod("getSipManager").invoke(calls);
            sipManager.getClass().getMethod("deinit").invoke(sipManager);
        }
        for (String c : new String[] {"sip.CallManager", "model.Credentials", "utils.JSONParser"}) {
            field("com.evrinix.biz.silkup." + c, "instance").set(null, null);
        }
        activities.clear();
        services.clear();
        callers.clear();
        requests.clear();
        stopped.clear();
        // Robolectric's media player knows no file until told: the ringtone lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
    }

    /** The SIP server once per process; the API's accounts and the contacts afresh for each run of the app. */
    public static void up() throws Exception {
        if (sip == null) {
            sip = new SipServer();
            sip.start();
        }
        if (api != null) {
            api.stop();
        }
        api = new ApiServer(sip.getAddress(), sip::addAccount).start(System.getProperty("host.keystore"), "changeit");
        contacts = ContactsProvider.install();
        contacts.addContact("Anna Brown", "+995 32 2 123456", "anna@example.com");
        contacts.addContact("David Smith", "0790123456");
        contacts.addContact("Nino Clark", "+995790555111", "599 11 22 33");
        AudioManager audio = (AudioManager) app().getSystemService(Application.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as the phone's launcher does. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        return start(main.setClassName(app(), info.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity below = top();
        if (below != null && stopped.add(below)) {
            controller(below).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /**
     * Runs the phone for up to the given time: work posted to the main thread (also from the
     * server and SIP threads), then the activities and services that the app started. Returns the
     * activity on top once nothing more happens for a while.
     */
    public static Activity run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        long quietSince = System.currentTimeMillis();
        ShadowApplication shadowApp = shadowOf(app());
        while (System.currentTimeMillis() < end) {
            boolean busy = shadowOf(Looper.getMainLooper()).isIdle() ? false : true;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                Activity caller = top();
                boolean forResult = caller != null && requestCode(caller, intent) >= 0;
                finishTask(intent);
                if (forResult || !bringBack(intent)) {
                    Activity started = start(intent);
                    if (forResult) {
                        callers.put(started, caller);
                        requests.put(started, intent);
                    }
                }
                busy = true;
            }
            busy |= closeFinished();
            intent = shadowApp.getNextStartedService();
            if (intent != null) {
                runService(intent);
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                break;
            }
            Thread.sleep(20);
        }
        return top();
    }

    /** Runs the phone until the clock of the app has moved on by the given time (posted delays). */
    public static Activity advance(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        return run(2000);
    }

    public static Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** Ends the activities that finished, hands on their results, and resumes the one now on top. */
    private static boolean closeFinished() {
        Activity before = null;
        boolean closed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity a = controller.get();
            if (a.isFinishing() && !a.isDestroyed()) {
                if (!stopped.remove(a)) {
                    controller.pause().stop();
                }
                controller.destroy();
                Activity caller = callers.remove(a);
                if (caller != null && !caller.isDestroyed()) {
                    shadowOf(caller).receiveResult(requests.remove(a), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                before = a;
                closed = true;
            }
        }
        Activity now = top();
        if (before != null && now != null && stopped.remove(now)) {
            controller(now).restart().resume();
        }
        return closed;
    }

    /**
     * The launch modes of the manifest: singleTop hands the intent to the activity of that class on
     * top, singleTask to the one running anywhere, once the activities above it are finished. False
     * when there is none, and a new one is to be started.
     */
    private static boolean bringBack(Intent intent) throws Exception {
        int mode = app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        Activity target = null;
        for (ActivityController<? extends Activity> controller : activities) {
            Activity a = controller.get();
            boolean running = !a.isFinishing() && !a.isDestroyed() && a.getClass().getName().equals(intent.getComponent().getClassName());
            if (running && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_TOP && a == top())) {
                target = a;
            }
        }
        if (target == null) {
            return false;
        }
        boolean above = false;
        for (ActivityController<? extends Activity> controller : activities) {
            if (above && !controller.get().isFinishing()) {
                controller.get().finish();
            }
            above |= controller.get() == target;
        }
        boolean wasStopped = stopped.remove(target);
        closeFinished();
        if (wasStopped) {
            controller(target).newIntent(intent).restart().resume();
        } else {
            controller(target).pause().newIntent(intent).resume();
        }
        return true;
    }

    /** The request code of the intent that the caller started (negative without one). */
    private static int requestCode(Activity caller, Intent intent) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(caller).getNextStartedActivityForResult()) != null) {
            if (started.intent == intent || started.intent.filterEquals(intent)) {
                return started.requestCode;
            }
        }
        return -1;
    }

    private static ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalStateException("not started by the phone: " + activity);
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) throws Exception {
        for (Service s : services) {
            if (s.getClass().getName().equals(intent.getComponent().getClassName())) {
                s.onStartCommand(intent, 0, 1);
                return;
            }
        }
        Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        services.add(Robolectric.buildService(c, intent).create().startCommand(0, 1).get());
    }

    /** A new task in place of the old one finishes the old task's activities. */
    private static void finishTask(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
            return;
        }
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isFinishing()) {
                controller.get().finish();
            }
        }
    }

    private static Field field(String className, String name) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
