/*
 * Prepares every Robolectric test. It points AppState at the ApiStandIn server, resets the
 * category, tag and favourite lists, then runs LoginActivity.checkActivation so startup state is
 * filled. Helpers let tests run the main looper until a condition holds, fetch the server's raw
 * JSON to compare with what screens show, and find the newest dialog with a given view. Others
 * read started intents and build Category objects for seeding the database.
 */
package com.britetro.cobra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.britetro.cobra.model.Category;
import com.britetro.cobra.storage.AppState;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediaapi.ApiStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the media API stand-in once, points the app at it, and fills AppState behind the
 * activation as LoginActivity.checkActivation does on a device (the activation itself is refused).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The field is static because JUnit makes a new instance for every test method; an instance
     * field would start a new server for each test.
     */
    protected static ApiStandIn api;

    @Before
    public void setUpBehindActivation() {
        // The server is started on the first test only, and later tests reuse it.
        if (api == null) {
            api = ApiStandIn.start(0);
        }
        AppState.apiUrl = api.apiUrl();
        // Fresh lists stop one test's categories or favourites from leaking into the next. They
        // are set before checkActivation, which fills them.
        AppState.categories = new ArrayList<>();
        AppState.channelCategories = new ArrayList<>();
        AppState.filteredCategories = new ArrayList<>();
        AppState.searchCategories = new ArrayList<>();
        AppState.recentCategories = new ArrayList<>();
        AppState.favouriteCategoryList = new ArrayList<>();
        AppState.tags = new ArrayList<>();
        AppState.labels = new ArrayList<>();
        AppState.favouriteItems = new ArrayList<>();
        AppState.recentFavourites = new ArrayList<>();

        Application application = RuntimeEnvironment.getApplication();
        // Granting these permissions lets code that checks them proceed as if the user had allowed
        // them.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildActivity(LoginActivity.class).create().get().checkActivation();
        // This drops the intents the login screen started, so nextStarted in a test sees only what
        // that test caused.
        shadowOf(application).clearNextStartedActivities();
    }

    /** Runs the main looper, moving its clock, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds of 50 ms looper time give 10 s on the looper clock. The 20 ms real
        // sleep lets work on other threads, such as network replies, arrive. The loop ends
        // silently on timeout, so callers assert afterwards. An interrupt is re-flagged and the
        // loop carries on.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The stand-in's answer to one request, as the app would send it. */
    protected static String get(String query) {
        // For example, "mode=channels" requests apiUrl + "mode=channels&code=&mac=x&sn=x", which
        // is the query shape the tests compare against.
        try (InputStream in = new URL(api.apiUrl() + query + "&code=&mac=x&sn=x").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The newest shown dialog that holds a view with this id. */
    protected static AlertDialog dialogWith(int viewId) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The search runs from newest to oldest, so the latest matching dialog wins; null means
        // none is shown.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).findViewById(viewId) != null) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    protected static <T extends Activity> T start(Class<T> activityClass) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out on return.
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String className(Intent intent) {
        // A null intent or one without a component gives null instead of throwing.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    protected static Category category(String id, String title) {
        Category category = new Category();
        category.setId(id);
        category.setTitle(title);
        return category;
    }
}
