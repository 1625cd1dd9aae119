package com.obrenor.base;

import com.obrenor.util.SystemConstant;

public class CAConstant {

	/** Windows 的 System32 目录，取自环境变量 SystemRoot；未设置时为 null */
	public static final String WINDOWS_SYSTEM32 = System.getenv("SystemRoot") == null ? null
			: System.getenv("SystemRoot") + SystemConstant.FILE_SPARATOR + "System32";
}
