// Stand-in for Minecraft's CycleButton: a labelled toggle that steps through its values when clicked.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final List<T> values;
    private int index;
    private final OnValueChange<T> onValueChange;

    private CycleButton(Component message, List<T> values, T initial, OnValueChange<T> onValueChange) {
        super(message);
        this.values = values;
        this.index = values.indexOf(initial);
        this.onValueChange = onValueChange;
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) { return new Builder<>(List.of(true, false), initial); }

    public T getValue() { return values.get(index); }

    @Override
    public void onClick(double mouseX, double mouseY) {
        index = (index + 1) % values.size();
        onValueChange.onValueChange(this, getValue());
    }

    @Override
    protected String shown() { return getMessage().getString() + ": " + (Boolean.TRUE.equals(getValue()) ? "ON" : "OFF"); }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final List<T> values;
        private final T initial;

        private Builder(List<T> values, T initial) { this.values = values; this.initial = initial; }

        /**
         * The position and size arguments are ignored here, whereas Minecraft's create places and
         * sizes the button with them.
         */
        public CycleButton<T> create(int x, int y, int width, int height, Component message, OnValueChange<T> onValueChange) {
            return new CycleButton<>(message, values, initial, onValueChange);
        }
    }
}
