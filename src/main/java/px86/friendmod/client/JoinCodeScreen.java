/*
 * Offers a small centred card where the player types a join code of up to six characters and
 * presses Join. Join passes the field's text and updateStatus to the shared world-session
 * controller's join flow. The flow can report back through that callback, which replaces the
 * status text drawn centred just below the card. Back returns to the parent screen.
 */
package px86.friendmod.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import px86.friendmod.client.ui.EssentialPalette;
import px86.friendmod.client.ui.Ui;
import px86.friendmod.client.ui.UiButton;
import px86.friendmod.client.ui.UiEditBox;
import px86.friendmod.client.ui.UiScreen;
import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.FriendModServices;

public final class JoinCodeScreen extends UiScreen {
	private static final int CARD_WIDTH = 224;
	private static final int CARD_HEIGHT = 148;

	private final Screen parent;

	private UiEditBox joinCodeField;
	private String statusMessage = "Enter a join code.";

	public JoinCodeScreen(Screen parent) {
		super(Component.literal("Join by Code"));
		this.parent = parent;
	}

	private int cardLeft() {
		return (this.width - CARD_WIDTH) / 2;
	}

	private int cardTop() {
		// Sits 10 pixels above true centre but never above y = 20; a 200-tall window gives (200 -
		// 148) / 2 - 10 = 16, which is clamped to 20.
		return Math.max(20, (this.height - CARD_HEIGHT) / 2 - 10);
	}

	@Override
	protected void init() {
		// This local already includes the card's 14-pixel inner padding, so every widget below
		// spans the 196-pixel content width.
		int cardLeft = this.cardLeft() + 14;
		int cardTop = this.cardTop();
		int contentWidth = CARD_WIDTH - 28;

		this.joinCodeField = this.addRenderableWidget(new UiEditBox(
				this.font,
				cardLeft,
				cardTop + 52,
				contentWidth,
				24,
				Component.literal("Join code")
		));
		this.joinCodeField.setMaxLength(6);
		this.joinCodeField.setPlaceholder("ABC123");
		// Focus starts in the code field so the player can type at once.
		this.setInitialFocus(this.joinCodeField);

		// The code is passed untrimmed, so whatever the field holds, up to six characters, goes to
		// the controller.
		this.addRenderableWidget(new UiButton(
				cardLeft,
				cardTop + 84,
				contentWidth,
				22,
				Component.literal("Join"),
				UiButton.Variant.PRIMARY,
				button -> FriendModServices.worldSessionController().beginJoinFlow(
						this.minecraft,
						this.joinCodeField.getValue(),
						this::updateStatus
				)
		));

		this.addRenderableWidget(new UiButton(
				cardLeft,
				cardTop + 112,
				contentWidth,
				20,
				Component.literal("Back"),
				UiButton.Variant.OUTLINE,
				button -> this.onClose()
		));
	}

	@Override
	public void onClose() {
		if (this.minecraft != null) {
			MinecraftCompat.setScreen(this.minecraft, this.parent);
		}
	}

	@Override
	protected void renderUnder(Draw context, int mouseX, int mouseY, float delta) {
		int cardLeft = this.cardLeft();
		int cardTop = this.cardTop();

		this.renderCard(context, cardLeft, cardTop, CARD_WIDTH, CARD_HEIGHT);
		context.centeredText(this.font, this.title, this.width / 2, cardTop + 12, EssentialPalette.TEXT_HIGHLIGHT);

		Ui.dividerH(context, cardLeft + 10, cardTop + 26, CARD_WIDTH - 20);

		context.centeredText(
				this.font,
				Component.literal("Enter a 6-character code from a friend"),
				this.width / 2,
				cardTop + 36,
				EssentialPalette.TEXT_MID_GRAY
		);
		context.centeredText(this.font, Component.literal(this.statusMessage), this.width / 2, cardTop + CARD_HEIGHT + 10, EssentialPalette.TEXT_MID_GRAY);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private void updateStatus(String status) {
		this.statusMessage = status;
	}
}
