/*
 * Declares the public class C, which has no fields or methods.
 */
package com.braverio;

public class C {
}
