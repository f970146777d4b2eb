// Stand-in for JZOS Format8DSCB (the DSCB of a data set on an extended address volume). The
// stand-in host has no such volumes, so ZFile.readDSCBChain never returns one.
package com.ibm.jzos;

import standin.Datasets;

public class Format8DSCB extends DSCB {
    Format8DSCB(Datasets.Attributes a) {
        super(a);
    }
}
