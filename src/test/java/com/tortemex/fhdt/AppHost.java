/*
 * Stands in for the Android system in Robolectric tests: launch builds and resumes an activity
 * from its intent and pauses the one before it, while next and runServices drain what the app
 * asked Robolectric to start. waitFor alternates turning the main looper with draining services
 * until a condition holds. Service instances sit in a static map keyed by class, so within one
 * application a bound and a started service of the same class are one object. texts flattens a
 * view tree into one string, which tests match against and print.
 */
package com.tortemex.fhdt;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part of a run under Robolectric, and no more: an activity the app starts is launched,
 * a service it starts or binds is created and run (Robolectric records these but runs none), the
 * main looper turns. Broadcasts reach their receivers through Robolectric itself.
 */
public final class AppHost {

    /**
     * One created service per class, shared by bindable, service and runServices; an entry is
     * replaced once its application is no longer the current one.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Controller of the activity launched last, so that the next launch can pause it; it is never
     * stopped or destroyed here.
     */
    private static ActivityController<?> current;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Services that screens bind: created when first bound, as BIND_AUTO_CREATE does. */
    @SafeVarargs
    public static void bindable(Class<? extends Service>... classes) {
        // The binder is taken from onBind once, here, and handed to every later bindService of
        // that component, so this must run before the screen that binds.
        for (Class<? extends Service> c : classes) {
            Intent intent = new Intent(app(), c);
            Service s = service(c);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app(), c), s.onBind(intent));
        }
    }

    public static Service service(Class<? extends Service> c) {
        Service s = services.get(c);
        // a sandbox outlives its test: a service of an earlier test's application is not reused
        if (s == null || s.getApplication() != app()) {
            // Only onCreate runs; onStartCommand comes later from runServices.
            s = Robolectric.buildService(c).create().get();
            services.put(c, s);
        }
        return s;
    }

    /** Launches the activity an intent names, pausing the one in front. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            // The intent must name its component explicitly; an intent without one fails on
            // getComponent().getClassName().
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // A screen that has already called finish is left as it is.
            if (current != null && !current.get().isFinishing()) {
                current.pause();
            }
            // setup takes the activity through create, start, post-create, resume and visible, so
            // its views are laid out when it is returned.
            ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
            current = controller;
            print(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the services started so far and launches the next activity started, or returns null. */
    public static Activity next() {
        // Started services are drained first, then only one started activity is taken; any further
        // ones stay queued for the next call.
        runServices();
        Intent i = shadowOf(app()).getNextStartedActivity();
        return i == null ? null : launch(i);
    }

    public static void runServices() {
        ShadowApplication sa = shadowOf(app());
        Intent i;
        // The queue is re-read on every pass, so a service started by a service run here is run in
        // the same call.
        while ((i = sa.getNextStartedService()) != null) {
            // An intent without a component is taken off the queue and dropped.
            if (i.getComponent() == null) {
                continue;
            }
            try {
                Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                // An IntentService gets a fresh instance per intent, and its protected
                // onHandleIntent is called through reflection on the calling thread, so its work
                // is done when this returns.
                if (IntentService.class.isAssignableFrom(c)) {
                    IntentService s = (IntentService) Robolectric.buildService(c, i).create().get();
                    Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    m.setAccessible(true);
                    m.invoke(s, i);
                    s.onDestroy();
                } else {
                    // Other services reuse the shared instance, with flags 0 and a start id that
                    // is always 1.
                    service(c).onStartCommand(i, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Turns the main looper (and runs started services) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time. The condition is checked after each pass, so a
        // condition that already holds returns true even with a timeout of 0. With 10000 a pass
        // takes about 20 ms of sleep, giving some hundreds of passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // the clock moves with real time, so that layout passes and short delays run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets the main looper's clock run, for delayed messages such as the splash's 3 s. */
    public static void idleFor(long ms) {
        // Only the looper moves here; started services wait for the next next, runServices or
        // waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The visible texts of a screen, in view order. */
    public static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The visible texts under a view, in view order. */
    public static String texts(View v) {
        // Texts are joined with " | ", for example "Title | Author".
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    public static void print(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName() + ": " + texts(a));
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is GONE or INVISIBLE hides its whole subtree, even children marked visible.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Texts are trimmed and blank ones skipped, so the separator only ever stands between
            // two real texts: " A " and "" give "A".
            if (t != null && t.toString().trim().length() > 0) {
                sb.append(sb.length() == 0 ? "" : " | ").append(t.toString().trim());
            }
        }
        // Children are visited in index order after the view itself, a depth-first walk that gives
        // the order of the layout.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }
}
