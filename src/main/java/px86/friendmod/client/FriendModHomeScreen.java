/*
 * Shows the main friends hub as a centred card. It has a presence row, host and Bedrock LAN
 * buttons, a Friends button and Close, plus an optional share-code box and a Bedrock port line.
 * Card height, and therefore every button position, depends on the parent type, the hosted join
 * code and the active Bedrock port, so `rebuildButtons` reruns after the join code changes or the
 * LAN toggle reports back. The presence row is not a widget: its bounds are stored in
 * `presenceRowBounds`, drawn in `renderUnder` and hit-tested in `mouseClicked`. Controller
 * callbacks feed `statusMessage`, which is drawn below the card.
 */
package px86.friendmod.client;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import px86.friendmod.FriendMod;
import px86.friendmod.client.ui.EssentialPalette;
import px86.friendmod.client.ui.Ui;
import px86.friendmod.client.ui.UiButton;
import px86.friendmod.client.ui.UiScreen;
import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.GeyserLanController;
import px86.friendmod.service.SocialManager;
import px86.friendmod.service.WorldSessionController;

public final class FriendModHomeScreen extends UiScreen {
    /**
     * 220 px buttons plus 12 px of padding on each side.
     */
    private static final int CARD_WIDTH = 244;
    private final Screen parent;
    private final WorldSessionController sessionController;
    private final GeyserLanController geyserLanController;
    private final SocialManager socialManager;
    private String statusMessage;
    /**
     * Empty means no code is shown; a non-empty code adds 42 px to the card.
     */
    private String hostedJoinCode;
    private UiButton hostWorldButton;
    private UiButton bedrockLanButton;
    /**
     * Holds {x, y, width, height}, or null when the presence row is hidden. It is written in
     * `rebuildButtons` and read by rendering and click handling.
     */
    private int[] presenceRowBounds;

    public FriendModHomeScreen() {
        this(null);
    }

    public FriendModHomeScreen(Screen parent) {
        super(Component.literal("Friends"));
        this.statusMessage = "Ready";
        this.hostedJoinCode = "";
        this.parent = parent;
        this.sessionController = FriendModServices.worldSessionController();
        this.geyserLanController = FriendModServices.geyserLanController();
        this.socialManager = FriendModServices.socialManager();
    }

    @Override
    protected void init() {
        super.init();
        rebuildButtons();
    }

    private int cardLeft() {
        return (width - CARD_WIDTH) / 2;
    }

    private int cardTop() {
        // Centres the card vertically, nudged up 6 px, and never above y 16. Height 240 with a 198
        // px card gives 21 − 6 = 15, so 16 is used.
        return Math.max(16, (height - cardHeight()) / 2 - 6);
    }

    private int cardHeight() {
        // 34 px header, 6 px spacing, 26 px per row and 12 px bottom padding. Five rows give 182;
        // a join code raises it to 224, and an active Bedrock port adds 14 more.
        int h = 34 + 6 + (buttonRowCount() * 26) + 12;
        if (!hostedJoinCode.isBlank()) {
            h += 42;
        }
        if (geyserLanController.activeBedrockPort() != null) {
            h += 14;
        }
        return h;
    }

    private int buttonRowCount() {
        // The four buttons are always present; the presence row is added unless the parent is the
        // pause menu.
        return (isPauseScreenParent() ? 0 : 1) + 4;
    }

    private void rebuildButtons() {
        // Called from `init` and from callbacks; it recomputes positions from the current
        // `cardTop`, which shifts whenever the card height changes.
        clearWidgets();
        int buttonRowLeft = cardLeft() + 12;
        int buttonWidth = 220;
        int buttonY = cardTop() + 34;

        boolean showPresenceRow = !isPauseScreenParent();
        if (showPresenceRow) {
            // The presence row takes the same 26 px slot a button would take.
            presenceRowBounds = new int[] { buttonRowLeft, buttonY, buttonWidth, 20 };
            buttonY += 26;
        } else {
            presenceRowBounds = null;
        }

        hostWorldButton = addRenderableWidget(new UiButton(buttonRowLeft, buttonY, buttonWidth, 20,
                Component.translatable("text.friendmod.host"), UiButton.Variant.PRIMARY,
                button -> sessionController.beginHostFlow(this.minecraft, this::updateStatus, this::updateHostedJoinCode)));
        buttonY += 26;

        bedrockLanButton = addRenderableWidget(new UiButton(buttonRowLeft, buttonY, buttonWidth, 20,
                bedrockLanLabel(), UiButton.Variant.SECONDARY,
                button -> geyserLanController.toggleBedrockLan(this.minecraft, this, this::updateStatus, this::rebuildButtons)));
        buttonY += 26;

        addRenderableWidget(new UiButton(buttonRowLeft, buttonY, buttonWidth, 20,
                Component.literal("Friends"), UiButton.Variant.SECONDARY,
                button -> MinecraftCompat.setScreen(this.minecraft, new FriendModSocialScreen(this))));
        buttonY += 26;

        addRenderableWidget(new UiButton(buttonRowLeft, buttonY, buttonWidth, 20,
                Component.translatable("text.friendmod.close"), UiButton.Variant.OUTLINE,
                button -> onClose()));

        // Hosting and Bedrock LAN are enabled only while an integrated server is running; Friends
        // and Close stay active.
        boolean localServer = this.minecraft != null && this.minecraft.isLocalServer();
        this.hostWorldButton.active = localServer;
        this.bedrockLanButton.active = localServer;
    }

    @Override
    protected void renderUnder(Draw draw, int mouseX, int mouseY, float delta) {
        int left = cardLeft();
        int top = cardTop();
        renderCard(draw, left, top, CARD_WIDTH, cardHeight());

        draw.text(this.font, Component.literal("FriendMod"), left + 12, top + 9, EssentialPalette.TEXT_HIGHLIGHT);
        String version = "v" + FriendMod.modVersion();
        // Right-aligned: the card's right edge, minus 12 px padding, minus the text width.
        draw.text(this.font, Component.literal(version), left + CARD_WIDTH - 12 - this.font.width(version), top + 9, EssentialPalette.TEXT_MID_DARK);
        Ui.dividerH(draw, left + 8, top + 24, CARD_WIDTH - 16);

        if (presenceRowBounds != null) {
            int[] row = presenceRowBounds;
            // Same inclusive bounds test as `withinPresenceRow`, so hover and click agree.
            boolean hover = mouseX >= row[0] && mouseX <= row[0] + row[2]
                    && mouseY >= row[1] && mouseY <= row[1] + row[3];
            Ui.roundedRect(draw, row[0], row[1], row[2], row[3], 3,
                    hover ? EssentialPalette.COMPONENT_HIGHLIGHT : EssentialPalette.INPUT_BACKGROUND);
            Ui.statusDot(draw, row[0] + 7, row[1] + 6, presenceModeColor(socialManager.currentPresenceMode()));
            draw.text(this.font, socialManager.presenceButtonLabel(), row[0] + 19, row[1] + 6, EssentialPalette.TEXT_HIGHLIGHT);
            Ui.chevron(draw, row[0] + row[2] - 13, row[1] + 7, false, EssentialPalette.TEXT_MID_GRAY);
        }

        // The code box sits 36 px above a baseline 14 px from the card bottom and is 30 px tall,
        // filling the 42 px added in `cardHeight`.
        int bottomContentY = top + cardHeight() - 14;
        if (!hostedJoinCode.isBlank()) {
            int codeCardY = bottomContentY - 36;
            Ui.roundedRect(draw, left + 12, codeCardY, CARD_WIDTH - 24, 30, 3, EssentialPalette.INPUT_BACKGROUND);
            Ui.roundedOutline(draw, left + 12, codeCardY, CARD_WIDTH - 24, 30, 3, EssentialPalette.SEARCHBAR_BLUE_OUTLINE);
            draw.text(this.font, Component.literal("Share Code — copied to clipboard"), left + 20, codeCardY + 4, EssentialPalette.TEXT_MID_GRAY);
            draw.text(this.font, Component.literal(hostedJoinCode), left + 20, codeCardY + 16, EssentialPalette.GOLD);
        }

        Integer bedrockPort = geyserLanController.activeBedrockPort();
        if (bedrockPort != null) {
            draw.text(this.font, Component.literal("Bedrock Port: " + bedrockPort), left + 14, top + cardHeight() - 16, EssentialPalette.TEXT_MID_GRAY);
        }

        // Status text is centred 8 px below the card.
        draw.centeredText(this.font, Component.literal(statusMessage), width / 2, top + cardHeight() + 8, EssentialPalette.TEXT_MID_GRAY);
    }

    private static int presenceModeColor(SocialManager.PresenceMode mode) {
        // A switch expression over the enum with no default must cover every constant, so a new
        // presence mode needs a case here to compile.
        return switch (mode) {
            case ONLINE, AUTO -> EssentialPalette.GREEN;
            case AWAY -> EssentialPalette.BANNER_YELLOW;
            case DO_NOT_DISTURB -> EssentialPalette.ESSENTIAL_RED;
            case INVISIBLE -> EssentialPalette.TEXT_MID_GRAY;
        };
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only left clicks inside the presence row cycle the mode; everything else goes to the
        // widgets through `super`.
        if (MinecraftCompat.isLeftClick(click.button()) && presenceRowBounds != null
                && withinPresenceRow(click.x(), click.y())) {
            cyclePresenceMode();
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    private boolean withinPresenceRow(double mx, double my) {
        int[] r = presenceRowBounds;
        return r != null
                && mx >= r[0] && mx <= r[0] + r[2]
                && my >= r[1] && my <= r[1] + r[3];
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Without a parent, or when detached, the default close behaviour applies.
        if (this.minecraft == null || this.parent == null) {
            super.onClose();
            return;
        }
        MinecraftCompat.setScreen(this.minecraft, this.parent);
    }

    private void updateStatus(String status) {
        this.statusMessage = status;
    }

    private void updateHostedJoinCode(String joinCode) {
        // Null becomes "" so the `isBlank` checks in layout and rendering stay valid. The card
        // height changes with the code, hence the rebuild.
        this.hostedJoinCode = joinCode == null ? "" : joinCode;
        rebuildButtons();
    }

    private void cyclePresenceMode() {
        // The status line shows whatever `cyclePresenceMode` returns as the new mode.
        updateStatus("Status set to " + socialManager.cyclePresenceMode() + ".");
    }

    private boolean isPauseScreenParent() {
        return this.parent instanceof PauseScreen;
    }

    private Component bedrockLanLabel() {
        // The starting state is checked first, so the label reads "Starting..." while startup is
        // in progress.
        if (geyserLanController.isStarting()) {
            return Component.literal("Starting Bedrock LAN...");
        }
        if (geyserLanController.isRunning()) {
            return Component.literal("Close Bedrock LAN");
        }
        return Component.literal("Open to Bedrock LAN");
    }
}
