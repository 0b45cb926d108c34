/*
 * Names three row kinds: none, header and footer.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

public enum RowSection {
   
    NONE, HEADER, FOOTER
}
