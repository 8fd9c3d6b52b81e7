// Stand-in for the CMS's node controller: the discovered nodes, by key.
package com.hp.mx.core.controllers;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MxNodeController {

    private static final MxNodeController defaultController = new MxNodeController();

    private final Map<Integer, MxNode> nodes = new ConcurrentHashMap<>();

    public static MxNodeController getDefaultControllerNoEx() {
        return defaultController;
    }

    /** Enters a discovered node, in place of any node with its key. */
    public void addNode(MxNode node) {
        nodes.put(node.getKey(), node);
    }

    public Collection<MxNode> getNodes() {
        return nodes.values();
    }

    public MxNode getNodeByKey(int key) throws MxUndefinedNodeException {
        MxNode node = nodes.get(key);
        if (node == null) {
            throw new MxUndefinedNodeException("No node with key " + key);
        }
        return node;
    }

    public MxNode getReadOnlyNodeObject(int key) throws MxUndefinedNodeException {
        return getNodeByKey(key);
    }
}
