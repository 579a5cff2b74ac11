/*
 * Base class for the Robolectric tests that drive the app against a WebServiceStub. The stub
 * starts once per JVM and its URL goes into the m42.baseUrl system property. Tests get tokens from
 * it over plain HTTP, either for the app through signIn or for their own calls through api. They
 * build screens and wait on the main looper with waitFor. Because the stub keeps data between
 * tests, names carry the random tag, and after each test letBackgroundWorkEnd waits so that no
 * repo, HTTP or cache thread runs into the next test.
 */
package com.bradetix.mind42;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.anupcowkur.reservoir.Reservoir;
import com.bradetix.mind42.activity.MindmapListAndGroupActivity;
import com.bradetix.mind42.http.M42HttpRequestListener;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.kernel.RepoData;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.models.M42MindmapGroup;
import com.bradetix.mind42.repo.M42Repo;
import com.bradetix.mind42.request.M42MindmapRequest;
import com.bradetix.mind42.utils.M42JsonUtils;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import rx.Subscription;
import webservice.WebServiceStub;

/**
 * Runs the app under Robolectric against the web service stand-in, which starts once for all
 * tests, before the app reads its base URL.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    /**
     * The lifetime, in seconds, of the tokens the stub issues; a test that runs longer than three
     * seconds outlives its first access token.
     */
    protected static final long TOKEN_LIFETIME_SECONDS = 3;

    /**
     * Static, so one stub serves every test class in the JVM.
     */
    protected static WebServiceStub server;

    /**
     * Marks the names a test makes, since the stand-in keeps the data of every test.
     */
    protected final String tag = UUID.randomUUID().toString().substring(0, 8);

    @BeforeClass
    public static void startStandIn() throws IOException {
        // The null check keeps a single stub across classes, even though @BeforeClass runs once
        // for each class.
        if (server == null) {
            server = new WebServiceStub(0, TOKEN_LIFETIME_SECONDS);
            System.setProperty("m42.baseUrl", server.baseUrl());
        }
    }

    /**
     * Lets the loads and cache writes that the test left running end, for ten seconds at most, as
     * they would otherwise write into the cache of the next test's app. The main looper is left
     * alone, so that no timer starts more work.
     */
    @After
    public void letBackgroundWorkEnd() throws InterruptedException {
        // Polls every 10 ms. After ten seconds it gives up without failing, so a thread that hangs
        // slows the next test but does not fail this one.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && backgroundWorkRuns()) {
            Thread.sleep(10);
        }
    }

    /**
     * Whether another thread is in the repository, HTTP or cache code.
     */
    private static boolean backgroundWorkRuns() {
        // Looks at every live thread except the current one for a stack frame in
        // com.bradetix.mind42.repo, com.bradetix.mind42.http or com.anupcowkur.reservoir. A thread
        // inside com.anupcowkur.reservoir.Reservoir matches; one only in
        // com.bradetix.mind42.kernel does not.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey() != Thread.currentThread()
                && Arrays.stream(thread.getValue()).anyMatch(frame ->
                        frame.getClassName().matches("com\\.(bradetix\\.mind42\\.(repo|http)|anupcowkur\\.reservoir)\\..*")));
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most. The looper's clock
     * moves on with the time waited, so delayed work runs too.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Each round moves the looper's clock 10 ms on and runs what became due, then sleeps 10 ms
        // so background threads get real time. A condition that is already true returns without
        // idling at all.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set, so later sleeps in the loop throw at once and the
                // loop spins until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Checks once more, so a condition met in the last round still passes; otherwise the test
        // fails.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Starts the screen that follows sign-in and lets its pages be created.
     */
    protected static MindmapListAndGroupActivity openMindmapList() {
        // setup takes the activity through create, start, resume and visible; the idle that
        // follows runs the work it posted on the way.
        MindmapListAndGroupActivity activity = Robolectric.buildActivity(MindmapListAndGroupActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Needs the fragment's view to exist and to hold a view with the id list; otherwise this
     * throws or returns null.
     */
    protected static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.list);
    }

    /**
     * Downloads the mindmap's content as the app does when it opens it. The content is cached
     * beside the list's entry of the mindmap, so the list is loaded first.
     */
    protected static void cacheContent(String mindmapId) {
        M42Application application = M42Application.getInstance();
        loadLists();
        // The list entry is cached under mindmap-<id>. It must be there before the content is
        // loaded, since the content is stored next to it.
        waitFor(() -> cached("mindmap-" + mindmapId));
        // The listener ignores both outcomes; the wait on the content's cache key below is the
        // only check.
        application.repo.loadMindmap(new M42MindmapRequest(application, mindmapId), new M42HttpRequestListener<RepoData<M42Mindmap>>() {
            @Override
            public void onHttpRequestSuccess(RepoData<M42Mindmap> result) {
            }

            @Override
            public boolean onHttpRequestFailure(Throwable e, String error) {
                return true;
            }
        });
        // The key comes from M42Repo.getMindmapContentId, so the test follows the repo's own
        // naming.
        waitFor(() -> cached(M42Repo.getMindmapContentId(mindmapId)));
    }

    /**
     * Loads the lists as the screens do and waits for the server's lists, which are cached before
     * they are published, so that no load is left running.
     */
    protected static void loadLists() {
        // A one-element array, because the lambda can capture only effectively final locals. With
        // |= the flag stays true once a server list has come, even if a local one follows.
        boolean[] loaded = {false};
        // Subscribing before the request means a list published at once is not missed. Errors are
        // swallowed, so a failed load ends in waitFor's timeout.
        Subscription subscription = M42Application.getInstance().busMindmaps.subscribe(data -> loaded[0] |= !data.isLocal(), e -> { });
        M42Application.getInstance().repo.requestMindmaps();
        waitFor(() -> loaded[0]);
        subscription.unsubscribe();
    }

    protected static boolean cached(String key) {
        // An IOException from the cache counts as not cached.
        try {
            return Reservoir.contains(key);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Where the list shows the mindmap of that name, or -1.
     */
    protected static int mindmapPosition(AbsListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first match wins. Every item must be an M42Mindmap with a name, or the cast or
            // equals throws.
            if (((M42Mindmap) list.getAdapter().getItem(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Where the list shows the group of that name, or -1.
     */
    protected static int groupPosition(AbsListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first match wins. Every item must be an M42MindmapGroup with a name, or the cast
            // or equals throws.
            if (((M42MindmapGroup) list.getAdapter().getItem(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The menu as the action bar gets it from the activity and its fragments.
     */
    protected static Menu optionsMenu(Activity activity) {
        // onCreatePanelMenu is the path that calls the activity's and its fragments'
        // onCreateOptionsMenu, so every call fills a new menu.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    protected static boolean select(Activity activity, int itemId) {
        // Dispatches the item as the options panel would and returns whether it was handled. An id
        // that is not in the menu passes null on.
        return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(activity).findItem(itemId));
    }

    /**
     * Types the name into the latest dialog's name field and presses its positive button.
     */
    protected static void nameDialog(String name) {
        // A DialogFragment appears through a fragment transaction that runs on the looper, so
        // idling first lets getLatestDialog find it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Long-presses the row and runs the item of the contextual bar that the fragment started.
     */
    protected static void contextualAction(Fragment fragment, AbsListView list, int position, int itemId) throws Exception {
        // Calls the long-click listener directly with no row view and the position as the id; the
        // fragment is expected to start its action mode there.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // Fails when the bar's menu has no item with that id or the item is not handled.
        assertTrue(actionMode(fragment).getMenu().performIdentifierAction(itemId, 0));
    }

    /**
     * The contextual bar that the fragment started.
     */
    protected static ActionMode actionMode(Fragment fragment) throws Exception {
        // getDeclaredField looks only at the fragment's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = fragment.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fragment);
    }

    /**
     * Signs in to the stand-in as a browser would and saves the tokens in the app.
     */
    protected static void signIn() throws IOException {
        // The stub's token JSON is parsed the same way as a server answer and handed to the
        // application to save.
        M42Application.getInstance().saveAccessTokenData(M42JsonUtils.parseAccessToken(tokens()));
    }

    private static String tokens() throws IOException {
        // Follows the authorization-code flow by hand: the auth URL answers with a redirect whose
        // Location carries the code.
        HttpURLConnection auth = (HttpURLConnection) new URL(server.baseUrl() + "/auth?redirect_uri=x").openConnection();
        // Redirects are not followed, so the Location header can be read.
        auth.setInstanceFollowRedirects(false);
        // The greedy pattern keeps everything after the last code=, so a Location of x?code=abc123
        // gives abc123.
        String code = auth.getHeaderField("Location").replaceFirst(".*code=", "");
        // The code is exchanged at /token without an Authorization header.
        return post("/token", "grant_type=authorization_code&code=" + code, null);
    }

    /**
     * Makes a /v1 call on the stand-in with an access token of its own and returns its data.
     */
    protected static JsonNode api(String call, String... params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // params alternate names and values, and an odd count throws. Only values are
            // URL-encoded, so the pair mindmapId and "a b" posts mindmapId=a+b.
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // Every call gets new tokens, so it never depends on the app's token or on
        // TOKEN_LIFETIME_SECONDS.
        String accessToken = M42JsonUtils.parseAccessToken(tokens()).access_token;
        // Only the reply's data node is returned.
        return M42JsonUtils.parseJsonReponse(post("/v1/" + call, form.toString(), accessToken)).data;
    }

    protected static String createMindmapOnServer(String name, String... groupIds) throws IOException {
        // A mind map initialized with the name supplies the root node that mindmapCreate takes.
        // The data of the reply is the new id as text.
        M42Mindmap mindmap = new M42Mindmap();
        mindmap.initialize(name);
        String id = api("mindmapCreate", "root", M42JsonUtils.serializeNode(mindmap.root)).textValue();
        // The groups are assigned in a second call, which is made even when no group ids are
        // given.
        api("mindmapGroupAssign", "mindmapId", id, "mindmapGroupIds", M42JsonUtils.serializeUuids(Arrays.asList(groupIds)));
        return id;
    }

    private static String post(String path, String form, String accessToken) throws IOException {
        // Sends a form body; setDoOutput(true) makes HttpURLConnection use POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        if (accessToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException on an error status, which fails the calling test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
