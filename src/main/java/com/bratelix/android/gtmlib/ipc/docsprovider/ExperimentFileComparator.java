/*
 * Orders files by last-modified time, newest first, for the recent-documents queue in
 * ExperimentProvider by swapping operands before an ascending timestamp comparison.
 */
package com.bratelix.android.gtmlib.ipc.docsprovider;

import android.annotation.SuppressLint;

import java.io.File;
import java.util.Comparator;

class ExperimentFileComparator implements Comparator<File> {
    final ExperimentProvider provider;
    ExperimentFileComparator(final ExperimentProvider provider) {
        this.provider = provider;
    }
    
    @SuppressLint("NewApi")
    public int compareByLastModified(final File f1, final File f2) {
        return Long.compare(f1.lastModified(), f2.lastModified());
    }

    // Newest files come first
    @SuppressLint("NewApi")
    @Override
    public int compare(File lhs, File rhs) {
        // Swapped operands reverse the order: a file stamped 2000 sorts before one stamped 1000.
        return this.compareByLastModified(rhs, lhs);
    }
}
