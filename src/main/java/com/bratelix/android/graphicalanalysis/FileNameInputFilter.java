/*
 * Input filter for experiment names that strips slash, backtick, question mark and colon from each
 * edit, keeping the other characters and their spans.
 */
package com.bratelix.android.graphicalanalysis;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

class FileNameInputFilter implements InputFilter {
  final RenameExperimentDialog fragment;

  FileNameInputFilter(RenameExperimentDialog fragment) {
      this.fragment = fragment;
  }

  private boolean isAllowedChar(char c) {
    return !TextUtils.equals(String.valueOf('/'), String.valueOf(c)) &&
      !TextUtils.equals(String.valueOf('`'), String.valueOf(c)) &&
      !TextUtils.equals(String.valueOf('?'), String.valueOf(c)) &&
      !TextUtils.equals(String.valueOf(':'), String.valueOf(c));
  }

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
      int dstart, int dend) {
    boolean keepOriginal = true;
    StringBuilder sb = new StringBuilder(end - start);
    for (int i = start; i < end; i++) {
      char c = source.charAt(i);
      if (isAllowedChar(c)) {
        sb.append(c);
      } else {
        keepOriginal = false;
      }
    }
    // Null tells the EditText to accept the edit unchanged; otherwise the filtered text replaces
    // it, so inserting a/b yields ab.
    if (keepOriginal) {
      return null;
    } else {
      // Spanned input gets a SpannableString so that spans from the source carry over to the
      // filtered text.
      if (source instanceof Spanned) {
        SpannableString sp = new SpannableString(sb);
        TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null,
            sp, 0);
        return sp;
      } else {
        return sb;
      }
    }
  }
}
