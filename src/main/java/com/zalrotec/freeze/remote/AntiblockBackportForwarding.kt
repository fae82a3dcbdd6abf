/*
 * Declares an empty internal marker class with no members or behavior.
 */
package com.zalrotec.freeze.remote

internal class AntiblockBackportForwarding
