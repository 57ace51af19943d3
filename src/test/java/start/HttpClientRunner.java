package start;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with two changes for the app's job tests:
 * - org.apache.http is left to the test class path. android-all carries a few legacy
 *   org.apache.http classes of its own (conn.ssl.SSLSocketFactory, conn.scheme.*, params.*) that the
 *   sandbox would load over the Apache client's, so that the app's DefaultHttpClient fails on https
 *   (IncompatibleClassChangeError). pom.xml declares the client before android-all, so the class
 *   path gives the client's classes.
 * - each test method runs in a sandbox of its own (a configuration that differs by the method's
 *   name), as in a new process: the app's static state (the tab bar's instance, singletons holding
 *   the previous test's application) does not reach the next test.
 */
public class HttpClientRunner extends RobolectricTestRunner {

	public HttpClientRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass(method.getDeclaringClass().getName() + "$process$" + method.getName())
				.build();
	}
}
