// Stand-in for JZOS Format1DSCB: the format 1 DSCB of a data set in the $ZOS_DATASETS folder.
package com.ibm.jzos;

import standin.Datasets;

public class Format1DSCB extends DSCB {
    Format1DSCB(Datasets.Attributes a) {
        super(a);
    }
}
