/*
 * Empty final class with no members, state or behaviour.
 */
package com.belletix.djalanwalkeroffline;

public final class Placeholder{ }
