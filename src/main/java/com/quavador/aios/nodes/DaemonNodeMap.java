/*
 * A string-to-Long HashMap that keeps a reference to the DaemonNode passed in.
 */
package com.quavador.aios.nodes;

import java.util.HashMap;

class DaemonNodeMap extends HashMap<String,Long>{
    final DaemonNode daemonNode;

    DaemonNodeMap(DaemonNode daemonNode){
        this.daemonNode=daemonNode;
    }
}
