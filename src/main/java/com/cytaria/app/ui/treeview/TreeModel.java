/*
 * Keeps node data in a tree of TreeNodes under a root with no data, and notifies registered
 * DataSetObservers after each change. Every lookup walks the tree from the root. Size, indexOf and
 * positions rebuild the depth-first list on each call, so their cost grows with the node count.
 */
package com.cytaria.app.ui.treeview;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree of node data. Nodes are found by identity, and positions count every node depth first.
 */
public class TreeModel<T> implements TreeAdapter<T> {

    private final TreeNode<T> root = new TreeNode<T>(null, null);
    private final transient DataSetObservable observable = new DataSetObservable();

    @Override
    public TreeNode<T> findNode(T nodeData) {
        // Data that is not in the tree gives null, so removeNode, moveNode and getParent then
        // throw NullPointerException.
        return nodeData == null ? root : root.find(nodeData);
    }

    @Override
    public void removeNode(T nodeData) {
        TreeNode<T> node = findNode(nodeData);
        node.parent.children.remove(node);
        observable.notifyChanged();
    }

    @Override
    public void clear() {
        root.children.clear();
        observable.notifyChanged();
    }

    /**
     * Adds the data as a top level node.
     */
    @Override
    public void addNode(T nodeData) {
        root.children.add(new TreeNode<T>(nodeData, root));
        observable.notifyChanged();
    }

    @Override
    public int indexOf(T nodeData) {
        // This matches with equals on the depth-first list, while findNode matches by identity, so
        // the two can disagree for equal but distinct objects.
        return getChildren().indexOf(nodeData);
    }

    /**
     * The data of every node, depth first.
     */
    @Override
    public List<T> getChildren() {
        List<T> list = new ArrayList<T>();
        root.collect(list);
        return list;
    }

    @Override
    public int size() {
        return getChildren().size();
    }

    @Override
    public void registerObserver(final DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(final DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    /**
     * A null parent stands for the root.
     */
    @Override
    public void moveNode(T nodeDataOld, T parentNodeDataOld, T parentNodeDataNew) {
        // The node is searched only below its old parent, so that parent must be one of its
        // ancestors. TreeBuilder passes null to search from the root.
        TreeNode<T> node = findNode(parentNodeDataOld).find(nodeDataOld);
        node.parent.children.remove(node);
        node.parent = findNode(parentNodeDataNew);
        // The node is appended after the new parent's existing children, so it comes last among
        // them in depth-first order.
        node.parent.children.add(node);
        observable.notifyChanged();
    }

    @Override
    public T getParent(T child) {
        // A top level node gives null, which is the root's data.
        return findNode(child).parent.getData();
    }
}
