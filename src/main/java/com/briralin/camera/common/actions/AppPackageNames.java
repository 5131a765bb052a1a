package com.briralin.camera.common.actions;

public class AppPackageNames {

	/**
	 * Prepends the package root, e.g. "main" gives "com.briralin.camera.main".
	 */
	public static String withPrefix(String name) {
		return "com.briralin.camera." + name;
	}
	
}
