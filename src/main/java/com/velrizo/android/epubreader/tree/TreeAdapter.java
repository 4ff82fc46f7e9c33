/*
 * Holds the nodes shown in one ListView and which node is selected; setNodes copies the given
 * list, refreshes the view and scrolls to the selected node when the new list holds it.
 */
package com.velrizo.android.epubreader.tree;

import android.app.ListActivity;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.velrizo.epubreader.library.TreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one level of the library tree in a ListActivity; clicks go to onListItemClick.
 */
public abstract class TreeAdapter extends BaseAdapter {
    public final ListView listView;
    private List nodes = new ArrayList();
    private TreeNode selected;

    protected TreeAdapter(ListActivity activity) {
        // Registers itself as the activity's list adapter before taking the activity's ListView,
        // so that view is already bound to this adapter.
        activity.setListAdapter(this);
        listView = activity.getListView();
    }

    public final TreeAdapter getTreeState() {
        return this;
    }

    public boolean isSelected(TreeNode node) {
        return node == selected;
    }

    /** Highlights the node and scrolls to it once it is listed. */
    public void selectNode(TreeNode node) {
        selected = node;
    }

    public void setNodes(List list) {
        nodes = new ArrayList(list);
        notifyDataSetChanged();
        // indexOf compares with equals while isSelected compares identity; a selected node missing
        // from the new list, or a null selection, gives -1 and the scroll position is left alone.
        int position = nodes.indexOf(selected);
        if (position >= 0) {
            listView.setSelection(position);
        }
    }

    public TreeNode getNodeAt(int position) {
        return (TreeNode) nodes.get(position);
    }

    public int getCount() {
        return nodes.size();
    }

    public Object getItem(int position) {
        return getNodeAt(position);
    }

    public long getItemId(int position) {
        return position;
    }
}
