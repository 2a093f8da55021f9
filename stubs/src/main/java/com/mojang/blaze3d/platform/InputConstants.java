// Stand-in for Minecraft 1.21.1's InputConstants: the kinds of input a KeyMapping can be bound to.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /**
     * Only KEYSYM; the game also has SCANCODE and MOUSE.
     */
    public enum Type { KEYSYM }
}
