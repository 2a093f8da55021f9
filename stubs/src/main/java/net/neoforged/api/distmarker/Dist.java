// Stand-in for NeoForge 21.1's Dist (the real one can't be had here): which side a class runs on.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
