/*
 * Thin Bucket wrapper around one Flags value.
 */
package com.apptimize;

/** A value that stands for one flag of the state: the winner report matches it against the state's flags. */
class FlagBucket extends BaseBucket {
    /**
     * Kept besides the copy handed to BaseBucket so getFlags can return it typed as Flags.
     */
    private final Flags flag;

    FlagBucket(Flags flag) {
        super(flag);
        this.flag = flag;
    }

    Flags getFlags() {
        return flag;
    }
}
