package com.meltatia.sdk.common;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties, which is hidden from apps, by reflection.
 */
public class SystemProperties {
	public static String get(String key, String def) {
		try {
			Class<?> properties = Class.forName("android.os.SystemProperties");
			Method get = properties.getMethod("get", String.class, String.class);
			// The target is a static method, so the receiver is null.
			return (String) get.invoke(null, key, def);
		} catch (Exception e) {
			// Any reflection failure, including running off a device, falls back to def.
			return def;
		}
	}
}
