/*
 * Holds the app's fixed configuration as static fields: server paths, OAuth parameters, sort
 * indexes, debug switches, sizes and colors. It also carries mutable shared tables that other
 * classes fill at startup. NM_FONT_GLYPHS is filled in a static block, while LINK_ICON,
 * LIST_NODE_ICON_ITEM and ICON_MAP_BITMAP are filled by M42ImageFactory during
 * M42Application.onCreate. getGlyph looks a glyph name up in that map.
 */
package com.bradetix.mind42.kernel;

import android.graphics.Bitmap;

import com.bradetix.mind42.view.NodeIconItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class M42Constants {

    // API Configuration. The system property m42.baseUrl points the app at another server.
    public static final String BASE_URL = System.getProperty("m42.baseUrl", "https://mind42.com/api/oauth2");

    public static final String AUTH_ENDPOINT = "/auth";

    public static final String ACCESS_TOKEN_ENDPOINT = "/token";

    // Authentication
    public static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";

    public static final String OAUTH_CLIENT_SECRET = "YOUR_OAUTH_CLIENT_SECRET";

    public static final String OAUTH_REDIRECT_URI = "http://localhost:8080/mind42";

    public static final String OAUTH_RESPONSE_TYPE = "code";

    public static final String OAUTH_SCOPE_RW = "read write";

    // Webservices

    public static final String URL_PREFIX = "/v1/";

    /**
     * Each path is URL_PREFIX plus a method name, so URL_MINDMAP_GROUP_LIST is
     * "/v1/mindmapGroupList"; changing URL_PREFIX moves every one of them.
     */
    public static final String URL_MINDMAP_GROUP_LIST = URL_PREFIX + "mindmapGroupList";
    public static final String URL_MINDMAP_GROUP_CREATE = URL_PREFIX + "mindmapGroupCreate";
    public static final String URL_MINDMAP_GROUP_RENAME = URL_PREFIX + "mindmapGroupRename";
    public static final String URL_MINDMAP_GROUP_DELETE = URL_PREFIX + "mindmapGroupDelete";

    public static final String URL_MINDMAP_LIST = URL_PREFIX + "mindmapList";
    public static final String URL_MINDMAP_CREATE = URL_PREFIX + "mindmapCreate";
    public static final String URL_MINDMAP_DELETE = URL_PREFIX + "mindmapDelete";
    public static final String URL_MINDMAP_GET = URL_PREFIX + "mindmapGet";
    public static final String URL_MINDMAP_THUMBNAIL = URL_PREFIX + "mindmapThumbnail";

    public static final String URL_MINDMAP_GROUP_ASSIGN = URL_PREFIX + "mindmapGroupAssign";

    public static final String URL_USER_INFO = URL_PREFIX + "userInfo";

    public static final String URL_SESSION_DELTA = URL_PREFIX + "sessionDelta";

    public static final String URL_SESSION_END = URL_PREFIX + "sessionEnd";

    public static final String SERVER_CHARSET = "UTF-8";

    // Sort option indexes
    public static final int SORT_BY_LAST_EDITED = 0;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_CREATION_DATE = 2;

    // Panel animation duration
    public static final int PANEL_ANIMATION_DURATION = 200;

    // Default font
    public static final String NM_WEBFONT = "nm-webfont-1.0.0.ttf";

    // Font glyphs
    public static final String GLYPH_SEARCH = "nm-search";
    public static final String GLYPH_CREATE = "nm-create";
    public static final String GLYPH_TAGS = "nm-tags";
    public static final String GLYPH_MINDMAPS = "nm-mindmaps";
    public static final String GLYPH_SEPARATOR = "nm-separator";
    public static final String GLYPH_ERROR = "nm-error";
    public static final String GLYPH_CHECK = "nm-check";
    public static final String GLYPH_LINK_IMAGE = "nm-link-image";
    public static final String GLYPH_ROOT = "nm-root";
    public static final String GLYPH_LINK = "nm-link";
    public static final String GLYPH_TINT = "nm-tint";

    /**
     * Keys are the GLYPH_ names above, each starting with "nm-"; M42Application passes this map to
     * Iconify together with the "nm" name. All eleven GLYPH_ constants get an entry in the static
     * block, so each one resolves in getGlyph.
     */
    public static final Map<String, Character> NM_FONT_GLYPHS = new HashMap<>();
    static {
        NM_FONT_GLYPHS.put(GLYPH_SEARCH, '\ue600');
        NM_FONT_GLYPHS.put(GLYPH_CREATE, '\ue601');
        NM_FONT_GLYPHS.put(GLYPH_TAGS, '\ue602');
        NM_FONT_GLYPHS.put(GLYPH_MINDMAPS, '\ue603');
        NM_FONT_GLYPHS.put(GLYPH_SEPARATOR, '\ue604');
        NM_FONT_GLYPHS.put(GLYPH_ERROR, '\ue605');
        NM_FONT_GLYPHS.put(GLYPH_CHECK, '\ue606');
        NM_FONT_GLYPHS.put(GLYPH_LINK_IMAGE, '\ue607');
        NM_FONT_GLYPHS.put(GLYPH_ROOT, '\ue608');
        NM_FONT_GLYPHS.put(GLYPH_LINK, '\ue609');
        NM_FONT_GLYPHS.put(GLYPH_TINT, '\ue60a');
    }

    // Debugging flag
    public static final boolean DEBUG = true;

    // -- Additional debugging options

    public static final boolean DEBUG_INPUT = false;

    public static final boolean DEBUG_DISPLAY = false;

    public static final boolean DEBUG_APP = false;

    /**
     * Gates the debug log in M42Context.sendMindmapEvent.
     */
    public static final boolean DEBUG_MINDMAP = true;

    public static final boolean DEBUG_HTTP = true;

    public static final boolean DEBUG_CACHE = true;

    // Recipient of emails triggered by a user
    public static final String EMAIL_RECIPIENT_CONTACT = "contact@support.example";

    public static final int INTERVAL_SESSION_DELTA_UPDATE_SHORT = 5000;

    public static final int INTERVAL_SESSION_DELTA_UPDATE_LONG = 15000;

    public static final float TOUCH_MARGIN = 20f;

    // Canvas icon size
    public static final int CANVAS_ICON_SIZE = 24;

    /**
     * Passed unscaled to UiUtils for every node icon bitmap, unlike CANVAS_ICON_SIZE.
     */
    public static final int ICON_SIZE = 48;

    public static final int EXPAND_COLLAPSE_ICON_SIZE = 24;

    /**
     * Not final: stays null until M42ImageFactory.initializeAdditionalIcons assigns the rendered
     * link icon during application start.
     */
    public static Bitmap LINK_ICON;

    // Colors

    public static final String COLOR_SELECTION = "#cbe4ff";

    public static final String COLOR_CONNECTION_DEFAULT = "#8971c1";

    public static final String COLOR_ROOT_BACKGROUND_TOP = "#2E8EF8";

    public static final String COLOR_ROOT_BACKGROUND_BOTTOM = "#1973D6";

    public static final String COLOR_LINK_TEXT = "#2e8ef8";

    public static final String COLOR_LINK_BACKGROUND_TOP = "#f6f6f6";

    public static final String COLOR_LINK_BACKGROUND_BOTTOM = "#f1f1f1";

    public static final String COLOR_GRID_BACKGROUND = "#def3fd";

    public static final String COLOR_EXPAND_COLLAPSE_BACKGROUND = "#2e8ef8";

    /**
     * The reference is final but the contents are mutable: createAndInsertNodeIcon appends one
     * NodeIconItem per icon in call order, so the list keeps the order of initializeNodeIcons.
     */
    public static final ArrayList<NodeIconItem> LIST_NODE_ICON_ITEM = new ArrayList<>();

    /**
     * Uses the same keys as LIST_NODE_ICON_ITEM and maps each name to its rendered bitmap; a
     * repeated key replaces the earlier bitmap.
     */
    public static final Map<String, Bitmap> ICON_MAP_BITMAP = new HashMap<>();

    public static final boolean USE_STAGING_SERVER = false;

    /**
     * The return type is char, so the Character from the map is unboxed; a key with no entry
     * yields null and throws NullPointerException.
     */
    public static final char getGlyph(String key) {
        return NM_FONT_GLYPHS.get(key);
    }
}
