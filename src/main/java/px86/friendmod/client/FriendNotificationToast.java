/*
 * Draws a fixed 160 by 32 notification toast with a title line, a message line and a progress bar
 * that shrinks over time. The toast manager calls update, which rescales the display time by the
 * notification-time multiplier and switches to HIDE once the elapsed time reaches that scaled
 * time. Drawing then reads the same scaled duration to size the bar.
 */
package px86.friendmod.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;

import px86.friendmod.client.ui.EssentialPalette;
import px86.friendmod.client.ui.Ui;
import px86.friendmod.compat.Draw;

public final class FriendNotificationToast implements Toast {
	private static final int WIDTH = 160;
	private static final int HEIGHT = 32;
	private static final long DISPLAY_MILLIS = 2_200L;

	/**
	 * A fresh object per instance, so no other toast shares this token.
	 */
	private final Object token = new Object();
	private final Component title;
	private final Component message;
	private Visibility visibility = Visibility.SHOW;
	private long displayDuration = DISPLAY_MILLIS;

	public FriendNotificationToast(Component title, Component message) {
		this.title = title;
		this.message = message;
	}

	@Override
	public Visibility getWantedVisibility() {
		return this.visibility;
	}

	@Override
	public void update(ToastManager manager, long startTime) {
		// A multiplier of 1.0 gives 2200 ms, and a multiplier of 2.0 gives 4400 ms.
		this.displayDuration = (long) (DISPLAY_MILLIS * manager.getNotificationDisplayTimeMultiplier());
		if (startTime >= this.displayDuration) {
			this.visibility = Visibility.HIDE;
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor context, Font textRenderer, long startTime) {
		this.renderToast(new Draw(context), textRenderer, startTime);
	}

	private void renderToast(Draw context, Font textRenderer, long startTime) {
		Ui.roundedRect(context, 0, 0, WIDTH, HEIGHT, 3, EssentialPalette.TOAST_BACKGROUND);
		Ui.roundedOutline(context, 0, 0, WIDTH, HEIGHT, 3, EssentialPalette.TOAST_BORDER);

		Ui.rect(context, 3, 5, 2, HEIGHT - 10, EssentialPalette.BLUE);

		// Both lines are cut to 142 pixels, because the text starts at x = 12 and 6 pixels are
		// left before the right edge.
		String titleLine = textRenderer.plainSubstrByWidth(this.title.getString(), WIDTH - 18);
		String messageLine = textRenderer.plainSubstrByWidth(this.message.getString(), WIDTH - 18);
		context.text(textRenderer, titleLine, 12, 6, EssentialPalette.TEXT_HIGHLIGHT);
		context.text(textRenderer, messageLine, 12, 17, EssentialPalette.TEXT);

		// Bar shrinks from full width to zero over the display duration
		float progress = 1.0F - Math.min(1.0F, (float) startTime / Math.max(1L, this.displayDuration));
		// Math.max above keeps a zero duration from dividing by zero. At 1100 of 2200 ms the
		// progress is 0.5, so the bar is round(154 × 0.5) = 77 pixels wide.
		Ui.rect(context, 3, HEIGHT - 3, Math.round((WIDTH - 6) * progress), 1, EssentialPalette.BLUE);
	}

	@Override
	public Object getToken() {
		return this.token;
	}

	@Override
	public int width() {
		return WIDTH;
	}

	@Override
	public int height() {
		return HEIGHT;
	}
}
