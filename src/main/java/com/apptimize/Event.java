package com.apptimize;

class Event {
    static boolean flag;
    static boolean debugMode;
}
