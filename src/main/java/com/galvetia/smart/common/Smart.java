package com.galvetia.smart.common;

public class Smart {

	// the installation's home folder : system property smart.home, else the working directory
	public static final String	HOME_DIR	= System.getProperty("smart.home", System.getProperty("user.dir"));
}
