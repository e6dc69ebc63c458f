/*
 * Holds one navigation section: an id, which is one of the constants below, a title, a subtitle
 * and an ordered, mutable list of options. Callers fill the options list directly and look entries
 * up by id.
 */
package com.solsarex.port.s4l.core;

import java.util.ArrayList;
import java.util.List;

/** Uma seção da navegação: lista de opções. */
public final class Section {
    // Ids das seções
    public static final String SAVE = "save";
    public static final String DISPLAY = "tela";
    public static final String GRAPHICS = "graficos";
    public static final String PERFORMANCE = "desempenho";
    public static final String ONLINE = "online";
    public static final String CONTROLS = "controles";
    public static final String SYSTEM = "sistema";
    public static final String MODS = "mods";

    public String id;
    public String title;
    public String subtitle;
    public List<Option> options = new ArrayList<>();

    Section(String id, String title, String subtitle) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * Linear scan that returns the first option whose id matches, or null when none does; every
     * option in the list needs a non-null id, or equals throws.
     */
    public Option option(String id) {
        for (Option o : options) {
            if (o.id.equals(id)) {
                return o;
            }
        }
        return null;
    }
}
