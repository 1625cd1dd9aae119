/*
 * Loads client.properties from the classpath root once, when the class is initialized. It splits
 * the clientP11lib value on commas into dllList. An IOException while loading is logged and leaves
 * clientP11lib empty.
 */
package com.obrenor.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端配置，读自 client.properties
 */
public class ClientConfig {

	private static final Logger log = LoggerFactory.getLogger(ClientConfig.class);

	/** System32 中要查找的 PKCS#11 驱动文件名，逗号分隔 */
	public static String clientP11lib = "";
	public static List<String> dllList = new ArrayList<String>();

	static {
		Properties props = new Properties();
		try (InputStream in = ClientConfig.class.getResourceAsStream("/client.properties")) {
			props.load(in);
			clientP11lib = props.getProperty("clientP11lib", "");
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		// Each name is trimmed and blanks are dropped, so "a, ,b" gives [a, b]; an empty value
		// splits into one blank entry, which is skipped.
		for (String lib : clientP11lib.split(",")) {
			if (!lib.trim().isEmpty())
				dllList.add(lib.trim());
		}
	}
}
