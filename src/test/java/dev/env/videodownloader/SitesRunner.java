/*
 * Keeps the test runner's sandbox from acquiring the org.apache.http. package or the HttpClient
 * class, so the sandbox class loader leaves them to its parent and the app's HTTP calls use the
 * httpclient 4.x classes on the test classpath.
 */
package dev.env.videodownloader;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with httpclient 4.x's org.apache.http taking the place of android-all's old one, as on a phone
 * that bundles it. The extra class entry keeps these tests out of sandboxes made without the rule.
 */
public class SitesRunner extends RobolectricTestRunner
{
	public SitesRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").doNotAcquireClass("org.apache.http.client.HttpClient").build();
	}
}
