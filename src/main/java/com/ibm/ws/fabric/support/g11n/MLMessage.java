package com.ibm.ws.fabric.support.g11n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A message key with its arguments; toString() gives the text in the default locale, with
 * {0}-style arguments filled in. An unknown key gives the key itself.
 */
public class MLMessage {

    private final Globalization _owner;
    private final String _key;
    private final List<Object> _args = new ArrayList<Object>();

    MLMessage(Globalization owner, String key) {
        _owner = owner;
        _key = key;
    }

    public MLMessage addArgument(Object arg) {
        _args.add(arg);
        return this;
    }

    @Override
    public String toString() {
        String pattern = _owner.lookup(_key);
        if (null == pattern) {
            return _args.isEmpty() ? _key : _key + " " + _args;
        }
        return MessageFormat.format(pattern, _args.toArray());
    }
}
