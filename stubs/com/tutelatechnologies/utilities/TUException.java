// Stand-in for Tutela's network SDK (not served): the exception its calls declare.
package com.tutelatechnologies.utilities;

public class TUException extends Exception {
    public TUException(String message) {
        super(message);
    }
}
