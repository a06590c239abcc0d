package com.apptimize;

public class LoggerBuilder extends EventRequestBuilder<LoggerBuilder> {

	static LoggerBuilder create() {
		return new LoggerBuilder(ConfigHost.EVENT);
	}


	protected LoggerBuilder(ConfigHost context) {
		super(context);
	}

	@Override
	public LoggerBuilder self() {
		return this;
	}

}
