/*
 * Integer priority levels that the job classes pass to Params when they queue themselves.
 */
package com.rallanix.nanu.jobs;

public class Priority {
    public static int LOW = 0;
    public static int MID = 500;
    public static int HIGH = 1000;
    public static int VERY_HIGH = 7500;
}
