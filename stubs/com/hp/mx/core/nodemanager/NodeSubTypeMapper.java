// Stand-in for the CMS's device subtypes: the two that the plug-ins use.
package com.hp.mx.core.nodemanager;

public enum NodeSubTypeMapper {
    VMHOST_SUBTYPE("VMHost"),
    VMGUEST_SUBTYPE("VMGuest");

    private final String subTypeName;

    NodeSubTypeMapper(String subTypeName) {
        this.subTypeName = subTypeName;
    }

    @Override
    public String toString() {
        return subTypeName;
    }
}
