/*
 * Exposes two lists of Condition, a primary set and a secondary set.
 */
package com.apptimize;

import java.util.List;

public interface ElementSource {
  List<Condition> getPrimaryTargets();
  List<Condition> getSecondaryTargets();
}
