/*
 * Robolectric tests that drive the widget, the Background service and the main screen together,
 * then check the store, the widget's views and which processes were killed. The KillRecorder
 * shadow replaces ActivityManager's kill call, so every killed package name is kept in a static
 * list that each test clears before relying on it. Each test instance creates its own widget;
 * tap() clicks the widget's image, drains the main looper and returns the service that was
 * started. The tests wait for the service's kills by polling and sleeping, because those kills
 * arrive asynchronously.
 */
package com.melvenia.developers.datausageminimiserlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataUsageMinimiserTest.KillRecorder.class)
public class DataUsageMinimiserTest {

    /** Robolectric keeps only the last package given to killBackgroundProcesses: this keeps all. */
    @Implements(ActivityManager.class)
    public static class KillRecorder extends ShadowActivityManager {
        /**
         * The list is static and copy-on-write because kills can arrive on another thread while
         * the test reads it; it outlives single tests, so tests clear it themselves.
         */
        static final List<String> killed = new CopyOnWriteArrayList<String>();

        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            // Only records the name; nothing is killed, so tests can count the calls per package.
            killed.add(packageName);
        }
    }

    Context app = RuntimeEnvironment.getApplication();
    ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Created per test instance, so shown() and tap() read the widget this test made.
     */
    int widget = widgets.createWidget(OnOff.class, R.layout.on_off);
    /**
     * "2" marks a start coming from the widget; the stop test later adds a close extra to this
     * same intent.
     */
    Intent fromWidget = new Intent(app, Background.class).putExtra("from", "2");

    /** The widget's text and image, as "OFF red" or "ON green". */
    String shown() {
        View view = widgets.getViewFor(widget);
        // Compares the resource the drawable was created from, because the drawable objects
        // themselves can't be compared.
        int image = shadowOf(((ImageView) view.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
        // For example, the text OFF with any image other than green_power reads "OFF red".
        return ((TextView) view.findViewById(R.id.textView6)).getText() + (image == R.mipmap.green_power ? " green" : " red");
    }

    Intent tap() {
        widgets.getViewFor(widget).findViewById(R.id.imageView).performClick();
        // Idling lets any work posted by the click finish before the started service is read; the
        // result is null if the tap started nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    void blockTwoApps() {
        // Cleared first because the static list may still hold kills from earlier tests.
        KillRecorder.killed.clear();
        new DatabaseHandler(app).addApp("com.example.video");
        new DatabaseHandler(app).addApp("com.example.social");
    }

    @Test
    public void widgetTapStartsAndStopsBackground() {
        assertEquals("OFF red", shown());
        Intent start = tap();
        assertEquals("ON green", shown());
        assertEquals(Background.class.getName(), start.getComponent().getClassName());
        assertEquals("2", start.getStringExtra("from"));
        assertNull(start.getStringExtra("close"));

        // Listing Background as running turns the next tap into a stop: the same "from" value,
        // with close set to "1".
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, Background.class);
        activityManager.setServices(Collections.singletonList(running));
        Intent stop = tap();
        assertEquals("OFF red", shown());
        assertEquals("2", stop.getStringExtra("from"));
        assertEquals("1", stop.getStringExtra("close"));
    }

    @Test
    public void startToastsBlockedCountAndCloseStopsTheTicks() throws InterruptedException {
        blockTwoApps();
        ServiceController<Background> controller = Robolectric.buildService(Background.class, fromWidget).create();
        // The toast is checked right after create, so the count of 2 must be read from the store
        // while the service is being created.
        assertEquals("Data Usage Minimiser Started!\nBlocked Apps : 2", ShadowToast.getTextOfLatestToast());
        controller.startCommand(0, 1);
        assertEquals("ON green", shown());
        // Polls for up to about one second (50 × 20 ms) until the first kills arrive.
        for (int i = 0; i < 50 && KillRecorder.killed.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Two blocked apps give exactly two kills in the first round.
        assertEquals(2, KillRecorder.killed.size());

        KillRecorder.killed.clear();
        // A widget intent that carries close makes the service stop itself.
        controller.get().onStartCommand(fromWidget.putExtra("close", "1"), 0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Neither 200 ms after close nor a further 1.1 s after destroy brings any kill, which
        // shows the repeating work has ended.
        Thread.sleep(200);
        assertTrue(KillRecorder.killed.isEmpty());
        controller.destroy();
        assertEquals("OFF red", shown());
        Thread.sleep(1100);
        assertTrue(KillRecorder.killed.isEmpty());
    }

    @Test
    public void tickKillsEachBlockedAppOnlyWhileOnline() {
        blockTwoApps();
        Background service = Robolectric.setupService(Background.class);
        // Calls gennot directly as a single tick; with the default active network it kills every
        // blocked package.
        service.gennot();
        assertTrue(KillRecorder.killed.contains("com.example.video"));
        assertTrue(KillRecorder.killed.contains("com.example.social"));

        KillRecorder.killed.clear();
        // A null active network stands for being offline, and the same tick then kills nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service.gennot();
        assertTrue(KillRecorder.killed.isEmpty());
    }

    void install(String pkgname, String label) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkgname;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkgname;
        // loadLabel returns nonLocalizedLabel when it is set, so this label becomes the row's
        // text.
        p.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    static void tapRow(ListView list, int position) {
        // Clicking through performItemClick lets the list toggle the row's check before the
        // listener runs, as a real tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void screenTapsBlockAndUnblockApps() {
        install("com.example.video", "Video");
        install("com.example.social", "Social");
        MainActivity screen = Robolectric.setupActivity(MainActivity.class);
        assertEquals(2, screen.list.getCount());
        // Installed package order isn't fixed, so the Video row's index is found from its label.
        int video = screen.apps.get(0).appname.equals("Video") ? 0 : 1;
        assertEquals("com.example.video", screen.apps.get(video).pname);

        tapRow(screen.list, 0);
        tapRow(screen.list, 1);
        DatabaseHandler db = new DatabaseHandler(app);
        assertEquals(2, db.noofBlocked());
        // Tapping the Video row a second time unchecks it and deletes only that name, leaving
        // social.
        tapRow(screen.list, video);
        assertEquals(1, db.noofBlocked());
        assertEquals("com.example.social", db.getKillApps().get(0).getPkgname());

        // The check marks of the next start come from the store
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        // The new screen's ticks come only from the store: Video is unticked and the other row, 1
        // - video, stays ticked.
        assertFalse(again.list.isItemChecked(video));
        assertTrue(again.list.isItemChecked(1 - video));
    }

    @Test
    public void screenStartKeepsItOpenAndWidgetStartClosesIt() {
        MainActivity screen = Robolectric.setupActivity(MainActivity.class);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        // A task whose base activity is MainActivity makes the screen look open to the service.
        activityManager.setTasks(Collections.singletonList(task));

        screen.findViewById(R.id.button).performClick();
        Intent start = shadowOf(screen).getNextStartedService();
        assertEquals("1", start.getStringExtra("from"));
        ServiceController<Background> service = Robolectric.buildService(Background.class, start).create().startCommand(0, 1);
        // A start from the screen ("1") leaves the screen open.
        assertFalse(screen.isFinishing());

        // The same service given a widget start while that task is listed closes the screen.
        service.get().onStartCommand(fromWidget, 0, 2);
        assertTrue(screen.isFinishing());
        service.destroy();
    }
}
