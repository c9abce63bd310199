/*
 * Renders and drives a social panel with two parts: a left sidebar and a right pane. The sidebar
 * has an optional presence selector above a scrolling list of friends and then groups. The right
 * pane shows the selected conversation with wrapped text, links, embedded images, GIFs, videos and
 * joinable invite cards. Data comes from SocialManager futures started on init, every
 * AUTO_REFRESH_TICKS ticks and after selections or sends, and the results are applied on the
 * client thread through minecraft.execute. Outgoing messages appear at once as pending entries and
 * disappear when a refreshed list contains their server id. Each render pass rebuilds the hitbox
 * lists that the mouse handlers consult, and skins and chat media are fetched off-thread and
 * cached so each key is fetched at most once.
 */
package px86.friendmod.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.PlayerSkin;

import org.w3c.dom.Node;

import px86.friendmod.FriendMod;
import px86.friendmod.client.ui.EssentialPalette;
import px86.friendmod.client.ui.Ui;
import px86.friendmod.client.ui.UiButton;
import px86.friendmod.client.ui.UiEditBox;
import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.compat.SkinCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;
import px86.friendmod.service.WorldSessionController;

/**
 * Instance fields hold all mutable state; apart from constants, the patterns, the time formatter
 * and the skin HTTP client nothing is static, so each new screen starts with empty skin and media
 * caches and no pending messages.
 */
public final class FriendModSocialScreen extends Screen {
    /**
     * Counted by tick(); when refreshTicks reaches this value the counter is reset to zero and
     * reloadAll runs, which at the standard 20 client ticks per second is a reload about every
     * five seconds while the screen is open.
     */
    private static final int AUTO_REFRESH_TICKS = 100;
    private static final int LEFT_PANE_WIDTH = 168;       // sidebar width
    /**
     * Pitch of one sidebar list row. Rows are drawn and clickable only 2 px shorter (28 px) so
     * neighbours keep a gap, and friendListVisibleRows divides the list height by this value, so
     * changing it affects both scrolling and hit testing.
     */
    private static final int FRIEND_ROW_HEIGHT = 30;
    private static final int SIDEBAR_PAD = 10;
    private static final int PRESENCE_ROW_HEIGHT = 18;
    private static final int ROW_AVATAR_SIZE = 18;
    private static final float SIDEBAR_TITLE_SCALE = 1.3f;
    /**
     * Group avatar colours. renderSidebarRow picks one with floorMod of the group name's hashCode,
     * so a name always maps to the same colour and a negative hash still yields an index from 0 to
     * 5.
     */
    private static final int[] GROUP_COLORS = {
            0xFF3B82F6, 0xFF22C55E, 0xFFA855F7, 0xFFEF4444, 0xFFF59E0B, 0xFF14B8A6
    };
    /**
     * Inset between the chat canvas edge and the head column; renderChatMessages reserves this
     * plus CHAT_HEAD_SIZE and CHAT_HEAD_GAP on each side before placing bubbles.
     */
    private static final int CHAT_PADDING = 10;
    private static final int CHAT_BUBBLE_PADDING = 6;
    private static final int CHAT_BUBBLE_SPACING = 8;
    /**
     * Vertical pitch of one wrapped text line inside a bubble; bubble height grows by this amount
     * per line and link hitboxes use it as their height.
     */
    private static final int CHAT_LINE_HEIGHT = 10;
    private static final int CHAT_HEAD_SIZE = 14;
    private static final int CHAT_HEAD_GAP = 4;
    private static final int CHAT_HEAD_TIME_GAP = 2;
    /**
     * Timestamp labels above chat heads are drawn at half size. Their target coordinates are
     * divided by this factor before drawing under pushScale, so a label meant for x = 40 is passed
     * as 80 and lands back at 40 on screen.
     */
    private static final float CHAT_HEAD_TIME_SCALE = 0.5f;
    private static final int CHAT_MEDIA_GAP = 6;
    private static final int CHAT_INVITE_GAP = 6;
    private static final int CHAT_INVITE_HEIGHT = 42;
    /**
     * Invite cards are never wider than this or the bubble's text width, whichever is smaller.
     */
    private static final int CHAT_INVITE_MAX_WIDTH = 148;
    /**
     * Display box for embedded media inside a bubble. scaleMedia fits the source into min(text
     * width, 176) by 132 without upscaling, so a 640x480 image is shown at 176x132.
     */
    private static final int CHAT_MEDIA_MAX_WIDTH = 176;
    private static final int CHAT_MEDIA_MAX_HEIGHT = 132;
    /**
     * Size assumed for media whose texture has not arrived yet, so the bubble reserves room for a
     * loading box and changes size once the real dimensions are known.
     */
    private static final int CHAT_MEDIA_PLACEHOLDER_WIDTH = 160;
    private static final int CHAT_MEDIA_PLACEHOLDER_HEIGHT = 112;
    /**
     * Decoded images and GIF frames are downscaled to fit this box before they are uploaded as
     * textures; it is larger than the on-screen display box, so the blit in renderEmbeddedMedia
     * scales them down again.
     */
    private static final int CHAT_MEDIA_TEXTURE_MAX_WIDTH = 320;
    private static final int CHAT_MEDIA_TEXTURE_MAX_HEIGHT = 240;
    /**
     * Largest width*height that readStillImage and decodeGif will decode, checked from the header
     * before pixels are read; withinDecodeLimit multiplies in long, and anything over 16,777,216
     * pixels, for example 5000x4000, is refused.
     */
    private static final long CHAT_MEDIA_MAX_DECODED_PIXELS = 4096L * 4096L;
    /**
     * Only the first 500 frames of a GIF are composed and uploaded; later frames are ignored.
     */
    private static final int CHAT_MEDIA_MAX_GIF_FRAMES = 500;
    private static final int CHAT_VIDEO_CONTROLS_HEIGHT = 16;
    private static final int CHAT_VIDEO_PLAY_WIDTH = 14;
    private static final Pattern LINK_PATTERN = Pattern.compile("(https?://\\S+|www\\.\\S+)", Pattern.CASE_INSENSITIVE);
    /**
     * formatError reports the first standalone three-digit number in an exception message as the
     * error code, so a message containing 'status 503 from backend' becomes 'Failed to send
     * message: Error 503'.
     */
    private static final Pattern HTTP_STATUS_PATTERN = Pattern.compile("\\b(\\d{3})\\b");
    /**
     * Twelve-hour clock without a leading zero: 14:05 in the local zone is shown as 2:05 PM, with
     * the AM/PM text following the default locale.
     */
    private static final DateTimeFormatter CHAT_TIME_FORMATTER = DateTimeFormatter.ofPattern("h:mm a");
    /**
     * One static client for all skin lookups. The NORMAL redirect policy follows redirects except
     * from HTTPS to HTTP, so a skin URL that redirects is still fetched.
     */
    private static final HttpClient SKIN_HTTP_CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Service handles are fetched once when the screen is constructed and used for the whole life
     * of this instance.
     */
    private final BackendClient backendClient = FriendModServices.backendClient();
    private final Screen parent;
    private final SocialManager socialManager = FriendModServices.socialManager();
    private final WorldSessionController sessionController = FriendModServices.worldSessionController();

    /**
     * Recreated on every rebuildWidgets call, so any text, cursor or focus state that must survive
     * is copied out first.
     */
    private UiEditBox chatField;

    /**
     * These four lists are replaced wholesale by async callbacks and never mutated in place; they
     * start empty so a render before the first load shows the empty states.
     */
    private List<BackendClient.FriendResult> friends = List.of();
    private List<BackendClient.GroupResult> groups = List.of();
    private List<BackendClient.FriendRequestResult> friendRequests = List.of();
    /**
     * Server-side messages of the conversation currently shown. Local sends not yet confirmed live
     * separately in pendingOutgoingMessages and are merged only when displaying.
     */
    private List<BackendClient.ChatMessageResult> chatMessages = List.of();
    /**
     * Latest activity timestamp per friend, keyed by normalizeName of the player name. A
     * concurrent map, as loadFriendRefreshResult writes it from a future callback that may run off
     * the client thread.
     */
    private final Map<String, ConversationSortKey> conversationSortKeysByFriend = new ConcurrentHashMap<>();
    /**
     * Skin cache keyed by 'uuid:lowercasename'. Filled only from minecraft.execute callbacks, and
     * a failed lookup stores the default skin, so the same key is never fetched again by this
     * screen.
     */
    private final Map<String, PlayerSkin> resolvedSkinTextures = new HashMap<>();
    /**
     * Keys whose skin download has started and not yet finished; add() returning false is how
     * resolveSkinTextures avoids starting a second request for the same key.
     */
    private final Set<String> skinFetchesInFlight = new HashSet<>();
    /**
     * Uploaded media keyed by mediaCacheKey. Entries are added from minecraft.execute callbacks,
     * and onClose walks this map to close video players.
     */
    private final Map<String, EmbeddedMediaTexture> resolvedChatMedia = new HashMap<>();
    private final Set<String> mediaFetchesInFlight = new HashSet<>();
    /**
     * Media keys that failed to download, decode or register. Membership is permanent for this
     * screen: resolveEmbeddedMedia stops retrying, the bubble shows the error box and the raw link
     * text is left in the message.
     */
    private final Set<String> failedChatMedia = new HashSet<>();
    /**
     * Messages sent from this client that the server has not yet returned in a refreshed list.
     * Copy-on-write, as buildSortKey iterates it from future callbacks while the client thread may
     * add, replace or remove entries.
     */
    private final List<PendingOutgoingMessage> pendingOutgoingMessages = new CopyOnWriteArrayList<>();

    /**
     * Selection state: at most one of selectedFriendName and selectedGroupId is non-blank, since
     * selectFriend clears the group and selectGroup clears the friend. An empty string means
     * nothing is selected.
     */
    private String selectedFriendName = "";
    private String selectedGroupId = "";
    /**
     * Text of the chat field carried across rebuildWidgets, which discards and recreates the
     * widget.
     */
    private String pendingChatMessage = "";
    private String statusMessage = "";
    private int refreshTicks;
    /**
     * Pixels scrolled up from the newest message; 0 keeps the bottom of the conversation in view.
     * renderChatMessages clamps it to 0..chatScrollMax on every frame.
     */
    private int chatScrollOffset;
    private int chatScrollMax;
    /**
     * Hitboxes rebuilt by each render pass and consulted by handleMouseClicked, so clicks act on
     * what was last drawn; they are emptied whenever no chat is drawn so old targets can't fire.
     */
    private List<LinkHitbox> renderedLinks = List.of();
    private List<InviteHitbox> renderedInvites = List.of();
    private List<VideoControlHitbox> renderedVideoControls = List.of();
    /**
     * Seek bar being dragged, set on click and cleared on release; while it is set, each drag
     * event seeks the same player even if the cursor leaves the bar.
     */
    private VideoControlHitbox draggingVideoSeek;
    /**
     * Geometry of the chat scrollbar from the last render, or null when the content fits and no
     * scrollbar is drawn; click and drag handling need it to be non-null.
     */
    private ScrollbarState chatScrollbarState;
    private boolean draggingChatScrollbar;
    /**
     * Distance in pixels from the thumb top to the cursor at grab time, subtracted while dragging
     * so the thumb doesn't jump under the cursor.
     */
    private int chatScrollbarGrabOffset;
    /**
     * Unlike chatScrollOffset this counts whole rows: it is the index of the first sidebar entry
     * drawn.
     */
    private int friendScrollOffset;
    private ScrollbarState friendScrollbarState;
    private boolean draggingFriendScrollbar;
    private int friendScrollbarGrabOffset;
    private List<SidebarRowHitbox> renderedSidebarRows = List.of();
    // FriendMod presence dropdown
    private SidebarRowHitbox presenceRowHitbox;
    /**
     * Whether the presence option card is open. A left click on the presence row toggles it, key
     * code 256 closes it, and left clicks that reach the dropdown check in handleMouseClicked
     * close it.
     */
    private boolean presenceDropdownOpen;
    /**
     * Option hitboxes from the last frame the dropdown was drawn; emptied at the start of every
     * renderPresenceDropdown call.
     */
    private List<PresenceOptionHitbox> renderedPresenceOptions = List.of();
    /**
     * Bounds of the whole dropdown card, used so a click inside the card that misses every option
     * is still consumed instead of reaching the rows underneath.
     */
    private SidebarRowHitbox presenceCardHitbox;

    /**
     * The parent is returned to by onClose and also shapes the layout: when it is a PauseScreen
     * the presence card and dropdown are hidden and the friend list starts at y 30 instead of 54.
     */
    public FriendModSocialScreen(Screen parent) {
        super(Component.literal("Friends"));
        this.parent = parent;
    }

    /**
     * Runs whenever the screen is initialised, including after a resize, so every init rebuilds
     * widgets for the current selection and starts a fresh reload. Widgets come first so chatField
     * exists before any reload callback or selection touches it.
     */
    @Override
    protected void init() {
        super.init();
        rebuildWidgets();
        reloadAll();
    }

    /**
     * Auto-refresh timer; it only advances while this screen receives ticks.
     */
    @Override
    public void tick() {
        refreshTicks++;
        if (refreshTicks >= AUTO_REFRESH_TICKS) {
            refreshTicks = 0;
            reloadAll();
        }
    }

    /**
     * Returning false keeps a singleplayer game running behind the screen instead of pausing it.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Video playback is stopped before switching back to the parent so no player keeps running
     * after the screen is left.
     */
    @Override
    public void onClose() {
        closeChatVideoPlayers();
        if (minecraft != null) {
            MinecraftCompat.setScreen(minecraft, parent);
        }
    }

    /**
     * First pauses whatever player ChatVideoPlayer tracks as active, then closes every video
     * player cached by this screen; image-only entries have no video and are skipped.
     */
    private void closeChatVideoPlayers() {
        ChatVideoPlayer.pauseActive();
        for (EmbeddedMediaTexture texture : resolvedChatMedia.values()) {
            if (texture.video() != null) {
                texture.video().close(minecraft);
            }
        }
    }

    /**
     * Draw order matters: flat background, then widgets via super, then renderForeground last, so
     * sidebar rows, chat bubbles and the presence dropdown are painted over the buttons.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        Draw draw = new Draw(graphics);
        // Flat Essential-style canvas behind everything.
        draw.fill(0, 0, width, height, EssentialPalette.GUI_BACKGROUND);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        renderForeground(draw, mouseX, mouseY, delta);
    }

    /**
     * Chat area bounds here (left rightLeft - 4, top 52, right width - 12, bottom height - 54)
     * must stay in step with isWithinChatArea, which repeats them for mouse handling. With nothing
     * selected it clears every chat hitbox and draws the empty state; otherwise it draws the
     * header, then either the no-messages hint or the bubbles.
     */
    private void renderForeground(Draw context, int mouseX, int mouseY, float delta) {
        int dividerX = LEFT_PANE_WIDTH;
        int rightLeft = dividerX + 16;
        int chatAreaTop = 52;
        int chatAreaBottom = height - 54;
        int chatAreaLeft = rightLeft - 4;
        int chatAreaRight = width - 12;
        BackendClient.FriendResult selectedFriend = selectedFriend();

        // Sidebar pane.
        Ui.dividerV(context, dividerX, 0, height);

        // Sidebar header.
        context.pushScale(SIDEBAR_TITLE_SCALE);
        // Coordinates are divided by the scale so that after pushScale(1.3) the title lands at
        // (12, 10) in screen pixels.
        context.text(font, title, Math.round(12f / SIDEBAR_TITLE_SCALE),
                Math.round(10f / SIDEBAR_TITLE_SCALE), EssentialPalette.TEXT_HIGHLIGHT);
        context.pop();

        // Friend rows.
        renderSidebar(context, mouseX, mouseY);
        renderAddFriendsBadge(context);

        // Status line (error/confirm).
        if (!statusMessage.isBlank()) {
            context.text(font, Component.literal(statusMessage), 12, height - 14, EssentialPalette.TEXT_MID_GRAY);
        }

        // A friend name that is selected but missing from the loaded list counts as no selection
        // here, which also resets all chat hitboxes and the scroll range.
        BackendClient.GroupResult selectedGroup = selectedGroup();
        if (selectedFriend == null && selectedGroup == null) {
            renderedLinks = List.of();
            renderedInvites = List.of();
            renderedVideoControls = List.of();
            chatScrollMax = 0;
            chatScrollbarState = null;
            // Essential-style empty state.
            int heroX = rightLeft + (chatAreaRight - rightLeft) / 2;
            int heroY = (chatAreaTop + chatAreaBottom) / 2 - 22;
            context.pushScale(1.5f);
            context.centeredText(font, title, Math.round(heroX / 1.5f), Math.round(heroY / 1.5f), EssentialPalette.TEXT_HIGHLIGHT);
            context.pop();
            context.centeredText(font, Component.literal("Select a friend or group to start chatting."), heroX, heroY + 18, EssentialPalette.TEXT_MID_GRAY);
            context.centeredText(font, Component.literal("Add friends with the button at the bottom left."), heroX, heroY + 30, EssentialPalette.TEXT_MID_DARK);
            return;
        }

        // A selected group takes precedence; otherwise selectedFriend is non-null here because the
        // case where both are null returned above.
        String headerName = selectedGroup != null ? selectedGroup.name() : selectedFriend.playerName();
        // Header name is rendered scaled; clip to a measured on-screen width that already accounts for the 1.3 scale.
        String clippedHeader = Ui.clipped(font, headerName, (int) ((chatAreaRight - rightLeft - 180) / 1.3f));
        context.pushScale(1.3f);
        context.text(font, Component.literal(clippedHeader), Math.round(rightLeft / 1.3f), Math.round(9f / 1.3f),
                EssentialPalette.TEXT_HIGHLIGHT);
        context.pop();
        if (selectedGroup != null) {
            int memberCount = selectedGroup.memberNames().size();
            // For example three members produce '3 members  ·  ' followed by the member names
            // clipped to the header width less 190 px.
            String memberLine = memberCount + " member" + (memberCount == 1 ? "" : "s")
                    + "  \u00B7  " + Ui.clipped(font, String.join(", ", selectedGroup.memberNames()), chatAreaRight - rightLeft - 190);
            context.text(font, Component.literal(memberLine), rightLeft, 30, EssentialPalette.TEXT_MID_GRAY);
        } else {
            // The status text is drawn in its status colour, and the activity text, when not
            // blank, starts 6 px after the measured width of the status text.
            String statusLine = formatPresenceLabel(selectedFriend.status());
            context.text(font, Component.literal(statusLine), rightLeft, 30,
                    EssentialPalette.statusColor(selectedFriend.status()));
            String hostLine = selectedFriendActivityLabel(selectedFriend);
            if (!hostLine.isBlank()) {
                context.text(font, Component.literal("\u00B7 " + Ui.clipped(font, hostLine, chatAreaRight - rightLeft - 190)),
                        rightLeft + font.width(statusLine) + 6, 30, EssentialPalette.TEXT_MID_GRAY);
            }
        }
        // Header underline.
        Ui.dividerH(context, rightLeft - 4, 44, chatAreaRight - rightLeft + 4);

        // Chat canvas.
        Ui.roundedRect(context, chatAreaLeft, chatAreaTop, chatAreaRight - chatAreaLeft,
                chatAreaBottom - chatAreaTop, 4, EssentialPalette.INPUT_BACKGROUND);

        // Pending outgoing messages count as displayed messages, so the first message of a new
        // chat appears at once even while chatMessages is still empty.
        if (collectDisplayedMessages(selectedFriend).isEmpty()) {
            renderedLinks = List.of();
            renderedInvites = List.of();
            renderedVideoControls = List.of();
            chatScrollMax = 0;
            chatScrollbarState = null;
            context.centeredText(font, Component.literal("No messages yet \u2014 say hi!"),
                    rightLeft + (chatAreaRight - rightLeft) / 2, (chatAreaTop + chatAreaBottom) / 2 - 4,
                    EssentialPalette.TEXT_MID_GRAY);
        } else {
            renderChatMessages(context, mouseX, mouseY, selectedFriend, chatAreaLeft, chatAreaTop, chatAreaRight, chatAreaBottom);
        }
    }

    /**
     * Draws the presence card unless the parent is the pause screen, then the visible slice of
     * sidebar entries under a scissor, then the scrollbar and finally the dropdown, which comes
     * last so it overlaps the rows it covers. Sidebar hitboxes are rebuilt from scratch on each
     * call.
     */
    private void renderSidebar(Draw context, int mouseX, int mouseY) {
        List<SidebarRowHitbox> hitboxes = new ArrayList<>();
        // The friend list scrolls under a fixed presence card.
        presenceRowHitbox = null;
        // Presence card (hidden when opened from the pause screen).
        if (!isPauseScreenParent()) {
            // The card sits at y 30, which is why friendListTop returns 54 when it is shown and 30
            // when it is hidden.
            int rowX = SIDEBAR_PAD;
            int rowY = 30;
            int rowWidth = LEFT_PANE_WIDTH - SIDEBAR_PAD * 2;
            boolean hovered = mouseX >= rowX && mouseX <= rowX + rowWidth && mouseY >= rowY
                    && mouseY <= rowY + PRESENCE_ROW_HEIGHT;
            Ui.roundedRect(context, rowX, rowY, rowWidth, PRESENCE_ROW_HEIGHT, 3,
                    hovered ? EssentialPalette.COMPONENT_HIGHLIGHT : EssentialPalette.COMPONENT_BACKGROUND);
            SocialManager.PresenceMode mode = socialManager.currentPresenceMode();
            Ui.statusDot(context, rowX + 5, rowY + 5, presenceModeColor(mode));
            context.text(font, socialManager.presenceButtonLabel(), rowX + 17, rowY + 5, EssentialPalette.TEXT_HIGHLIGHT);
            Ui.chevron(context, rowX + rowWidth - 12, rowY + 7, presenceDropdownOpen, EssentialPalette.TEXT_MID_GRAY);
            presenceRowHitbox = new SidebarRowHitbox(rowX, rowY, rowWidth, PRESENCE_ROW_HEIGHT, null, true);
        }

        // Scrollable friend/group list, masked below the card so rows can't bleed into it.
        int listTop = friendListTop();
        int listBottom = friendListBottom();
        // Rows narrow by 8 px only when a scrollbar will be drawn, leaving room for its track at
        // the pane's right edge.
        int listWidth = LEFT_PANE_WIDTH - SIDEBAR_PAD * 2 - (friendScrollMax() > 0 ? 8 : 0);
        List<SidebarEntry> entries = sidebarEntries();
        int start = friendScrollOffset;
        // One extra row past the visible count is drawn so a partly visible row appears at the
        // bottom. With listTop 54 and listBottom 368 the visible rows are (368 - 54) / 30 = 10, so
        // up to 11 entries are drawn.
        int end = Math.min(entries.size(), start + friendListVisibleRows() + 1);
        // Clip the row area with a hard scissor so rows can't bleed behind the card.
        context.enableScissor(0, listTop - 1, LEFT_PANE_WIDTH, listBottom + 1);
        if (entries.isEmpty()) {
            context.text(font, Component.literal("No friends yet."), SIDEBAR_PAD + 4, listTop + 6,
                    EssentialPalette.TEXT_MID_GRAY);
        }
        for (int index = start; index < end; index++) {
            SidebarEntry entry = entries.get(index);
            int rowY = listTop + (index - start) * FRIEND_ROW_HEIGHT;
            // Only fully visible rows are clickable; partial rows are still drawn under the scissor.
            if (rowY + FRIEND_ROW_HEIGHT - 2 <= listBottom && rowY >= listTop) {
                hitboxes.add(new SidebarRowHitbox(SIDEBAR_PAD, rowY, listWidth, FRIEND_ROW_HEIGHT - 2, entry, false));
            }
            renderSidebarRow(context, entry, SIDEBAR_PAD, rowY, listWidth, mouseX, mouseY);
        }
        context.disableScissor();
        // Assigned only after the loop, so click handling never sees a half-built list.
        renderedSidebarRows = hitboxes;
        renderFriendScrollbar(context, mouseX, mouseY);
        renderPresenceDropdown(context, mouseX, mouseY);
    }

    /**
     * Opens below the presence row at y 52. The card holds one 18 px item per PresenceMode plus 8
     * px of padding; presenceModeColor's switch has no default, so there are exactly five modes
     * and the card is 98 px tall. Both hitbox fields are reset first so a closed dropdown leaves
     * none behind.
     */
    private void renderPresenceDropdown(Draw context, int mouseX, int mouseY) {
        renderedPresenceOptions = List.of();
        presenceCardHitbox = null;
        if (!presenceDropdownOpen || isPauseScreenParent()) {
            return;
        }
        SocialManager.PresenceMode[] modes = SocialManager.PresenceMode.values();
        SocialManager.PresenceMode current = socialManager.currentPresenceMode();
        int cardX = SIDEBAR_PAD;
        int cardY = 30 + PRESENCE_ROW_HEIGHT + 4;
        int cardWidth = LEFT_PANE_WIDTH - SIDEBAR_PAD * 2;
        int itemHeight = PRESENCE_ROW_HEIGHT;
        int cardHeight = modes.length * itemHeight + 8;
        Ui.roundedRect(context, cardX + 1, cardY + 2, cardWidth, cardHeight, 4, 0x99000000); // shadow
        Ui.roundedRect(context, cardX, cardY, cardWidth, cardHeight, 4, EssentialPalette.COMPONENT_BACKGROUND);
        Ui.roundedOutline(context, cardX, cardY, cardWidth, cardHeight, 4, EssentialPalette.LIGHT_DIVIDER);
        presenceCardHitbox = new SidebarRowHitbox(cardX, cardY, cardWidth, cardHeight, null, true);
        List<PresenceOptionHitbox> options = new ArrayList<>();
        for (int i = 0; i < modes.length; i++) {
            SocialManager.PresenceMode mode = modes[i];
            int itemY = cardY + 4 + i * itemHeight;
            // Hover uses itemHeight - 1 as the bottom so two adjacent items never both highlight
            // on their shared boundary pixel.
            boolean hovered = mouseX >= cardX + 2 && mouseX <= cardX + cardWidth - 2
                    && mouseY >= itemY && mouseY <= itemY + itemHeight - 1;
            if (hovered) {
                Ui.roundedRect(context, cardX + 2, itemY, cardWidth - 4, itemHeight, 3, EssentialPalette.COMPONENT_HIGHLIGHT);
            }
            Ui.statusDot(context, cardX + 8, itemY + (itemHeight - 8) / 2, presenceModeColor(mode));
            context.text(font, Component.literal(mode.displayLabel()), cardX + 20, itemY + 5,
                    EssentialPalette.TEXT_HIGHLIGHT);
            // The check mark shows the mode SocialManager currently reports, not the one last
            // clicked, so it follows any change made elsewhere.
            if (mode == current) {
                Ui.check(context, cardX + cardWidth - 15, itemY + 7, EssentialPalette.BLUE);
            }
            options.add(new PresenceOptionHitbox(cardX + 2, itemY, cardWidth - 4, itemHeight, mode));
        }
        renderedPresenceOptions = options;
    }

    /**
     * Chooses the selected, hovered or plain background, then a group avatar or player face, two
     * text lines, an unread dot and the selection accent bar. The avatar is centred vertically:
     * with a 28 px row and an 18 px face it sits 5 px below the row top.
     */
    private void renderSidebarRow(Draw context, SidebarEntry entry, int x, int y, int width, int mouseX, int mouseY) {
        int rowHeight = FRIEND_ROW_HEIGHT - 2;
        boolean selected = entry.selected(selectedFriendName, selectedGroupId);
        boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + rowHeight;

        if (selected) {
            Ui.roundedRect(context, x, y, width, rowHeight, 3, hovered ? EssentialPalette.COMPONENT_SELECTED_HOVER : EssentialPalette.COMPONENT_SELECTED);
        } else if (hovered) {
            Ui.roundedRect(context, x, y, width, rowHeight, 3, EssentialPalette.COMPONENT_HIGHLIGHT);
        }

        int iconX = x + 4;
        int iconY = y + (rowHeight - ROW_AVATAR_SIZE) / 2;
        int textX = iconX + ROW_AVATAR_SIZE + 6;
        // Text stops 12 px short of the row's right edge, leaving space for the unread dot drawn
        // at width - 9.
        int textWidth = x + width - textX - 12;

        boolean unread = socialManager.hasUnreadMessages(entry.conversationKey());

        if (entry.group() != null) {
            int color = GROUP_COLORS[Math.floorMod(entry.group().name().hashCode(), GROUP_COLORS.length)];
            Ui.roundedRect(context, iconX, iconY, ROW_AVATAR_SIZE, ROW_AVATAR_SIZE, 5, color);
            // Blank group names show '?' so substring(0, 1) is never called on an empty string.
            String initial = entry.group().name().isBlank() ? "?" : entry.group().name().substring(0, 1).toUpperCase();
            context.centeredText(font, Component.literal(initial), iconX + ROW_AVATAR_SIZE / 2, iconY + 5, 0xFFFFFFFF);
            context.text(font, Component.literal(Ui.clipped(font, entry.group().name(), textWidth)), textX, y + 4,
                    EssentialPalette.TEXT_HIGHLIGHT);
            int members = entry.group().memberNames().size();
            context.text(font, Component.literal(members + " member" + (members == 1 ? "" : "s")), textX, y + 16,
                    EssentialPalette.TEXT_MID_GRAY);
        } else {
            BackendClient.FriendResult friend = entry.friend();
            // May return a default skin on the first call while the real one downloads; a later
            // frame picks up the cached result.
            PlayerSkin skin = resolveSkinTextures(friend.playerProfileId(), friend.playerName());
            context.playerFace(skin, iconX, iconY, ROW_AVATAR_SIZE);
            Ui.statusDot(context, iconX + ROW_AVATAR_SIZE - 5, iconY + ROW_AVATAR_SIZE - 5,
                    EssentialPalette.statusColor(friend.status()));
            // Offline friends are dimmed unless they have unread messages, so an unread
            // conversation stays bright even when the friend is offline.
            int nameColor = "offline".equalsIgnoreCase(friend.status()) && !unread
                    ? EssentialPalette.TEXT_MID_GRAY : EssentialPalette.TEXT_HIGHLIGHT;
            context.text(font, Component.literal(Ui.clipped(font, friend.playerName(), textWidth)), textX, y + 4, nameColor);
            context.text(font, Component.literal(Ui.clipped(font, friendSubline(friend), textWidth)), textX, y + 16,
                    friendSublineColor(friend));
        }

        // Unread indicator: small accent dot at the right edge.
        if (unread) {
            Ui.circle(context, x + width - 9, y + rowHeight / 2, 3, EssentialPalette.BLUE);
        }
        if (selected) {
            Ui.accentBar(context, x, y, rowHeight);
        }
    }

    private void renderAddFriendsBadge(Draw context) {
        // Count of incoming friend requests from the last reload; nothing is drawn when there are
        // none.
        int pending = friendRequests.size();
        if (pending <= 0) {
            return;
        }
        // The digit is capped at 9, so 12 pending requests still show '9'.
        String count = String.valueOf(Math.min(pending, 9));
        int badgeWidth = 14;
        int buttonAreaWidth = LEFT_PANE_WIDTH - SIDEBAR_PAD * 2;
        int badgeX = SIDEBAR_PAD + buttonAreaWidth - badgeWidth - 6;
        // Aligned with the Add Friends button created in rebuildWidgets at height - 82, shifted 3
        // px down inside it.
        int badgeY = height - 82 + 3;
        Ui.roundedRect(context, badgeX, badgeY, badgeWidth, 12, 6, EssentialPalette.ESSENTIAL_RED);
        context.centeredText(font, Component.literal(count), badgeX + badgeWidth / 2, badgeY + 2, 0xFFFFFFFF);
    }

    /**
     * Priority: any hosted world (join code or address) wins, then a non-blank server name, then
     * the formatted presence status.
     */
    private String friendSubline(BackendClient.FriendResult friend) {
        if (friend.currentWorldJoinCode() != null || friend.currentWorldAddress() != null) {
            return "Hosting a world";
        }
        if (friend.currentServerName() != null && !friend.currentServerName().isBlank()) {
            return "Playing " + friend.currentServerName();
        }
        return formatPresenceLabel(friend.status());
    }

    /**
     * Green in exactly the cases where friendSubline shows an activity; otherwise the presence
     * colour.
     */
    private int friendSublineColor(BackendClient.FriendResult friend) {
        if (friend.currentWorldJoinCode() != null || friend.currentWorldAddress() != null
                || (friend.currentServerName() != null && !friend.currentServerName().isBlank())) {
            return EssentialPalette.GREEN;
        }
        return EssentialPalette.statusColor(friend.status());
    }

    /**
     * A switch expression over the enum with no default, so adding a PresenceMode constant makes
     * this method fail to compile until a colour is chosen for it.
     */
    private static int presenceModeColor(SocialManager.PresenceMode mode) {
        return switch (mode) {
            case ONLINE, AUTO -> EssentialPalette.GREEN;
            case AWAY -> EssentialPalette.BANNER_YELLOW;
            case DO_NOT_DISTURB -> EssentialPalette.ESSENTIAL_RED;
            case INVISIBLE -> EssentialPalette.TEXT_MID_GRAY;
        };
    }

    /**
     * Key code 256 closes an open presence dropdown and is consumed, so the base handler never
     * receives that press; otherwise the chat submit check runs before the default handling.
     */
    @Override
    public boolean keyPressed(KeyEvent keyInput) {
        if (keyInput.key() == 256 && presenceDropdownOpen) {
            presenceDropdownOpen = false;
            return true;
        }
        if (submitChatOnEnter(keyInput.key())) {
            return true;
        }

        return super.keyPressed(keyInput);
    }

    /**
     * Accepts key codes 257 and 335, and only while the chat field has focus, so those keys keep
     * their normal meaning elsewhere on the screen.
     */
    private boolean submitChatOnEnter(int keyCode) {
        if ((keyCode != 257 && keyCode != 335) || chatField == null || !chatField.isFocused()) {
            return false;
        }
        sendChat();
        return true;
    }

    /**
     * The friend list moves one row per wheel event whatever its magnitude; the chat moves 22 px
     * per unit, where a positive amount raises the offset toward older messages, e.g. 1.0 adds 22
     * px, clamped to chatScrollMax. Each area only takes the scroll when it can actually scroll.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isWithinFriendList(mouseX, mouseY) && friendScrollMax() > 0) {
            int delta = verticalAmount > 0 ? -1 : verticalAmount < 0 ? 1 : 0;
            return setFriendScrollOffset(friendScrollOffset + delta);
        }
        if (isWithinChatArea(mouseX, mouseY) && chatScrollMax > 0) {
            chatScrollOffset = clamp(chatScrollOffset + (int) Math.round(verticalAmount * 22.0), 0, chatScrollMax);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * handleMouseClicked already calls super.mouseClicked through the supplier for the left clicks
     * it reaches, so an unhandled left click returns false instead of calling super a second time;
     * other buttons go straight to the default handling.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (handleMouseClicked(click.x(), click.y(), click.button(), () -> super.mouseClicked(click, doubled))) {
            return true;
        }
        return MinecraftCompat.isLeftClick(click.button()) ? false : super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        if (handleMouseDragged(click.x(), click.y())) {
            return true;
        }
        return super.mouseDragged(click, offsetX, offsetY);
    }

    /**
     * Releases at most one drag per event, checked in the same order in which drags are started.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (handleMouseReleased()) {
            return true;
        }
        return super.mouseReleased(click);
    }

    /**
     * The order decides which element wins a click: scrollbar tracks, presence row, open dropdown,
     * sidebar rows, widgets via superClick, then chat content (video controls, invite cards,
     * links), which is only considered inside the chat area. Only left clicks are handled here.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button, BooleanSupplier superClick) {
        if (!MinecraftCompat.isLeftClick(button)) {
            return false;
        }
        if (friendScrollbarState != null && friendScrollbarState.containsTrack(mouseX, mouseY)) {
            draggingFriendScrollbar = true;
            // Grabbing the thumb keeps the cursor's offset within it, while clicking elsewhere on
            // the track centres the thumb on the cursor; either way the scroll position is updated
            // at once.
            friendScrollbarGrabOffset = friendScrollbarState.containsThumb(mouseX, mouseY)
                    ? (int) Math.round(mouseY) - friendScrollbarState.thumbTop() : friendScrollbarState.thumbHeight() / 2;
            updateFriendScrollFromMouse(mouseY);
            return true;
        }
        if (chatScrollbarState != null && chatScrollbarState.containsTrack(mouseX, mouseY)) {
            draggingChatScrollbar = true;
            chatScrollbarGrabOffset = chatScrollbarState.containsThumb(mouseX, mouseY)
                    ? (int) Math.round(mouseY) - chatScrollbarState.thumbTop() : chatScrollbarState.thumbHeight() / 2;
            updateChatScrollFromMouse(mouseY);
            return true;
        }
        // Presence card toggles the dropdown; option rows below.
        if (presenceRowHitbox != null && presenceRowHitbox.contains(mouseX, mouseY)) {
            presenceDropdownOpen = !presenceDropdownOpen;
            return true;
        }
        // Once a click gets here with the dropdown open, the dropdown closes. A click on an option
        // also applies that mode, a click on the card margin is consumed, and any other click
        // falls through to the handlers below.
        if (presenceDropdownOpen) {
            for (PresenceOptionHitbox option : renderedPresenceOptions) {
                if (option.contains(mouseX, mouseY)) {
                    presenceDropdownOpen = false;
                    setPresenceMode(option.mode());
                    return true;
                }
            }
            boolean clickedCard = presenceCardHitbox != null && presenceCardHitbox.contains(mouseX, mouseY);
            presenceDropdownOpen = false; // click-away closes, but still consumes clicks on the card
            if (clickedCard) {
                return true;
            }
        }
        for (SidebarRowHitbox hitbox : renderedSidebarRows) {
            if (hitbox.contains(mouseX, mouseY)) {
                selectSidebarEntry(hitbox.entry());
                return true;
            }
        }
        // Widgets such as buttons and the chat field get the click before chat content is
        // considered.
        if (superClick.getAsBoolean()) {
            return true;
        }
        if (!isWithinChatArea(mouseX, mouseY)) {
            return false;
        }
        // Seek hitboxes start a drag and jump to the clicked ratio; the frame and play-glyph
        // hitboxes toggle playback.
        for (VideoControlHitbox hitbox : renderedVideoControls) {
            if (hitbox.contains(mouseX, mouseY)) {
                if (hitbox.seek()) {
                    draggingVideoSeek = hitbox;
                    hitbox.player().seekToRatio(minecraft, hitbox.ratio(mouseX));
                } else {
                    hitbox.player().toggle(minecraft);
                }
                return true;
            }
        }
        for (InviteHitbox hitbox : renderedInvites) {
            if (hitbox.contains(mouseX, mouseY)) {
                // World invites join by code and server invites by address. A server invite
                // without an address does nothing but still consumes the click. Progress and
                // errors arrive through updateStatus.
                if ("world".equals(hitbox.inviteType())) {
                    sessionController.beginJoinFlow(minecraft, hitbox.joinCode(), this::updateStatus);
                } else if (hitbox.serverAddress() != null) {
                    sessionController.beginJoinServerFlow(minecraft, hitbox.serverName(), hitbox.serverAddress(), this::updateStatus);
                }
                return true;
            }
        }
        for (LinkHitbox hitbox : renderedLinks) {
            if (hitbox.contains(mouseX, mouseY)) {
                MinecraftCompat.openUri(hitbox.uri());
                return true;
            }
        }
        return false;
    }

    /**
     * Scrollbar drags take priority over a seek drag, matching the order in which
     * handleMouseClicked starts them.
     */
    private boolean handleMouseDragged(double mouseX, double mouseY) {
        if (draggingFriendScrollbar && friendScrollbarState != null) {
            updateFriendScrollFromMouse(mouseY);
            return true;
        }
        if (draggingChatScrollbar && chatScrollbarState != null) {
            updateChatScrollFromMouse(mouseY);
            return true;
        }
        if (draggingVideoSeek != null) {
            draggingVideoSeek.player().seekToRatio(minecraft, draggingVideoSeek.ratio(mouseX));
            return true;
        }
        return false;
    }

    private boolean handleMouseReleased() {
        if (draggingFriendScrollbar) {
            draggingFriendScrollbar = false;
            return true;
        }
        if (draggingChatScrollbar) {
            draggingChatScrollbar = false;
            return true;
        }
        if (draggingVideoSeek != null) {
            draggingVideoSeek = null;
            return true;
        }
        return false;
    }

    /**
     * Captures focus, cursor and text from the old chat field before clearWidgets, then recreates
     * every widget. These are header action buttons for the current selection, laid out right to
     * left from width - 12, the bottom-left sidebar buttons and the chat input. It is called after
     * every data change, so the buttons shown always follow the latest friend and group data.
     */
    @Override
    protected void rebuildWidgets() {
        boolean chatFocused = chatField != null && chatField.isFocused();
        int chatCursor = chatField != null ? chatField.getCursorPosition() : 0;
        if (chatField != null) {
            pendingChatMessage = chatField.getValue();
        }
        clearWidgets();

        int dividerX = LEFT_PANE_WIDTH;
        int rightLeft = dividerX + 16;
        BackendClient.FriendResult selectedFriend = selectedFriend();

        int sidebarWidth = LEFT_PANE_WIDTH - SIDEBAR_PAD * 2;   // sidebar button area width
        // Groups get Leave and Add, plus Invite when there is a hosted world or remote server to
        // invite to.
        if (selectedGroup() != null) {
            int actionRight = width - 12;
            actionRight = addActionButton(actionRight, 58, "Leave", UiButton.Variant.OUTLINE_RED, button -> leaveSelectedGroup());
            actionRight = addActionButton(actionRight, 46, "Add", UiButton.Variant.SECONDARY, button -> promptAddGroupMember());
            if (canSendInvite()) {
                addActionButton(actionRight, 66, "Invite", UiButton.Variant.OUTLINE_BLUE, button -> sendInvite());
            }
        } else if (selectedFriend != null) {
            boolean canInvite = canSendInvite();
            // Join appears when the friend has any of a world join code, a server address or a
            // world address; joinFriend decides which flow to use.
            boolean canJoin = selectedFriend.currentWorldJoinCode() != null
                    || selectedFriend.currentServerAddress() != null
                    || selectedFriend.currentWorldAddress() != null;
            int actionRight = width - 12;
            actionRight = addActionButton(actionRight, 70, "Unfriend", UiButton.Variant.OUTLINE_RED, button -> unfriendSelected());
            if (canInvite) {
                actionRight = addActionButton(actionRight, 66, "Invite", UiButton.Variant.SECONDARY, button -> sendInvite());
            }
            if (canJoin) {
                addActionButton(actionRight, 66, "Join", UiButton.Variant.PRIMARY, button -> joinFriend(selectedFriend));
            }
        }

        // Clamp the friend-list scroll to the current number of entries.
        clampFriendScroll();

        // --- Bottom-left sidebar buttons ---
        addRenderableWidget(new UiButton(SIDEBAR_PAD, height - 104, sidebarWidth, 18, Component.literal("New Group"),
                UiButton.Variant.SECONDARY,
                button -> MinecraftCompat.setScreen(minecraft, new FriendModGroupCreateScreen(this, friends))));
        // The pending-request badge in renderAddFriendsBadge is positioned against this button's y
        // of height - 82.
        addRenderableWidget(new UiButton(SIDEBAR_PAD, height - 82, sidebarWidth, 18, Component.literal("Add Friends"),
                UiButton.Variant.PRIMARY,
                button -> MinecraftCompat.setScreen(minecraft, new FriendRequestsScreen(this))));

        // "Options" + "Back" row beneath the friend buttons.
        addRenderableWidget(new UiButton(SIDEBAR_PAD, height - 56, sidebarWidth / 2 - 3, 18,
                Component.literal("Options"), UiButton.Variant.SECONDARY,
                button -> MinecraftCompat.setScreen(minecraft, new FriendModOptionsScreen(this))));
        addRenderableWidget(new UiButton(SIDEBAR_PAD + sidebarWidth / 2 + 3, height - 56, sidebarWidth / 2 - 3, 18,
                Component.literal("Back"), UiButton.Variant.OUTLINE,
                button -> onClose()));

        // Chat input & send button.
        chatField = addRenderableWidget(new UiEditBox(font, rightLeft, height - 40, width - rightLeft - 78, 20, Component.literal("Message")));
        // The 200-character field limit also caps what sendChat can send.
        chatField.setMaxLength(200);
        chatField.setPlaceholder("Type a message...");
        chatField.setValue(pendingChatMessage);
        // The cursor is clamped to the restored text, e.g. a saved cursor of 12 with restored text
        // 'hi' becomes 2.
        chatField.moveCursorTo(Math.min(chatCursor, pendingChatMessage.length()), false);
        addRenderableWidget(new UiButton(width - 62, height - 40, 54, 20, Component.literal("Send"), UiButton.Variant.PRIMARY, button -> sendChat()));
        // Focus is restored only if the old field had it, so typing continues across a refresh
        // without taking focus otherwise.
        if (chatFocused) {
            setFocused(chatField);
        }
    }

    /**
     * Places a button whose right edge is at right and returns the next right edge with a 6 px
     * gap: right 500 and width 70 give a button from 430 to 500 and return 424.
     */
    private int addActionButton(int right, int width, String label, UiButton.Variant variant, UiButton.OnPress onPress) {
        addRenderableWidget(new UiButton(right - width, 11, width, 18, Component.literal(label), variant, onPress));
        return right - width - 6;
    }

    /**
     * Starts three requests in parallel (friends with their chats, friend requests, groups) and
     * applies all results together on the client thread. If any of them fails, only the status
     * line changes and the previous data stays on screen. Nothing happens while the screen has no
     * client.
     */
    private void reloadAll() {
        if (minecraft == null) {
            return;
        }

        // The chat is taken from this refresh only while the same conversation stays selected.
        String refreshedConversationKey = viewedConversationKey();
        CompletableFuture<FriendRefreshResult> friendsFuture = socialManager.getFriends(minecraft)
                .thenCompose(this::loadFriendRefreshResult);
        CompletableFuture<List<BackendClient.FriendRequestResult>> requestsFuture = socialManager.getFriendRequests(minecraft);
        CompletableFuture<List<BackendClient.GroupResult>> groupsFuture = socialManager.getGroups(minecraft);

        CompletableFuture.allOf(friendsFuture, requestsFuture, groupsFuture).whenComplete((ignored, throwable) -> minecraft.execute(() -> {
            if (throwable != null) {
                statusMessage = formatError("refresh friends", throwable);
                return;
            }

            // join() cannot throw here because allOf completed without an exception, so every
            // input completed normally.
            FriendRefreshResult refreshResult = friendsFuture.join();
            friends = refreshResult.friends();
            groups = groupsFuture.join();
            socialManager.rememberGroups(groups);
            friendRequests = requestsFuture.join();
            if (refreshedConversationKey.equals(viewedConversationKey())) {
                chatMessages = refreshResult.selectedChatMessages();
            }
            // Pending sends whose server id now appears in the list are dropped, so delivered
            // messages are not shown twice.
            pruneDeliveredPendingMessages(chatMessages);
            String conversationKey = viewedConversationKey();
            // Marking as read needs both a selection and at least one message.
            if (!conversationKey.isBlank() && !chatMessages.isEmpty()) {
                socialManager.markConversationRead(conversationKey, chatMessages);
            }
            // A selected friend who is no longer in the list is deselected and the chat cleared; a
            // vanished group is deselected too, its chat cleared only when no friend is selected.
            if (!selectedFriendName.isBlank()
                    && friends.stream().noneMatch(friend -> friend.playerName().equalsIgnoreCase(selectedFriendName))) {
                selectedFriendName = "";
                chatMessages = List.of();
            }
            if (!selectedGroupId.isBlank()
                    && groups.stream().noneMatch(group -> group.groupId().equals(selectedGroupId))) {
                selectedGroupId = "";
                if (selectedFriendName.isBlank()) {
                    chatMessages = List.of();
                }
            }
            statusMessage = "";
            // Rebuilt last so the action buttons reflect the new selection and friend data.
            rebuildWidgets();
        }));
    }

    private void selectSidebarEntry(SidebarEntry entry) {
        if (entry.group() != null) {
            selectGroup(entry.group());
        } else {
            selectFriend(entry.friend().playerName());
        }
    }

    /**
     * Switches to the group at once, clearing the typed text and the scroll, then loads its
     * messages. A reply arriving after the user picked something else is dropped by comparing
     * group ids.
     */
    private void selectGroup(BackendClient.GroupResult group) {
        selectedGroupId = group.groupId();
        selectedFriendName = "";
        statusMessage = "";
        pendingChatMessage = "";
        chatField.setValue("");
        chatScrollOffset = 0;
        if (minecraft == null) {
            return;
        }

        socialManager.getGroupMessages(minecraft, group.groupId()).whenComplete((messages, throwable) -> minecraft.execute(() -> {
            if (!group.groupId().equals(selectedGroupId)) {
                return;
            }
            if (throwable != null) {
                statusMessage = formatError("load chat", throwable);
                return;
            }

            chatMessages = messages;
            pruneDeliveredPendingMessages(messages);
            socialManager.markConversationRead(group.conversationKey(), messages);
            statusMessage = "";
            rebuildWidgets();
        }));
    }

    /**
     * Same flow as selectGroup, for a friend. The stale-reply check uses exact string equality
     * with the name passed in, while other lookups of the friend ignore case.
     */
    private void selectFriend(String friendName) {
        selectedFriendName = friendName;
        selectedGroupId = "";
        statusMessage = "";
        pendingChatMessage = "";
        chatField.setValue("");
        chatScrollOffset = 0;
        if (minecraft == null) {
            return;
        }

        socialManager.getChatMessages(minecraft, friendName).whenComplete((messages, throwable) -> minecraft.execute(() -> {
            if (!friendName.equals(selectedFriendName)) {
                return;
            }
            if (throwable != null) {
                statusMessage = formatError("load chat", throwable);
                return;
            }

            chatMessages = messages;
            pruneDeliveredPendingMessages(messages);
            socialManager.markConversationRead(friendName, messages);
            statusMessage = "";
            rebuildWidgets();
        }));
    }

    /**
     * Validates the selection and the trimmed text, clears the input and scroll, then hands group
     * messages to sendGroupChat. For a friend it shows the message at once as a pending entry,
     * re-sorts the sidebar so this friend moves up, and sends; on failure the entry is removed and
     * the text is put back into the field.
     */
    private void sendChat() {
        if (minecraft == null || chatField == null) {
            return;
        }
        if (selectedFriendName.isBlank() && selectedGroupId.isBlank()) {
            statusMessage = "Select a friend or group first.";
            return;
        }

        String message = chatField.getValue().trim();
        if (message.isBlank()) {
            statusMessage = "Type a chat message first.";
            return;
        }

        pendingChatMessage = "";
        chatField.setValue("");
        chatScrollOffset = 0;
        if (!selectedGroupId.isBlank()) {
            sendGroupChat(message);
            return;
        }

        String friendName = selectedFriendName;
        // localId is the System.nanoTime value at send time and is the only identity sameMessage
        // uses; createdAt is the local send time, used for sorting until the server's value
        // replaces it.
        PendingOutgoingMessage pendingMessage =
                new PendingOutgoingMessage(
                        String.valueOf(System.nanoTime()),
                        currentClientProfileId(),
                        currentClientPlayerName(),
                        friendName,
                        message,
                        true,
                        null,
                        null,
                        null,
                        Instant.now().toString(),
                        null
                );
        pendingOutgoingMessages.add(pendingMessage);
        sortFriendsByConversation(List.of(new FriendConversation(friendName, chatMessages)));
        rebuildWidgets();
        socialManager.sendChatMessage(minecraft, friendName, message).whenComplete((sent, throwable) -> minecraft.execute(() -> {
            if (throwable != null) {
                // Removing the entry before re-sorting lets this friend fall back to the position
                // its real messages give it.
                pendingOutgoingMessages.removeIf(existing -> existing.sameMessage(pendingMessage));
                sortFriendsByConversation(List.of(new FriendConversation(friendName, chatMessages)));
                rebuildWidgets();
                pendingChatMessage = message;
                chatField.setValue(message);
                statusMessage = formatError("send chat", throwable);
                return;
            }

            // The entry stays in the pending list but now carries the server id and timestamps;
            // its pending flag becomes the server's queued flag, so a queued message keeps the
            // pending style while a delivered one looks sent.
            PendingOutgoingMessage serverTrackedMessage = pendingMessage.withServerState(
                    sent.messageId(),
                    sent.media(),
                    sent.invite(),
                    sent.queued(),
                    sent.createdAt(),
                    sent.dispatchAt()
            );
            replacePendingMessage(pendingMessage, serverTrackedMessage);
            statusMessage = "";
            sortFriendsByConversation(List.of(new FriendConversation(friendName, chatMessages)));
            rebuildWidgets();

            // Delivered messages are fetched again so the server copy replaces the local entry
            // through pruneDeliveredPendingMessages; queued messages stay pending until a later
            // fetch returns them.
            if (!sent.queued()) {
                socialManager.getChatMessages(minecraft, friendName).whenComplete((messages, refreshThrowable) -> minecraft.execute(() -> {
                    if (refreshThrowable != null) {
                        statusMessage = formatError("refresh chat", refreshThrowable);
                        return;
                    }
                    pruneDeliveredPendingMessages(messages);
                    // The chat is only replaced if the user is still viewing this friend, compared
                    // case-insensitively after trimming.
                    if (normalizeName(friendName).equals(normalizeName(selectedFriendName))) {
                        chatMessages = messages;
                    }
                    sortFriendsByConversation(List.of(new FriendConversation(friendName, messages)));
                }));
            }
        }));
    }

    /**
     * A hosted world session is preferred; otherwise the current remote server is offered, and
     * with neither the status line reports the world as unavailable. Group selections go to
     * sendGroupInvite instead.
     */
    private void sendInvite() {
        if (minecraft == null) {
            return;
        }
        if (selectedFriendName.isBlank() && selectedGroupId.isBlank()) {
            return;
        }
        if (!selectedGroupId.isBlank()) {
            sendGroupInvite();
            return;
        }

        String friendName = selectedFriendName;
        CompletableFuture<BackendClient.ChatMessageResult> inviteFuture;
        WorldSessionController.ActiveInvite activeInvite = sessionController.activeInvite();
        if (activeInvite != null) {
            inviteFuture = socialManager.sendWorldInvite(minecraft, friendName, activeInvite.sessionId());
        } else {
            ServerInviteTarget server = currentServerInviteTarget();
            if (server == null || server.address() == null || server.address().isBlank()) {
                statusMessage = "That world is unavailable right now";
                return;
            }
            inviteFuture = socialManager.sendServerInvite(minecraft, friendName, server.name(), server.address());
        }
        inviteFuture.whenComplete((message, throwable) -> minecraft.execute(() -> {
            if (throwable != null) {
                statusMessage = formatError("send invite", throwable);
                return;
            }
            statusMessage = "";
            // The chat is reloaded only when the returned message is addressed to the friend the
            // invite was sent to, after normalising both names.
            if (normalizeName(friendName).equals(normalizeName(message.toPlayerName()))) {
                socialManager.getChatMessages(minecraft, friendName).whenComplete((messages, refreshThrowable) -> minecraft.execute(() -> {
                    if (refreshThrowable != null) {
                        statusMessage = formatError("refresh chat", refreshThrowable);
                        return;
                    }
                    chatMessages = messages;
                    sortFriendsByConversation(List.of(new FriendConversation(friendName, messages)));
                    rebuildWidgets();
                }));
            }
        }));
    }

    /**
     * Chooses a join path in a fixed order: a world with both a session id and an address uses the
     * friend flow, then a server address, then a join code. A friend with a world address but no
     * session id gets the 'unavailable' message; one with none of these gets the 'not hosting'
     * message.
     */
    private void joinFriend(BackendClient.FriendResult friend) {
        if (friend.currentWorldSessionId() != null && friend.currentWorldAddress() != null) {
            sessionController.beginJoinFriendFlow(minecraft, friend.currentWorldSessionId(), friend.playerName(), this::updateStatus);
            return;
        }
        if (friend.currentServerAddress() != null) {
            sessionController.beginJoinServerFlow(minecraft, friend.currentServerName(), friend.currentServerAddress(), this::updateStatus);
            return;
        }
        if (friend.currentWorldJoinCode() != null) {
            sessionController.beginJoinFlow(minecraft, friend.currentWorldJoinCode(), this::updateStatus);
            return;
        }
        if (friend.currentWorldAddress() == null) {
            statusMessage = "That friend is not hosting a world.";
            return;
        }

        statusMessage = "That friend is unavailable right now.";
    }

    /**
     * On success the selection and chat are cleared and a full reload rebuilds the sidebar and
     * buttons.
     */
    private void unfriendSelected() {
        BackendClient.FriendResult selectedFriend = selectedFriend();
        if (selectedFriend == null || minecraft == null) {
            return;
        }

        socialManager.unfriend(minecraft, selectedFriend.playerName()).whenComplete((ignored, throwable) -> minecraft.execute(() -> {
            if (throwable != null) {
                statusMessage = formatError("unfriend", throwable);
                return;
            }

            selectedFriendName = "";
            chatMessages = List.of();
            statusMessage = "";
            reloadAll();
        }));
    }

    /**
     * Passed to WorldSessionController as the status callback of the join flows.
     */
    private void updateStatus(String status) {
        statusMessage = status;
    }

    /**
     * Only updates SocialManager and the status line; the presence row and the dropdown check mark
     * read the new mode on the next frame.
     */
    private void setPresenceMode(SocialManager.PresenceMode mode) {
        socialManager.setPresenceMode(mode);
        statusMessage = "Status set to " + mode.displayLabel() + ".";
    }

    private boolean isPauseScreenParent() {
        return parent instanceof PauseScreen;
    }

    /**
     * Looked up case-insensitively among the loaded friends on each call; null until a friend list
     * containing that name has been loaded.
     */
    private BackendClient.FriendResult selectedFriend() {
        if (selectedFriendName.isBlank()) {
            return null;
        }
        return friends.stream()
                .filter(friend -> friend.playerName().equalsIgnoreCase(selectedFriendName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns exactly viewedConversationKey, so while a group is selected the result is the
     * group's conversation key rather than a player name.
     */
    public String viewedFriendName() {
        return viewedConversationKey();
    }

    /**
     * The group key from SocialManager when a group is selected, else the selected friend's name
     * as stored, or an empty string when nothing is selected.
     */
    public String viewedConversationKey() {
        if (!selectedGroupId.isBlank()) {
            return SocialManager.groupConversationKey(selectedGroupId);
        }
        return selectedFriendName;
    }

    private BackendClient.GroupResult selectedGroup() {
        if (selectedGroupId.isBlank()) {
            return null;
        }
        return groups.stream()
                .filter(group -> group.groupId().equals(selectedGroupId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Friends come first in their current order, which refreshes sort by recent activity, then
     * groups in the order the server returned; scroll bounds and sidebar hitboxes all index into
     * this list.
     */
    private List<SidebarEntry> sidebarEntries() {
        List<SidebarEntry> entries = new ArrayList<>();
        for (BackendClient.FriendResult friend : friends) {
            entries.add(SidebarEntry.friend(friend));
        }
        for (BackendClient.GroupResult group : groups) {
            entries.add(SidebarEntry.group(group));
        }
        return entries;
    }

    /**
     * Works like a friend send, but the pending entry stores the group's conversation key in its
     * friendName slot so collectDisplayedMessages matches it against viewedConversationKey. The
     * sidebar is not re-sorted for groups. After a successful send the group chat is always
     * fetched again, whether or not the message was queued.
     */
    private void sendGroupChat(String message) {
        String groupId = selectedGroupId;
        String conversationKey = SocialManager.groupConversationKey(groupId);
        PendingOutgoingMessage pendingMessage = new PendingOutgoingMessage(
                String.valueOf(System.nanoTime()),
                currentClientProfileId(),
                currentClientPlayerName(),
                conversationKey,
                message,
                true,
                null,
                null,
                null,
                Instant.now().toString(),
                null
        );
        pendingOutgoingMessages.add(pendingMessage);
        rebuildWidgets();
        socialManager.sendGroupMessage(minecraft, groupId, message).whenComplete((sent, throwable) -> minecraft.execute(() -> {
            if (throwable != null) {
                pendingOutgoingMessages.removeIf(existing -> existing.sameMessage(pendingMessage));
                rebuildWidgets();
                pendingChatMessage = message;
                chatField.setValue(message);
                statusMessage = formatError("send chat", throwable);
                return;
            }

            replacePendingMessage(pendingMessage, pendingMessage.withServerState(
                    sent.messageId(),
                    sent.media(),
                    sent.invite(),
                    sent.queued(),
                    sent.createdAt(),
                    sent.dispatchAt()
            ));
            statusMessage = "";
            socialManager.getGroupMessages(minecraft, groupId).whenComplete((messages, refreshThrowable) -> minecraft.execute(() -> {
                if (refreshThrowable != null) {
                    statusMessage = formatError("refresh chat", refreshThrowable);
                    return;
                }
                pruneDeliveredPendingMessages(messages);
                // Pruning above runs even when the user has switched away, so delivered messages
                // leave the pending list either way.
                if (groupId.equals(selectedGroupId)) {
                    chatMessages = messages;
                }
                rebuildWidgets();
            }));
        }));
    }

    /**
     * Uses the same target choice as sendInvite, sent to the whole group, followed by a refresh of
     * the group chat that is applied only if the group is still selected.
     */
    private void sendGroupInvite() {
        String groupId = selectedGroupId;
        CompletableFuture<BackendClient.ChatMessageResult> inviteFuture;
        WorldSessionController.ActiveInvite activeInvite = sessionController.activeInvite();
        if (activeInvite != null) {
            inviteFuture = socialManager.sendGroupWorldInvite(minecraft, groupId, activeInvite.sessionId());
        } else {
            ServerInviteTarget server = currentServerInviteTarget();
            if (server == null || server.address() == null || server.address().isBlank()) {
                statusMessage = "That world is unavailable right now";
                return;
            }
            inviteFuture = socialManager.sendGroupServerInvite(minecraft, groupId, server.name(), server.address());
        }
        inviteFuture.whenComplete((message, throwable) -> minecraft.execute(() -> {
            if (throwable != null) {
                statusMessage = formatError("send invite", throwable);
                return;
            }
            statusMessage = "";
            socialManager.getGroupMessages(minecraft, groupId).whenComplete((messages, refreshThrowable) -> minecraft.execute(() -> {
                if (refreshThrowable != null) {
                    statusMessage = formatError("refresh chat", refreshThrowable);
                    return;
                }
                if (groupId.equals(selectedGroupId)) {
                    chatMessages = messages;
                }
                rebuildWidgets();
            }));
        }));
    }

    /**
     * The selection is cleared only after the server confirms, then everything is reloaded.
     */
    private void leaveSelectedGroup() {
        BackendClient.GroupResult group = selectedGroup();
        if (group == null || minecraft == null) {
            return;
        }

        socialManager.leaveGroup(minecraft, group.groupId()).whenComplete((ignored, throwable) -> minecraft.execute(() -> {
            if (throwable != null) {
                statusMessage = formatError("leave group", throwable);
                return;
            }
            selectedGroupId = "";
            chatMessages = List.of();
            reloadAll();
        }));
    }

    /**
     * Opens the group creation screen for this existing group, passing the current friend list as
     * candidates.
     */
    private void promptAddGroupMember() {
        BackendClient.GroupResult group = selectedGroup();
        if (group == null || minecraft == null) {
            return;
        }
        MinecraftCompat.setScreen(minecraft, new FriendModGroupCreateScreen(this, friends, group));
    }

    /**
     * Fetches every friend's conversation in parallel to build the activity sort keys, then sorts
     * the friends and picks the messages for whatever is selected when the results combine. For
     * example three friends and a selected group make four requests. An empty friend list skips
     * sorting and only loads a selected group's chat.
     */
    private CompletableFuture<FriendRefreshResult> loadFriendRefreshResult(List<BackendClient.FriendResult> friends) {
        if (minecraft == null) {
            return CompletableFuture.completedFuture(new FriendRefreshResult(friends, List.of()));
        }
        if (friends.isEmpty()) {
            if (selectedGroupId.isBlank()) {
                return CompletableFuture.completedFuture(new FriendRefreshResult(friends, List.of()));
            }
            return socialManager.getGroupMessages(minecraft, selectedGroupId)
                    .thenApply(messages -> new FriendRefreshResult(friends, messages));
        }

        List<CompletableFuture<FriendConversation>> conversationFutures = friends.stream()
                .map(friend -> socialManager.getChatMessages(minecraft, friend.playerName())
                        .thenApply(messages -> new FriendConversation(friend.playerName(), messages)))
                .toList();

        CompletableFuture<List<BackendClient.ChatMessageResult>> selectedGroupMessages = selectedGroupId.isBlank()
                ? CompletableFuture.completedFuture(List.of())
                : socialManager.getGroupMessages(minecraft, selectedGroupId);

        // allOf waits for all friend chats and thenCombine then joins the group request; a failure
        // in either propagates to reloadAll's error path.
        return CompletableFuture.allOf(conversationFutures.toArray(CompletableFuture[]::new))
                .thenCombine(selectedGroupMessages, (ignored, groupMessages) -> {
                    List<FriendConversation> conversations = conversationFutures.stream()
                            .map(CompletableFuture::join)
                            .toList();
                    // This callback may run off the client thread; it writes only the concurrent
                    // sort-key map, reads the copy-on-write pending list and reads the selection
                    // fields.
                    updateConversationSortKeys(friends, conversations);
                    List<BackendClient.FriendResult> sortedFriends = sortFriendsByActivity(friends);
                    List<BackendClient.ChatMessageResult> selectedMessages;
                    if (!selectedGroupId.isBlank()) {
                        selectedMessages = groupMessages;
                    } else {
                        selectedMessages = conversations.stream()
                                .filter(conversation -> conversation.friendName().equalsIgnoreCase(selectedFriendName))
                                .map(FriendConversation::messages)
                                .findFirst()
                                .orElse(List.of());
                    }
                    return new FriendRefreshResult(sortedFriends, selectedMessages);
                });
    }

    /**
     * Updates keys for the given conversations only and re-sorts the current friend list, so after
     * a send the sidebar order changes before the next full reload.
     */
    private void sortFriendsByConversation(List<FriendConversation> updatedConversations) {
        updateConversationSortKeys(friends, updatedConversations);
        friends = sortFriendsByActivity(friends);
    }

    private List<BackendClient.FriendResult> sortFriendsByActivity(List<BackendClient.FriendResult> friends) {
        return friends.stream()
                .sorted((left, right) -> compareFriends(left, right))
                .toList();
    }

    /**
     * Latest activity is the newest dispatchAt, falling back to createdAt, across the server
     * messages and this friend's pending sends. Times are compared as strings, so the ordering is
     * chronological only when all timestamps share the same format and offset.
     */
    private ConversationSortKey buildSortKey(String friendName, List<BackendClient.ChatMessageResult> messages) {
        String latestActivityAt = "";
        for (BackendClient.ChatMessageResult message : messages) {
            String messageActivityAt = firstNonBlank(message.dispatchAt(), message.createdAt());
            latestActivityAt = laterTimestamp(latestActivityAt, messageActivityAt);
        }

        latestActivityAt = laterTimestamp(latestActivityAt, latestPendingOutgoingActivityAt(friendName));
        return new ConversationSortKey(latestActivityAt);
    }

    /**
     * Drops keys of friends no longer in the list, then overwrites keys for the conversations
     * given; friends not included keep their previous key.
     */
    private void updateConversationSortKeys(
            List<BackendClient.FriendResult> friends,
            List<FriendConversation> conversations
    ) {
        Set<String> activeFriendNames = new HashSet<>();
        for (BackendClient.FriendResult friend : friends) {
            activeFriendNames.add(normalizeName(friend.playerName()));
        }
        conversationSortKeysByFriend.keySet().removeIf(friendName -> !activeFriendNames.contains(friendName));

        for (FriendConversation conversation : conversations) {
            conversationSortKeysByFriend.put(
                    normalizeName(conversation.friendName()),
                    buildSortKey(conversation.friendName(), conversation.messages())
            );
        }
    }

    /**
     * Matches pending entries by normalised name; with none for this friend the result is empty
     * and leaves the key as built from messages.
     */
    private String latestPendingOutgoingActivityAt(String friendName) {
        String normalizedFriendName = normalizeName(friendName);
        String latestActivityAt = "";
        for (PendingOutgoingMessage pendingMessage : pendingOutgoingMessages) {
            if (!normalizeName(pendingMessage.friendName()).equals(normalizedFriendName)) {
                continue;
            }
            latestActivityAt = laterTimestamp(
                    latestActivityAt,
                    firstNonBlank(pendingMessage.dispatchAt(), pendingMessage.createdAt())
            );
        }
        return latestActivityAt;
    }

    /**
     * Blank candidates are ignored and a blank current value is replaced; otherwise the lexically
     * larger string wins, so 'T10:10' beats 'T10:05'.
     */
    private static String laterTimestamp(String current, String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return current;
        }
        if (current == null || current.isBlank()) {
            return candidate;
        }
        return candidate.compareTo(current) > 0 ? candidate : current;
    }

    /**
     * Newest activity comes first because right is compared with left. Friends without a key use
     * the empty timestamp, which sorts below every real one, so they fall to the bottom; ties are
     * ordered by name ignoring case.
     */
    private int compareFriends(BackendClient.FriendResult left, BackendClient.FriendResult right) {
        ConversationSortKey leftKey = conversationSortKeysByFriend.getOrDefault(
                normalizeName(left.playerName()),
                ConversationSortKey.EMPTY
        );
        ConversationSortKey rightKey = conversationSortKeysByFriend.getOrDefault(
                normalizeName(right.playerName()),
                ConversationSortKey.EMPTY
        );

        int activityCompare = rightKey.latestActivityAt().compareTo(leftKey.latestActivityAt());
        if (activityCompare != 0) {
            return activityCompare;
        }
        return left.playerName().compareToIgnoreCase(right.playerName());
    }

    /**
     * The two factory methods each set exactly one of friend and group.
     */
    private record SidebarEntry(BackendClient.FriendResult friend, BackendClient.GroupResult group) {
        private static SidebarEntry friend(BackendClient.FriendResult friend) {
            return new SidebarEntry(friend, null);
        }

        private static SidebarEntry group(BackendClient.GroupResult group) {
            return new SidebarEntry(null, group);
        }

        /**
         * Friend entries use the player name as given and group entries the group's own key; this
         * is what the unread lookup in SocialManager receives.
         */
        private String conversationKey() {
            return group != null ? group.conversationKey() : friend.playerName();
        }

        /**
         * Groups match by exact id and friends by name ignoring case, so each row compares against
         * the field that fits its kind.
         */
        private boolean selected(String friendName, String groupId) {
            if (group != null) {
                return group.groupId().equals(groupId);
            }
            return friend.playerName().equalsIgnoreCase(friendName);
        }
    }

    /**
     * Lays out every displayed message, then draws from the newest upward starting near the bottom
     * of the canvas, skipping bubbles fully outside the area. Link, invite and video hitboxes are
     * collected only for drawn bubbles and replace the previous frame's lists. The scrollbar is
     * drawn last and stored as chatScrollbarState for mouse handling.
     */
    private void renderChatMessages(Draw context, int mouseX, int mouseY, BackendClient.FriendResult selectedFriend, int areaLeft, int areaTop, int areaRight, int areaBottom) {
        // Head columns are reserved on both sides, so bubbles span innerLeft..innerRight and heads
        // sit outside them.
        int innerLeft = areaLeft + CHAT_PADDING + CHAT_HEAD_SIZE + CHAT_HEAD_GAP;
        int innerRight = areaRight - CHAT_PADDING - CHAT_HEAD_SIZE - CHAT_HEAD_GAP - 2;
        int innerWidth = innerRight - innerLeft;
        List<MessageBubbleLayout> layouts = new ArrayList<>();
        int contentHeight = 0;

        List<DisplayedChatMessage> displayedMessages = collectDisplayedMessages(selectedFriend);

        // A message that throws during layout is logged and left out rather than stopping the
        // whole chat from drawing.
        for (DisplayedChatMessage message : displayedMessages) {
            try {
                MessageBubbleLayout layout = buildBubbleLayout(message, innerLeft, innerRight, innerWidth);
                layouts.add(layout);
                contentHeight += layout.height() + CHAT_BUBBLE_SPACING;
            } catch (Exception exception) {
                FriendMod.LOGGER.warn("Failed to layout chat message from {}", message.senderName(), exception);
            }
        }

        if (!layouts.isEmpty()) {
            // Spacing was added after every bubble, so the last one is taken off to get the exact
            // content height.
            contentHeight -= CHAT_BUBBLE_SPACING;
        }

        int viewportHeight = areaBottom - areaTop - 12;
        // The scroll range is how far the content exceeds the visible height, e.g. 900 px of
        // content in a 300 px viewport gives 600.
        chatScrollMax = Math.max(0, contentHeight - viewportHeight);
        chatScrollOffset = clamp(chatScrollOffset, 0, chatScrollMax);
        // Drawing starts 8 px above the bottom, pushed down by the scroll offset, and moves upward
        // bubble by bubble, so offset 0 shows the newest messages and larger offsets reveal older
        // ones.
        int currentY = areaBottom - 8 + chatScrollOffset;
        List<LinkHitbox> linkHitboxes = new ArrayList<>();
        List<InviteHitbox> inviteHitboxes = new ArrayList<>();
        List<VideoControlHitbox> videoHitboxes = new ArrayList<>();
        context.enableScissor(areaLeft, areaTop, areaRight, areaBottom);
        try {
            for (int index = layouts.size() - 1; index >= 0; index--) {
                MessageBubbleLayout layout = layouts.get(index);
                currentY -= layout.height();
                int bubbleTop = currentY;
                int bubbleBottom = bubbleTop + layout.height();

                // Only bubbles touching the area are drawn and given hitboxes; the scissor crops
                // partly visible ones.
                if (bubbleBottom >= areaTop && bubbleTop <= areaBottom) {
                    // Rounded bubbles, colored per sender side.
                    Ui.roundedRect(context, layout.left(), bubbleTop, layout.right() - layout.left(),
                            bubbleBottom - bubbleTop, 3, layout.bubbleColor());
                    int contentY = bubbleTop + CHAT_BUBBLE_PADDING;
                    if (layout.media() != null) {
                        int mediaLeft = layout.left() + CHAT_BUBBLE_PADDING;
                        int mediaTop = contentY;
                        renderEmbeddedMedia(context, layout.media(), mediaLeft, mediaTop);
                        ChatVideoPlayer video = layout.media().video();
                        // Only non-looping videos get interactive hitboxes; looping media gets
                        // none, and other media with a valid original URL becomes a link instead.
                        // The frame and play-glyph hitboxes toggle, the strip hitbox seeks, and
                        // all three carry the bar's left and width for ratio().
                        if (video != null && !video.looping()) {
                            // Media tap toggles play/pause; the seek bar below it scrubs; play glyph at the bottom-left.
                            int videoHeight = layout.media().videoHeight();
                            videoHitboxes.add(new VideoControlHitbox(video, false, mediaLeft, mediaTop,
                                    layout.media().displayWidth(), videoHeight, mediaLeft, layout.media().displayWidth()));
                            int barLeft = mediaLeft + CHAT_VIDEO_PLAY_WIDTH + 2;
                            int barWidth = Math.max(8, layout.media().displayWidth() - CHAT_VIDEO_PLAY_WIDTH - 4);
                            videoHitboxes.add(new VideoControlHitbox(video, true, barLeft,
                                    mediaTop + videoHeight, barWidth, CHAT_VIDEO_CONTROLS_HEIGHT, barLeft, barWidth));
                            videoHitboxes.add(new VideoControlHitbox(video, false, mediaLeft,
                                    mediaTop + videoHeight, CHAT_VIDEO_PLAY_WIDTH, CHAT_VIDEO_CONTROLS_HEIGHT, barLeft, barWidth));
                        } else if (layout.media().clickUri() != null) {
                            linkHitboxes.add(new LinkHitbox(layout.media().clickUri(), mediaLeft, mediaTop, layout.media().displayWidth(), layout.media().displayHeight()));
                        }
                        // displayHeight includes the control strip, so invite cards and text start
                        // below it.
                        contentY += layout.media().displayHeight();
                        if (!layout.lines().isEmpty()) {
                            contentY += CHAT_MEDIA_GAP;
                        }
                    }
                    if (layout.invite() != null) {
                        int inviteLeft = layout.left() + CHAT_BUBBLE_PADDING;
                        int inviteTop = contentY;
                        renderInviteCard(context, layout.invite(), inviteLeft, inviteTop);
                        inviteHitboxes.add(new InviteHitbox(
                                layout.invite().invite().inviteType(),
                                layout.invite().invite().joinCode(),
                                layout.invite().invite().serverName(),
                                layout.invite().invite().serverAddress(),
                                inviteLeft,
                                inviteTop,
                                layout.invite().width(),
                                layout.invite().height()
                        ));
                        contentY += layout.invite().height();
                        if (!layout.lines().isEmpty()) {
                            contentY += CHAT_INVITE_GAP;
                        }
                    }
                    for (int lineIndex = 0; lineIndex < layout.lines().size(); lineIndex++) {
                        MessageLineLayout line = layout.lines().get(lineIndex);
                        int lineY = contentY + lineIndex * CHAT_LINE_HEIGHT;
                        for (RenderedSegment segment : line.segments()) {
                            int segmentX = layout.left() + CHAT_BUBBLE_PADDING + segment.xOffset();
                            // Only link segments react to hover, tested with the same rectangle
                            // that becomes their hitbox.
                            boolean hovered = segment.uri() != null
                                    && mouseX >= segmentX
                                    && mouseX <= segmentX + segment.width()
                                    && mouseY >= lineY
                                    && mouseY <= lineY + CHAT_LINE_HEIGHT;
                            int color = segment.uri() == null
                                    ? (layout.message().pending() ? EssentialPalette.PENDING_MESSAGE_TEXT : EssentialPalette.TEXT_HIGHLIGHT)
                                    : (hovered ? EssentialPalette.LINK_HIGHLIGHT : EssentialPalette.LINK);
                            Component segmentText = Component.literal(segment.text());
                            if (hovered) {
                                segmentText = segmentText.copy().withStyle(style -> style.withUnderlined(true));
                            }
                            context.text(font, segmentText, segmentX, lineY, color);
                            if (segment.uri() != null) {
                                linkHitboxes.add(new LinkHitbox(segment.uri(), segmentX, lineY, segment.width(), CHAT_LINE_HEIGHT));
                            }
                        }
                    }
                    // A head is drawn only on the last bubble of a run by one speaker, level with
                    // the bubble's bottom: right of own messages, left of others.
                    if (layout.message().showHead()) {
                        int headX = layout.message().ownMessage()
                                ? layout.right() + CHAT_HEAD_GAP
                                : layout.left() - CHAT_HEAD_GAP - CHAT_HEAD_SIZE;
                        int headY = bubbleBottom - CHAT_HEAD_SIZE;
                        String timeLabel = formatChatTimestamp(layout.message().timestamp());
                        if (!timeLabel.isBlank()) {
                            int scaledTimeWidth = Math.max(1, Math.round(font.width(timeLabel) * CHAT_HEAD_TIME_SCALE));
                            int scaledTimeHeight = Math.max(1, Math.round(font.lineHeight * CHAT_HEAD_TIME_SCALE));
                            int timeX = headX + (CHAT_HEAD_SIZE - scaledTimeWidth) / 2;
                            // The time label is kept from rising above the chat area's top edge.
                            int timeY = Math.max(areaTop, headY - scaledTimeHeight - CHAT_HEAD_TIME_GAP);
                            context.pushScale(CHAT_HEAD_TIME_SCALE);
                            context.text(font, Component.literal(timeLabel),
                                    Math.round(timeX / CHAT_HEAD_TIME_SCALE),
                                    Math.round(timeY / CHAT_HEAD_TIME_SCALE),
                                    EssentialPalette.TEXT_MID_DARK);
                            context.pop();
                        }
                        context.playerFace(
                                resolveSkinTextures(layout.message().senderProfileId(), layout.message().senderName()),
                                headX,
                                headY,
                                CHAT_HEAD_SIZE
                        );
                    }
                }

                currentY -= CHAT_BUBBLE_SPACING;
            }
        } finally {
            context.disableScissor();
        }
        renderedLinks = linkHitboxes;
        renderedInvites = inviteHitboxes;
        renderedVideoControls = videoHitboxes;

        // Thumb size is the visible share of the content, at least 18 px; the track is as tall as
        // the viewport, so 300 of 900 px gives a 100 px thumb. Position is inverted because offset
        // 0 is the newest content: offset 0 puts the thumb at the bottom and chatScrollMax at the
        // top.
        if (chatScrollMax > 0) {
            int trackTop = areaTop + 6;
            int trackBottom = areaBottom - 6;
            int trackHeight = trackBottom - trackTop;
            int thumbHeight = Math.max(18, (int) ((double) viewportHeight / Math.max(contentHeight, 1) * trackHeight));
            int thumbTravel = Math.max(1, trackHeight - thumbHeight);
            int thumbY = trackTop + thumbTravel - (int) ((double) chatScrollOffset / chatScrollMax * thumbTravel);
            chatScrollbarState = new ScrollbarState(areaRight - 6, areaRight - 2, trackTop, trackBottom, thumbY, thumbY + thumbHeight, thumbHeight, thumbTravel);
            Ui.scrollbar(context, areaRight - 6, areaRight - 2, trackTop, trackBottom, thumbY, thumbY + thumbHeight,
                    draggingChatScrollbar || chatScrollbarState.containsTrack(mouseX, mouseY));
        } else {
            chatScrollbarState = null;
        }
    }

    /**
     * Inverse of the thumb placement in renderChatMessages: the thumb's distance from its lowest
     * position divided by thumbTravel gives the share of chatScrollMax, so dragging to the bottom
     * scrolls to the newest messages.
     */
    private void updateChatScrollFromMouse(double mouseY) {
        if (chatScrollbarState == null || chatScrollMax <= 0) {
            return;
        }
        int thumbTop = clamp((int) Math.round(mouseY) - chatScrollbarGrabOffset,
                chatScrollbarState.trackTop(),
                chatScrollbarState.trackBottom() - chatScrollbarState.thumbHeight());
        double ratio = (double) (chatScrollbarState.trackBottom() - chatScrollbarState.thumbHeight() - thumbTop) / chatScrollbarState.thumbTravel();
        chatScrollOffset = clamp((int) Math.round(ratio * chatScrollMax), 0, chatScrollMax);
    }

    /**
     * Wraps text to max(120, innerWidth - 64), sizes the bubble to its widest part (text, media or
     * invite) plus 6 px of padding per side, and right-aligns own messages. For example two text
     * lines under a 120 px image give 12 + 20 + 120 + 6 = 158 px of height.
     */
    private MessageBubbleLayout buildBubbleLayout(DisplayedChatMessage message, int innerLeft, int innerRight, int innerWidth) {
        int maxTextWidth = Math.max(120, innerWidth - 64);
        List<MessageLineLayout> lines = wrapMessageSegments(message.message(), maxTextWidth);
        int longestLineWidth = lines.stream()
                .mapToInt(MessageLineLayout::width)
                .max()
                .orElse(0);
        ChatMediaLayout mediaLayout = buildMediaLayout(message.media(), maxTextWidth);
        ChatInviteLayout inviteLayout = buildInviteLayout(message.invite(), maxTextWidth);
        int bubbleContentWidth = Math.max(longestLineWidth, Math.max(
                mediaLayout == null ? 0 : mediaLayout.displayWidth(),
                inviteLayout == null ? 0 : inviteLayout.width()
        ));
        int bubbleWidth = bubbleContentWidth + CHAT_BUBBLE_PADDING * 2;
        int bubbleLeft = message.ownMessage() ? innerRight - bubbleWidth : innerLeft;
        int textHeight = lines.isEmpty() ? 0 : lines.size() * CHAT_LINE_HEIGHT;
        int mediaHeight = mediaLayout == null ? 0 : mediaLayout.displayHeight();
        int inviteHeight = inviteLayout == null ? 0 : inviteLayout.height();
        // The gaps between media or invite and the text are added only when the message has text
        // lines.
        int gapHeight = mediaLayout == null || textHeight <= 0 ? 0 : CHAT_MEDIA_GAP;
        int inviteGapHeight = inviteLayout == null || textHeight <= 0 ? 0 : CHAT_INVITE_GAP;
        int bubbleHeight = CHAT_BUBBLE_PADDING * 2 + textHeight + mediaHeight + inviteHeight + gapHeight + inviteGapHeight;
        // Pending bubbles are translucent blue, own bubbles solid blue, others grey.
        int bubbleColor = message.pending()
                ? 0xB30A82FD
                : (message.ownMessage() ? EssentialPalette.SENT_MESSAGE_BACKGROUND : EssentialPalette.RECEIVED_MESSAGE_BACKGROUND);
        return new MessageBubbleLayout(message, bubbleLeft, bubbleLeft + bubbleWidth, bubbleHeight, bubbleColor,
                lines, mediaLayout, inviteLayout);
    }

    /**
     * Server messages come first in received order, then this conversation's pending sends, so
     * local sends appear newest. Own messages are recognised by the sender name matching the
     * client's name ignoring case. A message shows a head only when it is last or the next one has
     * another speaker; for A, A, B, A the heads go on the 2nd, 3rd and 4th.
     */
    private List<DisplayedChatMessage> collectDisplayedMessages(BackendClient.FriendResult selectedFriend) {
        List<DisplayedChatMessage> displayedMessages = new ArrayList<>(chatMessages.size() + pendingOutgoingMessages.size());
        for (BackendClient.ChatMessageResult message : chatMessages) {
            displayedMessages.add(new DisplayedChatMessage(
                    message.fromPlayerName(),
                    resolveDisplayedProfileId(message.fromPlayerProfileId(), message.fromPlayerName(), selectedFriend),
                    displayedChatText(message.message(), message.media()),
                    message.fromPlayerName().equalsIgnoreCase(currentClientPlayerName()),
                    false,
                    message.media(),
                    message.invite(),
                    firstNonBlank(message.dispatchAt(), message.createdAt()),
                    false
            ));
        }
        // Pending entries store the conversation key, a friend name or group key, and are matched
        // after normalising both sides.
        String conversationKey = normalizeName(viewedConversationKey());
        for (PendingOutgoingMessage pendingMessage : pendingOutgoingMessages) {
            if (normalizeName(pendingMessage.friendName()).equals(conversationKey)) {
                displayedMessages.add(new DisplayedChatMessage(
                        pendingMessage.playerName(),
                        resolveDisplayedProfileId(pendingMessage.profileId(), pendingMessage.playerName(), selectedFriend),
                        displayedChatText(pendingMessage.message(), pendingMessage.media()),
                        true,
                        pendingMessage.pending(),
                        pendingMessage.media(),
                        pendingMessage.invite(),
                        firstNonBlank(pendingMessage.dispatchAt(), pendingMessage.createdAt()),
                        false
                ));
            }
        }
        List<DisplayedChatMessage> groupedMessages = new ArrayList<>(displayedMessages.size());
        for (int index = 0; index < displayedMessages.size(); index++) {
            DisplayedChatMessage current = displayedMessages.get(index);
            boolean showHead = index == displayedMessages.size() - 1
                    || !current.sameSpeaker(displayedMessages.get(index + 1));
            groupedMessages.add(current.withShowHead(showHead));
        }
        return groupedMessages;
    }

    /**
     * Replaces by localId; if the entry was already removed, for instance by pruning, nothing
     * happens.
     */
    private void replacePendingMessage(PendingOutgoingMessage previous, PendingOutgoingMessage updated) {
        for (int index = 0; index < pendingOutgoingMessages.size(); index++) {
            if (pendingOutgoingMessages.get(index).sameMessage(previous)) {
                pendingOutgoingMessages.set(index, updated);
                return;
            }
        }
    }

    /**
     * Null when there is no proxy URL, so the bubble shows text only. Media that failed gets the
     * error box. Before the texture arrives, the 160x112 placeholder is scaled into the same box.
     */
    private ChatMediaLayout buildMediaLayout(BackendClient.ChatMediaResult media, int maxTextWidth) {
        if (media == null || media.proxyUrl() == null || media.proxyUrl().isBlank()) {
            return null;
        }
        EmbeddedMediaTexture texture = resolveEmbeddedMedia(media);
        int sourceWidth = texture == null ? CHAT_MEDIA_PLACEHOLDER_WIDTH : texture.width();
        int sourceHeight = texture == null ? CHAT_MEDIA_PLACEHOLDER_HEIGHT : texture.height();
        // Fits into min(maxTextWidth, 176) by 132 without upscaling, so the 160x112 placeholder
        // keeps its size in a wide chat and a 640x480 image becomes 176x132.
        int[] scaledSize = scaleMedia(sourceWidth, sourceHeight, Math.min(maxTextWidth, CHAT_MEDIA_MAX_WIDTH), CHAT_MEDIA_MAX_HEIGHT);
        // Interactive videos keep a small control strip (play toggle + seek bar) beneath the frame.
        int controlsHeight = (texture != null && texture.video() != null && !texture.video().looping())
                ? CHAT_VIDEO_CONTROLS_HEIGHT : 0;
        return new ChatMediaLayout(
                media,
                texture,
                scaledSize[0],
                scaledSize[1] + controlsHeight,
                scaledSize[1],
                safeUri(media.originalUrl()),
                chatMediaFailed(media)
        );
    }

    /**
     * Only invites that can be joined get a card: a world invite needs a join code and a server
     * invite an address; any other invite leaves the message as plain content.
     */
    private ChatInviteLayout buildInviteLayout(BackendClient.ChatInviteResult invite, int maxTextWidth) {
        if (invite == null) {
            return null;
        }
        boolean worldInvite = "world".equals(invite.inviteType()) && invite.joinCode() != null && !invite.joinCode().isBlank();
        boolean serverInvite = "server".equals(invite.inviteType()) && invite.serverAddress() != null && !invite.serverAddress().isBlank();
        if (!worldInvite && !serverInvite) {
            return null;
        }
        return new ChatInviteLayout(invite, Math.min(maxTextWidth, CHAT_INVITE_MAX_WIDTH), CHAT_INVITE_HEIGHT);
    }

    /**
     * Body in the component colour with a 14 px green footer. The fill over the footer's top 4 px
     * squares off its upper rounded corners so the footer meets the body without a notch.
     */
    private void renderInviteCard(Draw context, ChatInviteLayout invite, int x, int y) {
        Ui.roundedRect(context, x, y, invite.width(), invite.height(), 3, EssentialPalette.COMPONENT_BACKGROUND);
        Ui.roundedRect(context, x, y + invite.height() - 14, invite.width(), 14, 3, EssentialPalette.GREEN_BUTTON);
        context.fill(x, y + invite.height() - 14, x + invite.width(), y + invite.height() - 10, EssentialPalette.GREEN_BUTTON);

        boolean worldInvite = "world".equals(invite.invite().inviteType());
        String title = worldInvite ? "World Invite" : "Server Invite";
        // The detail falls back to generic text for a missing host or blank server name and is cut
        // to 18 characters by trimLine.
        String detail = worldInvite
                ? trimLine(invite.invite().hostPlayerName() == null ? "Friend" : invite.invite().hostPlayerName(), 18)
                : trimLine(invite.invite().serverName() == null || invite.invite().serverName().isBlank() ? "Friend Server" : invite.invite().serverName(), 18);
        context.text(font, Component.literal(title), x + 6, y + 5, EssentialPalette.TEXT_HIGHLIGHT);
        context.text(font, Component.literal(detail), x + 6, y + 16, EssentialPalette.TEXT_MID_GRAY);
        context.text(font, Component.literal("Click to Join"), x + 6, y + invite.height() - 11, 0xFFFFFFFF);
    }

    /**
     * Four states in priority order: failed shows an error box, no texture yet shows a loading
     * box, a texture with no current frame shows a translucent fill, and otherwise the frame is
     * drawn scaled to the display size. Videos with controls then get the control strip; other
     * media may get a corner badge.
     */
    private void renderEmbeddedMedia(Draw context, ChatMediaLayout media, int x, int y) {
        if (media.failed()) {
            Ui.roundedRect(context, x, y, media.displayWidth(), media.displayHeight(), 3, EssentialPalette.COMPONENT_BACKGROUND);
            context.centeredText(font, Component.literal("Can't load media"), x + media.displayWidth() / 2,
                    y + media.displayHeight() / 2 - 4, EssentialPalette.ESSENTIAL_RED);
            return;
        }
        if (media.texture() == null) {
            Ui.roundedRect(context, x, y, media.displayWidth(), media.displayHeight(), 3, EssentialPalette.COMPONENT_HIGHLIGHT);
            context.centeredText(font, Component.literal("Loading media"), x + media.displayWidth() / 2,
                    y + media.displayHeight() / 2 - 4, EssentialPalette.TEXT_MID_GRAY);
            return;
        }
        Identifier frameTexture = media.texture().currentFrameTexture(minecraft);
        if (frameTexture == null) {
            context.fill(x, y, x + media.displayWidth(), y + media.displayHeight(), 0x33000000);
            return;
        }
        // Only the frame area is the video; the control strip (if any) sits below it.
        int videoHeight = media.videoHeight();
        Ui.roundedRect(context, x, y, media.displayWidth(), videoHeight, 3, EssentialPalette.COMPONENT_BACKGROUND);
        context.enableScissor(x, y, x + media.displayWidth(), y + videoHeight);
        try {
            // The whole texture is stretched into displayWidth by videoHeight; the scissor keeps
            // it inside the frame area.
            context.blit(frameTexture, x, y, 0.0f, 0.0f, media.displayWidth(), videoHeight,
                    media.texture().width(), media.texture().height(),
                    media.texture().width(), media.texture().height());
        } finally {
            context.disableScissor();
        }

        ChatVideoPlayer video = media.video();
        if (video != null && !video.looping()) {
            renderVideoControls(context, video, x, y, media.displayWidth(), videoHeight);
        } else {
            String badge = mediaBadgeLabel(media.media());
            if (badge != null) {
                int badgeWidth = font.width(badge) + 6;
                int badgeLeft = x + 2;
                int badgeTop = y + 2;
                context.fill(badgeLeft, badgeTop, badgeLeft + badgeWidth, badgeTop + 10, 0xAA000000);
                context.text(font, Component.literal(badge), badgeLeft + 3, badgeTop + 1, 0xFFFFFFFF);
            }
        }
    }

    /**
     * The filled part of the track follows video.progress(): with a 160 px width the track runs
     * from x + 16 to x + 157 (141 px), so progress 0.5 puts the knob at x + 16 + 71.
     */
    private void renderVideoControls(Draw context, ChatVideoPlayer video, int x, int y, int width, int videoHeight) {
        // Big centered play glyph on the poster when paused.
        if (!video.playing()) {
            int playSize = 18;
            int playLeft = x + (width - playSize) / 2;
            int playTop = y + (videoHeight - playSize) / 2;
            Ui.circle(context, playLeft + playSize / 2, playTop + playSize / 2, playSize / 2, 0xCC000000);
            context.text(font, Component.literal(">"), playLeft + 6, playTop + 5, 0xFFFFFFFF);
        }

        // Skinny interactive control strip below the media: play/pause toggle + a thin seek bar.
        int barTop = y + videoHeight;
        context.fill(x, barTop, x + width, barTop + CHAT_VIDEO_CONTROLS_HEIGHT, 0xCC101010);
        context.text(font, Component.literal(video.playing() ? "||" : ">"), x + 3, barTop + 4, 0xFFFFFFFF);

        int trackLeft = x + CHAT_VIDEO_PLAY_WIDTH + 2;
        int trackRight = x + width - 3;
        int trackY = barTop + CHAT_VIDEO_CONTROLS_HEIGHT / 2;
        Ui.roundedRect(context, trackLeft, trackY - 1, trackRight - trackLeft, 3, 1, 0xFF3A3A3A);
        int filled = trackLeft + Math.round((trackRight - trackLeft) * video.progress());
        Ui.roundedRect(context, trackLeft, trackY - 1, Math.max(1, filled - trackLeft), 3, 1, EssentialPalette.BLUE);
        Ui.circle(context, Math.max(trackLeft, filled), trackY, 3, 0xFFFFFFFF);
    }

    /**
     * Looping media plays automatically and gets no controls. It is any media of kind 'gif', or
     * media flagged animated whose lowercased original URL contains '.gif' or one of several fixed
     * host fragments.
     */
    private static boolean isLoopingChatMedia(BackendClient.ChatMediaResult media) {
        if (media == null) {
            return false;
        }
        String kind = media.kind();
        if (kind != null && kind.equalsIgnoreCase("gif")) {
            return true;
        }
        String original = media.originalUrl() == null ? "" : media.originalUrl().toLowerCase();
        return media.animated() && (original.contains("giphy.") || original.contains("tenor.")
                || original.contains("klipy.") || original.contains(".gif") || original.contains("makeagif.")
                || original.contains("gifer."));
    }

    /**
     * Shown only on media without video controls; 'VIDEO' takes precedence over 'GIF', and plain
     * images get no badge.
     */
    private static String mediaBadgeLabel(BackendClient.ChatMediaResult media) {
        if (media == null) {
            return null;
        }
        String kind = media.kind();
        if (kind != null && kind.equalsIgnoreCase("video")) {
            return "VIDEO";
        }
        if (media.animated() || (kind != null && kind.equalsIgnoreCase("gif"))) {
            return "GIF";
        }
        return null;
    }

    /**
     * Returns the cached texture if present and otherwise null, starting a background download the
     * first time a key is seen; callers draw a placeholder until a later frame finds the entry.
     * Failed keys and keys already in flight also return null, so each key is downloaded at most
     * once.
     */
    private EmbeddedMediaTexture resolveEmbeddedMedia(BackendClient.ChatMediaResult media) {
        if (media == null || media.proxyUrl() == null || media.proxyUrl().isBlank() || minecraft == null) {
            return null;
        }

        String mediaKey = mediaCacheKey(media);
        EmbeddedMediaTexture cached = resolvedChatMedia.get(mediaKey);
        if (cached != null) {
            return cached;
        }
        if (failedChatMedia.contains(mediaKey)) {
            return null;
        }
        if (!mediaFetchesInFlight.add(mediaKey)) {
            return null;
        }

        // A name-based UUID of the media key, without dashes, gives a deterministic run of hex
        // characters for texture paths, so the same media always maps to the same texture ids.
        String cacheKey = UUID.nameUUIDFromBytes(mediaKey.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        // Download and decoding run on the default async pool; texture registration and every
        // cache update happen back on the client thread.
        CompletableFuture.supplyAsync(() -> downloadEmbeddedMedia(media)).whenComplete((payload, throwable) -> {
            if (minecraft == null) {
                return;
            }
            minecraft.execute(() -> {
                mediaFetchesInFlight.remove(mediaKey);
                if (throwable != null || payload == null) {
                    FriendMod.LOGGER.warn("Failed to download chat media from {}", media.proxyUrl(), throwable);
                    failedChatMedia.add(mediaKey);
                    return;
                }

                EmbeddedMediaTexture texture = registerEmbeddedMedia(cacheKey, payload);
                if (texture == null) {
                    FriendMod.LOGGER.warn("Failed to register chat media from {}", media.proxyUrl());
                    failedChatMedia.add(mediaKey);
                    return;
                }

                resolvedChatMedia.put(mediaKey, texture);
            });
        });
        return null;
    }

    /**
     * Runs off the client thread. Checks the payload in order: video by content type or
     * ChatVideoPlayer's byte check, then GIF by content type or header, then any still image
     * ImageIO can read. Returns null on any failure, which the caller records as failed.
     */
    private DecodedMediaPayload downloadEmbeddedMedia(BackendClient.ChatMediaResult media) {
        String proxyUrl = media.proxyUrl();
        boolean looping = isLoopingChatMedia(media);
        try {
            BackendClient.MediaDownload download = backendClient.downloadMedia(proxyUrl);
            String contentType = download.contentType() == null ? "application/octet-stream" : download.contentType().toLowerCase();
            if (contentType.contains("friendmod-video") || ChatVideoPlayer.isVideoBytes(download.body())) {
                // Streamed videos with a positive chunk length are parsed with the backend client
                // for fetching later chunks; otherwise the body is parsed as a whole.
                ChatVideoPlayer video = (download.stream() && download.chunkMs() > 0)
                        ? ChatVideoPlayer.parseStream(download.body(), download.durationMs(), download.chunkMs(), proxyUrl, backendClient)
                        : ChatVideoPlayer.parse(download.body());
                if (video == null) {
                    FriendMod.LOGGER.warn("Rejected chat video pack from {} ({} bytes)", proxyUrl, download.body().length);
                }
                return video == null ? null : DecodedMediaPayload.video(video, looping);
            }
            if (contentType.startsWith("image/gif") || isGifBytes(download.body())) {
                return decodeGif(download.body());
            }

            BufferedImage image = readStillImage(download.body());
            if (image == null) {
                FriendMod.LOGGER.warn("Chat media from {} was not a readable image ({})", proxyUrl, contentType);
                return null;
            }
            // A still image becomes a single 100 ms frame, already downscaled to at most 320x240.
            BufferedImage scaled = scaleBufferedImage(image, CHAT_MEDIA_TEXTURE_MAX_WIDTH, CHAT_MEDIA_TEXTURE_MAX_HEIGHT);
            return DecodedMediaPayload.images(List.of(scaled), List.of(100), scaled.getWidth(), scaled.getHeight());
        } catch (Exception exception) {
            FriendMod.LOGGER.warn("Chat media download failed for {}", proxyUrl, exception);
            return null;
        }
    }

    /**
     * Must run on the client thread since it registers textures. A video gets one texture id that
     * its player updates, and looping videos start playing right away; images get one texture per
     * frame under ids ending in the frame index. Any exception gives null, which marks the media
     * as failed.
     */
    private EmbeddedMediaTexture registerEmbeddedMedia(String cacheKey, DecodedMediaPayload payload) {
        try {
            if (payload.video() != null) {
                Identifier textureId = Identifier.fromNamespaceAndPath("friendmod", "chat_media/" + cacheKey + "_video");
                payload.video().attachTexture(minecraft, textureId, cacheKey);
                if (payload.looping()) {
                    payload.video().setLooping(true);
                    payload.video().play(minecraft);
                }
                return new EmbeddedMediaTexture(List.of(textureId), List.of(), payload.width(), payload.height(), payload.video());
            }
            List<Identifier> frameTextures = new ArrayList<>(payload.frames().size());
            for (int index = 0; index < payload.frames().size(); index++) {
                Identifier textureId = Identifier.fromNamespaceAndPath("friendmod", "chat_media/" + cacheKey + "_" + index);
                minecraft.getTextureManager().register(
                        textureId,
                        SkinCompat.dynamicTexture("friendmod-chat-media-" + cacheKey + "-" + index,
                                nativeImageFromBuffered(payload.frames().get(index)))
                );
                frameTextures.add(textureId);
            }
            return new EmbeddedMediaTexture(frameTextures, payload.frameDurationsMs(), payload.width(), payload.height(), null);
        } catch (Exception exception) {
            FriendMod.LOGGER.warn("Failed to register chat media {}", cacheKey, exception);
            return null;
        }
    }

    /**
     * Both sides must be positive and the product is taken as long: 4096x4096 passes, 5000x4000
     * does not.
     */
    private static boolean withinDecodeLimit(int width, int height) {
        return width > 0 && height > 0 && (long) width * height <= CHAT_MEDIA_MAX_DECODED_PIXELS;
    }

    /**
     * Reads only the header size before decoding and returns null when no reader recognises the
     * data or the image exceeds the decode limit. Only the first matching reader and the first
     * image are used, and the reader is disposed in every case.
     */
    private static BufferedImage readStillImage(byte[] bytes) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (stream == null) {
                return null;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, true, true);
                if (!withinDecodeLimit(reader.getWidth(0), reader.getHeight(0))) {
                    return null;
                }
                return reader.read(0);
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Composites frames onto a canvas the size of the first image, honouring each frame's offset
     * and the previous frame's disposal method, and keeps a scaled copy of the canvas per frame
     * with its delay. An oversized canvas, an empty result or any exception gives null.
     * seekForwardOnly is false because getNumImages(true) scans the whole stream before frames are
     * read by index.
     */
    private static DecodedMediaPayload decodeGif(byte[] gifBytes) {
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(gifBytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                return null;
            }

            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, false, false);
                int frameCount = reader.getNumImages(true);
                if (frameCount <= 0) {
                    return null;
                }

                int canvasWidth = reader.getWidth(0);
                int canvasHeight = reader.getHeight(0);
                if (canvasWidth <= 0 || canvasHeight <= 0 || !withinDecodeLimit(canvasWidth, canvasHeight)) {
                    return null;
                }

                int decodedFrameCount = Math.min(frameCount, CHAT_MEDIA_MAX_GIF_FRAMES);
                List<BufferedImage> frames = new ArrayList<>(decodedFrameCount);
                List<Integer> delays = new ArrayList<>(decodedFrameCount);
                BufferedImage composedFrame = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
                Rectangle previousBounds = null;
                String previousDisposal = "none";
                BufferedImage restoreSnapshot = null;

                for (int index = 0; index < decodedFrameCount; index++) {
                    // Disposal of the previous frame happens before the next is drawn:
                    // restoreToBackgroundColor clears its rectangle to transparent, and
                    // restoreToPrevious returns to the snapshot taken before it was drawn.
                    if ("restoreToBackgroundColor".equals(previousDisposal) && previousBounds != null) {
                        Graphics2D graphics = composedFrame.createGraphics();
                        try {
                            graphics.setComposite(AlphaComposite.Clear);
                            graphics.fillRect(previousBounds.x, previousBounds.y, previousBounds.width, previousBounds.height);
                        } finally {
                            graphics.dispose();
                        }
                    } else if ("restoreToPrevious".equals(previousDisposal) && restoreSnapshot != null) {
                        composedFrame = copyBufferedImage(restoreSnapshot);
                    }

                    GifFrameMetadata metadata = readGifFrameMetadata(reader, index);
                    if (metadata == null) {
                        // Unreadable metadata falls back to a full-canvas frame at (0, 0) with no
                        // disposal and a 100 ms delay.
                        metadata = new GifFrameMetadata(0, 0, canvasWidth, canvasHeight, "none", 100);
                    }

                    if (!withinDecodeLimit(reader.getWidth(index), reader.getHeight(index))) {
                        continue;
                    }
                    BufferedImage frame = reader.read(index);
                    if (frame == null) {
                        continue;
                    }

                    // The snapshot is taken before this frame is drawn, so a later
                    // restoreToPrevious returns to the canvas as it was beforehand.
                    restoreSnapshot = "restoreToPrevious".equals(metadata.disposalMethod()) ? copyBufferedImage(composedFrame) : null;

                    Graphics2D graphics = composedFrame.createGraphics();
                    try {
                        graphics.setComposite(AlphaComposite.SrcOver);
                        graphics.drawImage(frame, metadata.left(), metadata.top(), null);
                    } finally {
                        graphics.dispose();
                    }

                    // A copy is stored because composedFrame keeps changing, and each copy is
                    // scaled to the same texture box.
                    frames.add(scaleBufferedImage(copyBufferedImage(composedFrame), CHAT_MEDIA_TEXTURE_MAX_WIDTH, CHAT_MEDIA_TEXTURE_MAX_HEIGHT));
                    // Delays under 50 ms are raised to 50, so a GIF declaring 0 or 20 ms plays at
                    // 50 ms per frame.
                    delays.add(Math.max(50, metadata.delayMillis()));
                    // The disposal rectangle is clipped to the canvas and is at least 1x1; a 100
                    // px wide frame at left 250 on a 300 px canvas gives width 50.
                    previousBounds = new Rectangle(metadata.left(), metadata.top(), Math.max(1, Math.min(frame.getWidth(), canvasWidth - metadata.left())), Math.max(1, Math.min(frame.getHeight(), canvasHeight - metadata.top())));
                    previousDisposal = metadata.disposalMethod();
                }

                if (frames.isEmpty()) {
                    return null;
                }

                BufferedImage firstFrame = frames.get(0);
                return DecodedMediaPayload.images(frames, delays, firstFrame.getWidth(), firstFrame.getHeight());
            } finally {
                reader.dispose();
            }
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Reads offset, size, delay and disposal method from the standard GIF image metadata tree.
     * delayTime is in hundredths of a second, so 4 becomes 40 ms and a missing value 100 ms.
     * Returns null on any exception.
     */
    private static GifFrameMetadata readGifFrameMetadata(ImageReader reader, int frameIndex) {
        try {
            Node root = reader.getImageMetadata(frameIndex).getAsTree("javax_imageio_gif_image_1.0");
            Node descriptor = findChildNode(root, "ImageDescriptor");
            Node graphicControl = findChildNode(root, "GraphicControlExtension");
            int left = parseGifMetadataInt(descriptor, "imageLeftPosition", 0);
            int top = parseGifMetadataInt(descriptor, "imageTopPosition", 0);
            int width = parseGifMetadataInt(descriptor, "imageWidth", reader.getWidth(frameIndex));
            int height = parseGifMetadataInt(descriptor, "imageHeight", reader.getHeight(frameIndex));
            int delayMillis = parseGifMetadataInt(graphicControl, "delayTime", 10) * 10;
            String disposalMethod = parseGifMetadataString(graphicControl, "disposalMethod", "none");
            return new GifFrameMetadata(left, top, width, height, disposalMethod, delayMillis);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Depth-first search that also tests the root itself and returns the first node with that
     * name.
     */
    private static Node findChildNode(Node root, String name) {
        if (root == null) {
            return null;
        }
        if (Objects.equals(root.getNodeName(), name)) {
            return root;
        }
        for (int index = 0; index < root.getChildNodes().getLength(); index++) {
            Node child = root.getChildNodes().item(index);
            Node match = findChildNode(child, name);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Missing attributes and non-numeric values both give the fallback.
     */
    private static int parseGifMetadataInt(Node node, String attributeName, int fallback) {
        String value = parseGifMetadataString(node, attributeName, null);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static String parseGifMetadataString(Node node, String attributeName, String fallback) {
        if (node == null || node.getAttributes() == null) {
            return fallback;
        }
        Node attribute = node.getAttributes().getNamedItem(attributeName);
        return attribute == null ? fallback : attribute.getNodeValue();
    }

    /**
     * Checks the six-byte signature 'GIF87a' or 'GIF89a'.
     */
    private static boolean isGifBytes(byte[] bytes) {
        return bytes.length >= 6
                && bytes[0] == 'G'
                && bytes[1] == 'I'
                && bytes[2] == 'F'
                && bytes[3] == '8'
                && (bytes[4] == '7' || bytes[4] == '9')
                && bytes[5] == 'a';
    }

    /**
     * Converts by encoding to PNG and letting NativeImage read it; if that fails, the pixels are
     * copied one by one into a new RGBA image instead.
     */
    private static NativeImage nativeImageFromBuffered(BufferedImage image) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(image, "png", output);
            return NativeImage.read(output.toByteArray());
        } catch (Exception exception) {
            NativeImage nativeImage = new NativeImage(NativeImage.Format.RGBA, image.getWidth(), image.getHeight(), false);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    nativeImage.setPixel(x, y, image.getRGB(x, y));
                }
            }
            return nativeImage;
        }
    }

    /**
     * Copies pixels one by one into an ARGB image using the values getPixel returns, without
     * reordering channels.
     */
    private static BufferedImage nativeImageToBufferedImage(NativeImage image) {
        BufferedImage buffered = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                buffered.setRGB(x, y, image.getPixel(x, y));
            }
        }
        return buffered;
    }

    /**
     * Fits the source inside the box keeping its aspect ratio, never enlarges it and never returns
     * a side under 24 px. A 1000x50 image in 176x132 scales by 0.176 to 176x9, and the height is
     * raised to 24. Non-positive input gives the 160x112 placeholder size.
     */
    private static int[] scaleMedia(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return new int[] { CHAT_MEDIA_PLACEHOLDER_WIDTH, CHAT_MEDIA_PLACEHOLDER_HEIGHT };
        }
        double scale = Math.min((double) maxWidth / sourceWidth, (double) maxHeight / sourceHeight);
        scale = Math.min(scale, 1.0);
        return new int[] {
                Math.max(24, (int) Math.round(sourceWidth * scale)),
                Math.max(24, (int) Math.round(sourceHeight * scale))
        };
    }

    /**
     * Media with an original URL is keyed by that URL, scheme-completed and lowercased, so the
     * same link sent twice shares one download; otherwise the proxy URL is the key as given.
     */
    private static String mediaCacheKey(BackendClient.ChatMediaResult media) {
        String original = media.originalUrl();
        if (original == null || original.isBlank()) {
            return media.proxyUrl();
        }
        return normalizeUrl(original).toLowerCase();
    }

    private boolean chatMediaFailed(BackendClient.ChatMediaResult media) {
        return media != null && failedChatMedia.contains(mediaCacheKey(media));
    }

    /**
     * Once media has failed, the link stays in the text so the reader can still open it; otherwise
     * stripEmbeddedMediaLink takes it out.
     */
    private String displayedChatText(String message, BackendClient.ChatMediaResult media) {
        if (chatMediaFailed(media)) {
            return message;
        }
        return stripEmbeddedMediaLink(message, media);
    }

    /**
     * Removes each matched link that equals the media's original URL after normalising, or that
     * contains '/chat/media/'; other links stay. The gaps are tidied afterwards: runs of spaces or
     * tabs become one space and three or more newlines become two, so 'look <link> now' becomes
     * 'look now'.
     */
    private static String stripEmbeddedMediaLink(String message, BackendClient.ChatMediaResult media) {
        if (message == null || message.isBlank()) {
            return message;
        }
        String targetUrl = media == null || media.originalUrl() == null || media.originalUrl().isBlank()
                ? null
                : normalizeUrl(media.originalUrl()).toLowerCase();

        Matcher matcher = LINK_PATTERN.matcher(message);
        StringBuilder sanitized = new StringBuilder();
        int cursor = 0;
        while (matcher.find()) {
            String rawUrl = matcher.group();
            String normalizedUrl = normalizeUrl(rawUrl).toLowerCase();
            // With no original URL targetUrl is null, so only '/chat/media/' links are removed.
            if (!normalizedUrl.equals(targetUrl) && !isFriendModMediaUrl(normalizedUrl)) {
                continue;
            }
            sanitized.append(message, cursor, matcher.start());
            cursor = matcher.end();
        }
        sanitized.append(message.substring(cursor));
        return sanitized.toString()
                .replaceAll("[ \\t]{2,}", " ")
                .replaceAll("\\n{3,}", "\n\n")
                .trim();
    }

    /**
     * Always returns an ARGB image; it is only redrawn at a new size when it exceeds the box,
     * using scaleMedia's dimensions and bilinear filtering.
     */
    private static BufferedImage scaleBufferedImage(BufferedImage image, int maxWidth, int maxHeight) {
        image = ensureArgbBufferedImage(image);
        if (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight) {
            return image;
        }
        int[] scaled = scaleMedia(image.getWidth(), image.getHeight(), maxWidth, maxHeight);
        BufferedImage output = new BufferedImage(scaled[0], scaled[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.drawImage(image, 0, 0, scaled[0], scaled[1], null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    /**
     * Images already of type TYPE_INT_ARGB are returned unchanged; others are redrawn with the Src
     * rule so alpha is copied rather than blended.
     */
    private static BufferedImage ensureArgbBufferedImage(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
            return image;
        }
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src);
            graphics.drawImage(image, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return copy;
    }

    /**
     * Always makes a new ARGB image, so later drawing on the source leaves the copy unchanged.
     */
    private static BufferedImage copyBufferedImage(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src);
            graphics.drawImage(image, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return copy;
    }

    /**
     * Accepts only URIs with both a scheme and a non-blank host; anything else, including
     * unparsable text, gives null, and such a token is drawn as plain text.
     */
    private static URI safeUri(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (uri.getScheme() == null || host == null || host.isBlank()) {
                return null;
            }
            return uri;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static String cleanUrl(String value) {
        String trimmed = value == null ? "" : value.strip();
        while (!trimmed.isEmpty() && ".,);]>\"'".indexOf(trimmed.charAt(trimmed.length() - 1)) >= 0) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return normalizeUrl(trimmed);
    }

    private static boolean isFriendModMediaUrl(String value) {
        String normalized = value == null ? "" : value.toLowerCase();
        return normalized.contains("/chat/media/");
    }

    /**
     * Greedy wrapping by measured width. Newline tokens end a line, words wider than maxWidth are
     * split into chunks, and whitespace at the start of a line or whitespace that triggers a wrap
     * is dropped. The result always has at least one line, so an empty message yields one empty
     * line.
     */
    private List<MessageLineLayout> wrapMessageSegments(String message, int maxWidth) {
        List<MessageLineLayout> lines = new ArrayList<>();
        List<RenderedSegment> currentSegments = new ArrayList<>();
        int currentWidth = 0;
        List<MessageToken> tokens = tokenizeMessage(message);

        for (MessageToken token : tokens) {
            if ("\n".equals(token.text())) {
                lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                currentSegments.clear();
                currentWidth = 0;
                continue;
            }

            if (token.width() > maxWidth && !token.whitespace()) {
                for (String chunk : splitToken(token.text(), maxWidth)) {
                    MessageToken splitToken = new MessageToken(chunk, token.uri(), false, font.width(chunk));
                    // A chunk that doesn't fit after existing content starts a new line, and a
                    // line that reaches maxWidth is closed at once.
                    if (currentWidth > 0 && currentWidth + splitToken.width() > maxWidth) {
                        lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                        currentSegments.clear();
                        currentWidth = 0;
                    }
                    currentSegments.add(new RenderedSegment(splitToken.text(), splitToken.uri(), currentWidth, splitToken.width()));
                    currentWidth += splitToken.width();
                    if (currentWidth >= maxWidth) {
                        lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                        currentSegments.clear();
                        currentWidth = 0;
                    }
                }
                continue;
            }

            if (token.whitespace() && currentSegments.isEmpty()) {
                continue;
            }

            if (currentWidth > 0 && currentWidth + token.width() > maxWidth) {
                lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                currentSegments.clear();
                currentWidth = 0;
                if (token.whitespace()) {
                    continue;
                }
            }

            currentSegments.add(new RenderedSegment(token.text(), token.uri(), currentWidth, token.width()));
            currentWidth += token.width();
        }

        if (!currentSegments.isEmpty() || lines.isEmpty()) {
            lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
        }
        return lines;
    }

    private List<MessageToken> tokenizeMessage(String message) {
        List<MessageToken> tokens = new ArrayList<>();
        Matcher matcher = LINK_PATTERN.matcher(message);
        int cursor = 0;
        while (matcher.find()) {
            if (matcher.start() > cursor) {
                addPlainTokens(tokens, message.substring(cursor, matcher.start()));
            }
            String rawUrl = matcher.group();
            // The displayed text keeps the raw match while the click target comes from the
            // cleaned, scheme-completed URL; if that isn't a valid URI the token has no uri and is
            // drawn as plain text.
            tokens.add(new MessageToken(rawUrl, safeUri(cleanUrl(rawUrl)), false, font.width(rawUrl)));
            cursor = matcher.end();
        }
        if (cursor < message.length()) {
            addPlainTokens(tokens, message.substring(cursor));
        }
        return tokens;
    }

    /**
     * Splits into alternating runs of whitespace and non-whitespace, with each newline as its own
     * zero-width token: 'hi  there\nyo' gives 'hi', '  ', 'there', newline, 'yo'.
     */
    private void addPlainTokens(List<MessageToken> tokens, String plainText) {
        StringBuilder buffer = new StringBuilder();
        boolean whitespace = false;
        for (int index = 0; index < plainText.length(); index++) {
            char current = plainText.charAt(index);
            if (current == '\n') {
                flushToken(tokens, buffer, whitespace);
                tokens.add(new MessageToken("\n", null, false, 0));
                whitespace = false;
                continue;
            }
            boolean currentWhitespace = Character.isWhitespace(current);
            if (buffer.isEmpty()) {
                whitespace = currentWhitespace;
            } else if (whitespace != currentWhitespace) {
                flushToken(tokens, buffer, whitespace);
                whitespace = currentWhitespace;
            }
            buffer.append(current);
        }
        flushToken(tokens, buffer, whitespace);
    }

    /**
     * An empty buffer adds nothing, so consecutive newlines don't produce empty text tokens.
     */
    private void flushToken(List<MessageToken> tokens, StringBuilder buffer, boolean whitespace) {
        if (buffer.isEmpty()) {
            return;
        }
        String text = buffer.toString();
        tokens.add(new MessageToken(text, null, whitespace, font.width(text)));
        buffer.setLength(0);
    }

    /**
     * Adds characters until the next one would exceed maxWidth; a chunk always holds at least one
     * character, even one wider than maxWidth.
     */
    private List<String> splitToken(String token, int maxWidth) {
        List<String> chunks = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int index = 0; index < token.length(); index++) {
            char currentChar = token.charAt(index);
            if (!current.isEmpty() && font.width(current.toString() + currentChar) > maxWidth) {
                chunks.add(current.toString());
                current.setLength(0);
            }
            current.append(currentChar);
        }
        if (!current.isEmpty()) {
            chunks.add(current.toString());
        }
        return chunks;
    }

    /**
     * Same bounds as the chat canvas in renderForeground: left 180, right width - 12, top 52,
     * bottom height - 54.
     */
    private boolean isWithinChatArea(double mouseX, double mouseY) {
        int dividerX = LEFT_PANE_WIDTH;
        int rightLeft = dividerX + 16;
        return mouseX >= rightLeft - 4
                && mouseX <= width - 12
                && mouseY >= 52.0
                && mouseY <= height - 54;
    }

    /**
     * The bottom edge is exclusive, and the left edge starts 2 px outside the row inset.
     */
    private boolean isWithinFriendList(double mouseX, double mouseY) {
        return mouseX >= SIDEBAR_PAD - 2
                && mouseX <= LEFT_PANE_WIDTH
                && mouseY >= friendListTop()
                && mouseY < friendListBottom();
    }

    /**
     * Returns the default skin for the UUID at once while the real one downloads once per
     * 'uuid:lowercasename' key; later calls get the cached result. Without a usable UUID the
     * client's own UUID is used when the name is the client's, and failing that the generic
     * default skin is returned. A failed download caches the default skin.
     */
    private PlayerSkin resolveSkinTextures(String profileId, String playerName) {
        UUID profileUuid = parseProfileUuid(profileId);
        if (profileUuid == null && minecraft != null && minecraft.getUser() != null && playerName.equalsIgnoreCase(minecraft.getUser().getName())) {
            profileUuid = minecraft.getUser().getProfileId();
        }
        if (profileUuid == null) {
            return SkinCompat.defaultSkin();
        }
        if (minecraft == null) {
            return DefaultPlayerSkin.get(profileUuid);
        }

        UUID resolvedProfileUuid = profileUuid;
        String cacheKey = resolvedProfileUuid + ":" + playerName.toLowerCase();
        PlayerSkin cached = resolvedSkinTextures.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        if (skinFetchesInFlight.add(cacheKey)) {
            CompletableFuture
                    .supplyAsync(() -> downloadSkinPayload(resolvedProfileUuid))
                    .whenComplete((skinPayload, throwable) -> {
                        if (minecraft == null) {
                            return;
                        }
                        minecraft.execute(() -> {
                            skinFetchesInFlight.remove(cacheKey);
                            PlayerSkin resolved = skinPayload == null
                                    ? DefaultPlayerSkin.get(resolvedProfileUuid)
                                    : registerDownloadedSkin(cacheKey, resolvedProfileUuid, skinPayload);
                            resolvedSkinTextures.put(cacheKey, resolved);
                        });
                    });
        }

        return DefaultPlayerSkin.get(resolvedProfileUuid);
    }

    /**
     * Prefers the message's own profile id. When it is blank, messages under the client's name get
     * the client's id and messages under the selected friend's name get that friend's id;
     * otherwise the blank value is returned unchanged.
     */
    private String resolveDisplayedProfileId(String profileId, String senderName, BackendClient.FriendResult selectedFriend) {
        if (profileId != null && !profileId.isBlank()) {
            return profileId;
        }

        String currentPlayerName = currentClientPlayerName();
        if (!currentPlayerName.isBlank() && senderName.equalsIgnoreCase(currentPlayerName)) {
            return currentClientProfileId();
        }
        if (selectedFriend != null && senderName.equalsIgnoreCase(selectedFriend.playerName())) {
            return selectedFriend.playerProfileId();
        }
        return profileId;
    }

    /**
     * Compact lowercase hex without dashes, or an empty string when no user or profile id is
     * available.
     */
    private String currentClientProfileId() {
        if (minecraft == null || minecraft.getUser() == null || minecraft.getUser().getProfileId() == null) {
            return "";
        }
        return minecraft.getUser().getProfileId().toString().replace("-", "").toLowerCase();
    }

    private String currentClientPlayerName() {
        if (minecraft == null || minecraft.getUser() == null || minecraft.getUser().getName() == null) {
            return "";
        }
        return minecraft.getUser().getName();
    }

    /**
     * When min exceeds max the result is min, e.g. clamp(5, 0, -1) is 0, which keeps scroll
     * offsets at zero when nothing can scroll.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Trimmed and lowercased; null becomes an empty string so comparisons never fail on null.
     */
    private static String normalizeName(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * Unwraps one CompletionException layer and maps the action to a label, using unknown actions
     * such as 'leave group' as given. It prefers a three-digit code from the message, otherwise
     * flattens the message to one line and cuts it to 64 characters. With no usable message the
     * text ends in 'Error'.
     */
    private static String formatError(String action, Throwable throwable) {
        Throwable root = throwable instanceof CompletionException && throwable.getCause() != null
                ? throwable.getCause()
                : throwable;

        String message = root.getMessage();
        String actionLabel = switch (action) {
            case "refresh friends" -> "refresh friends list";
            case "load chat" -> "load chat";
            case "send chat" -> "send message";
            case "send invite" -> "send invite";
            case "refresh chat" -> "refresh chat";
            case "unfriend" -> "remove friend";
            default -> action;
        };

        if (message != null) {
            Matcher matcher = HTTP_STATUS_PATTERN.matcher(message);
            if (matcher.find()) {
                return "Failed to " + actionLabel + ": Error " + matcher.group(1);
            }

            String trimmed = trimLine(message.replaceAll("[\\r\\n]+", " ").trim(), 64);
            if (!trimmed.isBlank()) {
                return "Failed to " + actionLabel + ": " + trimmed;
            }
        }

        return "Failed to " + actionLabel + ": Error";
    }

    /**
     * Cuts to maxLength characters including the ellipsis: a 70-character message with maxLength
     * 64 becomes its first 61 characters plus '...'.
     */
    private static String trimLine(String value, int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    private static String normalizeUrl(String value) {
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        return "https://" + value;
    }

    /**
     * Unknown, blank and null statuses all show as Offline.
     */
    private static String formatPresenceLabel(String status) {
        return switch (normalizeName(status)) {
            case "online" -> "Online";
            case "away" -> "Away";
            case "do_not_disturb" -> "Do Not Disturb";
            default -> "Offline";
        };
    }

    // --- Scrollable friend-list sidebar ---
    private int friendListTop() { return isPauseScreenParent() ? 30 : 54; }
    private int friendListBottom() { return height - 112; }   // leaves room for the bottom button rows
    /**
     * At least one row, so even a very short window still shows and scrolls one entry.
     */
    private int friendListVisibleRows() {
        return Math.max(1, (friendListBottom() - friendListTop()) / FRIEND_ROW_HEIGHT);
    }
    /**
     * Counts entries beyond the visible rows: 14 entries with 10 visible rows allow offsets 0 to
     * 4.
     */
    private int friendScrollMax() {
        return Math.max(0, sidebarEntries().size() - friendListVisibleRows());
    }
    private void clampFriendScroll() {
        friendScrollOffset = clamp(friendScrollOffset, 0, friendScrollMax());
    }
    /**
     * Always returns true, so wheel events over a scrollable list are consumed even at either end.
     */
    private boolean setFriendScrollOffset(int offset) {
        friendScrollOffset = clamp(offset, 0, friendScrollMax());
        return true;
    }

    /**
     * Thumb height is the visible share of entries, at least 18 px, and its top moves down as the
     * offset grows: offset 2 of 4 with 200 px of travel puts it 100 px below the track top. Stores
     * the geometry for clicks and drags, or null when the list fits.
     */
    private void renderFriendScrollbar(Draw context, int mouseX, int mouseY) {
        int max = friendScrollMax();
        if (max <= 0) {
            friendScrollbarState = null;
            return;
        }
        int trackLeft = LEFT_PANE_WIDTH - 7;
        int trackRight = LEFT_PANE_WIDTH - 3;
        int trackTop = friendListTop();
        int trackBottom = friendListBottom();
        int trackHeight = Math.max(1, trackBottom - trackTop);
        int visibleRows = friendListVisibleRows();
        int thumbHeight = Math.max(18, (int) ((double) visibleRows / Math.max(sidebarEntries().size(), 1) * trackHeight));
        int thumbTravel = Math.max(1, trackHeight - thumbHeight);
        int thumbY = trackTop + (int) ((double) friendScrollOffset / max * thumbTravel);
        friendScrollbarState = new ScrollbarState(trackLeft, trackRight, trackTop, trackBottom, thumbY, thumbY + thumbHeight, thumbHeight, thumbTravel);
        boolean hot = draggingFriendScrollbar || friendScrollbarState.containsTrack(mouseX, mouseY);
        Ui.scrollbar(context, trackLeft, trackRight, trackTop, trackBottom, thumbY, thumbY + thumbHeight, hot);
    }

    /**
     * Inverse of renderFriendScrollbar: the thumb's distance from the track top over thumbTravel,
     * times the scroll max, rounded to a whole row.
     */
    private void updateFriendScrollFromMouse(double mouseY) {
        if (friendScrollbarState == null || friendScrollMax() <= 0) {
            return;
        }
        int thumbTop = clamp((int) Math.round(mouseY) - friendScrollbarGrabOffset,
                friendScrollbarState.trackTop(), friendScrollbarState.trackBottom() - friendScrollbarState.thumbHeight());
        double ratio = (double) (thumbTop - friendScrollbarState.trackTop()) / friendScrollbarState.thumbTravel();
        setFriendScrollOffset((int) Math.round(ratio * friendScrollMax()));
    }

    /**
     * A join code beats a server name; a server name is shown only when SocialManager's
     * showFriendServers setting allows, and otherwise the empty string makes the header omit the
     * activity part.
     */
    private String selectedFriendActivityLabel(BackendClient.FriendResult friend) {
        if (friend.currentWorldJoinCode() != null) {
            return "Hosting now: " + friend.currentWorldJoinCode();
        }
        if (friend.currentServerName() != null && !friend.currentServerName().isBlank()) {
            return socialManager.showFriendServers() ? "Playing on: " + friend.currentServerName() : "";
        }
        return "Not hosting a world.";
    }

    /**
     * Tries an offset date-time first and then an Instant, converting to the system time zone;
     * blank or unparsable input gives an empty string, and no label is then drawn.
     */
    private static String formatChatTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isBlank()) {
            return "";
        }
        try {
            return OffsetDateTime.parse(timestamp).atZoneSameInstant(ZoneId.systemDefault()).format(CHAT_TIME_FORMATTER);
        } catch (Exception ignored) {
            try {
                return Instant.parse(timestamp).atZone(ZoneId.systemDefault()).format(CHAT_TIME_FORMATTER);
            } catch (Exception ignoredToo) {
                return "";
            }
        }
    }

    /**
     * Returns secondary whenever primary is null or blank, even if secondary is also blank or
     * null.
     */
    private static String firstNonBlank(String primary, String secondary) {
        if (primary == null || primary.isBlank()) {
            return secondary;
        }
        return primary;
    }

    /**
     * True when a world is being hosted or the client is on a remote server that is not a friend's
     * relay; rebuildWidgets uses it to decide whether to add the Invite button.
     */
    private boolean canSendInvite() {
        return sessionController.activeInvite() != null || currentServerInviteTarget() != null;
    }

    /**
     * Null when not in a world or on the integrated server. Uses the server entry's address and
     * name, falling back to the connection's address labelled 'Current Server'; addresses
     * recognised as a friend's relay are excluded.
     */
    private ServerInviteTarget currentServerInviteTarget() {
        if (minecraft == null || minecraft.level == null || minecraft.isLocalServer()) {
            return null;
        }
        ServerData server = minecraft.getCurrentServer();
        if (server == null && minecraft.getConnection() != null) {
            server = minecraft.getConnection().getServerData();
        }
        if (server != null && server.ip != null && !server.ip.isBlank()) {
            if (isFriendWorldRelay(server.name, server.ip)) {
                return null;
            }
            String serverName = server.name == null || server.name.isBlank() ? "Current Server" : server.name;
            return new ServerInviteTarget(serverName, server.ip);
        }
        if (minecraft.getConnection() != null) {
            String address = minecraft.getConnection().getConnection().getLoggableAddress(false);
            if (address != null && !address.isBlank()) {
                if (isFriendWorldRelay("FriendMod Relay", address)) {
                    return null;
                }
                return new ServerInviteTarget("Current Server", address);
            }
        }
        return null;
    }

    /**
     * A server counts as a relay if its name equals the fixed relay name ignoring case, or its
     * trimmed lowercase address equals any loaded friend's current world address.
     */
    private boolean isFriendWorldRelay(String serverName, String serverAddress) {
        if (serverName != null && serverName.equalsIgnoreCase("FriendMod Relay")) {
            return true;
        }
        String normalizedCurrent = normalizeAddressValue(serverAddress);
        if (normalizedCurrent.isBlank()) {
            return false;
        }
        for (BackendClient.FriendResult friend : friends) {
            String friendWorldAddress = normalizeAddressValue(friend.currentWorldAddress());
            if (!friendWorldAddress.isBlank() && friendWorldAddress.equalsIgnoreCase(normalizedCurrent)) {
                return true;
            }
        }
        return false;
    }

    private static String normalizeAddressValue(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * Entries without a server id, still being sent, are always kept; entries whose id appears
     * among the messages are dropped.
     */
    private void pruneDeliveredPendingMessages(List<BackendClient.ChatMessageResult> messages) {
        pendingOutgoingMessages.removeIf(pending -> pending.serverMessageId() != null
                && messages.stream().anyMatch(message -> message.messageId().equals(pending.serverMessageId())));
    }

    /**
     * Accepts 32 hex digits with or without dashes and re-inserts dashes in the 8-4-4-4-12 layout;
     * any other length or invalid hex gives null.
     */
    private static UUID parseProfileUuid(String profileId) {
        if (profileId == null || profileId.isBlank()) {
            return null;
        }

        String compact = profileId.replace("-", "");
        if (compact.length() != 32) {
            return null;
        }

        String dashed = compact.substring(0, 8) + "-"
                + compact.substring(8, 12) + "-"
                + compact.substring(12, 16) + "-"
                + compact.substring(16, 20) + "-"
                + compact.substring(20);

        try {
            return UUID.fromString(dashed);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Makes two blocking requests on the caller's thread: the Minecraft session server profile for
     * the compact UUID, whose 'textures' property is Base64 JSON naming the SKIN URL and optional
     * model, then the skin image itself. Any non-2xx status, missing field or exception gives
     * null.
     */
    private static DownloadedSkinPayload downloadSkinPayload(UUID profileUuid) {
        try {
            String compactUuid = profileUuid.toString().replace("-", "");
            HttpRequest profileRequest = HttpRequest.newBuilder(URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + compactUuid))
                    .GET()
                    .build();
            HttpResponse<String> profileResponse = SKIN_HTTP_CLIENT.send(profileRequest, HttpResponse.BodyHandlers.ofString());
            if (profileResponse.statusCode() < 200 || profileResponse.statusCode() >= 300) {
                return null;
            }

            JsonObject root = JsonParser.parseString(profileResponse.body()).getAsJsonObject();
            JsonArray properties = root.getAsJsonArray("properties");
            if (properties == null) {
                return null;
            }

            String encodedTextures = null;
            for (int index = 0; index < properties.size(); index++) {
                JsonObject property = properties.get(index).getAsJsonObject();
                if (!property.has("name") || !"textures".equals(property.get("name").getAsString())) {
                    continue;
                }
                encodedTextures = property.get("value").getAsString();
                break;
            }
            if (encodedTextures == null || encodedTextures.isBlank()) {
                return null;
            }

            String decodedTextures = new String(Base64.getDecoder().decode(encodedTextures), StandardCharsets.UTF_8);
            JsonObject texturesRoot = JsonParser.parseString(decodedTextures).getAsJsonObject();
            JsonObject textures = texturesRoot.getAsJsonObject("textures");
            if (textures == null || !textures.has("SKIN")) {
                return null;
            }

            JsonObject skinObject = textures.getAsJsonObject("SKIN");
            String skinUrl = skinObject.get("url").getAsString();
            String modelMetadata = "default";
            if (skinObject.has("metadata")) {
                JsonObject metadata = skinObject.getAsJsonObject("metadata");
                if (metadata != null && metadata.has("model")) {
                    modelMetadata = metadata.get("model").getAsString();
                }
            }

            HttpRequest skinRequest = HttpRequest.newBuilder(URI.create(skinUrl)).GET().build();
            HttpResponse<byte[]> skinResponse = SKIN_HTTP_CLIENT.send(skinRequest, HttpResponse.BodyHandlers.ofByteArray());
            if (skinResponse.statusCode() < 200 || skinResponse.statusCode() >= 300) {
                return null;
            }
            return new DownloadedSkinPayload(skinResponse.body(), modelMetadata);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Called from resolveSkinTextures' client-thread callback with the same 'uuid:name' key used
     * for the skin cache.
     */
    private PlayerSkin registerDownloadedSkin(String cacheKey, UUID profileUuid, DownloadedSkinPayload payload) {
        // SkinCompat decodes the image and registers the texture.
        return SkinCompat.registerDownloaded(minecraft, cacheKey, profileUuid, payload.imageBytes(), payload.model());
    }

    /**
     * One friend's name with that friend's messages, as returned by a chat fetch.
     */
    private record FriendConversation(String friendName, List<BackendClient.ChatMessageResult> messages) {
    }

    /**
     * Sorted friends plus the messages for the selection at the time the refresh combined its
     * results.
     */
    private record FriendRefreshResult(List<BackendClient.FriendResult> friends, List<BackendClient.ChatMessageResult> selectedChatMessages) {
    }

    /**
     * EMPTY's blank timestamp compares lower than any real timestamp, so friends without activity
     * sort last.
     */
    private record ConversationSortKey(String latestActivityAt) {
        private static final ConversationSortKey EMPTY = new ConversationSortKey("");
    }

    /**
     * A unit for wrapping: a link, a text run, a whitespace run or a newline, with its measured
     * width.
     */
    private record MessageToken(String text, URI uri, boolean whitespace, int width) {
    }

    /**
     * xOffset is measured from the left edge of the bubble's content.
     */
    private record RenderedSegment(String text, URI uri, int xOffset, int width) {
    }

    private record MessageLineLayout(List<RenderedSegment> segments, int width) {
    }

    /**
     * Everything needed to draw one bubble; height covers padding, text, media, invite and the
     * gaps between them.
     */
    private record MessageBubbleLayout(
            DisplayedChatMessage message,
            int left,
            int right,
            int height,
            int bubbleColor,
            List<MessageLineLayout> lines,
            ChatMediaLayout media,
            ChatInviteLayout invite
    ) {
    }

    /**
     * displayHeight is videoHeight plus the control strip for interactive videos, and equal to
     * videoHeight otherwise.
     */
    private record ChatMediaLayout(
            BackendClient.ChatMediaResult media,
            EmbeddedMediaTexture texture,
            int displayWidth,
            int displayHeight,
            int videoHeight,   // frame-only height; the control strip (if any) follows it
            URI clickUri,
            boolean failed
    ) {
        private ChatVideoPlayer video() {
            return texture == null ? null : texture.video();
        }
    }

    private record ServerInviteTarget(String name, String address) {
    }

    private record ChatInviteLayout(
            BackendClient.ChatInviteResult invite,
            int width,
            int height
    ) {
    }

    /**
     * Edges are inclusive on all four sides; presence marks the presence row and card, which carry
     * no entry.
     */
    private record SidebarRowHitbox(int x, int y, int width, int height, SidebarEntry entry, boolean presence) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private record PresenceOptionHitbox(int x, int y, int width, int height, SocialManager.PresenceMode mode) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * thumbTravel is the track height minus the thumb height, at least 1, so the ratio divisions
     * never divide by zero.
     */
    private record ScrollbarState(
            int left,
            int right,
            int trackTop,
            int trackBottom,
            int thumbTop,
            int thumbBottom,
            int thumbHeight,
            int thumbTravel
    ) {
        private boolean containsTrack(double mouseX, double mouseY) {
            return mouseX >= left && mouseX <= right && mouseY >= trackTop && mouseY <= trackBottom;
        }

        private boolean containsThumb(double mouseX, double mouseY) {
            return mouseX >= left && mouseX <= right && mouseY >= thumbTop && mouseY <= thumbBottom;
        }
    }

    private record LinkHitbox(URI uri, int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * ratio maps the cursor to 0..1 along the bar: barLeft 100, barWidth 140 and mouseX 170 give
     * 0.5, and positions outside the bar clamp to 0 or 1.
     */
    private record VideoControlHitbox(ChatVideoPlayer player, boolean seek, int x, int y, int width, int height, int barLeft, int barWidth) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        private double ratio(double mouseX) {
            if (barWidth <= 0) {
                return 0.0;
            }
            return Math.max(0.0, Math.min(1.0, (mouseX - barLeft) / barWidth));
        }
    }

    private record InviteHitbox(String inviteType, String joinCode, String serverName, String serverAddress, int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * A locally shown send. friendName holds the conversation key, pending starts true, and
     * serverMessageId stays null until the server accepts the message.
     */
    private record PendingOutgoingMessage(
            String localId,
            String profileId,
            String playerName,
            String friendName,
            String message,
            boolean pending,
            BackendClient.ChatMediaResult media,
            BackendClient.ChatInviteResult invite,
            String serverMessageId,
            String createdAt,
            String dispatchAt
    ) {
        /**
         * Keeps the local identity and text; the pending flag is replaced by the server's queued
         * flag.
         */
        private PendingOutgoingMessage withServerState(
                String serverMessageId,
                BackendClient.ChatMediaResult media,
                BackendClient.ChatInviteResult invite,
                boolean queued,
                String createdAt,
                String dispatchAt
        ) {
            return new PendingOutgoingMessage(
                    localId,
                    profileId,
                    playerName,
                    friendName,
                    message,
                    queued,
                    media,
                    invite,
                    serverMessageId,
                    createdAt,
                    dispatchAt
            );
        }

        /**
         * Identity is the localId alone, so an entry updated with server state still matches the
         * original.
         */
        private boolean sameMessage(PendingOutgoingMessage other) {
            return Objects.equals(localId, other.localId);
        }
    }

    private record DisplayedChatMessage(
            String senderName,
            String senderProfileId,
            String message,
            boolean ownMessage,
            boolean pending,
            BackendClient.ChatMediaResult media,
            BackendClient.ChatInviteResult invite,
            String timestamp,
            boolean showHead
    ) {
        /**
         * Same side, same normalised name and same profile id; a differing id splits a run even
         * under the same name.
         */
        private boolean sameSpeaker(DisplayedChatMessage other) {
            return ownMessage == other.ownMessage
                    && normalizeName(senderName).equals(normalizeName(other.senderName))
                    && Objects.equals(senderProfileId, other.senderProfileId);
        }

        private DisplayedChatMessage withShowHead(boolean showHead) {
            return new DisplayedChatMessage(
                    senderName,
                    senderProfileId,
                    message,
                    ownMessage,
                    pending,
                    media,
                    invite,
                    timestamp,
                    showHead
            );
        }
    }

    private record DownloadedSkinPayload(byte[] imageBytes, String model) {
    }

    /**
     * Either frames with per-frame delays and the size of the first frame, or a video with its own
     * size and a looping flag.
     */
    private record DecodedMediaPayload(List<BufferedImage> frames, List<Integer> frameDurationsMs, int width, int height, ChatVideoPlayer video, boolean looping) {
        private static DecodedMediaPayload images(List<BufferedImage> frames, List<Integer> frameDurationsMs, int width, int height) {
            return new DecodedMediaPayload(frames, frameDurationsMs, width, height, null, false);
        }

        private static DecodedMediaPayload video(ChatVideoPlayer video, boolean looping) {
            return new DecodedMediaPayload(List.of(), List.of(), video.width(), video.height(), video, looping);
        }
    }

    private record GifFrameMetadata(int left, int top, int width, int height, String disposalMethod, int delayMillis) {
    }

    /**
     * A GIF's current frame is chosen from the wall clock, so no per-frame state is kept and every
     * bubble showing the same media stays in step.
     */
    private record EmbeddedMediaTexture(List<Identifier> frameTextures, List<Integer> frameDurationsMs, int width, int height, ChatVideoPlayer video) {
        private Identifier currentFrameTexture(Minecraft minecraft) {
            if (video != null) {
                return video.currentFrameTexture(minecraft);
            }
            if (frameTextures.isEmpty()) {
                return null;
            }
            if (frameTextures.size() == 1 || frameDurationsMs.isEmpty()) {
                return frameTextures.get(0);
            }

            long totalDuration = 0L;
            for (Integer duration : frameDurationsMs) {
                // Each duration counts as at least 50 ms, and a null duration as 100 ms.
                totalDuration += Math.max(50, duration == null ? 100 : duration);
            }
            if (totalDuration <= 0L) {
                return frameTextures.get(0);
            }

            // Durations 100, 100 and 200 give a 400 ms cycle; when millis % 400 is 250 the running
            // sum first exceeds 250 at the third frame, which is returned.
            long position = Util.getMillis() % totalDuration;
            long cursor = 0L;
            for (int index = 0; index < frameTextures.size(); index++) {
                // If there are fewer durations than frames, the last duration is reused for the
                // remaining frames.
                cursor += Math.max(50, frameDurationsMs.get(Math.min(index, frameDurationsMs.size() - 1)));
                if (position < cursor) {
                    return frameTextures.get(index);
                }
            }
            return frameTextures.get(frameTextures.size() - 1);
        }
    }
}
