/*
 * Declares an empty class with no fields or methods.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

class EmptyMarker {
    
}
