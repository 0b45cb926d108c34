package com.bratelix.android.graphicalanalysis;

import android.content.Context;

/**
 * A sample experiment shipped in assets: Files/&lt;assetName&gt;.data and
 * Files/&lt;assetName&gt;_thumb.png, copied under its localized title, which is its file name in
 * the data-model and thumbnail directories and in the CannedFileNames preference.
 */
class CannedExperiment {

    private final String assetName;
    private final String fileName;

    CannedExperiment(Context context, String assetName, String title) {
        this.assetName = assetName;
        this.fileName = title;
    }

    String getAssetName() {
        return assetName;
    }

    String getFileName() {
        return fileName;
    }
}
