package com.elmevex.royalq;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's runner, closing after each test the screens and services the test started
 * (AppTestKit.closeAll), while the test's Android is still there.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // AppTestKit as the test's sandbox loaded it
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass("com.elmevex.royalq.AppTestKit")
                    .getMethod("closeAll").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        } finally {
            super.afterTest(method, bootstrappedMethod);
        }
    }
}
