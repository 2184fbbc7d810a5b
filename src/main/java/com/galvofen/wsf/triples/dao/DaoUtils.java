package com.galvofen.wsf.triples.dao;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Small helpers of the DAOs.
 */
public final class DaoUtils {

    private DaoUtils() {
    }

    /**
     * @throws EmptyResultDataAccessException when the object is null
     */
    public static void ensureNotNull(Object found) {
        if (null == found) {
            throw new EmptyResultDataAccessException(1);
        }
    }

    public static Integer coerceToInteger(Object number) {
        return (null == number) ? null : Integer.valueOf(((Number) number).intValue());
    }

    /** @return the elements in their order, without repeats */
    public static <T> Set<T> coerceToSet(Collection<T> items) {
        return new LinkedHashSet<T>(items);
    }
}
