/*
 * Builder bound to whichever host kind create() receives; self() returns this, so chained setters
 * keep this type.
 */
package com.apptimize;

public class ContextBuilder extends AbstractSearchBuilder<ContextBuilder> {

	static ContextBuilder create(ConfigHost kind) {
		return new ContextBuilder(kind);
	}


	protected ContextBuilder(ConfigHost context) {
		super(context);
	}

	@Override
	public ContextBuilder self() {
		return this;
	}

}
