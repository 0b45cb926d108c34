/*
 * Holds what the experiment list needs about one saved experiment: its name, last-modified time,
 * whether it uses the old database format, and whether the entry is the create-new placeholder.
 * Sorting goes through compareTo, which puts create-new entries first and the rest newest first.
 */
package com.bratelix.android.graphicalanalysis;

import android.text.TextUtils;

import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;

public class ExperimentFile implements Comparable {
    private String name;
    private boolean createNew, oldDBFormat;
    private long lastModified;

    /**
     * Returns a negative value when this entry should sort first. For example, this at 2000 and
     * another at 1000 gives a diff of -1000, so the result is -1 and the newer file comes first;
     * equal times give 0. Using only the sign of diff avoids the overflow that casting a long
     * difference to int could cause.
     */
    public int compareFileRecency(ExperimentFile another) {
        int answer = 0;
        if (this.createNew && another.createNew) {
            answer = 0;
        } else if (this.createNew) {
            answer = -1;
        } else if (another.createNew) {
            answer = 1;
        } else {
            final long diff = another.getLastModified() - this.getLastModified();
            if (0 > diff) {
                answer = -1;
            } else if (0 < diff) {
                answer = 1;
            }
        }
        return answer;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreateNew(boolean createNew) {
        this.createNew = createNew;
    }

    public boolean isCreateNew() {
        return createNew;
    }

    /**
     * Reads the comma-separated CannedFileNames preference and reports whether any name in it
     * exactly equals this entry's name.
     */
    public boolean isCannedFile(DialogHostActivity activity) {
        boolean result = false;
        String savedCannedFileNames = activity.getStringPreference("CannedFileNames");
        String[] split = savedCannedFileNames.split(",");
        for (String fileName : split) {
            if (TextUtils.equals(fileName, this.getName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public void setOldDBFormat(boolean oldDBFormat) {
        this.oldDBFormat = oldDBFormat;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public int compareTo(Object another) {
        return compareFileRecency((ExperimentFile) another);
    }

    public boolean isOldDBFormat() {
        return oldDBFormat;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(" Name: ").append(this.name).append(" lastModified: ").append(this.lastModified + "").append(" oldDBFormat: ").append(this.oldDBFormat + "").append(" createNew: ").append(this.createNew + "");
        return builder.toString();
    }

}
