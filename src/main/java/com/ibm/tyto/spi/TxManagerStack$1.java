/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ibm.tyto.spi;

class TxManagerStack$1 {
}
