/*
 * Stand-in for the code protector's runtime (not part of this project). The real class loads a
 * native library that registers the native methods of the class that calls stub(id) in its static
 * initialiser. That library and the code hidden in it are not here: this stand-in loads nothing,
 * so those native methods stay unregistered and throw UnsatisfiedLinkError if called.
 */
package np.dcc.protect;

public final class EntryPoint {
    private EntryPoint() {
    }

    /** Called from a protected class's static initialiser with that class's id; never throws. */
    public static void stub(int id) {
    }
}
