package com.galvofen.wsf.triples.condition;

import com.galvofen.wsf.triples.assertions.TripleCondition;
import com.galvofen.wsf.triples.condition.internal.InternalAssertionFailure;

/**
 * Checks triple conditions.
 */
public interface IConditionEvaluator {

    /**
     * @throws InternalAssertionFailure when the condition does not hold at the write version
     */
    void execute(TripleCondition condition, Integer writeVersion);
}
