package com.apptimize;

public class ContextBuilder extends AbstractSearchBuilder<ContextBuilder> {

	protected ContextBuilder(ConfigHost context) {
		super(context);
	}

	@Override
	public ContextBuilder self() {
		return this;
	}

}
