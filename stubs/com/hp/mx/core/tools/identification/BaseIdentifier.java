// Stand-in for the CMS's base of identification plug-ins.
package com.hp.mx.core.tools.identification;

import com.hp.mx.core.nodemanager.MxNode;

public abstract class BaseIdentifier {

    /** Adds to the state what this identifier finds out about the device. */
    public abstract void identifyNode(MxNode deviceObject, DeviceIdentificationData stateObject);

    /** The device's unique id, or null where this identifier has none. */
    public abstract String getUniqueIdentifierFromSystem(MxNode deviceObject, DeviceIdentificationData stateObject);
}
