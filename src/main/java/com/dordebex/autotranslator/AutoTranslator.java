/*
 * Mod entry point: the constructor registers this instance on the NeoForge game event bus so
 * onScreenInit receives screen events, and it initialises the config. Once an options screen
 * finishes initialising, it gets an extra button that opens ConfigScreen, passing it that options
 * screen.
 */
package com.dordebex.autotranslator;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(AutoTranslator.MODID)
public class AutoTranslator {
    public static final String MODID = "autotranslator";

    public AutoTranslator(IEventBus modEventBus) {
        NeoForge.EVENT_BUS.register(this);
        ConfigAndLogManager.init(); // 初始化配置
    }

    @SubscribeEvent
    public void onScreenInit(ScreenEvent.Init.Post event) {
        // 在选项页面加按钮
        if (event.getScreen() instanceof OptionsScreen optionsScreen) {
            // It is 150 by 20 at x = width/2 - 155 and y = height/6 + 162; on an 854 by 480
            // screen, that is (272, 242).
            event.addListener(Button.builder(Component.literal("AI翻译设置"), b -> 
                event.getScreen().getMinecraft().setScreen(new ConfigScreen(optionsScreen))
            ).bounds(event.getScreen().width / 2 - 155, event.getScreen().height / 6 + 168 - 6, 150, 20).build());
        }
    }
}
