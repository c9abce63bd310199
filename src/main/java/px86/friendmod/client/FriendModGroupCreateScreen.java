/*
 * Collects player names either to create a new group or to add one player to an existing group;
 * which mode applies depends on whether an existing group was passed in. `init` lays out a Back
 * button, a name field, a submit button and a wrapping set of clickable friend chips. Clicking a
 * chip writes that friend's name into the field. Submitting, by button or by Enter, sends the
 * trimmed text to `SocialManager`. The asynchronous result is handled on the client thread:
 * success returns to the parent screen, and failure shows the error text in the bottom status
 * line.
 */
package px86.friendmod.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import px86.friendmod.client.ui.EssentialPalette;
import px86.friendmod.client.ui.Ui;
import px86.friendmod.client.ui.UiButton;
import px86.friendmod.client.ui.UiEditBox;
import px86.friendmod.client.ui.UiScreen;
import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

public final class FriendModGroupCreateScreen extends UiScreen {
    private static final int PANEL_LEFT = 16;
    private static final int FIELD_TOP = 64;
    /**
     * Chips start 44 px below the field top (y 108), which leaves room for the 22 px field and for
     * the "Friends" label drawn 12 px above the chips.
     */
    private static final int CHIPS_TOP = FIELD_TOP + 44;
    private static final int CHIP_H = 16;
    private static final int CHIP_GAP = 6;
    /**
     * Vertical step between wrapped chip rows: the 16 px chip height plus a 4 px gap.
     */
    private static final int CHIP_LINE = 20;

    private final Screen parent;
    private final SocialManager socialManager;
    /**
     * Normalized to an empty list in the constructor, so `init` can loop over it without a null
     * check.
     */
    private final List<BackendClient.FriendResult> friends;
    /**
     * Null selects create mode and non-null selects add mode. The mode drives the title, the field
     * label, the maximum length, chip click behaviour and which backend call `submit` makes.
     */
    private final BackendClient.GroupResult existingGroup;
    private UiEditBox nameField;
    /**
     * Shown at the bottom of the screen; `submit` overwrites it with validation or backend error
     * text.
     */
    private String statusMessage;
    /**
     * Rebuilt on every `init`, so `clickChip` always hit-tests against the current layout.
     */
    private final List<Chip> chips = new ArrayList<>();

    public FriendModGroupCreateScreen(Screen parent, List<BackendClient.FriendResult> friends) {
        this(parent, friends, null);
    }

    public FriendModGroupCreateScreen(Screen parent, List<BackendClient.FriendResult> friends,
            BackendClient.GroupResult existingGroup) {
        super(Component.literal(existingGroup == null ? "New Group" : "Add to Group"));
        this.parent = parent;
        this.socialManager = FriendModServices.socialManager();
        this.friends = friends == null ? List.of() : friends;
        this.existingGroup = existingGroup;
        this.statusMessage = existingGroup == null
                ? "Add your friends, separated by commas."
                : "Type a friend's name to add.";
    }

    private int panelWidth() {
        // Capped at 360 px, otherwise the screen width minus 32 so there is a 16 px margin on each
        // side; for example, width 300 gives 268.
        return Math.min(360, width - 32);
    }

    @Override
    protected void init() {
        super.init();
        // Clears old widgets so that a repeated `init` does not stack duplicate buttons and
        // fields.
        clearWidgets();
        int panelWidth = panelWidth();
        int panelRight = PANEL_LEFT + panelWidth;
        addRenderableWidget(new UiButton(width - 82, 9, 70, 20, Component.literal("Back"), UiButton.Variant.OUTLINE, button -> onClose()));
        // The field stops 96 px short of the panel edge: 88 px for the submit button plus an 8 px
        // gap before it.
        nameField = addRenderableWidget(new UiEditBox(font, PANEL_LEFT, FIELD_TOP, panelWidth - 96, 22,
                existingGroup == null ? Component.literal("Members") : Component.literal("Player")));
        // 96 characters leaves room for a comma-separated list in create mode; add mode takes a
        // single name of at most 16 characters.
        nameField.setMaxLength(existingGroup == null ? 96 : 16);
        addRenderableWidget(new UiButton(panelRight - 88, FIELD_TOP, 88, 22,
                Component.literal(existingGroup == null ? "Create" : "Add"),
                UiButton.Variant.PRIMARY, button -> submit()));

        // One clickable chip per friend, wrapping to a new line at the panel edge.
        chips.clear();
        int cx = PANEL_LEFT;
        int cy = CHIPS_TOP;
        for (BackendClient.FriendResult friend : friends) {
            // 14 px of padding, 7 on each side, which matches the `x + 7` text offset used when
            // the chips are drawn.
            int chipWidth = font.width(friend.playerName()) + 14;
            // Wraps when this chip's right edge would pass the panel's right edge. With panel
            // width 360 the edge is at 376, so a 50 px chip at x 340 (ending at 390) moves to x 16
            // and drops 20 px.
            if (cx + chipWidth > PANEL_LEFT + panelWidth) {
                cx = PANEL_LEFT;
                cy += CHIP_LINE;
            }
            chips.add(new Chip(cx, cy, chipWidth, CHIP_H, friend.playerName()));
            cx += chipWidth + CHIP_GAP;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Changes screens only when the screen is attached to a client instance.
        if (this.minecraft != null) {
            MinecraftCompat.setScreen(this.minecraft, this.parent);
        }
    }

    @Override
    protected void renderUnder(Draw context, int mouseX, int mouseY, float delta) {
        renderHeader(context, this.title, null);

        String hint = existingGroup == null
                ? "Member names"
                : "Add " + existingGroup.name();
        context.text(this.font, Component.literal(hint),
                PANEL_LEFT, FIELD_TOP - 12, EssentialPalette.TEXT_MID_GRAY);

        // The "Friends" heading is drawn only when at least one chip exists.
        if (!chips.isEmpty()) {
            context.text(this.font, Component.literal("Friends"), PANEL_LEFT, CHIPS_TOP - 12, EssentialPalette.TEXT_MID_GRAY);
            for (Chip chip : chips) {
                // Hover is recomputed every frame with the same inclusive `contains` test that
                // clicks use, so the highlighted chip is the one a click would hit.
                boolean hovered = chip.contains(mouseX, mouseY);
                Ui.roundedRect(context, chip.x(), chip.y(), chip.width(), chip.height(), 8,
                        hovered ? EssentialPalette.COMPONENT_HIGHLIGHT : EssentialPalette.COMPONENT_BACKGROUND);
                Ui.roundedOutline(context, chip.x(), chip.y(), chip.width(), chip.height(), 8,
                        hovered ? EssentialPalette.DIVIDER : EssentialPalette.GRAY_OUTLINE);
                context.text(this.font, Component.literal(chip.name()),
                        chip.x() + 7, chip.y() + 4, hovered ? EssentialPalette.TEXT_HIGHLIGHT : EssentialPalette.TEXT);
            }
        }

        if (statusMessage != null && !statusMessage.isBlank()) {
            context.text(this.font, Component.literal(statusMessage), PANEL_LEFT, height - 16, EssentialPalette.TEXT_MID_GRAY);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only left clicks that land on a chip are consumed here; all other clicks fall through to
        // `super`, so the buttons and the field still receive them.
        if (MinecraftCompat.isLeftClick(click.button()) && clickChip(click.x(), click.y())) {
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    private boolean clickChip(double mx, double my) {
        for (Chip chip : chips) {
            if (!chip.contains(mx, my)) {
                continue;
            }
            // Trimmed so that appending never produces leading or doubled spaces.
            String current = nameField.getValue().trim();
            String next;
            // Add mode takes one name, so the chip replaces the text. Create mode appends, so
            // "Alex" plus chip "Sam" gives "Alex, Sam". Duplicates are not checked, and clicking
            // "Sam" twice yields "Sam, Sam".
            if (existingGroup != null) {
                next = chip.name();
            } else {
                next = current.isEmpty() ? chip.name() : current + ", " + chip.name();
            }
            nameField.setValue(next);
            // Moves the cursor to the end and focuses the field, so a following Enter press passes
            // the focus check in `submitOnEnter`.
            nameField.moveCursorTo(next.length(), false);
            setFocused(nameField);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent keyInput) {
        if (submitOnEnter(keyInput.key())) {
            return true;
        }
        return super.keyPressed(keyInput);
    }

    /**
     * Submits only while the name field is focused; otherwise Enter goes to the default key
     * handling.
     */
    private boolean submitOnEnter(int keyCode) {
        // 257 = Enter, 335 = keypad Enter
        if ((keyCode == 257 || keyCode == 335)
                && nameField != null
                && nameField.isFocused()) {
            submit();
            return true;
        }
        return false;
    }

    private void submit() {
        if (this.minecraft == null || nameField == null) {
            return;
        }
        String value = nameField.getValue().trim();
        // Blank input sets a hint and sends no request.
        if (value.isBlank()) {
            statusMessage = "Type at least one name.";
            return;
        }
        if (existingGroup != null) {
            // The text is sent as-is; add mode does not split on commas.
            socialManager.addGroupMember(this.minecraft, existingGroup.groupId(), value)
                    .whenComplete((ignored, throwable) -> this.minecraft.execute(() -> {
                        if (throwable != null) {
                            // Falls back to a fixed message when the exception carries none.
                            statusMessage = throwable.getMessage() == null
                                    ? "Couldn't add them."
                                    : throwable.getMessage();
                            return;
                        }
                        onClose();
                    }));
            return;
        }
        // Splits on commas, trims each piece and drops blank pieces, so "Alex, ,Sam," becomes
        // [Alex, Sam]. Repeated names are kept.
        List<String> members = new ArrayList<>();
        for (String name : value.split(",")) {
            String trimmed = name.trim();
            if (!trimmed.isBlank()) {
                members.add(trimmed);
            }
        }
        socialManager.createGroup(this.minecraft, null, members)
                .whenComplete((group, throwable) -> this.minecraft.execute(() -> {
                    if (throwable != null) {
                        statusMessage = throwable.getMessage() == null
                                ? "Couldn't create the group."
                                : throwable.getMessage();
                        return;
                    }
                    onClose();
                }));
    }

    /**
     * Chip position, size and name fixed at layout time. `contains` is inclusive on all four
     * edges; the 6 px gap keeps neighbouring chips from sharing an edge.
     */
    private record Chip(int x, int y, int width, int height, String name) {
        private boolean contains(double mx, double my) {
            return mx >= x && mx <= x + width && my >= y && my <= y + height;
        }
    }
}
