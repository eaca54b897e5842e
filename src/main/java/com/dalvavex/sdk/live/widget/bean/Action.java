/*
 * Immutable value pairing an ActionType with an ActionDifficult; LiveActivity builds two of them
 * for LiveFragment, and Serializable lets them be written out with the objects holding them.
 */
package com.dalvavex.sdk.live.widget.bean;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;

import java.io.Serializable;

/**
 * One detection step: which action, at which difficulty.
 */
public class Action implements Serializable {
    private final ActionType type;
    private final ActionDifficult difficult;

    public Action(ActionType type, ActionDifficult difficult) {
        this.type = type;
        this.difficult = difficult;
    }

    public ActionType getType() {
        return type;
    }

    public ActionDifficult getDifficult() {
        return difficult;
    }
}
