/*
 * Adds a VM host subtype to a server's identification when the "VMMInstalled" setting is YES and
 * the platform is Windows, by asking a new SIMIntegration whether the device is a VM host. It also
 * gives a unique identifier for nodes already marked as VM guests, taken from the Windows
 * identification attributes in the same DeviceIdentificationData. Neither method keeps state
 * between calls apart from the shared debug logger.
 */
package com.hp.mx.vmm.hpsim.identification;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeSubTypeMapper;
import com.hp.mx.core.tools.identification.BaseIdentifier;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.mx.utilities.MxCMS;
import com.hp.mx.vmm.hpsim.SIMIntegration;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.security.GeneralSecurityException;

public class VMMHostIdentification extends BaseIdentifier {

    private static final DebugSubsystem debugOutput = new DebugSubsystem(VMMHostIdentification.class);
 

  public void identifyNode(MxNode deviceObject, DeviceIdentificationData stateObject)
  {
                                
                                DeviceIdentificationData.IdStateInfo bestGuessItem = stateObject.getBestGuessItem();

                                if (bestGuessItem == null)
                                {
                                                // without a best guess there is nothing to identify
                                                return;
                                }
        
        // Check whether HPSIM Integration is enabled or not
        String VMMComponentExistStr = GlobalSettings.getProperty("VMMInstalled", "no");
        // The setting is compared without regard to case and defaults to "no", so a missing
        // setting or a non-Windows host skips the whole check and only logs a message.
        if ( VMMComponentExistStr.equalsIgnoreCase("YES") && MxCMS.isWindows() ) {
        
           // We have got a product subtype of Server
           if ((bestGuessItem.getDevTypeId().equals("Server")) ||
                (deviceObject.getDeviceType().equals("Server"))) {
              SIMIntegration vmmSimIdentifier = null;
              
                    try {
                       // Each call builds its own SIMIntegration. Any of the four caught
                       // exceptions is only logged, so stateObject is left as it was and
                       // identification goes on with the guesses it already has.
                       vmmSimIdentifier  = new SIMIntegration();
                       boolean isVMHost  = vmmSimIdentifier.isVmHost(deviceObject.getKey(), stateObject.getSerialNumber(), deviceObject.getWorkingAddress());
                       // The host is looked up by node key, the serial number from the
                       // identification data and the node's working address.
                       if (isVMHost) {
                         // It is a VM host
                         stateObject.addIdStateInfo("Server", NodeSubTypeMapper.VMHOST_SUBTYPE.toString(), bestGuessItem.getModelName(), 100);
                         debugOutput.fine("Have a VM HOST Subtype");

                       }
                    }
                    catch(RemoteException rex){ 
                        debugOutput.exception(rex);
                    }
                    catch(GeneralSecurityException gse){       
                        debugOutput.exception(gse);
                    }
                    catch(NotBoundException e){             
                        debugOutput.exception(e);
                    }
                    catch(IOException ie){            
                        debugOutput.exception(ie);
                    }

           }
        }
        else {       
           debugOutput.fine("VMM Integration not enabled");
        }

  }

  /**
   * Returns the "mswin.uuid" attribute if the node already carries the VM guest subtype, otherwise
   * "mswin.identifyingnumber" under the same condition, otherwise null. A node without the guest
   * subtype always gets null, even when both attributes are present.
   */
  public String getUniqueIdentifierFromSystem(MxNode deviceObject,DeviceIdentificationData stateObject) {
    
    String vmGuestUuid = stateObject.getIdAttribute("mswin.uuid");
    if (vmGuestUuid != null && deviceObject.getDeviceSubTypes().contains(NodeSubTypeMapper.VMGUEST_SUBTYPE.toString())) {

       debugOutput.fine("Have a VM guest Subtype and UUID of {0}", vmGuestUuid);
       return vmGuestUuid;

    }
                
    // This fallback runs only when the UUID attribute is missing or the node is not a guest; in
    // the second case this check fails again.
    vmGuestUuid  = stateObject.getIdAttribute("mswin.identifyingnumber");
    if (vmGuestUuid != null && deviceObject.getDeviceSubTypes().contains(NodeSubTypeMapper.VMGUEST_SUBTYPE.toString())) {

       debugOutput.fine("Have a VM guest Subtype and identifyingnumber of {0}", vmGuestUuid);
       return vmGuestUuid;

    }

           return null;
  }
}
