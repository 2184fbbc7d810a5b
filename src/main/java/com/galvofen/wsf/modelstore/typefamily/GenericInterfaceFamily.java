package com.galvofen.wsf.modelstore.typefamily;

import com.galvofen.wsf.modelstore.InterfaceFamily;

/**
 * Hands instances out as generic persisted things.
 */
public class GenericInterfaceFamily implements InterfaceFamily {
}
