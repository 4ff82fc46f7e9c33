/*
 * Backs a ListView with a collapsible tree whose root is hidden and whose children form the top
 * rows. Expansion is kept as a set of nodes, and countRows derives from it how many rows a subtree
 * shows. findPosition turns a visible row into an index over every node, which getNode uses to
 * fetch and cache nodes. Clicks toggle groups, and selectNode scrolls to a node after opening its
 * ancestors. Subclasses supply the row views.
 */
package com.velrizo.android.epubreader;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.velrizo.epubreader.R;
import com.velrizo.mylibrary.core.tree.ItemClickEvent;

import java.util.HashSet;
import java.util.Iterator;

public abstract class TreeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        View.OnCreateContextMenuListener {

    private final ListView listView;
    /**
     * Indexed by findPosition minus one and filled lazily. That index ignores expansion, so
     * entries survive toggles; only refreshList resets them.
     */
    private ItemClickEvent[] nodeCache;
    private final HashSet expandedNodes = new HashSet();
    private ItemClickEvent rootNode;

    protected TreeAdapter(ListView listview, ItemClickEvent tocNode) {
        rootNode = tocNode;
        listView = listview;
        nodeCache = new ItemClickEvent[rootNode.getTotal() - 1];
        // The root starts expanded so its children are listed; cache and set are ready before
        // setAdapter, which queries getCount.
        expandedNodes.add(rootNode);
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(this);
    }

    /**
     * pos is a row offset inside node's subtree, with node at 0. Children are skipped by their row
     * count while i grows by their getTotal, so the result counts hidden nodes too. E.g. children
     * A (3 rows) then B: pos 4 gives j 3, skips A, lands on B, returns 1 + A.getTotal().
     */
    private final int findPosition(int pos, ItemClickEvent node) {
        int i = 0;
        if (pos != 0) {
            int j = pos - 1;
            for (Iterator iterator = node.getChildren().iterator(); iterator.hasNext();) {
                ItemClickEvent node1 = (ItemClickEvent) iterator.next();
                int k = countRows(node1);
                if (k > j)
                    return 1 + i + findPosition(j, node1);
                j -= k;
                i += node1.getTotal();
            }

            throw new RuntimeException("That\'s impossible!!!");
        }
        return i;
    }

    private int countRows(ItemClickEvent node) {
        if (isExpanded(node)) {
            int i = 1;
            ItemClickEvent node1;
            // The update clause adds each child's rows after the body fetches it, so i ends as 1
            // plus all children's rows.
            for (Iterator iterator = node.getChildren().iterator(); iterator.hasNext(); i += countRows(node1))
                node1 = (ItemClickEvent) iterator.next();

            return i;
        } else {
            return 1;
        }
    }

    public final ItemClickEvent getNode(int i) {
        // Row i is offset i+1 under the hidden root; minus 1 drops the root's own index.
        int j = findPosition(i + 1, rootNode) - 1;
        ItemClickEvent node = nodeCache[j];
        if (node == null) {
            node = rootNode.getChild(1 + j);
            nodeCache[j] = node;
        }
        return node;
    }

    public void refreshList() {
        // Needed when the tree's contents change: the cache is resized to the new total and the
        // list re-reads its rows.
        nodeCache = new ItemClickEvent[rootNode.getTotal() - 1];
        notifyDataSetChanged();
    }

    protected final void setupIcon(ImageView imageview, ItemClickEvent node) {
        if (node.isExpandable())
            if (isExpanded(node))
                imageview.setImageResource(R.drawable.ic_list_group_open);
            else
                imageview.setImageResource(R.drawable.ic_list_group_closed);
        else
            imageview.setImageResource(R.drawable.ic_list_group_empty);
        // Indents 25 px per level past 1: level 1 gets 0, level 3 gets 50.
        imageview.setPadding(25 * (node.level - 1), imageview.getPaddingTop(), 0,
                imageview.getPaddingBottom());
    }

    protected boolean toggleGroup(ItemClickEvent node) {
        boolean flag;
        if (!node.isExpandable()) {
            flag = false;
        } else {
            toggleExpanded(node);
            flag = true;
        }
        return flag;
    }

    public final boolean areAllItemsEnabled() {
        return true;
    }

    protected final void expandAncestors(ItemClickEvent node) {
        ItemClickEvent tmpNode = node;
        if (tmpNode != null)
            while (!expandedNodes.contains(tmpNode)) {
                expandedNodes.add(tmpNode);
                tmpNode = tmpNode.parent;
            }
    }

    public void onCreateContextMenu(ContextMenu contextmenu, View view,
            android.view.ContextMenu.ContextMenuInfo contextmenuinfo) {
    }

    public final void onItemClick(AdapterView adapterview, View view, int i, long l) {
        ItemClickEvent node = getNode(i);
        toggleGroup(node);
    }

    public final void toggleExpanded(ItemClickEvent node) {
        if (node.isExpandable()) {
            if (isExpanded(node))
                expandedNodes.remove(node);
            else
                expandedNodes.add(node);
            notifyDataSetChanged();
        }
    }

    public final boolean isExpanded(ItemClickEvent node) {
        return expandedNodes.contains(node);
    }

    public final void selectNode(ItemClickEvent node) {
        ItemClickEvent tmpNode = node;
        if (tmpNode != null) {
            // Ancestors must be opened before counting, because countRows reads the expansion set.
            expandAncestors(tmpNode.parent);
            int i = 0;

            // At each level i adds earlier siblings' rows plus 1 for the parent. E.g. root with A
            // (3 rows) then B: selecting B gives 3 + 1 = 4, so row 3 is selected; the root gives 0
            // and no selection.
            while (tmpNode.parent != null) {
                ItemClickEvent tmpNode2 = tmpNode.parent;
                Iterator iterator = tmpNode2.getChildren().iterator();
                do {
                    if (!iterator.hasNext())
                        break;
                    ItemClickEvent node2 = (ItemClickEvent) iterator.next();
                    if (node2 == tmpNode)
                        break;
                    i += countRows(node2);
                } while (true);
                tmpNode = tmpNode2;
                i++;
            }
            if (i > 0)
                listView.setSelection(i - 1);
        }
    }

    public final int getCount() {
        // Minus one because the root's own row is not listed.
        return countRows(rootNode) - 1;
    }

    public Object getItem(int i) {
        return getNode(i);
    }

    public final long getItemId(int i) {
        // The node's all-nodes index plus one, so the id is the same whether groups are open or
        // closed.
        return findPosition(i + 1, rootNode);
    }

    public final boolean isEnabled(int pos) {
        return true;
    }
}
