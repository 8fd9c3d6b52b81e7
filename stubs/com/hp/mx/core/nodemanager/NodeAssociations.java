// Stand-in for the CMS's entry of one device's associations, its parent and its container tree.
package com.hp.mx.core.nodemanager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.tree.DefaultMutableTreeNode;

public class NodeAssociations {

    /** One association row: device key 1, device key 2 and the association type. */
    record Association(int deviceKey1, int deviceKey2, String associationType) {
    }

    private final int deviceKey;
    private final Set<Association> associations = ConcurrentHashMap.newKeySet();
    private boolean inContainer;
    private int parent;
    private DefaultMutableTreeNode containerDeviceTree;

    public NodeAssociations(int deviceKey) {
        this.deviceKey = deviceKey;
        initializeTopologyTree();
    }

    public int getDeviceKey() {
        return deviceKey;
    }

    /** Records the association once; the plug-ins always pass false as the last argument. */
    public void setTheAssociation(int deviceKey1, int deviceKey2, String associationType, boolean unused) {
        associations.add(new Association(deviceKey1, deviceKey2, associationType));
    }

    Set<Association> getAssociations() {
        return associations;
    }

    public void setInContainer(boolean inContainer) {
        this.inContainer = inContainer;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public int getParent() {
        return parent;
    }

    /** Makes the tree's root, labelled with the device key, only where the entry has none. */
    public void initializeTopologyTree() {
        if (containerDeviceTree == null) {
            containerDeviceTree = new DefaultMutableTreeNode(deviceKey);
        }
    }

    public DefaultMutableTreeNode getContainerDeviceTree() {
        return containerDeviceTree;
    }

    public void setContainerDeviceTree(DefaultMutableTreeNode containerDeviceTree) {
        this.containerDeviceTree = containerDeviceTree;
    }
}
