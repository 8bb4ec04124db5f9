/*
 * Declares an empty final class with no fields, constants or methods.
 */
package com.cytaria.app;

public final class AppConstants {
}
