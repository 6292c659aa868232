/*
 * Declares an empty final class with no fields or methods.
 */
package com.zalrenia.updates;

public final class ApkUpdateChecker$$ExternalSyntheticBackportWithForwarding0 {
}
