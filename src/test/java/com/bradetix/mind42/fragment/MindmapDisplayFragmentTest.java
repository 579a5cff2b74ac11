/*
 * Robolectric tests of the mindmap display screen against the server. They cover opening and
 * caching a mindmap, drawing it through the render thread, taps and gestures, editing through the
 * menu and the node toolbar, read-only offline copies, syncing deltas with another session, and
 * ending the session on close. Before each test a fresh M42Context is set up and a three-level
 * mindmap is created on the server. open builds MindmapDisplayActivity from an intent as the list
 * would, then drives the surface callbacks by hand with a holder whose canvas is the canvas field.
 * Most checks poll with waitFor, because loading, layout and sync finish after the calls that
 * start them. stopRendering has to run before the activity is destroyed or recreated, and close
 * does both after every test.
 */
package com.bradetix.mind42.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetix.mind42.R;
import com.bradetix.mind42.StandInTest;
import com.bradetix.mind42.activity.MindmapDisplayActivity;
import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42NodeFont;
import com.bradetix.mind42.toolbar.M42Toolbar;
import com.bradetix.mind42.view.NodeColorLayout;
import com.bradetix.mind42.view.NodeIconLayout;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.models.delta.M42Delta;
import com.bradetix.mind42.models.delta.M42DeltaFactory;
import com.bradetix.mind42.rendering.MindmapSurfaceView;
import com.bradetix.mind42.rendering.Viewport;
import com.bradetix.mind42.repo.M42Repo;
import com.bradetix.mind42.utils.M42JsonUtils;
import com.bradetix.mind42.view.ExpandCollapseView;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MindmapDisplayFragmentTest extends StandInTest {

    /**
     * Id of the mindmap the tests open. createMindmap sets it, and a test may replace it with
     * another mindmap before opening anything.
     */
    private String mindmapId;

    private ActivityController<MindmapDisplayActivity> controller;

    private MindmapDisplayActivity activity;

    /**
     * The holder handed to the surface. It is non-null only while the surface counts as created,
     * so stopRendering destroys the surface at most once.
     */
    private SurfaceHolder holder;

    /**
     * What the surface hands the render thread to draw on; without one the thread draws nothing.
     */
    private Canvas canvas;

    /**
     * Root, with a child that has a link and a child that has a grandchild.
     */
    @Before
    public void createMindmap() throws Exception {
        // The shared context holds the event bus of the application it was made with; every test
        // has an application of its own.
        M42Context.getInstance();
        M42Context.releaseInstance();
        signIn();
        M42Node root = node("Root " + tag);
        M42Node linked = node("Linked");
        linked.attributes.links.url = "example.org/Page?Q=1";
        M42Node parent = node("Parent");
        parent.children.add(node("Grandchild"));
        root.children.add(linked);
        root.children.add(parent);
        // Sends the serialized node tree as the root, and the server answers with the new
        // mindmap's id as text.
        mindmapId = api("mindmapCreate", "root", M42JsonUtils.serializeNode(root)).textValue();
    }

    private static M42Node node(String text) {
        M42Node node = new M42Node();
        // initialize gives the node the text that later lookups find as attributes.text.
        node.initialize(text);
        return node;
    }

    /**
     * Tells the surface its holder is gone, which ends its drawing. Clearing holder makes any
     * further call do nothing, so both a test and close can call it.
     */
    private void stopRendering() {
        if (holder != null) {
            ((MindmapSurfaceView) activity.findViewById(R.id.mindmapDisplay)).surfaceDestroyed(holder);
            holder = null;
        }
    }

    @After
    public void close() {
        stopRendering();
        // Skips a controller whose activity is already destroyed, as in the test that destroys the
        // screen itself.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Opens the mindmap as a tap in the list does, and starts its surface once it is loaded.
     */
    private MindmapDisplayFragment open() {
        // The same extras a tap in the list would send: the mindmap id, and isLocal false for a
        // mindmap kept on the server.
        Intent intent = new Intent().putExtra("mindmapId", mindmapId).putExtra("isLocal", false);
        controller = Robolectric.buildActivity(MindmapDisplayActivity.class, intent).setup();
        activity = controller.get();
        // The surface is started only once the context holds the mindmap, so the render thread has
        // a map to draw.
        waitFor(() -> M42Context.getInstance().mindmap != null);
        MindmapSurfaceView surface = activity.findViewById(R.id.mindmapDisplay);
        // lockCanvas returns the canvas field as it is at call time. A test that sets the field
        // before opening therefore gets the drawing recorded, while null leaves the thread nothing
        // to draw on.
        holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }
        };
        surface.surfaceCreated(holder);
        // 480 by 800 pixels, the same as the test bitmap. The pinch and fling gestures below are
        // centred on x 240, y 400 of this size.
        surface.surfaceChanged(holder, 0, 480, 800);
        return (MindmapDisplayFragment) activity.getSupportFragmentManager().findFragmentByTag("mindmapDisplayFragment");
    }

    private static TextView syncStatus(MindmapDisplayActivity activity) {
        return activity.findViewById(R.id.syncStatus);
    }

    @Test
    public void openFetchesCachesLaysOutAndDrawsTheMindmap() throws Exception {
        // The list has cached the mindmap's entry, so its content is cached too.
        loadLists();
        waitFor(() -> cached("mindmap-" + mindmapId));
        // Set before open, so the holder gives the render thread a bitmap-backed canvas whose text
        // calls the shadow records.
        canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        open();
        waitFor(() -> ("Root " + tag).equals(activity.getTitle().toString()));
        waitFor(() -> "Up to date".equals(syncStatus(activity).getText().toString()));

        M42Context context = M42Context.getInstance();
        M42NodeController parent = null;
        // Scans every controller for the Parent node, because controllers are keyed by node id,
        // not by text.
        for (M42NodeController node : context.controllers.values()) {
            if ("Parent".equals(node.model.attributes.text)) {
                parent = node;
            }
        }
        // An effectively final copy for the lambda, because parent is reassigned in the loop.
        M42NodeController laidOut = parent;
        // Layout has happened once Parent has an x position and the viewport bounds have some
        // width. Parent, a child of the root, is then placed to the root's right.
        waitFor(() -> laidOut.view.position.x != 0 && context.viewport.positionMax.x > context.viewport.positionMin.x);
        assertTrue(laidOut.view.position.x > context.rootController.view.position.x);
        assertNotEquals(0f, laidOut.view.size.x);
        // Four controllers: the root, its two children and the grandchild.
        assertEquals(4, context.controllers.size());
        ShadowCanvas drawn = Shadows.shadowOf(canvas);
        // Waits for at least one drawn text per node, then stops the surface so the history stops
        // changing while it is read.
        waitFor(() -> drawn.getTextHistoryCount() >= 4);
        stopRendering();
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Root " + tag, "Linked", "Parent", "Grandchild")));
        // Opening also cached the content, under the id the repository derives from the mindmap
        // id.
        assertTrue(cached(M42Repo.getMindmapContentId(mindmapId)));
    }

    /**
     * Returns the first controller whose node has that text, or null. Tests use the null to see
     * that a node is gone or hasn't arrived yet.
     */
    private static M42NodeController controllerOf(String text) {
        for (M42NodeController node : M42Context.getInstance().controllers.values()) {
            if (text.equals(node.model.attributes.text)) {
                return node;
            }
        }
        return null;
    }

    private MindmapSurfaceView surface() {
        return activity.findViewById(R.id.mindmapDisplay);
    }

    /**
     * Where a point of the map shows on the screen.
     */
    private static float[] onScreen(float x, float y) {
        // Maps the point through the viewport's canvas matrix, turning map units into the touch
        // coordinates the surface receives.
        float[] point = {x, y};
        M42Context.getInstance().viewport.canvasMatrix.mapPoints(point);
        return point;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with equal down and event times, recycled once the surface has
        // handled it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        surface().onTouchEvent(event);
        event.recycle();
    }

    private void tap(float[] point) {
        touch(MotionEvent.ACTION_DOWN, point[0], point[1]);
        touch(MotionEvent.ACTION_UP, point[0], point[1]);
        // Idling runs what the tap posted to the main thread, such as a started activity or a
        // dialog.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(String text) {
        M42NodeController node = controllerOf(text);
        // Taps the centre of the node's box, which is its position plus half its size.
        tap(onScreen(node.view.position.x + node.view.size.x / 2, node.view.position.y + node.view.size.y / 2));
    }

    private MindmapDisplayFragment openLaidOut() {
        // Most tests expect the online status; the read-only checks pass their own.
        return openLaidOut("Up to date");
    }

    /**
     * Opens the mindmap and waits for the status and for the render thread to lay it out and
     * center it.
     */
    private MindmapDisplayFragment openLaidOut(String status) {
        MindmapDisplayFragment fragment = open();
        waitFor(() -> status.equals(syncStatus(activity).getText().toString()));
        M42Context context = M42Context.getInstance();
        // The layout sets the bounds of the map, then the same locked pass centers it.
        waitFor(() -> context.viewport.positionMax.x > context.viewport.positionMin.x);
        // Taking and releasing the lock blocks until the render thread's current pass, which
        // centres the map, has let go of it.
        context.lock();
        context.unlock();
        return fragment;
    }

    /**
     * The node of that text in the server's copy of the mindmap, or null.
     */
    private JsonNode serverNode(String text) throws Exception {
        return find(api("mindmapGet", "mindmapId", mindmapId).get("root"), text);
    }

    /**
     * Depth-first search of the server's JSON tree by attributes.text. It returns the first match
     * in child order, or null.
     */
    private static JsonNode find(JsonNode node, String text) {
        if (text.equals(node.get("attributes").get("text").asText())) {
            return node;
        }
        for (JsonNode child : node.get("children")) {
            JsonNode found = find(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A failed server call counts as absent, so a waitFor condition gets false instead of an
     * exception.
     */
    private boolean serverHas(String text) {
        try {
            return serverNode(text) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void tapSelectsThenOpensTheLinkAndFoldsABranch() throws Exception {
        openLaidOut();
        M42Context context = M42Context.getInstance();
        // The first tap selects the node and shows the node toolbar, which fades in to full alpha
        // within a second. A second tap on the node that is already selected opens its link.
        tap("Linked");
        assertEquals("Linked", context.selectedNode.attributes.text);
        View nodeToolbar = nodeToolbar();
        assertEquals(View.VISIBLE, nodeToolbar.getVisibility());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, nodeToolbar.getAlpha(), 0f);
        tap("Linked");
        Intent link = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://example.org/Page?Q=1", link.getDataString());

        tap("Root " + tag);
        assertEquals(context.rootController.model, context.selectedNode);
        // Selecting the root fades the node toolbar out to alpha 0.
        waitFor(() -> nodeToolbar.getAlpha() == 0f);

        ExpandCollapseView mark = controllerOf("Parent").expandCollapseView;
        // A tap on the centre of Parent's expand-collapse mark folds that branch, so the
        // grandchild is no longer drawn.
        tap(onScreen(mark.position.x + mark.size.x / 2, mark.position.y + mark.size.y / 2));
        assertTrue(controllerOf("Parent").isCollapsed);
        assertFalse(controllerOf("Grandchild").view.isDrawn);
    }

    /**
     * The node toolbar, which the fragment adds to the overlay.
     */
    private View nodeToolbar() {
        ViewGroup overlay = activity.findViewById(R.id.overlay);
        // Takes the overlay's last child, so this relies on the toolbar being added after the
        // overlay's other children.
        return overlay.getChildAt(overlay.getChildCount() - 1);
    }

    @Test
    public void secondTapOnAnImageNodeShowsItsImage() throws Exception {
        M42Node root = node("Pictures " + tag);
        M42Node picture = node("Picture");
        picture.attributes.type = M42Node.TYPE_IMAGE;
        root.children.add(picture);
        // Replaces the mindmap made in createMindmap with one that holds an image node, before
        // anything is opened.
        mindmapId = api("mindmapCreate", "root", M42JsonUtils.serializeNode(root)).textValue();
        openLaidOut();

        tap("Picture");
        // A second tap on the selected image node opens a dialog that shows the node's text.
        tap("Picture");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Picture", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void dragPansPinchZoomsAndFlingScrolls() throws Exception {
        openLaidOut();
        Viewport viewport = M42Context.getInstance().viewport;
        tap("Linked");
        // Screen position of the map origin. It is compared after the drag to measure how far the
        // map moved.
        float[] before = onScreen(0, 0);

        // A drag of 100 pixels right and 50 up moves the map origin on screen by the same amounts,
        // within half a pixel.
        touch(MotionEvent.ACTION_DOWN, 10, 700);
        touch(MotionEvent.ACTION_MOVE, 110, 650);
        touch(MotionEvent.ACTION_UP, 110, 650);
        float[] after = onScreen(0, 0);
        assertEquals(before[0] + 100, after[0], 0.5f);
        assertEquals(before[1] - 50, after[1], 0.5f);
        // The drag kept the selection, so the next tap opens the link.
        tap("Linked");
        assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(activity).getNextStartedActivity().getAction());

        // A centering started over another tells the first one only of the cancel.
        List<Integer> statuses = new ArrayList<>();
        // When the second centering starts, the first one's listener gets only STATUS_CANCEL, and
        // nothing more during the following second.
        viewport.centerOnPosition(0, 0, 0, 0, true, statuses::add);
        viewport.centerOnPosition(10, 10, 0, 0, true, status -> { });
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(Viewport.M42AnimationListener.STATUS_CANCEL), statuses);

        float scale = viewport.scaleFactor;
        // Fingers moving from 100 to 300 pixels apart must raise the scale factor.
        pinch(100, 300);
        assertTrue(viewport.scaleFactor > scale);

        // Three moves of 60 pixels, 10 ms apart, then an up at x 160 (400 minus 180). This fast
        // leftward swipe must leave the scroller running a fling.
        long start = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 400, 400, 0);
        surface().onTouchEvent(down);
        for (int i = 1; i <= 3; i++) {
            MotionEvent move = MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, 400 - i * 60, 400, 0);
            surface().onTouchEvent(move);
        }
        MotionEvent up = MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, 160, 400, 0);
        surface().onTouchEvent(up);
        assertFalse(viewport.scroller.isFinished());
    }

    /**
     * Two fingers moving apart from a span of from to a span of to pixels.
     */
    private void pinch(float from, float to) {
        long start = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // The first finger goes down where twoFingers will place pointer 0, at 240 minus half the
        // starting span.
        surface().onTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 240 - from / 2, 400, 0));
        // The second finger, index 1, goes down. Its pointer index is packed into the action above
        // ACTION_POINTER_INDEX_SHIFT.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        surface().onTouchEvent(twoFingers(start, 10, pointerDown, properties, from));
        // Five moves widen the span in equal steps, 20 ms apart. From 100 to 300 the spans are
        // 140, 180, 220, 260 and 300.
        for (int i = 1; i <= 5; i++) {
            surface().onTouchEvent(twoFingers(start, 10 + i * 20, MotionEvent.ACTION_MOVE, properties, from + (to - from) * i / 5));
        }
    }

    private static MotionEvent twoFingers(long start, long time, int action, MotionEvent.PointerProperties[] properties, float span) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            // The pointers sit symmetric about x 240 on y 400, so their distance equals the span.
            // A span of 100 puts them at 190 and 290.
            coords[i].x = 240 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 400;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers with x and y precision 1, and zero meta state, button state, device, edge
        // flags, source and flags.
        return MotionEvent.obtain(start, start + time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the last state argument follows online, CONNECTED or DISCONNECTED, while the
        // detailed state stays CONNECTED.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /**
     * The edit items of the menu that the action bar would show now.
     */
    private boolean editItemsShown() {
        Menu menu = optionsMenu(activity);
        // The menu keeps its items whether they are shown or not. Preparing the panel applies the
        // current visibility, as the action bar would before showing the menu.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(R.id.createChild).isVisible() && menu.findItem(R.id.edit).isVisible();
    }

    private void assertReadOnlyCopy() {
        // Opens expecting the offline status, then checks that a tapped node offers no edit items.
        openLaidOut("No network, read only");
        assertEquals("Root " + tag, activity.getTitle().toString());
        tap("Parent");
        assertFalse(editItemsShown());
        stopRendering();
        // A cached copy is never synced, after a pause or on a tap of its status.
        controller.pause().resume();
        // Neither the resume nor the tap on the status changes the offline status text.
        syncStatus(activity).performClick();
        assertEquals("No network, read only", syncStatus(activity).getText().toString());
    }

    @Test
    public void offlineOrFailingServerOpensTheCachedCopyReadOnly() throws Exception {
        // The content is cached first, because a mindmap that was never downloaded can't open
        // offline at all.
        cacheContent(mindmapId);
        setOnline(false);
        assertReadOnlyCopy();

        setOnline(true);
        // With the mindmap deleted on the server, the failing fetch falls back to the cached copy
        // just as it does without a network.
        api("mindmapDelete", "mindmapId", mindmapId);
        assertReadOnlyCopy();
    }

    @Test
    public void mindmapNeverDownloadedCantOpenOffline() {
        setOnline(false);
        Intent intent = new Intent().putExtra("mindmapId", mindmapId).putExtra("isLocal", false);
        controller = Robolectric.buildActivity(MindmapDisplayActivity.class, intent).setup();
        activity = controller.get();
        // With no cached copy and no network, the activity shows the not-downloaded error and
        // finishes itself.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.error_mindmap_not_downloaded), ShadowToast.getTextOfLatestToast());
    }

    private EditText startEdit(int itemId) {
        assertTrue(select(activity, itemId));
        // Waits until the context's toolbarAction is 1, after which the nodeName field takes the
        // text. Cancelling an edit sets it back to 0.
        waitFor(() -> M42Context.getInstance().toolbarAction == 1);
        return activity.findViewById(R.id.nodeName);
    }

    private static void finishEdit(EditText editText, String text) {
        editText.setText(text);
        // Sends the keyboard's Done action, which commits the edit.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void menuAddsEditsCutsPastesDeletesAndFolds() throws Exception {
        openLaidOut();
        tap("Parent");
        assertTrue(editItemsShown());

        EditText editText = startEdit(R.id.createChild);
        // A new child starts with the text New node.
        assertEquals("New node", editText.getText().toString());
        finishEdit(editText, "Typed child");
        waitFor(() -> serverHas("Typed child"));
        // The child's id from the server finds its local controller, whose parent must be Parent.
        assertEquals("Parent", M42Context.getInstance().controllers.get(serverNode("Typed child").get("id").asText()).model.parent.attributes.text);

        tap("Linked");
        editText = startEdit(R.id.edit);
        // linkSelector switches the field to the link, so the typed text becomes the node's url
        // rather than its name.
        activity.findViewById(R.id.linkSelector).performClick();
        finishEdit(editText, "example.com/other");
        waitFor(() -> "example.com/other".equals(serverLink("Linked")));

        // Linked, still selected, is cut and then pasted under Parent. The server then has Linked
        // inside Parent's subtree.
        assertTrue(select(activity, R.id.cut));
        tap("Parent");
        assertTrue(select(activity, R.id.paste));
        waitFor(() -> serverNodeOrNull("Parent") != null && find(serverNodeOrNull("Parent"), "Linked") != null);

        tap("Grandchild");
        assertTrue(select(activity, R.id.delete));
        waitFor(() -> !serverHas("Grandchild"));

        // collapseExpandAll toggles: the first selection folds Parent and the second unfolds it.
        assertTrue(select(activity, R.id.collapseExpandAll));
        assertTrue(controllerOf("Parent").isCollapsed);
        assertTrue(select(activity, R.id.collapseExpandAll));
        assertFalse(controllerOf("Parent").isCollapsed);
    }

    private String serverLink(String text) {
        JsonNode node = serverNodeOrNull(text);
        // Returns null only when the node is missing. path tolerates a links object without a url.
        return node == null ? null : node.get("attributes").get("links").path("url").asText();
    }

    private JsonNode serverNodeOrNull(String text) {
        try {
            return serverNode(text);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void backWhileEditingCancelsTheEdit() {
        openLaidOut();
        tap("Linked");
        EditText editText = startEdit(R.id.edit);
        editText.setText("Changed");

        View mainLayout = activity.findViewById(R.id.mainLayout);
        // Sends back down and then up, as one press, through the pre-IME dispatch the keyboard's
        // back key takes.
        mainLayout.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mainLayout.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // The edit is cancelled: toolbarAction is back to 0, and the typed text never reached the
        // node.
        assertEquals(0, M42Context.getInstance().toolbarAction);
        assertEquals("Linked", controllerOf("Linked").model.attributes.text);
    }

    @Test
    public void nodeToolbarStylesColoursAndIcons() throws Exception {
        openLaidOut();
        tap("Linked");
        View nodeToolbar = nodeToolbar();
        nodeToolbar.findViewById(M42Toolbar.ITEM_NODE_STYLE_BOLD).performClick();
        nodeToolbar.findViewById(M42Toolbar.ITEM_NODE_STYLE_ITALIC).performClick();
        nodeToolbar.findViewById(M42Toolbar.ITEM_NODE_STYLE_UNDERLINE).performClick();
        M42NodeFont font = controllerOf("Linked").model.attributes.font;
        // A first-level child is bold by default, so bold turns it off.
        assertTrue(!font.isBoldFont() && font.isItalicFont() && font.isUnderlinedFont());

        nodeToolbar.findViewById(M42Toolbar.ITEM_NODE_STYLE_COLOR).performClick();
        firstChoice(NodeColorLayout.class).performClick();
        // The first colour choice sets the font colour to black, #000000.
        assertEquals("#000000", font.color);

        nodeToolbar.findViewById(M42Toolbar.ITEM_NODE_ICON).performClick();
        firstChoice(NodeIconLayout.class).performClick();
        // The first icon choice is star.
        assertEquals("star", controllerOf("Linked").model.attributes.icon);

        // All three changes, icon, bold off and colour, have to reach the server's copy of Linked.
        waitFor(() -> {
            try {
                JsonNode attributes = serverNode("Linked").get("attributes");
                return "star".equals(attributes.get("icon").asText()) && "false".equals(attributes.get("font").get("bold").asText())
                        && "#000000".equals(attributes.get("font").get("color").asText());
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void panelItemPressedAgainWhileItHides() {
        openLaidOut();
        // Frames come with the clock, so an animation runs for its whole duration.
        ShadowChoreographer.setPaused(true);
        tap("Linked");
        View nodeToolbar = nodeToolbar();
        View color = nodeToolbar.findViewById(M42Toolbar.ITEM_NODE_STYLE_COLOR);
        // Shown, hidden, and shown again while it hides.
        color.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second click starts hiding the panel. The third comes 50 ms later, while the hide
        // animation is still running, and shows the panel again.
        color.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        color.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Passes only if the colour panel is in the overlay afterwards, since firstChoice throws
        // otherwise.
        firstChoice(NodeColorLayout.class);
    }

    /**
     * The first choice of the panel of that kind that the overlay shows.
     */
    private View firstChoice(Class<? extends ViewGroup> panelClass) {
        // Panels sit in the overlay as FrameLayouts whose first child is the panel. A choice is
        // the first child of the panel's first child.
        ViewGroup overlay = activity.findViewById(R.id.overlay);
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View child = overlay.getChildAt(i);
            if (child instanceof FrameLayout && panelClass.isInstance(((FrameLayout) child).getChildAt(0))) {
                ViewGroup panel = (ViewGroup) ((FrameLayout) child).getChildAt(0);
                return ((ViewGroup) panel.getChildAt(0)).getChildAt(0);
            }
        }
        throw new AssertionError("no panel " + panelClass.getSimpleName());
    }

    @Test
    public void syncAppliesOtherSessionsDeltasAndRenamesWithTheRoot() throws Exception {
        openLaidOut();
        // The session id from a separate mindmapGet acts as another client, whose deltas this
        // screen should receive.
        String otherSession = api("mindmapGet", "mindmapId", mindmapId).get("sessionId").asText();
        String rootId = M42Context.getInstance().rootController.model.id;
        // The other session creates a node at index 0 under the root.
        api("sessionDelta", "sessionId", otherSession, "deltas", "[{\"action\":\"create\",\"id\":\"elsewhere-" + tag
                + "\",\"parentId\":\"" + rootId + "\",\"index\":0,\"attributes\":{\"type\":\"container\",\"text\":\"From elsewhere\"}}]");

        // A tap on the status syncs at once.
        syncStatus(activity).performClick();
        waitFor(() -> controllerOf("From elsewhere") != null);
        // The node lands under the root, first among its children.
        assertEquals(rootId, controllerOf("From elsewhere").model.parent.id);
        assertEquals("From elsewhere", M42Context.getInstance().rootController.model.children.get(0).attributes.text);
        // The mindmap lists a collaborator, so it syncs at the shorter interval.
        assertTrue(M42Context.getInstance().mindmap.hasMultipleEditors());

        tap("Root " + tag);
        // Renaming the root renames the mindmap: the title changes at once, and the server's name
        // follows.
        finishEdit(startEdit(R.id.edit), "Renamed " + tag);
        assertEquals("Renamed " + tag, activity.getTitle().toString());
        waitFor(() -> {
            try {
                return ("Renamed " + tag).equals(api("mindmapGet", "mindmapId", mindmapId).get("name").asText());
            } catch (Exception e) {
                return false;
            }
        });
        activity.finish();
        // After a rename, finishing leaves a result that asks the list to refresh.
        assertTrue(Shadows.shadowOf(activity).getResultIntent().getBooleanExtra(MindmapDisplayActivity.EXTRA_REFRESH, false));
    }

    @Test
    public void overlappingSyncsKeepTheLaterDeltasUntilSent() throws Exception {
        openLaidOut();
        M42Context context = M42Context.getInstance();
        // Two update deltas, each describing one node as it is now.
        M42Delta first = M42DeltaFactory.buildDeltaUpdate(controllerOf("Linked").model);
        M42Delta second = M42DeltaFactory.buildDeltaUpdate(controllerOf("Parent").model);
        // Each delta starts a sync at once; the second goes to a session the server doesn't know.
        context.sendUpdateDelta(first);
        String sessionId = context.mindmap.sessionId;
        // The session id is swapped only around the second send and put back straight after, so
        // only that send goes to a session the server doesn't know.
        context.mindmap.sessionId = "unknown";
        context.sendUpdateDelta(second);
        context.mindmap.sessionId = sessionId;
        // The first delta leaves the pending list once it is sent. The refused second one is still
        // pending a second later.
        waitFor(() -> !context.pendingSendDeltas.contains(first));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(context.pendingSendDeltas.contains(second));
    }

    @Test
    public void rotationLoadsTheMindmapAgain() {
        openLaidOut();
        stopRendering();
        // Recreating, as on rotation, builds a new activity. The surface was stopped first, and
        // the field is pointed at the new activity.
        controller.recreate();
        activity = controller.get();
        waitFor(() -> M42Context.getInstance().mindmap != null && "Up to date".equals(syncStatus(activity).getText().toString()));
        assertEquals("Root " + tag, activity.getTitle().toString());
    }

    @Test
    public void deltasAboutANodeDeletedHereAreSkippedAndLeaveTheMapUnlocked() throws Exception {
        openLaidOut();
        String otherSession = api("mindmapGet", "mindmapId", mindmapId).get("sessionId").asText();
        String linkedId = controllerOf("Linked").model.id;
        // The other session creates a node under Linked and moves Grandchild under it. This screen
        // is about to delete Linked.
        api("sessionDelta", "sessionId", otherSession, "deltas", "[{\"action\":\"create\",\"id\":\"under-" + tag
                + "\",\"parentId\":\"" + linkedId + "\",\"index\":0,\"attributes\":{\"type\":\"container\",\"text\":\"Under linked\"}},"
                + "{\"action\":\"move\",\"id\":\"" + controllerOf("Grandchild").model.id + "\",\"parentId\":\"" + linkedId + "\",\"index\":0}]");

        // Deleting here syncs at once, and the answer brings the other session's changes under it.
        tap("Linked");
        assertTrue(select(activity, R.id.delete));
        // Once synced, the deltas about the deleted Linked are skipped, so no Under linked node
        // appears.
        waitFor(() -> !serverHas("Linked") && "Up to date".equals(syncStatus(activity).getText().toString()));
        assertNull(controllerOf("Under linked"));
        M42Context context = M42Context.getInstance();
        // A second thread must take and release the context lock within 5 seconds, which shows the
        // skipped deltas didn't leave the lock held.
        Thread renderer = new Thread(() -> {
            context.lock();
            context.unlock();
        });
        renderer.start();
        renderer.join(5000);
        assertFalse(renderer.isAlive());
    }

    @Test
    public void closingEndsTheSession() throws Exception {
        openLaidOut();
        String sessionId = M42Context.getInstance().mindmap.sessionId;
        stopRendering();
        // As Android closes the screen: finishing first, then stopped and destroyed. (Robolectric's finish() runs
        // the lifecycle before the activity counts as finishing.)
        Field finished = Activity.class.getDeclaredField("mFinished");
        finished.setAccessible(true);
        // Sets Activity's private mFinished by reflection, so isFinishing is already true while
        // pause, stop and destroy run.
        finished.setBoolean(activity, true);
        controller.pause().stop().destroy();
        waitFor(() -> {
            try {
                // A 404 for the ended session surfaces here as FileNotFoundException. Any other
                // IOException, or a successful call, keeps the wait going.
                api("sessionDelta", "sessionId", sessionId);
                return false;
            } catch (IOException e) {
                // The session is unknown: 404.
                return e instanceof FileNotFoundException;
            }
        });
    }
}
