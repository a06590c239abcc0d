/*
 * Builds the event that reports screen components under the COMPONENTS config host. create()
 * returns a new builder, and withComponents sets the list that goes into the event as given.
 */
package com.apptimize;

import java.util.List;

/** The app's screen components that the manager reports. */
class ComponentRequestBuilder extends BaseRequestBuilder<ComponentRequestBuilder, Event> {
    private List<Component> components;

    ComponentRequestBuilder() {
        super(ConfigHost.COMPONENTS);
    }

    static ComponentRequestBuilder create() {
        return new ComponentRequestBuilder();
    }

    ComponentRequestBuilder withComponents(List<Component> components) {
        this.components = components;
        return this;
    }

    @Override
    protected ComponentRequestBuilder self() {
        return this;
    }

    @Override
    public Event build() {
        // If withComponents was never called, the list goes in as null.
        return new Event(this).put("components", components);
    }
}
