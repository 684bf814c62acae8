/*
 * Declares a final class with no fields or methods, so it holds no behavior.
 */
package com.example.bintradelib;

public final class AppConfig$$ExternalSyntheticBackport0 {
}
