package com.obdaro.android.mln.tester;

import com.obdaro.android.mln.AppTestRunner;

import org.junit.runners.model.InitializationError;

import java.io.File;
import java.util.Properties;

/**
 * Runs tests on the tester build's resources (target/resources-tester.ap_, app_id 1042, made by aapt
 * from the overlay src/tester/res as the "tester" Maven profile does for the whole build).
 */
public class TesterBuildTestRunner extends AppTestRunner {

    public TesterBuildTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        final Properties properties = new Properties();
        // Starts from the parent's properties and replaces only the resource package, so
        // everything else stays as AppTestRunner sets it.
        properties.putAll(super.getBuildSystemApiProperties());
        // Resolved against the working directory, so the tests must start from the project root.
        properties.setProperty("android_resource_apk", new File("target/resources-tester.ap_").getAbsolutePath());
        return properties;
    }
}
