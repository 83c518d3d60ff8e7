/*
 * Mutable builder: config switches options on or off one at a time, and build takes a snapshot, so
 * config calls made after build do not change options already built.
 */
package cdata.sql;

import java.util.EnumSet;

/** Collects the normalizations that are on into a NormalizationOption. */
public class NormalizationOptionBuilder {
    /**
     * Starts empty, so only options passed to config with true end up on.
     */
    private final EnumSet<NormalizationOptions> options = EnumSet.noneOf(NormalizationOptions.class);

    public void config(NormalizationOptions option, boolean on) {
        // Adding an option that is already on, or removing one that is off, changes nothing.
        if (on)
            options.add(option);
        else
            options.remove(option);
    }

    public NormalizationOption build() {
        // EnumSet.copyOf with an EnumSet argument works even when the set is empty.
        return new NormalizationOption(EnumSet.copyOf(options));
    }
}
