// Stand-in for Minecraft's client: the current screen, at the GUI size of the game's default window.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public Screen screen;

    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }

    public void setScreen(Screen screen) {
        this.screen = screen;
        // 854 x 480 at GUI scale 2.
        if (screen != null) screen.init(this, 427, 240);
    }

    /** The stand-in has no render loop, so the task runs at once on the caller's thread. */
    public void execute(Runnable task) { task.run(); }
}
