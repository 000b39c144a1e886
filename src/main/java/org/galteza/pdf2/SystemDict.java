package org.galteza.pdf2;

/**
 * A special subclass of a PostScript.PSDict that represents
 * <CODE>systemdict</CODE>.
 */
class SystemDict extends PostScript.PSDict {

    private final transient PostScript owner;

    SystemDict(PostScript ps) {
        super();
        owner = ps;
    }

    /**
     * Prints a fixed marker instead of listing the dictionary's contents.
     */
    public String toString() {
        return "{SYSTEMDICT}";
    }

}
