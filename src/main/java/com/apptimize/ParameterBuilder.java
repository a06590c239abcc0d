/*
 * Collects parameter names with binding modes into a map; a repeated name keeps only its last
 * mode.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class ParameterBuilder {
  private Map<String, BindingMode> entries = new HashMap<String, BindingMode>();

  public ParameterBuilder withParam(String name, BindingMode mode) {
    entries.put(name, mode);
    return this;
  }

  public ParamMap build() {
    return new ParamMap(entries);
  }
}
