/*
 * Declares an empty public final class with no fields or methods.
 */
package cn.com.jalrolin.psci;

public final class UpdateRequest$$ExternalSyntheticBackport0 {}
