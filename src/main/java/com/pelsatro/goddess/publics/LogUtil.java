package com.pelsatro.goddess.publics;

import android.util.Log;

import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Central control of logging. Used to handle the different log levels.
 */
public class LogUtil {

	private static boolean enabled = true;
	// bit mask of the enabled log levels
	private static int logMask = 31;
	/**
	 * Holds the fully qualified name, so it must equal StackTraceElement.getClassName() exactly
	 * for getCallerInfo to skip this class's frames.
	 */
	private static String tag = LogUtil.class.getName();

	/**
	 * Allows logging output to be turned off and on.
	 */
	public static void setEnabled(boolean enabled) {
		LogUtil.enabled = enabled;
	}

	/**
	 * Logs debug information
	 */
	public static void debug(Object obj) {
		if (obj instanceof JSONObject || obj instanceof JSONArray) {
			obj = obj.toString();
		}
		// Mask bits: 2 = debug, 4 = info, 0x10 = error. The default 31 sets the five low bits, so
		// every level is on.
		if (enabled && (LogUtil.logMask & 2) != 0) {
			logMessage(Log.DEBUG, obj);
		}
	}

	/**
	 * Logs informational messages.
	 */
	public static void info(Object obj) {
		if (obj instanceof JSONObject || obj instanceof JSONArray) {
			obj = obj.toString();
		}
		if (enabled && (LogUtil.logMask & 4) != 0) {
			logMessage(Log.INFO, obj);
		}
	}

	/**
	 * Logs errors.
	 */
	public static void error(Object obj) {
		if (obj instanceof JSONObject || obj instanceof JSONArray) {
			obj = obj.toString();
		}
		if (enabled && (LogUtil.logMask & 0x10) != 0) {
			logMessage(Log.ERROR, obj);
		}
	}

	/**
	 * Attempt at discovering the name of logged class and method.
	 * 
	 * @return A String array containing 0: name of the class 1: method name 2: line number in the code
	 */
	private static String[] getCallerInfo() {
		// get the stack trace
		StackTraceElement stack[] = (new Throwable()).getStackTrace();

		// Frames 0 to 2 are getCallerInfo, logMessage and the public level method. Any further
		// frames from this class are skipped by the check below.
		for (int i = 3; i < stack.length; i++) {
			String className = stack[i].getClassName();
			String baseClassName;

			// skip this class
			if (tag.equals(className)) {
				continue;
			}

			int pos = className.lastIndexOf('.');
			if (pos != -1) {
				baseClassName = className.substring(pos + 1);
			} else {
				baseClassName = className;
			}
			// Strips inner and anonymous class suffixes, so "Foo$1" becomes "Foo". A name that
			// starts with '$' is kept whole because index must be above 0.
			int index = baseClassName.indexOf('$');
			if (index > 0) {
				baseClassName = baseClassName.substring(0, baseClassName.indexOf('$'));
			}

			return new String[] { 
					baseClassName,
					stack[i].getMethodName(),
					String.valueOf(stack[i].getLineNumber()) };
		}

		// If no caller frame is found, the tag is null and the text reads "Line:null,
		// Method:null".
		return new String[] { null, null, null };
	}

	/**
	 * Writes out a log message.
	 * 
	 * @param level
	 *            the log priority
	 * @param obj
	 *            the object to log
	 */
	private static void logMessage(int level, Object obj) {
		// get calling class name
		String[] callerInfo = getCallerInfo();

		String classTag = callerInfo[0];
		String log = "Line:" + callerInfo[2] + ", Method:" + callerInfo[1] + " ";
		// log the message
		if (obj == null || obj instanceof Throwable) {
			if (obj != null) {
				log += "\n" + Log.getStackTraceString((Throwable) obj);
			}
		} else {
			Class<?> objClass = obj.getClass();
			if (objClass.isArray()) {
				int n = Array.getLength(obj);
				String shortName = objClass.getSimpleName();
				// An int[] of length 3 has simple name "int[]", which becomes "int[3]". Only
				// element 0 is printed, and only if it is not null.
				shortName = shortName.substring(0, shortName.length() - 1) + n + "]";
				log += shortName;
				if (n > 0) {
					Object single = Array.get(obj, 0);
					if (single != null)
						log += ": " + single.toString();
				}
			} else {
				log += obj;
			}
		}
		writeLog(level, classTag, log, null);
	}

	/**
	 * Writes to a log.
	 */
	private static void writeLog(int level, String classTag, String message, Throwable tr) {
		Log.println(level, classTag, message);
	}

	private LogUtil() {
	}

}
