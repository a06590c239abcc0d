/*
 * Builder fixed to the UNENROLLMENT host; self() returns this, so inherited chained setters keep
 * the BuilderBase type.
 */
package com.apptimize;

class BuilderBase extends AbstractQueryBuilder<BuilderBase> {

    static BuilderBase create() {
        return new BuilderBase(ConfigHost.UNENROLLMENT);
    }


    protected BuilderBase(ConfigHost context) {
        super(context);
    }

    @Override
    protected BuilderBase self() {
        return this;
    }

}
