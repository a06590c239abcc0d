/*
 * A BaseBucket built from one flag, with no behaviour of its own beyond its type.
 */
package com.apptimize;

/** The value of a code-block test: the name of the variant's block to run. The manager logs its reads apart. */
class CodeBlockBucket extends BaseBucket {
    CodeBlockBucket(Flags flag) {
        super(flag);
    }
}
