// Stand-in for Minecraft's ServerSelectionList: one row a server, name above address; a click on a row joins it.
package net.minecraft.client.gui.screens.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

public class ServerSelectionList extends AbstractWidget {
    private static final int ROW_HEIGHT = 24;
    private static final int ROW_WIDTH = 300;

    private final JoinMultiplayerScreen screen;
    private final List<ServerData> entries = new ArrayList<>();

    public ServerSelectionList(JoinMultiplayerScreen screen, int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
        this.screen = screen;
    }

    public void updateOnlineServers(ServerList servers) {
        entries.clear();
        for (int index = 0; index < servers.size(); index++) {
            entries.add(servers.get(index));
        }
    }

    /**
     * Any click inside a row joins that server at once, whatever the button and ignoring
     * doubleClick, while the game's list selects the row and joins on a double click.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int row = (int) ((event.y() - getY()) / ROW_HEIGHT);
        if (row < entries.size() && Math.abs(event.x() - (getX() + getWidth() / 2.0)) <= ROW_WIDTH / 2.0) {
            screen.join(entries.get(row));
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int left = getX() + (getWidth() - ROW_WIDTH) / 2;
        graphics.enableScissor(getX(), getY(), getX() + getWidth(), getY() + getHeight());
        // Rows do not scroll here: those past the widget's height are only clipped, while the
        // game's list scrolls.
        for (int row = 0; row < entries.size(); row++) {
            int top = getY() + row * ROW_HEIGHT;
            graphics.text(font, entries.get(row).name, left + 4, top + 2, 0xFFFFFFFF);
            graphics.text(font, entries.get(row).ip, left + 4, top + 12, 0xFF808080);
        }
        graphics.disableScissor();
    }
}
