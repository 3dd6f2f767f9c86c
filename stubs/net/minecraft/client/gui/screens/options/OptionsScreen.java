// Stand-in for Minecraft's options screen: empty until mods add their widgets to it.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    public OptionsScreen() { super(Component.literal("选项")); }
}
