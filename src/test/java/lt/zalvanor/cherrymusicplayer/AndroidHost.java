package lt.zalvanor.cherrymusicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lt.zalvanor.cherrymusicplayer.Activities.PlaylistsActivity_;

import org.androidannotations.api.BackgroundExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/**
 * Does the host's part of a device for the app under Robolectric: the server replacement the app's
 * Constants point at, a wall clock, media info, free storage, permissions and the network, and
 * starts each activity the app asks for the way Android would.
 */
public class AndroidHost {

    public static final Path DATA = Paths.get("stubs/server/data.json");
    public static final String EMAIL = "demo@example.com";
    public static ApiServer server = new ApiServer(DATA).start(0);

    static {
        System.setProperty("cherrymusicplayer.base_url", server.baseUrl());
        System.setProperty("cherrymusicplayer.base_url_appstart", server.appStartUrl());
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The activities every host of this test left open. */
    private static final List<ActivityController<? extends Activity>> OPEN = new ArrayList<>();

    /**
     * A time zone in which the local time was 10:30 when the tests began, whatever the hour here:
     * data.json's weekly schedule then plays playlist 5 and no advert is near, on any day.
     */
    private static final TimeZone MORNING = TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(60
            * (Math.floorMod(10 * 60 + 30 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60 + 720, 1440) - 720)));

    /** A new start of the app on a device, and beside a server, in the MORNING time zone. */
    public AndroidHost() {
        this(MORNING);
    }

    /**
     * A new host is a new start of the app: what an earlier one left open is closed first. The
     * device and the server take the time zone; null keeps the machine's own.
     */
    public AndroidHost(TimeZone zone) {
        TimeZone.setDefault(zone);
        closeAll();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setNetwork(true);
    }

    /** Serves the given data file from now on, at the same address. */
    public static void restartServer(Path data) {
        int port = server.getPort();
        server.stop();
        server = new ApiServer(data).start(port);
    }

    /** Serves data.json as the edit changes it, with the same media files, from now on. */
    public static void serve(Consumer<JsonObject> edit) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(DATA)).getAsJsonObject();
        edit.accept(data);
        Path dir = Files.createTempDirectory("data");
        dir.toFile().deleteOnExit();
        Files.createSymbolicLink(dir.resolve("media"), DATA.toAbsolutePath().resolveSibling("media")).toFile().deleteOnExit();
        Files.writeString(dir.resolve("data.json"), data.toString()).toFile().deleteOnExit();
        restartServer(dir.resolve("data.json"));
    }

    /** How many requests the server took whose log line starts so. */
    public static long calls(String prefix) {
        return server.log().stream().filter(line -> line.startsWith(prefix)).count();
    }

    /** A token for the user, got as LoginActivity gets it. */
    public String token(String email, String password) {
        return Backend_.getInstance_(app).getAccessToken(email, password).getData().getAccess_token();
    }

    /** Opens the playlists screen with the extras LoginActivity (or the mode switch) sends. */
    public PlaylistsActivity_ openPlaylists(String token, boolean offline) {
        return (PlaylistsActivity_) start(new Intent(app, PlaylistsActivity_.class).putExtra("EXTRA_ACCESS_TOKEN", token)
                .putExtra("EXTRA_USERNAME", EMAIL).putExtra("EXTRA_OFFLINE_DOWNLOAD_LIMIT", 20)
                .putExtra("EXTRA_OFFLINE_MODE", offline));
    }

    /** Whether the toast shows within the time; earlier tests' screens may show theirs too. */
    public boolean toasted(int text, long millis) {
        boolean shown = runUntil(() -> ShadowToast.showedToast(app.getString(text)), millis);
        ShadowToast.reset();
        return shown;
    }

    public void setNetwork(boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts the launcher activity the manifest names. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    public Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            boolean reuse = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                    || app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
            for (ActivityController<? extends Activity> c : activities) {
                Activity a = c.get();
                if (a.getClass() == type && !a.isFinishing() && reuse) {
                    c.newIntent(intent);
                    return a;
                }
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
            activities.add(c);
            OPEN.add(c);
            return c.get();
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets time pass: runs the main looper, gives background threads real time, starts activities
     * the app asked for and destroys finished ones, until the condition holds or time runs out.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = Instant.now().toEpochMilli() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(next);
                }
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
                if (c.get().isFinishing()) {
                    c.pause().stop().destroy();
                    activities.remove(c);
                    OPEN.remove(c);
                }
            }
            if (condition.getAsBoolean()) return true;
            if (Instant.now().toEpochMilli() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Closes the activities every host of the test left open, then waits until the background work
     * they began has run out, so that none of it reaches a restarted server or the next test; what
     * it posted to the main thread is left there, where the end of a test drops it.
     */
    public static void closeAll() {
        for (ActivityController<? extends Activity> c : OPEN) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("== could not close " + c.get() + ": " + e);
            }
        }
        OPEN.clear();
        ThreadPoolExecutor background = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        long end = Instant.now().toEpochMilli() + 20000;
        while ((background.getActiveCount() > 0 || !background.getQueue().isEmpty()) && Instant.now().toEpochMilli() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** The newest live activity of the type, or null. */
    public <T extends Activity> T find(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (type.isInstance(a) && !a.isFinishing()) return type.cast(a);
        }
        return null;
    }

    public <T extends Activity> T waitFor(Class<T> type, long timeoutMillis) {
        runUntil(() -> find(type) != null, timeoutMillis);
        return find(type);
    }

    /** The texts a user sees on the activity's screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
