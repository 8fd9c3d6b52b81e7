// Stand-in for the CMS's base of association plug-ins: the handler of one node's associations.
package com.hp.mx.core.tools.identification.associations;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;

public abstract class BaseNodeRelationshipHandler {

    protected NodeAssociationsManager myNodeRelationshipManager = NodeAssociationsManager.getDefaultManager();
    protected NodeAssociations myNodeRelationships;

    public BaseNodeRelationshipHandler(MxNode node) {
        myNodeRelationships = myNodeRelationshipManager.getNodeAssociations(node.getDeviceKey());
    }

    public abstract void getAssociationData(MxNode node, DeviceIdentificationData idInfo);

    public abstract NodeAssociations loadAssociationDataFromDb(MxNode node);

    public abstract NodeAssociations buildContainerTree(NodeAssociations myAssoc, MxNode node1, MxNode node2);

    public abstract void cleanUpAssociationData(MxNode node);

    public abstract void setAssociationType(String associationType);

    public abstract String getUIStringToDisplayInList(String associationType, String language);

    public abstract boolean shouldBeInList(String associationType);
}
