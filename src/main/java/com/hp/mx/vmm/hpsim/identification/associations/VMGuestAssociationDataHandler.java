/*
 * Keeps "VMGuestToVMHost" associations up to date for a server node that has the VM guest subtype.
 * When VMM integration is enabled on Windows, it asks SIMIntegration for the host's serial number
 * and maps that serial to a device key through the inherited relationship manager. It then records
 * the guest-to-host association and the container tree link, and saves them while it holds the
 * associations write lock. If the node is not a guest, integration is off, or the host serial is
 * empty, the existing entries of that type are deleted instead. Loading from the database is
 * handed to VMHostAssociationDataHandler.
 */
package com.hp.mx.vmm.hpsim.identification.associations;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeAssociationsPersistenceException;
import com.hp.mx.core.nodemanager.NodeSubTypeMapper;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.associations.BaseNodeRelationshipHandler;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.mx.utilities.MxCMS;
import com.hp.mx.vmm.hpsim.SIMIntegration;

import java.rmi.RemoteException;

public class VMGuestAssociationDataHandler extends BaseNodeRelationshipHandler
{
	private static final DebugSubsystem debugOutput = new DebugSubsystem(VMGuestAssociationDataHandler.class);

	private String associationType = "";

	/**
     * Constructor.
	 */
    public VMGuestAssociationDataHandler(MxNode d)
    {
        super(d);
    }

    /**
     * Follows three paths: refresh the associations under the lock, clean up when integration is
     * disabled, or clean up when the node is not a VM guest server.
     */
    public void getAssociationData(MxNode d, DeviceIdentificationData idInfo)
    {
	 debugOutput.fine("IN The VMGuestASSOCIATIONDATAHANDLER.... for device {0} And product subtype {1}", d.getNameString(), d.getDeviceSubTypes());
                 if (d.getDeviceType().equals("Server") && d.getDeviceSubTypes().contains(NodeSubTypeMapper.VMGUEST_SUBTYPE.toString())) {

			 // Check whether HPSIM Integration is enabled or not
                 String VMMComponentExistStr = GlobalSettings.getProperty("VMMInstalled", "no");
                 if ( VMMComponentExistStr.equalsIgnoreCase("YES") && MxCMS.isWindows() ) {

			debugOutput.fine("IN The VMGuestASSOCIATIONDATAHANDLER.... - Getting the new associations");

                   String workingAddress = d.getWorkingAddress();
                   // A null working address returns before the lock is waited for, so the existing
                   // associations stay as they are and nothing is cleaned up.
                   if (workingAddress == null) {
                      // Level 15 gates the verbose trace messages in this method.
                      if (debugOutput.check(15)) {
                         debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : Working Address is null for device : "+d.getNameString());

                      }
                      return;
                   }
                   SIMIntegration vmmSimIdentifier     = null;
                   int vmHostDeviceKey                 = 0;
                   // Tracks whether the finally block must save and release. If building
                   // SIMIntegration fails before the wait ends, it stays false and nothing is
                   // saved or released.
                   boolean writeLockHeld = false;
            
                   try {
			 vmmSimIdentifier   = new SIMIntegration();
                         if (debugOutput.check(15)) {
                            debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : Started a new instance of SIM Integration");

                         }
                         // wait until the associations write lock is available
                         while(true) {

                            // Polls every 100 ms with no limit on the wait. Once the check returns
                            // true, the code treats the lock as held.
                            if ( NodeAssociationsManager.isWriteLockForAssociationsAvailable() ) {

                               break;

                            }
                            Thread.sleep(100);
                         }
                         writeLockHeld = true;
                         String vmmHostSerialNumber     = vmmSimIdentifier.getHostSNForGuest(d.getDeviceKey(), d.getSerialNumber(), d.getNameString(), d.getWorkingAddress(), d.getOSNameStr());
                         if (debugOutput.check(15)) {
                            debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : Called into getHostSNForGuest");

                         }

                         // Only a non-null, non-empty serial goes on to the host lookup. Both null
                         // and "" lead to cleanup.
                         if ( (vmmHostSerialNumber != null) && (vmmHostSerialNumber == null || vmmHostSerialNumber.length() != 0) ) {
                            if (debugOutput.check(15)) {
                               debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : The vm Host Serial Number "+vmmHostSerialNumber);

                            }
                            vmHostDeviceKey = myNodeRelationshipManager.getAssociatedDeviceKey(vmmHostSerialNumber);
                            // A key of 0 means no host with that serial was found. The association
                            // is then skipped, and the existing entries are not removed.
                            if ( vmHostDeviceKey != 0 ) {

                               myNodeRelationships.setTheAssociation(d.getDeviceKey(), vmHostDeviceKey, "VMGuestToVMHost", false);
                               // The container tree link is added after the association, using the
                               // same manager, relationships object and host key.
                               VMHostAssociationDataHandler.setTreeAssociation(d, myNodeRelationshipManager, myNodeRelationships, vmHostDeviceKey, false);
                               if (debugOutput.check(15)) {

                                  debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : Should have created the association between" + d.getDeviceKey() + " and "+ vmHostDeviceKey);

                               }

                            }
                            else {
                                if (debugOutput.check(15)) {
                                   debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : Vm Host with this serial number was not found in HPSIM dB");
                                }
                            }
                        }
				else {
					// The cleanup replaces myNodeRelationshipManager with the default manager, so
					// the update in the finally block runs through that manager.
					cleanUpAssociationData(d);
					if (debugOutput.check(15) ) {
						debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : Host Serial Number was null so cleaned up the associations");
					}
				}
                   }

                   catch(RemoteException rex) {
                      	debugOutput.exception(rex);
                   }
                   catch(Exception e) {
                        // Also catches the InterruptedException from the sleep and any runtime
                        // failure; both are only logged, and the finally block still runs.
                        debugOutput.exception(e);
                   }
		   finally {
			   if (writeLockHeld) {
			      // The pending changes are saved before the lock is released, so they are written
			      // while this handler still holds it.
			      myNodeRelationshipManager.update(myNodeRelationships);
			      NodeAssociationsManager.releaseWriteLock();
			   }

		   }
               }
               else {
					debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER, VMM Integration not enabled");
					cleanUpAssociationData(d);
               }
          }
          else {
				debugOutput.fine("IN The VMGuestASSOCIATIONDATAHANDLER.... - Cleaning up the associations");
				cleanUpAssociationData(d);
          }
    }

    /**
     * Reads this node's associations with the flag true, then returns whatever
     * loadAssociationDataFromDbEx builds from them.
     */
    public NodeAssociations loadAssociationDataFromDb(MxNode node)
    {
    	int nodeDBKey = node.getDeviceKey();

		NodeAssociations aNewGuestNodeAssoc = myNodeRelationshipManager.getNodeAssociations(nodeDBKey, true);
		aNewGuestNodeAssoc = VMHostAssociationDataHandler.loadAssociationDataFromDbEx(node, myNodeRelationshipManager, aNewGuestNodeAssoc);
	    return aNewGuestNodeAssoc;
    }

    public void setAssociationType(String associationType)
    {
    	this.associationType = associationType;
    }

    public String getUIStringToDisplayInList(String associationType, String language)
    {
        // Returns an empty string for any association type and language.
        return "";
    }

    public boolean shouldBeInList(String associationType)
    {
        return true;
    }
 
     /**
      * Gets node2's associations and initializes their topology tree. It then appends myAssoc's
      * container tree to node2's tree and saves node2's record. The returned myAssoc is the object
      * that was passed in.
      */
     public NodeAssociations buildContainerTree(NodeAssociations myAssoc, MxNode node1, MxNode node2)
  {

    NodeAssociations hostNodeAssoc = myNodeRelationshipManager.getNodeAssociations(node2.getDeviceKey());
    hostNodeAssoc.initializeTopologyTree();
    hostNodeAssoc.getContainerDeviceTree().add(myAssoc.getContainerDeviceTree());
    myNodeRelationshipManager.update(hostNodeAssoc);

    return myAssoc;     
  }

   /**
    * Deletes both directions of this device's "VMGuestToVMHost" entries. A persistence failure is
    * only logged.
    */
   public void cleanUpAssociationData(MxNode d) {
      try {
		 // Resets the shared manager field to the default manager before deleting, which also
		 // changes the manager used by later calls on this handler.
		 myNodeRelationshipManager = NodeAssociationsManager.getDefaultManager();
		 myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(d.getDeviceKey(), "VMGuestToVMHost");
       }
       catch (NodeAssociationsPersistenceException nape) {
          debugOutput.exception(nape);
       }
    }

}
