/*
 * Describes one settings entry: subclasses supply value(), set(int) and detail(), while the public
 * fields (type, names, min/max, key, fallback) drive how the entry is shown; valueText() turns the
 * current value into its display string according to type.
 */
package com.solsarex.port.s4l.core;

public abstract class Option {
    public enum Type {CHOICE, SCALE, TOGGLE, ACTION, INFO}

    public String id;
    public String title;
    public Type type;
    public String group;
    public String[] names;
    public int min, max;
    public String key;
    public int fallback;
    public String actionLabel;
    public String previewKey;

    public abstract String detail();

    /** Descrição para um valor; por padrão, a mesma de {@link #detail()}. */
    public String detailFor(int value) { return detail(); }

    /** Motivo de ainda não poder ser usada. */
    public String disabledReason() { return null; }
    public abstract int value();
    public abstract void set(int value);

    public String valueText() {
        switch (type) {
            case CHOICE: {
                int v = value();
                // A CHOICE value outside the names array shows "Custom" instead of throwing; e.g.
                // with three names, value 3 or -1 gives "Custom".
                return (v >= 0 && v < names.length) ? names[v] : "Custom";
            }
            case SCALE:
                // A SCALE value is shown as a percentage as it stands, so 80 becomes "80%"; min
                // and max are not applied here.
                return value() + "%";
            case TOGGLE:
                return value() != 0 ? "On" : "Off";
            case ACTION:
                return actionLabel != null ? actionLabel : "";
            default:
                return "";
        }
    }

    public void run() {}
}
