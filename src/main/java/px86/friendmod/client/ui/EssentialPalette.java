/*
 * Holds the interface's colour scheme as packed ARGB ints and turns a presence status string into
 * one of those colours. The constants are grouped by role: backgrounds, selection, dividers, text,
 * links, buttons and their outline variants, chat bubbles, toggles, scrollbars and toasts. The
 * other UI classes read them directly when filling shapes or blending hover states.
 */
package px86.friendmod.client.ui;

public final class EssentialPalette {
    /**
     * Each value is 0xAARRGGBB with an alpha byte of FF, so fills come out fully opaque.
     * Ui.withAlpha replaces that top byte when a translucent version is needed.
     */
    public static final int GUI_BACKGROUND = 0xFF181818;
    public static final int INPUT_BACKGROUND = 0xFF1C1C1C;
    public static final int COMPONENT_BACKGROUND = 0xFF232323;
    public static final int COMPONENT_HIGHLIGHT = 0xFF303030;
    public static final int COMPONENT_BACKGROUND_HIGHLIGHT = 0xFF323232;
    public static final int LIGHTEST_BACKGROUND = 0xFF474747;
    public static final int SEARCHBAR_BACKGROUND = 0xFF444444;
    /**
     * Selected rows pair a dark blue fill with a bright blue outline, and the hover pair only
     * lightens both, so a selected item stays recognisable while hovered.
     */
    public static final int COMPONENT_SELECTED = 0xFF121E30;
    public static final int COMPONENT_SELECTED_HOVER = 0xFF1E2A3C;
    public static final int COMPONENT_SELECTED_OUTLINE = 0xFF0A82FD;
    public static final int COMPONENT_SELECTED_HOVER_OUTLINE = 0xFF4BA4FF;
    public static final int LIGHT_DIVIDER = 0xFF303030;
    public static final int DIVIDER = 0xFF474747;
    public static final int GRAY_OUTLINE = 0xFF424242;
    public static final int MODAL_OUTLINE = 0xFF3F3F3F;
    public static final int SEARCHBAR_BLUE_OUTLINE = 0xFF2D4670;
    public static final int TEXT = 0xFFBFBFBF;
    public static final int TEXT_HIGHLIGHT = 0xFFE5E5E5;
    public static final int TEXT_DISABLED = 0xFF757575;
    public static final int TEXT_DARK_DISABLED = 0xFF5C5C5C;
    public static final int TEXT_MID_GRAY = 0xFF999999;
    public static final int TEXT_MID_DARK = 0xFF6A6A6A;                   // input placeholder
    public static final int TEXT_WARNING = 0xFFCC2929;
    public static final int TEXT_RED = 0xFFE52222;
    public static final int LINK = 0xFF3282F5;
    public static final int LINK_HIGHLIGHT = 0xFF5FA3F8;
    public static final int ACCENT_BLUE = 0xFF2997FF;
    /**
     * Several roles share one value: BLUE equals COMPONENT_SELECTED_OUTLINE, TOGGLE_ON_BACKGROUND
     * and SENT_MESSAGE_BACKGROUND. Comparing a colour against a constant with == therefore cannot
     * tell which role it came from, and retuning one role means editing that role's own constant.
     */
    public static final int BLUE = 0xFF0A82FD;
    public static final int BLUE_HOVER = 0xFF4BA4FF;
    public static final int BLUE_SHADOW = 0xFF0A253F;
    public static final int GREEN = 0xFF2BC553;
    public static final int ONLINE = 0xFF01A552;
    public static final int RED = 0xFFCC2929;
    public static final int ESSENTIAL_RED = 0xFFFF4F51;
    public static final int BANNER_YELLOW = 0xFFFF8B20;
    /**
     * Filled button families come as a base and a hover value that UiButton blends between; only
     * the primary family also has its own disabled fill.
     */
    public static final int BLUE_BUTTON = 0xFF274673;
    public static final int BLUE_BUTTON_HOVER = 0xFF2F5FA4;
    public static final int BLUE_BUTTON_DISABLED = 0xFF1E2A3C;
    public static final int GRAY_BUTTON = 0xFF323232;
    public static final int GRAY_BUTTON_HOVER = 0xFF474747;
    public static final int GRAY_BUTTON_HOVER_OUTLINE = 0xFFBFBFBF;
    public static final int RED_BUTTON = 0xFF642626;
    public static final int RED_BUTTON_HOVER = 0xFF9F4444;
    public static final int GREEN_BUTTON = 0xFF1D4728;
    public static final int GREEN_BUTTON_HOVER = 0xFF327B44;
    /**
     * Outline button families add a stroke colour and a hovered stroke colour to the base and
     * hover fills, four values per family.
     */
    public static final int GRAY_OUTLINE_BUTTON = 0xFF323232;
    public static final int GRAY_OUTLINE_BUTTON_OUTLINE = 0xFF5C5C5C;
    public static final int GRAY_OUTLINE_BUTTON_HOVER = 0xFF474747;
    public static final int GRAY_OUTLINE_BUTTON_OUTLINE_HOVER = 0xFF757575;
    public static final int BLUE_OUTLINE_BUTTON = 0xFF223F69;
    public static final int BLUE_OUTLINE_BUTTON_OUTLINE = 0xFF3671C7;
    public static final int BLUE_OUTLINE_BUTTON_HOVER = 0xFF2A5695;
    public static final int BLUE_OUTLINE_BUTTON_OUTLINE_HOVER = 0xFF5490E8;
    public static final int RED_OUTLINE_BUTTON = 0xFF461F1F;
    public static final int RED_OUTLINE_BUTTON_OUTLINE = 0xFF8B3636;
    public static final int RED_OUTLINE_BUTTON_HOVER = 0xFF642626;
    public static final int RED_OUTLINE_BUTTON_OUTLINE_HOVER = 0xFF9F4444;
    public static final int GREEN_OUTLINE_BUTTON = 0xFF1D4728;
    public static final int GREEN_OUTLINE_BUTTON_OUTLINE = 0xFF327B44;
    public static final int GREEN_OUTLINE_BUTTON_HOVER = 0xFF276136;
    public static final int GREEN_OUTLINE_BUTTON_OUTLINE_HOVER = 0xFF3E9252;
    public static final int SENT_MESSAGE_BACKGROUND = 0xFF0A82FD;
    public static final int RECEIVED_MESSAGE_BACKGROUND = 0xFF333333;
    public static final int SENT_MESSAGE_TEXT = 0xFFE5E5E5;
    public static final int PENDING_MESSAGE_TEXT = 0xFF969696;
    public static final int MESSAGE_SENT_BACKGROUND = 0xFF274673;
    public static final int TOGGLE_OFF_BACKGROUND = 0xFF5C5C5C;
    public static final int TOGGLE_OFF_BACKGROUND_HOVERED = 0xFF757575;
    public static final int TOGGLE_ON_BACKGROUND = 0xFF0A82FD;
    public static final int TOGGLE_ON_BACKGROUND_HOVERED = 0xFF4BA4FF;
    public static final int TOGGLE_FOREGROUND = 0xFFE5E5E5;
    public static final int SCROLLBAR = 0xFF5C5C5C;
    public static final int SCROLLBAR_HOVER = 0xFF757575;
    public static final int SCROLLBAR_TRACK = 0xFF242424;
    public static final int TOAST_BACKGROUND = 0xFF181818;
    public static final int TOAST_BORDER = 0xFF303030;
    public static final int TOAST_PROGRESS = 0xFF999999;
    public static final int GOLD = 0xFFFFB73E;
    public static final int MODAL_WARNING = 0xFFFFAA2B;

    /**
     * Private constructor, because the class only carries constants and a static helper.
     */
    private EssentialPalette() {
    }

    /**
     * Returns the dot colour for a presence status. Null yields the neutral mid gray rather than
     * throwing. The string is trimmed and lower-cased first, so " Online " and "ONLINE" both
     * resolve to GREEN.
     */
    public static int statusColor(String status) {
        if (status == null) return TEXT_MID_GRAY;
        return switch (status.trim().toLowerCase()) {
            case "online" -> GREEN;
            case "away" -> BANNER_YELLOW;
            // Only the underscore spelling matches. "do not disturb" falls through to the default
            // gray, as does any other unknown status such as "offline".
            case "do_not_disturb" -> ESSENTIAL_RED;
            default -> TEXT_MID_GRAY;
        };
    }
}
