/*
 * Contract for a serializable tree model keyed by node data: lookup, add, remove, moves between
 * parents, index and size queries, and DataSetObserver registration for change notices.
 */
package com.cytaria.app.ui.treeview;

import android.database.DataSetObserver;

import java.io.Serializable;
import java.util.List;

public interface TreeAdapter<T> extends Serializable {

    TreeNode<T> findNode(T nodeData);

    void removeNode(T nodeData);

    void clear();

    void addNode(T nodeData);

    int indexOf(T nodeData);

    List<T> getChildren();

    int size();

    void registerObserver(final DataSetObserver observer);

    void unregisterObserver(final DataSetObserver observer);

    void moveNode(T nodeDataOld, T parentNodeDataOld, T parentNodeDataNew);

    T getParent(T child);

}
