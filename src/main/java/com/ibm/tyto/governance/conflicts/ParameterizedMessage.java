package com.ibm.tyto.governance.conflicts;

import java.util.Arrays;

/**
 * A message id with its arguments, for a caller to render or log.
 */
public class ParameterizedMessage {

    private final String _key;
    private final Object[] _arguments;

    public ParameterizedMessage(String key, Object... arguments) {
        _key = key;
        _arguments = arguments;
    }

    public String getKey() {
        return _key;
    }

    public Object[] getArguments() {
        return _arguments;
    }

    @Override
    public String toString() {
        return _key + Arrays.toString(_arguments);
    }
}
