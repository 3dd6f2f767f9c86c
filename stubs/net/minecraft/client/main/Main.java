// Stand-in for the game's launcher and mod loader: constructs the mod class named on the command
// line with a new mod bus, opens the options screen, and reads commands from standard input:
// show | click LABEL | type LABEL TEXT | wait SECONDS | quit
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class Main {
    public static void main(String[] args) throws Exception {
        Class.forName(args[0]).getConstructor(IEventBus.class).newInstance(BusBuilder.builder().build());
        Minecraft minecraft = new Minecraft();
        minecraft.setScreen(new OptionsScreen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] parts = line.trim().split(" ", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            Screen screen = minecraft.screen;
            switch (parts[0]) {
                case "" -> {}
                case "show" -> {
                    System.out.println("== " + screen.getTitle().getString() + " ==");
                    screen.render(new GuiGraphics(System.out), 0, 0, 0);
                }
                case "click" -> {
                    AbstractWidget widget = find(screen, rest, false);
                    if (widget == null || widget instanceof EditBox) System.out.println("没有这个按钮: " + rest);
                    else widget.onClick(0, 0);
                }
                case "type" -> {
                    AbstractWidget widget = find(screen, rest, true);
                    if (widget instanceof EditBox box) box.setValue(rest.substring(Math.min(rest.length(), box.getMessage().getString().length() + 1)));
                    else System.out.println("没有这个输入框: " + rest);
                }
                case "wait" -> {
                    try { Thread.sleep((long) (Double.parseDouble(rest) * 1000)); } catch (NumberFormatException e) { System.out.println("秒数无效: " + rest); }
                }
                default -> System.out.println("未知命令: " + parts[0]);
            }
        }
        System.exit(0);
    }

    /** The widget whose label is the text, or with text after it when withText is set. */
    private static AbstractWidget find(Screen screen, String text, boolean withText) {
        for (AbstractWidget widget : screen.children()) {
            String label = widget.getMessage().getString();
            if (text.equals(label) || withText && text.startsWith(label + " ")) return widget;
        }
        return null;
    }
}
