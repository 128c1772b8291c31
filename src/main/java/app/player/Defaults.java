/*
 * Holds the int constant ZERO, equal to 0, which DefaultValues re-exports.
 */
package app.player;

public final class Defaults {

    public static final int ZERO = 0;
}
