// Stand-in for Minecraft's MutableComponent: a component copy that takes a style.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

public class MutableComponent extends Component {
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        super(text);
    }

    public MutableComponent withStyle(UnaryOperator<Style> update) {
        style = update.apply(style);
        return this;
    }
}
