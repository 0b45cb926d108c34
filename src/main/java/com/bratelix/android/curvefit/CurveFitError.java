/*
 * Lists the outcomes a fit can report; CurveFit.isNoError tests for NO_ERROR.
 */
package com.bratelix.android.curvefit;

public enum CurveFitError {
    NO_ERROR,
    TOO_FEW_POINTS,
    EXCEPTION
}
