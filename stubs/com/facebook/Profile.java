/*
 * Stand-in for the Facebook SDK (not rebuilt here): only the members this SDK calls.
 */
package com.facebook;

public final class Profile {
}
