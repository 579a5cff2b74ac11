/*
 * Tests the screen that lists mind maps and groups against the stub, with the app signed in before
 * every test. Each test creates its data through api, with the tag in the names. It opens the
 * screen, waits on the list adapter until the server's items show, then acts through the menu, the
 * spinner, the search view, the contextual bar or the dialogs. The checks cover the list, the
 * cache, toasts, started intents and the server's own answers.
 */
package com.bradetix.mind42.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetix.mind42.R;
import com.bradetix.mind42.StandInTest;
import com.bradetix.mind42.fragment.MindmapListFragment;

import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.kernel.M42Preferences;
import com.bradetix.mind42.kernel.RepoData;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.models.M42MindmapGroup;
import com.bradetix.mind42.utils.StringUtils;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MindmapListAndGroupActivityTest extends StandInTest {

    /**
     * Set by open; a test must call open before it uses this field.
     */
    private MindmapListAndGroupActivity activity;

    @Before
    public void signInFirst() throws Exception {
        // Tokens are saved in the app before every test, so the screen loads the user's lists.
        signIn();
    }

    private MindmapListFragment open() {
        activity = openMindmapList();
        // Fails at once if the activity has no mind map list fragment after setup.
        MindmapListFragment fragment = activity.getMindmapFragment();
        assertNotNull(fragment);
        return fragment;
    }

    @Test
    public void listShowsTheServersMindmapsWithTheirGroups() throws Exception {
        // The group is created first, so its id can be given to the mind map.
        String groupId = api("mindmapGroupCreate", "name", "Group " + tag).textValue();
        createMindmapOnServer("Tagged " + tag, groupId);
        createMindmapOnServer("Plain " + tag);

        ListView list = list(open());
        // Both mind maps come in the same server list, so waiting for one is enough.
        waitFor(() -> mindmapPosition(list, "Plain " + tag) >= 0);

        // Asks the adapter for a new row with no convertView, so the row can be read without
        // layout.
        View row = list.getAdapter().getView(mindmapPosition(list, "Tagged " + tag), null, list);
        assertEquals("Tagged " + tag, ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The groups container holds one label per group, and the label untagged for a mind map
        // with none.
        TextView groupTag = (TextView) ((android.view.ViewGroup) row.findViewById(R.id.groups)).getChildAt(0);
        assertEquals("Group " + tag, groupTag.getText().toString());
        View plain = list.getAdapter().getView(mindmapPosition(list, "Plain " + tag), null, list);
        TextView untagged = (TextView) ((android.view.ViewGroup) plain.findViewById(R.id.groups)).getChildAt(0);
        assertEquals("untagged", untagged.getText().toString());
        // The creation date is shown as text longer than one character.
        assertTrue(((TextView) row.findViewById(R.id.created)).getText().length() > 1);
    }

    @Test
    public void cachedMindmapsComeFirstThenTheServersWithTheInCacheMark() throws Exception {
        String id = createMindmapOnServer("Cached " + tag);
        MindmapListFragment fragment = open();
        ListView list = list(fragment);
        waitFor(() -> mindmapPosition(list, "Cached " + tag) >= 0);
        // Its content is downloaded once, then the mindmap is gone from the server.
        cacheContent(id);
        api("mindmapDelete", "mindmapId", id);

        // Collects every list published from now on.
        List<RepoData<List<M42Mindmap>>> published = new ArrayList<>();
        M42Application.getInstance().busMindmaps.subscribe(published::add, e -> { });
        fragment.loadMindmaps();
        // Exactly two publishes come: the local list, then the server's.
        waitFor(() -> published.size() == 2);

        assertTrue(published.get(0).isLocal());
        M42Mindmap cached = find(published.get(0).value, "Cached " + tag);
        // The cached copy still says its content is downloaded, though the server no longer has
        // the mind map.
        assertTrue(cached.contentInCache);
        assertFalse(published.get(1).isLocal());
        // The server's list no longer holds the mind map.
        assertNull(find(published.get(1).value, "Cached " + tag));
    }

    /**
     * Returns null when no mind map has the name; the tag keeps names unique to the test.
     */
    private static M42Mindmap find(List<M42Mindmap> mindmaps, String name) {
        for (M42Mindmap mindmap : mindmaps) {
            if (mindmap.name.equals(name)) {
                return mindmap;
            }
        }
        return null;
    }

    @Test
    public void headerSpinnerSortsAndStoresTheChoice() throws Exception {
        // B is created before A. Newest first and name order both put A above B, while the
        // creation-date order puts B above A.
        createMindmapOnServer("B sorted " + tag);
        createMindmapOnServer("A sorted " + tag);
        ListView list = list(open());
        waitFor(() -> mindmapPosition(list, "B sorted " + tag) >= 0);
        // Newest first by default.
        assertTrue(mindmapPosition(list, "A sorted " + tag) < mindmapPosition(list, "B sorted " + tag));

        Spinner spinner = activity.findViewById(R.id.spinnerFilter);
        spinner.setSelection(M42Constants.SORT_BY_NAME);
        // Idling runs the spinner's selection callback, which sorts the list again and saves the
        // choice.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mindmapPosition(list, "A sorted " + tag) < mindmapPosition(list, "B sorted " + tag));
        assertEquals("Name", spinner.getSelectedItem().toString());
        // -1 here would mean that no index was saved.
        assertEquals(M42Constants.SORT_BY_NAME, M42Application.getInstance().prefs.load().getInt(M42Preferences.PREF_SORT_METHOD_INDEX, -1));
        spinner.setSelection(M42Constants.SORT_BY_CREATION_DATE);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mindmapPosition(list, "B sorted " + tag) < mindmapPosition(list, "A sorted " + tag));
    }

    @Test
    public void gridShowsThumbnails() throws Exception {
        createMindmapOnServer("Grid " + tag);
        MindmapListFragment fragment = open();
        waitFor(() -> mindmapPosition(list(fragment), "Grid " + tag) >= 0);

        // Switches to the grid through the options menu; the item's title then offers the way back
        // to the list.
        assertTrue(select(activity, R.id.toggleDisplayMode));
        GridView grid = fragment.getView().findViewById(R.id.grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list(fragment).getVisibility());
        assertEquals("List", optionsMenu(activity).findItem(R.id.toggleDisplayMode).getTitle().toString());

        View cell = grid.getAdapter().getView(mindmapPosition(grid, "Grid " + tag), null, grid);
        ImageView preview = cell.findViewById(R.id.preview);
        // The preview arrives later; the wait ends once a bitmap drawable is set.
        waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void searchFiltersByNameAndClosingClearsIt() throws Exception {
        createMindmapOnServer("Needle " + tag);
        createMindmapOnServer("Hay " + tag);
        MindmapListFragment fragment = open();
        ListView list = list(fragment);
        waitFor(() -> mindmapPosition(list, "Hay " + tag) >= 0);

        SearchView search = (SearchView) optionsMenu(activity).findItem(R.id.search).getActionView();
        // Expands the search view before typing, as a user would.
        search.setIconified(false);
        // The query is in lower case and not submitted. The match therefore ignores case and
        // applies while typing.
        search.setQuery("needle " + tag, false);
        // Only one item matches, since the tag is unique.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, mindmapPosition(list, "Needle " + tag));

        search.setQuery("", false);
        // Collapsing after clearing the query brings every mind map back; the check right after
        // needs no wait.
        search.setIconified(true);
        assertTrue(mindmapPosition(list, "Hay " + tag) >= 0);
    }

    @Test
    public void refreshFromTheMenuOrByPullingDown() throws Exception {
        MindmapListFragment fragment = open();
        ListView list = list(fragment);
        // Waits until the swipe layout stops showing a refresh, that is until the first load is
        // done.
        waitFor(() -> !((SwipeRefreshLayout) fragment.getView().findViewById(R.id.swipeLayout)).isRefreshing());

        createMindmapOnServer("Menu refresh " + tag);
        assertTrue(select(activity, R.id.refresh));
        waitFor(() -> mindmapPosition(list, "Menu refresh " + tag) >= 0);

        createMindmapOnServer("Pulled " + tag);
        // onRefresh is the pull-down callback, called directly here.
        fragment.onRefresh();
        waitFor(() -> mindmapPosition(list, "Pulled " + tag) >= 0);
    }

    /**
     * Opens the create dialog from the menu and confirms it with the name.
     */
    private void createMindmapDialog(String name) {
        assertTrue(select(activity, R.id.createMindmap));
        nameDialog(name);
    }

    @Test
    public void createdMindmapIsOpenedAndJoinsTheGroupShown() throws Exception {
        String groupId = api("mindmapGroupCreate", "name", "Shown " + tag).textValue();
        open();
        // Counts the server's mind maps first, so that exactly one creation can be checked.
        int before = api("mindmapList", "detailed", "true").size();
        // An empty name creates nothing and opens no mind map.
        createMindmapDialog("");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        // Showing a group's mind maps makes that group the target of the next creation.
        activity.displayMindmapsForGroup(groupId, "Shown " + tag);
        createMindmapDialog("Created " + tag);
        // peek leaves the intent in place for the getNextStartedActivity call below.
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent display = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MindmapDisplayActivity.class.getName(), display.getComponent().getClassName());
        // The started screen gets the new mind map's id in the mindmapId extra.
        String id = display.getStringExtra("mindmapId");
        // The group assignment may land after the screen starts, so the server is polled. Any
        // error counts as not yet.
        waitFor(() -> {
            try {
                JsonNode groups = api("mindmapGet", "mindmapId", id).get("mindmapGroups");
                return groups.size() == 1 && groups.get(0).textValue().equals(groupId);
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(before + 1, api("mindmapList", "detailed", "true").size());
    }

    /**
     * Finds the row by name and runs the contextual action on it; the name must be listed.
     */
    private void contextualAction(MindmapListFragment fragment, String name, int itemId) throws Exception {
        ListView list = list(fragment);
        contextualAction(fragment, list, mindmapPosition(list, name), itemId);
    }


    @Test
    public void deleteRemovesTheMindmapOnTheServerAndFromTheCache() throws Exception {
        String id = createMindmapOnServer("Doomed " + tag);
        MindmapListFragment fragment = open();
        ListView list = list(fragment);
        waitFor(() -> mindmapPosition(list, "Doomed " + tag) >= 0);
        // The list entry must be cached as well, so the test can see the delete remove it.
        waitFor(() -> cached("mindmap-" + id));

        contextualAction(fragment, "Doomed " + tag, R.id.deleteMindmap);
        waitFor(() -> mindmapPosition(list, "Doomed " + tag) < 0);
        assertEquals("Mindmap deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(cached("mindmap-" + id));
        // findValues collects every mindmapId field in the server's list, and none may equal the
        // deleted id.
        assertEquals(0, api("mindmapList", "detailed", "true").findValues("mindmapId").stream()
                .filter(node -> node.textValue().equals(id)).count());
    }

    @Test
    public void deleteAnswersAfterTheBarClosedOrAfterARefresh() throws Exception {
        String groupId = api("mindmapGroupCreate", "name", "Emptied " + tag).textValue();
        createMindmapOnServer("Closed doomed " + tag, groupId);
        createMindmapOnServer("Refreshed doomed " + tag);
        MindmapListFragment fragment = open();
        ListView list = list(fragment);
        // Waits for the server list and for the new group's count of one.
        waitFor(() -> mindmapPosition(list, "Refreshed doomed " + tag) >= 0 && groupCount("Emptied " + tag) == 1);

        // The bar is closed before the answer; the groups then count the mindmap no more.
        contextualAction(fragment, "Closed doomed " + tag, R.id.deleteMindmap);
        actionMode(fragment).finish();
        // The delete's answer still updates the group's count after the bar is gone.
        waitFor(() -> groupCount("Emptied " + tag) == 0);

        // The refresh's cached list waits on the main looper when the delete is sent.
        fragment.onRefresh();
        // Real time passes without idling the looper, so the refresh's result is queued but not
        // yet handled.
        Thread.sleep(1000);
        // Clears the first delete's toast, so that the wait below needs a new one.
        ShadowToast.reset();
        contextualAction(fragment, "Refreshed doomed " + tag, R.id.deleteMindmap);
        waitFor(() -> "Mindmap deleted".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns -1 when the group is not listed; otherwise the count the groups fragment shows.
     */
    private int groupCount(String name) {
        ListView groups = list(activity.getGroupsFragment());
        int position = groupPosition(groups, name);
        return position < 0 ? -1 : ((M42MindmapGroup) groups.getAdapter().getItem(position)).mindmapCount;
    }

    @Test
    public void infoShowsDatesGroupsAndCollaborators() throws Exception {
        String groupId = api("mindmapGroupCreate", "name", "Info " + tag).textValue();
        createMindmapOnServer("Described " + tag, groupId);
        MindmapListFragment fragment = open();
        waitFor(() -> mindmapPosition(list(fragment), "Described " + tag) >= 0);

        contextualAction(fragment, "Described " + tag, R.id.infoMindmap);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Described " + tag, ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        // One group and one collaborator get the singular form, and each detail line ends with a
        // newline.
        assertEquals("1 group", ((TextView) dialog.findViewById(R.id.groups)).getText().toString());
        assertEquals("Info " + tag + "\n", ((TextView) dialog.findViewById(R.id.groupsDetail)).getText().toString());
        assertEquals("1 collaborator", ((TextView) dialog.findViewById(R.id.collaborators)).getText().toString());
        assertEquals("Stand-in User (creator)\n", ((TextView) dialog.findViewById(R.id.collaboratorsDetail)).getText().toString());
        // The role code ed reads as editor.
        assertEquals("editor", StringUtils.getHumanReadableCollaboratorRole(activity, "ed"));
        assertTrue(((TextView) dialog.findViewById(R.id.createdAt)).getText().toString().startsWith("Created "));
    }

    @Test
    public void menuOpensSettingsAboutAndContact() {
        open();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // select returns whether the activity handled the item; each of these items starts an
        // activity.
        assertTrue(select(activity, R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(select(activity, R.id.about));
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        assertTrue(select(activity, R.id.contactUs));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The e-mail intent is wrapped in a chooser, and its subject ends with the app version.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("v1.0"));

        // Without an app for the chooser, a toast says so.
        Shadows.shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(select(activity, R.id.contactUs));
        assertEquals("No email app is installed", ShadowToast.getTextOfLatestToast());
    }
}
