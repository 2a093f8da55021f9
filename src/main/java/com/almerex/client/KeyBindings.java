package com.almerex.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "almerex", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class KeyBindings {

    /** Открыть окно уроков — клавиша H */
    public static final KeyMapping OPEN_TUTORIALS = new KeyMapping(
            "key.almerex.open_tutorials",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.almerex"
    );

    /**
     * Does nothing; the mapping is registered by onRegisterKeyMappings on the mod bus.
     */
    public static void register() {
        // Регистрация клавиши выполняется в KeyBindings.onRegisterKeyMappings (шина мода)
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_TUTORIALS);
    }
}
