/*
 * Exposes a native fitting library to Java: the fit methods take x and y arrays and return their
 * results as double arrays, and the eval methods compute one model value at x from given
 * coefficients. The custom methods share a byte-array form of an equation: customParse builds it
 * from text, and customFit, customEval and the other custom queries take it as equationBytes. The
 * static block loads the library when the class is initialised, which is before any native method
 * here can be called. If the library cannot be found, loading throws and the class fails to
 * initialise.
 */
package com.bratelix.android.curvefit;

public class CurveFit {
    public static double rightAngleDegrees = 90;
    
    /**
     * Returns true only for NO_ERROR; null or any other constant gives false, since enum constants
     * are single instances compared with ==.
     */
    public static boolean isNoError(CurveFitError curveFitError){
        if (CurveFitError.NO_ERROR == curveFitError) {
            return true;
        }
        return false;
    }
    public static int sigFigs = 9;
    

    
    public native double[] linearFit(double[] x, double[] y, int tag, boolean x5Zero);
    
    public native double[] lmcurvefit(final double[] x, final double[] y, int toSolve, double[] coeff, int numCoeff, double errorTolerance, int maxSteps, boolean inDegrees );
    public native double[] customFit(final double[] x, final double[] y, int toSolve, double[] coeff, int numCoeff, byte[] equationBytes, boolean inDegrees );
    public native double[] statistics(final double[] x, final double[] y, int tag, boolean x5Zero);
    
    
    //evaluate a function with the given paramerters
    public native double quadraticEval (double x, double ax2, double bx, double c);
    public native double naturalLogEval(double x, double ax, double b);
    public native double base10LogEval(double x, double ax, double b);
    public native double cosineEval(double x, double a, double b, double c, double d, int tag);
    public native double cosineSquaredEval(double x, double a, double b, double c, double d, int tag);
    public native double sineEval(double x, double a, double b, double c, double d, int tag);
    public native double inverseEval(double x, double ax);
    public native double inverseSquaredEval(double x, double ax);
    public native double powerEval(double x, double ax, double  nx);
    public native double nthInverseEval(double x, double ax, double nx, double b);
    public native double inverseExponentEval(double x, double ax, double b, double ne);
    public native double naturalExponentEval(double x, double ax, double b, double c);
    public native double base10ExponentEval(double x, double ax, double b);
    public native double polynomialEval(double x, double[] coeff, int tag);
    public native double normalizedGaussianEval(double x, double a, double b);
    public native double gaussianEval(double x, double a, double b, double c, double d);
    public native double proportionalEval(double x, double ax);
    public native double customEval(double x, double[] coeff, int numCoeff, byte[] equationBytes, boolean inDegrees );

    public native int getNumCoefficients(int tag, int degree);
    // parse

    public native byte[] customParse(String equation, String xName, boolean strict, boolean inDegrees );
    public native int customGetNumCoefficients(byte[] equationBytes, boolean inDegrees );
    public native boolean customIsTrig(byte[] equationBytes, boolean oldIsTrig );
    public native boolean customIsRadians(byte[] equationBytes, boolean oldIsRadians);
    public native String customGetPrettyEquation(byte[] equationBytes, String xName, boolean forDisplay, boolean inDegrees);
    public native String customGetCoefficientName(byte[] equationBytes, int i, String xName, boolean inDegrees);

    public native int[] customGetStatus(String equation, String xName, boolean inDegrees);
    static {
    	// Runs once per class load, so every instance and static call finds the native methods
    	// already bound.
    	System.loadLibrary("VSTAnalysis-jni");
    }

  
}
