package com.hp.mx.vmm.hpsim.identification.associations;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeAssociationsPersistenceException;
import com.hp.mx.core.nodemanager.NodeSubTypeMapper;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.associations.BaseNodeRelationshipHandler;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.mx.utilities.MxCMS;
import com.hp.mx.vmm.hpsim.SIMIntegration;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 *   Sub classed from the BaseNodeRelationshipHandler class.
 *	This class helps us reside in a plug-in architecture to identify discovered 
 *	devices node relationships - in particular, VMGuestToVMHost associations.
 */

public class VMHostAssociationDataHandler extends BaseNodeRelationshipHandler {

	private static final DebugSubsystem debugOutput = new DebugSubsystem(VMHostAssociationDataHandler.class);

	private String associationType = "";

	public VMHostAssociationDataHandler(MxNode node) {
		super(node);
	}

	/**
	 * Checks whether the discovered VM host has guests known to VMM
	 * and associates the guests found in the database with the host.
	 * Otherwise the existing associations are cleaned up.
	 */
	public void getAssociationData(MxNode aNode, DeviceIdentificationData idInfo) {
		debugOutput.fine("IN The VMHostASSOCIATIONDATAHANDLER.... for device {0} And product subtype {1}", aNode.getNameString(),aNode.getDeviceSubTypes());
		// Only servers with the VM host subtype are handled
		if (aNode.getDeviceType().equals("Server") && 
				aNode.getDeviceSubTypes().contains(NodeSubTypeMapper.VMHOST_SUBTYPE.toString())){
			// Check whether the VMM integration is installed
			String VMMComponentExistStr = GlobalSettings.getProperty("VMMInstalled", "no");
			// Both VMMInstalled (case-insensitive, "no" when unset) and a Windows host are
			// required; otherwise existing associations are deleted below.
			if (VMMComponentExistStr.equalsIgnoreCase("YES") && (MxCMS.isWindows())){
				// Let us verify if the VM Host has guests configured to it
				debugOutput.fine("IN The VMHostASSOCIATIONDATAHANDLER.... - Getting the new associations");
				String workingAddress = aNode.getWorkingAddress();
				// Returns before the lock is requested, so nothing is updated or released on this
				// path.
				if (null == workingAddress) {
					if ( debugOutput.check(15 )) {
						debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : Working Address is null for device : " + aNode.getNameString());
					}
					return;
				}
				SIMIntegration vmmSimIdentifier = null;
				int vmGuestDeviceKey = 0;
				MxNode guestDevice = null;
				boolean writeLockHeld = false;
				try {
					vmmSimIdentifier = new SIMIntegration();
					if ( debugOutput.check(15 )) {
						debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : Started a new instance of SIM Integration");
					}
					// Wait until the write lock for the associations is obtained
					while (!NodeAssociationsManager.isWriteLockForAssociationsAvailable()) {
						// Polls every 100 ms with no timeout, so this thread blocks for as long as
						// the write lock stays unavailable.
						Thread.sleep(100);
					}
					writeLockHeld = true;
					List vmmGuestList = vmmSimIdentifier.getGuestSNsForHost(aNode.getDeviceKey(),
							aNode.getSerialNumber(),
							aNode.getNameString(),
							aNode.getWorkingAddress(),
							aNode.getOSNameStr());
					if ( debugOutput.check(15 )) {
						debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : Called into VM getGuestSNsForHost ");
					}	
					// Iterate over the entries
					if (null != vmmGuestList) {
						if ( debugOutput.check(15 )) {
							debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : vmmGuestList is not null so let us iterate ");
						}
						Iterator iter = vmmGuestList.iterator();
						while(iter.hasNext()){
							String guestSerialNumber = (String)iter.next();
							if ( debugOutput.check(15)) {
								debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : Guest Serial Number :  " + guestSerialNumber);
							}
							// Found a guest. Lets check if this guest exists in DB and associate 
							vmGuestDeviceKey = myNodeRelationshipManager.getAssociatedDeviceKey(guestSerialNumber);
							// A key of 0 means the serial number matched no device, so that guest
							// gets no association and no data is sent to VMM.
							if (0 != vmGuestDeviceKey ) {
								// The guest key goes first and the host key second;
								// loadAssociationDataFromDbEx reads devicekey1 as the guest and
								// devicekey2 as the host.
								myNodeRelationships.setTheAssociation(vmGuestDeviceKey,
										aNode.getDeviceKey(),
										"VMGuestToVMHost", false);
								// Passes true because myNodeRelationships belongs to the host, so
								// the guest entry is looked up by vmGuestDeviceKey.
								setTreeAssociation(aNode, myNodeRelationshipManager, myNodeRelationships, vmGuestDeviceKey, true);
								if ( debugOutput.check(15)) {
									debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : Should have created the association between" +  vmGuestDeviceKey + " and " + aNode.getDeviceKey());
								}
								// Lets pass on the attributes to VMM
								// Query the Guest Name, WorkingAddress and OS again
								try {
									// If the key no longer resolves, only setGuestData is skipped
									// for this guest; the association set above stays.
									guestDevice = MxNodeController.getDefaultControllerNoEx().getNodeByKey(vmGuestDeviceKey);
									// Lets provide the Guest attributes to VMM
									vmmSimIdentifier.setGuestData(vmGuestDeviceKey,
											guestSerialNumber,
											guestDevice.getNameString(),
											guestDevice.getWorkingAddress(),
											guestDevice.getOSNameStr());
									if ( debugOutput.check(15))
										debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : setting Guest Data in VMM");
								}
								catch (MxUndefinedNodeException unodeExep) {
								}
							} else {
								// The guest is not yet in the HPSIM DB
								if (debugOutput.check(15))
									debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : The guest device was not found in HPSIM dB");
							}
						}
					} else {
						if (debugOutput.check(15))
							debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : VM getGuestSNsForHost returned null");
					}
				} catch (RemoteException ex) {
					debugOutput.exception(ex);
				} catch (Exception ex) {
					debugOutput.exception(ex);
				}
				finally{
					// Once the write lock is held, runs on every exit from the try, including after
					// exceptions, so associations already set on myNodeRelationships for earlier
					// guests are still saved.
					if (writeLockHeld) {
						myNodeRelationshipManager.update(myNodeRelationships);
						NodeAssociationsManager.releaseWriteLock();
					}
				}
				// Ends here so a successful lookup never reaches the cleanup below.
				return;
			}
			debugOutput.fine("VMHostASSOCIATIONDATAHANDLER, VMM Integration not enabled");		
			// Removes this device's VMGuestToVMHost entries on both sides when the integration is
			// off.
			cleanUpAssociationData(aNode);
			return;
		}
		debugOutput.fine("IN The VMHostASSOCIATIONDATAHANDLER.... - Cleaning up the associations");
		// Lets Clean up the Association Data Any Way
		cleanUpAssociationData(aNode);
	}


	/**
	 * Links the guest to its host: the guest gets the host as its parent,
	 * the guest tree is added to the host tree and both associations are updated.
	 */
	public static void setTreeAssociation
	(MxNode node,
			NodeAssociationsManager nodeAssocMgr,
			NodeAssociations anyNodeAssoc,
			int anyDeviceKey,
			boolean bFromHost) {

		NodeAssociations hostNodeAssoc = null;
		NodeAssociations guestNodeAssoc = null;

		if (bFromHost) {
			// passed in nodeAssoc for the HOST
			hostNodeAssoc = anyNodeAssoc;
			guestNodeAssoc = nodeAssocMgr.getNodeAssociations(anyDeviceKey);

			// the guest records its host as parent
			guestNodeAssoc.setInContainer(true);
			// The parent is the host's device key, taken from the association passed in.
			guestNodeAssoc.setParent(anyNodeAssoc.getDeviceKey());
			guestNodeAssoc.initializeTopologyTree();
		}
		else {
			// passed in nodeAssoc for the GUEST
			guestNodeAssoc = anyNodeAssoc;
			hostNodeAssoc = nodeAssocMgr.getNodeAssociations(anyDeviceKey);
			// In this branch the guest's parent and container flag are left unchanged; only the
			// host tree is rebuilt.
			hostNodeAssoc.initializeTopologyTree();
		}

		// The guest subtree is attached before both updates so the saved host entry already
		// contains it.
		addGuestToHostTree(node,hostNodeAssoc,guestNodeAssoc);
		nodeAssocMgr.update(hostNodeAssoc);
		nodeAssocMgr.update(guestNodeAssoc);
	}

	/**
	 * Checks if the guest tree node already exists in the Host Tree... 
	 * this can potentially happen when we process the host associations 
	 * from both sides
	 * 
	 * @param guestTreeNode
	 * @param hostTreeNode
	 * @return  true if the guestTreeNode exists else returns false
	 */
	private static boolean doesGuestTreeNodeExist(DefaultMutableTreeNode guestTreeNode,
			DefaultMutableTreeNode hostTreeNode){
		if (null == guestTreeNode || null == hostTreeNode)
			return false;
		// Does the host has any child?
		int nGuestTreeCount = hostTreeNode.getChildCount();
		if (nGuestTreeCount <= 0)
			// return false as this host does not have any child
			return false;
		// Check if the guestTreeNode exists in the hostTreeNode
		for (int i = 0; i < nGuestTreeCount; i++){
			DefaultMutableTreeNode aGuestTreeNode = (DefaultMutableTreeNode)hostTreeNode.getChildAt(i);
			// Matches by the tree node's string, not by identity, and only among direct children,
			// so a rebuilt guest tree with the same label counts as present.
			if (null != aGuestTreeNode && aGuestTreeNode.toString().equals(guestTreeNode.toString()))
				return true;
		}
		return false;
	}

	/**
	 * Adds the Guest tree to the host tree, if not already there,
	 * and then updates the host entry.
	 */
	private static void addGuestToHostTree 
	(MxNode guestNode,
			NodeAssociations hostNodeAssoc,
			NodeAssociations guestNodeAssoc) {
		DefaultMutableTreeNode hostTreeNode = hostNodeAssoc.getContainerDeviceTree();
		DefaultMutableTreeNode guestTreeNode = guestNodeAssoc.getContainerDeviceTree();
		if (null != guestTreeNode && null != hostTreeNode) {
			if (!doesGuestTreeNodeExist(guestTreeNode, hostTreeNode)) {
				// DefaultMutableTreeNode.add detaches the node from any previous parent, so a
				// guest tree hangs under at most one host tree.
				hostTreeNode.add(guestTreeNode);
				hostNodeAssoc.setContainerDeviceTree(hostTreeNode);
			}
		}
	}

	/**
	 * Extended method to check for all VMGuest,VMHost type association
	 * for this node and update its data - so far - this also builds up the tree..
	 */
	public static NodeAssociations loadAssociationDataFromDbEx
	(MxNode node,NodeAssociationsManager nodeAssocMgr,NodeAssociations anyNodeAssoc){

		Statement sqlStatement = null;
		Connection sqlConnection = null;
		ResultSet sqlResultSet = null;
		// A null association yields null without touching the database.
		if (null == anyNodeAssoc) {
			return null;
		}

		int nodeDBKey = node.getDeviceKey();
		try {
			if (debugOutput.check(15)) {
				debugOutput.fine("VMHostAssociationHandler::loadAssociationDataFromDb() - node = " + nodeDBKey);
			}
			sqlConnection = DatabaseManager.getDefaultDatabase().getConnection("VMHostAssociationDataHandler.loadAssociationDataFromDb");
			sqlStatement = sqlConnection.createStatement();

			// Selects rows where this node is on either side of the association.
			sqlResultSet = sqlStatement.executeQuery("select * from device_associations where devicekey1=" + nodeDBKey + " or devicekey2=" + nodeDBKey);
			int deviceKey1 = -1;
			int deviceKey2 = -1;
			String strAssociationType = null;
			while (sqlResultSet.next()) {
				deviceKey1 = sqlResultSet.getInt(1);
				deviceKey2 = sqlResultSet.getInt(2);
				// Trimmed so padded type values still match.
				strAssociationType = sqlResultSet.getString(3).trim();
				// if new entries need to be processed in the table they should be added here
				if (strAssociationType.equalsIgnoreCase("VMGuestToVMHost")){
					MxNode nodeFromDeviceKey1 = null;
					// Avoids a lookup when the row's first key is this node itself.
					if (deviceKey1 == nodeDBKey) {
						nodeFromDeviceKey1 = node;
					}
					else {
						try {
							nodeFromDeviceKey1 = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(deviceKey1);
						}
						catch (MxUndefinedNodeException unodeExep) {
							nodeFromDeviceKey1 = null;
						}
					}
					// the association is only processed when the devicekey1 node is a Server
					if (null != nodeFromDeviceKey1 && nodeFromDeviceKey1.getDeviceType().equals("Server")) {
						if (nodeDBKey == deviceKey1) {

							NodeAssociations hostNodeAssoc = nodeAssocMgr.getNodeAssociations(deviceKey2);

							// this node is the guest; it records its host as parent
							anyNodeAssoc.setInContainer(true);
							anyNodeAssoc.setParent(deviceKey2);
							anyNodeAssoc.initializeTopologyTree();
							// record the association on the host as well
							hostNodeAssoc.setTheAssociation(deviceKey1, deviceKey2, "VMGuestToVMHost", false);
							addGuestToHostTree(node, hostNodeAssoc, anyNodeAssoc);
							nodeAssocMgr.update(hostNodeAssoc);
							nodeAssocMgr.update(anyNodeAssoc);						
						}
						else {
							// Here this node is the host side; only its own tree is reinitialised
							// and saved, and no guest is attached from this side.
							anyNodeAssoc.initializeTopologyTree();
							nodeAssocMgr.update(anyNodeAssoc);
						}	
					}
				}
			}
			sqlResultSet.close();
			sqlStatement.close();
			// Nulled so releaseConnections in the finally block does not close them a second time.
			sqlResultSet = null;
			sqlStatement = null;
			return anyNodeAssoc;
		} catch (SQLException sqlException) {
			if (debugOutput.check(15)) {
				debugOutput.fine("VMHostAssociationHandler::loadAssociationDataFromDb() - SQL Exception, node = " + nodeDBKey + ":\n\t" + sqlException);
			}	
			// Returns the association with whatever rows were applied before the failure; the
			// connection is still released in finally.
			return anyNodeAssoc;
		}
		finally {
			nodeAssocMgr.releaseConnections(sqlConnection, sqlStatement, sqlResultSet);
		}
	}

	public NodeAssociations loadAssociationDataFromDb(MxNode node) {

		int nodeDBKey = node.getDeviceKey();

		NodeAssociations aNewHostNodeAssoc  = myNodeRelationshipManager.getNodeAssociations(nodeDBKey, true);

		// delegate to the static version of this method
		aNewHostNodeAssoc = loadAssociationDataFromDbEx(node,
				myNodeRelationshipManager,
				aNewHostNodeAssoc);
		return aNewHostNodeAssoc;
	}

	public void setAssociationType(String type) {
		this.associationType = type;
	}

	public String getUIStringToDisplayInList(String associationIdentifier, String devicePropertyIdentifier) {
		return "";
	}

	public boolean shouldBeInList(String devicePropertyIdentifier) {
		return true;
	}


	/**
	 * Builds the topology of hosts to the guests running in them.
	 */
	public NodeAssociations buildContainerTree(NodeAssociations myAssoc, MxNode node1, MxNode node2) {
		NodeAssociations guestNodeAssoc = myNodeRelationshipManager.getNodeAssociations(node1.getDeviceKey());

		// node1 is treated as the guest and node2 as its host.
		guestNodeAssoc.setInContainer(true);
		guestNodeAssoc.setParent(node2.getDeviceKey());
		guestNodeAssoc.initializeTopologyTree();

		// add the guest tree to the given association's tree
		myAssoc.getContainerDeviceTree().add(guestNodeAssoc.getContainerDeviceTree());
		// Only the guest entry is saved here; myAssoc is returned with the guest subtree added but
		// not stored.
		myNodeRelationshipManager.update(guestNodeAssoc);
		return myAssoc;
	}

	/**
	 * Delete the existing association - if any present
	 * for this device.
	 */
	public void cleanUpAssociationData(MxNode node) {
		        try {
		        	// Replaces the field with the default manager before deleting.
		        	myNodeRelationshipManager = NodeAssociationsManager.getDefaultManager();
		        	// A persistence failure leaves the entries in place and is logged.
		        	myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(node.getDeviceKey(), "VMGuestToVMHost");
				  }
				  catch (NodeAssociationsPersistenceException nape) {
					  debugOutput.exception(nape);
				  }
	}

}
