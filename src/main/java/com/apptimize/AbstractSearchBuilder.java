/*
 * Gives search builders a build step that passes the configured builder to a new SearchResult.
 */
package com.apptimize;

public abstract class AbstractSearchBuilder<T extends AbstractSearchBuilder<T>> extends BaseRequestBuilder<T, SearchResult> {
    public AbstractSearchBuilder(ConfigHost configHost) {
        super(configHost);
    }

    @Override
    public SearchResult build() {
        return new SearchResult(this);
    }
}
