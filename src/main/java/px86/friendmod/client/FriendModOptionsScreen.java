/*
 * Shows a centred card with three on/off settings and a Done button. Each toggle reads its
 * starting state from the shared social manager and flips that state through the manager when
 * clicked. Widget placement in init and text drawing in renderUnder use the same card origin and
 * the same 40-pixel row step, so each label lines up with its toggle. The toggle order in init
 * must therefore match OPTION_LABELS and OPTION_HINTS. Closing returns to the screen that opened
 * this one.
 */
package px86.friendmod.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import px86.friendmod.client.ui.EssentialPalette;
import px86.friendmod.client.ui.Ui;
import px86.friendmod.client.ui.UiButton;
import px86.friendmod.client.ui.UiScreen;
import px86.friendmod.client.ui.UiToggle;
import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

public final class FriendModOptionsScreen extends UiScreen {
	private static final int CARD_WIDTH = 300;
	private static final int CARD_HEIGHT = 192;

	private static final String[] OPTION_LABELS = {
			"Show Friend Servers",
			"Show Featured Servers",
			"Share Friend Waypoints"
	};

	private static final String[] OPTION_HINTS = {
			"Adds friends' worlds to the server list",
			"Adds featured servers to the server list",
			"Shares your position with friends"
	};

	private final Screen parent;
	private final SocialManager socialManager = FriendModServices.socialManager();

	public FriendModOptionsScreen(Screen parent) {
		super(Component.literal("Options"));
		this.parent = parent;
	}

	private int cardLeft() {
		return (this.width - CARD_WIDTH) / 2;
	}

	private int cardTop() {
		// Centres the card vertically but never above y = 20; a 200-pixel-tall window gives (200 -
		// 192) / 2 = 4, which is clamped to 20.
		return Math.max(20, (this.height - CARD_HEIGHT) / 2);
	}

	@Override
	protected void init() {
		super.init();
		// Clearing first stops a repeated init, such as after a resize, from stacking a second set
		// of widgets.
		this.clearWidgets();

		int cardLeft = this.cardLeft();
		int cardTop = this.cardTop();
		// Toggles sit right-aligned inside the card's inner padding
		int toggleX = cardLeft + CARD_WIDTH - 14 - 26;
		int rowY = cardTop + 34;

		// The callback ignores the value it is passed; the manager's own toggle flips the stored
		// setting, which is also what the toggle showed at init.
		this.addRenderableWidget(new UiToggle(
				toggleX,
				rowY + 5,
				this.socialManager.showFriendServers(),
				value -> this.socialManager.toggleShowFriendServers()
		));

		this.addRenderableWidget(new UiToggle(
				toggleX,
				rowY + 40 + 5,
				this.socialManager.showFeaturedServers(),
				value -> this.socialManager.toggleShowFeaturedServers()
		));

		this.addRenderableWidget(new UiToggle(
				toggleX,
				rowY + 80 + 5,
				this.socialManager.shareFriendWaypoints(),
				value -> this.socialManager.toggleShareFriendWaypoints()
		));

		// Done spans the card's inner width (300 - 28 = 272) and ends 10 pixels above the card's
		// bottom edge.
		this.addRenderableWidget(new UiButton(
				cardLeft + 14,
				cardTop + CARD_HEIGHT - 30,
				CARD_WIDTH - 28,
				20,
				Component.literal("Done"),
				UiButton.Variant.OUTLINE,
				button -> this.onClose()
		));
	}

	@Override
	protected void renderUnder(Draw context, int mouseX, int mouseY, float delta) {
		int cardLeft = this.cardLeft();
		int cardTop = this.cardTop();

		this.renderCard(context, cardLeft, cardTop, CARD_WIDTH, CARD_HEIGHT);
		context.text(this.font, this.title,
				cardLeft + 14, cardTop + 10, EssentialPalette.TEXT_HIGHLIGHT);

		Ui.dividerH(context, cardLeft + 10, cardTop + 26, CARD_WIDTH - 20);

		for (int i = 0; i < OPTION_LABELS.length; i++) {
			int rowY = cardTop + 34 + i * 40;

			context.text(this.font, Component.literal(OPTION_LABELS[i]),
					cardLeft + 14, rowY + 4, EssentialPalette.TEXT_HIGHLIGHT);

			// Hints are cut to 232 pixels, so text starting at 14 ends at 246, short of the toggle
			// column at 260.
			String hint = Ui.clipped(this.font, OPTION_HINTS[i], CARD_WIDTH - 68);
			context.text(this.font, Component.literal(hint),
					cardLeft + 14, rowY + 18, EssentialPalette.TEXT_MID_DARK);
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		if (this.minecraft != null && this.parent != null) {
			MinecraftCompat.setScreen(this.minecraft, this.parent);
		}
	}
}
