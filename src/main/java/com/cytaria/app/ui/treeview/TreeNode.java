package com.cytaria.app.ui.treeview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of a TreeModel. The model's root has no data and no parent.
 */
public class TreeNode<T> implements Serializable {

    private final T data;
    TreeNode<T> parent;
    final List<TreeNode<T>> children = new ArrayList<TreeNode<T>>();

    TreeNode(T data, TreeNode<T> parent) {
        this.data = data;
        this.parent = parent;
    }

    public T getData() {
        return data;
    }

    /**
     * 0 for a child of the root.
     */
    public int getLevel() {
        int level = -1;
        for (TreeNode<T> node = parent; node != null; node = node.parent)
            level++;
        return level;
    }

    /**
     * Adds the data of every descendant, depth first.
     */
    void collect(List<T> list) {
        for (TreeNode<T> child : children) {
            list.add(child.data);
            child.collect(list);
        }
    }

    TreeNode<T> find(T nodeData) {
        for (TreeNode<T> child : children) {
            TreeNode<T> node = child.data == nodeData ? child : child.find(nodeData);
            if (node != null)
                return node;
        }
        return null;
    }
}
