/*
 * Feeds an expandable list with the help questions as group rows. Each group has one child row:
 * the answer at the same index. Both kinds of row are a single text view from the platform's stock
 * layouts, and a row the list hands back is reused. The two lists are matched only by position, so
 * the answers list needs at least as many entries as the questions list.
 */
package com.syvabex.driverearnings.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Help questions as groups, each with its answer as the only child.
 */
public class HelpListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> questions;
    private final List<String> answers;

    public HelpListAdapter(Context context, List<String> questions, List<String> answers) {
        this.context = context;
        this.questions = questions;
        this.answers = answers;
    }

    @Override
    public int getGroupCount() {
        return questions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every question has exactly one answer, so each group has one child, taken from the
        // answers list at the group's index.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return answers.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return text(android.R.layout.simple_expandable_list_item_1, questions.get(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        return text(android.R.layout.simple_list_item_1, answers.get(groupPosition), convertView, parent);
    }

    /**
     * Reuses the recycled row when there is one and inflates a new row only otherwise. The cast
     * holds because both stock layouts are a bare TextView.
     */
    private View text(int layout, String text, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView :
                LayoutInflater.from(context).inflate(layout, parent, false));
        view.setText(text);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The answers are only for reading, so tapping them does nothing.
        return false;
    }
}
