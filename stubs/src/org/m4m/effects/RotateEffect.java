// Stand-in for m4m's rotation effect (m4m is not served): the copying MediaComposer keeps the source's rotation, so it holds nothing.
package org.m4m.effects;

public class RotateEffect {
    public RotateEffect(int angle, Object eglUtil) {
    }
}
