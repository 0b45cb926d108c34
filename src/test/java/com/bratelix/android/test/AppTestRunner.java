package com.bratelix.android.test;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for this app: org.apache.http comes from the httpclient jars (android-all has
 * stale copies), and the curve-fit classes load outside the sandbox so that their native methods
 * bind to the real VSTAnalysis-jni library (the sandbox turns System.loadLibrary into a no-op).
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("com.bratelix.android.curvefit.")
                .build();
    }
}
