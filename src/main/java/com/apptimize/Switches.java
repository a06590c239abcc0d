package com.apptimize;

final class Switches {
    // Flow flag read by the checksum and stream loops; stays false.
    static boolean countEnabled;
}
