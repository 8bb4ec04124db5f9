package com.cytaria.app.ui.treeview;

import java.util.ArrayList;

/**
 * Builds a TreeModel from nodes given depth first, each with its level: a node of level n goes
 * under the last node added at level n - 1.
 */
public class TreeBuilder<T> {

    private final TreeModel<T> model;
    private final ArrayList<T> lastAtLevel = new ArrayList<T>();

    public TreeBuilder(TreeModel<T> model) {
        this.model = model;
    }

    public void addNode(T nodeData, int level) {
        while (lastAtLevel.size() > level)
            lastAtLevel.remove(lastAtLevel.size() - 1);
        model.addNode(nodeData);
        if (level > 0)
            model.moveNode(nodeData, null, lastAtLevel.get(level - 1));
        lastAtLevel.add(nodeData);
    }
}
