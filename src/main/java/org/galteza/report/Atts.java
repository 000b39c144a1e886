/*
 * Atts numbers the attributes and style properties a report element can carry, and maps between
 * those numbers and their names. When the class loads, the static block reads the class's own int
 * constants by reflection to fill the number-to-name array and the name-to-number map, adds two
 * alias names, and marks which attributes are inherited and which are colours. find and getName
 * then only read these tables, so the constants, COUNT and the arrays must agree.
 */
package org.galteza.report;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes and style properties a report element may carry, each numbered for
 * {@link Node#getAttribute(int)}. The XML and CSS name of each is its constant's name in
 * lower case with hyphens for underscores.
 */
final class Atts {

    /**
     * Each constant is an index into NAMES, INHERITED and COLORS, so each must be distinct and
     * below COUNT. A number left unused keeps a null name.
     */
    static final int ALIGN = 0, BACKGROUND_COLOR = 1, BACKGROUND_IMAGE = 2, BACKGROUND_MACRO = 3,
        BORDER_BOTTOM_COLOR = 4, BORDER_BOTTOM_STYLE = 5, BORDER_BOTTOM_WIDTH = 6,
        BORDER_LEFT_COLOR = 7, BORDER_LEFT_STYLE = 8, BORDER_LEFT_WIDTH = 9,
        BORDER_RIGHT_COLOR = 10, BORDER_RIGHT_STYLE = 11, BORDER_RIGHT_WIDTH = 12,
        BORDER_TOP_COLOR = 13, BORDER_TOP_STYLE = 14, BORDER_TOP_WIDTH = 15,
        CELLBORDER_BOTTOM_COLOR = 16, CELLBORDER_BOTTOM_STYLE = 17, CELLBORDER_BOTTOM_WIDTH = 18,
        CELLBORDER_LEFT_COLOR = 19, CELLBORDER_LEFT_STYLE = 20, CELLBORDER_LEFT_WIDTH = 21,
        CELLBORDER_RIGHT_COLOR = 22, CELLBORDER_RIGHT_STYLE = 23, CELLBORDER_RIGHT_WIDTH = 24,
        CELLBORDER_TOP_COLOR = 25, CELLBORDER_TOP_STYLE = 26, CELLBORDER_TOP_WIDTH = 27,
        CELLMARGIN_BOTTOM = 28, CELLMARGIN_LEFT = 29, CELLMARGIN_RIGHT = 30, CELLMARGIN_TOP = 31,
        CELLPADDING_BOTTOM = 32, CELLPADDING_LEFT = 33, CELLPADDING_RIGHT = 34, CELLPADDING_TOP = 35,
        COLOR = 36, CUMULATIVE = 37, CX1 = 38, CX2 = 39, CY1 = 40, CY2 = 41, DEFAULT_COLORS = 42,
        DISPLAY = 43, DPI = 44, DRAW_SEGMENTS = 45, ENDANGLE = 46, FONT_VARIANT = 47, FOOTER = 48,
        FOOTER_HEIGHT = 49, HEADER = 50, HEADER_HEIGHT = 51, HEIGHT = 52, KEY_ON_X = 53,
        LINE_THICKNESS = 54, MARGIN_BOTTOM = 55, MARGIN_LEFT = 56, MARGIN_RIGHT = 57, MARGIN_TOP = 58,
        MAX_VALUE = 59, MID_VALUE = 60, MIN_HEIGHT = 61, MIN_VALUE = 62, MIN_WIDTH = 63, NAME = 64,
        NAME2 = 65, ONCLOSE = 66, ONOPEN = 67, OVERFLOW = 68, PADDING_BOTTOM = 69, PADDING_LEFT = 70,
        PADDING_RIGHT = 71, PADDING_TOP = 72, PAGE_BREAK_AFTER = 73, RADIUS = 74, ROTATE = 75, SRC = 76,
        STARTANGLE = 77, VALUE = 78, VERTICAL_ALIGN = 79, VISIBILITY = 80, WHITESPACE = 81, WIDTH = 82,
        X = 83, Y = 84, _SHAPEPATH = 85,
        FONT_FAMILY = 86, FONT_SIZE = 87, FONT_STYLE = 88, FONT_WEIGHT = 89, TEXT_ALIGN = 90,
        LINE_HEIGHT = 91, LANG = 92, ID = 93, CLASS = 94, POSITION = 95, PAGE_BREAK_BEFORE = 96,
        LIST_STYLE_TYPE = 97, TITLE = 98, SUBTITLE = 99, XROTATION = 100, YROTATION = 101,
        ZROTATION = 102, DISPLAY_KEY = 103, DISPLAY_VALUE = 104, BAR_WIDTH = 105, BAR_DEPTH = 106,
        ROUND_BARS = 107, MIN_Y = 108, MAX_Y = 109, MARKER = 110, TYPE = 111, LIGHT_LEVEL = 112,
        FONT_SCALE = 113, HREF = 114, SIZE = 115, TEXT_DECORATION = 116, STYLE = 117;

    /**
     * Must be one more than the highest constant (117 gives 118). A constant at or above COUNT
     * makes the static block throw ArrayIndexOutOfBoundsException, and the class fails to load.
     */
    static final int COUNT = 118;

    /** Values inherited from the parent element when not set */
    static final boolean[] INHERITED = new boolean[COUNT];
    /** Values that are colours */
    static final boolean[] COLORS = new boolean[COUNT];

    private static final String[] NAMES = new String[COUNT];
    /**
     * Keys are lower-case names, values are Integer numbers; it also holds the aliases added
     * below.
     */
    private static final Map BYNAME = new HashMap();

    static {
        java.lang.reflect.Field[] f = Atts.class.getDeclaredFields();
        for (int i = 0; i < f.length; i++) {
            // Only int fields are attributes, which leaves out the arrays and the map; COUNT is an
            // int too, so it is skipped by name.
            if (f[i].getType() == Integer.TYPE && !f[i].getName().equals("COUNT")) {
                try {
                    int n = f[i].getInt(null);
                    String name = f[i].getName().toLowerCase().replace('_', '-');
                    // _SHAPEPATH becomes "-shapepath" after the replace, so its leading underscore
                    // is put back, giving "_shapepath".
                    if (name.startsWith("-"))
                        name = "_" + name.substring(1);
                    NAMES[n] = name;
                    BYNAME.put(name, new Integer(n));
                } catch (IllegalAccessException e) {
                    throw new Error(e);
                }
            }
        }
        // These aliases only add map entries, so getName still returns the reflected name, such as
        // "whitespace" for WHITESPACE.
        BYNAME.put("white-space", new Integer(WHITESPACE));
        BYNAME.put("background", new Integer(BACKGROUND_COLOR));
        int[] inherited = { COLOR, FONT_FAMILY, FONT_SIZE, FONT_STYLE, FONT_WEIGHT, FONT_VARIANT, TEXT_ALIGN,
            LINE_HEIGHT, LANG, WHITESPACE, VISIBILITY, LIST_STYLE_TYPE };
        for (int i = 0; i < inherited.length; i++)
            INHERITED[inherited[i]] = true;
        // A colour is any attribute whose name ends in "color": for example
        // "cellborder-left-color" (19) and plain "color" (36).
        for (int i = 0; i < COUNT; i++)
            COLORS[i] = NAMES[i] != null && (NAMES[i].endsWith("color") && !NAMES[i].equals("default-colors"));
    }

    private Atts() {
    }

    /** The number of an attribute name, or -1 */
    static int find(String name) {
        // The lookup is case-insensitive because the name is lower-cased first, so "Font-Size"
        // gives 87.
        Integer i = (Integer) BYNAME.get(name.toLowerCase());
        return i == null ? -1 : i.intValue();
    }

    static String getName(int att) {
        // This gives the reflected name, never an alias, and null for a number with no constant.
        return NAMES[att];
    }
}
