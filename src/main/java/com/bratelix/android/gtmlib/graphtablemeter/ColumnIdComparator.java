/*
 * Orders column ids by the positions their columns hold in DataWorld. The optional table reference
 * is not used by the comparison.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import java.util.Comparator;

import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

public class ColumnIdComparator implements Comparator {
    final TableView table;

    ColumnIdComparator(final TableView table) {
        this.table = table;
    }

    /** For callers without a table (DataWorld sorts its column ids with it). */
    public ColumnIdComparator() {
        this(null);
    }

    public int compareColumnIds(final String lhs, final String rhs) {
        final DataColumn2 columnOne = DataWorld.getColumn(lhs);
        final DataColumn2 columnTwo = DataWorld.getColumn(rhs);
        // Sorts ascending by position. For example, positions 2 and 5 give -3, so the first id
        // sorts first.
        return columnOne.getPosition() - columnTwo.getPosition();
    }

    @Override
    public int compare(Object object, Object object1) {
        // Both arguments must be String ids; any other type throws ClassCastException.
        return compareColumnIds((String) object, (String) object1);
    }
}
