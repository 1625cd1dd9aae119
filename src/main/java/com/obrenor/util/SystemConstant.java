/*
 * Holds the platform file separator: backslash on Windows, slash elsewhere.
 */
package com.obrenor.util;

import java.io.File;

public class SystemConstant {

	public static final String FILE_SPARATOR = File.separator;
}
