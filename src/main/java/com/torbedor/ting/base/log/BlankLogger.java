/*
 * Every ILogger method has an empty body, so messages and exceptions are discarded; callers still
 * pay for building their arguments.
 */
package com.torbedor.ting.base.log;

/**
 * Logger that drops every line; LogRoot.disableLogger installs it for release builds.
 */
public class BlankLogger implements ILogger {

	@Override
	public void info(String whereaboutsTag, String msg) {
	}

	@Override
	public void warn(String whereaboutsTag, String warn) {
	}

	@Override
	public void error(String whereaboutsTag, String error) {
	}

	@Override
	public void error(String whereaboutsTag, Exception ex) {
	}

	@Override
	public void debug(String whereaboutsTag, String info) {
	}
}
