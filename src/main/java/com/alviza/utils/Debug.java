package com.alviza.utils;

public class Debug {
	/** "[Class.method:line] " of the caller, for log lines. */
	public static String getDebugInfo() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		return "[" + caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber() + "] ";
	}
}
