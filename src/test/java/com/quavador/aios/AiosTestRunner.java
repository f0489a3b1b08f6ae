package com.quavador.aios;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, except that the engine's JNI class com.quavador.lasa and the stand-ins of
 * stubs/ stay with the JVM: Robolectric would turn the native execute into a no-op and skip
 * System.loadLibrary, so the stand-in liblasa would never run. Each test also gets a class loader
 * of its own, as each start of the app gets a process of its own: the app's statics (singletons,
 * flags, the bus client of the boot) begin anew.
 */
public class AiosTestRunner extends RobolectricTestRunner {

    public AiosTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.quavador.lasa")
                .doNotAcquirePackage("stubs.")
                .doNotAcquireClass(method.getDeclaringClass().getName() + "#" + method.getName())
                .build();
    }
}
