package com.galvofen.wsf.modelstore.assertions;

import com.galvofen.wsf.triples.assertions.PatternCondition;

import java.util.Collection;
import java.util.Collections;

/**
 * Turns model conditions into the store's conditions, whose cause is the model condition.
 */
public class ModelConditionTransformSystem {

    public Collection<PatternCondition> convertToTripleConditions(ModelCondition condition) {
        return Collections.singletonList(new PatternCondition(String.valueOf(condition.getCause()),
                condition, condition.getSubject(), condition.getProperty(), condition.getValue(),
                condition.isExpected()));
    }
}
