package edu.bramebex.ocd.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A caller's tracer class: keeps every event it is given as "instance context event". */
public class RecordingTracer {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void trace(int which, String context, String event) {
        events.add(which + " " + context + " " + event);
    }

    public static void trace(int which, String event) {
        events.add(which + " - " + event);
    }

    public static void postContext(String context) {
        events.add("post " + context);
    }
}
