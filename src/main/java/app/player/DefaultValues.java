/*
 * Re-exports Defaults.ZERO as ZERO_VALUE, so both constants hold 0.
 */
package app.player;

public class DefaultValues {
    public static final int ZERO_VALUE = Defaults.ZERO;
}
