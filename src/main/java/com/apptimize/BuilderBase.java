package com.apptimize;

class BuilderBase extends AbstractQueryBuilder<BuilderBase> {

    protected BuilderBase(ConfigHost context) {
        super(context);
    }

    @Override
    protected BuilderBase self() {
        return this;
    }

}
