package com.oblario.GameBoost.notifications;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

/**
 * Finds the service that the app's manifest declares for a service class, so that an app may
 * declare a subclass of it instead.
 */
final class ServiceClassResolver {

	/**
	 * Returns the first declared service whose class is serviceClass or extends it, or null when
	 * the manifest declares none.
	 */
	static Class<?> resolveServiceClass(Context context, Class<?> serviceClass) {
		ServiceInfo[] services;
		try {
			services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		if (services != null) {
			for (ServiceInfo service : services) {
				try {
					Class<?> declared = Class.forName(service.name);
					if (serviceClass.isAssignableFrom(declared)) {
						return declared;
					}
				} catch (ClassNotFoundException e) {
					// a declared service that is not among the app's classes
				}
			}
		}
		return null;
	}
}
