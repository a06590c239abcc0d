package com.apptimize;

class Config3 {
    static boolean enabled;
}
