/*
 * Close callback that openDocument attaches to writable descriptors; it holds the provider and
 * takes no action on close.
 */
package com.bratelix.android.gtmlib.ipc.docsprovider;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

class ParcelCloseListener implements ParcelFileDescriptor.OnCloseListener {
    final ExperimentProvider provider;
    ParcelCloseListener(final ExperimentProvider provider) {
        this.provider = provider;
    }
    @Override
    public void onClose(final IOException e) { }
}
