/*
 * Declares an empty public class with no fields or methods.
 */
package com.edm.internal;

public class CommonFunction
{
}
