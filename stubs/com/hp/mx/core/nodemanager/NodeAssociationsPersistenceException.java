// Stand-in for the CMS's exception for associations that could not be stored.
package com.hp.mx.core.nodemanager;

public class NodeAssociationsPersistenceException extends Exception {

    public NodeAssociationsPersistenceException(Throwable cause) {
        super(cause);
    }
}
