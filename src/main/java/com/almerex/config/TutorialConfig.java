/*
 * Declares an empty public class with no fields or methods.
 */
package com.almerex.config;

public class TutorialConfig {

}
