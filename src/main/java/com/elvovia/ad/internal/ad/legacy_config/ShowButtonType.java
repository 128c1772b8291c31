/*
 * Maps the integer codes 0 to 3 to the show types NONE, ALL_TIME, AFTER_VIEW_THROUGH and
 * BEFORE_VIEW_THROUGH.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.OmidException;

public enum ShowButtonType {
    NONE(0),
    ALL_TIME(1),
    AFTER_VIEW_THROUGH(2),
    BEFORE_VIEW_THROUGH(3);

    public final int value;

    ShowButtonType(int value) {
        this.value = value;
    }

    /**
     * Returns the constant whose value equals the code, so 3 gives BEFORE_VIEW_THROUGH; any code
     * outside 0 to 3 throws OmidException carrying ENUM_UNKNOWN_SHOW_BUTTON_TYPE and the code.
     */
    public static ShowButtonType fromValue(int value) throws OmidException {
        for (ShowButtonType showButtonType : ShowButtonType.values()) {
            if (showButtonType.value == value) {
                return showButtonType;
            }
        }
        throw new OmidException(ErrorCode.ENUM_UNKNOWN_SHOW_BUTTON_TYPE, value);
    }
}
