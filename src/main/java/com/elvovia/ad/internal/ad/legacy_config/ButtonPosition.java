/*
 * Maps the integer codes 0 to 4 to a button corner, with NONE as code 0.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.OmidException;

public enum ButtonPosition {
    NONE(0),
    TOP_LEFT(1),
    TOP_RIGHT(2),
    BOTTOM_LEFT(3),
    BOTTOM_RIGHT(4);

    public final int value;

    ButtonPosition(int value) {
        this.value = value;
    }

    /**
     * Scans every constant in turn: 2 yields TOP_RIGHT, while 5 or -1 match none and throw
     * OmidException with ENUM_UNKNOWN_POSITION and the rejected value.
     */
    public static ButtonPosition fromValue(int value) throws OmidException {
        for (ButtonPosition showButtonType : ButtonPosition.values()) {
            if (showButtonType.value == value) {
                return showButtonType;
            }
        }
        throw new OmidException(ErrorCode.ENUM_UNKNOWN_POSITION, value);
    }
}
