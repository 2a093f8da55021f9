/*
 * Starts the mod. The constructor registers the network packets on the mod event bus it is given.
 * It also adds a listener on the game-wide NeoForge bus that passes each starting server to
 * ServerTutorialManager.init.
 */
package com.almerex;

import com.almerex.network.ModPackets;
import com.almerex.server.ServerTutorialManager;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Главный класс мода: регистрирует пакеты и загружает уроки при старте сервера */
@Mod("almerex")
public class AlmeRex {

    public static final Logger LOGGER = LoggerFactory.getLogger("AlmeRex");

    public AlmeRex(IEventBus modEventBus) {
        ModPackets.register(modEventBus);
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class,
                event -> ServerTutorialManager.init(event.getServer()));
    }
}
