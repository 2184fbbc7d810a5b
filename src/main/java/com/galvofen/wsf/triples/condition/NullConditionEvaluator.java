/*
 * Accepts every condition without looking at any store, so nothing is ever thrown.
 */
package com.galvofen.wsf.triples.condition;

import com.galvofen.wsf.triples.assertions.TripleCondition;

/**
 * Passes every condition.
 */
public class NullConditionEvaluator implements IConditionEvaluator {

    public void execute(TripleCondition condition, Integer writeVersion) {
    }
}
