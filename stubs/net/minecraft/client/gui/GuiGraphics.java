// Stand-in for Minecraft's GuiGraphics: prints each string that would be drawn, one a line.
package net.minecraft.client.gui;

import java.io.PrintStream;

public class GuiGraphics {
    private final PrintStream out;

    public GuiGraphics(PrintStream out) { this.out = out; }

    public int drawString(Font font, String text, int x, int y, int color) { out.println(text); return x; }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { out.println(text); }
}
