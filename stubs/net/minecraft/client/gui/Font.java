// Stand-in for Minecraft's Font: the stand-in GuiGraphics prints text, so it measures nothing.
package net.minecraft.client.gui;

public class Font {
}
