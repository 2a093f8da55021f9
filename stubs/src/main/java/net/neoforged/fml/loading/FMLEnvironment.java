// Stand-in for NeoForge 21.1's FMLEnvironment: the launcher runs the client, so dist is CLIENT.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
