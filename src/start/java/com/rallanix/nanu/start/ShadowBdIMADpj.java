package com.rallanix.nanu.start;

import com.brarolor.bdIMADpj;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native audio-route library of bdIMADpj does not exist on the JVM host: its two native
 * methods do nothing here, so the call screen can create it. Named in
 * robolectric.properties (shadows), which also has Robolectric instrument the class.
 */
@Implements(bdIMADpj.class)
public class ShadowBdIMADpj {

    @Implementation
    protected void nativeInit() {
    }

    @Implementation
    protected void routeDetectCallback(int audioRoute, boolean update) {
    }
}
