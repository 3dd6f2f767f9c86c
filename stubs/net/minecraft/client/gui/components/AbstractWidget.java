// Stand-in for Minecraft's AbstractWidget: a labelled widget that can be clicked and drawn.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private final Component message;

    protected AbstractWidget(Component message) { this.message = message; }

    public Component getMessage() { return message; }

    public void onClick(double mouseX, double mouseY) {}

    /** What the widget shows: its label, then its text or state. */
    protected abstract String shown();

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(Minecraft.getInstance().font, shown(), 0, 0, 0xFFFFFF);
    }
}
