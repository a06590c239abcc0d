package com.example.app;

import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;

import java.util.ArrayList;
import java.util.List;

/** What an app writes in its own package: its variables, and a code-block test as an anonymous class. */
public class AppCode {
    public static final ApptimizeVar<String> color = new ApptimizeVar<String>("color", "string", "red");
    public static final ApptimizeVar<Integer> size = new ApptimizeVar<Integer>("size", "int", 1);
    public static final List<String> ran = new ArrayList<>();

    public static ApptimizeTest checkout() {
        return new ApptimizeTest() {
            @Override
            public void baseline() {
                ran.add("baseline");
            }

            public void oneTap() {
                ran.add("oneTap");
                throw new IllegalStateException("oneTap");
            }
        };
    }
}
