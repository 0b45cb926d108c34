/*
 * Records a table's height, width and scroll offsets so two snapshots can be compared to tell
 * whether the visible region changed.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

public class ViewSnapshot {
    int height;
    int width;
    int savedOffsetX;
    int savedOffsetY;
    final TableView table;

    public ViewSnapshot(final TableView table) {
        this.table = table;
    }

    void reset() {
        // -1 in all four fields marks a snapshot with nothing captured.
        savedOffsetY = -1;
        savedOffsetX = -1;
        width = -1;
        height = -1;
    }

    void capture() {
        this.height=this.table.getHeight();
        this.width = this.table.getWidth();
        this.savedOffsetX = this.table.scrollX;
        this.savedOffsetY = this.table.scrollY;
        
    }
    
    @Override
    public boolean equals(Object arg0) {
        // Snapshots are equal only when all four numbers match; the table reference is not
        // compared.
        boolean equals = false;
        if (arg0 instanceof ViewSnapshot) {
            ViewSnapshot other = (ViewSnapshot) arg0;
            equals = ((other.savedOffsetY == savedOffsetY) &&
                (other.savedOffsetX == savedOffsetX) &&
                (other.height == height) &&
                    other.width == width);
       }
        return equals;
    }
}
