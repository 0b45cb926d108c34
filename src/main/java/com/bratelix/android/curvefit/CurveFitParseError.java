/*
 * Lists the outcomes a custom equation parse can report, with NO_ERROR for success.
 */
package com.bratelix.android.curvefit;

public enum CurveFitParseError {
    NO_ERROR,
    PARSE,
    MISSING_X,
    MISSING_COEFFICIENT

}
