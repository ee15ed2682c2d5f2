/*
 * Empty class with no fields or methods.
 */
package com.zenratia.realm;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RORawData {
}
