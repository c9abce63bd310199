/*
 * Lets the player send a friend request by username and accept or reject pending requests, all
 * through the shared social manager's asynchronous calls. Each call's completion is posted back to
 * the client thread with minecraft.execute before any screen state changes. On success, sending
 * and responding both end in reloadRequests, which stores the new list and calls rebuildWidgets,
 * so the Accept and Reject buttons match the rows drawn in renderUnder. rebuildWidgets keeps the
 * typed name, the cursor and the focus across rebuilds, and one status line at the bottom reports
 * progress and errors.
 */
package px86.friendmod.client;

import java.util.List;
import java.util.concurrent.CompletionException;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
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

public final class FriendRequestsScreen extends UiScreen {
	private static final int PANEL_LEFT = 16;
	private static final int SEND_CARD_TOP = 52;
	private static final int SEND_CARD_HEIGHT = 58;

	private static final int ROWS_TOP = 132;
	private static final int ROW_HEIGHT = 26;
	private static final int ROW_CONTENT_HEIGHT = 22;
	/**
	 * Only the first six requests get a row and buttons; rows start at y = 132 and step 26 pixels,
	 * so the sixth row sits at y = 262.
	 */
	private static final int MAX_ROWS = 6;

	private final Screen parent;
	private final SocialManager socialManager = FriendModServices.socialManager();

	private UiEditBox friendNameField;
	private List<BackendClient.FriendRequestResult> friendRequests = List.of();
	private String pendingFriendName = "";
	private String statusMessage = "Loading requests...";

	public FriendRequestsScreen(Screen parent) {
		super(Component.literal("Add Friends"));
		this.parent = parent;
	}

	private int panelWidth() {
		// Caps the panel at 340 pixels and keeps 16 pixels free on each side of narrow windows; a
		// 300-wide window gives a 268-pixel panel.
		return Math.min(340, this.width - 32);
	}

	@Override
	protected void init() {
		super.init();
		this.rebuildWidgets();
		// Widgets are built first from the current list, which may be empty; the reload rebuilds
		// them once the requests arrive.
		this.reloadRequests();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		if (this.minecraft != null) {
			MinecraftCompat.setScreen(this.minecraft, this.parent);
		}
	}

	@Override
	protected void renderUnder(Draw context, int mouseX, int mouseY, float delta) {
		this.renderHeader(context, this.title, null);

		int panelWidth = this.panelWidth();
		int panelRight = PANEL_LEFT + panelWidth;

		context.text(this.font, Component.literal("Send a request"),
				PANEL_LEFT, SEND_CARD_TOP - 12, EssentialPalette.TEXT_MID_GRAY);
		this.renderCard(context, PANEL_LEFT, SEND_CARD_TOP, panelWidth, SEND_CARD_HEIGHT);
		context.text(this.font, Component.literal("Username"),
				PANEL_LEFT + 8, SEND_CARD_TOP + 8, EssentialPalette.TEXT_MID_DARK);

		context.text(this.font, Component.literal("Pending requests"),
				PANEL_LEFT, ROWS_TOP - 12, EssentialPalette.TEXT_MID_GRAY);

		if (this.friendRequests.isEmpty()) {
			context.text(this.font, Component.literal("No pending requests."),
					PANEL_LEFT + 4, ROWS_TOP + 8, EssentialPalette.TEXT_MID_DARK);
		} else {
			for (int index = 0; index < Math.min(this.friendRequests.size(), MAX_ROWS); index++) {
				var request = this.friendRequests.get(index);
				int rowY = ROWS_TOP + index * ROW_HEIGHT;

				Ui.roundedRect(context, PANEL_LEFT, rowY,
						panelWidth, ROW_CONTENT_HEIGHT, 3, EssentialPalette.COMPONENT_BACKGROUND);

				// The name is cut short of the Accept and Reject buttons, which take the last 126
				// pixels of the row.
				String name = Ui.clipped(this.font, request.fromPlayerName(), panelWidth - 140);
				context.text(this.font, Component.literal(name),
						PANEL_LEFT + 8, rowY + 7, EssentialPalette.TEXT_HIGHLIGHT);
			}
		}

		if (!this.statusMessage.isBlank()) {
			context.text(this.font, Component.literal(this.statusMessage),
					PANEL_LEFT, this.height - 16, EssentialPalette.TEXT_MID_GRAY);
		}
	}

	@Override
	public boolean keyPressed(KeyEvent keyInput) {
		// Enter submits only while the name field has focus; any other case falls through to the
		// default key handling.
		if (this.submitOnEnter(keyInput.key())) {
			return true;
		}
		return super.keyPressed(keyInput);
	}

	private boolean submitOnEnter(int keyCode) {
		// 257 and 335 are the Enter and keypad Enter key codes
		if ((keyCode != 257 && keyCode != 335) || this.friendNameField == null || !this.friendNameField.isFocused()) {
			return false;
		}

		this.sendFriendRequest();
		return true;
	}

	@Override
	protected void rebuildWidgets() {
		// Focus, cursor and typed text are read from the old field before clearWidgets discards
		// it, and are restored on the new field.
		boolean inputFocused = this.friendNameField != null && this.friendNameField.isFocused();
		int cursor = this.friendNameField != null ? this.friendNameField.getCursorPosition() : 0;

		if (this.friendNameField != null) {
			this.pendingFriendName = this.friendNameField.getValue();
		}

		this.clearWidgets();

		int panelWidth = this.panelWidth();
		int panelRight = PANEL_LEFT + panelWidth;

		this.addRenderableWidget(new UiButton(this.width - 82, 9, 70, 20,
				Component.literal("Back"), UiButton.Variant.OUTLINE, button -> this.onClose()));

		// The field ends 8 pixels before the 96-wide Send button, which sits 8 pixels inside the
		// panel's right edge; with a 340 panel the field spans x 24 to 244 and the button spans
		// 252 to 348.
		this.friendNameField = this.addRenderableWidget(new UiEditBox(
				this.font, PANEL_LEFT + 8, SEND_CARD_TOP + 24, panelWidth - 16 - 104, 22,
				Component.literal("Friend name")));
		this.friendNameField.setMaxLength(16);
		this.friendNameField.setValue(this.pendingFriendName);
		this.friendNameField.moveCursorTo(Math.min(cursor, this.pendingFriendName.length()), false);

		this.addRenderableWidget(new UiButton(panelRight - 104, SEND_CARD_TOP + 24,
				96, 22, Component.literal("Send Request"), UiButton.Variant.PRIMARY,
				button -> this.sendFriendRequest()));

		for (int index = 0; index < Math.min(this.friendRequests.size(), MAX_ROWS); index++) {
			var request = this.friendRequests.get(index);
			int rowY = ROWS_TOP + index * ROW_HEIGHT;

			// Each pair of buttons captures its own request, so a click answers that row's id;
			// Accept sits 4 pixels left of Reject, which ends 4 pixels inside the panel.
			this.addRenderableWidget(new UiButton(panelRight - 4 - 62 - 4 - 56, rowY + 2,
					62, 18, Component.literal("Accept"), UiButton.Variant.SUCCESS,
					button -> this.respondToRequest(request.requestId(), true)));

			this.addRenderableWidget(new UiButton(panelRight - 4 - 56, rowY + 2,
					56, 18, Component.literal("Reject"), UiButton.Variant.OUTLINE_RED,
					button -> this.respondToRequest(request.requestId(), false)));
		}

		if (inputFocused) {
			this.setFocused(this.friendNameField);
		}
	}

	private void reloadRequests() {
		if (this.minecraft == null) {
			return;
		}

		// Only a blank status line gets the refresh text, so a confirmation or error stays shown.
		if (this.statusMessage.isBlank()) {
			this.statusMessage = "Refreshing requests...";
		}
		// whenComplete runs on the thread that completes the future, so every state change is
		// posted back to the client thread. On failure only the status line changes, and the old
		// list and widgets stay as they are.
		this.socialManager.getFriendRequests(this.minecraft).whenComplete((requests, throwable) -> this.minecraft.execute(() -> {
			if (throwable != null) {
				this.statusMessage = formatError("refresh requests", throwable);
				return;
			}

			this.friendRequests = requests;
			// Only the loading texts are cleared, so a message set by a send or a response
			// survives the reload.
			if (this.statusMessage.equals("Loading requests...") || this.statusMessage.equals("Refreshing requests...")) {
				this.statusMessage = "";
			}
			this.rebuildWidgets();
		}));
	}

	private void sendFriendRequest() {
		if (this.minecraft == null || this.friendNameField == null) {
			return;
		}

		// Trimming means a name made only of spaces is rejected here, and the trimmed name is the
		// one the success message shows.
		String friendName = this.friendNameField.getValue().trim();
		if (friendName.isBlank()) {
			this.statusMessage = "Enter a friend name first.";
			return;
		}

		this.socialManager.sendFriendRequest(this.minecraft, friendName).whenComplete((ignored, throwable) ->
				this.minecraft.execute(() -> {
					if (throwable != null) {
						this.statusMessage = formatError("send friend request", throwable);
						return;
					}

					// With the field emptied, the reload's rebuild restores an empty name. The
					// confirmation stays on screen because reloadRequests keeps a status that is
					// not blank.
					this.pendingFriendName = "";
					this.friendNameField.setValue("");
					this.statusMessage = "Friend request sent to " + friendName + ".";
					this.reloadRequests();
				}));
	}

	private void respondToRequest(String requestId, boolean accept) {
		if (this.minecraft == null) {
			return;
		}

		this.socialManager.respondToFriendRequest(this.minecraft, requestId, accept).whenComplete((ignored, throwable) ->
				this.minecraft.execute(() -> {
					if (throwable != null) {
						this.statusMessage = formatError(accept ? "accept request" : "reject request", throwable);
						return;
					}

					this.statusMessage = accept ? "Friend request accepted." : "Friend request rejected.";
					this.reloadRequests();
				}));
	}

	private static String formatError(String action, Throwable throwable) {
		// Unwraps one CompletionException layer to reach the real failure. A wrapped exception
		// with the message "timeout" yields "Failed to send friend request: timeout", and a null
		// or blank message gives "Failed to send friend request."
		Throwable root = throwable instanceof CompletionException && throwable.getCause() != null
				? throwable.getCause()
				: throwable;
		String message = root.getMessage();
		if (message != null && !message.isBlank()) {
			return "Failed to " + action + ": " + message;
		}
		return "Failed to " + action + ".";
	}
}
