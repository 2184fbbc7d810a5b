package com.galvofen.framework.model;

import com.galvofen.framework.i18n.Messages;

/**
 * A failure of the model layer.
 */
public class ModelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param key the framework message id
     * @param args the message's arguments
     */
    public static ModelException message(String key, Throwable cause, Object[] args) {
        return new ModelException(Messages.format(key, args), cause);
    }
}
