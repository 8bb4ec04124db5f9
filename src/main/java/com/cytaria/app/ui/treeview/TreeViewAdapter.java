/*
 * Adapts a TreeAdapter to a list. The count and the row positions follow the tree's depth-first
 * list, and the subclass creates or rebinds each row before it is indented by level.
 */
package com.cytaria.app.ui.treeview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cytaria.app.utils.DeviceUtils;

/**
 * List adapter showing every node of a tree depth first, each row indented by its level up to
 * numberOfLevels.
 */
public abstract class TreeViewAdapter<T> extends BaseAdapter {

    private final Activity activity;
    private final TreeAdapter<T> tree;
    private final int numberOfLevels;
    private final int indent;

    public TreeViewAdapter(Activity activity, TreeAdapter<T> tree, int numberOfLevels) {
        this.activity = activity;
        this.tree = tree;
        this.numberOfLevels = numberOfLevels;
        this.indent = DeviceUtils.dpToPx(10, activity);
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public int getCount() {
        return tree.size();
    }

    /**
     * The TreeNode at this position.
     */
    @Override
    public Object getItem(int position) {
        // Maps the position to data through the depth-first list, then finds that data's node
        // again, so each call walks the tree twice.
        return tree.findNode(tree.getChildren().get(position));
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNode<T> node = (TreeNode<T>) getItem(position);
        // The subclass must return the view to show, whether it creates a new one or rebinds the
        // recycled one.
        View view = convertView == null ? createView(node) : bindView(convertView, node);
        // Only the left padding is replaced, with the level capped at numberOfLevels. For example,
        // with a 20 px indent (10 dp at density 2) and numberOfLevels 3, a level 5 node gets 60
        // px.
        view.setPadding(indent * Math.min(node.getLevel(), numberOfLevels), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }

    public abstract View createView(TreeNode<T> node);

    public abstract View bindView(View view, TreeNode<T> node);
}
