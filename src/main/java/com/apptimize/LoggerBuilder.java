package com.apptimize;

public class LoggerBuilder extends AbstractLoggerBuilder<LoggerBuilder> {

	protected LoggerBuilder(ConfigHost context) {
		super(context);
	}

	@Override
	public LoggerBuilder self() {
		return this;
	}

}
