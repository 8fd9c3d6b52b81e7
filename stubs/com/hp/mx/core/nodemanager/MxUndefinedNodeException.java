// Stand-in for the CMS's exception for a node key that names no node.
package com.hp.mx.core.nodemanager;

public class MxUndefinedNodeException extends Exception {

    public MxUndefinedNodeException(String message) {
        super(message);
    }
}
