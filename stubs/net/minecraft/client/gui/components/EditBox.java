// Stand-in for Minecraft's EditBox: a labelled text box holding at most maxLength characters.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(message); }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    /** As in the game, text past the maximum length is cut off. */
    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }

    public String getValue() { return value; }

    @Override
    protected String shown() { return getMessage().getString() + ": " + value; }
}
