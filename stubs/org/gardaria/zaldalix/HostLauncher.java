/*
 * Stand-in (stubs/) for the e4 host application that loads the plug-in. Not part of the plug-in:
 * it starts an OSGi framework (Apache Felix), registers a ConfigurationManager read from the
 * properties file named first on the command line, installs the plug-in bundle (second argument,
 * target/resources-downloder.jar by default) and calls ResourcesDownloderMenu's @Execute method,
 * as the workbench does when its menu command is chosen.
 */
package org.gardaria.zaldalix;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.e4.core.di.annotations.Execute;
import org.gardaria.zaldalix.config.ConfigurationManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import jakarta.inject.Inject;

public class HostLauncher {

	public static void main(String[] args) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.gardaria.zaldalix.config");
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix-cache").toString());
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();

		BundleContext context = framework.getBundleContext();
		context.registerService(ConfigurationManager.class, new ConfigurationManager(args[0]), null);
		context.installBundle(location(Inject.class));
		context.installBundle(location(Execute.class)).start();
		Bundle plugin = context.installBundle(new File(args.length > 1 ? args[1] : "target/resources-downloder.jar").toURI().toString());
		plugin.start();

		Class<?> handlerClass = plugin.loadClass("org.gardaria.resources.downloder.ResourcesDownloderMenu");
		@SuppressWarnings("unchecked")
		Class<? extends Annotation> execute = (Class<? extends Annotation>) plugin.loadClass(Execute.class.getName());
		Object handler = handlerClass.getConstructor().newInstance();
		for (Method method : handlerClass.getMethods()) {
			if (method.isAnnotationPresent(execute)) {
				method.invoke(handler);
			}
		}
	}

	private static String location(Class<?> type) {
		return type.getProtectionDomain().getCodeSource().getLocation().toString();
	}
}
