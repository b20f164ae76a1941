/*
 * Stand-in for the analytics SDK: makes actions.
 */
package com.xiaomi.analytics;

public class Actions {
    public static Action newAdAction(String event) {
        return new Action(event);
    }
}
