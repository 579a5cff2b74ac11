/*
 * Robolectric tests of mindmap groups in their two screens: the groups page of the mindmap list,
 * and the assignment screen that the list's contextual assign action opens for one mindmap. Each
 * test creates its groups and mindmaps on the server through api and createMindmapOnServer and
 * then opens the screen. It polls with waitFor until the list shows them, because loading finishes
 * after the calls that start it return. Actions go through the options menu, contextual actions
 * and the name dialog. Results are checked both in the list and by asking the server again. Every
 * name carries tag, so lookups and searches pick out this test's groups.
 */
package com.bradetix.mind42.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bradetix.mind42.R;
import com.bradetix.mind42.StandInTest;
import com.bradetix.mind42.activity.GroupListActivity;
import com.bradetix.mind42.activity.MindmapListAndGroupActivity;
import com.bradetix.mind42.models.M42Mindmap;
import com.anupcowkur.reservoir.Reservoir;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;


public class GroupListFragmentTest extends StandInTest {

    private MindmapListAndGroupActivity activity;

    /**
     * The intent the mindmap list started for the assignment screen. It is kept so the test can
     * hand the assignment's result back to the list with the same intent.
     */
    private Intent assignmentIntent;

    /**
     * Controller of the assignment screen. It is kept so a test can pause, stop and destroy that
     * screen while a save is still under way.
     */
    private ActivityController<GroupListActivity> assignmentController;

    @Before
    public void signInFirst() throws Exception {
        signIn();
    }

    /**
     * Opens the mindmap list, then its groups page with the header's Groups button once the list
     * has loaded and built its menu, whose search the change of page clears.
     */
    private GroupListFragment openGroups() {
        activity = openMindmapList();
        waitFor(() -> optionsMenu(activity).findItem(R.id.toggleDisplayMode) != null);
        activity.findViewById(R.id.groups).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Page index 1 of the pager is the groups page, and index 0 holds the mindmaps.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        return activity.getGroupsFragment();
    }

    /**
     * Builds a fresh row view for the named group from the adapter instead of reading an on-screen
     * child. It expects the group to be listed, because groupPosition gives a negative position
     * when it isn't.
     */
    private static View row(ListView list, String name) {
        return list.getAdapter().getView(groupPosition(list, name), null, list);
    }

    /**
     * Looks for the name among the values of the server's group list. Any failure of the call
     * counts as absent instead of throwing out of the test.
     */
    private static boolean serverHasGroup(String name) {
        try {
            return api("mindmapGroupList").findValuesAsText("name").contains(name);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void groupsPageShowsEachGroupsMindmapCountAndSearches() throws Exception {
        // The first group gets two mindmaps and the second none. The counts therefore show as 02
        // mindmaps and 00 mindmaps: always two digits, and plural for both.
        String groupId = api("mindmapGroupCreate", "name", "Counted " + tag).textValue();
        api("mindmapGroupCreate", "name", "Other " + tag);
        createMindmapOnServer("One " + tag, groupId);
        createMindmapOnServer("Two " + tag, groupId);
        ListView list = list(openGroups());
        // Waiting on the second group makes sure the list has loaded past the first.
        waitFor(() -> groupPosition(list, "Other " + tag) >= 0);

        assertEquals("02 mindmaps", ((TextView) row(list, "Counted " + tag).findViewById(R.id.mindmapCount)).getText().toString());
        assertEquals("00 mindmaps", ((TextView) row(list, "Other " + tag).findViewById(R.id.mindmapCount)).getText().toString());

        SearchView search = (SearchView) optionsMenu(activity).findItem(R.id.search).getActionView();
        search.setIconified(false);
        // The query is lower case while the name starts with a capital, so the filter ignores
        // case, and only the one group matches it.
        search.setQuery("counted " + tag, false);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, groupPosition(list, "Counted " + tag));
    }

    @Test
    public void createGroupOnTheServerAndListIt() throws Exception {
        ListView list = list(openGroups());
        // The count is taken before anything is created, so the final check can require exactly
        // one more group.
        int before = api("mindmapGroupList").size();

        assertTrue(select(activity, R.id.createGroup));
        // The first dialog is answered with an empty name and must create nothing. Only the
        // second, named answer adds a group, as the count rising by one shows.
        nameDialog("");
        assertTrue(select(activity, R.id.createGroup));
        nameDialog("Fresh " + tag);

        waitFor(() -> groupPosition(list, "Fresh " + tag) >= 0);
        assertTrue(serverHasGroup("Fresh " + tag));
        assertEquals(before + 1, api("mindmapGroupList").size());
    }

    @Test
    public void renameTheSelectedGroup() throws Exception {
        api("mindmapGroupCreate", "name", "Old " + tag);
        GroupListFragment fragment = openGroups();
        ListView list = list(fragment);
        waitFor(() -> groupPosition(list, "Old " + tag) >= 0);

        // Selects the row at that position, runs the contextual rename, and then answers the name
        // dialog with the new name.
        contextualAction(fragment, list, groupPosition(list, "Old " + tag), R.id.renameGroup);
        nameDialog("New " + tag);

        waitFor(() -> groupPosition(list, "New " + tag) >= 0);
        assertTrue(serverHasGroup("New " + tag));
        assertFalse(serverHasGroup("Old " + tag));
    }

    @Test
    public void deleteTheSelectedGroups() throws Exception {
        api("mindmapGroupCreate", "name", "Gone " + tag);
        GroupListFragment fragment = openGroups();
        ListView list = list(fragment);
        waitFor(() -> groupPosition(list, "Gone " + tag) >= 0);

        // Delete opens no dialog. A toast confirms it, and the row then leaves the list.
        contextualAction(fragment, list, groupPosition(list, "Gone " + tag), R.id.deleteGroup);

        assertEquals("Group deleted", ShadowToast.getTextOfLatestToast());
        waitFor(() -> groupPosition(list, "Gone " + tag) < 0);
        assertFalse(serverHasGroup("Gone " + tag));
    }

    @Test
    public void tapOpensTheGroupsMindmapsAndMindmapsShowsAllAgain() throws Exception {
        // One mindmap goes inside the group and one stays outside, so the filtered list can be
        // told apart from the full one.
        String groupId = api("mindmapGroupCreate", "name", "Opened " + tag).textValue();
        createMindmapOnServer("Inside " + tag, groupId);
        createMindmapOnServer("Outside " + tag);
        ListView list = list(openGroups());
        waitFor(() -> groupPosition(list, "Opened " + tag) >= 0);

        int position = groupPosition(list, "Opened " + tag);
        // A tap on a group row returns to page 0, titled with the group's name and listing only
        // that group's mindmaps.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Opened " + tag, ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ListView mindmaps = list(activity.getMindmapFragment());
        assertEquals(1, mindmaps.getAdapter().getCount());
        assertEquals("Inside " + tag, ((M42Mindmap) mindmaps.getAdapter().getItem(0)).name);

        // The Mindmaps button drops the filter. The title goes back to All mindmaps, and at least
        // the two created mindmaps are listed.
        activity.findViewById(R.id.mindmaps).performClick();
        assertEquals("All mindmaps", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertTrue(mindmaps.getAdapter().getCount() >= 2);
    }

    /**
     * Returns null when no listed mindmap has that name.
     */
    private static M42Mindmap mindmap(ListView mindmaps, String name) {
        int position = mindmapPosition(mindmaps, name);
        return position < 0 ? null : (M42Mindmap) mindmaps.getAdapter().getItem(position);
    }


    /**
     * The mindmap list's contextual "assign" on the mindmap, and the screen it opens.
     */
    private GroupListActivity openAssignment(String mindmapName) throws Exception {
        // Replaces the activity field, so later results and lookups go to this list screen.
        activity = openMindmapList();
        MindmapListFragment mindmapFragment = activity.getMindmapFragment();
        ListView mindmaps = list(mindmapFragment);
        waitFor(() -> mindmapPosition(mindmaps, mindmapName) >= 0);
        contextualAction(mindmapFragment, mindmaps, mindmapPosition(mindmaps, mindmapName), R.id.assignGroupMindmap);
        // The assign action only records the started intent on the shadow. The test builds
        // GroupListActivity itself from that intent and idles so the screen can start loading.
        assignmentIntent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupListActivity.class.getName(), assignmentIntent.getComponent().getClassName());
        assignmentController = Robolectric.buildActivity(GroupListActivity.class, assignmentIntent).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return assignmentController.get();
    }

    @Test
    public void assignGroupsToAMindmapAndTheListReloads() throws Exception {
        api("mindmapGroupCreate", "name", "Added " + tag);
        String kept = api("mindmapGroupCreate", "name", "Kept " + tag).textValue();
        // The mindmap starts in the Kept group only, so the screen should open with Kept checked
        // and Added unchecked.
        String id = createMindmapOnServer("Assigned " + tag, kept);
        GroupListActivity assignment = openAssignment("Assigned " + tag);

        // The header names the mindmap being assigned.
        assertEquals("Assigned " + tag, ((TextView) assignment.findViewById(R.id.headerTitle)).getText().toString());
        ListView groups = assignment.findViewById(R.id.list);
        waitFor(() -> groupPosition(groups, "Added " + tag) >= 0);
        assertTrue(((CheckBox) row(groups, "Kept " + tag).findViewById(R.id.check)).isChecked());
        assertFalse(((CheckBox) row(groups, "Added " + tag).findViewById(R.id.check)).isChecked());

        // The marks follow the groups through a search.
        SearchView search = (SearchView) optionsMenu(assignment).findItem(R.id.search).getActionView();
        search.setIconified(false);
        search.setQuery("kept " + tag, false);
        waitFor(() -> groups.getAdapter().getCount() == 1);
        assertTrue(((CheckBox) row(groups, "Kept " + tag).findViewById(R.id.check)).isChecked());
        // Widening the query to the tag brings both groups back, and each keeps its mark.
        search.setQuery(tag, false);
        waitFor(() -> groups.getAdapter().getCount() == 2);
        assertTrue(((CheckBox) row(groups, "Kept " + tag).findViewById(R.id.check)).isChecked());
        assertFalse(((CheckBox) row(groups, "Added " + tag).findViewById(R.id.check)).isChecked());

        int position = groupPosition(groups, "Added " + tag);
        View added = row(groups, "Added " + tag);
        // Clicking Added's row checks it and raises its count to 01 mindmap, singular, before
        // anything is saved.
        groups.performItemClick(added, position, position);
        assertTrue(((CheckBox) added.findViewById(R.id.check)).isChecked());
        assertEquals("01 mindmap", ((TextView) added.findViewById(R.id.mindmapCount)).getText().toString());

        // Save finishes the screen with RESULT_OK, and the server then lists two groups on the
        // mindmap.
        assignment.findViewById(R.id.save).performClick();
        waitFor(assignment::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(assignment).getResultCode());
        JsonNode assigned = api("mindmapGet", "mindmapId", id).get("mindmapGroups");
        assertEquals(2, assigned.size());

        // Hands the result back to the list as the system would. The list reloads until the
        // mindmap's groupNames include Added.
        Shadows.shadowOf(activity).receiveResult(assignmentIntent, Activity.RESULT_OK, null);
        ListView mindmaps = list(activity.getMindmapFragment());
        waitFor(() -> mindmap(mindmaps, "Assigned " + tag).groupNames.containsValue("Added " + tag));
    }

    @Test
    public void cancelClosesWithoutAChange() throws Exception {
        // The mindmap starts in one group, and the row click below toggles that group's mark
        // before cancelling.
        String kept = api("mindmapGroupCreate", "name", "Untouched " + tag).textValue();
        String id = createMindmapOnServer("Cancelled " + tag, kept);
        GroupListActivity assignment = openAssignment("Cancelled " + tag);
        ListView groups = assignment.findViewById(R.id.list);
        waitFor(() -> groupPosition(groups, "Untouched " + tag) >= 0);
        int position = groupPosition(groups, "Untouched " + tag);
        groups.performItemClick(row(groups, "Untouched " + tag), position, position);

        // Cancel finishes with RESULT_CANCELED, and the server still has the mindmap's single
        // group.
        assignment.findViewById(R.id.cancel).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(assignment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(assignment).getResultCode());
        assertEquals(1, api("mindmapGet", "mindmapId", id).get("mindmapGroups").size());
    }

    @Test
    public void assignmentRenameFailureAndLeavingEarlyEndTheLoading() throws Exception {
        // Three groups: one to be deleted on the server behind the screen, one to be renamed, and
        // one to be checked in a save the screen leaves before it is answered.
        String gone = api("mindmapGroupCreate", "name", "Vanishing " + tag).textValue();
        api("mindmapGroupCreate", "name", "Renamed " + tag);
        api("mindmapGroupCreate", "name", "Late " + tag);
        String id = createMindmapOnServer("Failing " + tag);
        GroupListActivity assignment = openAssignment("Failing " + tag);
        // In the assignment screen the fragment is found by its tag rather than through an
        // activity accessor.
        GroupListFragment fragment = (GroupListFragment) assignment.getSupportFragmentManager().findFragmentByTag("groupListFragment");
        ListView groups = list(fragment);
        waitFor(() -> groupPosition(groups, "Renamed " + tag) >= 0);

        contextualAction(fragment, groups, groupPosition(groups, "Renamed " + tag), R.id.renameGroup);
        nameDialog("Renamed again " + tag);
        // Waits both for the rename to reach the server and for the refresh item to be back in the
        // menu, which marks the loading as ended.
        waitFor(() -> serverHasGroup("Renamed again " + tag) && optionsMenu(assignment).findItem(R.id.refresh) != null);

        // The group is deleted elsewhere, so the server refuses the assignment.
        api("mindmapGroupDelete", "mindmapGroupId", gone);
        // Checking the group the server no longer has and saving makes the server refuse. The
        // screen shows the no-network toast, stays open and offers refresh again.
        int position = groupPosition(groups, "Vanishing " + tag);
        groups.performItemClick(row(groups, "Vanishing " + tag), position, position);
        assignment.findViewById(R.id.save).performClick();
        waitFor(() -> "No network connection".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(assignment.isFinishing());
        assertTrue(optionsMenu(assignment).findItem(R.id.refresh) != null);

        // Save, then leave before the answer.
        groups.performItemClick(row(groups, "Vanishing " + tag), position, position);
        position = groupPosition(groups, "Late " + tag);
        groups.performItemClick(row(groups, "Late " + tag), position, position);
        assignment.findViewById(R.id.save).performClick();
        assignmentController.pause().stop().destroy();
        // The answer still arrives after the screen is gone, and the mindmap cached under mindmap-
        // plus its id gets a non-empty group list.
        waitFor(() -> {
            try {
                return !Reservoir.get("mindmap-" + id, M42Mindmap.class).mindmapGroups.isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        // A further second of main-looper time runs callbacks still queued after the destruction,
        // so they are exercised too.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
