// Stand-in for the CMS's discovered device.
package com.hp.mx.core.nodemanager;

import java.util.LinkedHashSet;
import java.util.Set;

public class MxNode {

    private final int key;
    private final String name;
    private final String serialNumber;
    private final String workingAddress;
    private final String osName;
    private final String deviceType;
    private final Set<String> deviceSubTypes = new LinkedHashSet<>();

    public MxNode(int key, String name, String serialNumber, String workingAddress, String osName, String deviceType) {
        this.key = key;
        this.name = name;
        this.serialNumber = serialNumber;
        this.workingAddress = workingAddress;
        this.osName = osName;
        this.deviceType = deviceType;
    }

    public int getKey() {
        return key;
    }

    public int getDeviceKey() {
        return key;
    }

    public String getNameString() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getWorkingAddress() {
        return workingAddress;
    }

    public String getOSNameStr() {
        return osName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /** The names of the node's subtypes; the CMS adds to it what identification finds. */
    public Set<String> getDeviceSubTypes() {
        return deviceSubTypes;
    }
}
