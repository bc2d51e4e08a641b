/*
 * Lets an object report whether its current state passes its own checks.
 */
package com.quabetra.freecell;

public interface IValidation {
    public boolean isValid();
}
