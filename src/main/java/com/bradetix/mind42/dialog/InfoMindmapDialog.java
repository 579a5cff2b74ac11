/*
 * Shows read-only details of one mindmap: its name, its creation and last-edit dates, the groups
 * it belongs to, and its collaborators with their roles. setMindmap must be called before the
 * dialog is created, because onCreateDialog reads the mindmap's fields directly. The group and
 * collaborator summaries show a plural count and become clickable only when they are non-empty;
 * clicking one toggles a detail view that lists the entries one per line. The single OK button
 * only dismisses the dialog.
 */
package com.bradetix.mind42.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradetix.mind42.R;
import com.bradetix.mind42.models.M42Collaborator;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class InfoMindmapDialog extends DialogFragment implements View.OnClickListener {

    private TextView mNameView;
    private TextView mCreateAtView;
    private TextView mLastUpdatedView;
    private TextView mGroupsView;
    private TextView mGroupsDetailView;
    private TextView mCollaboratorsView;
    private TextView mCollaboratorsDetailView;
    /**
     * Set through setMindmap before onCreateDialog runs; its name, dates, groupNames and
     * collaborators fill the views.
     */
    private M42Mindmap mMindmap;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_info_mindmap,
                null);

        mNameView = (TextView) dialogView.findViewById(R.id.name);
        mCreateAtView = (TextView) dialogView.findViewById(R.id.createdAt);
        mLastUpdatedView = (TextView) dialogView.findViewById(R.id.lastEdited);
        mGroupsView = (TextView) dialogView.findViewById(R.id.groups);
        mGroupsDetailView = (TextView) dialogView.findViewById(R.id.groupsDetail);
        mCollaboratorsView = (TextView) dialogView.findViewById(R.id.collaborators);
        mCollaboratorsDetailView = (TextView) dialogView.findViewById(R.id.collaboratorsDetail);

        mNameView.setText(mMindmap.name);
        mCreateAtView.setText(StringUtils.getHumanReadableStringDate(
                context.getString(R.string.created), mMindmap.dateCreation));
        mLastUpdatedView.setText(StringUtils.getHumanReadableStringDate(
                context.getString(R.string.last_edited), mMindmap.dateEdit));

        Resources resources = context.getResources();
        List<String> groups = getMindmapGroups();
        int groupCount = groups.size();
        CharSequence groupText;
        // With two groups, getQuantityString gets 2 both to pick the plural form and as the format
        // argument, and the detail text becomes "A\nB\n" with a trailing newline; with none, the
        // summary shows the no_group string instead.
        if (groupCount > 0) {
            groupText = resources.getQuantityString(R.plurals.group, groupCount, groupCount);
            // The click listener is attached only in this branch, so with no groups the summary
            // cannot toggle its empty detail view.
            mGroupsView.setOnClickListener(this);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < groupCount; ++i)
                builder.append(groups.get(i)).append("\n");
            mGroupsDetailView.setText(builder.toString());
        } else {
            groupText = getString(R.string.no_group);
        }
        mGroupsView.setText(groupText);

        // Unlike the groups, the collaborator list is read straight from the mindmap, so
        // collaborators must not be null here.
        int collaboratorCount = mMindmap.collaborators.size();
        CharSequence collaboratorsText;
        if (collaboratorCount > 0) {
            collaboratorsText = resources.getQuantityString(R.plurals.collaborator,
                    collaboratorCount, collaboratorCount);
            // As with groups, only a non-empty collaborator list makes its summary clickable.
            mCollaboratorsView.setOnClickListener(this);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < collaboratorCount; ++i) {
                M42Collaborator collaborator = mMindmap.collaborators.get(i);
                // Each line reads the name followed by the role in parentheses, with the role
                // turned into readable text by StringUtils using the context.
                builder.append(collaborator.name).append(" (")
                        .append(StringUtils.getHumanReadableCollaboratorRole(context, collaborator.role))
                        .append(")").append("\n");
            }
            mCollaboratorsDetailView.setText(builder.toString());
        } else {
            collaboratorsText = getString(R.string.no_collaborators);
        }
        mCollaboratorsView.setText(collaboratorsText);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Only the groups and collaborators views ever get this listener, and the default case
        // ignores any other id.
        switch (v.getId()) {
            case R.id.groups:
                toggleContent(mGroupsDetailView);
                break;
            case R.id.collaborators:
                toggleContent(mCollaboratorsDetailView);
                break;
            default:
                break;
        }
    }

    private void toggleContent(View v) {
        // isShown is false when the view or any ancestor is not visible, so a hidden detail view
        // becomes VISIBLE; GONE rather than INVISIBLE also frees its space in the layout.
        if (v.isShown()) v.setVisibility(View.GONE);
        else v.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the values of the groupNames map into a new list in the map's iteration order; a null
     * mindmap yields an empty list.
     */
    private List<String> getMindmapGroups() {
        List<String> groupNames = new ArrayList<String>();
        if (mMindmap != null) {
            for (String groupName : mMindmap.groupNames.values())
                groupNames.add(groupName);
        }
        return groupNames;
    }

    /**
     * Must be called before the fragment's dialog is created; changing the mindmap afterwards does
     * not refresh views that are already filled.
     */
    public void setMindmap(M42Mindmap mindmap) {
        this.mMindmap = mindmap;
    }
}
