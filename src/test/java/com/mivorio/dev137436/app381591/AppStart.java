/*
 * Robolectric harness that boots the app, plays the host's part for its services and dumps each
 * screen as indented text and a PNG. start prepares bindable services before building Activity000,
 * then calls settle to run started services and idle the main looper, then show; with start.tap it
 * clicks the matching home row and treats the activity it starts the same way. The services map is
 * shared by bindableServices and settle, so a start command reaches the same object a bind was
 * given.
 */
package com.mivorio.dev137436.app381591;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start, as a user would see it: launches the launcher activity through its launcher intent,
 * prints what the screen shows and saves a screenshot under target/. With -Dstart.tap=<title> it then
 * taps that home screen entry and shows the screen it opens. It does the host's part and no more:
 * runs the services that the app starts and hands bound clients the service it binds.
 * Run by build/start.sh (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service instances by manifest class name; filled as binders are registered and read by
     * settle, so a later start reuses the bound instance.
     */
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        // Must run before the activity is built, so that binds made during its setup already find
        // a service.
        bindableServices();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Builds Activity000 directly with the launch intent; setup drives it through create,
        // start, resume and makes it visible.
        Activity home = Robolectric.buildActivity(Activity000.class, launcher).setup().get();
        settle();
        show(home, "home");
        // The empty default means only the home screen is shown.
        String tap = System.getProperty("start.tap", "");
        if (tap.isEmpty())
            return;
        ListView list = (ListView) home.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares the adapter item itself with the title, so this works only while the list's
            // items are the title strings.
            if (tap.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                // The click's startActivity is only recorded on the application shadow; the
                // recorded intent is taken here and the screen is built by hand.
                Intent next = shadowOf(app).getNextStartedActivity();
                // A click that starts nothing, or an intent with no component such as a view link,
                // has no class to build, so it is printed and the run ends.
                if (next == null || next.getComponent() == null) {
                    System.out.println("START tapped '" + tap + "': " + next);
                    return;
                }
                Activity screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                settle();
                // Makes a file name part from the title, e.g. Rate This App becomes rate_this_app.
                show(screen, tap.replaceAll("\\W+", "_").toLowerCase());
                return;
            }
        }
        System.out.println("START no home screen entry titled '" + tap + "'");
    }

    /** Creates each bindable service of the manifest, so that a bind reaches it as on a device. */
    private void bindableServices() throws Exception {
        List<ServiceController<? extends Service>> created = new ArrayList<>();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            Class<? extends Service> cls;
            try {
                // A manifest entry whose class is not on the classpath is skipped instead of
                // failing the run.
                cls = Class.forName(info.name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                continue;
            }
            // IntentService subclasses are left out here; settle runs them per start, calling
            // onHandleIntent directly.
            if (IntentService.class.isAssignableFrom(cls))
                continue;
            // Each is created once all are bindable: a service may bind another as it is created.
            ServiceController<? extends Service> controller = Robolectric.buildService(cls);
            created.add(controller);
            Service service = controller.get();
            services.put(info.name, service);
            // The binder is obtained once, with a plain intent, and shared by every bind
            // registration below.
            IBinder binder = service.onBind(new Intent(app, cls));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
            // The default above holds one service only: the binds the app makes reach each its own.
            for (String action : new String[] {null, "com.mivorio.dev137436.app381591.audio.action.START",
                    "com.mivorio.dev137436.app381591.audio.action.PLAY",
                    "com.mivorio.dev137436.app381591.AudioCache.action.START"})
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                        new ComponentName(app, cls), binder);
        }
        // onCreate runs only now, in manifest order, after every binder is registered.
        for (ServiceController<? extends Service> controller : created)
            controller.create();
    }

    /** Runs the services that were started and lets the main looper and background work settle. */
    private void settle() throws Exception {
        // Runs for start.wait milliseconds (3000 by default) however soon the app goes quiet; each
        // round drains started services, idles the main looper and sleeps 100 ms, about 30 rounds
        // by default.
        long end = System.currentTimeMillis() + Long.getLong("start.wait", 3000L);
        // Start ids count up from 1 across all services within one settle call and begin again at
        // 1 on the next call.
        int id = 1;
        while (System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(cls)) {
                    // A new instance per start is created, handles the intent on this thread and
                    // is destroyed, so no worker thread is involved.
                    Service service = Robolectric.buildService(cls, started).create().get();
                    // onHandleIntent is protected on IntentService, hence the reflective call.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, started);
                    service.onDestroy();
                } else if (started.getAction() != null) {
                    // (a bind without an action is recorded here too; it starts nothing)
                    Service service = services.get(name);
                    // A started service that no bind registered is created on its first start and
                    // kept for later ones.
                    if (service == null)
                        services.put(name, service = Robolectric.buildService(cls).create().get());
                    service.onStartCommand(started, 0, id++);
                }
            }
            // Runs the main-looper tasks queued so far, such as results that background work
            // posted back.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("START screen " + activity.getClass().getSimpleName() + " — " + activity.getTitle());
        print(root, "  ");
        // Measures and lays out at a fixed 1080 x 1920 pixels, the same size as the bitmap, so
        // every screenshot has that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START screenshot " + file.getAbsolutePath());
    }

    private void print(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Every text prints at the same indent; the indent does not deepen with nesting.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
