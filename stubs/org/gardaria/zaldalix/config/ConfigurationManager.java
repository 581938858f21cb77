/*
 * Stand-in (stubs/) for the host application's configuration service, which the host
 * registers as an OSGi service. Not part of the plug-in: it answers getProperty from a
 * properties file that it reads.
 */
package org.gardaria.zaldalix.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class ConfigurationManager {
	private final Properties properties = new Properties();

	public ConfigurationManager(String file) throws IOException {
		try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
			properties.load(reader);
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
