/*
 * Base for modules with a start and exit lifecycle; each constructed instance adds a JVM shutdown
 * hook that calls its onExit, whether or not onStart ran.
 */
package com.torbedor.componments.base;

public abstract class ModuleBase {

	public ModuleBase(){
		initialize();
	}
	
	public abstract String getModuleId();

	public abstract void onStart() throws Exception;

	public abstract void onExit();

	private void initialize() {
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				onExit();
			}
		}));
	}

}
