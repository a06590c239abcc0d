/*
 * Maps each ServerRegion ordinal to a case number: 1 for DEFAULT, 2 for EUCS and 0 for any other.
 * Each store is caught separately, so a constant missing at runtime leaves its slot 0 instead of
 * failing class initialisation.
 */
package com.apptimize;

class ServerRegionOrdinals {
    static final int[] ordinals = new int[ApptimizeOptions.ServerRegion.values().length];

    static {
        try {
            ordinals[ApptimizeOptions.ServerRegion.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ApptimizeOptions.ServerRegion.EUCS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
