/*
 * Lists the model families a fit can use, from NONE to CUSTOM; declaration order fixes each
 * constant's ordinal.
 */
package com.bratelix.android.curvefit;

public enum EquationType {
	NONE,
	PROPORTIONAL,
	LINEAR,
	QUADRATIC,
	POLYNOMIAL,
	POWER,
	VARIABLE_POWER,
	INVERSE,
	INVERSE_SQUARED,
	NTH_INVERSE,
	NATURAL_EXPONENT,
	NATURAL_LOG,
	BASE_10_EXPONENT,
	BASE_10_LOG,
	SIN,
	COSINE_SQUARED,
	NORMALIZED_GAUSSIAN,
	GAUSSIAN,
	COSINE,
	INVERSE_EXPONENT,
	CUSTOM
}
